/*
 * Explicit-table handler for SQL Server. It replaces the inherited read statements with SQL Server
 * forms, builds query-filter SELECTs with OFFSET/FETCH paging, and uses MSSQLOrderBy for ordering.
 * renderQueryFilter builds the FROM and WHERE clauses, fixes the sort keys, and has the paginator
 * add the cookie conditions. Because SQL Server only accepts OFFSET/FETCH after an ORDER BY, the
 * method falls back to an ascending "_id" sort when the request gives none. It also writes a
 * default offset of 0 into the query parameters.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.QueryConstants;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;

/**
 * An MS SQL Server {@link ExplicitTableHandler}.
 */
public class MSSQLExplicitTableHandler extends ExplicitTableHandler {
    MSSQLExplicitTableHandler(String tableName, Map<String, Object> mapping, String dbSchemaName,
            JsonValue queriesConfig, JsonValue explicitCommands, SQLExceptionHandler sqlExceptionHandler,
            Supplier<CryptoService> cryptoServiceAccessor, MetricsCollector metricsCollector)
            throws InternalServerErrorException {
        super(tableName, mapping, dbSchemaName, queriesConfig, explicitCommands, sqlExceptionHandler,
                cryptoServiceAccessor, metricsCollector);

        // Qualifies the table with the schema only when a schema name is configured, producing
        // "schema.table"; otherwise the bare table name is used.
        String mainTable = (dbSchemaName == null ? tableName : dbSchemaName + "." + tableName);
        // Lists every mapped database column, joined with ", ", so both read statements return all
        // mapped columns.
        final String colNames = getColumnMappings().values().stream()
                .map(cm -> cm.dbColName)
                .collect(Collectors.joining(", "));

        // use lock hints for the corresponding queries
        readForUpdateQueryStr = "SELECT " + colNames + " FROM " + mainTable + " WITH(UPDLOCK) WHERE objectid = ?";

        // TOP 1 limits the read to a single row, and the object id is filled in later through the
        // ${objectid} token.
        readQueryStr = "SELECT TOP 1 " + colNames + " FROM " + mainTable + " WHERE objectid = ${objectid}";
    }

    @Override
    public SQLBuilder getPaginationSelect(JsonValue queryParams, String bindPrefix,
                                          Map<String, Object> replacementTokens) {
        // Paged selects end with OFFSET ... ROWS FETCH NEXT ... ROWS ONLY and use this handler's
        // order-by factory.
        return new MSSQLPaginationSelect(queryParams, bindPrefix, replacementTokens, usingOrderBy());
    }

    @Override
    public SQLBuilder renderQueryFilter(QueryFilter<JsonPointer> filter, String tableAlias,
            Function<JsonPointer, TableHandler> tableHandlerProvider, Function<JsonPointer, String> selectAliasProvider,
            Function<JsonPointer, String> columnNameProvider, Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, Boolean> columnIsNotNullProvider,
            Function<JsonPointer, String> mainTableNameProvider, Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider, String bindPrefix,
            Map<String, Object> replacementTokens, JsonValue queryParams) {

        // Explicitly set the default offset to be 0 when a paged results offset is not passed in
        if (queryParams.get(QueryConstants.PAGED_RESULTS_OFFSET).asInteger() == null) {
            // Writes into the caller's queryParams, so later readers of the same JsonValue also
            // see offset 0.
            queryParams.put(QueryConstants.PAGED_RESULTS_OFFSET, 0);
        }
        // The builder is set up from the same queryParams, so it sees the defaulted offset written
        // just above.
        final SQLBuilder builder = queryBuilder(queryParams, tableAlias, selectAliasProvider, bindPrefix, replacementTokens);
        builder.from(getSchemaMainTableSql(), tableAlias)
                .where(buildQueryFilterClause(builder, filter, columnNameProvider, columnTypeProvider,
                        mainTableNameProvider, mainTableAliasProvider, propTableNameProvider, bindPrefix, replacementTokens));

        final List<SortKey> querySortKeys = queryParams.get(QueryConstants.SORT_KEYS).asList(SortKey.class);
        final List<SortKey> sortKeys;
        // An empty or missing sort list is replaced by ascending "_id", because paging in SQL
        // Server needs an ORDER BY.
        if (querySortKeys == null || querySortKeys.isEmpty()) {
            sortKeys = new ArrayList<>();
            sortKeys.add(SortKey.ascendingOrder("_id"));
        } else {
            sortKeys = querySortKeys;
        }

        // Adds the ORDER BY pieces and returns a lookup from each sort field to its table column,
        // which the paginator uses next.
        Function<JsonPointer, String> orderByFieldTableColumnProvider = prepareSortKeyStatements(builder, sortKeys,
                tableHandlerProvider, columnNameProvider, columnTypeProvider, columnIsNotNullProvider,
                mainTableNameProvider, mainTableAliasProvider, propTableNameProvider, bindPrefix, replacementTokens);

        // Adds conditions that start the page after the values carried in the cookie, using the
        // columns resolved for the same sort keys.
        getPaginator().preparePaginationStatements(builder, orderByFieldTableColumnProvider, sortKeys, bindPrefix, replacementTokens, queryParams.get(QueryConstants.PAGED_RESULTS_COOKIE));

        return builder;
    }

    @Override
    public Clause buildQueryFilterClause(SQLBuilder sql, QueryFilter<JsonPointer> queryFilter,
            Function<JsonPointer, String> columnNameProvider, Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, String> mainTableNameProvider, Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider, String bindPrefix,
            Map<String, Object> replacementTokens) {
        // Turns the filter tree into a WHERE clause by visiting it with a SQLQueryFilterVisitor;
        // replacement tokens collect the bind values.
        return queryFilter.accept(
                new SQLQueryFilterVisitor(195, sql, columnNameProvider, columnTypeProvider,
                        mainTableNameProvider, mainTableAliasProvider, propTableNameProvider, bindPrefix),
                replacementTokens);
    }

    @Override
    public OrderByFactory usingOrderBy() {
        // Each OrderBy built through this factory is an MSSQLOrderBy.
        return MSSQLOrderBy::new;
    }

}
