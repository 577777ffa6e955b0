/*
 * Unchecked counterpart of ScanAppException where all three properties, retry included, are set
 * through chaining setters that return this. Unset, the error code is null and both flags are
 * false.
 */
package scanserver;

public class ScanAppRTException extends RuntimeException implements IScanAppException
{
    private boolean canRetry;
    private ScanAppErrorCode errorCode;
    private boolean logStackTrace;

    public ScanAppRTException(String message, Throwable cause)
    {
        super(message, cause);
    }
    public ScanAppRTException(String message)
    {
        super(message);
    }

    /**
     * Unlike the checked kind, retry can be changed after construction.
     */
    public ScanAppRTException setCanRetry(boolean canRetry)
    {
        this.canRetry = canRetry;
        return this;
    }
    public ScanAppRTException setErrorCode(ScanAppErrorCode errorCode)
    {
        this.errorCode = errorCode;
        return this;
    }
    public ScanAppRTException setLogStackTrace(boolean logStackTrace)
    {
        this.logStackTrace = logStackTrace;
        return this;
    }

    @Override
    public ScanAppErrorCode getErrorCode()
    {
        return errorCode;
    }
    @Override
    public boolean logStackTrace()
    {
        return logStackTrace;
    }
    @Override
    public boolean isCanRetry()
    {
        return canRetry;
    }
}
