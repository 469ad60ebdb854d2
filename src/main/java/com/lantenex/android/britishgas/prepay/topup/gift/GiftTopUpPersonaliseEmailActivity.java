/*
 * Lets the user add a personal message to a gift top-up and then pay. onCreateActivity binds the
 * top-up service, takes the TopUpRequestParamsDto and the default card from the intent, and shows
 * two of the request's values as the recipient and sender emails. A text watcher keeps a running
 * character count of the message. The payment click writes the message into the request and passes
 * the request, the card and the service to TopUpAccountAsyncTask. The change-email tap or a home
 * result closes the screen, and onDestroy releases the binding.
 */
package com.lantenex.android.britishgas.prepay.topup.gift;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.TopUpAccountAsyncTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;

public class GiftTopUpPersonaliseEmailActivity extends BritishGasBaseActivity
{

	private LinearLayout						changeEmailLayout;
	private TextView							charCountText, recipientEmailText, senderEmailText;
	private EditText							messageInput;
	private Button								paymentButton;
	private TopUpRequestParamsDto				topUpParams;
	private CardDetailsSessionTopUp				cardDetails;
	private TopUpSvc							topUpService;
	private boolean								serviceBound;
	private Context								context;

	@Override
	protected final void onCreateActivity(final Bundle savedInstanceState)
	{
		super.onCreateActivity(savedInstanceState);

		// Leaving before bindService keeps serviceBound false, so onDestroy does not try to
		// unbind.
		if (accountId == 0)
		{
			TestLog.warning("GiftTopUpPersonaliseEmailActivity", "Missing Account Parameter");
			finish();
			return;
		}

		if (getIntent().getExtras().getParcelable("top_up_request_param_parcel") != null)
		{
			topUpParams = (TopUpRequestParamsDto) getIntent().getExtras().getParcelable("top_up_request_param_parcel");
			// The request's return URL is replaced with a string resource as soon as the request
			// is read.
			topUpParams.setReturnUrl(getString(R.string.gift_topup_personalise_email_screen_top_up_now_failure));

		}

		if (getIntent().getExtras().getParcelable("default_card_param") != null)
		{
			cardDetails = (CardDetailsSessionTopUp) getIntent().getExtras()
					.getParcelable("default_card_param");

		}

		context = this;
		TestLog.debug("GiftTopUpPersonaliseEmailActivity", " bindService bindService bindService bindService bindService ");
		Intent serviceIntent = new Intent(context, PrepayTopupSvcImpl.class);
		serviceIntent.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
		// bindService's result decides whether onDestroy unbinds later; the service itself arrives
		// only through the connection callback.
		serviceBound = context.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		setContentView(R.layout.ppmate_gift_topup_email_personalise);
		messageInput = (EditText) findViewById(R.id.editPersonalMsg);
		charCountText = (TextView) findViewById(R.id.txtPersonalMsgCharCount);
		changeEmailLayout = (LinearLayout) findViewById(R.id.layoutChangeEmail);
		paymentButton = (Button) findViewById(R.id.makePaymentButton);
		recipientEmailText = (TextView) findViewById(R.id.txtRecipientEmail);
		senderEmailText = (TextView) findViewById(R.id.txtSenderEmail);

		// The request's postcode value is shown as the recipient email, and its email value as the
		// sender email.
		recipientEmailText.setText(topUpParams.getPostcode());
		senderEmailText.setText(topUpParams.getEmail());

		messageInput.setBackgroundResource(android.R.drawable.editbox_background_normal);

		// The count starts at 0 before any typing, and charCountWatcher updates it after each
		// edit.
		charCountText.setText(String.format(getString(R.string.personalise_email_characters_count), 0));

		messageInput.addTextChangedListener(charCountWatcher);

		c.a(paymentButton, new ButtonClickListener());
		c.a(changeEmailLayout, new ButtonClickListener());

		OmnitureTracker.trackPage(context, getString(R.string.gift_personalise_email_screen),
				getString(R.string.prepay_smart_app_area));
	}

	/**
	 * Handles clicks on the payment button and the change-email layout.
	 * 
	 */
	private final class ButtonClickListener implements View.OnClickListener
	{

		/**
		 * Dispatches on the view id. The payment button and the change-email layout each get their
		 * own instance of this class, and any other id does nothing.
		 */
		@Override
		public void onClick(final View view)
		{

			switch (view.getId())
			{

				case R.id.layoutChangeEmail:

					OmnitureTracker
							.trackPage(context, getString(R.string.gift_change_email),
									getString(R.string.prepay_smart_app_area));
					// Closes only this screen, returning to the screen that started it without
					// setting a result.
					finish();
					break;

				case R.id.makePaymentButton:
					// Making gift top up api call
					OmnitureTracker.trackEvent(context,
							getString(R.string.gift_personalise_email_topup_click),
							getString(R.string.prepay_smart_app_area), getString(R.string.prepay_gift_topup_click_event));
					// The personal message is sent in the request's currency field.
					topUpParams.setCurrency(messageInput.getText().toString());
					// Passes topUpService as it stands at click time, which is null if the click
					// comes before onServiceConnected.
					new TopUpAccountAsyncTask(GiftTopUpPersonaliseEmailActivity.this, accountId, topUpParams,
							cardDetails, "Requesting gift top up ....... ", topUpService).execute();
					break;

				default:

					break;
			}

		}
	}

	/**
	 * The character count text watcher.
	 */
	private TextWatcher	charCountWatcher	= new TextWatcher()
											{
												@Override
												public void beforeTextChanged(final CharSequence s, final int start,
														final int count, final int after)
												{

												}

												@Override
												public void onTextChanged(final CharSequence s, final int start, final int before,
														final int count)
												{

												}

												@Override
												public void afterTextChanged(final Editable s)
												{
													// Recounts the whole text after every edit, so
													// typing "Hi!" shows 3 and deleting one character
													// shows 2.
													charCountText.setText(String.format(
															getString(R.string.personalise_email_characters_count), s.length()));
												}
											};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// RESULT_RETURN_HOME propagates: this screen passes it back and closes, so earlier
		// screens in the flow close too.
		if (resultCode == RESULT_RETURN_HOME)
		{
			setResult(RESULT_RETURN_HOME);
			finish();
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unbinds only when the earlier bindService call returned true.
		if (serviceBound && serviceConnection != null)
		{
			if (serviceBound)
				context.unbindService(serviceConnection);
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast directly to TopUpSvc and stored for the payment click to pass to
			// the async task.
			topUpService = (TopUpSvc) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			topUpService = null;
		}
	};

}
