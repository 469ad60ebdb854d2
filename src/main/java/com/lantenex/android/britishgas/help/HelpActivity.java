/*
 * Builds the Help screen as a two-page swipeable pager, with FAQs on the first page and videos on
 * the second, each page a fragment created by the inner adapter. The launching intent's
 * "login_page_tile_identifier" flag is read first. It decides whether the footer slider is hidden,
 * and the adapter copies it into every page fragment's arguments so later help screens can pass it
 * on. On each resume, a shortcut flag in the same intent triggers an analytics label.
 */
package com.lantenex.android.britishgas.help;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.view.StandardView;

import java.lang.reflect.Field;

public class HelpActivity extends BritishGasBaseActivity {

    private ViewPager viewPager;
    private HelpPagerAdapter pagerAdapter;
    /**
     * Stays false unless the intent carries the login flag set to true; it must be final before
     * the adapter is built, because the adapter copies the value rather than reading this field.
     */
    private boolean loginPage = false;

    @SuppressLint("NewApi")
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            loginPage = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }

        setContentView(R.layout.help);
        if (loginPage) {
            TestLog.debug("HelpActivity", " Login page : " + loginPage);
            StandardView standardView = (StandardView) findViewById(R.id.view);
            // Only screens opened from the login page lose the footer slider; otherwise the
            // standard footer is left as is.
            standardView.hideFooterSlider();
        }
        viewPager = (ViewPager) findViewById(R.id.pager);

        // Created after loginPage is read, so both pages receive the caller's flag in their
        // arguments.
        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager(), loginPage);
        viewPager.setAdapter(pagerAdapter);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        // An alpha of 1.0 draws the titles of the side tabs fully opaque, like the current tab,
        // instead of dimmed.
        pagerTabStrip.setNonPrimaryAlpha(1.0f);

        // The getColor(int, Theme) overload exists only from Marshmallow on, so older devices use
        // the one-argument form; passing a null theme resolves the plain colour resource.
        if (CommonUtils.isPreMarshmallow()) {
            pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.bggreen));
        } else {
            pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.bggreen, null));
        }

        //Custom height for title indicator
        try {
            // Sets the private field "mIndicatorHeight" by name using the indicator-height dimension. If the
            // field is missing or cannot be set, the error is swallowed, printed only in test
            // builds, and the strip keeps its own value.
            Field field = PagerTabStrip.class.getDeclaredField("mIndicatorHeight");
            field.setAccessible(true);
            field.set(pagerTabStrip, getResources().getDimensionPixelSize(R.dimen.pager_title_indicator_height));
        } catch (NoSuchFieldException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
        // Raised above its siblings in z-order so the pager content does not draw over the footer.
        footer.bringToFront();

        // On versions before Honeycomb, the first child of the footer gets an opaque white
        // background set in code.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            View footerRow = footer.getChildAt(0);
            footerRow.setBackgroundColor(0xFFFFFFFF);
        }

    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        // The activity keeps the same intent across resumes, so while the shortcut flag is true
        // the label is tracked again each time the user returns here from a child screen.
        if (getIntent().hasExtra("shortcut_identifier") && getIntent().getBooleanExtra("shortcut_identifier", false)) {
            OmnitureTracker.trackLabel(this, getString(R.string.analytics_shortcut_helpandadvice));
        }
    }

    @Override
    protected final void onPauseActivity() {
        super.onPauseActivity();
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager does not already hold that
     * page's fragment, so each Bundle built there becomes the new fragment's first arguments.
     */
    public final class HelpPagerAdapter extends FragmentPagerAdapter {
        private boolean loginPage = false;

        public HelpPagerAdapter(final FragmentManager fm, final boolean loginPage) {
            super(fm);
            this.loginPage = loginPage;
        }

        @Override
        public final int getCount() {
            // Fixed at two to match the two cases in getItem; any other position there reaches
            // default and returns null.
            return 2;
        }

        @Override
        public final Fragment getItem(final int position) {
            Fragment fragment = null;
            Bundle bundle = null;

            switch(position){
            case 0:
                bundle = new Bundle();
                bundle.putBoolean("login_page_tile_identifier", loginPage);
                fragment = new HelpFaqListFragment();
                fragment.setArguments(bundle);
                break;
            case 1:
                bundle = new Bundle();
                bundle.putBoolean("login_page_tile_identifier", loginPage);
                fragment = new HelpVideoListFragment();
                fragment.setArguments(bundle);
                break;
            default:
                break;
            }
            return fragment;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            // Position 0 gets the FAQ title, and every other position, including 1, gets the
            // videos title.
            if (position == 0) {
                return getString(R.string.help_faqs_title);
            }
            return getString(R.string.help_videos_title);
        }
    }
}
