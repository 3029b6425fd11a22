package org.braledex.openidm.sync;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.impl.stats.DurationTimer;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Factory which centralizes the construction of synchronization operations.
 *
 */
@Component(name = SyncOperationFactory.PID, service = SyncOperationFactory.class)
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SyncOperationFactory")
public class SyncOperationFactory {

	/** OSGi Persistent Identity. */
    static final String PID = "org.braledex.openidm.sync.operationfactory";

    /**
     * Passed where an operation has no lazily loaded object, e.g. the target accessor of a source
     * sync driven by a change notification.
     */
    static final LazyObjectAccessor NULL_LAZY_OBJECT_ACCESSOR = null;

    /**
     * Passed where the caller supplies no before value of the source object, as in the
     * action-driven source sync.
     */
    static final JsonValue NULL_OLD_VALUE = null;

    /**
     * Change-driven source syncs never skip post actions; only the parameter-driven overloads can
     * set this from "ignorePostAction".
     */
    static final boolean DEFAULT_IGNORE_POST_ACTION = false;

    /**
     * Used when the mapping's source has no last sync config, so callers can always invoke the
     * processor without a null check.
     */
    static final AssignmentProcessor NO_OP_ASSIGNMENT_PROCESSOR = (source,
                                                                   oldSource,
                                                                   target,
                                                                   existingTarget) -> { };

    /**
     * Indicates that no links have been prefetched for the batch.
     */
    private static final Map<String, Map<String, Link>> NULL_PREFETCHED_LINKS = null;

    /**
     * In the case of prefetched links for the batch, this link representation indicates if the
     * link is absent (or present).
     */
    private static final boolean PREFETCHED_LINK_ABSENT = true;

    /**
     * Connection to the internal router, chosen by the component.name target filter on the
     * constructor reference.
     */
    private final ConnectionFactory connectionFactory;

    private final LinkService linkService;

    private final LinkTypeService linkTypeService;

    /**
     * Shared by every operation and lazy accessor built here, so all of them report into one set
     * of metrics.
     */
    private final MetricsCollector metricsCollector;

    /**
     * Decides per source object set whether an effective assignment processor or the no-op one is
     * used.
     */
    private final LastSyncConfigService lastSyncConfigService;

    /**
     * Supplies the override assignment, change incorporation, account preservation and application
     * reference pieces for source operations.
     */
    private final ChangeDetectionFactory changeDetectionFactory;

    /**
     * Decryption function handed to the effective assignment processors.
     */
    private final DecryptionFunction decryptFunction;

    /**
     * @param connectionFactory to perform CRUDPAQ operations {@link ConnectionFactory}
     * @param linkService to query and persist links {@link LinkService}
     * @param linkTypeService to retrieve mapping-specific link types {@link LinkTypeService}
     * @param metricsCollector collects synchronization metrics {@link MetricsCollector}
     * @param lastSyncConfigService retrieves the optional last sync config for a given mapping {@link LastSyncConfigService}
     * @param changeDetectionFactory supports configurable integration of change detection for a given mapping {@link ChangeDetectionFactory}
     * @param decryptionFunction the decryption function used by the assignment processors
     */
    @Activate
    public SyncOperationFactory(@Reference (target = "(component.name=org.braledex.openidm.router.internal)")
                                        final ConnectionFactory connectionFactory,
                                @Reference final LinkService linkService,
                                @Reference final LinkTypeService linkTypeService,
                                @Reference final MetricsCollector metricsCollector,
                                @Reference final LastSyncConfigService lastSyncConfigService,
                                @Reference final ChangeDetectionFactory changeDetectionFactory,
                                @Reference(target = "(alwaysCopy=true)") final DecryptionFunction decryptionFunction) {
        // All collaborators come from OSGi references and are held for the life of the component;
        // no field is reassigned after activation.
        this.connectionFactory = connectionFactory;
        this.linkService = linkService;
        this.linkTypeService = linkTypeService;
        this.metricsCollector = metricsCollector;
        this.lastSyncConfigService = lastSyncConfigService;
        this.changeDetectionFactory = changeDetectionFactory;
        this.decryptFunction = decryptionFunction;
    }

