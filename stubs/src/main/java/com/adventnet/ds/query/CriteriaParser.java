// Stand-in for the host's persistence layer: reads a criteria from its SQL condition text (the form
// Criteria.toString writes): comparisons of Table.COLUMN with literals or columns (=, <>, !=, <,
// <=, >, >=, [NOT] LIKE, [NOT] IN (...), [NOT] BETWEEN .. AND .., IS [NOT] NULL), LOWER(...) for a
// case-insensitive side, joined with AND / OR / NOT and parentheses.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class CriteriaParser {

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final boolean caseSensitive;
    private final String text;

    private CriteriaParser(String text, boolean caseSensitive) {
        this.text = text;
        this.caseSensitive = caseSensitive;
        tokenize(text);
    }

    static Criteria parse(String text, boolean caseSensitive) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty criteria text");
        }
        CriteriaParser p = new CriteriaParser(text, caseSensitive);
        Criteria c = p.or();
        if (p.pos < p.tokens.size()) {
            throw p.error("unexpected " + p.tokens.get(p.pos));
        }
        return c;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Criteria \"" + text + "\": " + what);
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw error("unterminated string");
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                tokens.add(sb.toString());
            } else if ("(),".indexOf(ch) >= 0) {
                tokens.add(String.valueOf(ch));
                i++;
            } else if ("<>=!".indexOf(ch) >= 0) {
                int j = i + 1;
                while (j < s.length() && "<>=".indexOf(s.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                if (ch == '"') {
                    j = s.indexOf('"', i + 1);
                    if (j < 0) {
                        throw error("unterminated name");
                    }
                    j++;
                }
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),<>=!'".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean word(String w) {
        if (w.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String w) {
        if (!word(w)) {
            throw error("expected " + w + " at " + (peek() == null ? "the end" : peek()));
        }
    }

    private Criteria or() {
        Criteria c = and();
        while (word("OR")) {
            c = c.or(and());
        }
        return c;
    }

    private Criteria and() {
        Criteria c = factor();
        while (word("AND")) {
            c = c.and(factor());
        }
        return c;
    }

    private Criteria factor() {
        if (word("NOT")) {
            return factor().negate();
        }
        if ("(".equals(peek())) {
            pos++;
            Criteria c = or();
            expect(")");
            return c;
        }
        return comparison();
    }

    /** An operand: [0] the Column or value, [1] Boolean.FALSE when it was under LOWER(). */
    private Object[] operand() {
        if (word("LOWER")) {
            expect("(");
            Object[] o = operand();
            expect(")");
            return new Object[] {o[0], Boolean.FALSE};
        }
        String t = peek();
        if (t == null) {
            throw error("missing operand");
        }
        pos++;
        return new Object[] {atom(t), Boolean.TRUE};
    }

    private Object atom(String t) {
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if (t.equalsIgnoreCase("NULL")) {
            return null;
        }
        if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(t);
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(t);
        }
        String name = t.replace("\"", "");
        int dot = name.lastIndexOf('.');
        return dot > 0 ? Column.getColumn(name.substring(0, dot), name.substring(dot + 1)) : Column.getColumn(null, name);
    }

    private Criteria comparison() {
        Object[] left = operand();
        if (!(left[0] instanceof Column)) {
            throw error("the left side of a comparison must be a column");
        }
        Column col = (Column) left[0];
        boolean cs = caseSensitive && (Boolean) left[1];
        if (word("IS")) {
            boolean not = word("NOT");
            expect("NULL");
            return new Criteria(col, null, not ? QueryConstants.IS_NOT_NULL : QueryConstants.IS_NULL);
        }
        boolean not = word("NOT");
        if (word("IN")) {
            expect("(");
            List<Object> items = new ArrayList<>();
            if (!")".equals(peek())) {
                do {
                    items.add(operand()[0]);
                } while (word(","));
            }
            expect(")");
            return new Criteria(col, items.toArray(), not ? QueryConstants.NOT_IN : QueryConstants.IN, cs);
        }
        if (word("LIKE")) {
            Object p = operand()[0];
            return new Criteria(col, likeToPattern(String.valueOf(p)), not ? QueryConstants.NOT_LIKE : QueryConstants.LIKE, cs);
        }
        if (word("BETWEEN")) {
            Object a = operand()[0];
            expect("AND");
            Object b = operand()[0];
            return new Criteria(col, new Object[] {a, b}, not ? QueryConstants.NOT_BETWEEN : QueryConstants.BETWEEN, cs);
        }
        if (not) {
            throw error("NOT must be followed by IN, LIKE or BETWEEN");
        }
        String op = peek();
        if (op == null) {
            throw error("missing comparison after " + col);
        }
        pos++;
        Object[] right = operand();
        cs = cs && (Boolean) right[1];
        int comparator;
        switch (op) {
            case "=":
                comparator = QueryConstants.EQUAL;
                break;
            case "<>":
            case "!=":
                comparator = QueryConstants.NOT_EQUAL;
                break;
            case "<":
                comparator = QueryConstants.LESS_THAN;
                break;
            case "<=":
                comparator = QueryConstants.LESS_EQUAL;
                break;
            case ">":
                comparator = QueryConstants.GREATER_THAN;
                break;
            case ">=":
                comparator = QueryConstants.GREATER_EQUAL;
                break;
            default:
                throw error("unknown comparison " + op);
        }
        return new Criteria(col, right[0], comparator, cs);
    }

    /** A LIKE pattern as a criteria pattern: '%' becomes '*', an escaped character stays itself. */
    private static String likeToPattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char ch = like.charAt(i);
            if (ch == '\\' && i + 1 < like.length()) {
                sb.append('\\').append(like.charAt(++i));
            } else if (ch == '%') {
                sb.append('*');
            } else if (ch == '*') {
                sb.append("\\*");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
