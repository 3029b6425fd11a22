package org.braledex.openidm.repo.jdbc.impl.query;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.repo.QueryConstants;
import org.braledex.openidm.repo.util.BindType;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.util.query.QueryFilter;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * The configured queries and commands of one table, and the resolution of statements with tokens.
 * <p>
 * Configuration: {@code queries} and {@code commands} are objects of id to SQL text. The text may hold
 * <ul>
 * <li>configuration tokens, replaced in the text: {@code ${_dbSchema}} (the schema; when there is none,
 * {@code ${_dbSchema}.} disappears), {@code ${_mainTable}} (also {@code ${_table}}) and {@code ${_propTable}};</li>
 * <li>bind tokens, whose values come from the request parameters: {@code ${name}}, {@code ${int:name}},
 * {@code ${long:name}}, {@code ${number:name}}, {@code ${bool:name}} and {@code ${list:name}} (a list, or a string
 * of comma-separated values, expanded to one placeholder per value). Besides the request's own parameters there
 * are {@code _resource} (the collection, such as {@code managed/user}), {@code _resourceTypeId} (its object type id,
 * for generic tables), {@code _pageSize} and {@code _pagedResultsOffset}.</li>
 * </ul>
 */
public class TableQueries {

    /** The parameter holding the query id. */
    public static final String QUERY_ID = "_queryId";
    /** The parameter holding the query filter. */
    public static final String QUERY_FILTER = "_queryFilter";
    /** The parameter holding the command id. */
    public static final String COMMAND_ID = "commandId";
    /** The parameter holding the collection. */
    public static final String RESOURCE = "_resource";
    /** The parameter holding the collection's object type id. */
    public static final String RESOURCE_TYPE_ID = "_resourceTypeId";

    private final String dbSchemaName;
    private final String mainTableName;
    private final String propTableName;
    private final Map<String, QueryInfo> queries;
    private final Map<String, QueryInfo> commands;

    /**
     * Creates the queries of a table.
     *
     * @param dbSchemaName the schema, or null
     * @param mainTableName the main table
     * @param propTableName the property table, or null
     * @param queriesConfig the configured queries (id to SQL), or null
     * @param commandsConfig the configured commands (id to SQL), or null
     */
    public TableQueries(String dbSchemaName, String mainTableName, String propTableName, JsonValue queriesConfig,
            JsonValue commandsConfig) {
        this.dbSchemaName = dbSchemaName;
        this.mainTableName = mainTableName;
        this.propTableName = propTableName;
        // Configuration tokens are replaced once here, so the stored text already holds the schema
        // and table names.
        this.queries = readStatements(queriesConfig);
        this.commands = readStatements(commandsConfig);
    }

    private Map<String, QueryInfo> readStatements(JsonValue config) {
        final Map<String, QueryInfo> statements = new LinkedHashMap<>();
        // A missing or non-object configuration gives no statements.
        if (config != null && config.isMap()) {
            for (String id : config.keys()) {
                statements.put(id, QueryInfo.of(resolveConfigTokens(config.get(id).asString())));
            }
        }
        return Collections.unmodifiableMap(statements);
    }

    /**
     * Replaces the configuration tokens of the text.
     *
     * @param sql the text
     * @return the text without configuration tokens
     */
    public String resolveConfigTokens(String sql) {
        String resolved = sql;
        // "${_dbSchema}." is removed before "${_dbSchema}", so "${_dbSchema}.t" becomes "t" rather
        // than ".t".
        if (dbSchemaName == null || dbSchemaName.isEmpty()) {
            resolved = resolved.replace("${_dbSchema}.", "").replace("${_dbSchema}", "");
        } else {
            resolved = resolved.replace("${_dbSchema}", dbSchemaName);
        }
        if (mainTableName != null) {
            resolved = resolved.replace("${_mainTable}", mainTableName).replace("${_table}", mainTableName);
        }
        // Without a property table, ${_propTable} stays in the text.
        if (propTableName != null) {
            resolved = resolved.replace("${_propTable}", propTableName);
        }
        return resolved;
    }

