package org.braledex.openidm.notification;

import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * Service to inject the notification relationship field into the schema configuration.
 */
public interface NotificationSchemaAugmentor {

    /**
     * The configuration key for parsing the notification configuration.
     */
    String NOTIFICATION_CONFIG = "notifications";

    /**
     * Returns the field which should be used to inspect the schema to find and replace the placeholder naming
     * to the actual naming used in schema.
     *
     * <p>Can return an empty Optional meaning there is no matching field which can be mapped and that processing
     * can be skipped.
     *
     * @param notificationConfig Json Object representing 'notificationsConfig' section of
     *                           managed.json
     * @return The JsonPointer of the property to inspect for augmentation.
     */
    Optional<JsonPointer> getNotificationField(JsonValue notificationConfig);

    /**
     * Inject the notification relationship (if defined) into the supplied schema.
     *
     * @param notificationConfig Json Object representing 'notificationsConfig' section of
     *                           managed.json
     * @param schemaConfig Json Object representing the managed object to augment.
     */
    void augmentSchema(JsonValue notificationConfig, JsonValue schemaConfig);
}
