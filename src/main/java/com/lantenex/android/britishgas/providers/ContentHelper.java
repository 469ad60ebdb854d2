/*
 * Stores and reads app content values in a content provider table with one row per Key: key_enum
 * holds the key's ordinal and source holds the value string. putValue upserts by first looking up
 * the row id for the key, then either updating that row or inserting a new one; deleteValue
 * removes a row through the same lookup. Readers fetch the raw string through getValue and turn it
 * into a double, an integer, a string with a default, a field of a JSON object, or a list of
 * FlaggedValue entries joined with |||. Every call goes through the given Context's
 * ContentResolver and closes the cursors it opens.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.model.FlaggedValue;
import com.lantenex.android.britishgas.model.Persistable;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentHelper {

    /**
     * Keys are stored by ordinal, so rows depend on declaration order. Inserting or reordering
     * constants makes existing rows map to different keys, so new keys belong at the end.
     */
    public enum Key {
        CardTypes,
        MinimumPaymentAmount,
        MaximumPaymentAmount,
        StartYearThreshold,
        ExpiryYearThreshold,
        PaymentControl,
        TermsAndConditions,
        PaperlessBilling,
        SimpleRegistrationControl,
        StaticContentVersionNumber,
        DDHowDidWeCalculateThis,
        RemoteHeatingControl,
        Nectar,
        BreakdownNectarPoints,
        SubmitMeterReadMonthlyNectarPoints,
        SubmitMeterReadQuarterlyNectarPoints,
        AnnualServiceVisitNectarPoints,
        NectarWaysToCollectItem1Message,
        NectarWaysToCollectItem1Points,
        NectarWaysToCollectItem2Message,
        NectarWaysToCollectItem2Points,
        NectarBreakdownLoyalMessage,
        NectarBreakdownNotLoyalMessage,
        NectarAsvLoyalMessage,
        NectarAsvNotLoyalMessage,
        NectarSmrLoyalMessage,
        NectarSmrNotLoyalMessage,
        NectarAsvBoilerLoyalMessage,
        NectarAsvBoilerNotLoyalMessage,
        HelpAndAdvice,
        ModelSalesDiscountTitle,
        ModelSalesDiscountMessage,
        HomeMoveControl,
        PrepayInfoMessages,
        PrepayAlertMessages,
        PrepayCardTypes,
        PrepayTopupSuccessMessages,
        QuickTip,
        QuickTipTopUpScreen,
        QuickTipDefaultCardScreen,
        QuickTipSavedCardScreen,
        QuickTipAddCardScreen,
        QuickTipGiftTopupFuelTypeScreen,
        QuickTipGiftTopupDetailsScreen,
        QuickTipMaster,
        APPRating,
        BookAnEnginner,
        ViewStatement,
        Smr,
        AppRatingPopupShow,
        WhatsNewPopup,
        WhatsNewPopupPoints,
        CustomerTypes,
        AppstoreButtonType_Android,
        Threshold,
        QmSpecId
    }

    /**
     * Returns the integer in the first column of the first matching row, or 0 when nothing
     * matches; callers treat 0 as no stored value. If several rows share a key, only the first is
     * used.
     */
    private static int getKeyRowId(Context context, Key uiKey) {
        ContentResolver resolver = context.getContentResolver();
        int rowId = 0;
        Cursor cursor = resolver.query(Cursors.Content.uri, Cursors.Content.columns,
                "key_enum = ?", new String[]{Integer.toString(uiKey.ordinal())}, null);
        if (cursor.moveToFirst()) {
            rowId = cursor.getInt(0);
        }
        cursor.close();
        return rowId;
    }

    public static void putValue(Context context, Key uiKey, String jsonString) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("key_enum", uiKey.ordinal());
        values.put("source", jsonString);
        // Upsert: a positive row id means the key already exists and its row is overwritten, so
        // this method keeps one row per key.
        int rowId = getKeyRowId(context, uiKey);
        if (rowId > 0) {
            resolver.update(Cursors.Content.uri, values, "_id = ?",
                    new String[]{Integer.toString(rowId)});
        } else {
            resolver.insert(Cursors.Content.uri, values);
        }
    }

    /**
     * Returns null when the key has no row. Otherwise it returns the source column (index 2) of
     * that row, or an empty string if the second query finds no row.
     */
    private static String getValue(Context context, Key uiKey) {
        ContentResolver resolver = context.getContentResolver();
        int rowId = getKeyRowId(context, uiKey);
        if (rowId == 0) {
            return null;
        }
        Cursor cursor = resolver.query(Cursors.Content.uri, Cursors.Content.columns, "_id = ?",
                new String[]{Integer.toString(rowId)}, null);
        String json = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            json = cursor.getString(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        return json;
    }

    /**
     * Creates the entry with its no-argument constructor and fills it from the string. If
     * construction fails, the exception is dropped and null is returned.
     */
    private static Persistable parseEntry(Class<? extends Persistable> entryClass, String source) {
        Persistable entry = null;
        try {
            entry = entryClass.newInstance();
            entry.deserialize(source);
        } catch (InstantiationException | IllegalAccessException ex) {
        }
        return entry;
    }

    public static Double getDoubleValue(Context context, Key uiKey) {
        return Formats.parseDoubleOrZero(getValue(context, uiKey));
    }

    public static Integer getIntegerValue(Context context, Key uiKey) {
        return Formats.parseInteger(getValue(context, uiKey));
    }

    /**
     * Only a missing row gives the default; a stored empty string is returned as it is.
     */
    public static String getStringValueOrDefault(Context context, Key uiKey, String defaultValue) {
        String value = getValue(context, uiKey);
        return value == null ? defaultValue : value;
    }

    public static String getRawValue(Context context, Key uiKey) {
        return getValue(context, uiKey);
    }

    /**
     * A missing row becomes an empty string, which JSONObject rejects, and a missing key makes
     * getString throw JSONException, so both cases return defaultValue. Example: stored {"a":"x"}
     * gives x for jsonkey a and defaultValue for jsonkey b.
     */
    public static String getJsonValue(Context context, Key uiKey, String jsonkey, String defaultValue) {
        TestLog.debug("ContentHelper", " Parent tag called for : " + jsonkey);
        String json = getValue(context, uiKey);
        String jsonValue;
        try {
            JSONObject jsonObject = new JSONObject(json == null ? "" : json);
            jsonValue = jsonObject.getString(jsonkey);
        } catch (JSONException ex) {
            jsonValue = defaultValue;
        }
        return jsonValue == null ? defaultValue : jsonValue;
    }

    public static void putEntryList(Context context, List<FlaggedValue> values, Key uiKey) {
        StringBuilder string = new StringBuilder();

        for (Persistable value : values) {
            string.append(value.serialize() + "|||");
        }
        // Drops the trailing three-character separator, so entries A and B are stored as A|||B; an
        // empty list stores an empty string.
        if (!values.isEmpty()) {
            string.setLength(string.length() - 3);
        }

        putValue(context, uiKey, string.toString());
    }

    public static List<FlaggedValue> getEntryList(Context context, Key uiKey) {

        // Pattern.quote is needed because | means alternation in a regex. The unquoted pattern
        // would match the empty string and split between every character.
        String[] flaggedvalue = getValue(context, uiKey).split(Pattern.quote("|||"));
        List<FlaggedValue> list = new Vector<>();
        for (String value : flaggedvalue) {

            FlaggedValue entry = ((FlaggedValue) parseEntry(FlaggedValue.class, value));
            // Keeps only entries whose serialized form contains the text true; the others are
            // parsed but discarded.
            if (entry.serialize().contains("true")) {
                list.add(entry);
            }
        }
        return list;
    }

    public static void deleteValue(Context context, Key uiKey) {
        TestLog.debug("", " Delete the key already present in database ");
        ContentResolver resolver = context.getContentResolver();

        // Deletes only when a row exists, so a missing key is a no-op.
        int rowId = getKeyRowId(context, uiKey);
        if (rowId > 0) {
            resolver.delete(Cursors.Content.uri, "_id = ?",
                    new String[]{Integer.toString(rowId)});
        }

    }

}
