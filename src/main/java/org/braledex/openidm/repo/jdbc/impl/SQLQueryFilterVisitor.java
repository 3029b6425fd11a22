package org.braledex.openidm.repo.jdbc.impl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.util.AbstractSQLQueryFilterVisitor;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.query.QueryFilter;

/**
 * A query filter visitor for the JDBC repository.
 * Provides a method to convert a {@link QueryFilter} to a {@link Clause}.
 */
class SQLQueryFilterVisitor extends AbstractSQLQueryFilterVisitor<Clause, Map<String, Object>> {
    /** Used to ensure unique bind parameters are generated for each element. */
    private int objectNumber = 0;

    /** number of characters to index for string searchable columns. */
    private final int searchableLength;

    /** A lambda that provides column names when passed a json field path. */
    private final Function<JsonPointer, String> columnNameProvider;

    /** a lambda that provides column types when passed a json field path. */
    private final Function<JsonPointer, ColumnMapping.Type> columnTypeProvider;

    /** A lambda that provides a main table name when passed a json field path. */
    private final Function<JsonPointer, String> mainTableNameProvider;

    /** A lambda that provides a main table alias when passed a json field path. */
    private final Function<JsonPointer, String> mainTableAliasProvider;

    /** A lambda that provides a property table name when passed a json field path. */
    private final Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider;

    /** The prefix string used on a bind parameter. */
    private final String bindPrefix;

    /** The builder supplied on construction. */
    private final SQLBuilder builder;

    /**
     * Constructor.
     *
     * @param searchableLength The number of characters to index from the value.
     * @param builder The {@link SQLBuilder} supplied by the caller.
     * @param columnNameProvider A function that provides the column name for the provided
     * field.
     * @param columnTypeProvider A function that provides the column type for the provided
     * field.
     * @param mainTableNameProvider A function that provides the table name of the main table
     * for the provided field.
     * @param mainTableAliasProvider A function that provides the table alias for the main
     * table for the provided field.
     * @param propTableNameProvider A function that provides the name and alias of the property table
     * for the provided field.
     * @param bindPrefix The client supplied prefix to apply when generating a bind parameter.
     */
    SQLQueryFilterVisitor(final int searchableLength,
        final SQLBuilder builder,
        final Function<JsonPointer, String> columnNameProvider,
        final Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
        final Function<JsonPointer, String> mainTableNameProvider,
        final Function<JsonPointer, String> mainTableAliasProvider,
        final Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
        final String bindPrefix) {
        this.searchableLength = searchableLength;
        this.builder = builder;
        this.columnNameProvider = columnNameProvider;
        this.columnTypeProvider = columnTypeProvider;
        this.mainTableNameProvider = mainTableNameProvider;
        this.mainTableAliasProvider = mainTableAliasProvider;
        this.propTableNameProvider = propTableNameProvider;
        this.bindPrefix = bindPrefix;
    }

    /**
     * Determines if a given value is a numeric object.
     *
     * @param valueAssertion The value to interrogate.
     * @return true if the value is numeric.
     */
    @VisibleForTesting
    static boolean isNumeric(final Object valueAssertion) {
        return valueAssertion instanceof Integer
                || valueAssertion instanceof Long
                || valueAssertion instanceof Float
                || valueAssertion instanceof Double;
    }

    /**
     * Determines if a given value is a boolean object.
     *
     * @param valueAssertion The value to interrogate.
     * @return {@code true} if the value is a boolean.
     */
    @VisibleForTesting
    static boolean isBoolean(final Object valueAssertion) {
        return valueAssertion instanceof Boolean;
    }

    /**
     * Prepare the value ready for use in a prepared statement clause.
     * @param value The {@link Object} value to clean.
     * @param searchableLength The length of the field to search.
     * @return A cleaned version of the object.
     */
    @VisibleForTesting
    static Object trimValue(final Object value, final int searchableLength) {
        // Numbers and booleans keep their type so they can bind as typed values. Every other
        // value, such as a string, becomes its toString form truncated, so a null value would fail
        // here.
        if (isNumeric(value) || isBoolean(value)) {
            return value;
        }
        // With a searchable length of 3, "abcdef" becomes "abc" and "ab" stays "ab".
        return StringHelper.left(value.toString(), searchableLength);
    }

    /**
     * Creates a clause for property based numerical fields.
     *
     * @param propTable The table name that we are selecting data from.
     * @param operand The operation to perform, for example '==' or 'contains'.
     * @param value The bind parameter name of the value, used to build the query.
     * @return The clause used for numeric value checks on property tables.
     */
    @VisibleForTesting
    Clause buildNumericValueClause(final String propTable, final String operand,
        final String value) {
        // Only rows with a numeric property type are cast to DECIMAL(65, 16) for the comparison.
        return Clauses.clause(propTable + ".proptype = 'java.lang.Integer'").or(
                propTable + ".proptype = 'java.lang.Double'").or(
                propTable + ".proptype = 'java.lang.Long'"
        ).and("CAST(" + propTable + ".propvalue AS DECIMAL(65, 16)) " + operand + " ${" + value + "}");
    }

