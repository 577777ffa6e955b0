package scanserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExceptionBuilderTest
{
    private final IOException io = new IOException("disk");

    @Test
    void buildsChecked()
    {
        ScanAppException plain = new ExceptionBuilder().buildChecked();
        assertEquals("", plain.getMessage());
        assertNull(plain.getCause());
        assertEquals(ScanAppErrorCode.SERVER_EXCEPTION, plain.getErrorCode());
        assertTrue(plain.logStackTrace());
        assertFalse(plain.isCanRetry());

        ScanAppException e = new ExceptionBuilder().message("m").cause(io).canRetry(true).logStackTrace(false).buildChecked();
        assertEquals("m", e.getMessage());
        assertSame(io, e.getCause());
        assertTrue(e.isCanRetry());
        assertFalse(e.logStackTrace());
    }

    @Test
    void buildsRuntime()
    {
        ScanAppRTException plain = new ExceptionBuilder().buildRuntime();
        assertEquals("", plain.getMessage());
        assertNull(plain.getCause());
        assertEquals(ScanAppErrorCode.SERVER_EXCEPTION, plain.getErrorCode());
        assertTrue(plain.logStackTrace());
        assertFalse(plain.isCanRetry());

        ScanAppRTException e = new ExceptionBuilder().message("m").cause(io).canRetry(true).logStackTrace(false).buildRuntime();
        assertEquals("m", e.getMessage());
        assertSame(io, e.getCause());
        assertTrue(e.isCanRetry());
        assertFalse(e.logStackTrace());
    }

    // A scan exception as cause is rebuilt from its own properties, checked or not; the builder's are ignored.
    @Test
    void scanCauseIsRebuiltNotNested()
    {
        ScanAppException cause = new ScanAppException("inner", io, true).setErrorCode(ScanAppErrorCode.SERVER_EXCEPTION).setLogStackTrace(false);
        ExceptionBuilder builder = new ExceptionBuilder().cause(cause).message("outer").canRetry(false).logStackTrace(true);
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
