package org.braledex.openidm.relationship;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

/**
 * Computes the relationship-derived virtual properties (RDVPs) of an object type: properties whose values are
 * gathered by walking the object's relationships (their {@code queryConfig}).
 */
public interface RelationshipDerivedVirtualPropertyConstitution {

    /**
     * @param context the context of the request
     * @param vertexId the object's id, or null
     * @param relationshipState the object's relationship fields, as far as the caller has them
     * @param relationshipFields the relationship fields whose change asks for the computation
     * @param existingVirtualPropertyState the object's virtual properties before
     * @return the virtual properties, by name
     */
    Map<String, Object> processVirtualProperties(Context context, String vertexId, JsonValue relationshipState,
            Collection<JsonPointer> relationshipFields, JsonValue existingVirtualPropertyState)
            throws ResourceException;

    /** @return the names of the virtual properties computed */
    List<JsonPointer> getVirtualPropertiesNames();
}
