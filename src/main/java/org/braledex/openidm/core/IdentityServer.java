package org.braledex.openidm.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's boot settings: the {@code openidm.*} properties and the install and project locations.
 * <p>
 * A property is looked up first among the system properties, then in {@code conf/boot.properties} under the
 * project location. The install location is the system property {@value #INSTALL_LOCATION}, else the working
 * directory; the project location is {@value #PROJECT_LOCATION}, else the install location.
 */
public final class IdentityServer {

    /** The property naming the install location. */
    public static final String INSTALL_LOCATION = "openidm.install.location";

    /** The property naming the project location. */
    public static final String PROJECT_LOCATION = "openidm.project.location";

    /** The boot properties file, relative to the project location. */
    public static final String BOOT_PROPERTIES = "conf/boot.properties";

    private static final Logger logger = LoggerFactory.getLogger(IdentityServer.class);

    private static final IdentityServer INSTANCE = new IdentityServer();

    /** The boot properties and the file they were read from, replaced together when the project moves. */
    private volatile BootProperties boot = new BootProperties(null, new Properties());

    private IdentityServer() {
    }

    /**
     * Returns the server's settings.
     *
     * @return the single instance
     */
    public static IdentityServer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a property.
     *
     * @param name the property name, for example {@code openidm.node.id}
     * @return its value, or null when it is set nowhere
     */
    public String getProperty(String name) {
        final String value = System.getProperty(name);
        // A system property wins even when boot.properties sets the same name.
        return value != null ? value : bootProperties().getProperty(name);
    }

    /**
     * Returns a property, or a default when it is set nowhere.
     *
     * @param name the property name
     * @param defaultValue the default
     * @return the value or the default
     */
    public String getProperty(String name, String defaultValue) {
        final String value = getProperty(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Returns a property converted to the type, or a default when it is set nowhere.
     *
     * @param name the property name
     * @param defaultValue the default
     * @param type String, Integer, Long, Double, Boolean or any type with a {@code valueOf(String)} method
     * @param <T> the type
     * @return the value or the default
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public <T> T getProperty(String name, T defaultValue, Class<T> type) {
        final String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            if (type == String.class) {
                // String values come back untrimmed. Boot values were trimmed when loaded, but
                // system property values keep their spaces.
                return type.cast(value);
            } else if (type == Integer.class) {
                // Values are trimmed before conversion, so " 8080 " gives 8080. Boolean never
                // fails to convert: only "true", in any letter case, gives true, and anything else
                // gives false.
                return type.cast(Integer.valueOf(value.trim()));
            } else if (type == Long.class) {
                return type.cast(Long.valueOf(value.trim()));
            } else if (type == Double.class) {
                return type.cast(Double.valueOf(value.trim()));
            } else if (type == Boolean.class) {
                return type.cast(Boolean.valueOf(value.trim()));
            }
            // Other types need a public static valueOf(String). A missing method, or an instance
            // method invoked on null, is reported as IllegalArgumentException.
            return type.cast(type.getMethod("valueOf", String.class).invoke(null, value.trim()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Property " + name + "=" + value + " is not a " + type.getName(), e);
        }
    }

    /** @return the directory the server is installed in */
    public File getInstallLocation() {
        // A relative install location is resolved against the working directory.
        return new File(System.getProperty(INSTALL_LOCATION, System.getProperty("user.dir"))).getAbsoluteFile();
    }

    /** @return the directory of the project the server runs, holding {@code conf/} */
    public File getProjectLocation() {
        final String project = System.getProperty(PROJECT_LOCATION);
        return project != null ? new File(project).getAbsoluteFile() : getInstallLocation();
    }

    private Properties bootProperties() {
        final File file = new File(getProjectLocation(), BOOT_PROPERTIES);
        // The volatile field is read once, so the file and its properties always come from the
        // same record. The file is reloaded only when the project location changes, so edits to an
        // already loaded boot.properties are not seen. Two threads may both reload; both read the
        // same file and either result is kept.
        BootProperties current = boot;
        if (!file.equals(current.file)) {
            // The initial record has no file, so the first lookup always loads.
            current = new BootProperties(file, load(file));
            boot = current;
        }
        return current.properties;
    }

    private static Properties load(File file) {
        final Properties properties = new Properties();
        // A missing file gives empty properties without a warning.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                // The server keeps going; properties may still hold the entries read before the
                // error.
                logger.warn("Cannot read boot properties {}", file, e);
            }
        }
        // Values are trimmed, so trailing spaces in the file never reach callers.
        properties.replaceAll((key, value) -> value.toString().trim());
        return properties;
    }

    private record BootProperties(File file, Properties properties) {
    }
}
