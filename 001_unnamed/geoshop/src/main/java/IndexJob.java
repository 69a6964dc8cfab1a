/*
 * Runs an uploaded data file through the model's first format service to build index files, then
 * installs the results. The constructor moves the file into the job's temp directory. execute()
 * rebuilds the service options, then runs the optional pre-upload script, the index script and the
 * optional post-upload script, stopping at the first nonzero status. After the index script
 * succeeds, postProcess() dismounts the old data, deletes old indexes, copies .itf/.idx files to
 * the pool and .geo files to the layers directory, queues Portal Server jobs and remounts. The
 * three script runs share one options map, and each replaces its "script" entry.
 */
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IndexJob extends Job {
    /**
     * Extension that, like "idx", sends a temp file to the pool directory in copyFiles(); the
     * comparison is case-sensitive.
     */
    private static final String itf = "itf";
    private String model = null;
    private String inputfile = null;
    /**
     * formatm is the format profile and is serialized; sopt holds its first service's options and
     * is not serialized, so execute() reloads it. options is built by setOptions() and reused by
     * every script run.
     */
    private Hashtable formatm = null;
    private Hashtable sopt = null;
    private Map options = null;

    /**
     * Create a new index job
     *
     * @param user user id
     * @param model model name
     * @param inputdir input dir
     * @param origfile file in the input directory
     * @param inputfile file name of the job (prefixed with the user prefix if needed)
     * @param formatm format profil for model
     */
    public IndexJob(String user, String model, String inputdir, String origfile, String inputfile, Hashtable formatm) {
        // create() must run first, because it assigns the job id and temp directory that
        // moveToTempDir() below copies into.
        create(user);
        String prefix = UserDB.getUser(user).getPrefix();
        // The user prefix is added only when it is missing. With prefix "u1_", "a.itf" becomes
        // "u1_a.itf", and "u1_a.itf" stays unchanged.
        if ((prefix != null) && !inputfile.startsWith(prefix)) {
            this.inputfile = prefix + inputfile;
        } else {
            this.inputfile = inputfile;
        }
        this.formatm = formatm;
        this.model = model;

        sopt = FormatDB.getFirstServiceOptions(formatm);
        // Size is taken from the original file in inputdir, before it is moved away.
        inputsize = FileUtil.getFileSize(inputdir + "/" + origfile);
        setInfo("index generation for " + origfile + " (size=" + inputsize + ", description=" + getDescription(sopt) + ")");

        // Records the service name so stop() can find and kill it later.
        setService(FormatDB.getFirstService(formatm));

        moveToTempDir(inputdir, origfile, this.inputfile);
    }

    /**
     * Service option "pre_upload" wins over the global PRE_UPLOAD. With neither set, or before
     * setOptions() has run, it returns 0 so the chain in execute() goes on.
     */
    private int executePreUpload() {
        String pre_upload_script = (String) sopt.get("pre_upload");
        if (pre_upload_script == null) pre_upload_script = ConfigDB.getOption("PRE_UPLOAD");
        if (pre_upload_script == null) return 0;

        if (options == null) return 0;
        options.put("script", pre_upload_script);
        return ICSServerDB.executeService(this, FormatDB.getFirstService(formatm), getUser(), options);
    }

    /**
     * Send all files to Portal Server
     */
    private void sendToPortalServer() {
        // A model with no Portal Server sends nothing.
        String geoshop_server = PortalServer.getPortalServer(model);
        if (geoshop_server == null) return;

        String tempdir = getTempDir();
        String[] tempfiles = (new java.io.File(tempdir)).list();

        Vector formats = PortalServer.getPortalFormats(model);

        // Each format entry may be "ext:filter", lowercased. "TIF:ortho" gives format "tif" and
        // filter "ortho", so "Ortho_1.TIF" matches and is queued under its original name.
        for (int i = 0; i != formats.size(); i++) {
            String format = ((String) formats.elementAt(i)).toLowerCase();
            String filter = null;

            int ind = format.indexOf(":");
            if (ind >= 0) {
                filter = format.substring(ind + 1);
                format = format.substring(0, ind);
            }

            for (int j = 0; j != tempfiles.length; j++) {
                String fname = tempfiles[j].toLowerCase();

                if (filter != null) {
                    if (fname.indexOf(filter) < 0) continue;
                }

                String ext = FileUtil.getExtension(fname).toLowerCase();
                if (!ext.equals(format)) continue;

                // A file is queued once per matching format entry, so overlapping entries queue it
                // more than once.
                JobQueue.addJob(new PortalJob(getUser(), model, getTempDir(), tempfiles[j]));
            }
        }

    }

    /**
     * Copy the generated files in the layers and pool directories
     *
     * @return TRUE if the files have been copied
     */
    private boolean copyFiles() {
        // One failed file sets status false, but the loop goes on copying the rest. Extensions
        // other than itf, idx and geo are ignored.
        boolean status = true;

        try {
            String tmp = getTempDir();
            File temp = new File(tmp);
            String[] tempfiles = temp.list();

            for (int i = 0; i < tempfiles.length; i++) {
                String ext = FileUtil.getExtension(tempfiles[i]);
                if (ext.equals(itf) || ext.equals("idx")) {
                    String org = tmp + "/" + tempfiles[i];
                    String pool = ConfigDB.getPoolDir();
                    String dest = pool + "/" + model + "/" + tempfiles[i];
                    // Target must resolve inside the pool directory, otherwise the file is skipped
                    // and reported.
                    if (!isInside(pool, dest)) {
                        Log.error("unable to copy file " + tempfiles[i]);
                        status = false;
                        continue;
                    }

                    // Copy is tried twice. Status turns false only if both attempts fail.
                    if (!FileUtil.copyFile(org, dest)) if (!FileUtil.copyFile(org, dest)) status = false;

                } else if (ext.equals("geo")) {
                    String fname = FileUtil.getFileName(inputfile);
                    // With fname "abc", a file "abc_roads_3.geo" gives dir "roads" and vers
                    // "_3.geo" (underscore included). It is copied to
                    // layers/roads/<model>/abc_3.geo.
                    String dir = tempfiles[i].substring(fname.length() + 1, tempfiles[i].lastIndexOf("_"));
                    String vers = tempfiles[i].substring(tempfiles[i].lastIndexOf("_"));

                    String org = tmp + "/" + tempfiles[i];
                    String layers = ConfigDB.getLayersDir();
                    String dest = layers + "/" + dir;
                    if (!isInside(layers, dest + "/" + model + "/" + fname + vers)) {
                        Log.error("unable to copy file " + tempfiles[i]);
                        status = false;
                        continue;
                    }
                    File f = new File(dest);
                    // Directories are created one level at a time: the layer dir first, then its
                    // model subdirectory.
                    if (!f.isDirectory()) f.mkdir();

                    dest = dest + "/" + model;
                    f = new File(dest);
                    if (!f.isDirectory()) f.mkdir();

                    dest = dest + "/" + fname + vers;
                    if (!FileUtil.copyFile(org, dest)) if (!FileUtil.copyFile(org, dest)) status = false;
                }
            }

        } catch (Exception e) {
            Log.error("unable to copy files", e);
            status = false;
        }

        return status;
    }

    private static boolean isInside(String base, String path) {
        try {
            // Both paths are canonicalized, and the root gets a trailing separator, so "/pool2/x"
            // does not count as inside "/pool". An IOException yields false, which makes callers
            // refuse the copy.
            String root = new File(base + "/.").getCanonicalPath();
            if (!root.endsWith(File.separator)) root = root + File.separator;
            return new File(path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Delete old index file and mount new one. Copy the new index file in the appropriate directory
     */
    private int postProcess() {
        // The order matters: old data is dismounted before its indexes are deleted and replaced,
        // and mounting comes last so it sees the copied files. A failed copy sends nothing to the
        // Portal Server and returns -1.
        try {
            // A missing script stops here, before anything is dismounted.
            String script = (String) sopt.get("script");
            if (script == null) {
                Log.error("IndexJob:postProcess(): script not defined");
                return -1;
            }

            // dismount old data

            DataIndex.dismount(model, inputfile);

            // delete old indexes

            GeoMapServerDB.deleteIndexes(model, inputfile);

            // copy files in pool and layers directories (try again if it fails)

            boolean status = copyFiles();

            // send matching files to the Portal Server

            if (status) sendToPortalServer();

            // mount new data

            DataIndex.mount(model, inputfile);

            // Mounting above runs even when the copy failed.
            if (!status) return -1;

        } catch (Exception e) {
            Log.error("IndexJob:postProcess()", e);
            return -1;
        }

        return 0;
    }

    /**
     * Read the general and service options
     */
    private void setOptions() {
        // Global options are merged first, then the service options. The fixed keys below are put
        // afterwards and replace any same-named entries.
        options = new Map(100);

        Hashtable gopt = ConfigDB.getOptions();
        Util.mergeHashtables(options, gopt);
        Util.mergeHashtables(options, sopt);

        options.put("input", getTempDir() + "/" + inputfile);
        options.put("input_dir", getTempDir());
        options.put("input_file", FileUtil.getFileName(inputfile));
        options.put("output", getTempDir() + "/" + FileUtil.getFileName(inputfile));
        options.put("output_dir", getTempDir());
        options.put("output_file", FileUtil.getFileName(inputfile));
        options.put("upload_dir", ConfigDB.getUploadDir(getUser()));
        options.put("view_dir", ConfigDB.getLayersDir());
        options.put("user", getUser());
        // "prefix" is always set, empty when there is no user or no prefix.
        IServerUser u = UserDB.getUser(getUser());
        if (u != null) {
            if (u.getPrefix() != null) options.put("prefix", u.getPrefix());
            else options.put("prefix", "");
        } else options.put("prefix", "");
    }

    /**
     * Execute the index service and post-process the result
     *
     * @return 0 if successful
     */
    private int executeIndex() {
        // check user rights

        if (!hasPrivilege("upload_" + model)) {
            // The privilege is "upload_" + model, e.g. "upload_base". Without it the user is
            // mailed and -1 skips post-processing.
            String m = "user " + getUser() + " has no privilege to upload data from " + model;
            Log.security(m);
            setMessage(m);
            email(false);
            return -1;
        }

        // execute service

        options.put("script", (String) sopt.get("script"));
        // "script" is reset from sopt because executePreUpload() may have replaced it.
        int status = ICSServerDB.executeService(this, FormatDB.getFirstService(formatm), getUser(), options);

        // A mail goes out here only for .itf inputs, checked case-insensitively.
        if (inputfile.toLowerCase().endsWith(".itf")) {
            if (status == 0) email(true);
            else email(false);
        }


        // Post-processing runs only after a successful index run, and its result becomes the job
        // result.
        if (status == 0) status = postProcess();
        return status;
    }

    /**
     * Send an email to the user
     * @param success true if successful
     */
    private void email(boolean success) {
        String email = null;

        IServerUser usr = UserDB.getUser(getUser());
        if (usr != null) {
            Hashtable prefs = usr.getPreferences();
            if (prefs != null) {
                // "upload.email" is preferred over "order.email". A blank or absent address sends
                // nothing.
                email = (String) prefs.get("upload.email");
                if (email == null) email = (String) prefs.get("order.email");
            }
        }

        if ((email == null) || email.trim().equals("")) return;

        String email_file = getTempDir() + "/email.txt";
        Hashtable email_opts = new Hashtable(10);
        // Template placeholders: the job's input file name and the bare name of the job log file.
        email_opts.put("inputfile", inputfile);
        email_opts.put("logfile", FileUtil.getFileName(getLogFile()));

        if (success) FilePreprocessor.process(ConfigDB.getTemplateDir() + "/de/upload_success_email", email_file, email_opts);
        else FilePreprocessor.process(ConfigDB.getTemplateDir() + "/de/upload_error_email", email_file, email_opts);

        GeoShopServer.app.sendEMail(email, ConfigDB.getAppliName() + ": upload of " + inputfile, email_file);
    }

    /**
     * Mirrors executePreUpload() with "post_upload" and POST_UPLOAD, and also overwrites "script".
     */
    private int executePostUpload() {
        String post_upload_script = (String) sopt.get("post_upload");
        if (post_upload_script == null) post_upload_script = ConfigDB.getOption("POST_UPLOAD");
        if (post_upload_script == null) return 0;

        if (options == null) return 0;
        options.put("script", post_upload_script);
        return ICSServerDB.executeService(this, FormatDB.getFirstService(formatm), getUser(), options);
    }

    /**
     * Executes this job (called from the job thread)
     *
     * @return 0 if successful
     */
    public int execute() {
        // sopt is reloaded because deserialization restores only model, input and format.
        sopt = FormatDB.getFirstServiceOptions(formatm);
        String copy_log = (String) sopt.get("copy_log");
        if (copy_log != null) {
            // A copy_log starting with a slash is taken relative to the root directory.
            if (copy_log.startsWith("/")) setLogCopy(ConfigDB.getRootDir() + copy_log);
            else setLogCopy(copy_log);
        }

        // Must precede the scripts, since both upload steps return 0 without running when options
        // is null.
        setOptions();

        // execute index job
        int status = executePreUpload();
        if (status == 0) status = executeIndex();
        if (status == 0) status = executePostUpload();


        if (status == 0) {
            // Reached only when all three steps returned 0. It passes the key/value pairs read
            // from ics_return.opt in the temp dir.
            Loader.formatJob(false, formatm, getUser(), getTempDir(), inputfile, inputfile, getReturnOptions());
        }

        return status;
    }

    /**
     * Stops this job (called from user thread)
     */
    public void stop() {
        Log.message("stopping index job " + getId() + " ...");

        // Each service recorded by setService() is killed on its server. Failures are ignored so
        // the remaining services are still handled.
        Hashtable svs = getServices();
        Enumeration e = svs.elements();

        while (e.hasMoreElements()) {
            String server = (String) e.nextElement();

            try {
                new ClientSession(GeoShopServer.app.getServerURLByName(server)).killService(server);
            } catch (Exception ex) {
            }
        }

        // setState() also saves the job to the jobs directory.
        setState(1);
        Log.message("job " + getId() + " stopped.");
    }

    /***********************************************************************************************
     *                                                                                             *
     *              public                                                                             *
     *                                                                                             *
     ***********************************************************************************************/

    public IndexJob() {
    }

    /**
     * Write the object to the Serial Output Stream
     *
     * @param o serial output stream
     */
    public void jobWriteTo(SerialOutputStream o) {
        // Only these three fields persist; sopt and options are rebuilt in execute().
        o.write2("model", model);
        o.write2("input", inputfile);
        o.write2("format", formatm);
    }

    /**
     * Read the object from the input stream
     *
     * @param i serial input stream
     */
    public void jobReadFrom(SerialInputStream i) {
        String t;

        // Called by Job.readFrom() after the common fields are read. It stops at "}" or end of
        // stream.
        while (true) {
            t = i.readNextToken();
            if ((t == null) || (t.compareTo("}") == 0)) break;
            else if (t.compareTo("model") == 0) model = (String) i.read();
            else if (t.compareTo("input") == 0) inputfile = (String) i.read();
            else if (t.compareTo("format") == 0) formatm = (Hashtable) i.read();
        }
    }
}
