/*
 * Binds rows of a tariff cursor to list cells in one of two layouts fixed at construction: the
 * full tariff layout, or the combined cell when the adapter is compact or tariffs are hidden. In
 * the combined cell, a TariffDetails JSON in column 8 with more than one entry fills a day/night
 * pair from its TariffName, TariffUsage and TariffCost keys. Otherwise, columns 4 and 5 are
 * formatted into single reading and value views. Backgrounds alternate white and grey by cursor
 * position, and the date binding follows the showDate flag given at construction.
 */
package com.lantenex.android.britishgas.accounts.consumption;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.component.ConsumptionCursorAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TariffCellAdapter extends ConsumptionCursorAdapter {
	
	private LayoutInflater 	inflater;

	public final int doubleCellLayout 	= R.layout.consumption_double_cell;
	public final int singleCellLayout 	= R.layout.consumption_single_cell;
	public final int doubleLayout 		= R.layout.consumption_double;
	public final int combinedCellLayout = R.layout.consumption_double_combined_cell;
	
	/**
	 * Picked by cursor position modulo 2: even rows are white and odd rows grey.
	 */
	private int[] rowColors;
	
	//Color Alternation.
	{
		rowColors = new int[]{R.color.white, R.color.table_row_grey};
	}
	
	private boolean compact = false;
	private boolean showTariffs = true;
	private boolean showDate = false;
	/**
	 * Recomputed for every row in bindView; the initial 0 matches the fallback in
	 * countTariffDetails.
	 */
	private int tariffCount = 0;
	
	/**
	 * compact and typeTariffs together decide, for the adapter's whole lifetime, which layout
	 * newView inflates.
	 */
	public TariffCellAdapter(Context context, Cursor cursor, boolean compact, boolean pShowDate, boolean typeTariffs) {
		super(context, cursor);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.compact = compact;
		this.showDate = pShowDate;
		this.showTariffs = typeTariffs;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		
		// A recycled view may come from a row with a different number of tariffs, so the count is
		// taken again here.
		tariffCount = countTariffDetails(cursor);
		
		// Mirrors the newView test, so this branch is only reached with a view inflated from
		// doubleLayout.
		if (!compact && showTariffs) {
			// Column 8 is the tariff JSON; the trailing 4 and 5 are the columns the single branch
			// formats into reading and value.
			bindTariffLayout(context, cursor, view, showDate, false, 6, 6, 8, "TariffName", "TariffUsage", "TariffCost", 4, 5);

			//Note, the background needs to be set on the the layout itself, not the contents.
			final int rowColourSelect = cursor.getPosition() % rowColors.length;
			// Only tariffLayout gets the row colour in this layout.
			view.findViewById(R.id.tariffLayout).setBackgroundResource(rowColors[rowColourSelect]);
		}
		else {
			
			// Zero or one TariffDetails entry falls through to the single reading/value layout.
			if (tariffCount > 1) {
				
				view.findViewById(R.id.reading).setVisibility(View.GONE);
				view.findViewById(R.id.value).setVisibility(View.GONE);							
				// Visibility is set both ways in each branch so a reused view never keeps the
				// layout of its previous row.
				view.findViewById(R.id.dayNightReadingLayout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.dayNightValueLayout).setVisibility(View.VISIBLE);
								
				bindDate(cursor, view, showDate);				
				bindEstimatedYear(cursor, view);	
				
				bindTariffDayNight(context, cursor, view, 8, R.id.dayReading, R.id.nightReading, "TariffName", "TariffUsage");				
				bindTariffDayNight(context, cursor, view, 8, R.id.dayValue, R.id.nightValue, "TariffName", "TariffCost");		
				
				// Example: position 4 gives 4 % 2 = 0, so the row is white.
				final int rowColourSelect = cursor.getPosition() % rowColors.length;				
				view.findViewById(R.id.dateEstimatedLayout).setBackgroundResource(rowColors[rowColourSelect]);
				view.findViewById(R.id.dayNightReadingLayout).setBackgroundResource(rowColors[rowColourSelect]);
				view.findViewById(R.id.dayNightValueLayout).setBackgroundResource(rowColors[rowColourSelect]);
			}
			else {
			
				view.findViewById(R.id.reading).setVisibility(View.VISIBLE);
				view.findViewById(R.id.value).setVisibility(View.VISIBLE);							
				view.findViewById(R.id.dayNightReadingLayout).setVisibility(View.GONE);
				view.findViewById(R.id.dayNightValueLayout).setVisibility(View.GONE);
				
				bindDate(cursor, view, showDate);				
				bindEstimatedYear(cursor, view);		
				// Single-tariff rows show columns 4 and 5 directly instead of reading entries from
				// the JSON.
				bindFormattedDouble(cursor, view, 4, R.id.reading);					
				bindFormattedDouble(cursor, view, 5,  R.id.value);
				
				final int rowColourSelect = cursor.getPosition() % rowColors.length;
				
				//date and estimated always have the background set on the whole row, irrespective of the layout,
				view.findViewById(R.id.dateEstimatedLayout).setBackgroundResource(rowColors[rowColourSelect]);
				
				//reading and value have the background set on them.
				view.findViewById(R.id.reading).setBackgroundResource(rowColors[rowColourSelect]);
				view.findViewById(R.id.value).setBackgroundResource(rowColors[rowColourSelect]);				
			}		
		}	
			
	}
	
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View newView = null;
		// Every row of one adapter uses the same layout; the single or day/night variant is chosen
		// per row in bindView.
		if (compact || !showTariffs) {
			newView = inflater.inflate(combinedCellLayout, parent, false);
		}
		else {
			newView = inflater.inflate(doubleLayout, parent, false);
		}	
		return newView;
	}	

	/**
	 * Returns 0 when column 8 is null or empty, is not a JSON object, or lacks a TariffDetails
	 * array, so such rows take the single layout just as a one-entry array does. Exceptions are
	 * printed only while isTesting() is true.
	 */
	private static int countTariffDetails(Cursor cursor) {
		int tariffCount = 0;		
		
		String tariffDetailsText = cursor.getString(8);
		if (tariffDetailsText != null && tariffDetailsText.length() > 0) {			
			try {
				JSONObject tariffDetailsActual = new JSONObject(tariffDetailsText);			
				JSONArray tariffDetails = tariffDetailsActual.getJSONArray("TariffDetails");				
				tariffCount = tariffDetails.length();
			} catch (JSONException e) {
				if (BritishGasApplication.isTesting()) {
					e.printStackTrace();
				}
			}
		}
		
		return tariffCount;
	}
}
