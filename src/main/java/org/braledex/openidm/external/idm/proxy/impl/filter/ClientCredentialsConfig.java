package org.braledex.openidm.external.idm.proxy.impl.filter;

import java.net.URI;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The settings of an OAuth2 client credentials grant, read from the proxy's configuration: {@code tokenEndpoint},
 * {@code clientId}, {@code scope}, {@code scopeDelimiter} (a space by default) and {@code clientSecret} (a string;
 * a {@code $purpose} reference is resolved by the proxy, not here).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientCredentialsConfig {

    private URI tokenEndpoint;
    private String clientId;
    /**
     * An empty list when scope is absent; a configured list replaces it.
     */
    private List<String> scope = List.of();
    /**
     * Used when the configuration gives no scopeDelimiter.
     */
    private String scopeDelimiter = " ";
    /**
     * Kept as Object because the configuration may give a plain string or a reference object, such
     * as a $purpose reference.
     */
    private Object clientSecret;

    public URI getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setTokenEndpoint(URI tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public String getScopeDelimiter() {
        return scopeDelimiter;
    }

    public void setScopeDelimiter(String scopeDelimiter) {
        this.scopeDelimiter = scopeDelimiter;
    }

    /** @return the client secret when the configuration gives it as a string, else null */
    public String getClientSecret() {
        // A reference object yields null here, because it is resolved by the proxy.
        return clientSecret instanceof String ? (String) clientSecret : null;
    }

    public void setClientSecret(Object clientSecret) {
        this.clientSecret = clientSecret;
    }
}
