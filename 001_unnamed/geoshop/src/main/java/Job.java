import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

/**
 * Base of all queued jobs. Each job is stored as a file named by its id in the job directory and
 * rewritten whenever its state, info or message changes.
 */
public abstract class Job implements Serial {
    /**
     * Shared by all jobs: while any job is being loaded, save does nothing for every job.
     */
    private static boolean inLoad = false;

    private int id;               // job id
    private String info;           // job info
    private String description;    // job description
    private String message;        // last message received
    private int state;             // job state
    private String tempDir;        // temporary directory
    private long startTime;        // start time of execution

    private Hashtable services = null;  // hashtable of services used by the job
    private String user = null;         // user id
    private String logCopy = null;      // full path of log copy file
    protected long inputsize = 0;       // file size of input data

    /**
     * Execute job (called from thread)
     *
     * @return 0 if job execution successful
     */
    public abstract int execute();

    /**
     * Stop job (called from user thread)
     */
    public abstract void stop();

    /************************************************************************************************
     *                                                                                              *
     *                                          public                                              *
     *                                                                                              *
     ************************************************************************************************/


    /**
     * Set job ID
     *
     * @param id job ID
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Set temporary directory containing input files
     *
     * @param tempDir temporary directory
     */
    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Set full path log copy file after job execution
     *
     * @param logCopy full path log copy file
     */
    public void setLogCopy(String logCopy) {
        this.logCopy = logCopy;
    }

    /**
     * Return the temporary dir
     *
     * @return the temporary dir
     */
    public String getTempDir() {
        return tempDir;
    }

    /**
     * Set the service used by the job
     *
     * @param service service name
     */
    public void setService(String service) {
        // services stays null until a non-null name is given. It is used as a set with "" as every
        // value, so repeated names are ignored.
        if (service == null) return;
        if (services == null) services = new Map(5);
        services.put(service, "");
    }

    /**
     * Return all services used by this job
     *
     * @return the job services
     */
    public Hashtable getServices() {
        return services;
    }

    /**
     * Return true if the job uses the service
     *
     * @param service service to be checked
     * @return true if the job uses the service
     */
    public boolean hasServices(String service) {
        return services != null && services.get(service) != null;
    }

    /**
     * Return the file size in bytes of input data
     *
     * @return the file size of input data
     */
    public long getInputSize() {
        return inputsize;
    }

    /**
     * Move a file from a user directory into the temporary directory
     *
     * @param dir        user's directory
     * @param origfile   file in the user's directory
     * @param inputfile  file name in the temporary directory
     */
    public void moveToTempDir(String dir, String origfile, String inputfile) {
        // The file is first renamed to a fixed rename.tmp in the same directory, so only one move
        // per directory may run at a time. If the copy fails, rename.tmp is left in the user's
        // directory.
        String frename = dir + "/rename.tmp";
        FileUtil.renameFTP(dir + "/" + origfile, frename);
        boolean ok = FileUtil.copyFile(frename, getTempDir() + "/" + inputfile);
        if (ok) FileUtil.deleteFile(frename);
    }

    /**
     * Set the job state
     *
     * @param state job state
     */
    final public void setState(int state) {
        this.state = state;
        save();
    }

    /**
     * Return the job state
     *
     * @return the job state
     */
    final public int getState() {
        return state;
    }

    /**
     * Return the job ID
     */
    final public int getId() {
        return id;
    }

    /**
     * Set the job info
     *
     * @param info job info
     */
    final public void setInfo(String info) {
        this.info = info;
        save();
    }

    /**
     * Return the job info
     *
     * @return return the job info
     */
    final public String getInfo() {
        return info;
    }

    /**
     * Return the job description
     *
     * @param options options hashtable which describes the service option
     * @return the job description
     */
    final public String getDescription(Hashtable options) {
        if (options == null) return "unknown";
        String description = (String) options.get("description");
        if (description == null) return "unknown";
        return description;
    }

    /**
     * Set the job message
     *
     * @param message job message
     */
    final public void setMessage(String message) {
        this.message = message;
        save();
    }

