package org.braledex.openidm.repo.jdbc.impl.query;

import java.util.Collections;
import java.util.List;

import org.braledex.openidm.util.TokenHandler;

/**
 * A statement with tokens: its text as written, its text with each token but the {@code list} ones replaced by a
 * placeholder {@code ?}, and its tokens in order of appearance (repeats included, with their type prefix, such as
 * {@code int:_pageSize}).
 */
public final class QueryInfo {

    private final String rawQuery;
    private final String parameterizedQuery;
    private final List<String> tokenNames;

    /**
     * Creates the description.
     *
     * @param rawQuery the text as written
     * @param parameterizedQuery the text with placeholders
     * @param tokenNames the tokens in order
     */
    public QueryInfo(String rawQuery, String parameterizedQuery, List<String> tokenNames) {
        this.rawQuery = rawQuery;
        this.parameterizedQuery = parameterizedQuery;
        // A read-only view. The list passed in is not copied, so later changes to it show through.
        this.tokenNames = Collections.unmodifiableList(tokenNames);
    }

    /**
     * Describes a statement with tokens.
     *
     * @param rawQuery the text, with tokens
     * @return the description
     */
    public static QueryInfo of(String rawQuery) {
        // List tokens stay in the parameterized text as ${list:name}, because their placeholders
        // depend on the number of values known at bind time. They still count among the tokens, so
        // bind order holds.
        return new QueryInfo(rawQuery, TokenHandler.replaceTokens(rawQuery, "?", "list"),
                TokenHandler.extractTokens(rawQuery));
    }

    /**
     * Returns the text as written.
     *
     * @return the raw text
     */
    public String getRawQuery() {
        return rawQuery;
    }

    /**
     * Returns the text with placeholders.
     *
     * @return the parameterized text
     */
    public String getParameterizedQuery() {
        return parameterizedQuery;
    }

    /**
     * Returns the tokens in order of appearance.
     *
     * @return the token names
     */
    public List<String> getTokenNames() {
        return tokenNames;
    }
}
