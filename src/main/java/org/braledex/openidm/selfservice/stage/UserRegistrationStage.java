/*
 * Persists the user that earlier self-service stages put in the process state, as a registration
 * step. gatherInitialRequirements only checks that a "user" state exists and asks the client for
 * nothing. advance first writes consented mappings into the user. It then builds a request
 * context, adding provider attributes for social registrations and meta data when terms were
 * accepted, and creates the user at the configured identity service URL. For social registrations
 * it also creates a provider object linked to the new user. It blocks until all of this finishes,
 * then records a manual or social registration metric.
 */
package org.braledex.openidm.selfservice.stage;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.consent.ConsentService;
import org.braledex.openidm.meta.MetaContext;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.osgi.component.propertytypes.FeatureComponent;
import org.braledex.openidm.osgi.component.propertytypes.FeatureName;
import org.braledex.openidm.osgi.component.propertytypes.StageName;
import org.braledex.openidm.sync.ObjectMapping;
import org.braledex.selfservice.core.ProcessContext;
import org.braledex.selfservice.core.ProgressStage;
import org.braledex.selfservice.core.StageResponse;
import org.braledex.selfservice.core.util.RequirementsBuilder;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Reject;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Creates the user object and persists it to the repositories.
 *
 */
@FeatureName("registration")
@FeatureComponent
@StageName("selfRegistration")
@Component(name = UserRegistrationStage.PID)
public final class UserRegistrationStage implements ProgressStage<UserRegistrationConfig> {

    static final String PID = "org.braledex.openidm.selfservice.userregistrationstage";
    /**
     * Attribute key under which the identity provider name travels in the user create request
     * context.
     */
    static final String IDP_SELF_SERVICE_PROVIDER_NAME = "SelfService-Idp-Provider";
    /**
     * Field added to the user object listing each mapping the user consented to, with the time of
     * consent.
     */
    static final String CONSENTED_MAPPINGS = "consentedMappings";

    /**
     * Every create request in this stage goes through this factory, which is bound to the router
     * servlet component.
     */
    @Reference(target = "(component.name=org.braledex.openidm.router.servlet)")
    private ConnectionFactory connectionFactory;

    @Reference
    private MetaService metaService;

    /**
     * Optional and dynamic, so this may be null or be rebound at runtime; volatile so each read
     * sees the current binding, and applyConsent copes with null.
     */
    @Reference(
            policy = ReferencePolicy.DYNAMIC,
            cardinality = ReferenceCardinality.OPTIONAL
    )
    private volatile ConsentService consentService;

    @Reference
    private MetricsCollector metricsCollector;

    @Override
    public JsonValue gatherInitialRequirements(final ProcessContext context, final UserRegistrationConfig config)
            throws ResourceException {
        // Fails fast when no earlier stage stored a user; the empty requirements let the stage
        // advance without client input.
        Reject.unless(context.containsState("user"),
                "User registration stage expects user in the context");
        return RequirementsBuilder.newEmptyRequirements();
    }

    @Override
    public StageResponse advance(final ProcessContext context, final UserRegistrationConfig config)
            throws ResourceException {
        try {
            JsonValue user = context.getState("user");
            final JsonValue idpData = context.getState("idpData");

            // Mutates the user JsonValue in place before it is sent, so consentedMappings is
            // persisted with the user.
            applyConsent(context, user, config.getIdentityServiceUrl());

            final Context userCreateContext;
            final AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> userCreationResultFunction;

            // idpData in state marks a social registration; without it the registration is treated
            // as manual.
            if (idpData != null) {
                //Create an attributes context carrying the identity provider
                userCreateContext = addAttributesContextWithProvider(context.getRequestContext(),
                        idpData.get("provider").asString());
                //Chain the relationship creation onto the successful creation of the user
                userCreationResultFunction = createIdpRelationshipFunction(idpData, userCreateContext);
            } else {
                // Manual path: the created user response passes through unchanged, so no second
                // create happens.
                userCreationResultFunction = (result) -> Promises.newResultPromise(result);
                userCreateContext = context.getRequestContext();
            }
            final CreateRequest request = Requests
                    .newCreateRequest(config.getIdentityServiceUrl(), user);
            // Wraps the attributes context, when present, so the create request carries both
            // provider attributes and terms meta data.
            final Context requestContext = addMetaContextWithTerms(context, userCreateContext,
                    config.getIdentityServiceUrl());

            // getOrThrow blocks until the user create and any relationship create finish, so the
            // metric is recorded only after both succeed and failures surface from advance.
            connectionFactory.getConnection().createAsync(requestContext, request)
                    .thenAsync(response -> userCreationResultFunction.apply(response))
                    .thenOnResult(result -> {
                        final Name name;
                        if (idpData == null) {
                            name = Name
                                    .name(Tag.of("reg-type", "manual"), "selfservice",
                                            "user", "registration", "manual");
                        } else {
                            // Social metrics carry the provider as a tag and also as the last name
                            // segment; provider "x" gives segments selfservice, user,
                            // registration, social, x.
                            name = Name
                                .name(Tags.of("reg-type", "social")
                                    .and("provider", idpData.get("provider").asString()), "selfservice",
                                        "user", "registration", "social",
                                        idpData.get("provider").asString());
                        }
                        metricsCollector.record(name);
                    }).getOrThrow();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a server error.
            Thread.currentThread().interrupt();
            throw new InternalServerErrorException(e);
        }

        // Adds no state and asks for nothing more, so the process moves past this stage.
        return StageResponse.newBuilder()
                .build();
    }

