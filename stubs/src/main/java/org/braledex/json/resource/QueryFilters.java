// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilter;

/**
 * Parses and writes query filters in the CREST syntax:
 * <pre>
 * filter     := or
 * or         := and ('or' and)*
 * and        := not ('and' not)*
 * not        := ('!' | 'not') primary | primary
 * primary    := '(' filter ')' | 'true' | 'false' | pointer 'pr' | pointer op value | pointer '[' filter ']'
 * op         := 'eq' | 'co' | 'sw' | 'gt' | 'ge' | 'lt' | 'le' | any other word (an extended match)
 * value      := '"' JSON string '"' | number | 'true' | 'false' | 'null'
 * </pre>
 * Keywords are case-insensitive; fields are JSON pointers (the leading "/" is optional).
 */
public final class QueryFilters {

    private QueryFilters() {
    }

    /**
     * Parses the filter.
     *
     * @throws IllegalArgumentException when the string is not a valid filter
     */
    public static QueryFilter<JsonPointer> parse(String filter) {
        if (filter == null) {
            throw new IllegalArgumentException("The query filter is null");
        }
        Parser parser = new Parser(filter);
        QueryFilter<JsonPointer> result = parser.parseOr();
        if (parser.peek() != null) {
            throw parser.error("unexpected '" + parser.peek().text + "'");
        }
        return result;
    }

    private static final class Token {
        final String text;
        final boolean quoted;
        final int position;

        Token(String text, boolean quoted, int position) {
            this.text = text;
            this.quoted = quoted;
            this.position = position;
        }

        boolean is(String keyword) {
            return !quoted && text.equalsIgnoreCase(keyword);
        }
    }

    private static final class Parser {
        private final String input;
        private final List<Token> tokens = new ArrayList<>();
        private int next;

        Parser(String input) {
            this.input = input;
            tokenize();
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Invalid query filter '" + input + "': " + message);
        }

