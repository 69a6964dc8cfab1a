package com.sun.image.codec.jpeg;

/**
 * Stand-in: the quality (0 to 1) of a JPEG encoding.
 */
public class JPEGEncodeParam {
    float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
