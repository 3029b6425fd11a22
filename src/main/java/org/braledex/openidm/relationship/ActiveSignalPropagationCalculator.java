/*
 * Decides whether a signal reaching an object should travel on across an edge to the object the
 * edge references. The edge state supplies the target collection and the target's relationship
 * field, and three checks run in turn, stopping at the first that holds. The first two checks read
 * notifyRelationships from the schemas returned by the injected SchemaService. The third checks
 * the target's relationship-derived virtual property query configs, using one of three matching
 * strategies picked by the shape of each config's referencedObjectFields. Wherever a schema or
 * field lookup comes back empty, that check counts as false.
 */
package org.braledex.openidm.relationship;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Determines whether a signal should be propagated across an edge to the referenced object. A signal is propagated
 * when the relationship field in the target collection notifies relationships, when a changed non-relationship
 * field of the signalling object notifies relationships, or when the target collection hosts a relationship-derived
 * virtual property whose query depends on the signal path and the changed fields.
 */
@Component(
    name = ActiveSignalPropagationCalculator.NAME,
    service = SignalPropagationCalculator.class)
public class ActiveSignalPropagationCalculator implements SignalPropagationCalculator {

    public static final String NAME = "org.braledex.openidm.relationship.SignalPropagationCalculator";

    /**
     * Joins the names in a referencedRelationshipFields list into one path; for example
     * ["manager", "roles"] becomes "manager/roles".
     */
    private static final String FW_SLASH = "/";

    /**
     * Picks the wildcard strategy only when referencedObjectFields holds exactly this one entry; a
     * "*" alongside other names is handled as the specified case.
     */
    private static final String WILDCARD = "*";

    /**
     * Strategy contract: given the propagator's changed fields, the target's relationship field,
     * the query's relationship paths and its referencedObjectFields, says whether the virtual
     * property depends on this signal.
     */
    private interface RelationshipFieldsMatcher {

        boolean rdvpDerivedFromSignalPath(
                Set<JsonPointer> changedFieldsCurrentPropagator,
                JsonPointer relationshipFieldInTarget,
                List<ResourcePath> rdvpRelationshipPaths,
                List<String> rdvpReferencedObjectFields
        );
    }

    @VisibleForTesting
    enum ReferencedObjectFieldsType implements RelationshipFieldsMatcher {

        /**
         * Any change in the propagator counts, so the direct branch only needs a relationship path
         * equal to the target's field.
         */
        wildcard {
            @Override
            public boolean rdvpDerivedFromSignalPath(
                    Set<JsonPointer> changedFieldsCurrentPropagator,
                    JsonPointer relationshipFieldInTarget,
                    List<ResourcePath> rdvpRelationshipPaths,
                    List<String> rdvpReferencedObjectFields
            ) {
                return propagatorDirectlyReferencedByTargetRdvp(
                        changedFieldsCurrentPropagator,
                        relationshipFieldInTarget,
                        rdvpRelationshipPaths,
                        rdvpReferencedObjectFields,
                        (x, y) -> true
                );
            }
        },

        /**
         * Uses only the prefix check; with no referenced object fields listed, the direct branch
         * is not tried.
         */
        empty {
            @Override
            public boolean rdvpDerivedFromSignalPath(
                    Set<JsonPointer> changedFieldsCurrentPropagator,
                    JsonPointer relationshipFieldInTarget,
                    List<ResourcePath> rdvpRelationshipPaths,
                    List<String> rdvpReferencedObjectFields
            ) {
                return propagatorPrefixOfTargetRdvp(
                        changedFieldsCurrentPropagator,
                        relationshipFieldInTarget,
                        rdvpRelationshipPaths
                );
            }
        },

        /**
         * The direct branch also needs at least one listed referenced object field to be among the
         * propagator's changed fields.
         */
        specified {
            @Override
            public boolean rdvpDerivedFromSignalPath(
                    Set<JsonPointer> changedFieldsCurrentPropagator,
                    JsonPointer relationshipFieldInTarget,
                    List<ResourcePath> rdvpRelationshipPaths,
                    List<String> rdvpReferencedObjectFields
            ) {
                return propagatorDirectlyReferencedByTargetRdvp(
                        changedFieldsCurrentPropagator,
                        relationshipFieldInTarget,
                        rdvpRelationshipPaths,
                        rdvpReferencedObjectFields,
                        ReferencedObjectFieldsType::rdvpFieldsMatchPropagatorChangedFields
                );
            }
        };

