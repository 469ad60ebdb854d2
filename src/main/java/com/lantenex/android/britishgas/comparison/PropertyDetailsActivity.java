/*
 * Screen where a user sets a property's type, bedroom count, occupant count and age band, then
 * asks a bound comparison service for a quote. onCreateActivity binds the service and wires three
 * seek bars that move in steps of 100. It then fills the controls from the stored contract account
 * row and animates the bars to their values. The listener built for the navigation button reads
 * the controls into numbers and starts a SaveDetailsTask, which calls the service off the main
 * thread. The task's outcome decides between an error popup and opening ComparisonResultActivity
 * with the contract and account ids.
 */
package com.lantenex.android.britishgas.comparison;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.TariffQuoteSvc;
import com.lantenex.android.britishgas.svc.impl.ConsumptionComparisonSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class PropertyDetailsActivity extends BritishGasBaseActivity implements SeekBar.OnSeekBarChangeListener {
    /** Log tag */
    private static final String TAG = PropertyDetailsActivity.class.getSimpleName();

    /**
     * Contract account row id taken from the intent; -1 when the extra is absent.
     */
    private int contractAccountId;
	private SeekBar bedsBar;
	private SeekBar occupantsBar;
	private SeekBar ageBar;

	private RadioGroup propertyTypeGroup;
	/**
	 * Set when the service connects and cleared on disconnect, so it stays null until binding
	 * completes; SaveDetailsTask checks it before use.
	 */
	private TariffQuoteSvc service;
	/**
	 * Result of bindService; the task makes no call when binding failed.
	 */
	private boolean serviceBound;

	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is cast to TariffQuoteSvc, so the bound service has to hand back a binder
			// of that type.
			PropertyDetailsActivity.this.service = (TariffQuoteSvc) service;
		}

        @Override
		public final void onServiceDisconnected(final ComponentName name) {
			PropertyDetailsActivity.this.service = null;
		}
	};

	@Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.property_details);

        // A missing or negative id closes the screen, since the record lookup and the save are
        // keyed by this id.
        contractAccountId = getIntent().getIntExtra("contract.account.id", -1);
        if (contractAccountId < 0) {
            finish();
        }

        final Intent intent =
				new Intent(this, ConsumptionComparisonSvcImpl.class);
		intent.setAction("com.lantenex.android.britishgas.svc.ConsumptionComparisonSvc");
		serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		bedsBar = (SeekBar) findViewById(R.id.beds);
		// Each bar reports to this activity so a drag can be snapped to a multiple of 100 on
		// release.
		bedsBar.setOnSeekBarChangeListener(this);

		occupantsBar = (SeekBar) findViewById(R.id.occupants);
		occupantsBar.setOnSeekBarChangeListener(this);

		ageBar = (SeekBar) findViewById(R.id.age);
		ageBar.setOnSeekBarChangeListener(this);

		propertyTypeGroup = (RadioGroup) findViewById(R.id.propertyTypeGroup);
        // Set default state
		propertyTypeGroup.check(R.id.btnFlat);

        final Button navBack = (Button) findViewById(R.id.navigationButton);
        c.a(navBack, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    PropertyType propertyType = PropertyType.FLAT;
			    	int id = propertyTypeGroup.getCheckedRadioButtonId();

			    	switch (id) {
  	                    case R.id.btnFlat:
                        	  propertyType = PropertyType.FLAT;
                        	  break;
                    	case R.id.btnTerraced:
                            propertyType = PropertyType.TERRACED;
                            break;
                        case R.id.btnSemi:
                        	  propertyType = PropertyType.SEMI_DETACHED;
                        	  break;
                        case R.id.btnDetached:
                        	propertyType = PropertyType.DETACHED;
                        	break;
                        case R.id.btnBungalow:
                        	propertyType = PropertyType.BUNGALOW;
                        	break;
                        default:
                        	propertyType = PropertyType.FLAT;
			    	}

			    	// The ordinal is sent as the property type; for every constant it equals the
			    	// server code (FLAT 0 through BUNGALOW 4), which matches the fromServerCode
			    	// decoding used on load.
			    	Integer pType = propertyType.ordinal();
	                // Bars count in hundreds: progress 300 gives 1 + 3 = 4 bedrooms, while
	                // occupants and age band use progress / 100 with no offset, so 300 gives 3.
	                int bCount = 1 + bedsBar.getProgress() / 100;
	                int oCount = occupantsBar.getProgress() / 100;
	                int aBand = ageBar.getProgress() / 100;

	                new SaveDetailsTask(PropertyDetailsActivity.this,
	                		getString(R.string.property_details_saving_message), pType, bCount,
	                		oCount, aBand).execute();
                }
        });

        // Only the first row is read, with columns 2 to 5 taken as property type code, bedrooms,
        // occupants and age band.
        final Cursor cursor = AccountHelper.getContractAccountRecordsCursor(this, contractAccountId);
        try {
            if (cursor.moveToFirst()) {
                final int propertyType = cursor.getInt(2);
                final int bedroomsCount = cursor.getInt(3);
                final int occupantsCount = cursor.getInt(4);
                final int ageBand = cursor.getInt(5);

				// fromServerCode turns unknown codes into FLAT, so every stored code selects a
				// button.
				switch (PropertyType.fromServerCode(propertyType)) {
                    case FLAT:
                        propertyTypeGroup.check(R.id.btnFlat);
                        break;
                    case TERRACED:
                        propertyTypeGroup.check(R.id.btnTerraced);
                        break;
                    case SEMI_DETACHED:
                        propertyTypeGroup.check(R.id.btnSemi);
                        break;
                    case DETACHED:
                        propertyTypeGroup.check(R.id.btnDetached);
                        break;
                    case BUNGALOW:
                        propertyTypeGroup.check(R.id.btnBungalow);
				}

				// The inverse of the save mapping: 3 bedrooms becomes progress 200, while 3
				// occupants becomes 300.
				animateProgress((bedroomsCount - 1) * 100, bedsBar);
                animateProgress(occupantsCount * 100, occupantsBar);
                animateProgress(ageBand * 100, ageBar);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a column throws.
            cursor.close();
        }
    }

    /**
     * Reports a page view named by the settings and usage strings.
     */
    @Override
    public final void trackScreen() {
		// Track
        OmnitureTracker.trackPage
                (this, getString(R.string.consumption_hub_settings), getString(R.string.my_usage));
    }

    /**
     * Animates the bar from 0 to the target over one second, slowing toward the end; the bar
     * always starts from zero, not from its current value.
     */
    private void animateProgress(final int progress, final SeekBar seekBar) {
		final SeekBarAnimation anim = new SeekBarAnimation(progress, seekBar);
		anim.setInterpolator(new DecelerateInterpolator(1.5f));
		anim.setDuration(1000);
		seekBar.startAnimation(anim);
	}

    @Override
    public void onProgressChanged(final SeekBar seekBar,
                                    final int progress,
                                    final boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    	// Tells the base activity the user is interacting as soon as a drag begins.
    	notifyUserActivity();
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
		// Rounds the released position to the nearest multiple of 100, halves going up: 249
		// becomes 200 and 250 becomes 300.
		final int progress = seekBar.getProgress();
		final int i = progress % 100;
		if (i != 0) {
			if (i < 50) {
				seekBar.setProgress(progress - i);
			}
			else {
				seekBar.setProgress(progress + 100 - i);
			}
		}
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Releases the binding made in onCreateActivity.
		unbindService(serviceConnection);
    }

	/**
	 * Sets the bar to the target scaled by interpolated time: at interpolatedTime 0.5 with target
	 * 400 the bar shows 200.
	 */
	public final class SeekBarAnimation extends Animation {
		private int targetProgress;
		private SeekBar bar;

		public SeekBarAnimation(final int targetProgress, final SeekBar bar) {
			this.targetProgress = targetProgress;
			this.bar = bar;
		}

		@Override
        protected final void applyTransformation(final float interpolatedTime, final Transformation transformation) {
			super.applyTransformation(interpolatedTime, transformation);
			bar.setProgress((int) (targetProgress*interpolatedTime));
		}
	}

	/**
	 * Runs the quote request in the background behind a progress dialog; failures are kept in
	 * fields rather than thrown, so finishProgress can report them on the main thread.
	 */
	private final class SaveDetailsTask extends ProgressDialogTask<Void, Void, Void> {

        private int propertyType;
		private int bedrooms;
		private int occupants;
		private int ageBand;
        private TariffQuoteSvc.QuoteResult result;
		private ServiceException serviceError;
        private Exception exception;
        private Context context;

        public SaveDetailsTask(final Context context, final String progressMessage,
                        final int propertyType, final int bedrooms,
                        final int occupants, final int ageBand) {
			super(context, progressMessage);
			this.propertyType = propertyType;
			this.bedrooms = bedrooms;
			this.occupants = occupants;
			this.ageBand = ageBand;
            this.context = context;
		}

		@Override
        protected final Void doInBackground(final Void... params) {
            try {
				// When cancelled, not bound or not yet connected, no call is made and result stays
				// null, which finishProgress reports as a failure.
				if (!isCancelled() && serviceBound && service != null) {
					// accountId comes from the base activity; the tariff name is the label of the
					// contract account's type.
					String accountNumber = AccountHelper.getAccountNumber(
                            context, PropertyDetailsActivity.this.accountId);
					String tariffName = AccountHelper.getAccountTypeByRowId(context,
                            contractAccountId).getLabel();
					result = service.getComparisonForProperty(
                            accountNumber, tariffName, propertyType, bedrooms, occupants, ageBand);
				}
			} catch (ServiceException ex) {
                // Service errors and other exceptions are stored separately, but both lead to the
                // same generic failure popup.
                serviceError = ex;
			} catch (Exception ex) {
                exception = ex;
			}
			return null;
		}

		@Override
        protected final void onPostExecute(final Void p) {
			// Delegates so that dismissing the dialog and handling the outcome share one path.
			finishProgress(p);
		}

		@Override
        protected final void finishProgress(final Void p) {
			super.finishProgress(p);

            if (!isCancelled()) {
				// A thrown exception, a service error or no result at all gives the generic
				// failure message.
				if (exception != null || serviceError != null || result == null) {
					if (BritishGasApplication.isTesting()) {
						TestLog.error(PropertyDetailsActivity.TAG,
                                "Save property details", exception);
                    }

					String message = getString(R.string.property_details_task_alert_message_fail);
					PopupDialogs.showPopup("Error", PropertyDetailsActivity.this, message);

                } else if (result.getCode() < 0) {
					String message = result.getMessage();
					if (message == null || message != null &&
                            message.equalsIgnoreCase("")) {
						message = getString(R.string.property_details_task_alert_message_fail);
					}
                    PopupDialogs.showPopup(
                            getString(R.string.popup_error_title_generic),
                            PropertyDetailsActivity.this,
                            message);
                } else {
					// On success the comparison screen opens with both ids and request code 1.
					final Intent result = new Intent(PropertyDetailsActivity.this,
                            ComparisonResultActivity.class);
                    result.putExtra("contract.account.id",
                            contractAccountId);
                    result.putExtra("account.id",
							PropertyDetailsActivity.this.accountId);
					PropertyDetailsActivity.this.startActivityForResult(result, 1);
                }
			} else {
				// A cancelled task shows nothing and only writes a debug log.
				TestLog.debug(PropertyDetailsActivity.TAG, "CANCELLED");
			}
		}

	}
}
