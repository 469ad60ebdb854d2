/*
 * Bound service for gift top-up account lookups. onCreate creates a single GiftTopupBinder, and
 * onBind returns it for every intent. The binder's one method passes the request DTO to a
 * PrepayGiftTopupServiceImpl built from the application and returns the account details, with
 * ServiceException passed straight through.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupAccountDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupDetailsRequestDto;
import com.lantenex.android.britishgas.service.GiftTopupService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PrepayGiftTopupServiceImpl;
import com.lantenex.android.britishgas.svc.GiftTopupSvc;

public class PrepayGiftTopupSvcImpl extends Service {

    private IBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new GiftTopupBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    public final class GiftTopupBinder extends Binder implements GiftTopupSvc {

        /**
         * Built once when the binder is constructed in onCreate, so every bound client uses this
         * same delegate.
         */
        private GiftTopupService service = new PrepayGiftTopupServiceImpl(PrepayGiftTopupSvcImpl.this.getApplication());

        @Override
        public final GiftTopupAccountDetailsDto getGiftTopupAccountDetails(GiftTopupDetailsRequestDto giftTopupDetails) throws ServiceException {
            return service.getGiftTopupAccountDetails(giftTopupDetails);
        }
    }
}
