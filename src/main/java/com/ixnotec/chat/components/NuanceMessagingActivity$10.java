package com.ixnotec.chat.components;

import com.ixnotec.translator.recognition.EndpointingListener;

/**
 * Endpointing listener bound to its activity; it adds no behaviour here.
 */
final class NuanceMessagingActivity$10 implements EndpointingListener {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$10(NuanceMessagingActivity activity) {
      super();
      this$0 = activity;
   }
}
