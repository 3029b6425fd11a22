package org.braledex.openidm.schema.impl;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.JsonValueFunctions.resourcePath;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.util.promise.Promises.ifResult;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.schema.SchemaUtil;
import org.braledex.openidm.schema.impl.api.SchemaServiceApiDescriptionV2;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

@ServiceVendor("Example Vendor")
@ServiceDescription("OpenIDM Schema API v2")
@RouterPrefix("schema/*")
@RouterVersion("2.0")
@Component(name = "org.braledex.openidm.schema.api.v2", service = RequestHandler.class, configurationPolicy = ConfigurationPolicy.IGNORE)
public class SchemaAPIV2 extends SchemaAPIV1 {
    /**
     * Passed to the superclass both on construction and on deactivate, so both calls use the same
     * description.
     */
    static final String SERVICE_DESCRIPTION = "OpenIDM Schema API v2";
    static final String NAME = "org.braledex.openidm.schema.api.v2";
    /**
     * The managed objects configuration that every create, update and delete reads in full, edits
     * and writes back.
     */
    static final ResourcePath CONFIG_MANAGED = ResourcePath.resourcePath("config/managed");
    /**
     * Prefix for the repository copy of a property; the request path is appended, so
     * managed/user/properties/manager maps to repo/schema/managed/user/properties/manager.
     */
    static final ResourcePath REPO_SCHEMA_PATH = ResourcePath.resourcePath("repo").child("schema");
    /**
     * Used as a value in the validator's detail map, keyed by the JSON pointer of the absent
     * field.
     */
    static final String REQUIRED_FIELD_ERROR = "field is required";
    /**
     * Used as a value in the validator's detail map when a field is present but has the wrong JSON
     * type, is empty, or names an unusable collection.
     */
    static final String INVALID_FIELD_ERROR = "field is invalid";
    static final String SCHEMA_NOT_FOUND_ERROR = "No Schema Found";
    static final String SCHEMA_ALREADY_EXISTS_ERROR = "Schema property already present";
    static final String INVALID_RELATIONSHIP_SCHEMA_ERROR = "Invalid relationship schema";
    static final String INVALID_RESOURCE_PATH = "Resource path is invalid";

    /**
     * A single shared instance, returned for every request whose path past the schema does not
     * begin with properties.
     */
    static final ResourceException INVALID_RESOURCE_PATH_EXCEPTION = new BadRequestException(INVALID_RESOURCE_PATH);


    static final String RELATIONSHIP_NOT_SUPPORTED = "Relationship modification not supported";
    /**
     * Returned when the addressed schema or a target collection's schema does not allow
     * relationship creation.
     */
    static final ResourceException RELATIONSHIP_MODIFICATION_NOT_SUPPORTED = new NotSupportedException(RELATIONSHIP_NOT_SUPPORTED);
    static final ResourceException SCHEMA_NOT_FOUND_EXCEPTION = new NotFoundException(SCHEMA_NOT_FOUND_ERROR);
    /**
     * Returned by create when the schema already has a field with the requested property name.
     */
    static final PreconditionFailedException SCHEMA_ALREADY_EXISTS_EXCEPTION = new PreconditionFailedException(SCHEMA_ALREADY_EXISTS_ERROR);
    static final String MISSING_PROPERTY = "Missing property name";
    /**
     * Returned when the request path stops at properties or create is given no new resource id.
     */
    static final ResourceException MISSING_PROPERTY_EXCEPTION = new BadRequestException(MISSING_PROPERTY);
    static final String PROPERTY_NOT_FOUND_ERROR = "Property name not found";

    /**
     * Returned by read when the path names a property that the schema does not contain.
     */
    static final ResourceException PROPERTY_NOT_FOUND_EXCEPTION = new NotFoundException(PROPERTY_NOT_FOUND_ERROR);

    /**
     * A non-static inner class instance, so its checks can reach the inherited schemaService to
     * confirm target collections.
     */
    private final RelationshipPropertyContentValidator validator = new RelationshipPropertyContentValidator();
    /**
     * Held as a Function so doUpdate can apply validation to request content in one call; an empty
     * result means the content passed.
     */
    private final Function<JsonValue, JsonValue> contentValidator = validator::validateRequiredFields;
    /**
     * Source of connections used to read and write config/managed and the repo/schema entries.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Constructor injection by the component runtime; the schema service and description go to the
     * superclass, which owns them.
     */
    @Activate
    public SchemaAPIV2(@Reference SchemaService schemaService, @Reference ConnectionFactory connectionFactory) {
        super(schemaService, SERVICE_DESCRIPTION);
        this.connectionFactory = connectionFactory;
    }

    /**
     * Delegates teardown to the superclass with this component's description.
     */
    @Deactivate
    @Override
    void deactivate() {
        super.deactivate(SERVICE_DESCRIPTION);
    }

    /**
     * Replaces the inherited API description with the version 2 form built from all given schemas.
     */
    @Override
    void buildAPIDescriptor(Iterable<Schema> schemas) {
        apiDescription = SchemaServiceApiDescriptionV2.build(schemas);
    }

