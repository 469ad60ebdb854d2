/*
 * Fragment that shows the chat history in a RecyclerView, backed by a Messages list taken from its
 * arguments or created empty. onCreate reads resource flags and a stored preference that decide
 * the adapter kind, link previews and which menu items show. onCreateView then builds either the
 * simple MessagesAdapter or the RichMessagesAdapter over that same list. addMessage changes the
 * list, notifies the adapter once the view exists, and scrolls to the last item after a short
 * delay. Link and URL taps flow through two movement methods into the host's MessageClickListener,
 * and the options menu handles transcript sharing, restart and the incoming-sound toggle stored in
 * PreferenceStore.
 */
package com.ixnotec.chat.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixnotec.chat.R;
import com.ixnotec.chat.ElementLinkMovementMethod;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.persistence.Message;
import com.ixnotec.chat.persistence.Messages;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.span.ElementAttributes;
import com.ixnotec.chatui.UrlClickMovementMethod;
import com.ixnotec.chatui.bubble.BubbleType;

/**
 * <p>
 * The MessagesFragment represents a screen that displays the history of chat messages in a list.
 */

public class MessagesFragment extends Fragment {
    private static final String TAG = "h";
    private RecyclerView.Adapter adapter;

    protected MessageClickListener messageClickListener;
    protected RestartListener restartListener;

    /**
     * Becomes true only once onCreateView has built the RecyclerView and adapter; until then
     * addMessage only appends to the list, which the adapter reads later.
     */
    Boolean showMessages = false;
    protected Messages messages;
    RecyclerView recyclerView;
    /**
     * Set by RefreshMenuTask after the menu's action views have been looked up; the sound toggle
     * refreshes the button's content description only after that.
     */
    private boolean menuRefreshed;
    private boolean showShareTranscript = false;
    private boolean showSoundToggle = true;
    /**
     * True when restart is disabled in resources or the eIcon preference equals "0"; it is also
     * forced true when the share transcript item is shown, and by clearNotifications.
     */
    private boolean hideRestart;
    private boolean useLinkHandler = false;
    private Menu menu;

    private View shareTranscriptButton;
    private View soundButton;

