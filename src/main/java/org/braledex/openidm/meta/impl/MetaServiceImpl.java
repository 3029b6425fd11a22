/*
 * Routes every per-collection meta lookup to the MetaBehavior bound for that resource collection,
 * and falls back to a do-nothing behavior when none is bound. The OSGi runtime calls
 * bindMetaBehavior and unbindMetaBehavior as MetaBehavior services appear and leave, and each call
 * reads the service's "resourceCollection" property to build the map key. Each public getter goes
 * through getMetaBehaviorFor and then asks the chosen behavior for one specific part, so its
 * result reflects the bindings at the moment of the call. The map is concurrent because dynamic
 * binding can change it while lookups run on other threads.
 */
package org.braledex.openidm.meta.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.meta.CreateObjectMetaBehavior;
import org.braledex.openidm.meta.DeleteObjectMetaBehavior;
import org.braledex.openidm.meta.IncrementLoginCountBehavior;
import org.braledex.openidm.meta.ManagedObjectSchemaAugmentationBehavior;
import org.braledex.openidm.meta.MarkStageCompletedBehavior;
import org.braledex.openidm.meta.MetaBehavior;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.meta.RetrieveCreateDateBehavior;
import org.braledex.openidm.meta.RetrieveFieldForMetaBehavior;
import org.braledex.openidm.meta.RetrieveLoginCountBehavior;
import org.braledex.openidm.meta.RetrieveStageCompletedBehavior;
import org.braledex.openidm.meta.RetrieveTermsAndConditionsAcceptedBehavior;
import org.braledex.openidm.meta.SetTermsAndConditionsAcceptedBehavior;
import org.braledex.openidm.meta.UpdateObjectMetaBehavior;
import org.braledex.openidm.meta.UpdateTermsAndConditionsAcceptedBehavior;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * MetaService that hands out the behaviors of the {@link MetaBehavior} bound for a resource collection.
 */
@Component(name = MetaServiceImpl.NAME)
@ServiceDescription("OpenIDM MetaService factory")
@ServiceVendor("BraleDex AS.")
public class MetaServiceImpl implements MetaService {
    static final String NAME = "org.braledex.openidm.metaservice";

    /*
     * Bound meta behaviors keyed by their resource collection; collections
     * without one fall back to the null behavior
     */
    private final Map<ResourcePath, MetaBehavior> metaServiceMap = new ConcurrentHashMap<>();

    /**
     * Binds a {@link MetaBehavior} instance.
     *
     * @param metaBehavior the {@link MetaBehavior} instance to bind.
     * @param properties the service properties.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE)
    void bindMetaBehavior(
            MetaBehavior metaBehavior, Map<String, Object> properties) {
        // The property is cast to String, so a service whose resourceCollection is not a String
        // fails here with ClassCastException; a value such as "managed/user" becomes the key that
        // later lookups with an equal ResourcePath will match.
        final ResourcePath resourceCollection =
                ResourcePath.resourcePath((String) properties.get("resourceCollection"));
        // A second behavior bound for the same collection replaces the first in the map, so
        // lookups then reach the newer one.
        metaServiceMap.put(resourceCollection, metaBehavior);
    }

    /**
     * Unbinds a {@link MetaBehavior} instance.
     *
     * @param metaBehavior the {@link MetaBehavior} instance to unbind.
     * @param properties the service properties.
     */
    void unbindMetaBehavior(
            MetaBehavior metaBehavior, Map<String, Object> properties) {
        // The key must be built exactly as in bindMetaBehavior, or the removal below would look
        // for a different path and leave the entry in place.
        final ResourcePath resourceCollection =
                ResourcePath.resourcePath((String) properties.get("resourceCollection"));
        // Removes the behavior mapped to the collection only if it is the departing instance,
        // so one bound after it is kept. With none left, lookups for that collection fall back
        // to the null behavior.
        metaServiceMap.remove(resourceCollection, metaBehavior);
    }

    /**
     * ConcurrentHashMap stores no null values, so a missing key is the only way to reach the
     * default here; a null resourceCollection makes the map throw NullPointerException.
     */
    private MetaBehavior getMetaBehaviorFor(ResourcePath resourceCollection) {
        return metaServiceMap.getOrDefault(resourceCollection, NullMetaBehavior.NULL_META_SERVICE_BEHAVIOR);
    }

    /**
     * Each getter repeats the lookup on every call rather than keeping the behavior, so a behavior
     * bound or unbound later is seen by the next call.
     */
    @Override
    public ManagedObjectSchemaAugmentationBehavior getManagedObjectSchemaAugmentationBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getManagedObjectSchemaAugmentationBehavior();
    }

    @Override
    public RetrieveFieldForMetaBehavior getRetrieveFieldForMetaBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getRetrieveFieldForMetaBehavior();
    }

    @Override
    public CreateObjectMetaBehavior getCreateObjectMetaBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getCreateObjectMetaBehavior();
    }

    @Override
    public UpdateObjectMetaBehavior getUpdateObjectMetaBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getUpdateObjectMetaBehavior();
    }

    @Override
    public DeleteObjectMetaBehavior getDeleteObjectMetaBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getDeleteObjectMetaBehavior();
    }

    @Override
    public RetrieveCreateDateBehavior getRetrieveCreateDateBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getRetrieveCreateDateBehavior();
    }

    @Override
    public IncrementLoginCountBehavior getIncrementLoginCountBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getIncrementLoginCountBehavior();
    }

    @Override
    public RetrieveLoginCountBehavior getRetrieveLoginCountBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getRetrieveLoginCountBehavior();
    }

    /**
     * The method name leaves out "Mark", but it returns the behavior that marks a stage completed,
     * taken from the behavior's getStageCompletedBehavior.
     */
    @Override
    public MarkStageCompletedBehavior getStageCompletedBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getStageCompletedBehavior();
    }

    @Override
    public RetrieveStageCompletedBehavior getRetrieveStageCompletedBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getRetrieveStageCompletedBehavior();
    }

    /**
     * Returns the update side of terms-and-conditions handling; reading and setting acceptance
     * come from the two getters after it.
     */
    @Override
    public UpdateTermsAndConditionsAcceptedBehavior getUpdateTermsAndConditionsBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getUpdateTermsAndConditionsBehavior();
    }

    @Override
    public RetrieveTermsAndConditionsAcceptedBehavior getRetrieveTermsAndConditionsAcceptedBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getRetrieveTermsAndConditionsAcceptedBehavior();
    }

    @Override
    public SetTermsAndConditionsAcceptedBehavior getSetTermsAndConditionsAcceptedBehaviorFor(ResourcePath resourceCollection) {
        return getMetaBehaviorFor(resourceCollection).getSetTermsAndConditionsAcceptedBehavior();
    }

}