    /**
     * Resolves the schema for the path, then returns either a sanitized whole schema or one
     * property enriched with _id, required and reverse-property details. Lookup failures map to
     * different errors: no schema gives a not-found naming the path, and a missing property gives
     * the error chosen below.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // For example managed/user/properties/manager, where managed/user is the schema path and
        // manager the property.
        final ResourcePath requestPath = request.getResourcePathObject();

        // Chooses the failure when no JSON could be produced: a path ending in properties means no
        // name was given, otherwise the name did not match a field.
        final Supplier<Promise<ResourceResponse, ResourceException>> propertyRequestException = () -> {
            if (requestPath.leaf().endsWith("properties")) {
                return newExceptionPromise(MISSING_PROPERTY_EXCEPTION);
            } else {
                return newExceptionPromise(PROPERTY_NOT_FOUND_EXCEPTION);
            }
        };

        // Maps the resolved schema to the JSON the caller asked for; an empty Optional leads to
        // the propertyRequestException supplier.
        final Function<Schema, Optional<JsonValue>> transformSchemaObjectToRequestedJsonField = schema -> {
            // Drops the schema's own segments: for managed/user/properties/manager and schema path
            // managed/user this yields properties/manager.
            final ResourcePath propertiesPath = getPropertiesPath(requestPath, schema);

            // Paths that do not address properties, such as the bare schema path, return the
            // sanitized schema from the superclass instead of one field.
            if (!propertiesPath.startsWith("properties")) {
                return getSanitizedSchema(requestPath);
            }

            // The name after properties becomes a JSON pointer for the field lookup; any empty
            // step falls through to the not-found handling.
            return getPropertyName(propertiesPath).map(JsonPointer::ptr).flatMap(schema::getField)
                    .map(schemaField -> {
                        // Add required details
                        //  - _id belongs with the schema fields even though the attribute starts with an underscore
                        //  - required is at the property level so we can determine this from the schema object
                        JsonValue schemaFieldJson = schemaField.getFieldSchema().as(SchemaUtil.scriptStripped());
                        // _id is set from the field name so the response id below can be read from
                        // the JSON.
                        schemaFieldJson.put("_id", schemaField.getName());
                        // Required-ness lives in the schema's required list, not in the field
                        // definition, so it is computed from that list.
                        schemaFieldJson.put("required", schema.getRequiredFields().contains(schemaField.getName()));

                        // Add reverse property details if needed
                        if (schemaField.hasReverseRelationship()) {
                            // The reverse field is looked up by this name on the schema of each
                            // target collection.
                            JsonPointer reversePropertyName = JsonPointer.ptr(schemaField.getReversePropertyName());
                            // For array properties the relationship settings sit under items, so
                            // getRelationshipConfig picks the right level.
                            JsonValue relationshipCollectionConfig = getRelationshipConfig(schemaFieldJson).get("resourceCollection");
                            // Each collection gets its own reverseProperty, built from the reverse
                            // field found on that collection's schema; collections with no schema
                            // or no such field are left as they are.
                            for (JsonValue resourceCollection : relationshipCollectionConfig) {
                                // The collection's path string is turned into a ResourcePath so it
                                // can be resolved through the schema service.
                                getSchemaForResourceUrl(resourceCollection.get("path").as(resourcePath()))
                                        .flatMap(reverseSchema -> reverseSchema.getField(reversePropertyName))
                                        .map(this::buildReversePropertyFromSchemaField)
                                        .ifPresent(reversePropertyJson -> resourceCollection.put("reverseProperty", reversePropertyJson));
                            }
                        }
                        // This JSON carries the same reverseProperty shape that create and update
                        // accept.
                        return schemaFieldJson;
                    });
        };

        // The schema copy function from the superclass is applied per request context before the
        // JSON becomes the response body.
        return getSchemaForResourceUrl(requestPath).map(schema -> {
            // Response id is the _id placed into the JSON, and the revision is left null.
            return transformSchemaObjectToRequestedJsonField.apply(schema).map(schemaCopyFunction.apply(context))
                    .map(schemaJson -> Responses.newResourceResponse(schemaJson
                            .get("_id").asString(), null, schemaJson))
                    .map(Promises::<ResourceResponse>newResultPromise)
                    .orElseGet(propertyRequestException);
        }).orElseGet(() -> newExceptionPromise(new NotFoundException("No schema found for " + requestPath)));
    }

    /**
     * Creates a property named by the request's new resource id, refusing when the schema already
     * has it, and then reuses the update path with the create body.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {

        // The property name comes from the new resource id, not from the path, so it is appended
        // to the path below.
        final String propertyName = request.getNewResourceId();
        // Null and empty names are rejected alike before any schema lookup.
        if (Strings.isNullOrEmpty(propertyName)) {
            return newExceptionPromise(MISSING_PROPERTY_EXCEPTION);
        }
        // For a create on managed/user/properties with id manager, the full path becomes
        // managed/user/properties/manager.
        final ResourcePath requestPath = request.getResourcePathObject().child(propertyName);
        // Checked against the current schema held by the schema service, before any change is
        // written.
        final Predicate<Schema> propertyExists = schema -> schema.hasField(JsonPointer.ptr(propertyName));
        // The schema is checked first, then the existence test short-circuits with a precondition
        // failure, and only a schema without the property reaches doUpdate.
        return validateRequestPath(requestPath)
                .thenAsync(ifResult(propertyExists).thenReturnAsync(() -> newExceptionPromise(SCHEMA_ALREADY_EXISTS_EXCEPTION)).orElseReturnOriginalValue())
                .thenAsync(doUpdate(context, Requests.newUpdateRequest(requestPath, request.getContent())));
    }

    /**
     * Runs the same path checks as create, then updates or creates the property with no existence
     * check, so an update can add a new property.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return validateRequestPath(request.getResourcePathObject()).thenAsync(doUpdate(context, request));
    }

    /**
     * Return a function that performs the update.
     * @param context The update request context
     * @param request The update request
     * @return A function which performs the update.
     */
    private AsyncFunction<Schema, ResourceResponse, ResourceException> doUpdate(Context context,
            UpdateRequest request) {
        // The path must address a property under a schema, which validateRequestPath has already
        // ensured.
        final ResourcePath requestPath = request.getResourcePathObject();

        return schema -> {
            // The schema's own path, such as managed/user, whose leaf names the object in
            // config/managed.
            final ResourcePath objectPath = schema.getResourcePath();
            // Skips the schema segments and then the properties segment:
            // managed/user/properties/manager gives manager.
            final String propertyName = requestPath.tail(objectPath.size()).tail(1).toString();
            final String objectName = objectPath.leaf();

            // The whole request body is checked before any connection is opened, so invalid
            // content writes nothing.
            JsonValue contentValidationResults = contentValidator.apply(request.getContent());
            // Any entry in the detail map fails the request, and the map is attached as the error
            // detail.
            if (contentValidationResults.size() > 0) {
                return newExceptionPromise(new BadRequestException(INVALID_RELATIONSHIP_SCHEMA_ERROR).setDetail(contentValidationResults));
            }

            // Adds id URNs only when the content has none, so a caller-supplied id is kept.
            final JsonValue content = generateSchemaIDFields(objectName, propertyName, request.getContent());

            // The transforms run in this order because the two reverse-object steps and upsertRepo
            // read the property's old state from the schema service, which only changes after
            // config/managed is written.
            return connectionFactory.getConnectionAsync().thenAsync(connection -> {
                return connection
                        .readAsync(context, Requests.newReadRequest(CONFIG_MANAGED))
                        .then(response -> response.getContent())
                        .then(updateRelationshipProperty(objectPath, propertyName, content))
                        .then(updateResourceCollectionsOnReverseObject(objectPath, propertyName, content))
                        .then(updateRelationshipPropertyOnReverseObject(objectPath, propertyName, content))
                        .thenAsync(upsertRepo(connection, context, objectPath, requestPath, content))
                        .then(updateManagedConfig(connection, context))
                        .then(prepareManagedConfigResultForResponse(objectName, propertyName, content));
            });
        };
    }

    /**
     * Deletes a property after reading it, removes its repo/schema entry and its back-references
     * on reverse objects, writes config/managed, and returns the property as it was before
     * deletion.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context,
            DeleteRequest request) {
        // The path's leaf is taken as the property name below, so it must end with that name.
        final ResourcePath requestPath = request.getResourcePathObject();

        // Reading the property first means a missing property fails with the read's error before
        // anything is deleted.
        return validateRequestPath(requestPath).then(Schema::getResourcePath).thenAsync(objectPath ->
            handleRead(context, Requests.newReadRequest(requestPath))
                    .thenAsync(schemaReadResponse -> connectionFactory.getConnectionAsync().thenAsync(connection -> {
                        // The repo entry is deleted before config/managed is read and written; a
                        // repository that reports not-supported does not stop the chain.
                        return deleteFromRepo(context, requestPath).apply(connection)
                                .thenAsync(response -> connection.readAsync(context, Requests.newReadRequest(CONFIG_MANAGED)))
                                .then(response -> response.getContent())
                                .then(removeRelationshipProperty(objectPath, requestPath.leaf()))
                                .then(updateManagedConfig(connection, context));
                    }).then(ignored -> schemaReadResponse))
        );
    }

    /**
     * Writes the full edited config/managed back; waitForCompletion is passed as an extra
     * parameter on that request, and the update's response carries on down the chain.
     */
    private org.braledex.util.Function<JsonValue, ResourceResponse, ResourceException> updateManagedConfig(Connection connection, Context context) {
        return managedConfig ->
                connection.update(context,
                        Requests.newUpdateRequest(CONFIG_MANAGED, managedConfig).setAdditionalParameter("waitForCompletion", "true")
                                );
    }

