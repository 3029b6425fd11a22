/*
 * Assembles nested AugmentationResponsibility stages, each of which either passes its arguments on
 * to the next stage or logs a debug message and stops. In order, the stages check for a schema
 * context, fan out over the requested field names, drop fields whose link expansion was not
 * requested, fan out over collection items, skip items that already carry an _id, time the work,
 * and finally read the reference over the router connection. Both fan-outs use parallel streams,
 * so later stages can run concurrently and in no fixed order.
 */
package org.braledex.openidm.relationship.impl.augmentation;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.braledex.json.resource.Connection;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for the assembly of a chain-of-responsibility object which handles augmentation of relationship references.
 *
 */
final class AugmentationChainFactory {
    private static final Logger logger = LoggerFactory.getLogger(AugmentationChainFactory.class);

    private AugmentationChainFactory() {}

    /**
     * Create a chain-of-responsibility for augmenting an object with the referenced objects.
     *
     * @param connection to the router.
     * @param metricsCollector collects metric for each processing node.
     * @return the augmentation chain-of-responsibilities.
     */
    static AugmentationResponsibility createChain(Connection connection, MetricsCollector metricsCollector) {
        // Nesting order is the call order, outermost first. The iterating stage reads
        // relationshipSchemaContext, which only the outer validating stage supplies, and it is
        // also the first stage to set fieldName. For example, with requested fields "manager"
        // (singleton) and "roles" (three items, one with an _id), two reads are timed for roles
        // and one for manager, if both are link-expanded.
        return contextValidatingAugmentationResponsibilityFactory.apply(
                requestedFieldIteratingAugmentationResponsibilityFactory.apply(
                linkExpansionValidatingAugmentationResponsibilityFactory.apply(
                        fieldCardinalityAugmentationResponsibilityFactory.apply(
                                idValidatingAugmentationResponsibilityFactory.apply(
                                        metricsAugmentationResponsibilityFactory.apply(
                                        new ReferenceReadingAugmentationResponsibility(
                                                connection),
                                        metricsCollector
                        ))))));
    }

    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility> contextValidatingAugmentationResponsibilityFactory =
            next -> (container, fieldName, context, relationshipSchemaContext) -> {
                // The incoming relationshipSchemaContext argument is discarded and replaced by the
                // one held in the context, so callers such as the query proxy may pass null there.
                if (context.containsContext(RelationshipSchemaContext.class)) {
                    next.process(container, fieldName, context, context.asContext(RelationshipSchemaContext.class));
                } else {
                    logger.debug("Augmentation: Skipping - no RelationshipSchemaContext context");
                }
            };

    /**
     * Each requested name selects container.get(name) as the new container, so later stages see
     * only that field's value. The iteration runs in parallel and its order is not defined.
     */
    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility> requestedFieldIteratingAugmentationResponsibilityFactory =
            next -> (container, fieldName, context, relationshipSchemaContext) ->
                relationshipSchemaContext.getRequestedFieldNames().parallelStream()
                        .forEach(name -> next.process(container.get(name), name, context, relationshipSchemaContext));

    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility> linkExpansionValidatingAugmentationResponsibilityFactory =
            next -> (container, fieldName, context, relationshipSchemaContext) -> {
                // Only fields for which link expansion was requested continue; the check uses the
                // field name set by the iterating stage.
                if (relationshipSchemaContext.isLinkExpanded(fieldName)) {
                    next.process(container, fieldName, context, relationshipSchemaContext);
                } else {
                    logger.debug("Augmentation: Skipping field \"{}\" - link expansion not requested", fieldName);
                }
            };

    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility> fieldCardinalityAugmentationResponsibilityFactory =
            next -> (container, fieldName, context, relationshipSchemaContext) -> {
                if (relationshipSchemaContext.isSingleton(fieldName)) {
                    logger.debug("Augmentation: Processing field \"{}\" as a singleton", fieldName);
                    next.process(container, fieldName, context, relationshipSchemaContext);
                } else {
                    logger.debug("Augmentation: Processing field \"{}\" as a collection", fieldName);
                    // For a collection, each element becomes its own container and is passed on in
                    // parallel with the same field name.
                    container.stream().parallel()
                            .forEach(item -> next.process(item, fieldName, context, relationshipSchemaContext));
                }
            };

    @VisibleForTesting
    static final Function<AugmentationResponsibility, AugmentationResponsibility> idValidatingAugmentationResponsibilityFactory =
            next -> (container, fieldName, context, relationshipSchemaContext) -> {
                // Only a container whose "_id" member is missing or JSON null goes on to be read;
                // one that has an _id is left as is.
                if (container.get("_id").isNull()) {
                    next.process(container, fieldName, context, relationshipSchemaContext);
                } else {
                    logger.debug("Augmentation: Skipping field \"{}\" - \"{}\" found", fieldName, "_id");
                }
            };

    /**
     * Only calls that pass every earlier check reach this stage, so each timing under
     * "managed.field.augmentation" covers a single reference read.
     */
    @VisibleForTesting
    static final BiFunction<AugmentationResponsibility, MetricsCollector, AugmentationResponsibility> metricsAugmentationResponsibilityFactory =
            (next, metricsCollector) -> (container, fieldName, context, relationshipSchemaContext) ->
                metricsCollector.time(
                        Name.name("managed", "field", "augmentation"),
                        () -> next.process(container, fieldName, context, relationshipSchemaContext));
}
