/*
 * Serves info/uiconfig by reading the stored UI configuration through the internal router and
 * returning it to the caller. When the request is HTTP and carries an Accept-Language header, the
 * highest-ranked language range is written into configuration/lang of the response, replacing any
 * stored value there.
 */
package org.braledex.openidm.info;

import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.SingletonProvider;
import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.openidm.info.api.UiConfigInfoResource;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Provides UI configuration.
 */
@SingletonProvider(
        @Handler(
                id = "uiConfigProvider:0",
                title = "Information",
                description = "Service that provides OpenIDM UI information.",
                mvccSupported = false,
                resourceSchema = @Schema(fromType = UiConfigInfoResource.class))
)
@Component(name = UiConfigProvider.NAME)
@RouterPrefix("info/uiconfig")
public class UiConfigProvider implements SingletonResourceProvider {

    static final String NAME = "org.braledex.openidm.info.uiconfig";
    // Path inside the returned content where the caller's preferred language is written.
    private static final JsonPointer LANG_PTR = JsonPointer.ptr("configuration", "lang");

    private final ConnectionFactory connectionFactory;

    // The target filter binds the internal router's connection factory specifically, so the config
    // read goes through that router instance.
    @Activate
    public UiConfigProvider(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Read(
            operationDescription = @Operation(
                    description = "Provides the UI configuration of this OpenIDM instance."
            )
    )
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, ReadRequest request) {
        // The language is worked out before the asynchronous read starts. It is empty when the
        // request carries no HttpContext, when the header is missing, or when the header is empty.
        Optional<String> language = context.as(HttpContext.class)
                .map(httpContext -> httpContext.getHeaderAsString("Accept-Language"))
                .flatMap(UiConfigProvider::getLanguage);

        // After a connection is obtained, config/ui/configuration is read under the caller's
        // context. On success the language is written into the returned content in place, and
        // putPermissive creates configuration if it is missing. A failed read passes through with
        // its exception and no language is applied.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context,
                        Requests.newReadRequest("config/ui/configuration")))
                .thenOnResult(resource -> language.ifPresent(
                        s -> resource.getContent().putPermissive(LANG_PTR, s)));
    }

    // Locale.LanguageRange.parse orders ranges by descending weight, so the first one is the
    // preferred language. For "fr-CA,fr;q=0.8,en;q=0.5" this returns "fr-ca", as parsed ranges are
    // lowercase. A malformed header makes parse throw IllegalArgumentException.
    @VisibleForTesting
    static Optional<String> getLanguage(String languageHeader) {
        return Optional.ofNullable(languageHeader).filter(value -> !value.isEmpty())
                .map(Locale.LanguageRange::parse).orElse(Collections.emptyList()).stream().findFirst()
                .map(Locale.LanguageRange::getRange);
    }
}
