/*
 * Builds a nested JSON criteria tree in the caller's queryObject while the ANTLR walker runs.
 * enterQuery marks queryObject and an inner group as arrays joined by AND. Each regCriteria node
 * fills the pending criteria object with key, title, condition code, type code and value, appends
 * it to crit, and starts a new object. enterExpression writes the nearest preceding AND or OR into
 * that pending object. exitQuery stores crit in the group and makes the group the single entry of
 * queryObject's crit. JSON errors are rethrown as CustomAntlrException with code A101.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.listener;

import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.calvodex.ads.fw.common.search.exception.CustomAntlrException;
import com.calvodex.ads.fw.common.search.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.antlr.v4.runtime.tree.ParseTree;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedCriteriaGenerator extends SearchQueryBaseListener {

    private JSONObject queryObject;
    private JSONObject group;
    private JSONArray crit;
    private JSONObject criteria;

    /**
     * Maps comparator text, or the wildcard names derived in enterRegCriteria, to condition codes;
     * a comparator not listed here looks up as null.
     */
    private static final HashMap<String, Integer> CONDITIONAL_OPERATOR_MAPPING = new HashMap<String, Integer>() {

        {
            put("=", 1);
            put("!=", 2);
            put("STARTS_WITH", 3);
            put("CONTAINS", 4);
            put("NOT_STARTS", 8);
            put("NOT_CONTAINS", 9);
            put("<", 11);
            put(">", 12);
            put("ENDS_WITH", 15);
            put("NOT_ENDS", 16);
        }

    };

    private static final HashMap<String, Integer> TYPE_OPERATOR_MAPPING = new HashMap<String, Integer>() {

        {
            put("NUMBER", 101);
            put("TEXT", 102);
            put("SELECT", 103);
        }

    };

    private static final HashMap<String, Integer> EXPRESSION_OPERATOR_MAPPING = new HashMap<String, Integer>() {
        {
            put("AND", 111);
            put("OR", 100);
        }
    };

    /**
     * getType matches these exactly, case included: SEVERITY maps to SELECT, but severity maps to
     * TEXT.
     */
    private static final ArrayList<String> ALL_TYPE_FIELDS = new ArrayList<>(Arrays.asList("SEVERITY", "FACILITY"));

    private static final ArrayList<String> ALL_NUMERIC_FIELDS = new ArrayList<>();

    public AdvancedCriteriaGenerator(JSONObject queryObject) {
        this.queryObject = queryObject;
        this.group = new JSONObject();
        this.crit = new JSONArray();
        this.criteria = new JSONObject();
    }

    @Override
    public void enterQuery(SearchQueryParser.QueryContext ctx) {
        try {
            queryObject.put("isArr", true);
            queryObject.put("logic", EXPRESSION_OPERATOR_MAPPING.get("AND"));
            group.put("isArr", true);
            group.put("logic", EXPRESSION_OPERATOR_MAPPING.get("AND"));
            // Replaces the constructor's empty criterion with one flagged isArr false, the same
            // shape later criteria get.
            criteria = new JSONObject();
            criteria.put("isArr", false);
        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101, e);
        }
    }

    @Override
    public void enterExpression(SearchQueryParser.ExpressionContext ctx) {
        try {
            // Finds this expression by comparing sibling text, so among identical siblings the
            // first match wins, then scans left for an AND or OR token, trimmed and
            // case-insensitive; logic stays unset if none precedes it.
            Object[] siblings = ctx.getParent().children.toArray();
            for (int i = 0; i < siblings.length; i++) {
                ParseTree sibling = (ParseTree) siblings[i];
                String nodeValue = sibling.getText();
                if (nodeValue.equals(ctx.getText())) {
                    for (int j = i - 1; j >= 0; j--) {
                        ParseTree previous = (ParseTree) siblings[j];
                        if (EXPRESSION_OPERATOR_MAPPING.containsKey(previous.getText().toUpperCase().trim())) {
                            // Written into the pending object, so the logic belongs to the next
                            // criterion enterRegCriteria pushes.
                            criteria.put("logic", EXPRESSION_OPERATOR_MAPPING.get(previous.getText().toUpperCase().trim()));
                            return;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101, e);
        }
    }

    @Override
    public void enterRegCriteria(SearchQueryParser.RegCriteriaContext ctx) {
        try {
            SearchQueryParser.DefaultValueContext defaultValue = ctx.defaultValue();
            if (defaultValue == null) {
                String field = ctx.key().getText();
                String comparator = ctx.comparator().getText().trim();
                // Quotes are stripped before the wildcard checks. A trailing * means starts-with
                // and a leading * means ends-with, and a ! in the comparator picks the negated
                // form: host != web* becomes NOT_STARTS, code 8, with value web.
                String value = ctx.value().getText().replaceAll("\"", "");
                boolean endsWith = value.startsWith("*");
                boolean startsWith = value.endsWith("*");
                boolean not = comparator.contains("!");
                if (startsWith && endsWith) {
                    comparator = not ? "NOT_CONTAINS" : "CONTAINS";
                    // For a lone *, both flags are set and Math.max turns substring(1, 0) into
                    // substring(1, 1), giving an empty CONTAINS value.
                    value = value.substring(1, Math.max(1, value.length() - 1));
                } else if (startsWith) {
                    comparator = not ? "NOT_STARTS" : "STARTS_WITH";
                    value = value.substring(0, value.length() - 1);
                } else if (endsWith) {
                    comparator = not ? "NOT_ENDS" : "ENDS_WITH";
                    value = value.substring(1);
                }
                JSONObject title = new JSONObject();
                title.put("string", field);
                // The stored key has every * removed, while title and getType see the field as
                // written.
                criteria.put("key", field.replace("*", ""));
                criteria.put("title", title);
                criteria.put("condi", CONDITIONAL_OPERATOR_MAPPING.get(comparator));
                criteria.put("type", getType(field));
                criteria.put("value", value);
            } else {
                // A bare default value always becomes a TEXT-typed MESSAGE contains search, with
                // its text kept verbatim.
                JSONObject title = new JSONObject();
                title.put("string", "MESSAGE");
                criteria.put("key", "MESSAGE");
                criteria.put("title", title);
                criteria.put("condi", CONDITIONAL_OPERATOR_MAPPING.get("CONTAINS"));
                criteria.put("type", TYPE_OPERATOR_MAPPING.get("TEXT"));
                criteria.put("value", ctx.defaultValue().getText());
            }
            // Starts a fresh object so the next criterion does not overwrite the one just pushed.
            crit.put(criteria);
            criteria = new JSONObject();
            criteria.put("isArr", false);
        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101, e);
        }
    }

    @Override
    public void exitQuery(SearchQueryParser.QueryContext ctx) {
        try {
            this.group.put("crit", this.crit);
            this.queryObject.put("crit", new JSONArray().put(this.group));
        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101, e);
        }
    }

    /**
     * NUMBER is checked first, then SELECT; any other field is TEXT.
     */
    private int getType(String field) {
        if (ALL_NUMERIC_FIELDS.contains(field)) {
            return TYPE_OPERATOR_MAPPING.get("NUMBER");
        } else if (ALL_TYPE_FIELDS.contains(field)) {
            return TYPE_OPERATOR_MAPPING.get("SELECT");
        }
        return TYPE_OPERATOR_MAPPING.get("TEXT");
    }
}
