package com.lantenex.android.britishgas.help;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;

/**
 * Clears the fragment's running transition when it ends or is cancelled. Only an end that was not
 * cancelled, while the fragment is still attached, also hands the intent to the fragment.
 */
final class VideoTransitionListener extends AnimatorListenerAdapter {
    final Intent intent;
    final HelpVideoListFragment fragment;
    private boolean cancelled;

    VideoTransitionListener(HelpVideoListFragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        fragment.runningAnimator = null;
        if (cancelled || fragment.getActivity() == null) {
            cancelled = false;
            return;
        }

        fragment.startActivity(intent);
        // Zero resources turn off the platform's window animation, so the shared image appears to
        // carry straight into the next screen.
        fragment.getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
        fragment.runningAnimator = null;
    }
}
