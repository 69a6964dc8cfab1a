/*
 * Renders one map request into encoded image bytes. The static getImage builds a view from the
 * selection's extents and fills the background. It then reads objects one at a time from a Query,
 * applies each layer's opacity, quality and color overrides, and sends each object to a draw
 * method by its type. Afterwards it adds the selection polyline, annotations and scale bar, then
 * encodes the image as GIF, PNG, TIFF, GeoTIFF or JPEG. All drawing shares one Graphics2D whose
 * color, composite, stroke, hints and transform change from object to object, so each draw method
 * sets the state it relies on. A model point maps to pixels as x' = fw*(x - m_left) and y' =
 * fh*(m_top - y), which flips the y axis.
 */
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.raster.client.ClientSession;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//view into model; draws model graphics onto an image and encodes it
class GraphicView {

    /**
     * Target image of the size requested. TYPE_INT_RGB has no alpha channel, so a transparent
     * background reaches the encoders only as a separate flag.
     */
    private BufferedImage image;
    /**
     * Full pixel bounds of the image; drawPolygon uses it to skip polygons that lie entirely
     * outside.
     */
    private Rectangle imageRect;
    /**
     * Single graphics context shared by every draw method; color, composite, stroke, hints and
     * transform set by one call stay in effect for the next.
     */
    private Graphics2D g;
    /**
     * Plain default stroke, restored after each widened or dashed stroke.
     */
    private BasicStroke continuous = new BasicStroke();
    /**
     * Antialiasing plus quality rendering and color hints, chosen for layers whose quality is
     * "high".
     */
    private RenderingHints h_high;
    /**
     * Hints of the fresh graphics context, captured before anything changes them, so setQuality
     * and the annotation methods can restore them.
     */
    private RenderingHints h_default;
    /**
     * Entries are compared as Long against getId in isSelected; null entries are skipped.
     */
    private Vector ids; // non-null if user selected
    /**
     * Count of objects skipped as too small, outside the image or with an unusable text size;
     * reset by getImage and written to the request log.
     */
    private int ignored;

    /**
     * Output size in pixels.
     */
    private int width, height;
    /**
     * Model extents, their width and height, and fw/fh, the scale factors in pixels per model
     * unit.
     */
    private double m_left, m_right, m_bottom, m_top, m_w, m_h, fw, fh;

    /**
     * Color and alpha that setColor uses instead of an object's own for selected objects; while
     * the color is null, selected objects keep their own colors.
     */
    private Color highlight_color;
    private float highlight_alpha;

    //raster requests drawn already
    private Hashtable rasterAdapterParams;
    /**
     * Proxy URLs already drawn in this view, so each proxy image is fetched at most once.
     */
    private Hashtable proxyParams;
    /**
     * MediaTracker requires a Component; this empty one serves only that purpose, for waiting
     * until proxy images are decoded.
     */
    final Component aComponent = new TrackerComponent();
    final MediaTracker mTracker = new MediaTracker( aComponent );

    static int[] xp = new int[10];
    static int[] yp = new int[10];
    
