/*
 * Shows the meter readings gathered earlier for review and, once the user confirms, submits them
 * through a bound SubmitMeterReadSvc and routes to a popup or the next screen. onCreateActivity
 * loads the readings and flags from the launching intent. onStartActivity and onStopActivity bind
 * and unbind the service, and onResumeActivity rebuilds one table per reading. onClick starts
 * SubmitMeterReadTask, which calls the service and then, in finishProgress, chooses between a
 * failure toast or popup, an optional Nectar loyalty popup, or launching MeterReadResultActivity.
 * The service reference is set only by the connection callbacks, so submission depends on the bind
 * having completed.
 */
package com.lantenex.android.britishgas.meter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountSummaryLauncher;
import com.lantenex.android.britishgas.accounts.NectarAccountUtils;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;
import com.lantenex.android.britishgas.svc.impl.SubmitMeterReadSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.ArrayList;
import java.util.List;

public class MeterReadSummaryActivity extends BritishGasBaseActivity implements View.OnClickListener{
	
	/**
	 * Null when the "meter-readings" extra is absent, in which case onCreateActivity calls finish.
	 */
	private List<MeterReadStep> meterReadings;
	/**
	 * Holds the return value of bindService: true means the bind was requested, not that
	 * onServiceConnected has already set submitService.
	 */
	private boolean bound;
	/**
	 * Passed to submitMeterRead as its third argument. The initial true is always replaced in
	 * onCreateActivity by the "force-reading" extra, which defaults to false.
	 */
	private boolean acceptReadings = true;
	/**
	 * Forwarded unchanged to MeterReadResultActivity as "is_energy_smart".
	 */
	private boolean energySmart;
	
