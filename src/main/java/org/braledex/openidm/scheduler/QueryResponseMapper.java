package org.braledex.openidm.scheduler;

import java.util.List;

import org.braledex.json.resource.ResourceResponse;

/**
 * Maps a list of resources to a single resource response.
 */
@FunctionalInterface
interface QueryResponseMapper {

    /**
     * Converts a list of resources into a single resource response.
     * @param resources the list to convert.
     * @return the converted resource response.
     */
    ResourceResponse map(List<ResourceResponse> resources);

}