    /**
     * Constructs a reconciliation synchronization operation that supports queries against source objects.
     *
     * @param sourceId The ID of the source object on which to synchronize.
     * @param objectMapping The object mapping to use to synchronize the source object.
     * @param context the chain of {@link Context} objects.
     * @param linkQualifier qualifier for the link between source and target, facilitates multiple relationships.
     * @param reconContext The reconciliation context.
     * @param sourceObjectAccessor The source object accessor.
     * @param prefetchedLinks the prefetched links for the source objects and the mapping.
     * @param durationTimer The timer to record execution time
     * @return The reconciliation synchronization operation
     * @throws SynchronizationException Any exceptions from building the operation
     */
    ReconSourceSyncOperation reconSourceSyncOperation(final String sourceId, final ObjectMapping objectMapping, final Context context, final String linkQualifier,
                                                      final ReconciliationContext reconContext,
                                                      final LazyObjectAccessor sourceObjectAccessor,
                                                      final Map<String, Map<String, Link>> prefetchedLinks,
                                                      final DurationTimer durationTimer) throws SynchronizationException {
        // The link type comes from the recon context's mapping while the other pieces use the
        // objectMapping argument, so both are expected to name the same mapping.
        final LinkAccess linkAccess = instantiateLinkAccess(reconContext.getObjectMapping(),
                                                            linkQualifier,
                                                            sourceId,
                                                            prefetchedLinks);
        // Assignment processing depends on the link qualifier, so each qualifier gets its own
        // processor.
        final AssignmentProcessor assignmentProcessor = getAssignmentProcessor(context, objectMapping, linkQualifier);
        final OverrideAssignmentProcessor overrideAssignmentProcessor = changeDetectionFactory.getUpdateOverrideAssignment(objectMapping, linkQualifier);
        final ChangeIncorporation changeIncorporation = changeDetectionFactory.changeIncorporation(objectMapping);
        final AccountPreservation accountPreservation = changeDetectionFactory.accountPreservation(objectMapping);
        final ApplicationReferenceProvider applicationReferenceProvider = changeDetectionFactory.applicationReferenceProvider(objectMapping);
        // A fresh Correlation is built per operation; none is shared across source objects.
        return new ReconSourceSyncOperation(connectionFactory,
                                            objectMapping,
                                            context,
                                            linkAccess,
                                            reconContext,
                                            sourceObjectAccessor,
                                            new Correlation(connectionFactory, objectMapping),
                                            linkService,
                                            durationTimer,
                                            metricsCollector,
                                            assignmentProcessor,
                                            changeDetectionFactory,
                                            overrideAssignmentProcessor,
                                            changeIncorporation,
                                            accountPreservation,
                                            applicationReferenceProvider);
    }

