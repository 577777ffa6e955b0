/*
 * Checked failure raised when the kernel rejects a licence, language, file or page.
 */
package scancommon.nuance;

public class NuanceException extends Exception
{
    public NuanceException(String message)
    {
        super(message);
    }
}
