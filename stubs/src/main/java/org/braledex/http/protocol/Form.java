// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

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

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
