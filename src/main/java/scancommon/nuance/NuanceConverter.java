/*
 * Parses the RecData word list, one word per line, into an OcrPageInfo in line order; an empty
 * string gives a page with no words.
 */
package scancommon.nuance;

import java.awt.Rectangle;

import scancommon.model.ocr.OcrPageInfo;

/** Turns the kernel's recognition data into the product's page model. */
public class NuanceConverter
{
    private final RecData data;

    public NuanceConverter(RecData data)
    {
        this.data = data;
    }

    public OcrPageInfo getPage()
    {
        return new OcrPageInfo(data.words.lines().map(line -> {
            // The limit of 6 keeps spaces in the text: "40 62 380 130 93 HELLO" gives x 40, y 62,
            // width 340, height 68, confidence 93.
            String[] f = line.split(" ", 6);
            int left = Integer.parseInt(f[0]), top = Integer.parseInt(f[1]);
            Rectangle box = new Rectangle(left, top, Integer.parseInt(f[2]) - left, Integer.parseInt(f[3]) - top);
            return new OcrPageInfo.Word(f[5], box, Integer.parseInt(f[4]));
        }).toList());
    }
}
