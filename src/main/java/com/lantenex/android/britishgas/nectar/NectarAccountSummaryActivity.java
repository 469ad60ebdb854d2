/*
 * Shows a loyalty account summary by chaining two bound services, then building the screen from
 * stored account rows and JSON content. onCreateActivity binds the summary service. When it
 * connects, a SummaryTask requests the summary in the background and, on success, records
 * NectarGetLoyality as SUCCESS and binds the transaction history service. When that second service
 * connects, the stored loyalty status and the account status row choose between an error popup, a
 * progress dialog, or a TransactionHistoryTask whose success starts a DataLoadTask. onResult then
 * renders the balance cells, an optional cinema offer image, a timed carousel of up to three rows
 * and a points history cell, after an info popup when a stored counter reads 0. The two
 * ServiceStatusObserver loaders follow resume and pause, and onDestroy unbinds the services and
 * cancels the carousel timer.
 */
package com.lantenex.android.britishgas.nectar;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.accounts.NectarAccountUtils;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.ContactUpdateSvc;
import com.lantenex.android.britishgas.svc.PasswordUpdateSvc;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.svc.impl.NectarSummaryBoundSvcImpl;
import com.lantenex.android.britishgas.svc.impl.NectarTransactionHistorySvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.view.BubbleTracker;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;
import com.lantenex.android.britishgas.view.cells.ViewUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultCallback, so onResult is the entry point that receives the JSON content passed
 * on to renderAccountSummary.
 */
public class NectarAccountSummaryActivity extends BritishGasBaseActivity implements ResultCallback {

    /**
     * Binder of the summary service, set in summaryConnection and cleared on disconnect;
     * SummaryTask calls requestSummary on it from a background thread, guarded only by
     * summaryBound.
     */
    private PasswordUpdateSvc summaryService;
    /**
     * Binder of the history service, set when transactionHistoryConnection connects;
     * TransactionHistoryTask calls manageTransactions on it in the background.
     */
    private ContactUpdateSvc transactionHistoryService;
    /**
     * Both observers are created inside the service connections, so they stay null until then and
     * onResumeActivity and onPauseActivity skip them.
     */
    private ServiceStatusObserver summaryLoader;
    private ServiceStatusObserver historyLoader;
    final static String LOG_TAG = NectarAccountSummaryActivity.class.getSimpleName();
    /**
     * Shared progress dialog, created only in the LOADING branch of transactionHistoryConnection
     * and dismissed by the observer listeners, so it may still be null when those listeners run.
     */
    Dialog progressDialog;
    /**
     * Results of bindService; they gate the two tasks and the unbinding in onDestroy. historyBound
     * stays false until bindHistoryService runs.
     */
    boolean summaryBound;
    boolean historyBound;
    /**
     * Reassigned in each onServiceConnected and handed to the ServiceStatusObserver built there.
     */
    private Handler handler;
    /**
     * Residential UCRN read in onCreateActivity; both connections and onResult capture it for the
     * account queries.
     */
    private String ucrn;
    /**
     * Set on the main thread by the history connection's posted runnable from column 2 of the
     * account row, or to a single space when no row is found, then passed to
     * TransactionHistoryTask.
     */
    String accountNumber;
    private View progressBar;
    private ViewGroup detailsContainer;
    private CarouselPagerAdapter adapter;
    private CustomViewPager carouselPager;
    private BubbleTracker bubbleTracker;
    private LinearLayout noTransactionLayout;
    /**
     * Carousel items built by addCarouselView, at most three; pageAdvanceTask compares currentPage
     * with its size to wrap around.
     */
    private List<CarouselItem> offers;
    /**
     * Page index for the next timer tick; pageAdvanceTask advances it and onPageSelected
     * overwrites it with whatever page is selected, including pages reached by swiping.
     */
    private int currentPage;
    /**
     * Its TimerTask runs on the timer's own background thread, so it only posts pageAdvanceTask to
     * mainHandler instead of touching the pager directly.
     */
    private Timer timer;
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity, the main thread, and runs posted page changes there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Read once in onCreateActivity with default 0 and never reassigned; onResult shows the info
     * popup only when it is 0, and renderAccountSummary stores the next value.
     */
    private int messageCount;
    /**
     * Created once in onCreateActivity; onResult fills in its texts and button and shows it, and
     * renderAccountSummary dismisses it if it is still showing.
     */
    private Dialog popupDialog;

    /**
     * JSON keys for renderAccountSummary: providerKey names the top object, cinemaOfferKey the
     * offer inside it, and the other keys name the offer's image URL, title, display flag and
     * sub-items.
     */
    private final String providerKey = "Nectar";
    private final String titleKey = "Title";
    private final String shouldDisplayKey = "shouldDisplay";
    private final String cinemaOfferKey = "VueCinemaOffer";
    private final String imageUrlKey = "ImageUrl";
    private final String subItemsKey = "SubItems";

