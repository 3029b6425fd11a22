/*
 * Contract that FileService forwards each validated request to; implementations are loaded by
 * class name, receive the caller's context and request, and report their result or failure through
 * the returned promise, which FileService passes back to the caller.
 */
package org.braledex.openidm.file.handler;

import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A handler for requests operating on files.
 */
public interface FileHandler {

    Promise<ResourceResponse, ResourceException> readFile(Context context, ReadRequest readRequest);

    Promise<ResourceResponse, ResourceException> deleteFile(Context context, DeleteRequest deleteRequest);

    Promise<ResourceResponse, ResourceException> createFile(Context context, CreateRequest createRequest);

    Promise<ResourceResponse, ResourceException> updateFile(Context context, UpdateRequest updateRequest);

}
