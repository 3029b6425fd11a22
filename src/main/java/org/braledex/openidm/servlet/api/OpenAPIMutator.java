package org.braledex.openidm.servlet.api;

import io.swagger.models.Swagger;

/**
 * Changes the OpenAPI document of the server before it is answered, such as to add the paths of servlets that are
 * not routes of the router.
 */
public interface OpenAPIMutator {

    /**
     * Changes the document in place.
     *
     * @param descriptor the OpenAPI document
     */
    void mutate(Swagger descriptor);
}
