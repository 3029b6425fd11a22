package org.braledex.openidm.sync;

import java.util.function.Function;

import org.braledex.json.JsonValue;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Provides state of existing assignments for an external system
 */
@Component(name = ChangeDetectionStateProvider.NAME, service = ChangeDetectionStateProvider.class)
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM ChangeDetectionStateProvider")
public class ChangeDetectionStateProvider {
    /**
     * Component Name.
     */
    public static final String NAME = "org.braledex.openidm.sync.changedetectionstateprovider";

    private final LastSyncConfigService lastSyncConfigService;
    private final DecryptionFunction decryptFunction;

    /**
     * The DecryptionFunction is restricted to the alwaysCopy=true provider and is shared by every
     * assignment processor this class creates.
     */
    @Activate
    public ChangeDetectionStateProvider(@Reference LastSyncConfigService lastSyncConfigService,
            @Reference (target = "(alwaysCopy=true)") DecryptionFunction decryptionFunction) {
        this.lastSyncConfigService = lastSyncConfigService;
        this.decryptFunction = decryptionFunction;
    }

    /**
     * Build a representation of an identity, calculating the effective assignments that the identity
     * had at the last point of synchronization with the given account with the given link qualifier.
     * @param context the request context.
     * @param managedIdentityMapping the mapping for the identity in question
     * @param managedObject the representation of the identity
     * @param linkQualifier link qualifer of the external system
     * @return the merged representation of the identity with its assignments
     */
    public JsonValue getLastKnownState(
            Context context, ObjectMapping managedIdentityMapping, JsonValue managedObject,
            String linkQualifier) throws SynchronizationException {
        // The config is keyed on the source set of managedIdentityMapping, so that mapping must be
        // the outbound one, with source under managed/. Assignment processing failures surface as
        // ResourceRuntimeException, not SynchronizationException.
        return lastSyncConfigService.getLastSyncConfig(managedIdentityMapping.getSourceObjectSet())
                .map(newLastSyncAssignmentProcessor(context, managedIdentityMapping.getName(), linkQualifier))
                .map(applyAssignments(managedObject))
                .orElseThrow(() -> new SynchronizationException("No lastSyncConfig found"));
    }

    /**
     * Build a representation of an identity, calculating the assignments that the identity
     * currently has for the target external system.
     * @param context the request context.
     * @param managedIdentityMapping the mapping for the identity in question
     * @param managedObject the representation of the identity
     * @param linkQualifier link qualifer of the external system
     * @return the merged representation of the identity with its assignments
     */
    public JsonValue getIntendedState(
            Context context, ObjectMapping managedIdentityMapping, JsonValue managedObject,
            String linkQualifier) throws SynchronizationException {
        // Same lookup as getLastKnownState. The only difference is the processor, which computes
        // the assignments the identity has now rather than those recorded at the last sync.
        return lastSyncConfigService.getLastSyncConfig(managedIdentityMapping.getSourceObjectSet())
                .map(newEffectiveAssignmentProcessor(context, managedIdentityMapping.getName(), linkQualifier))
                .map(applyAssignments(managedObject))
                .orElseThrow(() -> new SynchronizationException("No lastSyncConfig found"));
    }

    private Function<LastSyncConfig, AssignmentProcessor> newEffectiveAssignmentProcessor(
            Context context, String mappingName, String linkQualifier) {
        return lastSyncConfig -> new EffectiveAssignmentProcessor(context, mappingName, linkQualifier, lastSyncConfig,
                decryptFunction);
    }

    private Function<LastSyncConfig, AssignmentProcessor> newLastSyncAssignmentProcessor(
            Context context, String mappingName, String linkQualifier) {
        return lastSyncConfig -> new LastSyncAssignmentProcessor(context, mappingName,
                linkQualifier, lastSyncConfig, decryptFunction);
    }

    /**
     * Function cannot throw checked exceptions, so a SynchronizationException from
     * applyAssignments leaves this lambda wrapped in the unchecked ResourceRuntimeException.
     */
    private Function<AssignmentProcessor, JsonValue> applyAssignments(JsonValue sourceObj)
            throws ResourceRuntimeException {
        return assignmentProcessor -> {
            try {
                // The result is written into a new empty object on each call rather than into
                // managedObject.
                JsonValue obj = JsonValue.json(JsonValue.object());
                assignmentProcessor.applyAssignments(sourceObj, null, obj, null);
                return obj;
            } catch (SynchronizationException e) {
                throw new ResourceRuntimeException(e);
            }
        };
    }
}
