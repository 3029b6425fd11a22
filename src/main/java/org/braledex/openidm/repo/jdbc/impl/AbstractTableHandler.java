package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.openidm.repo.util.Clauses.col;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.repo.jdbc.ColumnMapping.Type;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.util.ResourceUtil;
import org.braledex.util.Pair;

/**
 * A default implementation of {@link TableHandler}
 *
 */
abstract class AbstractTableHandler implements TableHandler {

    /**
     * Initializes a query based on specified query parameters (ignoring non-query specific parameters).
     *
     * @param queryParams
     *            The parameters of the query to be issued.
     * @param tableAlias
     *            The table alias.
     * @param selectAliasProvider
     *            Provides the select alias for a field, or null to use the column name as alias.
     * @param bindPrefix
     *            The prefix to use for bound parameters (e.g. to use for non-colliding parameter names).
     * @param replacementTokens
     *            Replacement tokens.
     * @return A newly initialized SQLBuilder containing a pagination select, ready for specialization
     *         with the query filter.
     */
    SQLBuilder queryBuilder(JsonValue queryParams, String tableAlias,
                            Function<JsonPointer, String> selectAliasProvider,
                            String bindPrefix, Map<String, Object> replacementTokens) {
        // A count request skips the column list and pagination entirely, so no sort or paging
        // parameters apply to it.
        if (queryParams.get("requestCount").defaultTo(false).asBoolean()) {
            // Select for COUNT only
            return new ExactCountSelect("total", getIdColumn());
        }

        SQLBuilder paginationSelect = getPaginationSelect(queryParams, bindPrefix, replacementTokens);
        // Every mapped column is selected under its provider alias, falling back to the database
        // column name when the provider returns null.
        getColumnMappings().forEach((field, columnMapping) ->
                paginationSelect.addColumn(
                        col(tableAlias, columnMapping.dbColName).toSQL(),
                        Optional.ofNullable(selectAliasProvider.apply(field)).orElse(columnMapping.dbColName)));
        return paginationSelect;
    }

    /**
     * Returns the pagination select that is specific to a database dialect. The default
     * implementation is a {@link PaginationSelect}.
     *
     * @param queryParams
     *            The parameters of the query to be issued.
     * @param bindPrefix
     *            The prefix to use for bound parameters (e.g. to use for non-colliding parameter names).
     * @param replacementTokens
     *            Replacement tokens.
     * @return the pagination select that is specific to a database dialect
     */
    @Override
    public SQLBuilder getPaginationSelect(JsonValue queryParams, String bindPrefix,
                                          Map<String, Object> replacementTokens) {
        // Dialects that need a different paging form override this, as the DB2 handler does.
        return new PaginationSelect(queryParams, bindPrefix, replacementTokens, usingOrderBy());
    }

    /**
     * Modifies the query for the sort keys and get the column names for these sort keys
     *
     * @param builder
     *            {@link SQLBuilder} and query initialization
     * @param sortKeys
     *            the sort keys
     * @param tableHandlerProvider
     *            the table handler provider
     * @param columnNameProvider
     *            the column name provider
     * @param columnTypeProvider
     *            the column type provider
     * @param columnIsNotNullProvider
     *            the provider to determine whether a column is not null.
     * @param mainTableNameProvider
     *            the main property table name provider
     * @param mainTableAliasProvider
     *            the provider for the alias of the main table
     * @param propTableNameProvider
     *            the provider for the resource table name and the index in case of a property table name
     * @param bindPrefix
     *            prefix for query parameter prepared statement binding names
     * @param replacementTokens
     *            replacement tokens for query parameter values
     * @return the mapping from object property names to column names/aliases in the properties table
     */
    Function<JsonPointer, String> prepareSortKeyStatements(SQLBuilder builder, List<SortKey> sortKeys,
                                                           Function<JsonPointer, TableHandler> tableHandlerProvider,
                                                           Function<JsonPointer, String> columnNameProvider,
                                                           Function<JsonPointer, Type> columnTypeProvider,
                                                           Function<JsonPointer, Boolean> columnIsNotNullProvider,
                                                           Function<JsonPointer, String> mainTableNameProvider,
                                                           Function<JsonPointer, String> mainTableAliasProvider,
                                                           Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
                                                           String bindPrefix, Map<String, Object> replacementTokens) {
        // With no sort keys nothing is joined or ordered, and the returned lookup yields null for
        // every field.
        if (sortKeys == null || sortKeys.isEmpty()) {
            return (JsonPointer field) -> null;
        }

        final Map<JsonPointer, String> orderByFieldTableColumnReferences = new LinkedHashMap<>();

        // Setup sort key ordering and type to use, if specified
        for (int i = 0; i < sortKeys.size(); i++) {
            SortKey sortKey = sortKeys.get(i);
            JsonPointer field = sortKey.getField();
            String tableColumnReference;
            final String mainTableAlias = mainTableAliasProvider.apply(field);
            // Aliases are indexed by the sort key position, so two sort keys never share a select
            // alias or a property table alias; for the third key the alias is "s_2" and the table
            // prefix is "o2".
            final String sortColumnAlias = "s_" + i;
            final String propTableAliasPrefix = "o" + i;

            // The resource id is sorted directly on the main table id column, which is always
            // treated as not null.
            if (ResourceUtil.RESOURCE_FIELD_CONTENT_ID_POINTER.equals(field)) {
                tableColumnReference =
                        col(mainTableAlias, getIdColumn().dbColName).toSQL();
                builder.addColumn(tableColumnReference, sortColumnAlias);
                builder.orderBy(tableColumnReference, sortColumnAlias,
                        sortKey.isAscendingOrder(), true);
            } else {
                // Each property table alias is prefixed with this key's "o" index, so a table
                // joined for one sort key does not clash with the same table joined for another.
                Function<JsonPointer, Optional<Pair<String, String>>> propTableRef = (JsonPointer propField) ->
                        propTableNameProvider.apply(propField)
                                .map(propTablePair -> Pair.of(
                                        propTablePair.getFirst(),
                                        propTableAliasPrefix + propTablePair.getSecond()));
                // The field's own table handler decides how the sort column is reached, and each
                // key gets its own bind name such as "sortKey0" after the prefix.
                tableColumnReference = tableHandlerProvider.apply(field).applySortColumnReferenceToSQL(sortKey, sortColumnAlias,
                        builder, columnNameProvider,  columnTypeProvider, columnIsNotNullProvider, mainTableAlias,
                        mainTableNameProvider, propTableRef, bindPrefix + "sortKey" + i, replacementTokens);
            }
            // Insertion order is kept, so the lookup matches the sort key order; a repeated field
            // keeps only its last column reference.
            orderByFieldTableColumnReferences.put(field, tableColumnReference);
        }
        return orderByFieldTableColumnReferences::get;
    }

