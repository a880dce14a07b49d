/*
 * Builds Elasticsearch bool queries from simple filter conditions. Each instance holds one
 * BoolQueryBuilder, made from a field, value and numeric comparator, from a painless script over
 * fields, or wrapped as given. getESQueryBuilder joins two instances with AND or OR, so a list of
 * filters can be folded into one query step by step. Failures while building are printed and leave
 * an empty or partial query instead of an exception.
 */
package com.adventnet.sym.adsm.common.server.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class ESQueryBuilder {

	private static Logger logger = Logger.getLogger(ESQueryBuilder.class.getName());

	public static final String AND = "AND";
	public static final String OR = "OR";
	public static final String LOGICAL_AND_EQUAL = "LOGICAL_AND_EQUAL";

	/**
	 * Set only by the three-argument constructor and read only by constructQueryBuilder, which may
	 * rewrite value.
	 */
	private String field;
	private Object value;
	private Integer comparator;

	/**
	 * Read by callers and by getESQueryBuilder through getQueryBuilder; an AND join can add
	 * clauses to it in place.
	 */
	private BoolQueryBuilder queryBuilder;

	public ESQueryBuilder(){}

	public ESQueryBuilder(String field, Object value, Integer comparator){
		this.field = field;
		this.value = value;
		this.comparator = comparator;
		this.queryBuilder = constructQueryBuilder();
	}

	/**
	 * Only the LOGICAL_AND_EQUAL function yields clauses; any other name leaves an empty query,
	 * which getESQueryBuilder treats as no condition.
	 */
	public ESQueryBuilder(String functionName, ArrayList fields, Map<String, Object> scriptParams){
		this.queryBuilder = constructScriptQueryBuilder(functionName, fields, scriptParams);
	}

	public ESQueryBuilder(BoolQueryBuilder queryBuilder){
		this.queryBuilder = queryBuilder;
	}
	
	public BoolQueryBuilder getQueryBuilder() {
		return queryBuilder;
	}

	private BoolQueryBuilder constructQueryBuilder() {
		// Timestamps are compared as epoch milliseconds
		if (value instanceof Timestamp) {
			value = ((Timestamp) value).getTime();
		}
		BoolQueryBuilder query = new BoolQueryBuilder();
		BoolQueryBuilder tempQuery = null;
		Object[] objectArray = null;
		try {
			// A null comparator fails on unboxing and an unknown one reaches default; both return
			// an empty query.
			switch (comparator) {

			case 0: { // equal
				// Equality with null means the field is missing, so the exists check is negated.
				if (value == null) {
					tempQuery = new BoolQueryBuilder();
					tempQuery.mustNot(ESQueryUtil.getExistsQueryBuilder(field));
					query.must(tempQuery);
				} else {
					query.must(ESQueryUtil.getTermQueryBuilder(field, value));
				}
				break;
			}

			case 1: { // not equal
				// Inequality with null means the field is present.
				if (value == null) {
					tempQuery = new BoolQueryBuilder();
					tempQuery.must(ESQueryUtil.getExistsQueryBuilder(field));
					query.must(tempQuery);
				} else {
					query.mustNot(ESQueryUtil.getTermQueryBuilder(field, value));
				}
				break;
			}

			case 2:
			case 12: { // contains
				// These cases cast value to String; any other type throws, is caught, and leaves
				// the query empty.
				query.must(ESQueryUtil.getContainsQueryBuilder(field, (String) value));
				break;
			}

			case 3:
			case 13: { // not contains
				query.mustNot(ESQueryUtil.getContainsQueryBuilder(field, (String) value));
				break;
			}

			case 4: { // greater than or equal
				query.must(ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder(field, value));
				break;
			}

			case 5: { // greater than
				query.must(ESQueryUtil.getGreaterThanRangeQueryBuilder(field, value));
				break;
			}

			case 6: { // less than or equal
				query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder(field, value));
				break;
			}

			case 7: { // less than
				query.must(ESQueryUtil.getLessThanRangeQueryBuilder(field, value));
				break;
			}

			case 8: { // in
				// value must be an Object[]; nulls are pulled out and stand for a missing field.
				objectArray = (Object[]) value;
				List<Object> valueList = new ArrayList<>();
				ArrayList<Object> tempList;
				Collections.addAll(valueList, objectArray);
				// For example {"a", null} matches documents where the field is absent or holds
				// "a", as the two should clauses sit inside one must clause.
				if (valueList.contains(null)) {
					BoolQueryBuilder temp = new BoolQueryBuilder();
					temp.should(new BoolQueryBuilder().mustNot(ESQueryUtil.getExistsQueryBuilder(field)));
					tempList = new ArrayList<>();
					tempList.add(null);
					valueList.removeAll(tempList);
					temp.should(ESQueryUtil.getTermsQueryBuilder(field, valueList));
					query.must(temp);
				} else {
					query.must(ESQueryUtil.getTermsQueryBuilder(field, valueList));
				}
				break;
			}

			case 9: { // not in
				objectArray = (Object[]) value;
				List<Object> valueList = new ArrayList<>();
				Collections.addAll(valueList, objectArray);
				// With a null listed, the field must exist and hold none of the other values,
				// after one null is taken out.
				if (valueList.contains(null)) {
					BoolQueryBuilder temp = new BoolQueryBuilder();
					temp.must(ESQueryUtil.getExistsQueryBuilder(field));
					valueList.remove(null);
					temp.mustNot(ESQueryUtil.getTermsQueryBuilder(field, valueList));
					query.must(temp);
				} else {
					query.mustNot(ESQueryUtil.getTermsQueryBuilder(field, valueList));
				}
				break;
			}

			case 10: { // starts with
				query.must(ESQueryUtil.getStartsWithQueryBuilder(field, (String) value));
				break;
			}

			case 11: { // ends with
				query.must(ESQueryUtil.getEndsWithQueryBuilder(field, (String) value));
				break;
			}

			case 14: { // between
				objectArray = (Object[]) value;
				// Expects an Object[] of at least two bounds, lower first: {10, 20} gives a range
				// from 10 to 20.
				query.must(ESQueryUtil.getRangeQueryBuilder(field, objectArray[0], objectArray[1]));
				break;
			}

			case 15: { // not between
				objectArray = (Object[]) value;
				query.mustNot(ESQueryUtil.getRangeQueryBuilder(field, objectArray[0], objectArray[1]));
				break;
			}

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}

	public BoolQueryBuilder constructScriptQueryBuilder(String functionName, ArrayList fields, Map<String, Object> scriptParams) {

		BoolQueryBuilder query = new BoolQueryBuilder();
		Script script;
		try {

			if(functionName.equalsIgnoreCase(ESQueryBuilder.LOGICAL_AND_EQUAL)) {
				// For fields ["a", "b", "c"] the script source becomes (a & b) == c, run with
				// scriptParams as its params.
				StringBuilder doc = new StringBuilder();
				/*
				 * (fields[0] & fields[1]) == fields[2]
				 */

				doc.append("(");
				doc.append((String)fields.get(0));
				doc.append(" & ");
				doc.append((String)fields.get(1));
				doc.append(")");
				doc.append(" == ");
				doc.append((String)fields.get(2));

				script = new Script(ScriptType.INLINE, "painless", doc.toString(), scriptParams);

				query.must(QueryBuilders.scriptQuery(script));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}

	public static ESQueryBuilder getESQueryBuilder(ESQueryBuilder firstQueryBuilder, ESQueryBuilder secondQueryBuilder, String queryJoinCriteria) {
		BoolQueryBuilder returnedQueryBuilder = null;
		BoolQueryBuilder tempQuery = null;

		// An empty second query adds nothing, so the first is returned as it stands whatever the
		// join criteria.
		if(secondQueryBuilder.getQueryBuilder().hasClauses()){

			// Any criteria other than AND is treated as OR.
			if(queryJoinCriteria.equals(ESQueryBuilder.AND)){
				// AND adds the second query as a must clause to the first builder itself, so the
				// first instance changes too; an empty first is replaced by the second.
				returnedQueryBuilder = firstQueryBuilder.getQueryBuilder().hasClauses()
						? firstQueryBuilder.getQueryBuilder().must(secondQueryBuilder.getQueryBuilder())
								: secondQueryBuilder.getQueryBuilder();
			} else{
				tempQuery = new BoolQueryBuilder();
				if(firstQueryBuilder.getQueryBuilder().hasClauses()) {
					tempQuery.should(firstQueryBuilder.getQueryBuilder());
				}
				tempQuery.should(secondQueryBuilder.getQueryBuilder());
				// tempQuery holds only should clauses, so at least one must match; an empty first
				// leaves only the second.
				returnedQueryBuilder = new BoolQueryBuilder().must(tempQuery);
			}
		} else{
			returnedQueryBuilder = firstQueryBuilder.getQueryBuilder();
		}

		return new ESQueryBuilder(returnedQueryBuilder);
	}
}
