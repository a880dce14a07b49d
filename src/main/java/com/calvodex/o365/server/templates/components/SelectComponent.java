/*
 * Builds the option list for a select-type template field and publishes it as SELECT_FIELDS in the
 * component's JSON. Both init overloads call the base init, then setSelectFields, which stores the
 * result of getSelectFields for toJSON to add. getReportData runs the same lookup on demand from a
 * config, after calling Office365Handler.updateDomains for the account. Options come from
 * ADSTemplateCompDefaultValues rows for this field group, else from rows with a null group id, and
 * only when both are empty from delegated domains, fixed value sets, usage locations or a
 * sensitivity-label REST call.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponent extends MultiValueComponent implements ComponentDataProvider{

	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Array of objects with SERVER_VALUE and CLIENT_VALUE keys; stays null if the lookup in
	 * setSelectFields throws.
	 */
	JSONArray selectFields;
	
	@Override
	public void init(DataObject taskLayoutGroups, Long fieldGroupId) {
		super.init(taskLayoutGroups, fieldGroupId);
		// Runs after super.init because getSelectFields reads the inherited dataType, accountId,
		// paramName, fieldGroupId, userId and value.
		setSelectFields();
	}

	@Override
	public void init(Long layoutFieldId) {
		super.init(layoutFieldId);
		setSelectFields();
	}
	
	private void setSelectFields() {
		try {
			// Any exception is logged at INFO and swallowed, so the component still initializes,
			// just without options.
			selectFields = getSelectFields(super.dataType,super.accountId).optJSONArray("SELECT_FIELDS");
		}catch(Exception e) {
		  logger.log(Level.INFO,"setSelectFields()",e);
	    }
	}

	
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			result.put("SELECT_FIELDS",selectFields);
		} catch (JSONException e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return result;
	}
	
	public JSONObject getReportData(JSONObject config) {
		JSONObject result = new JSONObject();
		try {
			Office365Handler.updateDomains(config.getLong("O365_ACCOUNT_ID"));
			// A failure here or in updateDomains is logged and the empty JSONObject created above
			// is returned instead.
			result = getSelectFields(config.getLong("DATA_TYPE"),config.getLong("O365_ACCOUNT_ID"));
		}catch(Exception e) {
		   logger.log(Level.INFO,"SelectComponent - > getReportData",e);
	    }
		return result;
	}
	
	/**
	 * Returns {"SELECT_FIELDS": [...]}, and as a side effect may replace the inherited value with
	 * the first option when the stored rows do not contain it.
	 */
	private JSONObject getSelectFields(Long dataType,Long accountId) throws Exception{
		JSONObject selectCompData = new JSONObject();
		JSONArray selectFields = new JSONArray();
		String SERVER_VALUE = "SERVER_VALUE",
			   CLIENT_VALUE = "CLIENT_VALUE";
	
			   
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				// Starts true when there is no current value, so no default is forced; otherwise
				// it turns true only once a row's SERVER_VALUE equals the value.
				boolean isSelectedValuesAvailable = super.value==null?true:false;

				// Values not delegated to the technician are excluded from the query
				Criteria crit = null;
				boolean isValueDelgationApplied = false;
				// When this field group has value ids not delegated to the technician, crit
				// filters them out with NOT IN, and the flag makes an empty result fall back to
				// delegated domains instead of the type-based defaults.
				if(super.nonDelegatedUIComponentsDefsVsValues.containsKey(super.fieldGroupId) && super.nonDelegatedUIComponentsDefsVsValues.get(super.fieldGroupId).size() > 0 ) {
					isValueDelgationApplied = true;
					crit = new Criteria(new Column("ADSTemplateCompDefaultValues", "DEFAULT_VALUE_ID"), super.nonDelegatedUIComponentsDefsVsValues.get(super.fieldGroupId).toArray(), QueryConstants.NOT_IN);
				}
				Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","PARAM_NAME"),super.paramName,QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"),super.fieldGroupId,QueryConstants.EQUAL));
				// crit may still be null here; DBUtil.andCriteria joins it with the param-name and
				// field-group match.
				DataObject selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", DBUtil.andCriteria(crit, criteria));
				if(!selectValuesDO.isEmpty()) {
					// Rows are ordered by PRIORITY ascending; CLIENT_VALUE holds a resource-bundle
					// key that rb translates for display.
					selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[] {new SortColumn("ADSTemplateCompDefaultValues","PRIORITY",true)});
					if(!selectValuesDO.isEmpty()) {
						Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
						while(rows.hasNext()) {
							Row row = rows.next();
							selectFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));

							if(!isSelectedValuesAvailable && super.value.equals((String)row.get(SERVER_VALUE))) {
								isSelectedValuesAvailable = true;
							}
						}
					}
				}else {
					// No rows for this field group, so retry with TEMPLATE_COMP_UNIQUE_ID null,
					// the defaults shared across field groups, keeping the same delegation filter.
					criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","PARAM_NAME"),super.paramName,QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"),null,QueryConstants.EQUAL));
					selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", DBUtil.andCriteria(crit, criteria));
					if(!selectValuesDO.isEmpty()) {
						selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[] {new SortColumn("ADSTemplateCompDefaultValues","PRIORITY",true)});
						if(!selectValuesDO.isEmpty()) {
							Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
							while(rows.hasNext()) {
								Row row = rows.next();
								selectFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));

								if(!isSelectedValuesAvailable && super.value.equals((String)row.get(SERVER_VALUE))) {
									isSelectedValuesAvailable = true;
								}
							}
						}
					}
				}
				DataObject usageLoc;
				Iterator<Row> rows;
				Row row;
				// Built-in options are used only when neither query returned rows; the value is
				// never reset in this branch.
				if(selectFields.length() == 0) {
					if(!isValueDelgationApplied) {
					if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.DOMAIN || ColumnDataType.getColumnDataType(dataType) == ColumnDataType.MANAGED_DOMAINS ) {
						JSONArray domains = TechnicianUserHandler.getAccountDelegatedDomains(super.userId, accountId, true);
						if(domains != null) {
							for(int itr = 0;itr < domains.length() ;itr++) {
								JSONObject domain = domains.getJSONObject(itr);
								// DOMAIN keeps every delegated domain, while MANAGED_DOMAINS drops
								// those whose AUTHENTICATION is Federated.
								if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.DOMAIN || !domain.optString("AUTHENTICATION",null).equalsIgnoreCase("Federated")) {
									selectFields.put(new JSONObject().put(SERVER_VALUE, domain.optString("DOMAIN_NAME",null)).put(CLIENT_VALUE,domain.optString("DOMAIN_NAME",null)));
								}
							}
						}
					} else if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.ENABLED_OR_DISABLED_NA) {
						// The three-way variants put n_a first, then true and false.
						selectFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE, rb.getString("o365.input_fields.n_a")));
						selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enabled")));
						selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disabled")));
					}  else if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.TRUE_OR_FALSE_NA) {
						selectFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE, rb.getString("o365.input_fields.n_a")));
						selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.true")));
						selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.false")));
					}else if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.ENABLED_OR_DISABLED) {
						selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enabled")));
						selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disabled")));
					} else if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.TRUE_OR_FALSE) {
						selectFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.true")));
						selectFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.false")));
					}else if(super.paramName.equalsIgnoreCase("country") || super.paramName.equalsIgnoreCase("CountryOrRegion") ) {
						criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","PARAM_NAME"),"UsageLocation",QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"),null,QueryConstants.EQUAL));
						usageLoc = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", DBUtil.andCriteria(crit, criteria));
						if(!usageLoc.isEmpty()) {
							usageLoc.sortRows("ADSTemplateCompDefaultValues", new SortColumn[] {new SortColumn("ADSTemplateCompDefaultValues","PRIORITY",true)});
							if(!usageLoc.isEmpty()) {
								rows = usageLoc.getRows("ADSTemplateCompDefaultValues");
								while(rows.hasNext()) {
									row = rows.next();
									// For "country" the translated name serves as both server and
									// display value, except the n_a row, which keeps "n_a"; for
									// CountryOrRegion the stored SERVER_VALUE is kept.
									if(super.paramName.equalsIgnoreCase("country") && !"n_a".equals(row.get(SERVER_VALUE)) ) {
										selectFields.put(new JSONObject().put(SERVER_VALUE, rb.getString((String) row.get(CLIENT_VALUE))).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));
									}else {
										selectFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));
									}
								}
							}
						}
					} else if(super.paramName.equalsIgnoreCase("SensitivityLabel") && ColumnDataType.getColumnDataType(dataType) == ColumnDataType.SP_CREATION_SENSITIVITY) {
						try {
						     // Sensitivity labels are fetched live for the account; an IS_ERROR
						     // response becomes a single "eStatus" option carrying the error
						     // MESSAGE.
						     RestAPIRequest req = RestAPIUtil.getRestAPIRequest("GET_SENSITIVE_LABEL", accountId);
							 JSONObject resultObj = new JSONObject();
							 RestAPIUtil.makeRestCall(req.getToken(), resultObj, req, accountId);
							 if(resultObj.has("IS_ERROR") && resultObj.getBoolean("IS_ERROR")) {
								 selectFields.put(new JSONObject().put(SERVER_VALUE, "eStatus").put(CLIENT_VALUE, resultObj.getString("MESSAGE")));
							 } else {
								// A leading n_a "no change required" option is followed by one
								// option per returned label, using its id and name.
								selectFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE,rb.getString("o365.input_fields.no_change_required") ));
								JSONArray jsonArray = resultObj.getJSONArray("value");
								JSONObject temp;
								for(int i=0;i<jsonArray.length();i++) {
									temp = jsonArray.getJSONObject(i);
									selectFields.put(new JSONObject().put(SERVER_VALUE, temp.optString("id","")).put(CLIENT_VALUE, temp.optString("name")));
								}
							}
						}catch(RestAPIException e) {
							// The REST exception is wrapped to obtain a message key for rb; any
							// other exception is only logged and may leave the list empty.
							MSRestAPIException me = null;
							logger.log(Level.INFO,e.getMessage(),e);
							me = new MSRestAPIException(e);
							selectFields.put(new JSONObject().put(SERVER_VALUE, "eStatus").put(CLIENT_VALUE, rb.getString(me.getCustomMessage())));
						}catch(Exception ex) {
							logger.log(Level.INFO,ex.getMessage(),ex);
						}
					}
				 } else {
					 // Delegation filtered out every stored value, so the options fall back to the
					 // technician's delegated domains whatever the data type, with the same
					 // Federated rule as above.
					 JSONArray domains = TechnicianUserHandler.getAccountDelegatedDomains(super.userId, accountId, true);
						if(domains != null) {
							for(int itr = 0;itr < domains.length() ;itr++) {
								JSONObject domain = domains.getJSONObject(itr);
								if((ColumnDataType.getColumnDataType(dataType) == ColumnDataType.DOMAIN) || !domain.optString("AUTHENTICATION",null).equalsIgnoreCase("Federated")) {
									selectFields.put(new JSONObject().put(SERVER_VALUE, domain.optString("DOMAIN_NAME",null)).put(CLIENT_VALUE,domain.optString("DOMAIN_NAME",null)));
								}
							}
						} 
				 }
							
				}else if(!isSelectedValuesAvailable) {
						// Reached only when stored rows were found but none matched the current
						// value; the value becomes the first option's SERVER_VALUE.
						super.value = selectFields.getJSONObject(0).optString(SERVER_VALUE,null);
				}
				
				selectCompData.put("SELECT_FIELDS", selectFields);
		return selectCompData;
	}
	
	// Compares two comma separated value lists, ignoring order
	public static boolean compareValue(String source, String target) {
		// Order is ignored but counts and spacing are not: "a,b" vs "b,a" is true, "a,a,b" vs
		// "a,b" is false, and "a, b" vs "a,b" is false because " b" is not trimmed.
		List<String> sourceList = Arrays.asList(source.split(","));
		List<String> targetList = Arrays.asList(target.split(","));
		return CollectionUtils.isEqualCollection(sourceList, targetList);
	}
	
}
