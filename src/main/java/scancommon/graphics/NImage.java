/*
 * Describes a pixel buffer in JNA native memory: size, row stride, bits per pixel, resolution and
 * row order. getBuffer points at whichever row a reader expects first. getVerticallyFlippedBuffer
 * makes a reordered copy. free closes the buffer, after which neither may be used.
 */
package scancommon.graphics;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/** An image in native memory: rows stride bytes apart, stored top-down or bottom-up. */
public class NImage
{
    public final int width, height, stride, bpp;
    public final double dpi;
    public final boolean topDown;
    private final Memory buffer;

    public NImage(Memory buffer, int width, int height, int stride, int bpp, double dpi, boolean topDown)
    {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.bpp = bpp;
        this.dpi = dpi;
        this.topDown = topDown;
    }

    /** The row that comes first when the rows are read top-down (true) or bottom-up. */
    public Pointer getBuffer(boolean topDown)
    {
        // Otherwise it points at the last stored row: with height 200 and stride 2400 that is byte
        // 477600, from which a negative stride walks back to row 0.
        return topDown == this.topDown ? buffer : buffer.share((long) (height - 1) * stride);
    }

    /** A copy with the rows in reverse order; the caller frees it. */
    public NImage getVerticallyFlippedBuffer()
    {
        Memory copy = new Memory((long) height * stride);
        for (int y = 0; y < height; y++)
            copy.write((long) y * stride, buffer.getByteArray((long) (height - 1 - y) * stride, stride), 0, stride);
        return new NImage(copy, width, height, stride, bpp, dpi, !topDown);
    }

    public void free()
    {
        buffer.close();
    }
}
