/*
 * Abstract holder passed into preview binding; it keeps one private image-load listener.
 */
package com.ixnotec.chatui.linkpreview;

import com.ixnotec.preview.imageloader.ImageWorker;

public abstract class ImageLoadHolder {
    private final ImageWorker.OnImageLoadedListener listener = new ImageWorker.OnImageLoadedListener() {

    };



}
