// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import org.braledex.json.JsonValue;

/**
 * A JSON schema, given either by the Java type it describes, by value, or by reference.
 */
public final class Schema {

    private final Class<?> type;
    private final JsonValue schema;
    private final Reference reference;

    private Schema(Class<?> type, JsonValue schema, Reference reference) {
        this.type = type;
        this.schema = schema;
        this.reference = reference;
    }

    public static Builder schema() {
        return new Builder();
    }

    /** @return the described Java type, or {@code null} */
    public Class<?> getType() {
        return type;
    }

    /** @return the schema as JSON, or {@code null} */
    public JsonValue getSchema() {
        return schema;
    }

    /** @return the reference to the schema, or {@code null} */
    public Reference getReference() {
        return reference;
    }

    @Override
    public String toString() {
        return type != null ? type.getName() : reference != null ? reference.toString() : String.valueOf(schema);
    }

    /** Builds a {@link Schema}; exactly one of type, schema and reference must be given. */
    public static final class Builder {
        private Class<?> type;
        private JsonValue schema;
        private Reference reference;

        private Builder() {
        }

        public Builder type(Class<?> type) {
            this.type = type;
            return this;
        }

        public Builder schema(JsonValue schema) {
            this.schema = schema;
            return this;
        }

        public Builder reference(Reference reference) {
            this.reference = reference;
            return this;
        }

        public Schema build() {
            final int given = (type != null ? 1 : 0) + (schema != null ? 1 : 0) + (reference != null ? 1 : 0);
            if (given != 1) {
                throw new IllegalStateException("A schema needs exactly one of type, schema and reference");
            }
            return new Schema(type, schema, reference);
        }
    }
}
