/*
 * Adapts an OCR library, reached through the Nuance wrapper and FreeImage over JNA, to the
 * OcrEngine interface. It offers full-page recognition, zonal recognition over a list of
 * rectangles, and single-snippet recognition from an in-memory image or a cropped file region. The
 * public constructor initializes the library only when Nuance reports it is not yet initialized.
 * Static helpers find the native library directory and add it to jna.library.path. Each
 * recognition call opens its own Nuance session in try-with-resources and applies the settings
 * before recognizing. A dummy instance from getDummyInstance skips initialization and rejects
 * every OCR call with IllegalStateException.
 */
package scanserver.graphics.ocr;

import com.imagetrust.tc.model.object.NuanceOcrConfig;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.ExtractionData;
import scanclient.model.index.IndexZone;
import scanclient.model.index.OCRProfile;
import scanclient.model.index.RecognitionProfile;

import scancommon.extract.OcrEngine;
import scancommon.extract.OcrException;
import scancommon.freeimage.FIBmpFile;
import scancommon.freeimage.FreeImageHelper;
import scancommon.graphics.Freeable;
import scancommon.graphics.NImage;
import scancommon.model.ocr.OcrPageInfo;
import scancommon.nuance.Nuance;
import scancommon.nuance.NuanceConverter;
import scancommon.nuance.NuanceException;
import scancommon.nuance.RecData;
import scancommon.nuance.RecZone;
import scancommon.nuance.SimpleTextResult;
import scancommon.nuance.SimpleZone;
import scancommon.nuance.ZoneSettings;
import scancommon.util.Errors;
import scancommon.util.resource.FileSystemResource;
import scancommon.util.resource.ITFSLocalResource;
import scancommon.util.resource.Resource;

public class NuanceEng extends OcrEngine
{
    static Logger logger = LogManager.getLogger(NuanceEng.class);

    /**
     * Set to true only through getDummyInstance. Every OCR method checks it before touching the
     * native library.
     */
    private final boolean isDummy;
    private NuanceEng(boolean dummy) {
        this.isDummy = dummy;
    }

    /**
     * The license code is the reflectively decrypted key with 'C' appended. Failures inside the
     * lambda are handled by the Errors.rethrow() wrapper.
     */
    public NuanceEng() {
        this(false);
        if (! Nuance.isInitialized()) {
            Errors.rethrow().wrap(()->{
                String licCode = decryptKey() + 'C';
                Nuance.Initialize(licCode);
            }).run();
        }
    }

    /**
     * Returns the directory holding the native kernel library. A relative nuanceLibPath is
     * resolved against webappDir, and that directory wins if it contains KernelAPI.dll on Windows
     * or libkernelapi.so on Linux. Otherwise Windows gives empty, Linux falls back to the newest
     * matching directory under /usr/local/lib, and any other platform gives empty.
     */
    public static Optional<Path> locateNuanceLibPath(File webappDir, Path nuanceLibPath) {
        File nuanceDir =  new File(nuanceLibPath.toString());

        if (!nuanceLibPath.isAbsolute()) {
            nuanceDir = new File(webappDir, nuanceLibPath.toString());
        }

        String kernelFileName = Platform.isWindows() ? "KernelAPI.dll" : Platform.isLinux() ? "libkernelapi.so" : null;
        if (kernelFileName != null) {
            File kernelFile = new File(nuanceDir, kernelFileName);
            if (kernelFile.exists()) {
                return Optional.of(nuanceDir.toPath());
            }
        }

        // locate in OS specific location
        if (Platform.isWindows()) {
            return Optional.empty();
        }

        if (Platform.isLinux()) {
            // Names must carry a major.minor version, optionally followed by a dash and more
            // dotted digits. The named groups feed the comparator below.
            Pattern pat = Pattern.compile("nuance-omnipage-csdk(-\\w+)?-(?<vMajor>\\d+)\\.(?<vMinor>\\d+)(?:-[0-9.]+)?");
            Comparator<File> comp = (f1,f2)-> {
                try {
                    Matcher m1 = pat.matcher(f1.getName());
                    Matcher m2 = pat.matcher(f2.getName());

                    if (m1.matches() && m2.matches()) {
                        // we like higher version first
                        int v1 = Integer.parseInt(m1.group("vMajor")) * 1_000_000 + Integer.parseInt(m1.group("vMinor"));
                        int v2 = Integer.parseInt(m2.group("vMajor")) * 1_000_000 + Integer.parseInt(m2.group("vMinor"));
                        return v2-v1;
                    }
                    // if we didnt match to the pattern, sort names in reverse order
                    return f2.getName().compareTo(f1.getName());
                } catch (Exception e) {
                    // however if we cant match pattern to groups
                    // again sort names in reverse order
                    return f2.getName().compareTo(f1.getName());
                }
            };

            // listFiles returns null when the directory is missing or unreadable. An empty array
            // instead makes findFirst give empty.
            File[] candidates = new File("/usr/local/lib").listFiles(f->f.getName().startsWith("nuance-omnipage-csdk"));
            if (candidates == null) {
                return Optional.empty();
            }
            // Candidates are not checked for the kernel library file; the first one after sorting
            // is returned as it is.
            return Arrays.stream(candidates).sorted(comp).findFirst().map(f->f.toPath());
        }
        // probably won't get here
        return Optional.empty();
    }

