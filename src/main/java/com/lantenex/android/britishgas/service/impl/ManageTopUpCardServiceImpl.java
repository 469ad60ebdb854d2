package com.lantenex.android.britishgas.service.impl;

/**
 * Has no operations of its own. Its protected constructor passes null as the application.
 */
public class ManageTopUpCardServiceImpl extends BaseServiceImpl {

    /**
     * Instantiates a new manage top up card service impl.
     */
    protected ManageTopUpCardServiceImpl() {
        super(null);
    }
}
