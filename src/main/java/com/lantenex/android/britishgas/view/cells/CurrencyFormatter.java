/*
 * Formats a double with whichever DecimalFormat the caller passes, one call at a time under a
 * class-level lock.
 */
package com.lantenex.android.britishgas.view.cells;

import java.text.DecimalFormat;

public final class CurrencyFormatter
{

    private static DecimalFormat formatter = new DecimalFormat();

    static
    {
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
    }

    /**
     * Synchronized on the class, because DecimalFormat instances are not thread-safe when shared.
     */
    public synchronized static String format( DecimalFormat dformatter, double value )
    {
        return dformatter.format( value );
    }
}
