// Stand-in for the host's persistence layer: a column of a table in a query, or a function,
// an aggregate or an operation over columns.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class Column implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String dataType;
    private com.adventnet.db.persistence.metadata.ColumnDefinition definition;
    private int type = java.sql.Types.OTHER;
    /** Aggregate or function name (COUNT, MAX, LOWER, ...); null for a plain column. */
    String function;
    /** Arguments of a function or operation; for an aggregate, the column it is over. */
    Object[] arguments;
    boolean distinct;

    /** A column with no table or name yet (set with setTableAlias and setColumnName). */
    public Column() {
    }

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Function createFunction(String functionName, Object... arguments) {
        return new Function(functionName, arguments);
    }

    public static Column createOperation(Operation.operationType operation, Object left, Object right) {
        Column c = new Column(null, operation.name());
        c.function = "OPERATION_" + operation.name();
        c.arguments = new Object[] {left, right};
        return c;
    }

    private Column aggregate(String name) {
        Column c = new Column(tableAlias, columnName);
        c.function = name;
        c.arguments = new Object[] {this};
        c.type = name.equals("COUNT") ? java.sql.Types.INTEGER : type;
        return c;
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column distinct() {
        Column c = (Column) clone();
        c.distinct = true;
        return c;
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    public Column summation() {
        return aggregate("SUM");
    }

    public Column average() {
        return aggregate("AVG");
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The definition of the column in its table (type, length), when the caller has it. */
    public void setDefinition(com.adventnet.db.persistence.metadata.ColumnDefinition definition) {
        this.definition = definition;
        if (definition != null && definition.getDataType() != null) {
            this.dataType = definition.getDataType();
        }
    }

    /** True when the column's definition (its own, else its table's) says its values are encrypted. */
    public boolean isEncrypted() {
        com.adventnet.db.persistence.metadata.ColumnDefinition d = definition;
        if (d == null && tableAlias != null && columnName != null) {
            com.adventnet.db.persistence.metadata.TableDefinition td =
                    com.adventnet.db.persistence.metadata.util.MetaDataUtil.getDefinedTable(tableAlias);
            d = td != null ? td.getColumnDefinitionByName(columnName) : null;
        }
        return d != null && d.isEncrypted();
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Name of the function over the column (COUNT, MAX, TRIM, ...), or null for a plain column. */
    public String getFunctionName() {
        return function;
    }

    /**
     * Code of the column's function: 0 none, 1 DISTINCT, 2 COUNT, 3 MIN, 4 MAX, 5 SUM, 6 AVG, 7 any
     * other function or operation.
     */
    public int getFunction() {
        if (function == null) {
            return distinct ? 1 : 0;
        }
        switch (function) {
            case "COUNT":
                return 2;
            case "MIN":
                return 3;
            case "MAX":
                return 4;
            case "SUM":
                return 5;
            case "AVG":
                return 6;
            default:
                return 7;
        }
    }

    /** The column a function or DISTINCT is over (the column itself when it has neither). */
    public Column getColumn() {
        if (function == null) {
            if (!distinct) {
                return this;
            }
            Column c = (Column) clone();
            c.distinct = false;
            return c;
        }
        return arguments != null && arguments.length > 0 && arguments[0] instanceof Column ? (Column) arguments[0] : this;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public boolean isDistinct() {
        return distinct;
    }

    /** Name under which the value of this column comes back: the alias, else the column name. */
    public String getResultName() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public boolean isAggregate() {
        return function != null && ("COUNT".equals(function) || "MAX".equals(function) || "MIN".equals(function)
                || "SUM".equals(function) || "AVG".equals(function) || "STRING_AGG".equals(function)
                || "MAX_NVARCHAR".equals(function) || "MAX_VARCHAR".equals(function));
    }

    @Override
    public Object clone() {
        try {
            Column c = (Column) super.clone();
            c.arguments = arguments != null ? arguments.clone() : null;
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
                && Objects.equals(columnAlias, c.columnAlias) && Objects.equals(function, c.function)
                && distinct == c.distinct && Arrays.equals(arguments, c.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName, columnAlias, function);
    }

    @Override
    public String toString() {
        return SqlText.column(this);
    }
}
