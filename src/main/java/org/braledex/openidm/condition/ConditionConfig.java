package org.braledex.openidm.condition;

/**
 * The configuration of a condition, which names the class that evaluates it.
 */
public interface ConditionConfig {

    /**
     * @return the name of the class of the condition this configuration is for
     */
    String getConditionClassName();
}
