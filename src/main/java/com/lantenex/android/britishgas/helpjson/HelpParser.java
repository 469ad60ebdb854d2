package com.lantenex.android.britishgas.helpjson;

import com.lantenex.android.britishgas.help.dto.FAQCategory;
import com.lantenex.android.britishgas.help.dto.HelpVideo;

import java.util.List;

import org.json.JSONException;

/**
 * Contract for turning help content JSON strings into FAQ categories and help videos; malformed
 * input is reported through JSONException.
 */
public interface HelpParser {

  /**
   * Parses the FAQ JSON into categories.
   * 
   * @param faqs FAQ JSON
   * @return the categories in form of a list
   * @throws JSONException when the JSON cannot be parsed
   */
  List<FAQCategory> parseFaqs(String faqs) throws JSONException;

  /**
   * Parses the Videos JSON.
   * 
   * @param videos videos JSON
   * @return the videos in form of a list
   * @throws JSONException when the videos cannot be parsed
   */
  List<HelpVideo> parseVideos(String videos) throws JSONException;
}
