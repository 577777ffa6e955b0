/*
 * Wraps the kernel's word list as one string that only package code such as NuanceConverter reads.
 */
package scancommon.nuance;

/** A page as the kernel recognized it: one line a word, "left top right bottom confidence text". */
public class RecData
{
    final String words;

    RecData(String words)
    {
        this.words = words;
    }
}