        /**
         * Because && binds tighter than ||, this evaluates as (path matches field && predicate) ||
         * prefix check.
         */
        private static boolean propagatorDirectlyReferencedByTargetRdvp(
                Set<JsonPointer> changedFieldsCurrentPropagator,
                JsonPointer relationshipFieldInTarget,
                List<ResourcePath> rdvpRelationshipPaths,
                List<String> rdvpReferencedObjectFields,
                BiPredicate<Set<JsonPointer>, List<String>> changedFieldsPredicate
        ) {
            return rdvpRelationshipPathsMatchRelationshipFieldInTarget(
                            rdvpRelationshipPaths, relationshipFieldInTarget.leaf()
                    )
                    && changedFieldsPredicate.test(
                            changedFieldsCurrentPropagator,
                            rdvpReferencedObjectFields
                    )
                    || propagatorPrefixOfTargetRdvp(
                            changedFieldsCurrentPropagator,
                            relationshipFieldInTarget,
                            rdvpRelationshipPaths
                    );
        }

        private static boolean rdvpRelationshipPathsMatchRelationshipFieldInTarget(
                List<ResourcePath> rdvpRelationshipPaths,
                String relationshipFieldInTarget
        ) {
            // Compares whole paths, so only a one-segment path such as "manager" can equal the
            // leaf; "manager/roles" does not.
            var targetRelationshipField = ResourcePath.resourcePath(relationshipFieldInTarget);
            return rdvpRelationshipPaths.stream()
                    .anyMatch(targetRelationshipField::equals);
        }

        private static boolean rdvpFieldsMatchPropagatorChangedFields(
                Set<JsonPointer> changedFieldsCurrentPropagator,
                List<String> rdvpReferencedObjectFields
        ) {
            // Each name becomes a pointer, e.g. "name" to /name, and is looked up in the changed
            // set; an empty list gives false.
            return rdvpReferencedObjectFields.stream()
                    .map(JsonPointer::new)
                    .anyMatch(changedFieldsCurrentPropagator::contains);
        }

        private static boolean propagatorPrefixOfTargetRdvp(
                Set<JsonPointer> changedFieldsCurrentPropagator,
                JsonPointer relationshipFieldInTarget,
                List<ResourcePath> rdvpRelationshipPaths
        ) {
            // Each of the two checks scans the whole path list on its own.
            return signalToBePropagatedAcrossFirstTargetRdvpRelationshipField(
                            relationshipFieldInTarget,
                            rdvpRelationshipPaths
                    )
                    && secondTargetRdvpRelationshipFieldChangedInPropagator(
                            rdvpRelationshipPaths,
                            changedFieldsCurrentPropagator
                    );
        }

        private static boolean signalToBePropagatedAcrossFirstTargetRdvpRelationshipField(
                JsonPointer relationshipFieldInTarget,
                List<ResourcePath> rdvpRelationshipPaths
        ) {
            // With leaf "manager", a path "manager/roles" matches, as does the one-segment path
            // "manager".
            return rdvpRelationshipPaths.stream()
                    .anyMatch(path -> path.startsWith(relationshipFieldInTarget.leaf()));
        }

        private static boolean secondTargetRdvpRelationshipFieldChangedInPropagator(
                List<ResourcePath> rdvpRelationshipPaths,
                Set<JsonPointer> changedFieldsCurrentPropagator
        ) {
            // Paths with fewer than two segments are skipped; for "manager/roles" this asks
            // whether /roles is among the changed fields.
            return rdvpRelationshipPaths.stream().anyMatch(
                            path -> path.size() >= 2
                                    && changedFieldsCurrentPropagator.contains(
                                            JsonPointer.ptr(path.get(1))
                            )
                    );
        }
    }

    /**
     * Source of every schema lookup; each check asks it again rather than keeping a copy.
     */
    private final SchemaService schemaService;

    @Activate
    public ActiveSignalPropagationCalculator(@Reference SchemaService schemaService) {
        this.schemaService = schemaService;
    }

    @Override
    public boolean shouldPropagateSignal(
            ResourcePath signalOriginResourceCollection,
            JsonValue edgeState,
            Set<JsonPointer> changedFieldsCurrentPropagator
    ) {
        // Both edge fields are read through required(), so the edge state must carry them; the
        // target collection string is turned into a resource path for schema lookup.
        var targetResourceCollection = ResourcePath.resourcePath(edgeState.get("_refResourceCollection")
                .required()
                .asString());
        // Read as a pointer; the strategies later use its leaf, the last segment, as the field
        // name.
        var relationshipFieldInTarget = edgeState.get("_refResourceField")
                .required()
                .as(JsonValueFunctions.pointer());

        // Order matters only for cost of evaluation: the virtual property scan runs only when
        // neither notifyRelationships check has matched.
        return targetResourceCollectionRelationshipPropagates(
                targetResourceCollection,
                relationshipFieldInTarget
        )
                || nonRelationshipChangedFieldsInPropagatorNotifiesRelationships(
                        signalOriginResourceCollection,
                        changedFieldsCurrentPropagator)
                || targetResourceCollectionHostsDependentRelationshipDerivedVirtualProperty(
                        targetResourceCollection,
                        relationshipFieldInTarget,
                        changedFieldsCurrentPropagator
                );
    }

