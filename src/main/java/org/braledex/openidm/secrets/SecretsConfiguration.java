package org.braledex.openidm.secrets;

import org.braledex.json.JsonValue;

/**
 * Settings of the secret stores given in code rather than in {@code conf/secrets.json}.
 */
public interface SecretsConfiguration {

    /**
     * Returns the settings given for a secret store.
     *
     * @param secretStoreName the name of the store in {@code conf/secrets.json}
     * @return the settings, or null when none were given
     */
    SecretStoreConfiguration getConfiguration(String secretStoreName);

    /**
     * The settings of one secret store ({@code file}, {@code storetype}, {@code storePassword}): they stand in
     * place of those of the store's {@code config} in {@code conf/secrets.json}; the mappings stay those of the file.
     */
    final class SecretStoreConfiguration {

        /**
         * Asserts.asSecretsProvider uses this in place of the file's whole config, not merged with
         * it. It must therefore carry file and storePassword itself, while mappings still come
         * from the file.
         */
        private final JsonValue config;

        /**
         * Creates the settings.
         *
         * @param config the store's settings: {@code file}, {@code storetype}, {@code storePassword}
         */
        public SecretStoreConfiguration(JsonValue config) {
            this.config = config;
        }

        /** @return the store's {@code config} */
        public JsonValue getConfig() {
            return config;
        }
    }
}
