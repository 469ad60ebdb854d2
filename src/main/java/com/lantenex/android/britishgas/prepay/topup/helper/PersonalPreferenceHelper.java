/*
 * Supplies a click listener that starts a background fetch of one account's personal preferences.
 * The listener stores the activity, the account id and a ServiceProvider when it is built. Each
 * click asks the provider for a TopUpSvc, looks up the account number and smart card number for
 * the stored id, and runs a new GetPersonalPreferenceAsyncTask with a loading message.
 */
package com.lantenex.android.britishgas.prepay.topup.helper;

import android.app.Activity;
import android.view.View;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.async.GetPersonalPreferenceAsyncTask;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public final class PersonalPreferenceHelper {

    public static final class PersonalPreferenceClickListener implements View.OnClickListener {

        private Activity activity;
        private ServiceProvider serviceProvider;
        private GetPersonalPreferenceAsyncTask preferencesTask;
        private int accountId;

        public PersonalPreferenceClickListener(Activity activity, int accountId, ServiceProvider serviceProvider) {
            this.activity = activity;
            this.accountId = accountId;
            this.serviceProvider = serviceProvider;
        }

        @Override
        public void onClick(final View v) {
            TestLog.debug("", " Personal preferences cell clicked ");
            // The service is requested on every click, so each fetch uses whatever the provider
            // returns at that moment.
            final TopUpSvc topUpSvc = serviceProvider.getService();
            // The account number is looked up with the boxed id, while the smart card number is
            // looked up with the plain int.
            final String accountNumber = AccountHelper.getAccountNumber(activity,
                    Integer.valueOf(accountId));
            final String scn = AccountHelper.getSmartCardNumber(activity, accountId);
            final String progressMessage = activity.getString(R.string.get_personal_preference_loading);
            // Each click creates and executes a new task and replaces the reference held in
            // preferencesTask.
            preferencesTask = new GetPersonalPreferenceAsyncTask(activity, progressMessage, topUpSvc,
                    accountNumber, scn, accountId);
            preferencesTask.execute();
        }
    }

}
