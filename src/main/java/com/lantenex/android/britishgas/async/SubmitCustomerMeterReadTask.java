/*
 * Submits the meter readings held in a list of journey steps on a background thread and reports
 * the outcome on the UI thread. submitReading publishes a progress message, logs in again with
 * stored credentials when the first step's account is residential, then calls
 * SubmitReadingService. It stores the returned status in submitResult. onPostExecute reads that
 * field after the background work completes to choose between a cancelled alert, a no-result
 * alert, an error toast that saves the readings and finishes the activity, or popups driven by the
 * status code.
 */
package com.lantenex.android.britishgas.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.meterread.MeterReadJourneyBuilder;
import com.lantenex.android.britishgas.meterread.MeterReadJourneyStep;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.SubmitReadingService;
import com.lantenex.android.britishgas.service.WebserviceCallStatus;
import com.lantenex.android.britishgas.svc.login.OamLoginCallable;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.List;

public class SubmitCustomerMeterReadTask extends BritishGasAsyncTask {

	/**
	 * Must hold at least one step, because the login check reads the first one. The same list is
	 * saved locally when the submission returns an error.
	 */
	private List<MeterReadJourneyStep> journeySteps;
	private Activity callerActivity;
	/**
	 * Stays null when the task was cancelled before submitting, the login failed, or any exception
	 * was thrown.
	 */
	private WebserviceCallStatus submitResult;
	/**
	 * Set to TRUE when the warning status is shown to the user.
	 */
	private Boolean warningShown;
	
	@Override
	protected Object doInBackground(final Object... params) {
		return submitReading();
	}
	
	/**
	 * Shows the outcome of the meter read submission.
	 */
	@Override
	protected void onPostExecute(final Object o) {
		// The cast holds because doInBackground always returns null.
		super.onPostExecute((Void)o);
		
		dismissProgressDialog();

		final Activity activity = getActivity();

		if (isCancelled()) {
			// 'Task cancelled' message. (Only an Alert is possible here)
			try {
				showAlert(activity.getString(R.string.submit_customer_meter_read_task_fail_dialog_title),
						activity.getString(R.string.submit_customer_meter_read_task_fail_dialog_msg_cancelled),
						activity.getString(android.R.string.ok));
			} catch (Exception e) {
				TestLog.warning("SubmitCustomerMeterReadTask", "Creating 'cancelled task' Alert failed" + e);
			}
		} else if (submitResult == null) {
			// no result was returned
			showAlert(activity.getString(R.string.submit_customer_meter_read_task_fail_dialog_title),
					activity.getString(R.string.submit_customer_meter_read_task_fail_dialog_msg),
					activity.getString(android.R.string.ok));
		} else if (submitResult.isError()) {
			// On an error status the readings are saved via MeterReadJourneyBuilder. The activity
			// then finishes with result code 1 so its caller can tell this outcome apart.
			final String errorMessage = getAppContext().getString(R.string.meter_read_submit_toast);
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			
			MeterReadJourneyBuilder.saveMeterReads(activity, journeySteps);
			
			getActivity().setResult(1);
			getActivity().finish();
		} else {
		// Handle submission result
		switch (submitResult.getStatusCode()) {
		// These codes fall through to the shared message handling after the switch. The warning
		// code shows an alert and returns. Every other code shows an error popup and returns,
		// using the status error text when present and a generic unrecoverable-failure string
		// otherwise.
		case -1112:
		case -1111:
		case -1107:
		case -1102:
		case -1101:
			// handled below
			break;
		case -1110: {
			warningShown = Boolean.TRUE;
			showAlert(activity.getString(R.string.submit_customer_meter_read_task_fail_dialog_warn), submitResult.getErrorText(),
					activity.getString(android.R.string.ok));
			return;
		}
		default: {
				WebserviceCallStatus wcs = submitResult;
				
				final String msg = "Non Correctable Error ]" + wcs.getErrorText() + "[ display dialog and return to Main";
				TestLog.debug("SubmitCustomerMeterReadTask", msg);
				
				String generalMsg = activity.getString(R.string.submit_customer_meter_read_unrecoverable_fail);
				
				// Show an error popup
				if( wcs.getErrorText() != null ) {
					PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic),
							activity, wcs.getErrorText());
				} else {
					PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic),
							activity, generalMsg);
				}
			return;
		}
			}

			// Reached only for the five codes that break out of the switch.
			WebserviceCallStatus wcs = submitResult;	
			final Context context = getActivity();
			String message;
			if (wcs.isError() && (wcs.getMessageText() == null
							|| wcs.getMessageText().length() == 0)) {
				context.startActivity(null);
			} else {
				// Warning text takes priority, then error text for a successful status, then
				// message text. For example, a successful status with no warning shows its error
				// text, and if that is null the no_network string is shown instead.
				if( wcs.hasWarning() ) {
					message = wcs.getWarningText();
				} else if( wcs.isSuccessful() ) {
					message = wcs.getErrorText();
				} else {
					message = wcs.getMessageText();
				}
				
				if (message == null) {
					message = context.getString(R.string.no_network);
				}

				PopupDialogs.showIntentPopup(context, message, null, null);
			}
		}
	}

	@Override
	protected void onProgressUpdate(final Object... values) {
		// The background thread always publishes a String[], so the cast holds. The first element
		// becomes the dialog message, and show() displays the progress dialog the base class
		// created.
		super.onProgressUpdate((String[]) values);
		final ProgressDialog progressDialog = getProgressDialog();
		progressDialog.setMessage(((String[]) values)[0]);
		progressDialog.show();
	}

	public SubmitCustomerMeterReadTask(final BritishGasBaseActivity activity, final List<MeterReadJourneyStep> journeySteps, Boolean warningShown) {
		super(activity);
		// The activity must be a BritishGasBaseActivity, because submitReading casts getActivity()
		// to that type.
		this.callerActivity = activity;
		this.journeySteps = journeySteps;
		this.warningShown = warningShown;
	}

	private Void submitReading() {
		submitResult = null;

		try {
			// Skips the login and submission entirely when the task was cancelled first, leaving
			// submitResult null.
			if (!isCancelled()) { // Shouldn't continue if we should have
									// already been cancelled
				final BritishGasBaseActivity baseActivity = (BritishGasBaseActivity) getActivity();

				publishProgress(new String[] { baseActivity.getString(R.string.submit_customer_meter_read_task_submitting) });
				
				// Log in again before submitting when the account type requires it
				if (journeySteps.get(0).accountType.isResidential()) {
					// Grab username and password...
					final String password = PropertiesHelper.getProperty(Cursors.Properties.Values.PASSWORD, "");
					final String username = PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, "");

					final OamLoginCallable oamLoginTask = new OamLoginCallable(getApplication(), username,
							password, false, false, false, true, false, false);
					try {
						// The login runs synchronously on this background thread and must succeed
						// before the reading is sent. A failure becomes a ServiceException, with
						// the stack trace printed only in testing builds.
						oamLoginTask.call();

					} catch (final Exception ex) {
						if (BritishGasApplication.isTesting()) {
							TestLog.error("SubmitCustomerMeterReadTask", "Failed to submit meter read (login failed)",ex);
							ex.printStackTrace();
						}
						// Login failed
						throw new ServiceException("Failed to login while submitting meter read.");
					}
				}

				submitResult = new SubmitReadingService(getApplication()).submitReading(baseActivity, journeySteps);
				
			}
		} catch (final ServiceException se) {
		} catch (final Exception e) {
			
			// Any other failure finishes the activity, and submitResult stays null.
			getActivity().finish();
		}
		
		// The outcome travels through submitResult, not through this return value.
		return null;
	}

}
