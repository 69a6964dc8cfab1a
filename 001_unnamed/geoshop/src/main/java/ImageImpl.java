/*
 * Serves map images and object links over HTTP. execute reads reqid and credentials from the
 * request parameters, authorizes a user by session id or by user and password, and dispatches to
 * getImage1, getImage2 or getLink1. It then streams back whatever the handler leaves in fileName
 * or fileBuffer. The image handlers build a bounding box from points, a fit range or query
 * results, gather optional image parameters, and ask an ImageSession on a free geomap server for
 * the image. getLink1 asks a VectorSession for links at a point. Handlers share state through the
 * fields u, server, out, fileName, fileBuffer and the model extent, so execute must set r, out and
 * u first.
 */
import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.geomap.vector.VectorSession;
import ch.tormelia.appserver.util.CgiUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImageImpl {

    // REQUEST
    private Request r;
    /**
     * Request id taken from the parameters; error puts it into every message so log lines can be
     * matched to the function that failed.
     */
    private String reqid;

    // FILE
    private InputStream requestedFile;
    /**
     * Local path of the file execute sends back; when fileBuffer is set it is only passed to the
     * response header as the name.
     */
    private String fileName;
    /**
     * When non-null, these bytes are the whole response body and no file is opened; getImage1
     * fills it in its in-memory case.
     */
    private byte[] fileBuffer;
    /**
     * Byte count sendFile copies from requestedFile, taken from the file size before streaming
     * starts.
     */
    private long fileLength;
    /**
     * Response stream of the current request, set by execute before any handler runs, because
     * handlers such as getLink1 write answers directly.
     */
    private OutputStream out;

    // RETURNVALUES
    private double modelLeft, modelRight, modelTop, modelBottom;
    /**
     * Extent after recalcDisplayGeometry has fitted the box to the pixel aspect ratio; getImage2
     * reads it for the zoomarea step and for the selection range.
     */
    private double modelWidth, modelHeight;
    /**
     * User authorized by execute; handlers read its prefix, file filter, allowed queries, name and
     * password from it.
     */
    private IServerUser u;
    /**
     * Name of the geomap server picked for this request; execute logs it and adds it to the
     * parameters in its error report.
     */
    private String server;

    /**
     * Records the message as an interface error on the request and in the log; handlers return
     * null right after calling it so execute sends nothing else.
     */
    private void error(String message) {
        String error = "ImageImpl(" + reqid + "): " + message;
        r.setError(HTTPServer.INTERFACE_ERROR, error);
        Log.error(error);
    }

    /**
     * Returns true without opening anything when fileBuffer already holds the result. Otherwise it
     * opens fileName and records its size. A missing file returns false with no error so execute
     * can answer not found; any other failure also sets an error.
     */
    private boolean getFile() {
        try {
            if (fileBuffer != null) {
                return true;
            }
            requestedFile = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
            fileLength = FileUtil.getFileSize(fileName);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            error("getFile(): " + e);
            return false;
        }
    }

    /**
     * Streams the opened file in 2048-byte chunks until fileLength bytes are written, then closes
     * it; a 5000-byte file goes out as 2048, 2048 and 904 bytes. In the buffered case the header
     * length is the buffer length and the bytes are written in one call.
     */
    private void sendFile() throws Exception {
        if (fileBuffer == null) {
            HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, fileName, fileLength);

            int buffersize = 2048;
            byte[] buffer = new byte[buffersize];
            int bytes_sent = 0;
            int bytes_read;
            while (bytes_sent < fileLength) {
                bytes_read = requestedFile.read(buffer, 0, buffersize);
                out.write(buffer, 0, bytes_read);
                bytes_sent += bytes_read;
            }
            out.flush();
            buffer = null;
            requestedFile.close();
        } else {
            HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, fileName, fileBuffer.length);
            out.write(fileBuffer);
        }
        out.flush();
    }

    /**
     * Entry point for one request: validates parameters, authorizes, dispatches on reqid, then
     * sends the file the handler named. Any exception thrown inside ends up as one interface error
     * that lists the parameters.
     */
    @SuppressWarnings("unchecked")
    public void execute(Request r) {
        this.r = r;
        Hashtable params = r.getParams();
        reqid = (String) params.get("reqid");
        String user = (String) params.get("user");
        String password = (String) params.get("password");
        String sessionid = (String) params.get("sessionid");
        out = r.getOutputStream();
        server = null;

        // reqid is checked first because every later error message includes it.
        if (reqid == null) {
            error("parameter <reqid> is missing");
            return;
        }
        // User and password are required only when no session id is given; a session id alone is
        // enough to authorize.
        if (sessionid == null) {
            if (user == null) {
                error("parameter <user> is missing");
                return;
            }
            if (password == null) {
                error("parameter <password> is missing");
                return;
            }
        }

        try {
            // AUTHORIZATION
            if (sessionid != null) {
                Session s;
                // A session id that is not a number makes parseLong throw, which the catch below
                // turns into an interface error.
                s = Session.getSession(Long.parseLong(sessionid));
                // An unknown session ends the request here without setting an error or writing a
                // response.
                if (s == null) {
                    return;
                }
                u = s.getUser();
            } else {
                u = UserDB.getUser(user, password);
                if (u == null) {
                    error("invalid user / password");
                    return;
                }
            }

            if (ConfigDB.logImageRequests()) {
                Log.message("executing ImageImpl(" + reqid + ") for user " + u.getName() + " ...");
            }

            // DISPATCH
            fileName = null;
            // Both are reset because getFile treats a non-null buffer as a ready result, so a
            // buffer left over from an earlier call on this instance would otherwise be sent
            // again.
            fileBuffer = null;
            // compareTo equal to zero is an exact, case-sensitive match on the function name.
            if (reqid.compareTo("image1") == 0) {
                fileName = getImage1(params);
            } else if (reqid.compareTo("image2") == 0) {
                fileName = getImage2(params);
            } else if (reqid.compareTo("link1") == 0) {
                fileName = getLink1(params);
            } else {
                error("unknown or depricated function " + reqid);
                return;
            }

            // SEND FILE
            if (fileName == null) {
                // A null name means the handler has already answered, set an error, or (for
                // getImage2) found no query results, so nothing more is sent.
                return;
            }
            // A file that cannot be found gets a not-found header instead of a body.
            if (getFile()) {
                sendFile();
            } else {
                HTTPMessage.writeResponseHeader(out, HTTPMessage.scNotFound);
            }

            if (ConfigDB.logImageRequests()) {
                Log.message("ImageImpl(" + reqid + ") executed for user " + u.getName() + " on server " + server + ".");
            }
        } catch (Exception e) {
            // The chosen server is added to the parameter table so the error text shows where the
            // request ran.
            if (server != null) {
                params.put("server", server);
            }
            // the password stays out of the log and the answer
            params.remove("password");
            error(params.toString() + " " + e.toString());
            e.printStackTrace();
        } // catch
    }

    /**
     * Rounds each corner value to three decimals: a min x of 600123.45678 becomes
     * round(600123456.78) = 600123457, divided by 1000 gives 600123.457, producing
     * x1=600123.457&y1=... up to y2.
     */
    private String generateCoordString(IServerSelection sel) {
        return "x1=" + (Math.round(1000.0 * sel.getMinX())) / 1000.0 + "&y1=" + (Math.round(1000.0 * sel.getMinY())) / 1000.0 + "&x2=" + (Math.round(1000.0 * sel.getMaxX())) / 1000.0 + "&y2=" + (Math.round(1000.0 * sel.getMaxY())) / 1000.0;
    }

    /**
     * Derives the page name from the last URL segment up to its first dot, so "maps/img42.png"
     * gives <image dir>/img42.html. It writes a page holding one img tag whose src carries the
     * coordinates and, if idsflag is set, the selection ids. It returns the local path for execute
     * to send.
     */
    private String generateTrafoinfoHTML(String imageURL, IServerSelection sel, boolean idsflag) {
        String fname = imageURL.substring(imageURL.lastIndexOf("/") + 1);
        String fbody = fname.substring(0, fname.indexOf("."));
        String htmlFile = ConfigDB.getImageDirWin() + "/" + fbody + ".html";
        String idsv = "";
        if (idsflag) {
            // The selection ids are joined with commas, so ids 12 and 15 become "12,15".
            Vector ids = sel.getIds();
            if (ids != null) {
                for (Enumeration e = ids.elements(); e.hasMoreElements();) {
                    Long idl = (Long) e.nextElement();
                    String id = idl.toString();
                    if (idsv != "") {
                        idsv += ",";
                    }
                    idsv += id;
                }
            }
        }

        String line = "   <img src=\"";
        line += imageURL + "?" + generateCoordString(sel);
        if (idsflag) {
            line += "&geoshop_ids=" + idsv;
        }
        line += "\" />";

        FileOutputStream out = TextFile.create(htmlFile);
        TextFile.writeln(out, "<html>");
        TextFile.writeln(out, "<body>");
        TextFile.writeln(out, line);
        TextFile.writeln(out, "</body>");
        TextFile.writeln(out, "</html>");
        TextFile.close(out);

        return htmlFile;
    }

    /**
     * Strips one leading slash so the directory is used as a relative URL: "/images" becomes
     * "images", while "images" is returned unchanged.
     */
    private String getImageDirHTTP() {
        String dir = ConfigDB.getImageDirHTTP();
        if (dir.startsWith("/")) {
            return dir.substring(1);
        } else {
            return ConfigDB.getImageDirHTTP();
        }
    }

    /**
     * Writes a frameset page that shows every link and returns its local path. The page name uses
     * the next image id, so each call gets its own file.
     */
    private String wrapLinksHTML(Vector linksURL) {
        String htmlFile = ConfigDB.getImageDirWin() + "/lnk" + RasterUtil.nextImageId() + ".html";
        FileOutputStream out = TextFile.create(htmlFile);
        TextFile.writeln(out, "<html>");

        // With one link the frameset has columns "*,0": the single frame fills the width and the
        // second column has zero width. With more links every level splits into two equal rows
        // instead.
        String framesettag = "<frameset cols=\"*,0\">";
        if (linksURL.size() > 1)
         {
            framesettag = "<frameset rows=\"*,*\">";
        }

        // Each link opens a frameset and its frame, and the next link's frameset becomes the
        // second child of the current one, indented three spaces per level. With links A, B and C,
        // C ends up in the innermost frameset.
        for (int i = 0; i < linksURL.size(); i++) {
            String linkURL = (String) linksURL.elementAt(i);
            String prefix = "";
            for (int j = 0; j < i; j++) {
                prefix += "   ";
            }
            TextFile.writeln(out, prefix + framesettag);
            // A leading slash is dropped so the frame source resolves relative to the page.
            if (linkURL.startsWith("/")) {
                TextFile.writeln(out, prefix + "   <frame " + "src=\"" + linkURL.substring(1) + "\">");
            } else {
                TextFile.writeln(out, prefix + "   <frame " + "src=\"" + linkURL + "\">");
            }
        }

        // Closes the framesets innermost first, using the same indentation as when they were
        // opened.
        for (int i = linksURL.size() - 1; i >= 0; i--) {
            String prefix = "";
            for (int j = 0; j < i; j++) {
                prefix += "   ";
            }
            TextFile.writeln(out, prefix + "</frameset>");
        }
        TextFile.writeln(out, "</html>");
        TextFile.close(out);

        return htmlFile;
    }

	/**
	 * Fetches the link and sends its content back as the response body. A path starting with a
	 * slash is resolved against the configured host URL. Failures are only logged, and this method
	 * sets no error.
	 */
	private void sendLinkContent(String linkURL) {
		try {
            URL u = null;
            if (linkURL.startsWith("/")) {
                u = new URL(ConfigDB.getHostURL() + linkURL);
            } else {
                u = new URL(linkURL);
            }
            URLConnection c = u.openConnection();
            InputStream in = c.getInputStream();
            int length = c.getContentLength();
            int lengthr = 0;
            // an answer without a length (chunked) is read up to its end
            byte[] buffer = length < 0 ? in.readAllBytes() : new byte[length];
            // With an unknown length the whole body is already in the buffer, so the loop below
            // makes one read that returns -1 and stops.
            if (length < 0) length = buffer.length;
            // read until the buffer is full or the stream ends
            while (lengthr < length) {
                int l = in.read(buffer, lengthr, length - lengthr);
                if(l < 0) break;
                lengthr += l;
            }
            in.close();

            // The header is written with ".html" and the length of the fetched body. The output is
            // then closed, so the handler must return null and execute sends nothing more.
            HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, ".html", length);
            out.write(buffer, 0, length);
            out.flush();
            out.close();
            buffer = null;
		} catch (Exception e) {
			Log.error("sendLinkContent: " + e);
		} // catch
	}

    /**
     * Builds an image for a bounding box given either by the points p1 and p2 or by a fit range.
     * The server is chosen first because the fit path already needs it.
     */
    private String getImage1(Hashtable params) throws Exception {
        server = GeoShopServer.app.getFreeServer("geomap", 0L);

        // EXTRACT BBOX
        double x1, y1, x2, y2;
        String fit = (String) params.get("fit");
        // Without fit, p1 and p2 are "x/y" pairs split at the first slash; "600000/200000" gives x
        // 600000 and y 200000.
        if (fit == null) {
            String p1 = (String) params.get("p1");
            if (p1 == null) {
                error("parameter <p1> is missing");
                return null;
            }
            int index = p1.indexOf('/');
            if (index < 0) {
                error("invalid format for <p1> " + p1);
                return null;
            }
            try {
                x1 = Double.valueOf(p1.substring(0, index)).doubleValue();
                y1 = Double.valueOf(p1.substring(index + 1)).doubleValue();
            } catch (Exception e) {
                error("invalid format for <p1> " + p1);
                return null;
            }
            String p2 = (String) params.get("p2");
            if (p2 == null) {
                error("parameter <p2> is missing");
                return null;
            }
            index = p2.indexOf('/');
            if (index < 0) {
                error("invalid format for <p2> " + p2);
                return null;
            }
            try {
                x2 = Double.valueOf(p2.substring(0, index)).doubleValue();
                y2 = Double.valueOf(p2.substring(index + 1)).doubleValue();
            } catch (Exception e) {
                error("invalid format for <p2> " + p2);
                return null;
            }
        } else {
            // The fit range comes back as at least four Double values in the order x1, y1, x2, y2.
            VectorSession vs = new VectorSession(server);
            Vector fres = vs.getFitRange(StringUtil.toVector(fit));
            x1 = ((Double) (fres.elementAt(0))).doubleValue();
            y1 = ((Double) (fres.elementAt(1))).doubleValue();
            x2 = ((Double) (fres.elementAt(2))).doubleValue();
            y2 = ((Double) (fres.elementAt(3))).doubleValue();
        }

        // EXTRACT RESOLUTION
        String res = (String) params.get("res");
        if (res == null) {
            error("parameter <res> is missing");
            return null;
        }
        // res has the form "<width>x<height>" split at the first x; "800x600" gives width 800 and
        // height 600.
        int index = res.indexOf('x');
        if (index < 0) {
            error("invalid format for parameter <res> " + res);
            return null;
        }
        int width, height;
        try {
            width = Integer.parseInt(res.substring(0, index));
            height = Integer.parseInt(res.substring(index + 1));
        } catch (Exception e) {
            error("invalid format for parameter <res> " + res);
            return null;
        }

        // GET FILTERED LAYERS
        String view_name = (String) params.get("view");
        // Layers are filtered against the box as it stands before any move or zoom below is
        // applied.
        Vector layers = ViewDB.getfilteredLayers(u, view_name, (String) params.get("layers"), x1, y1, x2, y2);
        if (layers.size() == 0) {
        }

        // GET IMAGEPARAMETERS
        Hashtable ips = new Hashtable(10);
        if (params.get("image_format") != null) {
            ips.put("image_format", params.get("image_format"));
        }
        if (params.get("jpg_quality") != null) {
            ips.put("jpg_quality", Double.valueOf((String) params.get("jpg_quality")));
        }
        if (params.get("pol") != null) {
            ips.put("pol", params.get("pol"));
        }
        if (params.get("clippol") != null) {
            ips.put("clippol", params.get("clippol"));
        }
        if (params.get("background_color") != null) {
            ips.put("background_color", params.get("background_color"));
        }
        if (params.get("no_annotations") != null) {
            ips.put("no_annotations", params.get("no_annotations"));
        }
        if (params.get("scale_height") != null) {
            ips.put("scale_height", params.get("scale_height"));
        }
        if (params.get("meter") != null) {
            ips.put("meter", params.get("meter"));
        }
        if (params.get("meter_height") != null) {
            ips.put("meter_height", params.get("meter_height"));
        }

        // MOVE
        if (params.get("move") != null) {
            String move = ((String) params.get("move")).toLowerCase();
            double deltaX = (x2 - x1) * ConfigDB.getMoveFactor(), deltaY = (y2 - y1) * ConfigDB.getMoveFactor();
            if (move.equals("w")) {
                x1 -= deltaX;
                x2 -= deltaX;
            } else if (move.equals("e")) {
                x1 += deltaX;
                x2 += deltaX;
            } else if (move.equals("n")) {
                y1 += deltaY;
                y2 += deltaY;
            } else if (move.equals("s")) {
                y1 -= deltaY;
                y2 -= deltaY;
            } else if (move.equals("nw")) {
                y1 += deltaY;
                y2 += deltaY;
                x1 -= deltaX;
                x2 -= deltaX;
            } else if (move.equals("ne")) {
                y1 += deltaY;
                y2 += deltaY;
                x1 += deltaX;
                x2 += deltaX;
            } else if (move.equals("sw")) {
                y1 -= deltaY;
                y2 -= deltaY;
                x1 -= deltaX;
                x2 -= deltaX;
            } else if (move.equals("se")) {
                y1 -= deltaY;
                y2 -= deltaY;
                x1 += deltaX;
                x2 += deltaX;
            } else if (move.equals("in")) {
                deltaX = (x2 - x1) * .5 * (1 - (1 / ConfigDB.getZoomFactor()));
                deltaY = (y2 - y1) * .5 * (1 - (1 / ConfigDB.getZoomFactor()));
                x1 += deltaX;
                x2 -= deltaX;
                y1 += deltaY;
                y2 -= deltaY;
            } else if (move.equals("out")) {
                deltaX = (x2 - x1) * ((.5 * ConfigDB.getZoomFactor()) - .5);
                deltaY = (y2 - y1) * ((.5 * ConfigDB.getZoomFactor()) - .5);
                x1 -= deltaX;
                x2 += deltaX;
                y1 -= deltaY;
                y2 += deltaY;
            }
        }

        // IDS
        Vector ids = new Vector();
        Long idl = null;
        String idsv = "";
        if (params.get("geoshop_ids") != null) {
            idsv = (String) params.get("geoshop_ids");
            while (idsv.length() > 0) {
                String id = "";
                int p = idsv.indexOf(",");
                if (p < 0) {
                    id = idsv;
                    idsv = "";
                } else {
                    id = idsv.substring(0, p);
                    idsv = idsv.substring(p + 1);
                }
                try {
                    idl = new Long(id);
                    ids.addElement(idl);
                } catch (Exception e) {
                }
            }
        }

        // The ids are set only when at least one parsed, so the selection carries no id list for
        // an empty or unparsable parameter.
        IServerSelection sel = new IServerSelection();
        sel.setRange(x1, y1, x2, y2);
        sel.setParams(layers);
        sel.setPrefix(u.getPrefix());
        sel.setFileFilter(u.getFileFilter());
        sel.setView(view_name);
        if (ids.size() > 0) {
            sel.setIds(ids);
        }

        // GET, SAVE AND WRAP IMAGE
        String resultFile = "";
        ImageSession cs = new ImageSession(server);
        // The shared counter is raised only for the duration of the image call.
        GeoShopServer.imageRequests++;
        Hashtable view = ViewDB.getView(sel.getView());
        Vector expanded_layers = ViewDB.expandViewLayers(sel);
        Vector ires = cs.getImage(sel, width, height, ips, view, expanded_layers);
        GeoShopServer.imageRequests--;

        // Without trafoinfo the image bytes (element 0) go straight into fileBuffer, and element 1
        // is appended to "result." as the name given to the header. With trafoinfo the image is
        // saved to disk and an HTML page without ids is returned.
        if (params.get("trafoinfo") == null) {
            resultFile = "result." + ires.elementAt(1);
            fileBuffer = (byte[]) ires.elementAt(0);
        } else {
            String imageURL = this.getImageDirHTTP() + "/" + RasterUtil.saveImage(ires);
            resultFile = generateTrafoinfoHTML(imageURL, sel, false);
        }

        return resultFile;
    }

    /**
     * Orders the corners, then widens the box along one axis so its aspect matches width:height,
     * keeping it centred on that axis. With the box 0..1000 by 0..500 and 800x600 pixels: fw = 0.8
     * and fh = 1.2, so delta = 600/0.8 = 750, the bottom moves by (750-500)/2 = 125 to -125 and
     * the top becomes 625, which gives a 1000 by 750 box at 4:3.
     */
    private void recalcDisplayGeometry(double x1, double y1, double x2, double y2, int width, int height) {
        // CALC MODEL AND DISPLAY COORDINATES
        if (x1 < x2) {
            modelLeft = x1;
            modelRight = x2;
        } else {
            modelLeft = x2;
            modelRight = x1;
        }
        if (y1 < y2) {
            modelBottom = y1;
            modelTop = y2;
        } else {
            modelBottom = y2;
            modelTop = y1;
        }
        modelWidth = modelRight - modelLeft;
		double fw = width / modelWidth;
        modelHeight = modelTop - modelBottom;
        double fh = height / modelHeight;
        double delta;
        // The smaller scale decides which axis gets the extra room; the other axis keeps its
        // extent.
        if (fw < fh) {
            delta = height / fw;
            modelBottom -= (delta - modelHeight) / 2;
            modelTop = modelBottom + delta;
            modelRight = modelLeft + width / fw;
        } else {
            modelTop = modelBottom + height / fh;
            delta = width / fh;
            modelLeft -= (delta - modelWidth) / 2;
            modelRight = modelLeft + delta;
        }

        modelWidth = modelRight - modelLeft;
        modelHeight = modelTop - modelBottom;
    }

    /**
     * Renders an image around the results of a named database query that the user is allowed to
     * run. The box comes from the results unless p1 and p2 override it. It is fitted to the pixel
     * size and optionally rescaled to a requested area.
     */
    public String getImage2(Hashtable params) throws Exception {
        try {
            String query = (String) params.get("query");
            if (query == null) {
                error("parameter <query> is missing");
                return null;
            }
            Hashtable q = QueryDB.getQuery(query);
            if (q == null) {
                error("query <" + query + "> is unknown");
                return null;
            }
            // A user with no query list is refused the same way as one whose list lacks this
            // query.
            if (u.getQueries() == null || !u.getQueries().contains(query)) {
                error("insufficient privilege to execute query <" + query + ">");
                return null;
            }

            // GET DBPARAMS
            Hashtable qparams = new Hashtable(5);
            // Every request parameter whose name is not in this fixed list is passed on as a query
            // parameter, so for example clippol or move would reach the query.
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                String value = (String) params.get(name);
                if (name.compareTo("reqid") == 0 || name.compareTo("rand") == 0 || name.compareTo("user") == 0 || name.compareTo("password") == 0 || name.compareTo("sessionid") == 0 || name.compareTo("query") == 0 || name.compareTo("res") == 0 || name.compareTo("view") == 0 || name.compareTo("layers") == 0 || name.compareTo("zoomarea") == 0 || name.compareTo("trafoinfo") == 0 || name.compareTo("geoshop_ids") == 0 || name.compareTo("p1") == 0 || name.compareTo("p2") == 0 || name.compareTo("image_format") == 0 || name.compareTo("jpg_quality") == 0 || name.compareTo("pol") == 0 || name.compareTo("meter") == 0 || name.compareTo("meter_height") == 0 || name.compareTo("background_color") == 0) {
                    continue;
                }
                qparams.put(name, value);
            }

            // SYNCHRONOUS EXECUTION OF QUERY
            Vector dbresults = QueryDB.executeQuery(query, qparams);

            // No results returns null without an error, so execute sends no response.
            if (dbresults.size() == 0) {
                return null;
            }
            double x1, y1, x2, y2;
            Vector ids;

            // DETERMINE BBOX
            Double qzoomarea = (Double) q.get("zoomarea");
            // A zoomarea entry in the query definition picks the result layout. Without it, each
            // row is five values (x1, y1, x2, y2, id) and the union box is padded by 10% on each
            // side: 100..300 by 50..150 becomes 80..320 by 40..160.
            if (qzoomarea == null) {
                // BBOX DBResults

                // EXTRACT BBOX
                x1 = ((Double) dbresults.elementAt(0)).doubleValue(); // x1
                y1 = ((Double) dbresults.elementAt(1)).doubleValue(); // y1
                x2 = ((Double) dbresults.elementAt(2)).doubleValue(); // x2
                y2 = ((Double) dbresults.elementAt(3)).doubleValue(); // y2
                ids = new Vector(1);
                ids.addElement(dbresults.elementAt(4)); // id
                for (int i = 1; (5 * i) < dbresults.size(); i++) {
                    double x1n = ((Double) dbresults.elementAt(5 * i)).doubleValue(); // x1
                    double y1n = ((Double) dbresults.elementAt(5 * i + 1)).doubleValue(); // y1
                    double x2n = ((Double) dbresults.elementAt(5 * i + 2)).doubleValue(); // x2
                    double y2n = ((Double) dbresults.elementAt(5 * i + 3)).doubleValue(); // y2
                    ids.addElement(dbresults.elementAt(5 * i + 4)); // id
                    if (x1n < x1) {
                        x1 = x1n;
                    }
                    if (y1n < y1) {
                        y1 = y1n;
                    }
                    if (x2n > x2) {
                        x2 = x2n;
                    }
                    if (y2n > y2) {
                        y2 = y2n;
                    }
                }
                double dx = 0.1 * Math.abs(x2 - x1);
                double dy = 0.1 * Math.abs(y2 - y1);
                x1 -= dx;
                y1 -= dy;
                x2 += dx;
                y2 += dy;
            } else {
                // INTERPRET DBResults AS POINTS
                double dx, dy;

                // EXTRACT BBOX
                x1 = ((Double) dbresults.elementAt(0)).doubleValue(); // x1
                y1 = ((Double) dbresults.elementAt(1)).doubleValue(); // y1
                x2 = ((Double) dbresults.elementAt(0)).doubleValue(); // x2
                y2 = ((Double) dbresults.elementAt(1)).doubleValue(); // y2
                ids = new Vector(1);
                ids.addElement(dbresults.elementAt(2)); // id
                for (int i = 1; (3 * i) < dbresults.size(); i++) {
                    double x1n = ((Double) dbresults.elementAt(3 * i)).doubleValue(); // x
                    double y1n = ((Double) dbresults.elementAt(3 * i + 1)).doubleValue(); // y
                    ids.addElement(dbresults.elementAt(3 * i + 2)); // id
                    if (x1n < x1) {
                        x1 = x1n;
                    }
                    if (y1n < y1) {
                        y1 = y1n;
                    }
                    if (x1n > x2) {
                        x2 = x1n;
                    }
                    if (y1n > y2) {
                        y2 = y1n;
                    }

                }
                dx = Math.sqrt(qzoomarea.doubleValue());
                dy = dx;
                x1 -= dx;
                y1 -= dy;
                x2 += dx;
                y2 += dy;
            }
            // Explicit p1 and p2 replace the box from the results, while the ids found by the
            // query are still used; once p1 is given, p2 is required.
            String p1 = (String) params.get("p1");
            if (p1 != null) {
                int index = p1.indexOf('/');
                if (index < 0) {
                    error("invalid format for <p1> " + p1);
                    return null;
                }
                try {
                    x1 = Double.valueOf(p1.substring(0, index)).doubleValue();
                    y1 = Double.valueOf(p1.substring(index + 1)).doubleValue();
                } catch (Exception e) {
                    error("invalid format for <p1> " + p1);
                    return null;
                }
                String p2 = (String) params.get("p2");
                if (p2 == null) {
                    error("parameter <p2> is missing");
                    return null;
                }
                index = p2.indexOf('/');
                if (index < 0) {
                    error("invalid format for <p2> " + p2);
                    return null;
                }
                try {
                    x2 = Double.valueOf(p2.substring(0, index)).doubleValue();
                    y2 = Double.valueOf(p2.substring(index + 1)).doubleValue();
                } catch (Exception e) {
                    error("invalid format for <p2> " + p2);
                    return null;
                }
            }

            // GET FILTERED LAYERS
            String view_name = (String) params.get("view");
            Vector layers = ViewDB.getfilteredLayers(u, view_name, (String) params.get("layers"), x1, y1, x2, y2);

            // RECALC BBOX AS SCREEN BBOX
            String res = (String) params.get("res");

            if (res == null) {
                error("parameter <res> is missing");
                return null;
            }
            // Same split as in getImage1; the int cast selects indexOf by character code and finds
            // the same position.
            int index = res.indexOf((int) 'x');
            if (index < 0) {
                error("invalid format for parameter <res> " + res);
                return null;
            }
            int width, height;
            try {
                width = Integer.parseInt(res.substring(0, index));
                height = Integer.parseInt(res.substring(index + 1));
            } catch (Exception e) {
                error("invalid format for parameter <res> " + res);
                return null;
            }

            // CALCULATE SCREEN WIDTH AND HEIGHT
            recalcDisplayGeometry(x1, y1, x2, y2, width, height);

            // ZOOMAREA
            String pzoomarea = (String) params.get("zoomarea");
            if (pzoomarea != null) {
                try {
                    double old_area = modelWidth * modelHeight;
                    double new_area = Double.parseDouble(pzoomarea);
                    double f = Math.sqrt(new_area / old_area) - 1.0;
                    double dx = modelWidth / 2.0, dy = modelHeight / 2.0;
                    modelLeft -= dx * f;
                    modelBottom -= dy * f;
                    modelRight += dx * f;
                    modelTop += dy * f;
                } catch (Exception e) {
                    error("invalid format for <zoomarea> " + pzoomarea);
                    return null;
                }
            }

            // GET IMAGEPARAMETERS
            Hashtable ips = new Hashtable(10);
            if (params.get("image_format") != null) {
                ips.put("image_format", params.get("image_format"));
            }
            if (params.get("jpg_quality") != null) {
                ips.put("jpg_quality", Double.valueOf((String) params.get("jpg_quality")));
            }
            if (params.get("pol") != null) {
                ips.put("pol", params.get("pol"));
            }
            if (params.get("clippol") != null) {
                ips.put("clippol", params.get("clippol"));
            }
            if (params.get("background_color") != null) {
                ips.put("background_color", params.get("background_color"));
            }
            if (params.get("no_annotations") != null) {
                ips.put("no_annotations", params.get("no_annotations"));
            }
            if (params.get("scale_height") != null) {
                ips.put("scale_height", params.get("scale_height"));
            }
            if (params.get("meter") != null) {
                ips.put("meter", params.get("meter"));
            }
            if (params.get("meter_height") != null) {
                ips.put("meter_height", params.get("meter_height"));
            }

            IServerSelection sel = new IServerSelection();
            // The range uses the fitted and zoomed model extent, not the raw x1..y2 values.
            sel.setRange(modelLeft, modelBottom, modelRight, modelTop);
            sel.setParams(layers);
            sel.setQuery(QueryDB.getQuery(query));
            sel.setIds(ids);
            sel.setPrefix(u.getPrefix());
            sel.setFileFilter(u.getFileFilter());
            sel.setView(view_name);

            // The server is chosen only here, after all parameter checks, so early error returns
            // leave server null.
            server = GeoShopServer.app.getFreeServer("geomap", 0L);
            ImageSession cs = new ImageSession(server);
            String resultFile = "";
            GeoShopServer.imageRequests++;
            Hashtable view = ViewDB.getView(sel.getView());
            Vector expanded_layers = ViewDB.expandViewLayers(sel);
            Vector ires = cs.getImage(sel, width, height, ips, view, expanded_layers);
            GeoShopServer.imageRequests--;
		
            // Without trafoinfo the image is saved and its local path returned for execute to
            // stream from disk. With trafoinfo the HTML page's img URL includes the ids only when
            // the request carried geoshop_ids.
            if (params.get("trafoinfo") == null) {
                resultFile = ConfigDB.getImageDirWin() + "/" + RasterUtil.saveImage(ires);
            } else {
                String imageURL = this.getImageDirHTTP() + "/" + RasterUtil.saveImage(ires);
                if (params.get("geoshop_ids") == null) {
                    resultFile = generateTrafoinfoHTML(imageURL, sel, false);
                } else {
                    resultFile = generateTrafoinfoHTML(imageURL, sel, true);
                }
            }
            return resultFile;
        } catch (Exception e) {
            Log.error("image2", e);
            throw e;
        }
    }

    /**
     * Finds links for objects at point p within the box p1/p2 and answers with either proxied
     * content, not found, or a frameset page. A null return tells execute that the answer has
     * already been written.
     */
    public String getLink1(Hashtable params) throws Exception {
        // EXTRACT BBOX
        double x1, y1, x2, y2;
        String p1 = (String) params.get("p1");
        if (p1 == null) {
            error("parameter <p1> is missing");
            return null;
        }
        int index = p1.indexOf('/');
        if (index < 0) {
            error("invalid format for <p1> " + p1);
            return null;
        }
        try {
            x1 = Double.valueOf(p1.substring(0, index)).doubleValue();
            y1 = Double.valueOf(p1.substring(index + 1)).doubleValue();
        } catch (Exception e) {
            error("invalid format for <p1> " + p1);
            return null;
        }
        String p2 = (String) params.get("p2");
        if (p2 == null) {
            error("parameter <p2> is missing");
            return null;
        }
        index = p2.indexOf('/');
        if (index < 0) {
            error("invalid format for <p2> " + p2);
            return null;
        }
        try {
            x2 = Double.valueOf(p2.substring(0, index)).doubleValue();
            y2 = Double.valueOf(p2.substring(index + 1)).doubleValue();
        } catch (Exception e) {
            error("invalid format for <p2> " + p2);
            return null;
        }

        // GET FILTERED LAYERS
        Vector layers = ViewDB.getfilteredLayers(u, (String) params.get("view"), (String) params.get("layers"), x1, y1, x2, y2);

        // EXTRACT POINT
        String p = (String) params.get("p");
        if (p == null) {
            error("parameter <p> is missing");
            return null;
        }
        index = p.indexOf('/');
        if (index < 0) {
            error("invalid format for parameter <p> " + p);
            return null;
        }
        double x, y;
        try {
            x = Double.parseDouble(p.substring(0, index));
            y = Double.parseDouble(p.substring(index + 1));
        } catch (Exception e) {
            error("invalid format for parameter <p> " + p);
            return null;
        }

        String oclass = (String) params.get("oclass");
        if (oclass == null) {
            error("parameter <oclass> is missing");
            return null;
        }

        boolean all = false;
        // Only the presence of "all" matters; any value, even empty, switches to collecting every
        // link.
        if ((String) params.get("all") != null) {
            all = true;
        }

        IServerSelection sel = new IServerSelection();
        sel.setRange(x1, y1, x2, y2);
        sel.setParams(layers);
        sel.setPrefix(u.getPrefix());
        sel.setFileFilter(u.getFileFilter());

        server = GeoShopServer.app.getFreeServer("geomap", 0L);
        String resultFile = "";
        VectorSession cs = new VectorSession(server);

        // Single-link mode takes the first link of class oclass and replaces the %user% and
        // %password% placeholders with the user's own values.
        if (!all) {
            String linkURL = cs.getFirstLink(sel, x, y, oclass);

            linkURL = StringUtil.replace(linkURL, "%user%", u.getName());
            linkURL = StringUtil.replace(linkURL, "%password%", u.getPassword());
            // Links containing ".igs?" are fetched and relayed directly with the class appended;
            // an empty link gets a not-found header with zero length; anything else becomes a
            // one-frame page.
            if (linkURL.indexOf(".igs?") >= 0) {
                sendLinkContent(CgiUtil.encodeURL(linkURL + "&class=" + oclass));
                resultFile = null;
            } else if (linkURL.equals("")) {
                HTTPMessage.writeResponseHeader(out, HTTPMessage.scNotFound, ".html", 0L);
                resultFile = null;
            } else {
                Vector linksURL = new Vector(1);
                linksURL.addElement(CgiUtil.encodeURL(linkURL));
                resultFile = wrapLinksHTML(linksURL);
            }
        } else {
            Long id;
            String linkURL = "";
            String fclass = "";

            // GET LINKS FOR POINT
            Vector linksorg = cs.getAllLinks(sel, x, y);
            // The links from the server are used in reverse order.
            Vector links = new Vector(linksorg.size());
            for (int i = linksorg.size() - 1; i >= 0; i--)
            {
                links.addElement(linksorg.elementAt(i));
            }

            Vector linksURL = new Vector(links.size());
            for (int i = 0; i < links.size(); i++) {
                Hashtable h = (Hashtable) links.elementAt(i);
                fclass = (String) h.get("class");
                id = (Long) h.get("id");
                linkURL = (String) h.get("link");
                linkURL = StringUtil.replace(linkURL, "%user%", u.getName());
                linkURL = StringUtil.replace(linkURL, "%password%", u.getPassword());
                if (linkURL.equals("")) {
                    continue;
                }
                // "*" accepts every class. Otherwise the link's class must occur inside oclass
                // ignoring case, so oclass "Parcel,Building" accepts class "building".
                if (!oclass.equals("*") && oclass.toLowerCase().indexOf(fclass.toLowerCase()) < 0) {
                    continue;
                }
                linkURL += "&class=" + fclass;
                if (params.get("geoshop_ids") != null) {
                    // The object id is appended only when the request carried geoshop_ids.
                    linkURL += "&geoshop_id=" + id.toString();
                }
                // The first ".igs?" link that passes the filters is relayed at once, and any links
                // collected before it are dropped.
                if (linkURL.indexOf(".igs?") >= 0) {
                    sendLinkContent(CgiUtil.encodeURL(linkURL));
                    return null;
                }
                linksURL.addElement(CgiUtil.encodeURL(linkURL));
            }

            // When no link survives the filters, a not-found header with zero length is the whole
            // answer.
            if (linksURL.size() <= 0) {
                HTTPMessage.writeResponseHeader(out, HTTPMessage.scNotFound, ".html", 0L);
                resultFile = null;
            } else {
                resultFile = wrapLinksHTML(linksURL);
            }
        }

        return resultFile;
    }

}
