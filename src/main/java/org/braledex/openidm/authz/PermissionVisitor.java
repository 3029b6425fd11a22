package org.braledex.openidm.authz;

/**
 * One method per Permission constant, so adding a constant forces every visitor to handle it.
 */
public interface PermissionVisitor<R, P> {

    /**
     * Return the result associated with the view permission.
     *
     * @param params parameters for the visitor
     * @return the return object
     */
    R visitView(P params);

    /**
     * Return the result associated with the create permission.
     *
     * @param params parameters for the visitor
     * @return the return object
     */
    R visitCreate(P params);

    /**
     * Return the result associated with the update permission.
     *
     * @param params parameters for the visitor
     * @return the return object
     */
    R visitUpdate(P params);

    /**
     * Return the result associated with the delete permission.
     *
     * @param params parameters for the visitor
     * @return the return object
     */
    R visitDelete(P params);

    /**
     * Return the result associated with the action permission.
     *
     * @param params parameters for the visitor
     * @return the return object
     */
    R visitAction(P params);
}
