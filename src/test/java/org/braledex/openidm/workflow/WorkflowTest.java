package org.braledex.openidm.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The workflow from the program's start: the Flowable engine on MariaDB, workflow/model and
 * workflow/execution.
 */
class WorkflowTest extends ServerTest {

    private static final String USER = "X-OpenIDM-Username";

    private static final String PROXY = "org.braledex.openidm.workflow.activiti.impl.datasource.DataSourceProxy";

    /** Waits for the engine to come back after its data source changed. */
    private static void waitForEngine() throws Exception {
        for (int i = 0; i < 600 && !call("GET", "info/features/workflow", null).body().path("enabled").asBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** BPMN of a process started by a signal, waiting at a receive task, then ending. */
    private static String bpmn(String processId, String signal) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" targetNamespace=\"t\">"
                + "<signal id=\"go\" name=\"" + signal + "\"/><process id=\"" + processId + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"><signalEventDefinition signalRef=\"go\"/></startEvent>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"wait\"/><receiveTask id=\"wait\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"wait\" targetRef=\"end\"/><endEvent id=\"end\"/>"
                + "</process></definitions>";
    }

    private static Answer post(String path, Object content) throws Exception {
        return call("POST", path, MAPPER.writeValueAsString(content), USER, "openidm-admin");
    }

    @Test
    void modelIsDeployedAndItsInstanceRunsToTheEnd() throws Exception {
        final String key = "p" + UUID.randomUUID();
        final String xml = bpmn(key, "s" + key);
        assertTrue(post("workflow/model?_action=validate_bpmn", Map.of("bpmnXML", xml)).body().get("valid").asBoolean());
        final Answer created = post("workflow/model?_action=create", Map.of("name", "wf " + key, "bpmnXML", xml));
        assertEquals(201, created.status());
        final String model = "workflow/model/" + created.body().get("_id").asText();

        final JsonNode deployed = post(model + "?_action=deploy", Map.of()).body().get("processDefinitionIDs");
        assertEquals(1, deployed.size());
        assertEquals(deployed, post(model + "?_action=list_deployments", Map.of()).body().get("processDefinitionIDs"));

        assertEquals("signal", post("workflow/execution?_action=signal",
                Map.of("signalName", "s" + key, "processVariables", Map.of())).body().get("actionCompleted").asText());
        final JsonNode waiting = call("GET", "workflow/execution?_queryId=filtered-query&activityId=wait"
                + "&processDefinitionKey=" + key, null).body().get("result");
        assertEquals(1, waiting.size());
        final String instance = waiting.get(0).get("processInstanceId").asText();

        assertEquals(200, post("workflow/execution?_action=trigger", Map.of("executionId",
                waiting.get(0).get("_id").asText(), "transientVariables", Map.of())).status());
        assertEquals(0, call("GET", "workflow/execution?_queryId=filtered-query&processInstanceId=" + instance, null)
                .body().get("resultCount").asInt());
    }

    @Test
    void modelsAreReadUpdatedQueriedAndDeleted() throws Exception {
        final String name = "m" + UUID.randomUUID();
        final Answer created = post("workflow/model?_action=create", Map.of("name", name));
        final String model = "workflow/model/" + created.body().get("_id").asText();
        assertTrue(call("GET", model, null).body().get("bpmnXML").asText().contains("<process id="));

        final String xml = bpmn("p" + UUID.randomUUID(), "unused");
        final Answer updated = call("PUT", model, MAPPER.writeValueAsString(Map.of("name", name + "2", "bpmnXML", xml)));
        assertEquals(200, updated.status());
        final JsonNode found = call("GET", "workflow/model?_queryFilter=name%20eq%20%22" + name + "2%22", null).body();
        assertEquals(1, found.get("resultCount").asInt());
        assertFalse(found.get("result").get(0).has("bpmnXML"));
        assertEquals(0, call("GET", "workflow/model?_queryFilter=true&_pagedResultsOffset=1000000", null).body()
                .get("result").size());

        assertEquals(200, call("DELETE", model, null).status());
        assertEquals(404, call("GET", model, null).status());
    }

    @Test
    void badModelsAreRefused() throws Exception {
        assertEquals(400, post("workflow/model?_action=create", Map.of("key", "nameless")).status());
        assertEquals(400, post("workflow/model?_action=create", Map.of("name", "x", "bpmnXML", "<definitions/>"))
                .status());
        assertFalse(post("workflow/model?_action=validate_bpmn", Map.of("bpmnXML", "<definitions/>")).body()
                .get("valid").asBoolean());
    }

    @Test
    void workflowFeatureIsEnabled() throws Exception {
        final JsonNode feature = call("GET", "info/features/workflow", null).body();
        assertTrue(feature.get("enabled").asBoolean());
        assertTrue(feature.get("endpoints").toString().contains("workflow/model"));
    }

    @Test
    void deploymentsOfTheModelAreListedBesideOthersOfItsName() throws Exception {
        final String name = "d" + UUID.randomUUID();
        final String xml = bpmn("p" + UUID.randomUUID(), "unused");
        final String withExtra = "workflow/model/" + post("workflow/model?_action=create", Map.of("name", name,
                "bpmnXML", xml, "resourceMap", Map.of("extra.txt", "x"))).body().get("_id").asText();
        final String plain = "workflow/model/" + post("workflow/model?_action=create", Map.of("name", name,
                "bpmnXML", xml)).body().get("_id").asText();
        post(plain + "?_action=deploy", Map.of());
        final JsonNode deployed = post(withExtra + "?_action=deploy", Map.of()).body().get("processDefinitionIDs");
        // the plain model's deployment lacks extra.txt; it must not hide the other one
        assertEquals(deployed, post(withExtra + "?_action=list_deployments", Map.of()).body().get("processDefinitionIDs"));
    }

    @Test
    void dataSourceProxyIsRegisteredOnce() throws Exception {
        assertEquals(1, launcher.getBundleContext().getAllServiceReferences(PROXY, null).length);
    }

    @Test
    void dataSourceProxyComesBackWithItsDataSource() throws Exception {
        final Object before = launcher.getBundleContext().getAllServiceReferences(PROXY, null)[0].getProperty("service.id");
        // a second data source keeps the proxy active while the one it uses restarts on a new configuration
        final ServiceRegistration<?> other = register("org.braledex.openidm.datasource.jdbc.DataSourceService",
                Map.of("config.factory-pid", "other" + UUID.randomUUID()), (proxy, method, args) -> null);
        try {
            final ObjectNode config = (ObjectNode) call("GET", "config/datasource.jdbc/default", null).body();
            assertEquals(200, call("PUT", "config/datasource.jdbc/default",
                    config.put("connectionTimeout", 30001).toString()).status());
            ServiceReference<?>[] after = null;
            for (int i = 0; i < 200 && (after == null || before.equals(after[0].getProperty("service.id"))); i++) {
                Thread.sleep(100);
                after = launcher.getBundleContext().getAllServiceReferences(PROXY, null);
            }
            assertNotEquals(before, after == null ? before : after[0].getProperty("service.id"));
        } finally {
            other.unregister();
            waitForEngine();
        }
    }
}
