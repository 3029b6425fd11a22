package org.braledex.openidm.workflow.activiti.impl;

import java.util.List;

import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ResourceException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.api.query.Query;

/**
 * Helpers shared by the workflow resources.
 */
public final class ActivitiUtil {

    private ActivitiUtil() {
        // static helpers only
    }

    /**
     * Turns an exception of the engine or of a request into the matching resource error: an object the
     * engine does not find gives 404, a bad argument 400, anything else 500. A resource error is kept.
     *
     * @param ex the exception
     * @return the resource error
     */
    public static ResourceException toResourceException(Exception ex) {
        // An existing resource error passes through, so a status chosen earlier, such as 404, is
        // not turned into 500.
        if (ex instanceof ResourceException) {
            return (ResourceException) ex;
        }
        if (ex instanceof FlowableObjectNotFoundException) {
            return new NotFoundException(ex.getMessage(), ex);
        }
        // The engine's argument error and a plain IllegalArgumentException both give 400; not
        // found is tested first.
        if (ex instanceof FlowableIllegalArgumentException || ex instanceof IllegalArgumentException) {
            return new BadRequestException(ex.getMessage(), ex);
        }
        // Anything else, including runtime failures, keeps its message under 500.
        return new InternalServerErrorException(ex.getMessage(), ex);
    }

    /**
     * Runs an engine query for the page the request asks for: from its offset, {@code _pageSize} results, or
     * all results when it gives no page size.
     *
     * @param query the engine query
     * @param request the query request
     * @param <T> the type of the results
     * @return the page of results
     */
    public static <T> List<T> getListPage(Query<?, T> query, QueryRequest request) {
        // A page size below 1 lists everything and ignores the offset; otherwise offset 20 and
        // page size 10 give results 20 to 29.
        return request.getPageSize() < 1
                ? query.list()
                : query.listPage(request.getPagedResultsOffset(), request.getPageSize());
    }
}
