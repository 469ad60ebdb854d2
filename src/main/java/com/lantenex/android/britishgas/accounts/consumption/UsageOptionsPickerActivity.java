/*
 * Shows the usage options hub for one contract account: a header chosen by fuel type, the account
 * info, and four cells that open the consumption data, graph, comparison and meter read history
 * screens. The activity binds to the consumption comparison service in onCreateActivity and
 * unbinds in onDestroy. The binder, cast to TariffQuoteSvc, is what ComparisonTask calls off the
 * UI thread. The comparison cell either opens the stored result at once or, when the data needs a
 * refresh, runs ComparisonTask. That task's outcome goes through handleComparisonResult, or to an
 * information popup that also finishes this activity.
 */
package com.lantenex.android.britishgas.accounts.consumption;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.common.PopupWithPhoneDialerActivity;
import com.lantenex.android.britishgas.comparison.ComparisonResultActivity;
import com.lantenex.android.britishgas.comparison.PropertyDetailsActivity;
import com.lantenex.android.britishgas.graph.GraphActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.TariffQuoteSvc;
import com.lantenex.android.britishgas.svc.impl.ConsumptionComparisonSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class UsageOptionsPickerActivity extends BritishGasBaseActivity {

	/**
	 * True only if bindService reported success; onDestroy unbinds only in that case.
	 */
	private boolean serviceBound;
	/**
	 * Read once in onCreateActivity and used for the comparison result and property details
	 * screens. The cell listeners use their own copy, read in onResumeActivity.
	 */
	private int contractAccountId = 0;
	private ComparisonTask comparisonTask;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; ComparisonTask reads
	 * it on its background thread.
	 */
	private TariffQuoteSvc service;
	
	/**
	 * Set from column 20 of the register cursor on each resume and passed to the consumption data
	 * and meter read history screens.
	 */
	boolean isElectricity = false;

	private ServiceConnection serviceConnection = new ServiceConnection() { 
	    public final void onServiceConnected(ComponentName className, IBinder bs) { 
	    	service = (TariffQuoteSvc) bs;
	    }
	    public final void onServiceDisconnected(ComponentName className) {
	        service = null;
	    }
	};
	
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// accountId comes from the base activity; a missing one ends the activity before anything
		// is bound.
		if (accountId <= 0) {
			TestLog.warning("UsageOptionsPickerActivity","Missing Account Id");
			finish();
			return;
		}
		
		//Bind to consumption service.
		Intent i = new Intent(this, ConsumptionComparisonSvcImpl.class);
		i.setAction("com.lantenex.android.britishgas.svc.ConsumptionComparisonSvc");
		// Binding happens before the contract id check, so an activity finished for a missing
		// contract id is still unbound in onDestroy.
		serviceBound = bindService(i,serviceConnection ,BIND_AUTO_CREATE);
		
		contractAccountId = getIntent().getIntExtra("contract.account.id", 0);
		if (contractAccountId <= 0) {
			TestLog.warning("UsageOptionsPickerActivity","Missing Contract Account Id");
			finish();
			return;
		}
		
		setContentView(R.layout.energy_consumption_options);
		
		
		
	}
	
	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();
		
		OmnitureTracker.trackPage(this, getString(R.string.consumption_hub_your_usage), getString(R.string.my_usage));

		// Kept as a final local so the click listeners built below can capture it; an id of 0
		// finishes the activity.
		final int contractId = getIntent().getIntExtra("contract.account.id", 0);
		if (contractId == 0) {
			finish();
			return;
		}
		
		// The header, account info and cells are rebuilt on every resume. Column 3 is read before
		// the click listeners are set, and the cursor is closed at the end of this method.
		final Cursor cursor = AccountHelper.getRegisterCursorById(this, contractId);
		// An empty cursor leaves the header and cells unbuilt, but the cursor is still closed
		// below.
		if (cursor.moveToFirst()) {			
			//Setup header.
			final StandardView standardView = getStandardView();
			isElectricity = Formats.parseBoolean(cursor.getString(20));
			// The header title follows the account type label in column 4, independently of the
			// electricity flag read from column 20.
			final Cursors.AccountType accountType = Cursors.AccountType.fromLabel(cursor.getString(4));
			if (accountType.isElectricity()) {
				standardView.setHeaderTitleRes(R.string.consumpton_options_title_electricity);
			}
			else {
				standardView.setHeaderTitleRes(R.string.consumpton_options_title_gas);
			}
			
			final ViewGroup root = (ViewGroup) findViewById(R.id.accountDetails);
			// Clearing first stops each resume from appending a second set of account info and
			// cells; root and accountLayout are the same accountDetails view.
			root.removeAllViews();
			
			//Add the account details via the cell views template.			
			final LinearLayout accountLayout = (LinearLayout) findViewById(R.id.accountDetails);
			CellViews.addAccountInfo(this, accountId, accountLayout, accountType, false);

			//Add on the each of the different functions
			final String frequency = cursor.getString(3);
			View consumptionView = CellViews.createCellWithImage(root, R.drawable.your_consumption_table, getString(R.string.consumption_options_your_consumption_label), R.drawable.d4_4_2_list_element_arrow);
			c.a(consumptionView, new View.OnClickListener() {
				@Override
				public final void onClick(View v) {	
					Activity me = UsageOptionsPickerActivity.this;
					Intent i = new Intent(me, ConsumptionDataActivity.class);
					i.putExtra("contract.account.id", contractId);
					i.putExtra("meter_frequency", frequency);					
					i.putExtra("is_electricity", isElectricity);					
					// All option screens are started with request code 1.
					me.startActivityForResult(i, 1);
				}					
			});
			root.addView(consumptionView);
			
			View view_usage = CellViews.createCellWithImage(root, R.drawable.view_graph, getString(R.string.consumption_options_view_graph_label), R.drawable.d4_4_2_list_element_arrow);
			c.a(view_usage, new View.OnClickListener() {
				@Override
				public final void onClick(View v) {	
					Activity me = UsageOptionsPickerActivity.this;
					Intent i = new Intent(me, GraphActivity.class);
					i.putExtra("contract.account.id", contractId);
					me.startActivityForResult(i, 1);
				}					
			});
			root.addView(view_usage);
			
			View comparisionView = CellViews.createCellWithImage(root, R.drawable.compare_your_usage, getString(R.string.consumption_options_compare_usage_label), R.drawable.d4_4_2_list_element_arrow);
			c.a(comparisionView, new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					
					//Determine whether we require a refresh based on the number of minutes.
					boolean refresh = false;
					
					// A contract cursor is queried on each tap and closed before branching, so the
					// check sees the latest stored record.
					final Cursor contractCursor = AccountHelper.getContractRecordsCursor(UsageOptionsPickerActivity.this, contractId);
					final int timeout = getResources().getInteger(R.integer.comparision_data_timeout_min);
					// needsRefresh is given column 17 of the contract record and a timeout in
					// minutes from resources. When it returns false, the stored comparison opens
					// with status code 0 and no message.
					refresh = CursorQueryHelper.needsRefresh(contractCursor, 17, timeout);
					contractCursor.close();
					
					if (!refresh) {
						showComparisonResult(0, null);
					}
					else {
						// A contract with no stored record counts as a first-time user. That flag
						// becomes ComparisonTask's refresh argument and later selects the property
						// details path.
						final boolean firstTimeUser = !AccountHelper.hasContractAccountRecord(UsageOptionsPickerActivity.this, contractId);
						loadComparison(firstTimeUser);
					}
				}
				
			});
			root.addView(comparisionView);
			
			View readingView = CellViews.createCellWithImage(root, R.drawable.submit_meter_read, getString(R.string.consumption_options_meter_read_history_label), R.drawable.d4_4_2_list_element_arrow);
			c.a(readingView, new View.OnClickListener() {
				@Override
				public final void onClick(View v) {	
					Activity me = UsageOptionsPickerActivity.this;
					Intent i = new Intent(me, MeterReadHistoryActivity.class);
					i.putExtra("contract.account.id", contractId);
					i.putExtra("is_electricity", isElectricity);
					me.startActivityForResult(i, 1);
				}					
			});
			root.addView(readingView);
			
		}
		cursor.close();
		
	}
	
	public final void loadComparison(boolean showPropDetails) {
		// A new task starts only when none exists or the previous one was cancelled or finished,
		// so taps during a load never start a second request.
		if (comparisonTask == null || comparisonTask.isCancelled() || comparisonTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			comparisonTask = new ComparisonTask(UsageOptionsPickerActivity.this, getString(R.string.consumption_options_loading_your_comparison), showPropDetails);
			comparisonTask.execute();
		}
	}
	
	/**
	 * The immediate path passes 0 and null; the task path passes the service's code and message as
	 * the statusCode and statusMessage extras.
	 */
	private void showComparisonResult(int code, String message) {
		Intent comparisonResults = new Intent(this,ComparisonResultActivity.class);
		comparisonResults.putExtra("contract.account.id", contractAccountId);
		comparisonResults.putExtra("statusCode", code);
		comparisonResults.putExtra("statusMessage", message);
		comparisonResults.putExtra("account.id", accountId);
		startActivityForResult(comparisonResults, 1);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(serviceBound){
			unbindService(serviceConnection);
		}
	}
	
	/**
	 * Used for both failure outcomes of ComparisonTask. The message is tracked, shown as HTML in
	 * the popup, and the activity is then finished.
	 */
	private void showInformationPopup(String message){
		OmnitureTracker.trackDetailed(this, getString(R.string.consumption_hub_usage_comparison), getString(R.string.my_usage), message);
		Intent popupIntent = new Intent(this, PopupWithPhoneDialerActivity.class);
		popupIntent.putExtra("Type", PopupWithPhoneDialerActivity.TYPE.Information);
		popupIntent.putExtra("Html",message);
		popupIntent.putExtra("Number",BritishGasApplication.getAppVersion());
		startActivity(popupIntent);
		finish();
	}
	
	/**
	 * When showPUI is true, a negative code shows a generic error popup with the result message,
	 * and any other code opens property details. When it is false, the code and message go
	 * straight to the comparison result screen. Example: a first-time user with code -1 sees the
	 * error popup.
	 */
	private void handleComparisonResult(TariffQuoteSvc.QuoteResult result, boolean showPUI) {
		if (showPUI) {
			
			if (result.getCode() < 0) {
				OmnitureTracker.trackDetailed(this, getString(R.string.consumption_hub_usage_comparison), getString(R.string.my_usage), result.getMessage());
				PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), this, result.getMessage());
			}
			else {
				Intent propertyDetailsIntent = new Intent(this, PropertyDetailsActivity.class);
				propertyDetailsIntent.putExtra("contract.account.id", contractAccountId);
				propertyDetailsIntent.putExtra("account.id", accountId);
				this.startActivityForResult(propertyDetailsIntent, 1);
			}
		}
		else {
			showComparisonResult(result.getCode(), result.getMessage());
		}		
	}
	
	/**
	 * Runs the service comparison off the UI thread and stores either the result or the caught
	 * exception in fields that finishProgress reads afterwards.
	 */
	private final class ComparisonTask extends ProgressDialogTask<Void, Void, Void> {

		private boolean refresh;
		private TariffQuoteSvc.QuoteResult result;
		private Exception exception;
		private ServiceException se;
		private Context context;

		/**
		 * refresh is passed both to getComparison as its third argument and to
		 * handleComparisonResult as showPUI.
		 */
		public ComparisonTask(Context context, String message, boolean refresh) {
			super(context, message);
			this.refresh = refresh;
			this.context = context;
		}

		@Override
		protected final Void doInBackground(Void... arg0) {
			// ServiceException is caught ahead of Exception so that its own message reaches the
			// popup; any other failure shows the generic error text instead.
			try {
				// A task cancelled before it runs makes no service call, leaving result and both
				// exception fields null.
				if(!isCancelled()){		
					final String accountNumber = AccountHelper.getAccountNumber(context, accountId);
					final Cursors.AccountType accountType = AccountHelper.getAccountTypeByRowId(context, contractAccountId);
					result = service.getComparison(accountNumber, accountType.getLabel(), refresh);
				}
			}

			catch (ServiceException ex) {
				se = ex;
			} 
			catch (Exception ex) {
				exception = ex;
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			// All completion handling is in finishProgress, which runs the base class's finishing
			// step before routing the outcome.
			finishProgress(result);
		}

		@Override
		protected final void finishProgress(Void result) {
			super.finishProgress(result);
			if(!isCancelled()){
				// The catch clauses are exclusive, so at most one of exception and se is set, and
				// result is used only when neither is set.
				if (exception != null) {
					showInformationPopup(context.getString(R.string.consumption_comparison_service_error_message));
				}
				else if(se!=null) {
					showInformationPopup(se.getMessage());
				}
				else {
					handleComparisonResult(this.result, refresh);
				}
			}else {
				TestLog.debug("UsageOptionsPickerActivity", "CANCELLED");
			}
		}
	}
	
}
