package com.ixnotec.preview.imageloader;

/**
 * Base of the image loaders of the link preview.
 */
public class ImageWorker {

    /**
     * Told about finished image loads.
     */
    public interface OnImageLoadedListener {
    }
}
