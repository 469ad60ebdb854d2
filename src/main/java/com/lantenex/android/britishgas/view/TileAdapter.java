/*
 * Adapts a list of module tiles into square grid cells and turns a tile tap into navigation. The
 * constructor picks the mode: the one-argument form reads modules from the shared ModuleManager
 * for the main menu, and the byte form reads them from ModuleLoginManager for the login screen.
 * getView inflates each tile, sets its label, icon and badge, sizes it from the screen width, and
 * stores the ModuleTile on the view's tag. onClick reads that tag back and dispatches. In menu
 * mode it checks login, resolves a ModuleAction and either starts an activity or shows a preview
 * popup over an overlay; in login mode it always starts the module's activity. The context must be
 * an Activity, and for taps it must be MainMenuActivity or LoginActivity to match the mode.
 */
package com.lantenex.android.britishgas.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.accounts.ServiceOffersActivity;
import com.lantenex.android.britishgas.accounts.consumption.MyUsageEnergyAccountPicker;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.menu.MenuItemView;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.module.ModuleLoginManager;
import com.lantenex.android.britishgas.module.ModuleManager;
import com.lantenex.android.britishgas.module.ModuleTile;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.view.cells.OverlayHelper;

import java.io.IOException;
import java.io.InputStream;

public class TileAdapter extends BaseAdapter implements View.OnClickListener {

    private static String TAG = "a";
    private Context context;
    private ModuleManager tileRegistry;
    /**
     * The default of 3 is always replaced by the numberOfColumns resource in both constructors.
     * Every tile and icon size divides by it, so a zero value would fail with an arithmetic
     * exception.
     */
    private int columns = 3;
    /**
     * Set only by the byte constructor, just as tileRegistry is set only by the other one;
     * moduleMode picks which of the two the other methods read.
     */
    private ModuleLoginManager moduleSource;
    private boolean moduleMode = false;

    public TileAdapter(Context context) {
        this.context = context;
        moduleMode = false;
        columns = Formats.parseInteger(this.context.getString(R.string.numberOfColumns));
        tileRegistry = ModuleManager.getInstance(context, false);
    }

    /**
     * The byte value is never read; passing it only selects login-screen mode.
     */
    public TileAdapter(Context context, byte b) {
        this.context = context;
        columns = Formats.parseInteger(this.context.getString(R.string.numberOfColumns));
        moduleMode = true;
        moduleSource = ModuleLoginManager.create(context);
    }

    /**
     * Counts whichever list the mode selects, so positions in getView index that same list.
     */
    @Override
    public int getCount() {
        if (!moduleMode) {
            return tileRegistry.getModules().size();
        } else {
            return moduleSource.getModules().size();
        }
    }

    /**
     * Casts the context, so a non-Activity context throws ClassCastException; fresh metrics are
     * fetched on every call.
     */
    private DisplayMetrics getScreenMetrics() {
        Activity a = (Activity) context;
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (metrics);
    }

