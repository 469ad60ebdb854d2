package com.ixnotec.chat.components;

/**
 * Keeps a reference to the enclosing activity and does nothing else.
 */
final class NuanceMessagingActivity$11 {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$11(NuanceMessagingActivity activity) {
      this$0 = activity;
   }
}
