/*
 * Builds a developer test screen that reads and resets app settings and runs diagnostics. It runs
 * shell commands through RunShellCommandAsyncTask and receives their output back through onResult.
 * A spinner switches the application's back-end server. Buttons reset or toggle stored properties,
 * each followed by a refresh method that redraws the matching label. Other buttons start an
 * account summary clear-and-sync, show a sample dial and a device report, and copy the app
 * database to and from external storage. onDestroyActivity cancels any running shell task.
 */
package com.lantenex.android.britishgas.testing;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountSummaryLauncher;
import com.lantenex.android.britishgas.accounts.consumption.DialView;
import com.lantenex.android.britishgas.error.ErrorReporter;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public class TestPageActivity extends BritishGasBaseActivity implements ResultListener {
    /**
     * Set to this in onCreateActivity and used by the account summary handler, where "this" would
     * mean the anonymous listener.
     */
    private Context context;
    /**
     * Holds only the latest task started by runButton, which is the one cancelled on destroy.
     */
    private RunShellCommandAsyncTask shellTask;
    private TextView resultView;
    private Button runButton;
    private ProgressBar progressBar;


    @Override
    final protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        context = this;
        BritishGasApplication app = (BritishGasApplication) getApplication();
        // Read before the spinner is built so that the initial selection can match the server
        // currently in use.
        BackEndServer server = app.getBackEndServer();
        setContentView(R.layout.test_page);
        final TextView urlView = (TextView) findViewById(R.id.backEndUrl);
        Spinner spinner = (Spinner) findViewById(R.id.backendspinner);
        resultView = (TextView) findViewById(R.id.pingResult);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Stays hidden until a command starts, and onResult hides it again.
        progressBar.setVisibility(View.INVISIBLE);
        runButton = (Button) findViewById(R.id.runCommand);
        final EditText commandView = (EditText) findViewById(R.id.shellCommand);
        com.appdynamics.eumagent.runtime.c.a(runButton, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Disabling the button allows only one command at a time; onResult re-enables it
                // when request code 1 comes back.
                runButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // Request code 1 must match the check in onResult, or the output is dropped and
                // the button stays disabled.
                shellTask = new RunShellCommandAsyncTask(TestPageActivity.this, commandView.getText().toString(), 1);
                shellTask.execute();
            }
        });
        ArrayAdapter<BackEndServer> adapter = new ArrayAdapter<BackEndServer>(this,
                android.R.layout.simple_spinner_item, BackEndServer.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // urlView is filled only by the selection listener below, so it shows the server's display
        // name once a selection is reported.
        spinner.setSelection(BackEndServer.indexOf(server));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                    long id) {
                // The position indexes values() directly, which is valid because the adapter was
                // built from the same values() array in the same order.
                final BackEndServer server = BackEndServer.values()[position];
                urlView.setText(server.getDisplayName());
                final BritishGasApplication app = (BritishGasApplication) getApplication();
                // Stores the choice on the application straight away, so later code that reads the
                // back-end server gets the new one.
                app.setBackEndServer(server);
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Fixed sample numbers: a range of 100 to 40000, a target cost of 525 and a target value
        // of 23002. targetToAnimate is called only after all four are set.
        final DialView dial = (DialView) findViewById(R.id.dial);
        dial.setMinValue(100.0);
        dial.setMaxValue(40000.0);
        dial.setTargetCost(525.0);
        dial.setTargetValue(23002.0);
        dial.targetToAnimate();
        final TextView info = (TextView) findViewById(R.id.currentInfo);
        // The device report is HTML, so Html.fromHtml renders its markup in the text view rather
        // than showing the tags.
        info.setText(Html.fromHtml(ErrorReporter.buildDeviceReport(this)));

        final Button resetRunCount = (Button) findViewById(R.id.resetRateMe);
        com.appdynamics.eumagent.runtime.c.a(resetRunCount, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each reset button follows the same pattern of writing the property and then
                // calling its refresh method. The refresh calls made at creation show the stored
                // values before any press.
                PropertiesHelper.setIntProperty(Cursors.Properties.Values.APP_RUN_COUNT, 0);
                refreshRunCount();
            }
        });
        // Shows the stored run count when the screen opens, or 0 if none is stored.
        refreshRunCount();

        final Button changeBookingJourneyControlState = (Button) findViewById(R.id.changeBookingJourneyControl);
        com.appdynamics.eumagent.runtime.c.a(changeBookingJourneyControlState, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Reading with a default of false means the first press, when nothing is stored,
                // sets the flag to true.
                boolean bookingJourneyControl = PropertiesHelper.getBooleanProperty(
                        Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL, false);
                bookingJourneyControl = !bookingJourneyControl;
                PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL,
                        bookingJourneyControl);
                refreshBookingJourneyState();
            }
        });
        refreshBookingJourneyState();

        final Button resetASVButton = (Button) findViewById(R.id.resetASV);
        com.appdynamics.eumagent.runtime.c.a(resetASVButton, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // After this reset, the label shows the Date for zero milliseconds, the epoch
                // start in the device's time zone.
                PropertiesHelper.setLongProperty(Cursors.Properties.Values.LAST_ASV_PROMPT_MS, 0L);
                refreshAsvDate();
            }
        });
        refreshAsvDate();

        final Button resetAccountSummaryButton = (Button) findViewById(R.id.refreshAccountSummary);
        com.appdynamics.eumagent.runtime.c.a(resetAccountSummaryButton, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Collects every residential account number, then starts a sync for them through
                // AccountSummaryLauncher.startClearDatabaseSync.
                String[] ucrns = AccountHelper.getResidentialUcrns(context);
                AccountSummaryLauncher.startClearDatabaseSync(context, ucrns);
            }
        });

        final Button resetMOTDButton = (Button) findViewById(R.id.resetMOTD);
        com.appdynamics.eumagent.runtime.c.a(resetMOTDButton, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Works like the ASV reset, with a zero timestamp shown through refreshMotdDate.
                PropertiesHelper.setLongProperty(Cursors.Properties.Values.MOTD_LAST_CHECKED, 0L);
                refreshMotdDate();
            }
        });
        refreshMotdDate();

        final Button exportDB = (Button) findViewById(R.id.exportDB);
        com.appdynamics.eumagent.runtime.c.a(exportDB, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Getting the SDCard writeable folder and database to import from/export to
                try {
                    String source, destination;
                    File sd = Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();

                    // When external storage can't be written, nothing is copied and no toast is
                    // shown.
                    if (sd.canWrite()) {
                        source = "/data/com.lantenex.android.britishgas/databases/bgr.db";
                        destination = "/Download/bg-back.db";
                        // Only the file name, "bgr.db", is taken from the source path;
                        // getDatabasePath resolves it inside the app's own database directory.
                        File currentDB = getDatabasePath(new File(source).getName());   // the app's own file, whatever the user
                        // Export writes this backup path under the external storage root, and
                        // import reads the same path.
                        File backupDB = new File(sd, destination);

                        // If the database file does not exist yet, the click does nothing and
                        // shows no message.
                        if (currentDB.exists()) {
                            FileInputStream fis = null;
                            FileOutputStream fos = null;
                            FileChannel src = null;
                            FileChannel dst = null;
                            try {
                                fis = new FileInputStream(currentDB);
                                src = fis.getChannel();

                                // Opening the output stream empties any earlier backup before the
                                // copy writes into it.
                                fos = new FileOutputStream(backupDB);
                                // create a destination channel
                                dst = fos.getChannel();

                                // copy file contents from source to destination
                                dst.transferFrom(src, 0, src.size());

                            } finally {
                                // Closing both channels in finally runs even when the copy throws;
                                // the exception then reaches the outer catch.
                                if (src != null) {
                                    src.close();
                                }
                                if (dst != null) {
                                    dst.close();
                                }
                            }
                            // The success toast appears only after the copy and both closes finish
                            // without an exception.
                            Toast.makeText(TestPageActivity.this, "Export successful!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged (only while testing) and always shown in a toast with
                    // the exception message.
                    TestLog.error("TestPageActivity", "Exception exporting DB to SDCARD", e);
                    Toast.makeText(TestPageActivity.this, "Export Failed! " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        final Button importDB = (Button) findViewById(R.id.importDB);
        com.appdynamics.eumagent.runtime.c.a(importDB, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Getting the SDCard writeable folder and database to import from/export to
                try {
                    String source, destination;
                    File sd = Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();

                    // Uses the same paths as export with the direction reversed: the backup file
                    // is the source and the live database is the destination.
                    if (sd.canWrite()) {
                        source = "/data/com.lantenex.android.britishgas/databases/bgr.db";
                        destination = "/Download/bg-back.db";
                        File currentDB = getDatabasePath(new File(source).getName());   // the app's own file, whatever the user
                        File backupDB = new File(sd, destination);

                        // Without a backup file at that path, nothing happens and no message
                        // appears.
                        if (backupDB.exists()) {
                            FileInputStream fis = null;
                            FileOutputStream fos = null;
                            FileChannel src = null;
                            FileChannel dst = null;
                            try {
                                fis = new FileInputStream(backupDB);
                                src = fis.getChannel();

                                // Overwrites the app's live database file in place with the
                                // backup's bytes.
                                fos = new FileOutputStream(currentDB);
                                // create a destination channel
                                dst = fos.getChannel();

                                // copy file contents from source to destination
                                dst.transferFrom(src, 0, src.size());

                            } finally {
                                if (src != null) {
                                    src.close();
                                }
                                if (dst != null) {
                                    dst.close();
                                }
                            }
                            Toast.makeText(TestPageActivity.this, "Import successful!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Same handling as export: the failure is logged while testing and shown in a
                    // toast.
                    TestLog.error("TestPageActivity", "Exception importing DB from SDCARD", e);
                    Toast.makeText(TestPageActivity.this, "Import Failed! " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Shows the stored ASV prompt time, in milliseconds, as a full Date string.
     */
    private void refreshAsvDate() {
        TextView date = (TextView) findViewById(R.id.testASVDate);
        Long asvDate = PropertiesHelper.getLongProperty(Cursors.Properties.Values.LAST_ASV_PROMPT_MS);
        date.setText(new Date(asvDate).toString());
    }

    /**
     * Same pattern as refreshAsvDate, for the time the MOTD was last checked.
     */
    private void refreshMotdDate() {
        TextView date = (TextView) findViewById(R.id.testMOTDDate);
        Long motdDate = PropertiesHelper.getLongProperty(Cursors.Properties.Values.MOTD_LAST_CHECKED);
        date.setText(new Date(motdDate).toString());
    }

    private void refreshRunCount() {
        TextView text = (TextView) findViewById(R.id.runCount);
        // Falls back to 0 when no run count is stored.
        int runCount = PropertiesHelper.getIntProperty(Cursors.Properties.Values.APP_RUN_COUNT, 0);
        text.setText(Integer.toString(runCount));
    }

    private void refreshBookingJourneyState() {
        TextView text = (TextView) findViewById(R.id.bookingJourneyControlState);
        // Uses the same false default as the toggle handler, so the label and the next toggle
        // agree.
        boolean bookingJourneyControl = PropertiesHelper.getBooleanProperty(
                Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL, false);
        text.setText(Boolean.toString(bookingJourneyControl));
    }

    @Override
    public final void onResult(int requestCode, String result) {
        // Only request code 1, the one runButton uses, is handled. The output is appended after a
        // newline so earlier runs stay visible: "" followed by "ok" becomes "\nok".
        if (requestCode == 1) {
            String oldText = resultView.getText().toString();
            String newText = (oldText + "\n" + result);
            resultView.setText(newText);
            runButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    final protected void onDestroyActivity() {
        super.onDestroyActivity();
        // Cancelling with interrupt set means a task that is still running delivers no result to
        // this destroyed activity.
        if (shellTask != null) {
            shellTask.cancel(true);
        }
    }
}
