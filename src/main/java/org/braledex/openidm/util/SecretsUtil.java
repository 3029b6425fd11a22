package org.braledex.openidm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.secrets.credentials.json.CredentialsJsonMapper;
import org.braledex.util.Function;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for JSON values representing secrets.
 */
public final class SecretsUtil {

    /**
     * A reference has the shape {"$purpose": {"name": ..., "jsonPointer": ...}}. Only credential
     * pair references need jsonPointer.
     */
    private static final String PURPOSE_KEY = "$purpose";
    private static final String PURPOSE_NAME = "name";
    private static final String PURPOSE_JSON_POINTER = "jsonPointer";

    private static final Logger logger = LoggerFactory.getLogger(SecretsUtil.class);

    private SecretsUtil() {
        // private constructor
    }

    /**
     * Utility to check if a {@link JsonValue} is a reference for a purpose.
     *
     * @param value the value to check
     *
     * @return true if the provided {@link JsonValue} is a purpose reference
     */
    public static boolean isPurposeReference(JsonValue value) {
        // Only a string name is required, so every credential pair reference is also a purpose
        // reference.
        return value.isMap()
                && value.isDefined(PURPOSE_KEY)
                && value.get(PURPOSE_KEY).isDefined(PURPOSE_NAME)
                && value.get(PURPOSE_KEY).get(PURPOSE_NAME).isString();
    }

    /**
     * Utility to check if a {@link JsonValue} is a reference for a credential pair.
     *
     * @param value the value to check
     *
     * @return true if the value is a credential pair reference
     */
    public static boolean isCredentialPairReference(JsonValue value) {
        return value.isMap()
                && value.isDefined(PURPOSE_KEY)
                && value.get(PURPOSE_KEY).isDefined(PURPOSE_NAME)
                && value.get(PURPOSE_KEY).get(PURPOSE_NAME).isString()
                && value.get(PURPOSE_KEY).isDefined(PURPOSE_JSON_POINTER)
                && value.get(PURPOSE_KEY).get(PURPOSE_JSON_POINTER).isString();
    }

    /**
     * Utility to compare two purpose values to determine if they both reference the same purpose.
     *
     * @param purpose first value
     * @param otherPurpose second value
     *
     * @return true if the two purposes are equal.
     */
    public static boolean isPurposeReferenceEqual(JsonValue purpose, JsonValue otherPurpose) {
        Objects.requireNonNull(purpose, "purpose cannot be null");
        Objects.requireNonNull(otherPurpose, "otherPurpose cannot be null");

        // Only the names are compared, not the jsonPointers. required() throws JsonValueException
        // if either value has no name.
        return purpose.get(PURPOSE_KEY).get(PURPOSE_NAME).required().asString().equals(
                otherPurpose.get(PURPOSE_KEY).get(PURPOSE_NAME).required().asString());
    }

    /**
     * If the value is a CredentialPairReference, return the JsonPointer remainder of the token it refers to.
     *
     * @param value the token to get the json pointer of
     * @return the json pointer of the token
     * @throws NullPointerException if the value is null
     * @throws JsonValueException if the token is not a CredentialPairReference
     */
    public static JsonPointer getCredentialPairReferenceJsonPointer(JsonValue value) {
        Objects.requireNonNull(value, "json value cannot be null");

        return value.get(PURPOSE_KEY).get(PURPOSE_JSON_POINTER).required()
                .as(org.braledex.json.JsonValueFunctions.pointer());
    }

    /**
     * Utility to create a {@link org.braledex.util.Function} that returns a {@link Purpose} object
     * parsed from a {@link JsonValue} which is a reference for a secret.
     *
     * @return the function
     */
    public static Function<JsonValue, Purpose<GenericSecret>, JsonValueException> genericSecretPurpose() {
        // The secret type is always GenericSecret. A missing name makes required() throw
        // JsonValueException.
        return value -> Purpose.purpose(value.get(PURPOSE_KEY).get(PURPOSE_NAME).required().asString(),
                GenericSecret.class);
    }

