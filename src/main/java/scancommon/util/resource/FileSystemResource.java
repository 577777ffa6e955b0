/*
 * A Resource backed directly by a File, which getAsFile returns unchanged.
 */
package scancommon.util.resource;

import java.io.File;

public class FileSystemResource implements Resource
{
    private final File file;

    public FileSystemResource(File file)
    {
        this.file = file;
    }

    @Override
    public File getAsFile()
    {
        return file;
    }
}
