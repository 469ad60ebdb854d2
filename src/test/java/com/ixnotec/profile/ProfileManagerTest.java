/*
 * Checks that a chat started from the home screen syncs the visitor profile to the local
 * ChatServer's data-collection path. It also checks that a later chat reuses the same profile
 * session. setUp clears ProfileManager's sessionId by reflection, because the singleton outlives
 * each test, and then launches the app through AppDriver. The posts helper waits on the profile
 * queue's own worker and returns every post seen so far, so its counts add up across the whole
 * test.
 */
package com.ixnotec.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixnotec.chat.NuanMessaging;
import com.lantenex.android.britishgas.AppDriver;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.chat.ChatServer;

/**
 * Profile sync from the start: a started chat starts the visitor's profile session, and its
 * profile reaches the chat service's data-collection path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ProfileManagerTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // The field is private, so it is reset through reflection. This lets the first chat start
        // a new session, which the first post's missing sessionID confirms.
        java.lang.reflect.Field session = ProfileManager.class.getDeclaredField("sessionId");
        session.setAccessible(true);
        session.set(ProfileManager.getInstance(), null);     // a fresh visitor
        driver = new AppDriver(null).launch();
        driver.step("item icons 4");
    }

    @After
    public void tearDown() {
        NuanMessaging.getInstance().setChatProgressState(false);
        driver.stop();
    }

    /** The posts that reach the data-collection path, once there are count of them. */
    private JSONObject[] posts(int count) throws Exception {
        // Up to 200 rounds of 50 ms (about ten seconds), settling each time. The count is then
        // asserted exactly, so extra posts fail too.
        for (int i = 0; i < 200 && driver.chat.profiles.size() < count; i++) {    // the queue's own worker
            Thread.sleep(50);
            driver.settle("profile sync");
        }
        assertEquals(count, driver.chat.profiles.size());
        return driver.chat.profiles.toArray(new JSONObject[0]);
    }

    @Test
    public void startedChatStartsTheSessionAndSyncsTheProfileOnce() throws Exception {
        driver.step("tap Gas and electricity");
        ChatServer.Engagement e = driver.chat.latest();
        // Two posts arrive. First comes the session start, with the customer id and no session.
        // Then comes the profile, with the new session and the engagement's ids.
        JSONObject[] posts = posts(2);
        assertFalse(posts[0].has("sessionID"));                           // the session's start
        assertEquals(e.customerId, posts[0].getString("tcCustomerID"));
        String session = ProfileManager.getInstance().getSessionId();
        assertEquals(session, posts[1].getString("sessionID"));           // the profile
        assertEquals(e.id, posts[1].getString("engagementID"));
        assertEquals("10001", posts[1].getString("siteID"));
        assertEquals("30001", posts[1].getString("businessUnitID"));

        driver.step("agent state closed");                                // a second chat keeps the session
        driver.step("back");
        driver.step("dialog button2");
        HashMap<String, String> params = new HashMap<>();
        params.put("siteID", "10001");
        params.put("buID", "30001");
        params.put("agID", "20001");
        params.put("brID", "101");
        params.put("openerText", "Hi, how can I help?");
        NuanMessaging.getInstance().launchMessaging(driver.top(), params, new HashMap<String, String>());
        driver.settle("launch");
        // posts(3) counts every post so far: the second chat adds just one, with the old session
        // and the new engagement id.
        posts = posts(3);
        assertEquals(session, posts[2].getString("sessionID"));
        assertEquals(driver.chat.latest().id, posts[2].getString("engagementID"));
    }
}
