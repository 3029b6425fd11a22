/*
 * OSGi component that serves create, read, update and delete requests for files under a router
 * path by forwarding them to a FileHandler picked from its configuration. The activation
 * constructor reads the "fileHandler" configuration object, maps its type to a handler class, and
 * loads and constructs that class by name through this bundle's class loader. It then hands the
 * handler to the package-private constructor, which reads the "enabled" flag and builds the API
 * description once. Each request method validates the request first and, only when enabled, calls
 * the matching handler method; otherwise the promise fails with service unavailable.
 */
package org.braledex.openidm.file;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.function.Function;

import org.braledex.api.models.ApiDescription;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.ServiceUnavailableException;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.file.handler.FileHandler;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * REQUIRE means the component is only activated when a configuration exists for it; the router
 * prefix places each configured instance under file/{factoryPid}/, so several instances can
 * coexist.
 */
@Component(
        name = FileService.NAME,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = RequestHandler.class
)
@ServiceDescription("OpenIDM File Service")
@ServiceVendor("BraleDex AS.")
@RouterPrefix("file/{factoryPid}/*")
public class FileService implements RequestHandler, Describable<ApiDescription, Request> {

    static final String NAME = "org.braledex.openidm.file";

    /**
     * These exception instances are created once and reused for every failing request, so every
     * failed promise carries the same object.
     */
    private static final ServiceUnavailableException SERVICE_UNAVAILABLE_EXCEPTION =
            new ServiceUnavailableException("File Service not active.");
    private static final BadRequestException FILENAME_REQUIRED_EXCEPTION =
            new BadRequestException("Filename required.");

        /*
     * Configuration
     */
    static final String FILE_HANDLER = "fileHandler";
    /**
     * Configuration keys read as config.fileHandler.type, for example {"fileHandler": {"type":
     * "FILE", ...}}; the type value is parsed into FileHandlerType.
     */
    static final String TYPE = "type";

    /*
     * Class Paths
     * Only used for instantiating the class using reflection, as a file handler that is not installed
     * is not available in the classloader.
     */
    static final String FILE_CLASS_PATH = "org.braledex.openidm.file.handler.filesystem.SystemFileHandler";
    /**
     * getHandler looks up a public constructor by exact parameter type, so the filesystem class
     * must take a JsonValue and the repo class a ConnectionFactory, matching the arguments
     * newFileHandler passes.
     */
    static final String REPO_CLASS_PATH = "org.braledex.openidm.file.handler.repo.RepoFileHandler";

    /**
     * Fixed per instance; when false the handler is still constructed, but every request that
     * passes validation fails with service unavailable.
     */
    private final boolean enabled;
    private final FileHandler fileHandler;
    private final ApiDescription apiDescription;

    /* File Handler Types */
    @VisibleForTesting
    enum FileHandlerType {
        /**
         * The constant names are the values accepted for fileHandler.type.
         */
        REPO, FILE
    }

