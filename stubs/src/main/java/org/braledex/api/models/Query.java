// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import org.braledex.api.enums.QueryType;

/**
 * A query operation: by filter, by query id or by expression.
 */
public final class Query extends Operation {

    private final QueryType type;
    private final String queryId;

    private Query(Builder builder) {
        super(builder);
        this.type = builder.type;
        this.queryId = builder.queryId;
    }

    public static Builder query() {
        return new Builder();
    }

    public QueryType getType() {
        return type;
    }

    /** @return the query id of an {@link QueryType#ID} query, else {@code null} */
    public String getQueryId() {
        return queryId;
    }

    /** Builds a {@link Query}; the type is needed, and a query id for {@link QueryType#ID}. */
    public static final class Builder extends Operation.Builder<Builder> {
        private QueryType type;
        private String queryId;

        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder type(QueryType type) {
            this.type = type;
            return this;
        }

        public Builder queryId(String queryId) {
            this.queryId = queryId;
            return this;
        }

        public Query build() {
            if (type == null) {
                throw new IllegalStateException("A query needs a type");
            }
            if (type == QueryType.ID && (queryId == null || queryId.isEmpty())) {
                throw new IllegalStateException("A query of type ID needs a query id");
            }
            return new Query(this);
        }
    }
}
