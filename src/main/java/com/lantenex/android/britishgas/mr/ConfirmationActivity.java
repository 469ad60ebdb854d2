/*
 * Shows the booking confirmation screen. On create, it drops out when no account is set, then
 * reads the breakdown details and account number from the intent and wires a button that opens the
 * appointment diary. When the nectar overlay resource is "true", it picks a popup title and
 * message from three inputs: the loyalty status, the appointment type, and whether the fault codes
 * contain F0001. It tracks each choice with OmnitureTracker, then may also show an app rating
 * popup. populate() builds the confirmation text from the landlord and booking-control flags.
 * finish() always sets result 1, and a result of 1 from the diary closes this screen too.
 */
package com.lantenex.android.britishgas.mr;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.NectarAccountUtils;
import com.lantenex.android.britishgas.asv.AppointmentDiaryActivity;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

/**
 * Activity shown for Booking Confirmation.
 */
public class ConfirmationActivity extends BritishGasBaseActivity {
    /**
     * Read from the "breakdown_dto" extra. It is forwarded to the diary and read for fault codes
     * and mode in the Breakdown branches, where it must be non-null.
     */
    private ASVBreakdownDto breakdownDto;
    /**
     * Read from the "account_number" extra and passed only to the nectar popup.
     */
    private String accountNumber;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.mr_confirmation);

        // accountId is inherited from the base activity; zero or negative means no account.
        // finish() here also sets result 1 through the override below. The return stops the rest
        // of setup from running on a missing account.
        if (accountId <= 0) {
            TestLog.warning("ConfirmationActivity", "Missing Account id");
            finish();
            return;
        }

        breakdownDto = getIntent().getParcelableExtra("breakdown_dto");
        accountNumber = getIntent().getStringExtra("account_number");

        // Defaults to false when the property was never stored, which selects the "control off"
        // button label.
        boolean isBookingControlOn = PropertiesHelper.getBooleanProperty(
                Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL, false);
        Button viewDiary = (Button) findViewById(R.id.viewDiary);
        if (!isBookingControlOn) {
            viewDiary.setText(R.string.asv_confirmation_view_diary_ctrl_off);
        }
        c.a(viewDiary, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The diary receives the breakdown details and account id under its own key names.
                // It is started with request code 1, but onActivityResult checks only the result
                // code.
                Intent intent = new Intent(ConfirmationActivity.this, AppointmentDiaryActivity.class);
                intent.putExtra("BreakdownDTO", breakdownDto);
                intent.putExtra("account.id", accountId);
                ConfirmationActivity.this.startActivityForResult(intent, 1);
            }
        });

        // Show Nectar popup if it is nectar feature control is "On"
        if ((Boolean.parseBoolean(getResources().getString(R.string.is_nectar_overlay_feature_on)))) {
            // get distinct value of loyalty status
            String loyaltyStatus = NectarAccountUtils.updateLoyaltyStatus(this, AccountHelper.getAccountUcrn(this,
                    accountId));
            // A null loyalty status skips the nectar popup entirely; the app rating check below
            // still runs.
            if (loyaltyStatus != null) {

                // Defaults that reach the popup only when a branch sets messageChosen.
                String popUpTitle = "";
                // For example, an unrecognised appointment type leaves messageChosen false, so
                // this empty message is never shown.
                SpannedString message = new SpannedString("");
                // True once a popup message was chosen, whether or not the customer is loyal.
                // appointmentType below must not be null, because equalsIgnoreCase is called on
                // it.
                boolean messageChosen = false;

                // Get Appointment Status Message Breakdown or ASV and breakdown
                String appointmentType = NectarAccountUtils.getLinkedValue(this, accountId);

                // calling point when the loyalty status is unavailable
                if (loyaltyStatus.equalsIgnoreCase("LoyaltyStatusUnavailable")) {

                    // NECTAR_LOYALTY_UNAVAILABLE popup title
                    popUpTitle = this.getString(R.string.nectar_popup_title_nectar_overview_failure);

                    // Check appointment type Annual Service Visit and set popup
                    // message
                    if (appointmentType.equalsIgnoreCase("Annual Service Visit")) {
                        // Track Nectar failure when ASV booking is done
                        OmnitureTracker
                                .trackDetailText(
                                        this,
                                        this.getResources().getString(R.string.nectar_points_collected_area),
                                        this.getResources()
                                                .getString(
                                                        R.string.nectar_points_annual_service_visit_failure_could_have));
                        // message for Popup
                        String ampPopUpMsg = this
                                .getString(R.string.nectar_popup_title_nectar_overview_failure_asv_msg);
                        // The raw string has its line breaks turned into HTML, is parsed with
                        // Html.fromHtml, and is then copied into an immutable SpannedString for
                        // the popup.
                        message = new SpannedString(Html.fromHtml(NectarAccountUtils.toHtmlLineBreaks(ampPopUpMsg)));
                        messageChosen = true;
                    } else if (appointmentType.equalsIgnoreCase("Breakdown")) {
                        // Get Code list from Appointment Breakdown message
                        String appointmentCode = breakdownDto.getFaultCodes();
                        // breakdownDto.getFaultCodes() must return non-null here, because
                        // contains() is called on it. Codes without F0001 leave no message, so no
                        // popup appears for this breakdown case.
                        TestLog.debug("ConfirmationActivity", " FAULT CODE BREAKDOWN : " + appointmentCode);

                        // Check Boiler Breakdown SrcCode.
                        if (appointmentCode.contains("F0001")) {
                            // Track Nectar failure when Boiler Breakdown booking
                            // is done
                            OmnitureTracker
                                    .trackDetailText(
                                            this,
                                            this.getResources().getString(R.string.nectar_points_collected_area),
                                            this.getResources().getString(
                                                    R.string.nectar_points_boiler_breakdown_failure_could_have));
                            // message for Popup
                            String bbPopUpMsg = this
                                    .getString(R.string.nectar_popup_title_nectar_overview_failure_boiler_breakdown_msg);
                            // Unavailable-status messages come from string resources rather than
                            // ContentHelper, so no null check is needed before using them.
                            message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                    .toHtmlLineBreaks(bbPopUpMsg)));
                            messageChosen = true;
                        }
                    }
                    // Show popup for Loyalty Overlay when ASV and Breakdown
                    // booking are done
                    else if (appointmentType.equalsIgnoreCase("Annual Service Visit and Breakdown")) {
                        // Also dereferences breakdownDto, so the DTO must be present for the
                        // combined appointment type too.
                        TestLog.debug("ConfirmationActivity", " Breakdown get mode : " + breakdownDto.getMode());
                        TestLog.debug("ConfirmationActivity", " Appointment type : " + appointmentType);

                        // get all SrcCodes from Booking Breakdown Fault Codes.
                        String appointmentMsg = NectarAccountUtils.joinLinkedNames(this, accountId);
                        // The joined names are searched with a plain substring test. Any value
                        // containing F0001 anywhere selects the boiler breakdown message;
                        // otherwise the code falls back to the ASV message.
                        TestLog.debug("ConfirmationActivity", " ********* Fault Codes ********* : " + appointmentMsg);

                        // Check Boiler Breakdown SrcCode.
                        if (appointmentMsg.contains("F0001")) {
                            // Track Nectar failure when Boiler Breakdown booking
                            // is done
                            OmnitureTracker
                                    .trackDetailText(
                                            this,
                                            this.getResources().getString(R.string.nectar_points_collected_area),
                                            this.getResources()
                                                    .getString(
                                                            R.string.nectar_points_asv_boiler_breakdown_failure_could_have));
                            // message for Popup
                            String aBPopUpMsg = this
                                    .getString(R.string.nectar_popup_title_nectar_overview_failure_asv_boiler_breakdown_msg);
                            // Combined ASV and boiler breakdown wording for the unavailable
                            // status.
                            message = new SpannedString(Html.fromHtml(NectarAccountUtils.toHtmlLineBreaks(aBPopUpMsg)));
                            messageChosen = true;
                        } else {
                            // Track Nectar failure when ASV booking is done
                            OmnitureTracker
                                    .trackDetailText(
                                            this,
                                            this.getResources().getString(R.string.nectar_points_collected_area),
                                            this.getResources()
                                                    .getString(
                                                            R.string.nectar_points_annual_service_visit_failure_could_have));
                            // message for Popup
                            String aBPopUpMsgASV = this
                                    .getString(R.string.nectar_popup_title_nectar_overview_failure_asv_msg);
                            // Without F0001, a combined booking is treated as an ASV-only booking
                            // for both tracking and message.
                            message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                    .toHtmlLineBreaks(aBPopUpMsgASV)));
                            messageChosen = true;
                        }
                    }
                }
                // calling point for Nectar Users
                else if (!(NectarAccountUtils.parseLoyalFlag(loyaltyStatus) == null)) {

                    // Nectar_Loyalty_Status_Flag Check
                    if (NectarAccountUtils.parseLoyalFlag(loyaltyStatus)) {
                        // Reached only when parseLoyalFlag returns TRUE. A null result skips both
                        // loyal and not-loyal branches, leaving messageChosen false so no popup
                        // shows.
                        TestLog.debug("ConfirmationActivity", " ***** NECTAR_LOYALTY_STATUS : ");
                        // Success Popup title
                        popUpTitle = this.getString(R.string.nectar_popup_title_nectar_loyal);

                        // Check appointment type Annual Service Visit and set
                        // popup message
                        if (appointmentType.equalsIgnoreCase("Annual Service Visit")) {
                            // Track Nectar success when ASV booking is done
                            OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                    R.string.nectar_points_collected_area), this.getResources().getString(
                                    R.string.nectar_points_annual_service_visit_loyal));
                            // message for Popup
                            String asvPopUpMsg = ContentHelper.getRawValue(this,
                                    ContentHelper.Key.NectarAsvLoyalMessage);
                            // In the loyal ASV case the tracking call above has already run. When
                            // toHtmlLineBreaks yields null for the stored content, the message
                            // stays empty and no popup shows even though the success was tracked.
                            if (!(NectarAccountUtils.toHtmlLineBreaks(asvPopUpMsg) == null)) {
                                message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                        .toHtmlLineBreaks(asvPopUpMsg)));
                                messageChosen = true;
                            }
                        } else if (appointmentType.equalsIgnoreCase("Breakdown")) {
                            // Get Code list from Appointment Breakdown message
                            String appointmentCode = breakdownDto.getFaultCodes();
                            // Same fault-code test as the unavailable branch: only codes
                            // containing F0001 produce a popup.
                            TestLog.debug("ConfirmationActivity", " FAULT CODE BREAKDOWN : " + appointmentCode);

                            // Check Boiler Breakdown SrcCode.
                            if (appointmentCode.contains("F0001")) {
                                // message for Popup
                                String bbPopUpMsg = ContentHelper.getRawValue(this,
                                        ContentHelper.Key.NectarBreakdownLoyalMessage);
                                // Unlike the ASV case, the tracking here sits inside the null
                                // check, so nothing is tracked when the breakdown content is
                                // missing.
                                if (!(NectarAccountUtils.toHtmlLineBreaks(bbPopUpMsg) == null)) {
                                    // Track Nectar success when Boiler
                                    // Breakdown booking is done
                                    OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                            R.string.nectar_points_collected_area), this.getResources().getString(
                                            R.string.nectar_points_boiler_breakdown_loyal));
                                    // Success message for Popup
                                    message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                            .toHtmlLineBreaks(bbPopUpMsg)));
                                    messageChosen = true;
                                }
                            }
                        } else if (appointmentType.equalsIgnoreCase("Annual Service Visit and Breakdown")) {
                            // breakdownDto must be non-null here as well.
                            TestLog.debug("ConfirmationActivity", " Breakdown get mode : " + breakdownDto.getMode());
                            TestLog.debug("ConfirmationActivity", " Appointment type : " + appointmentType);

                            // get all SrcCodes from Booking Breakdown Fault
                            // Codes.
                            String appointmentMsg = NectarAccountUtils.joinLinkedNames(this, accountId);
                            // Same substring search as the unavailable branch; the joined names
                            // decide between combined and ASV-only content.
                            TestLog.debug("ConfirmationActivity", " ********* Fault Codes ********* : "
                                    + appointmentMsg);

                            // Check Boiler Breakdown SrcCode.
                            if (appointmentMsg.contains("F0001")) {
                                // Track Nectar success when ASV and Breakdown
                                // booking
                                // are done
                                OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                        R.string.nectar_points_collected_area), this.getResources().getString(
                                        R.string.nectar_points_asv_boiler_breakdown_loyal));
                                // message for Popup
                                String aBBbDownLyalPopUpMsg = ContentHelper.getRawValue(this,
                                        ContentHelper.Key.NectarAsvBoilerLoyalMessage);
                                // Tracking has already run before this check, so missing combined
                                // content still records the success but shows no popup.
                                if (!(NectarAccountUtils.toHtmlLineBreaks(aBBbDownLyalPopUpMsg) == null)) {
                                    // Success message for Popup
                                    message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                            .toHtmlLineBreaks(aBBbDownLyalPopUpMsg)));
                                    messageChosen = true;
                                }
                            } else {
                                // Track Nectar success when ASV booking
                                // is done
                                OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                        R.string.nectar_points_collected_area), this.getResources().getString(
                                        R.string.nectar_points_annual_service_visit_loyal));
                                // message for Popup
                                String aBLyalPopUpMsg = ContentHelper.getRawValue(this,
                                        ContentHelper.Key.NectarAsvLoyalMessage);
                                // Reuses the ASV loyal content key, so a combined booking without
                                // F0001 shows the same message as an ASV-only booking.
                                if (!(NectarAccountUtils.toHtmlLineBreaks(aBLyalPopUpMsg) == null)) {
                                    // Success message for Popup
                                    message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                            .toHtmlLineBreaks(aBLyalPopUpMsg)));
                                    messageChosen = true;
                                }
                            }
                        }
                    } else {
                        // Reached when parseLoyalFlag returns FALSE, giving the not-loyal title
                        // and content keys.
                        TestLog.debug("ConfirmationActivity", " ***** NECTAR_NOT_LOYALTY_STATUS : ");
                        popUpTitle = this.getString(R.string.nectar_popup_title_nectar_not_loyal);

                        // Check appointment type Annual Service Visit and set
                        // popup message
                        if (appointmentType.equalsIgnoreCase("Annual Service Visit")) {
                            // Track Nectar failure when ASV booking is done
                            OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                    R.string.nectar_points_collected_area), this.getResources().getString(
                                    R.string.nectar_points_annual_service_visit_not_loyal));
                            // message for Popup
                            String asvPopUpMsg = ContentHelper.getRawValue(this,
                                    ContentHelper.Key.NectarAsvNotLoyalMessage);
                            // The popup needs non-null content after line-break conversion;
                            // tracking has already happened above.
                            if (!(NectarAccountUtils.toHtmlLineBreaks(asvPopUpMsg) == null)) {
                                message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                        .toHtmlLineBreaks(asvPopUpMsg)));
                                messageChosen = true;
                            }
                        }
                        // Check appointment type Breakdown and set popup
                        // message
                        else if (appointmentType.equalsIgnoreCase("Breakdown")) {
                            // Get Code list from Appointment Breakdown message
                            String appointmentCode = breakdownDto.getFaultCodes();
                            // Non-F0001 codes again leave no popup.
                            TestLog.debug("ConfirmationActivity", " FAULT CODE : " + appointmentCode);

                            // Check Boiler Breakdown SrcCode.
                            if (appointmentCode.contains("F0001")) {
                                // message for Popup
                                String abPopUpMsg = ContentHelper.getRawValue(this,
                                        ContentHelper.Key.NectarBreakdownNotLoyalMessage);
                                // Track Nectar failure when Boiler Breakdown
                                // booking
                                // is done
                                if (!(NectarAccountUtils.toHtmlLineBreaks(abPopUpMsg) == null)) {
                                    // Tracking is gated on the content being present, matching the
                                    // loyal breakdown branch.
                                    OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                            R.string.nectar_points_collected_area), this.getResources().getString(
                                            R.string.nectar_points_boiler_breakdown_not_loyal));
                                    message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                            .toHtmlLineBreaks(abPopUpMsg)));
                                    messageChosen = true;
                                }
                            }
                        }
                        // Show popup for Loyalty Overlay when ASV and Breakdown
                        // Appointment is done.
                        else if (appointmentType.equalsIgnoreCase("Annual Service Visit and Breakdown")) {
                            // get all SrcCodes from Booking Breakdown Fault Codes.
                            String appointmentMsg = NectarAccountUtils.joinLinkedNames(this, accountId);
                            // Same substring test as the other two combined branches.
                            TestLog.debug("ConfirmationActivity", " ********* Fault Codes ********* : "
                                    + appointmentMsg);

                            // Check Boiler Breakdown SrcCode.
                            if (appointmentMsg.contains("F0001")) {
                                // Track Nectar failure when Boiler Breakdown
                                // booking is done
                                OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                        R.string.nectar_points_collected_area), this.getResources().getString(
                                        R.string.nectar_points_asv_boiler_breakdown_not_loyal));
                                // message for Popup
                                String aBPopUpMsg = ContentHelper.getRawValue(this,
                                        ContentHelper.Key.NectarAsvBoilerNotLoyalMessage);
                                // Tracking above runs whether or not this content exists.
                                if (!(NectarAccountUtils.toHtmlLineBreaks(aBPopUpMsg) == null)) {
                                    // Message for Popup
                                    message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                            .toHtmlLineBreaks(aBPopUpMsg)));
                                    messageChosen = true;
                                }
                            } else {
                                // Track Nectar failure when ASV booking is done
                                OmnitureTracker.trackDetailText(this, this.getResources().getString(
                                        R.string.nectar_points_collected_area), this.getResources().getString(
                                        R.string.nectar_points_annual_service_visit_not_loyal));
                                // message for Popup
                                String anBPopUpMsg = ContentHelper.getRawValue(this,
                                        ContentHelper.Key.NectarAsvNotLoyalMessage);
                                // Falls back to the ASV not-loyal content when the joined names
                                // lack F0001.
                                if (!(NectarAccountUtils.toHtmlLineBreaks(anBPopUpMsg) == null)) {
                                    message = new SpannedString(Html.fromHtml(NectarAccountUtils
                                            .toHtmlLineBreaks(anBPopUpMsg)));
                                    messageChosen = true;
                                }
                            }

                        }
                    }
                }

                // Show nectar overlay popup when following condition is met
                if (messageChosen) {
                    // popUpTitle is always set on every path that sets messageChosen.
                    PopupDialogs.showMeterReadPopup(this, popUpTitle, null, null, message, true, false, null, null,
                            false, accountNumber);
                }
            }
        }

        // Show the app rating popup when it is enabled for engineer bookings
        if ((ContentHelper.getRawValue(ConfirmationActivity.this,
                ContentHelper.Key.AppRatingPopupShow) != null)
                && (ContentHelper.getRawValue(ConfirmationActivity.this,
                ContentHelper.Key.BookAnEnginner) != null)) {
            // The outer check ensures both content values are non-null before equalsIgnoreCase is
            // called on them. Both must read "true" in any letter case. This runs regardless of
            // the nectar flag, so the rating popup can appear together with the nectar popup.
            if (ContentHelper.getRawValue(ConfirmationActivity.this,
                    ContentHelper.Key.AppRatingPopupShow).equalsIgnoreCase("true")
                    && ContentHelper.getRawValue(ConfirmationActivity.this,
                    ContentHelper.Key.BookAnEnginner).equalsIgnoreCase("true")) {
                // Title, message, and the two button labels all come from string resources.
                PopupDialogs.showRatePopup(this, getString(R.string.book_an_engineer),
                        getString(R.string.breakdown_booking_rating_pop_up),
                        getString(R.string.breakdown_booking_rating_rate_british_gas),
                        getString(R.string.breakdown_booking_rating_no_thanks));
            }
        }

    }

    @Override
    protected final void populate() {
        super.populate();
        // Re-reads the same property as onCreateActivity, with the same false default when unset.
        boolean isBookingControlOn = PropertiesHelper.getBooleanProperty(
                Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL, false);

        // Landlord status selects both the email wording and, when booking control is on, the
        // message body.
        boolean isLandlord = LandlordHelper.hasLandlordDetails(this, accountId);
        String emailConfirmation = getString(R.string.asv_confirmation_email_confirmation);
        if (isLandlord) {
            // The landlord variant formats the stored username into the resource string. An unset
            // username is substituted as an empty string.
            emailConfirmation = String.format(getString(R.string.asv_confirmation_email_confirmation_landlord),
                    PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, ""));
        }
        String message;
        // Control on and landlord gives landlord email plus landlord message. Control on and not
        // landlord gives default email plus ASV message. Control off gives whichever email text
        // was chosen plus the control-off message, and hides the booked image.
        if (isBookingControlOn) {
            message = isLandlord ? emailConfirmation + getString(R.string.asv_confirmation_message_landlord)
                    : emailConfirmation + getString(R.string.asv_confirmation_message);
        } else {
            message = emailConfirmation + getString(R.string.asv_confirmation_message_ctrl_off);
            // Hidden only on the control-off path; nothing here makes it visible again.
            findViewById(R.id.youHaveBookedImg).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.message)).setText(Html.fromHtml(message));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first.
        super.onActivityResult(requestCode, resultCode, data);
        // close this screen as well when the diary screen returned result code 1
        if (resultCode == 1) {
            // Result 1 from any started screen closes this one and passes result 1 on to whatever
            // started it.
            setResult(1);
            finish();
        }
    }

    @Override
    public void finish() {
        // Every exit through finish(), including the missing-account exit and the close after the
        // diary returns, reports result code 1 to the caller.
        setResult(1);
        super.finish();
    }
}
