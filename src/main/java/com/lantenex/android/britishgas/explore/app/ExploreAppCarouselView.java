/*
 * Builds one carousel page: an inflated layout with a title, a subtitle and an image, placed
 * inside this RelativeLayout. ViewUtils.buildUrl expands the image address, and Picasso fetches it
 * through the shared bitmapScaler. Both Picasso callbacks hide the progress bar. On failure, a
 * bundled asset named after the URL's last path segment is shown instead.
 */
package com.lantenex.android.britishgas.explore.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.view.cells.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public final class ExploreAppCarouselView extends RelativeLayout {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView imageView;
    private View progressBar;

    public ExploreAppCarouselView(final Activity context, final String title,
                                  final String subtitle, final String imageUrl) {

        super(context);

        // Inflated without a parent so that it can be added as this layout's child at the end of
        // the constructor.
        final View createdView = context.getLayoutInflater().inflate(R.layout.explore_app_carousel_layout, null, false);
        progressBar = createdView.findViewById(R.id.progressBar);


        titleView = (TextView) createdView.findViewById(R.id.carouselTitle);
        subtitleView = (TextView) createdView.findViewById(R.id.carouselSubTitle);
        imageView = (ImageView) createdView.findViewById(R.id.exploreAppSubItemImage);


        titleView.setText(title);
        subtitleView.setText(subtitle);


        String formattedImageURL = ViewUtils.buildUrl((BritishGasApplication) context.getApplication(), imageUrl);
        TestLog.debug("ExploreAppCarouselItems", " Formatted URL  - " + formattedImageURL);

        // CENTER_INSIDE with adjusted bounds lets the widened bitmap fit inside the view without
        // cropping.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);

        Picasso.with(context)
                .load(formattedImageURL)
                .transform(bitmapScaler)
                .into(imageView,new Callback() {
                    @Override
                    public void onSuccess() {
                        TestLog.debug("ExploreAppCarouselItems", " Formatted URL loading success - " );
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // Takes the last "/"-separated segment of the raw imageUrl (for example,
                        // "a/b/c.png" gives "c.png") and loads it from the explore_the_app folder.
                        String fileName = "";
                        String [] urlSegments = imageUrl.split ("/");
                        int i=0;
                        while (i< urlSegments.length) {
                            if (++i ==urlSegments.length ) {
                                fileName = urlSegments[i-1];
                            }
                        }
                        TestLog.debug("ExploreAppCarouselItems", " Error : "+fileName);
                        // The asset lookup uses the raw imageUrl, not the formatted URL, so only
                        // the last path segment decides which bundled image is shown.
                        final Bitmap bitmap = JsonLayoutParser.loadAssetBitmap(context,"explore_the_app/"+fileName);
                        imageView.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                    }
                });

        addView(createdView);
    }

    /**
     * Shared by every carousel page. It widens the bitmap to at least the screen width, keeps its
     * aspect ratio and never shrinks it. For a 400x300 bitmap on a 1080-pixel-wide screen, the
     * width becomes 1080, the ratio is 0.75 and the height is 810. A 1440-wide bitmap keeps its
     * width.
     */
    static Transformation bitmapScaler = new Transformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {

            int targetWidth = bitmap.getWidth();

            DisplayMetrics metrics = BritishGasApplication.getAppContext().getResources().getDisplayMetrics();

            if (targetWidth < metrics.widthPixels) {
                targetWidth = metrics.widthPixels;
            }

            double aspectRatio = (double) bitmap.getHeight() / (double) bitmap.getWidth();
            int targetHeight = (int) (targetWidth * aspectRatio);
            Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
            // Picasso expects a transformation to recycle the source when it returns a new bitmap.
            // When the size is unchanged, createScaledBitmap can return the same object, which
            // must not be recycled.
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "";
        }
    };


}
