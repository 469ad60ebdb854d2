package com.lantenex.android.britishgas.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lantenex.android.britishgas.BritishGasApplication;

/**
 * Base class for all asynchronous tasks to extend.
 * 
 */
public abstract class BritishGasAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
		implements DialogInterface.OnCancelListener {

	private ProgressDialog progressDialog;

	private Context appContext;

	private BritishGasApplication application;

	private Activity activity;

	private boolean finishedFlag = false;

	/** Start time for this task. */
	protected long startTime;

	/**
	 * @param context
	 *            an activity
	 * @see AsyncTask#AsyncTask()
	 */

	public BritishGasAsyncTask(final Activity context) {
		this.activity = context;
		// appContext and application are set only when the activity's application is a
		// BritishGasApplication. Otherwise getAppContext() and getApplication() return null.
		if ((context != null) && (context.getApplication() instanceof BritishGasApplication)) {
			appContext = context.getApplicationContext();
			application = (BritishGasApplication) context.getApplication();
		}
		// The progress dialog is indeterminate, and its cancel is routed to onCancel, which
		// cancels the task.
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(this);
	}

	/**
	 * Note, be careful with this as the references to the return may be to a
	 * progress dialog that has been destroyed.
	 * 
	 * @return the progressDialog
	 */
	public final ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Show an alert on the screen.
	 * 
	 * @param title
	 *            alert title
	 * @param message
	 *            alert message
	 * @param neutralButtonText
	 *            button text
	 */
	protected final void showAlert(final String title, final String message, final String neutralButtonText) {
        // If the alert cannot be built or shown, the activity is finished instead. The alert
        // cannot be cancelled, so only its button closes it.
        try {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dialog.dismiss();
                }
            };
            try {
                new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(neutralButtonText, listener)
                    .setCancelable(false)
                    .show();
            } catch (final Exception ex) {
				activity.finish();
			}
        } catch (final Exception ex) {
            activity.finish();
        }
	}

	/**
	 * @return the activity
	 */
	public final Activity getActivity() {
		return activity;
	}

	/**
	 * @return the application
	 */
	public final BritishGasApplication getApplication() {
		return application;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// startTime is set here, not in the constructor, so it marks when the task starts
		// executing.
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onPostExecute(final Result result) {
        // A failure during post-execute finishes the activity rather than propagating.
        try {
            super.onPostExecute(result);
            logTaskDuration();
        }catch (final Exception ex) {
            activity.finish();
        }
	}

	/**
	 * Dismiss any progress dialog, if showing.
	 */
	public final void dismissProgressDialog() {
        // Can be called whether or not the dialog is showing. A failure while dismissing finishes
        // the activity.
        try {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        } catch (final Exception ex) {
            activity.finish();
        }
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
        try {
            // Cancels the task with interruption when the progress dialog is cancelled. A failure
            // here finishes the activity.
            cancel(true);
            logTaskDuration();
        } catch (final Exception ex) {
            activity.finish();
        }
	}

	/**
	 * Reads the current time and task name; nothing is reported.
	 */
	private void logTaskDuration() {
		System.currentTimeMillis();
		getClass().getSimpleName();
	}

	/**
	 * Get the app context.
	 * 
	 * @return the application context
	 */
	public final Context getAppContext() {
		return appContext;
	}

}
