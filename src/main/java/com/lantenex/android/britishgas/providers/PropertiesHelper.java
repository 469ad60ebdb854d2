/*
 * Stores application settings as key/value rows in the Properties table, keyed by each Values
 * label. setProperty upserts through TableQueryHelper.upsert, matching on the key column and
 * stamping the current time. getProperty reads column 2 of the first matching row. The typed
 * accessors convert through text, so a value is read back by parsing the string form written by
 * the matching setter. Login status is stored as the enum constant name.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.svc.messaging.LoginStatus;
import com.lantenex.android.britishgas.testing.TestLog;

public final class PropertiesHelper 
{
	/**
	 * A null key logs a warning with a stack trace and writes nothing. Otherwise an existing row
	 * for the label is updated, or a new row is inserted.
	 */
	public static void setProperty(Values key, String value)
	{
		if (key != null)
		{
			ContentValues values = new ContentValues();
			values.put("key", key.getLabel());
			values.put("value", value);
			values.put("timestamp", System.currentTimeMillis());
			
			TableQueryHelper.upsert(Cursors.Properties.uri, values, Cursors.Properties.columns, ProviderColumns.PropertyKeyColumns.columns);
		}
		else
		{
			TestLog.warning("PropertiesHelper", "Setting property with Null Key", new Exception());
		}
	}
	
	/**
	 * Returns defaultValue when the key is null, the cursor is null, no row matches, the stored
	 * value is null, or reading it throws. The cursor is closed in finally.
	 */
	public static String getProperty(Values key, String defaultValue)
	{
        if (key != null)
        {
    		ContentResolver contentResolver = BritishGasApplication.getInstance().getContentResolver();
    		
    		String whereClause = TableQueryHelper.buildWhereClause(ProviderColumns.PropertyKeyColumns.columns);
    		String[] selectionArgs = {key.getLabel()};
    		
    		Cursor cursor = contentResolver.query(Cursors.Properties.uri, Cursors.Properties.columns, whereClause, selectionArgs, null);
    		
    		if (cursor != null)
    		{
    			try
    			{
    				if (cursor.getCount() > 0)
    				{
    					cursor.moveToFirst();
    					
    					try
    					{
    						String stringProperty = cursor.getString(2);
    						
    						if (stringProperty != null)
    						{
    							defaultValue = stringProperty;
    						}
    					}
    					catch(Exception e)
    					{
    						TestLog.error("PropertiesHelper", "Exception reading String property: " + key.getLabel(), e);
    					}
    				}
    			}
    			finally
    			{
    				if (cursor != null)
    				{
    					cursor.close();
    				}
    			}
    		}
        }
        else
        {
        	TestLog.warning("PropertiesHelper", "Attempting to retrieve Null property", new Exception());
        }
		
		return defaultValue;
	}
	
	public static boolean getBooleanProperty(Values key, boolean defValue)
	{
		// Any stored text other than "true" in any case parses as false.
		String prop = getProperty(key, Boolean.toString(defValue));
		
		return Boolean.parseBoolean(prop);
	}
	
	public static void setBooleanProperty(Values key, boolean value)
	{
		setProperty(key, Boolean.toString(value));
	}
	
	/**
	 * The default is passed through as its own decimal text, so it always parses. Stored text that
	 * is not an integer makes parseInt throw NumberFormatException.
	 */
	public static int getIntProperty(Values key, int defValue)
	{
		String prop = getProperty(key, Integer.toString(defValue));
		
		return Integer.parseInt(prop);
	}
	
	public static void setIntProperty(Values key, int value)
	{
		setProperty(key, Integer.toString(value));
	}
	
	/**
	 * Defaults to 0 when nothing is stored; non-numeric stored text throws.
	 */
	public static long getLongProperty(Values key)
	{
		String prop = getProperty(key, Long.toString(0));
		
		return Long.parseLong(prop);
	}
	
	public static void setLongProperty(Values key, long value)
	{
		setProperty(key, Long.toString(value));
	}
	
    public final static LoginStatus getLoginStatus()
    {
        String status = getProperty(Values.LOG_IN_STATUS, LoginStatus.LOGGED_OUT.name());
        // Falls back to LOGGED_OUT when unset. Stored text that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        return LoginStatus.valueOf(status);
    }
    
    public final static void setLoginStatus(LoginStatus loginStatus)
    {
    	// A null status is ignored silently and leaves the stored value unchanged.
    	if (loginStatus != null)
    	{	    		
    		PropertiesHelper.setProperty(Values.LOG_IN_STATUS, loginStatus.name());   
    	}
    }
}
