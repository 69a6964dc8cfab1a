import java.awt.Image;

/**
 * Stand-in for the TIFF encoder library class: writes the image as TIFF through javax.imageio.
 * The range of a GeoTIFF is kept, but no georeference tags are written.
 */
public class TiffEncoder {
    private Image image;

    public TiffEncoder(Image image) {
        this.image = image;
    }

    public TiffEncoder(Image image, double x1, double y1, double x2, double y2) {
        this(image);
    }

    public byte[] encode() {
        return ImageIOEncoder.encode(ImageIOEncoder.toRGB(ImageIOEncoder.toBufferedImage(image, null)), "tiff");
    }
}
