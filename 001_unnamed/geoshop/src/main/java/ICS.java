import ch.tormelia.appserver.util.SysUtil;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface to the ics utility.
 */
public class ICS
{
    /**
     * A flat list of alternating names and values. saveOptions reads it in pairs, so every entry
     * must add exactly two elements.
     */
    private Vector options = new Vector(20);
    private String optfile;

    public void setOpt(String name, String value)
    {
        options.add(name);
        options.add(value);
    }

    public void setOpts(Hashtable options)
    {
        for (Enumeration e = options.keys() ; e.hasMoreElements() ;)
        {
            String name = (String) e.nextElement();
            // Only String values are passed on; other value types are skipped.
            String type = options.get(name).getClass().getName().toUpperCase();
            if (type.indexOf("STRING") < 0)
            {
                continue;
            }
            String value = (String) options.get(name);
            setOpt(name, value);
        }
    }

    private void saveOptions()
    {
        try
        {
            // The file holds one "name value" line per option, ending in CRLF, a line break in the
            // value made a space. An empty value leaves a trailing space.
            optfile = FileUtil.createTempFile() + ".opt";
            FileOutputStream out = new FileOutputStream(optfile);
            for (Enumeration e = options.elements() ; e.hasMoreElements() ;)
            {
                String name = (String) e.nextElement();
                String value = (String) e.nextElement();
                out.write((name + " " + value.replace('\r', ' ').replace('\n', ' ') + "\r\n").getBytes());
            }
            out.close();
        }
        catch (Exception e)
        {
            Log.error("error in saveOptions()", e);
        }
    }

    private String buildCommand()
    {
        saveOptions();
        return ConfigDB.getBinDir()+"/ics.exe"
               + " -opt " + optfile;
    }

    /**
     * Run ics command and wait for result.
     *
     * @return    boolean   true if command was ok.
     */
    public boolean run(boolean log)
    {
        if (options == null)
        {
            return false;
        }

        // Config options are added first and the fixed options after, so both appear in the file
        // in that order.
        setOpts(ConfigDB.getOptions());
        setOpt("geoshop", "");
        setOpt("user_dir", ConfigDB.getUserDir());
        setOpt("data_dir", ConfigDB.getDataDir());
        setOpt("pool_dir", ConfigDB.getPoolDir());
        setOpt("silent", "");
        setOpt("success", "3501");
        // The same success code goes to ics and to execSync. The option file is deleted whatever
        // the outcome.
        boolean status = SysUtil.execSync(buildCommand(), 3501, log);
        FileUtil.deleteFile(optfile);
        return status;
    }

    public boolean run()
    {
        return run(true);
    }

}
