/*
 * Looks up each meta behavior contract by resource path. It declares one lookup per getter of the
 * behavior bundle, thirteen in all. Each lookup takes a ResourcePath and returns that single
 * contract, so callers can fetch just the behavior they need.
 */
package org.braledex.openidm.meta;

import org.braledex.json.resource.ResourcePath;

/**
 * Meta service used to retrieve the meta behaviors for a given {@link ResourcePath}.
 */
public interface MetaService {
    /**
     * Lookup names mirror the bundle's getters with a trailing "For", so each lookup pairs with
     * exactly one getter.
     */
    ManagedObjectSchemaAugmentationBehavior getManagedObjectSchemaAugmentationBehaviorFor(ResourcePath path);

    RetrieveFieldForMetaBehavior getRetrieveFieldForMetaBehaviorFor(ResourcePath path);

    CreateObjectMetaBehavior getCreateObjectMetaBehaviorFor(ResourcePath path);

    UpdateObjectMetaBehavior getUpdateObjectMetaBehaviorFor(ResourcePath path);

    DeleteObjectMetaBehavior getDeleteObjectMetaBehaviorFor(ResourcePath path);

    RetrieveCreateDateBehavior getRetrieveCreateDateBehaviorFor(ResourcePath path);

    IncrementLoginCountBehavior getIncrementLoginCountBehaviorFor(ResourcePath path);

    RetrieveLoginCountBehavior getRetrieveLoginCountBehaviorFor(ResourcePath path);

    /**
     * Unlike most lookups here, this name drops the "Mark" of its type, matching
     * getStageCompletedBehavior in the bundle.
     */
    MarkStageCompletedBehavior getStageCompletedBehaviorFor(ResourcePath path);

    RetrieveStageCompletedBehavior getRetrieveStageCompletedBehaviorFor(ResourcePath path);

    /**
     * This name drops the "Accepted" of its type, matching getUpdateTermsAndConditionsBehavior in
     * the bundle.
     */
    UpdateTermsAndConditionsAcceptedBehavior getUpdateTermsAndConditionsBehaviorFor(ResourcePath path);

    RetrieveTermsAndConditionsAcceptedBehavior getRetrieveTermsAndConditionsAcceptedBehaviorFor(ResourcePath path);

    SetTermsAndConditionsAcceptedBehavior getSetTermsAndConditionsAcceptedBehaviorFor(ResourcePath path);
}
