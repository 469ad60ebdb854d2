/*
 * Robolectric tests on a tall screen that launch the app without logging in and open the chat
 * topics through icons item 4. They check which activity ends on top, the dialog text and the
 * engagements that the chat server replacement records.
 */
package com.lantenex.android.britishgas.webchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.components.NuanceMessagingActivity;
import com.lantenex.android.britishgas.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.chat.ChatServer;

/**
 * The chat topics from the start (the Chat with us tile): availability, and closing or restoring a
 * chat that runs, against the chat service's replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class WebChatTopicsActivityTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
        driver.step("item icons 4");
    }

    @After
    public void tearDown() {
        // The chat progress flag lives on the NuanMessaging singleton, so it is cleared here to
        // keep one test's open chat from reaching the next.
        NuanMessaging.getInstance().setChatProgressState(false);
        driver.stop();
    }

    @Test
    public void topicWithAFreeAgentOpensTheChat() throws Exception {
        driver.step("tap Gas and electricity");
        assertTrue(driver.top() instanceof NuanceMessagingActivity);
        assertEquals("accepted", driver.chat.latest().status);
    }

    @Test
    public void topicWithNoAgentFreeShowsTheUnavailablePopup() throws Exception {
        driver.step("tap Pay as you go");
        assertTrue(driver.top() instanceof WebChatTopicsActivity);
        assertTrue(driver.dialogTexts().toString().contains("no advisers available"));
        // No engagement is created when no adviser is free.
        assertEquals(null, driver.chat.latest());
    }

    @Test
    public void sameTopicRestoresTheChatAndAnotherClosesItAfterConfirmation() throws Exception {
        driver.step("tap Gas and electricity");
        driver.step("agent Hello from Ann");
        // Leaving the chat screen keeps the engagement running, so tapping the same topic restores
        // it.
        driver.step("back");
        driver.step("tap Gas and electricity");
        // Kept to tell the restored engagement apart from the one the second topic starts.
        ChatServer.Engagement first = driver.chat.latest();
        assertTrue(driver.top() instanceof NuanceMessagingActivity);
        assertTrue(driver.texts().toString().contains("Ann: Hello from Ann"));   // the history replayed
        assertTrue(first.activities.contains("customerRestoreWindow"));

        driver.step("back");
        driver.step("tap Website and online help");
        assertTrue(driver.dialogTexts().toString().contains("You already have a chat open"));
        // Confirming closes the first engagement and starts a new one for the other topic.
        driver.step("dialog call");
        assertTrue(first.closed);
        assertTrue(driver.top() instanceof NuanceMessagingActivity);
        assertTrue(driver.chat.latest() != first);
    }
}
