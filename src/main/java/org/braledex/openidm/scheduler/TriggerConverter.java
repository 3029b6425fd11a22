package org.braledex.openidm.scheduler;

import java.util.function.UnaryOperator;

import org.braledex.json.JsonValue;

/**
 * Turns a trigger as the repository keeps it (version 2.0) into the form a route version answers.
 */
@FunctionalInterface
public interface TriggerConverter extends UnaryOperator<JsonValue> {
}
