/*
 * Stores files as repository objects under repo/file, forwarding each read, delete, create and
 * update through a connection obtained per call from the factory. Create and update keep only the
 * request's content field, after checking that it decodes as base64url. Delete and update pass the
 * caller's revision through unchanged.
 */
package org.braledex.openidm.file.handler.repo;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Base64;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.file.handler.FileHandler;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Keeps the files in the repository, at {@code repo/file/<file name>}: {@code {_id: <file name>, content: <its
 * bytes, base64url>}}.
 */
public class RepoFileHandler implements FileHandler {

    /**
     * Prefixed to every request path, so file a.txt lives at repo/file/a.txt.
     */
    private static final ResourcePath FILE_PATH = ResourcePath.resourcePath("repo/file");

    private final ConnectionFactory connectionFactory;

    /**
     * Creates the handler.
     *
     * @param connectionFactory the router
     */
    public RepoFileHandler(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> readFile(Context context, ReadRequest readRequest) {
        // Read responses come straight from the repository, so their content is the stored
        // base64url string.
        return connectionFactory.getConnectionAsync().thenAsync(connection -> connection.readAsync(context,
                Requests.newReadRequest(FILE_PATH.concat(readRequest.getResourcePath()))));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> deleteFile(Context context, DeleteRequest deleteRequest) {
        return connectionFactory.getConnectionAsync().thenAsync(connection -> connection.deleteAsync(context,
                Requests.newDeleteRequest(FILE_PATH.concat(deleteRequest.getResourcePath()))
                        .setRevision(deleteRequest.getRevision())));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> createFile(Context context, CreateRequest createRequest) {
        // Built before the connection is fetched; the new id from the request becomes the object
        // id under this container.
        final ResourcePath path = FILE_PATH.concat(createRequest.getResourcePathObject());
        return connectionFactory.getConnectionAsync().thenAsync(connection -> connection.createAsync(context,
                Requests.newCreateRequest(path, createRequest.getNewResourceId(),
                        file(createRequest.getContent()))));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> updateFile(Context context, UpdateRequest updateRequest) {
        // The content is checked before the update is sent, so content that does not decode fails
        // before anything reaches the repository.
        return connectionFactory.getConnectionAsync().thenAsync(connection -> connection.updateAsync(context,
                Requests.newUpdateRequest(FILE_PATH.concat(updateRequest.getResourcePath()),
                        file(updateRequest.getContent())).setRevision(updateRequest.getRevision())));
    }

    /** The stored form of a request's content: its base64url {@code content}, checked. */
    private static JsonValue file(JsonValue content) throws BadRequestException {
        final String data = content.get("content").asString();
        try {
            // Decoding only validates the string; the decoded bytes are discarded and the original
            // text is stored.
            Base64.getUrlDecoder().decode(data);
        } catch (RuntimeException e) {
            throw new BadRequestException("content must be a base64url string", e);
        }
        // Any other field of the request content is dropped, so the stored object holds only
        // content.
        return json(object(field("content", data)));
    }
}
