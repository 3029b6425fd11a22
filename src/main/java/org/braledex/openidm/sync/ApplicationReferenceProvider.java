package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * An interface for component able to provide a link between an application and an account.
 */
public interface ApplicationReferenceProvider {

    /**
     * Passes the account through unchanged and adds no application reference.
     */
    ApplicationReferenceProvider ALWAYS_FAILS_ONBOARD_ACTION_APP_REFERENCE_PROVIDER =
            (context, appResourcePath, targetObjectSet, targetObject, targetObjectId) ->
                    Promises.newResultPromise(targetObject);

    /**
     * Generates the necessary application reference information against the account provided and
     * returns the modified account object.
     *
     * @param context A non-null context
     * @param appResourcePath application resource path in the managed object space
     * @param targetObjectSet account resource collection
     * @param targetObject the account to be modified
     * @param targetObjectId id of the account object
     * @return resulting account object
     */
    Promise<JsonValue, ResourceException> grantApplicationToTarget(Context context,
            ResourcePath appResourcePath, String targetObjectSet, JsonValue targetObject, String targetObjectId);

    /**
     * Returns the managed/application resource path that uniquely identifies the application associated with the
     * processed {@code mappingName}.
     *
     * @param context A non-null context
     * @param mappingName mapping name
     * @param targetResourceCollection target resource collection of the mapping
     * @return resource path
     * @throws SynchronizationException if application reference is not supported
     */
    default ResourcePath applicationForMapping(Context context, String mappingName, String targetResourceCollection)
            throws SynchronizationException {
        // Implementations that support application references must override this, or every mapping
        // fails.
        throw new SynchronizationException("Sync mapping " + mappingName + " must have an associated application");
    }
}
