package org.braledex.openidm.sync;

import java.util.Optional;

import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class of ChangeDetection implementation.
 */
@Component(name = ChangeDetectionFactory.NAME, service = ChangeDetectionFactory.class)
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM LastSync config service factory")
public class ChangeDetectionFactory {
    /**
     * Component Name.
     */
    public static final String NAME = "org.braledex.openidm.sync.changedetectionfactory";

    private static final Logger logger = LoggerFactory.getLogger(ChangeDetectionFactory.class);

    /**
     * Change detection used when sensitive sync is not configured.
     */
    private static final ChangeDetection NO_OP_TARGET_CHANGED = () -> Situation.CONFIRMED;

    /** Error for when last sync config is missing. */
    private static final SynchronizationException lastSyncMissing =
            new SynchronizationException("lastSync config is required");

    /**
     * The internal router connection factory, used to dispatch requests.
     */
    private final IDMConnectionFactory connectionFactory;
    private final NonAccountReferenceInfoProvider nonAccountReferenceInfoProvider;
    private final Mappings mappings;
    private final LastSyncConfigService lastSyncConfigService;
    private final ChangeDetectionStateProvider changeDetectionStateProvider;
    private final ApplicationReferenceProvider applicationReferenceProvider;
    private final SchemaService schemaService;
    private final DecryptionFunction decryptFunction;
    private final ProvisionerConfigProvider provisionerConfigProvider;

    /**
     * Bound only to the internal router connection factory and to the DecryptionFunction
     * registered with alwaysCopy=true; any other provider of these services is not injected.
     */
    @Activate
    public ChangeDetectionFactory(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            IDMConnectionFactory connectionFactory,
            @Reference NonAccountReferenceInfoProvider nonAccountReferenceInfoProvider,
            @Reference Mappings mappings,
            @Reference LastSyncConfigService lastSyncConfigService,
            @Reference ChangeDetectionStateProvider changeDetectionStateProvider,
            @Reference ApplicationReferenceProvider applicationReferenceProvider,
            @Reference SchemaService schemaService,
            @Reference (target = "(alwaysCopy=true)") DecryptionFunction decryptionFunction,
            @Reference ProvisionerConfigProvider provisionerConfigProvider) {
        this.connectionFactory = connectionFactory;
        this.nonAccountReferenceInfoProvider = nonAccountReferenceInfoProvider;
        this.mappings = mappings;
        this.lastSyncConfigService = lastSyncConfigService;
        this.changeDetectionStateProvider = changeDetectionStateProvider;
        this.applicationReferenceProvider = applicationReferenceProvider;
        this.schemaService = schemaService;
        this.decryptFunction = decryptionFunction;
        this.provisionerConfigProvider = provisionerConfigProvider;
    }

