import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in helper of the image encoder stand-ins (GifEncoder, PngEncoder, TiffEncoder): they
 * hand the work on to javax.imageio.
 */
class ImageIOEncoder {
    /**
     * The image as a BufferedImage; pixels of the transparent colour (RGB, -1 = white) get
     * alpha 0, when one is given.
     */
    static BufferedImage toBufferedImage(Image image, Integer transparent) {
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        b.getGraphics().drawImage(image, 0, 0, null);
        if (transparent != null) {
            int rgb = transparent.intValue() & 0xffffff;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((b.getRGB(x, y) & 0xffffff) == rgb) b.setRGB(x, y, 0);
        }
        return b;
    }

    static BufferedImage toRGB(BufferedImage image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        return rgb;
    }

    static void write(BufferedImage image, String format, OutputStream out) throws IOException {
        if (!ImageIO.write(image, format, out)) throw new IOException("no " + format + " writer");
    }

    static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
