package org.braledex.openidm.router.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.resource.ResourcePath;

/**
 * A route such as {@code info/ping}, {@code schema/*} or {@code recon/assoc/{reconId}/entry}: literal segments,
 * {@code {var}} segments matching any one segment, and a trailing {@code *} that lets the route take sub-paths.
 */
final class RouteTemplate {

    /** The result of a match: the part of the path the route took, the rest, and the template variables. */
    record Match(RouteTemplate template, ResourcePath matched, ResourcePath remaining, Map<String, String> variables) {
    }

    private final String text;
    private final List<String> segments;
    private final boolean startsWith;
    private final int literals;

    /**
     * Creates a template.
     *
     * @param route the route, as parsed by {@code RouteParserUtil}
     * @param startsWith whether the route takes sub-paths even without a trailing {@code *}
     */
    RouteTemplate(ResourcePath route, boolean startsWith) {
        this.text = route.toString();
        final boolean wildcard = "*".equals(route.leaf());
        final List<String> list = new ArrayList<>();
        int literalCount = 0;
        for (int i = 0; i < route.size() - (wildcard ? 1 : 0); i++) {
            list.add(route.get(i));
            // Counted for specificity: recon/assoc/{reconId}/entry has 4 segments, 3 of them
            // literal.
            literalCount += isVariable(route.get(i)) ? 0 : 1;
        }
        this.segments = Collections.unmodifiableList(list);
        this.startsWith = startsWith || wildcard;
        this.literals = literalCount;
    }

    private static boolean isVariable(String segment) {
        // Needs at least one character between the braces, so {} is a literal segment.
        return segment.length() > 2 && segment.startsWith("{") && segment.endsWith("}");
    }

    /** @return the route as registered, such as {@code schema/*} */
    String text() {
        return text;
    }

    /**
     * Matches a path.
     *
     * @param path the path
     * @return the match, or {@code null} if the path is not on this route
     */
    Match match(ResourcePath path) {
        final int n = segments.size();
        // The length check comes before any get(i), so a shorter path is rejected before it is
        // indexed past its end.
        if (path.size() < n || (!startsWith && path.size() != n)) {
            return null;
        }
        final Map<String, String> variables = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            final String segment = segments.get(i);
            if (isVariable(segment)) {
                // If a variable name appears twice, the later segment's value replaces the earlier
                // one.
                variables.put(segment.substring(1, segment.length() - 1), path.get(i));
            } else if (!segment.equals(path.get(i))) {
                return null;
            }
        }
        return new Match(this, path.head(n), path.tail(n), variables);
    }

    /**
     * Compares how specific two templates are: more segments first, then more literal segments, then an exact
     * route before one that takes sub-paths.
     *
     * @return a positive number if this template is the more specific
     */
    int compareSpecificity(RouteTemplate other) {
        if (segments.size() != other.segments.size()) {
            return Integer.compare(segments.size(), other.segments.size());
        }
        if (literals != other.literals) {
            return Integer.compare(literals, other.literals);
        }
        // When both counts are equal, an exact route wins over one that takes sub-paths.
        return Boolean.compare(!startsWith, !other.startsWith);
    }

    @Override
    public String toString() {
        return text;
    }
}
