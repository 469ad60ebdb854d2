/*
 * Builds a breakdown booking screen from the account's products and turns the user's fault picks
 * into an appointment slot request. When the layout is first posted, it reads the products, adds a
 * cover cell, a disabled Next button and one fault picker per shown product, and pairs each picker
 * with a FaultSelection held in two parallel lists. Picks come back through the picker callbacks,
 * where onFaultsChanged refuses some BWG1 faults and any mix of business services, and switches
 * the Next button. Next either starts the priority booking question or calls requestSlots, which
 * fills an ASVBreakdownDto and runs SlotsLoadTask against the slots service bound during creation.
 * The task opens the date picker with the slots, shows a payment popup, or reports failure through
 * showPopupMessage, which closes this screen.
 */
package com.lantenex.android.britishgas.breakdown;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.common.PopupWithPhoneDialerActivity;
import com.lantenex.android.britishgas.datepicker.DatePickerActivity;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;
import com.lantenex.android.britishgas.svc.impl.GetAppointmentSlotsSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets the user pick faults on the products covered by the account and
 * requests the available appointment slots for a breakdown booking.
 */
public class BreakdownActivity extends BritishGasBaseActivity implements FaultPickerCallback, FaultSelectionListener {

    /**
     * Receives the cover cell first, then the button cell, then one picker per shown product, so
     * the pickers always sit below the Next button.
     */
    private ViewGroup faultListContainer;
    /**
     * faultPickers and faultGroups are filled in the same loop with one entry each per shown
     * product, so index i of one list belongs to index i of the other; onFaultsChanged walks both
     * lists with a single index and relies on this.
     */
    private List<BreakdownFaultPicker> faultPickers;
    private List<FaultSelection> faultGroups;
    private ScrollView contentScroll;
    private Button submitButton;

    /**
     * True only when bindService accepted the binding; it decides both whether requestSlots may
     * run and whether onDestroy unbinds.
     */
    private boolean serviceBound;
    /**
     * Set by serviceConnection once the service connects and cleared on disconnect; SlotsLoadTask
     * reads it on its background thread.
     */
    private GetAppointmentSlotsSvc slotsService;

    /**
     * Kept so that a tap while an earlier load is still pending or running does not start a second
     * one.
     */
    private BreakdownActivity.SlotsLoadTask slotsLoadTask;

    /**
     * Business service of the selected faults, set when Next is tapped and handed to the priority
     * booking flow.
     */
    int businessServiceId=0;

    /**
     * Built on first use by createWarningDialog and reused for every later warning.
     */
    private Dialog warningDialog;

    /**
     * Each code is set while reading the products, when a product code matches the resource code
     * case-insensitively, and stays null when no product matches; onFaultsChanged reads bwg2Code
     * and cwg2Code.
     */
    private String bwg1Code = null;
    private String bwg2Code = null;
    private String cwg2Code = null;
    private String warrantyName;
    private String warrantyTitle;
    private String warrantyNumber;
    /**
     * Request code that onRequestPermissionsResult answers to.
     */
    private int warrantyRequestCode = 23;


    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // Both checks finish before the slots service is bound, so serviceBound stays false and
        // onDestroy does not try to unbind.
        if (getIntent() == null || getIntent().getExtras() == null) {
            TestLog.warning("BreakdownActivity", "Missing Intent ");
            finish();
            return;
        }
        if (accountId <= 0) {
            TestLog.warning("BreakdownActivity", "Missing Account ID Parameter");
            finish();
            return;
        }

