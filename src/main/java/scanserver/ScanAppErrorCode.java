/*
 * Error codes for scan exceptions; SERVER_EXCEPTION is the only one.
 */
package scanserver;

public enum ScanAppErrorCode
{
    SERVER_EXCEPTION
}