    /**
     * Blocks until the provider answers. Only NoSuchSecretException yields false; other failures
     * propagate to the caller.
     */
    public static boolean secretForPurposeExists(SecretsProvider secretsProvider, Purpose<GenericSecret> purpose) {
        try {
            secretsProvider.getActiveSecret(purpose).getOrThrowIfInterrupted();
            return true;
        } catch (NoSuchSecretException nse) {
            logger.debug("Secret not found for {}", purpose.getLabel());
            return false;
        }
    }

    /**
     * Retrieves a {@link SecretReference} object for a given value which is either a String or
     * a secrets reference defined by the $purpose key.
     *
     * @param secretsProvider the secrets providers
     * @param value the configuration value
     *
     * @return an {@link SecretReference} object for the given value
     *
     * @throws JsonValueException if the secret the reference points to doesn't exist.
     */
    public static SecretReference<GenericSecret> requireSecretReference(SecretsProvider secretsProvider,
            JsonValue value) {
        Objects.requireNonNull(value);
        SecretReference<GenericSecret> secret = getSecretReference(secretsProvider, value);
        try {
            // Forces the lookup now, so a missing secret is reported as a JsonValueException tied
            // to this config value.
            secret.get();
            return secret;
        } catch (NoSuchSecretException nse) {
            throw new JsonValueException(value, "Secret does not exist.", nse);
        }
    }

    /**
     * Retrieves a {@link SecretReference} object for a given value which is either a String or
     * a secrets reference defined by the $purpose key.
     *
     * @param secretsProvider the secrets providers
     * @param value the configuration value
     *
     * @return an {@link SecretReference} object for the given value
     *
     * @throws JsonValueException if the value is neither a String nor a valid secret reference.
     */
    public static SecretReference<GenericSecret> getSecretReference(SecretsProvider secretsProvider, JsonValue value) {
        // A plain string becomes a constant password secret. A purpose reference is delegated to
        // the provider under the named purpose.
        if (value.isString()) {
            return SecretReference.constant(GenericSecret.password(value.asString().toCharArray()));
        } else if (SecretsUtil.isPurposeReference(value)) {
            return secretsProvider.createActiveReference(value.as(SecretsUtil.genericSecretPurpose()));
        } else {
            throw new JsonValueException(value, "Value is not a String or valid secret reference.");
        }
    }

    /**
     * Attempts to create a {@link SecretReference} from a connector config, using the encrypted
     * configuration value or a secret attached to the connector.
     * <p>
     * If the encrypted config value exists, this is used to create a secret.
     * If the encrypted config value is not set, then OpenIDM looks for a secret attached to the connector,
     * using the purpose.
     * If neither are set, then, {@link Optional#empty()} is returned
     *
     * @param secretsProvider secrets provider.
     * @param decryptIfNecessary function for decrypting to apply.
     * @param connectorConfig the connector config, containing the purpose object
     * @param purpose the connector purpose for getting e.g. the POP
     * @return either the {@link SecretReference} if it exists or {@link Optional#empty()}
     */
    public static Optional<SecretReference<GenericSecret>> genericSecretReferenceFromConfigOrPurpose(
            SecretsProvider secretsProvider,
            java.util.function.Function<JsonValue, JsonValue> decryptIfNecessary,
            JsonValue connectorConfig, Purpose<GenericSecret> purpose) {

        Optional<JsonValue> configPassword = connectorConfig.as(JsonValueFunctions.optional());

        // The provider is queried even when a config password exists, so the case where both are
        // set can be logged.
        Optional<SecretReference<GenericSecret>> secretReference = SecretsUtil.secretForPurposeExists(secretsProvider, purpose)
                ? Optional.of(secretsProvider.createActiveReference(purpose))
                : Optional.empty();

        if (configPassword.isPresent() && secretReference.isPresent()) {
            logger.info("Both the password and secret for purpose " + purpose.getLabel() + " are set, using password");
        }

        // Precedence: the decrypted config password first, then the purpose secret, otherwise
        // empty.
        return configPassword
                .map(decryptIfNecessary)
                .map(JsonValue::asString)
                .map(String::toCharArray)
                .map(GenericSecret::password)
                .map(SecretReference::constant)
                .or(() -> secretReference)
                .or(() -> {
                    logger.info("Neither the password nor secret for purpose " + purpose.getLabel() + " are set");
                    return Optional.empty();
                });
    }

