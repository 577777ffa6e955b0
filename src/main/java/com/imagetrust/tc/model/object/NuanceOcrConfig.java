/*
 * Takes the language out of an OCR profile once, at construction, and keeps it as a final public
 * field for the kernel.
 */
package com.imagetrust.tc.model.object;

import scanclient.model.index.OCRProfile;

/** The recognition settings the OCR kernel gets. */
public class NuanceOcrConfig
{
    public final String language;

    public NuanceOcrConfig(OCRProfile profile)
    {
        this.language = profile.getLanguage();
    }
}
