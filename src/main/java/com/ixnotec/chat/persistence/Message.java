/*
 * A chat message that can travel between Android components as a Parcel. Only text, timestamp,
 * bubble type and extra are written, in that order, so after unparcelling url is null and auto is
 * false again. resolveLink can upgrade an agent message to a link bubble. getTimeStamp assigns a
 * timestamp on first read if none was given.
 */
package com.ixnotec.chat.persistence;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.ixnotec.chatui.bubble.BubbleType;
import com.ixnotec.preview.UrlMetaDataLookupManager;

public class Message implements Parcelable {


    private BubbleType bubbleType;
    private Boolean auto = false;
    private String text;
    private String timeStamp;

    private String extra;
    private String url;

    /**
     * Reads the fields in the exact order writeToParcel writes them, so a change to one needs the
     * same change to the other.
     */
    protected Message(Parcel in) {
        text = in.readString();
        timeStamp = in.readString();
        bubbleType = BubbleType.fromValue(in.readInt());
        extra = in.readString();

    }

    public Message(BubbleType type, Boolean auto, String text) {
        this.bubbleType = type;
        this.auto = auto;
        this.text = text;
    }

    /**
     * auto keeps its default of false here.
     */
    public Message(BubbleType type, String text) {
        this.bubbleType = type;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Tries the lookup manager's link from the text first, then the whole text if it is a valid
     * URL. A hit switches the type to AGENT_URL_MESSAGE, so a second call does nothing.
     */
    public void resolveLink() {


        if (bubbleType == BubbleType.AGENT_MESSAGE) {
            url = UrlMetaDataLookupManager.getLink(text);
            if (url == null && URLUtil.isValidUrl(text)) {
                url = text;
            }
            if (url != null) {
                bubbleType = BubbleType.AGENT_URL_MESSAGE;
            }
        }
    }

    public BubbleType getBubbleType() {
        return bubbleType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(timeStamp);
        // bubbleType must be non-null here, or writing fails.
        dest.writeInt(bubbleType.getValue());
        dest.writeString(extra);
    }

    public String getTimeStamp() {
        // The first read stores the current time in epoch milliseconds as a decimal string, so
        // later reads return that same value.
        if (timeStamp == null) {

            timeStamp = String.valueOf(System.currentTimeMillis());
            return timeStamp;
        }

        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUrl() {

        return url;
    }

    public Boolean getAuto() {
        return auto;
    }
}
