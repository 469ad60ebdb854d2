/*
 * Shows a gas prepay meter's top-up history as a table whose rows expand on tap. onCreateView
 * reads an account id and smart card number from the fragment arguments. If the account has a
 * non-empty error detail, that text is shown on an error layout instead. Otherwise
 * loadTopupEntries copies each cursor row into a map of Date, Time, Channel, Amount and VendCode,
 * and buildTable turns each map into a visible four-cell row followed by a hidden row holding the
 * top-up code. onClick toggles the hidden row by id arithmetic, and every step relies on context
 * having been set in onAttach first.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own click listener for the date cells. onClick depends on rootView and
 * topupEntries still matching what buildTable drew, because every lookup id is an offset from
 * topupEntries.size().
 */
public class GasTopupHistoryFragment extends Fragment implements View.OnClickListener{

    private TableLayout historyTable;
    List<String> rowKeys;
    HashMap<String,List<String>> rowGroups;
    /**
     * Scratch map for the cursor row being read in loadTopupEntries. buildTable declares a local
     * of the same name, so the table reads from topupEntries, not from this field.
     */
    HashMap<String, String> currentEntry;
    private String ucrn;
    private TextView errorView;
    private int gasAccountId;
    private String smartCardNumber;
    private Context context;
    private View rootView;
    /**
     * One map per history entry, in cursor order; the entry at index k owns the view ids k+1,
     * k+1+n and k+1+2n.
     */
    List<HashMap<String, String>> topupEntries;

    private static final String TAG = "GasTopupHistoryFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      super.onCreateView(inflater, container, savedInstanceState);

      // The page name is the history screen string followed by " Gas".
      String prepayPageName = getString(R.string.meter_topup_history_screen)+" Gas";
      OmnitureTracker.trackPage(context, prepayPageName, getString(R.string.prepay_smart_app_area));

      // The arguments must carry an int under "gasAccountId" and a String under "gasScn"; a
      // missing int comes back as Bundle's default of 0.
      gasAccountId = this.getArguments().getInt("gasAccountId");
      smartCardNumber = this.getArguments().getString("gasScn");
      TestLog.debug(TAG, " Account Id : " + gasAccountId);

      // A non-null, non-empty result is treated as a message for the user; null or an empty string
      // lets the history screen load.
      String scnErrorText = AccountHelper.getSmartPrepayDetail(context, gasAccountId);
      TestLog.debug(TAG," scnErrorText : "+scnErrorText);
      if(scnErrorText !=null && scnErrorText.length()>0){
        // This path returns before rootView, historyTable and topupEntries are set. No date cell
        // gets a listener here, so onClick is never reached for this layout.
        View errorView = inflater.inflate(R.layout.topup_clear_screen_layout, container, false);
        this.errorView = (TextView)errorView.findViewById(R.id.errorMessage);
        this.errorView.setText(scnErrorText);
        return errorView;
      }

      ucrn = AccountHelper.getAccountUcrn(context, gasAccountId);
      TestLog.debug(TAG," ucrn : "+ucrn);

