/*
 * Sends push messages to the logged-in, registered app, either through a driver step or straight
 * into the listener service. Each test then checks the notifications shown and the deliveries the
 * push fake recorded for this device's registration. The second test compares notification counts
 * taken before and after, so any notifications left from setUp do not affect it.
 */
package com.lantenex.android.britishgas.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Bundle;

import com.galbevel.push.RegistrationState;
import com.galbevel.services.IMIGCMListenerService;
import com.lantenex.android.britishgas.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A push message from the registered sender is notified, its delivery reported, and its
 * notification opens the app; one from another sender is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // opening a tile pauses the menu, which registers the device for push
        driver = new AppDriver(null).launch().logIn("alex.green@example.com", "Password1").step("item icons 0").step("back");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void messageIsNotifiedReportedAndOpensTheApp() throws Exception {
        // The step delivers a message with this text, and the newest notification shown must carry
        // it.
        driver.step("push Your new bill is ready to view.");

        List<Notification> shown = driver.notifications();
        assertEquals("Your new bill is ready to view.",
                String.valueOf(shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT)));
        JSONObject held = driver.push.registration("YOUR_INTEGRATION_ID", RegistrationState.getRegistrationId(driver.app));
        // The delivery report is stored under the registration, and the first delivery must have
        // transid T1.
        assertEquals("T1", held.getJSONArray("deliveries").getJSONObject(0).getString("transid"));

        driver.step("notification");
        assertEquals(MainMenuActivity.class, driver.top().getClass());
    }

    @Test
    public void messageFromAnotherSenderIsDropped() throws Exception {
        int before = driver.notifications().size();
        Bundle data = new Bundle();
        data.putString("alert", "Not for you");
        // Calls the listener directly, with a sender id that was never registered and an alert in
        // the bundle.
        Robolectric.buildService(IMIGCMListenerService.class).create().get().onMessageReceived("999", data);
        // Lets the work started by the call finish before the count is taken.
        driver.settle("push from another sender");

        assertEquals(before, driver.notifications().size());
        // A missing deliveries array shows that nothing was reported for the dropped message.
        assertTrue(driver.push.registration("YOUR_INTEGRATION_ID", RegistrationState.getRegistrationId(driver.app))
                .optJSONArray("deliveries") == null);
    }
}
