/*
 * Sends analytics hits through one static LabelHolder that every track method shares. Each method
 * calls configure, which creates and fills the holder on first use and resets it on later calls,
 * then writes the fields for its kind of hit and calls send. send stamps the platform, the
 * residential UCRN and the app version, then sends, and logs any exception rather than throwing
 * it. trackAccountPicker turns a picker's ModuleAction and class name into a page hit, and
 * trackSession sends a session hit only after 30 minutes with no session call.
 */
package com.lantenex.android.britishgas.omniture;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.consumption.MyUsageEnergyAccountPicker;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.LabelHolder;

import java.util.Date;
import java.util.List;

public final class OmnitureTracker {
    /**
     * Time of the last trackSession call in epoch milliseconds; 0 until the first call, so the
     * first call sends.
     */
    private static long lastSessionTime;

    /**
     * Shared by all track methods and created lazily by configure.
     */
    private static LabelHolder labels;

    /**
     * On first use sets the account, tracking server and report suite, choosing the suite and test
     * mode from BritishGasApplication.isTesting(); later calls only reset the existing holder.
     */
    private static void configure(final Context context) {
        if (labels != null) {
            labels.reset();
            return;
        }

        labels = new LabelHolder(context);

        if (BritishGasApplication.isTesting()) {
            labels.reportSuite = "your-live-report-suite-id";
        } else {
            labels.reportSuite = "your-report-suite-id";
        }
        labels.trackingServer = "d3.sc.omtrdc.net";
        labels.account = "your-account-id";
        labels.secure = true;

        labels.appVersion = getAppVersion(context);

        if (BritishGasApplication.isTesting()) {
            labels.testMode = true;
        }
    }

    /**
     * Returns the installed versionName, or an empty string when the package manager cannot find
     * this package.
     */
    private static String getAppVersion(final Context context) {
        final PackageManager manager = context.getPackageManager();

        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // skip exception
        }

        if (info != null) {
            return info.versionName;
        }