    /**
     * Appends rather than replaces: the existing jna.library.path, or an empty string when unset,
     * is joined to the new path with the platform path separator. An unset property therefore
     * yields a value that starts with the separator.
     */
    public static void setupJnaLibraryPathForNuance(Path nuanceLibPath) {
        System.setProperty("jna.library.path",
                String.format("%s%s%s",
                        System.getProperty("jna.library.path", ""),
                        System.getProperty("path.separator"),
                        nuanceLibPath.toString()));
        logger.info(String.format("Setup/add jna library path for Nuance. Runtime directory is %s", System.getProperty("jna.library.path")));
    }

    /**
     * Unlike the public constructor, this calls Initialize unconditionally; isInitialized lets
     * callers check first.
     */
    public static void initializeNuanceOcr () {
        Errors.rethrow().wrap(()->{
            String licCode = decryptKey() + 'C';
            Nuance.Initialize(licCode);
        }).run();
    }

    public static boolean isInitialized () {
        return Nuance.isInitialized();
    }

    public static NuanceEng getDummyInstance () {
        return new NuanceEng(true);
    }

    /**
     * Accepts only ITFSLocalResource and FileSystemResource, because recognition below works from
     * a File. The profile is cast to OCRProfile, so any other RecognitionProfile subtype fails
     * with ClassCastException.
     */
    @Override
    public OcrPageInfo getPage(Resource inImage, int pageNo, RecognitionProfile profile) throws OcrException
    {
        if (isDummy)
            throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");

        File inImageFile = null;
        if ((inImage instanceof ITFSLocalResource) || (inImage instanceof FileSystemResource))
        {
            inImageFile = inImage.getAsFile();
        }
        else
        {
            throw new IllegalArgumentException("Resource class not supported: " + inImage.getClass());
        }

        NuanceOcrConfig settings = new NuanceOcrConfig((OCRProfile) profile);

        return getPage(inImageFile, pageNo, settings);
    }

