// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/**
 * Does something different for each kind of request; see {@link Request#accept(RequestVisitor, Object)}.
 *
 * @param <R> the type of result
 * @param <P> the type of the extra parameter
 */
public interface RequestVisitor<R, P> {

    R visitActionRequest(P p, ActionRequest request);

    R visitCreateRequest(P p, CreateRequest request);

    R visitDeleteRequest(P p, DeleteRequest request);

    R visitPatchRequest(P p, PatchRequest request);

    R visitQueryRequest(P p, QueryRequest request);

    R visitReadRequest(P p, ReadRequest request);

    R visitUpdateRequest(P p, UpdateRequest request);
}