        // The service is named by class and action, and BIND_AUTO_CREATE creates it if it is not
        // running. The binding is asynchronous, so slotsService stays null until serviceConnection
        // is called.
        Intent intent = new Intent(this, GetAppointmentSlotsSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.GetAppointmentSlots");
        serviceBound = this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        OmnitureTracker.trackPage(this,
                getString(R.string.breakdown_booking_select_appliance),
                getString(R.string.book_an_engineer));

        setContentView(R.layout.breakdown);

        // Posting defers the build to the UI thread's queue. Until the runnable runs,
        // faultPickers, faultGroups, contentScroll and submitButton are still null.
        getStandardView().post(new Runnable() {
            @Override
            public void run() {
                faultListContainer = (ViewGroup) findViewById(R.id.list);
                contentScroll = (ScrollView) findViewById(R.id.contentScroll);

                // The account's product names are put into the covered-by string, and the result
                // is parsed as HTML.
                String productNames = BookingHelper.buildProductNames(BreakdownActivity.this, accountId);
                Spanned text = Html.fromHtml(getString(R.string.appointment_diary_covered_by, productNames));
                View cell = ((LayoutInflater)faultListContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_address_inc, faultListContainer, false);
                TextView title = ((TextView)cell.findViewById(R.id.address));
                title.setText(text);
                    // Lets the cover text wrap over up to five lines instead of being cut off with
                    // an ellipsis.
                    title.setMinLines(1);
                    title.setMaxLines(5);
                    title.setEllipsize(null);
                faultListContainer.addView(cell);

                View buttonCell = CellViews.createCellWithButton(faultListContainer, null,
                        getString(R.string.breakdown_options_selection_msg), null, 0,
                        getString(R.string.breakdown_options_selection_next));
                submitButton = (Button) buttonCell.findViewById(R.id.standardButton);
                // Starts disabled; onFaultsChanged enables it once any group holds a selected
                // fault.
                submitButton.setEnabled(false);
                com.appdynamics.eumagent.runtime.c.a(submitButton, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Union of the selections of every group; nothing happens when it is
                        // empty.
                        Set<FaultDto> faults = getSelectedFaults();
                        if (!faults.isEmpty()) {
                            if (hasSingleBusinessService(faults))
                            {
                                // GET Appointment Slots...
                                businessServiceId = BookingHelper.getApplianceTypeById(BreakdownActivity.this, faults.iterator().next().getParentApplianceId());
                                if (BookingHelper.isPriorityBookingQuestion(BreakdownActivity.this, businessServiceId) )
                                {
                                    FaultUtils.startPriorityBooking(BreakdownActivity.this, businessServiceId, null, false);
                                }
                                else
                                {
                                    // Without the priority question, slots are requested straight
                                    // away as a normal, non-priority booking.
                                    requestSlots(false);
                                }
                            }
                            else
                            {
                                showDifferentServicesDialog();
                            }
                        }
                    }
                });

                faultListContainer.addView(buttonCell);

                // Each row is one product on the account. The columns used are 0 for the breakdown
                // id, 1 for the service id, 3 for the product code, 5 for the name and 7 for the
                // unsupported reason. The finally block closes the cursor even when building a row
                // throws.
                Cursor applianceCursor = BookingHelper.queryByAccountFk(BreakdownActivity.this, accountId);
                try {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    faultPickers = new ArrayList<>();
                    faultGroups = new ArrayList<>();
                    for (boolean hasItem = applianceCursor.moveToFirst(); hasItem; hasItem = applianceCursor.moveToNext()) {
                        int svcId = applianceCursor.getInt(1);
                        String applianceName = applianceCursor.getString(5);
                        String propCode = applianceCursor.getString(3);

                        // The flags are only ever set, never cleared, so holding a code on any
                        // product of the account counts for the whole screen.
                        if(propCode.equalsIgnoreCase(getString(R.string.code_bwg1))){ bwg1Code = getString(R.string.code_bwg1);}
                        else if(propCode.equalsIgnoreCase(getString(R.string.code_bwg2))){ bwg2Code = getString(R.string.code_bwg2);}
                        else if(propCode.equalsIgnoreCase(getString(R.string.code_cwg2))){ cwg2Code = getString(R.string.code_cwg2);}

                        // A product is dropped only when it is not breakdown bookable and the
                        // account's proposition also has no service code; either condition on its
                        // own keeps it.
                        if (!BookingHelper.isBreakdownBookable(BreakdownActivity.this, svcId) && !hasServiceCode(BreakdownActivity.this, accountId)) {
                            TestLog.debug("BreakdownActivity", "Skipping unbookable breakdown product");
                            continue;
                        }

                        final int breakdownId = applianceCursor.getInt(0);
                        // Inflated without a parent and added to the container only after all
                        // checks pass.
                        BreakdownFaultPicker picker = (BreakdownFaultPicker) inflater.inflate(R.layout.breakdown_fault_picker, null, false);
                        picker.addListener(BreakdownActivity.this);
                            picker.applianceId = accountId;
                        FaultSelection faultSelection = new FaultSelection();
                        Cursor faultsCursor = BookingHelper.queryProductItems(BreakdownActivity.this, breakdownId);
                        try {
                            // With no fault rows, a product that has an unsupported reason still
                            // gets an empty picker. Without such a reason it is skipped, unless
                            // its name contains "Plumbing" or the account has a service code. The
                            // continue leaves through the finally block, so faultsCursor is still
                            // closed.
                            if (!faultsCursor.moveToFirst() || faultsCursor.getCount() <= 0) {
                                String appUnsupportReason= applianceCursor.getString(7);
                                if ( null!=appUnsupportReason && appUnsupportReason.length()!=0)
                                {
                                    TestLog.debug("BreakdownActivity", "We have an 'unsupported reason'.. " + appUnsupportReason);
                                }
                                else if(!applianceName.contains("Plumbing") && !hasServiceCode(BreakdownActivity.this, accountId))
                                {
                                    TestLog.debug("BreakdownActivity", "SKIPPING PRODUCT, No Faults to List");
                                    continue;// No picker for a product without faults
                                }
                            } else {
                                // The product code is passed along with the rows, so the selection
                                // knows which product its faults belong to.
                                faultSelection.load(BreakdownActivity.this, breakdownId, faultsCursor, propCode);
                            }


                        } finally {
                            faultsCursor.close();
                        }

                        // The new selection is expanded even when no faults were loaded, so it is
                        // not left unexpanded.
                        faultSelection.toggleExpanded();
                        // Added in the same iteration and order as faultPickers, which keeps the
                        // two lists aligned by index.
                        faultGroups.add(faultSelection);
                        picker.bindFaults(applianceCursor, faultSelection, BreakdownActivity.this);
                        // The breakdown id of the product becomes the picker's view id.
                        picker.setId(breakdownId);
                        faultPickers.add(picker);
                        faultListContainer.addView(picker);
                    }
                } finally {
                    applianceCursor.close();
                }
            }
        });
    }


    @Override
    protected final void populate() {
        super.populate();
    }

    /**
     * Returns true only when the account's first proposition row has a non-empty value in column
     * 6. No rows, null or an empty string gives false. The finally block closes the cursor on
     * every return. It runs once per product row, so it queries again each time.
     */
    private static boolean hasServiceCode(Context context, int id) {
        String resultStr ="";

        Cursor propCur =  BookingHelper.queryPropositionByAccount(context,id);
        try {
        if(propCur.moveToFirst())
        {
            resultStr = propCur.getString(6);

            if(resultStr!= null && resultStr.length()>0)
                return true;
            else
                return false;
        }else
        {
            return false;
        }
        } finally {
            propCur.close();
        }
    }

    @Override
    public void onFaultSelected(final BreakdownFaultPicker fromPicker) {
        // Ensure that the picker is expanded fully into view

        fromPicker.requestLayout();
        // Posted so that the heights reflect the layout just requested. For example, with the
        // scroll view ending at screen y 1200 and the picker ending at 1350, it scrolls down by
        // 150. A picker that ends above the view's bottom causes no scroll.
        contentScroll.post(new Runnable() {
            @Override
            public void run() {
                int scrollHeight = contentScroll.getHeight();
                int[] contentScrollLocation = new int[2];
                contentScroll.getLocationOnScreen(contentScrollLocation);
                int scrollBottom = contentScrollLocation[1] + scrollHeight;

                int[] pickerLocation = new int[2];
                fromPicker.getLocationOnScreen(pickerLocation);

                int pickerBottom = pickerLocation[1] + fromPicker.getHeight();
                int distanceBelow = pickerBottom - scrollBottom;
                if (distanceBelow > 0) {
                    contentScroll.smoothScrollBy(0, distanceBelow);
                }
            }
        });

        for (BreakdownFaultPicker picker : faultPickers) {
            // The picker that raised the event is recognised by an equal tag and left open; every
            // other expanded picker is collapsed, so at most this one stays open.
            if (picker.getTag().equals(fromPicker.getTag())) {
                continue;
            }
            if (picker.getFaultSelector().isExpanded()) {
                picker.collapse();
            }
        }
    }

    @Override
    public void onFaultDeselected(final BreakdownFaultPicker fromPicker) {
        // Scroll back up by half the height of the picker
        fromPicker.requestLayout();
        contentScroll.post(new Runnable() {
            @Override
            public void run() {
                int height = fromPicker.getHeight();
                // Scrolls up by half the picker's measured height after relayout; a 400 pixel
                // picker moves the content up by 200.
                contentScroll.smoothScrollBy(0, -height / 2);
            }
        });
    }

    @Override
    public void onFaultsChanged(Set<FaultDto> selectedFaults, FaultDto changedFault) {
        // A BWG1 fault is refused when the account also holds BWG2, or does not hold CWG2
        if(changedFault != null && changedFault.getProductCode().equalsIgnoreCase(getString(R.string.code_bwg1))) {
            // When the account holds BWG2, the BWG1 fault is removed from every group holding it.
            // Its button is cleared, its image is reset, and the warranty popup is shown once for
            // each picker that shows the fault. The button is disabled, and the method returns
            // before the usual enable logic.
            if (bwg2Code != null && bwg2Code.equalsIgnoreCase(getString(R.string.code_bwg2))) {
                submitButton.setEnabled(false);
                for (int i = 0; i < faultGroups.size(); i++) {
                    Set<FaultDto> selectedFaultsSet = faultGroups.get(i).getSelectedFaults();
                    if (selectedFaultsSet.contains(changedFault)) {
                        selectedFaultsSet.remove(changedFault);
                        faultGroups.get(i).deselect(changedFault);
                        for (int j = 0; j < faultPickers.size(); j++) {
                            Map<FaultDto, FaultButton> tmpList = faultPickers.get(j).getFaultViews();
                            if (tmpList.containsKey(changedFault)) {
                                FaultButton fb = tmpList.get(changedFault);
                                fb.setSelected(false);
                                updateFaultImage(changedFault, fb);
                                PopupDialogs.showWarrantyPopup(BreakdownActivity.this);
                            }
                        }
                    }
                }
                return;
            }
            // Reached only when BWG2 is not held. The same refusal applies when no CWG2 product
            // was found on the account.
            if (cwg2Code == null || !cwg2Code.equalsIgnoreCase(getString(R.string.code_cwg2))) {
                submitButton.setEnabled(false);
                for (int i = 0; i < faultGroups.size(); i++) {
                    Set<FaultDto> selectedFaultsSet = faultGroups.get(i).getSelectedFaults();
                    if (selectedFaultsSet.contains(changedFault)) {
                        selectedFaultsSet.remove(changedFault);
                        faultGroups.get(i).deselect(changedFault);
                        for (int j = 0; j < faultPickers.size(); j++) {
                            Map<FaultDto, FaultButton> tmpList = faultPickers.get(j).getFaultViews();
                            if (tmpList.containsKey(changedFault)) {
                                FaultButton fb = tmpList.get(changedFault);
                                fb.setSelected(false);
                                updateFaultImage(changedFault, fb);
                                PopupDialogs.showWarrantyPopup(BreakdownActivity.this);
                            }
                        }
                    }
                }
                return;
            }
        }

        notifyUserActivity();
        if (submitButton != null) {
            // The button should be enabled exactly when at least one group has a selected fault;
            // wasEnabled lets the code below change it only on a transition.
            boolean wasEnabled = submitButton.isEnabled();
            boolean isEnabled = false;
            for (FaultSelection selection : faultGroups) {
                if (!selection.getSelectedFaults().isEmpty()) {
                    isEnabled = true;
                    break;
                }
            }
            // When the selection now spans business services, the changed fault is removed from
            // each group's set and its button is deselected. This happens right away and again
            // after pending UI work. The button's enabled state is left as it was.
            if (!hasSingleBusinessService(getSelectedFaults()))
            {
                showDifferentServicesDialog();
                // Unselect faults and groups that have different business service ids
                for (int i = 0; i <faultGroups.size() ; i++) {
                    // update faults that appear selected in the changed fault
                    Set<FaultDto> selectedFaultsSet = faultGroups.get(i).getSelectedFaults();
                    if(selectedFaultsSet.contains(changedFault)){selectedFaultsSet.remove(changedFault);}

                    // update the UI for the changed fault
                    Map<FaultDto, FaultButton> tmpList = faultPickers.get(i).getFaultViews();
                    if(tmpList.containsKey(changedFault))
                    {
                        FaultButton fb = tmpList.get(changedFault);

                        fb.setSelected(false);
                        final FaultButton fbc = fb;
                        fbc.post(new Runnable() {
                            public void run() {
                                fbc.setSelected(false);
                            }
                        });

                    }
                }
                return;
            }
            // Enables on a false-to-true transition and disables on a true-to-false one; an
            // unchanged state leaves the button alone.
            if(isEnabled && !wasEnabled)
            {
                submitButton.setEnabled(true);
                return;
            }
            if (!isEnabled && wasEnabled) {
                submitButton.setEnabled(false);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning home leaves this screen as it is without requesting anything.
        if (resultCode == RESULT_RETURN_HOME)
            return;

        // RESULT_CONTINUE asks for priority slots and RESULT_EXIT for normal ones. Result 1 is passed
        // back to the caller and this screen closes.
        if (resultCode == PriorityBookingQuestionActivity.RESULT_CONTINUE)
        {
            TestLog.debug("BreakdownActivity", "OnActivity Result - request PRIORITY available slots");
            requestSlots(true);
        }
        else if (resultCode == PriorityBookingQuestionActivity.RESULT_EXIT)
        {
            TestLog.debug("BreakdownActivity", "OnActivity Result - request Normal available slots");
            requestSlots(false);
        }
        else if (resultCode == RESULT_FIRST_USER){
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    final Set<FaultDto> getSelectedFaults() {
        // A fresh set is built on every call, so editing it never touches the groups, and a fault
        // held by two groups appears once.
        Set<FaultDto> faultSet = new HashSet<FaultDto>();
        for (FaultSelection selection : faultGroups) {
            faultSet.addAll(selection.getSelectedFaults());

        }
        return faultSet;
    }

    // A breakdown cannot be booked for faults of different business services
    private boolean hasSingleBusinessService(Set<FaultDto> selectedFaults)
    {
        // Null or empty counts as a single service, so clearing every fault never raises the
        // warning.
        if (null == selectedFaults || selectedFaults.size() <= 0) return true;

        Iterator<FaultDto> setIterator = selectedFaults.iterator();
        FaultDto nextFaultDto = setIterator.next();

        // The first fault's business service is the reference, and each other fault is compared
        // against it; the first mismatch returns false. For example, types 4, 4 and 7 give false
        // when 7 is reached, and the set's order does not change the answer.
        int businessServiceTypeId = BookingHelper.getApplianceTypeById(this, nextFaultDto.getParentApplianceId());

        while(setIterator.hasNext())
        {
            nextFaultDto = setIterator.next();
            int nextServiceId = BookingHelper.getApplianceTypeById(this, nextFaultDto.getParentApplianceId());


            if(  nextServiceId != businessServiceTypeId)
            {
                return false;
            }
        }
        return true;
    }

    final void showDifferentServicesDialog() {
        // The page is tracked each time the warning is shown, not only when the dialog is first
        // built.
        OmnitureTracker.trackPage(this,
                getString(R.string.breakdown_booking_select_appliance_different_business_services),
                getString(R.string.book_an_engineer));

        if (warningDialog == null) {
            createWarningDialog();
        }
        warningDialog.show();
    }

    /**
     * Builds the warning dialog shown when faults of different business services are selected.
     */
    private void createWarningDialog() {
        // The notification area, the close icon and the OK button all dismiss through the
        // warningDialog field. That field is assigned at the end of this method, before any of
        // these views can be clicked.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.appointment_warning_dialog);
        dialog.setCancelable(true);

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
            }
        };

        View popupView = dialog.findViewById(R.id.notification);
        com.appdynamics.eumagent.runtime.c.a(popupView, dismissListener);
        View closeIconView = dialog.findViewById(R.id.close);
        com.appdynamics.eumagent.runtime.c.a(closeIconView, dismissListener);
        View okButton = dialog.findViewById(R.id.okButton);
        com.appdynamics.eumagent.runtime.c.a(okButton, dismissListener);

        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        warningDialog = dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when the bind was accepted, matching the guard in onCreateActivity.
        if (serviceBound) {
            this.unbindService(serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast straight to the service interface, so the bound service must
            // return an object that implements GetAppointmentSlotsSvc.
            slotsService = (GetAppointmentSlotsSvc) service;
        }

        public void onServiceDisconnected(android.content.ComponentName className) {
            slotsService = null;
        }
    };



    private void requestSlots(boolean isPriority) {

        Set<FaultDto> selectedFaults = getSelectedFaults();
        // The same selection gives the joined fault ids, which go to the DTO and the slot request,
        // and the joined names, which become the booking notes and the tracked value.
        String faultCodes = FaultUtils.joinIds(selectedFaults);
        String faults = FaultUtils.joinNames(selectedFaults);


        ASVBreakdownDto  breakdownDto = new ASVBreakdownDto();
        breakdownDto.setFaultCodes(faultCodes);
        breakdownDto.setMode(ASVBreakdownDto.Mode.BREAKDOWN);
        breakdownDto.setReschedule(false);
        breakdownDto.setPriority(isPriority);
        breakdownDto.setNotes(faults);
        markEmergencyCallOut(selectedFaults,breakdownDto);

        // The account number is passed as the first argument of the slot request.
        String accNumber =AccountHelper.getAccountNumber(this, accountId );
        // Read back from the DTO built just above, on which no work request number has been set.
        String wrNumber = breakdownDto.getWorkRequestNumber();

        OmnitureTracker.trackExtra(this,
                getString(R.string.breakdown_booking_select_appliance),
                getString(R.string.book_an_engineer),
                faults);

        if (serviceBound) {
            // A new task starts only when there is none yet or the last one has finished;
            // otherwise the call does nothing.
            if (slotsLoadTask == null || slotsLoadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                slotsLoadTask = new BreakdownActivity.SlotsLoadTask(this,
                        getString(R.string.mr_finding_slots_dialog_msg), breakdownDto,
                        accNumber,
                        "Breakdown", // Passing static trade type.
                        faultCodes,
                        wrNumber,
                        isPriority);
                slotsLoadTask.execute();
            }
        } else {
            TestLog.error("BreakdownActivity", "Service Not Bound!");
            // showPopupMessage finishes this screen, so an unbound service ends the booking flow.
            showPopupMessage(getResources().getString(R.string.date_picker_no_service_error));
        }

    }

    // Flags the booking as an emergency call out when any selected fault is eligible for one
    private static void markEmergencyCallOut(Collection<FaultDto> selectedFaults, ASVBreakdownDto breakdownDto )
    {
        Iterator<FaultDto> i = selectedFaults.iterator();
        // Starts at false, then the first eligible fault sets true and stops the scan; an empty
        // collection leaves the flag false.
        breakdownDto.setEligibleForEmergencyCall(false);

        while(i.hasNext())
        {
            if(i.next().isFaultEligibleForEmergencyCall())
            {
                breakdownDto.setEligibleForEmergencyCall(true);
                TestLog.debug("BreakdownActivity", "ELIGIBLE FOR EMERGENCY CALL OUT");
                break;
            }
        }
    }


    /**
     * Calls the slots service off the UI thread and keeps the result or the exception in fields,
     * which finishProgress reads back on the UI thread.
     */
    private final class SlotsLoadTask extends ProgressDialogTask {
        private String accountNumber;
        private String appointmentType;
        private String faultCodes;
        private String workRequestNumber;
        private Boolean combineWorkRequest;
        private GetAppointmentSlotsSvc.AppointmentAvailableSlots slots;
        private Activity activity;
        private ServiceException serviceException;
        private Exception exception;
        private ASVBreakdownDto slotDto;
        private boolean priority = false;

        /**
         * The arguments are passed in order to getAvailableSlots: account number, trade type,
         * fault codes, work request number, a null combine flag, then the priority flag.
         */
        public SlotsLoadTask(Context context, String msg, ASVBreakdownDto breakdownDto, String accountNumber, String appointmentType, String faultCodes, String workRequestNumber, boolean isPriority) {
            super(context, msg);
            activity = (Activity) context;
            this.accountNumber = accountNumber;
            this.appointmentType = appointmentType;
            this.faultCodes = faultCodes;
            this.workRequestNumber = workRequestNumber;
            // The combine flag is always passed to the service as null.
            this.combineWorkRequest = null;
            this.slotDto = breakdownDto;
            this.priority = isPriority;
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // A task cancelled before it starts never calls the service; finishProgress then
                // skips all handling as well.
                if (!isCancelled()) {
                    slots = slotsService.getAvailableSlots(accountNumber, appointmentType, faultCodes, workRequestNumber, combineWorkRequest, priority);
                }
            } catch (ServiceException e) {
                this.serviceException = e;
            } catch (Exception e) {
                this.exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Hands the result on to finishProgress, which closes the progress dialog in the
            // superclass before handling the outcome.
            finishProgress((Void) result);
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            if (!isCancelled()) {
                // A general exception is checked first, then a service exception, whose message is
                // shown as the popup HTML; only with neither are the slots inspected.
                if (exception != null) {
                    TestLog.debug("BreakdownActivity", "Get appointment slots failed with Exception", exception);
                    showPopupMessage(getString(R.string.breakdown_picker_get_slots_failure));
                } else if (serviceException != null) {
                    showPopupMessage(serviceException.getMessage());
                } else {
                    switch (slots.getStatus()) {
                        case BOOKING_INVOLVES_PAYMENT:

                            String contactNo = activity.getResources().getString(R.string.call_number_button_text);
                            String paymentMessageText = activity.getResources().getString(R.string.call_message);

                            // A call number starting with 0800 switches the payment text to the
                            // message meant for those numbers.
                            if (contactNo.startsWith("0800")) {
                                paymentMessageText = activity.getResources().getString(R.string.call_message_for_0800_numbers);
                            }

                            PopupDialogs.showPaymentPopup(activity, activity.getResources().getString(R.string.mr_pop_up_title),
                                    activity.getResources().getString(R.string.mr_message), activity.getResources().getString(R.string.link_message),
                                    paymentMessageText, activity.getResources().getString(R.string.web_link_button), activity.getResources().getString(R.string.call_number_button_text));
                            break;
                        default:
                            // Every status other than payment opens the date picker with the DTO,
                            // the slots and the account id, using request code 1.
                            Intent intent = new Intent(BreakdownActivity.this, DatePickerActivity.class);
                            intent.putExtra("breakdown_dto", slotDto);
                            intent.putExtra("available.slots", slots);
                            intent.putExtra("account.id", BreakdownActivity.this.accountId);
                            startActivityForResult(intent,1);
                            break;
                    }
                }
            }
        }
    }

    private void showPopupMessage(String html) {
        OmnitureTracker.trackExtra(this,
                getString(R.string.breakdown_booking_select_appliance),
                getString(R.string.book_an_engineer),
                html);
        // The information popup carries the landlord phone number for the account.
        Intent intent = new Intent(this, PopupWithPhoneDialerActivity.class);
        intent.putExtra("Type", PopupWithPhoneDialerActivity.TYPE.Information);
        intent.putExtra("Html", html);
        intent.putExtra("Number", LandlordHelper.getLandlordPhoneNumber(this, accountId));
        startActivity(intent);
        // Sets RESULT_FIRST_USER and finishes, so every path that shows a message ends this screen
        // and tells the caller.
        setResult(RESULT_FIRST_USER);
        finish();
    }



    private void updateFaultImage(final FaultDto f, final FaultButton fb) {
        // Posted to the button's queue so that the image reset runs after the selection change has
        // been handled.
        fb.post(new Runnable() {
            @Override
            public void run() {
                Drawable image = ProductImageMapper.getInstance(BreakdownActivity.this)
                        .getFaultDrawable(f.getCode(), ProductImageMapper.FaultState.NOT_SELECTED);

                // setBackground exists only from Jelly Bean onward, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    fb.setBackgroundDrawable(image);
                } else {
                    fb.setBackground(image);
                }
                fb.invalidate();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the warranty request code is handled; other codes are ignored, and super is not
        // called for them.
        if (requestCode == warrantyRequestCode) {
            warrantyName = "5 Year Warranty";
            warrantyTitle = getString(R.string.book_5year_warranty);
            warrantyNumber = getString(R.string.five_year_warranty_customer_services_number);

            // When the permission is granted, the warranty popup is shown; when it is refused, or
            // there is no result, the screen closes.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PopupDialogs.showWarrantyPopup(this);

            } else {
                finish();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
