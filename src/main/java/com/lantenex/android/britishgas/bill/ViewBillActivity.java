/*
 * Builds the bill or statement summary screen for the account in the inherited accountId field.
 * populate() loads a BillDisplayRules for that account and then, from a single bill-details cursor
 * row, adds one row per charge to the accountDetails list; a direct-debit account switches every
 * title, label and tracking name from "bill" to "statement" wording. Tapping the download cell
 * starts a PdfDownloadTask, which relies on the DownloadBillSvc binder that onBindServices binds
 * and onUnbindServices releases. When the download ends, finishProgress either opens the PDF in an
 * external viewer or shows an error popup and sets RESULT_RETURN_HOME.
 */
package com.lantenex.android.britishgas.bill;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.bill.views.BillSummaryView;
import com.lantenex.android.britishgas.meterread.MeterReadEnergyAccountPicker;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.Cursors.RegisterType;
import com.lantenex.android.britishgas.providers.DocumentProvider;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.DownloadBillSvc;
import com.lantenex.android.britishgas.svc.impl.DownloadBillSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PdfHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class ViewBillActivity extends BritishGasBaseActivity 
{
	/**
	 * Created in populate() only when accountId is positive, so it stays null after the early
	 * finish; every dereference outside populate sits behind the download cell, which exists only
	 * when this was set.
	 */
	private BillDisplayRules displayRules;
	/**
	 * Assigned by serviceConnection once the service connects and cleared on disconnect, so it is
	 * null until then and the download task must check it.
	 */
	protected DownloadBillSvc billService;
	/**
	 * Holds the return value of bindService, so unbinding is attempted only when the bind request
	 * was accepted.
	 */
	protected boolean bound;
	
	@Override
	protected final void onCreateActivity (Bundle savedInstanceState)
	{
		super.onCreateActivity (savedInstanceState);
		setContentView (R.layout.view_bill_summary);
	}

	@Override
	protected final void populate()
	{
		super.populate();

		// Sanity check, if we haven't passed in an account id then we can't do anything
		if (accountId <= 0)
		{
			TestLog.warning ("ViewBillActivity", "Missing Account ID Parameter");
			finish();
		}
		else
		{
			displayRules = new BillDisplayRules (this);
			displayRules.loadAccount (accountId);

			// Direct debit decides the wording of the screen: a direct-debit account gets the
			// statement title and every other account gets the bill title.
			String actionBarTitle = getString (displayRules.getDirectDebit() ? R.string.view_bill_title_statement : R.string.view_bill_title_bill) ;
			getStandardView().setHeaderTitle(actionBarTitle);

			// See if we already have data for this account
			Cursor cBillData = AccountHelper.getBillDetailsCursor (this, accountId);
			// An empty bill-details cursor means there is nothing to show, so it is closed here
			// and the activity finishes; this branch is the only place that cursor is closed on
			// the failure path.
			if (!cBillData.moveToFirst())
			{
				// Missing data
				// No details for this account on the database
				TestLog.warning ("ViewBillActivity", "Missing Bill Details");
				cBillData.close();
				Toast.makeText (this, getString (R.string.view_bill_general_fail), Toast.LENGTH_LONG).show();
				// finish() does not leave populate(), so control still reaches the page tracking
				// at the end of the method.
				finish();
			}
			else
			{
				final LinearLayout list = (LinearLayout)findViewById (R.id.accountDetails);
				// Clearing the container first means that a repeat call to populate rebuilds the
				// rows instead of adding them twice.
				list.removeAllViews();
				final LayoutInflater inflater = getLayoutInflater();
				final AccountType account_type = AccountHelper.getAccountType (this, accountId);
				
				CellViews.addAccountInfo (this,
										  accountId,
										  list,
										  account_type,
										  false);
				
				// Action to view the pdf
				final int pdfDisplayStringId = displayRules.getDirectDebit() ? R.string.view_bill_download_full_statement : R.string.view_bill_download_full_bill;
				final int progressPromptStringId = displayRules.getDirectDebit() ? R.string.view_statement_downloading_progress : R.string.view_bill_downloading_progress;
				
				String moreInfo = "";
				// Each column read below is guarded by moveToFirst again; the cursor is already on
				// its first row here, so column 4 becomes the subtitle of the download cell.
				if (cBillData.moveToFirst())
				{
					moreInfo = cBillData.getString (4);
				}
				
				View aView = CellViews.createCellWithNotification (list,
																   getString (pdfDisplayStringId),
																   moreInfo,
																   R.drawable.d4_4_2_list_element_arrow,
																   false,
																   0);
				aView.setId (1);
				// The listener captures pdfDisplayStringId and progressPromptStringId as finals,
				// but it re-reads stored properties and the account number on every tap.
				aView.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						// Request a download of the latest bill or statement
						if (PdfHelper.isPdfViewerAvailable (ViewBillActivity.this))
						{
							// Both values come from the stored properties with an empty-string
							// default and are handed to the task as its username and password.
							String postcode = PropertiesHelper.getProperty (Values.USERNAME, "");
							String accountNumber = PropertiesHelper.getProperty (Values.PASSWORD, "");
							// accountId is read when the cell is tapped, not when the
							// listener is created.
							if (accountId > 0)
							{
								// The account number looked up for the activity's account becomes
								// the statement id that the service downloads.
								String statementId = AccountHelper.getAccountNumber (ViewBillActivity.this, accountId);

								// Go download.
								new PdfDownloadTask (ViewBillActivity.this,
													 getString (progressPromptStringId),
													 postcode,
													 accountNumber,
													 statementId).execute();
							}
						}
						else 
						{
							Toast.makeText (ViewBillActivity.this, getString (R.string.error_pdf_unsupported_on_device), Toast.LENGTH_LONG).show ();
						}
					}
				});

				list.addView (aView);
				CellViews.addShadow (list, inflater);
				
				BillSummaryView billSummaryView;

				/******************
				 * BALANCE BROUGHT FORWARD*
				 ******************/
                billSummaryView = new BillSummaryView(this);
                // The wording of the opening-balance label follows the same direct-debit switch as
                // the title.
                billSummaryView.setLabel (displayRules.getDirectDebit() ? 
                						  R.string.view_bill_balance_before_statement : 
                						  R.string.view_bill_balance_before_bill);

                String balanceBfFormat = getString (R.string.account_summary_balance_format);

                double balanceBf = 0.0;
                if (cBillData.moveToFirst())
                {
                	balanceBf = cBillData.getDouble (6);
                }

                // Prevent -0.00
                if (balanceBf == 0f)
                {
                	balanceBf = 0.0;
                }

                // A positive or zero balance reads as "in debit". A negative one is shown as its
                // absolute value with "in credit": -12.5 is passed as 12.5 and labelled in credit.
                if (balanceBf >= 0.0)
                {
                	billSummaryView.setValue (String.format (balanceBfFormat, balanceBf));
                    billSummaryView.setSubScriptRight (getString (R.string.account_summary_in_debit));
                }
                else
                {
                	billSummaryView.setValue (String.format (balanceBfFormat, -balanceBf));                	
                	billSummaryView.setSubScriptRight (getString (R.string.account_summary_in_credit));
                }

                // Rows alternate backgrounds by the number of children already in the list: with 3
                // children, 3 % 2 = 1 gives no background; with 4 the row gets cell_even.
                billSummaryView.setBackgroundResource (((list.getChildCount() % 2) != 0) ? 0 : R.drawable.cell_even);
                list.addView (billSummaryView);
								
				/*************
				 * ELECTRICITY *
				 *************/
                if (displayRules.getHasElectricity())
                {
                	if (cBillData.moveToFirst())
                	{
                		// This local, read from column 0 of the bill row, hides the activity field
                		// until the end of the block, so both meter-read lookups use the bill
                		// row's id.
                		int accountId = cBillData.getInt (0);
                		String previousReading = "";
                        String previousReadDate = "";

                        // Default to single register
                        RegisterType register_type = RegisterType.SINGLE;

                        // A day/night account shows its DAY register on the first subscript line,
                        // and the NIGHT register is added as a second line further down.
                        if (displayRules.getHasDayNight())
                        {
                            // Use Day register type as default.
                            register_type = RegisterType.DAY;
                        }

                        // The latest read for the chosen register gives the left subscript (a
                        // title built by ViewBillHelper) and the right subscript (column 5, the
                        // read date); both stay empty when no row exists.
                        Cursor cMeterReadDetails = AccountHelper.getLatestBillDetails (this,
                        																	      accountId,
                        																	      AccountType.ELECTRICITY,
                        																	      register_type);
                        try
                        {
                            if (cMeterReadDetails.moveToFirst())
                            {
                                previousReading = ViewBillHelper.buildReadingTitle (this, cMeterReadDetails);
                                previousReadDate = cMeterReadDetails.getString (5);
                            }
                        }
                        finally
                        {
                        	if (cMeterReadDetails != null)
                        	{
                        		cMeterReadDetails.close();
                        	}
                        }

                        billSummaryView = new BillSummaryView(this);
                        billSummaryView.setLabel (R.string.view_bill_cost_of_electricity_used);
                        double statementTotal = 0.0;

                        if (cBillData.moveToFirst())
                        {
                        	// The cost of electricity comes from column 9. formatAmount is called
                        	// with applicable=false, so a zero cost still shows as a formatted
                        	// amount rather than the n/a text.
                        	statementTotal = cBillData.getDouble (9);
                        }

                        billSummaryView.setValue (formatAmount (statementTotal, false));

                        if (!displayRules.getElectricityTou())
                        {
                        	// For TOU accounts we don't display the previous reads
                        	billSummaryView.setSubScriptLeft (previousReading);
                        	billSummaryView.setSubScriptRight (previousReadDate);

                        	// if double rate, lets add the 2nd previous read info in
                        	if (displayRules.getHasDayNight())
                        	{
                        		// The cursor variable is reused for the NIGHT register. The
                        		// earlier cursor was already closed in its own finally block, so
                        		// each cursor is closed exactly once.
                        		cMeterReadDetails = AccountHelper.getLatestBillDetails (this,
                        																accountId,
                        																AccountType.ELECTRICITY,
                        																RegisterType.NIGHT);
                        		try
		                        {
                            		if (cMeterReadDetails.moveToFirst())
                            		{
                                		previousReading = ViewBillHelper.buildReadingTitle (this, cMeterReadDetails);
                                		previousReadDate = cMeterReadDetails.getString (5);

                                		// The second subscript line is found by id and stays
                                		// hidden unless a NIGHT read exists; the null checks allow
                                		// for a view that lacks these ids.
                                		TextView line2Left = (TextView)billSummaryView.findViewById (R.id.subScriptLeftTwo);
                                		if (line2Left != null)
                                		{
                                			// The reading title and date are run through
                                			// Html.fromHtml, so any markup that buildReadingTitle
                                			// produces is rendered and not shown as raw text.
                                			line2Left.setText (Html.fromHtml (previousReading));
                                			line2Left.setVisibility (View.VISIBLE);
                                		}

                                		TextView line2Right = (TextView)billSummaryView.findViewById (R.id.subScriptRightTwo);
                                		if (line2Right != null)
                                		{
                                			line2Right.setText (Html.fromHtml (previousReadDate));
                                			line2Right.setVisibility (View.VISIBLE);
                                		}
                            		}
		                        }
		                        finally
		                        {
		                        	if (cMeterReadDetails != null)
		                        	{
		                        		cMeterReadDetails.close();
		                        	}
		                        }
                        	}
                        }

                        billSummaryView.setBackgroundResource (((list.getChildCount() % 2) != 0) ? 0 : R.drawable.cell_even);
                        list.addView (billSummaryView);
                	}
                }

                /*******
                 *  GAS *
                 *******/
                if (displayRules.getHasGas())
                {
                	if (cBillData.moveToFirst())
                	{
                		// As in the electricity block, this local comes from column 0 of the bill
                		// row and hides the field for the gas lookup.
                		int accountId = cBillData.getInt (0);

                		String previousReading = "";
                		String previousReadDate = "";
                      
                		Cursor cMeterReadDetails = AccountHelper.getLatestBillDetails (this,
																					   accountId,
																					   AccountType.GAS,
																					   RegisterType.SINGLE);
                		try
                		{
                			// A gas account with no read row still gets its cost row; only the
                			// subscripts stay empty, and a warning is logged.
                			if (cMeterReadDetails.moveToFirst())
                			{
                				previousReading = ViewBillHelper.buildReadingTitle (this, cMeterReadDetails);
                				previousReadDate = cMeterReadDetails.getString (5);
                			}
                			else
                			{
                				TestLog.warning ("ViewBillActivity", "Missing Gas Meter Read Details");
                			}
                		}
                		finally
                		{
                			if (cMeterReadDetails != null)
                			{
                				cMeterReadDetails.close();
                			}
                		}

                		billSummaryView = new BillSummaryView(this);
                		billSummaryView.setLabel (R.string.view_bill_cost_of_gas_used);
                		double statementTotal = 0.0;

                		if (cBillData.moveToFirst())
                		{
                			// Gas cost comes from column 8, and like electricity it is formatted
                			// even when zero.
                			statementTotal = cBillData.getDouble (8);
                		}

                		billSummaryView.setValue (formatAmount (statementTotal, false));

                		// A gas account on a time-of-use tariff gets no previous-read subscripts,
                		// just as electricity does.
                		if (!displayRules.getGasTou())
                		{
                			billSummaryView.setSubScriptLeft (previousReading);
                			billSummaryView.setSubScriptRight (previousReadDate);
                		}

                		billSummaryView.setBackgroundResource (((list.getChildCount() % 2) != 0) ? 0 : R.drawable.cell_even);
                		list.addView (billSummaryView);
                	}
                }

                /*****************************************************
                 *  WHAT YOU PAID (PAYMENTS/CREDITS/CHARGES SUMMARY) *
                 *****************************************************/
                billSummaryView = new BillSummaryView(this);
                billSummaryView.setLabel (R.string.view_bill_what_you_paid);
                double whatYouPaid = 0.0;
                
                if (cBillData.moveToFirst())
                {
                	// The amount paid comes from column 7 and is formatted directly, without the
                	// debit/credit sign handling used for balances.
                	whatYouPaid = cBillData.getDouble (7);
                }

                billSummaryView.setValue (String.format (getString (R.string.account_summary_balance_format), whatYouPaid));
                billSummaryView.setBackgroundResource (((list.getChildCount() % 2) != 0) ? 0 : R.drawable.cell_even);
                list.addView (billSummaryView);

                /**************
                 * VAT CHARGE *
                 **************/
                billSummaryView = new BillSummaryView (this);
                // The VAT rate in column 14 is put into the label, and the VAT amount in column 13
                // goes through formatAmount with applicable=true, so a zero VAT shows the n/a
                // text.
                String vatRate = cBillData.getString (14);

                billSummaryView.setLabel (String.format (getString (R.string.view_bill_vat_at),  vatRate));
                double vat = 0.0;

                if (cBillData.moveToFirst())
                {
                	vat = cBillData.getDouble (13);
                }

                billSummaryView.setValue (formatAmount (vat, true));
                billSummaryView.setBackgroundResource (((list.getChildCount() % 2) != 0) ? 0 : R.drawable.cell_even);
                list.addView (billSummaryView);

                /*************
                 * DISCOUNTS *
                 *************/
                billSummaryView = new BillSummaryView(this);
                billSummaryView.setLabel (R.string.view_bill_discounts);
                
                double discount = 0.0;
                // Unlike the other rows this one checks getCount instead of calling moveToFirst;
                // it reads column 10 from the row the cursor is already on.
                if (cBillData.getCount() > 0)
                {
                	discount = cBillData.getDouble (10);
                }

                billSummaryView.setValue (String.format (getString (R.string.account_summary_balance_format), discount));
                billSummaryView.setBackgroundResource (((list.getChildCount() % 2) != 0) ? 0 : R.drawable.cell_even);
                list.addView (billSummaryView);

                /**************************************
                 * ADJUSTMENTS (Billing / Assignment) *
                 **************************************/
                double adjAmount = 0.0;
                billSummaryView = new BillSummaryView(this);
                billSummaryView.setLabel (R.string.view_bill_adjustments);
                if (cBillData.getCount() > 0)
                {
                	adjAmount = cBillData.getDouble (16);
                }
                
                // Only show if non-zero value
                if (adjAmount != 0.0)
                {
                	// Do we have a CR value or a DR value?
                	if (adjAmount < 0.0)
                	{
                		billSummaryView.setValue (String.format (getString (R.string.view_bill_adjustment_cr), -adjAmount));
                	}
                	else
                	{
                		billSummaryView.setValue (String.format (getString (R.string.view_bill_adjustment_dr), adjAmount));
                	}
                    billSummaryView.setBackgroundResource (((list.getChildCount() % 2) != 0) ? 0 : R.drawable.cell_even);
                    list.addView (billSummaryView);
                }

                /*******************
                 * balance carried *
                 *******************/
                CellViews.createDivider (list);
                // This layout-params object is shared by the value and the right subscript of the
                // closing-balance row, so the margin set on it further down applies to both.
                final android.widget.LinearLayout.LayoutParams rlp = new android.widget.LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                billSummaryView = new BillSummaryView(this);

  	          	// Get the 'balance carried forward' from the new account details table
  	          	Cursor cAccount = AccountHelper.getAccountCursorById (this, accountId);
  	          	try
  	          	{
  	          		if (cAccount.getCount() > 0)
  	          		{
  	          			String balanceDate = cAccount.getString (15);
  	          			billSummaryView.setLabel (String.format (getString (R.string.view_bill_new_account_balance_with_date),  balanceDate));
  	          		}
  	          		else
  	          		{
  	          			billSummaryView.setLabel (R.string.view_bill_new_account_balance);
  	          		}
  	          	}
  	          	finally
  	          	{
  	          		if (cAccount != null)
  	          		{
  	          			cAccount.close();
  	          		}
  	          	}

  	          	// The closing-balance row is styled by hand: its label, value and right subscript
  	          	// are found by id and given white text to sit on the debit or credit background.
  	          	TextView labelTxt = (TextView)billSummaryView.findViewById (R.id.label);
  	          	TextView valueTxt = (TextView)billSummaryView.findViewById (R.id.value);
  	          	TextView subRight = (TextView)billSummaryView.findViewById (R.id.subScriptRight);

				// Pick the getColor overload that fits the platform version
  	          	if (CommonUtils.isPreMarshmallow())
				{
					labelTxt.setTextColor(getResources().getColor(R.color.white));
					valueTxt.setTextColor(getResources().getColor(R.color.white));
					subRight.setTextColor(getResources().getColor(R.color.white));
				} else
				{
					labelTxt.setTextColor(getResources().getColor (R.color.white, null));
					valueTxt.setTextColor(getResources().getColor (R.color.white, null));
					subRight.setTextColor(getResources().getColor (R.color.white, null));
				}

  	          	final android.widget.LinearLayout.LayoutParams labelLp = new android.widget.LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  	          	// The label gets a -1 left margin and the value and subscript a -1 right margin,
  	          	// each set through freshly built params that replace whatever params those views
  	          	// had.
  	          	labelLp.setMargins (-1, 0, 0, 0);
  	          	labelTxt.setLayoutParams (labelLp);
  	          	rlp.setMargins (0, 0, -1, 0);
  	          	valueTxt.setLayoutParams (rlp);
  	          	subRight.setLayoutParams (rlp);

                String balanceFormat = getString (R.string.account_summary_balance_format);
                double balance = 0.0;
                
                if (cBillData.moveToFirst())
                {
                	// The carried-forward balance comes from column 15 and goes through the same
                	// negative-zero and sign handling as the opening balance.
                	balance = cBillData.getDouble (15);
                }

                // Prevent -0.00
                if (balance == 0.0)
                {
                	balance = 0.0;
                }

                if (balance >= 0.0)
                {
                	billSummaryView.setValue (String.format (balanceFormat, balance));
                    billSummaryView.setSubScriptRight (getString (R.string.account_summary_in_debit));
                	// Unlike the other rows, this row's background shows the sign of the balance
                	// (debit or credit drawable) instead of following the alternating pattern.
                	billSummaryView.setBackgroundResource (R.drawable.account_summary_debit);
                }
                else
                {
                	billSummaryView.setValue (String.format (balanceFormat, -balance));
                	billSummaryView.setSubScriptRight (getString (R.string.account_summary_in_credit));
                	billSummaryView.setBackgroundResource (R.drawable.account_summary_credit);
                }
                
                list.addView (billSummaryView);

                CellViews.addShadow (list, inflater);
                
                // Can we submit meter reads for this account?
                if (displayRules.getSubmitAllowed())
                {
                    aView = CellViews.createCellWithIcon (list, getString (R.string.view_bill_submit_meter_read_label), R.drawable.d4_4_2_list_element_arrow);
                    aView.setId (2);
    				aView.setOnClickListener(new View.OnClickListener() {
                        @Override
    					public void onClick(View v)
    					{
    			            // Drill down into the submit meter reads activity ...
    	                    Intent meterReadIntent = new Intent (ViewBillActivity.this, MeterReadEnergyAccountPicker.class);
    	                    startActivity (meterReadIntent);
    					}
    				});

                    list.addView (aView);
                }

                CellViews.addShadow (list, inflater);

                // Closed here on this path; the early finish on missing data closes it in its own
                // branch.
                cBillData.close();

				// Request app rating popup as if coming from View Statement
				if (actionBarTitle.equalsIgnoreCase("Your statement"))
				{
					// The rating popup appears only when both stored content flags exist and equal
					// "true" regardless of case; the null checks come first so equalsIgnoreCase is
					// never called on null.
					if (ContentHelper.getRawValue(this, ContentHelper.Key.AppRatingPopupShow) != null &&
							ContentHelper.getRawValue(this, ContentHelper.Key.ViewStatement) != null &&
							ContentHelper.getRawValue(this, ContentHelper.Key.AppRatingPopupShow).equalsIgnoreCase("true") &&
							ContentHelper.getRawValue(this, ContentHelper.Key.ViewStatement).equalsIgnoreCase("true"))
					{
						PopupDialogs.showRatePopup (this,
								getString(R.string.view_statement_area),
								getString(R.string.view_statement_rating_pop_up),
								getString(R.string.view_statement_rating_rate_british_gas),
								getString(R.string.view_statement_rating_no_thanks));
					}
				}
            }
		}
		
		// Track the page view
		OmnitureTracker.trackEvent(this,
						  (displayRules != null && displayRules.getDirectDebit()) ? getString (R.string.view_statement_page) : getString(R.string.view_bill_page),
						  getString(R.string.view_bill_area),
						  getString(R.string.view_bill_event));
	}
	
	@Override
	protected final void onBindServices() 
	{
		super.onBindServices();
		Intent intent = new Intent (this, DownloadBillSvcImpl.class);
		intent.setAction ("com.lantenex.android.britishgas.svc.DownloadBillSvc");
    	// BIND_AUTO_CREATE creates the service if needed, and the connection below receives the
    	// binder asynchronously, so billService may still be null when the first tap happens.
    	bound = bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected final void onUnbindServices()
	{
		// Unbinding only when the bind succeeded avoids calling unbindService for a connection
		// that was never registered.
		if (serviceConnection != null && bound)
		{
			unbindService(serviceConnection);
		}
		super.onUnbindServices();
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
	}
	
	private String formatAmount (double value, boolean applicable) 
	{
        // Zero with applicable=true gives the n/a string; any other combination formats the value,
        // so formatAmount(0.0, false) shows a zero amount while formatAmount(0.0, true) shows n/a.
        return (value == 0 && applicable) ? getString (R.string.na) : getString (R.string.account_summary_last_payment_currency, value);
	}
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			// The binder is cast straight to DownloadBillSvc, so the service's binder object must
			// implement that interface or this cast throws.
			billService = (DownloadBillSvc) binder;
		}

		@Override
		public void onServiceDisconnected (ComponentName name)
		{
			billService = null;
		}
    };

    /**
     * A task to load the PDF File and present it
     * 
     */
    private final class PdfDownloadTask extends ProgressDialogTask<Void, Void, Void>
    {
        private Context context;
        private String username;
        private String password;
        private DownloadBillSvc.PdfWrapper pdfWrapper;
        private String statementId;
        /**
         * Set by fetchPdf when the download throws; finishProgress checks this first, ahead of
         * pdfWrapper.
         */
        private Exception error;

        public PdfDownloadTask (Context context,
        						String text,
        						String username,
        						String password,
        						String statementId)
        {
            super (context, text);
            this.username = username;
            this.password = password;
            this.statementId = statementId;
            this.context = context;
        }

        @Override
        protected Void doInBackground (Void... params)
        {
            // All of the work happens in fetchPdf; the task returns no value, and its outcome
            // reaches finishProgress only through the error and pdfWrapper fields.
            return fetchPdf();
        }

        @Override
        protected void onPostExecute (Void result)
        {
            finishProgress(result);
        }

        private Void fetchPdf()
        {
        	try
        	{
				// When the service is not yet connected, nothing is downloaded and neither field
				// is set, so finishProgress falls through to the generic failure block.
				if (billService != null)
				{
					pdfWrapper = billService.downloadBill (statementId, "Gas_Statement_04Feb13");
				}
        	} catch (ServiceException serviceError)
        	{
        		// Both exception types are kept in error and lead to the same popup; only the
        		// unexpected kind is also logged.
        		error = serviceError;
            } catch (Exception e)
            {
            	TestLog.error ("ViewBillActivity", "Exception", e);
        		error = e;
        	}

    		return null;
        }

        @Override
        protected void finishProgress (Void result)
        {
            super.finishProgress (result);
            if (error != null)
            {
	        	String errorMessage = getString (R.string.download_bill_service_unavailable);
	        	
	        	// Append page name to stem for omniture
				String areaName = (displayRules.getDirectDebit() ? getString (R.string.view_statement_page) : getString (R.string.view_bill_page)) + " Error";
				// The tracking detail falls back to the PDF-error string when the
				// service-unavailable text is empty, but the popup still shows errorMessage.
				if (errorMessage != null && errorMessage.length() > 0)
				{
						OmnitureTracker.trackDetailed(
								context,
                                areaName,
                                getString (R.string.view_bill_area),
								errorMessage);
				}
				else
				{
						OmnitureTracker.trackDetailed(
								context,
                                areaName,
                                getString (R.string.view_bill_area),
								getString (R.string.download_bill_pdf_error));
				}
				
	        	// RESULT_RETURN_HOME is also set on the generic failure path below.
	        	ViewBillActivity.this.setResult (RESULT_RETURN_HOME);
	        	PopupDialogs.showPopupWithIntent (getString(R.string.popup_error_title_generic),
	        									  ViewBillActivity.this,
	        									  errorMessage,
	        									  null,
	        									  null,
	        									  false);
	        	// Returning here keeps the generic failure block below from reporting the same
	        	// error a second time.
	        	return;
            }
        	else if (pdfWrapper != null)
        	{
    			// Only SUCCESS opens the PDF and returns; every other status breaks out of the
    			// switch into the generic failure block, as does a null wrapper.
    			switch (pdfWrapper.getStatus())
    			{
	    			case SUCCESS :
	    		    {
	    				// This local hides the task's context field inside the block; the tracking
	    				// call below picks the field explicitly through this.context.
	    				Context context = ViewBillActivity.this;
	    		    	
	    							TestLog.debug ("PDFHelper", "Handle PDF display");
	    		    				PdfHelper.useAltFileName = false;
	    							Intent pdfViewIntent = new Intent (Intent.ACTION_VIEW);
	    							// The viewer intent points at the fixed
	    							// DocumentProvider.billUri with a PDF MIME type; no location
	    							// is taken from pdfWrapper.
	    							pdfViewIntent.setDataAndType (DocumentProvider.billUri, "application/pdf");
	    							
	    							// Availability is checked again here because the tap-time
	    							// check ran before the download started.
	    							if (PdfHelper.isPdfViewerAvailable (context))
	    							{
	    								TestLog.debug ("PDFHelper", "Launch PDF Reader with: " + pdfViewIntent.toString());
	    								context.startActivity (pdfViewIntent);
	    							}
	    							else
	    							{
	    								TestLog.debug ("PDFHelper", "PDF Not Supported on this device");
	    								Toast.makeText (context, context.getString (R.string.error_pdf_unsupported_on_device), Toast.LENGTH_LONG).show ();
	    							}
	    				String pageName = displayRules.getDirectDebit() ? getString(R.string.view_statement_page) : getString(R.string.view_bill_page);
	    				OmnitureTracker.trackEvent(this.context,
										  pageName,
										  getString (R.string.view_bill_area),
										  getString (R.string.download_bill_pdf_event));
	    		    }
	    		    return;
	    			default:
	    				break;
    			}
            }
			// Reached when pdfWrapper is null or its status is not SUCCESS; it does the same
			// tracking, RESULT_RETURN_HOME and popup as the exception path.
			String errorMessage = getString (R.string.download_bill_service_unavailable);
			String areaName = (displayRules.getDirectDebit() ? getString(R.string.view_statement_page) : getString(R.string.view_bill_page)) + " Error";
			if (errorMessage != null && errorMessage.length() > 0)
			{
					OmnitureTracker.trackDetailed(
							context,
                            areaName,
                            getString (R.string.view_bill_area),
							errorMessage);
			}
			else
			{
					OmnitureTracker.trackDetailed(
							context,
							areaName,
                            getString (R.string.view_bill_area),
							getString (R.string.download_bill_pdf_error));
			}
			
            ViewBillActivity.this.setResult (RESULT_RETURN_HOME);
			PopupDialogs.showPopupWithIntent (getString(R.string.popup_error_title_generic), ViewBillActivity.this, errorMessage, null, null, false);
        }
    }
}
