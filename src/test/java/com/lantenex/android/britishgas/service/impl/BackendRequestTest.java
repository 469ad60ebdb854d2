/*
 * Runs the app's real network services under Robolectric against a local HTTPS server started per
 * test, checking both what each service sends and how it reads the reply. setUp loads the server
 * key from a PKCS12 file, starts the Backend on a free loopback port and points
 * BackEndServer.ADDRESS_SETTING at it; tearDown clears that property, the default cookie handler
 * and the server. Each test queues one Reply per expected request, in order, calls the services,
 * then inspects the Recorded list, whose indexes follow the order in which requests arrived. One
 * test starts a second server with a freshly generated key and expects the connection to be
 * refused.
 */
package com.lantenex.android.britishgas.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper.ManageCardOperation;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UaaAuthenticateService.UaaAuthenticateResult;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc.PaymentOrdersResponse;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentOrdersSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * The path every request takes to the backend (BaseServiceImpl), driven through the services as
 * their callers use them, against an HTTPS backend on 127.0.0.1 that holds the key of the bundled
 * certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestTest {

    /**
     * Opens both keystores and the keys inside them; it matches the -storepass given to keytool.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Per-test folder for the generated keystore, which JUnit deletes after the test.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Starts the server with the key of the bundled certificate, so the services' TLS check
        // accepts it.
        backend = Backend.start(new File("stubs/backend-keystore.p12"));
        // Sends the services' requests to this server's https address and random port.
        System.setProperty(BackEndServer.ADDRESS_SETTING, backend.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty(BackEndServer.ADDRESS_SETTING);
        // The default cookie handler is process-wide; resetting it keeps one test's session cookie
        // out of the next, which the login test relies on when it expects no Cookie header on its
        // first request.
        CookieHandler.setDefault(null);
        backend.stop();
    }

    /** The login step's reply is read, and the session cookie it sets goes out with the logout. */
    @Test
    public void loginReplyIsReadAndItsSessionCookieGoesWithTheNextRequest() throws Exception {
        // The first reply answers the login with a session cookie and a body carrying the e-mail;
        // the second answers the logout with an empty body.
        backend.replies.add(new Reply(200, "SESSION=s-42; Path=/", "{\"data\":{\"email\":\"ann@example.com\"}}"));
        backend.replies.add(new Reply(200, null, ""));

        UaaAuthenticateResult result = new UaaAuthenticateServiceImpl(app)
                .authenticate("ann@example.com", "secret pw", "password", "uaa_authenticate");
        new LogoutServiceImpl(app).logout();

        // loginWithUaa stores this value in the account's email column
        assertEquals("ann@example.com", result.getAccountNumber());
        // The whole form map is compared, so the login form holds exactly these three fields, with
        // the password's space decoded back.
        Recorded login = backend.requests.get(0);
        assertEquals("POST /uaa/authenticate", login.line);
        Map<String, String> fields = new HashMap<>();
        fields.put("username", "ann@example.com");
        fields.put("password", "secret pw");
        fields.put("grant_type", "password");
        assertEquals(fields, login.form());
        // No cookie goes out yet, since nothing has set one in this test.
        assertNull(login.headers.getFirst("Cookie"));
        Recorded logout = backend.requests.get(1);
        assertEquals("POST /mobile/iphone/MobileLogout", logout.line);
        // Only the cookie's name=value comes back on the logout; its Path attribute is not sent.
        assertEquals("SESSION=s-42", logout.headers.getFirst("Cookie"));
    }

    /** A payment order as the payment screen asks for it: its fields and bearer token, and the reply it reads. */
    @Test
    public void paymentOrderCarriesTheCallersFieldsAndTokenAndItsReplyIsRead() throws Exception {
        // The reply's url and order-code become the response's redirect URL and reference.
        backend.replies.add(new Reply(200, null,
                "{\"data\":{\"id\":\"ord-7\",\"attributes\":{\"url\":\"https://127.0.0.1/pay/ord-7\",\"order-code\":\"OC-7\"}}}"));

        PaymentOrdersResponse response = paymentOrders().createPaymentOrder("access-1", "850000000001", "25.00",
                "REME", "1242717", "card", "850000000001", "energy-one-off", "false", false, null);

        assertEquals("https://127.0.0.1/pay/ord-7", response.getRedirectUrl());
        assertEquals("OC-7", response.getReference());
        Recorded order = backend.requests.get(0);
        assertEquals("POST /v1/payment-orders", order.line);
        // The access token goes in the Authorization header, not in the form.
        assertEquals("Bearer access-1", order.headers.getFirst("Authorization"));
        // The whole map is compared, so the form has exactly these eight fields; both the string
        // "false" and the boolean false arrive as the text false.
        Map<String, String> fields = new HashMap<>();
        fields.put("amount", "25.00");
        fields.put("merchant", "REME");
        fields.put("installation", "1242717");
        fields.put("description", "card");
        fields.put("reference", "850000000001");
        fields.put("store_card", "false");
        fields.put("FLOW_PARAMETER_INTERNAL", "false");
        fields.put("intent", "energy-one-off");
        assertEquals(fields, order.form());
    }

    /** The top-up screen refreshes the token on 401 and reports the payment service down on 500. */
    @Test
    public void httpErrorsReachTheCallerWithTheirStatus() throws Exception {
        PaymentOrdersSvc orders = paymentOrders();
        // One reply is queued before each call, so each call meets its own status.
        for (int status : new int[] {401, 500}) {
            backend.replies.add(new Reply(status, null, "{}"));
            try {
                orders.createPaymentOrder("access-1", "850000000001", "25", "REPME", "1242717", "M1",
                        "850000000001", "prepay-top-up", "true", false, null);
                fail("no exception for " + status);
            } catch (ServiceException e) {
                // The ServiceException carries the HTTP status as its error code.
                assertEquals(status, e.getErrorCode());
            }
        }
    }

    /** Only the bundled certificate is trusted: a backend with another key is refused before any request. */
    @Test
    public void aServerWithAnotherCertificateIsRefused() throws Exception {
        File otherKeys = new File(temp.getRoot(), "other.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", otherKeys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        Backend other = Backend.start(otherKeys);
        System.setProperty(BackEndServer.ADDRESS_SETTING, other.url());
        try {
            new LogoutServiceImpl(app).logout();
            fail("the other certificate was trusted");
        } catch (ServiceException e) {
            // The refusal comes as a ServiceException wrapping an SSLException, and the server
            // recorded nothing because the handshake failed before any HTTP request.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLException);
            assertTrue(other.requests.isEmpty());
        } finally {
            // Stopped in finally so the second server is closed even when an assertion fails.
            other.stop();
        }
    }

    /** A saved card as the card list reads it: an expired card shows as expired, and a delete names its sequence number. */
    @Test
    public void savedCardIsDeletedByItsSequenceNumber() throws Exception {
        // The first reply holds one saved card, marked expired and default, with sequence number
        // SEQ-3; the second answers the ManageCards call with success.
        backend.replies.add(new Reply(200, null, "{\"GetCardDetails\":{\"StatusCode\":\"1000\",\"Cards\":[{"
                + "\"CardExpiryYear\":\"27\",\"CardExpiryMonth\":\"08\",\"CardHolderName\":\"Ann Lee\","
                + "\"CardType\":\"VISA\",\"CardNumber\":\"************1234\",\"ExpiredCard\":true,"
                + "\"DefaultCard\":true,\"CardSequenceNumber\":\"SEQ-3\"}]}}"));
        backend.replies.add(new Reply(200, null, "{\"ManageCards\":{\"StatusCode\":\"1000\",\"Message\":\"\"}}"));
        // Creates the service through Robolectric and casts the binder from onBind to TopUpSvc.
        TopUpSvc topUp = (TopUpSvc) Robolectric.buildService(PrepayTopupSvcImpl.class).create().get()
                .onBind(new Intent());

        // The card read from the first reply is the same object handed to the delete.
        CardDetailsSessionTopUp card = topUp.getTopUpCardDetails("UCRN-1").getSessions().get(0);
        topUp.startCardTopUp(ManageCardOperation.DELETE_CARD.getOperationName(), card);

        // SavedPaymentCardsActivity shows the expired-card message for isSaved()
        assertTrue(card.isSaved());
        // Request 1 is the delete; it must carry that card's sequence number, masked number and
        // two-digit expiry year.
        Map<String, String> delete = backend.requests.get(1).form();
        assertEquals("POST /mobile/iphone/secure/ManageCards", backend.requests.get(1).line);
        assertEquals("SEQ-3", delete.get("cardSequenceNumber"));
        assertEquals("************1234", delete.get("cardNumber"));
        assertEquals("27", delete.get("expiryYear"));
    }

    /** Binds the payment orders service as the payment screens do. */
    private static PaymentOrdersSvc paymentOrders() {
        // Builds a new service on each call, then casts its binder to the payment orders
        // interface.
        return (PaymentOrdersSvc) Robolectric.buildService(PaymentOrdersSvcImpl.class).create().get()
                .onBind(new Intent());
    }

    /** A reply of the backend: status, Set-Cookie header (or null) and body. */
    private static final class Reply {
        final int status;
        /**
         * Null means the reply has no Set-Cookie header.
         */
        final String cookie;
        /**
         * An empty body is sent with no content at all.
         */
        final String body;

        Reply(final int status, final String cookie, final String body) {
            this.status = status;
            this.cookie = cookie;
            this.body = body;
        }
    }

    /** A request the backend received: method and path, headers and body. */
    private static final class Recorded {
        /**
         * Method and path only; answer leaves the query string out.
         */
        final String line;
        final Headers headers;
        final String body;

        Recorded(final String line, final Headers headers, final String body) {
            this.line = line;
            this.headers = headers;
            this.body = body;
        }

        /** The form fields of the body. */
        Map<String, String> form() throws IOException {
            Map<String, String> form = new HashMap<>();
            // Splits on & and each pair at its first =, so an = inside a value stays in it; every
            // pair must hold an =, as kv[1] is read, and a repeated key keeps its last value.
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            return form;
        }
    }

    /** An HTTPS backend on 127.0.0.1 that records each request and answers with the queued replies. */
    private static final class Backend {
        /**
         * Concurrent because the server's handler thread adds to it while the test thread reads.
         */
        final List<Recorded> requests = new CopyOnWriteArrayList<>();
        /**
         * Taken first in, first out, one reply per request.
         */
        final Queue<Reply> replies = new ConcurrentLinkedQueue<>();
        private HttpsServer server;

        static Backend start(final File keystore) throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Only key managers are given, so the server presents the keystore's certificate; the
            // other arguments take their defaults.
            tls.init(keyManagers.getKeyManagers(), null, null);
            Backend backend = new Backend();
            // Port 0 lets the system pick a free loopback port, read back by url(); backlog 0
            // means the system default.
            backend.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            backend.server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // Every path is answered by answer.
            backend.server.createContext("/", backend::answer);
            backend.server.start();
            return backend;
        }

        String url() {
            return "https://127.0.0.1:" + server.getAddress().getPort();
        }

        void stop() {
            // Delay 0 stops the server at once.
            server.stop(0);
        }

        private void answer(final HttpExchange exchange) throws IOException {
            // The \A delimiter makes the whole body one token; an empty body has no token and is
            // recorded as empty.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            requests.add(new Recorded(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(), body.hasNext() ? body.next() : ""));
            // Throws when no reply is queued, so a test must queue one reply for every request it
            // causes.
            Reply reply = replies.remove();
            if (reply.cookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
            }
            byte[] out = reply.body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, so a zero-length reply sends no
            // content and the write after it writes nothing.
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        }
    }
}
