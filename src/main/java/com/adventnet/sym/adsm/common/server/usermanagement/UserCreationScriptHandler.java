/*
 * Keeps one custom script row per user template in ADSMCustomScript, keyed by TEMPLATE_ID, with
 * the column names listed in UserMgmtUtil.customScriptProps. updateCustomScriptProps deletes the
 * template's rows and then calls saveCustomScriptProps only when the script is enabled.
 * saveCustomScriptProps on its own only adds a row. getCustomScriptProps reads the row back, and
 * isCustomScriptEnabled reads the template's CUSTOM_SCRIPT flag. Each method prints exceptions
 * rather than throwing them.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;

public class UserCreationScriptHandler {
	
	public static String USER_TEMPLATE_BASE_TABLE		=	"ADSMUserTemplates";
	public static String TEMPLATE_CUSTOM_ATTRIB_TABLE	=	"ADSMUTCustomAttributes";
	public static String CUSTOM_SCRIPT_TABLE			=	"ADSMCustomScript";
	
	public static void saveCustomScriptProps(Long templateId, Hashtable customScriptTable){
		DataObject dataObject;
		try {
			
			dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(CUSTOM_SCRIPT_TABLE);
			row.set("TEMPLATE_ID", templateId);			
			for(String propName : UserMgmtUtil.customScriptProps){
				// A missing MAX_WAIT_TIME leaves that column unset; every other listed property is
				// set even when the table has no entry for it.
				if(propName.equalsIgnoreCase("MAX_WAIT_TIME") && customScriptTable.get(propName) == null){
					continue;
				}
				row.set(propName, customScriptTable.get(propName));
			}
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void updateCustomScriptProps(Long templateId, Boolean customScript, Hashtable customScriptTable){
		try{
			// Deleting first means an update leaves at most the one newly saved row. With
			// customScript false the template ends with no script row, and getCustomScriptProps
			// then returns an empty table.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(CUSTOM_SCRIPT_TABLE,"TEMPLATE_ID"), templateId, 0));
			if(customScript){
				saveCustomScriptProps(templateId, customScriptTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty table if no row exists or on error. Hashtable rejects null values, so a
	 * null column is left out of the table.
	 */
	public static Hashtable getCustomScriptProps(Long templateId){
		Hashtable customScriptTable = new Hashtable();
		try{
			DataObject dataObject = CommonUtil.getPersistence().get(CUSTOM_SCRIPT_TABLE, new Criteria(Column.getColumn(CUSTOM_SCRIPT_TABLE,"TEMPLATE_ID"), templateId, 0));
			Row row = dataObject.getFirstRow(CUSTOM_SCRIPT_TABLE);
			for(String propName : UserMgmtUtil.customScriptProps){
				Object value = row.get(propName);
				if(value != null){
					customScriptTable.put(propName, value);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return customScriptTable;
	}
	
	/**
	 * A template id of 0 returns false without a query, and so does a missing template row or an
	 * exception. A null CUSTOM_SCRIPT column returns null.
	 */
	public static Boolean isCustomScriptEnabled(Long templateId){
		Boolean isCustomScriptEnabled = false;
		try {
			if (!templateId.equals(0L)) {
				Criteria criteria = new Criteria(Column.getColumn(USER_TEMPLATE_BASE_TABLE, "TEMPLATE_ID"), templateId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get(USER_TEMPLATE_BASE_TABLE, criteria);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(USER_TEMPLATE_BASE_TABLE);
					isCustomScriptEnabled = (Boolean)row.get("CUSTOM_SCRIPT");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCustomScriptEnabled;
	}
}
