// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets;

import java.util.Objects;

/**
 * What a secret is used for: a label and the type of secret expected.
 *
 * @param <T> the type of secret
 */
public final class Purpose<T extends Secret> {

    /** A password or similar shared secret. */
    public static final Purpose<GenericSecret> PASSWORD = purpose("password", GenericSecret.class);

    private final String label;
    private final Class<T> secretType;

    private Purpose(String label, Class<T> secretType) {
        this.label = Objects.requireNonNull(label, "label");
        this.secretType = Objects.requireNonNull(secretType, "secretType");
    }

    /**
     * Returns the purpose of a label and secret type.
     *
     * @param label the label, such as {@code idm.password.encryption}
     * @param secretType the type of secret
     * @param <T> the type of secret
     * @return the purpose
     */
    public static <T extends Secret> Purpose<T> purpose(String label, Class<T> secretType) {
        return new Purpose<>(label, secretType);
    }

    public String getLabel() {
        return label;
    }

    public Class<T> getSecretType() {
        return secretType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purpose && label.equals(((Purpose<?>) o).label)
                && secretType.equals(((Purpose<?>) o).secretType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, secretType);
    }

    @Override
    public String toString() {
        return label;
    }
}
