/*
 * Mutable holder for one OCR result: the text read, the zone it came from and its confidence.
 * Fields stay null or 0 until set.
 */
package scanclient.model;

import java.awt.geom.Rectangle2D;

/** A value read by OCR, with its relative zone and confidence (0..100). */
public class ExtractionData
{
    private String value;
    private Rectangle2D.Double rect;
    private int confidence;

    public String getValue()
    {
        return value;
    }
    public void setValue(String value)
    {
        this.value = value;
    }
    public Rectangle2D.Double getRect()
    {
        return rect;
    }
    public void setRect(Rectangle2D.Double rect)
    {
        this.rect = rect;
    }
    public int getConfidence()
    {
        return confidence;
    }
    public void setConfidence(int confidence)
    {
        this.confidence = confidence;
    }
}
