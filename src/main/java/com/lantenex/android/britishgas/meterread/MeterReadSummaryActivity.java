/*
 * Shows the readings held in the static MeterReadingActivity.journey, grouped by meter, and
 * submits them when the OK button is clicked. While the activity is started it stays bound to the
 * meter read service, and the connection callbacks keep the binder in meterReadService. Each
 * resume clears the list and rebuilds it from the journey's steps, so the screen reflects any
 * change made on the reading screens. Submission passes the whole step list to
 * SubmitCustomerMeterReadTask and picks its third argument by whether the first step's account is
 * residential.
 */
package com.lantenex.android.britishgas.meterread;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.SubmitCustomerMeterReadTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;
import com.lantenex.android.britishgas.svc.impl.SubmitMeterReadSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;

/**
 * The Activity used to display meter read summary information
 * 
 */

public class MeterReadSummaryActivity extends BritishGasBaseActivity implements View.OnClickListener {
	private static String TAG = MeterReadSummaryActivity.class.getSimpleName();

	/**
	 * Set only by the connection callbacks, so it stays null until the service connects and
	 * becomes null again after a disconnect.
	 */
	protected SubmitMeterReadSvc meterReadService;
	/**
	 * Holds what bindService reported when the activity was started.
	 */
	protected boolean bound = false;
	
	@Override
	protected final void onStartActivity() {
		super.onStartActivity();
		// Bind to the meter read service
		TestLog.debug(TAG, "BINDING TO METER READ SERVICE: ");
		Intent intent = new Intent(this, SubmitMeterReadSvcImpl.class);
		intent.setAction("com.lantenex.android.britishgas.svc.SubmitMeterReadSvc");
		// BIND_AUTO_CREATE creates the service if it is not already running; the binding is
		// released in onStopActivity.
		bound = this.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected final void onStopActivity() {
		super.onStopActivity();
		// Unbind from the service
		TestLog.debug(TAG, "UNBINDING FROM METER READ SERVICE: ");
		// Pairs with the bindService call in onStartActivity.
		this.unbindService(connection);
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is the meter read service itself
			meterReadService = (SubmitMeterReadSvc) service;
			TestLog.debug(TAG, "BOUND");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Drops the reference when the connection is lost, so a dead binder is not kept.
			meterReadService = null;
			TestLog.debug(TAG, "DISCONNECTED");
		}
	};
	
	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.meter_read_summary);
	}

	@Override
	protected final void onResumeActivity() {
		OmnitureTracker.trackEvent(this, getString(R.string.submit_meter_read_confirmation), getString(R.string.submit_meter_read),
				getString(R.string.submit_meter_read_confirmation_event));

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout list = (LinearLayout) findViewById(R.id.list);
		// Cleared first because this runs on every resume and would otherwise append duplicate
		// rows.
		list.removeAllViews();

		ViewGroup section = null;
		// Zero means no section has been started yet, which forces a header for the first step.
		int lastVersion = 0;

		for (MeterReadJourneyStep s : MeterReadingActivity.journey.steps) {
			// A new section with a header starts whenever the version changes: steps with versions
			// 1, 1, 2 give two sections, the first holding two readings.
			if (lastVersion == 0 || lastVersion != s.version) {
				section = (ViewGroup) inflater.inflate(R.layout.meter_read_summary_table_inc, list, false);
				View headerTable = inflater.inflate(R.layout.meter_read_header, section, false);

				TextView reading = (TextView) headerTable.findViewById(R.id.reading);
				reading.setText(s.accountType.getName());
				ImageView image = (ImageView) headerTable.findViewById(R.id.image);
				if (s.accountType.isGas()) {
					image.setImageResource(R.drawable.gas_icon);
				} else {
					image.setImageResource(R.drawable.electricity_icon);
				}

				section.addView(headerTable);
				list.addView(section);
				lastVersion = s.version;
			}

			// For a qualifying single residential step, the previous reading is shown on its own
			// "Old" row above the entered one.
			if (needsOldReadingRow(s)) {
				View oldRow = inflater.inflate(R.layout.meter_read_item, section, false);
				TextView reading = (TextView) oldRow.findViewById(R.id.reading);
				reading.setText(s.reading);
				reading.setBackgroundResource(R.drawable.meter_read_old);
				((TextView) oldRow.findViewById(R.id.imageAndText)).setText("Old");
				if (section != null) {
					section.addView(oldRow);
				}
			}

			// Every step gets a row for its entered reading, labelled "New" next to an old row and
			// otherwise showing the step's icon.
			View newRow = inflater.inflate(R.layout.meter_read_item, section, false);
			((TextView) newRow.findViewById(R.id.reading)).setText(s.enteredReading);
			TextView image = (TextView) newRow.findViewById(R.id.imageAndText);
			if (needsOldReadingRow(s)) {
				image.setText("New");
			} else {
				image.setCompoundDrawablesWithIntrinsicBounds(s.iconResId, 0, 0, 0);
			}

			if (section != null) {
				section.addView(newRow);
			}
		}
	}

	/**
	 * Only the account type comes from s; the reading checked is step 0's. Example: one
	 * residential step whose previous reading "01234" parses to 1234 gets Old and New rows, while
	 * a previous reading of "0000" gets none.
	 */
	private static boolean needsOldReadingRow(final MeterReadJourneyStep s) {
		return !s.accountType.isBusiness()
				&& MeterReadingActivity.journey.steps.size() <= 1
				&& Formats.parseInteger(MeterReadingActivity.journey.steps.get(0).reading).intValue() != 0;
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.ok) {
			// Residential journeys pass true as the task's third argument and all others pass
			// null.
			if (MeterReadingActivity.journey.steps.get(0).accountType.isResidential()) {
				SubmitCustomerMeterReadTask submitCustomerMeterReadTask = new SubmitCustomerMeterReadTask(this,
						MeterReadingActivity.journey.steps, true);
				submitCustomerMeterReadTask.execute();
			} else {
				SubmitCustomerMeterReadTask submitCustomerMeterReadTask = new SubmitCustomerMeterReadTask(this,
						MeterReadingActivity.journey.steps, null);
				submitCustomerMeterReadTask.execute();
			}
		} else {
			// Any view other than OK just closes the summary.
			finish();
		}
	}
}
