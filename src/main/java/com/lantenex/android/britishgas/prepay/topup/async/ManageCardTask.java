/*
 * Sends a named card operation to the top-up service in the background, then on completion decides
 * whether to show an error, notify the calling screen or chain into another task. The background
 * phase stores the result or exception in fields for finishProgress to read. With
 * launchTopUpAccount set, a failed status shows no popup and a TopUpAccountAsyncTask starts
 * whether the status failed or succeeded. Without it, the next step depends on the activity type
 * of the context and the operation name: a delete on the payment cards screen or an add on the add
 * card screen starts a TopUpAsyncTask for the account.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.app.Activity;
import android.content.Context;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.MyPaymentCardsActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayAddPaymentCardActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayMakePaymentResultActivity;
import com.lantenex.android.britishgas.prepay.topup.SavedPaymentCardsActivity;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

/** Provides an async task used to handle delete and add cards
 */
public final class ManageCardTask extends ProgressDialogTask<Void, Void, Void> {
    private TopUpSvc topUpSvc;
    private Context context;
    private String cardOperation;
    private VendResult topUpResult;
    private ServiceException serviceException;
    private Exception exception;
    private CardDetailsSessionTopUp cardDetails;
    private int accountId;
    /**
     * When true, any returned result chains to TopUpAccountAsyncTask and failure popups are
     * suppressed.
     */
    private boolean launchTopUpAccount;
    /**
     * Passed only to TopUpAccountAsyncTask; startTopUpTask builds its own parameters.
     */
    private TopUpRequestParamsDto requestParams;
    private String trackingName;
    /**
     * Holds the most recently chained TopUpAsyncTask; each call to startTopUpTask replaces it.
     */
    private TopUpAsyncTask topUpTask;

    public ManageCardTask(Context ctx, String progressMessage, TopUpSvc topUpSvc, String cardOperation, CardDetailsSessionTopUp cardDetails,
            int accountId, TopUpRequestParamsDto requestParams, boolean launchTopUpAccount, String trackingName) {
        super(ctx, progressMessage);
        context = ctx;
        this.topUpSvc = topUpSvc;
        this.cardOperation = cardOperation;
        this.cardDetails = cardDetails;
        this.accountId = accountId;
        this.launchTopUpAccount = launchTopUpAccount;
        this.requestParams = requestParams;
        this.trackingName = trackingName;
    }
    
    /** {@inheritDoc} */
    @Override
    protected final Void doInBackground(Void... params)
    {
        // Returns null; the outcome is read from fields by finishProgress.
        return requestCardOperation();
    }

