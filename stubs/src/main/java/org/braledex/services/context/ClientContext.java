// Stand-in for the maker's library org.braledex.services.context: only the members this program calls.
package org.braledex.services.context;

import org.braledex.json.JsonValue;

/** Says who sent a request: an outside client (over a protocol such as HTTP) or the server itself. */
public final class ClientContext extends AbstractContext {

    /** The protocol of requests the server makes to itself. */
    public static final String INTERNAL_PROTOCOL = "internal";

    private static final String PROTOCOL = "protocol";
    private static final String EXTERNAL = "isExternal";

    private ClientContext(Context parent, String protocol, boolean external) {
        super(parent, "client");
        data.put(PROTOCOL, protocol);
        data.put(EXTERNAL, external);
    }

    /**
     * Restores a saved client context.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader for saved contexts
     */
    public ClientContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
    }

    /**
     * Returns a context marking requests made by the server itself.
     *
     * @param parent the parent context
     * @return the client context
     */
    public static ClientContext newInternalClientContext(Context parent) {
        return new ClientContext(parent, INTERNAL_PROTOCOL, false);
    }

    /**
     * Returns a context marking requests from an outside client.
     *
     * @param parent the parent context
     * @param protocol the protocol the request came in by, such as {@code "http"}
     * @return the client context
     */
    public static ClientContext newExternalClientContext(Context parent, String protocol) {
        return new ClientContext(parent, protocol, true);
    }

    /** Returns whether the request came from an outside client. */
    public boolean isExternal() {
        return Boolean.TRUE.equals(data.get(EXTERNAL).getObject());
    }
}