    // Whether the relationship field in the target collection has a non-empty notifyRelationships list.
    private boolean targetResourceCollectionRelationshipPropagates(
            ResourcePath targetResourceCollection,
            JsonPointer relationshipFieldInTarget
    ) {
        // An unknown collection, an unknown field or an empty notify list all give false.
        return schemaService.getSchema(targetResourceCollection)
                .flatMap(schema -> schema.getField(relationshipFieldInTarget))
                .map(SchemaField::getNotifyRelationships)
                .map(notifyList -> !notifyList.isEmpty())
                .orElse(false);
    }

    private boolean nonRelationshipChangedFieldsInPropagatorNotifiesRelationships(
            ResourcePath signalOriginResourceCollection,
            Set<JsonPointer> changedFieldsCurrentPropagator
    ) {
        // Uses the origin collection's schema, not the target's; changed fields that are
        // relationships, or are missing from the schema, never count here.
        return schemaService.getSchema(signalOriginResourceCollection)
                .map(schema -> changedFieldsCurrentPropagator.stream()
                        .anyMatch(propField ->
                                schema.getField(propField)
                                        .filter(Predicate.not(SchemaField::isRelationship))
                                        .map(SchemaField::getNotifyRelationships)
                                        .map(nr -> !nr.isEmpty())
                                        .orElse(false)
                        )
                ).orElse(false);
    }

    private boolean targetResourceCollectionHostsDependentRelationshipDerivedVirtualProperty(
            ResourcePath targetResourceCollection,
            JsonPointer relationshipFieldInTarget,
            Set<JsonPointer> changedFieldsCurrentPropagator
    ) {
        // Every virtual property query config is tried, and only the map values are used; the
        // first match returns true.
        return schemaService.getSchema(targetResourceCollection)
                .map(Schema::getVirtualPropertyQueryState)
                .map(queryConfigs -> queryConfigs.entrySet().stream()
                        .anyMatch(queryConfig ->
                                targetVirtualPropertyDerivedFromSignalPath(
                                        queryConfig.getValue(),
                                        relationshipFieldInTarget,
                                        changedFieldsCurrentPropagator
                                )
                        )
                ).orElse(false);
    }

    private boolean targetVirtualPropertyDerivedFromSignalPath(
            JsonValue queryConfig,
            JsonPointer relationshipFieldInTarget,
            Set<JsonPointer> changedFieldsCurrentPropagator
    ) {
        // Computed once and used both to pick the strategy and as the strategy's input.
        var referencedObjectFields = referencedObjectFields(queryConfig);

        return referencedObjectFieldsType(referencedObjectFields)
                .rdvpDerivedFromSignalPath(
                        changedFieldsCurrentPropagator,
                        relationshipFieldInTarget,
                        queryConfigReferencedRelationshipFieldsResourcePath(queryConfig),
                        referencedObjectFields
                );
    }

    private ReferencedObjectFieldsType referencedObjectFieldsType(List<String> referencedObjectFields) {
        // A missing referencedObjectFields arrives here as an empty list, so it too selects the
        // empty strategy.
        if (referencedObjectFields.isEmpty()) {
            return ReferencedObjectFieldsType.empty;
        }
        // For example ["*"] gives wildcard, while ["*", "name"] or ["name"] gives specified.
        if (referencedObjectFields.size() == 1 && WILDCARD.equals(referencedObjectFields.get(0))) {
            return ReferencedObjectFieldsType.wildcard;
        }
        return ReferencedObjectFieldsType.specified;
    }

    private List<String> referencedObjectFields(JsonValue queryConfig) {
        var referencedObjectFields = queryConfig.get("referencedObjectFields");
        // Turns a missing entry into an empty list so that strategy selection never sees null.
        if (referencedObjectFields.isNull()) {
            return Collections.emptyList();
        }
        return referencedObjectFields.asList(String.class);
    }

    private List<ResourcePath> queryConfigReferencedRelationshipFieldsResourcePath(
            JsonValue queryConfig
    ) {
        // Unlike referencedObjectFields, this entry must be present in every query config.
        var config = queryConfig.get("referencedRelationshipFields")
                .required();

        // referencedRelationshipFields is either a single list of field names, or a list of such lists.
        if (config.isList()
                && config.get(0).isString()) {
            // A flat list such as ["manager", "roles"] yields the single path manager/roles.
            return Collections.singletonList(relationshipFieldListToResourcePath(config));
        }
        // A nested list such as [["manager"], ["roles", "owner"]] yields two paths, manager and
        // roles/owner.
        return config.stream()
                .map(ActiveSignalPropagationCalculator::relationshipFieldListToResourcePath)
                .collect(Collectors.toList());
    }

    private static ResourcePath relationshipFieldListToResourcePath(JsonValue listOfStrings) {
        // The names are joined in list order, so the first name becomes the path's first segment,
        // which the prefix check compares with the target's field.
        return ResourcePath.resourcePath(String.join(FW_SLASH, listOfStrings.asList(String.class)));
    }
}
