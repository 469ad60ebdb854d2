/*
 * Collects and checks payment card details for an account, keeping them in a session object that
 * MakeAPaymentHelper loads and saves. Each resume redraws the account summary and refills the form
 * from the session, and a missing or expired session closes the screen with result 1. The date
 * buttons save the form and open CardDatePickerActivity with request codes 101 and 102, and
 * onActivityResult turns the returned month and year into start and expiry calendars. onClick
 * checks the form, first for empty fields and then for lengths and dates. On success it saves the
 * session and opens ReviewPaymentActivity.
 */
package com.lantenex.android.britishgas.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public class CardDetailsActivity extends BritishGasBaseActivity {
    private EditText nameOnCard;
    private EditText cardNumber;
    private EditText issueNumber;
    private View     issueNumberContainer;
    private EditText cvv2;
    private Button   startDateButton;
    private Button   expiryDateButton;

    private LinearLayout  makeAnotherPaymentLayout;
    private CheckedTextView makeAnotherPaymentCheck;

    private GregorianCalendar  startCalendar      = null;
    private GregorianCalendar  expiryCalendar     = null;

    /**
     * Read from the intent and only forwarded to ReviewPaymentActivity; isEnergySmart is forwarded
     * the same way.
     */
    private boolean hideMakeFurtherPayment = false;
    private boolean isEnergySmart=false;

    /**
     * A non-editable target that takes focus before the date picker is launched.
     */
    private View focusView;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        hideMakeFurtherPayment = getIntent().getBooleanExtra("hide.make.further.payment", false);
        isEnergySmart = getIntent().getBooleanExtra("is_energy_smart", false);
        TestLog.debug("CardDetailsActivity" , " ******** isOneAndDone ********** : " + hideMakeFurtherPayment);
        setContentView(R.layout.payment_card_details);
        // accountId comes from the base activity; zero or less ends the screen before any view is
        // looked up.
        if(accountId <= 0) {
            TestLog.warning("CardDetailsActivity", "Missing account id");
            finish();
            return;
        }
        issueNumberContainer = findViewById(R.id.issueNumberContainer);
        nameOnCard = (EditText)findViewById(R.id.nameOnCard);
        cardNumber = (EditText)findViewById(R.id.cardNumber);
        issueNumber = (EditText)findViewById(R.id.issueNumber);
        cvv2 = (EditText)findViewById(R.id.cvv2);
        // The keyboard hider is attached only to cvv2.
        cvv2.setOnKeyListener(new SoftKeyboardHider(cvv2));
        startDateButton = (Button)findViewById(R.id.startDate);
        expiryDateButton = (Button)findViewById(R.id.expiryDate);
        makeAnotherPaymentLayout = (LinearLayout) findViewById(R.id.makeAnotherPaymentLayout);
        makeAnotherPaymentCheck = (CheckedTextView) findViewById(R.id.makeAnotherPayment);

        // These watchers remove the red border that showFirstError sets once the user edits that
        // field; the issue number gets no watcher.
        nameOnCard.addTextChangedListener(new FieldTextWatcher(nameOnCard));
        cardNumber.addTextChangedListener(new FieldTextWatcher(cardNumber));
        cvv2.addTextChangedListener(new FieldTextWatcher(cvv2));

        focusView = findViewById(R.id.view);

        makeAnotherPaymentLayout.setVisibility(View.VISIBLE);
    }

    @Override protected final void onResumeActivity() {
        super.onResumeActivity();

        final ViewGroup accountDetails = (ViewGroup)findViewById(R.id.accountDetails);
        // Cleared first because this runs on every resume, for example after returning from the
        // date picker, and would otherwise stack account rows.
        accountDetails.removeAllViews();
        final Cursors.AccountType accountType = AccountHelper.getAccountType(this, accountId);
        CellViews.addAccountInfo(this, accountId, accountDetails, accountType, false);

        // Bail out if the card details are missing or expired
        final CardDetailsSession cardParcel;
        try{
            // Loaded with false here and with true in saveSession. Either failure closes the
            // screen with result 1, the same code this activity passes up when a child returns it.
            cardParcel = MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
            MakeAPaymentHelper.showPaymentAmount(this, cardParcel);
        } catch (CardDetailsNotInSessionException ex) {
            setResult(1);
            finish();
            return;
        } catch (CardDetailsExpiredException ex) {
            setResult(1);
            finish();
            return;
        }

        // The form is refilled from the session on every resume, so typed changes must be copied
        // by saveSession before another screen opens, as the date handlers do. cvv2 is not
        // refilled.
        try {
            nameOnCard.setText(cardParcel.getCardholderName());
            cardNumber.setText(cardParcel.getCardNumber());
            issueNumber.setText(cardParcel.getIssueNumber());

            startCalendar  = cardParcel.getStartDate();
            expiryCalendar = cardParcel.getExpiryDate();
            updateDateButtons();

            // Issue number only applies to these card types
            if(!cardParcel.getCardType().equalsIgnoreCase("Switch")
                    && !cardParcel.getCardType().equalsIgnoreCase("Visa credit card")
                    && !cardParcel.getCardType().equalsIgnoreCase("Mastercard")) {
                issueNumberContainer.setVisibility(View.GONE);
            }
            // The checkbox mirrors whether the session says the details are stored.
            makeAnotherPaymentCheck.setChecked(cardParcel.isCardDetailsStored());
        } catch (CardDetailsExpiredException e) {
            setResult(1);
            finish();
        }
        OmnitureTracker.trackPage(this, getString(R.string.make_a_payment_payment_details), getString(R.string.make_a_payment));
    }

    /**
     * One handler for several views: back and the two help icons return early, and any other id
     * runs validation and, if it passes, continues to the review screen.
     */
    public void onClick(final View view) {
        // Back button
        if(view.getId() == R.id.back) {
            finish();
            return;
        } else if(view.getId() == R.id.cvv2Help) {
            PopupDialogs.showPopupWithClose(getString(R.string.cvv_info_title), this,
                    getString(R.string.cvv_info_content));
            return;
        } else if(view.getId() == R.id.makeAnotherPaymentHelp) {
            PopupDialogs.showPopupWithClose(getString(R.string.payment_save_card_details_content_title), this,
                    getString(R.string.payment_save_card_details_content));
            return;
        }

        final String title = getString(R.string.popup_error_title_generic);
        // Empty fields are gathered first; the range and date checks run only when none is empty,
        // so the user sees one kind of message at a time.
        List<String> emptyFields = new Vector<String>();
        boolean valid = true;
        if(nameOnCard.getText().length() == 0) {
            emptyFields.add(getString(R.string.payment_name));
        }
        if(cardNumber.getText().length() == 0) {
            emptyFields.add(getString(R.string.payment_card_number));
        }
        if(cvv2.getText().length() == 0) {
            emptyFields.add(getString(R.string.payment_cvv2_number));
        }
        if(expiryCalendar == null) {
            emptyFields.add(getString(R.string.payment_expiry_date));
        }

        // The empty-fields format string is filled with the labels joined by commas, and the first
        // label decides which field is highlighted.
        if(!emptyFields.isEmpty()) {
            final String msg = String
                    .format(getString(R.string.payment_validation_empty), Formats.joinWithCommas(emptyFields));
            showFirstError(emptyFields);
            PopupDialogs.showPopupWithClose(title, this, msg);
            valid = false;
        } else {
            final List<String> invalidFields = new Vector<String>();
            // Inclusive length ranges: name 1 to 50 characters, card number 16 to 19, cvv2 exactly
            // 3.
            if(!Validators.isTextLengthInRange(nameOnCard, 1, 50)) {
                invalidFields.add(getString(R.string.payment_name));
            }
            if(!Validators.isTextLengthInRange(cardNumber, 16, 19)) {
                invalidFields.add(getString(R.string.payment_card_number));
            }
            if(!Validators.isTextLengthInRange(cvv2, 3, 3)) {
                invalidFields.add(getString(R.string.payment_cvv2_number));
            }

            // A start date later than the first of the current month is invalid
            final GregorianCalendar firstOfMonth = new GregorianCalendar();
            // firstOfMonth keeps the current time of day. A start date from the picker is midnight
            // on the 1st, so the current month passes and next month, being after, fails.
            firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
            if(startCalendar != null && startCalendar.after(firstOfMonth)) {
                invalidFields.add(getString(R.string.payment_start_date));
            }

            // Reject missing or past expiry dates, and cards expiring this month near its end
            final GregorianCalendar now = new GregorianCalendar();
            final GregorianCalendar endOfMonth = new GregorianCalendar();
            endOfMonth.set(Calendar.DAY_OF_MONTH, endOfMonth.getMaximum(Calendar.DAY_OF_MONTH));
            // Day set to 31, the largest any month can have, then rolled back seven days within
            // the month. In a 31-day month that is the 24th at the current time of day, so from
            // the 25th a card expiring this month fails.
            final GregorianCalendar lastWeekOfMonth = new GregorianCalendar();
            lastWeekOfMonth.set(Calendar.DAY_OF_MONTH, endOfMonth.getMaximum(Calendar.DAY_OF_MONTH));
            lastWeekOfMonth.roll(Calendar.DAY_OF_MONTH, -7);
            // && binds tighter than ||, so the field fails when it is missing, when it is before
            // now, or when it expires this month and now is past lastWeekOfMonth. A picked expiry
            // is midnight on the month's last day, so it counts as before now on that day.
            if(expiryCalendar == null || expiryCalendar.before(now)
                    || now.get(Calendar.YEAR) == expiryCalendar.get(Calendar.YEAR)
                    && now.get(Calendar.MONTH) == expiryCalendar.get(Calendar.MONTH) && now.after(lastWeekOfMonth)) {
                invalidFields.add(getString(R.string.payment_expiry_date));
            }

            if(!invalidFields.isEmpty()) {
                // Picks the single-field message when one entry failed and the plural one
                // otherwise.
                final String msg = String.format(invalidFields.size() == 1 ? getString(R.string.payment_validation_failed_one)
                        : getString(R.string.payment_validation_failed_many), Formats.joinWithCommas(invalidFields));
                showFirstError(invalidFields);
                PopupDialogs.showPopupWithClose(title, this, msg);
                valid = false;
            }
        }

        if(!valid) {
            //Validation has failed..do nothing
        } else {
            // The entered values go to the session before leaving; null means the session was lost
            // and this activity is already finishing.
            final CardDetailsSession cardDetails = saveSession();
            if(cardDetails == null) {
                return;
            }
            // The form is tracked with "Yes" or "No" for whether the card details are to be
            // stored.
            OmnitureTracker.trackForm(this, getString(R.string.make_a_payment), null, cardDetails.isCardDetailsStored() ? "Yes" : "No");

            final Intent intent = new Intent(this, ReviewPaymentActivity.class);
            intent.putExtra("CardPaymentParcel", cardDetails);
            intent.putExtra("account.id", accountId);
            intent.putExtra("is_energy_smart", isEnergySmart);
            intent.putExtra("hide.make.further.payment", hideMakeFurtherPayment);
            // Request code 1 falls into the last branch of onActivityResult, where result 1 from
            // the review screen closes this screen too.
            startActivityForResult(intent,1);
        }
    }

    /**
     * Reloads the session with true, copies every field onto it, including cvv2 and the checkbox,
     * and hands it to saveCardDetailsToActivity. It returns null after finishing with result 1
     * when the session is missing or expired, so every caller must stop on null.
     */
    private CardDetailsSession saveSession() {

        CardDetailsSession cardDetails = null;
        try {
            cardDetails = MakeAPaymentHelper.loadCardDetailsFromSession(this, true);
        } catch (CardDetailsNotInSessionException e) {
            setResult(1);
            finish();
            return null;
        } catch (CardDetailsExpiredException e) {
            setResult(1);
            finish();
            return null;
        }
        cardDetails.setCardholderName(nameOnCard.getText().toString());
        cardDetails.setCardNumber(cardNumber.getText().toString());
        cardDetails.setStartDate(startCalendar);
        cardDetails.setExpiryDate(expiryCalendar);
        cardDetails.setIssueNumber(issueNumber.getText().toString());
        cardDetails.setCvv2(cvv2.getText().toString());
        cardDetails.setCardDetailsStored(makeAnotherPaymentCheck.isChecked());
        MakeAPaymentHelper.saveCardDetailsToActivity(this, cardDetails);
        return cardDetails;
    }

    /**
     * Acts only on the first entry, matched by its displayed label; the start and expiry date
     * labels match no branch, so those errors get no highlight or focus. Callers pass a non-empty
     * list.
     */
    private void showFirstError(final List<String> invalidFields) {
        final String name = invalidFields.get(0);
        if(name.equalsIgnoreCase(getString(R.string.payment_name))) {
            nameOnCard.setBackgroundResource(R.drawable.edit_text_red_border);
            nameOnCard.requestFocus();
        } else if(name.equalsIgnoreCase(getString(R.string.payment_card_number))) {
            cardNumber.setBackgroundResource(R.drawable.edit_text_red_border);
            cardNumber.requestFocus();
        } else if(name.equalsIgnoreCase(getString(R.string.payment_cvv2_number))) {
            cvv2.setBackgroundResource(R.drawable.edit_text_red_border);
            cvv2.requestFocus();
        }
    }

    /**
     * Saves the form, then opens CardDatePickerActivity with request code 101, the preselected
     * month and year, and the label lists built below.
     */
    public void changeStartDate(View v) {
        // Ensure initial focus is not in an edit field to avoid keyboard appearing later
        focusView.requestFocus();

        // Save any changes to the current details, then switch activity
        if(saveSession() == null) {
            return;
        }
        final Intent intent = new Intent(this, CardDatePickerActivity.class);
        // The placeholders match the placeholder entries added below, so the picker shows them
        // selected. The picker reads only Month and Year, not Date.
        if(startCalendar == null) {
            intent.putExtra("Date", "--");
            intent.putExtra("Month", "--");
            intent.putExtra("Year", "----");
        } else {
            intent.putExtra("Date", Formats.padTwoDigits(startCalendar.get(Calendar.DAY_OF_MONTH)));
            intent.putExtra("Month", Formats.padTwoDigits(startCalendar.get(Calendar.MONTH)+1));
            intent.putExtra("Year", Formats.padTwoDigits(startCalendar.get(Calendar.YEAR)));
        }

        //Generate the threshold of start dates allowed
        final Calendar lowerThreshold = new GregorianCalendar();
        final GregorianCalendar upperThreshold = new GregorianCalendar();

        // Years run from the current year minus this threshold up to the current year inclusive; a
        // threshold of 3 gives four years.
        int startDateYearThreshold = ContentHelper.getIntegerValue(v.getContext(), ContentHelper.Key.StartYearThreshold);

        List<String> monthSet = new Vector<String>();
        List<String> yearSet = new Vector<String>();

        //Generate the sets of month & year values to display
        for(int x = 1; x <= 12; x++) {
            monthSet.add(Formats.padTwoDigits(x));
        }
        // Here the placeholder goes after the months and after the years, and choosing it clears
        // the start date.
        monthSet.add("--");
        lowerThreshold.set(Calendar.YEAR, lowerThreshold.get(Calendar.YEAR)-startDateYearThreshold);
        while(lowerThreshold.get(Calendar.YEAR) <= upperThreshold.get(Calendar.YEAR)) {
            yearSet.add("" + lowerThreshold.get(Calendar.YEAR));
            lowerThreshold.roll(Calendar.YEAR, 1);
        }
        yearSet.add("----");

        // Passed as String arrays, the form the picker reads back with getStringArrayExtra.
        intent.putExtra("MonthSet", ((String[])monthSet.toArray(new String[monthSet.size()])));
        intent.putExtra("YearSet", ((String[])yearSet.toArray(new String[yearSet.size()])));
        intent.putExtra("Title", getString(R.string.payment_start_date));

        startActivityForResult(intent, 101);
    }

    /**
     * Works like changeStartDate but for the expiry date: request code 102, years from now onward,
     * and the placeholders at the top of each list.
     */
    public void changeExpiryDate(View v) {
        // Ensure initial focus is not in an edit field to avoid keyboard appearing later
        focusView.requestFocus();

        // Save any changes to the current details, then switch activity
        if(saveSession() == null) {
            return;
        }
        final Intent intent = new Intent(this, CardDatePickerActivity.class);
        // With no expiry date set, the picker opens on the current month and year rather than on
        // the placeholders.
        if(expiryCalendar == null) {
            final GregorianCalendar now = new GregorianCalendar();
            intent.putExtra("Date", 1);
            intent.putExtra("Month", Formats.padTwoDigits(now.get(Calendar.MONTH)+1));
            intent.putExtra("Year", Formats.padTwoDigits(now.get(Calendar.YEAR)));
        } else {
            intent.putExtra("Date", Formats.padTwoDigits(expiryCalendar.get(Calendar.DAY_OF_MONTH)));
            intent.putExtra("Month", Formats.padTwoDigits(expiryCalendar.get(Calendar.MONTH)+1));
            intent.putExtra("Year", Formats.padTwoDigits(expiryCalendar.get(Calendar.YEAR)));
        }

        int expiryDateYearThreshold = ContentHelper.getIntegerValue(v.getContext(), ContentHelper.Key.ExpiryYearThreshold);

        //Generate the threshold of expiry dates allowed
        final Calendar lowerThreshold = new GregorianCalendar();
        final GregorianCalendar upperThreshold = new GregorianCalendar();
        // Rolling YEAR, the largest calendar field, simply adds to it, so a threshold of 10 offers
        // eleven years starting with the current one.
        upperThreshold.roll(Calendar.YEAR, expiryDateYearThreshold);
        List<String> monthSet = new Vector<String>();
        List<String> yearSet = new Vector<String>();

        //Generate the sets of month & year values to display
        monthSet.add("--");
        for(int x = 1; x <= 12; x++) {
            monthSet.add(Formats.padTwoDigits(x));
        }
        yearSet.add("----");
        while(lowerThreshold.get(Calendar.YEAR) <= upperThreshold.get(Calendar.YEAR)) {
            yearSet.add("" + lowerThreshold.get(Calendar.YEAR));
            lowerThreshold.roll(Calendar.YEAR, 1);
        }

        intent.putExtra("MonthSet", ((String[])monthSet.toArray(new String[monthSet.size()])));
        intent.putExtra("YearSet", ((String[])yearSet.toArray(new String[yearSet.size()])));
        intent.putExtra("Title", getString(R.string.payment_expiry_date));
        startActivityForResult(intent, 102);
    }

    /**
     * Finds the buttons again by id and shows each date as month and year, or the default label
     * when unset.
     */
    private void updateDateButtons() {
        final Button startDate = (Button)findViewById(R.id.startDate);
        final Button expiryDate = (Button)findViewById(R.id.expiryDate);
        if(startCalendar != null) {
            startDate.setText(Formats.formatMonthYear(startCalendar.getTime()));
        } else {
            startDate.setText(getString(R.string.payment_card_date_default));
        }
        if(expiryCalendar != null) {
            expiryDate.setText(Formats.formatMonthYear(expiryCalendar.getTime()));
        } else {
            expiryDate.setText(getString(R.string.payment_card_date_default));
        }
    }

    /**
     * Handles the activity result returned from the CardDatePickerActivity
     */
    @Override
    protected void onActivityResult(final  int requestCode, final int resultCode, final Intent data) {

        // A picker closed without a choice returns no data, and the dates are left as they were.
        if(requestCode == 101 || requestCode == 102) {
            if(data == null)
                return;

            final boolean isDateSet = data.getBooleanExtra("IsDateSet", false);

            // Month is zero-based as sent by the picker, and Date is that month's last day; the 0
            // defaults only arise when IsDateSet is false, and then g is unused.
            final int date = data.getIntExtra("Date", 0);
            final int month = data.getIntExtra("Month", 0);
            final int year = data.getIntExtra("Year", 0);

            final GregorianCalendar g = new GregorianCalendar(year, month, date);

            String fieldPrompt;
            if(requestCode == 101) {
                if(isDateSet) {
                    // A start date is stored as midnight on the 1st, which the start-date check in
                    // onClick relies on.
                    g.set(Calendar.DAY_OF_MONTH, 1);
                    startCalendar = g;
                } else
                    startCalendar = null;

                fieldPrompt = getString(R.string.payment_start_date);
                // The button, the chosen calendar and this activity are handed to Validators so
                // the choice is checked right away.
                Validators.validateNotAfterCurrentMonth(fieldPrompt, "Your "+fieldPrompt+" is not a valid date", startDateButton, startCalendar, this);
            } else {
                if(isDateSet) {
                    // An expiry date is stored as the last day of its month, e.g. day 30 for
                    // April.
                    g.set(Calendar.DAY_OF_MONTH, g.getActualMaximum(Calendar.DAY_OF_MONTH));
                    expiryCalendar = g;
                } else
                    expiryCalendar = null;

                fieldPrompt = getString(R.string.payment_expiry_date);

                Validators.validateExpiryDate(fieldPrompt, expiryDateButton, expiryCalendar, this);
            }

            // onActivityResult runs before onResumeActivity, which reloads the form from the
            // session, so the new dates must be saved here to survive it.
            updateDateButtons();
            saveSession();

        } else if(requestCode == 102) {
            TestLog.debug("CardDetailsActivity", "Expiry_date_request_code not implemented");
        } else {
            // Any other request, such as 1 for the review screen: result 1 is passed up and this
            // screen closes, and other results go to the base class.
            if(resultCode == 1) {
                setResult(1);
                finish();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * TextWatcher used to check the data entered into the fields as and when it is entered
     *
     */
    private final class FieldTextWatcher implements TextWatcher {
        /**
         * The field this watcher is attached to; afterTextChanged switches on its id.
         */
        private View view;

        private FieldTextWatcher(final View view) {
            this.view = view;
        }

        @Override
        public final void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
        }

        @Override
        public final void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
        }

        @Override
        public final void afterTextChanged(final Editable editable) {
            switch(view.getId()) {
                case R.id.nameOnCard:
                    nameOnCard.setBackgroundResource(android.R.drawable.editbox_background_normal);
                    break;
                case R.id.cardNumber:
                    // The card-number border is reset only when the length is exactly 3, e.g.
                    // while typing the third digit.
                    if(editable.length() == 3) {
                        cardNumber.setBackgroundResource(android.R.drawable.editbox_background_normal);
                    }
                    break;
                case R.id.cvv2:
                    // The cvv2 border and error are cleared only once the text is non-empty and
                    // all digits.
                    if(editable.length() > 0 && cvv2.getText().toString().matches("[0-9]+")) {
                        cvv2.setError(null);
                        cvv2.setBackgroundResource(android.R.drawable.editbox_background_normal);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
