/*
 * Binds each row of a consumption cursor to a list cell, using one of two layouts that is fixed
 * when the adapter is built. The full tariff layout is used unless the adapter is compact or
 * registers are hidden; otherwise every row gets the combined cell. In the combined cell, the
 * number of entries in the row's TariffDetails JSON (column 5) chooses between a day/night pair of
 * views and a single reading/value pair. Row backgrounds alternate by cursor position, and newView
 * and bindView test the same flags, so each bound view contains the ids its branch looks up.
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

public final class RegisterCellAdapter extends ConsumptionCursorAdapter {
	
	private LayoutInflater 	inflater;

	public final int doubleCellLayout 	= R.layout.consumption_double_cell;
	public final int singleCellLayout 	= R.layout.consumption_single_cell;
	public final int doubleLayout 		= R.layout.consumption_double;
	public final int combinedCellLayout = R.layout.consumption_double_combined_cell;
	
	/**
	 * Indexed by cursor position modulo the array length, so rows alternate white then grey,
	 * starting with white at position 0.
	 */
	private int[] rowColors;
	
	//Color Alternation.
	{
		rowColors = new int[]{R.color.white, R.color.table_row_grey};
	}
	
	private boolean compact = false;
	private boolean showRegisters = true;
	/**
	 * Overwritten from the current row on every bindView call, so it carries nothing from one row
	 * to the next.
	 */
	private int registerCount = 1;
	
	public RegisterCellAdapter(Context context, Cursor cursor, boolean compact, boolean pShowRegisters) {
		super(context, cursor);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.compact = compact;
		this.showRegisters = pShowRegisters;
	}
		
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {			
		
		// Recounted for each row because a view can be rebound to a row whose JSON holds a
		// different number of entries.
		registerCount = countTariffDetails(cursor);
		
		// This is the negation of the condition in newView, so this branch always receives the
		// view inflated from doubleLayout and the else branch always receives the combined cell.
		if (!compact && showRegisters) {
			// Columns 4, 3 and 5 are the same ones the combined branch binds to date, estimated
			// and the tariff JSON.
			bindTariffLayout(context, cursor, view, false, true, 4, 3, 5, "RegisterName", "Read", "Consumption", 0, 0);

			// Example: position 3 gives 3 % 2 = 1, so the row gets table_row_grey.
			final int rowColourSelect = cursor.getPosition() % rowColors.length;
			
			//Note, the background needs to be set on the the layout itself, not the contents.
			view.findViewById(R.id.dateEstimatedLayout).setBackgroundResource(rowColors[rowColourSelect]);
			view.findViewById(R.id.tariffLayout).setBackgroundResource(rowColors[rowColourSelect]);
		}
		else {
			// Both visibility pairs are set in each branch because a recycled view may still show
			// the layout of an earlier row that had a different count.
			if (registerCount > 1) {
				
				view.findViewById(R.id.reading).setVisibility(View.GONE);
				view.findViewById(R.id.value).setVisibility(View.GONE);							
				view.findViewById(R.id.dayNightReadingLayout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.dayNightValueLayout).setVisibility(View.VISIBLE);
								
				bindRoundedValue(cursor, view, 4, R.id.date);				
				bindRoundedValue(cursor, view, 3, R.id.estimated);	
				
				// Both calls read the JSON in column 5 keyed by RegisterName, filling the day and
				// night views from Read and then from Consumption.
				bindTariffDayNight(context, cursor, view, 5, R.id.dayReading, R.id.nightReading, "RegisterName", "Read");				
				bindTariffDayNight(context, cursor, view, 5, R.id.dayValue, R.id.nightValue, "RegisterName", "Consumption");		
				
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
				
				bindRoundedValue(cursor, view, 4, R.id.date);				
				bindRoundedValue(cursor, view, 3, R.id.estimated);				
				bindTariffDetails(cursor, view, "Read", "Consumption");
				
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
		// Compact or register-less adapters use one layout for every row; bindView then picks the
		// day/night or single variant by toggling visibility.
		if (compact || !showRegisters) {
			newView = inflater.inflate(combinedCellLayout, parent, false);
		}
		else {
			newView = inflater.inflate(doubleLayout, parent, false);
		}	
		return newView;
	}	

	/**
	 * Returns 1 when the column is null or empty, the text is not a JSON object, or it has no
	 * TariffDetails array. Example: {"TariffDetails":[{},{}]} returns 2, which selects the
	 * day/night layout. Parse failures are printed only while isTesting() is true.
	 */
	private static int countTariffDetails(Cursor cursor) {
		int tariffCount = 1;		
		
		String tariffDetailsText = cursor.getString(5);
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
