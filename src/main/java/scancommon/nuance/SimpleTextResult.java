/*
 * Immutable text and confidence from whole-image OCR, built only inside the package.
 */
package scancommon.nuance;

public class SimpleTextResult
{
    public final String text;
    public final int confidence;

    SimpleTextResult(String text, int confidence)
    {
        this.text = text;
        this.confidence = confidence;
    }
}
