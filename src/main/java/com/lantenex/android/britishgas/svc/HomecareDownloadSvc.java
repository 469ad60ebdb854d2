/*
 * Declares a document download call whose result, PdfWrapper, holds a PdfServiceStatus, the
 * document data as a String and a message. PdfWrapper starts with status SUCCESS, so a failure
 * shows only if setStatus is called.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

public interface HomecareDownloadSvc {

    static final class PdfWrapper{

        public enum PdfServiceStatus {

            SUCCESS(2600),
            FAILED_TO_DOWNLOAD(-7001);

            private int code;

            private PdfServiceStatus(int code) {
                this.code = code;
            }

            /**
             * Parses value as an int, so null or non-numeric text throws NumberFormatException.
             * 2600 gives SUCCESS; any other number, for example 500, gives FAILED_TO_DOWNLOAD.
             */
            public static PdfServiceStatus fromCode(String value) {
                int val = Integer.parseInt(value);

                PdfServiceStatus res = FAILED_TO_DOWNLOAD;

                for (PdfServiceStatus status : values()) {
                    if (val == status.code) {
                        res = status;
                        break;
                    }
                }

                return res;
            }
        }

        public final PdfServiceStatus getStatus() {
            return status;
        }

        public final void setStatus(PdfServiceStatus status) {
            this.status = status;
        }

        public final String getPdfData() {
            return pdfData;
        }

        public final void setPdfData(String pdfData) {
            this.pdfData = pdfData;
        }

        private PdfServiceStatus status = PdfServiceStatus.SUCCESS;
        private String pdfData;

        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

    PdfWrapper downloadDocument(String accountNumber, String documentId, String queryType) throws ServiceException;
}
