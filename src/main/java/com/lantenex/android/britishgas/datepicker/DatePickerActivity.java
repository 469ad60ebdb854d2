/*
 * Lets a signed-in user pick an appointment day and time slot for the breakdown or ASV work
 * request held in an ASVBreakdownDto. The activity takes the DTO and an initial
 * AppointmentAvailableSlots from its intent and binds the slots service in onStartActivity. On
 * each connection it feeds the held slots through setAvailableSlots, which routes on the slots
 * status to the picker, a combine or link booking screen, or a failure popup that closes this
 * screen. The picker steps through the slot keys with two arrow buttons and fills a day wheel and
 * a time wheel from the selected key. Child screens answer through onActivityResult, which may
 * refetch slots with FetchSlotsTask, whose outcome re-enters setAvailableSlots; the Next button
 * copies the chosen slot into the DTO and opens either a CP12 warning or contact details.
 */
package com.lantenex.android.britishgas.datepicker;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.asv.ContactDetailsActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.combinebooking.CombineBookingActivity;
import com.lantenex.android.britishgas.combinebooking.LinkBookingActivity;
import com.lantenex.android.britishgas.common.PopupWithPhoneDialerActivity;
import com.lantenex.android.britishgas.landlord.CP12WarningActivity;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc.AppointmentDay;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc.GetAppointmentSlotsStatus;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc.Slot;
import com.lantenex.android.britishgas.svc.impl.GetAppointmentSlotsSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

/**
 * Shows the user the appointment slots available for combinable and linking work requests.
 */
public class DatePickerActivity extends BritishGasBaseActivity
{
    
    private static final String TAG = "DatePickerActivity";
    
    /**
     * Request codes that tell onActivityResult which child screen returned. Contact details is
     * started with the literal 1, which matches none of these, so its result reaches the catch-all
     * branch there.
     */
    private static final int COMBINE_BOOKING_REQUEST_CODE = 100;
    
    private static final int CP12_WARNING_CODE = 300;
    
    private static final int LINK_BOOKING_REQUEST_CODE = 200;
    
    /**
     * Set from the binder in onServiceConnected and cleared on disconnection; fetchSlots refuses
     * to start a fetch while it is null.
     */
    protected GetAppointmentSlotsSvc slotsService;
    
    /**
     * The slot data the screen reads from: getKeys() gives the list the arrow buttons step
     * through, and getSlots(key) gives the days for one key, each holding its time slots. First
     * taken from the intent, later replaced by setAvailableSlots, and set to null before an
     * unpriced refetch.
     */
    GetAppointmentSlotsSvc.AppointmentAvailableSlots availableSlots;
    
    Dialog warningDialog;
    
    private TextView monthTextView;
    
    private ImageButton monthUpButton;
    
    private ImageButton monthDownButton;
    
    /**
     * The date wheel lists the days of the selected key; the time wheel lists the slots of the day
     * at the date wheel's current position.
     */
    WheelView dateWheel;
    
    WheelView timeWheel;
    
    /**
     * Taken from the intent; it carries the request into every child screen and receives the
     * chosen slot's details when Next is pressed.
     */
    ASVBreakdownDto breakdownDto;
    
    /**
     * Maps short day names to their long form.
     */
    private static enum ShortToLongDates
    {
        MON("MONDAY"),
        
        TUE("TUESDAY"),
        
        WED("WEDNESDAY"),
        
        THU("THURSDAY"),
        
        FRI("FRIDAY"),
        
        SAT("SATURDAY"),
        
        SUN("SUNDAY");
        
        private String longform;
        
        private ShortToLongDates(String longform)
        {
            this.longform = longform;
        }
        
        public final String getLongform()
        {
            return this.longform;
        }
    }
    
    private final class DayWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelAdapter
    {
        
        private List<AppointmentDay> days;
        
        private DateFormat dayFormat = new SimpleDateFormat("dd MMM", Locale.UK);
        
        public DayWheelAdapter(List<AppointmentDay> days)
        {
            
            this.days = days;
            
            // Every new day adapter turns cyclic scrolling off, overriding the setCyclic(true)
            // from onCreateActivity once the wheel is first populated.
            dateWheel.setCyclic(false);
        }
        
        @Override
        public int getItemsCount()
        {
            // A null day list counts as zero items.
            return this.days != null ? this.days.size() : 0;
        }
        
        @Override
        public View getItem(int position, View convertView, ViewGroup parent)
        {
            
            // Rows are recycled by the wheel, so a view is inflated only when none is passed in.
            if (convertView == null)
            {
                convertView =
                        ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.appointment_spinner_slot, null, false);
            }
            
            TextView dayText = ((TextView) convertView.findViewById(R.id.dayText));
            TextView dateText = ((TextView) convertView.findViewById(R.id.dateText));
            
            AppointmentDay day = this.days.get(position);
            
            // Today and tomorrow come from the device clock and are matched against the slot day
            // by comparing their Formats.formatDate strings, not the Date values.
            Calendar c = new GregorianCalendar();
            c.add(Calendar.DATE, 1); // Add one day.
            Date tomorrowDate = c.getTime();
            
