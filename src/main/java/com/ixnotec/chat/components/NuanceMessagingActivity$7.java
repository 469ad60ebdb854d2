package com.ixnotec.chat.components;

/**
 * Keeps a reference to the enclosing activity and does nothing else.
 */
final class NuanceMessagingActivity$7 {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$7(NuanceMessagingActivity activity) {
      this$0 = activity;
   }
}
