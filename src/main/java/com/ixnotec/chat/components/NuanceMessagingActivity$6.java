package com.ixnotec.chat.components;

import com.ixnotec.translator.recognition.InterpretationListener;

/**
 * Interpretation listener bound to its activity; it adds no behaviour here.
 */
final class NuanceMessagingActivity$6 implements InterpretationListener {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$6(NuanceMessagingActivity activity) {
      this$0 = activity;
   }
}
