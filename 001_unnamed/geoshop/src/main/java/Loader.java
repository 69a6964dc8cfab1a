/*
 * Polls the upload directory on a background thread and turns uploaded files into jobs on
 * JobQueue. Each pass first tries files that lie directly in the upload directory under the admin
 * user, then each subdirectory under the user it is named after, and stops at the first file that
 * yields work, so at most one file is handled per pass. A zip is either handed to the zip format
 * record or unzipped in place so a later pass picks up its contents. Other files are routed by
 * extension to a specific job type or else to a FormatDB record naming a pre-, on- or post-upload
 * stage. enable must run before the thread starts, since it sets uploadDir and initializes
 * FormatDB.
 */
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class Loader implements Runnable {
    private static Thread loader = null;
    private static String uploadDir;

    public static boolean isEnabled() {
        return loader != null;
    }

    /**
     * Returns everything after the first dot in lower case, so "A.Tar.GZ" gives "tar.gz" and a
     * name without a dot gives an empty string.
     */
    private static String getExtension(File f) {
        String name = f.getName();
        int index = name.indexOf(".");
        if (index < 0)
            return "";
        else
            return name.substring(index + 1).toLowerCase();
    }

    /**
     * first is true for the first stage of an upload; on later calls, a return_abort option set by
     * the previous script ends processing, and otherwise the first service options are dropped
     * before filtering. Returns true when at least one job was queued or a check_ file was
     * discarded.
     */
    public static boolean formatJob(boolean first, Hashtable<String, Object> fm,
            String user, String inputdir, String inputfile, String fname,
            Hashtable<String, String> options) {
        if (fm == null)
            return false;

        // create copy in case modifications are needed
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SerialOutputStream sos = new SerialOutputStream(
                baos);
        sos.write(fm);
        ByteArrayInputStream bais = new ByteArrayInputStream(
                baos.toByteArray());
        SerialInputStream sis = new SerialInputStream(
                bais);
        // Because the record is read back from its own serialized bytes, the changes below affect
        // this new table and not fm.
        Hashtable formatm = (Hashtable) sis.read();
        String format = (String) formatm.get("extension");
        if (format == null) {
            Log.error("invalid format record without <extension> field "
                    + formatm);
            return false;
        }
        if (!first) {
            if (options.get("return_abort") != null) {
                Log.message("upload processing aborted by script "
                        + FormatDB.getFirstServiceOptions(formatm)
                                .get("script") + ".");
                return false;
            }
            FormatDB.removeFirstServiceOptions(formatm);
        }
        String model = null;
        // ITF files need the model name taken from the file content; an empty model name aborts
        // the upload.
        if (format.equals("itf")) {
            model = ITFUtil.getModel(inputdir + "/" + inputfile);
            if (model.equals(""))
                return false;
        }
        if (formatm == null)
            return false;
        // filterFormat may return null to refuse the upload for this user, file name or model.
        formatm = FormatDB.filterFormat(formatm, user, fname, model, options);
        if (formatm == null)
            return false;
        // Stages are checked in the order pre_upload, on_upload, post_upload, and only the first
        // one present is used; pre_upload and on_upload merge only element 0 of their option
        // vector.
        if (formatm.get("pre_upload") != null) {
            Util.mergeHashtables((Hashtable<String, String>) ((Vector) formatm
                    .get("pre_upload")).elementAt(0), options);
            JobQueue.addJob(new PreUploadJob(user, inputdir, inputfile, fname,
                    formatm));
        } else if (formatm.get("on_upload") != null) {
            Util.mergeHashtables((Hashtable<String, String>) ((Vector) formatm
                    .get("on_upload")).elementAt(0), options);
            if (format.equals("itf")) {
                // ITF files whose name starts with check_ are deleted without queueing a job and
                // still count as handled.
                if (inputfile.startsWith("check_")) {
                    FileUtil.deleteFile(inputdir + "/" + inputfile);
                    return true;
                } else
                    JobQueue.addJob(new IndexJob(user, model, inputdir,
                            inputfile, fname, formatm));
            } else
                JobQueue.addJob(new UploadJob(user, inputdir, inputfile, fname,
                        formatm));
        } else if (formatm.get("post_upload") != null) {
            // post_upload queues one PostUploadJob for each option table, each merged with the
            // same options.
            Vector<Hashtable<String, String>> sopts = (Vector<Hashtable<String, String>>) formatm
                    .get("post_upload");
            for (int i = 0; i < sopts.size(); i++) {
                Hashtable<String, String> sopt = sopts.elementAt(i);
                Util.mergeHashtables(sopt, options);
                JobQueue.addJob(new PostUploadJob(user, format, inputdir,
                        inputfile, sopt));
            }
        } else {
            Log.error("invalid format record " + formatm);
            return false;
        }
        return true;
    }

    public static boolean uploadFile(String user, String dir, String file,
            String fname, Hashtable<String, String> options) {
        // ili goes to ModelJob; doc, pdf and txt go to MethaJob only when a model with the
        // matching base name is installed; frm, pro, qry, usr, vi, lic, opt and srv go to
        // InstallJob; idx and geo have their own jobs.
        String extension = FileUtil.getExtension(file);
        if (extension.equals("ili")) {
            JobQueue.addJob(new ModelJob(user, dir, file, fname));
            return true;
        } else if ((extension.equals("doc") || extension.equals("pdf") || extension
                .equals("txt"))
                && ModelDB.getModel(FileUtil.getFileName2(fname)) != null) {
            JobQueue.addJob(new MethaJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("frm")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("pro")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("qry")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("usr")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("vi")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("lic")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("opt")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("srv")) {
            JobQueue.addJob(new InstallJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("idx")) {
            JobQueue.addJob(new IdxJob(user, dir, file, fname));
            return true;
        } else if (extension.equals("geo")) {
            JobQueue.addJob(new GeoJob(user, dir, file, fname));
            return true;
        } else if (formatJob(true, FormatDB.getFormat(extension), user, dir,
                file, fname, options))
            return true;
        return false;
    }

    /**
     * Returns true as soon as one file in dir leads to work, which ends the whole pass. A
     * directory holding only subdirectories, or an unknown user, gives false without touching any
     * file.
     */
    private static boolean loadJobs(String dir, String user) {
        File f = new File(dir);
        String files[] = f.list();
        if (files == null) {
            Log.error("directory " + dir + " not found");
            return false;
        }
        boolean has_files = false;
        for (int i = 0; i < files.length; i++) {
            File d = new File(dir, files[i]);
            if (!d.isDirectory()) {
                has_files = true;
                break;
            }
        }
        if (!has_files)
            return false;

        if (UserDB.getUser(user) == null) {
            Log.error("invalid upload user <" + user + ">");
            return false;
        }

        for (int i = 0; i < files.length; i++) {
            // Zip files come before all other files in the directory.
            if (FileUtil.getExtension(files[i]).equals("zip")) {
                if (formatJob(true, FormatDB.getFormat("zip"), user, dir,
                        files[i], files[i], new Hashtable<String, String>()))
                    return true;
                // If no zip format record accepts the archive, it is renamed to rename.tmp,
                // unzipped into the same directory and deleted; the extracted files are handled on
                // later passes.
                FileUtil.renameFTP(dir + "/" + files[i], dir
                        + "/rename.tmp");
                if (ZIP.unzip(dir + "/rename.tmp", dir))
                    Log.message(dir + "/" + files[i] + " unzipped.");
                else
                    Log.error("unable to unzip " + dir + "/" + files[i]);
                FileUtil.deleteFile(dir + "/rename.tmp");
                // Returns true even if unzipping failed, because the archive has already been
                // deleted.
                return true;
            }
        }
        for (int i = 0; i < files.length; i++)
            if (uploadFile(user, dir, files[i], files[i],
                    new Hashtable<String, String>()))
                return true;
        return false;
    }

    private static boolean loadJobs() {
        // Files directly in uploadDir belong to the admin user; each subdirectory name is used as
        // a user name.
        if (loadJobs(uploadDir, ConfigDB.getAdminUser()))
            return true;
        File f = new File(uploadDir);
        String files[] = f.list();
        if (files == null) {
            Log.error("upload dir " + uploadDir + " not found");
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            File d = new File(uploadDir, files[i]);
            if (d.isDirectory()) {
                // An unknown subdirectory user is logged inside loadJobs and the scan moves on to
                // the next directory.
                if (loadJobs(uploadDir + "/" + files[i], files[i]))
                    return true;
            }
        }
        return false;
    }

    public void run() {
        try {
            while (true) {
                try {
                    if(loadJobs())
                        System.gc();
                    // Tracks the peak heap in use (total minus free) in GeoShopServer.maxMemory,
                    // sampled once per pass.
                    long maxmemory = Runtime.getRuntime().totalMemory()
                            - Runtime.getRuntime().freeMemory();
                    if(maxmemory>GeoShopServer.maxMemory)
                        GeoShopServer.maxMemory = maxmemory;
                } catch (Exception je) {
                    Log.error("Loader exception", je);
                }
                // The interval is read from ConfigDB in seconds on every pass, so a change takes
                // effect at the next sleep; an interrupt during the sleep ends the thread through
                // the outer catch.
                Thread.sleep(ConfigDB.getLoaderInterval() * 1000);
            }
        } catch (InterruptedException ie) {
        }
    }

    public static void enable() {
        Log.message("upload of zip format enabled.");
        Log.message("upload of ili format enabled.");
        Log.message("upload of idx format enabled.");
        Log.message("upload of geo format enabled.");
        // FormatDB is initialized before the thread starts, because formatJob reads format records
        // from it.
        FormatDB.initialize();
        uploadDir = ConfigDB.getUploadDir(null);
        loader = new Thread(new Loader());
        loader.start();
        ConfigDB.setOption("LOADER", "ON");
        Log.message("loader enabled.");
    }

    /**
     * Must follow enable, because loader is interrupted without a null check.
     */
    public static void shutdown() {
        loader.interrupt();
        loader = null;
    }

    public static void disable() {
        shutdown();
        ConfigDB.setOption("LOADER", "OFF");
        Log.message("Loader disabled.");
    }
}