    /**
     * options must be a NuanceOcrConfig. The page's recognition data from one session is converted
     * by NuanceConverter into OcrPageInfo, and any NuanceException is wrapped in OcrException.
     */
    public OcrPageInfo getPage(File inImage, int pageNo, Object options) throws OcrException
    {
        if (isDummy)
            throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");

        try {
            NuanceOcrConfig settings = (NuanceOcrConfig)options;
            RecData data = getRecData(inImage, pageNo, settings);

            NuanceConverter nc = new NuanceConverter(data);
            return nc.getPage();

        } catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        }
    }

    /**
     * Runs one zonal pass over all zones and returns one ExtractionData per rectangle, in input
     * order. It returns null when zones is null or empty. zones must be a List of
     * Rectangle2D.Double, each converted to pixels by IndexZone.getRect against imgWidth and
     * imgHeight.
     */
    @Override
    public List<ExtractionData> getExtractionDataList(File inImage,
                                                      int imgWidth,
                                                      int imgHeight,
                                                      int pageNo,
                                                      Object zones, Object options) throws OcrException
    {
        if (isDummy)
            throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");

        try {
            List<ExtractionData> eDataList = null;
            NuanceOcrConfig settings = (NuanceOcrConfig)options;
            List<Rectangle2D.Double> rectList = (List<Rectangle2D.Double>)zones;
            List<SimpleZone> nuanceZones = new ArrayList<>();
            if (rectList != null && rectList.size() > 0)
            {
                for (Rectangle2D.Double rect : rectList)
                {
                    Rectangle zoneRect = IndexZone.getRect(rect, imgWidth, imgHeight);
                    // Each zone gets its own ZoneSettings, derived from the same config.
                    ZoneSettings zoneSettings = Nuance.getZoneSettings(settings);
                    RecZone z = new RecZone(zoneRect, zoneSettings);
                    nuanceZones.add(z);
                }
            }

            // The SimpleZone objects are read back after this call for their text and confidence,
            // which is why the list is indexed below.
            doZonalOcr(inImage, pageNo, nuanceZones, settings);

            if (nuanceZones.size() > 0 && rectList != null)
            {
                eDataList = new ArrayList<>();
                // Index i pairs each zone with the rectangle it was built from, since both lists
                // were filled in the same order.
                for (int i=0; i<nuanceZones.size(); i++)
                {
                    SimpleZone simpleZone = nuanceZones.get(i);
                    ExtractionData eData = new ExtractionData();
                    eData.setValue(simpleZone.text);
                    eData.setRect(rectList.get(i));
                    eData.setConfidence(simpleZone.confidence);
                    eDataList.add(eData);
                }
            }

            return eDataList;
        } catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        }
    }

    /**
     * Recognizes a whole in-memory image as one snippet. The library is given a top-down buffer,
     * so a bottom-up image is flipped into a temporary copy that the finally block frees. The
     * caller's own image is never freed here.
     */
    @Override
    public ExtractionData getExtractionData(NImage nImg, Object options) throws OcrException
    {
        if (isDummy)
            throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");

        try {
            ExtractionData eData = null;
            NuanceOcrConfig settings = (NuanceOcrConfig)options;
            SimpleTextResult simpleTextResult;

            try (Nuance n = new Nuance())
            {
                n.setSettings(settings);

                NImage topDownNImage = null;
                try {
                    topDownNImage = nImg.topDown ? nImg : nImg.getVerticallyFlippedBuffer();
                    simpleTextResult = n.getSimpleOCRResult(topDownNImage.getBuffer(
                            topDownNImage.topDown), nImg.width, nImg.height, (int) nImg.dpi, nImg.stride, (short) nImg.bpp);
                }
                finally {
                    if ( topDownNImage != null && topDownNImage != nImg) topDownNImage.free();
                }
            }

            // A null result from the library yields null rather than an empty ExtractionData.
            if (simpleTextResult != null)
            {
                eData = new ExtractionData();
                eData.setValue(simpleTextResult.text);
                eData.setConfidence(simpleTextResult.confidence);
            }
            return eData;
        } catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        }
    }

    /**
     * Crops the zone out of the image file and recognizes only that snippet. The same zone feeds
     * IndexZone.getRect, for the size passed to the library, and getAbsoluteRectangle, for the
     * crop. The guard frees the loaded resources on every exit, including an OcrException.
     */
    public ExtractionData getExtractionData(File inImage, int imgWidth, int imgHeight, Rectangle2D.Double zone, int dpi, Object options) throws OcrException
    {
        if (isDummy)
            throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");

        Freeable.Guard guard = new Freeable.Guard();

        try {
            ExtractionData eData = null;
            NuanceOcrConfig settings = (NuanceOcrConfig)options;
            Rectangle zoneRect = IndexZone.getRect(zone, imgWidth, imgHeight);

            Pointer snippet = guard.add(loadWithFIAndCrop(inImage, zone)).getValue();
            SimpleTextResult simpleTextResult = getSimpleOCRResult(snippet, zoneRect, dpi, settings);

            if (simpleTextResult != null)
            {
                eData = new ExtractionData();
                eData.setValue(simpleTextResult.text);
                eData.setRect(zone);
                eData.setConfidence(simpleTextResult.confidence);
            }
            return eData;
        } catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        } finally {
            guard.free();
        }
    }

    /**
     * Each of these helpers opens a short-lived Nuance session, applies the settings, does one
     * operation and closes the session, so no session state carries over between calls.
     */
    private static RecData getRecData (File inImage, int pageNo, NuanceOcrConfig sett) throws NuanceException
    {
        try (Nuance n = new Nuance()) {
            n.setSettings(sett);
            return n.getRecData(inImage, pageNo);
        }
    }

    private static void doZonalOcr(File inImage, int pageNo, List<SimpleZone> zones,  NuanceOcrConfig sett) throws NuanceException
    {
        try (Nuance n = new Nuance()) {
            n.setSettings(sett);
            n.doZonalOCR(inImage, pageNo, zones);
        }
    }

    private static SimpleTextResult getSimpleOCRResult(Pointer snippet, Rectangle rect, int dpi, NuanceOcrConfig sett) throws NuanceException
    {
        try (Nuance n = new Nuance()) {
            n.setSettings(sett);
            // FreeImage stores rows bottom-up, so passing the last scan line with a negated pitch
            // walks the rows top-down. The bit depth passed is always 8.
            return n.getSimpleOCRResult(FreeImageHelper.fiLib.FreeImage_GetScanLine(snippet, rect.height - 1), rect.width, rect.height, dpi, -FreeImageHelper.fiLib.FreeImage_GetPitch(snippet), (short) 8);
        }
    }

    /**
     * Loads the file, converts it with convertToProcessableType and returns a FreeImage view of
     * the zone's pixel rectangle, chained to the bitmap the view reads from.
     */
    private static Freeable<Pointer> loadWithFIAndCrop(File file, Rectangle2D.Double zone)
    {
        // The guard is freed only when a RuntimeException escapes; on success, the returned
        // chained Freeable owns the bitmaps.
        Freeable.Guard guard = Freeable.Guard.get();

        try {
            Freeable<Pointer> freeable = new FIBmpFile(file).asFreeable(0);
            guard.add(freeable);

            int width = FreeImageHelper.fiLib.FreeImage_GetWidth(freeable.getValue());
            int height = FreeImageHelper.fiLib.FreeImage_GetHeight(freeable.getValue());

            Pointer processablePtr = FreeImageHelper.convertToProcessableType(freeable.getValue(), true, true, true);
            // When conversion produced a new bitmap, the original is freed at once and the
            // converted one takes its place in the guard.
            if (processablePtr != freeable.getValue()) {
                freeable.free();
                freeable = guard.add(FreeImageHelper.toFreeable(processablePtr));
            }

            Rectangle rect = getAbsoluteRectangle(zone, width, height);
            // The view's right and bottom edges are x+width and y+height of the pixel rectangle.
            Pointer cropped = FreeImageHelper.fiLib.FreeImage_CreateView(freeable.getValue(), rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);

            return FreeImageHelper.toFreeable(cropped).chain(freeable);
        } catch (RuntimeException e) {
            guard.free();
            throw e;
        }
    }

    /**
     * Scales fractional zone coordinates to pixels, truncating toward zero. For example, x 0.25
     * and width 0.5 on a 1000-pixel-wide image give x 250 and width 500.
     */
    private static Rectangle getAbsoluteRectangle (Rectangle2D.Double zone, int width, int height) {
        return new Rectangle(
                (int)(zone.getX() * width),
                (int)(zone.getY() * height),
                (int)(zone.getWidth() * width),
                (int)(zone.getHeight() * height)
        );
    }

    /**
     * EncryptUtils is resolved by name at run time, and its static decryptString is called on a
     * fixed encoded value. Any failure, including a missing class or method, is rethrown as a
     * RuntimeException.
     */
    private static String decryptKey()
    {
        try{
            Class<?> euc = Class.forName("scanclient.util.EncryptUtils");
            Method dm = euc.getMethod("decryptString", String.class);
            return (String) dm.invoke(null,"7sA14OfEtMCguVBbAxddCA==");
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }
}
