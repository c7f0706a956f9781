/*
 * Spring service that holds the path of the H2 database file and reports the file's current size
 * in bytes, or null while the file is absent.
 */
package ls.util;

import java.io.File;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DatabaseFileInfo {

    /**
     * The injected setting has ".h2.db" appended, so a value of "/data/ls" gives the path
     * "/data/ls.h2.db".
     */
    @Value("${rebel.ls.internal.dbUrl}.h2.db")
    private String dbFilePath;

    public String getDbFilePath() {
        return dbFilePath;
    }

    @Nullable
    public Long measureDbFileSize() {
        final File file = new File(getDbFilePath());
        if (file.exists()) {
            return file.length();
        } else {
            return null;
        }
    }
}
