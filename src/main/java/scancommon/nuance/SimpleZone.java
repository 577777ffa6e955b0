/*
 * Mutable zone whose text and confidence stay null and 0 until OCR fills them.
 */
package scancommon.nuance;

/** A zone of a page; zonal OCR writes its text and confidence (0..100) here. */
public class SimpleZone
{
    public String text;
    public int confidence;
}
