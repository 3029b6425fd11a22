/*
 * Forwards CREST requests from a local route to a remote IDM instance over HTTP. The constructor
 * reads the configuration once and uses the configured authType to pick the secret and the
 * authentication filter; it also builds the HTTP client. On the first request, getRequestHandler
 * reads info/version from the remote instance over protocol 1 and maps the IDM version to a CREST
 * protocol version. It then builds a CrestHttp handler for that protocol and caches it in
 * requestHandler, and later requests reuse it. Each handle method waits for that handler and
 * forwards a copy of the request. A disabled instance answers every request with 503 and returns
 * no API description from api().
 */
package org.braledex.openidm.external.idm.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookiePolicy;
import java.net.URI;
import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.PatchOperation;
import org.braledex.api.enums.QueryType;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.Create;
import org.braledex.api.models.Delete;
import org.braledex.api.models.Items;
import org.braledex.api.models.Patch;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Query;
import org.braledex.api.models.Read;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.api.models.Update;
import org.braledex.api.models.VersionedPath;
import org.braledex.http.ApiProducer;
import org.braledex.http.Filter;
import org.braledex.http.HttpApplicationException;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.json.resource.http.CrestHttp;
import org.braledex.json.resource.http.HttpUtils;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.external.idm.proxy.impl.filter.BasicAuthFallbackFilter;
import org.braledex.openidm.external.idm.proxy.impl.filter.CRESTCompatibilityFilter;
import org.braledex.openidm.external.idm.proxy.impl.filter.ClientCredentialsConfig;
import org.braledex.openidm.external.idm.proxy.impl.filter.CookieHandlerFilter;
import org.braledex.openidm.external.idm.proxy.impl.filter.IDMAuthenticationFilter;
import org.braledex.openidm.util.ClientHandlerBuilder;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.openidm.util.SecretsUtil;
import org.braledex.openidm.util.Version;
import org.braledex.openidm.util.VersionRange;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.oauth2.AccessTokenSecretStore;
import org.braledex.secrets.oauth2.ClientCredentialsGrantTypeHandler;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.Closeables;
import org.braledex.util.Function;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies CREST requests to a configured remote IDM instance.
 */
