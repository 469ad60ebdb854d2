/*
 * Exercises the chat screen end to end against the local ChatServer, with AppDriver launching the
 * app and playing both the user's steps and the agent's side. Each test opens a chat, either by
 * tapping the home screen entry or by calling launchMessaging or engage directly with a parameter
 * map. It then checks three things: what the engagement on the server holds (customer lines, data
 * pass, messages, e-mailed transcripts), what the top screen shows through driver.texts(), and the
 * messaging singleton's state. The singleton outlives each test, so tearDown resets its chat flag
 * before the driver stops. Uploads use the nested Files provider to hand the picker's result a
 * file held in memory.
 */
package com.ixnotec.chat.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.response.BaseResponse;
import com.lantenex.android.britishgas.AppDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.chat.ChatServer;

/**
 * The chat screen's jobs from the start (Chat with us, a topic with a free agent) against the chat
 * service's replacement, whose agent side the test drives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class NuanceChatFragmentTest {

    /**
     * Rebuilt for each test. It owns the local servers and the activity stack, so tearDown must
     * stop it every time.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // With a null stream the driver prints nothing; launch() starts the launcher activity and
        // waits until it settles.
        driver = new AppDriver(null).launch();
        // Every test starts from the screen reached by selecting entry 4 of the icons list; chat()
        // taps a text on that screen.
        driver.step("item icons 4");
    }

    @After
    public void tearDown() {
        // The singleton keeps its chat-in-progress flag across tests. Without this reset, a later
        // test could start with a chat already marked as running.
        NuanMessaging.getInstance().setChatProgressState(false);
        driver.stop();
    }

    /**
     * Taps the entry that opens a chat and returns the engagement the server created last. The
     * step settles first, so the engagement exists by the time latest() is read.
     */
    private ChatServer.Engagement chat() throws Exception {
        driver.step("tap Gas and electricity");
        return driver.chat.latest();
    }

    /**
     * Found by a tag equal to the class's simple name; this is null when the top screen doesn't
     * hold the fragment.
     */
    private NuanceChatFragment fragment() {
        return (NuanceChatFragment) ((FragmentActivity) driver.top()).getSupportFragmentManager()
                .findFragmentByTag(NuanceChatFragment.class.getSimpleName());
    }

    /**
     * Resolves an id name in the app's package at run time; it returns 0 when no such id exists,
     * and findViewById then finds nothing.
     */
    private int id(String name) {
        return driver.app.getResources().getIdentifier(name, "id", driver.app.getPackageName());
    }

    @Test
    public void startKeepsTheEngagementsIdsAndPolls() throws Exception {
        ChatServer.Engagement e = chat();
        assertEquals(e.id, NuanMessaging.getInstance().getEngagementId());
        assertEquals(e.customerId, NuanMessaging.getInstance().getCustomerId());
        assertTrue(NuanMessaging.getInstance().isChatInProgress());
        // Exactly one poll waits at the server after the start. AppDriver.busy() treats such
        // parked polls as idle, which is why settle can return while a chat is open.
        assertEquals(1, driver.chat.parkedPolls());
        assertTrue(driver.texts().toString().contains("Hi, how can I help?"));   // the opener
    }

    @Test
    public void agentLinesShowAndAssignedSendsTheDataPass() throws Exception {
        ChatServer.Engagement e = chat();
        // The agent's first line shows with the agent's name and sets the agent id; the test then
        // expects the data pass to have reached the server.
        driver.step("agent Hello, I'm Ann");
        assertTrue(driver.texts().toString().contains("Ann: Hello, I'm Ann"));
        assertEquals("agent-ann", NuanMessaging.getInstance().getAgentId());
        // No user is logged in, so AUTHENTICATED is "No"; OS must begin with "Android_", and Model
        // only has to be present.
        assertEquals("No", e.dataPass.get("AUTHENTICATED"));
        assertTrue(e.dataPass.get("OS").startsWith("Android_"));
        assertTrue(e.dataPass.containsKey("Model"));
    }

    @Test
    public void typedTextGoesToTheAgentWithTheTypingStatus() throws Exception {
        ChatServer.Engagement e = chat();
        // Typing alone, before any send, must already flag the customer as typing on the server.
        driver.step("type messageInput My bill looks too high");
        assertTrue(e.customerTyping);
        driver.step("click simpleSendButton");
        assertTrue(driver.texts().toString().contains("You: My bill looks too high"));
        // Sending delivers exactly one line to the server and clears the typing flag set by the
        // typing above.
        assertEquals("[My bill looks too high]", e.customerLines().toString());
        assertFalse(e.customerTyping);
    }

    @Test
    public void closedChatOffersTheSurveyWithTheServersUrl() throws Exception {
        ChatServer.Engagement e = chat();
        // The server closes the engagement, and the singleton's in-progress flag must drop with
        // it.
        driver.step("agent state closed");
        assertFalse(NuanMessaging.getInstance().isChatInProgress());
        // Back on a closed chat brings up a dialog, and button1 takes the survey; button2, used in
        // later tests, declines it and closes the screen.
        driver.step("back");
        driver.step("dialog button1");
        WebView survey = (WebView) driver.view("survey_web_view");
        // The URL must match exactly: server base, site id, then the engagement and customer ids,
        // so any change in parameter order fails this.
        assertEquals(driver.chat.url() + "/survey/postchat?siteID=10001&engagementID=" + e.id + "&customerID="
                + e.customerId, shadowOf(survey).getLastLoadedUrl());
    }

    @Test
    public void transcriptIsEmailedToTheTypedAddressAndShared() throws Exception {
        ChatServer.Engagement e = chat();
        driver.step("agent Hello, I'm Ann");
        // Called directly rather than through a menu step; settle then waits for the dialog it
        // shows.
        fragment().onEmailTranscript();
        driver.settle("email transcript");
        // The newest dialog is the e-mail one, and its field is filled with setText so the address
        // needs no step parsing.
        List<Dialog> dialogs = driver.dialogs();
        ((TextView) dialogs.get(dialogs.size() - 1).findViewById(id("emailInput"))).setText("alex.green@example.com");
        driver.step("dialog positiveButton");
        // The server records, in order, each address that a transcript was sent to.
        assertEquals("[alex.green@example.com]", e.transcriptsEmailed.toString());
        assertEquals("Transcript sent.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The share item is clicked through Robolectric on the top activity. The chooser it starts
        // leaves the app, so AppDriver adds it to leftApp instead of starting it.
        shadowOf(driver.top()).clickMenuItem(id("action_share_transcript"));
        driver.settle("share");
        Intent chooser = driver.leftApp.get(driver.leftApp.size() - 1);
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and its text must hold
        // the agent's earlier line.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Hello, I'm Ann"));
    }

    @Test
    public void transcriptIsEmailedToAnAddressWithALongTopLevelDomain() throws Exception {
        // The address's top-level domain is longer than two or three letters, and it must still be
        // accepted and sent.
        ChatServer.Engagement e = chat();
        fragment().onEmailTranscript();
        driver.settle("email transcript");
        List<Dialog> dialogs = driver.dialogs();
        ((TextView) dialogs.get(dialogs.size() - 1).findViewById(id("emailInput"))).setText("sam.brown@example.energy");
        driver.step("dialog positiveButton");
        assertEquals("[sam.brown@example.energy]", e.transcriptsEmailed.toString());
    }

    /** A document provider with one file per name: its size column and content. */
    public static final class Files extends ContentProvider {
        /**
         * Static, so the test and the provider instance that Robolectric creates share it. Entries
         * stay between tests, so each upload() puts its own name before the pick.
         */
        static final Map<String, byte[]> FILES = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Answers every query with one row: the last path segment as display name and the stored
         * byte count as size. A name that was never put has no entry, and the length lookup then
         * throws.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment()).length});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // ParcelFileDescriptor.open needs a real file, so each open writes the bytes to a
                // fresh temporary file. The name is used as the suffix, so "bill.pdf" gives
                // upload<digits>bill.pdf.
                File f = File.createTempFile("upload", uri.getLastPathSegment());
                java.nio.file.Files.write(f.toPath(), FILES.get(uri.getLastPathSegment()));
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // Rethrown as FileNotFoundException, the only checked exception openFile declares.
                throw new java.io.FileNotFoundException(e.toString());
            }
        }

        /**
         * Reports no MIME type, so only the display name and the content tell what the file is.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The agent's upload command, the picker's result, and what reaches the agent side. */
    private ChatServer.Engagement upload(String name, byte[] content) throws Exception {
        // Registers the provider under the authority that the picker result below points at.
        Robolectric.setupContentProvider(Files.class, "chat.test.files");
        Files.FILES.put(name, content);
        ChatServer.Engagement e = chat();
        // The agent's command makes the attach button usable. Clicking it starts
        // ACTION_OPEN_DOCUMENT, which AppDriver records as leaving the app, so the next line can
        // check it.
        driver.step("agent command Show File Upload");
        driver.step("click attach_button");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, driver.leftApp.get(driver.leftApp.size() - 1).getAction());
        Fragment upload = ((FragmentActivity) driver.top()).getSupportFragmentManager()
                .findFragmentByTag(com.ixnotec.chat.upload.FileUploadFragment.TAG);
        // The result goes straight to the upload fragment, with a content URI under this
        // provider's authority and a request code of 42.
        upload.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://chat.test.files/" + name)));
        // The upload runs outside what settle watches, so this waits up to 100 rounds of 50 ms
        // (about five seconds) for four messages at the server.
        for (int i = 0; i < 100 && e.messages.size() < 4; i++) {      // its own request queue
            Thread.sleep(50);
            driver.settle("upload");
        }
        return e;
    }

    @Test
    public void agentsUploadCommandUploadsThePickedFileAndSendsItsLink() throws Exception {
        ChatServer.Engagement e = upload("bill.pdf", "%PDF-1.4 bill".getBytes("UTF-8"));
        // The address where the server is expected to serve the uploaded file, keyed by site and
        // agent group; it must be the only customer line.
        String link = driver.chat.url() + "/chatfiles/10001/bill.pdf?site=10001&agentGroup=20001";
        assertEquals("[" + link + "]", e.customerLines().toString());
        // Reads the file back over HTTP, proving that the bytes arrived unchanged.
        assertEquals("%PDF-1.4 bill", new String(servers.backend.BackendServer.read(new java.net.URL(link).openStream()), "UTF-8"));
        assertEquals(driver.app.getString(com.ixnotec.chat.R.string.file_upload_success), ((TextView) driver.view("upload_status")).getText());
    }

    @Test
    public void aWordDocumentIsUploadedAndItsLinkSent() throws Exception {
        ChatServer.Engagement e = upload("letter.docx", "PK letter".getBytes("UTF-8"));
        assertEquals("[" + driver.chat.url() + "/chatfiles/10001/letter.docx?site=10001&agentGroup=20001]",
                e.customerLines().toString());
    }

    @Test
    public void uploadOfATypeNotTakenIsRefused() throws Exception {
        // An executable must be refused: a toast shows, a system message reaches the server, and
        // no customer line is sent.
        ChatServer.Engagement e = upload("setup.exe", new byte[] {1, 2, 3});
        assertEquals(driver.app.getString(com.ixnotec.chat.R.string.file_type_not_supported),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The last message at the server is a system message, not a customer line.
        assertEquals("chat.communication_system", e.messages.get(e.messages.size() - 1).getString("messageType"));
        assertTrue(e.customerLines().isEmpty());
    }

    @Test
    public void scriptLineOpensThePushFormAndCallCommandTheCallPanel() throws Exception {
        ChatServer.Engagement e = chat();
        // The anchor's data-automaton-id of 77 becomes surveyID=77 in the form's URL, alongside
        // the business unit, agent group and engagement ids.
        driver.step("agent script 7 <a data-automaton-id=\"77\">Tell us more</a>");
        WebView form = (WebView) driver.view("pushFormWebView");
        assertEquals(driver.chat.url() + "/tagserver/surveys/launchNativePostChatSurvey?siteID=10001&surveyID=77"
                + "&businessUnitID=30001&agentGroupID=20001&engagementID=" + e.id + "&customerID=" + e.customerId,
                shadowOf(form).getLastLoadedUrl());
        driver.step("back");
        // Back closes the form first. The agent's SWITCH_TO_CALL command then makes the call
        // button usable, and clicking it must bring up the call activity.
        driver.step("agent command SWITCH_TO_CALL");
        driver.step("click audio_call_button");
        assertTrue(driver.top() instanceof com.ixnotec.call.NuanceCallActivity);
    }

    @Test
    public void agentLinkShowsItsPreviewAndAnAutomationLinkTapIsReported() throws Exception {
        ChatServer.Engagement e = chat();
        driver.step("agent Have a look at " + driver.chat.url() + "/help/bills");
        // The preview is fetched outside settle's view, so the test polls, up to 100 rounds, until
        // the preview title shows.
        for (int i = 0; i < 100 && !driver.texts().toString().contains("Understanding your bill"); i++) {
            Thread.sleep(50);                                          // the preview's own request queue
            driver.settle("preview");
        }
        // texts() tags each text with its view's id name, so these lines also check which views
        // hold the title and the description.
        assertTrue(driver.texts().toString().contains("[preview_title] Understanding your bill"));
        assertTrue(driver.texts().toString().contains("[preview_description] What each line of your bill means"));

        // The attributes that a tapped automation link carries: link type Dialog, with a jump
        // target and the shown text.
        com.ixnotec.chat.span.ElementAttributes link = new com.ixnotec.chat.span.ElementAttributes();
        link.setAttribute("data-vtz-link-type", "Dialog");
        link.setAttribute("data-vtz-jump", "billing-help");
        link.setText("Yes please");
        ((NuanceMessagingActivity) driver.top()).onLinkClicked(link);   // as the transcript list reports a tap
        driver.settle("link");
        // The tap must send a communication message carrying the jump target as vtz-jump and the
        // link's text as messageText.
        org.json.JSONObject sent = e.messages.get(e.messages.size() - 1);
        assertEquals("chat.communication", sent.getString("messageType"));
        assertEquals("billing-help", sent.getString("vtz-jump"));
        assertEquals("Yes please", sent.getString("messageText"));
    }

    @Test
    public void leavingARunningChatKeepsPollingInTheBackground() throws Exception {
        chat();
        // Back leaves the chat screen while the engagement stays open, so polling has to go on
        // without the screen.
        driver.step("back");
        driver.step("agent Are you still there?");
        List<String> broadcast = new ArrayList<>();
        // Each agent line that arrives while the screen is gone comes back as a NEW_MESSAGE
        // broadcast, with its text in the "message" extra.
        for (Intent i : shadowOf(driver.app).getBroadcastIntents()) {
            if ("com.ixnotec.chat.NEW_MESSAGE".equals(i.getAction())) {
                broadcast.add(i.getStringExtra("message"));
            }
        }
        assertTrue(broadcast.toString().contains("Are you still there?"));

        // A data payload flagged as a chat push. The messaging service is built directly and
        // handed the payload as Firebase would deliver it.
        HashMap<String, String> data = new HashMap<>();
        data.put("nuan_push_message", "true");
        data.put("messageText", "Your adviser replied");
        Robolectric.buildService(com.ixnotec.chat.fcm.NuanFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        // The last broadcast must be NEW_PUSH_MESSAGE, carrying the pushed text.
        Intent push = shadowOf(driver.app).getBroadcastIntents().get(shadowOf(driver.app).getBroadcastIntents().size() - 1);
        assertEquals("com.ixnotec.chat.NEW_PUSH_MESSAGE", push.getAction());
        assertTrue(push.getStringExtra("message").contains("Your adviser replied"));
    }

    @Test
    public void deniedEngagementTurnsInputOff() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("siteID", "10001");
        // A business unit and agent group that the server is expected to refuse: no engagement is
        // created, and the input is disabled under the denied text.
        params.put("buID", "30004");
        params.put("agID", "20004");
        params.put("brID", "101");
        params.put("openerText", "Hi, how can I help?");
        // Launched from the top activity, without the home screen entry; the last map is empty.
        NuanMessaging.getInstance().launchMessaging(driver.top(), params, new HashMap<String, String>());
        driver.settle("launch");
        assertTrue(driver.texts().toString().contains(driver.app.getString(com.ixnotec.chat.R.string.deniedText)));
        assertFalse(driver.view("messageInput").isEnabled());
        assertNull(driver.chat.latest());
    }

    @Test
    public void openerScriptGivenInTheParametersIsLoadedFromTheTagServer() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("siteID", "10001");
        params.put("buID", "30001");
        params.put("agID", "20001");
        params.put("brID", "101");
        params.put("openerText", "Hi, how can I help?");
        // With an opener script id, the opener comes from the server and the plain openerText is
        // not shown.
        params.put("opID", "opener-1");
        NuanMessaging.getInstance().launchMessaging(driver.top(), params, new HashMap<String, String>());
        driver.settle("launch");
        assertTrue(driver.texts().toString().contains("[message_text] Hello from the opener script"));
        assertFalse(driver.texts().toString().contains("[message_text] Hi, how can I help?"));
    }

    /** The chat screen with the guide given in the SDK's parameters. */
    private void guide(String guideId, String businessUnit, String agentGroup) throws Exception {
        // The business unit and agent group decide how the server answers the guide's engage step:
        // 30001/20001 reach an agent, and 30002/20002 report busy agents.
        HashMap<String, String> params = new HashMap<>();
        params.put("siteID", "10001");
        params.put("buID", businessUnit);
        params.put("agID", agentGroup);
        params.put("brID", "101");
        params.put("openerText", "Hi, how can I help?");
        params.put("guideID", guideId);
        NuanMessaging.getInstance().launchMessaging(driver.top(), params, new HashMap<String, String>());
        driver.settle("launch");
    }

    @Test
    public void guideFollowsItsTransitionsIntoAChatAndLogsItsEvents() throws Exception {
        guide("guide-1", "30001", "20001");
        assertTrue(driver.texts().toString().contains("Help with your account"));
        assertTrue(driver.texts().toString().contains("What do you need help with?"));
        driver.step("tap My bill");
        String bill = driver.texts().toString();
        assertTrue(bill.contains("Your bill lists each charge and the meter reads it used."));
        assertTrue(bill.contains("About your bill") && bill.contains("Online") && bill.contains("Email me a copy"));
        // Moving through the guide's pages alone creates no engagement.
        assertNull(driver.chat.latest());
        driver.step("tap Chat with an adviser");                  // the guarded engage transition
        ChatServer.Engagement e = driver.chat.latest();
        // The guide's engage transition sends its own first line as the initial message.
        assertEquals("I have a question about my bill", e.messages.get(0).getString("messageText"));
        driver.step("agent Hello, I'm Ann");
        assertTrue(driver.texts().toString().contains("Ann: Hello, I'm Ann"));
        // The GUIDE data pass names the guide node that the chat started from.
        assertEquals("bill", e.dataPass.get("GUIDE"));
        List<String> logged = new ArrayList<>();
        // Each event becomes "evt nodeID", with an empty id where none is set, so "requested " and
        // "started " end in a space.
        for (org.json.JSONObject event : driver.chat.guideEvents) {
            logged.add(event.getString("evt") + " " + event.optString("custom.decisiontree.nodeID"));
        }
        assertEquals("[requested , started , contentSentToCustomer start, contentSentToCustomer bill]", logged.toString());
    }

    @Test
    public void guideWhoseAgentsAreBusyGoesToItsBusyStateInsteadOfAChat() throws Exception {
        // Busy agents make the guarded transition go to the guide's busy state, so its text shows
        // and no engagement starts.
        guide("guide-1", "30002", "20002");
        driver.step("tap My bill");
        driver.step("tap Chat with an adviser");
        assertTrue(driver.texts().toString().contains("All our advisers are busy. Please try again shortly."));
        assertNull(driver.chat.latest());
    }

    @Test
    public void guideThatCannotBeFetchedClosesTheScreen() throws Exception {
        // An unknown guide id can't be fetched, and the messaging screen must finish rather than
        // stay on top.
        guide("no-such-guide", "30001", "20001");
        assertFalse(driver.top() instanceof NuanceMessagingActivity);
        assertNull(driver.chat.latest());
    }

    @Test
    public void asyncEngagementReplaysTheCustomersLastConversation() throws Exception {
        chat();
        // The first chat gets an agent line and is then closed, so the server holds a conversation
        // to replay.
        driver.step("agent Your meter read is in");
        driver.step("agent state closed");
        driver.step("back");
        driver.step("dialog button2");                          // no survey: the screen closes
        HashMap<String, String> params = new HashMap<>();
        params.put("siteID", "10001");
        params.put("buID", "30001");
        params.put("agID", "20001");
        params.put("brID", "101");
        params.put("openerText", "Hi, how can I help?");
        // An async engagement must replay the customer's last conversation, including the earlier
        // agent line, under the same customer id.
        params.put("isAsyncEngagement", "true");
        NuanMessaging.getInstance().launchMessaging(driver.top(), params, new HashMap<String, String>());
        driver.settle("launch");
        assertTrue(driver.texts().toString().contains("Ann: Your meter read is in"));
        assertEquals(driver.chat.latest().customerId, NuanMessaging.getInstance().getCustomerId());
    }

    @Test
    public void aPollRefusedForItsTokenEndsTheChat() throws Exception {
        chat();
        // From here on, the server refuses every token it issued.
        driver.chat.revokeTokens();
        driver.step("agent One moment");     // answers the waiting poll; the next one is refused
        // The refused poll ends the chat on the device and shows the leave message.
        assertFalse(NuanMessaging.getInstance().isChatInProgress());
        assertTrue(driver.texts().toString().contains("The adviser has left the chat."));
    }

    @Test
    public void engagementRefusedForItsTokenClearsItAndAnEmptyInitialMessageIsNotSent() throws Exception {
        chat();
        driver.chat.revokeTokens();
        HashMap<String, String> params = new HashMap<>();
        params.put("siteID", "10001");
        params.put("buID", "30001");
        params.put("agID", "20001");
        params.put("brID", "101");
        // A one-element array, so the anonymous callback can write the status that the test reads
        // after settle.
        final int[] status = new int[1];
        try {
            // No openerText in the map, and all three arguments are null.
            NuanMessaging.getInstance().engage(params, null, null, null);
            fail("an engagement without an initial message was sent");
        } catch (IllegalArgumentException expected) {
            // validateFields refuses it before any request
        }
        // Now the fields are valid, so the request is sent and the revoked token draws a 401.
        params.put("openerText", "Hello");
        NuanMessaging.getInstance().engage(params, null, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
            }
        }, new ErrorCallback() {
            @Override
            public void onError(BaseResponse response) {
                status[0] = response.getStatusCode();
            }
        });
        driver.settle("engage");
        // The 401 reaches the error callback, and the stored access token must be cleared.
        assertEquals(401, status[0]);
        assertNull(NuanMessaging.getInstance().getAccessToken());
    }
}