    /**
     * Creates a JDBC clause for property based boolean fields.
     *
     * @param propTable The table name that we are selecting data from.
     * @param operand The operation to perform, for example '==' or 'contains'.
     * @param value The bind parameter name of the value, used to build the query.
     * @return The clause to use in the query.
     */
    @VisibleForTesting
    Clause buildBooleanValueClause(final String propTable, final String operand,
        final String value) {
        return Clauses.clause(propTable + ".propvalue IS NOT NULL").and(propTable + ".propvalue "
            + operand + Clauses.bind(value).toSQL());
    }

    /**
     * Creates a JDBC clause for property based string fields.
     *
     * @param propTable The table name that we are selecting data from.
     * @param operand The operation to perform, for example '==' or 'contains'.
     * @param value The bind parameter name of the value, used to build the query.
     * @return The clause to use in the query.
     */
    @VisibleForTesting
    Clause buildStringValueClause(final String propTable, final String operand,
        final String value) {
        return Clauses.clause(propTable + ".propvalue " + operand + " ${" + value + "}");
    }

    /**
     * A non-array value assertion.
     * Builds the clause using relative fields.
     * Extracts the prepared statement parameters using generic names, to avoid redundancy in bind parameters.
     * Also creates an internal statement key that points to the original field.
     */
    @Override
    public Clause visitValueAssertion(final Map<String, Object> objects, final String operand,
                                      final JsonPointer field, final Object valueAssertion) {
        // The counter is incremented before any name is built, so every value assertion in one
        // filter tree gets its own suffix, such as v1, v2 and k2. Without this, two conditions on
        // the same map would overwrite each other's bind values.
        objectNumber++;
        // Value must be preparedstatement safe.
        final String value = bindPrefix + "v" + objectNumber;
        // try main table
        final String mappedColumnName = columnNameProvider.apply(field);
        // A field mapped to a main table column is compared directly on that column. Any other
        // field has to be looked up through a property table subquery.
        if (null != mappedColumnName) {
            // When the column has a known type, the bind carries that type. Without a type the
            // value is bound untyped.
            final Clause bindClause = (Clause) Optional.ofNullable(columnTypeProvider.apply(field))
                .map(type -> Clauses.bind(type.getBindType(), value, objects))
                .orElse(Clauses.bind(value));
            // The value is stored under the generated bind name. The placeholder in the clause
            // refers to this entry, so the name and the map entry must match.
            objects.put(value, valueAssertion);
            // Main tables use columns to store data.
            final String mappedColumnRef = Clauses.col(mainTableAliasProvider.apply(field), mappedColumnName).toSQL();
            final Clause assertionClause = Clauses.clause(mappedColumnRef + " " + operand + bindClause.toSQL());
            // For a boolean assertion the comparison is guarded with IS NOT NULL, so rows with a
            // null column never take part in the boolean comparison. Every other assertion uses
            // the plain comparison.
            return Optional.ofNullable(valueAssertion)
                .filter(assertion -> isBoolean(valueAssertion))
                .map(type -> Clauses.clause(mappedColumnRef  + " IS NOT NULL").and(assertionClause))
                .orElse(assertionClause);
        } else {
            // The property table provider is called again below for the name and the alias. It
            // must therefore return the same result for the same field on every call.
            if (propTableNameProvider.apply(field).isPresent()) {
                final String key = bindPrefix + "k" + objectNumber;
                // Resolve the property table name and alias.
                final String propTable = "${_dbSchema}."
                    + propTableNameProvider.apply(field).get().getFirst();
                // The counter is appended to the alias, such as alias3. This keeps several
                // property subqueries in one statement from sharing a table alias.
                final String propTableAlias =
                    propTableNameProvider.apply(field).get().getSecond() + objectNumber;
                // Bind the property key.
                objects.put(key, field.toString());
                // Bind the value to compare against.
                objects.put(value, valueAssertion);

                final Clause valueClause;
                // The comparison is chosen by the Java type of the asserted value, not by the
                // stored type. A numeric value is compared only against rows whose proptype is
                // numeric.
                if (isNumeric(valueAssertion)) {
                    // Properties table has a proptype column.
                    // This allows us to filter based on data type eg: "java.lang.Integer" etc.
                    valueClause = buildNumericValueClause(propTableAlias, operand, value);
                } else if (isBoolean(valueAssertion)) {
                    valueClause = buildBooleanValueClause(propTableAlias, operand, value);
                } else {
                    // Default to a string comparison.
                    valueClause = buildStringValueClause(propTableAlias, operand, value);
                }

                // Build the in clause subquery select statement.
                final SQLBuilder subQuery = buildPropInSelect(propTable, propTableAlias,
                    mainTableNameProvider.apply(field) + "_id",
                    key, objects)
                    // Add additional AND clause, here we do the actual comparison on the value.
                    .andWhere(valueClause);
                // Add the subquery to the main query.
                return Clauses.col(mainTableAliasProvider.apply(field), "id").in(subQuery);
            } else {
                // For non-existent fields return a always false condition.
                return Clauses.clause("1 <> 1");
            }
        }
    }

