package com.lantenex.android.britishgas.service;

import java.util.Date;

/**
 * ScheduleService manages appointments with Provider.
 *
 */
public interface ScheduleService {

    /**
     * cancel appointment
     * @param userToken
     * @param accountNumber
     * @param contactId
     * @throws ServiceException
     */

    public void cancelAppointment(String userToken, String accountNumber, String contactId) throws ServiceException;

    /**
     * schedule appointment.
     */
    public void scheduleAppointment(String serviceType, String contactId, Date timeFrom, String bookType, String timeFromOrig, String jobnumber, boolean repair, String accountNumber) throws ServiceException;

    /**
     * reschedule appointment.
     * @param userToken token for current logged in user.
     */

    public void rescheduleAppointment(String userToken, String serviceType, Date timeFrom, String bookType, String timeFromOrig, String jobnumber, boolean repair, String accountNumber) throws ServiceException;

}
