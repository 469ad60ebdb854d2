/*
 * Binds saved payment cards to list rows; each row adds an accordion with CVV and issue number
 * fields. getView builds or reuses a row, cached in a SavedCardViewHolder, paints the selection,
 * default label, brand icon and last four digits, and attaches click listeners for the delete and
 * info icons. Typed CVV text is kept per position in the public static cvvValues array, sized from
 * the card list at construction, so values survive row recycling and can be read from outside the
 * adapter. On every bind, each row that is not the selected position has its CVV entry reset to an
 * empty string.
 */
package com.lantenex.android.britishgas.prepay.topup.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.SavedPaymentCardsActivity;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.ArrayList;

public final class SavedPaymentCardsAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<CardDetailsSessionTopUp> cards;
	private static LayoutInflater inflater = null;
	private int selectedPosition = -1;

	/**
	 * Indexed by row position and shared across instances. Entries start as null, and each new
	 * adapter replaces the array, dropping values typed under the old one.
	 */
	public static String[] cvvValues = null;

	public SavedPaymentCardsAdapter(Activity activity, ArrayList<CardDetailsSessionTopUp> payCardList) {
		this.activity = activity;
		this.cards = payCardList;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The list must be non-null here, since its size fixes the array length; the array is not
		// resized if the list grows later.
		cvvValues = new String[this.cards.size()];
	}

	@Override
	public int getCount() {
		if (cards == null) {
			return 0;
		} else {
			return cards.size();
		}
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// From API 24 on, a new row view is always inflated instead of reusing convertView.
		SavedCardViewHolder holder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			vi = inflater.inflate(R.layout.ppmate_saved_payment_card_list, null);
			holder = new SavedCardViewHolder();
			holder.selectedCardLayout = (LinearLayout) vi.findViewById(R.id.selectedCardLayout);
			holder.defaultCardRadioButton = (ImageView) vi.findViewById(R.id.defaultCardRadioButton);
			holder.defaultCardLabel = (TextView) vi.findViewById(R.id.defaultCardLabel);
			holder.cardIcon = (ImageView) vi.findViewById(R.id.cardIcon);
			holder.cardNumber = (TextView) vi.findViewById(R.id.cardNumber);
			holder.deleteButton = (ImageView) vi.findViewById(R.id.deleteButton);

			holder.cvvEdit = vi.findViewById(R.id.editCvv);
			holder.issueNumberEdit = vi.findViewById(R.id.editIssueNumber);
			holder.cvvInfo = (ImageView) vi.findViewById(R.id.cvvInfo);
			holder.accordionCloseIcon = (ImageView) vi.findViewById(R.id.accordionCloseIcon);
			holder.issueNumberInfo = vi.findViewById(R.id.issueNumberInfo);

			vi.setTag(holder);
		} else {
			// Below API 24 the usual recycling applies: views are inflated and cached only when
			// there is no convertView.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.ppmate_saved_payment_card_list, null);
				holder = new SavedCardViewHolder();
				holder.selectedCardLayout = (LinearLayout) vi.findViewById(R.id.selectedCardLayout);
				holder.defaultCardRadioButton = (ImageView) vi.findViewById(R.id.defaultCardRadioButton);
				holder.defaultCardLabel = (TextView) vi.findViewById(R.id.defaultCardLabel);
				holder.cardIcon = (ImageView) vi.findViewById(R.id.cardIcon);
				holder.cardNumber = (TextView) vi.findViewById(R.id.cardNumber);
				holder.deleteButton = (ImageView) vi.findViewById(R.id.deleteButton);
				holder.cvvEdit = vi.findViewById(R.id.editCvv);
				holder.issueNumberEdit = vi.findViewById(R.id.editIssueNumber);
				holder.cvvInfo = (ImageView) vi.findViewById(R.id.cvvInfo);
				holder.accordionCloseIcon = (ImageView) vi.findViewById(R.id.accordionCloseIcon);
				holder.issueNumberInfo = vi.findViewById(R.id.issueNumberInfo);

				vi.setTag(holder);
			} else {
				holder = (SavedCardViewHolder) vi.getTag();
			}
		}

		if (cards.size() <= 0) {
			TestLog.debug("", " No data available ");
		} else {
			// disabling the keyboard
			holder.cvvEdit.setBackgroundResource(android.R.drawable.editbox_background_normal);
			// Both text fields are disabled on every bind, and nothing in this adapter enables
			// them again.
			holder.cvvEdit.setLongClickable(false);
			holder.cvvEdit.setEnabled(false);
			holder.issueNumberEdit.setEnabled(false);

			// Any unselected row gets a white background, has its stored CVV set to "" and its
			// issue number text cleared, so a value typed under one selection does not follow to
			// another card.
			if(position == selectedPosition) {
				if (CommonUtils.isPreMarshmallow()){
					holder.selectedCardLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.bglightblue));
				} else {
					holder.selectedCardLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.bglightblue, null));
				}
			} else {
				if (CommonUtils.isPreMarshmallow()){
					holder.selectedCardLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.white));
				} else {
					holder.selectedCardLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.white, null));
				}
				cvvValues[position] = "";
				if (holder.issueNumberEdit != null) {
					holder.issueNumberEdit.setText("");
				}
			}

			if(position == selectedPosition) { //getting checked radiobutton selection
				holder.defaultCardRadioButton.setBackgroundResource(R.drawable.ppmate_default_card_selected);
			} else {
				holder.defaultCardRadioButton.setBackgroundResource(R.drawable.ppmate_default_card_not_selected);
			}

			if (cards.get(position).isDefault()) {
				holder.defaultCardLabel.setVisibility(View.VISIBLE);
			} else {
				holder.defaultCardLabel.setVisibility(View.INVISIBLE);
			}

			TestLog.debug("", " position : " + position + " paymentCardList.get(position).getEncryptedCardHolderName() : " + cards.get(position).getEncryptedCardHolderName());
			// Matching is exact after lowercasing with the default locale; e.g. "VISA-Credit"
			// becomes "visa-credit" and gets the Visa icon. A null type falls back to the
			// Mastercard icon.
			String cardType = cards.get(position).getEncryptedCardHolderName();
			ImageView cardIcon = holder.cardIcon;
			if (cardType == null) {
				cardIcon.setBackgroundResource(R.drawable.mastercard_icon);
			} else {
				switch (cardType.toLowerCase()) {
					case "visa-debit":
					case "visa-credit":
					case "electron":
						cardIcon.setBackgroundResource(R.drawable.visa_icon);
						break;
					case "master-card":
						cardIcon.setBackgroundResource(R.drawable.mastercard_icon);
						break;
					case "maestro":
						cardIcon.setBackgroundResource(R.drawable.maestro_logo);
						break;
					// For an unlisted type the icon background is cleared, so no brand icon is shown.
					default:
						cardIcon.setBackgroundResource(0);
						break;
				}
			}

			// Takes the last four characters of the trimmed getEncryptedPostcode value; e.g.
			// "5500000000000004" yields "Card ending in \n0004". Fewer than four characters makes
			// substring throw.
			String cardNum = cards.get(position).getEncryptedPostcode().trim();
			String cardNumWithLabel = "Card ending in \n"+ cardNum.substring(cardNum.length()-4);
			holder.cardNumber.setText(cardNumWithLabel);

			// Each clickable icon gets its own new listener per bind, carrying this row's holder,
			// view and position; onClick tells them apart by view id.
			holder.deleteButton.setOnClickListener(new SavedCardClickListener(holder, vi, position, cards));

			holder.cvvInfo.setOnClickListener(new SavedCardClickListener(holder, vi, position, cards));
			holder.accordionCloseIcon.setOnClickListener(new SavedCardClickListener(holder, vi, position, cards));

			holder.issueNumberInfo.setOnClickListener(new SavedCardClickListener(holder, vi, position, cards));

			// Set the data to textfield
			holder.position = position;
			// holder.position must be set before this setText. On a recycled row, the watcher
			// already attached fires on setText and writes to cvvValues at holder.position, so
			// with the current position it writes this row's own value back.
			holder.cvvEdit.setText(cvvValues[position]);
			// Save the entered text in to cvvValues[]
			if (vi != convertView) {
			// A watcher is added only when the row was inflated in this call, so a recycled view
			// keeps a single watcher, which follows holder.position to whichever row it now shows.
			holder.cvvEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					// Save updated values into static variable
					cvvValues[holder.position] = editable.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}
			});
			}
			// Puts the cursor after the restored text. This is skipped while the entry is still
			// null, as for the selected row before any typing.
			if (cvvValues[position] != null) {
				holder.cvvEdit.setSelection(cvvValues[position].toString().length());
			}
		}
		return vi;
	}

	/**
	 * Created once per icon per bind; the row view passed in is used to look up views and to get
	 * the Context at click time.
	 */
	private final class SavedCardClickListener implements View.OnClickListener{
		Context context;
		int position;
		SavedCardViewHolder holder;
		View view;
		ArrayList<CardDetailsSessionTopUp> cards;

		public SavedCardClickListener(SavedCardViewHolder holder, View vi, int position, ArrayList<CardDetailsSessionTopUp> cards) {
			this.position = position;
			this.cards = cards;
			this.holder = holder;
			this.view = vi;
		}

		@Override
		public void onClick(View v) {
			context = view.getContext();
			switch(v.getId()){
				case R.id.cvvInfo:
					TextView cvvInfoLabel = (TextView)view.findViewById(R.id.cvvInfoLabel);
					ImageView cardIconCvv = (ImageView)view.findViewById(R.id.cardIconCvvInfo);
					ImageView accordionCloseIcon = (ImageView)view.findViewById(R.id.accordionCloseIcon);
					break;
				// This case has no break, so a click on the close icon runs on into the delete
				// case, where the id check keeps the delete dialog from opening.
				case R.id.accordionCloseIcon:
					cvvInfoLabel = (TextView)view.findViewById(R.id.cvvInfoLabel);
					cardIconCvv = (ImageView)view.findViewById(R.id.cardIconCvvInfo);
					accordionCloseIcon = (ImageView)view.findViewById(R.id.accordionCloseIcon);

				case R.id.deleteButton:
					if (v.getId() == R.id.deleteButton) {
						TestLog.debug("", " Delete button clicked ");
						// The dialog is shown only while the adapter's activity is a
						// SavedPaymentCardsActivity, and it receives the bound position and the
						// shared list.
						if (activity instanceof SavedPaymentCardsActivity)
							((SavedPaymentCardsActivity) activity).showDeleteCardDialog(activity, position, cards);
					}
					break;
				case R.id.issueNumberInfo:
					// Uses the IssueNumberInfo entry from the PrepayInfoMessages content, with the
					// issue_number_info_default string as fallback, and shows it in a popup titled
					// with info_message_dialog_title.
					String text = ContentHelper.getJsonValue(context, ContentHelper.Key.PrepayInfoMessages,
							"IssueNumberInfo", view.getContext().getString(R.string.issue_number_info_default));
					String title = context.getString(R.string.info_message_dialog_title);
					PopupDialogs.showPopupWithIntent(title, view.getContext(), text, null, null, false);
			}
		}
	}

	public static final class SavedCardViewHolder {
		public LinearLayout selectedCardLayout;
		public ImageView defaultCardRadioButton;
		public TextView defaultCardLabel;
		public ImageView cardIcon;
		public TextView cardNumber;
		public ImageView deleteButton;
		//Accordion Part
		public EditText cvvEdit;
		public EditText issueNumberEdit;
		public ImageView cvvInfo;
		public ImageView accordionCloseIcon;
		public ImageView issueNumberInfo;

		/**
		 * The row position last bound to this holder; the CVV watcher reads it on each text change
		 * to pick the cvvValues slot to write.
		 */
		public int position;
	}
}
