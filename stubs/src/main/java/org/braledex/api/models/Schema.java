// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import org.braledex.json.JsonValue;

/**
 * A JSON schema, given either by the Java type it describes or by value.
 */
public final class Schema {

    private final Class<?> type;
    private final JsonValue schema;

    private Schema(Class<?> type, JsonValue schema) {
        this.type = type;
        this.schema = schema;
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

    @Override
    public String toString() {
        return type != null ? type.getName() : String.valueOf(schema);
    }

    /** Builds a {@link Schema}; exactly one of type and schema must be given. */
    public static final class Builder {
        private Class<?> type;
        private JsonValue schema;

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

        public Schema build() {
            if ((type == null) == (schema == null)) {
                throw new IllegalStateException("A schema needs exactly one of type and schema");
            }
            return new Schema(type, schema);
        }
    }
}
