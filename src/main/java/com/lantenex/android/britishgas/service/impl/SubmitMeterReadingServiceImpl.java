/*
 * Adds nothing to BaseServiceImpl; its protected constructor passes null to the base constructor.
 */
package com.lantenex.android.britishgas.service.impl;

public class SubmitMeterReadingServiceImpl extends BaseServiceImpl {

	protected SubmitMeterReadingServiceImpl() {
		super(null);
	}
}
