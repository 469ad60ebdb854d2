/*
 * Builds the points history table from the account's stored transactions. onCreateActivity copies
 * every cursor row for the residential UCRN into rows as maps of points, date, description,
 * additional description and status, closes the cursor, and then calls populateHistoryTable.
 * populateHistoryTable adds two TableRows per entry: a visible summary row and a hidden detail
 * row. Tapping a date cell calls onClick, which finds the matching detail row and text through
 * numeric view ids derived from the entry index, then toggles their visibility and the cell's
 * arrow. The id ranges depend on the size of rows, so rows must not change after the table is
 * built.
 */
package com.lantenex.android.britishgas.nectar;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.NectarAccountUtils;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity class for Nectar Points history
 *
 */
public class NectarPointsHistoryActivity extends BritishGasBaseActivity implements View.OnClickListener {

    /**
     * TableLayout to display data.
     */
    private TableLayout historyTable;

    /**
     * Holds the row data currently being read from the cursor
     */
    HashMap<String, String> currentRow;

    /**
     * List of Hash Map
     */
    List<HashMap<String, String>> rows;

    /**
     * root view
     */
    private View rootView;

    /**
     * Cursor variable
     */
    private Cursor cursor;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        // The layout must be set before the findViewById lookups that follow.
        setContentView(R.layout.nectar_transaction_history_layout);

        // rootView is the view onClick later searches for the numbered cells, rows and texts, so
        // the table has to sit inside it.
        rootView = findViewById(R.id.view);
        historyTable = (TableLayout) findViewById(R.id.nectar_history);

        // A fresh list on each creation keeps entries from an earlier build out of the id
        // arithmetic.
        rows = new ArrayList<HashMap<String, String>>();

        // Rows are queried by the residential UCRN, and columns are then read by position. The
        // cursor's columns 3, 4, 5, 6 and 11 must hold points, date, description, additional
        // description and status, in that order.
        cursor = NectarAccountUtils.queryAccountByFk(NectarPointsHistoryActivity.this, AccountHelper.getResidentialUcrn(NectarPointsHistoryActivity.this));
        TestLog.debug("NectarPointsHistoryActivity", " Count of cursor is : " + cursor.getCount());

        // moveToFirst returns false for an empty result, so no maps are built and the table stays
        // empty.
        if (cursor.moveToFirst()) {
            do {
                // Each row gets its own map. Reusing one map would make every list element point
                // at the last row's values.
                currentRow = new HashMap<String, String>();

                String pointsScored = cursor.getString(3);
                currentRow.put("Points", pointsScored);
                String date = cursor.getString(4);
                currentRow.put("Date", date);
                String description = cursor.getString(5);
                currentRow.put("Description", description);
                String additionalDescription = cursor.getString(6);
                currentRow.put("AdditionalDescription", additionalDescription);
                String status = cursor.getString(11);
                currentRow.put("Status", status);

                // cursor.getPosition() equals the current size of rows on each pass (0, 1, 2, …),
                // so this appends in cursor order.
                rows.add(cursor.getPosition(), currentRow);
            } while (cursor.moveToNext());
        }
        // Closed right after copying, so the table and onClick work only from the maps.
        cursor.close();
        TestLog.debug("", " Item list size is : " + rows.size());

