/*
 * Stand-in for the Nuance OCR kernel (libkernelapi.so), which cannot be had. It offers the few
 * functions that scancommon.nuance.Nuance calls, under names of our own, and hands recognition on
 * to Tesseract, so every result is computed from the image. Its licence call refuses every code.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

int kn_license(const char *code)
{
    return -1;
}

/* An engine for the language, or NULL when the language cannot be loaded. */
TessBaseAPI *kn_open(const char *language)
{
    TessBaseAPI *api = TessBaseAPICreate();
    if (TessBaseAPIInit3(api, NULL, language) == 0)
        return api;
    TessBaseAPIDelete(api);
    return NULL;
}

void kn_close(TessBaseAPI *api)
{
    TessBaseAPIEnd(api);
    TessBaseAPIDelete(api);
}

/* Takes page `page` (0 is the first; later ones from a TIFF) of an image file. 0 on success. */
int kn_load(TessBaseAPI *api, const char *path, int page)
{
    PIX *pix = page == 0 ? pixRead(path) : pixReadTiff(path, page);
    if (pix == NULL)
        return -1;
    TessBaseAPISetImage2(api, pix);
    pixDestroy(&pix);
    return 0;
}

/* Takes an image of 8, 24 or 32 bits a pixel, rows top-down, stride bytes apart (may be negative). */
void kn_image(TessBaseAPI *api, const unsigned char *bits, int width, int height, int bpp, int stride, int dpi)
{
    TessBaseAPISetImage(api, bits, width, height, bpp / 8, stride);
    TessBaseAPISetSourceResolution(api, dpi);
}

/* The words of the image, one line each: "left top right bottom confidence text". */
char *kn_words(TessBaseAPI *api)
{
    char *out = NULL;
    size_t size;
    FILE *f = open_memstream(&out, &size);
    TessResultIterator *it = TessBaseAPIRecognize(api, NULL) == 0 ? TessBaseAPIGetIterator(api) : NULL;
    if (it != NULL)
    {
        do
        {
            char *word = TessResultIteratorGetUTF8Text(it, RIL_WORD);
            int l, t, r, b;
            if (word != NULL && TessPageIteratorBoundingBox(TessResultIteratorGetPageIterator(it), RIL_WORD, &l, &t, &r, &b))
                fprintf(f, "%d %d %d %d %d %s\n", l, t, r, b, (int) TessResultIteratorConfidence(it, RIL_WORD), word);
            TessDeleteText(word);
        } while (TessResultIteratorNext(it, RIL_WORD));
        TessResultIteratorDelete(it);
    }
    fclose(f);
    return out;
}

/* The text of a zone of the image (all of it when width is 0), and its mean confidence. */
char *kn_text(TessBaseAPI *api, int left, int top, int width, int height, int *confidence)
{
    if (width > 0)
        TessBaseAPISetRectangle(api, left, top, width, height);
    char *text = TessBaseAPIGetUTF8Text(api);
    char *copy = strdup(text != NULL ? text : "");
    TessDeleteText(text);
    *confidence = TessBaseAPIMeanTextConf(api);
    return copy;
}

void kn_free(char *text)
{
    free(text);
}
