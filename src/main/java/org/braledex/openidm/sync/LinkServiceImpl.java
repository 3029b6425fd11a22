/*
 * Reads and writes link records under repo/link, returning each outcome as a Link whose status
 * records how it was obtained. Create, update and delete each get an async connection from the
 * injected factory and send one request. The response content then becomes a CREATED, UPDATED or
 * DELETED link, and failures are wrapped in SynchronizationException. Lookups build a filter on
 * link type, qualifier and at most one id field, and linkQuery gathers every page of matches.
 * getLink then turns zero, one or several hits into an absent link, a present link or an error.
 */
package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.resource.Requests.newCreateRequest;
import static org.braledex.json.resource.Requests.newDeleteRequest;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.Requests.newUpdateRequest;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code LinkService} implementation without caching
 */
@ServiceDescription("Service providing support for linking objects during synchronization")
@ServiceVendor("BraleDex AS.")
@Component(
        name = LinkServiceImpl.PID,
        reference =
                @Reference(
                        name = "ref_LinkService_RepoService",
                        service = RouteService.class,
                        target = "(openidm.router.prefix=repo/*)")
)
public class LinkServiceImpl implements LinkService {

    /**
     * Configuration PID string
     */
    static final String PID = "org.braledex.openidm.sync.link";

    private static final Logger logger = LoggerFactory.getLogger(LinkServiceImpl.class);

    /**
     * Records asked for per page when linkQuery pages through repo/link; it bounds one request,
     * not the total, since every page is gathered.
     */
    private static final int PAGE_SIZE = 2000;

    /**
     * Every request in this class targets this collection, with a generated or given link id as
     * the resource id.
     */
    static final ResourcePath REPO_LINK = ResourcePath.resourcePath("repo/link");
    /**
     * Field pointers used in query filters; firstId and secondId hold the source and target ids in
     * an order chosen by LinkType.useReverse.
     */
    static final JsonPointer LINK_QUALIFIER_PTR = JsonPointer.ptr("linkQualifier");
    static final JsonPointer LINK_TYPE_PTR = JsonPointer.ptr("linkType");
    static final JsonPointer LINK_FIRST_ID_PTR = JsonPointer.ptr("firstId");
    static final JsonPointer LINK_SECOND_ID_PTR = JsonPointer.ptr("secondId");

    /**
     * Shared by all calls: each write obtains its own async connection from it, and linkQuery uses
     * its paged query directly.
     */
    private final IDMConnectionFactory connectionFactory;

