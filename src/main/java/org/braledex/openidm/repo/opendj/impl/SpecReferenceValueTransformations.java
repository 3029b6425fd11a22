package org.braledex.openidm.repo.opendj.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.braledex.util.query.QueryFilter;

/**
 * Handles expansion and flattening of reference objects in responses
 *
 * Also handles filtering of references by privilege filters
 */
final class SpecReferenceValueTransformations {

    /**
     * Static helpers only; never instantiated.
     */
    private SpecReferenceValueTransformations() { }

    /**
     * The ResourceResponse from a read or query operation needs to be modified to shape
     * the related resources into their preferred forms.
     *
     * Reference objects may be required to be access filtered (i.e, if the requestor does not have
     * access to the target, the reference should be abandoned).
     *
     * @param context            Context invocation
     * @param response           the initial response
     * @param requestFields      the fields requested for the operation
     * @param referenceTypeHandler the TypeHandler handling this resourceCollection
     * @param typeHandlerProvider supplier of TypeHandlers
     * @return the transformed response
     */
    static ResourceResponse transformReferenceResponse(Context context,
                                                       ResourceResponse response,
                                                       List<JsonPointer> requestFields,
                                                       TypeHandler referenceTypeHandler,
                                                       Function<String, TypeHandler> typeHandlerProvider) {
        // Keeps the original id and revision; only the content is replaced by its reshaped form.
        return Responses.newResourceResponse(
                response.getId(),
                response.getRevision(),
                transformReference(context,
                                   response.getContent(),
                                   requestFields,
                                   referenceTypeHandler,
                                   typeHandlerProvider));
    }

    /**
     * Performs reference object transformation. The main event of this method is to flatten embedded reference relations.
     * As the properties of the reference are subject to filtration, the resources at the target of the reference may
     * also need to be removed after filtering.
     *
     * @param context            The constructing invocation context.
     * @param reference          the reference being appended to a result
     * @param requestFields      the fields requested in the original operation
     * @param referenceTypeHandler the TypeHandler for the resourceCollection possessing the reference
     * @param typeHandlerProvider a supplier of TypeHandlers
     * @return the transformed reference
     */
    private static JsonValue transformReference(Context context,
                                                JsonValue reference,
                                                List<JsonPointer> requestFields,
                                                TypeHandler referenceTypeHandler,
                                                Function<String, TypeHandler> typeHandlerProvider) {
        // Works on a copy, so the content of the incoming response is left as it was.
        JsonValue referenceCopy = reference.copy();
        JsonValue referenceTarget = referenceCopy.get("_target");
        // Only a reference carrying a nested _target is flattened; any other value is returned as
        // the unchanged copy.
        if (referenceTarget.isNotNull()) {
            // The schema name becomes a resource collection by turning every underscore into a
            // slash, e.g. "managed_user" gives "managed/user".
            String resourceCollection = referenceTarget.get("_schema").asString().replaceAll("_", "/");
            JsonValue target = referenceTypeHandler.transformObject(referenceTarget);
            // The bearer's own _id and _rev become the root id and rev. Link expansion is forced
            // on here, so the target's rev is always written to the root.
            JsonValue flattenedReference = flattenReference(referenceCopy,
                                                            target,
                                                            referenceCopy.get("_id").asString(),
                                                            referenceCopy.get("_rev").asString(),
                                                            resourceCollection,
                                                            true);
            // flattenReference has already merged the target's fields into the root, so the nested
            // copy would otherwise be returned twice.
            flattenedReference.remove("_target");
            // Each reference property declared by this handler is reshaped in place on the
            // flattened result.
            referenceTypeHandler.getReferenceProperties().forEach((propertyName, referenceProperty) -> {
                String propertyResourceCollection = referenceProperty.getResourceCollection();
                // Absent or null values skip transformation; includeEmptyMissingField decides
                // whether a placeholder is written.
                if (flattenedReference.get(propertyName).isNotNull()) {
                    boolean isLinkExpanded = isLinkExpandedReferenceField(requestFields, propertyName);
                    JsonValue subProperty = flattenedReference.get(propertyName);
                    // A multi-valued property becomes a list with rejected entries dropped. A
                    // single-valued one becomes null when the privilege filter rejects it.
                    if (referenceProperty.isMultiValued) {
                        flattenedReference.put(propertyName,
                                               transformMultiValuedReference(context,
                                                                             subProperty,
                                                                             isLinkExpanded,
                                                                             propertyResourceCollection,
                                                                             typeHandlerProvider));
                    } else {
                        // Passes a copy so reshaping never touches the value still held in
                        // flattenedReference.
                        flattenedReference.put(propertyName,
                                               produceReferenceAcceptedByFilterIfNecessary(context,
                                                                                           subProperty.copy(),
                                                                                           propertyResourceCollection,
                                                                                           isLinkExpanded,
                                                                                           typeHandlerProvider));
                    }
                } else if (includeEmptyMissingField(flattenedReference, propertyName, requestFields)) {
                    // Gives a requested but missing property an explicit empty form: an empty
                    // array if multi-valued, otherwise JSON null.
                    flattenedReference.put(propertyName, referenceProperty.isMultiValued ? JsonValue.array() : null);
                }
            });
            return flattenedReference;
        }
        return referenceCopy;
    }

