/*
 * Turns criteria rows into persistence-layer Criteria objects and combines prebuilt criteria
 * according to an expression string. The row entry point picks a builder by the row's value type,
 * and that builder picks how to compare the row's table column with its value by the row's
 * operator. Several builders add an OR clause on the same column with a null value and operator
 * code 0 to their negated comparisons. A row that names a data-processor class can supply the
 * whole criteria itself or adjust the built one; that class is resolved through a whitelisting
 * reflection helper. The second entry point folds a list of criteria in order, using two stacks
 * driven by '#', '&', '|' and parentheses.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.constructor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.custom.DBProcessHook;
import com.calvodex.ads.fw.criteriabuilder.modal.hook.post.DBPostProcessHook;
import com.calvodex.ads.fw.criteriabuilder.util.CriteriaDateUtil;
import com.calvodex.ads.fw.criteriabuilder.util.CriteriaProcessorUtil;
import com.calvodex.ads.fw.criteriabuilder.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static builders and keeps no state between calls.
 */
public class DBCriteriaConstructor {
	
	/**
	 * Returns null when the value type has no case below or when the chosen builder has no case
	 * for the row's operator. The post-process hook below still runs in that case and receives the
	 * null criteria.
	 */
	public static Criteria getDBCriteria(ADSCriteriaRow criteriaRowObj, JSONObject properties) throws Exception {
        CriteriaValueType valueType = criteriaRowObj.getValueType();
        Criteria criteria = null;
        // ELEGANT_SINGLE_LINE, ELEGANT_MULTI_VALUE and ELEGANT_NUMBER_VALUE have no builder of
        // their own and share the SINGLE_LINE_VALUE_TYPE path.
        switch (valueType) {
            case SINGLE_LINE_VALUE_TYPE:
                criteria = getCriteriaForSingleLineValue(criteriaRowObj);
                break;
            
            case DATE_VALUE_TYPE:
                criteria = getCriteriaForDateValue(criteriaRowObj, false);
                break;
            
            case DATE_WINDOWS_VALUE_TYPE:
                criteria = getCriteriaForDateValue(criteriaRowObj, true);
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
            case ELEGANT_SINGLE_LINE:    
            case ELEGANT_MULTI_VALUE:            
            case ELEGANT_NUMBER_VALUE:
            	criteria = getCriteriaForSingleLineValue(criteriaRowObj);
            	break;
            default:
                break;
        }
        // Let a post-process hook adjust the built criteria
        if(criteriaRowObj.hasDataProcessorClass() && DBPostProcessHook.class.isAssignableFrom(Class.forName(criteriaRowObj.getDataProcessorClassName(), false, DBCriteriaConstructor.class.getClassLoader()))){
        	// The class name is resolved again through the whitelisting helper, with the hook
        	// interface's name passed in. The instance comes from the helper's getConstructor(),
        	// not from Class.newInstance.
        	WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
			Class<?> classHandler = reflectionHandler.forName(criteriaRowObj.getDataProcessorClassName(), (String) null, DBPostProcessHook.class.getName());
        	DBPostProcessHook instance = (DBPostProcessHook) reflectionHandler.getConstructor().newInstance();
        	// The method is found by name and exact parameter types, so a hook without
        	// getCriteria(ADSCriteriaRow, Criteria, JSONObject) fails here with a reflection
        	// exception.
        	Method method = classHandler.getMethod("getCriteria", ADSCriteriaRow.class, Criteria.class, JSONObject.class);
            method.setAccessible(true);
            // Whatever the hook returns replaces the built criteria, including null.
            criteria = (Criteria) method.invoke(instance, criteriaRowObj, criteria, properties);
        }
        return criteria;
    }

	/**
	 * A custom value has no built-in builder, so the row must name a class assignable to
	 * DBProcessHook. A row without a processor class, or with a class of another type, ends in the
	 * exception below.
	 */
	private static Criteria getCustomCriteria(ADSCriteriaRow criteriaRowObj, JSONObject properties) throws Exception {
		if(criteriaRowObj.hasDataProcessorClass() && DBProcessHook.class.isAssignableFrom(Class.forName(criteriaRowObj.getDataProcessorClassName(), false, DBCriteriaConstructor.class.getClassLoader()))){
			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
			Class<?> classHandler = reflectionHandler.forName(criteriaRowObj.getDataProcessorClassName(), (String) null, DBProcessHook.class.getName());
	    	DBProcessHook instance = (DBProcessHook) reflectionHandler.getConstructor().newInstance();
	    	// Unlike the post-process hook, this lookup takes only the row and the properties,
	    	// because there is no criteria yet to adjust.
	    	Method method = classHandler.getMethod("getCriteria", ADSCriteriaRow.class, JSONObject.class);
	        method.setAccessible(true);
	        return (Criteria) method.invoke(instance, criteriaRowObj, properties);
		}
		throw new Exception("Custom criteria must have getDBCriteria method defined.");
	}

