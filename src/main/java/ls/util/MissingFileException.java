/*
 * Unchecked error whose message names only the missing file, not its directory.
 */
package ls.util;

import java.io.File;

public class MissingFileException extends RuntimeException {

    public MissingFileException(File file) {
        super("File not found: " + file.getName());
    }
}