    /**
     * True if the key exists with a null value, or a request field starts with "*_ref" or with
     * this property. For example, "/roles/_id" matches property "roles". Empty pointers are
     * skipped because they have no first token.
     */
    private static boolean includeEmptyMissingField(
        JsonValue flattenedReference,
        String propertyName,
        List<JsonPointer> requestFields
    ) {
        return flattenedReference.isDefined(propertyName)
                || requestFields.stream()
                    .filter(fieldPtr -> !fieldPtr.isEmpty())
                    .map(fieldPtr -> fieldPtr.get(0))
                    .anyMatch(fieldName -> fieldName.equals("*_ref") || fieldName.equals(propertyName));
    }

    /**
     * Transforms an array of multivalued references expanding relationship properties out to the root level.
     * Removes relations that are not accepted by filter.
     * @param context            invocation Context
     * @param multiValuedReference multivalued reference value
     * @param isLinkExpanded     whether all subfields of the reference are to be returned
     * @param referenceResourceCollection resourceCollection the references target
     * @param typeHandlerProvider a mapping of resourceCollection names to TypeHandlers
     * @return transformed multivalued reference
     */
    private static List<JsonValue> transformMultiValuedReference(Context context,
                                                                 JsonValue multiValuedReference,
                                                                 boolean isLinkExpanded,
                                                                 String referenceResourceCollection,
                                                                 Function<String, TypeHandler> typeHandlerProvider) {
        // Keeps input order. Entries the filter rejects are left out, so the list can be shorter
        // than the input, and empty input gives an empty list.
        List<JsonValue> transformedTargets = new ArrayList<>();
        for (JsonValue propertyObject : multiValuedReference) {
            JsonValue producedTarget = produceReferenceAcceptedByFilterIfNecessary(context,
                                                                                   propertyObject.copy(),
                                                                                   referenceResourceCollection,
                                                                                   isLinkExpanded,
                                                                                   typeHandlerProvider);
            // Null means the privilege filter rejected the entry.
            if (null != producedTarget) {
                transformedTargets.add(producedTarget);
            }
        }
        return transformedTargets;
    }

