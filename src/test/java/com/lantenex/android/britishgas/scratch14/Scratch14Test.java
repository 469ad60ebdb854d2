package com.lantenex.android.britishgas.scratch14;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.lantenex.android.britishgas.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class Scratch14Test {
    @Test public void t() throws Exception {
        AppDriver d = new AppDriver(null).launch();
        try {
            d.logIn("alex.green@example.com", "Password1");
            d.step("tap Your / usage").step("tap 850000000001").step("tap Meter reading history");
            ListView l = (ListView) d.top().findViewById(com.lantenex.android.britishgas.R.id.list);
            System.out.println("SCR count=" + l.getAdapter().getCount() + " children=" + l.getChildCount() + " h=" + l.getHeight() + " density=" + l.getResources().getDisplayMetrics().density);
            for (int i = 0; i < l.getChildCount(); i++) {
                ViewGroup c = (ViewGroup) l.getChildAt(i);
                System.out.println("SCR child " + i + " h=" + c.getHeight());
                for (int j = 0; j < c.getChildCount(); j++) System.out.println("SCR   " + c.getChildAt(j).getHeight() + " vis=" + c.getChildAt(j).getVisibility());
            }
            View p = l; while (p.getParent() instanceof View) { p = (View) p.getParent(); System.out.println("SCR parent " + p.getClass().getSimpleName() + " h=" + p.getHeight()); }
        } finally { d.stop(); }
    }
}
