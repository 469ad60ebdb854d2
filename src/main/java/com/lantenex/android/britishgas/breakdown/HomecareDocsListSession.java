package com.lantenex.android.britishgas.breakdown;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One stored HomeCare document as listed by HomecareDocumentsActivity: its row id, the document
 * reference that is downloaded, its name and date, its content type and destination, and
 * whether it is flagged as already read. Passed in the "homecaredocs" extra.
 */
public class HomecareDocsListSession implements Parcelable {

    private int id;
    private String ref;
    private String title;
    private Date date;
    private String contentType;
    private String destination;
    private boolean flagged;

    public static final Parcelable.Creator<HomecareDocsListSession> CREATOR = new Parcelable.Creator<HomecareDocsListSession>() {
        public HomecareDocsListSession createFromParcel(Parcel in) {
            return new HomecareDocsListSession(in);
        }

        public HomecareDocsListSession[] newArray(int size) {
            return new HomecareDocsListSession[size];
        }
    };

    public HomecareDocsListSession(int id, String ref, String title, Date date, String contentType, String destination,
            boolean flagged) {
        this.id = id;
        this.ref = ref;
        this.title = title;
        this.date = date;
        this.contentType = contentType;
        this.destination = destination;
        this.flagged = flagged;
    }

    /**
     * Fields are read in the order writeToParcel writes them; a null date travels as -1.
     */
    private HomecareDocsListSession(Parcel parcel) {
        id = parcel.readInt();
        ref = parcel.readString();
        title = parcel.readString();
        long time = parcel.readLong();
        date = time == -1 ? null : new Date(time);
        contentType = parcel.readString();
        destination = parcel.readString();
        flagged = parcel.readInt() > 0;
    }

    public final int getId() {
        return id;
    }

    public final String getRef() {
        return ref;
    }

    public final String getTitle() {
        return title;
    }

    public final Date getDate() {
        return date;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getDestination() {
        return destination;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(ref);
        dest.writeString(title);
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeString(contentType);
        dest.writeString(destination);
        dest.writeInt(flagged ? 1 : 0);
    }
}
