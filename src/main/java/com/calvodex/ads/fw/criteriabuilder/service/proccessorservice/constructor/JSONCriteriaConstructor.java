/*
 * Builds a criteria-matcher Criteria from one configured criteria row, and combines several
 * finished Criteria by following a bracketed expression string. For a row, the public
 * getJsonCriteria picks a builder by the row's value type, and that builder maps the row's
 * operator to a JSON operator string. Most negative operators OR in an IS_NOT_EXIST test, so
 * records that lack the field also match. A post-process hook, loaded by reflection, may then
 * replace the built result. The second getJsonCriteria evaluates the expression with two stacks,
 * taking list entries in the order their '#' markers appear.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.constructor;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.JSONOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.custom.JSONProcessHook;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.post.JSONPostProcessHook;
import com.calvodex.ads.fw.criteriabuilder.util.CriteriaDateUtil;
import com.calvodex.ads.fw.criteriabuilder.util.CriteriaProcessorUtil;
import com.calvodex.ads.fw.criteriabuilder.util.DateTimeUtil;
import com.calvodex.criteriamatcher.core.data.Criteria;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so calls share no state and need no set order.
 */
public class JSONCriteriaConstructor {
	
	/**
	 * Routes the row to one builder by its value type, then lets a JSONPostProcessHook named by
	 * the row rework the result. Value types with no case here leave the criteria null before the
	 * hook step. A null value type throws NullPointerException at the enum switch.
	 */
	public static Criteria getJsonCriteria(ADSCriteriaRow criteriaRowObj, JSONObject properties) throws Exception {
		CriteriaValueType valueType = criteriaRowObj.getValueType();
		Criteria criteria = null;
		switch (valueType) {
			case SINGLE_LINE_VALUE_TYPE:
				criteria = getCriteriaForSingleLineValue(criteriaRowObj);
				break;
			case DATE_VALUE_TYPE:
				criteria = getCriteriaForDateValue(criteriaRowObj,false);
				break;	
			case DATE_WINDOWS_VALUE_TYPE:
				criteria = getCriteriaForDateValue(criteriaRowObj,true);
				break;	
			case POPUP_OBJECT_VALUE_TYPE:
				criteria = getCriteriaForPopUpValue(criteriaRowObj);
				break;
			case DEFAULT_SINGLE_LINE:
				criteria = getCriteriaForDefaultSingleLineValue(criteriaRowObj);
				break;
			case DEFAULT_SELECT:
				criteria = getCriteriaForDefaultSelectValue(criteriaRowObj);
				break;
			case ELEGANT_CUSTOM_VALUE:
				criteria = getCustomCriteria(criteriaRowObj, properties);
				break;
			case ELEGANT_LEGO_VALUE:
				criteria = getCriteriaForLego(criteriaRowObj);
				break;
			case ELEGANT_DATE_VALUE:
				criteria = getCriteriaForElegantDate(criteriaRowObj);
				break;
			// These three elegant types build criteria exactly like single-line values.
			case ELEGANT_SINGLE_LINE:
			case ELEGANT_MULTI_VALUE:
			case ELEGANT_NUMBER_VALUE:
				criteria = getCriteriaForSingleLineValue(criteriaRowObj);
				break;				
		}
		// The class is loaded without initialization only for the type check. The instance itself is created
		// through the whitelisted handler, which is also given the expected hook interface name.
		if(criteriaRowObj.hasDataProcessorClass() && JSONPostProcessHook.class.isAssignableFrom(Class.forName(criteriaRowObj.getDataProcessorClassName(), false, JSONCriteriaConstructor.class.getClassLoader()))){
			// Runs only when the named class implements JSONPostProcessHook; a class that does not
			// is skipped silently. Class.forName still throws ClassNotFoundException if the name
			// does not resolve.
			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
			Class<?> classHandler = reflectionHandler.forName(criteriaRowObj.getDataProcessorClassName(), (String) null, JSONPostProcessHook.class.getName());
			JSONPostProcessHook instance = (JSONPostProcessHook)reflectionHandler.getConstructor().newInstance();
			Method method = classHandler.getMethod("getCriteria", ADSCriteriaRow.class, Criteria.class, JSONObject.class);
			method.setAccessible(true);
			// The hook receives the criteria built so far, which may be null, and its return value
			// fully replaces it. Exceptions thrown inside the hook arrive wrapped in
			// InvocationTargetException.
			criteria = (Criteria)method.invoke(instance, criteriaRowObj, criteria, properties);
		}
		return criteria;
	}
	
