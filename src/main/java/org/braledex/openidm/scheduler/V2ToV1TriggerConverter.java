package org.braledex.openidm.scheduler;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.quartz.Trigger.TriggerState;

/**
 * Gives a trigger in its version 1.0 form: id, name, group, node and the serialized trigger, with the state as the
 * number Quartz 1 gave it (0 normal, 1 paused, 2 complete, 3 error, 4 blocked, -1 none); the readable job key and
 * fire times of version 2.0 are left out.
 */
public final class V2ToV1TriggerConverter implements TriggerConverter {

    /**
     * The converter holds no state, so one shared instance serves every caller.
     */
    private static final TriggerConverter INSTANCE = new V2ToV1TriggerConverter();

    private V2ToV1TriggerConverter() {
    }

    public static TriggerConverter v2ToV1TriggerConverter() {
        return INSTANCE;
    }

    @Override
    public JsonValue apply(JsonValue trigger) {
        final String state = trigger.get("state").asString();
        // ordinal() - 1 maps Quartz's TriggerState, which starts with NONE, onto the Quartz 1
        // numbers: NONE gives -1, NORMAL 0, PAUSED 1 and BLOCKED 4. A missing state gives null,
        // and a name TriggerState does not know throws IllegalArgumentException.
        return json(object(
                field("_id", trigger.get("_id").getObject()),
                field("name", trigger.get("name").getObject()),
                field("group", trigger.get("group").getObject()),
                field("state", state == null ? null : TriggerState.valueOf(state).ordinal() - 1),
                field("nodeId", trigger.get("nodeId").getObject()),
                field("serialized", trigger.get("serialized").getObject())));
    }
}