    /**
     * Stores the list as a Parcelable argument under "message", which onCreate reads back.
     */
    public static MessagesFragment newInstance(Messages messages) {
        Bundle args = new Bundle();
        args.putParcelable("message", messages);
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            messages = getArguments().getParcelable("message");
        } else {
            messages = new Messages();
        }
        showShareTranscript = getContext().getResources().getBoolean(R.bool.share_transcript_visible);
        // Example: with restart_enabled true and eIcon "0", hideRestart is true; with
        // restart_enabled true and any other stored value, it is false.
        hideRestart = !getContext().getResources().getBoolean(R.bool.restart_enabled) || "0".equals(PreferenceStore.getString("eIcon"));
        showSoundToggle = getContext().getResources().getBoolean(R.bool.sound_toggle_visible);
        useLinkHandler = getContext().getResources().getBoolean(R.bool.link_preview_enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        // The inflated layout must be a RecyclerView at its root; otherwise no adapter is created
        // and showMessages stays false, so added messages are only stored.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            // simple_chat_lines picks MessagesAdapter. Otherwise RichMessagesAdapter gets a
            // ClickLinkHandler only when link previews are enabled, and null when they are not.
            if (getResources().getBoolean(R.bool.simple_chat_lines)) {
                adapter = new MessagesAdapter(messages);
            } else {
                ClickLinkHandler linkHolder = null;
                if (useLinkHandler) {
                    linkHolder = new ClickLinkHandler(this);
                }
                adapter = new RichMessagesAdapter(messages, getActivity(), linkHolder);
            }

            // Both adapters route element clicks into linkClickListener, which forwards them to
            // messageClickListener.
            if (adapter instanceof RichMessagesAdapter) {
                ((RichMessagesAdapter) adapter).setClickListener(linkClickListener);
            } else if (adapter instanceof MessagesAdapter) {
                ((MessagesAdapter) adapter).setChatListener(linkClickListener);
            }

            recyclerView.setAdapter(adapter);
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Fires when the view's bottom edge moves up, that is, when the list got
                    // shorter, and keeps the newest message in view. The hasMessages check avoids
                    // scrolling to position -1 on an empty list.
                    if (bottom < oldBottom) {
                        if (messages.hasMessages())
                            scrollToEnd();
                    }
                }
            });
            showMessages = true;
        }

        // The URL listener is set on the instance from getInstance and cleared again in onDestroy.
        UrlClickMovementMethod.getInstance().setOnUrlClickListener(this.urlClickListener);

        return view;
    }

    public void addMessage(Message message) {
        String text = message.getText();
        // Null or empty text is dropped before anything else, so such messages are never stored or
        // shown.
        if (text == null || text.isEmpty()) {
            return;
        }

        if (useLinkHandler) {
            message.resolveLink();
        }

        if (showMessages) {
            // type stays null for an empty list, which always takes the append branch.
            BubbleType type = null;
            if (messages.hasMessages()) {
                type = messages.get(messages.size() - 1).getBubbleType();
            }

            // a trailing system or typing bubble is replaced by the new message
            if (type != null && (type == BubbleType.SYSTEM_MESSAGE || type == BubbleType.TYPING_MESSAGE)) {
                // Example: the list [agent, typing] plus a new customer message becomes [agent,
                // customer]. The size stays 2 and only item 1 is redrawn.
                messages.set(messages.size() - 1, message);
                adapter.notifyItemChanged(messages.size() - 1);
            } else {
                messages.add(message);
                adapter.notifyDataSetChanged();
            }

            if (messages.hasMessages()) {
                scrollToEnd();
            }
        } else {
            // Without a view the message is only stored; the adapter created later in onCreateView
            // reads this same list.
            messages.add(message);
        }
    }

    final class ScrollToEndTask implements Runnable {
        @Override
        public final void run() {
            // Scrolls to the adapter's last position. scrollToEnd posts it with a 100 ms delay, so
            // it runs after the current call has finished notifying the adapter.
            recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        }
    }

    private void scrollToEnd() {
        recyclerView.postDelayed(new ScrollToEndTask(), 100L);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast. If it does not implement RestartListener, the
        // exception skips both assignments, and the setters below can supply the listeners
        // instead.
        if (context instanceof Activity) {
            try {
                restartListener = (RestartListener) context;
                messageClickListener = (MessageClickListener) context;
            } catch (ClassCastException e) {
                Log.i(TAG, context.toString() + " must implement OnHeadlineSelectedListener");
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Both movement methods come from static accessors, so their listeners, which reference
        // this fragment, are cleared here.
        UrlClickMovementMethod.getInstance().setOnUrlClickListener(null);
        ElementLinkMovementMethod.sharedInstance().setOnElementClickListener(null);
    }

    interface RestartListener {
        void onRestart();
    }

    interface MessageClickListener {
        void onLinkClicked(ElementAttributes attributes);

        void onUrlClicked(String url);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_menu, menu);
        // Showing the share transcript item also hides restart, overriding the resource flag.
        if (showShareTranscript) {
            menu.findItem(R.id.action_share_transcript).setVisible(true);
            hideRestart = true;
        }

        if (hideRestart) {
            menu.findItem(R.id.action_restart).setVisible(false);
        }

        if (!showSoundToggle) {
            menu.findItem(R.id.action_sound).setVisible(false);
            // Hiding the toggle also turns incoming sound off, so sound stays off while the user
            // has no control to turn it back on.
            PreferenceStore.setIncomingSoundEnabled(false);
        }

        // Kept for onOptionsItemSelected, which swaps the sound icon on it.
        this.menu = menu;

        if (PreferenceStore.isIncomingSoundEnabled()) {
            showSoundOnIcon(menu);
        } else {
            showSoundOffIcon(menu);
        }

        // Posting defers the content description lookup until this method has returned and the
        // menu item views can be found in the activity; RefreshMenuTask then marks the menu as
        // refreshed.
        new MessageHandler().post(new RefreshMenuTask());
    }

    /**
     * Looks up the share and sound action views and caches them, then sets their accessibility
     * descriptions. It does nothing while the fragment has no activity, and a view not found yet
     * is looked up again on the next call.
     */
    public final void updateContentDescriptions() {
        if (getActivity() == null) {
            return;
        }

        if (shareTranscriptButton == null) {
            shareTranscriptButton = getActivity().findViewById(R.id.action_share_transcript);
        }

        if (shareTranscriptButton != null) {
            shareTranscriptButton.setContentDescription(getString(R.string.share_transcript_description));
        }

        if (soundButton == null) {
            soundButton = getActivity().findViewById(R.id.action_sound);
        }

        if (soundButton != null) {
            setButtonDescription(soundButton);
        }
    }

    private void setButtonDescription(View view) {
        if (view == null) {
            return;
        }

        if (PreferenceStore.isIncomingSoundEnabled()) {
            view.setContentDescription(getString(R.string.sound_on_description));
        } else {
            view.setContentDescription(getString(R.string.sound_off_description));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share_transcript) {
            Log.i("@@@", messages.toString());
            Intent sendIntent = new Intent();
            // Shares the transcript, without system messages, as plain text through a system
            // chooser.
            sendIntent.setAction("android.intent.action.SEND");
            sendIntent.putExtra("android.intent.extra.TEXT", messages.getTranscriptWithoutSystem());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_chooser_title)));
        } else if (item.getItemId() == R.id.action_restart) {
            // Restart goes to restartListener only when a chat configuration exists; otherwise a
            // long toast tells the user that restart is unavailable.
            if (NuanMessaging.getInstance().getChatConfiguration() != null) {
                restartListener.onRestart();
            } else {
                Toast.makeText(getActivity(), R.string.restart_unavailable, Toast.LENGTH_LONG).show();
            }
        }

        // Checked apart from the chain above. Each tap flips the stored preference and the icon,
        // for example from enabled to disabled with the sound-off icon.
        if (item.getItemId() == R.id.action_sound) {
            if (PreferenceStore.isIncomingSoundEnabled()) {
                PreferenceStore.setIncomingSoundEnabled(false);
                showSoundOffIcon(menu);

            } else {
                PreferenceStore.setIncomingSoundEnabled(true);
                showSoundOnIcon(menu);
            }

            // soundButton is looked up only after RefreshMenuTask has run, so the description
            // update waits for menuRefreshed.
            if (menuRefreshed) {
                setButtonDescription(soundButton);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSoundOffIcon(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_sound);
        item.setIcon(getResources().getDrawable(R.drawable.ic_sound_off));
    }

    private void showSoundOnIcon(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_sound);
        item.setIcon(getResources().getDrawable(R.drawable.ic_sound_on));
    }

    /**
     * Plain Handler subclass used here only to post RefreshMenuTask; it adds no message handling
     * of its own.
     */
    final class MessageHandler extends Handler
    {
        @Override
        public final void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
        }
    }

    final class RefreshMenuTask implements Runnable {
        @Override
        public final void run() {
            updateContentDescriptions();
            menuRefreshed = true;
        }
    }

    /**
     * Stores "0" under eIcon, the same value onCreate checks, hides restart, and rebuilds the
     * options menu so the item disappears at once.
     */
    final void clearNotifications() {
        PreferenceStore.putString("eIcon", "0");
        this.hideRestart = true;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Forwarder for element clicks; the click is dropped while no MessageClickListener is
     * attached.
     */
    ElementLinkMovementMethod.ElementClickListener linkClickListener = new ElementLinkMovementMethod.ElementClickListener() {
        @Override
        public void onClick(ElementAttributes atttributes) {
            if (messageClickListener != null) {
                messageClickListener.onLinkClicked(atttributes);
            }
        }
    };

    /**
     * Forwarder for plain URL taps, with the same null check as linkClickListener.
     */
    UrlClickMovementMethod.OnUrlClickListener urlClickListener = new UrlClickMovementMethod.OnUrlClickListener() {
        @Override
        public void onClick(String url) {
            if (messageClickListener != null) {
                messageClickListener.onUrlClicked(url);
            }
        }
    };

    /**
     * Returns the count from countAgentMessages, not the full list size.
     */
    public final int getMessageCount() {
        return messages.countAgentMessages();
    }

    public final void setRestartListener(RestartListener restartListener) {
        this.restartListener = restartListener;
    }

    public final void setMessageClickListener(MessageClickListener messageClickListener) {
        this.messageClickListener = messageClickListener;
    }
}