    /**
     * Returns a transform that removes a property from its object and removes the matching
     * resource collection from each reverse property that points back at this object.
     */
    private org.braledex.util.Function<JsonValue, JsonValue, ResourceException> removeRelationshipProperty(ResourcePath objectPath, String propertyName) {
        return originalManagedConfig -> {
            // All edits are made on this copy; the object entries found below are parts of it, so
            // changing them changes the copy that is returned.
            final JsonValue updatedManagedConfig = originalManagedConfig.copy();
            // Objects in config/managed are matched by name, the leaf of the object path, so
            // managed/user matches the entry named user.
            return getObjectFromManagedByName(updatedManagedConfig, objectPath.leaf())
                    .filter(objectConfig -> objectConfig.get("schema").get("properties").get(propertyName).isNotNull())
                    .map(originObjectConfig -> {

                        // Remove the deleted property details from the external schema
                        JsonValue deletedOriginProperty = originObjectConfig.get("schema").get("properties").get(propertyName).copy();
                        // The detached copy taken just above keeps the relationship details,
                        // because the schema is replaced without the property.
                        originObjectConfig.put("schema", removePropertyFromObjectConfigSchema(originObjectConfig.get("schema"), propertyName));

                        // Get details about any reverse property to continue update
                        JsonValue relationshipConfig = getRelationshipConfig(deletedOriginProperty);

                        // Only properties with a reverse relationship have entries on other
                        // objects to clean up.
                        if (hasReverseRelationship(relationshipConfig)) {
                            // The reverse property's name on each target object, read from the
                            // deleted property's relationship settings.
                            final String reversePropertyName = relationshipConfig.get("reversePropertyName").asString();

                            // Each target collection may be a different object, and each carries
                            // its own reverse property to update.
                            relationshipConfig.get("resourceCollection").forEach(resourceCollection -> {
                                // Targets that are missing or lack the reverse property are
                                // skipped.
                                getObjectFromManagedByName(updatedManagedConfig,
                                        resourceCollection.get("path").as(resourcePath()).leaf())
                                        .filter(reverseObjectConfig -> reverseObjectConfig.get("schema").get("properties").get(reversePropertyName).isNotNull())
                                        .ifPresent(reverseObjectConfig -> {

                                            // Drops only this object's collection from the reverse
                                            // property, and drops the reverse property itself when
                                            // no collection remains.
                                            reverseObjectConfig.put("schema", updateResourceCollectionsOnDelete(
                                                    reverseObjectConfig.get("schema"), reversePropertyName, objectPath));
                                        });
                            });
                        }
                        // When the object or property is not found, the untouched original config
                        // is returned instead.
                        return updatedManagedConfig;
                    }).orElse(originalManagedConfig);

        };
    }

    /**
     * Removes the collection that points at objectPath from a reverse property. Example: a reverse
     * property on managed/user with collections managed/user and managed/contractor, called with
     * managed/contractor, keeps only managed/user; with a single matching collection the property
     * is removed outright.
     */
    private JsonValue updateResourceCollectionsOnDelete(JsonValue reverseObjectSchema,
            String reversePropertyName, ResourcePath objectPath) {
        // Works on a copy; the property and relationship values below are parts of the copy, so
        // puts on them edit it.
        JsonValue updatedReverseObjectSchema = reverseObjectSchema.copy();
        // The reverse property inside the copied schema, so edits through it land in the value
        // returned.
        final JsonValue reverseProperty = updatedReverseObjectSchema.get("properties").get(reversePropertyName);
        final JsonValue reverseRelationshipConfig = getRelationshipConfig(reverseProperty);

        // Paths are compared as strings, so the stored path must match objectPath's string form
        // exactly.
        final List<JsonValue> updatedCollections = reverseRelationshipConfig.get("resourceCollection").stream()
                .filter(collection -> !collection.get("path").asString().equals(objectPath.toString()))
                .collect(Collectors.toList());

        // A reverse property with no collections left is removed from properties, order and
        // required together.
        if (updatedCollections.isEmpty()) {
            updatedReverseObjectSchema = removePropertyFromObjectConfigSchema(updatedReverseObjectSchema, reversePropertyName);
        } else {
            // For array properties this writes into items, since getRelationshipConfig returned
            // that level.
            reverseRelationshipConfig.put("resourceCollection", updatedCollections);
        }

        return updatedReverseObjectSchema;
    }

    /**
     * Return a function that updates the schema property on the request path object if it exists.
     * @param objectPath The path to the external schema
     * @param propertyName The schema property being updated
     * @param relationshipDetailsFromRequest The new relationship property details
     * @return A function to perform the schema update.
     */
    private org.braledex.util.Function<JsonValue, JsonValue, ResourceException> updateRelationshipProperty(ResourcePath objectPath,
            String propertyName, JsonValue relationshipDetailsFromRequest) {
        // Applies the requested property to its own object: order, required list and stored
        // definition. A missing object leaves the config unchanged.
        return originalManagedConfig -> {
            // All edits go to this copy, through the object entry taken from it.
            JsonValue updatedManagedConfig = originalManagedConfig.copy();
            // The object is found by the leaf of the object path, matching its name in
            // config/managed.
            return getObjectFromManagedByName(updatedManagedConfig, objectPath.leaf()).map(targetObjectConfig -> {

                // New property names are appended to schema.order; existing names keep their
                // position.
                if (!targetObjectConfig.get(JsonPointer.ptr("schema").child("order")).asList().contains(propertyName)) {
                    targetObjectConfig.put(JsonPointer.ptr("schema").child("order"),
                            targetObjectConfig.get(JsonPointer.ptr("schema").child("order")).add(propertyName));
                }

                // A missing required flag counts as false, so the name is then taken out of the
                // required list.
                if (relationshipDetailsFromRequest.get("required").defaultTo(false).asBoolean()) {
                    if (!targetObjectConfig.get("schema").get("required").asList().contains(propertyName)) {
                        targetObjectConfig.get("schema").get("required").asList().add(propertyName);
                    }
                } else {
                    // Removing a name that is not in the list leaves the list unchanged.
                    targetObjectConfig.get("schema").get("required").asList().remove(propertyName);
                }

                // This removal is made on the shared content object, so every later step in the
                // chain sees it without required; required is kept in the schema's list instead.
                relationshipDetailsFromRequest.remove("required");

                // Do not store reverse property in schema on origin property
                JsonValue config = removeReversePropertyFromRelationship(relationshipDetailsFromRequest).copy();

                // The property definition is replaced whole at schema.properties.<name>, not
                // merged with the old one.
                targetObjectConfig.put(JsonPointer.ptr("schema").child("properties").child(propertyName), config);

                // The edited copy, not the input, goes to the next step.
                return updatedManagedConfig;
            }).orElse(originalManagedConfig);
        };
    }