        return "";
    }

    /**
     * The usage picker, matched by its TAG, gets its own labels in the popup and not-available
     * cases. Actions with no case, such as PASSTHROUGH, send nothing. The label is then prefixed
     * per picker class: the account summary picker sends nothing, and unlisted classes send no hit
     * but still reach the debug log.
     */
    public static void trackAccountPicker(final Context context, final ModuleAction action, final String className) {
        final String label;
        switch (action) {
            case PICKER_POPUP:
                if (className.equals(MyUsageEnergyAccountPicker.TAG)) {
                    label = context.getString(R.string.ch_account_selector);
                } else {
                    label = context.getString(R.string.select_account_overlay);
                }
                break;
            case PICKER_FULL_SCREEN:
                label = context.getString(R.string.account_list);
                break;
            case CROSS_SELL_POPUP:
                label = context.getString(R.string.no_accounts);
                break;
            case NOT_AVAILABLE_POPUP:
                if (className.equals(MyUsageEnergyAccountPicker.TAG)) {
                    label = context.getString(R.string.ch_closed_account);
                } else {
                    label = context.getString(R.string.old_account);
                }
                break;
            case NEW_ACCOUNT:
                label = context.getString(R.string.new_account);
                break;
            default:
                label = null;
        }

        if (label == null) {
            return;
        }

        // AccountSummary
        if (className.equals("AccountSummaryEnergyAccountPicker")) {
            return;
        } else if (className.equals("InsuranceRepairAccountPickerActivity")) {
            OmnitureTracker.trackPage(context, "Book Engineer " + label, context.getString(R.string.book_an_engineer));
        } else if (className.equals("MeterReadEnergyAccountPicker")) {
            OmnitureTracker.trackPage(context, "Submit Meter Read - " + label, context.getString(R.string.submit_meter_read));
        } else if (className.equals(MyUsageEnergyAccountPicker.TAG)) {
            OmnitureTracker.trackPage(context, context.getString(R.string.consumption_hub) + " - " + label, context.getString(R.string.my_usage));
        }

        TestLog.debug("Omniture", className);
    }

    /**
     * A home page hit in the home section also carries account summaries. When the list is not
     * empty, each of its first three entries is copied unless it is null, empty or the text null
     * in any case.
     */
    public static void trackPage(final Context context, final String pageName, final String siteSection) {
        configure(context);
        labels.pageName = pageName;
        labels.siteSection = siteSection;
        if (siteSection.equalsIgnoreCase("home") && pageName.equalsIgnoreCase("home")) {
            final List<String> summary = CommonUtils.getAccountSummaries(context);
            if (summary.size() > 0) {
                if (summary.get(0) != null && summary.get(0).length() > 0 && !summary.get(0).equalsIgnoreCase("null")) {
                    labels.summary1 = summary.get(0);
                }
                if (summary.get(1) != null && summary.get(1).length() > 0 && !summary.get(1).equalsIgnoreCase("null")) {
                    labels.summary2 = summary.get(1);
                }
                if (summary.get(2) != null && summary.get(2).length() > 0 && !summary.get(2).equalsIgnoreCase("null")) {
                    labels.summary3 = summary.get(2);
                }
            }
        }
        send(context);
    }

    /**
     * pageName is cleared so the label hit is sent without a page name.
     */
    public static void trackLabel(final Context context, final String label) {
        configure(context);
        labels.pageName = null;
        labels.label = label;
        send(context);
    }

    public static void trackEvent(final Context context, final String pageName, final String siteSection,
                                  final String eventName) {
        configure(context);
        labels.pageName = pageName;
        labels.eventName = eventName;
        labels.siteSection = siteSection;
        send(context);
    }

    public static void trackDetailed(final Context context, final String pageName, final String siteSection,
                                     final String detailName) {
        configure(context);
        labels.pageName = pageName;
        labels.siteSection = siteSection;
        labels.detail = detailName;
        send(context);
    }

    public static void trackLink(final Context context, final String pageName, final String siteSection,
                                 final String linkName, final boolean isLoggedIn) {
        // The logged-in state is sent as Y or N.
        final String isLoggedInString = isLoggedIn ? "Y" : "N";
        configure(context);
        labels.pageName = pageName;
        labels.siteSection = siteSection;
        labels.linkName = linkName;
        labels.loggedInFlag = isLoggedInString;
        send(context);
    }

    public static void trackSelect(final Context context, final String siteSection, final String selectName,
                                   final String value) {
        // A selection named select, in any letter case, sends nothing.
        if (selectName != null && selectName.equalsIgnoreCase("select")) {
            return;
        }
        configure(context);
        labels.siteSection = siteSection;
        labels.selectAction = selectName;
        labels.selectValue = value;
        send(context);
    }

    public static void trackSection(final Context context, final String siteSection, final String interactionName) {
        configure(context);
        labels.eventName = interactionName;
        labels.siteSection = siteSection;
        send(context);
    }

    public static void trackForm(final Context context, final String formName, final String siteSection,
                                 final String value) {
        configure(context);
        labels.pageName = formName;
        labels.siteSection = siteSection;
        labels.formValue = value;
        send(context);
    }

    /**
     * The value is the direct debit area name, a dash and the status, and it is also written to
     * the debug log.
     */
    public static void trackDirectDebitPlan(final Context context, final DirectDebitSvc.DirectDebitPlanStatus status) {
        final String value = context.getString(R.string.direct_debit_area) + " - " + status;
        TestLog.debug("Omniture", "eVar30 = " + value);
        configure(context);
        labels.pageName = context.getString(R.string.direct_debit_page);
        labels.siteSection = context.getString(R.string.direct_debit_area);
        labels.directDebitStatus = value;
        send(context);
    }

    public static void trackDirectDebitAdjust(final Context context, final DirectDebitSvc.DirectDebitPlanStatus status) {
        final String value = context.getString(R.string.direct_debit_area) + " - " + status;
        TestLog.debug("Omniture", "eVar31 = " + value);
        configure(context);
        labels.pageName = context.getString(R.string.direct_debit_adjust_page);
        labels.siteSection = context.getString(R.string.direct_debit_area);
        labels.directDebitAdjustStatus = value;
        send(context);
    }

    public static void trackDetailText(final Context context, final String site, final String value) {
        configure(context);
        labels.siteSection = site;
        labels.detailText = value;
        send(context);
    }

    /**
     * Sends a session hit keyed by the formatted current time, but only when more than 30 minutes
     * have passed since the previous call. The timestamp is updated on every call, so steady use
     * keeps one session: calls at 0, 20 and 45 minutes send only at 0.
     */
    public static void trackSession(final Context context) {
        final long trackingWindow = 1800000; // 30 minutes

        // if the last session was >30mins ago...
        if (lastSessionTime < System.currentTimeMillis() - trackingWindow) {
            final String dateString = Formats.formatDateTime(new Date());
            TestLog.debug("Omniture", "TRACKING SESSION " + dateString);
            configure(context);
            labels.sessionId = dateString;
            send(context);
        }

        lastSessionTime = System.currentTimeMillis();
    }

    /**
     * Both counts are sent as decimal strings.
     */
    public static void trackCounts(final Context context, final String pageName, final String siteSection,
                                   final int countA, final int countB) {
        configure(context);
        labels.pageName = pageName;
        labels.siteSection = siteSection;
        labels.countA = String.valueOf(countA);
        labels.countB = String.valueOf(countB);
        send(context);
    }

    public static void trackExtra(final Context context, final String pageName, final String siteSection,
                                  final String value) {
        configure(context);
        labels.pageName = pageName;
        labels.siteSection = siteSection;
        labels.extraValue = value;
        send(context);
    }

    /**
     * value is a string resource id, resolved to text before sending.
     */
    public static void trackMessage(final Context context, final String pageName, final String siteSection,
                                    final int value) {
        configure(context);
        labels.pageName = pageName;
        labels.siteSection = siteSection;
        labels.messageText = context.getString(value);
        send(context);
    }

    /**
     * value is a string resource id for the banner text.
     */
    public static void trackBanner(final Context context, final int value) {
        configure(context);
        labels.bannerText = context.getString(value);
        send(context);
    }

    /**
     * Runs after each track method has set its fields, and overwrites the platform, UCRN and app
     * version every time. An exception from LabelHolder.send is logged with its message and not
     * rethrown.
     */
    private static void send(final Context context) {
        labels.platform = "Android";
        labels.ucrn = AccountHelper.getResidentialUcrn(context);

        labels.appVersion = getAppVersion(context);

        try {
            labels.send();
        } catch (final Exception e) {
            TestLog.error("Omniture", e.getMessage());
        }
        return;
    }

    public static void trackFeature(final Context context, final String site, final String value) {
        configure(context);
        labels.siteSection = site;
        labels.feature = value;
        send(context);
    }

    /**
     * pageName is set to null after sending, so the next hit does not carry the push page name
     * unless it sets its own.
     */
    public static void trackPushNotification(final Context context, final boolean loggedIn, final String value) {
        configure(context);
        if (loggedIn) {
            labels.pageName = context.getString(R.string.push_notification_clicked_logged_in);
        } else {
            labels.pageName = context.getString(R.string.push_notification_clicked_anonymous);
        }
        labels.siteSection = context.getString(R.string.push_notification_app_area);
        labels.pushText = context.getString(R.string.push_notification_evar_value) + " - " + value;
        send(context);
        labels.pageName = null;
    }

    /**
     * Sets only the section and status on top of whatever configure leaves in the holder.
     */
    public static void trackStatus(final Context context, final String site, final String value) {
        configure(context);
        labels.siteSection = site;
        labels.status = value;
        send(context);
    }
}
