/*
 * Lets the user pick a month and a year on two Dial widgets, which are built from label arrays
 * passed in the launching intent, and returns the choice as calendar values. onCreateActivity
 * copies the MonthSet and YearSet extras into shared static lists. buildDials then creates one
 * dial per list and preselects the labels given as Month and Year. updateAndClose turns the
 * selected labels into a GregorianCalendar and returns Date, Month, Year and IsDateSet on the same
 * intent. A label that is not an integer counts as no value, and a date with only one part set is
 * refused with a popup.
 */
package com.lantenex.android.britishgas.payment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.component.Dial;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public class CardDatePickerActivity extends BritishGasBaseActivity {
    /**
     * Held statically, so every instance of this activity shares one pair of lists; each
     * onCreateActivity clears and refills them, and updateAndClose maps dial indexes back into
     * them.
     */
    static List<String> monthSet = new Vector<String>();
    static List<String> yearSet = new Vector<String>();
    LinearLayout dialContainer;
    List<Dial>    dials;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.payment_card_date_picker);
        final TextView title = (TextView)findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("Title"));

        dialContainer = (LinearLayout)findViewById(R.id.meterDials);

        // Both array extras are required, since the loops iterate them directly. Label order
        // becomes dial order, so position i on a dial means entry i of the matching list.
        final String[] monthSetRaw = getIntent().getStringArrayExtra("MonthSet");
        CardDatePickerActivity.monthSet.clear();
        for(final String value : monthSetRaw) {
            CardDatePickerActivity.monthSet.add(value);
        }
        final String[] yearSetRaw = getIntent().getStringArrayExtra("YearSet");
        CardDatePickerActivity.yearSet.clear();
        for(final String value : yearSetRaw) {
            CardDatePickerActivity.yearSet.add(value);
        }
        buildDials();
    }

    @Override public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dials are rebuilt so their width follows the new screen shape. The selection is
        // carried over from the old dials.
        final int monthIndex = dials.get(0).getSelectedIndex();
        final int yearIndex = dials.get(1).getSelectedIndex();
        // buildDials first re-applies the intent's Month and Year; the saved indexes set
        // afterwards override that, keeping a choice made before the change.
        buildDials();
        dials.get(0).setSelectedIndex(monthIndex);
        dials.get(1).setSelectedIndex(yearIndex);
    }

    private void buildDials() {
        dialContainer.removeAllViews();
        // A fresh list each time; index 0 is always the month dial and index 1 the year dial,
        // because addDial is called in that order below.
        dials = new ArrayList<Dial>();
        final int heightPixels = getResources().getDisplayMetrics().heightPixels;
        final int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // a quarter of the screen width, reduced further in landscape
        int dialWidth = widthPixels / 4;
        // Example: a 1920 by 1080 landscape screen gives 480, then 192 pixels, while a 1080 by
        // 1920 portrait screen keeps 270.
        if(widthPixels > heightPixels) {
            dialWidth = (int)(dialWidth * 0.4);
        }
        addDial(monthSet, dialWidth);
        addDial(yearSet, dialWidth);

        // Restore default and/or selected values
        final String selectedMonth = getIntent().getStringExtra("Month");
        final String selectedYear = getIntent().getStringExtra("Year");
        // Labels are compared as strings, so a preselection happens only on an exact match such as
        // "03" or the "--" placeholder; with no match or a null extra, the dial keeps its own
        // default position.
        for(int i = 0; i < monthSet.size(); i++) {
            if(monthSet.get(i).equals(selectedMonth)) {
                dials.get(0).setSelectedIndex(i);
                break;
            }
        }
        for(int i = 0; i < yearSet.size(); i++) {
            if(yearSet.get(i).equals(selectedYear)) {
                dials.get(1).setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Both onClick and close finish without setResult, so the caller gets a cancelled result with
     * no data and keeps its current date.
     */
    public void onClick(final View v) {
        finish();
    }

    private void addDial(final List<String> labels, final int w) {
        final Dial dial = new Dial(this);
        dial.setItems(labels);
        dial.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dial.setTargetWidth(w);
        // Clears the view's will-not-draw flag so the dial's own drawing code runs.
        dial.setWillNotDraw(false);
        dials.add(dial);
        dialContainer.addView(dial);
        dialContainer.setPadding(0, 10, 0, 10);
    }

    public void close(final View v) {
        finish();
    }

    public void updateAndClose(final View v) {
        final List<Dial> dials = this.dials;
        final Dial dialM = dials.get(0);
        final Dial dialY = this.dials.get(1);
        // The dial indexes are positions in the static lists, which must still hold the labels the
        // dials were built from.
        final String sm = CardDatePickerActivity.monthSet.get(dialM.getSelectedIndex());
        final String sy = CardDatePickerActivity.yearSet.get(dialY.getSelectedIndex());
        boolean isDateSet = false;

        // Example: month "04" gives calendar month 3 and a day-of-month maximum of 30, returned as
        // Date 30, Month 3 and the parsed year.
        if(Formats.isInteger(sm) && Formats.isInteger(sy)) {
            final GregorianCalendar g = new GregorianCalendar(Formats.parseInteger(sy),
                    Formats.parseInteger(sm) - 1, 1);
            isDateSet = true;
            // Month is returned zero-based, unlike its label. These extras overwrite the string
            // Month and Year this activity was started with.
            getIntent().putExtra("Date", g.getActualMaximum(Calendar.DAY_OF_MONTH));
            getIntent().putExtra("Month", g.get(Calendar.MONTH));
            getIntent().putExtra("Year", g.get(Calendar.YEAR));
        } else if(Formats.isInteger(sm) || Formats.isInteger(sy)) {
            // Exactly one part is a real value and the other a placeholder; the user is asked to
            // complete it and the screen stays open with no result.
            if(!Formats.isInteger(sm))
                PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), this,
                        "Please set the month");
            else
                PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), this,
                        "Please set the year");
            return;
        }

        // Reached when both parts are set, or when both are placeholders; in the latter case
        // IsDateSet stays false and tells the caller to clear its date.
        getIntent().putExtra("IsDateSet", isDateSet);

        // Result code 1001 is returned with the launching intent itself, so the caller also gets
        // back the extras it sent.
        setResult(1001, getIntent());
        finish();
    }
}