    /**
     * Compares the property's old reverse collections, from the schema service, with the request,
     * and removes this object's back-reference from each reverse object the request no longer
     * covers.
     */
    @SuppressWarnings("unchecked")
    private org.braledex.util.Function<JsonValue, JsonValue, ResourceException> updateResourceCollectionsOnReverseObject(
            ResourcePath objectPath, String propertyName, JsonValue requestContent) {
        return originalManagedConfig -> {
            // Uses the schema as it stands before this update, so the property's previous
            // collections and reverse name are known.
            return getSchemaForResourceUrl(objectPath)
                    .filter(originSchema -> originSchema.hasField(JsonPointer.ptr(propertyName)))
                    .flatMap(schema -> schema.getField(JsonPointer.ptr(propertyName)))
                    .filter(SchemaField::hasReverseRelationship)
                    .map(schemaField -> {
                        // Copied only when there is an old reverse relationship to check;
                        // otherwise the input passes through.
                        JsonValue updatedManagedConfig = originalManagedConfig.copy();
                        String reversePropertyName = schemaField.getReversePropertyName();

                        // Each collection the property used to target is checked against the
                        // request.
                        schemaField.getResourceCollectionPaths().forEach(existingCollection -> {
                            getObjectFromManagedByName(updatedManagedConfig, existingCollection.leaf())
                                    .filter(objectConfig -> objectConfig.get("schema").get("properties")
                                            .get(reversePropertyName).isNotNull())
                                    .ifPresent(reverseObjectConfig -> {

                                        // A collection loses its back-reference when the request
                                        // drops the reverse relationship or no longer lists that
                                        // collection's path.
                                        if (!hasReverseRelationship(requestContent)
                                                || !requestContentContainsCollection(requestContent, existingCollection)) {
                                            reverseObjectConfig.put("schema", updateResourceCollectionsOnDelete(
                                                    reverseObjectConfig.get("schema"), reversePropertyName, objectPath));

                                        }
                                    });
                        });

                        return updatedManagedConfig;
                    }).orElse(originalManagedConfig);
        };
    }

    /**
     * Paths are compared as strings against each collection in the request, taken from items for
     * array properties.
     */
    private boolean requestContentContainsCollection(JsonValue requestContent, ResourcePath existingCollection) {
        return getResourceCollections(requestContent)
                .stream().anyMatch(collection -> existingCollection.toString().equals(collection.get("path").asString()));
    }

    /**
     * Returns the first object whose name equals objectName, as a part of managedConfig, so
     * changes to it change managedConfig.
     */
    private Optional<JsonValue> getObjectFromManagedByName(JsonValue managedConfig, String objectName) {
        return managedConfig.get("objects").stream().filter(object -> object.get("name").asString()
                .equals(objectName)).findFirst();
    }

    /**
     * Creates, renames or updates the reverse property on each target object that the request
     * gives a reverseProperty for. Content without a reverse relationship passes the config
     * through unchanged.
     */
    @VisibleForTesting
    org.braledex.util.Function<JsonValue, JsonValue, ResourceException> updateRelationshipPropertyOnReverseObject(
            ResourcePath originObjectPath, String originPropertyName, JsonValue relationshipDetails) {
        return originalManagedConfig -> {
            // The flag is read from items for array properties and defaults to false.
            if (hasReverseRelationship(relationshipDetails)) {
                JsonValue updatedManagedConfig = originalManagedConfig.copy();
                // The name the reverse property should have after this request.
                String newReversePropertyName = getReversePropertyNameField(relationshipDetails).asString();

                // Collections without a reverseProperty block get no reverse property written.
                getResourceCollections(relationshipDetails).stream()
                        .filter(resourceCollection -> resourceCollection.get("reverseProperty").isNotNull())
                        .forEach(resourceCollection -> {
                            // The reverse object is found by the leaf of the collection's path; a
                            // path with no matching object is skipped.
                            getObjectFromManagedByName(
                                    updatedManagedConfig,
                                    resourceCollection.get("path").as(resourcePath()).leaf())
                                    .ifPresent(reverseObjectConfig -> {

                                        // Delete old reverseProperty name, which changed
                                        getSchemaForResourceUrl(originObjectPath)
                                                .filter(originSchema -> originSchema.hasField(JsonPointer.ptr(originPropertyName)))
                                                .flatMap(schema -> schema.getField(JsonPointer.ptr(originPropertyName)))
                                                .filter(SchemaField::hasReverseRelationship)
                                                .ifPresent(schemaField -> {
                                                    // The reverse name the property had before this
                                                    // request, from the schema service.
                                                    String oldReversePropertyName = schemaField.getReversePropertyName();
                                                    // A rename is needed only when the collection was
                                                    // already a target and the reverse name has changed.
                                                    if (schemaField.getResourceCollectionPaths()
                                                            .contains(resourceCollection.get("path").as(resourcePath()))
                                                            && !oldReversePropertyName.equals(newReversePropertyName)) {

                                                        // Part of reverseObjectConfig, so the put below
                                                        // writes straight into the copied config.
                                                        JsonValue reverseConfigSchema = reverseObjectConfig.get("schema");

                                                        // The old definition is copied under the new name
                                                        // with its id URNs rewritten for the new name.
                                                        reverseConfigSchema.get("properties").put(newReversePropertyName,
                                                                replaceSchemaIDFields(resourceCollection.get("path").as(resourcePath()).leaf(),
                                                                        newReversePropertyName, reverseConfigSchema.get("properties").get(oldReversePropertyName)));

                                                        // Add new property name to object schema
                                                        reverseConfigSchema.get("order").asList().add(newReversePropertyName);

                                                        // Removing the old name afterwards also takes it out
                                                        // of order and required; the new name is already in
                                                        // properties, so the builder below merges into it
                                                        // instead of adding it to order again.
                                                        reverseObjectConfig.put("schema", removePropertyFromObjectConfigSchema(reverseConfigSchema,
                                                                oldReversePropertyName));

                                                    }
                                                });

                                        // Merges with an existing reverse property of this name,
                                        // or builds one from the template.
                                        JsonValue reverseRelationshipConfig = buildReverseRelationshipConfig(originObjectPath,
                                                originPropertyName, newReversePropertyName, resourceCollection, reverseObjectConfig);

                                        // Stores the result at schema.properties.<new name>,
                                        // replacing what was there.
                                        reverseObjectConfig.put(JsonPointer.ptr("schema").child("properties").child(newReversePropertyName),
                                                reverseRelationshipConfig);

                                    });
                        });

                return updatedManagedConfig;
            }
            // Without a reverse relationship the input is returned as it was.
            return originalManagedConfig;
        };
    }

    /**
     * Chooses between merging into an existing reverse property and building a new one; only the
     * new case also appends the name to the reverse object's order.
     */
    private JsonValue buildReverseRelationshipConfig(ResourcePath originObjectPath, String propertyName,
            String reversePropertyName, JsonValue newResourceCollectionData, JsonValue reverseObjectConfig) {

        JsonValue newConfig;
        // Presence is tested by key, so a property just renamed into place counts as existing.
        if (reverseObjectConfig.get("schema").get("properties").keys().contains(reversePropertyName)) {
            final JsonValue existingReverseDetails = reverseObjectConfig.get("schema").get("properties").get(reversePropertyName);
            newConfig = buildReverseRelationshipConfigFromExisting(existingReverseDetails, originObjectPath, newResourceCollectionData);
        } else {
            // Add new property name to object schema
            reverseObjectConfig.put(JsonPointer.ptr("schema").child("order"),
                    reverseObjectConfig.get(JsonPointer.ptr("schema").child("order")).add(reversePropertyName));

            // A new reverse property gets the origin path as its only collection.
            newConfig = buildReverseRelationshipConfigFromTemplate(originObjectPath, propertyName,
                    reversePropertyName, newResourceCollectionData);
        }

        return newConfig;
    }

