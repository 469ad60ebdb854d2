/*
 * Collects a payment card for a prepay account and then pays a top-up with it or saves it,
 * depending on the journey identifier passed in the intent. onCreateActivity builds the form,
 * attaches text watchers and fills the card type spinner. onStartActivity binds the top-up
 * service, whose binder is kept in topUpService and passed to the async tasks started from the
 * add-card button. That button runs validateInputs, builds a CardDetailsSessionTopUp and then
 * opens the gift confirmation screen, starts a top-up task or starts an add-card task. Results
 * from launched screens can finish this activity and be passed back to its caller.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.model.FlaggedValue;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.ManageCardTask;
import com.lantenex.android.britishgas.prepay.topup.async.TopUpAccountAsyncTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopupEmailConfirmActivity;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.quicktip.QuickTipActivity;
import com.lantenex.android.britishgas.quicktip.QuickTipModule;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PrepayAddPaymentCardActivity extends BritishGasBaseActivity {
	private EditText cardNumberInput;//card number
    private EditText expiryDateInput;
    private EditText cvvInput;// Security code
	private EditText holderNameInput;
	private CheckBox saveCardCheckBox;
	private Spinner cardTypeSpinner;
	private TextView saveText; //Save Text field on the card
    private EditText issueNumberInput;
    private View issueNumberDivider;
    private RelativeLayout issueNumberLayout;
    private Button addCardButton;
    /**
     * Holds the return value of bindService, so onStopActivity unbinds only a connection that was
     * actually made.
     */
    private boolean serviceBound;
	/**
	 * Full card type list from content; only entries whose flag is set reach the spinner.
	 */
	private List<FlaggedValue> cardTypes;
	/**
	 * Journey name from the intent; compared case-insensitively with the TOP_UP_SCREEN and
	 * ACCOUNT_SUMMARY identifiers to pick the form layout and the submit path.
	 */
	private String journeyIdentifier;
    private LinearLayout cardTypeAlertLayout;
	private RelativeLayout enterCvvInfoLayout;
    /**
     * Accepts text already in the grouped form: up to 4 digits, whole "dddd " groups, or groups
     * ending in a partial block. For example "1234 56" matches, while "12345" does not and makes
     * the watcher reformat it as "1234 5".
     */
    private static final Pattern CARD_NUMBER_PATTERN = Pattern.compile("([0-9]{0,4})|([0-9]{4} )+|([0-9]{4} [0-9]{0,4})+");
    /**
     *  flag to indicate ,a space is already added, this helps if user changes the cursor position in the middle
     */
    private boolean cardNumberSpaceAdded = false;
    /**
     * Copied from the intent's back-key extra; a value of 2 makes onBackPressed report result code
     * 2 to the caller.
     */
    private int handleBackKey = 0;

    /**
     *  flag to indicate ,if quick tip is shown in the current session then it should be dismissed in another session
     */
    public static boolean quickTipDismissed = false;

    /**
     * The activity itself, stored so the spinner listener can reach resources.
     */
    private Context context;
    /**
     * Request parameters received as a parcel. onCreateActivity fills in the meter number, energy
     * type and return URL, and the add-card path adds the CVV and issue number before passing it
     * on.
     */
    private TopUpRequestParamsDto topUpRequestParams;
    /**
     * Built fresh on each valid add-card click and passed to the gift screen or to the async
     * tasks.
     */
    private CardDetailsSessionTopUp cardDetailsSession;
    DatePicker datePicker;
    /**
     * Year, 0-based month and day read from the custom picker on API N and above; they are
     * overwritten each time that dialog opens or is set.
     */
    int expiryYear = 0;
    int expiryMonth = 0;
    int expiryDay = 0;
    private RelativeLayout cvvLayout;
    private View cvvDivider;
    /**
     * Binder cast to the service interface; it stays null until onServiceConnected runs and is set
     * back to null on disconnect.
     */
    private TopUpSvc topUpService;

    Calendar calendar;
    /**
	 * service connection object
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			topUpService = (TopUpSvc) iservice;
			TestLog.debug("PrepayAddPaymentCardActivity", "Prepay Top up Service CONNECTED");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			topUpService = null;
			TestLog.debug("PrepayAddPaymentCardActivity", "Prepay Top up Service DISCONNECTED");
		}
	};

    @Override
    public void onBackPressed() {
       // A caller that launched with back-key value 2 gets result code 2 back; any other value
       // simply finishes.
       if(handleBackKey == 2){
           setResult(2);
       }
       finish();
    }

    @Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
        // A negative accountId means no account was supplied, so the screen closes before any view
        // is set up.
        if (accountId < 0){
            TestLog.debug("PrepayAddPaymentCardActivity", "Missing account id");
			finish();
			return;
		}

        if (getIntent().getStringExtra("identifier.intent.param") != null) {
            journeyIdentifier = this.getIntent().getStringExtra("identifier.intent.param");
        }
        if (getIntent().hasExtra("handle.back.key.param")) {
            handleBackKey = this.getIntent().getIntExtra("handle.back.key.param", 0);
        }
        context = this;
        OmnitureTracker.trackPage(this, getString(R.string.add_new_card_screen), getString(R.string.prepay_smart_app_area));
        // The account display name is used as the meter number and the contract energy type as the
        // customer id in the request parameters below.
        String meterNo = AccountHelper.getAccountDisplayName(accountId);
        String accountRef = AccountHelper.getContractAccountType(this, accountId).getEnergyType();
        setContentView(R.layout.ppmate_add_payment_card);
        cardTypeAlertLayout=(LinearLayout) findViewById(R.id.cardTypeAlertLayout);
        saveCardCheckBox = (CheckBox) findViewById(R.id.checkBoxSave);
        saveText  = (TextView) findViewById(R.id.saveText);
        // The parcel is optional. Without it topUpRequestParams stays null and the save-text and
        // urgent-alert changes are skipped.
        if (getIntent().getExtras().getParcelable("top_up_request_param_parcel") != null) {
            topUpRequestParams = (TopUpRequestParamsDto) getIntent().getExtras().getParcelable("top_up_request_param_parcel");
            topUpRequestParams.setMeterNumber(meterNo);
            topUpRequestParams.setCustomerId(accountRef);
            topUpRequestParams.setReturnUrl(getString(R.string.add_new_card_screen_pay_now_failure));
            if(journeyIdentifier != null) {
                if (journeyIdentifier.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())) {
                    saveText.setText(getString(R.string.top_up_add_card_save_card_checkbox_text));
                }
            }
            // Urgent top-ups show the card type alert banner.
            if(topUpRequestParams.isUrgent() ) {
                cardTypeAlertLayout.setVisibility(View.VISIBLE);
            }
        }
        cardTypes = ContentHelper.getEntryList(this, ContentHelper.Key.PrepayCardTypes);
        enterCvvInfoLayout = (RelativeLayout)findViewById(R.id.enterCvvInfoLayout);
        cardNumberInput = (EditText) findViewById(R.id.editCardNo);
        cardNumberInput.setLongClickable(false);
        cardNumberInput.addTextChangedListener(new CardInputWatcher(cardNumberInput));
        expiryDateInput = (EditText) findViewById(R.id.editExpiryDate);
        expiryDateInput.setLongClickable(false);
        // On API N and above the custom AlertDialog picker is used; older versions use the
        // DatePickerDialog from createDatePickerDialog.
        expiryDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TestLog.debug("PrepayAddPaymentCardActivity", " Expiry date text box clicked ");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    showExpiryDatePicker();
                }
                else {
                    createDatePickerDialog();
                    createDatePickerDialog().show();
                }
            }
        });
        cvvLayout = (RelativeLayout) findViewById(R.id.cvvLayout);
        cvvDivider = findViewById(R.id.dividerBelowCvv);
        cvvInput = (EditText) findViewById(R.id.editCVV);
        cvvInput.setLongClickable(false);
        addCardButton = (Button) findViewById(R.id.addCardButton);
        cardTypeSpinner = (Spinner) findViewById(R.id.topUpCardTypeSpin);
        // Only the flagged card types are offered in the spinner
        List<String> enabledCardTypes = new ArrayList<>();
        // Copies the value of every flagged entry, keeping the content order, into the array that
        // backs the spinner adapter.
        for (int i = 0; i < cardTypes.size(); i++) {
            if (cardTypes.get(i).isFlag()) {
                enabledCardTypes.add(cardTypes.get(i).getValue());
            }
        }
        CardTypeAdapter adapter = new CardTypeAdapter(this, enabledCardTypes.toArray(new String[enabledCardTypes.size()]));
        cardTypeSpinner.setAdapter(adapter);

        issueNumberLayout = (RelativeLayout) findViewById(R.id.issueNumberLayout);
        issueNumberInput = (EditText) findViewById(R.id.editIssueNumber);
        issueNumberDivider = findViewById(R.id.dividerBelowIssueNumber);
        // The same watcher class serves every field; afterTextChanged branches on the watched
        // view's id.
        issueNumberInput.addTextChangedListener(new CardInputWatcher(issueNumberInput));

        // The top-up journey asks for the CVV, hides the issue number until a MasterCard type is
        // chosen, and relabels the button for payment.
        if (journeyIdentifier.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())) {
            cvvLayout.setVisibility(View.VISIBLE);
            cvvDivider.setVisibility(View.VISIBLE);
            cvvInput.setVisibility(View.VISIBLE);
            setIssueNumberVisible(false);
            addCardButton.setText(getString(R.string.top_up_saved_card_payment_button));
        }
        cvvInput.addTextChangedListener(new CardInputWatcher(cvvInput));
        holderNameInput = (EditText) findViewById(R.id.editHolderName);
        holderNameInput.addTextChangedListener(new CardInputWatcher(holderNameInput));
        // All inputs start with the normal background; validateInputs swaps in the red border on
        // error and the watchers restore this one.
        cardNumberInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
        expiryDateInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
        cvvInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
        holderNameInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
        issueNumberInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
        cardTypeSpinner.setOnItemSelectedListener(new CardTypeSelectedListener());
        addCardButton.setOnClickListener(new AddCardClickListener());
        // When the add-card quick tip content flag is "true" in any case, the shared dismissed
        // flag is reset, so onResumeActivity may show the tip again.
        if(ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipAddCardScreen) != null &&
                ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipAddCardScreen).equalsIgnoreCase("true")) {
            quickTipDismissed = false;
        }
	}

    /**
     * Used by the pre-N DatePickerDialog. Only month and year are written, as a zero-padded month,
     * a slash and the full year, e.g. monthOfYear 2 gives "03/" followed by the year.
     */
    public final class ExpiryDateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // DatePicker months are 0-based, so 1 is added before display; createDatePickerDialog
            // and showExpiryDatePicker subtract it again when parsing.
            int entryMonth = monthOfYear + 1;
            String yearDisplay = Integer.toString(year);
            StringBuilder combined = new StringBuilder();
            if(entryMonth > 0 && entryMonth <= 9){
                expiryDateInput.setText(combined.append("0").append(entryMonth).append("/").append(yearDisplay));
            }
            else{
                expiryDateInput.setText(combined.append(entryMonth).append("/").append(yearDisplay));
            }
            expiryDateInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
            expiryDateInput.setError(null);
            // Moving focus to the CVV field continues the form in order once the date is chosen.
            cvvInput.requestFocus();
        }
    }

    public final void showExpiryDatePicker() {

        // With an empty field the values come from today; otherwise the "MM/yyyy" text is split at
        // the slash into a 0-based month and the year, with day fixed at 1.
        if (expiryDateInput.getText().toString().length() <= 0) {
            calendar = Calendar.getInstance();
            expiryYear = calendar.get(Calendar.YEAR);
            expiryMonth = calendar.get(Calendar.MONTH);
            expiryDay = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String[] splitDate = expiryDateInput.getText().toString().split("/");
            expiryMonth = Integer.parseInt(splitDate[0]) - 1;
            expiryYear = Integer.parseInt(splitDate[1]);
            expiryDay = 1;
        }
        LayoutInflater inflater = getLayoutInflater();
        View rootView = inflater.inflate(R.layout.datepicker,null);
        datePicker = (DatePicker)rootView.findViewById(R.id.datePicker);
        // Looks up the framework's own "day" view id and hides that column, so the picker shows
        // only month and year.
        datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rootView);

        builder.setTitle(getString(R.string.expiry_date_picker_title));

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                // The picker's current values are read only when Set is pressed; Cancel leaves the
                // field unchanged.
                expiryYear = datePicker.getYear();
                expiryMonth = datePicker.getMonth();
                expiryDay = datePicker.getDayOfMonth();
                int entryMonth = expiryMonth + 1;
                String yearDisplay = Integer.toString(expiryYear);
                StringBuilder combined = new StringBuilder();
                if(entryMonth > 0 && entryMonth <= 9){
                    expiryDateInput.setText(combined.append("0").append(entryMonth).append("/").append(yearDisplay));
                }
                else{
                    expiryDateInput.setText(combined.append(entryMonth).append("/").append(yearDisplay));
                }


                expiryDateInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
                expiryDateInput.setError(null);
                cvvInput.requestFocus();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog levelDialog = builder.create();
        levelDialog.show();
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        // The quick tip is launched with request code 10 only when the content flag is "true", the
        // journey is the top-up one and the shared dismissed flag is still false.
        if(ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipAddCardScreen) != null &&
                ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipAddCardScreen).equalsIgnoreCase("true")) {
            if (journeyIdentifier.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())) {
                if(!quickTipDismissed) {
                    Intent intent = new Intent(this, QuickTipActivity.class);
                    intent.putExtra("quicktipKey", QuickTipModule.ADD_CARD_SCREEN);
                    startActivityForResult(intent, 10);
                }
            }
        }
    }

    /**
     * Shows or hides the issue number row, its input and its divider together, so the three never
     * disagree.
     */
    private void setIssueNumberVisible(boolean isVisible) {
        if (isVisible) {
            issueNumberLayout.setVisibility(View.VISIBLE);
            issueNumberInput.setVisibility(View.VISIBLE);
            issueNumberDivider.setVisibility(View.VISIBLE);
        } else {
            issueNumberLayout.setVisibility(View.GONE);
            issueNumberInput.setVisibility(View.GONE);
            issueNumberDivider.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    private DatePickerDialog createDatePickerDialog() {
        int varYear, varMonth, varDay;
        // Gives the dialog its starting date, using the same rule as showExpiryDatePicker: today
        // when empty, otherwise the parsed month and year with day 1.
        if (expiryDateInput.getText().toString().length() <= 0) {
            Calendar calendar = Calendar.getInstance();
            varYear = calendar.get(Calendar.YEAR);
            varMonth = calendar.get(Calendar.MONTH);
            varDay = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String[] splitDate = expiryDateInput.getText().toString().split("/");
            varMonth = Integer.parseInt(splitDate[0]) - 1;
            varYear = Integer.parseInt(splitDate[1]);
            varDay = 1;
        }
        DatePickerDialog dpkrDialog;
        DatePickerDialog.OnDateSetListener dateSetListener = new ExpiryDateSetListener();

            // From Honeycomb on, the dialog exposes its DatePicker directly, so the day column is
            // hidden by id, the calendar view is turned off and focus is blocked so the spinners
            // cannot be typed into.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dpkrDialog = new TitledDatePickerDialog(this,dateSetListener,varYear,varMonth,varDay);
                String xtraHeaderText = getString(R.string.expiry_date_picker_title);
                ((TitledDatePickerDialog)dpkrDialog).setDialogTitle(xtraHeaderText);
                dpkrDialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
                DatePicker picker = dpkrDialog.getDatePicker();
                picker.setCalendarViewShown(false);
                picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
            }
            else {
                dpkrDialog = new DatePickerDialog(this, dateSetListener,varYear,varMonth, varDay);
                dpkrDialog.setTitle(getString(R.string.expiry_date_picker_title));
                // Before Honeycomb there is no accessor, so reflection finds the dialog's picker
                // field ("mDatePicker" or "mDateSpinner") and then the picker's day field
                // ("mDayPicker" or "mDaySpinner") and hides it.
                try {
                    Field[] datePickerDialogFields = dpkrDialog.getClass().getDeclaredFields();
                    for (Field datePickerDialogField : datePickerDialogFields) {
                        if (datePickerDialogField.getName().equals("mDatePicker") || datePickerDialogField.getName().equals("mDateSpinner")) {
                            datePickerDialogField.setAccessible(true);
                            DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpkrDialog);
                            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                            Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
                            for (Field datePickerField : datePickerFields) {
                                if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                                    datePickerField.setAccessible(true);
                                    Object dayPicker = new Object();
                                    dayPicker = datePickerField.get(datePicker);
                                    ((View) dayPicker).setVisibility(View.GONE);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any reflection failure leaves the day column visible. The message is printed
                    // only in test builds.
                    if (BritishGasApplication.isTesting()) {
                        System.out.println("Message :" + e.getMessage().toString());
                    }
                }
            }
            return dpkrDialog;
        }


	/**
	 * Applies only in the top-up journey: a lower-cased type containing the visa resource text
	 * hides the issue number, one containing the master resource text shows it, and any other type
	 * leaves it unchanged.
	 */
	private final class CardTypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            final String selectedCardType = cardTypeSpinner.getSelectedItem().toString().toLowerCase(Locale.UK);
            if(journeyIdentifier.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())) {
                Resources res = context.getResources();
                if(selectedCardType.contains(res.getString(R.string.card_type_visa))) {
                    setIssueNumberVisible(false);
                } else if(selectedCardType.contains(res.getString(R.string.card_type_master))){
                    setIssueNumberVisible(true);
                }
            }
        }

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing
		}
	};
	
	/**
	 * On info click.
	 *
	 * @param view the view
     */
    public void onInfoClick(View view) {
        // Info icons share this handler. The card type and issue number icons open popups with
        // content text, falling back to string resources, and both CVV icons toggle the CVV
        // accordion.
        switch (view.getId()) {
            case R.id.cardTypeInfoIcon:
                String cardTypeInfo = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages,
                        "CardTypeInfo", view.getContext().getString(R.string.card_type_info_default));
                PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), view.getContext(), cardTypeInfo, null, null, false);
                break;
            case R.id.enterCVVInfoIcon:
            case R.id.accordionCloseIcon:
                TextView cvvInfoLabel = (TextView)findViewById(R.id.cvvInfoLabel);
                ImageView cardIconCvvInfo = (ImageView)findViewById(R.id.cardIconCvvInfo);
                ImageView accordionCloseIcon = (ImageView)findViewById(R.id.accordionCloseIcon);

                // Opening the accordion loads the CVV help text from content and shows the label,
                // card image and close icon; closing hides them all along with the layout.
                if (enterCvvInfoLayout.getVisibility()==View.GONE) {
                    String cvvInfo = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages,
                            "CvvNumberInfo", view.getContext().getString(R.string.cvv_info_default));
                    enterCvvInfoLayout.setVisibility(View.VISIBLE);
                    cvvInfoLabel.setVisibility(View.VISIBLE);
                    cvvInfoLabel.setText(cvvInfo);
                    cardIconCvvInfo.setVisibility(View.VISIBLE);
                    accordionCloseIcon.setVisibility(View.VISIBLE);
                } else if(enterCvvInfoLayout.getVisibility() ==  View.VISIBLE) {
                    cvvInfoLabel.setVisibility(View.GONE);
                    cardIconCvvInfo.setVisibility(View.GONE);
                    accordionCloseIcon.setVisibility(View.GONE);
                    enterCvvInfoLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.enterIssueNumberInfoIcon:
                String issueNumberInfoText = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages,
                        "IssueNumberInfo", view.getContext().getString(R.string.issue_number_info_default));
                PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), view.getContext(), issueNumberInfoText, null, null, false);
                break;
            default:
                break;
        }
	}

    public void onIssueInfoClick(View view) {
        // Reads the MasterCard message from the info messages content, with a fixed fallback key
        // string when it is absent.
        String info = ContentHelper.getJsonValue(getBaseContext(), ContentHelper.Key.PrepayInfoMessages, "Master Card Info Msg", "mastercardinfomsg");
        PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), view.getContext(), info, null, null, false);
    }

   /**
	 * Class of card type.spinner adapter
	 */
	public final class CardTypeAdapter extends ArrayAdapter<String> {
        private String[] items;
        private Context context;

        public CardTypeAdapter(Context c, String[] objects) {
            // The items array is kept alongside the base adapter's copy because createItemView
            // indexes it directly.
            super(c, R.layout.ppmate_card_type_spinner, objects);
            this.context = c;
            this.items = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, parent);
        }

        /**
         * Inflates a new row every time, for both the closed spinner and the drop-down, and
         * ignores convertView. The 20 set as margins is in pixels. Visa and MasterCard names get
         * their icon drawn to the right of the text.
         */
        private View createItemView(int position, ViewGroup parent) {
            final View view = getLayoutInflater().inflate(R.layout.ppmate_card_type_spinner_dialog,parent, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.spinnerDialog);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(20,20,20,20);
            layout.setLayoutParams(lp);
            String selectedCardType = items[position];
            Resources res = this.context.getResources();
            final TextView topupCardTypeText = (TextView) view.findViewById(R.id.topupCardType);
            topupCardTypeText.setText(selectedCardType);
            if (selectedCardType.toLowerCase(Locale.UK).contains(res.getString(R.string.card_type_visa))) {
                topupCardTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.visa_icon, 0);
            } else if (selectedCardType.toLowerCase(Locale.UK).contains(res.getString(R.string.card_type_master))) {
                topupCardTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mastercard_icon, 0);
            }
            return view;
        }
    }

	 /**
 	 * Card input listeners.
 	 */
	private final class CardInputWatcher implements  TextWatcher {

		/**
		 * The field this watcher belongs to; its id selects the branch in afterTextChanged.
		 */
		private View watchedView;

		private CardInputWatcher(View inputView) {
			watchedView = inputView;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// do nothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing.
		}

		@Override
		public void afterTextChanged(Editable s) {
			switch (watchedView.getId()) {
                case R.id.editCardNo:
                    cardNumberInput.setError(null);
                    cardNumberInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
                    String editedValue = stripNonDigits(s.toString());
                    formatCardNumber(editedValue);
                    // From 12 to 16 digits, and with the cursor before position 16, the text is
                    // always regrouped. The listener is removed around setText so the change does
                    // not re-enter this method.
                    if (editedValue.length() >= 12 && editedValue.length() <= 16 && cardNumberInput.getSelectionStart() < 16) {
                        int selectionPos = cardNumberInput.getSelectionStart();
                        String cardNumber = formatCardNumber(editedValue);
                        cardNumberInput.removeTextChangedListener(this);
                        cardNumberInput.setText(cardNumber);
                        cardNumberInput.addTextChangedListener(this);
                        // At exactly 12 digits the formatted text gains a trailing space, e.g.
                        // "1234 5678 9012" becomes "1234 5678 9012 ", so the cursor is moved one
                        // place past it, once, until the flag is cleared.
                        if (editedValue.length() == 12 && !cardNumberSpaceAdded) {
                            selectionPos++;
                            cardNumberInput.setSelection(selectionPos);
                            cardNumberSpaceAdded = true;
                        } else {
                            cardNumberInput.setSelection(selectionPos);
                        }
                    } else if (s.length() > 0 && !CARD_NUMBER_PATTERN.matcher(s).matches()) {
                        cardNumberSpaceAdded = false;
                        editedValue = stripNonDigits(s.toString());
                        String cardNumber = formatCardNumber(editedValue);
                        cardNumberInput.removeTextChangedListener(this);
                        cardNumberInput.setText(cardNumber);
                        cardNumberInput.setSelection(cardNumber.length());
                        cardNumberInput.addTextChangedListener(this);
                    }
                    break;
                case R.id.editHolderName:
                    // The error is cleared only once the name is non-empty and made of letters and
                    // spaces; invalid text keeps the error set by validateInputs.
                    if (s.length() > 0 && holderNameInput.getText().toString().matches("[a-zA-Z ]+")) {
                        holderNameInput.setError(null);
                        holderNameInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
                    }
                    break;
                case R.id.editCVV:
                    // A third CVV character moves focus on, to the issue number if it is showing
                    // or else to the holder name, and collapses the CVV help accordion.
                    if (s.length() == 3) {
                        cvvInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
                        if(issueNumberInput.getVisibility() == View.VISIBLE) {
                            issueNumberInput.requestFocus();
                        } else {
                            holderNameInput.requestFocus();
                        }
                        TextView cvvInfoLabel = (TextView)findViewById(R.id.cvvInfoLabel);
                        ImageView cardIconCvvInfo = (ImageView)findViewById(R.id.cardIconCvvInfo);
                        ImageView accordionCloseIcon = (ImageView)findViewById(R.id.accordionCloseIcon);
                        cvvInfoLabel.setVisibility(View.GONE);
                        cardIconCvvInfo.setVisibility(View.GONE);
                        accordionCloseIcon.setVisibility(View.GONE);
                        enterCvvInfoLayout.setVisibility(View.GONE);
                    }
                    break;
                case R.id.editIssueNumber:
                    // A three-character issue number moves focus to the holder name.
                    if (s.length() == 3) {
                        issueNumberInput.setBackgroundResource(android.R.drawable.editbox_background_normal);
                        holderNameInput.requestFocus();
                    }
                    break;
                default:
                    break;
            }
		}
		
		private String stripNonDigits(final CharSequence input){
	        return input.toString().replaceAll("[^0-9]", "");
	    }
		
	    /**
	     * Adds a space after every fourth character, including the last group, e.g. "12345678"
	     * gives "1234 5678 " and 16 digits give a 20-character string.
	     */
	    private String formatCardNumber(final CharSequence cardNumber){
	    	String tmp = "";
	        
	    	for(int i = 0, j = 0; i < cardNumber.length(); i++){
	            tmp = tmp + (cardNumber.charAt(i));
	            if(++j == 4){
	            	tmp = tmp + (" ");
	                j = 0;
	            }
	        }
	        return tmp;
	    }
	}

    /**
     * Request code 2; onActivityResult finishes this activity when the confirmation screen returns
     * RESULT_FIRST_USER or RESULT_RETURN_HOME.
     */
    private void openGiftTopupConfirm() {
        Intent intent = new  Intent(this, GiftTopupEmailConfirmActivity.class);
        intent.putExtra("account.id", accountId);
        intent.putExtra("top_up_request_param_parcel",topUpRequestParams);
        intent.putExtra("default_card_param",cardDetailsSession);
        startActivityForResult(intent, 2);
    }
	
	/**
	 * Runs an AsyncTask that submits the card details.
	 */
	private void submitCardDetails(CardDetailsSessionTopUp cardDetailsSession, TopUpRequestParamsDto topUpRequestParams, boolean saveCard, String failMsg) {
        // Runs the ADD_CARD operation through the bound service. The top-up journey passes its
        // request parameters with saveCard true, and the account summary journey passes null
        // parameters, false and a failure message.
        final ManageCardTask asyncSubmitCardDetailsTopUp = new ManageCardTask(this, "Add card details ...",
                topUpService, PrepayManageTopupCardHelper.ManageCardOperation.ADD_CARD.getOperationName(), cardDetailsSession, accountId, topUpRequestParams, saveCard, failMsg);
        asyncSubmitCardDetailsTopUp.execute();
    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        TestLog.debug("PrepayAddPaymentCardActivity","Bind Prepay Service");
        Intent intent = new Intent(this,PrepayTopupSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
        // The binding is made on each start and released in onStopActivity, so topUpService is
        // only expected to be set while the activity is started.
        serviceBound = bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();
        TestLog.debug("PrepayAddPaymentCardActivity", "Unbind Prepay service");
        if (serviceConnection != null && serviceBound) {
            unbindService(serviceConnection);
            TestLog.debug("PrepayAddPaymentCardActivity", "Unbind Prepay service");
        }
    }

    /**
     * Handle result from activity. When the activity returns we check the result.
     * If successful we return a code to the original caller activity to allow it
     * to finish. Otherwise activity will simply carry on.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param intent      the intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only resultCode is checked, whichever request (gift confirmation with 2, quick tip with
        // 10) returned it. RESULT_RETURN_HOME is passed on to this activity's caller before
        // finishing.
        if (resultCode == RESULT_FIRST_USER) {
           TestLog.debug("PrepayAddPaymentCardActivity", "Journey complete - finishing");
           finish();
        }
        if (resultCode == RESULT_RETURN_HOME) {
            TestLog.debug("PrepayAddPaymentCardActivity", " Activity Result 2 ");
            setResult(RESULT_RETURN_HOME);
            finish();

        }
    }

   private final class AddCardClickListener implements View.OnClickListener {



        @Override
        public void onClick(final View view) {
            final Context context = view.getContext();
            switch (view.getId()) {
                case R.id.addCardButton:
                    if (validateInputs()) {
                        // The expiry text is split at the slash into month and year before being
                        // stored.
                        String[] splitDate = expiryDateInput.getText().toString().split("/");
                        cardDetailsSession = new CardDetailsSessionTopUp();
                        // Fills the session DTO in order: the selected card type text, the trimmed
                        // card number, the holder name, then the month and year halves of the
                        // expiry.
                        cardDetailsSession.setEncryptedCardHolderName(cardTypeSpinner.getSelectedItem().toString());
                        cardDetailsSession.setEncryptedPostcode(cardNumberInput.getText().toString().trim());
                        cardDetailsSession.setEncryptedSecurityCode(holderNameInput.getText().toString());
                        cardDetailsSession.setEncryptedExpiryDate(splitDate[0]);
                        cardDetailsSession.setEncryptedCardNumber(splitDate[1]);

                        if (journeyIdentifier.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())) {
                            String msg = context.getString(R.string.loading_message_top_up_payment);
                            // Populate CVV and Issue Number in Top up request parameter dto
                            topUpRequestParams.setTown(cvvInput.getText().toString());
                            if (issueNumberInput.getText().toString() != null) {
                                topUpRequestParams.setCounty(issueNumberInput.getText().toString());
                            }

                            // Auto-renew top-ups go to the gift confirmation screen instead of
                            // paying here. Otherwise an unticked save box pays straight away with
                            // TopUpAccountAsyncTask, and a ticked one goes through the add-card
                            // task.
                            if (topUpRequestParams.isAutoRenew()){
                                openGiftTopupConfirm();
                            } else {
                                if (!saveCardCheckBox.isChecked()) {
                                    OmnitureTracker.trackEvent(context, context.getString(R.string.add_new_card_screen_pay_now_click)+" "+saveCardCheckBox.isChecked()
                                            , context.getString(R.string.prepay_smart_app_area), context.getString(R.string.prepay_topup_click_event));
                                    TestLog.debug("PrepayAddPaymentCardActivity", " Top up Called with check box not checked ");
                                    TopUpAccountAsyncTask asyncTopUpAccount = new TopUpAccountAsyncTask(PrepayAddPaymentCardActivity.this, accountId, topUpRequestParams, cardDetailsSession, msg, topUpService);
                                    asyncTopUpAccount.execute();
                                } else {
                                    submitCardDetails(cardDetailsSession, topUpRequestParams, true, null);
                                }
                            }
                        } else if (journeyIdentifier.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.ACCOUNT_SUMMARY.getIdentifierName())) {
                            // In the account summary journey the checkbox marks the new card as
                            // the default, and the card is only saved, with no payment.
                            cardDetailsSession.setDefault(saveCardCheckBox.isChecked());
                            OmnitureTracker.trackEvent(context, context.getString(R.string.add_new_card_screen_add_card_now_click)+" "+saveCardCheckBox.isChecked()
                                    , context.getString(R.string.prepay_smart_app_area), context.getString(R.string.prepay_topup_click_event));
                            String failMsg = context.getString(R.string.my_payment_card_screen_add_card_failure);
                            submitCardDetails(cardDetailsSession, null, false, failMsg);
                        }
                    }
                    break;
                default:
                    // Do nothing.
            }
        }
    }

	/**
	 * Checks the fields in screen order and stops at the first failure, giving that field a red
	 * border, an error message and focus.
	 */
	private boolean validateInputs() {
        // A full 16-digit number is 20 characters once grouped, since formatting adds a trailing
        // space. Fifteen digits give 18 characters and fail this check.
        if (cardNumberInput.getText().toString().length() < 19) {
			cardNumberInput.setBackgroundResource(R.drawable.edit_text_red_border);
			cardNumberInput.setError(getString(R.string.error_validation_card_number));
			cardNumberInput.requestFocus();
			return false;
		}

        // Requires at least five characters; the pickers always write "MM/" followed by a
        // four-digit year.
        if (expiryDateInput.getText().toString().length() < 5) {
			expiryDateInput.setBackgroundResource(R.drawable.edit_text_red_border);
			expiryDateInput.setError(getString(R.string.error_validation_expiry_date));
			expiryDateInput.requestFocus();
			return false;
		}
        // The CVV is only required when its field is visible, which is the top-up journey.
        if(cvvInput.getVisibility() == View.VISIBLE) {
            if (cvvInput.getText().toString().length() < 3) {
                cvvInput.setBackgroundResource(R.drawable.edit_text_red_border);
                cvvInput.setError(getString(R.string.error_validation_cvv_minimum_digits));
                cvvInput.requestFocus();
                return false;
            }
        }

        // The holder name must be non-empty and contain only ASCII letters and spaces.
        if (holderNameInput.getText().toString().length() == 0 ||
                ! holderNameInput.getText().toString().matches("[a-zA-Z ]+")) {
			holderNameInput.setBackgroundResource(R.drawable.edit_text_red_border);
			holderNameInput.setError(getString(R.string.error_validation_card_holder_name));
			holderNameInput.requestFocus();
			return false;
		}

		return true;
	}

}
