/*
 * Builds list and table cell views by inflating layout resources against a parent ViewGroup, then
 * filling or hiding their child views. Most createCell variants are thin wrappers that pass nulls
 * and zeros into createFullCell. There, each null string or zero resource id sets the matching
 * child GONE, so a caller supplies only the parts it wants shown. Views are inflated with
 * attachToRoot false, so callers add the returned view to a parent themselves. addAccountInfo,
 * createTable and addShadow are the exceptions and add to the parent directly. Account info cells
 * read account, address and reference data through AccountHelper and AddressHelper before building
 * the view.
 */
package com.lantenex.android.britishgas.view.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.summary.AccountSummaryDetailView;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.Cursors;

/**
 * Suppresses the warnings from Html.fromHtml(String), which Android deprecates in favour of the
 * overload that takes flags.
 */
@SuppressWarnings("deprecation")
public final class CellViews
{
    /**
     * Gives a text-only row: apart from the title, every slot createFullCell fills gets null or
     * zero, so those views are hidden.
     */
    public static View createCell(final ViewGroup parent, final String title)
    {
        return createFullCell(parent, 0, title, null, null, null, 0, null, null, null, false, 0, null);
    }
    
    public static View createCellWithIcon(final ViewGroup parent, final String title, final int icon)
    {
        return createFullCell(parent, 0, title, null, null, null, icon, null, null, null, false, 0, null);
    }

    /**
     * notifCount is displayed only when showNotification is true; the subheading is plain text and
     * the content lines stay hidden.
     */
    public static View createCellWithNotification(final ViewGroup parent, final String title, final String subHeading, final int icon, final boolean showNotification, final int notifCount)
    {
        return createFullCell(parent, 0, title, subHeading, null, null, icon, null, null, null, showNotification, notifCount, null);
    }

    public static View createCellWithSubHeading(final ViewGroup parent, final String title, final String subHeading, final String content, final int icon)
    {
        return createFullCell(parent, 0, title, subHeading, content, null, icon, null, null, null, false, 0, null);
    }    
    
    public static View createCellWithImage(final ViewGroup parent, final int imageId, final String title, final int icon)
    {
        return createFullCell(parent, imageId, title, null, null, null, icon, null, null, null, false, 0, null);
    }

    public static View createCellWithImageAndSubHeading(final ViewGroup parent, final int imageId, final String title, final String subHeading, final int icon)
    {
        return createFullCell(parent, imageId, title, subHeading, null, null, icon, null, null, null, false, 0, null);
    }
    
    /**
     * content goes into the subheading slot and content2 into the first content slot. So content
     * is shown as plain text, content2 is parsed as HTML, and the second content line stays
     * hidden.
     */
    public static View createCellWithImageAndContent(final ViewGroup parent, final int imageId, final String title, final String content, final String content2, final int icon)
    {
        return createFullCell(parent, imageId, title, content, content2, null, icon, null, null, null, false, 0, null);
    }
    
    /**
     * Uses the same slot mapping as createCellWithImageAndContent and passes meterSerialNumber as
     * scnNumber. That number shows only when content is non-null and lacks the smart card markers
     * that createFullCell checks.
     */
    public static View createCellWithImageContentAndNote(final ViewGroup parent, final int imageId, final String title, final String content, final String content2, final int icon, final String meterSerialNumber)
    {
        return createFullCell(parent, imageId, title, content, content2, null, icon, null, null, null, false, 0, meterSerialNumber);
    }
    
    public static View createCellWithActionButton(final ViewGroup parent, final String string, final String actionTitle)
    {
        // string fills the subheading slot. actionTitle fills the actionButtonTitle slot, which
        // labels the action button.
        return createFullCell(parent, 0, null, string, null, null, 0, null, actionTitle, null, false, 0, null);
    }
    
    /**
     * content and content2 go to the two HTML content slots. buttonTitle labels the standard
     * button, and a null title hides it.
     */
    public static View createCellWithButton(final ViewGroup parent, final String title, final String content, final String content2, final int icon, final String buttonTitle) 
    {
        return createFullCell(parent, 0, title, content, content2, null, icon, buttonTitle, null, null, false, 0, null);
    }