    /**
     * Returns a copy without the property in properties, order and required; the argument is left
     * unchanged.
     */
    private JsonValue removePropertyFromObjectConfigSchema(JsonValue objectConfigSchema, String propertyName) {
        final JsonValue updatedObjectConfigSchema = objectConfigSchema.copy();
        updatedObjectConfigSchema.get("properties").remove(propertyName);
        updatedObjectConfigSchema.get("order").asList().remove(propertyName);
        updatedObjectConfigSchema.get("required").asList().remove(propertyName);
        return updatedObjectConfigSchema;
    }

    /**
     * Mirrors the property into repo/schema, then passes the config on unchanged for the next
     * step.
     */
    private AsyncFunction<JsonValue, JsonValue, ResourceException> upsertRepo(Connection connection, Context context,
            ResourcePath objectPath, ResourcePath requestPath, JsonValue requestContent) {
        return objectsConfig -> {
            // The path's last segment is the property name, such as manager.
            String propertyName = requestPath.leaf();
            // The request path is appended under repo/schema, as in
            // repo/schema/managed/user/properties/manager.
            ResourcePath repoSchemaPath = REPO_SCHEMA_PATH.concat(requestPath);
            // Updates when the current schema already has the field and creates otherwise, which
            // relies on config/managed not yet being written.
            return getSchemaForResourceUrl(requestPath)
                    .filter(schema -> schema.hasField(JsonPointer.ptr(propertyName)))
                    .map(schema -> connection.updateAsync(context, Requests.newUpdateRequest(repoSchemaPath,
                            buildContentForRepo(objectPath, requestContent, propertyName))))
                    .orElseGet(() -> connection.createAsync(context, Requests.newCreateRequest(repoSchemaPath,
                            buildContentForRepo(objectPath, requestContent, propertyName))))
                    // 501: the repository does not support schema storage
                    .thenCatchAsync(Promises.ignore(ResourceException.NOT_SUPPORTED)
                            .andRespondWith(() -> newResourceResponse(null, null, objectsConfig)).orElseRethrow())
                    .then(ignored -> objectsConfig);
        };
    }

    /**
     * Deletes the property's repo/schema entry; a not-supported error becomes an empty response,
     * so the delete carries on.
     */
    private AsyncFunction<Connection, ResourceResponse, ResourceException> deleteFromRepo(Context context, ResourcePath requestPath) {
        return connection -> connection.deleteAsync(context, Requests.newDeleteRequest(REPO_SCHEMA_PATH.concat(requestPath)))
                .thenCatchAsync(Promises.ignore(ResourceException.NOT_SUPPORTED)
                        .andRespondWith(() -> newResourceResponse(null, null, json(object()))).orElseRethrow());
    }

    /**
     * Builds one entry per resource collection in the request, so two target collections give a
     * list of two entries.
     */
    private JsonValue buildContentForRepo(ResourcePath objectPath, JsonValue requestContent, String propertyName) {
        return json(getResourceCollections(requestContent).stream().map(collection -> {
            // type is the request's top-level type, so array properties are stored with type
            // array.
            JsonValue repoContent = buildRepoSchemaContent(objectPath.toString(), propertyName,
                    requestContent.get("type").asString(), collection.get("path").asString());
            // Reverse details are filled in only when the relationship is reverse and this
            // collection has a reverseProperty; otherwise the template's false and null stand.
            if (hasReverseRelationship(requestContent)) {
                // The request content still has reverseProperty here, because
                // updateRelationshipProperty stripped it from a copy only.
                if (collection.get("reverseProperty").isNotNull()) {
                    repoContent.put("reverseRelationship", true);
                    repoContent.put("reversePropertyName", getRelationshipConfig(requestContent).get("reversePropertyName").asString());
                    repoContent.put("reversePropertyType", collection.get("reverseProperty").get("type").asString());
                }
            }
            return repoContent;
        }).collect(Collectors.toList()));

    }

    /**
     * Template entry with the reverse fields set to false and null, which buildContentForRepo
     * overwrites when needed.
     */
    private JsonValue buildRepoSchemaContent(String objectPath, String name, String type, String collectionPath) {
        return json(object(
                field("originResourceCollection", objectPath),
                field("name", name),
                field("type", type),
                field("resourceCollection", collectionPath),
                field("reverseRelationship", false),
                field("reversePropertyName", null),
                field("reversePropertyType", null)
        ));
    }

    /**
     * Builds the response from the config returned by the write. Since the stored definition has
     * no required flag or reverseProperty, those are added back from the required list and from
     * the request.
     */
    private org.braledex.util.Function<ResourceResponse, ResourceResponse, ResourceException> prepareManagedConfigResultForResponse(String objectName, String propertyName, JsonValue requestContent) {
        return managedConfigResponse ->
                getObjectFromManagedByName(managedConfigResponse.getContent(), objectName).map(objectConfig -> {
                // Reads from a copy of the object entry, so adding _id and reverse details does
                // not change the update response's content.
                JsonValue responseContent = objectConfig.copy().get("schema").get("properties").get(propertyName);
                // The response id and _id are both the property name.
                responseContent.put("_id", propertyName);
                // Required-ness comes from the stored required list, which
                // updateRelationshipProperty already adjusted.
                responseContent.put("required", objectConfig.get("schema").get("required").contains(propertyName));

                // Get reverseProperty config from original request since it isn't stored in managedConfig
                JsonValue responseResourceCollections = getResourceCollections(responseContent);
                // Request collections are matched to stored ones by path string; unmatched ones
                // get no reverseProperty.
                for (JsonValue collection : responseResourceCollections) {
                    for (JsonValue reverseCollection : getResourceCollections(requestContent)) {
                        if (reverseCollection.get("path").asString().equals(collection.get("path").asString())
                                && reverseCollection.get("reverseProperty").isNotNull()) {
                            collection.put("reverseProperty", reverseCollection.get("reverseProperty"));
                        }
                    }
                }

                // An object absent from the written config fails the response step with a
                // bad-request error.
                return newResourceResponse(propertyName, null, responseContent);
            })
            .orElseThrow(() -> new BadRequestException(INVALID_RELATIONSHIP_SCHEMA_ERROR));
    }


    /**
     * Delegates to the inherited schema service, which returns an empty Optional when no schema
     * matches.
     */
    private Optional<Schema> getSchemaForResourceUrl(ResourcePath resourceUrl) {
        return schemaService.getSchema(resourceUrl);
    }

