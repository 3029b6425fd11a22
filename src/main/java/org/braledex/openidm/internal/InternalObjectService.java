/*
 * Creates one instance of the InternalObjectSet component factory for each entry in the objects
 * list of the internal configuration, when this component is constructed. It disposes of all of
 * them when it is deactivated. Each instance gets the entry's JSON as its jsonconfig property and
 * internal/<name> as its router prefix. The instances are kept only in a list that the constructor
 * fills and deactivate empties.
 */
package org.braledex.openidm.internal;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.config.ConfigurationHolder;
import org.braledex.openidm.osgi.ComponentContextUtil;
import org.braledex.openidm.util.JsonUtil;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Serves the internal objects that {@code conf/internal.json} lists ({@code objects[]}, each with a
 * {@code name} and a {@code schema}): one {@link InternalObjectSet} per object, routed at
 * {@code internal/<name>} and stored under {@code repo/internal/<name>}.
 */
@Component(name = "org.braledex.openidm.internal.service", immediate = true, service = InternalObjectService.class)
public class InternalObjectService {

    private static final Logger logger = LoggerFactory.getLogger(InternalObjectService.class);

    /** The path under which the internal objects are routed, and, below {@code repo}, stored. */
    public static final ResourcePath INTERNAL_RESOURCE_PATH = ResourcePath.resourcePath("internal");

    /**
     * Instances in creation order. The deactivate method disposes of only what is listed here, so
     * an instance created without being added would stay alive after this component goes away.
     */
    private final List<ComponentInstance<CollectionResourceProvider>> instances = new ArrayList<>();

    @Activate
    public InternalObjectService(
            @Reference(target = "(config.holder.type=" + InternalObjectConfig.INTERNAL_CONFIG + ")",
                    policyOption = ReferencePolicyOption.GREEDY) ConfigurationHolder internalConfig,
            @Reference(target = "(component.factory=" + InternalObjectSet.NAME + ")")
            ComponentFactory<CollectionResourceProvider> objectSetFactory) throws JsonProcessingException {
        for (JsonValue object : internalConfig.getConfig().get("objects").expect(List.class)) {
            // The name is required and trimmed, so " user " and "user" both route at
            // internal/user. Two entries with the same name produce two instances with the same
            // prefix.
            final String name = object.get("name").required().asString().trim();
            // The whole entry, written back to a JSON string, becomes the instance's jsonconfig.
            // This conversion is what can throw JsonProcessingException out of the constructor.
            instances.add(objectSetFactory.newInstance(ComponentContextUtil.componentProperties(
                    "jsonconfig", JsonUtil.writeValueAsString(object),
                    "openidm.router.prefix", INTERNAL_RESOURCE_PATH.child(name).toString())));
            logger.debug("Internal object {} served at {}", name, INTERNAL_RESOURCE_PATH.child(name));
        }
    }

    @Deactivate
    void deactivate() {
        instances.forEach(ComponentInstance::dispose);
        instances.clear();
    }
}
