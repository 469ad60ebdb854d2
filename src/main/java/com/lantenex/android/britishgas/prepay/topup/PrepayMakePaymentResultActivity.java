/*
 * Shows the result of a prepay top-up payment using values passed in the launching intent, then
 * sends the user back to the top-up screen. onCreateActivity reads the extras into fields and
 * chooses a layout from the vend status. "released" and "pending" fill the success panel with the
 * fuel icon, amount and vend code, and any other status shows the failure panel. The account id
 * read there is shared with onMakeAnotherPayment and onBackPressed. Both look up the selected
 * account and any second open prepay account at the same alternate reference, then restart the
 * top-up screen and finish this one.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.StandardView;

import java.util.Locale;

public class PrepayMakePaymentResultActivity extends BritishGasBaseActivity {

	private ImageView fuelTypeIcon;
	private TextView topUpAmountText;
	private TextView topupVendCodeText;
	private TextView meterUpdateInfoText;
	private TextView balanceText;

	private LinearLayout successLayout;
	private LinearLayout failureLayout;

	ImageView statusImage;
	TextView thankYouText;
	TextView statusMsg;
	TextView statusInformation;
	TextView worldPayThankYouText;

	/**
	 * Raw intent extras; each stays null when its extra, or the whole extras bundle, is absent.
	 */
	private String topupAmount;
	private String vendCode;
	private String vendStatus;
	private String fuelType;
	private String paymentStatus;
	/**
	 * Id of the account that was topped up, 0 when no extras were passed; both navigation handlers
	 * use it to rebuild the top-up screen's parameters.
	 */
	int selectedAccountId;
	/**
	 * Kept so the navigation handlers can build intents and start the next screen from this
	 * activity.
	 */
	private Activity hostActivity;
	private TextView balanceHelpText;
	
	@SuppressLint("NewApi")
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		hostActivity = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			topupAmount = extras.getString("topupAmount");
			vendCode = extras.getString("vendCode");
			vendStatus = extras.getString("vendStatus");
			paymentStatus = extras.getString("status");
			fuelType = extras.getString("fuelType");
			selectedAccountId = extras.getInt("account.id");
		}
		setContentView(R.layout.ppmate_topup_confirm_layout);

		StandardView v = getStandardView();
		fuelTypeIcon = (ImageView) findViewById(R.id.fuelTypeIcon);
		topUpAmountText = (TextView) findViewById(R.id.topUpAmountText);
		successLayout = (LinearLayout) findViewById(R.id.successLayout);
		failureLayout = (LinearLayout) findViewById(R.id.failureLayout);
		// Both panels start hidden, so a null vend status leaves neither shown; each status branch
		// below makes one of them visible.
		failureLayout.setVisibility(View.GONE);
		successLayout.setVisibility(View.GONE);
		worldPayThankYouText = (TextView) findViewById(R.id.worldPaythankYouText);
		thankYouText = (TextView) findViewById(R.id.thankYouText);
		statusMsg = (TextView) findViewById(R.id.statusMsg);
		statusImage = (ImageView) findViewById(R.id.statusImage);
		statusInformation = (TextView) findViewById(R.id.statusInformation);
		// setting the status information invisible since it is seen only when there is an error
		statusInformation.setVisibility(View.GONE);
		
		// The vend status is compared ignoring case: "released" and "pending" both count as
		// success, and any other non-null value, for example "failed", shows the failure panel.
		if (vendStatus != null) {
			if (vendStatus.equalsIgnoreCase("released")) {					
				/* Payment successful: show the success screen */
				OmnitureTracker.trackEvent(this, getString(R.string.payment_success_screen),
				               getString(R.string.prepay_smart_app_area),
				               getString(R.string.prepay_topup_success_event));
				thankYouText.setText(R.string.payment_success_thank_you);
				successLayout.setVisibility(View.VISIBLE);
				failureLayout.setVisibility(View.GONE);
				// Only "gas" and "electricity" set an icon; any other fuel type keeps the layout's
				// default background.
				if (fuelType.equalsIgnoreCase("gas")) {
					fuelTypeIcon.setBackgroundResource(R.drawable.d5_2_1_list_element_gas);
				} else if (fuelType.equalsIgnoreCase("electricity")) {
					fuelTypeIcon.setBackgroundResource(R.drawable.d5_2_2_list_element_electricity);
				}
				// The amount goes through the account helper's formatter and is placed, with the
				// lower-cased fuel type, into an HTML template, so markup in that string renders
				// as styled text.
				String topup = String.valueOf(topupAmount);
				String spannedText = String.format(getString(R.string.top_up_confirmation_message), fuelType.toLowerCase(Locale.UK), AccountHelper.formatAmount(topup));
				topUpAmountText.setText(Html.fromHtml(spannedText), TextView.BufferType.SPANNABLE);
				topupVendCodeText = (TextView) findViewById(R.id.topupVendCodeText);
				topupVendCodeText.setText(vendCode);

				meterUpdateInfoText = (TextView) findViewById(R.id.meterupdateInfoText);

				balanceText = (TextView) findViewById(R.id.meterBalanceText);
				// Meter update text is read from the content store under TopUpMeterUpdate, with
				// the bundled string passed as the default.
				String meterUpdateMessage = ContentHelper.getJsonValue(this,
						ContentHelper.Key.PrepayTopupSuccessMessages,
						"TopUpMeterUpdate",
						getString(R.string.topup_success_meter_update_message));
				meterUpdateInfoText
						.setText(Html.fromHtml(meterUpdateMessage));
				String meterUpdateBalance = getString(R.string.topup_success_meter_balance_message);
				balanceText.setText(meterUpdateBalance);

			} else if (vendStatus.equalsIgnoreCase("pending")) {					
				/* Payment pending: show the success screen with the pending meter update message */				
				OmnitureTracker.trackEvent(this, getString(R.string.payment_success_screen),
				               getString(R.string.prepay_smart_app_area),
				               getString(R.string.prepay_topup_success_event));
				thankYouText.setText(R.string.payment_success_thank_you);
				successLayout.setVisibility(View.VISIBLE);
				failureLayout.setVisibility(View.GONE);

				if (fuelType.equalsIgnoreCase("gas")) {
					fuelTypeIcon.setBackgroundResource(R.drawable.d5_2_1_list_element_gas);
				} else if (fuelType.equalsIgnoreCase("electricity")) {
					fuelTypeIcon.setBackgroundResource(R.drawable.d5_2_2_list_element_electricity);
				}
				String topup = String.valueOf(topupAmount);
				String spannedText = String.format(getString(R.string.top_up_confirmation_message), fuelType.toLowerCase(Locale.UK), AccountHelper.formatAmount(topup));
				topUpAmountText.setText(Html.fromHtml(spannedText), TextView.BufferType.SPANNABLE);
				topupVendCodeText = (TextView) findViewById(R.id.topupVendCodeText);
				topupVendCodeText.setText(vendCode);

				meterUpdateInfoText = (TextView) findViewById(R.id.meterupdateInfoText);

				balanceText = (TextView) findViewById(R.id.meterBalanceText);
				// Only the pending branch reveals the balance help line.
				balanceHelpText = (TextView) findViewById(R.id.meterBalanceHelpText);
				balanceHelpText.setVisibility(View.VISIBLE);
				// Unlike the released branch, the pending message comes only from the bundled
				// string and never from the content store.
				String pendingText = getString(R.string.topup_success_meter_update_pending_message);
				meterUpdateInfoText
						.setText(Html.fromHtml(pendingText));
				String meterUpdateBalance = getString(R.string.topup_success_meter_balance_message);
				balanceText.setText(meterUpdateBalance);
				
				String meterUpdateBalanceHelp = getString(R.string.topup_success_meter_update_pending_message_help);
				balanceHelpText.setText(meterUpdateBalanceHelp);

			} else {
				failureLayout.setVisibility(View.VISIBLE);
				successLayout.setVisibility(View.GONE);
				worldPayThankYouText.setText(R.string.payment_success_sorry);
				
				/* Payment failed: show the error screen */
				v.setHeaderTitleRes(R.string.payment_success_title_fail);
				thankYouText.setVisibility(View.VISIBLE);
				thankYouText.setText(R.string.payment_success_sorry);
				statusMsg.setText(R.string.payment_success_status_msg_fail);
				statusImage.setImageResource(R.drawable.payment_journey_error_icon);
				// The status information line was hidden at creation and is shown only here, on
				// failure.
				statusInformation.setVisibility(View.VISIBLE);
				statusInformation.setText(R.string.worldpay_payment_error_message);
				// getColor(int) is deprecated from API 23, so newer devices use the overload that
				// takes a theme; null means no theme.
				if (CommonUtils.isPreMarshmallow()) {
					statusInformation.setTextColor(getResources().getColor(R.color.Purple));
				} else {
					statusInformation.setTextColor(getResources().getColor(R.color.Purple, null));
				}
			}
		}
	}

	
	//Info icon
	public void onInfoClick(View v) {
		// Reads the vend code help text from the content store under TopUpSuccessVendCodeInfo,
		// with a bundled default, and shows it in an info popup.
		final String infoMessage = ContentHelper.getJsonValue(this,
				ContentHelper.Key.PrepayInfoMessages, "TopUpSuccessVendCodeInfo",
				getString(R.string.topup_success_vend_code_info_default));
		PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), this, infoMessage, null, null, false);
	}

	
	//onclick on Make a Payment button in confirmation screen
	public void onMakeAnotherPayment(View v) {
		// Records the click before any lookup or navigation.
		OmnitureTracker.trackSection(this,                          
	        getString(R.string.prepay_smart_app_area), getString(R.string.payment_success_screen_make_another_topup_click));
		String accountNumber = null;
		// Subtype and number of the account just topped up, both looked up by selectedAccountId.
		Cursors.AccountType accountType = AccountHelper.getAccountSubType(v.getContext(),selectedAccountId);
		accountNumber = AccountHelper.getAccountNumber(v.getContext(),selectedAccountId);
		
		TestLog.debug("PrepayAccountPickerActivity"," Account Id : " +selectedAccountId);
		String addressSelected="";
		String nonSelectedAccountNumber=null;
		int nonSelectedAccountId;
		
		// The alternate reference serves as the supply address key; when it is null the method
		// does nothing and this screen stays open.
		addressSelected = AccountHelper.getAccountAlternateRef(v.getContext(),selectedAccountId);
		
		TestLog.debug("PrepayAccountPickerActivity"," Supply Address selected : " +addressSelected);
		if(addressSelected!=null )
		{
			 // Looks for another open account at the same address, excluding the selected one. A
			 // positive id is kept only if that account is PREPAY or PP_PSER, and its number is
			 // then fetched. Otherwise the id becomes -1 and the number stays null. A non-positive
			 // result is passed on unchanged.
			 nonSelectedAccountId = AccountHelper.findOpenAccountId(v.getContext(),addressSelected,selectedAccountId);
				if(nonSelectedAccountId > 0)
				{
					Cursors.AccountType nonSelectedAccountType = AccountHelper.getAccountSubType(v.getContext(),nonSelectedAccountId);
					if(nonSelectedAccountType == Cursors.AccountType.PREPAY||nonSelectedAccountType == Cursors.AccountType.PP_PSER){
						nonSelectedAccountNumber = AccountHelper.getAccountNumber(v.getContext(),nonSelectedAccountId);;
						TestLog.debug("PrepayAccountPickerActivity"," Account number unselected : " +nonSelectedAccountNumber);
					}
					else
					{
						nonSelectedAccountId = -1;
					}
				}
				
			// A PREPAY or PP_PSER subtype launches the top-up screen, and so does a null subtype
			// (else branch below); any other subtype does nothing.
			if(accountType!= null)	{
				if(accountType == Cursors.AccountType.PREPAY||accountType == Cursors.AccountType.PP_PSER)	{
					TestLog.debug("PrepayAccountPickerActivity"," Selected Account Type is : " +accountType.toString() + " and Selected Account Number is " +accountNumber);
					Intent i = new Intent(hostActivity, PrepayTopupActivity.class);
					i.putExtra("account.id", selectedAccountId);
					i.putExtra("selected_account_number", accountNumber);
					i.putExtra("non_selected_account_number", nonSelectedAccountNumber);
					i.putExtra("non_selected_account_id", nonSelectedAccountId);
					// NEW_TASK plus CLEAR_TOP clears activities above an existing top-up screen in
					// the task; this screen then finishes, so pressing back does not return to the
					// result.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					hostActivity.startActivityForResult(i,2);
					finish();
				}
			}
				else
				{
					Intent i = new Intent(hostActivity, PrepayTopupActivity.class);
					i.putExtra("account.id", selectedAccountId);
					i.putExtra("selected_account_number", accountNumber);
					i.putExtra("non_selected_account_number", nonSelectedAccountNumber);
					i.putExtra("non_selected_account_id", nonSelectedAccountId);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					hostActivity.startActivityForResult(i,2);
					finish();
				}

			}
		}

	
	//to handle the back button click of the phone
	@Override
	public void onBackPressed() {	
		
		// Replaces the default back behaviour with the same navigation as onMakeAnotherPayment,
		// minus the click tracking. When the alternate reference is null, or the subtype is not a
		// prepay type, back does nothing.
		String accountNumber = null;
		Cursors.AccountType accountType = AccountHelper.getAccountSubType(this,selectedAccountId);
		accountNumber = AccountHelper.getAccountNumber(this,selectedAccountId);
		
		
		TestLog.debug("PrepayAccountPickerActivity"," Account Id : " +selectedAccountId); 
		String addressSelected="";
		String nonSelectedAccountNumber=null;
		int nonSelectedAccountId;
		
		addressSelected = AccountHelper.getAccountAlternateRef(this,selectedAccountId);
		
		TestLog.debug("PrepayAccountPickerActivity"," Supply Address selected : " +addressSelected);
		if(addressSelected!=null )
		{
			 nonSelectedAccountId = AccountHelper.findOpenAccountId(this,addressSelected,selectedAccountId);
				if(nonSelectedAccountId > 0)
				{
					Cursors.AccountType nonSelectedAccountType = AccountHelper.getAccountSubType(this,nonSelectedAccountId);
					if(nonSelectedAccountType == Cursors.AccountType.PREPAY||nonSelectedAccountType == Cursors.AccountType.PP_PSER){
						nonSelectedAccountNumber = AccountHelper.getAccountNumber(this,nonSelectedAccountId);
						TestLog.debug("PrepayAccountPickerActivity"," Account number unselected : " +nonSelectedAccountNumber);
					}
					else
					{
						nonSelectedAccountId = -1;
					}
				}
			if(accountType!= null)	{
				if(accountType == Cursors.AccountType.PREPAY||accountType == Cursors.AccountType.PP_PSER)	{
					TestLog.debug("PrepayAccountPickerActivity"," Selected Account Type is : " +accountType.toString() + " and Selected Account Number is " +accountNumber);
					Intent i = new Intent(hostActivity, PrepayTopupActivity.class);
					i.putExtra("account.id", selectedAccountId);
					i.putExtra("selected_account_number", accountNumber);
					i.putExtra("non_selected_account_number", nonSelectedAccountNumber);
					i.putExtra("non_selected_account_id", nonSelectedAccountId);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					hostActivity.startActivityForResult(i,2);
					finish();
				}
			

			}else{
				// A null subtype still launches the top-up screen, as in onMakeAnotherPayment.
				Intent i = new Intent(hostActivity, PrepayTopupActivity.class);
				i.putExtra("account.id", selectedAccountId);				
				i.putExtra("selected_account_number", accountNumber);
				i.putExtra("non_selected_account_number", nonSelectedAccountNumber);
				i.putExtra("non_selected_account_id", nonSelectedAccountId);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				hostActivity.startActivityForResult(i,2);
				finish();
				}
			
		}
	
	}
}
