package com.calvodex.o365.server.rules;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic unit of a rule
 */
public class Condition {
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * The operator can stay null when the int constructors cannot map the code, and validate then
	 * throws on the switch.
	 */
	Operator operator = null;
	Object value = null;
	String field = null;
	String id = null;
	ColumnDataType dataType=null;
	String columnName=null;
	String tableName=null;
	boolean filterCondition=false;
	String errorMsg=null;
	private boolean isMultiValue=false;
	Object extendedProperties = null;

	/**
	 * Constructor Condition
	 *
	 * @param id Condition ID
	 * @param field field - LHS of comparison
	 * @param o operator
	 * @param value RHS of comparison
	 */
	public Condition(String id, String field, Operator o, Object value) {
		this.id = id;
		this.field = field;
		this.operator = o;
		this.value = value;
	}

	/**
	 * Constructor Condition
	 *
	 * @param id Condition ID
	 * @param field Field - LHS of comparison
	 * @param o operator (database value)
	 * @param value RHS of comparison
	 */
	public Condition(String id, String field, int o, Object value) {
		this.id = id;
		this.field = field;
		// Assigns the field to itself, so errorMsg stays null here.
		this.errorMsg=errorMsg;
		try {
			this.operator = Operator.getOperator(o);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
		this.value = value;
	}

	/**
	 * Constructor
	 *
	 * @param id condition ID
	 * @param field LHS of comparison
	 * @param o operator (database value)
	 * @param value RHS of comparison
	 * @param errorMsg Error message
	 */
	public Condition(String id, String field, int o, Object value, String errorMsg) {
		this.id = id;
		this.field = field;
		this.errorMsg=errorMsg;
		try {
			this.operator = Operator.getOperator(o);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
		this.value = value;
	}

	/**
	 * Get Error message
	 *
	 * @return Error message
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Set Error message
	 *
	 * @param errorMsg Error message
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * Get Operator
	 *
	 * @return Operator
	 */
	public Operator getOperator() {
		return operator;
	}

	/**
	 * Set Operator
	 *
	 * @param operator
	 */
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * Get Value
	 *
	 * @return Value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Set Value
	 *
	 * @param value
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Get Field
	 *
	 * @return Field
	 */
	public String getField() {
		return field;
	}

	/**
	 * Set Field
	 *
	 * @param field
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Get ID
	 *
	 * @return ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set ID
	 *
	 * @param id Condition ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Set Custom/Extended Property Object
	 *
	 * @param extendedProperties
	 */
	public void setExtendedProperties(Object extendedProperties) {
		this.extendedProperties = extendedProperties;
	}

	/**
	 * Get Custom/Extended Property Object
	 *
	 * @return extendedProperties
	 */
	public Object getExtendedProperties() {
		return extendedProperties;
	}

	/**
	 * Validate Condition
	 *
	 * @param value Value to be compared
	 * @return Boolean
	 */
	public Boolean validate(Object value) {
		// Returns false for any operator not handled below and for BETWEEN or NOT_BETWEEN when
		// they fail.
		Boolean r = false;
		switch (operator) {
		case EQUAL:
			// The stored value's equals decides this, so a Long and an Integer holding the same
			// number do not match.
			r = this.value.equals(value);
			break;
		case NOT_EQUAL:
			r = !this.value.equals(value);
			break;
		case LIKE:
			// The stored value is used as a regex without quoting, so characters such as '.' or
			// '(' act as regex syntax or make compile throw.
			String regexStr = ".*" + this.value.toString().toLowerCase() + ".*";
			Pattern pattern = Pattern.compile(regexStr);
			Matcher matcher = pattern.matcher(value.toString().toLowerCase());
			r = matcher.matches();
			break;
		case NOT_LIKE:
			regexStr = ".*" + this.value.toString().toLowerCase() + ".*";
			pattern = Pattern.compile(regexStr);
			matcher = pattern.matcher(value.toString().toLowerCase());
			r = !matcher.matches();
			break;
		case GREATER_EQUAL:
			// Both sides must parse as long, for example "10" >= "9" gives true; non-numeric text
			// throws NumberFormatException to the caller.
			r = Long.valueOf(String.valueOf(value)).compareTo(Long.valueOf(String.valueOf(this.value))) >= 0;
			break;
		case GREATER_THAN:
			r = Long.valueOf(String.valueOf(value)).compareTo(Long.valueOf(String.valueOf(this.value))) > 0;
			break;
		case LESS_EQUAL:
			r = Long.valueOf(String.valueOf(value)).compareTo(Long.valueOf(String.valueOf(this.value))) <= 0;
			break;
		case LESS_THAN:
			r = Long.valueOf(String.valueOf(value)).compareTo(Long.valueOf(String.valueOf(this.value))) < 0;
			break;
		case IN:
			String s=this.value.toString();
			String r1=String.valueOf(value);
			// The stored value is a comma list with no trimming, so "a, b" only matches " b" with
			// its space; the match ignores case.
			String[] ss=s.split(",");
			for(String s1:ss)
			{
				if(s1.equalsIgnoreCase(r1))
				{
					r=true;
					break;
				}
			}
			break;
		case NOT_IN:
			String s2=this.value.toString();
			String val=String.valueOf(value);
			r=true;
			ss=s2.split(",");
			for(String s1:ss)
			{
				if(s1.equalsIgnoreCase(val))
				{
					r=false;
					break;
				}
			}
			break;
		case STARTS_WITH:
			r = value.toString().toLowerCase().startsWith(this.value.toString().toLowerCase());
			break;
		case ENDS_WITH:
			r = value.toString().toLowerCase().endsWith(this.value.toString().toLowerCase());
			break;
		case NOT_STARTS_WITH:
			// Unlike STARTS_WITH, this comparison is case-sensitive.
			r = !value.toString().startsWith(this.value.toString());
			break;
		case CONTAINS:
			r = value.toString().toLowerCase().contains(this.value.toString().toLowerCase());
			break;
		case NOT_CONTAINS:
			r = !value.toString().toLowerCase().contains(this.value.toString().toLowerCase());
			break;
		case BETWEEN:{
			try{
				JSONObject jsonObject=  new JSONObject(this.value.toString());
				// BETWEEN and NOT_BETWEEN both resolve a relative period into real dates before
				// comparing.
				CommonUtil.setRelativeTimePeriod(jsonObject);
				// value must be a Long, otherwise the cast fails and r stays false.
				Long dateValue= (Long) value;
				Long min=jsonObject.optLong("START_DATE");
				Long max=jsonObject.optLong("END_DATE");
				// Both ends are exclusive, for example START 100 and END 200 accept 101 through
				// 199 only; a missing date becomes 0.
				r= min < dateValue && dateValue< max;
			}catch(Exception e)
			{
				logger.log(Level.SEVERE, "", e);
			}
			break;
		}
		case NOT_BETWEEN:{
			try{
				JSONObject jsonObject=  new JSONObject(this.value.toString());
				CommonUtil.setRelativeTimePeriod(jsonObject);
				Long dateValue= (Long) value;
				Long min=jsonObject.optLong("START_DATE");
				Long max=jsonObject.optLong("END_DATE");
				// This is the complement of the BETWEEN range, so the end dates themselves count
				// as outside.
				r= min >= dateValue || dateValue >= max;
			}catch(Exception e)
			{
				logger.log(Level.SEVERE, "", e);
			}
			break;
		}
		case EQUALS_IGNORE_CASE:
			r = value.toString().equalsIgnoreCase(this.value.toString());
			break;
		case NOT_EQUALS_IGNORE_CASE:
			r = !value.toString().equalsIgnoreCase(this.value.toString());
			break;
		case CONTAINS_IGNORE_CASE:
			r = (value.toString().toLowerCase().contains(this.value.toString().toLowerCase()));
			break;
		case NOT_CONTAINS_IGNORE_CASE:
			r = (!value.toString().toLowerCase().contains(this.value.toString().toLowerCase()));
			break;
		case IS_EMPTY:
			if(ColumnDataType.JSONArray.equals(this.dataType))
			{
				if(value!=null)
				{
					try {
						// Text that is not valid JSON is logged and r stays false, so it counts as
						// not empty.
						r = (new JSONArray(value.toString()).length() < 1);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "", e);
					}
				}
				else {
					r=true;
				}
			}else if(ColumnDataType.JSONObject.equals(this.dataType)){
				if(value!=null)
				{
					try {
						r = (new JSONObject(value.toString()).length() < 1);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "", e);
					}
				}
				else {
					r=true;
				}
			}
			else {
				// A non-String value is checked through its string form.
				r = value == null || value.toString().isEmpty();
			}
			break;
		case IS_NOT_EMPTY:
			if(ColumnDataType.JSONArray.equals(this.dataType))
			{
				if(value!=null)
				{
					try {
						// Holds the same emptiness test as IS_EMPTY; the result is negated after
						// the branches.
						r = (new JSONArray(value.toString()).length() < 1);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "", e);
					}
				}
				else {
					r=true;
				}
			}
			else if(ColumnDataType.JSONObject.equals(this.dataType)){
				if(value!=null)
				{
					try {
						r = (new JSONObject(value.toString()).length() < 1);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "", e);
					}
				}
				else {
					r=true;
				}
			}
			else {
				r = value == null || value.toString().isEmpty();
			}
			// Negation also turns an unparsable JSON value, left false above, into true.
			r = !r;
			break;
		case REGEX_MATCH:
		case REGEX_CUSTOM:
			// The pattern is compiled on every call, and the whole input must match.
			pattern = Pattern.compile(this.value.toString());
			matcher = pattern.matcher(value.toString());
			r = matcher.matches();
			break;
		case REGEX_NOT_MATCH:
			pattern = Pattern.compile(this.value.toString());
			matcher = pattern.matcher(value.toString());
			r = !matcher.matches();
			break;
		case IN_KEYWORDS:{
			// The value must be an ArrayList of keywords; the check is a case-sensitive substring
			// match.
			ArrayList arrays=(ArrayList)this.value;
			String v=value.toString();
			for(Object array:arrays){
				if(v.contains(array.toString())){
					r=true;
					break;
				}
			}
			break;
		}
		case NOT_IN_KEYWORDS:{
			ArrayList arrays=(ArrayList)this.value;
			String v=value.toString();
			r=true;
			for(Object array:arrays){
				if(v.contains(array.toString())){
					r=false;
					break;
				}
			}
			break;
		}
		case DEFAULT_TRUE:
			r = true;
			break;
		case DEFAULT_FALSE:
			r = false;
			break;

