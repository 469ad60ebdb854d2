/*
 * Pays a gas bill from the home screen under Robolectric: setUp logs in and goes from the first
 * home tile to the gas account and its payment form. Each test types an amount, presses next and,
 * where the order is made, fills the hosted card page with one web step. The backend's live seed
 * supplies the balance and payment history checked afterwards, and its payments settings are
 * changed in place to reach the limit and provider-down branches.
 */
package com.lantenex.android.britishgas.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantenex.android.britishgas.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A bill paid from the account summary through the hosted card page, and the branches the
 * payment order rests on: a declined card, the amount's limits, the count limit, the provider
 * down and an expired token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class WorldPayJobsTest {

    /**
     * One web step fills the hosted page's four fields and submits them; expiry 12/2030 keeps the
     * card in date.
     */
    private static final String CARD = "web cardNumber=4444333322221111 expiryMonth=12 expiryYear=2030 cvc=123";

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
        driver.logIn("alex.green@example.com", "Password1");
        // Tile 0 of the home grid lists the accounts; the gas account number opens its summary,
        // whose Make a payment row opens the amount form.
        driver.step("item icons 0").step("tap 850000000001").step("tap Make a payment");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Reads the gas account from the backend on each call, so checks see the values left after the
     * steps ran.
     */
    private JSONObject gas() {
        return driver.backend.account("850000000001");
    }

    @Test
    public void paymentThroughTheHostedPageLowersTheBalanceAndShowsInTheHistory() throws Exception {
        driver.step("type amount 12.34").step("click next").step(CARD);
        assertEquals(WorldPayPaymentConfirmationActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[statusMsg] Your payment was successful."));
        // The 45.67 before the payment less the 12.34 paid leaves 33.33.
        assertEquals(33.33, gas().getJSONObject("Summary").getDouble("CurrentAccountBalance"), 0.001);

        // Reopens the account from home so its summary shows the new balance, and its payment
        // history must list the 12.34 credit.
        driver.step("back").step("item icons 0").step("tap 850000000001");
        assertTrue(driver.texts().contains("[value] £33.33"));
        driver.step("tap Payment history");
        assertTrue(driver.texts().toString(), driver.texts().contains("[credits] 12.34"));
    }

    @Test
    public void declinedCardEndsOnTheFailureBranchAndChargesNothing() throws Exception {
        driver.step("type amount 12.34").step("click next")
                .step("web cardNumber=4000000000000002 expiryMonth=12 expiryYear=2030 cvc=123");
        assertEquals(WorldPayPaymentConfirmationActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[titleTextView] Payment failed"));
        // The balance stays 45.67 and the history keeps its three entries, so nothing was recorded
        // for the declined card.
        assertEquals(45.67, gas().getJSONObject("Summary").getDouble("CurrentAccountBalance"), 0.001);
        assertEquals(3, gas().getJSONArray("PaymentHistory").length());
    }

    @Test
    public void amountLimitsCountLimitAndProviderDownStopTheOrder() throws Exception {
        // 4.99 is a penny under the £5 minimum, so a popup shows and the form stays on top.
        driver.step("type amount 4.99").step("click next");
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().toString().contains("The least you can pay is £5."));
        assertEquals(WorldPayMakeAPaymentActivity.class, driver.top().getClass());

        // With the daily count set to 0 even the first order is refused; this branch ends on the
        // confirmation screen with the count message, not on a popup.
        driver.backend.seed.getJSONObject("payments").put("maxPaymentsPerDay", 0);
        driver.step("type amount 12.34").step("click next");
        assertEquals(WorldPayPaymentConfirmationActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[statusInformation] You've reached the most payments allowed today. Please try again tomorrow."));

        // Puts the count back to 3 and marks the provider down; the form is reopened from home
        // because the last attempt left it, and this time a popup refuses the payment.
        driver.backend.seed.getJSONObject("payments").put("maxPaymentsPerDay", 3).put("providerUp", false);
        driver.step("back").step("item icons 0").step("tap 850000000001").step("tap Make a payment")
                .step("type amount 12.34").step("click next");
        assertTrue(driver.dialogTexts().toString().contains("Card payments aren't available at the moment."));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheOrderMade() throws Exception {
        // Invalidates the tokens the app holds; the card details screen is still reached, so the
        // order was made after the refresh.
        driver.backend.expireAccessTokens();
        driver.step("type amount 12.34").step("click next");
        assertEquals(WorldPayCardDetailsActivity.class, driver.top().getClass());
        driver.step(CARD);
        assertTrue(driver.texts().contains("[statusMsg] Your payment was successful."));
    }
}
