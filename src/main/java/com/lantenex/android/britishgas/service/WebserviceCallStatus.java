package com.lantenex.android.britishgas.service;

/**
 * WebserviceCallStatus represents an object used for describing the status of a webservice call.
 *
 */
@Deprecated
public final class WebserviceCallStatus
{

    /**
     * Web service call status code.
     */
    private int  statusCode;
    /**
     * Warning or error text.
     */
    private String errorText;
    /**
     * Information about the status or error returned.
     */
    private String messageText;

    /**
     * Checks if web service call is successful.
     *
     * @return true if is successful, false otherwise
     */
    public boolean isSuccessful()
    {
        // A new instance has code 0, so it reports success until a code is set.
        return statusCode <= 0;
    }

    /**
     * Checks if web service call returned a warning.
     *
     * @return true if has a warning, false otherwise
     */
    public boolean hasWarning()
    {
        // For the same code, hasWarning and isError are never both true.
        return statusCode > 1 && errorText != null && errorText.length() > 0;
    }

    /**
     * Returns warning message.
     *
     * @return warning message
     */
    public String getWarningText()
    {
        if (hasWarning())
        {
            // Example: errorText "Late read" gives "WARNING: Late read".
            return "WARNING: " + errorText;
        }

        return null;
    }

    /**
     * Checks if web service call returned an error.
     *
     * @return true if has a error, false otherwise
     */
    public boolean isError()
    {
        return statusCode > 1 && (errorText == null || errorText.length() == 0);
    }

    /**
     * Gets the status code.
     *
     * @return the statusCode
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Sets the status code.
     *
     * @param status
     *            the statusCode to set
     */
    public void setStatusCode(int status)
    {
        this.statusCode = status;
    }

    /**
     * @return the messageText
     */
    public String getMessageText()
    {
        // Nothing in this class sets messageText, yet it still takes part in equals and hashCode.
        return messageText;
    }

    /**
     * @return the errorText
     */
    public String getErrorText()
    {
        return errorText;
    }

    /**
     * @param errorText
     *            the errorText to set
     */
    public void setErrorText(String errorText)
    {
        this.errorText = errorText;
    }

    @Override
    public String toString()
    {
        return "WebserviceCallStatus [errorText=" + errorText + ", messageText="
            + messageText + ", statusCode=" + statusCode + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so equal objects always have equal hashes.
        result = prime * result + ((errorText == null) ? 0 : errorText.hashCode());
        result = prime * result + ((messageText == null) ? 0 : messageText.hashCode());
        result = prime * result + statusCode;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // The class is final, so this check matches only other WebserviceCallStatus instances.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        WebserviceCallStatus other = (WebserviceCallStatus) obj;
        if (errorText == null)
        {
            if (other.errorText != null)
            {
                return false;
            }
        }
        else if (!errorText.equals(other.errorText))
        {
            return false;
        }
        if (messageText == null)
        {
            if (other.messageText != null)
            {
                return false;
            }
        }
        else if (!messageText.equals(other.messageText))
        {
            return false;
        }
        if (statusCode != other.statusCode)
        {
            return false;
        }
        return true;
    }

}