		case IS_EMPTY_OR_CHARS_LESS_EQUAL:
		case CHARS_LESS_EQUAL:
			// Compares the character length of the value with a numeric limit, for example "abcd"
			// against 5 gives true; a null value becomes "null" and counts as 4 characters.
			r = String.valueOf(value).length() <= Long.valueOf(String.valueOf(this.value));
			break;
		default:
			break;
		}
		return r;
	}

	/**
	 * Get to String object
	 *
	 * @return toString
	 */
	public String toString() {
		String s = null;

		s = "(" + field + " " + operator + " " + value + ")";
		return s;
	}

	/**
	 * Get isMultiValue flag
	 *
	 * @return isMultiValue
	 */
	public boolean isMultiValue() {
		return isMultiValue;
	}

	/**
	 * Set isMultiValue
	 *
	 * @param isMultiValue isMultiValue
	 */
	public void setMultiValue(boolean isMultiValue) {
		this.isMultiValue = isMultiValue;
	}

	/**
	 * Get column name
	 *
	 * @return columnName
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * Set columnName
	 *
	 * @param columnName
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * Get tableName
	 *
	 * @return tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Set tableName
	 *
	 * @param tableName
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Get data type
	 *
	 * @return dataType
	 */
	public ColumnDataType getDataType() {
		return dataType;
	}

	/**
	 * Set data type
	 *
	 * @param dataType Data type (Database value)
	 */
	public void setDataType(Integer dataType) {
		// A null type code falls back to NCHAR, so the IS_EMPTY checks treat the value as a
		// string.
		if(dataType!=null)
			this.dataType =  ColumnDataType.getColumnDataType(dataType);
		else
			this.dataType =  ColumnDataType.NCHAR;
	}

	/**
	 * Set data type
	 *
	 * @param dataType Data type
	 */
	public void setDataType(ColumnDataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Set filterCondition flag
	 *
	 * @param filterCondition filterCondition
	 */
	public void setFilterCondition(Boolean filterCondition) {
		this.filterCondition = filterCondition;
	}

	/**
	 * Get filterCondition
	 *
	 * @return filterCondition
	 */
	public boolean getFilterCondition(){
		return this.filterCondition;
	}

	/**
	 * Get JSON representation of condition
	 *
	 * @return Condition JSONObject
	 * @throws JSONException on errors
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject condition = new JSONObject();

		condition.put("OPERATOR", operator);
		condition.put("VALUE", value);
		condition.put("FIELD", field);
		condition.put("DATA_TYPE", dataType);
		condition.put("COLUMN_NAME", columnName);
		condition.put("TABLE_NAME", tableName);
		condition.put("CONDITION_ERROR", errorMsg);
		// Always writes false, whatever isMultiValue holds.
		condition.put("IS_MULTI_VALUE", false);

		return condition;
	}
}
