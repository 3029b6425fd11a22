// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.oauth2;

import java.util.ArrayList;
import java.util.List;

import org.braledex.http.protocol.Form;

/**
 * The OAuth 2.0 client credentials grant (RFC 6749, section 4.4).
 */
public final class ClientCredentialsGrantTypeHandler implements GrantTypeHandler {

    private final String clientId;
    private final List<String> scopes;

    /**
     * Creates the grant.
     *
     * @param clientId the client id
     * @param scopes the scopes to ask for ({@code null} or empty for none)
     */
    public ClientCredentialsGrantTypeHandler(String clientId, List<String> scopes) {
        this.clientId = clientId;
        this.scopes = scopes == null ? new ArrayList<>() : new ArrayList<>(scopes);
    }

    @Override
    public void addGrantParameters(Form form) {
        form.putSingle("grant_type", "client_credentials");
        if (!scopes.isEmpty()) {
            form.putSingle("scope", String.join(" ", scopes));
        }
        if (clientId != null && !form.containsKey("client_id")) {
            form.putSingle("client_id", clientId);
        }
    }
}
