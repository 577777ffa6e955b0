/*
 * Collects exception settings through chained setters and turns them into either a checked
 * ScanAppException or an unchecked ScanAppRTException. Both build methods check the cause first:
 * if it already implements IScanAppException, the new exception takes the cause's own message,
 * inner cause, retry flag, error code and stack-trace flag instead of the builder's fields.
 */
package scanserver;

public class ExceptionBuilder
{
    /**
     * Defaults when a setter is never called are no retry, stack trace logged, no cause,
     * SERVER_EXCEPTION and an empty message.
     */
    private boolean canRetry       = false;
    private boolean logStackTrace  = true;
    private Throwable cause        = null;
    private ScanAppErrorCode errorCode= ScanAppErrorCode.SERVER_EXCEPTION;
    private String message         = "";

    public ExceptionBuilder canRetry(boolean canRetry)
    {
        this.canRetry = canRetry;
        return this;
    }
    public ExceptionBuilder logStackTrace(boolean logStackTrace)
    {
        this.logStackTrace = logStackTrace;
        return this;
    }
    public ExceptionBuilder cause(Throwable cause)
    {
        this.cause = cause;
        return this;
    }
    public ExceptionBuilder errorCode(ScanAppErrorCode errorCode)
    {
        this.errorCode = errorCode;
        return this;
    }
    public ExceptionBuilder message(String message)
    {
        this.message = message;
        return this;
    }

    public ScanAppException buildChecked()
    {
        // On this path the builder's message, errorCode, canRetry and logStackTrace are all
        // ignored and the cause's values are used instead.
        if (cause != null && cause instanceof IScanAppException)
            return unwrapCause(false);

        // The retry flag goes into the constructor here, whereas buildRuntime sets it afterwards
        // with setCanRetry.
        ScanAppException exception = cause != null ? new ScanAppException(message, cause, canRetry) : new ScanAppException(message, canRetry);
        return exception.setErrorCode(errorCode).setLogStackTrace(logStackTrace);
    }
    public ScanAppRTException buildRuntime()
    {
        if (cause != null && cause instanceof IScanAppException)
            return unwrapCause(true);

        ScanAppRTException exception = cause != null ? new ScanAppRTException(message, cause) : new ScanAppRTException(message);
        return exception.setCanRetry(canRetry).setErrorCode(errorCode).setLogStackTrace(logStackTrace);
    }

    /**
     * The runtime flag decides the real type behind the unchecked cast: true gives a
     * ScanAppRTException and false a ScanAppException. The wrapping exception itself is not kept
     * as the cause. Only its inner cause is carried over, so one level of wrapping is removed.
     */
    private <T extends IScanAppException> T unwrapCause(boolean runtime)
    {
        IScanAppException scanappExc = (IScanAppException) cause;

        // Both results keep the cause's isCanRetry.
        if (runtime)
        {
            return (T) (cause.getCause() != null ? new ScanAppRTException(cause.getMessage(), cause.getCause()) : new ScanAppRTException(cause.getMessage()))
                   .setCanRetry(scanappExc.isCanRetry()).setErrorCode(scanappExc.getErrorCode()).setLogStackTrace(scanappExc.logStackTrace());
        }
        return (T) (cause.getCause() != null ? new ScanAppException(cause.getMessage(), cause.getCause(), scanappExc.isCanRetry()) : new ScanAppException(cause.getMessage(), scanappExc.isCanRetry()))
               .setErrorCode(scanappExc.getErrorCode()).setLogStackTrace(scanappExc.logStackTrace());
    }
}
