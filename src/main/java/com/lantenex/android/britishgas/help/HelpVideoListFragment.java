/*
 * Shows a list of help videos parsed from static JSON content in a background task, and opens
 * VideoViewActivity for the tapped video. On HONEYCOMB and later, a tap first moves a copy of the
 * row's thumbnail from the row to the container while another view fades out. ImageLoadCallback
 * starts that animation once Picasso has loaded the image, whether the load succeeds or fails, and
 * VideoTransitionListener launches the activity when the animation ends. runningAnimator is shared
 * with those two helpers so that a new tap can cancel an unfinished transition. onResume restores
 * the views the animation changed and hides the moving image.
 */
package com.lantenex.android.britishgas.help;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.help.dto.HelpVideo;
import com.lantenex.android.britishgas.helpjson.HelpJsonParser;
import com.lantenex.android.britishgas.helpjson.HelpParser;
import com.lantenex.android.britishgas.hive.VideoViewActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;
import com.lantenex.android.britishgas.view.cells.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;

public final class HelpVideoListFragment extends ListFragment {
    /**
     * Platform short animation time in milliseconds, read in onCreate and used as the length of
     * the whole transition set.
     */
    private int animationDuration;

    /**
     * The tapped row. ImageLoadCallback sets its alpha to 0 after a successful image load, and
     * onResume sets it back to 1.
     */
    private View selectedView;
    /**
     * The view with id view that the transition fades to alpha 0; onResume makes it opaque again.
     */
    private View fadingView;
    /**
     * Package-visible so that ImageLoadCallback can store the set it starts and
     * VideoTransitionListener can clear it on end or cancel. A non-null value means a transition
     * may still be running.
     */
    Animator runningAnimator;

    // Caches the short animation duration used by the video transition.
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    // Styles the list, wires up video clicks and starts loading the video list.
    @Override
    @SuppressLint("NewApi")
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Bottom padding with clipToPadding off lets the last rows scroll into the padded area
        // instead of being cut off at its edge.
        int pad = getResources().getDimensionPixelSize(R.dimen.home_handle_padding);
        getListView().setPadding(0, 0, 0, pad);
        getListView().setClipToPadding(false);