    /**
     * For an "and" filter, simply accept the filter with each sub-filter.
     *
     * @param parameters parameter value
     * @param subfilters sub filters.
     * @return a clause for a logical AND comparison.
     */
    @Override
    public Clause visitAndFilter(final Map<String, Object> parameters,
                                 final List<QueryFilter<JsonPointer>> subfilters) {
        // The sub-filters share one parameter map and this visitor's counter, so every sub-clause
        // gets bind names that differ from its siblings.
        return Clauses.and(subfilters.stream()
            .map(filter -> filter.accept(this, parameters))
            .collect(Collectors.toList()));
    }

    /**
     * For an "or" filter, simply accept the filter with each sub-filter.
     *
     * @param parameters parameter value
     * @param subfilters sub filters.
     * @return a clause for a logical OR comparison.
     */
    @Override
    public Clause visitOrFilter(final Map<String, Object> parameters,
                                final List<QueryFilter<JsonPointer>> subfilters) {
        return Clauses.or(subfilters.stream()
            .map(filter -> filter.accept(this, parameters))
            .collect(Collectors.toList()));
    }

    /**
     * For a "present" filter, construct a clause for "(field is not null)".
     *
     * @param objects A map of bind variables and values.
     * @param field The field to filter on.
     * @return a clause for an IS NOT NULL comparison
     */
    @Override
    public Clause visitPresentFilter(final Map<String, Object> objects, final JsonPointer field) {
        // try main table
        if (columnNameProvider.apply(field) != null) {
            // No bind counter is used here, because a column presence test binds no value.
            return Clauses.clause(Clauses.col(mainTableAliasProvider.apply(field), columnNameProvider.apply(field)).toSQL()
                + " IS NOT NULL");
        } else {
            if (propTableNameProvider.apply(field).isPresent()) {
                // A presence test binds only the property key. It still takes a fresh number so
                // that its key and alias do not collide with other conditions.
                objectNumber++;
                final String key = bindPrefix + "k" + objectNumber;
                // Resolve the property table name and alias.
                final String propTable = "${_dbSchema}."
                    + propTableNameProvider.apply(field).get().getFirst();
                final String propTableAlias =
                    propTableNameProvider.apply(field).get().getSecond() + objectNumber;
                // Bind the property key.
                objects.put(key, field.toString());
                // Build the in clause subquery select statement.
                final SQLBuilder subQuery = buildPropInSelect(propTable, propTableAlias,
                    mainTableNameProvider.apply(field) + "_id",
                    key, objects);
                // Add the subquery to the main query.
                return Clauses.col(mainTableAliasProvider.apply(field), "id").in(subQuery);
            } else {
                // When a field maps to neither a column nor a property table, no row can match, so
                // an always false condition is returned.
                return Clauses.clause("1 <> 1");
            }
        }
    }

    @Override
    public Clause visitBooleanLiteralFilter(final Map<String, Object> parameters,
                                            final boolean value) {
        // Literal true and false filters become tautology and contradiction conditions, so they
        // can be combined with AND, OR and NOT like any other clause.
        return Clauses.clause((value) ? "1 = 1" : "1 <> 1");
    }

    @Override
    public Clause visitNotFilter(final Map<String, Object> parameters,
                                 final QueryFilter<JsonPointer> subFilter) {
        // The negation wraps whatever the sub-filter builds. Negating an unknown field's 1 <> 1
        // therefore matches every row.
        return Clauses.not(subFilter.accept(this, parameters));
    }

    /**
     * {@inheritDoc}
     * <br>
     * This ensures that the value is trimmed to the searchable length.
     *
     * @see #trimValue
     */
    @Override
    public Clause visitContainsFilter(final Map<String, Object> parameters, final JsonPointer field,
        final Object valueAssertion) {
        // Strings are cut to the searchable length before comparison. A longer search value would
        // otherwise never match the stored, truncated value. Numbers and booleans pass through
        // unchanged.
        return super.visitContainsFilter(parameters, field, trimValue(valueAssertion, searchableLength));
    }

