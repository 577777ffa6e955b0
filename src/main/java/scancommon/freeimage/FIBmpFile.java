/*
 * Loads one page of an image file into a FreeImage bitmap and returns it as a Freeable whose free
 * unloads it. Page 0 uses a plain load; any other page goes through the multi-page API. That page
 * is cloned so it outlives the multi-page handle, which is closed before returning. Every failure
 * leaves dib null and ends in IllegalArgumentException.
 */
package scancommon.freeimage;

import static scancommon.freeimage.FreeImageHelper.fiLib;

import com.sun.jna.Pointer;

import java.io.File;

import scancommon.graphics.Freeable;

/** An image file read with FreeImage. */
public class FIBmpFile
{
    private final File file;

    public FIBmpFile(File file)
    {
        this.file = file;
    }

    /** Page 0 of any file FreeImage reads, or a later page of a multi-page file such as a TIFF. */
    public Freeable<Pointer> asFreeable(int page)
    {
        String path = file.getPath();
        int format = fiLib.FreeImage_GetFileType(path, 0);
        Pointer dib = null;
        if (page == 0)
        {
            dib = fiLib.FreeImage_Load(format, path, 0);
        }
        else
        {
            // Opened read-only and not kept in memory, so the file itself is never changed.
            Pointer multi = fiLib.FreeImage_OpenMultiBitmap(format, path, false, true, false, 0);
            Pointer locked = multi == null ? null : fiLib.FreeImage_LockPage(multi, page);
            if (locked != null)
            {
                dib = fiLib.FreeImage_Clone(locked);
                fiLib.FreeImage_UnlockPage(multi, locked, false);
            }
            if (multi != null)
                fiLib.FreeImage_CloseMultiBitmap(multi, 0);
        }
        if (dib == null)
            throw new IllegalArgumentException("FreeImage cannot read page " + page + " of " + file);
        return FreeImageHelper.toFreeable(dib);
    }
}
