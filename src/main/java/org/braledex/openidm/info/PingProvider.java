/*
 * Serves the singleton info/ping endpoint. It returns whatever health content the injected
 * HealthInfo service produces, so a ping reflects the server's current health state rather than a
 * fixed reply.
 */
package org.braledex.openidm.info;

import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.SingletonProvider;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.openidm.health.HealthInfo;
import org.braledex.openidm.info.api.PingInfoResource;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Returns OpenIDM status information that is suitable for pinging.
 */
@SingletonProvider(
        @Handler(
                id = "pingProvider:0",
                title = "Information",
                description = "Service that allows you to ping the server.",
                mvccSupported = false,
                resourceSchema = @Schema(fromType = PingInfoResource.class))
)
@Component(name = PingProvider.NAME)
@RouterPrefix("info/ping")
public class PingProvider implements SingletonResourceProvider {

    static final String NAME = "org.braledex.openidm.info.ping";

    // Supplied through constructor injection; because the reference is mandatory, the component is
    // not activated until a HealthInfo service is available.
    private final HealthInfo healthInfo;

    @Activate
    public PingProvider(@Reference HealthInfo healthInfo) {
        this.healthInfo = healthInfo;
    }

    @Read(
            operationDescription = @Operation(
                    description = "Returns OpenIDM status information, and is an endpoint suitable for pinging " +
                                  "the server."
            )
    )
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, ReadRequest request) {
        // Health info is fetched fresh on every read, with nothing cached between pings. The
        // resource carries empty strings for both id and revision, and the promise is already
        // complete when returned.
        return Promises.newResultPromise(Responses.newResourceResponse("", "", healthInfo.getHealthInfo()));
    }
}
