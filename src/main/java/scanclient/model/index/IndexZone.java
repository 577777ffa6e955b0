/*
 * Scales a page-relative zone to pixels by multiplying by the page width or height and casting to
 * int, so x 0.25 on width 1001 gives 250.
 */
package scanclient.model.index;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class IndexZone
{
    /** A zone relative to the page (0..1) in pixels, truncated toward zero. */
    public static Rectangle getRect(Rectangle2D.Double zone, int width, int height)
    {
        return new Rectangle((int) (zone.x * width), (int) (zone.y * height), (int) (zone.width * width), (int) (zone.height * height));
    }
}
