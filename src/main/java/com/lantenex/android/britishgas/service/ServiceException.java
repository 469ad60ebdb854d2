package com.lantenex.android.britishgas.service;

/**
 * ServiceException class extends Exception from Java and has its own error code
 * and error message, to propagate the errors occurring in a web service call
 * to the caller of the services.
 * 
 *
 */
public class ServiceException extends Exception
{

    private static final long serialVersionUID = 7858989409561545715L;
    private int               errorCode        = 0;
    /**
     * Error message passed on to the caller.
     */
    private String            errorMsg;

    public ServiceException()
    {
        super();
    }

    /**
     * errorMsg stays null here; the text is only available through getMessage.
     */
    public ServiceException(int statusCode, String errorMsg)
    {
        super(errorMsg);
        this.errorCode = statusCode;
    }

    /**
     * The first argument is stored as errorMsg and the second becomes the exception message.
     * errorCode stays 0.
     */
    public ServiceException(String statusCode, String errorMsg)
    {
        super(errorMsg);
        this.errorMsg = statusCode;
    }

    public ServiceException(String msg)
    {
        // The cast picks the (String, Throwable) constructor; a bare null would be ambiguous with
        // (String, String).
        this(msg, (Throwable) null);
    }

    /**
     * constructor with exception message, root cause exception.
     * @param msg
     *            exception message
     * @param cause
     *            exception root cause
     */
    public ServiceException(String msg, Throwable cause)
    {
        super(msg, cause);
        errorCode = 0;
    }

    /**
     * constructor with exception message, root cause exception.
     * @param msg
     *            exception message
     * @param cause
     *            exception root cause
     * @param unused
     *            not used
     */
    public ServiceException(String msg, Throwable cause, byte unused)
    {
        this(msg, cause);
    }

    /**
     * Gets the error code.
     * 
     * @return the error code
     */
    public final int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Gets the error message
     * 
     * @return the error message
     */
    public final String getErrorMsg()
    {
        return errorMsg;
    }
}
