/*
 * Query-filter visitor for SQL Server that changes only how numeric comparisons on property-table
 * values are written.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.util.Pair;

class MSSSQLQueryFilterVisitor extends SQLQueryFilterVisitor {

    /**
     * The format arguments are the table alias twice, the value used for non-numbers, the
     * operator, and the placeholder. ISNUMERIC guards the cast, so a non-numeric value is never
     * converted to DECIMAL.
     */
    private static final String NUMERIC_CAST_CLAUSE = "(CASE ISNUMERIC(%s.propvalue) WHEN 1 THEN CAST(%s.propvalue AS DECIMAL(38, 16)) ELSE %s END) %s ${%s}";

    MSSSQLQueryFilterVisitor(int searchableLength, SQLBuilder builder, Function<JsonPointer, String> columnNameProvider,
                             Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
                             Function<JsonPointer, String> mainTableNameProvider,
                             Function<JsonPointer, String> mainTableAliasProvider,
                             Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider, String bindPrefix) {
        super(searchableLength, builder, columnNameProvider, columnTypeProvider, mainTableNameProvider, mainTableAliasProvider, propTableNameProvider,
                bindPrefix);
    }

    @Override
    Clause buildNumericValueClause(String propTable, String operand, String placeholder) {
        // Combines the three numeric property types with or, then joins the guarded cast
        // comparison with and. For alias "p", operator ">" and placeholder "v", the comparison
        // part reads "(CASE ISNUMERIC(p.propvalue) WHEN 1 THEN CAST(p.propvalue AS DECIMAL(38,
        // 16)) ELSE null END) > ${v}". The "null" argument makes non-numeric values compare as
        // NULL, which never tests true.
        return Clauses.clause(propTable + ".proptype = 'java.lang.Integer'")
                .or(propTable + ".proptype = 'java.lang.Double'")
                .or(propTable + ".proptype = 'java.lang.Long'")
                .and(String.format(NUMERIC_CAST_CLAUSE, propTable, propTable, "null", operand, placeholder));
    }

}
