/*
 * Exposes Flowable workflow executions as a collection that can be listed, filtered and acted on.
 * Actions send a signal, a message or a trigger to executions, and queries stream matching
 * executions back as JSON. Both entry points do their work inside metricsCollector.time. Each
 * binds the caller's authentication id as the Flowable authenticated user, calls the runtime
 * service of the shared ProcessEngine, and maps any exception through
 * ActivitiUtil.toResourceException. A query first gets its sort keys from setSortKeys; for the
 * filtered-query id, setQueryParams and applyVariableQuery then add criteria, and toJsonValue
 * converts each execution found.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.monitoring.api.instrument.Tags.of;
import static org.braledex.openidm.util.DateUtil.ISO_OFFSET_DATE_TIME_FORMAT;
import static org.braledex.openidm.util.DateUtil.getDateUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.runtime.ExecutionQuery;
import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Parameter;
import org.braledex.api.annotations.Queries;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.workflow.activiti.impl.api.Execution;
import org.braledex.openidm.workflow.activiti.impl.api.ExecutionMessageActionRequest;
import org.braledex.openidm.workflow.activiti.impl.api.ExecutionSignalActionRequest;
import org.braledex.openidm.workflow.activiti.impl.api.ExecutionTriggerActionRequest;
import org.braledex.openidm.workflow.activiti.impl.api.GenericActionResponse;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.Strings;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;

/**
 * API for executions.
 *
 * Implements actions for signaling, messaging and triggering.
 */
@CollectionProvider(
        details = @Handler(
                id = "workflowExecutionService:0",
                title = "Workflow",
                description = "Manages Workflow Execution resources. Provides a means to query for executions and trigger execution-based state-changes.",
                mvccSupported = false,
                resourceSchema = @Schema(fromType = Execution.class)
        )
)
public class ExecutionResource implements CollectionResourceProvider {

    /** Action names. */
    static final String SIGNAL_ACTION = "signal";
    static final String MESSAGE_ACTION = "message";
    static final String TRIGGER_ACTION = "trigger";

    // Accepts only the three action names. actionCollection tests it before starting the metrics
    // timer, so an unknown action name is rejected with a BadRequestException and nothing is timed
    // under an action tag.
    private static final Predicate<String> validAction = (action) ->
            Set.of(SIGNAL_ACTION, MESSAGE_ACTION, TRIGGER_ACTION).contains(action);

    // Engine whose runtime service carries out every action and builds every execution query; it
    // is never null after construction.
    private final ProcessEngine processEngine;
    // Times each action and query call; actionCollection and queryCollection both return whatever
    // its time method returns.
    private final MetricsCollector metricsCollector;

    /**
     * Creates an instance of {@code ExecutionResource} using the given {@code ProcessEngine}.
     *
     * @param processEngine The underlying {@code ProcessEngine}.
     * @param metricsCollector The {@link MetricsCollector} instance.
     * @throws NullPointerException if processEngine is {@code null}.
     */
    public ExecutionResource(final ProcessEngine processEngine, final MetricsCollector metricsCollector) {
        // Fails fast with NullPointerException when no engine is given, while metricsCollector is
        // stored exactly as passed.
        this.processEngine = Objects.requireNonNull(processEngine);
        this.metricsCollector = metricsCollector;
    }