    /**
     * Constructs a source synchronization operation that supports updates against source object ids and
     * records the recon ID from the context.
     *
     * @param sourceId The ID of the source object to synchronize
     * @param objectMapping The object mapping to use for the synchronization
     * @param context the chain of {@link Context} objects.
     * @param linkQualifier qualifier for the link between source and target, facilitates multiple relationships.
     * @param sourceObjectAccessor The source object accessor
     * @param oldValue The before value of the source object
     * @param durationTimer The timer to record execution time
     * @return The source synchronization operation
     * @throws SynchronizationException Any exceptions from building the operation
     */
    SingleSourceSyncOperation sourceSyncOperation(final String sourceId, final ObjectMapping objectMapping, final Context context, final String linkQualifier,
                                                  final LazyObjectAccessor sourceObjectAccessor,
                                                  final JsonValue oldValue,
                                                  final DurationTimer durationTimer) throws SynchronizationException {
        // Change-driven syncs have no batch, so no prefetched links are offered and the link is
        // always looked up through the link service.
        final LinkAccess linkAccess = instantiateLinkAccess(objectMapping, linkQualifier, sourceId, NULL_PREFETCHED_LINKS);
        final AssignmentProcessor assignmentProcessor = getAssignmentProcessor(context, objectMapping, linkQualifier);
        final OverrideAssignmentProcessor overrideAssignmentProcessor = changeDetectionFactory.getUpdateOverrideAssignment(objectMapping, linkQualifier);
        final ChangeIncorporation changeIncorporation = changeDetectionFactory.changeIncorporation(objectMapping);
        final AccountPreservation accountPreservation = changeDetectionFactory.accountPreservation(objectMapping);
        final ApplicationReferenceProvider applicationReferenceProvider = changeDetectionFactory.applicationReferenceProvider(objectMapping);
        // The recon ID is taken from the transaction ID, so events from one request share an ID.
        return new SingleSourceSyncOperation(connectionFactory,
                                             objectMapping,
                                             context,
                                             linkAccess,
                                             sourceObjectAccessor,
                                             NULL_LAZY_OBJECT_ACCESSOR,
                                             new Correlation(connectionFactory, objectMapping),
                                             DEFAULT_IGNORE_POST_ACTION,
                                             oldValue,
                                             reconIdFromContext(context),
                                             linkService,
                                             durationTimer,
                                             metricsCollector,
                                             assignmentProcessor,
                                             changeDetectionFactory,
                                             overrideAssignmentProcessor,
                                             changeIncorporation,
                                             accountPreservation,
                                             applicationReferenceProvider);
    }


    /**
     * Constructs a source synchronization operation that typically supports explicit action
     * parameter based lookups, with the ability to configure additional options via the parameterMap.
     *
     * @param objectMapping The object mapping to use for the synchronization
     * @param context the chain of {@link Context} objects.
     * @param parameterMap The parameters from which to determine the specific options and operations
     * @param targetObjectSet The fully qualified path for the target identifier
     * @param durationTimer The timer to record execution time
     * @return The source synchronization operation
     * @throws SynchronizationException Any exceptions from building the operation
     */
    SingleSourceSyncOperation sourceSyncOperation(final ObjectMapping objectMapping, final Context context, final JsonValue parameterMap,
                                                  final String targetObjectSet,
                                                  final DurationTimer durationTimer) throws SynchronizationException {
        // "sourceId" is required; a missing value throws before any other part of the operation is
        // built.
        final LazyObjectAccessor sourceObjectAccessor =
                new LazyObjectAccessor(connectionFactory,
                                       objectMapping.getSourceObjectSet(),
                                       parameterMap.get("sourceId").required().asString(),
                                       metricsCollector,
                                       objectMapping.getDefaultSourceFields());
        final boolean ignorePostAction = getIgnorePostAction(parameterMap);
        // A missing "linkQualifier" falls back to "default", the same qualifier used for
        // single-link mappings.
        final String linkQualifier = parameterMap.get("linkQualifier")
                                                 .defaultTo("default").asString();
        // Stays null when no "targetId" is given, letting the operation find its target through
        // correlation or the link instead.
        LazyObjectAccessor targetObjectAccessor = null;
        final String targetId = parameterMap.get("targetId").asString();
        if (targetId != null) {
            targetObjectAccessor =
                    new LazyObjectAccessor(connectionFactory,
                                           targetObjectSet,
                                           targetId,
                                           metricsCollector,
                                           objectMapping.getDefaultTargetFields());
        }
        // No prefetched links here, so LinkAccess always starts without the absent-link hint.
        final LinkType linkType = linkTypeService.newLinkType(objectMapping);
        final LinkAccess linkAccess = newLinkAccess(linkType, linkQualifier);
        final AssignmentProcessor assignmentProcessor = getAssignmentProcessor(context, objectMapping, linkQualifier);
        final OverrideAssignmentProcessor overrideAssignmentProcessor = changeDetectionFactory.getUpdateOverrideAssignment(objectMapping, linkQualifier);
        final ChangeIncorporation changeIncorporation = changeDetectionFactory.changeIncorporation(objectMapping);
        final AccountPreservation accountPreservation = changeDetectionFactory.accountPreservation(objectMapping);
        final ApplicationReferenceProvider applicationReferenceProvider = changeDetectionFactory.applicationReferenceProvider(objectMapping);
        return new SingleSourceSyncOperation(connectionFactory,
                                             objectMapping,
                                             context,
                                             linkAccess,
                                             sourceObjectAccessor,
                                             targetObjectAccessor,
                                             new Correlation(connectionFactory, objectMapping),
                                             ignorePostAction,
                                             NULL_OLD_VALUE,
                                             reconIdFromContext(context),
                                             linkService,
                                             durationTimer,
                                             metricsCollector,
                                             assignmentProcessor,
                                             changeDetectionFactory,
                                             overrideAssignmentProcessor,
                                             changeIncorporation,
                                             accountPreservation,
                                             applicationReferenceProvider);
    }