        // Must run after rows is fully filled, because each id depends on the final rows.size().
        populateHistoryTable();
    }

    /**
     * Populating Nectar History table
     */
    @SuppressLint("NewApi")
    private void populateHistoryTable() {

        if (rows != null) {
            // Entry k gets three ids: date cell k+1, hidden detail row n+k+1, detail text 2n+k+1,
            // where n is the number of entries. onClick relies on these offsets of n and 2n.
            for (int k = 0; k < rows.size(); k++) {
                TableRow row = new TableRow(this);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                // A weight sum of 1 lets the cell weights of 0.1, 0.8 and 0.1 set below split the
                // row width in those proportions.
                row.setWeightSum(1f);

                // Setting background colour for the row
                if ((k + 1) % 2 == 0) {
                    row.setBackgroundResource(R.drawable.table_row_even);
                } else {
                    row.setBackgroundResource(R.drawable.table_row_odd);
                }

                // Entries are laid out in list order, so table order follows cursor order.
                HashMap<String, String> historyEntry = rows.get(k);
                // getting the additional description as it is used in
                // many places
                String addDescription = historyEntry.get("AdditionalDescription");

                // Every date cell gets the click listener. Without detail text, onClick finds no
                // id+2n view and does nothing. The arrow only marks cells that have detail.
                TextView dateDescription = new TextView(this);
                // Worked example with 4 entries: entry k=0 gets date id 1, detail row id 5 and
                // detail text id 9; entry k=3 gets 4, 8 and 12.
                dateDescription.setId((k + 1));
                InstrumentationCallbacks.setOnClickListenerCalled(dateDescription, this);
                if (addDescription != null && addDescription.length() > 0) {
                    // The right arrow marks a collapsed entry that has detail. onClick swaps it
                    // for chevron_down when the entry is opened.
                    dateDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topup_history_right_arrow, 0, 0, 0);
                }
                dateDescription.setTextColor(Color.parseColor("#323232"));
                String settlementDate = historyEntry.get("Date").toString();
                // Dashes in the stored date are replaced with spaces before
                // AccountHelper.formatDate parses it.
                String formattedDate = AccountHelper.formatDate(settlementDate.replace("-", " "));
                dateDescription.setText(formattedDate + "");

                TextView description = new TextView(this);
                description.setGravity(Gravity.LEFT);
                description.setTextColor(Color.parseColor("#323232"));
                description.setText(historyEntry.get("Description").toString());
                // The 450-pixel cap with horizontal scrolling off makes long descriptions wrap
                // rather than push the status column aside.
                description.setMaxWidth(450);
                description.setHorizontallyScrolling(false);

                TextView status = new TextView(this);
                status.setGravity(Gravity.CENTER);
                String statusText = historyEntry.get("Status").toString();
                // An empty status falls back to the points value, so the third column shows either
                // the status text or the points scored.
                if (statusText.length() == 0) {
                    statusText = historyEntry.get("Points").toString();
                }
                status.setTextColor(Color.parseColor("#323232"));
                status.setText(statusText);

                row.addView(dateDescription);
                row.addView(description);
                row.addView(status);

                // A child's params become TableRow.LayoutParams only once it has been added to a
                // TableRow. These casts therefore depend on the addView calls above coming first.
                TableRow.LayoutParams params = (TableRow.LayoutParams) dateDescription.getLayoutParams();
                params.weight = (float) 0.1;
                // Each cell gets a 10-pixel left margin; the status cell also gets 10 on the right
                // to keep it off the row edge.
                params.setMargins(10, 0, 0, 0);
                dateDescription.setLayoutParams(params);

                params = (TableRow.LayoutParams) description.getLayoutParams();
                params.weight = (float) 0.8;
                params.setMargins(10, 0, 0, 0);
                description.setLayoutParams(params);

                params = (TableRow.LayoutParams) status.getLayoutParams();
                params.weight = (float) 0.1;
                params.setMargins(10, 0, 10, 0);
                status.setLayoutParams(params);

                TableRow addDescRow = new TableRow(this);
                // getColor(int) is deprecated from API 23, so the two-argument form with a null
                // theme is used there and the old form before.
                if (CommonUtils.isPreMarshmallow()) {
                    addDescRow.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
                } else {
                    addDescRow.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
                }
                // The detail row is added hidden even when there is no additional description, so
                // every entry always occupies two table children.
                addDescRow.setVisibility(View.GONE);
                // For 4 entries, k=2 gets detail row id 7 (2 + 4 + 1), which lies above the date
                // ids 1 to 4 and below the text ids 9 to 12.
                addDescRow.setId(k + rows.size() + 1);

                // Only entries with additional description get the id+2n text view. Its absence is
                // what makes onClick leave other entries alone.
                if (addDescription != null && addDescription.length() > 0) {
                    TextView addDescriptionTextView = new TextView(this);
                    addDescriptionTextView.setId(2 * rows.size() + (k + 1));
                    addDescriptionTextView.setPadding(10, 25, 5, 25);
                    if (CommonUtils.isPreMarshmallow()) {
                        addDescriptionTextView.setTextColor(getResources().getColor(R.color.tab_selection_color));
                        addDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
                    } else {
                        addDescriptionTextView.setTextColor(getResources().getColor(R.color.tab_selection_color, null));
                        addDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
                    }
                    addDescriptionTextView.setText(historyEntry.get("AdditionalDescription").toString());
                    addDescRow.addView(addDescriptionTextView);
                    TableRow.LayoutParams addDescRowparams = (TableRow.LayoutParams) addDescriptionTextView.getLayoutParams();
                    // A span of 3 lets the detail text stretch under all three summary cells.
                    addDescRowparams.span = 3;
                    addDescriptionTextView.setLayoutParams(addDescRowparams);
                }

                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, 40, 0, 40);
                // This replaces the alternating even/odd background chosen earlier, so every
                // summary row ends with this stroked drawable.
                row.setBackgroundResource(R.drawable.table_row_text_right_stroke);
                historyTable.addView(row);
                // The summary row is always followed directly by its detail row, so an expanded
                // detail appears beneath the entry that was tapped.
                historyTable.addView(addDescRow);
            }
        }
    }

    @Override
    protected final void onResumeActivity() {
        // Tracking runs on every resume, not only on creation, so returning to this screen counts
        // as another page view.
        super.onResumeActivity();

        // Omniture Reporting
        OmnitureTracker.trackPage(this, getString(R.string.nectar_points_history_screen),
                getString(R.string.nectar_summary_area));
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onClick(final View v) {
        // if id <= number of entries it is a date description text view else other text
        // view
        int id = v.getId();
        // offset is the entry count n. With n=4, date cell id 3 toggles detail row 7 and detail
        // text 11.
        int offset = rows.size();
        // Only ids 1 to the number of entries are date cells; detail rows and texts use the higher ranges.
        if (id > 0 && id <= offset) {
            // The ids are small integers, and findViewById returns the first match under rootView.
            // This depends on no other view there using ids 1 to 3n.
            TextView description = (TextView) rootView.findViewById(id);
            TableRow addDescriptionView = (TableRow) rootView.findViewById(id + offset);
            // A hidden detail row means the entry is collapsed, so this tap expands it.
            if (addDescriptionView.getVisibility() == View.GONE) {
                // Expanding requires the detail text. Entries without additional description have
                // no such view, so their row stays hidden and the arrow is unchanged.
                if (((TextView) rootView.findViewById(id + 2 * offset)) != null) {
                    addDescriptionView.setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(id + 2 * offset)).setVisibility(View.VISIBLE);
                    description.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chevron_down, 0, 0, 0);
                }
            } else {
                // Collapsing hides both the text and its row and restores the right arrow that
                // populateHistoryTable set.
                if (((TextView) rootView.findViewById(id + 2 * offset)) != null) {
                    ((TextView) rootView.findViewById(id + 2 * offset)).setVisibility(View.GONE);
                    addDescriptionView.setVisibility(View.GONE);
                    description.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topup_history_right_arrow, 0, 0, 0);
                }
            }
        }
    }
}