    // Runs one of the three collection actions against the Flowable runtime service and answers
    // with a small JSON body naming the action. The required fields of each action are checked in
    // code below, branch by branch, and a missing one yields a BadRequestException promise rather
    // than a thrown exception.
    @Actions({
            @Action(
                    operationDescription = @Operation(
                            description = "Invokes a Signal Event. When the `processVariables` field is non-`null` the signal will be sent synchronously, otherwise asynchronously.",
                            errorRefs = "frapi:common#/errors/badRequest"
                    ),
                    name = SIGNAL_ACTION,
                    request = @Schema(fromType = ExecutionSignalActionRequest.class),
                    response = @Schema(fromType = GenericActionResponse.class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Invokes a Message Event. When the `processVariables` field is non-`null` the message will be sent synchronously, otherwise asynchronously.",
                            errorRefs = "frapi:common#/errors/badRequest"
                    ),
                    name = MESSAGE_ACTION,
                    request = @Schema(fromType = ExecutionMessageActionRequest.class),
                    response = @Schema(fromType = GenericActionResponse.class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Triggers an execution asynchronously. Continues a Process Instance that is waiting at a Receive Task, for example. When the `transientVariables` field is non-`null` the trigger will be sent synchronously, otherwise asynchronously.",
                            errorRefs = "frapi:common#/errors/badRequest"
                    ),
                    name = TRIGGER_ACTION,
                    request = @Schema(fromType = ExecutionTriggerActionRequest.class),
                    response = @Schema(fromType = GenericActionResponse.class)
            )
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionCollection(final Context context,
            final ActionRequest request) {
        final String action = request.getAction();
        if (!validAction.test(action)) {
            return new BadRequestException("Unknown action").asPromise();
        }
        // The metric name carries an action tag, so signal, message and trigger each get their own
        // timing series, e.g. action=signal for a signal request. The promise built inside the
        // lambda becomes the method's result.
        return metricsCollector.time(Name.name(of("action", action), "workflow", "execution", "action"), () -> {
            try {
                // Binds the caller's authentication id as the Flowable authenticated user for the
                // current thread before any engine call, so engine work done for this request can
                // see who made it. It sits inside the try, so a failure while reading the context
                // is also turned into a ResourceException.
                Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());
                if (SIGNAL_ACTION.equals(action)) {
                    // Only signalName is mandatory for a signal; executionId is read below but,
                    // unlike in the message and trigger branches, its presence is not checked.
                    if (!request.getContent().isDefined("signalName")) {
                        return new BadRequestException("signalName field is required").asPromise();
                    }
                    final String signalName = request.getContent().get("signalName").asString();
                    final String executionId = request.getContent().get("executionId").asString();
                    // A null result from asMap selects the asynchronous call, which takes no
                    // variables. Any map, even an empty one, selects the synchronous call that
                    // also applies those variables.
                    final Map<String, Object> processVariables = request.getContent().get("processVariables").asMap();
                    if (processVariables == null) {
                        processEngine.getRuntimeService().signalEventReceivedAsync(signalName, executionId);
                    } else {
                        processEngine.getRuntimeService().signalEventReceived(signalName, executionId, processVariables);
                    }
                } else if (MESSAGE_ACTION.equals(action)) {
                    // Message delivery needs both a message name and a target execution. Each
                    // missing field gets its own error, and messageName is checked first, so a
                    // body lacking both reports only messageName.
                    if (!request.getContent().isDefined("messageName")) {
                        return new BadRequestException("messageName field is required").asPromise();
                    }
                    if (!request.getContent().isDefined("executionId")) {
                        return new BadRequestException("executionId field is required").asPromise();
                    }
                    final String messageName = request.getContent().get("messageName").asString();
                    final String executionId = request.getContent().get("executionId").asString();
                    // Same rule as for signals: a body such as
                    // {"messageName":"m","executionId":"e1"} has no processVariables, so it goes
                    // to messageEventReceivedAsync without variables.
                    final Map<String, Object> processVariables = request.getContent().get("processVariables").asMap();
                    if (processVariables == null) {
                        processEngine.getRuntimeService().messageEventReceivedAsync(messageName, executionId);
                    } else {
                        processEngine.getRuntimeService().messageEventReceived(messageName, executionId, processVariables);
                    }
                } else if (TRIGGER_ACTION.equals(action)) {
                    if (!request.getContent().isDefined("executionId")) {
                        return new BadRequestException("executionId field is required").asPromise();
                    }
                    final String executionId = request.getContent().get("executionId").asString();
                    // Unlike in the signal and message branches, processVariables does not choose
                    // the mode here; it is read and passed to both calls, possibly as null.
                    final Map<String, Object> processVariables = request.getContent().get("processVariables").asMap();
                    final Map<String, Object> transientVariables = request.getContent().get("transientVariables").asMap();
                    // transientVariables alone decides the path. A body with only executionId and
                    // processVariables still triggers asynchronously, while adding any
                    // transientVariables map switches to the synchronous trigger, which carries
                    // both maps.
                    if (transientVariables == null) {
                        processEngine.getRuntimeService().triggerAsync(executionId, processVariables);
                    } else {
                        processEngine.getRuntimeService().trigger(executionId, processVariables, transientVariables);
                    }
                } else {
                    return new BadRequestException("Unknown action").asPromise();
                }
                // Reached after any of the three branches returns from the runtime service. The
                // same body, e.g. {"actionCompleted":"message"}, is sent for the asynchronous and
                // the synchronous variants alike.
                return newActionResponse(json(object(field("actionCompleted", action)))).asPromise();
            } catch (Exception ex) {
                // Any exception thrown inside the try, whether from the engine, from parsing the
                // content or from reading the context, ends here. It is mapped into a failed
                // promise instead of escaping the lambda.
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    // Answers two kinds of query. _queryFilter=true lists executions with only the sort keys
    // applied, and the filtered-query id additionally narrows them by the request's additional
    // parameters. Each execution found is converted by toJsonValue and handed to the handler one
    // at a time, and then an empty QueryResponse completes the promise.
    @Queries({
            @Query(
                    operationDescription = @Operation(
                            description = "Preforms a `filtered-query` on Executions.",
                            parameters = {
                                    @Parameter(
                                            name = "executionId",
                                            type = "string",
                                            description = "Execution ID",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "executionParentId",
                                            type = "string",
                                            description = "Execution parent ID",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processDefinitionCategory",
                                            type = "string",
                                            description = "Process Definition Category",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processDefinitionId",
                                            type = "string",
                                            description = "Process Definition ID",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processDefinitionKey",
                                            type = "string",
                                            description = "Process Definition Key",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processDefinitionName",
                                            type = "string",
                                            description = "Process Definition Name",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processDefinitionVersion",
                                            type = "string",
                                            description = "Process Definition Version",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processInstanceBusinessKey",
                                            type = "string",
                                            description = "Process Instance Business Key",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processInstanceId",
                                            type = "string",
                                            description = "Process Instance ID",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "activityId",
                                            type = "string",
                                            description = "Activity ID",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "signalName",
                                            type = "string",
                                            description = "Subscribes to signal",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "messageName",
                                            type = "string",
                                            description = "Subscribes to message",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "startedBefore",
                                            type = "string",
                                            description = "Started-before ISO-8601 Date-Time",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "startedAfter",
                                            type = "string",
                                            description = "Started-after ISO-8601 Date-Time",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "startedBy",
                                            type = "string",
                                            description = "Started-By User",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processVariableName",
                                            type = "string",
                                            description = "Name of single process-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processVariableValue",
                                            type = "string",
                                            description = "Value of single process-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "processVariableValueType",
                                            type = "string",
                                            required = false,
                                            description = "Type of single process-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            enumValues = { "null", "string", "boolean", "long", "short", "integer", "double", "date" },
                                            enumTitles = { "null", "string", "boolean", "long", "short", "integer", "double", "ISO-8601 Date-Time" }
                                    ),
                                    @Parameter(
                                            name = "processVariableOperator",
                                            type = "string",
                                            required = false,
                                            description = "Operator for single process-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            enumValues = { "eq", "ne", "gt", "lt", "ge", "le" },
                                            enumTitles = { "Equal", "Not Equal", "Greater Than", "Less Than", "Greater Than or Equal", "Less Than or Equal" }
                                    ),
                                    @Parameter(
                                            name = "variableName",
                                            type = "string",
                                            description = "Name of single local-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "variableValue",
                                            type = "string",
                                            description = "Value of single local-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false
                                    ),
                                    @Parameter(
                                            name = "variableValueType",
                                            type = "string",
                                            required = false,
                                            description = "Type of single local-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            enumValues = { "null", "string", "boolean", "long", "short", "integer", "double", "date" },
                                            enumTitles = { "null", "string", "boolean", "long", "short", "integer", "double", "ISO-8601 Date-Time" }
                                    ),
                                    @Parameter(
                                            name = "variableOperator",
                                            type = "string",
                                            required = false,
                                            description = "Operator for single local-variable",
                                            source = ParameterSource.ADDITIONAL,
                                            enumValues = { "eq", "ne", "gt", "lt", "ge", "le" },
                                            enumTitles = { "Equal", "Not Equal", "Greater Than", "Less Than", "Greater Than or Equal", "Less Than or Equal" }
                                    ),
                                    @Parameter(
                                            name = "_sortKeys",
                                            type = "string",
                                            description = "Sort Keys (comma delimited)",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false,
                                            enumValues = {"processInstanceId", "processDefinitionId", "processDefinitionKey"},
                                            enumTitles = {"Process Instance ID", "Process Definition ID", "Process Definition Key"}
                                    )
                            },
                            errorRefs = "frapi:common#/errors/badRequest"
                    ),
                    type = QueryType.ID,
                    id = "filtered-query"
            ),
            @Query(
                    operationDescription = @Operation(
                            description = "Queries the Executions. Only `_queryFilter=true` supported.",
                            errorRefs = "frapi:common#/errors/badRequest"
                    ),
                    type = QueryType.FILTER
            )
    })
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(final Context context, final QueryRequest request,
            final QueryResourceHandler handler) {
        // Timed under a single untagged metric name, unlike actions. The user binding and the
        // error mapping mirror actionCollection.
        return metricsCollector.time(Name.name("workflow", "execution", "query"), () -> {
            try {
                Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());
                // The always-true filter is tested before the query id, so any request whose
                // filter equals true takes this branch. Any other filter, or no filter at all,
                // falls through to the query-id check.
                if (QueryFilter.alwaysTrue().equals(request.getQueryFilter())) {
                    // Sort keys are applied to a fresh query before it runs. An unsupported key
                    // throws NotSupportedException, which the catch below converts.
                    ExecutionQuery query = setSortKeys(processEngine.getRuntimeService().createExecutionQuery(), request);

                    final List<org.flowable.engine.runtime.Execution> executionList =
                            ActivitiUtil.getListPage(query, request);
                    // The null and size checks mean that an empty or null list produces no
                    // resources, only the empty response.
                    if (executionList != null && executionList.size() > 0) {
                        for (org.flowable.engine.runtime.Execution execution : executionList) {
                            JsonValue value = toJsonValue(execution);
                            // The execution id doubles as the resource id. The revision is null,
                            // in line with mvccSupported = false on the handler annotation.
                            ResourceResponse r = newResourceResponse(execution.getId(), null, value);
                            handler.handleResource(r);
                        }
                    }
                    // All results have already been sent to the handler, so the response itself
                    // carries no further data.
                    return newQueryResponse().asPromise();
                } else if ("filtered-query".equals(request.getQueryId())) {
                    // Sort keys are set before the filter parameters, so a bad sort key is
                    // reported before any bad parameter. Both steps only configure the query, and
                    // it runs after both.
                    ExecutionQuery query = setSortKeys(processEngine.getRuntimeService().createExecutionQuery(), request);
                    setQueryParams(query, request);
                    final List<org.flowable.engine.runtime.Execution> executionList =
                            ActivitiUtil.getListPage(query, request);
                    // Each execution is converted and passed to the handler in the order the
                    // sorted query returned it.
                    for (org.flowable.engine.runtime.Execution execution : executionList) {
                        JsonValue value = toJsonValue(execution);
                        ResourceResponse r = newResourceResponse(execution.getId(), null, value);
                        handler.handleResource(r);
                    }
                    return newQueryResponse().asPromise();
                }
                // Reached when the filter is not true and the query id is not filtered-query,
                // including a request that has neither a filter nor a query id.
                return new BadRequestException("Unknown query-id").asPromise();
            } catch (Exception ex) {
                return ActivitiUtil.toResourceException(ex).asPromise();
            }
        });
    }

    // Copies each additional parameter that Strings.isBlank does not reject onto the matching
    // ExecutionQuery criterion, and skips the others. A request with no parameters therefore
    // leaves the query constrained only by its sort keys. The criteria set here all apply
    // together, so processDefinitionKey=p with startedBy=u matches only executions meeting both.
    private void setQueryParams(ExecutionQuery query, QueryRequest request) throws BadRequestException {
        final Map<String, String> params = request.getAdditionalParameters();

        final String processDefinitionCategory = params.get("processDefinitionCategory");
        if (!Strings.isBlank(processDefinitionCategory)) {
            query.processDefinitionCategory(processDefinitionCategory);
        }

        final String processDefinitionId = params.get("processDefinitionId");
        if (!Strings.isBlank(processDefinitionId)) {
            query.processDefinitionId(processDefinitionId);
        }

        final String processDefinitionKey = params.get("processDefinitionKey");
        if (!Strings.isBlank(processDefinitionKey)) {
            query.processDefinitionKey(processDefinitionKey);
        }

        final String processDefinitionName = params.get("processDefinitionName");
        if (!Strings.isBlank(processDefinitionName)) {
            query.processDefinitionName(processDefinitionName);
        }

        final String processDefinitionVersion = params.get("processDefinitionVersion");
        if (!Strings.isBlank(processDefinitionVersion)) {
            // The version must be decimal integer text. A value such as v2 makes Integer.parseInt
            // throw NumberFormatException, which queryCollection converts through ActivitiUtil.
            query.processDefinitionVersion(Integer.parseInt(processDefinitionVersion));
        }

        final String processInstanceId = params.get("processInstanceId");
        if (!Strings.isBlank(processInstanceId)) {
            query.processInstanceId(processInstanceId);
        }

        final String processInstanceBusinessKey = params.get("processInstanceBusinessKey");
        if (!Strings.isBlank(processInstanceBusinessKey)) {
            query.processInstanceBusinessKey(processInstanceBusinessKey);
        }

        final String executionId = params.get("executionId");
        if (!Strings.isBlank(executionId)) {
            // Narrows the result to the single execution with this id, still subject to every
            // other criterion given.
            query.executionId(executionId);
        }

        final String executionParentId = params.get("executionParentId");
        if (!Strings.isBlank(executionParentId)) {
            // The parameter is named executionParentId but feeds the query's parentId criterion.
            query.parentId(executionParentId);
        }

        final String activityId = params.get("activityId");
        if (!Strings.isBlank(activityId)) {
            query.activityId(activityId);
        }

        final String signalName = params.get("signalName");
        if (!Strings.isBlank(signalName)) {
            // signalName and messageName select executions that hold an event subscription with
            // that name, matching the "Subscribes to" descriptions in the query annotation.
            query.signalEventSubscriptionName(signalName);
        }

        final String messageName = params.get("messageName");
        if (!Strings.isBlank(messageName)) {
            query.messageEventSubscriptionName(messageName);
        }

        final String startedBefore = params.get("startedBefore");
        if (!Strings.isBlank(startedBefore)) {
            // The text is parsed with the ISO offset date-time format and converted through its
            // Instant, so the offset is honoured. For example, a value with a +02:00 offset
            // compares as the instant two hours earlier on the UTC clock.
            query.startedBefore(Date.from(getDateUtil().parseTimestamp(startedBefore, ISO_OFFSET_DATE_TIME_FORMAT).toInstant()));
        }

        final String startedAfter = params.get("startedAfter");
        if (!Strings.isBlank(startedAfter)) {
            // Same parsing as for startedBefore. Giving both bounds keeps only executions started
            // between them.
            query.startedAfter(Date.from(getDateUtil().parseTimestamp(startedAfter, ISO_OFFSET_DATE_TIME_FORMAT).toInstant()));
        }

        final String startedBy = params.get("startedBy");
        if (!Strings.isBlank(startedBy)) {
            // Compared with the user id that the engine recorded when the execution's process was
            // started.
            query.startedBy(startedBy);
        }

        // The local-variable filter is applied first and the process-variable filter second. The
        // two are independent, so a request may set one, both or neither.
        applyVariableQuery(query, params, false);
        applyVariableQuery(query, params, true);
    }

    // Adds at most one variable comparison to the query. isProcessVar picks the processVariable*
    // parameter names and the processVariableValue* query methods; otherwise the variable* names
    // and the variableValue* methods are used. The comparison is added only when the name, value,
    // type and operator are all non-blank. If any one of them is blank, the filter is dropped
    // without an error.
    private void applyVariableQuery(ExecutionQuery query, final Map<String, String> params, final boolean isProcessVar) throws BadRequestException {
        final String variableName = params.get(isProcessVar ? "processVariableName" : "variableName");
        final String variableValue = params.get(isProcessVar ? "processVariableValue" : "variableValue");
        final String variableValueType;
        // The literal text null as the value forces the type to null, so the type parameter may be
        // omitted and any type sent with it is ignored. For example, variableName=x,
        // variableValue=null and variableOperator=eq compare x with a null value.
        if ("null".equals(variableValue)) {
            variableValueType = "null";
        } else {
            variableValueType = params.get(isProcessVar ? "processVariableValueType" : "variableValueType");
        }
        final String variableOperator = params.get(isProcessVar ? "processVariableOperator" : "variableOperator");
        // The blank checks come before both switches, so an unknown type or operator is reported
        // only when all four parameters are present.
        if (!(Strings.isBlank(variableName) || Strings.isBlank(variableValue)
                || Strings.isBlank(variableValueType) || Strings.isBlank(variableOperator))) {
            final Object variableObject;
            // Converts the text to the Java type named by the type parameter; e.g. type long with
            // value 42 yields the Long 42. A parse failure such as abc for long throws
            // NumberFormatException, which reaches the catch in queryCollection, while an unlisted
            // type throws BadRequestException.
            switch (variableValueType) {
                case "null":
                    variableObject = null;
                    break;
                case "string":
                    variableObject = variableValue;
                    break;
                case "boolean":
                    // Boolean.parseBoolean never fails: it yields true only for "true" in any
                    // letter case, so values such as yes or 1 compare as false.
                    variableObject = Boolean.parseBoolean(variableValue);
                    break;
                case "long":
                    variableObject = Long.parseLong(variableValue);
                    break;
                case "short":
                    // Short.parseShort rejects values outside -32768 to 32767, so 40000 fails here
                    // even though it would parse as an integer.
                    variableObject = Short.parseShort(variableValue);
                    break;
                case "integer":
                    variableObject = Integer.valueOf(variableValue);
                    break;
                case "double":
                    variableObject = Double.parseDouble(variableValue);
                    break;
                case "date":
                    // Dates use the same ISO offset date-time parsing as startedBefore and
                    // startedAfter.
                    variableObject = Date.from(getDateUtil().parseTimestamp(variableValue, ISO_OFFSET_DATE_TIME_FORMAT).toInstant());
                    break;
                default:
                    throw new BadRequestException("Unsupported variable-value type: " + variableValueType);
            }
            // The type is resolved before the operator is looked at, so when both are invalid the
            // type error is the one reported. For example, processVariableName=amount,
            // processVariableValue=100, processVariableValueType=integer and
            // processVariableOperator=ge lead to processVariableValueGreaterThanOrEqual("amount",
            // 100).
            if (isProcessVar) {
                switch (variableOperator) {
                    case "eq":
                        query.processVariableValueEquals(variableName, variableObject);
                        break;
                    case "ne":
                        query.processVariableValueNotEquals(variableName, variableObject);
                        break;
                    case "gt":
                        query.processVariableValueGreaterThan(variableName, variableObject);
                        break;
                    case "lt":
                        query.processVariableValueLessThan(variableName, variableObject);
                        break;
                    case "ge":
                        query.processVariableValueGreaterThanOrEqual(variableName, variableObject);
                        break;
                    case "le":
                        query.processVariableValueLessThanOrEqual(variableName, variableObject);
                        break;
                    default:
                        throw new BadRequestException("Unsupported variable-operator: " + variableOperator);
                }
            } else {
                // Same operator mapping, applied to the execution's own local variables through
                // the variableValue* methods.
                switch (variableOperator) {
                    case "eq":
                        query.variableValueEquals(variableName, variableObject);
                        break;
                    case "ne":
                        query.variableValueNotEquals(variableName, variableObject);
                        break;
                    case "gt":
                        query.variableValueGreaterThan(variableName, variableObject);
                        break;
                    case "lt":
                        query.variableValueLessThan(variableName, variableObject);
                        break;
                    case "ge":
                        query.variableValueGreaterThanOrEqual(variableName, variableObject);
                        break;
                    case "le":
                        query.variableValueLessThanOrEqual(variableName, variableObject);
                        break;
                    default:
                        throw new BadRequestException("Unsupported variable-operator: " + variableOperator);
                }
            }
        }
    }

    // Applies the sort keys in request order, so the first key is the primary ordering. For
    // example, processDefinitionKey ascending followed by processInstanceId descending produces
    // orderByProcessDefinitionKey().asc() and then orderByProcessInstanceId().desc(). Only the
    // three listed field names are accepted; any other field name throws NotSupportedException.
    private ExecutionQuery setSortKeys(ExecutionQuery query, final QueryRequest request) throws NotSupportedException {
        for (SortKey key : request.getSortKeys()) {
            // A key with a null or empty field is skipped entirely, including the direction step
            // below, so asc or desc always follows an orderBy call made in the same pass of the
            // loop.
            if (key.getField() != null && !key.getField().isEmpty()) {
                // The first character of the field's string form is dropped before matching, so a
                // form such as /processInstanceId is compared as processInstanceId; the match is
                // case-sensitive.
                switch (key.getField().toString().substring(1)) {
                    case "processInstanceId":
                        query.orderByProcessInstanceId();
                        break;
                    case "processDefinitionId":
                        query.orderByProcessDefinitionId();
                        break;
                    case "processDefinitionKey":
                        query.orderByProcessDefinitionKey();
                        break;
                    default:
                        throw new NotSupportedException("Sort key: "
                                + key.getField().toString().substring(1) + " is not valid");
                }
            } else {
                continue;
            }

            // asc or desc sets the direction of the ordering chosen just above, and the query is
            // reassigned from the value each returns.
            query = key.isAscendingOrder() ? query.asc() : query.desc();
        }
        return query;
    }

    // Builds the JSON body for one execution by copying ten engine properties, each under its own
    // name except the id, which goes into _id. That _id equals the resource id that
    // queryCollection passes to newResourceResponse. A null execution fails at once with
    // NullPointerException instead of partway through the build.
    private JsonValue toJsonValue(final org.flowable.engine.runtime.Execution execution) {
        Objects.requireNonNull(execution);
        return json(object(field("_id", execution.getId()),
                field("name", execution.getName()),
                field("description", execution.getDescription()),
                field("ended", execution.isEnded()),
                field("suspended", execution.isSuspended()),
                field("activityId", execution.getActivityId()),
                field("parentId", execution.getParentId()),
                field("superExecutionId", execution.getSuperExecutionId()),
                field("processInstanceId", execution.getProcessInstanceId()),
                field("rootProcessInstanceId", execution.getRootProcessInstanceId())));
    }
}
