/*
 * Shows the electricity top-up history for the account and smart card number passed in the
 * fragment arguments, as a table where tapping an entry's date reveals its top-up code.
 * onCreateView logs the page view, then shows a clear screen with an error message if the account
 * has one; otherwise it copies the cursor's rows into historyRows and builds one visible row plus
 * one hidden detail row per entry. onClick later reads historyRows and rootView, which both stay
 * null on the error path. context is set in onAttach, which must run before onCreateView.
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
import android.view.View.OnClickListener;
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
 * History Screen for PPMATE
 */
public class ElecTopupHistoryFragment extends Fragment implements OnClickListener {

	private TableLayout historyTable;

	/**
	 * One map per history entry, in cursor order, with the keys Date, Time, Channel, Amount and
	 * VendCode; its size n drives the id ranges used by buildHistoryTable and onClick.
	 */
	List<HashMap<String, String>> historyRows;

	/**
	 * Reused for each cursor row; a new map is made on every pass, so the maps already added to
	 * historyRows are not overwritten.
	 */
	HashMap<String, String> currentRow;

	private String smartCardNumber;
	private Context context;
	private View rootView;
	private TextView errorView;
	private String ucrn;
	private int accountId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		String historyOmniture = getString(R.string.meter_topup_history_screen) + " Electricity";
		// context comes from onAttach, so it is already set when the page view is tracked here.
		OmnitureTracker.trackPage(context,historyOmniture, getString(R.string.prepay_smart_app_area));

		accountId = getArguments().getInt("elecAccountId");
		smartCardNumber = getArguments().getString("elecScn");

		// Any non-empty text returned here means the account has an error to show, so history
		// loading is skipped entirely and historyTable and rootView are left unset.
		String scnErrorText = AccountHelper.getSmartPrepayDetail(context, accountId);
		TestLog.debug("ElecTopupHistoryFragment", " scnErrorText : " + scnErrorText);
		if ((scnErrorText != null) && (scnErrorText.length() > 0)) {
			View clearscreen = inflater.inflate(R.layout.topup_clear_screen_layout, container,
					false);
			errorView = (TextView) clearscreen.findViewById(R.id.errorMessage);
			errorView.setText(scnErrorText);          // set the  error Message.
			return clearscreen;
		}

		TestLog.debug("ElecTopupHistoryFragment", " Account Id : " + accountId);
		ucrn = AccountHelper.getAccountUcrn(context, accountId);
		TestLog.debug("ElecTopupHistoryFragment", " ucrn : " + ucrn);


		rootView = inflater.inflate(R.layout.ppmate_topup_history_fragment_layout, container,
				false);
		historyTable = (TableLayout) rootView.findViewById(R.id.topup_history);

