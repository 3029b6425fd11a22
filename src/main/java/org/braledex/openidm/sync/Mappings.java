package org.braledex.openidm.sync;

import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ResourceException;
import org.braledex.util.promise.Promise;

/**
 * An interface that defines a sever or contextual scope for {@link ObjectMapping} retrieval.
 */
public interface Mappings extends Iterable<ObjectMapping> {

    /**
     * Retrieves an objectMapping by the provided mapping name.
     *
     * @param name The mapping name to retrieve.
     * @return An {@code Optional} of the {@code ObjectMapping} requested.
     */
    Optional<ObjectMapping> getMapping(String name);

    /**
     * Creates a Stream of the ObjectMapping registered.
     *
     * @return A Stream of ObjectMapping.
     */
    default Stream<ObjectMapping> stream() {
        // A sequential stream built from this object's own iterator, so it yields the same
        // mappings as iteration does.
        return StreamSupport.stream(spliterator(), false);
    }

    /**
     * Returns the complete group of linked source mappings for the given source mapping name.
     * Sub-assignment mappings are always placed before the assignment mapping to be processed before the
     * assignment mapping.
     *
     * @param mappingName the source mapping name for that the group of linked mappings shall be returned
     * @return The mappings group
     */
    Promise<LinkedMappings, ResourceException> linkedMappingsForMappingName(String mappingName);

    /**
     * Returns the mapping for the linked non-account object type to the given source mapping name.
     *
     * @param mappingName      the source system mapping name
     * @param identityOfTarget identity of local target used for reconciliation of non-account objects
     * @return The sub-assignments mapping,
     * or just the parental managed-user object mapping
     * in case there is no corresponding managed mapping for this sub-assignment.
     */
    Promise<ObjectMapping, ResourceException> mappingForNonAccountObject(final String mappingName,
            final JsonPointer identityOfTarget);

    /**
     * Returns the mapping for the unlinked managed-user object type to the given source mapping name.
     *
     * @param accountMappingName Example: system/adldapmock/account
     * @return Mapping managed/alpha_user_sync_account
     */
    Promise<ObjectMapping, ResourceException> objectMappingForName(final String accountMappingName);

    /**
     * Returns the reverse mapping of the given mappingName. For example, if the provided mappingName is [system
     * /adldapmock/account] then the reverse mapping [managed/alpha_user_sync_account] would be returned.
     *
     * @param mappingName the source mapping for which the reverse mapping should be returned.
     * @return The reverse mapping in case one is defined,
     */
    Promise<ObjectMapping, ResourceException> reverseMappingForMappingName(final String mappingName);
}
