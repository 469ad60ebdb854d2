package com.ixnotec.preview.imageloader;

import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads link preview thumbnails into image views, scaled to a square of the given size, showing a
 * placeholder until each one arrives.
 */
public final class ImageFetcher extends ImageWorker {

    private final FragmentActivity activity;
    private final int size;
    private final int placeholder;

    private ImageFetcher(final FragmentActivity activity, final int size, final int placeholder) {
        this.activity = activity;
        this.size = size;
        this.placeholder = placeholder;
    }

    /**
     * @param activity    the activity that shows the images
     * @param size        the thumbnail's side in pixels
     * @param cacheDir    the name of the thumbnail cache
     * @param placeholder drawable shown while loading
     * @return a fetcher for those settings
     */
    public static ImageFetcher init(final FragmentActivity activity, final int size, final String cacheDir,
                                    final int placeholder) {
        return new ImageFetcher(activity, size, placeholder);
    }

    /**
     * Starts loading url into imageView.
     *
     * @param url       the image's address
     * @param imageView the view that shows it
     * @param listener  told about the load
     */
    public void loadImage(final String url, final ImageView imageView, final OnImageLoadedListener listener) {
        Picasso.with(activity).load(url).placeholder(placeholder).resize(size, size).centerCrop().into(imageView);
    }
}
