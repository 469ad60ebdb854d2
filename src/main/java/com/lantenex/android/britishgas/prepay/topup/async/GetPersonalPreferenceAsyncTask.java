/*
 * Looks up the prepay top-up preferences for an account number and smart card off the main thread,
 * then opens PrepayPersonalPreferenceActivity or shows an error popup. fetchPersonalPreference
 * stores the VendTransactionDetails, or the exception it caught, in fields. finishProgress checks
 * the exceptions first, then maps the result's numeric status through Status.fromCode. If no
 * exception occurred and the current activity is itself PrepayPersonalPreferenceActivity, it is
 * finished, so a fresh details screen replaces it rather than stacking on it.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.app.Activity;
import android.content.Intent;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.PrepayPersonalPreferenceActivity;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionDetails;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

public final class GetPersonalPreferenceAsyncTask extends ProgressDialogTask<Void, Void, Void> {

	public enum Status {
		SUCCESS(1000), GENERAL_FAILURE(-1000), GET_EMAIL_PREFERENCE_FAILURE(-5001), GET_SMS_PREFERENCE_FAILURE(-5002), GET_METER_FREQUENCY_FAILURE(
				-5003), MOBILE_NUMBER_FAILURE(-5004);

		int code;

		Status(int code) {
			this.code = code;
		}

		/**
		 * Linear search over the constants; an unknown code such as 42 falls back to
		 * GENERAL_FAILURE.
		 */
		public static Status fromCode(int statusCode) {
			Status status = GENERAL_FAILURE;
			Status[] values = values();
			for (Status value : values) {
				if (value.code == statusCode) {
					status = value;
					break;
				}
			}
			return status;
		}

	}

	private TopUpSvc prepaySvc;

	private int accountId;

	private String smartCardNumber;

	private String accountNumber;

	private Activity activity;

	private ServiceException serviceException;

	private Exception exception;

	private VendTransactionDetails preference;

	public GetPersonalPreferenceAsyncTask(Activity activity, String loadingMessage, TopUpSvc prepaySvc, String accountNumber,
			String smartCardNumber, int accountId) {
		super(activity, loadingMessage);
		this.activity = activity;
		this.prepaySvc = prepaySvc;
		this.accountId = accountId;
		this.accountNumber = accountNumber;
		this.smartCardNumber = smartCardNumber;
	}

	@Override
	protected Void doInBackground(Void... parms) {
		return fetchPersonalPreference();
	}

	private Void fetchPersonalPreference() {
		try {
			// ServiceException goes to serviceException and anything else to exception, so
			// finishProgress can log them under different messages.
			preference = prepaySvc.lookupTopUp(accountNumber, smartCardNumber);
		} catch (ServiceException e) {
			serviceException = e;
		} catch (Exception e) {
			exception = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void parms) {
		finishProgress(parms);
	}

	@Override
	protected void finishProgress(Void result) {
		try {
			super.finishProgress(result);
			String errorMessage = activity.getString(R.string.error_failed_to_get_personal_preference);

			if (exception != null) {
				TestLog.error("", "Get prepay personal preference failed with Exception", exception);
				PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, errorMessage, null, null,
						false);
				return;
			} else if (serviceException != null) {
				TestLog.error("", "Get prepay personal preference failed with Service Exception", serviceException);
				PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, errorMessage, null, null,
						false);
				return;
			}

			final Activity context = this.activity;

			if (context instanceof PrepayPersonalPreferenceActivity) {
				// Finish the current activity(PrepayPersonalPreferenceActivity)
				// because
				// we are going to show the details again
				context.finish();
			}

			// A null result with no exception shows nothing, although an open preference screen
			// has already been finished above.
			if (preference == null) {
				return;
			}
			Status status = Status.fromCode(preference.getStatus());
			switch (status) {
			case SUCCESS:
			// MOBILE_NUMBER_FAILURE (-5004) opens the screen just as SUCCESS does; every other
			// status, including GENERAL_FAILURE, goes to the error branch.
			case MOBILE_NUMBER_FAILURE:
				Intent myPersonalPreferenceIntent = new Intent(context, PrepayPersonalPreferenceActivity.class);
				myPersonalPreferenceIntent.putExtra("account.id", accountId);
				myPersonalPreferenceIntent.putExtra("smart.card.number.intent.param", smartCardNumber);
				// Request code 2 is what the caller's onActivityResult receives for this screen.
				context.startActivityForResult(myPersonalPreferenceIntent, 2);
				break;
			default:
				// The error text is read from the result's account-number field; null or empty
				// text falls back to the generic message.
				String errorDesc = preference.getAccountNumber();
				if (errorDesc == null || errorDesc.length() <= 0) {
					errorDesc = errorMessage;
				}
				// The failure is tracked with the same text that the popup then shows.
				OmnitureTracker.trackDetailed(activity, activity.getString(R.string.account_summary_my_preference_failure),
						activity.getString(R.string.account_summary), errorDesc);
				PopupDialogs.showPopupWithIntent(
						context.getString(R.string.popup_error_title_generic),
						context, errorDesc, null, null, false);
			}
		} catch (IllegalArgumentException ex) {
			// ignored
		} catch (Exception ex) {
			// ignored
		}
	}
}
