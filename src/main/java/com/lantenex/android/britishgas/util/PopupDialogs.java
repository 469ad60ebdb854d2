/*
 * Builds and shows modal popups, one new Dialog per call, mostly on the shared custom_popup
 * layout. Each method must call setContentView before any findViewById. It then fills the title
 * and content views and hides one of the two button rows: OkContainer holds the single OK button,
 * and CallCancelContainer holds the call/cancel pair. Click and key handlers capture the dialog
 * through final locals, and show() comes last. The simple one-button helpers pass through
 * showPopupWithIntent into showPopupFull. Calls share no state except the ContentHelper values
 * that the what's-new and rating popups write.
 */
package com.lantenex.android.britishgas.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountSummaryLauncher;
import com.lantenex.android.britishgas.credentials.ResetPasswordActivity;
import com.lantenex.android.britishgas.menu.Refreshable;
import com.lantenex.android.britishgas.meter.MeterReadAnalytics;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.MenuDialog;

import java.util.List;

/**
 * Holds only static methods. No dialog reference outlives its call, so a caller that needs to
 * dismiss a popup later must use one of the methods that return the Dialog.
 */
public final class PopupDialogs {

    /**
     * Shows a title, a message and one OK button, with no intent and no activity to finish.
     * Because onCancel is null, showPopupFull always shows a dialog, even when the message is null
     * or empty. OK simply cancels it.
     */
    public static void showPopup(String title, Context context, String message) {
        showPopupWithIntent(title, context, message, null, null, false);
    }

    /**
     * Shows an untitled popup. If the message is null or empty and onCancel is non-null, no dialog
     * appears and showPopupFull starts onCancel at once. Otherwise OK finishes `finish` when it is
     * given, then starts onCancel.
     */
    public static void showIntentPopup(Context context, String message, Intent onCancel, Activity finish) {
        showPopupWithIntent(null, context, message, onCancel, finish, false);
    }

    /**
     * The caller's listener is passed as showPopupFull's OK listener with no intent. The OK button
     * and the close icon therefore both cancel the dialog and then call it with a null view, never
     * with the clicked one. appendClose is true, so the close icon is shown.
     */
    public static void showPopupWithClick(Context context, String title, String message, OnClickListener onCancel) {
        showPopupFull(title, context, message, null, null, onCancel, true);
    }

