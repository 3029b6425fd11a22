/*
 * Trims a JSON resource down to the fields a caller may see. It uses the schema registered for the
 * resource path, the requested field pointers and, for external requests, the privileges in the
 * request context. filter walks the top-level fields, and processField sends maps and lists on to
 * processMapField and processCollectionField, which descend one level and load the referenced
 * resource's schema for relationship fields. Each field or child must pass isIncluded, which
 * combines the four shared predicates. A ViewableAttributes built once per call, before any field
 * is processed, carries the privilege-derived attribute names down to DoesPrivilegeMatch.
 */
package org.braledex.openidm.schema.contentfilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.JsonValueFunctions;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.services.context.Context;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = ContentFilteringSupport.NAME, service = ContentFilteringSupport.class)
public class ContentFilteringSupport {
    static final String NAME = "org.braledex.openidm.contentfilteringsupport";
    private static final Logger logger = LoggerFactory.getLogger(ContentFilteringSupport.class);

    /**
     * The predicate objects hold no state, so one instance of each is shared by every call.
     */
    private static final DoesFilterMatch DOES_FILTER_MATCH = new DoesFilterMatch();
    private static final ShouldReturnByDefault SHOULD_RETURN_BY_DEFAULT = new ShouldReturnByDefault();
    private static final ShouldReturnPrivate SHOULD_RETURN_PRIVATE = new ShouldReturnPrivate();
    private static final DoesPrivilegeMatch DOES_PRIVILEGE_MATCH = new DoesPrivilegeMatch();

    private final SchemaService schemaService;

    @Activate
    public ContentFilteringSupport(@Reference SchemaService schemaService) {
        this.schemaService = schemaService;
    }

    /**
     * Returns a new object holding only the top-level fields that pass filtering, keyed by leaf
     * name. A field missing from the schema counts as not private, returned by default and not a
     * relationship. An empty filters collection means every field, because augmentFilters turns it
     * into the FIELD_ALL wildcard.
     */
    public JsonValue filter(Context context, ResourcePath resourcePath, JsonValue objectToFilter, Collection<JsonPointer> filters) {
        Map<JsonPointer, SchemaField> schemaFields = schemaService.getSchema(resourcePath)
                .map(Schema::getFields)
                .orElse(Collections.emptyMap());
        // LinkedHashMap keeps the output in the input object's field order.
        Map<String, Object> result = new LinkedHashMap<>();

        boolean isExternal = ContextUtil.isExternal(context);

        // Without a PrivilegeContext no privilege restriction applies, because viewableAttributes
        // then leaves privilegesPresent false.
        PrivilegeContext privilegeContext = context.as(PrivilegeContext.class).orElse(null);

        ViewableAttributes viewableAttributes = viewableAttributes(privilegeContext, objectToFilter, schemaFields, isExternal);
        Collection<JsonPointer> augmentedFilters = augmentFilters(filters);

        // Only the top level is iterated here; processMapField and processCollectionField handle
        // one level below it.
        for (JsonValue field : objectToFilter) {
            JsonPointer fieldPointer = field.getPointer();
            SchemaField schemaField = schemaFields.get(fieldPointer);
            processField(isExternal, field, schemaField, augmentedFilters, viewableAttributes)
                    .ifPresent(value -> result.put(fieldPointer.leaf(), value.getObject()));
        }

        return JsonValue.json(result);
    }

    /**
     * Works on a copy, so the caller's collection is not changed. With no filters it returns only
     * the FIELD_ALL wildcard, so isIncluded always has at least one filter to try.
     */
    private Collection<JsonPointer> augmentFilters(Collection<JsonPointer> filters) {
        List<JsonPointer> filtersToUse = new ArrayList<>(filters);
        if (filtersToUse.isEmpty()) {
            return Collections.singletonList(SchemaField.FIELD_ALL);
        }

        String isRelationshipLeaf = SchemaField.FIELD_ALL_RELATIONSHIPS.leaf();
        // a filter reaching into the relationship wildcard also needs the wildcard itself
        final boolean isStarRefIncluded = filtersToUse.stream()
                .filter(filter -> filter.size() > 1)
                .anyMatch(filter -> filter.get(0).equals(isRelationshipLeaf));
        // The contains check keeps the wildcard from being added twice when the caller already
        // listed it.
        if (isStarRefIncluded && !filtersToUse.contains(SchemaField.FIELD_ALL_RELATIONSHIPS)) {
            filtersToUse.add(SchemaField.FIELD_ALL_RELATIONSHIPS);
        }
        return filtersToUse;
    }

