package org.braledex.openidm.sync;

/**
 * Service to create the LinkType
 */
public interface LinkTypeService {

    /**
     * Constructs a new LinkType
     *
     * @param mapping the mapping that is constructing the LinkType
     * @return a new LinkType
     */
    LinkType newLinkType(final ObjectMapping mapping);
}
