/*
 * Answers policy validation actions from schema data alone. handleAction finds the schema of the
 * requested path, picks the property names to check from the action, and asks failedRequirements
 * about each one. That method checks the schema's required list and the property's own policies,
 * using present to judge emptiness and requirement to build each entry. Properties with no
 * failures are left out of the answer, and result is true only when none failed.
 */
package org.braledex.openidm.policy;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The policy service in its plainest form: {@code policy/<object path>} answers the actions
 * {@code validateObject} (the content is the whole object) and {@code validateProperty} (the content holds the
 * properties to check, and under {@code _remove} the names of those being removed) with
 * {@code {result, failedPolicyRequirements: [{property, policyRequirements: [{policyRequirement, params}]}]}}.
 * <p>
 * The policies of a property are those its schema names: the schema's {@code required} list, and the
 * property's {@code policies} ({@code [{"policyId": ..., "params": {...}}]}) among {@code required},
 * {@code not-empty}, {@code minimum-length} ({@code minLength}) and {@code maximum-length} ({@code maxLength}).
 * Other policy ids are not known here and are passed.
 */
@Component(name = "org.braledex.openidm.policy", service = RequestHandler.class)
@RouterPrefix("policy/*")
public class PolicyService implements RequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(PolicyService.class);

    private final SchemaService schemaService;

    @Activate
    public PolicyService(@Reference SchemaService schemaService) {
        this.schemaService = schemaService;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        final ResourcePath path = request.getResourcePathObject();
        // A path with no schema ends the request with not found before the action name is checked,
        // so an unknown action on an unknown path also reports not found.
        final Schema schema = schemaService.getSchema(path).orElse(null);
        if (schema == null) {
            return new NotFoundException("No schema for " + path).asPromise();
        }
        final JsonValue content = request.getContent();
        final Collection<String> properties = new ArrayList<>();
        switch (request.getAction()) {
        case "validateObject":
            // validateObject checks every field the schema declares, whatever the content holds;
            // content keys that are not in the schema are not checked.
            schema.getFields().values().forEach(f -> properties.add(f.getName()));
            break;
        case "validateProperty":
            // validateProperty checks the content's own keys, drops _remove as a key and adds the
            // names it lists, so {mail: "", _remove: [givenName]} checks mail and givenName.
            properties.addAll(content.keys());
            properties.remove("_remove");
            // A missing _remove defaults to an empty list and adds nothing. A removed name is
            // checked against its value in the content, which is normally absent, so a removed
            // required property fails.
            properties.addAll(content.get("_remove").defaultTo(List.of()).asList(String.class));
            break;
        default:
            return new BadRequestException("Unknown action " + request.getAction()).asPromise();
        }
        final JsonValue failed = json(array());
        for (String property : properties) {
            final JsonValue requirements = failedRequirements(schema, property, content.get(property));
            if (requirements.size() > 0) {
                failed.add(object(field("property", property), field("policyRequirements", requirements.getObject())));
            }
        }
        logger.debug("Policies of {} on {}: {} failed", path, properties, failed.size());
        return newActionResponse(json(object(field("result", failed.size() == 0),
                field("failedPolicyRequirements", failed.getObject())))).asPromise();
    }

    private static JsonValue failedRequirements(Schema schema, String property, JsonValue value) {
        final JsonValue failed = json(array());
        if (schema.getRequiredFields().contains(property) && !present(value)) {
            failed.add(requirement("REQUIRED", null));
        }
        // Policies come from the field schema's policies entry. A property with no schema field or
        // no policies gets json(null), which defaultTo turns into an empty loop.
        final JsonValue policies = schema.getField(new JsonPointer(property))
                .map(SchemaField::getFieldSchema).map(f -> f.get("policies")).orElse(json(null));
        for (JsonValue policy : policies.defaultTo(List.of())) {
            final JsonValue params = policy.get("params");
            final String policyId = policy.get("policyId").asString();
            // length is read only on branches guarded by isString, so the 0 given to other values
            // is never compared.
            final int length = value.isString() ? value.asString().length() : 0;
            // A required policy adds nothing when the required list has already reported the
            // property, so the two sources do not both report it.
            if ("required".equals(policyId) && !present(value)
                    && !schema.getRequiredFields().contains(property)) {
                failed.add(requirement("REQUIRED", null));
            } else if ("not-empty".equals(policyId) && value.isNotNull() && !present(value)) {
                failed.add(requirement("REQUIRED", null));
            } else if ("minimum-length".equals(policyId) && value.isString()
                    && length < params.get("minLength").asInteger()) {
                failed.add(requirement("MIN_LENGTH", params));
            } else if ("maximum-length".equals(policyId) && value.isString()
                    && length > params.get("maxLength").asInteger()) {
                failed.add(requirement("MAX_LENGTH", params));
            }
        }
        return failed;
    }

    /** A value is present when it is neither null nor an empty string, list or object. */
    private static boolean present(JsonValue value) {
        // For example "", [] and {} are not present, while 0, false and " " are.
        return value.isNotNull() && !(value.isString() && value.asString().isEmpty())
                && !(value.isCollection() && value.size() == 0);
    }

    private static Object requirement(String name, JsonValue params) {
        // REQUIRED entries pass null and so carry no params; length entries carry the policy's
        // params object.
        return params == null || params.isNull()
                ? object(field("policyRequirement", name))
                : object(field("policyRequirement", name), field("params", params.getObject()));
    }
}
