/*
 * Handles saved payment card tokens through one card-tokens endpoint. getCardDetailsSession sends
 * a GET and turns the returned data array into a list of CardDetailsSessionTopUp inside a
 * GetCardDetailsSessionDto. topUpCard sends a DELETE for one card, addressed by that card's
 * session token, and returns a VendResult. Both calls choose the endpoint from the back-end server
 * captured in the constructor and send an empty request map. Each call reads its result from its
 * own parser after sendRequest returns.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.CardDetailsService;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepayCardTokenServiceImpl extends BaseServiceImpl
        implements CardDetailsService {
    private BackEndServer server;
    private static final String LOG_TAG = PrepayCardTokenServiceImpl.class
            .getSimpleName();
    /**
     * Kept in addition to the context passed to the superclass constructor.
     */
    private Context context;

    /**
     * Instantiates a new prepay card token service impl.
     * 
     * @param context the context
     */
    public PrepayCardTokenServiceImpl(final Application context) {
        super(context);
        this.context = context;
        this.server = BritishGasApplication.getInstance().getBackEndServer();
    }

    @Override
    public final GetCardDetailsSessionDto getCardDetailsSession(final String token)
            throws ServiceException {
        // Only this GET path calls prepareRequest; the DELETE path goes straight to building its
        // URL.
        prepareRequest();
        TestLog.debug("", " Get top up card details ");
        HashMap<String, String> requestData = new HashMap<String, String>();
        URL getCardDetailsUrl = null;
        try {
            String getCardDetailsEndpoint = "";
            // Non-production servers all share CLOUD_SERVER_NEW1's base URL; if building the URL
            // throws, it stays null and the trace is printed only in testing mode.
            if (this.server == BackEndServer.PRODUCTION) {
                getCardDetailsEndpoint = "https://api.utility.example/v1/card-tokens";
            } else {
                getCardDetailsEndpoint = BackEndServer.CLOUD_SERVER_NEW1.getBaseUrl() + "/v1/card-tokens";
            }
            getCardDetailsUrl = new URL(getCardDetailsEndpoint);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        CardDetailsParser jsonParser = new CardDetailsParser();
        boolean isXmlReq = false;
        boolean logoutifinvalidtoken = true;
        // Called with an empty tag and an empty map; the boolean arguments are named by the locals
        // above, and the caller's token comes last.
        sendRequest(getCardDetailsUrl, requestData, "GET", jsonParser, "", isXmlReq,
                logoutifinvalidtoken, token);
        return jsonParser.getResult();
    }

    private final class CardDetailsParser extends ResponseHandler {
        private GetCardDetailsSessionDto result;

        public final GetCardDetailsSessionDto getResult() {
            return this.result;
        }

        @Override
        public final void parseResponse(final InputStream dataStream)
                throws ServiceException {
            JSONObject responseJsonInput = readJson(dataStream);
            JSONArray jCardDetailsArray;
            try {
                // The result is created before any check, so an error reply still returns a dto,
                // with an empty session list when no data is present.
                result = new GetCardDetailsSessionDto();

                if (responseJsonInput.has("errors")) {
                    String errorCode = responseJsonInput.getJSONArray("errors")
                            .getJSONObject(0).getString("detail");

                    // The match is case-sensitive and by substring, so "Not authorized!" sets
                    // status code -9000 while "not authorized" does not.
                    if (errorCode != null && errorCode.trim().contains("Not authorized")) {
                        result.setStatusCode(-9000);
                    }
                }
                ArrayList<CardDetailsSessionTopUp> arrayListOfCards = new ArrayList<CardDetailsSessionTopUp>();
                if (responseJsonInput.has("data")) {
                    jCardDetailsArray = responseJsonInput.getJSONArray("data");

                    for (int i = 0; i < jCardDetailsArray.length(); i++) {
                        // Each element needs id, type and attributes; if any is missing, the
                        // JSONException turns the whole call into a ServiceException, and no
                        // partial list is returned.
                        String id = jCardDetailsArray.getJSONObject(i).getString("id");
                        String type = jCardDetailsArray.getJSONObject(i).getString("type");
                        JSONObject attribute = jCardDetailsArray.getJSONObject(i).getJSONObject(
                                "attributes");
                        CardDetailsSessionTopUp cardDetailsSession = new CardDetailsSessionTopUp();
                        cardDetailsSession
                                .setEncryptedCardNumber(getString(attribute, "expiry-year", ""));
                        cardDetailsSession
                                .setEncryptedExpiryDate(getString(attribute, "expiry-month", ""));
                        cardDetailsSession.setEncryptedSecurityCode(getString(attribute, "holder-name", ""));
                        cardDetailsSession.setEncryptedCardHolderName(getString(attribute, "classification",
                                ""));
                        cardDetailsSession.setEncryptedPostcode(getString(attribute, "token", ""));
                        cardDetailsSession.setSaved(getJsonBoolean(attribute, "expired"));
                        cardDetailsSession.setDefault(getJsonBoolean(attribute, "preferred"));
                        cardDetailsSession.setEncryptedToken(getString(attribute, "token", ""));
                        // The element's id is stored as the session token, and topUpCard later
                        // reads it back through getSessionToken to build the DELETE URL.
                        cardDetailsSession.setSessionId(type);
                        cardDetailsSession.setSessionToken(id);
                        arrayListOfCards.add(cardDetailsSession);
                    }

                }
                // Set even when data is absent, so callers get an empty list rather than null.
                result.setSessions(arrayListOfCards);

            } catch (final JSONException e) {
                TestLog.error(LOG_TAG, "JSON Exception", e);
                throw new ServiceException(
                        "Sorry we can't handle your query at the moment. Please try again later.");
            }
        }
    }

    @Override
    public final VendResult topUpCard(final CardDetailsSessionTopUp cdStr, final String token)
            throws ServiceException {
        HashMap<String, String> requestData = new HashMap<String, String>();
        URL deleteCardDetailsUrl = null;
        try {
            String deleteCardDetailsEndpoint = "";
            if (this.server == BackEndServer.PRODUCTION) {
                // The single "$" in the template is replaced by the card's session token; for
                // example, token "abc" gives a URL ending in "/v1/card-tokens/abc".
                deleteCardDetailsEndpoint = "https://api.utility.example/v1/card-tokens/$"
                        .replace("$", cdStr.getSessionToken());
            } else {
                deleteCardDetailsEndpoint = (BackEndServer.CLOUD_SERVER_NEW1.getBaseUrl() + "/v1/card-tokens/$")
                        .replace("$", cdStr.getSessionToken());
            }
            deleteCardDetailsUrl = new URL(deleteCardDetailsEndpoint);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        DeleteCardParser jsonParser = new DeleteCardParser();
        boolean isXmlReq = false;
        boolean logoutifinvalidtoken = true;
        sendRequest(deleteCardDetailsUrl, requestData, "DELETE", jsonParser, "", isXmlReq,
                logoutifinvalidtoken, token);
        // The parser reads nothing from the body, so the result depends only on whether a stream
        // was delivered.
        return jsonParser.getResult();

    }

    private final class DeleteCardParser extends ResponseHandler {
        private VendResult result;

        public final VendResult getResult() {
            return this.result;
        }

        @Override
        final void parseResponse(final InputStream dataStream)
                throws ServiceException {
            // A fresh VendResult is made on every parse.
            this.result = new VendResult();

            // A null stream gives status -1 with a failure message, and any non-null stream gives
            // 204.
            if (dataStream == null) {
                TestLog.error(LOG_TAG,
                        " Input stream null DELETE CARD --------");
                this.result.setStatusCode(-1);
                this.result.setMessage("Unable to delete saved card");
            } else {
                // any response body is taken as a successful deletion
                this.result.setStatusCode(204);
                this.result.setMessage("DELETED");
            }

        }

    }

}