	/**
	 * Inflates cell_inc_nectar and fills it here rather than through createFullCell. Unlike
	 * createFullCell, the subheading is parsed as HTML, both content lines are always hidden, and
	 * backgroundRes styles the pointLayout container.
	 */
	public static View createNectarCell(
		final ViewGroup parent, 
		final int imageId, 
		final String title, 
		final String subHeading, 
		final int icon,
		final String rightContent1,
		final int backgroundRes)
	{
		LayoutInflater            inflater;
		View                      cellView      = null;
		ImageView                 image         = null;
		TextView                  headingLabel  = null;
		TextView                  subHeadingLabel  = null;
		TextView                  contentLabel   = null;
		TextView 				  contentLabel2 = null;
		ImageView                 navIcon       = null;
		TextView                  rightContentLabel1 = null;
		LinearLayout			  pointLayout   = null;
		
		// attachToRoot false lets the parent's layout params apply to the new view without adding
		// it to the parent.
		inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cellView = inflater.inflate(
			R.layout.cell_inc_nectar, 
			parent, 
			false);
		
		image         = (ImageView)cellView.findViewById(R.id.image);
		headingLabel  = (TextView)cellView.findViewById(R.id.heading);
		subHeadingLabel  = (TextView)cellView.findViewById(R.id.subHeading);
		contentLabel   = (TextView)cellView.findViewById(R.id.content);
		contentLabel2 = (TextView)cellView.findViewById(R.id.content2);
		navIcon       = (ImageView)cellView.findViewById(R.id.navIcon);
		rightContentLabel1  = (TextView)cellView.findViewById(R.id.rightContent1);
		pointLayout  = (LinearLayout)cellView.findViewById(R.id.pointLayout);
		
		// Zero means "no image": Android never assigns 0 as a valid resource id.
		if (imageId != 0)
		{
			image.setImageResource(imageId);
		}
		else
		{
			// GONE rather than INVISIBLE, so an empty slot takes no space in the row.
			image.setVisibility(View.GONE);
		}
		
		if (title != null)
		{
			headingLabel.setText(Html.fromHtml(title));
		}
		else
		{
			headingLabel.setVisibility(View.GONE);
		}
		
		if (subHeading != null)
		{
			subHeadingLabel.setText(Html.fromHtml(subHeading));
		}
		else
		{
			subHeadingLabel.setVisibility(View.GONE);
		}
		
		// Both content lines are hidden unconditionally; this method has no parameters that feed
		// them.
		contentLabel.setVisibility(View.GONE);
		
		contentLabel2.setVisibility(View.GONE);
		
		if (icon != 0)
		{
			navIcon.setImageResource(icon);
		}
		else
		{
			navIcon.setVisibility(View.GONE);
		}
		
		if (rightContent1 != null)
		{
			rightContentLabel1.setText(Html.fromHtml(rightContent1));
		}
		else
		{
			rightContentLabel1.setVisibility(View.GONE);
		}
		
		// A zero backgroundRes replaces the container's background with plain transparency instead
		// of leaving the layout's background in place.
		if(backgroundRes != 0)
		{
			pointLayout.setBackgroundResource(backgroundRes);
		}else
		{
			pointLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		}
		
		return cellView;
	}
	
    /**
     * address is set as plain text, with no HTML parsing.
     */
    public static View createAddressCell(final ViewGroup parent, final String address)
    {
        LayoutInflater            inflater;
        View                      cellView      = null;
        TextView                  addressLabel  = null;

        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellView = inflater.inflate(
            R.layout.cell_address_inc, 
            parent, 
            false);
        
        addressLabel  = (TextView)cellView.findViewById(R.id.address);
        
        addressLabel.setText(address);
        
        return cellView;
    }
    
    /**
     * Returns the header layout as inflated; it has nothing to fill.
     */
    public static View createPreviewHeader(final ViewGroup parent)
    {
        LayoutInflater            inflater;
        View                      cellView      = null;

        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellView = inflater.inflate(
            R.layout.cell_preview_header_inc, 
            parent, 
            false);

        return cellView;

    }

    public static View createPreviewFooter(final ViewGroup parent)
    {
        LayoutInflater            inflater;
        View                      cellView      = null;

        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellView = inflater.inflate(
            R.layout.cell_preview_footer_inc, 
            parent, 
            false);
        
        return cellView;
    }     
    
