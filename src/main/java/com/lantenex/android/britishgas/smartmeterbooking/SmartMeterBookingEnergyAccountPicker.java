/*
 * Lets the user pick an energy account for smart meter booking, or skips the choice when the
 * accounts make it clear. createModuleAction counts residential accounts by status, combined type
 * and smart meter to choose an action, and onResumeActivity and onActivityResult recompute it to
 * decide whether to finish. populateAccounts builds address-grouped rows for selectable accounts
 * that are not new, not closed and whose first contract account is not on a smart meter. Each
 * row's click listener leads to the new-account screen, a warning, a popup or
 * SmartMeterBookingEligibilityActivity. onPassthrough opens that activity directly for active
 * accounts.
 */
package com.lantenex.android.britishgas.smartmeterbooking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountPickerActivity;
import com.lantenex.android.britishgas.accounts.NewAccountActivity;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.meterread.MeterReadEnergyAccountPicker;
import com.lantenex.android.britishgas.meterread.MeterType;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.MeterTypeHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.OverlayHelper;
import com.lantenex.android.britishgas.view.cells.ViewUtils;

import java.util.List;

public class SmartMeterBookingEnergyAccountPicker extends AccountPickerActivity {

	private String lastSectionTitle = null;

	@Override
	protected Cursors.AccountType[] getSelectableTypes() {
		// Only these three types pass isSelectableType, so only they get rows and address headers
		// in populateAccounts.
		return new Cursors.AccountType[] { 
			Cursors.AccountType.COMBINED,
			Cursors.AccountType.GAS,
			Cursors.AccountType.ELECTRICITY, };
	}

	@Override
	protected boolean isCombinedSupported(Context context) {
		return false;
	}

	@Override
	protected List<Integer> getAccountIds(Context context) {
		return AccountHelper.getActiveElectricityGasAccountIds(context);
	}

	/**
	 * The checks run in order and the first match wins. Example: one active and one new gas
	 * account, neither smart nor combined, gives PASSTHROUGH even though two residential accounts
	 * exist, while two active accounts give PICKER_POPUP.
	 */
	@Override
	public ModuleAction createModuleAction(Context context) {

		// count the number of accounts
		int numberOfResidentialAccounts = 0;
		int numberOfNewAccounts = 0;
		int numberOfActiveAccounts = 0;
		int combinedAccounts = 0;
		int numberOfSmartMeters = 0;

		for (Integer accountId : AccountHelper.getActiveElectricityGasAccountIds(context)) {
			// The type comes from column 7, read before the cursor is closed; non-residential
			// accounts are left out of every count.
			Cursor accountCursor = AccountHelper.getAccountCursorById(context, accountId);
			Cursors.AccountType accountType = Cursors.AccountType.fromLabel(accountCursor.getString(7));
			accountCursor.close();
			if (accountType.isResidential()) {

				numberOfResidentialAccounts++;

				// Status comes from the helper, not the cursor; a status that is neither NEW nor
				// ACTIVE still adds to the residential count.
				Cursors.Account.AccountStatus accountStatus = AccountHelper.getAccountStatus(context, accountId);
				if (accountStatus == Cursors.Account.AccountStatus.NEW) {
					numberOfNewAccounts++;
				}
				else if (accountStatus == Cursors.Account.AccountStatus.ACTIVE) {
					numberOfActiveAccounts++;
				}

				if (accountType.equals(Cursors.AccountType.COMBINED)) {
					combinedAccounts = combinedAccounts + 1;
				}

				Cursor accountsCursor = AccountHelper.getContractAccountsCursor(context, accountId);
				// Only the contract account at the cursor's current position is checked, so each
				// account adds at most one smart meter.
				if (accountsCursor.getCount() > 0) {
					int selectedContractId = accountsCursor.getInt(0);
					if (MeterTypeHelper.isSmartMeterFor(context, selectedContractId)) {
						numberOfSmartMeters = numberOfSmartMeters + 1;
					}
				}

				accountsCursor.close();
			}
		}

		// no residential accounts at all: trigger the cross-sell flow.
		if (numberOfResidentialAccounts == 0) {
			return ModuleAction.CROSS_SELL_POPUP;
		}

		// no new and no active accounts: trigger NA.
		if (numberOfNewAccounts == 0 && numberOfActiveAccounts == 0) {
			return ModuleAction.NOT_AVAILABLE_POPUP;
		}

		// a single new account and no active ones: trigger the new account flow.
		if (numberOfNewAccounts == 1 && numberOfActiveAccounts == 0) {
			return ModuleAction.NEW_ACCOUNT;
		}

		// only one active account: pop the picker up for a smart meter or a combined account,
		// otherwise pass straight through.
		if (numberOfActiveAccounts == 1) {
			// numberOfSmartMeters and combinedAccounts also count non-active residential accounts,
			// so a smart meter on a new account still picks the popup here.
			if ((numberOfSmartMeters == 1) ||(combinedAccounts == 1)) {
				return ModuleAction.PICKER_POPUP;
			}
			else {

				return ModuleAction.PASSTHROUGH;

			}
		}

		// if we have 2-3 residential accounts show a picker dialog.
		if (numberOfResidentialAccounts > 1 && numberOfResidentialAccounts < 4) {
			return ModuleAction.PICKER_POPUP;
		}

		// Reachable only with four or more residential accounts, since a single residential
		// account always returns earlier.
		return ModuleAction.PICKER_FULL_SCREEN;
	}

