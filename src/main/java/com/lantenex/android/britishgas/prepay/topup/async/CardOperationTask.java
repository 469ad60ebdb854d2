/*
 * Runs a card top-up request on a background thread, first recovering stored OAuth tokens from
 * shared preferences and decrypting them with keys held by CryptoHelper, then reports the outcome
 * when the progress phase finishes. doInBackground stores either the service's VendResult or the
 * thrown exception in fields, and finishProgress reads those fields afterwards, so the fields are
 * the only channel between the two phases. Failures show a generic error popup and may be tracked
 * under trackingName, while a successful result is handed back to the calling screen.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.SavedPaymentCardsActivity;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.CardDetailsSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/** Provides an async task used to submit card details with the stored access token
 */
public final class CardOperationTask extends ProgressDialogTask<Void, Void, Void> {
    private CardDetailsSvc cardDetailsSvc;
    private Context context;
    /**
     * Used here only to tell the saved cards screen which operation finished; the service call
     * itself takes cardDetails and the token.
     */
    private String cardOperation;
    /**
     * Set by the background phase; stays null if submitCardTopUp throws, or if token recovery
     * throws something outside the crypto exception list, since the submit is then skipped.
     */
    private VendResult topUpResult;
    /**
     * Exactly one of serviceException, exception or topUpResult is set per run, because the
     * catches below are exclusive.
     */
    private ServiceException serviceException;
    private Exception exception;
    private CardDetailsSessionTopUp cardDetails;
    private int accountId;
    /**
     * When true, a failed status is neither tracked nor shown; the constructor starts it as false.
     */
    private boolean suppressErrors;
    private TopUpRequestParamsDto requestParams;
    private String trackingName;
    /**
     * Starts as the constructor argument and is replaced only when a decryption below succeeds, so
     * that value is what the service gets if no stored token can be read.
     */
    private String accessToken;
	private CryptoHelper cryptoHelper;
	private SharedPreferences prefs;
	private String refreshToken;
	
    /**
     * ctx serves as the progress dialog owner and also as the source of string resources,
     * preferences and the success callback target.
     */
    public CardOperationTask(Context ctx, String progressMessage, CardDetailsSvc cardDetailsSvc, String cardOperation, CardDetailsSessionTopUp cardDetails,
            int accountId, String trackingName, String accessToken) {
        super(ctx, progressMessage);
        context = ctx;
        this.cardDetailsSvc = cardDetailsSvc;
        this.cardOperation = cardOperation;
        this.cardDetails = cardDetails;
        this.accountId = accountId;
        this.suppressErrors = false;
        this.requestParams = null;
        this.trackingName = trackingName;
        this.accessToken = accessToken;
    }
    
    /** {@inheritDoc} */
    @Override
    protected final Void doInBackground(Void... params)
    {
        // Always returns null; the outcome travels through fields that finishProgress reads.
        return loadCardDetails();
    }