	/**
	 * Set and cleared only by serviceConnection, so it is null before the connection callback
	 * arrives and after a disconnect.
	 */
	private SubmitMeterReadSvc submitService;
	
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the binder from SubmitMeterReadSvcImpl to implement
			// SubmitMeterReadSvc; otherwise it throws ClassCastException.
			submitService = (SubmitMeterReadSvc) service;
			TestLog.debug("MeterReadSummaryActivity", "BOUND");
		}
		
        public final void onServiceDisconnected(ComponentName className) {
			submitService = null;
			TestLog.debug("MeterReadSummaryActivity", "DISCONNECTED");
		}
		
	};

	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.meter_read_summary);

		meterReadings = getIntent().getParcelableArrayListExtra("meter-readings");
		energySmart = getIntent().getBooleanExtra("is_energy_smart", false);
		acceptReadings = getIntent().getBooleanExtra("force-reading", false);
		
		// Without readings there is nothing to show or submit, so a failed submit is logged and
		// the screen closes. The per-step dump runs only when BritishGasApplication.isTesting() is
		// true.
		if(meterReadings == null) {
			TestLog.warning("MeterReadSummaryActivity", "Missing Meter Readings");
			MeterReadAnalytics.logSubmitResult(false);
			finish();
			return;
		} else if(BritishGasApplication.isTesting()) {
			for(MeterReadStep step: meterReadings) {
				TestLog.debug("MeterReadSummaryActivity", "Step: " + step.getReadType() + "  :  " + step.getReading());
			}
		}
	}

	@Override
	protected final void onStartActivity() {
		super.onStartActivity();

		TestLog.debug("MeterReadSummaryActivity", "BINDING TO METER READ SERVICE: ");
		
        Intent intent = new Intent(this, SubmitMeterReadSvcImpl.class);
    	intent.setAction("com.lantenex.android.britishgas.svc.SubmitMeterReadSvc");
        // Binding here and unbinding in onStopActivity pairs the two across each visible period.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected final void onStopActivity() {
		super.onStopActivity();

		TestLog.debug("MeterReadSummaryActivity", "UNBINDING FROM METER READ SERVICE: ");
		unbindService(serviceConnection);
	}
	
	@Override
	protected final void onResumeActivity()
	{
		TestLog.debug("MeterReadSummaryActivity"," On Resume of Meter Read Summary Activity");
		LayoutInflater inflator = getLayoutInflater(); 
		LinearLayout list = (LinearLayout) findViewById(R.id.list);
		// This runs on every resume and rebuilds everything from meterReadings, so clearing first
		// keeps tables from piling up.
		list.removeAllViews();

		boolean known = false;
		
		// Each step yields one table: a header, an Old row from MeterReadHelper for known types,
		// then a New row with the entered value. For example, an ELECTRIC_DAY step reading "01234"
		// gets the header "Electricity day", its previous reading labelled Old, then "01234"
		// labelled New.
		for(MeterReadStep step: meterReadings) {
			known = false;
			// Create Read Table Include
		    ViewGroup table = (ViewGroup) inflator.inflate(R.layout.meter_read_summary_table_inc, list, false);
		    
		    // Add Header Row
		    View header = inflator.inflate(R.layout.meter_read_header, table, false);
		    TextView headerText = (TextView)header.findViewById(R.id.reading);
		    ImageView headerImage = (ImageView) header.findViewById(R.id.image);
		    table.addView(header);
		    
		    // The table is attached before its rows are complete; rows added afterwards still
		    // appear because they go into the same ViewGroup.
		    list.addView(table);

		    // Any type without a case here, such as SMART, leaves known false. The header text and
		    // icon then stay as inflated and no Old row is added.
		    switch(step.getReadType()) {
		    case GAS:
		    	known = true;
		    	headerText.setText("Gas");
		    	headerImage.setImageResource(R.drawable.gas_icon);
		    	break;
		    case ELEC_SINGLE:
		    	known = true;
		    	headerText.setText("Electricity");
		    	headerImage.setImageResource(R.drawable.electricity_icon);
		    	break;
		    case ELECTRIC_DAY:
		    	known = true;
		    	headerText.setText("Electricity day");
		    	headerImage.setImageResource(R.drawable.electricity_icon);
		    	break;
		    case ELECTRIC_NIGHT:
		    	known = true;
		    	headerText.setText("Electricity night");
		    	headerImage.setImageResource(R.drawable.electricity_icon);
		    	break;
		    }
		    
		    if(known) {
		    	View oldRead = inflator.inflate(R.layout.meter_read_item, table, false);
		    	TextView oldQuantity = ((TextView)oldRead.findViewById(R.id.reading));
		    	oldQuantity.setText(MeterReadHelper.getOldReading(this, accountId, step));
		    	oldQuantity.setBackgroundResource(R.drawable.meter_read_old);
		     
		    	((TextView) oldRead.findViewById(R.id.imageAndText)).setText("Old");
		    	table.addView(oldRead);
		    	
		    }
	    	View newRead = inflator.inflate(R.layout.meter_read_item, table, false);
	    	((TextView) newRead.findViewById(R.id.reading)).setText(step.getReading());
	    	
	    	TextView newValue = ((TextView) newRead.findViewById(R.id.imageAndText));
	    	if(known) {
	    		newValue.setText("New");
	    	} else {
				// For unknown types the label gets no text, and all its compound drawables are
				// removed.
				newValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);  	    		
	    	}
	    	
	    	table.addView(newRead);		    
		   
		}

	}

	public void onClick(View view) {
		// Only the OK button submits; any other clicked view counts as cancel and closes the
		// screen. The tracking event is sent even when bound is false and no task starts.
		if(view.getId() == R.id.ok) {
			OmnitureTracker.trackEvent(view.getContext(), getString(R.string.submit_meter_read_confirmation), getString(R.string.submit_meter_read), getString(R.string.submit_meter_read_confirmation_event));
			if(bound) {
				// Passes the activity's own list, so the task submits the same step objects shown
				// on screen.
				new SubmitMeterReadTask(this, accountId, meterReadings, getString(R.string.submit_customer_meter_read_task_submitting)).execute();
			}
		} else {
			TestLog.debug("MeterReadAnalyticsHelper", "Cancel Meter Read");
			finish();
		}
		
	}
	
	/**
	 * doInBackground makes the service call and onPostExecute hands over to finishProgress. Values
	 * written during the call (accountNumber, result, error) are read there afterwards.
	 */
	private final class SubmitMeterReadTask extends ProgressDialogTask<Void, Void, Void> {
		/**
		 * Filled in submitReadings and later forwarded as "account_number" and to the Nectar
		 * popups.
		 */
		private String accountNumber="";
		/**
		 * Copy of the activity's accountId taken at construction; inside the task this field
		 * shadows the activity's one.
		 */
		private int accountId;
		private List<MeterReadStep> readings;
		private Context context;
		private Exception error;
		private SubmitMeterReadSvc.MeterReadResult result;
		
		public SubmitMeterReadTask(Context context, int accountId, List<MeterReadStep> readings, String progressMessage)
		{
			super(context, progressMessage);
			this.accountId = accountId;
			this.readings = readings;
			this.context = context;
		}
		
		@Override
		protected final Void doInBackground(Void... params) {
			return submitReadings();
		}
		
		@Override
		protected final void onPostExecute(Void unused) {
			finishProgress(unused);
		}
		
		private Void submitReadings() {
			TestLog.debug("MeterReadSummaryActivity", "Submit Meter Reading - Async Background Service Call");
			// Any exception, including a NullPointerException when submitService is not yet
			// connected, is stored in error and leaves result null.
			try {
				accountNumber = AccountHelper.getAccountNumber(context, accountId);
				result = submitService.submitMeterRead(accountNumber, readings, acceptReadings);
			} catch(Exception ex) {
				error = ex;
			}
			
			return null;
		}
		
		@Override
		protected final void finishProgress(Void unused) {
			super.finishProgress(unused);
			
			// A caught exception also leaves result null, so it produces this toast.
			if(result == null) {
				Toast.makeText(context, "Failed to submit meter reading", Toast.LENGTH_LONG).show();
				MeterReadAnalytics.logSubmitResult(false);
			} else if( error != null) {
				MeterReadAnalytics.logSubmitResult(false);
				TestLog.debug("MeterReadSummaryActivity", "Failed");
				
				String text = result == null ? null : result.getMessage();
				// Uses the server message when it is non-empty, and the fixed text otherwise.
				String errorMessage = text != null && text.length() > 0 ? text : "Meter read submit failed";
				
				MeterReadAnalytics.logSubmitResult(false);
				setResult(RESULT_FIRST_USER);
				PopupDialogs.showPopupWithIntent("British Gas", MeterReadSummaryActivity.this, errorMessage, null, MeterReadSummaryActivity.this, false);
			} else {
				MeterReadAnalytics.logSubmitResult(true);
				// NONE keeps the user on this screen with a popup; every other next action closes
				// it and opens the result screen.
				switch(result.getNextAction()) {
				case NONE:
					// Set before any popup, so the caller receives RESULT_FIRST_USER whichever
					// status branch follows.
					setResult(RESULT_FIRST_USER);
					switch(result.getStatus()) {
					
					// Each listed status shows the server message in a plain failure-titled popup.
					// Any other status falls to default, which is the Nectar path.
					case TOO_MANY_READINGS:
					case MISSING_METER_READ:
					case MISSING_FIELD:
					case INVALID_FIELD:
					case BACK_END_DOWN:
					case GCD_NO_ACCOUNTS:		
					case GCD_INVALID_ACCOUNTS:
					case OUT_OF_TOLLERANCE:
					case OUT_OF_TOLLERANCE_SECOND_READ:
					case UNSUPPORTED_JI_ACCOUNT:
					case ACCOUNT_BEING_CONVERTED_TO_JI:
					case GENERAL_FAILURE:
						PopupDialogs.showPopupWithIntent(getResources().getString(R.string.meter_reading_result_failure_pop_up_title),
								MeterReadSummaryActivity.this, result.getMessage(), null, MeterReadSummaryActivity.this, false);
						break;
						
					default:
						String loyalFlag;
						// Boolean.parseBoolean is true only for the text "true" in any letter
						// case. Any other resource value leads to the plain popup in the else
						// branch.
						if(Boolean.parseBoolean(getResources().getString(R.string.is_nectar_overlay_feature_on))){
							// A null loyalty flag skips every popup and only leaves the switch.
							loyalFlag = NectarAccountUtils.updateLoyaltyStatus(MeterReadSummaryActivity.this, AccountHelper.getAccountUcrn(MeterReadSummaryActivity.this, accountId));
							
							if(loyalFlag != null){
								
								// The cursor is closed on both exits below: before the early
								// return and after the loyal or not-loyal popup.
								Cursor cursor = AccountHelper.getAccountCursorWhere(MeterReadSummaryActivity.this, accountId);
								
								String message = "";
	
								SpannedString htmlMessage = new SpannedString(message);
								
								String popupTitle = null;
								
								boolean isMessageAvailable = false;
								
								// For this value the overview failure popup is shown and the method returns.
								if (loyalFlag.equalsIgnoreCase("LoyaltyStatusUnavailable")) {

									popupTitle = getString(R.string.nectar_popup_title_nectar_overview_failure);

									message = getString(R.string.nectar_popup_title_nectar_overview_failure_meterread_msg);
									PopupDialogs.showMeterReadPopup(MeterReadSummaryActivity.this, getResources().getString(R.string.meter_reading_result_failure_pop_up_title),
											result.getMessage(), popupTitle, new SpannedString(message), false, true, null, MeterReadSummaryActivity.this, false, accountNumber);
									if (cursor != null) {
										cursor.close();
									}
									
									// Returning skips the close at the end of this block, which is
									// why the cursor is closed just above.
									return;
					
								} else {

									//Check for Loyal and NotLoyal flags
									if (NectarAccountUtils.parseLoyalFlag(loyalFlag)) {

										TestLog.debug("MeterReadSummaryActivity", " ***** NECTAR_LOYALTY_STATUS : ");
										// hasSmartCard only chooses between the energy-smart and
										// non-energy-smart tracking strings. The popup title and
										// message depend on loyalty alone.
										if (AccountSummaryLauncher.hasSmartCard(cursor)) {
											OmnitureTracker.trackDetailText(MeterReadSummaryActivity.this, getResources().getString(R.string.nectar_points_collected_area),
													getResources().getString(R.string.nectar_points_smr_energy_smart_loyal));
										} else {
											OmnitureTracker.trackDetailText(MeterReadSummaryActivity.this, getResources().getString(R.string.nectar_points_collected_area),
													getResources().getString(R.string.nectar_points_smr_not_energy_smart_loyal));
										}
										
										// Set the Popup message for Loyal Flag accounts
										popupTitle = getString(R.string.nectar_popup_title_nectar_loyal);
										// Loaded by key through ContentHelper; its line breaks are
										// converted to HTML below before display.
										message = ContentHelper.getRawValue(MeterReadSummaryActivity.this, ContentHelper.Key.NectarSmrLoyalMessage);
										

									} else {

										TestLog.debug("MeterReadSummaryActivity", " ***** NECTAR_NOT_LOYALTY_STATUS : ");
										
										if (AccountSummaryLauncher.hasSmartCard(cursor)) {
											OmnitureTracker.trackDetailText(MeterReadSummaryActivity.this, getResources().getString(R.string.nectar_points_collected_area),
													getResources().getString(R.string.nectar_points_smr_energy_smart_not_loyal));
										} else {
											OmnitureTracker.trackDetailText(MeterReadSummaryActivity.this, getResources().getString(R.string.nectar_points_collected_area),
													getResources().getString(R.string.nectar_points_smr_not_energy_smart_not_loyal));
										}
										
										// Set the Popup message for NotLoyal Flag accounts
										popupTitle = getString(R.string.nectar_popup_title_nectar_not_loyal);
										message = ContentHelper.getRawValue(MeterReadSummaryActivity.this, ContentHelper.Key.NectarSmrNotLoyalMessage);
									}
									
									// A null result from toHtmlLineBreaks leaves
									// isMessageAvailable false, so the plain popup with the server
									// message is shown instead.
									if(NectarAccountUtils.toHtmlLineBreaks(message) != null) {
										htmlMessage = new SpannedString(Html.fromHtml(NectarAccountUtils.toHtmlLineBreaks(message)));
										isMessageAvailable = true;
									}
									
									if(isMessageAvailable){
										PopupDialogs.showMeterReadPopup(MeterReadSummaryActivity.this, getResources().getString(R.string.meter_reading_result_failure_pop_up_title),
												result.getMessage(), popupTitle , htmlMessage, false, true, null, MeterReadSummaryActivity.this, false, accountNumber);
									} else {
										PopupDialogs.showPopupWithIntent(getResources().getString(R.string.meter_reading_result_failure_pop_up_title),
												MeterReadSummaryActivity.this, result.getMessage(), null, MeterReadSummaryActivity.this, false);
									}
								}
								if (cursor != null) {
									cursor.close();
								}
							}
							// Leaves the status switch once the Nectar path is done; the break
							// that follows the status switch then leaves the next-action switch.
							break;
							
						} else {
							PopupDialogs.showPopupWithIntent(getResources().getString(R.string.meter_reading_result_failure_pop_up_title),
								MeterReadSummaryActivity.this, result.getMessage(), null, MeterReadSummaryActivity.this, false);
						}
					}
					break;
					
				
				default:
					// finish() only marks this screen to close, so the method goes on to build and
					// start the result screen.
					setResult(RESULT_FIRST_USER);
					finish();

					Intent intent = new Intent(MeterReadSummaryActivity.this, MeterReadResultActivity.class);

					// Copies every extra from the launching intent, such as "meter-readings" and
					// "force-reading", then adds or overwrites the ones below.
					intent.putExtras(getIntent());
					intent.putExtra("account.id", accountId);
					intent.putExtra("meter-read-result", result);
					intent.putExtra("is_energy_smart", energySmart);
					intent.putExtra("account_number", accountNumber);
					// The cast holds because meterReadings came from getParcelableArrayListExtra,
					// which returns an ArrayList.
					intent.putParcelableArrayListExtra("meter-read-type", (ArrayList) meterReadings);
					MeterReadSummaryActivity.this.startActivity(intent);
					break;
				}
			}
		}
	}
}
