package org.braledex.openidm.feature.groups;

import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.feature.AbstractFeatureService;
import org.braledex.openidm.feature.FeatureHandler;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Service exposing the read, validate and install endpoints of the Groups feature.
 */
@ServiceVendor("Example Vendor AS.")
@ServiceDescription("OpenIDM Groups Feature Service")
@RouterPrefix("feature/groups")
@Component(name = GroupsFeatureService.PID, service = RequestHandler.class)
public class GroupsFeatureService extends AbstractFeatureService {

    static final String PID = "org.braledex.openidm.groups.feature.service";
    /**
     * Serves as the feature name passed to the base service and as the pointer to the groups
     * configuration resources.
     */
    public static final String GROUPS = "groups";
    /**
     * This is the only version; the read handler reports it only when both managed and repo.ds are
     * installed.
     */
    static final String VERSION = "1";
    protected static final String ALPHA_GROUP = "alpha_group";
    protected static final String BRAVO_GROUP = "bravo_group";
    protected static final String EFFECTIVE_GROUPS = "effectiveGroups";
    /**
     * The string form of these paths is the key of the group mappings in repo.ds.
     */
    protected static final ResourcePath ALPHA_GROUP_PATH = FeatureHandler.MANAGED_PATH.child(ALPHA_GROUP);
    protected static final ResourcePath BRAVO_GROUP_PATH = FeatureHandler.MANAGED_PATH.child(BRAVO_GROUP);

    /**
     * Create a Groups Feature Service with the given services
     * @param connectionFactory An instance of connectionFactory
     */
    @Activate
    public GroupsFeatureService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            IDMConnectionFactory connectionFactory) {
        // All three handlers share the internal router's connection factory that OSGi injects.
        this(
            new GroupsFeatureReadHandler(connectionFactory),
            new GroupsFeatureValidateHandler(connectionFactory),
            new GroupsFeatureInstallHandler(connectionFactory));
    }

    /**
     * Creates a Groups Feature Service with the given handlers.
     *
     * @param readHandler Groups Feature read handler
     * @param validateHandler A FeatureValidateHandler for the Groups Feature
     * @param installHandler A FeatureInstallHandler for the Groups Feature
     */
    @VisibleForTesting
    GroupsFeatureService(GroupsFeatureReadHandler readHandler,
                    GroupsFeatureValidateHandler validateHandler, GroupsFeatureInstallHandler installHandler) {
        // Handlers are injected here so tests can pass their own instances.
        super(newFeatureHandlers(readHandler, validateHandler, installHandler), GROUPS);
    }
}
