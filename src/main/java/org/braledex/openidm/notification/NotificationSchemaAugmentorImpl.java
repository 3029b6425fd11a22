package org.braledex.openidm.notification;

import com.github.jknack.handlebars.Context;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Optional;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openidm.config.enhanced.InternalErrorException;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to augment the schema with the notification relationship field.
 *
 * <p>This is a component that injects a field (named '_notifications' by default,
 * with the name configurable via the 'property' setting) into the schema properties.</p>
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Notification Augmentor")
@Component(name = NotificationSchemaAugmentorImpl.PID)
public class NotificationSchemaAugmentorImpl implements NotificationSchemaAugmentor {

    static final String PID = "org.braledex.openidm.notification.schema";
    static final String DEFAULT_NOTIFICATIONS_PROPERTY = "_notifications";
    static final String PROPERTY_CONFIG = "property";

    private static final String SCHEMA_RESOURCE = "/notificationsSchema.json";

    /*
     * Instantiate logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NotificationSchemaAugmentorImpl.class);

    private final Template template;

    /**
     * Default constructor for OSGi usage.
     */
    public NotificationSchemaAugmentorImpl() {
        // The template is compiled once here and reused for every augmentSchema call. A missing or
        // unreadable resource makes construction fail.
        this.template = createTemplate(getClass().getResource(SCHEMA_RESOURCE));
    }

    /**
     * Constructor for test usage.
     *
     * @param schemaResource The schema URL to use.
     */
    @VisibleForTesting
    NotificationSchemaAugmentorImpl(URL schemaResource) {
        this.template = createTemplate(schemaResource);
    }

    /**
     * Creates the template from the supplied schema URL.
     *
     * @param schemaResource The schema Url.
     * @return A configured template.
     */
    private Template createTemplate(URL schemaResource) {
        try (InputStream stream = schemaResource.openStream()) {
            // InputStreamReader without a charset decodes with the platform default.
            String rawConfig = new BufferedReader(new InputStreamReader(stream))
                    .lines()
                    .collect(Collectors.joining("\n"));
            Handlebars handlebars = new Handlebars();
            return handlebars.compileInline(rawConfig);
        } catch (IOException e) {
            throw new InternalErrorException("Failed to load schema", e);
        }
    }

    @Override
    public Optional<JsonPointer> getNotificationField(JsonValue notificationConfig) {
        // Yields empty when the config is null or has no non-null "property". There is no default
        // name here, unlike augmentSchema.
        return Optional.ofNullable(notificationConfig)
                .map(config -> config.get(PROPERTY_CONFIG))
                .filter(JsonValue::isNotNull)
                .map(JsonValue::asString)
                .map(JsonPointer::new);
    }

    @Override
    public void augmentSchema(JsonValue notificationConfig, JsonValue schemaConfig) {
        try {
            Context handlebarsContext =
                    Context.newBuilder(notificationConfig.asMap()).build();
            // The template is rendered against the notification config, so its
            // placeholders can use that config's values.
            JsonValue schema = JsonUtil.parseStringified(template.apply(handlebarsContext));
            // Nothing is injected when the notification config is JSON null. The rendered template
            // is discarded in that case.
            if (notificationConfig.isNotNull()) {
                // putPermissive creates any missing intermediate objects along the pointer. The
                // property falls back to "_notifications".
                schemaConfig.get("properties").putPermissive(notificationConfig.get(PROPERTY_CONFIG)
                                .defaultTo(DEFAULT_NOTIFICATIONS_PROPERTY)
                                .as(JsonValueFunctions.pointer()),
                        schema);
            }
        } catch (IOException e) {
            // Errors here are logged and swallowed, so the schema is left without the notification
            // field.
            logger.error("Unable to inject notification relationship property", e);
        }
    }
}
