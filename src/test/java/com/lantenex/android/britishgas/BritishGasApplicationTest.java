package com.lantenex.android.britishgas;

import static org.junit.Assert.assertEquals;

import com.lantenex.android.britishgas.testing.BackEndServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * The back end the services send to, as they ask the application for it: the server named by the
 * setting app.backend.url when it is given, else the one chosen on the test page in an earlier
 * run, else production.
 */
@RunWith(RobolectricTestRunner.class)
public class BritishGasApplicationTest {

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void tearDown() {
        System.clearProperty(BackEndServer.ADDRESS_SETTING);
    }

    @Test
    public void theSettingWinsOverTheStoredChoice() {
        BritishGasApplication.getInstance().setBackEndServer(BackEndServer.CLOUD_SERVER_NEW1);
        System.setProperty(BackEndServer.ADDRESS_SETTING, "https://127.0.0.1:9443");

        BackEndServer server = nextRun().getBackEndServer();
        assertEquals(BackEndServer.TEST_SERVER, server);
        assertEquals("https://127.0.0.1:9443", server.getBaseUrl());
    }

    @Test
    public void withoutTheSettingTheStoredChoiceIsKept() {
        BritishGasApplication.getInstance().setBackEndServer(BackEndServer.CLOUD_SERVER_NEW1);

        assertEquals(BackEndServer.CLOUD_SERVER_NEW1, nextRun().getBackEndServer());
    }

    @Test
    public void withNothingStoredItIsProduction() {
        assertEquals(BackEndServer.PRODUCTION, BritishGasApplication.getInstance().getBackEndServer());
    }

    /** The application as the next start of the app makes it, over the same stored settings. */
    private static BritishGasApplication nextRun() {
        return new BritishGasApplication();
    }
}
