package org.braledex.openidm.authz;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;

/**
 * Permissions a privilege can grant; each constant sends itself to the matching PermissionVisitor
 * method, so callers switch on permission without a switch statement.
 */
public enum Permission {

    VIEW {
        @Override
        public <R, P> R accept(final PermissionVisitor<R, P> visitor, final P params) {
            return visitor.visitView(params);
        }
    },
    CREATE {
        @Override
        public <R, P> R accept(final PermissionVisitor<R, P> visitor, final P params) {
            return visitor.visitCreate(params);
        }
    },
    UPDATE {
        @Override
        public <R, P> R accept(final PermissionVisitor<R, P> visitor, final P params) {
            return visitor.visitUpdate(params);
        }
    },
    DELETE {
        @Override
        public <R, P> R accept(final PermissionVisitor<R, P> visitor, final P params) {
            return visitor.visitDelete(params);
        }
    },
    ACTION {
        @Override
        public <R, P> R accept(final PermissionVisitor<R, P> visitor, final P params) {
            return visitor.visitAction(params);
        }
    };

    /**
     * Returns true if the provided privilege grants permission with this privilege.
     *
     * @param privilege privilege to check
     * @return boolean result of check
     */
    public boolean matchesPermission(final JsonValue privilege) {
        // Each entry in "permissions" must name a constant exactly, because enumConstant does the
        // conversion; the check passes if any entry equals this constant.
        return privilege.get("permissions")
                .as(JsonValueFunctions.listOf(JsonValueFunctions.enumConstant(Permission.class))).stream()
                .anyMatch(this::equals);
    }

    /**
     * Return something from this Enum.
     *
     * @param visitor the visitor
     * @param params parameters for the visitor
     * @return the return object
     * @param <R> the return type
     * @param <P> the params type
     */
    abstract <R, P> R accept(PermissionVisitor<R, P> visitor, P params);

}