    /**
     * {@inheritDoc}
     * <br>
     * This ensures that the value is trimmed to the searchable length.
     *
     * @see #trimValue
     */
    @Override
    public Clause visitEqualsFilter(final Map<String, Object> parameters, final JsonPointer field,
        final Object valueAssertion) {
        return super.visitEqualsFilter(parameters, field, trimValue(valueAssertion, searchableLength));
    }

    /**
     * {@inheritDoc}
     * <br>
     * This ensures that the value is trimmed to the searchable length.
     *
     * @see #trimValue
     */
    @Override
    public Clause visitStartsWithFilter(final Map<String, Object> parameters,
                                        final JsonPointer field, final Object valueAssertion) {
        return super.visitStartsWithFilter(parameters, field, trimValue(valueAssertion, searchableLength));
    }

    /**
     * For an "in" filter, construct a clause matching any of the values of the given json array.
     *
     * @param parameters A map of bind variables and values.
     * @param field The field to interrogate.
     * @param json The json array string.
     * @return The constructed query.
     */
    @Override
    public Clause visitInFilter(final Map<String, Object> parameters, final JsonPointer field,
        final String json) {
        objectNumber++;
        // A single bind name holds the whole list, such as prefix_in_4, and the property key
        // derives from it as prefix_in_4_k.
        final String listBind = bindPrefix + "_in_" + objectNumber;

        try {
            // The JSON array is parsed as strings and joined with commas, so ["a","b"] is bound as
            // "a,b". Any element that is not a string makes asList fail.
            final String jsonArrayAsQuotedList = JsonUtil.parseStringified(json).asList(String.class).stream().collect(
                Collectors.joining(","));
            parameters.put(listBind, jsonArrayAsQuotedList);
        } catch (JsonException jsonException) {
            // A malformed array is reported as an invalid argument before any clause is built.
            throw new IllegalArgumentException("Unable to parse json array to process IN clause.",
                jsonException);
        }
        // try main table
        if (columnNameProvider.apply(field) != null) {
            return Clauses.in(Clauses.col(mainTableAliasProvider.apply(field), columnNameProvider.apply(field)),
                // Param is parameterized so it is prepared-statement safe.
                listBind);
        } else {
            if (propTableNameProvider.apply(field).isPresent()) {
                // Resolve the property table name and alias.
                final String propTable = "${_dbSchema}."
                    + propTableNameProvider.apply(field).get().getFirst();
                final String propTableAlias =
                    propTableNameProvider.apply(field).get().getSecond() + objectNumber;
                final String key = listBind + "_k";
                // Bind the property key.
                parameters.put(key, field.toString());
                // Build the in clause subquery select statement.
                final SQLBuilder subQuery = buildPropInSelect(propTable, propTableAlias,
                    mainTableNameProvider.apply(field) + "_id",
                    key, parameters)
                    // Add additional AND clause, here we do the actual comparison on the value.
                    .andWhere(Clauses.in(Clauses.col(propTableAlias, "propvalue"),
                        // Param is parameterized so it is prepared-statement safe.
                        listBind));
                // Add the subquery to the main query.
                return Clauses.col(mainTableAliasProvider.apply(field), "id").in(subQuery);
            } else {
                return Clauses.clause("1 <> 1");
            }
        }
    }

    /**
     * Build a standard select query for properties.
     *
     * @param propTable The table the clause must apply to.
     * @param propTableAlias The table alias to use for the property table.
     * @param propTableObjectIdColumn The table id. Each property table references the object they compare by id.
     * This value will typically be the main table name ending in "_id".
     * @param propKey The bind parameter name of the property key.
     * @param objects The dynamic JDBC parameter map.
     * @return The SQL statement so that data can be appended to it.
     */
    SQLBuilder buildPropInSelect(
        final String propTable, final String propTableAlias,
        final String propTableObjectIdColumn,
        final String propKey,
        final Map<String, Object> objects) {
        // The group by makes each object id appear at most once, even when several property rows
        // match.
        return new SelectBuilder(OrderByFactory.NO_NULL_HANDLING_ORDER_BY_FACTORY)
            // Select only the: main_table_name_id from property_table_name alias
            .addColumn(Clauses.col(propTableAlias, propTableObjectIdColumn).toSQL(), propTableObjectIdColumn)
            .from(propTable, propTableAlias)
            .where(Clauses.col(propTableAlias, "propkey").eq(propKey, objects))
            .addGroupBy(Clauses.col(propTableAlias, propTableObjectIdColumn).toSQL());
    }
}