    /**
     * Keeps the call/cancel pair by hiding OkContainer, and relabels the pair OK and Cancel.
     * Returns the dialog after show() so the caller can dismiss it itself.
     */
    public static Dialog showOkCancelDialog(final Context context, String title, String content, final OnClickListener OK) {
        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        // getWindow() or its attributes can be null before the dialog is shown. The guard skips
        // the transition animation in that case instead of throwing a NullPointerException.
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView message = (TextView) alertD.findViewById(R.id.content);
        message.setText(content);

        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        Button ok = (Button) alertD.findViewById(R.id.call);
        ok.setText(context.getString(R.string.ok));

        // The caller's callback runs before the dismiss and receives the clicked view, so it can
        // still read the dialog's views. The dismiss still happens when OK is null.
        c.a(ok, new OnClickListener() {

            public void onClick(View v) {
                if (OK != null)
                    OK.onClick(v);
                alertD.dismiss();

            }
        });
        // Cancel only dismisses and runs no callback, unlike the Yes/No variant below.
        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(context.getString(R.string.cancel));
        c.a(cancel, new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();

            }
        });
        alertD.show();
        return alertD;
    }

    /**
     * Common path for the one-button popups. The OK listener stays null, so the button's behaviour
     * depends only on onCancel, finish and appendClose.
     */
    public static void showPopupWithIntent(String title, Context context, String content, Intent onCancel, Activity finish, boolean appendClose) {
        showPopupFull(title, context, content, onCancel, finish, null, appendClose);
    }

    /**
     * A null or empty list returns before any Dialog is built, so nothing is shown. Otherwise the
     * standard popupLayout is hidden and whatsNewLayout is filled with one bulleted row per item,
     * in list order. For example, ["A","B"] gives two rows, "• A" and "• B".
     */
    public static void showWhatsNew(String title, final Context context, List<String> whatsNewItems) {
        if (whatsNewItems == null || whatsNewItems.size() <= 0) {
            return;
        }

        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        (alertD.findViewById(R.id.popupLayout)).setVisibility(View.GONE);
        LinearLayout whatsNew = (LinearLayout) alertD.findViewById(R.id.whatsNewLayout);
        whatsNew.setVisibility(View.VISIBLE);
        LinearLayout whatsNewLayout = (LinearLayout) alertD.findViewById(R.id.whatsNewButton);
        whatsNewLayout.setVisibility(View.VISIBLE);
        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);
        for (int i = 0; i < whatsNewItems.size(); i++) {
            final TextView whatsNewText = new TextView(context);
            // Picks the text appearance overload. Before Marshmallow the Context-taking form is
            // used. Otherwise, on SDK 23 and above, the single-argument form is used. If
            // CommonUtils.isPreMarshmallow() is false but SDK_INT is below 23, neither branch runs
            // and the row keeps the default appearance.
            if (CommonUtils.isPreMarshmallow()) {
                whatsNewText.setTextAppearance(context, R.style.BGStandardText);
            } else if (Build.VERSION.SDK_INT >= 23) {
                @SuppressWarnings("deprecation")
                TextView m = whatsNewText;
                m.setTextAppearance(R.style.BGStandardText);
            }
            // Sets the colour the same way. On SDK 23 and above it uses getColor(id, theme) with a
            // null theme; pre-Marshmallow it uses the deprecated one-argument getColor.
            if (!CommonUtils.isPreMarshmallow()) {
                if (Build.VERSION.SDK_INT >= 23) {
                    @SuppressWarnings("deprecation")
                    TextView m = whatsNewText;
                    m.setTextColor(context.getResources().getColor(R.color.black, null));
                }
            } else {
                @SuppressWarnings("deprecation")
                TextView m = whatsNewText;
                m.setTextColor(context.getResources().getColor(R.color.black));
            }
            // Each row is U+2022 (a bullet), one space, then the item text.
            whatsNewText.setText("\u2022" + " " + whatsNewItems.get(i));
            // setPadding takes raw pixels, so this gives 10 px left and top and no right or bottom
            // padding, whatever the screen density.
            whatsNewText.setPadding(10, 10, 0, 0);
            whatsNew.addView(whatsNewText);
        }
        (alertD.findViewById(R.id.CallCancelContainer)).setVisibility(View.GONE);

        OnClickListener cancelClick = null;
        final Activity activity = null;
        final OnClickListener listener = cancelClick;
        final Intent intent = null;

        OnClickListener okListener = new OnClickListener() {

            public void onClick(View v) {
                // The close button is the only control bound to this listener. It writes "false"
                // under WhatsNewPopup only when the stored raw value equals "true", ignoring case,
                // and leaves any other or missing value untouched before cancelling.
                if (v.getId() == R.id.closeNewButton) {
                    if (ContentHelper.getRawValue(context, ContentHelper.Key.WhatsNewPopup) != null && ContentHelper.getRawValue(context, ContentHelper.Key.WhatsNewPopup).equalsIgnoreCase("true"))
                        ContentHelper.putValue(context, ContentHelper.Key.WhatsNewPopup, "false");
                    alertD.cancel();
                    if (listener != null) {
                        listener.onClick(null);
                    }
                } else {
                    if (activity != null) {
                        activity.finish();
                    }
                    if (intent == null) {
                        alertD.cancel();
                        if (listener != null) {
                            listener.onClick(null);
                        }
                    } else {
                        context.startActivity(intent);
                    }

                }
            }
        };
        // Returning true consumes every key event. Back finishes the activity when one is set and
        // dismisses; every other key is swallowed without effect.
        alertD.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (activity != null) {
                        activity.finish();
                    }
                    dialog.dismiss();
                }
                return true;
            }
        });
        // The close button is looked up inside the whatsNewButton container rather than the whole
        // dialog, so its id is searched for only in that row.
        final Button closeButton = (Button) whatsNewLayout.findViewById(R.id.closeNewButton);
        c.a(closeButton, okListener);

        alertD.show();
    }

    /**
     * Shows a one-button popup unless the content is null or empty and an intent is supplied. In
     * that case, when context is non-null, the intent is started directly and no dialog is built.
     * Example: content "" with onCancel set starts onCancel; content "" with onCancel null shows a
     * dialog with an empty message.
     */
    public static void showPopupFull(String title, Context context, String content, Intent onCancel, Activity finish, final OnClickListener OK, boolean appendClose) {
        // Because && binds tighter than ||, this reads (non-empty content) OR (no intent).
        if (content != null && content.length() > 0 || onCancel == null) {
            final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
            alertD.setContentView(R.layout.custom_popup);
            alertD.setCancelable(true);
            if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
                alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
            }

            TextView message = (TextView) alertD.findViewById(R.id.content);
            message.setText(content);
            TextView titleV = (TextView) alertD.findViewById(R.id.title);
            titleV.setText(title);
            (alertD.findViewById(R.id.CallCancelContainer)).setVisibility(View.GONE);

            // Final copies let the anonymous listeners below capture the arguments.
            final Activity activity = finish;
            final OnClickListener listener = OK;
            final Intent intent = onCancel;

            OnClickListener okListener = new OnClickListener() {

                public void onClick(View v) {
                    // The close icon only cancels and runs the listener, ignoring finish and
                    // intent. The OK button first finishes the given activity. Then, with no
                    // intent, it cancels and runs the listener; with an intent, it starts the
                    // intent and does not dismiss the dialog.
                    if (v.getId() == R.id.close) {
                        alertD.cancel();
                        if (listener != null) {
                            listener.onClick(null);
                        }
                    } else {
                        if (activity != null) {
                            activity.finish();
                        }
                        if (intent == null) {
                            alertD.cancel();
                            if (listener != null) {
                                listener.onClick(null);
                            }
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            };

            // Back finishes the activity when one is given and dismisses. The intent and the OK
            // listener are not used on this path, and all other keys are consumed.
            alertD.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (activity != null) {
                            activity.finish();
                        }
                        dialog.dismiss();
                    }
                    return true;
                }
            });
            Button okButton = (Button) alertD.findViewById(R.id.ok);
            c.a(okButton, okListener);

            // The close icon appears only on request. Its current width is applied as equal left
            // and right padding on the title so the text stays centred against the icon, and the
            // icon shares okListener with the OK button.
            if (appendClose) {
                ImageView close = (ImageView) alertD.findViewById(R.id.close);
                int padding = close.getWidth();
                alertD.findViewById(R.id.title).setPadding(padding, 0, padding, 0);
                close.setVisibility(View.VISIBLE);
                c.a(close, okListener);
            }
            // Any exception from show() is swallowed, for example when the context's window is no
            // longer valid. The caller never learns whether the popup appeared.
            try {
                alertD.show();
            } catch (Exception ignored) {
            }
        } else if (context != null){
            context.startActivity(onCancel);
        }
    }

    /**
     * Same as the warning variant, with no extra warning line.
     */
    public static void showCallPopup(Context context, CharSequence title, String message, String numToCall, Intent intent) {

        showCallPopupWithWarning(context, title, message, numToCall, intent, null);
    }

    /**
     * Two-button call confirmation. The call button cancels the dialog and starts the given intent
     * when it is non-null; cancel only dismisses. When numToCall is given, it is shown in
     * numContainer with a notice chosen by its prefix.
     */
    public static void showCallPopupWithWarning(final Context context, CharSequence title, String message, final String numToCall, Intent intent, String warning) {
        final Activity activity = null;
        final Intent mIntent = intent;
        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView messageView = (TextView) alertD.findViewById(R.id.content);
        // A null message hides the content view entirely instead of leaving an empty gap.
        if (message != null) {
            messageView.setText(message);

        } else {
            messageView.setVisibility(View.GONE);

        }
        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);
        if (numToCall != null) {
            TextView numToCallText = (TextView) alertD.findViewById(R.id.numToCall);
            numToCallText.setText(numToCall);
            alertD.findViewById(R.id.numContainer).setVisibility(View.VISIBLE);
            // When a number is displayed, the message is centred to match it.
            messageView.setGravity(Gravity.CENTER);
            // Prefix checks, in order: numbers starting 0800 get the 0800 notice; otherwise 105
            // gets its notice; otherwise 0330 or 0333 gets the 033 notice. Any other number leaves
            // numWarning as the layout defines it. Example: a number beginning 0333 fails the 0800
            // and 105 tests and takes the 033 text.
            if (!numToCall.startsWith("0800")) {
                if (numToCall.startsWith("105")) {
                    TextView number105 = (TextView) alertD.findViewById(R.id.numWarning);
                    number105.setText(context.getString(R.string.call_message_for_105_numbers));
                } else if (numToCall.startsWith("0330") || numToCall.startsWith("0333")) {
                    TextView number033 = (TextView) alertD.findViewById(R.id.numWarning);
                    number033.setText(context.getString(R.string.call_message_for_033_numbers));
                }
            } else {
                TextView number080 = (TextView) alertD.findViewById(R.id.numWarning);
                number080.setText(context.getString(R.string.call_message_for_0800_numbers));
            }
        }
        // The extra warning needs a non-null warning and a non-null number that does not start
        // with 0800. A 0800 number never shows it, even when one is passed.
        if (warning != null && numToCall != null && !numToCall.startsWith("0800")) {
            TextView text = (TextView) alertD.findViewById(R.id.callWarningMessage);
            text.setVisibility(View.VISIBLE);
            text.setText(warning);
        }

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        OnClickListener callListener = new OnClickListener() {

            public void onClick(View v) {
                if (activity != null) {
                    activity.finish();
                }
                // Cancels before starting the intent, so the popup is gone when the next screen or
                // the dialer opens.
                alertD.cancel();
                if (mIntent != null) {
                    context.startActivity(mIntent);
                }

            }
        };
        c.a((Button) alertD.findViewById(R.id.call), callListener);
        c.a((Button) alertD.findViewById(R.id.cancel), new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();

            }
        });

        alertD.show();
    }

    /**
     * Two buttons with caller-supplied labels. The second button only dismisses. The first button
     * finishes activityToFinish when given. Then, without an intent, it cancels and calls
     * cancelHandler with a null view. With an intent, it may log a tracking event and starts the
     * intent while the dialog stays open.
     */
    public static void showCtaPopup(final Context context, String title, String content, final OnClickListener cancelHandler, final Intent onCancelIntent, final Activity activityToFinish, String okButton, String cancelButton, final boolean trackCta, final String ctaName) {

        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView message = (TextView) alertD.findViewById(R.id.content);
        message.setText(content);

        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        Button ok = (Button) alertD.findViewById(R.id.call);
        ok.setText(okButton);

        final OnClickListener listener = cancelHandler;
        c.a(ok, new OnClickListener() {

            public void onClick(View v) {
                if (v.getId() == R.id.close) {
                    alertD.cancel();
                    if (listener != null) {
                        listener.onClick(null);
                    }
                } else {
                    if (activityToFinish != null) {
                        activityToFinish.finish();
                    }
                    if (onCancelIntent == null) {
                        alertD.cancel();
                        if (listener != null) {
                            listener.onClick(null);
                        }
                    } else {
                        if (trackCta) {
                            // The tracking label is built from ctaName. Example: ctaName "Offers"
                            // records "CTA - 'Offers' visited" under the call_to_action_for_url
                            // section, and only when trackCta is true.
                            OmnitureTracker.trackSection(context, context.getString(R.string.call_to_action_for_url), "CTA - '" + ctaName + "' visited");
                        }
                        context.startActivity(onCancelIntent);
                    }


                }
            }
        });

        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(cancelButton);
        c.a(cancel, new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();

            }
        });
        alertD.show();
    }

    /**
     * The confirm button dismisses, finishes activityToFinish when given, then launches the intent
     * for a result with request code 2. The result is therefore delivered to the activity that
     * context refers to. Cancel only dismisses.
     */
    public static void showStartForResultPopup(final Context context, String title, String content, final Intent intent, final Activity activityToFinish, String okButton, String cancelButton) {
        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView message = (TextView) alertD.findViewById(R.id.content);
        message.setText(content);

        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        Button ok = (Button) alertD.findViewById(R.id.call);
        ok.setText(okButton);
        c.a(ok, new OnClickListener() {

            // context is cast to Activity here, so passing an application or service context
            // throws ClassCastException when the button is tapped, not when the popup is built.
            public void onClick(View v) {
                alertD.dismiss();
                if (activityToFinish != null) {
                    activityToFinish.finish();
                }
                ((Activity) context).startActivityForResult(intent, 2);
            }
        });

        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(cancelButton);
        c.a(cancel, new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();

            }
        });
        alertD.show();
    }

    /**
     * Labels the call/cancel pair Yes and No. Unlike showOkCancelDialog, both buttons dismiss
     * first and then call their optional callback with the clicked view. Returns the shown dialog.
     */
    public static Dialog showYesNoDialog(final Context context, String title, String content,
                                         final OnClickListener yes, final OnClickListener no) {
        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView message = (TextView) alertD.findViewById(R.id.content);
        message.setText(content);

        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        Button ok = (Button) alertD.findViewById(R.id.call);
        ok.setText(context.getString(R.string.yes));

        c.a(ok, new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();
                if (yes != null)
                    yes.onClick(v);
            }
        });
        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(context.getString(R.string.no));
        c.a(cancel, new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();
                if (no != null) {
                    no.onClick(v);
                }
            }

        });
        alertD.show();
        return alertD;
    }

    /**
     * Uses its own warranty layout and is not cancelable, so Back and outside taps leave it open.
     * Its ok button is the only way to dismiss it.
     */
    public static void showWarrantyPopup(Context context) {
        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.layout_5year_warranty);
        alertD.setCancelable(false);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        Button ok = (Button) alertD.findViewById(R.id.ok);
        c.a(ok, new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * One-button popup with a caller-chosen label that only dismisses, because no activity is
     * passed on.
     */
    public static void showSimplePopup(Context context, String title, String message, String buttonText) {
        showCancelPopup(context, title, message, buttonText, null);
    }

    /**
     * Reuses the cancel button of the call/cancel pair as the single button and hides the call
     * button. A tap dismisses and then finishes activity when it is non-null. Back cancels through
     * the default handling, which leaves the activity running.
     */
    public static void showCancelPopup(Context context, String title, String message, String buttonText, final Activity activity) {
        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView messageView = (TextView) alertD.findViewById(R.id.content);
        messageView.setText(message);
        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(buttonText);
        c.a(cancel, new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        Button call = (Button) alertD.findViewById(R.id.call);
        call.setVisibility(View.GONE);

        alertD.show();
    }

    /**
     * appendClose is true and there is no intent, so both the close icon and the OK button just
     * cancel the dialog.
     */
    public static void showPopupWithClose(String title, Context context, String message) {
        showPopupWithIntent(title,context,message,null,null,true);
    }

    /**
     * Popup with fixed text drawn from resources: a title, a top body, an image and a bottom line
     * that carries a telephone number. Tapping the bottom line leads to a call. OK, relabelled
     * from the call button, and the visible close icon both dismiss.
     */
    @SuppressLint("NewApi")
    public static void showAccountNumberPopup(final Context context) {


        final Dialog alertAccountNo = new Dialog(context, R.style.Theme_Popup);

        alertAccountNo.setContentView(R.layout.custom_popup);
        alertAccountNo.setCancelable(true);

        (alertAccountNo.findViewById(R.id.cancel)).setVisibility(View.GONE);
        final ImageView closebtn=(ImageView)alertAccountNo.findViewById(R.id.close);
        closebtn.setVisibility(View.VISIBLE);


        TextView titleV = (TextView) alertAccountNo.findViewById(R.id.title);
        titleV.setText(context.getString(R.string.register_customer_number_popup_title));

        (alertAccountNo.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        TextView message = (TextView) alertAccountNo.findViewById(R.id.content);
        message.setText(context.getString(R.string.register_customer_number_popup_body_top));

        ImageView contentImage = (ImageView) alertAccountNo.findViewById(R.id.contentImage);
        contentImage.setVisibility(View.VISIBLE);

        // From API 22 it uses getDrawable with a null theme; older releases use the deprecated
        // one-argument overload.
        if (Build.VERSION.SDK_INT >= 22) {
            contentImage.setImageDrawable(context.getResources().getDrawable(R.drawable.register_account_number_popup, null));
        } else {
            contentImage.setImageDrawable(context.getResources().getDrawable(R.drawable.register_account_number_popup));
        }

        final String telNumber = context.getString(R.string.register_customer_number_popup_tel_number);
        String bottomText = context.getString(R.string.register_customer_number_popup_body_bottom);
        // String.format substitutes telNumber into the bottom-text resource. The resource must
        // therefore hold a matching format specifier; for example, a format of "Call %s" becomes
        // "Call " followed by the number. The result is then parsed as HTML for display.
        bottomText = String.format(bottomText, telNumber);
        TextView contentBottom = (TextView) alertAccountNo.findViewById(R.id.contentBottom);
        contentBottom.setVisibility(View.VISIBLE);
        contentBottom.setText(Html.fromHtml(bottomText));
        c.a(contentBottom, new OnClickListener() {
            @Override
            public void onClick(View v) {

                // When CommonUtils.hasTelephony(context) is true, it opens the call confirmation
                // with an ACTION_CALL tel: intent on top of this popup, which stays open.
                // Otherwise it shows a notice: a plain one before Marshmallow, or the permission
                // popup that links to app settings.
                if(CommonUtils.hasTelephony(context)) {
                    showCallPopup(context, context.getString(R.string.app_name), context.getString(R.string.make_call), telNumber, new Intent("android.intent.action.CALL", Uri.parse("tel:" + telNumber)));
                    return;
                }
                if (CommonUtils.isPreMarshmallow()) {
                    showSimplePopup(context, context.getString(R.string.contact_us_message_details_title), context.getString(R.string.call_not_available), context.getString(R.string.popup_ok_button));
                } else {
                    showPermissionPopup(context.getString(R.string.permission_info_overlay_title), context, context
                            .getString(R.string.permission_info_overlay_message_call));
                }
            }
        });

        // One listener is shared by the OK button and the close icon, so both only dismiss.
        final OnClickListener dismiss = new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertAccountNo.dismiss();
            }
        };
        Button ok = (Button) alertAccountNo.findViewById(R.id.call);
        c.a(ok,dismiss);
        ok.setText(R.string.ok);

        c.a(closebtn, dismiss);

        alertAccountNo.show();

    }

    /**
     * Single-OK popup for a meter read result. title, title2 and message are each hidden when
     * null, while content2 is always shown. Two flags toggle the title image and the second image
     * together with its divider. Unlike most popups here, no window transition animation is set.
     */
    public static final void showMeterReadPopup(final Context context, String title, String message, String title2, SpannedString content2, boolean showNectarTitleImage, boolean showNectarSecondImage, final SubmitMeterReadSvc.MeterReadResult.NextAction nextAction, final Activity finish, final boolean refreshAccounts, final String accNo) {

        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        (alertD.findViewById(R.id.CallCancelContainer)).setVisibility(View.GONE);

        View nectarImage = alertD.findViewById(R.id.nectarTitleImage);
        if (showNectarTitleImage) {
            nectarImage.setVisibility(View.VISIBLE);
        } else {
            nectarImage.setVisibility(View.GONE);
        }

        View nectarImage2 = alertD.findViewById(R.id.nectarTitleImage2);
        View dividerImage2 = alertD.findViewById(R.id.popUpDivider2);
        if (showNectarSecondImage) {
            nectarImage2.setVisibility(View.VISIBLE);
            dividerImage2.setVisibility(View.VISIBLE);
        } else {
            nectarImage2.setVisibility(View.GONE);
            dividerImage2.setVisibility(View.GONE);
        }

        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        if (title == null) {
            titleV.setVisibility(View.GONE);
        } else {
            titleV.setVisibility(View.VISIBLE);
            titleV.setText(title);
        }

        TextView titleV2 = (TextView) alertD.findViewById(R.id.title2);
        if (title2 == null) {
            titleV2.setVisibility(View.GONE);
        } else {
            titleV2.setVisibility(View.VISIBLE);
            titleV2.setText(title2);
        }

        TextView messageV = (TextView) alertD.findViewById(R.id.content);
        if (message == null) {
            messageV.setVisibility(View.GONE);
        } else {
            messageV.setVisibility(View.VISIBLE);
            messageV.setText(message);
        }

        TextView contentV2 = (TextView) alertD.findViewById(R.id.content2);
        contentV2.setVisibility(View.VISIBLE);
        contentV2.setText(content2);

        OnClickListener okListener = new OnClickListener() {

            public void onClick(View v) {
                alertD.dismiss();

                // nextAction is used only when refreshAccounts is true. The account summary
                // service for accNo is started first, then the follow-up action is shown through
                // MeterReadAnalytics.
                if (refreshAccounts) {
                    AccountSummaryLauncher.startAccountSummaryService(context, accNo, false);
                    if (nextAction != null) {
                        MeterReadAnalytics.showNextAction(context, context.getString(R.string.submit_meter_read_confirmation), context.getString(R.string.submit_meter_read), nextAction);
                    }
                }
                // The activity is finished last, after the service start and the next-action call
                // have been made from its context.
                if (finish != null) {
                    finish.finish();
                }
            }
        };

        Button ok = (Button) alertD.findViewById(R.id.ok);
        c.a(ok, okListener);
        alertD.show();
    }

    /**
     * Uses its own payment layout. Each of the three optional messages is hidden when null. It
     * offers a web link, a direct call and a close icon, and each of them dismisses the popup
     * first.
     */
    public static final void showPaymentPopup(final Activity activity, String title, String mrMessage, String linkMessage,
                                        String callMessage, final String url, final String telNumber) {
        final Dialog alertD = new Dialog(activity, R.style.Theme_Popup);
        alertD.setContentView(R.layout.mr_payment_pop_up);
        alertD.setCancelable(true);

        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        if (title == null) {
            titleV.setVisibility(View.GONE);
        } else {
            titleV.setVisibility(View.VISIBLE);
            titleV.setText(title);
        }

        TextView mrMessageV = (TextView) alertD.findViewById(R.id.mrMessage);
        if (mrMessage == null) {
            mrMessageV.setVisibility(View.GONE);
        } else {
            mrMessageV.setVisibility(View.VISIBLE);
            mrMessageV.setText(mrMessage);
        }

        TextView linkMessageV = (TextView) alertD.findViewById(R.id.linkMessage);
        if (linkMessage == null) {
            linkMessageV.setVisibility(View.GONE);
        } else {
            linkMessageV.setVisibility(View.VISIBLE);
            linkMessageV.setText(linkMessage);
        }

        TextView callMessageV = (TextView) alertD.findViewById(R.id.callMessage);
        if (callMessage == null) {
            callMessageV.setVisibility(View.GONE);
        } else {
            callMessageV.setVisibility(View.VISIBLE);
            callMessageV.setText(callMessage);
        }

        Button webLinkButton = (Button) alertD.findViewById(R.id.webLinkButton);
        webLinkButton.setText(activity.getResources().getString(R.string.web_link_button_text));
        c.a(webLinkButton, new OnClickListener() {
            public void onClick(View v) {
                alertD.dismiss();
                Intent myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://" + url));
                activity.startActivity(myIntent);
            }
        });

        Button callButton = (Button) alertD.findViewById(R.id.callButton);
        // telNumber must be non-null, because trim() on the next line runs while the popup is
        // being built. The trim removes only leading and trailing spaces, so " 123 " becomes
        // "tel:123".
        callButton.setText("Call " + telNumber);
        final String uri = "tel:" + telNumber.trim();
        c.a(callButton, new OnClickListener() {
            public void onClick(View v) {
                alertD.dismiss();

                // With telephony present, the call is placed straight away through ACTION_CALL,
                // with no confirmation popup. Without it, the same notice or permission popup is
                // shown as for the account number popup.
                if(CommonUtils.hasTelephony(activity)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    activity.startActivity(intent);
                    return;
                }
                if (CommonUtils.isPreMarshmallow()) {
                    showSimplePopup(activity, activity.getString(R.string.contact_us_message_details_title), activity.getString(R.string.call_not_available), activity.getString(R.string.popup_ok_button));
                } else {
                    showPermissionPopup(activity.getString(R.string.permission_info_overlay_title), activity, activity.getString(R.string.permission_info_overlay_message_call));
                }
            }
        });

        ImageView close = (ImageView) alertD.findViewById(R.id.close);
        c.a(close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Send/Ignore popup. A fixed explanation goes in content2. Send cancels the dialog and, when
     * reportIntent is non-null, starts it as a service. Ignore only dismisses.
     */
    public static void showErrorReportPopup(final Activity activity, CharSequence title, String message, final Intent reportIntent) {

        final Dialog alertD = new Dialog(activity, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView messageView = (TextView) alertD.findViewById(R.id.content);
        messageView.setText(message);
        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        String message2 = activity.getString(R.string.customer_error_report_message);
        if (message2 != null){
            TextView messageView2 = (TextView) alertD.findViewById(R.id.content2);
            messageView2.setVisibility(View.VISIBLE);
            messageView2.setText(message2);
        }

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        OnClickListener okListener = new OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertD.cancel();
                    if (reportIntent == null){
                        return;
                    }
                    // A failure to start the service is swallowed, so the user sees no error; the
                    // stack trace is printed only when the application's isTesting() is true.
                    try {
                        TestLog.debug("", " Error report intent service ");
                        activity.startService(reportIntent);
                    } catch (Exception e) {
                        if(BritishGasApplication.isTesting()) {
                            e.printStackTrace();
                        }
                    }
                }
        };
        Button ok = (Button) alertD.findViewById(R.id.call);
        ok.setText(activity.getString(R.string.customer_error_report_button_send_report));
        c.a(ok, okListener);


        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(activity.getString(R.string.customer_error_report_button_ignore_report));
        c.a(cancel, new OnClickListener() {
            public void onClick(View v) {
                alertD.dismiss();

            }
        });

        alertD.show();
    }

    /**
     * The same Send/Ignore popup as above, plus a reset-password button in restContainer.
     */
    public static void showErrorReportWithReset(final Activity activity, CharSequence title, String message, final Intent reportIntent) {

        final Dialog alertD = new Dialog(activity, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView messageView = (TextView) alertD.findViewById(R.id.content);
        messageView.setText(message);
        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        String message2 = activity.getString(R.string.customer_error_report_message);
        if (message2 != null){
            TextView messageView2 = (TextView) alertD.findViewById(R.id.content2);
            messageView2.setVisibility(View.VISIBLE);
            messageView2.setText(message2);
        }

        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);

        OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                alertD.cancel();
                if (reportIntent == null){
                    return;
                }
                try {
                    TestLog.debug("", " Error report intent service ");
                    activity.startService(reportIntent);
                } catch (Exception e) {
                    if(BritishGasApplication.isTesting()) {
                        e.printStackTrace();
                    }
                }
            }
        };

        OnClickListener resetListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels, then opens ResetPasswordActivity for a result with request code 1.
                // isEmailAlreadyRegistered is set to true, and the result returns to the given
                // activity.
                alertD.cancel();
                Intent intent = new Intent(activity.getApplicationContext(), ResetPasswordActivity.class);
                intent.putExtra("isEmailAlreadyRegistered", true);
                activity.startActivityForResult(intent, 1);
            }
        };
        LinearLayout restContainer = (LinearLayout) alertD.findViewById(R.id.restContainer);
        restContainer.setVisibility(View.VISIBLE);
        Button reset = (Button) alertD.findViewById(R.id.resetPass);

        reset.setVisibility(View.VISIBLE);
        c.a(reset, resetListener);

        Button ok = (Button) alertD.findViewById(R.id.call);
        ok.setText(activity.getString(R.string.customer_error_report_button_send_report));
        c.a(ok, okListener);

        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(activity.getString(R.string.customer_error_report_button_ignore_report));
        c.a(cancel, new OnClickListener() {
            public void onClick(View v) {
                alertD.dismiss();

            }
        });

        alertD.show();
    }

    /**
     * Not cancelable, so the user must pick one of the two buttons. A tracking event with
     * yesClickLinkName is recorded as soon as the popup is built. The rate button records
     * noClickLinkName and the other button records cancelClickLinkName, exactly as the parameters
     * are named.
     */
    public static void showRatePopup(final Activity activity, final String screenName, final String yesClickLinkName, final String noClickLinkName, final String cancelClickLinkName) {
        final Dialog alertD = new Dialog(activity, R.style.Theme_Popup);
        alertD.setContentView(R.layout.rate_popup);
        alertD.setCancelable(false);

        OmnitureTracker.trackSection(activity, screenName, yesClickLinkName);

        Button yesButton = (Button) alertD.findViewById(R.id.ratebritishgas);
        c.a(yesButton, new OnClickListener() {
            public void onClick(View v) {
                String appPackage = activity.getPackageName();
                // Both buttons store "false" under AppRatingPopupShow before acting.
                ContentHelper.putValue(activity, ContentHelper.Key.AppRatingPopupShow, "false");
                OmnitureTracker.trackSection(activity, screenName, noClickLinkName);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                alertD.dismiss();
            }
        });

        Button cancelButton = (Button) alertD.findViewById(R.id.cancelrate);
        c.a(cancelButton, new OnClickListener() {
            public void onClick(View v) {
                ContentHelper.putValue(activity, ContentHelper.Key.AppRatingPopupShow, "false");
                OmnitureTracker.trackSection(activity, screenName, cancelClickLinkName);
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Non-cancelable popup on a MenuDialog built with minimiseInterface, using the migration
     * layout and its own transition. Heading and message text are fixed strings in code. The
     * upgrade button and store icon are hidden, and the note view shows a single link to
     * BackEndServer.PRODUCTION.getUrl().
     */
    public static void showMigrationPopup(final Context context, Refreshable minimiseInterface) {
        final MenuDialog alertD = new MenuDialog(context, minimiseInterface);
        alertD.setContentView(R.layout.migration_popup);
        alertD.setCancelable(false);

        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Migaration_Popup_Transition;
        }

        ImageView headerIcon = (ImageView) alertD.findViewById(R.id.iv_migration_logo);
        headerIcon.setImageResource(R.drawable.loading_flame);

        ImageView upgradeIcon = (ImageView) alertD.findViewById(R.id.iv_google_play_logo);
        Button upgradeButton = (Button) alertD.findViewById(R.id.bv_upgrade_button);
        TextView newAppMessage = (TextView) alertD.findViewById(R.id.tv_new_app_message);
        TextView newAppNote = (TextView) alertD.findViewById(R.id.tv_browser_hyperlink);
        TextView newAppHeading = (TextView) alertD.findViewById(R.id.tv_new_app_question);

        newAppHeading.setText("We’ve shut down this app\n(but it’s not all bad news)");
        newAppMessage.setText("You can still look after your home on our new app. Just search " +
                "for ‘Example Energy’ in your play store." + "\n\n" + "If you’re a landlord or have multiple" +
                " properties, you can access your account on our website." + "\n\n" + "Simply log in and you can" +
                " book an engineer, send meter readings, manage your home cover and do even more."
                + "\n\n" + "And if you’ve got a" +
                " question, hit ‘Chat’ and we’ll be happy to help.");
        upgradeButton.setVisibility(View.GONE);
        upgradeIcon.setVisibility(View.GONE);
        newAppNote.setVisibility(View.VISIBLE);
        newAppNote.setClickable(true);
        // LinkMovementMethod is what lets the anchor parsed from HTML respond to taps;
        // setClickable alone would not open it.
        newAppNote.setMovementMethod(LinkMovementMethod.getInstance());
        String toSpan = "<a href='" + BackEndServer.PRODUCTION.getUrl() + "'>" + " Example Energy" + "</a>";
        // From API 24 the two-argument Html.fromHtml with compact mode is used; earlier releases
        // use the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            newAppNote.setText(Html.fromHtml(toSpan, Html.FROM_HTML_MODE_COMPACT));
        } else {
            newAppNote.setText(Html.fromHtml(toSpan));
        }
        alertD.show();
    }

    /**
     * Combines a click handler with a configure hook. showTwoButtonPopup calls configure with the
     * new Dialog before binding the same object as a button listener, so an implementation can
     * keep the Dialog it will act on when clicked.
     */
    public interface DialogSetup extends OnClickListener {
        void configure(Dialog d);
    }

    /**
     * Two-button popup. The button with id cancel opens this app's system details settings page;
     * the button with id call only dismisses. Back also dismisses, and all other keys are
     * consumed.
     */
    public static void showPermissionPopup(String title, final Context context, String message) {
        if (message != null) {
            message.length();
        }
        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView messageView = (TextView) alertD.findViewById(R.id.content);
        messageView.setText(message);
        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);
        (alertD.findViewById(R.id.CallCancelContainer)).setVisibility(View.VISIBLE);
        (alertD.findViewById(R.id.OkContainer)).setVisibility(View.GONE);
        final Activity finish = null;
        final OnClickListener positiveOK = null;

        OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels are swapped relative to the ids. The cancel button carries the
                // settings text and opens settings, while the call button carries the cancel text
                // and just closes.
                if (v.getId() == R.id.cancel) {
                    if (finish != null) {
                        finish.finish();
                    }
                    alertD.dismiss();
                    // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI opens the system
                    // info page for the package named in the URI, where the user can grant the
                    // permission.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:com.lantenex.android.britishgas"));
                    context.startActivity(i);

                }
                if (v.getId() == R.id.call) {
                    alertD.dismiss();
                    if (positiveOK != null) {
                        positiveOK.onClick(null);
                    }
                }
            }
        };

        Button cancel = (Button) alertD.findViewById(R.id.cancel);
        cancel.setText(context.getString(R.string.permission_info_overlay_settings_button_text));
        c.a(cancel, okListener);
        Button call = (Button) alertD.findViewById(R.id.call);
        call.setText(context.getString(R.string.permission_info_overlay_cancel_button_text));
        c.a(call, okListener);

        alertD.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (finish != null) {
                        finish.finish();
                    }
                    dialog.dismiss();
                }
                return true;
            }
        });
        // The ok button sits in the hidden OkContainer. Its id matches neither branch of
        // okListener, so even a tap on it would change nothing.
        Button okBtn = (Button) alertD.findViewById(R.id.ok);
        c.a(okBtn, okListener);
        alertD.show();
    }

    /**
     * Shows the call/cancel pair with caller labels and actions. The title gets a close icon on
     * its right edge, and tapping anywhere on the title dismisses. Both DialogSetup arguments must
     * be non-null, because configure is called on each.
     */
    public static void showTwoButtonPopup(Context context, String title, String content, String negativeText,
            DialogSetup config, String otherButtonText, DialogSetup otherConfig) {
        final Dialog d = new Dialog(context, R.style.Theme_Popup);
        d.setContentView(R.layout.custom_popup);
        d.setCancelable(true);
        if (d.getWindow() != null && d.getWindow().getAttributes() != null) {
            d.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView messageV = (TextView) d.findViewById(R.id.content);
        messageV.setText(content);

        TextView titV = (TextView) d.findViewById(R.id.title);
        titV.setText(title);
        // Arguments are left, top, right, bottom, so only the right side gets the close drawable,
        // at its intrinsic size.
        titV.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.close_x_button,0);
        titV.setClickable(true);
        c.a(titV, new OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.findViewById(R.id.OkContainer).setVisibility(View.GONE);

        // configure runs before the labels and listeners are set, so any text a configure call
        // puts on the cancel or call button is replaced by negativeText and otherButtonText.
        config.configure(d);
        otherConfig.configure(d);

        Button cancel = (Button) d.findViewById(R.id.cancel);
        cancel.setText(negativeText);
        c.a(cancel, config);

        Button ok = (Button) d.findViewById(R.id.call);
        ok.setText(otherButtonText);
        c.a(ok, otherConfig);
        d.show();
    }

    /**
     * One-button popup in which a fixed character range of the message opens a URL from a string
     * resource. message must be non-null, because the SpannableString constructor reads it. It
     * must also be at least 77 characters long, or setSpan throws IndexOutOfBoundsException.
     */
    public static void showLinkPopup(String title, final Context context, String message, final Activity finish) {

        if (message != null) {
            message.length();
        }

        final Dialog alertD = new Dialog(context, R.style.Theme_Popup);
        alertD.setContentView(R.layout.custom_popup);
        alertD.setCancelable(true);
        if (alertD.getWindow() != null && alertD.getWindow().getAttributes() != null) {
            alertD.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView messageV = (TextView) alertD.findViewById(R.id.content);
        SpannableString messageSpannable = new SpannableString(message);

        messageV.setText(message);

        //Set custom span
        ClickableSpan clickableSpan = new ClickableSpan() {
            // The link dismisses the popup, finishes `finish` when it is given, and opens the
            // resource URL with ACTION_VIEW.
            @Override
            public void onClick(View widget) {
                //link click
                alertD.dismiss();
                if (finish != null) {
                    finish.finish();
                }
                Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(context.getString(R.string.nectar_url)));
                context.startActivity(i);
            }
        };
        // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
        messageV.setMovementMethod(LinkMovementMethod.getInstance());
        // Start 41 is inclusive and end 77 is exclusive, so exactly 36 characters become the link.
        // Flags 0 use the default span behaviour.
        messageSpannable.setSpan(clickableSpan, 41, 77, 0);
        messageV.setText(messageSpannable, TextView.BufferType.SPANNABLE);

        TextView titleV = (TextView) alertD.findViewById(R.id.title);
        titleV.setText(title);

        (alertD.findViewById(R.id.CallCancelContainer)).setVisibility(View.GONE);
        final Intent intent = null;


        // The OK button finishes `finish` when one is given and then cancels the popup.
        OnClickListener cancelListener = new OnClickListener() {

            public void onClick(View v) {
                if (v.getId() == R.id.close) {

                    alertD.cancel();
                } else {
                    if (finish != null) {
                        finish.finish();
                    }
                    if (intent == null) {
                        alertD.cancel();

                    } else {
                        context.startActivity(intent);
                    }

                }
            }
        };
        // Back finishes `finish` when given and dismisses; every other key is consumed.
        alertD.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (finish != null) {
                        finish.finish();
                    }
                    dialog.dismiss();
                }
                return true;
            }
        });
        Button okButton = (Button) alertD.findViewById(R.id.ok);
        c.a(okButton, cancelListener);

        // As in showPopupFull, a failing show() is swallowed silently, so the popup may not appear
        // and the caller is not told.
        try {
            alertD.show();
        } catch (Exception e) {
            // Do nothing
        }
    }
}
