/*
 * Query tests open SendMessageActivity directly with an Intent and fill every field. They then
 * read what the backend stored under the seed's contactQueries. Twitter tests use
 * TwitterServer.start() as their handle on tweets and follows, comparing its data before and after
 * the app acts. In the posting test the order matters: signing in through the web step comes
 * before composing, and each follow click is followed by its dialog choice.
 */
package com.lantenex.android.britishgas.contactus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.SuccessActivity;
import com.lantenex.android.britishgas.twitter.ComposeTweetActivity;
import com.lantenex.android.britishgas.twitter.ViewTweetsActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.twitter.TwitterServer;

/**
 * Contact us from the start: a written query gets its reference (and one without a name is
 * refused), the call lines hand the dialler on, a tweet to the help desk is posted after signing
 * in on the replacement's authorize page and shows in the conversation, and following changes
 * the friendship there.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Fills the form with the default address. The two-argument form lets a test supply an address
     * containing a plus sign.
     */
    private void fillQuery(String firstName) throws Exception {
        fillQuery(firstName, "alex.green@example.com");
    }

    private void fillQuery(String firstName, String email) throws Exception {
        // Opening the screen by Intent skips the menu. Fields are typed in form order, and send
        // comes last.
        driver.open(new Intent(driver.app, SendMessageActivity.class)).step("type first_name " + firstName)
                .step("type last_name Green").step("type email " + email).step("type phone 07700900001")
                .step("type accountNumber 850000000001").step("type contactus_details My bill is wrong.").step("click send");
    }

    @Test
    public void aWrittenQueryIsStoredAndGetsItsReference() throws Exception {
        fillQuery("Alex");

        assertEquals(SuccessActivity.class, driver.top().getClass());
        JSONArray queries = driver.backend.seed.getJSONArray("contactQueries");
        assertEquals("My bill is wrong.", queries.getJSONObject(0).getString("queryText"));
        // The reference the backend stored for the first query must appear on the success screen.
        assertTrue(driver.texts().toString().contains(queries.getJSONObject(0).getString("ReferenceNumber")));
    }

    @Test
    public void aQueryKeepsAPlusInItsEmail() throws Exception {
        fillQuery("Alex", "alex+bills@example.com");

        assertEquals(SuccessActivity.class, driver.top().getClass());
        JSONArray queries = driver.backend.seed.getJSONArray("contactQueries");
        assertEquals("alex+bills@example.com", queries.getJSONObject(0).getString("email"));
    }

    @Test
    public void aQueryWithoutANameIsNotStored() throws Exception {
        fillQuery("");

        assertFalse(driver.top() instanceof SuccessActivity);
        // There is no contactQueries key at all: the empty first name stopped the query before the
        // backend stored anything.
        assertFalse(driver.backend.seed.has("contactQueries"));
    }

    @Test
    public void aCallLineHandsTheNumberToTheDialler() throws Exception {
        // Goes from the third icon to the line's row, then to the dialog's call button. The
        // dialler Intent is the last one in leftApp, with a tel: URI that keeps the spaces.
        driver.step("item icons 2").step("tap 0800 000 0002").step("dialog call");

        assertEquals("tel:0800 000 0002", driver.leftApp.get(driver.leftApp.size() - 1).getDataString());
    }

    @Test
    public void aTweetWithoutSignInIsRefused() throws Exception {
        // The count is taken before sending and compared after, so tweets the server already holds
        // do not affect the result.
        int before = TwitterServer.start().tweets.size();
        // HELPDESK_CHECK is set but there has been no sign-in, so sending must end in the
        // compose-failure dialog.
        driver.open(new Intent(driver.app, ComposeTweetActivity.class).putExtra("HELPDESK_CHECK", true))
                .step("type tweetEditText @EnergyHelp hello").step("click send");

        assertTrue(driver.dialogTexts().toString().contains(driver.app.getString(R.string.error_compose_tweet_request_failure)));
        assertEquals(before, TwitterServer.start().tweets.size());
    }

    @Test
    public void aTweetIsPostedAfterSignInAndShownWithFollow() throws Exception {
        TwitterServer twitter = TwitterServer.start();
        // nanoTime makes the text unique, so the last stored tweet and the conversation can be
        // matched to this run.
        String text = "@EnergyHelp Test tweet " + System.nanoTime();
        // The web step signs in as sam_test on the authorize page, and the flow continues to the
        // compose screen.
        driver.step("item icons 2").step("tap Send us a tweet").step("web screen_name=sam_test");
        assertEquals(ComposeTweetActivity.class, driver.top().getClass());
        driver.step("type tweetEditText " + text).step("click send");
        assertTrue(driver.dialogTexts().toString().contains("Your tweet has been sent."));
        assertEquals(text, twitter.tweets.get(twitter.tweets.size() - 1).getString("text"));

        driver.step("dialog ok").step("tap View");
        assertEquals(ViewTweetsActivity.class, driver.top().getClass());
        // The conversation is searched for the text without its @EnergyHelp prefix.
        assertTrue(driver.texts().toString().contains(text.substring("@EnergyHelp ".length())));
        // Each follow click is answered through its dialog button, and the friendship is checked
        // after each change.
        driver.step("click followButton").step("dialog follow_us_button");
        assertTrue(twitter.follows("sam_test", TwitterServer.HELPDESK));
        driver.step("click followButton").step("dialog unfollow_button");
        assertFalse(twitter.follows("sam_test", TwitterServer.HELPDESK));
    }
}