    /**
     * Constructs an explicit link sync operation that uses the clients notion of the relationship
     * to explicitly synchronize the given source and target objects.
     *
     * @param objectMapping The object mapping to use to explicitly synchronize source and target
     * @param context the chain of {@link Context} objects.
     * @param linkQualifier qualifier for the link between source and target, facilitates multiple relationships.
     * @param sourceObject The source object to synchronize
     * @param targetObject The target object to synchronize
     * @param situation The situation for the pair of source and target objects
     * @param action The action to use to execute the synchronization
     * @param reconId The reconciliation ID, may be {@code null}
     * @param durationTimer The timer to record the execution time
     * @return The explicit sync operation
     * @throws SynchronizationException Any exceptions from building the operation
     */
    ExplicitLinkSyncOperation explicitLinkSyncOperation(final ObjectMapping objectMapping, final Context context, final String linkQualifier, final JsonValue sourceObject,
                                                        final JsonValue targetObject, final Situation situation, final ReconAction action, final String reconId,
                                                        final DurationTimer durationTimer) throws SynchronizationException {
        // Explicit link syncs take source and target from the caller, so no correlation, change
        // detection or prefetched links are used.
        final LinkType linkType = linkTypeService.newLinkType(objectMapping);
        final LinkAccess linkAccess = newLinkAccess(linkType, linkQualifier);
        final LazyObjectAccessor sourceObjectAccessor = explicitSyncObjectAccessor(objectMapping, sourceObject);
        // Both accessors use the mapping's source object set and default source fields, including
        // for the target object.
        final LazyObjectAccessor targetObjectAccessor = explicitSyncObjectAccessor(objectMapping, targetObject);
        final AssignmentProcessor assignmentProcessor = getAssignmentProcessor(context,
                                                                               objectMapping,
                                                                               linkQualifier);
        return new ExplicitLinkSyncOperation(connectionFactory,
                                             objectMapping,
                                             context,
                                             linkAccess,
                                             sourceObjectAccessor,
                                             targetObjectAccessor,
                                             situation,
                                             action,
                                             reconId,
                                             durationTimer,
                                             metricsCollector,
                                             assignmentProcessor);
    }

