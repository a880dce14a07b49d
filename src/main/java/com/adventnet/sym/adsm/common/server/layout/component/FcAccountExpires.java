/*
 * Keeps one account-expiry setting for a form layout field and converts it between the stored row,
 * the client JSON, CSV cells, bulk-management rows, directory attribute values and display text.
 * The state is the fields expiryType, expiryValue, dateFormat and isCSVData, and nearly every
 * public method reads or rewrites them. The type is either DEFAULT_SELECT, NEVER_EXPIRES,
 * NEVER_EXPIRES_CSV, "custom", "endof" or a numeric day count, and it decides how expiryValue is
 * read. Date handling is shared by getFormatAndTime (detect and parse), changeToNewFormat
 * (reformat) and getDateForCustomOptionValue (days from now to a timestamp). An init overload must
 * run before the other methods, because it sets the type and builds the option list.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcAccountExpires extends Component {

	/**
	 * Type code for no expiry as chosen in the layout dropdown. The set-value and display methods
	 * treat it like NEVER_EXPIRES_CSV.
	 */
	public static final String NEVER_EXPIRES = "-1";  
	/**
	 * Placeholder type meaning nothing was chosen. hasEmptyValue reports only this type as empty.
	 */
	public static final String DEFAULT_SELECT = "-2"; 
	/**
	 * No-expiry code produced by CSV parsing and by isUserChangedValue. Bulk rows store it
	 * unchanged.
	 */
	public static final String NEVER_EXPIRES_CSV = "0";

	/**
	 * Starts at DEFAULT_SELECT, so the component counts as empty until an init or fill method sets
	 * a real type.
	 */
	private String expiryType = DEFAULT_SELECT;
	/**
	 * Read according to expiryType: a day count for "custom", a formatted date string for "endof",
	 * and otherwise whatever the source supplied.
	 */
	private String expiryValue = "";
	/**
	 * A date pattern for SimpleDateFormat, or "-" for none. With "-", the methods fall back to
	 * "yyyy/MM/dd hh:mm:ss a" in Locale.US.
	 */
	private String dateFormat ="-";
	/**
	 * Set true by fillValuesFromCSV and by fillFromBulkLayoutTable when the bulk column is empty.
	 * applyTemplate and setAttributesToAD then handle an empty "endof" value differently.
	 */
	private Boolean isCSVData=false;

	/**
	 * Dropdown options. init(Row) and init(JSONObject) append to this list rather than replace it,
	 * so running an init twice adds the options twice.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

	@Override
	public void init(final FcLayoutField fcLayoutField) {
		// An empty JSON object makes the next overload load the layout row from persistence
		// instead of reading client values.
		this.init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(final DataObject dataObject, final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject) {
		// With a DataObject, the layout row is taken from it and no persistence lookup is made.
		// Without one, the JSON path is used. Exceptions are only printed, so the fields may keep
		// their defaults.
		try {
			if (dataObject != null) {
				super.init(fcLayoutField);

				// Selects the row in this component's layout table that belongs to the field's
				// LAYOUT_FIELD_ID.
				final Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
				final Row r = dataObject.getRow(this.layoutDatatableName, cri);
				this.init(r, fcLayoutField);
			}
			else {
				this.init(fcLayoutField, fcComponentJsonObject);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object getValueForValidation(){
		return this.expiryValue;
	}

	@Override
	public void init(final FcLayoutField fcLayoutField,final JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);


		// An empty JSON object means there is no client state, so the stored row is read instead.
		// Any persistence failure is printed and the component keeps its defaults.
		if (fcComponentJsonObject.length() == 0) {
			final Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);

			try {
				final DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				final Row r = dataObject.getFirstRow(this.layoutDatatableName);

				this.init(r, fcLayoutField);
			}
			catch (final Exception e) {
				e.printStackTrace();
			}

		}
		else {
			this.init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(final JSONObject fcComponentJsonObject) {
		// Reads the keys written by serializeToJSONObject. If expiryType, expiryValue or
		// formatType is missing, an exception stops the rest of the method, including option
		// loading. isCSVData is optional.
		try {
			expiryType = fcComponentJsonObject.get("expiryType").toString();
			expiryValue = fcComponentJsonObject.get("expiryValue").toString();
			dateFormat = fcComponentJsonObject.get("formatType").toString();
			if(fcComponentJsonObject.has("isCSVData")){
				isCSVData = (Boolean) fcComponentJsonObject.get("isCSVData");
			}

			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				fcOptionList.add(fcOption);
			}
		}
		catch (final Exception e) {

			e.printStackTrace();
		}
	}



	/**
	 * The stored EXPIRY_VALUE is a Long. For "endof" it is turned into a display string, using the
	 * same hour-token rule as getFormatAndTime so that a save and a reload convert the same way.
	 * Other types keep the number as a string, for example "30". The option list is built even
	 * when row is null.
	 */
	private void init(final Row row, final FcLayoutField fcLayoutField) throws Exception {

		if (row != null) {
			expiryType = (String) row.get("EXPIRY_TYPE");
			dateFormat = (String) row.get("FORMAT_TYPE");
			Long dateVal = (Long)row.get("EXPIRY_VALUE");
			expiryValue = dateVal + "";
			if(expiryType.equals("endof")){

				if(dateFormat != null && !dateFormat.equals("-")){
					// A pattern without hour tokens is a date-only value and goes through
					// getSystemTimeFromFileTime. A pattern with HH or hh goes through
					// getSystemTime and is formatted in Locale.US.
					if(!(dateFormat.contains("HH")) && !(dateFormat.contains("hh"))){
						expiryValue = new SimpleDateFormat(dateFormat).format(new Date(DateTimeUtil.getSystemTimeFromFileTime(dateVal)));
					}else{
						expiryValue = new SimpleDateFormat(dateFormat,Locale.US).format(new Date(DateTimeUtil.getSystemTime(dateVal)));
					}
				}else{
					expiryValue = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US).format(new Date(DateTimeUtil.getSystemTime(dateVal)));
				}
			}
		}
		final AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();

		FcOption optionObject = null;

		// The placeholder is always the first option. It is marked selected only while the type is
		// still DEFAULT_SELECT.
		if (expiryType.equals(DEFAULT_SELECT)) {
			optionObject = new FcOption(DEFAULT_SELECT, rb.getString("admp.mgmt.fc_layout_common.text_select_option"), true);
		}
		else {
			optionObject = new FcOption(DEFAULT_SELECT, rb.getString("admp.mgmt.fc_layout_common.text_select_option"), false);
		}
		fcOptionList.add(optionObject);

		// Option values and label keys come from the cached ADSMAccountExpiresValues table. A row
		// whose VALUE equals DEFAULT_SELECT is skipped so the placeholder is not listed twice.
		final DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMAccountExpiresValues", (Criteria)null);
		if (!dataObject.isEmpty()) {
			final Iterator itr = dataObject.getRows("ADSMAccountExpiresValues");

			while (itr.hasNext()) {
				final Row r = (Row) itr.next();
				final String value = (String) r.get("VALUE");
				final String label = (String) r.get("LABEL");



				if (!value.equals(DEFAULT_SELECT)) {
					optionObject = null;
					// The option equal to the current type is marked selected. LABEL holds a
					// resource key and is resolved through rb.
					if (value.equals(expiryType)) {
						optionObject = new FcOption(value, rb.getString(label), true);
					}
					else {
						optionObject = new FcOption(value, rb.getString(label), false);
					}

					fcOptionList.add(optionObject);
				}
			}
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		final JSONObject fcAccountExpiresJsonObject = new JSONObject();

		try {
			fcAccountExpiresJsonObject.put("expiryType", this.expiryType);
			fcAccountExpiresJsonObject.put("expiryValue", this.expiryValue);
			fcAccountExpiresJsonObject.put("formatType", this.dateFormat);
			fcAccountExpiresJsonObject.put("isCSVData", this.isCSVData);

			final JSONArray fcOptionArray = new JSONArray();
			for (int i = 0; i < this.fcOptionList.size(); i++) {
				final FcOption fcOption = this.fcOptionList.get(i);
				final JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcAccountExpiresJsonObject.put("FcOption", (Object)fcOptionArray);
		}
		catch (final JSONException e) {
			e.printStackTrace();
		}

		return fcAccountExpiresJsonObject;
	}

	@Override
	public void addRow(final Row fcFieldRow, final DataObject dataObj) throws DataAccessException {
		final Row r = new Row(this.layoutDatatableName);

		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));

		r.set("EXPIRY_TYPE", expiryType);
		Long dateVal = 0L;
		if (expiryType.equals("endof")){
			try {
				dateVal = FcLayoutUtil.getADLongValueForDate(expiryValue,dateFormat);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		else if (expiryType.equals("custom")){
			dateVal = Long.valueOf(expiryValue);
		}
		r.set("EXPIRY_VALUE", dateVal);
		r.set("FORMAT_TYPE", dateFormat);

		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(final FcLayoutField fcLayoutField, final DataObject dataObj,final Hashtable<Long, JSONObject> errorHandler,final AdventNetResourceBundle rb) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);

		try {
			final Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow == null) {

				final JSONObject json=new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(),json);

				return false;
			}

			cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);

			final Row r = dataObj.getRow(this.layoutDatatableName, cri);

			if(r==null)
				return false;

			r.set("EXPIRY_TYPE", expiryType);
			// Encodes EXPIRY_VALUE the same way as addRow. Here a conversion failure is caught
			// below and reported as false.
			Long dateVal = 0L;
			if (expiryType.equals("endof")){
				dateVal = FcLayoutUtil.getADLongValueForDate(expiryValue,dateFormat);
			}
			else if (expiryType.equals("custom")){
				dateVal = Long.valueOf(expiryValue);
			}
			r.set("EXPIRY_VALUE", dateVal);
			r.set("FORMAT_TYPE", dateFormat);
			dataObj.updateRow(r);
		}
		catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	@Override
	public boolean isUserChangedValue(final FcLayoutField toClientField) {
		boolean returnValue = false;
		FcAccountExpires toClientC = (FcAccountExpires) toClientField.getIComponent();
		String toClientType = toClientC.getExpiryType();
		String fromClientType = this.getExpiryType();
		String toClientVal = toClientC.getExpiryValue();
		String fromClientVal = this.getExpiryValue();
		// Same real type on both sides: only the values are compared, ignoring case.
		if (toClientType.equals(fromClientType) && !toClientType.equals(DEFAULT_SELECT)) {
			if (!toClientVal.equalsIgnoreCase(fromClientVal)) {
				returnValue = true;
			}
		}else if (!toClientType.equals(DEFAULT_SELECT)) {// Inherit or custom or end of
			if ("endof".equals(toClientC.expiryType)){// end of
				if ("custom".equals(fromClientType)) {// custom to end of
					if(dateFormat != null && !dateFormat.equals("-")){
						fromClientVal = new SimpleDateFormat(toClientC.dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(fromClientVal)));
					}else{
					fromClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(fromClientVal)));
					}if (!fromClientVal.equalsIgnoreCase(toClientVal)) {
						returnValue = true;
					}
				} else if ("endof".equals(fromClientType)) { // end to end
					if (!fromClientVal.equalsIgnoreCase(toClientVal)) {
						returnValue = true;
					}
				}else if(fromClientType.matches("\\d+")){
					if(dateFormat != null && !dateFormat.equals("-")){
						fromClientVal = new SimpleDateFormat(toClientC.dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(fromClientType)));
					}else{
					fromClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(fromClientType)));
					}if (!fromClientVal.equalsIgnoreCase(toClientVal)) {
						returnValue = true;
					}
				} else if (fromClientVal.equalsIgnoreCase(toClientVal)) {
					if(!(toClientType.equals(fromClientType))){
						returnValue = true;
					}
				} else {
					returnValue = true;
				}

			}else if ("custom".equals(toClientC.expiryType)) {
				if(toClientC.dateFormat != null && !toClientC.dateFormat.equals("-")){
					toClientVal = new SimpleDateFormat(this.dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryValue())));
				}else{
				toClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryValue())));
				}
				if(!fromClientVal.equalsIgnoreCase(toClientVal)){
					returnValue = true;
				}
			} else if (toClientC.expiryType.matches("\\d+")) {
				if(toClientC.dateFormat != null && !toClientC.dateFormat.equals("-")){
					toClientVal = new SimpleDateFormat(this.dateFormat).format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryType())));
				}else{
				toClientVal = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(getDateForCustomOptionValue(Integer.valueOf(toClientC.getExpiryType())));
				}
				if(!fromClientVal.equalsIgnoreCase(toClientVal)){
					returnValue = true;
				}
			} else if (NEVER_EXPIRES.equals(toClientC.expiryType)) {
				if (!toClientType.equals(fromClientType) ) {
					returnValue = true;
				}
			}
		} else {
			if (!fromClientType.equals(toClientType)) {
				returnValue = true;
			}
		}

		// The first rewrite runs before the second. A submitted DEFAULT_SELECT becomes
		// NEVER_EXPIRES and is not turned into "0" in the same call.
		if(!(toClientC.getExpiryType().equals(NEVER_EXPIRES)) && expiryType.equals(NEVER_EXPIRES)){
			expiryType = "0";
		}			

		if(!(toClientC.getExpiryType().equals(DEFAULT_SELECT)) && expiryType.equals(DEFAULT_SELECT)){
			expiryType = NEVER_EXPIRES;
		}			

		return returnValue;
	}

	@Override
	public void applyTemplate(final FcLayoutField userDataField) {
		final Long componentId = userDataField.getComponentId();
		if(componentId.intValue()==20)
		{
			final FcAccountExpires userC = (FcAccountExpires) userDataField.getIComponent();
			expiryType = userC.getExpiryType();
			if (NEVER_EXPIRES.equals(expiryType) || NEVER_EXPIRES_CSV.equals(expiryType)){

				expiryValue = userC.getExpiryValue();
			} else if (DEFAULT_SELECT.equals(expiryType)) {
				expiryValue = userC.getExpiryValue();
				expiryType = NEVER_EXPIRES;
			} else if ("endof".equals(expiryType)) {

				// CSV input with an empty date is converted through getADLongValueForDate("").
				// Other CSV values are copied as they are. Non-CSV dates are reformatted from the
				// user's format into this template's format.
				if(userC.isCSVData && userC.expiryValue.isEmpty()){
					try {
						expiryValue = FcLayoutUtil.getADLongValueForDate("").toString();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}else if(userC.isCSVData){
					expiryValue = userC.getExpiryValue();
				}else{
					expiryValue = changeToNewFormat(userC.getExpiryValue(), userC.getFormatType(), this.dateFormat);
				}

			}else if ("custom".equals(expiryType)) {

				// The day count must be numeric, or NumberFormatException leaves this method.
				final int noOfDays = Integer.valueOf(userC.getExpiryValue());
				expiryValue = getDateForCustomOption(noOfDays);
				expiryType = "endof";
			}else {
				final int noOfDays = Integer.valueOf(userC.getExpiryType());
				expiryValue = getDateForCustomOption(noOfDays);
				expiryType = "endof";
			}

			logg.log(Level.INFO," Account Expires -- Apply Template User field update over the template value "+expiryType);
		}
	}

	/**
	 * Fixes a relative expiry against the moment this runs. For example, type "custom" with value
	 * "30" becomes type "endof" with the date 30 days ahead at 23:59:59 in dateFormat.
	 * Never-expires and "endof" values are left unchanged.
	 */
	public void updateRuleValuesForExecution() {
		if(NEVER_EXPIRES.equals(expiryType) || NEVER_EXPIRES_CSV.equals(expiryType) || "endof".equals(expiryType)){
			logg.log(Level.FINE,"Account Expires - dont change the value");
		}else{
			int noOfDays = 0;
			if ("custom".equals(expiryType)) {
				noOfDays = Integer.valueOf(getExpiryValue());
			} else {
				noOfDays = Integer.valueOf(getExpiryType());
			}
			expiryValue = getDateForCustomOption(noOfDays);
			expiryType = "endof";
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,final boolean isModification){
		setAttributesToAD(fcLayoutField, isModification, null);
	}


	@Override
	public void setAttributesToAD(final FcLayoutField fcLayoutField,final boolean isModification,final Properties configProps) {

		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		final FcAttributes fcAttribute = fcAttributesList.get(0);
		if (!isModification && ((this.hasEmptyValue()) || (expiryType.equals("0")))) {
			fcAttribute.setAttributeValue(null);
		}else if(fcLayoutField.getIsEnabledForBulkModification()==1)
		{
			fcAttribute.setAttributeValue(null);
		}else if(NEVER_EXPIRES.equals(expiryType) || NEVER_EXPIRES_CSV.equals(expiryType) || DEFAULT_SELECT.equals(expiryType)) {
			try {
				if(isCSVData && expiryValue.isEmpty()){
					fcAttribute.setAttributeValue(FcLayoutUtil.getADLongValueForDate("").toString());
				}else{
					fcAttribute.setAttributeValue("");
				}
			} catch (Exception e) {
			} 
		}else if ("custom".equals(expiryType)) {
			// This local variable hides the field of the same name. The check always uses the
			// fallback pattern. A value such as "30" fails to parse, so it is treated as a day
			// count and becomes a date.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US);
			try {
				dateFormat.parse(expiryValue);
				fcAttribute.setAttributeValue(expiryValue);
			} catch (final ParseException e) {


				fcAttribute.setAttributeValue(getDateForCustomOption(Integer.parseInt(expiryValue)));
			}
		} else if ("endof".equals(expiryType)) {


			fcAttribute.setAttributeValue(expiryValue);
		} else {

			fcAttribute.setAttributeValue(getDateForCustomOption(Integer.parseInt(expiryType)));
		}

		// When configProps is given, it must hold both lists. An attribute that came from a CSV
		// column but was not selected is marked so that it is not updated.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){
				dontUpdateAttributeInAD(fcAttribute);
			}
		}
	}


	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField, Properties prop){
		FcAttributes fcAttribute;
		final ArrayList<FcAttributes> fcAttributesList;
		fcAttributesList = fcLayoutField.getFcAttributeList();
		fcAttribute=fcAttributesList.get(0);
		final AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		if(userLayoutField !=null){
			final ArrayList<FcAttributes> userDataFcAttributesList;
			userDataFcAttributesList = userLayoutField.getFcAttributeList();
			final FcAttributes userDataFcAttribute=userDataFcAttributesList.get(0);
			if (userDataFcAttribute.getAttribValue()==null) {
				fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.component_text.never_expires"));
			}
			else{
				fcAttribute.setAttributeValue(userDataFcAttribute.getAttribValue());
			}
		}else if(!this.hasEmptyValue())
		{
			if(expiryValue.equals("-1"))
			{
				fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.component_text.never_expires"));
			}
			else
			{
				fcAttribute.setAttributeValue(expiryValue);
			}
		}else{
			fcAttribute.setAttributeValue(null);
		}
	}


	@Override
	public void setValueForBulkDisplay(final FcLayoutField fcLayoutField, final Properties prop){
		final ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		final FcAttributes fcAttribute=fcAttributesList.get(0);
		final AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
		if(!this.hasEmptyValue())
		{
			if(expiryValue.equals("-1"))
			{
				fcAttribute.setAttributeValue(rb.getString("admp.mgmt.fc_layout.component_text.never_expires"));
			}
			else
			{
				fcAttribute.setAttributeValue(expiryValue);
			}
		}
	}

	@Override
	public boolean fillValuesFromCSV(final FcLayoutField fcLayoutField,final Vector headerVector,final Vector valueVector,final ArrayList filledheaders, Properties prop) throws Exception {
		String value;
		String headerLdapName;
		boolean isFilled= false;
		JSONObject formatAndVal;
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		final FcAttributes fcAttribute=fcAttributesList.get(0);
		final String ldapName = fcAttribute.getAttribLdapName();

		for(int i=0 ; i<headerVector.size();i++)
		{
			headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				value = valueVector.get(i).toString();
				formatAndVal = getFormatAndTime(value,dateFormat);
				expiryType = (String)formatAndVal.get("expiryType");
				expiryValue = (String)formatAndVal.get("expiryValue");

				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		isCSVData=true;
		return isFilled;
	}

	/**
	 * "-" means no configured format, so the value is matched against the fixed patterns below.
	 */
	public static JSONObject getFormatAndTime(String value) throws ParseException{
		return getFormatAndTime(value, "-");
	}

	/**
	 * Detects the date format of an Account Expires value and converts it to the expiry type and display value
	 * @param value date string or number
	 * @param formatType configured date format, or "-" for none
	 * @return JSON object with the detected format, expiryType and expiryValue
	 * @throws ParseException
	 */
	public static JSONObject getFormatAndTime(String value, String formatType) throws ParseException{
		JSONObject formatandTime = new JSONObject();
		Long longVal = -2L;
		boolean timeFormat = false;
		String expiryType = "";
		String expiryValue = "";
		String format = null;
		// A configured format is matched as given and also with "/" replaced by "-", so either
		// separator is accepted. Without a format, five fixed patterns are tried in order; for
		// example, "12-31-2030" selects "MM-dd-yyyy". A value that matches no pattern is read as a
		// number. Any exception leaves longVal at -2.
		try {
			if(value != null)
			{
				if(formatType != null && !formatType.equals("-"))
				{
					String regex = DateTimeUtil.regexConstructor(formatType);
					String regex1 = DateTimeUtil.regexConstructor(formatType.replaceAll("/", "-"));
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(value);
					Pattern pattern1 = Pattern.compile(regex1);
					Matcher matcher1 = pattern1.matcher(value);

					// If the dash variant matches, the format is rewritten with dashes so that it
					// parses the value.
					if(matcher.matches() || matcher1.matches())
					{
						if(matcher1.matches())
						{
							formatType = formatType.replaceAll("/","-");
						}
						format = formatType;
					}
				}else
				{
					//Looks for dates in mm-dd-yyyy format
					String regex = "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(value);
					//Looks for dates in yyyy/mm/dd format
					String regex1 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$";
					Pattern pattern1 = Pattern.compile(regex1);
					Matcher matcher1 = pattern1.matcher(value);
					//Looks for dates in yyyy-mm-dd HH:mm:ss format
					String regex2="^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
					Pattern pattern2 = Pattern.compile(regex2);
					Matcher matcher2 = pattern2.matcher(value);
					//Looks for dates in yyyy/mm/dd HH:mm:ss format
					String regex3 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
					Pattern pattern3 = Pattern.compile(regex3);
					Matcher matcher3 = pattern3.matcher(value);
					//Looks for dates in yyyy/mm/dd hh:mm:ss AM/PM	format
					String regex4 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$";
					Pattern pattern4 = Pattern.compile(regex4);
					Matcher matcher4 = pattern4.matcher(value);
					if(matcher.matches())
						format = "MM-dd-yyyy";
					else if(matcher1.matches())
						format = "yyyy/MM/dd";
					else if(matcher2.matches())
						format = "yyyy-MM-dd HH:mm:ss";
					else if(matcher3.matches())
						format = "yyyy/MM/dd HH:mm:ss";
					else if(matcher4.matches())
						format = "yyyy/MM/dd hh:mm:ss a";
				}
				// The hour-token check looks at the configured formatType, not the detected
				// pattern, so auto-detection always takes the date-only conversion pair.
				timeFormat = (formatType.contains("HH") || formatType.contains("hh"));
				if(format != null){
					DateFormat  dateFormat =  new SimpleDateFormat(format,Locale.US);
					Date date = dateFormat.parse(value);
					if(timeFormat){
						longVal =  DateTimeUtil.getFileTime(date.getTime());
					}else{
						longVal =  DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
					}
					formatandTime.put("format", format);
				}else if(!(value.equals('0')) && !(value.equals(DEFAULT_SELECT))){ 
					longVal = Long.valueOf(value);
				}
			}
		}catch (Exception e) {
			expiryType = "endof";
		}
		long systemTime = DateTimeUtil.getSystemTimeFromFileTime(longVal);
		if(timeFormat){
			systemTime = DateTimeUtil.getSystemTime(longVal);
		}
		if(format == null){
			format = "MM-dd-yyyy";
		}

		// A positive converted time is shown as a date in the detected pattern, or in "MM-dd-yyyy"
		// when none was found.
		if (systemTime > 0) {
			expiryValue = new SimpleDateFormat(format, Locale.US).format(new Date(systemTime));
			expiryType = "endof";
		} else {
			// The number is then tried as a day count. getDateForCustomOptionValue returns the
			// current time for counts outside 1..36500, and that is never more than 10 ms ahead,
			// so such values keep the raw input.
			long time = getDateForCustomOptionValue(longVal.intValue());
			if(time > (System.currentTimeMillis()+10)){
				expiryValue = new SimpleDateFormat(format, Locale.US).format(new Date(time));
				expiryType = "endof";
			}else{
				expiryValue = value;
				// "0", "-1" and "-2" all become the CSV never-expires type "0". Any other leftover
				// input is typed "endof" with its raw text.
				if (value.equals(NEVER_EXPIRES_CSV) || value.equals(NEVER_EXPIRES) || value.equals(DEFAULT_SELECT)) {
					expiryType = NEVER_EXPIRES_CSV;
				} else {
					expiryType = "endof";
				}
			}
		}
		formatandTime.put("expiryType", expiryType);
		formatandTime.put("expiryValue", expiryValue);

		return formatandTime;
	}

	@Override
	public void addRowForBulkMgmt(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long objectIndexId, final Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		final FcAttributes fcAttr=fcAttributesList.get(0);
		if(fcLayoutField.getIsCustomField() == false)
		{
			final String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
			{
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if(row == null)
				{
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				if(objectIndexType.intValue()==FcExecuteActionConstants.userDataId){
					if (expiryType.equals(NEVER_EXPIRES_CSV)) {
						row.set(fcAttr.getAttribColumnName(), NEVER_EXPIRES_CSV);
					} else if (!expiryType.equals(NEVER_EXPIRES) && !expiryType.equals(DEFAULT_SELECT)) {
						try {
							// Takes the template's FORMAT_TYPE for the layout of this object index
							// and overwrites this.dateFormat with it. "-" is used when the format
							// is missing.
							Iterator it = dataObj.getRows("FcBulkObjectIndexDetails");
							while(it.hasNext())
							{
								Row r = (Row)it.next();
								Long id = (Long)r.get("OBJECT_INDEX_ID");
								if(id.equals(objectIndexId))
								{
									Long layoutId = (Long)r.get("LAYOUT_ID");
									String formatType = FcLayoutUtil.getColumnValueForTemplate("FORMAT_TYPE","FcAccountExpiresVals",layoutId,null);
									if(formatType == null || formatType.isEmpty()){
										formatType = "-";
									}
									this.dateFormat = formatType;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(expiryValue.isEmpty() || this.dateFormat.equals("-")){
							row.set(fcAttr.getAttribColumnName(), expiryValue);
						}else{
							// A value that matches the format is stored as "value&format", so
							// fillFromBulkLayoutTable can reformat it later. Other values are
							// stored plain.
							final boolean isAllowedFormat = isDateInValidFormat(expiryValue,this.dateFormat);
							if(isAllowedFormat){
								row.set(fcAttr.getAttribColumnName(), expiryValue +"&"+ this.dateFormat);
							}else{
								row.set(fcAttr.getAttribColumnName(), expiryValue);
							}
						}
					}
				}else{
					// For other index types, never-expires codes are stored as their codes and the
					// placeholder stores nothing. Relative types are resolved to a date string
					// now, and "endof" gets the "&format" suffix unless there is no format.
					if(this.hasEmptyValue() || (expiryType.equals(NEVER_EXPIRES_CSV)) || (expiryType.equals(NEVER_EXPIRES))){
						if(expiryType.equals(NEVER_EXPIRES)){				
							row.set(fcAttr.getAttribColumnName(), NEVER_EXPIRES);
						}else if(expiryType.equals(NEVER_EXPIRES_CSV)){
							row.set(fcAttr.getAttribColumnName(), NEVER_EXPIRES_CSV);
						}
					}
					else {
						if ("custom".equals(expiryType)) {
							row.set(fcAttr.getAttribColumnName(), getDateForCustomOption(Integer.parseInt(expiryValue)));
						} else if ("endof".equals(expiryType)) {
							if(expiryValue.isEmpty() || this.dateFormat.equals("-")){
								row.set(fcAttr.getAttribColumnName(), expiryValue);
							}else{
								row.set(fcAttr.getAttribColumnName(), expiryValue +"&"+ this.dateFormat);
							}
						}
						else {
							row.set(fcAttr.getAttribColumnName(), getDateForCustomOption(Integer.parseInt(expiryType)));
						}
					}
				}

				dataObj.updateRow(row);
			}
		}

	}

	@Override
	public boolean fillFromBulkLayoutTable(final FcLayoutField fcLayoutField, final DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue=false;

		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		final FcAttributes fcAttr=fcAttributesList.get(0);
		final String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			final Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row!=null)
			{
				if(row.get(fcAttr.getAttribColumnName())!=null && row.get(fcAttr.getAttribColumnName()).equals("")){
					isCSVData = true;
					hasValue=true;
					expiryType = "endof";
					expiryValue = "";
				}

				Long objectIndexId = (Long)row.get("OBJECT_INDEX_ID");
				String formatType = FcLayoutUtil.getColumnValueForTemplate("FORMAT_TYPE","FcAccountExpiresVals",null,objectIndexId);
				if(formatType == null || formatType.isEmpty()){
					formatType = "-";
				}
				this.dateFormat = formatType;

				final String accountExpiryValue = (row.get(fcAttr.getAttribColumnName()) == null?"":(String)row.get(fcAttr.getAttribColumnName()));
				// A stored "value&format" is split, and the date is converted from its stored
				// format to the current dateFormat. For example, "12-31-2030&MM-dd-yyyy" becomes
				// "2030/12/31" under "yyyy/MM/dd" when the value matches the stored format.
				if (accountExpiryValue.contains("&")) {

					String[] expiryValues = accountExpiryValue.split("&");
					accountExpiryValue.replace("&", "");
					if (expiryValues.length > 1) {

						String dateValues = expiryValues[0];
						String valueFormat = expiryValues[1];
						expiryValue = changeToNewFormat(dateValues, valueFormat, dateFormat); 
					} else {
						expiryValue = accountExpiryValue;
					}
				}else if(!(accountExpiryValue.equalsIgnoreCase(""))) {
					expiryValue = accountExpiryValue;
				}

				// Empty and never-expires values become NEVER_EXPIRES when the value is "-1", or
				// when the data is not from CSV and the type is not the placeholder. Otherwise the
				// type stays as it was. Any other value is typed "endof".
				if (expiryValue.equals("") || expiryValue.equals(NEVER_EXPIRES_CSV) || expiryValue.equals(NEVER_EXPIRES)) {
					if ((!(expiryType.equalsIgnoreCase(DEFAULT_SELECT)) && (isCSVData != true)) || NEVER_EXPIRES.equals(expiryValue)) {
						expiryType = NEVER_EXPIRES;
					} 
				}else{
					expiryType = "endof";
				}

				if (!(expiryValue.equals("")) && row.get(fcAttr.getAttribColumnName()) != null) {

					hasValue = true;
				}
			}
		}

		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		if (expiryType.equals(DEFAULT_SELECT)) {
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(final FcLayoutField fcLayoutField,final FcFormDataContainer adDataContainer,final Properties valuesList, final Properties prop, boolean showADValue) {

		final ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		final String ldapName=fcAttributesList.get(0).getAttribLdapName();
		String templateValue = expiryType;
		String dateStrinInAD = "";
		final ArrayList valueList=(ArrayList)valuesList.get(ldapName);
		if(valueList!=null)
		{
			final String adValue=(String)valueList.get(0);
			if(!(adValue.equals("0")) && !(adValue.equals("9223372036854775807"))){

				if(this.dateFormat != null && !this.dateFormat.equals("-")){
					if(!(this.dateFormat.contains("HH")) && !(this.dateFormat.contains("hh"))){
						dateStrinInAD = new SimpleDateFormat(this.dateFormat).format(new Date(DateTimeUtil.getSystemTimeFromFileTime(Long.valueOf(adValue))));
					}else if(!(this.dateFormat.contains("a")) && !(this.dateFormat.contains("A"))){
						dateStrinInAD = new SimpleDateFormat(this.dateFormat).format(new Date(DateTimeUtil.getSystemTime(Long.valueOf(adValue))));
					}else{
						dateStrinInAD = new SimpleDateFormat(this.dateFormat,Locale.US).format(new Date(DateTimeUtil.getSystemTime(Long.valueOf(adValue))));
					}
				}else{
					dateStrinInAD = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US).format(new Date(DateTimeUtil.getSystemTime(Long.valueOf(adValue))));
				}
				FcLayoutField adField = fcLayoutField.clone();
				((FcAccountExpires) adField.getIComponent()).setExpiryType("endof");
				((FcAccountExpires) adField.getIComponent()).setExpiryValue(dateStrinInAD);
				adDataContainer.put(adField.getFieldId(), adField);
				// This component takes the directory value only when showADValue is set and the
				// template left the field unset (null or DEFAULT_SELECT).
				if(showADValue && (templateValue == null || templateValue.equals(DEFAULT_SELECT))){
					expiryType = "endof";
					expiryValue = dateStrinInAD;
				}
			}else if(adValue.equals("9223372036854775807") || adValue.equals("0")){

				FcLayoutField adField = fcLayoutField.clone();
				((FcAccountExpires) adField.getIComponent()).setExpiryType(NEVER_EXPIRES);
				((FcAccountExpires) adField.getIComponent()).setExpiryValue(NEVER_EXPIRES_CSV);				

				adDataContainer.put(adField.getFieldId(), adField);

				if(showADValue && (templateValue == null || templateValue.equals(DEFAULT_SELECT))){
					expiryType = NEVER_EXPIRES;
					expiryValue = NEVER_EXPIRES_CSV;
				}
			}

		}
	}


	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){
		try {
			AdmpInput admpInput;
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()) {
					this.expiryType = admpInput.getName();
					String format = "-";
					String value = admpInput.getValue().trim();
					if(this.expiryType.equalsIgnoreCase("endOf")) {
						JSONObject formatAndTime = getFormatAndTime(value);
						if(formatAndTime.has("format")){
							format = (String) formatAndTime.get("format");
						}
						if(format != null && formatAndTime.has("expiryValue"))
						{
							value = (String) formatAndTime.get("expiryValue");
						}
					}
					this.expiryValue = changeToNewFormat(value, format, this.dateFormat);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<AdmpInput>  getAdmpInputList() {
		return new ArrayList<AdmpInput>();
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId){
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(final AdventNetResourceBundle rb, final boolean canAddHelpTxt) {
		if (!(expiryType.equals(NEVER_EXPIRES)) && !(expiryType.equals(NEVER_EXPIRES_CSV))) {
			return EscapeUtil.escSplCharsAsHTML(expiryValue);
		}
		return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}

	@Override
	public String getRuleFieldListDisplayValueForRuleResult(final AdventNetResourceBundle rb, final boolean canAddHelpTxt) {
		int number;
		int length;
		FcOption option;
		String encodedExpiryVal = ADMPEncoder.encodeHTML(expiryValue);
		if (expiryType.equals(NEVER_EXPIRES) || expiryType.equals(NEVER_EXPIRES_CSV)) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		} else if (expiryType.equals("endof")) {
			return encodedExpiryVal;
		} else if (NumberUtils.isNumber(expiryType)) {
			number = Integer.valueOf(expiryType);
			if (number > 0) {
				return expiryType + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days");
			} else {
				length = fcOptionList.size();
				option = new FcOption();
				for (int i = 0; i < length; i++) {
					option = fcOptionList.get(i);
					if (option.getValue().equalsIgnoreCase(expiryType)) {
						break;
					}
				}
				return option.getLabel();
			}

		} else if (expiryType.equals("custom")) {
			return encodedExpiryVal + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days");
		} else {
			return encodedExpiryVal + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days");
		}
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(final AdventNetResourceBundle rb, final boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.never_expires");
		return returnValue;
	}

	public void setExpiryType(final String expiryType) {
		this.expiryType = expiryType;
	}

	public String getExpiryType() {
		return this.expiryType;
	}

	public void setExpiryValue(final String expiryValue) {
		this.expiryValue = expiryValue;
	}

	public String getExpiryValue() {
		return this.expiryValue;
	}

	public String getFormatType() {
		return this.dateFormat;
	}

	public void setFcOptionList(final ArrayList<FcOption> userValue) {
		if (userValue != null) {
			this.fcOptionList = userValue;
		}
	}

	public ArrayList<FcOption> getFcOptionList() {
		return this.fcOptionList;
	}

	/**
	 * Renders the date noOfDays ahead in dateFormat, or in the fallback pattern when no format is
	 * set, always in Locale.US.
	 */
	public String getDateForCustomOption(final int noOfDays) {

		if(dateFormat != null && !dateFormat.equals("-")){
			return new SimpleDateFormat(this.dateFormat,Locale.US).format(getDateForCustomOptionValue(noOfDays));
		}
		return new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US).
				format(getDateForCustomOptionValue(noOfDays));
	}

	/**
	 * Calendar field 5 is DATE, 11 is HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND. Adding days lets
	 * the lenient calendar roll into later months, and the time is set to 23:59:59 local with the
	 * current milliseconds kept. For example, 1 gives the end of tomorrow. Counts outside 1..36500
	 * return the current time.
	 */
	public static long getDateForCustomOptionValue(final int noOfDays) {
		if (noOfDays > 0 && noOfDays <= 36500) {
			final Calendar calendar = Calendar.getInstance();
			calendar.set(5, calendar.get(5) + noOfDays);
			calendar.set(11, 23);
			calendar.set(12, 59);
			calendar.set(13, 59);
			return calendar.getTime().getTime();
		}
		return System.currentTimeMillis();
	}

	/**
	 * Turns a CSV cell into a rule field value. A detected date becomes "endof" with the
	 * normalised date, and "0" or "-1" becomes "-1". A preset day count keeps the count as its
	 * name and today's "yyyy-MM-dd" as its value. Anything else is "custom" and must be an integer
	 * from -1 to 36500, or an exception carrying the line number is thrown. supportedProps must
	 * hold "lineNo" and "rb".
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue,Properties supportedProps)throws Exception{
		JSONObject fieldValuesObj = new JSONObject();

		String value = inputValue.trim();
		String format = null;
		String name = "";
		int lineNo = (Integer)supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		JSONObject formatAndTime = getFormatAndTime(value);
		if(formatAndTime.has("format")){
			format = (String) formatAndTime.get("format");
		}
		if(format != null ){
			name = "endof";
			value = (String) formatAndTime.get("expiryValue");
		}else if(value.equals("0") || value.equals("-1")){
			name = "-1";
			value = "-1";
		}else{
			// Presets are matched by exact string, so "030" does not match "30" and is handled as
			// a custom count.
			ArrayList<String> defaultValues = getDefaultDaysList();
			if(defaultValues.contains(value)){
				name = value;
				value = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			}else{
				name = "custom";
				try {
					if(Integer.parseInt(value) > 36500){
						throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.account_expires_limit_exceeds"), lineNo));  
					}else if(Integer.parseInt(value) < -1){
						throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.account_expires_invalid_value"), value ,lineNo));
					}
				} catch (NumberFormatException ne) {
					throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.account_expires_invalid_value"), value ,lineNo));					
				}
			}
		}

		fieldValuesObj.put("name", name);
		fieldValuesObj.put("value", value);
		fieldValuesObj.put("multipleInput", new JSONArray());
		fieldValuesObj.put("isMultiple", "false");

		return fieldValuesObj;
	}

	/**
	 * Collects every VALUE from ADSMAccountExpiresValues except "endOf" and "custom" (any case).
	 * This reads the non-cached persistence.
	 */
	public static ArrayList<String> getDefaultDaysList() throws DataAccessException{
		ArrayList<String> defaultValues = new ArrayList<String>();
		DataObject defaultValuesDataObj = CommonUtil.getPersistence().get("ADSMAccountExpiresValues", (Criteria) null);
		Iterator it = defaultValuesDataObj.getRows("ADSMAccountExpiresValues");
		while(it.hasNext()) {
			Row r = (Row) it.next();
			String defaultValue = (String) r.get("VALUE");
			if(!defaultValue.equalsIgnoreCase("endOf") && !defaultValue.equalsIgnoreCase("custom")){
				defaultValues.add(defaultValue);
			}
		}
		return defaultValues;
	}

	/**
	 * Reads only the first field value. Presets and never-expires export their name. "custom" and
	 * "endof" export their value, URL-decoded.
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps){
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		String value = (String) fieldValueJson.get("value");
		String name = (String) fieldValueJson.get("name");

		if(!(name.equalsIgnoreCase("custom")) && !(name.equalsIgnoreCase("endof"))){
			fieldProp.put("value",URLDecoder.decode(name));
		}else{
			fieldProp.put("value",URLDecoder.decode(value));
		}

		return fieldProp;
	}

	/**
	 * Equal formats return the value unchanged. With a real old format, the value is parsed only
	 * if it matches that format's regex, then written in the new format, or in the fallback
	 * pattern when the new format is "-". With old format "-", only values in the fallback pattern
	 * are reformatted; for example, "2030/12/31 11:59:59 PM" becomes "12-31-2030" under
	 * "MM-dd-yyyy". Any failure returns the input.
	 */
	public static String changeToNewFormat(String userValue, String oldFormat, String newFormat)
	{
		String resValue = "";
		try {

			if (oldFormat.equals(newFormat)) {
				return userValue;
			} else if (!(oldFormat.equals("-"))) {
				final SimpleDateFormat oldFormatter = new SimpleDateFormat(oldFormat);
				final boolean isAllowedFormat = isDateInValidFormat(userValue, oldFormat);
				if (isAllowedFormat) { 
					Date date = oldFormatter.parse(userValue);
					if (!(newFormat.equals("-"))) {
						SimpleDateFormat newFormatter = new SimpleDateFormat(newFormat,Locale.US);
						resValue = newFormatter.format(date);
					} else {
						final SimpleDateFormat newFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US);
						resValue = newFormatter.format(date);
					}
				} else { 
					return userValue;
				}
			} else if (!(newFormat.equals("-"))) { 
				String regex = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$";
				final Pattern pattern = Pattern.compile(regex);
				final Matcher matcher = pattern.matcher(userValue);
				if (matcher.matches()) {
					final SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US);
					final Date date = oldFormatter.parse(userValue);
					SimpleDateFormat newFormatter = new SimpleDateFormat(newFormat,Locale.US);
					resValue = newFormatter.format(date);
				} else {
					resValue = userValue;
				}
			} else {
				resValue = userValue;
			}
		} catch (final Exception ex) {
			logg.log(Level.FINE,"Invalid format while parsing date");
			resValue = userValue;
		}
		return resValue;
	}

	/**
	 * The whole string must match the regex that DateTimeUtil builds from the format. A partial
	 * match returns false.
	 */
	public static Boolean isDateInValidFormat(final String dateValue, String format)
	{
		String regex = DateTimeUtil.regexConstructor(format);
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(dateValue);
		boolean matched = false;
		if (matcher.matches()) {
			matched = true;
		}
		return matched;
	}

}
