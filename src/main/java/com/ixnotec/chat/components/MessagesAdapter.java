/*
 * Simple RecyclerView adapter that binds each Message of a Messages list to one chat line view,
 * either a SpeechChatLine or a BubbleChatLine. The choice comes from the speech_bubbles resource,
 * read into useSpeech in onCreateViewHolder. getLayoutId, the view holder constructor and
 * onBindViewHolder all branch on that flag, so it must be set before a holder is built. Link taps
 * in every line go through the ElementLinkMovementMethod from sharedInstance, whose element click
 * listener setChatListener sets.
 */
package com.ixnotec.chat.components;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotec.chat.R;
import com.ixnotec.chat.ElementLinkMovementMethod;
import com.ixnotec.chat.persistence.Message;
import com.ixnotec.chat.persistence.Messages;
import com.ixnotec.chatui.BubbleChatLine;
import com.ixnotec.chatui.SpeechChatLine;
import com.ixnotec.chatui.bubble.ArrowDirection;
import com.ixnotec.chatui.bubble.BubbleType;

/**
 * RecyclerView adapter showing messages as chat line views, for use with {@link MessagesFragment}.
 *
 */

public final class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
    private final Messages messages;
    private ElementLinkMovementMethod chatListener;
    /**
     * Chooses speech or bubble lines; written in onCreateViewHolder before getLayoutId and the
     * holder constructor read it.
     */
    boolean useSpeech;

    @Override
    public final MessagesAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        useSpeech = parent.getContext().getResources().getBoolean(R.bool.speech_bubbles);
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        return new MessageViewHolder(view);
    }

    public MessagesAdapter(Messages messages) {
        this.messages = messages;
        chatListener = ElementLinkMovementMethod.sharedInstance();
    }

    /**
     * Sets the listener on the movement method from sharedInstance, the same instance
     * MessagesFragment.onDestroy clears to null.
     */
    public final void setChatListener(ElementLinkMovementMethod.ElementClickListener listener) {
        chatListener.setOnElementClickListener(listener);
    }

    @Override
    public final int getItemCount() {
        return messages.size();
    }

    @Override
    public final void onBindViewHolder(MessagesAdapter.MessageViewHolder viewHolder, int position) {
        Message message = messages.get(position);
        viewHolder.message = message;

        // Holders are recycled, so text selection or HTML is first switched off and then turned on
        // again only for auto messages; without this reset, a view last used by an auto message
        // would keep it.
        if (useSpeech) {
            viewHolder.speechLine.setTextSelectable(false);
        } else {
            viewHolder.bubbleLine.setHtmlEnabled(false);
        }

        if (message.getAuto()) {
            if (useSpeech) {
                viewHolder.speechLine.setTextSelectable(true);
            } else {
                viewHolder.bubbleLine.setHtmlEnabled(true);
            }
        }

        // Speech lines take every bubble type as is. Bubble lines pick an arrow: left for agent,
        // agent URL and virtual agent messages, right for customer messages, none for typing and
        // system messages, which also get no extra. A type not listed here is not passed to
        // setMessage.
        if (useSpeech) {
            viewHolder.speechLine.setMessage(message.getBubbleType(), message.getText());
        } else if (message.getBubbleType() == BubbleType.AGENT_MESSAGE || message.getBubbleType() == BubbleType.AGENT_URL_MESSAGE || message.getBubbleType() == BubbleType.VIRTUAL_AGENT_MESSAGE) {
            viewHolder.bubbleLine.setMessage(message.getBubbleType(), message.getText(), message.getExtra(), ArrowDirection.LEFT);
        } else if (message.getBubbleType() == BubbleType.CUSTOMER_MESSAGE) {
            viewHolder.bubbleLine.setMessage(message.getBubbleType(), message.getText(), message.getExtra(), ArrowDirection.RIGHT);
        } else if (message.getBubbleType() == BubbleType.TYPING_MESSAGE || message.getBubbleType() == BubbleType.SYSTEM_MESSAGE) {
            viewHolder.bubbleLine.setMessage(message.getBubbleType(), message.getText(), null, ArrowDirection.NONE);
        }
    }

    private int getLayoutId() {
        return useSpeech ? R.layout.item_speech_chat_line : R.layout.item_bubble_chat_line;
    }

    public final class MessageViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public Message message;
        public BubbleChatLine bubbleLine;
        public SpeechChatLine speechLine;

        public MessageViewHolder(View view) {
            super(view);
            this.itemView = view;

            // The same view id, chat_line, is cast to the line type matching useSpeech, so the
            // layout chosen by getLayoutId must provide that type under that id.
            if (useSpeech) {
                this.speechLine = (SpeechChatLine) view.findViewById(R.id.chat_line);
                speechLine.setMovementMethod(chatListener);
            } else {
                this.bubbleLine = (BubbleChatLine) view.findViewById(R.id.chat_line);
                bubbleLine.setLinkMovementMethod(chatListener);
            }
        }

        @Override
        public final String toString() {
            return "";
        }
    }

}
