/*
 * Error callback for the survey URL request: it logs the response status code under a fixed tag,
 * then ends the survey flow through finishSurvey, which closes the chat session.
 */
package com.ixnotec.chat.components;

import android.util.Log;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.chat.response.BaseResponse;

final class SurveyErrorCallback implements ErrorCallback {
    final SurveyController surveyController;

    SurveyErrorCallback(SurveyController surveyController) {
        this.surveyController = surveyController;
    }

    @Override
    public final void onError(BaseResponse baseResponse) {
        Log.d("Nuan Messaging:Survey", "" + baseResponse.getStatusCode());
        surveyController.finishSurvey();
    }
}
