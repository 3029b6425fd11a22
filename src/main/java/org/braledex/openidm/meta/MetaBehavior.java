/*
 * Bundles one instance of each meta behavior contract behind thirteen getters, so one object can
 * supply every meta operation at once.
 */
package org.braledex.openidm.meta;

public interface MetaBehavior {
    ManagedObjectSchemaAugmentationBehavior getManagedObjectSchemaAugmentationBehavior();
    RetrieveFieldForMetaBehavior getRetrieveFieldForMetaBehavior();
    CreateObjectMetaBehavior getCreateObjectMetaBehavior();
    UpdateObjectMetaBehavior getUpdateObjectMetaBehavior();
    DeleteObjectMetaBehavior getDeleteObjectMetaBehavior();
    RetrieveCreateDateBehavior getRetrieveCreateDateBehavior();

    /**
     * The login-count pair: one getter yields the contract that increments, the other the one that
     * reads.
     */
    IncrementLoginCountBehavior getIncrementLoginCountBehavior();
    RetrieveLoginCountBehavior getRetrieveLoginCountBehavior();

    /**
     * The stage pair: one marks a stage as done, the other checks it.
     */
    MarkStageCompletedBehavior getStageCompletedBehavior();
    RetrieveStageCompletedBehavior getRetrieveStageCompletedBehavior();

    /**
     * The terms trio: an asynchronous update, a read, and a synchronous set on an object.
     */
    UpdateTermsAndConditionsAcceptedBehavior getUpdateTermsAndConditionsBehavior();
    RetrieveTermsAndConditionsAcceptedBehavior getRetrieveTermsAndConditionsAcceptedBehavior();
    SetTermsAndConditionsAcceptedBehavior getSetTermsAndConditionsAcceptedBehavior();
}
