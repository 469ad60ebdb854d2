/*
 * Builds one page of the quick-tip carousel: an image loaded with Picasso and, on the final page,
 * a visible background whose button records the tips as seen and closes the activity. The shared
 * screenWidthTransformation widens narrow images before display. A failed download falls back to a
 * bundled asset.
 */
package com.lantenex.android.britishgas.quicktip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.view.cells.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public final class QuickTipCarouselItem extends RelativeLayout {

	private Button gotItButton;

	private View progressBar;

	/**
	 * Scales a bitmap up to at least the screen width while keeping its aspect ratio: a 540x300
	 * image on a 1080-pixel screen becomes 1080x600. Images that are already at least as wide keep
	 * their size.
	 */
	static Transformation screenWidthTransformation = new Transformation() {

		@Override
		public Bitmap transform(Bitmap source) {
			int screenWidth = BritishGasApplication.getAppContext()
					.getResources().getDisplayMetrics().widthPixels;
			int targetWidth = source.getWidth();

			if (targetWidth < ((double) screenWidth)) {
				targetWidth = screenWidth;
			}
			double aspectRatio = (double) source.getHeight()
					/ (double) source.getWidth();
			int targetHeight = (int) (targetWidth * aspectRatio);
			Bitmap result = Bitmap.createScaledBitmap(source, targetWidth,
					targetHeight, false);
			// createScaledBitmap returns the source itself when the size is unchanged, so the
			// source is recycled only when a new bitmap was made.
			if (result != source) {
				source.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			return "";
		}
	};
	private ImageView image;
	private RelativeLayout background;

	/**
	 * isLast decides whether this page shows the background and whether its button acts; module
	 * picks which stored setting the button writes.
	 */
	public QuickTipCarouselItem(final Activity activity,
			final String imageURL, final boolean isLast,
			final QuickTipModule module) {
		super(activity);
		LayoutInflater mInflater = activity.getLayoutInflater();
		// Inflated without a parent, so the view is attached with addView at the end of the
		// constructor.
		View view = mInflater.inflate(R.layout.quick_tip_carousal_layout, null,
				false);
		progressBar = view.findViewById(R.id.progressBar);
		image = (ImageView) view.findViewById(R.id.exploreAppSubItemImage);
		background = (RelativeLayout) view.findViewById(R.id.quickTipBack);
		gotItButton = (Button) view.findViewById(R.id.btnGotit);
		String url = ViewUtils.buildUrl(
				(BritishGasApplication) activity.getApplication(), imageURL);
		TestLog.debug("QuickTipCarouselItems",
				" Formatted URL  - " + url);
		if (isLast) {
			background.setVisibility(View.VISIBLE);
		}
		gotItButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// Clicks on earlier pages do nothing. On the last page, the module's ContentHelper
				// key is set to "false" and the activity finishes; MASTER_SWITCH stores nothing
				// but still finishes.
				if (isLast) {
					switch (module) {
					case TOP_UP_MAIN:
						ContentHelper.putValue(activity,
								ContentHelper.Key.QuickTipTopUpScreen, "false");
						break;
					case TOP_UP_DEFAULT_CARD:
						ContentHelper
								.putValue(activity,
										ContentHelper.Key.QuickTipDefaultCardScreen,
										"false");
						break;
					case TOP_UP_SAVED_CARD:
						ContentHelper.putValue(activity,
								ContentHelper.Key.QuickTipSavedCardScreen,
								"false");
						break;
					case ADD_CARD_SCREEN:
						ContentHelper.putValue(activity,
								ContentHelper.Key.QuickTipAddCardScreen,
								"false");
						break;
					case GIFT_TOP_UP_FUEL_TYPE_SCREEN:
						ContentHelper.putValue(activity,
								ContentHelper.Key.QuickTipGiftTopupFuelTypeScreen,
								"false");
						break;
					case GIFT_TOP_UP_DETAILS_SCREEN:
						ContentHelper.putValue(activity,
								ContentHelper.Key.QuickTipGiftTopupDetailsScreen,
								"false");
						break;
					default:

						break;
					}
					activity.finish();

				}
			}
		});

		// CENTER_INSIDE with adjusted bounds lets the view follow the scaled bitmap's proportions
		// without cropping.
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setAdjustViewBounds(true);
		Callback loadCallback = new Callback() {
			@Override
			public void onSuccess() {
				TestLog.debug("QuickTipCarouselItems",
						" Formatted URL loading success - ");
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
				// Fall back to the bundled image named like the last URL segment
				String errorimageName = "";
				String splitDelim = "/";
				int counter = 0;
				// The last token of the split wins: "tips/img/card.png" gives "card.png", which is
				// read from the "quick_tip/card.png" asset.
				String[] tokens = imageURL.split(splitDelim);
				for (String token : tokens) {
					counter++;
					if (counter == tokens.length) {
						errorimageName = token;
					}
				}
				TestLog.debug("QuickTipCarouselItems",
						" Error : " + errorimageName);

				Bitmap b = JsonLayoutParser
						.loadAssetBitmap(activity, "quick_tip"
								+ "/" + errorimageName);
				image.setImageBitmap(b);
				progressBar.setVisibility(View.GONE);
			}

		};
		
		// Both callbacks hide the spinner. onError also swaps in the bundled image.
		Picasso mPicasso = Picasso.with(activity);
		mPicasso.load(url)
				.transform(screenWidthTransformation).into(image, loadCallback);
		addView(view);
	}
}
