/*
 * Gives payment-history rows alternating background colours. After the base adapter binds the
 * cursor values, the row position modulo the colour table length picks a colour, which is applied
 * to each of the row's four column layouts.
 */
package com.lantenex.android.britishgas.accounts.history;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.lantenex.android.britishgas.R;

/**
 * Adapter to handle the switch between colours on payment history rows.
 */

public final class AccountHistoryCursorAdapter extends SimpleCursorAdapter
{

    public AccountHistoryCursorAdapter(Context context, Cursor cursor, String[] txtIds, int[] redIds)
    {
        super(context, R.layout.account_history_cell, cursor, txtIds, redIds);
    }

    /**
     * Index 0 is used for even positions and index 1 for odd ones; position 3, for example, gives
     * 3 % 2 = 1, which is grey.
     */
    private int[] rowColors = new int[] { R.color.white, R.color.table_row_grey };

    @Override
    public final View getView(int cellNumber, View view, ViewGroup viewGroup)
    {
    	// The base adapter inflates or reuses the row and binds the text first, so colouring
    	// always happens after binding.
    	View row = super.getView(cellNumber, view, viewGroup);
        int nextColour = cellNumber % rowColors.length;
        ((LinearLayout) row.findViewById(R.id.dateTypeLayout)).setBackgroundResource(rowColors[nextColour]);
        ((LinearLayout) row.findViewById(R.id.debitsLayout)).setBackgroundResource(rowColors[nextColour]);
        ((LinearLayout) row.findViewById(R.id.creditsLayout)).setBackgroundResource(rowColors[nextColour]);
        ((LinearLayout) row.findViewById(R.id.balanceLayout)).setBackgroundResource(rowColors[nextColour]);

        return row;
    }

}