    @Override
    public String applySortColumnReferenceToSQL(SortKey sortKey, String sortColumnAlias,
                                                SQLBuilder builder,
                                                Function<JsonPointer, String> columnNameProvider,
                                                Function<JsonPointer, Type> columnTypeProvider,
                                                Function<JsonPointer, Boolean> columnIsNotNullProvider,
                                                String mainTableAlias,
                                                Function<JsonPointer, String> mainTableNameProvider,
                                                Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
                                                String propTokenBindName, Map<String, Object> replacementTokens) {
        String tableColumnReference;
        JsonPointer field = sortKey.getField();
        String explicitColumnName = columnNameProvider.apply(field);

        // An explicitly mapped column is ordered in place; its not-null flag comes from the
        // provider and may be null.
        if (null != explicitColumnName) {
            Boolean isNotNull = columnIsNotNullProvider.apply(field);
            tableColumnReference = col(mainTableAlias,
                    explicitColumnName).toSQL();
            builder.addColumn(tableColumnReference, sortColumnAlias);
            builder.orderBy(tableColumnReference, sortColumnAlias,
                    sortKey.isAscendingOrder(), isNotNull);
        } else {
            // A property stored in a property table is reached through a left join on the owner id
            // and the property key, so rows without that property are still returned.
            tableColumnReference = propTableNameProvider.apply(field)
                    .map(propTablePair -> {
                        String propTableName = propTablePair.getFirst();
                        String propTableAlias = propTablePair.getSecond();
                        // The join column is named after the main table plus "_id".
                        String propertyTableIdColumn =
                                mainTableNameProvider.apply(field) + "_id";
                        String tableColumnRef = col(propTableAlias, "propvalue").toSQL();
                        // The property key is bound through the replacement tokens rather than
                        // written into the SQL text.
                        replacementTokens.put(propTokenBindName, field.toString());
                        builder.addColumn(tableColumnRef, sortColumnAlias);
                        builder.leftJoin("${_dbSchema}." + propTableName, propTableAlias)
                                .on(col(propTableAlias, propertyTableIdColumn).eq(col(mainTableAlias, "id"))
                                        .and(col(propTableAlias, "propkey")
                                                .eq(propTokenBindName, replacementTokens)));
                        // Property values can be missing after the left join, so this column is
                        // never ordered as not null.
                        builder.orderBy(tableColumnRef, sortColumnAlias,
                                sortKey.isAscendingOrder(), false);
                        return tableColumnRef;
                    })
                    .orElseGet(() -> {
                        // With no column and no property table, a constant null is selected and
                        // ordered, so the select alias still exists and the ordering has no
                        // effect.
                        builder.addColumn(getEmptySelectColumn(), sortColumnAlias);
                        builder.orderBy("null", sortColumnAlias,
                                sortKey.isAscendingOrder(), true);
                        return "null";
                    });
        }
        return tableColumnReference;
    }

    /**
     * Returns the paginator for this dialect.
     *
     * @return The paginator for this dialect.
     */
    abstract Paginator getPaginator();

    /**
     * Dialects that cannot select an untyped null override this with a typed expression.
     */
    String getEmptySelectColumn() {
        return "null";
    }
}