	@Override
	protected void onStartActivity() {
		super.onStartActivity();
		getStandardView().setHeaderTitleRes(R.string.accounts);
	}
	
	@Override
	protected void onResumeActivity() {	
		super.onResumeActivity();
		OmnitureTracker.trackPage(this, getString(R.string.Smart_meter_booking_tile), getString(R.string.Smart_meter_booking_tile));
		// activity is set in createFooterView; PASSTHROUGH finishes and returns without rebuilding
		// the list.
		ModuleAction moduleAction = createModuleAction(activity);
		if (moduleAction == ModuleAction.PASSTHROUGH) {	
			 finish();	
			 return;
		}
		else if (moduleAction == ModuleAction.CROSS_SELL_POPUP || moduleAction == ModuleAction.NOT_AVAILABLE_POPUP
			|| moduleAction == ModuleAction.NEW_ACCOUNT) {
			// finish does not end this method, so for these actions the list below is still
			// rebuilt before the activity closes.
			finish();
		}

		ViewGroup contentView = (ViewGroup) findViewById(R.id.list);
		// Cleared first because populateAccounts only adds views, and rows would otherwise pile up
		// across resumes.
		contentView.removeAllViews();
		populateAccounts(false, this, contentView);
	}

	@Override
	public View createFooterView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
		TestLog.debug("", " Smart meter booking Preview Activity Here ");
		// Kept for the createModuleAction call in onResumeActivity.
		this.activity = activity;
		// The preview wraps the rows from populateAccounts between a preview header and footer,
		// with the short customer label and no arrow.
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.preview_table, parent, false);
		ViewGroup table = (ViewGroup) contentView.findViewById(R.id.contentt);
		table.addView(CellViews.createPreviewHeader(table));
		populateAccounts(true, activity, table);
		table.addView(CellViews.createPreviewFooter(table));
		return contentView;
	}

	@Override
	public View createMainView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
		return null;
	}

	@Override
	public View createSecondaryView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
		return null;
	}

	/**
	 * Populate the view with the existing accounts.
	 */
	private void populateAccounts(boolean previewLayout, Activity activity, ViewGroup tableLayout) {
		Cursors.Account.AccountStatus accountStatus;
		int accountId;
		String accountTypeLabel;
		String customerNumber;

		// Columns used: 0 id, 6 customer number, 7 type label, 8 status label.
		Cursor accountCursor = AccountHelper.getAccountCursor(activity);
		// Reset so the first listed row always gets an address header.
		lastSectionTitle = null;
		if (!accountCursor.moveToFirst()) {
			accountCursor.close();
			return;
		}

		do {
			accountId = accountCursor.getInt(0);

			// ignore closed and new accounts
			accountStatus = Cursors.Account.AccountStatus.fromLabel(accountCursor
				.getString(8)); 
			// In a do-while, continue jumps to the moveToNext condition, so skipped accounts do
			// not end the loop.
			if (accountStatus == Cursors.Account.AccountStatus.NEW || accountStatus == Cursors.Account.AccountStatus.CLOSED) {
				continue;
			}

			Cursor contractCursor = AccountHelper.getContractAccountsCursor(activity, accountId);
			

			if (contractCursor != null) {
				try {
					// skip accounts whose first contract account already has a smart meter
					if (contractCursor.moveToFirst() && MeterType.fromDisplayName(contractCursor.getString(9))== MeterType.SMART) 
						 {
						// The finally block still closes the contract cursor when continue leaves
						// the try.
						continue;						 				
					}
					
					while (contractCursor.moveToNext()) {
						
					}
					
				}
				finally {
					contractCursor.close();
				}
			}
			accountTypeLabel = accountCursor.getString(7);
			Cursors.AccountType accountType = Cursors.AccountType.fromLabel(accountTypeLabel);
			if (isSelectableType(accountType)) {
				addAccountHeader(tableLayout, accountId);
				// The row's status is read again from the helper, not taken from the column 8
				// label checked above.
				accountStatus = AccountHelper.getAccountStatus(activity, accountId);
				customerNumber = accountCursor.getString(6);
				switch (accountType) {
					case INSURANCE_AND_REPAIR:
						addInsuranceAccountRow(previewLayout, activity, customerNumber, accountCursor, tableLayout);
						break;
					case GAS:
					case ELECTRICITY:
						if (accountStatus == Cursors.Account.AccountStatus.CLOSED) {
							addClosedAccounts(previewLayout, activity, customerNumber, accountCursor, accountStatus, tableLayout, accountType);
						}
						else {
							addGasOrElectricityAccounts(previewLayout, activity, customerNumber, accountCursor, accountStatus, tableLayout,
								accountType);
						}
						break;
					case COMBINED:
						addCombinedAccountRow(previewLayout, activity, tableLayout, customerNumber, accountStatus, accountCursor);
						break;
					default:
						break;
				}
			}
		} while (accountCursor.moveToNext());
		accountCursor.close();
	}

	private void addCombinedAccountRow(boolean previewLayout, Activity activity, ViewGroup tableLayout, String customerNumber,
			Cursors.Account.AccountStatus accountStatus, Cursor accountCursor) {
		int accountId;
		int selectedContractId;
		accountId = accountCursor.getInt(0);
		Cursors.AccountType accountType = Cursors.AccountType.COMBINED;
		// The gas contract account stands for the combined account: it decides the title and is
		// the id passed to the click listener.
		selectedContractId = AccountHelper.getContractAccountIdByType(activity, accountId, Cursors.AccountType.GAS.getLabel());
		int icon = ViewUtils.getAccountIcon(accountType);
		int arrowId = getArrowResId(previewLayout);
		String subtitle = customerNumberLabel(previewLayout, customerNumber);
		String title = "";
		// title starts empty, so resolveAccountName always falls back to the default name or a
		// status label.
		title = resolveAccountName(activity, title, accountStatus, selectedContractId);
		View acctRow = CellViews.createCellWithImageAndContent(tableLayout, icon, accountType.getName(), subtitle, title, arrowId);
		acctRow.setTag(accountType);
		acctRow.setOnClickListener(createClickListener(activity, accountId, selectedContractId));
		tableLayout.addView(acctRow);
	}

	/**
	 * A non-empty title is returned unchanged. Example: a NEW account gets "New account" even when
	 * its contract has a smart meter, and an ACTIVE one without a smart meter gets null from
	 * getDefaultAccountName.
	 */
	private String resolveAccountName(Context context, String title, Cursors.Account.AccountStatus accountStatus, int selectedContractId) {
		String accountName = title;
		if (accountName.length() <= 0) {
			accountName = getDefaultAccountName(context, selectedContractId);
			if (accountStatus == Cursors.Account.AccountStatus.NEW) {
				accountName = "New account";
			}
			else if (accountStatus == Cursors.Account.AccountStatus.CLOSED) {
				accountName = "Closed account";
			}
		}
		return accountName;
	}

	private static String customerNumberLabel(boolean previewLayout, String customerNumber) {
		// Customer 123 gives "Customer  no: 123" in the preview and "Customer  number: 123" in the
		// full list, both with two spaces.
		return previewLayout ? "Customer  no: " + customerNumber : "Customer  number: " + customerNumber;
	}

	/**
	 * A header is added only when the address differs from the previous row's. Rows share a header
	 * only if adjacent in the cursor. populateAccounts clears lastSectionTitle before the first row.
	 */
	private void addAccountHeader(ViewGroup tableLayout, int accountId) {
		AddressHelper.Address address = AddressHelper.getAddressByAccount(accountId);
		// Headers are compared by the address's toString value, so two adjacent accounts with the
		// same text share one header.
		if (lastSectionTitle == null || !lastSectionTitle.equals(address.toString())) {
			lastSectionTitle = address.toString();
			View view = CellViews.createAddressCell(tableLayout, lastSectionTitle);
			tableLayout.addView(view);
		}
		lastSectionTitle = address.toString();
	}

	/**
	 * Scans every selectable type without stopping at a match; returns false for any type outside
	 * getSelectableTypes.
	 */
	private boolean isSelectableType(Cursors.AccountType accountType) {
		boolean accountTypeOK = false;
		Cursors.AccountType[] selectableTypes = getSelectableTypes();
		for (Cursors.AccountType selectableType : selectableTypes) {
			if (selectableType.equals(accountType)) {
				accountTypeOK = true;
			}
		}
		return accountTypeOK;
	}

	@Override
	protected String getDefaultAccountName(Context context, int selectedContractId) {
		if ( MeterTypeHelper.isSmartMeterFor(context, selectedContractId)) {
			return context.getString(R.string.smart_warning);
		}
		return null;
	}

	@Override
	protected View.OnClickListener createClickListener(final Activity activity, final int accountId, final int contractAccountId) {
		// The smart meter check runs once, when the listener is made, while the account status is
		// read again on every click.
		final boolean smartMeter = MeterTypeHelper.isSmartMeterFor(activity, contractAccountId);
		return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	Cursors.Account.AccountStatus accountStatus = AccountHelper.getAccountStatus(activity, accountId);
				// New accounts go to NewAccountActivity and closed ones do nothing; neither
				// reaches the eligibility check.
				if (accountStatus == Cursors.Account.AccountStatus.NEW) {
					Intent newAccountIntent = new Intent(activity, NewAccountActivity.class);
					newAccountIntent.putExtra("account.id", accountId);
					activity.startActivityForResult(newAccountIntent, 1);
					return;
				}
				else if (accountStatus == Cursors.Account.AccountStatus.CLOSED) {
					return;
				}
				
				// For a smart meter the click always ends here; only a MainMenuActivity host
				// clears its overlay, and only a MeterReadEnergyAccountPicker host shows the
				// warning toast.
				if (smartMeter) {
					if (activity instanceof MainMenuActivity) {
						OverlayHelper.clearOverlay((MainMenuActivity) activity);
					}
					else if (activity instanceof MeterReadEnergyAccountPicker) {
						String message = activity.getString(R.string.smart_warning);
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					}
					return;
				}

				if(AccountHelper.isPrepayDumbAccount(activity, accountId)) {
					PopupDialogs.showSimplePopup(activity, activity.getString(R.string.error_title_prepay_dumb_account), activity.getString(R.string.error_message_prepay_dumb_account), activity.getString(R.string.closed_account_popup_button_label));
					return;
				}

				boolean isEnergySmart = AccountHelper.isEnergySmartAccount(activity, contractAccountId);
				//Start Smart meter handling flow
				final Intent intent = new Intent(activity, SmartMeterBookingEligibilityActivity.class);
				intent.putExtra("is_energy_smart", isEnergySmart);
				intent.putExtra("account.id", accountId);
				intent.putExtra("selected_contract_account_id", contractAccountId);
				activity.startActivityForResult(intent, 1);

            }
        };
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode,resultCode,data);
			// Result code 1 equals Activity.RESULT_FIRST_USER and closes the picker; any other
			// code recomputes the action and closes only on PASSTHROUGH.
			if (resultCode == 1) {
				finish();
			} else {
				ModuleAction moduleAction = createModuleAction(this);
					if (moduleAction == ModuleAction.PASSTHROUGH) {
						finish();
					}
			}
	}

	@Override
	protected void onPassthrough(Context context) {
		// Active accounts are handled in turn: a smart meter on the contract account shows the
		// warning and stops the whole loop, otherwise the eligibility activity starts and the loop
		// moves on to the next account.
		for (Integer accountId : AccountHelper.getActiveElectricityGasAccountIds(context)) {
			if (AccountHelper.getAccountStatus(context, accountId) == Cursors.Account.AccountStatus.ACTIVE) {
				Cursor accountsCursor = AccountHelper.getContractAccountsCursor(context, accountId);
				// Stays -1 when the account has no contract accounts and is sent as the selected
				// contract id unchanged; unlike the click listener, no is_energy_smart extra is
				// added.
				int selectedContractId = -1;
				if (accountsCursor.getCount() > 0) {
					selectedContractId = accountsCursor.getInt(0);
					if (MeterTypeHelper.isSmartMeterFor(context, selectedContractId)) {
						String message = getString(R.string.smart_warning);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						accountsCursor.close();
						finish();
						return;
					}
				}
				accountsCursor.close();
				//Start Smart meter handling flow
				final Intent intent = new Intent(this, SmartMeterBookingEligibilityActivity.class);
				intent.putExtra("account.id", accountId);
				intent.putExtra("selected_contract_account_id", selectedContractId);
				startActivityForResult(intent, 1);
			}
		}
	}

	private static int getArrowResId(boolean previewLayout) {
		// 0 means no arrow in the preview; the full list shows the arrow drawable.
		return previewLayout ? 0 : R.drawable.d4_4_2_list_element_arrow;
	}
}
