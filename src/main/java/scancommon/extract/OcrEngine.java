/*
 * Sets the contract an OCR engine meets. getPage turns one page of a resource into words with
 * boxes, and getExtractionDataList reads a list of zones from an image file of known size.
 * getExtractionData reads an image already in native memory. Every failure surfaces as
 * OcrException.
 */
package scancommon.extract;

import java.io.File;
import java.util.List;

import scanclient.model.ExtractionData;
import scanclient.model.index.RecognitionProfile;
import scancommon.graphics.NImage;
import scancommon.model.ocr.OcrPageInfo;
import scancommon.util.resource.Resource;

/** An OCR engine: whole pages, relative zones of a page, and images held in memory. */
public abstract class OcrEngine
{
    public abstract OcrPageInfo getPage(Resource inImage, int pageNo, RecognitionProfile profile) throws OcrException;

    public abstract List<ExtractionData> getExtractionDataList(File inImage, int imgWidth, int imgHeight, int pageNo,
                                                               Object zones, Object options) throws OcrException;

    public abstract ExtractionData getExtractionData(NImage nImg, Object options) throws OcrException;
}
