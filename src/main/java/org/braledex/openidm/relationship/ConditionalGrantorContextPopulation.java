package org.braledex.openidm.relationship;

import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Adds a {@link ConditionalGrantorContext} to the context of a signal sent to a collection whose objects are
 * conditional grantees.
 */
@Component(name = "org.braledex.openidm.relationship.ConditionalGrantorContextPopulation",
        service = ConditionalGrantorContextPopulation.class)
public class ConditionalGrantorContextPopulation {

    private final SchemaService schemaService;

    @Activate
    public ConditionalGrantorContextPopulation(@Reference SchemaService schemaService) {
        this.schemaService = schemaService;
    }

    /**
     * @param context the context of the signal
     * @param targetCollection the collection of the signalled object
     * @return the context, with a grantor context if the collection's objects are conditional grantees and the
     *         context holds none yet
     */
    public Context processConditionalGrantorContext(Context context, ResourcePath targetCollection) {
        // If a grantor context is already present, the same context is returned, so nested signals
        // share one cache. No schema, or a schema with no conditional grantee state, also adds
        // nothing.
        if (context.containsContext(ConditionalGrantorContext.class)
                || schemaService.getSchema(targetCollection)
                        .map(schema -> schema.granteeConditionalAssociationState().isEmpty()).orElse(true)) {
            return context;
        }
        // The new context wraps the given one, so the parent's contexts stay reachable.
        return new ConditionalGrantorContext(context);
    }
}
