package com.lantenex.android.britishgas.menu;

import static com.lantenex.android.britishgas.providers.PropertiesHelper.getBooleanProperty;
import static com.lantenex.android.britishgas.providers.PropertiesHelper.setBooleanProperty;
import static com.lantenex.android.britishgas.testing.TestLog.debug;
import static com.lantenex.android.britishgas.testing.TestLog.error;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Name;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.accounts.AccountSummaryEnergyAccountPicker;
import com.lantenex.android.britishgas.accounts.AccountSummaryLauncher;
import com.lantenex.android.britishgas.accounts.InsuranceRepairAccountPickerActivity;
import com.lantenex.android.britishgas.asv.ASVNotificationReciever;
import com.lantenex.android.britishgas.contactus.ContactUsActivity;
import com.lantenex.android.britishgas.emergency.EmergencyActivity;
import com.lantenex.android.britishgas.explore.app.ExploreAppActivity;
import com.lantenex.android.britishgas.help.HelpActivity;
import com.lantenex.android.britishgas.meterread.MeterReadEnergyAccountPicker;
import com.lantenex.android.britishgas.module.ModuleManager;
import com.lantenex.android.britishgas.module.ModuleTile;
import com.lantenex.android.britishgas.motd.MessageOfTheDayChecker;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.PrepayAccountPickerActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.ContentHelper.Key;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.session.OamSessionManager;
import com.lantenex.android.britishgas.service.session.SessionManager;
import com.lantenex.android.britishgas.svc.impl.ContentHeadSvcImpl;
import com.lantenex.android.britishgas.svc.impl.NectarSummarySvcImpl;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.util.ChatConfig;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.DateUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.ScreenNameStore;
import com.lantenex.android.britishgas.view.HomeHandleView;
import com.lantenex.android.britishgas.view.TileAdapter;
import com.lantenex.android.britishgas.view.cells.HomePageMatrixTask;
import com.lantenex.android.britishgas.view.cells.MatrixListener;
import com.lantenex.android.britishgas.view.cells.OverlayHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements Refreshable through refresh, which closes the screen, and MatrixListener through
 * onMatrixLoaded, which recalculates badges and rebuilds the grid adapter when the matrix changed.
 */
