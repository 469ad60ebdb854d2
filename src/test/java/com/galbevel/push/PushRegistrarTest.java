/*
 * Registers the device end to end under Robolectric against a local PushServer. Each test
 * publishes the server's URL under the "push.domain" system property and asks PushRegistrar to
 * register. It then does the platform's part: it starts the token service that the registrar
 * queued and pumps the main looper until the Results callback fires. The success case checks the
 * stored flag, the stored token and the server's record. The refusal case checks the error code
 * and that nothing was recorded.
 */
package com.galbevel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galbevel.callback.ResultCallback;
import com.galbevel.services.RegistrationIntentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.push.PushServer;

/**
 * Registers this device through PushRegistrar with the push server replacement. The host's part
 * (running the token service that the registrar starts) is done here as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRegistrarTest {

	/**
	 * A fresh server for each test, started in setUp and stopped in tearDown, so each test sees
	 * only the registrations its own calls made.
	 */
	private PushServer server;
	private Application app;
	/**
	 * JUnit creates a new test object for each test method, so an outcome never carries over from
	 * one test to the next.
	 */
	private final Results results = new Results();

	@Before
	public void setUp() throws Exception {
		// Started before the property is set, because the property's value is this running
		// server's URL.
		server = PushServer.start();
		System.setProperty("push.domain", server.url());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Cleared before the server stops, so no later code in this JVM picks up the address of a
		// stopped server.
		System.clearProperty("push.domain");
		server.stop();
	}

	@Test
	public void registeringStoresRegisteredStateFromServerReply() throws Exception {
		// register() is expected to start RegistrationIntentService rather than finish on its own;
		// runTokenService checks that and runs it.
		new PushRegistrar(app, results).register("YOUR_INTEGRATION_ID", "YOUR_SENDER_ID");
		runTokenService();
		awaitResult();

		assertEquals("onSuccess", results.outcome);
		assertEquals(1, results.requestType);
		// The default of false makes a missing key fail the test, just as a stored false would.
		assertTrue(gcmPrefs().getBoolean("registered", false));
		String token = RegistrationState.getRegistrationId(app);
		assertFalse(token.isEmpty());
		// Looked up by integration id and the token the device stored, so this also proves the
		// saved token is the one the server received.
		JSONObject held = server.registration("YOUR_INTEGRATION_ID", token);
		assertNotNull(held);
		assertEquals("YOUR_SENDER_ID", held.getString("projectid"));
		assertEquals("Android", held.getString("os"));
	}

	@Test
	public void refusedRegistrationLeavesDeviceUnregistered() throws Exception {
		// An integration id that the server answers with CODE_UNKNOWN_APP, as the assertion below
		// expects.
		new PushRegistrar(app, results).register("OTHER_APP", "YOUR_SENDER_ID");
		runTokenService();
		awaitResult();

		assertEquals("onFailure", results.outcome);
		assertEquals(1, results.requestType);
		// The failure payload is parsed as JSON text whose "response" object carries the server's
		// code.
		assertEquals(PushServer.CODE_UNKNOWN_APP,
				new JSONObject(String.valueOf(results.response)).getJSONObject("response").getString("code"));
		// The default of true: this passes only if the key exists and holds false.
		assertFalse(gcmPrefs().getBoolean("registered", true));
		// Nothing may be held for the refused id, whatever token the device stored.
		assertNull(server.registration("OTHER_APP", RegistrationState.getRegistrationId(app)));
	}

	/** Starts the service that PushRegistrar asked for and lets it fetch and broadcast the token. */
	private void runTokenService() {
		// Robolectric records started services instead of running them, so the intent that
		// register() started is taken here and must name the token service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		// Builds the service with that same intent and runs one start command (flags 0, start id
		// 1), as the platform does for a single start.
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);
	}

	/** Runs the main looper until the push request's callback has arrived. */
	private void awaitResult() throws InterruptedException {
		// Twenty seconds of wall time. The loop pumps the paused main looper and sleeps 20 ms at a
		// time until a callback has been recorded.
		long deadline = System.currentTimeMillis() + 20000;
		while (results.outcome == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Fails with a clear message here, rather than on a null in the assertions that follow.
		assertNotNull("no reply from the push request", results.outcome);
	}

	private SharedPreferences gcmPrefs() {
		return app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** Records the first callback PushRegistrar passes on. */
	private static final class Results implements ResultCallback {
		/**
		 * volatile because awaitResult polls it from the test thread. It is written last in
		 * record, so once it reads non-null the other two fields are already set.
		 */
		volatile String outcome;
		int requestType;
		Object response;

		@Override
		public void onSuccess(int requestType, Object obj) {
			record("onSuccess", requestType, obj);
		}

		@Override
		public void onFailure(int requestType, Object obj) {
			record("onFailure", requestType, obj);
		}

		private void record(String what, int type, Object obj) {
			// The first callback wins; any later success or failure is ignored, so the assertions
			// describe the reply to the registration itself.
			if (outcome == null) {
				requestType = type;
				response = obj;
				outcome = what;
			}
		}
	}
}
