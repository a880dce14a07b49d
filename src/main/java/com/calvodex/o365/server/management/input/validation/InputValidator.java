package com.calvodex.o365.server.management.input.validation;

import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.rules.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InputValidator {

	private Set<Rule> rules;
	private ADSResourceBundle rb;
	TreeMultimap<String, String> attribVsFeasibleVals;
	HashMap<String, HashSet<String>> delegatedAttribVsValues;

	/**
	 * Constructor that takes a set of rules and uses the default resource bundle.
	 */
	public InputValidator(Set<Rule> rules, TreeMultimap<String, String> attribVsFeasibleVals, HashMap<String, HashSet<String>> delegatedAttribVsValues) {
		this(rules, attribVsFeasibleVals, delegatedAttribVsValues, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Constructor that takes a set of rules and a resource bundle.
	 */
	public InputValidator(Set<Rule> rule, TreeMultimap<String, String> attribVsFeasibleVals, HashMap<String,HashSet<String>> delegatedAttribVsValues, ADSResourceBundle rb) {
		this.rules = rule;
		this.rb = rb;
		this.attribVsFeasibleVals = attribVsFeasibleVals;
		this.delegatedAttribVsValues = delegatedAttribVsValues;
	}

	/**
	 * Constructor that takes one rule.
	 */
	public InputValidator(Rule rule, TreeMultimap<String, String> attribVsFeasibleVals, HashMap<String, HashSet<String>> delegatedAttribVsValues) {
		Set<Rule> rules = new HashSet<>();
		rules.add(rule);
		this.rules = rules;
		this.rb = HDTAuthHandler.getDefaultADSResourceBundle();
		this.attribVsFeasibleVals = attribVsFeasibleVals;
		this.delegatedAttribVsValues = delegatedAttribVsValues;
	}

	/**
	 * Validates the input against the rules and rules directly related to feasible values.
	 * @return comma separated error messages, or null if there are none
	 */
	public String validate(JSONObject input) {
		List<String> errors = new ArrayList<>();
		for (Rule rule : rules) {
			rule.validate(input, errors);
		}
		this.checkAgainstFeasibleValues(input, errors);
		if (errors.size() > 0) {
			return StringUtils.join(errors, ",");
		}
		return null;
	}

	/**
	 * Checks if feasible value exists for the parameters and validates against these values.
	 */
	private void checkAgainstFeasibleValues(JSONObject obj, List<String> errors) {
		if (attribVsFeasibleVals == null) {
			return;
		}
		// Types are looked up once for all input keys, so the loop below only reads from this map;
		// a key with no known type is treated as single-valued.
		Map<String, ColumnDataType> paramVsType = TaskUtils.getParamVsType(obj.keySet().toArray(new String[0]));
		for (Iterator it = obj.keys(); it.hasNext();) {
			String key = (String) it.next();
			if (attribVsFeasibleVals.containsKey(key)) {
				Set<String> set = attribVsFeasibleVals.get(key);
				String[] values;
				ColumnDataType type = paramVsType.get(key);
				// For multi-valued types the raw string is split on commas and each part must be
				// feasible; "a,b" is checked as "a" and "b", not as one value.
				if (ColumnDataType.ROLE_OBJECT_ID.equals(type) || ColumnDataType.MULTI_SELECT.equals(type) || ColumnDataType.MULTI_SELECT_UI.equals(type)) {
					values = obj.optString(key).split(",");
				} else {
					values = new String[] {obj.optString(key)};
				}
				for (String val : values) {
					// The break sits inside the duplicate check, so one error per key is added and
					// later bad values of the same key add nothing; if the message already exists,
					// scanning continues without a second copy.
					if (!set.contains(val)) {
						String msg = this.getFeasibleValueError(key);
						if (!errors.contains(msg)) {
							errors.add(msg);
							break;
						}		
					}
				}
			}
		}
	}

	/**
	 * Returns invalid feasible value error message. 
	 */
	private String getFeasibleValueError(final String key) {
		List<String> vals = new ArrayList<String>();
		StringBuilder among = new StringBuilder();
		// "n_a" is left out of the listed choices even though it counts as a feasible value in the
		// check above.
		for (String v : attribVsFeasibleVals.get(key)) {
			if (!"n_a".equals(v)) {
				vals.add(v);
			}
		}

		// With more than five listed choices, a generic message naming only the key is used
		// instead of listing them.
		if (vals.size() > 5) {
			return rb.handleGetObject("o365.mgmt.error_msg.error.incorrect_value", new String[]{key});
		}
		// Joins choices as "a,b or c": commas between all but the last pair, the localized "or"
		// before the last. One choice gives just "a"; zero gives an empty list.
		for (int i = 0; i < vals.size(); i++) {
			among.append(vals.get(i));
			if (i != vals.size() - 1) {
				if (i == vals.size() - 2) {
					among.append(" ").append(rb.getString("o365.common.text.or")).append(" ");
				} else {
					among.append(",");
				}
			}
		}
		return rb.handleGetObject("o365.mgmt.error_msg.error.invalid_value_multi_value", new String[] {among.toString(), key});
	}


	/**
	 * Removes non-delegated fields from input and reports delegation errors.
	 * @param inputData
	 * @return JSONObject
	 * @throws java.lang.Exception
	 */
	public JSONObject validateDelegatedInput(JSONObject inputData) throws Exception {

		/** Error objects */
		StringBuilder errors = new StringBuilder();
		JSONArray paramsWithDelegationError = new JSONArray();
		JSONArray paramsWithNonDelegatedValues = new JSONArray();
		JSONArray nonDelegatedParams = new JSONArray();
		JSONObject validationResultObj = new JSONObject();

		// Keys are copied first because non-delegated keys are removed from inputData inside the
		// loop; iterating keySet directly would change it while iterating.
		Set keys = new HashSet(inputData.keySet());
		for (String key : (Set<String>) keys) {

			/** Check if parameter is delegated parameter. */
			if (this.delegatedAttribVsValues.containsKey(key.toLowerCase())) {
				// The cast assumes every delegated parameter holds a String; any other JSON type
				// makes this throw.
				String value = (String) inputData.get(key);

				/**
				 * Check if value that has to be set has been delegated. If there is no value
				 * delegated for the field, any value is accepted.
				 */
				if (this.delegatedAttribVsValues.get(key.toLowerCase()).size() > 0 && !this.delegatedAttribVsValues.get(key.toLowerCase()).contains(value.toLowerCase())) {
					String nonDelegatedValues = "";

					/** Check if comma separated values have any non-delegated values. */
					if (value.contains(",")) {
						for (String commaSeparatedValue : value.split(",")) {
							if (!this.delegatedAttribVsValues.get(key.toLowerCase()).contains(commaSeparatedValue.toLowerCase())) {
								// Only the parts not delegated are collected, e.g. "x,y,z" with
								// only y delegated gives "x,z".
								nonDelegatedValues+=(nonDelegatedValues.length() > 0 ? ("," + commaSeparatedValue) : commaSeparatedValue);
							}
						}
					} else {
						nonDelegatedValues = (String) inputData.get(key);
					}
					// Stays empty when every comma-separated part is delegated, so no error is
					// reported for that key.
					if (nonDelegatedValues.length() > 0) {
						errors.append(String.format(this.rb.getString("o365.mgmt.error_msg.error.non_delegated_value"), nonDelegatedValues, key));
						paramsWithDelegationError.put(key);
						paramsWithNonDelegatedValues.put(key);
					}
				}

			/** If the field itself is not delegated, record it and remove it from the input. */
			} else {
				nonDelegatedParams.put(key);
				paramsWithDelegationError.put(key);
				inputData.remove(key);
			}
		}
		// The result object stays empty when nothing is wrong, which callers can check by its
		// emptiness.
		if (paramsWithDelegationError.length() > 0) {

			/** If NON_DELEGATED_PARAMS exists, then append non-delegated params error message. */
			if (nonDelegatedParams.length() > 0) {
				errors.append(this.rb.getString("o365.mgmt.error_msg.error.non_delegated_attrib_excluded"));
				validationResultObj.put("NON_DELEGATED_PARAMS", nonDelegatedParams);
			}

			/** If PARAMS_WITH_NON_DELEGATED_VALUES exists, then put into validationResultObj. */
			if (paramsWithNonDelegatedValues.length() > 0) {
				validationResultObj.put("PARAMS_WITH_NON_DELEGATED_VALUES", paramsWithNonDelegatedValues);
			}
			validationResultObj.put("PARAMS_WITH_ERROR", paramsWithDelegationError);
			validationResultObj.put("ERROR_MESSAGE", errors.toString());
		}
		return validationResultObj;
	}

}
