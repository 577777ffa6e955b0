/*
 * Wraps one kernel engine handle per instance. Initialize registers a licence for the whole
 * process, and setSettings opens an engine for a language. getRecData and doZonalOCR load a file
 * page into that engine; getSimpleOCRResult feeds raw pixels instead. close releases the handle,
 * and every text the kernel returns passes through take, which copies and frees it.
 */
package scancommon.nuance;

import com.imagetrust.tc.model.object.NuanceOcrConfig;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.Rectangle;
import java.io.File;
import java.util.List;

/** The OCR kernel (libkernelapi) through JNA. Each instance holds one engine, made by setSettings. */
public class Nuance implements AutoCloseable
{
    interface Kernel extends Library
    {
        Kernel LIB = Native.load("kernelapi", Kernel.class);

        int kn_license(String code);
        Pointer kn_open(String language);
        int kn_load(Pointer engine, String path, int page);
        void kn_image(Pointer engine, Pointer bits, int width, int height, int bpp, int stride, int dpi);
        Pointer kn_words(Pointer engine);
        Pointer kn_text(Pointer engine, int left, int top, int width, int height, IntByReference confidence);
        void kn_free(Pointer text);
        void kn_close(Pointer engine);
    }

    /**
     * Shared by all instances and set only after the kernel accepts a licence; volatile so
     * isInitialized sees it from any thread without the lock.
     */
    private static volatile boolean initialized = false;
    private Pointer engine;

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static synchronized void Initialize(String licCode) throws NuanceException
    {
        if (Kernel.LIB.kn_license(licCode) != 0)
            throw new NuanceException("The OCR kernel refused the licence code");
        initialized = true;
    }

    /**
     * The settings argument is not read: zones follow the language their engine was opened with,
     * so each gets fresh empty settings.
     */
    public static ZoneSettings getZoneSettings(NuanceOcrConfig settings)
    {
        return new ZoneSettings();
    }

    public void setSettings(NuanceOcrConfig settings) throws NuanceException
    {
        // Closing first keeps at most one open engine per instance; if the new open fails, engine
        // stays null.
        close();
        engine = Kernel.LIB.kn_open(settings.language);
        if (engine == null)
            throw new NuanceException("The OCR kernel has no language " + settings.language);
    }

    public RecData getRecData(File image, int pageNo) throws NuanceException
    {
        load(image, pageNo);
        return new RecData(take(Kernel.LIB.kn_words(engine)));
    }

    public void doZonalOCR(File image, int pageNo, List<SimpleZone> zones) throws NuanceException
    {
        load(image, pageNo);
        for (SimpleZone zone : zones)
        {
            // Each zone must be a RecZone holding a pixel box of the loaded page; a plain
            // SimpleZone makes this cast throw ClassCastException.
            Rectangle r = ((RecZone) zone).rect;
            IntByReference confidence = new IntByReference();
            zone.text = take(Kernel.LIB.kn_text(engine, r.x, r.y, r.width, r.height, confidence));
            zone.confidence = confidence.getValue();
        }
    }

    /** OCR of the whole image: rows top-down, stride bytes apart (negative when they run backwards in memory). */
    public SimpleTextResult getSimpleOCRResult(Pointer bits, int width, int height, int dpi, int stride, short bpp)
    {
        Kernel.LIB.kn_image(engine, bits, width, height, bpp, stride, dpi);
        IntByReference confidence = new IntByReference();
        String text = take(Kernel.LIB.kn_text(engine, 0, 0, 0, 0, confidence));
        return new SimpleTextResult(text, confidence.getValue());
    }

    @Override
    public void close()
    {
        if (engine != null)
            Kernel.LIB.kn_close(engine);
        engine = null;
    }

    private void load(File image, int pageNo) throws NuanceException
    {
        if (Kernel.LIB.kn_load(engine, image.getPath(), pageNo) != 0)
            throw new NuanceException("The OCR kernel cannot read page " + pageNo + " of " + image);
    }

    private static String take(Pointer text)
    {
        try
        {
            // The text is copied and trimmed before finally frees the kernel's buffer, so the
            // buffer is released even if decoding throws.
            return text.getString(0, "UTF-8").trim();
        }
        finally
        {
            Kernel.LIB.kn_free(text);
        }
    }
}
