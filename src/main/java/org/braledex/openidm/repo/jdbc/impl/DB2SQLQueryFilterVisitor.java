/*
 * Renders query filters for DB2 with the shared SQL visitor, replacing only how a numeric
 * comparison against a property-table value is written.
 */
package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.openidm.repo.util.Clauses.clause;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.repo.jdbc.ColumnMapping.Type;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.util.Pair;

class DB2SQLQueryFilterVisitor extends SQLQueryFilterVisitor {
    DB2SQLQueryFilterVisitor(final int searchableLength,
                             final SQLBuilder sql,
                             final Function<JsonPointer, String> columnNameProvider,
                             final Function<JsonPointer, Type> columnTypeProvider,
                             final Function<JsonPointer, String> mainTableNameProvider,
                             final Function<JsonPointer, String> mainTableAliasProvider,
                             final Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
                             final String bindPrefix) {
        super(searchableLength, sql, columnNameProvider, columnTypeProvider, mainTableNameProvider,
                mainTableAliasProvider, propTableNameProvider, bindPrefix);
    }

    @Override
    Clause buildNumericValueClause(String propTable, String operand,
                                   String placeholder) {
        // Matches rows whose proptype is Integer, Double or Long and compares the value, cast with
        // DECIMAL(value, 31, 12), against the bound placeholder. The CASE casts only when UCASE
        // equals LCASE, meaning the text has no cased letters; otherwise it compares 0. For
        // example, "42" casts to 42, but "1e5" becomes "1E5" in upper case, differs, and compares
        // as 0.
        return clause(propTable + ".proptype = 'java.lang.Integer'")
                .or(propTable + ".proptype = 'java.lang.Double'")
                .or(propTable + ".proptype = 'java.lang.Long'")
                .and("(CASE WHEN UCASE(" + propTable + ".propvalue) = LCASE(" + propTable + ".propvalue)"
                        + " THEN DECIMAL(" + propTable + ".propvalue, 31, 12) ELSE 0 end) "
                        + operand + " ${" + placeholder + "}");
    }
}