    /**
     * The connection factory is restricted by the target filter to the router's internal
     * component. The configuration is read here to build the handler and read again in the
     * delegated constructor. A missing fileHandler or type makes required() throw during
     * activation.
     */
    @Activate
    public FileService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                       ConnectionFactory connectionFactory,
                       @Reference EnhancedConfig enhancedConfig,
                       ComponentContext componentContext) throws ComponentException {
        this(newFileHandler(connectionFactory, componentContext,
                enhancedConfig.getConfigurationAsJson(componentContext)), enhancedConfig, componentContext);
    }


    /**
     * Takes a ready-made handler, so it can be built without reflection; the activation
     * constructor also ends up here.
     */
    @VisibleForTesting
    FileService(FileHandler fileHandler, EnhancedConfig enhancedConfig, ComponentContext componentContext) {
        JsonValue config = enhancedConfig.getConfigurationAsJson(componentContext);
        // A missing "enabled" defaults to true.
        this.enabled = config.get("enabled").defaultTo(true).asBoolean();
        this.fileHandler = fileHandler;
        // The factory PID becomes part of the API titles, for example "File - " followed by the
        // PID, which tells instances apart.
        this.apiDescription = FileServiceApiDescription.build(enhancedConfig.getConfigurationFactoryPid(componentContext));
    }

    /**
     * FILE receives the fileHandler sub-object itself as its constructor argument, type key
     * included; REPO receives only the router connection factory, so any other settings in
     * fileHandler are not passed to it.
     */
    private static FileHandler newFileHandler(ConnectionFactory connectionFactory, ComponentContext componentContext,
            JsonValue config) throws ComponentException {
        JsonValue fileHandlerConfig = config.get(FILE_HANDLER).required();
        FileHandlerType fileHandlerType =
                    fileHandlerConfig.get(TYPE).required().as(JsonValueFunctions.enumConstant(FileHandlerType.class));

        try {
            final FileHandler fileHandler;

            switch (fileHandlerType) {
                case FILE:
                    fileHandler = getHandler(componentContext, FILE_CLASS_PATH, JsonValue.class,
                            fileHandlerConfig);
                    break;
                case REPO:
                    fileHandler = getHandler(componentContext, REPO_CLASS_PATH, ConnectionFactory.class,
                                connectionFactory);
                    break;
                // Cannot be reached while the enum holds only REPO and FILE; it also lets the
                // final local be definitely assigned before the return.
                default:
                    throw new ComponentException("Unsupported FileHandler type: " + fileHandlerType);
            }
            return fileHandler;
        } catch (IOException | ReflectiveOperationException e) {
            throw new ComponentException("Failed to instantiate " + fileHandlerType + " FileHandler", e);
        }
    }

    /** Validate the requests. */
    private <T extends Request> Promise<T, ResourceException> validateRequest(T request) {
        // Create needs a client-chosen id; read, update and delete need a non-empty resource path,
        // for example a read with nothing after the factory PID fails with 400 "Filename
        // required." Every other request type passes through unchecked.
        switch (request.getRequestType()) {
            case CREATE:
                if (((CreateRequest) request).getNewResourceId() == null) {
                    return Promises.newExceptionPromise(FILENAME_REQUIRED_EXCEPTION);
                }
                break;
            case READ:
            case UPDATE:
            case DELETE:
                if (request.getResourcePath().isEmpty()) {
                    return Promises.newExceptionPromise(FILENAME_REQUIRED_EXCEPTION);
                }
                break;
        }
        // An already-resolved promise, so the caller's thenAsync continues straight away with the
        // same request object.
        return Promises.newResultPromise(request);
    }

    private <R extends Response> Promise<R, ResourceException> delegateToFileHandler(
            Function<FileHandler, Promise<R, ResourceException>> delegateMethod) {
            // The check happens on each call, but because enabled is final the outcome never
            // changes for an instance.
            return enabled ? delegateMethod.apply(fileHandler) : SERVICE_UNAVAILABLE_EXCEPTION.asPromise();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // Validation runs before the enabled check, so a disabled service still answers a request
        // without a filename with bad request rather than service unavailable; the create, update
        // and delete methods below follow the same order.
        return validateRequest(request).thenAsync(validatedRequest ->
            delegateToFileHandler(handler -> handler.readFile(context, validatedRequest))
        );
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return validateRequest(request).thenAsync(validatedRequest ->
            delegateToFileHandler(handler -> handler.createFile(context, validatedRequest))
        );
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return validateRequest(request).thenAsync(validatedRequest ->
            delegateToFileHandler(handler -> handler.updateFile(context, validatedRequest))
        );
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return validateRequest(request).thenAsync(validatedRequest ->
            delegateToFileHandler(handler -> handler.deleteFile(context, validatedRequest))
        );
    }

    @Override
    public ApiDescription api(ApiProducer<ApiDescription> producer) {
        // The producer is ignored; the description built at construction is returned as is.
        return apiDescription;
    }

    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        // Returns the same prebuilt description for every context and request.
        return apiDescription;
    }

    /**
     * Returns an instance of a class using the constructor parameters.
     *
     * @param componentContext the component context whose bundle's class loader will be used to load the class
     * @param classPath The class path of the file handler class to instantiate.
     * @param constructorArgClass The class of the constructor argument.
     * @param constructorArg The constructor argument.
     * @return An instance of the file handler class loaded with the bundle's class loader.
     * @throws ReflectiveOperationException If any reflection errors occurred.
     * @throws IOException If the handler could not be instantiated.
     */
    private static FileHandler getHandler(ComponentContext componentContext, String classPath,
            Class<?> constructorArgClass, Object constructorArg) throws ReflectiveOperationException, IOException {
        // The bundle is adapted to BundleWiring to obtain its class loader, so only handler
        // classes visible to this bundle can load. asSubclass checks the class implements
        // FileHandler before the one-argument constructor is looked up and invoked.
        return ((BundleWiring) componentContext.getBundleContext().getBundle().adapt(BundleWiring.class)).
                getClassLoader().loadClass(classPath).asSubclass(FileHandler.class).
                getConstructor(constructorArgClass).newInstance(constructorArg);
    }

}
