package org.braledex.openidm.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facts about this build of the server. They are read from the resource {@value #BUILD_PROPERTIES}, which the build
 * writes with the keys {@code version}, {@code revision} and {@code buildDate}; a missing key, or a value the build left as an unfiltered {@code ${...}} placeholder, reads as
 * {@value #UNKNOWN}.
 */
public final class ServerConstants {

    /** The class path resource holding the build facts. */
    public static final String BUILD_PROPERTIES = "/org/braledex/openidm/core/build.properties";

    /** The value of a fact that the build did not record. */
    public static final String UNKNOWN = "unknown";

    /**
     * Loaded once, when the class is first used. If the resource is missing or cannot be read,
     * this stays empty and every getter returns UNKNOWN.
     */
    private static final Properties BUILD = load();

    private ServerConstants() {
    }

    /** @return the product version, for example {@code 7.0.0-SNAPSHOT} */
    public static String getVersion() {
        return BUILD.getProperty("version", UNKNOWN);
    }

    /** @return the source revision the product was built from */
    public static String getRevision() {
        return BUILD.getProperty("revision", UNKNOWN);
    }

    /** @return the date the product was built */
    public static String getBuildDate() {
        return BUILD.getProperty("buildDate", UNKNOWN);
    }

    private static Properties load() {
        final Properties properties = new Properties();
        try (InputStream in = ServerConstants.class.getResourceAsStream(BUILD_PROPERTIES)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // The facts stay unknown.
        }
        // Values are trimmed before the filter below, so a value of only spaces is removed as
        // empty.
        properties.replaceAll((key, value) -> value.toString().trim());
        // A removed key makes getProperty fall back to UNKNOWN. This covers an empty value and a
        // placeholder the build left as ${...}.
        properties.values().removeIf(value -> value.toString().isEmpty() || value.toString().startsWith("${"));
        return properties;
    }
}