    /**
     * Constructs a reconciliation target phase synchronization operation for the given link qualifier.
     *
     * @param objectMapping the related {@link ObjectMapping}
     * @param context the chain of {@link Context} objects.
     * @param targetObjectAccessor The target object accessor
     * @param linkType The link type
     * @param linkQualifier qualifier for the link between source and target
     * @param reconContext The reconciliation context
     * @param durationTimer The timer to record the execution time
     * @return The reconciliation target synchronization operation
     */
    ReconTargetSyncOperation reconTargetSyncOperation(final ObjectMapping objectMapping, final Context context, final LazyObjectAccessor targetObjectAccessor,
                                                      final LinkType linkType, final String linkQualifier, final ReconciliationContext reconContext, final DurationTimer durationTimer) {
        // The caller supplies the link type, so one type can be reused across every target in a
        // recon phase.
        final LinkAccess linkAccess = newLinkAccess(linkType, linkQualifier);
        return new ReconTargetSyncOperation(connectionFactory, objectMapping, context, linkAccess, targetObjectAccessor, reconContext, durationTimer, metricsCollector);
    }

    /**
     * Constructs a target synchronization operation for an action against a target object.
     *
     * @param objectMapping The object mapping to use to synchronize the target object
     * @param context the chain of {@link Context} objects.
     * @param targetId The identifier of the target object on which to perform the operation
     * @param parameterMap The parameters which may specify additional configuration options
     * @param targetObjectSet The fully qualified path for the target object
     * @param durationTimer The timer to record the execution time
     * @return The target synchronization operation
     */
    SingleTargetSyncOperation actionTargetSyncOperation(final ObjectMapping objectMapping, final Context context, final String targetId, final JsonValue parameterMap,
                                                        final String targetObjectSet, final DurationTimer durationTimer) {
        // Parsed the same way as in the source overload: booleans or the strings "true"/"false",
        // default false.
        final boolean ignorePostAction = getIgnorePostAction(parameterMap);
        final String linkQualifier = parameterMap.get("linkQualifier")
                                                 .defaultTo("default").asString();
        final LinkType linkType = linkTypeService.newLinkType(objectMapping);
        final LinkAccess linkAccess = newLinkAccess(linkType, linkQualifier);
        final LazyObjectAccessor targetObjectAccessor =
                new LazyObjectAccessor(connectionFactory,
                                       targetObjectSet,
                                       targetId,
                                       metricsCollector,
                                       objectMapping.getDefaultTargetFields());
        return new SingleTargetSyncOperation(connectionFactory, objectMapping, context, linkAccess, targetObjectAccessor, ignorePostAction,
                                             reconIdFromContext(context), durationTimer, metricsCollector);
    }

    /**
     * Returns the lazy object accessor for an explicit sync, using the object's id and the provided object mapping.
     *
     * @param objectMapping The object mapping
     * @param sourceObject  The source object
     * @return The lazy object accessor for the explicit source object
     */
    LazyObjectAccessor explicitSyncObjectAccessor(final ObjectMapping objectMapping, final JsonValue sourceObject){
        // The accessor is preloaded with the given object, so it needs no read unless more fields
        // are asked for; a null or JSON-null object yields a null id.
        return new LazyObjectAccessor(connectionFactory,
                objectMapping.getSourceObjectSet(),
                getObjectId(sourceObject),
                sourceObject, metricsCollector, objectMapping.getDefaultSourceFields());
    }

    /**
     * Sources the recon ID from the context into a string
     *
     * @param context containing the reconciliation ID
     * @return The recon ID
     */
    private String reconIdFromContext(final Context context) {
        // Throws if no TransactionIdContext is in the chain, so every caller must pass a context
        // that carries one.
        return context.asContext(TransactionIdContext.class).getTransactionId().getValue();
    }

    /**
     * Extracts the ID of an object or returns null.
     *
     * @param object object to get the ID from
     * @return The extracted object ID
     */
    private String getObjectId(JsonValue object) {
        // Null and JSON null both give null, but a present object without "_id" throws because the
        // field is required.
        return object != null && !object.isNull() ? object.get("_id").required().asString() : null;
    }