    /**
     * Gets the ChangeDetection implementation for this sync operation.
     *
     * @param context the context for the operation.
     * @param invokedObjectMapping current object mapping.
     * @param linkQualifier the link qualifier.
     * @param sourceObjectAccessor accessor to the source object of invoked mapping.
     * @param targetObjectAccessor accessor to the target object of invoked mapping.
     * @return the ChangeDetection implementation.
     * @throws SynchronizationException unable to obtain a ChangeDetection instance.
     */
    ChangeDetection getTargetChangedImpl(Context context, ObjectMapping invokedObjectMapping, String linkQualifier, LazyObjectAccessor sourceObjectAccessor,
            LazyObjectAccessor targetObjectAccessor) throws SynchronizationException {
        // Unless both this mapping and its reverse define a SOURCE_TARGET_CONFLICT policy, every
        // change is reported as CONFIRMED and no config, mapping or object lookups are made.
        if (!isSensitiveSync(invokedObjectMapping)) {
            return NO_OP_TARGET_CHANGED;
        }

        // Direction comes only from the source object set prefix. For example, "managed/user"
        // means outbound and "system/ldap/account" means inbound.
        final boolean invokedFromOutboundMapping = isInvokedFromOutboundMapping(invokedObjectMapping);
        // The last sync config is keyed on the managed side of the pair. If it is absent, the
        // shared lastSyncMissing instance is thrown, so every caller sees the same exception
        // object.
        final LastSyncConfig lastSyncConfig = getLastSyncConfig(invokedObjectMapping, invokedFromOutboundMapping)
                .orElseThrow(() -> lastSyncMissing);

        try {
            // One of the two mappings is the invoked mapping itself and the other is its reverse,
            // so at most one lookup goes through Mappings. getOrThrow blocks until both have
            // resolved.
            return getManagedIdentityMapping(invokedObjectMapping).thenAsync(managedIdentityMapping -> getSystemAccountMapping(invokedObjectMapping)
                            .then(systemAccountMapping -> {
                        // The accessors swap with direction: outbound reads the managed object
                        // from the source, while inbound reads it from the target.
                        LazyObjectAccessor managedAccessor = getManagedAccessor(invokedFromOutboundMapping, sourceObjectAccessor, targetObjectAccessor);
                        LazyObjectAccessor systemAccessor = getSystemAccessor(invokedFromOutboundMapping, sourceObjectAccessor, targetObjectAccessor);

                        // Both objects are loaded here, through getObject, only after both
                        // mappings have resolved.
                        return new ChangeDetectionImpl(context, connectionFactory, changeDetectionStateProvider,
                                nonAccountReferenceInfoProvider, systemAccountMapping, managedIdentityMapping,
                                managedAccessor.getObject(), systemAccessor.getObject(),
                                lastSyncConfig, linkQualifier, getMappingDirection(invokedFromOutboundMapping),
                                decryptFunction, provisionerConfigProvider);
                    }))
                    .getOrThrow();
        }  catch (SynchronizationException se) {
            // Caught ahead of ResourceException so that it is rethrown as is rather than wrapped a
            // second time.
            throw se;
        } catch (ResourceException re) {
            throw new SynchronizationException(re);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so that code further up the call stack can still
            // observe the interruption.
            Thread.currentThread().interrupt();  // Restore the interrupted status
            throw new SynchronizationException(ie);
        }
    }

    /**
     * Gets the ChangeIncorporation implementation for this sync operation.
     *
     * @param invokedObjectMapping current mapping.
     * @return the ChangeIncorporation implementation.
     * @throws SynchronizationException unable to get a ChangeIncorporation instance.
     */
    ChangeIncorporation changeIncorporation(ObjectMapping invokedObjectMapping) throws SynchronizationException {

        // Only outbound invocations under sensitive sync incorporate changes. Every other case
        // gets the no-op, which resolves with status NO_OP.
        if (!isSensitiveSync(invokedObjectMapping) || !isInvokedFromOutboundMapping(invokedObjectMapping)) {
            return ChangeIncorporation.NO_OP_CHANGE_INCORPORATION;
        }

        try {
            // For an outbound invocation, the system account mapping is the reverse (inbound)
            // mapping. Its name is the one that reconById runs against.
            ObjectMapping systemAccountObjectSourceMapping = getSystemAccountMapping(invokedObjectMapping).getOrThrow();
            return new ChangeIncorporationImpl(connectionFactory, systemAccountObjectSourceMapping.getName());
        } catch (SynchronizationException se) {
            throw se;
        } catch (ResourceException re) {
            throw new SynchronizationException(re);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();  // Restore the interrupted status
            throw new SynchronizationException(ie);
        }
    }

    /**
     * Gets the OverrideAssignmentProcessor implementation for the given assignment update operation.
     *
     * @param objectMapping ObjectMapping to process sync actions on.
     * @param linkQualifier current link qualifier.
     * @return the OverrideAssignmentProcessor implementation.
     * @throws SynchronizationException unable to obtain an OverrideAssignmentProcessor instance.
     */
    OverrideAssignmentProcessor getUpdateOverrideAssignment(ObjectMapping objectMapping, String linkQualifier) throws SynchronizationException {
        // The reverse of the guard in changeIncorporation: override assignments are processed only
        // for inbound mappings under sensitive sync.
        if (!isSensitiveSync(objectMapping) || isInvokedFromOutboundMapping(objectMapping)) {
            return OverrideAssignmentProcessor.NO_OP_OVERRIDE_ASSIGNMENT_PROCESSOR;
        }

        try {
            // Passing false keys the config on the target object set, which is the managed side
            // for an inbound mapping. A missing config becomes a failed promise, so getOrThrow
            // throws lastSyncMissing through the first catch.
            return getLastSyncConfig(objectMapping, false)
                .map(lastSyncConfig -> getManagedIdentityMapping(objectMapping)
                        .then(ObjectMapping::getName) //get the name of the outbound mapping
                        .then(mappingName -> new OverrideAssignmentProcessorImpl(connectionFactory,
                                lastSyncConfig, linkQualifier, mappingName, decryptFunction,
                                objectMapping.getSourceObjectSet(), provisionerConfigProvider)))
                .orElseGet(() -> Promises.newExceptionPromise(lastSyncMissing))
                .getOrThrow();
        } catch (SynchronizationException se) {
            throw se;
        } catch (ResourceException re) {
            throw new SynchronizationException(re);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();  // Restore the interrupted status
            throw new SynchronizationException(ie);
        }
    }

