/*
 * Contract for a menu entry. It builds the entry's main, secondary and footer views from the host
 * activity, parent container and inflater. It also creates a ModuleAction for a given Context.
 */
package com.lantenex.android.britishgas.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.module.ModuleAction;

public interface MenuItemView {
    View createMainView(final Activity activity, final ViewGroup container,
                             final LayoutInflater layoutInflater);

    View createSecondaryView(final Activity activity, final ViewGroup container,
                             final LayoutInflater layoutInflater);

    View createFooterView(final Activity activity, final ViewGroup container,
                             final LayoutInflater layoutInflater);

    ModuleAction createModuleAction(Context context);
}