    /**
     * Resolves the schema for a write and checks in order: schema exists, relationship creation
     * allowed, path under properties, property name present. Each check has its own error.
     */
    private Promise<Schema, ResourceException> validateRequestPath(ResourcePath requestPath) {
        return getSchemaForResourceUrl(requestPath)
                .<Promise<Schema, ResourceException>>map(schema -> {

                    // Checked first, so a schema that forbids relationships is rejected before the
                    // path shape is looked at.
                    if (!schema.allowsRelationshipCreation()) {
                        return newExceptionPromise(RELATIONSHIP_MODIFICATION_NOT_SUPPORTED);
                    }

                    // The segments after the schema path, such as properties/manager.
                    final ResourcePath propertiesPath = getPropertiesPath(requestPath, schema);

                    // A path like managed/user/other is rejected before the name check.
                    if (!propertiesPath.startsWith("properties")) {
                        return newExceptionPromise(INVALID_RESOURCE_PATH_EXCEPTION);
                    }

                    // managed/user/properties leaves only properties, which is one segment and so
                    // yields no name.
                    Optional<String> propertyName = getPropertyName(propertiesPath);
                    if (propertyName.isEmpty()) {
                        return newExceptionPromise(MISSING_PROPERTY_EXCEPTION);
                    }

                    return newResultPromise(schema);
                }).orElseGet(() -> newExceptionPromise(SCHEMA_NOT_FOUND_EXCEPTION));
    }

    /**
     * Drops as many leading segments as the schema path has; a two-segment schema path on
     * managed/user/properties/x gives properties/x.
     */
    private ResourcePath getPropertiesPath(ResourcePath requestPath, Schema schema) {
        return requestPath.tail(schema.getResourcePath().size());
    }

    /**
     * One segment means only properties was given; the rest after it, such as manager, is the
     * name.
     */
    private Optional<String> getPropertyName(ResourcePath propertiesPath) {
        return propertiesPath.size() > 1 ? Optional.of(propertiesPath.tail(1).toString()) : Optional.empty();
    }

    /**
     * Returns a copy with reverseProperty removed from each collection, at the items level for
     * arrays, so the stored origin property never holds reverse details.
     */
    private JsonValue removeReversePropertyFromRelationship(JsonValue relationshipDetails) {
        final JsonValue propertyValue = relationshipDetails.copy();
        for (JsonValue collection : getRelationshipConfig(propertyValue).get("resourceCollection")) {
            collection.remove("reverseProperty");
        }
        return propertyValue;
    }

    /**
     * Builds the reverseProperty block shown in read responses from the reverse field, in the same
     * shape that requests send.
     */
    private JsonValue buildReversePropertyFromSchemaField(final SchemaField schemaField) {
        // Only the first target collection's settings are used, even when the reverse field has
        // several collections.
        Optional<JsonValue> resourceCollectionConfig = schemaField.getResourceCollectionPaths().stream().findFirst()
                .flatMap(schemaField::getResourceCollectionConfigFor);

        // Array fields report array, and others report the lower-cased name of their type.
        return json(object(
                field("type", schemaField.isArray() ? "array" : schemaField.getType().name().toLowerCase()),
                field("validate", schemaField.isValidationRequired()),
                field("resourceCollection", object(
                        field("notify", resourceCollectionConfig
                                .map(resourceCollection -> resourceCollection.get("notify").asBoolean()).orElse(false)),
                        field("query", resourceCollectionConfig
                                .map(resourceCollection -> resourceCollection.get("query")).map(JsonValue::copy)
                                .map(query -> {
                                    // Removed from the copy so the reported query holds only the
                                    // caller-settable parts; the stored query is untouched.
                                    query.remove("sortKeys");
                                    return query;
                                }).orElse(null))
                        )
                )
        ));
    }

    /* Update existing relationship type for reverse property */
    private JsonValue buildReverseRelationshipConfigFromExisting(JsonValue existingReverseRelationship,
            ResourcePath originObjectPath, JsonValue originResourceCollectionData) {

        // Built fresh and filled from a copy of the existing definition, so the existing value
        // stays unchanged.
        final JsonValue updatedRelationship = json(object());
        // Fields are removed from this copy as they are moved, so the loop below copies only what
        // is left.
        JsonValue oldData = existingReverseRelationship.copy();
        // The requested reverse settings for this collection, whose type decides whether the shape
        // changes.
        final JsonValue newReversePropertyData = originResourceCollectionData.get("reverseProperty");

        // A missing type counts as relationship, so an untyped existing property also switches to
        // array when array is requested.
        if (isRelationshipType(oldData) && isArrayType(newReversePropertyData)) {
            updatedRelationship.put("type", "array");
            oldData.remove("type");
            // The relationship settings move under items with defaults: title plus " items",
            // validate true and notifySelf false when absent.
            JsonValue items = json(object(
                        field("title", oldData.get("title").defaultTo("").asString() + " items"),
                        field("type", "relationship"),
                        field("validate", oldData.get("validate").defaultTo(true).asBoolean()),
                        field("notifySelf", oldData.get("notifySelf").defaultTo(false).asBoolean()),
                        field("reverseRelationship", oldData.get("reverseRelationship").asBoolean()),
                        field("reversePropertyName", oldData.get("reversePropertyName").asString()),
                        field("properties", oldData.get("properties")),
                        field("resourceCollection", oldData.get("resourceCollection"))
                    )
            );
            // items now holds the relationship settings that getRelationshipConfig will return
            // below.
            updatedRelationship.put("items", items);

            // These names were moved into items, so they are removed here to keep them off the top
            // level.
            oldData.remove("title");
            oldData.remove("type");
            oldData.remove("validate");
            oldData.remove("notifySelf");
            oldData.remove("reverseRelationship");
            oldData.remove("reversePropertyName");
            oldData.remove("properties");
            oldData.remove("resourceCollection");
        } else if (isArrayType(oldData) && isRelationshipType(newReversePropertyData)) {
            // Converting from array back to a single relationship lifts every items field to the
            // top level.
            updatedRelationship.put("type", "relationship");
            oldData.remove("type");
            // Each field from items is copied as is to the top of the new definition.
            for (String fieldName : oldData.get("items").keys()) {
                updatedRelationship.put(fieldName, oldData.get("items").get(fieldName));
            }
            oldData.remove("items");
        }
        // Any remaining field, such as description or viewable, is kept at the top level in every
        // case.
        for (String fieldName : oldData.keys()) {
            updatedRelationship.put(fieldName, oldData.get(fieldName));
        }
        // items for array properties, else the property itself, matching where validate and
        // collections now sit.
        JsonValue updatedRelationshipFields = getRelationshipConfig(updatedRelationship);
        // validate is always taken from the request, and is null when the request omits it.
        updatedRelationshipFields.put("validate", newReversePropertyData.get("validate"));

        // Only the collection that points back at the origin object is updated; other collections
        // stay as they were.
        updatedRelationshipFields.get("resourceCollection").stream().filter(collection ->
                collection.get("path").asString().equals(originObjectPath.toString()))
                .findFirst().ifPresent(matchingCollection -> {
                    JsonValue newCollectionData = newReversePropertyData.get("resourceCollection");
                    // notify keeps its old value when the request gives none.
                    matchingCollection.put("notify", newCollectionData.get("notify")
                            .defaultTo(matchingCollection.get("notify")));

                    // Request query fields are merged into the existing query map, overwriting
                    // matching keys and keeping the rest.
                    matchingCollection.get("query").asMap().putAll(newCollectionData
                            .get("query").defaultTo(object()).asMap());
                });

        return updatedRelationship;
    }

