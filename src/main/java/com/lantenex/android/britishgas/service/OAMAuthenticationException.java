/*
 * Marks authentication failures as a distinct ServiceException type; each constructor only
 * forwards its arguments.
 */
package com.lantenex.android.britishgas.service;

public class OAMAuthenticationException extends ServiceException
{
    private static final long serialVersionUID = 1L;

    public OAMAuthenticationException()
    {
    }

    public OAMAuthenticationException(int errorCode, String errorMsg)
    {
        super(errorCode, errorMsg);
    }

    /**
     * The first string becomes getErrorMsg() and the second the exception message.
     */
    public OAMAuthenticationException(String errorMsg, String detailedErrorMsg)
    {
        super(errorMsg, detailedErrorMsg);
    }

}