    /**
     * Converts a reference value into IDM reference form. If the resulting resource does not pass the
     * privilege filter, return null.
     * @param context             invocation Context
     * @param referenceProperty reference property
     * @param refCollection resourceCollection this reference targets
     * @param isLinkExpanded whether subfields of the reference are to be returned
     * @param typeHandlerProvider a mapping of resourceCollections to TypeHandlers
     * @return the transformed reference, or null
     */
    static JsonValue produceReferenceAcceptedByFilterIfNecessary(Context context,
                                                                 JsonValue referenceProperty,
                                                                 String refCollection,
                                                                 boolean isLinkExpanded,
                                                                 Function<String, TypeHandler> typeHandlerProvider) {
        // Two stored shapes are handled: an entry with a nested _target, and a plain
        // relationship-table entry.
        JsonValue target = referenceProperty.get("_target");
        if (target.isNotNull()) {
            JsonValue transformed = flattenAndTranslateReferenceEntry(referenceProperty,
                                                                      target,
                                                                      refCollection,
                                                                      isLinkExpanded,
                                                                      typeHandlerProvider);
            // The filter runs on the translated form, before pruning to edge fields, so it can
            // test fields that are not returned.
            return referenceAcceptedByFilterIfNecessary(context, refCollection).test(transformed)
                    ? includeAllFieldsIfLinkExpanded(isLinkExpanded, transformed)
                    : null;
        }
        // Transformed with the handler of the referred-to collection, on a copy of the entry.
        JsonValue transformed = typeHandlerProvider.apply(refCollection).transformObject(referenceProperty.copy());
        JsonValue translatedReference = transformRepoEntryToIdmEntry(transformed,
                                                                     refCollection,
                                                                     isLinkExpanded,
                                                                     typeHandlerProvider);
        // Same filtering and pruning order as the _target branch above.
        return referenceAcceptedByFilterIfNecessary(context, refCollection).test(translatedReference)
            ? includeAllFieldsIfLinkExpanded(isLinkExpanded, translatedReference)
            : null;
    }

    /**
     * Returns a pruned entity with only edge fields included where the refResource is not link-expanded
     * @param isLinkExpanded true if the full ref resource should be included in results
     * @param reference query result
     * @return pruned query result or original query result
     */
    private static JsonValue includeAllFieldsIfLinkExpanded(boolean isLinkExpanded, JsonValue reference) {
        // A link-expanded reference is returned whole, with no pruning.
        if (isLinkExpanded) {
            return reference;
        }
        // Otherwise only the edge fields that are present are copied into a fresh object.
        JsonValue nonLinkExpandedReference = JsonValue.json(JsonValue.object());
        for (JsonPointer refField : RelationshipUtil.EDGE_FIELDS) {
            if (reference.isDefined(refField.get(0))) { // all ref fields only have a single node
                nonLinkExpandedReference.put(refField, reference.get(refField));
            }
        }
        return nonLinkExpandedReference;
    }

    /**
     * Translates the nested elements of a subResource reference to the root level and hydrates it with its IDM type.
     *
     * @param referenceProperty the reference property in unraveled form
     * @param subTarget      the nested target of the reference
     * @param refCollection  the resourceCollection this reference targets
     * @param isLinkExpanded whether subfields of the reference are to be returned
     * @param typeHandlerProvider a mapping of resourceCollections to TypeHandlers
     * @return the flattened reference
     */
    private static JsonValue flattenAndTranslateReferenceEntry(JsonValue referenceProperty,
                                                               JsonValue subTarget,
                                                               String refCollection,
                                                               boolean isLinkExpanded,
                                                               Function<String, TypeHandler> typeHandlerProvider) {
        // Passes a copy because flattenReference strips _schema, _id and _rev from the target it
        // receives. subTarget itself stays intact, and its _id and _rev become the root id and
        // rev.
        JsonValue transformedTarget = typeHandlerProvider.apply(refCollection).transformObject(subTarget.copy());
        JsonValue flattenedReference = flattenReference(referenceProperty,
                                                        transformedTarget,
                                                        subTarget.get("_id").asString(),
                                                        subTarget.get("_rev").asString(),
                                                        refCollection,
                                                        isLinkExpanded);
        return transformRepoEntryToIdmEntry(flattenedReference, refCollection, isLinkExpanded, typeHandlerProvider);
    }

