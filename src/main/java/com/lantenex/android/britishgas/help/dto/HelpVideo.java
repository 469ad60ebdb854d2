package com.lantenex.android.britishgas.help.dto;

import java.io.Serializable;

/**
 * Help video data class: one entry of the help videos list.
 */
public class HelpVideo implements HasTitle, Serializable {

	private String title;

	private String description;

	private String videoId;

	private String imagePath;

	/**
	 * Help video constructor
	 * 
	 * @param title
	 *            video title
	 * @param description
	 *            video description
	 * @param videoId
	 *            id of the video on the video service
	 * @param imagePath
	 *            path of the preview image
	 */
	public HelpVideo(String title, String description, String videoId, String imagePath) {
		this.title = title;
		this.description = description;
		this.videoId = videoId;
		this.imagePath = imagePath;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	public final String getDescription() {
		return description;
	}

	public final String getVideoId() {
		return videoId;
	}

	public final String getImagePath() {
		return imagePath;
	}

}
