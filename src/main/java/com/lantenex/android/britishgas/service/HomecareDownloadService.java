package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.HomecareDownloadSvc.PdfWrapper;
import com.lantenex.android.britishgas.svc.HomecareDownloadSvc;

/**
 * Get information for fetching PDF for homecare documents
 *
 */
public interface HomecareDownloadService {

    /**
     * Downloads a homecare document of the account as a PDF.
     */
    public PdfWrapper downloadDocument(String accountNumber, String documentId, String queryType) throws ServiceException;
}
