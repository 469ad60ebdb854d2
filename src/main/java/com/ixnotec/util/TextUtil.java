/*
 * Static helpers for device labels, keyboard dismissal, newline trimming and building a post-chat
 * survey URL from a chat message and NuanMessaging state.
 */
package com.ixnotec.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.response.GetMessageResponse;

/**
 * Text utility class
 */
public final class TextUtil {

  /**
   * Spaces in the model become underscores. If the model already begins with the manufacturer
   * (case-sensitive), only the model is used, else the two are joined by an underscore. For
   * example, maker and Tab 2 give Maker_Tab_2, while maker and maker Tab give Maker_Tab.
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL.replace(" ", "_");
    if (model.startsWith(manufacturer)) {
      return Character.toUpperCase(model.charAt(0)) + model.substring(1);
    } else {
      return Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + "_" + model;
    }
  }

  /**
   * "Tablet" on screens at least 600dp wide at their narrowest, else "Phone".
   */
  public static String getDeviceType() {
    return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
  }

  /**
   * Close the keyboard window
   */
  public static void hideKeyboard(View view, Context ctx) {

    if (view != null) {
      view.clearFocus();
    }

    // With a null view nothing is cleared or hidden; only the system service lookup runs.
    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (view != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static CharSequence trimTrailingNewlines(CharSequence sequence) {
    if (sequence == null) {
      return null;
    }
    // Strips only '\n' characters, one at a time from the end: "ab\n\n" becomes "ab", "\n" becomes
    // empty, and "a\r\n" becomes "a\r".
    for (int idx = sequence.length(); idx > 0 && sequence.charAt(idx - 1) == '\n'; idx--) {
      sequence = sequence.subSequence(0, idx - 1);
    }
    return sequence;
  }

  public static String buildPostChatSurveyUrl(GetMessageResponse message) {
    String url = null;
    String scriptId = (String) message.getProperty("script.id");
    if (TextUtils.isEmpty(scriptId)) {
      return null;
    }
    String messageText = (String) message.getProperty("messageText");
    // The survey ID is the text between data-automaton-id=" and the next quote, e.g.
    // data-automaton-id="42" gives 42; a message without that attribute returns null.
    int pos = messageText.indexOf("data-automaton-id=\"");
    if (pos == -1) {
      return null;
    }
    pos += "data-automaton-id=\"".length();
    int end = messageText.indexOf("\"", pos);
    String surveyId = messageText.substring(pos, end);

    String agentGroupID = NuanMessaging.getInstance().getGroupId();

    String businessUnitId = NuanMessaging.getInstance().getBusinessUnitId();


    // The URL needs a group ID and a business unit ID from NuanMessaging. Site, engagement and
    // customer IDs are appended as they are.
    if (surveyId == null || agentGroupID == null || businessUnitId == null) {
      return null;
    } else {
      url = new StringBuilder(NuanMessaging.getInstance().getApiUrl())
          .append("/tagserver/surveys/launchNativePostChatSurvey?").append("siteID=")
          .append(NuanMessaging.getInstance().getSiteId()).append("&surveyID=").append(surveyId)
          .append("&businessUnitID=").append(businessUnitId).append("&agentGroupID=").append(agentGroupID)
          .append("&engagementID=").append(NuanMessaging.getInstance().getEngagementId())
          .append("&customerID=").append(NuanMessaging.getInstance().getCustomerId())
          .toString();
    }

    return url;
  }
}
