package org.braledex.openidm.crypto;

import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;

/**
 * Recognises and decrypts the encrypted values of objects. An encrypted value is a JSON object that stands in for the clear
 * value ({@code {"$crypto": {"type": ..., "value": {"cipher": ..., "key": ... | "purpose": ..., "stableId": ...,
 * "data": ...}}}}).
 */
public interface CryptoService {

    /**
     * Tells whether the value is an encrypted value.
     *
     * @param value the value, may be null
     * @return whether it is encrypted
     */
    boolean isEncrypted(JsonValue value);

    /**
     * Replaces every encrypted value within the value, at any depth, by its clear value. The replacement is made in
     * place and the value given is returned (its wrapped object is replaced when the value itself is encrypted), so
     * changes made to the result are seen through the value given, and the reverse.
     *
     * @param value the value
     * @return the value given, decrypted
     * @throws JsonException if an encrypted value cannot be decrypted
     */
    JsonValue decrypt(JsonValue value) throws JsonException;

    /**
     * Decrypts the value as {@link #decrypt(JsonValue)} does when it holds an encrypted value, and returns it
     * unchanged otherwise.
     *
     * @param value the value, may be null
     * @return the value given, decrypted when needed
     * @throws JsonException if an encrypted value cannot be decrypted
     */
    JsonValue decryptIfNecessary(JsonValue value) throws JsonException;
}
