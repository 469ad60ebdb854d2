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
        private ScheduleService appointmentService = new ManageAppointmentServiceImpl(
                getApplication());
        boolean accountFlag = false;
        public ManageAppointmentBinder() {
            super();
        }

        @Override
        public final void bookAppointment(final String referenceId, final String appointmentNumber, final Date appointmentDate,
                                          final String productType, final String email, final String text,
                                          final boolean isApplianceNoCharge)
                throws ServiceException {

            final String key = buildActionKey(referenceId, "confirm");
            appointmentService.confirmAppointment(referenceId, appointmentNumber, appointmentDate,
                    productType, email, text, isApplianceNoCharge, key);
            AccountSummaryLauncher.startAccountSummaryService(getApplicationContext(), referenceId , accountFlag);
        }

        @Override
        public final void rescheduleAppointment(final String referenceId, final String appointmentNumber,
                                                final Date appointmentDate, final String productType, final String email, final String text,
                                                final boolean isApplianceNoCharge)
                throws ServiceException {
            final String key = buildActionKey(referenceId, "reschedule");
            appointmentService.rescheduleAppointment(referenceId, appointmentNumber, appointmentDate,
                    productType, email, text, isApplianceNoCharge, key);
            AccountSummaryLauncher.startAccountSummaryService(getApplicationContext(), referenceId , accountFlag);
        }

        @Override
        public final void cancelAppointment(final String referenceId, final String appointmentNumber)
                throws ServiceException {
            final String key = buildActionKey(referenceId, "cancel");
            appointmentService.cancelAppointment(referenceId , appointmentNumber, key);
            AccountSummaryLauncher.startAccountSummaryService(getApplicationContext(), referenceId , accountFlag);
        }
    }

    public static String buildActionKey(final String server, final String actionName) {
        final StringBuffer sb = new StringBuffer();
        sb.append("manage_appointment").append("-").append(server).append("-").append(actionName);

        return sb.toString();
    }

}
