// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.Map;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/** A request to perform a named action on a resource or collection. */
public final class ActionRequest extends Request {

    private JsonValue content = new JsonValue(null);
    private String action;

    ActionRequest() {
    }

    ActionRequest(ActionRequest request) {
        super(request);
        this.content = request.content.copy();
        this.action = request.action;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ACTION;
    }

    @Override
    public <R, P> R accept(RequestVisitor<R, P> visitor, P p) {
        return visitor.visitActionRequest(p, this);
    }

    /** Returns the name of the action. */
    public String getAction() {
        return action;
    }

    /**
     * Sets the name of the action.
     *
     * @param action the name
     * @return this request
     */
    public ActionRequest setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * Returns the action as a constant of the given enum, matched by name, ignoring case.
     *
     * @param type the enum class
     * @param <T> the enum type
     * @return the constant
     * @throws IllegalArgumentException if no constant has that name
     */
    public <T extends Enum<T>> T getActionAsEnum(Class<T> type) {
        if (action != null) {
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(action)) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("Unknown action '" + action + "' for " + type.getSimpleName());
    }

    /** Returns the JSON content of the request. */
    public JsonValue getContent() {
        return content;
    }

    /**
     * Sets the JSON content of the request.
     *
     * @param content the content; {@code null} stands for a JSON null
     * @return this request
     */
    public ActionRequest setContent(JsonValue content) {
        this.content = content != null ? content : new JsonValue(null);
        return this;
    }

    @Override
    public ActionRequest setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public ActionRequest setResourcePath(ResourcePath path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public ActionRequest addField(JsonPointer... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public ActionRequest addField(String... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public ActionRequest setAdditionalParameter(String name, String value) throws BadRequestException {
        super.setAdditionalParameter(name, value);
        return this;
    }

    @Override
    public ActionRequest setResourceVersion(Version version) {
        super.setResourceVersion(version);
        return this;
    }

    @Override
    boolean isReservedParameter(String name) {
        return "_action".equals(name);
    }

    @Override
    void addJsonFields(Map<String, Object> json) {
        json.put("action", action);
        json.put("content", content.getObject());
    }
}
