/*
 * Listener for the survey confirmation dialog's exit button: a click skips the survey and has the
 * SurveyController close the chat session.
 */
package com.ixnotec.chat.components;

import android.content.DialogInterface;

final class ExitSurveyClickListener implements DialogInterface.OnClickListener
{
    final SurveyController surveyController;

    ExitSurveyClickListener(SurveyController surveyController)
    {
        this.surveyController = surveyController;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        surveyController.finishSurvey();
    }
}
