/*
 * Maps fault codes to image names read from an XML resource and builds fault images from bitmap
 * assets for the current screen density. A single instance, built on the first getInstance call,
 * parses the mapping and reads display density once; later calls reuse it whatever context they
 * pass. getFaultDrawable layers a transparent base, the fault image and, when selected, an
 * overlay, while getDrawable returns the plain image. Null or unmapped codes fall back to the
 * unknown image.
 */
package com.lantenex.android.britishgas.breakdown;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Maps the error codes to their corresponding images.
 */
public final class ProductImageMapper {

	enum FaultState {
		INACTIVE, NOT_SELECTED, SELECTED
	}

	private Context context;
	private boolean lowDensity = false;
	private static ProductImageMapper instance;
	private Map<String, String> faultNames = new HashMap<>();
	private Drawable overlayDrawable;
	private Drawable emptyDrawable;

	private ProductImageMapper(Context context) {
		// Only the application context is kept, since the static instance stays referenced for as
		// long as the process runs.
		this.context = context.getApplicationContext();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		lowDensity = metrics.densityDpi == DisplayMetrics.DENSITY_LOW;

		// Parse the XML file
		XmlResourceParser parser = context.getResources().getXml(R.xml.product_mapping);
		try {
			boolean productCode = false;
			boolean productImage = false;
			boolean keyTag = false;
			boolean stringTag = false;
			String name = null;
			String image = null;
			parser.next();
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String currentTag = parser.getName();
				String text = parser.getText();
				switch (event) {
				// Key text decides whether the next string value is a code or an image name,
				// string text is stored into name or image accordingly, and the end of each dict
				// records name to image in the map.
				case XmlPullParser.START_TAG:
					stringTag = "string".equals(currentTag);
					keyTag = "key".equals(currentTag);
					break;
				case XmlPullParser.END_TAG:
					stringTag = !"string".equals(currentTag);
					keyTag = !"key".equals(currentTag);
					if ("dict".equals(currentTag)) {
						faultNames.put(name, image);
					}
					break;
				case XmlPullParser.TEXT:
					if (keyTag) {
						productCode = "faultCode".equals(text) || "productCode".equals(text);
						productImage = "imageName".equals(text) || "productImage".equals(text);
					} else {
						if (stringTag) {
							if (productCode) {
								name = text;
							} else if (productImage) {
								image = text;
							}
						}
					}
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse failure is logged and the entries read so far are kept.
			TestLog.error("ProductImageMapper", "Failed to parse Fault Code Mapping File", e);
		} catch (IOException e) {
			TestLog.error("ProductImageMapper", "Failed to parse Fault Code Mapping File", e);
		}

		// Constants for overlay
		this.overlayDrawable = loadDrawable("4_24_Appliances_Selected_Overlay");
		Rect bounds = this.overlayDrawable.getBounds();
		this.emptyDrawable = new ShapeDrawable();
		this.emptyDrawable.setBounds(bounds);
		this.emptyDrawable.setAlpha(0);
	}

	/**
	 * Returns the singleton instance, creating it on first use.
	 */
	public synchronized static ProductImageMapper getInstance(Context context) {
		// Synchronized so that concurrent first calls build only one instance.
		if (instance == null) {
			instance = new ProductImageMapper(context);
		}
		return instance;
	}

	/**
	 * Performs a look up for the image name based on the fault code.
	 */
	private String lookupImageName(String errorName) {
		if (errorName == null || faultNames == null || !faultNames.containsKey(errorName)) {
			return "fault_Unknown";
		} else {
			return faultNames.get(errorName);
		}
	}

	/**
	 * Returns the drawable as stored in the assets folder.
	 */
	public final Drawable getDrawable(String errorId) {
		return loadDrawable(lookupImageName(stripPrefix(errorId)));
	}

	/**
	 * Builds the layered drawable for a fault in the given state.
	 */
	public final Drawable getFaultDrawable(String errorId, FaultState state) {
		String errorName = lookupImageName(stripPrefix(errorId));
		Drawable faultDrawable = loadDrawable(state == FaultState.INACTIVE ? errorName + (lowDensity ? "_Inactive" : "_inactive")
				: errorName);
		Drawable[] layers = new Drawable[2];
		// Only the selected state gets the third, overlay layer, which is loaded afresh on each
		// call.
		if (state == FaultState.SELECTED) {
			layers = new Drawable[3];
			layers[2] = loadDrawable("4_24_Appliances_Selected_Overlay");
		}
		layers[0] = emptyDrawable;
		layers[1] = faultDrawable;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// Insets the fault image 20 px from the top and 30 px from the bottom of the layer stack.
		if (!lowDensity) {
			// Inset the fault image unless on a low density screen
			layerDrawable.setLayerInset(1, 0, 20, 0, 30);
		}
		return layerDrawable;
	}

	/**
	 * Loads a drawable from the assets folder.
	 */
	private Drawable loadDrawable(String name) {
		String drawableFileName = "appliance_icons" + File.separator + name + (lowDensity ? ".png" : "@2x.png");
		Resources resources = context.getResources();
		InputStream stream = null;
		try {
			stream = resources.getAssets().open(drawableFileName);
		} catch (IOException e) {
			TestLog.warning("ProductImageMapper", String.format("Problem reading Asset file %s", drawableFileName));
		}
		try {
			return new BitmapDrawable(resources, stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// The bitmap has already been decoded, so a failed close is ignored.
				}
			}
		}
	}

	/**
	 * Strips out everything up to and including the first underscore.
	 */
	private static String stripPrefix(String errorId) {
		// indexOf returns -1 when there is no underscore, so the whole id is kept; "A_B_C" becomes
		// "B_C".
		return errorId.substring(errorId.indexOf("_") + 1, errorId.length());
	}
}
