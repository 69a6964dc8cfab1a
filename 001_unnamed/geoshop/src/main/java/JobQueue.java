/*
 * Keeps a static, in-memory list of jobs and a background thread that scans it every 500 ms,
 * starting waiting jobs on a thread pool once servers are granted to them and removing jobs marked
 * for deletion. Job states are plain numbers: 1 stopped, 2 waiting, 3 executing and 4 marked for
 * deletion, as the scans and transitions here treat them. initialize must run before enable,
 * because it sets the job directory, creates the list and reloads saved jobs; enable then starts
 * the pool and the dispatcher thread. The dispatcher thread and callers of addJob, deleteJob and
 * getJob share the list and counters and synchronize on the class.
 */
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.appserver.util.ThreadPool;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Vector;

/**
 * Dispatcher JobQueue
 * 
 * thread responsible for starting waiting jobs as soon as servers are granted
 * to them. it also counts waiting, active and stopped jobs and removes deleted
 * jobs.
 * 
 */
public class JobQueue implements Runnable {
    private static final int INITIAL_QUEUE_SIZE = 10;

    private static String jobDir;
    private static Vector<Job> jobs;
    /**
     * Only dispatch increments this, and nothing here resets it, so it grows for the life of the
     * process.
     */
    private static int jobCount = 0; // number of deleted jobs
    /**
     * These three snapshots are overwritten only after a dispatch pass that scanned the whole list
     * without starting a job, so they can lag by a pass.
     */
    private static int waitCount = 0; // number of idle jobs
    private static int stopCount = 0; // number of stopped jobs
    private static int executeCount = 0; // number of active jobs
    private static Thread jq = null;
    private static ThreadPool tp = null;
    /**
     * Last id handed out; it is mirrored in the file jobDir/lastjob so numbering survives a
     * restart.
     */
    private static Integer nextId;

    public static int getJobCount() {
        return jobCount;
    }

    public static int getExecutingCount() {
        return executeCount;
    }

    public static int getWaitCount() {
        return waitCount;
    }

    public static int getStoppedCount() {
        return stopCount;
    }

    /**
     * A missing lastjob file or a null read starts the counter at 0, so the first id issued is
     * then 1.
     */
    private static void loadLastJobId() {
        if (FileUtil.fileExists(jobDir + "/lastjob")) {
            nextId = (Integer) SerialInputStream.loadObject(jobDir
                    + "/lastjob");
            if (nextId == null)
                nextId = new Integer(0);
        } else
            nextId = new Integer(0);
    }

    /**
     * The new value is saved before it is returned, so an id is on disk before any job uses it;
     * the class lock keeps two callers from getting the same id. Example: lastjob holding 41
     * yields 42, and the file then holds 42.
     */
    public static synchronized int getNextId() {
        nextId = new Integer(nextId.intValue() + 1);
        SerialOutputStream.saveObject(jobDir + "/lastjob", nextId);
        return nextId.intValue();
    }

    /**
     * Starts at most one waiting job (state 2) per pass. State 3 is counted as executing, 1 as
     * stopped, and jobs in state 4 are deleted here. It holds the class lock, which deleteJob and
     * addJob take too.
     */
    private static synchronized void dispatch() {
        try {
            int execute = 0;
            int wait = 0;
            int stop = 0;
            boolean breaked = false;
            for (int i = 0; i < jobs.size(); i++) {
                Job j = jobs.elementAt(i);
                if (j.getState() == 2) {
                    wait++;
                    // If servers are not granted, the job stays in state 2 and is tried again on
                    // the next pass.
                    if (ICSServerDB.grantServersTo(j)) {
                        // The state is set to 3 before the pool gets the job, so the next pass
                        // counts it as executing instead of granting servers again.
                        j.setState(3);
                        tp.doWork(j);
                        breaked = true;
                        // At most one job starts per pass, so with the 500 ms sleep in run roughly
                        // two jobs can start per second.
                        break;
                    }
                } else if (j.getState() == 3)
                    execute++;
                else if (j.getState() == 1)
                    stop++;
                else if (j.getState() == 4) {
                    // deleteJob is synchronized on the same class, and the lock is already held
                    // here, so the call re-enters without blocking.
                    if (deleteJob(j.getId()))
                        jobCount++;
                }
            }
            // After an early break the tallies cover only part of the list, so the previous counts
            // are kept.
            if (!breaked) {
                executeCount = execute;
                stopCount = stop;
                waitCount = wait;
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed so that one bad job does not end the dispatcher
            // loop.
            Log.error("JobQueue exception", e);
        }
    }

    public void run() {
        while (true) {
            dispatch();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                // An interrupt from shutdown arriving during the sleep ends the thread.
                break;
            }
        }
    }

