import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Stand-in for the raster service, which no part holds: POST service Raster, port Client,
 * reqid 1 getRaster(model, file, layer, grid, width, height, x1, y1, x2, y2, params) writes a
 * transparent PNG of the asked size to the temp directory and answers its file name.
 */
public class RasterServer implements RequestServer {
    private static AppServer app;

    public void init(AppServer app) {
        RasterServer.app = app;
        app.registerHttpPOSTServer(this, "Raster");
    }

    public void terminate() {
    }

    public String getName() {
        return "RasterServer";
    }

    public String getVersion() {
        return "stand-in";
    }

    public int getLoadOrder() {
        return 2;
    }

    public void execute(Request r) {
        if (!r.getPort().equals("Client") || r.getRequestId() != 1) {
            r.setError(3, "unknown port or function");
            return;
        }
        try {
            Vector a = r.getArguments();
            int width = ((Integer) a.elementAt(4)).intValue();
            int height = ((Integer) a.elementAt(5)).intValue();
            File f = File.createTempFile("raster", ".png", new File(app.getTempDir()));
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", f);
            Vector results = new Vector(1);
            results.addElement(f.getPath());
            r.setResults(results);
        } catch (Exception e) {
            r.setError(4, e.toString());
        }
    }
}
