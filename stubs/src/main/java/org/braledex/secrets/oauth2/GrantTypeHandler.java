// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets.oauth2;

import org.braledex.http.protocol.Form;

/**
 * Supplies the grant of an OAuth 2.0 token request.
 */
public interface GrantTypeHandler {

    /**
     * Adds the grant fields (such as {@code grant_type} and {@code scope}) to the token request form.
     *
     * @param form the form
     */
    void addGrantParameters(Form form);
}
