// Stand-in for the host platform's ej.bon.Constants: reads the constants file wasi.constants.list
// (properties format) from the classpath. A JVM system property of the same name overrides a
// constant.
package ej.bon;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Constants {

	private static final String CONSTANTS_FILE = "/wasi.constants.list";

	private static Properties constants;

	private Constants() {
	}

	public static boolean getBoolean(String name) {
		return Boolean.parseBoolean(get(name));
	}

	public static int getInt(String name) {
		return Integer.parseInt(get(name));
	}

	private static synchronized String get(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			if (constants == null) {
				constants = load();
			}
			value = constants.getProperty(name);
		}
		if (value == null) {
			throw new IllegalArgumentException("Unknown constant: " + name);
		}
		return value.trim();
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = Constants.class.getResourceAsStream(CONSTANTS_FILE)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + CONSTANTS_FILE, e);
		}
		return properties;
	}
}
