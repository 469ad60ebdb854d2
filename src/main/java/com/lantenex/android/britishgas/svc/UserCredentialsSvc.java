/*
 * Declares three credential recovery calls: a one-time password request, forgotten email and
 * forgotten password. Each has its own result class pairing a status enum with a message. Each
 * status enum maps a numeric code to a constant through a fromCode that returns UNKNOWN when no
 * code matches. Every call declares a plain Exception as well as ServiceException, so callers have
 * to handle both.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

public interface UserCredentialsSvc {

    /**
     * Has no constructor, so status, email, maskedEmail and message all start null. The other two
     * result classes start with UNKNOWN and "".
     */
    public static final class ForgottenEmailResult {
        private ForgottenEmailStatus status;
        private String email;
        /**
         * Can be set but not read back through this class.
         */
        private String maskedEmail;

        public enum ForgottenEmailStatus {
            SUCCESS(5400),
            /**
             * Codes are only unique within this enum. ForgottenPasswordStatus reuses -1001 and
             * -1002 for its own constants.
             */
            EMPTY_FIELDS(-1001),
            INVALID_FIELDS(-1002),
            GET_UCRN_FAILED(-5400),
            INVALID_MATCH_CODE(-5401),
            UCRN_REG_DIFFERENT_BRAND(-5402),
            UCRN_NOT_REGISTERED(-5403),
            UNKNOWN(-1);
            
            int code;

            private ForgottenEmailStatus(int code) {
                this.code = code;
            }

            public final int getCode() {
                return this.code;
            }

            /**
             * Returns the first constant in declaration order whose code matches. For example,
             * -5401 gives INVALID_MATCH_CODE, while 5401 gives UNKNOWN.
             */
            public static ForgottenEmailStatus fromCode(int code) {
                ForgottenEmailStatus status = UNKNOWN;
                for (ForgottenEmailStatus s : values()) {
                    if (s.code == code) {
                        return s;
                    }
                }
                return status;
            }
        }

        public final ForgottenEmailStatus getStatus() {
            return this.status;
        }

        public final void setStatus(ForgottenEmailStatus value) {
            this.status = value;
        }

        public final String getEmail() {
            return this.email;
        }

        public final void setEmail(String value) {
            this.email = value;
        }

        public final void setMaskedEmail(String value) {
            this.maskedEmail = value;
        }

        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

    public static final class OneTimePasswordResult {
        private String message;
        private OneTimePasswordStatus status;

        public enum OneTimePasswordStatus {
            SUCCESS(5000),
            EMPTY_FIELDS(-5001),
            INVALID_FIELDS(-5002),
            NOT_LOGGED_IN(-5011),
            SYSTEM_DB_FAILURE(-5000),
            UNKNOWN(-1);
            
            int code;

            private OneTimePasswordStatus(int code) {
                this.code = code;
            }

            public final int getCode() {
                return this.code;
            }

            /**
             * The lookup works the same way as the other fromCode methods. For example, -5011
             * gives NOT_LOGGED_IN, and any unlisted value gives UNKNOWN.
             */
            public static OneTimePasswordStatus fromCode(int code) {
                OneTimePasswordStatus status = UNKNOWN;
                for (OneTimePasswordStatus s : values()) {
                    if (s.code == code) {
                        return s;
                    }
                }
                return status;
            }
        }

        /**
         * Starts as UNKNOWN with an empty message, so an unfilled result never reads as SUCCESS.
         */
        public OneTimePasswordResult() {
            this.status = OneTimePasswordStatus.UNKNOWN;
            this.message = "";
        }

        public final OneTimePasswordStatus getStatus() {
            return this.status;
        }

        public final void setStatus(OneTimePasswordStatus value) {
            this.status = value;
        }

        public final String getMessage() {
            return this.message;
        }

        public final void setMessage(String value) {
            this.message = value;
        }
    }

    public static final class ForgottenPasswordResult {
        private String message;
        private ForgottenPasswordStatus status;

        public enum ForgottenPasswordStatus {
            SUCCESS(5500),
            EMPTY_EMAIL(-1001),
            INVALID_FIELDS(-1002),
            EMAIL_NOT_REGISTERED(-5501),
            GENERAL_FAILURE(-5500),
            UNKNOWN(-1);
            
            int code;

            private ForgottenPasswordStatus(int code) {
                this.code = code;
            }

            public final int getCode() {
                return this.code;
            }

            /**
             * For example, -5501 gives EMAIL_NOT_REGISTERED, and an unlisted code such as 0 gives
             * UNKNOWN.
             */
            public static ForgottenPasswordStatus fromCode(int code) {
                ForgottenPasswordStatus status = UNKNOWN;
                for (ForgottenPasswordStatus s : values()) {
                    if (s.code == code) {
                        return s;
                    }
                }
                return status;
            }
        }

        /**
         * Starts as UNKNOWN with an empty message, the same as OneTimePasswordResult.
         */
        public ForgottenPasswordResult() {
            this.status = ForgottenPasswordStatus.UNKNOWN;
            this.message = "";
        }

        public final ForgottenPasswordStatus getStatus() {
            return this.status;
        }

        public final void setStatus(ForgottenPasswordStatus value) {
            this.status = value;
        }

        public final String getMessage() {
            return this.message;
        }

        public final void setMessage(String value) {
            this.message = value;
        }
    }

    /**
     * The throws clause includes Exception, so callers have to catch the general case, not just
     * ServiceException.
     */
    OneTimePasswordResult requestOneTimePassword(String emailAddress, String password) throws ServiceException, Exception;

    ForgottenEmailResult forgottenEmail(String accountNumber, String title, String firstName, String lastName) throws ServiceException, Exception;

    ForgottenPasswordResult forgottenPassword(String emailAddress) throws ServiceException, Exception;
}