    /**
     * Returns the field when isIncluded accepts it: scalars as they are, maps and lists as
     * filtered copies. Otherwise it returns empty, and filter drops the key.
     */
    private Optional<JsonValue> processField(boolean isConnectionExternal, JsonValue field,
                                             SchemaField schemaField, Collection<JsonPointer> filters,
                                             ViewableAttributes viewableAttributes) {
        logger.trace("Processing field: {}, pointer: {}", field, field.getPointer());

        final boolean isSchemaRelationship = schemaField != null && schemaField.isRelationship();
        // A field with no schema entry counts as returned by default, so unknown fields appear
        // under the FIELD_ALL wildcard.
        final boolean isSchemaReturnedByDefault = schemaField == null || schemaField.isReturnedByDefault();
        final boolean isSchemaPrivate = schemaField != null && schemaField.isPrivate();

        if (isIncluded(isConnectionExternal, field, isSchemaRelationship, isSchemaReturnedByDefault,
                isSchemaPrivate, filters, viewableAttributes)) {
            if (field.isMap()) {
                return processMapField(isConnectionExternal, field, schemaField, filters, viewableAttributes);
            } else if (field.isCollection()) {
                return processCollectionField(isConnectionExternal, field, schemaField, filters, viewableAttributes);
            } else {
                logger.trace("Adding: {}", field);
                return Optional.of(field);
            }
        }

        logger.trace("Skipping: {}", field);
        return Optional.empty();
    }

    /**
     * Filters the direct children of one map value and always returns a present result, possibly
     * an empty map, so the parent key stays even when every child is dropped. Children are copied
     * as they are, without further descent.
     */
    private Optional<JsonValue> processMapField(boolean isConnectionExternal, JsonValue field,
                                                SchemaField schemaField, Collection<JsonPointer> filters,
                                                ViewableAttributes viewableAttributes) {
        logger.trace("Processing map field: {}", field);
        // Only relationship maps get per-child schema, looked up from the resource path in the
        // map's _ref entry. Plain maps use an empty schema, so every child counts as not private
        // and returned by default.
        Map<JsonPointer, SchemaField> schemaFields =
                schemaField != null && schemaField.isRelationship()
                ? schemaService.getSchema(field.get("_ref").as(JsonValueFunctions.resourcePath()))
                    .map(Schema::getFields)
                    .orElse(Collections.emptyMap())
                : Collections.emptyMap();
        Map<String, Object> result = new LinkedHashMap<>();
        for (JsonValue element : field) {
            SchemaField subSchemaField = schemaFields.get(element.getPointer().relativePointer(1));

            // The relationship flag comes from the parent field, so every child of a relationship
            // map is matched under DoesFilterMatch's relationship rules, including the
            // reserved-token pass and the relationship wildcard.
            final boolean isSchemaRelationship = schemaField != null && schemaField.isRelationship();
            final boolean isSchemaReturnedByDefault = subSchemaField == null
                    || subSchemaField.isReturnedByDefault();
            final boolean isSchemaPrivate = subSchemaField != null && subSchemaField.isPrivate();

            if (isIncluded(isConnectionExternal, element, isSchemaRelationship,
                    isSchemaReturnedByDefault, isSchemaPrivate, filters, viewableAttributes)) {
                result.put(element.getPointer().leaf(), element.getObject());
            }
        }
        return Optional.of(JsonValue.json(result));
    }

