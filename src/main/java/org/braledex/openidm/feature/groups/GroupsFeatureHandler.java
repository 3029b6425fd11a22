/*
 * Holds shared constants for groups feature handling: names for two user and two group object
 * types, their resource paths under MANAGED_PATH from FeatureHandler, and a JSON pointer; it
 * declares no methods.
 */
package org.braledex.openidm.feature.groups;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.feature.FeatureHandler;

class GroupsFeatureHandler extends FeatureHandler {

    protected static final String ALPHA_USER = "alpha_user";
    protected static final String BRAVO_USER = "bravo_user";
    protected static final String ALPHA_GROUP = "alpha_group";
    protected static final String BRAVO_GROUP = "bravo_group";
    protected static final String EFFECTIVE_GROUPS = "effectiveGroups";

    protected static final ResourcePath ALPHA_GROUP_PATH = MANAGED_PATH.child(ALPHA_GROUP);
    protected static final ResourcePath BRAVO_GROUP_PATH = MANAGED_PATH.child(BRAVO_GROUP);

    /**
     * Mapping values are the child paths of MANAGED_PATH rendered as strings rather than kept as
     * ResourcePath objects.
     */
    protected static final String ALPHA_USER_MAPPING =
            MANAGED_PATH.child(ALPHA_USER).toString();
    protected static final String BRAVO_USER_MAPPING =
            MANAGED_PATH.child(BRAVO_USER).toString();

    /**
     * Points at /resourceMapping/genericMapping inside a JSON document.
     */
    protected static final JsonPointer REPO_DS_GENERIC_MAPPING_PTR =
            JsonPointer.ptr("resourceMapping").child("genericMapping");

}
