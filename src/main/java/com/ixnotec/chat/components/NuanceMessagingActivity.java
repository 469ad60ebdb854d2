package com.ixnotec.chat.components;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.ixnotec.callback.Action;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.PushFormHost;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.callback.UploadWindowHost;
import com.ixnotec.chat.EmailTranscriptRequest;
import com.ixnotec.chat.R;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.span.ElementAttributes;
import com.ixnotec.translator.NinaMobileController;
import com.ixnotec.translator.recognition.EndpointingListener;
import com.ixnotec.translator.recognition.InterpretationListener;
import com.ixnotec.translator.recognition.RecognitionUpdateListener;
import com.ixnotec.translator.synthesis.PlaybackListener;

/**
 * The chat screen. It hosts {@link NuanceChatFragment}, which gets this activity's extras
 * (engageParams, dataPass, agentAttrs) as its arguments, and it is the host the chat's panels
 * report to: the push form, the file upload window and the call panel. Each of them closing hands
 * accessibility focus back to the chat. Links tapped in the transcript list go on to the chat.
 * <p>
 * Its callbacks, listeners and reference holders are its inner classes, declared at the end.
 */
public final class NuanceMessagingActivity extends AppCompatActivity
        implements PushFormHost, UploadWindowHost, Action, MessagesFragment.MessageClickListener {

    private static final String CHAT_TAG = NuanceChatFragment.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Gets accessibility focus back when a dialog or panel closes.
     */
    View accessibilityFocusView;

    /**
     * Which panel the transcript email closes on success.
     */
    boolean usesSecondaryPanel;
    MenuBuilder primaryPanel;
    MenuBuilder secondaryPanel;

    /**
     * The email spec the transcript email is sent with; stored by the chat under "esid".
     */
    String emailSpecId;

    private final ActivityReference activityReference = new ActivityReference();
    private final ActivityReference secondActivityReference = new ActivityReference();

    private SpeechInterpretationListener interpretationListener;
    private SpeechRecognitionListener recognitionListener;
    private SpeechPlaybackListener playbackListener;
    private SpeechEndpointingListener endpointingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailSpecId = PreferenceStore.getString("esid");

        if (savedInstanceState == null) {
            NuanceChatFragment chatFragment = new NuanceChatFragment();
            chatFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, chatFragment, CHAT_TAG)
                    .commit();
        } else {
            // A transcript dialog brought back by the system has lost its callback.
            ContactEmailDialog dialog =
                    (ContactEmailDialog) getSupportFragmentManager().findFragmentByTag(ContactEmailDialog.TAG);
            if (dialog != null && dialog.callback == null) {
                dialog.callback = new TranscriptEmailCallback();
            }
        }
        accessibilityFocusView = findViewById(android.R.id.content);

        secondaryPanel = new MenuBuilder(this);
        secondaryPanel.setCallback(new PanelMenuCallback());

        // The speech listeners exist only while speech input is on, as in the chat fragment.
        if (getResources().getBoolean(R.bool.enableSTT) && NinaMobileController.getInstance().isInitialized()) {
            interpretationListener = new SpeechInterpretationListener();
            recognitionListener = new SpeechRecognitionListener();
            playbackListener = new SpeechPlaybackListener();
            endpointingListener = new SpeechEndpointingListener();
            NinaMobileController.Observer observer = NinaMobileController.getInstance().getObserver();
            observer.registerInterpretationListener(interpretationListener);
            observer.registerRecognitionUpdateListener(recognitionListener);
            observer.registerPlaybackListener(playbackListener);
            observer.registerEndpointingListener(endpointingListener);
        }
    }

    @Override
    protected void onDestroy() {
        if (interpretationListener != null) {
            NinaMobileController.Observer observer = NinaMobileController.getInstance().getObserver();
            observer.unregisterInterpretationListener(interpretationListener);
            observer.unregisterRecognitionUpdateListener(recognitionListener);
            observer.unregisterPlaybackListener(playbackListener);
            observer.unregisterEndpointingListener(endpointingListener);
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPushFormPaused() {
        handler.post(new RestoreAccessibilityFocus());
    }

    @Override
    public void onUploadWindowClosed() {
        handler.post(new RestoreAccessibilityFocus());
    }

    /**
     * The call panel's back button.
     */
    @Override
    public void execute() {
        handler.post(new RestoreAccessibilityFocus());
    }

    /**
     * The transcript list reports its link taps to this activity; the chat answers them.
     */
    @Override
    public void onLinkClicked(ElementAttributes attributes) {
        NuanceChatFragment chat = (NuanceChatFragment) getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
        if (chat != null) {
            chat.onLinkClicked(attributes);
        }
    }

    @Override
    public void onUrlClicked(String url) {
        NuanceChatFragment chat = (NuanceChatFragment) getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
        if (chat != null) {
            chat.onUrlClicked(url);
        }
    }

    /**
     * Back asks the chat's survey controller first: it offers the survey when there is one, or
     * closes the survey that shows; otherwise the screen closes as usual.
     */
    @Override
    public void onBackPressed() {
        NuanceChatFragment chat = (NuanceChatFragment) getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
        if (chat == null || chat.chatController == null || !chat.chatController.onCloseRequested(null)) {
            super.onBackPressed();
        }
    }

    /**
     * The guide could not be loaded, so there is nothing to show: the screen closes.
     */
    public void onGuideLoadFailed() {
        finish();
    }

    private void restoreAccessibilityFocus() {
        if (accessibilityFocusView != null) {
            accessibilityFocusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Receives results from the email-transcript dialog.
     */
    private final class TranscriptEmailCallback implements ContactEmailDialog.Callback {

        public void onAction(int action) {
            // The dialog sends 1011 after a valid address was chosen and it was cancelled; focus is
            // cleared so accessibility focus moves to accessibilityFocusView.
            if(action == 1011) {
                View focusedView = getCurrentFocus();
                if(focusedView != null) {
                    focusedView.clearFocus();
                }

                accessibilityFocusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                accessibilityFocusView.announceForAccessibility(accessibilityFocusView.getContentDescription());
            }

        }

        public void onEmailSelected(String email) {
            // On success only the panel currently in use is closed: secondaryPanel when
            // usesSecondaryPanel is set, otherwise primaryPanel.
            ResponseCallback successCallback = new ResponseCallback() {
                public void onResponse(Object response) {
                    Toast.makeText(NuanceMessagingActivity.this, R.string.transcriptEmailSent, Toast.LENGTH_SHORT).show();
                    if(!usesSecondaryPanel && primaryPanel != null) {
                        primaryPanel.close();
                    }

                    if(usesSecondaryPanel && secondaryPanel != null) {
                        secondaryPanel.close();
                    }

                }
            };
            // A failure only shows a toast; no panel is closed.
            ErrorCallback errorCallback = new ErrorCallback() {
                public void onError(BaseResponse response) {
                    Toast.makeText(NuanceMessagingActivity.this, R.string.transcriptEmailFailed, Toast.LENGTH_LONG).show();
                }
            };
            EmailTranscriptRequest.EmailTranscriptBuilder builder = EmailTranscriptRequest.newBuilder().withEmailAddress(email).withCallback(successCallback).withErrorCallback(errorCallback);
            // The spec id is added only when set; otherwise the request is sent without one.
            if(emailSpecId != null) {
                builder.withEmailSpecId(emailSpecId);
            }

            builder.build().send();
        }
    }

    /**
     * Interpretation listener bound to its activity; it adds no behaviour here.
     */
    private final class SpeechInterpretationListener implements InterpretationListener {
    }

    /**
     * Keeps a reference to the enclosing activity and does nothing else.
     */
    private final class ActivityReference {
    }

    /**
     * Recognition update listener bound to its activity; it adds no behaviour here.
     */
    private final class SpeechRecognitionListener implements RecognitionUpdateListener {
    }

    /**
     * Playback listener bound to its activity; it adds no behaviour here.
     */
    private final class SpeechPlaybackListener implements PlaybackListener {
    }

    /**
     * Endpointing listener bound to its activity; it adds no behaviour here.
     */
    private final class SpeechEndpointingListener implements EndpointingListener {
    }

    /**
     * Menu callback that passes every selected item to the activity's options handler and ignores mode
     * changes.
     */
    private final class PanelMenuCallback implements MenuBuilder.Callback {

        public void onMenuModeChange(MenuBuilder menu) {
        }

        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
            return onOptionsItemSelected(item);
        }
    }

    /**
     * Runnable that restores the activity's accessibility focus when run; posted once a panel has
     * closed.
     */
    private final class RestoreAccessibilityFocus implements Runnable {

        public void run() {
            restoreAccessibilityFocus();
        }
    }
}
