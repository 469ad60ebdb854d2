package com.lantenex.android.britishgas.prepay.topup.dto;

/**
 * Confirmed and completed can only be switched on, never cleared. Notified and expired can be set
 * either way.
 */
public final class VendStatusFlags {
    private boolean confirmed;

    private boolean notified;

    private boolean completed;

    private boolean expired;

    private String reference;

    private String note;

    public String getNote() {
        return note;
    }

    /**
     * The parameter is named notes but is stored in the note field.
     */
    public void setNote(final String notes) {
        this.note = notes;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void markConfirmed() {
        this.confirmed = true;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(final boolean notified) {
        this.notified = notified;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        this.completed = true;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(final boolean expired) {
        this.expired = expired;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(final String reference) {
        this.reference = reference;
    }
}
