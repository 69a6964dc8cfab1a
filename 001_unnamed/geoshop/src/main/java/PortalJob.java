/*
 * Pushes one input file to the portal server for a model. The constructor copies the file from its
 * source directory into the job's temp directory. execute checks the upload_<model> privilege
 * again, then calls PortalServer.uploadFile on that copy, returning 0 on success and -1 otherwise.
 * Only the input name and the model are written and read back.
 */
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

public class PortalJob extends Job
{
  private String model = null;
  private String input = null;


  public PortalJob (String user,String model, String dir,String input)
  {
    create(user);

    // copy input to temp-directory
    FileUtil.copyFile(dir + "/" + input,getTempDir() + "/" + input);

    // set private data
    this.input = input;
    this.model = model;

    setInfo("portal upload of " + input);
  }

  public int execute ()
  {
    // double check permission
    if (!hasPrivilege("upload_" + model))
    {
      Log.security ("user " + getUser() + " has no privilege to upload data from "
                + model);
      return -1;
    }

    if (PortalServer.uploadFile(model,getTempDir(),input))
      return 0;
    else
      return -1;
  }

  public void stop()
  {
    Log.message("stopping job " + getId() + " ...");

    setState(1);

    Log.message("job " + getId() + " stopped.");
  }

  // implementation of abstract JOB

  public PortalJob () {}

  public void jobWriteTo (SerialOutputStream o)
  {
    o.write2("input",input);
    o.write2("model",model);
  }

  public void jobReadFrom (SerialInputStream i)
  {
    while(true)
    {
      String t = i.readNextToken();

      if (t == null) break;
      if (t.compareTo("}") == 0) break;
      // Tokens other than model and input are ignored; reading ends at end of input or at the
      // closing brace.
      if (t.compareTo("model") == 0)
        model = (String)i.read();
      else if (t.compareTo("input") == 0)
        input = (String)i.read();
    }
  }
}
