/*
 * Records meter-read events. Two of its methods only write debug lines through TestLog, while
 * showNextAction also sends the follow-up action offered after a submission to OmnitureTracker as
 * a message string resource. The summary screen in this package calls logSubmitResult on each
 * submission outcome, and also when it has no readings to show. All methods are static and share
 * no state.
 */
package com.lantenex.android.britishgas.meter;

import android.content.Context;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public final class MeterReadAnalytics {

    /**
     * Calls type.name(), so a null type throws NullPointerException.
     */
    public static void logEnterMeterRead(MeterReadStep.MeterReadType type) {
        TestLog.debug("MeterReadAnalyticsHelper", "Enter Meter Read: " + type.name());
    }

    public static void logSubmitResult(boolean passed) {
        if (passed) {
            TestLog.debug("MeterReadAnalyticsHelper", "Submit Meter Read Success");
        } else {
            TestLog.debug("MeterReadAnalyticsHelper", "Submit Meter Read FAILED");
        }
    }

    /**
     * Both account summary variants report the same string. VIEW_STATEMENT reaches no tracker call
     * and only writes a log line. A null action throws at the switch.
     */
    public static void showNextAction(Context context, String pageIdentifier, String omnitureSuffix, SubmitMeterReadSvc.MeterReadResult.NextAction action) {
        TestLog.debug("MeterReadAnalyticsHelper", "Meter Read Result Next Action: " + action);
        switch (action) {
            case NONE:
                OmnitureTracker.trackMessage(context, pageIdentifier, omnitureSuffix, R.string.one_and_done_invalid_state_returned);
                TestLog.warning("MeterReadAnalyticsHelper", "TODO: Missing Omniture Value");
                break;
            case ACCOUNT_SUMMARY_SPENT:
            case ACCOUNT_SUMMARY:
                OmnitureTracker.trackMessage(context, pageIdentifier, omnitureSuffix, R.string.one_and_done_account_summary);
                break;
            case DIRECT_DEBIT:
                OmnitureTracker.trackMessage(context, pageIdentifier, omnitureSuffix, R.string.one_and_done_manage_direct_debit);
                break;
            case MAKE_PAYMENT:
                OmnitureTracker.trackMessage(context, pageIdentifier, omnitureSuffix, R.string.one_and_done_make_a_payment);
                break;
            case VIEW_STATEMENT:
                TestLog.warning("MeterReadAnalyticsHelper", "TODO: Missing Omniture Value");
                break;
        }
    }
}
