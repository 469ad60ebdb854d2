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
	 * @param ban
	 *            account the readings belong to.
	 * @param steps
	 *            , a set of Meter Readings to submit.
	 */
	public SubmitMeterReadSvc.MeterReadResult submitMeterRead(String ban, List<MeterReadStep> steps, boolean ignoreMew) throws ServiceException;

	

}
