/*
 * Exercises NuanceEng against the kernel library in the stubs folder under the working directory.
 * setUp runs once: it locates that folder and appends it to jna.library.path. It then builds the
 * engine through its private boolean constructor and saves an 800 by 200 picture, HELLO left and
 * WORLD right, as a PNG in a class-wide temporary folder. Tests cover lookup, path, licence gate,
 * dummy instance, and reading pages, zones and memory images.
 */
package scanserver.graphics.ocr;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.imagetrust.tc.model.object.NuanceOcrConfig;
import com.sun.jna.Memory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.ExtractionData;
import scanclient.model.index.OCRProfile;
import scancommon.extract.OcrException;
import scancommon.graphics.NImage;
import scancommon.model.ocr.OcrPageInfo;
import scancommon.util.resource.FileSystemResource;
import scancommon.util.resource.Resource;

class NuanceEngTest
{
    static final File WEBAPP = new File(System.getProperty("user.dir"));
    /**
     * Scaled by the 800-pixel width, HELLO_ZONE spans x 16 to 376 and WORLD_ZONE x 416 to 776,
     * each around one word drawn at x 40 or 440.
     */
    static final Rectangle2D.Double HELLO_ZONE = new Rectangle2D.Double(0.02, 0.2, 0.45, 0.6);
    static final Rectangle2D.Double WORLD_ZONE = new Rectangle2D.Double(0.52, 0.2, 0.45, 0.6);
    static final NuanceOcrConfig ENG = new NuanceOcrConfig(new OCRProfile("eng"));

    /**
     * Static, so JUnit makes one folder for the whole class and setUp's PNG stays there for every
     * test.
     */
    @TempDir
    static Path dir;
    static BufferedImage image;
    static File png;
    static NuanceEng engine;

    @BeforeAll
    static void setUp() throws Exception
    {
        // Optional.get throws when no folder is found, failing setUp and with it every test.
        NuanceEng.setupJnaLibraryPathForNuance(NuanceEng.locateNuanceLibPath(WEBAPP, Path.of("stubs")).get());
        // Behind the licence, which stays in force (see licenceStaysInForce).
        Constructor<NuanceEng> constructor = NuanceEng.class.getDeclaredConstructor(boolean.class);
        constructor.setAccessible(true);
        engine = constructor.newInstance(false);
        image = draw("HELLO", "WORLD");
        png = dir.resolve("words.png").toFile();
        ImageIO.write(image, "png", png);
    }

