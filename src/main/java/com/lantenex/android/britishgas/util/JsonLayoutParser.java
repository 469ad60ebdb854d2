/*
 * Builds Android views from a JSON record. parse reads the record's "SubItems" array, picks a
 * builder for each item by its integer "Type", and appends the returned view to the given
 * LinearLayout in array order. The builders load bundled asset images, inflate layout resources,
 * fetch remote images with Picasso, or attach click listeners. Those listeners start calls,
 * browsers, video screens and the meter-read picker, often behind a confirmation popup. All state
 * lives in static fields: the target container, the layout type and plan values from the
 * six-argument parse, and the sub-heading text a type 6 item stores for a later type 7 item. So
 * values from one parse carry over to the next.
 */
package com.lantenex.android.britishgas.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.MaskFilter;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.dd.DirectDebitHelper;
import com.lantenex.android.britishgas.hive.VideoViewActivity;
import com.lantenex.android.britishgas.meterread.MeterReadEnergyAccountPicker;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. The two parse overloads are the entry points, and loadAssetBitmap is
 * also public for reading bundled images.
 */
public final class JsonLayoutParser {

	/**
	 * Layout filled by the current parse. The asset image builders read its display metrics to
	 * choose normal or "_s" images, so it must be set before any of them runs, which parse does as
	 * its first step.
	 */
	static LinearLayout container;

	/**
	 * Used as the heading of every "did you know" cell. The shown code only reads it, so it holds
	 * whatever was last stored, starting empty.
	 */
	static String headingText = "";
	/**
	 * Written by a type 6 item and read by a later type 7 item. Being static, it keeps its value
	 * across parse calls until another type 6 item replaces it.
	 */
	static String subHeadingText = "";
	/**
	 * Shown by a type 17 item whose text is "PlanEndDate". Only the six-argument parse sets it, so
	 * the three-argument form reuses the last value, which may still be null.
	 */
	private static String planEndDate;

	/**
	 * Shown by a type 17 item whose text is "AmountOwed". It follows the same lifetime rules as
	 * planEndDate.
	 */
	private static String amountOwed;

	/**
	 * Passed to DirectDebitHelper.isDirectDebitActive when a type 18 item decides whether to show
	 * its meter-read cell. It stays 0 until the six-argument parse sets it.
	 */
	static int layoutType;

	/**
	 * Stores the layout type and plan values in static fields before delegating, because the type
	 * 17 and 18 builders read them from there rather than from parameters.
	 */
	@SuppressLint("NewApi")
	public static void parse(LinearLayout container, String str, Activity cxt, int layoutType, String planEndDate, String amountOwed)
			throws JSONException {

		JsonLayoutParser.layoutType = layoutType;
		JsonLayoutParser.planEndDate = planEndDate;
		JsonLayoutParser.amountOwed = amountOwed;

		parse(container, str, cxt);
	}

