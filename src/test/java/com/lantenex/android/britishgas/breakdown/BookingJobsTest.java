/*
 * Books, reschedules, joins and cancels engineer visits and fetches HomeCare documents by driving
 * the app, then checks the JSON the backend now holds. The helpers share the one driver.
 * startRepair logs in and reaches the fault picker, and confirm finishes the contact-details
 * screen. bookedVisit writes an open appointment straight into the account's Summary, so a test
 * can start with a visit already booked. A backend edit is seen by the next request that reads it,
 * so where an edit sits among the steps decides which screen meets it.
 */
package com.lantenex.android.britishgas.breakdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.asv.AppointmentDiaryActivity;
import com.lantenex.android.britishgas.asv.ContactDetailsActivity;
import com.lantenex.android.britishgas.combinebooking.CombineBookingActivity;
import com.lantenex.android.britishgas.landlord.CP12WarningActivity;
import com.lantenex.android.britishgas.mr.ConfirmationActivity;
import com.lantenex.android.britishgas.providers.Cursors;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Engineer booking, the appointment diary and the HomeCare documents, from the app's start against
 * the backend's replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BookingJobsTest {

    /**
     * Account keys in the backend's data, used both as row labels to tap and as keys for
     * driver.backend.account.
     */
    private static final String HOME = "850000000004";
    private static final String LANDLORD = "850000000005";

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The account's open appointments as the backend holds them. */
    private JSONArray open(String account) throws Exception {
        // org.json's getJSONArray hands back the stored array itself, so a put on the result
        // changes what the backend answers next. bookedVisit relies on this.
        return driver.backend.account(account).getJSONObject("Summary").getJSONArray("OpenAppointment");
    }

    /** Logs in and picks the first fault of the account's first appliance in the repair booking. */
    private void startRepair(String account, int fault) throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        // fault is an index into mainLayout's items, and standardButton then moves on with the
        // fault that was picked.
        driver.step("tap Book an / engineer").step("tap " + account).step("tap Book a repair")
                .step("item mainLayout " + fault).step("click standardButton");
    }

    /** Gives the phone number, confirms and skips the calendar reminder. */
    private void confirm() throws Exception {
        driver.step("type mobileNumber 07700 900456").step("click confirmContactDetails").step("dialog cancel");
        // The rating dialog may or may not follow, so its Not now button is pressed only when its
        // text is showing.
        if (driver.dialogTexts().contains("[cancelrate] Not now")) {
            driver.step("dialog cancelrate");
        }
    }

    /** An open appointment of the boiler on the first working day after today, in the AM slot. */
    private String bookedVisit(String account) throws Exception {
        Calendar day = Calendar.getInstance(Locale.UK);
        // The do-while always moves at least one day ahead and skips only Sundays. For example,
        // from a Saturday it steps to Sunday, loops once more and lands on Monday. A Saturday
        // after today is kept.
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        // Formatted dd/MM/yyyy in the UK locale to match AppointmentDate. The same string is
        // returned so callers can compare it with the rescheduled slot.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(day.getTime());
        // The fixed work request number 70000001 lets a later test check that a joined repair kept
        // it. Product starts empty, and tests that need a fault fill it in themselves.
        open(account).put(new JSONObject().put("WorkRequestNumber", "70000001").put("AppointmentTitle", "Gas boiler breakdown")
                .put("Status", "SCHED").put("Cancellable", true).put("ReSchedulable", true).put("Viewable", true)
                .put("Slot", new JSONObject().put("AppointmentDate", date).put("SlotType", "AM")
                        .put("StartTime", "08:00").put("EndTime", "13:00"))
                .put("Product", new JSONArray()));
        return date;
    }

    @Test
    public void breakdownIsBookedOnThePickedSlotWithTheDueAnnualService() throws Exception {
        startRepair(HOME, 0);
        driver.step("click no").step("click continueButton");   // priority question, then the due service
        // Picks the second date and the second time slot. The second time slot is the one later
        // asserted as PM.
        driver.step("click continueButton").step("item dateWheel 1").step("item timeWheel 1").step("click standardButton");
        confirm();

        assertEquals(ConfirmationActivity.class, driver.top().getClass());
        // The new booking is read back from the first place in the account's OpenAppointment
        // array.
        JSONObject booked = open(HOME).getJSONObject(0);
        assertEquals("Gas boiler breakdown and annual service", booked.getString("AppointmentTitle"));
        assertEquals("PM", booked.getJSONObject("Slot").getString("SlotType"));
        assertEquals("07700 900456", booked.getString("ContactNumber"));
        // The work request number is assigned by the backend, so only its eight-digit form is
        // checked.
        assertTrue(booked.getString("WorkRequestNumber").matches("\\d{8}"));
    }

    @Test
    public void diaryReschedulesThenCancelsTheAppointment() throws Exception {
        String date = bookedVisit(HOME);
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("tap Book an / engineer").step("tap " + HOME).step("tap Your appointments");
        assertTrue(driver.texts().contains("[title] Gas boiler breakdown"));

        // Keeps the date and picks the second time slot, so the assertion expects the same date
        // with PM.
        driver.step("click reschedule").step("item timeWheel 1").step("click standardButton");
        confirm();
        JSONObject slot = open(HOME).getJSONObject(0).getJSONObject("Slot");
        assertEquals(date + " PM", slot.getString("AppointmentDate") + " " + slot.getString("SlotType"));

        // The cancel is confirmed with the dialog's call button. After that, both the diary screen
        // and the backend's array must show no appointments.
        driver.step("click viewDiary").step("click cancel").step("dialog call");
        assertEquals(AppointmentDiaryActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[message] You have no booked appointments."));
        assertEquals(0, open(HOME).length());
    }

    @Test
    public void repairJoinsTheVisitAlreadyBooked() throws Exception {
        bookedVisit(HOME);
        // Fault index 2 is the one expected to come back as F102 on the joined visit.
        startRepair(HOME, 2);
        driver.step("click no").step("click continueButton");
        assertEquals(CombineBookingActivity.class, driver.top().getClass());

        // Combining must add the fault to the existing appointment: one appointment, still
        // numbered 70000001.
        driver.step("click combineButton");
        confirm();
        assertEquals(1, open(HOME).length());
        assertEquals("70000001", open(HOME).getJSONObject(0).getString("WorkRequestNumber"));
        assertEquals("F102", open(HOME).getJSONObject(0).getJSONArray("Product").getJSONObject(0)
                .getJSONObject("Appliance").getJSONArray("Fault").getJSONObject(0).getString("FaultCode"));
    }

    @Test
    public void coverNamesTheProductsBesideTheLandlordOneWithSeparators() throws Exception {
        // The first proposition is copied twice through its JSON text with new names, so the
        // account holds three propositions that differ only in Name.
        JSONArray propositions = driver.backend.account(LANDLORD).getJSONObject("Summary").getJSONArray("Proposition");
        String proposition = propositions.getJSONObject(0).toString();
        propositions.put(new JSONObject(proposition).put("Name", "Boiler Cover"))
                .put(new JSONObject(proposition).put("Name", "Plumbing Cover"));
        driver.logIn("alex.green@example.com", "Password1");
        // with several propositions the row is titled for them all, without its number
        driver.step("tap Book an / engineer").step("tap Your accounts").step("tap Book a repair");
        assertTrue(driver.texts().toString().contains("Boiler Cover and Plumbing Cover"));
    }

    @Test
    public void diaryRefreshKeepsTheBookedFaultsOfOtherAccounts() throws Exception {
        bookedVisit(HOME);
        bookedVisit(LANDLORD);
        // LANDLORD's visit gets its own work request number and one appliance with fault F501, so
        // that fault can be looked for after HOME's diary refreshes.
        open(LANDLORD).getJSONObject(0).put("WorkRequestNumber", "70000002").put("Product", new JSONArray().put(
                new JSONObject().put("Appliance", new JSONObject().put("ApplianceID", "AP5001").put("Fault",
                        new JSONArray().put(new JSONObject().put("FaultCode", "F501").put("LongDesc", "No heating"))))));
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("tap Book an / engineer").step("tap " + HOME).step("tap Your appointments");
        // Advancing the main looper by five minutes runs whatever the diary posted for that span,
        // so its refresh has come due before settle is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        driver.settle("the diary's refresh");

        // Exactly one F501 row means refreshing HOME's diary left LANDLORD's booked fault in the
        // table.
        Cursor faults = driver.app.getContentResolver().query(Cursors.BookedFault.uri, null, "fault_code=?",
                new String[] {"F501"}, null);
        assertEquals(1, faults.getCount());
        faults.close();
    }

    @Test
    public void landlordSlotAfterTheGasSafetyDateWarnsThenGoesOn() throws Exception {
        startRepair(LANDLORD, 0);
        driver.step("click continueButton").step("click nextButton").step("click standardButton");
        // For the landlord account, the CP12 warning comes before contact details, and
        // bookingButton goes on past it.
        assertEquals(CP12WarningActivity.class, driver.top().getClass());

        driver.step("click bookingButton");
        assertEquals(ContactDetailsActivity.class, driver.top().getClass());
    }

    @Test
    public void documentDownloadsAndOpensThroughTheProvider() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("tap Book an / engineer").step("tap " + HOME).step("tap Your documents");
        assertTrue(driver.texts().contains("[heading] HomeCare agreement"));

        driver.step("tap HomeCare agreement");
        Intent viewer = driver.leftApp.get(driver.leftApp.size() - 1);
        // The document reaches the viewer through the app's DocumentProvider authority. The
        // backend counts exactly one download request.
        assertTrue(viewer.getData().toString().startsWith("content://com.lantenex.android.britishgas.providers.DocumentProvider/"));
        assertEquals("application/pdf", viewer.getType());
        assertEquals(1, driver.backend.handled("POST /mobile/api/DownloadServiceDocument"));
    }

    /** The texts of the top screen and of its dialogs. */
    private String shown() {
        // Joins the toString forms of both lists, so the assertions search a single string.
        return driver.texts() + " " + driver.dialogTexts();
    }

    @Test
    public void noFreeSlotOrAChargeableFaultStopsBeforeThePicker() throws Exception {
        // With days set to 0 in the booking seed, the first attempt finds no slot. It is set back
        // to 14 before the second attempt.
        driver.backend.seed.getJSONObject("booking").put("days", 0);
        startRepair(HOME, 0);
        driver.step("click no").step("click continueButton");
        assertTrue(shown().contains("Sorry, there are no appointments free. Please call us."));

        driver.backend.seed.getJSONObject("booking").put("days", 14);
        // Goes back and starts again with fault index 4, which must be refused as chargeable
        // before any picker appears.
        driver.step("back").step("tap Book a repair").step("item mainLayout 4").step("click standardButton")
                .step("click no").step("click continueButton");
        assertEquals(BreakdownActivity.class, driver.top().getClass());
        assertTrue(shown().contains("You need to pay before we can book this repair."));
        // Both attempts asked for slots, and neither one booked anything.
        assertEquals(2, driver.backend.handled("POST /mobile/iphone/secure/GetAppointmentSlots"));
        assertEquals(0, open(HOME).length());
    }

    @Test
    public void slotTakenMeanwhileRefusesTheBooking() throws Exception {
        startRepair(HOME, 0);
        driver.step("click no").step("click continueButton").step("click continueButton").step("click standardButton");
        // The clashing visit is written after the slot was picked but before the contact details
        // are sent, so only the booking request meets the clash.
        bookedVisit(LANDLORD);   // the first slot, which the picker offered
        driver.step("type mobileNumber 07700 900456").step("click confirmContactDetails");

        assertTrue(shown().contains("Sorry, that slot has just gone. Please pick another."));
        assertEquals(0, open(HOME).length());
    }

    @Test
    public void documentNoLongerHeldIsRefused() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("tap Book an / engineer").step("tap " + HOME).step("tap Your documents");
        // The document list is emptied after the list screen has loaded, so only the download
        // request finds nothing.
        driver.backend.account(HOME).getJSONObject("Booking").put("Documents", new JSONArray());
        driver.step("tap HomeCare agreement");

        assertTrue(shown().contains("Sorry we are experiencing some technical difficulties"));
        assertTrue(driver.leftApp.isEmpty());
    }
}