    /**
     * Retrieves a secret from the secrets provider using a secrets reference
     * object as defined in the $purpose key.
     *
     * @param secretsProvider the secrets providers
     * @param value the configuration value
     *
     * @return a String representation of the secret (if not a secret reference returns the original value)
     *
     * @throws JsonValueException if the secret the reference points to doesn't exist.
     */
    public static JsonValue revealSecret(SecretsProvider secretsProvider, JsonValue value) throws JsonValueException {
        // Anything that is not a purpose reference, including plain strings, is returned
        // unchanged.
        if (!SecretsUtil.isPurposeReference(value)) {
            return value;
        }
        // Blocks until resolved. Any lookup or reveal failure surfaces as a JsonValueException
        // carrying the offending value.
        return secretsProvider.getActiveSecret(value.as(SecretsUtil.genericSecretPurpose()))
                .then(secret -> secret.revealAsUtf8(String::valueOf))
                .thenCatchAsync(e -> Promises.newExceptionPromise(new JsonValueException(value, e.getMessage())))
                .then(JsonValue::new)
                .getOrThrowIfInterrupted();
    }

    /**
     * Returns a {@literal CredentialPair<GenericSecret>} to be used by an authenticator, reading the appropriate
     * values from the principal and secret config portions of a connector config.
     *
     * @param secretsProvider the secrets provider
     * @param principalConfig the config value at the connector config pointer for principal ($ipcConfigPointer/principal)
     * @param secretConfig the config value at the secret's pointer for secret ($ipcConfigPointer/secret)
     * @return a {@literal CredentialPair<GenericSecret>} to be used by an authenticator
     * @throws JsonValueException if json config is malformed and does not constitute a pair
     */
    public static CredentialPair<GenericSecret> getCredentialPair(SecretsProvider secretsProvider, JsonValue principalConfig,
                                                                  JsonValue secretConfig) throws JsonValueException {
        Objects.requireNonNull(secretsProvider, "secretsProvider cannot be null");
        Objects.requireNonNull(principalConfig, "principalConfig cannot be null");
        Objects.requireNonNull(secretConfig, "secretConfig cannot be null");
        // Both values must be credential pair references, or neither. When only one is, the error
        // points at the one that is not.
        if (isCredentialPairMissingAReference(principalConfig, secretConfig)) {
            JsonValue invalidCredentialPairReference = isCredentialPairReference(principalConfig)
                    ? secretConfig : principalConfig;
            throw new JsonValueException(invalidCredentialPairReference, "Invalid credential pair reference in config,"
                    + " both config values representing a credential pair must be valid credential pair references");
        }
        // Both pointers index into the same secret, so the secret is fetched once, through
        // principalConfig.
        if (isCredentialPairReference(principalConfig) && isCredentialPairReference(secretConfig)) {
            if (!isPurposeReferenceEqual(principalConfig, secretConfig)) {
                // Places both values at their original pointers so the error shows the two
                // mismatched references together.
                JsonValue invalidPair = JsonValue.json(JsonValue.object())
                        .put(principalConfig.getPointer(), principalConfig.getObject())
                        .put(secretConfig.getPointer(), secretConfig.getObject());
                throw new JsonValueException(invalidPair, "Mismatched purposes for credential pair references in config: "
                        + invalidPair);
            }
            return CredentialPair.credentialPair(
                    requireSecretReference(secretsProvider, principalConfig),
                    CredentialsJsonMapper.jsonMapper(
                            getCredentialPairReferenceJsonPointer(principalConfig),
                            getCredentialPairReferenceJsonPointer(secretConfig)
                    ));
        }
        // Neither value is a pair reference here. The principal must be a literal value
        // (required() throws on null). The secret may be a string or a purpose reference.
        return CredentialPair.fixedPrincipalCredentialPair(
                principalConfig.required().asString(),
                requireSecretReference(secretsProvider, secretConfig));
    }

