/*
 * Mutable value holding one screen of a meter read journey: the meter it is for, its title and
 * icon, the dial count, and the stored reading padded to that count. The constructors normalise
 * digits and reading, and copy rebuilds a step through the same constructor while keeping the
 * defaulted flag.
 */
package com.lantenex.android.britishgas.meterread;

import com.lantenex.android.britishgas.providers.Cursors;

public final class MeterReadJourneyStep {
    public int version;
    public Cursors.AccountType accountType;
    public MeterType meterType;
    public String title;
    public int digits;
    public int iconResId;
    /**
     * True when the constructor replaced a non-positive digit count with six.
     */
    public boolean defaulted = false;
    public String reading = null;
    /**
     * Neither constructor sets this, and copy does not carry it over.
     */
    public String enteredReading = null;

    public enum MeterType {
            NONE, DAY, EVENING, NIGHT;
    }

    public MeterReadJourneyStep(Cursors.AccountType accountType, MeterType meterType,
            String title, int iconResId) {
        // Version 1, nine digits and no reading, so the reading becomes nine zeros.
        this(1, accountType, meterType, title, iconResId, 9,
                null);
    }

    public MeterReadJourneyStep(int version, Cursors.AccountType accountType, MeterType meterType,
            String title, int iconResId, int digits, String reading) {
        // Example: digits 5 with reading "123" gives "00123"; "1234567" is too long, is dropped
        // and becomes "00000"; digits 0 becomes 6 and sets defaulted.
        if (digits <= 0) {
            digits = 6;
            defaulted = true;
        }
        if (reading == null) {
            reading = "";
        }
        if (reading.length() > digits) {
            reading = "";
        }
        while (reading.length() < digits) {
            reading = "0" + reading;
        }
        this.version = version;
        this.accountType = accountType;
        this.meterType = meterType;
        this.title = title;
        this.iconResId = iconResId;
        this.digits = digits;
        this.reading = reading;
    }

    public final MeterReadJourneyStep copy() {
        final MeterReadJourneyStep copy =
                new MeterReadJourneyStep(version, accountType, meterType, title, iconResId,
                        digits, reading);
        // Set after construction because the copy's digits are already positive, so its
        // constructor never sets defaulted itself.
        copy.defaulted = this.defaulted;
        return copy;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Returns copy() without calling super.clone, so this succeeds even though the class does
        // not implement Cloneable.
        return copy();
    }

}
