/*
 * Turns code that may throw checked exceptions into a Runnable. Nothing runs until run is called.
 * Error subclasses are not caught, and a wrapped checked exception stays reachable as the cause.
 */
package scancommon.util;

/** Runs code that may throw: runtime exceptions pass as they are, checked ones are wrapped. */
public class Errors
{
    public interface ThrowingCode
    {
        void run() throws Exception;
    }

    public static Errors rethrow()
    {
        return new Errors();
    }

    public Runnable wrap(ThrowingCode code)
    {
        return () -> {
            try
            {
                code.run();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        };
    }
}