    /**
     * Gets the AccountPreservation implementation for the given sync operation.
     *
     * @param objectMapping ObjectMapping to check the preservation on
     * @return the AccountPreservation implementation, or default if unable to return an instance.
     * @throws SynchronizationException unable to obtain an AccountPreservation instance.
     */
    AccountPreservation accountPreservation(ObjectMapping objectMapping) throws SynchronizationException {
        //Do nothing if invoked from outbound mapping, the target does not have applications, or no reverse mapping
        if (isInvokedFromOutboundMapping(objectMapping) || !targetObjectSetHasApplications(objectMapping)
                || !hasReverseMapping(objectMapping)) {
            // return the default
            return AccountPreservation.NO_OP_ACCOUNT_PRESERVATION;
        }

        try {
            // Reached only for inbound mappings whose target has applications and whose reverse
            // mapping exists. The reverse mapping here is the outbound one, and the config is
            // keyed on the target set. Unlike the methods above, sensitive sync is not checked.
            return getLastSyncConfig(objectMapping, false)
                    .map(lastSyncConfig -> getReverseMapping(objectMapping)
                            .then(outboundMapping -> new GreatPreservationSystem(connectionFactory,
                                    objectMapping, outboundMapping, lastSyncConfig, schemaService,
                                    decryptFunction)))
                    .orElseGet(() -> Promises.newExceptionPromise(lastSyncMissing))
                    .getOrThrow();
        } catch (SynchronizationException se) {
            throw se;
        } catch (ResourceException re) {
            throw new SynchronizationException(re);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();  // Restore the interrupted status
            throw new SynchronizationException(ie);
        }
    }

    /**
     * Uses the same three gates as accountPreservation. When any gate fails,
     * ALWAYS_FAILS_ONBOARD_ACTION_APP_REFERENCE_PROVIDER is returned instead of the injected
     * provider.
     */
    ApplicationReferenceProvider applicationReferenceProvider(ObjectMapping objectMapping) {
        //Do nothing if invoked from outbound mapping, the target does not have applications, or no reverse mapping
        return isInvokedFromOutboundMapping(objectMapping) || !targetObjectSetHasApplications(objectMapping)
                || !hasReverseMapping(objectMapping)
                ? ApplicationReferenceProvider.ALWAYS_FAILS_ONBOARD_ACTION_APP_REFERENCE_PROVIDER
                : applicationReferenceProvider;
    }

    /**
     * Determines if the mapping was invoked from the an outbound mapping.
     *
     * @param invokedObjectMapping the current object mapping.
     * @return returns true if the mapping was invoked from an outbound mapping.
     */
    private boolean isInvokedFromOutboundMapping(ObjectMapping invokedObjectMapping) {
        // This is a case-sensitive prefix test that includes the slash. For example, "managed" on
        // its own or "Managed/user" counts as inbound.
        return invokedObjectMapping.getSourceObjectSet().startsWith("managed/");
    }

