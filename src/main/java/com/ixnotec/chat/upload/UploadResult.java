/*
 * Holds the file name and status parsed from an upload reply, and declares the callback the
 * fragment uses to pass that result on.
 */
package com.ixnotec.chat.upload;

public final class UploadResult {

    private String fileName;
    private String responseStatus;

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public interface UploadCallback {
        void onResult(UploadResult result);
    }


}
