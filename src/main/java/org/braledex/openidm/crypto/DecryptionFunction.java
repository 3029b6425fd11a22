package org.braledex.openidm.crypto;

import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;

/**
 * Decrypts every encrypted value of an object. The service with the property {@code alwaysCopy=true} decrypts a
 * copy, and leaves the object given as it was.
 */
public interface DecryptionFunction {

    /**
     * Decrypts the object.
     *
     * @param value the object, may be null
     * @return the object with its encrypted values in clear
     * @throws JsonException if an encrypted value cannot be decrypted
     */
    JsonValue decrypt(JsonValue value) throws JsonException;
}
