/*
 * Exposes the mappings that need user consent, both to Java callers through
 * getMappingsThatRequireConsent and to REST clients through the isEnabled and getConsentMappings
 * collection actions. Each consent mapping is turned into a JSON summary whose field list comes
 * from the schema of the mapping's source object set, merged from two strategies: reading each
 * property's source pointer, and dry-running the property mappings. The injected Mappings and
 * SchemaService are fixed at construction and the two field-list helpers are static instances with
 * no fields of their own, so the service keeps nothing between requests.
 */
package org.braledex.openidm.consent.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newActionResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.Stability;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.consent.ConsentService;
import org.braledex.openidm.consent.impl.api.ConsentMappingResource;
import org.braledex.openidm.consent.impl.api.IsEnabledActionResponse;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.sync.Mappings;
import org.braledex.openidm.sync.ObjectMapping;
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
 * This rendition serves up version 1 of the consent API.
 *
 */
@Component(name = ConsentServiceV1.PID, service = { CollectionResourceProvider.class,
        ConsentService.class })
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Consent Service")
@RouterPrefix(ConsentService.CONSENT_ROUTER_PATH)
@RouterVersion("1.0")
@CollectionProvider(details = @Handler(id = "consentService:1",
        title = "Consent",
        description = "Service that supports Privacy and Consent.",
        mvccSupported = false,
        resourceSchema = @Schema(fromType = ConsentMappingResource.class)))
public class ConsentServiceV1 implements ConsentService, CollectionResourceProvider {

    static final String PID = "org.braledex.openidm.consentservice";

    private static final Logger logger = LoggerFactory.getLogger(ConsentServiceV1.class);
    // Key of the single boolean in the isEnabled response.
    static final String ENABLED = "enabled";
    // Turns a schema field into the attribute/title map that both field-list strategies emit;
    // equal maps are what getFieldList later deduplicates.
    static final Function<SchemaField, Map<String, Object>> attributeAndTitle = field ->
            object(
                    field("attribute", field.getName()),
                    field("title", field.getTitle()));

    private final Mappings mappings;
    private final SchemaService schemaService;
    // Shared by every instance, including the version 2 subclass; neither helper holds per-call
    // fields.
    private static final SourcePropertyFieldList sourcePropertyFieldList = new SourcePropertyFieldList();
    private static final DryRunPropertyMappingFieldList dryRunPropertyMappingFieldList =
            new DryRunPropertyMappingFieldList();

    /**
     * Simple {@link CollectionResourceProvider} service implementation.
     */
    @Activate
    public ConsentServiceV1(@Reference Mappings mappings,
                            @Reference SchemaService schemaService) {
        // The references come from OSGi injection when the component is activated.
        this.mappings = mappings;
        this.schemaService = schemaService;
        logger.info("OpenIDM Consent Service is activated.");
    }

    /**
     * Deactivate the consent service.
     * @param context the component context
     */
    @Deactivate
    void deactivate(ComponentContext context) {
        logger.info("OpenIDM Consent Service is deactivated.");
    }

    // Constant names double as the wire action names, since the request's action string is
    // resolved against this enum and the version 2 subclass compares Action.isEnabled.name() to
    // it.
    enum Action {
        /** Determines if the consent API is enabled. */
        isEnabled,
        /** Get the list of mappings that require consent. */
        getConsentMappings
    }

    @Override
    @Actions({
            @org.braledex.api.annotations.Action(
                    name = "isEnabled",
                    operationDescription
                    = @Operation(description = "Return true iff consent support is enabled."),
                    response = @Schema(fromType = IsEnabledActionResponse.class)),
            @org.braledex.api.annotations.Action(
                    name = "getConsentMappings",
                    operationDescription
                    = @Operation(description = "Get the list of mappings that require consent. "
                    + " Deprecated: Use GET /consent?_queryFilter=true instead",
                    stability = Stability.DEPRECATED),
                    response = @Schema(fromType = ConsentMappingResource.class))})
    public Promise<ActionResponse, ResourceException> actionCollection(Context context, ActionRequest request) {
        try {
            // An action name that resolves to no constant raises IllegalArgumentException, which
            // the catch below turns into a 400 Bad Request.
            switch (request.getActionAsEnum(Action.class)) {
            case isEnabled:
                // Always reports true; the response body is {"enabled": true}.
                return newActionResponse(json(object(field(ENABLED, true)))).asPromise();
            case getConsentMappings:
                // Passes an accept-all predicate, so only isConsentRequired decides which mappings
                // are listed.
                return newActionResponse(json(getMappingsThatRequireConsent(m -> true))).asPromise();
            default:
                return new NotSupportedException(request.getAction() + " is not supported").asPromise();
            }
        } catch (IllegalArgumentException e) {
            return new BadRequestException(e).asPromise();
        }
    }

    @Override
    public List<JsonValue> getMappingsThatRequireConsent(Predicate<ObjectMapping> mappingFilter) {
        // Keeps the order of the Mappings stream; the consent check runs before the caller's
        // predicate, so the caller's filter only sees mappings that require consent.
        return mappings.stream()
                .filter(ObjectMapping::isConsentRequired)
                .filter(mappingFilter)
                .map(this::getMappingDetail)
                .collect(Collectors.toList());
    }

    private JsonValue getMappingDetail(ObjectMapping mapping) {
        // The resulting object holds name, displayName, icon, accessLevel and fields; the version
        // 2 query uses the name entry as the resource ID.
        return json(
                object(field("name", mapping.getName()),
                        field("displayName", mapping.getDisplayName()),
                        field("icon", mapping.getIcon()),
                        // the access level is currently fixed
                        field("accessLevel", "Actual Profile"),
                        field("fields", getFieldList(mapping))));
    }

    private JsonValue getFieldList(ObjectMapping mapping) {
        // Looks up the schema by the mapping's source object set path; without a schema the field
        // list is empty. Source-property fields come first, then dry-run fields, and distinct
        // drops any map already emitted, so a field found by both strategies appears once.
        return json(schemaService.getSchema(resourcePath(mapping.getSourceObjectSet()))
                .map(schema -> Stream.concat(sourcePropertyFieldList.apply(mapping, schema),
                                dryRunPropertyMappingFieldList.apply(mapping, schema))
                        .distinct()
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList()));
    }


}
