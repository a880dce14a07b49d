/*
 * Holds a weekly logon-hours field as a string of 168 '0'/'1' hour flags and moves it between
 * layout tables, JSON, bulk and rule inputs, directory attributes and display text. The init
 * overloads fill value from a persisted row or from JSON, and serializeToJSONObject writes the
 * same two keys that init(JSONObject) reads back. On the way out, getTimeZoneAdjustedbytes rotates
 * the flags by the login's time zone bias and packs them into 21 bytes, which the native and audit
 * paths send or print as hex. setValuesFromAD turns a hex directory value back into flags,
 * rotating the other way. The defaultValueUserInput flag, shared by isUserChangedValue,
 * hasEmptyValue and the JSON methods, marks a shown value that the user emptied.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLogonHours extends Component
{

	/**
	 * Mask with all 168 flags set. The native path substitutes it for an empty value on
	 * modification, and the rule display text treats it the same as empty.
	 */
	final String ALL_ALLOW = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
	final String ALL_DENY = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
	/**
	 * Either a 168-character flag string or empty after setValue and the row loaders, which drop
	 * any other length. init(JSONObject) and fillMgmtRuleValue assign without that length check.
	 */
	String value = ""; 
	/**
	 * Set by isUserChangedValue when the client returned an empty value for a field that was sent
	 * non-empty. While it is true, hasEmptyValue reports false. It is carried through
	 * serializeToJSONObject and init(JSONObject).
	 */
	private boolean defaultValueUserInput = false;
	
	public FcLogonHours()
	{
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		init(fcLayoutField, new JSONObject());
		
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField);
		// With no JSON state, the value is loaded from the layout table row whose LAYOUT_FIELD_ID
		// matches this field. A stored mask whose length is not 168 becomes "". On a lookup
		// failure the trace is printed and value stays as it was.
		if(fcComponentJsonObject.length()==0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
			try
			{
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
				if(!dataObject.isEmpty())
				{
					Row r = dataObject.getFirstRow(layoutDatatableName);
					value = (r.get("LOGON_HOURS")!=null && (r.get("LOGON_HOURS").toString().length() == 168)) ? (String)r.get("LOGON_HOURS") : "";
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}else{
			init(fcComponentJsonObject);
		}
	}
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// A null DataObject falls back to the persistence lookup. Otherwise the row is taken from
		// the supplied DataObject, with the same 168-length filter.
		if(dataObject == null) {
			init(fcLayoutField, fcComponentJsonObject);
		}else {
			super.init(fcLayoutField);
			if(fcComponentJsonObject.length()==0) {
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
				try
				{
					Row r = dataObject.getRow(layoutDatatableName, cri);
					if(r != null) {
						value = (r.get("LOGON_HOURS")!=null && (r.get("LOGON_HOURS").toString().length() == 168)) ? (String)r.get("LOGON_HOURS") : "";
					}	
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}else{
				init(fcComponentJsonObject);
			}
		}	
	}
	@Override
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
			// getString throws if "value" is absent, so the flag below is not read in that case. A
			// missing "defaultValueUserInput" key leaves the current flag unchanged.
			value = fcComponentJsonObject.getString("value");
			if(fcComponentJsonObject.has("defaultValueUserInput")) {
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcLogonHoursJsonObject = new JSONObject();
		try
		{
			fcLogonHoursJsonObject.put("value", value);
			fcLogonHoursJsonObject.put("defaultValueUserInput",defaultValueUserInput);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return fcLogonHoursJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		// The value is written as held, so an empty string is stored as-is.
		r.set("LOGON_HOURS", value);
		dataObj.addRow(r);
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		// Runs on the instance holding the client's submission, compared against the field that
		// was sent to the client. The flag is reset first so that each comparison decides it anew.
		// For example, sent "111…1" and returned "" gives true and sets the flag.
		boolean returnValue = false;
		defaultValueUserInput = false;
		FcLogonHours toClientC = (FcLogonHours)toClientField.getIComponent();
		String toClientValue = toClientC.getValue();
		String fromClientValue = getValue();
		if(!fromClientValue.equals(toClientValue))
		{
			returnValue = true;
		}
		if(!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")) {
			defaultValueUserInput = true;
		}
		return returnValue;
	}
	@Override
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		// Only a user field with component id 68 overrides the template value. setValue still
		// ignores a user value that is neither 168 characters nor empty.
		if(componentId.intValue() == 68)
		{
			FcLogonHours userC = (FcLogonHours)userDataField.getIComponent();
			String userValue = userC.getValue();
			logg.log(Level.INFO, "Logon hours: APply Template User field update over the template value "+userValue);
			setValue(userValue);
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// On creation, anything but a full 168-flag mask clears the attribute. On modification the
		// value is passed as-is, including "".
		if(!isModification && ((value == null || value.length() != 168) || value.equals(""))){
			fcAttribute.setAttributeValue(null);
		}else{
			fcAttribute.setAttributeValue(getValue());
		}
		
		// configProps is expected to hold both "csvLdapNames" and "selectedLdapNames". An
		// attribute named in the CSV list but not selected is kept from being written.
		if(configProps!=null)
		{
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			
			if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName))
			{
				this.dontUpdateAttributeInAD(fcAttribute);
			}
		}
		
	}
	
	@Override
	public void updateFieldValueToAttributeForNative(FcLayoutField fcLayoutField, Hashtable requiredProps, ArrayList<Hashtable> propList) {
		// requiredProps must hold a Boolean under "isModification" (it is unboxed) and a Long
		// "loginId" for the bias lookup.
		boolean isModification = (Boolean) requiredProps.get("isModification");
		Long loginId = (Long) requiredProps.get("loginId");
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(!isModification && ((value == null || value.length() != 168) || value.equals(""))) {
			fcAttribute.setAttributeValue(null);
		}else {
			// The native path sends the 21 time-zone-adjusted bytes rather than the character
			// mask. The attribute is added to propList only in this branch. An empty value on
			// modification is sent as the all-allow mask, which permits every hour.
			final String currentValue = value;
			final ArrayList<Byte> logonHourBytes;
			try {
				if(value == null || value.equals("")) {
					value = ALL_ALLOW;
				}
				logonHourBytes = getTimeZoneAdjustedBytes(loginId);
			} finally {
				value = currentValue;
			}
			fcAttribute.setAttributeValue(logonHourBytes);
			fcAttribute.setDataHandlerType(8L);
			propList.add(fcAttribute.getHashTableForNative());
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if((value != null  && value.length() == 168) && !value.equals("")){
			fcAttribute.setAttributeValue(value);
		}else{
			fcAttribute.setAttributeValue(null);
		}
	}
	@Override
	public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties dpValues)
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Audit text is the 42-character hex form of the bias-rotated bytes, not the raw mask, so
		// it matches what the native path sends.
		if((value != null && value.length() == 168) && !value.equals("")){
			final ArrayList<Byte> logonHourBytes = getTimeZoneAdjustedBytes((Long) dpValues.get("loginId"));
			fcAttribute.setAttributeValue(bytesToHex(logonHourBytes));
		}else{
			fcAttribute.setAttributeValue(null);
		}
	}
	
	/**
	 * Expects at least 21 bytes and reads only the first 21. Each byte becomes two upper-case hex
	 * digits, high nibble first. For example, byte -1 (0xFF) gives "FF" and 0x1A gives "1A".
	 */
	public static String bytesToHex(ArrayList<Byte> bytes) {
	    final char[] hexArray = "0123456789ABCDEF".toCharArray();
	    final char[] hexChars = new char[42];
	    for (int j = 0; j < 21; j++) {
	        final int v = bytes.get(j) & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public ArrayList<Byte> getTimeZoneAdjustedBytes(Long loginId) {
		// Boxes the 21 packed bytes in order for callers that work with lists.
		final byte[] bytes = getTimeZoneAdjustedbytes(loginId);
		final ArrayList<Byte> logonHourBytes = new ArrayList<Byte>();
		for (int i = 0; i < 21; i++) {
			logonHourBytes.add(bytes[i]);
		}
		return logonHourBytes;
	}
	/**
	 * Precondition: value holds 168 characters, or charAt throws. Any character other than '1'
	 * counts as a cleared flag.
	 */
	public byte[] getTimeZoneAdjustedbytes(Long loginId) {
		final byte[] bytes = new byte[21];
		BitSet bits = new BitSet(168);
		for (int i = 0; i < 168; i++) {
			if (value.charAt(i) == '1') {
				bits.set(i);
			}
		}
		// Rotate the 168 hourly bits by the user's time zone bias
		BitSet leapBits = new BitSet(168);
		int timeZoneBias = HelpdeskUtil.getHDTTimeZoneBias(loginId);
		// A positive bias rotates left, so leapBits[j] = bits[j+bias]. With bias 2, flag 2 lands
		// at 0 and flags 0 and 1 wrap to 166 and 167.
		if (timeZoneBias > 0) {
			for (int i = timeZoneBias, j = 0; i < 168; j++, i++) {
				leapBits.set(j, bits.get(i));
			}
			for (int i = 0, j = 168 - timeZoneBias; i < timeZoneBias; j++, i++) {
				leapBits.set(j, bits.get(i));
			}
		} else if (timeZoneBias < 0) {
			// A negative bias rotates right, so leapBits[j] = bits[j-|bias|]. With bias -3, flag 0
			// lands at 3 and flags 165 to 167 wrap to 0 to 2.
			for (int i = 0, j = Math.abs(timeZoneBias); j < 168; j++, i++) {
				leapBits.set(j, bits.get(i));
			}
			for (int i = 0, j = 168 - Math.abs(timeZoneBias); i < Math.abs(timeZoneBias); j++, i++) {
				leapBits.set(i, bits.get(j));
			}
		} else {
			leapBits = bits;
		}
		// Flag i becomes bit i%8 of byte i/8, least significant bit first. For example, flag 10
		// sets bytes[1] |= 4, and flags 0 to 7 all set give byte -1.
		for (int i = 0; i < 168; i++) {
			if (leapBits.get(i)) {
				bytes[i / 8] |= 1 << (i % 8);
			}
		}
		return bytes;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Empty values are also written, so clearing the field is stored in the bulk row. Other
		// lengths are skipped.
		if(value != null && ((value.length() == 168) || value.equals("")))
		{
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
			{
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				// Creates the object's row in the bulk table on first use. Later fields for the
				// same object reuse that row via getObjectIndexRow.
				if(row == null)
				{
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				row.set(fcAttr.getAttribColumnName(), value);
				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			Row row =  dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null){
				// hasValue reports any non-null column, even one that is then replaced by "" for a
				// wrong length. For example, a stored "" gives true with value "".
				if(row.get(fcAttr.getAttribColumnName()) != null){
					hasValue = true;
				}
				value = (row.get(fcAttr.getAttribColumnName()) != null && (row.get(fcAttr.getAttribColumnName()).toString().length() == 168)) ? (String)row.get(fcAttr.getAttribColumnName()) : "";
			}
		}
		return hasValue;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		
		ArrayList valueList = null;
		String adValue = "";
		
		valueList = (ArrayList) valuesList.get(ldapName);
		
		String templateValue =  this.getValue();
		
		if(valueList != null)
		{
			// Only the first directory value is used. It is read as hex text of at least 42
			// characters.
			adValue = (String)valueList.get(0);
			
			Long loginId =  (Long) prop.get("loginId");
			
			// The sign is flipped so that the rotation below runs opposite to
			// getTimeZoneAdjustedbytes. A bias of 2 there rotates left by 2, and here it gives
			// indexPosition 166, which moves the last two flags to the front.
			int timeZoneBias = HelpdeskUtil.getHDTTimeZoneBias(loginId)*-1;
			int[] hours = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24};
			int[] dayByte = {1,0,3,2,5,4,7,6,9,8,11,10,13,12,15,14,17,16,19,18,21,20,23,22,25,24,27,26,29,28,31,30,33,32,35,34,37,36,39,38,41,40};

			int[] byteArray = new int[42];

			// Read hex digits low nibble first within each byte
			int bytes = 0;
			// Fills byteArray with the value of the hex digit taken from adValue at each dayByte
			// position in turn.
			for (int p=0;p<dayByte.length;p++) {
				char c = adValue.charAt(dayByte[bytes++]);
				int t = Character.digit(c, 16);
				byteArray[p]=t;
			}
			StringBuilder binaryBuilder = new StringBuilder();
			String binaryString = "";
			String leftString = "";
			String rightString = "";
			String tempString = "";
			int totalBits = 168;
			int indexPosition = 0;
			// Each nibble becomes four hourly flags, least significant bit first
			for (int q=0;q<dayByte.length;q++) {
				// Pads the binary digits to four, keeps the last four and reverses them. For
				// example, 12 gives "1100" and then "0011".
				StringBuffer tempBuffer = new StringBuffer("000");
				tempBuffer.append(Integer.toString(byteArray[q],2));
				tempBuffer=tempBuffer.delete(0, tempBuffer.length()-4);
				tempString = tempBuffer.reverse().toString();
				binaryBuilder.append(tempString);
			}
			binaryString = binaryBuilder.toString();
			if(timeZoneBias>0)
			{
				indexPosition = timeZoneBias;
			}
			else if(timeZoneBias<0)
			{
				indexPosition=totalBits+timeZoneBias;
			}
			// The string is rotated left by indexPosition, with the first indexPosition flags
			// moved to the end.
			if(indexPosition!=0) {
				leftString =  binaryString.substring(indexPosition);
				rightString =  binaryString.substring(0,indexPosition);
				binaryBuilder = new StringBuilder();
				binaryBuilder.append(leftString);
				binaryBuilder.append(rightString);
				binaryString = binaryBuilder.toString();
			}
			
			adValue = binaryString;
			
			// The decoded directory value goes on a cloned field in adDataContainer. This
			// component takes it only when showADValue is set and the template left the field
			// empty.
			FcLayoutField adField = fcLayoutField.clone();
			((FcLogonHours)adField.getIComponent()).setValue(adValue);
			adDataContainer.put(adField.getFieldId(), adField);
			
			if(showADValue && templateValue.equals("")){
				setValue(adValue);
			}
			
		}
	
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try {
			// Only the first entry of fieldValues is read. A multiple-valued input leaves value
			// unchanged.
			if (valueObj.has("fieldValues")) {
				final JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				final JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				final AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				
				if(!admpInput.getIsMultiple())
					value = admpInput.getValue();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Always returns a single input that carries the raw mask, empty or not.
		final ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
			try {
				final AdmpInput admpInput = new AdmpInput();
				admpInput.setValue(value);
				admpInputList.add(admpInput);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return admpInputList;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		// The full mask and an empty value both show the localized all-days-permitted text. Any
		// other mask is shown as raw flags.
		if(value.equals(ALL_ALLOW) || value.equals("")){
			return rb.getString("admp.mgmt.user_mgmt.common.all_days_permitted");
		}else{
			return value;
		}
		
	}
	@Override
	public String getRuleFieldListDisplayValue(FcLayoutField field, AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		return value;
	}
	public String getValue()
	{
		return value;
	}

	public void setValue(String userValue)
	{
		// Null and any non-empty value whose length is not 168 are ignored silently, leaving the
		// old value.
		if(userValue != null && ((userValue.length() == 168) || userValue.equals(""))){
			value = userValue;
		}
	}

	@Override
	public Object getValueForValidation() {
		return value;
	}

	@Override
	public boolean hasEmptyValue() {
		// An empty value counts as empty only when the user did not clear it against a shown
		// value.
		if(this.value.isEmpty() && !this.defaultValueUserInput) {
			return true;
		}
		return false;
	}

	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
		final JSONObject fieldValuesObj = new JSONObject();
		// supportedProps must hold the line number as an Integer for the cast and the resource
		// bundle for the error text.
		final int lineNo = (int) supportedProps.get("lineNo");
		final AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		final String logonHoursString = inputValue;
		// CSV input must be "b" followed by exactly 168 binary digits. The prefix is stripped, so
		// "b" plus 168 ones stores 168 ones.
		if(!Pattern.matches("^b[0-1]{168}$",logonHoursString)) {
			throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.notSupportedlogonHours"),lineNo));
		}
		fieldValuesObj.put("isMultiple",  "false");
		fieldValuesObj.put("value",  inputValue.substring(1, inputValue.length()));
		fieldValuesObj.put("multipleInput", new JSONArray());
		fieldValuesObj.put("name",  "");
		return fieldValuesObj;
	}

	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		Properties fieldProp = new Properties();
		final JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		// Re-adds the "b" prefix that fillRuleValuesFormCSV requires, URL-decodes the stored
		// value, and collapses each doubled backslash into one.
		fieldProp.put("value",  "b"+URLDecoder.decode((String) fieldValueJson.get("value")).replaceAll("\\\\\\\\", "\\\\"));
		return fieldProp;
	}
	
}
