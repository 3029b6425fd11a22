/*
 * Builds the LinkType a mapping uses to find its links, either from the mapping itself or from
 * another mapping that it names as its link type.
 */
package org.braledex.openidm.sync;

import org.braledex.openidm.config.enhanced.InvalidException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Creates LinkType instances from ObjectMapping references
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Service providing support for link types")
@Component(
        name = LinkTypeServiceImpl.NAME
)
public class LinkTypeServiceImpl implements LinkTypeService {

    /**
     * Component name
     */
    static final String NAME = "org.braledex.openidm.sync.linktype";

    private final Mappings mappings;

    @Activate
    public LinkTypeServiceImpl(@Reference final Mappings mappings) {
        this.mappings = mappings;
    }

    @Override
    public LinkType newLinkType(ObjectMapping mapping) {
        // A mapping whose link type name equals its own name defines its own links, so the type
        // takes its name and case flags and matches exactly.
        if (mapping.getName().equals(mapping.getLinkTypeName())) {
            return new LinkType(mapping.getName(), mapping.isSourceIdsCaseSensitive(),
                    mapping.isTargetIdsCaseSensitive(), LinkType.Match.MATCH_EXACT);
        } else {
            // Otherwise the named mapping from the injected Mappings supplies name and case flags,
            // so both mappings read the same links, while the match mode is derived from both.
            return mappings.getMapping(mapping.getLinkTypeName()).map(linkDefiner -> {
                LinkType.Match match = LinkType.Match.getLinkTypeMatch(mapping, linkDefiner);
                return new LinkType(linkDefiner.getName(),
                        linkDefiner.isSourceIdsCaseSensitive(),
                        linkDefiner.isTargetIdsCaseSensitive(), match);
            }).orElseThrow(() -> {
                // An unknown link type name fails at once with InvalidException naming both the
                // missing mapping and the mapping that referred to it.
                String warning = "When using links from another mapping the links must be named according to the " +
                        "mapping.  Could not find a mapping for " + mapping.getLinkTypeName() + " used in " +
                        mapping.getName();
                return new InvalidException(warning);
            });
        }
    }
}
