/*
 * Carries the options for a vend: two settable booleans (smsOn and halfHourly), a mobile number, a
 * cpNumber string and two change markers. Every field starts as false or null. The markers have a
 * mark method and no setter, so once a caller marks a change, the same instance reports it for as
 * long as it lives. Callers that need a clean state must create a new instance.
 */
package com.lantenex.android.britishgas.prepay.topup.dto;

/**
 * smsChanged and meterReadChanged can only be switched on, never cleared. smsOn and halfHourly can
 * be set either way.
 */
public final class VendStatusFlags {
    private boolean smsChanged;

    private boolean smsOn;

    private boolean meterReadChanged;

    private boolean halfHourly;

    private String mobileNumber;

    private String cpNumber;

    public String getCpNumber() {
        return cpNumber;
    }

    public void setCpNumber(final String cpNumber) {
        this.cpNumber = cpNumber;
    }

    public boolean isSmsChanged() {
        return smsChanged;
    }

    public void markSmsChanged() {
        this.smsChanged = true;
    }

    public boolean isSmsOn() {
        return smsOn;
    }

    public void setSmsOn(final boolean smsOn) {
        this.smsOn = smsOn;
    }

    public boolean isMeterReadChanged() {
        return meterReadChanged;
    }

    public void markMeterReadChanged() {
        this.meterReadChanged = true;
    }

    public boolean isHalfHourly() {
        return halfHourly;
    }

    public void setHalfHourly(final boolean halfHourly) {
        this.halfHourly = halfHourly;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(final String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