    /**
     * Flattens persisted representation of the reference to come to normalized form. Used for both relationshipReferences
     * and subResourceReferences, where the nested nature of the persisted reference is replaced with a common form
     *
     * @param reference reference doc retrieved from index
     * @param target reference value accessed via target alias
     * @param id id of this reference (bearerReference id)
     * @param rev rev of this reference (bearerReference rev)
     * @param refCollection resourceCollection of the reference target
     * @param isLinkExpanded whether subfields of the reference are to be returned
     * @return the flattened reference doc
     */
    private static JsonValue flattenReference(
        JsonValue reference,
        JsonValue target,
        String id,
        String rev,
        String refCollection,
        boolean isLinkExpanded
    ) {
        // The reference is copied, but the target passed in is modified below. Callers must not
        // need that target afterwards.
        JsonValue flattenedReference = reference.copy();
        // The root id and rev are replaced by the supplied bearer values. The reference's own _id
        // and _rev are kept under _refProperties.
        flattenedReference.put("_id", id);
        flattenedReference.put("_rev", rev);
        JsonValue repoProperties = reference.get("properties");
        Map<String, Object> properties = JsonValue.object();
        // With no stored properties, _refProperties holds only _id and _rev.
        if (repoProperties.isNotNull()) {
            properties.putAll(repoProperties.asMap());
        }
        properties.put("_id", reference.get("_id"));
        properties.put("_rev", reference.get("_rev"));

        // For example, collection "managed/role" and target _id "abc" give _ref "managed/role/abc"
        // with a resource id of "abc".
        ResourcePath ref = ResourcePath.resourcePath(refCollection).child(target.get("_id").asString());
        flattenedReference.put("_ref", ref.toString());
        flattenedReference.put("_refResourceCollection", refCollection);
        flattenedReference.put(RelationshipUtil.REF_RESOURCE_ID_PTR, ref.leaf());
        // The target's revision is exposed only when link-expanded.
        if (isLinkExpanded) {
            flattenedReference.put(RelationshipUtil.REFERENCE_RESOURCE_REV_PTR, target.get("_rev").asString());
        }
        flattenedReference.put("_refProperties", properties);
        // Removed before the merge so the target cannot overwrite the root _id and _rev set above,
        // and its schema name is not returned.
        target.remove("_schema");
        target.remove("_id");
        target.remove("_rev");
        // Runs last, so any other target field with the same name as a field set above overrides
        // it.
        flattenedReference.asMap().putAll(target.asMap());

        return flattenedReference;
    }

    /**
     * Determine whether the reference from which this entry is spawned is link-expanded from the provided list of field
     * pointers, whether all references are to be expanded, or if the reference-specific field has been requested
     * @param requestFields the fields requested in the original operation
     * @param referenceFieldName the name of the field of the reference in question
     * @return true if link-expanded
     */
    private static boolean isLinkExpandedReferenceField(List<JsonPointer> requestFields, String referenceFieldName) {

        // Expanded when the expand-all pointer is requested, or when any requested pointer names a
        // field directly under this reference.
        return requestFields.contains(RelationshipUtil.EXPAND_RELATIONSHIPS_ALL_PTR) ||
                requestFields.stream().anyMatch(field -> isLinkExpandedReference(field, referenceFieldName));
    }

    /**
     * Determines whether the provided fieldPointer is representative of a field on the specified reference. Useful
     * for determination of link-expansion of reference properties in queries.
     *
     * @param fieldPointer the pointer being evaluated
     * @param referenceName the name of the reference
     * @return true if pointer is full specified field on reference
     */
    static boolean isLinkExpandedReference(JsonPointer fieldPointer, String referenceName) {
        // True only when the second-to-last token is the reference name and the last token
        // differs. "/roles/_id" is true for "roles". "/roles" is false because its parent is
        // empty. "/roles/roles" is false. "/x/roles/_id" is also true, since only the immediate
        // parent is checked.
        return !fieldPointer.isEmpty()
                && !fieldPointer.leaf().equals(referenceName)
                && !fieldPointer.parent().isEmpty()
                && fieldPointer.parent().leaf().equals(referenceName);
    }