    /**
     * Inserts at index 0, so the account info sits above any children parent already holds.
     */
    public static void addAccountInfo(final Context context, final int accountId, ViewGroup parent, Cursors.AccountType accountType, boolean hideNotification)
	{
		View accountInfo = createAccountInfo(context, parent, accountId, accountType, hideNotification);
		parent.addView( accountInfo, 0 );
	}
	
	public static View createAccountInfo(final Context context,
	        final ViewGroup parent, final int accountId,
	        final Cursors.AccountType accountType, boolean hideNotification){
				
		// All four lookups use accountId; the contract account reference lookup also receives
		// accountType.
		final String accountNumber = AccountHelper.getAccountNumber(parent.getContext(), Integer.valueOf(accountId));
		final Cursors.Account.AccountStatus accountStatus = AccountHelper.getAccountStatus(context, Integer.valueOf(accountId));
		final AddressHelper.Address address = AddressHelper.getAddressByAccount(accountId);
		final String contractAccountRef = AccountHelper.getContractAccountReference(context, accountId, accountType);
				
		return buildAccountInfo(parent, accountStatus, accountType, address, accountNumber, contractAccountRef, hideNotification);

	}
   
    
    /**
     * Fills cell_account_info_inc with an icon chosen from accountType, the address, a customer
     * number line, an optional meter serial line and a closed-account footer.
     */
    private static View buildAccountInfo(final ViewGroup parent, final Cursors.Account.AccountStatus status, final Cursors.AccountType accountType, final AddressHelper.Address address, final String customerNumber, final String scnNumber, boolean hideNotification)
    {
        LayoutInflater inflater;
        Context appContext;
        View cellView;
        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appContext = parent.getContext();
        cellView = inflater.inflate(
                                    R.layout.cell_account_info_inc, 
                                    parent, 
                                    false);
        ((ImageView)cellView.findViewById(R.id.icon)).setImageResource(ViewUtils.getAccountIcon(accountType));
        
        // With a null address, the address TextView keeps whatever text the layout gives it.
        if(address != null)
        {
            ((TextView)cellView.findViewById(R.id.address)).setText(address.toString());
        }
        
        ((TextView)cellView.findViewById(R.id.account)).setText(appContext.getString(R.string.account_summary_customer_number) + " " + customerNumber);
        final TextView meterTxt = (TextView)cellView.findViewById(R.id.txtMeterSerialNo);
        // hideNotification hides the meter serial line outright. Otherwise the line shows only
        // when scnNumber has non-whitespace text, so "  " hides it as well.
        if(!hideNotification)
        {
            if (scnNumber != null && scnNumber.trim().length() > 0)
            {
            	meterTxt.setText(appContext.getString(R.string.account_summary_meter_serial_number) + " " + scnNumber);
            }
            else
            {
            	meterTxt.setVisibility(View.GONE);
            }
        }
        else
        {
        	meterTxt.setVisibility(View.GONE);
        }
        
        View footer = cellView.findViewById(R.id.infoMessage);
        // A null status gets the closed footer, the same as CLOSED; any other status hides the
        // footer.
        if(status == null || status == Cursors.Account.AccountStatus.CLOSED)
        {
            ((TextView) cellView.findViewById(R.id.noteContent)).setText("Closed account");
        }
        else
        {
            footer.setVisibility(View.GONE);
        }
        
        return cellView;
    }
    
    
    public static View createMessageCell(final ViewGroup parent, final String message) {
        LayoutInflater      inflater  = null;
        View                cellView  = null;
        TextView            messageLabel = null;

        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellView = inflater.inflate(R.layout.message_cell, parent, false);

        messageLabel = (TextView)cellView.findViewById(R.id.message);

        // A null message leaves the layout's own text in place.
        if (message != null) {
            messageLabel.setText(message.toString());
        }

        return cellView;
    }
    
