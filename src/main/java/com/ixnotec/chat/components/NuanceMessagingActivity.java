package com.ixnotec.chat.components;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.ixnotec.callback.Action;
import com.ixnotec.callback.PushFormHost;
import com.ixnotec.callback.UploadWindowHost;
import com.ixnotec.chat.R;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.span.ElementAttributes;
import com.ixnotec.translator.NinaMobileController;

/**
 * The chat screen. It hosts {@link NuanceChatFragment}, which gets this activity's extras
 * (engageParams, dataPass, agentAttrs) as its arguments, and it is the host the chat's panels
 * report to: the push form, the file upload window and the call panel. Each of them closing hands
 * accessibility focus back to the chat. Links tapped in the transcript list go on to the chat.
 * <p>
 * Its pieces stand in their own files as NuanceMessagingActivity$N; this class declares no inner
 * or anonymous classes, so their names stay free.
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

    private final NuanceMessagingActivity$7 holder7 = new NuanceMessagingActivity$7(this);
    private final NuanceMessagingActivity$11 holder11 = new NuanceMessagingActivity$11(this);

    private NuanceMessagingActivity$6 interpretationListener;
    private NuanceMessagingActivity$8 recognitionListener;
    private NuanceMessagingActivity$9 playbackListener;
    private NuanceMessagingActivity$10 endpointingListener;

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
                dialog.callback = new NuanceMessagingActivity$4(this);
            }
        }
        accessibilityFocusView = findViewById(android.R.id.content);

        secondaryPanel = new MenuBuilder(this);
        secondaryPanel.setCallback(new NuanceMessagingActivity$12(this));

        // The speech listeners exist only while speech input is on, as in the chat fragment.
        if (getResources().getBoolean(R.bool.enableSTT) && NinaMobileController.getInstance().isInitialized()) {
            interpretationListener = new NuanceMessagingActivity$6(this);
            recognitionListener = new NuanceMessagingActivity$8(this);
            playbackListener = new NuanceMessagingActivity$9(this);
            endpointingListener = new NuanceMessagingActivity$10(this);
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
        handler.post(new NuanceMessagingActivity$14(this));
    }

    @Override
    public void onUploadWindowClosed() {
        handler.post(new NuanceMessagingActivity$14(this));
    }

    /**
     * The call panel's back button.
     */
    @Override
    public void execute() {
        handler.post(new NuanceMessagingActivity$14(this));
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
     * Run by NuanceMessagingActivity$14 once a panel has closed.
     */
    static void access$6400(NuanceMessagingActivity activity) {
        activity.restoreAccessibilityFocus();
    }
}