    /**
     * Sets up the image, the graphics context and the model-to-pixel mapping. When scale_height is
     * false, the given top is ignored and derived so that both axes share fw, keeping square
     * pixels. Example: left 0, right 1000, bottom 0, w 500, h 250 gives fw = 0.5, m_top = 0 + 250
     * / 0.5 = 500, and fh = 0.5.
     */
    public GraphicView(
            double m_left_, double m_bottom_,
            double m_right_,  double m_top_,
            int w, int h, boolean scale_height) {

        // view = viewport in screen pixels
        // world = coordinates in user units (meters, feet...)
        width = w; height = h;
        // Created once per request and encoded after all drawing is finished.
        image = new BufferedImage(w, h,
                BufferedImage.TYPE_INT_RGB);

        g = (Graphics2D)image.getGraphics();
        // Captured before the high-quality hints are built or applied, so these are the context's
        // original defaults.
        h_default = g.getRenderingHints();
        h_high = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        h_high.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);        
        h_high.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);        

        // model coords
        m_left = m_left_;
        m_right = m_right_;
        m_bottom = m_bottom_;
        m_w = m_right - m_left;        
        
        fw = w / m_w;
        if (scale_height) {
            m_top = m_top_;
            m_h = m_top - m_bottom;        
            fh = h / m_h;        
        } else {
            // keep aspect ratio: top derived from width scale
            m_top = m_bottom + h / fw;
            m_h = m_top - m_bottom;
            fh = fw;
        }

        // Matches the image exactly and is used only for intersection tests.
        imageRect = new Rectangle(0, 0, width, height);
        
        // Both tables live for a single view, so deduplication covers one image request only.
        rasterAdapterParams = new Hashtable( 10 );
        proxyParams = new Hashtable( 10 );
    }
    
    /**
     * Releases the graphics context and the image buffers; getImage calls it only after encoding,
     * since nothing can be drawn afterwards.
     */
    public void close() {
        g.dispose();
        image.flush();        
    }
    
    /**
     * Fetches a raster already rendered for the whole current extent and image size from the
     * remote raster service, then stretches it over the full image at the raster's alpha. Requests
     * are keyed by layer, grid size and parameters, so many query objects of the same raster
     * produce one request. An exception (logged), a null file name or an unreadable file ends the
     * call without drawing.
     */
    private void drawAdapterRaster(ClientRaster clientRaster) {
        String key = clientRaster.getLayer() + "," +
                clientRaster.getGridSize() + "," + 
                clientRaster.getParams();
        if ( rasterAdapterParams.get( key ) != null) {
            return;
        }
        // Marked before the request, so a request that fails is not repeated for the same key in
        // this view.
        rasterAdapterParams.put( key, "ON" );
        if ( ConfigDB.logImageRequests() ) {
            Log.message( "drawAdapterRaster " + ConfigDB.getHostURL() + " " + clientRaster.getModel() );
        }
        ClientSession cs = new ClientSession( ConfigDB.getHostURL(), clientRaster.getModel() );
        String fname = null;
        try {
            fname = cs.getRaster( clientRaster.getFName(),
                                  clientRaster.getLayer(),
                                  clientRaster.getGridSize(),
                                  width, height,
                                  m_left, m_bottom, m_right, m_top,
                                  clientRaster.getParams() );
        } catch ( Exception e ) {
            Log.error( e.toString() );
            return;
        }
        if ( fname == null ) {
            return;
        }
        BufferedImage raster = RasterUtil.blockingLoad( fname );
        if (raster == null) {    
            return;
        }
        // This composite stays set after the call; later draw methods set their own before
        // drawing.
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, clientRaster.getAlpha() ) );            
        g.drawImage( raster,  0, 0, width, height, null);
        raster.flush();
    }

    /**
     * Draws a two-point line in pixel coordinates with the current color, composite and stroke.
     */
    public void drawAnnotationLine( int x1, int y1, int x2, int y2 ) {
        int xi[] = new int[2];
        int yi[] = new int[2];
        xi[0] = x1; xi[1] = x2;
        yi[0] = y1; yi[1] = y2;
        g.drawPolyline( xi, yi, 2 );
    }

    /**
     * Draws the lower-left coordinate box, the upper-right extent box, a large diagonal watermark
     * and a small second watermark in the lower right. Each part appears only when the
     * configuration enables it or supplies non-empty text. The composite is made opaque and the
     * hints are reset first, because the last drawn object may have left translucency or
     * antialiasing in place.
     */
    public void drawAnnotations() {
        // draw coordinate box
        int hi = 12;
        g.setFont( new Font( "Arial", Font.PLAIN, hi ) );
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );
        g.setRenderingHints( h_default );
        
        String u = ConfigDB.getDrawUnits();

        if ( ConfigDB.drawCoordinates() ) {
            // Example: m_left 2600123.4, m_bottom 1200456.6 and units "m" give "2600123 / 1200457
            // m".
            String txt = "" + Math.round( m_left ) +
                    " / " + Math.round( m_bottom );
            if ( !"".equals( u ) ) {
                txt += " " + u;
            }
            int wi = g.getFontMetrics().stringWidth( txt );
            g.setColor( Color.white );
            // White box of height hi + 2 that ends at the bottom edge, behind text whose baseline
            // is at height - 1.
            g.fillRect( 0, height - hi - 2, wi + 2, hi + 2 );            
            g.setColor( Color.black );
            g.drawString( txt, 1, height - 1 );            
        }

        if ( ConfigDB.drawExtents() ) {
            // Shows the model width and height of the view, rounded, with a trailing space that
            // keeps the text off the right edge.
            String txt = "" + Math.round( m_w ) + " / " + Math.round( m_h ) + " ";
            if ( !"".equals( u ) ) {
                txt += u + " ";
            }
            int wi = g.getFontMetrics().stringWidth( txt );
            g.setColor( Color.white );
            g.fillRect( width - wi, 0, wi + 2, hi + 2 );
            g.setColor( Color.black );
            g.setFont( new Font( "Arial", Font.PLAIN, hi ) );
            g.drawString( txt, width - wi + 1, hi + 1 );
        }

        //watermark
        String txt = ConfigDB.getWatermark();
        if ( !txt.equals("") ) {
            // The watermark is measured at 100 points plus 100 pixels of padding, then the font is
            // rescaled so the padded text spans the image diagonal. Example: a 400x300 image has
            // diagonal 500; if the text is 300 px wide at 100 points, wi = 400 and hi = 100 * 500
            // / 400 = 125.
            hi = 100;
            g.setFont( new Font( "Arial", Font.PLAIN, hi ) );
            txt = ConfigDB.getWatermark();
            int wi = g.getFontMetrics().stringWidth( txt ) + 100;
            double wi2 =  Math.sqrt( width * width + height * height );
            double hi2 = (double) hi * wi2 / (double) wi;
            hi = (int)hi2;
            g.setFont( new Font( "Arial", Font.PLAIN, hi ) );
            wi = g.getFontMetrics().stringWidth( txt );
            AffineTransform old = g.getTransform();
            AffineTransform nt = new AffineTransform();
            // The origin moves to the image center. The angle atan(-h/w) is negative, which in
            // y-down screen space turns the baseline to rise from lower left to upper right along
            // the diagonal.
            nt.setToTranslation( width / 2, height / 2 );
            nt.rotate( Math.atan( -1.0 * height / width ) );
            g.setTransform( nt );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.5f ) );
            g.setColor( Color.red );
            // -wi/2 centers the text on the origin horizontally; hi/4 lowers the baseline to bring
            // the glyphs near the center vertically.
            g.drawString( txt, -wi / 2, hi / 4  );
            g.setTransform( old );            
            // Restores the transform and an opaque source-over composite for the following
            // annotations.
            g.setComposite( AlphaComposite.SrcOver );
        }

        txt = ConfigDB.getWatermark2();
        if ( !txt.equals("") ) {
            hi = 12;
            g.setFont( new Font( "Arial", Font.PLAIN, hi ) );
            int wi = g.getFontMetrics().stringWidth( txt );
            g.setColor( Color.white );
            g.fillRect( width - wi - 2, height - hi - 2, wi + 2, hi + 2 );            
            g.setColor( Color.black );
            g.drawString( txt, width - wi - 1, height - 1 );
        }
        
    }

    /**
     * The radius is the difference of two rounded screen x positions, so it follows the same pixel
     * rounding as other shapes. It uses fw only, so the circle stays round in pixels even when fh
     * differs. Example: fw 0.5, m_left 0, x 100, r 4 gives round(52) - round(50) = 2, raised to
     * the 5 px minimum. x and y are the top-left corner of the bounding square.
     */
    private void drawCircle(ClientCircle c) {

        int r = (int)Math.round(fw * (c.getX() + c.getR() - m_left));
        r = r - (int)Math.round(fw * (c.getX() - m_left));
        int x = (int)Math.round(fw * (c.getX() - m_left)) - r;
        int y = (int)Math.round(fh * (m_top - c.getY())) - r;
        boolean fill = c.getFill();
        // r comes out negative when fw is negative, i.e. when m_right is less than m_left.
        if (r < 0) {
            r = -1 * r;
        }
        if (r < 5) {
            r = 5;
        }

        setColor(c);

        float s_width = c.getWidth();
        // positive width is in model units, negative in pixels
        if (s_width > 0) {
            s_width = (float) ((fw + fh) * 0.5 * s_width);
        } else {
            s_width = Math.abs(s_width);
        }

        Stroke s;
        // Style 0 and unknown values are solid; 1 to 5 are dash patterns whose lengths are in
        // pixels and do not grow with the stroke width.
        switch (c.getLStyle()) {
            case 0:
                s = new BasicStroke(s_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                break;
            case 1:
                s = new BasicStroke(s_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{12f, 12f}, 0);
                break;
            case 2:
                s = new BasicStroke(s_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2f, 2f}, 0);
                break;
            case 3:
                s = new BasicStroke(s_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{12f, 2f, 2f, 2f}, 0);
                break;
            case 4:
                s = new BasicStroke(s_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{12f, 2f, 2f, 2f, 2f, 2f}, 0);
                break;
            case 5:
                s = new BasicStroke(s_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{2f, 2f, 2f, 2f, 2f, 12f}, 0);
                break;
            default:
                s = new BasicStroke(s_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                break;
        }
        g.setStroke(s);
        if (fill) {
            g.fillOval(x, y, 2 * r, 2 * r);
        } else {
            g.drawOval(x, y, 2 * r, 2 * r);
        }
        // Restores the plain stroke so later drawing is not dashed or widened.
        g.setStroke(continuous);
    }

    /**
     * Loads the icon file and draws it unscaled, centered on its model point. Returns true only
     * when the icon was drawn and has a non-empty URL. A missing file name or a failed load
     * (logged) returns false without drawing.
     */
    private boolean drawIcon(ClientIcon icon) {
        String fname = icon.getIconFile();
        if ( fname == null ) {
            return false;
        }
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );            
        BufferedImage raster = RasterUtil.blockingLoad( fname );
        if ( raster == null ) {
            Log.error( "icon for " + fname + " is null" );
            return false;
        }
        g.drawImage( raster,
                     (int)Math.round( fw * ( icon.getX() - m_left ) ) - Math.round( raster.getWidth()/2 ),
                     (int)Math.round( fh * ( m_top - icon.getY() ) ) - Math.round( raster.getHeight()/2 ),
                     raster.getWidth(), raster.getHeight(), null);                           
        raster.flush();            
        if ( icon.getURL().equals("") ) {
            return false;
        } 
        return true;
    }
    
    /**
     * Draws tiles stored under the layer's Raster directory and named name_x_y with a gif, jpg or
     * png extension, where x and y are the tile's lower-left corner in model units on a gsize
     * grid. The tile range comes from the bounding box of the object's boundaries, which the
     * enumeration yields as alternating x and y arrays.
     */
    private void drawLocalRaster(ClientRaster clientRaster) {
        String layer = clientRaster.getLayer();
        String name = clientRaster.getFName();
        int gsize = clientRaster.getGridSize();
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, clientRaster.getAlpha() ) );            

        // If there are no boundary points, the box stays 0..1, so with gsize above 1 only tile 0_0
        // is tried.
        boolean first = true;
        double x1 = 0;
        double y1 = 0;
        double x2 = 1;
        double y2 = 1;
        Enumeration e = clientRaster.getBoundaries();
        while ( e.hasMoreElements() ) {
            double[] x = (double[])e.nextElement();
            double[] y = (double[])e.nextElement();
            for (int i = 0; i < x.length; i++) {
                if ( first ) {
                    x1 = x[i];
                    y1 = y[i];
                    x2 = x[i];
                    y2 = y[i];
                    first = false;
                } else {
                    if ( x[i] < x1 ) {
                        x1 = x[i];
                    }
                    if ( x[i] > x2 ) {
                        x2 = x[i];
                    }
                    if ( y[i] < y1 ) {
                        y1 = y[i];
                    }
                    if ( y[i] > y2 ) {
                        y2 = y[i];
                    }
               }
           }
        }
        // If the object's box is larger in area than the view, the view extent is used, so at most
        // the visible tiles are loaded.
        if ( ( x2 - x1 ) * ( y2 - y1 ) > ( m_right - m_left ) * ( m_top - m_bottom ) ) {
            //force entire raster if bounding box too big
            x1 = m_left;
            y1 = m_bottom;
            x2 = m_right;
            y2 = m_top;
        }
        // Snaps down to the grid by truncating. Example: gsize 1000, x1 2600450 and x2 2601200
        // give xmin 2600000 and xmax 2601000, so two tile columns. Truncation moves negative
        // coordinates toward zero.
        int xmin = (int) ( x1 / gsize ) * gsize;
        int ymin = (int) ( y1 / gsize ) * gsize;
        int xmax = (int) ( x2 / gsize ) * gsize;
        int ymax = (int) ( y2 / gsize ) * gsize;

        String imageBase = ConfigDB.getLayersDir() + "/" + layer + "/Raster/";

        for (int x = xmin; x <= xmax; x += gsize) {
            for (int y = ymin; y <= ymax; y += gsize) {
                String fname = imageBase + name + "_" + x + "_" + y + ".gif";
                // Tries gif, then jpg, then png; the assignments inside the condition leave fname
                // at the first file that exists.
                if ( FileUtil.fileExists( fname ) ||
                    FileUtil.fileExists( fname = imageBase + name + "_" + x + "_" + y + ".jpg" ) ||
                    FileUtil.fileExists( fname = imageBase + name + "_" + x + "_" + y + ".png" ) ) {

                    BufferedImage raster = RasterUtil.blockingLoad( fname );
                    if ( raster == null ) {
                        //retry once
                        raster = RasterUtil.blockingLoad( fname );
                    }
                    if ( raster == null ) {
                        continue;
                    }
                    //one extra pixel avoids gaps between neighbouring tiles
                    g.drawImage( raster, (int)Math.round( fw * ( x - m_left ) ),(int)Math.round( fh * ( m_top - ( y + gsize ) ) ),
                                                 (int)( fw * gsize ) + 1, (int)( fh * gsize ) + 1, null);
                    raster.flush();
                }
            }
        }
    }


    /**
     * Draws a scale bar one quarter of the view wide, labeled with that model length, cut to an
     * integer, and the user units. location "ul", "ur", "ll" or "lr" picks the corner; an empty or
     * unknown value gives the upper left. his is parsed as the label font height; a non-numeric
     * value throws, and getImage then returns null.
     */
    public void drawMeter( String location, String his ) {
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );
        g.setRenderingHints( h_default );
        String txt = "" + ( (int)( m_w / 4 ) ) + " " + ConfigDB.getUserUnits();
        int wi = g.getFontMetrics().stringWidth( txt );
        int hi = 12;
        if ( his != null ) {
            hi = Integer.parseInt( his );
        }
        // Example: m_w 2000 and fw 0.25 give the label "500" and a bar 125 px long.
        int w = (int)( m_w / 4.0 * fw );
        int org_x, org_y;
        if ( location.equals("ul") || location.equals("") ) {
            org_x = 4;
            org_y = hi + 1;
        } else if ( location.equals("ur") ) {
            org_x = width - 4 - w;
            org_y = hi + 1;
        } else if ( location.equals("ll") ) {
            org_x = 4;
            org_y = height - 4;
        } else if ( location.equals("lr") ) {
            org_x = width - 4 - w;
            org_y = height - 4;
        } else {
            org_x = 4;
            org_y = hi + 1;
        }
        g.setColor( Color.white );
        // White strip behind the bar and its two end ticks.
        g.fillRect( org_x - 1, org_y - 3, w + 3, 5 );
        g.setColor( Color.black );
        drawAnnotationLine( org_x, org_y, org_x, org_y - 2 );
        drawAnnotationLine( org_x, org_y, org_x + w, org_y  );
        drawAnnotationLine( org_x + w, org_y, org_x + w, org_y - 2 );
        // The text is drawn in white bold, then in black plain at the same spot, leaving a light
        // rim around the dark glyphs.
        g.setColor( Color.white );
        g.setFont( new Font( "Arial", Font.BOLD, hi ) );
        g.drawString( txt, org_x + ( w / 2 - wi / 2 ), org_y - 2 );
        g.setColor( Color.black );
        g.setFont( new Font( "Arial", Font.PLAIN, hi ) );
        g.drawString( txt, org_x + ( w / 2 - wi / 2 ), org_y - 2 );
    }
    
    /**
     * Each boundary, given as alternating x and y arrays, is appended to an even-odd path, so
     * inner rings cut holes. The polygon is skipped and counted as ignored when its pixel bounding
     * box has area 1 or less or misses the image. Returns true only when it was drawn and has a
     * non-empty URL.
     */
    private boolean drawPolygon(ClientPolygon polygon) {
        GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        Enumeration e = polygon.getBoundaries();
        while ( e.hasMoreElements() ) {
            double[] x = (double[])e.nextElement();
            double[] y = (double[])e.nextElement();
            int pcount = x.length;
            int[] xi = new int[pcount];
            int[] yi = new int[pcount];
            
            for ( int i = 0; i < pcount; i++ ) {                
                xi[i] = (int)Math.round( fw * ( x[i] - m_left ) );
                yi[i] = (int)Math.round( fh * ( m_top - y[i] ) );
            }
            p.append( new Polygon( xi, yi, pcount ), false);
        }
        //check if entire object outside valid range
        Rectangle bounds = p.getBounds();
        // Example: a polygon that rounds to a 1x1 pixel box has area 1 and is skipped.
        if (bounds.getWidth() * bounds.getHeight()  <= 1) {
            ignored++;
            return false;    
        }
        if ( !bounds.intersects( imageRect ) ) {
            ignored++;
            return false;
        }
        setColor( polygon );
        g.fill( p );
        // A negative alpha, set by a layer color override, means fill only; setColor uses the
        // absolute value, so the fill still shows.
        if ( polygon.getAlpha() >= 0 ) {
            // The outline keeps the composite set by setColor, so it is as translucent as the
            // fill.
            g.setColor( Color.black );
            g.draw( p );
        }
        if ( polygon.getURL().equals("") ) {
            return false;
        } 
        return true;
    }

    /**
     * Non-null override_width and override_lstyle come from the layer's settings and take
     * precedence over the polyline's own width and style. The width rule is the same as for
     * circles: positive values are model units averaged over fw and fh, and others are pixels.
     */
    private void drawPolyline( ClientPolyline l, Double override_width, Integer override_lstyle ) {
        double[] x = l.getX();
        double[] y = l.getY();
        int pcount = x.length;
        int[] xi = new int[pcount];
        int[] yi = new int[pcount];
        for (int i = 0; i < pcount; i++) {
            xi[i] = (int) Math.round(fw * (x[i] - m_left));
            yi[i] = (int) Math.round(fh * (m_top - y[i]));
        }
        setColor( l );
        float width = 0;
        // Example: override width 2 with fw 1 and fh 3 gives a 4 px stroke.
        if ( override_width == null ) {
            width = l.getWidth();
        } else {
            width = (float)override_width.doubleValue();
        }
        if (width > 0) {
            width = (float) ((fw + fh) * 0.5 * width);
        } else {
            width = Math.abs(width);
        }        
        Stroke s;
        int lstyle;
        if ( override_lstyle == null ) {        
            lstyle = l.getLStyle();
        } else {
            lstyle = override_lstyle.intValue();
        }
        switch (lstyle) {
            case 0:
                s = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL );
                break;
            case 1:
                s = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {12f, 12f}, 0 );
                break;
            case 2:
                s = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {2f, 2f}, 0 );
                break;
            case 3:
                s = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {12f, 2f, 2f, 2f}, 0 );
                break;
            case 4:
                s = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {12f, 2f, 2f, 2f, 2f, 2f}, 0 );
                break;
            case 5:
                s = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {2f, 2f, 2f, 2f, 2f, 12f}, 0 );
                break;
            default:
                s = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL );
                break;
        }
        g.setStroke( s );
        g.drawPolyline( xi, yi, pcount );
        // Restores the plain stroke for the next object.
        g.setStroke( continuous );
    }

    /**
     * For a polygon of class PROXY, the URL names another image service. The same selection, size,
     * view and layers are requested from it, and the returned image is laid over the whole image
     * at the polygon's alpha. Each URL is fetched once per view. The result is that service's
     * has_info flag, the third result element; any exception returns false. The width and height
     * parameters hide the fields of the same names.
     */
    private boolean drawProxyPolygon( IServerSelection sel, int width, int height, Hashtable ips, Hashtable view, Vector layers, ClientPolygon p) {
        try {                    
            if ( proxyParams.get( p.getURL() ) != null ) {
                return false;
            }
            proxyParams.put( p.getURL(), "ON" );

            //request a transparent background from the proxy, restore afterwards
            String background_color = (String)ips.get("background_color");
            // The entry is put back only when one existed before; otherwise "transparent" stays in
            // ips.
            ips.put("background_color", "transparent");

            ImageSession is = new ImageSession(p.getURL());
            Vector results = is.getImage(sel, width, height, ips, view, layers);

            if ( background_color != null ) {
                ips.put("background_color", background_color);                            
            }

            Image image = Toolkit.getDefaultToolkit().createImage( (byte[])results.elementAt(0) );

            //wait until the image is fully loaded
            mTracker.addImage( image, 1 );
            mTracker.waitForID( 1 );

            Boolean has_info = (Boolean)results.elementAt(2);

            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, p.getAlpha() ) );
            g.drawImage( image,  0, 0, width, height, null );

            return has_info.booleanValue();
        } catch (Exception e) {
            return false;
        }
    }    

    /**
     * Model "Raster" means tiles on local disk; any other model is requested from the raster
     * service.
     */
    private void drawRaster(ClientRaster clientRaster) {
        if ( clientRaster.getModel().equals("Raster") ) {
            drawLocalRaster(clientRaster);
            return;
        }
        drawAdapterRaster(clientRaster);
    }

    /**
     * Draws the "pol" request parameter as a blue polyline with a filled blue circle at its first
     * point, then the "clippol" parameter, which is read only when "pol" is present. Both are
     * drawn after all objects, so they lie on top.
     */
    private void drawSelectionPolyline( Hashtable ips ) {
        String pols = (String)ips.get( "pol" );
        if ( pols == null ) {
            return;
        }
        ClientPolyline p = new ClientPolyline( 0, -1, pols );
        p.setColor( Color.blue.getRGB() );
        p.setAlpha( 1 );
        drawPolyline( p, null, null );            
        double[] x = p.getX();
        double[] y = p.getY();
        //start point
        double r = Math.sqrt( ( x[1] - x[0] ) * ( x[1] - x[0] ) + 
                          ( y[1] - y[0] ) * ( y[1] - y[0] ) ) / 40.0;
        ClientCircle c = new ClientCircle( 0, -1, x[0], y[0], r, true );
        c.setColor( Color.blue.getRGB() );
        c.setAlpha( 1 );
        drawCircle( c );    

        pols = (String)ips.get( "clippol" );
        if ( pols == null ) {
            return;
        }
        p = new ClientPolyline( 0, -1, pols );
        p.setColor( Color.blue.getRGB() );
        p.setAlpha( 1 );
        drawPolyline( p, null, null );            
    }
    
    /**
     * A positive text height is in model units and scaled by fh; zero or negative is in pixels.
     * Text of 2 px or less, or taller than twice the image, is skipped and counted. Alignment
     * shifts the start point inside a transform that translates to the anchor, rotates, stretches
     * x and slants the glyphs. A masked font first strokes the glyph outlines 5 px wide in the
     * mask color, then fills the text over them.
     */
    private void drawText(ClientText t) {
        setColor( t );
        String txt = t.getTxt();
        int hi;
        if (t.getHeight()> 0 ) {
            hi = (int) Math.round(fh * t.getHeight());
        } else {
            hi = (int) Math.round(Math.abs(t.getHeight()));
        }
        if (hi <= 2) {
            ignored++;
            return;
        }
        if ( hi > 2 * height ) {
            ignored++;
            return;
        }
        // font name may carry a "Masked" suffix, optionally followed by an RRRGGGBBB mask color
        String fnamefull = t.getFont();        
        String fname = null;
        boolean fmask = false;
        String fmaskrgb = null;
        String fmasksearch = "Masked";
        // Example: "ArialMasked255255000" gives the font "Arial" with a mask of 255,255,0;
        // "ArialMasked" gives a white mask.
        int p = fnamefull.indexOf(fmasksearch);
        if (p < 0) { 
            fname = fnamefull;
        } else {
            fname = fnamefull.substring(0,p);
            fmask = true;
            p += fmasksearch.length();
            if (p < fnamefull.length()) { 
                fmaskrgb = fnamefull.substring(p);
            } else {
                fmaskrgb = null;
            }
        }
        Font f = new Font( fname, Font.PLAIN, hi );
        g.setFont( f );
        int wi = g.getFontMetrics().stringWidth( txt );
        int xi = 0;
        // Left alignment and unknown values keep the start at the anchor; center and right shift
        // it by half or all of the text width.
        switch ( t.getHAli() ) {
            case ClientText.HALI_CENTER:
                xi = xi - wi / 2;
                break;
            case ClientText.HALI_RIGHT:
                xi = xi - wi;
                break;
        }
        int yi = 0;
        // The baseline is moved relative to the anchor: down by the ascent (plus leading for top),
        // down by half the ascent, or up by the descent for bottom; other values keep the anchor
        // on the baseline.
        switch ( t.getVAli() ) {
            case ClientText.VALI_TOP:
                yi = yi + g.getFontMetrics().getLeading() + g.getFontMetrics().getAscent();
                break;
            case ClientText.VALI_CAPS:
                yi = yi + g.getFontMetrics().getAscent();
                break;
            case ClientText.VALI_HALF:
                yi = yi + g.getFontMetrics().getAscent() / 2;
                break;
            case ClientText.VALI_BOTTOM:
                yi = yi - g.getFontMetrics().getDescent();
                break;
        }

        AffineTransform old = g.getTransform();
        AffineTransform nt = new AffineTransform();
        nt.setToTranslation( (int) Math.round(fw * (t.getX() - m_left)),(int) Math.round(fh * (m_top - t.getY())) );
        // Rotates by 360 - rot degrees in y-down space, so a positive rot turns text
        // counterclockwise on screen. Example: rot 90 gives 270 degrees, and the text reads bottom
        // to top.
        nt.rotate( ( 360.0 - t.getRot() ) / 180.0 * Math.PI );
        nt.scale( t.getXScale(), 1.0 );
        // The shear factor -tan(slant) moves points above the baseline, which have negative y, to
        // the right, so a positive slant leans the glyphs like italics.
        nt.shear( -1.0 * Math.tan( t.getSlant() / 180.0 * Math.PI ), 0 );        
        g.setTransform( nt );

        int r = 255;
        int b = 255;
        int gc = 255; // green component; g is the graphics field
        if (fmask) {
            FontRenderContext frc = g.getFontRenderContext();
            GlyphVector gv = f.createGlyphVector(frc, txt);
            Shape outline = gv.getOutline();
            AffineTransform translate = AffineTransform.getTranslateInstance( xi,yi);
            Shape to = translate.createTransformedShape(outline);
            g.setStroke(new BasicStroke( 5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));            
            if (fmaskrgb != null) { 
                try {
                    r = Integer.parseInt( fmaskrgb.substring(0,3) );
                    gc = Integer.parseInt( fmaskrgb.substring(3,6) );
                    b = Integer.parseInt( fmaskrgb.substring(6,9) );
                } catch (Exception e) {
                    // A suffix that is too short or not numeric throws here and falls back to
                    // white.
                    r = gc = b = 255;
                }
            }
            try {
                g.setColor( new Color( r, gc, b ) );
            } catch (Exception e) {
                // Color rejects components outside 0..255, for example a mask of 300; white is
                // used then.
                g.setColor( Color.white );
            }
            g.draw(to);
            g.setStroke(continuous);    
        }
        // The mask drawing changed the color, so the object's color and composite are set again
        // before the text is filled.
        setColor( t );
        g.drawString( txt, xi, yi );
        g.setTransform( old );
    }
    
    /**
     * Builds the view, draws every object returned by the query and encodes the result as a Vector
     * of image bytes, format name and has_info flag. has_info is set when a drawn polygon or icon
     * has a URL, when a proxy reports info, or when a fully transparent unselected object with a
     * URL is skipped. Any exception is logged and gives null.
     */
    public static Vector getImage(IServerSelection sel, int width, int height, Hashtable ips, Hashtable view, Vector layers) {
        try {
            long start_time = 0;
            long start_memory = 0;
            if ( ConfigDB.logImageRequests() ) {
                start_time = System.currentTimeMillis();
                start_memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();            
            }
            boolean has_info = false;
            boolean no_annotations = false;
            long t1 = System.currentTimeMillis();
            long t2 = t1;
            long iotime = 0;

            //layer name and map parameters
            Hashtable layer_map = new Hashtable();
            // Layers are keyed by the part of the name before the first colon, matching the layer
            // names of the queried objects.
            for (int i = 0; i < layers.size(); i++) {
                Hashtable layer = (Hashtable) layers.elementAt(i);
                String layer_name = (String)layer.get("name");
                if (layer_name != null) {
                    //qualified layer name
                    int coloni =  layer_name.indexOf(":");
                    if (coloni > 0) {
                        layer_name = layer_name.substring(0,coloni);
                    }
                    layer_map.put( layer_name, layer );
                }
            }

            boolean scale_height = (ips.get("scale_height") != null); // else match aspect
            GraphicView v = new GraphicView(sel.getMinX(),
                    sel.getMinY(),
                    sel.getMaxX(),
                    sel.getMaxY(),
                    width, height, scale_height);

            v.ids = sel.getIds(); // ids of selected objects to highlight

            // selection color from the query, else from the configuration
            if (sel.getQuery() != null) {
                // The highlight value holds four elements: red, green, blue and alpha. Parse
                // errors here are not caught locally and make the whole request return null,
                // unlike the configured value below, which falls back to red.
                Hashtable query = sel.getQuery();
                String cs = (String) query.get("highlight_color");
                if (cs != null) {
                    Vector color = StringUtil.toVector(cs);
                    int r = Integer.parseInt((String) color.elementAt(0));
                    int g = Integer.parseInt((String) color.elementAt(1));
                    int b = Integer.parseInt((String) color.elementAt(2));
                    v.highlight_color = new Color(r, g, b);
                    v.highlight_alpha = Float.parseFloat((String) color.elementAt(3));
                }
            } else if (v.ids != null && v.ids.size() > 0) {
                try {
                    String cs = ConfigDB.getHighlightColor();
                    if (cs != null) {
                        Vector color = StringUtil.toVector(cs);
                        int r = Integer.parseInt((String) color.elementAt(0));
                        int g = Integer.parseInt((String) color.elementAt(1));
                        int b = Integer.parseInt((String) color.elementAt(2));
                        v.highlight_color = new Color(r, g, b);
                        v.highlight_alpha = Float.parseFloat((String) color.elementAt(3));
                    }
                } catch (Exception e) {
                    //fall back to half transparent red
                    v.highlight_color = new Color(255, 0, 0);
                    v.highlight_alpha = 0.5f;
                }
            }

            t1 = System.currentTimeMillis();
            // The query is built from the selection; objects are then read from it one at a time
            // in the loop below.
            Query q = new Query(sel);
            t2 = System.currentTimeMillis();
            iotime =  iotime + ( t2 - t1 );
            
            boolean transparent = false;
            //background color from the view
            if (view != null) {
                if ( view.get("background_color") != null ) {
                    String value = (String)view.get("background_color");
                    if (value.toLowerCase().equals("transparent")) {
                        transparent = true;
                        v.g.setColor(Color.white);
                    } else {
                        try {
                            Vector cv = StringUtil.toVector(value);
                            int r = Integer.parseInt((String)cv.elementAt(0));
                            int g = Integer.parseInt((String)cv.elementAt(1));
                            int b = Integer.parseInt((String)cv.elementAt(2));
                            v.g.setColor(new Color(r, g, b));
                        } catch( Exception e ) {
                            v.g.setColor(Color.white);
                        }
                    }
                } else {
                    v.g.setColor(Color.white);
                }
            } else {
                v.g.setColor(Color.white);
            }

            //background color from the request parameters overrides
            if (ips.get("background_color") != null) {
                String value = (String)ips.get("background_color");
                if (value.toLowerCase().equals("transparent")) {
                    transparent = true;
                    v.g.setColor(Color.white);
                } else {
                    try {
                        Vector cv = StringUtil.toVector((String)ips.get("background_color"));
                        int r = Integer.parseInt((String)cv.elementAt(0));
                        int g = Integer.parseInt((String)cv.elementAt(1));
                        int b = Integer.parseInt((String)cv.elementAt(2));
                        v.g.setColor(new Color(r, g, b));
                    } catch( Exception e ) {
                        v.g.setColor(Color.white);
                    }
                }
            }
            
            // Painted before any object, so every later object is composited over this background.
            v.g.fillRect(0, 0, width, height);

            //draw all queried objects
            ClientGraphics g = null;
            int count = 0;
            v.ignored = 0;
            while (true) {
                t1 = System.currentTimeMillis();
                g = q.readNextObject();
                t2 = System.currentTimeMillis();
                iotime =  iotime + ( t2 - t1 );
                if (g == null) {
                    break;
                }
                // An object whose layer is absent from the map leaves layer null, the next line
                // throws, and the request returns null.
                Hashtable layer = (Hashtable) layer_map.get(g.getLayer());
                //apply layer opacity
                Double a = (Double) layer.get("alpha");
                if (a != null) {
                    g.setAlpha( (float) a.doubleValue() * g.getAlpha() );
                }
                // Rendering hints are set for each object from its layer before it is drawn.
                v.setQuality( (String)layer.get( "quality" ) );
                // Fully transparent objects are not drawn or counted unless selected, but a URL
                // still sets has_info, so invisible areas can carry info.
                if (g.getAlpha() == 0 && !v.isSelected(g)) {
                    if ( !g.getURL().equals("") ) {
                        has_info = true;
                    }
                    continue;
                }                
                String color = (String)layer.get( "color" );
                if (color != null) {
                    // Luminance weights. Example: pure red 255,0,0 gives 76.5, i.e. gray 0.3. The
                    // 255 test keeps the value within the 0..1 range the float Color constructor
                    // accepts.
                    if (color.equals("grayscale")) {
                        Color gc = g.getColor();                    
                        float y = (float)( 0.30 * gc.getRed() + 0.59 * gc.getGreen() + 0.11 * gc.getBlue() );
                        if (y >= 255.0f) {
                            y = 1.0f;
                        } else {
                            y = y / 255.0f;
                        }
                        g.setColor( ( new Color( y, y, y ) ).getRGB() );
                    } else {
                        Vector rgb = StringUtil.toVector( color );
                        int cr = Integer.parseInt((String)rgb.elementAt(0));
                        int cg = Integer.parseInt((String)rgb.elementAt(1));
                        int cb = Integer.parseInt((String)rgb.elementAt(2));
                        g.setColor( ( new Color( cr, cg, cb ) ).getRGB() );
                        // Only visible polygons are negated, which makes drawPolygon skip the
                        // black outline while setColor still uses the absolute alpha.
                        if ( g.getAlpha() > 0 && g instanceof ClientPolygon ) {
                            g.setAlpha( -1.0f * g.getAlpha() ); // signal only fill color
                        }
                    }
                }
                // Objects of any other type are counted but not drawn.
                if (g instanceof ClientPolyline) {
                    v.drawPolyline( (ClientPolyline)g, (Double)layer.get("width"), (Integer)layer.get("lstyle"));
                    
                } else if (g instanceof ClientPolygon) {
                    ClientPolygon p = (ClientPolygon)g;
                    if ( p.getOClass().equals("PROXY") ) {
                        if ( v.drawProxyPolygon( sel, width, height, ips, view, layers, (ClientPolygon)g) ) {
                            has_info = true;
                        }
                    } else {
                        if ( v.drawPolygon( (ClientPolygon)g ) ) {
                            has_info = true;
                        }
                    }                    
                } else if (g instanceof ClientText) {
                    v.drawText((ClientText) g);
                } else if (g instanceof ClientRaster) {
                    v.drawRaster((ClientRaster) g);
                } else if (g instanceof ClientIcon) {
                    if ( v.drawIcon((ClientIcon) g) ) {
                        has_info = true;
                    }
                }
                count++;                
            }            
            
            // Drawn after all objects, then annotations unless "no_annotations" is present, then
            // the scale bar when "meter" is present, so these lie on top.
            v.drawSelectionPolyline(ips);
            
            if (ips.get("no_annotations") != null) {
                no_annotations = true;
            }            
            if ( !no_annotations ) {
                v.drawAnnotations();
            }
            if ( ips.get( "meter" ) != null ) {
                v.drawMeter( (String)ips.get( "meter" ), (String)ips.get( "meter_height" ) );
            }

            //encode in the requested image format
            byte[] image = null;
            String format = null;
            t1 = System.currentTimeMillis();

            // No format or an unknown one gives GIF. "jpg" leaves image null, so the JPEG step
            // below runs. If any encoder returns null, JPEG is tried and then PNG, and the format
            // name follows the encoder that was used.
            if (ips.get("image_format") == null) {
                image = RasterUtil.saveGIF(v.image, transparent );
                format = "gif";
            } else if (ips.get("image_format").equals("jpg")) {
                // handled below
            } else if (ips.get("image_format").equals("png")) {
                image = RasterUtil.savePNG(v.image, transparent);
                format = "png";
            } else if (ips.get("image_format").equals("tiff")) {
                image = RasterUtil.saveTIFF(v.image);
                format = "tif";
            } else if (ips.get("image_format").equals("geotiff")) {
                image = RasterUtil.saveGeoTIFF(v.image, sel.getMinX(),
                        sel.getMinY(),
                        sel.getMaxX(),
                        sel.getMaxY());
                format = "tif";
            } else {
                image = RasterUtil.saveGIF(v.image, transparent);
                format = "gif";
            }

            if (image == null) {
                // The quality must be a Double in the parameters; without it 0.75 is used.
                Double quality = (Double) ips.get("jpg_quality");
                if (quality == null) {
                    image = RasterUtil.saveJPEG(v.image, 0.75f);
                } else {
                    image = RasterUtil.saveJPEG(v.image, (float)quality.doubleValue());
                }
                format = "jpg";
            }                
            
            if (image == null) {
                // last resort
                image = RasterUtil.savePNG(v.image, transparent);
                format = "png";
            }

            Vector results = new Vector(3);  // image bytes, format, has_info
            results.addElement(image);
            results.addElement(format);
            results.addElement( new Boolean( has_info ) );

            // A null image is still returned inside the Vector, so callers must check the first
            // element.
            if (image == null) {
                Log.error("unable to generate "+results.elementAt(1)+" image.");
            } else {
                if ( ConfigDB.logImageRequests() ) {
                    Log.message("image generated: " +
                                 "format=" + results.elementAt(1) +
                                 ", size=" + image.length +
                                 ", time=" + rd( ( System.currentTimeMillis() - start_time ) / 1000.0 ) + "s" +
                                 ", selected=" + count +
                                 ", ignored=" + v.ignored +
                                 ", files=" + q.getIndexes().size() +
                                 ", memory=" + rd( ( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() - start_memory ) / (1024.0 * 1024.0) ) + "mb" +
                                 ", params=" + sel.getParams() + "." );
                }
            }
            //release references early to free memory
            q = null;
            v.close();
            v = null;
            image = null;
            System.gc();
            return results;
        } catch (Exception e) {
            Log.error( "unable to generate image width/height=" + width + "/" + height, e );
            return null;
        }
    }

    /**
     * Same mapping as the inline conversions. Example: m_left 1000, fw 0.5 and x 1200 give column
     * 100.
     */
    private int getScreenX( double x ) {
        return (int)Math.round( fw * ( x - m_left ) );
    }
    /**
     * The y axis is flipped. Example: m_top 500, fh 0.5 and y 400 give row 50, counted from the
     * top.
     */
    private int getScreenY( double y ) {
        return (int)Math.round( fh * ( m_top - y ) );
    }

    /**
     * Enumerates every installed font and discards the array; only the side effect of loading the
     * font list matters.
     */
    public static void initialize() {
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    }
    
    /**
     * Linear scan of the selected ids; setColor calls it again for each drawn object, and getImage
     * also calls it for fully transparent ones.
     */
    private boolean isSelected(ClientGraphics g) {
        if (ids == null) {
            return false;
        }
        for (int i=0 ; i<ids.size(); i++) {
            Long id = (Long)ids.elementAt(i);
            if (id != null) {
                if (g.getId() == id.longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rounds to one decimal for the log. Example: 1.26 gives (int) 13.1 = 13, i.e. 1.3.
     */
    private static double rd(double r) {
        return (int) (r * 10 + 0.5) / 10.0;
    }

    /**
     * Selected objects use the highlight color and alpha when one is set. All other cases use the
     * object's color at the absolute value of its alpha, because a negative alpha only marks
     * fill-only polygons.
     */
    private void setColor( ClientGraphics g ) {
        if ( isSelected( g ) ) {
            if ( highlight_color != null ) {
                this.g.setColor(highlight_color);
                this.g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, highlight_alpha ) );            
            } else {
                this.g.setColor( g.getColor() );        
                this.g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, Math.abs( g.getAlpha() ) ) );            
            }
        } else {
            this.g.setColor( g.getColor() );        
            this.g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, Math.abs( g.getAlpha() ) ) );            
        }
    }

    /**
     * setRenderingHints replaces all current hints; "high" selects h_high, and null or any other
     * value restores the defaults.
     */
    private void setQuality( String quality ) {
        if ( quality == null ) {
            g.setRenderingHints(h_default);
            return;
        }
        if ( quality.equals( "high") ) {
            g.setRenderingHints(h_high);
        } else {
            g.setRenderingHints(h_default);
        }
    }
}
