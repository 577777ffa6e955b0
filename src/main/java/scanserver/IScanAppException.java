/*
 * Lets callers read the error code, logging flag and retry flag of either scan exception kind.
 */
package scanserver;

/** What the product's checked and runtime exceptions have in common. */
public interface IScanAppException
{
    ScanAppErrorCode getErrorCode();

    boolean logStackTrace();

    boolean isCanRetry();
}
