package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.openidm.repo.opendj.impl.ReferenceUtils.SCHEMA_PTR;
import static org.braledex.openidm.repo.opendj.impl.ReferenceUtils.TARGET_PTR;
import static org.braledex.openidm.util.RelationshipUtil.ALL_FIELDS_PTR;
import static org.braledex.openidm.util.RelationshipUtil.EDGE_FIELDS;
import static org.braledex.openidm.util.RelationshipUtil.EDGE_REF_FIELDS;
import static org.braledex.openidm.util.RelationshipUtil.EXPAND_RELATIONSHIPS_ALL_PTR;
import static org.braledex.openidm.util.RelationshipUtil.FIELD_CONTENT_ID_PTR;
import static org.braledex.openidm.util.RelationshipUtil.FIELD_CONTENT_REVISION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REFERENCE_RESOURCE_REV_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_RESOURCE_ID_PTR;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * This bridge class implements the subset of needed transformations
 * of the {@link org.braledex.json.resource.Requests} on the reference resource to valid ones
 * on the related main repository resource(s).
 */
final class SpecReferenceFieldsTransformations {

    private SpecReferenceFieldsTransformations() {
    }

    private static final JsonPointer TARGET_ID_PTR = TARGET_PTR.concat(FIELD_CONTENT_ID_PTR);
    private static final JsonPointer TARGET_REV_PTR = TARGET_PTR.concat(FIELD_CONTENT_REVISION_PTR);
    private static final JsonPointer TARGET_SCHEMA_PTR = TARGET_PTR.concat(SCHEMA_PTR);

    private static final UnaryOperator<JsonPointer> FIELD_TARGET_ID_PTR = (JsonPointer field) -> field.concat(TARGET_ID_PTR);
    private static final UnaryOperator<JsonPointer> FIELD_TARGET_REV_PTR = (JsonPointer field) -> field.concat(TARGET_REV_PTR);
    private static final UnaryOperator<JsonPointer> FIELD_TARGET_SCHEMA_PTR = field -> field.concat(TARGET_SCHEMA_PTR);
    /**
     * Alters the reference fields by a proper {@link JsonPointer} prefixing on two-levels
     * (with considering current names of fields, for example a <code>fullobject</code> field).
     * Behaves in a different way depending on the given fields and current linked managed resource with current reference resource.
     * Also not only prefixes the given reference fields using a logic of <code>fullobject</code> given reference resource contains it but
     * also uses an appropriate scopes to expand a query excepted reference fields to a concrete resources.
     * If privileged filters are not empty and some authorized additional reference fields occur they are added to expected eventually.
     *
     * @return a set of expected altered fields from given ones,
     * which potentially contain actual prefixed fields for manipulating with a document
     */
    static Set<JsonPointer> prefixReferenceFields(Context context, List<JsonPointer> requestFields, TypeHandler referenceHandler,
        Function<String, TypeHandler> typeHandlerProvider) {
        // Wildcard, empty and link-level fields (_refResourceId, _refResourceRev,
        // _refResourceCollection, _ref) are dropped here because they have no per-field path on
        // the target document; the target id, revision, schema and the wildcard are always added
        // back at the end instead.
        final Set<JsonPointer> referenceFields = requestFields.stream()
            .filter(field -> !field.isEmpty() && !field.equals(ALL_FIELDS_PTR)
                && !field.equals(REF_RESOURCE_ID_PTR) && !field.equals(REFERENCE_RESOURCE_REV_PTR)
                && !field.equals(REF_RESOURCE_COLLECTION_PTR) && !field.equals(REF_PTR))
            .map(mapReferenceRequestField(context, referenceHandler, typeHandlerProvider))
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());

        final QueryFilter<JsonPointer> privilegeFilter = PrivilegeContext
            .getCombinedPrivilegeFiltersByPath(context, referenceHandler.getRepoResource());
        // A request counts as "all fields" either through the wildcard or through a single empty
        // pointer; a non-trivial privilege filter also forces every non-reference property to be
        // read, so the filter can be evaluated against the loaded values.
        if (requestAllFieldsOfReferenceVertex(requestFields)
            || !QueryFilter.alwaysTrue().equals(privilegeFilter)) {
            referenceFields.addAll(referenceAll(referenceHandler));
        }

