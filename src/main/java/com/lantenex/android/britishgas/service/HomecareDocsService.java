package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.HomecareDocsListSvc;

public interface HomecareDocsService
{

	/**
	 * isDemo is passed in by the caller rather than looked up here.
	 */
	public HomecareDocsListSvc.HomecareDocsList getHomecareDocs(String accountNumber, boolean isDemo, String queryType) throws InterruptedException,
            ServiceException;

}
