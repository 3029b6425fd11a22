/*
 * Keeps meta data for the objects of one type inside a property of each stored object, and hands
 * out the behaviour lambdas that the object service calls at each step of an object's life.
 * Creation builds the meta value in memory only, while each lambda that takes a context and an id
 * reads the object from its repo path, changes its meta map and writes the whole object back,
 * mostly through changeMeta. That helper sends the revision it read, or one the caller gives, with
 * the update. The retrieve lambdas look only at the object handed to them and never touch the
 * repo.
 */
package org.braledex.openidm.meta.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.meta.CreateObjectMetaBehavior;
import org.braledex.openidm.meta.DeleteObjectMetaBehavior;
import org.braledex.openidm.meta.IncrementLoginCountBehavior;
import org.braledex.openidm.meta.ManagedObjectSchemaAugmentationBehavior;
import org.braledex.openidm.meta.MarkStageCompletedBehavior;
import org.braledex.openidm.meta.MetaBehavior;
import org.braledex.openidm.meta.MetaContext;
import org.braledex.openidm.meta.RetrieveCreateDateBehavior;
import org.braledex.openidm.meta.RetrieveFieldForMetaBehavior;
import org.braledex.openidm.meta.RetrieveLoginCountBehavior;
import org.braledex.openidm.meta.RetrieveStageCompletedBehavior;
import org.braledex.openidm.meta.RetrieveTermsAndConditionsAcceptedBehavior;
import org.braledex.openidm.meta.SetTermsAndConditionsAcceptedBehavior;
import org.braledex.openidm.meta.UpdateObjectMetaBehavior;
import org.braledex.openidm.meta.UpdateTermsAndConditionsAcceptedBehavior;
import org.braledex.openidm.util.ClockUtil;
import org.braledex.openidm.util.ResourceRuntimeException;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;

/**
 * The meta data of the objects of one type, kept in each object under a private property that is not returned by
 * default ({@code meta.property} of the type's configuration, {@code _meta} when not given):
 * {@code {createDate, lastChanged: {date}, loginCount, stagesCompleted: [...], termsAccepted}}. The object
 * service registers one per object type whose configuration has {@code meta}, as a {@link MetaBehavior} service
 * with the property {@code resourceCollection}.
 */
public class ObjectMetaBehavior implements MetaBehavior {

    /**
     * Keys inside the meta map; the login-count and terms keys come from the behaviour interfaces
     * instead.
     */
    private static final String CREATE_DATE = "createDate";
    private static final String LAST_CHANGED = "lastChanged";
    private static final String STAGES_COMPLETED = "stagesCompleted";

    private final ConnectionFactory connectionFactory;
    private final ResourcePath resourceCollection;
    /**
     * Name of the object property that holds the meta map, such as _meta.
     */
    private final String property;

    /**
     * Creates the behaviour of an object type.
     *
     * @param connectionFactory stores the meta data
     * @param resourceCollection the object type, such as {@code managed/user}
     * @param config the type's {@code meta} configuration
     */
    public ObjectMetaBehavior(ConnectionFactory connectionFactory, ResourcePath resourceCollection,
            JsonValue config) {
        this.connectionFactory = connectionFactory;
        this.resourceCollection = resourceCollection;
        // An absent property setting falls back to _meta, so a type's meta config may be empty.
        this.property = config.get("property").defaultTo("_meta").asString();
    }

    /**
     * ISO 8601 string taken from the UTC clock, so stamps do not depend on the server's time zone.
     */
    private static String now() {
        return ClockUtil.getNowAsISO8601String(Clock.systemUTC());
    }

    private JsonValue meta(JsonValue object) {
        return object.get(property);
    }

    /** Reads the stored object, lets the change work on its meta data, stores it and answers the meta data. */
    private JsonValue changeMeta(Context context, String id, String revision,
            java.util.function.Consumer<JsonValue> change) throws ResourceException {
        // For collection managed/user and id abc this gives repo/managed/user/abc, the raw stored
        // object rather than the managed view.
        final String repoId = "repo/" + resourceCollection.child(id);
        final ResourceResponse stored = connectionFactory.getConnection().read(context,
                Requests.newReadRequest(repoId));
        // Works on a copy so the read response's content is left as it was.
        final JsonValue object = stored.getContent().copy();
        // A missing or non-map meta value is replaced by an empty map, so the change can always
        // put into it; a non-map value is dropped.
        if (!meta(object).isMap()) {
            object.put(property, object());
        }
        change.accept(meta(object));
        // A null revision means the one just read, so the write is tied to that read.
        final ResourceResponse updated = connectionFactory.getConnection().update(context,
                Requests.newUpdateRequest(repoId, object).setRevision(revision != null ? revision
                        : stored.getRevision()));
        // Answers the meta from the content the update returned, not from the local copy.
        return meta(updated.getContent());
    }

    @Override
    public ManagedObjectSchemaAugmentationBehavior getManagedObjectSchemaAugmentationBehavior() {
        return schema -> {
            // A schema without a properties map gets one before the meta property is added.
            if (!schema.get("properties").isMap()) {
                schema.put("properties", object());
            }
            // Private and not returned by default, so plain reads of the object leave the meta
            // data out.
            schema.get("properties").put(property, object(field("type", "object"), field("title", "Meta data"),
                    field("scope", "private"), field("returnByDefault", false)));
        };
    }

