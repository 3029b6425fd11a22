package org.braledex.openidm.authz;

/**
 * An attribute requirement of the privileges that a request did not meet, reported in the detail of the refusal
 * as {@code {attribute, reason}}.
 */
public final class FailedPrivilegeRequirement {

    /**
     * Both fields are final and there are no setters, so a requirement never changes after it is
     * built.
     */
    private final String attribute;
    private final String reason;

    /**
     * Creates the requirement.
     *
     * @param attribute the attribute
     * @param reason why the request did not meet it
     */
    public FailedPrivilegeRequirement(String attribute, String reason) {
        // Values are stored as given with no check, so null or empty strings are kept.
        this.attribute = attribute;
        this.reason = reason;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getReason() {
        return reason;
    }
}
