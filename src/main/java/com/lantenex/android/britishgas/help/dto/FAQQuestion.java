package com.lantenex.android.britishgas.help.dto;

import java.io.Serializable;

/**
 * FAQ Question data class
 */
public class FAQQuestion implements HasTitle, Serializable {

	private String id;

	private String text;

	/**
	 * Kept as a raw JSON string and not parsed here; getSubItemsJson returns whatever the
	 * constructor got, including null.
	 */
	private String subItemsJson;

	/**
	 * FAQ Question constructor
	 * 
	 * @param text
	 *            question content
	 * @param subItemsJson
	 *            comprises a list of subitmes which, when clicked, will load a
	 *            sub-category
	 */
	public FAQQuestion(String text, String subItemsJson) {
		this.text = text;
		this.subItemsJson = subItemsJson;
	}

	/**
	 * Return Question content
	 * 
	 * @return question content
	 */
	@Override
	public final String getTitle() {
		return text;
	}

	/**
	 * list of sub items
	 * 
	 * @return list of subitems json String
	 */
	public final String getSubItemsJson() {
		return subItemsJson;
	}

}
