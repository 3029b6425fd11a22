package org.braledex.openidm.feature;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.json.resource.Connection;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentException;

/** Reads the JSON files of a feature folder from the bundle. */
public final class BundleResourceAccessor {

    private BundleResourceAccessor() {
    }

    /**
     * Returns the JSON files under a folder of the bundle, at any depth.
     *
     * @param bundleContext the bundle's context
     * @param folder the feature folder, such as {@code request/access}
     * @return the files, sorted by name
     */
    public static List<BundleResource> getBundleResources(BundleContext bundleContext, ResourcePath folder) {
        final List<BundleResource> resources = new ArrayList<>();
        // Slashes on both sides make the name start right after the folder, and a longer folder
        // sharing the prefix never matches.
        final String root = "/" + folder + "/";
        // The search is recursive; findEntries answers null when nothing matches, which the loop
        // test covers.
        final Enumeration<URL> entries = bundleContext.getBundle().findEntries(root, "*" + FeatureHandler.JSON_FILE_TYPE, true);
        while (entries != null && entries.hasMoreElements()) {
            final URL entry = entries.nextElement();
            final String path = entry.getPath();
            // Example: root /request/access/ and path /request/access/config/schedule/x.json give
            // the name config/schedule/x.
            final String name = path.substring(path.indexOf(root) + root.length(),
                    path.length() - FeatureHandler.JSON_FILE_TYPE.length());
            try (InputStream in = entry.openStream()) {
                resources.add(new BundleResource(folder, name,
                        JsonUtil.parseStringified(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
            } catch (IOException e) {
                // An unreadable file fails the whole lookup rather than being skipped.
                throw new ComponentException("Failed to read " + path, e);
            }
        }
        // Sorted so the order does not depend on the order in which the bundle lists its entries.
        resources.sort((a, b) -> a.getName().compareTo(b.getName()));
        return resources;
    }

    /** Returns the files that are resources, leaving out the patches. */
    static List<BundleResource> resourcesOf(List<BundleResource> bundleResources) {
        return bundleResources.stream().filter(r -> !r.isPatch()).collect(Collectors.toList());
    }

    /** Reads each resource of the files and answers those that exist. */
    static Promise<List<BundleResource>, ResourceException> existingResources(Connection connection,
            Context context, List<BundleResource> bundleResources) {
        final List<Promise<BundleResource, ResourceException>> reads = new ArrayList<>();
        for (BundleResource resource : resourcesOf(bundleResources)) {
            reads.add(connection.readAsync(context, Requests.newReadRequest(resource.getResourcePath()))
                    .then(found -> resource, (ResourceException e) -> {
                        if (e.getCode() == ResourceException.NOT_FOUND) {
                            return null;
                        }
                        throw e;
                    }));
        }
        return Promises.when(reads).then(found -> found.stream().filter(r -> r != null).collect(Collectors.toList()));
    }
}
