/*
 * Supplies a MetaBehavior whose every part does nothing or reports nothing, and MetaServiceImpl
 * uses it for collections with no bound behavior. Writes complete at once with an empty JSON
 * object or with their input unchanged, and reads return an empty Optional or false.
 */
package org.braledex.openidm.meta.impl;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.openidm.meta.CreateObjectMetaBehavior;
import org.braledex.openidm.meta.DeleteObjectMetaBehavior;
import org.braledex.openidm.meta.IncrementLoginCountBehavior;
import org.braledex.openidm.meta.ManagedObjectSchemaAugmentationBehavior;
import org.braledex.openidm.meta.MarkStageCompletedBehavior;
import org.braledex.openidm.meta.MetaBehavior;
import org.braledex.openidm.meta.RetrieveCreateDateBehavior;
import org.braledex.openidm.meta.RetrieveFieldForMetaBehavior;
import org.braledex.openidm.meta.RetrieveLoginCountBehavior;
import org.braledex.openidm.meta.RetrieveStageCompletedBehavior;
import org.braledex.openidm.meta.RetrieveTermsAndConditionsAcceptedBehavior;
import org.braledex.openidm.meta.SetTermsAndConditionsAcceptedBehavior;
import org.braledex.openidm.meta.UpdateObjectMetaBehavior;
import org.braledex.openidm.meta.UpdateTermsAndConditionsAcceptedBehavior;
import org.braledex.util.promise.Promises;

/**
 * This is the default meta behavior for the {@link org.braledex.openidm.meta.MetaService}. It implements all the
 * behaviors in the simplest manner possible (e.g. doing nothing)
 */
public final class NullMetaBehavior implements MetaBehavior {
    /**
     * Single shared instance; the private constructor keeps others from being made.
     */
    public static final MetaBehavior NULL_META_SERVICE_BEHAVIOR = new NullMetaBehavior();

    private NullMetaBehavior() {
        // singleton, use NULL_META_SERVICE_BEHAVIOR
    }

    @Override
    public ManagedObjectSchemaAugmentationBehavior getManagedObjectSchemaAugmentationBehavior() {
        // Accepts its argument and changes nothing.
        return unused -> {
        };
    }

    @Override
    public RetrieveFieldForMetaBehavior getRetrieveFieldForMetaBehavior() {
        // No field is reported, so callers get an empty Optional.
        return Optional::empty;
    }

    @Override
    public CreateObjectMetaBehavior getCreateObjectMetaBehavior() {
        // Ignores the object and completes at once with an empty JSON object, so no meta data is
        // written on create.
        return (context, object) -> Promises.newResultPromise(JsonValue.json(JsonValue.object()));
    }

    @Override
    public UpdateObjectMetaBehavior getUpdateObjectMetaBehavior() {
        // Curried: given a context, it returns a function that completes immediately with its
        // input unchanged.
        return context -> input -> Promises.newResultPromise(input);
    }

    @Override
    public DeleteObjectMetaBehavior getDeleteObjectMetaBehavior() {
        // Likewise passes the object through untouched once the context and input are supplied.
        return (context, input) -> object -> Promises.newResultPromise(object);
    }

    @Override
    public RetrieveCreateDateBehavior getRetrieveCreateDateBehavior() {
        return unused -> Optional.empty();
    }

    @Override
    public IncrementLoginCountBehavior getIncrementLoginCountBehavior() {
        // Completes with an empty JSON object without counting anything, so a later login-count
        // read stays empty.
        return (context, resourceId) -> Promises.newResultPromise(JsonValue.json(JsonValue.object()));
    }

    @Override
    public RetrieveLoginCountBehavior getRetrieveLoginCountBehavior() {
        return unused -> Optional.empty();
    }

    @Override
    public MarkStageCompletedBehavior getStageCompletedBehavior() {
        // Records nothing, so the stage-completed check below keeps answering false.
        return (context, resource, unused) -> {
        };
    }

    @Override
    public RetrieveStageCompletedBehavior getRetrieveStageCompletedBehavior() {
        // Every stage reads as not completed, whatever the arguments.
        return (unused1, unused2) -> false;
    }

    @Override
    public UpdateTermsAndConditionsAcceptedBehavior getUpdateTermsAndConditionsBehavior() {
        // Ignores all five arguments and completes with an empty JSON object.
        return (context, resourcePath, unused1, unused2, unused3) -> Promises.newResultPromise(JsonValue.json(JsonValue.object()));
    }

    @Override
    public RetrieveTermsAndConditionsAcceptedBehavior getRetrieveTermsAndConditionsAcceptedBehavior() {
        return unused -> Optional.empty();
    }

    @Override
    public SetTermsAndConditionsAcceptedBehavior getSetTermsAndConditionsAcceptedBehavior() {
        // Returns the object it was given, so no acceptance is set on it.
        return (object, unused) -> object;
    }
}
