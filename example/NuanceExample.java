/*
 * Shows the call order a caller needs. It locates the library folder under the working directory
 * and appends it to jna.library.path before the engine exists, then prints the words of the first
 * page of the file named by the first argument. A failed start prints the error and exits with
 * status 1.
 */
import java.io.File;
import java.nio.file.Path;

import scanclient.model.index.OCRProfile;
import scancommon.model.ocr.OcrPageInfo;
import scancommon.util.resource.FileSystemResource;
import scanserver.graphics.ocr.NuanceEng;

/** What a caller does: find the Nuance library, put it on JNA's path, start the engine, print a page's words. */
public class NuanceExample
{
    public static void main(String[] args) throws Exception
    {
        NuanceEng.setupJnaLibraryPathForNuance(NuanceEng.locateNuanceLibPath(new File("."), Path.of("stubs")).orElseThrow());
        NuanceEng engine;
        try
        {
            engine = new NuanceEng();
        }
        catch (RuntimeException e)
        {
            System.err.println("The OCR engine could not start: " + e);
            System.exit(1);
            // The return lets the compiler treat engine as assigned after the catch.
            return;
        }
        for (OcrPageInfo.Word word : engine.getPage(new FileSystemResource(new File(args[0])), 0, new OCRProfile("eng")).words())
            System.out.println(word);
    }
}
