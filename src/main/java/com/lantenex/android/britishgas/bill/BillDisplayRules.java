package com.lantenex.android.britishgas.bill;

import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.MeterTypeHelper;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * Controls what information bill/statement screens should display.
 * 
 */
public final class BillDisplayRules
{
    /**
     * Should an account allow the submission of meter reads
     */
    private boolean submitAllowed = true;

    /**
     * Is an account paying via direct debit
     */
    private boolean directDebit = false;
    
    /**
     * Does an account have gas meters
     */
    private boolean hasGas = false;
    
    /**
     * Does an account have electricity meters
     */
    private boolean hasElectricity = false;  
    
    /**
     * Does an account have electricity Day & Night meters
     */
    private boolean hasDayNight = false;    

    /**
     * Does an account have Gas Time of Use (TOU) meter(s)
     */
    private boolean gasTou = false;  	

    /**
     * Does an account have Electric Time of Use (TOU) meter(s) 
     */
    private boolean electricityTou = false;  

    private Context context; 

    /**
     * Controls the rules for displaying account information on the bill screen.
     * 
     * @param context Application context for database access.
     */
    public BillDisplayRules(Context context)
    {
        this.context = context;
    }

    /**
     * Loads the rules for an account with the specified m2 number.
     * 
     * @param m2 The m2 account number to load rules for.
     */
    public void loadAccount (int m2)
    {
        // Reset the rules
        hasElectricity = false;
        gasTou = false;
        electricityTou = false;
        hasGas = false;
        submitAllowed = true;
        directDebit = false;
        hasDayNight = false;

    	// Non-positive ids return here with the defaults and touch no database.
    	if (m2 <= 0)
    	{
    		return;
    	}
    	
        // Now iterate though all the meters and enumerate any properties
        // matching those we're looking for.
    	// First we grab the account details
    	Cursor cAccount = AccountHelper.getAccountCursorById (context, m2);
    	
    	if (cAccount != null)
        {
    		try 
    		{
	    		if (cAccount.moveToFirst())
	    		{
	    	    	// Check for direct debit
	    			if ("Direct Debit".equalsIgnoreCase(cAccount.getString (18)))
	            	{
	    				directDebit = true;
	            	}
	    		}
    		}
    		finally
    		{
    			cAccount.close();
    		}
        }
    	
    	// Now grab all the meter information
        Cursor cAccData = AccountHelper.getContractAccountsCursor (context, m2);        
        if (cAccData != null)
        {
            try
            {
                if (cAccData.moveToFirst())
                {
                    // Each contract account row can set the flags. Once hasElectricity or hasGas
                    // is set, it stays true for the rest of the loop.
                    do {
                        AccountType accType = AccountType.fromLabel(cAccData.getString (4));
                        
                        // only check if not already set to block submitting read
	                    if (submitAllowed)
	                    {
	                    	int contractAccountId = cAccData.getInt (0);
	                    	// Rows with a non-positive contract account id are never checked for a
	                    	// smart meter.
	                    	if (contractAccountId > 0)
	                    	{
		                    	if (MeterTypeHelper.isSmartMeterFor (context, contractAccountId))
		                    	{
			                    	// At least one smart meter is present. This disables submission of the read.
			                    	submitAllowed = false;
		                    	}
	                    	}
	                	}
                        switch (accType)
                        {
                            case BUSINESS_ELECTRICITY:
                            case ELECTRICITY:
                                hasElectricity = true;
                                // More than one register counts as day/night. Each electricity row
                                // overwrites this, so the last electricity row wins.
                                hasDayNight = (cAccData.getInt (11) > 1);
                                // Time of Use flag
                                electricityTou = Boolean.parseBoolean (cAccData.getString (20));
                                TestLog.debug ("ViewBillDisplayRules",
                                			   "HAS DAY NIGHT " + hasDayNight);
                                TestLog.debug ("ViewBillDisplayRules",
                                			   "IS TOU TARIFF ELECTRIC " + electricityTou);
                                break;
                            case GAS:
                            case BUSINESS_GAS:
                                hasGas = true;
                            	// Time of Use flag
                                gasTou = Boolean.parseBoolean (cAccData.getString (20));
                                break;
                            default:
                                TestLog.debug ("ViewBillDisplayRules",
                                			   "UNRECOGNISED TYPE " + String.valueOf(accType));
                                break;
                        }
                    } while (cAccData.moveToNext());
                }
            }
            finally
            {
                cAccData.close();
            }
        }
    }

    /**
     * Returns true if the account is direct debit.
     */
    public boolean getDirectDebit() 
    {
        return directDebit;
    }    

    /**
     * Returns true if the meter reads should be allowed to be submitted.
     */
    public boolean getSubmitAllowed() 
    {
        return submitAllowed;
    }

    /**
     * Returns true if the account contains any gas meters.
     */
    public boolean getHasGas() 
    {
        return hasGas;
    }
    
    /**
     * Returns true if the account contains any electricity meters.
     */
    public boolean getHasElectricity() 
    {
        return hasElectricity;
    }
    
    /**
     * Returns true if the electricity account has a multi-register meter (Day & Night).
     */
    public boolean getHasDayNight() 
    {
    	return hasDayNight;
    }

    /**
     * Returns true if the electricity account is time of use (TOU).
     */
    public boolean getElectricityTou()
    {
        return electricityTou;    	
    }

    /**
     * Returns true if the gas account is time of use (TOU).
     */
    public boolean getGasTou() 
    {
        return gasTou;
    }

}
