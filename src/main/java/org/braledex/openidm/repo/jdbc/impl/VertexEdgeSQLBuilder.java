/*
 * Builds one SELECT for the edge queries of the JDBC repository, whose rows hold origin columns
 * prefixed "o_", the relationship object column, a bound origin-first flag and vertex columns
 * prefixed "v_". Each constructor adds these columns in that same order and chooses, part by part,
 * whether real columns or typed empty values are selected, so selects from different constructors
 * can line up. Bind values go into a statement map owned by the caller. The left join from origin
 * to relationship table is not added at construction: toSQL adds it at render time from the stored
 * bind names and join column pointers.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.util.BindType;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.util.Reject;

/**
 * Builds SQL queries needed by JDBC repository edge API queries.
 */
class VertexEdgeSQLBuilder extends SelectBuilder {

    /**
     * Represents whether we should pull the corresponding columns from the origin table or
     * select an empty value in their place.
     */
    enum OriginColumnSelector {

        /**
         * Select all columns from the origin table handler
         */
        SELECT_ALL_ORIGIN_COLUMNS {
            @Override
            String getColumnSelect(TableHandler originTableHandler, String originAlias, ColumnMapping mapping) {
                // Reads the column through the handler's type-aware value expression, qualified by
                // the origin alias.
                return originTableHandler.getValueForColumn(mapping.dbColType, originAlias + "." + mapping.dbColName);
            }
        },

        /**
         * Select empty columns in place of the origin table's columns
         */
        SELECT_EMPTY_ORIGIN_COLUMNS {
            @Override
            String getColumnSelect(TableHandler originTableHandler, String originAlias, ColumnMapping mapping) {
                // Uses the handler's empty expression for the column type, so the column count and
                // aliases stay the same while no origin data is read.
                return originTableHandler.getEmptyValueForColumn(mapping.dbColType);
            }
        };

        abstract String getColumnSelect(TableHandler originTableHandler, String originAlias, ColumnMapping mapping);

        /**
         * The id column is added first, then every other mapping in the handler's map order; the
         * id is skipped by name in the second step so it is not selected twice. For an id column
         * named objectid, the first column is originAlias.objectid aliased o_objectid.
         */
        void select(VertexEdgeSQLBuilder vertexEdgeSQLBuilder, String originAlias, TableHandler originTableHandler) {
            ColumnMapping originIdColumn = originTableHandler.getIdColumn();
            vertexEdgeSQLBuilder.addColumn(originAlias + "." + originIdColumn.dbColName, "o_" + originIdColumn.dbColName);
            originTableHandler.getColumnMappings().values().stream()
                    .filter(mapping -> !originIdColumn.dbColName.equals(mapping.dbColName))
                    .forEach(mapping -> vertexEdgeSQLBuilder.addColumn(getColumnSelect(originTableHandler, originAlias, mapping),
                            "o_" + mapping.dbColName));
        }
    }

    final static String EDGE_ALIAS = "edge";

    /**
     * Pointers to the relationship fields used as join columns; buildOriginToEdgeJoinClause
     * resolves them to column names through relationshipColumnMapping. The origin-only constructor
     * sets this to null.
     */
    final RelationshipUtil.RepoEdgeJoinColumns originToEdgeColumns;
    final static String EDGE_COLUMN_PREFIX = "e_";
    final TableHandler relationshipTableHandler;
    /**
     * This field and the bind fields below hold names of entries in stmtBinds, not values;
     * buildOriginToEdgeJoinClause compares edge columns against them.
     */
    final String originPropertyBind;
    final String originResourceCollectionBind;
    final String referencedVertexResourceBind;
    final String referencedVertexResourceIdBind;
    /*
    The reverse property of the relationship, compared against the edge's vertex property name column.
    */
    final String reversePropertyBind;
    final static String VERTEX_ALIAS_PREFIX = "v_";
    final static String VERTEX_ALIAS = "vertex";

    private final String edgeAlias;
    private final String originVertexAlias;
    /**
     * The caller's bind map; this builder adds entries to it, such as isOriginFirstBind_false, and
     * passes it to every bound comparison.
     */
    private final Map<String, Object> stmtBinds;
    private final TableHandler originTableHandler;
    private final Function<JsonPointer, String> relationshipColumnMapping;

