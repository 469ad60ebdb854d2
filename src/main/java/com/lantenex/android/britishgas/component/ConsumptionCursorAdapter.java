/*
 * Gives list adapters over consumption rows shared helpers that read cursor columns and write them
 * into a row view's TextViews. Dates in column 6 become a quarter label for gas or a month name
 * for electricity, and plain numbers are shown with two decimals or rounded to whole units. The
 * tariff helpers parse a JSON object from a text column and walk its TariffDetails array. Each
 * numeric value goes through the shared two-decimal pattern, and the result either fills fixed
 * views or becomes one sub-row per item, with an optional bold total row. A JSON parse error stops
 * the binding at the failing step.
 */
package com.lantenex.android.britishgas.component;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.graph.GraphDates;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.CurrencyFormatter;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ConsumptionCursorAdapter. This is the base cursor adapter with helpers for binding consumption rows.
 */
public abstract class ConsumptionCursorAdapter extends CursorAdapter {

	/**
	 * Two-decimal pattern with at least one integer digit, shared by every formatting helper;
	 * DecimalFormat instances are not thread-safe, so this one suits use from a single thread
	 * only.
	 */
	private DecimalFormat mDftPrice = new DecimalFormat("0.00");

	/**
	 * Instantiates a new base cursor adapter.
	 * 
	 * @param context
	 *            the context
	 * @param cursor
	 *            the cursor
	 */
	public ConsumptionCursorAdapter(final Context context, final Cursor cursor) {
		// The third argument turns on auto-requery, so the adapter requeries its cursor when the
		// cursor's content changes.
		super(context, cursor, true);
	}

	protected static void bindDate(Cursor cursor, View view, boolean isElectricity) {
		// Column 6 holds the row's raw date text, which getQuarterLabel and getMonthName both take
		// as it is stored.
		String date = cursor.getString(6);
		String dispDate;
		if (!isElectricity) {
			dispDate = GraphDates.getQuarterLabel(date);
		} else {
			dispDate = GraphDates.getMonthName(date);
		}
		final TextView tvDate = (TextView) view.findViewById(R.id.date);
		if (tvDate != null) {
			tvDate.setText(dispDate);
		}
	}

	protected static void bindEstimatedYear(Cursor cursor, View view) {
		// The year comes from a GregorianCalendar in the device's default time zone, so it is the
		// calendar year there of the parsed date.
		Date date = GraphDates.parseDate(cursor.getString(6));
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);

