// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.core;

import org.braledex.json.JsonValue;

/**
 * What a stage answers when it advances: nothing more to ask (the stage is done), or the requirements the client
 * must meet next.
 */
public final class StageResponse {

    private final String stageTag;
    private final JsonValue requirements;

    private StageResponse(Builder builder) {
        this.stageTag = builder.stageTag;
        this.requirements = builder.requirements;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** @return the tag of the step within the stage, or {@code null} */
    public String getStageTag() {
        return stageTag;
    }

    /** @return the requirements, or {@code null} when the stage is done */
    public JsonValue getRequirements() {
        return requirements;
    }

    public boolean hasRequirements() {
        return requirements != null;
    }

    /** Builds a {@link StageResponse}. */
    public static final class Builder {
        private String stageTag;
        private JsonValue requirements;

        private Builder() {
        }

        public Builder setStageTag(String stageTag) {
            this.stageTag = stageTag;
            return this;
        }

        public Builder setRequirements(JsonValue requirements) {
            this.requirements = requirements;
            return this;
        }

        public StageResponse build() {
            return new StageResponse(this);
        }
    }
}
