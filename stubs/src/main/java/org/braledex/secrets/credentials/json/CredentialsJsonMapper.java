// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.credentials.json;

import java.io.IOException;
import java.util.Objects;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.credentials.CredentialPair.Credentials;

/**
 * Reads a principal and a secret out of a secret whose content is a JSON object, such as
 * {@code {"username": "u", "password": "p"}}.
 */
public final class CredentialsJsonMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonPointer principalPointer;
    private final JsonPointer secretPointer;

    private CredentialsJsonMapper(JsonPointer principalPointer, JsonPointer secretPointer) {
        this.principalPointer = Objects.requireNonNull(principalPointer);
        this.secretPointer = Objects.requireNonNull(secretPointer);
    }

    /**
     * Returns a mapper reading the principal and the secret at the given pointers.
     *
     * @param principalPointer where the principal is
     * @param secretPointer where the secret is
     * @return the mapper
     */
    public static CredentialsJsonMapper jsonMapper(JsonPointer principalPointer, JsonPointer secretPointer) {
        return new CredentialsJsonMapper(principalPointer, secretPointer);
    }

    /**
     * Reads the principal and the secret.
     *
     * @param secret the secret holding the JSON
     * @return the principal and the secret
     * @throws NoSuchSecretException if the content is not JSON or lacks either string
     */
    public Credentials<GenericSecret> map(GenericSecret secret) throws NoSuchSecretException {
        final JsonValue json;
        try {
            json = new JsonValue(secret.reveal(bytes -> MAPPER.readValue(bytes, Object.class)));
        } catch (IOException e) {
            throw new NoSuchSecretException("Credentials secret " + secret.getStableId() + " is not JSON", e);
        }
        final JsonValue principal = json.get(principalPointer);
        final JsonValue value = json.get(secretPointer);
        if (principal == null || !principal.isString() || value == null || !value.isString()) {
            throw new NoSuchSecretException("Credentials secret " + secret.getStableId()
                    + " has no string at " + principalPointer + " or " + secretPointer);
        }
        return new Credentials<>(principal.asString(), GenericSecret.password(value.asString().toCharArray()));
    }
}
