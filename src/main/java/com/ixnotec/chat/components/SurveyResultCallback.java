/*
 * Success callback for the survey URL request. It casts the response to EngagementResponse and
 * builds the survey address from the customer id, "?" and the engagement id. It then shows that
 * address in the survey fragment and closes the chat session, unless the controller was already
 * released.
 */
package com.ixnotec.chat.components;

import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.response.EngagementResponse;

final class SurveyResultCallback implements ResponseCallback {
    final SurveyController surveyController;

    SurveyResultCallback(SurveyController surveyController) {
        this.surveyController = surveyController;
    }

    @Override
    public final void onResponse(Object obj) {
        EngagementResponse response = (EngagementResponse) obj;
        if (surveyController.messaging != null) {
            surveyController.showSurveyFragment(response.getCustomerId() + "?" + response.getEngagementId());
            surveyController.messaging.closeChatSession();
        }
    }
}
