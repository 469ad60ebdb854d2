package com.lantenex.android.britishgas.help.dto;

import java.util.List;

/**
 * FAQ Category data class
 */
public final class FAQCategory implements HasTitle {

	/**
	 * Both fields are null until their setters run; setChildren keeps the caller's list, so later
	 * changes to it show through getChildren.
	 */
	private List<FAQQuestion> children;
	private String title;

	/**
	 * Set category title
	 * 
	 * @param title
	 *            category title
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * setChildren
	 * 
	 * @param children
	 *            list of questions
	 */
	public final void setChildren(List<FAQQuestion> children) {
		this.children = children;
	}

	/**
	 * Return list of questions
	 * 
	 * @return list of questions
	 */
	public final List<FAQQuestion> getChildren() {
		return children;
	}

	/**
	 * Return category title
	 * 
	 * @return category title
	 */
	@Override
	public final String getTitle() {
		return title;
	}

}
