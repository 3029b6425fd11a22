/*
 * Encrypts a value's JSON text with a data encryption key from the secrets provider, and wraps the
 * cipher name, key reference, Base64 IV and Base64 cipher text in a $crypto object. Encrypting by
 * purpose takes the purpose's active key and records the purpose and its stable id; encrypting by
 * alias takes the named key under the default purpose and records the alias. Decryption walks maps
 * and lists in place, replacing each encrypted map with its clear value. Both directions choose
 * GCM or plain IV parameters from the cipher name, and every key lookup blocks in await, which
 * turns a missing secret into a JsonException.
 */
package org.braledex.openidm.crypto.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Encrypts and decrypts values with the keys of the secrets provider. An encrypted value is
 * {@code {"$crypto": {"type": "x-simple-encryption", "value": {"cipher": ..., "purpose": ..., "stableId": ... |
 * "key": ..., "iv": ..., "data": ...}}}}, where data is the cipher text of the value's JSON text, iv and data in
 * Base64. A value encrypted by key alias finds its key under the purpose {@value #DEFAULT_PURPOSE}.
 */
@Component(name = "org.braledex.openidm.crypto", service = CryptoService.class)
public class CryptoServiceImpl implements CryptoService {

    /** The purpose under which keys named by alias are looked up. */
    static final String DEFAULT_PURPOSE = "idm.password.encryption";

    private static final String CRYPTO = "$crypto";
    private static final String TYPE = "x-simple-encryption";
    /**
     * One generator shared by every encryption, used only to draw a fresh IV for each value.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretsProvider secretsProvider;

    /**
     * Creates the service.
     *
     * @param secretsProvider the provider of the keys
     */
    @Activate
    public CryptoServiceImpl(@Reference SecretsProvider secretsProvider) {
        this.secretsProvider = secretsProvider;
    }

    @Override
    public boolean isEncrypted(JsonValue value) {
        // The constant is on the left of equals, so a missing type compares false rather than
        // throwing.
        return value != null && value.isMap() && TYPE.equals(value.get(CRYPTO).get("type").asString());
    }

    @Override
    public JsonValue decrypt(JsonValue value) throws JsonException {
        // Replacing the wrapped object lets a value that is itself encrypted become its clear
        // value in the same JsonValue; nested encrypted values are replaced inside their own
        // containers.
        value.setObject(decryptObject(value.getObject()));
        return value;
    }

    @Override
    public JsonValue decryptIfNecessary(JsonValue value) throws JsonException {
        return value == null ? null : decrypt(value);
    }

    @Override
    public JsonValue encrypt(JsonValue value, String cipher, Purpose<DataEncryptionKey> purpose) {
        // The key's stable id is stored, so decryption asks for this exact key by name rather than
        // whichever key is active then.
        final DataEncryptionKey key = await(secretsProvider.getActiveSecret(purpose));
        return encrypt(value, cipher, key, field("purpose", purpose.getLabel()), field("stableId", key.getStableId()));
    }

    @Override
    public JsonValue encrypt(JsonValue value, String cipher, String alias) {
        return encrypt(value, cipher, await(secretsProvider.getNamedSecret(defaultPurpose(), alias)),
                field("key", alias));
    }

    @SafeVarargs
    private JsonValue encrypt(JsonValue value, String cipher, DataEncryptionKey key,
            Map.Entry<String, Object>... keyNames) {
        try {
            final Cipher encryption = Cipher.getInstance(cipher);
            // GCM takes a 12-byte IV, other modes 16 bytes: "AES/GCM/NoPadding" gives 12,
            // "AES/CBC/PKCS5Padding" gives 16.
            final byte[] iv = new byte[cipher.contains("/GCM/") ? 12 : 16];
            RANDOM.nextBytes(iv);
            encryption.init(Cipher.ENCRYPT_MODE, key.export(KeyFormatRaw.INSTANCE), parameters(cipher, iv));
            final byte[] data = encryption.doFinal(JsonUtil.writeValueAsString(value).getBytes(StandardCharsets.UTF_8));
            final JsonValue encrypted = json(object(field("cipher", cipher)));
            // The key names are either purpose and stableId, or key alone, and are written between
            // cipher and iv.
            Arrays.stream(keyNames).forEach(name -> encrypted.put(name.getKey(), name.getValue()));
            encrypted.put("iv", Base64.getEncoder().encodeToString(iv));
            encrypted.put("data", Base64.getEncoder().encodeToString(data));
            return json(object(field(CRYPTO, object(field("type", TYPE), field("value", encrypted.getObject())))));
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new JsonException("Unable to encrypt with " + cipher + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object decryptObject(Object object) {
        if (object instanceof Map) {
            // An encrypted map is replaced whole by its clear value and is not searched further;
            // other maps and lists are updated member by member, and scalars come back unchanged.
            if (isEncrypted(new JsonValue(object))) {
                return decryptValue(new JsonValue(object).get(CRYPTO).get("value"));
            }
            ((Map<String, Object>) object).replaceAll((name, member) -> decryptObject(member));
        } else if (object instanceof List) {
            ((List<Object>) object).replaceAll(this::decryptObject);
        }
        return object;
    }

    private Object decryptValue(JsonValue encrypted) {
        final String cipher = encrypted.get("cipher").required().asString();
        final String label = encrypted.get("purpose").defaultTo(DEFAULT_PURPOSE).asString();
        // A stable id wins over a key alias; a value with neither fails the required check. For
        // example {"cipher": ..., "key": "k1", ...} is looked up as k1 under the default purpose.
        final String name = encrypted.get("stableId").defaultTo(encrypted.get("key").asString()).required().asString();
        final Key key = await(secretsProvider.getNamedSecret(Purpose.purpose(label, DataEncryptionKey.class), name))
                .export(KeyFormatRaw.INSTANCE);
        try {
            final Cipher decryption = Cipher.getInstance(cipher);
            decryption.init(Cipher.DECRYPT_MODE, key,
                    parameters(cipher, Base64.getDecoder().decode(encrypted.get("iv").required().asString())));
            final byte[] data = decryption.doFinal(Base64.getDecoder().decode(encrypted.get("data").required().asString()));
            // The raw object is returned so that decryptObject can put it straight into the parent
            // map or list.
            return JsonUtil.parseStringified(new String(data, StandardCharsets.UTF_8)).getObject();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new JsonException("Unable to decrypt with " + cipher + " and key " + name + ": " + e.getMessage(), e);
        }
    }

    private static AlgorithmParameterSpec parameters(String cipher, byte[] iv) {
        // GCM uses a 128-bit authentication tag.
        return cipher.contains("/GCM/") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
    }

    private static Purpose<DataEncryptionKey> defaultPurpose() {
        return Purpose.purpose(DEFAULT_PURPOSE, DataEncryptionKey.class);
    }

    private static DataEncryptionKey await(
            org.braledex.util.promise.Promise<DataEncryptionKey, NoSuchSecretException> secret) {
        try {
            // Blocks the calling thread until the provider's promise resolves.
            return secret.getOrThrowIfInterrupted();
        } catch (NoSuchSecretException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }
}
