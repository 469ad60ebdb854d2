package com.lantenex.android.britishgas.help.dto;

import java.io.Serializable;
import java.util.List;

/**
 * FAQ Children data class
 */
public class FAQChildren implements Serializable {

	/**
	 * Serialization also writes this list, so the list passed in must itself be Serializable; it
	 * is stored as given, not copied.
	 */
	private List<FAQQuestion> children;
	private String title;

	/**
	 * FAQ Question object
	 * 
	 * @param children
	 *            FAQChildren list of questions
	 * @param title
	 *            Category title
	 */
	public FAQChildren(List<FAQQuestion> children, String title) {
		this.children = children;
		this.title = title;
	}

	/**
	 * getChildren: return the list of questions
	 * 
	 * @return list of questions belonging to a category
	 */
	public final List<FAQQuestion> getChildren() {
		return children;
	}

	/**
	 * getTitle: return the category title
	 * 
	 * @return Category title
	 */
	public final String getTitle() {
		return title;
	}
}
