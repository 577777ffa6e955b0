/*
 * Anything that can be handed over as a local File.
 */
package scancommon.util.resource;

import java.io.File;

public interface Resource
{
    File getAsFile();
}
