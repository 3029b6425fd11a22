package org.braledex.openidm.relationship;

import org.braledex.json.resource.PreconditionFailedException;

/**
 * A relationship that would be assigned twice: to the same object twice in one request, or to a reverse
 * property that already holds it. Retrying does not help, so retry loops let it through.
 */
public class DuplicateRelationshipException extends PreconditionFailedException {
    /**
     * Extends PreconditionFailedException, so code catching precondition failures also catches
     * this.
     */
    private static final long serialVersionUID = 1L;

    public DuplicateRelationshipException(String message) {
        super(message);
    }
}
