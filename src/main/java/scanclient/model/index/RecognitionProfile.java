package scanclient.model.index;

/** How a page is recognized; OCRProfile is the OCR kind. */
public class RecognitionProfile
{
}