        private void tokenize() {
            int i = 0;
            int n = input.length();
            while (i < n) {
                char c = input.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == '[' || c == ']') {
                    tokens.add(new Token(String.valueOf(c), false, i));
                    i++;
                } else if (c == '!') {
                    tokens.add(new Token("!", false, i));
                    i++;
                } else if (c == '"') {
                    int start = i;
                    StringBuilder sb = new StringBuilder();
                    i++;
                    boolean closed = false;
                    while (i < n) {
                        char d = input.charAt(i++);
                        if (d == '"') {
                            closed = true;
                            break;
                        }
                        if (d == '\\') {
                            if (i >= n) {
                                break;
                            }
                            char e = input.charAt(i++);
                            switch (e) {
                            case '"':
                            case '\\':
                            case '/':
                                sb.append(e);
                                break;
                            case 'b':
                                sb.append('\b');
                                break;
                            case 'f':
                                sb.append('\f');
                                break;
                            case 'n':
                                sb.append('\n');
                                break;
                            case 'r':
                                sb.append('\r');
                                break;
                            case 't':
                                sb.append('\t');
                                break;
                            case 'u':
                                if (i + 4 > n) {
                                    throw error("bad unicode escape");
                                }
                                try {
                                    sb.append((char) Integer.parseInt(input.substring(i, i + 4), 16));
                                } catch (NumberFormatException ex) {
                                    throw error("bad unicode escape");
                                }
                                i += 4;
                                break;
                            default:
                                throw error("bad escape '\\" + e + "'");
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    if (!closed) {
                        throw error("unterminated string");
                    }
                    tokens.add(new Token(sb.toString(), true, start));
                } else {
                    int start = i;
                    while (i < n) {
                        char d = input.charAt(i);
                        if (Character.isWhitespace(d) || d == '(' || d == ')' || d == '[' || d == ']' || d == '"') {
                            break;
                        }
                        i++;
                    }
                    tokens.add(new Token(input.substring(start, i), false, start));
                }
            }
        }

        Token peek() {
            return next < tokens.size() ? tokens.get(next) : null;
        }

        private Token take(String expected) {
            Token t = peek();
            if (t == null) {
                throw error("expected " + expected + " at the end");
            }
            next++;
            return t;
        }

        QueryFilter<JsonPointer> parseOr() {
            List<QueryFilter<JsonPointer>> filters = new ArrayList<>();
            filters.add(parseAnd());
            while (peek() != null && peek().is("or")) {
                next++;
                filters.add(parseAnd());
            }
            return filters.size() == 1 ? filters.get(0) : QueryFilter.or(filters);
        }

        private QueryFilter<JsonPointer> parseAnd() {
            List<QueryFilter<JsonPointer>> filters = new ArrayList<>();
            filters.add(parseNot());
            while (peek() != null && peek().is("and")) {
                next++;
                filters.add(parseNot());
            }
            return filters.size() == 1 ? filters.get(0) : QueryFilter.and(filters);
        }

        private QueryFilter<JsonPointer> parseNot() {
            Token t = peek();
            if (t != null && (t.is("!") || (t.is("not") && isNotOperator()))) {
                next++;
                return QueryFilter.not(parsePrimary());
            }
            return parsePrimary();
        }

        /** "not" is the negation unless a standard operator follows it, making it a field name ("not eq 1"). */
        private boolean isNotOperator() {
            Token following = next + 1 < tokens.size() ? tokens.get(next + 1) : null;
            if (following == null || following.quoted) {
                return false;
            }
            for (String op : new String[] {"eq", "co", "sw", "gt", "ge", "lt", "le", "pr", "["}) {
                if (following.is(op)) {
                    return false;
                }
            }
            return true;
        }

        private QueryFilter<JsonPointer> parsePrimary() {
            Token t = take("a filter");
            if (t.is("(")) {
                QueryFilter<JsonPointer> inner = parseOr();
                expect(")");
                return inner;
            }
            if (t.quoted || t.is(")") || t.is("[") || t.is("]") || t.is("!")) {
                throw error("unexpected '" + t.text + "' at position " + t.position);
            }
            Token following = peek();
            if (t.is("true") && !startsComparison(following)) {
                return QueryFilter.alwaysTrue();
            }
            if (t.is("false") && !startsComparison(following)) {
                return QueryFilter.alwaysFalse();
            }
            JsonPointer field = new JsonPointer(t.text);
            Token op = take("an operator after '" + t.text + "'");
            if (op.is("[")) {
                QueryFilter<JsonPointer> inner = parseOr();
                expect("]");
                return QueryFilter.complex(field, inner);
            }
            if (op.quoted || op.is("(") || op.is(")") || op.is("]") || op.is("!")) {
                throw error("expected an operator at position " + op.position);
            }
            String name = op.text.toLowerCase();
            if (name.equals("pr")) {
                return QueryFilter.present(field);
            }
            Object value = parseValue(take("a value after '" + op.text + "'"));
            switch (name) {
            case "eq":
                return QueryFilter.equalTo(field, value);
            case "co":
                return QueryFilter.contains(field, value);
            case "sw":
                return QueryFilter.startsWith(field, value);
            case "gt":
                return QueryFilter.greaterThan(field, value);
            case "ge":
                return QueryFilter.greaterThanOrEqualTo(field, value);
            case "lt":
                return QueryFilter.lessThan(field, value);
            case "le":
                return QueryFilter.lessThanOrEqualTo(field, value);
            default:
                return QueryFilter.extendedMatch(field, op.text, value);
            }
        }

        /** True when the token after "true"/"false" makes it a field name rather than a literal. */
        private boolean startsComparison(Token following) {
            return following != null && !following.quoted && !following.is(")") && !following.is("]")
                    && !following.is("and") && !following.is("or");
        }

        private void expect(String text) {
            Token t = take("'" + text + "'");
            if (!t.is(text)) {
                throw error("expected '" + text + "' at position " + t.position + ", found '" + t.text + "'");
            }
        }

        private Object parseValue(Token t) {
            if (t.quoted) {
                return t.text;
            }
            if (t.is("true")) {
                return Boolean.TRUE;
            }
            if (t.is("false")) {
                return Boolean.FALSE;
            }
            if (t.is("null")) {
                return null;
            }
            String s = t.text;
            try {
                if (s.matches("-?\\d+")) {
                    long l = Long.parseLong(s);
                    return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                }
                if (s.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
                    return Double.valueOf(s);
                }
            } catch (NumberFormatException e) {
                throw error("bad number '" + s + "'");
            }
            throw error("expected a value at position " + t.position + ", found '" + s + "'");
        }
    }
}