	/**
	 * Builds views for every entry of "SubItems" and adds them to the given layout.
	 */
	@SuppressLint("NewApi")
	public static void parse(LinearLayout linLayout, String recordString,
			Activity cxt) throws JSONException {

		// Set before any item is handled because several builders read screen density through this
		// field.
		container = linLayout;

		TestLog.debug("JSONLayoutParser", recordString);
		// Throws JSONException if the text is not a JSON object. getJSONArray then throws if
		// "SubItems" is missing, so nothing is added in either case.
		JSONObject record = new JSONObject(recordString);

		JSONArray subArray = record.getJSONArray("SubItems");
		// Items are handled in array order, and each appends at the end of the container, so the
		// JSON order is the on-screen order. A missing required key makes getString throw and
		// stops the loop, but views already added stay in place.
		for (int i = 0; i < subArray.length(); i++) {
			JSONObject subItem = subArray.getJSONObject(i);
			TestLog.debug("JSONLayoutParser", " Subitem details : " + subItem);

			// A Type with no matching case, such as 21 or 59, adds nothing and is skipped
			// silently. getInt throws if "Type" is missing or cannot be read as a number.
			switch (subItem.getInt("Type")) {
			case 0:
				container.addView(createHeadingStrip(cxt, subItem.getString("Text")));
				break;

			// Uses "Text" as the asset name when present and falls back to "ImageName". An item
			// with neither key adds no view.
			case 1:
				//1. Create Image view and add to layout
				if(subItem.has("Text")){
					container.addView(createImageView(cxt, subItem.getString("Text")));
				} else if (subItem.has("ImageName")){
					container.addView(createImageView(cxt, subItem.getString("ImageName")));
				}
				break;

			case 2:
				container.addView(createTextLabel(cxt, subItem.getString("Text")));
				break;

			// Adds two views: the title, then a full-width divider. The divider's 10 pixel
			// vertical margins are raw pixels, not dp.
			case 3:
				//3. Create Label for page title and add to layout.
				container.addView(createPageTitle(cxt, subItem.getString("Text")));
				// 4. Add a Straight line after Page title.
				ImageView straightLineContainer = new ImageView(cxt);
				straightLineContainer.setBackgroundResource(R.drawable.pop_up_divider);
				LinearLayout.LayoutParams straightLineImageContainerParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				straightLineImageContainerParam.setMargins(0, 10, 0, 10);
				straightLineContainer.setLayoutParams(straightLineImageContainerParam);
				container.addView(straightLineContainer);
				break;
			case 4:
				container.addView(createSubHeading(cxt, subItem.getString("Text")));
				break;

			case 5:
				container.addView(createCallButton(subItem.getString("Text"), cxt));
				break;

			case 6:
				// Adds no view and only stores text for the next "did you know" cell. A type 7
				// item placed before any type 6 item uses the value left by an earlier parse, or
				// the empty default.
				subHeadingText = subItem.getString("Text");
				break;

			case 7:
				String detail = subItem.getString("Text");
				// The cell is inflated against the container, so its root gets LinearLayout child
				// parameters.
				container.addView(createDidYouKnowView(container, headingText, subHeadingText,
						detail));
				break;

			case 8:
				container.addView(createBulletView(cxt, subItem.getString("Text")));
				break;

			case 9:
				// "StoreItems" must be a JSON object. Its "ANDROID" value is read only when the
				// image is tapped, not here.
				container.addView(createStoreImage(subItem.getJSONObject("StoreItems"), cxt));
				break;

			case 10:
				// "Url" must be present even though it is not used.
				subItem.getString("Url");
				// VideoId goes into the launch intent, and ImageName picks the bundled preview
				// asset.
				container.addView(createVideoImage(subItem.getString("VideoId"),
						subItem.getString("ImageName"), cxt));
				break;

			case 11:
				container.addView(createTableHeader(subItem.getString("Text"), cxt));
				break;

			case 12:
				// Text becomes the description and PointsBold the bold value, in that argument
				// order.
				container.addView(createPointsCell(subItem.getString("Text"),
						subItem.getString("PointsBold"), container));
				break;

			case 13:
				container.addView(createEmbossedText(subItem.getString("Text"), cxt));
				break;

			case 14:
				container.addView(createOfferBullet(subItem.getString("Text"), cxt));
				break;

			case 15:
				// Popup message comes from the static content, else the default confirmation text is used
				String popupMessage = "";
				if (subItem.has("PopupTextMessage")) {
					popupMessage = subItem.getString("PopupTextMessage");
				} else {
					popupMessage = cxt.getResources().getString(R.string.open_browser_confirmation_popup_message);
				}
				// WebUrl is not opened here; the button only offers it through a confirmation
				// popup when tapped.
				container.addView(createUrlButton(subItem.getString("Text"), subItem.getString("WebUrl"), popupMessage, cxt));
				break;

			case 16:
				// The image is fetched asynchronously, so it can appear after the whole loop has
				// finished.
				container.addView(createRemoteImage(cxt, subItem.getString("ImageUrl")));
				break;

			case 17:
				// Text is a key naming which stored plan value to show, not the text to display.
				container.addView(createPlanValueLabel(cxt, subItem.getString("Text")));
				break;

			case 18:
				// A wrapper layout is added even when the cell is withheld, so this item may add
				// an empty view.
				container.addView(createMeterReadView(cxt, subItem.getString("Title"), subItem.getString("SubTitle")));
				break;

			case 19:
				container.addView(createContactCallButton(subItem.getString("Text"), cxt));
				break;

			case 20:
				// Link is the target, and HyperLinkText is the part of Text that becomes tappable.
				container.addView(createHyperlinkText(subItem.getString("Text"), subItem.getString("Link"),
						subItem.getString("HyperLinkText"), cxt));
				break;

			// Here Text names the preview asset, and the video screen is opened without a video
			// id.
			case 60:
				container.addView(createVideoPreview(subItem.getString("Text"), cxt));
				break;
			}

		}

	}

	/*
	 * Create Textview for heading inside a vertical layout and return it.
	 */

	@SuppressLint("NewApi")
	private static View createHeadingStrip(Activity cxt, String text) {
		TestLog.debug("JSONLayoutParser", " Get Level Zero called ");

		// The vertical wrapper carries the 5 pixel bottom margin, so the strip keeps its spacing
		// whatever parameters parse applies to the wrapper.
		LinearLayout llContainer = new LinearLayout(cxt);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llContainerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llContainerParam.bottomMargin = 5;

		TextView level0TextView = new TextView(cxt);
		// setTextAppearance(int) and getColor(int, Theme) exist only from API 23. Older releases
		// take the Context form and the theme-less getColor.
		if (!CommonUtils.isPreMarshmallow()) {
			level0TextView.setTextAppearance(R.style.StripHeadingForStaticJson);
		} else {
			level0TextView.setTextAppearance(cxt, R.style.StripHeadingForStaticJson);
		}
		if (!CommonUtils.isPreMarshmallow()) {
			level0TextView.setBackgroundColor(cxt.getResources().getColor(R.color.FontEmphasis, null));
		} else {
			level0TextView.setBackgroundColor(cxt.getResources().getColor(R.color.FontEmphasis));
		}
		level0TextView.setPadding(5, 5, 0, 5);
		level0TextView.setText(text);

		llContainer.addView(level0TextView, llContainerParam);
		return llContainer;
	}

