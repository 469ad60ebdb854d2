/*
 * Collects a contact phone number for a new or rescheduled engineer visit, whose mode (ASV or
 * BREAKDOWN) and slot come from the booking DTO in the intent. onCreateActivity chooses which
 * number rows and texts to show, fills them from the account and binds the appointment service.
 * onClick validates the number and starts ConfirmAppointmentTask, which books or reschedules
 * through that service. On success, the user is asked whether to add a calendar entry; both
 * answers end in openConfirmation, which starts the confirmation screen. managementService stays
 * null until the service connects; a confirm attempt made before that fails inside the task and
 * reaches the failure popup.
 */
package com.lantenex.android.britishgas.asv;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.mr.ConfirmationActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.AppointmentSvc;
import com.lantenex.android.britishgas.svc.impl.ManageAppointmentSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.DateFormatter;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.Validators;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * onClick below ignores which view was clicked, so each click it receives is handled as a request
 * to confirm.
 */
public class ContactDetailsActivity extends BritishGasBaseActivity implements OnClickListener {
    /**
     * Set by serviceConnection once the bound service connects and cleared on disconnect;
     * ConfirmAppointmentTask calls it without a null check and relies on its catch blocks.
     */
    private AppointmentSvc managementService;
    /**
     * Id of the device calendar event created in addCalendarEvent; both the reminder row and the
     * stored account link use it.
     */
    private Long calendarEventId;
    /**
     * The four texts below are loaded in onCreateActivity, and the landlord check decides which
     * header and number title are shown.
     */
    private String pleaseProvideText = "";
    private String landlordHeaderText = ""; 
    private String preferredNumberText = "" ;
    private String landlordContactNumberText = "";
    /**
     * Stays empty unless the account has landlord details; it pre-fills the mobile field.
     */
    private String landlordPhone = "";
    TextView headerText, preferredNumberTitleView;
    /**
     * Collects visibility flags and texts before the layout is inflated; they are copied onto the
     * views once setContentView has run.
     */
    private FlowState contactOptions;
    TableRow mobileNumbersRow, homeNumbersRow;
    private TextView mobileNumberView, homeNumberView;
    /**
     * Result of bindService, so onDestroy unbinds only when the bind was accepted.
     */
    private boolean serviceBound;
    /**
     * Looked up by the same id as mobileNumberView, so both fields refer to one widget.
     */
    EditText mobileNumberField;
    RelativeLayout infoLayout; 
    /**
     * Read from the "breakdown_dto" extra; its mode and reschedule flag select the tracked titles,
     * the service call and the calendar title.
     */
    private ASVBreakdownDto bookingDto;
    /**
     * Reassigned by populate, showBookingFailure and openConfirmation; each tracking call uses
     * whichever value was set last.
     */
    private String summaryTitle = "";  
    private String bookAnEngineerTitle = "";  
    /**
     * Finishes early when the intent carries no extras or the account id is not positive.
     * Otherwise it settles every visibility and text choice before inflating the layout, then
     * applies those choices to the views.
     */
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        if (getIntent() == null || getIntent().getExtras() == null) {
            TestLog.warning("ContactDetailsActivity", "Missing Intent ");
            finish();
            return;
        }

        // accountId comes from the base activity; zero or a negative value counts as missing.
        if (accountId <= 0) {
            TestLog.warning("ContactDetailsActivity", "Missing Account id");
            finish();
            return;
        }

        initialiseScreen();

        bookingDto = getIntent().getParcelableExtra("breakdown_dto");

        // Starts with every number row hidden; each branch below turns on only the rows it needs.
        contactOptions = new FlowState();
        contactOptions.hideNumbers();

        pleaseProvideText = getResources().getString(R.string.asv_contact_please_provide);
        landlordHeaderText = getResources().getString(R.string.landlord_contact_details_header_1);
        preferredNumberText = getResources().getString(R.string.asv_contact_details_preferred_number);
        landlordContactNumberText = getResources().getString(R.string.landlord_contact_details_contact_number);

        // Column 16 is read by position; a null value becomes "" so that setText later receives an
        // empty string.
        if(LandlordHelper.hasLandlordDetails(this, accountId)){
            final Cursor account = AccountHelper.getAccountCursorById(this, accountId);
            if(account != null && account.getCount() > 0 && account.moveToFirst()){
                landlordPhone = account.getString(16) != null? account.getString(16):"";
            }
            // The cursor is closed whether or not a row was read.
            if (account != null) {
                account.close();
            }
        }

