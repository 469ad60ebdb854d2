/*
 * Watches the service status content URI and reacts whenever the stored status for one service
 * changes, optionally for one account or contract id. On each change it rereads that status, shows
 * or dismisses an optional progress dialog, and on FAIL may show one error popup. It then passes
 * the new status to its listener. Callers build it, call register to start receiving changes and
 * unregister when done. setLoadingStatus writes LOADING for the same service and id rule that
 * onChange reads.
 */
package com.lantenex.android.britishgas.svc.observer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Handler;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.concurrent.CountDownLatch;

public final class ServiceStatusObserver extends ContentObserver {
    Context context;
    Dialog progressDialog;
    private ServiceStatusListener listener;
    private Service.Name serviceName;
    /**
     * A value of zero or below selects the service-wide status instead of a per-id one. The
     * constructor replaces -1 with the given contract id.
     */
    private int accountId = -1;
    private Service.Status status;
    private boolean handleErrors = false;
    /**
     * Once the first FAIL has been handled, this stays true, so later FAIL notifications show no
     * second popup from this observer.
     */
    private boolean errorHandled = false;
    private CountDownLatch successLatch;

    /**
     * onCancelled fires when the user cancels the progress dialog. onStatusChanged fires after
     * each change that reads a non-null status.
     */
    public interface ServiceStatusListener {
        void onCancelled();

        void onStatusChanged(Service.Status status);
    }

    public ServiceStatusObserver(Context context, Handler handler,
            Service.Name serviceName, int contractId, String loadingMessage,
            boolean handleErrors, ServiceStatusListener listener) {
        super(handler);
        TestLog.debug("ServiceStatusObserver",
                "Creating Service Status Observer for: " + serviceName + " -> "
                        + contractId);
        // A null or empty loading message means no dialog at all, and onChange then skips all
        // dialog work through its null checks.
        if (loadingMessage != null && loadingMessage.length() > 0) {
            this.progressDialog = new Dialog(context, R.style.Theme_Popup);
            this.progressDialog.setContentView(R.layout.custom_progress_bar);
            // findViewById must come after setContentView, or the message view would not be found.
            TextView text = (TextView) this.progressDialog
                    .findViewById(R.id.message);
            text.setText(loadingMessage);
        }

        this.context = context;
        this.listener = listener;
        this.serviceName = serviceName;
        // The contract id is stored as accountId and used as the id for every status read and
        // write below.
        this.accountId = contractId;
        this.status = Service.Status.SUCCESS;
        this.handleErrors = handleErrors;

        if (this.progressDialog != null) {
            // Cancelling the dialog, for example with the back key, dismisses it and tells the
            // listener. The stored status is left unchanged.
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    dismissDialog();

                    if (ServiceStatusObserver.this.listener != null) {
                        ServiceStatusObserver.this.listener.onCancelled();
                    }
                }
            });
        }
    }

    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Service.Status status;
        // An id of 0 or less, such as -1, reads the service-wide status. A positive id reads the
        // status stored for that id.
        if (accountId > 0) {
            status = AccountHelper.getServiceStatusForId(context, serviceName,
                    accountId);
        } else {
            status = AccountHelper.getServiceStatus(context, serviceName);
        }
        TestLog.debug("ServiceStatusObserver", serviceName
                + " onChange Status: " + status);

        // A null status skips both the switch and the listener, so such a change is not reported
        // at all.
        if (status != null) {
            switch (status) {
            case LOADING:
                if (progressDialog != null) {
                    // onChange may run off the UI thread: on the given handler's thread, or on a
                    // binder thread when the handler is null. Dialog work is therefore posted to
                    // the UI thread when an Activity is available.
                    if (context != null && context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                // These checks are repeated inside the Runnable because the
                                // activity may start finishing, or the dialog may already be
                                // showing, by the time it runs. Showing a dialog on a finishing
                                // activity can fail.
                                if (context != null
                                        && !((Activity) context).isFinishing()
                                        && progressDialog != null
                                        && !progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                            }
                        });
                    } else {
                        TestLog.debug("ServiceStatusObserver",
                                "context is not an instance of Activity");
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                }
                break;
            // NOT_REQUESTED only hides the dialog. The listener still hears of it below.
            case NOT_REQUESTED:
                if (progressDialog != null) {
                    dismissDialog();
                }
                break;
            case SUCCESS:
                if (progressDialog != null) {
                    dismissDialog();
                }

                if (successLatch != null) {
                    successLatch.countDown();
                }
                break;
            case FAIL:
                if (progressDialog != null) {
                    dismissDialog();
                }

                // With handleErrors false this is only a log line. Either way, the listener is
                // still told FAIL below.
                if (handleErrors && !errorHandled) {
                    TestLog.debug("ServiceStatusObserver", "HANDLING ERROR");
                    errorHandled = true;
                    String displayMessage = AccountHelper
                            .getServiceMessageForId(context, serviceName, accountId);
                    // Without a stored message, the generic failure string from resources is
                    // shown.
                    if (displayMessage == null) {
                        displayMessage = context
                                .getString(R.string.generic_service_failed);
                    }
                    TestLog.error("ServiceStatusObserver", "Service Failure: "
                            + displayMessage);
                    // Only an Activity can host the popup. Any other context just logs the
                    // message.
                    if (context instanceof Activity) {
                        TestLog.debug("ServiceStatusObserver",
                                "SHOWING ERROR DIALOG");
                        PopupDialogs.showPopupWithIntent("Error", context,
                                displayMessage, null, (Activity) context, false);
                    } else {
                        TestLog
                                .error(
                                        "ServiceStatusObserver",
                                        "Context is Null or not an Activity, unable to show Message: "
                                                + displayMessage);
                    }
                } else {
                    TestLog.debug("ServiceStatusObserver", "NOT HANDLING ERROR");
                }
                break;
            }
        }

        // This is called for every non-null status, after the switch has requested its dialog
        // change.
        if (listener != null && status != null) {
            listener.onStatusChanged(status);
        }
    }

    public final void unregister() {
        ContentResolver resolver = context.getContentResolver();
        // Any exception from unregistering is logged and swallowed, so unregister can be called
        // during cleanup without a guard.
        try {
            resolver.unregisterContentObserver(this);
            TestLog.debug("ServiceStatusObserver",
                    "Service Observer UNREGISTERED: " + serviceName);
        } catch (Exception ex) {
            TestLog.debug("ServiceStatusObserver",
                    "Exception unregistering content observer", ex);
        }
    }

    public final void register() {
        // notifyForDescendants is true, so changes to any URI under the status URI also reach
        // onChange, not just changes to that URI itself.
        context.getContentResolver().registerContentObserver(
                Cursors.ServiceStatus.uri, true, this);
        TestLog
                .debug("ServiceStatusObserver", "Service Observer REGISTERED: "
                        + serviceName);
    }

    public final void setLoadingStatus() {

        // This uses the same id rule as onChange: a positive id writes a per-id LOADING, otherwise
        // the service-wide one, so the observer reads back the record it wrote.
        if (accountId > 0) {
            AccountHelper.recordServiceStatusForId(context, serviceName,
                    Service.Status.LOADING, accountId);
        } else {
            AccountHelper.recordServiceStatus(context, serviceName,
                    Service.Status.LOADING);
        }
    }

    public final void dismissDialog() {
        // With an Activity, the dismiss is posted to its UI thread. Otherwise it runs on the
        // current thread, and only when the dialog exists and is showing.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
