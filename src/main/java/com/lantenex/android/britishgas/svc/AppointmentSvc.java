/*
 * Declares booking, cancelling and rescheduling of an appointment on an account. Cancel and
 * reschedule identify the booking by a work request number, and book and reschedule take the same
 * date, slot, contact and priority arguments. No call returns a value, so failure shows only as a
 * ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

import java.util.Date;

public interface AppointmentSvc {
    void bookAppointment(String accountNumber, String faultCodes, Date appointmentDate, String slotType, String slotTimes, String contactNumber, boolean isPriority) throws ServiceException;

    void cancelAppointment(String accountNumber, String workRequestNumber) throws ServiceException;

    void rescheduleAppointment(String accountNumber, String workRequestNumber, Date appointmentDate, String slotType, String slotTimes, String contactNumber, boolean isPriority) throws ServiceException;
}
