package org.braledex.openidm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and replaces the tokens of a query string. A token is written {@code ${name}}, or {@code ${type:name}}
 * with a type prefix such as {@code int} or {@code list}.
 */
public final class TokenHandler {

    /**
     * Group 1 is everything up to the first closing brace; ${} does not match, and "${a${b}}"
     * yields the token "a${b".
     */
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)}");

    private TokenHandler() {
    }

    /**
     * Returns the tokens of the string in the order they appear, repeats included. Each entry is the text between
     * {@code ${} and {@code }}, so a typed token keeps its prefix: {@code "a = ${x} AND b IN (${list:y})"} gives
     * {@code [x, list:y]}.
     *
     * @param queryString the string
     * @return the tokens
     */
    public static List<String> extractTokens(String queryString) {
        final List<String> tokens = new ArrayList<>();
        final Matcher matcher = TOKEN.matcher(queryString);
        while (matcher.find()) {
            // Group 1 excludes the braces but keeps any type prefix.
            tokens.add(matcher.group(1));
        }
        return tokens;
    }

    /**
     * Replaces every token by the replacement (such as {@code ?}), except the tokens whose type prefix is one of
     * {@code keptTypes}: those stay as they are, to be expanded later when their value, for example a list of
     * unknown length, is known.
     *
     * @param queryString the string
     * @param replacement the text that replaces a token
     * @param keptTypes type prefixes of the tokens to keep
     * @return the string with its tokens replaced
     */
    public static String replaceTokens(String queryString, String replacement, String... keptTypes) {
        final List<String> kept = Arrays.asList(keptTypes);
        final Matcher matcher = TOKEN.matcher(queryString);
        final StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            final String token = matcher.group(1);
            final int colon = token.indexOf(':');
            // Only the text before the first colon counts as the prefix, and a leading colon means
            // there is none: "${list:a:b}" has prefix list, while "${:x}" is always replaced.
            final boolean keep = colon > 0 && kept.contains(token.substring(0, colon));
            // quoteReplacement keeps $ and backslash literal in both the replacement and a kept
            // token; a kept token is written back whole, braces included.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(keep ? matcher.group() : replacement));
        }
        // Copies the text after the last token; a string without tokens comes back unchanged.
        matcher.appendTail(sb);
        return sb.toString();
    }
}
