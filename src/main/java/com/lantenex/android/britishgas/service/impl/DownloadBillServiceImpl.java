/*
 * Downloads one contract account's bill as a PDF. downloadBill builds the POST parameters and
 * resolves the endpoint URL. It then logs in through LoginServiceDBImpl with the stored username
 * and password and sends the request with a PdfDownloadParser. That parser saves the body through
 * PdfHelper and returns a PdfWrapper. The wrapper gets a status and content only in testing mode,
 * when the saved file matches the DownloadPDF JSON prefix.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.AuthResultListener;
import com.lantenex.android.britishgas.service.BillDownloadService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.DownloadBillSvc.PdfWrapper;
import com.lantenex.android.britishgas.svc.DownloadBillSvc.PdfWrapper.PdfServiceStatus;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PdfHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DownloadBillServiceImpl extends BaseServiceImpl implements BillDownloadService {
    
    /**
     * Constructor
     * 
     * @param application client application to use for access to services
     */
    public DownloadBillServiceImpl(final Application application) {
        super(application);
    }

    @Override
    public final PdfWrapper downloadBill(final String accountNumber, final String messageId)
            throws ServiceException {
        
        // URL http://<host>:port/mobile/iphone/downloadBillPDF
        Map<String, String> parameters = new HashMap<String, String>();
        // Unlike the direct debit calls, deviceVersion here carries Build.DEVICE, and the account
        // goes under contractAccountNumber.
        parameters.put("clientVersion", getClientVersion());
        parameters.put("channel", getChannel());
        parameters.put("deviceVersion", Build.DEVICE);
        parameters.put("iOSVersion", Build.VERSION.RELEASE);
        parameters.put("responseType", "JSON");
        parameters.put("contractAccountNumber", accountNumber);

        URL url = null;
        
        String urlString;
        // A URL failure is only printed in testing mode, and url stays null for sendRequest.
        try {
            urlString = buildUrl("/mobile/iphone/downloadBillPDF");
            url = new URL(urlString);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        
        
        // The login runs before every download, using stored credentials with empty-string
        // defaults; an InterruptedException is only logged, and the download still goes ahead.
        AuthResultListener auth = new LoginServiceDBImpl(BritishGasApplication.getInstance());
        try {
            auth.login(PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, ""),
                    PropertiesHelper.getProperty(Cursors.Properties.Values.PASSWORD, ""), "oam_login");
        } catch (InterruptedException e) {
            final String tag = "DownloadBillServiceImpl";
            TestLog.error(tag, "Workaround Pdf logout", e);
        }

        PdfDownloadParser getParser = new PdfDownloadParser();
        final String[] additionalAcceptTypes = new String[] { "application/octet-stream", "application/json",
                "application/pdf"};
        sendRequest(url, parameters, "POST", getParser, messageId, true, false);

        // Null if parseResponse never ran or failed while saving the body.
        return getParser.getPdfWrapper();
    }

    /**
     * Handler for the PDF download response. The body is saved as the bill PDF; when testing, a
     * JSON body is parsed for its status and message.
     */
    private final class PdfDownloadParser extends ResponseHandler {

        private PdfWrapper pdfWrapper;
        /**
         * Stays false outside testing, so the JSON branch is skipped and an empty wrapper is
         * returned.
         */
        private boolean isTestJson = false;
        

        public final PdfWrapper getPdfWrapper() {
            return pdfWrapper;
        }

        @Override
        public final void parseResponse(final InputStream body) throws ServiceException {

            BritishGasApplication application = getContext();
            final String tag = "DownloadBillServiceImpl";

            try {
                // The body is saved before the wrapper exists, so an IOException here leaves
                // pdfWrapper null and is rethrown with its cause.
                PdfHelper.savePdf(application, body);
            } catch (IOException e) {
                throw new ServiceException("Download failed", e);
            }

            pdfWrapper = new PdfWrapper();

            // Both the testing flag and a testing helper are required before the saved content is
            // checked for the DownloadPDF JSON prefix.
            if (BritishGasApplication.isTesting() && getContext().hasTestingHelper()) {
                String expectedContentStart = "{\"DownloadPDF";
                isTestJson = PdfHelper.matchesCachedContent(application, expectedContentStart);
                TestLog.debug(tag, "Test Data is JSON: " + isTestJson);
            }

            if (isTestJson) {
                try {
                    // The saved file is read back as text. Any failure while reading or parsing it
                    // becomes a ServiceException without its cause.
                    String contentJson =  PdfHelper.readPdfText(application);
                    JSONObject json = new JSONObject(contentJson);
                    TestLog.debug(tag, "JSON: " + json.toString(2));

                    if (json.has("DownloadPDF")) {
                        JSONObject downloadPDFJson = json.getJSONObject("DownloadPDF");
                        String statusCodeJson = getString(downloadPDFJson, "StatusCode", "");
                        // StatusCode is read as a string with an empty default and mapped through
                        // PdfServiceStatus.fromCode; Message becomes the wrapper content.
                        PdfServiceStatus pdfServiceStatus = PdfServiceStatus.fromCode(statusCodeJson);
                        pdfWrapper.setStatus(pdfServiceStatus);
                        String content = getString(downloadPDFJson, "Message", "");
                        pdfWrapper.setContent(content);
                    }
                } catch (Exception e) {
                    throw new ServiceException("Download PDF Service failed");
                }
            }
        }

    }

}
