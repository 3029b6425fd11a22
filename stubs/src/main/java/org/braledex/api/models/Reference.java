// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

/**
 * A reference to a definition elsewhere, such as {@code frapi:common#/errors/notFound}.
 */
public final class Reference {

    private final String value;

    private Reference(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static Builder reference() {
        return new Builder();
    }

    @Override
    public String toString() {
        return value;
    }

    /** Builds a {@link Reference}. */
    public static final class Builder {
        private String value;

        private Builder() {
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Reference build() {
            if (value == null || value.isEmpty()) {
                throw new IllegalStateException("A reference needs a value");
            }
            return new Reference(value);
        }
    }
}
