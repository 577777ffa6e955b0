/*
 * Checked scan exception. The retry flag is fixed by the constructor. The error code and
 * stack-trace flag are set afterwards through setters that return this, so they chain after new.
 * Until set, these are null and false.
 */
package scanserver;

public class ScanAppException extends Exception implements IScanAppException
{
    private final boolean canRetry;
    private ScanAppErrorCode errorCode;
    private boolean logStackTrace;

    public ScanAppException(String message, Throwable cause, boolean canRetry)
    {
        super(message, cause);
        this.canRetry = canRetry;
    }
    public ScanAppException(String message, boolean canRetry)
    {
        super(message);
        this.canRetry = canRetry;
    }

    public ScanAppException setErrorCode(ScanAppErrorCode errorCode)
    {
        this.errorCode = errorCode;
        return this;
    }
    public ScanAppException setLogStackTrace(boolean logStackTrace)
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
