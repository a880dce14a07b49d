/*
 * Builds Criteria objects from a criteria row and joins them into one string. The row method picks
 * a builder by value type. Custom and lego values go to a reflective StringProcessHook.
 * Single-line, multi and number values map operators directly, and date values become
 * epoch-millisecond bounds. A StringPostProcessHook named by the row may then replace the result,
 * and the list overload fills the '#' slots of a pattern with each Criteria's text in list order.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.constructor;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.modal.ElegantCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.custom.StringProcessHook;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.post.StringPostProcessHook;
import com.calvodex.ads.fw.criteriabuilder.modal.stringformat.Criteria;
import com.calvodex.ads.fw.criteriabuilder.util.CriteriaDateUtil;
import com.calvodex.ads.fw.criteriabuilder.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class StringConstructor {

	/**
	 * Value types missing from the switch leave criteria null, and that null still reaches a
	 * post-process hook if one applies.
	 */
	public static Criteria getCriteriaString(ElegantCriteriaRow criteriaRowObj, JSONObject properties) throws Exception {

		CriteriaValueType valueType = criteriaRowObj.getValueType();
		Criteria criteria = null;

		switch (valueType) {
			case ELEGANT_CUSTOM_VALUE:
			case ELEGANT_LEGO_VALUE:
				criteria = getCustomCriteria(criteriaRowObj, properties);
				break;
			case ELEGANT_SINGLE_LINE:
			case ELEGANT_MULTI_VALUE:
			case ELEGANT_NUMBER_VALUE:
				criteria = getCriteriaForSingleLineValue(criteriaRowObj);
				break;
			case ELEGANT_DATE_VALUE:
				criteria = getCriteriaForElegantDate(criteriaRowObj);
				break;
		}

		// The class is loaded with initialize false only to test its type. A processor of another
		// type leaves the criteria as built, and a name that cannot be loaded throws.
		if (criteriaRowObj.hasDataProcessorClass() && StringPostProcessHook.class.isAssignableFrom(Class.forName(criteriaRowObj.getDataProcessorClassName(), false, StringConstructor.class.getClassLoader()))) {

			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
			Class<?> classHandler = reflectionHandler.forName(criteriaRowObj.getDataProcessorClassName(), (String) null, StringPostProcessHook.class.getName());
			StringPostProcessHook instance = (StringPostProcessHook) reflectionHandler.getConstructor().newInstance();
			Method method = classHandler.getMethod("getCriteria", ElegantCriteriaRow.class, Criteria.class, JSONObject.class);
			method.setAccessible(true);
			// The hook's return value replaces the criteria. Exceptions thrown inside the hook
			// arrive wrapped in InvocationTargetException.
			criteria = (Criteria) method.invoke(instance, criteriaRowObj, criteria, properties);
		}

		return criteria;
	}

	/**
	 * Custom and lego values have no fallback. A row without a processor, or with one that is not
	 * a StringProcessHook, ends in the exception below.
	 */
	private static Criteria getCustomCriteria(ElegantCriteriaRow criteriaRowObj, JSONObject properties) throws Exception {

		if (criteriaRowObj.hasDataProcessorClass() && StringProcessHook.class.isAssignableFrom(Class.forName(criteriaRowObj.getDataProcessorClassName(), false, StringConstructor.class.getClassLoader()))) {

			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
			Class<?> classHandler = reflectionHandler.forName(criteriaRowObj.getDataProcessorClassName(), (String) null, StringProcessHook.class.getName());
			StringProcessHook instance = (StringProcessHook) reflectionHandler.getConstructor().newInstance();
			Method method = classHandler.getMethod("getCriteria", ElegantCriteriaRow.class, JSONObject.class);
			method.setAccessible(true);

			return (Criteria) method.invoke(instance, criteriaRowObj, properties);
		}

		throw new Exception("Custom criteria must have getCriteriaString method defined.");
	}

	/**
	 * Value operators use the row value's string form, while the empty and null checks pass a null
	 * value. Any other operator, such as a date one, yields null.
	 */
	private static Criteria getCriteriaForSingleLineValue(ElegantCriteriaRow criteriaRowObj) throws Exception {

		Operator operator = criteriaRowObj.getOperator();
		Criteria criteria;

		switch (operator) {
			case IS:
			case LIKE:
			case STARTS_WITH:
			case ENDS_WITH:
			case GREATER_EQUAL:
			case GREATER_THAN:
			case LESS_EQUAL:
			case LESS_THAN:
			case CONTAINS:
			case IS_NOT:
			case NOT_LIKE:
			case NOT_CONTAINS:
			case DOES_NOT_STARTS_WITH:
			case DOES_NOT_ENDS_WITH:
			case IN:
			case NOT_IN:
				criteria = new Criteria(criteriaRowObj.getAppDisplayName(), criteriaRowObj.getFieldDisplayName(), criteriaRowObj.getValue().toString(), operator.getDisplayName());
				break;
			case IS_EMPTY:
			case IS_NOT_EMPTY:
			case IS_NULL:
			case IS_NOT_NULL:
				criteria = new Criteria(criteriaRowObj.getAppDisplayName(), criteriaRowObj.getFieldDisplayName(), null, operator.getDisplayName());
				break;
			default:
				criteria = null;
				break;
		}
		return criteria;
	}

	private static Criteria getCriteriaForElegantDate(ElegantCriteriaRow criteriaRowObj) throws Exception {

		Operator operator = criteriaRowObj.getOperator();
		Object valueObject = criteriaRowObj.getValue(true);
		if (valueObject instanceof JSONObject) {
			JSONObject jsonValueObject = new JSONObject(valueObject.toString());
			// A "period" holding startDate and endDate text becomes a plain object with both as
			// epoch milliseconds. A JSONObject without "period" passes on unchanged.
			if (jsonValueObject.has("period")) {
				valueObject = new JSONObject()
						.put("startDate", DateTimeUtil.getInstant(jsonValueObject.getJSONObject("period").getString("startDate")).toEpochMilli())
						.put("endDate", DateTimeUtil.getInstant(jsonValueObject.getJSONObject("period").getString("endDate")).toEpochMilli());
			}
		} else if (valueObject instanceof String || valueObject instanceof Long) {
			// A Long is already epoch milliseconds, and a String is parsed first. The row's meta
			// decides whether the moment is wrapped as a time-picker value.
			long epoch = (valueObject instanceof Long) ? (Long) valueObject : DateTimeUtil.getInstant((String) valueObject).toEpochMilli();
			valueObject = CriteriaDateUtil.wrapSingleMomentDate(epoch, CriteriaDateUtil.isTimePicker(criteriaRowObj.getMeta()));
		}
		JSONObject value = CriteriaDateUtil.getDateValue(operator, valueObject, false);
		Criteria criteria;
		// Before-style operators keep only the lower bound. With startDate 1000 the result is
		// field LESS_THAN 1000.
		if (operator.equals(Operator.BEFORE_A_DATE) || operator.equals(Operator.BEFORE_N_DAYS)) {
			criteria = new Criteria(criteriaRowObj.getAppDisplayName(), criteriaRowObj.getFieldDisplayName(), Long.valueOf(value.getLong("startDate")), Operator.LESS_THAN.getDisplayName());
		} else if (operator.equals(Operator.AFTER_A_DATE)) {
			criteria = new Criteria(criteriaRowObj.getAppDisplayName(), criteriaRowObj.getFieldDisplayName(), Long.valueOf(value.getLong("startDate")), Operator.GREATER_THAN.getDisplayName());
		} else {
			criteria = new Criteria(criteriaRowObj.getAppDisplayName(), criteriaRowObj.getFieldDisplayName(), new Object[]{Long.valueOf(value.getLong("startDate")), Long.valueOf(value.getLong("endDate"))}, Operator.BETWEEN.getDisplayName());
			if (operator.equals(Operator.NOT_ON_A_DATE) || operator.equals(Operator.NOT_BETWEEN)) {
				// Negated ranges replace the BETWEEN pair with two halves joined by or. For bounds
				// 1000 and 2000 the result is less than "1000" or greater than "2000", with string
				// bounds.
				criteria = new Criteria(criteriaRowObj.getAppDisplayName(), criteriaRowObj.getFieldDisplayName(), String.valueOf(value.getLong("startDate")), Operator.LESS_THAN.getDisplayName());
				criteria = criteria.or(new Criteria(criteriaRowObj.getAppDisplayName(), criteriaRowObj.getFieldDisplayName(), String.valueOf(value.getLong("endDate")), Operator.GREATER_THAN.getDisplayName()));
			}
		}

		return criteria;

	}

	/**
	 * Fills each '#' with the next criteria's text, so "(# and #)" with A and B gives "(A and B)".
	 * More criteria than slots throws, and extra slots stay '#'.
	 */
	public static String getCriteriaString(ArrayList<Criteria> criteriaRows, String hashPattern) throws Exception {
		for (Criteria criteria : criteriaRows) {
			if (!hashPattern.contains("#")) {
				throw new Exception("Invalid pattern");
			}
			// quoteReplacement keeps '$' and backslash in the criteria text literal.
			hashPattern = hashPattern.replaceFirst("#", Matcher.quoteReplacement(criteria.toString()));
		}
		return hashPattern;
	}

}
