/*
 * Handles one step of the meter reading journey per activity instance: each instance shows dials
 * for journey.getCurrentStep(). Next saves the entered reading, moves currentStepIndex forward and
 * starts a new instance, or the journey's summaryActivity after the last step. Previous moves the
 * index back and finishes, so the instance underneath resumes and refresh() redraws it for the
 * now-current step. All state passed between instances lives in the static journey: entered
 * readings, torch state and the day/night flag. Leaving from the first step clears journey and
 * returns RESULT_FIRST_USER, and each earlier instance passes that result on to its own caller in
 * onActivityResult and finishes.
 */
package com.lantenex.android.britishgas.meterread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.component.Dial;
import com.lantenex.android.britishgas.component.TorchController;
import com.lantenex.android.britishgas.help.HelpSubItemActivity;
import com.lantenex.android.britishgas.meter.NumberOfDialsActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.TorchButton;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the Submit Meter Reading flow.
 * 
 */
public class MeterReadingActivity extends BritishGasBaseActivity {

	private static final String TAG = MeterReadingActivity.class.getSimpleName();

	/**
	 * The meter read journey object being populated
	 */
	public static MeterReadJourney journey;

	/**
	 * Replaced on every rebuildDials, so readDialValues only ever reads the dials now on screen.
	 */
	private List<Dial> dials = new ArrayList<Dial>();

	private LinearLayout dialsLayout;
	private View lampLayout;
	private TorchButton torchSwitch;
	private Button changeDialsButton;
	private TextView messageView;

	/**
	 * Copied from the current step in refresh and used by populateAccountInfo and onClickHelp.
	 */
	Cursors.AccountType accountType;
	private ScrollView scrollView;

	@Override
	protected final void onPauseActivity() {
		super.onPauseActivity();
		this.torchSwitch.updateTorchState(this);
	}

	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		// The callers hand the journey over in the static field, not as extras; without one the
		// activity closes before any view is looked up.
		if (journey == null) {
			TestLog.warning(TAG, "Missing journey");
			finish();
			return;
		}

