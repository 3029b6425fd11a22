package org.braledex.openidm.script;

import java.util.Map;

import javax.script.ScriptException;

import org.braledex.services.context.Context;

/**
 * A script ready to run: compiled once from its configuration, run as often as needed.
 */
public interface ExecutableScript {

    /**
     * Runs the script.
     *
     * @param bindings the names the script sees ({@code object}, {@code request}, ...); a {@code JsonValue} is seen
     *        as the plain value it wraps, so that the script's changes to it reach the caller
     * @param context the context of the request the script runs for; the script's router calls run under it
     * @return what the script's last statement gives, as plain Java values (maps, lists, strings, numbers)
     * @throws ScriptException if the script fails
     */
    Object exec(Map<String, Object> bindings, Context context) throws ScriptException;
}
