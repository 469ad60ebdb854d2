/*
 * Downloads a service document as a PDF for one account and document id, and returns a wrapper
 * built from the response. downloadDocument posts form fields to the DownloadServiceDocument
 * endpoint through the inherited sendRequest, passing a fresh PdfResponseHandler, and then reads
 * that handler's wrapper. The handler first saves the raw response body through PdfHelper. Only in
 * testing builds that have a testing helper does it check the saved content against the cached
 * "ServiceDocumentsList" content. On a match it reads the saved bytes back as JSON and copies the
 * status and message into the wrapper.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.HomecareDownloadService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.HomecareDownloadSvc.PdfWrapper;
import com.lantenex.android.britishgas.svc.HomecareDownloadSvc.PdfWrapper.PdfServiceStatus;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PdfHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class HomecareDownloadServiceImpl extends BaseServiceImpl implements
        HomecareDownloadService {

    public HomecareDownloadServiceImpl(final Application application) {
        super(application);
    }

    /**
     * Returns whatever the handler holds once sendRequest returns; this is null if parseResponse
     * was never called, because pdfWrapper starts out null.
     */
    @Override
    public final PdfWrapper downloadDocument(final String accountNumber,
            final String documentId, final String queryType)
            throws ServiceException {

        final HashMap<String, String> params = new HashMap<String, String>();

        params.put("singleAccountNumber", accountNumber);
        params.put("documentId", documentId);
        params.put("isDemo", "false");
        params.put("queryType", queryType);
        params.put("hardwareID", "abc01234567890");
        params.put("pushedID", "abc01234567890");
        params.put("responseType", "JSON");
        params.put("channel", getChannel());
        // The Android release string is sent under the iOSVersion key, and getChannel() fills both
        // channel and deviceName.
        params.put("iOSVersion", Build.VERSION.RELEASE);
        params.put("deviceName", getChannel());

        // If buildUrl or the URL constructor throws, url stays null and is still handed to
        // sendRequest; the stack trace is printed only in testing builds.
        URL url = null;
        try {
            final String urlString = buildUrl("/mobile/api/DownloadServiceDocument");

            url = new URL(urlString);
        } catch (final Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        final PdfResponseHandler responseHandler = new PdfResponseHandler();

        final String[] acceptedTypes = { "application/pdf" };

        // The string argument sits where the other services here pass their alertId.
        sendRequest(url, params, "POST", responseHandler,
                "Homecare_Doc_Statement", true, false);

        return responseHandler.getPdfWrapper();
    }

    private final class PdfResponseHandler extends
            BaseServiceImpl.ResponseHandler {

        /**
         * Null until parseResponse gets past the save step; status and message are set only on the
         * test-data JSON path, so a normal download yields a wrapper with neither set here.
         */
        private PdfWrapper pdfWrapper;

        /**
         * Can only become true inside the testing branch below, so outside testing builds the JSON
         * parsing block never runs.
         */
        private boolean hasTestData = false;

        public final PdfWrapper getPdfWrapper() {
            return pdfWrapper;
        }

        @Override
        public final void parseResponse(final InputStream is)
                throws ServiceException {

            final BritishGasApplication application = getContext();
            try {
                // The stream is consumed and stored before any other step; an IOException becomes
                // a ServiceException with a user-facing message, and no wrapper is created.
                PdfHelper.savePdf(application, is);
            } catch (final IOException e) {
                throw new ServiceException(
                        "Sorry we are experiencing some technical difficulties, please try again later.",
                        e);
            }
            pdfWrapper = new PdfWrapper();
            if (BritishGasApplication.isTesting()) {
                if (getContext().hasTestingHelper()) {
                    // Check if we have test data
                    hasTestData = PdfHelper.matchesCachedContent(application,
                            "ServiceDocumentsList");

                    TestLog.debug(
                            "HomecareDownloadServiceImpl",
                            "Test Data is JSON: "
                                    + hasTestData);
                }
            }

            if (hasTestData) {

                String pdfJSONString = null;
                try {

                    // Reads back the file just saved as text; any failure in this block, including
                    // bad JSON, becomes a generic ServiceException with no cause attached.
                    pdfJSONString = PdfHelper.readPdfText(application);

                    final JSONObject completeJSON = new JSONObject(
                            pdfJSONString);

                    TestLog.debug(
                            "HomecareDownloadServiceImpl",
                            "JSON: " + completeJSON.toString(2));

                    // When the key is absent, the wrapper is returned with no status or message
                    // set.
                    if (completeJSON
                            .has("ServiceDocumentsList")) {

                        final JSONObject pdfDetailJSON = completeJSON
                                .getJSONObject("ServiceDocumentsList");

                        // A missing StatusCode reaches fromCode as an empty string, so the status
                        // is whatever PdfServiceStatus maps "" to.
                        final PdfServiceStatus serviceStatus = PdfServiceStatus
                                .fromCode(getString(
                                        pdfDetailJSON,
                                        "StatusCode",
                                        ""));
                        pdfWrapper
                                .setStatus(serviceStatus);

                        final String pdfMessage = getString(
                                pdfDetailJSON, "Message", "");
                        pdfWrapper.setMessage(pdfMessage);
                    }
                } catch (final Exception e) {
                    // The JSON parsing failed
                    throw new ServiceException(
                            "Download Homecare PDF Service failed");
                }

            }
        }
    }
}