    public static View createTableRow(final ViewGroup parent, final String left, final String right, final Boolean odd) {
        LayoutInflater            inflater;
        View                      cellView      = null;
        TextView                  leftLabel  = null;
        TextView                  rightLabel = null;

        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // odd is a three-way Boolean: null picks the plain row layout, true the odd-row layout and
        // false the even-row layout. Alternating stripes therefore depend on the caller passing
        // the parity.
        if (odd == null) {
        	cellView = inflater.inflate(R.layout.tablerow_inc, parent, false);
        } else if (odd) {
        	cellView = inflater.inflate(R.layout.tablerow_odd_inc, parent, false);
        } else {
        	cellView = inflater.inflate(R.layout.tablerow_even_inc, parent, false);
        }
        leftLabel  = (TextView)cellView.findViewById(R.id.label);
        rightLabel = (TextView)cellView.findViewById(R.id.value);

        leftLabel.setText(left);
        rightLabel.setText(right);

        return cellView;
    }
    
    /**
     * Each data row must hold at least two strings: index 0 becomes the label, index 1 the value,
     * and any extra entries are ignored. Rows use the plain, unstriped layout, and an empty array
     * adds nothing. Returns the same TableLayout it was given, with the new rows appended after
     * its existing children.
     */
    public static View createTable(final TableLayout parent, final String [][] data) {
    	for (int i = 0; i < data.length; i++) {
    		parent.addView(createTableRow(parent, data[i][0], data[i][1], null));
    	}
    	return parent;
    }

    /**
     * headerContent is always hidden, so only the title text shows.
     */
    public static View createSectionHeader(final ViewGroup parent, final String title) 
    {
        LayoutInflater              inflater      = null;
        View                        cellView      = null;
        TextView                    headerTxt     = null;
        TextView                    headerContent = null;

        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellView = inflater.inflate(
            R.layout.cell_section_header_inc, 
            parent, 
            false);

        headerTxt     = (TextView)cellView.findViewById(R.id.headerTxt);
        headerContent = (TextView)cellView.findViewById(R.id.headerContent);

        headerTxt.setText(title);
        headerContent.setVisibility(View.GONE);

        return cellView;
    }
    
    /**
     * Builds the view in code rather than inflating a layout. rowNo sets the background by parity:
     * even rows such as 0 or 2 get cell_even. Odd rows get resource 0, which clears any
     * background.
     */
    public static View createPointView(final Context context, final int headingId, final String pointContent, final int rowNo) {
    	AccountSummaryDetailView gridViewDetail = new AccountSummaryDetailView(context);
		gridViewDetail.setLabel(headingId);
		gridViewDetail.setValue(pointContent);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		//using margin of 8 pixels
		params.setMargins(
				0, 
				0, 
				8, 
				0);
		// The right margin is in raw pixels, not density-independent units, and only the label
		// view receives these params.
		gridViewDetail.getLabelView().setLayoutParams(params);
		
		gridViewDetail.setBackgroundResource(rowNo % 2 == 0 ? R.drawable.cell_even : 0);
    	
    	return gridViewDetail;
    }
    
    public static View createDivider(final ViewGroup parent)
    {
        LayoutInflater            inflater;
        View                      divider = null;
        
        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        divider = inflater.inflate(R.layout.divider, parent, false);

        return divider;
    }

    /**
     * Adds the inflated shadow to the end of parent's children, using the inflater the caller
     * supplies.
     */
    public static void addShadow(final ViewGroup parent, LayoutInflater inflater)
    {
        parent.addView(inflater.inflate(R.layout.shadow, parent, false));
    }

