package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;

public interface AppointmentSlotsService {

    /**
     * Reads the free appointment slots. combineWorkRequest is a boxed Boolean and may be null.
     */
    public GetAppointmentSlotsSvc.AppointmentAvailableSlots getAvailableSlots(String accountNumber, String appointmentType, String faultCodes, String workRequestNumber, Boolean combineWorkRequest, boolean priorityBooking,String messageId) throws InterruptedException, ServiceException;

}
