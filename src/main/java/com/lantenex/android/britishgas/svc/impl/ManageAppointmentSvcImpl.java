/*
 * Bound service whose binder confirms, reschedules or cancels an appointment and then starts a
 * refresh of the account summary. onCreate builds the one binder that onBind hands out. Each
 * action builds a key from the account number and an action name with buildActionKey, then calls
 * the ScheduleService. Only after that call returns does it start AccountSummaryLauncher for the
 * same account. If the schedule call throws ServiceException, the summary refresh is skipped and
 * the exception reaches the caller.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.accounts.AccountSummaryLauncher;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.ScheduleService;
import com.lantenex.android.britishgas.service.impl.ManageAppointmentServiceImpl;
import com.lantenex.android.britishgas.svc.AppointmentSvc;

import java.util.Date;

/**
 * ManageAppointmentSvcImpl - Bound service for confirming, rescheduling and cancelling appointments
 */
public class ManageAppointmentSvcImpl extends Service {

    private IBinder binder;

    /**
     * Constructor
     */
    public ManageAppointmentSvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new ManageAppointmentBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * ManageAppointmentBinder - Binder implementation of the appointment interface
     */
    public final class ManageAppointmentBinder extends Binder implements AppointmentSvc {
        /**
         * One ScheduleService per binder, built in onCreate along with the binder and shared by
         * all three actions.
         */
        private ScheduleService appointmentService = new ManageAppointmentServiceImpl(
                getApplication());
        /**
         * Package-visible and starting false. Each action passes its current value to
         * AccountSummaryLauncher.
         */
        boolean accountFlag = false;
        public ManageAppointmentBinder() {
            super();
        }

        @Override
        public final void bookAppointment(final String accountNumber, final String faultCodes, final Date appointmentDate,
                                          final String slotType, final String slotTimes, final String contactNumber,
                                          final boolean isPriority)
                throws ServiceException {

            // Confirm key: account 123 gives manage_appointment-123-confirm. The summary refresh
            // below runs only if confirmAppointment returns normally.
            final String key = buildActionKey(accountNumber, "confirm");
            appointmentService.confirmAppointment(accountNumber, faultCodes, appointmentDate,
                    slotType, slotTimes, contactNumber, isPriority, key);
            AccountSummaryLauncher.startAccountSummaryService(getApplicationContext(), accountNumber , accountFlag);
        }

        @Override
        public final void rescheduleAppointment(final String accountNumber, final String workRequestNumber,
                                                final Date appointmentDate, final String slotType, final String slotTimes, final String contactNumber,
                                                final boolean isPriority)
                throws ServiceException {
            // The key ends in reschedule, so confirm, reschedule and cancel for one account never
            // share a key.
            final String key = buildActionKey(accountNumber, "reschedule");
            appointmentService.rescheduleAppointment(accountNumber, workRequestNumber, appointmentDate,
                    slotType, slotTimes, contactNumber, isPriority, key);
            AccountSummaryLauncher.startAccountSummaryService(getApplicationContext(), accountNumber , accountFlag);
        }

        @Override
        public final void cancelAppointment(final String accountNumber, final String workRequestNumber)
                throws ServiceException {
            // Cancel needs only the account and the work request number. Its key ends in cancel.
            final String key = buildActionKey(accountNumber, "cancel");
            appointmentService.cancelAppointment(accountNumber , workRequestNumber, key);
            AccountSummaryLauncher.startAccountSummaryService(getApplicationContext(), accountNumber , accountFlag);
        }
    }

    /**
     * Joins the prefix, account and action with dashes, so ("123", "cancel") gives
     * manage_appointment-123-cancel. A null argument is appended as the text null.
     */
    public static String buildActionKey(final String accountNumber, final String actionName) {
        final StringBuffer sb = new StringBuffer();
        sb.append("manage_appointment").append("-").append(accountNumber).append("-").append(actionName);

        return sb.toString();
    }

}