    /**
     * Plain lists are returned unchanged, without their elements being examined. In a relationship
     * list each element is filtered as a map against the referenced resource's schema. Because
     * processMapField always yields a value, the output keeps one entry per input element.
     */
    private Optional<JsonValue> processCollectionField(boolean isConnectionExternal, JsonValue field,
                                                       SchemaField schemaField, Collection<JsonPointer> filters,
                                                       ViewableAttributes viewableAttributes) {
        logger.trace("Processing collection field: {}", field);
        final boolean isSchemaRelationship = schemaField != null && schemaField.isRelationship();
        if (!isSchemaRelationship) {
            return Optional.ofNullable(field);
        } else {
            List<Object> out = new ArrayList<>(field.size());
            for (JsonValue element : field) {
                Optional<JsonValue> processedMapField = processMapField(isConnectionExternal, element,
                        schemaField, filters, viewableAttributes);
                if (processedMapField.isPresent()) {
                    out.add(processedMapField.get().getObject());
                }
            }
            return Optional.of(JsonValue.json(out));
        }
    }

    /**
     * The private and privilege checks reject a field before any filter is tried. After that, one
     * filter that both matches the pointer and passes the default-return check is enough. Example:
     * filters [/name] and a private /name field on an external connection give false, even though
     * the filter matches.
     */
    private boolean isIncluded(boolean isConnectionExternal, JsonValue field, boolean isSchemaRelationship,
                               boolean isSchemaReturnedByDefault, boolean isSchemaPrivate,
                               Collection<JsonPointer> filters, ViewableAttributes viewableAttributes) {
        JsonPointer fieldPointer = field.getPointer();
        if (!SHOULD_RETURN_PRIVATE.test(isSchemaPrivate, isConnectionExternal)
                || !DOES_PRIVILEGE_MATCH.test(fieldPointer, viewableAttributes)) {
            return false;
        }
        for (JsonPointer filter : filters) {
            if (DOES_FILTER_MATCH.test(filter, fieldPointer, isSchemaRelationship)
                    && SHOULD_RETURN_BY_DEFAULT.test(filter, isSchemaReturnedByDefault)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Privileges are collected only for external requests whose context has at least one matching
     * privilege. In every other case privilegesPresent stays false, and DoesPrivilegeMatch then
     * allows every field.
     */
    private ViewableAttributes viewableAttributes(PrivilegeContext privilegeContext,
                                                  JsonValue object, Map<JsonPointer, SchemaField> fields,
                                                  boolean isExternal) {
        ViewableAttributes viewableAttributes = new ViewableAttributes();

        if (isExternal && privilegeContext != null
                && privilegeContext.getListOfMatchingPrivileges().size() != 0) {
                viewableAttributes.setPrivilegesPresent(true);
                collectedOriginViewableAttributes(privilegeContext, object, viewableAttributes);
                collectExpandedViewableAttributes(privilegeContext, object, viewableAttributes, fields);
        }

        return viewableAttributes;
    }

    private void collectedOriginViewableAttributes(PrivilegeContext privilegeContext, JsonValue originObject,
                                                   ViewableAttributes viewableAttributes) {
        // An object carrying _refResourceCollection takes its attributes from the
        // attribute-and-filter entries for that collection. Any other object takes the accessFlags
        // attributes of each matching privilege whose filter accepts it.
        if (originObject.get("_refResourceCollection").isNotNull()) {
            String resourceCollection = originObject.get("_refResourceCollection").asString();
            viewableAttributes.addOriginResourceAttributes(
                    collectViewableRelationshipAttributes(privilegeContext, resourceCollection, originObject));
        } else {
            for (JsonValue privilege : privilegeContext.getListOfMatchingPrivileges()) {
                if (isFilterAccepted(privilegeContext, privilege, originObject)) {
                    viewableAttributes.addOriginResourceAttributes(collectAccessFlagAttributes(privilege));
                }
            }
        }
    }

    /**
     * A missing accessFlags yields an empty set, and flags without an attribute, or with a null
     * one, are skipped.
     */
    private Set<String> collectAccessFlagAttributes(JsonValue privilege) {
        return privilege.get("accessFlags").defaultTo(JsonValue.array()).stream()
                .filter(flag -> flag.isDefined("attribute") && flag.get("attribute").isNotNull())
                .map(flag -> flag.get("attribute").asString())
                .collect(Collectors.toSet());
    }

    /**
     * Records the attributes allowed on each relationship value, keyed by that value's pointer, so
     * DoesPrivilegeMatch checks children of relationships apart from top-level fields. Example: a
     * two-element relationship list at /roles gives the keys /roles/0 and /roles/1.
     */
    private void collectExpandedViewableAttributes(PrivilegeContext privilegeContext,
                                                   JsonValue originObject,
                                                   ViewableAttributes viewableAttributes,
                                                   Map<JsonPointer, SchemaField> fields) {
        for (JsonValue attribute : relationshipObjectAttributes(originObject, fields)) {
            // A value without _refResourceCollection is looked up under an empty collection name
            // rather than skipped.
            String attributeResourceCollection = attribute.get("_refResourceCollection").defaultTo("").asString();
            viewableAttributes.addExpandedFieldAttributes(attribute.getPointer(),
                    collectViewableRelationshipAttributes(privilegeContext,
                            attributeResourceCollection, attribute));
        }
    }

    /**
     * Unions the collectedAttributes lists of each entry for the collection whose filter accepts
     * the object. If no entry is accepted the set is empty, which hides every non-reserved child.
     */
    private Set<String> collectViewableRelationshipAttributes(PrivilegeContext privilegeContext,
                                                              String resourceCollection,
                                                              JsonValue object) {
        Set<String> collectedAttributes = new HashSet<>();
        for (JsonValue filterData : privilegeContext.getListOfAttributesAndFilters(resourceCollection)) {
            if (isFilterAccepted(privilegeContext, filterData, object)) {
                collectedAttributes.addAll(filterData.get("collectedAttributes").asList(String.class));
            }
        }
        return collectedAttributes;
    }

    /**
     * An absent filter string defaults to empty before parsing. When the privilege context returns
     * null for it, the entry is accepted without testing the object.
     */
    private boolean isFilterAccepted(PrivilegeContext privilegeContext, JsonValue privilegeData,
                                     JsonValue object) {
        return Optional.ofNullable(privilegeContext.getParsedQueryFilter(privilegeData.get("filter")
                .defaultTo("").asString()))
                .map(filter -> filter.accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), object))
                .orElse(true);
    }

    /**
     * Returns the top-level values whose schema marks them as relationships, with lists flattened
     * into their elements. Fields absent from the schema are left out.
     */
    private List<JsonValue> relationshipObjectAttributes(JsonValue originObject, Map<JsonPointer, SchemaField> fields) {
        List<JsonValue> objectsToFilter = new ArrayList<>();
        for (JsonValue attribute : originObject) {
            boolean isRelationship = Optional.ofNullable(fields.get(attribute.getPointer())).map(SchemaField::isRelationship).orElse(false);
            if (isRelationship) {
                if (attribute.isCollection()) {
                    objectsToFilter.addAll(attribute.stream().collect(Collectors.toList()));
                } else {
                    objectsToFilter.add(attribute);
                }
            }
        }
        return objectsToFilter;
    }

    /**
     * Holds the privilege-derived attribute names for one call; viewableAttributes fills it and
     * DoesPrivilegeMatch reads it.
     */
    static class ViewableAttributes {
        private boolean privilegesPresent = false;
        /**
         * Top-level field names visible on the object itself.
         */
        private Set<String> originResourceAttributes = new HashSet<>();
        /**
         * Allowed child names for each relationship value. A later put for the same pointer
         * replaces the earlier set.
         */
        private Map<JsonPointer, Set<String>> expandedFieldAttributes = new HashMap<>();

        boolean isPrivilegesPresent() {
            return privilegesPresent;
        }

        void setPrivilegesPresent(boolean privilegesPresent) {
            this.privilegesPresent = privilegesPresent;
        }

        void addOriginResourceAttributes(Set<String> attributes) {
            this.originResourceAttributes.addAll(attributes);
        }

        Set<String> getOriginResourceAttributes() {
            return originResourceAttributes;
        }

        void addExpandedFieldAttributes(JsonPointer fieldPointer, Set<String> attributes) {
            this.expandedFieldAttributes.put(fieldPointer, attributes);
        }

        Map<JsonPointer, Set<String>> getExpandedFieldAttributes() {
            return expandedFieldAttributes;
        }
    }
}
