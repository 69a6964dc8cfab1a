import java.awt.Image;

/**
 * Stand-in for the PNG encoder library class: writes the image as PNG through javax.imageio,
 * with an alpha channel if asked, and a colour made transparent. The compression level is
 * ImageIO's own.
 */
public class PngEncoder {
    private Image image;
    private boolean alpha;
    private Integer transparent;

    public PngEncoder(Image image) {
        this.image = image;
    }

    public PngEncoder(Image image, boolean alpha) {
        this.image = image;
        this.alpha = alpha;
    }

    public void setTransparentColor(int color) {
        transparent = Integer.valueOf(color);
    }

    public void setCompressionLevel(int level) {
    }

    public byte[] pngEncode(boolean encodeAlpha) {
        java.awt.image.BufferedImage b = ImageIOEncoder.toBufferedImage(image, transparent);
        return ImageIOEncoder.encode(alpha || encodeAlpha ? b : ImageIOEncoder.toRGB(b), "png");
    }
}
