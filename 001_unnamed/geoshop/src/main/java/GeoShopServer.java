/*
 * Plugs the shop into the application server as a request module. init stores the AppServer and
 * logger in static fields, registers one POST service and two GET services, and then runs
 * initialize. initialize loads the configuration, runs an optional pre-startup script, checks or
 * creates the working directories, initializes the databases and queues in a fixed order, restores
 * sessions, enables services by option and runs an optional post-startup script. execute routes
 * each request by service name and port to a handler class, and terminate stops the job queue and
 * then saves sessions.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Logger;
import ch.tormelia.appserver.util.SysUtil;

import java.io.File;

public class GeoShopServer implements RequestServer
{
    public static final String ModuleName = "GeoShopServer";
    public static final String ModuleVersion = "2.11f";
    public static final String GeoShopService = "GeoShop";
    public static final String ImageService = "image";
    public static final String WebClientService = "webclient";
    public static final String APPLI = ModuleName + " " + ModuleVersion;

    /**
     * Static and shared: other classes reach the server list and server grants through
     * GeoShopServer.app, so it stays null until init runs.
     */
    public static AppServer app;
    public static Logger    logger;

    public static long      maxMemory = 0;
    public static int       imageRequests = 0;

    /**
     * Initialisiert den Server
     * @param app Application spezifische Daten
     */
    public void init(AppServer app)
    {
        // The fields are static, so the instance reference still sets the one shared value seen by
        // every caller.
        this.app = app;
        this.logger = app.getLogger("GEO");
        // Log gets the logger here, before initialize writes its first message.
        Log.setLogger(logger);
        app.registerHttpPOSTServer(this, GeoShopService);
        app.registerHttpGETServer(this, ImageService);
        app.registerHttpGETServer(this, WebClientService);
        initialize(); // must be called after initializing AppServer
    }

    /**
     * Schliesst den Server
     */
    public void terminate()
    {
        // The job queue is shut down before sessions are saved.
        JobQueue.shutdown();
        Session.saveSessions();
    }

    /**
     * Liefert den Modulnamen
     * @return Name
     */
    public String getName()
    {
        return ModuleName;
    }

    /**
     * Liefert die Modulversion
     * @return Version
     */
    public String getVersion()
    {
        return ModuleVersion;
    }

    /**
     * Liefert den Lade-Zeitpunkt
     * @return Wert (1..999), wobei 1 die hoechste Prioritaet darstellt
     */
    public int getLoadOrder()
    {
        return 1;
    }

    /**
     * Fuehrt das Service Request aus
     * @param r Service Request spezifische Daten
     */
    public void execute(Request r)
    {
        // Routing is by exact string match, first on the service name and then, for the shop
        // service, on the port name.
        if (r.getService().equals(GeoShopService))
        {
            // An Admin request is accepted only on the admin or SSL port, and only while the
            // REMOTE_ADMIN option, read with "ON" as the default argument, equals ON.
            if (r.getPort().equals("Client"))
            {
                new ClientImpl().execute(r);
            }
            else if (   r.getPort().equals("Admin")
                     && (   r.getRequestPort() == ConfigDB.getAdminPort()
                         || r.getRequestPort() == ConfigDB.getSslPort())
                     && ConfigDB.getOptionNVL("REMOTE_ADMIN", "ON").equals("ON") )
            {
                new AdminImpl().execute(r);
            }
            else if (r.getPort().equals("Order"))
            {
                new OrderImpl().execute(r);
            }
            else if (r.getPort().equals("Portal"))
            {
                new PortalImpl().execute(r);
            }
            else if (r.getPort().equals("Upload"))
            {
                new UploadImpl().execute(r);
            }
            else // invalid port
            {
                // A rejected Admin request is classified by port alone: off the admin port it is
                // logged as a wrong port, while on the admin port the only remaining cause is
                // REMOTE_ADMIN not being ON.
                String message = null;
                if (   r.getPort().equals("Admin")
                    && r.getRequestPort() != ConfigDB.getAdminPort() )
                {
                    message = "admin request on wrong port " + r.getRequestPort();
                    Log.security(message);
                }
                else if (   r.getPort().equals("Admin")
                         && r.getRequestPort() == ConfigDB.getAdminPort() )
                {
                    message = "remote administration is disabled";
                    Log.security(message);
                }
                else
                {
                    message = "unknown port " + r.getPort();
                    Log.error(message);
                }
                // Every rejected port gets the same INTERFACE_ERROR code; only the message text
                // differs.
                r.setError(HTTPServer.INTERFACE_ERROR, message);
            }
        }
        else if (r.getService().equals(WebClientService))
        {
            // The webclient and image services are both served by ImageImpl.
            new ImageImpl().execute(r);
        }
        else if (r.getService().equals(ImageService))
        {
            new ImageImpl().execute(r);
        }
        else
        {
            String message = "unknown service " + r.getService();
            Log.error(message);
            r.setError(HTTPServer.INTERFACE_ERROR, message);
        }
    }

    /**
     * Runs the script named by PRE_STARTUP through ICS and logs its output to the temp directory;
     * a failure is only logged, so startup continues.
     */
    private static void preStartUp()
    {
        String script = ConfigDB.getOption("PRE_STARTUP");
        if (script == null)
        {
            return;
        }
        Log.message("executing PRE_STARTUP script " + script + " ...");
        // ICS.run adds every string config option plus fixed ones, writes them to an option file,
        // runs ics.exe synchronously and treats exit code 3501 as success.
        ICS ics = new ICS();
        ics.setOpt("script", script);
        String logfile = ConfigDB.getTempDir() + "/prestartup.log";
        ics.setOpt("log", logfile);
        if (ics.run())
        {
            Log.message("PRE_STARTUP done.");
        }
        else
        {
            Log.error("PRE_STARTUP aborted by error, see logfile "
                      + logfile
                      + " for details");
        }
    }

    /**
     * Same as preStartUp, but for POST_STARTUP, and it runs after the services have been enabled.
     */
    private static void postStartUp()
    {
        String script = ConfigDB.getOption("POST_STARTUP");
        if (script == null)
        {
            return;
        }
        Log.message("executing POST_STARTUP script " + script + " ...");
        ICS ics = new ICS();
        ics.setOpt("script", script);
        String logfile = ConfigDB.getTempDir() + "/poststartup.log";
        ics.setOpt("log", logfile);
        if (ics.run())
        {
            Log.message("POST_STARTUP done.");
        }
        else
        {
            Log.error("POST_STARTUP aborted by error, see logfile "
                      + logfile
                      + " for details");
        }
    }

    private static void testDirectory(String dir, String message)
    {
        if (dir == null)
        {
            Log.syserr(message + " is null");
            SysUtil.exit();
        }
        File f = new File(dir);
        if (!f.isDirectory())
        {
            Log.syserr("directory " + dir + " not found.");
            SysUtil.exit();
        }
        if (!ConfigDB.readOnly() && !f.canWrite())
        {
            Log.error("directory " + dir + " is write protected");
            SysUtil.exit();
        }
        Log.message(message + " is " + dir);
    }

    /**
     * Used for COPY_COMMAND: the path must exist and must not be a directory, otherwise the
     * process exits with status 1.
     */
    private static void testFile(String file)
    {
        File f = new File(file);
        if (f.isDirectory())
        {
            Log.syserr("file " + file + " is a directory.");
            System.exit(1);
        }
        if (!f.exists())
        {
            Log.error("file " + file + " not found");
            System.exit(1);
        }
    }

    // create directory if necessary
    private static void testDirectory2(String dir, String message)
    {
        // A null directory, for example an unset config entry, ends the process.
        if (dir == null)
        {
            Log.syserr("directory is null");
            SysUtil.exit();
        }

        File f = new File(dir);
        if (!f.exists())
        {
            // mkdir creates only the last path level, so a missing parent directory makes this
            // fail and exit.
            if ( f.mkdir() )
            {
                Log.message("directory " + dir + " created.");
            }
            else
            {
                Log.syserr("unable to create directory " + dir + ".");
                SysUtil.exit();
            }
        }
        // A directory that was just created is still checked for write access unless the
        // configuration is read-only.
        if (!ConfigDB.readOnly() && !f.canWrite())
        {
            Log.error("directory " + dir + " is write protected");
            SysUtil.exit();
        }

        // A null message leaves the directory unlogged, which is how most calls below are made.
        if (message != null)
        {
            Log.message(message + " is " + dir);
        }
    }

    private static void testEnvironment()
    {
        Log.incNestLevel();

        testDirectory2(ConfigDB.getPoolDir(), "POOL_DIR");
        testDirectory2(ConfigDB.getUploadDir(null), "UPLOAD_DIR");
        testDirectory2(ConfigDB.getDownloadDirWin(), "DOWNLOAD_DIR_WIN");
        // DOWNLOAD_DIR_HTTP is only logged, never checked as a directory.
        Log.message("DOWNLOAD_DIR_HTTP is " + ConfigDB.getDownloadDirHTTP(null));
        testDirectory2(ConfigDB.getServiceDir(), null);
        testDirectory2(ConfigDB.getLayersDir(), null);
        testDirectory2(ConfigDB.getJobDir(), null);
        testDirectory2(ConfigDB.getLicenseDir(), null);
        testDirectory2(ConfigDB.getModelDir(), null);
        testDirectory2(ConfigDB.getOrderDir(), null);
        testDirectory2(ConfigDB.getTempDir(), null);
        testDirectory2(ConfigDB.getTemplateDir(), null);
        testDirectory2(ConfigDB.getUserDir(), null);
        testDirectory2(ConfigDB.getFormatDir(), null);
        testDirectory2(ConfigDB.getProductDir(), null);
        testDirectory2(ConfigDB.getQueryDir(), null);
        testDirectory2(ConfigDB.getViewsDir(), null);
        testDirectory2(ConfigDB.getTimerDir(), null);

        Log.message("USER_TIMEOUT is " + ConfigDB.getUserTimeout());
        if ( ConfigDB.getOptionNVL("LOADER", "ON").equals("ON") )
        {
            Log.message("LOADER_INTERVAL is " + ConfigDB.getLoaderInterval());
        }

        // Every entry in the model directory whose getFileName2 result ends in .ili gets a pool
        // subdirectory of exactly that name, suffix included.
        File dir = new File(ConfigDB.getModelDir());
        String[] models = dir.list();
        for (int i = 0; i < models.length; i++)
        {
            String model = FileUtil.getFileName2(models[i]);
            if (model.toLowerCase().endsWith(".ili"))
            {
                testDirectory2(ConfigDB.getPoolDir() + "/" + model, null);
            }
        }

        // The copy command is checked only when it is configured.
        if (ConfigDB.getCopyCommand() != null)
        {
            Log.message("testing COPY_COMMAND (" + ConfigDB.getCopyCommand() + ")");
            testFile(ConfigDB.getCopyCommand());
        }

        Log.decNestLevel();
    }

    /**
     * ConfigDB is initialized first because every step after it reads its options, and the
     * pre-startup script runs before the directory checks, so directories it creates already
     * count.
     */
    public static void initialize()
    {
        try
        {
            ConfigDB.initialize();
            preStartUp();

            Log.message("testing environment ...");
            testEnvironment();

            // Databases and queues are initialized in this order before sessions are restored and
            // any service is enabled.
            OrderDB.initialize();
            ModelDB.initialize();
            UserDB.initialize();
            ProductDB.initialize();
            QueryDB.initialize();
            ViewDB.initialize();
            DataIndex.initialize();
            JobQueue.initialize();
            TimerDB.initialize();
            Session.restoreSessions();

            // start services from config file
            Log.message("starting GeoShop services");
            Log.incNestLevel();
            // The match is exact: a value such as "on" is not "ON", so the service stays off.
            if (ConfigDB.getOptionNVL("USER_LOGIN", "ON").compareTo("ON") == 0)
            {
                Session.enableLogin();
            }
            if (ConfigDB.getOptionNVL("JOBQUEUE", "ON").compareTo("ON") == 0)
            {
                JobQueue.enable();
            }
            if (ConfigDB.getOptionNVL("LOADER", "ON").compareTo("ON") == 0)
            {
                Loader.enable();
            }
            if (ConfigDB.getOptionNVL("TIMERQUEUE", "ON").compareTo("ON") == 0)
            {
                TimerQueue.enable();
            }
            Log.decNestLevel();

            // Runs only after every enabled service has been started.
            postStartUp();
        }
        catch (Exception e)
        {
            // Any exception skips the rest of the startup sequence, yet the URL registration and
            // exit status below still run.
            Log.syserr("GeoShop startup", e);
        }

        // cgi: register static data folders of geoshop	
	app.registerUrl("images",ConfigDB.getImageDirWin());
	// Maps the URL names images and download to their configured directories so files there are
	// served directly.
	app.registerUrl("download",ConfigDB.getDownloadDirWin());

        // 3501 is the same code ICS passes to ics.exe as its success value.
        SysUtil.setExitStatus(3501);
    }


}
