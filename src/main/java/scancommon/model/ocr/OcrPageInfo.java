/*
 * Immutable result of page OCR: a list of words, each with text, pixel box and confidence.
 */
package scancommon.model.ocr;

import java.awt.Rectangle;
import java.util.List;

/** The words of a page, each with its box in pixels and its confidence (0..100). */
public record OcrPageInfo(List<Word> words)
{
    public record Word(String text, Rectangle box, int confidence)
    {
    }
}
