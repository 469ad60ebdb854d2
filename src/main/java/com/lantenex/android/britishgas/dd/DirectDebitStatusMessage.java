/*
 * Turns a direct debit plan status into the text and flags that a status screen shows.
 * updateForStatus sets all of its values together for each status it knows, and the getters then
 * read them back.
 */
package com.lantenex.android.britishgas.dd;

import android.app.Activity;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;

public final class DirectDebitStatusMessage {
    private String message = "";
    private boolean onTarget = false;
    private boolean increaseRequired = false;

    private boolean showDashboard = false;
    private int messageResId = 0;

    public final String getMessage() {
        return message;
    }

    public final int getMessageResId() {
        return messageResId;
    }

    public final boolean isOnTarget() {
        return onTarget;
    }

    public final boolean isIncreaseRequired() {
        return increaseRequired;
    }

    /**
     * Credit statuses ask for a decrease and debt statuses for an increase, both with the
     * off-target text; a status not listed keeps the previous values.
     */
    public final void updateForStatus(Activity act, DirectDebitSvc.DirectDebitPlanStatus status) {
        switch (status) {
        case EXTREME_CREDIT:
        case SLIGHT_CREDIT:
            message = act.getString(R.string.dd_decrease_dd);
            messageResId = R.string.dd_off_target_message;
            onTarget = false;
            increaseRequired = false;
            showDashboard = false;
            break;
        case EXTREME_DEBT:
        case SLIGHT_DEBT:
            message = act.getString(R.string.dd_increase_dd);
            messageResId = R.string.dd_off_target_message;
            onTarget = false;
            increaseRequired = true;
            showDashboard = false;
            break;
        case ON_TARGET:
            messageResId = R.string.dd_on_target_message;
            message = act.getString(R.string.dd_manage_dd);
            onTarget = true;
            increaseRequired = false;
            showDashboard = true;
            break;
        default:
        }
    }
}