	/**
	 * Create Imageview from a bundled asset image and return it. A "_s"
	 * variant is used on low density screens.
	 */
	private static View createImageView(Activity context, String imgName) {
		ImageView imgContainer = new ImageView(context);

		imgContainer.setPadding(0, 5, 0, 5);

		Bitmap finalImage = null;

		// Low-density screens load "<name>_s.jpg" instead of "<name>.jpg". For example, the name
		// "boiler" resolves to static_content_images/boiler_s.jpg on a low-density device.
		if(container.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_LOW){
			finalImage = JsonLayoutParser.loadAssetBitmap(context, "static_content_images/"+ imgName +".jpg");
		} else{
			finalImage = JsonLayoutParser.loadAssetBitmap(context, "static_content_images/"+ imgName +"_s.jpg");
		}

		// Lets the view resize its bounds to keep the bitmap's aspect ratio.
		imgContainer.setAdjustViewBounds(true);
		imgContainer.setImageBitmap(finalImage);

		return imgContainer;
	}

	/**
	 * Create Label for Label(String text) and return it.
	 */
	@SuppressLint("NewApi")
	private static View createTextLabel(Activity context, String label) {
		TextView label2TextView = new TextView(context);
		if (CommonUtils.isPreMarshmallow()) {
			label2TextView.setTextAppearance(context, R.style.BGStandardText);
		} else {
			label2TextView.setTextAppearance(R.style.BGStandardText);
		}
		label2TextView.setText(label);
		return label2TextView;
	}

	/**
	 * Create Label for the page title and return it.
	 */
	@SuppressLint("NewApi")
	private static View createPageTitle(Activity context, String label) {
		TextView label2TextView = new TextView(context);
		if (CommonUtils.isPreMarshmallow()) {
			label2TextView.setTextAppearance(context, R.style.PageTitleText);
		} else {
			label2TextView.setTextAppearance(R.style.PageTitleText);
		}
		label2TextView.setText(label);
		return label2TextView;
	}

	/**
	 * Create Label for a sub heading and return it.
	 */
	@SuppressLint("NewApi")
	private static View createSubHeading(Activity context, String label) {
		TextView label2TextView = new TextView(context);
		if (CommonUtils.isPreMarshmallow()) {
			label2TextView.setTextAppearance(context, R.style.SubHeading);
		} else {
			label2TextView.setTextAppearance(R.style.SubHeading);
		}
		// Adds 10 pixels above and below, which separates sub headings from surrounding labels;
		// plain labels get no padding.
		label2TextView.setPadding(0, 10, 0, 10);
		label2TextView.setText(label);
		return label2TextView;
	}