        getListView().setDivider(null);
        // Overscroll header and footer setters exist only from GINGERBREAD, so older devices
        // remove the fading edge instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            getListView().setFadingEdgeLength(0);
        } else {
            getListView().setOverscrollHeader(null);
            getListView().setOverscrollFooter(null);
        }

        com.appdynamics.eumagent.runtime.c.a(getListView(), new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the HelpVideo that VideoListAdapter shows at this position. Its id
                // is stored under YoutubeVideoIDExtra, which VideoViewActivity reads.
                final HelpVideo video = (HelpVideo) parent.getAdapter().getItem(position);
                OmnitureTracker.trackPage(getActivity(), getString(R.string.help_and_advice_video_2) + " " + video.getTitle(),
                        getString(R.string.help_and_advice));

                Intent videoViewIntent = new Intent(getActivity(), VideoViewActivity.class);
                videoViewIntent.putExtra("YoutubeVideoIDExtra", video.getVideoId());

                // The property animators used below (View.X, View.Y, View.ALPHA) exist only from
                // HONEYCOMB.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    BritishGasApplication app = (BritishGasApplication) getActivity().getApplication();
                    String imageURL = ViewUtils.buildUrl(app, video.getImagePath());

                    // These extras let VideoViewActivity show the same image, at the row's size,
                    // while its player loads.
                    videoViewIntent.putExtra("AnimateImage", true);
                    videoViewIntent.putExtra("ImageURLExtra", imageURL);

                    selectedView = view;

                    ImageView imageView = (ImageView) getActivity().findViewById(R.id.animationImage);
                    videoViewIntent.putExtra("ImageTargetWidthExtra", view.getWidth());
                    videoViewIntent.putExtra("ImageTargetHeightExtra", view.getHeight());

                    // Cancelling makes the earlier set's listener skip its startActivity, so only
                    // the latest tap opens a video.
                    if (runningAnimator != null) {
                        runningAnimator.cancel();
                    }

                    // Calculate the starting and ending bounds for the zoomed-in image. This step
                    // involves lots of math. Yay, math.
                    final Rect startBounds = new Rect();
                    final Rect finalBounds = new Rect();
                    final Point globalOffset = new Point();
                    float startScale;

                    // The start bounds are the global visible rectangle of the thumbnail,
                    // and the final bounds are the global visible rectangle of the container
                    // view. Also set the container view's offset as the origin for the
                    // bounds, since that's the origin for the positioning animation
                    // properties (X, Y).
                    view.getGlobalVisibleRect(startBounds);
                    getActivity().findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
                    startBounds.offset(-globalOffset.x, -globalOffset.y);
                    finalBounds.offset(-globalOffset.x, -globalOffset.y);

                    // Adjust the start bounds to have the same aspect ratio as the final bounds.
                    if ((float) finalBounds.width() / finalBounds.height()
                            > (float) startBounds.width() / startBounds.height()) {
                        // Extend start bounds horizontally, and take start scale from the height
                        startScale = (float) startBounds.height() / finalBounds.height();
                        // Example: a 1000x500 container (ratio 2) and a 200x200 row (ratio 1). The
                        // container is wider, so startScale = 200/500 = 0.4, startWidth = 400 and
                        // deltaWidth = 100. The start rect grows by 100 on each side to 400x200,
                        // which is also ratio 2.
                        float startWidth = startScale * finalBounds.width();
                        float deltaWidth = (startWidth - startBounds.width()) / 2;
                        startBounds.left -= deltaWidth;
                        startBounds.right += deltaWidth;
                    } else {
                        // Extend start bounds vertically, and take start scale from the width
                        startScale = (float) startBounds.width() / finalBounds.width();
                        // Example: a 500x1000 container (ratio 0.5) and a 200x200 row. Then
                        // startScale = 200/500 = 0.4, startHeight = 400 and deltaHeight = 100,
                        // giving a 200x400 start rect.
                        float startHeight = startScale * finalBounds.height();
                        float deltaHeight = (startHeight - startBounds.height()) / 2;
                        startBounds.top -= deltaHeight;
                        startBounds.bottom += deltaHeight;
                    }

                    // startScale is only logged here; the set below animates position and fade,
                    // not scale.
                    TestLog.debug("Animation", "startScale: " + startScale);

                    fadingView = getActivity().findViewById(R.id.view);

                    // Move the image from the thumbnail bounds to the container bounds while fading out the content.
                    AnimatorSet set = new AnimatorSet();
                    // The image moves from the adjusted start corner to the container's top-left
                    // corner while fadingView goes from opaque to transparent. All three animators
                    // run together, slowing down towards the end.
                    set.play(ObjectAnimator.ofFloat(imageView, View.X, startBounds.left, finalBounds.left))
                            .with(ObjectAnimator.ofFloat(imageView, View.Y, startBounds.top, finalBounds.top))
                            .with(ObjectAnimator.ofFloat(fadingView, View.ALPHA, 1.0f, 0.0f));
                    set.setDuration(animationDuration);
                    set.setInterpolator(new DecelerateInterpolator());
                    // The set ends either by finishing or by a later tap cancelling it; only an
                    // uncancelled end starts videoViewIntent.
                    set.addListener(new VideoTransitionListener(HelpVideoListFragment.this, videoViewIntent));

                    // The set is not started here. ImageLoadCallback starts it once Picasso has
                    // finished loading the thumbnail into imageView at the row's size, on success
                    // or error.
                    Picasso.with(getActivity()).load(imageURL).resize(view.getWidth(), view.getHeight()).centerCrop()
                            .placeholder(R.drawable.video_placeholder)
                            .into(imageView, new ImageLoadCallback(HelpVideoListFragment.this, set, view, imageView));

                } else {
                    // If we're not on API 11 or higher, just start the new activity
                    // without animation the old fashioned way.
                    startActivity(videoViewIntent);
                }
            }
        });

        // Parsing runs off the main thread, and the adapter is attached in onPostExecute.
        new VideoListLoader().execute();
    }

    // Restores the views hidden by the transition animation.
    @SuppressLint("NewApi")
    @Override
    public final void onResume() {
        super.onResume();

        // Fix viewes that might still be invisible
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setAlpha is only available from HONEYCOMB, the same level that guards the animated
            // click path.
            if(selectedView != null)
                selectedView.setAlpha(1f);
            if(fadingView != null)
                fadingView.setAlpha(1f);
        }

        // ImageLoadCallback makes this image visible; hiding it stops it covering the list after
        // returning from the video.
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.animationImage);
        imageView.setVisibility(View.GONE);
    }

    /**
     * doInBackground reads and parses the content, and onPostExecute runs on the main thread. A
     * null result means parsing threw: then no adapter is set, no page is tracked, and the list
     * stays empty.
     */
    private final class VideoListLoader extends AsyncTask<Void, Void, List<HelpVideo>> {
        @Override
        protected final List<HelpVideo> doInBackground(Void... params) {
            return loadVideos();
        }

        @Override
        protected final void onPostExecute(final List<HelpVideo> result) {
            super.onPostExecute(result);
            if(result != null) {
                OmnitureTracker.trackPage(getActivity(), getString(R.string.help_and_advice_video_1),
                        getString(R.string.help_and_advice));
                VideoListAdapter adapter = new VideoListAdapter(getActivity(), result);
                setListAdapter(adapter);
            }
        }

        /**
         * Returns null on a JSONException. The stack trace is printed only when the application is
         * in testing mode.
         */
        private List<HelpVideo> loadVideos() {
            HelpParser parser = HelpJsonParser.getInstance();
            try {
                return parser.parseVideos(JsonContentHelper.readStaticContent(getActivity()));
            } catch (JSONException e) {
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    /**
     * Holds one row's child views so that a row found by getTag does not need findViewById again.
     */
    static final class VideoRowViews {
        TextView titleView;
        TextView descriptionView;
        ImageView thumbnailView;
    }

    public final class VideoListAdapter extends ArrayAdapter<HelpVideo> {
        private LayoutInflater inflater;

        public VideoListAdapter(final Context context, final List<HelpVideo> videos) {
            super(context, R.layout.help_video_row, videos);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {

            // convertView is reused when the list passes one in; otherwise help_video_row is
            // inflated without being attached to parent. The holder is read from the view's tag
            // and is built by lookup when the tag is absent.
            VideoRowViews viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.help_video_row, parent, false);
            }
            viewHolder = (VideoRowViews) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new VideoRowViews();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.videoTitle);
                viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.videoDescription);
                viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.videoThumbnail);
            }
            HelpVideo contentItem = getItem(position);

            viewHolder.descriptionView.setText(contentItem.getDescription());
            viewHolder.titleView.setText(contentItem.getTitle());
            String imagePath = contentItem.getImagePath();
            // Builds the URL with the same ViewUtils.buildUrl call as the click path, so the row
            // and the transition image load the same address.
            String imageURL = ViewUtils.buildUrl((BritishGasApplication) getActivity().getApplication(),
                    imagePath);

            // fit() sizes the image to the ImageView's measured size and centerCrop fills it. The
            // placeholder shows until the load completes.
            Picasso.with(getContext()).load(imageURL).placeholder(R.drawable.video_placeholder).fit().centerCrop()
                    .into(viewHolder.thumbnailView);

            return convertView;
        }
    }
}