    /**
     * Gets the LastSyncConfig for the perspective of the given mapping.
     *
     * @param invokedObjectMapping current object mapping
     * @param invokedFromOutboundMapping if invoked from an outbound mapping.
     * @return the LastSyncConfig for the perspective of the given mapping.
     */
    private Optional<LastSyncConfig> getLastSyncConfig(ObjectMapping invokedObjectMapping, boolean invokedFromOutboundMapping) {
        // Always picks the object set on the managed side: the source when the mapping is
        // outbound, the target when it is inbound.
        return invokedFromOutboundMapping ? lastSyncConfigService.getLastSyncConfig(invokedObjectMapping.getSourceObjectSet())
                : lastSyncConfigService.getLastSyncConfig(invokedObjectMapping.getTargetObjectSet());
    }

    /**
     * Gets the managed identity mapping component of the current mapping.
     *
     * @param invokedObjectMapping current object mapping.
     * @return the managed identity mapping component of the current mapping.
     */
    private Promise<ObjectMapping, ResourceException> getManagedIdentityMapping(ObjectMapping invokedObjectMapping) {
        // Complementary to getSystemAccountMapping: exactly one of the pair returns the invoked
        // mapping unchanged.
        return isInvokedFromOutboundMapping(invokedObjectMapping) ? Promises.newResultPromise(invokedObjectMapping) : getReverseMapping(invokedObjectMapping);
    }

    /**
     * Gets the system account mapping component of the current mapping.
     *
     * @param invokedObjectMapping current object mapping.
     * @return the system account mapping component of the current mapping.
     */
    private Promise<ObjectMapping, ResourceException> getSystemAccountMapping(ObjectMapping invokedObjectMapping) {
        return !isInvokedFromOutboundMapping(invokedObjectMapping) ? Promises.newResultPromise(invokedObjectMapping) : getReverseMapping(invokedObjectMapping);
    }

    /**
     * Gets the object accessor of the managed identity.
     *
     * @param invokedFromOutboundMapping if invoked from an outbound mapping.
     * @param sourceObjectAccessor the accessor of source object.
     * @param targetObjectAccessor the accessor of target object.
     * @return the object accessor of the managed identity.
     */
    private LazyObjectAccessor getManagedAccessor(boolean invokedFromOutboundMapping,
            LazyObjectAccessor sourceObjectAccessor, LazyObjectAccessor targetObjectAccessor) {
        // Outbound mappings read from managed, so the managed object is the source. Inbound
        // mappings write to managed, so it is the target.
        return invokedFromOutboundMapping ? sourceObjectAccessor : targetObjectAccessor;
    }

    /**
     * Gets the object accessor of the system account.
     *
     * @param invokedFromOutboundMapping if invoked from an outbound mapping.
     * @param sourceObjectAccessor the accessor of source object.
     * @param targetObjectAccessor the accessor of target object.
     * @return the object accessor of the system account.
     */
    private LazyObjectAccessor getSystemAccessor(boolean invokedFromOutboundMapping,
            LazyObjectAccessor sourceObjectAccessor, LazyObjectAccessor targetObjectAccessor) {
        // Mirror of getManagedAccessor. The two methods always return different accessors for the
        // same flag.
        return !invokedFromOutboundMapping ? sourceObjectAccessor : targetObjectAccessor;
    }

    /**
     * Gets the mapping associated with the invoked mapping.  Outbound will have an inbound mapping and
     * an inbound mapping will have an outbound mapping.
     *
     * @param invokedObjectMapping the current object mapping.
     * @return the mapping associated with the invoked mapping.
     */
    private Promise<ObjectMapping, ResourceException> getReverseMapping(ObjectMapping invokedObjectMapping) {
        // An absent reverse mapping surfaces as a failed promise, which hasReverseMapping expects
        // to carry a 404.
        return mappings.reverseMappingForMappingName(invokedObjectMapping.getName());
    }

    /**
     * Determines whether the invoked mapping is an outbound or inbound mapping.
     *
     * @return outbound or inbound MappingDirection.
     */
    private MappingDirection getMappingDirection(boolean invokedFromOutboundMapping) {
        return invokedFromOutboundMapping ? MappingDirection.OUTBOUND : MappingDirection.INBOUND;
    }

