/*
 * Turns help-and-advice JSON text into FAQ categories and help videos through one lazily created
 * shared instance. Each parse method reads the text as a JSON object and returns an empty list
 * when HelpAndAdvice_New is absent. Any missing inner key or wrong value type raises JSONException
 * from the org.json getters, and the lists built so far are thrown away with it.
 */
package com.lantenex.android.britishgas.helpjson;

import com.lantenex.android.britishgas.help.dto.FAQCategory;
import com.lantenex.android.britishgas.help.dto.FAQQuestion;
import com.lantenex.android.britishgas.help.dto.HelpVideo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HelpJsonParser implements HelpParser {
  
  /**
   * Instance.
   */
  private static HelpJsonParser instance;
  
  /**
   * Default constructor.
   */
  private HelpJsonParser() {
    
  }
  
  /**
   * Fetch instance of HelpJsonParser class.
   * 
   * @return instance
   */
  public static HelpJsonParser getInstance() {
    
    // The instance is created on the first call and the same one is handed back after that.
    if (instance == null) {
      instance = new HelpJsonParser();
    }
    return instance;
  }

  @Override
  public List<FAQCategory> parseFaqs(String faqs) throws JSONException {

    JSONArray qJson;
    JSONArray categories;
    List<FAQCategory> faqCategories = new ArrayList<FAQCategory>();
    FAQCategory c;
    JSONObject helpAndAdvice;
    JSONObject jsonFaqs;

    JSONTokener tokener = new JSONTokener(faqs);
    // This throws JSONException when the text does not begin with a JSON object, before any key is
    // checked.
    JSONObject json = new JSONObject(tokener);

    // A missing top-level key gives an empty list, not an exception, so callers cannot tell it
    // apart from a feed with no categories.
    if (json.has("HelpAndAdvice_New")) {
      helpAndAdvice = json.getJSONObject("HelpAndAdvice_New");
      jsonFaqs = helpAndAdvice.getJSONObject("FAQs");
      // The key is matched exactly as written here, so the feed must use this same spelling.
      categories = jsonFaqs.getJSONArray("Catagory");

      int len = categories.length();
      for (int s = 0; s < len; s++) {
        c = new FAQCategory();
        JSONObject jo = categories.getJSONObject(s);
        c.setTitle(jo.getString("Name"));
        // Questions must be an array. A category without one makes the whole parse fail.
        qJson = jo.getJSONArray("Questions");

        int l = qJson.length();
        List<FAQQuestion> questions = new ArrayList<FAQQuestion>();
        for (int i = 0; i < l; i++) {
          String title = qJson.getJSONObject(i).getString("Title");
          // The whole question object, Title included, is kept as its sub-items JSON, so
          // FAQQuestion receives the raw JSON rather than a single field.
          String subItemsJson = qJson.getJSONObject(i).toString();
          FAQQuestion q = new FAQQuestion(title, subItemsJson);
          questions.add(q);
        }

        // Each category gets its own fresh list, which is empty when its Questions array is empty.
        c.setChildren(questions);
        faqCategories.add(c);
      }
    }
    return faqCategories;
  }

  @Override
  public List<HelpVideo> parseVideos(String videos) throws JSONException {
    JSONArray videAr;
    List<HelpVideo> helpVideo = new ArrayList<HelpVideo>();
    JSONObject helpAndAdvice;
    JSONObject jsonVideos;
    String imageurl;
    String title;
    String desc;
    String id;
    HelpVideo newvid;
    JSONTokener tokener = new JSONTokener(videos);
    JSONObject json = new JSONObject(tokener);

    if (json.has("HelpAndAdvice_New")) {
      helpAndAdvice = json.getJSONObject("HelpAndAdvice_New");
      // Videos is read straight from HelpAndAdvice_New, with no FAQs level in between as the FAQ
      // path has.
      videAr = helpAndAdvice.getJSONArray("Videos");
      int len = videAr.length();
      for (int s = 0; s < len; s++) {
        // get your data here
        jsonVideos = videAr.getJSONObject(s);
        // All four fields are required. For example, if the third video lacks VideoImageUrl,
        // getString throws and the first two parsed videos are lost too.
        title = jsonVideos.getString("Title");
        desc = jsonVideos.getString("Description");
        id = jsonVideos.getString("YoutubeVideoId");
        imageurl = jsonVideos.getString("VideoImageUrl");
        newvid = new HelpVideo(title, desc, id, imageurl);
        helpVideo.add(newvid);
      }
    }
    return helpVideo;
  }

}
