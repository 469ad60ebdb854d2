/*
 * Declares the call that fetches documents for an account and the Parcelable result it returns.
 * HomecareDocsList carries one document's id, title, date, download URL, type and availability,
 * plus a message and a HomecareDocsListStatus. Its status starts as UNRECOGNISED_STATUS_CODE until
 * setStatus replaces it. HomecareDocsListStatus.fromCode maps numeric codes to constants and falls
 * back to UNRECOGNISED_STATUS_CODE.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

public interface HomecareDocsListSvc {

    /**
     * The signature declares InterruptedException, so callers must handle interruption as well as
     * ServiceException.
     */
    HomecareDocsList getHomecareDocs(String accountNumber, boolean isDemo, String queryType) throws InterruptedException, ServiceException;

    public enum HomecareDocsListStatus {
        SERVICE_DOWN(-7001),
        HOMECARE_DOCS_DOWNLOAD_SUCCESS(2600),
        UNRECOGNISED_STATUS_CODE(-1);

        int code;

        private HomecareDocsListStatus(int code) {
            this.code = code;
        }

        /**
         * Searches values() in order. For example, 2600 gives HOMECARE_DOCS_DOWNLOAD_SUCCESS and
         * -7001 gives SERVICE_DOWN; any other value, including -1 itself, gives
         * UNRECOGNISED_STATUS_CODE.
         */
        public static HomecareDocsListStatus fromCode(int value) {

            HomecareDocsListStatus res = UNRECOGNISED_STATUS_CODE;

            for (HomecareDocsListStatus status : values()) {
                if (value == status.code) {

                    res = status;
                    break;
                }
            }

            return res;
        }
    }

    public static class HomecareDocsList implements Parcelable {
        private HomecareDocsListStatus status;

        private String documentId;
        private String title;
        private String documentDate;
        private String downloadUrl;
        private String documentType;
        private boolean available;

        private String message;

        public static final Creator<HomecareDocsList> CREATOR = new Creator<HomecareDocsList>() {
            @Override
            public HomecareDocsList createFromParcel(Parcel in) {
                return new HomecareDocsList(in);
            }

            @Override
            public HomecareDocsList[] newArray(int size) {
                return new HomecareDocsList[size];
            }
        };

        public HomecareDocsList() {

            // A default status lets writeToParcel call status.name() before setStatus is used;
            // calling setStatus(null) would make that call throw NullPointerException.
            this.status = HomecareDocsListStatus.UNRECOGNISED_STATUS_CODE;
        }

        /**
         * Reads in writeToParcel's order: five strings, the availability byte, the status name,
         * then the message.
         */
        protected HomecareDocsList(Parcel in) {
            this.documentId = in.readString();
            this.title = in.readString();
            this.documentDate = in.readString();
            this.downloadUrl = in.readString();
            this.documentType = in.readString();
            // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
            this.available = in.readByte() != 0;
            // valueOf throws IllegalArgumentException if the parcelled name matches no
            // HomecareDocsListStatus constant.
            this.status = HomecareDocsListStatus.valueOf(in.readString());
            this.message = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(this.documentId);
            dest.writeString(this.title);
            dest.writeString(this.documentDate);
            dest.writeString(this.downloadUrl);
            dest.writeString(this.documentType);
            dest.writeByte((byte) (this.available ? 1: 0));
            dest.writeString(this.status.name());
            dest.writeString(this.message);
        }

        public HomecareDocsListStatus getStatus() {
            return status;
        }

        public void setStatus(HomecareDocsListStatus status) {
            this.status = status;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setDocumentId(String documentId) {
            this.documentId = documentId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDocumentDate(String documentDate) {
            this.documentDate = documentDate;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setDocumentType(String documentType) {
            this.documentType = documentType;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        private String correspondenceDestination;

        private boolean read;

        public void setCorrespondenceDestination(String correspondenceDestination) {
            this.correspondenceDestination = correspondenceDestination;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

    }
}
