/*
 * Checked exception, extending Throwable directly, for card details that have expired.
 */
package com.lantenex.android.britishgas.payment;

public class CardDetailsExpiredException extends Throwable {

    private static final long serialVersionUID = 1L;

    public CardDetailsExpiredException() {
        super("These card details have expired");
    }
}
