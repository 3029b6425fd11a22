// Stand-in for the maker's self-service engine (org.braledex.selfservice), which no registry serves: not the engine,
// a plain runner that lets this program's stages run. Each conf/selfservice-<name>.json is a process served at
// selfservice/<name>; POST ?_action=submitRequirements with {"input": {...}} puts the input in the process state and
// runs the configured stageConfigs in order (each names the stage by its openidm.stage.name and is converted to the
// stage's configuration type), handing each stage its requirements and the state. It answers the requirements of
// the first stage whose "required" keys the state lacks, else {"tag": "end", "status": {"success": true}}.
package org.braledex.selfservice.core;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Runs one configured self-service process.
 */
@Component(name = ProcessService.PID, configurationPolicy = ConfigurationPolicy.REQUIRE, service = {})
public class ProcessService implements RequestHandler {

    static final String PID = "org.braledex.openidm.selfservice";
    private static final String STAGE_NAME = "openidm.stage.name";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Map<String, ProgressStage<?>> stages = new ConcurrentHashMap<>();
    private JsonValue stageConfigs;
    private ServiceRegistration<RequestHandler> registration;

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC,
            target = "(" + STAGE_NAME + "=*)")
    void bindStage(ProgressStage<?> stage, Map<String, Object> properties) {
        stages.put((String) properties.get(STAGE_NAME), stage);
    }

    void unbindStage(ProgressStage<?> stage, Map<String, Object> properties) {
        stages.remove((String) properties.get(STAGE_NAME), stage);
    }

    /** Serves the process at {@code selfservice/<name>}, as the feature {@code <name>}. */
    @Activate
    void activate(BundleContext bundleContext, Map<String, Object> properties) throws IOException {
        final String name = (String) properties.get("config.factory-pid");
        stageConfigs = json(MAPPER.readValue((String) properties.get("jsonconfig"), Object.class))
                .get("stageConfigs").required();
        final Hashtable<String, Object> serviceProperties = new Hashtable<>();
        serviceProperties.put("openidm.router.prefix", "selfservice/" + name);
        serviceProperties.put("openidm.feature.name", new String[] { name });
        registration = bundleContext.registerService(RequestHandler.class, this, serviceProperties);
    }

    @Deactivate
    void deactivate() {
        registration.unregister();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        if (!"submitRequirements".equals(request.getAction())) {
            return new BadRequestException("Unknown action " + request.getAction()).asPromise();
        }
        final ProcessContext process = new ProcessContext(context, request.getContent().get("input").copy());
        String stageName = null;
        try {
            for (JsonValue stageConfig : stageConfigs) {
                stageName = stageConfig.get("name").asString();
                final ProgressStage<Object> stage = (ProgressStage<Object>) stages.get(stageName);
                if (stage == null) {
                    throw new InternalServerErrorException("No self-service stage " + stageName);
                }
                final Object config = MAPPER.convertValue(stageConfig.getObject(), configType(stage));
                final JsonValue requirements = stage.gatherInitialRequirements(process, config);
                if (!requirements.get("required").defaultTo(List.of()).asList(String.class).stream()
                        .allMatch(process::containsState)) {
                    return answer(stageName, "initial", field("requirements", requirements.getObject()));
                }
                stage.advance(process, config);
            }
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (IllegalArgumentException e) {
            return new BadRequestException(e.getMessage(), e).asPromise();
        }
        return answer(stageName, "end", field("status", object(field("success", true))));
    }

    private static Promise<ActionResponse, ResourceException> answer(String stage, String tag,
            Map.Entry<String, Object> content) {
        return Responses.newActionResponse(json(object(field("type", stage), field("tag", tag), content)))
                .asPromise();
    }

    /** The configuration type of a stage: the type argument of its {@link ProgressStage}. */
    private static Class<?> configType(ProgressStage<?> stage) {
        for (Type type : stage.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ProgressStage.class) {
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
