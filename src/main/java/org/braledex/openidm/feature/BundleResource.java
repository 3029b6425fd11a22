package org.braledex.openidm.feature;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;

/**
 * A JSON file a feature ships in its bundle folder: {@code <folder>/config/schedule/x.json} is the resource
 * {@code config/schedule/x} that the feature creates; {@code <folder>/patch_managed.json} and
 * {@code <folder>/patch_repo.ds.json} are patches of {@code config/managed} and {@code config/repo.ds}.
 */
public final class BundleResource {

    private static final String PATCH_PREFIX = "patch_";

    private final ResourcePath folder;
    private final String name;
    private final JsonValue content;

    BundleResource(ResourcePath folder, String name, JsonValue content) {
        this.folder = folder;
        this.name = name;
        this.content = content;
    }

    /** Returns the feature folder the file sits in. */
    ResourcePath getFolder() {
        return folder;
    }

    /** Returns whether the file is a patch of an existing configuration rather than a resource. */
    boolean isPatch() {
        // Only the start of the whole relative name is checked, so patch_x in a subfolder is not a
        // patch.
        return name.startsWith(PATCH_PREFIX);
    }

    /** Returns the file's name within the folder, without {@code .json}. */
    String getName() {
        return name;
    }

    /** Returns the path of the resource the file holds. */
    ResourcePath getResourcePath() {
        // The name doubles as the path, so config/schedule/x becomes config/schedule/x. Patch
        // files are applied to their fixed targets, not through this path.
        return ResourcePath.resourcePath(name);
    }

    /** Returns the file's JSON content. */
    JsonValue getContent() {
        return content;
    }
}
