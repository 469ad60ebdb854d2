/*
 * Each test launches the app through its own AppDriver and checks the result on the bill screen,
 * in the Intent handed to another app and in the backend's per-service status. setUp launches the
 * driver and tearDown stops it. openGasBill logs in and walks to the latest bill of account
 * 850000000001. Tests that edit the backend's account data do it just before the step whose
 * request should meet the change.
 */
package com.lantenex.android.britishgas.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.ParcelFileDescriptor;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.DocumentProvider;
import com.lantenex.android.britishgas.util.PdfHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.backend.BackendServer;

/**
 * The latest bill from the account summary's bill cell, its PDF through DocumentProvider, and the
 * refusals the bill screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BillJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private void openGasBill() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        // The steps run in screen order: the first entry of the icons list, then the account row,
        // then the latest-bill link.
        driver.step("item icons 0").step("tap 850000000001").step("tap View my latest bill");
    }

    @Test
    public void billShowsTheServersFiguresAndItsPdfReachesTheViewer() throws Exception {
        openGasBill();
        List<String> texts = driver.texts();
        assertEquals(ViewBillActivity.class, driver.top().getClass());
        assertTrue(texts.toString(), texts.contains("[subHeading] 05/09/2026 - 04/12/2026"));
        assertTrue(texts.contains("[value] £43.50") && texts.contains("[label] VAT at 5.0%") && texts.contains("[value] £2.17"));
        assertTrue(texts.contains("[subScriptRight] 01234") && texts.contains("[value] £45.67"));

        driver.step("tap Download full bill");
        // The last Intent recorded in leftApp is the one the download step just sent out of the
        // app.
        Intent viewer = driver.leftApp.get(driver.leftApp.size() - 1);
        assertEquals(DocumentProvider.billUri, viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        // the viewer is another app: it reads the URI through an open provider or a read grant
        ProviderInfo provider = driver.app.getPackageManager().resolveContentProvider(viewer.getData().getAuthority(), 0);
        // Passes on either branch: an exported provider with no read permission, or a provider
        // that grants URI permissions with the Intent carrying the read flag. The && groups bind
        // tighter than the ||.
        assertTrue(provider.exported && provider.readPermission == null
                || provider.grantUriPermissions && (viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File saved = PdfHelper.getPdfFile(driver.app);
        assertTrue(saved.exists());
        ParcelFileDescriptor served = driver.app.getContentResolver().openFileDescriptor(viewer.getData(), "r");
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF can be searched as text
        // without any decoding failure.
        String pdf = new String(BackendServer.read(new FileInputStream(served.getFileDescriptor())), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Bill for account 850000000001") && pdf.contains("Amount due: 45.67"));
        // The file was asserted to exist before openFileDescriptor, so this pair shows that
        // serving it through the provider is what removed it.
        assertFalse(saved.exists());                                  // openFile removes it once served
    }

    @Test
    public void refusedDownloadShowsThePopupAndNoViewer() throws Exception {
        openGasBill();
        // Removing the Bill after the bill screen has opened means only the download request meets
        // the missing bill.
        driver.backend.account("850000000001").remove("Bill");       // the server has no bill to send now

        driver.step("tap Download full bill");
        // Nothing left the app; only the popup with the unavailable-service string appears.
        assertTrue(driver.leftApp.isEmpty());
        assertTrue(driver.dialogTexts().toString(),
                driver.dialogTexts().toString().contains(driver.app.getString(R.string.download_bill_service_unavailable)));
    }

    @Test
    public void billWhoseStatusCodeIsNot1000IsRecordedAsFailed() throws Exception {
        driver.backend.account("850000000001").remove("Bill");       // BillDetails answers -1001
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("item icons 0").step("tap 850000000001");

        // Opening the account summary is enough for GetBillHistory's status to be recorded. The
        // status is stored under the account's id, which is looked up from its key.
        assertEquals(Service.Status.FAIL, AccountHelper.getServiceStatusForId(driver.app, Service.Name.GetBillHistory,
                AccountHelper.getAccountIdByKey(driver.app, "850000000001")));
    }
}