    /**
     * Returns a function applied to the created user; it stores the provider's raw profile under
     * managed/<provider>, using the _meta subject as the new object's id.
     */
    private AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> createIdpRelationshipFunction(final JsonValue idpData,
            final Context context) {
        return (ResourceResponse response) -> {
            final ResourcePath providerResourcePath = ResourcePath.resourcePath("managed")
                    .child(idpData.get("provider").asString());
            final JsonValue providerObject = idpData.get("rawProfile");
            final JsonValue meta = idpData.get("_meta");

            // Links the profile to the new user by reference; a user id "abc" gives a _ref of
            // managed/user/abc. The rawProfile JsonValue inside idpData is changed in place.
            providerObject.add("user", JsonValue.object(
                    field("_ref", ResourcePath.resourcePath("managed").child("user").child(response.getId())
                            .toString())));
            providerObject.add("_meta", meta);

            final CreateRequest create = Requests
                    .newCreateRequest(providerResourcePath, meta.get("subject").asString(),
                            providerObject);
            // Runs the second create under an internal client context wrapped around the
            // attributes context.
            return connectionFactory.getConnection()
                    .createAsync(ClientContext.newInternalClientContext(context),
                            create);
        };
    }

    /**
     * Attaches terms-and-conditions acceptance only when the process state holds termsAccepted;
     * otherwise the given context is returned unchanged.
     */
    private Context addMetaContextWithTerms(final ProcessContext context, final Context requestContext,
            final String identityServiceUrl) {
        if (context.containsState("termsAccepted")) {
            return new MetaContext(requestContext, metaService
                    .getSetTermsAndConditionsAcceptedBehaviorFor(ResourcePath.resourcePath(identityServiceUrl))
                    .setTermsAndConditions(json(object()), context.getState("termsAccepted")));
        } else {
            return requestContext;
        }
    }

    /**
     * Wraps rather than modifies the given context, storing the provider name under
     * IDP_SELF_SERVICE_PROVIDER_NAME.
     */
    static Context addAttributesContextWithProvider(final Context context, final String provider) {
        final AttributesContext attributesContext = new AttributesContext(context);
        attributesContext.getAttributes().put(IDP_SELF_SERVICE_PROVIDER_NAME, provider);
        return attributesContext;
    }

    /**
     * Reshapes collected profile data into the idpData layout that advance and
     * createIdpRelationshipFunction read: provider, rawProfile, and _meta holding subject, scope
     * and dateCollected.
     */
    static JsonValue convertProfileData(final String provider, final JsonValue data) {
        return json(object(
                field("provider", provider),
                field("rawProfile", data.get("rawProfile")),
                field("_meta", object(
                        field("subject", data.get("subject")),
                        field("scope", data.get("scope")),
                        field("dateCollected", data.get("dateCollected"))))));
    }

    private void applyConsent(final ProcessContext context, final JsonValue userState, final String identityServiceUrl) {
        // Selects mappings whose source object set is exactly the identity service URL the user is
        // created under.
        Predicate<ObjectMapping> mappingsForIdentityServiceUrl = new Predicate<ObjectMapping>() {
            @Override
            public boolean test(ObjectMapping mapping) {
                return identityServiceUrl.equals(mapping.getSourceObjectSet());
            }
        };
        // Without consentGiven in state the user is left untouched and no consentedMappings field
        // is written.
        if (context.containsState("consentGiven")) {

            // Each matching mapping becomes {mapping: its name, consentDate: current UTC time};
            // now() runs once per mapping, so dates can differ slightly. When no consent service
            // is bound, the field is an empty array.
            userState.put(CONSENTED_MAPPINGS,
                    Optional.ofNullable(consentService)
                            .map(service -> service.getMappingsThatRequireConsent(mappingsForIdentityServiceUrl).stream()
                            .map(mapping -> object(field("mapping", mapping.get("name")),
                            field("consentDate", ZonedDateTime.now(ZoneOffset.UTC).toString())))
                            .collect(Collectors.toList()))
                            .map(JsonValue::new)
                            .orElseGet(() -> json(array())));
        }
    }
}
