/*
 * Checks that a profile update on a managed user yields a notification aimed at that user, and
 * that the notification route's notifyByQueryFilter action notifies the users its filter matches.
 * count queries internal/notification by message and counts only the notifications whose target
 * reference is the given user, so notifications to other users with the same message are not
 * counted.
 */
package org.braledex.openidm.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Notifications: conf/notification-profileUpdate.json on managed/user, and the notification route.
 */
class NotificationTest extends ServerTest {

    /** The notifications with the message that target the user. */
    private static int count(String user, String message) throws Exception {
        // target must be asked for explicitly; the filter text is form-encoded in UTF-8 so its
        // quotes and spaces survive the query string.
        final JsonNode notifications = call("GET", "internal/notification?_fields=*,target&_queryFilter="
                + URLEncoder.encode("message eq \"" + message + "\"", StandardCharsets.UTF_8), null).body();
        int found = 0;
        // path answers a missing node when result is absent, so the loop runs zero times and the
        // count is 0.
        for (JsonNode notification : notifications.path("result")) {
            if (("managed/user/" + user).equals(notification.at("/target/_ref").asText())) {
                found++;
            }
        }
        return found;
    }

    @Test
    void userUpdateCreatesANotificationTargetingTheUser() throws Exception {
        final String name = UUID.randomUUID().toString();
        final Answer created = call("POST", "managed/user?_action=create", "{\"userName\":\"" + name
                + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\",\"mail\":\"ann@example.com\"}");
        final String user = created.body().get("_id").asText();
        // Replacing sn is the profile update that should produce the notification.
        assertEquals(200, call("PATCH", "managed/user/" + user,
                "[{\"operation\":\"replace\",\"field\":\"sn\",\"value\":\"Li\"}]").status());
        int found = 0;
        // Polls at most 50 times at 100 ms, about five seconds, so a notification that appears
        // after the PATCH answers is still found; the loop stops at the first non-zero count.
        for (int i = 0; i < 50 && found == 0; i++) {
            Thread.sleep(100);
            found = count(user, "The profile of " + name + " has been updated");
        }
        // Exactly one notification is expected, not merely at least one.
        assertEquals(1, found);

        // The filter matches this test's unique userName, so exactly one user is notified.
        final Answer notified = call("POST", "notification?_action=notifyByQueryFilter&_queryFilter=userName%20eq%20%22"
                + name + "%22&targetResourceCollection=managed/user", "{\"message\":\"by filter\"}");
        assertEquals(1, notified.body().get("notified").asInt());
        assertEquals(1, count(user, "by filter"));
    }
}