    static BufferedImage draw(String left, String right)
    {
        // TYPE_3BYTE_BGR stores 3 bytes a pixel without padding, so a row is 800 × 3 = 2400 bytes,
        // the stride the in-memory test uses.
        BufferedImage img = new BufferedImage(800, 200, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 64));
        // Both words sit on baseline y 130; readsPageWords expects their boxes within x 40 to 400
        // and 440 to 800, y 60 to 140.
        g.drawString(left, 40, 130);
        g.drawString(right, 440, 130);
        g.dispose();
        return img;
    }

    static List<String> texts(OcrPageInfo page)
    {
        return page.words().stream().map(OcrPageInfo.Word::text).toList();
    }

    @Test
    void locatesLibraryFolder(@TempDir File otherWebapp)
    {
        Path stubs = WEBAPP.toPath().resolve("stubs");
        // A relative path is taken under the given folder; an absolute one finds the same folder
        // even from an unrelated webapp.
        assertEquals(Optional.of(stubs), NuanceEng.locateNuanceLibPath(WEBAPP, Path.of("stubs")));
        assertEquals(Optional.of(stubs), NuanceEng.locateNuanceLibPath(otherWebapp, stubs));
    }

    @Test
    void fallsBackToHighestVersionUnderUsrLocalLib()
    {
        File lib = new File("/usr/local/lib");
        File older = new File(lib, "nuance-omnipage-csdk-20.9");
        File newer = new File(lib, "nuance-omnipage-csdk-20.10");
        // Skipped unless /usr/local/lib is writable and neither folder exists, so the test only
        // deletes folders it made.
        assumeTrue(lib.canWrite());
        assumeFalse(older.exists() || newer.exists());
        try
        {
            assertTrue(older.mkdir() && newer.mkdir());
            // With the configured folder missing, the newest version must win: 20.10 beats 20.9 by
            // number, though as strings "20.9" sorts after "20.10".
            assertEquals(Optional.of(newer.toPath()), NuanceEng.locateNuanceLibPath(WEBAPP, Path.of("nowhere")));
        }
        finally
        {
            older.delete();
            newer.delete();
        }
    }

    @Test
    void appendsToJnaLibraryPath()
    {
        String before = System.getProperty("jna.library.path", "");
        NuanceEng.setupJnaLibraryPathForNuance(Path.of("/opt/nuance"));
        // The new folder goes after existing entries, joined by File.pathSeparator; the property
        // stays changed for later tests.
        assertEquals(before + File.pathSeparator + "/opt/nuance", System.getProperty("jna.library.path"));
    }

    @Test
    void licenceStaysInForce()
    {
        // The public constructor and initializeNuanceOcr both throw, and the shared flag stays
        // false afterwards.
        assertThrows(RuntimeException.class, NuanceEng::new);
        assertThrows(RuntimeException.class, NuanceEng::initializeNuanceOcr);
        assertFalse(NuanceEng.isInitialized());
    }

    @Test
    void dummyRefusesEveryCall()
    {
        NuanceEng dummy = NuanceEng.getDummyInstance();
        // Casting null picks each overload in turn; every one must refuse before using its
        // arguments.
        assertThrows(IllegalStateException.class, () -> dummy.getPage((Resource) null, 0, null));
        assertThrows(IllegalStateException.class, () -> dummy.getPage((File) null, 0, null));
        assertThrows(IllegalStateException.class, () -> dummy.getExtractionDataList(null, 0, 0, 0, null, null));
        assertThrows(IllegalStateException.class, () -> dummy.getExtractionData((NImage) null, null));
        assertThrows(IllegalStateException.class, () -> dummy.getExtractionData(null, 0, 0, null, 0, null));
    }

    @Test
    void readsPageWords() throws Exception
    {
        // The words must come back left to right, in drawing order.
        OcrPageInfo page = engine.getPage(new FileSystemResource(png), 0, new OCRProfile("eng"));
        assertEquals(List.of("HELLO", "WORLD"), texts(page));
        assertTrue(new Rectangle(40, 60, 360, 80).contains(page.words().get(0).box()));
        assertTrue(new Rectangle(440, 60, 360, 80).contains(page.words().get(1).box()));
        page.words().forEach(word -> assertTrue(word.confidence() > 50));
    }

    @Test
    void getPageRefusesOtherResourcesAndUnknownLanguages() throws Exception
    {
        // A lambda Resource, not a FileSystemResource, is refused with IllegalArgumentException;
        // an unknown language code fails as OcrException.
        assertThrows(IllegalArgumentException.class, () -> engine.getPage(() -> png, 0, new OCRProfile("eng")));
        assertThrows(OcrException.class, () -> engine.getPage(new FileSystemResource(png), 0, new OCRProfile("xx")));
        // An unreadable file fails, and closes its engine (an open one holds some 10 MB).
        File bad = Files.writeString(dir.resolve("bad.png"), "not an image").toFile();
        assertThrows(OcrException.class, () -> engine.getPage(bad, 0, ENG));
        // The baseline follows one failed call, so only the next ten are measured: ten leaked
        // engines of some 10 MB each would add about 100 MB, twice the 50,000 kB allowed.
        long before = rssKb();
        for (int i = 0; i < 10; i++)
            assertThrows(OcrException.class, () -> engine.getPage(bad, 0, ENG));
        assertTrue(rssKb() - before < 50_000, "failed pages leave no engine open");
    }

    /**
     * Reads resident memory from Linux's /proc/self/status: "VmRSS:  123456 kB" becomes 123456
     * once every non-digit is removed.
     */
    static long rssKb() throws Exception
    {
        String line = Files.readAllLines(Path.of("/proc/self/status")).stream().filter(l -> l.startsWith("VmRSS:")).findFirst().get();
        return Long.parseLong(line.replaceAll("\\D", ""));
    }

    @Test
    void readsTheRequestedTiffPage() throws Exception
    {
        File tiff = dir.resolve("pages.tif").toFile();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff))
        {
            writer.setOutput(out);
            // A write sequence puts each image on its own page: index 0 is HELLO WORLD, index 1
            // SECOND PAGE.
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(image, null, null), null);
            writer.writeToSequence(new IIOImage(draw("SECOND", "PAGE"), null, null), null);
            writer.endWriteSequence();
        }
        assertEquals(List.of("SECOND", "PAGE"), texts(engine.getPage(tiff, 1, ENG)));
    }

    @Test
    void readsEachZone() throws Exception
    {
        List<Rectangle2D.Double> zones = List.of(HELLO_ZONE, WORLD_ZONE);
        // Zones go in relative, with the image size; results come back in zone order, one each,
        // with getRect equal to the zone given.
        List<ExtractionData> data = engine.getExtractionDataList(png, 800, 200, 0, zones, ENG);
        assertEquals(List.of("HELLO", "WORLD"), data.stream().map(ExtractionData::getValue).toList());
        assertEquals(zones, data.stream().map(ExtractionData::getRect).toList());
        data.forEach(d -> assertTrue(d.getConfidence() > 50));
    }

    @Test
    void readsImageInMemoryEitherWayUp() throws Exception
    {
        // Raw BGR bytes of the picture: 800 × 200 × 3 = 480000, rows 2400 bytes apart, top row
        // first.
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        int stride = 800 * 3;
        Memory topDown = new Memory(pixels.length);
        Memory bottomUp = new Memory(pixels.length);
        topDown.write(0, pixels, 0, pixels.length);
        for (int y = 0; y < 200; y++)
            bottomUp.write((199L - y) * stride, pixels, y * stride, stride);
        // Both row orders must read as one line with the words joined by a space; the NImage flag
        // tells the engine which order it gets.
        assertEquals("HELLO WORLD", engine.getExtractionData(new NImage(topDown, 800, 200, stride, 24, 300, true), ENG).getValue());
        assertEquals("HELLO WORLD", engine.getExtractionData(new NImage(bottomUp, 800, 200, stride, 24, 300, false), ENG).getValue());
        assertTrue(bottomUp.valid(), "the caller's image is left unfreed");
    }

    @Test
    void cropsZoneFromFile() throws Exception
    {
        // Only WORLD falls inside this relative zone, which comes back unchanged as the result's
        // rect.
        ExtractionData data = engine.getExtractionData(png, 800, 200, WORLD_ZONE, 300, ENG);
        assertEquals("WORLD", data.getValue());
        assertEquals(WORLD_ZONE, data.getRect());
        assertTrue(data.getConfidence() > 50);
    }
}
