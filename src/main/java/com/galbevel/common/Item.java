package com.galbevel.common;

import java.util.Hashtable;

public class Item extends Hashtable {
	
	/**
	 * @param attr
	 * @return Returns item object(string), empty if object is null
	 */
	public final String getOrEmpty(String attr)
	{
		// Hashtable holds no null values, so a null get means the key is absent.
		String result = "";
		if(get(attr) != null)
		{
			result = get(attr).toString(); 
		}
		return result;
	}
	
	@Override
    public void clear()
	{
		super.clear();	
	}
	
}
