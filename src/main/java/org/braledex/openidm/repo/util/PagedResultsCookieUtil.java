package org.braledex.openidm.repo.util;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.util.JsonUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The paged results cookie of the repository: the values of the sort keys of the first result of the next page,
 * as a JSON object keyed by sort field (such as {@code {"/_id": "u1", "/name": "a"}}), base64url-encoded. The next
 * page is the results at or after those values in sort order.
 */
public final class PagedResultsCookieUtil {

    /**
     * A configured ObjectMapper may be shared between threads, so one instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PagedResultsCookieUtil() {
    }

    /**
     * Makes the cookie of the result.
     *
     * @param row the content of the first result of the next page
     * @param sortKeys the sort keys of the query
     * @return the cookie
     */
    public static String sortKeyValuesToCookie(JsonValue row, List<SortKey> sortKeys) {
        // Insertion order keeps the fields in the query's sort order within the cookie's JSON.
        final Map<String, Object> values = new LinkedHashMap<>();
        for (SortKey sortKey : sortKeys) {
            final JsonValue value = row.get(sortKey.getField());
            // A field the row lacks is written as JSON null rather than left out. That keeps every
            // sort key in the cookie, so validatePagedResultsCookie sees the full key set.
            values.put(sortKey.getField().toString(), value == null ? null : value.getObject());
        }
        try {
            // The URL-safe alphabet without '=' padding lets the cookie travel in a query string
            // unchanged.
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MAPPER.writeValueAsString(values).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            // Writing a map of plain JSON values is not expected to fail, so a failure is reported
            // as a state error and not as a bad request.
            throw new IllegalStateException("Unable to write the paged results cookie", e);
        }
    }

    /**
     * Reads a cookie.
     *
     * @param cookie the cookie, or null
     * @return the sort key values, by sort field; an empty object for no cookie
     * @throws BadRequestException if the cookie is not one made here
     */
    public static JsonValue cookieToSortKeyValues(String cookie) throws BadRequestException {
        // No cookie means the first page.
        if (cookie == null || cookie.isEmpty()) {
            return json(object());
        }
        try {
            final JsonValue values =
                    JsonUtil.parseStringified(new String(Base64.getUrlDecoder().decode(cookie), StandardCharsets.UTF_8));
            // An array or scalar can decode as valid JSON but cannot hold values by field.
            if (!values.isMap()) {
                throw new BadRequestException("Invalid paged results cookie: " + cookie);
            }
            return values;
        } catch (RuntimeException e) {
            throw new BadRequestException("Invalid paged results cookie: " + cookie, e);
        }
    }

    /**
     * Checks that the cookie was made for the same sort keys.
     *
     * @param cookieValues the sort key values read from the cookie
     * @param sortKeys the sort keys of the query
     * @throws BadRequestException if the cookie holds values of other fields
     */
    public static void validatePagedResultsCookie(JsonValue cookieValues, List<SortKey> sortKeys)
            throws BadRequestException {
        // An absent or empty cookie always passes.
        if (cookieValues == null || cookieValues.isNull() || cookieValues.size() == 0) {
            return;
        }
        final Set<String> fields = new LinkedHashSet<>();
        sortKeys.forEach(sortKey -> fields.add(sortKey.getField().toString()));
        // Set equality ignores order. A cookie made for the same fields in another order passes. A
        // cookie with a missing or extra field fails: {"/_id", "/name"} against sort keys [/_id]
        // is rejected.
        if (!fields.equals(cookieValues.keys())) {
            throw new BadRequestException("The paged results cookie is for sort keys " + cookieValues.keys()
                    + ", not " + fields);
        }
    }
}
