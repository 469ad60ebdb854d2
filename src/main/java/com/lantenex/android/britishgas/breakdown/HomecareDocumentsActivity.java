/*
 * Lists home-care documents passed in through the launching intent and opens one as a PDF when it
 * is tapped. onCreateActivity takes the session list from the "homecaredocs" extra, or finishes
 * when there are no extras or no positive accountId. onStartActivity binds HomecareDownloadSvcImpl
 * so downloadService becomes available, and onResumeActivity rebuilds one cell per session. A tap
 * runs DownloadPdfTask, which calls the bound service and then either opens a PDF viewer on
 * DocumentProvider.correspondenceUri or shows an error popup. onDestroyActivity releases the
 * binding.
 */
package com.lantenex.android.britishgas.breakdown;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.DocumentProvider;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.HomecareDownloadSvc;
import com.lantenex.android.britishgas.svc.impl.HomecareDownloadSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PdfHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HomecareDocumentsActivity extends BritishGasBaseActivity {

    /**
     * Sessions in display order; each cell's view id is its 1-based position in this list.
     */
    List<HomecareDocsListSession> sessions;
    DownloadPdfTask downloadTask;
    /**
     * Result of bindService, checked before unbinding so that a bind that failed is not unbound.
     */
    private boolean serviceBound;

    /**
     * Details of the last tapped session, copied in the click listeners.
     */
    int selectedId = -1;
    String selectedRef = "";
    String selectedTitle = "";
    Date selectedDate = null;
    String selectedContentType = "";
    String selectedDestination = "";
    boolean selectedFlag;

    /**
     * Set when the service connects and cleared when it disconnects. A download started while it
     * is null returns no PDF and ends in the generic error popup.
     */
    private HomecareDownloadSvc downloadService;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds when the binder object passed in itself implements
            // HomecareDownloadSvc.
            downloadService = (HomecareDownloadSvc) service;
        }
    };

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.homecare_doc_list);

        // Retrieve homecareDocsListSessions from the intent
        if (getIntent() != null && getIntent().getExtras() != null) {

            // accountId comes from the base activity; a zero or negative id ends the activity.
            if (this.accountId <= 0) {
                TestLog.warning("HomecareDocumentsActivity", "Missing Account ID Parameter");
                finish();
            } else {
                // Any earlier list is cleared before the reference is replaced with the parcelable
                // list from the "homecaredocs" extra.
                if (this.sessions != null) {
                    this.sessions.clear();
                }
                this.sessions = getIntent().getParcelableArrayListExtra("homecaredocs");
            }
        } else {
            TestLog.warning("HomecareDocumentsActivity", "Missing Intent ");
            finish();
        }

    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();

        OmnitureTracker.trackEvent(this, getString(R.string.analytics_service_vsd_page),
                getString(R.string.analytics_service_vsd),
                getString(R.string.analytics_service_vsd_event));// Adding Anlaytics Tag

        Intent intent = new Intent(this, HomecareDownloadSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.HomecareDownloadSvc");
        // The service is bound on every start, and BIND_AUTO_CREATE creates it if it isn't already
        // running.
        this.serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();

        // The list is cleared and rebuilt on each resume, so cell ids restart at 1 and follow the
        // current order of sessions.
        ViewGroup list = (ViewGroup) findViewById(R.id.list);
        list.removeAllViews();
        int pos = 1;

        for (final HomecareDocsListSession session : sessions) {

            View item;

            // Unflagged and flagged sessions get the same cell and the same tap behaviour. Flagged
            // cells additionally have their heading and date set to the normal typeface.
            if (!session.isFlagged()) {
                item = CellViews.createCellWithImageAndContent(
                        list,
                        R.drawable.homedoc_icon,
                        session.getTitle(),
                        null,
                        new SimpleDateFormat("dd MMM yyyy").format(session.getDate()),
                        R.drawable.d4_4_2_list_element_arrow);
                // The view id carries the position: the third cell gets id 3, and its listener
                // reads sessions.get(3 - 1), the third session.
                item.setId(pos);

                com.appdynamics.eumagent.runtime.c.a(item, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        OmnitureTracker.trackEvent(HomecareDocumentsActivity.this, getString(R.string.analytics_service_vsd_page),
                                getString(R.string.analytics_service_vsd), getString(R.string.analytics_service_dsd_event));// Adding Anlaytics Tag

                        if (sessions != null) {

                            selectedId = sessions.get(v.getId() - 1).getId();
                            selectedRef = sessions.get(v.getId() - 1).getRef();
                            selectedDate = sessions.get(v.getId() - 1).getDate();
                            selectedTitle = sessions.get(v.getId() - 1).getTitle();
                            selectedContentType = sessions.get(v.getId() - 1).getContentType();
                            selectedDestination = sessions.get(v.getId() - 1).getDestination();
                            selectedFlag = sessions.get(v.getId() - 1).isFlagged();

                            // The account number is looked up at tap time and passed to the task
                            // with the session's reference and the fixed query type.
                            String accountNumber = AccountHelper.getAccountNumber(HomecareDocumentsActivity.this, Integer.valueOf(accountId));

                            downloadTask = new DownloadPdfTask(HomecareDocumentsActivity.this,
                                    getString(R.string.main_menu_static_content_loading), accountNumber, selectedRef, "sracc");
                            // Each tap starts a new task and replaces downloadTask; earlier tasks
                            // are left running.
                            downloadTask.execute();

                        }

                    }
                });

            } else {
                item = CellViews.createCellWithImageAndContent(
                        list,
                        R.drawable.homedoc_icon,
                        session.getTitle(),
                        null,
                        new SimpleDateFormat("dd MMM yyyy").format(session.getDate()),
                        R.drawable.d4_4_2_list_element_arrow);

                TextView title = (TextView) item.findViewById(R.id.heading);
                TextView date = (TextView) item.findViewById(R.id.content);
                title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                date.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                item.setId(pos);

                com.appdynamics.eumagent.runtime.c.a(item, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        OmnitureTracker.trackEvent(HomecareDocumentsActivity.this, getString(R.string.analytics_service_vsd_page),
                                getString(R.string.analytics_service_vsd), getString(R.string.analytics_service_dsd_event));// Adding Anlaytics Tag

                        if (sessions != null) {

                            selectedId = sessions.get(v.getId() - 1).getId();
                            selectedRef = sessions.get(v.getId() - 1).getRef();
                            selectedDate = sessions.get(v.getId() - 1).getDate();
                            selectedTitle = sessions.get(v.getId() - 1).getTitle();
                            selectedContentType = sessions.get(v.getId() - 1).getContentType();
                            selectedDestination = sessions.get(v.getId() - 1).getDestination();
                            selectedFlag = sessions.get(v.getId() - 1).isFlagged();

                            String accountNumber = AccountHelper.getAccountNumber(HomecareDocumentsActivity.this, Integer.valueOf(accountId));

                            downloadTask = new DownloadPdfTask(HomecareDocumentsActivity.this,
                                    getString(R.string.main_menu_static_content_loading), accountNumber, selectedRef, "sracc");
                            downloadTask.execute();

                        }

                    }
                });

            }

            list.addView(item);

            pos++;

        }
    }

    @Override
    protected final void onDestroyActivity() {

        // Unbinds only when bindService reported success.
        if (serviceConnection != null && serviceBound) {
            unbindService(serviceConnection);
        }
        super.onDestroyActivity();
    }

    /**
     * Shows the given error message, or a generic one when it is empty.
     */
    private void showErrorPopup(String errMsg) {
        // A null or empty message falls back to the fixed technical-difficulties text.
        if (errMsg != null && errMsg.toString().length() > 0) {
            PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                    HomecareDocumentsActivity.this, errMsg, null, null, true);
            return;
        }
        PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                HomecareDocumentsActivity.this,
                "Sorry we are experiencing some technical difficulties, please try again later.", null, null,
                true);
    }

    /**
     * doInBackground performs the download, and onPostExecute hands the result to finishProgress,
     * which decides what the user sees.
     */
    private final class DownloadPdfTask extends ProgressDialogTask {
        private String accountNumber;
        private String documentId;
        private String queryType;
        private HomecareDownloadSvc.PdfWrapper pdfWrapper;
        private Exception error;

        @Override
        protected Object doInBackground(Object[] params) {
            return download();
        }

        @Override
        protected void onPostExecute(Object result) {
            // download always returns null, so the cast is applied to null.
            finishProgress((Void) result);
        }

        /**
         * Constructor.
         *
         * @param context
         *            containing context.
         * @param progressTitle
         *            title string.
         */

        public DownloadPdfTask(Context context, String progressTitle, String accountNumber, String documentId, String queryType) {

            super(context, progressTitle);
            this.accountNumber = accountNumber;
            this.documentId = documentId;
            this.queryType = queryType;
        }

        /**
         * Leaves pdfWrapper null when the service isn't bound. Any exception is stored in error
         * rather than thrown, so finishProgress can report it.
         */
        private Void download() {
            try {

                if (downloadService != null) {
                    this.pdfWrapper = downloadService.downloadDocument(this.accountNumber, this.documentId, this.queryType);
                }

            } catch (ServiceException ex) {
                this.error = ex;
            } catch (Exception ex) {
                TestLog.error("HomecareDocumentsActivity", "Exception", ex);
                this.error = ex;
            }

            return null;
        }

        @Override
        protected void finishProgress(Void e) {
            super.finishProgress(e); // delegate
            // An exception or a missing wrapper gives the generic popup. Otherwise the wrapper's
            // status decides between opening the PDF and showing the service's message.
            if (this.error != null) {
                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                        HomecareDocumentsActivity.this,
                        "Sorry we are experiencing some technical difficulties, please try again later.", null, null,
                        true);
            } else {
                if (this.pdfWrapper == null) {
                    PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                            HomecareDocumentsActivity.this,
                            "Sorry we are experiencing some technical difficulties, please try again later.", null, null,
                            true);
                } else {
                    switch (this.pdfWrapper.getStatus()) {
                    case SUCCESS:
                        Context context = HomecareDocumentsActivity.this;
                        TestLog.debug("PDFHelper", "Handle PDF display");
                        // The shared PdfHelper flag is set before the viewer is launched.
                        PdfHelper.pdfRequested = true;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The viewer reads the file through DocumentProvider.correspondenceUri. The
                        // static correspondenceFileName, "Correspondence_report" plus today's date in
                        // ddMMMyyyy form and ".pdf", is set just before launch.
                        DocumentProvider.correspondenceFileName = "Correspondence_report"
                                + new SimpleDateFormat("ddMMMyyyy").format(new Date()) + ".pdf";
                        intent.setDataAndType(DocumentProvider.correspondenceUri, "application/pdf");
                        // When no app can view PDFs, the intent is not started and a toast says so
                        // instead.
                        if (PdfHelper.isPdfViewerAvailable(context)) {
                            TestLog.debug("PDFHelper", "Launch PDF Reader with: " + intent.toString());
                            context.startActivity(intent);
                        } else {
                            TestLog.debug("PDFHelper", "PDF Not Supported on this device");
                            Toast.makeText(context, context.getString(R.string.error_pdf_unsupported_on_device),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // A failed download and any other status other than success both show the
                    // wrapper's message, or the generic text when that message is empty.
                    case FAILED_TO_DOWNLOAD:
                        showErrorPopup(this.pdfWrapper.getMessage());
                        break;
                    default:
                        showErrorPopup(this.pdfWrapper.getMessage());
                        break;
                    }
                }
            }
        }

    }
}
