/*
 * Saves raster images to files, either from bytes passed in a Vector under a rotating generated
 * name or by downloading a URL to a given path.
 */
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

class RasterUtil
{
  private static int sID = 0;
  static int nextImage = 0;
  static Integer sentinel = new Integer(0);

  /**
   * Hands out ids under a lock on sentinel, counting 0 to 9999; after 9999 the next two calls both
   * return 0, and because names repeat, older image files get overwritten.
   */
  public static int nextImageId()
  {
    synchronized(sentinel)
    {
      int image;
      if (nextImage < 10000) image = nextImage++;
      else image = nextImage = 0;
      return image;
    }
  }

  /**
   * Expects the image bytes at index 0 and the file extension at index 1, writes img<id>.<format>
   * to the image directory and returns that name, or null on any exception.
   */
  public static String saveImage(Vector args)
  {
    int id = nextImageId();
    byte[] image = (byte[])(args.elementAt(0));
    String format = (String)(args.elementAt(1));
    String fname = "img"+id+"."+format;
    String dest = ConfigDB.getImageDirWin()+"/"+fname;
    try
    {
      FileOutputStream out = new FileOutputStream(dest);
      out.write(image);
      out.flush();
      out.close();
      return fname;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Writes nothing when the server reports no content length; otherwise reads until that many
   * bytes arrive or the stream ends, then writes the full length.
   */
  public static void saveURL(String imageurl, String fname)
  {
    byte[] buffer = null;
    int length = -1;
    try
    {
      URLConnection uc = (new URL(imageurl)).openConnection();
      InputStream in = uc.getInputStream();
      length = uc.getContentLength();
      if (length < 0)
      {
        return;
      }
      int lengthr = 0;
      buffer = new byte[length];
      while (lengthr < length)
      {
        int l = in.read(buffer,lengthr,length-lengthr);
        if (l<0) break;
        lengthr += l;
      }
      in.close();
    }
    catch (Exception e)
    {
      Log.error("unable to read from URL "+imageurl,e);
    }
    try
    {
      FileOutputStream out = new FileOutputStream(fname);
      out.write(buffer,0,length);
      out.flush();
      out.close();
    }
    catch (Exception e)
    {
      Log.error("unable to save image to "+fname,e);
    }
    buffer = null;
  }
}
