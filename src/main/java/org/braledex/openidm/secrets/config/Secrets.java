package org.braledex.openidm.secrets.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.JsonValue;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.secrets.SecretsConfiguration;
import org.braledex.openidm.secrets.SecretsConfiguration.SecretStoreConfiguration;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keystore.KeyStoreSecretStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The secret stores of {@code conf/secrets.json}. Each store is a key store file (by default PKCS12), relative to
 * the project location; the file and the keys its mappings name are made when missing: an AES key for a secret
 * whose types hold ENCRYPT or DECRYPT, a random password for the others (signing keys are not made).
 */
public class Secrets {

    private static final Logger logger = LoggerFactory.getLogger(Secrets.class);
    private static final List<Class<? extends org.braledex.secrets.Secret>> SECRET_TYPES =
            List.of(GenericSecret.class, CryptoKey.class, DataEncryptionKey.class, SigningKey.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<Store> stores;

    /**
     * Creates the configuration.
     *
     * @param stores the stores
     */
    public Secrets(List<Store> stores) {
        this.stores = List.copyOf(stores);
    }

    /**
     * Opens the stores, making what is missing, and maps each secret id to its store.
     *
     * @param secretsConfiguration the settings given in code, which replace those of a store's {@code config}
     * @return the provider
     * @throws SecretsConfigurationException if a store cannot be opened or made
     */
    public SecretsProvider asSecretsProvider(SecretsConfiguration secretsConfiguration) {
        final SecretsProvider provider = new SecretsProvider(Clock.systemUTC());
        for (Store store : stores) {
            final SecretStoreConfiguration given = secretsConfiguration.getConfiguration(store.name);
            // A store given in code replaces its file config entirely.
            final JsonValue config = given != null ? given.getConfig() : store.config;
            // storePassword is required. The same password protects the store file and every entry
            // in it.
            final char[] password = config.get("storePassword").required().asString().toCharArray();
            final Map<String, List<String>> aliases = new LinkedHashMap<>();
            // A second mapping with the same secretId replaces the aliases of the first.
            store.mappings.forEach(secret -> aliases.put(secret.getSecretId(), secret.getAliasNames()));
            final KeyStoreSecretStore secretStore =
                    new KeyStoreSecretStore(openKeyStore(store, config, password), password, aliases);
            for (String label : aliases.keySet()) {
                // Each label is registered for all four secret types, so a purpose of any of them
                // finds this store.
                SECRET_TYPES.forEach(type -> provider.setActiveStore(secretStore, Purpose.purpose(label, type)));
            }
        }
        return provider;
    }

    private KeyStore openKeyStore(Store store, JsonValue config, char[] password) {
        final File file = new File(IdentityServer.getInstance().getProjectLocation(),
                config.get("file").required().asString());
        try {
            final KeyStore keyStore = KeyStore.getInstance(config.get("storetype").defaultTo("PKCS12").asString());
            // A new file counts as changed, so it is written even when no key is made for it, for
            // example when all its secrets are signing ones.
            boolean changed = !file.exists();
            if (changed) {
                // Loading null starts an empty store of the configured type.
                keyStore.load(null, password);
            } else {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    keyStore.load(in, password);
                }
            }
            for (Secret secret : store.mappings) {
                for (String alias : secret.getAliasNames()) {
                    if (!keyStore.containsAlias(alias)) {
                        // Only missing aliases are made and existing entries are never replaced.
                        // The |= keeps changed true once any key is added.
                        changed |= makeKey(keyStore, secret, alias, password);
                    }
                }
            }
            if (changed) {
                // Creates missing parent directories so a store in a new directory can be written.
                Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
                // Overwrites the existing file with the full store, including the entries it was
                // loaded with.
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    keyStore.store(out, password);
                }
                logger.info("Secret store {} written to {}", store.name, file);
            }
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new SecretsConfigurationException("Unable to open secret store " + store.name + " at " + file
                    + ": " + e.getMessage());
        }
    }

    private static boolean makeKey(KeyStore keyStore, Secret secret, String alias, char[] password)
            throws GeneralSecurityException {
        final javax.crypto.SecretKey key;
        if (secret.getTypes().contains(Secret.Type.ENCRYPT) || secret.getTypes().contains(Secret.Type.DECRYPT)) {
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            // The AES key size is 256 bits.
            generator.init(256);
            key = generator.generateKey();
        } else if (secret.getTypes().contains(Secret.Type.SIGN) || secret.getTypes().contains(Secret.Type.VERIFY)) {
            logger.warn("No key aliased {} for {}: signing keys are not made", alias, secret.getSecretId());
            // Returns false so a signing alias alone does not cause a rewrite. The warning repeats
            // on every open while the alias is missing.
            return false;
        } else {
            // 18 bytes encode to exactly 24 URL-safe Base64 characters with no padding. Those
            // characters, taken as UTF-8 bytes, form the stored password key.
            final byte[] random = new byte[18];
            RANDOM.nextBytes(random);
            key = new SecretKeySpec(Base64.getUrlEncoder().encodeToString(random).getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256");
        }
        keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(password));
        return true;
    }

    /** A store of the configuration: its name, its {@code config} and its mappings. */
    public static final class Store {
        private final String name;
        private final JsonValue config;
        private final List<Secret> mappings;

        /**
         * Creates the store's configuration.
         *
         * @param name its name
         * @param config its {@code config}
         * @param mappings the secrets it holds
         */
        public Store(String name, JsonValue config, List<Secret> mappings) {
            this.name = name;
            this.config = config;
            this.mappings = List.copyOf(mappings);
        }
    }
}
