package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.HomecareDocsListSvc;

public interface HomecareDocsService
{

	/**
	 * eligibleForHomeCare is passed in by the caller rather than looked up here.
	 */
	public HomecareDocsListSvc.HomecareDocsList getHomecareDocs(String userToken, boolean eligibleForHomeCare, String accountNumber) throws InterruptedException,
            ServiceException;

}
