import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Job to delete a model file.
 */
public class DeleteJob extends Job {

  private String model = "";         // ModelName.
  private String file = "";          // Original File without path.
  private Hashtable sopt = null;     // Service-Options

  /**
   * Constructor using required data only.
   * @param user the user this job belongs to
   */
  public DeleteJob(String user, String model, String file, Hashtable sopt) {
    create(user);
    this.file=file;
    this.model=model;
    this.sopt=sopt;

    // check if remote-file exists
    if (!FileUtil.fileExists(ConfigDB.getPoolDir()+"/"+model+"/"+file))
      this.sopt.put("remote_file","");

    String service = (String)sopt.get("service");
    setService(service);
    setInfo("delete job for "+model+"/"+file);
  }

  /**
   * Executes the job.
   */
  public int execute() {
    Hashtable services = getServices();
    Enumeration e1 = services.keys();
    String service = (String)e1.nextElement();

    // Merge Options.
    Map options = new Map(100);
    Hashtable gopt = ConfigDB.getOptions();
    Util.mergeHashtables(options,gopt);
    Util.mergeHashtables(options,sopt);

    options.put("delete","");
    options.put("model",model);
    options.put("input",file);

    return ICSServerDB.executeService(this,service,getUser(),options);
  }

  /**
   * Stops the job by setting its state.
   */
  public void stop() {
    setState(1);
  }

  /**
   * Constructor
   */
  public DeleteJob() {
  }

  /**
   * Job specific streaming method.
   * @param o the stream where to write to.
   */
  public void jobWriteTo(SerialOutputStream o) {
    o.write2("model",model);
    o.write2("file",file);
    o.write2("sopt",sopt);
  }

  /**
   * Job specific streaming method.
   * @param i the stream to read from.
   */
  public void jobReadFrom(SerialInputStream i) {
    String t = null;
    while (true) {
      t = i.readNextToken();
      if (t==null || t.compareTo("}")==0)
        break;
      if (t.compareTo("model")==0)
        model = (String)i.read();
      else if (t.compareTo("file")==0)
        file = (String)i.read();
      else if (t.compareTo("sopt")==0)
        sopt = (Hashtable)i.read();
    }
  }

}
