package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.DownloadBillSvc;

/**
 * Get information for fetching PDF for bills
 *
 */
public interface BillDownloadService {

    /**
     * @param accountNumber to get the bill pdf for
     */
    public DownloadBillSvc.PdfWrapper downloadBill(String accountNumber,
                                                   String messageId)
            throws ServiceException;
}
