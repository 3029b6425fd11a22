/*
 * Serves BPMN 2.0 workflow models kept in a Flowable process engine's repository as a collection
 * resource: create, read, update, delete and filtered query, plus per-model deploy and
 * list_deployments actions and a collection-level validate_bpmn action. Each handler runs inside a
 * metrics timer, records the caller as the engine's authenticated user, then works through the
 * engine's RepositoryService. A model's content is split across two stores: the BPMN XML as the
 * model editor source, and an optional resourceMap of named string resources, serialized as JSON,
 * as the editor source extra. Deploy copies both into one deployment, and list_deployments finds
 * such deployments again by name and matching content. toJsonValue builds every response body.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.emptyList;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toUnmodifiableList;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.fieldIfNotNull;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.metrics.Name.name;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.util.io.StringStreamSource;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.impl.persistence.entity.ModelEntityImpl;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.DeploymentBuilder;
import org.flowable.engine.repository.ProcessDefinition;
import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Update;
import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.util.DateUtil;
import org.braledex.openidm.util.FileUtil;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.openidm.workflow.activiti.impl.api.DeployActionResponse;
import org.braledex.openidm.workflow.activiti.impl.api.Model;
import org.braledex.openidm.workflow.activiti.impl.api.ValidateBPMNActionRequest;
import org.braledex.openidm.workflow.activiti.impl.api.ValidateBPMNActionResponse;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.Strings;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Describes this handler for the API descriptor. Responses carry a _rev, but mvccSupported is
 * false and no handler below checks a revision sent by the caller.
 */
@CollectionProvider(
        details = @Handler(
                id = "workflowModelService:0",
                title = "Workflow",
                description = "Manages BPMN 2.0 XML model resources, for deploying, displaying, and editing such models.",
                mvccSupported = false,
                resourceSchema = @org.braledex.api.annotations.Schema(fromType = Model.class)
        )
)
public class ModelResource implements CollectionResourceProvider {

    // Used only to log failures while matching deployments to a model.
    static final Logger logger = LoggerFactory.getLogger(ModelResource.class);

    // Placeholder in BPMN_XML_TEMPLATE replaced by a random UUID
    static final String UUID_REPLACE = ":uuid:";

    // Default BPMN 2.0 XML used when a model is created without bpmnXML
    static final String BPMN_XML_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<definitions\n"
                    + "    xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"\n"
                    + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                    + "    xmlns:flowable=\"http://flowable.org/bpmn\"\n"
                    + "    xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\"\n"
                    + "    xmlns:omgdc=\"http://www.omg.org/spec/DD/20100524/DC\"\n"
                    + "    xmlns:omgdi=\"http://www.omg.org/spec/DD/20100524/DI\"\n"
                    + "    typeLanguage=\"http://www.w3.org/2001/XMLSchema\"\n"
                    + "    expressionLanguage=\"http://www.w3.org/1999/XPath\"\n"
                    + "    targetNamespace=\"http://www.flowable.org/processdef\">\n"
                    + "  <process id=\"process_:uuid:\" />\n"
                    + "</definitions>";

    // Per-model action that deploys the model's stored BPMN XML and resourceMap.
    static final String DEPLOY_ACTION = "deploy";

    // Per-model action that only looks up existing deployments matching the model.
    static final String LIST_DEPLOYMENTS_ACTION = "list_deployments";

    // Collection-level action that checks BPMN XML without storing anything.
    static final String VALIDATE_BPMN_ACTION = "validate_bpmn";

    // Actions allowed on a single model. actionInstance rejects any other name before the metrics
    // timer starts, so only these names ever become a metrics tag.
    private static final Predicate<String> validActionsInstance = action -> 
            Set.of(DEPLOY_ACTION, LIST_DEPLOYMENTS_ACTION).contains(action);

    // The only action allowed on the collection itself, checked the same way by actionCollection
    // before timing.
    private static final Predicate<String> validActionsCollection = action -> 
            Objects.equals(VALIDATE_BPMN_ACTION, action);

    // Engine whose RepositoryService holds models, their editor sources, deployments and process
    // definitions.
    private final ProcessEngine processEngine;

