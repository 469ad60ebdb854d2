package com.lantenex.android.britishgas.service;

import java.util.Date;

/**
 * ScheduleService manages appointments with Provider.
 *
 */
public interface ScheduleService {

    /**
     * confirm appointment
     * @throws ServiceException
     */

    public void confirmAppointment(String accountNumber, String faultCodes, Date appointmentDate, String slotType, String slotTimes, String contactNumber, boolean isPriority, String alertId) throws ServiceException;

    /**
     * reschedule appointment.
     */
    public void rescheduleAppointment(String accountNumber, String workRequestNumber, Date appointmentDate, String slotType, String slotTimes, String contactNumber, boolean isPriority, String alertId) throws ServiceException;

    /**
     * cancel appointment.
     */

    public void cancelAppointment(String accountNumber, String workRequestNumber, String alertId) throws ServiceException;

}
