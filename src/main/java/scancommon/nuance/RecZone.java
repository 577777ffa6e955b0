/*
 * A zone for doZonalOCR given as a pixel rectangle; the settings argument is not stored.
 */
package scancommon.nuance;

import java.awt.Rectangle;

/** A zone to recognize, by its box in pixels. */
public class RecZone extends SimpleZone
{
    final Rectangle rect;

    public RecZone(Rectangle rect, ZoneSettings settings)
    {
        this.rect = rect;
    }
}
