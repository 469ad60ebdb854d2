package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;

import com.lantenex.android.britishgas.service.PrepayService;

/**
 * Database Access Implementation Class for Prepay details
 */
public class PrepayServiceDBImpl extends BaseServiceImpl implements PrepayService {

    private Context context;
    
    /**
     * Default Constructor
     * 
     * @param application An Application object needed for initialization
     */
    public PrepayServiceDBImpl(Application application) {
        // Adds no behaviour beyond BaseServiceImpl; it only keeps the application as its context.
        super(application);
        context = application;
    }
    
    
}
