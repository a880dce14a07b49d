/*
 * Parses row expressions such as "(1 and 2) or 3" into trees of nested lists that hold number
 * strings, "and"/"or" and sublists, and turns such trees back into text. parseExpression validates
 * the syntax while it builds the tree with a stack of open lists. constructExpression,
 * getNumberLevels and extractLogicOperators read a tree, getRowsRemovedList deletes numbered rows
 * and renumbers the rest, and formatExpressionToOldFormat regroups the top level into left-nested
 * triples. All methods are static and keep no state between calls.
 */
package com.calvodex.ads.fw.criteriabuilder.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ElegantPatternHandler {

    /**
     * Any non-blank text between matches, such as "x" in "1 x 2", throws; whitespace is skipped,
     * and matches are lowercased, so "AND" becomes "and".
     */
    private static List<String> tokenize(String expr) {
        List<String> tokens = new ArrayList<>();
        Pattern pattern = Pattern.compile("\\d+|\\(|\\)|(?i)and|(?i)or");
        Matcher matcher = pattern.matcher(expr);

        int lastEnd = 0;
        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                String invalid = expr.substring(lastEnd, matcher.start()).trim();
                if (!invalid.isEmpty()) {
                    throw new IllegalArgumentException("Invalid token: " + invalid);
                }
            }
            tokens.add(matcher.group().toLowerCase());
            lastEnd = matcher.end();
        }

        if (lastEnd < expr.length()) {
            String invalid = expr.substring(lastEnd).trim();
            if (!invalid.isEmpty()) {
                throw new IllegalArgumentException("Invalid token: " + invalid);
            }
        }

        return tokens;
    }

    public static List<Object> parseExpression(String expr) {
        expr = expr.trim();
        // Because of this wrapping the tree shape depends on the input: "1 and 2" becomes [[1,
        // and, 2]], while "(1 and 2) or 3" is not wrapped and becomes [[1, and, 2], or, 3].
        expr = expr.startsWith("(") ? expr : "(" + expr + ")";
        List<String> tokens = tokenize(expr);
        if (tokens.isEmpty()) return new ArrayList<>();

        Deque<List<Object>> stack = new ArrayDeque<>();
        List<Object> current = new ArrayList<>();
        String prev = null;

        // Rows must be numbered 1, 2, 3 and so on in reading order, so "2 and 1" fails with
        // "Expected 1 but found 2"; as a result, numbers always rise from left to right.
        int expectedNumber = 1;
        Set<Integer> seenNumbers = new HashSet<>();

        for (String token : tokens) {
            if (token.equals("(")) {
                if (prev != null && (isNumber(prev) || prev.equals(")"))) {
                    throw new IllegalArgumentException("Invalid token before '(' : " + prev);
                }
                List<Object> newList = new ArrayList<>();
                current.add(newList);
                stack.push(current);
                current = newList;
                prev = token;
            } else if (token.equals(")")) {
                if (prev == null || isOperator(prev) || prev.equals("(")) {
                    throw new IllegalArgumentException("Invalid token before ')' : " + prev);
                }
                if (stack.isEmpty())
                    throw new IllegalArgumentException("Unbalanced parentheses");
                current = stack.pop();
                prev = token;
            } else if (isOperator(token)) {
                if (prev == null || isOperator(prev) || prev.equals("("))
                    throw new IllegalArgumentException("Invalid operator placement near: " + token);
                current.add(token);
                prev = token;
            } else if (isNumber(token)) {
                int num = Integer.parseInt(token);
                if (num != expectedNumber)
                    throw new IllegalArgumentException("Numbers must appear sequentially starting from 1. Expected " + expectedNumber + " but found " + num);
                if (!seenNumbers.add(num))
                    throw new IllegalArgumentException("Duplicate number found: " + num);
                expectedNumber++;

                if (prev != null && (isNumber(prev) || prev.equals(")")))
                    throw new IllegalArgumentException("Missing operator before number: " + token);
                current.add(token);
                prev = token;
            } else {
                throw new IllegalArgumentException("Unknown token: " + token);
            }
        }

        if (!stack.isEmpty())
            throw new IllegalArgumentException("Unbalanced parentheses");
        if (isOperator(prev))
            throw new IllegalArgumentException("Expression cannot end with operator: " + prev);

        // Unwrapping replaces one-element sublists with their element; the check below puts the
        // first entry back into a list, so a lone "1" yields [[1]] rather than [1].
        List<Object> result = unwrapSingletons(current);

        if (!(result.get(0) instanceof List)) {
            List<Object> innerObj = new ArrayList<>();
            innerObj.add(result.get(0));
            result.set(0, innerObj);
            return result;
        }

        return result;
    }

    /**
     * Lists print in parentheses and entries are joined by single spaces, so [[1, and, 2], or, 3]
     * prints as "(1 and 2) or 3".
     */
    public static String constructExpression(List<Object> parsed) {
        StringBuilder sb = new StringBuilder();
        buildString(parsed, sb);
        return sb.toString().trim().replaceAll("\\s+", " ");
    }

    /**
     * An empty removal list returns the same list, otherwise a new one. Indices use the original
     * row numbers and are removed one after another, highest first, into one tree.
     */
    public static List<Object> getRowsRemovedList(List<Object> ast, List<Integer> removeList) {
        List<Object> result = ast;

        if(removeList.isEmpty()){
            return ast;
        }
        // Removing higher numbers first means renumbering never shifts a number still waiting to
        // be removed; e.g. removing 1 and 3 from "1 and 2 and 3" drops 3 first, then 1, and leaves
        // "1", which is the old 2.
        List<Integer> order = new ArrayList<>(removeList);
        order.sort(Collections.reverseOrder());
        for (Integer i : order) {
            List<Object> next = new ArrayList<>();
            removeRow(result, String.valueOf(i), next, false);
            result = next;
        }

        return result;
    }


    /**
     * Copies ast into out without the target and returns a JSON object with the operator stripped
     * from the start of a group ("currOp") and whether the target has been passed ("isRemoved");
     * isRemoved is passed through the whole walk, so every number after the target drops by one.
     */
    private static org.json.JSONObject removeRow(List<Object> ast, String target, List<Object> out, boolean isRemoved) {
        Object currOp = null;
        boolean canAssignOp = false;

        for (int i = 0; i < ast.size(); i++) {
            Object currntObj = ast.get(i);

            if (currntObj instanceof List) {
                List<Object> childOut = new ArrayList<>();
                out.add(childOut);

                JSONObject childResult = removeRow((List<Object>) currntObj, target, childOut, isRemoved);
                currOp = childResult.opt("currOp");
                isRemoved = childResult.getBoolean("isRemoved");

                // When a child group lost its first row, the operator that followed that row
                // replaces the operator in front of the group, so removing 2 from "1 and (2 or 3)"
                // gives "(1 or 2)"; when the group is the first entry, no operator stands before
                // it and the operator stays in currOp.
                if (currOp != null) {
                    if (i != 0) canAssignOp = true;
                    if (canAssignOp) {
                        out.set(out.size() - 2, currOp);
                        currOp = null;
                    }
                }

                // A group reduced to one entry is replaced by that entry, so no wrappers like
                // "(2)" remain.
                if (childOut.size() == 1) {
                    out.set(out.size() - 1, childOut.get(0));
                }
            } else {
                Object val = currntObj;
                // The lowered value is computed before the target check, so only entries kept
                // after the target are renumbered; operators never change.
                if (isRemoved && currntObj instanceof String && ((String) currntObj).matches("\\d+")) {
                    int n = Integer.parseInt((String) currntObj) - 1;
                    val = Integer.toString(n);
                }
                // A target at the start of a list takes the operator after it with it (the i++
                // skips that operator); anywhere else it takes the operator before it, which is
                // the last entry already copied to out.
                if (currntObj.equals(target) && i == 0) {

                    if (i + 1 < ast.size()) currOp = ast.get(i + 1);
                     else currOp = null;

                    isRemoved = true;

                    i++;
                } else if (currntObj.equals(target)) {
                    if (!out.isEmpty()) out.remove(out.size() - 1);
                    isRemoved = true;
                } else {
                    out.add(val);
                }
            }
        }

        return new org.json.JSONObject()
                .put("currOp", currOp)
                .put("isRemoved", isRemoved);
    }

    private static void buildString(List<Object> list, StringBuilder sb) {
        boolean first = true;
        for (Object obj : list) {
            if (!first) sb.append(" ");
            if (obj instanceof List) {
                sb.append("(");
                buildString((List<Object>) obj, sb);
                sb.append(")");
            } else {
                sb.append(obj.toString());
            }
            first = false;
        }
    }

    /**
     * Works bottom-up, so nested singletons such as ((1)) collapse all the way to 1.
     */
    private static List<Object> unwrapSingletons(List<Object> list) {
        List<Object> result = new ArrayList<>();
        for (Object obj : list) {
            if (obj instanceof List) {
                List<Object> inner = unwrapSingletons((List<Object>) obj);
                if (inner.size() == 1) {
                    result.add(inner.get(0)); // unwrap single element list
                } else {
                    result.add(inner);
                }
            } else {
                result.add(obj);
            }
        }
        return result;
    }

    private static void collectOperators(List<Object> node, List<String> operators) {
        for (Object element : node) {
            if (element instanceof List) {
                collectOperators((List<Object>) element, operators);
            } else if (element instanceof String) {
                String value = ((String) element).toLowerCase();
                if (value.equals("and") || value.equals("or")) {
                    operators.add(value);
                }
            }
        }
    }

    public static List<String> extractLogicOperators(List<Object> parsed) {
        List<String> operators = new ArrayList<>();

        // The leading "and" stands in for the first row, which has no operator before it, so a
        // valid tree yields one entry per number, lined up with the order of getNumberLevels.
        operators.add("and");

        try {
            collectOperators(parsed, operators);
        } catch (IllegalArgumentException ignored) {}

        return operators;
    }

    /**
     * The outermost list is level 0 and each sublist adds one; [[1, and, 2], or, 3] gives 1 at
     * level 1, 2 at level 1 and 3 at level 0, kept in order of appearance.
     */
    public static Map<Integer, Integer> getNumberLevels(List<Object> parsed) {
        Map<Integer, Integer> numberLevels = new LinkedHashMap<>();
        traverse(parsed, 0, numberLevels);
        return numberLevels;
    }

    @SuppressWarnings("unchecked")
    private static void traverse(List<Object> node, int level, Map<Integer, Integer> numberLevels) {
        for (Object elem : node) {
            if (elem instanceof List) {
                traverse((List<Object>) elem, level + 1, numberLevels);
            } else if (isPositiveInteger((String) elem)) {
                numberLevels.put(Integer.valueOf((String) elem), level);
            }
        }
    }

    private static boolean isPositiveInteger(String str) {
        return str != null && str.matches("\\d+");
    }

    private static boolean isOperator(String token) {
        return token != null && (token.equals("and") || token.equals("or"));
    }

    private static boolean isNumber(String token) {
        return token != null && token.matches("\\d+");
    }

    public static String formatExpressionToOldFormat(String expr) {
        List<Object> tokens = parseExpression(expr);
        List<Object> reduced = reduceByThree(tokens);
        return constructExpression(reduced);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> reduceByThree(List<Object> input) {
        // A top level that holds a single group, as parseExpression returns for unbracketed input,
        // is opened so that its items get regrouped.
        if (input.size() == 1) {
            input = (List<Object>) input.get(0);
        }

        List<Object> list = new ArrayList<>(input);

        // Clearing the subList view removes the first three items from list, and their copy goes
        // back in at the front, so "1 and 2 or 3 and 4" becomes "(((1 and 2) or 3) and 4)",
        // grouped left to right whatever the operators; nested groups are left as they are.
        while (list.size() > 3) {
            List<Object> firstThree = list.subList(0, 3);
            List<Object> grouped = new ArrayList<>(firstThree);
            firstThree.clear();
            list.add(0, grouped);
        }

        List<Object> result = new ArrayList<>();
        result.add(list);
        return result;
    }
}
