package com.ixnotec.chat.components;

/**
 * Runnable that calls access$6400 on the enclosing activity when run.
 */
final class NuanceMessagingActivity$14 implements Runnable {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$14(NuanceMessagingActivity activity) {
      this$0 = activity;
   }

   public void run() {
      NuanceMessagingActivity.access$6400(this.this$0);
   }
}
