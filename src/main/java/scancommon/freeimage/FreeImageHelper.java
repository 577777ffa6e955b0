/*
 * Binds the FreeImage functions this code calls through JNA and adds two helpers.
 * convertToProcessableType turns a bitmap into 8-bit greyscale or 24-bit colour and unloads any
 * intermediate it makes. toFreeable wraps a bitmap so that freeing it unloads it once. The library
 * is bound when the class is first used.
 */
package scancommon.freeimage;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import scancommon.graphics.Freeable;

/** FreeImage (Debian's libfreeimage) through JNA. */
public class FreeImageHelper
{
    public interface FreeImageLib extends Library
    {
        int FreeImage_GetFileType(String file, int size);
        Pointer FreeImage_Load(int format, String file, int flags);
        Pointer FreeImage_OpenMultiBitmap(int format, String file, boolean createNew, boolean readOnly, boolean keepInMemory, int flags);
        Pointer FreeImage_LockPage(Pointer multi, int page);
        void FreeImage_UnlockPage(Pointer multi, Pointer page, boolean changed);
        boolean FreeImage_CloseMultiBitmap(Pointer multi, int flags);
        Pointer FreeImage_Clone(Pointer dib);
        void FreeImage_Unload(Pointer dib);
        int FreeImage_GetWidth(Pointer dib);
        int FreeImage_GetHeight(Pointer dib);
        int FreeImage_GetBPP(Pointer dib);
        int FreeImage_GetColorType(Pointer dib);
        int FreeImage_GetPitch(Pointer dib);
        Pointer FreeImage_GetScanLine(Pointer dib, int line);
        Pointer FreeImage_ConvertToStandardType(Pointer dib, boolean scale);
        Pointer FreeImage_ConvertToGreyscale(Pointer dib);
        Pointer FreeImage_ConvertTo24Bits(Pointer dib);
        Pointer FreeImage_CreateView(Pointer dib, int left, int top, int right, int bottom);
    }

    /**
     * Native.load searches the usual places, jna.library.path among them, and throws if the
     * library cannot be found, which fails the class's first use.
     */
    public static final FreeImageLib fiLib = Native.load("freeimage", FreeImageLib.class);

    private static final int FIC_MINISBLACK = 1;

    /**
     * A bitmap that the image code can process: 8-bit greyscale when toGreyscale is set, else 24-bit
     * colour. toStandardType first turns 16-bit and floating-point images into ordinary bitmaps.
     * With reuseSuitable, a dib that is already of the target type is returned as it is; any other
     * result is a new bitmap that the caller unloads.
     */
    public static Pointer convertToProcessableType(Pointer dib, boolean toStandardType, boolean toGreyscale, boolean reuseSuitable)
    {
        int bpp = fiLib.FreeImage_GetBPP(dib);
        // Greyscale counts as suitable only at 8 bits with the FIC_MINISBLACK colour type; colour
        // needs exactly 24 bits, so a 32-bit image is converted, not reused.
        if (reuseSuitable && (toGreyscale ? bpp == 8 && fiLib.FreeImage_GetColorType(dib) == FIC_MINISBLACK : bpp == 24))
            return dib;
        Pointer standard = toStandardType ? fiLib.FreeImage_ConvertToStandardType(dib, true) : dib;
        Pointer converted = toGreyscale ? fiLib.FreeImage_ConvertToGreyscale(standard) : fiLib.FreeImage_ConvertTo24Bits(standard);
        // Only the intermediate is unloaded; dib stays the caller's. When the reuse check returned
        // dib itself, the caller must unload it once, not as both input and result.
        if (standard != dib)
            fiLib.FreeImage_Unload(standard);
        return converted;
    }

    /** Unloads the bitmap when freed. */
    public static Freeable<Pointer> toFreeable(Pointer dib)
    {
        return new Freeable<>(dib, () -> fiLib.FreeImage_Unload(dib));
    }
}
