/*
 * Binds a list of saved payment cards to list view rows, one row per card. getView inflates or
 * reuses a row and caches its child views in a MyCardViewHolder tag. It then paints the row from
 * the card at that position and from the selected position, which the host sets through
 * setSelectedPosition before a redraw. Each row's delete icon gets a listener that passes the row
 * position and the shared card list to the hosting MyPaymentCardsActivity, which shows a delete
 * dialog.
 */
package com.lantenex.android.britishgas.prepay.topup.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.MyPaymentCardsActivity;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class MyPaymentCardsAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<CardDetailsSessionTopUp> cards;
    /**
     * Static, so one inflater is shared by all instances; each constructor call replaces it with
     * one from its own activity.
     */
    private static LayoutInflater inflater = null;
    /**
     * -1 matches no row, so until setSelectedPosition is called every row is painted as
     * unselected.
     */
    private int selectedPosition = -1;

    public MyPaymentCardsAdapter(Activity activity, ArrayList<CardDetailsSessionTopUp> payCardList) {
        this.activity = activity;
        this.cards = payCardList;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // An empty list still reports one row, which getView logs and returns unfilled; e.g. size
        // 0 gives a count of 1, while size 3 gives 3.
        if(cards.size() <= 0) return 1;
        return cards.size();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position itself, not the card, so callers that need the card must
        // index the list they passed in.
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

        MyCardViewHolder holder;
        // Child views are looked up only on a fresh inflation; a recycled convertView reuses the
        // holder stored in its tag.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.ppmate_my_payment_cards_list, null);
            holder = new MyCardViewHolder();
            holder.selectedCardLayout = (LinearLayout) vi.findViewById(R.id.selectedCardLayout);
            holder.defaultCardRadioButton = (ImageView) vi.findViewById(R.id.defaultCardRadioButton);
            holder.defaultCardLabel = (TextView) vi.findViewById(R.id.defaultCardLabel);
            holder.cardIcon = (ImageView) vi.findViewById(R.id.cardIcon);
            holder.cardNumber = (TextView) vi.findViewById(R.id.cardNumber);
            holder.deleteButton = (ImageView) vi.findViewById(R.id.deleteButton);
            vi.setTag(holder);
        } else {
            holder = (MyCardViewHolder) vi.getTag();
        }

        if (cards.size() <= 0) {
            TestLog.debug("", " No data available ");
        } else {
            // Both branches are needed because a recycled row may still carry an earlier row's
            // colour. The pre-Marshmallow path uses the one-argument getColor, and the other path
            // passes a null theme.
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
            }

            if(position == selectedPosition) { //getting checked radiobutton selection
                holder.defaultCardRadioButton.setBackgroundResource(R.drawable.ppmate_default_card_selected);
            } else {
                holder.defaultCardRadioButton.setBackgroundResource(R.drawable.ppmate_default_card_not_selected);
            }

            // INVISIBLE rather than GONE keeps the label's space, so rows line up whether or not
            // the card is the default.
            if (cards.get(position).isDefault()) {
                holder.defaultCardLabel.setVisibility(View.VISIBLE);
            } else {
                holder.defaultCardLabel.setVisibility(View.INVISIBLE);
            }

            TestLog.debug("", " position : " + position + " paymentCardList.get(position).getEncryptedCardHolderName() : " + cards.get(position).getEncryptedCardHolderName());
            // The brand is read from getEncryptedCardHolderName, which must be non-null. Any value
            // containing "visa" in any case, e.g. "Visa-Debit", gets the Visa icon, and everything
            // else falls back to the Mastercard icon.
            if (cards.get(position).getEncryptedCardHolderName().toLowerCase(Locale.UK).contains("visa")){
                TestLog.debug("", " Visa position : " + position);
                holder.cardIcon.setBackgroundResource(R.drawable.visa_icon);
            } else {
                TestLog.debug("", " Master position : " + position);
                holder.cardIcon.setBackgroundResource(R.drawable.mastercard_icon);
            }

            // Shows the last four characters of the trimmed getEncryptedPostcode value in the
            // card_ending_list_label format; e.g. " 4444333322221111 " trims and yields "1111". A
            // value shorter than four characters makes substring throw
            // StringIndexOutOfBoundsException.
            holder.cardNumber.setText(String.format(activity.getResources().getString(R.string.card_ending_list_label), cards.get(position).getEncryptedPostcode().trim().substring((cards.get(position).getEncryptedPostcode().trim().length())-4)));

            // A new listener is set on every bind, so a recycled delete icon acts on this row's
            // position and not on the one it was first inflated for.
            holder.deleteButton.setOnClickListener(new DeleteCardClickListener(vi.getContext(), position, cards));
        }
        return vi;
    }

    /**
     * Carries the position and list captured at bind time. The click acts only while the adapter's
     * activity is a MyPaymentCardsActivity and does nothing otherwise.
     */
    private final class DeleteCardClickListener implements View.OnClickListener {
        Context context;
        int position;
        ArrayList<CardDetailsSessionTopUp> cards;

        public DeleteCardClickListener(Context context, int position, ArrayList<CardDetailsSessionTopUp> cards) {
            this.context = context;
            this.position = position;
            this.cards = cards;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.deleteButton) {
                TestLog.debug("", " Delete button clicked ");
                if(activity instanceof MyPaymentCardsActivity)
                    ((MyPaymentCardsActivity)activity).showDeleteCardDialog(activity, position, cards);
            }
        }
    }

    /**
     * Holds a row's child views so that rebinding skips findViewById; one instance lives in each
     * row's tag.
     */
    public static final class MyCardViewHolder {
        public LinearLayout selectedCardLayout;
        public ImageView defaultCardRadioButton;
        public TextView defaultCardLabel;
        public ImageView cardIcon;
        public TextView cardNumber;
        public ImageView deleteButton;
    }
}
