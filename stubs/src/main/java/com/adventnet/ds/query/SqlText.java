// Stand-in for the host's persistence layer: SQL text (PostgreSQL dialect) of the query objects,
// for toString and for RelationalAPI.getSelectSQL and the like.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class SqlText {

    private SqlText() {
    }

    public static String select(Query query) {
        if (query instanceof UnionQuery) {
            UnionQuery u = (UnionQuery) query;
            StringBuilder sb = new StringBuilder("(" + select(u.getLeftQuery())
                    + (u.isRetainDuplicateRows() ? ") UNION ALL (" : ") UNION (") + select(u.getRightQuery()) + ")");
            if (!u.getSortColumns().isEmpty()) {
                List<String> sorts = new ArrayList<>();
                for (SortColumn s : u.getSortColumns()) {
                    String name = s.getColumnAlias() != null ? "\"" + s.getColumnAlias() + "\"" : s.getColumnName();
                    sorts.add(name + (s.isAscending() ? " ASC" : " DESC")
                            + (s.getNullsFirst() == null ? "" : s.getNullsFirst() ? " NULLS FIRST" : " NULLS LAST"));
                }
                sb.append(" ORDER BY ").append(String.join(", ", sorts));
            }
            if (u.getRange() != null) {
                if (u.getRange().getNumOfObjects() > 0) {
                    sb.append(" LIMIT ").append(u.getRange().getNumOfObjects());
                }
                sb.append(" OFFSET ").append(Math.max(0, u.getRange().getStartIndex() - 1));
            }
            return sb.toString();
        }
        SelectQuery q = (SelectQuery) query;
        StringBuilder sb = new StringBuilder("SELECT ");
        if (q.isDistinct()) {
            sb.append("DISTINCT ");
        }
        List<String> cols = new ArrayList<>();
        for (Column c : q.getSelectColumns()) {
            String text = column(c);
            if (c.getColumnAlias() != null && !"*".equals(c.getColumnName())) {
                text += " AS \"" + c.getColumnAlias() + "\"";
            }
            cols.add(text);
        }
        sb.append(cols.isEmpty() ? "*" : String.join(", ", cols));
        Table base = q instanceof SelectQueryImpl ? ((SelectQueryImpl) q).getBaseTable() : q.getTableList().get(0);
        sb.append(" FROM ").append(table(base));
        for (Join j : q.getJoins()) {
            sb.append(' ').append(join(j, null));
        }
        if (q.getCriteria() != null) {
            sb.append(" WHERE ").append(criteria(q.getCriteria(), null));
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null) {
            List<String> groups = new ArrayList<>();
            for (GroupByColumn gc : g.getGroupByColumns()) {
                String text = column(gc.getGroupByColumn());
                groups.add(gc.isCaseSensitive() ? text : "LOWER(" + text + ")");
            }
            sb.append(" GROUP BY ").append(String.join(", ", groups));
            if (g.getCriteriaForHavingClause() != null) {
                sb.append(" HAVING ").append(criteria(g.getCriteriaForHavingClause(), null));
            }
        }
        if (!q.getSortColumns().isEmpty()) {
            List<String> sorts = new ArrayList<>();
            for (SortColumn s : q.getSortColumns()) {
                sorts.add(s.toString());
            }
            sb.append(" ORDER BY ").append(String.join(", ", sorts));
        }
        if (q.getRange() != null) {
            Range r = q.getRange();
            if (r.getNumOfObjects() > 0) {
                sb.append(" LIMIT ").append(r.getNumOfObjects());
            }
            sb.append(" OFFSET ").append(Math.max(0, r.getStartIndex() - 1));
        }
        return sb.toString();
    }

    static String table(Table t) {
        if (t instanceof DerivedTable) {
            return "(" + select(((DerivedTable) t).getSubQuery()) + ") " + t.getTableAlias();
        }
        return t.toString();
    }

    public static String join(Join j, StringBuilder unused) {
        StringBuilder sb = new StringBuilder(j.getJoinType() == Join.LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ");
        sb.append(table(j.getReferencedTable())).append(" ON ");
        List<String> on = new ArrayList<>();
        String[] b = j.getBaseTableColumns();
        String[] r = j.getReferencedTableColumns();
        for (int i = 0; i < b.length; i++) {
            on.add(j.getBaseTableAlias() + "." + b[i] + " = " + j.getReferencedTableAlias() + "." + r[i]);
        }
        if (j.getCriteria() != null) {
            on.add("(" + criteria(j.getCriteria(), null) + ")");
        }
        sb.append(on.isEmpty() ? "TRUE" : String.join(" AND ", on));
        return sb.toString();
    }

    public static String column(Column c) {
        if (c instanceof DerivedColumn) {
            return "(" + select(((DerivedColumn) c).getSubQuery()) + ")";
        }
        if (c instanceof CaseExpression && c.getFunctionName() == null) {
            return c.toString();
        }
        String text;
        String f = c.getFunctionName();
        if (f == null) {
            text = c.getTableAlias() == null ? c.getColumnName() : c.getTableAlias() + "." + c.getColumnName();
        } else if (c.isAggregate()) {
            Object[] args = c.getArguments();
            String inner = args.length > 0 && args[0] instanceof Column ? column((Column) args[0]) : "*";
            String name = f.startsWith("MAX_") ? "MAX" : f;
            text = name + "(" + inner + (f.equals("STRING_AGG") ? ", " + value(args.length > 1 ? args[1] : ",") : "")
                    + ")";
        } else if (f.startsWith("OPERATION_")) {
            Object[] a = c.getArguments();
            String op;
            switch (f) {
                case "OPERATION_ADD":
                    op = " + ";
                    break;
                case "OPERATION_SUBTRACT":
                    op = " - ";
                    break;
                case "OPERATION_MULTIPLY":
                    op = " * ";
                    break;
                default:
                    op = " / ";
            }
            text = "(" + operand(a[0]) + op + operand(a[1]) + ")";
        } else if (f.equals("DUMMY_COL")) {
            text = c.getArguments().length > 0 ? operand(c.getArguments()[0]) : "NULL";
        } else if (f.equals("AND_OPERATOR") || f.equals("LOGICAL_AND")) {
            text = "(" + operand(c.getArguments()[0]) + " & " + operand(c.getArguments()[1]) + ")";
        } else if (f.equals("CAST_AS_INT")) {
            text = "CAST(" + operand(c.getArguments()[0]) + " AS INTEGER)";
        } else {
            List<String> args = new ArrayList<>();
            for (Object a : c.getArguments()) {
                args.add(operand(a));
            }
            text = f + "(" + String.join(", ", args) + ")";
        }
        return c.isDistinct() ? "DISTINCT " + text : text;
    }

    private static String operand(Object o) {
        if (o instanceof Function.ReservedParameter) {
            return o.toString();
        }
        return o instanceof Column ? column((Column) o) : value(o);
    }

    public static String criteria(Criteria c, StringBuilder unused) {
        String text;
        if (c.isEmpty()) {
            text = "TRUE";
        } else if (c.getOperator() != null) {
            text = "(" + criteria(c.getLeftCriteria(), null) + ") " + c.getOperator() + " ("
                    + criteria(c.getRightCriteria(), null) + ")";
        } else {
            text = condition(c);
        }
        return c.isNegate() ? "NOT (" + text + ")" : text;
    }

    private static String condition(Criteria c) {
        boolean cs = c.isCaseSensitive();
        String col = column(c.getColumn());
        Object v = c.getValue();
        if (!cs) {
            col = "LOWER(" + col + ")";
        }
        String val = v instanceof Column ? column((Column) v) : null;
        switch (c.getComparator()) {
            case QueryConstants.EQUAL:
                if (v == null) {
                    return col + " IS NULL";
                }
                return isMany(v) ? col + " IN " + list(v, cs) : col + " = " + lit(val, v, cs);
            case QueryConstants.NOT_EQUAL:
                if (v == null) {
                    return col + " IS NOT NULL";
                }
                return isMany(v) ? col + " NOT IN " + list(v, cs) : col + " <> " + lit(val, v, cs);
            case QueryConstants.IS_NULL:
                return col + " IS NULL";
            case QueryConstants.IS_NOT_NULL:
                return col + " IS NOT NULL";
            case QueryConstants.IN:
                return col + " IN " + (val != null ? val : list(v, cs));
            case QueryConstants.NOT_IN:
                return col + " NOT IN " + (val != null ? val : list(v, cs));
            case QueryConstants.LIKE:
                return col + " LIKE " + pattern(v, "", "", cs);
            case QueryConstants.NOT_LIKE:
                return col + " NOT LIKE " + pattern(v, "", "", cs);
            case QueryConstants.STARTS_WITH:
                return col + " LIKE " + pattern(v, "", "*", cs);
            case QueryConstants.ENDS_WITH:
                return col + " LIKE " + pattern(v, "*", "", cs);
            case QueryConstants.CONTAINS:
                return col + " LIKE " + pattern(v, "*", "*", cs);
            case QueryConstants.NOT_CONTAINS:
                return col + " NOT LIKE " + pattern(v, "*", "*", cs);
            case QueryConstants.GREATER_EQUAL:
                return col + " >= " + lit(val, v, cs);
            case QueryConstants.GREATER_THAN:
                return col + " > " + lit(val, v, cs);
            case QueryConstants.LESS_EQUAL:
                return col + " <= " + lit(val, v, cs);
            case QueryConstants.LESS_THAN:
                return col + " < " + lit(val, v, cs);
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> b = items(v);
                return col + (c.getComparator() == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ")
                        + lit(null, b.get(0), cs) + " AND " + lit(null, b.get(1), cs);
            }
            default:
                throw new IllegalArgumentException("Comparator " + c.getComparator() + " has no SQL form");
        }
    }

    private static String lit(String column, Object v, boolean cs) {
        if (column != null) {
            return cs ? column : "LOWER(" + column + ")";
        }
        String s = value(v);
        return cs || !(v instanceof String) ? s : s.toLowerCase(Locale.ROOT);
    }

    private static boolean isMany(Object v) {
        return v.getClass().isArray() && !(v instanceof byte[]) || v instanceof Collection;
    }

    private static List<Object> items(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else if (v instanceof String) {
            for (String s : ((String) v).split(",")) {
                out.add(s.trim());
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static String list(Object v, boolean cs) {
        if (v instanceof DerivedColumn) {
            return column((Column) v);
        }
        List<String> out = new ArrayList<>();
        for (Object o : items(v)) {
            out.add(lit(null, o, cs));
        }
        return "(" + (out.isEmpty() ? "NULL" : String.join(", ", out)) + ")";
    }

    /** A '*' pattern as a LIKE literal: '*' becomes '%', a backslash keeps the next character. */
    private static String pattern(Object v, String prefix, String suffix, boolean cs) {
        String p = prefix + v + suffix;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char ch = p.charAt(i);
            if (ch == '\\' && i + 1 < p.length()) {
                char next = p.charAt(++i);
                if (next == '%' || next == '_' || next == '\\') {
                    sb.append('\\');
                }
                sb.append(next);
            } else if (ch == '*') {
                sb.append('%');
            } else if (ch == '%' || ch == '_') {
                sb.append('\\').append(ch);
            } else {
                sb.append(ch);
            }
        }
        String s = "'" + sb.toString().replace("'", "''") + "'";
        return cs ? s : s.toLowerCase(Locale.ROOT);
    }

    /** A value as an SQL literal. */
    public static String value(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof com.adventnet.persistence.internal.UniqueValueHolder) {
            return value(((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue());
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof java.sql.Timestamp) {
            return "'" + v + "'";
        }
        if (v instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) v).getTime());
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** The types every dialect here writes as the data dictionary names them. */
    public static boolean isCommonType(String type) {
        return "BIGINT".equals(type) || "DATE".equals(type) || "TIME".equals(type);
    }

    /** PostgreSQL type of a column definition. */
    public static String dataType(com.adventnet.db.persistence.metadata.ColumnDefinition c) {
        String t = c.getDataType() == null ? "CHAR" : c.getDataType().toUpperCase(Locale.ROOT);
        int len = c.getMaxLength();
        if (isCommonType(t)) {
            return t;
        }
        switch (t) {
            case "CHAR":
            case "NCHAR":
            case "SCHAR":
            case "VARCHAR":
                return len > 0 ? "VARCHAR(" + len + ")" : "TEXT";
            case "INTEGER":
            case "TINYINT":
                return "INTEGER";
            case "BOOLEAN":
                return "BOOLEAN";
            case "DOUBLE":
            case "FLOAT":
                return "DOUBLE PRECISION";
            case "DECIMAL":
                return len > 0 ? "DECIMAL(" + len + ", " + Math.max(0, c.getPrecision()) + ")" : "DECIMAL";
            case "DATETIME":
            case "TIMESTAMP":
                return "TIMESTAMP";
            case "BLOB":
            case "SBLOB":
                return "BYTEA";
            default:
                return "TEXT";
        }
    }

    /** Column clause of CREATE / ALTER TABLE: name, type, default and NOT NULL. */
    public static String columnDefinition(com.adventnet.db.persistence.metadata.ColumnDefinition c) {
        return c.getColumnName() + " " + dataType(c)
                + (c.getDefaultValue() != null ? " DEFAULT " + value(c.getDefaultValue()) : "")
                + (c.isNullable() ? "" : " NOT NULL");
    }
}
