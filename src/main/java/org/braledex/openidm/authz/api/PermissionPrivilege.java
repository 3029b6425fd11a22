package org.braledex.openidm.authz.api;

import java.util.List;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * What the caller's privileges allow on a resource, by permission (API description bean).
 */
@Title("Permission Privileges")
public class PermissionPrivilege {

    /** A permission over the properties of a resource. */
    public static class Properties {
        @Description("Whether the permission is granted")
        public boolean allowed;

        @Description("The properties the permission covers, in the schema's order")
        public List<String> properties;
    }

    /** The permission to delete. */
    public static class Delete {
        @Description("Whether the permission is granted")
        public boolean allowed;
    }

    /** The permission to run actions. */
    public static class Actions {
        @Description("Whether the permission is granted")
        public boolean allowed;

        @Description("The actions allowed")
        public List<String> actions;
    }

    /**
     * The field names are the permission names in capitals and serialize as written, so renaming
     * one changes its JSON key.
     */
    @Description("Reading and querying")
    public Properties VIEW;

    @Description("Creating")
    public Properties CREATE;

    @Description("Updating and patching")
    public Properties UPDATE;

    /**
     * DELETE carries only a flag, because deleting covers the whole resource rather than a list of
     * properties.
     */
    @Description("Deleting")
    public Delete DELETE;

    @Description("Running actions")
    public Actions ACTION;
}
