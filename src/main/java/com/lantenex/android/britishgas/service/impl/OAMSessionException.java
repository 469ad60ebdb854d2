/*
 * ServiceException subtype with a fixed serialization version and no members of its own.
 */
package com.lantenex.android.britishgas.service.impl;

import com.lantenex.android.britishgas.service.ServiceException;

/**
 * The Class OAMSessionException.
 */
public class OAMSessionException extends ServiceException {
	private static final long serialVersionUID = 1L;
}
