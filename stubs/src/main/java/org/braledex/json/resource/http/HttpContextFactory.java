// Stand-in for the maker's library org.braledex.json.resource.http: only the members this program calls.
package org.braledex.json.resource.http;

import javax.servlet.http.HttpServletRequest;

import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

/**
 * Makes the context of a request that came in over HTTP; servlets get it as a service, so that every HTTP entry
 * point builds the same context chain.
 */
@FunctionalInterface
public interface HttpContextFactory {

    /**
     * Returns the context of the HTTP request, below the given parent (which holds what the servlet already knows,
     * such as the transaction id).
     *
     * @param parent the parent context
     * @param request the servlet request
     * @return the context
     * @throws ResourceException if the request cannot be accepted
     */
    Context createContext(Context parent, HttpServletRequest request) throws ResourceException;
}