    private Void requestCardOperation() {
        
        try {
            // cardOperation must be non-null. It is later compared case-insensitively with the
            // operation names, and a null would throw inside finishProgress and only be logged.
            topUpResult = topUpSvc.startCardTopUp(cardOperation, cardDetails);
        }
        catch (ServiceException e) {
            // Either exception field set here makes finishProgress stop before it looks at
            // topUpResult.
            serviceException = e;
        }
        catch (Exception e) {
            exception = e;
        }
        
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected final void finishProgress(Void none) {
        try {
            super.finishProgress(none);
            
            //Set error text
            final String errorText = context.getString(R.string.error_failed_to_get_card_details);
            
            // The error branches chain no task, even when launchTopUpAccount is true.
            if (exception != null) {
                TestLog.error("", "Manage card details failed with Exception", exception);
                if (trackingName != null) {
                    OmnitureTracker.trackDetailed(context, trackingName, context.getString(R.string.prepay_smart_app_area), errorText);
                }
                PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, errorText, null, null, false);
                return;
            }
            
            if (serviceException != null) {
                TestLog.error("", "Manage card details failed with Service Exception", serviceException);
                if (trackingName != null) {
                    OmnitureTracker.trackDetailed(context, trackingName, context.getString(R.string.prepay_smart_app_area), errorText);
                }
                PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, errorText, null, null, false);
                return;
            }

            // A null result with no exception gives no feedback and starts no task.
            if (topUpResult != null) {
                //A negative status code means the card operation failed
                if (topUpResult.getStatusCode() < 0) {
                    TestLog.debug("", " Manage card details failure ");

                    String statusMessage = topUpResult.getMessage();
                    final String messageToDisplay;
                    // Example: status -2 with launchTopUpAccount true shows nothing and moves on
                    // to startTopUpAccountTask; with it false, the server message or errorText is
                    // shown and nothing is chained.
                    if (launchTopUpAccount) {
                        messageToDisplay = null;
                    } else {
                        if (statusMessage != null && statusMessage.length() > 0)
                            messageToDisplay = statusMessage;
                        else
                            messageToDisplay = errorText;
                        if (trackingName != null) {
                            OmnitureTracker.trackDetailed(context, trackingName, context.getString(R.string.prepay_smart_app_area), messageToDisplay);
                        }                        
                        
                        PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, messageToDisplay, null, null, false);
                    }                    
                    
                    if (launchTopUpAccount) {
                        startTopUpAccountTask();
                    }
                } else {
                    TestLog.debug("", " Manage card details success ");
                    // Dispatch is by the concrete context type, checked in this order; a context
                    // matching none of these gets no callback.
                    if (!launchTopUpAccount) {
                        if (context instanceof MyPaymentCardsActivity) {
                            // A successful delete on the payment cards screen is tracked and then
                            // chained to a TopUpAsyncTask instead of going to applyCardOperation;
                            // any other operation is applied directly on that screen.
                            if (cardOperation.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.DELETE_CARD.getOperationName())) {                                
                                OmnitureTracker.trackSection(context, context.getString(R.string.prepay_smart_app_area), context.getString(R.string.my_payment_card_screen_delete_card_success));
                                startTopUpTask();
                            }
                            else
                                ((MyPaymentCardsActivity)context).applyCardOperation(cardOperation);
                        } else if (context instanceof PrepayAddPaymentCardActivity) {
                            // On the add card screen only an add operation chains on; other
                            // operations do nothing.
                            if (cardOperation.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.ADD_CARD.getOperationName())) {                                
                                startTopUpTask();
                            }
                        } else if (context instanceof SavedPaymentCardsActivity) {
                            ((SavedPaymentCardsActivity)context).onManageCardResult(cardOperation);
                        } else if (context instanceof PrepayMakePaymentResultActivity) {
                            
                        }
                    } else {
                        // A successful result with launchTopUpAccount set goes straight to the
                        // account task without any screen callback.
                        startTopUpAccountTask();
                    }
                }
            }

        }
        catch (IllegalArgumentException e) {
            // Both catches behave the same: the failure is logged with no popup, so a chained task
            // that fails to start leaves the user without feedback.
            TestLog.error("", "Manage card result handling failed", e);
        }
        catch (Exception e) {
            TestLog.error("", "Manage card result handling failed", e);
        }
    }

    private void startTopUpTask() {
        // Only the account number is set, resolved from accountId; this local shadows the
        // requestParams field and leaves it untouched.
        TopUpRequestParamsDto requestParams = new TopUpRequestParamsDto();
        requestParams.setAccountNumber(AccountHelper.getAccountUcrn(context, accountId));
        
        // Runs under the ACCOUNT_SUMMARY journey with the card details loading text.
        topUpTask = new TopUpAsyncTask(context, context.getString(R.string.get_card_details_loading), topUpSvc, requestParams, accountId,
                PrepayManageTopupCardHelper.JourneyIdentifier.ACCOUNT_SUMMARY.getIdentifierName());
        topUpTask.execute();

    }

    private void startTopUpAccountTask() {
        // This cast requires an Activity. It is called from finishProgress, where a
        // ClassCastException is caught and logged, so no task would start. It uses the
        // constructor's requestParams, not the fresh ones built in startTopUpTask.
        TopUpAccountAsyncTask task = new TopUpAccountAsyncTask((Activity)context, accountId, requestParams, cardDetails, "Loading", topUpSvc);
        task.execute();
    }
    

}
