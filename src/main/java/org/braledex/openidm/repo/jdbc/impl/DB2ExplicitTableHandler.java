/*
 * Adapts the explicit (column-mapped) table handler to DB2 by overriding four points: the
 * pagination select, filter rendering, the filter visitor and the empty sort column.
 * renderQueryFilter drives the query build: it ensures an offset, gets a select from queryBuilder
 * (which calls the getPaginationSelect override here), adds FROM and WHERE, installs sort keys,
 * then hands everything to the dialect paginator. Sort columns must be prepared before pagination,
 * because the paginator reads the field-to-column provider they produce. The caller's queryParams
 * and replacementTokens are both changed in place along the way.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.QueryConstants;
import org.braledex.openidm.repo.jdbc.ColumnMapping.Type;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;

/**
 * Explicit Table Handler customized for DB2.
 */
public class DB2ExplicitTableHandler extends ExplicitTableHandler {
    /**
     * Builds a new explicit table handler using the supplied mapping configuration, json configuration and schema
     * name.
     *
     * @param tableName      the name of the table to use
     * @param mapping        the mapped columns to use (json field name to column name/type)
     * @param dbSchemaName   the db schema name
     * @param queriesConfig  configuration for the various queries to use
     * @param commandsConfig configuration for the various statement commands to use
     * @param sqlExceptionHandler on error
     * @param cryptoServiceAccessor to encrypt / decrypt as needed
     * @param metricsCollector for tracking command execution time
     */
    DB2ExplicitTableHandler(String tableName, Map<String, Object> mapping,
                            String dbSchemaName, JsonValue queriesConfig, JsonValue commandsConfig,
                            SQLExceptionHandler sqlExceptionHandler,
                            Supplier<CryptoService> cryptoServiceAccessor, MetricsCollector metricsCollector)
            throws InternalServerErrorException {
        // All arguments go to ExplicitTableHandler unchanged, and any InternalServerErrorException
        // it raises while reading the mapping or configuration passes through.
        super(tableName, mapping, dbSchemaName, queriesConfig, commandsConfig, sqlExceptionHandler,
                cryptoServiceAccessor, metricsCollector);
    }

    /**
     * queryBuilder calls this only when requestCount is false; a count request gets an
     * ExactCountSelect instead.
     */
    @Override
    public SQLBuilder getPaginationSelect(JsonValue queryParams, String bindPrefix,
                                          Map<String, Object> replacementTokens) {
        // The isIdColumn method reference lets the shared Oracle/DB2 select tell whether a column
        // is the id column.
        return new OracleAndDB2PaginationSelect(queryParams, bindPrefix, replacementTokens,
                usingOrderBy(), this::isIdColumn);
    }

    @Override
    public SQLBuilder renderQueryFilter(QueryFilter<JsonPointer> filter,
                                        String tableAlias,
                                        Function<JsonPointer, TableHandler> tableHandlerProvider,
                                        Function<JsonPointer, String> selectAliasProvider,
                                        Function<JsonPointer, String> columnNameProvider,
                                        Function<JsonPointer, Type> columnTypeProvider,
                                        Function<JsonPointer, Boolean> columnIsNotNullProvider,
                                        Function<JsonPointer, String> mainTableNameProvider,
                                        Function<JsonPointer, String> mainTableAliasProvider,
                                        Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
                                        String bindPrefix, Map<String, Object> replacementTokens,
                                        JsonValue queryParams) {
        // We must have a paged results offset
        if (queryParams.get(QueryConstants.PAGED_RESULTS_OFFSET).asInteger() == null) {
            // The write lands in the caller's queryParams, so queryBuilder, the pagination select
            // and anything that reads the params after this call all see offset 0.
            queryParams.put(QueryConstants.PAGED_RESULTS_OFFSET, 0);
        }
        // Adds one select column per column mapping, aliased by selectAliasProvider or by the
        // column name when it returns null.
        SQLBuilder builder = queryBuilder(queryParams, tableAlias, selectAliasProvider, bindPrefix,
                replacementTokens);
        // buildQueryFilterClause is the override below, so the WHERE clause comes from the DB2
        // visitor.
        builder.from(getSchemaMainTableSql(), tableAlias)
                .where(buildQueryFilterClause(builder, filter, columnNameProvider, columnTypeProvider,
                        mainTableNameProvider, mainTableAliasProvider, propTableNameProvider, bindPrefix,
                        replacementTokens));

        // Manage sort keys
        final List<SortKey> sortKeys;
        final List<SortKey> querySortKeys = queryParams.get(QueryConstants.SORT_KEYS).asList(SortKey.class);
        // A missing and an empty SORT_KEYS value are handled the same way.
        if (querySortKeys != null && !querySortKeys.isEmpty()) {
            sortKeys = querySortKeys;
        } else {
            // A new list is built rather than writing into the caller's parameters.
            sortKeys = new ArrayList<>();
            // With no requested sort, results are ordered ascending by _id, so the ORDER BY and
            // the paginator always get at least one key.
            sortKeys.add(SortKey.ascendingOrder("_id"));
        }

        // Each key i gets select alias s_i and a bind name of bindPrefix plus "sortKey" plus i;
        // for two keys that gives s_0 and s_1. The returned function maps each sort field to its
        // column reference, or to "null" when the field has no column or property table.
        final Function<JsonPointer, String> orderByFieldTableColumnProvider =
                prepareSortKeyStatements(builder, sortKeys,
                        tableHandlerProvider, columnNameProvider, columnTypeProvider,
                        columnIsNotNullProvider, mainTableNameProvider, mainTableAliasProvider,
                        propTableNameProvider, bindPrefix, replacementTokens);

        // Uses the column references from the previous step and the paged-results cookie, which
        // may be absent, so it must run after prepareSortKeyStatements.
        getPaginator().preparePaginationStatements(builder, orderByFieldTableColumnProvider, sortKeys, bindPrefix,
                        replacementTokens, queryParams.get(QueryConstants.PAGED_RESULTS_COOKIE));
        return builder;
    }

    @Override
    public Clause buildQueryFilterClause(SQLBuilder sql, QueryFilter<JsonPointer> queryFilter,
                                         Function<JsonPointer, String> columnNameProvider,
                                         Function<JsonPointer, Type> columnTypeProvider,
                                         Function<JsonPointer, String> mainTableNameProvider,
                                         Function<JsonPointer, String> mainTableAliasProvider,
                                         Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
                                         String bindPrefix, Map<String, Object> replacementTokens) {
        // A new visitor is built for each call, sized by SEARCHABLE_LENGTH and bound to this
        // builder and bindPrefix; replacementTokens collects the bound values as the filter is
        // walked.
        return queryFilter.accept(
                new DB2SQLQueryFilterVisitor(SEARCHABLE_LENGTH, sql, columnNameProvider, columnTypeProvider,
                        mainTableNameProvider, mainTableAliasProvider,
                        propTableNameProvider, bindPrefix), replacementTokens);
    }

    @Override
    String getEmptySelectColumn() {
        // Used as the select column for a sort field with neither an explicit column nor a
        // property table. It yields a VARCHAR(1)-typed NULL, while the ORDER BY for that key still
        // uses the bare literal null.
        return "CAST(NULL as VARCHAR(1))";
    }
}
