/*
 * Drives the post-chat survey for an activity. When the user asks to close, it decides whether to
 * finish at once, ask for confirmation, or show the survey, and it swaps a SurveyFragment into the
 * given container. The survey address comes from NuanMessaging or from an asynchronous
 * SurveyUrlRequest, whose callbacks call back into showSurveyFragment or finishSurvey.
 * surveyShown, surveyFragment and closeListener carry state between onCloseRequested, the dialog
 * listeners and finishSurvey, while saveSurveyState and restoreSurveyState carry the fragment
 * across activity recreation. release drops the activity and messaging references, after which a
 * successful survey request shows nothing.
 */
package com.ixnotec.chat.components;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.ixnotec.chat.R;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.SurveyUrlRequest;

public final class SurveyController
{
    private SurveyFragment surveyFragment;
    private AppCompatActivity activity;
    private int containerId;
    /**
     * surveyShown is set by showSurveyFragment and restoreSurveyState; it makes the next close
     * request finish the chat instead of offering the survey again.
     */
    private boolean surveyShown;
    private boolean surveyPending;
    private SurveyCloseListener closeListener;

    private NuanceChatFragment.ChatListener surveyCallback;
    NuanMessaging messaging;

    public SurveyController(AppCompatActivity activity, NuanMessaging messaging, int containerId)
    {
        this.activity = activity;
        this.messaging = messaging;
        this.containerId = containerId;
    }

    /*
    * Show survey to the customer
    */
    final void showSurvey()
    {
        if (messaging.getSurveyUrl() != null) {
            showSurveyFragment(messaging.getSurveyUrl());
            //make sure survey is not used twice
            messaging.setSurveyUrl(null);
        } else {
            // Without a cached URL the address is requested: on success SurveyResultCallback shows
            // the fragment, and on failure SurveyErrorCallback finishes.
            new SurveyUrlRequest().requestSurvey(new SurveyResultCallback(this), new SurveyErrorCallback(this));
        }
    }

    void showSurveyFragment(String url)
    {
        surveyFragment = new SurveyFragment();
        Bundle args = new Bundle();
        args.putSerializable("url", url);
        surveyFragment.setArguments(args);

        // Replaces whatever occupies containerId with the survey. commit is asynchronous, so the
        // fragment's WebView exists only after the transaction has run.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, surveyFragment);
        transaction.commit();

        surveyShown = true;
        surveyPending = false;
    }

    public final boolean isSurveyShown()
    {
        return surveyShown;
    }

    /**
     * Returns true when the controller has taken over closing, either by finishing or by starting
     * the survey flow, and false when the caller should close normally. The callback is kept for
     * finishSurvey.
     */
    public final boolean onCloseRequested(SurveyCloseListener callback)
    {
        this.closeListener = callback;

        if (surveyShown) {
        /* If survey is shown, ask the survey page to close the chat, then finish */
            if (surveyFragment != null) {
                SurveyFragment fragment = surveyFragment;
                if (fragment.webView != null) {
                    // evaluateJavascript needs API 19 (KITKAT); older versions run the same script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        fragment.webView.evaluateJavascript("window.top.inqFrame && window.top.inqFrame.Inq.FlashPeer.ciCloseChat();", null);

                    } else {
                        fragment.webView.loadUrl("javascript:window.top.inqFrame && window.top.inqFrame.Inq.FlashPeer.ciCloseChat();");
                    }
                }
            }

            // Finishes even when no WebView could be reached.
            finishSurvey();
            return true;
        }

        /* Offer the survey only in case:
        * - a survey is pending
        * - or there is a survey URL
        * - or the messaging session has a survey enabled
        */
        if (surveyPending || messaging.getSurveyUrl() != null || messaging.isSurveyEnabled()) {
            // With survey_confirmation on, the dialog lets the user continue to the survey or
            // exit, handled by the two dialog listeners; otherwise the survey starts directly.
            if (activity.getResources().getBoolean(R.bool.survey_confirmation)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.survey_dialog);
                dialog.setPositiveButton(R.string.survey_dialog_continue, new ContinueSurveyClickListener(this))
                        .setNegativeButton(R.string.survey_dialog_exit, new ExitSurveyClickListener(this));
                AlertDialog alertDialog = dialog.create();
                alertDialog.setTitle(R.string.survey_dialog_title);
                alertDialog.setMessage(activity.getString(R.string.survey_dialog_message));
                alertDialog.show();
            } else {
                showSurvey();
            }
            return true;
        }

        return false;
    }

    /**
     * Stores the fragment reference in the bundle under "surveyFrag" so restoreSurveyState can
     * fetch it after recreation; returns whether there was a fragment to store.
     */
    public final boolean saveSurveyState(Bundle outState)
    {
        if (surveyFragment != null) {
            activity.getSupportFragmentManager().putFragment(outState, "surveyFrag", surveyFragment);
            return true;
        }
        return false;
    }

    /**
     * A restored fragment means the survey was on screen, so surveyShown is set again.
     */
    public final boolean restoreSurveyState(Bundle savedInstanceState)
    {
        surveyFragment = (SurveyFragment) activity.getSupportFragmentManager().getFragment(savedInstanceState, "surveyFrag");
        if (surveyFragment != null) {
            surveyShown = true;
            return true;
        }
        return false;
    }

    public final void setSurveyCallback(NuanceChatFragment.ChatListener surveyCallback)
    {
        this.surveyCallback = surveyCallback;
    }

    /**
     * Clears the held references and flags; surveyCallback and containerId are left as they are.
     */
    public final void release()
    {
        surveyFragment = null;
        activity = null;
        messaging = null;
        surveyShown = false;
        closeListener = null;
    }

    /**
     * Closes the chat session, notifies the close callback given to onCloseRequested, and finishes
     * the activity only when no surveyCallback was set.
     */
    final void finishSurvey()
    {
        messaging.closeChatSession();

        if (closeListener != null) {
            closeListener.onSurveyClosed();
        }

        if (surveyCallback == null) {
            activity.finish();
        }
    }

    public interface SurveyCloseListener
    {
        void onSurveyClosed();
    }
}
