/*
 * Listener for the survey confirmation dialog's continue button: any click, whatever the button
 * index, asks the SurveyController to show the survey.
 */
package com.ixnotec.chat.components;

import android.content.DialogInterface;

final class ContinueSurveyClickListener implements DialogInterface.OnClickListener
{
    final SurveyController surveyController;

    ContinueSurveyClickListener(SurveyController surveyController)
    {
        this.surveyController = surveyController;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        surveyController.showSurvey();
    }
}
