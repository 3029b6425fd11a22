// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form fields or query parameters: names mapped to their values, in insertion order.
 */
public final class Form extends LinkedHashMap<String, List<String>> {

    private static final long serialVersionUID = 1L;

    /**
     * Adds a value to a field.
     *
     * @param name the field name
     * @param value the value ({@code null} is ignored)
     * @return this
     */
    public Form add(String name, String value) {
        if (value != null) {
            computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return this;
    }

    /**
     * Replaces the values of a field with one value.
     *
     * @param name the field name
     * @param value the value
     * @return this
     */
    public Form putSingle(String name, String value) {
        remove(name);
        return add(name, value);
    }

    /**
     * Returns the first value of a field.
     *
     * @param name the field name
     * @return the value, or {@code null}
     */
    public String getFirst(String name) {
        final List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Parses a URL-encoded string ({@code a=1&b=2}).
     *
     * @param s the string (may be {@code null})
     * @return the form
     */
    public static Form fromFormString(String s) {
        final Form form = new Form();
        if (s == null || s.isEmpty()) {
            return form;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            form.add(name, value);
        }
        return form;
    }

    /**
     * Writes the fields as a URL-encoded string.
     *
     * @return the encoded string
     */
    public String toFormString() {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : entrySet()) {
            for (String value : entry.getValue()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(entry.getKey())).append('=').append(encode(value));
            }
        }
        return sb.toString();
    }

    /**
     * Makes the request a POST whose body is these fields, URL-encoded.
     *
     * @param request the request
     */
    public void toRequestEntity(Request request) {
        request.setMethod("POST");
        request.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
        request.getEntity().setBytes(toFormString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds these fields to the query of the request URI.
     *
     * @param request the request
     */
    public void appendRequestQuery(Request request) {
        final URI uri = request.getUri();
        if (uri == null || isEmpty()) {
            return;
        }
        final String existing = uri.getRawQuery();
        final String query = existing == null || existing.isEmpty() ? toFormString() : existing + "&" + toFormString();
        final StringBuilder sb = new StringBuilder();
        if (uri.getScheme() != null) {
            sb.append(uri.getScheme()).append(':');
        }
        if (uri.getRawAuthority() != null) {
            sb.append("//").append(uri.getRawAuthority());
        }
        sb.append(uri.getRawPath() == null ? "" : uri.getRawPath()).append('?').append(query);
        if (uri.getRawFragment() != null) {
            sb.append('#').append(uri.getRawFragment());
        }
        request.setUri(URI.create(sb.toString()));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
