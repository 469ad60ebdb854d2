package com.ixnotec.chat.components;

import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

/**
 * Menu callback that passes every selected item to the activity's options handler and ignores mode
 * changes.
 */
final class NuanceMessagingActivity$12 implements MenuBuilder.Callback {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$12(NuanceMessagingActivity activity) {
      this$0 = activity;
   }

   public void onMenuModeChange(MenuBuilder menu) {
   }

   public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
      return this.this$0.onOptionsItemSelected(item);
   }
}
