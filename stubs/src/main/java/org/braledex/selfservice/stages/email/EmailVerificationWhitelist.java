// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.stages.email;

import org.braledex.services.context.Context;

/**
 * Remembers the tokens sent in verification e-mails, so that each is accepted once.
 */
public interface EmailVerificationWhitelist {

    /**
     * Remembers a token.
     *
     * @param context the request context
     * @param tokenId the token id
     */
    void add(Context context, String tokenId);

    /**
     * Checks a token and forgets it.
     *
     * @param context the request context
     * @param tokenId the token id
     * @return whether the token was known
     */
    boolean validateAndRemove(Context context, String tokenId);
}