        boolean isLandlord = LandlordHelper.hasLandlordDetails(this, accountId);
        TestLog.debug("ContactDetailsActivity", " ******** Is Landlord ******* :"+isLandlord);
                
        // Landlords see the mobile row and the info block but not the home row. Everyone else sees
        // both number rows and no info block.
        if(isLandlord){
                contactOptions.showMobile();
                contactOptions.setHomeVisible(false);
                contactOptions.setInfoVisible(true);
                contactOptions.setHeader(landlordHeaderText);
                contactOptions.setNumberTitle(landlordContactNumberText);
        }else{
                contactOptions.showMobile();
                contactOptions.setHomeVisible(true);
                contactOptions.setInfoVisible(false);
                contactOptions.setHeader(pleaseProvideText);
                contactOptions.setNumberTitle(preferredNumberText);

        }
        
        // Bind to Manage appointment Service
        final Intent i = new Intent(this, ManageAppointmentSvcImpl.class);
        i.setAction("com.lantenex.android.britishgas.svc.ManageAppointment");
        // Binding completes asynchronously, so managementService is only filled later, by
        // onServiceConnected.
        serviceBound = bindService(i, serviceConnection, BIND_AUTO_CREATE);

        // Must run before the findViewById calls below, or they return null.
        setContentView(R.layout.contact_details);

        headerText = (TextView)findViewById(R.id.header1Text);
        preferredNumberTitleView = (TextView)findViewById(R.id.preferredNumberTitle);
        mobileNumbersRow = (TableRow)findViewById(R.id.mobileNumbersTableRow);
        homeNumbersRow = (TableRow)findViewById(R.id.homeNumbersTableRow);
        mobileNumberView = (TextView)findViewById(R.id.mobileNumber);
        homeNumberView = (TextView)findViewById(R.id.homeNumber);
        infoLayout = (RelativeLayout)findViewById(R.id.layoutInfo1);
        mobileNumberField = (EditText)findViewById(R.id.mobileNumber);
        
        // Clears the red border that a failed validation in onClick sets, as soon as the user
        // edits the number.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mobileNumberField.setBackgroundResource(android.R.drawable.editbox_background_normal);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };
        mobileNumberField.addTextChangedListener(textWatcher);
        
        // The digits-only key listener is attached only to rows that are shown.
        if (contactOptions.isMobileVisible()) {
            mobileNumbersRow.setVisibility(View.VISIBLE);
            mobileNumberView.setKeyListener(new PhoneDigitsKeyListener());
        } else {
            mobileNumbersRow.setVisibility(View.GONE);
        }
        if (contactOptions.isHomeVisible()) {
            homeNumbersRow.setVisibility(View.VISIBLE);
            homeNumberView.setKeyListener(new PhoneDigitsKeyListener());

        } else {
            homeNumbersRow.setVisibility(View.GONE);
        }
        if (contactOptions.isInfoVisible()) {
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
        headerText.setText(contactOptions.getHeader());
        preferredNumberTitleView.setText(contactOptions.getNumberTitle());
        
        // For a non-landlord account landlordPhone is "", so the field starts empty; the cursor is
        // then moved to the end of the text.
        mobileNumberField.setText(landlordPhone);
        mobileNumberField.setSelection(mobileNumberField.getText().length());

    }

    /**
     * Key listener that accepts only the ten ASCII digits and also drops any edit whose replaced
     * range ends past index 13. For example, with 14 characters already present, typing at the end
     * gives dend 14, so the keystroke is dropped.
     */
    private final class PhoneDigitsKeyListener extends DigitsKeyListener {
        private final int maxLength = 13;
        private final char[] acceptedDigits = {'0','1','2','3','4','5','6','7','8','9'};
       
        @Override
        protected char[] getAcceptedChars() {
            return acceptedDigits;
        }
        
