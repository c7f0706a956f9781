/*
 * Merges settings from conf/license-server.properties into JVM system properties, letting values
 * already given on the command line win. It also resolves the PID file location from those
 * properties. loadIntoSystemProperties must run before getPidFile or any other reader of these
 * properties, or the file's values are not seen.
 */
package ls.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader {
	private static final Logger log = LoggerFactory.getLogger(ConfigLoader.class);

	public static void loadIntoSystemProperties() {
		Properties properties = readConfigFile();
		for (String propertyName : properties.stringPropertyNames()) {
			String systemValue = System.getProperty(propertyName);
			if (systemValue != null) {
				log.warn("Property \"{}\" is defined both in license-server.properties and the JVM arguments, will default to the JVM's value \"{}\"", propertyName, systemValue);
			} else {
				System.setProperty(propertyName, properties.getProperty(propertyName));
			}
		}
	}

	private static Properties readConfigFile() {
		Properties properties = new Properties();
		// Resolved against the current working directory, so which file is read depends on where
		// the process was started.
		File configFile = new File("conf/license-server.properties").getAbsoluteFile();
		if (!configFile.exists()) {
			log.info("Could not find configuration file at '{}', using default settings", configFile);
			return properties;
		}
		log.info("Found license.server.properties file from {}, reading...", configFile);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(configFile);
			properties.load(inputStream);
			int propsCount = properties.size();
			log.info("Loaded {} propert{}", propsCount, propsCount != 1 ? "ies" : "y");
		} catch (Exception e) {
			log.error("Failed to read license-server.properties: {}", e.getMessage());
			log.error("Will ignore contents of license-server.properties");
			// Any read or parse failure throws away whatever was partly loaded and falls back to
			// defaults instead of stopping startup.
			return new Properties();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return properties;
	}

	public static File getPidFile() {
		// Falls back to RUNNING_PID in the working directory when pidfile.path is unset.
		return new File(System.getProperty("pidfile.path", "RUNNING_PID")).getAbsoluteFile();
	}
}
