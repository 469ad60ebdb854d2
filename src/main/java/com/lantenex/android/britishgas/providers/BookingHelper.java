/*
 * Answers booking-eligibility questions for an account and builds the text shown while booking, by
 * querying the proposition, product, appliance and priority-question tables through the content
 * resolver. Most methods open a cursor, scan it or read one row by fixed column position, and
 * close it. The public query methods instead return an open cursor that the caller must close.
 * Priority-question methods combine a semicolon-delimited property from PropertiesHelper with row
 * counts and per-sequence lookups. Product naming joins formatted proposition names and leaves out
 * landlord rows when LandlordHelper reports landlord details.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

public class BookingHelper
{
	private static final String TAG = "g";
	
	/**
	 * Public and mutable. formatProductName substitutes it for "(TM)" and appends it for a "TM"
	 * type, so changing it changes every formatted name.
	 */
	public static char trademarkSymbol = '\u2122';
	
	/**
	 * A status code of zero or below returns false without querying. Otherwise the method returns
	 * true at the first proposition whose column 5 is positive and whose column 6 text is null or
	 * differs from the payment message. That comparison ignores case and surrounding whitespace.
	 */
	public final static boolean hasBookableProposition(Context context, int accountId)
	{
		int status = AccountHelper.getAccountStatusCode(context, accountId);
		
		boolean hasBookable = false;
    	if (status > 0)
    	{
    		// The returned cursor is already on its first row; the moveToFirst below re-checks
    		// that and restarts the scan.
    		Cursor propCursor = queryPropositionByAccount(context, accountId);
    		
    		if (propCursor.moveToFirst())
	        {
    			do
    			{ 
		    		boolean bookable = propCursor.getInt(5) > 0;
		    		String contact = propCursor.getString(6);
		    		
		    		// A proposition that needs payment cannot be booked
		    		if ( ((contact == null) || (contact != null && !contact.trim().equalsIgnoreCase("Sorry, booking an appointment for this product is not possible as it involves payment.")))
		    				&& bookable )
		    		{
						hasBookable = true;
						break;
		    		}
	    		} 
    			while (propCursor.moveToNext());
	        }
    		
        	propCursor.close();
    	}    	
    	
    	return hasBookable; 
    }
	
	/**
	 * Returns an open cursor ordered by _id, which the caller must close. An empty result is
	 * logged but still returned, and a non-empty one is left on its first row.
	 */
	public final static Cursor queryPropositionByAccount(Context context, int accountFk)
	{
		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = contentResolver.query(Cursors.Proposition.uri, Cursors.Proposition.columns, TableQueryHelper.buildWhereClause(new String[]{"account_fk"}), new String[]{Integer.toString(accountFk)}, "_id");
		
    	if (!cursor.moveToFirst())
    	{
    		TestLog.error(TAG, "Cannot find Proposition with account_fk = " + accountFk);
    	}
    	
    	return cursor;
	}
	
	
	/**
	 * Queries the Product table by its _id, whatever the name says; hasPayableItem and
	 * hasValidContact both depend on this.
	 */
	private static Cursor queryAccountById(Context context, int accountId) 
	{
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Cursors.Product.uri, Cursors.Product.columns,  "_id=?",  new String[] {Integer.toString(accountId)}, null);
        
        return cursor;
    }
	
	/**
	 * Scans every returned product row and returns true at the first one whose column 9 is
	 * positive. Returns false when no row exists.
	 */
	public final static boolean hasPayableItem(Context context, int accountId)
	{
	    Cursor cursor = queryAccountById(context, accountId);
	    boolean hasPayment = false;
	    if (cursor.moveToFirst())
	    {
    	    do
	        {
    	        boolean paymentFlag = cursor.getInt(9) > 0;
    	        if (paymentFlag)
    	        {
                    hasPayment = true;
                    break;
                }
	            
	        }
	        while(cursor.moveToNext());
	    }
	    
	    cursor.close();
	    return hasPayment;
	}
	
    /**
     * Open cursor over all product rows for the account; the caller closes it.
     */
    public final static Cursor queryByAccountFk(Context context, int accountFk)
    {
        ContentResolver contentResolver = context.getContentResolver();
        String[] whereValues = {Integer.toString(accountFk)};
        
        Cursor cursor = contentResolver.query(Cursors.Product.uri, Cursors.Product.columns,  "account_fk=?",  whereValues, null);
        
        return cursor; 
    }
    
    /**
     * Open cursor over ApplianceFault rows keyed by product_fk; the caller closes it.
     */
    public final static Cursor queryProductItems(Context context, int productFk)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Cursors.ApplianceFault.uri, Cursors.ApplianceFault.columns,  "product_fk=?", new String[] {Integer.toString(productFk)}, null);
        
        return cursor; 
    }

    public final static Cursor queryApplianceItems(Context context, int productFk)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Cursors.Appliance.uri, Cursors.Appliance.columns,  "product_fk=?", new String[] {Integer.toString(productFk)}, null);
        
        return cursor;
    }
    
    
    /**
     * True only when the sector number appears as an exact token in the control property and at
     * least one question row exists for that sector. Example: property "2;5" and sector 5 gives a
     * token match. If the count query returns 0, the result is still false. A token with spaces
     * such as " 5" would not match.
     */
    public final static boolean isPriorityBookingQuestion(Context context, int businessSector)
    {
    	boolean status = false;
		
		// The control property holds the business sectors delimited by ';'
		String bookingControl = PropertiesHelper.getProperty(Cursors.Properties.Values.PRIORITY_BOOKING_CONTROL, "");
		
		String[] items = bookingControl.split(";");
		
		for (String item : items)
		{
			if (item.equals(String.valueOf(businessSector)))
			{
				status = true;
    			break;
    		}
		}		
		
		// If there are no Priority Questions, do not show
		if (BookingHelper.countPriorityQuestions(context, businessSector) <= 0)
		{
			status = false;
		}
		
		TestLog.debug(TAG, "Posing priority question? " + status + " for business_sector: " + businessSector);
		
		return status;
    }
    
    public final static String getPriorityQuestionPreamble(Context context, int businessSector)
    {
    	// Chooses the singular preamble only for exactly one question; zero and two or more both
    	// get the plural text.
    	return (countPriorityQuestions(context, businessSector) == 1)
    			? context.getString(R.string.priority_booking_question_preamble_one)
    			: context.getString(R.string.priority_booking_question_preamble_many); 
    }
    
    /**
     * Each sequence from 1 to count is fetched, so sequence values are expected to run
     * contiguously from 1. Example with count 2: the prefix, then "• Q1", then "\n or\n", then "•
     * Q2". The method issues count+1 queries in total.
     */
    public final static String buildPriorityQuestionText(Context context, int businessSector)
    {
    	int count = countPriorityQuestions(context, businessSector);
    	
    	String text;
    	
    	if (count == 1)
    	{
    		text = getPriorityQuestionText(context, businessSector, 1);
    	}
    	else
    	{
    		text = context.getString(R.string.priority_booking_many_question_prefix);
    		
	    	for (int i = 1; i <= count; i ++)
	    	{
	    		text += "\u2022 " + getPriorityQuestionText(context, businessSector, i)
	    				+ ((i < count)	? "\n or\n" : "");
	    	}
    	}
    	
    	return text;
    }
    
    /**
     * Runs a fresh query on each call, so callers that need the count several times pay for it
     * each time.
     */
    private final static int countPriorityQuestions(Context context, int businessSector)
    {
    	ContentResolver contentResolver = context.getContentResolver();
    	
        Cursor cursor = contentResolver.query(Cursors.PriorityQuestion.uri, Cursors.PriorityQuestion.columns,  "business_sector = ?",  new String[] {Integer.toString(businessSector)}, null);
        
        int count = cursor.getCount();        
        cursor.close();
        
        return count;    	
    }
    
    /**
     * Returns column 1 of the row matching both sector and sequence, or null after logging when
     * there is none.
     */
    private final static String getPriorityQuestionText(Context context, int businessSector, int sequence)
    {
    	ContentResolver contentResolver = context.getContentResolver();
    	
        Cursor cursor = contentResolver.query(Cursors.PriorityQuestion.uri, Cursors.PriorityQuestion.columns,  "business_sector = ? AND sequence = ?",  new String[] {Integer.toString(businessSector), Integer.toString(sequence)}, null);
        
    	if (!cursor.moveToFirst())
    	{
    		TestLog.error(TAG, "Cannot find PriorityQuestion bus_sec: " + businessSector + " seq: " + sequence);
    		cursor.close();
    		return null;
    	}
    	
    	String text = cursor.getString(1);
        cursor.close();
        
        return text;
    }
    
    
	/**
	 * Two-step lookup: the open appointment's column 2 is used as an appliance_id, then column 4
	 * of that appliance row is returned. It returns -1 when either row is missing. moveToNext on a
	 * fresh cursor lands on the first row, just as moveToFirst would.
	 */
	public final static int getApplianceTypeForAppointment(Context context, int objectId)
	{
		int applianceTypeId = -1;
		
		// Get the correct appliance type.		
		Cursor appointmentCursor = AccountHelper.getOpenAppointmentCursor(context, objectId);

		if (appointmentCursor.moveToFirst())
		{	
			int applianceObjectId = appointmentCursor.getInt(2);
			
	        ContentResolver contentResolver = context.getContentResolver();
	        Cursor cursor = contentResolver.query(Cursors.Appliance.uri, Cursors.Appliance.columns,  "appliance_id=?",  new String[] {Integer.toString(applianceObjectId)}, null);

	    	if (!cursor.moveToNext())
	    	{
	    		TestLog.error(TAG, "Cannot find Appliance with appliance_id = " + applianceObjectId);
	    	}
	    	else
	    	{
	            applianceTypeId = cursor.getInt(4);	    	
	    	}
	    	
	    	cursor.close();
		}
		
		appointmentCursor.close();
		
		return applianceTypeId;
	}
	
	
	/**
	 * Matches the appliance by _id, unlike the appliance_id match above. It returns column 4, or
	 * -1 when no row is found.
	 */
	public final static int getApplianceTypeById(Context context, int applianceObjectId)
	{
		int applianceTypeId = -1;
		
		// Get the correct appliance type.		
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Cursors.Appliance.uri, Cursors.Appliance.columns,  "_id=?",  new String[] {Integer.toString(applianceObjectId)}, null);

    	if (!cursor.moveToNext())
    	{
    		TestLog.error(TAG, "Cannot find Appliance with appliance_id = " + applianceObjectId);
    	}
    	else
    	{
            applianceTypeId = cursor.getInt(4);	    	
    	}
    	
    	cursor.close();
		
		return applianceTypeId;
	}
	
	
    /**
     * Joins display names as "A, B and C". The separator depends on the row's index among the
     * shown propositions, and products_no drops one when a landlord product exists. Example without
     * landlord: three rows give ", " after the first, " and " after the second and nothing after
     * the third.
     */
    public static String buildProductNames(Context context, int accountFk)
    {
        StringBuffer products = new StringBuffer();
        
		Cursor propCursor = queryPropositionByAccount(context, accountFk);
		// This count includes landlord rows; the decrement below is what keeps the separator
		// positions right.
		int products_no = propCursor.getCount();

		if(LandlordHelper.hasLandlordDetails(context, accountFk) )
		{
			products_no--;		// Landlord will appear as an additional product - we don't include it in product names
		}
		
		int index = 0;
		
		if (propCursor.moveToFirst())
        {
        	do
        	{
        		// This is to ensure that Landlord is not included as part of products name.
        		boolean show = true;
        		if (LandlordHelper.hasLandlordDetails(context, accountFk))
        		{
		            String propName = propCursor.getString(2);
		            
		            // The landlord test is a substring match of proposition name column 2 against
		            // the resource string. It runs only when the account has landlord details.
		            if (propName.contains(context.getResources().getString(R.string.check_proposition_name_landlord)))
		            {		            
		            	show = false;
                    }
        		}
        		
    			if (show)
    			{
    				// Only shown rows are counted, so a skipped landlord row leaves the separators
    				// in place.
    				index++;
    				String propName = propCursor.getString(2);
    				String propType = propCursor.getString(3);
    					
    				products.append(formatProductName(propName, propType));
    				
    				// Example with landlord: three rows including one landlord row make
    				// products_no 2. The first shown row has index 1, equal to products_no - 1, so
    				// it gets " and ". The second has index 2 and gets nothing, giving "A and B".
    				if(index == products_no - 1)
    				{
    					products.append(" and ");
    				}
    				else if(index < products_no - 1)
    				{
    					products.append(", ");
    				}
    			}
        	} 
        	while (propCursor.moveToNext());
        }
        
        propCursor.close();
        
        return products.toString();        
    }
    
	
	/**
	 * Replaces "(TM)" inside the name, then adds a suffix from propType. "TM" in any case appends
	 * the symbol; any other non-empty type is wrapped in sup/small HTML tags; null or empty adds
	 * nothing. Example: "Cover(TM)" with "Plus" gives "Cover™<sup><small>Plus</small></sup>". A
	 * null propName throws.
	 */
	public static String formatProductName(String propName, String propType)
	{
		// Replace (TM) in the name with the trademark symbol
		propName = propName.replace("(TM)", "" + trademarkSymbol);
		
		StringBuffer str = new StringBuffer(propName);
		
		if (propType != null)
		{
			if (propType.equalsIgnoreCase("TM"))
			{
				str.append(trademarkSymbol);
			}
			else 
			{
		        if (propType != null && propType.length() > 0)
		        {
		        	str.append("<sup><small>");
		            str.append(propType);
		            str.append("</small></sup>");
		        }
			}
        }
		
		return str.toString();
	}
	
	
    /**
     * Reads column 5 of the product row with this _id and defers to CommonUtils.isCentralHeating.
     * It returns false when no row exists.
     */
    public final static boolean hasValidContact(Context context, int accountNumber)
    {
        // Ensure the contact is Central Heating
        Cursor accountCursor = queryAccountById(context, accountNumber);
        boolean retVal = false;
    
        if (accountCursor.moveToFirst())
        {
            retVal = CommonUtils.isCentralHeating(accountCursor.getString(5));
        }
        
        accountCursor.close();
        return retVal;
    }
    
    
    public final static boolean isBreakdownBookable(Context context, int propositionId)
    {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                Cursors.Proposition.uri,
                Cursors.Proposition.columns,
                TableQueryHelper.buildWhereClause(new String[] {"_id"}),
                new String[] {Integer.toString(propositionId)},
                null);
        
        if (!cursor.moveToFirst())
        {
            TestLog.error(TAG, "Cannot find Proposition with id = " + propositionId);
        }

        // Defaults to true, so a missing proposition is logged but still reported as bookable.
        // Only a found row with column 4 at zero or below gives false.
        boolean breakdownRuleFlag = true;

        try
        {
            if (cursor.moveToFirst())
            {
            	//**If Breakdown Pref is zero, breakdown should not be bookable
            	breakdownRuleFlag = cursor.getInt(4) > 0;
            	String propName = cursor.getString(2);
	            
	            TestLog.debug(TAG,propName + " : Breakdown Bookable :" + breakdownRuleFlag);
            }

        } finally
        {
            // Closing in finally keeps the cursor from leaking even if reading a column throws.
            cursor.close();
        }
        return breakdownRuleFlag;
    }
}