        // These four pointers are added unconditionally, so the result is never empty, even for an
        // empty request list.
        referenceFields.add(TARGET_ID_PTR);
        referenceFields.add(TARGET_REV_PTR);
        referenceFields.add(TARGET_SCHEMA_PTR);
        referenceFields.add(ALL_FIELDS_PTR);
        return referenceFields;
    }

    private static boolean requestAllFieldsOfReferenceVertex(List<JsonPointer> requestFields) {
        // Only a list holding exactly one empty pointer counts; an empty pointer among other
        // fields does not select everything.
        return requestFields.contains(ALL_FIELDS_PTR) || requestFields.size() == 1 && requestFields.get(0).isEmpty();
    }

    private static Function<JsonPointer, List<JsonPointer>> mapReferenceRequestField(Context context,
        TypeHandler referenceHandler, Function<String, TypeHandler> typeHandlerProvider) {
        final Map<String, ReferenceProperty> referenceProperties = referenceHandler.getReferenceProperties();
        return field -> {
            // Both the data store explicit properties and the edge fields are checked on the first
            // segment only, so a nested pointer such as /prop/sub is kept unchanged when /prop is
            // explicit.
            if (referenceHandler.getDsExplicitProperties().contains(field.get(0))
                || EDGE_FIELDS.contains(field.head(1))) {
                // explicit data store properties and edge fields are kept as they are
                return Collections.singletonList(field);
            } else {
                final String fieldName = field.get(0);
                if (referenceProperties.containsKey(fieldName)) {
                    // A trailing "*" segment on a relationship field marks it as link-expanded,
                    // which pulls in all target properties of the related collection.
                    return referenceRelationshipField(context, fieldName, field.leaf().equals("*"), referenceProperties, typeHandlerProvider);
                } else if (field.equals(JsonPointer.ptr("*_ref")) || field.equals(EXPAND_RELATIONSHIPS_ALL_PTR)) {
                    return referenceAllRelationshipFields(context, field.equals(EXPAND_RELATIONSHIPS_ALL_PTR),
                        referenceProperties, typeHandlerProvider);
                } else {
                    // Any other field is prefixed with the handler's own path for that name under
                    // the target, for example /_target/<handler path>/name for a field /name.
                    return Collections
                        .singletonList(referenceHandler.fieldHandler(fieldName).apply(TARGET_PTR).concat(field));
                }
            }
        };
    }

    /**
     *  Prefixes a given reference <code>fieldName</code> which has {@link ReferenceProperty} type with a proper {@link JsonPointer}
     *  to a value(s) of the field.
     *  Also uses an appropriate scopes to expand a query excepted reference fields to a concrete resources.
     */
    static List<JsonPointer> prefixReferenceField(Context context, boolean isLinkExpanded,
        String fieldName, ReferenceProperty referenceFieldProperty, Function<String, TypeHandler> typeHandlerProvider) {
        final List<JsonPointer> referenceFields = new ArrayList<>();
        // The pointer is built from the name alone, so a nested request such as /manager/x is
        // reduced to the whole /manager relationship.
        final JsonPointer fieldPointer = TARGET_PTR.concat(JsonPointer.ptr(fieldName));
        // Populate actual reference fields on target level.
        referenceFields.add(FIELD_TARGET_ID_PTR.apply(fieldPointer));
        referenceFields.add(FIELD_TARGET_REV_PTR.apply(fieldPointer));
        referenceFields.add(FIELD_TARGET_SCHEMA_PTR.apply(fieldPointer));
        referenceFields.add(fieldPointer.concat(ALL_FIELDS_PTR));
        final String resourceCollection = referenceFieldProperty.getResourceCollection();
        // * Filter for reading properties within query.
        // Additional possible configured non-reference vertex properties of the related managed resource.
        final QueryFilter<JsonPointer> privilegeFilter = PrivilegeContext
            .getCombinedPrivilegeFiltersByPath(context, resourceCollection);
        // Expansion or a non-trivial privilege filter on the related collection both require its
        // non-reference properties, the latter so the filter can be applied to them.
        if (isLinkExpanded || !privilegeFilter.equals(QueryFilter.alwaysTrue())) {
            referenceFields.addAll(referenceFieldAll(fieldPointer, typeHandlerProvider.apply(resourceCollection)));
        }
        return referenceFields;
    }

    /**
     * Prepares already known sort keys corresponding to some native filter of {@link org.braledex.json.resource.Query} filter
     * during the transformation to <code>ZQuery</code>.
     * Mostly operates with associated reference properties.
     */
    static List<SortKey> prefixReferenceSortKeys(List<SortKey> sortKeys, TypeHandler referenceHandler) {
        // Sort keys with an empty field are dropped, and so are edge reference fields other than
        // _refResourceId and _refResourceRev.
        return sortKeys
            .stream()
            .filter(sortKey -> !sortKey.getField().isEmpty())
            .filter(sortKey -> {
                // Skip the field for done work on conditional filters
                // hence `_refResourceCollection` and `_refProperties` are not supported on data store related fields
                final String fieldName = sortKey.getField().get(0);
                if (EDGE_REF_FIELDS.contains(fieldName)) {
                    return fieldName.equals("_refResourceId") || fieldName.equals("_refResourceRev");
                }
                return true;
            })
            .map(mapReferenceSortKey(referenceHandler))
            .collect(Collectors.toList());
    }

    private static Function<SortKey, SortKey> mapReferenceSortKey(TypeHandler referenceHandler) {
        return sortKey -> {
            final JsonPointer sortKeyField = sortKey.getField();
            final String fieldName = sortKeyField.get(0);
            // Only _refResourceId and _refResourceRev can reach the switch after filtering; the
            // default branch keeps any other value unchanged.
            if (EDGE_REF_FIELDS.contains(fieldName)) {
                switch (fieldName) {
                case "_refResourceId":
                    return prefixSortKeyByOrder(sortKey, TARGET_ID_PTR);
                case "_refResourceRev":
                    return prefixSortKeyByOrder(sortKey, TARGET_REV_PTR);
                default:
                    return sortKey;
                }
            } else if (!referenceHandler.getDsExplicitProperties().contains(fieldName)
                && !EDGE_FIELDS.contains(sortKeyField.head(1))) {
                return prefixSortKeyByOrder(sortKey, referenceHandler.fieldHandler(fieldName).apply(TARGET_PTR)
                    .concat(sortKeyField));
            } else {
                return sortKey;
            }
        };
    }

    /**
     * A new key is created, but the original direction is kept, so prefixing never changes the
     * sort order.
     */
    private static SortKey prefixSortKeyByOrder(SortKey sortKey, JsonPointer prefixedSortKey) {
        return sortKey.isAscendingOrder() ? SortKey.ascendingOrder(prefixedSortKey)
            : SortKey.descendingOrder(prefixedSortKey);
    }

    static List<JsonPointer> populateFieldsForRelationshipRequest(Context context,
        RelationshipSchemaContext relationshipSchemaContext, Map<String, ReferenceProperty> referenceProperties, Function<String, TypeHandler> typeHandlerProvider) {
        List<JsonPointer> fields = new ArrayList<>();

        // A requested name with no matching reference property yields null here, and that null is
        // turned into no fields below.
        for (String field : relationshipSchemaContext.getRequestedFieldNames()) {
            fields.addAll(
                getLinkExpandedReferenceFields(context, referenceProperties.get(field),
                    relationshipSchemaContext, typeHandlerProvider)
            );
        }

        return fields;
    }

    /**
     * @return List of requested JsonPointer fields representing a managed relationship, excluding internal relationship fields.
     */
    private static List<JsonPointer> getLinkExpandedReferenceFields(Context context, ReferenceProperty referenceProperty,
        RelationshipSchemaContext relationshipSchemaContext, Function<String, TypeHandler> typeHandlerProvider) {
        List<JsonPointer> fields = new ArrayList<>();

        if (referenceProperty == null) {
            return fields;
        }

        final String resourceCollection = referenceProperty.getResourceCollection();
        // Unlike prefixReferenceField, the pointer has no leading target prefix, since in a
        // relationship request the property sits at the top level.
        final JsonPointer field = JsonPointer.ptr(referenceProperty.name);

        // Filter for reading properties within query.
        // Additional possible configured non-reference vertex properties of the related managed resource.
        final QueryFilter<JsonPointer> privFilter = PrivilegeContext.getCombinedPrivilegeFiltersByPath(context, resourceCollection);

        // Expanded fields are added before the id, revision, schema and wildcard pointers, so
        // callers see them first in the list.
        if (relationshipSchemaContext.isLinkExpanded(referenceProperty.name) || !privFilter.equals(QueryFilter.alwaysTrue())) {
            fields.addAll(referenceFieldAll(field, typeHandlerProvider.apply(resourceCollection)));
        }

        fields.add(FIELD_TARGET_ID_PTR.apply(field));
        fields.add(FIELD_TARGET_REV_PTR.apply(field));
        fields.add(FIELD_TARGET_SCHEMA_PTR.apply(field));

        fields.add(field.concat(ALL_FIELDS_PTR));
        return fields;
    }

    /**
     * Alters given {@link JsonPointer} target fields to fields of {@link ReferenceProperty}
     * for populating by some {@link ReferenceProperty} by the related reference resource's {@link TypeHandler}.
     * Actually it returns a set of aliases containing <code>_target</code> field pointer prefix around the current type handler reference vertex.
     * @return set of altered JsonPointer fields prepared to populate a {@link ReferenceProperty} value(s) to the user
     */
    static Set<JsonPointer> referenceFieldAll(JsonPointer field, TypeHandler referenceHandler) {
        // The non-reference properties of the related handler are placed beneath field/_target,
        // for example /manager/_target/name.
        final Set<JsonPointer> referenceAllFields = referenceHandler.getNonReferenceProperties()
            .stream()
            .map(nonReferenceProperty -> field.concat(TARGET_PTR).child(nonReferenceProperty))
            .collect(Collectors.toSet());
        // When the handler stores its target under a "fullobject" field, the whole object is
        // requested through a wildcard below it as well.
        final JsonPointer targetPointer = referenceHandler.fieldHandler("_target").apply(TARGET_PTR);
        if (targetPointer.leaf().equals("fullobject")) {
            referenceAllFields.add(field.concat(targetPointer).concat(ALL_FIELDS_PTR));
        }
        return referenceAllFields;
    }

    /**
     * @return all fields (of the concrete target handler) which are considered being non reference vertex naives
     */
    private static Set<JsonPointer> referenceAll(TypeHandler referenceHandler) {
        // Same as referenceFieldAll, but rooted at the target itself and not under a relationship
        // field.
        final Set<JsonPointer> referenceAllFields = referenceHandler.getNonReferenceProperties()
            .stream()
            .map(TARGET_PTR::child)
            .collect(Collectors.toSet());
        final JsonPointer targetPointer = referenceHandler.fieldHandler("_target").apply(TARGET_PTR);
        // add a target object if it exists
        if (targetPointer.leaf().equals("fullobject")) {
            referenceAllFields.add(targetPointer.concat(ALL_FIELDS_PTR));
        }
        return referenceAllFields;
    }

    private static List<JsonPointer> referenceRelationshipField(Context context, String fieldName, boolean linkExpanded,
        Map<String, ReferenceProperty> referenceProperties, Function<String, TypeHandler> typeHandlerProvider) {
        return prefixReferenceField(context, linkExpanded, fieldName, referenceProperties.get(fieldName),typeHandlerProvider);
    }

    private static List<JsonPointer> referenceAllRelationshipFields(Context context, boolean linkExpanded,
        Map<String, ReferenceProperty> referenceProperties, Function<String, TypeHandler> typeHandlerProvider) {
        List<JsonPointer> fields = new ArrayList<>();
        // The expand flag applies to every relationship property alike; an empty property map
        // gives an empty list.
        for (Map.Entry<String, ReferenceProperty> referenceEntry : referenceProperties.entrySet()) {
            fields.addAll(prefixReferenceField(context, linkExpanded, referenceEntry.getKey(), referenceEntry.getValue(),
                typeHandlerProvider));
        }
        return fields;
    }
}