    /**
     * Builds an origin-only select: the origin columns are selected, the edge object column is an empty value
     * and the origin-first flag is bound to false.
     */
    VertexEdgeSQLBuilder(Set<ColumnMapping> unionOfVertexSelectColumns, String originVertexAlias, TableHandler relationshipTableHandler,
                         Map<String, Object> stmtBinds, TableHandler originTableHandler) {
        // Each constructor takes the order-by factory from the origin table handler.
        super(originTableHandler.usingOrderBy());
        this.originToEdgeColumns = null;
        this.relationshipTableHandler = relationshipTableHandler;
        this.originPropertyBind = null;
        this.originResourceCollectionBind = null;
        this.referencedVertexResourceBind = null;
        this.referencedVertexResourceIdBind = null;
        this.reversePropertyBind = null;
        this.edgeAlias = null;
        this.originVertexAlias = originVertexAlias;
        this.stmtBinds = stmtBinds;
        this.originTableHandler = originTableHandler;
        // No relationship columns are mapped in this form, so every pointer resolves to null.
        this.relationshipColumnMapping = jsonPointer -> null;

        OriginColumnSelector.SELECT_ALL_ORIGIN_COLUMNS.select(this, originVertexAlias, originTableHandler);

        // Only the type of the relationship table's full object column is read here, so an empty
        // value of that type is selected under e_ plus its column name.
        ColumnMapping relationshipFullObject = relationshipTableHandler.getColumnMappings().get(SchemaField.FIELD_SLASH);
        addColumn(relationshipTableHandler.getEmptyValueForColumn(relationshipFullObject.dbColType),
                EDGE_COLUMN_PREFIX + relationshipFullObject.dbColName);

        // The value false is stored under a fixed bind name before the column that refers to it is
        // added.
        stmtBinds.put("isOriginFirstBind_false", false);
        addOriginFirstSelectColumn(stmtBinds, "isOriginFirstBind_false");

        // An empty referenced-column list makes every union column an empty value, so the null
        // alias is never used.
        addVertexColumns(null, originTableHandler, unionOfVertexSelectColumns, Collections.emptyList());
    }


    /**
     * Builds a select of the origin columns and the edge object column; all vertex columns are selected as
     * empty values.
     */
    VertexEdgeSQLBuilder(String edgeAlias, RelationshipUtil.RepoEdgeJoinColumns originToEdgeColumns,
                         Set<ColumnMapping> unionOfVertexSelectColumns, String originVertexAlias,
                         TableHandler relationshipTableHandler, Function<JsonPointer, String> relationshipColumnMapping,
                         String originPropertyBind, String originResourceCollectionBind, String referencedVertexResourceBind,
                         String referencedVertexResourceIdBind, String reversePropertyBind, Map<String, Object> stmtBinds,
                         TableHandler originTableHandler, OriginColumnSelector originColumnSelector, String isOriginFirstBind) {
        super(originTableHandler.usingOrderBy());
        this.edgeAlias = edgeAlias;
        this.originToEdgeColumns = originToEdgeColumns;
        this.originVertexAlias = originVertexAlias;
        this.relationshipTableHandler = relationshipTableHandler;
        this.relationshipColumnMapping = relationshipColumnMapping;
        this.originPropertyBind = originPropertyBind;
        this.originResourceCollectionBind = originResourceCollectionBind;
        this.referencedVertexResourceBind = referencedVertexResourceBind;
        this.referencedVertexResourceIdBind = referencedVertexResourceIdBind;
        this.reversePropertyBind = reversePropertyBind;
        this.stmtBinds = stmtBinds;
        this.originTableHandler = originTableHandler;
        // The selector decides whether origin columns are read or replaced by empty values; either
        // way the same "o_" aliases are produced.
        originColumnSelector.select(this, originVertexAlias, originTableHandler);

        // Resolves the relationship's full object column name, which is selected from the edge
        // alias under the e_ prefix.
        String edgeFullObjectCol = relationshipColumnMapping.apply(SchemaField.FIELD_SLASH);
        addColumn(Clauses.col(edgeAlias, edgeFullObjectCol).toSQL(), EDGE_COLUMN_PREFIX + edgeFullObjectCol);

        addOriginFirstSelectColumn(stmtBinds, isOriginFirstBind);

        // Vertex columns are all empty here because the referenced list is empty, so the edge
        // alias passed in is not read.
        addVertexColumns(edgeAlias, originTableHandler, unionOfVertexSelectColumns, Collections.emptyList());
    }

    private void addOriginFirstSelectColumn(Map<String, Object> stmtBinds, String isOriginFirstBind) {
        // The boolean bind is cast to a one-character column aliased e_originfirst, so each row
        // shows whether it came from an origin-first select.
        addColumn("CAST(" + Clauses.bind(BindType.BOOL, isOriginFirstBind, stmtBinds).toSQL() + " as char(1))",
                EDGE_COLUMN_PREFIX + "originfirst");
    }

