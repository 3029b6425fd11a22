// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.core;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;

/**
 * A stage of a self-service process.
 *
 * @param <C> the type of the stage configuration
 */
public interface ProgressStage<C> {

    /**
     * Returns what the client must give before the stage can advance.
     *
     * @param context the process context
     * @param config the stage configuration
     * @return the requirements, as a JSON schema
     * @throws ResourceException if the stage cannot start
     */
    JsonValue gatherInitialRequirements(ProcessContext context, C config) throws ResourceException;

    /**
     * Advances the stage with the client's input.
     *
     * @param context the process context
     * @param config the stage configuration
     * @return the response
     * @throws ResourceException if the stage fails
     */
    StageResponse advance(ProcessContext context, C config) throws ResourceException;
}
