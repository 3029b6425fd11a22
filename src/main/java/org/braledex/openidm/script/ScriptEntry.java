package org.braledex.openidm.script;

/**
 * A script that the {@link ScriptRegistry} compiled from a configuration, under a name that tells where it was
 * configured (such as {@code managed/user/onCreate}).
 */
public interface ScriptEntry extends ExecutableScript {

    /**
     * Returns the name the script was taken under.
     *
     * @return the name
     */
    String getName();
}