    /**
     * Builds a select of the origin columns, the edge object column and the columns of the referenced vertex
     * table; vertex columns the referenced vertex table lacks are selected as empty values.
     */
    VertexEdgeSQLBuilder(String vertexEdgeAlias, RelationshipUtil.RepoEdgeJoinColumns originToEdgeColumns,
                         Set<ColumnMapping> unionOfVertexSelectColumns, String originVertexAlias,
                         TableHandler relationshipTableHandler, Function<JsonPointer, String> relationshipColumnMapping,
                         String originPropertyBind, String originResourceCollectionBind, String referencedVertexResourceBind,
                         String referencedVertexResourceIdBind, String reversePropertyBind, Map<String, Object> stmtBinds,
                         TableHandler originTableHandler, TableHandler vertexTableHandler,
                         OriginColumnSelector originColumnSelector, String isOriginFirstBind) {
        super(originTableHandler.usingOrderBy());
        this.edgeAlias = vertexEdgeAlias;
        this.originToEdgeColumns = originToEdgeColumns;
        this.originVertexAlias = originVertexAlias;
        this.relationshipTableHandler = relationshipTableHandler;
        this.relationshipColumnMapping = relationshipColumnMapping;
        this.originPropertyBind = originPropertyBind;
        this.originResourceCollectionBind = originResourceCollectionBind;
        this.referencedVertexResourceBind = referencedVertexResourceBind;
        this.referencedVertexResourceIdBind = referencedVertexResourceIdBind;
        this.reversePropertyBind = reversePropertyBind;
        this.stmtBinds = stmtBinds;
        this.originTableHandler = originTableHandler;

        // Both arguments are rejected if null, before any column is added.
        Reject.ifNull(vertexTableHandler);
        Reject.ifNull(reversePropertyBind);

        originColumnSelector.select(this, originVertexAlias, originTableHandler);

        String edgeFullObjectCol = relationshipColumnMapping.apply(SchemaField.FIELD_SLASH);
        // The edge object column is read from the same alias that the vertex columns below use,
        // and is aliased by its bare column name.
        addColumn(Clauses.col(vertexEdgeAlias, edgeFullObjectCol).toSQL(), edgeFullObjectCol);

        addOriginFirstSelectColumn(stmtBinds, isOriginFirstBind);

        // Passing the vertex table's own mappings lets addVertexColumns read the columns this
        // vertex has and fill the rest of the union with empty values.
        addVertexColumns(vertexEdgeAlias, vertexTableHandler, unionOfVertexSelectColumns, vertexTableHandler.getColumnMappings().values());
    }

    /**
     * Creates a task that left joins the relationship table under the given alias on the given clause.
     *
     * @return The task performing the join.
     */
    Runnable joinOriginToEdge(Clause joinOriginToEdgeClause, String edgeAlias) {
        // The join is wrapped in a Runnable, so it reaches the builder only when run; toSQL runs
        // it just before rendering.
        return () -> leftJoin(relationshipTableHandler.getSchemaMainTableSql(), edgeAlias).on(joinOriginToEdgeClause);
    }

    /**
     * {@inheritDoc}
     * <br/>
     * Overrides {@link SelectBuilder#toSQL}
     */
    @Override
    public String toSQL() {
        // Adds the left join of the relationship table on buildOriginToEdgeJoinClause before the
        // parent renders SELECT, FROM, JOIN, WHERE, GROUP BY and ORDER BY in that order.
        joinOriginToEdge(buildOriginToEdgeJoinClause(), edgeAlias).run();
        return super.toSQL();
    }

    /**
     * Returns the SQL clause that joins the edge to the origin table with an AND clause.
     */
    Clause buildOriginToEdgeJoinClause() {
        // Matches the edge row to the origin by its id column, then requires the origin
        // collection, origin property, vertex collection and vertex property name columns to equal
        // their bound values, all joined with AND.
        return Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.originId))
                .eq(Clauses.col(originVertexAlias, originTableHandler.getIdColumn().dbColName))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.originCollection))
                        .eq(originResourceCollectionBind, stmtBinds))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.propertyName))
                        .eq(originPropertyBind, stmtBinds))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.vertexCollection))
                        .eq(referencedVertexResourceBind, stmtBinds))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.vertexPropertyName))
                        .eq(reversePropertyBind, stmtBinds));
    }

    /**
     * Adds one column per entry of the union set, aliased "v_" plus the column name, in the set's
     * iteration order.
     */
    private void addVertexColumns(String vertexAlias, TableHandler tableHandler,
                                  Set<ColumnMapping> unionOfVertexSelectColumns, Collection<ColumnMapping> referencedVertexColumns) {
        /*
        Iterate over the union of vertex columns so the select column lists line up when selects are unioned.
        Columns the referenced vertex does not contain are selected as empty values.
         */
        for (ColumnMapping column : unionOfVertexSelectColumns) {
            String dbColName = column.dbColName;
            ColumnMapping.Type dbColType = column.dbColType;

            // A column counts as present only when a referenced column has the same name, and an
            // empty list means nothing is read. Example: with union {givenname, mail} and
            // referenced {givenname}, givenname is read as vertexAlias.givenname through
            // getValueForColumn, while mail becomes an empty value of its type; the aliases are
            // v_givenname and v_mail.
            boolean doesNotContainColumn = referencedVertexColumns.isEmpty()
                    || referencedVertexColumns.stream().noneMatch(cm -> cm.dbColName.equals(dbColName));

            if (doesNotContainColumn) {
                addColumn(tableHandler.getEmptyValueForColumn(dbColType), VERTEX_ALIAS_PREFIX + dbColName);
            } else {
                addColumn(tableHandler.getValueForColumn(dbColType,
                                Clauses.col(vertexAlias, dbColName).toSQL()), VERTEX_ALIAS_PREFIX + dbColName);
            }
        }

    }
}