    /**
     * Adds the parameters every query may use: the collection, its object type id, and paging values when the
     * request set none (no limit, no offset).
     *
     * @param type the collection
     * @param typeId its object type id, or null
     * @param params the parameters
     */
    public void setDefaultParamsFromParamMap(String type, Long typeId, Map<String, Object> params) {
        params.put(RESOURCE, type);
        params.put(RESOURCE_TYPE_ID, typeId);
        final Object pageSize = params.get(QueryConstants.PAGE_SIZE);
        // Only a Number counts. A page size given as the string "10", or as 0, becomes
        // Integer.MAX_VALUE.
        if (!(pageSize instanceof Number) || ((Number) pageSize).intValue() <= 0) {
            params.put(QueryConstants.PAGE_SIZE, Integer.MAX_VALUE);
        }
        final Object offset = params.get(QueryConstants.PAGED_RESULTS_OFFSET);
        // A missing, non-numeric or negative offset becomes 0.
        if (!(offset instanceof Number) || ((Number) offset).intValue() < 0) {
            params.put(QueryConstants.PAGED_RESULTS_OFFSET, 0);
        }
    }

    /**
     * Returns the query filter of the parameters.
     *
     * @param params the parameters
     * @return the filter, or null if there is none
     * @throws IllegalArgumentException if the filter is a string that does not parse
     */
    @SuppressWarnings("unchecked")
    public QueryFilter<JsonPointer> getQueryFilterFromParamMap(Map<String, Object> params) {
        final Object filter = params.get(QUERY_FILTER);
        // A filter that is already parsed, or absent, is returned as is; anything else is parsed
        // from its text.
        if (filter == null || filter instanceof QueryFilter) {
            return (QueryFilter<JsonPointer>) filter;
        }
        return QueryFilters.parse(filter.toString());
    }

    /**
     * Returns the SQL text of the configured query named by the parameter {@code _queryId}.
     *
     * @param params the parameters
     * @return the text, with tokens, or null if there is no such query
     */
    public String getRawQueryIdFromParamMap(Map<String, Object> params) {
        final Object queryId = params.get(QUERY_ID);
        final QueryInfo info = queryId == null ? null : queries.get(queryId.toString());
        return info == null ? null : info.getRawQuery();
    }

    /**
     * Tells whether a query of that id is configured.
     *
     * @param queryId the query id
     * @return whether it exists
     */
    public boolean queryIdExists(String queryId) {
        return queryId != null && queries.containsKey(queryId);
    }

    /**
     * Returns a configured query.
     *
     * @param queryId the query id
     * @return the query
     * @throws BadRequestException if there is no such query
     */
    public QueryInfo getQueryInfo(String queryId) throws BadRequestException {
        final QueryInfo info = queryId == null ? null : queries.get(queryId);
        if (info == null) {
            throw new BadRequestException("The passed query identifier " + queryId
                    + " does not match any configured queries on the JDBC repository service.");
        }
        return info;
    }

    /**
     * Returns a configured command.
     *
     * @param commandId the command id
     * @return the command
     * @throws BadRequestException if there is no such command
     */
    public QueryInfo getCommandInfo(String commandId) throws BadRequestException {
        final QueryInfo info = commandId == null ? null : commands.get(commandId);
        if (info == null) {
            throw new BadRequestException("The passed command identifier " + commandId
                    + " does not match any configured commands on the JDBC repository service.");
        }
        return info;
    }