    @Override
    public Object getItem(int position) {
        // Tiles are not reached through the item API; the module travels on each view's tag
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is ignored, so a new tile layout is inflated for every position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModuleTile module;
        if (!moduleMode) {
            module = tileRegistry.getModules().get(position);
        } else {
            module = moduleSource.getModules().get(position);
        }
        Activity a = (Activity) context;
        View view = a.getLayoutInflater().inflate(R.layout.tile, parent, false);
        // A hidden module keeps its slot in the grid but gets no label, icon, badge or tag, and
        // its background is cleared.
        if (module.isVisible()) {
            TextView labelView = (TextView) view.findViewById(R.id.label);
            labelView.setText(module.getName());
            labelView.setCompoundDrawablesWithIntrinsicBounds(null, createTileIcon(module), null, null);
            com.appdynamics.eumagent.runtime.c.a(view, this);
            view.setTag(module);

            TextView notificationCount = (TextView) view.findViewById(R.id.notificationCount);
            // getOrder is shown as the badge number: for example, 3 shows "3", while 0 or a
            // negative value hides the badge entirely.
            if (module.getOrder() > 0) {
                notificationCount.setText(Integer.toString(module.getOrder()));
                notificationCount.setVisibility(View.VISIBLE);
            } else {
                notificationCount.setVisibility(View.GONE);
            }

        } else {
            view.setBackgroundResource(0);
        }
        // The width is split evenly into square cells, for example 1080 px over 3 columns gives
        // 360×360. This applies to hidden tiles too, so rows stay aligned.
        int size = getScreenMetrics().widthPixels / columns;
        View fixedContent = view.findViewById(R.id.fixedContent);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        fixedContent.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Decodes the module's icon from assets and scales it to a square of 55% of one column's
     * width. The column width uses integer division first: 1000 px over 3 columns gives 333, and
     * 333 × 0.55 truncates to 183. Returns null when nothing could be decoded, which leaves the
     * label without a top icon.
     */
    private BitmapDrawable createTileIcon(final ModuleTile module) {
        String assetFilename = module.getEnabledIcon();
        final int deviceWidth = getScreenMetrics().widthPixels;
        // icon takes 55% of the tile width
        int imageSize = (int) (deviceWidth / columns * 0.55);
        // screens 320 pixels wide or less use the small "_s" asset variant
        if (deviceWidth <= 320) {
            // String.replace swaps every dot, not just the extension's, so "home.png" becomes
            // "home_s.png" and "a.b.png" becomes "a_s.b_s.png".
            assetFilename = assetFilename.replace(".", "_s.");
        }

        InputStream ims = null;
        Resources resources = context.getResources();
        // When opening fails the stream stays null, and the decoded bitmap is then null too, so
        // the method returns null below.
        try {
            ims = resources.getAssets().open(assetFilename);
        } catch (IOException e) {
            TestLog.error(TAG, String.format("Problem reading Asset file %s", assetFilename));
        }
        BitmapDrawable drawable = new BitmapDrawable(resources, ims);
        // The bitmap is decoded inside the BitmapDrawable constructor, so the stream can be closed
        // right after it.
        if (ims != null) {
            try {
                ims.close();
            } catch (IOException e) {
                TestLog.error(TAG, String.format("Problem closing Asset file %s", assetFilename));
            }
        }
        if (drawable.getBitmap() == null) {
            return null;
        }
        // Scales to an exact square whatever the source's aspect ratio. The source bitmap is
        // recycled only after the scaled copy exists.
        if (drawable.getIntrinsicWidth() != imageSize) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), imageSize, imageSize, true);
            BitmapDrawable scaled = new BitmapDrawable(resources, newBitmap);
            scaled.setTargetDensity(getScreenMetrics());
            drawable.getBitmap().recycle();
            drawable = scaled;
        }
        drawable.setBounds(0, 0, imageSize, imageSize);
        return drawable;
    }

    @Override
    public void onClick(View view) {
        ModuleAction action;
        View feature;

        if (!moduleMode) {
            // Menu mode assumes the context is MainMenuActivity; any other context throws
            // ClassCastException here, outside the try block.
            MainMenuActivity mainActivity = MainMenuActivity.class.cast(context);
            // While a preview added by an earlier tap is still showing, a tap only clears it and
            // opens nothing.
            if (OverlayHelper.hasExtraContent(mainActivity)) {
                OverlayHelper.clearOverlay(mainActivity);
                return;
            }

            ModuleTile module = ModuleTile.class.cast(view.getTag());
            // The tapped module is recorded before any branch runs, so it is set even when the
            // launch later fails.
            AccountHelper.setModuleKey(module);
            TestLog.debug(TAG, "Module activity class: " + module.getActivityFQN() + " has to login? " + module.isMustBeLoggedIn());
            // A missing property counts as logged out.
            boolean loggedIn = PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.LOGGED_IN, false);

            // Determine if the module application is installed and if so then launch it directly.
            String appPackage = module.getLabel();
            // The label is read as a flattened component name; the external app is launched and
            // the tap ends only when some launcher activity resolves for the intent.
            if (appPackage != null && appPackage.length() > 0) {
                Intent launchApp = new Intent(Intent.ACTION_MAIN);
                launchApp.setComponent(ComponentName.unflattenFromString(appPackage));
                launchApp.addCategory(Intent.CATEGORY_LAUNCHER);
                if (context.getPackageManager().queryIntentActivities(launchApp, 0).size() > 0) {
                    TestLog.debug(TAG, "APP IS INSTALLED!");
                    BritishGasBaseActivity.prepareExternalLaunch();
                    mainActivity.startActivity(launchApp);
                    return;
                }
            }
            try {
                // An unknown class name throws here and lands in the catch at the end, so the tap
                // only logs.
                Class<?> activityClass = Class.forName(module.getActivityFQN());
                action = tileRegistry.resolveAction(module);
                // if login is required and the user is not logged in, go to login screen with exit intent

                if ((module.isMustBeLoggedIn() && loggedIn) || (!module.isMustBeLoggedIn())) {

                } else {
                    Intent i = new Intent(context, LoginActivity.class);
                    Intent ex = new Intent(context, activityClass);
                    i.putExtra("exit_intent", ex);
                    context.startActivity(i);
                    return;
                }

                // On displays shorter than 500 px the popup picker becomes the full-screen picker.
                if (action == ModuleAction.PICKER_POPUP && getScreenMetrics().heightPixels < 500) {
                    // Use full screen picker on short screens.
                    action = ModuleAction.PICKER_FULL_SCREEN;
                }

                if (action == ModuleAction.PASSTHROUGH){
                    // Only this module gets the installed-app check. If the package is present its
                    // launch intent is started; otherwise the module's own activity starts, as for
                    // other passthrough tiles.
                    if (module.getActivityFQN().equalsIgnoreCase("com.lantenex.android.britishgas.hive.RemoteHeatingControlJSON")){
                        if (CommonUtils.isPackageInstalled("uk.co.lantenex.hive",context)) {
                            OmnitureTracker.trackPage(mainActivity, mainActivity.getString(R.string.remote_heating_control_launch_app_page_name),mainActivity.getString(R.string.remote_heating_control));
                            Intent LaunchIntent = context.getPackageManager().
                                                   getLaunchIntentForPackage("uk.co.lantenex.hive");
                            context.startActivity(LaunchIntent);

                        }
                        else {
                            TestLog.debug(TAG, "Passthrough: " );
                            Intent i = new Intent(mainActivity, activityClass);
                            // moduleMode is always false on this path, so the extra tells the
                            // target it was opened from the menu rather than the login page. All
                            // activity launches here use request code 2.
                            i.putExtra("login_page_tile_identifier", moduleMode);
                            mainActivity.startActivityForResult(i, 2);
                        }
                    }

                    else {
                        // launch activity
                        TestLog.debug(TAG, "Passthrough: " );
                        Intent i = new Intent(mainActivity, activityClass);
                        i.putExtra("login_page_tile_identifier", moduleMode);
                        mainActivity.startActivityForResult(i, 2);
                    }

                }

                else if (action == ModuleAction.PICKER_FULL_SCREEN) {
                    // full screen picker
                    TestLog.debug(TAG, "Full screen picker");
                    // Class.toString prefixes the name with "class ", which is why the comparison
                    // string below carries that prefix.
                    String pickerScreen = activityClass.toString().trim();
                    // further resolve picker screen
                    if (pickerScreen.equalsIgnoreCase("class com.lantenex.android.britishgas.accounts.consumption.MyUsageEnergyAccountPicker")) {
                        OmnitureTracker.trackAccountPicker(mainActivity, action, MyUsageEnergyAccountPicker.TAG);
                    }
                    Intent i = new Intent(mainActivity, activityClass);
                    i.putExtra("login_page_tile_identifier", moduleMode);
                    mainActivity.startActivityForResult(i, 2);
                } else if (action == ModuleAction.CROSS_SELL_SERVICE_ACCOUNTS) {
                    TestLog.debug(TAG, " ***** CROSS SELL SERVICE ACCOUNTS ****** : ");
                    // Opens ServiceOffersActivity whatever the module's own activity class is; the
                    // class lookup above still has to succeed first.
                    Intent i = new Intent(mainActivity, ServiceOffersActivity.class);
                    mainActivity.startActivityForResult(i, 2);
                } else {
                    final int deviceWidth = getScreenMetrics().widthPixels;
                    // we need to show content popup on the home screen
                    activityClass = Class.forName(module.getPreviewFQN());
                    MenuItemView item = (MenuItemView) activityClass.newInstance();
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    FrameLayout layout = (FrameLayout) mainActivity.findViewById(R.id.contentX);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // The action picks the view: footer for PICKER_POPUP and NEW_ACCOUNT, main for
                    // CROSS_SELL_POPUP, secondary for NOT_AVAILABLE_POPUP. Any other action
                    // returns with nothing added.
                    if ((action == ModuleAction.PICKER_POPUP) || (action == ModuleAction.NEW_ACCOUNT)) {
                        feature = item.createFooterView(mainActivity, layout, inflater);
                    } else if (action == ModuleAction.CROSS_SELL_POPUP) {
                        feature = item.createMainView(mainActivity, layout, inflater);
                    } else if (action == ModuleAction.NOT_AVAILABLE_POPUP) {
                        feature = item.createSecondaryView(mainActivity, layout, inflater);
                    } else {
                        return;
                    }
                    // offset depending on tile selected
                    double offsetXCoord;
                    // Ids are read as positions in a three-wide grid. With 1080 px and 3 columns
                    // the cell is 360: ids 2, 5 and 8 give x = 180, and ids 3, 6 and 9 give x =
                    // 360.
                    switch (module.getId()) {
                        case 2:
                        case 5:
                        case 8:
                            offsetXCoord = (deviceWidth / columns) * 0.5;
                            break;
                        case 3:
                        case 6:
                        case 9:
                            offsetXCoord = (deviceWidth / columns);
                            break;
                        default:
                            offsetXCoord = 0;
                            break;
                    }
                    int xCoord = (int) offsetXCoord;
                    double offsetYCoord;
                    switch (module.getId()) {
                        case 7:
                        case 8:
                        case 9:
                            // The cell width is an integer division before widening to double. For
                            // 1080 px and 3 columns, ids 7 to 9 give y = 360 and ids 4 to 6 give y
                            // = 180.
                            offsetYCoord = deviceWidth / columns;
                            break;
                        case 4:
                        case 5:
                        case 6:
                            offsetYCoord = (deviceWidth / columns) * 0.5;
                            break;
                        default:
                            offsetYCoord = 0;
                            break;
                    }
                    int yCoord = (int) offsetYCoord;
                    TestLog.debug(TAG, "PREVIEW POSITION x = " + xCoord + " / y = " + yCoord);
                    // The preview spans the full device width with 50 px horizontal padding and is
                    // centred horizontally.
                    feature.setPadding(50, 0, 50, 0);
                    lp.width = deviceWidth;
                    View overlay = OverlayHelper.createOverlay(mainActivity);
                    // The overlay is added before the preview, so the FrameLayout draws the
                    // preview on top of it.
                    layout.addView(overlay, overlay.getLayoutParams());
                    layout.addView(feature, lp);
                }

            } catch (Exception ex) {
                TestLog.debug(TAG, "Unexpected exception: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                if (BritishGasApplication.isTesting()) {
                    ex.printStackTrace();
                }

            }
        } else {
            // Login mode assumes the context is LoginActivity. There is no login check and no
            // action lookup, so every visible module opens its activity directly.
            LoginActivity mainActivity = LoginActivity.class.cast(context);
            ModuleTile module = ModuleTile.class.cast(view.getTag());
            AccountHelper.setModuleKey(module);
            TestLog.debug(TAG, "Module activity class: " + module.getActivityFQN() + " has to login? " + module.isMustBeLoggedIn());
            try {

                if (module.getActivityFQN().equalsIgnoreCase("com.lantenex.android.britishgas.hive.RemoteHeatingControlJSON")){
                    // Same installed-app shortcut as in menu mode. The class lookup sits inside
                    // the else so that a missing class only matters when the app is absent.
                    if (CommonUtils.isPackageInstalled("uk.co.lantenex.hive",context)) {
                        OmnitureTracker.trackPage(mainActivity, mainActivity.getString(R.string.remote_heating_control_launch_app_page_name),mainActivity.getString(R.string.remote_heating_control));
                         Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("uk.co.lantenex.hive");
                        context.startActivity(LaunchIntent);

                    }
                    else {
                        Class<?> activityClass = Class.forName(module.getActivityFQN());
                        TestLog.debug(TAG, "Passthrough: " );
                        Intent i = new Intent(mainActivity, activityClass);
                        // moduleMode is true here, so the target learns the tap came from the
                        // login page.
                        i.putExtra("login_page_tile_identifier", moduleMode);
                        mainActivity.startActivityForResult(i, 2);
                    }
                }

                else {
                    Class<?> activityClass = Class.forName(module.getActivityFQN());
                    TestLog.debug(TAG, "Passthrough: " );
                    Intent i = new Intent(mainActivity, activityClass);
                    i.putExtra("login_page_tile_identifier", moduleMode);
                    mainActivity.startActivityForResult(i, 2);
                }
            } catch (Exception ex) {
                TestLog.debug(TAG, "Unexpected exception: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                if (BritishGasApplication.isTesting()) {
                    ex.printStackTrace();
                }
            }

        }

    }
}
