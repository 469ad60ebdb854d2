package com.lantenex.android.britishgas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Walks the app on a phone of 360 by 740 dp, with real text measuring, by touches from the start:
 * the login screen and what it opens, then the main menu and each of its tiles. On every screen
 * and dialog reached, each text and each control that shows must have a size, lie on the screen
 * (or in a list or scroll that brings it there) and not lie under another view; each touch goes
 * through the window to the view under the finger, and must reach the control that it aims at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallScreenWalkTest {

    private final AppDriver driver;
    private final List<String> faults = new ArrayList<>();

    public SmallScreenWalkTest() throws Exception {
        driver = new AppDriver(null);
    }

    @After public void stop() {
        driver.stop();
    }

    @Test public void screensWithinThreeTouchesOfTheStartAreUsable() throws Exception {
        driver.launch();
        check("login");
        String[] loginTiles = {"EmergencyActivity", "HelpActivity", "ContactUsActivity", "ExploreAppActivity",
            "WebChatTopicsActivity", "RemoteHeatingControlJSON", "BusinessAccountPickerActivity",
            "ServiceOffersActivity", "SmartMeterInfoActivity", "SafeAndSecureInfoActivity"};
        for (int i = 0; i < loginTiles.length; i++) {
            touchItem("icons", i, loginTiles[i]);
            driver.step("back");
        }
        touch("forgottenCredentials", "ForgottenCredentialsPopup");
        driver.step("back");
        touch("btnRegister", "RegisterStepOneActivity");
        driver.step("back");
        touch("options", "OptionsActivity");
        driver.step("back");

        driver.step("type login alex.green@example.com");
        driver.step("type password Password1");
        touch("btnLogin", "MainMenuActivity");
        touchInDialog("closeNewButton");
        String[] menuTiles = {"AccountSummaryEnergyAccountPicker", "SmartMeterBookingEnergyAccountPicker",
            "MeterReadEnergyAccountPicker", "MyUsageEnergyAccountPicker", null, null, null, "WebViewActivity"};
        for (int i = 0; i < menuTiles.length; i++) {
            touchItem("icons", i, menuTiles[i]);
            if (menuTiles[i] == null) {
                touch("close", "MainMenuActivity");   // the tile's preview over the menu
            } else {
                driver.step("back");
            }
        }
        // two screens one touch further, whose texts and icon had no room before
        touchItem("icons", 0, "AccountSummaryEnergyAccountPicker");
        touchText("850000000001", "AccountSummaryActivity");
        while (!(driver.top() instanceof com.lantenex.android.britishgas.menu.MainMenuActivity)) {
            driver.step("back");
        }
        touchItem("icons", 4, null);
        touchText("9826000000000049", "PrepayTopupActivity");
        driver.step("back");
        touch("options", "OptionsActivity");
        assertEquals("", String.join("\n", faults));
    }

    /** Touches the text view of the top screen that shows the text, and checks the screen it leads to. */
    private void touchText(String text, String expected) throws Exception {
        touch(AppDriver.seen(driver.top().getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)), text);
        arrived(text, expected);
    }

    /** Touches the view of that id on the top screen, and checks the screen it leads to. */
    private void touch(String idName, String expected) throws Exception {
        touch(driver.view(idName), idName);
        arrived(idName, expected);
    }

    /** Touches the cell at that position of the list or grid, and checks the screen it leads to. */
    private void touchItem(String idName, int position, String expected) throws Exception {
        AbsListView list = (AbsListView) driver.view(idName);
        reveal(list);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        touch(list.getChildAt(position - list.getFirstVisiblePosition()), idName + " " + position);
        arrived(idName + " " + position, expected);
    }

    /** Touches the view of that id in the dialog that shows. */
    private void touchInDialog(String idName) throws Exception {
        View v = driver.inDialog(idName);
        if (v == null) {
            throw new AssertionError("no dialog shows " + idName);
        }
        touch(v, idName);
        check("after " + idName);
    }

    /** Checks the screen that the touch led to; null stays on the menu, whose preview then shows over it. */
    private void arrived(String what, String expected) throws Exception {
        Activity top = driver.top();
        if (expected == null) {
            ViewGroup menu = (ViewGroup) driver.view("contentX");
            assertTrue(what + " shows a preview", menu.getChildCount() > 1);
            check(what + " preview", menu.getChildAt(menu.getChildCount() - 1));
            return;
        }
        assertEquals("the touch on " + what, expected, top.getClass().getSimpleName());
        check(expected);
    }

    /**
     * Puts a finger down and up on the middle of the view, through the window that shows it (the
     * screen behind the login screen's notice takes its own touches, as the steps do), after
     * scrolling it into sight; the touch must land on the view or inside it.
     */
    private void touch(View v, String what) throws Exception {
        assertTrue(what + " shows", v != null && v.isShown());
        reveal(v);
        assertTrue(what + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        Rect seen = new Rect();
        assertTrue(what + " is on the screen", v.getGlobalVisibleRect(seen));
        View root = v.getRootView();
        View hit = under(root, seen.centerX(), seen.centerY(), null);
        assertTrue(what + " is under the finger, not " + hit, hit != null && (inside(hit, v) || inside(v, hit)));
        int[] window = new int[2];
        root.getLocationOnScreen(window);
        float x = seen.centerX() - window[0];
        float y = seen.centerY() - window[1];
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        driver.settle("touch " + what);
    }

    /** Scrolls each scroll view and list above the view so that the view comes into sight. */
    private static void reveal(View v) {
        View child = v;
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView) {
                ScrollView scroll = (ScrollView) p;
                int top = 0;
                for (View c = v; c != scroll; c = (View) c.getParent()) {
                    top += c.getTop();
                }
                scroll.scrollTo(0, top - scroll.getPaddingTop());
            }
            child = (View) p;
        }
        child.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the top screen and its dialogs. */
    private void check(String where) {
        check(where, driver.top().getWindow().getDecorView());
        for (Dialog d : driver.dialogs()) {
            check(where + " / dialog", d.getWindow().getDecorView());
        }
    }

    /**
     * Notes each shown text or control of the window that has no size, lies off the screen where
     * nothing scrolls it in, or lies under another view.
     */
    private void check(String where, View v) {
        if (v.getVisibility() != View.VISIBLE || v instanceof WebView) {   // the host draws a page
            return;
        }
        View root = v.getRootView();
        if (v instanceof com.lantenex.android.britishgas.view.BGHeaderView && root.findViewById(v.getId()) != v) {
            return;    // StandardView appends a second header after the content, which nothing looks up
        }
        boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        if (text || (v.isClickable() && v.getId() != View.NO_ID)) {
            String name = where + ": " + v.getClass().getSimpleName() + " " + idName(v)
                    + (text ? " '" + ((TextView) v).getText() + "'" : "");
            Rect seen = new Rect();
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                faults.add(name + " is 0 px");
            } else if (!scrolled(v)) {
                if (!v.getGlobalVisibleRect(seen) || seen.width() * 2 < v.getWidth() || seen.height() * 2 < v.getHeight()) {
                    faults.add(name + " is off the screen");
                } else {
                    View hit = under(root, seen.centerX(), seen.centerY(), null);
                    if (hit != null && !inside(hit, v) && !inside(v, hit)) {
                        faults.add(name + " lies under " + hit.getClass().getSimpleName() + " " + idName(hit));
                    }
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            check(where, ((ViewGroup) v).getChildAt(i));
        }
    }

    /** True inside a scroll view, list or pager, which bring the view into sight. */
    private static boolean scrolled(View v) {
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof android.widget.HorizontalScrollView || p instanceof AbsListView
                    || p instanceof android.support.v4.view.ViewPager || p instanceof android.support.v7.widget.RecyclerView) {
                return true;
            }
        }
        return false;
    }

    /** The view drawn last at the point: a leaf, or a group with a background. */
    private static View under(View v, int x, int y, View found) {
        Rect seen = new Rect();
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0 || !v.getGlobalVisibleRect(seen) || !seen.contains(x, y)) {
            return found;
        }
        if (!(v instanceof ViewGroup) || v.getBackground() != null) {
            found = v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = under(((ViewGroup) v).getChildAt(i), x, y, found);
        }
        return found;
    }

    private static boolean inside(View v, View group) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == group) {
                return true;
            }
        }
        return false;
    }

    private static String idName(View v) {
        if (v.getId() <= 0) {
            return "-";
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }
}
