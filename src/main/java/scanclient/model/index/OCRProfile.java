/*
 * The OCR kind of recognition profile, carrying only a language code such as "eng", set once in
 * the constructor.
 */
package scanclient.model.index;

public class OCRProfile extends RecognitionProfile
{
    private final String language;

    public OCRProfile(String language)
    {
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }
}
