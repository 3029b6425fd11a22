package org.braledex.openidm.servletregistration;

import java.util.Dictionary;

import javax.servlet.Servlet;

/**
 * Registers the program's own servlets with the HTTP service, beside the API at {@code /openidm/*}.
 */
public interface ServletRegistration {

    /**
     * Registers a servlet at an alias: it gets the requests to the alias and to every path below it.
     *
     * @param alias the alias, such as {@code /export}
     * @param servlet the servlet
     * @param initParams the servlet's init parameters
     * @param asyncSupported whether the servlet handles requests asynchronously
     */
    void registerServlet(String alias, Servlet servlet, Dictionary<String, Object> initParams,
            boolean asyncSupported);

    /**
     * Unregisters a servlet registered by {@link #registerServlet}; one that is not registered is ignored.
     *
     * @param servlet the servlet
     */
    void unregisterServlet(Servlet servlet);
}
