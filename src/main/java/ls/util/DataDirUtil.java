package ls.util;

import java.io.File;

/**
 * Helpers for folders under the data directory.
 */
public abstract class DataDirUtil {

    /**
     * Creates the folder, with its parents, unless it exists.
     *
     * @throws IllegalStateException if the folder cannot be created
     */
    public static void ensureExists(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create directory " + dir.getAbsolutePath());
        }
    }
}