    /**
     * Built in addCarouselView only when there is more than one offer; the timer posts it every
     * three seconds.
     */
    private Runnable pageAdvanceTask = null;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        TestLog.debug(LOG_TAG, "Bind Nectar Summary Service");
        Intent intent = new Intent(this, NectarSummaryBoundSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.NectarSummaryBoundSvc");
        intent.putExtra("ucrn", ucrn);
        summaryBound = bindService(intent, summaryConnection, Context.BIND_AUTO_CREATE);

        // addCarouselView schedules its page task on this single timer, so every carousel tick
        // runs on one background thread.
        timer = new Timer();

        setContentView(R.layout.nectar_transaction_history);
        progressBar = findViewById(R.id.progressBar);
        detailsContainer = (ViewGroup) findViewById(R.id.nectarAccountDetails);
        ucrn = AccountHelper.getResidentialUcrn(this);

        // Read only here; renderAccountSummary writes the next counter value to the properties,
        // but this field keeps the value read now for the rest of the activity's life.
        messageCount = PropertiesHelper.getIntProperty(Cursors.Properties.Values.NECTAR_INFO_MESSAGE_COUNT, 0);

        // Only the content view is set here; onResult fills the title, body and button before
        // showing it.
        popupDialog = new Dialog(this, R.style.Theme_Popup);
        popupDialog.setContentView(R.layout.custom_popup);
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        if (summaryLoader != null) {
            summaryLoader.register();
        }

        if (historyLoader != null) {
            historyLoader.register();
        }
    }

    @Override
    protected final void onPauseActivity() {
        super.onPauseActivity();
        if (summaryLoader != null) {
            summaryLoader.unregister();
        }
        if (historyLoader != null) {
            historyLoader.unregister();
        }
    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();
    }

    /**
     * Handles the summary service binding: stores the binder, queues a SummaryTask and creates
     * summaryLoader, whose SUCCESS status also binds the history service.
     */
    private final ServiceConnection summaryConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            summaryService = (PasswordUpdateSvc) service;
            // Connection callbacks arrive on the main thread after onCreateActivity has returned, so
            // ucrn has been assigned by the time it is captured here.
            final String ucrnValue = ucrn;
            TestLog.debug(LOG_TAG, "Nectar Service CONNECTED");
            // Posting to the standard view moves the task start to a later main-thread message
            // instead of running it inside the connection callback.
            getStandardView().post(new Runnable() {
                public void run() {
                    TestLog.debug(LOG_TAG, " ************ UCRN ********* : " + ucrnValue);

                    if (summaryBound) {
                        String progressMessage = getString(R.string.nectar_transaction_update_progress_message);
                        String getHistoryProgressMessage = getString(R.string.nectar_transaction_history_page_title);

                        // SummaryTask shows the update progress message while it requests the
                        // summary for the captured UCRN.
                        new SummaryTask(NectarAccountSummaryActivity.this, ucrnValue, progressMessage).execute();
                    }

                }
            });

            // Each connection replaces the shared handler with a new main-thread handler before
            // building its observer.
            handler = new Handler();
            ServiceStatusObserver.ServiceStatusListener listener = new ServiceStatusObserver.ServiceStatusListener() {
                @Override
                public final void onStatusChanged(final Service.Status status) {
                    switch (status) {
                    case SUCCESS:
                        bindHistoryService();
                        break;
                    case LOADING:
                        getStandardView().setProgressVisible(true);
                        break;
                    case FAIL:
                        getStandardView().setProgressVisible(false);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        break;
                    default:
                        break;
                    }
                }

                @Override
                public final void onCancelled() {
                    getStandardView().setProgressVisible(false);
                }
            };

