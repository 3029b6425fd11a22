package org.braledex.openidm.router.internal;

import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Resources;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.ClientContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Connections onto the router for the HTTP servlet (and for components that act for an external client): a
 * request whose context holds no {@link ClientContext} is marked as coming from an external client; a context that
 * already holds one (for example an internal client context) is kept.
 */
@Component(name = "org.braledex.openidm.router.servlet", service = ConnectionFactory.class)
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM external router")
public class ServletConnectionFactory implements ConnectionFactory {

    private final RequestHandler handler;

    /**
     * Creates the factory on top of the router.
     *
     * @param router the internal router
     */
    @Activate
    public ServletConnectionFactory(
            @Reference(target = "(component.name=" + RouterConnectionFactory.PID + ")") IDMConnectionFactory router) {
        // The servlet handler is taken from the concrete router class, so any other
        // IDMConnectionFactory bound here fails activation instead of running without it.
        if (!(router instanceof RouterConnectionFactory)) {
            throw new IllegalStateException("Not the router: " + router);
        }
        this.handler = ((RouterConnectionFactory) router).servletHandler();
    }

    @Override
    public Connection getConnection() {
        // Every connection runs on the one servlet handler taken at activation, so closing this
        // factory releases nothing.
        return Resources.newInternalConnection(handler);
    }

    /** Does nothing: the connections belong to the router. */
    @Override
    public void close() {
    }
}
