/*
 * Checked exception, extending Throwable directly, for card details missing from the session.
 */
package com.lantenex.android.britishgas.payment;

public class CardDetailsNotInSessionException extends Throwable {

    private static final long serialVersionUID = 1L;

    public CardDetailsNotInSessionException() {
        super("These card details have expired");
    }

}
