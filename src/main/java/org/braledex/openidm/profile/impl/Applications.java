/*
 * Serves the applications granted to a managed object, on a route nested under the profile path.
 * readInstance and queryCollection both resolve the managed object path through
 * AbstractProfileHandler.managedRoute, read that object with its effectiveApplications field, and
 * take the _ref string of each entry. readInstance then reads the first referenced application
 * whose ref ends with the requested id. queryCollection reads all of them, applies the query
 * filter and passes each match to the handler. Each application is reduced by convertAppResource
 * to a few display fields plus template-specific fields before it is returned.
 */
package org.braledex.openidm.profile.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Component that adds an endpoint the user can
 * GET in order to find out which apps they have (and enough info to
 * show them somewhere meaningful)
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SelfService Profile Applications")
@RouterPrefix(Applications.ROUTER_PATH)
@Component(
        name = Applications.NAME)
public class Applications implements CollectionResourceProvider {

    static final String NAME = "org.braledex.openidm.profile.applications";
    /**
     * Extends the handler template with /applications; objectType and id here are the variables
     * managedRoute reads, and the collection member id reaches readInstance as resourceId.
     */
    static final String ROUTER_PATH = "profile/managed/{objectType}/{id}/applications";
    private static final String EFFECTIVE_APPLICATIONS = "effectiveApplications";

    private final ConnectionFactory connectionFactory;

    /**
     * Top-level fields copied into every converted application, whatever its template.
     */
    private static final String[] fieldsToInclude = {
            "name",
            "description",
            "templateName",
            "icon"};
    /**
     * Extra fields copied only for applications whose templateName is a key here. The values are
     * JSON pointers, so the saml entry pulls a field nested under ssoEntities.
     */
    private static final Map<String, JsonPointer[]> includedFieldsByTemplateType =
            new HashMap<String, JsonPointer[]>() {{
                put("bookmark", new JsonPointer[]{JsonPointer.ptr("url")});
                put("saml", new JsonPointer[]{JsonPointer.ptr("ssoEntities/idpLoginUrl")});
            }};

    /**
     * The connection factory is the one bound to the router servlet component, chosen by the
     * reference's target filter; every user and application read in this class goes through it.
     */
    @Activate
    public Applications(@Reference(target = "(component.name=org.braledex.openidm.router.servlet)") ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        // The requested id is matched against the end of each ref string: for resourceId abc, the
        // ref managed/application/abc matches, and the first match in ref order wins.
        Predicate<String> matchesResourceId = s -> s.endsWith(resourceId);
        // Created only when no granted ref matches; it is thrown inside the chain, which fails the
        // returned promise with not found.
        Supplier<ResourceException> notFoundException =
                () -> new NotFoundException("Application " + resourceId + " is not granted to this user");

        // The steps run in order: resolve the object path, read the object, extract refs, read the
        // matching application, then convert it. A failure at any step skips the rest and fails
        // the promise.
        return AbstractProfileHandler.managedRoute(context)
                .thenAsync(resourcePath -> readUser(context, resourcePath))
                .then(userResponse -> getEffectiveApplicationRefs(userResponse))
                .thenAsync(refs -> refs.filter(matchesResourceId)
                        .findFirst()
                        .map(ResourcePath::resourcePath)
                        .map(applicationPath -> readApplication(context, applicationPath))
                        .orElseThrow(notFoundException))
                .then(resource -> convertAppResource(resource));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(
            Context context, QueryRequest request, QueryResourceHandler handler) {

        // Runs once for each converted application. It returns the application's id when the query
        // filter accepts the content and the resource was passed to the handler, and null when the
        // resource is filtered out, so the later count sees only emitted results.
        Function<ResourceResponse, String, ResourceException> conditionallyHandleResult =
                resource -> {
                    // The filter runs against the converted content, so only the copied display
                    // and template fields can be filtered on, not the full application record.
                    if (request.getQueryFilter()
                            .accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), resource.getContent())) {
                        handler.handleResource(resource);
                        return resource.getId();
                    }
                    // Example: for three granted applications of which two pass the filter, this
                    // yields two ids and one null, and the response reports an exact count of 2
                    // with no paged-results cookie.
                    return null;
                };

        //  First read the user
        return AbstractProfileHandler.managedRoute(context)
                .thenAsync(resourcePath -> readUser(context, resourcePath))
                //  Then get the effective application refs
                .then(this::getEffectiveApplicationRefs)
                //  Read each of the Effective Applications on the current user
                .then(refStream -> refStream.map(ResourcePath::resourcePath)
                                .map(applicationPath -> readApplication(context, applicationPath)
                                        //  Convert them to the correct form
                                        .then(resource -> convertAppResource(resource))
                                        //  Then emit them via the handler, if they pass the filter
                                        .then(conditionallyHandleResult))
                                .collect(Collectors.toList()))
                //  Combine the resulting promises into a single await
                .thenAsync(promises -> Promises.when(promises))
                //  Then exclude the promises that didn't match the query filter,
                //  and return a count of the promises that passed (and thus, were emitted via the handler)
                .then(promises -> promises.stream().filter(Objects::nonNull).count())
                .then(applicationCount -> Responses.newQueryResponse(null, CountPolicy.EXACT, applicationCount.intValue()));
    }

    // Helper methods

    private Promise<ResourceResponse, ResourceException> readUser(Context context, ResourcePath resourcePath) {
        // Reads the managed object under the caller's own context rather than an internal one, and
        // requests the effectiveApplications field, which the refs are taken from.
        ReadRequest request = Requests.newReadRequest(resourcePath)
                .addField(EFFECTIVE_APPLICATIONS);
        return connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, request));
    }

    /**
     * Each effectiveApplications entry is a reference object, and only its _ref string is kept for
     * later matching and reading.
     */
    private Stream<String> getEffectiveApplicationRefs(ResourceResponse userResponse) {
        return userResponse.getContent().get(EFFECTIVE_APPLICATIONS).stream()
                .map(entry -> entry.get("_ref").asString());
    }

    /**
     * Unlike readUser, this read runs under an internal client context derived from the caller's,
     * and it requests no specific fields.
     */
    private Promise<ResourceResponse, ResourceException> readApplication(Context context, ResourcePath resourcePath) {
        ReadRequest request = Requests.newReadRequest(resourcePath);
        return connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(ClientContext.newInternalClientContext(context), request));
    }

    // This method pares down the initial app resource to a more readable form suitable for presentation to an end user
    private static ResourceResponse convertAppResource(ResourceResponse resource) {
        // Builds a new object instead of editing the read content, so no field outside the common
        // list or the template map reaches the caller.
        JsonValue resourceContent = resource.getContent();
        JsonValue contentToReturn = JsonValue.json(JsonValue.object());
        for (String field : fieldsToInclude) {
            contentToReturn.put(field, resourceContent.get(field));
        }
        // A missing templateName becomes the empty string, which is not a key in the template map,
        // so such applications get only the four common fields.
        String templateName = resourceContent.get("templateName").defaultTo("").asString();
        if (includedFieldsByTemplateType.containsKey(templateName)) {
            for (JsonPointer field : includedFieldsByTemplateType.get(templateName)) {
                // putPermissive writes at the pointer's path in the new object, so
                // ssoEntities/idpLoginUrl keeps its nesting. A saml application therefore returns
                // name, description, templateName, icon and that nested login URL.
                contentToReturn.putPermissive(field, resourceContent.get(field));
            }
        }
        // The id and revision are carried over from the application read, so the response still
        // identifies the application resource.
        return Responses.newResourceResponse(resource.getId(), resource.getRevision(), contentToReturn);
    }
}
