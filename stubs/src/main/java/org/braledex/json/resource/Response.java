// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** The answer to a request: a {@link ResourceResponse}, an {@link ActionResponse} or a {@link QueryResponse}. */
public interface Response {
}