    /**
     * Prepares a statement with tokens and binds the values of its bind tokens, taken by name from the binds.
     *
     * @param queryInfo the statement
     * @param connection the connection
     * @param binds the values, by bind name
     * @return the prepared statement, to be closed by the caller
     * @throws SQLException if the database fails
     * @throws ResourceException a {@link BadRequestException} if a token has no value
     */
    public PreparedStatement resolveQuery(QueryInfo queryInfo, Connection connection, Map<String, Object> binds)
            throws SQLException, ResourceException {
        final List<BindType> types = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        String sql = queryInfo.getParameterizedQuery();
        for (String token : queryInfo.getTokenNames()) {
            // "int:_pageSize" gives type INT and name "_pageSize". A token with no colon, or a
            // leading colon, is a string token under its whole text.
            final int colon = token.indexOf(':');
            final BindType type = colon > 0 ? BindType.fromPrefix(token.substring(0, colon)) : BindType.STRING;
            // When the prefix gives STRING, the name is the whole token, colon included.
            final String name = colon > 0 && type != BindType.STRING ? token.substring(colon + 1) : token;
            // Only the key must be present; a null value binds SQL NULL.
            if (!binds.containsKey(name)) {
                throw new BadRequestException("Missing entry in params passed to query for token " + name);
            }
            final Object value = unwrap(binds.get(name));
            if (type == BindType.LIST) {
                final List<Object> elements = asList(value);
                // An empty list renders as NULL, so "IN (${list:ids})" becomes "IN (NULL)", which
                // is valid and matches no row.
                final String placeholders = elements.isEmpty()
                        ? "NULL" : String.join(", ", Collections.nCopies(elements.size(), "?"));
                final String listToken = "${" + token + "}";
                // Non-list tokens are already placeholders, and tokens are taken in order of
                // appearance. The first remaining occurrence is therefore this token's.
                final int at = sql.indexOf(listToken);
                sql = sql.substring(0, at) + placeholders + sql.substring(at + listToken.length());
                for (Object element : elements) {
                    // List elements go through the default binding whatever their type: integral
                    // numbers as long, strings as text.
                    types.add(BindType.STRING);
                    values.add(element);
                }
            } else {
                types.add(type);
                values.add(value);
            }
        }
        // The statement is closed if a bind fails, e.g. on a NumberFormatException from a
        // non-numeric int, so it does not leak. Otherwise the caller owns it.
        final PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.size(); i++) {
                setParameter(statement, i + 1, types.get(i), values.get(i));
            }
        } catch (SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
        return statement;
    }

    private static Object unwrap(Object value) {
        // JsonValue wrappers are bound by the object they hold.
        return value instanceof JsonValue ? ((JsonValue) value).getObject() : value;
    }

    private static List<Object> asList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            final List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(element -> list.add(unwrap(element)));
            return list;
        }
        if (value instanceof Object[]) {
            // A fixed-size view backed by the array, not a copy.
            return Arrays.asList((Object[]) value);
        }
        final String text = value.toString();
        // The split does not trim and drops trailing empty strings: "a, b," gives "a" and " b". An
        // empty string gives no values.
        return text.isEmpty() ? Collections.emptyList() : new ArrayList<>(Arrays.asList((Object[]) text.split(",")));
    }

    /**
     * Sets one parameter, converting the value to the bind type.
     */
    static void setParameter(PreparedStatement statement, int index, BindType type, Object value)
            throws SQLException {
        switch (type) {
        case INT:
            if (value == null) {
                statement.setNull(index, Types.INTEGER);
            } else {
                // Strings are trimmed and parsed. Numbers are narrowed by intValue: 2.9 binds 2,
                // and a long beyond int range wraps.
                statement.setInt(index, value instanceof Number
                        ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
            }
            break;
        case LONG:
            if (value == null) {
                statement.setNull(index, Types.BIGINT);
            } else {
                statement.setLong(index, value instanceof Number
                        ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
            }
            break;
        case NUMBER:
            if (value == null) {
                statement.setNull(index, Types.DECIMAL);
            } else {
                // Built from the text, so a Double 0.1 binds exactly 0.1 rather than its binary
                // expansion.
                statement.setBigDecimal(index, new BigDecimal(value.toString().trim()));
            }
            break;
        case BOOL:
            if (value == null) {
                statement.setNull(index, Types.BOOLEAN);
            } else {
                // Any text but "true", in any case, binds false.
                statement.setBoolean(index, value instanceof Boolean
                        ? (Boolean) value : Boolean.parseBoolean(value.toString().trim()));
            }
            break;
        default:
            setDefaultParameter(statement, index, value);
        }
    }

    private static void setDefaultParameter(PreparedStatement statement, int index, Object value)
            throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else if (value instanceof String) {
            statement.setString(index, (String) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            // Integral values of every width bind as long.
            statement.setLong(index, ((Number) value).longValue());
        } else if (value instanceof Number) {
            // Built from toString, so a Double NaN or Infinity throws NumberFormatException.
            statement.setBigDecimal(index, new BigDecimal(value.toString()));
        } else if (value instanceof Map || value instanceof List) {
            try {
                // Maps and lists are stored as their JSON text.
                statement.setString(index, JsonUtil.writeValueAsString(new JsonValue(value)));
            } catch (JsonProcessingException e) {
                throw new SQLException("Unable to write the value of parameter " + index + " as JSON", e);
            }
        } else {
            // Booleans are bound as the text "true"/"false", the form in which property values are kept.
            statement.setString(index, value.toString());
        }
    }
}
