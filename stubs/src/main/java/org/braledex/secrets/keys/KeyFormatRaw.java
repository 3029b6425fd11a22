// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.keys;

/**
 * The raw export format of a key: the {@link java.security.Key} object itself.
 */
public final class KeyFormatRaw {

    public static final KeyFormatRaw INSTANCE = new KeyFormatRaw();

    private KeyFormatRaw() {
    }
}
