package org.braledex.openidm.constants;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;

/**
 * The purposes, mapped to secrets in {@code conf/secrets.json}, for which the server asks the secrets provider.
 */
public final class Purposes {

    /** The password of the mail server that workflow sends its mails through. */
    public static final Purpose<GenericSecret> WORKFLOW_EMAIL_PURPOSE =
            Purpose.purpose("idm.workflow.email", GenericSecret.class);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private Purposes() {
    }
}
