/*
 * Serves a set of named tables from one SQLCipher-encrypted SQLite file through the
 * ContentProvider interface. The static UriMatcher turns each request URI into a TableCode. query,
 * getType, insert, delete and update each switch on that code to pick a table name, and query also
 * picks one of the identity projection maps built in the static blocks. Before touching data,
 * query, insert, delete and update call getDatabaseKey, which loads a stored passphrase or creates
 * and stores a random UUID, and then open the database through DatabaseHelper with that
 * passphrase. On API 23 and above the passphrase is kept as the alias of a key pair in the Android
 * key store; below 23 it is AES-encrypted into a private file, with the AES key in a second file.
 * The static keyStore field, filled by the DatabaseHelper constructor, must be loaded before any
 * key lookup on API 18 and above.
 */
package com.lantenex.android.britishgas.providers;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Encrypted database provider
 *
 */
public class BGContentProvider extends ContentProvider {

    private static String prefix = "";

    /**
     * Holds the database passphrase after AES encryption. It is written only below API 23, and
     * read where loadKey falls back to files: below 18, or 18 and above when no keystore alias
     * is found.
     */
    private static String passFileName = prefix + "passefile";

    /**
     * Holds the encoded bytes of the AES key that encrypts the pass file. encryptNewKey writes it
     * just before encrypting the passphrase, and decryptKey reads it back. The pass file cannot be
     * decrypted without this file, and each write through MODE_PRIVATE replaces the earlier key.
     */
    private static String secretKeyFileName = prefix + "secretkeyfile";

    /**
     * Set to the pair produced when createKeyPair generates a new key store entry under a new
     * alias.
     */
    private static KeyPair keyPair;

    /**
     * Matches incoming URIs to table codes
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Every path is registered under the same authority, and each match code is the ordinal of
        // a TableCode constant, so the CRUD methods can turn a match back into the enum with
        // TableCode.fromOrdinal. UriMatcher compares the path segment by segment and needs the
        // same number of segments, so a path with an extra segment such as Consumption/extra does
        // not match this entry.
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Consumption", TableCode.CONSUMPTION.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "MeterRead", TableCode.METER_READ.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "PaymentHistory", TableCode.PAYMENT_HISTORY.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "ContractAccount", TableCode.CONTRACT_ACCOUNT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Properties", TableCode.PROPERTIES.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "SupplyAddress", TableCode.SUPPLY_ADDRESS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Proposition", TableCode.PROPOSITION.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Product", TableCode.PRODUCT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Appliance", TableCode.APPLIANCE.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "OpenAppointment", TableCode.OPEN_APPOINTMENT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "CalendarEvents", TableCode.CALENDAR_EVENTS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "ApplianceFault", TableCode.APPLIANCE_FAULT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "BookedFault", TableCode.BOOKED_FAULT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Account", TableCode.ACCOUNT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "BusinessAccount", TableCode.BUSINESS_ACCOUNT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "EmergencyContacts", TableCode.EMERGENCY_CONTACT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "PropertyDetails", TableCode.PROPERTY_DETAILS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "ContactDetails", TableCode.CONTACT_DETAILS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "ComparisonData", TableCode.COMPARISION_DATA.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "PriorityQuestion", TableCode.PRIORTY_QUESTION.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "ServiceStatus", TableCode.SERVICE_STATUS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Content", TableCode.CONTENT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "BillDetails", TableCode.BILL_DETAILS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "BillDiscount", TableCode.BILL_DISCOUNT.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "BillMeterRead", TableCode.BILL_METER_READ.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "BillAdjustment", TableCode.BILL_ADJUSTMENT.ordinal());
        // The # wildcard matches only a numeric segment. Account/42 yields ACCOUNT_ID with "42" as
        // path segment 1, while Account/abc matches neither this entry nor the plain Account
        // entry. The handlers read that segment with getPathSegments().get(1).
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "Account/#", TableCode.ACCOUNT_ID.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "ContractAccount/#", TableCode.CONTRACT_ACCOUNT_ID.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "LandlordDetails", TableCode.LANDLORD_DETAILS.ordinal());
        // This path begins with a lower-case letter while its neighbours begin with upper case,
        // and UriMatcher compares segment text exactly, so callers must use this exact spelling.
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "nectarAccountSummary", TableCode.NECTAR_ACCOUNT_SUMMARY.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "NectarTransactionHistory",
                TableCode.NECTAR_TRANSACTION_HISTORY.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "NectarTransactionStatus",
                TableCode.NECTAR_TRANSACTION_STATUS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "BusinessAccountView", TableCode.BUSINESS_ACCOUNT_VIEW.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "SmartPrePayAccountDetails", TableCode.SMART_PREPAY_ACCOUNT_DETAILS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "PrepaySmartTopupHistory", TableCode.PREPAY_SMART_ACCOUNT_TOP_UP_HISTORY.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "PrepayPersonalPreference", TableCode.PREPAY_PERSONAL_PREFERENCE.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "GiftScnCacheDetails", TableCode.GIFT_TOP_UP_SCN_CACHE_DETAILS.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "HomePageMatrix", TableCode.HOME_PAGE_MATRIX.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "DDCPSSummary", TableCode.DD_CPS_SUMMARY.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "PushMessage", TableCode.PUSH_MESSAGE.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "HomecareDocs", TableCode.HOMECARE_DOCS.ordinal());
        // The two distinct-FK paths are handled only by query and getType. insert, delete and
        // update have no case for them and reach their default branches, which throw
        // IllegalArgumentException.
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "ContractAccountDistinctFK", TableCode.CONTRACT_ACCOUNT_DISTINCT_FK.ordinal());
        uriMatcher.addURI("com.lantenex.android.britishgas.providers.BGContentProvider", "PropositionDistinctFK", TableCode.PROPOSITION_DISTINCT_FK.ordinal());
    }

    /**
     * Each map is an identity map from column name to the same name, built by toMap in the static
     * block below. query hands the map for the matched table to
     * SQLiteQueryBuilder.setProjectionMap, and the builder resolves requested column names through
     * it.
     */
    private static Map<String, String> consumptionProjection;
    private static Map<String, String> meterReadProjection;
    private static Map<String, String> paymentHistoryProjection;
    private static Map<String, String> contractAccountProjection;
    private static Map<String, String> propertiesProjection;
    private static Map<String, String> supplyAddressProjection;
    private static Map<String, String> propositionProjection;
    private static Map<String, String> productProjection;
    private static Map<String, String> applianceProjection;
    private static Map<String, String> openAppointmentProjection;
    private static Map<String, String> calendarEventsProjection;
    private static Map<String, String> applianceFaultProjection;
    private static Map<String, String> bookedFaultProjection;
    private static Map<String, String> accountProjection;
    private static Map<String, String> businessAccountProjection;
    private static Map<String, String> emergencyContactProjection;
    private static Map<String, String> propertyDetailsProjection;
    private static Map<String, String> businessAccountViewProjection;
    private static Map<String, String> contactDetailsProjection;
    private static Map<String, String> comparisonDataProjection;
    private static Map<String, String> priorityQuestionProjection;
    private static Map<String, String> serviceStatusProjection;
    private static Map<String, String> contentProjection;
    private static Map<String, String> billDetailsProjection;
    private static Map<String, String> billDiscountProjection;
    private static Map<String, String> billMeterReadProjection;
    private static Map<String, String> billAdjustmentProjection;
    private static Map<String, String> landlordDetailsProjection;
    private static Map<String, String> nectarAccountSummaryProjection;
    private static Map<String, String> nectarTransactionHistoryProjection;
    private static Map<String, String> nectarTransactionStatusProjection;
    private static Map<String, String> contractAccountDistinctProjection;
    private static Map<String, String> propositionDistinctProjection;
    private static Map<String, String> smartPrepayAccountDetailsProjection;
    private static Map<String, String> prepaySmartTopUpHistoryProjection;
    private static Map<String, String> prepayPersonalPreferenceProjection;
    private static Map<String, String> giftScnCacheDetailsProjection;
    private static Map<String, String> homePageMatrixProjection;
    private static Map<String, String> ddcpsSummaryProjection;
    private static Map<String, String> pushMessageProjection;
    private static Map<String, String> homecareDocsProjection;