    @Override
    public RetrieveFieldForMetaBehavior getRetrieveFieldForMetaBehavior() {
        // Points at the meta property so callers can ask for it explicitly when reading an object.
        return () -> Optional.of(JsonPointer.ptr(property));
    }

    @Override
    public CreateObjectMetaBehavior getCreateObjectMetaBehavior() {
        return (context, object) -> {
            // createDate goes in first; the later putAll means a createDate in the context's data
            // replaces it.
            final JsonValue meta = json(object(field(CREATE_DATE, now())));
            // what the request's meta context holds (such as the terms accepted at registration) is kept too
            context.as(MetaContext.class).map(MetaContext::getMetaData).filter(JsonValue::isMap)
                    .ifPresent(data -> meta.asMap().putAll(data.copy().asMap()));
            return Promises.newResultPromise(meta);
        };
    }

    @Override
    public UpdateObjectMetaBehavior getUpdateObjectMetaBehavior() {
        return context -> response -> {
            // Runs after the object was written and rewrites it with a fresh lastChanged under the
            // revision the response carries.
            final JsonValue object = response.getContent().copy();
            if (!meta(object).isMap()) {
                object.put(property, object());
            }
            // lastChanged is replaced whole each time and holds only the date.
            meta(object).put(LAST_CHANGED, object(field("date", now())));
            return connectionFactory.getConnection().updateAsync(context, Requests.newUpdateRequest(
                    "repo/" + resourceCollection.child(response.getId()), object)
                    .setRevision(response.getRevision()));
        };
    }

    @Override
    public DeleteObjectMetaBehavior getDeleteObjectMetaBehavior() {
        // the meta data went with the object
        return (context, deleted) -> response -> Promises.newResultPromise(response);
    }

    @Override
    public RetrieveCreateDateBehavior getRetrieveCreateDateBehavior() {
        // Empty when the meta or its createDate is missing or JSON null.
        return object -> Optional.of(meta(object).get(CREATE_DATE)).filter(JsonValue::isNotNull);
    }

    @Override
    public IncrementLoginCountBehavior getIncrementLoginCountBehavior() {
        return (context, id) -> {
            try {
                // Stored revision is used; a missing count counts as 0, so the first login stores
                // 1 and a count of 4 becomes 5. The promise holds the whole updated meta map.
                return Promises.newResultPromise(changeMeta(context, id, null, meta -> meta.put(
                        RetrieveLoginCountBehavior.LOGIN_COUNT,
                        meta.get(RetrieveLoginCountBehavior.LOGIN_COUNT).defaultTo(0).asInteger() + 1)));
            } catch (ResourceException e) {
                return Promises.newExceptionPromise(e);
            }
        };
    }

    @Override
    public RetrieveLoginCountBehavior getRetrieveLoginCountBehavior() {
        // no login counted yet is a count of 0
        return object -> Optional.of(meta(object).get(RetrieveLoginCountBehavior.LOGIN_COUNT).defaultTo(0));
    }

    @Override
    public MarkStageCompletedBehavior getStageCompletedBehavior() {
        return (context, id, stage) -> {
            try {
                // The stored meta is dropped; a repo failure is wrapped in
                // ResourceRuntimeException because this lambda cannot throw the checked exception.
                changeMeta(context, id, null, meta -> {
                    // A missing or non-list value becomes an empty list before the stage is added.
                    if (!meta.get(STAGES_COMPLETED).isList()) {
                        meta.put(STAGES_COMPLETED, new ArrayList<>());
                    }
                    // Marking the same stage twice leaves it once, for example ["verify"] stays
                    // ["verify"].
                    if (!meta.get(STAGES_COMPLETED).contains(stage)) {
                        meta.get(STAGES_COMPLETED).add(stage);
                    }
                });
            } catch (ResourceException e) {
                throw new ResourceRuntimeException(e);
            }
        };
    }

    @Override
    public RetrieveStageCompletedBehavior getRetrieveStageCompletedBehavior() {
        // False when no stage list exists yet.
        return (object, stage) -> meta(object).get(STAGES_COMPLETED).isList()
                && meta(object).get(STAGES_COMPLETED).contains(stage);
    }

    @Override
    public UpdateTermsAndConditionsAcceptedBehavior getUpdateTermsAndConditionsBehavior() {
        return (context, id, revision, fullObject, acceptedTerms) -> {
            try {
                // Uses the caller's revision when given, else the stored one, and answers the
                // accepted-terms value as stored after the update.
                return Promises.newResultPromise(changeMeta(context, id, revision, meta -> meta.put(
                        RetrieveTermsAndConditionsAcceptedBehavior.TERMS_ACCEPTED, acceptedTerms.getObject()))
                        .get(RetrieveTermsAndConditionsAcceptedBehavior.TERMS_ACCEPTED));
            } catch (ResourceException e) {
                return Promises.newExceptionPromise(e);
            }
        };
    }

    @Override
    public RetrieveTermsAndConditionsAcceptedBehavior getRetrieveTermsAndConditionsAcceptedBehavior() {
        // no terms accepted yet is a null value
        return object -> Optional.of(meta(object).get(RetrieveTermsAndConditionsAcceptedBehavior.TERMS_ACCEPTED));
    }

    @Override
    public SetTermsAndConditionsAcceptedBehavior getSetTermsAndConditionsAcceptedBehavior() {
        // Changes the given value in place; nothing is written to the repo here.
        return (object, termsAccepted) -> object.put(RetrieveTermsAndConditionsAcceptedBehavior.TERMS_ACCEPTED,
                termsAccepted.getObject());
    }
}