    /**
     * Return the job message
     *
     * @return the job message
     */
    final public String getMessage() {
        return message;
    }

    /**
     * Put the thread into the sleep state
     */
    synchronized public void sleep() throws InterruptedException {
        // Waits on this job's monitor; wakeup releases one waiting thread.
        wait();
    }

    /**
     * Wake up the thread
     */
    synchronized public void wakeup() {
        notify();
    }

    /**
     * Save the job into the jobs directory
     */
    private synchronized void save() {
        // Skipped while loading, so reading a job never rewrites its file, and skipped for id -1.
        if (inLoad) return;
        if (id == -1) return;

        if (!SerialOutputStream.saveObject(ConfigDB.getJobDir() + "/" + getId(), this)) {
            Log.syserr("unable to save job " + getId());
        }
    }

    /**
     * Load an existing job from the jobs directory
     *
     * @param id job id
     * @return job (or null)
     */
    synchronized static public Job load(int id) {
        inLoad = true;
        Job j = (Job)SerialInputStream.loadObject(ConfigDB.getJobDir() + "/" + id);
        inLoad = false;
        return j;
    }

    /**
     * Create a new job
     *
     * @param user user id
     */
    public void create(String user) {
        // The id must come first, because the temp directory and the job file are both named after
        // it.
        id = JobQueue.getNextId();
        this.user = user;

        info = "";
        message = "";
        state = 1;

        tempDir = ConfigDB.getTempDir() + "/" + id;
        FileUtil.createDirectory(tempDir);
        save();
    }

    /**
     * Return the user id
     *
     * @return the user id
     */
    public String getUser() {
        return user;
    }

    /**
     * Return true if the user has the privilege
     *
     * @param priv privilege name
     * @return true if the user has the privilege
     */
    public boolean hasPrivilege(String priv) {
        // A job without a user passes every privilege check.
        if (user == null) return true;
        return UserDB.getUser(user).hasPrivilege(priv);
    }

    /**
     * Reload the job which is already stored on the disk
     */
    synchronized public void reload() {
        File fin = new File(ConfigDB.getJobDir() + "/" + id);

        if (!fin.canRead()) return;

        // Read errors are ignored; fields read before the error keep their new values.
        try {
            FileInputStream fi = new FileInputStream(fin);
            SerialInputStream si = new SerialInputStream(fi);
            si.readNextToken();
            readFrom(si);
            fi.close();
        } catch (Exception e) {
        }
    }

    /**
     * Delete job and its temporary directory
     */
    synchronized public boolean deleteFiles() {
        boolean ok;

        String jobfile = ConfigDB.getJobDir() + "/" + id;
        ok = FileUtil.deleteFile(jobfile);
        // The temp directory is removed only if the job file was deleted.
        ok = ok && FileUtil.deleteDirectory(tempDir);

        return ok;
    }

    /**
     * Return the full path log filename of the job
     *
     * @return the log filename
     */
    public String getLogFile() {
        return ConfigDB.getJobLogDir() + "/" + id + ".log";
    }

    /**
     * Write the header of the job logfile
     */
    public void createLog() {
        String logFile = getLogFile();

        if (!FileUtil.createFile(logFile)) {
            Log.error("unable to create logfile " + logFile);
            return;
        }

        // The elapsed time in closeLog is measured from here.
        startTime = System.currentTimeMillis();
        FileUtil.appendLine(logFile, "##############################################################################");
        FileUtil.appendLine(logFile, "Job ID               : " + id);
        FileUtil.appendLine(logFile, "Info                 : " + getInfo());
        FileUtil.appendLine(logFile, "Start Time           : " + SysUtil.getDateAndTime());
    }