    // Passed as the deployAsFlowable5ProcessDefinition deployment property on every deploy action.
    private final boolean deployOnlyLegacyProcessDefinitions;

    // Each public handler wraps its work in this collector's time call under a workflow/model
    // metric name.
    private final MetricsCollector metricsCollector;

    public ModelResource(ProcessEngine processEngine,
            boolean deployOnlyLegacyProcessDefinitions,
            MetricsCollector metricsCollector) {
        // Construction fails at once with a NullPointerException when no engine is given.
        this.processEngine = requireNonNull(processEngine);
        this.deployOnlyLegacyProcessDefinitions = deployOnlyLegacyProcessDefinitions;
        this.metricsCollector = metricsCollector;
    }

    @Create(
            operationDescription = @Operation(
                    description = "Creates a new model."
                            + " Omitting the `bpmnXML` field will generate a template."
                            + " Also see the `deploy` action.",
                    errorRefs = "frapi:common#/errors/badRequest"
            ),
            modes = CreateMode.ID_FROM_SERVER
    )
    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(
            Context context, CreateRequest request) {
        return metricsCollector.time(name("workflow", "model", "create"), () -> {
            try {
                // Records the caller's authentication ID as the engine's current user for the
                // repository work that follows; every handler below does the same before touching
                // the repository.
                Authentication.setAuthenticatedUserId(
                        context.asContext(SecurityContext.class).getAuthenticationId());

                final RepositoryService repositoryService = processEngine.getRepositoryService();

                final JsonValue requestContent = request.getContent();

                // A missing name, or one that is empty or whitespace only, is rejected before
                // anything is written. The name also becomes the deployment name and the BPMN
                // filename stem used by the deploy action.
                if (!requestContent.isDefined("name")
                        || Strings.isBlank(requestContent.get("name").asString())) {
                    return new BadRequestException("name field required").asPromise();
                }

                String bpmnXML = requestContent.get("bpmnXML").asString();
                // A blank or absent bpmnXML is replaced by the template with a fresh random UUID,
                // so the generated process id is process_ followed by that UUID and differs for
                // each generated model.
                if (Strings.isBlank(bpmnXML)) {
                    bpmnXML = BPMN_XML_TEMPLATE.replaceAll(UUID_REPLACE, UUID.randomUUID().toString());
                }
                BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();

                // Throws SAXException if invalid
                bpmnXMLConverter.validateModel(new StringStreamSource(bpmnXML));

                // All resourceMap checks finish before the model is saved, so a rejected request
                // leaves nothing behind. An empty object leaves resourceMapBytes null and no extra
                // source is stored. Any value that is neither an object nor null is rejected.
                byte[] resourceMapBytes = null;
                final JsonValue resourceMap = requestContent.get("resourceMap");

                if (resourceMap.isMap()) {
                    if (resourceMap.size() != 0) {
                        // Every value must be a string because deploy adds each entry as a string
                        // resource named by its key. For example, a map whose value is the number
                        // 5 is rejected.
                        for (JsonValue value : resourceMap) {
                            if (!value.isString()) {
                                return new BadRequestException("resourceMap values must be a string").asPromise();
                            }
                        }
                        resourceMapBytes = JsonUtil.writeValueAsString(resourceMap)
                                .getBytes(UTF_8);
                    }
                } else if (!resourceMap.isNull()) {
                    return new BadRequestException("Optional resourceMap must be a JSON object").asPromise();
                }

                // Build model
                ModelEntityImpl model = (ModelEntityImpl) repositoryService.newModel();
                // name was checked non-blank above; key, category and metaInfo may be absent and
                // are then stored as null.
                model.setName(requestContent.get("name").asString());
                model.setKey(requestContent.get("key").asString());
                model.setCategory(requestContent.get("category").asString());
                // version defaults to 1 when absent. Zero or a negative number is rejected here,
                // still before saveModel, so nothing is persisted.
                model.setVersion(requestContent.get("version").defaultTo(1).asInteger());
                if (model.getVersion() < 1) {
                    return new BadRequestException("version field must have value greater than zero").asPromise();
                }
                model.setMetaInfo(requestContent.get("metaInfo").asString());
                // Both editor sources are keyed by model.getId(), so the model is saved first and
                // its server-assigned id is used for the two calls below.
                repositoryService.saveModel(model);

                // Add BPMN 2.0 XML and optional resourceMap
                repositoryService.addModelEditorSource(model.getId(), bpmnXML.getBytes(UTF_8));
                if (resourceMapBytes != null) {
                    repositoryService.addModelEditorSourceExtra(model.getId(), resourceMapBytes);
                }

                // The response echoes the request's resourceMap rather than re-reading the stored
                // bytes. An empty object therefore still appears in the response even though no
                // extra source was stored.
                JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);
                return newResourceResponse(
                        model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
            } catch (SAXException ex) {
                return new BadRequestException(
                        "bpmnXML field contains invalid XML: " + ex.getMessage(), ex).asPromise();
            } catch (Exception ex) {
                // Any other failure, including repository errors, is converted by
                // ActivitiUtil.toResourceException.
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    @Read(
            operationDescription = @Operation(
                    description = "Reads a model.",
                    errorRefs = "frapi:common#/errors/notFound"
            )
    )
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context,
                                                                     String resourceId, ReadRequest request) {
        return metricsCollector.time(name("workflow", "model", "read"), () -> {
            try {
                Authentication.setAuthenticatedUserId(
                        context.asContext(SecurityContext.class).getAuthenticationId());

                final RepositoryService repositoryService = processEngine.getRepositoryService();

                // An unknown id yields null here and a not-found result.
                ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
                if (model == null) {
                    return new NotFoundException("Model not found with given ID").asPromise();
                }
                // Either source may be absent. A null bpmnXML or resourceMap is simply left out of
                // the response by toJsonValue.
                String bpmnXML = model.hasEditorSource()
                        ? new String(repositoryService.getModelEditorSource(model.getId()), UTF_8)
                        : null;
                JsonValue resourceMap = null;
                if (model.hasEditorSourceExtra()) {
                    byte[] resourceMapBytes =
                            repositoryService.getModelEditorSourceExtra(model.getId());
                    // The stored bytes are the JSON text written by create or update, parsed back
                    // into a JsonValue map.
                    resourceMap =
                            JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
                }
                JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);
                return newResourceResponse(
                        model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
            } catch (FlowableObjectNotFoundException ex) {
                // A FlowableObjectNotFoundException from any repository call above is reported as
                // not found too.
                return new NotFoundException(ex.getMessage(), ex).asPromise();
            } catch (Exception ex) {
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    @Delete(
            operationDescription = @Operation(
                    description = "Deletes a model.",
                    errorRefs = "frapi:common#/errors/notFound"
            )
    )
    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(
            Context context, String resourceId, DeleteRequest request) {
        return metricsCollector.time(name("workflow", "model", "delete"), () -> {
            try {
                Authentication.setAuthenticatedUserId(
                        context.asContext(SecurityContext.class).getAuthenticationId());

                final RepositoryService repositoryService = processEngine.getRepositoryService();

                ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
                if (model == null) {
                    return new NotFoundException("Model not found with given ID").asPromise();
                }
                String bpmnXML = model.hasEditorSource()
                        ? new String(repositoryService.getModelEditorSource(model.getId()), UTF_8)
                        : null;
                JsonValue resourceMap = null;
                if (model.hasEditorSourceExtra()) {
                    byte[] resourceMapBytes =
                            repositoryService.getModelEditorSourceExtra(model.getId());
                    resourceMap =
                            JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
                }
                // The response body is built from the model and its sources before deleteModel
                // runs, so the caller receives the content that was removed.
                JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);

                repositoryService.deleteModel(model.getId());

                return newResourceResponse(
                        model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
            } catch (FlowableObjectNotFoundException ex) {
                return new NotFoundException(ex.getMessage(), ex).asPromise();
            } catch (Exception ex) {
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    @Update(
            operationDescription = @Operation(
                    description = "Updates a model.",
                    errorRefs = {"frapi:common#/errors/notFound", "frapi:common#/errors/badRequest"}
            )
    )
    @Override
    public Promise<ResourceResponse, ResourceException> updateInstance(
            Context context, String resourceId, UpdateRequest request) {
        return metricsCollector.time(name("workflow", "model", "update"), () -> {
            try {
                Authentication.setAuthenticatedUserId(
                        context.asContext(SecurityContext.class).getAuthenticationId());

                final RepositoryService repositoryService = processEngine.getRepositoryService();

                ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
                if (model == null) {
                    return new NotFoundException("Model not found with given ID").asPromise();
                }

                final JsonValue requestContent = request.getContent();

                if (!requestContent.isDefined("name")
                        || Strings.isBlank(requestContent.get("name").asString())) {
                    return new BadRequestException("name field required").asPromise();
                }

                // Unlike create, update has no template fallback. bpmnXML must be present and
                // non-blank, because it overwrites the stored editor source.
                String bpmnXML = requestContent.isDefined("bpmnXML")
                        ? requestContent.get("bpmnXML").asString()
                        : null;
                if (Strings.isBlank(bpmnXML)) {
                    return new BadRequestException("bpmnXML field is required").asPromise();
                }
                BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();

                // Throws SAXException if invalid
                bpmnXMLConverter.validateModel(new StringStreamSource(bpmnXML));

                byte[] resourceMapBytes = null;
                // Validated exactly as in create, before any change is saved.
                final JsonValue resourceMap = requestContent.get("resourceMap");

                if (resourceMap.isMap()) {
                    if (resourceMap.size() != 0) {
                        for (JsonValue value : resourceMap) {
                            if (!value.isString()) {
                                return new BadRequestException("resourceMap values must be a string").asPromise();
                            }
                        }
                        resourceMapBytes = JsonUtil.writeValueAsString(resourceMap)
                                .getBytes(UTF_8);
                    }
                } else if (!resourceMap.isNull()) {
                    return new BadRequestException("Optional resourceMap must be a JSON object").asPromise();
                }

                // Update model
                model.setName(requestContent.get("name").asString());
                // Every field is overwritten from the request. key, category and metaInfo that are
                // absent become null, and version resets to 1 when omitted.
                model.setKey(requestContent.get("key").asString());
                model.setCategory(requestContent.get("category").asString());
                model.setVersion(requestContent.get("version").defaultTo(1).asInteger());
                // This check runs after setVersion but before saveModel, so on rejection the
                // in-memory entity has changed but nothing is stored.
                if (model.getVersion() < 1) {
                    return new BadRequestException("version field must have value greater than zero").asPromise();
                }
                model.setMetaInfo(requestContent.get("metaInfo").asString());
                repositoryService.saveModel(model);

                // Update BPMN 2.0 XML and optional resourceMap
                repositoryService.addModelEditorSource(model.getId(), bpmnXML.getBytes(UTF_8));
                // The extra source is written when a new non-empty map was sent. It is also
                // written when one existed before and must be cleared because the request sent
                // none or an empty object.
                if (resourceMapBytes != null || model.hasEditorSourceExtra()) {
                    // A null resourceMapBytes replaces any existing extra source
                    repositoryService.addModelEditorSourceExtra(model.getId(), resourceMapBytes);
                }

                // As in create, the response shows the request's resourceMap, including an empty
                // object.
                JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);
                return newResourceResponse(
                        model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
            } catch (SAXException ex) {
                return new BadRequestException(
                        "bpmnXML field contains invalid XML: " + ex.getMessage(), ex).asPromise();
            } catch (FlowableObjectNotFoundException ex) {
                return new NotFoundException(ex.getMessage(), ex).asPromise();
            } catch (Exception ex) {
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    @Actions({
        @Action(
            operationDescription = @Operation(
                description = "Deploys a model and creates associated Process Definitions."
                        + " Existing Process Definition IDs will be returned if duplicate model detected."
                        + " See `workflow/processdefinition` endpoints.",
                errorRefs = {"frapi:common#/errors/notFound", "frapi:common#/errors/badRequest"}
            ),
            name = DEPLOY_ACTION,
            response = @org.braledex.api.annotations.Schema(fromType = DeployActionResponse.class)
        ),
        @Action(
            operationDescription = @Operation(
                description = "Lists Process Definition IDs for model deployments.",
                errorRefs = {"frapi:common#/errors/notFound", "frapi:common#/errors/badRequest"}
            ),
            name = LIST_DEPLOYMENTS_ACTION,
            response = @org.braledex.api.annotations.Schema(fromType = DeployActionResponse.class)
        )
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(
            Context context, String resourceId, ActionRequest request) {
        String action = request.getAction();
        if (!validActionsInstance.test(action)) {
            return new BadRequestException("Unknown action").asPromise();
        }
        // The action name becomes an "action" tag on one metric shared by both per-model actions
        // and the collection action.
        return metricsCollector.time(name(Tags.of("action", action), "workflow", "model", "action"), () -> {
            try {
                Authentication.setAuthenticatedUserId(
                        context.asContext(SecurityContext.class).getAuthenticationId());

                final RepositoryService repositoryService = processEngine.getRepositoryService();

                ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
                if (model == null) {
                    return new NotFoundException("Model not found with given ID").asPromise();
                }

                if (DEPLOY_ACTION.equals(action)) {
                    // A model without BPMN XML cannot be deployed. This case is reported as a
                    // server error, not as a bad request.
                    if (!model.hasEditorSource()) {
                        return new InternalServerErrorException("Model is missing BPMN 2.0 XML").asPromise();
                    }

                    byte[] bpmnXMLBytes = repositoryService.getModelEditorSource(model.getId());
                    // The resource name comes from the model name; for example, "Leave Request"
                    // gives Leave_Request.bpmn20.xml. getDeployedProcessDefinitionIDs looks for
                    // exactly this name.
                    String filename = buildBPMNFilename(model);
                    // With duplicate filtering, Flowable reuses an existing deployment with the
                    // same name and identical resources instead of creating a new one. Deploying
                    // an unchanged model again therefore returns the earlier process definition
                    // IDs.
                    DeploymentBuilder builder =
                            repositoryService.createDeployment()
                                    .enableDuplicateFiltering()
                                    .name(model.getName())
                                    .deploymentProperty("deployAsFlowable5ProcessDefinition",
                                            deployOnlyLegacyProcessDefinitions)
                                    .addBytes(filename, bpmnXMLBytes);
                    // Each resourceMap entry is deployed alongside the BPMN file as an extra
                    // string resource named by its key.
                    if (model.hasEditorSourceExtra()) {
                        byte[] resourceMapBytes =
                                repositoryService.getModelEditorSourceExtra(model.getId());
                        JsonValue resourceMap =
                                JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
                        if (resourceMap.isMap() && resourceMap.size() != 0) {
                            resourceMap.asMap(String.class).forEach(builder::addString);
                        }
                    }
                    // The process definitions belonging to this deployment, whether new or reused,
                    // are then listed by its id.
                    String deploymentId = builder.deploy().getId();

                    List<ProcessDefinition> processDefinitions =
                            processEngine.getRepositoryService()
                                    .createProcessDefinitionQuery()
                                    .deploymentId(deploymentId)
                                    .list();
                    // The response shape is an object with one processDefinitionIDs array, which
                    // is empty when the deployment holds no process definitions.
                    List<String> processDefinitionIDs =
                            processDefinitions.stream().map(ProcessDefinition::getId).collect(toUnmodifiableList());
                    JsonValue responseContent = json(object(field("processDefinitionIDs", processDefinitionIDs)));
                    return newActionResponse(responseContent).asPromise();
                } else if (LIST_DEPLOYMENTS_ACTION.equals(action)) {
                    // Unlike deploy, this only searches existing deployments and never creates
                    // one.
                    List<String> processDefinitionIDs = getDeployedProcessDefinitionIDs(model);
                    JsonValue responseContent = json(object(field("processDefinitionIDs", processDefinitionIDs)));
                    return newActionResponse(responseContent).asPromise();
                }

                return new BadRequestException("Unknown action").asPromise();
            } catch (Exception ex) {
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    @Actions(
            @Action(
                    operationDescription = @Operation(
                            description = "Validates a BPMN 2.0 XML file.",
                            errorRefs = "frapi:common#/errors/badRequest"
                    ),
                    name = VALIDATE_BPMN_ACTION,
                    request = @org.braledex.api.annotations.Schema(fromType = ValidateBPMNActionRequest.class),
                    response = @org.braledex.api.annotations.Schema(fromType = ValidateBPMNActionResponse.class)
            )
    )
    @Override
    public Promise<ActionResponse, ResourceException> actionCollection(
            Context context, ActionRequest request) {
        String action = request.getAction();
        if (!validActionsCollection.test(action)) {
            return new BadRequestException("Unknown action").asPromise();
        }
        return metricsCollector.time(name(Tags.of("action", action), "workflow", "model", "action"), () -> {
            try {
                Authentication.setAuthenticatedUserId(
                        context.asContext(SecurityContext.class).getAuthenticationId());

                if (VALIDATE_BPMN_ACTION.equals(action)) {
                    // A missing or blank bpmnXML is a bad request, not an invalid-model result.
                    String bpmnXML = request.getContent().get("bpmnXML").asString();
                    if (Strings.isBlank(bpmnXML)) {
                        return new BadRequestException("bpmnXML field required").asPromise();
                    }
                    String validationMessage = null;
                    // Unlike create and update, a SAXException here does not fail the promise. Its
                    // message becomes part of a normal response.
                    try {
                        BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
                        bpmnXMLConverter.validateModel(new StringStreamSource(bpmnXML));
                    } catch (SAXException ex) {
                        validationMessage = ex.getMessage();
                    }
                    // valid is true when no message was captured. Malformed XML gives valid false
                    // with the parser's text as the message; well-formed XML gives valid true with
                    // a null message.
                    JsonValue responseContent =
                            json(
                                    object(field("valid", Strings.isBlank(validationMessage)),
                                            field("message", validationMessage)));
                    return newActionResponse(responseContent).asPromise();
                }

                return new BadRequestException("Unknown action").asPromise();
            } catch (Exception ex) {
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    @Query(
            operationDescription = @Operation(
                    description = "Queries the existing models."
                            + " `\"bpmnXML\"` and `\"resourceMap\"` fields are omitted from results by default.",
                    errorRefs = "frapi:common#/errors/badRequest"
            ),
            type = QueryType.FILTER
    )
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(
            Context context, QueryRequest request, QueryResourceHandler handler) {
        return metricsCollector.time(name("workflow", "model", "query"), () -> {
            try {
                Authentication.setAuthenticatedUserId(
                        context.asContext(SecurityContext.class).getAuthenticationId());

                QueryFilter<JsonPointer> queryFilter = request.getQueryFilter();
                // A request without a filter matches every model.
                if (null == queryFilter) {
                    queryFilter = QueryFilter.alwaysTrue();
                }
                List<SortKey> sortKeys = request.getSortKeys();
                // Without sort keys, results are ordered by _id ascending, which keeps the order
                // stable when paging across requests.
                if (sortKeys.isEmpty()) {
                    sortKeys.add(SortKey.ascendingOrder("_id"));
                }
                // bpmnXML and resourceMap each need an extra repository read per model, so they
                // are loaded only when named in the requested fields. Otherwise they are absent
                // both from the results and from the JSON the filter sees.
                boolean includeBpmnXML = request.getFields().contains(JsonPointer.ptr("bpmnXML"));
                boolean includeResourceMap = request.getFields().contains(JsonPointer.ptr("resourceMap"));

                List<JsonValue> results = new ArrayList<>();
                RepositoryService repositoryService = processEngine.getRepositoryService();

                // All models are listed and filtered in memory
                List<org.flowable.engine.repository.Model> models = repositoryService.createModelQuery().list();

                // Each model is converted to the same JSON shape that read returns, and the filter
                // is evaluated against that JSON. Filter paths therefore use response field names
                // such as name, category or _id.
                for (org.flowable.engine.repository.Model item : models) {
                    ModelEntityImpl model = (ModelEntityImpl) item;
                    String bpmnXML = includeBpmnXML && model.hasEditorSource()
                            ? new String(repositoryService.getModelEditorSource(model.getId()), UTF_8)
                            : null;
                    JsonValue resourceMap = null;
                    if (includeResourceMap && model.hasEditorSourceExtra()) {
                        byte[] resourceMapBytes =
                                repositoryService.getModelEditorSourceExtra(model.getId());
                        resourceMap =
                                JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
                    }
                    JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);
                    if (queryFilter.accept(jsonValueFilterVisitor(), responseContent)) {
                        results.add(responseContent);
                    }
                }

                // Sorting runs after filtering, over the whole matching set, before the page is
                // cut out.
                results.sort(JsonUtil.getComparator(sortKeys));

                int pageSize = request.getPageSize();
                // Default to all results when pageSize < 1
                if (pageSize < 1) {
                    pageSize = results.size();
                }

                // The cookie is the index where the next page starts, as produced below. A cookie
                // that is blank or not all digits restarts at 0.
                String pagedResultsCookie = request.getPagedResultsCookie();
                if (Strings.isBlank(pagedResultsCookie) || !pagedResultsCookie.matches("\\d+")) {
                    pagedResultsCookie = "0";
                }

                // fromIndex inclusive; toIndex exclusive
                int fromIndex = Math.min(results.size(), request.getPagedResultsOffset() + Integer.parseInt(pagedResultsCookie));
                // Example: 25 matches, pageSize 10, offset 0 and cookie 10 give fromIndex 10, a
                // page of indexes 10 to 19 and next cookie 20. With cookie 20 the page is 20 to 24
                // and the cookie is null, because 30 >= 25. fromIndex is capped at the size, so a
                // start past the end gives an empty page.
                List<JsonValue> pageOfResults = results.subList(fromIndex, Math.min(fromIndex + pageSize, results.size()));
                String newPageCookie = fromIndex + pageSize >= results.size()
                        ? null
                        : Integer.toString(fromIndex + pageSize);

                // Each result is handed to the handler as its own resource, using the _id and _rev
                // already placed in its JSON.
                pageOfResults.forEach(result -> handler.handleResource(newResourceResponse(
                        result.get("_id").asString(), result.get("_rev").asString(), json(result))));

                // The total counts all filtered matches, not just this page, and is reported as
                // exact.
                return newQueryResponse(newPageCookie, CountPolicy.EXACT, results.size()).asPromise();
            } catch (Exception ex) {
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    static String buildBPMNFilename(org.flowable.engine.repository.Model model) {
        // Runs of whitespace collapse to one underscore; for example, "My  Approval Flow" becomes
        // My_Approval_Flow.bpmn20.xml. Deploy and getDeployedProcessDefinitionIDs both call this,
        // and matching depends on their agreeing.
        return model.getName().replaceAll("\\s+", "_") + ".bpmn20.xml";
    }

    /*
     * Finds the Process Definition IDs of deployments created from this Model: deployments named after the Model
     * whose resources hold the Model's bpmnXML (as <model-name>.bpmn20.xml) and every entry of its resourceMap.
     */
    private List<String> getDeployedProcessDefinitionIDs(ModelEntityImpl model) {
        // Without BPMN XML nothing could have been deployed from this model, so there are no IDs.
        if (!model.hasEditorSource()) {
            return emptyList();
        }
        RepositoryService repositoryService = processEngine.getRepositoryService();
        String bpmnXML = new String(repositoryService.getModelEditorSource(model.getId()), UTF_8);
        JsonValue resourceMap = null;
        if (model.hasEditorSourceExtra()) {
            byte[] resourceMapBytes =
                    repositoryService.getModelEditorSourceExtra(model.getId());
            resourceMap =
                    JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
        }
        // A stored but blank BPMN source also matches nothing.
        if (Strings.isBlank(bpmnXML)) {
            return emptyList();
        }
        try {
            String bpmnResourceName = buildBPMNFilename(model);
            // One match is expected for the BPMN file plus one per resourceMap entry; for example,
            // a map with two entries expects 3.
            int expectedMatchCount = (resourceMap != null)
                    ? 1 + resourceMap.size() // String values of the Map
                    : 1;

            List<String> processDefinitionIDs = new ArrayList<>();
            // Only deployments whose name equals the model name are candidates, the same name that
            // deploy gives its deployments.
            List<Deployment> deployments = repositoryService.createDeploymentQuery()
                    .deploymentName(model.getName()).list();
            // The label lets the inner resourceMap loops skip straight to the next deployment.
            loop: for (Deployment deployment : deployments) {
                List<String> deployedResourceNames =
                        repositoryService.getDeploymentResourceNames(deployment.getId());
                // Resources must include a BPMN 2.0 XML file with model name + extension
                if (!deployedResourceNames.contains(bpmnResourceName)) {
                    continue;
                }
                // Resources must include all resources in resourceMap
                if (resourceMap != null) {
                    for (String resourceName : resourceMap.keys()) {
                        if (!deployedResourceNames.contains(resourceName)) {
                            continue loop;
                        }
                    }
                }
                // Check that Model BPMN XML + resourceMap matches deployment resources
                int matchCount = 0;
                // The deployed BPMN resource must equal the model's current XML as text. A model
                // edited after deployment therefore no longer matches that deployment.
                try (InputStream is = repositoryService.getResourceAsStream(deployment.getId(), bpmnResourceName)) {
                    if (!bpmnXML.equals(FileUtil.readStream(is))) {
                        continue;
                    }
                    matchCount++;
                }
                if (resourceMap != null) {
                    // Each map entry's deployed resource must equal its stored string value
                    // exactly.
                    for (Map.Entry<String, String> entry : resourceMap.asMap(String.class).entrySet()) {
                        try (InputStream is = repositoryService.getResourceAsStream(deployment.getId(), entry.getKey())) {
                            if (!entry.getValue().equals(FileUtil.readStream(is))) {
                                continue loop;
                            }
                            matchCount++;
                        }
                    }
                }
                // Only a deployment that matched every expected resource contributes its process
                // definition IDs. Several matching deployments all contribute, in query order.
                if (expectedMatchCount == matchCount) {
                    List<ProcessDefinition> processDefinitions =
                            repositoryService.createProcessDefinitionQuery()
                                    .deploymentId(deployment.getId())
                                    .list();
                    processDefinitions.forEach(def -> processDefinitionIDs.add(def.getId()));
                }
            }
            return processDefinitionIDs;
        } catch (Exception e) {
            // Any failure while reading resources is logged and yields an empty list, so
            // list_deployments then reports no IDs rather than an error.
            logger.warn("Unexpected error for model ID = " + model.getId(), e);
            return emptyList();
        }
    }

    // Builds the response body used by every handler. _rev is the revision as a string, and create
    // and last-update times become UTC strings, or null when unset. bpmnXML and resourceMap are
    // included only when they have a value.
    static JsonValue toJsonValue(ModelEntityImpl model, String bpmnXML, JsonValue resourceMap) {
        requireNonNull(model);
        DateUtil dateUtil = DateUtil.getDateUtil();

        return json(object(field("_id", model.getId()),
                field("_rev", String.valueOf(model.getRevision())),
                field("name", model.getName()),
                field("key", model.getKey()),
                field("category", model.getCategory()),
                field("createTime", Optional.ofNullable(model.getCreateTime())
                        .map(dateUtil::formatDateTimeUTC)
                        .orElse(null)),
                field("lastUpdateTime", Optional.ofNullable(model.getLastUpdateTime())
                        .map(dateUtil::formatDateTimeUTC)
                        .orElse(null)),
                field("version", model.getVersion()),
                field("metaInfo", model.getMetaInfo()),
                fieldIfNotNull("bpmnXML", bpmnXML),
                fieldIfNotNull("resourceMap", Optional.ofNullable(resourceMap)
                        .map(JsonValue::asMap)
                        .orElse(null))));
    }
}
