package com.lantenex.android.britishgas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.accounts.NewAccountActivity;
import com.lantenex.android.britishgas.accounts.ServiceOffersActivity;
import com.lantenex.android.britishgas.accounts.ServiceOffersSubActivity;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * What every screen inherits from BritishGasBaseActivity, on real screens started as their callers
 * start them: result code 2 unwinds the screens started for a result down to the home screen, and
 * a screen works on the account named by its "account.id" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class BritishGasBaseActivityTest {

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Login screen (home) -> Home services tile -> an offer; the offer screen returns code 2 (as its
     * home handle does): the services screen passes it on and closes, the login screen stays.
     */
    @Test
    public void resultCodeTwoUnwindsToTheHomeScreen() throws Exception {
        // The offers come from the static content, which the content service stores from the
        // bundled copy when the backend cannot be reached
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("static_content_json/StaticContentLocal.json");
                OutputStream out = app.openFileOutput(JsonContentHelper.STATIC_CONTENT_FILE_NAME, 0)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        LoginActivity home = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        // The eighth logged-out tile of assets/modules_login.json: Home services
        ((ViewGroup) home.findViewById(R.id.icons)).getChildAt(7).performClick();
        Intent offersIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ServiceOffersActivity.class.getName(), offersIntent.getComponent().getClassName());

        ActivityController<ServiceOffersActivity> controller =
                Robolectric.buildActivity(ServiceOffersActivity.class, offersIntent);
        ServiceOffersActivity offers = controller.get();
        shadowOf(offers).setCallingActivity(home.getComponentName());
        controller.setup();
        ViewGroup rows = (ViewGroup) offers.findViewById(R.id.mainContent);
        for (int i = 0; i < 250 && rows.getChildCount() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        // Row 0 is the message cell; row 1 the first offer
        rows.getChildAt(1).performClick();
        IntentForResult offer = shadowOf(offers).getNextStartedActivityForResult();
        assertEquals(ServiceOffersSubActivity.class.getName(), offer.intent.getComponent().getClassName());

        shadowOf(offers).receiveResult(offer.intent, BritishGasBaseActivity.RESULT_RETURN_HOME, null);
        assertTrue(offers.isFinishing());
        assertEquals(BritishGasBaseActivity.RESULT_RETURN_HOME, shadowOf(offers).getResultCode());

        shadowOf(home).receiveResult(offersIntent, BritishGasBaseActivity.RESULT_RETURN_HOME, null);
        assertFalse(home.isFinishing());
    }

    /**
     * The new-account screen, opened by an account picker with "account.id", shows that account;
     * opened without one it closes.
     */
    @Test
    public void screenShowsTheAccountOfItsAccountIdExtra() {
        storeAccount("850000000001");
        int second = storeAccount("850000000002");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAccountActivity.class);
        intent.putExtra("account.id", second);
        NewAccountActivity screen = Robolectric.buildActivity(NewAccountActivity.class, intent).setup().get();
        TextView account = (TextView) screen.findViewById(R.id.accountInfo).findViewById(R.id.account);
        assertTrue(account.getText().toString(), account.getText().toString().endsWith(" 850000000002"));
        assertFalse(screen.isFinishing());

        NewAccountActivity without = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
        assertTrue(without.isFinishing());
    }

    /** Stores a new gas account as the login reply's parser does; returns its id. */
    private static int storeAccount(final String number) {
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("account_num", number);
        values.put("type", Cursors.AccountType.GAS.getLabel());
        return TableQueryHelper.upsert(Cursors.Account.uri, values, Cursors.Account.summaryColumns,
                new String[] {"account_num"});
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