    /**
     * Builds a new reverse property that points back at the origin object, with the origin
     * property as its reverse name and one collection for the origin path.
     */
    @SuppressWarnings("unchecked")
    private JsonValue buildReverseRelationshipConfigFromTemplate(final ResourcePath originCollectionPath,
            String originPropertyName, String reversePropertyName, final JsonValue newResourceCollectionData) {

        // The reverseProperty block from the request's collection; validation already requires it
        // to have a type.
        final JsonValue reversePropertyData = newResourceCollectionData.get("reverseProperty");
        final JsonValue reverseResourceCollectionData = reversePropertyData.get("resourceCollection");
        // The reverse object's path, whose leaf names the object in the generated ids.
        final ResourcePath reverseCollectionPath = newResourceCollectionData.get("path").as(resourcePath());

        // Relationship fields, which go either at the top level or under items depending on the
        // requested type.
        JsonValue relationshipFields = json(object(
            field("reverseRelationship", true),
            field("reversePropertyName", originPropertyName),
            field("validate", reversePropertyData.get("validate").defaultTo(true).asBoolean()),
            field("properties", object(
                    field("_ref", object(
                            field("type", "string")
                    )),
                    field("_refProperties", object(
                            field("type", "object"),
                            field("properties", object(
                                    field("_id", object(
                                            field("type", "string")
                                    ))
                            ))
                    ))
            )),
            field("resourceCollection", array(
                    object(
                            field("path", originCollectionPath.toString()),
                            field("label", originCollectionPath.leaf()),
                            field("query", object(
                                    field("queryFilter", reverseResourceCollectionData.get("query")
                                            .defaultTo(json(object())).get("queryFilter").defaultTo("true").asString()),
                                    field("fields", reverseResourceCollectionData.get("query")
                                            .defaultTo(json(object())).get("fields").defaultTo(array())),
                                    field("sortKeys", array())
                            )),
                            field("notify", reverseResourceCollectionData.get("notify").defaultTo(false).asBoolean())
                    )
            ))
        ));

        // Top-level display fields; title and description both take the reverse property name.
        JsonValue result = json(object(
                field("description", reversePropertyName),
                field("title", reversePropertyName),
                field("type", reversePropertyData.get("type")),
                field("viewable", true),
                field("searchable", false),
                field("userEditable", false),
                field("returnByDefault", false),
                field("notifySelf", false)
        ));

        // An array reverse property keeps its relationship fields under items with type
        // relationship.
        if (isArrayType(result)) {
            result.put("items", relationshipFields.put("type", "relationship"));
        } else {
            // A single relationship merges the fields into the top level, keeping type as
            // requested.
            result.asMap().putAll(relationshipFields.asMap());
        }

        // Ids are made for the reverse object: for object user and property reports the id ends in
        // :User:reports, and items gets :items added when it is an array.
        return generateSchemaIDFields(reverseCollectionPath.leaf(), reversePropertyName, result);
    }

    /**
     * Adds id URNs only when the content has no id; content that already has one is returned as
     * the same object, even if items lacks an id.
     */
    private JsonValue generateSchemaIDFields(String objectName, String propertyName, JsonValue relationshipDetails) {
        if (relationshipDetails.get("id").isNull()) {
            final JsonValue newContent = relationshipDetails.copy();
            // The object name must be non-empty, since charAt(0) throws on an empty string; its
            // first letter is upper-cased, so user becomes User.
            String id = "urn:jsonschema:org:braledex:openidm:managed:api:" + Character.toUpperCase(objectName.charAt(0)) + objectName.substring(1) + ":" + propertyName;
            newContent.put("id", id);
            // items gets an id only when the property is an array and items has none yet.
            if (isArrayType(relationshipDetails) && relationshipDetails.get("items").get("id").isNull()) {
                newContent.get("items").put("id", id + ":items");
            }
            return newContent;
        }
        // The input itself is returned, not a copy.
        return relationshipDetails;
    }

    /**
     * Unlike generateSchemaIDFields, it always overwrites id, and overwrites items.id for arrays,
     * on a copy; used when a reverse property is renamed.
     */
    private JsonValue replaceSchemaIDFields(String objectName, String propertyName, JsonValue relationshipDetails) {
        final JsonValue newContent = relationshipDetails.copy();
        String id = "urn:jsonschema:org:braledex:openidm:managed:api:" + Character.toUpperCase(objectName.charAt(0)) + objectName.substring(1) + ":" + propertyName;
        newContent.put("id", id);
        if (isArrayType(relationshipDetails)) {
            newContent.get("items").put("id", id + ":items");
        }
        return newContent;
    }

    /**
     * A missing type defaults to relationship, so only an explicit array counts.
     */
    private boolean isArrayType(JsonValue propertyConfig) {
        return propertyConfig.get("type").defaultTo("relationship").asString().equals("array");
    }

    /**
     * A missing type counts as relationship.
     */
    private boolean isRelationshipType(JsonValue propertyConfig) {
        return propertyConfig.get("type").defaultTo("relationship").asString().equals("relationship");
    }

    /**
     * Arrays keep relationship settings under items, other properties keep them at the top.
     */
    private JsonValue getRelationshipConfig(JsonValue propertyConfig) {
        return isArrayType(propertyConfig) ? propertyConfig.get("items") : propertyConfig;
    }

    /**
     * Reads reversePropertyName from the level that holds the relationship settings.
     */
    private JsonValue getReversePropertyNameField(JsonValue propertyConfig) {
        return getRelationshipConfig(propertyConfig).get("reversePropertyName");
    }

    /**
     * A missing flag counts as false at either level.
     */
    private boolean hasReverseRelationship(JsonValue propertyConfig) {
        return isArrayType(propertyConfig) ? propertyConfig.get("items").get("reverseRelationship").defaultTo(false).asBoolean()
                : propertyConfig.get("reverseRelationship").defaultTo(false).asBoolean();
    }

    /**
     * Returns the collections list from items for arrays and from the top level otherwise.
     */
    private JsonValue getResourceCollections(JsonValue requestContent) {
        return isArrayType(requestContent) ? requestContent.get("items").get("resourceCollection")
                : requestContent.get("resourceCollection");
    }

    /**
     * Validates request content for a relationship property and collects failures in a map keyed
     * by the JSON pointer of each bad field, so all problems come back in one error.
     */
    private final class RelationshipPropertyContentValidator {
        /**
         * Error messages are stored in a map using the path to the invalid field to produce an easily readable error.
         * @param relationshipDetails Contains the schema details for the new relationship property
         * @return a JsonValue with all validation errors.
         */
        private JsonValue validateRequiredFields(JsonValue relationshipDetails) {
            // The array form is detected by the presence of items, not by the type value.
            final boolean hasItems = relationshipDetails.get("items").isNotNull();

            // The top-level type is always checked, under the root pointer, so its key is /type.
            Map<String, String> requirementsFailures = validateTypeField(relationshipDetails, ptr());
            final JsonValue relationshipProperties = hasItems ? relationshipDetails.get("items") : relationshipDetails;

            // Prefix for the keys below, so errors inside items read like
            // /items/reverseRelationship.
            final JsonPointer propertyPointer = hasItems ? ptr("items") : ptr();

            // With items, the inner type is also required, under /items/type.
            if (hasItems) {
                requirementsFailures.putAll(validateTypeField(relationshipProperties, propertyPointer));
            }

            // Later checks add to the map; every key names a distinct pointer, so no earlier
            // failure is overwritten.
            requirementsFailures.putAll(validateReverseRelationshipFields(relationshipProperties, propertyPointer));
            requirementsFailures.putAll(validateResourceCollectionFields(relationshipProperties, propertyPointer));

            return json(requirementsFailures);
        }

