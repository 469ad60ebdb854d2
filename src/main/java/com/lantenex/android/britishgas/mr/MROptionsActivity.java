package com.lantenex.android.britishgas.mr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.asv.AppointmentDiaryActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.breakdown.BreakdownActivity;
import com.lantenex.android.britishgas.breakdown.HomecareDocsListSession;
import com.lantenex.android.britishgas.breakdown.HomecareDocumentsActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.svc.HomecareDocsListSvc;
import com.lantenex.android.britishgas.svc.impl.HomecareDocsListSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.ArrayList;

/**
 * HomeCare hub for one insurance and repair account (extra "account.id"). It lists the account's
 * engineer jobs: booking a repair, the appointment diary and the HomeCare documents. The documents
 * are fetched through the bound documents service, which stores them for the account, and the
 * stored rows are passed on in the "homecaredocs" extra.
 */
public class MROptionsActivity extends BritishGasBaseActivity {

    private static final String TAG = "MROptionsActivity";

    private HomecareDocsListSvc docsService;

    private boolean serviceBound;

    private DocumentsTask documentsTask;

    /**
     * docsService is null until onServiceConnected runs, and again after the connection drops.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            docsService = (HomecareDocsListSvc) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            docsService = null;
        }
    };

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        if (accountId <= 0) {
            TestLog.warning(TAG, "Missing Account Id");
            finish();
            return;
        }

        setContentView(R.layout.mr_options);

        Intent intent = new Intent(this, HomecareDocsListSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.HomecareDocsListSvc");
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();

        final StandardView standardView = getStandardView();
        if (standardView != null) {
            standardView.setHeaderTitleRes(R.string.mr_options_header);
        }

        final ViewGroup list = (ViewGroup) findViewById(R.id.list);
        // The cells are rebuilt on every resume, so the list is cleared first.
        list.removeAllViews();

        View repairCell = CellViews.createCellWithIcon(list, getString(R.string.mr_options_book_repair),
                R.drawable.d4_4_2_list_element_arrow);
        c.a(repairCell, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForAccount(BreakdownActivity.class);
            }
        });
        list.addView(repairCell);

        View appointmentsCell = CellViews.createCellWithIcon(list, getString(R.string.mr_options_appointments),
                R.drawable.d4_4_2_list_element_arrow);
        c.a(appointmentsCell, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForAccount(AppointmentDiaryActivity.class);
            }
        });
        list.addView(appointmentsCell);

        View documentsCell = CellViews.createCellWithIcon(list, getString(R.string.mr_options_documents),
                R.drawable.d4_4_2_list_element_arrow);
        c.a(documentsCell, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fetch still running is not started again.
                if (documentsTask == null || documentsTask.getStatus() == android.os.AsyncTask.Status.FINISHED) {
                    documentsTask = new DocumentsTask(MROptionsActivity.this,
                            getString(R.string.main_menu_static_content_loading));
                    documentsTask.execute();
                }
            }
        });
        list.addView(documentsCell);
    }

    @Override
    protected final void onDestroyActivity() {
        // Unbinding a connection that was never bound throws, so the bind result is checked.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroyActivity();
    }

    /**
     * Starts a screen of this hub with the account id, for a result so that its result codes
     * reach this screen.
     */
    private void startForAccount(final Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("account.id", accountId);
        startActivityForResult(intent, 1);
    }

    /**
     * Reads the stored documents of the account, newest first, as the sessions the documents
     * screen lists. A date that is not dd/MM/yyyy is left null.
     */
    private ArrayList<HomecareDocsListSession> readStoredDocuments() {
        ArrayList<HomecareDocsListSession> sessions = new ArrayList<HomecareDocsListSession>();
        Cursor cursor = AccountHelper.getHomecareDocsCursor(this, accountId);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Columns: 0 _id, 2 docid, 3 date, 4 document_name, 5 content_type,
                    // 6 corres_desti, 7 read_status.
                    sessions.add(new HomecareDocsListSession(cursor.getInt(0), cursor.getString(2),
                            cursor.getString(4), Formats.toDate(cursor.getString(3)), cursor.getString(5),
                            cursor.getString(6), Boolean.TRUE.equals(Formats.parseBoolean(cursor.getString(7)))));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return sessions;
    }

    /**
     * Fetches the account's document list through the service, then opens the documents screen
     * with the stored documents, or tells the user that there are none.
     */
    private final class DocumentsTask extends ProgressDialogTask<Void, Void, Void> {

        private HomecareDocsListSvc.HomecareDocsList docsList;

        private Exception error;

        DocumentsTask(final Context context, final String message) {
            super(context, message);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                if (docsService != null) {
                    String accountNumber = AccountHelper.getAccountNumber(MROptionsActivity.this, accountId);
                    docsList = docsService.getHomecareDocs(accountNumber, false, "sracc");
                }
            } catch (Exception e) {
                TestLog.error(TAG, "Documents list failed", e);
                error = e;
            }
            return null;
        }

        @Override
        protected void finishProgress(final Void result) {
            super.finishProgress(result);
            ArrayList<HomecareDocsListSession> sessions = readStoredDocuments();
            if (error == null && docsList != null && !sessions.isEmpty()) {
                Intent intent = new Intent(MROptionsActivity.this, HomecareDocumentsActivity.class);
                intent.putExtra("account.id", accountId);
                intent.putParcelableArrayListExtra("homecaredocs", sessions);
                startActivityForResult(intent, 1);
                return;
            }
            PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), MROptionsActivity.this,
                    getString(R.string.mr_options_no_documents));
        }
    }
}
