/*
 * Fetches gift top-up account details for a request on a background thread and, when the progress
 * phase finishes, either shows an error popup or opens the gift top-up details screen for a
 * result. The background phase stores the service result or the thrown exception in fields, and
 * finishProgress reads them. Error tracking is tagged with a meter lookup failure name chosen by
 * whether the request is recurring.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupAccountDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupDetailsRequestDto;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopUpDetailsActivity;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.GiftTopupSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

/** Provides an async task used to get gift topup account information
 * for any gift top up
 */
public final class GiftTopupAccountTask extends ProgressDialogTask<Void, Void, Void> {
    private GiftTopupSvc giftTopupSvc;
    /**
     * Used for strings, popups, tracking and startActivityForResult, which needs an Activity
     * rather than a plain Context.
     */
    private Activity activity;
    private GiftTopupAccountDetailsDto accountDetails;
    private ServiceException serviceException;
    private Exception exception;
    private GiftTopupDetailsRequestDto requestDto;
    private int accountId;
    /**
     * Set in finishProgress before any branch, because every error path uses it as the tracking
     * name.
     */
    private String meterErrorText;

    public GiftTopupAccountTask(Context ctx, String progressMessage, GiftTopupSvc giftTopupSvc,
            GiftTopupDetailsRequestDto requestDto, int accountId) {
        super(ctx, progressMessage);
        // A non-Activity context throws ClassCastException here, when the task is created.
        this.activity = (Activity) ctx;
        this.giftTopupSvc = giftTopupSvc;
        this.requestDto = requestDto;
        this.accountId = accountId;
    }


    
    /** {@inheritDoc} */
    @Override
    protected final Void doInBackground(Void... params)
    {
        // Returns null; the outcome is read from fields by finishProgress.
        return loadAccountDetails();
    }

    private Void loadAccountDetails() {
    	
    	try {
    		// If either exception is caught, accountDetails stays null and finishProgress reports
    		// the exception instead.
    		accountDetails = giftTopupSvc.getGiftTopupAccountDetails(requestDto);    		
		} catch (ServiceException e) {
			serviceException = e;
		} catch (Exception e) {
			exception = e;
		}
		
		return null;
	}


    /** {@inheritDoc} */
    @Override
    protected final void finishProgress(Void none)
    {
        try
        {
            // If this or anything below throws, the empty catch blocks at the end discard it
            // without logging or a popup.
            super.finishProgress(none);
            
            //Set error text
            if (requestDto.isRecurring()) {
                meterErrorText = activity.getString(R.string.gift_topup_screen_find_meter_failure);
            } else {                                
                meterErrorText = activity.getString(R.string.gift_recipient_details_screen_find_meter_failure); 
            }
            final String errorText = activity.getString(R.string.error_failed_to_get_gift_top_up_account_details);
            
            // Exception takes precedence over ServiceException, and each branch returns after one
            // popup.
            if (exception != null)
            {
                TestLog.error("", "Get gift top up account details failed with Exception", exception);
                OmnitureTracker.trackDetailed(activity, meterErrorText,
                        activity.getString(R.string.prepay_smart_app_area), errorText);
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, errorText, null, null, false);
                return;
            }
            
            if (serviceException != null)
            {
                TestLog.error("", "Get gift top up account details failed with Service Exception", serviceException);
                OmnitureTracker.trackDetailed(activity, meterErrorText,
                        activity.getString(R.string.prepay_smart_app_area), errorText);
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, errorText, null, null, false);
                return;
            }


            // A null result with no exception shows nothing and opens no screen.
            if (accountDetails != null)
            {
                //A negative status code means the details could not be fetched
                if (accountDetails.getType() < 0)
                {
                    TestLog.debug("GiftTopupGetDetailsAsyncTask", " Get gift top up details failed ");

                    // On failure the reference field carries the server message; for example a
                    // type of -1 with a null or "" reference shows errorText instead.
                    String statusMessage = accountDetails.getReference();
                    final String messageToDisplay;
                    if (statusMessage != null && statusMessage.length() > 0)
                    {
                        messageToDisplay = statusMessage;
                    }
                    else
                    {
                        messageToDisplay = errorText;
                    }
                    OmnitureTracker.trackDetailed(activity, meterErrorText,
                            activity.getString(R.string.prepay_smart_app_area), messageToDisplay);
                    PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, messageToDisplay, null, null, false);
                }
                else
                {
                    TestLog.debug("GiftTopupGetDetailsAsyncTask", " Get gift top up details success ");

                    // Success opens the details screen with the account id, the request amount
                    // under the "fuelTypeIntentParam" extra, and the whole details object.
                    Intent giftCardDetailsIntent = new Intent(activity, GiftTopUpDetailsActivity.class);
                    giftCardDetailsIntent.putExtra("account.id", accountId);
                    giftCardDetailsIntent.putExtra("fuelTypeIntentParam", requestDto.getAmount());
                    giftCardDetailsIntent.putExtra("accountDetailsDtoIntentParam", accountDetails);                
                    // Request code 2 is the value this activity's onActivityResult receives when
                    // the details screen returns.
                    activity.startActivityForResult(giftCardDetailsIntent, 2);
                }
            }

        }
        catch (IllegalArgumentException e) {}
        catch (Exception e) {}
    }
}
