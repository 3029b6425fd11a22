/*
 * Serves the singleton info/version endpoint. It reports the product version, build date and
 * revision taken from ServerConstants as one JSON resource, built again on every read and never
 * cached by this provider.
 */
package org.braledex.openidm.info;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newResourceResponse;

import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.SingletonProvider;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.openidm.core.ServerConstants;
import org.braledex.openidm.info.api.VersionInfoResource;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Component;

/**
 * Returns the OpenIDM version information.
 */
@SingletonProvider(
        @Handler(
                id = "versionProvider:0",
                title = "Information",
                description = "Service that provides OpenIDM version information.",
                mvccSupported = false,
                resourceSchema = @Schema(fromType = VersionInfoResource.class))
)
@Component(name = VersionProvider.NAME)
@RouterPrefix("info/version")
public class VersionProvider implements SingletonResourceProvider {

    // Used as the OSGi component name in the Component annotation.
    static final String NAME = "org.braledex.openidm.info.version";

    @Read(
            operationDescription = @Operation(
                    description = "Provides the software version of this OpenIDM instance."
            )
    )
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, ReadRequest request) {
        // The resource uses id "version" with no revision. asPromise wraps the finished response
        // in a completed promise, so this read never fails asynchronously. The three values are
        // read from ServerConstants at call time, not stored in this provider.
        return newResourceResponse("version", null, json(object(
                field("productVersion", ServerConstants.getVersion()),
                field("productBuildDate", ServerConstants.getBuildDate()),
                field("productRevision", ServerConstants.getRevision()))))
                .asPromise();
    }
}
