package com.lantenex.android.britishgas.util;

import android.content.Context;

import com.omniture.collector.AnalyticsCollector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables of one analytics hit. The report suite, tracking server, account, secure and test
 * mode flags and the app version are set once and kept; reset() clears the rest before the next
 * hit, and send() hands the variables that are set to the analytics collector.
 */
public class LabelHolder {

    public String reportSuite;
    public String trackingServer;
    public String account;
    public String appVersion;
    public boolean secure;
    public boolean testMode;

    public String pageName;
    public String siteSection;
    public String summary1;
    public String summary2;
    public String summary3;
    public String label;
    public String eventName;
    public String detail;
    public String linkName;
    public String loggedInFlag;
    public String selectAction;
    public String selectValue;
    public String formValue;
    public String directDebitStatus;
    public String directDebitAdjustStatus;
    public String detailText;
    public String sessionId;
    public String countA;
    public String countB;
    public String extraValue;
    public String messageText;
    public String bannerText;
    public String platform;
    public String ucrn;
    public String feature;
    public String pushText;
    public String status;

    private final String packageName;

    public LabelHolder(final Context context) {
        packageName = context.getPackageName();
    }

    /**
     * Clears the hit's variables; the settings made once are kept.
     */
    public void reset() {
        pageName = null;
        siteSection = null;
        summary1 = null;
        summary2 = null;
        summary3 = null;
        label = null;
        eventName = null;
        detail = null;
        linkName = null;
        loggedInFlag = null;
        selectAction = null;
        selectValue = null;
        formValue = null;
        directDebitStatus = null;
        directDebitAdjustStatus = null;
        detailText = null;
        sessionId = null;
        countA = null;
        countB = null;
        extraValue = null;
        messageText = null;
        bannerText = null;
        platform = null;
        ucrn = null;
        feature = null;
        pushText = null;
        status = null;
    }

    /**
     * Sends the hit: every variable that is set, by field name, plus the app's package.
     */
    public void send() throws IllegalAccessException {
        final Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("package", packageName);
        for (Field field : LabelHolder.class.getDeclaredFields()) {
            if (Modifier.isPublic(field.getModifiers())) {
                final Object value = field.get(this);
                if (value != null) {
                    hit.put(field.getName(), String.valueOf(value));
                }
            }
        }
        AnalyticsCollector.send(hit);
    }
}
