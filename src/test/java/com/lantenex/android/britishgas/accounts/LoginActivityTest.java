/*
 * Builds the login screen on its own and checks it against the tiles listed in the
 * modules_login.json asset. setUp installs the keystore class, runs the screen's posted work for
 * 20 ms, and then keeps the icons grid and the asset's ModuleDetails array for the tests to
 * compare cell by cell. A tap is judged by the intent the screen starts, not by a new screen
 * opening.
 */
package com.lantenex.android.britishgas.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * The login screen shows the logged-out tiles of assets/modules_login.json, and a tap on a tile
 * opens that tile's screen; the notice that the app has been shut down stays over it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;
    private ViewGroup grid;
    private JSONArray modules;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built, so it is in place for everything the screen's
        // setup runs.
        AndroidKeyStoreStandIn.install();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        grid = (ViewGroup) login.findViewById(R.id.icons);
        try (InputStream in = login.getAssets().open("modules_login.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one string.
            modules = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("ModuleDetails");
        }
    }

    @Test
    public void showsTheLoggedOutTilesOfTheAsset() throws Exception {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < modules.length(); i++) {
            // An entry with no visible key counts as visible, because optBoolean falls back to
            // true; hidden entries get no place in the expected list.
            if (modules.getJSONObject(i).optBoolean("visible", true)) {
                expected.add(modules.getJSONObject(i).getString("name"));
            }
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        // The lists must match in order as well as content, so the grid has to keep the asset's
        // order.
        assertEquals(expected, shown);
    }

    @Test
    public void shutDownNoticeCannotBeDismissed() {
        // The notice is the latest dialog shown during setup; the back press must leave it
        // showing.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        assertFalse(shadowOf(notice).isCancelable());
    }

    @Test
    public void tapOnATileOpensItsScreen() throws Exception {
        // Cell 2 lines up with asset entry 2 only while entries 0 to 2 are all visible, because
        // the grid holds visible entries alone.
        grid.getChildAt(2).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(modules.getJSONObject(2).getString("activityFQN"), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login_page_tile_identifier", false));
    }
}
