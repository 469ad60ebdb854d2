/*
 * Renders a PageList into Android views. renderPage walks the pages and wraps each one in a
 * ConditionalLinearLayout, then asks createLabelView and createView for widgets chosen by
 * ViewUtils.classForType and built by reflection. Every view then passes through registerView. It
 * reads the view's style into a pending property list kept as a view tag, assigns an id from a
 * static counter when the properties declare an id key, and hands off to attachChild, which
 * applies the properties and adds the view to its parent. A fresh id map is created for each
 * render and threaded through every call down to PropertyApplier.
 */
package com.ixnotec.guide.render;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.R;
import com.ixnotec.guide.render.layouts.ConditionalLinearLayout;
import com.ixnotec.guide.render.layouts.SelectionListView;
import com.ixnotec.guide.render.util.ViewUtils;
import com.ixnotec.guide.store.model.Page;
import com.ixnotec.guide.store.model.PageList;
import com.ixnotec.guide.store.model.node.Node;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds Android views for a PageList by mapping each page's type label to a widget class and
 * styling it from the chat resources (R).
 */
public class ViewRenderer {
    // Next id handed out to a view that declares an id key
    static int nextViewId = 990;

    /**
     * Resource id used only as a key for View.setTag/getTag. The tag it keys holds a view's
     * pending DynamicProperty list from registerView until attachChild consumes it.
     */
    static int childrenTagKey = R.animator.design_appbar_state_list_animator;
    private static String logTag = "b";

    /**
     * Applies a view's pending properties and adds it to rootView, but only while the pending list
     * is still on the view. A null view, or one without the tag, is left alone.
     */
    private static void attachChild(View parent,
                                    ViewGroup rootView,
                                    HashMap<String, Integer> mapping) {
        View childView;
        List<DynamicProperty> children;

        childView = parent;
        if (childView == null)
            return;
        if (childView.getTag(childrenTagKey) != null) {
            Log.d(logTag, "Add childview: " + mapping);
            children = (List<DynamicProperty>) childView.getTag(childrenTagKey);
            PropertyApplier.applyProperties(childView, children, rootView, mapping);
            // Clearing the tag before addView makes a second call for the same view do nothing,
            // instead of adding a view that already has a parent, which addView rejects with
            // IllegalStateException.
            childView.setTag(childrenTagKey, null);
            rootView.addView(childView);
            Log.d(logTag, childView.getClass().getSimpleName() +
                    " visible: " + childView.getVisibility());
        }
    }

