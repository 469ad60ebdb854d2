/*
 * Builds one appliance's row in a breakdown-booking list and lists the faults that can be reported
 * for it. bindFaults reads the appliance cursor and ties the row header to a shared
 * FaultSelection, so a tap toggles between expand and collapse. It then either explains why
 * booking isn't possible and offers a call or payment route, or adds one FaultButton and a divider
 * per fault. expand and collapse animate the fault area, swap the accordion arrow and notify every
 * registered FaultPickerCallback. faultViews and faultSelector are filled only by bindFaults, so
 * their getters return null before the first bind.
 */
package com.lantenex.android.britishgas.breakdown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * A view representing breakdown faults that can be selected by the user.
 * 
 */
public class BreakdownFaultPicker extends LinearLayout {

	/**
	 * Id passed to the appointment query in isNewFault.
	 */
	int applianceId;

	/**
	 * Emergency call view shown beneath the faults
	 * 
	 */
	private View emergencyView;
	/**
	 * Buttons keyed by fault and replaced by a new Hashtable on each bindFaults. Keys match
	 * through FaultDto.equals, which compares code, description and short description, and a
	 * Hashtable rejects null keys and values.
	 */
	private Map<FaultDto, FaultButton> faultViews;
	/**
	 * Object that keeps track of selected faults
	 */
	private FaultSelection faultSelector;
	/**
	 * Read by expand to decide whether the emergency cell is shown; bindFaults resets it to false.
	 */
	private boolean expandPending = false;
	/**
	 * Created lazily by addListener, so it stays null until the first listener arrives. As a
	 * HashSet it keeps a listener added twice only once, and gives no fixed notification order.
	 */
	private Set<FaultPickerCallback> faultListeners;

	/**
	 * Default constructor
	 */
	public BreakdownFaultPicker(Context context) {
		super(context);
	}

	/**
	 * Constructor with attributes
	 */
	public BreakdownFaultPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns fault buttons
	 */
	public final Map<FaultDto, FaultButton> getFaultViews() {
		return this.faultViews;
	}
	
	/**
	 * Registers a callback that expand notifies through onFaultSelected and collapse through
	 * onFaultDeselected.
	 */
	public final void addListener(FaultPickerCallback listener) {
		if (faultListeners == null) {
			faultListeners = new HashSet<FaultPickerCallback>();
		}
		faultListeners.add(listener);
	}


	/**
	 * Sets the emergency button visibility
	 * 
	 * @param visible
	 */
	public final void setEmergencyVisible(boolean visible) {
		// Does nothing before bindFaults has created the emergency cell.
		if (emergencyView != null) {
			int vis = (visible) ? View.VISIBLE : View.GONE;
			emergencyView.setVisibility(vis);
		}
	}

