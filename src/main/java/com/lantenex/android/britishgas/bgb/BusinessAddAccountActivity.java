/*
 * Collects the details of a business gas or electricity account, checks them and registers the
 * account through a bound service. onCreateActivity binds the registration service, reads the
 * account type ordinal passed in the intent, and shows either the gas or the electricity meter
 * fields. The save button runs saveAccount. It checks the network, validates fields in order,
 * stops when the account already exists, then fills an AccountDetails request and runs
 * RegisterAccountTask. The task calls the bound service and finishProgress turns the outcome into
 * a popup, or into result code 1 and finish.
 */
package com.lantenex.android.britishgas.bgb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.AccountDetailsSvc;
import com.lantenex.android.britishgas.svc.impl.RegisterAnonBusinessAccountSvcImpl;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.Validators;

/**
 * Activity to add a business account.
 */
public class BusinessAddAccountActivity extends BritishGasBaseActivity {
	
	/**
	 * Intent extra key holding an AccountType ordinal. BusinessAddAccountTypeActivity writes it
	 * and onCreateActivity reads it back through values()[n], so reordering the enum constants
	 * changes what each passed number means.
	 */
	public static String accountTypeExtraKey="AccountType";
	private EditText businessNameField;
	private TextView flashText;
	private EditText accountNumberField;
	private EditText siteNumberField;
	private Spinner salutationSpinner;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText phoneNumberField;
	private EditText emailField;
	private View gasOnlyLayout;
	private EditText meterPointRefField;
	private EditText meterSerialNoField;
	private View electricityOnlyLayout;
	private EditText meterIdField;
	private TextView supplyNumberText;
	/**
	 * One check box per entry of the reading_type string array, built in populateReadingTypes; box
	 * i has view id i and tag "i", and saveAccount reads boxes 0 to 2 by index.
	 */
	private CheckBox[] readingTypeBoxes;
	
	/**
	 * Set when serviceConnection reports connected and cleared on disconnect, so it stays null
	 * until the bind completes.
	 */
	private AccountDetailsSvc accountService;
	private AccountDetailsSvc.AccountDetails accountRequest;
	private Cursors.AccountType accountType;
	/**
	 * True only if bindService accepted the bind, so onDestroy unbinds only a connection that was
	 * made.
	 */
	private boolean serviceBound;

