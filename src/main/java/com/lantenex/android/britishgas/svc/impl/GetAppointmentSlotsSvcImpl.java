/*
 * Bound service whose binder looks up available appointment slots for an account. onCreate builds
 * the one binder that onBind returns to every client. Each call builds a key from the account
 * number with buildSlotsKey and passes it, along with all the request arguments, to an
 * AppointmentSlotsService created with the binder.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.AppointmentSlotsService;
import com.lantenex.android.britishgas.service.impl.GetAvailableSlotServiceImpl;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;

/**
 * GetAppointmentSlotsSvcImpl - Bound service implementation for fetching available appointment slots
 */
public class GetAppointmentSlotsSvcImpl extends Service {
    private IBinder binder;

    public GetAppointmentSlotsSvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new GetAppointmentSlotsBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final class GetAppointmentSlotsBinder extends Binder implements GetAppointmentSlotsSvc {
        /**
         * Created once with the binder and reused by every getAvailableSlots call.
         */
        private AppointmentSlotsService slotService = new GetAvailableSlotServiceImpl(getApplication());

        public GetAppointmentSlotsBinder() {
            super();
        }

        @Override
        public final AppointmentAvailableSlots getAvailableSlots(final String accountNumber, final String appointmentType, final String faultCodes,
                                                 final String workRequestNumber, final Boolean combineWorkRequest, final boolean priorityBooking)
                throws Exception {
            // Only the account number goes into the key, so two requests for the same account with
            // different appointment types, fault codes or work requests share one key.
            final String key = buildSlotsKey(new String[]{accountNumber});
            return slotService.getAvailableSlots(accountNumber, appointmentType, faultCodes, workRequestNumber, combineWorkRequest, priorityBooking, key);
        }
    }

    /**
     * Appends only args[0], whatever the array length, so {"A1"} gives get_appointment_slots-A1.
     * An empty array throws ArrayIndexOutOfBoundsException, and a null element is appended as the
     * text null.
     */
    public static String buildSlotsKey(final String[] args) {

        final StringBuffer sb = new StringBuffer();
        sb.append("get_appointment_slots");
        for (int i = 0; i <= 0; i++) {
            final String param = args[i];
            sb.append("-");
            sb.append(param);
        }

        return sb.toString();
    }


}