	/**
	 * Loads fault picker view
	 * 
	 * @param applianceCursor The cursor pointing to current appliance that we are loading the
	 *            faults for
	 * @param mFaultSelector An object that keeps track of faults selected by the user
	 */
	public final void bindFaults(Cursor applianceCursor, FaultSelection mFaultSelector,
			final Activity activity) {

		// The cursor must already be positioned on the appliance row; column 0 is taken as the
		// appliance id.
		final int applianceId = applianceCursor.getInt(0);
		setTag(applianceId); // store the appliance id in the view

		// Each bind starts from a fresh state: no pending emergency display and an empty button
		// map.
		expandPending = false;
		faultViews = new Hashtable<FaultDto, FaultButton>();

		// store fault tracker object
		this.faultSelector = mFaultSelector;

		// The summary view of selected faults is given the label and underline views and is
		// registered as a listener on the FaultSelection, so it hears about later selection
		// changes.
		SelectedFaultsView selectedFaultsLayout = (SelectedFaultsView) this.findViewById(R.id.selectedFaultsLayout);
		selectedFaultsLayout.addFaultView(findViewById(R.id.youselected));
		selectedFaultsLayout.addFaultView(findViewById(R.id.underline));
		mFaultSelector.addListener(selectedFaultsLayout);

		final FaultSelection selector = mFaultSelector;

		// callback for opening fault selection
		com.appdynamics.eumagent.runtime.c.a(this.findViewById(R.id.applianceView), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toggle runs before isExpanded is read, so the new state picks the branch: a
				// row that was open collapses, and one that was closed expands.
				selector.toggleExpanded();
				if (!selector.isExpanded()) {
					collapse();
				} else {

					expand(view.getContext());
				}
			}
		});

		// set visibility of the fault selector accordingly
		final View faultSelector = this.findViewById(R.id.faultSelectorLayout);
		// Shows or hides the fault area directly, with no animation, to match the state the
		// FaultSelection already holds.
		if (!selector.isExpanded()) {
			faultSelector.setVisibility(View.GONE);
		} else {
			faultSelector.setVisibility(View.VISIBLE);
		}

		// set label and image
		String applianceLabel = applianceCursor.getString(5);
		((TextView) this.findViewById(R.id.label)).setText(applianceLabel);
		ImageView mImgAppliance = (ImageView) this.findViewById(R.id.image);
		// Column 5 holds the label, and ProductImage.match picks the image from that label text.
		mImgAppliance.setImageResource(ProductImage.match(applianceLabel).getImageResource());

		// Check if Breakdown is supported
		boolean active = applianceCursor.getInt(6) > 0;

		// Check if a breakdown can be booked for this appliance
		boolean hasPayableItem = BookingHelper.hasPayableItem(activity, applianceId);
		TestLog.debug("BreakdownFaultPicker", "Product Supported: " + active
				+ ", Breakdown Bookable: " + hasPayableItem);

		// Faults are listed only when the product is active (column 6 > 0), has a payable item,
		// and its label does not contain "Plumbing". For example, an active, bookable appliance
		// labelled "Plumbing and drains" still takes this branch and is shown the plumbing
		// appointment number.
		if ((!active || !hasPayableItem) || applianceLabel.contains("Plumbing")) {

			TextView reason = (TextView) this.findViewById(R.id.reason);
			Button call = (Button) this.findViewById(R.id.numToCall);
			Button webLink = (Button) this.findViewById(R.id.clickHere);
			// The web link starts hidden and is shown again only in the payment-required case
			// below.
			webLink.setVisibility(View.GONE);
			final String serviceNumber = applianceCursor.getString(8);
			// Branch order matters. An inactive product gets the reason text from column 7 and the
			// service number from column 8 even when its label mentions plumbing. Plumbing is
			// checked next, and the last case is an active product with no payable item.
			if (!active) {
				reason.setText(applianceCursor.getString(7));
				call.setText("Call  " + serviceNumber);
			} else if (applianceLabel.contains("Plumbing")) {
				reason.setText(R.string.plumbing_book_an_appointment_message);
				call.setText(R.string.plumbing_book_an_appointment_number_appended);
				final String plumbingNumber = activity
						.getString(R.string.plumbing_book_an_appointment_number);
				com.appdynamics.eumagent.runtime.c.a(call, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupDialogs.showCallPopup(
								activity,
								activity.getString(R.string.plumbing_book_an_appointment_call_popup_title),
								activity.getString(R.string.plumbing_book_an_appointment_call_popup_sub_title),
								plumbingNumber, new Intent(Intent.ACTION_CALL, Uri
										.parse("tel:" + plumbingNumber)));
					}

				});
			} else {
				TestLog.debug("BreakdownFaultPicker", "Setting mr_payment_required text in reason");
				reason.setText(R.string.mr_payment_required_updated);
				call.setText("Call  " + serviceNumber);
				// In this case only the web link stays visible; its popup receives both the web
				// link text and the call-number text.
				call.setVisibility(View.GONE);
				webLink.setVisibility(View.VISIBLE);
				com.appdynamics.eumagent.runtime.c.a(webLink, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Resources res = getResources();
						String callNumberButton = res.getString(R.string.call_number_button_text);
						String callMessage = res.getString(R.string.call_message);
						// Numbers beginning with 0800 get a different call message.
						if (callNumberButton.startsWith("0800")) {
							callMessage = res.getString(R.string.call_message_for_0800_numbers);
						}
						PopupDialogs.showPaymentPopup(activity,
								res.getString(R.string.mr_pop_up_title),
								res.getString(R.string.mr_message),
								res.getString(R.string.link_message),
								callMessage,
								res.getString(R.string.web_link_button),
								res.getString(R.string.call_number_button_text));

					}
				});
			}
			// Plumbing rows are skipped here, so only other rows get a dialler popup for the
			// column 8 service number.
			if (!applianceLabel.contains("Plumbing")) {
				com.appdynamics.eumagent.runtime.c.a(call, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupDialogs
								.showCallPopup(
										activity,
										activity.getString(R.string.plumbing_book_an_appointment_call_popup_title),
										activity.getString(R.string.plumbing_energy_extra_book_an_appointment_call_popup_sub_title),
										serviceNumber, new Intent(Intent.ACTION_CALL, Uri
												.parse("tel:" + serviceNumber)));

					}
				});
			}

		} else { // if supported and bookable

			// hide the dialler - no longer applicable
			this.findViewById(R.id.dialerView).setVisibility(View.INVISIBLE);

			// append fault options to this layout
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.mainLayout);

			// set selected fault buttons
			Set<FaultDto> selections = selector.getSelectedFaults();

			// A null fault list leaves the area with no buttons; only the emergency cell is added
			// below.
			if (selector.getFaults() != null) {

				for (FaultDto fault : selector.getFaults()) {

					// isNewFault opens one appointment query for each fault, plus one
					// open-appointment query for each appointment found.
					boolean isNewFault = isNewFault(fault);

					// add new fault button, flagged when no open appointment has this fault
					FaultButton button = new FaultButton(getContext(), fault, selector, isNewFault);

					// store view in hashtable keyed on fault
					faultViews.put(fault, button);

					// add as button selected if necessary
					if (selections.contains(fault)) {
						// Selection is matched through FaultDto.equals, so a different object with
						// the same code and descriptions also shows as selected.
						button.setSelected(true);
					}

					// append button to layout
					layout.addView(button, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					// add divider
					ImageView divider = new ImageView(getContext());
					divider.setImageResource(R.drawable.appliances_divider);
					layout.addView(divider, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		}
		Resources res = getResources();
		// The emergency cell goes after everything bound above and starts hidden.
		this.emergencyView = CellViews.createCellWithButton(this,
				res.getString(R.string.breakdown_emergency_heading), null, res
						.getString(R.string.breakdown_emergency_description), 0,
				res.getString(R.string.breakdown_emergency_number));

		this.emergencyView.setVisibility(View.GONE);
		this.addView(this.emergencyView);
	}

	/**
	 * Returns false as soon as any open appointment, under any appointment for applianceId, has a
	 * fault code (column 3) equal to this fault's code. Otherwise it returns true, including when
	 * there are no appointments. Both cursors are closed on the early return as well as on the
	 * normal path. Example: with open records coded A1 and B2, a fault coded B2 gives false and
	 * one coded C3 gives true.
	 */
	private boolean isNewFault(FaultDto fault) {
		Cursor appointmentCursor = AccountHelper.getAppointmentsCursor(getContext(), applianceId);
		if (appointmentCursor.moveToFirst()) {
			do {
				// Column 0 of each appointment row is the key used to look up its open records.
				Cursor openAppointmentcursor = AccountHelper.getOpenAppointmentCursor(getContext(),
						appointmentCursor.getInt(0));
				if (openAppointmentcursor.moveToFirst()) {
					do {
						String faultCode = openAppointmentcursor.getString(3);
						if (faultCode.equals(fault.getCode())) {
							openAppointmentcursor.close();
							appointmentCursor.close();
							return false;
						}
					} while (openAppointmentcursor.moveToNext());
				}
				openAppointmentcursor.close();
			} while (appointmentCursor.moveToNext());
		}
		appointmentCursor.close();
		return true;
	}

	/**
	 * Collapses the fault display and notifies the listeners
	 */
	public final void collapse() {

		final View faultSelector = this.findViewById(R.id.faultSelectorLayout);

		ImageView imgAccordien = (ImageView) this.findViewById(R.id.accordion_img);
		imgAccordien.setImageResource(R.drawable.accordion_down);

		// The area is set to GONE only when the slide-out ends, because hiding it at once would
		// cut the animation short. The emergency cell is hidden as soon as the animation starts.
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fault_slide_out);
		faultSelector.setAnimation(anim);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// hide emergency button
				setEmergencyVisible(false);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				faultSelector.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// does nothing
			}
		});

		anim.start();
		
		// Listeners hear of the collapse straight away, before the animation finishes.
		if (faultListeners != null) {
			for (FaultPickerCallback listener : faultListeners) {
				listener.onFaultDeselected(this);
			}
		}

	}

	/**
	 * Expands the view to make faults available for selection
	 * 
	 * @param ctx
	 */
	public final void expand(Context ctx) {

		// Every expand is tracked as a page view.
		OmnitureTracker.trackPage(ctx,
				"Breakdown Booking - Select Appliance - Expand", "Book an Engineer");

		// expand fault selector and show faults that can be reported
		final View faultSelector = this.findViewById(R.id.faultSelectorLayout);

		ImageView imgAccordien = (ImageView) this.findViewById(R.id.accordion_img);
		imgAccordien.setImageResource(R.drawable.accordion_up);

		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fault_slide_in);
		// Unlike collapse, the area becomes visible at once, so the slide-in can play on it.
		faultSelector.setAnimation(anim);
		faultSelector.setVisibility(View.VISIBLE);

		// show emergency button if pending
		if (expandPending) {
			setEmergencyVisible(true);
		}
		
		// Each listener receives this picker through onFaultSelected, not any single fault.
		if (faultListeners != null) {
			for (FaultPickerCallback listener : faultListeners) {
				listener.onFaultSelected(this);
			}
		}
	}

	/**
	 * Returns the FaultSelection given to the last bindFaults, or null before the first bind.
	 */
	public final FaultSelection getFaultSelector() {
		return faultSelector;
	}

}