		TextView tv = (TextView) view.findViewById(R.id.estimated);
		if (tv != null) {
			tv.setText(Integer.toString(year));
		}
	}

	/**
	 * Reads column idx as a double and shows it in view viewId through the two-decimal pattern.
	 */
	protected final void bindFormattedDouble(final Cursor cursor,
			final View view, final int idx, final int viewId) {
		final double d = cursor.getDouble(idx);
		// The value at column idx is handed to CurrencyFormatter with the shared two-decimal
		// pattern, and the view is skipped quietly when viewId is absent from this row.
		final String price = CurrencyFormatter.format(mDftPrice, d);
		final TextView tv = (TextView) view.findViewById(viewId);
		if (tv != null) {
			tv.setText(price);
		}
	}

	protected static void bindRoundedValue(final Cursor cursor,
			final View view, final int idx, final int viewId) {
		String value = cursor.getString(idx);
		// A null column makes Float.valueOf throw, so null reaches setText; numeric text is
		// rounded half-even to a whole number, so "12.5" gives "12" and "13.5" gives "14".
		try {
			Float floatVal = Float.valueOf(value);
			DecimalFormat f = new DecimalFormat("0");
			value = f.format(floatVal);
		} catch (Exception e) {
			// if the value is not a number, show it unchanged.
		}
		final TextView tv = (TextView) view.findViewById(viewId);
		if (tv != null) {
			tv.setText(value);
		}

	}

	protected final void bindTariffDetails(final Cursor cursor,
			View view, String tariffNameKey, String tariffValueKey) {

		// The tariff JSON is always read from column 5 here, unlike bindTariffDayNight, which
		// takes the column as a parameter.
		int tarrifKeyColumn = 5;
		String stringJson = cursor.getString(tarrifKeyColumn);
		JSONArray tariffArray;
		if (stringJson != null && stringJson.length() > 0) {
			try {
				JSONObject jObj = new JSONObject(stringJson);
				String name = "";
				String price = "";
				tariffArray = jObj.getJSONArray("TariffDetails");
				// Every item writes into the same two views, R.id.reading and R.id.value, so only
				// the last item's name and price stay visible.
				for (int i = 0; i < tariffArray.length(); i++) {
					JSONObject item = tariffArray.getJSONObject(i);
					TestLog.debug("BGCursorListAdapter", " Subitem details : " + item);

					// getString throws JSONException when the item lacks either key, which ends
					// the loop through the catch below.
					name = item.getString(tariffNameKey);
					price = item.getString(tariffValueKey);
					// The text "null" or an empty text marks an absent value and is shown
					// unformatted.
					if(!price.equalsIgnoreCase("null") && price.length() > 0){
					// A price that is not "null", empty or numeric makes Float.valueOf throw
					// NumberFormatException, which is not a JSONException and so passes out of
					// this method.
					float floatValue = Float.valueOf(price);
					price = CurrencyFormatter.format(mDftPrice, floatValue);
					}
					final TextView tv = (TextView) view.findViewById(R.id.reading);
					tv.setText(name);

					final TextView tvPrice = (TextView) view.findViewById(R.id.value);
					tvPrice.setText(price);
				}
				TestLog.debug("BGCursorListAdapter", " ******** Tariff Details ********** : " + stringJson);
			} catch (JSONException e) {
				if (BritishGasApplication.isTesting()) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Column tarrifKeyColumn holds the tariff JSON. Items named day or night (ignoring case) go to
	 * views dayViewId and nightViewId, and other names are skipped.
	 */
	protected final void bindTariffDayNight(Context context,final Cursor cursor,
			View view, int tarrifKeyColumn, int dayViewId, int nightViewId, String tariffNameKey,
			String tariffValueKey) {

		String stringJson = cursor.getString(tarrifKeyColumn);
		JSONArray tariffArray;
		if (stringJson != null && stringJson.length() > 0) {
			try {
				JSONObject jObj = new JSONObject(stringJson);
				String name = "";
				String value = "";
				tariffArray = jObj.getJSONArray("TariffDetails");
				for (int jdx = 0; jdx < tariffArray.length(); jdx++) {
					JSONObject item = tariffArray.getJSONObject(jdx);
					TestLog.debug("BGCursorListAdapter", " Subitem details : " + item);

					name = item.getString(tariffNameKey);
					value = item.getString(tariffValueKey);
					
					// Meter reads ("Read") are shown as given, and so is an absent value (the text
					// "null" or an empty text). Any other value is reformatted to two decimals.
					if(!tariffValueKey.equalsIgnoreCase("Read") && !value.equalsIgnoreCase("null") && value.length() > 0){
					float floatValue = Float.valueOf(value);
					value = CurrencyFormatter.format(mDftPrice, floatValue);
					}
				// Names are matched against the localized day and night strings without case, and
				// a later matching item overwrites an earlier one in the same view.
				if(name.equalsIgnoreCase(context.getResources().getString(R.string.consumption_data_tarrif_name_day))){
					final TextView tvD = (TextView) view.findViewById(dayViewId);
					tvD.setText(value);
				} else if (name.equalsIgnoreCase(context.getResources().getString(R.string.consumption_data_tarrif_name_night))){
					final TextView tvN = (TextView) view.findViewById(nightViewId);
					tvN.setText(value);
				}

				}
				TestLog.debug("BGCursorListAdapter", " ******** Tariff Details ********** : " + stringJson);
			} catch (JSONException e) {
				if (BritishGasApplication.isTesting()) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * tarrifKeyColumn is the JSON column, tarrifDateColumn the date column and tarrifTypeColumn the
	 * type column; usageTotalColumn and costTotalColumn are the total columns. One sub-row is added
	 * per TariffDetails item.
	 */
	protected final void bindTariffLayout(Context context,final Cursor cursor,
			View view, boolean isElectricity, boolean showEstimate, int tarrifDateColumn,
			int tarrifTypeColumn, int tarrifKeyColumn, String tariffNameKey,String tariffUsageKey, String tariffCostKey,int usageTotalColumn, int costTotalColumn) {

		// All three columns are read before any check, so the date and type labels are prepared
		// even when the JSON column is null or empty.
		String stringJson = cursor.getString(tarrifKeyColumn);
		String stringDate = cursor.getString(tarrifDateColumn);
		String stringType=	cursor.getString(tarrifTypeColumn);
		String name = "";
		String usage = "";
		String cost = "";

		// With showEstimate set the date is shown as stored; otherwise gas rows use a quarter
		// label and electricity rows a month name, as in bindDate.
		if(!showEstimate){
			if (!isElectricity) {
				stringDate = GraphDates.getQuarterLabel(stringDate);
			} else {
				stringDate = GraphDates.getMonthName(stringDate);
			}
		}
		
		TestLog.debug("BGCursorListAdapter", " stringDate : " + stringDate + " : stringType : " + stringType);

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.tariffLayout);
		// The adapter may hand back a reused row view, so old sub-rows are cleared first; with no
		// JSON the layout stays empty.
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		JSONArray tariffArray;
		if (stringJson != null && stringJson.length() > 0) {
			try {
				JSONObject jObj = new JSONObject(stringJson);
				tariffArray = jObj.getJSONArray("TariffDetails");
				TestLog.debug("BGCursorListAdapter", " tariffArray length : " + tariffArray.length());
				for (int idx = 0; idx < tariffArray.length(); idx++) {
					JSONObject item = tariffArray.getJSONObject(idx);
					TestLog.debug("BGCursorListAdapter", " Subitem details : " + item);

					// A key missing from an item keeps the value from the previous item, because
					// name, usage and cost are declared outside the loop.
					if(item.has(tariffNameKey)){
					name = item.getString(tariffNameKey);
					}
					if(item.has(tariffUsageKey)){
					usage =item.getString(tariffUsageKey);
					}
					if(item.has(tariffCostKey)){
					cost = item.getString(tariffCostKey);
					}
					// The text "null" or an empty text marks an absent usage or cost and is shown
					// unformatted.
					if(!showEstimate && !usage.equalsIgnoreCase("null") && usage.length() > 0){
					float floatValue = Float.valueOf(usage);
					usage = CurrencyFormatter.format(mDftPrice, floatValue);
					}
					if(!cost.equalsIgnoreCase("null") && cost.length() > 0){
					float floatValue = Float.valueOf(cost);
					cost = CurrencyFormatter.format(mDftPrice, floatValue);
					}	
					// Each item gets its own sub-row, inflated without a parent and then appended
					// to tariffLayout.
					View child = inflater.inflate(R.layout.consumption_sub_items, null);
					TextView dt = (TextView) child.findViewById(R.id.dateEstimatedText);
								
					// The date and type are spread over the first sub-rows. With two or more
					// items, sub-row 0 shows the date and sub-row 1 the type, and any later
					// sub-rows keep the layout's default text. With a single item, both go into
					// sub-row 0 on two lines.
					if(idx==0 && tariffArray.length()>1){
					TestLog.debug("BGCursorListAdapter", " stringDate value : " +idx);
					dt.setText(stringDate);
					dt.setTextSize(10);
					dt.setEllipsize(TextUtils.TruncateAt.END);
					}else if(idx==1){
					TestLog.debug("BGCursorListAdapter", " stringType value : " +idx);
					dt.setText(stringType);
					dt.setTextSize(10);
					dt.setEllipsize(TextUtils.TruncateAt.END);
					}else if(tariffArray.length()<=1){
					dt.setText(stringDate+"\n"+stringType);
						dt.setTextSize(10);
					}
					final TextView tv = (TextView) child.findViewById(R.id.tariffName);
					tv.setText(name);
						tv.setTextSize(10);
						tv.setSingleLine(false);
					final TextView tvUsage = (TextView) child.findViewById(R.id.tariffUsage);
						tvUsage.setText(usage);
						tvUsage.setTextSize(10);
						tv.setSingleLine(false);
					final TextView tvPrice = (TextView) child.findViewById(R.id.tariffCost);
						tvPrice.setText(cost);
						tvPrice.setTextSize(10);
						tv.setSingleLine(false);
					
					layout.addView(child);
				}
				
				/*********** Total *****************/
				if(usageTotalColumn!=0|| costTotalColumn!=0){
					String s1 = cursor.getString(usageTotalColumn);
					String s2 = cursor.getString(costTotalColumn);
								
					View child = inflater.inflate(R.layout.consumption_sub_items, null);
					TextView totalName = (TextView) child.findViewById(R.id.tariffName);
					totalName.setTypeface(null, Typeface.BOLD);
					totalName.setPadding(0,5,0,0);
					totalName.setText("Total");
					TextView total = (TextView) child.findViewById(R.id.tariffUsage);
					total.setTypeface(null, Typeface.BOLD);
					total.setPadding(0,5,0,0);
					total.setText(s1);
					TextView totalPrice = (TextView) child.findViewById(R.id.tariffCost);
					totalPrice.setTypeface(null, Typeface.BOLD);
					totalPrice.setPadding(0,5,0,0);
					totalPrice.setText(s2);
					layout.addView(child);
				}
				
				/*********** Total *****************/
				TestLog.debug("BGCursorListAdapter", " ******** Tariff Details ********** : " + stringJson);
			} catch (JSONException e) {
				if (BritishGasApplication.isTesting()) {
					e.printStackTrace();
				}
			}
		}

	}

}