    private Void loadCardDetails() {
    	
    	// This outer try also catches runtime failures raised during token recovery, and in that
    	// case the submit below never runs.
    	try {
    		
    		// Try to recover the stored OAuth tokens before submitting the request
        	try {

            	PreferencesHelper.getInstance();
            	// Get the shared preferences
            	prefs = PreferencesHelper.getPreferences(context, context.getString(R.string.uaa_token));  
            	// Get an instance of the CryptoHelper
            	cryptoHelper = CryptoHelper.getInstance();
            	// Get and decrypt the access and refresh tokens (depending on Android SDK version)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                	// Both key aliases must exist to decrypt the tokens
                	if ((cryptoHelper.hasAlias("uaaAccess")) && (cryptoHelper.hasAlias("uaaRefresh"))) {
                		// Get the key for the access token
                		SecretKey aesKey = cryptoHelper.getOrCreateAesKey("uaaAccess");
                    	// Decrypt the access token with its stored IV
                	    accessToken = CryptoHelper.decryptAesGcm(aesKey, prefs.getString(context.getString(R.string.uaa_access_token),""), prefs.getString(context.getString(R.string.uaa_access_token_iv),""));
                	    
                		// Get the key for the refresh token
                        aesKey = cryptoHelper.getOrCreateAesKey("uaaRefresh");
                    	// Decrypt the refresh token with its stored IV
                        refreshToken = CryptoHelper.decryptAesGcm(aesKey, prefs.getString(context.getString(R.string.uaa_refresh_token),""), prefs.getString(context.getString(R.string.uaa_refresh_token_iv),""));
              	    }
                } else {
                	// Pre-M path: ECB mode needs no IV, so only the ciphertexts and the
                	// RSA-wrapped AES key are read.
                	if (cryptoHelper.hasAlias("uaaRSAAccessRefresh")) {
                        // Use the private key to decrypt the stored random AES key
                		SecretKey aesKey = CryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"), prefs.getString(context.getString(R.string.uaa_random_aes),""));
                		
                		// Decrypt the encrypted tokens
                        accessToken = CryptoHelper.decryptAesEcb( aesKey, prefs.getString(context.getString(R.string.uaa_access_token),""));            		
                		// Unwraps the same stored value with the same private key, so the refresh
                		// token is decrypted with the same AES key as the access token.
                		aesKey = CryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"), prefs.getString(context.getString(R.string.uaa_random_aes),""));
	               	    refreshToken = CryptoHelper.decryptAesEcb( aesKey, prefs.getString(context.getString(R.string.uaa_refresh_token),""));
	                
                	}
                }
        	} catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {
				// Stack traces are printed only when isTesting() is true; otherwise the failure is
				// silent and the request goes ahead.
				if (BritishGasApplication.isTesting()) { e.printStackTrace(); }
			}
    		
    		// Runs after any caught crypto failure too, sending accessToken as it stands at that
    		// point.
    		topUpResult = cardDetailsSvc.submitCardTopUp(cardDetails, accessToken);
    	} catch (ServiceException e) {
    		// ServiceException is kept apart from other exceptions only for its own log message;
    		// both lead to the same popup.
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
            // The superclass hook runs before any popup or callback; if it throws, the catches at
            // the end log it and no result is reported.
            super.finishProgress(none);
            
            //Set error text
            final String errorText = context.getString(R.string.error_failed_to_get_card_details);
            
            // An Exception is reported ahead of a ServiceException, and each branch returns so at
            // most one popup appears.
            if (exception != null)
            {
                TestLog.error("", "Manage card details failed with Exception", exception);
                // Tracking happens only when a tracking name was supplied; the popup is shown
                // either way.
                if (trackingName != null) {
                    OmnitureTracker.trackDetailed(context, trackingName, context.getString(R.string.prepay_smart_app_area), errorText);
                }
                PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, errorText, null, null, false);
                return;
            }
            
            if (serviceException != null)
            {
                TestLog.error("", "Manage card details failed with Service Exception", serviceException);
                if (trackingName != null) {
                    OmnitureTracker.trackDetailed(context, trackingName, context.getString(R.string.prepay_smart_app_area), errorText);
                }
                PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, errorText, null, null, false);
                return;
            }

            // A null result with no exception gives no feedback at all. Status 0 counts as
            // success: for example -1 shows the error, while 0 or 5 takes the success branch.
            if (topUpResult != null)
            {
                //A negative status code means the card operation failed
                if (topUpResult.getStatusCode() < 0)
                {
                    TestLog.debug("", " Manage card details failure ");

                    String statusMessage = topUpResult.getMessage();
                    final String messageToDisplay;
                    if (suppressErrors) {
                        messageToDisplay = null;
                    } else {
                        // Example: a null or "" message falls back to errorText, while a non-empty
                        // server message is shown and tracked as is.
                        if (statusMessage != null && statusMessage.length() > 0)
                            messageToDisplay = statusMessage;
                        else
                            messageToDisplay = errorText;
                        if (trackingName != null) {
                            OmnitureTracker.trackDetailed(context, trackingName, context.getString(R.string.prepay_smart_app_area), messageToDisplay);
                        }                        
                        
                        // The same chosen text is used for tracking and for the popup.
                        PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, messageToDisplay, null, null, false);
                    }                
                }
                else
                {
                    // Only SavedPaymentCardsActivity is told of success, and it receives
                    // cardOperation. Any other context gets no callback.
                    TestLog.debug("", " Manage card details success ");
                    //Let the saved cards screen handle the result
                    if (context instanceof SavedPaymentCardsActivity) {
                        ((SavedPaymentCardsActivity)context).onManageCardResult(cardOperation);
                    }
                }
            }

        }
        catch (IllegalArgumentException e) {
            // Both catches behave the same: the failure is logged and no popup is shown.
            TestLog.error("", "Manage card result handling failed", e);
        }
        catch (Exception e) {
            TestLog.error("", "Manage card result handling failed", e);
        }
    }
}