    @Activate
    public LinkServiceImpl(@Reference final IDMConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Promise<Link, SynchronizationException> create(final Context context, final Link link, final LinkType linkType) {
        // The new record gets a random UUID as its id and the link's JSON as content; the content
        // returned by the repository, not the input link, is turned into the CREATED link.
        return connectionFactory.getConnectionAsync()
            .thenAsync(connection -> connection.createAsync(context,
                    newCreateRequest(REPO_LINK, UUID.randomUUID().toString(), link.toJsonValue())))
            .thenAsync(resource -> newResultPromise(createdLink(resource.getContent(), linkType)),
                re -> {
                    // Catches failures both in getting a connection and in the create, logs them
                    // at debug level and passes the cause on inside a SynchronizationException.
                    logger.debug("Failed to create link", re);
                    return newExceptionPromise(new SynchronizationException(re));
                });
    }

    @Override
    public Promise<Link, SynchronizationException> delete(final Context context, final String id, final String rev,
                                                          final LinkType linkType) {
        // The caller's rev is sent as the request revision, and the DELETED link is built from the
        // content the delete response returns.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.deleteAsync(context,
                        newDeleteRequest(REPO_LINK, id).setRevision(rev)))
                .thenAsync(resource -> newResultPromise(deletedLink(resource.getContent(), linkType)),
                re -> {
                    logger.warn("Failed to delete link", re);
                    return newExceptionPromise(new SynchronizationException(re));
                });
    }

    @Override
    public Promise<Link, SynchronizationException> update(final Context context, final Link link, final LinkType linkType) {
        // The link supplies both the id to update and the revision sent with it; its JSON is the
        // new content, and the response content becomes the UPDATED link.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.updateAsync(context,
                        newUpdateRequest(REPO_LINK, link.getId(),
                                link.toJsonValue()).setRevision(link.getRev())))
                .thenAsync(resource -> newResultPromise(updatedLink(resource.getContent(), linkType)),
                re -> {
                    // Logged at warn level like delete; here the wrapped cause is thrown from the
                    // handler rather than returned as an exception promise.
                    logger.warn("Failed to update link", re);
                    throw new SynchronizationException(re);
                });
    }

    @Override
    public Promise<Link, SynchronizationException> getLinkForSource(final Context context, final LinkType linkType,
                                                                    final String linkQualifier,
                                                                    final String sourceId) {
        // The source id is normalized by the link type, then matched against firstId, or against
        // secondId when useReverse is true; a reversed link type therefore finds its source in
        // secondId.
        return linkType.useReverse() ? getLinkFromSecond(context, linkType, linkQualifier,
                linkType.normalizeSourceId(sourceId))
                : getLinkFromFirst(context, linkType, linkQualifier, linkType.normalizeSourceId(sourceId));
    }

    @Override
    public Promise<Link, SynchronizationException> getLinkForTarget(final Context context, final LinkType linkType,
                                                                    final String linkQualifier,
                                                                    final String targetId) {
        // Mirror of getLinkForSource: the normalized target id goes to secondId normally and to
        // firstId when useReverse is true, so for one link type source and target never use the
        // same field.
        return linkType.useReverse() ? getLinkFromFirst(context, linkType, linkQualifier,
                linkType.normalizeTargetId(targetId)) :
                getLinkFromSecond(context, linkType, linkQualifier, linkType.normalizeTargetId(targetId));
    }

    private Promise<Link, SynchronizationException> getLinkFromFirst(final Context context, final LinkType linkType,
                                                                     final String linkQualifier, final String id) {
        // All three conditions must hold: same link type name, same qualifier, and firstId equal
        // to the id, which the caller has already normalized.
        QueryFilter<JsonPointer> query = QueryFilter.and(
                QueryFilter.equalTo(LINK_TYPE_PTR, linkType.getName()),
                QueryFilter.equalTo(LINK_QUALIFIER_PTR, linkQualifier),
                QueryFilter.equalTo(LINK_FIRST_ID_PTR, id));
        return getLink(context, query, linkType, linkQualifier);
    }

    private Promise<Link, SynchronizationException> getLinkFromSecond(final Context context, final LinkType linkType,
                                                                      final String linkQualifier,
                                                                      final String id) {
        // Same filter as getLinkFromFirst except that the id is compared with secondId.
        QueryFilter<JsonPointer> query = QueryFilter.and(
                QueryFilter.equalTo(LINK_TYPE_PTR, linkType.getName()),
                QueryFilter.equalTo(LINK_QUALIFIER_PTR, linkQualifier),
                QueryFilter.equalTo(LINK_SECOND_ID_PTR, id));
        return getLink(context, query, linkType, linkQualifier);
    }

    private Promise<Link, SynchronizationException> getLink(final Context context,
                                                            final QueryFilter<JsonPointer> query,
                                                            final LinkType linkType, final String linkQualifier) {
        // Waits until every page is collected before deciding, so the count below covers all
        // matches, not one page.
        return linkQuery(context, query)
                .thenAsync(results -> {
                    // Exactly one match yields a PRESENT link built from that record.
                    if (results.size() == 1) {
                        return newResultPromise(presentLink(results.get(0), linkType));
                    }
                    // Several links for one type, qualifier and id are treated as an error instead
                    // of picking one.
                    if (results.size() > 1) {
                        return newExceptionPromise(new SynchronizationException("More than one link found"));
                    }
                    // No match yields an ABSENT link that carries only the qualifier and type.
                    return newResultPromise(absentLink(linkQualifier, linkType));
                });
    }

    @Override
    public Promise<Map<String, Link>, SynchronizationException> getMappingLinksForQualifier(final Context context,
                                                                                            final LinkType linkType,
                                                                                            final String linkQualifier) {
        // Only type and qualifier are filtered, so every link of this link type and qualifier is
        // fetched, over as many pages as needed.
        QueryFilter<JsonPointer> query = QueryFilter.and(
                QueryFilter.equalTo(LINK_TYPE_PTR, linkType.getName()),
                QueryFilter.equalTo(LINK_QUALIFIER_PTR, linkQualifier));
        // Results are keyed by each link's source id; Collectors.toMap throws
        // IllegalStateException if two links share a source id.
        return linkQuery(context, query)
                .then(queryResults ->
                    queryResults.stream()
                        .map(entry -> presentLink(entry, linkType))
                        .collect(Collectors.toMap(Link::getSourceId, Function.identity()))
                );

    }

    private Promise<JsonValue, SynchronizationException> linkQuery(final Context context,
                                                                   final QueryFilter<JsonPointer> query) {

        // Accumulator captured by the page handler below; each linkQuery call gets its own array,
        // and it is handed on only after the paged query completes.
        JsonValue queryResults = json(array());

        QueryRequest queryRequest = newQueryRequest(REPO_LINK)
                .setQueryFilter(query)
                .setPageSize(PAGE_SIZE);

        // The handler appends the content of each result it receives and returns true for every
        // one.
        return connectionFactory.pagedQueryAsync(context, queryRequest,
                result -> {
                    queryResults.add(result.getContent());
                    return true;
                })
                .thenCatchAsync(re -> newExceptionPromise(
                        new SynchronizationException("Link query failed", re)))
                .then(response -> queryResults);

    }

    /**
     * Converts a JSON representation of a {@link Link} into an object representation.
     *
     * @param jsonValue {@link Link}
     * @param linkType  {@link LinkType}
     * @return {@link Link}
     */
    private Link presentLink(final JsonValue jsonValue, final LinkType linkType) {
        return Link.fromJsonValue(jsonValue, linkType, LinkStatus.PRESENT);
    }

    /**
     * Creates a new {@code LinkStatus.ABSENT} {@link Link}.
     *
     * @param linkQualifier the {@link Link} qualifier
     * @param linkType      {@link LinkType}
     * @return {@link Link}
     */
    private Link absentLink(final String linkQualifier, final LinkType linkType) {
        // Built with no repository call; the placeholder id, revision, source and target come from
        // the LinkAccessImpl constants.
        return new Link(linkType, LinkStatus.ABSENT, LinkAccessImpl.NULL_ID, LinkAccessImpl.NULL_REV,
                LinkAccessImpl.NULL_SOURCE_ID, LinkAccessImpl.NULL_TARGET_ID, linkQualifier);
    }

    /**
     * Creates a new {@code LinkStatus.DELETED} {@link Link}.
     *
     * @param jsonValue deleted link
     * @param linkType  {@link LinkType}
     * @return {@code LinkStatus.DELETED} {@link Link}
     */
    private Link deletedLink(final JsonValue jsonValue, final LinkType linkType) {
        // Status DELETED is not a present status, unlike CREATED and UPDATED.
        return Link.fromJsonValue(jsonValue, linkType, LinkStatus.DELETED);
    }

    /**
     * Creates a new {@code LinkStatus.CREATED} {@link Link}.
     *
     * @param jsonValue created link
     * @param linkType  {@link LinkType}
     * @return {@code LinkStatus.CREATED} {@link Link}
     */
    private Link createdLink(final JsonValue jsonValue, final LinkType linkType) {
        return Link.fromJsonValue(jsonValue, linkType, LinkStatus.CREATED);
    }

    /**
     * Creates a new {@code LinkStatus.UPDATED} {@link Link}.
     *
     * @param jsonValue updated link
     * @param linkType  {@link LinkType}
     * @return {@code LinkStatus.UPDATED} {@link Link}
     */
    private Link updatedLink(final JsonValue jsonValue, final LinkType linkType) {
        return Link.fromJsonValue(jsonValue, linkType, LinkStatus.UPDATED);
    }

}