	@Override
	public final void onCreateActivity(Bundle savedInstanceState) {
		setContentView(R.layout.bgb_add_account);
		
		TestLog.debug(logTag, "XXXX BIND SERVICE XXXX");
		Intent intent = new Intent(this, RegisterAnonBusinessAccountSvcImpl.class);
		intent.setAction("com.lantenex.android.britishgas.svc.RegisterAnonymousBusinessAccountSvc");		
		// BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
		// through serviceConnection, not from this call.
		serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		Intent getData=getIntent();
		// A missing extra falls back to ordinal 1, the second AccountType constant; an ordinal
		// outside values() throws ArrayIndexOutOfBoundsException.
		int accountTypeNo=getData.getIntExtra(accountTypeExtraKey, 1);
		accountType=Cursors.AccountType.values()[accountTypeNo];
		
		flashText=(TextView) findViewById(R.id.flash);
		String text=flashText.getText().toString();
		// The layout's text holds a [TYPE] placeholder that becomes the account's energy type, and
		// the left icon is chosen from isGas().
		text=text.replace("[TYPE]", accountType.getEnergyType());
		flashText.setText(text);
		int iconImage=(accountType.isGas())?R.drawable.gas_icon:R.drawable.electricity_icon;
		flashText.setCompoundDrawablesWithIntrinsicBounds(iconImage, 0, 0, 0);
		
		accountNumberField=(EditText) findViewById(R.id.accountNumber);
		siteNumberField=(EditText) findViewById(R.id.siteNumber);
		
		gasOnlyLayout=findViewById(R.id.gasOnly);
		meterSerialNoField=(EditText) findViewById(R.id.meterSerialNo);
		meterPointRefField=(EditText) findViewById(R.id.meterPointRef);
		
		electricityOnlyLayout=findViewById(R.id.electricityOnly);
		meterIdField=(EditText) findViewById(R.id.meterId);
		supplyNumberText=(TextView) findViewById(R.id.supplyNumber);
		populateReadingTypes();

		businessNameField=(EditText) findViewById(R.id.businessName);
		salutationSpinner=(Spinner) findViewById(R.id.salutation);
		firstNameField=(EditText) findViewById(R.id.firstName);
		lastNameField=(EditText) findViewById(R.id.lastName);
		phoneNumberField=(EditText) findViewById(R.id.phoneNumber);
		emailField=(EditText) findViewById(R.id.email);

		// Only one meter section stays visible: for gas the electricity section (meter id, supply
		// number, reading types) is hidden, otherwise the gas section is.
		if(accountType.isGas()) electricityOnlyLayout.setVisibility(View.GONE);
		else 					  gasOnlyLayout.setVisibility(View.GONE);
		
		Button saveButton=(Button) findViewById(R.id.save);
		Button cancelButton=(Button) findViewById(R.id.cancel);
		
		// Register a salutation adapter
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.customer_salutation_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		salutationSpinner.setAdapter(adapter);
		
        // The listeners pass the outer activity because saveAccount and cancelAccount are static.
        c.a(saveButton,new View.OnClickListener(){
			@Override
			public final void onClick(View view) {
				saveAccount(BusinessAddAccountActivity.this);
			}});
			
        c.a(cancelButton,new View.OnClickListener(){
			@Override
			public final void onClick(View view) {
				cancelAccount(BusinessAddAccountActivity.this);
			}});
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Both checks are needed because unbinding a connection that was never bound throws
		// IllegalArgumentException.
		if(serviceConnection!=null && serviceBound) unbindService(serviceConnection);
	}
	
