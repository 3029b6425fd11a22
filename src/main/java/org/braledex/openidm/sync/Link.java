package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;

/**
 * A link between a source and a target object of a mapping, as kept in {@code repo/link}: firstId is the
 * source of the mapping that defines the link type, secondId its target. Ids are held normalized.
 */
public class Link {
    private final LinkType linkType;
    private final LinkStatus status;
    private final String id;
    private final String rev;
    private final String sourceId;
    private final String targetId;
    private final String linkQualifier;

    public Link(LinkType linkType, LinkStatus status, String id, String rev, String sourceId, String targetId,
            String linkQualifier) {
        this.linkType = linkType;
        this.status = status;
        this.id = id;
        this.rev = rev;
        // Ids are normalized once, here. Any id compared with getSourceId or getTargetId must
        // first pass through the same LinkType normalization.
        this.sourceId = linkType.normalizeSourceId(sourceId);
        this.targetId = linkType.normalizeTargetId(targetId);
        this.linkQualifier = linkQualifier;
    }

    /**
     * @param value a link as the repository holds it
     * @param linkType the link type, which says which id is the source
     * @param status the status to give the link
     * @return the link
     */
    public static Link fromJsonValue(JsonValue value, LinkType linkType, LinkStatus status) {
        // For a reverse link type, firstId holds this mapping's target and secondId its source.
        String first = value.get("firstId").asString();
        String second = value.get("secondId").asString();
        return new Link(linkType, status, value.get("_id").asString(), value.get("_rev").asString(),
                linkType.useReverse() ? second : first, linkType.useReverse() ? first : second,
                value.get("linkQualifier").asString());
    }

    /**
     * @return the link as the repository holds it
     */
    public JsonValue toJsonValue() {
        // The inverse of fromJsonValue. Id, rev and status are not written, and the written ids
        // are the normalized ones.
        return json(object(field("linkType", linkType.getName()), field("linkQualifier", linkQualifier),
                field("firstId", linkType.useReverse() ? targetId : sourceId),
                field("secondId", linkType.useReverse() ? sourceId : targetId)));
    }

    public String getId() {
        return id;
    }

    public String getRev() {
        return rev;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getLinkQualifier() {
        return linkQualifier;
    }

    LinkStatus getStatus() {
        return status;
    }

    boolean isPresent() {
        return status.isLinkPresent();
    }
}
