package org.braledex.openidm.audit;

import static org.braledex.json.resource.Requests.copyOfCreateRequest;
import static org.braledex.json.resource.Requests.copyOfQueryRequest;

import java.time.Instant;

import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The audit log in its plainest form: each event created under {@code audit/<topic>} is kept in the repository
 * at {@code repo/audit/<topic>}, and can be read and queried back. Events are never changed or deleted.
 */
@Component(name = "org.braledex.openidm.audit", service = RequestHandler.class)
@RouterPrefix("audit/*")
public class AuditService implements RequestHandler {

    /**
     * Base of every forwarded path: a request path of access becomes repo/audit/access.
     */
    private static final ResourcePath REPO_AUDIT = ResourcePath.resourcePath("repo/audit");

    private final ConnectionFactory connectionFactory;

    /**
     * The reference targets the internal router component, so the rewritten requests are sent
     * through that router.
     */
    @Activate
    public AuditService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                        ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // The path is relative to audit/, so size 1 means exactly a topic. Both audit itself (size
        // 0) and audit/access/x (size 2) are refused with 400.
        if (request.getResourcePathObject().size() != 1) {
            return new BadRequestException("Audit events are created under audit/<topic>").asPromise();
        }
        // Builds the stored request from the incoming create, with its path replaced by
        // repo/audit/<topic>.
        final CreateRequest stored = copyOfCreateRequest(request)
                .setResourcePath(REPO_AUDIT.concat(request.getResourcePathObject()));
        // A timestamp the event already carries is kept. Only an absent one is set, to the current
        // instant in the ISO-8601 UTC form that Instant.toString gives.
        if (!stored.getContent().isDefined("timestamp")) {
            stored.getContent().put("timestamp", Instant.now().toString());
        }
        // The repository's answer or failure is returned as this create's result.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.createAsync(context, stored));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // A fresh read request is built with only the mapped path, so no other field of the
        // incoming read is passed on.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context,
                        Requests.newReadRequest(REPO_AUDIT.concat(request.getResourcePathObject()))));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // Unlike create, query takes any path depth, including the empty path, which queries
        // repo/audit itself.
        final QueryRequest stored = copyOfQueryRequest(request)
                .setResourcePath(REPO_AUDIT.concat(request.getResourcePathObject()));
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, stored, handler));
    }
}
