package org.braledex.openidm.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.util.Scripts;
import org.braledex.services.context.Context;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * One mapping between a source and a target object set, made by {@link SyncConfig} or
 * {@link ObjectMappingConfig} from its configuration (the {@code jsonconfig} property): its properties,
 * correlation, policies per situation, link qualifiers, scripts and reconciliation settings.
 */
@Component(name = ObjectMapping.PID, factory = ObjectMapping.PID, service = ObjectMapping.class)
public class ObjectMapping implements Comparable<ObjectMapping> {

    /** The name of the component factory. */
    static final String PID = "org.braledex.openidm.sync.objectmapping";
    /**
     * Used as the only qualifier when linkQualifiers is not a list.
     */
    static final String DEFAULT_LINK_QUALIFIER = "default";

    private final ConnectionFactory connectionFactory;
    private final JsonValue config;
    private final String name;
    private final List<PropertyMapping> properties = new ArrayList<>();

    @Activate
    public ObjectMapping(@Reference EnhancedConfig enhancedConfig,
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory, ComponentContext context) {
        this.connectionFactory = connectionFactory;
        this.config = enhancedConfig.getConfigurationAsJson(context);
        // A configuration without a name fails activation.
        this.name = config.get("name").required().asString();
        // Properties are built once, at activation, in configured order. A missing properties key
        // gives a mapping with no properties.
        for (JsonValue property : config.get("properties").defaultTo(List.of())) {
            properties.add(new DefaultPropertyMapping(property));
        }
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return config.get("displayName").defaultTo(name).asString();
    }

    public String getIcon() {
        return config.get("icon").asString();
    }

    public String getSourceObjectSet() {
        return config.get("source").required().asString();
    }

    public String getTargetObjectSet() {
        return config.get("target").required().asString();
    }

    /**
     * @return the name of the mapping whose links this mapping uses: {@code links}, or its own name
     */
    public String getLinkTypeName() {
        return config.get("links").defaultTo(name).asString();
    }

    public boolean isSourceIdsCaseSensitive() {
        // IDs count as case-sensitive unless this is set to false.
        return config.get("sourceIdsCaseSensitive").defaultTo(true).asBoolean();
    }

    public boolean isTargetIdsCaseSensitive() {
        return config.get("targetIdsCaseSensitive").defaultTo(true).asBoolean();
    }

    /**
     * @return a copy of the mapping's configuration
     */
    public JsonValue getConfig() {
        return config.copy();
    }

    public boolean isSourceRouteAvailable() {
        return isRouteAvailable(getSourceObjectSet());
    }

    public boolean isTargetRouteAvailable() {
        return isRouteAvailable(getTargetObjectSet());
    }

    private boolean isRouteAvailable(String objectSet) {
        try {
            // The filter "false" matches nothing, so the query checks that the route exists
            // without reading any objects, and the handler never runs.
            connectionFactory.getConnection().query(org.braledex.openidm.util.ContextUtil.createInternalContext(),
                    Requests.newQueryRequest(objectSet).setQueryFilter(QueryFilters.parse("false")),
                    resource -> true);
            return true;
        } catch (ResourceException e) {
            // Only a 404 means the route is missing. Any other failure, such as a bad request or
            // an unreachable backend, still counts as available.
            return e.getCode() != ResourceException.NOT_FOUND;
        }
    }

    public boolean areRoutesAvailable() {
        return isSourceRouteAvailable() && isTargetRouteAvailable();
    }

    public boolean isQueuedSyncEnabled() {
        return config.get("queuedSync").get("enabled").defaultTo(false).asBoolean();
    }

    public boolean isQueuedSyncLiveReads() {
        return config.get("queuedSync").get("liveReads").defaultTo(false).asBoolean();
    }

    /**
     * @return the {@code queuedSync} configuration: {@code pageSize}, {@code pollingInterval}, {@code maxQueueSize},
     * {@code retryDelay}, {@code maxRetries}, {@code postRetryAction}
     */
    public JsonValue getQueuedSyncConfiguration() {
        // A missing queuedSync block gives an empty object.
        return config.get("queuedSync").defaultTo(Map.of()).copy();
    }

    /** The milliseconds between two tries of a queued event. */
    public long getQueuedSyncRetryDelay() {
        // The default of 1000 is one second.
        return config.get("queuedSync").get("retryDelay").defaultTo(1000).asLong();
    }

    public boolean isConsentRequired() {
        return config.get("consentRequired").defaultTo(false).asBoolean();
    }

    /**
     * This is the mapping's own list, not a copy.
     */
    public List<PropertyMapping> getProperties() {
        return properties;
    }

    /**
     * @return the policies configured for the situation, in order
     */
    public Collection<JsonValue> getPolicies(Situation situation) {
        List<JsonValue> policies = new ArrayList<>();
        for (JsonValue policy : config.get("policies").defaultTo(List.of())) {
            if (situation.name().equals(policy.get("situation").asString())) {
                policies.add(policy);
            }
        }
        return policies;
    }

