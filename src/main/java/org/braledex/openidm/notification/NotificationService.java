/*
 * Handles one action on the notification route by checking the action name and its two parameters,
 * querying the target collection for the ids of the objects the filter matches, and then creating
 * one internal notification per id through the same router connection. The query finishes before
 * any create starts, so the ids are gathered in a local list first. Router failures become failed
 * promises, and a filter that cannot be used becomes a bad request.
 */
package org.braledex.openidm.notification;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.util.ClockUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The {@code notification} route: the action {@code notifyByQueryFilter} (parameters {@code _queryFilter} and
 * {@code targetResourceCollection}, content the notification) creates one {@code internal/notification} for
 * each object of the collection that the filter matches, targeting that object, and answers
 * {@code {notified: <count>}}.
 */
@Component(name = "org.braledex.openidm.notification.service", service = RequestHandler.class)
@RouterPrefix("notification")
public class NotificationService implements RequestHandler {

    private final ConnectionFactory connectionFactory;
    private final Clock clock = Clock.systemUTC();

    /**
     * The reference target picks the internal router's connection factory, so the query and the
     * creates go through the router.
     */
    @Activate
    public NotificationService(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        if (!"notifyByQueryFilter".equals(request.getAction())) {
            return new BadRequestException("Unknown action " + request.getAction()).asPromise();
        }
        final String queryFilter = request.getAdditionalParameter("_queryFilter");
        final String collection = request.getAdditionalParameter("targetResourceCollection");
        // Both parameters are needed; an empty string passes this check and is left to parsing.
        if (queryFilter == null || collection == null) {
            return new BadRequestException("notifyByQueryFilter needs _queryFilter and targetResourceCollection")
                    .asPromise();
        }
        final List<String> targetIds = new ArrayList<>();
        final ResourcePath targets = ResourcePath.valueOf(collection);
        try (Connection connection = connectionFactory.getConnection()) {
            // The query asks only for _id, and its handler just records each returned id, so the
            // list holds one id per match in the order the query yields them.
            connection.query(context, Requests.newQueryRequest(targets)
                    .setQueryFilter(QueryFilters.parse(queryFilter)).addField("_id"), target -> targetIds.add(target.getId()));
            for (String targetId : targetIds) {
                // Each create works on a fresh copy of the request content, so the target and
                // createDate set for one object never end up in the content itself. For collection
                // managed/user and id abc the target is {_ref: managed/user/abc}. The first
                // failing create ends the loop, and no count is answered.
                connection.create(context, Requests.newCreateRequest(NotificationFilter.INTERNAL_NOTIFICATION_ROUTE,
                        request.getContent().copy()
                                .put("target", object(field("_ref", targets.child(targetId).toString())))
                                .put("createDate", ClockUtil.getNowAsISO8601String(clock))));
            }
        } catch (ResourceException e) {
            return e.asPromise();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised in the block, such as from a filter that does not
            // parse, is reported as a bad request.
            return new BadRequestException("Invalid _queryFilter: " + e.getMessage(), e).asPromise();
        }
        // The count is the number of matched ids, which equals the number of notifications
        // created, because a failing create returns earlier.
        return newActionResponse(json(object(field("notified", targetIds.size())))).asPromise();
    }
}
