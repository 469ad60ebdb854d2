/*
 * Collects the result of a vend transaction. It holds separate error texts for the SMS setting,
 * the mobile number and the meter reading, plus a general error text, an integer status and an
 * account number. It is a plain mutable bean with no checks: strings stay null and status stays 0
 * until set, and any field may be overwritten. Nothing in the class ties the status to the texts,
 * so callers read whichever fields they need.
 */
package com.lantenex.android.britishgas.prepay.topup.dto;

public final class VendTransactionDetails {
    private String smsErrorText;

    private String mobileNumberErrorText;

    private String meterReadErrorText;

    private String errorText;

    private int status;

    private String accountNumber;

    public String getSmsErrorText() {
        return smsErrorText;
    }

    public void setSmsErrorText(final String smsErrorText) {
        this.smsErrorText = smsErrorText;
    }

    public String getMobileNumberErrorText() {
        return mobileNumberErrorText;
    }

    public void setMobileNumberErrorText(final String mobileNumberErrorText) {
        this.mobileNumberErrorText = mobileNumberErrorText;
    }

    public String getMeterReadErrorText() {
        return meterReadErrorText;
    }

    public void setMeterReadErrorText(final String meterReadErrorText) {
        this.meterReadErrorText = meterReadErrorText;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(final String errorText) {
        this.errorText = errorText;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(final String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
