/*
 * Turns a parsed search query into a JSON criteria tree as the parse walker visits it. enterQuery
 * gives the caller's queryObject and one group AND logic. Each regular criterion fills the pending
 * criteria object, which enterExpression may first tag with a logic operator, and is then appended
 * to a list. exitQuery stores that list in the group, and the group in queryObject.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.listener;

import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryBaseListener;
import com.calvodex.ads.fw.common.antlr.searchquery.auto.SearchQueryParser;
import com.calvodex.ads.fw.common.antlr.searchquery.util.CriteriaBuilderUtil;
import com.calvodex.ads.fw.common.search.exception.CustomAntlrException;
import com.calvodex.ads.fw.common.search.exception.ErrorCode;

import org.antlr.v4.runtime.tree.ParseTree;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedCriteriaGenerator extends SearchQueryBaseListener {

	private JSONObject queryObject;
	private JSONObject group;
	/**
	 * Every finished criterion in visit order; exitQuery attaches it to group.
	 */
	private JSONArray crit;
	/**
	 * Criterion being filled; logic set by enterExpression is kept when enterRegCriteria appends
	 * it.
	 */
	private JSONObject criteria;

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
			queryObject.put("logic", CriteriaBuilderUtil.EXPRESSION_OPERATOR_MAPPING.get("AND"));
			this.group.put("isArr", true);
			this.group.put("logic", CriteriaBuilderUtil.EXPRESSION_OPERATOR_MAPPING.get("AND"));
			this.criteria = new JSONObject();
			this.criteria.put("isArr", false);
		} catch (JSONException e) {
			throw new CustomAntlrException(ErrorCode.A101, e);
		}
	}

	@Override
	public void enterExpression(SearchQueryParser.ExpressionContext ctx) {
		try {
			// The first sibling whose text equals this expression's text is taken as its position,
			// so identical sibling expressions both resolve to the first.
			Object x[] = ctx.getParent().children.toArray();

			for (int i = 0; i < x.length; i++) {
				ParseTree y = (ParseTree) x[i];
				String nodeValue = y.getText();

				if (nodeValue.equals(ctx.getText())) {
					// Walks back to the nearest preceding operator token; an expression with none
					// before it gets no logic here.
					for (int j = i - 1; j >= 0; j--) {
						ParseTree z = (ParseTree) x[j];
						if (CriteriaBuilderUtil.EXPRESSION_OPERATOR_MAPPING.containsKey(z.getText().toUpperCase().trim())) {
							this.criteria.put("logic", CriteriaBuilderUtil.EXPRESSION_OPERATOR_MAPPING.get(z.getText().toUpperCase().trim()));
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
			SearchQueryParser.DefaultValueContext dv = ctx.defaultValue();

			String key, value, condition;
			if (dv == null) {
				JSONObject title;
				key = ctx.key().getText();
				condition = ctx.comparator().getText().trim();
				// Quotes go before the wildcard checks, so "*err*" and *err* both become CONTAINS
				// with value err.
				value = ctx.value().getText().replaceAll("\"", "");
				boolean starts = value.startsWith("*");
				boolean ends = value.endsWith("*");
				boolean notOperator = condition.contains("!");

				if (starts && ends) {
					condition = notOperator ? "NOT_CONTAINS" : "CONTAINS";
					// Math.max keeps the end index at least 1, so a lone * yields an empty value
					// instead of an exception.
					value = value.substring(1, Math.max(1, value.length() - 1));
				} else if (ends) {
					condition = notOperator ? "NOT_STARTS" : "STARTS_WITH";
					value = value.substring(0, value.length() - 1);
				} else if (starts) {
					condition = notOperator ? "NOT_ENDS" : "ENDS_WITH";
					value = value.substring(1);
				} else if (condition.contains("contains")) {
					condition = condition.contains("not") ? "NOT_CONTAINS" : "CONTAINS";
				}

				title = new JSONObject();
				title.put("string", key);

				// The stored key loses its asterisks, while the title keeps the key as typed.
				this.criteria.put("key", key.replace("*", ""));
				this.criteria.put("title", title);
				this.criteria.put("condi", CriteriaBuilderUtil.CONDITIONAL_OPERATOR_MAPPING.get(condition));
				this.criteria.put("type", CriteriaBuilderUtil.getType(key));
				this.criteria.put("value", value);

			} else {

				// A bare default value becomes a TEXT CONTAINS search on MESSAGE.
				JSONObject title;

				title = new JSONObject();
				title.put("string", "MESSAGE");

				this.criteria.put("key", "MESSAGE");
				this.criteria.put("title", title);
				this.criteria.put("condi", CriteriaBuilderUtil.CONDITIONAL_OPERATOR_MAPPING.get("CONTAINS"));
				this.criteria.put("type", CriteriaBuilderUtil.TYPE_OPERATOR_MAPPING.get("TEXT"));
				this.criteria.put("value", ctx.defaultValue().getText());
			}

			// Appending and then replacing the object stops later criteria from overwriting this
			// one.
			this.crit.put(criteria);
			this.criteria = new JSONObject();
			this.criteria.put("isArr", false);
		} catch (JSONException e) {
			throw new CustomAntlrException(ErrorCode.A101, e);
		}
	}

	@Override
	public void exitQuery(SearchQueryParser.QueryContext ctx) {
		try {
			this.group.put("crit", this.crit);
			// crit holds a single group wrapping all criteria.
			this.queryObject.put("crit", new JSONArray().put(this.group));
		} catch (JSONException e) {
			throw new CustomAntlrException(ErrorCode.A101, e);
		}
	}
}