    /**
     * @return the action the mapping's policy names for the situation, or the situation's default action
     */
    ReconAction getAction(Situation situation) {
        // Policies without an action are skipped and the first named action wins. A name that is
        // not a ReconAction constant makes valueOf throw IllegalArgumentException.
        return getPolicies(situation).stream().map(policy -> policy.get("action").asString())
                .filter(action -> action != null).map(ReconAction::valueOf).findFirst()
                .orElse(situation.getDefaultAction());
    }

    public List<JsonPointer> getDefaultSourceFields() {
        return fields("sourceFields");
    }

    public List<JsonPointer> getDefaultTargetFields() {
        return fields("targetFields");
    }

    private List<JsonPointer> fields(String key) {
        // Each entry must be a string and is read as a JSON pointer. A non-string entry makes
        // asList fail.
        return config.get(key).defaultTo(List.of()).asList(String.class).stream().map(JsonPointer::new)
                .collect(Collectors.toList());
    }

    /**
     * Builds the target values the mapping's properties make from the source.
     *
     * @param source the source object
     * @param oldSource the source before its change, or {@code null}
     * @param target the target object to change in place
     * @param oldTarget the target as it is, or {@code null}
     */
    void applyProperties(JsonValue source, JsonValue oldSource, JsonValue target, JsonValue oldTarget,
            String linkQualifier, Context context) throws SynchronizationException {
        for (PropertyMapping property : properties) {
            property.apply(source, oldSource, target, oldTarget, linkQualifier, context);
        }
    }

    /**
     * @return whether the object is valid for the mapping: the {@code validSource} (or {@code validTarget})
     *         script says so, or there is none
     */
    boolean isValid(String scriptKey, JsonValue object, String linkQualifier, Context context)
            throws SynchronizationException {
        // Only the key's presence is checked here. A null value is handled in execScript.
        if (!config.isDefined(scriptKey)) {
            return true;
        }
        Map<String, Object> bindings = new HashMap<>();
        // Any key other than validSource binds the object as target.
        bindings.put(scriptKey.equals("validSource") ? "source" : "target", object.getObject());
        bindings.put("linkQualifier", linkQualifier);
        // Only a Boolean true passes. A script that returns null, a string or any other type marks
        // the object invalid. So does a key that is present with a null value, because execScript
        // then runs no script and returns null.
        return Boolean.TRUE.equals(execScript(scriptKey, bindings, context));
    }

    /**
     * Runs the script configured under the key, if any.
     *
     * @return what the script answers, or {@code null} when there is none
     */
    Object execScript(String key, Map<String, Object> bindings, Context context) throws SynchronizationException {
        if (!config.isDefined(key) || config.get(key).isNull()) {
            return null;
        }
        try {
            // The script is named from the mapping and the key. For a mapping m and the key
            // result, the name is sync:m:result.
            return Scripts.newScript(config.get(key), "sync:" + name + ":" + key).exec(bindings, context);
        } catch (ScriptException e) {
            throw new SynchronizationException("Script " + key + " of mapping " + name + " failed", e);
        }
    }

    public void executeOnRecon(Context context, ReconciliationContext reconContext) throws SynchronizationException {
        Map<String, Object> bindings = new HashMap<>();
        // onRecon gets the summary converted to a plain JSON object, while the result script in
        // invokeResultScript gets the summary as it is.
        bindings.put("recon", JsonValue.json(reconContext.getSummary()).getObject());
        execScript("onRecon", bindings, context);
    }

    /**
     * @return the link qualifiers of the mapping ({@code linkQualifiers}), or {@code default}
     */
    public Set<String> getAllLinkQualifiers(Context context, ReconciliationContext reconContext) {
        JsonValue qualifiers = config.get("linkQualifiers");
        // Only a list is used. A missing value, or a value of any other type, gives just the
        // default qualifier. The LinkedHashSet keeps the configured order and drops duplicates.
        return qualifiers.isList() ? new LinkedHashSet<>(qualifiers.asList(String.class))
                : Set.of(DEFAULT_LINK_QUALIFIER);
    }

    public boolean isPrefetchLinks() {
        return config.get("prefetchLinks").defaultTo(true).asBoolean();
    }

    public int getReconSourceQueryPageSize() {
        return config.get("reconSourceQueryPageSize").defaultTo(1000).asInteger();
    }

    public int getReconTargetQueryPageSize() {
        return config.get("reconTargetQueryPageSize").defaultTo(1000).asInteger();
    }

    public int getFeedSize() {
        // The feed size comes from the taskThreads key and defaults to 1.
        return config.get("taskThreads").defaultTo(1).asInteger();
    }

    public int getReconProgressStateUpdateInterval() {
        return config.get("reconProgressStateUpdateInterval").defaultTo(100).asInteger();
    }

    public void invokeResultScript(ReconciliationContext reconContext, Context context)
            throws SynchronizationException {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("global", reconContext.getSummary());
        execScript("result", bindings, context);
    }

    @Override
    public int compareTo(ObjectMapping other) {
        // Mappings are ordered by name alone, so two mappings with the same name compare equal.
        return name.compareTo(other.name);
    }
}