    /**
     * Write the footer of the job logfile
     */
    public void closeLog() {
        String logFile = ConfigDB.getJobLogDir() + "/" + id + ".log";

        if (message.length() > 0) {
            FileUtil.appendLine(logFile, "");
            FileUtil.appendLine(logFile, message);
            FileUtil.appendLine(logFile, "");
        }

        // Split into h:m:s; for example, 3725 seconds are logged as 1:2:5.
        long elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
        long s = elapsedTime % 60; elapsedTime /= 60; // seconds
        long m = elapsedTime % 60; elapsedTime /= 60; // minutes
        long h = elapsedTime;
        FileUtil.appendLine(logFile, "##############################################################################");
        FileUtil.appendLine(logFile, "Elapsed Time (h:m:s) : " + h + ":" + m + ":" + s);
        FileUtil.appendLine(logFile, "##############################################################################");

        // The copy is made after the footer, so it holds the complete log.
        if (logCopy != null) FileUtil.copyFile(logFile, logCopy);
    }

    /**
     * Append the message in the job logfile
     *
     * @param message message to be appended to the logfile
     */
    public void appendToLog(String message) {
        FileUtil.appendLine(getLogFile(), message);
    }

    /**
     * Read the ics_return.opt file from the temporary dir (if exists)
     */
    public Map getReturnOptions() {
        // Each line is "key value", where the key ends at the first space. "status ok done" gives
        // status with "ok done", and a line without a space gives its key with "". A missing file
        // gives an empty map; on a read error, the lines read so far are kept.
        String file = getTempDir() + "/ics_return.opt";
        Map options = new Map(10);

        if (FileUtil.fileExists(file)) {
            try {
                FileInputStream f = new FileInputStream(file);

                while (true) {
                    String buffer = TextFile.readln(f);
                    if (buffer == null) break;

                    buffer = buffer.trim();

                    int i = buffer.indexOf(" ");
                    if (i < 0) options.put(buffer, "");
                    else options.put(buffer.substring(0, i), buffer.substring(i + 1).trim());
                }

                f.close();
            } catch (Exception e) {
                Log.error("unable to read options from " + file + " " + e);
            }
        }

        return options;
    }

    /**
     * Write the object to the Serial Output Stream
     *
     * @param o serial output stream
     */
    abstract public void jobWriteTo(SerialOutputStream o);

    /***********************************************************************************************
     *                                                                                             *
     *                                    implements Serial                                        *
     *                                                                                             *
     ***********************************************************************************************/

    /**
     * Write the object to the Serial Output Stream
     *
     * @param o serial output stream
     */
    public void writeTo(SerialOutputStream o) {
        // Base fields are written before the subclass fields, and readFrom depends on this order.
        o.openComplexObject(getClass().getName());
        o.write2("id", new Integer(getId()));
        o.write2("info", getInfo());
        o.write2("message", getMessage());
        o.write2("state", new Integer(getState()));
        o.write2("tempdir", getTempDir());
        o.write2("services", getServices());
        o.write2("user", getUser());
        o.write2("inputsize", new Long(inputsize));

        jobWriteTo(o);

        o.closeComplexObject();
    }

    /**
     * Read the object from the Serial Input Stream
     *
     * @param i serial input stream
     */
    abstract public void jobReadFrom(SerialInputStream i);

    /**
     * Reads base fields until the first unknown key or "}". That token is handed back with
     * reReadNextToken, then the subclass reads its own keys from there.
     */
    public Object readFrom(SerialInputStream i) {
        String t;

        while (true) {
            t = i.readNextToken();
            if ((t == null) || (t.compareTo("}") == 0)) break;
            else if (t.compareTo("id") == 0) id = ((Integer) i.read()).intValue();
            else if (t.compareTo("info") == 0) info = (String) i.read();
            else if (t.compareTo("message") == 0) message = (String) i.read();
            else if (t.compareTo("state") == 0) state = ((Integer) i.read()).intValue();
            else if (t.compareTo("tempdir") == 0) tempDir = (String) i.read();
            else if (t.compareTo("services") == 0) services = (Hashtable) i.read();
            else if (t.compareTo("user") == 0) user = (String) i.read();
            else if (t.compareTo("inputsize") == 0) inputsize = ((Long) i.read()).longValue();
            else break;
        }

        i.reReadNextToken();
        jobReadFrom(i);
        return this;
    }
}
