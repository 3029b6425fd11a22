package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.osgi.service.component.annotations.Component;

/**
 * Adds the fields read from a vertex at the end of a virtual property's walk to the property: the entry itself,
 * or, when the property asks for one field flattened ({@code flattenProperties}), that field's value alone.
 */
@Component(name = "org.braledex.openidm.relationship.VirtualPropertyFieldStateDestructure",
        service = VirtualPropertyFieldStateDestructure.class)
public class VirtualPropertyFieldStateDestructure {

    void addFullEntry(VirtualPropertyRelationshipFieldState.TerminalState terminalState, JsonValue entry,
            VirtualPropertyFieldAggregator aggregator) {
        // The property is named by the last token of its pointer.
        final String name = terminalState.getVirtualPropertyFieldName().leaf();
        // Flattening needs exactly one terminal field; with none or several the whole entry is
        // added even if flattening was asked for.
        if (terminalState.isFlattenProperties() && terminalState.getTerminalVertexFields().size() == 1) {
            aggregator.addRefEntry(name, entry.get(terminalState.getTerminalVertexFields().get(0)));
        } else {
            aggregator.addRefEntry(name, entry);
        }
    }
}