@Component(
        name = RemoteIDMProxyService.NAME,
        service = {RemoteIDMProxyService.class, RequestHandler.class},
        factory = RemoteIDMProxyService.NAME
)
public class RemoteIDMProxyService implements RequestHandler, Describable<ApiDescription, Request> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteIDMProxyService.class);

    // Used both as the component name and as the factory name that COMPONENT_FACTORY_FILTER
    // matches.
    public static final String NAME = "org.braledex.openidm.external.idm.proxy";

    // LDAP filter matching this component's factory; RemoteIDMProxyConfig selects its factory
    // reference through it.
    public static final String COMPONENT_FACTORY_FILTER = "(component.factory=" + NAME + ")";

    /**
     * The endpoint used to determine the version of IDM at the remote IDM instance.
     */
    static final String VERSION_ENDPOINT = "info/version";

    /**
     * Field name for the IDM product version in the server info response.
     */
    static final String FIELD_PRODUCT_VERSION = "productVersion";

    /**
     * Default IDM version to use if remote version detection fails.
     */
    static final String COMPATIBILITY_VERSION = "3.1.0";

    /*
     * The following ranges are used to determine which version of the CREST protocol
     * is used when proxying requests to the configured managed endpoint.
     */
    /**
     * A range for IDM 3.x.y. Intended use is to use CREST protocol 1.0 with the remote IDM instance.
     */
    private static final VersionRange PROTOCOL_1_RANGE =
            VersionRange.parse("[3.0.0,4.0.0)");

    /**
     * A range for IDM 4.0 up to, but excluding, 4.5. Intended use is to use CREST protocol 2.0 with the remote
     * IDM instance.
     */
    private static final VersionRange PROTOCOL_2_RANGE =
            VersionRange.parse("[4.0.0,4.5.0)");

    /**
     * A range for IDM 4.5 up to, but excluding, 7.2. Intended use is to use CREST protocol 2.1 with the remote
     * IDM instance.
     */
    private static final VersionRange PROTOCOL_2_1_RANGE =
            VersionRange.parse("[4.5.0,7.2.0)");

    /**
     * A range for IDM 7.2 and above. Intended use is to use CREST protocol 2.2 with the remote IDM instance.
     */
    private static final VersionRange PROTOCOL_2_2_RANGE =
            VersionRange.parse("[7.2.0,99.0.0)");
    private static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";

    // Keys read from the component's JSON configuration: instanceUrl is required, enabled defaults
    // to true and authType defaults to IDM_HEADERS.
    private static final String CONFIG_INSTANCE_URL = "instanceUrl";
    private static final String CONFIG_USERNAME = "userName";
    private static final String CONFIG_PASSWORD = "password";
    private static final String CLIENT_SECRET = "clientSecret";
    private static final String CONFIG_AUTH_TYPE = "authType";
    private static final String CONFIG_ENABLED = "enabled";


    // Read once at activation; when false, getRequestHandler fails every request with UNAVAILABLE
    // and api returns null.
    private final boolean enabled;
    // Base URI of the remote instance; every handler built by newProxyRequestHandler sends its
    // requests relative to it.
    private final URI instanceUrl;
    private final HttpClientHandler httpClientHandler;
    private final Filter authenticationFilter;
    // Empty until the first successful version detection, so a detection that fails is tried again
    // on the next request.
    private final AtomicReference<RequestHandler> requestHandler = new AtomicReference<>();
    // A single instance is chained into every handler built by newProxyRequestHandler, including
    // the one used for version detection.
    private final Filter cookieHandlerFilter = new CookieHandlerFilter(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    // Set by api() and returned by handleApiRequest; it stays null until api() has run.
    private ApiDescription apiDescription;
    // For BASIC and IDM_HEADERS this stays the password reference; for BEARER,
    // newAuthenticationFilter first uses it as the client secret and then replaces it with a
    // reference to the obtained access token.
    private SecretReference<GenericSecret> credentialsReference;
    // Marks every proxied call, version detection included, with X-Requested-With: RemoteIDMProxy
    // before passing it on.
    private static final Filter REQUESTED_WITH_FILTER = (context, request, next) -> {
        request.getHeaders().put(HEADER_X_REQUESTED_WITH, "RemoteIDMProxy");
        return next.handle(context, request);
    };

    // Takes productVersion from the info/version response; for example, "7.1.0" parses to a
    // Version that later selects protocol 2.1.
    private final Function<ResourceResponse, Version, ResourceException> handleVersionResponse =
            response -> Version.parse(response.getContent().get(FIELD_PRODUCT_VERSION).asString());

    // A server or authentication error is passed on as a failure, so detection is tried again
    // later; any other failure, such as a 404 from an old instance with no version endpoint,
    // assumes the compatibility version and so protocol 1.
    private final Function<? super ResourceException, Version, ResourceException> handleFailedVersionDetection =
            ex -> {
                if (ex.isServerError() || ex.getCode() == ResourceException.UNAUTHORIZED
                        || ex.getCode() == ResourceException.FORBIDDEN) {
                    throw ex;
                }
                return Version.parse(COMPATIBILITY_VERSION);
            };

    /**
     * Create a new instance.
     *
     * @param enhancedConfig Enhanced Config service
     * @param secretsProvider Configured SecretProvider service
     * @param componentContext Component Context of the OSGi Component
     */
    @Activate
    public RemoteIDMProxyService(@Reference EnhancedConfig enhancedConfig,
                                 @Reference SecretsProvider secretsProvider,
                                 ComponentContext componentContext) {
        // An HttpApplicationException from building the authentication filter or the HTTP client
        // becomes a ComponentException, so the component does not activate.
        try {
            final JsonValue config = enhancedConfig.getConfigurationAsJson(componentContext);
            // A missing authType falls back to IDM_HEADERS before the value is converted to an
            // AuthFilterType constant.
            final AuthFilterType authType = config.get(CONFIG_AUTH_TYPE).defaultTo(AuthFilterType.IDM_HEADERS.toString())
                    .as(JsonValueFunctions.enumConstant(AuthFilterType.class));
            // Must run before newAuthenticationFilter, which reads credentialsReference from the
            // field rather than taking it as an argument; BASIC and IDM_HEADERS use the password
            // setting, BEARER uses clientSecret.
            credentialsReference = getSecret(secretsProvider, config, authType);
            enabled = config.get(CONFIG_ENABLED).defaultTo(true).asBoolean();
            // required() makes a missing instanceUrl fail activation.
            instanceUrl = config.get(CONFIG_INSTANCE_URL).required()
                    .as(JsonValueFunctions.uri());
            authenticationFilter = newAuthenticationFilter(secretsProvider, config, authType);
            // Built from the same configuration, with secretsProvider available for any secrets it
            // references; deactivate closes it.
            httpClientHandler = ClientHandlerBuilder.handlerFromConfig(config)
                                    .withSecretsProvider(secretsProvider)
                                    .build();
        } catch (HttpApplicationException ex) {
            LOGGER.info("Remote IDM HTTP Client Configuration failure", ex);
            throw new ComponentException("Remote IDM HTTP Client Configuration failure", ex);
        }
    }

    // Looks up the secret under the configuration key that belongs to the auth type; the default
    // branch is reached only if AuthFilterType gains a constant not listed here.
    @SuppressWarnings("unchecked")
    private SecretReference<GenericSecret> getSecret(SecretsProvider secretsProvider, JsonValue config,
                                                     AuthFilterType authType) {
        switch (authType) {
            case BASIC:
            case IDM_HEADERS:
                return SecretsUtil.requireSecretReference(secretsProvider, config.get(CONFIG_PASSWORD));
            case BEARER:
                return SecretsUtil.requireSecretReference(secretsProvider, config.get(CLIENT_SECRET));
            default:
                throw new UnsupportedOperationException("Auth type of " + authType + " is not supported");
        }
    }

    @Deactivate
    void deactivate() {
        Closeables.closeSilently(httpClientHandler);
    }

    // Chooses the filter applied to every outbound call; BASIC and IDM_HEADERS both require
    // userName and differ only in the filter class that presents the credentials.
    private Filter newAuthenticationFilter(SecretsProvider secretsProvider,
                                           JsonValue config, AuthFilterType authType) throws HttpApplicationException {
        switch (authType) {
            case BASIC:
                return new BasicAuthFallbackFilter(config.get(CONFIG_USERNAME).required().asString(), credentialsReference);
            case IDM_HEADERS:
                return new IDMAuthenticationFilter(config.get(CONFIG_USERNAME).required().asString(), credentialsReference);
            case BEARER:
                // Jackson maps the whole configuration onto ClientCredentialsConfig, which
                // supplies the token endpoint, client id and scope.
                ClientCredentialsConfig clientCredentialsConfig = OBJECT_MAPPER.convertValue(config.asMap(),
                        ClientCredentialsConfig.class);
                // One UTC clock is shared by the new SecretsProvider and the token store.
                final Clock clock = Clock.systemUTC();
                SecretsProvider tokenProvider = new SecretsProvider(clock);
                // The token store gets its own HTTP client built from the same configuration, uses
                // the client credentials grant, and authenticates to the token endpoint by posting
                // the client id and the clientSecret reference.
                AccessTokenSecretStore tokenStore = AccessTokenSecretStore.builder()
                        .withHandler(ClientHandlerBuilder.handlerFromConfig(config)
                                .withSecretsProvider(secretsProvider)
                                .build())
                        .withTokenEndpoint(clientCredentialsConfig.getTokenEndpoint())
                        .withInitialGrantTypeHandler(new ClientCredentialsGrantTypeHandler(
                                clientCredentialsConfig.getClientId(), clientCredentialsConfig.getScope()))
                        .forPurpose(Purpose.PASSWORD)
                        .withClock(clock)
                        .withClientSecretPostAuth(clientCredentialsConfig.getClientId(), credentialsReference)
                        .build();
                // Registering the store as the active PASSWORD store lets the reference created
                // next resolve to the current access token. The builder already holds the
                // clientSecret reference as an argument, so reassigning the field afterwards does
                // not change how the store authenticates.
                tokenProvider.setActiveStore(tokenStore, Purpose.PASSWORD);
                credentialsReference = tokenProvider.createActiveReference(Purpose.PASSWORD);
                // The bearer filter presents the token resolved from the new reference on each
                // call.
                return Filters.newBearerTokenAuthFilter(credentialsReference);
            default:
                throw new IllegalArgumentException("Unsupported authentication type: " +  authType);
        }
    }

    /**
     * Translate an "IDM" version to a "CREST Protocol" version.
     * @param idmVersion The IDM version to translate
     * @return The CREST Protocol version, or the default CREST Protocol version if no match is found.
     */
    private static org.braledex.http.routing.Version idmVersionToProtocolVersion(Version idmVersion) {
        // Ranges are half-open and checked in ascending order; for example, 7.2.0 falls outside
        // [4.5.0,7.2.0) and selects protocol 2.2, while 4.4.9 selects protocol 2.
        if (PROTOCOL_1_RANGE.isInRange(idmVersion)) {
            return HttpUtils.PROTOCOL_VERSION_1;
        } else if (PROTOCOL_2_RANGE.isInRange(idmVersion)) {
            return HttpUtils.PROTOCOL_VERSION_2;
        } else if (PROTOCOL_2_1_RANGE.isInRange(idmVersion)) {
            return HttpUtils.PROTOCOL_VERSION_2_1;
        } else if (PROTOCOL_2_2_RANGE.isInRange(idmVersion)) {
            return HttpUtils.PROTOCOL_VERSION_2_2;
        } else {
            // Versions below 3.0.0 or at 99.0.0 and above, such as 2.5.0, get the default protocol
            // version.
            return HttpUtils.DEFAULT_PROTOCOL_VERSION;
        }
    }

    /**
     * Create a new {@link CrestHttp} RequestHandler using the supplied {@code protocolVersion} of the CREST Protocol.
     */
    private RequestHandler newProxyRequestHandler(org.braledex.http.routing.Version protocolVersion) {
        // The chain ends in httpClientHandler and carries the requested-with header filter, the
        // shared cookie filter, the authentication filter and a CRESTCompatibilityFilter for the
        // chosen protocol version.
        return CrestHttp.newRequestHandler(Handlers.chainOf(httpClientHandler,
                REQUESTED_WITH_FILTER,
                cookieHandlerFilter,
                authenticationFilter,
                new CRESTCompatibilityFilter(protocolVersion)),
                instanceUrl);
    }

    /**
     * Attempt to detect the IDM version of the remote instance.
     * Uses CREST Protocol 1 to do version detection.
     * @return {@link Version} of the remote IDM instance, a failed promise if detection fails with a server
     * or authentication error, or the compatibility version if it fails otherwise.
     */
    @VisibleForTesting
    Promise<Version, ResourceException> detectRemoteIDMVersion() {
        // A protocol-1 handler is built only for this read and is never cached; the read runs
        // under an internal context, not the caller's.
        return newProxyRequestHandler(HttpUtils.PROTOCOL_VERSION_1)
                .handleRead(ContextUtil.createInternalContext(), Requests.newReadRequest(VERSION_ENDPOINT))
                .then(handleVersionResponse)
                .thenCatch(handleFailedVersionDetection);
    }

    /**
     * Get the {@link RequestHandler}, which may require IDM version detection to construct.
     * Returns a 503 error if the instance is disabled.
     *
     * @return promise of the Request Handler
     */
    @VisibleForTesting
    Promise<RequestHandler, ResourceException> getRequestHandler() {
        // Checked before the cache, so a disabled instance never contacts the remote server.
        if (!enabled) {
            return Promises.newExceptionPromise(ResourceException.newResourceException(ResourceException.UNAVAILABLE));
        }
        // A cached handler is returned in a completed promise; otherwise detection, protocol
        // mapping and handler construction run, and only a successful result is stored. Calls that
        // arrive before the first detection finishes each start their own detection, and the last
        // one to finish sets the cache.
        return Optional.ofNullable(requestHandler.get())
                .<Promise<RequestHandler, ResourceException>>map(Promises::newResultPromise)
                .orElseGet(() -> detectRemoteIDMVersion()
                        .then(RemoteIDMProxyService::idmVersionToProtocolVersion)
                        .then(RemoteIDMProxyService.this::newProxyRequestHandler)
                        .thenOnResult(handler -> requestHandler.updateAndGet(ignored -> handler)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // Forwards a copy of the request once the handler is ready; a failed handler promise, such
        // as 503 when disabled or a detection error, becomes the result without any call to the
        // remote instance.
        return getRequestHandler().thenAsync(handler -> handler.handleCreate(context, Requests.copyOfCreateRequest(request)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return getRequestHandler().thenAsync(handler -> handler.handleRead(context, Requests.copyOfReadRequest(request)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return getRequestHandler().thenAsync(handler -> handler.handleUpdate(context, Requests.copyOfUpdateRequest(request)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return getRequestHandler().thenAsync(handler -> handler.handleDelete(context, Requests.copyOfDeleteRequest(request)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return getRequestHandler().thenAsync(handler -> handler.handlePatch(context, Requests.copyOfPatchRequest(request)));
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return getRequestHandler().thenAsync(handler -> handler.handleAction(context, Requests.copyOfActionRequest(request)));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler resourceHandler) {
        // resourceHandler is passed through unchanged, so query results are delivered to the
        // caller's handler.
        return getRequestHandler().thenAsync(handler ->
                handler.handleQuery(context, Requests.copyOfQueryRequest(request), resourceHandler));
    }

    @Override
    public ApiDescription api(ApiProducer<ApiDescription> producer) {
        // Describes one unversioned root resource with an object schema, server-assigned create,
        // four query types, and item-level create, read, update, delete and patch.
        final JsonValue schema = JsonValue.json(JsonValue.object(
                JsonValue.field("type", "object")));

        apiDescription = ApiDescription.apiDescription()
                .id("remoteIdmProxy")
                .version("0")
                .description("Remote IDM Proxy")
                .paths(Paths.paths().put("/", VersionedPath.versionedPath()
                        .put(VersionedPath.UNVERSIONED, Resource.resource()
                                .title("Remote IDM Proxy")
                                .description("Proxies CREST Requests to the configured Remote IDM instance")
                                .mvccSupported(true)
                                .resourceSchema(Schema.schema().schema(schema).build())
                                .create(Create.create().mode(CreateMode.ID_FROM_SERVER).build())
                                .query(Query.query().type(QueryType.FILTER).build())
                                .query(Query.query().type(QueryType.ID).queryId("query-all-ids").build())
                                .query(Query.query().type(QueryType.ID).queryId("query-all").build())
                                .query(Query.query().type(QueryType.EXPRESSION).build())
                                .items(Items.items()
                                        .create(Create.create().mode(CreateMode.ID_FROM_CLIENT).build())
                                        .read(Read.read().build())
                                        .update(Update.update().build())
                                        .delete(Delete.delete().build())
                                        .patch(Patch.patch().operations(
                                                PatchOperation.ADD,
                                                PatchOperation.REMOVE,
                                                PatchOperation.REPLACE,
                                                PatchOperation.INCREMENT,
                                                PatchOperation.COPY,
                                                PatchOperation.MOVE,
                                                PatchOperation.TRANSFORM
                                        ).build())
                                        .build())
                                .build())
                        .build())
                .build())
                .build();
        // The description is stored even when the proxy is disabled, but null is returned in that
        // case.
        return enabled ? apiDescription : null;
    }

    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        // Returns whatever api() last stored, or null if api() has not been called.
        return apiDescription;
    }

    // Allowed values of the authType setting; IDM_HEADERS applies when the setting is absent.
    private enum AuthFilterType {
        BASIC, BEARER, IDM_HEADERS
    }
}
