import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * Installs one configuration file into the directory chosen by its extension. Only users with the
 * admin privilege may run it.
 */
public class InstallJob extends Job {
    private String inputfile = "";
    private String model = "";

    /**
     * Create new install job
     *
     * @param user user id
     * @param dir  input directory
     * @param origfile original filename if renamed
     * @param inputfile input file (real file)
     */

    public InstallJob(String user, String dir, String origfile, String inputfile) {
        create(user);
        // The stored name is inputfile, the file's own name: it selects the target directory and
        // becomes the installed file name. origfile is its name in dir.
        this.inputfile = inputfile;
        setInfo("installation of file " + inputfile);
        moveToTempDir(dir, origfile, inputfile);
    }

    /**
     * Executes this job (called from the job thread)
     *
     * @return 0 if successful
     */
    public int execute() {
        if (!hasPrivilege("admin")) {
            Log.security("user " + getUser() + " has no privilege to install files", this);
            return -1;
        }

        String ext = FileUtil.getExtension(inputfile);
        String org = getTempDir() + "/" + inputfile;
        String base;

        // Extensions are compared case-sensitively, and any extension not listed here is refused.
        if (ext.equals("frm")) base = ConfigDB.getFormatDir();
        else if (ext.equals("pro")) base = ConfigDB.getProductDir();
        else if (ext.equals("qry")) base = ConfigDB.getQueryDir();
        else if (ext.equals("usr")) base = ConfigDB.getUsersDir();
        else if (ext.equals("srv")) base = ConfigDB.getServiceDir();
        else if (ext.equals("vi")) base = ConfigDB.getViewsDir();
        else if (ext.equals("lic")) base = ConfigDB.getLicenseDir();
        else if (ext.equals("opt")) base = ConfigDB.getOptionsDir();
        else {
            Log.error("unable to install file " + inputfile);
            return -1;
        }

        String dest = base + "/" + inputfile;
        // Refuses names that resolve outside the target directory, such as ones containing "..".
        if (!isInside(base, dest)) {
            Log.error("unable to install file " + inputfile);
            return -1;
        }

        if (!FileUtil.copyFile(org, dest)) {
            return -1;
        }
        return 0;
    }

    private static boolean isInside(String base, String path) {
        try {
            String root = new File(base + "/.").getCanonicalPath();
            if (!root.endsWith(File.separator)) root = root + File.separator;
            return new File(path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops this job (called from user thread)
     */
    public void stop() {
        // No remote service is involved, so stopping only records the state, which also saves the
        // job.
        setState(1);
    }

    /***********************************************************************************************
     *                                                                                             *
     *              public                                                                         *
     *                                                                                             *
     ***********************************************************************************************/

    public InstallJob() {
    }

    /**
     * Write the object to the Serial Output Stream
     *
     * @param o serial output stream
     */
    public void jobWriteTo(SerialOutputStream o) {
        // Only the file name persists.
        o.write2("input", inputfile);
    }

    /**
     * Read the object from the input stream
     *
     * @param i serial input stream
     */
    public void jobReadFrom(SerialInputStream i) {
        String t;

        while (true) {
            t = i.readNextToken();
            if ((t == null) || (t.compareTo("}") == 0)) break;
            else if (t.compareTo("input") == 0) inputfile = (String) i.read();
        }
    }
}
