package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.meter.MeterReadStep;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;

import java.util.List;

/**
 * Submits several readings in one call. isPayg goes with the whole batch, not with each reading.
 */
public interface MeterSubmissionService
{

	/**
	 * Submit a set of Meter Readings.
	 * @param accountNumber
	 *            account the readings belong to.
	 * @param readings
	 *            , a set of Meter Readings to submit.
	 * @param isPayg
	 *            whether the account is pay as you go.
	 */
	public SubmitMeterReadSvc.MeterReadResult submitMeterRead(String accountNumber, List<MeterReadStep> readings, boolean isPayg)
            throws ServiceException;

	

}
