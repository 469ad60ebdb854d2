package com.ixnotec.translatorpersona;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the speech and translator SDK, which cannot be had here.
 * The speech panel of the chat: with no speech engine it shows nothing and its calls do nothing
 * but keep the animation state.
 */
public class NinaTranslatorFragment extends Fragment {

    /**
     * Tag under which the chat adds the fragment.
     */
    public static final String TAG = "NinaTranslatorFragment";

    private boolean animationRunning;

    /**
     * @param args the arguments, may be null
     * @return a new fragment
     */
    public static NinaTranslatorFragment newInstance(final Bundle args) {
        NinaTranslatorFragment fragment = new NinaTranslatorFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void sendServerRequest(final String request) {
        animationRunning = true;
    }

    public void processingCompleteAnimation() {
        animationRunning = false;
    }

    public void processingNextAnimation() {
        animationRunning = true;
    }

    public boolean isAnimationRunning() {
        return animationRunning;
    }

    public void updateVolumeView(final int power) {
    }

    public void updateRecognitionVolumeView(final float power, final float[] spectrum) {
    }

    public void userInteraction() {
    }

    public void synthesisStarted(final int duration) {
    }

    public void synthesisStarted(final int duration, final String ssmlText) {
    }

    public void ttsEnded() {
    }

    public void playPrompt(final String prompt) {
    }

    public void cancelTTS() {
    }

    public void cancelListening() {
        animationRunning = false;
    }

    public void setAgentStatus(final Boolean available) {
    }
}
