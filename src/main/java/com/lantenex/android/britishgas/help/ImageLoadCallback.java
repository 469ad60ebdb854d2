package com.lantenex.android.britishgas.help;

import android.animation.AnimatorSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

/**
 * Starts the transition when the image request reports back, on either callback, and records it as
 * the fragment's running animator.
 */
final class ImageLoadCallback implements Callback {
    final AnimatorSet animatorSet;
    final View target;
    final ImageView imageView;
    final HelpVideoListFragment fragment;

    ImageLoadCallback(final HelpVideoListFragment fragment, final AnimatorSet animatorSet, final View target, final ImageView imageView) {
        this.fragment = fragment;
        this.animatorSet = animatorSet;
        this.target = target;
        this.imageView = imageView;
    }

    @Override
    public final void onError() {
        animatorSet.start();
        fragment.runningAnimator = animatorSet;
    }

    @Override
    public final void onSuccess() {
        // This path hides the tapped row and shows the animation image before moving it; onError()
        // starts the same set without either change.
        target.setAlpha(0f);
        imageView.setVisibility(View.VISIBLE);

        animatorSet.start();

        fragment.runningAnimator = animatorSet;
    }
}
