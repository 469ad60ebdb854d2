package com.ixnotec.chat.components;

import com.ixnotec.translator.synthesis.PlaybackListener;

/**
 * Playback listener bound to its activity; it adds no behaviour here.
 */
final class NuanceMessagingActivity$9 implements PlaybackListener {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$9(NuanceMessagingActivity activity) {
      this$0 = activity;
   }
}
