package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.HomecareDownloadSvc;

/**
 * Get information for fetching PDF for homecare documents
 *
 */
public interface HomecareDownloadService {

    /**
     * The document is identified by its creation date and contactFk, not an id.
     */
    HomecareDownloadSvc.PdfWrapper downloadHomecareDoc(String dateCreated, String contactFk, String accountNumber)
            throws ServiceException;
}
