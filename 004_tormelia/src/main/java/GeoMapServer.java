/*
 * Plugs the map module into the application server. init stores the server in a static field,
 * points Log at the server's MAP logger and loads ConfigDB. It then registers this object as the
 * POST handler of the GeoMap service and runs initialize, which checks the temp and layers
 * directories and sets up GraphicView and MasterIndex. Each request is routed by its port: Image
 * goes to a new ImageImpl and Vector goes to a new VectorImpl, so no request state stays here.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.SysUtil;

import java.io.File;

public class GeoMapServer implements RequestServer {
    public static final String ModuleName = "GeoMapServer";
    public static final String ModuleVersion = "1.6b";
    public static final String APPLI = ModuleName + " " + ModuleVersion;
    public static final String GeoMapService = "GeoMap";
    public static final String ImagePort="Image";
    public static final String VectorPort="Vector";

    /**
     * Static and set only in init, so it is null until the server has called init.
     */
    public static AppServer app;

    public void execute(Request r) {
        // The service name has already chosen this module, so only the port picks the handler; any
        // other port gets an interface error.
        if (r.getPort().equals(ImagePort)) {
            new ImageImpl().execute(r);
        }
        else if (r.getPort().equals(VectorPort)) {
            new VectorImpl().execute(r);
        }
        else r.setError(HTTPServer.INTERFACE_ERROR, 
            "unknown service "+r.getService());
    }
    public int getLoadOrder() {return 2;}
    public String getName() {return ModuleName;}
    public String getVersion() {return ModuleVersion;}

    /**
     * geomap server specific initialization.
     */
    public void init(AppServer app) {
        GeoMapServer.app=app;
        Log.setLogger(app.getLogger("MAP"));
        ConfigDB.initialize();
        app.registerHttpPOSTServer(this, GeoMapService);

        // Initialise module.
        initialize();
    }
    /**
     * Exceptions from GraphicView or MasterIndex are logged and swallowed, so the module stays
     * registered. A bad directory instead ends the process inside testDirectory2.
     */
    public static void initialize() {
        try {
            Log.message("testing environment ...");
            Log.incNestLevel();
            testDirectory2(ConfigDB.getTempDir(),"TEMP_DIR");
            testDirectory2(ConfigDB.getLayersDir(),"LAYERS_DIR");
            Log.decNestLevel();
    
            GraphicView.initialize();
            
            MasterIndex.initialize();
        }
        catch (Exception e) {
            Log.syserr(e.toString());
        }
    }
    public void terminate() {

    }
    private static void testDirectory(String dir, String message) {
        if (dir==null) {
            Log.syserr(message+" is null");
            SysUtil.exit();
        }
        File f=new File(dir);
        if (!f.isDirectory()) {
            Log.syserr("directory "+dir+" not found.");
            SysUtil.exit();
        }
        if (!ConfigDB.readOnly() && !f.canWrite()) {
            Log.error("directory "+dir+" is write protected");
            SysUtil.exit();
        }
        Log.message(message +" is "+dir);
    }
    /**
     * Unlike testDirectory, this creates a missing directory with mkdir, which makes only the last
     * path level, so a missing parent leads to exit. The write check is skipped when ConfigDB is
     * read-only.
     */
    private static void testDirectory2(String dir, String message) {
        if (dir==null) {
            Log.syserr(message+" is null");
            SysUtil.exit();
        }
        File f=new File(dir);
        if (!f.exists()) {
            if (f.mkdir()) Log.message("directory "+dir+" created.");
            else {
                Log.syserr("unable to create directory "+dir+".");
                SysUtil.exit();
            }
        }
        if (!ConfigDB.readOnly() && !f.canWrite()) {
            Log.error("directory "+dir+" is write protected");
            SysUtil.exit();
        }
        Log.message(message +" is "+dir);
    }
    private static void testEnvironment() {
        Log.incNestLevel();
        testDirectory2(ConfigDB.getTempDir(),"TEMP_DIR");
        testDirectory2(ConfigDB.getLayersDir(),"LAYERS_DIR");
        Log.decNestLevel();
    }
}
