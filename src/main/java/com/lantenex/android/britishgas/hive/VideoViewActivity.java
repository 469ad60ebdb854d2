/*
 * Plays a YouTube video whose id comes from the YoutubeVideoIDExtra intent extra, using a fixed
 * default id when the extra is missing. If the YouTube app is installed with version code 4216 or
 * higher, the video plays in an embedded YouTubePlayerView. With an older app it plays through
 * that app's play intent when one resolves. In all other cases it opens in the browser and the
 * activity finishes. When the list asks for animation and the embedded player is used, the row's
 * image and a progress bar cover the hidden player until playback starts.
 */
package com.lantenex.android.britishgas.hive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lantenex.android.britishgas.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.squareup.picasso.Picasso;

public class VideoViewActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private String videoId;
    private YouTubePlayerView youtubeView;
    private ImageView animationImage;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_web_view);

        videoId = getIntent().getStringExtra("YoutubeVideoIDExtra");
        videoId = (videoId == null) ? "VzbmWEr1gqg" : videoId;

        boolean available = YouTubeIntents.isYouTubeInstalled(this);

        if (available) {
            int version = YouTubeIntents.getInstalledYouTubeVersionCode(this);
            // Only this branch sets youtubeView. Initialisation results arrive through this
            // activity's OnInitializedListener methods.
            if (version >= 4216) {
                youtubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
                youtubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
            } else {
                // This path hands off to the YouTube app and does not call finish, unlike the
                // browser fallbacks.
                if (YouTubeIntents.canResolvePlayVideoIntent(this)) {
                    Intent intent = YouTubeIntents.createPlayVideoIntent(this, videoId);
                    startActivity(intent);
                } else {
                    openInBrowser();
                    finish();
                }
            }
        } else {
            openInBrowser();
            finish();
        }
        animationImage = (ImageView) findViewById(R.id.animationImage);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        // youtubeView is non-null only on the embedded-player path, so the overlay appears only
        // when that player will replace it. The size extras default to 0 when absent.
        if (getIntent().getBooleanExtra("AnimateImage", false) && available && youtubeView != null) {
            youtubeView.setVisibility(View.INVISIBLE);

            animationImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            int width = getIntent().getIntExtra("ImageTargetWidthExtra", 0);
            int height = getIntent().getIntExtra("ImageTargetHeightExtra", 0);
            String imageURL = getIntent().getStringExtra("ImageURLExtra");

            // Loads the URL the list animated, at the row's size, so the image matches the last
            // frame of the transition.
            Picasso.with(this).load(imageURL).resize(width, height).centerCrop().into(animationImage);

        } else {
            animationImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void openInBrowser() {
        String url = "https://www.youtube.com/watch?v=" + videoId;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void onInitializationFailure(final YouTubePlayer.Provider provider,
            final YouTubeInitializationResult result) {
        // On failure only a long toast with the result is shown; the overlay image and progress
        // bar keep their current visibility.
        Toast.makeText(this, "Oh no! " + result.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onInitializationSuccess(final YouTubePlayer.Provider provider, final YouTubePlayer player,
            final boolean wasRestored) {
        // Playback starting is what triggers onPlaying, which reveals the player and hides the
        // overlay.
        player.loadVideo(videoId);
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public final void onPlaying() {
                // Swap the placeholder image for the player
                youtubeView.setVisibility(View.VISIBLE);
                animationImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
