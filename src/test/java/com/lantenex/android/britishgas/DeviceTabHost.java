package com.lantenex.android.britishgas;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for tab hosts: Robolectric's own TabHost shadow keeps the tabs to itself, so the
 * tab widget never gets the tabs' indicator views that a device shows (and that the top-up screens
 * count and style). These shadows override nothing, so the real TabHost runs as on a device.
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    /** The tab specs likewise: their real indicators. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