        /**
         * Checks only that type is a non-empty string, not which value it has.
         */
        private Map<String, String> validateTypeField(JsonValue relationshipDetails, JsonPointer propertyPointer) {
            final Map<String, String> requirementsFailuresMap = new HashMap<>();

            // A missing type is reported as required, and a non-string or empty one as invalid.
            if (relationshipDetails.get("type").isNull()) {
                requirementsFailuresMap.put(propertyPointer.child("type").toString(), REQUIRED_FIELD_ERROR);
            } else if (isPropertyInvalidString(relationshipDetails, "type")) {
                requirementsFailuresMap.put(propertyPointer.child("type").toString(), INVALID_FIELD_ERROR);
            }

            return requirementsFailuresMap;
        }

        /**
         * reverseRelationship must be present and boolean; when true, reversePropertyName must be
         * a non-empty string, and when false nothing more is checked.
         */
        private Map<String, String> validateReverseRelationshipFields(JsonValue relationshipDetails,
                JsonPointer propertyPointer) {
            final Map<String, String> requirementsFailuresMap = new HashMap<>();

            // Missing, then wrong-type, then the name checks; only one failure per field is
            // recorded.
            if (relationshipDetails.get("reverseRelationship").isNull()) {
                requirementsFailuresMap.put(propertyPointer.child("reverseRelationship").toString(),
                        REQUIRED_FIELD_ERROR);
            } else if (!relationshipDetails.get("reverseRelationship").isBoolean()) {
                requirementsFailuresMap.put(propertyPointer.child("reverseRelationship").toString(),
                        INVALID_FIELD_ERROR);
            } else if (relationshipDetails.get("reverseRelationship").asBoolean()) {
                // The name is needed only for reverse relationships.
                if (relationshipDetails.get("reversePropertyName").isNull()) {
                    requirementsFailuresMap.put(propertyPointer.child("reversePropertyName").toString(),
                            REQUIRED_FIELD_ERROR);
                } else if (isPropertyInvalidString(relationshipDetails, "reversePropertyName")) {
                    requirementsFailuresMap.put(propertyPointer.child("reversePropertyName").toString(),
                            INVALID_FIELD_ERROR);
                }

            }

            return requirementsFailuresMap;
        }

        // Ensure reverseProperty is a non-empty object with a valid type field
        private Map<String, String> validateReversePropertyDetails(JsonValue reversePropertyJson) {
            // Checks that a reverseProperty block is a non-empty object whose type is a non-empty
            // string.
            final Map<String, String> requirementsFailuresMap = new HashMap<>();
            // The block's own location in the request, such as
            // /resourceCollection/0/reverseProperty, is used as the error key.
            final JsonPointer propertyPtr = reversePropertyJson.getPointer();

            // Checked in order, so an empty or non-object block reports only that failure.
            if (!reversePropertyJson.isMap() || reversePropertyJson.asMap().isEmpty()) {
                requirementsFailuresMap.put(propertyPtr.toString(), INVALID_FIELD_ERROR);
            } else if (reversePropertyJson.get("type").isNull()) {
                requirementsFailuresMap.put(propertyPtr.child("type").toString(), REQUIRED_FIELD_ERROR);
            } else if (isPropertyInvalidString(reversePropertyJson, "type")) {
                requirementsFailuresMap.put(propertyPtr.child("type").toString(), INVALID_FIELD_ERROR);
            }


            return requirementsFailuresMap;
        }
        /**
         * resourceCollection must be a non-empty list, each entry needs a path to a schema that
         * allows relationships, and a reverse relationship needs at least one reverseProperty.
         */
        private Map<String, String> validateResourceCollectionFields(JsonValue relationshipDetails, JsonPointer propertyPointer) {
            final Map<String, String> requirementsFailuresMap = new HashMap<>();
            // Keys are built under this pointer, for example /items/resourceCollection.
            final JsonPointer resourceCollectionPointer = propertyPointer.child("resourceCollection");

            // A missing list is required; a non-list or an empty list is invalid.
            if (relationshipDetails.get("resourceCollection").isNull()) {
                requirementsFailuresMap.put(resourceCollectionPointer.toString(), REQUIRED_FIELD_ERROR);
            } else if (!relationshipDetails.get("resourceCollection").isCollection()
                    || relationshipDetails.get("resourceCollection").asList().isEmpty()) {
                // An empty list is rejected because a relationship with no target collection
                // cannot be stored.
                requirementsFailuresMap.put(resourceCollectionPointer.toString(), INVALID_FIELD_ERROR);
            } else {
                // Set when any collection carries reverseProperty; checked after the loop.
                boolean foundReversePropertyConfig = false;
                for (JsonValue collection : relationshipDetails.get("resourceCollection")) {
                    // The entry's index in the list forms the key, such as
                    // /resourceCollection/0/path.
                    String pathPointerString = resourceCollectionPointer.child(collection.getPointer().leaf()).child("path").toString();

                    if (collection.get("path").isNull()) {
                        requirementsFailuresMap.put(pathPointerString, REQUIRED_FIELD_ERROR);
                    } else if (isPropertyInvalidString(collection, "path")) {
                        requirementsFailuresMap.put(pathPointerString, INVALID_FIELD_ERROR);
                    } else {
                        // A path that resolves to no schema, or to one that forbids relationships,
                        // is reported as invalid.
                        SchemaAPIV2.this.schemaService.getSchema(collection.get("path").as(resourcePath())).ifPresentOrElse(schema -> {
                            if (!schema.allowsRelationshipCreation()) {
                                requirementsFailuresMap.put(pathPointerString, INVALID_FIELD_ERROR);
                            }
                        }, () -> {
                            requirementsFailuresMap.put(pathPointerString, INVALID_FIELD_ERROR);
                        });
                    }

                    // Each reverseProperty block present is checked even when reverseRelationship
                    // is false.
                    if (collection.get("reverseProperty").isNotNull()) {
                        foundReversePropertyConfig = true;
                        requirementsFailuresMap.putAll(validateReversePropertyDetails(collection.get("reverseProperty")));
                    }
                }

                // reverseProperty config is required if reverseRelationship is true and no resourceCollection has a reverseProperty
                if (relationshipDetails.get("reverseRelationship").isNotNull() && relationshipDetails
                        .get("reverseRelationship").isBoolean() && relationshipDetails.get("reverseRelationship").asBoolean()) {
                    // A reverse relationship with no reverseProperty on any collection is reported
                    // at /resourceCollection/reverseProperty.
                    if (!foundReversePropertyConfig) {
                        requirementsFailuresMap.put(resourceCollectionPointer.child("reverseProperty").toString(), REQUIRED_FIELD_ERROR);
                    }
                }
            }

            return requirementsFailuresMap;
        }
        /**
         * True when the field is absent, not a string, or an empty string.
         */
        private boolean isPropertyInvalidString(JsonValue propertyDefinitions, String propertyName) {
            return !propertyDefinitions.get(propertyName).isString() || propertyDefinitions.get(propertyName).asString().isEmpty();
        }
    }

}