    /**
     * Instantiate {@link LinkAccess} prospectively from the prefetched links.
     *
     * @param mapping The object mapping
     * @param linkQualifier qualifier for the link between source and target, facilitates multiple relationships.
     * @param sourceId The source object ID
     * @param prefetchedLinks The prefetched links for the batch, or {@code null} if the prefetching is not enabled
     * @return The instantiated link access
     */
    @VisibleForTesting
    LinkAccess instantiateLinkAccess(final ObjectMapping mapping, final String linkQualifier, final String sourceId,
                                     final Map<String, Map<String, Link>> prefetchedLinks) {
        // A new link type is built on every call, even when the prefetched map decides the
        // outcome.
        LinkType linkType = linkTypeService.newLinkType(mapping);
        // A null map means prefetching was off, which differs from an empty map meaning
        // prefetching found nothing.
        if (prefetchedLinks != null) {
            // No entry for this qualifier means the batch found no links for it, so the link is
            // known to be absent and no query is needed.
            if (prefetchedLinks.get(linkQualifier) == null) {
                return newLinkAccess(linkType, linkQualifier, PREFETCHED_LINK_ABSENT);
            }
            // Source IDs are normalized first because the prefetched map is keyed by normalized
            // IDs; e.g. a case-insensitive link type would map "Bob" and "bob" to one key.
            final Link prefetchedLink = prefetchedLinks.get(linkQualifier)
                                   .get(linkType.normalizeSourceId(sourceId));
            if (prefetchedLink != null) {
                return newLinkAccess(linkType, prefetchedLink);
            }
            // Qualifier entry exists but this source has no link, so the link is likewise known
            // absent.
            return newLinkAccess(linkType, linkQualifier, PREFETCHED_LINK_ABSENT);
        } else {
            // Without prefetching, absence is unknown and the link service must be queried.
            return newLinkAccess(linkType, linkQualifier, false);
        }
    }

    private LinkAccess newLinkAccess(final LinkType linkType, final String linkQualifier, final boolean prefetchedLinkAbsent) {
        return new LinkAccessImpl(linkService, linkType, linkQualifier, prefetchedLinkAbsent);
    }

    private LinkAccess newLinkAccess(final LinkType linkType, final String linkQualifier) {
        return new LinkAccessImpl(linkService, linkType, linkQualifier, false);
    }

    private LinkAccess newLinkAccess(final LinkType linkType, final Link prefetchedLink) {
        return new LinkAccessImpl(linkService, linkType, prefetchedLink);
    }


    /**
     * Returns true if the specified action parameters should ignore post actions (defaults to false).
     *
     * @param params The action parameters
     * @return True if the specified action parameters should ignore post actions, else false.
     */
    private boolean getIgnorePostAction(final JsonValue params) {
        // A missing parameter defaults to false; any string other than "true", ignoring case, also
        // gives false.
        final JsonValue ignorePostAction = params.get("ignorePostAction")
                                                .defaultTo(Boolean.FALSE);
        if (ignorePostAction.isBoolean()) {
            return ignorePostAction.asBoolean();
        }
        return Boolean.parseBoolean(ignorePostAction.asString());
    }

    /**
     * Returns an effective assignment processor when a last sync config exists for the mapping's source,
     * otherwise a no-op processor.
     *
     * @param context in which to execute the retrieval of the effective assignments
     * @param objectMapping containing transformation rules for the given source/target pair
     * @param linkQualifier which correlates the link between source/target, supporting multiple links per object pair
     *
     * @return an assignment processor {@link AssignmentProcessor}
     */
    AssignmentProcessor getAssignmentProcessor(final Context context, final ObjectMapping objectMapping, final String linkQualifier) {
        // The processor is chosen by the mapping's source object set, so all mappings from one
        // source share the same last sync config.
        return lastSyncConfigService.getLastSyncConfig(objectMapping.getSourceObjectSet())
                .map(lastSyncConfig -> (AssignmentProcessor) new EffectiveAssignmentProcessor(
                        context, objectMapping.getName(), linkQualifier, lastSyncConfig, decryptFunction))
                .orElse(NO_OP_ASSIGNMENT_PROCESSOR);
    }
}
