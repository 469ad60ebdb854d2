package com.ixnotec.chat.components;

import com.ixnotec.translator.recognition.RecognitionUpdateListener;

/**
 * Recognition update listener bound to its activity; it adds no behaviour here.
 */
final class NuanceMessagingActivity$8 implements RecognitionUpdateListener {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$8(NuanceMessagingActivity activity) {
      this$0 = activity;
   }
}
