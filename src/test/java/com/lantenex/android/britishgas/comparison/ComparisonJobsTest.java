/*
 * Answers the property questions, reads the ranked rows of the result table, and goes back from
 * the result to edit the answers. setUp logs in and opens account 850000000001 from the fourth
 * icon, so both tests start on that account's hub. The second test removes the account's Usage
 * data before opening the comparison.
 */
package com.lantenex.android.britishgas.comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.common.PopupWithPhoneDialerActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Comparing usage with similar homes: the answers typed on PropertyDetailsActivity go to
 * ConsumptionComparison, and ComparisonResultActivity ranks "You" against the group the server
 * computed from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ComparisonJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("item icons 3").step("tap 850000000001");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The labels of the result table's rows, in order. */
    private String rows() {
        // Keeps only the texts tagged [one] and drops the six-character tag. For example, "[one]
        // Low" followed by "[one] You" gives "Low You", and trim removes the trailing space.
        StringBuilder rows = new StringBuilder();
        for (String t : driver.texts()) {
            rows.append(t.startsWith("[one] ") ? t.substring(6) + " " : "");
        }
        return rows.toString().trim();
    }

    @Test
    public void answersGiveTheServersLevelAndEditDetailsGoesBackWithThem() throws Exception {
        driver.step("tap Compare your usage");
        assertEquals(PropertyDetailsActivity.class, driver.top().getClass());
        // Typing into beds, occupants and age sets the seek bars' progress, for example 300. The
        // same value is read back after returning from the result.
        driver.step("click btnDetached").step("type beds 300").step("type occupants 400").step("type age 300")
                .step("click navigationButton");
        List<String> texts = driver.texts();
        assertEquals(ComparisonResultActivity.class, driver.top().getClass());
        assertEquals("Low You Average High", rows());                      // 2030 kWh against 5241 for such homes
        assertTrue(texts.toString(), texts.contains("[four] 2030") && texts.contains("[four] 5241"));

        // navigationButton on the result screen returns to the details screen with the earlier
        // choices restored: the detached button still checked and beds still at 300.
        driver.step("click navigationButton");
        assertEquals(PropertyDetailsActivity.class, driver.top().getClass());
        assertEquals(R.id.btnDetached, ((RadioGroup) driver.view("propertyTypeGroup")).getCheckedRadioButtonId());
        assertEquals(300, ((SeekBar) driver.view("beds")).getProgress());
        driver.step("click btnFlat").step("type beds 0").step("type occupants 100").step("type age 0")
                .step("click navigationButton");
        assertEquals("Low Average You High", rows());                      // a one-bedroom flat uses far less
    }

    @Test
    public void replyWithoutItsComparisonShowsTheServersMessage() throws Exception {
        driver.backend.account("850000000001").remove("Usage");          // nothing to compare yet
        driver.step("tap Compare your usage");

        assertEquals(PopupWithPhoneDialerActivity.class, driver.top().getClass());   // the hub closes behind it
        assertTrue(driver.texts().toString(),
                driver.texts().toString().contains("We can't compare your usage until we have a few months of readings."));
    }
}
