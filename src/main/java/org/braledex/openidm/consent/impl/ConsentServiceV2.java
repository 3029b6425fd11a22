package org.braledex.openidm.consent.impl;

import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.consent.impl.ConsentMappingQueryFilterVisitor.consentVisitor;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.util.List;

import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.consent.ConsentService;
import org.braledex.openidm.consent.impl.api.ConsentMappingResource;
import org.braledex.openidm.consent.impl.api.IsEnabledActionResponse;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.sync.Mappings;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal OpenIDM consent service.
 *
 * Implements both {@link ConsentService} (to allow downstream services to ask authoritative questions relating to
 * OpenIDM consent state) and {@link CollectionResourceProvider} (to allow clients to test for whether consent is
 * enabled as well as to access a list of the mappings that require consent acknowledgement).
 *
 * This rendition serves up version 2 of the consent API. It provides a query-filtered form of the list of consent
 * mappings, using the mapping name as the resource ID.
 *
 * Version 1 of this API also remains available, and is implemented by {@link ConsentServiceV1}.
 *
 */
@Component(name = ConsentServiceV2.PID, service = { CollectionResourceProvider.class,
        ConsentService.class })
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Consent Service")
@RouterPrefix(ConsentService.CONSENT_ROUTER_PATH)
@RouterVersion("2.0")
@CollectionProvider(details = @Handler(id = "consentService:2",
        title = "Consent",
        description = "Service that supports Privacy and Consent.",
        mvccSupported = false,
        resourceSchema = @Schema(fromType = ConsentMappingResource.class)))
public class ConsentServiceV2 extends ConsentServiceV1 {

    // A distinct PID lets this component exist alongside ConsentServiceV1 under the same router
    // prefix. The two are told apart by RouterVersion.
    static final String PID = "org.braledex.openidm.consentservice2";

    private static final Logger logger = LoggerFactory.getLogger(ConsentServiceV2.class);


    /**
     * Simple {@link CollectionResourceProvider} service implementation.
     * @param mappings the mappings
     * @param schemaService the schema service
     */
    @Activate
    public ConsentServiceV2(@Reference Mappings mappings, @Reference SchemaService schemaService) {
        super(mappings, schemaService);
        logger.info("OpenIDM Consent Service (v2) is activated.");
    }

    /**
     * Deactivate the consent service.
     * @param context the component context
     */
    @Override
    @Deactivate
    void deactivate(ComponentContext context) {
        // This overrides the version 1 method without calling super, so deactivation logs only the
        // v2 message.
        logger.info("OpenIDM Consent Service (v2) is deactivated.");
    }

    /**
     * Remove the getConsentMappings action - in version 2 we require queries to be performed instead.
     *
     * @param context the context for the action
     * @param request the action request
     * @return a 400 for any action other than isEnabled, otherwise proceeds as before.
     */
    @Override
    @Actions(@org.braledex.api.annotations.Action(
         name = "isEnabled",
         operationDescription = @Operation(description = "Return true iff consent support is enabled."),
             response = @Schema(fromType = IsEnabledActionResponse.class)))
    public Promise<ActionResponse, ResourceException> actionCollection(Context context, ActionRequest request) {
        // Only isEnabled is passed to version 1. getConsentMappings still exists in Action, but
        // here it gets a 400 instead of being answered, so clients must use a query.
        if (Action.isEnabled.name().equals(request.getAction())) {
            return super.actionCollection(context, request);
        } else {
            return new BadRequestException(request.getAction() + " is an invalid action").asPromise();
        }
    }

    /**
     * Handle query on the consent collection.
     *
     * @param context the query context
     * @param request the query request
     * @param handler a handle to deliver results to
     * @return a promise of the query response holding the number of matching mappings
     */
    @Query(type = QueryType.FILTER,
            operationDescription = @Operation(
                    description = "Provides the list of mappings for which consent is required."
            ))
    public Promise<QueryResponse, ResourceException> queryCollection(Context context,
            QueryRequest request,
            QueryResourceHandler handler) {
        // Queries by queryId or expression carry no filter and are rejected. "_queryFilter=true"
        // returns every consent mapping.
        if (request.getQueryFilter() == null) {
            return newExceptionPromise(new BadRequestException("Only query filter is supported on this endpoint"));
        }
        // The filter is converted to a predicate by the shared visitor; its parameter type is
        // Void, hence null. The predicate is combined with the consent-required check.
        List<JsonValue> consentMappings = getMappingsThatRequireConsent(
                request.getQueryFilter().accept(consentVisitor(), null));
        for (JsonValue mapping : consentMappings) {
            // The mapping name is the resource ID. The revision is null because MVCC is not
            // supported.
            handler.handleResource(newResourceResponse(mapping.get("name").asString(), null, mapping));
        }
        // All results are sent through the handler, with no paging cookie. The exact count equals
        // the number of resources delivered.
        return newResultPromise(newQueryResponse(null, CountPolicy.EXACT, consentMappings.size()));
    }
}
