package org.braledex.openidm.crypto;

import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.DataEncryptionKey;

/**
 * Encrypts values, and recognises and decrypts the encrypted values of objects. An encrypted value is a JSON object that stands in for the clear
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

    /**
     * Encrypts a value with the key to use now for a purpose, as a managed property's {@code encryption}
     * ({@code cipher}, {@code purpose}) asks.
     *
     * @param value the clear value
     * @param cipher the cipher, such as {@code AES/CBC/PKCS5Padding}
     * @param purpose the purpose of the key
     * @return the encrypted value, naming the purpose and the stable id of the key
     * @throws JsonException if there is no key for the purpose or the value cannot be encrypted
     */
    JsonValue encrypt(JsonValue value, String cipher, Purpose<DataEncryptionKey> purpose) throws JsonException;

    /**
     * Encrypts a value with a key named by its alias, as a managed property's {@code encryption}
     * ({@code cipher}, {@code key}) asks.
     *
     * @param value the clear value
     * @param cipher the cipher, such as {@code AES/CBC/PKCS5Padding}
     * @param alias the alias of the key
     * @return the encrypted value, naming the key
     * @throws JsonException if there is no such key or the value cannot be encrypted
     */
    JsonValue encrypt(JsonValue value, String cipher, String alias) throws JsonException;
}
