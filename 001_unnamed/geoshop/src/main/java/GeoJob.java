import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Upload job for one geo file: reads the model and transfer file name from its index header,
 * copies the file to <layers>\<layer>\<model>\<gfile>_<version>, remounts the indexes and hands
 * matching files to the model's portal server.
 */
public class GeoJob
    extends Job
{
    private String  prefix  = null;
    private String  geofile = null;

    /**
     * creates a new geo job.
     *
     * @param    dir        tempdir to copy file from
     */
    public GeoJob(String user, String dir, String ifile, String fname)
    {
        create(user);
        prefix = UserDB.getUser(user).getPrefix();
        // The stored name always carries the user's prefix. With prefix "ab", "map_roads_5"
        // becomes "abmap_roads_5", and "abmap_roads_5" is kept as it is.
        if (prefix != null && !fname.startsWith(prefix))
        {
            geofile = prefix + fname;
        }
        else
        {
            geofile = fname;
        }
        setInfo("upload of geo file " + geofile);
        // execute() later opens the file in the temp dir by this prefixed name, so both must stay
        // the same.
        moveToTempDir(dir, ifile, geofile);
    }

    /**
     * hands the files of this job over to the portal server
     * configured for the model, if there is one.
     *
     * @param    model      model of the uploaded data
     */
    private void sendToPortalServer(String model)
    {
        String geoshop_server = PortalServer.getPortalServer(model);
        if (geoshop_server == null)
        {
            return;
        }
        //create a new portaljob for each format and each file found for that format
        String tempdir =  getTempDir();
        // Names are relative to the temp dir, which is why PortalJob receives the temp dir and the
        // bare name separately.
        String[] tempfiles = new File(tempdir).list();
        Vector formats = PortalServer.getPortalFormats(model);
        for (int i = 0; i < formats.size(); i++)
        {
            String format = ((String) formats.elementAt(i)).toLowerCase();
            String filter = null;
            // A format entry may be "ext:filter". For example, "itf:roads" accepts only files with
            // extension itf whose name contains "roads". Both parts are lower-cased, so matching
            // ignores case.
            int ind = format.indexOf(":");
            if (ind >= 0)
            {
              filter = format.substring(ind+1);
              format = format.substring(0,ind);
            }
            for (int j = 0; j < tempfiles.length; j++)
            {
                String fname = tempfiles[j].toLowerCase();
            	// Falls Filter vorgegeben => nur Filenamen, die
            	//  den Filter enthalten akzeptieren 
                if (filter!=null && fname.indexOf(filter)<0){
                   continue;
                }
                String ext = FileUtil.getExtension(fname).toLowerCase();
                if (ext.equals(format))
                {
                    // The original-case name is passed on, not the lower-cased one used for
                    // matching.
                    JobQueue.addJob(new PortalJob(getUser(),
                                                  model,
                                                  getTempDir(),
                                                  tempfiles[j]));
                }
            }
        }
    }

    /**
     * copy file to the layer directory of
     * releated model.
     *
     * @param model model
     * @return true if the file was copied
     */
    private boolean copyGeoFile(String layer, String model, String gfile, String version)
    {
        try
        {
            String org = getTempDir() + "/" + geofile;
            String dest = ConfigDB.getLayersDir() + "/" + layer;
            // Each name is appended and checked before any mkdir, so a layer, model or file name
            // containing ".." or separators cannot create or write anything outside its parent.
            if (!isInside(ConfigDB.getLayersDir(), dest))
            {
                Log.security("layer " + layer + " is outside of the layers directory");
                return false;
            }
            File f = new File(dest);
            if (!f.isDirectory())
            {
                // mkdir creates one level only; the layers dir itself is created at startup.
                f.mkdir();
            }
            String layerdir = dest;
            dest += "/" + model;
            if (!isInside(layerdir, dest))
            {
                Log.security("model " + model + " is outside of the layer directory");
                return false;
            }
            f = new File(dest);
            if (!f.isDirectory())
            {
                f.mkdir();
            }
            String modeldir = dest;
            dest += "/" + gfile + "_" + version;
            if (!isInside(modeldir, dest))
            {
                Log.security("file " + gfile + "_" + version + " is outside of the model directory");
                return false;
            }
            Log.message("copy from " + org + " to " + dest);
            return FileUtil.copyFile(org, dest);
        }
        catch (Exception e)
        {
            Log.error("unable to copy geo file", e);
            return false;
        }
    }

    /**
     * checks whether a path lies in the given directory.
     */
    private static boolean isInside(String dir, String path) throws IOException
    {
        // Canonical paths resolve ".." and links before comparing. Appending the separator keeps
        // "C:\layers2" from counting as inside "C:\layers".
        String base = new File(dir).getCanonicalPath();
        String p = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return p.equals(base) || p.startsWith(prefix);
    }

    /**
     * execute the uploaded file:
     * scan header thru indexer and copy file
     * to the layer directory of releated model.
     */
    public int execute()
    {
        String model  = null;
        String itffile = null;
        String layer  = null;
        String gfile   = null; //name of transferfile and target directory
        String version = null;
        try
        {
            //get info from index file
            Index ind = new Index(getTempDir() + "/" + geofile);
            ind.readHeader();
            itffile = ind.getLayer();
            model = ind.getModel();
            ind = null;
            //extract version from geofile
            version = geofile.substring(geofile.lastIndexOf("_") + 1);
            String temp = geofile.substring(0,geofile.lastIndexOf("_"));
            //name der transferdatei
            if (prefix == null)
            {
                gfile = itffile.substring(0,itffile.lastIndexOf("."));
            }
            else
            {
                if (itffile.startsWith(prefix))
                {
                    gfile = itffile.substring(0,itffile.lastIndexOf("."));
                }
                else
                {
                    gfile = prefix + itffile.substring(0,itffile.lastIndexOf("."));
                }
            }
            // The layer is taken to start one character after gfile within temp.
            layer = temp.substring(gfile.length() + 1);
        }
        catch (Exception e)
        {
            Log.error("unable to extract index info from " + geofile, e);
            return -1;
        }
        // The privilege can only be checked here, because the model comes from the file's own
        // header.
        if (!hasPrivilege("upload_" + model))
        {
            Log.security("user " + getUser() + " has no privilege to upload data from " + model);
            return -1;
        }
        try
        {
          // Rebuilt from gfile so the mounted name includes the user's prefix.
          itffile = gfile + ".itf";
          // entmounten der indexen daten
          GeoMapServerDB.dismountIndexes(model, itffile);
          boolean status = copyGeoFile(layer,model,gfile,version);
          // mounten der indexen daten
          GeoMapServerDB.mountIndexes(model, itffile);
          //call the remote geodata processor (alerting), if the copy worked
          if (status) sendToPortalServer(model);
          if (!status) return -1;
          return 0;
        }
        catch (Exception e)
        {
            Log.error("GeoJob:execute()", e);
            return -1;
        }
    }

    /**
     * stops this job during execution
     * (nothing to do for this job type).
     */
    public void stop()
    {
        // There is no running work to interrupt; only the state is set.
        setState(1);
    }

    /**
     * empty constructor needed for unserializing
     * of persistently stored jobs.
     */
    public GeoJob()
    {
    }

    //---------------- serialize interface --------------------------------//

    /**
     * serializing:
     * write variables to stream.
     */
    public void jobWriteTo(SerialOutputStream o)
    {
        // Field names written here must match the tokens recognised in jobReadFrom.
        o.write2("prefix", prefix);
        o.write2("geofile", geofile);
    }

    /**
     * unserializing:
     * restore variables from stream.
     */
    public void jobReadFrom(SerialInputStream i)
    {
        // Reads until "}" or end of stream; fields not found keep their null defaults.
        while (true)
        {
            String t = i.readNextToken();
            if (t == null)
            {
                break;
            }
            if (t.compareTo("}") == 0)
            {
                break;
            }
            if (t.compareTo("prefix") == 0)
            {
                prefix = (String) i.read();
            }
            else if (t.compareTo("geofile") == 0)
            {
                geofile = (String) i.read();
            }
        }
    }
}