            String today = Formats.formatDate(new Date());
            String tomorrow = Formats.formatDate(tomorrowDate);
            // The day name must be one of the seven three-letter names in any case, for example
            // "Wed" becomes WED and then "WEDNESDAY"; any other value makes valueOf throw
            // IllegalArgumentException, and this lookup runs even for rows later labelled today or
            // tomorrow.
            String dayName = ShortToLongDates.valueOf(day.getName().toUpperCase(Locale.UK)).getLongform();
            
            if (Formats.formatDate(day.getDate()).equals(today))
            {
                dayText.setText(getString(R.string.today));
            }
            else if (Formats.formatDate(day.getDate()).equals(tomorrow))
            {
                dayText.setText(getString(R.string.tomorrow));
            }
            else
            {
                dayText.setText(dayName);
            }
            
            // The date line always shows day and short month in UK form, for example 05 Mar, even
            // when the day line says today or tomorrow.
            String dayStr = this.dayFormat.format(day.getDate());
            
            dateText.setText(dayStr);
            
            return convertView;
        }
    }
    
    private final class SlotWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelAdapter
    {
        
        private AppointmentDay day;
        
        public SlotWheelAdapter(AppointmentDay day)
        {
            this.day = day;
        }
        
        @Override
        public int getItemsCount()
        {
            // getSlots() must not be null, since the count is taken straight from it.
            return this.day.getSlots().size();
        }
        
        @Override
        public View getItem(int position, View convertView, ViewGroup parent)
        {
            
            if (convertView == null)
            {
                convertView =
                        ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.appointment_spinner_slot, null, false);
            }
            
            TextView typeText = ((TextView) convertView.findViewById(R.id.typeText));
            
            // The type label is made visible first because a recycled row may have had it hidden
            // by the default branch below for an earlier slot.
            typeText.setVisibility(View.VISIBLE);
            
            TextView timeText = ((TextView) convertView.findViewById(R.id.timeText));
            
            Slot slot = this.day.getSlots().get(position);
            
            // A null slot leaves both texts as they were on the inflated or recycled view.
            if (slot != null)
            {
                
                switch (slot.getType())
                {
                case ALLDAY:
                    typeText.setText(R.string.appointment_picker_type_allday);
                    break;
                case EVENING:
                    typeText.setText(R.string.appointment_picker_type_evening);
                    break;
                case FF:
                    typeText.setText(R.string.appointment_picker_type_family_friendly);
                    break;
                default:
                    typeText.setVisibility(View.GONE);
                }
                
                // Shows the start and end strings as received, for example 08:00 - 13:00.
                timeText.setText(String.format("%s - %s", slot.getStartTime(), slot.getEndTime()));
            }
            
            return convertView;
        }
    }
    
    /**
     * When set from the intent, a combinable status refetches unpriced slots instead of opening
     * the combine screen.
     */
    private boolean chooseAnotherDate;
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            
            // The binder object must itself implement GetAppointmentSlotsSvc, otherwise the cast
            // below throws ClassCastException.
            TestLog.debug(TAG, "On service connected");
            
            // The binder is the slots service itself
            DatePickerActivity.this.slotsService = (GetAppointmentSlotsSvc) service;
            
            // Apply any slots already received
            if (DatePickerActivity.this.availableSlots != null) {
                // Each time the bind made in onStartActivity connects, the held slots run through
                // setAvailableSlots again, so the status routing there is repeated, including any
                // child screen it starts.
                DatePickerActivity.this.setAvailableSlots(DatePickerActivity.this.availableSlots);
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            
            DatePickerActivity.this.slotsService = null;
        }
    };
    
    /**
     * Holds the result of bindService; fetchSlots and FetchSlotsTask both check it before using
     * slotsService.
     */
    protected boolean serviceBound = false;
    
    boolean reschedule = false;
    
    boolean isLinking = false;
    
    Button nextButton;
    
    private boolean cp12Checked;
    
    /**
     * The key at dayIndex in availableSlots.getKeys(), set by updateDateDisplay and used to look
     * up the days for both wheels and for the Next button.
     */
    String selectedDate;
    
    /**
     * Only one fetch is tracked; fetchSlots cancels a pending or running one before replacing it.
     */
    private DatePickerActivity.FetchSlotsTask slotsTask = null;
    
    /**
     * failureMessage and failureTitle are only sent to the tracker in showFailure; the text shown
     * to the user is passed to it separately.
     */
    private String failureMessage = "";
    
    private String failureTitle = "";
    
    /**
     * True while the user drags the date wheel, so the changing listener skips rebuilding the time
     * wheel for every passing item and the scroll-finished listener rebuilds it once.
     */
    private boolean wheelScrolling = false;
    
    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState)
    {
        
        super.onCreateActivity(savedInstanceState);
        
        // Each check below ends the screen with finish() and a return, before any layout is set,
        // when a required input is missing.
        if (this.accountId <= 0) {
            // Make sure user is logged in
            TestLog.warning(TAG, "Missing Account Id");
            finish();
            return;
        }
        
        initialiseScreen();
        
        // Cleared for each new screen so checkCp12Expiry can act for it.
        this.cp12Checked = false;
        
        this.breakdownDto = getIntent().getParcelableExtra("breakdown_dto");
        
        if (this.breakdownDto == null) {
            TestLog.warning(TAG, "Missing Breakdown DTO");
            finish();
            return;
        }
        
        this.availableSlots = getIntent()
                .getParcelableExtra("available.slots");
        
        if (this.availableSlots == null)
        {
            TestLog.warning(TAG, "Available Slots is Null");
            finish();
            return;
        }
        TestLog.debug(TAG, " ************ breakdownDto ************* " + this.breakdownDto.getMode());
        
        this.reschedule = getIntent().getBooleanExtra("reschedule", false);
        this.isLinking = getIntent().getBooleanExtra("isLinking", false);
        
        this.chooseAnotherDate = getIntent().getBooleanExtra("choose_another_date_flag",
                false);
        
        TestLog.debug(TAG, " ************ isLinkingAppointment ************* " + this.isLinking);
        
        // Reports the screen opening with no slot chosen yet (false); the Next button later
        // reports again with the chosen slot and true.
        SlotStatusReporter.reportSlotSelection(this, null, this.breakdownDto, false, this.reschedule);
        
        setContentView(R.layout.appointment_date_picker);
        
        this.monthUpButton = (ImageButton) findViewById(R.id.monthUpButton);
        c.a(this.monthUpButton, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The up arrow moves one key forward; on the last key the increment is undone
                // without a redraw. For example with three keys and dayIndex 2, it becomes 3,
                // equals the size, and drops back to 2.
                DatePickerActivity.this.dayIndex++;
                List<String> dates = DatePickerActivity.this.availableSlots.getKeys();
                if (DatePickerActivity.this.dayIndex == dates.size()) {
                    DatePickerActivity.this.dayIndex--;
                } else {
                    DatePickerActivity.this.updateDateDisplay();
                }
            }
        });

        this.monthDownButton = (ImageButton) findViewById(R.id.monthDownButton);
        c.a(this.monthDownButton, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The down arrow does nothing on the first key, see previousDay.
                DatePickerActivity.this.previousDay();
            }
        });
        
        this.monthTextView = (TextView) findViewById(R.id.monthTextView);
        
        this.dateWheel = (WheelView) findViewById(R.id.dateWheel);
        this.timeWheel = (WheelView) findViewById(R.id.timeWheel);
        
        this.dateWheel.setCyclic(true);
        this.timeWheel.setCyclic(false);
        
        // Create the custom dialog...
        Dialog dialog = new Dialog(this);
        // The warning dialog is built once and kept in warningDialog; its notification, close and
        // OK views each just dismiss it.
        dialog.setContentView(R.layout.appointment_warning_dialog);
        dialog.setCancelable(true);
        
        // User dismisses dialog, continue into app...
        View.OnClickListener continueListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerActivity.this.warningDialog.dismiss();
            }
        };
        
        c.a(dialog.findViewById(R.id.notification), continueListener);
        c.a(dialog.findViewById(R.id.close), continueListener);
        c.a(dialog.findViewById(R.id.okButton), continueListener);
        
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        this.warningDialog = dialog;
        
        ViewGroup messageContainer = (ViewGroup) findViewById(R.id.messageLayout);
        View messageCell = null;
        
        StandardView root = getStandardView();
        // The failure title is fixed here, before any failure can be reported through showFailure.
        this.failureTitle = getString(R.string.book_an_engineer);
        
        // Show the appropriate message...
        switch (this.breakdownDto.getMode())
        {
            // ASV and BREAKDOWN create the same cell with different sub titles and headers; any
            // other mode leaves messageCell null, and the nextButton lookup after the switch
            // dereferences it, so this screen requires one of these two modes.
            case ASV:
            {
                
                // Show the ASV message...
                messageCell =
                        CellViews.createCellWithButton(
                                messageContainer,
                                getString(R.string.appointment_picker_sub_title_asv),
                                null,
                                getString(R.string.appointment_picker_selection_message),
                                0,
                                getString(R.string.breakdown_options_selection_next));
                root.setHeaderTitleRes(R.string.appointment_picker_title_header_asv);
                
                break;
            }
            case BREAKDOWN:
            {
                
                TestLog.debug(TAG, "Faults: " + this.breakdownDto.getNotes());
                
                // Show the Breakdown message...
                messageCell =
                        CellViews.createCellWithButton(
                                messageContainer,
                                getString(R.string.appointment_picker_sub_title_breakdown),
                                null,
                                getString(R.string.appointment_picker_selection_message),
                                0,
                                getString(R.string.breakdown_options_selection_next));
                root.setHeaderTitleRes(R.string.appointment_picker_title_header_breakdown);
                
                break;
            }
            default:
            {
                break;
            }
        }
        
        this.nextButton = (Button) messageCell.findViewById(R.id.standardButton);
        
        c.a(this.nextButton, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                
                // Disable the button...
                DatePickerActivity.this.nextButton.setEnabled(false);
                
                // The button was disabled first so a second tap cannot run this again before
                // another screen opens; onResumeActivity turns it back on. The wheel positions
                // pick the day within the key's list and the slot within that day, e.g. date item
                // 2 and time item 1 mean the third day's second slot.
                final int dateIndex = DatePickerActivity.this.dateWheel.getCurrentItem();
                final int timeIndex = DatePickerActivity.this.timeWheel.getCurrentItem();
                
                final AppointmentDay day = DatePickerActivity.this.availableSlots.getSlots(DatePickerActivity.this.selectedDate).get(
                        dateIndex);
                
                final Slot slot = day.getSlots().get(timeIndex);
                // set the date on the slot
                slot.setDate(day.getDate());
                
                // The chosen slot's work request number, times, code, type name and date are
                // copied into the DTO that goes on to the contact details or CP12 screen.
                DatePickerActivity.this.breakdownDto.setWorkRequestNumber(slot.getWorkRequestNumber());
                DatePickerActivity.this.breakdownDto.setStartTime(slot.getStartTime());
                DatePickerActivity.this.breakdownDto.setEndTime(slot.getEndTime());
                DatePickerActivity.this.breakdownDto.setSlotCode(slot.getCode());
                DatePickerActivity.this.breakdownDto.setSlotType(slot.getType().name());
                DatePickerActivity.this.breakdownDto.setSlotDate(day.getDate());
                
                // Report the selected slot...
                SlotStatusReporter.reportSlotSelection(DatePickerActivity.this, slot, DatePickerActivity.this.breakdownDto, true,
                        DatePickerActivity.this.reschedule);
                
                // The warning applies only to landlord accounts, and only in ASV mode or while
                // linking. It compares the date of the slot just chosen.
                if (DatePickerActivity.this.breakdownDto.getSlotDate() != null
                        && LandlordHelper.hasLandlordDetails(DatePickerActivity.this, DatePickerActivity.this.accountId)
                        && (DatePickerActivity.this.breakdownDto.getMode().equals(ASVBreakdownDto.Mode.ASV) || DatePickerActivity.this.isLinking))
                {
                    // Uses the day's Date just copied into the DTO, in milliseconds; when a
                    // warning is needed the CP12 screen opens instead of contact details and this
                    // handler stops.
                    long apptTime = DatePickerActivity.this.breakdownDto.getSlotDate().getTime();
                    if (LandlordHelper.shouldDisplayCP12Warning(DatePickerActivity.this, DatePickerActivity.this.accountId, apptTime))
                    {
                        showCp12Warning(CP12WarningActivity.WarningState.CHOSEN_APPT_AFTER_EXPIRY);
                        return;
                    }
                }
                
                // Starting Contact Details screen for result
                Intent intent = new Intent(DatePickerActivity.this, ContactDetailsActivity.class);
                
                intent.putExtra("breakdown_dto", DatePickerActivity.this.breakdownDto);
                intent.putExtra("account.id", DatePickerActivity.this.accountId);
                
                // Request code 1 matches none of this screen's constants, so unless the child
                // returns RESULT_RETURN_HOME its result makes onActivityResult set result 1 and
                // close this screen.
                DatePickerActivity.this.startActivityForResult(intent, 1);
            }
        });
        
        // Hidden but still laid out until showDatePicker finds keys to show and fades it in.
        this.nextButton.setVisibility(View.INVISIBLE);
        
        messageContainer.addView(messageCell);
    }
    
    @Override
    protected final void onStartActivity()
    {
        
        super.onStartActivity();
        
        // Connect to the slots service
        Intent intent = new Intent(this, GetAppointmentSlotsSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.GetAppointmentSlots");
        // bindService's boolean says whether the bind was accepted; the service itself arrives
        // later in onServiceConnected, and BIND_AUTO_CREATE creates it if needed.
        this.serviceBound = bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        TestLog.debug(TAG, "OnConfigurationChanged");
    }
    
    @Override
    public final void onResumeActivity()
    {
        
        super.onResumeActivity();
        if (this.nextButton != null)
        {
            // Re-enables Next after the Next handler disabled it, for example on return from
            // contact details or the CP12 warning; the null check covers the create step returning
            // before the button is found.
            this.nextButton.setEnabled(true);
        }
    }
    
    private void checkCp12Expiry()
    {
        
        TestLog.debug(TAG, "Checking CP12");
        
        // cp12Checked stops the warning here from being repeated on later showDatePicker calls;
        // non-landlord accounts skip the whole check.
        if (LandlordHelper.hasLandlordDetails(this, this.accountId) && !this.cp12Checked)
        {
            TestLog.debug(TAG, "Landlord account - Checking CP12 expiry");
            
            // getKeys() is read before the availableSlots null check further down, so this method
            // relies on slots being set; showDatePicker checks that before calling.
            List<String> dates = this.availableSlots.getKeys();
            
            // A null or empty key list means there is nothing to book, so the NO_APPOINTMENTS
            // warning opens and the check is marked done.
            if (dates == null || dates.size() == 0)
            {
                showCp12Warning(CP12WarningActivity.WarningState.NO_APPOINTMENTS);
                this.cp12Checked = true;
                return;
            }
            
            // Fetch first time slot and check it against CP12
            TestLog.debug("LandlordHelper", "Checking first Appointment slot against CP12 expiry");
            boolean expiresBeforeFirstSlot = false;
            if (this.availableSlots != null)
            {
                List<String> slotDates = this.availableSlots.getKeys();
                if (slotDates != null && slotDates.size() > 0)
                {
                    // Only the first day of the first key is compared, taken as the earliest slot;
                    // its date in milliseconds goes to shouldDisplayCP12Warning.
                    List<AppointmentDay> firstDays = this.availableSlots.getSlots(slotDates.get(0));
                    if (firstDays != null && firstDays.size() > 0)
                    {
                        Date firstDate = firstDays.get(0).getDate();
                        if (firstDate != null)
                        {
                            expiresBeforeFirstSlot =
                                    LandlordHelper.shouldDisplayCP12Warning(this, this.accountId, firstDate.getTime());
                            if (expiresBeforeFirstSlot)
                            {
                                TestLog.debug("LandlordHelper", "CP12 Expires before Earliest Appointment");
                            }
                        }
                    }
                }
            }
            
            // When the first slot is not past expiry, cp12Checked stays false and the check runs
            // again on the next showDatePicker.
            if (expiresBeforeFirstSlot)
            {
                this.cp12Checked = true;
            }
        }
    }
    
    public final void setAvailableSlots(GetAppointmentSlotsSvc.AppointmentAvailableSlots availableSlots)
    {
        
        TestLog.debug(TAG, "Set available slots: " + availableSlots);
        
        // The field is replaced before the null check, so a null result also clears the held slots
        // before the failure popup closes the screen.
        this.availableSlots = availableSlots;
        
        if (availableSlots == null)
        {
            showFailure(getString(R.string.date_picker_error_unable_to_get_appointments));
            return;
        }
        
        // Message shown if the slots cannot be offered
        String message = availableSlots.getNotes();
        
        // The notes double as the user message for every failure case below.
        GetAppointmentSlotsStatus status = availableSlots.getStatus();
        boolean isPriority = this.breakdownDto.isPriority();
        
        TestLog.debug(TAG, "Available slots status: " + status + "  isPriority: " + isPriority);
        
        switch (status)
        {
        case SUCCESS:
        {
            // Show date picker...
            TestLog.debug(TAG, "Show Date Picker");
            showDatePicker();
            break;
        }
        case ASV_DUE_IB_ALREADY_BOOKED_AND_COMBINABLE:
        // With chooseAnotherDate set, slots are refetched unpriced (FALSE); otherwise the combine
        // screen opens with the slots under the combinable.work.request key and answers through
        // COMBINE_BOOKING_REQUEST_CODE.
        case COMBINABLE_BOOKING_EXISTS:
        {
            
            TestLog.debug(TAG, "Combinable");
            
            // Store the priority flag
            this.breakdownDto.setPriority(isPriority);
            
            if (this.chooseAnotherDate)
            {
                TestLog.debug(TAG, " ****** CHOOSE ANOTHER TIME ********** ");
                
                // Fetch another set of slots
                fetchSlots(Boolean.FALSE, isPriority);
            }
            else
            {
                // Show Combine Booking Confirm screen...
                Intent intent = new Intent(this, CombineBookingActivity.class);
                intent.putExtra("combinable.work.request", availableSlots);
                intent.putExtra("account.id", this.accountId);
                intent.putExtra("breakdown_dto", this.breakdownDto);
                startActivityForResult(intent, COMBINE_BOOKING_REQUEST_CODE);
            }
            break;
        }
        case ASV_DUE_WHEN_BOOKING_BREAKDOWN:
        {
            
            // LinkBookingActivity.bookingConfirmed is static and shared across screens: when set,
            // it is consumed here by resetting it to false and the picker is shown; when clear, a
            // reschedule goes straight to the picker and anything else opens the link screen
            // first.
            if (!LinkBookingActivity.bookingConfirmed)
            {
                TestLog.debug(TAG, "Show Linking Screen - ASV DUE");
                if (this.reschedule)
                {
                    showDatePicker();
                }
                else
                {
                    Intent intent = new Intent(this, LinkBookingActivity.class);
                    intent.putExtra("account.id", this.accountId);
                    intent.putExtra("available.slots", this.availableSlots);
                    intent.putExtra("breakdown.dto", this.breakdownDto);
                    startActivityForResult(intent, LINK_BOOKING_REQUEST_CODE);
                }
            }
            else
            {
                TestLog.debug(TAG, "Show Date Picker - ASV DUE");
                LinkBookingActivity.bookingConfirmed = false;
                showDatePicker();
            }
            break;
        }
        
        case BOOKING_INVOLVES_PAYMENT:
        case COMBINE_BOOKING_ACCEPTED_BY_CUSTOMER:
        {
            // These statuses leave the screen as it is, with Next still hidden unless an earlier
            // call showed the picker.
            TestLog.debug(TAG, "Doing Nothing");
            break;
        }
        
        case NO_SLOTS_AVAILABLE:
        case FAILED_VALIDATION:
        case GAD_FAIL:
        case MISSING_MANDATORY_FIELDS:
        case BOOKING_EXISTS_NOT_COMBINABLE:
        case WMIS_BANNER_DOWN:
        {
            // The listed statuses tag the tracking event with the ASV failure text; the default
            // case reuses whatever failureMessage already holds, empty at first.
            this.failureMessage = getString(R.string.asv_failure);
            showFailure(message);
            break;
        }
        default:
        {
            showFailure(message);
            break;
        }
        }
    }
    
    private void showDatePicker()
    {
        
        // Starts at the first key each time. previousDay does nothing at index 0, so
        // updateDateDisplay is the call that selects key 0 and fills the wheels.
        this.dayIndex = 0;
        
        List<String> keys = this.availableSlots != null ? this.availableSlots.getKeys() : null;
        if (keys != null && !keys.isEmpty())
        {
            // Show the date picker for the first available day...
            previousDay();
            updateDateDisplay();
            
            // Display the next button...
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            this.nextButton.setAnimation(fadeIn);
            this.nextButton.setVisibility(View.VISIBLE);
        }
        
        // Skipped while a fetch is pending or running, as its result will pass through
        // setAvailableSlots again. ASV mode always checks, BREAKDOWN only when linking. This runs
        // even with no keys, which is how checkCp12Expiry reaches NO_APPOINTMENTS.
        if (!isTaskRunning() && this.availableSlots != null && this.breakdownDto != null)
        {
            switch (this.breakdownDto.getMode())
            {
            case ASV:
                // check if the asv date is after cp12 expiry before showing date picker
                TestLog.debug(TAG, "Check CP12 Expiry for landlord ASV");
                checkCp12Expiry();
                break;
            case BREAKDOWN:
                // for the case when you have a landlord account and have been linking
                if (this.isLinking)
                {
                    TestLog.debug(TAG, "Breakdown in request but as it is a linked account it should show CP12 Expiry pop up.");
                    checkCp12Expiry();
                }
                break;
            }
        }
    }
    
    /**
     * Setup the wheels and populate them.
     */
    private void setupWheels()
    {
        
        // Both wheels must exist; if either is null the method returns without touching the
        // adapters.
        if (this.dateWheel == null)
        {
            return;
        }
        if (this.timeWheel == null)
        {
            return;
        }
        
        this.dateWheel.stopScrolling();
        
        // Populate dates...
        this.dateWheel.setViewAdapter(new DayWheelAdapter(this.availableSlots.getSlots(this.selectedDate)));
        
        this.timeWheel.stopScrolling();
        
        // Make sure when an item in the first wheel is selected that the time wheel is populated for the time for that
        // day...
        this.dateWheel.addChangingListener(new kankan.wheel.widget.OnWheelChangedListener() {
            @Override
            public final void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!DatePickerActivity.this.wheelScrolling) {
                    List<AppointmentDay> daySlots = DatePickerActivity.this.availableSlots.getSlots(DatePickerActivity.this.selectedDate);
                    DatePickerActivity.this.populateTimeWheel(daySlots.get(newValue));
                }
            }
        });
        
        this.dateWheel.addScrollingListener(new kankan.wheel.widget.OnWheelScrollListener() {
            @Override
            public final void onScrollingStarted(WheelView wheel) {
                DatePickerActivity.this.wheelScrolling = true;
            }

            @Override
            public final void onScrollingFinished(WheelView wheel) {
                DatePickerActivity.this.wheelScrolling = false;
                List<AppointmentDay> daySlots = DatePickerActivity.this.availableSlots.getSlots(DatePickerActivity.this.selectedDate);
                DatePickerActivity.this.populateTimeWheel(daySlots.get(DatePickerActivity.this.dateWheel
                        .getCurrentItem()));
            }
        });
        
        // The date wheel starts on the first day and the time wheel is filled for it; the key's
        // day list must not be empty or get(0) throws.
        this.dateWheel.setCurrentItem(0);
        
        // Sets up the time wheel with the selected day...
        populateTimeWheel(this.availableSlots.getSlots(this.selectedDate).get(this.dateWheel.getCurrentItem()));
    }
    
    /**
     * Initialises the time wheel with the day specified.
     * 
     * @param day the day whose slots are shown
     */
    private void populateTimeWheel(AppointmentDay day)
    {
        
        SlotWheelAdapter slotAdapter = new SlotWheelAdapter(day);
        
        // A new adapter per day; moving to item 0 puts the first slot in focus, so the Next
        // handler reads an index valid for this day.
        this.timeWheel.setViewAdapter(slotAdapter);
        
        // Set focus on the first slot...
        this.timeWheel.setCurrentItem(0, true);
    }
    
    private void fetchSlots(Boolean priceCombinedWr, boolean isPriority)
    {
        
        // Only ASV and BREAKDOWN map to a mode string; any other mode passes null to the service.
        String mode = null;
        
        switch (this.breakdownDto.getMode())
        {
        case ASV:
            mode = "ASV";
            break;
        case BREAKDOWN:
            mode = "Breakdown";
            break;
        }
        String accountNumber = AccountHelper.getAccountNumber(this, this.accountId);
        // The DTO's work request number goes to the description argument and its fault codes to
        // the reference argument.
        final String description = this.breakdownDto.getWorkRequestNumber();
        final String reference = this.breakdownDto.getFaultCodes();
        
        // Without a bound, connected service the screen shows the no-service failure, which also
        // finishes it.
        if (!this.serviceBound || this.slotsService == null)
        {
            TestLog.error(TAG, "Service Not Bound!");
            showFailure(getResources().getString(R.string.date_picker_no_service_error));
            return;
        }
        
        if (isTaskRunning())
        {
            TestLog.warning(TAG, "Killing already running task");
            // cancel(true) asks the old task to stop before it is replaced, so slotsTask always
            // holds the newest fetch.
            this.slotsTask.cancel(true);
        }
        
        // priceCombinedWr is TRUE to price the combined request (result 1000) and FALSE for
        // unpriced slots (result 1500 or chooseAnotherDate).
        this.slotsTask =
                new FetchSlotsTask(this, getString(R.string.mr_finding_slots_dialog_msg), accountNumber, mode, reference,
                        description, priceCombinedWr, isPriority);
        this.slotsTask.execute();
    }
    
    private boolean isTaskRunning()
    {
        
        boolean result = false;
        
        if (this.slotsTask != null)
        {
            
            // PENDING (created, not yet started) and RUNNING both count as running; a FINISHED or
            // absent task does not.
            switch (this.slotsTask.getStatus())
            {
            case RUNNING:
            
            case PENDING:
                result = true;
                break;
            }
            
        }
        
        return result;
    }
    
    private void showFailure(String message)
    {
        // Every failure path ends here: the failure is tracked with the stored title and message,
        // the information popup gets the message as HTML plus the landlord phone number, and this
        // screen finishes.
        OmnitureTracker.trackDetailed(this, this.failureMessage, this.failureTitle, message);
        
        TestLog.debug(TAG, "General Failure in Date Picker, showing Customer Care number");
        
        Intent intent = new Intent(this, PopupWithPhoneDialerActivity.class);
        intent.putExtra("Type", PopupWithPhoneDialerActivity.TYPE.Information);
        intent.putExtra("Html", message);
        intent.putExtra("Number", LandlordHelper.getLandlordPhoneNumber(this, this.accountId));
        intent.putExtra("account.id", this.accountId);
        startActivity(intent);
        
        finish();
    }
    
    final void previousDay()
    {
        // Moves one key back and redraws; at index 0 nothing changes.
        if (this.dayIndex > 0) {
            this.dayIndex--;
            updateDateDisplay();
        }
    }
    
    final void updateDateDisplay()
    {
        // dayIndex must be a valid index into the key list; get runs before the emptiness test
        // below, so an empty list throws here.
        List<String> dates = this.availableSlots.getKeys();
        
        // Update the month view...
        this.selectedDate = dates.get(this.dayIndex);
        this.monthTextView.setText(this.selectedDate);
        
        // Arrows show only where a move is possible: with three keys, index 0 hides down and shows
        // up, index 1 shows both, index 2 shows down and hides up.
        if (this.dayIndex > 0 && !dates.isEmpty())
        {
            this.monthDownButton.setVisibility(View.VISIBLE);
        }
        else
        {
            this.monthDownButton.setVisibility(View.INVISIBLE);
        }
        
        if (this.dayIndex < this.availableSlots.getKeys().size() - 1)
        {
            this.monthUpButton.setVisibility(View.VISIBLE);
        }
        else
        {
            this.monthUpButton.setVisibility(View.INVISIBLE);
        }
        
        // Refilling the wheels here resets both to their first item on every key change.
        setupWheels();
    }
    
    /**
     * Show the CP12 warning (pass in the warning type).
     * 
     * @param warningState the warning to show
     */
    private void showCp12Warning(CP12WarningActivity.WarningState warningState)
    {
        
        TestLog.debug(TAG, "Display CP12 Expiry Warning: " + warningState.name());
        
        // The warning state travels by its enum name; the slots and DTO go along, and the answer
        // returns under CP12_WARNING_CODE.
        Intent intent = new Intent(this, CP12WarningActivity.class);
        intent.putExtra("warningState", warningState.name());
        intent.putExtra("account.id", this.accountId);
        intent.putExtra("combinable.work.request", this.availableSlots);
        intent.putExtra("breakdown_dto", this.breakdownDto);
        startActivityForResult(intent, CP12_WARNING_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // RESULT_RETURN_HOME is checked before the request code, so it is handled the same way
        // for every screen: the picker stays open and nothing else happens.
        if (resultCode == RESULT_RETURN_HOME)
        {
            TestLog.debug(TAG, "RESULT_MAIN_MENU code: " + resultCode);
        }
        else if (requestCode == COMBINE_BOOKING_REQUEST_CODE)
        {
            TestLog.debug(TAG, "COMBINE BOOKING RESULT code: " + resultCode);
            
            boolean isPriority = this.breakdownDto.isPriority();
            
            switch (resultCode)
            {
            // Result code meanings from the combine screen: RESULT_CANCELED closes the picker;
            // 1000 fetches priced slots for the combined request (TRUE); 1500 clears the held
            // slots and fetches unpriced ones (FALSE). Any other code is ignored.
            case RESULT_CANCELED:
                finish();
                break;
            // Get slots with wr
            case 1000:
                // Store this here!
                this.breakdownDto.setPriority(isPriority);
                fetchSlots(Boolean.TRUE, isPriority);
                break;
            case 1500:
                TestLog.debug(TAG, " ****** CHOOSE ANOTHER TIME ********** ");
                // Store this here!
                this.breakdownDto.setPriority(isPriority);
                
                // Clear old data
                this.availableSlots = null;
                
                // fetch slots with wr UNPRICED AGAIN
                fetchSlots(Boolean.FALSE, isPriority);
                break;
            }
        }
        else if (requestCode == LINK_BOOKING_REQUEST_CODE)
        {
            TestLog.debug(TAG, "LINK BOOKING RESULT");
            
            // LinkingBooking RESULT_CANCELED = cancel
            if (resultCode == RESULT_CANCELED)
            {
                TestLog.debug(TAG, "LINK BOOKING CANCELLED");
                finish();
            }
            // LinkingBooking 1 = review completed
            else if (resultCode == 1)
            {
                TestLog.debug(TAG, "LINK BOOKING COMPLETED");
                
                finish();
            }
            // otherwise the date still needs to be picked
            else
            {
                TestLog.debug(TAG, "Show Picker");
                
                // Any other link result returns to the picker, which may run the CP12 check again.
                showDatePicker();
            }
            
        }
        else if (requestCode == CP12_WARNING_CODE)
        {
            TestLog.debug(TAG, "CP12 WARNING RESULT");
            
            TestLog.debug(TAG, "Returned from CP12 Warning to Pick new Date");
            
            // Only result 1 ends the picker, passing 1 up to its caller; any other result leaves
            // the picker open for a new choice.
            if (resultCode == 1)
            {
                setResult(1);
                finish();
            }
            
        }
        else
        {
            // Reached by contact details' request code 1 as well as truly unknown codes; the
            // picker passes result 1 up and closes.
            TestLog.debug(TAG, "UNKNOWN RESULT CODE, Finishing Date Picker Activity");
            setResult(1);
            finish();
        }
    }
    
    /**
     * Index into availableSlots.getKeys() for the key currently shown; the arrow buttons move it
     * and showDatePicker resets it to 0.
     */
    int dayIndex = 0;
    
    @Override
    public void onBackPressed()
    {
        // Back reports RESULT_CANCELED, the same code this screen treats as "cancelled" from its
        // own child screens.
        setResult(RESULT_CANCELED);
        finish();
    }
    
    @Override
    protected final void onStopActivity()
    {
        
        super.onStopActivity();
        
        // Unbind from the slots service
        if (this.serviceBound)
        {
            // Unbinding in the stop step pairs with binding in the start step, so the service is
            // held only between the two.
            unbindService(this.serviceConnection);
        }
    }
    
    /**
     * Fetch available customer slots.
     */
    private final class FetchSlotsTask extends ProgressDialogTask
    {
        
        private String accountNumber;
        
        private String mode;
        
        private String reference;
        
        private String description;
        
        private boolean priority;
        
        private Boolean combineAccepted;
        
        /**
         * Outcome fields set by the work step and read afterwards by finishProgress, in the order
         * exception, serviceError, then fetchedSlots.
         */
        private GetAppointmentSlotsSvc.AppointmentAvailableSlots fetchedSlots;
        
        private ServiceException serviceError;
        
        private Exception exception;
        
        public FetchSlotsTask(Context context, String message, String accountNumber, String mode, String reference,
                String description, Boolean priceCombinedWr, boolean isPriority)
        {
            
            super(context, message);
            this.accountNumber = accountNumber;
            this.mode = mode;
            this.reference = reference;
            this.description = description;
            this.priority = isPriority;
            this.combineAccepted = priceCombinedWr;
        }
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Always returns null; the outcome travels through the fields above.
            return fetchSlots();
        }
        
        private Void fetchSlots()
        {
            try
            {
                
                // When the service is not bound nothing is fetched and fetchedSlots stays null,
                // which setAvailableSlots turns into the unable-to-get-appointments failure.
                if (DatePickerActivity.this.serviceBound)
                {
                    this.fetchedSlots =
                            DatePickerActivity.this.slotsService.getAvailableSlots(this.accountNumber, this.mode, this.reference,
                                    this.description, this.combineAccepted, this.priority);
                    TestLog.debug(TAG, "GOT SLOTS");
                }
                else
                {
                    TestLog.warning(TAG, "SLOTS SERVICE NOT BOUND!");
                }
            }
            catch (ServiceException se)
            {
                // ServiceException is caught ahead of the general clause so its own message can be
                // shown to the user; any other exception gets a fixed failure text instead.
                this.serviceError = se;
            }
            catch (Exception e)
            {
                this.exception = e;
            }
            return null;
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            finishProgress((Void) result);
        }
        
        @Override
        protected final void finishProgress(Void result)
        {
            // The base class runs first; then one of three paths follows: the generic failure
            // text, the service's message, or the fetched slots, possibly null, passed into
            // setAvailableSlots.
            super.finishProgress(result);
            
            if (this.exception != null)
            {
                TestLog.debug(TAG, "Get appointment slots failed with Exception", this.exception);
                showFailure(DatePickerActivity.this.getString(R.string.breakdown_picker_get_slots_failure));
            }
            else if (this.serviceError != null)
            {
                showFailure(this.serviceError.getMessage());
            }
            else
            {
                TestLog.debug(TAG, "Setting available slots");
                DatePickerActivity.this.setAvailableSlots(this.fetchedSlots);
            }
        }
        
    }
    
}