	@SuppressLint("NewApi")
	private void populateReadingTypes() {
		LinearLayout readingTypeLayout=(LinearLayout) findViewById(R.id.reading_type_layout);
		String[] readingTypes=getResources().getStringArray(R.array.reading_type);
			
		readingTypeBoxes = new CheckBox[readingTypes.length];
		
		for (int i = 0; i < readingTypeBoxes.length; i++) {
			readingTypeBoxes[i]=new CheckBox(this);
			if (CommonUtils.isPreMarshmallow()) {
				readingTypeBoxes[i].setTextAppearance(this,R.style.Text);
			} else {
				readingTypeBoxes[i].setTextAppearance(R.style.Text);
			}
			
			readingTypeBoxes[i].setText(readingTypes[i]);
			// The ids 0 to n-1 are plain indexes, not resource ids, and the tag carries the same
			// index as a string.
			readingTypeBoxes[i].setId(i);
			readingTypeBoxes[i].setTag(Integer.toString(i));
			readingTypeBoxes[i].setButtonDrawable(R.drawable.check_selector);
			
			readingTypeLayout.addView(readingTypeBoxes[i]);
		}
		
		// The first reading type is checked by default.
		readingTypeBoxes[0].setChecked(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any returning intent that carries supply.number replaces
		// the shown supply number; a result without data leaves it as it was.
		if (data != null) {
			Bundle bnd = data.getExtras();
			if (bnd.containsKey("supply.number")) {
				supplyNumber = bnd.getString("supply.number");
				supplyNumberText.setText(supplyNumber);
			}
		}
	}
	
	/**
	 * Passes the number currently shown so the next screen can pre-fill its three parts; the
	 * edited number comes back through onActivityResult.
	 */
	public void supplyNumberOnClick(View v) {
		// start supply number activity to set the supply number.
		// put the default supply number.
		Intent supplyNumberIntent = new Intent(this, BusinessSetSupplyNumberActivity.class);
		supplyNumberIntent.putExtra("supply.number", supplyNumberText.getText().toString());
		startActivityForResult(supplyNumberIntent, 0);
	}
	
	/**
	 * A missing network tracks the event, shows a popup and returns before any check. Otherwise
	 * fields are checked in this order: account and site, then meter fields, then contact fields.
	 * Each && stops at the first failing call, so later fields in that chain are not checked.
	 */
	private static void saveAccount(BusinessAddAccountActivity activity) {
		boolean validated=true;

		// Compared with equals rather than isGas(), so only the two business types reach the meter
		// checks and fill the meter fields of the request; any other type skips both branches.
		boolean isGas=activity.accountType.equals(Cursors.AccountType.BUSINESS_GAS);
		boolean isElectricity=activity.accountType.equals(Cursors.AccountType.BUSINESS_ELECTRICITY);
		
		// account number
		// site number
		// meter serial
		// meter point ref
		if(NetworkChecker.isNetworkAvailable(activity )){
			// The two numbers are the bounds handed to validateLength, for example 5 and 10 for
			// the account number and 5 and 11 for the site number.
			validated=
					Validators.validateLength(activity.getString(R.string.bgb_add_account_number_label), activity.accountNumberField,5,10,activity) &&
					Validators.validateLength(activity.getString(R.string.bgb_add_site_number_label),activity.siteNumberField,5,11,activity);
			// For gas, the meter serial and meter point ref are checked only when the first checks
			// passed. The electricity branch runs whatever validated is, and its leading validated
			// && keeps an earlier failure. The supply number's bounds are both 13, which a value
			// built by BusinessSetSupplyNumberActivity meets only with an 8-digit middle part (2 +
			// 8 + 3).
			if(validated && isGas){
				// Gas
				validated=Validators.validateLength(activity.getString(R.string.bgb_add_meter_serial_no_label), activity.meterSerialNoField,5,15,activity) &&
						  Validators.validateLength(activity.getString(R.string.bgb_add_meter_point_ref_label),activity.meterPointRefField,5,11,activity);
			}else if(isElectricity){
				// Electricity
				validated=validated && 
						  Validators.validateLength(activity.getString(R.string.bgb_add_meter_id_label), activity.meterIdField,5,15,activity) &&
						  Validators.validateLength(activity.getString(R.string.bgb_add_supply_number_prefix), activity.supplyNumberText,13,13,activity);
				
				// At least one reading type must be ticked: the loop only records whether any box
				// is checked, and an empty selection shows a popup, focuses the first box and
				// fails validation.
				if(validated ){
					boolean preSelectedReadType=false;
					for(int i=0;i<activity.readingTypeBoxes.length;i++) if(activity.readingTypeBoxes[i].isChecked()) preSelectedReadType=true;
					
					if(!preSelectedReadType) {
						PopupDialogs.showIntentPopup(activity,activity.getString(R.string.bgb_add_missing_read_type),null,null);
						activity.readingTypeBoxes[0].requestFocus();
						validated=false;
					}
				}
			}
			
			// Contact fields are checked only after the account and meter fields pass, with bounds
			// such as 10 and 11 for the phone number.
			if(validated) {
				validated=
						Validators.validateLength(activity.getString(R.string.bgb_add_business_name_label), activity.businessNameField,2,50,activity) &&
						Validators.validateLength(activity.getString(R.string.bgb_add_first_name_label),activity.firstNameField,1,50,activity) &&
						Validators.validateLength(activity.getString(R.string.bgb_add_last_name_label),activity.lastNameField,2,50,activity) &&
						Validators.validateLength(activity.getString(R.string.bgb_add_telephone_label),activity.phoneNumberField,10,11,activity) &&
						Validators.validateLength(activity.getString(R.string.bgb_add_email_label),activity.emailField,1,100,activity);
			}
		}
		else {
			OmnitureTracker.trackDetailed(activity,
					activity.getString(R.string.bgb_add_account_confirmation),
					activity.getString(R.string.business_customers),
					activity.getString(R.string.no_network));
			
			//Show warning dialog box for No Network Connectivity
			PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic), activity, activity.getResources().getString(R.string.no_network));
			return;
		}
		
