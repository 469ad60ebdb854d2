/*
 * Runs the smart prepay jobs under Robolectric on a tall screen, each test starting logged in with
 * a fresh driver. topUpGas is the shared path: it opens the gas meter's top-up screen, sets the
 * amount on the wheel, ticks save-card and pays on the hosted page, ending on the result screen.
 * Later tests build on what it leaves behind, the saved card and the raised balance, and read it
 * back through the history, saved-card, gift and card-list screens. The daily payment count in the
 * backend's seed is changed between steps to switch ordering off and on.
 */
package com.lantenex.android.britishgas.prepay.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopUpActivity;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopUpDetailsActivity;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopupPaymentResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The smart prepay jobs from the home screen: a gas top-up with a new card through the hosted
 * page (its vend, balance, history and saved card), a declined card, a gift found by the
 * recipient's smart card number or refused for an unknown one, a gift paid with the saved card
 * for its vend code, and the payment cards tile's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PrepayJobsTest {

    /**
     * The gas meter's smart card number as the top-up list shows it, without spaces.
     */
    private static final String GAS_CARD = "9826000000000049";

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
        driver.logIn("alex.green@example.com", "Password1");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The gas tab of the top-up screen, £10 on the pound wheel, the save-card box, Topup and the hosted page. */
    private void topUpGas(String card) throws Exception {
        driver.step("tap Top up").step("tap " + GAS_CARD);
        // Checks the starting balance of £5.20, which the later checks add to.
        assertTrue(driver.texts().contains("[balanceTextView] £5.20"));
        // Ticking the save box here is what later gives the saved-card list and the default card
        // the gift pays with.
        driver.step("click topUpEdittext").step("popup wheelPoundOne 5").step("popup btnSet")
                .step("click checkBoxSaveAsDefaultCard").step("click topupButton")
                .step("web cardNumber=" + card + " expiryMonth=12 expiryYear=2030 cvc=123");
        assertEquals(PrepayMakePaymentResultActivity.class, driver.top().getClass());
    }

    @Test
    public void topUpWithANewCardReleasesAVendThatTheBalanceAndHistoryShow() throws Exception {
        topUpGas("4111111111111111");
        // Pulls the 20-digit vend code out of the screen text; when the label is there, group $1
        // replaces the whole text.
        String vend = driver.texts().toString().replaceAll("(?s).*\\[topupVendCodeText\\] (\\d{20}).*", "$1");
        assertTrue(driver.texts().contains("[topUpAmountText] You've topped up your gas meter by £10.00."));
        // The backend must have patched this order exactly once after the hosted page returned.
        assertEquals(1, driver.backend.handled("PATCH /v1/payment-orders/ORD1000"));

        driver.step("back");                                       // to the top-up screen, fetched again
        // £5.20 plus the £10.00 top-up gives £15.20 on the refetched screen.
        assertTrue(driver.texts().toString(), driver.texts().contains("[balanceTextView] £15.20"));
        assertTrue(driver.texts().contains("[lastTopUpBalance] £10.00"));
        // The lazy match takes the first lastTopUpTextView value, cut at the first comma or
        // closing bracket; that is the day label the history list shows as a row.
        String day = driver.texts().toString().replaceAll("(?s).*?\\[lastTopUpTextView\\] ([^,\\]]+).*", "$1");
        driver.step("click topUpHistoryButton").step("tap " + day);     // the date reveals its vend code
        assertTrue(driver.texts().toString(), driver.texts().toString().contains(vend));

        // With a card saved by topUpGas, Topup now opens the saved cards list instead of the
        // hosted page, showing the card's last four digits.
        driver.step("back").step("click topupButton");          // the card was saved: the saved cards show
        assertEquals(SavedPaymentCardsActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("1111"));
    }

    @Test
    public void historyTabsKeepTheirHeightAsTheUserSwitchesBetweenThem() throws Exception {
        driver.step("tap Top up").step("tap " + GAS_CARD).step("click topUpHistoryButton");
        assertEquals(PrepayTopupHistoryActivity.class, driver.top().getClass());
        TabWidget tabs = (TabWidget) driver.top().findViewById(android.R.id.tabs);
        // Records the first tab's height, then clicks tab 1, back to 0 and to 1 again.
        int height = tabs.getChildAt(0).getLayoutParams().height;
        for (int tab : new int[] {1, 0, 1}) {
            tabs.getChildAt(tab).performClick();
        }
        // Both tabs must still have that first height, so switching does not resize either.
        assertEquals(height, tabs.getChildAt(0).getLayoutParams().height);
        assertEquals(height, tabs.getChildAt(1).getLayoutParams().height);
    }

    @Test
    public void declinedCardEndsOnTheFailureLayoutWithNoVend() throws Exception {
        topUpGas("4000000000000002");
        // A failed top-up shows no vend code label at all.
        assertTrue(driver.texts().toString(), !driver.texts().toString().contains("topupVendCodeText"));
        driver.step("back");
        // Back on the top-up screen the balance is unchanged at £5.20.
        assertTrue(driver.texts().contains("[balanceTextView] £5.20"));
    }

    @Test
    public void countExceededStopsTheOrder() throws Exception {
        driver.step("tap Top up").step("tap " + GAS_CARD);
        // The limit is set after the screen is open, so it is the Topup press that meets it.
        driver.backend.seed.getJSONObject("payments").put("maxPaymentsPerDay", 0);
        driver.step("click topupButton");
        assertEquals(PrepayTopupActivity.class, driver.top().getClass());
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().toString().contains("top-up limit"));

        driver.backend.seed.getJSONObject("payments").put("maxPaymentsPerDay", 3);
        // With the limit back at 3 the same press opens the hosted page, so the count is checked
        // again on each press.
        driver.step("dialog ok").step("click topupButton");         // under the limit again: the page opens
        assertEquals(PrepayWorldPayActivity.class, driver.top().getClass());
    }

    @Test
    public void giftFindsTheRecipientCardByNumberAndRefusesAnUnknownOne() throws Exception {
        // The swipe and Got it steps pass the gift intro pager; the electricity radio is chosen
        // before the number is typed.
        driver.step("tap Gift a / top-up").step("swipe subItemsViewPager").step("click btnGotit").step("click radioiElec");
        // A number with no matching card is refused with a popup, and the search screen stays on
        // top.
        driver.step("type editSmartCardNumber 9826 0000 0000 0099").step("click makeTopUp");
        assertEquals(GiftTopUpActivity.class, driver.top().getClass());
        assertTrue(driver.dialogTexts().toString().contains("We couldn't find that smart card."));

        driver.step("dialog ok").step("type editSmartCardNumber 9826 0000 0000 0072").step("click makeTopUp").step("swipe subItemsViewPager").step("click btnGotit");
        assertEquals(GiftTopUpDetailsActivity.class, driver.top().getClass());
        // The found card's number is shown without the spaces it was typed with.
        assertTrue(driver.texts().contains("[txtSmartCardNo] 9826000000000072"));
        assertTrue(driver.texts().contains("[txtAddress] 21 Low Green / Leeds / LS6 2QT"));
    }

    @Test
    public void giftToTheElectricityCardByItsNumberPaysWithTheSavedCardAndShowsItsVendCode() throws Exception {
        topUpGas("4111111111111111");                              // saves the card the gift pays with
        // Two backs return to home; the chain finds the recipient card, passes each intro pager
        // and must reach the screen that pays with the default card.
        driver.step("back").step("back").step("tap Gift a / top-up").step("swipe subItemsViewPager").step("click btnGotit").step("click radioiElec")
                .step("type editSmartCardNumber 9826 0000 0000 0031").step("click makeTopUp").step("swipe subItemsViewPager").step("click btnGotit")
                .step("click topupButton").step("swipe subItemsViewPager").step("click btnGotit");
        assertEquals(PrepayYourDefaultCardActivity.class, driver.top().getClass());
        // The CVV is typed and the button pressed, then the recipient's e-mail typed and the
        // button pressed again to pay.
        driver.step("type editCvv 123").step("click makePaymentButton")
                .step("type editRecipientEmailAddress robin.hale@example.com").step("click makePaymentButton");
        assertEquals(GiftTopupPaymentResultActivity.class, driver.top().getClass());
        // The result must hold a 20-digit vend code, and the backend must have taken exactly one
        // TopUp post.
        assertTrue(driver.texts().toString(), driver.texts().toString().matches("(?s).*\\[topupVendCodeText\\] \\d{20}.*"));
        assertEquals(1, driver.backend.handled("POST /mobile/iphone/secure/TopUp"));
    }

    @Test
    public void paymentCardsTileListsTheSavedCard() throws Exception {
        topUpGas("4111111111111111");
        // Two backs reach the home screen, where the payment cards tile opens the card list.
        driver.step("back").step("back").step("tap Payment / cards");
        assertEquals(MyPaymentCardsActivity.class, driver.top().getClass());
        // The card saved by topUpGas is listed by its last four digits.
        assertTrue(driver.texts().toString(), driver.texts().contains("[cardNumber] Card ending 1111"));
    }
}
