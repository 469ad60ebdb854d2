/*
 * Shows a themed popup progress dialog while an AsyncTask runs and closes it when the task
 * finishes. The constructor builds the dialog from the custom_progress_bar layout and wires its
 * cancel event to cancel the task. onPreExecute shows the dialog and applies the stored cancelable
 * flag. onPostExecute ignores the result and hands off to finishProgress, which dismisses the
 * dialog.
 */
package com.lantenex.android.britishgas.async;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;

/**
 * Shows a progress dialog while the task runs and dismisses it once the task has finished.
 * Subclasses give AsyncTask's type arguments, or extend it raw to work with Object.
 */
public abstract class ProgressDialogTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The progress dialog.
     */
    private Dialog progressDialog;

    /**
     * Any subclass that overrides this must still call super or finishProgress, or the dialog
     * stays on screen.
     */
    @Override
    protected void onPostExecute(Result aVoid) {
        finishProgress(null);
    }

    public ProgressDialogTask(Context context, String message, String title) {
        // The dialog is created once per task from the given context and is never rebuilt, so a
        // task instance can show it only once.
        progressDialog = new Dialog(context, R.style.Theme_Popup);

        progressDialog.setContentView(R.layout.custom_progress_bar);

        // A null title leaves the layout's own title text in place, while the message is always
        // written.
        if (title != null) {
            ((TextView) progressDialog.findViewById(R.id.title)).setText(title);
        }

        ((TextView) progressDialog.findViewById(R.id.message)).setText(message);

        // Touching outside never closes the dialog; only a cancel, such as the back key when
        // cancelable is true, does.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Passing true interrupts the background thread if it is running.
                ProgressDialogTask.this.cancel(true);
            }
        });
    }

    public ProgressDialogTask(Context context, String message) {
        this(context, message, null);
    }

    /**
     * This sets the dialog directly and records the value in the cancelable field, which
     * onPreExecute applies when it shows the dialog.
     */
    public final void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        progressDialog.setCancelable(cancelable);
    }

    /**
     * Defaults to false, so the back key cannot cancel the task unless setCancelable(true) is
     * called before execute.
     */
    private boolean cancelable = false;

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // The showing check stops a second show if onPreExecute runs while the dialog is already
        // up.
        if(progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
            progressDialog.setCancelable(cancelable);
        }
    }

    /**
     * Errors thrown while finishing or dismissing are swallowed. The exception paths and the
     * finally block dismiss any dialog still showing and drop the reference.
     */
    protected void finishProgress(Void aVoid) {
        try {
            super.onPostExecute((Result) aVoid);

            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        finally {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
