/*
 * Checked failure of an OcrEngine call, keeping the exception that caused it.
 */
package scancommon.extract;

public class OcrException extends Exception
{
    public OcrException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