    /**
     * Builds the label widget for a page's text through its (Context, String) constructor and
     * registers it under the "label" style. Null text, an unresolved class or any reflection
     * failure returns null and adds nothing.
     */
    private static View createLabelView(Context context,
                                        String text,
                                        ViewGroup parent,
                                        HashMap<String, Integer> mapping) {
        if (text == null)
            return null;
        Class clazz;
        View labelView;

        clazz = ViewUtils.classForType("label");
        if (clazz == null) {
            return null;
        }
        labelView = null;
        try {
            labelView = (View) clazz.getConstructor(Context.class, String.class).newInstance(context, text);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (labelView == null)
            return null;

        registerView(labelView, parent, "label", mapping);
        return labelView;
    }

    /**
     * Creates the widget for page p from its type label and registers it into parent. It returns
     * the last view created, or null when the type has no widget class or nothing was built.
     */
    private static View createView(Context context,
                                   Page p,
                                   ViewGroup parent,
                                   HashMap<String, Integer> mapping) {
        String elNme;
        Class<?> elementClass;
        View elementView;

        elementView = null;
        try {
            elNme = p.getTypeLabel();
            elementClass = ViewUtils.classForType(elNme);
            // The list view is added before the class check below, so it stays in parent even when
            // the type resolves to no widget class and null is returned.
            if (elNme.equals("List")) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parent.addView(new SelectionListView(context, p.getTarget()), layoutParams);
            }
            if (elementClass == null) {
                return null;
            }

            // Button pages and pages with children cast parent to LinearLayout, so in those cases
            // parent must be one or the cast throws ClassCastException.
            if (elNme.equals("Button")) {
                ((LinearLayout) parent).setGravity(Gravity.CENTER_HORIZONTAL);
                ((LinearLayout) parent).setOrientation(LinearLayout.VERTICAL);
            }

            // With children, one widget is built per child node and each is registered into the
            // same parent. elementView ends up holding the last one; for example, three children
            // give three views and the third is returned.
            if (p.getChildren() != null) {
                ((LinearLayout) parent).setGravity(Gravity.CENTER_HORIZONTAL);
                for (Node n : p.getChildren()) {
                    Log.d(logTag, "property: " + n.describe());
                    elementView = (View) elementClass.getConstructor(Context.class, Node.class).newInstance(context, n);
                    if (elementView != null) {
                        Log.d(logTag, "elNme: " + elNme);
                        registerView(elementView, parent, elNme, mapping);
                    }
                }
            } else {
                // Without children, the single widget is built from the page's target node.
                elementView = (View) elementClass.getConstructor(Context.class, Node.class).newInstance(context, p.getTarget());
                if (elementView != null) {
                    registerView(elementView, parent, elNme, mapping);
                }
            }
        } catch (NoSuchMethodException e) {
            // Reflection failures are only printed, so the method returns whatever elementView
            // held last: null, or the view from an earlier child in the loop.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return elementView;
    }

    /**
     * Reads the style for tag into a fresh property list and stores it on the view. It then gives
     * the view an id if the properties carry an id key, and finally attaches it to rootView.
     */
    private static void registerView(View v,
                                     ViewGroup rootView,
                                     String tag,
                                     HashMap<String, Integer> mapping) {
        ArrayList<DynamicProperty> properties = new ArrayList<>();
        ViewUtils.applyLayoutAttributes(v.getContext(), tag, properties);
        v.setTag(childrenTagKey, properties);

        String uniqueKey = PropertyApplier.extractIdKey(v, properties);
        // The key goes into mapping before attachChild hands mapping to applyProperties. With
        // nextViewId at 990, the first keyed view gets id 990 and the counter moves to 991. The
        // counter is static, so ids keep rising across renders while mapping starts empty each
        // time.
        if (!TextUtils.isEmpty(uniqueKey)) {
            mapping.put(uniqueKey, nextViewId);
            v.setId(nextViewId);
            nextViewId++;
        }
        attachChild(v, rootView, mapping);
    }

    /**
     * Renders all pages into parent and returns their display texts, each followed by a comma, or
     * null when pages is null. The list must hold at least one page, since get(0) runs before any
     * other check. Example: a finished list of pages with display texts "a", "b" and "c" renders
     * the first bare and returns "b,c,".
     */
    public static String renderPage(Context c, PageList pages, ViewGroup parent) {
        if (pages == null) {
            return null;
        }
        int startIndex = 0;
        HashMap<String, Integer> cachedViewId = new HashMap<> ();
        ArrayList<Page> list = pages.getPages();

        StringBuilder displayText = new StringBuilder();
        Page firstPage = list.get(0);
        // A finished list renders its first page straight into parent, with no wrapper, label or
        // display text.
        if (pages.isFinished()) {
            createView(c, firstPage, parent, cachedViewId);
            startIndex++;
        }
        for (int i = startIndex; i < list.size(); i++) {
            Page pp = list.get(i);

            // Each remaining page gets its own vertical wrapper, styled and attached to parent
            // first, so its label and widget go inside it with the label above the widget.
            ConditionalLinearLayout lln = new ConditionalLinearLayout(c, pp.getTarget());
            lln.setOrientation(LinearLayout.VERTICAL);

            registerView(lln, parent, "linear", cachedViewId);

            createLabelView(c, pp.getText(), lln, cachedViewId);
            createView(c, pp, lln, cachedViewId);

            displayText.append(pp.getDisplayText());
            displayText.append(",");
        }

        return displayText.toString();
    }
}
