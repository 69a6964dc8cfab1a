import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the GIF encoder library class: writes the image as GIF through javax.imageio,
 * with the given colour (RGB, -1 = white) transparent.
 */
public class GifEncoder {
    private Image image;
    private OutputStream out;
    private Integer transparent;

    public GifEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    public GifEncoder(Image image, OutputStream out, int transparent) {
        this(image, out);
        this.transparent = Integer.valueOf(transparent);
    }

    public void encode() throws IOException {
        ImageIOEncoder.write(ImageIOEncoder.toBufferedImage(image, transparent), "gif", out);
    }
}
