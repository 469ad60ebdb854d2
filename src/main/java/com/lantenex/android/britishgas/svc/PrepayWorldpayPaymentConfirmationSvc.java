package com.lantenex.android.britishgas.svc;

/**
 * Bound service that confirms a prepay card payment; clients bind to it by this name and call no
 * operations on it.
 */
public interface PrepayWorldpayPaymentConfirmationSvc {
}
