package org.braledex.openidm.sync;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.json.JsonValue;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Represents the data in the repo/recon/assoc/reconId entry in the repo.
 */
class ReconAssociationHeader {

    private static final String NULL_FINISH_TIME = null;
    private static final String NULL_REV = null;
    private static final boolean ANALYSIS_ONLY = true;
    static final String MAPPING = "mapping";
    static final String SOURCE_RESOURCE_COLLECTION = "sourceResourceCollection";
    static final String TARGET_RESOURCE_COLLECTION = "targetResourceCollection";
    static final String IS_ANALYSIS = "isAnalysis";

    private static final ObjectMapper OBJECT_MAPPER = JsonUtil.build()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.DEFAULT)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    /**
     * Serialized as "_id", which the repo treats as the resource id, so the header is stored under
     * the reconId.
     */
    @JsonProperty("_id")
    private final String id;
    /**
     * Serialized as "_rev". It is null for a new header and carries the read revision when the
     * header is rewritten on completion.
     */
    @JsonProperty("_rev")
    private final String rev;
    /**
     * The key "mapping" must match MAPPING, because the persistence code reads the stored header
     * back with that constant; the same holds for the collection and isAnalysis fields.
     */
    private final String mapping;

    private final String sourceResourceCollection;
    private final String targetResourceCollection;
    /**
     * The key stays "isAnalysis" because fields are serialized by name, matching IS_ANALYSIS.
     * Renaming this field would break the required() read of a stored header.
     */
    private final boolean isAnalysis;
    /**
     * Null until the recon completes. completeAssociationHeader then writes the current instant in
     * ISO-8601 form.
     */
    private final String finishTime;

    ReconAssociationHeader(String reconId, String rev, String mapping, String sourceResourceCollection, String targetResourceCollection, String finishTime, boolean isAnalysis) {
        this.id = reconId;
        this.rev = rev;
        this.mapping = mapping;
        this.sourceResourceCollection = sourceResourceCollection;
        this.targetResourceCollection = targetResourceCollection;
        this.isAnalysis = isAnalysis;
        this.finishTime = finishTime;
    }

    @VisibleForTesting
    JsonValue toJsonValue() {
        // Goes through a Map so the JsonValue holds plain maps and strings, the same shape the
        // repo returns when the header is read.
        return new JsonValue(OBJECT_MAPPER.convertValue(this, Map.class));
    }

    /**
     * Generate the JsonValue form of this class with finish time and rev set to {@code null}
     * @param reconId setup as _id for the json value
     * @param mapping mapping used in the recon
     * @param sourceResourceCollection source resource collection used in recon
     * @param targetResourceCollection target resource collection used in recon
     * @param isAnalysis whether this association header is for an analysis only recon
     * @return JsonValue with NULL for finish time
     */
    static JsonValue newReconAssociationHeaderJson(String reconId, String mapping, String sourceResourceCollection, String targetResourceCollection, boolean isAnalysis) {
        // Used when a header is first created: no revision exists yet and the recon has not
        // finished.
        return newReconAssociationHeaderJson(reconId, NULL_REV, mapping, sourceResourceCollection, targetResourceCollection, NULL_FINISH_TIME, isAnalysis);
    }

    /**
     * The overload without isAnalysis always stores false, so the recon is recorded as not
     * analysis-only.
     */
    static JsonValue newReconAssociationHeaderJson(String reconId, String rev, String mapping, String sourceResourceCollection, String targetResourceCollection, String finishTime) {
        return newReconAssociationHeaderJson(reconId, rev, mapping, sourceResourceCollection, targetResourceCollection, finishTime, false);
    }

    /**
     * Generate the JsonValue form of this class with given finish time and rev
     * @param reconId setup as _id for the json value
     * @param rev _rev for update
     * @param mapping mapping used in the recon
     * @param sourceResourceCollection source resource collection used in recon
     * @param targetResourceCollection target resource collection used in recon
     * @param finishTime iso8601 format of finish time
     * @param isAnalysis whether this association header is for an analysis only recon
     * @return JsonValue with given props
     */
    static JsonValue newReconAssociationHeaderJson(String reconId, String rev, String mapping, String sourceResourceCollection, String targetResourceCollection, String finishTime, boolean isAnalysis) {
        return new ReconAssociationHeader(reconId, rev, mapping, sourceResourceCollection, targetResourceCollection, finishTime, isAnalysis).toJsonValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReconAssociationHeader that = (ReconAssociationHeader) o;
        // rev is left out of equality on purpose, so two snapshots of the same header at different
        // revisions compare equal. It is still included in hashCode, so equal objects can hash
        // differently. These fields must be non-null here, or the comparison throws
        // NullPointerException; only finishTime is compared null-safely.
        return id.equals(that.id)
                && mapping.equals(that.mapping)
                && sourceResourceCollection.equals(that.sourceResourceCollection)
                && targetResourceCollection.equals(that.targetResourceCollection)
                && Objects.equals(finishTime, that.finishTime)
                && isAnalysis == that.isAnalysis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, rev, mapping, sourceResourceCollection, targetResourceCollection, finishTime, isAnalysis);
    }

    @Override
    public String toString() {
        // Shows the serialized form, with "_id" and "_rev" as keys, rather than the Java field
        // names.
        return toJsonValue().toString();
    }

    @NotNull
    @Description("finish time of this association header")
    public String getFinishTime() {
        return finishTime;
    }

    @NotNull
    @Description("mapping of this association header")
    public String getMapping() {
        return mapping;
    }

    @NotNull
    @Description("id of this association header - which is the reconId")
    public String getId() {
        return id;
    }

    @Description("source resource collection of this association header")
    public String getSourceResourceCollection() {
        return sourceResourceCollection;
    }

    @Description("target resource collection of this association header")
    public String getTargetResourceCollection() {
        return targetResourceCollection;
    }
}
