/*
 * Builds the JSON document of one association entry from its parts, with or without an _id and
 * _rev. The public fields mirror the document's keys; the builders here do not read them.
 */
package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;

/**
 * What a reconciliation did with one source or target object, as kept in {@code repo/recon/assoc/entry}. The
 * fields of this bean describe the entries' schema.
 */
public class ReconAssociationEntry {
    public String _id;
    public String reconId;
    public String situation;
    public String action;
    public String phase;
    public String linkQualifier;
    public String sourceObjectId;
    public String targetObjectId;
    public String status;
    /**
     * Typed Object because the builder stores the exception processor's answer as a plain object,
     * not as text.
     */
    public Object exception;
    public String message;
    public Object messageDetail;
    public String ambiguousTargetObjectIds;

    /**
     * Each argument goes under the key of the same name, with three exceptions.
     * processedExceptionState goes under exception as its plain object. exceptionMessage goes
     * under message. exceptionDetail goes under messageDetail as its JSON text, left null when the
     * detail is absent or is JSON null. ambiguousTargetIds goes under ambiguousTargetObjectIds as
     * the single string it already is.
     */
    static JsonValue newReconAssociationEntryJson(String reconId, String situation, String action, String phase,
            String linkQualifier, String sourceObjectId, String targetObjectId, String status,
            JsonValue processedExceptionState, String exceptionMessage, JsonValue exceptionDetail,
            String ambiguousTargetIds) {
        return json(object(field("reconId", reconId), field("situation", situation), field("action", action),
                field("phase", phase), field("linkQualifier", linkQualifier), field("sourceObjectId", sourceObjectId),
                field("targetObjectId", targetObjectId), field("status", status),
                field("exception", processedExceptionState == null ? null : processedExceptionState.getObject()),
                field("message", exceptionMessage),
                field("messageDetail", exceptionDetail == null || exceptionDetail.isNull() ? null
                        : exceptionDetail.toString()),
                field("ambiguousTargetObjectIds", ambiguousTargetIds)));
    }

    /**
     * Builds the same entry as the overload above, then adds the given id and revision.
     */
    static JsonValue newReconAssociationEntryJson(String id, String rev, String reconId, String situation,
            String action, String phase, String linkQualifier, String sourceObjectId, String targetObjectId,
            String status, JsonValue processedExceptionState, String exceptionMessage, JsonValue exceptionDetail,
            String ambiguousTargetIds) {
        JsonValue entry = newReconAssociationEntryJson(reconId, situation, action, phase, linkQualifier,
                sourceObjectId, targetObjectId, status, processedExceptionState, exceptionMessage, exceptionDetail,
                ambiguousTargetIds);
        // Set after the shared builder has run, since that builder knows nothing of id or
        // revision.
        entry.put("_id", id);
        entry.put("_rev", rev);
        return entry;
    }
}
