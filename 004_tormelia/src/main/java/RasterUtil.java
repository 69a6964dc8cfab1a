/*
 * Loads images synchronously and encodes images into GIF, JPEG, PNG, TIFF or GeoTIFF byte arrays.
 * Loading goes through one shared MediaTracker bound to a dummy component: each wait registers the
 * image under a fresh ID, blocks until loading ends, then removes the image. The GIF and JPEG
 * encoders return null instead of throwing when encoding fails.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;

class RasterUtil {
    /**
     * Exists only to give the MediaTracker a component; its monitor also guards the ID counter.
     */
    private static final Component sComponent = new Component(){};
    private static final MediaTracker sTracker = new MediaTracker(sComponent);
    /**
     * Next tracker ID; each wait takes a distinct one.
     */
    private static int sID = 0;

    /**
     * Treats http and https strings as URLs and anything else as a file name, and returns an ARGB
     * copy of the image, or null when the URL is malformed or loading fails.
     */
    public static BufferedImage blockingLoad(String url) {
        Image image;
        if(url.startsWith("http:") || url.startsWith("https:")) {
            try {
                image = Toolkit.getDefaultToolkit().getImage(new URL(url));
            } catch(Exception e) {
                return null;
            }
        } else {
            image = Toolkit.getDefaultToolkit().getImage(url);
        }
        if(!waitForImage(image)) return null;
 	BufferedImage result = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
        image.flush();
        return result;
    }

    private static BufferedImage makeBufferedImage(Image image, int imageType) {
        if(!waitForImage(image)) return null;
        // The wait comes first because getWidth and getHeight report -1 until the image has
        // loaded.
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
 	Graphics2D g2 = bimage.createGraphics();
 	g2.drawImage(image, null, null);
 	g2.dispose();
 	return bimage;
    }

    public static byte[] saveGIF(Image image, boolean transparent_background) {
        ByteArrayOutputStream fo = null;
        try {
            // The 100000-byte capacity is only a starting size; the buffer grows for larger
            // output.
            fo = new ByteArrayOutputStream(100000);
            GifEncoder genc = null; 
            if(transparent_background) {
                genc = new GifEncoder(image, fo, -1);
            } else {
                genc = new GifEncoder(image, fo);
            }
            genc.encode();
            byte[] b = fo.toByteArray();
            fo.close();
            fo = null;
            return b;
        } catch(Exception e) {
            try {
                if(fo != null) fo.close();
            } catch(Exception e1) {}
            return null;
        }
    }

    public static byte[] saveGeoTIFF(Image image, double x1, double y1, double x2, double y2) {
        // The four coordinates are the image's bounds, handed to the TIFF encoder for
        // georeferencing.
        TiffEncoder tenc = new TiffEncoder(image, x1, y1, x2, y2);
        return tenc.encode();
    } 

    public static byte[] saveJPEG(Image image, float quality) {
        ByteArrayOutputStream fo = null;
        try {
            fo = new ByteArrayOutputStream(100000);
            // The image must already be a BufferedImage; any other Image fails the cast, and the
            // method returns null.
            JPEGEncodeParam p = JPEGCodec.getDefaultJPEGEncodeParam((BufferedImage)image);
            p.setQuality(quality, false);
            JPEGImageEncoder jenc = JPEGCodec.createJPEGEncoder(fo, p); 
            jenc.encode((BufferedImage)image);
            byte[] b = fo.toByteArray();
            fo.close();
            fo = null;
            return b;
        } catch(Exception e) {
            try {
                if(fo != null) fo.close();
            } catch(Exception e1) {}
            return null;
        }
    } 

    public static byte[] savePNG(Image image, boolean transparent_background) {
        PngEncoder penc = null;
        if(transparent_background) {
            penc = new PngEncoder(image, true);
	    penc.setTransparentColor(-1);
        } else {
            penc = new PngEncoder(image);
       	}
        penc.setCompressionLevel(9);
 	return penc.pngEncode(false);
    }

    public static byte[] saveTIFF(Image image) {
        TiffEncoder tenc = new TiffEncoder(image);
        return tenc.encode();
    } 

    private static boolean waitForImage(Image image) {
        int id;
        // The counter is incremented under the component's lock, so two threads never get the same
        // ID.
        synchronized(sComponent) { id = sID++; }
        sTracker.addImage(image, id);
        // Blocks until the image has loaded, aborted or failed; an interruption unregisters the
        // image and counts as a failed load.
        try { sTracker.waitForID(id);
        } catch (InterruptedException e) { sTracker.removeImage(image, id); return false; }
        // the tracker keeps no image that it has loaded
        boolean error = sTracker.isErrorID(id);
        sTracker.removeImage(image, id);
        return !error;
    }
}
