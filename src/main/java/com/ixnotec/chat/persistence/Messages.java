/*
 * An ordered, parcelable list of Message objects forming the conversation. getMessages hands out
 * the live backing list, so changes made through it change this object. It can render itself as
 * text lines of type, colon and message text, with or without system bubbles. It can also count
 * agent messages up to a cap of three.
 */
package com.ixnotec.chat.persistence;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.chatui.bubble.BubbleType;

import java.util.ArrayList;
import java.util.List;

public class Messages implements Parcelable {
    private final List<Message> messages;

    public Messages() {
        messages = new ArrayList<>();
    }

    /**
     * Pairs with writeTypedList in writeToParcel and rebuilds each entry through Message.CREATOR.
     */
    protected Messages(Parcel in) {
        this.messages = in.createTypedArrayList(Message.CREATOR);
    }

    public static final Creator<Messages> CREATOR = new Creator<Messages>() {
        @Override
        public Messages createFromParcel(Parcel in) {
            return new Messages(in);
        }

        @Override
        public Messages[] newArray(int size) {
            return new Messages[size];
        }
    };

    public int size() {
        return messages.size();
    }

    /**
     * Positions out of range throw IndexOutOfBoundsException here and in set.
     */
    public Message get(int position) {
        return messages.get(position);
    }

    public void add(Message message) {
        messages.add(message);
    }

    public void set(int position, Message message) {
        messages.set(position, message);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public boolean hasMessages() {
        return size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Message message : messages) {
            appendLine(sb, message);
        }
        // trim drops the final line separator, along with any whitespace at the very start or end.
        return sb.toString().trim();
    }

    private static void appendLine(StringBuilder sb, Message message) {
        // A null text is appended as the four letters null.
        sb.append(message.getBubbleType()).append(":").append(message.getText()).append(System.getProperty("line.separator"));
    }

    public String getTranscriptWithoutSystem() {
        StringBuilder sb = new StringBuilder();
        for (Message message : messages) {
            if (message.getBubbleType() != BubbleType.SYSTEM_MESSAGE) {
                appendLine(sb, message);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Counts agent, agent URL and virtual agent bubbles but stops at three, so the result lies
     * between 0 and 3. Five agent messages give 3, because the loop breaks as soon as count passes
     * 2.
     */
    public int countAgentMessages() {
        int count = 0;
        for (Message message : messages) {
            if (message.getBubbleType() == BubbleType.AGENT_MESSAGE ||
                    message.getBubbleType() == BubbleType.AGENT_URL_MESSAGE ||
                    message.getBubbleType() == BubbleType.VIRTUAL_AGENT_MESSAGE) {
                count++;
                if (count > 2) {
                    break;
                }
            }
        }
        return count;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(messages);
    }
}