		setContentView(R.layout.meter_read);
		dialsLayout = (LinearLayout) findViewById(R.id.meterDials);
		lampLayout = findViewById(R.id.mr_lamp_layout);
		torchSwitch = (TorchButton) findViewById(R.id.mr_light_switch);
		changeDialsButton = (Button) findViewById(R.id.changeDials);
		messageView = (TextView) findViewById(R.id.message);
		scrollView = (ScrollView) findViewById(R.id.meter_dial_scroller);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Need to handle orientation change here to ensure dials are
		// recreated.
		String dialValues = readDialValues();
		// Saves the digits entered so far as the step's enteredReading, because rebuildDials refills the
		// dials from it; dial widths are also worked out again for the new screen width.
		journey.getCurrentStep().enteredReading = dialValues;
		rebuildDials();
	}

	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();

		OmnitureTracker.trackPage(this, getString(R.string.submit_meter_read_new_reading),
				getString(R.string.submit_meter_read));

		// Controls are disabled before leaving through Next or Previous, so they are switched back
		// on whenever this screen returns.
		enableControls();
		refresh();

		// The day/night question is asked once: the flag is cleared right after the popup is
		// shown, whatever the answer.
		if (MeterReadingActivity.journey.hasDayNightMeter) {
			PopupDialogs.showTwoButtonPopup(MeterReadingActivity.this,
					this.getString(R.string.two_rate_popup_title), this.getString(R.string.two_rate_popup_description), "Yes",
					new PopupDialogs.DialogSetup() {
						Dialog dialog;

						@Override
						public void configure(final Dialog theDialog) {
							dialog = theDialog;
						}

						@Override
						public void onClick(final View v) {
							dialog.dismiss();
							// "Yes" splits the electricity step in the journey, and refresh
							// redraws the dials and title for the resulting current step.
							MeterReadJourneyBuilder.splitElectricityStep(MeterReadingActivity.journey);
							refresh();
						}
					}, "No", new PopupDialogs.DialogSetup() {
						Dialog dialog;

						@Override
						public void configure(final Dialog theDialog) {
							dialog = theDialog;
						}

						@Override
						public void onClick(final View v) {
							dialog.dismiss();
						}
					});
			MeterReadingActivity.journey.hasDayNightMeter = false;
		}
	}

	/**
	 * Blocks further taps, including on each dial, while a navigation is in progress;
	 * enableControls undoes it.
	 */
	private void disableControls() {
		Button cancelButton = (Button) findViewById(R.id.button_left);
		Button nextButton = (Button) findViewById(R.id.button_right);
		cancelButton.setEnabled(false);
		nextButton.setEnabled(false);
		torchSwitch.setEnabled(false);
		changeDialsButton.setEnabled(false);
		messageView.setEnabled(false);

		for (Dial dial : dials) {
			dial.setEnabled(false);
		}
	}

	private void enableControls() {
		Button cancelButton = (Button) findViewById(R.id.button_left);
		Button nextButton = (Button) findViewById(R.id.button_right);
		cancelButton.setEnabled(true);
		nextButton.setEnabled(true);
		torchSwitch.setEnabled(true);
		changeDialsButton.setEnabled(true);
		messageView.setEnabled(true);

		for (Dial dial : dials) {
			dial.setEnabled(true);
		}
	}

	private void refresh() {
		int accountID = AccountHelper.getSelectedAccountId();
		Cursor accountCursor = AccountHelper.getAccountCursorById(this, accountID);
		// If no row exists for the selected account, nothing on the screen is redrawn.
		if (!accountCursor.moveToFirst()) {
			accountCursor.close();
			return;
		}
		accountType = journey.getCurrentStep().accountType;

		populateAccountInfo();

		rebuildDials();

		updateStepTitle();

		accountCursor.close();

		// Devices where the torch cannot be enabled lose the lamp controls; otherwise the torch is
		// set to match torchWasOn, because the previous screen switched it off before leaving.
		if (!torchSwitch.enableTorch(this)) {
			lampLayout.setVisibility(View.GONE);
		} else {
			if (journey.torchWasOn && !torchSwitch.isTorchOn()) {
				torchSwitch.setTorch(MeterReadingActivity.this, true);
			} else if (!journey.torchWasOn && torchSwitch.isTorchOn()) {
				torchSwitch.setTorch(MeterReadingActivity.this, false);
			}
			torchSwitch.updateTorchImage();
		}

		// Posted so the scroll runs after layout, when the newly built dials have their size.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);

			}
		});
	}

	/**
	 * Behaviour for when the left button is clicked
	 * 
	 * @param v
	 */
	public void onClickPrevious(final View v) {
		TestLog.debug(TAG, "onClickPrevious()");

		// Disabled up front; navigateBack's Cancel button is what re-enables them if the user
		// stays.
		disableControls();

		boolean goToPrevious;

		if (null == journey) {
			TestLog.warning(TAG, "NULL METER READ JOURNEY");
			navigateBack();
		} else {
			if (null != torchSwitch) {
				// torchWasOn stores whether the torch was on, so it can be switched back on when
				// the flow unwinds.
				journey.torchWasOn = torchSwitch.isTorchOn();
			}

			// Saved so that moving forward to this step again refills the dials from what was
			// entered.
			journey.getCurrentStep().enteredReading = readDialValues();
			goToPrevious = journey.currentStepIndex > 0;

			if (goToPrevious) {
				// The torch is switched off here; the earlier instance switches it back on from
				// torchWasOn in refresh.
				if (journey.torchWasOn) {
					TorchController.getInstance(this).toggleTorch(this, false);
				}

				// Moves currentStepIndex back by one; the instance beneath this one redraws for
				// that step when it resumes.
				journey.steps.get(--journey.currentStepIndex);
				finish();
			} else {
				navigateBack();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back follows the same path as the left button; onClickPrevious does not use its view
		// argument.
		onClickPrevious(null);
	}

	private void navigateBack() {
		String dialValues = readDialValues();

		// Compared as integers, so dials "00123" against a stored reading "123" count as unchanged
		// and the journey is left without asking.
		if (Formats.parseInteger(dialValues).intValue() == Formats.parseInteger(journey.getCurrentStep().reading).intValue()) {
			// Nothing has changed so just exit
			journey = null;
			setResult(Activity.RESULT_FIRST_USER);
			finish();
		} else {
			// Ask before discarding the entered reading
			final Activity activity = this;

			AlertDialog.Builder builder = new AlertDialog.Builder(MeterReadingActivity.this);
			// Set the Alert Dialog Message
			builder.setCancelable(false);
			builder.setMessage(R.string.navigate_away_warning);
			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {

					journey = null;
					activity.setResult(Activity.RESULT_FIRST_USER);
					activity.finish();
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					enableControls();
				}
			});

			builder.show();

		}

	}

	/**
	 * Behaviour for when the right button is clicked
	 * 
	 * @param v
	 */
	public void onClickNext(final View v) {
		TestLog.debug(TAG, "onClickNext()");

		disableControls();
		// The torch state is recorded and the torch switched off before leaving; the next screen
		// turns it back on in refresh.
		journey.torchWasOn = torchSwitch.isTorchOn();

		if (journey.torchWasOn) {
			TorchController.getInstance(this).toggleTorch(this, false);
		}

		journey.getCurrentStep().enteredReading = readDialValues();

		// With two steps, index 0 gives 1 < 2 and opens another reading screen; index 1 gives 2 <
		// 2, false, and opens the summary.
		boolean goToNext = journey.currentStepIndex + 1 < journey.steps.size();
		if (goToNext) {
			journey.steps.get(++journey.currentStepIndex);
			Intent i = new Intent(this, MeterReadingActivity.class);
			// Request code 1 falls through to the RESULT_FIRST_USER branch of onActivityResult.
			startActivityForResult(i, 1);
		} else {
			startActivityForResult(new Intent(this, journey.summaryActivity), 1);

		}
	}

	/**
	 * Behaviour for when the change dials button is clicked
	 * 
	 * @param v
	 */
	public void onClickChangeDials(final View v) {
		TestLog.debug(TAG, "onClickChangeDials()");

		journey.torchWasOn = torchSwitch.isTorchOn();
		if (journey.torchWasOn) {
			TorchController.getInstance(this).toggleTorch(this, false);
		}

		Intent i = new Intent(this, NumberOfDialsActivity.class);
		i.putExtra("numDials", Integer.valueOf(journey.getCurrentStep().digits));
		// The picked count comes back under request code 100, where the step's digits are replaced
		// and the dials rebuilt.
		startActivityForResult(i, 100);
	}

	/**
	 * Behaviour for when the help button is clicked
	 * 
	 * @param v
	 */
	public void onClickHelp(final View v) {
		TestLog.debug(TAG, "onClickHelp()");

		journey.torchWasOn = torchSwitch.isTorchOn();
		if (journey.torchWasOn) {
			TorchController.getInstance(this).toggleTorch(this, false);
		}

		String identifier;
		// Any account type that is not gas is sent to the electricity help.
		if (accountType.isGas()) {
			identifier = "Gas";
		} else {
			identifier = "Electricity";
		}

		Intent i = new Intent(this, HelpSubItemActivity.class);
		i.putExtra("meter_read_fuel_param", identifier);
		i.putExtra("login_page_tile_identifier", false);
		startActivity(i);
	}

	private void populateAccountInfo() {
		final TableLayout accountInfoTable = (TableLayout) findViewById(R.id.accountInfo);
		// Cleared because this runs on every refresh.
		accountInfoTable.removeAllViews();
		int accountID = AccountHelper.getSelectedAccountId();

		switch (accountType) {
		case ELECTRICITY:
		case GAS: {
			View view = CellViews.createAccountInfo(this, accountInfoTable, accountID, accountType, false);
			view.setBackgroundResource(android.R.color.transparent);
			accountInfoTable.addView(view);
			// For residential gas and electricity, the change dials button is hidden unless the
			// step's dial count was defaulted.
			if (!journey.getCurrentStep().defaulted) {
				changeDialsButton.setVisibility(View.GONE);
			}
		}
			break;

		case BUSINESS_ELECTRICITY:
		case BUSINESS_GAS: {
			// Business accounts show a table of summary rows instead of the account cell; other
			// account types leave the table empty.
			CellViews.createTable(accountInfoTable, AccountHelper.getAccountSummaryRows(accountID, MeterReadingActivity.this));
		}
			break;

		default:
			break;
		}
	}

	private void updateStepTitle() {
		MeterReadJourneyStep step = journey.getCurrentStep();
		Button cancelButton = (Button) findViewById(R.id.button_left);
		// Only the first step relabels the left button, since going back from there leaves the
		// journey.
		if (journey.currentStepIndex == 0) {
			cancelButton.setText("Cancel");
		}

		TextView titleText = (TextView) findViewById(R.id.titleTextView);
		titleText.setText(step.title);

		titleText.setCompoundDrawablesWithIntrinsicBounds(journey.getCurrentStep().iconResId, 0, 0, 0);
		// Built from the title, e.g. a title "Gas" gives "Enter your gas reading here".
		messageView.setText("Enter your " + step.title.toLowerCase() + " reading here");
	}

	private void rebuildDials() {
		dialsLayout.removeAllViews();
		dials = new ArrayList<Dial>();
		int width = computeDialWidth();
		for (int i = 0; i < journey.getCurrentStep().digits; ++i) {
			Dial dial = new Dial(this);
			dial.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dial.setTargetWidth(width);
			dial.setWillNotDraw(false);

			dials.add(dial);
			dialsLayout.addView(dial);
		}
		dialsLayout.setPadding(0, 10, 0, 10);
		// A reading entered earlier takes priority over the stored reading.
		if (journey.getCurrentStep().enteredReading != null) {
			fillDials(journey.getCurrentStep().enteredReading);
		} else {
			fillDials(journey.getCurrentStep().reading);
		}

	}

	private int computeDialWidth() {
		// The division is done on ints before the assignment, so 1080 px over 7 digits gives 154,
		// and 154 × 0.95 = 146.3 truncates to 146.
		double dialWidth = getWindowManager().getDefaultDisplay().getWidth() / journey.getCurrentStep().digits;
		// Scale down so the dials don't touch the screen edges.
		return (int) (dialWidth * 0.95);
	}

	private void fillDials(final String valuesToShow) {

		// Null or empty input leaves the dials at their initial position.
		if (TextUtils.isEmpty(valuesToShow)) {
			return;
		}

		int length = valuesToShow.length();
		String newString = valuesToShow;
		// Extra digits are dropped: "123456" on five dials shows "12345", while a shorter string
		// like "12" sets only the first two dials.
		if (length > dials.size()) {
			newString = valuesToShow.substring(0, dials.size());
		}
		for (int i = 0; i < newString.length(); i++) {
			// Each character is read as one digit; a non-digit character makes Integer.parseInt
			// throw NumberFormatException.
			int rotation = Integer.parseInt("" + newString.charAt(i));
			if (i <= dials.size()) {
				dials.get(i).setSelectedIndex(rotation);
			}
		}
	}

	private String readDialValues() {
		StringBuffer result = new StringBuffer();
		// Digits are appended left to right, so dials at 0, 1, 2 give "012"; leading zeros are
		// kept and the length equals the dial count.
		for (Dial dial : dials) {
			result.append(dial.getSelectedIndex());
		}
		return result.toString();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the change dials screen, which returns the new count as
		// "numDialsPicked".
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();

				journey.getCurrentStep().digits = bundle.getInt("numDialsPicked");
				rebuildDials();
			}
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				// A RESULT_OK for request code 200 closes this screen.
				finish();
			}
		} else if (resultCode == Activity.RESULT_FIRST_USER) {
			if (journey.torchWasOn) {
				TorchController.getInstance(this).toggleTorch(this, true);
			}

			setResult(Activity.RESULT_FIRST_USER);
			finish();
		}
	}
}