    /**
     * Each optional slot follows one rule: a non-null string or non-zero resource id fills its
     * view, otherwise the view is set GONE. imageId and bitmap drive two separate image views, so
     * both can show at once.
     */
    public static View createFullCell(
        final ViewGroup parent, 
        final int imageId, 
        final String title, 
        final String subHeading, 
        final String content, 
        final String content2,
        final int icon,
        final String buttonTitle,
        final String actionButtonTitle,
		Bitmap bitmap,
        final boolean showNotification,
		final int notificationCount,
		final String scnNumber)
    {
        
        LayoutInflater            inflater;
        Context					appContext;
        View                      cellView      = null;
		ImageView                 image         = null;
		ImageView                 imageBitmap   = null;
        TextView                  titleLabel    = null;
        TextView                  subHeadingLabel    = null;
        TextView                  contentLabel1  = null;
        TextView 				  contentLabel2 = null;
        ImageView                 icon1         = null;
        TextView				  notification  = null;
        TextView				  scnNumberTxt  = null;
        Button                    button        = null;
        Button                    cancelButton  = null;
        Button					  actionButton 	= null;

        inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appContext = parent.getContext();
        cellView = inflater.inflate(
            R.layout.cell_inc, 
            parent, 
            false);

        image         = (ImageView)cellView.findViewById(R.id.image);
        imageBitmap   = (ImageView)cellView.findViewById(R.id.imageBitmap);
        titleLabel    = (TextView)cellView.findViewById(R.id.heading);
        subHeadingLabel    = (TextView)cellView.findViewById(R.id.subHeading);
        contentLabel1  = (TextView)cellView.findViewById(R.id.content);
        contentLabel2 = (TextView)cellView.findViewById(R.id.content2);
        icon1         = (ImageView)cellView.findViewById(R.id.navIcon);
        notification  = (TextView)cellView.findViewById(R.id.ddSummaryNotification);
        scnNumberTxt	= (TextView)cellView.findViewById(R.id.txtMeterSerialNo);
        button        = (Button)cellView.findViewById(R.id.standardButton);
        cancelButton  = (Button)cellView.findViewById(R.id.cancelButton);
        actionButton = (Button)cellView.findViewById(R.id.actionButton);
        
        if (imageId != 0)
        {
            image.setImageResource(imageId);
        }
        else
        {
        	image.setVisibility(View.GONE);
        }
        
        if (bitmap != null)
        {
	        imageBitmap.setImageBitmap(bitmap);
        }
        else
        {
        	imageBitmap.setVisibility(View.GONE);
        }
        
        if (title != null)
        {
            // The title and both content lines are parsed as HTML, so markup such as bold tags
            // renders as styling.
            titleLabel.setText(Html.fromHtml(title));
        }
        else
        {
            titleLabel.setVisibility(View.GONE);
        }
        
        
        
        if (subHeading != null)
        {
            // The subheading is set as plain text, so any HTML tags in it appear literally.
            subHeadingLabel.setText(subHeading);
        }
        else
        {
        	subHeadingLabel.setVisibility(View.GONE);
        }
        
        if (content != null)
        {
            contentLabel1.setText(Html.fromHtml(content));
        }
        else
        {
        	contentLabel1.setVisibility(View.GONE);
        }
        
        if (content2 != null)
        {
            contentLabel2.setText(Html.fromHtml(content2));
        }
        else
        {
        	contentLabel2.setVisibility(View.GONE);
        }
        
        if (icon != 0)
        {
            icon1.setImageResource(icon);
        }
        else
        {
        	icon1.setVisibility(View.GONE);
        }
        
        // True shows the badge. The count gets two leading spaces, so 3 becomes "  3". False
        // hides the badge and ignores the count.
        if(showNotification){
        	notification.setVisibility(View.VISIBLE);
        	notification.setText("  "+Integer.toString(notificationCount));
        }else{
        	notification.setVisibility(View.GONE);
        }
        
        if (buttonTitle != null)
        {
            button.setText(buttonTitle);
        }
        else
        {
            button.setVisibility(View.GONE);
        }
        
        // The cancel button is always hidden. actionButtonTitle labels actionButton instead.
        cancelButton.setVisibility(View.GONE);
        
        if (actionButtonTitle != null)
        {
        	actionButton.setText(actionButtonTitle);
        }
        else
        {
        	actionButton.setVisibility(View.GONE);
        }
        
        //Hide if there is no sub heading or it holds a smart card number
        if (subHeading == null || subHeading.contains(" SCN:") || subHeading.contains(" Smart card number:"))
        {
        	scnNumberTxt.setVisibility(View.GONE);
        }
        else
        {
        	// With a subheading that lacks those markers, the line shows only when scnNumber has
        	// non-whitespace text. For example, subHeading "Gas" with scnNumber "123" shows the
        	// meter serial label followed by " 123".
        	if (scnNumber != null && scnNumber.trim().length() > 0)
        	{
        		scnNumberTxt.setText(appContext.getString(R.string.account_summary_meter_serial_number) + " " + scnNumber);
        	}
        	else
        	{
        		scnNumberTxt.setVisibility(View.GONE);
        	}
        }
        
        return cellView;
    }
    
}