		// Loading must come first, because buildHistoryTable reads the historyRows list that
		// loadHistoryRows creates.
		loadHistoryRows();
		buildHistoryTable();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TestLog.debug("ElecTopupHistoryFragment", " Activity Created ");
	}

	@Override
	public void onResume() {
		super.onResume();
		TestLog.debug("ElecTopupHistoryFragment", " Resume ");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the activity as the Context for the helper queries and for every view built in
		// buildHistoryTable.
		context = activity;
		TestLog.debug("ElecTopupHistoryFragment", " Attach ");
	}


	private void loadHistoryRows() {
		Cursor cursor;
		// A fresh list is made on every load, so an empty cursor leaves an empty list rather than
		// null and the table simply gets no rows.
		historyRows = new ArrayList<HashMap<String, String>>();

		TestLog.debug("ElecTopupHistoryFragment", " Smart card number : " + smartCardNumber);

		cursor = AccountHelper.getTopupHistoryCursor(context, smartCardNumber);
		TestLog.debug("ElecTopupHistoryFragment", " Count of cursor is : " + cursor.getCount());

		if (cursor.moveToFirst()) {
			do {
				currentRow = new HashMap<String, String>();

				// The column indexes are fixed by position: 3 is date, 4 is time, 5 is amount, 6
				// is channel and 7 is the vend code.
				String date = cursor.getString(3);
				currentRow.put("Date", date);
				String time = cursor.getString(4);
				currentRow.put("Time", time);
				String channel = cursor.getString(6);
				currentRow.put("Channel", channel);
				String amount = cursor.getString(5);
				currentRow.put("Amount", amount);
				String vendCode = cursor.getString(7);
				currentRow.put("VendCode", vendCode);

				TestLog.debug("ElecTopupHistoryFragment", " Date : " + date + " Position of cursor is : "
						+ cursor.getPosition());
				TestLog.debug("ElecTopupHistoryFragment", " Time : " + time + " Position of cursor is : "
						+ cursor.getPosition());
				TestLog.debug("ElecTopupHistoryFragment", " Channel : " + channel + " Position of cursor is : "
						+ cursor.getPosition());
				TestLog.debug("ElecTopupHistoryFragment", " Amount : " + amount + " Position of cursor is : "
						+ cursor.getPosition());

				// Positions run 0, 1, 2 and so on as the cursor advances, so each insert lands at
				// the end of the list and keeps the cursor order.
				historyRows.add(cursor.getPosition(),currentRow);
			} while (cursor.moveToNext());
		}
		TestLog.debug("", " Item list size is : " + historyRows.size());
		if (cursor != null) {
			cursor.close();
		}


	}

	@SuppressLint("NewApi")
	private void buildHistoryTable() {

		// The amount pattern comes from a string resource, so the number of decimal places is set
		// there and not in this code.
		final DecimalFormat amountFormat = new DecimalFormat(getString(R.string.prepay_decimal_format));

		if (historyRows != null) {

			for (int i = 0; i < historyRows.size(); i++) {

				TableRow row = new TableRow(context);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(params);
				// The four cell weights set below are 0.25, 0.15, 0.35 and 0.25, which add up to
				// this sum of 1.
				row.setWeightSum(1);
				// Row index 0 is odd and row index 1 is even. onClick gives a collapsed date cell
				// its right-stroke background back.
				if ((i + 1) % 2 == 0) {
					row.setBackgroundResource(R.drawable.table_row_even);
				} else {
					row.setBackgroundResource(R.drawable.table_row_odd);
				}

				final HashMap<String, String> rowData = historyRows.get(i);

				// add date column here
				TextView dateText = new TextView(context);
				// The id scheme is: date cell i + 1, detail row i + 1 + n, code text i + 1 + 2n,
				// where n is the number of rows. onClick finds the detail row and code text by
				// adding n and 2n to the clicked id, so the three ranges stay apart.
				dateText.setId(i + 1);
				dateText.setOnClickListener(this);
				dateText.setBackgroundResource(R.drawable.table_row_text_right_stroke);
				dateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topup_history_right_arrow, 0, 0, 0);
				
				// Gravity.START is used from Honeycomb onward; older versions fall back to LEFT.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dateText.setGravity(Gravity.START);
				} else {
					dateText.setGravity(Gravity.LEFT);
				}
				dateText.setTextColor(Color.parseColor("#323232"));
				// The leading space pads the date away from the arrow drawable on its left.
				dateText.setText(" " + rowData.get("Date").toString());
				dateText.setPadding(0, 40, 0, 40);

				// add time column here
				TextView timeText = new TextView(context);
				timeText.setBackgroundResource(R.drawable.table_row_text_right_stroke);
				timeText.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				timeText.setTextColor(Color.parseColor("#323232"));
				timeText.setText(rowData.get("Time").toString());
				timeText.setPadding(0, 40, 0, 40);

				// add channel column here
				TextView chanelText = new TextView(context);
				// The maximum channel length is read from a string resource and parsed as an int,
				// so that resource must hold a plain integer.
				String channelValue = Formats.truncateWithEllipsis(rowData.get("Channel").toString(),Integer.parseInt(getString(R.string.max_length_vend_channel)));
				chanelText.setBackgroundResource(R.drawable.table_row_text_right_stroke);
				chanelText.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				chanelText.setTextColor(Color.parseColor("#323232"));
				chanelText.setText(channelValue);
				chanelText.setPadding(0, 40, 0, 40);

				// add amount column here
				TextView amountText = new TextView(context);
				amountText.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				amountText.setTextColor(Color.parseColor("#323232"));
				// The amount string is parsed as a float and shown after a pound sign; a value
				// that is not numeric makes parseFloat throw.
				amountText.setText("\u00A3"
						+ amountFormat.format(Float.parseFloat(rowData.get("Amount").toString())));
				amountText.setPadding(0, 40, 0, 40);

				row.addView(dateText);
				row.addView(timeText);
				row.addView(chanelText);
				row.addView(amountText);

				// The cells get their TableRow.LayoutParams only when they are added to the row,
				// so the weights can be set only after the addView calls above.
				TableRow.LayoutParams layoutParam = (TableRow.LayoutParams) dateText.getLayoutParams();
				layoutParam.weight = 0.25f;
				dateText.setLayoutParams(layoutParam);

				layoutParam = (TableRow.LayoutParams) timeText.getLayoutParams();
				layoutParam.weight = 0.15f;
				timeText.setLayoutParams(layoutParam);

				layoutParam = (TableRow.LayoutParams) chanelText.getLayoutParams();
				layoutParam.weight = 0.35f;
				chanelText.setLayoutParams(layoutParam);

				layoutParam = (TableRow.LayoutParams) amountText.getLayoutParams();
				layoutParam.weight = 0.25f;
				amountText.setLayoutParams(layoutParam);

				TableRow row2 = new TableRow(context);
				// getColor(int, Theme) is used from Marshmallow onward and the single-argument
				// form on older versions; the same split appears for every colour lookup below.
				if(CommonUtils.isPreMarshmallow()){
					row2.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
				}else {
					row2.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
				}



				// The detail row starts hidden and is only shown by onClick.
				row2.setVisibility(View.GONE);
				row2.setId(i + 1 + historyRows.size());

				TextView codeText = new TextView(context);
				// For example, with n = 3 the first entry gets date cell 1, detail row 4 and code
				// text 7.
				codeText.setId(i + 1 + 2 * historyRows.size());
				codeText.setSingleLine();
				codeText.setPadding(5, 25, 5, 25);

				if(CommonUtils.isPreMarshmallow()){
					codeText.setTextColor(getResources().getColor(R.color.tab_selection_color));
					codeText.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
				}else {
					codeText.setTextColor(getResources().getColor(R.color.tab_selection_color, null));
					codeText.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
				}

				codeText.setText(" Top Up Code: " + rowData.get("VendCode").toString());
				row2.addView(codeText);
				TableRow.LayoutParams para = (TableRow.LayoutParams) codeText.getLayoutParams();
				// A span of 4 lets the code text stretch across all four columns of the row above.
				para.span = 4;
				codeText.setLayoutParams(para);

				// The detail row is added right after its entry row, so it opens directly beneath
				// the date that was tapped.
				historyTable.addView(row);
				historyTable.addView(row2);
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {

		int id = v.getId();
		// Only date cells have ids from 1 to n, so clicks from other views are ignored.
		if((id>0)&&(id<=historyRows.size())){
			TextView txt_date = (TextView) rootView.findViewById(id);
			// With n = 3, tapping date id 2 looks up detail row 5 here and code text 8 below.
			TableRow txt_row = (TableRow) rootView.findViewById(id + historyRows.size());

			// Expanding turns the date cell blue with a down arrow. Collapsing brings back the
			// right arrow, the dark text and the cell's right-stroke background.
			if (txt_row.getVisibility() == View.GONE) {
				txt_row.setVisibility(View.VISIBLE);
				rootView.findViewById(id + 2 * historyRows.size()).setVisibility(View.VISIBLE);
				txt_date.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow_white, 0, 0, 0);
				if(CommonUtils.isPreMarshmallow()){
					txt_date.setTextColor(getResources().getColor(R.color.tab_selection_color));
					txt_date.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue));
				}else {
					txt_date.setTextColor(getResources().getColor(R.color.tab_selection_color, null));
					txt_date.setBackgroundColor(getResources().getColor(R.color.top_up_history_selection_blue, null));
				}
			} else {
				rootView.findViewById(id + 2 * historyRows.size()).setVisibility(View.GONE);
				txt_row.setVisibility(View.GONE);
				txt_date.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topup_history_right_arrow, 0, 0, 0);
				txt_date.setTextColor(Color.parseColor("#323232"));
				txt_date.setBackgroundResource(R.drawable.table_row_text_right_stroke);
			}
		}



	}

}
