/*
 * Submits a prepay top-up in the background behind a progress dialog, then shows either an error
 * popup or a payment result screen. doInBackground calls performTopUp, which stores the service
 * response or the caught exception in instance fields. finishProgress, reached from onPostExecute,
 * reads those fields to choose the outcome. These fields are the only link between the background
 * step and the result step.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.PrepayMakePaymentResultActivity;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpResponseDto;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopupPaymentResultActivity;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

/**
 * ASYNC TASK - Top up prepay account
 */
public final class TopUpAccountAsyncTask extends ProgressDialogTask<Void, Void, Void> {
    private TopUpSvc topUpService;
    /**
     * Set only when submitTopUp throws a ServiceException; finishProgress checks it after the
     * generic exception field.
     */
    private ServiceException serviceError;
    /**
     * Holds any other exception thrown by submitTopUp; when this is set, topUpResponse stays null.
     */
    private Exception exception;
    private TopUpResponseDto topUpResponse;
    private Activity activity;
    private TopUpRequestParamsDto requestParams;
    /**
     * Not sent to the service; it is only forwarded to the result screen under the "account.id"
     * extra.
     */
    private int accountId;
    private CardDetailsSessionTopUp cardDetails;

    public TopUpAccountAsyncTask(Activity activity, int accountid, TopUpRequestParamsDto topUpRequest, CardDetailsSessionTopUp cardSession, String progressMessage, TopUpSvc topUpService) {

        super(activity, progressMessage, "Just a sec\u2026 nearly done");
        this.activity = activity;
        this.accountId = accountid;
        this.topUpService = topUpService;
        requestParams = topUpRequest;
        cardDetails = cardSession;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The outcome is kept in fields rather than returned, so the result passed on to
        // onPostExecute is always null.
        performTopUp();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        finishProgress(result);
    }

    private Void performTopUp() {
        try {
            // The catch order sends a ServiceException to serviceError and everything else to
            // exception. When the call returns normally, neither error field is set, even if the
            // response is null.
            topUpResponse = topUpService.submitTopUp(requestParams, cardDetails);
        } catch (final ServiceException se) {
            serviceError = se;
        } catch (final Exception e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void finishProgress(Void result) {

        try {
            super.finishProgress(result);
            // Resolved once and used by both exception branches, and as the fallback text when a
            // failed response has no receipt.
            final String errorMessage = activity.getString(R.string.error_failed_to_top_up);

            // Both exception branches do the same three things: log the error, track it only when
            // a return URL exists, and show the generic error popup.
            if (exception != null) {
                TestLog.error("", "Top up failed with Exception", exception);
                // The return URL is passed to the tracker, so tracking is skipped without one.
                if (requestParams.getReturnUrl() != null) {
                    OmnitureTracker.trackDetailed(activity,requestParams.getReturnUrl(),activity.getString(R.string.prepay_smart_app_area), errorMessage);
                }
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity,
                        errorMessage, null, null, false);
            } else if (serviceError != null) {
                TestLog.error("", "Top up failed with Service Exception", serviceError);
                if (requestParams.getReturnUrl() != null) {
                    OmnitureTracker.trackDetailed(activity,requestParams.getReturnUrl(),activity.getString(R.string.prepay_smart_app_area), errorMessage);
                }
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity,
                        errorMessage, null, null, false);

            } else {
                final Context context = activity;
                TestLog.debug("TopUpAccountAsyncTask", " Top up success ");

                // A null response with no caught exception leaves this block without a popup and
                // without navigation.
                if (topUpResponse != null) {
                    // A negative status code is treated as a failure and its receipt text is
                    // shown. For example, status -2 with an empty receipt shows the generic error
                    // string. Zero or a positive status opens the result screen.
                    if (topUpResponse.getStatusCode() < 0) {
                        String topUpError = topUpResponse.getReceipt();
                        if (topUpError == null || (topUpError.length() <= 0)) {
                            topUpError = errorMessage;
                        }
                        if (requestParams.getReturnUrl() != null) {
                            OmnitureTracker.trackDetailed(activity,requestParams.getReturnUrl(),activity.getString(R.string.prepay_smart_app_area), topUpError);
                        }
                        PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context,
                                topUpError, null, null, false);
                    } else {
                        startPaymentResultScreen(activity, topUpResponse);
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
            // failures while showing the result are logged
            TestLog.error("", "Top up result could not be shown", iae);
        } catch (final Exception e) {
            // failures while showing the result are logged
            TestLog.error("", "Top up result could not be shown", e);
        }
    }

    /**
     * Start Payment Result Screen Here.
     *
     * @param finishedActivity activity that starts the result screen
     * @param topUpResponse    response of the top up operation
     */
    private void startPaymentResultScreen(Activity finishedActivity, TopUpResponseDto topUpResponse) {

        Intent paymentResultIntent;
        // Auto-renew requests go to the gift result activity, and all other requests go to the
        // standard payment result activity.
        if (requestParams.isAutoRenew()) {
            paymentResultIntent = new Intent(finishedActivity, GiftTopupPaymentResultActivity.class);
        } else {
            paymentResultIntent = new Intent(finishedActivity, PrepayMakePaymentResultActivity.class);
        }

        paymentResultIntent.putExtra("account.id", accountId);
        // The response and request DTOs travel as Parcelable extras, so their parcel formats must
        // stay readable on the receiving screen.
        paymentResultIntent.putExtra("top_up_response_param_parcel", topUpResponse);
        paymentResultIntent.putExtra("top_up_request_param_parcel", requestParams);
        paymentResultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        paymentResultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result screen is started with request code 1.
        finishedActivity.startActivityForResult(paymentResultIntent, 1);
    }
}
