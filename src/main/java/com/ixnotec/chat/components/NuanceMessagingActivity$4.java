package com.ixnotec.chat.components;

import android.view.View;
import android.widget.Toast;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.R;
import com.ixnotec.chat.EmailTranscriptRequest;
import com.ixnotec.chat.response.BaseResponse;

/**
 * Receives results from the email-transcript dialog.
 */
final class NuanceMessagingActivity$4 implements ContactEmailDialog.Callback {
   final NuanceMessagingActivity this$0;

   NuanceMessagingActivity$4(NuanceMessagingActivity activity) {
      this$0 = activity;
   }

   public void onAction(int action) {
      // The dialog sends 1011 after a valid address was chosen and it was cancelled; focus is
      // cleared so accessibility focus moves to accessibilityFocusView.
      if(action == 1011) {
         View focusedView = this.this$0.getCurrentFocus();
         if(focusedView != null) {
            focusedView.clearFocus();
         }

         this.this$0.accessibilityFocusView.sendAccessibilityEvent(8);
         this.this$0.accessibilityFocusView.announceForAccessibility(this.this$0.accessibilityFocusView.getContentDescription());
      }

   }

   public void onEmailSelected(String email) {
      // On success only the panel currently in use is closed: secondaryPanel when
      // usesSecondaryPanel is set, otherwise primaryPanel.
      ResponseCallback successCallback = new ResponseCallback() {
         public void onResponse(Object response) {
            Toast.makeText(NuanceMessagingActivity$4.this.this$0, R.string.transcriptEmailSent, 0).show();
            if(!NuanceMessagingActivity$4.this.this$0.usesSecondaryPanel && NuanceMessagingActivity$4.this.this$0.primaryPanel != null) {
               NuanceMessagingActivity$4.this.this$0.primaryPanel.close();
            }

            if(NuanceMessagingActivity$4.this.this$0.usesSecondaryPanel && NuanceMessagingActivity$4.this.this$0.secondaryPanel != null) {
               NuanceMessagingActivity$4.this.this$0.secondaryPanel.close();
            }

         }
      };
      // A failure only shows a toast; no panel is closed.
      ErrorCallback errorCallback = new ErrorCallback() {
         public void onError(BaseResponse response) {
            Toast.makeText(NuanceMessagingActivity$4.this.this$0, R.string.transcriptEmailFailed, 1).show();
         }
      };
      EmailTranscriptRequest.EmailTranscriptBuilder builder = EmailTranscriptRequest.newBuilder().withEmailAddress(email).withCallback(successCallback).withErrorCallback(errorCallback);
      // The spec id is added only when set; otherwise the request is sent without one.
      if(this.this$0.emailSpecId != null) {
         builder.withEmailSpecId(this.this$0.emailSpecId);
      }

      builder.build().send();
   }
}
