package com.lantenex.android.britishgas.asv;

import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ASVHelper.
 */
public final class AsvHelper {

	/**
	 * Gets the list of all job items.
	 */
	public static List<String> getItemNames(Context c, int accountPk) {
        // Column 2 of each proposition row is taken as the item name. No rows gives an empty list,
        // and the cursor is closed even if a read throws.
        Cursor cursor = BookingHelper.queryPropositionByAccount(c, accountPk);
		List<String> items = new ArrayList<String>();

		try {
			if (cursor.moveToFirst()) {
				do {
							final String itemName = cursor.getString(2);
							TestLog.debug("ASVHelper", "Adding: " + itemName);
							items.add(itemName);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return items;
	}

	/**
	 * Gets the appliance names.
	 * 
	 * @param c
	 *            the context
	 * @param accountPK
	 *            the account pk
	 * @return the appliance names
	 */
	public static List<String> getApplianceNames(Context c, int accountPK) {
		// Get the product details...
        Cursor cursor = BookingHelper.queryByAccountFk(c, accountPK);
		List<String> appliances = new ArrayList<String>();


		try {
			if (cursor.moveToFirst()) {
				do {
					// Column 0 is the product key used to look up that product's appliances.
					// Column 5 is read only for the debug log.
					final int productPK = cursor.getInt(0);
					String productDesc = cursor.getString(5);
					TestLog.debug("ASVHelper", "Product id: " + productPK);
					TestLog.debug("ASVHelper", "Product Descripton : " + productDesc);
					// Get all appliances for product...
					final Cursor applianceCursor = BookingHelper.queryApplianceItems(c, productPK);

					// For a landlord, appliances are only added when the first appliance row has a positive count
					boolean addAppliances = true;
					// For a landlord, a separate query checks only the first appliance row. If
					// there are no rows, or column 5 is zero or negative, none of this product's
					// appliances are added.
					if (LandlordHelper.hasLandlordDetails(c, accountPK)) {
						if (!applianceCursor.moveToFirst()
								|| (applianceCursor.getInt(5) <= 0)) {
							addAppliances = false;
						}
					}
					applianceCursor.close();

					// The appliances are queried again because the check cursor above has already
					// been moved and closed.
					final Cursor applianceItemsCursor = BookingHelper.queryApplianceItems(c,
							productPK);
					try {
						// Load up appliance list...
						if (applianceItemsCursor.moveToFirst()) {
							do {

									// Only rows whose column 4 equals 1 are added. Names are not
									// de-duplicated across products.
									if (addAppliances && (applianceItemsCursor.getInt(4) == 1)) {
										final String appliance = applianceItemsCursor.getString(3);
										TestLog.debug("ASVHelper", "APPLIANCE : " + appliance);
										appliances.add(appliance);
								}
							} while (applianceItemsCursor.moveToNext());
						}
					} finally {
						applianceItemsCursor.close();
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return appliances;
	}

}
