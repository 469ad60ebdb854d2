/*
 * Runs one shell command line in the background and hands its text output back to the activity
 * that started it. doInBackground calls runCommand, which publishes a "Running:" progress message
 * and executes the command through ShellCommand. A missing or non-zero exit code, or any
 * exception, becomes a message starting with "Error". onPostExecute then gives that string to the
 * activity if it implements ResultListener, and otherwise shows it in a generic error popup. A
 * cancelled task delivers nothing.
 */
package com.lantenex.android.britishgas.testing;

import android.app.Activity;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.BritishGasAsyncTask;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.ShellCommand;

public class RunShellCommandAsyncTask extends BritishGasAsyncTask
{
    private String command;
    private int requestCode;

    /**
     * With no activity and a null command, runCommand skips execution and returns an empty string.
     */
    protected RunShellCommandAsyncTask() {
        super(null);
    }

    /**
     * Runs the command for the activity, which gets the output (or the error) with the request code.
     */
    RunShellCommandAsyncTask(final Activity activity, final String command, final int requestCode) {
        super(activity);
        this.command = command;
        this.requestCode = requestCode;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return runCommand();
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        String result = (String)obj;
        dismissProgressDialog();

        // This check lets TestPageActivity cancel the task on destroy without the result reaching
        // the destroyed screen.
        if (!isCancelled())
        {
            Activity activity = getActivity();
            if (activity instanceof ResultListener)
            {
                ResultListener listener = (ResultListener)activity;
                listener.onResult(requestCode, result);
            }
            else
            {
                PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic), activity, result);
            }
        }
    }

    private String runCommand()
    {
        String output;

        publishProgress(new String[]{"Running: " + command});

        // A null or empty command leaves this empty string as the result, so the listener gets ""
        // rather than an error.
        output = "";

        try
        {
            if (command != null && command.length() > 0)
            {
                ShellCommand sh = new ShellCommand();

                ShellCommand.Result result = sh.executor.execute(command);

                // A null exit code counts as failure, like any non-zero code: an exit code of 1
                // gives "Error:\n" followed by the error text.
                boolean successful = (result.exitCode != null && result.exitCode == 0);

                if (successful)
                {
                    output = result.output;
                }
                else
                {
                    output = "Error:\n" + result.error;
                }
            }
        }
        catch (Exception e)
        {
            output = "Error: " + e.getMessage();
        }

        return output;
    }
}
