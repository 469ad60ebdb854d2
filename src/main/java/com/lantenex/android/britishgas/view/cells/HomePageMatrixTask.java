/*
 * Builds the home page tile list from the accounts on the device and a bundled JSON asset while a
 * progress dialog shows. The constructor prepares the dialog and takes the activity as the
 * MatrixListener, and onPreExecute records LOADING and shows the dialog. The background step
 * tallies every residential account, turns the tallies into show flags, then reads the asset and
 * rewrites the HomePageMatrix table with the tiles those flags allow. onPostExecute dismisses the
 * dialog, records SUCCESS and calls onMatrixLoaded. Tallies and flags are instance fields filled
 * in one run, and an AsyncTask instance runs only once.
 */
package com.lantenex.android.britishgas.view.cells;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.dd.DirectDebitHelper;
import com.lantenex.android.britishgas.module.ModuleManager;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomePageMatrixTask extends AsyncTask {
    private Dialog progressDialog;
    private final String logTag = "GetMatrixAsyncTask";
    /**
     * Asset read by loadMatrix. Its StaticContent.ModuleDetails array lists the candidate tiles in
     * display order.
     */
    private final String matrixFileName = "home_page_matrix.json";
    private Activity activity;
    /**
     * Usage and book-an-engineer start shown and the rest start hidden. loadMatrix can turn on
     * top-up, meter read, smart billing and my energy, or turn off usage, and nothing here changes
     * showBookEngineer.
     */
    private boolean showTopUp = false, showUsage = true, showMeterRead = false, showBookEngineer = true, showMyEnergy = false, showSmartBilling = false;
    /**
     * Per-run tallies filled by loadMatrix. onlyMyEnergyCount rises for each non-insurance account
     * that isSmartAccount accepts and falls for each other non-insurance account, so it can go
     * negative.
     */
    private int standardCount = 0, closedCount = 0, newCount = 0, serviceCount = 0, prepayCount = 0, topUpCount = 0, smartCount = 0, preSmartCount = 0, onlyMyEnergyCount = 0;
    /**
     * Set to the activity by the constructor and called after the matrix has been applied.
     */
    public MatrixListener listener = null;

    @Override
    protected Object doInBackground(Object[] params) {
        return loadMatrix();
    }

    @Override
    protected void onPostExecute(Object result) {
        // loadMatrix always returns a non-null marker, so this block runs even when reading or
        // applying the asset failed and was only logged.
        String res = (String) result;
        ModuleManager.getInstance(activity, true);
        if (res != null) {
            TestLog.debug(logTag, " Value of Service type is:" + res);
            try {
                super.onPostExecute(res);
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (IllegalArgumentException e) {

            } catch (Exception e) {

            } finally {
                // Runs whether or not the try part threw: the dialog is dismissed and released,
                // SUCCESS is recorded and the listener is notified.
                if (progressDialog != null)
                    progressDialog.dismiss();
                progressDialog = null;
                TestLog.debug(logTag, " THE HOME PAGE IS LOADED ");
                AccountHelper.recordServiceStatusWithMessage(activity, Service.Name.GetHomePageMatrix, Service.Status.SUCCESS, "");
                listener.onMatrixLoaded();
            }
        }
    }

    /**
     * The activity must implement MatrixListener, or the cast throws ClassCastException.
     * runOnUiThread runs the dialog setup at once on the UI thread but only posts it from any
     * other thread. In that case the dialog may not exist yet when onPreExecute checks for it, and
     * it is then not shown.
     */
    public HomePageMatrixTask(final Activity activity) {
        this.activity = activity;
        this.listener = (MatrixListener) activity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = new Dialog(activity, R.style.Theme_Popup);
                progressDialog.setContentView(R.layout.custom_progress_bar);
                TextView text = (TextView) progressDialog.findViewById(R.id.message);
                text.setText("Loading home page");
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Records LOADING before the work starts. loadMatrix records it again from the background
        // thread.
        AccountHelper.recordServiceStatusWithMessage(activity, Service.Name.GetHomePageMatrix, Service.Status.LOADING, "");
        TestLog.debug(logTag, " THE HOME PAGE IS LOADING ");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The dialog is shown only while the activity is not finishing and the dialog
                    // exists and is not already up. A BadTokenException from a window that has
                    // gone is swallowed, so the task still runs.
                    if (!activity.isFinishing()) {
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                } catch (WindowManager.BadTokenException e) {
                }
            }
        });
    }

    /**
     * Reads the whole stream as text with a newline after each line, closes the stream and parses
     * the text as one JSON object. A null stream gives empty text, which the JSONObject
     * constructor rejects with JSONException. An IOException during the read is logged, and
     * parsing goes on with whatever was read.
     */
    private static JSONObject readJson(InputStream is) throws JSONException {
        StringBuilder builder = new StringBuilder();
        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            } catch (IOException e) {
                TestLog.debug("GetMatrixAsyncTask", "IOException", e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    TestLog.debug("GetMatrixAsyncTask", "IOException2", e);
                }
            }

        }
        return new JSONObject(builder.toString());
    }

    /**
     * When the task is cancelled onPostExecute is not called, so only the dialog is dismissed. No
     * SUCCESS is recorded and the listener is not notified.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    // Load matrix from Assets
    private String loadMatrix() {
        // Tallies each residential account by type, derives the show flags, then applies the asset
        // matrix. Example: one COMBINED account that isSmartAccount rejects, with no smart meters
        // and a status that is neither CLOSED nor NEW, gives standardCount 1, onlyMyEnergyCount -1
        // and every other tally 0. Top-up and my energy then stay hidden, while usage, meter read
        // and smart billing show.
        AccountHelper.recordServiceStatusWithMessage(activity, Service.Name.GetHomePageMatrix, Service.Status.LOADING, "");
        Activity context = activity;
        List<Integer> accountIds = null;
        accountIds = AccountHelper.getResidentialAccountIds(context);
        int accountsSize = accountIds.size();
        for (int i = 0; i < accountsSize; i++) {
            int accountId = accountIds.get(i);
            Cursors.AccountType accountType = AccountHelper.getAccountType(context, accountId);
            // Insurance accounts only touch serviceCount. COMBINED and every other type also feed
            // the pre-smart and my-energy tallies.
            switch (accountType) {
                case INSURANCE_AND_REPAIR:
                    TestLog.debug(logTag, " INSURANCE_AND_REPAIR ");
                    serviceCount = serviceCount + 1;
                    break;
                case COMBINED: {
                    TestLog.debug(logTag, " COMBINED ");
                    boolean presmartAccount = false;
                    // An account that isSmartAccount accepts counts as pre-smart here and raises
                    // onlyMyEnergyCount below.
                    if (AccountHelper.isSmartAccount(context, accountId)) {
                        presmartAccount = true;
                        preSmartCount = preSmartCount + 1;
                    }
                    int smartCounts = DirectDebitHelper.countSmartMeters(context, accountId);
                    // The meter count decides the bucket: 0 counts as standard only, 1 as both
                    // standard and smart, and 2 or more as smart only.
                    if (smartCounts < 2) {
                        standardCount = standardCount + 1;
                        if (smartCounts == 1) {
                            smartCount = smartCount + 1;
                        }
                    } else
                        smartCount = smartCount + 1;
                    if (presmartAccount) {
                        onlyMyEnergyCount = onlyMyEnergyCount + 1;
                    } else
                        onlyMyEnergyCount = onlyMyEnergyCount - 1;
                    // Closed and new are tallied whatever the meter count, so an account counted
                    // only as smart can still raise closedCount or newCount.
                    Cursors.Account.AccountStatus accountStatus = AccountHelper.getAccountStatus(context, accountId);
                    if (accountStatus == Cursors.Account.AccountStatus.CLOSED) {
                        closedCount = closedCount + 1;
                    }
                    if (accountStatus == Cursors.Account.AccountStatus.NEW) {
                        newCount = newCount + 1;
                    }
                    TestLog.debug(logTag, " Smart Count : " + smartCounts);
                    TestLog.debug(logTag, " Smart Energy Count : " + smartCount);
                    TestLog.debug(logTag, " Pre Smart Count : " + preSmartCount);
                    TestLog.debug(logTag, " Pre Smart : " + presmartAccount);
                    TestLog.debug(logTag, " Standard account - " + standardCount);
                    TestLog.debug(logTag, " Closed account - " + closedCount);
                    TestLog.debug(logTag, " New account - " + newCount);
                    break;
                }
                default:
                    TestLog.debug(logTag, " DEFAULT ");
                    if (AccountHelper.isSmartAccount(context, accountId)) {
                        preSmartCount = preSmartCount + 1;
                        onlyMyEnergyCount = onlyMyEnergyCount + 1;
                    } else
                        onlyMyEnergyCount = onlyMyEnergyCount - 1;
                    // A prepay payment method adds to topUpCount, and to prepayCount only if
                    // isPrepayAccount also holds. Otherwise a smart meter on the first contract
                    // account (isDirectDebitActive) counts as smart, and anything else counts as
                    // standard, with closed or new tracked.
                    if (AccountHelper.isPrepayPaymentMethod(context, accountId)) {
                        topUpCount = topUpCount + 1;
                        if (AccountHelper.isPrepayAccount(context, accountId)) {
                            prepayCount = prepayCount + 1;
                        }
                    } else if (DirectDebitHelper.isDirectDebitActive(context, accountIds.get(i))) {
                        smartCount = smartCount + 1;
                    } else {
                        Cursors.Account.AccountStatus accountStatus = AccountHelper.getAccountStatus(context, accountId);
                        if (accountStatus == Cursors.Account.AccountStatus.CLOSED) {
                            closedCount = closedCount + 1;
                        }
                        if (accountStatus == Cursors.Account.AccountStatus.NEW) {
                            newCount = newCount + 1;
                        }
                        standardCount = standardCount + 1;
                        TestLog.debug(logTag, " Standard account - " + standardCount);
                    }
                    break;
            }
        }

        // showTopUp needs an account that passes isPrepayAccount, not just a prepay payment
        // method. The usage test that follows hides YU in five cases: only insurance accounts;
        // every account is top-up; every non-insurance account is pre-smart, which is the only way
        // onlyMyEnergyCount can equal a positive preSmartCount; or closedCount or newCount equals
        // standardCount while smartCount is 0. With no accounts at all, topUpCount 0 equals
        // accountsSize 0, so usage is hidden.
        if (prepayCount > 0) {
            showTopUp = true;
        }
        // Dont show usage if below condition meets
        if ((standardCount == 0 && smartCount == 0 && serviceCount > 0) || (topUpCount == accountsSize) || (preSmartCount > 0 && preSmartCount == onlyMyEnergyCount)
                || (closedCount == standardCount && smartCount == 0) || (newCount == standardCount && smartCount == 0))
            showUsage = false;

        // Meter read and smart billing need a standard account and are off when closedCount or
        // newCount matches standardCount. For example, standardCount 2 with one closed turns them
        // on, and with both closed they stay off.
        if (standardCount > 0 && closedCount != standardCount && newCount != standardCount) {
            showMeterRead = true;
            showSmartBilling = true;
        }
        if (preSmartCount > 0) {
            showMyEnergy = true;
        }
        TestLog.debug(logTag, " Top Topup - " + showTopUp);
        TestLog.debug(logTag, " Top Usage - " + showUsage);
        TestLog.debug(logTag, " Top Meter read - " + showMeterRead);
        TestLog.debug(logTag, " Top Book an engineer - " + showBookEngineer);
        TestLog.debug(logTag, " Top My energy - " + showMyEnergy);
        TestLog.debug(logTag, " Top Standard - " + standardCount);
        TestLog.debug(logTag, " Top Prepay - " + prepayCount);
        TestLog.debug(logTag, " Top Smart - " + smartCount);
        TestLog.debug(logTag, " Top Service - " + serviceCount);
        TestLog.debug(logTag, " Top Presmart - " + preSmartCount);
        TestLog.debug(logTag, " Top Only My energy - " + onlyMyEnergyCount);

        // An IOException, JSONException or ServiceException from reading or applying the asset is
        // printed only when isTesting is true. Otherwise it is dropped, and the method still
        // returns normally.
        try {
            final JSONObject matrixFromFile = readJson(activity.getAssets().open(matrixFileName));
            applyMatrix(matrixFromFile);
        } catch (IOException e) {
            if (BritishGasApplication.isTesting())
                e.printStackTrace();
        } catch (JSONException e) {
            if (BritishGasApplication.isTesting())
                e.printStackTrace();
        } catch (ServiceException e) {
            if (BritishGasApplication.isTesting())
                e.printStackTrace();
        }
        // onPostExecute only checks this value for null, so this non-null marker always sends it
        // down the success path.
        return " ";
    }

    // Apply matrix to db from Assets json
    private void applyMatrix(final JSONObject json) throws ServiceException, JSONException {
        // Reads the home-move control, then replaces every row of the HomePageMatrix table with
        // the asset tiles the show flags allow. It also records whether the sequence of kept tile
        // ids differs from the previous run.
        final Activity context = activity;

        // Restore state of control
        final String cHome = ContentHelper.getStringValueOrDefault(context, ContentHelper.Key.HomeMoveControl, "OFF");
        final boolean cHomeLive;
        // The control falls back to "OFF" when absent. A non-empty value is parsed by
        // Formats.parseBoolean and saved as HOME_MOVE_CONTROL_PREVIOUS. A null or empty value
        // leaves home move off and saves nothing.
        if (cHome != null && cHome.length() > 0) {
            cHomeLive = Formats.parseBoolean(cHome);
            // Set persistent copy
            PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.HOME_MOVE_CONTROL_PREVIOUS, cHomeLive);
        } else
            cHomeLive = false;

        TestLog.debug(logTag, " Home page matrix json content: " + json.toString());
        final String staticContent = "StaticContent";
        // With no StaticContent key, the table and stored properties are left untouched. With
        // StaticContent but no ModuleDetails, a ServiceException is thrown before anything is
        // deleted.
        if (json.has(staticContent)) {
            JSONObject inner = json.getJSONObject(staticContent);
            String moduleDetails = "ModuleDetails";
            if (inner.has(moduleDetails)) {
                Uri uri = Cursors.HomePageMatrix.uri;
                ContentResolver resolver = context.getContentResolver();
                TestLog.debug("TableQueryHelper", " ********* Delete from Uri ******** : " + uri);
                // Every existing row is deleted before inserting, so the table holds only this
                // run's tiles. A JSONException later in the loop leaves it with only the tiles
                // inserted up to that point.
                resolver.delete(uri, null, null);

                JSONArray moduleDet = inner.getJSONArray(moduleDetails);
                List<String> sequentialTileId = new ArrayList<String>();
                sequentialTileId.clear();
                // i covers every entry, including skipped ones, which is why decrementValue is
                // subtracted to get a position.
                int moduleContentLength = moduleDet.length();
                String allTileIds = "";
                // Counts the entries skipped so far, both hidden and duplicate, so kept tiles get
                // consecutive positions from 0.
                int decrementValue = 0;
                for (int i = 0; i < moduleContentLength; i++) {
                    JSONObject modB = moduleDet.getJSONObject(i);
                    String tileId = optString(modB, "tileid", "");
                    // Tile ids are matched ignoring case, and a hidden tile is skipped before any
                    // row is built. Example with meter read and top-up hidden and ids SMR, YU,
                    // PPT, BAE: SMR is skipped (decrementValue 1), YU gets position 0, PPT is
                    // skipped (2) and BAE gets position 1.
                    if (!showMeterRead && tileId.equalsIgnoreCase("SMR")) {
                        decrementValue = decrementValue + 1;
                        TestLog.debug(logTag, " Ignore SMR " + decrementValue);
                        continue;
                    } else if (!showSmartBilling && tileId.equalsIgnoreCase("SMB")) {
                        decrementValue = decrementValue + 1;
                        TestLog.debug(logTag, " Ignore SMB " + decrementValue);
                        continue;
                    } else if (!showTopUp && tileId.equalsIgnoreCase("PPT")) {
                        decrementValue = decrementValue + 1;
                        TestLog.debug(logTag, " Ignore TOP UP " + decrementValue);
                        continue;
                    } else if (!showUsage && tileId.equalsIgnoreCase("YU")) {
                        decrementValue = decrementValue + 1;
                        TestLog.debug(logTag, " Ignore USAGE ");
                        continue;
                    } else if (!showBookEngineer && tileId.equalsIgnoreCase("BAE")) {
                        decrementValue = decrementValue + 1;
                        TestLog.debug(logTag, " Ignore Book an engineer ");
                        continue;
                    } else if (!showMyEnergy && tileId.equalsIgnoreCase("ME")) {
                        decrementValue = decrementValue + 1;
                        TestLog.debug(logTag, " Ignore My Energy ");
                        continue;
                    } else if(!cHomeLive && tileId.equalsIgnoreCase("MVH")) {
                    	decrementValue = decrementValue + 1;
                    	TestLog.debug(logTag, " Ignore Home move ");
                    	continue;
                    }
                    String activityFQN = optString(modB, "activityFQN", "");
                    String disabledIcon = optString(modB, "disabledIcon", "");
                    String enabledIcon = optString(modB, "enabledIcon", "");
                    String mustBeLoggedIn = optString(modB, "mustBeLoggedIn", "");
                    // Position is worked out before the duplicate check. A repeated id is not
                    // inserted and raises decrementValue, so the next tile's position does not
                    // leave a gap.
                    int position = i - decrementValue;
                    TestLog.debug(logTag, " value : " + position);
                    String posi = Integer.toString(position);
                    String name = optString(modB, "name", "");
                    // previewFQN falls back to null rather than empty, so a tile without it stores
                    // a null column value.
                    String previewFQN = optString(modB, "previewFQN", null);
                    String tileid = optString(modB, "tileid", "");
                    String visible = optString(modB, "visible", "");

                    TestLog.debug(logTag, " activityFQN = " + activityFQN + " disabledIcon = " + disabledIcon + " enabledIcon = " + enabledIcon + " mustBeLoggedIn = " + mustBeLoggedIn
                            + " position = " + posi + " name = " + name + " previewFQN = " + previewFQN + " tileid = " + tileid + " visible = " + visible);

                    final ContentValues values = new ContentValues();
                    values.put("tile_position", posi);
                    values.put("tile_name", name);
                    values.put("activityFQN", activityFQN);
                    values.put("disabled_icon", disabledIcon);
                    values.put("enabled_icon", enabledIcon);
                    values.put("must_be_logged_in", mustBeLoggedIn);
                    values.put("previewFQN", previewFQN);
                    values.put("visible", visible);
                    values.put("tile_id", tileId);

                    // This code is added to check if the duplicate data
                    // exists in the JSON file
                    if (!sequentialTileId.contains(tileId)) {
                        // contains compares case-sensitively, unlike the tile filter above. Only
                        // the first copy of an id is inserted and added to allTileIds.
                        allTileIds = allTileIds + tileId;
                        TableQueryHelper.insert(Cursors.HomePageMatrix.uri, values);
                    } else {
                        decrementValue = decrementValue + 1;
                    }
                    // Repeats are added too, so every later copy of an id is still caught.
                    sequentialTileId.add(tileId);
                }
                // Now check to see if its different than previously
                // loaded matrix
                final String previousModuleContentIds = PropertiesHelper.getProperty(Cursors.Properties.Values.PREVIOUS_MATRIX_VALUE, "");
                // The set contents have changed
                TestLog.debug(logTag, " Module details content length : " + moduleContentLength + " " + allTileIds);
                // Compares this run's kept ids, ignoring case, with those saved last time. The
                // saved value falls back to empty, so the first run that keeps any tile marks the
                // matrix as changed. The new ids are saved afterwards either way.
                if (!previousModuleContentIds.equalsIgnoreCase(allTileIds)) {
                    TestLog.debug(logTag, " The matrix is changed ");
                    PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.IS_MATRIX_CHANGED, true);
                } else {
                    PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.IS_MATRIX_CHANGED, false);
                }
                PropertiesHelper.setProperty(Cursors.Properties.Values.PREVIOUS_MATRIX_VALUE, allTileIds);
            } else {
                throw new ServiceException("Problem retrieving content");
            }
        }
    }

    // Get values for specified key
    private static String optString(JSONObject object, String key, String defaultValue) {
        // Returns the key's value as a string, or the default when the key is missing or getString
        // throws; the exception is logged, not passed on.
        if (object.has(key)) {
            try {
                return object.getString(key);
            } catch (JSONException ex) {
                TestLog.debug("GetMatrixAsyncTask", "JSON Exception reading string ]" + key + "[", ex);
            }
        }
        return defaultValue;
    }

}
