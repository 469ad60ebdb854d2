/*
 * Declares two tariff comparison calls that both return a QuoteResult holding a code and a
 * message.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Both comparison calls return QuoteResult and report failures through ServiceException.
 */
public interface TariffQuoteSvc {

    /**
     * code starts at 0 and message starts null. No rule for reading the code as success or failure
     * is given here.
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

    /**
     * Takes the property details as plain ints (pType, beds, occupants, age) alongside the account
     * number and type.
     */
    QuoteResult getComparisonForProperty(String accountNumber, String type, int pType, int beds, int occupants, int age) throws ServiceException;

    /**
     * The save flag is passed through as given, and this interface gives it no further meaning.
     */
    QuoteResult getComparison(String accountNumber, String type, boolean save) throws ServiceException;
}