	/**
	 * Create a button that calls the given telephone number and return it.
	 */
	private static View createCallButton(final String tel_number,
									  final Activity context) {
		Button phoneNumberButton = new Button(context);
		phoneNumberButton.setBackgroundResource(R.drawable.call_button_selector);
		phoneNumberButton.setText(tel_number);
		// Set onclick listener of telephone call.
		c.a(phoneNumberButton, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With telephony, the tap is tracked and an ACTION_CALL intent for "tel:" plus the
				// button text is built. The intent is handed to PopupDialogs.showCallPopup with a
				// make_call message instead of being started here.
				if (CommonUtils.hasTelephony(context)) {
					// used for omniture tracking
					OmnitureTracker.trackSection(
							context,
							context.getString(R.string.remote_heating_control),
							context.getString(R.string.remote_heating_control_call_overlay));
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + tel_number));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PopupDialogs.showCallPopup(context,
							context.getString(R.string.app_name),
							context.getString(R.string.make_call), tel_number,
							intent);
				} else {
					// Without telephony, Marshmallow and later show the permission information
					// popup. Older releases show a simple "call not available" popup.
					if (!CommonUtils.isPreMarshmallow()) {
						PopupDialogs.showPermissionPopup(
								context.getString(R.string.permission_info_overlay_title),
								context,
								context.getString(R.string.permission_info_overlay_message_call));
					} else {
						PopupDialogs.showSimplePopup(
								context,
								context.getString(R.string.contact_us_message_details_title),
								context.getString(R.string.call_not_available),
								context.getString(R.string.popup_ok_button));
					}
				}

			}
		});

		return phoneNumberButton;

	}

	/**
	 * Inflate the "did you know" cell with heading, sub heading and detail text.
	 */
	private static View createDidYouKnowView(ViewGroup mainLayout, String heading,
									 String subHeading, String detail) {
		// The inflater comes from the container's context, since this builder gets no Activity
		// parameter.
		LayoutInflater inflater = (LayoutInflater) mainLayout
				.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		// attachToRoot is false, so the parent only supplies layout parameters. parse adds the
		// view itself, and a view that already had a parent would make addView throw.
		View v = inflater.inflate(R.layout.nectar_did_you_know, mainLayout,
				false);

		// Heading goes to subItem1, sub-heading to subItem2, and detail to rightPointsContents.
		TextView left = (TextView) v.findViewById(R.id.subItem1);
		TextView right = (TextView) v.findViewById(R.id.subItem2);
		TextView bottom = (TextView) v.findViewById(R.id.rightPointsContents);

		left.setText(heading);
		right.setText(subHeading);
		bottom.setText(detail);

		return v;

	}

	/**
	 * Create a bulleted Textview using inflater.
	 */
	@SuppressLint("NewApi")
	private static View createBulletView(Activity context, String label) {
		// A 5 pixel top margin separates bullets. It is set on the view explicitly because
		// inflating with a null root drops the root's XML layout parameters.
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParam.topMargin = 5;
		LayoutInflater linflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = linflater
				.inflate(R.layout.remote_heating_inflated_layout, null);

		TextView bullet = (TextView) view.findViewById(R.id.bullet);
		if (CommonUtils.isPreMarshmallow()) {
			bullet.setTextAppearance(context, R.style.BGStandardText);
		} else {
			bullet.setTextAppearance(R.style.BGStandardText);
		}
		if (!CommonUtils.isPreMarshmallow()) {
			bullet.setTextColor(context.getResources().getColor(R.color.black, null));
		} else {
			bullet.setTextColor(context.getResources().getColor(R.color.black));
		}
		// The bullet TextView holds only the bullet character and a space. The label itself goes
		// into textElse.
		bullet.setText("\u2022 ");

		TextView text = (TextView) view.findViewById(R.id.textElse);
		TextWrapper.wrapText(text);
		if (CommonUtils.isPreMarshmallow()) {
			text.setTextAppearance(context, R.style.BGStandardText);
		} else {
			text.setTextAppearance(R.style.BGStandardText);
		}
		text.setText(label);
		view.setLayoutParams(textParam);
		return view;
	}

	/**
	 * Create the store image that opens the app store link from storeItems.
	 */
	private static View createStoreImage(
									  final JSONObject subArraySubItems, final Activity context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		// Both asset names are fixed, so the same image appears whichever store URL the tap opens.
		String strStoreURLPlayStore = "google_play.jpg";
		String strStoreURLPlayStore_S = "google_play_s.jpg";

		ImageView storeImage = new ImageView(context);

				Bitmap finalImage = null;

		if(container.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_LOW){
			finalImage = JsonLayoutParser.loadAssetBitmap(context, "static_content_images/" + strStoreURLPlayStore);
		} else{
			finalImage = JsonLayoutParser.loadAssetBitmap(context, "static_content_images/" + strStoreURLPlayStore_S);
		}

		storeImage.setLayoutParams(params);
		storeImage.setAdjustViewBounds(true);
		storeImage.setImageBitmap(finalImage);


		// set onclick listener to open browser.
		c.a(storeImage, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The target is resolved on every tap. When CommonUtils.isDeviceManufacturer
				// returns true it is the store URL string resource; otherwise it is the "ANDROID"
				// value from StoreItems.
				String storeURL = "";

				try {
					if (CommonUtils.isDeviceManufacturer(context)) {
						storeURL = context.getString(R.string.appHiveAmazonStoreUrl);
					} else {
						storeURL = subArraySubItems
								.getString("ANDROID");
					}
				}catch(JSONException e){

				}
				// used for omniture tracking
				OmnitureTracker
						.trackPage(context,
								context.getString(R.string.remote_heating_control),
								context.getString(R.string.remote_heating_control_link_to_google_play));
				OmnitureTracker
						.trackSection(context,
								context.getString(R.string.remote_heating_control),
								context.getString(R.string.remote_heating_control_link_google_play));
				// The URL opens straight away with ACTION_VIEW, with no confirmation popup unlike
				// the type 15 button.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(storeURL));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			}
		});
		return storeImage;
	}

	/**
	 * Create the video preview image that opens the given YouTube video.
	 */
	private static View createVideoImage(final String videoId, final String imageName, final Activity context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		ImageView videoImage = new ImageView(context);

		Bitmap finalImage = null;

			// The density branch also sets the side margins: 100 pixels each side normally, 40 on
			// low-density screens. For example, a 1080 pixel wide container leaves the preview at
			// most 880 pixels wide.
			if(container.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_LOW){
				finalImage = JsonLayoutParser.loadAssetBitmap(context,"static_content_images/" + imageName + ".jpg");
				params.setMargins(100, 0, 100, 0);
			} else{
				finalImage = JsonLayoutParser.loadAssetBitmap(context,"static_content_images/" + imageName + "_s.jpg");
				params.setMargins(40, 0, 40, 0);
			}

		videoImage.setLayoutParams(params);
		videoImage.setAdjustViewBounds(true);
		videoImage.setImageBitmap(finalImage);


		// Adding onClick Listener for bringing up video.
		c.a(videoImage, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// used for omniture tracking
				OmnitureTracker
						.trackSection(context,
								context.getString(R.string.remote_heating_control),
								context.getString(R.string.remote_heating_control_video_link));
				// The id is passed to VideoViewActivity under the "YoutubeVideoIDExtra" string
				// key.
				Intent intent = new Intent(context, VideoViewActivity.class);
				intent.putExtra("YoutubeVideoIDExtra",
						videoId);
				context.startActivity(intent);
			}
		});
		return videoImage;

	}

	/**
	 * Create a table header label inside a vertical layout and return it.
	 */
	@SuppressLint("NewApi")
	private static View createTableHeader(String label, Activity context) {
		TestLog.debug("JSONLayoutParser", " Get Level Eleven called ");

		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llContainerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llContainerParam.setMargins(0, 0, 0, 0);

		TextView level0TextView = new TextView(context);
		if (CommonUtils.isPreMarshmallow()) {
			level0TextView.setTextAppearance(context,
					R.style.TableHeaderStyle);
		} else {
			level0TextView.setTextAppearance(R.style.TableHeaderStyle);
		}
		// The background comes from the sub_header_bar drawable, where the heading strip uses a
		// plain colour.
		level0TextView.setBackgroundResource(R.drawable.sub_header_bar);
		level0TextView.setPadding(5, 5, 0, 5);
		level0TextView.setText(label);

		llContainer.addView(level0TextView, llContainerParam);
		return llContainer;
	}

	/**
	 * Inflate a points cell with the bold points value and its description.
	 */
	private static View createPointsCell(String points, String pointsBold,
									 View llContainer) {
		LayoutInflater inflater = (LayoutInflater) llContainer
				.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		// Inflated against the container without attaching, for the same reason as the "did you
		// know" cell.
		View v = inflater.inflate(R.layout.ways_to_collect_details_cell,
				(ViewGroup) llContainer, false);

		// leftPointsContent receives the bold points value, and subItem receives the description.
		TextView rightPoints = (TextView) v
				.findViewById(R.id.leftPointsContent);

		TextView subItem = (TextView) v.findViewById(R.id.subItem);
		rightPoints.setText(pointsBold);
		subItem.setText(points);

		return v;

	}

	/**
	 * Create an embossed, centred label inside a vertical layout and return it.
	 */
	@SuppressLint("NewApi")
	private static View createEmbossedText(String label, Activity context) {
		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llContainerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// The emboss filter is set on this TextView's own paint after
		// DirectDebitHelper.useSoftwareLayer is called on the view, so only this label is
		// affected.
		MaskFilter filter = DirectDebitHelper.createEmbossFilter();

		TextView benefitTextView = new TextView(context);
		if (CommonUtils.isPreMarshmallow()) {
			benefitTextView.setTextAppearance(context, R.style.BGGreyTextSmall);
		} else {
			benefitTextView.setTextAppearance(R.style.BGGreyTextSmall);
		}
		DirectDebitHelper.useSoftwareLayer(benefitTextView);
		benefitTextView.getPaint().setMaskFilter(filter);
		benefitTextView.setPadding(5, 5, 0, 5);
		// The text is centred horizontally inside the full-width wrapper.
		benefitTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		benefitTextView.setText(label);

		llContainer.addView(benefitTextView, llContainerParam);
		return llContainer;
	}

	/**
	 * Create a bulleted offer label using inflater and return it.
	 */
	@SuppressLint("NewApi")
	private static View createOfferBullet(String label, Activity context) {
		LayoutInflater linflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the layout's root XML parameters are ignored and parse's
		// addView supplies default ones.
		View view = linflater.inflate(
				R.layout.exclusive_offers_bullet_layout, null);

		TextView text = (TextView) view.findViewById(R.id.bulletText);
		TextWrapper.wrapText(text);
		if (CommonUtils.isPreMarshmallow()) {
			text.setTextAppearance(context, R.style.BGStandardText);
		} else {
			text.setTextAppearance(R.style.BGStandardText);
		}
		text.setText(label);
		return view;
	}

	/**
	 * Create a button that asks for confirmation and then opens the given URL.
	 *
	 * @param label button text
	 * @param url URL to open
	 * @param popupMessage confirmation message
	 * @param context
	 */
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	private static View createUrlButton(String label, final String url,
									 final String popupMessage, final Activity context) {
		// The vertical wrapper lets the button be centred with WRAP_CONTENT width and its own 10
		// pixel vertical margins.
		LinearLayout llContainer = new LinearLayout(context);
		llContainer.setOrientation(LinearLayout.VERTICAL);

		final Resources resources = context.getResources();

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.setMargins(0, 10, 0, 10);
		linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		Button dynamicButton = new Button(context);
		dynamicButton.setGravity(Gravity.CENTER_HORIZONTAL);
		dynamicButton.setText(label);
		dynamicButton.setBackgroundResource(R.drawable.bg_green);
		if (CommonUtils.isPreMarshmallow()) {
			dynamicButton.setTextColor(resources.getColor(R.color.white));
		} else {
			dynamicButton.setTextColor(resources.getColor(R.color.white, null));
		}

		c.a(dynamicButton, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The ACTION_VIEW intent is rebuilt on each tap but not started here. It goes to
				// PopupDialogs.showCtaPopup with the title, the item's message, yes and no labels,
				// and the URL.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));

				// The tracking label embeds the raw URL between single quotes.
				OmnitureTracker.trackSection(context,
						context.getString(R.string.call_to_action_for_url), "CTA - '" + url
						+ "' tapped");
				PopupDialogs
						.showCtaPopup(
								context,
								resources
										.getString(R.string.open_browser_confirmation_popup_title),
								popupMessage, null, intent, context,
								resources
										.getString(R.string.open_browser_confirmation_popup_button_yes),
								resources
										.getString(R.string.open_browser_confirmation_popup_button_no),
								true, url);
			}
		});
		llContainer.addView(dynamicButton, linearLayoutParams);

		return llContainer;
	}

	/**
	 * Create an Imageview that loads the given image URL and hides itself on failure.
	 *
	 * @param context
	 * @param imageUrl
	 */
	private static View createRemoteImage(
			Activity context,String imageUrl) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// ViewUtils.buildUrl combines the application object with the item's ImageUrl to produce
		// the address actually fetched.
		String Url = ViewUtils
				.buildUrl(
						(BritishGasApplication) context.getApplication(),
						imageUrl);
		TestLog.debug("", " Formatted URL  - " + Url);
		final ImageView img = new ImageView(context);
		img.setLayoutParams(params);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setAdjustViewBounds(true);

		// Picasso loads in the background and applies screenWidthScaler before setting the bitmap.
		// The callbacks then run on the main thread.
		Picasso.with(context)
				.load(Url).transform(screenWidthScaler).into(img, new Callback() {

					@Override
					public void onSuccess() {
						img.setVisibility(View.VISIBLE);
					}

					@Override
					public void onError() {
						// A failed load sets GONE so the view takes no space in the container.
						// onSuccess sets VISIBLE, which is also the view's initial state.
						img.setVisibility(View.GONE);
					}
				});

		return img;
	}

	/**
	 * Shows planEndDate for the text "PlanEndDate" and amountOwed for "AmountOwed", both compared
	 * ignoring case. Any other text, or a stored value that is null, leaves the bold label empty
	 * instead of showing the key.
	 */
	@SuppressLint("NewApi")
	private static View createPlanValueLabel(Activity context,String Text) {
		TextView label = new TextView(context);
		if (CommonUtils.isPreMarshmallow()) {
			label.setTextAppearance(context, R.style.BGStandardText_Bold);
		} else {
			label.setTextAppearance(R.style.BGStandardText_Bold);
		}

		if(Text.equalsIgnoreCase("PlanEndDate") && planEndDate != null){
			label.setText(planEndDate);
		} else if(Text.equalsIgnoreCase("AmountOwed") && amountOwed != null){
			label.setText(amountOwed);
		}


		return label;
	}

	/**
	 * Scales each remote bitmap up to at least the screen width while keeping its aspect ratio.
	 * Bitmaps that are already wider keep their size.
	 */
	static Transformation screenWidthScaler = new Transformation() {
		@Override
		public Bitmap transform(Bitmap source) {
			// Screen width comes from the application context, not the target view, so images are
			// sized to the whole display and not to the container.
			DisplayMetrics metrics = BritishGasApplication.getAppContext().getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;

			// Take either screen width or the bitmap image width whichever is
			// bigger

			int width = source.getWidth() < screenWidth ? screenWidth : source
					.getWidth();

			// Keep the aspect ratio of the source bitmap.
			double ratio = (double) source.getHeight()
					/ (double) source.getWidth();
			// For a 400x300 source on a 1080 pixel screen: width 1080, ratio 0.75, height 810. A
			// 1200x600 source keeps 1200x600. The cast truncates, so 300x200 on a 1000 pixel
			// screen gives height 666, not 667.
			int targetHeight = (int) (width * ratio);
			Bitmap result = Bitmap.createScaledBitmap(source, width,
					targetHeight, false);

			// Recycling releases the unscaled copy. Picasso's transformation contract asks for the
			// source to be recycled whenever a different bitmap is returned.
			if (result != source) {
				// Same bitmap is returned if sizes are the same
				source.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			return "";
		}
	};

	private static View createMeterReadView(Activity context, String title, String subTitle) {

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);


		linearLayout.removeAllViews();

		// When DirectDebitHelper.isDirectDebitActive returns true for the stored layoutType, no
		// cell is added and the empty wrapper is returned.
		boolean isNotActiveDDOrSetupPending = !DirectDebitHelper
				.isDirectDebitActive(context, layoutType);

		if (isNotActiveDDOrSetupPending) {
			TestLog.debug("", " TYPE EIGHTEENT ");
			View view = createMeterReadCell(linearLayout, context, title, subTitle);
			linearLayout.addView(view, llParam);
		}
		return linearLayout;
	}


	/**
	 * Builds a cell with CellViews.createCellWithNotification and an arrow drawable, opens
	 * MeterReadEnergyAccountPicker when tapped, and recolours its heading and subHeading text with
	 * FontEnabled.
	 */
	@SuppressLint("NewApi")
	private static View createMeterReadCell(ViewGroup parentViewGroup,
									   final Activity context, String title, String subTitle) {

		final Resources res = context.getResources();

		View outerView = CellViews.createCellWithNotification(parentViewGroup, title,
				subTitle, R.drawable.d4_4_2_list_element_arrow, false, 0);

		// Intent in onClick listener.
		c.a(outerView, new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						MeterReadEnergyAccountPicker.class);
				context.startActivity(intent);
			}
		});
		// The cell layout must contain views with the heading and subHeading ids; otherwise
		// findViewById returns null and setTextColor throws.
		TextView heading = (TextView) outerView.findViewById(R.id.heading);
		if (!CommonUtils.isPreMarshmallow()) {
			heading.setTextColor(res.getColor(R.color.FontEnabled, null));
			((TextView) outerView.findViewById(R.id.subHeading)).setTextColor(res
					.getColor(R.color.FontEnabled, null));
		} else {
			heading.setTextColor(res.getColor(R.color.FontEnabled));
			((TextView) outerView.findViewById(R.id.subHeading)).setTextColor(res
					.getColor(R.color.FontEnabled));
		}
		return outerView;
	}

	/**
	 * Create a contact us call button for the given telephone number.
	 */
	private static View createContactCallButton(final String tel_number,
									  final Activity context) {

		Button phoneNumberButton = new Button(context);
		phoneNumberButton.setBackgroundResource(R.drawable.call_button_selector);
		phoneNumberButton.setText(tel_number);
		// Set onclick listener of telephone call.
		c.a(phoneNumberButton, new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (CommonUtils.hasTelephony(context)) {
					// used for omniture tracking
					OmnitureTracker
							.trackSection(context,
									context.getString(R.string.remote_heating_control),
									context.getString(R.string.remote_heating_control_call_overlay));
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel_number));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Call depending on the number
					if (tel_number
							.equalsIgnoreCase("0000 000 0000")) {
						// A number equal to "0000 000 0000", ignoring case, gets the popup variant
						// with the call_may_be_recorded warning. Every other number gets the plain
						// call popup. Unlike createCallButton, no message text is passed in either
						// case.
						PopupDialogs.showCallPopupWithWarning(context,
								context.getString(R.string.app_name), null,
								tel_number, intent,
								context.getString(R.string.call_may_be_recorded));
					} else {
						PopupDialogs
								.showCallPopup(context, context
												.getString(R.string.app_name), null,
										tel_number, intent);
					}

				} else {
					if (!CommonUtils.isPreMarshmallow()) {
						PopupDialogs.showPermissionPopup(context
										.getString(R.string.permission_info_overlay_title),
								context,
								context.getString(R.string.permission_info_overlay_message_call));
					} else {
						PopupDialogs.showSimplePopup(
								context,
								context.getString(R.string.contact_us_message_details_title),
								context.getString(R.string.call_not_available),
								context.getString(R.string.popup_ok_button));
					}
				}
			}
		});

		return phoneNumberButton;

	}

	/**
	 * Create a label whose hyperlink text part opens the given link.
	 *
	 * @param label full text
	 * @param link link
	 * @param hyperlinkText hyperlink text
	 * @param context
	 */
	@SuppressLint("NewApi")
	private static View createHyperlinkText(String label, String link, String hyperlinkText,
									Activity context) {
		final Resources resources = context.getResources();

		LayoutInflater linflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the layout's root XML parameters are ignored.
		View view = linflater.inflate(R.layout.clickable_textview_layout, null);

		TextView text = (TextView) view.findViewById(R.id.textView1);
		if (CommonUtils.isPreMarshmallow()) {
			text.setTextAppearance(context, R.style.BGStandardText);
		} else {
			text.setTextAppearance(R.style.BGStandardText);
		}
		// The hyperlink text is matched literally, and split drops trailing empty
		// strings but keeps a leading one. For example, "Call us here today" split on "here" gives
		// ["Call us ", " today"], which is the two-part case. Link text at the very end gives one
		// part. Link text at the very start gives ["", rest], which is also handled as two parts.
		// Text that is only the link text gives zero parts. More than one occurrence gives three
		// or more parts, and then no text is set.
		String[] parts = label.split(Pattern.quote(hyperlinkText));
		if (parts.length == 0) {
			// The whole label becomes the underlined anchor, with no surrounding text.
			String fullText = "<a href='" + link + "'><u>" + hyperlinkText
					+ "</u></a>";
			setLinkedText(fullText, context, text, resources);
		} else if (parts.length == 1) {
			// this means that hyperlinkText is either at starting or ending
			// position
			if (label.trim().startsWith(hyperlinkText)) {
				// Link first, then the remaining text in the fixed #303030 colour. For example, a
				// label " here" splits into the single part " ", and this branch applies because
				// trim removes the leading space.
				String fullText = "<a href='" + link + "'><u>" + hyperlinkText
						+ "</u></a>" + "<font color='#303030'>" + parts[0]
						+ "</font>";
				setLinkedText(fullText, context, text, resources);
			} else {
				String fullText = "<font color='#303030'>" + parts[0]
						+ "</font>" + "<a href='" + link + "'><u>" + hyperlinkText
						+ "</u></a>";
				setLinkedText(fullText, context, text, resources);
			}
		} else if (parts.length == 2) {
			// this means that hyperlinkText is in between
			String fullText = "<font color='#303030'>" + parts[0] + "</font>"
					+ "<a href='" + link + "'><u>" + hyperlinkText + "</u></a>"
					+ "<font color='#303030'>" + parts[1] + "</font>";

			setLinkedText(fullText, context, text, resources);
		}

		return view;
	}

	/**
	 * Sets the HTML text and makes each link ask for confirmation before opening the browser.
	 */
	private static void setLinkedText(final String html, final Activity context, TextView text, final Resources resources) {

		// Html.fromHtml turns each anchor into a URLSpan. The loop swaps each one for a
		// ClickableSpan over the same range and flags, so a tap shows a confirmation popup.
		Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(
                spanned);
        int length = spanned.length();
        // Spans are read from the builder, since that copy is the one modified and set on the
        // TextView.
        URLSpan urls[] = strBuilder.getSpans(0, length, URLSpan.class);
        for (final URLSpan span : urls) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Uses the href captured from the URLSpan being replaced.
                    intent.setData(Uri.parse(span.getURL().toString()));
                    // Always uses the fixed confirmation message resource. The per-item popup text
                    // that type 15 supports does not apply to hyperlinks.
                    PopupDialogs
                            .showCtaPopup(
                                    context,
                                    resources
                                            .getString(R.string.open_browser_confirmation_popup_title),
                                    resources
                                            .getString(R.string.open_browser_confirmation_popup_message),
                                    null, intent, context,
                                    resources
                                            .getString(R.string.open_browser_confirmation_popup_button_yes),
                                    resources
                                            .getString(R.string.open_browser_confirmation_popup_button_no),
                                    true, span.getURL().toString());
                }
            };
            strBuilder.setSpan(clickable, start, end, flags);
            // A URLSpan is itself a ClickableSpan, so leaving it in place would let
            // LinkMovementMethod pick it and open the link without confirmation.
            strBuilder.removeSpan(span);
        }

        text.setText(strBuilder);
        // LinkMovementMethod routes touches on the text to the ClickableSpans; without it, taps on
        // the link do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setLinksClickable(true);
	}


	/**
	 * Create a video preview image that opens the video screen without a video id.
	 */
	private static View createVideoPreview(final String imgName, final Activity context) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		ImageView videoImage = new ImageView(context);

		Bitmap finalImage = null;

		// Same asset and margin choice as createVideoImage: 100 pixel side margins normally, 40 on
		// low-density screens.
		if(container.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_LOW){
			finalImage = JsonLayoutParser.loadAssetBitmap(context, "static_content_images/"+ imgName +".jpg");
			params.setMargins(100, 0, 100, 0);
		} else{
			finalImage = JsonLayoutParser.loadAssetBitmap(context, "static_content_images/"+ imgName +"_s.jpg");
			params.setMargins(40, 0, 40, 0);
		}

		videoImage.setLayoutParams(params);
		videoImage.setAdjustViewBounds(true);
		videoImage.setImageBitmap(finalImage);



		// Adding onClick Listener for bringing up video.
		c.a(videoImage, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// used for omniture tracking
				OmnitureTracker
						.trackSection(context,
								context.getString(R.string.remote_heating_control),
								context.getString(R.string.remote_heating_control_video_link));
				// Unlike createVideoImage, no video id extra is put on the intent.
				Intent intent = new Intent(context, VideoViewActivity.class);
				context.startActivity(intent);
			}
		});

		return videoImage;

	}

	/**
	 * Opens the asset at the given path, relative to the assets root, and decodes it into a
	 * bitmap. An open failure is printed only in testing mode and leaves the stream null.
	 */
	public static Bitmap loadAssetBitmap(Activity activity,String strName){

		Bitmap image = null;
		InputStream istr = null;
		AssetManager assetManager = activity.getAssets();
		try {
			istr = assetManager.open(strName);
		} catch (IOException e) {
			if (BritishGasApplication.isTesting())
				e.printStackTrace();
		}
		// decodeStream is called whether or not opening succeeded.
		image = BitmapFactory.decodeStream(istr);
		// The stream is closed after decoding. A close failure is printed the same way, and the
		// decoded bitmap is still returned.
		if (istr != null) {
			try {
				istr.close();
			} catch (IOException e) {
				if (BritishGasApplication.isTesting())
					e.printStackTrace();
			}
		}

		return image;

	}

}
