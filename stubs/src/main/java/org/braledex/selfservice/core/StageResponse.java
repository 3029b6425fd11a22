// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.core;

/**
 * What a stage answers when it advances and is done.
 */
public final class StageResponse {

    private StageResponse() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds a {@link StageResponse}. */
    public static final class Builder {
        private Builder() {
        }

        public StageResponse build() {
            return new StageResponse();
        }
    }
}
