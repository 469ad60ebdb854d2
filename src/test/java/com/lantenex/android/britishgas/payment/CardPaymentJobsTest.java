/*
 * Walks the older in-app card payment under Robolectric on a tall screen. setUp logs in, opens the
 * payment screen for account id 1, sets the card type, types £10.00 and moves on to the card
 * details screen. The card helper fills that screen and its expiry picker; each test then presses
 * next and pay and checks the screen reached and the balance in the backend's seed.
 */
package com.lantenex.android.britishgas.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.component.Dial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The older in-app card payment, started with the extras that MakeAPaymentActivity reads: the
 * card screen's checks, the capture and its refusals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class CardPaymentJobsTest {

    /**
     * Fresh per test; setUp leaves it on the card details screen.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
        driver.logIn("alex.green@example.com", "Password1");
        driver.open(new Intent(driver.app, MakeAPaymentActivity.class).putExtra("account.id", 1));   // the gas account
        ((Spinner) driver.view("cardType")).setSelection(1);
        // The £10.00 typed here is what the first test sees taken off the balance.
        driver.step("type amount 10.00").step("click next");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Types the card's fields and picks an expiry a year ahead on the date screen. */
    private void card(String number) throws Exception {
        driver.step("type nameOnCard Alex Green").step("type cardNumber " + number).step("type cvv2 123")
                .step("click expiryDate");
        ((Dial) ((ViewGroup) driver.view("meterDials")).getChildAt(1)).setSelectedIndex(2);
        driver.step("click done");
    }

    @Test
    public void cardIsCheckedReviewedAndCaptured() throws Exception {
        assertEquals(CardDetailsActivity.class, driver.top().getClass());
        // Next with nothing typed must stop on the first missing field, the name on card.
        driver.step("click next");
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().toString().contains("Name on card"));
        // A four-digit card number is refused as not valid, while the full sixteen-digit one
        // afterwards reaches the review screen.
        card("1234");
        driver.step("click next");
        assertTrue(driver.dialogTexts().toString().contains("This field isn't valid: Card number"));
        card("4444333322221111");
        driver.step("click next");
        assertEquals(ReviewPaymentActivity.class, driver.top().getClass());
        driver.step("click payment_pay_btn");
        assertEquals(PaymentSuccessActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("P500000"));
        // The 45.67 before the payment less the 10.00 typed in setUp gives 35.67; the 0.001 delta
        // absorbs floating-point error.
        assertEquals(35.67, driver.backend.account("850000000001").getJSONObject("Summary").getDouble("CurrentAccountBalance"), 0.001);
    }

    @Test
    public void declinedCardShowsTheFailureAndChargesNothing() throws Exception {
        card("4000000000000002");
        driver.step("click next").step("click payment_pay_btn");
        // A declined capture still lands on the success screen, with the thank-you text turned to
        // an apology, and the balance stays at 45.67.
        assertEquals(PaymentSuccessActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[thankYouText] Sorry"));
        assertEquals(45.67, driver.backend.account("850000000001").getJSONObject("Summary").getDouble("CurrentAccountBalance"), 0.001);
    }
}