    public static void initialize() {
        Log.message("initializing JobQueue ...");
        Log.incNestLevel();
        jobDir = ConfigDB.getJobDir();
        jobs = new Vector<Job>(INITIAL_QUEUE_SIZE);
        loadLastJobId();
        File f = new File(jobDir);
        String files[] = f.list();
        if (files == null) {
            Log.error("directory " + jobDir + " not found");
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if(files[i].compareTo("lastjob")==0) continue;
            // Every entry in jobDir other than lastjob must be a numeric job id, since
            // Integer.parseInt throws on any other name.
            Job j = Job.load(Integer.parseInt(files[i]));
            if (j == null)
                Log.error("job " + files[i] + " not loaded.");
            else {
                // A job that was executing when the server went down cannot resume, so it is
                // reloaded as stopped rather than restarted.
                if (j.getState() == 3) {
                    j.setState(1);
                    Log.syserr("job " + j.getId()
                            + " has been stopped at server startup");
                }
                jobs.addElement(j);
                Log.message("job " + files[i] + " loaded.");
            }
        }
        Log.decNestLevel();
    }

    public static void enable() {
        try {
            // The pool of 20 workers is created only once; later calls to enable reuse it.
            if (tp == null)
                tp = new ThreadPool(20, Class.forName("RunnableJob"));
        } catch (Exception e) {
            Log.error("class RunnableJob not found.");
            SysUtil.exit();
        }
        jq = new Thread(new JobQueue());
        jq.start();
        ConfigDB.setOption("JOBQUEUE", "ON");
        Log.message("JobQueue enabled.");
    }

    /**
     * Running jobs are stopped and put back into state 2, so after a later enable they are
     * dispatched again once servers are granted.
     */
    public static void shutdown() {
        if (jq != null)
            jq.interrupt();
        jq = null;

        for (int i = 0; i < jobs.size(); i++) {
            Job j = jobs.elementAt(i);
            if (j.getState() == 3) {
                j.stop();
                j.setState(2);
            }
        }
    }

    public static void disable() {
        shutdown();
        ConfigDB.setOption("JOBQUEUE", "OFF");
        Log.message("JobQueue disabled.");
    }

    /**
     * The job is marked waiting and its temp directory is created before it becomes visible to
     * dispatch; the return value is always 0.
     */
    public static synchronized int addJob(Job j) {
        j.setState(2);
        File f = new File(j.getTempDir());
        f.mkdir();

        jobs.addElement(j);
        Log.message("adding job " + j.getId() + ": " + j.getInfo());
        return 0;
    }

    /**
     * Blocks in j.sleep after queueing; returns 1 if the job ended in state 1 or an exception
     * occurred, otherwise 0.
     */
    public static int waitJob(Job j) {
        try {
            addJob(j);
            j.sleep();
            if (j.getState() != 1)
                return 0;
            return 1;
        } catch (Exception e) {
            Log.error("waitJob:", e);
            return 1;
        }
    }

    public static synchronized boolean deleteJob(int id) {
        for (int i = 0; i < jobs.size(); i++) {
            Job j = jobs.elementAt(i);
            if (j.getId() == id) {
                // An executing job is never removed.
                if (j.getState() == 3)
                    return false;
                // The job leaves the list only if deleteFiles succeeds, so after a failure it
                // stays and a job in state 4 is tried again on the next pass.
                if (j.deleteFiles()) {
                    jobs.removeElementAt(i);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static synchronized Job getJob(int id) {
        for (int i = 0; i < jobs.size(); i++) {
            Job j = jobs.elementAt(i);
            if (j.getId() == id)
                return j;
        }
        return null;
    }

    public static synchronized Vector<Job> getJobs() {
        // Returns the shared vector itself, so the lock covers only this return and not a caller's
        // later iteration.
        return jobs;
    }

    public static boolean isEnabled() {
        return jq != null;
    }
}
