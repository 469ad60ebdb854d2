package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Both quote calls return QuoteResult and report failures through ServiceException.
 */
public interface TariffQuoteSvc {

    /**
     * code starts at 0 and message at null until set.
     */
    public static final class QuoteResult {
        private int code;
        private String message;

        public final int getCode() {
            return this.code;
        }

        public final void setCode(int value) {
            this.code = value;
        }

        public final String getMessage() {
            return this.message;
        }

        public final void setMessage(String value) {
            this.message = value;
        }
    }

    QuoteResult getTariffQuote(String first, String second, int third, int fourth, int fifth, int sixth) throws ServiceException;

    QuoteResult getTariffQuoteByFlag(String first, String second, boolean flag) throws ServiceException;
}