	/**
	 * Custom rows get their whole criteria from a JSONProcessHook class named on the row, called
	 * as getCriteria(row, properties). A row with no processor class, or one whose class does not
	 * implement that interface, ends in an Exception.
	 */
	private static Criteria getCustomCriteria(ADSCriteriaRow criteriaRowObj, JSONObject properties) throws Exception {
		if(criteriaRowObj.hasDataProcessorClass() && JSONProcessHook.class.isAssignableFrom(Class.forName(criteriaRowObj.getDataProcessorClassName(), false, JSONCriteriaConstructor.class.getClassLoader()))){
			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
			Class<?> classHandler = reflectionHandler.forName(criteriaRowObj.getDataProcessorClassName(), (String) null, JSONProcessHook.class.getName());
			JSONProcessHook instance = (JSONProcessHook)reflectionHandler.getConstructor().newInstance();
			Method method = classHandler.getMethod("getCriteria", ADSCriteriaRow.class, JSONObject.class);
			method.setAccessible(true);
			return (Criteria)method.invoke(instance, criteriaRowObj, properties);
		}
		throw new Exception("Custom criteria must have getJSONCriteria method defined.");
	}

	/**
	 * Operators outside the listed cases return null.
	 */
	private static Criteria getCriteriaForDefaultSingleLineValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		switch (operator) {
			case DEFAULT_IS_EMPTY:
			case DEFAULT_IS_NOT_EMPTY:
			case DEFAULT_EXISTS:
				// Emptiness and existence checks ignore the row value; JSONObject.NULL is passed
				// in its place.
				Criteria criteria = new Criteria(criteriaRowObj.getFieldName(), JSONObject.NULL, operator.getJSONOperatorString());
				return criteria;
			case DEFAULT_EQUALS:
			case DEFAULT_STARTS_WITH:
			case DEFAULT_ENDS_WITH:
			case DEFAULT_LESS_THAN_OR_EQUALS:
			case DEFAULT_GREATER_THAN_OR_EQUALS:
			case DEFAULT_LESS_THAN:
			case DEFAULT_GREATER_THAN:
			case DEFAULT_CONTAINS:
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), operator.getJSONOperatorString());
				return criteria;
			case DEFAULT_NOT_EQUALS:
			case DEFAULT_NOT_CONTAINS:
			case DEFAULT_NOT_STARTS:
			case DEFAULT_NOT_ENDS:
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), operator.getJSONOperatorString());
				// Negative matches also accept records where the field does not exist at all.
				criteria =criteria.or(new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
				return criteria;
			case DEFAULT_BETWEEN:
				// The value is split on commas into the range bounds, e.g. "10,20" becomes
				// ["10","20"]. There is no trimming, so "10, 20" gives " 20".
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue().toString().split(","), operator.getJSONOperatorString());
				return criteria;
			case DEFAULT_NOT_BETWEEN:
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue().toString().split(","), operator.getJSONOperatorString());
				criteria =criteria.or(new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
				return criteria;
		}
		return null;
	}

	/**
	 * Select values are comma-separated lists. Operators other than DEFAULT_EQUALS and
	 * DEFAULT_NOT_EQUALS return null.
	 */
	private static Criteria getCriteriaForDefaultSelectValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		Criteria criteria;
		switch (operator) {
			case DEFAULT_EQUALS:
				// Equality against a select means membership, e.g. "a,b" becomes IN ["a","b"].
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue().toString().split(","), JSONOperator.IN.getJSONOperatorString());
				return criteria;
			case DEFAULT_NOT_EQUALS:
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue().toString().split(","), JSONOperator.NOT_IN.getJSONOperatorString());
				criteria =criteria.or(new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
				return criteria;
		}
		return null;
	}
	
	/**
	 * The value must be a JSONObject holding a "selection" array of strings; any other value type
	 * fails the cast with ClassCastException. Operators other than IS, IS_NOT, IN and NOT_IN
	 * return null.
	 */
	private static Criteria getCriteriaForLego(ADSCriteriaRow criteriaRowObj) throws Exception{
		Operator operator = criteriaRowObj.getOperator();
		JSONObject valueObj = (JSONObject) criteriaRowObj.getValue();
		JSONArray givenArray = valueObj.getJSONArray("selection");
		String[] selections = new String[givenArray.length()];
		for (int i = 0; i < givenArray.length(); i++) {
			selections[i] = givenArray.getString(i);
		}
		Criteria criteria = null;
		switch(operator){
		case IS:
		case IS_NOT:
			// Only the first selection is used, and an empty selection array throws
			// ArrayIndexOutOfBoundsException.
			criteria = new Criteria(criteriaRowObj.getFieldName(),selections[0], operator.getJSONOperatorString());
			return criteria;
		case IN:
			criteria = new Criteria(criteriaRowObj.getFieldName(), selections, operator.getJSONOperatorString());
			return criteria;
		case NOT_IN:
			criteria = new Criteria(criteriaRowObj.getFieldName(), selections, operator.getJSONOperatorString());
			// The not-exist alternative is built with a null value, since that test does not read
			// one.
			criteria = criteria.or(new Criteria(criteriaRowObj.getFieldName(), null, JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
			return criteria;
		}
		return criteria;
	}

	/**
	 * Operators outside the listed cases return null.
	 */
	private static Criteria getCriteriaForSingleLineValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		Criteria criteria;
		switch (operator) {
			case IS:
			case CONTAINS:
			case LIKE:
			case STARTS_WITH:
			case ENDS_WITH:
			case GREATER_EQUAL:
			case GREATER_THAN:
			case LESS_EQUAL:
			case LESS_THAN:
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), operator.getJSONOperatorString());
				return criteria;
			case IS_NOT:
			case NOT_CONTAINS:
			case DOES_NOT_STARTS_WITH:
			case DOES_NOT_ENDS_WITH:
			case NOT_LIKE:
				criteria = new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), operator.getJSONOperatorString());
				criteria =criteria.or(new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
				return criteria;
			case IN:
				// CriteriaProcessorUtil.getArrayValue turns the raw row value into the array that
				// IN matches against.
				criteria = new Criteria(criteriaRowObj.getFieldName(), CriteriaProcessorUtil.getArrayValue(criteriaRowObj.getValue()), operator.getJSONOperatorString());
				return criteria;
			case NOT_IN:
				criteria = new Criteria(criteriaRowObj.getFieldName(), CriteriaProcessorUtil.getArrayValue(criteriaRowObj.getValue()), operator.getJSONOperatorString());
				criteria =criteria.or(new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
				return criteria;
			// A field counts as empty when it matches the IS_EMPTY test or equals "". Both are
			// joined with OR.
			case IS_EMPTY:
				criteria = new Criteria(criteriaRowObj.getFieldName(), JSONObject.NULL, operator.getJSONOperatorString());
				criteria =criteria.or(new Criteria(criteriaRowObj.getFieldName(), "", JSONOperator.EQUAL.getJSONOperatorString()));
				return criteria;
			// Not empty requires both the IS_NOT_EMPTY test and a value other than "". Both are
			// joined with AND.
			case IS_NOT_EMPTY:
				criteria = new Criteria(criteriaRowObj.getFieldName(),JSONObject.NULL, operator.getJSONOperatorString());
				criteria =criteria.and(new Criteria(criteriaRowObj.getFieldName(), "", JSONOperator.NOT_EQUAL.getJSONOperatorString()));
				return criteria;
			case IS_NULL:
			case IS_NOT_NULL:
				// Null checks ignore the row value; JSONObject.NULL is passed in its place.
				criteria = new Criteria(criteriaRowObj.getFieldName(), JSONObject.NULL, operator.getJSONOperatorString());
				return criteria;
		}
		return null;
	}

	/**
	 * Normalises several date input shapes into the form CriteriaDateUtil.getDateValue accepts,
	 * then maps the operator the same way getCriteriaForDateValue does. Bounds are passed to the
	 * Criteria as decimal strings of epoch milliseconds.
	 */
	private static Criteria getCriteriaForElegantDate(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		Object valueObject = criteriaRowObj.getValue(true);
		Criteria criteria;
		if(valueObject instanceof JSONObject) {
			// The value is copied by reparsing its text. A "period" object's startDate and endDate
			// strings become epoch-millisecond numbers under the same keys. A JSON value without
			// "period" passes on unchanged.
			JSONObject jsonValueObject = new JSONObject(valueObject.toString());
			if(jsonValueObject.has("period")) {
				valueObject = new JSONObject().put("startDate", DateTimeUtil.getInstant(jsonValueObject.getJSONObject("period").getString("startDate")).toEpochMilli()).put("endDate",DateTimeUtil.getInstant(jsonValueObject.getJSONObject("period").getString("endDate")).toEpochMilli());
			}
		}else if(valueObject instanceof String || valueObject instanceof Long) {
			// A single moment may arrive as a Long epoch or as a date string parsed by
			// DateTimeUtil. It is wrapped with a flag taken from the row meta, marking whether a
			// time picker was used. Other value types reach getDateValue as they are.
			long epoch = valueObject instanceof Long ? (Long) valueObject : DateTimeUtil.getInstant((String)valueObject).toEpochMilli();
			valueObject = CriteriaDateUtil.wrapSingleMomentDate(epoch , CriteriaDateUtil.isTimePicker(criteriaRowObj.getMeta()));
		}
		JSONObject value = CriteriaDateUtil.getDateValue(operator, valueObject, false);
		// BEFORE uses only startDate (field < start) and AFTER_A_DATE uses only startDate (field >
		// start). Every other operator falls to the range branch.
		if (operator.equals(Operator.BEFORE_A_DATE) || operator.equals(Operator.BEFORE_N_DAYS)) {
			criteria = new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("startDate")), JSONOperator.LESS_THAN.getJSONOperatorString());
			return criteria;
		} else if (operator.equals(Operator.AFTER_A_DATE)) {
			criteria = new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("startDate")), JSONOperator.GREATER_THAN.getJSONOperatorString());
			return criteria;
		} else {
			// With startDate 1000 and endDate 2000 this is BETWEEN ["1000","2000"].
			criteria = new Criteria(criteriaRowObj.getFieldName(), new Object[] { String.valueOf(value.getLong("startDate")), String.valueOf(value.getLong("endDate")) },JSONOperator.BETWEEN.getJSONOperatorString());
			// NOT_ON_A_DATE and NOT_BETWEEN discard the BETWEEN and become field < "1000" OR field
			// > "2000".
			if (operator.equals(Operator.NOT_ON_A_DATE) || operator.equals(Operator.NOT_BETWEEN)) {
				criteria = new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("startDate")), JSONOperator.LESS_THAN.getJSONOperatorString());
				criteria = criteria.or(new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("endDate")), JSONOperator.GREATER_THAN.getJSONOperatorString()));
			}
			return criteria;
		}
	}
		
	/**
	 * The same operator mapping as getCriteriaForElegantDate, without reshaping the input.
	 * isWindowsTime is passed straight to CriteriaDateUtil.getDateValue, which must return a
	 * JSONObject with long startDate and, for the range branch, endDate. A missing key makes
	 * getLong throw.
	 */
	private static Criteria getCriteriaForDateValue(ADSCriteriaRow criteriaRowObj,boolean isWindowsTime) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		JSONObject value = CriteriaDateUtil.getDateValue(operator, criteriaRowObj.getValue(true), isWindowsTime);
		Criteria criteria;
		if (operator.equals(Operator.BEFORE_A_DATE) || operator.equals(Operator.BEFORE_N_DAYS)) {
			criteria = new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("startDate")), JSONOperator.LESS_THAN.getJSONOperatorString());
			return criteria;
		} else if (operator.equals(Operator.AFTER_A_DATE)) {
			criteria = new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("startDate")), JSONOperator.GREATER_THAN.getJSONOperatorString());
			return criteria;
		} else {
			criteria = new Criteria(criteriaRowObj.getFieldName(), new Object[] { String.valueOf(value.getLong("startDate")), String.valueOf(value.getLong("endDate")) },JSONOperator.BETWEEN.getJSONOperatorString());
			if (operator.equals(Operator.NOT_ON_A_DATE) || operator.equals(Operator.NOT_BETWEEN)) {
				criteria = new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("startDate")), JSONOperator.LESS_THAN.getJSONOperatorString());
				criteria = criteria.or(new Criteria(criteriaRowObj.getFieldName(), String.valueOf(value.getLong("endDate")), JSONOperator.GREATER_THAN.getJSONOperatorString()));
			}
			return criteria;
		}
	}

	private static Criteria getCriteriaForPopUpValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		Criteria criteria = null;
		// The value's text is reparsed as JSON and must contain a "selectedList" object. The keys
		// of what CriteriaProcessorUtil.getJsonObjectValue returns for that object serve as the
		// match values.
		JSONObject jsonObjectValue = new JSONObject(criteriaRowObj.getValue().toString());
		switch (operator) {
			case IS:
				// IS uses only the first key the iterator yields, so with several keys the choice
				// follows the key set's order. An empty set throws NoSuchElementException.
				criteria = new Criteria(criteriaRowObj.getFieldName(), CriteriaProcessorUtil.getJsonObjectValue(jsonObjectValue.getJSONObject("selectedList")).keySet().iterator().next(), operator.getJSONOperatorString());
				return criteria;
			case IS_NOT:
				criteria = new Criteria(criteriaRowObj.getFieldName(), CriteriaProcessorUtil.getJsonObjectValue(jsonObjectValue.getJSONObject("selectedList")).keySet().iterator().next(), operator.getJSONOperatorString());
				// The not-exist alternative receives the whole raw row value, which that test does
				// not need for matching.
				criteria =criteria.or(new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
				return criteria;
			case IN:
				// Every selected key is collected, in iteration order, into the array that IN
				// matches.
				Iterator<String> itr = CriteriaProcessorUtil.getJsonObjectValue(jsonObjectValue.getJSONObject("selectedList")).keySet().iterator();
				List<String> valueList = new ArrayList<>();
				while (itr.hasNext()) {
					valueList.add(itr.next());
				}
				criteria = new Criteria(criteriaRowObj.getFieldName(), valueList.toArray(), operator.getJSONOperatorString());
				return criteria;
			case NOT_IN:
				itr = CriteriaProcessorUtil.getJsonObjectValue(jsonObjectValue.getJSONObject("selectedList")).keySet().iterator();
				valueList = new ArrayList<>();
				while (itr.hasNext()) {
					valueList.add(itr.next());
				}
				criteria = new Criteria(criteriaRowObj.getFieldName(), valueList.toArray(), operator.getJSONOperatorString());
				criteria = criteria.or(new Criteria(criteriaRowObj.getFieldName(), criteriaRowObj.getValue(), JSONOperator.IS_NOT_EXIST.getJSONOperatorString()));
				return criteria;
		}
		// Operators other than IS, IS_NOT, IN and NOT_IN return null.
		return null;
	}

	/**
	 * Builds one Criteria per key of values, all on the same field and operator, and chains them
	 * left to right. For keys a, b, c with AND, the result is (a AND b) AND c. Any logic other
	 * than AND, null included, chains with OR. An empty values object returns null.
	 */
	private static Criteria constructCriteriaObjects(String fieldName, JSONObject values, String operator, LogicOperator logic) {
		Boolean isFirst = true;
		Criteria criteria = null;

		for (Object key : values.keySet()) {
			if (isFirst) {
				isFirst = false;
				criteria = new Criteria(fieldName, key, operator);
			} else {
				if (LogicOperator.AND.equals(logic)) {
					criteria = criteria.and(new Criteria(fieldName, key, operator));
				} else {
					criteria = criteria.or(new Criteria(fieldName, key, operator));
				}
			}
		}

		return criteria;
	}

	/**
	 * Evaluates a fully bracketed infix string over criteriaList. A '#' pushes the next unused
	 * list entry, '&' or '|' pushes an operator, and each ')' pops one operator and two operands
	 * and pushes their AND or OR. All other characters, such as '(' or spaces, are skipped. Each
	 * operator needs its own closing ')'; otherwise it is never applied and only the top operand
	 * is returned. Unbalanced input throws EmptyStackException, and more '#' than entries throws
	 * IndexOutOfBoundsException.
	 */
	public static Criteria getJsonCriteria(ArrayList<Criteria> criteriaList, String criteriaString) {
		if (criteriaString == null || criteriaString.isEmpty()) {
			return null;
		}
		// A three-character string such as "(#)" can hold only one marker, so the first entry is
		// returned without parsing.
		if (criteriaString.length() == 3) {
			return criteriaList.get(0);
		}
		Stack<Criteria> criteriaStack = new Stack<Criteria>();
		Stack<String> operatorStack = new Stack<String>();
		int criteriaCount = 0;
		for (int i = 0; i < criteriaString.length(); i++) {
			String value = String.valueOf(criteriaString.charAt(i));
			if (value.equals(")")) {
				String operator = operatorStack.pop();
				// Operands pop in reverse order, so the second operand comes off first. This keeps
				// the left operand on the left of and/or.
				Criteria secondOperand = criteriaStack.pop();
				Criteria firstOperand = criteriaStack.pop();
				if (operator.equalsIgnoreCase("&")) {
					criteriaStack.push(firstOperand.and(secondOperand));
				} else {
					criteriaStack.push(firstOperand.or(secondOperand));
				}
			} else if (value.equals("&") || value.equals("|")) {
				operatorStack.push(value);
			} else if (value.equals("#")) {
				criteriaStack.push(criteriaList.get(criteriaCount));
				criteriaCount++;
			}
		}
		// For "((#&#)|#)" the stack ends holding (c0 AND c1) OR c2, which is popped as the result.
		return criteriaStack.pop();
	}
}
