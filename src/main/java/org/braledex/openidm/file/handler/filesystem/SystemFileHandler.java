/*
 * Serves file reads, deletes, creates and updates from a folder on disk, mapping each request's
 * path to a file under one root folder fixed at construction. Every operation goes through the
 * same name check, which rejects names that normalize to a path outside the root or to the root
 * itself. Each success answers the file's id relative to the root, with its bytes encoded as
 * base64url. I/O failures become resource errors: a missing file is not found, an existing file on
 * create is a failed precondition, and anything else is an internal error.
 */
package org.braledex.openidm.file.handler.filesystem;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.file.handler.FileHandler;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Keeps the files in the folder that the handler configuration's {@code rootPath} names (relative to the project
 * location). A file is {@code {_id: <file name>, content: <its bytes, base64url>}}.
 */
public class SystemFileHandler implements FileHandler {

    private final Path root;

    /**
     * Creates the handler.
     *
     * @param fileHandlerConfig the handler configuration, with the {@code rootPath} folder
     */
    public SystemFileHandler(JsonValue fileHandlerConfig) {
        // The root is normalized because it is later compared by prefix with normalized file
        // paths, and a root with . or .. segments would otherwise reject every file.
        root = IdentityServer.getInstance().getProjectLocation().toPath()
                .resolve(fileHandlerConfig.get("rootPath").required().asString()).normalize();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> readFile(Context context, ReadRequest readRequest) {
        try {
            final Path file = file(readRequest.getResourcePath().toString());
            return response(file, Files.readAllBytes(file)).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (IOException e) {
            return failure(readRequest.getResourcePath().toString(), e).asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> deleteFile(Context context, DeleteRequest deleteRequest) {
        try {
            final Path file = file(deleteRequest.getResourcePath().toString());
            // The bytes are read before deleting so the response can return the removed content; a
            // missing file fails here as not found.
            final byte[] content = Files.readAllBytes(file);
            Files.delete(file);
            return response(file, content).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (IOException e) {
            return failure(deleteRequest.getResourcePath().toString(), e).asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> createFile(Context context, CreateRequest createRequest) {
        // The new file's name is the request's path with the new id appended, so path docs and id
        // a.txt give docs/a.txt.
        final String name = ResourcePath.resourcePath(createRequest.getResourcePath()).child(createRequest.getNewResourceId()).toString();
        return write(name, createRequest.getContent(), StandardOpenOption.CREATE_NEW);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> updateFile(Context context, UpdateRequest updateRequest) {
        // Without CREATE, truncation needs an existing file, so updating a missing one throws
        // NoSuchFileException and answers not found.
        return write(updateRequest.getResourcePath().toString(), updateRequest.getContent(),
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    private Promise<ResourceResponse, ResourceException> write(String name, JsonValue content,
            StandardOpenOption option) {
        try {
            final Path file = file(name);
            final byte[] bytes = decode(content);
            // Parent folders are created first so names with subfolders can be written. CREATE_NEW
            // then fails on an existing file, which becomes a precondition failure.
            Files.createDirectories(file.getParent());
            Files.write(file, bytes, option, StandardOpenOption.WRITE);
            return response(file, bytes).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (IOException e) {
            return failure(name, e).asPromise();
        }
    }

    /** The file of a name, which must stay inside the root folder. */
    private Path file(String name) throws BadRequestException {
        final Path file = root.resolve(name).normalize();
        // Resolving and then normalizing removes .. segments, so with root /p/files the name ../x
        // gives /p/x, which lies outside the root and is rejected.
        if (!file.startsWith(root) || file.equals(root)) {
            throw new BadRequestException("Invalid file name: " + name);
        }
        return file;
    }

    /** The bytes of the base64url {@code content} of a request. */
    static byte[] decode(JsonValue content) throws BadRequestException {
        try {
            // Any runtime exception from reading the field or decoding it is reported as a bad
            // request.
            return Base64.getUrlDecoder().decode(content.get("content").required().asString());
        } catch (RuntimeException e) {
            throw new BadRequestException("content must be a base64url string", e);
        }
    }

    private ResourceResponse response(Path file, byte[] content) {
        // The id is the path relative to the root with backslashes turned into slashes, so root
        // /p/files and file /p/files/a/b.txt give a/b.txt on any platform.
        final String id = root.relativize(file).toString().replace('\\', '/');
        return Responses.newResourceResponse(id, null, json(object(field(ResourceResponse.FIELD_CONTENT_ID, id),
                field("content", Base64.getUrlEncoder().encodeToString(content)))));
    }

    private static ResourceException failure(String name, IOException e) {
        if (e instanceof NoSuchFileException) {
            return new NotFoundException("File not found: " + name);
        } else if (e instanceof FileAlreadyExistsException) {
            return new PreconditionFailedException("File already exists: " + name);
        }
        return new InternalServerErrorException("Failed to access file " + name, e);
    }
}
