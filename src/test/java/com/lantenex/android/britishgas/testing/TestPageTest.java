/*
 * A single Robolectric test that launches a debuggable build, logs in and opens the test page from
 * Options, then works each control in turn; every step runs against the same open page within one
 * method.
 */
package com.lantenex.android.britishgas.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.BritishGasApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test page of a test build, reached from the Options test row: it switches the back end,
 * resets the stored prompts, copies the database out and back, and runs a shell command.
 */
@RunWith(RobolectricTestRunner.class)
public class TestPageTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch().step("debuggable").logIn("alex.green@example.com", "Password1")
                .step("click options").step("tap TEST BUILD");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void switchesBackEndResetsCopiesDatabaseAndRunsCommand() throws Exception {
        driver.step("item backendspinner 1");
        // Spinner item 1 sets the application's back end to CLOUD_SERVER_NEW1.
        assertEquals(BackEndServer.CLOUD_SERVER_NEW1, BritishGasApplication.getInstance().getBackEndServer());

        driver.step("click resetMOTD");
        // Resetting sets the shown prompt date to the epoch, formatted the same way as
        // Date.toString.
        assertEquals(new Date(0).toString(), text("testMOTDDate"));

        File db = driver.app.getDatabasePath("bgr.db");
        File copy = new File(Environment.getExternalStorageDirectory(), "/Download/bg-back.db");
        driver.step("click exportDB");
        // Export must copy the database file byte for byte to Download/bg-back.db.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath())));
        // Three bytes written to the copy and imported give a three-byte database, showing that
        // import overwrites the database file from the copy.
        Files.write(copy.toPath(), new byte[] { 1, 2, 3 });
        driver.step("click importDB");
        assertEquals(3, db.length());

        driver.step("type shellCommand echo shell works").step("click runCommand");
        assertTrue(text("pingResult").contains("shell works"));
    }

    private String text(String id) {
        // Reads the text of the TextView that the driver finds under this id name.
        return ((TextView) driver.view(id)).getText().toString();
    }
}