	/**
	 * Expects the row value to be a JSONObject with a "selection" array, and copies each element
	 * out as a string. A missing key or a non-string element makes the org.json getters throw.
	 */
	private static Criteria getCriteriaForLego(ADSCriteriaRow criteriaRowObj) throws Exception {
		 Operator operator = criteriaRowObj.getOperator();
		 JSONObject valueObj = (JSONObject)criteriaRowObj.getValue();
		 JSONArray givenArray = valueObj.getJSONArray("selection");
		 String[] selections = new String[givenArray.length()];
		 for (int i = 0; i < givenArray.length(); i++) {
			 selections[i] = givenArray.getString(i);
		}
		 // IS and IS_NOT compare against selections[0] only, so an empty array throws
		 // ArrayIndexOutOfBoundsException. For ["a","b"] with IS, only "a" is used, while IN and
		 // NOT_IN pass the whole array. Any other operator falls through to null.
		 switch (operator) {
		 	case IS:
		 	case IS_NOT:
		 		Criteria criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        selections[0], operator.getDBOperator(), false);
                return criteria;
		 	case IN:
		 	case NOT_IN:
		 		criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        selections,  operator.getDBOperator(), false);
                return criteria;
		 }
		return null;
	}

	/**
	 * Each case sends the value's toString() to the operator's own DB operator code. The negated
	 * and empty checks add a second clause on the same column.
	 */
	private static Criteria getCriteriaForDefaultSingleLineValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator  = criteriaRowObj.getOperator();
		
		switch (operator) {
			case DEFAULT_EQUALS:
			case DEFAULT_STARTS_WITH:
			case DEFAULT_ENDS_WITH:
			case DEFAULT_LESS_THAN_OR_EQUALS:
			case DEFAULT_GREATER_THAN_OR_EQUALS:
			case DEFAULT_LESS_THAN:
			case DEFAULT_GREATER_THAN:
			case DEFAULT_CONTAINS:
				
				Criteria criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        criteriaRowObj.getValue().toString(), operator.getDBOperator(), false);
                return criteria;
				
			case DEFAULT_NOT_EQUALS:
			case DEFAULT_NOT_CONTAINS:
				// The negated comparison is joined by OR to a null comparison with operator code 0
				// on the same column.
				criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        criteriaRowObj.getValue().toString(), operator.getDBOperator(), false);

                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, 0));
                return criteria;
			case DEFAULT_IS_EMPTY:
	                // The null comparison and the empty-string comparison share the operator's
	                // code and are joined by OR.
	                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
	                        null, operator.getDBOperator());
	                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
	                        "", operator.getDBOperator()));
	               return criteria;
			case DEFAULT_IS_NOT_EMPTY:
			case DEFAULT_EXISTS:
			        // The same two comparisons as IS_EMPTY, but joined by AND, so both must hold.
			        criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
			                null, operator.getDBOperator());
			       criteria = criteria.and(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
			                "", operator.getDBOperator()));
			       return criteria;
			case DEFAULT_NOT_STARTS:
			case DEFAULT_NOT_ENDS:
				// The match is built with the operator's code and then inverted with negate(),
				// before the OR null clause is added.
				criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        criteriaRowObj.getValue().toString(), operator.getDBOperator(), false).negate();

                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, 0));
                return criteria;
			case DEFAULT_BETWEEN:
			case DEFAULT_NOT_BETWEEN:
				// The value is split on commas with no trimming, so "10, 20" gives ["10", " 20"].
				// How the two parts become bounds is left to the operator code.
				criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        criteriaRowObj.getValue().toString().split(","), operator.getDBOperator(), false);
                return criteria;
		}
		// Any other operator returns null.
		return null;
	}
	
	/**
	 * The value is split on commas into a list for both cases. Fixed operator codes 8 and 9 are
	 * used instead of the operator's getDBOperator(). For example, "a,b" becomes ["a","b"].
	 */
	private static Criteria getCriteriaForDefaultSelectValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		Criteria criteria;
		switch (operator) {
		case DEFAULT_EQUALS:
			criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                    criteriaRowObj.getValue().toString().split(","), 8, false);
            return criteria;
		case DEFAULT_NOT_EQUALS:
			criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
            criteriaRowObj.getValue().toString().split(","), 9, false);
            return criteria;
		}
		return null;
	}
	
	/**
	 * This is also the builder for the three ELEGANT text and number types. The criteria is
	 * returned from inside each case; the default leaves it null.
	 */
	private static Criteria getCriteriaForSingleLineValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
        Criteria criteria = null;
        switch (operator) {
            case IS:
            case LIKE:
            case STARTS_WITH:
            case ENDS_WITH:
            case GREATER_EQUAL:
            case GREATER_THAN:
            case LESS_EQUAL:
            case LESS_THAN:
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        criteriaRowObj.getValue().toString(), operator.getDBOperator(), false);
                return criteria;
            
            case IS_NOT:
            case NOT_LIKE:
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        criteriaRowObj.getValue().toString(), operator.getDBOperator(), false);

                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, 0));
                return criteria;
            case IN:
                // CriteriaProcessorUtil.getArrayValue turns the raw row value into the string
                // array that IN compares against.
                String[] array = CriteriaProcessorUtil.getArrayValue(criteriaRowObj.getValue());
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        array, operator.getDBOperator(), false);
                return criteria;
            
            case NOT_IN:
                array = CriteriaProcessorUtil.getArrayValue(criteriaRowObj.getValue());
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        array, operator.getDBOperator(), false);

                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, 0));
                return criteria;
            case IS_EMPTY:
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, operator.getDBOperator());
                // For BIGINT columns only the null comparison is kept, with no empty-string
                // clause. getDataType() must be non-null here, or equals throws.
                if(!criteriaRowObj.getDataType().equals("BIGINT")) {
	                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
	                        "", operator.getDBOperator()));
                }
                return criteria;
            
            case IS_NOT_EMPTY:
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, operator.getDBOperator());
                // Same BIGINT rule as IS_EMPTY, but the two clauses are joined by AND.
                if(!criteriaRowObj.getDataType().equals("BIGINT")) {
	                criteria = criteria.and(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
	                        "", operator.getDBOperator()));
                }
                return criteria;
                
            case IS_NULL:
            case IS_NOT_NULL:
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, operator.getDBOperator());
                return criteria;
            
            case CONTAINS:
                // The value is first passed through StringUtil.formatCriteriaValue with the
                // operator's code, and the result is what gets compared.
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        StringUtil.formatCriteriaValue(criteriaRowObj.getValue().toString(), operator.getDBOperator()), operator.getDBOperator(), false);
                return criteria;
            
            case NOT_CONTAINS:
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        StringUtil.formatCriteriaValue(criteriaRowObj.getValue().toString(), operator.getDBOperator()), operator.getDBOperator(), false);

                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, 0));
                return criteria;
            
            case DOES_NOT_STARTS_WITH:
            case DOES_NOT_ENDS_WITH:
                // The match is built and then negated, and rows where the column compares to null
                // under code 0 are added with OR.
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        criteriaRowObj.getValue().toString(), operator.getDBOperator(), false).negate();

                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, 0));
                return criteria;
                
            default:
                break;
        }
		return criteria;
	}

	/**
	 * Normalises the raw value into the forms CriteriaDateUtil.getDateValue accepts, then builds
	 * either a one-sided comparison or a two-value range. Values that are not a JSONObject, String
	 * or Long pass through unchanged.
	 */
	private static Criteria getCriteriaForElegantDate(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
        Criteria criteria = null;
		Object valueObject = criteriaRowObj.getValue(true);
        if (valueObject instanceof JSONObject) {
        	// The JSONObject is copied through its string form, so the reads below work on a
        	// separate object.
        	JSONObject jsonValueObject = new JSONObject(valueObject.toString());
        	if(jsonValueObject.has("period")) {
        		// A "period" object holding ISO-style startDate and endDate strings is replaced by
        		// epoch-millisecond longs under the same keys. A JSONObject without "period" is
        		// passed on as given.
        		valueObject = new JSONObject()
        	    .put("startDate", DateTimeUtil.getInstant(jsonValueObject.getJSONObject("period").getString("startDate")).toEpochMilli())
        	    .put("endDate", DateTimeUtil.getInstant(jsonValueObject.getJSONObject("period").getString("endDate")).toEpochMilli());
        	}
        } else if( valueObject instanceof String || valueObject instanceof Long) {
        	// A Long is taken as epoch milliseconds as it is. A String is parsed by
        	// DateTimeUtil.getInstant, so unparsable text throws here.
        	long epoch = valueObject instanceof Long ?(long)valueObject : DateTimeUtil.getInstant((String)valueObject).toEpochMilli();
        	// The single moment is wrapped by CriteriaDateUtil. Whether the row's meta marks a
        	// time picker changes how it is wrapped.
        	valueObject = CriteriaDateUtil.wrapSingleMomentDate(epoch, CriteriaDateUtil.isTimePicker(criteriaRowObj.getMeta()));
        }
        // false is passed as the windows-time flag, unlike getCriteriaForDateValue, which passes
        // its caller's choice.
        JSONObject value = CriteriaDateUtil.getDateValue(operator, valueObject, false);
        // The before operators use only startDate with code 7, and AFTER_A_DATE uses only
        // startDate with code 5. endDate is ignored for these operators.
        if (operator.equals(Operator.BEFORE_A_DATE) || operator.equals(Operator.BEFORE_N_DAYS)) {
            criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                    (Long) value.getLong("startDate"), 7);
            return criteria;
            
        } else if(operator.equals(Operator.AFTER_A_DATE)) {
            criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                     (Long) value.getLong("startDate"), 5);
            return criteria;
            
        }
        // Every other operator becomes a two-element array [startDate, endDate] with code 14.
        // endDate must be present, or getLong throws.
        criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()), new Object[] {value.getLong("startDate"), value.getLong("endDate")},
                14);
        // IS_NOT, NOT_ON_A_DATE and NOT_BETWEEN invert the range and then add the null clause with
        // OR.
        if (operator.equals(Operator.IS_NOT) || operator.equals(Operator.NOT_ON_A_DATE) || operator.equals(Operator.NOT_BETWEEN)) {
             criteria = criteria.negate();
             criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()), null, 0));
        }
        return criteria;
	}

	/**
	 * Same comparison layout as the elegant date builder, but the raw value goes straight to
	 * getDateValue with the windows-time flag taken from the caller.
	 */
	private static Criteria getCriteriaForDateValue(ADSCriteriaRow criteriaRowObj, boolean isWindowsTime) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
        Criteria criteria = null;
        JSONObject value = CriteriaDateUtil.getDateValue(operator, criteriaRowObj.getValue(true), isWindowsTime);
        if (operator.equals(Operator.BEFORE_A_DATE) || operator.equals(Operator.BEFORE_N_DAYS)) {
            criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                    (Long) value.getLong("startDate"), 7);
            return criteria;
            
        } else if(operator.equals(Operator.AFTER_A_DATE)) {
            criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                     (Long) value.getLong("startDate"), 5);
            return criteria;
            
        }
        criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                new Object[] {value.getLong("startDate"), value.getLong("endDate")}, 14);
        // Unlike the elegant builder, IS_NOT is not in this negation list, so it keeps the plain
        // range.
        if (operator.equals(Operator.NOT_ON_A_DATE) || operator.equals(Operator.NOT_BETWEEN)) {
        	criteria = criteria.negate();
        	criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()), null, 0));
        }
        return criteria;
	}

	private static Criteria getCriteriaForPopUpValue(ADSCriteriaRow criteriaRowObj) throws Exception {
		Operator operator = criteriaRowObj.getOperator();
		// The value is reparsed from its string form, so it must be JSON text or an object whose
		// toString() is JSON. A "selectedList" object is required below.
		JSONObject jsonObjectValue = new JSONObject(criteriaRowObj.getValue().toString());
		Criteria criteria;
		String stringValue;
		switch (operator) {
            case IS:
                // Only the first key of the map from getJsonObjectValue is used. An empty map
                // throws NoSuchElementException.
                stringValue = CriteriaProcessorUtil.getJsonObjectValue(jsonObjectValue.getJSONObject("selectedList")).keySet().iterator().next();
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        stringValue, operator.getDBOperator(), false);
                return criteria;
            
            case IS_NOT:
                stringValue = CriteriaProcessorUtil.getJsonObjectValue(jsonObjectValue.getJSONObject("selectedList")).keySet().iterator().next();
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        stringValue, operator.getDBOperator(), false);

                criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        null, 0));
                return criteria;
            
            case IN:
            case NOT_IN:
                // Every key of the map is collected in the map's iteration order, and the list
                // becomes an Object[] for the IN or NOT_IN comparison.
                Iterator<String> itr = CriteriaProcessorUtil.getJsonObjectValue(jsonObjectValue.getJSONObject("selectedList")).keySet().iterator();
            	List<String> valueList = new ArrayList<>();
                while (itr.hasNext()) {
                    stringValue = itr.next();
                    valueList.add(stringValue);
                }
                criteria = new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()),
                        valueList.toArray(), operator.getDBOperator(), false);
                // Append Null-checker if it's Negation operation.
                if (Operator.NOT_IN.equals(operator)) {
                	criteria = criteria.or(new Criteria(new Column(criteriaRowObj.getTableName(), criteriaRowObj.getColumnName()), null, 0));  
                }
        		return criteria;
            
        }
		// Operators other than IS, IS_NOT, IN and NOT_IN return null.
		return null;
	}
	
	/**
	 * Builds one comparison per key of values, using the given table name, the row's column and
	 * dbOperator. Keys are joined with OR when logicOperator is OR, and with AND otherwise. An
	 * empty values object returns null, and the order follows the JSONObject's key iteration.
	 */
	private static Criteria getCriteriaList(JSONObject values, ADSCriteriaRow criteriaRowObj, LogicOperator logicOperator, Integer dbOperator, String tableName) {
        Criteria criteria = null;
        boolean flag = true;
        for (Object key : values.keySet()) {
            if (flag) {
                criteria = new Criteria(new Column(tableName, criteriaRowObj.getColumnName()), key, dbOperator, false);
                flag = false;
            } else {
                if (LogicOperator.OR.equals(logicOperator)) {
                    criteria = criteria.or(new Criteria(new Column(tableName, criteriaRowObj.getColumnName()), key, dbOperator, false));
                } else {
                    criteria = criteria.and(new Criteria(new Column(tableName, criteriaRowObj.getColumnName()), key, dbOperator, false));
                }
            }
        }
        return criteria;
    }
	
	/**
	 * Each '#' takes the next criteria from the list in order. Each ')' applies the latest pending
	 * operator to the two latest operands. Other characters, such as spaces, are skipped.
	 */
	public static Criteria getDBCriteria(ArrayList<Criteria> criteriaList, String criteriaString) {
	    if (criteriaString == null || criteriaString.isEmpty()) {
	        return null;
	    }

	    // Any three-character string returns the first list entry without parsing, as in "(#)".
	    if (criteriaString.length() == 3) {
	        return criteriaList.get(0);
	    }

	    String value = "";
	    String operator = "";
	    Criteria firstOperand, secondOperand;
	    int criteriaCount = 0;
	    Stack<Criteria> criteriaStack = new Stack<Criteria>();
	    Stack<String> operatorStack = new Stack<String>();

	    for (int i = 0; i < criteriaString.length(); i++) {
	        value = String.valueOf(criteriaString.charAt(i));

	        // Each ')' consumes exactly one operator and two operands, so every binary operation
	        // needs its own pair of parentheses. The operand popped second is the earlier one and
	        // stays on the left.
	        if (value.equals(")")) {
	            operator = operatorStack.pop();
	            secondOperand = criteriaStack.pop();
	            firstOperand = criteriaStack.pop();

	            // Only '&' and '|' are ever pushed, so '&' gives AND and anything else gives OR.
	            if (operator.equalsIgnoreCase("&")) {
	                criteriaStack.push(firstOperand.and(secondOperand));
	            } else {
	                criteriaStack.push(firstOperand.or(secondOperand));
	            }
	        } else if (value.equals("(")) {
	            // '(' pushes nothing, so grouping comes only from where each ')' closes.
	            continue;
	        } else if (value.equals("&") || value.equals("|")) {
	            operatorStack.push(value);
	        } else if (value.equals("#")) {
	            // criteriaCount counts how many operands have been used. More '#' than list
	            // entries makes get throw IndexOutOfBoundsException.
	            criteriaStack.push(criteriaList.get(criteriaCount));
	            criteriaCount++;
	        }
	    }

	    // The top of the stack is the result. For "((#&#)|#)" with A, B and C, the first ')'
	    // pushes A.and(B) and the second pushes (A.and(B)).or(C).
	    return criteriaStack.pop();
	}
}