    /**
     * Translates the repo structure of the relationship entry to IDM friendly form
     *
     *  - remove repo only fields
     *  - strip out reference properties of the referred-to resourceCollection
     */
    private static JsonValue transformRepoEntryToIdmEntry(JsonValue entry,
                                                          String referredToResourceCollection,
                                                          boolean isLinkExpanded,
                                                          Function<String, TypeHandler> typeHandlerProvider) {
        // Copies first, so the entry passed in is not changed by the removals below.
        JsonValue repoRelationshipEntry = entry.copy();
        repoRelationshipEntry = removeReferenceRepoFields(repoRelationshipEntry, isLinkExpanded);
        // Drops the referred-to collection's own reference properties so nested relationships are
        // not returned inside a reference.
        stripOutReferenceProperties(repoRelationshipEntry, typeHandlerProvider.apply(referredToResourceCollection));
        return repoRelationshipEntry;
    }

    /**
     * Evaluates reference values to determine if they are accepted by the object's privilege filter.
     *
     * @param context                 the invocation context
     * @param referredToResourceCollection      the targeted resourceCollection
     * @return a predicate that is true if the resource is accepted
     */
    @VisibleForTesting
    static Predicate<JsonValue> referenceAcceptedByFilterIfNecessary(
            Context context,
            String referredToResourceCollection
    ) {
        // The combined filter is looked up once, when the predicate is built, and reused for every
        // value it tests.
        QueryFilter<JsonPointer> filter = PrivilegeContext
                .getCombinedPrivilegeFiltersByPath(context, referredToResourceCollection);
        return reference -> {
            // Constant filters are decided without visiting the value: always-true accepts
            // everything and always-false rejects everything.
            if (QueryFilter.alwaysTrue().equals(filter) || QueryFilter.alwaysFalse().equals(filter)) {
                return QueryFilter.alwaysTrue().equals(filter);
            } else {
                // Any other filter is evaluated against the reference's JSON content.
                return filter.accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), reference);
            }

        };
    }

    /**
     * Strips the representative fields of the flattened JsonValue returned from the relationship table which are not to
     * be included in reference values
     *
     * @param referenceContent -- response content
     * @param isLinkExpanded   -- whether contents of the reference are link-expanded
     * @return response content pruned of repo-only reference fields
     */
    private static JsonValue removeReferenceRepoFields(JsonValue referenceContent, boolean isLinkExpanded) {
        // Works on a copy, so the caller's entry keeps its relationship-table columns.
        JsonValue referenceWithRepoFieldsRemoved = referenceContent.copy();

        // These are relationship-table columns plus the stored properties, which are already
        // mirrored in _refProperties.
        referenceWithRepoFieldsRemoved.remove("firstResourceCollection");
        referenceWithRepoFieldsRemoved.remove("firstResourceId");
        referenceWithRepoFieldsRemoved.remove("firstPropertyName");
        referenceWithRepoFieldsRemoved.remove("secondResourceCollection");
        referenceWithRepoFieldsRemoved.remove("secondResourceId");
        referenceWithRepoFieldsRemoved.remove("secondPropertyName");
        referenceWithRepoFieldsRemoved.remove("properties");
        // The bearer id and rev survive only for link-expanded references.
        if (!isLinkExpanded) {
            // remove bearer id and rev
            referenceWithRepoFieldsRemoved.remove("_id");
            referenceWithRepoFieldsRemoved.remove("_rev");
        }
        // Always removed, link-expanded or not.
        referenceWithRepoFieldsRemoved.remove("_target");
        return referenceWithRepoFieldsRemoved;
    }

    /**
     * Some properties possess values that are in fact references to their reference properties by nature,
     * they should be stripped if present
     *
     * @param referenceTypeHandler the object type being fetched
     * @param entry the entry being adjusted
     */
    static void stripOutReferenceProperties(JsonValue entry, TypeHandler referenceTypeHandler) {
        // Mutates the entry in place. Names not present are ignored.
        for (ReferenceProperty property : referenceTypeHandler.getReferenceProperties().values()) {
            if (entry.isDefined(property.name)) {
                entry.remove(property.name);
            }
        }
    }
}
