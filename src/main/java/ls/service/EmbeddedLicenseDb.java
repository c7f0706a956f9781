/*
 * Gives standalone code access to the license server's H2 database without starting the full
 * application. A static block prepares the workspace and sets two system properties. The
 * constructor then loads application.properties from the classpath into a private Spring
 * environment, and the data source is built from that environment on first use. Call
 * verifyDatabaseExists first to fail early when the configured database file is missing. close
 * releases the data source only if one was created and it implements Closeable.
 */
package ls.service;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import javax.sql.DataSource;

import ls.Startup;
import ls.support.configuration.SpringConfiguration;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class EmbeddedLicenseDb implements Closeable {

    static {
        Startup.prepareWorkspace();
        System.setProperty("rebel.ls.logConsole", String.valueOf(false));
        System.setProperty("db.default.autoCommit", String.valueOf(true));
    }

    private final StandardEnvironment environment = new StandardEnvironment();
    private DataSource dataSource;

    public EmbeddedLicenseDb() {
        // addLast gives the classpath file the lowest priority, so JVM system properties and OS
        // environment variables, already registered in a StandardEnvironment, override its values.
        environment.getPropertySources().addLast(createPropertySource());
    }

    private static PropertySource<?> createPropertySource() {
        try {
            Resource propertiesFile = new ClassPathResource("application.properties");
            return new ResourcePropertySource("application", propertiesFile);
        } catch (IOException e) {
            // A missing or unreadable properties file makes the constructor fail with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public void verifyDatabaseExists() {
        String dbPath = getDatabasePath();
        if (dbPath.isEmpty()) {
            throw new IllegalStateException("LS properties not found");
        }
        // Example: url "jdbc:h2:file:/data/ls;MODE=x" gives path "/data/ls", so the file checked
        // is "/data/ls.h2.db".
        File f = new File(dbPath + ".h2.db");
        if (!f.exists()) {
            throw new IllegalStateException("H2 database does not exist: " + f.getAbsolutePath());
        }
    }

    public String getDatabasePath() {
        // A missing property becomes "", which yields an empty path that verifyDatabaseExists
        // reports as not found.
        String dbUrl = StringUtils.defaultIfEmpty(environment.getProperty("db.default.url"), "");
        // Drops the H2 options after the first semicolon; with no semicolon, split with limit 2
        // returns the whole URL as element 0.
        String databaseUrl = dbUrl.split(";", 2)[0];
        // Only a leading "jdbc:h2:file:" is removed; a URL with any other prefix comes back
        // unchanged apart from the dropped options.
        return databaseUrl.replaceFirst("^jdbc:h2:file:", "");
    }

    public NamedParameterJdbcTemplate createJdbcTemplate() {
        return new NamedParameterJdbcTemplate(getDataSource());
    }

    public DataSource getDataSource() {
        // Created on the first call and reused by later calls, including those made through
        // createJdbcTemplate.
        if (dataSource == null) {
            dataSource = SpringConfiguration.createDataSource(environment);
        }
        return dataSource;
    }

    @Override
    public void close() {
        // isInstance is false for null, so close before any getDataSource call does nothing.
        if (Closeable.class.isInstance(dataSource)) {
            IOUtils.closeQuietly((Closeable)dataSource);
        }
    }

}
