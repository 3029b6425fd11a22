package org.braledex.openidm.secrets.config;

import java.util.List;

/**
 * The mapping of a secret id (a purpose label) to the aliases of its keys in a store, the active one first.
 */
public class Secret {

    /** What the keys of a secret are for; keys made at first start are AES for ENCRYPT/DECRYPT, else passwords. */
    public enum Type {
        /**
         * A secret may hold several types. Key making checks ENCRYPT or DECRYPT first, so ENCRYPT
         * plus SIGN gets an AES key.
         */
        ENCRYPT, DECRYPT, SIGN, VERIFY, GENERIC
    }

    private final String secretId;
    private final List<Type> types;
    private final List<String> aliasNames;

    /**
     * Creates the mapping.
     *
     * @param secretId the secret id, the label of the purpose
     * @param types what its keys are for
     * @param aliasNames the aliases of its keys, the active one first
     */
    public Secret(String secretId, List<Type> types, List<String> aliasNames) {
        this.secretId = secretId;
        // Unmodifiable copies. Later changes to the caller's lists do not reach this mapping, and
        // null elements throw NullPointerException.
        this.types = List.copyOf(types);
        this.aliasNames = List.copyOf(aliasNames);
    }

    public String getSecretId() {
        return secretId;
    }

    public List<Type> getTypes() {
        return types;
    }

    public List<String> getAliasNames() {
        return aliasNames;
    }
}