public class MainMenuActivity extends BritishGasBaseActivity implements Refreshable, MatrixListener
{
    /** Screen of the smart meter booking tile that insertSmartMeterTile adds. */
    private static final String SMART_METER_PICKER = "com.lantenex.android.britishgas.smartmeterbooking.SmartMeterBookingEnergyAccountPicker";
    /** Screen of the Nectar tile that removeNctrTile takes off the menu. */
    private static final String NECTAR_SUMMARY = "com.lantenex.android.britishgas.nectar.NectarAccountSummaryActivity";
    /**
     * Passed with senderId as the two arguments of pushManager.register in integratePushSdk.
     */
    private final String integrationId = "YOUR_INTEGRATION_ID";
    private final String senderId = "YOUR_SENDER_ID";
    /**
     * Handed to each new ServiceRefreshTask as its starting serviceException, both on create and
     * on the 401 retry.
     */
    ServiceException lastServiceError;
    /**
     * Null until initPushManager runs; initPushManager replaces it on every call, and onDestroy
     * unregisters it only if it was created.
     */
    private com.galbevel.push.PushRegistrar pushManager;
    /**
     * Replaced with a fresh TileAdapter by onMatrixLoaded when IS_MATRIX_CHANGED is set, so the
     * grid redraws from the rebuilt module list.
     */
    private TileAdapter adapter;
    /**
     * Used only by ServiceRefreshTask.fetchData, so login runs on the AsyncTask background thread.
     */
    private SessionManager serviceInvoker;
    /**
     * Created in onCreateActivity on the UI thread, so the observers and the delayed migration
     * popup post to the main thread.
     */
    private Handler handler;
    /**
     * Stays null until onStartActivity finds the grid, and onMatrixLoaded reads it; a matrix load
     * before the first start would find no grid.
     */
    GridView iconGrid = null;
    private static final String logTag = "MainMenuActivity";
    /**
     * Built in onCreateActivity; its SUCCESS branch may refresh the home page matrix and then
     * calls configurePush.
     */
    private ServiceStatusObserver accountSummaryTask;
    /**
     * Built in onCreateActivity; its SUCCESS branch refreshes the matrix only when the
     * HomeMoveControl value differs from the stored previous value.
     */
    private ServiceStatusObserver contentTask;
    private ScreenNameStore screenNameStore;
    /**
     * Read once on create, so a later change to LOGGED_IN is not seen until the screen is created
     * again.
     */
    private boolean loggedIn;
    /**
     * Kept from create so onStartActivity can show the migration popup again on a shortcut launch.
     */
    private ChatConfig migrationInfo;
    /**
     * Set by insertSmartMeterTile and read, then cleared, by refreshTileBadges, which runs after
     * it in onStartActivity. While true, the book-an-engineer tile sits one index beyond the
     * position the table gives.
     */
    private boolean smartMeterAdded = false;
    /**
     * A field rather than a local because the UI-thread runnable reads it. Each refresh assigns a
     * new task, since an AsyncTask instance can execute only once.
     */
    HomePageMatrixTask matrixTask;
    /**
     * A field so both button listeners can dismiss the same dialog they sit on.
     */
    Dialog forceDownloadDialog;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState)
    {

        // The base class runs its own setup before this screen sets its layout.
        super.onCreateActivity(savedInstanceState);

        // The layout must be set before the global layout listener and the grid lookup in
        // onStartActivity call findViewById.
        this.setContentView(R.layout.main_menu);

        // Must exist before the ServiceRefreshTask below runs, because fetchData calls login on
        // it.
        this.serviceInvoker = new OamSessionManager(getApplication());
        this.handler = new Handler();
        this.adapter = new TileAdapter(this);

        /*
         * Grab a screenshot of the menu page for the home handle view
         */
        getStandardView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    // The newer removal method is only reached on Jelly Bean and later, as the
                    // version branch below guarantees.
                    @SuppressLint("NewApi")
                    @Override
                    public final void onGlobalLayout()
                    {
                        // The listener removes itself on its first call, so the snapshot is taken
                        // once and later layout passes do not capture again. The older method name
                        // is used below API 16, where the newer one is absent.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            getStandardView().getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                        else
                        {
                            getStandardView().getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }

                        // The body of the snapshot: measure the header, hide it, capture the view,
                        // store the bitmap for the current orientation, then show the header
                        // again.
                        View view = findViewById(R.id.view);
                        // The header height is read while the header is still visible, and is
                        // stored as the handle offset before the header is hidden.
                        HomeHandleView.setHandleOffset(findViewById(
                                R.id.header).getHeight());
                        // The header is hidden so the drawing cache captures the view without it;
                        // the header is shown again at the end whether or not a bitmap was
                        // captured.
                        findViewById(R.id.header).setVisibility(View.GONE);
                        view.setDrawingCacheEnabled(true);
                        // getDrawingCache can return null, for example for a view with no size;
                        // then no bitmap is stored for either orientation.
                        Bitmap drawingCache = view.getDrawingCache();

                        if (drawingCache != null)
                        {

                            // A copy is kept because turning the drawing cache off on the next
                            // line releases the cached bitmap.
                            Bitmap copy = Bitmap.createBitmap(drawingCache);
                            // Only runs when a cache was obtained; in the null case the cache
                            // stays enabled.
                            view.setDrawingCacheEnabled(false);

                            // The bitmap is filed by the current orientation, so portrait and
                            // landscape each keep the snapshot of the last layout made in that
                            // orientation.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            {
                                HomeHandleView.setLandscapeBitmap(copy);

                                debug(logTag, "Landscape");

                            }
                            else
                            {
                                HomeHandleView.setPortraitBitmap(copy);

                                debug(logTag, "Portrait");

                            }
                        }

                        // Restores the header hidden above, so the visible screen is unchanged
                        // after the capture.
                        findViewById(R.id.header).setVisibility(
                                View.VISIBLE);

                    }
                });

        // The raw value is checked for null before equalsIgnoreCase, so a missing key shows
        // nothing. showWhatsNewPopup sets the key to "false" after showing, and
        // insertSmartMeterTile sets it to "true", so the popup returns on the next create after a
        // tile is added.
        if (ContentHelper.getRawValue(this, Key.WhatsNewPopup) != null
                && ContentHelper.getRawValue(this, Key.WhatsNewPopup)
                        .equalsIgnoreCase("true"))
        {
            // Shown before the migration popup, which is posted 100 ms later.
            showWhatsNewPopup();
        }
        // Defaults to false when the property was never stored.
        loggedIn = getBooleanProperty(Values.LOGGED_IN, false);
        // Popup for Migration Changes setup plan
        migrationInfo = CommonUtils.createChatConfig(this);
        // Posts the popup after a delay only when migrationInfo says migration is required.
        showMigrationPopup(migrationInfo);

        // Watches the AccountSummary service. On SUCCESS it refreshes the home page matrix when it
        // is stale, then reviews push registration. On cancel it hides the progress indicator.
        this.accountSummaryTask = new ServiceStatusObserver(
                this,
                this.handler,
                Name.AccountSummary,
                0,
                getString(R.string.account_summary_update_progress_msg),
                false,
                new ServiceStatusObserver.ServiceStatusListener()
                {

                    @Override
                    public void onStatusChanged(final Status status)
                    {

                        switch (status)
                        {
                        case LOADING:
                            debug("",
                                    " ****** Loading account Summary ******** ");
                            break;
                        case FAIL:
                            break;
                        case SUCCESS:
                            debug("",
                                    " ****** Success account Summary ******** ");

                            debug(logTag, " Call matrix update ");

                            // GetHomePageMatrix service record; a null record skips the matrix
                            // refresh, but configurePush still runs.
                            Service service = AccountHelper.getService(
                                    MainMenuActivity.this,
                                    Name.GetHomePageMatrix);
                            if (service != null)
                            {
                                long dateMS = service.getStart();
                                // Refresh only when more than 120000 ms (2 * 60 * 1000) have
                                // passed since the matrix service last started. For example, start
                                // 100000 and now 250000 gives 150000, which is over 120000, so it
                                // refreshes. A start of 0 always refreshes.
                                boolean refresh = (System.currentTimeMillis()
                                        - dateMS > (2 * 60 * 1000));
                                if (refresh)
                                {
                                    // A start of 0 means the matrix service has never run, so its
                                    // status is recorded as LOADING before the task is created.
                                    if (service.getStart() == 0)
                                    {
                                        debug(logTag,
                                                "DATE: " + service.getStart());
                                        debug(logTag,
                                                "Static content never loaded - pre-setting flag to LOADING");
                                        AccountHelper
                                                .recordServiceStatus(
                                                        MainMenuActivity.this,
                                                        Name.GetHomePageMatrix,
                                                        Status.LOADING);
                                    }

                                    debug(logTag, "DATE: " + service.getEnd());
                                    debug(logTag,
                                            "Matrix updated more than five mins");

                                    // A new task for every refresh; assigning the field here means
                                    // the runnable below picks up whichever task was assigned
                                    // last.
                                    matrixTask = new HomePageMatrixTask(
                                            MainMenuActivity.this);
                                    // execute is posted to the UI thread, where AsyncTask expects
                                    // it to be called.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {

                                            debug(logTag,
                                                    " getMatrixAsyncTask : "
                                                            + matrixTask
                                                            + " getMatrixAsyncTask.getStatus() : "
                                                            + matrixTask.getStatus());
                                            // The null check comes after the log line above, which
                                            // already reads the task's status.
                                            if (matrixTask != null)
                                            {
                                                debug(logTag,
                                                        "getMatrixAsyncTask.getStatus(): "
                                                                + matrixTask.getStatus());
                                                // Only a PENDING task is executed. If two refreshes
                                                // queue runnables for the same task, the second sees
                                                // RUNNING or FINISHED and skips, which avoids a
                                                // second execute on one instance, something
                                                // AsyncTask refuses.
                                                if (matrixTask.getStatus() != AsyncTask.Status.RUNNING)
                                                {
                                                    if (matrixTask.getStatus() == AsyncTask.Status.PENDING)
                                                    {
                                                        matrixTask
                                                                .execute(new String[0]);

                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            // Review push registration once the account summary is in
                            configurePush();
                            break;
                        default:
                            break;
                        }
                    }

                    @Override
                    public void onCancelled()
                    {
                        // Hides the progress indicator when observation is cancelled; on the
                        // observer's other outcomes the progress indicator is left as is.
                        getStandardView().setProgressVisible(false);
                    }
                });

        debug(logTag, " Initialise Content Observer ");
        // Watches the Content service with its own status listener. Only a change in the
        // HomeMoveControl value leads to a matrix refresh.
        this.contentTask = new ServiceStatusObserver(this, this.handler,
                Name.Content, 3, null, false,
                new ServiceStatusObserver.ServiceStatusListener()
                {

                    @Override
                    public void onStatusChanged(final Status status)
                    {
                        boolean homeMoveControl;

                        switch (status)
                        {
                        case LOADING:
                            debug(logTag,
                                    " ****** Loading Content Service ******** ");
                            break;
                        case FAIL:
                            debug(logTag,
                                    " ****** Issue in Content Service ******** ");
                            break;
                        case SUCCESS:
                            debug(logTag,
                                    " ****** Success Content Service******** ");

                            // A missing HomeMoveControl value defaults to "OFF" before
                            // Formats.parseBoolean reads it.
                            String homeMoveControlText = ContentHelper.getStringValueOrDefault(
                                    MainMenuActivity.this, Key.HomeMoveControl, "OFF");
                            homeMoveControl = Formats.parseBoolean(homeMoveControlText);
                            // The refresh below runs only when this stored value differs from the
                            // current one; this listener never writes it.
                            boolean previousControlVal = getBooleanProperty(Values.HOME_MOVE_CONTROL_PREVIOUS, false);

                            // When the values match, SUCCESS does nothing else.
                            if (previousControlVal != homeMoveControl)
                            {
                                debug(logTag, " Call matrix update ");

                                Service service = AccountHelper.getService(
                                        MainMenuActivity.this,
                                        Name.GetHomePageMatrix);
                                if (service != null)
                                {
                                    long dateMS = service.getStart();
                                    // The same two-minute rule as the account summary path: more
                                    // than 120000 ms since the matrix last started, and always
                                    // when it never started.
                                    boolean refresh = (System.currentTimeMillis()
                                            - dateMS > (2 * 60 * 1000));
                                    if (refresh)
                                    {
                                        // When the matrix never started, its status is recorded as
                                        // LOADING first, as on the account summary path.
                                        if (service.getStart() == 0)
                                        {
                                            debug(logTag,
                                                    "DATE: " + service.getStart());
                                            debug(logTag,
                                                    "Static content never loaded - pre-setting flag to LOADING");
                                            AccountHelper
                                                    .recordServiceStatus(
                                                            MainMenuActivity.this,
                                                            Name.GetHomePageMatrix,
                                                            Status.LOADING);
                                        }

                                        debug(logTag, "DATE: " + service.getEnd());
                                        debug(logTag,
                                                "Matrix updated more than five mins");

                                        // A new task is assigned here too, so the two observers
                                        // share the one field and the latest assignment wins.
                                        matrixTask = new HomePageMatrixTask(
                                                MainMenuActivity.this);
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {

                                                debug(logTag,
                                                        " getMatrixAsyncTask : "
                                                                + matrixTask
                                                                + " getMatrixAsyncTask.getStatus() : "
                                                                + matrixTask.getStatus());
                                                if (matrixTask != null)
                                                {
                                                    debug(logTag,
                                                            "getMatrixAsyncTask.getStatus(): "
                                                                    + matrixTask.getStatus());
                                                    // The same PENDING-only check keeps one task
                                                    // instance from being executed twice.
                                                    if (matrixTask.getStatus() != AsyncTask.Status.RUNNING)
                                                    {
                                                        if (matrixTask.getStatus() == AsyncTask.Status.PENDING)
                                                        {
                                                            matrixTask
                                                                    .execute(new String[0]);

                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }

                    @Override
                    public void onCancelled()
                    {
                        // Mirrors the account summary observer's cancel handling.
                        getStandardView().setProgressVisible(false);
                    }
                });

        // Holds the name of the last recorded screen, compared below with "login".
        screenNameStore = new ScreenNameStore();

        // Coming back from the login screen only records the current screen
        if (screenNameStore.getScreenName(this).equalsIgnoreCase("login"))
        {
            // Recording "MainMenu" means the next create of this screen no longer matches "login"
            // and runs the login refresh.
            screenNameStore.setScreenName("MainMenu", this);

        }
        else
        {
            // Login runs only with a network; offline, the user gets an information popup and no
            // refresh is attempted.
            if (NetworkChecker
                    .isNetworkAvailable((BritishGasApplication) getApplication()))
            {
                // Logs in off the UI thread; onPostExecute then handles the forced-download,
                // customer-type and 401 errors.
                ServiceRefreshTask serviceRefreshTask = new ServiceRefreshTask(
                        lastServiceError);
                serviceRefreshTask.execute();
            }
            else
            {
                // The popup gets this activity both as its context and as an argument after the
                // message.
                PopupDialogs.showPopupWithIntent(
                        getString(R.string.info_message_dialog_title),
                        this,
                        getString(R.string.network_unavailable_error_message),
                        null, this, false);
            }
        }
    }

    /**
     * Posts PopupDialogs.showMigrationPopup 100 ms later when chatConfig is non-null and its
     * migrationRequired flag is set. It is skipped when the launch intent carries any
     * shortcut_identifier extra, because hasExtra alone fails the test. Exceptions from showing
     * the popup are logged and dropped.
     */
    private void showMigrationPopup(ChatConfig chatConfig)
    {
       // A null config shows nothing.
       if (chatConfig != null && chatConfig.migrationRequired)
        {
            // The delay moves the popup after the current lifecycle call has finished, on the
            // main-thread handler.
            this.handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    // for app shortcuts
                    if (getIntent() != null && !getIntent().hasExtra("shortcut_identifier")
                            && !getIntent().getBooleanExtra("shortcut_identifier", false))
                        try
                        {
                            PopupDialogs.showMigrationPopup(MainMenuActivity.this, MainMenuActivity.this);
                        }
                        catch (Exception e)
                        {
                            // Only the message is logged; the popup is simply not shown.
                            error(logTag, "Exception occurred at show migration popup method is " + e.getMessage());
                            return;

                        }
                }
            }, 100);
        }
    }

    /** Update the badges on the first tiles */
    private void refreshTileBadges()
    {
        // Collects the insurance account ids that have a bookable proposition; the count of these
        // becomes the book-an-engineer tile's order.
        List<Integer> bookable = new ArrayList<Integer>();
        List<Integer> insurances = AccountHelper.getInsuranceAccountIds(this);
        for (Integer prop : insurances)
        {
            // Check account is still in your account list before exposing
            // the booking icon
            if (BookingHelper.hasBookableProposition(this, prop))
            {
                bookable.add(prop);
            }
        }

        // A position of 0 or below is excluded by the check that follows, as is an empty bookable
        // list; in those cases only the smartMeterAdded flag is cleared.
        int propTilePos = AccountHelper.getTilePosition(this,
                getString(R.string.book_an_engineer_tile_id));
        if (bookable.size() > 0 && propTilePos > 0)
        {
            // The bound is checked against the table position; when smartMeterAdded is set, the
            // read below takes the index after it.
            if (propTilePos < ModuleManager.getInstance(this, false).getModules().size())
            {
                ModuleTile temp;

                if (!smartMeterAdded)
                {

                    temp = ModuleManager.getInstance(this, false).getModules().get(propTilePos);
                }
				else
                {
                    // While the tile that insertSmartMeterTile added stands at index 1, the
                    // book-an-engineer tile is read one index further on.
                    List<ModuleTile> tiles = ModuleManager.getInstance(this, false).getModules();
                    temp = tiles.get(propTilePos + 1);
                }
                // The order takes the number of bookable accounts. For example, with three
                // insurance accounts of which two are bookable, the order is 2.
                temp.setOrder(bookable.size());
            }
            // Alerts are reset and initialised again only when at least one account is bookable
            // and the tile position is above 0.
            ASVNotificationReciever.resetAlerts();
            ASVNotificationReciever.initializeAlerts();
        }
        // Cleared on every call: a matrix load rebuilds the module list without the added tile,
        // and the next start sets the flag again while the list holds it.
        smartMeterAdded = false;
    }

    /**
     * Removes the tile at the "NCTR" table position from the module list, but only when that
     * position is in range and the tile opens NECTAR_SUMMARY. It then renumbers the remaining
     * tiles with ids from 1 and clears their order.
     */
    private void removeNctrTile()
    {
        // A negative position means the table has no such tile, and nothing changes.
        int nctrTilePos = AccountHelper.getTilePosition(this, "NCTR");

        if ((nctrTilePos >= 0)
                && nctrTilePos < ModuleManager.getInstance(this, false).getModules().size())
        {
            // The tile at the table position is only a candidate; the activity check below decides
            // whether it goes.
            ModuleTile nctrTile = ModuleManager.getInstance(this, false).getModules().
                    get(nctrTilePos);

            // Only the Nectar tile goes: the tiles that move into its place on later starts stay
            if (NECTAR_SUMMARY.equals(nctrTile.getActivityFQN())
                    && ModuleManager.getInstance(this, false).getModules().remove(nctrTile))
            {
                // Ids follow list positions from 1 after the removal. For example, [A, B, N, C]
                // becomes [A, B, C] with ids 1, 2, 3, and every order is reset to 0.
                List<ModuleTile> tileList = ModuleManager.getInstance(this, false).getModules();
                for (int i = 0; i < tileList.size(); i++)
                {
                    ModuleTile moduleTile = tileList.get(i);
                    moduleTile.setId(i + 1);
                    tileList.get(i).setOrder(0);
                }

            }
        }

    }

    /**
     * Adds the smart meter booking tile at index 1, but only when no SMB tile exists (in the table
     * or, added on an earlier start, in the module list) and the meter read tile index is inside the
     * module list.
     */
    private void insertSmartMeterTile()
    {
        // A negative position means the table has no SMB entry; the loop below can still find a
        // tile added on an earlier start.
        int sMeterTilePos = AccountHelper.getTilePosition(this, "SMB");
        // The tile added on an earlier start of this screen is held in the module list only, and
        // still moves the tiles after it one place on
        for (ModuleTile tile : ModuleManager.getInstance(this, false).getModules())
        {
            // Tiles are matched by the activity they open, because the added tile exists only in
            // the module list.
            if (SMART_METER_PICKER.equals(tile.getActivityFQN()))
            {
                // True only when the table lacks SMB but the list holds the added tile, meaning
                // the book-an-engineer tile has moved one place on. The tile's id then replaces
                // the position, which keeps the insert below from running again.
                smartMeterAdded = sMeterTilePos < 0;
                sMeterTilePos = tile.getId();
            }
        }
        // Insertion also needs the meter read tile position inside the module list; otherwise the
        // list is left unchanged.
        int meterTilePos = AccountHelper.getTilePosition(this, getString(R.string.submit_meter_read_tile_id));

        if ((sMeterTilePos < 0) &&
                (meterTilePos >= 0 && meterTilePos < ModuleManager.getInstance(this, false).getModules().size()))
        {

            List<ModuleTile> tiles = ModuleManager.getInstance(this, false).getModules();
            // Iterating through global tiles and assigning index values
            for (int i = 1; i < tiles.size(); i++)
            {
                // The insert happens at i == 1 and grows the list. Because the bound reads
                // tiles.size() on every pass, the loop also reaches the tile pushed to the end.
                if (i == 1)
                {
                    ModuleTile smartMeterTile =
                            new ModuleTile(
                                    "Book\nsmart meter",
                                    "com.lantenex.android.britishgas.smartmeterbooking.SmartMeterBookingEnergyAccountPicker",
                                    "module_smart_meter_booking.png",
                                    "module_smart_meter_booking.png",
                                    "com.lantenex.android.britishgas.smartmeterbooking.SmartMeterBookingEnergyAccountPicker",
                                    "SMB"
                            );

                    // Shifts each tile from index 1 onward one place. For example, [A, B, C]
                    // becomes [A, S, B, C]; then B gets id 3 and C gets id 4, while A and S keep
                    // their ids.
                    tiles.add(i, smartMeterTile);
                }
                else
                {
                    // Ids match position plus one for every tile after the inserted one.
                    tiles.get(i).setId(i + 1);
                }
                // Every tile from index 1 onward, the new one included, has its order cleared;
                // refreshTileBadges may then set the book-an-engineer order again.
                tiles.get(i).setOrder(0);
            }
            // Tells refreshTileBadges, which runs next in onStartActivity, to read the
            // book-an-engineer tile one index further on.
            smartMeterAdded = true;
            // Makes the what's-new popup show on the next create of this screen.
            ContentHelper.putValue(this, ContentHelper.Key.WhatsNewPopup, "true");
        }
    }

    @Override
    protected final void onStartActivity()
    {
        // Base start runs before the shortcut handling and the tile edits.
        super.onStartActivity();

        // For app shortcuts
        if (getIntent().hasExtra("shortcut_identifier")
                && getIntent().getBooleanExtra("shortcut_identifier", false))
        {
            // Stays null for topics outside 1 to 8, including the default 0 when the extra is
            // missing; then nothing is launched, but the extras are kept.
            Intent intent = null;
            // Topics 1 to 8 each choose one target screen; the extra is read again for each
            // comparison.
            if (getIntent().getIntExtra("shortcut_topic", 0) == 1)
            {
                intent = new Intent(getBaseContext(), ContactUsActivity.class);
            }
            // Open emergency activity
            else if (getIntent().getIntExtra("shortcut_topic", 0) == 2)
            {
                intent = new Intent(getBaseContext(), EmergencyActivity.class);
            }
            // Open help activity
            else if (getIntent().getIntExtra("shortcut_topic", 0) == 3)
            {
                intent = new Intent(getBaseContext(), HelpActivity.class);
            }
            // Open explore app activity
            else if (getIntent().getIntExtra("shortcut_topic", 0) == 4)
            {
                intent = new Intent(getBaseContext(), ExploreAppActivity.class);
            }
            // submit meter read activity
            else if (getIntent().getIntExtra("shortcut_topic", 0) == 5)
            {
                intent = new Intent(getBaseContext(), MeterReadEnergyAccountPicker.class);
            }
            // topup activity
            else if (getIntent().getIntExtra("shortcut_topic", 0) == 6)
            {
                intent = new Intent(getBaseContext(), PrepayAccountPickerActivity.class);
            }
            // account summary activity
            else if (getIntent().getIntExtra("shortcut_topic", 0) == 7)
            {
                intent = new Intent(getBaseContext(), AccountSummaryEnergyAccountPicker.class);
            }
            // insurance repair activity
            else if (getIntent().getIntExtra("shortcut_topic", 0) == 8)
            {
                intent = new Intent(getBaseContext(), InsuranceRepairAccountPickerActivity.class);
            }

            // When logged in with a migration required, showMigrationPopup is called instead of
            // launching the target, and the shortcut extras stay on the intent.
            if (loggedIn && migrationInfo != null && migrationInfo.migrationRequired)
            {
                showMigrationPopup(migrationInfo);
            }
            else
            {
                if (intent != null)
                {
                    // Marks the target screen as opened from a shortcut rather than from a login
                    // tile.
                    intent.putExtra("login_page_tile_identifier", false);
                    intent.putExtra("shortcut_identifier", true);

                    startActivity(intent);
                    // The extras are removed after the launch, so a later start of this screen
                    // with the same intent does not open the target again.
                    getIntent().removeExtra("shortcut_identifier");
                    getIntent().removeExtra("shortcut_topic");
                }
            }
        }


        // Sent with the service intent below so the summary service knows which customer to load.
        String ucrn = AccountHelper.getResidentialUcrn(this);
        // The home screen name is passed as both of the tracker's page arguments.
        OmnitureTracker.trackPage(this, getString(R.string.home_screen),
                getString(R.string.home_screen));
        // Started only when isStale reports that the service's start time is old; the record is
        // used without a null check.
        Service nectarService=(AccountHelper.getService(this, Name.NectarGetLoyality));
        if (DateUtils.isStale(nectarService.getStart()))
        {
            // Starts the summary service with an explicit action string and the ucrn extra.
            Intent nectarIntent = new Intent(this, NectarSummarySvcImpl.class);
            nectarIntent
                    .setAction("com.lantenex.android.britishgas.svc.NectarSummarySvc");
            nectarIntent.putExtra("ucrn",
                    ucrn);
            startService(nectarIntent);
        }
        // Looked up on every start, and the touch listener and adapter are set again each time.
        this.iconGrid = (GridView) findViewById(R.id.icons);
        // Touching the grid clears the overlay
        this.iconGrid.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View view, final MotionEvent event)
            {
                // Ensure hidden overlay is removed
                return OverlayHelper.clearOverlay(MainMenuActivity.this);
            }
        });
        // The current adapter is reused here; only onMatrixLoaded creates a new one.
        this.iconGrid.setAdapter(this.adapter);

        // Make sure the meter read tile is labelled as a meter reading tile
        final int TileIndexSM = AccountHelper.getTilePosition(this, getString(R.string.submit_meter_read_tile_id));

        // Skipped when the meter read position is missing or outside the module list.
        if (TileIndexSM >= 0 && TileIndexSM < ModuleManager.getInstance(this, false).getModules().size())
        {
            // The tile at the table position may be the smart meter tile added on an earlier
            // start, so it is checked below.
            ModuleTile moduleTile = ModuleManager.getInstance(this, false).getModules().get(TileIndexSM);
            // The smart meter tile put in front of it on an earlier start moved it one place on
            if (SMART_METER_PICKER.equals(moduleTile.getActivityFQN()) && TileIndexSM + 1 < ModuleManager.getInstance(this, false).getModules().size())
            {
                // Read only when a next tile exists; otherwise the smart meter tile itself would
                // be checked and renamed.
                moduleTile = ModuleManager.getInstance(this, false).getModules().get(TileIndexSM + 1);
            }
            // The match is case-sensitive, so only a name already containing "reading" is kept.
            if(!moduleTile.getName().contains("reading"))

            {
                // The new name keeps a line break between its two words, as the added smart meter
                // tile's name does.
                moduleTile.setName("Submit\nmeter reading");
            }
        }

        // Runs before the insert because it renumbers ids from 1; the insert then renumbers from
        // index 2 onward, and badge refresh last reads the smartMeterAdded flag the insert set.
        removeNctrTile();

        insertSmartMeterTile();

        // Must follow insertSmartMeterTile, since it reads and then clears smartMeterAdded.
        refreshTileBadges();
        // A stale account summary clears the database and syncs again for every residential ucrn;
        // a missing record does nothing.
        final Service service = AccountHelper.getService(this, Name.AccountSummary);
        if (service != null && DateUtils.isStale(service.getStart()))
        {
            AccountSummaryLauncher.startClearDatabaseSync(this,
                    AccountHelper.getResidentialUcrns(this));
        }

        // Restart message of the day check
        MessageOfTheDayChecker.checkAndStart(this);

        // Staleness here is judged on the end time with isContentStale, unlike the start-time
        // checks above.
        final Service contentService = AccountHelper.getService(this, Name.Content);
        if (contentService != null && DateUtils.isContentStale(contentService.getEnd()))
        {
            // An end of 0 means content never finished loading, so its status is set to LOADING
            // before the head check starts.
            if (contentService.getEnd() == 0)
            {
                debug(logTag, "DATE: " + contentService.getEnd());
                debug(logTag,
                        "Static content never loaded - pre-setting flag to LOADING");
                AccountHelper
                        .recordServiceStatus(
                                MainMenuActivity.this,
                                Name.Content,
                                Status.LOADING);
            }

            debug(logTag, "Checking Static Content is Current Version");
            // Starts the content head service with its action string.
            Intent intent = new Intent(this, ContentHeadSvcImpl.class);
            intent.setAction("com.lantenex.android.britishgas.svc.ContentHeadSvc");
            startService(intent);
        }
        else
        {
            debug(logTag, "Static content is fresh");
        }
    }

    /**
     * Shows the what's-new popup titled with the installed version name and the Text field of each
     * JSON point. It then sets WhatsNewPopup to "false" so the popup shows only once per "true".
     * With no points nothing is shown and the flag stays as it is.
     */
    private void showWhatsNewPopup()
    {
        // Used in the title only when the package lookup below fails.
        String versionName = "4.15";
        PackageInfo pInfo = null;

        try
        {
            // Looks up this app's own package; on NameNotFoundException the fallback name is kept.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        if (pInfo != null)
        {
            versionName = pInfo.versionName;
        }

        // Read with an empty default, so a missing key leads to no popup.
        String points = ContentHelper.getStringValueOrDefault(
                MainMenuActivity.this,
                ContentHelper.Key.WhatsNewPopupPoints, "");
        // An empty string skips the popup and leaves WhatsNewPopup unchanged.
        if (points != null && points.length() > 0)
        {
            List<String> pointList = null;

            try
            {

                // Text that is not a JSON array leaves pointList null, and the popup is still
                // shown with a null list.
                JSONArray pointsArray = new JSONArray(points);

                if (pointsArray.length() > 0)
                {
                    pointList = new ArrayList<String>();

                    try
                    {
                        // Points are read in array order until an item fails. For example,
                        // [{"Text":"A"},{"Text":"B"}] gives ["A","B"], while [{"Text":"A"},{}]
                        // stops at the second item and gives ["A"].
                        for (int i = 0; i < pointsArray.length(); i++)
                        {
                            String point = pointsArray.getJSONObject(i)
                                    .getString("Text");
                            pointList.add(point);
                        }
                    }
                    catch (JSONException formatError)
                    {
                    }
                }
            }
            catch (JSONException jsonError)
            {
            }

            // The title joins the fixed prefix with versionName; for example, "4.15" gives "What's
            // new in Version 4.15".
            PopupDialogs.showWhatsNew(
                    "What's new in Version " + versionName,
                    this, pointList);

            // Cleared after showing so the next create does not repeat the popup until something
            // sets the key to "true" again.
            if (ContentHelper.getRawValue(this, Key.WhatsNewPopup) != null
                    && ContentHelper.getRawValue(this, Key.WhatsNewPopup)
                            .equalsIgnoreCase("true"))
            {
                ContentHelper.putValue(this, Key.WhatsNewPopup, "false");
            }

        }
    }

    /**
     * Calls made through this two-argument form clear the overlay before the base launch.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Ensure hidden overlay is removed before the next screen loads
        OverlayHelper.clearOverlay(this);
        // Launches with the given request code once the overlay is gone.
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Back first clears an overlay; only when nothing was cleared does the base handling run.
     */
    @Override
    public void onBackPressed()
    {
        // Allow the back press to clear the overlay and not shut the app
        if (!OverlayHelper.clearOverlay(this))
        {
            super.onBackPressed();
        }
    }

    /**
     * Clears the overlay; the view argument is not read.
     */
    public void close(View view)
    {
        // Close handler for the menu overlay
        OverlayHelper.clearOverlay(this);
    }

    /**
     * Only Buttons are handled; the number to call is the button's own text. With telephony, a
     * confirmation popup receives the call intent. Without it, Marshmallow and later show the call
     * permission popup, and earlier versions show a plain "call not available" popup.
     */
    public void dial(View view)
    {
        if (view instanceof Button)
        {
            // Check the device can make calls
            if (CommonUtils.hasTelephony(this))
            {
                String phoneNumber = ((Button) view).getText().toString();
                // The text is prefixed as is; for example, "12345" becomes "tel:12345".
                Uri uri = Uri.parse("tel:" + phoneNumber);
                // ACTION_CALL places the call directly and needs the call permission; the intent
                // is handed to the popup rather than started here.
                final Intent intent = new Intent(Intent.ACTION_CALL,
                        uri);
                PopupDialogs
                        .showCallPopup(this, getString(R.string.app_name),
                                getString(R.string.make_call), phoneNumber,
                                intent);
            }
            else
            {
                if (!CommonUtils.isPreMarshmallow())
                {
                    PopupDialogs.showPermissionPopup(
                            getString(R.string.permission_info_overlay_title),this,
                            getString(R.string.permission_info_overlay_message_call));
                }
                else
                    PopupDialogs.showSimplePopup(this, getString(R.string.contact_us_message_details_title),
                            getString(R.string.call_not_available),
                            getString(R.string.popup_ok_button)
                    );

            }
        }
    }

    /**
     * Pausing reviews push registration and registers both observers, so status changes are
     * received while another screen is in front.
     */
    @SuppressLint("NewApi")
	@Override
    protected final void onPauseActivity()
    {
        super.onPauseActivity();

        // Runs on every pause; updatePushProfile itself skips the update when the last one is not
        // stale.
        configurePush();

        if (this.accountSummaryTask != null)
        {
            this.accountSummaryTask.register();
        }
        if (this.contentTask != null)
        {
            this.contentTask.register();
        }

    }

    /**
     * Resuming unregisters both observers, undoing the registration made on pause.
     */
    @Override
    protected final void onResumeActivity()
    {

        super.onResumeActivity();
        if (this.accountSummaryTask != null)
        {
            this.accountSummaryTask.unregister();
        }
        if (this.contentTask != null)
        {
            this.contentTask.unregister();
        }

    }

    /**
     * Called when the matrix finishes loading: badges are recalculated first. The adapter is
     * replaced only when IS_MATRIX_CHANGED is true, which needs iconGrid from onStartActivity.
     */
    @Override
    public final void onMatrixLoaded()
    {
        // Runs before the adapter swap, so the new adapter reads the updated order.
        refreshTileBadges();

        debug(logTag,
                " IS MATRIX CHANGED : "
                        + getBooleanProperty(
                                Cursors.Properties.Values.IS_MATRIX_CHANGED, false));
        if (getBooleanProperty(Cursors.Properties.Values.IS_MATRIX_CHANGED, false))
        {

            this.adapter = new TileAdapter(this);
            iconGrid.setAdapter(this.adapter);
        }

    }

    /**
     * Registers with the push SDK when IS_REGISTERED_FOR_PUSH is false. Otherwise it updates the
     * push profile, which the registration callback also does right after a successful register.
     */
    final void configurePush()
    {

        if (!getBooleanProperty(Cursors.Properties.Values.IS_REGISTERED_FOR_PUSH, false))
        {
            debug(logTag, " Configure Push - Request to register ");
            integratePushSdk();
        }
        else
        {
            debug(logTag, " Configure Push - Request to update push profile ");
            updatePushProfile();
        }
    }

    /**
     * Sends the push tags only when the last PushUpdateProfileService end is stale, recording
     * LOADING first when it never ended. The tags are pushnotify "1", smsenabled "0" and one
     * accountNumber key for each account that has a number.
     */
    private void updatePushProfile()
    {
        final Service pushUpdateSvc = AccountHelper.getService(
                MainMenuActivity.this,
                Name.PushUpdateProfileService);
        if (pushUpdateSvc != null && DateUtils.isStale(pushUpdateSvc.getEnd()))
        {
            debug(logTag, " Update Push profile ");
            if (pushUpdateSvc.getEnd() == 0)
            {
                debug(logTag,
                        "Push last request DATE: " + pushUpdateSvc.getEnd());
                AccountHelper.recordServiceStatus(MainMenuActivity.this,
                        Service.Name.PushUpdateProfileService, Status.LOADING);
            }
            // Holds the push tags sent to updateTags.
            Hashtable<String, String> userInfo = new Hashtable<String, String>();
            userInfo.put("pushnotify", "1");
            userInfo.put("smsenabled", "0");
            List<Integer> residentialAccounts = AccountHelper.getAllAccountIds(MainMenuActivity.this);

            // Keys follow each account's position in the list, so an account with no number leaves
            // a gap. For accounts [11, 12, 13] where 12 has no number, only accountNumber0
            // and accountNumber2 are set.
            for (int i=0; i<residentialAccounts.size(); i++)
            {
                String accountNumber;
                accountNumber = AccountHelper
                        .getAccountNumber(MainMenuActivity.this, residentialAccounts.get(i));
                // Hashtable rejects null values, so accounts without an account number are skipped.
                if (accountNumber != null)
                {
                    userInfo.put("accountNumber" + i, accountNumber);
                }
            }

            // userInfo.size() counts the two flag keys as well. For three numbered accounts the
            // size is 5, so indices 0 to 4 are logged and the last two print null.
            for (int i = 0; i < userInfo.size(); i++)
            {
                debug(
                        logTag,
                        " NotifyItems: "
                                + userInfo.get("accountNumber" + i));

            }

            // Created lazily when the profile is updated without a prior registration in this
            // screen's life.
            if (pushManager == null)
            {
                initPushManager();
            }

            // The outcome comes back through the callback as result code 0.
            pushManager.updateTags(this, userInfo);
        }
        else
        {
            debug(logTag, "Push profile is already update");
        }
    }

    /**
     * Builds a new PushRegistrar. Its callback treats result code 1 as the register outcome,
     * setting IS_REGISTERED_FOR_PUSH and updating the profile on success. It treats result code 0
     * as the profile update outcome, recording SUCCESS or FAIL for PushUpdateProfileService.
     */
    private void initPushManager()
    {
        // take a copy of the context
        final Context me = this;
        // Integration with push channel
        pushManager = new com.galbevel.push.PushRegistrar(this, new com.galbevel.callback.ResultCallback()
        {
            @Override
            public void onSuccess(int resultCode, Object response)
            {
                if (resultCode == 1)
                {
                    debug(logTag, " Integration Request successfull ");
                    // Stored before updatePushProfile, so the next configurePush takes the update
                    // path.
                    setBooleanProperty(Values.IS_REGISTERED_FOR_PUSH, true);
                    updatePushProfile();
                }
                if (resultCode == 0)
                {
                    debug(logTag, " Update Push profile Request successfull ");
                    AccountHelper.recordServiceStatus(me,
                            Service.Name.PushUpdateProfileService,
                            Status.SUCCESS);
                }
            }

            @Override
            public void onFailure(int resultCode, Object response)
            {
                if (resultCode == 1)
                {
                    debug(logTag, " Integration Request failed ");
                    // Cleared so the next configurePush tries registering again.
                    setBooleanProperty(Values.IS_REGISTERED_FOR_PUSH, false);
                }
                if (resultCode == 0)
                {
                    debug(logTag, " Update Push profile Request fail ");
                    AccountHelper.recordServiceStatus(me,
                            Service.Name.PushUpdateProfileService,
                            Status.FAIL);
                }
            }
        });
    }

    /**
     * Creates a registrar, switches it to its sandbox mode, then registers with integrationId and
     * senderId. The registrar must exist before either call.
     */
    private void integratePushSdk()
    {
        debug(logTag, " Integrate Push Sdk ");
        initPushManager();
        pushManager.enableSandbox();
        pushManager.register(integrationId, senderId);
    }

    @Override
    protected void onDestroy()
    {
        // The base teardown runs first, then the push registrar and both observers are released.
        super.onDestroy();

        if (this.pushManager != null)
        {
            this.pushManager.unregister(this);
        }
        // The status observers that the last pause registered go with the screen.
        if (this.accountSummaryTask != null)
        {
            this.accountSummaryTask.unregister();
        }
        if (this.contentTask != null)
        {
            this.contentTask.unregister();
        }

    }

    /**
     * Refreshing this screen closes it.
     */
    @Override
    public final void refresh()
    {

        finish();

    }

    /**
     * Logs in on a background thread and reacts on the UI thread: error -1701 opens a
     * forced-download dialog, the customer-type message shows a popup and logs out, and 401
     * retries with a new task. Any other outcome, including success, does nothing.
     */
    final class ServiceRefreshTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Set to the constructor argument, then replaced by any ServiceException from login;
         * onPostExecute checks only this field.
         */
        ServiceException serviceException;
        Exception exception;

        @Override
        protected final void onPreExecute()
        {
            super.onPreExecute();

        }

        /**
         * Takes the error to start from; a non-null value here reaches onPostExecute even when
         * login succeeds.
         */
        public ServiceRefreshTask(final ServiceException serviceException)
        {
            this.serviceException = serviceException;
            this.exception = exception;

        }

        @Override
        protected final String doInBackground(final Void... params)
        {
            // The result is always null; the outcome lives in the exception fields.
            return fetchData();
        }

        /**
         * Log in on the remote server.
         * 
         * @return Always null.
         */
        private String fetchData()
        {
            try
            {
                serviceInvoker.login();
            }
            catch (ServiceException se)
            {
                // Stored for onPostExecute, which reads it on the UI thread after doInBackground
                // returns.
                this.serviceException = se;
                // The stack trace is printed only in test builds.
                if (BritishGasApplication.isTesting())
                {
                    se.printStackTrace();
                }
                return null;
            }
            catch (Exception e)
            {
                // Other failures are kept in exception.
                this.exception = e;
                return null;
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final String returnCode)
        {
            super.onPostExecute(returnCode);

            // With no service error the task ends without any UI change.
            if (serviceException != null)
            {
                // The -1701 dialog cannot be cancelled; its Download and Cancel buttons both log
                // out, clear LOGGED_IN and IS_REGISTERED_FOR_PUSH, and close the screen, and its
                // OK button is hidden.
                if (serviceException.getErrorCode() == -1701)
                {
                    forceDownloadDialog = new Dialog(MainMenuActivity.this, R.style.Theme_Popup);
                    forceDownloadDialog.setContentView(R.layout.custom_popup);
                    forceDownloadDialog.setCancelable(false);

                    // The window and its attributes are checked before the transition animation is
                    // set.
                    if (forceDownloadDialog.getWindow() != null && forceDownloadDialog.getWindow().getAttributes() != null)
                    {
                        forceDownloadDialog.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
                    }
                    TextView message = (TextView) forceDownloadDialog.findViewById(R.id.content);
                    // The server's message becomes the dialog body; the title comes from
                    // resources.
                    message.setText(serviceException.getMessage());
                    TextView title = (TextView) forceDownloadDialog.findViewById(R.id.title);
                    title.setText(getResources().getString(R.string.force_download_title));
                    Button buttonYes = (Button) forceDownloadDialog.findViewById(R.id.call);
                    buttonYes.setText(getResources().getString(R.string.force_download_dialog_button_download));
                    buttonYes.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            forceDownloadDialog.dismiss();

                            // Open the store page to download the update
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getResources().getString(R.string.appStoreUrl)));
                            // NEW_TASK lets the store page open in a task of its own.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            // The store page is started before logout and finish, so it opens even
                            // though this screen is closing.
                            logout();
                            setBooleanProperty(Values.LOGGED_IN, false);
                            setBooleanProperty(Values.IS_REGISTERED_FOR_PUSH, false);
                            MainMenuActivity.this.finish();
                        }
                    });

                    Button buttonCancel = (Button) forceDownloadDialog.findViewById(R.id.cancel);
                    // Unlike the other labels, this text comes from a literal rather than
                    // resources.
                    buttonCancel.setText("Cancel");
                    buttonCancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            forceDownloadDialog.dismiss();

                            setBooleanProperty(Values.LOGGED_IN, false);
                            setBooleanProperty(Values.IS_REGISTERED_FOR_PUSH, false);
                            logout();
                            MainMenuActivity.this.finish();
                        }
                    });
                    Button ok = (Button) forceDownloadDialog.findViewById(R.id.ok);
                    ok.setVisibility(View.GONE);
                    forceDownloadDialog.show();
                }
                else if (serviceException.getMessage() != null && serviceException.getMessage().equalsIgnoreCase(getString(R.string.error_customer_type)))
                {
                    // Shows the customer-type message as it came from the server, then logs out.
                    PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
                            MainMenuActivity.this,
                            serviceException.getMessage(), null,
                            MainMenuActivity.this, false);
                    logout();
                }
                else if (serviceException.getErrorCode() == 401)
                {
                    // A 401 starts a new task, since an AsyncTask cannot run twice; offline, an
                    // information popup is shown instead.
                    if (NetworkChecker.isNetworkAvailable((BritishGasApplication) getApplication()))
                    {
                        ServiceRefreshTask serviceRefreshTask = new ServiceRefreshTask(
                                lastServiceError);
                        serviceRefreshTask.execute();
                    }
                    else
                    {
                        PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
                                MainMenuActivity.this,
                                getString(R.string.network_unavailable_error_message),
                                null,
                                MainMenuActivity.this, false);
                    }
                }
            }
        }
    }
}
