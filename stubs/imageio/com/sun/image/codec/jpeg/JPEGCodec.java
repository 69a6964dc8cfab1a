package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

/**
 * Stand-in for the JPEG codec that the JDK no longer has; JPEGImageEncoder writes through
 * javax.imageio.
 */
public class JPEGCodec {
    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
        return new JPEGEncodeParam();
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out, JPEGEncodeParam param) {
        return new JPEGImageEncoder(out, param);
    }
}