    /**
     * Loaded by the DatabaseHelper constructor on API 18 and above, and left null below 18.
     * createKeyPair and findKeyStoreAlias read it directly, so on API 18+ a DatabaseHelper must
     * have been constructed before any key lookup runs.
     */
    public static KeyStore keyStore;

    static {
        // Most tables take the column list declared by their Cursors class. Because each entry
        // maps a name to itself, names pass through the query builder unchanged.
        consumptionProjection = toMap(Cursors.Consumption.columns);
        meterReadProjection = toMap(Cursors.MeterRead.columns);
        paymentHistoryProjection = toMap(Cursors.PaymentHistory.columns);
        contractAccountProjection = toMap(Cursors.ContractAccount.columns);
        propertiesProjection = toMap(Cursors.Properties.columns);
        supplyAddressProjection = toMap(Cursors.SupplyAddress.columns);
        propositionProjection = toMap(Cursors.Proposition.columns);
        productProjection = toMap(Cursors.Product.columns);
        applianceProjection = toMap(Cursors.Appliance.columns);
        openAppointmentProjection = toMap(Cursors.OpenAppointment.columns);
        calendarEventsProjection = toMap(Cursors.CalendarEvents.columns);
        applianceFaultProjection = toMap(Cursors.ApplianceFault.columns);
        bookedFaultProjection = toMap(Cursors.BookedFault.columns);
        // The account projection comes from detailColumns rather than a columns list, and both the
        // ACCOUNT and ACCOUNT_ID queries use it.
        accountProjection = toMap(Cursors.Account.detailColumns);
        businessAccountProjection = toMap(Cursors.BusinessAccount.columns);
        emergencyContactProjection = toMap(Cursors.EmergencyContacts.columns);
        propertyDetailsProjection = toMap(Cursors.PropertyDetails.columns);
        businessAccountViewProjection = toMap(Cursors.BusinessAccountView.columns);
        contactDetailsProjection = toMap(Cursors.ContactDetails.columns);
        comparisonDataProjection = toMap(Cursors.ComparisonData.columns);
        priorityQuestionProjection = toMap(Cursors.PriorityQuestion.columns);
        serviceStatusProjection = toMap(Cursors.ServiceStatus.columns);
        contentProjection = toMap(Cursors.Content.columns);
        billDetailsProjection = toMap(Cursors.BillDetails.columns);
        billDiscountProjection = toMap(Cursors.BillDiscount.columns);
        billMeterReadProjection = toMap(Cursors.BillMeterRead.columns);
        billAdjustmentProjection = toMap(Cursors.BillAdjustment.columns);
        landlordDetailsProjection = toMap(Cursors.LandlordDetails.columns);
        nectarAccountSummaryProjection = toMap(Cursors.NectarAccountSummary.columns);
        nectarTransactionHistoryProjection = toMap(Cursors.NectarTransactionHistory.columns);
        nectarTransactionStatusProjection = toMap(Cursors.NectarTransactionStatus.columns);
        // Both distinct-FK maps hold the single column account_fk. Combined with setDistinct(true)
        // in query, rows whose account_fk values are 1, 1 and 2 come back as two rows, 1 and 2.
        contractAccountDistinctProjection = toMap(new String[] {
            "account_fk"
        });
        propositionDistinctProjection = toMap(new String[] {
            "account_fk"
        });
        smartPrepayAccountDetailsProjection = toMap(Cursors.SmartPrePayAccountDetails.columns);
        prepaySmartTopUpHistoryProjection = toMap(Cursors.PrepaySmartTopupHistory.columns);
        prepayPersonalPreferenceProjection = toMap(Cursors.PrepayPersonalPreference.columns);
        giftScnCacheDetailsProjection = toMap(Cursors.GiftScnCacheDetails.columns);
        homePageMatrixProjection = toMap(Cursors.HomePageMatrix.columns);
        ddcpsSummaryProjection = toMap(Cursors.DDCPSSummary.columns);
        pushMessageProjection = toMap(Cursors.PushMessage.columns);
        homecareDocsProjection = toMap(Cursors.HomecareDocs.columns);
    }

    /**
     * Builds a HashMap in which every key equals its value. A column listed twice yields a single
     * entry, and an empty array yields an empty map.
     */
    private static Map<String, String> toMap(String[] columns) {
        Map<String, String> map = new HashMap<String, String>();
        for (String column : columns) {
            map.put(column, column);
        }
        return map;
    }

    // name of the database
    private static final String DB_NAME = "bgr.db";
    // version of the database
    private static final int DB_VERSION = 4;

    // all database actions are performed using this helper object, which only gets constructed in onCreate()
    private DatabaseHelper databaseHelper = null;

    /**
     * Runs once when the platform starts the provider. It clears the earlier database file,
     * prepares SQLCipher and the helper, and then asks for the passphrase once, so that on first
     * start a new passphrase is created and stored before any data request arrives.
     */
    @Override
    public boolean onCreate() {

        // Remove the old database file if it is still present
        Context context = this.getContext();
        // The name checked here differs from DB_NAME, so only bg.db is removed and the current
        // bgr.db is left untouched.
        if (context.getDatabasePath("bg.db").exists()){
            context.deleteDatabase("bg.db");
        }
        // Load the SQLCipher native libraries before opening the database
        SQLiteDatabase.loadLibs(this.getContext());
        // The helper must be built before getDatabaseKey runs. Its constructor loads keyStore,
        // which loadKey, createKeyPair and findKeyStoreAlias read on API 18 and above; reversing
        // these two steps would leave keyStore null during the first lookup.
        this.databaseHelper = new DatabaseHelper(this.getContext());

        // Checked failures from the key lookup are caught and dropped, so start-up continues, and
        // each later CRUD call repeats the lookup. An IllegalStateException from writing the key
        // files is unchecked, so none of these clauses catches it and it leaves onCreate.
        try {
            getDatabaseKey(this.getContext());
        } catch (InvalidKeyException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        } catch (IOException e) {

        }

        // Reports a successful start whatever happened in the key lookup above.
        return true;
    }

