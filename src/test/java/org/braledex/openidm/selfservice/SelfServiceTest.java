/*
 * Drives the self-service parts both over HTTP and by calling their OSGi services directly through
 * reflection. Each test makes its own user or token from a random UUID, so repeated runs against
 * the same repository do not collide. For the lockout checks, the user is reread from
 * repo/managed/user each time and wrapped as a JsonValue, so the service sees stored fields such
 * as kbaAttempts. Direct service calls need a context, built as the servlet builds one: a root
 * context wrapped with a fresh transaction id.
 */
package org.braledex.openidm.selfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The self-service pieces: KBA hashing, the security answer lockout, the e-mail token whitelist and registration.
 */
class SelfServiceTest extends ServerTest {

    /**
     * Returns managed user JSON text with the given userName and fixed name and mail fields. kba
     * is raw JSON inserted as kbaInfo, and is left out when null.
     */
    private static String user(String id, String kba) {
        return "{\"userName\":\"" + id + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\",\"mail\":\"ann@example.com\""
                + (kba == null ? "" : ",\"kbaInfo\":" + kba) + "}";
    }

    /** The program's service of this interface. */
    private static Object service(String interfaceName) throws Exception {
        // Takes the first of all references registered under the interface name, with no filter.
        final ServiceReference<?> reference = launcher.getBundleContext().getAllServiceReferences(interfaceName,
                null)[0];
        return launcher.getBundleContext().getService(reference);
    }

    /** A request's context, as the servlet makes it: a root with a transaction id. */
    private static Object rootContext() throws Exception {
        final Class<?> context = bundleClass("org.braledex.services.context.Context");
        final Class<?> transactionId = bundleClass("org.braledex.services.TransactionId");
        return bundleClass("org.braledex.services.context.TransactionIdContext")
                .getConstructor(context, transactionId).newInstance(
                        bundleClass("org.braledex.services.context.RootContext").getConstructor().newInstance(),
                        transactionId.getConstructor().newInstance());
    }

    /**
     * Reads the user straight from the repository, past the managed layer. The Jackson tree is
     * converted to a Map so that JsonValue.json can wrap it.
     */
    private static Object storedUser(String id) throws Exception {
        return callStatic("org.braledex.json.JsonValue", "json",
                MAPPER.convertValue(call("GET", "repo/managed/user/" + id, null).body(), Map.class));
    }

    @Test
    void kbaAnswersAreStoredHashed() throws Exception {
        final String id = UUID.randomUUID().toString();
        assertEquals(201, call("PUT", "managed/user/" + id, user(id, "[{\"questionId\":\"1\",\"answer\":\"blue\"}]"),
                "If-None-Match", "*").status());
        // Reading through repo shows the stored form: the question id is kept, and the plain
        // answer is replaced by a $crypto value of type salted-hash.
        JsonNode kba = call("GET", "repo/managed/user/" + id, null).body().get("kbaInfo");
        assertEquals("1", kba.at("/0/questionId").asText());
        assertEquals("salted-hash", kba.at("/0/answer/$crypto/type").asText());

        // A replace of kbaInfo with a custom question must be hashed the same way as on create.
        final String replace = "[{\"operation\":\"replace\",\"field\":\"kbaInfo\","
                + "\"value\":[{\"customQuestion\":\"Pet?\",\"answer\":\"rex\"}]}]";
        assertEquals(200, call("PATCH", "managed/user/" + id, replace).status());
        kba = call("GET", "repo/managed/user/" + id, null).body().get("kbaInfo");
        assertEquals("salted-hash", kba.at("/0/answer/$crypto/type").asText());

        // The replace in the text turns the operation into add, and that patch is refused with
        // 400.
        assertEquals(400, call("PATCH", "managed/user/" + id, replace.replace("replace", "add")).status());
        // The x prefix gives this create its own id, and questionId 9 is refused with 400.
        assertEquals(400, call("PUT", "managed/user/x" + id, user(id, "[{\"questionId\":\"9\",\"answer\":\"x\"}]"),
                "If-None-Match", "*").status(), "an unknown question");
    }

    @Test
    void wrongAnswersAreCountedUntilLockout() throws Exception {
        final String id = UUID.randomUUID().toString();
        assertEquals(201, call("PUT", "managed/user/" + id, user(id, null), "If-None-Match", "*").status());
        final Object lockout = service("org.braledex.selfservice.stages.kba.SecurityAnswerLockoutManager");
        // conf/selfservice.kba.json allows 3 attempts
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Each round first checks that the user is not locked, then records one wrong answer.
            // storedUser is reread every time, so the check sees the latest counter, and after
            // round n the stored kbaAttempts is n.
            callMethod(lockout, "validateUserLockout", rootContext(), storedUser(id));
            callMethod(lockout, "handleSecurityAnswerMatchFailure", rootContext(), storedUser(id), "managed/user");
            assertEquals(attempt, call("GET", "repo/managed/user/" + id, null).body().get("kbaAttempts").asInt());
        }
        // After the third failure the check throws. Reflection wraps the exception, so the test
        // examines its cause.
        final InvocationTargetException locked = assertThrows(InvocationTargetException.class,
                () -> callMethod(lockout, "validateUserLockout", rootContext(), storedUser(id)));
        assertEquals("BadRequestException", locked.getCause().getClass().getSimpleName());
    }

    @Test
    void whitelistedTokenIsAcceptedOnce() throws Exception {
        final String token = UUID.randomUUID().toString();
        final Object whitelist = service("org.braledex.selfservice.stages.email.EmailVerificationWhitelist");
        // add stores the token as a jsonstorage record under the token as its id, which the GET
        // then finds.
        callMethod(whitelist, "add", rootContext(), token);
        assertEquals(200, call("GET", "repo/jsonstorage/" + token, null).status());
        // The first validateAndRemove finds the token and deletes it. The second finds nothing and
        // answers false, and the record then reads as 404.
        assertTrue((Boolean) callMethod(whitelist, "validateAndRemove", rootContext(), token));
        assertFalse((Boolean) callMethod(whitelist, "validateAndRemove", rootContext(), token));
        assertEquals(404, call("GET", "repo/jsonstorage/" + token, null).status());
    }

    @Test
    void userRegistersThroughSelfService() throws Exception {
        final String userName = UUID.randomUUID().toString();
        // A single submitRequirements call carrying the user and the accepted terms completes the
        // flow, and the answer's tag is end.
        final Answer registered = call("POST", "selfservice/registration?_action=submitRequirements",
                "{\"input\":{\"user\":" + user(userName, null) + ",\"termsAccepted\":{\"termsVersion\":\"1\","
                + "\"acceptDate\":\"2026-12-12T00:00:00Z\"}}}");
        assertEquals("end", registered.body().get("tag").asText());
        // The userName is a fresh UUID, so exactly one managed user must match the filter.
        final JsonNode users = call("GET", "managed/user?_queryFilter=userName%20eq%20%22" + userName + "%22", null)
                .body();
        assertEquals(1, users.get("resultCount").asInt());
        final String id = users.at("/result/0/_id").asText();
        // The accepted terms can be read through the profile route and keep the termsVersion given
        // at registration.
        assertEquals("1", call("GET", "profile/managed/user/" + id + "/termsAccepted", null).body()
                .get("termsVersion").asText());
        assertTrue(call("GET", "info/features/registration", null).body().get("enabled").asBoolean());

        // Input without a user is refused with 400.
        assertEquals(400, call("POST", "selfservice/registration?_action=submitRequirements", "{\"input\":{}}")
                .status(), "no user to register");
    }
}
