/*
 * Header bar that inflates R.layout.bg_header_view into itself, shows a title from the first
 * attribute of Styleable.headerViewAttrs or from later calls, and opens a tooltip dialog when
 * tapped in certain login states. Every constructor runs init, which inflates, binds the title
 * view and the tap listener, then applies attributes, in that order. A tap reads the login status
 * from PropertiesHelper each time and, for the statuses the listener lets through, calls
 * showTooltipDialog, which only acts inside a BritishGasBaseActivity.
 */
package com.lantenex.android.britishgas.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Styleable;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.messaging.LoginStatus;

public class BGHeaderView extends FrameLayout {

    private TextView titleView;
    private LoginStatus loginStatus;
    /**
     * Set only in init, to the logged-out tooltip text, so the tooltip always shows that string.
     */
    private int tooltipResId;
    /**
     * Holds the most recently created tooltip; each showTooltipDialog call replaces it.
     */
    private AlertDialog dialog;

    public BGHeaderView(Context context) {
        super(context);
        init(context, null);
    }

    public BGHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BGHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * A null title is ignored and the current text stays; otherwise the text changes at once while
     * the fade animations run on the title view.
     */
    public final void setTitleAnimated(final String title) {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        if (title != null) {
            titleView.startAnimation(fadeOut);
            titleView.setText(title);
            titleView.startAnimation(fadeIn);
        }
    }

    public final void setTitleResource(int res) {
        setTitleAnimated(getContext().getResources().getString(res));
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tooltipResId = R.string.bgheader_logged_out_tool_tip;
        // Clearing children first keeps the inflated layout as the only content.
        removeAllViews();
        inflater.inflate(R.layout.bg_header_view, this);
        // Views must be bound before applyAttributes, which writes into titleView.
        bindViews();
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Index 0 is the first attribute listed in Styleable.headerViewAttrs; when it is absent,
        // getString returns null and the title text ends up empty.
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                Styleable.headerViewAttrs);
        String title = a.getString(0);
        titleView.setText(title);
        a.recycle();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleTextView);
        com.appdynamics.eumagent.runtime.c.a(this, new OnClickListener() {
            public final void onClick(View v) {
                // The stored login status is read on each tap. LOGGED_OUT, USER_CANCELLED and
                // SUCCESS show nothing. Every other status opens the tooltip.
                loginStatus = PropertiesHelper.getLoginStatus();
                if (loginStatus != null) {
                    LoginStatus status = loginStatus;
                    if (!status.equals(LoginStatus.LOGGED_OUT)
                        && !status.equals(LoginStatus.USER_CANCELLED)
                        && !status.equals(LoginStatus.SUCCESS)) {
                        showTooltipDialog();
                    }
                }
            }
        });
    }

    public final void showTooltipDialog() {
        Context context = getContext();
        // A dialog needs an activity window, so from any other context nothing is shown.
        if (!(context instanceof BritishGasBaseActivity)) {
            return;
        }
        String message = context.getResources().getString(tooltipResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Back and outside taps do not close it; Continue is the only way out.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }
}
