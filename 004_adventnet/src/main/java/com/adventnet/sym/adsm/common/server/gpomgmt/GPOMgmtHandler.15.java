package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtHandler {
	protected static Logger logger = Logger.getLogger(GPOMgmtHandler.class.getName());
    
    public static JSONArray getResultRows(Long loginId, Long uniqueId, Boolean isForExport, AdventNetResourceBundle rb) {
    	JSONArray resultRows = new JSONArray();
    	try {
    		// The query matches both the login and the unique id, so each lookup is limited to
    		// that login's record. Only the first matching row is read, so the result holds at
    		// most one object.
    		Criteria crit = new Criteria(Column.getColumn("ADSMGPOCopyDetails","LOGIN_ID"),loginId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPOCopyDetails","UNIQUE_ID"),uniqueId,0));
			DataObject dataObject=CommonUtil.getPersistence().get("ADSMGPOCopyDetails",crit);
			if(!dataObject.isEmpty()) {
				Row r=dataObject.getFirstRow("ADSMGPOCopyDetails");
				JSONObject result = new JSONObject();
				if(r!=null) {
					result.put("7517",r.get("SOURCE_OBJECT_GUID")); //No I18N
					result.put("7518",r.get("DEST_OBJECT_GUID")); //No I18N
					result.put("7521",(String)r.get("SOURCE_DISTINGUISHED_NAME")); //No I18N
					result.put("7522",(String)r.get("DEST_DISTINGUISHED_NAME")); //No I18N
					result.put("7523",r.get("SOURCE_DOMAIN_NAME")); //No I18N
					result.put("7524",r.get("DEST_DOMAIN_NAME")); //No I18N
					// The stored flag is unboxed straight to a primitive, so a null
					// ACL_SELECT_TYPE throws, and the catch then returns an empty array. The value
					// put here is a bundle key, not translated text.
					result.put("7525",(boolean)r.get("ACL_SELECT_TYPE") ? "admp.mgmt.gpo_mgmt.copy_gpo.copy_acl_details" : "admp.mgmt.fc_layout_common.text_none"); //No I18N
					// A null DEST_LINK_TYPE throws the same way and also ends in an empty result.
					int linkType=(int)r.get("DEST_LINK_TYPE"); //No I18N
					String linkedOUList=null;
					String linkText = "admp.mgmt.fc_layout_common.text_none";
					result.put("7530", (String)r.get("MESSAGE")); //No I18N
					// Export output is left raw because it is not rendered as HTML. The on-screen
					// path escapes each free-text value for the audit report, and only there is
					// the "none" key resolved through the bundle.
					if(isForExport) {
						result.put("7519",(String)r.get("SOURCE_DISP_NAME")); //No I18N
						result.put("7520",(String)r.get("DEST_DISP_NAME")); //No I18N
						// Overwrites the same key set above with the same raw message, so export
						// and screen differ only in the escaping done below.
						result.put("7530", (String)r.get("MESSAGE"));
						linkedOUList=(String)r.get("LINKED_OU_LIST"); //No I18N
					} else {
						result.put("7519",CommonUtil.htmlEscapeForAuditReport((String)r.get("SOURCE_DISP_NAME"))); //No I18N
						result.put("7520",CommonUtil.htmlEscapeForAuditReport((String)r.get("DEST_DISP_NAME"))); //No I18N
						result.put("7530", CommonUtil.htmlEscapeForAuditReport((String)r.get("MESSAGE"))); //No I18N
						linkedOUList=CommonUtil.htmlEscapeForAuditReport((String)r.get("LINKED_OU_LIST")); //No I18N
						linkText = rb.getString(linkText);
					}
					// Link types 1 and 2 show the stored OU list, or "-" when it is null. Any
					// other type shows the "none" text, which is a bundle key on export and a
					// translated string otherwise.
					result.put("7526",(linkType == 2 || linkType == 1) ? (linkedOUList != null ? linkedOUList : "-") : linkText); //No I18N
					result.put("7528",r.get("MIG_TABLE_SELECT_TYPE")); //No I18N
					result.put("7529",r.get("MIG_TABLE_LOCATION")); //No I18N
					resultRows.put(result);
				}
			}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return resultRows;
    }
    
    public static ArrayList getResultRowsForExport(Long loginId, Long uniqueId, AdventNetResourceBundle rb) {
    	ArrayList<Hashtable> list = new ArrayList<Hashtable>();
    	try {
    		// Passing false makes "columnName" the key, which is the key read back in the loop
    		// below.
    		JSONArray resultDisplayColumns = getCopyGPOResultColumns(false);
			JSONArray resultRows = getResultRows(loginId, uniqueId, true, rb);
			if(resultRows.length() > 0) {
				for(int i = 0; i < resultRows.length(); i++) {
					Hashtable<Integer, String> prop = new Hashtable<Integer, String>();
					JSONObject result = resultRows.getJSONObject(i);
					for(int j = 0; j < resultDisplayColumns.length(); j++) {
						JSONObject row = resultDisplayColumns.getJSONObject(j);
						Integer columnId = (Integer)row.get("columnName");
						// This cast needs every listed column to hold a String. The four columns
						// are display names, link text and message; a null value there is never
						// put into the object, so get throws and the whole export list comes back
						// empty.
						prop.put(columnId, (String)result.get(String.valueOf(columnId)));
					}
					list.add(prop);
				}
			}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return list;
    }

	/**
	 * Records one Copy GPO action in two places: the stored audit rows and the technician audit.
	 * Missing destination name or domain is shown as "-". The keys linkType, migSelType,
	 * srcDomain, srcName and acl are required; if any is absent, the catch skips the whole audit.
	 */
	public static void updateAuditData(Long loginId, String hostId, JSONObject resultJson, AdventNetResourceBundle rb, String action_status) {
		try {
			logger.log(Level.FINE, "Copy GPO Audit Update Started"); //No I18N
			int linkSelectType = resultJson.getInt("linkType");
			int migTableSelectType = resultJson.getInt("migSelType"); //No I18N
			String dstName = resultJson.has("destName") ? resultJson.getString("destName") : "-"; //No I18N
			String dstDomain = resultJson.has("destDomain") ? resultJson.getString("destDomain") : "-"; //No I18N

			ArrayList<Hashtable> propList = new ArrayList<Hashtable>();

			setProperty(propList, rb.getString("admp.deleg.hdt_deleg.sourcedomain"), resultJson.getString("srcDomain"));
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.source_gpo_name"), resultJson.getString("srcName"));
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_domain"), dstDomain);
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_gpo_name"), dstName);
			// A true flag gives a literal "True", while false gives an untranslated bundle key.
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_acl_details"), resultJson.getBoolean("acl")?"True":"admp.mgmt.fc_layout_common.text_none");
			if(linkSelectType == 2 || linkSelectType == 1) {
				// ouList is only read for link types 1 and 2, so other types need not send it.
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_gpo_links"), resultJson.getString("ouList"));
			} else {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_gpo_links"), rb.getString("admp.mgmt.fc_layout_common.text_none"));
			}
			// 2 means a chosen migration table, whose directory is shown or "-" if absent. 1 means
			// one is generated, and any other value means none.
			if(migTableSelectType == 2) {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table"), resultJson.has("migDir") ? resultJson.getString("migDir") : "-"); //No I18N
			} else if (migTableSelectType == 1) {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table"), rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.generate_mig_table"));
			} else {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table"), rb.getString("admp.mgmt.fc_layout_common.text_none"));
			}
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, GPOConstants.COPY_GPO_REPORT_ID, auditDataObj, rb, "admp.deleg.hdt_deleg.cre_role.text.ad_management", Long.valueOf(0),
					"admp.mgmt.gpo_mgmt.copy_gpo", "admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos");
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, dstName, dstDomain, auditDataObj);
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id", object_id);
			audit_info.put("error_msg", CommonUtil.htmlEscapeForAuditReport(action_status));
			// The object id comes from fillAuditObjDetails, so the property and status rows are
			// added only after the audit and object rows exist in the same data object. One update
			// then writes them all.
			HDTAuditUtil.fillAuditObjectProperties(object_id, propList, auditDataObj);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
			TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.mgmt.gpo_mgmt.copy_gpo"), resultJson.getString("srcName"), resultJson.getString("srcDomain"), propList, new ArrayList(), new ArrayList(), new ArrayList(),
					new ArrayList(), action_status, (Long) audit_info.get("object_id"), auditDataObj, rb);
			logger.log(Level.FINE, "Copy GPO Audit Update Completed"); //No I18N
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The display name is also put under the LDAP name key, since these rows are report labels and
	 * not directory attributes. A null value is not allowed here, because Properties rejects null
	 * values.
	 */
	private static void setProperty(ArrayList<Hashtable> propList, String dispName, String attrVal) {
		Properties prop = new Properties();
		prop.put("ATTRIB_LDAP_NAME",dispName);
		prop.put("ATTRIB_DISP_NAME",dispName);
		prop.put("ATTRIB_VALUE",attrVal);
		propList.add(prop);
	}
	
	/**
	 * A copy makes one result row, so the paging data is fixed as a single page that starts and
	 * ends at 1.
	 */
	public static void setResultDisplayColumns(Long loginId, JSONObject responseObj) {
    	try {
    		JSONArray resultDisplayColumns = getCopyGPOResultColumns(false);
    		responseObj.put("resultDisplayColumns", resultDisplayColumns);
    		
			JSONArray pgNavList = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			JSONArray rangeList = new JSONArray();
			rangeList.put(1);
			jsonObject.put("startIndex",1);
			jsonObject.put("toIndex",1);
			jsonObject.put("range",1);
			jsonObject.put("totalCount",1);
			jsonObject.put("rangeList",rangeList);
			pgNavList.put(0,jsonObject);
			responseObj.put("pageNavigation",pgNavList);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
	
	public static JSONArray getCopyGPOResultColumns(boolean isForJasper) {
    	JSONArray viewList = new JSONArray();
    	String columnName = "columnName"; //No I18N
    	String columnDispName = "columnDispName"; //No I18N
    	// Jasper output reads the same columns under the ATTRIB_ID and ATTRIB_DISP_NAME keys. The
    	// column ids must match the keys that getResultRows puts, or the cells come out empty.
    	if(isForJasper){
    		columnName = "ATTRIB_ID";
    		columnDispName = "ATTRIB_DISP_NAME";
    	}
    	
		JSONObject attributeColumn = new JSONObject();

		// The ids are parsed from strings so they stay Integer, which the export loop casts them
		// back to.
		attributeColumn.put(columnName,Integer.valueOf("7520")); //No I18N
		attributeColumn.put(columnDispName,"admp.mgmt.gpo_mgmt.gpo_name"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.mgmt.gpo_mgmt.gpo_name");  //No I18N
		attributeColumn.put("colWidth","15%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		
		attributeColumn = new JSONObject();
		attributeColumn.put(columnName,Integer.valueOf("7526")); //No I18N
		attributeColumn.put(columnDispName,"admp.reports.gpo_reports.link_location"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.reports.gpo_reports.link_location");  //No I18N
		attributeColumn.put("colWidth","35%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		
		attributeColumn = new JSONObject();
		attributeColumn.put(columnName,Integer.valueOf("7519")); //No I18N
		attributeColumn.put(columnDispName,"admp.reports.gpo_reports.source_gpo"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.reports.gpo_reports.source_gpo");  //No I18N
		attributeColumn.put("colWidth","15%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		
		attributeColumn = new JSONObject();
		attributeColumn.put(columnName,Integer.valueOf("7530")); //No I18N
		attributeColumn.put(columnDispName,"admp.common.attrib_disp_name.message"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.common.attrib_disp_name.message");  //No I18N
		attributeColumn.put("colWidth","35%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		return viewList;
    }
    
    /**
     * Fills the map with a link setting code for each link of the source GPO, keyed by link GUID,
     * and changes nothing else. Any exception, including a link missing its enforce or link
     * status, is printed and stops filling, so the map may be left partly filled.
     */
    private static void getLinkDetailsFromSourceGPO(String sourceGPOName, String sourceDomain, Long loginId, int forSite, HashMap<String, String> logGuidVsSettingsBit) {
    	try {
    		Properties gpoLinkDetails = ADHandlerGPO.getGPODetails(sourceDomain, loginId, GPOMgmtUtil.getGPODNFromName(sourceGPOName, sourceDomain), forSite, sourceDomain);
	    	if(gpoLinkDetails != null && !gpoLinkDetails.isEmpty() && gpoLinkDetails.get("gpodetails") != null) {
	    		ArrayList<Properties> gpoLinks = (ArrayList<Properties>)gpoLinkDetails.get("gpodetails"); //No I18N
	    		for(Properties p : gpoLinks) {
	    			String linkGuid= p.getProperty("locGuid"); //No I18N
	    			String linkStatus= p.getProperty("linkStatus"); //No I18N
	    			String enforceStatus= p.getProperty("enforceStatus"); //No I18N
	    			// 0 - Link enabled , not enforced |  1 - Disabled, not enforced |  2 - Enabled , enforced |  3 -Disabled, enforced
	    			if(enforceStatus.equalsIgnoreCase("admp.mgmt.gpo_mgmt_not_enforced") //No I18N
	    					&& linkStatus.equalsIgnoreCase("admp.mgmt.common.text.disabled")) { //No I18N
	    				logGuidVsSettingsBit.put(linkGuid, "1"); //No I18N
	    			} else if(enforceStatus.equalsIgnoreCase("admp.mgmt.gpo_mgmt_not_enforced") //No I18N
	    					&& linkStatus.equalsIgnoreCase("admp.mgmt.common.text.enabled")) { //No I18N
	    				logGuidVsSettingsBit.put(linkGuid, "0"); //No I18N
	    			} else if(enforceStatus.equalsIgnoreCase("admp.mgmt.gpo_mgmt_enforced") //No I18N
	    					&& linkStatus.equalsIgnoreCase("admp.mgmt.common.text.disabled")) { //No I18N
	    				logGuidVsSettingsBit.put(linkGuid, "3"); //No I18N
	    			} else {
	    				logGuidVsSettingsBit.put(linkGuid, "2"); //No I18N
	    			}
	    		}
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }    
}