    /**
     * Resolves the URI to one table and configures a SQLiteQueryBuilder for it. It then opens the
     * database readable with the passphrase and returns the rows wrapped in a TableCursor. A URI
     * that reaches the default branch throws IllegalArgumentException before any key lookup, and a
     * failed open throws SQLException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // uriMatcher.match returns the ordinal that the static block registered for the path, and
        // fromOrdinal turns it back into the enum constant.
        TableCode tableCode = TableCode.fromOrdinal(uriMatcher.match(uri));

        switch (tableCode) {
            case CONSUMPTION:
                qb.setTables("consumption");
                qb.setProjectionMap(consumptionProjection);
                break;

            case METER_READ:
                qb.setTables("meter_read");
                qb.setProjectionMap(meterReadProjection);
                break;

            case PAYMENT_HISTORY:
                qb.setTables("payment_history");
                qb.setProjectionMap(paymentHistoryProjection);
                break;

            case CONTRACT_ACCOUNT:
                qb.setTables("contract_account");
                qb.setProjectionMap(contractAccountProjection);
                break;

            // The id is the #-matched second segment, which is numeric, and it is appended to the
            // WHERE clause as a literal condition. The builder ANDs it with any caller selection,
            // so ContractAccount/7 with selection status=? runs with _id = 7 AND the caller's
            // condition.
            case CONTRACT_ACCOUNT_ID:
                qb.setTables("contract_account");
                qb.setProjectionMap(contractAccountProjection);
                qb.appendWhere("_id = " + uri.getPathSegments()
                        .get(1));
                break;
            // setDistinct adds DISTINCT to the SELECT, and the one-column map keeps only
            // account_fk, so the result has one row per distinct foreign key found in
            // contract_account.
            case CONTRACT_ACCOUNT_DISTINCT_FK:
                qb.setTables("contract_account");
                qb.setDistinct(true);
                qb.setProjectionMap(contractAccountDistinctProjection);
                break;
            case PROPERTIES:
                qb.setTables("properties");
                qb.setProjectionMap(propertiesProjection);
                break;

            case SUPPLY_ADDRESS:
                qb.setTables("supply_address");
                qb.setProjectionMap(supplyAddressProjection);
                break;

            case PROPOSITION:
                qb.setTables("proposition");
                qb.setProjectionMap(propositionProjection);
                break;
            // Runs the same distinct account_fk lookup as CONTRACT_ACCOUNT_DISTINCT_FK, this time
            // against the proposition table.
            case PROPOSITION_DISTINCT_FK:
                qb.setTables("proposition");
                qb.setDistinct(true);
                qb.setProjectionMap(propositionDistinctProjection);
                break;
            case PRODUCT:
                qb.setTables("product");
                qb.setProjectionMap(productProjection);
                break;

            case APPLIANCE:
                qb.setTables("appliance");
                qb.setProjectionMap(applianceProjection);
                break;
            case OPEN_APPOINTMENT:
                qb.setTables("open_appointment");
                qb.setProjectionMap(openAppointmentProjection);
                break;
            case CALENDAR_EVENTS:
                qb.setTables("calendar_events");
                qb.setProjectionMap(calendarEventsProjection);
                break;
            case APPLIANCE_FAULT:
                qb.setTables("appliance_fault");
                qb.setProjectionMap(applianceFaultProjection);
                break;
            case BOOKED_FAULT:
                qb.setTables("booked_fault");
                qb.setProjectionMap(bookedFaultProjection);
                break;
            case ACCOUNT:
                qb.setTables("account");
                qb.setProjectionMap(accountProjection);
                break;
            // Applies the same numeric id filter as CONTRACT_ACCOUNT_ID to the account table, so
            // Account/42 adds _id = 42 to the WHERE clause.
            case ACCOUNT_ID:
                qb.setTables("account");
                qb.setProjectionMap(accountProjection);
                qb.appendWhere("_id = " + uri.getPathSegments()
                        .get(1));
                break;
            case BUSINESS_ACCOUNT:
                qb.setTables("business_account");
                qb.setProjectionMap(businessAccountProjection);
                break;
            case EMERGENCY_CONTACT:
                qb.setTables("emergency_contact");
                qb.setProjectionMap(emergencyContactProjection);
                break;
            case PROPERTY_DETAILS:
                qb.setTables("property_details");
                qb.setProjectionMap(propertyDetailsProjection);
                break;
            // business_account_view is reachable only from query and getType. insert, delete and
            // update have no case for this code.
            case BUSINESS_ACCOUNT_VIEW:
                qb.setTables("business_account_view");
                qb.setProjectionMap(businessAccountViewProjection);
                break;
            case CONTACT_DETAILS:
                qb.setTables("contact_details");
                qb.setProjectionMap(contactDetailsProjection);
                break;
            case COMPARISION_DATA:
                qb.setTables("comparison_data");
                qb.setProjectionMap(comparisonDataProjection);
                break;
            case PRIORTY_QUESTION:
                qb.setTables("priority_question");
                qb.setProjectionMap(priorityQuestionProjection);
                break;
            case SERVICE_STATUS:
                qb.setTables("service_status");
                qb.setProjectionMap(serviceStatusProjection);
                break;
            case CONTENT:
                qb.setTables("content");
                qb.setProjectionMap(contentProjection);
                break;
            case BILL_DETAILS:
                qb.setTables("bill_details");
                qb.setProjectionMap(billDetailsProjection);
                break;
            case BILL_DISCOUNT:
                qb.setTables("bill_discount");
                qb.setProjectionMap(billDiscountProjection);
                break;
            case BILL_METER_READ:
                qb.setTables("bill_meter_read");
                qb.setProjectionMap(billMeterReadProjection);
                break;
            case BILL_ADJUSTMENT:
                qb.setTables("bill_adjustment");
                qb.setProjectionMap(billAdjustmentProjection);
                break;
            case LANDLORD_DETAILS:
                qb.setTables("landlord_details");
                qb.setProjectionMap(landlordDetailsProjection);
                break;
            case NECTAR_ACCOUNT_SUMMARY:
                qb.setTables("nectar_account_summary");
                qb.setProjectionMap(nectarAccountSummaryProjection);
                break;
            case NECTAR_TRANSACTION_HISTORY:
                qb.setTables("nectar_transaction_history");
                qb.setProjectionMap(nectarTransactionHistoryProjection);
                break;
            case NECTAR_TRANSACTION_STATUS:
                qb.setTables("nectar_transaction_status");
                qb.setProjectionMap(nectarTransactionStatusProjection);
                break;
            case SMART_PREPAY_ACCOUNT_DETAILS:
                qb.setTables("smart_prepay_account_details");
                qb.setProjectionMap(smartPrepayAccountDetailsProjection);
                break;
            case PREPAY_SMART_ACCOUNT_TOP_UP_HISTORY:
                qb.setTables("prepay_smart_account_top_up_history");
                qb.setProjectionMap(prepaySmartTopUpHistoryProjection);
                break;
            case PREPAY_PERSONAL_PREFERENCE:
                qb.setTables("prepay_personal_preference");
                qb.setProjectionMap(prepayPersonalPreferenceProjection);
                break;
            case GIFT_TOP_UP_SCN_CACHE_DETAILS:
                qb.setTables("gift_scn_cache_details");
                qb.setProjectionMap(giftScnCacheDetailsProjection);
                break;
            case HOME_PAGE_MATRIX:
                qb.setTables("home_page_matrix");
                qb.setProjectionMap(homePageMatrixProjection);
                break;
            // The URI name and the table name differ here: DD_CPS_SUMMARY reads
            // dd_cps_summary_table, and insert, delete and update use that same table name.
            case DD_CPS_SUMMARY:
                qb.setTables("dd_cps_summary_table");
                qb.setProjectionMap(ddcpsSummaryProjection);
                break;
            case PUSH_MESSAGE:
                qb.setTables("push_message");
                qb.setProjectionMap(pushMessageProjection);
                break;
            case HOMECARE_DOCS:
                qb.setTables("homecare_docs");
                qb.setProjectionMap(homecareDocsProjection);
                break;
            // A URI handled by no case fails here, before the passphrase is looked up or the
            // database is opened.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Every checked exception from the key lookup is caught without action and leaves db null,
        // so the check below turns any key failure into a SQLException that names the URI.
        SQLiteDatabase db= null;
        try {
            db = this.databaseHelper.getReadableDatabase(getDatabaseKey(this.getContext()));
        } catch (InvalidKeyException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        } catch (IOException e) {

        }
        if (db == null) {
            throw new SQLException("Unable to open the database for " + uri);
        }
        // groupBy and having are passed as null, so the caller controls only the columns,
        // selection, arguments and sort order.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the request URI on the cursor, so a notifyChange on this URI, or on one
        // beneath it, reaches the observers of the returned cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The raw cursor is wrapped together with the table code and the caller's projection
        // exactly as given, which may be null when all mapped columns were requested.
        return new TableCursor(tableCode, projection, c);
    }

    /**
     * Maps each matched code to a MIME type string. ACCOUNT_ID is the only code that reports a
     * single-item type; the other id path and the distinct-FK paths report the directory type of
     * their base table, and an unmatched code throws IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        TableCode code = TableCode.fromOrdinal(uriMatcher.match(uri));
        switch (code) {
            case CONSUMPTION:
                return "vnd.android.cursor.dir/vnd.bg.consumption";
            case METER_READ:
                return "vnd.android.cursor.dir/vnd.bg.meterread";
            case PAYMENT_HISTORY:
                return "vnd.android.cursor.dir/vnd.bg.paymenthistory";
            // All three contract-account paths return the same directory type, including the
            // single-row ContractAccount/# path.
            case CONTRACT_ACCOUNT:
            case CONTRACT_ACCOUNT_ID:
            case CONTRACT_ACCOUNT_DISTINCT_FK:
                return "vnd.android.cursor.dir/vnd.bg.contractaccount";
            case SUPPLY_ADDRESS:
                return "vnd.android.cursor.dir/vnd.bg.supplyaddress";
            case PROPERTIES:
                return "vnd.android.cursor.dir/vnd.bg.properties";
            case PROPOSITION:
            // The distinct-FK proposition path shares the plain proposition type because both read
            // the same table.
            case PROPOSITION_DISTINCT_FK:
                return "vnd.android.cursor.dir/vnd.bg.proposition";
            case PRODUCT:
                return "vnd.android.cursor.dir/vnd.bg.product";
            case APPLIANCE:
                return "vnd.android.cursor.dir/vnd.bg.appliance";
            case OPEN_APPOINTMENT:
                return "vnd.android.cursor.dir/vnd.bg.openappointment";
            case CALENDAR_EVENTS:
                return "vnd.android.cursor.dir/vnd.bg.calendarevents";
            case APPLIANCE_FAULT:
                return "vnd.android.cursor.dir/vnd.bg.appliancefault";
            case BOOKED_FAULT:
                return "vnd.android.cursor.dir/vnd.bg.bookedfault";
            case ACCOUNT:
                return "vnd.android.cursor.dir/vnd.bg.account";
            case ACCOUNT_ID:
                return "vnd.android.cursor.item/vnd.bg.account";
            case BUSINESS_ACCOUNT:
                return "vnd.android.cursor.dir/vnd.bg.businessaccount";
            case EMERGENCY_CONTACT:
                return "vnd.android.cursor.dir/vnd.bg.emergencycontacts";
            case PROPERTY_DETAILS:
                return "vnd.android.cursor.dir/vnd.bg.propertydetails";
            case BUSINESS_ACCOUNT_VIEW:
                return "vnd.android.cursor.dir/vnd.bg.businessaccountview";
            case CONTACT_DETAILS:
                return "vnd.android.cursor.dir/vnd.bg.contactdetails";
            case COMPARISION_DATA:
                return "vnd.android.cursor.dir/vnd.bg.comparison";
            case PRIORTY_QUESTION:
                return "vnd.android.cursor.dir/vnd.bg.priorityquestion";
            case SERVICE_STATUS:
                return "vnd.android.cursor.dir/vnd.bg.servicestatus";
            case CONTENT:
                return "vnd.android.cursor.dir/vnd.bg.content";
            case BILL_DETAILS:
                return "vnd.android.cursor.dir/vnd.bg.billdetails";
            case BILL_DISCOUNT:
                return "vnd.android.cursor.dir/vnd.bg.billdiscount";
            case BILL_METER_READ:
                return "vnd.android.cursor.dir/vnd.bg.billmeterread";
            case BILL_ADJUSTMENT:
                return "vnd.android.cursor.dir/vnd.bg.billadjustment";
            case LANDLORD_DETAILS:
                return "vnd.android.cursor.dir/vnd.bg.landlorddetails";
            case NECTAR_ACCOUNT_SUMMARY:
                return "vnd.android.cursor.dir/vnd.bg.nectarAccountSummary";
            case NECTAR_TRANSACTION_HISTORY:
                return "vnd.android.cursor.dir/vnd.bg.nectarTransactionHistory";
            case NECTAR_TRANSACTION_STATUS:
                return "vnd.android.cursor.dir/vnd.bg.nectarTransactionStatus";
            case SMART_PREPAY_ACCOUNT_DETAILS:
                return "vnd.android.cursor.dir/vnd.bg.smartprepayaccountdetails";
            case PREPAY_SMART_ACCOUNT_TOP_UP_HISTORY:
                return "vnd.android.cursor.dir/vnd.bg.prepaysmarttopuphistory";
            case PREPAY_PERSONAL_PREFERENCE:
                return "vnd.android.cursor.dir/vnd.bg.prepaypersonalpreference";
            case GIFT_TOP_UP_SCN_CACHE_DETAILS:
                return "vnd.android.cursor.dir/vnd.bg.giftscncachedetails";
            case HOME_PAGE_MATRIX:
                return "vnd.android.cursor.dir/vnd.bg.homepagematrix";
            case DD_CPS_SUMMARY:
                return "vnd.android.cursor.dir/vnd.bg.ddcpssummary";
            case PUSH_MESSAGE:
                return "vnd.android.cursor.dir/vnd.bg.pushmessage";
            case HOMECARE_DOCS:
                return "vnd.android.cursor.dir/vnd.bg.homecare_docs";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row into the matched table and returns that row's URI, built from the table's
     * Cursors URI and the new row id, after notifying observers of it. The database is opened
     * before the URI is matched, so a passphrase is loaded, or created and stored, even for a URI
     * that then throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Constructs a new values map.  If the caller has passed an initial map of values,
        // uses that. Otherwise, create an empty map.
        ContentValues values;
        // The caller's ContentValues object is used as is when given, so no copy is made before
        // the insert.
        if (initialValues != null) {
            values = initialValues;
        } else {
            values = new ContentValues();
        }
        // Checked key failures are caught and ignored, leaving db null so the check below throws
        // SQLException instead of continuing.
        SQLiteDatabase db=null;
        try {
            db = databaseHelper.getWritableDatabase(getDatabaseKey(this.getContext()));
        } catch (InvalidKeyException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        } catch (IOException e) {

        }
        if (db == null) {
            throw new SQLException("Unable to open the database for " + uri);
        }

        Uri resultUri;
        // The two single-row id paths, the two distinct-FK paths and the business account view
        // have no case below, so they fall to default and throw IllegalArgumentException.
        TableCode tableCode = TableCode.fromOrdinal(uriMatcher.match(uri));

        switch (tableCode) {
            case CONSUMPTION:
                // The second argument is SQLite's null-column hack: when values is empty,
                // start_date is inserted as NULL so the generated INSERT still names a column and
                // remains valid.
                long consumptionId = db.insert("consumption", "start_date",
                        values);
                // SQLiteDatabase.insert returns -1 on failure, and this check also rejects a row
                // id of 0, so only ids of 1 or more produce a URI. For example, id 12 becomes the
                // table URI with /12 appended.
                if (consumptionId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.Consumption.uri, consumptionId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                // Observers are notified on the new row's URI rather than on the request URI, so a
                // cursor registered on the table URI hears of it only through descendant
                // notification.
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case METER_READ:
                // meter_read uses type as its null-column hack, so an empty insert still sets that
                // one column explicitly to NULL.
                long meterReadId = db.insert("meter_read", "type", values);
                if (meterReadId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.MeterRead.uri, meterReadId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PAYMENT_HISTORY:
                // Several tables, including payment_history, supply_address, properties,
                // emergency_contact and property_details, use timestamp as the column inserted as
                // NULL when values is empty.
                long paymentHistoryId = db.insert("payment_history", "timestamp",
                        values);
                if (paymentHistoryId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.PaymentHistory.uri, paymentHistoryId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case CONTRACT_ACCOUNT:
                // contract_account is inserted only through the plain path; a ContractAccount/#
                // URI reaches the default branch instead of this case.
                long contractAccountId = db.insert("contract_account", "tariff_name",
                        values);
                if (contractAccountId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.ContractAccount.uri, contractAccountId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case SUPPLY_ADDRESS:
                long supplyAddressId = db.insert("supply_address", "timestamp", values);
                if (supplyAddressId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.SupplyAddress.uri, supplyAddressId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PROPERTIES:
                long propertiesId = db.insert("properties", "timestamp", values);
                if (propertiesId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.Properties.uri, propertiesId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PROPOSITION:
                // proposition uses name as its null-column hack. The distinct-FK proposition path
                // has no insert case and throws.
                long propositionId = db.insert("proposition", "name", values);
                if (propositionId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.Proposition.uri, propositionId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PRODUCT:
                // product and appliance both name description as the column inserted as NULL for
                // an empty values map.
                long productId = db.insert("product", "description", values);
                if (productId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.Product.uri, productId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case APPLIANCE:
                long applianceId = db.insert("appliance", "description", values);
                if (applianceId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.Appliance.uri, applianceId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case OPEN_APPOINTMENT:
                // open_appointment uses status, and calendar_events below uses work_request, as
                // the null-column hack.
                long openAppointmentId = db.insert("open_appointment", "status", values);
                if (openAppointmentId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.OpenAppointment.uri, openAppointmentId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case CALENDAR_EVENTS:
                long calendarEventsId = db.insert("calendar_events", "work_request", values);
                if (calendarEventsId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.CalendarEvents.uri, calendarEventsId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case APPLIANCE_FAULT:
                // appliance_fault and booked_fault both name fault_code as the column set to NULL
                // when values is empty.
                long applianceFaultId = db.insert("appliance_fault", "fault_code", values);
                if (applianceFaultId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.ApplianceFault.uri, applianceFaultId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case BOOKED_FAULT:
                long bookedFaultId = db.insert("booked_fault", "fault_code", values);
                if (bookedFaultId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.BookedFault.uri, bookedFaultId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case ACCOUNT:
                // Inserts go only through the plain Account path; an Account/# URI has no insert
                // case and falls to default.
                long accountId = db.insert("account", "account_num", values);
                if (accountId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.Account.uri, accountId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case BUSINESS_ACCOUNT:
                // business_account is written here, while business_account_view has no insert case
                // and can only be read.
                long businessAccountId = db.insert("business_account", "meter_id", values);
                if (businessAccountId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.BusinessAccount.uri, businessAccountId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case EMERGENCY_CONTACT:
                long emergencyId = db.insert("emergency_contact", "timestamp", values);
                if (emergencyId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.EmergencyContacts.uri, emergencyId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PROPERTY_DETAILS:
                long propertyDetailId = db.insert("property_details", "timestamp",
                        values);
                if (propertyDetailId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.PropertyDetails.uri, propertyDetailId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case CONTACT_DETAILS:
                long contactDetailId = db.insert("contact_details", "timestamp", values);
                if (contactDetailId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.ContactDetails.uri, contactDetailId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case COMPARISION_DATA:
                long comparisonDataId = db.insert("comparison_data", "timestamp", values);
                if (comparisonDataId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.ComparisonData.uri, comparisonDataId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PRIORTY_QUESTION:
                long priorityQuestionId = db.insert("priority_question", "timestamp",
                        values);
                if (priorityQuestionId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.PriorityQuestion.uri, priorityQuestionId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case SERVICE_STATUS:
                // service_status names last_request, and content below names key_enum, as its
                // null-column hack.
                long serviceStatusId = db.insert("service_status", "last_request",
                        values);
                if (serviceStatusId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.ServiceStatus.uri, serviceStatusId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case CONTENT:
                long contentId = db.insert("content", "key_enum", values);
                if (contentId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.Content.uri, contentId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case BILL_DETAILS:
                // The bill tables use their foreign key columns as the null-column hack:
                // account_fk for bill_details and bill_details_fk for the discount, meter-read and
                // adjustment tables.
                long billDetailsId = db.insert("bill_details", "account_fk", values);
                if (billDetailsId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.BillDetails.uri, billDetailsId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case BILL_DISCOUNT:
                long billDiscountId = db.insert("bill_discount", "bill_details_fk", values);
                if (billDiscountId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.BillDiscount.uri, billDiscountId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;
            case BILL_METER_READ:
                long billMeterReadId = db.insert("bill_meter_read", "bill_details_fk",
                        values);
                if (billMeterReadId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.BillMeterRead.uri, billMeterReadId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case BILL_ADJUSTMENT:
                long billAdjustmentId = db.insert("bill_adjustment",
                        "bill_details_fk", values);
                if (billAdjustmentId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.BillAdjustment.uri, billAdjustmentId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case LANDLORD_DETAILS:
                // landlord_details and the prepay tables further down use account_fk as the column
                // inserted as NULL for an empty values map.
                long landlordDetailsId = db.insert("landlord_details",
                        "account_fk", values);
                if (landlordDetailsId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.LandlordDetails.uri, landlordDetailsId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case NECTAR_ACCOUNT_SUMMARY:
                // The three summary, history and status tables in this group name ucrn,
                // transaction_id_fk and ucrn_fk respectively as their null-column hack.
                long nectarAccountSummaryId = db.insert("nectar_account_summary",
                        "ucrn", values);
                if (nectarAccountSummaryId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.NectarAccountSummary.uri, nectarAccountSummaryId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;
            case NECTAR_TRANSACTION_HISTORY:
                long nectarTransactionHistoryId = db.insert("nectar_transaction_history",
                        "transaction_id_fk", values);
                if (nectarTransactionHistoryId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.NectarTransactionHistory.uri,
                            nectarTransactionHistoryId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;
            case NECTAR_TRANSACTION_STATUS:
                long nectarTransactionStatusId = db.insert("nectar_transaction_status",
                        "ucrn_fk", values);
                if (nectarTransactionStatusId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.NectarTransactionStatus.uri,
                            nectarTransactionStatusId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case SMART_PREPAY_ACCOUNT_DETAILS:
                long smartPrepayAccountDetailId = db.insert("smart_prepay_account_details",
                        "account_fk", values);
                if (smartPrepayAccountDetailId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.SmartPrePayAccountDetails.uri, smartPrepayAccountDetailId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PREPAY_SMART_ACCOUNT_TOP_UP_HISTORY:
                long prepaySmartTopUpHistoryId = db.insert("prepay_smart_account_top_up_history",
                        "account_fk", values);
                if (prepaySmartTopUpHistoryId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.PrepaySmartTopupHistory.uri, prepaySmartTopUpHistoryId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case PREPAY_PERSONAL_PREFERENCE:
                long prepayPersonalPreferenceId = db.insert("prepay_personal_preference",
                        "account_fk", values);
                if (prepayPersonalPreferenceId > 0) {
                    resultUri = ContentUris
                            .withAppendedId(Cursors.PrepayPersonalPreference.uri, prepayPersonalPreferenceId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case GIFT_TOP_UP_SCN_CACHE_DETAILS:
                // gift_scn_cache_details names sender_ucrn, and home_page_matrix below names
                // tile_name, as the column set to NULL when values is empty.
                long giftScnCacheDetailsId = db.insert("gift_scn_cache_details",
                        "sender_ucrn", values);
                if (giftScnCacheDetailsId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.GiftScnCacheDetails.uri, giftScnCacheDetailsId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case HOME_PAGE_MATRIX:
                long homePageMatrixId = db.insert("home_page_matrix",
                        "tile_name", values);
                if (homePageMatrixId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.HomePageMatrix.uri, homePageMatrixId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            case DD_CPS_SUMMARY:
                // The URI code is DD_CPS_SUMMARY, but the row goes into dd_cps_summary_table, the
                // same table that query reads.
                long ddCpsSummaryId = db.insert("dd_cps_summary_table",
                        "account", values);
                if (ddCpsSummaryId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.DDCPSSummary.uri, ddCpsSummaryId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                         .notifyChange(resultUri, null);
                 return resultUri;
            case PUSH_MESSAGE:
                // push_message and homecare_docs below both name _id as the null-column hack, so
                // an empty values map inserts a row that gives only _id, as NULL.
                long pushMessageId = db.insert("push_message",
                        "_id", values);
                if (pushMessageId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.PushMessage.uri, pushMessageId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;
            case HOMECARE_DOCS:
                long homecareDocsId = db.insert("homecare_docs",
                        "_id", values);
                if (homecareDocsId > 0) {
                    resultUri = ContentUris.withAppendedId(Cursors.HomecareDocs.uri, homecareDocsId);
                } else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                getContext().getContentResolver()
                        .notifyChange(resultUri, null);
                return resultUri;

            // Reached by URIs with no insert case, including the id and distinct-FK paths. The
            // database has already been opened by this point.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Deletes the matching rows and returns how many were removed. Unlike query and insert, a
     * database that fails to open does not throw: the switch is skipped, count stays 0 and
     * observers are still notified. A null where removes every row of the chosen table, as
     * SQLiteDatabase.delete does for a null clause.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Checked key failures are caught and ignored here; a null db later selects the zero-count
        // path rather than an exception.
        SQLiteDatabase db=null;
        try {
            db = databaseHelper.getWritableDatabase(getDatabaseKey(this.getContext()));
        } catch (InvalidKeyException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        } catch (IOException e) {

        }
        // The URI is matched after the open, so the passphrase is fetched even for a URI that then
        // fails.
        TableCode tableCode = TableCode.fromOrdinal(uriMatcher.match(uri));

        int count = 0;
        // When db is null, no table is touched and an unmatched URI is not reported either,
        // because the default branch is inside this block.
        if (db != null) {
            switch (tableCode) {
                case CONSUMPTION:
                    count = db.delete("consumption", where, whereArgs);
                    break;

                case METER_READ:
                    count = db.delete("meter_read", where, whereArgs);
                    break;

                case PAYMENT_HISTORY:
                    count = db.delete("payment_history", where, whereArgs);
                    break;

                case CONTRACT_ACCOUNT:
                    count = db.delete("contract_account", where, whereArgs);
                    break;

                case CONTRACT_ACCOUNT_ID:
                    // The caller's where and whereArgs are ignored on this path. The id from the
                    // second segment is bound as a parameter, so ContractAccount/7 deletes only
                    // the row whose _id is 7.
                    String contractAccountId = uri.getPathSegments()
                            .get(1);
                    count = db.delete("contract_account", "_id =? ", new String[] { contractAccountId });
                    break;

                case SUPPLY_ADDRESS:
                    count = db.delete("supply_address", where, whereArgs);
                    break;

                case PROPERTIES:
                    count = db.delete("properties", where, whereArgs);
                    break;

                case PROPOSITION:
                    count = db.delete("proposition", where, whereArgs);
                    break;

                case PRODUCT:
                    count = db.delete("product", where, whereArgs);
                    break;

                case APPLIANCE:
                    count = db.delete("appliance", where, whereArgs);
                    break;
                case OPEN_APPOINTMENT:
                    count = db.delete("open_appointment", where, whereArgs);
                    break;
                case CALENDAR_EVENTS:
                    count = db.delete("calendar_events", where, whereArgs);
                    break;
                case APPLIANCE_FAULT:
                    count = db.delete("appliance_fault", where, whereArgs);
                    break;
                case BOOKED_FAULT:
                    count = db.delete("booked_fault", where, whereArgs);
                    break;
                case ACCOUNT:
                    count = db.delete("account", where, whereArgs);
                    break;
                case ACCOUNT_ID:
                    // Same id-only delete as CONTRACT_ACCOUNT_ID, on the account table: Account/42
                    // removes at most the row with _id 42.
                    String accountId = uri.getPathSegments()
                            .get(1);
                    count = db.delete("account", "_id =? ", new String[] { accountId });
                    break;
                case BUSINESS_ACCOUNT:
                    count = db.delete("business_account", where, whereArgs);
                    break;
                case EMERGENCY_CONTACT:
                    count = db.delete("emergency_contact", where, whereArgs);
                    break;
                case PROPERTY_DETAILS:
                    count = db.delete("property_details", where, whereArgs);
                    break;
                case CONTACT_DETAILS:
                    count = db.delete("contact_details", where, whereArgs);
                    break;
                case COMPARISION_DATA:
                    count = db.delete("comparison_data", where, whereArgs);
                    break;
                case PRIORTY_QUESTION:
                    count = db.delete("priority_question", where, whereArgs);
                    break;
                case SERVICE_STATUS:
                    count = db.delete("service_status", where, whereArgs);
                    break;
                case CONTENT:
                    count = db.delete("content", where, whereArgs);
                    break;
                case BILL_DETAILS:
                    count = db.delete("bill_details", where, whereArgs);
                    break;

                case BILL_DISCOUNT:
                    count = db.delete("bill_discount", where, whereArgs);
                    break;

                case BILL_METER_READ:
                    count = db.delete("bill_meter_read", where, whereArgs);
                    break;

                case BILL_ADJUSTMENT:
                    count = db.delete("bill_adjustment", where, whereArgs);
                    break;
                case LANDLORD_DETAILS:
                    count = db.delete("landlord_details", where, whereArgs);
                    break;
                case NECTAR_ACCOUNT_SUMMARY:
                    count = db.delete("nectar_account_summary", where, whereArgs);
                    break;
                case NECTAR_TRANSACTION_HISTORY:
                    count = db.delete("nectar_transaction_history", where, whereArgs);
                    break;
                case NECTAR_TRANSACTION_STATUS:
                    count = db.delete("nectar_transaction_status", where, whereArgs);
                    break;
                case SMART_PREPAY_ACCOUNT_DETAILS:
                    count = db.delete("smart_prepay_account_details", where, whereArgs);
                    break;

                case PREPAY_SMART_ACCOUNT_TOP_UP_HISTORY:
                    count = db.delete("prepay_smart_account_top_up_history", where, whereArgs);
                    break;

                case PREPAY_PERSONAL_PREFERENCE:
                    count = db.delete("prepay_personal_preference", where, whereArgs);
                    break;

                case GIFT_TOP_UP_SCN_CACHE_DETAILS:
                    count = db.delete("gift_scn_cache_details", where, whereArgs);
                    break;

                case HOME_PAGE_MATRIX:
                    count = db.delete("home_page_matrix", where, whereArgs);
                    break;

                case DD_CPS_SUMMARY:
                     // The DD_CPS_SUMMARY code deletes from dd_cps_summary_table, matching the
                     // table that insert and query use.
                     count = db.delete("dd_cps_summary_table", where, whereArgs);
                     break;
                case PUSH_MESSAGE:
                     count = db.delete("push_message", where, whereArgs);
                     break;
                case HOMECARE_DOCS:
                     count = db.delete("homecare_docs", where, whereArgs);
                     break;
                // Reached by the distinct-FK paths, the business account view and any other
                // unhandled code, but only when the database opened.
                default:
                    throw new IllegalArgumentException("Unknown URI delete: " + uri);
            }
        }

        // Runs on every path that did not throw, including a count of 0 and an unopened database,
        // so observers may be told of a change when no row was removed.
        getContext().getContentResolver()
                .notifyChange(uri, null);
        return count;
    }

    /**
     * Applies values to the matching rows and returns the number changed. It uses the same open
     * logic, null-database behaviour and notification as delete, including a returned 0 with
     * notification when the database cannot be opened.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db=null;
        try {
            // The passphrase is resolved, or created on first use, before the URI is examined.
            db = databaseHelper.getWritableDatabase(getDatabaseKey(this.getContext()));
        } catch (InvalidKeyException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        } catch (IOException e) {

        }
        // The match happens after the open, as in delete, so an unknown URI still causes a key
        // lookup.
        TableCode tableCode = TableCode.fromOrdinal(uriMatcher.match(uri));
        int count = 0;
        if (db != null) {
            switch (tableCode) {
                case CONSUMPTION:
                    count = db.update("consumption", values, where, whereArgs);
                    break;

                case METER_READ:
                    count = db.update("meter_read", values, where, whereArgs);
                    break;

                case PAYMENT_HISTORY:
                    count = db.update("payment_history", values, where, whereArgs);
                    break;

                case CONTRACT_ACCOUNT:
                    count = db.update("contract_account", values, where, whereArgs);
                    break;

                case CONTRACT_ACCOUNT_ID:
                    // The id path replaces the caller's where with _id=? bound to the second
                    // segment, so ContractAccount/7 updates only the row with _id 7 and any
                    // whereArgs passed in are ignored.
                    String contractAccountId = uri.getPathSegments()
                            .get(1);
                    count = db.update("contract_account", values, "_id=?",
                            new String[] { contractAccountId });
                    break;

                case SUPPLY_ADDRESS:
                    count = db.update("supply_address", values, where, whereArgs);
                    break;

                case PROPERTIES:
                    count = db.update("properties", values, where, whereArgs);
                    break;

                case PROPOSITION:
                    count = db.update("proposition", values, where, whereArgs);
                    break;

                case PRODUCT:
                    count = db.update("product", values, where, whereArgs);
                    break;

                case APPLIANCE:
                    count = db.update("appliance", values, where, whereArgs);
                    break;
                case OPEN_APPOINTMENT:
                    count = db.update("open_appointment", values, where, whereArgs);
                    break;
                case CALENDAR_EVENTS:
                    count = db.update("calendar_events", values, where, whereArgs);
                    break;
                case APPLIANCE_FAULT:
                    count = db.update("appliance_fault", values, where, whereArgs);
                    break;
                case BOOKED_FAULT:
                    count = db.update("booked_fault", values, where, whereArgs);
                    break;
                case ACCOUNT:
                    count = db.update("account", values, where, whereArgs);
                    break;
                case ACCOUNT_ID:
                    // Account/42 updates only the account row with _id 42, ignoring the caller's
                    // selection.
                    String accountId = uri.getPathSegments()
                            .get(1);
                    count = db.update("account", values, "_id=?",
                            new String[] { accountId });
                    break;
                case BUSINESS_ACCOUNT:
                    count = db.update("business_account", values, where, whereArgs);
                    break;
                case EMERGENCY_CONTACT:
                    count = db.update("emergency_contact", values, where, whereArgs);
                    break;
                case PROPERTY_DETAILS:
                    count = db.update("property_details", values, where, whereArgs);
                    break;
                case CONTACT_DETAILS:
                    count = db.update("contact_details", values, where, whereArgs);
                    break;
                case COMPARISION_DATA:
                    count = db.update("comparison_data", values, where, whereArgs);
                    break;
                case PRIORTY_QUESTION:
                    count = db.update("priority_question", values, where, whereArgs);
                    break;
                case SERVICE_STATUS:
                    count = db.update("service_status", values, where, whereArgs);
                    break;
                case CONTENT:
                    count = db.update("content", values, where, whereArgs);
                    break;
                case BILL_DETAILS:
                    count = db.update("bill_details", values, where, whereArgs);
                    break;
                case BILL_DISCOUNT:
                    count = db.update("bill_discount", values, where, whereArgs);
                    break;
                case BILL_METER_READ:
                    count = db.update("bill_meter_read", values, where, whereArgs);
                    break;
                case BILL_ADJUSTMENT:
                    count = db.update("bill_adjustment", values, where, whereArgs);
                    break;
                case LANDLORD_DETAILS:
                    count = db.update("landlord_details", values, where, whereArgs);
                    break;
                case NECTAR_ACCOUNT_SUMMARY:
                    count = db.update("nectar_account_summary", values, where, whereArgs);
                    break;
                case NECTAR_TRANSACTION_HISTORY:
                    count = db.update("nectar_transaction_history", values, where, whereArgs);
                    break;
                case NECTAR_TRANSACTION_STATUS:
                    count = db.update("nectar_transaction_status", values, where, whereArgs);
                    break;
                case SMART_PREPAY_ACCOUNT_DETAILS:
                    count = db.update("smart_prepay_account_details", values, where, whereArgs);
                    break;

                case PREPAY_SMART_ACCOUNT_TOP_UP_HISTORY:
                    count = db.update("prepay_smart_account_top_up_history", values, where, whereArgs);
                    break;

                case PREPAY_PERSONAL_PREFERENCE:
                    count = db.update("prepay_personal_preference", values, where, whereArgs);
                    break;

                case GIFT_TOP_UP_SCN_CACHE_DETAILS:
                    count = db.update("gift_scn_cache_details", values, where, whereArgs);
                    break;

                case HOME_PAGE_MATRIX:
                    count = db.update("home_page_matrix", values, where, whereArgs);
                    break;
                case DD_CPS_SUMMARY:
                    // Writes to dd_cps_summary_table for the DD_CPS_SUMMARY code, consistent with
                    // insert, query and delete.
                    count = db.update("dd_cps_summary_table", values, where, whereArgs);
                    break;
                case PUSH_MESSAGE:
                    count = db.update("push_message", values, where, whereArgs);
                    break;
                case HOMECARE_DOCS:
                    count = db.update("homecare_docs", values, where, whereArgs);
                    break;
                // Thrown only when the database opened; the distinct-FK and view paths land here
                // because update has no case for them.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Notifies on the request URI whether or not any row changed.
        getContext().getContentResolver()
                .notifyChange(uri, null);
        return count;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Passes DB_NAME and DB_VERSION to SQLiteOpenHelper with no cursor factory. On API 18 and
         * above it then loads the Android key store into the shared static keyStore field;
         * keyStore.load(null) must run before aliases can be listed or entries checked.
         */
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);

            // Load the Android key store on API 18 and above.
            if (Build.VERSION.SDK_INT >= 18) {
                try {
                    // Each construction replaces the static instance, and the provider builds its
                    // helper once in onCreate.
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                } catch (KeyStoreException e) {
                    // Every key store failure becomes an unchecked IllegalStateException, so the
                    // provider's onCreate fails outright rather than continuing without a key
                    // store.
                    throw new IllegalStateException("Unable to load the key store", e);
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException("Unable to load the key store", e);
                } catch (CertificateException e) {
                    throw new IllegalStateException("Unable to load the key store", e);
                } catch (IOException e) {
                    throw new IllegalStateException("Unable to load the key store", e);
                }
            }
        }

        /**
         * Turns on foreign key enforcement on every open, because SQLite keeps this setting per
         * connection and starts with it off.
         */
        @Override
        public final void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        /**
         * A new database is built by asking the schema manager to upgrade from version 0, so
         * creation and upgrade run the same steps.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            DatabaseSchemaManager.getInstance().upgrade(db, 0);
        }

        /**
         * Only oldVersion is passed on; newVersion is not handed to the schema manager.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DatabaseSchemaManager.getInstance().upgrade(db, oldVersion);
        }

    }


    /**
     * Returns the stored passphrase, or creates one when loadKey finds none. A new passphrase is a
     * random UUID string of 36 characters, 32 hex digits and four hyphens, which storeKey persists
     * before it is returned and handed to SQLCipher. Checked failures from loading or storing
     * propagate to the caller.
     */
    private String getDatabaseKey(Context context)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, IOException {
        String dbKey;
        if ((dbKey = BGContentProvider.loadKey(context)) == null) {
            dbKey = UUID.randomUUID().toString();
            // The copy saved here is what later calls return. If no retrievable copy results, the
            // next call finds nothing and generates a different UUID.
            BGContentProvider.storeKey(this.getContext(), dbKey);
        }
        return dbKey;
    }

    /**
     * On API 23 and above the passphrase itself becomes the alias of a new RSA key pair, and
     * loadKey recovers it later by listing aliases. Below 23 it is AES-encrypted into the pass
     * file, and the AES key is written to the secret key file.
     */
    private static void storeKey(Context context, String key)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        if (Build.VERSION.SDK_INT >= 23) {
            createKeyPair(context, key);
        } else {
            byte[] encryptedKey = encryptNewKey(context, key);
            writePassFile(context, encryptedKey);
        }
    }

    /**
     * Generates an RSA key pair in the Android key store under the given alias, unless that alias
     * already exists. The API 23+ branch builds a KeyGenParameterSpec for encryption and
     * decryption with PKCS#1 padding and SHA-256/SHA-512 digests. The API 18–22 branch uses
     * KeyPairGeneratorSpec with a certificate valid for 25 years. Checked exceptions are caught
     * without action, so a failed generation returns normally and adds no alias.
     */
    @SuppressLint("NewApi")
    private static void createKeyPair(Context context, String alias) {
        try {
            // Requires a loaded keyStore. When the alias is already present, the store is left
            // untouched and no pair is generated.
            if (!keyStore.containsAlias(alias)) {
                KeyPairGenerator generator = null;
                if (Build.VERSION.SDK_INT >= 23) {
                    KeyGenParameterSpec spec = new KeyGenParameterSpec
                            .Builder(
                            alias,
                            KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                            .setCertificateSubject(
                                    new X500Principal("CN=" + alias))
                            .setCertificateSerialNumber(BigInteger.valueOf(14568))
                            .setDigests(KeyProperties.DIGEST_SHA256,
                                    KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build();
                    generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(spec);
                } else if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT <= 22) {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The certificate is valid from now until the same moment 25 calendar years
                    // later.
                    end.add(Calendar.YEAR, 25);

                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=" + alias))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime()).build();
                    generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(spec);
                }
                if (generator != null) {
                    keyPair = generator.generateKeyPair();
                }
            }
        } catch (KeyStoreException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (NoSuchProviderException e) {
        }
    }

    /**
     * Creates a fresh 256-bit AES key seeded from a new SecureRandom, so each call yields a
     * different key.
     */
    private static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        SecureRandom sr = new SecureRandom();
        KeyGenerator kGen = KeyGenerator.getInstance("AES");
        kGen.init(256, sr);
        return kGen.generateKey();
    }

    /**
     * Generates a new AES key and persists its encoded bytes. It then encrypts the UTF-8 bytes of
     * the passphrase with the same "AES" transformation string that decryptKey uses, so the pass
     * file written next can be decrypted with the saved key.
     */
    private static byte[] encryptNewKey(Context context, String key)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        SecretKey aesKey = generateAesKey();
        // The key file is written before encryption, so decryptKey can rebuild the key from this
        // file; a later call overwrites it together with the pass file it matches.
        writeSecretKeyFile(context, aesKey.getEncoded());
        // The bare "AES" transformation leaves mode and padding to the provider's default, and
        // decryptKey requests the same string so both sides agree.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        return cipher.doFinal(key.getBytes("UTF-8"));
    }

    /**
     * Writes the encrypted passphrase to app-private storage, replacing any earlier file. An
     * IOException becomes an unchecked IllegalStateException, which the catch clauses in the CRUD
     * methods do not intercept.
     */
    private static void writePassFile(Context context, byte[] content) {
        try {
            FileOutputStream fos = context.openFileOutput(passFileName, Context.MODE_PRIVATE);
            fos.write(content);
            fos.close();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to store the database key", e);
        }
    }

    /**
     * Stores the raw AES key bytes privately, replacing any earlier key. An IOException is
     * rethrown as an IllegalStateException, in the same way as writePassFile.
     */
    private static void writeSecretKeyFile(Context context, byte[] data){
        try {
            FileOutputStream fos = context.openFileOutput(secretKeyFileName, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();

        } catch (IOException e) {
            throw new IllegalStateException("Unable to store the database key", e);
        }
    }

    /**
     * Looks up a stored passphrase and returns null when none is found. On API 18 and above an
     * alias is tried first and the pass file second. Below 18 only the pass file is used.
     */
    private static String loadKey(Context context)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, IOException {
        // keyStore is loaded only on API 18 and above, so the alias lookups are confined to this
        // branch.
        if (Build.VERSION.SDK_INT >= 18) {
            if (Build.VERSION.SDK_INT >= 23 && findKeyStoreAlias() != null) {
                // On API 23+ an alias is used when present; otherwise a pass file written under an
                // earlier OS version is read below.
                return findKeyStoreAlias();
            }
            // Reached on API 18–22, and on 23+ when no alias was found above; findKeyStoreAlias
            // lists the store afresh on each call.
            if (findKeyStoreAlias() != null) {
                return findKeyStoreAlias();
            }
            // Falls back to the pass file. A null result means the file could not be read, and
            // loadKey then returns null so getDatabaseKey creates a passphrase.
            byte[] encryptedKey = readPassFile(context);
            if (encryptedKey != null) {
                return decryptKey(context, encryptedKey);
            }
        } else {
            // Below API 18 keyStore was never loaded, so only the file path is used here.
            byte[] encryptedKey = readPassFile(context);
            if (encryptedKey != null) {
                return decryptKey(context, encryptedKey);
            }
        }
        return null;
    }

    /**
     * Reads the whole pass file into a byte array sized from the channel's size, using a single
     * read call. A missing file raises FileNotFoundException, an IOException, which is caught so
     * the method returns null; loadKey treats that as no stored key.
     */
    private static byte[] readPassFile(Context context) {
        try {
            FileInputStream fis = context.openFileInput(passFileName);
            FileChannel fC = fis.getChannel();
            int length = (int) fC.size();

            byte[] result = new byte[length];
            fis.read(result);
            fis.close();
            return result;
        } catch (IOException e) {
        }
        return null;
    }
    /**
     * Rebuilds the AES key from the secret key file and decrypts the pass file bytes back into the
     * UTF-8 passphrase. Failures here, including a missing secret key file or a doFinal error,
     * propagate through loadKey to the caller.
     */
    private static String decryptKey(Context context, byte[] encryptedKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException, IOException {
        byte[] encodedAesKey = readSecretKeyFile(context);
        SecretKey aesKey = new SecretKeySpec(encodedAesKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        byte[] decryptedKeyInBytes = cipher.doFinal(encryptedKey);
        return new String(decryptedKeyInBytes, "UTF-8");
    }

    /**
     * Unlike readPassFile, this method does not catch a missing file; the IOException travels up
     * through decryptKey and loadKey.
     */
    private static byte[] readSecretKeyFile(Context context) throws IOException{
        FileInputStream fis = context.openFileInput(secretKeyFileName);
        FileChannel fC = fis.getChannel();
        int length = (int) fC.size();
        byte[] result = new byte[length];
        fis.read(result);
        fis.close();
        return result;
    }
    /**
     * Lists every alias in keyStore and returns the first one, in enumeration order, that is not
     * one of the three excluded names. It returns null when no alias qualifies or when listing
     * fails. For a store holding uaaAccess and one UUID alias, the UUID is returned.
     */
    private static String findKeyStoreAlias() {
        ArrayList<String> aliasList = new ArrayList<String>();
        Enumeration<String> aliasEnumeration = null;
        try {
            // A KeyStoreException leaves the enumeration null, which is handled the same way as an
            // empty store and leads to a null return.
            aliasEnumeration = keyStore.aliases();
        } catch (KeyStoreException e) {
        }

        if (aliasEnumeration != null) {
            while (aliasEnumeration.hasMoreElements()) {
                aliasList.add(aliasEnumeration.nextElement());
            }
        }

        String alias = null;
        // Get non uaa key alias.
        if (aliasList.size() > 0) {
            for (String temp : aliasList) {
                if (!temp.equals("uaaAccess") && !temp.equals("uaaRefresh")
                        && !temp.equals("uaaRSAAccessRefresh")) {
                    alias = temp;
                    // Stops at the first qualifying alias, so any further non-excluded aliases in
                    // the store are never considered.
                    break;
                }
            }

        }

        return alias;
    }
}