    private static boolean isCredentialPairMissingAReference(JsonValue principalConfig, JsonValue secretConfig) {
        // Exclusive or: exactly one of the two is a credential pair reference.
        return (isCredentialPairReference(principalConfig) && !isCredentialPairReference(secretConfig))
                || !isCredentialPairReference(principalConfig) && isCredentialPairReference(secretConfig);
    }

    /**
     * Resolves a {@link JsonValue} s.t. all secrets referenced in the source {@link JsonValue}
     * are revealed in the result.
     *
     * NB: each secret is retrieved only once and cached in memory for the duration of the operation.
     *
     * @param secretsProvider secrets provider
     * @param source the {@link JsonValue} to resolve
     * @return the resolved {@link JsonValue}
     */
    public static JsonValue resolveAllSecrets(SecretsProvider secretsProvider, JsonValue source) {
        // The cache is local to this call. A purpose referenced several times in the source is
        // fetched from the provider once.
        Map<Purpose<GenericSecret>, GenericSecret> secretsCache = new HashMap<>();
        return source.as(org.braledex.json.JsonValueFunctions.deepTransformBy(givenValue -> {
            JsonValue value = (JsonValue) givenValue;
            // Applied to every node of the source. References are replaced by the revealed value,
            // and all other nodes are left as they are.
            return switch (getReferenceType(value)) {
                case CREDENTIALS_REFERENCE -> {
                    String revealedCredentialPair = revealAndCacheSecret(secretsProvider, secretsCache, value);
                    // The revealed secret text must itself be JSON. For example, a secret of
                    // {"username":"u","password":"p"} with jsonPointer /password yields "p".
                    JsonValue credentialsJsonPair = JsonUtil.parseStringified(revealedCredentialPair);
                    yield credentialsJsonPair.get(getCredentialPairReferenceJsonPointer(value));
                }
                case SECRET_REFERENCE -> revealAndCacheSecret(secretsProvider, secretsCache, value);
                case NOT_A_REFERENCE -> value;
            };
        }));
    }

    private static ReferenceType getReferenceType(JsonValue potentialReference) {
        // This check must come before the purpose check, because every credential pair reference
        // also passes isPurposeReference.
        if (isCredentialPairReference(potentialReference)) {
            return ReferenceType.CREDENTIALS_REFERENCE;
        }
        if (isPurposeReference(potentialReference)) {
            return ReferenceType.SECRET_REFERENCE;
        }
        return ReferenceType.NOT_A_REFERENCE;
    }

    private static String revealAndCacheSecret(SecretsProvider secretsProvider,
                                               Map<Purpose<GenericSecret>, GenericSecret> secretsCache, JsonValue value) {
        // If the lookup fails, nothing is cached and a JsonValueException naming the purpose is
        // thrown. Cached secrets are revealed again on each use.
        return secretsCache.computeIfAbsent(genericSecretPurpose().apply(value),
                        purpose -> secretsProvider.getActiveSecret(purpose)
                                .thenCatchAsync(e -> Promises.newExceptionPromise(
                                        new JsonValueException(value, "Secret " + purpose + " not defined")))
                                .getOrThrowIfInterrupted())
                .revealAsUtf8(chars -> new String(chars));
    }

    private enum ReferenceType {
        SECRET_REFERENCE, CREDENTIALS_REFERENCE, NOT_A_REFERENCE
    }
}