    /**
     * Returns true if the provided mapping has a reverse mapping that also exists.
     *
     * @param mapping current mapping
     * @return true if the provided mapping has a reverse mapping that also exists.
     */
    private boolean hasReverseMapping(final ObjectMapping mapping) {
        try {
            // A 404 means there is no reverse mapping. Any other lookup failure is logged at debug
            // level and also yields false, so this method never throws.
            return getReverseMapping(mapping)
                    .then(reverseMapping -> Boolean.TRUE)
                    .thenCatchAsync(Promises.ignore(ResourceException.NOT_FOUND).andRespondWith(() -> Boolean.FALSE)
                            .orElseRethrow()).getOrThrow();
        } catch (ResourceException re) {
            logger.debug("Unexpected exception looking up reverse mapping for {}", mapping.getName(), re);
            return false;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Determines if sensitive synchronization is configured for the ObjectMapping: both the mapping and its
     * reverse mapping must define SOURCE_TARGET_CONFLICT. The reverse mapping is only looked up when the
     * current mapping defines it.
     *
     * @param currentMapping current ObjectMapping.
     * @return true, sensitive sync algorithm should be performed, false otherwise.
     * @throws SynchronizationException unable to determine if the ObjectMapping perform sensitive synchronization is configured.
     */
    private boolean isSensitiveSync(ObjectMapping currentMapping) throws SynchronizationException {
        //If the current mapping does not have SOURCE_TARGET_CONFLICT defined perform non-sensitive sync algorithm
        if (!mappingHasConflictSituation(currentMapping)) {
            // The reverse mapping is looked up only after the current mapping passes this check.
            return false;
        }

        try {
            // Any failure of the reverse lookup, not only a 404, falls back to non-sensitive sync.
            // Only an interrupt turns into a SynchronizationException.
            return getReverseMapping(currentMapping)
                    .then(reverseMapping -> {
                        //If the reverse mapping has SOURCE_TARGET_CONFLICT defined then
                        //perform sensitive sync algorithm, otherwise perform the non-sensitive sync algorithm.
                        if(mappingHasConflictSituation(reverseMapping)) {
                            return true;
                        } else {
                            //In this case, after looking on the reverse mapping, its determined that this is a non-sensitive sync scenario
                            logger.debug("Reverse mapping " + reverseMapping.getName()
                                    + " does not have SOURCE_TARGET_CONFLICT defined. Defaulting to non-sensitive sync.");

                            return false;
                        }
                    })
                    //if the reverse mapping cannot be obtained, default to non-sensitive sync.
                    .thenCatch(exception -> {
                        logger.debug("A reverse mapping not found for " + currentMapping.getName()
                                + ". Defaulting to non-sensitive sync.");

                        return false;
                    })
                    .getOrThrow();
        } catch (InterruptedException ex) {
            throw new SynchronizationException(ex);
        }
    }

    /**
     * Answers the question, has conflict situation.
     *
     * @param objectMapping current mapping.
     * @return true if mapping has conflict situation, otherwise false.
     */
    private static boolean mappingHasConflictSituation(ObjectMapping objectMapping) {
        // True when at least one policy is configured for SOURCE_TARGET_CONFLICT, whatever its
        // action.
        return objectMapping.getPolicies(Situation.SOURCE_TARGET_CONFLICT).size() > 0;
    }

    /**
     * Answers whether the current mapping has an Application object set on the target side of
     * the current mapping, reached through a relationship field with a reverse relationship.
     *
     * @param currentMapping current mapping
     * @return true if there is an Application objectSet
     */
    private boolean targetObjectSetHasApplications(ObjectMapping currentMapping) {
        // Every step must succeed: the target schema needs the application RDVP, an application
        // field that is a relationship with a reverse relationship, and a resource collection for
        // it. If any step is empty, the result is false.
        return schemaService.getSchema(ResourcePath.resourcePath(currentMapping.getTargetObjectSet()))
                .filter(DefaultApplicationReferenceProvider.hasApplicationRDVP())
                .flatMap(DefaultApplicationReferenceProvider.appRelationshipSchemaField)
                .filter(SchemaField.isRelationship.and(SchemaField.schemaFieldHasReverseRelationship))
                .flatMap(DefaultApplicationReferenceProvider.appResourceCollection)
                .isPresent();
    }

    /**
     * The direction of an object mapping.
     */
    public enum MappingDirection {
        /**
         * Inbound mapping, to managed/.
         */
        INBOUND,
        /**
         * Outbound mapping, from managed/.
         */
        OUTBOUND
    }
}