      rootView = inflater.inflate(R.layout.ppmate_topup_history_fragment_layout, container, false);
      historyTable = (TableLayout)rootView.findViewById(R.id.topup_history);
      // loadTopupEntries must run before buildTable, because buildTable draws only what
      // topupEntries holds.
      loadTopupEntries();
        buildTable();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
      super.onActivityCreated(savedInstanceState);
      TestLog.debug(TAG, " Activity Created ");
    }

    @Override
    public void onResume()
    {
      super.onResume();
      TestLog.debug(TAG, " Resume ");
    }

    @Override
    public void onAttach(Activity activity)
    {
      super.onAttach(activity);
      // onAttach runs before onCreateView, so the page tracking, helper and view calls there
      // receive this activity as their context.
      context = activity;
      TestLog.debug(TAG, " Attach ");
    }

    /**
     * Reads the history cursor for the smart card number by column index: 3 is date, 4 time, 5
     * amount, 6 channel and 7 vend code. The lists are recreated on each call, so rebuilding the
     * view does not stack old entries on new ones.
     */
    private void loadTopupEntries(){
      rowKeys = new ArrayList<String>();
      rowGroups = new HashMap<String,List<String>>();
      topupEntries = new ArrayList<HashMap<String,String>>();
      TestLog.debug(TAG, " Smart card number : " + smartCardNumber);
      Cursor transactionHistoryCursor = AccountHelper.getTopupHistoryCursor(context, smartCardNumber);
      TestLog.debug(TAG, " Count of cursor is : " + transactionHistoryCursor.getCount());
        // moveToFirst returns false on an empty cursor, which leaves topupEntries empty;
        // buildTable then adds no rows.
        if (transactionHistoryCursor.moveToFirst()) {
          do {
            currentEntry = new HashMap<String,String>();
            String gasTransactionDate = transactionHistoryCursor.getString(3);
            //add date to current HashMap
            currentEntry.put("Date", gasTransactionDate);
            String gasTransactionTime = transactionHistoryCursor.getString(4);
            //add Time to current HashMap
            currentEntry.put("Time", gasTransactionTime);
            String gasChannel = transactionHistoryCursor.getString(6);
            //add Channel to current HashMap
            currentEntry.put("Channel", gasChannel);
            String gasTransactionAmount = transactionHistoryCursor.getString(5);
            //add Amount to current HashMap
            currentEntry.put("Amount", gasTransactionAmount);
            String gasVendCode = transactionHistoryCursor.getString(7);
            currentEntry.put("VendCode", gasVendCode);
            TestLog.debug(TAG, " Date : " + gasTransactionDate + " Position of cursor is : " + transactionHistoryCursor.getPosition());
            TestLog.debug(TAG, " Time : " + gasTransactionTime + " Position of cursor is : " + transactionHistoryCursor.getPosition());
            TestLog.debug(TAG, " Channel : " + gasChannel + " Position of cursor is : " + transactionHistoryCursor.getPosition());
            TestLog.debug(TAG, " Amount : " + gasTransactionAmount + " Position of cursor is : " + transactionHistoryCursor.getPosition());
              // Cursor positions rise 0, 1, 2… in step with the list size, so inserting at the
              // position is an append. For example, the third row has position 2 and lands at
              // index 2.
              topupEntries.add(transactionHistoryCursor.getPosition(), currentEntry);
          }while(transactionHistoryCursor.moveToNext());
        }
        TestLog.debug("", " Item list size is : " + topupEntries.size());
        if (transactionHistoryCursor != null) {
          // All values have been copied into maps by now, so the cursor can be closed and the
          // table reads only topupEntries.
          transactionHistoryCursor.close();
        }

    }

  @SuppressLint("NewApi")
    private void buildTable() {
        TableRow tableRow;
        TableLayout.LayoutParams tableRowLP;
        TableRow.LayoutParams hoursTextViewLp;
        TableRow.LayoutParams timeTextViewLp;
        TableRow.LayoutParams channelTextViewLp;
      TableRow.LayoutParams amountTextViewLp;
        TextView timeTextView;
        TextView channelTextView;
        HashMap<String, String> currentEntry;
        TextView gasTransactionTextView;
      TextView gasAmountTextView;
        DecimalFormat decimalFormat = new  DecimalFormat(getString(R.string.prepay_decimal_format));
        String gasAmount;
        String gasTransactionDate;
          //Dynamically Generate rows from topup entries
        if(GasTopupHistoryFragment.this.topupEntries!=null){
            // Only build rows when the entries were loaded
            for (int k = 0; k < topupEntries.size(); k++) {
                tableRow = new TableRow(context);
                tableRowLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
                tableRow.setLayoutParams(tableRowLP);
                tableRow.setWeightSum(1);
                // k+1 is the 1-based row number, so the first entry (k=0) gets table_row_odd and
                // the second gets table_row_even.
                if((k+1)%2==0){
                  tableRow.setBackgroundResource(R.drawable.table_row_even);
                }else{
                  tableRow.setBackgroundResource(R.drawable.table_row_odd);
                }
                // Get the HashMap containing the key and values, and work with it
                currentEntry = topupEntries.get(k);
                gasTransactionTextView = new TextView(context);
                // Ids start at 1 rather than 0 because onClick ignores any id of 0 or below.
                gasTransactionTextView.setId(k+1);
                com.appdynamics.eumagent.runtime.c.a(gasTransactionTextView,this);
                gasTransactionTextView.setBackgroundResource(R.drawable.table_row_text_right_stroke);
                gasTransactionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topup_history_right_arrow, 0, 0, 0);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                  gasTransactionTextView.setGravity(Gravity.START);
                }else{
                  gasTransactionTextView.setGravity(Gravity.LEFT);
                }
                  gasTransactionTextView.setTextColor(Color.parseColor("#323232"));
                gasTransactionDate = currentEntry.get("Date");
                // The leading space keeps the date text off the arrow drawable placed on the
                // cell's left.
                gasTransactionTextView.setText(" " + gasTransactionDate.toString());
                gasTransactionTextView.setPadding(0, 40, 0, 40);

                timeTextView = new TextView(context);
                timeTextView.setBackgroundResource(R.drawable.table_row_text_right_stroke);
                timeTextView.setGravity(Gravity.CENTER);
                timeTextView.setTextColor(Color.parseColor("#323232"));
                timeTextView.setText(currentEntry.get("Time").toString());
                timeTextView.setPadding(0, 40, 0, 40);

                channelTextView = new TextView(context);
                String channelString = currentEntry.get("Channel").toString();

             // The length limit is stored as a string resource and parsed here; a non-numeric
             // value would throw NumberFormatException while the table is being built.
             channelString = Formats.truncateWithEllipsis(channelString,
                  Integer.parseInt(getString(R.string.max_length_vend_channel)));

                channelTextView.setBackgroundResource(R.drawable.table_row_text_right_stroke);
                channelTextView.setGravity(Gravity.CENTER);
                channelTextView.setTextColor(Color.parseColor("#323232"));
                channelTextView.setText(channelString);
                channelTextView.setPadding(0,40,0,40);

                gasAmountTextView = new TextView(context);
                gasAmountTextView.setGravity(Gravity.CENTER);
                gasAmountTextView.setTextColor(Color.parseColor("#323232"));
                gasAmount = currentEntry.get("Amount").toString();
                // The stored amount text is parsed as a float, formatted with the prepay decimal
                // pattern and prefixed with a pound sign. Text that does not parse throws
                // NumberFormatException and stops the build.
                gasAmountTextView.setText("\u00A3"+decimalFormat.format(Float.parseFloat(gasAmount)));
                gasAmountTextView.setPadding(0, 40, 0, 40);

                tableRow.addView(gasTransactionTextView);
                tableRow.addView(timeTextView);
                tableRow.addView(channelTextView);
                tableRow.addView(gasAmountTextView);
                // TableRow gives each child TableRow.LayoutParams when it is added, so these casts
                // and weight changes work only after the addView calls above.
                hoursTextViewLp = (TableRow.LayoutParams) gasTransactionTextView.getLayoutParams();
                hoursTextViewLp.weight = 0.25f;
              gasTransactionTextView.setLayoutParams(hoursTextViewLp);
              timeTextViewLp = (TableRow.LayoutParams) timeTextView.getLayoutParams();
                timeTextViewLp.weight = 0.15f;
                timeTextView.setLayoutParams(timeTextViewLp);

              channelTextViewLp = (TableRow.LayoutParams) channelTextView.getLayoutParams();
                channelTextViewLp.weight = 0.35f;
                channelTextView.setLayoutParams(channelTextViewLp);

              amountTextViewLp = (TableRow.LayoutParams) gasAmountTextView.getLayoutParams();
                amountTextViewLp.weight = 0.25f;
              gasAmountTextView.setLayoutParams(amountTextViewLp);

              TableRow gasVendCodeTableRow = new TableRow(context);
                // The two-argument getColor needs API 23. Older devices use the single-argument
                // form, and the NewApi suppression covers the newer call.
                if(CommonUtils.isPreMarshmallow()) {
                    gasVendCodeTableRow.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
                } else {
                    gasVendCodeTableRow.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
                }

                // The code row starts hidden, and only onClick makes it visible.
                gasVendCodeTableRow.setVisibility(View.GONE);
                gasVendCodeTableRow.setId(k+1+topupEntries.size());
                TextView gasTopupCode = new TextView(context);
                // Cell ids tie the three views of entry k together: date cell k+1, vend-code row
                // k+1+n, vend-code text k+1+2n, where n is the number of entries. onClick finds the
                // row and text by adding n and 2n to the tapped id, so these offsets must stay
                // in step with it.
                gasTopupCode.setId((k+1)+2*topupEntries.size());
                gasTopupCode.setSingleLine();
                gasTopupCode.setPadding(5, 25, 5, 25);
                if(CommonUtils.isPreMarshmallow()) {
                    gasTopupCode.setTextColor(getResources().getColor(R.color.tab_selection_color));
                    gasTopupCode.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
                } else {
                    gasTopupCode.setTextColor(getResources().getColor(R.color.tab_selection_color, null));
                    gasTopupCode.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
                }

                gasTopupCode.setText(" Top Up Code: "+currentEntry.get("VendCode").toString());
                gasVendCodeTableRow.addView(gasTopupCode);
                amountTextViewLp = (TableRow.LayoutParams) gasTopupCode.getLayoutParams();
                // Spanning 4 columns lets the code text run under all four cells of the entry row.
                amountTextViewLp.span = 4;
                gasTopupCode.setLayoutParams(amountTextViewLp);
              // Each entry row is added directly before its code row, so an expanded code appears
              // right beneath its entry.
              historyTable.addView(tableRow);
              historyTable.addView(gasVendCodeTableRow);
            }
        }
    }

  /**
   * Expands or collapses the top-up code under a tapped date cell, swapping the arrow and colours
   * to match.
   */
  @Override
  @SuppressLint("NewApi")
    public void onClick(View view) {

    // Date cells have ids 1..n; the vend code row is id + n and its text id + 2n
    int selectedId = view.getId();
    // Only ids 1 to n count as date cells. Ids from n+1 up belong to vend-code rows, so the
    // range must stay in step with those offsets.
    if(selectedId>0&&selectedId<=topupEntries.size()) {
      // With n entries, tapping date id 2 when n is 3 toggles code row 5 and code text 8.
      TextView gasSelectedTransaction = (TextView) rootView.findViewById(selectedId);
      TableRow currentRow = (TableRow) rootView.findViewById(selectedId + topupEntries.size());
      // The code row's current visibility decides the direction. Expanding shows the row and its
      // text, turns the arrow down and gives the date cell the selection colours.
      if (currentRow.getVisibility() == View.GONE) {
        currentRow.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(selectedId + 2*topupEntries.size())).setVisibility(View.VISIBLE);
        gasSelectedTransaction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow_white, 0, 0, 0);
        if(CommonUtils.isPreMarshmallow()) {
          gasSelectedTransaction.setTextColor(getResources().getColor(R.color.tab_selection_color));
          gasSelectedTransaction.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
        } else {
          gasSelectedTransaction.setTextColor(getResources().getColor(R.color.tab_selection_color, null));
          gasSelectedTransaction.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
        }
      } else {
        ((TextView) rootView.findViewById(selectedId + 2*topupEntries.size())).setVisibility(View.GONE);
        currentRow.setVisibility(View.GONE);
        gasSelectedTransaction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topup_history_right_arrow, 0, 0, 0);
        gasSelectedTransaction.setTextColor(Color.parseColor("#323232"));
        gasSelectedTransaction.setBackgroundResource(R.drawable.table_row_text_right_stroke);

      }
    }
    }
}
