package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;

public interface AppointmentSlotsService {

    /**
     * repair is a boxed Boolean and may be null, unlike mitsub.
     */
    GetAppointmentSlotsSvc.AppointmentAvailableSlots getAppointmentSlots(String userToken, String contactId, String relationShipType, String serviceType, Boolean repair, boolean mitsub, String accountNumber) throws InterruptedException,
            ServiceException;

}