        @Override
        public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            
            // Returning "" replaces the incoming text with nothing, which cancels that edit.
            if (dend > maxLength) return "";          
            // The superclass removes every character that getAcceptedChars does not list.
            return super.filter(source, start, end, dest, dstart, dend);
        }
    }

    /**
     * The confirmation screen is started with request code 1. Any request returning
     * RESULT_FIRST_USER opens the main menu with FLAG_ACTIVITY_CLEAR_TOP, which clears activities
     * above it when it is already in the task.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {

        
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_FIRST_USER) {

            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Reports a cancelled result to whichever activity started this screen.
        setResult(RESULT_CANCELED);
        finish();
    }


    @Override 
    protected final  void populate(){
        super.populate();

        bookAnEngineerTitle = getString(R.string.book_an_engineer);

        // Mode and reschedule flag select one of four summary titles, each tracked under the
        // book-an-engineer section. Any other mode leaves summaryTitle unchanged.
        switch(bookingDto.getMode()){
        case ASV:
            if (bookingDto.isReschedule()) {
                summaryTitle = getString(R.string.asv_amend_summary);
                OmnitureTracker.trackPage(this, summaryTitle, getString(R.string.book_an_engineer));
            }else{
                summaryTitle = getString(R.string.asv_summary);
                OmnitureTracker.trackPage(this, summaryTitle, getString(R.string.book_an_engineer));
            }
            break;
        case BREAKDOWN:
            if(bookingDto.isReschedule()){
                summaryTitle = getString(R.string.breakdown_booking_amend_contact_details_summary);
                OmnitureTracker.trackPage(this, summaryTitle, getString(R.string.book_an_engineer));

            }else{
                summaryTitle = getString(R.string.breakdown_booking_contact_details_summary);
                OmnitureTracker.trackPage(this, summaryTitle, getString(R.string.book_an_engineer));
            }
            break;
        default:
            break;
        }
        
        // Defaults to false when the property is absent, which shows the "ctrl_off" message.
        final boolean journeyControled = PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL, false);
        
        //check if journey control is on
        final TextView intro = ((TextView) findViewById(R.id.message));
        final int confMessage = (journeyControled) ? R.string.asv_contact_conf_message : R.string.asv_contact_conf_message_ctrl_off; 
        intro.setText(confMessage);
        
        // Produces the formatted slot date, a comma and a line break, then "start - end" taken
        // directly from the DTO.
        final StringBuffer pickDateTime = new StringBuffer();
        pickDateTime.append(DateFormatter.formatDateWithWeekday(bookingDto.getSlotDate()))
    .append(", \n")
    .append(bookingDto.getStartTime())
    .append(" - ")
    .append(bookingDto.getEndTime());
        
        ((TextView) findViewById(R.id.dateField)).setText(pickDateTime.toString());
        
        // The same slot date is also split into weekday, day-of-month and month, each in its own
        // view.
        final TextView dayField = (TextView)findViewById(R.id.dayOfWeek);
        final TextView dateField = (TextView)findViewById(R.id.date);
        final TextView monthField = (TextView)findViewById(R.id.month);
   
        dayField.setText(DateFormatter.formatWeekdayShort(bookingDto.getSlotDate()));
        dateField.setText(DateFormatter.formatDayOfMonth(bookingDto.getSlotDate()));
        monthField.setText(DateFormatter.formatMonthShort(bookingDto.getSlotDate()));

  }
    @Override
    public void onClick(final View view) {
        
        final TextView mobile = (TextView)findViewById(R.id.mobileNumber);
        final boolean isMobileSet = (mobile.getText().length() > 0);
        
        final TextView home = (TextView)findViewById(R.id.homeNumber);
        final boolean isHomeSet = (home.getText().length() > 0);
        
        String contactNumber = (!mobile.getText().toString().trim().equalsIgnoreCase("")) ?mobile.getText().toString() : home.getText().toString();        
        
        // Both fields are empty, so it tracks the failure, shows an error and marks the mobile
        // field in red; the TextWatcher removes the red border on the next edit.
        if(contactNumber.equalsIgnoreCase("")){
            
            OmnitureTracker.trackDetailed(this, summaryTitle, bookAnEngineerTitle, getString(R.string.contact_details_validation_fail));
            PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), this, getString(R.string.contact_details_validation_fail));
            mobileNumberField.setBackgroundResource(R.drawable.edit_text_red_border);
            return;
        }
        
        // The format rule lives in Validators.isValidPhone; a rejected number gets the same red
        // border but is not tracked.
        if(!Validators.isValidPhone(contactNumber)){
            
            PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), this, getString(R.string.contact_details_phone_validation_fail));
            mobileNumberField.setBackgroundResource(R.drawable.edit_text_red_border);
            return;
        }       
        
        
        final StringBuffer sms = new StringBuffer();
        if(!isMobileSet || !isHomeSet)
        {
            if(isMobileSet && !isHomeSet)
            {
                sms.append(":MOBILE");
            }
            else if(!isMobileSet && !isHomeSet)
            {
                sms.append(":NEITHER");
            }
            
            else if(!isMobileSet && isHomeSet)
            {
                sms.append(":HOME");
            }
            
        }
        else
        {
            sms.append(":BOTH");
        }
        
        // The activity is passed as the task's context; the DTO passed in is the same object this
        // activity holds.
        new ConfirmAppointmentTask(this, "Confirming Appointment", contactNumber, this.bookingDto).execute();
    }

    /**
     * doInBackground makes the service call and stores any failure in a field instead of throwing.
     * onPostExecute hands over to finishProgress, which reads those fields to choose between the
     * failure popup and the calendar prompt.
     */
    private final class ConfirmAppointmentTask extends ProgressDialogTask<Void, Void, Void> {
        private String phoneNumber;
        private ASVBreakdownDto bookingDto;
        private ServiceException serviceException;
        private Exception exception;
        private String accountReference;
        
        private ConfirmAppointmentTask(final Context context, final String message,
                final String phoneNumber, ASVBreakdownDto bookingDto) {
            super(context, message);
            this.phoneNumber = phoneNumber;
            this.bookingDto = bookingDto;
            // The account number is looked up when the task is constructed, on the calling thread,
            // before execute runs.
            accountReference = AccountHelper.getAccountNumber(context, accountId);
        }
        @Override
        protected Void doInBackground(final Void... args) {
            return confirmBooking();
        }
        
        private Void confirmBooking(){
            
            try {

                // A new booking sends the fault codes, while a reschedule sends the existing work
                // request number instead. Both join start and end with a hyphen, so "08AM" and
                // "12PM" become "08AM-12PM".
                if(!bookingDto.isReschedule()){
                    
                managementService.bookAppointment(accountReference, bookingDto.getFaultCodes(), 
                                        bookingDto.getSlotDate(), 
                                        bookingDto.getSlotCode(),
                                        bookingDto.getStartTime()+"-"+bookingDto.getEndTime(), 
                                        phoneNumber,bookingDto.isPriority());
                }else{
                    
                    managementService.rescheduleAppointment(accountReference, bookingDto.getWorkRequestNumber(),
                                        bookingDto.getSlotDate(), 
                                        bookingDto.getSlotCode(),
                                        bookingDto.getStartTime()+"-"+bookingDto.getEndTime(), 
                                        phoneNumber,bookingDto.isPriority()
                                        );
                }    
            }
            catch (ServiceException e) {
                // Caught first so that its message can be shown to the user as it is.
                serviceException = e;
            }
            catch(Exception e){
                // Any other failure lands here, including a NullPointerException when the service
                // has not connected yet.
                exception = e;
            }    
            
            // Always null; the outcome travels only through the two exception fields.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
           
            finishProgress(result);
        }
        
       
        @Override
        protected void finishProgress(final Void result) {
        
            super.finishProgress(result);
            
            // At most one of the two fields is set in a run. The generic case shows a fixed
            // failure text, and a service failure shows its own message.
            if(exception!= null){
                TestLog.error("ContactDetailsActivity", "Confirm Appt failed with Exception", exception);
                showBookingFailure(getString(R.string.breakdown_picker_get_slots_failure));
            }else{
            
            if(serviceException!=null){
                
                showBookingFailure(serviceException.getMessage());
                
            }else{
                
                // On success, the first calendar event already stored for the account is deleted
                // from the device calendar. Its stored link is removed only when exactly one
                // calendar row was deleted, so a failed delete keeps the link.
                final ContactDetailsActivity asvContacDetails = ContactDetailsActivity.this;
                final List<String> eventids = AccountHelper.getEventIdsForAccount(asvContacDetails, accountId);

                if(eventids .size() > 0){
                    final String eventId = eventids.get(0);
                    final int deleted = CommonUtils.deleteCalendarEvent(asvContacDetails, Integer.parseInt(eventId));
                    if(deleted == 1){ // If the record has been deleted remove it from the DB
                        AccountHelper.deleteEventById(asvContacDetails, eventId);
                    }
                }
    
                // The two listeners continue the flow: adding a calendar entry or going straight
                // to confirmation.
                PopupDialogs.showYesNoDialog(ContactDetailsActivity.this, "Calendar Reminder", 
                                                        "Do you want to add this appointment to your calendar?", 
                                                         addToCalendarListener, skipCalendarListener);
            }
            }
        }
        
        
    }

    /**
     * Sets a failure summaryTitle for the mode and reschedule state. ASV failures always track an
     * extra detail text, while breakdown failures track it only when the fault codes contain
     * "F0001". Then it picks one popup: a call offer when telephony is available, a permission
     * notice on Marshmallow or later, or a plain popup on older devices.
     */
    private void showBookingFailure(final String message) {
        switch(bookingDto.getMode()){
        case ASV:
            if(bookingDto.isReschedule()){
                summaryTitle = getString(R.string.asv_amend_failure);
            }else{
                summaryTitle = getString(R.string.asv_failure);
            }
            OmnitureTracker.trackDetailText(this, getResources().getString(R.string.nectar_points_collected_area), 
                    getResources().getString(R.string.nectar_points_annual_service_visit_failure_could_have));
            break;
        case BREAKDOWN:
            if(bookingDto.isReschedule()){
                summaryTitle = getString(R.string.breakdown_booking_amend_failure);
            }else{
                summaryTitle = getString(R.string.breakdown_booking_failure);
            }
            String ft = bookingDto.getFaultCodes();
            TestLog.debug("ContactDetailsActivity", " FAULT CODE : "+ft);
            if(ft.contains("F0001")){
                OmnitureTracker.trackDetailText(this, getResources().getString(R.string.nectar_points_collected_area), 
                        getResources().getString(R.string.nectar_points_boiler_breakdown_failure_could_have));
            }                        
            break;
        default:
            break;
        }

        // Checked first, so the permission and plain popups below only appear when telephony is
        // unavailable.
        if(CommonUtils.hasTelephony(this)){
            final String contactNumber = LandlordHelper.getCustomerCareNumber(this, accountId);
            OmnitureTracker.trackDetailed(this, summaryTitle, bookAnEngineerTitle, message);
            // The popup is given an ACTION_CALL intent that dials the customer care number for
            // this account.
            PopupDialogs.showCallPopup(this, "Error", message, "Alternatively call " + contactNumber,
                    new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactNumber)));
            return;
        }
        if(!CommonUtils.isPreMarshmallow()){
            PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), this,
                    getString(R.string.permission_info_overlay_message_call));
            return;
        }
        PopupDialogs.showSimplePopup(this, getString(R.string.contact_us_message_details_title),
                getString(R.string.call_not_available), getString(R.string.popup_ok_button));
    }

    /**
     * On Marshmallow or later the WRITE_CALENDAR permission is checked at runtime. If it is
     * missing, it is requested with code 100, and onRequestPermissionsResult continues the flow.
     * On older versions the event is added directly.
     */
    OnClickListener addToCalendarListener = new OnClickListener(){
        @Override
        public void onClick(View v)
        {
            
            
            if(!CommonUtils.isPreMarshmallow()){
                final int hasCalendarPermission = ContextCompat.checkSelfPermission(ContactDetailsActivity.this, Manifest.permission.WRITE_CALENDAR);
                
                if(hasCalendarPermission == PackageManager.PERMISSION_GRANTED) {
                    
                    addCalendarEvent(AccountHelper.getAccountNumber(ContactDetailsActivity.this, accountId));
                }
                else
                {
                    ActivityCompat.requestPermissions(ContactDetailsActivity.this, new String[] {Manifest.permission.WRITE_CALENDAR}, 100);
                }
            }
            else{
                addCalendarEvent(AccountHelper.getAccountNumber(ContactDetailsActivity.this, accountId));
            }
        }
        
    };
    
    /**
     * Skips the calendar and goes straight to the confirmation screen; the no-calendar popup in
     * addCalendarEvent also uses it.
     */
    OnClickListener skipCalendarListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
              openConfirmation(AccountHelper.getAccountNumber(ContactDetailsActivity.this, accountId));
        }
    
    };
    /**
     * Sets and tracks a confirmation title for the mode and reschedule state, then starts
     * ConfirmationActivity with request code 1. It passes the account id, the DTO and the account
     * number; onActivityResult handles what comes back.
     */
    private void openConfirmation(String accountNumber) {
        
        switch(bookingDto.getMode()){
        case ASV:
            if(bookingDto.isReschedule()){
                summaryTitle = getString(R.string.asv_amend_confirmation);
                OmnitureTracker.trackEvent(this, summaryTitle, getString(R.string.book_an_engineer), getString(R.string.asv_reschedule_confirmation));
            }else{
                summaryTitle = getString(R.string.asv_confirmation);
                OmnitureTracker.trackEvent(this, summaryTitle, getString(R.string.book_an_engineer),getString(R.string.asv_booking_confirmation));
            }
            break;
        case BREAKDOWN:
            if(bookingDto.isReschedule()){
                summaryTitle = getString(R.string.breakdown_booking_amend_confirmation);
                OmnitureTracker.trackEvent(this, summaryTitle, getString(R.string.book_an_engineer), getString(R.string.breakdown_reschedule_confirmation));
            }else{
                summaryTitle = getString(R.string.breakdown_booking_confirmation);
                OmnitureTracker.trackEvent(this, summaryTitle, getString(R.string.book_an_engineer), getString(R.string.breakdown_confirmation_event));
            }
            break;
        default:
            break;
        }           
        final Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.putExtra("account.id", accountId);
        intent.putExtra("breakdown_dto", bookingDto); 
        intent.putExtra("account_number", accountNumber);
        startActivityForResult(intent, 1);
    }
    
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
            // The cast holds only when the bound service returns a binder that itself implements
            // AppointmentSvc, as a service in the same process can.
            managementService = (AppointmentSvc) binder;
            
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // From here on, a confirm attempt fails inside the task and is reported through the
            // generic exception path.
            managementService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when bindService accepted the bind.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Rebuilds the slot as absolute times in the default time zone and inserts a calendar event, a
     * 10-minute alert reminder and a stored account link, then opens confirmation. It depends on
     * formatDateWithWeekday output parsing with sdf1 and on the DTO times parsing as "hha". A
     * parse failure goes to the outer catch, which still opens confirmation.
     */
    private void addCalendarEvent(String accountNumber) {

            final int calendarId = CommonUtils.findCalendarId(this);
            
            String startTimeStr = bookingDto.getStartTime();
            String endTimeStr = bookingDto.getEndTime();
            String date = DateFormatter.formatDateWithWeekday(bookingDto.getSlotDate()); 
            TimeZone currentTimeZone = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance();            
            
            SimpleDateFormat sdf1 = new SimpleDateFormat("EEE dd MMM yyyy");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy MM dd");          
            // "hha" reads a two-digit hour and an English AM/PM marker; sdf4 then writes it as
            // 24-hour time, so "08PM" becomes "20:00:00".
            SimpleDateFormat sdf3 = new SimpleDateFormat("hha" , Locale.ENGLISH);
            SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

           
            if (calendarId > 0){
                try {
                    // Turns the display date into "yyyy MM dd" so that it can be joined with the
                    // 24-hour times below.
                    final String newDate = sdf2.format(sdf1.parse(date));
                                                                      
                final String startTime = sdf4.format(sdf3.parse(startTimeStr));
                final String endTime = sdf4.format(sdf3.parse(endTimeStr));  
                    
                String newStartDateStr = newDate+" "+startTime;
                String newEndDateStr = newDate+" "+endTime;
                Date newStartDate = new SimpleDateFormat("yyyy MM dd HH:mm:ss").parse(newStartDateStr);
                Date newEndDate = new SimpleDateFormat("yyyy MM dd HH:mm:ss").parse(newEndDateStr);
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeZone(currentTimeZone);                                      

                cal.setTime(newStartDate);
              
                
                // Copies year, month, day, hour and minute into a Calendar in the default zone, so
                // the event keeps the wall-clock time of the slot.
                startCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
               
                TimeZone tz = TimeZone.getDefault();
                startCalendar.setTimeZone(tz);                  
                
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTimeZone(currentTimeZone);     
                
                cal.setTime(newEndDate);
                calEnd.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
                  
                long startMillis = startCalendar.getTimeInMillis();
                long endMillis = calEnd.getTimeInMillis();  

            final ContentValues eventValues = new ContentValues();
            eventValues.put(Events.CALENDAR_ID, calendarId);
          
            
            eventValues.put(Events.DTSTART, startMillis);
            eventValues.put(Events.DTEND, endMillis);
            eventValues.put(Events.STATUS, Events.STATUS_CONFIRMED);
            eventValues.put(Events.EVENT_TIMEZONE, currentTimeZone.getID());
            // Set to 1 to match the reminder row inserted below.
            eventValues.put(Events.HAS_ALARM, 1);


            // Modes other than ASV and BREAKDOWN insert the event without a title.
            switch(bookingDto.getMode()){
            case ASV:    eventValues.put(Events.TITLE, "Annual Service visit" );
                            break;
            case BREAKDOWN: eventValues.put(Events.TITLE, "Breakdown visit" );
                            break;
            default:
                break;
            }
            
            final Uri eventUri = getApplicationContext().getContentResolver().insert(CommonUtils.calendarEventsUri(),eventValues);
            
            // The last path segment of the returned row URI is the new event id, which the
            // reminder and the stored link both depend on. Any exception from here down to the
            // account update ends in the outer catch, which opens the confirmation screen
            // instead.
            calendarEventId = Long.parseLong(eventUri.getLastPathSegment());     
            

                ContentResolver cr = getContentResolver();
                
                ContentValues values = new ContentValues();
                // Reminder rows go through this provider URI, not through
                // CommonUtils.calendarEventsUri.
                Uri uri = Uri.parse("content://com.android.calendar/reminders");
                
                values.put( Reminders.EVENT_ID, calendarEventId);
                values.put( Reminders.METHOD, Reminders.METHOD_ALERT );
                // Alerts 10 minutes before the event start.
                values.put( Reminders.MINUTES, 10 );

                cr.insert( uri, values );
             
                Cursor account =  null;
                account = AccountHelper.getAccountCursorById(this, accountId);
                try{
                    
                    if ( account != null && account.getCount() > 0)
                    {   
                        String work_request = null;
                        if ( account != null && account.getCount() > 0)
                        { 
                            // Walks every account row, so work_request ends up with column 2 of
                            // the last row. String.valueOf stores the text "null" when that column
                            // is null.
                            for ( boolean hasNext = account.moveToFirst(); hasNext; hasNext = account.moveToNext()) {
                               work_request = account.getString(2);
                            } 
                        }
                        
                        
                        final ContentValues insvalues = new ContentValues();
                        
                        insvalues.put("work_request",String.valueOf(work_request));
                        insvalues.put("event_id", String.valueOf(calendarEventId));
                        insvalues.put("account_fk", String.valueOf(accountId));
                        
                        // The link row pairs the calendar event id with the account and work
                        // request, so a later successful booking can find this event and delete
                        // it.
                        TableQueryHelper.upsert(Cursors.CalendarEvents.uri, insvalues, Cursors.CalendarEvents.columns, ProviderColumns.WorkRequestColumns.columns);                   
                        
                        // On the add-to-calendar path, the confirmation screen is opened here
                        // once the event, reminder and link have all been written, or from the
                        // outer catch when an earlier step fails. It is not opened here when the
                        // account cursor is null or empty.
                        openConfirmation(accountNumber);
                    }
                }catch(Exception e){
                    // storing the event link is best effort
                }finally{
                    if(account != null)
                        account.close();
                }
            }
            
            
             
            catch (Exception e) {
                // the calendar entry is optional, so a failure still leads on to the confirmation
                // screen
                TestLog.error("ContactDetailsActivity", "Adding calendar event failed", e);
                openConfirmation(accountNumber);
            }
            }              
            

            else{
                    // calendarId is zero or below, meaning no calendar was found; this popup is
                    // handed skipCalendarListener.
                    PopupDialogs.showPopupFull("Calendar", this, "Please install calendar application", null, null, skipCalendarListener, false);
            }

    }
    
    /**
     * Call back after permissions verification
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {

        // Request code 100 comes only from addToCalendarListener. A grant adds the event; a
        // denial, or an empty result array, goes straight to confirmation. Other codes are ignored
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
        case 100:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addCalendarEvent(AccountHelper.getAccountNumber(this, accountId));
            }
            else{
                openConfirmation(AccountHelper.getAccountNumber(this, accountId));
            }
            break;
        }
    }


}
