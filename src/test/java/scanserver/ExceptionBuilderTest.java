/*
 * Checks ExceptionBuilder's checked and runtime outputs through IScanAppException. A bare builder
 * must yield the defaults listed in assertBuilt, and each fluent setter must show in the result. A
 * scan exception given as cause must be copied rather than wrapped.
 */
package scanserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExceptionBuilderTest
{
    /**
     * One shared instance, so assertSame proves the cause reaches the result without being copied.
     */
    private final IOException io = new IOException("disk");

    @Test
    void buildsChecked()
    {
        // The first argument comes from a builder with nothing set, the second from one with every
        // property set.
        assertBuilt(new ExceptionBuilder().buildChecked(),
                    new ExceptionBuilder().message("m").cause(io).canRetry(true).logStackTrace(false).buildChecked());
    }

    @Test
    void buildsRuntime()
    {
        assertBuilt(new ExceptionBuilder().buildRuntime(),
                    new ExceptionBuilder().message("m").cause(io).canRetry(true).logStackTrace(false).buildRuntime());
    }

    // By default: empty message, no cause, SERVER_EXCEPTION, stack trace logged, no retry; else as set.
    private void assertBuilt(Throwable plain, Throwable built)
    {
        assertEquals("", plain.getMessage());
        assertNull(plain.getCause());
        assertEquals(ScanAppErrorCode.SERVER_EXCEPTION, ((IScanAppException) plain).getErrorCode());
        assertTrue(((IScanAppException) plain).logStackTrace());
        assertFalse(((IScanAppException) plain).isCanRetry());
        assertEquals("m", built.getMessage());
        assertSame(io, built.getCause());
        assertTrue(((IScanAppException) built).isCanRetry());
        assertFalse(((IScanAppException) built).logStackTrace());
    }

    // A scan exception as cause is rebuilt from its own properties, checked or not; the builder's are ignored.
    @Test
    void scanCauseIsRebuiltNotNested()
    {
        // The inner exception differs from the outer builder in message, retry and logging flag,
        // so each assert shows whose value won.
        ScanAppException cause = new ScanAppException("inner", io, true).setErrorCode(ScanAppErrorCode.SERVER_EXCEPTION).setLogStackTrace(false);
        ExceptionBuilder builder = new ExceptionBuilder().cause(cause).message("outer").canRetry(false).logStackTrace(true);
        // Both build methods run on the same builder, so the first build must not change what the
        // second returns.
        for (IScanAppException e : new IScanAppException[] {builder.buildChecked(), builder.buildRuntime()})
        {
            assertEquals("inner", ((Throwable) e).getMessage());
            assertSame(io, ((Throwable) e).getCause());
            assertEquals(ScanAppErrorCode.SERVER_EXCEPTION, e.getErrorCode());
            assertTrue(e.isCanRetry());
            assertFalse(e.logStackTrace());
        }
    }
}
