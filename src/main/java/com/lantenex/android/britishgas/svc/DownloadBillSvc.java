package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Service interface for downloading bills.
 */

public interface DownloadBillSvc {

	/**
	 * Method to retrieve a wrapped PDF from the back-end.
	 */
	PdfWrapper downloadBill( String accountNumber, String messageId ) throws ServiceException;

	/**
	 * Wrapper for a bean containing the content of the PDF.
	 */
	final class PdfWrapper {
		/**
		 * The default is success, so failure has to be set explicitly with setStatus.
		 */
		private PdfServiceStatus status = PdfServiceStatus.SUCCESS;
		private String content;

		public final PdfServiceStatus getStatus() {
			return status;
		}

		public final void setStatus(PdfServiceStatus value) {
			status = value;
		}

		/**
		 * @param content
		 */
		public final void setContent( String content ) {
			this.content = content;
		}

        public enum PdfServiceStatus {
			SUCCESS(1000),
			FAILED_TO_DOWNLOAD(-6000),
			/**
			 * The same values as EMPTY_FIELDS and INVALID_FIELDS in
			 * AccountRegistrationSvc.RegistrationStatus.
			 */
			MISSING_FIELDS(-1001),
			INVALID_FIELDS(-1002);

			private int code;

			PdfServiceStatus( int code ) {
				this.code = code;
			}

			/**
			 * Parses the status code and returns its status, or {@link #FAILED_TO_DOWNLOAD} if none matches.
			 */
			public static PdfServiceStatus fromCode(String statusCode ) {
				// parseInt throws NumberFormatException for null or non-numeric input. Only a
				// well-formed number that matches no constant falls back, for example "42" gives
				// FAILED_TO_DOWNLOAD and "-1002" gives INVALID_FIELDS.
				int code = Integer.parseInt( statusCode );
				PdfServiceStatus result = FAILED_TO_DOWNLOAD;
				for( PdfServiceStatus s : values() ) {
					if( code == s.code) {
						result = s;
						break;
					}
				}
				return result;
			}

		}
	}
}
