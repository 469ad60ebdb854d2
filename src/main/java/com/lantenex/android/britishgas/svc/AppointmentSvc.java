package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

import java.util.Date;

/**
 * Booking and rescheduling take the same parameter shape. Cancelling takes two strings.
 */
public interface AppointmentSvc {
    void bookAppointment(String first, String second, Date date, String third, String fourth, String fifth, boolean flag) throws ServiceException;

    void cancelAppointment(String first, String second) throws ServiceException;

    void rescheduleAppointment(String first, String second, Date date, String third, String fourth, String fifth, boolean flag) throws ServiceException;
}
