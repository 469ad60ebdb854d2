/*
 * Confirms, reschedules or cancels an appointment through the ManageAppointment endpoint and
 * stores the appointment the server returns. Each public method clears the shared params map and
 * adds its own fields. It then calls the private sendRequest, which records the account number and
 * action in static fields, adds the common fields and the action ordinal, and posts with an
 * AppointmentResponseHandler. The handler stores the booking-journey flag and rejects negative
 * status codes. For actions other than cancel, it upserts the open appointment and its booked
 * faults, linked to the account found through the static account number. Because params and that
 * number are shared state, one call must finish before the next starts.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.breakdown.ManageAppointmentAction;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ScheduleService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DateUtils;
import com.lantenex.android.britishgas.util.Formats;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ManageAppointmentServiceImpl.
 */
public class ManageAppointmentServiceImpl extends BaseServiceImpl implements
        ScheduleService {

    /**
     * Reused across calls: each public method clears it first, so fields such as faultCodes from a
     * confirm are not sent on a later cancel. The common keys are added after the action-specific
     * ones.
     */
    HashMap<String, String> params = new HashMap<String, String>();

    private Context context;
    /**
     * Instantiates a new manage appointment service impl.
     * 
     * @param application
     *            the application
     */
    public ManageAppointmentServiceImpl(final Application application) {
        super(application);
        this.context = application;
    }

    /** The Constant logTag. */
    private static final String logTag = "ManageAppointmentServiceImpl";

    /** The account number. */
    private static String accountNumber;

    /** The action. */
    private static ManageAppointmentAction action;

    /** The date format. */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

    /**
     * Overloads the inherited sendRequest and runs after the caller has filled the action-specific
     * params.
     */
    private void sendRequest(final String accountNumber,
            final ManageAppointmentAction action, final String alertId)
            throws ServiceException {

        ManageAppointmentServiceImpl.accountNumber = accountNumber;
        ManageAppointmentServiceImpl.action = action;

        this.params.put("clientVersion", getClientVersion());
        this.params.put("channel", getChannel());
        // getClientVersion supplies both clientVersion and deviceVersion.
        this.params.put("deviceVersion", getClientVersion());
        this.params.put("iOSVersion", Build.VERSION.RELEASE);
        this.params.put("responseType", "JSON");
        this.params.put("accountNumber", accountNumber);
        // The action is sent as its enum ordinal, and the handler compares the response's Action
        // against CANCEL.ordinal(). Reordering the ManageAppointmentAction constants therefore
        // changes both the code sent and the code recognised.
        this.params
                .put("action", "" + action.ordinal());

        URL url = null;
        try {
            final String urlString = buildUrl("/mobile/iphone/secure/ManageAppointment");

            url = new URL(urlString);
        } catch (final Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        final AppointmentResponseHandler appointmentResponseHandler = new AppointmentResponseHandler();

        sendRequest(url, params, "POST", appointmentResponseHandler,
                alertId, true, false);
    }

    @Override
    public final void confirmAppointment(final String accountNumber,
            final String faultCodes, final Date appointmentDate,
            final String slotType, final String slotTimes,
            final String contactNumber, final boolean isPriority,
            final String alertId) throws ServiceException {

        this.params.clear();

        this.params.put("faultCodes", faultCodes);
        // The appointment date is sent in the slash form produced by Formats.formatDateSlashes.
        this.params.put("apptDate",
                Formats.formatDateSlashes(appointmentDate));
        this.params.put("slotType", slotType);
        this.params.put("slotTime", slotTimes);
        this.params.put("contactNumber", contactNumber);
        this.params.put("isPriorityBooking",
                Boolean.valueOf(isPriority).toString());

        // Null and empty fault codes both select "ASV"; any non-empty string selects "Breakdown".
        if ((faultCodes != null) && (faultCodes.length() > 0)) {
            this.params.put("appointmentType", "Breakdown");
        } else {
            this.params.put("appointmentType", "ASV");
        }

        sendRequest(accountNumber, ManageAppointmentAction.CONFIRM,
                alertId);
    }

    @Override
    public final void rescheduleAppointment(final String accountNumber,
            final String workRequestNumber, final Date appointmentDate,
            final String slotType, final String slotTimes,
            final String contactNumber, final boolean isPriority,
            final String alertId) throws ServiceException {

        // Reschedule identifies the appointment by work request number and, unlike confirm, sends
        // no faultCodes or appointmentType.
        this.params.clear();
        this.params.put("workRequestNumber",
                workRequestNumber);

        this.params.put("apptDate",
                Formats.formatDateSlashes(appointmentDate));
        this.params.put("slotType", slotType);
        this.params.put("slotTime", slotTimes);
        this.params.put("contactNumber", contactNumber);
        this.params.put("isPriorityBooking",
                Boolean.valueOf(isPriority).toString());

        sendRequest(accountNumber, ManageAppointmentAction.RESCHEDULE,
                alertId);
    }

    @Override
    public final void cancelAppointment(final String accountNumber,
            final String workRequestNumber, final String alertId)
            throws ServiceException {

        this.params.clear();
        this.params.put("workRequestNumber",
                workRequestNumber);

        // The local work request is deleted only after sendRequest returns normally; a
        // ServiceException from the request or the handler skips the deletion.
        sendRequest(accountNumber, ManageAppointmentAction.CANCEL,
                alertId);

        // Remove the deleted WorkRequest
        AccountHelper.deleteWorkRequest(context, workRequestNumber);
    }

    /**
     * The Class AppointmentResponseHandler.
     */
    private final class AppointmentResponseHandler extends ResponseHandler {

        @Override
        public final void parseResponse(final InputStream is)
                throws ServiceException {

            // This ServiceException is not a JSONException, so it propagates with its own message
            // instead of the generic one below.
            final JSONObject completeJSON = readJson(is);

            try {
                if (!completeJSON
                        .has("ManageAppointment")) {

                    throw new ServiceException(
                            "Problem managing appointment");
                }

                final JSONObject appointmentJSON = completeJSON
                        .getJSONObject("ManageAppointment");

                final boolean reScheduleControlISON = getJsonBoolean(
                        appointmentJSON,
                        "BookingJourneyControl");

                // The booking-journey flag is saved before the status check, so it is kept even
                // when the request then fails.
                PropertiesHelper.setBooleanProperty(
                        Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL,
                        reScheduleControlISON);

                final int actionCode = getInt(appointmentJSON,
                        "Action", 0);

                // StatusCode defaults to -1, so a response without one is treated as a failure;
                // Action defaults to 0.
                final int statusCode = getInt(appointmentJSON,
                        "StatusCode", -1);
                final String statusMsj = getString(appointmentJSON,
                        "Message", "");

                if (statusCode < 0) {
                    throw new ServiceException(statusCode, statusMsj);
                }

                // A cancel response stores nothing; the local row is removed by cancelAppointment
                // after this returns.
                if ((actionCode == ManageAppointmentAction.CANCEL
                        .ordinal())) {
                    // Nothing left to do
                } else {
                    if (appointmentJSON.has("AppointmentDetails")) {

                        final JSONObject appointmentDetailsJSON = appointmentJSON
                                .getJSONObject("AppointmentDetails");

                        // Uses the static account number set by the most recent sendRequest.
                        final int accountId = AccountHelper
                                .getAccountIdByKey(getContext(),
                                        accountNumber);

                        // Without a Slot object the row carries no slot columns and no timestamp.
                        ContentValues values = new ContentValues();
                        // Common
                        values.put("account_fk",
                                Integer.valueOf(accountId));

                        values.put("appt_title", getString(
                                appointmentDetailsJSON, "AppointmentTitle", ""));

                        values.put("contact_num", getString(
                                appointmentDetailsJSON, "ContactNumber", ""));

                        values.put("status_msg", getString(
                                appointmentDetailsJSON, "StatusMessage", ""));

                        values.put("status", getString(
                                appointmentDetailsJSON, "Status", ""));

                        values.put("priority",
                                Boolean.valueOf(getJsonBoolean(
                                        appointmentDetailsJSON,
                                        "IsPriorityAppointment")));

                        values.put("work_request", getString(
                                appointmentDetailsJSON, "WorkRequestNumber", ""));

                        values.put("cancellable",
                                Boolean.valueOf(getJsonBoolean(
                                        appointmentDetailsJSON,
                                        "Cancellable")));

                        values.put("rechedulable",
                                Boolean.valueOf(getJsonBoolean(
                                        appointmentDetailsJSON,
                                        "ReSchedulable")));

                        values.put("viewable",
                                Boolean.valueOf(getJsonBoolean(
                                        appointmentDetailsJSON,
                                        "Viewable")));

                        if (appointmentDetailsJSON.has("Slot")) {
                            final JSONObject slotJSON = appointmentDetailsJSON
                                    .getJSONObject("Slot");

                            final String appointmentDateStr = getString(slotJSON,
                                    "AppointmentDate", "");

                            // Stays 0 when the date string is empty or cannot be parsed; the raw
                            // string is still stored in slot_date.
                            long appointmentDate = 0;
                            if (appointmentDateStr.length() > 0) {
                                final Date date = DateUtils.parseDate(dateFormat,
                                        appointmentDateStr);
                                if (date != null) {
                                    appointmentDate = date.getTime();
                                } else {
                                    TestLog.warning(logTag,
                                            "Problem parsing slot date: "
                                                    + appointmentDateStr);
                                }
                            }

                            values.put("slot_date", getString(slotJSON,
                                    "AppointmentDate", ""));

                            values.put("slot_date_millis",
                                    Long.valueOf(appointmentDate));

                            values.put("slot_type", getString(slotJSON,
                                    "SlotType", ""));

                            values.put("start_time", getString(slotJSON,
                                    "StartTime", ""));

                            values.put("end_time", getString(slotJSON,
                                    "EndTime", ""));

                            values.put("timestamp",
                                    System.currentTimeMillis());
                        }

                        // Upsert the OpenAppt
                        final int openApptId = TableQueryHelper.upsert(
                                Cursors.OpenAppointment.uri,
                                values,
                                Cursors.OpenAppointment.columns,
                                ProviderColumns.WorkRequestRefColumns.columns);

                        // ---------- Products
                        if (appointmentDetailsJSON.has("Product")) {
                            final JSONArray productsArray = appointmentDetailsJSON
                                    .getJSONArray("Product");

                            final int count = productsArray.length();

                            // Ensures the delete on the BookedFault uri runs at most once per
                            // response; it does not run at all when no appliance has a Fault
                            // array.
                            boolean faultsCleared = false;

                            // There might be more than 1 product
                            for (int productIndex = 0; productIndex < count; productIndex++) {
                                final JSONObject productJSON = productsArray
                                        .getJSONObject(productIndex);

                                // ---------- Appliances
                                if (productJSON.has("Appliance")) {
                                    JSONObject applianceJSON = productJSON
                                            .getJSONObject("Appliance");

                                    final String applianceID = getString(
                                            applianceJSON,
                                            "ApplianceID", "");

                                    // ---------- Faults
                                    if (applianceJSON.has("Fault")) {

                                        // Remove the old entries
                                        if (!faultsCleared) {
                                            TableQueryHelper
                                                    .delete(Cursors.BookedFault.uri);
                                            faultsCleared = true;
                                        }

                                        // The whole BookedFault table is cleared once, for the
                                        // first appliance in the response that has a Fault array.
                                        JSONArray faultsArray = applianceJSON
                                                .getJSONArray("Fault");

                                        int faultsCount = faultsArray.length();

                                        for (int faultIndex = 0; faultIndex < faultsCount; faultIndex++) {
                                            JSONObject faultJSON = faultsArray
                                                    .getJSONObject(faultIndex);

                                            // Each fault row links the open appointment id and the
                                            // appliance id, and is matched on the appointment key
                                            // columns.
                                            values = new ContentValues();

                                            values.put(
                                                    "open_appt_fk",
                                                    Integer.valueOf(openApptId));
                                            values.put(
                                                    "appliance_id",
                                                    applianceID);
                                            values.put("fault_code", getString(faultJSON,
                                                    "FaultCode",
                                                    ""));

                                            values.put("long_desc", getString(faultJSON,
                                                    "LongDesc",
                                                    ""));

                                            values.put("timestamp",
                                                    System.currentTimeMillis());

                                            // Upsert the booking fault
                                            TableQueryHelper
                                                    .upsert(Cursors.BookedFault.uri,
                                                            values,
                                                            Cursors.BookedFault.columns,
                                                            ProviderColumns.AppointmentColumns.columns);
                                        }
                                    } // Fault
                                } // Appliance
                            }
                        }
                        // ---------- Products
                    } // AppointmentDetails

                } // ACTION

            } catch (final JSONException e) {

                // Error parsing the JSON
                TestLog.error(ManageAppointmentServiceImpl.logTag,
                        "JSON Exception", e);
                // The JSON error is logged, and a user-facing message replaces it without carrying
                // it as the cause.
                throw new ServiceException(
                        "Sorry couldn't retrieve data at the moment. Please try again later.");
            }
        }
    }

}