            // Watches NectarGetLoyality, the same service name that SummaryTask records as SUCCESS
            // and that transactionHistoryConnection reads back.
            summaryLoader = new ServiceStatusObserver(NectarAccountSummaryActivity.this, handler, Service.Name.NectarGetLoyality, 0,
                    getString(R.string.nectar_transaction_update_progress_message), false, listener);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            summaryService = null;
            TestLog.debug(LOG_TAG, "Nectar Service DISCONNECTED");
        }
    };

    /**
     * Handles the history service binding; what happens next depends on the NectarGetLoyality
     * status stored through AccountHelper.
     */
    private final ServiceConnection transactionHistoryConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            transactionHistoryService = (ContactUpdateSvc) service;
            final NectarAccountSummaryActivity activity = NectarAccountSummaryActivity.this;
            TestLog.debug(LOG_TAG, "Nectar Transaction History Service CONNECTED");
            TestLog.debug(LOG_TAG, " ****** Nectar Get Loyalty Service Status ****** : "
                    + AccountHelper.getServiceStatus(activity, Service.Name.NectarGetLoyality));
            // FAIL shows the generic error popup, SUCCESS branches on the stored account status,
            // and LOADING shows a progress dialog; any other status does nothing here.
            Service.Status loyaltyStatus = AccountHelper.getServiceStatus(activity, Service.Name.NectarGetLoyality);
            if (loyaltyStatus == Service.Status.FAIL) {

                String errorMsg = activity.getResources().getString(R.string.error_failed_to_get_nectar_points_history);

                OmnitureTracker.trackDetailed(activity, activity.getResources().getString(R.string.nectar_summary_screen),
                        activity.getResources().getString(R.string.nectar_summary_area), errorMsg);

                PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, errorMsg, null, activity,
                        false);

            } else if (loyaltyStatus == Service.Status.SUCCESS) {
                final String ucrnValue = activity.ucrn;

                // This cursor serves only the status switch and the status texts; it is closed
                // after the switch whether or not a row was found.
                Cursor c = NectarAccountUtils.queryNectarAccount(activity, ucrnValue);
                if (c.moveToFirst()) {
                    Cursors.NectarAccountSummary.NectarAccountStatus status = NectarAccountUtils.getNectarStatus(c);

                    // The four active and pre-registration variants, including those whose history
                    // load failed, go on to fetch transactions; the other named statuses end in a
                    // popup and set RESULT_RETURN_HOME.
                    switch (status) {
                    case ACTIVE:
                    case PRE_REGISTRATION:
                    case ACTIVE_TRANSACTION_HISTORY_FAIL:
                    case PRE_REGISTRATION_TRANSACTION_HISTORY_FAIL:
                        TestLog.debug(LOG_TAG, " ****** Called active scenarios ****** ");

                        // The runnable queries the account again instead of reusing c, because c
                        // is closed at the end of this callback before the posted runnable runs.
                        activity.getStandardView().post(new Runnable() {
                            @Override
                            public void run() {
                                TestLog.debug(LOG_TAG, " ************ UCRN ********* : " + ucrnValue);
                                Cursor c = NectarAccountUtils.queryNectarAccount(activity, ucrnValue);
                                // Without a row the account number stays a single space and is
                                // still passed to TransactionHistoryTask.
                                String accountNumber = " ";
                                if (c != null) {
                                    if (c.moveToFirst()) {
                                        accountNumber = c.getString(2);
                                    }
                                    c.close();
                                }
                                activity.accountNumber = accountNumber;
                                if (historyBound) {
                                    new TransactionHistoryTask(activity, activity.accountNumber, ucrnValue,
                                            getString(R.string.nectar_transaction_history_update_progress_message)).execute();
                                }
                            }
                        });
                        break;
                    // No membership tracks its own page, sets RESULT_RETURN_HOME and shows the
                    // link popup instead of the error popup.
                    case NO_MEMBERSHIP:

                        String nectarNoMembershipErrorMsg = getString(R.string.error_nectar_no_membership);
                        String noMembershipPageTitle = getString(R.string.nectar_summary_area);

                        OmnitureTracker.trackPage(activity, getString(R.string.nectar_summary_screen_no_membership), noMembershipPageTitle);
                        activity.setResult(RESULT_RETURN_HOME);

                        PopupDialogs.showLinkPopup(getString(R.string.nectar_no_membership_title), activity, nectarNoMembershipErrorMsg,
                                activity);
                        break;
                    // CLOSED, ARCHIEVED, FROZEN and FAIL show the status text read from the row
                    // under the generic error title through showErrorPopup; SUSPENDED uses the
                    // information title instead.
                    case CLOSED:

                        String nectarStatus = NectarAccountUtils.readNectarStatusText(activity, c);
                        String nectarClosedPageTitle = getString(R.string.nectar_summary_area);

                        showErrorPopup(nectarStatus, getString(R.string.nectar_summary_screen_error_closed), nectarClosedPageTitle);

                        break;
                    case SUSPENDED:

                        nectarStatus = NectarAccountUtils.readNectarStatusText(activity, c);
                        String nectarSuspendedPageTitle = getString(R.string.nectar_summary_area);
                        String title = getString(R.string.popup_british_gas_title_information);
                        String screen = getString(R.string.nectar_summary_screen_error_suspended);

                        showErrorDialog(title, nectarStatus, screen, nectarSuspendedPageTitle);

                        break;
                    case ARCHIEVED:

                        String nectarArchievedStatus = NectarAccountUtils.readNectarStatusText(activity, c);
                        String nectarArchievedPageTitle = getString(R.string.nectar_summary_area);

                        showErrorPopup(nectarArchievedStatus, getString(R.string.nectar_summary_screen_error_archived),
                                nectarArchievedPageTitle);
                        break;
                    case FROZEN:

                        String nectarFrozenStatus = NectarAccountUtils.readNectarStatusText(activity, c);
                        String nectarFrozenPageTitle = getString(R.string.nectar_summary_area);

                        showErrorPopup(nectarFrozenStatus, getString(R.string.nectar_summary_screen_error_frozen), nectarFrozenPageTitle);
                        break;
                    case FAIL:

                        String nectarFailStatus = NectarAccountUtils.readNectarStatusText(activity, c);
                        String nectarFailPageTitle = getString(R.string.nectar_summary_area);

                        showErrorPopup(nectarFailStatus, getString(R.string.nectar_summary_screen_error_fail), nectarFailPageTitle);
                        break;
                    default:
                        break;
                    }
                }
                c.close();

            } else if (loyaltyStatus == Service.Status.LOADING) {
                TestLog.debug(LOG_TAG, " ****** Nectar Loyalty Service Status is LOADING so show Progress Dialog ****** ");
                // Stored in the activity field so the observer listeners can dismiss it once the
                // loyalty status changes.
                activity.progressDialog = new Dialog(activity, R.style.Theme_Popup);
                activity.progressDialog.setContentView(R.layout.custom_progress_bar);
                TextView title = (TextView) activity.progressDialog.findViewById(R.id.title);
                // Touches outside do not cancel it, but a back press does, and the cancel listener
                // then finishes the activity.
                progressDialog.setCanceledOnTouchOutside(false);
                title.setText(activity.getString(R.string.nectar_transaction_history_update_progress_message));
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.progressDialog.cancel();
                        activity.finish();
                    }
                });
                progressDialog.show();
            }

            // historyLoader watches the same NectarGetLoyality name as summaryLoader, but its
            // listener only drives the progress UI and never rebinds.
            handler = new Handler();
            ServiceStatusObserver.ServiceStatusListener listener = new ServiceStatusObserver.ServiceStatusListener() {

                @Override
                public final void onStatusChanged(final Service.Status status) {
                    // SUCCESS and FAIL both hide progress and dismiss the dialog; only LOADING
                    // shows the indicator.
                    switch (status) {
                    case SUCCESS:
                        getStandardView().setProgressVisible(false);
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        break;
                    case LOADING:
                        getStandardView().setProgressVisible(true);
                        break;
                    case FAIL:
                        getStandardView().setProgressVisible(false);
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        break;
                    default:
                        break;
                    }
                }

                @Override
                public final void onCancelled() {
                    getStandardView().setProgressVisible(false);
                }
            };

            historyLoader = new ServiceStatusObserver(activity, handler, Service.Name.NectarGetLoyality, 0,
                    getString(R.string.nectar_transaction_history_update_progress_message), false, listener);

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            transactionHistoryService = null;
            TestLog.debug(LOG_TAG, "Nectar Transaction History Service DISCONNECTED");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (summaryBound) {
            TestLog.debug(LOG_TAG, "Unbind Nectar Summary Service");
            if (summaryConnection != null && summaryBound) {
                unbindService(summaryConnection);
            }
        }

        if (historyBound) {
            TestLog.debug(LOG_TAG, "Unbind Nectar Transaction History Service");
            if (transactionHistoryConnection != null && historyBound) {
                unbindService(transactionHistoryConnection);
            }
        }
        // Cancelling the timer stops further carousel advances after the screen is destroyed.
        // onDestroy always cancels it, so it must exist from onCreateActivity.
        timer.cancel();
    }

    /**
     * Runs the summary request off the main thread and reports the outcome on it; on success it
     * records NectarGetLoyality as SUCCESS and binds the history service.
     */
    final class SummaryTask extends ProgressDialogTask<Void, Void, Void> {

        /**
         * Exceptions from doInBackground are held in these fields and read in finishProgress after
         * the background work ends; each run goes through at most one catch, so at most one of
         * them is set.
         */
        private String ucrn;
        private ServiceException serviceException;
        private Exception exception;

        public SummaryTask(Context context, String ucrnValue, String message) {
            super(context, message);
            ucrn = ucrnValue;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            TestLog.debug(LOG_TAG, "Nectar Account Summary - Async Background Service Call");
            setCancelable(false);
            try {
                // When the bind was not accepted the request is skipped, no exception is stored,
                // and finishProgress takes the success path.
                if (summaryBound) {
                    summaryService.requestSummary(ucrn, "NectarAccountSummary.json");
                }
            } catch (ServiceException se) {
                serviceException = se;
            } catch (Exception e) {
                exception = e;
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected final void finishProgress(Void result) {
            super.finishProgress(result);
            // A cancelled task shows nothing and binds nothing; the generic exception is checked
            // before the ServiceException, though both lead to the same tracked error and popup.
            if (!this.isCancelled()) {
                if (exception != null) {
                    TestLog.error(LOG_TAG, "Failed to Get Nectar Service Exception : ", exception);

                    String errorMsg = NectarAccountSummaryActivity.this.getResources().getString(R.string.error_failed_to_get_nectar_points_history);

                    OmnitureTracker.trackDetailed(NectarAccountSummaryActivity.this, NectarAccountSummaryActivity.this.getResources()
                            .getString(R.string.nectar_summary_screen), NectarAccountSummaryActivity.this.getResources().getString(R.string.nectar_summary_area),
                            errorMsg);

                    PopupDialogs.showPopupWithIntent(NectarAccountSummaryActivity.this.getString(R.string.popup_error_title_generic),
                            NectarAccountSummaryActivity.this, errorMsg, null, NectarAccountSummaryActivity.this, false);
                    // Returning here stops the chain: no status is recorded and bindHistoryService
                    // is not called.
                    return;

                } else if (serviceException != null) {
                    TestLog.error(LOG_TAG, "Failed to Get Nectar Points History ServiceException : ", serviceException);

                    String errorMsg = NectarAccountSummaryActivity.this.getResources().getString(R.string.error_failed_to_get_nectar_points_history);

                    OmnitureTracker.trackDetailed(NectarAccountSummaryActivity.this, NectarAccountSummaryActivity.this.getResources()
                            .getString(R.string.nectar_summary_screen), NectarAccountSummaryActivity.this.getResources().getString(R.string.nectar_summary_area),
                            errorMsg);

                    PopupDialogs.showPopupWithIntent(NectarAccountSummaryActivity.this.getString(R.string.popup_error_title_generic),
                            NectarAccountSummaryActivity.this, errorMsg, null, NectarAccountSummaryActivity.this, false);

                    return;
                }
                TestLog.debug(LOG_TAG, " ******* Success ******** ");

                // Record Service Result Record
                AccountHelper.recordServiceStatusWithMessage(getApplication(), Service.Name.NectarGetLoyality, Service.Status.SUCCESS, "");

                // Binding leads to transactionHistoryConnection, which reads the loyalty status
                // recorded just above.
                bindHistoryService();
            }
        }

    }

    /**
     * Fetches the transaction history for one account in the background; success tracks the
     * summary page and starts a DataLoadTask given this activity, which is also the ResultCallback
     * whose onResult renders the screen.
     */
    final class TransactionHistoryTask extends ProgressDialogTask<Void, Void, Void> {

        /**
         * Values are captured on the main thread at construction and only read in doInBackground.
         */
        private String accountNumber;
        private String ucrn;
        private ServiceException serviceException;
        private Exception exception;

        public TransactionHistoryTask(Context context, String accountNumber, String ucrn, String message) {
            super(context, message);
            this.accountNumber = accountNumber;
            this.ucrn = ucrn;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            TestLog.debug(LOG_TAG, "Nectar Account Summary - Async Background Service Call");

            setCancelable(false);
            try {

                // As in SummaryTask, an unaccepted bind skips the call and falls through to the
                // success branch.
                if (historyBound) {
                    transactionHistoryService.manageTransactions(accountNumber, ucrn);
                }
            } catch (ServiceException se) {
                serviceException = se;
            } catch (Exception e) {
                exception = e;
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected final void finishProgress(Void result) {
            super.finishProgress(result);
            // There is no early return here; the if/else chain gives the same result, with
            // tracking and data loading only when neither exception was caught.
            if (!this.isCancelled()) {
                if (exception != null) {
                    TestLog.error(LOG_TAG, "Failed to Get Nectar Points History Exception : ", exception);

                    String errorMsg = getResources().getString(R.string.error_failed_to_get_nectar_points_history);

                    OmnitureTracker.trackDetailed(NectarAccountSummaryActivity.this, getResources()
                            .getString(R.string.nectar_summary_screen), getResources().getString(R.string.nectar_summary_area),
                            errorMsg);

                    PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                            NectarAccountSummaryActivity.this, errorMsg, null, NectarAccountSummaryActivity.this, false);

                } else if (serviceException != null) {
                    TestLog.error(LOG_TAG, "Failed to Get Nectar Points History ServiceException : ", serviceException);

                    String errorMsg = getResources().getString(R.string.error_failed_to_get_nectar_points_history);

                    OmnitureTracker.trackDetailed(NectarAccountSummaryActivity.this, getResources()
                            .getString(R.string.nectar_summary_screen), getResources().getString(R.string.nectar_summary_area),
                            errorMsg);

                    PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                            NectarAccountSummaryActivity.this, errorMsg, null, NectarAccountSummaryActivity.this, false);

                } else {
                    TestLog.debug(LOG_TAG, " ******* Success ******** ");

                    OmnitureTracker.trackPage(NectarAccountSummaryActivity.this, getString(R.string.nectar_summary_screen),
                            getString(R.string.nectar_summary_area));

                    // DataLoadTask gets the progress bar found in onCreateActivity and is executed
                    // with an empty string argument.
                    DataLoadTask dataLoader = new DataLoadTask(NectarAccountSummaryActivity.this, progressBar);
                    dataLoader.execute("");
                }
            }
        }
    }

    /**
     * Can be reached from both SummaryTask.finishProgress and summaryLoader's SUCCESS status; each
     * call stores the latest bindService result in historyBound.
     */
    protected final void bindHistoryService() {
        TestLog.debug(LOG_TAG, "Bind Nectar Transaction History Service");
        Intent intent = new Intent(NectarAccountSummaryActivity.this, NectarTransactionHistorySvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.NectarTransactionHistorySvc");
        historyBound = bindService(intent, transactionHistoryConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Uses the generic error title; the SUSPENDED branch calls showErrorDialog directly with the
     * information title.
     */
    private void showErrorPopup(String nectarStatus, String screen, String nectarPageTitle) {

        String title = getString(R.string.popup_error_title_generic);

        showErrorDialog(title, nectarStatus, screen, nectarPageTitle);
    }

    /**
     * Each status popup sets RESULT_RETURN_HOME before the detailed tracking call and the popup,
     * which receives this activity twice.
     */
    private void showErrorDialog(String title, String nectarStatus, String screen, String nectarPageTitle) {
        setResult(RESULT_RETURN_HOME);

        OmnitureTracker.trackDetailed(this, screen, nectarPageTitle, nectarStatus);

        PopupDialogs.showPopupWithIntent(title, NectarAccountSummaryActivity.this, nectarStatus, null, NectarAccountSummaryActivity.this, false);
    }

    /**
     * Builds the whole summary; cells go in this order: optional account header, nectar balance,
     * bg balance, optional cinema offer image, carousel, points history cell, then the two overlay
     * texts.
     */
    private void renderAccountSummary(String ucrn, String jsonContent) {
        // The info popup's OK button is what calls this method when the counter read 0, so the
        // popup is dismissed before building.
        if ((popupDialog != null) && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }

        // Clearing first keeps repeated renders from stacking duplicate cells in the container.
        detailsContainer.removeAllViews();

        // The info message counter cycles from 0 to 9; the popup is shown when it is 0
        if (messageCount == 9) {
            // messageCount is the value read in onCreateActivity, so this write only affects the
            // next visit. For example, with a read of 9 the stored value becomes 0, and the next
            // screen shows the popup.
            PropertiesHelper.setIntProperty(Cursors.Properties.Values.NECTAR_INFO_MESSAGE_COUNT, 0);
        } else {
            // For example, a value of 4 read in onCreateActivity stores 5, and the popup appears
            // on the first visit after the stored value wraps back to 0.
            PropertiesHelper.setIntProperty(Cursors.Properties.Values.NECTAR_INFO_MESSAGE_COUNT, messageCount + 1);
        }

        // One account cursor feeds the header and both balance cells; moveToFirst is repeated
        // before each column read, and with no row each of those values stays an empty string.
        Cursor cursor = NectarAccountUtils.queryNectarAccount(this, ucrn);

        String nectarAccountNumber = "";

        if ((cursor != null) && cursor.moveToFirst()) {
            nectarAccountNumber = cursor.getString(3);
        }

        LayoutInflater inflater = getLayoutInflater();

        // The header is added only when column 3 held a non-empty account number.
        if (nectarAccountNumber.length() > 0) {
            detailsContainer.addView(CellViews.createSectionHeader(detailsContainer, getResources().getString(
                    R.string.nectar_transaction_history_page_sub_title)
                    + " " + nectarAccountNumber));
        }

        String nectarBalance = "";

        if ((cursor != null) && cursor.moveToFirst()) {
            nectarBalance = cursor.getString(6);
        }

        // Both balances go through formatNumber, and their dates through getCursorText and
        // formatDate, before being joined with the appended label text.
        nectarBalance = NectarAccountUtils.formatNumber(nectarBalance);
        String nectarLastUpdated = NectarAccountUtils.getCursorText(cursor);
        nectarLastUpdated = NectarAccountUtils.formatDate(nectarLastUpdated);
        String nectarInfo = getString(R.string.nectar_points_history_nectar_balance_cell_appended_1) + " " + nectarLastUpdated;

        detailsContainer.addView(CellViews.createNectarCell(detailsContainer, R.drawable.nectar_logo,
                getString(R.string.nectar_points_history_nectar_balance_cell), nectarInfo, 0, nectarBalance,
                R.drawable.nectar_points_background));

        String bgBalance = "";
        if ((cursor != null) && cursor.moveToFirst()) {
            bgBalance = cursor.getString(5);
        }

        bgBalance = NectarAccountUtils.formatNumber(bgBalance);
        String bgLastUpdated = NectarAccountUtils.getCursorText(cursor);
        bgLastUpdated = NectarAccountUtils.formatDate(bgLastUpdated);

        String bgInfo = getString(R.string.nectar_points_history_bg_balance_cell_appended_1) + " " + bgLastUpdated;

        detailsContainer.addView(CellViews.createNectarCell(detailsContainer, R.drawable.bg_icon,
                getString(R.string.nectar_points_history_bg_balance_cell), bgInfo, 0, bgBalance, R.drawable.nectar_points_background));

        // detailsContainer is cast to LinearLayout here and again for the message overlay, so the
        // nectarAccountDetails view must be a LinearLayout or the cast throws ClassCastException.
        LinearLayout layout = (LinearLayout) detailsContainer;

        String cinemaTitle = "";
        String cinemaImageUrl = "";
        String shouldDisplay = "";
        String offersJson = "";

        // The expected shape is a providerKey object holding a cinemaOfferKey object with string
        // fields. If the provider object is missing or jsonContent is not valid JSON, a
        // JSONException is thrown, the catch leaves all four strings empty, and the cinema offer
        // is not shown.
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);
            jsonObject = jsonObject.getJSONObject(providerKey);

            if (jsonObject.has(cinemaOfferKey)) {
                jsonObject = jsonObject.getJSONObject(cinemaOfferKey);
                cinemaImageUrl = JsonContentHelper.optString(jsonObject, imageUrlKey, "");
                cinemaTitle = JsonContentHelper.optString(jsonObject, titleKey, "");
                shouldDisplay = JsonContentHelper.optString(jsonObject, shouldDisplayKey, "");
                if (jsonObject.has(subItemsKey)) {
                    // The whole offer object, not just its SubItems, is kept for the offers
                    // screen, and only when SubItems exists.
                    offersJson = jsonObject.toString();
                }
            }

        } catch (JSONException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        // parseBoolean returns true only for the text "true" in any letter case, so an empty or
        // missing flag hides the offer.
        if (Boolean.parseBoolean(shouldDisplay)) {
            View view = inflater.inflate(R.layout.downloaded_image_layout, layout, false);
            final ImageView loadProgressImg = (ImageView) view.findViewById(R.id.loadProgressImg);
            final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

            // The stored image URL is passed through ViewUtils.buildUrl with the application
            // before Picasso loads it.
            String formattedUrl = ViewUtils.buildUrl((BritishGasApplication) getApplication(), cinemaImageUrl);
            TestLog.debug(LOG_TAG, " Formatted Image Url-" + formattedUrl);

            // Picasso shows the placeholder while loading; both callbacks hide the spinner and
            // show the arrow, so a failed load still leaves the image view with its click
            // listener.
            Picasso.with(getApplicationContext()).load(formattedUrl).placeholder(R.drawable.nectar_placeholder).noFade().centerInside().fit()
                    .into(loadProgressImg, new Callback() {
                        @Override
                        public void onError() {
                            progress.setVisibility(View.INVISIBLE);
                            arrow.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onSuccess() {
                            arrow.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.INVISIBLE);

                        }
                    });
            final String offersJsonValue = offersJson;
            final String cinemaTitleValue = cinemaTitle;
            loadProgressImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps do nothing when the offer had no SubItems, because offersJsonValue is
                    // then empty.
                    if ((offersJsonValue != null) && (offersJsonValue.length() > 0)) {

                        Intent intent = new Intent(NectarAccountSummaryActivity.this, NectarVueOffersActivity.class);
                        intent.putExtra(NectarVueOffersActivity.titleParamKey, cinemaTitleValue);
                        intent.putExtra(NectarVueOffersActivity.jsonParamKey, offersJsonValue);
                        // Request code 2 opens the cinema offers screen; request code 1 below
                        // opens the points history.
                        NectarAccountSummaryActivity.this.startActivityForResult(intent, 2);
                    }
                }
            });
            layout.addView(view);
        }
        // count is read before addCarouselView, which closes offersCursor when it has rows.
        int count = 0;
        Cursor offersCursor = NectarAccountUtils.queryAccountByFk(this, ucrn);
        count = offersCursor.getCount();

        addCarouselView(inflater, detailsContainer, offersCursor);

        int arrowIcon = 0;
        // With no offer rows the cell gets 0 as its arrow resource, no click listener and disabled
        // text colours.
        if (count > 0) {
            arrowIcon = R.drawable.d4_4_2_list_element_arrow;
        }

        View view = CellViews.createNectarCell(detailsContainer, 0, getString(R.string.nectar_points_history_cell), null, arrowIcon, null, 0);
        view.setId(1);

        if (count > 0) {

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(NectarAccountSummaryActivity.this, NectarPointsHistoryActivity.class), 1);
                }
            });
        } else {
            TestLog.debug(LOG_TAG, " ****** No transaction view ******* ");

            TextView headerView = (TextView) view.findViewById(R.id.heading);
            TextView cellView = (TextView) view.findViewById(R.id.content);

            // getColor(int, Theme) exists only from API 23, so older devices use the deprecated
            // one-argument form; passing null applies no theme.
            if (CommonUtils.isPreMarshmallow()) {
                headerView.setTextColor(getResources().getColor(R.color.FontDisabled));
                cellView.setTextColor(getResources().getColor(R.color.FontDisabled));
            } else {
                headerView.setTextColor(getResources().getColor(R.color.FontDisabled, null));
                cellView.setTextColor(getResources().getColor(R.color.FontDisabled, null));
            }

        }

        detailsContainer.addView(view);

        LinearLayout messageOverlay = (LinearLayout) detailsContainer;
        // One LayoutParams instance with 10 pixel margins is shared by both overlay texts.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);

        TextView titleText = new TextView(this);
        if (CommonUtils.isPreMarshmallow()) {
            // setTextAppearance(int) exists only from API 23, so older devices use the form that
            // also takes a Context.
            titleText.setTextAppearance(this, R.style.BGStandardText_Bold);
        } else {
            titleText.setTextAppearance(R.style.BGStandardText_Bold);
        }
        titleText.setText(R.string.nectar_did_you_know_title);
        titleText.setPadding(30, 10, 30, 5);
        titleText.setLayoutParams(params);

        TextView messageText = new TextView(this);
        if (CommonUtils.isPreMarshmallow()) {
            messageText.setTextAppearance(this, R.style.BGStandardText);
        } else {
            messageText.setTextAppearance(R.style.BGStandardText);
        }
        messageText.setText(R.string.nectar_info_message_overlay);
        messageText.setPadding(30, 5, 30, 10);
        messageText.setLayoutParams(params);

        messageOverlay.addView(titleText);
        messageOverlay.addView(messageText);

        // Both cursors are closed here; offersCursor may already have been closed inside
        // addCarouselView.
        cursor.close();
        offersCursor.close();

    }

    /**
     * Inflates the carousel layout, fills offers from at most the first three rows of
     * offersCursor, and adds the layout to detailsGroup. With no rows only the no-transaction
     * layout shows; with one row the pager shows it without bubbles or timer; with two or three
     * the timer advances pages.
     */
    private void addCarouselView(LayoutInflater inflater, ViewGroup detailsGroup, Cursor offersCursor) {
        View view = inflater.inflate(R.layout.nectar_carousel_view, detailsGroup, false);

        carouselPager = (CustomViewPager) view.findViewById(R.id.nectarViewPager);
        bubbleTracker = (BubbleTracker) view.findViewById(R.id.carouselBubbleTracker);
        noTransactionLayout = (LinearLayout) view.findViewById(R.id.nectarNoTransactionLayout);

        // pageLimit caps the carousel at three pages: for example 5 rows give 3 items and 2 rows
        // give 2.
        int pageLimit = offersCursor.getCount();

        if (pageLimit > 3) {
            pageLimit = 3;
        }

        offers = new ArrayList<CarouselItem>();

        if (offersCursor.getCount() > 0) {
            if (offersCursor.moveToFirst()) {
                do {
                    // Rows past the limit are still iterated but skipped; positions come in order
                    // 0, 1, 2, so add(position, item) always appends.
                    if (offersCursor.getPosition() < pageLimit) {
                        CarouselItem accountOffer = new CarouselItem();

                        accountOffer.setDescription(offersCursor.getString(5));
                        accountOffer.setDate(offersCursor.getString(4));
                        accountOffer.setPoints(offersCursor.getString(3));

                        offers.add(offersCursor.getPosition(), accountOffer);
                    }
                } while (offersCursor.moveToNext());
            }

            // Closed here only in the non-empty branch; renderAccountSummary closes it again at
            // the end.
            offersCursor.close();

            noTransactionLayout.setVisibility(View.GONE);

            adapter = new CarouselPagerAdapter(NectarAccountSummaryActivity.this, offers);
            carouselPager.setAdapter(adapter);
            carouselPager.setCurrentItem(0);

            if (offers.size() > 1) {
                // The offscreen limit equals the offer count, so every page stays created while
                // the timer cycles through them.
                carouselPager.setOffscreenPageLimit(offers.size());

                carouselPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Since offers holds at most three items, position % 3 equals position;
                        // for example position 2 lights bubble step 3.
                        int index = position % 3;

                        bubbleTracker.setCurrentStep(index + 1);

                        currentPage = position;
                    }
                });

                pageAdvanceTask = new Runnable() {
                    @Override
                    public void run() {
                        // With three offers, a currentPage of 3 wraps to page 0 and leaves
                        // currentPage at 1 until the listener next overwrites it; otherwise the
                        // page at currentPage is shown and currentPage is incremented.
                        if (currentPage == offers.size()) {
                            currentPage = 0;
                            carouselPager.setCurrentItem(currentPage++);
                        } else {
                            carouselPager.setCurrentItem(currentPage++);
                        }
                    }
                };

                // The first tick comes after 3000 ms and then every 3000 ms until onDestroy
                // cancels the timer; each tick only posts the page change to mainHandler.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mainHandler.post(pageAdvanceTask);
                    }
                }, 3000L, 3000L);

                bubbleTracker.setVisibility(View.VISIBLE);
                bubbleTracker.setStepCount(offers.size());
            } else {
                bubbleTracker.setVisibility(View.GONE);
            }

        } else {
            // With no rows the pager and bubbles are hidden and the no-transaction layout is shown
            // instead.
            carouselPager.setVisibility(View.GONE);
            bubbleTracker.setVisibility(View.GONE);
            noTransactionLayout.setVisibility(View.VISIBLE);
        }

        detailsGroup.addView(view);
    }

    @Override
    public final void onResult(String jsonContent) {
        TestLog.debug(LOG_TAG, " JSON Content : " + jsonContent);
        if (messageCount == 0) {
            // Captured so the OK listener later renders with the UCRN and content given to this
            // call.
            final String currentUcrn = ucrn;
            final String json = jsonContent;

            // The popup cannot be cancelled by back, so its OK button is what moves on to the
            // summary.
            popupDialog.setCancelable(false);
            if ((popupDialog.getWindow() != null) && (popupDialog.getWindow().getAttributes() != null)) {
                popupDialog.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
            }

            TextView bodyText = (TextView) popupDialog.findViewById(R.id.content);
            bodyText.setText(getResources().getString(R.string.nectar_info_message_overlay));

            TextView titleText = (TextView) popupDialog.findViewById(R.id.title);
            titleText.setText(getResources().getString(R.string.nectar_info_message_overlay_title));

            // The call/cancel container in the popup layout is hidden; the OK button is relabelled
            // and drives the rendering.
            popupDialog.findViewById(R.id.CallCancelContainer).setVisibility(View.GONE);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    renderAccountSummary(currentUcrn, json);
                }
            };
            Button ok = (Button) popupDialog.findViewById(R.id.ok);
            ok.setText(getResources().getString(R.string.bgb_notice_for_bgb_customers_button_continue));
            ok.setOnClickListener(onClickListener);
            // The show is skipped when the popup is already up, such as on a repeated onResult
            // call.
            if ((popupDialog != null) && !popupDialog.isShowing()) {
                popupDialog.show();
            }
        } else {
            renderAccountSummary(ucrn, jsonContent);
        }
    }
}
