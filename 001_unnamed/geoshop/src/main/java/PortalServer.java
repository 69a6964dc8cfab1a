import ch.tormelia.service.geoshop.portal.PortalSession;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Vector;

public class PortalServer
{
  public static final String PortalModule = "PortalServer";

  // get url of portal server
  //

  public static String getPortalServer ()
  {
    String url = GeoShopServer.app.getOption(PortalModule,"SERVER");
    if (url == null) return null;
    if (url.toLowerCase().startsWith("http://"))
      return url;
    else
      return "http://" + url;
  }

  // get url of portal server for model (may be null)
  //

  public static String getPortalServer (String model)
  {
    // get portal server
    String url = getPortalServer();
    if (url == null) return null;

    // check if model is serviced by that portal
    String formats = GeoShopServer.app.getOption(PortalModule,"MODEL_" + model);
    if (formats == null) return null;
    else return url;
  }

  // get user
  //

  public static String getPortalUser ()
  {
    return GeoShopServer.app.getOption(PortalModule,"USER");
  }

  // get services password
  //

  public static String getPortalPassword ()
  {
    return GeoShopServer.app.getOption(PortalModule,"PASSWORD");
  }

  // get vector of portal formats
  //

  public static Vector getPortalFormats (String model)
  {
    String formats = GeoShopServer.app.getOption(PortalModule,"MODEL_" + model);
    if (formats == null) return null;
    return StringUtil.toVector(formats);
  }

  // upload file to portal
  //

  public static boolean uploadFile(String model,String dir,String fname)
  {
    PortalSession s = new PortalSession();
    boolean connected = false;
    BufferedInputStream requestedResource = null;
    String bs = GeoShopServer.app.getOption(PortalModule,"BUFFER_SIZE");
    int buffer_size;

    if (bs == null)
      buffer_size = 200000;
    else
      buffer_size = Integer.parseInt(bs);

    try
    {
      // connect to portal server
      String server = getPortalServer(model);
      if (server == null) return true;

      s.connect(server,getPortalUser(),getPortalPassword());
      connected = true;

      // create a file input stream
      requestedResource = new BufferedInputStream(new FileInputStream(dir + "/" + fname));

      // loop thru input in chunks depending on config option
      byte[] buffer;

      for (;;)
      {
        buffer = new byte[buffer_size];
        int len = requestedResource.read(buffer);

        if (len == buffer_size)
          s.uploadFile(fname,buffer);
        else if (len > 0)
        {
          // send the partially filled buffer
          byte[] b = new byte[len]; System.arraycopy(buffer,0,b,0,len);
          s.uploadFile(fname,b);
        }
        else
          break;
      }

      // signal the end of the file with an empty chunk
      s.uploadFile(fname,null);

      // close file input
      requestedResource.close();

      // disconnect
      s.disconnect(); connected = false;
    }
    catch (Exception e)
    {
       Log.error("portal upload: " + e.toString());
       if (requestedResource != null) try {requestedResource.close();} catch (Exception ee){}
       if (connected) try {s.disconnect();} catch (Exception ee){}
       return false;
    }

    return true;
  }


}
