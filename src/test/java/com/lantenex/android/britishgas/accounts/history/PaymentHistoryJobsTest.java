/*
 * Logs in, opens one account's summary and then its payment history, and checks the history's
 * texts in order. The other case checks the dialog shown when the backend's account has no
 * PaymentHistory entry. openHistory holds the shared touches, so each test changes the backend
 * before calling it.
 */
package com.lantenex.android.britishgas.accounts.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantenex.android.britishgas.AppDriver;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The account summary's payment history cell lists the server's transactions; a failure code
 * shows the server's message instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PaymentHistoryJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private void openHistory() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("item icons 0").step("tap 850000000001").step("tap Payment history");
    }

    @Test
    public void historyListsTheServersTransactions() throws Exception {
        openHistory();
        List<String> texts = driver.texts();
        assertEquals(AccountPaymentHistoryActivity.class, driver.top().getClass());
        assertTrue(texts.toString(), texts.contains("[balanceAmount] £45.67") && texts.contains("[creditDebit] In debit"));
        // Each row gives four texts, so the rows sit at indices 4 to 7 and 8 to 11 after four
        // leading texts. The balances chain from 0.00 after the cheque to 0.00 − 45.67 = −45.67
        // after the bill.
        assertEquals("[[date] 05/12/2026, [type] Bill, [debits] 45.67, [balance] -45.67]", texts.subList(4, 8).toString());
        assertEquals("[[date] 20/09/2026, [type] Cheque payment, [credits] 38.20, [balance] 0.00]", texts.subList(8, 12).toString());
    }

    @Test
    public void failureCodeShowsTheServersMessageAndNoRows() throws Exception {
        driver.backend.account("850000000001").remove("PaymentHistory");   // PaymentHistory answers 1700
        openHistory();

        assertTrue(driver.dialogTexts().toString(),
                driver.dialogTexts().toString().contains("There are no payments on this account yet."));
        // No text starting with [date] means that no row was drawn under the dialog.
        assertTrue(driver.texts().toString(), driver.texts().stream().noneMatch(t -> t.startsWith("[date]")));
    }
}