		// See if it's been added already.
		if(validated){
			
			boolean enterAccountDetails=true;
			// trim() then replaceFirst drops surrounding spaces and the first a or A anywhere in
			// the text: " A12345 " becomes "12345" and "12a45" becomes "1245".
			String accountNumber=activity.accountNumberField.getText().toString().trim()
					.replaceFirst("[Aa]", "");
			
			// accountExists is given the raw text of both fields. A match tracks the event, shows
			// a popup and leaves enterAccountDetails false, so no request is sent.
			if(AccountHelper.accountExists(	activity,
											activity.accountNumberField.getText().toString(),
											activity.siteNumberField.getText().toString())){
				// It already exists
				enterAccountDetails=false;
				OmnitureTracker.trackDetailed(activity,
						activity.getString(R.string.bgb_add_account_confirmation),
						activity.getString(R.string.business_customers),
						activity.getString(R.string.business_customers_already_added));
				
				PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic), activity, activity.getString(R.string.business_customers_already_added));
			}
			
			if(enterAccountDetails){
				// Bump over to the registration SVC.
				activity.accountRequest=new AccountDetailsSvc.AccountDetails();
				// The request's setters carry this form's values in other slots: the stripped
				// account number goes in as telephone and the site number as postcode. For gas,
				// the meter serial goes in as email and the meter point ref as title; for
				// electricity, the meter id goes in as email and the supply number as mobile.
				activity.accountRequest.setTelephone(accountNumber);
				activity.accountRequest.setPostcode(activity.siteNumberField.getText().toString());
				activity.accountRequest.setAccountType(activity.accountType);
				
				if(isGas){
					activity.accountRequest.setEmail(activity.meterSerialNoField.getText().toString());
					activity.accountRequest.setTitle(activity.meterPointRefField.getText().toString());
				}else if(isElectricity){
					activity.accountRequest.setEmail(activity.meterIdField.getText().toString());
					activity.accountRequest.setMobile(activity.supplyNumberText.getText().toString());
					
					// Boxes 0 to 2 are read by index as the marketing, paperless and terms flags,
					// so the reading_type array needs at least three entries here.
					activity.accountRequest.setMarketingOptIn(activity.readingTypeBoxes[0].isChecked());
					activity.accountRequest.setPaperless(activity.readingTypeBoxes[1].isChecked());
					activity.accountRequest.setTermsAccepted(activity.readingTypeBoxes[2].isChecked());
				}
				
				activity.accountRequest.setCity(activity.businessNameField.getText().toString());
				activity.accountRequest.setFirstName(activity.salutationSpinner.getSelectedItem().toString());
				activity.accountRequest.setLastName(activity.firstNameField.getText().toString());
				activity.accountRequest.setAddressLine1(activity.lastNameField.getText().toString());
				activity.accountRequest.setCounty(activity.phoneNumberField.getText().toString());
				activity.accountRequest.setAddressLine2(activity.emailField.getText().toString());

				String msg=activity.getString(R.string.register_account_task_progress);
				// The task is an inner class so it can reach accountService and finish this
				// activity when it is done.
				activity.new RegisterAccountTask(activity, msg,activity.accountRequest).execute();
			}
		}
	}
	
	private static void cancelAccount(BusinessAddAccountActivity activity) {
		// Just cancel
		activity.setResult(RESULT_CANCELED);
		activity.finish();
	}
	
	/**
	 * Calls the bound registration service with the request and keeps the outcome in fields: a
	 * ServiceException in serviceError, any other exception in exception, otherwise the returned
	 * result. finishProgress reads them after the base class's own handling.
	 */
	private final class RegisterAccountTask 
	extends ProgressDialogTask<Void, Void, Void>
	{
		private Context context;
		private Exception exception;
		private ServiceException serviceError;
		private AccountDetailsSvc.AccountDetails request;
		private AccountDetailsSvc.AccountResult result;

		public RegisterAccountTask(Context context, String progressMessage, AccountDetailsSvc.AccountDetails request) {
			super(context, progressMessage);
			this.request = request;
			this.context = context;
		}

		@Override
		protected final Void doInBackground(Void... params) {
			return registerAccount();
		}

		@Override
		protected final void onPostExecute(Void result){
			finishProgress(result);
		}

		private Void registerAccount()
		{
			try
			{
				// If the service has not connected yet, accountService is null; the resulting
				// NullPointerException lands in the generic catch and is shown like any other
				// failure.
				result=accountService.registerBusinessAccount(request,"register_anon_bus");
			}
			catch (ServiceException e)
			{
				// ServiceException is caught before the general Exception so it is kept apart in
				// serviceError.
				this.serviceError=e;
			}
			catch (Exception e)
			{
				this.exception = e;
			}
			
			return null;
		}

		@Override
		protected final void finishProgress(Void voidResult) {
			// The branch order decides the message: a general exception first, then a service
			// error, then the returned result.
			super.finishProgress(voidResult);

			String msg;
			Activity activity=BusinessAddAccountActivity.this;
			
			if (exception != null){
				if(BritishGasApplication.isTesting()) TestLog.error(logTag, "Failed to Register Anon Business Account", exception);
				
				msg=exception.getMessage();
				OmnitureTracker.trackDetailed(
						this.context,
						BusinessAddAccountActivity.this.getString(R.string.bgb_add_account_confirmation),
						BusinessAddAccountActivity.this.getString(R.string.business_customers),
						msg);
				
				PopupDialogs.showPopup(BusinessAddAccountActivity.this.getString(R.string.register_account_task_dialog_problem), BusinessAddAccountActivity.this, msg);
			}
			else if (serviceError != null){
				if(BritishGasApplication.isTesting()) TestLog.error(logTag, "Failed to ", serviceError);

				msg=serviceError.getMessage();
				OmnitureTracker.trackDetailed(
						this.context,
						BusinessAddAccountActivity.this.getString(R.string.bgb_add_account_confirmation),
						BusinessAddAccountActivity.this.getString(R.string.business_customers),
						msg);
				
				PopupDialogs.showPopup(BusinessAddAccountActivity.this.getString(R.string.register_account_task_dialog_problem), BusinessAddAccountActivity.this, msg);
			}
			else if(result!=null && !result.isSuccess()){
				OmnitureTracker.trackEvent(
						this.context,
						activity.getString(R.string.bgb_add_account_confirmation),
						activity.getString(R.string.business_customers),
						activity.getString(R.string.bgb_add_account_confirmation_event));
				
				activity.setResult(1);
				BusinessAddAccountActivity.this.finish();
			}
			else{
				// Covers a null result and a result whose isSuccess() is true: the popup shows the
				// result's message, or the generic problem text when there is no result.
				msg=(result!=null)?result.getMessage():activity.getString(R.string.register_account_task_dialog_problem);
				OmnitureTracker.trackDetailed(
						this.context,
						BusinessAddAccountActivity.this.getString(R.string.bgb_add_account_confirmation),
						BusinessAddAccountActivity.this.getString(R.string.business_customers),
						msg);
				
				PopupDialogs.showPopup(BusinessAddAccountActivity.this.getString(R.string.register_account_task_dialog_problem),  BusinessAddAccountActivity.this, msg);
			}
		}
	}
	
	private static final String logTag = "BusinessAddAccountActivity";
	/**
	 * The IBinder is cast straight to AccountDetailsSvc, so the bound service has to hand back a
	 * binder that implements that interface, or the cast throws ClassCastException.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			TestLog.debug(logTag, "XXXXX CONNETED XXXXXX");
			accountService = (AccountDetailsSvc) service;
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			TestLog.debug(logTag, "XXXXX DISCONNETED XXXXXX");
			accountService = null;
		}
	};
	/**
	 * Written in onActivityResult alongside the visible text; saveAccount reads the TextView, not
	 * this field.
	 */
	private String supplyNumber;
}
