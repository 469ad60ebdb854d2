/*
 * Passes the application to BaseServiceImpl and keeps it as a context field; it declares no
 * request methods of its own.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;

import com.lantenex.android.britishgas.service.ServiceTag;

public class PrepayWorldpayPaymentConfirmationServiceImpl extends BaseServiceImpl implements
		ServiceTag {

    private Context context;


    public PrepayWorldpayPaymentConfirmationServiceImpl(Application context) {
        super(context);
        this.context = context;
	}


}
