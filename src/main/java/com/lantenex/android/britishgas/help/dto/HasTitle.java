package com.lantenex.android.britishgas.help.dto;

/**
 * HasTitle
 */
public interface HasTitle {

	/**
	 * getTitle
	 * 
	 * @return title
	 */
	public String getTitle();
}
