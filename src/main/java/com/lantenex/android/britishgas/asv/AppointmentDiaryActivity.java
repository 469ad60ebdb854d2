/*
 * Shows the booked appointments of one account as an accordion list, each row with a four-step job
 * tracker, and lets the user cancel or reschedule each appointment. onStartActivity builds the
 * list from the account's appointments cursor and then starts the update service. While the screen
 * is resumed, RefreshRunnable requests that service again every refreshIntervalMillis, and
 * OpenAppointmentObserver rebuilds the list whenever the open-appointment URI changes. Cancel goes
 * through a confirmation dialog to CancelTask, which calls the bound manage service off the UI
 * thread. Reschedule goes through requestSlots and RescheduleTask to the bound slots service, then
 * opens DatePickerActivity with request code 1, whose result onActivityResult turns into new slot
 * requests or a finish.
 */
package com.lantenex.android.britishgas.asv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.UpdateListener;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.breakdown.AppointmentStatus;
import com.lantenex.android.britishgas.breakdown.FaultUtils;
import com.lantenex.android.britishgas.breakdown.PriorityBookingQuestionActivity;
import com.lantenex.android.britishgas.datepicker.DatePickerActivity;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.AppointmentSvc;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;
import com.lantenex.android.britishgas.svc.impl.GetAppointmentSlotsSvcImpl;
import com.lantenex.android.britishgas.svc.impl.ManageAppointmentSvcImpl;
import com.lantenex.android.britishgas.svc.impl.UpdateAppointmentSvcImpl;
import com.lantenex.android.britishgas.svc.messaging.LoginStatus;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.DateUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class AppointmentDiaryActivity extends BritishGasBaseActivity implements OnClickListener, UpdateListener {

	private static final String TAG = AppointmentDiaryActivity.class.getSimpleName();
	/**
	 * Delay between background refreshes, in milliseconds. onCreateActivity sets it from a
	 * resource given in minutes; for example, 5 minutes gives 5 * 60 * 1000 = 300000.
	 */
	private long refreshIntervalMillis;
	/**
	 * Pulse state shared by every pulse runnable. forward says whether pulseIndex climbs toward
	 * maxPulse or falls toward minPulse, so the frames run 1, 2, ..., 10, 9, ..., 2, 1, 2. A full
	 * loop takes 18 ticks of pulseDelayMillis, which is 18 * 200 = 3600 ms.
	 */
	private boolean forward = true;
	private int minPulse = 1;
	private int maxPulse = 10;
	private int pulseIndex = minPulse;
	/**
	 * Pause between pulse frames; each pulse runnable reposts itself with this delay after drawing
	 * a frame.
	 */
	int pulseDelayMillis = 200;
	private RefreshRunnable refreshTask;
	/**
	 * animatedBars and pulseRunnables are parallel lists. startStatusAnimation adds one image and
	 * its runnable per call, so index i in one list pairs with index i in the other.
	 * loadAppointments relies on that pairing to remove each pending callback from the view it was
	 * posted on.
	 */
	private List<ImageView> animatedBars = new Vector<ImageView>();
	private List<Runnable> pulseRunnables = new Vector<Runnable>();
	/**
	 * Number dialled by the callHomeCare click. It stays null until a row with status NA, NA1, NA2
	 * or NAW sets it from the account's secondary reference.
	 */
	private String customerCareNumber = null;
	private ServiceStatusObserver serviceCall;
	private ASVBreakdownDto breakdownDto;
	private Handler handler;
	private OpenAppointmentObserver observer;
	/**
	 * Written by requestSlots and read later by RescheduleTask.finishProgress, which copies it
	 * into the date picker intent. It is true only for a landlord account whose lowercased
	 * appointment title contains both "breakdown" and "annual".
	 */
	private boolean isLinking;

	/**
	 * Holds the bound manage service for CancelTask. The reference goes back to null after a
	 * disconnect, and CancelTask checks for that before calling it.
	 */
	private ServiceConnection manageConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called on the UI thread, so don't do anything to block the UI for long!
			manageService = (AppointmentSvc) service;
		}

		public void onServiceDisconnected(ComponentName className) {
			manageService = null;
		}
	};

	/**
	 * Holds the bound slots service used by RescheduleTask.doInBackground. It is null before the
	 * connection arrives and again after a disconnect.
	 */
	private ServiceConnection slotsConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called on the UI thread, so don't do anything to block the UI for long!
			slotsService = (GetAppointmentSlotsSvc) service;
		}

		public void onServiceDisconnected(ComponentName className) {
			slotsService = null;
		}
	};

	/**
	 * manageBound and slotsBound keep what bindService returned, so onDestroy unbinds only
	 * connections that were actually bound.
	 */
	private boolean manageBound;
	private AppointmentSvc manageService;
	private boolean slotsBound;
	private GetAppointmentSlotsSvc slotsService;

	@Override
	public final void onCreateActivity(Bundle savedInstanceState) {

		super.onCreateActivity(savedInstanceState);

		// check intent

		if (getIntent() != null && getIntent().getExtras() != null) {
			// accountId is checked before anything is bound or registered, so finishing here
			// leaves nothing to unregister in onPauseActivity, where observer and serviceCall are
			// null-checked.
			if (accountId <= 0) {
				TestLog.warning(TAG, "Missing Account Id");
				finish();
				return;
			}

			if (breakdownDto != null) {
				breakdownDto = getIntent().getParcelableExtra("breakdown_dto");
			}

			OmnitureTracker.trackPage(this,
					this.getString(R.string.appointment_status_expand),
					this.getString(R.string.book_an_engineer));

			// observe changes to the open appointments

			handler = new Handler();
			// The observer and the status listener share the one Handler created here, so their
			// callbacks are delivered on the thread that created it.
			observer = new OpenAppointmentObserver(handler, Cursors.OpenAppointment.uri);

			// Watches the OpenAppointments service. While its status is LOADING the standard view
			// shows its progress indicator; any other status hides it. Cancellation does nothing
			// here.
			serviceCall = new ServiceStatusObserver(this, handler,
					Service.Name.OpenAppointments, 0, getString(R.string.appointment_status_progress_message),
					true,
					new ServiceStatusObserver.ServiceStatusListener() {
						@Override
						public void onCancelled() {
						}

						@Override
						public void onStatusChanged(final Service.Status status) {
							switch (status) {
							case LOADING:
								getStandardView().setProgressVisible(true);
								break;
							default:
								getStandardView().setProgressVisible(false);
								break;

							}
						}
					});

			// Both services are bound with BIND_AUTO_CREATE. The connections above fill
			// manageService and slotsService asynchronously, so those fields can still be null
			// right after onCreateActivity returns.
			Intent mIntent = new Intent(this, ManageAppointmentSvcImpl.class);
			mIntent.setAction("com.lantenex.android.britishgas.svc.ManageAppointment");
			manageBound = bindService(mIntent, manageConnection, Context.BIND_AUTO_CREATE);

			Intent sIntent = new Intent(this, GetAppointmentSlotsSvcImpl.class);
			sIntent.setAction("com.lantenex.android.britishgas.svc.GetAppointmentSlots");
			slotsBound = bindService(sIntent, slotsConnection, Context.BIND_AUTO_CREATE);

			// set view

			setContentView(R.layout.appointment_diary);

			// refresh interval is configured in minutes
			refreshIntervalMillis = getResources().getInteger(R.integer.service_appt_status_bar_refresh_min) * 60 * 1000L;

		} else {
			// An intent without extras closes the screen before anything is bound, registered or
			// inflated.
			finish();
		}
	}

	@Override
	protected final void onStartActivity() {
		super.onStartActivity();
		// Rebuilds the list from stored data first, then asks the update service for fresh data.
		// After that, the list is redrawn only when the observer sees the open-appointment URI
		// change.
		loadAppointments();
		requestUpdateService();

	}

	private void loadAppointments() {
		// The account number, product names and address feed only the header cell shown above the
		// appointments.
		String accountNumber = AccountHelper.getAccountNumber(this, accountId);

		String productNames = BookingHelper.buildProductNames(this, accountId);

		AddressHelper.Address address = AddressHelper.getAddressByAccount(accountId);

		// remove all existing, and stop the pulses of the images that go
		for (int i = 0; i < animatedBars.size(); i++) {
			// Pending pulses are removed first, pairing each image with the runnable at the same
			// index. Only then are both lists cleared, so the rows bound next start from empty
			// lists.
			animatedBars.get(i).removeCallbacks(pulseRunnables.get(i));
		}
		animatedBars.clear();
		pulseRunnables.clear();
		final LinearLayout view = (LinearLayout) findViewById(R.id.appointments);
		// The list is rebuilt from scratch on each call. It holds the header, then one row and one
		// spacer per appointment, or a single message cell when there are none.
		view.removeAllViews();

		// header
		View header = CellViews.createCellWithButton(view,
				AddressHelper.formatAddress(address),
				this.getString(R.string.appointment_diary_cust_no) + accountNumber,
				this.getString(R.string.appointment_diary_covered_by, productNames), 0, null);

		header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.addView(header);

		// appointments
		int i = 0;
		LayoutInflater inflater = this.getLayoutInflater();

		// Rows follow the cursor's order. Only the first row's view is kept, so that it can be
		// opened once the list is built.
		Cursor appointments = AccountHelper.getAppointmentsCursor(this, accountId);

		View firstInc = null;

		if (appointments != null && appointments.getCount() > 0) {
			if (appointments.moveToFirst()) {
				do {
					View appointmentView = createAppointmentView(inflater, appointments);
					view.addView(appointmentView);
					if (i == 0) {
						firstInc = appointmentView;
					}
					i++;
					view.addView(createSpacer());
				} while (appointments.moveToNext());
			}
			appointments.close();
		} else {
			// A null or empty cursor gives the no-booked-appointments message after the header.
			view.addView(CellViews.createMessageCell(view, this.getString(R.string.appointment_diary_no_booked_appts)));
			if (appointments != null) {
				appointments.close();
			}
		}

		view.requestLayout();

		// Opens the first appointment's details. With no rows firstInc is null, and toggleDetails
		// then falls back to child 0 only when the list has more than one child.
		toggleDetails(firstInc);
	}

	private View createSpacer() {
		FrameLayout spacer = new FrameLayout(this);
		// The 12 here is a raw pixel height, since LayoutParams takes sizes in pixels.
		spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 12));
		return spacer;
	}

	private View createAppointmentView(LayoutInflater inflater, final Cursor appointmentCursor) {
		// Each row is inflated without a parent and bound from the cursor's current position, so
		// the cursor must already point at that row's record. Tapping the row's summary toggles
		// only this row's details.
		final View appInc = inflater.inflate(R.layout.engineer_visit_inc, null);
		bindAppointmentView(appInc, appointmentCursor);
		com.appdynamics.eumagent.runtime.c.a(appInc.findViewById(R.id.summary), new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleDetails(appInc);
			}

		});

		return appInc;
	}

	@SuppressLint("NewApi")
	private void bindAppointmentView(View appointmentView, final Cursor appointmentCursor) {

		// Columns are read by index. 0 is the id, 2 the reference, 3 the status, 4 the message and
		// 5 the title. 6 is the date string and 7 a time in milliseconds. 9 and 10 are the two
		// ends of the shown time window. 12 and 13 allow cancel and reschedule when above zero,
		// and 16 is the best contact.
		String appRef = appointmentCursor.getString(2);
		final int id = appointmentCursor.getInt(0);
		// The reference tag lets the landlord cancel dialog find and remove this row by comparing
		// tags with the appointment reference.
		appointmentView.setTag(appRef);

		TextView dowView = (TextView) appointmentView.findViewById(R.id.dayOfWeek);
		TextView dayView = (TextView) appointmentView.findViewById(R.id.date);
		TextView monthView = (TextView) appointmentView.findViewById(R.id.month);
		TextView appView = (TextView) appointmentView.findViewById(R.id.title);
		TextView statusView = (TextView) appointmentView.findViewById(R.id.timeSlot);
		TextView appStatTitleView = (TextView) appointmentView.findViewById(R.id.appStatusTitle);
		TextView message = (TextView) appointmentView.findViewById(R.id.statusMessage);

		// pick up a locally generated id so we don't have repeats
		appointmentView.setId(appRef.hashCode());

		final ImageView firstImg = (ImageView) appointmentView.findViewById(R.id.first);
		final ImageView secondImg = (ImageView) appointmentView.findViewById(R.id.second);
		final ImageView thirdImg = (ImageView) appointmentView.findViewById(R.id.third);
		final ImageView fourthImg = (ImageView) appointmentView.findViewById(R.id.fourth);

		final ImageView firstBarImg = (ImageView) appointmentView.findViewById(R.id.firstBar);
		final ImageView secondBarImg = (ImageView) appointmentView.findViewById(R.id.secondBar);
		final ImageView thirdBarImg = (ImageView) appointmentView.findViewById(R.id.thirdBar);
		final ImageView fourthBarImg = (ImageView) appointmentView.findViewById(R.id.fourthBar);

		final TextView date1 = (TextView) appointmentView.findViewById(R.id.firstText);
		final TextView date2 = (TextView) appointmentView.findViewById(R.id.secondText);
		final TextView date3 = (TextView) appointmentView.findViewById(R.id.thirdText);
		final TextView date4 = (TextView) appointmentView.findViewById(R.id.fourthText);
		// Index i in the three lists is the same tracker step, 0 to 3, as startStatusAnimation and
		// the status switch below expect.
		final List<ImageView> imgList = new Vector<ImageView>();
		final List<ImageView> imgBarList = new Vector<ImageView>();
		final List<TextView> textList = new Vector<TextView>();

		imgList.add(firstImg);
		imgList.add(secondImg);
		imgList.add(thirdImg);
		imgList.add(fourthImg);

		imgBarList.add(firstBarImg);
		imgBarList.add(secondBarImg);
		imgBarList.add(thirdBarImg);
		imgBarList.add(fourthBarImg);

		textList.add(date1);
		textList.add(date2);
		textList.add(date3);
		textList.add(date4);

		final Button rescheduleBtn = (Button) appointmentView.findViewById(R.id.reschedule);
		// Reschedule and cancel both refuse to start while the login status is NO_NETWORK, showing
		// a connectivity popup instead.
		com.appdynamics.eumagent.runtime.c.a(rescheduleBtn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PropertiesHelper.getLoginStatus() == LoginStatus.NO_NETWORK) {
					PopupDialogs.showPopup(AppointmentDiaryActivity.this.getString(R.string.popup_error_title_generic),
							AppointmentDiaryActivity.this, AppointmentDiaryActivity.this.getString(R.string.appointment_diary_no_connectivity));
				} else {
					// Reschedule needs network. A priority-booking appliance is sent to the
					// priority booking flow; anything else asks for slots with isPriority false.
					int appId = ASVBreakdownDto.loadBreakdown(AppointmentDiaryActivity.this, appRef).getId();
					int applianceId = BookingHelper.getApplianceTypeForAppointment(AppointmentDiaryActivity.this, appId);

					if (BookingHelper.isPriorityBookingQuestion(AppointmentDiaryActivity.this, applianceId)) {
						FaultUtils.startPriorityBooking(AppointmentDiaryActivity.this, applianceId, appRef, true);
					} else {
						requestSlots(appRef, false, id);
					}
				}

			}
		});
		final Button cancelBtn = (Button) appointmentView.findViewById(R.id.cancel);

		com.appdynamics.eumagent.runtime.c.a(cancelBtn, new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (PropertiesHelper.getLoginStatus() == LoginStatus.NO_NETWORK) {
					PopupDialogs.showPopup(AppointmentDiaryActivity.this.getString(R.string.popup_error_title_generic),
							AppointmentDiaryActivity.this, AppointmentDiaryActivity.this.getString(R.string.appointment_diary_no_connectivity));
				} else {
					// The cancel click reads the appointment again by id, because the cursor used
					// at bind time has been closed by loadAppointments by then.
					Cursor c = AccountHelper.getAppointmentCursorById(AppointmentDiaryActivity.this, id);
					if (c.moveToFirst()) {

						boolean isLandlord = LandlordHelper.hasLandlordDetails(AppointmentDiaryActivity.this, accountId);
						String appTitle = c.getString(5);
						// isAnnualServiceVisit only picks the tracking strings in CancelTask. A
						// title such as "Annual Service Visit" lowercases to a match; any other
						// title is tracked as a breakdown cancellation.
						final boolean isAnnualServiceVisit = appTitle.toLowerCase(Locale.UK).contains("annual service visit");
						// In the confirmation template, [app] becomes the title and [date] becomes
						// the formatted date, then " at ", column 9, " - " and column 10. When
						// there is no date string, the missing-date text is used instead.
						String conf = AppointmentDiaryActivity.this.getString(R.string.app_cancel_confirmation).replace("[app]", c.getString(5));
						String day = AppointmentDiaryActivity.this.getString(R.string.appointment_diary_missing_date);
						if (c.getString(6) != null) {
							day = Formats.formatDate(Formats.toDate(c.getString(6))) + " at " + c.getString(9) + " - " + c.getString(10);
						}
						conf = conf.replace("[date]", day);
						final String accountNumber = AccountHelper.getAccountNumber(AppointmentDiaryActivity.this, accountId);
						final String appRef = c.getString(2);

						// Landlord accounts get the landlord dialog unless the title equals the
						// breakdown-flag string. Everyone else, including that case, gets the
						// generic Yes/No popup.
						if (isLandlord && !c.getString(5).equals(AppointmentDiaryActivity.this.getString(R.string.appointment_cancel_breakdown_flag))) {

							final String confMsg = c.getString(5);
							final Dialog dialog = new Dialog(AppointmentDiaryActivity.this, R.style.Theme_Popup);
							dialog.setContentView(R.layout.landlord_confirm_cancel);
							dialog.setCancelable(true);
							TextView date = (TextView) dialog.findViewById(R.id.appointmentDate);
							date.setText(confMsg + "\n" + day);
							com.appdynamics.eumagent.runtime.c.a(dialog.findViewById(R.id.yes), new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();

									// Actual Cancellation Call
									CancelTask task = new CancelTask(AppointmentDiaryActivity.this,
											AppointmentDiaryActivity.this
													.getString(R.string.appointment_diary_cancelling_appointment_dialog), accountNumber, appRef, isAnnualServiceVisit);
									// Before the call starts, the row whose tag equals appRef is
									// removed from the list. Only that row goes; its spacer stays,
									// and the scan stops at the first match.
									final LinearLayout view = (LinearLayout) findViewById(R.id.appointments);

									int count = view.getChildCount();
									if (count > 0) {
										for (int x = 0; x < count; x++) {
											View appointment = view.getChildAt(x);
											if (appointment.getTag() instanceof String) {
												String tag = (String) appointment.getTag();
												if (appRef.equals(tag)) {
													view.removeViewAt(x);
													break;
												}
											}
										}
									}
									task.execute();
								}
							});
							com.appdynamics.eumagent.runtime.c.a(dialog.findViewById(R.id.no), new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						} else {
							final Dialog dialog = new Dialog(AppointmentDiaryActivity.this, R.style.Theme_Popup);
							dialog.setContentView(R.layout.custom_popup);
							dialog.setCancelable(true);
							TextView content = (TextView) dialog.findViewById(R.id.content);
							content.setText(conf);
							TextView title = (TextView) dialog.findViewById(R.id.title);

							title.setText("Cancel");

							// The generic popup is reused here: its OK area is hidden, and its
							// call and cancel buttons are relabelled Yes and No.
							dialog.findViewById(R.id.OkContainer).setVisibility(View.GONE);

							Button yesButton = (Button) dialog.findViewById(R.id.call);
							yesButton.setText("Yes");
							com.appdynamics.eumagent.runtime.c.a(yesButton, new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									// Actual Cancellation Call
									CancelTask task = new CancelTask(AppointmentDiaryActivity.this,
											AppointmentDiaryActivity.this.getString(R.string.appointment_diary_cancelling_appointment_dialog), accountNumber, appRef, isAnnualServiceVisit);
									task.execute();
								}
							});
							Button noButton = (Button) dialog.findViewById(R.id.cancel);
							noButton.setText("No");
							com.appdynamics.eumagent.runtime.c.a(noButton, new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					} else {
						TestLog.error(TAG, "Failed to find appointment");
					}
					// The cursor is closed on both paths, after the dialogs have copied what they
					// need into final locals.
					c.close();
				}
			}

		});

		// Only landlord accounts get the same-day rule, which can hide cancel before the later
		// column checks run.
		if (LandlordHelper.hasLandlordDetails(this, accountId)) {
			applyLandlordCancelRule(cancelBtn, appointmentCursor, appointmentView);
		}

		ViewGroup callHomeCare = (ViewGroup) appointmentView.findViewById(R.id.callHomeCare);
		TextView secondaryMSISDN = (TextView) appointmentView.findViewById(R.id.customerCareNumber);

		Calendar apptDate = new GregorianCalendar();

		appView.setText(appointmentCursor.getString(5));
		// A missing or blank date string hides the date widget and collapses it to zero size, and
		// it also hides the time window.
		if (appointmentCursor.getString(6) != null && !appointmentCursor.getString(6).trim().equals("")) {
			Date date = Formats.toDate(appointmentCursor.getString(6));
			apptDate.setTime(date);

			dowView.setText(Formats.formatWeekdayShort(date));
			dayView.setText(Formats.formatDayOfMonth(date));
			monthView.setText(Formats.formatMonthShort(date));
			statusView.setText("Between " + appointmentCursor.getString(9) + " - " + appointmentCursor.getString(10));
		} else {
			appointmentView.findViewById(R.id.dateWidget).setVisibility(View.INVISIBLE);
			appointmentView.findViewById(R.id.dateWidget).setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			statusView.setVisibility(View.GONE);
		}

		String appStatus = appointmentCursor.getString(3);

		// An empty status leaves the tracker as it is. A non-empty one must name an
		// AppointmentStatus constant, because valueOf throws IllegalArgumentException otherwise.
		if (appStatus != null && appStatus.length() > 0) {
			AppointmentStatus status = AppointmentStatus.valueOf(appStatus);

			// the job tracker has four steps, indexed 0 to 3
			switch (status) {

			// SCHED and PEND pulse step 0; ALLOC, HOLD and DISP step 1; ROUTE and SITE step 2;
			// COMP and the NA group step 3. Only SCHED sets the booked label. SITE and COMP also
			// hide both buttons, and they stay hidden because the later column checks only hide or
			// tag buttons.
			case SCHED:
				startStatusAnimation(0, true, imgList, imgBarList);
				textList.get(0).setText(getString(R.string.mr_status_booked));
				// Resources.getColor with a Theme argument needs Marshmallow, so older systems use
				// the one-argument form. The same split repeats in every case below.
				if (CommonUtils.isPreMarshmallow()) {
					textList.get(0).setTextColor(getResources().getColor(R.color.bgblue));
				} else {
					textList.get(0).setTextColor(getResources().getColor(R.color.bgblue, null));
				}
				break;
			case PEND:
				startStatusAnimation(0, true, imgList, imgBarList);
				if (CommonUtils.isPreMarshmallow()) {
					textList.get(0).setTextColor(getResources().getColor(R.color.bgblue));
				} else {
					textList.get(0).setTextColor(getResources().getColor(R.color.bgblue, null));
				}

				break;
			case ALLOC:
			case HOLD:

			case DISP:
				startStatusAnimation(1, true, imgList, imgBarList);
				if (CommonUtils.isPreMarshmallow()) {
					textList.get(1).setTextColor(getResources().getColor(R.color.bgblue));
				} else {
					textList.get(1).setTextColor(getResources().getColor(R.color.bgblue, null));
				}

				break;
			case ROUTE:
				startStatusAnimation(2, true, imgList, imgBarList);
				if (CommonUtils.isPreMarshmallow()) {
					textList.get(2).setTextColor(getResources().getColor(R.color.bgblue));
				} else {
					textList.get(2).setTextColor(getResources().getColor(R.color.bgblue, null));
				}

				break;
			case SITE:

				startStatusAnimation(2, true, imgList, imgBarList);
				if (CommonUtils.isPreMarshmallow()) {
					textList.get(2).setTextColor(getResources().getColor(R.color.bgblue));
				} else {
					textList.get(2).setTextColor(getResources().getColor(R.color.bgblue, null));
				}

				rescheduleBtn.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);

				break;
			case COMP:
			case NA:
			case NA1:
			case NA2:
			case NAW:

				// COMP pulses green on step 3. The NA group pulses red there, shows the bold fail
				// label and the app_status_na message in the cancel colour, and reveals the call
				// block.
				if (status.equals(AppointmentStatus.COMP)) {

					startStatusAnimation(3, true, imgList, imgBarList);
					if (CommonUtils.isPreMarshmallow()) {
						textList.get(3).setTextColor(getResources().getColor(R.color.bgblue));
					} else {
						textList.get(3).setTextColor(getResources().getColor(R.color.bgblue, null));
					}

					rescheduleBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);

				} else {
					startStatusAnimation(3, false, imgList, imgBarList); // NA's
					SpannableString tempText = new SpannableString(getString(R.string.mr_status_fail));
					tempText.setSpan(new StyleSpan(Typeface.BOLD), 0, tempText.length(), 0);
					textList.get(3).setText(tempText);

					message.setText(R.string.app_status_na);
					if (CommonUtils.isPreMarshmallow()) {
						message.setTextColor(getResources().getColor(R.color.ButtonCancelStart));
					} else {
						message.setTextColor(getResources().getColor(R.color.ButtonCancelStart, null));
					}

					// The same account value goes both to the field read by onClick and to the
					// visible number text.
					customerCareNumber = AccountHelper.getAccountSecondaryRef(this, accountId);
					secondaryMSISDN.setText(customerCareNumber);
					callHomeCare.setVisibility(View.VISIBLE);
				}

				break;
			default:
				break;
			}

		}
		// A non-null message from column 4 replaces any message set above, including the one set
		// for the NA group.
		String appMessage = appointmentCursor.getString(4);
		if (appMessage != null) {
			message.setText(appMessage);
		}

		// hide the job tracker timeline when the booking journey control flag is off
		if (!PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL, true)) {
			appStatTitleView.setVisibility(View.GONE);
			View status = appointmentView.findViewById(R.id.status);
			View statusText = appointmentView.findViewById(R.id.statusText);
			status.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
		}
		TextView bestContactText = (TextView) appointmentView.findViewById(R.id.bestContact);
		String bestContact = appointmentCursor.getString(16);
		// The best-contact line shows only for landlord accounts that have a non-empty column 16.
		if (bestContact != null && bestContact.length() > 0 && LandlordHelper.hasLandlordDetails(this, accountId)) {
			bestContactText.setText(getString(R.string.appointment_diary_supplied_best_contact, bestContact));
			bestContactText.setVisibility(View.VISIBLE);
		} else {
			bestContactText.setVisibility(View.GONE);
		}

		// Column 13 above zero keeps the reschedule button and tags it with the id; column 12 does
		// the same for cancel. Neither branch makes a hidden button visible again.
		if (appointmentCursor.getInt(13) > 0) {
			rescheduleBtn.setTag(appointmentCursor.getInt(0));
		} else {
			rescheduleBtn.setVisibility(View.GONE);
		}

		if (appointmentCursor.getInt(12) > 0) {
			cancelBtn.setTag(appointmentCursor.getInt(0));
		} else {
			cancelBtn.setVisibility(View.GONE);
		}

		// When exactly one of the two columns allows its button, that button is widened to full
		// width; for example, 13 = 1 and 12 = 0 widens reschedule. The same-day landlord rule
		// hides cancel without touching these columns, so it does not lead to widening.
		if (appointmentCursor.getInt(13) > 0 && appointmentCursor.getInt(12) <= 0) {
			rescheduleBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (appointmentCursor.getInt(13) <= 0 && appointmentCursor.getInt(12) > 0) {
			cancelBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

	}

	private void applyLandlordCancelRule(Button cancelBtn, Cursor appointmentCursor,
			View appointmentView) {
		TestLog.debug(TAG, "Landord in day cancellation logic");
		// Column 7 is read as epoch milliseconds. An appointment that falls today loses its cancel
		// button and shows the landlord's phone number instead; any other day is left as it is.
		long appointmentTime = appointmentCursor.getLong(7);
		Date apptDate = new Date(appointmentTime);

		if (DateUtils.isToday(apptDate)) {
			TestLog.debug(TAG, "Appointment is same day, should not be cancellable");
			cancelBtn.setVisibility(View.GONE);
			cancelBtn.setEnabled(false);
			TextView inDayCancelLabel = (TextView) appointmentView.findViewById(R.id.landlordCancellationLabel);
			inDayCancelLabel.setText(this.getString(R.string.landlord_in_day_cancellation, LandlordHelper.getLandlordPhoneNumber(this, accountId)));
			inDayCancelLabel.setVisibility(View.VISIBLE);
		} else {
			TestLog.debug(TAG, "Appointment is not today");
		}
	}

	/**
	 * Marks the steps before pos as done, starts the pulse on step pos and gives its bar the
	 * transition background. For example, pos 2 sets steps 0 and 1 to green frame 1 with complete
	 * bars, pulses step 2 and leaves step 3 untouched. green false changes only the pulsing image
	 * to the red frames.
	 */
	private void startStatusAnimation(final int pos, final boolean green, final List<ImageView> imgList, final List<ImageView> imgBarList) {

		// animatedBars collects every pulsing image of every bound appointment until the list is next rebuilt.
		animatedBars.add(imgList.get(pos));

		for (int i = 0; i < pos; i++) {
			imgList.get(i).setImageDrawable(loadPulseDrawable(true, 1));
			imgBarList.get(i).setBackgroundResource(R.drawable.job_tracking_bar_complete);
		}

		// Each tick sets the direction first, so it turns back at 10 and forward again at 1, then
		// draws the current frame and moves one step. Every runnable reads and moves the same
		// pulseIndex, so each tick of any row advances the shared counter.
		Runnable pulse = new Runnable() {

			public void run() {
				if (pulseIndex == maxPulse) {
					forward = false;
				}

				if (pulseIndex == minPulse) {
					forward = true;
				}
				imgList.get(pos).setImageDrawable(loadPulseDrawable(green, pulseIndex));
				if (forward) {
					pulseIndex += 1;
				} else {
					pulseIndex -= 1;
				}

				// The runnable reposts itself with no end condition; within this class, only
				// removeCallbacks in loadAppointments stops it.
				imgList.get(pos).postDelayed(this, pulseDelayMillis);
			}
		};

		// The first frame comes after one delay. The runnable is recorded here, matching the image
		// added at the top of this call, so the two lists stay paired.
		imgList.get(pos).postDelayed(pulse, pulseDelayMillis);
		pulseRunnables.add(pulse);
		imgBarList.get(pos).setBackgroundResource(R.drawable.job_tracking_bar_transition);
	}

	/**
	 * frame is the pulse frame number. Example: green with frame 3 opens
	 * "job_tracking_pulse/2_4_Appointment_Status_animation-3.png", and red adds "_red" before the
	 * "-".
	 */
	private BitmapDrawable loadPulseDrawable(boolean green, int frame) {
		String filename = "job_tracking_pulse/2_4_Appointment_Status_animation" + (green ? "" : "_red") + "-" + frame + ".png";
		InputStream in_s = null;
		// A failed open is only logged and leaves in_s null; the BitmapDrawable is still
		// constructed from it.
		try {
			in_s = getResources().getAssets().open(filename);
		} catch (IOException e) {
			TestLog.error(TAG, String.format("Problem reading Asset file %s", filename));
		}
		BitmapDrawable bd = new BitmapDrawable(getResources(), in_s);
		// The drawable has already decoded the stream in its constructor, so the stream can be
		// closed here; a failure to close is only logged.
		if (in_s != null) {
			try {
				in_s.close();
			} catch (IOException e) {
				TestLog.error(TAG, String.format("Problem closing Asset file %s", filename));
			}
		}
		return bd;
	}

	@Override
	public void onClick(View v) {

		// callHomeCare dials customerCareNumber only when the device has telephony and CALL_PHONE
		// is already granted; with telephony but no permission, nothing happens. Without
		// telephony, Marshmallow and later show the permission popup, while older systems show a
		// call-not-available popup. Any other clicked id triggers an update request.
		switch (v.getId()) {
		case R.id.callHomeCare:
			if (CommonUtils.hasTelephony(v.getContext())) {
				String uri = "tel:" + customerCareNumber;
				if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
					startActivity(intent);
				}
			} else {
				if (!CommonUtils.isPreMarshmallow()) {
					PopupDialogs.showPermissionPopup(v.getContext().getString(R.string.permission_info_overlay_title), v.getContext(),
							v.getContext().getString(R.string.permission_info_overlay_message_call));
				} else {
					PopupDialogs.showSimplePopup(v.getContext(), this.getString(R.string.contact_us_message_details_title),
							this.getString(R.string.call_not_available), this.getString(R.string.popup_ok_button));
				}
			}
			break;
		default:
			requestUpdateService();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String workRequestNumber = null;

		if (data != null) {
			workRequestNumber = data.getStringExtra("work.request.number");
		}

		// The result codes are checked before the request code, so a RESULT_CONTINUE or RESULT_EXIT
		// coming back from the date picker (request 1) updates bookings instead of closing this
		// screen. Any other result from request 1 passes 1 back to the caller and finishes.
		if (resultCode == PriorityBookingQuestionActivity.RESULT_CONTINUE) {
			onBookingUpdated(true, workRequestNumber);
		} else if (resultCode == PriorityBookingQuestionActivity.RESULT_EXIT) {
			onBookingUpdated(false, workRequestNumber);
		} else if (requestCode == 1) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	// requests new slots for every appointment on the account
	private void onBookingUpdated(final boolean isPriority, String workRequestNumber) {
		// An empty cursor starts no request. Otherwise each row starts its own RescheduleTask
		// through requestSlots, so several slot requests can run one after another.
		Cursor appointments = AccountHelper.getAppointmentsCursor(this, accountId);
		if (appointments != null && appointments.getCount() > 0) {
			if (appointments.moveToFirst()) {
				do {
					// Every appointment gets the same workRequestNumber and priority flag; only the
					// appointment id passed to requestSlots differs.
					requestSlots(workRequestNumber, isPriority, appointments.getInt(0));
				} while (appointments.moveToNext());
			}
		}
		appointments.close();
	}

	private void requestSlots(String workRequestNumber, boolean isPriority, int appointment) {
		// Looks the appointment up by id. An id with no row starts nothing, and the cursor is
		// closed either way.
		Cursor c = AccountHelper.getAppointmentCursorById(AppointmentDiaryActivity.this, appointment);
		if (c.moveToFirst()) {

			// isLinking is reset on each request, so a true left by an earlier appointment is
			// cleared before this title is checked.
			isLinking = false;
			boolean isLandlord = LandlordHelper.hasLandlordDetails(AppointmentDiaryActivity.this, accountId);
			final String appTitle = c.getString(5).toLowerCase(Locale.UK);
			String type = null;
			// The breakdown record is loaded by workRequestNumber, which is the appointment
			// reference when the call comes from the reschedule button.
			ASVBreakdownDto breakdown = ASVBreakdownDto.loadBreakdown(AppointmentDiaryActivity.this, workRequestNumber);
			// The lowercased title decides the mode. A title such as "Boiler breakdown" contains
			// "breakdown" and gives BREAKDOWN with service type "Breakdown"; any other title, such
			// as "Annual Service Visit", gives ASV and "ASV".
			if (appTitle.contains("breakdown")) {
				breakdown.setMode(ASVBreakdownDto.Mode.BREAKDOWN);
				if (isLandlord && appTitle.contains("annual")) {
					isLinking = true;
				}
				type = "Breakdown";
			} else {
				breakdown.setMode(ASVBreakdownDto.Mode.ASV);
				type = "ASV";
			}
			// The record is marked as a reschedule, with the given priority and work request
			// number, before it goes to the task and later to the date picker.
			breakdown.setPriority(isPriority);
			breakdown.setReschedule(true);
			breakdown.setWorkRequestNumber(workRequestNumber);
			String accountNumber = AccountHelper.getAccountNumber(AppointmentDiaryActivity.this, accountId);

			RescheduleTask getSlotsTask = new RescheduleTask(AppointmentDiaryActivity.this,
					AppointmentDiaryActivity.this.getString(R.string.mr_finding_slots_dialog_msg), breakdown, accountNumber, type, workRequestNumber, isPriority);
			getSlotsTask.execute();
		}
		c.close();
	}

	// Toggle the Appointment Detail
	private void toggleDetails(View inc) {

		// Works as an accordion. Opening a row first closes every child of the list, so at most
		// one row is open at a time; tapping a row that is already open closes it.
		boolean opened = false;

		// With a null row, child 0 of the list is used, but only when the list holds more than one
		// child.
		if (inc == null) {
			final LinearLayout view = (LinearLayout) findViewById(R.id.appointments);
			if (view.getChildCount() <= 1) {
				// no app, nothing to do
				return;
			}
			inc = view.getChildAt(0);
		}

		View details = inc.findViewById(R.id.details);

		// A row without a details view counts as closed.
		if (details != null && details.getVisibility() == View.VISIBLE) {
			opened = true;
		}

		if (!opened) {
			final LinearLayout view = (LinearLayout) findViewById(R.id.appointments);

			for (int i = 0; i < view.getChildCount(); i++) {
				View toClose = view.getChildAt(i);
				close(toClose);
			}
			if (details != null) {
				details.setVisibility(View.VISIBLE);
			}
			ImageView toggle = (ImageView) inc.findViewById(R.id.toggleBtn);
			if (toggle != null) {
				toggle.setImageResource(R.drawable.accordion_up);
			}
		} else {
			close(inc);
		}
	}

	/**
	 * Hides the details and turns the arrow down. The null checks let it run on every list child,
	 * including spacers, which have neither view.
	 */
	public void close(View inc) {
		View details = inc.findViewById(R.id.details);
		if (details != null) {
			details.setVisibility(View.GONE);
		}
		ImageView toggle = (ImageView) inc.findViewById(R.id.toggleBtn);
		if (toggle != null) {
			toggle.setImageResource(R.drawable.accordion_down);
		}
	}

	/**
	 * Fetches available slots on a background thread. On success it opens the date picker with
	 * request code 1, passing the breakdown record, the slots, the reschedule flag and the
	 * activity's current isLinking value.
	 */
	private final class RescheduleTask extends ProgressDialogTask<Void, Void, Void> {
		private Context context;
		private ASVBreakdownDto breakdown;
		private String workRequestNumber;
		private boolean isPriority;
		private String accountNumber;
		private String serviceType;
		/**
		 * Fault codes and the combine flag are always passed to getAvailableSlots as null.
		 */
		private String faultCodes = null;
		private Boolean combineWorkRequest = null;
		private GetAppointmentSlotsSvc.AppointmentAvailableSlots slots;
		/**
		 * error and serviceError are written in doInBackground and read in finishProgress. The two
		 * catch blocks are exclusive, so at most one of them is set per run.
		 */
		private Exception error;
		private ServiceException serviceError;

		public RescheduleTask(Context context, String desc, ASVBreakdownDto breakdown, String accountNumber,
				String serviceType, String workRequestNumber, boolean isPriority) {
			super(context, desc);
			this.accountNumber = accountNumber;
			this.serviceType = serviceType;
			this.faultCodes = null;
			this.workRequestNumber = workRequestNumber;
			this.combineWorkRequest = null;
			this.isPriority = isPriority;
			this.breakdown = breakdown;
			this.context = context;
		}

		@Override
		protected final void finishProgress(final Void result) {
			super.finishProgress(result);

			// asvMode only selects the tracking strings: ASV gives true and BREAKDOWN gives false.
			boolean asvMode = false;

			switch (breakdown.getMode()) {

			case ASV:
				asvMode = true;
				break;
			case BREAKDOWN:
				asvMode = false;
				break;

			}

			// Both kinds of failure show the same reschedule-failed popup; a ServiceException is
			// also written to the debug log.
			if (error != null) {
				String errorMessage = AppointmentDiaryActivity.this
						.getResources().getString(R.string.appointment_diary_failed_to_reschedule);
				if (asvMode) {

					OmnitureTracker.trackDetailed(
							this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.asv_booking_amend_slots_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);
				} else {
					OmnitureTracker.trackDetailed(
							this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.breakdown_booking_amend_slots_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);

				}
				PopupDialogs.showPopup(AppointmentDiaryActivity.this.getString(R.string.popup_error_title_generic),
						AppointmentDiaryActivity.this, errorMessage);
			} else if (serviceError != null) {
				TestLog.debug(TAG, "Failed to Reschedule Appointment", serviceError);
				String errorMessage = AppointmentDiaryActivity.this
						.getResources().getString(R.string.appointment_diary_failed_to_reschedule);

				if (asvMode) {
					OmnitureTracker.trackDetailed(
							this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.asv_booking_amend_slots_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);
				} else {
					OmnitureTracker.trackDetailed(
							this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.breakdown_booking_amend_slots_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);
				}
				PopupDialogs.showPopup(AppointmentDiaryActivity.this.getString(R.string.popup_error_title_generic),
						AppointmentDiaryActivity.this, errorMessage);
			} else {
				// The picker's result comes back to onActivityResult with request code 1.
				Intent intent = new Intent(AppointmentDiaryActivity.this, DatePickerActivity.class);
				intent.putExtra("account.id", accountId);
				intent.putExtra("breakdown_dto", breakdown);
				intent.putExtra("available.slots", slots);
				intent.putExtra("reschedule", true);
				intent.putExtra("isLinking", isLinking);
				AppointmentDiaryActivity.this.startActivityForResult(intent, 1);

			}
		}

		@Override
		protected final Void doInBackground(final Void... params) {
			try {
				// If slotsService is still null, this call throws NullPointerException. The
				// general catch stores it in error, so the user sees the failure popup.
				slots = slotsService.getAvailableSlots(accountNumber, serviceType, faultCodes, workRequestNumber, combineWorkRequest, isPriority);
			} catch (ServiceException e) {
				serviceError = e;
			} catch (Exception e) {
				error = e;
			}
			return null;
		}

	}

	/**
	 * Cancels one appointment through the manage service in the background. It then reports a
	 * failure with a popup, or a success with calendar cleanup and a confirmation.
	 */
	final class CancelTask extends ProgressDialogTask<Void, Void, Void> {
		private Context context;
		private String accountNumber;
		private boolean isAsv;
		private Exception error;
		private ServiceException serviceError;
		private String appointmentRef;

		public CancelTask(Context context, String desc, String accountNumber, String appRef, boolean isAsv) {
			super(context, desc);
			// The account number is what cancelAppointment receives as its first argument.
			this.accountNumber = accountNumber;
			this.appointmentRef = appRef;
			this.isAsv = isAsv;
			this.context = context;
		}

		@Override
		protected final void finishProgress(final Void result) {
			super.finishProgress(result);
			// Both failure branches return before the success tracking at the end, so success is
			// tracked only when neither error field is set.
			if (error != null) {
				String errorMessage = AppointmentDiaryActivity.this
						.getResources().getString(R.string.appointment_diary_failed_to_cancel);
				if (isAsv) {
					OmnitureTracker.trackDetailed(this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.asv_booking_cancellation_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);
				} else {
					OmnitureTracker.trackDetailed(this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.breakdown_booking_cancellation_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);
				}
				PopupDialogs.showPopup(AppointmentDiaryActivity.this.getString(R.string.popup_error_title_generic),
						AppointmentDiaryActivity.this, errorMessage);
				return;
			} else if (serviceError != null) {
				TestLog.debug(TAG, "Failed to Cancel Appointment", serviceError);
				String errorMessage = AppointmentDiaryActivity.this
						.getResources().getString(R.string.appointment_diary_failed_to_cancel);

				if (isAsv) {
					OmnitureTracker.trackDetailed(this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.asv_booking_cancellation_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);
				} else {
					OmnitureTracker.trackDetailed(this.context,
							AppointmentDiaryActivity.this
									.getString(R.string.breakdown_booking_cancellation_failure),
							AppointmentDiaryActivity.this
									.getString(R.string.book_an_engineer),
									errorMessage);

				}
				PopupDialogs.showPopup(AppointmentDiaryActivity.this.getString(R.string.popup_error_title_generic),
						AppointmentDiaryActivity.this, errorMessage);
				return;
			} else {
				// On success, the first calendar event id stored for the account is deleted from
				// the calendar. Its stored record is deleted only when exactly one calendar row
				// was removed; landlords then see the landlord confirmation and others a simple
				// popup. With no stored event ids, the confirmation shows straight away. A
				// calendar delete returning anything but 1 shows no confirmation.
				final boolean isLandlord = LandlordHelper.hasLandlordDetails(AppointmentDiaryActivity.this, accountId);

				if (isLandlord) {
					List<String> eventIds = AccountHelper.getEventIdsForAccount(AppointmentDiaryActivity.this, accountId);
					if (eventIds.size() > 0) {
						String eventId = eventIds.get(0);
						// Stored event ids must parse as integers; a non-numeric id throws
						// NumberFormatException here.
						int deleted = CommonUtils.deleteCalendarEvent(AppointmentDiaryActivity.this, Integer.parseInt(eventId));
						// only delete from the DB once the calendar entry has been deleted
						if (deleted == 1) {
							AccountHelper.deleteEventById(context, eventId);
							final Dialog dialog = new Dialog(AppointmentDiaryActivity.this, R.style.Theme_Popup);
							dialog.setContentView(R.layout.landlord_cancel_confirmation);
							dialog.setCancelable(true);
							com.appdynamics.eumagent.runtime.c.a(dialog.findViewById(R.id.ok), new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					} else {
						final Dialog dialog = new Dialog(AppointmentDiaryActivity.this, R.style.Theme_Popup);
						dialog.setContentView(R.layout.landlord_cancel_confirmation);
						dialog.setCancelable(true);
						com.appdynamics.eumagent.runtime.c.a(dialog.findViewById(R.id.ok), new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				} else {
					List<String> eventIds = AccountHelper.getEventIdsForAccount(AppointmentDiaryActivity.this, accountId);
					if (eventIds.size() > 0) {
						String eventId = eventIds.get(0);
						int deleted = CommonUtils.deleteCalendarEvent(AppointmentDiaryActivity.this, Integer.parseInt(eventId));
						// only delete from the DB once the calendar entry has been deleted
						if (deleted == 1) {
							AccountHelper.deleteEventById(context, eventId);
							PopupDialogs.showSimplePopup(AppointmentDiaryActivity.this, "Cancel", AppointmentDiaryActivity.this
									.getString(R.string.appointment_diary_cancel_success_message), "Ok");
						}
					} else {
						PopupDialogs.showSimplePopup(AppointmentDiaryActivity.this, "Cancel",
								AppointmentDiaryActivity.this.getString(R.string.appointment_diary_cancel_success_message), "Ok");
					}
				}

			}

			// Reached on every success, even when no confirmation was shown because the calendar
			// delete did not return 1.
			if (isAsv) {
				OmnitureTracker.trackEvent(this.context,
						AppointmentDiaryActivity.this
								.getString(R.string.asv_booking_cancellation_success),
						AppointmentDiaryActivity.this
								.getString(R.string.book_an_engineer),
								AppointmentDiaryActivity.this
								.getString(R.string.asv_cancellation_confirmationn));
			} else {
				OmnitureTracker.trackEvent(
						this.context,
						AppointmentDiaryActivity.this
								.getString(R.string.breakdown_booking_cancellation_success),
						AppointmentDiaryActivity.this
								.getString(R.string.book_an_engineer),
								AppointmentDiaryActivity.this
								.getString(R.string.breakdown_cancellation_confirmation));
			}
		}

		@Override
		protected final Void doInBackground(final Void... params) {
			try {
				// When the service is not bound or not yet connected, no call is made and error
				// is set.
				if (manageBound && manageService != null) {
					manageService.cancelAppointment(accountNumber, appointmentRef);
				} else {
					error = new IllegalStateException("Manage appointment service not connected");
				}
			} catch (ServiceException e) {
				serviceError = e;
			} catch (Exception e) {
				error = e;
			}
			return null;
		}
	}

	/**
	 * The refresh loop is posted on handler. stopped is set in onPauseActivity and read in run,
	 * both on the main thread.
	 */
	final class RefreshRunnable implements Runnable {
		boolean stopped = false;

		@Override
		public final void run() {
			if (!stopped) {
				if (isScreenActive()) {
					requestUpdateService();
				}
				// Reposts only while not stopped, so refreshes continue every
				// refreshIntervalMillis until onPauseActivity sets the flag. While the screen is
				// inactive the loop keeps ticking but sends no request.
				handler.postDelayed(this, refreshIntervalMillis);
			}
		}
	}

	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();

		// The first refresh comes one interval after resuming, because onStartActivity has already
		// made the immediate request.
		refreshTask = new RefreshRunnable();
		// we want to periodically refresh the view

		handler.postDelayed(refreshTask, refreshIntervalMillis);

		// Registering here and unregistering in onPauseActivity means content changes that arrive
		// while the screen is paused do not rebuild the list.
		if (observer != null) {
			observer.register(this);
		}

		if (serviceCall != null) {
			serviceCall.register();
		}
	}

	@Override
	protected final void onPauseActivity() {
		// this is important to discard the callback
		super.onPauseActivity();
		// Stopping works through the flag rather than removeCallbacks, so the pending post still
		// fires once, sees stopped and returns without reposting. onResumeActivity builds a fresh
		// RefreshRunnable each time, so an old one never restarts.
		refreshTask.stopped = true;

		if (observer != null) {
			// Unregisters the instance registered in onResumeActivity, keeping registration paired
			// with the resume/pause cycle.
			getContentResolver().unregisterContentObserver(observer);
		}

		if (serviceCall != null) {
			serviceCall.unregister();
		}
	}

	/**
	 * Rebuilds the whole list when the open-appointment URI is notified. It registers with
	 * notifyForDescendants false, so changes notified only on URIs below that one are ignored.
	 */
	private final class OpenAppointmentObserver extends ContentObserver {

		private Uri uri;

		public OpenAppointmentObserver(Handler handler, Uri uri) {
			super(handler);
			this.uri = uri;
		}

		/**
		 * Called from onResumeActivity; the matching unregister goes through the activity's
		 * ContentResolver in onPauseActivity.
		 */
		public final void register(final Context context) {
			ContentResolver contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(this.uri, false, this);
		}

		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
			TestLog.debug("OpenAppointmentObserver", "Open Appointment Content Change: " + uri);
			// onChange is delivered through the handler passed to the constructor, so
			// loadAppointments runs on that handler's thread.
			loadAppointments();
		}
	}

	@Override
	public final void onUpdate() {
		// The update-listener callback just triggers another update request.
		requestUpdateService();
	}

	/**
	 * Starts UpdateAppointmentSvcImpl with the account number under the "accountnumber" key. It
	 * redraws nothing itself; the list changes only through the observer.
	 */
	private void requestUpdateService() {
		final String accountNumber = AccountHelper.getAccountNumber(this, accountId);
		Intent i = new Intent(this, UpdateAppointmentSvcImpl.class);
		i.setAction("com.lantenex.android.britishgas.svc.UpdateAppointmentSvc");
		i.putExtra("accountnumber", accountNumber);
		startService(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bindService is called only when onCreateActivity passes its checks; otherwise both flags
		// keep their default false and nothing is unbound.
		if (manageBound) {
			unbindService(manageConnection);
		}
		if (slotsBound) {
			unbindService(slotsConnection);
		}
	}
}
