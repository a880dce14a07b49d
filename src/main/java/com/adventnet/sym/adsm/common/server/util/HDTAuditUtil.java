/*
 * Records audit trails in two families of tables. The first is built on a caller's DataObject in a
 * fixed order: fillAuditDetails adds an ADSMAuditDetails header and returns its generated
 * AUDIT_ID. fillAuditObjDetails, fillAuditObjectProperties and updateAuditData then add object and
 * property rows that point to that id, and fillAuditObjectStatus sets the object's outcome and
 * writes the whole DataObject through persistence. The second family records help desk delegation
 * changes: the fillValuesFor helpers compare a technician's or group's stored settings with the
 * submitted ones and build a Hashtable of sub-category id to lists of DOMAIN_NAME and VALUE
 * hashes. fillHDDAuditDetails and fillHDDAuditObjs turn that table into ADSMHDDAuditDetails,
 * ADSMHDDAuditObjs and per-category detail rows. The many overloads only supply defaults and
 * funnel into a few full methods, and the readers at the end turn stored rows back into maps.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.wengine.AuditArchiveTask;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditUtil {

	/**
	 * Stored as STATUS_CODE by fillAuditObjectStatus when the status message matches one of the
	 * known success texts. FAILURE is stored when none match.
	 */
	public static long SUCCESS = 1L;

	public static long FAILURE = 0L;

	public static String MAILBOX = "mailbox";

	/**
	 * MAX_COUNT is not read anywhere in this class.
	 */
	private static long MAX_COUNT = 2000000;

	/**
	 * The overloads from here through the one taking authTokenUsed and a request id pass a null
	 * attribute list, so they add no ADSMAuditAttribs rows. Where no request id is taken, 0 goes
	 * into REQUEST_ID. All of them end in the full report-id method below.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, (String)null, reportId, auditDataObj, null, rb, null, 0L);
	}

	/**
	 * Same as the overload above, except that AUTHTOKEN_USED is also written when authTokenUsed is
	 * not null.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, null, rb, null, 0L);
	}

	/**
	 * Reaches the full method through the attribute-list overload, with a null list and a request
	 * id of 0.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, null, rb, moduleName, 0L);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, null, rb, moduleName, 0L);
	}

	/**
	 * A non-empty action name or category given here replaces the one looked up from the report.
	 * The one exception is report 6006, which the full method handles first.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId, String actionName, String actionCategory){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, (String)null, reportId, auditDataObj, null, rb, moduleName, requestId, actionName, actionCategory);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId, String actionName, String actionCategory){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, null, rb, moduleName, requestId, actionName, actionCategory);
	}

	/**
	 * Keeps the given request id, with no token and a null attribute list.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, null, rb, moduleName, requestId);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId){
		return HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, null, rb, moduleName, requestId);
	}

	/**
	 * The first overload that takes attribute hashes. Each one becomes an ADSMAuditAttribs row
	 * tied to the new audit id.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, ArrayList attributeList, AdventNetResourceBundle rb){
		return fillAuditDetails(loginId, hostId, reportId, auditDataObj, attributeList, rb, null, 0L);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, ArrayList attributeList, AdventNetResourceBundle rb, String moduleName){
		return fillAuditDetails(loginId, hostId, reportId, auditDataObj, attributeList, rb, moduleName, 0L);
	}

	/**
	 * Passes null for the token, the action name and the category, so the action details come
	 * entirely from the report lookup.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, ArrayList attributeList, AdventNetResourceBundle rb, String moduleName, Long requestId){
		return fillAuditDetails(loginId, hostId, (String)null, reportId, auditDataObj, attributeList, rb, moduleName, requestId, null, null);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, ArrayList attributeList, AdventNetResourceBundle rb, String moduleName, Long requestId){
		return fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, attributeList, rb, moduleName, requestId, null, null);
	}

	public static Long fillAuditDetails(Long loginId, String hostId, Integer reportId, DataObject auditDataObj, ArrayList attributeList, AdventNetResourceBundle rb, String moduleName, Long requestId, String actionName, String actionCategory){
		return fillAuditDetails(loginId, hostId, (String)null, reportId, auditDataObj, attributeList, rb, moduleName, requestId, actionName, actionCategory);
	}

	/**
	 * Builds one ADSMAuditDetails row and adds it to auditDataObj, followed by one
	 * ADSMAuditAttribs row per attribute hash. Nothing is saved here. The rows reach the database
	 * later, for example through fillAuditObjectStatus or addDataObject. TECHNICIAN_NAME is the
	 * full name from WorkFlowUtil.getFullName for the login id.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId, String authTokenUsed, Integer reportId, DataObject auditDataObj, ArrayList attributeList, AdventNetResourceBundle rb, String moduleName, Long requestId, String actionName, String actionCategory){
		// Starts at 0, so any failure before the generated id is read leaves 0 as the result.
		Long audit_id=0L;
		try{
			Row row=new Row("ADSMAuditDetails");
			// AUDIT_TIME is the current time in epoch milliseconds, taken when the row is built
			// rather than when it is saved.
			row.set("AUDIT_TIME",System.currentTimeMillis());
			row.set("LOGIN_ID",loginId);
			row.set("TECHNICIAN_NAME",WorkFlowUtil.getFullName(loginId));
			row.set("CLIENT_ID",hostId);
			row.set("REPORT_ID",reportId);
			row.set("REQUEST_ID",requestId);	
			// An empty module name is treated like null and takes the fallback below.
			if(moduleName != null && !moduleName.isEmpty()){
				row.set("MODULE_NAME",moduleName);
			}else{
				// A missing module name falls back to the AD management key. The action-id
				// overload below uses "-" instead.
				row.set("MODULE_NAME","admp.deleg.hdt_deleg.cre_role.text.ad_management");
			}
			// Action details are always looked up from the report, even when both an action name
			// and a category are given. An unknown report throws, and the method returns 0.
			DataObject reportObj = CategoryHandler.getReportDetails(reportId);
			// Reads ACTION_ID from the first ADSMReports row of the report. getActionDetails(Long)
			// then turns it into an action name and, through the parent action, a category.
			Long reportActId = (Long)reportObj.getFirstRow("ADSMReports").get("ACTION_ID");
			Properties actionDetails = getActionDetails(reportActId);

			// For report 6006, when the module name matches the API request mode label, the action
			// name is fixed to the modify-attributes key, whatever action name was given.
			if(reportId == 6006 && moduleName != null && (moduleName.equalsIgnoreCase(rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request")))){
				row.set("ACTION_NAME","admp.workflow.actions.sspwf.modify_attributes");
			}
			else if(actionName != null && !actionName.equals("")){
				row.set("ACTION_NAME",actionName);
			}else{
				row.set("ACTION_NAME", (String)actionDetails.get("ACTION_NAME"));
			}
			// The category is chosen on its own, so a caller may give a name and still get the
			// looked-up category, or the other way round.
			if(actionCategory != null && !actionCategory.equals("")){
				row.set("ACTION_CATEGORY",actionCategory);
			}else{
				row.set("ACTION_CATEGORY", (String)actionDetails.get("ACTION_CATEGORY"));
			}
			// When no token is given, the column is simply left unset in the row.
			if(authTokenUsed != null){
				row.set("AUTHTOKEN_USED",authTokenUsed);
			}
			// The row is added to the DataObject first so that fillGeneratedValues can give it an
			// AUDIT_ID. Reading AUDIT_ID before that step would not give the generated value.
			auditDataObj.addRow(row);
			// fillGeneratedValues assigns AUDIT_ID, so the attribute rows below can point to it.
			DataAccess.fillGeneratedValues(auditDataObj);
			audit_id=(Long)row.get("AUDIT_ID");

			// Each list element must be a Hashtable, and only its ATTRIB_ID is stored. If an
			// element fails the cast, the loop stops, but the header row is already in
			// auditDataObj and audit_id already holds the generated id, so that id is still
			// returned.
			if(attributeList != null){
				for(int i=0; i<attributeList.size(); i++){
					Row attribRow=new Row("ADSMAuditAttribs");
					Hashtable hash=(Hashtable)attributeList.get(i);
					attribRow.set("AUDIT_ID",audit_id);
					attribRow.set("ATTRIB_ID",hash.get("ATTRIB_ID"));
					auditDataObj.addRow(attribRow);
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Any failure is only printed, and 0 is returned. Callers cannot tell a failure apart from
		// a real id.
		return audit_id;
	}

	/**
	 * The action-id overloads store the given action name and category as they are, with no report
	 * or action lookup. They end in the eleven-argument method below.
	 */
	public static Long fillAuditDetails(Long loginId,String hostId,Long actionId,String actionName,String actionCategory,ArrayList attributeList,DataObject auditDataObj, AdventNetResourceBundle rb){
		return fillAuditDetails(loginId, hostId, actionId, actionName, actionCategory, attributeList, auditDataObj, rb,null);	
	}

	/**
	 * Keeps the module name and uses a request id of 0.
	 */
	public static Long fillAuditDetails(Long loginId,String hostId,Long actionId,String actionName,String actionCategory,ArrayList attributeList,DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName){
		return fillAuditDetails(loginId, hostId, actionId, actionName, actionCategory, attributeList, auditDataObj, rb,moduleName, 0L);	
	}

	/**
	 * Keeps the request id and passes no authentication token.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId,Long actionId, String actionName, String actionCategory, ArrayList attributeList, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId){
		return fillAuditDetails(loginId, hostId, actionId, actionName, actionCategory, attributeList, auditDataObj, rb, moduleName, requestId, null);
	}

	/**
	 * Unlike the report-based method, nothing is looked up, so actionName and actionCategory are
	 * stored even when they are null. actionId must not be null, because intValue() is called on
	 * it. A null id throws, is printed, and 0 is returned with no row added.
	 */
	public static Long fillAuditDetails(Long loginId, String hostId,Long actionId, String actionName, String actionCategory, ArrayList attributeList, DataObject auditDataObj, AdventNetResourceBundle rb, String moduleName, Long requestId, String authTokenUsed){
		Long audit_id=0L;
		try{
			Row row=new Row("ADSMAuditDetails");
			row.set("AUDIT_TIME",System.currentTimeMillis());
			row.set("LOGIN_ID",loginId);
			row.set("TECHNICIAN_NAME",WorkFlowUtil.getFullName(loginId));
			row.set("CLIENT_ID",hostId);
			// In this overload the action id is stored in REPORT_ID as an int.
			row.set("REPORT_ID",actionId.intValue());
			row.set("REQUEST_ID",requestId);	
			if(moduleName != null && !moduleName.isEmpty()){
				row.set("MODULE_NAME",moduleName);
			}else{
				row.set("MODULE_NAME","-");
			}
			row.set("REQUEST_ID",requestId);		
			row.set("ACTION_NAME",actionName);
			row.set("ACTION_CATEGORY",actionCategory);
			if(authTokenUsed != null){
				row.set("AUTHTOKEN_USED",authTokenUsed);
			}
			// Same order as the report-based method: add the row, fill generated values, then read
			// AUDIT_ID for the attribute rows.
			auditDataObj.addRow(row);
			DataAccess.fillGeneratedValues(auditDataObj);
			audit_id=(Long)row.get("AUDIT_ID");

			// Attribute hashes are handled the same way as in the report-based method. Only
			// ATTRIB_ID is copied, one ADSMAuditAttribs row per element.
			if(attributeList != null){
				for(int i=0; i<attributeList.size(); i++){
					Row attribRow=new Row("ADSMAuditAttribs");
					Hashtable hash=(Hashtable)attributeList.get(i);
					attribRow.set("AUDIT_ID",audit_id);
					attribRow.set("ATTRIB_ID",hash.get("ATTRIB_ID"));
					auditDataObj.addRow(attribRow);
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
		return audit_id;

	}
	public static Properties getActionDetails(String reportActId) {
		// A string of digits only is looked up as an action id. Otherwise only prefixes "Enable"
		// and "Disable" are recognised, and any other text gives empty properties.
		if(reportActId.matches("\\d+")){ //search for report Act Id
			// The regex accepts digits only, but a run of digits too long for a long still makes
			// Long.valueOf throw. This method does not catch that exception.
			return getActionDetails(Long.valueOf(reportActId));
		}
		Properties actionDetails=new Properties();
		/*
		 * En/Dis Reports
		 */
		if(reportActId.startsWith("Enable")){
			actionDetails.put("ACTION_NAME","admp.reports.report_actions.create_request.options.enable_users");
			actionDetails.put("ACTION_CATEGORY","admp.deleg.hdt_deleg.cre_role.action_name.user_mod_gen_attrib");
		}else if(reportActId.startsWith("Disable")){
			actionDetails.put("ACTION_NAME","admp.reports.report_actions.create_request.options.disable_users");
			actionDetails.put("ACTION_CATEGORY","admp.deleg.hdt_deleg.cre_role.action_name.user_mod_gen_attrib");
		}

		return actionDetails;
	}

	/**
	 * Resolves an action id with two reads of ADMPActionDetails. The first, by ACTION_ID, gives
	 * ACTION_NAME and PARENT_ID. The second reuses the ACTION_ID column with the parent id as the
	 * value. If the first read fails, the properties stay empty. If only the second fails,
	 * ACTION_NAME is set but ACTION_CATEGORY is not, so callers cast a missing entry to null.
	 */
	public static Properties getActionDetails(Long reportActId) {
		Properties actionDetails=new Properties();
		try{
			DataObject dataObj=null;
			Column col=Column.getColumn("ADMPActionDetails","ACTION_ID");
			Criteria criteria=new Criteria(col,reportActId,0);	
			dataObj=CommonUtil.getPersistence().get("ADMPActionDetails",criteria);
			actionDetails.put("ACTION_NAME", (String)dataObj.getFirstRow("ADMPActionDetails").get("ACTION_NAME"));
			// The category is the action name of the parent action. It takes a second lookup by
			// PARENT_ID.
			criteria=new Criteria(col,dataObj.getFirstRow("ADMPActionDetails").get("PARENT_ID"),0);	
			dataObj=CommonUtil.getPersistence().get("ADMPActionDetails",criteria);
			actionDetails.put("ACTION_CATEGORY", (String)dataObj.getFirstRow("ADMPActionDetails").get("ACTION_NAME"));
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionDetails;
	}

	private static String getAttribIds(ArrayList attributeList) {
		StringBuffer attribIds=new StringBuffer();
		attribIds.append("{");
		for(int i=0; i<attributeList.size(); i++){
			Hashtable hash=(Hashtable)attributeList.get(i);
			attribIds.append(hash.get("ATTRIB_ID"));
			if(i !=( attributeList.size()-1)){
				attribIds.append(",");
			}
		}
		attribIds.append("}");
		return attribIds.toString();
	}

	/**
	 * Every fillAuditObjDetails overload ends in the eleven-argument version. Values an overload
	 * does not take are passed as null, and isMobile and isWorkFlow are false unless given. This
	 * overload also passes no user index and no template category.
	 */
	public static Long fillAuditObjDetails(Long audit_id,String objName,String objDomain,DataObject auditDataObj){
		return fillAuditObjDetails(audit_id, null, null,objName,objDomain,auditDataObj);
	}

	/**
	 * Passes a null user index and template category, so the row gets none of USER_INDEX,
	 * FOLDER_INDEX or TEMPLATE_CATEGORY_ID, but it does get a GUID and an object type.
	 */
	public static Long fillAuditObjDetails(Long audit_id, String objName, String objGuid, String objDomain, DataObject auditDataObj, String objType){
		return fillAuditObjDetails(audit_id, null, null, objName,objGuid, objDomain, auditDataObj, objType);
	}

	/**
	 * Keeps the user index, which goes to USER_INDEX because no audit type is passed.
	 */
	public static Long fillAuditObjDetails(Long audit_id,Long userIndex,String objName,String objDomain,DataObject auditDataObj){
		return fillAuditObjDetails(audit_id, userIndex, null,objName,objDomain,auditDataObj);
	}

	/**
	 * Goes through the isMobile overload with false.
	 */
	public static Long fillAuditObjDetails(Long audit_id,Long userIndex,Long templateCategoryId,String objName,String objDomain,DataObject auditDataObj){
		return fillAuditObjDetails(audit_id, userIndex, templateCategoryId, objName, objDomain, auditDataObj,false);
	}

	/**
	 * Goes through the isMobile variant that also carries a GUID and an object type, with isMobile
	 * false.
	 */
	public static Long fillAuditObjDetails(Long audit_id, Long userIndex,
			Long templateCategoryId, String objName, String objGuid,
			String objDomain, DataObject auditDataObj, String objType) {
		return HDTAuditUtil.fillAuditObjDetails(audit_id, userIndex,
				templateCategoryId, objName, objGuid, objDomain, auditDataObj,
				objType, false);
	}

	/**
	 * auditType is the value the full method tests for "fsm" to decide between FOLDER_INDEX and
	 * USER_INDEX.
	 */
	public static Long fillAuditObjDetails(Long audit_id,Long userIndex,Long templateCategoryId,String objName,String objDomain,String auditType,Boolean isWorkFlow,DataObject auditDataObj)
	{
		return fillAuditObjDetails (audit_id, userIndex, templateCategoryId, objName, objDomain, auditType,auditDataObj, false, isWorkFlow);
	}

	/**
	 * isMobile is used only for the feature count in the full method and is not stored in the row.
	 */
	public static Long fillAuditObjDetails(Long audit_id, Long userIndex, Long templateCategoryId, String objName, String objDomain, DataObject auditDataObj, Boolean isMobile){
		return fillAuditObjDetails(audit_id, userIndex, templateCategoryId, objName, objDomain, null, auditDataObj, isMobile,false);
	}

	/**
	 * No audit type is passed on, so a user index always goes to USER_INDEX on this path.
	 */
	public static Long fillAuditObjDetails(Long audit_id,Long userIndex,Long templateCategoryId,String objName,String objGuid,String objDomain,DataObject auditDataObj,String objType,Boolean isMobile){
		return fillAuditObjDetails(audit_id, userIndex, templateCategoryId, objName, objGuid, objDomain,null, auditDataObj, objType, isMobile,false);
	}

	/**
	 * OBJECT_GUID and OBJECT_TYPE are passed on as null.
	 */
	public static Long fillAuditObjDetails(Long audit_id,Long userIndex,Long templateCategoryId,String objName,String objDomain,String auditType, DataObject auditDataObj, Boolean isMobile, Boolean isWorkFlow){
		return fillAuditObjDetails(audit_id, userIndex, templateCategoryId, objName, (String)null, objDomain, auditType, auditDataObj, (String)null, isMobile,isWorkFlow);
	}

	/**
	 * Adds one ADSMAuditObjs row for audit_id to auditDataObj and returns its generated OBJECT_ID,
	 * or 0 on failure. Nothing is saved here. It then looks in the same auditDataObj for the
	 * ADSMAuditDetails row with that AUDIT_ID. The feature count is therefore updated only when
	 * fillAuditDetails added the header to this same DataObject beforehand.
	 */
	public static Long fillAuditObjDetails(Long audit_id,Long userIndex,Long templateCategoryId,String objName,String objGuid,String objDomain,String auditType,DataObject auditDataObj, String objType, Boolean isMobile, Boolean isWorkFlow){
		Long object_id = 0L;
		try{
			Row row=new Row("ADSMAuditObjs");
			row.set("AUDIT_ID",audit_id);
			row.set("AUDIT_TIME",System.currentTimeMillis());
			if(userIndex != null){
				// For the "fsm" audit type, the index goes to FOLDER_INDEX and backslashes in the
				// name are replaced with a marker. Otherwise it goes to USER_INDEX.
				if(auditType != null && auditType.equals("fsm")){
					row.set("FOLDER_INDEX",userIndex);
					// For example, a name with a single backslash, such as a\b, is stored as
					// a:BACKSLASH:b. The regex in the source matches one literal backslash.
					objName = objName.replaceAll("\\\\", ":BACKSLASH:");
				}else{
					row.set("USER_INDEX",userIndex);
				}
			}
			// TEMPLATE_CATEGORY_ID is left unset when no category is given.
			if(templateCategoryId != null){
				row.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
			}
			row.set("OBJECT_NAME",objName);
			row.set("OBJECT_DOMAIN",objDomain);
			row.set("OBJECT_GUID",objGuid);
			row.set("OBJECT_TYPE", objType);
			// IS_WORKFLOW_MODE is set on every row, including false for overloads that do not take
			// the flag.
			row.set("IS_WORKFLOW_MODE", isWorkFlow);
			auditDataObj.addRow(row);
			DataAccess.fillGeneratedValues(auditDataObj);
			// OBJECT_ID can be read only after the generated values are filled. It is what
			// fillAuditObjectProperties and updateAuditData use to reach this row.
			object_id=(Long)row.get("OBJECT_ID");

			/**
			 * Calculating Modules Feature Count
			 */
			Row auditRow = auditDataObj.getRow("ADSMAuditDetails", new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_ID"), audit_id, 0));
			if(auditRow != null){
				Long loginId = (Long)auditRow.get("LOGIN_ID");
				// REPORT_ID is read as an Integer. For headers built by the action-id overloads it
				// holds the action id's int value, so the feature count is then keyed by that
				// action id.
				Integer reportId =  (Integer)auditRow.get("REPORT_ID");

				// Adds 1 to OBJECTS_COUNT for this report id and login id, passing isMobile on as
				// given. A failure here is printed, but object_id has already been set and is
				// still returned.
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount(reportId, METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, isMobile);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
		return object_id;
	}

	/**
	 * Finds the ADSMAuditObjs row by OBJECT_ID inside auditDataObj only, not in the database, and
	 * overwrites one column with objValue. columnName must name a column of that table. If the row
	 * is not in the DataObject, the exception is printed and nothing changes.
	 */
	public static void updateAuditData(Long objectID, String objValue, String columnName, DataObject auditDataObj){
		try{
			Criteria c = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectID, 0);
			Row r = auditDataObj.getRow("ADSMAuditObjs", c);
			r.set(columnName, objValue);
			// Only the in-memory row changes here. No persistence call is made, so the caller
			// still has to save auditDataObj.
			auditDataObj.updateRow(r);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Adds one or more ADSMAuditObjProps rows per attribute hash to auditDataObj for object_id,
	 * without saving. The stored text depends on the attribute for single values. Multiple values
	 * are joined in brackets and may be split across rows. An exception stops the remaining
	 * attributes, but rows already added stay in the DataObject.
	 */
	public static void fillAuditObjectProperties(Long object_id,ArrayList propsList,DataObject auditDataObj){
		try{
			// propsList must not be null. A null list throws at once, and no rows are added.
			int size = propsList.size();
			for(int i = 0;i < size;i++){
				Hashtable attrib = (Hashtable)propsList.get(i);
				Row row=new Row("ADSMAuditObjProps");
				row.set("OBJECT_ID",object_id);
				row.set("PROP_DISP_NAME",attrib.get("ATTRIB_DISP_NAME"));
				row.set("PROP_LDAP_NAME",attrib.get("ATTRIB_LDAP_NAME"));

				// A missing, "0" or "1" value count means a single value. Any other count takes
				// the list branch below.
				if(attrib.get("ATTRIB_VALUE_COUNT") == null || attrib.get("ATTRIB_VALUE_COUNT").toString().equals("0") || attrib.get("ATTRIB_VALUE_COUNT").toString().equals("1")){									
					// Starts empty, so an attribute with no usable value stores an empty string
					// rather than null.
					String value = "";

					// For userAccountControl, the value in ATTRIB_UAC_VALUE wins. String.valueOf
					// turns a missing entry into the text "null", so that text is checked instead
					// of a null reference.
					if(String.valueOf(attrib.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("userAccountControl")){
						String uacValue = String.valueOf(attrib.get("ATTRIB_UAC_VALUE"));
						if((uacValue == null) || uacValue.equalsIgnoreCase("null")){
							// When ATTRIB_UAC_VALUE is absent, the plain ATTRIB_VALUE is used.
							// When both are absent, the value stays empty.
							if(attrib.get("ATTRIB_VALUE") != null){
								value = String.valueOf(attrib.get("ATTRIB_VALUE"));
							}
						}else{
							value = uacValue;
						}
					}
					else if(String.valueOf(attrib.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("password")){
						// A password is kept only when PasswordUtil.getSavePasswordValue() is
						// true, and then only as the output of CommonUtil.encrypt. Otherwise
						// PROP_VALUE is empty.
						value = "";
						if(PasswordUtil.getSavePasswordValue()){
							// The cast expects the password to be held as a String. Any other type
							// throws and stops the remaining attributes.
							String pwd = (String)attrib.get("ATTRIB_VALUE");
							if(pwd != null){
								value =  CommonUtil.encrypt(pwd);
							}
						}
					}else if(String.valueOf(attrib.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("thumbnailPhoto") 
							|| String.valueOf(attrib.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("thumbnailLogo")
							|| String.valueOf(attrib.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("jpegPhoto") 
							|| String.valueOf(attrib.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("photo")){
						// Image attributes prefer PHOTO_FOR_AUDIT and fall back to the raw value.
						// A missing entry comes back from String.valueOf as the string "null", so
						// the null test after this is always true.
						String imageValue = String.valueOf(attrib.get("PHOTO_FOR_AUDIT"));
						if(imageValue.equalsIgnoreCase("null")) {
							imageValue = String.valueOf(attrib.get("ATTRIB_VALUE"));
						}
						if(imageValue != null) {
							value = (imageValue);
						}
					}else{
						// ATTRIB_VALUE wins over ATTRIB_AND_VALUE when both are present. The value
						// is taken as its toString text.
						if(attrib.get("ATTRIB_VALUE") != null){
							value = (attrib.get("ATTRIB_VALUE").toString());
						}else if(attrib.get("ATTRIB_AND_VALUE") !=null){
							value = attrib.get("ATTRIB_AND_VALUE").toString();
						}
						// Only the general branch escapes newlines. UAC, password and image values
						// are stored as they are.
						value = EscapeUtil.escapeNewLineChars(value);
					}
					row.set("PROP_VALUE",value);					
				}else{
					// This branch runs only when ATTRIB_VALUE_COUNT is above one, so ATTRIB_VALUE
					// is expected to be an ArrayList here. For example, values a, b and c become
					// "[a], [b], [c]".
					ArrayList list = (ArrayList)attrib.get("ATTRIB_VALUE");
					StringBuffer str = new StringBuffer();
					if(list.size() > 0){
						str.append("[");
						str.append(list.get(0));
						str.append("]");
					}

					// Starts at the second element because element zero was added above. If a
					// split just emptied the buffer, the next piece opens with "[" instead of ",
					// [" so no continuation row starts with a separator.
					for(int j = 1; j < list.size(); j++){
						if(str.length() == 0){
							str.append("[");
						}
						else{
							str.append(", [");
						}
						str.append(list.get(j));
						str.append("]");

						// Caps each stored property value near 50000 characters. Once the joined
						// text passes that length, the current row is written and a fresh row with
						// the same object id and names takes the rest, so one multi-valued
						// attribute can span several ADSMAuditObjProps rows.
						if(str.length() > 50000){
							// The row written here holds the text up to and including the element
							// that crossed the limit, so a stored piece can run past 50000
							// characters. For example, elements of 30000 and 25000 characters put
							// 55000 characters in one row before the split.
							row.set("PROP_VALUE",EscapeUtil.escapeNewLineChars(str.toString()));
							// The full row is added before the fresh one is made, so the split
							// rows keep the order of the values.
							auditDataObj.addRow(row);

							row = new Row("ADSMAuditObjProps");
							row.set("OBJECT_ID",object_id);
							row.set("PROP_DISP_NAME",attrib.get("ATTRIB_DISP_NAME"));
							row.set("PROP_LDAP_NAME",attrib.get("ATTRIB_LDAP_NAME"));									
							str = new StringBuffer();
						}
					}

					// An empty list leaves PROP_VALUE unset, but the row is still added below. A
					// value that ended exactly at a split also adds no text to the last row.
					if(list.size() > 0){
						if(str.length() != 0){
							String value = str.toString();
							value = EscapeUtil.escapeNewLineChars(value);
							row.set("PROP_VALUE",value);							
						}
					}				
				}
				// Each attribute adds its last, or only, row here, even when that row has no
				// PROP_VALUE.
				auditDataObj.addRow(row);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Reads error_msg, error_status and either object_id or user_index from audit_info. It writes
	 * STATUS, AUDIT_TYPE and STATUS_CODE onto the matching ADSMAuditObjs row in auditDataObj, then
	 * saves the whole DataObject. When the caller gave no status_code, the derived code is also
	 * put back into audit_info, so the caller can read the decision afterwards.
	 */
	public static void fillAuditObjectStatus(Hashtable audit_info,DataObject auditDataObj,AdventNetResourceBundle rb){
		try{
			Criteria crit = null;
			String statusMessage = (String)audit_info.get("error_msg");
			// The escaped message is used both for STATUS and for the success-text matching below.
			statusMessage = EscapeUtil.escapeNewLineChars(statusMessage);
			// The object row is found by object id when one is given, otherwise by user index.
			if(audit_info.get("object_id") != null){
				crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), audit_info.get("object_id"), 0);
			}else{
				// When several object rows share a user index, only the row that getRow returns is
				// updated.
				crit = new Criteria(Column.getColumn("ADSMAuditObjs", "USER_INDEX"), audit_info.get("user_index"), 0);
			}
			Row obj_row = auditDataObj.getRow("ADSMAuditObjs",crit);
			obj_row.set("AUDIT_TYPE",audit_info.get("error_status"));
			obj_row.set("STATUS",statusMessage);

			// A status code given by the caller is kept. Otherwise success is inferred by matching
			// the message, ignoring case, against known success texts.
			if(audit_info.containsKey("status_code")){
			}else{
				// Each success text comes from rb.getString and is compared in lower case, so a
				// message that contains a success text anywhere counts as success. The last test
				// is different: it compares the raw message exactly, with case, against a resource
				// key string.
				if(statusMessage.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase()) || 
						statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.ace_already_exists_while_setting_permission").toLowerCase())
				|| statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_success").toLowerCase())
				|| statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success").toLowerCase())
				|| statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success").toLowerCase())
				|| statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.addtogroup_partial_successful").toLowerCase())
			    || (statusMessage.toLowerCase().contains(rb.getString("admp.workflow.commitrequest.statmsg.success_resetpwd").toLowerCase()))		
				|| (statusMessage.toLowerCase().contains(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.custom_script").toLowerCase()))			
				|| (statusMessage.toLowerCase().contains(rb.getString("admp.common.text.success").toLowerCase()))			
				|| (statusMessage.equals("admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user")) //Cannot find the mailbox for this user.
				){
					audit_info.put("status_code",SUCCESS);	
				}else{
					audit_info.put("status_code",FAILURE);
				}
			}
			// The stored code is read back from audit_info, so a caller-given code and a derived
			// one take the same path.
			obj_row.set("STATUS_CODE",audit_info.get("status_code"));
			// The row is updated in the DataObject first, so the save below includes the new
			// status together with every header, object and property row added earlier.
			auditDataObj.updateRow(obj_row);

			// This writes the whole audit DataObject to persistence, after the object status is
			// set.
			CommonUtil.getPersistence().update(auditDataObj);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Resumes a previously interrupted audit archive, if one exists.
	 */
	public static void checkForBackUp(){
		try{
			// A partial archive found at this point is resumed after the table creation syntax for
			// all archive tables is loaded.
			boolean isPartialArchiveExists =  MetaTableHandler.isPartialArchiveExists(false);
			if(isPartialArchiveExists){
				System.out.println("Previous archive interrupted..Resuming archiving audit data..");
				// The archive tables' creation syntax is loaded before resuming, so the resume
				// step can rely on it.
				MetaTableHandler.loadCreateTableSyntax(AuditArchiveTask.ALL_TABLES);
				MetaTableHandler.resumePreviousArchive(true,null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Saves a DataObject that the other methods here only build, such as the one returned by
	 * fillHDTAuditDetails. A failure is printed and not passed on, so callers get no sign of
	 * whether the rows were stored.
	 */
	public static void addDataObject(DataObject dataObj) {
		try{
			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Wraps one role list and one OU list as the values for configuredDomains[0] and delegates
	 * with objectClass "User". The category passed on is always
	 * DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID.
	 */
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, ArrayList roleIdsList, ArrayList ouList, String[] configuredDomains, String appendIncludedExcludedGroupOU, Hashtable adminCredential) throws Exception {
		return HDTAuditUtil.fillHDTAuditDetails(sessionLoginId, categoryId, technicianId, actionName, rb, roleIdsList, ouList, configuredDomains, appendIncludedExcludedGroupOU, adminCredential, "User");
	}
	/**
	 * Same as the overload above, with the object class given. Only the first configured domain
	 * receives the role and OU lists.
	 */
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, ArrayList roleIdsList, ArrayList ouList, String[] configuredDomains, String appendIncludedExcludedGroupOU, Hashtable adminCredential, String objectClass) throws Exception {
		Hashtable domainVsRoleId = new Hashtable();
		// The single-domain overloads key everything by the first configured domain. The array
		// must not be empty.
		domainVsRoleId.put(configuredDomains[0], roleIdsList);
		Hashtable domainVsOUs = new Hashtable();
		// A null OU list becomes an empty one. On a create, fillValuesForCreation then shows the
		// all-OUs text for that domain.
		if(ouList == null){
			ouList = new ArrayList();
		}
		domainVsOUs.put(configuredDomains[0], ouList);
		// A fresh DataObject is built here and returned without being saved.
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		return fillHDTAuditDetails(sessionLoginId, DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID, technicianId, actionName, rb, dataObj, configuredDomains, domainVsRoleId, domainVsOUs, null, appendIncludedExcludedGroupOU, adminCredential, null, null, null, null, null, objectClass);
	}

	/**
	 * Header-only audits for a list of authorised ids, using objectClass "User".
	 */
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, String[] authorizedArray, String actionName, AdventNetResourceBundle rb) throws Exception{
		return fillHDTAuditDetails(sessionLoginId, categoryId, authorizedArray, actionName, rb, "User");
	}
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, String[] authorizedArray, String actionName, AdventNetResourceBundle rb, String objectClass) throws Exception{
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		// Each authorised id must parse as a long. One header row per id is added to a shared
		// DataObject.
		for(int i = 0 ; i < authorizedArray.length; i++){
			// Passing null configuredDomains sends each call down the header-only branch, so each
			// id gets one ADSMHDDAuditDetails header and no detail objects.
			fillHDTAuditDetails(sessionLoginId, DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID, Long.parseLong(authorizedArray[i]), actionName, rb, dataObj, null, null, null, null, null, null, null, null, null, null, null, objectClass);
		}
		return dataObj;
	}
	/**
	 * objectClass defaults to "User", and no account details are passed.
	 */
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, DataObject dataObj, String[] configuredDomains, Hashtable domainVsRoleId, Hashtable domainVsOUList, HashMap modulesLayoutDetailsJsonObj, String appendIncludedExcludedGroupOU, Hashtable adminCredential, String description, String mail, HashMap includeGroupsMap, HashMap excludeGroupsMap, Hashtable fileServerListHash){
		return fillHDTAuditDetails(sessionLoginId, categoryId, technicianId, actionName, rb, dataObj, configuredDomains, domainVsRoleId, domainVsOUList, modulesLayoutDetailsJsonObj, appendIncludedExcludedGroupOU, adminCredential, description, mail, includeGroupsMap, excludeGroupsMap, fileServerListHash, "User");
	}
	/**
	 * Adds the account details and keeps objectClass as "User".
	 */
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, DataObject dataObj, String[] configuredDomains, Hashtable domainVsRoleId, Hashtable domainVsOUList, HashMap modulesLayoutDetailsJsonObj, String appendIncludedExcludedGroupOU, Hashtable adminCredential, String description, String mail, HashMap includeGroupsMap, HashMap excludeGroupsMap, Hashtable fileServerListHash,Hashtable waadAccountsVsDetails){
		return fillHDTAuditDetails(sessionLoginId, categoryId, technicianId, actionName, rb, dataObj, configuredDomains, domainVsRoleId, domainVsOUList, modulesLayoutDetailsJsonObj, appendIncludedExcludedGroupOU, adminCredential, description, mail, includeGroupsMap, excludeGroupsMap, fileServerListHash, waadAccountsVsDetails, "User");
	}
	/**
	 * The account table is null here, so the account comparison in the full method adds nothing.
	 */
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, DataObject dataObj, String[] configuredDomains, Hashtable domainVsRoleId, Hashtable domainVsOUList, HashMap modulesLayoutDetailsJsonObj, String appendIncludedExcludedGroupOU, Hashtable adminCredential, String description, String mail, HashMap includeGroupsMap, HashMap excludeGroupsMap, Hashtable fileServerListHash,String objectClass){
		return fillHDTAuditDetails(sessionLoginId, categoryId, technicianId, actionName, rb, dataObj, configuredDomains, domainVsRoleId, domainVsOUList, modulesLayoutDetailsJsonObj, appendIncludedExcludedGroupOU, adminCredential, description, mail, includeGroupsMap, excludeGroupsMap, fileServerListHash,null,objectClass);
	}
	/**
	 * Builds a header row and detail rows in dataObj that describe how the submitted settings
	 * differ from the stored ones. technicianId is passed to the user lookups for "User" and to
	 * the ADMPGroupDelegationUtil lookups for "Group". Each fillValuesFor helper returns its own
	 * Hashtable of sub-category id to detail lists, and putAll merges them, so a later helper
	 * using the same key would replace an earlier one. The DataObject is returned without being
	 * saved.
	 */
	public static DataObject fillHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, DataObject dataObj, String[] configuredDomains, Hashtable domainVsRoleId, Hashtable domainVsOUList, HashMap modulesLayoutDetailsJsonObj, String appendIncludedExcludedGroupOU, Hashtable adminCredential, String description, String mail, HashMap includeGroupsMap, HashMap excludeGroupsMap, Hashtable fileServerListHash,Hashtable waadAccountsVsDetails,String objectClass){
		Hashtable detailsList = new Hashtable();
		try{
			// The header's TECHNICIAN_NAME is the acting session user's full name, passed through
			// rb.getString.
			String technicianName = rb.getString(WorkFlowUtil.getFullName(sessionLoginId));
			//Fetching object login name(user/group name)
			String objectName = "";
			Properties prop = new Properties();
			// The object name is the user's full name or the group login name, followed by the
			// login domain in brackets.
			if(objectClass.equalsIgnoreCase("User")){
				objectName = rb.getString(WorkFlowUtil.getFullName(technicianId));
				prop = HelpdeskUtil.getLoginUserDetails(technicianId);
			}else if(objectClass.equalsIgnoreCase("Group")){
				prop = ADMPGroupDelegationUtil.getADMPGroupDetails(technicianId);
				objectName = prop.getProperty("LOGIN_NAME");
			}
			// For example, full name X and login domain example.local give "X (example.local)".
			objectName = objectName + " (" + prop.getProperty("LOGIN_DOMAIN_NAME") + ")";

			if(configuredDomains != null){
				ArrayList<String> oldDomainList = new ArrayList<String>();
				if(objectClass.equalsIgnoreCase("User")){
					// The stored domain list lets fillValuesForRoles find domains that were
					// dropped. Other object classes keep an empty list.
					oldDomainList = HDTDomainHandler.getDomainNamesList(technicianId);
				}else if(objectClass.equalsIgnoreCase("Group")){
					oldDomainList = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(technicianId);
				}
				// Copied into a list so the helpers can use contains on the configured domains.
				ArrayList<String> configuredDomainsList = new ArrayList<String>(Arrays.asList(configuredDomains));
				//Fill role actions
				if(domainVsRoleId != null){
					detailsList.putAll(fillValuesForRoles(technicianId, configuredDomainsList, oldDomainList, domainVsRoleId, actionName, rb,objectClass));

				}
				//Fill OU actions
				if(domainVsOUList != null){
					detailsList.putAll(fillValuesForOUs(technicianId, configuredDomainsList, domainVsOUList, actionName, rb,objectClass));		
				}
				//Fill templates
				detailsList.putAll(fillValuesForTemplates(technicianId, configuredDomainsList, modulesLayoutDetailsJsonObj,rb,objectClass));				
				//Fill admin credential
				if(adminCredential != null){
					detailsList.putAll(fillValuesForAdminCredential(technicianId, adminCredential, configuredDomains, actionName, rb,objectClass));							
				}
				//Fill append include exclude group OU's
				detailsList.putAll(fillValuesForAppendIncludeExcludeGroupOU(technicianId, appendIncludedExcludedGroupOU, actionName,rb,objectClass));
				//Fill description				
				detailsList.putAll(fillValuesForDescription(technicianId, description, rb,objectClass));
				//Fill Mail Address
				detailsList.putAll(fillValuesForEmailAddress(technicianId, mail,rb,objectClass));
				//Fill include / exclude group OU's
				detailsList.putAll(fillValuesForIncludeExcludeGroups(technicianId,configuredDomainsList, includeGroupsMap, "INCLUDE",rb,objectClass));
				detailsList.putAll(fillValuesForIncludeExcludeGroups(technicianId,configuredDomainsList, excludeGroupsMap, "EXCLUDE",rb,objectClass));
				//Fill file server details
				detailsList.putAll(fillValuesForFileServerDetails(technicianId, fileServerListHash,rb,objectClass));

				//Fill O365Account details
				boolean isBulkEditTechnician = false;
				// IS_BULK_EDIT_TECH is a control flag, not an account. It is taken out of the map
				// before the accounts are compared, and the caller's table is changed by this.
				if(waadAccountsVsDetails != null && waadAccountsVsDetails.containsKey("IS_BULK_EDIT_TECH")) {
					// The flag must be a Boolean, because it is cast before it is removed.
					isBulkEditTechnician = (Boolean) waadAccountsVsDetails.get("IS_BULK_EDIT_TECH");
					waadAccountsVsDetails.remove("IS_BULK_EDIT_TECH");
				}
				detailsList.putAll(fillValuesForWaadAccountsDetails(technicianId, waadAccountsVsDetails, rb, objectClass,isBulkEditTechnician));
			}else {
				// With no configured domains, only the header audit row is written. No details are
				// gathered.
				HDTAuditUtil.fillHDDAuditDetails(dataObj, technicianName, categoryId, objectName, actionName, objectClass, sessionLoginId, technicianId);
			}
			// A header row with its detail objects is written only when some change was found.
			if(detailsList.size() > 0){
				// The header is made only after every helper has finished, so its AUDIT_ID exists
				// before fillHDDAuditObjs links the object rows to it.
				Long auditId = HDTAuditUtil.fillHDDAuditDetails(dataObj, technicianName, categoryId, objectName, actionName, objectClass, sessionLoginId, technicianId);
				// categoryId chooses the detail table through getTableForCategory.
				HDTAuditUtil.fillHDDAuditObjs(dataObj, detailsList, auditId, categoryId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Used when the action is anything other than modified. Each configured domain gets one entry
	 * listing every submitted value, with no comparison. The values are role ids for the role
	 * sub-category and OU distinguished names for any other. Each name is HTML-escaped, passed
	 * through rb.getString, and joined with " , ". For example, roles Reader and Writer give
	 * "Reader , Writer".
	 */
	private static void fillValuesForCreation(ArrayList <String> configuredDomainsList, Long subCategoryId,Hashtable domainVsValues,Hashtable detailsList, AdventNetResourceBundle rb){
		ArrayList list = new ArrayList();
		for(String domainName: configuredDomainsList){
			// A domain with no entry gives null here, and the loop guard treats that like an empty
			// list.
			ArrayList valuesList = (ArrayList)domainVsValues.get(domainName);
			String values = "";
			for(int i = 0; valuesList != null && i < valuesList.size(); i++){
				String value = "";				
				// Role sub-categories hold role ids. All others hold OU distinguished names, which
				// are shown as OU paths.
				if(subCategoryId.equals(DelegationUtil.HELP_DESK_TECHNICIAN_ROLE_ID)){
					value = HelpDeskRoleUtil.getRoleName((Long)valuesList.get(i));
				}else{
					String dn = (String)valuesList.get(i);
					// The naming context is everything from the first "DC=". A DN without it would
					// throw an exception here.
					String defaultNamingContext = dn.substring(dn.indexOf("DC="));
					// For example, OU=Sales,DC=example,DC=local gives the naming context
					// DC=example,DC=local, and the OU path comes from OUUtil.getOULocationProp.
					Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
					String ouPath = prop.getProperty("OU_PATH");
					value = ouPath;						
				}
				value =StrUtil.getHTMLEscaped(value);
				if(i != 0){
					values = values + " , ";						
				}
				values = values + rb.getString(value);
			}
			// A domain with no values still gets an entry. Roles show the configure-roles text and
			// OUs show "all".
			if(valuesList == null || valuesList.isEmpty()){
				if(subCategoryId.equals(DelegationUtil.HELP_DESK_TECHNICIAN_ROLE_ID)){
					values = rb.getString("admp.workflow.lisrrequest.requester.configure_delegated_roles");

				}else{
					values = rb.getString("admp.deleg.hdt_deleg.hdd_reports.all");
				}
			}
			Hashtable detailsHash = new Hashtable();
			detailsHash.put("DOMAIN_NAME", domainName);
			detailsHash.put("VALUE", values);
			list.add(detailsHash);								
		}
		// An entry is stored only when at least one domain is configured, so an empty domain list
		// adds nothing.
		if(list.size() > 0){
			detailsList.put(subCategoryId, list);
		}
	}

	/**
	 * The single-domain entry for OU-based delegation. configuredDomains must hold at least one
	 * domain, since only configuredDomains[0] is used.
	 */
	public static DataObject fillOUBasedHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, ArrayList roleIdsList, ArrayList ouList, String[] configuredDomains, String appendIncludedExcludedGroupOU, Hashtable adminCredential, Boolean isExcludeChildOU,String objectClass) throws Exception {
		Hashtable domainVsRoleId = new Hashtable();
		ArrayList rowroleList = new ArrayList();
		// The whole role list is wrapped as one element, which is the nested form read by
		// getOURoleSet.
		rowroleList.add(roleIdsList);
		domainVsRoleId.put(configuredDomains[0], rowroleList);
		return HDTAuditUtil.fillOUBasedHDTAuditDetails(sessionLoginId, categoryId, technicianId, actionName, rb, domainVsRoleId, ouList, configuredDomains, appendIncludedExcludedGroupOU, adminCredential, isExcludeChildOU,objectClass);
	}
	/**
	 * The OU list and the exclude-child flag are each wrapped as a one-element list for
	 * configuredDomains[0]. That is the per-row shape getOURoleSet reads. A null OU list becomes
	 * empty, which getOURoleSet then shows as "All OUs".
	 */
	public static DataObject fillOUBasedHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, Hashtable domainVsRoleId, ArrayList ouList, String[] configuredDomains, String appendIncludedExcludedGroupOU, Hashtable adminCredential, Boolean isExcludeChildOU,String objectClass) throws Exception {
		Hashtable domainVsOUs = new Hashtable();
		if(ouList == null){
			ouList = new ArrayList();
		}
		ArrayList rowouList = new ArrayList();
		rowouList.add(ouList);
		domainVsOUs.put(configuredDomains[0], rowouList);
		Hashtable domainVsExclChild = new Hashtable();
		ArrayList list = new ArrayList();
		list.add(isExcludeChildOU);
		domainVsExclChild.put(configuredDomains[0], list);
		// A fresh DataObject is created and returned unsaved, and the category passed on is always
		// DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID.
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		return fillOUBasedHDTAuditDetails(sessionLoginId, DelegationUtil.HELP_DESK_TECHNICIAN_CATEGORY_ID, technicianId, actionName, rb, dataObj, configuredDomains, domainVsRoleId, domainVsOUs, null, appendIncludedExcludedGroupOU, adminCredential, null, null, null, null, null, null, domainVsExclChild,objectClass);
	}

	/**
	 * Same flow as fillHDTAuditDetails, except that roles, OUs and exclude-child flags are
	 * compared together as rows through fillValuesForOuVsRolesVsExclChild. The role, OU and
	 * exclude-child maps go to that helper with no null test, so each must be given. A null map
	 * ends that helper in its catch with no entries.
	 */
	public static DataObject fillOUBasedHDTAuditDetails(Long sessionLoginId, Long categoryId, Long technicianId, String actionName, AdventNetResourceBundle rb, DataObject dataObj, String[] configuredDomains, Hashtable domainVsRoleId, Hashtable domainVsOUList, HashMap modulesLayoutDetailsJsonObj, String appendIncludedExcludedGroupOU, Hashtable adminCredential, String description, String mail, HashMap includeGroupsMap, HashMap excludeGroupsMap, Hashtable fileServerListHash,Hashtable waadAccountsVsDetails,Hashtable domainVsExclChild,String objectClass){
		Hashtable detailsList = new Hashtable();
		try{
			String technicianName = rb.getString(WorkFlowUtil.getFullName(sessionLoginId));
			//Fetching object login name(user/group name)
			String objectName = "";
			Properties prop = new Properties();
			if(objectClass.equalsIgnoreCase("User")){
				objectName = rb.getString(WorkFlowUtil.getFullName(technicianId));
				prop = HelpdeskUtil.getLoginUserDetails(technicianId);
				
			}
			else if(objectClass.equalsIgnoreCase("Group")){
				prop = ADMPGroupDelegationUtil.getADMPGroupDetails(technicianId);
				objectName = prop.getProperty("LOGIN_NAME");
			}
			objectName = objectName + " (" + prop.getProperty("LOGIN_DOMAIN_NAME") + ")";
			if(configuredDomains != null){
				ArrayList<String> oldDomainList = new ArrayList<String>();
				if(objectClass.equalsIgnoreCase("User")){
					oldDomainList = HDTDomainHandler.getDomainNamesList(technicianId);
				}
				else if(objectClass.equalsIgnoreCase("Group")){
					oldDomainList = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(technicianId);
				}
				ArrayList<String> configuredDomainsList = new ArrayList<String>(Arrays.asList(configuredDomains));
				//Fill role actions
				detailsList.putAll(fillValuesForOuVsRolesVsExclChild(technicianId, configuredDomainsList, oldDomainList, domainVsRoleId, domainVsOUList, domainVsExclChild, actionName, rb,objectClass));

				//Fill templates
				detailsList.putAll(fillValuesForTemplates(technicianId, configuredDomainsList, modulesLayoutDetailsJsonObj,rb,objectClass));				
				//Fill admin credential
				if(adminCredential != null){
					detailsList.putAll(fillValuesForAdminCredential(technicianId, adminCredential, configuredDomains, actionName, rb,objectClass));							
				}
				//Fill append include exclude group OU's
				detailsList.putAll(fillValuesForAppendIncludeExcludeGroupOU(technicianId, appendIncludedExcludedGroupOU, actionName,rb,objectClass));
				//Fill description				
				detailsList.putAll(fillValuesForDescription(technicianId, description, rb,objectClass));
				//Fill Mail Address
				detailsList.putAll(fillValuesForEmailAddress(technicianId, mail,rb,objectClass));
				//Fill include / exclude group OU's
				detailsList.putAll(fillValuesForIncludeExcludeGroups(technicianId,configuredDomainsList, includeGroupsMap, "INCLUDE",rb,objectClass));
				detailsList.putAll(fillValuesForIncludeExcludeGroups(technicianId,configuredDomainsList, excludeGroupsMap, "EXCLUDE",rb,objectClass));
				//Fill file server details
				detailsList.putAll(fillValuesForFileServerDetails(technicianId, fileServerListHash,rb,objectClass));
				//Fill O365Account details
				boolean isBulkEditTechnician = false;
				if(waadAccountsVsDetails != null && waadAccountsVsDetails.containsKey("IS_BULK_EDIT_TECH")) {
					isBulkEditTechnician = (Boolean) waadAccountsVsDetails.get("IS_BULK_EDIT_TECH");
					waadAccountsVsDetails.remove("IS_BULK_EDIT_TECH");
				}
				detailsList.putAll(fillValuesForWaadAccountsDetails(technicianId, waadAccountsVsDetails, rb, objectClass,isBulkEditTechnician));
			}else {
				HDTAuditUtil.fillHDDAuditDetails(dataObj, technicianName, categoryId, objectName, actionName, objectClass, sessionLoginId, technicianId);
			}
			if(detailsList.size() > 0){
				Long auditId = HDTAuditUtil.fillHDDAuditDetails(dataObj, technicianName, categoryId, objectName, actionName, objectClass, sessionLoginId, technicianId);
				HDTAuditUtil.fillHDDAuditObjs(dataObj, detailsList, auditId, categoryId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * The creation path for OU-based rows. Each configured domain gets, for each row from
	 * getOURoleSet, one entry with the row's roles under the added-roles heading, its OUs under
	 * the added-OUs heading, and then the exclude-child flag. For example, role Reader, one OU and
	 * flag false give the bold added-roles label with Reader, a break, the bold added-OUs label
	 * with that OU's path, a break, and the exclude-child label with false.
	 */
	private static void fillOURoleValuesForCreation(ArrayList <String> configuredDomainsList, Long subCategoryId,Hashtable domainVsValues,Hashtable detailsList, AdventNetResourceBundle rb){
		ArrayList list = new ArrayList();
		for(String domainName: configuredDomainsList){
			ArrayList newrowValues = (ArrayList)domainVsValues.get(domainName);
			// Every configured domain must have a row list here. A missing domain throws, and this
			// audit is skipped.
			for(int index = 0;index < newrowValues.size();index++)
			{
				String values = "";
				String allValues = "";
				Hashtable newhashset = (Hashtable)newrowValues.get(index);
				ArrayList newroleList = (ArrayList)newhashset.get("role_set");
				for(int i = 0; i < newroleList.size(); i++){
					String value = "";				
					value = HelpDeskRoleUtil.getRoleName((Long)newroleList.get(i));
					value =StrUtil.getHTMLEscaped(value);
					if(values.equals(""))
					{
						values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added_roles")+"</B>";
					}
					else{
						values = values + " , ";
					}
					values = values + rb.getString(value);
				}
				allValues = values;
				values = "";
				ArrayList newouList = (ArrayList)newhashset.get("ou_set");
				for(int i = 0; i < newouList.size(); i++){
					String value = "";
					String dn = (String)newouList.get(i);
					// The "All OUs" marker that getOURoleSet adds is shown as it is, with no path
					// lookup.
					if(!dn.equalsIgnoreCase("All OUs")){

						String defaultNamingContext = dn.substring(dn.indexOf("DC="));
						Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
						String ouPath = prop.getProperty("OU_PATH");
						value = ouPath;	
					}
					else{
						value = dn;
					}					
					value =StrUtil.getHTMLEscaped(value);

					if(values.equals(""))
					{
						values = "<BR/> <B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added_ous")+"</B>";
					}
					else{
						values = values + " , ";
					}
					values = values + rb.getString(value);

				}
				allValues = allValues + values;
				values = "";
				// The exclude-child flag is always shown, so every row gives an entry.
				boolean newexclChildOU = (Boolean)newhashset.get("exclChild_set");
				String value = String.valueOf(newexclChildOU);
				values = "<BR/><B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou")+"</B>"+value;
				allValues = allValues + values;
				if(!allValues.equals("")){
					Hashtable detailsHash = new Hashtable();
					detailsHash.put("DOMAIN_NAME", domainName);
					detailsHash.put("VALUE", allValues);
					list.add(detailsHash);
				}
			}
		}
		if(list.size() > 0){
			detailsList.put(subCategoryId, list);
		}
	}

	/**
	 * The modify path for OU-based rows. For each configured domain that had stored rows, old row
	 * i is compared with new row i on roles, OUs and the exclude-child flag. Changed roles and OUs
	 * are listed as added and removed, and a changed flag shows its new value. Parts that did not
	 * change are listed as associated roles or OUs for context. A domain with no stored rows has
	 * each new row listed in full.
	 */
	private static void compareAllOldVsNewValues(ArrayList <String> configuredDomainsList, Long subCategoryId,Hashtable oldDomainVsValueList, Hashtable domainVsValueList,Hashtable detailsList, AdventNetResourceBundle rb){
		ArrayList list = new ArrayList();
		for(String domainName: configuredDomainsList){
			// Rows are paired by position, so inserting a row in front shifts every later pair and
			// can report each of them as changed.
			if(oldDomainVsValueList.get(domainName) != null && ((ArrayList)oldDomainVsValueList.get(domainName)).size() > 0 ){
				ArrayList oldrowValues = (ArrayList)oldDomainVsValueList.get(domainName);
				// getOURoleSet builds a row list for each configured domain, so a new row list is
				// expected here for each domain that had stored rows.
				ArrayList newrowValues = (ArrayList)domainVsValueList.get(domainName);
				// Walks as many rows as the longer of the old and new lists. A missing side stays
				// as empty lists with an empty exclude-child string, so any extra rows read as all
				// added or all removed.
				int rowLimit = newrowValues.size();
				if(oldrowValues.size() > newrowValues.size())
				{
					rowLimit = oldrowValues.size();
				}
				for(int index = 0;index < rowLimit;index++){
					String values = "";
					String removedValues = "";
					String roleValues = "";
					String ouValues = "";
					String allValues = "";
					Hashtable oldhashset = new Hashtable();
					Hashtable newhashset = new Hashtable();
					ArrayList oldroleList = new ArrayList();
					ArrayList newroleList = new ArrayList();
					ArrayList oldouList = new ArrayList();
					ArrayList newouList = new ArrayList();
					String oldexclChildOU = "";
					String newexclChildOU = "";
					if(oldrowValues.size() > index){
						oldhashset = (Hashtable)oldrowValues.get(index);
						oldroleList = (ArrayList)oldhashset.get("role_set");
						oldouList = (ArrayList)oldhashset.get("ou_set");
						// Both flags become the text "true" or "false", so they can be compared as
						// strings, with "" standing for a missing row.
						oldexclChildOU = new Boolean(((Boolean)oldhashset.get("exclChild_set")).booleanValue()).toString();
					}
					if(newrowValues.size() > index){
						newhashset = (Hashtable)newrowValues.get(index);
						newroleList = (ArrayList)newhashset.get("role_set");
						newouList = (ArrayList)newhashset.get("ou_set");
						newexclChildOU = new Boolean(((Boolean)newhashset.get("exclChild_set")).booleanValue()).toString();
					}
					// Roles are compared as sets in both directions, so a change in order alone is
					// not reported.
					if(!newroleList.containsAll(oldroleList) || !oldroleList.containsAll(newroleList)){
						for(int i = 0; i < newroleList.size(); i++){
							String value = "";
							if(!oldroleList.contains(newroleList.get(i))){

								value = HelpDeskRoleUtil.getRoleName((Long)newroleList.get(i));
								value =StrUtil.getHTMLEscaped(value);
								if(values.equals(""))
								{
									values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added_roles")+"</B>";
								}
								else{
									values = values + " , ";
								}
								values = values + rb.getString(value);
							}								
						}
						for(int i = 0; i < oldroleList.size(); i++){
							String value = "";
							if(!newroleList.contains(oldroleList.get(i))){

								value = HelpDeskRoleUtil.getRoleName((Long)oldroleList.get(i));
								value =StrUtil.getHTMLEscaped(value);
								// Removed roles go on a new line only when some roles were added.
								// The heading is added once, and later names are separated by
								// commas.
								if(!values.equals("")){
									removedValues = removedValues + "<BR/>";
								}
								if(removedValues.equalsIgnoreCase("<BR/>") || removedValues.equals(""))
								{
									removedValues = removedValues + "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed_roles")+"</B>";
								}
								else{
									removedValues = removedValues + " , ";
								}
								removedValues = removedValues + rb.getString(value);
							}								
						}
						// roleValues stays empty when the role sets match. The associated-roles
						// step below relies on that.
						roleValues = values + removedValues;
					}
					values = "";
					removedValues = "";
					// OUs use the same two-way set test as roles, and "All OUs" is compared like
					// any other entry.
					if(!newouList.containsAll(oldouList) || !oldouList.containsAll(newouList)){
						for(int i = 0; i < newouList.size(); i++){
							String value = "";
							if(!oldouList.contains(newouList.get(i))){
								String dn = (String)newouList.get(i);
								if(!dn.equalsIgnoreCase("All OUs")){
									String defaultNamingContext = dn.substring(dn.indexOf("DC="));
									Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
									String ouPath = prop.getProperty("OU_PATH");
									value = ouPath;	
								}
								else{
									value = dn;
								}
								value = StrUtil.getHTMLEscaped(value);
								if(values.equals(""))
								{
									values = "<BR/> <B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added_ous")+"</B>";
								}
								else{
									values = values + " , ";
								}
								values = values + rb.getString(value);
							}
						}	
						for(int i = 0; i < oldouList.size(); i++){
							String value = "";
							if(!newouList.contains(oldouList.get(i))){
								String dn = (String)oldouList.get(i);
								if(!dn.equalsIgnoreCase("All OUs")){
									String defaultNamingContext = dn.substring(dn.indexOf("DC="));
									Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
									String ouPath = prop.getProperty("OU_PATH");
									value = ouPath;	
								}
								else{
									value = dn;
								}
								value =StrUtil.getHTMLEscaped(value);
								if(removedValues.equals(""))
								{
									removedValues = removedValues + "<BR/><B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed_ous")+"</B>";
								}
								else{
									removedValues = removedValues + " , ";
								}
								removedValues = removedValues + rb.getString(value);
							}
						}		
						ouValues = ouValues + values + removedValues;
					}

					String exclvalues = "";

					// The flag line appears only when the flag changed and a new row exists. A
					// removed row shows its role and OU removals but no flag.
					if(!oldexclChildOU.equalsIgnoreCase(newexclChildOU) && newexclChildOU != ""){
						String value = newexclChildOU;
						exclvalues = exclvalues + "<BR/> <B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou")+" </B>"+ value;
					}
					values = "";
					// When only the OUs or the exclude-child flag changed, the current roles are
					// still listed as associated roles, so the entry shows which row it belongs
					// to.
					if((ouValues != "" ||  exclvalues !="") && roleValues == ""){
						for(int i = 0; i < newroleList.size(); i++){
							String value = "";
							value = HelpDeskRoleUtil.getRoleName((Long)newroleList.get(i));
							value =StrUtil.getHTMLEscaped(value);
							if(values.equals(""))
							{
								values = "<B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.assoc_roles")+"</B>";
							}
							else{
								values = values + " , ";
							}
							values = values + rb.getString(value);
						}
						roleValues = values;
					}
					values ="";
					// Likewise, when the roles or the flag changed but the OUs did not, the
					// current OUs are listed as associated OUs.
					if((roleValues != ""  ||  exclvalues !="") && ouValues ==""){
						if(newouList.size() != 0){
							for(int i = 0; i < newouList.size(); i++){
								String value = "";
								String dn = (String)newouList.get(i);
								if(!dn.equalsIgnoreCase("All OUs")){
									String defaultNamingContext = dn.substring(dn.indexOf("DC="));
									Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
									String ouPath = prop.getProperty("OU_PATH");
									value = ouPath;	
								}
								else{
									value = dn;
								}
								value =StrUtil.getHTMLEscaped(value);
								if(values.equals(""))
								{
									values = "<BR/> <B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.assoc_ous")+"</B>";
								}
								else{
									values = values + " , ";
								}
								values = values + rb.getString(value);
							}
						}
						ouValues = values;
					}
					// For example, a row whose OUs went from Sales to Sales and HR, with Reader
					// kept as the role, gives the associated-roles label with Reader, followed by
					// a break and the added-OUs label with HR's path.
					allValues = roleValues + ouValues + exclvalues;
					if(!allValues.equals("")){
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", domainName);
						detailsHash.put("VALUE", allValues);
						list.add(detailsHash);
					}
				}
			}
			else if(domainVsValueList.get(domainName) != null && ((ArrayList)domainVsValueList.get(domainName)).size() > 0 ){
				ArrayList newrowValues = (ArrayList)domainVsValueList.get(domainName);
				for(int index = 0;index < newrowValues.size();index++)
				{
					String values = "";
					String allValues = "";
					Hashtable newhashset = (Hashtable)newrowValues.get(index);
					ArrayList newroleList = (ArrayList)newhashset.get("role_set");
					for(int i = 0; i < newroleList.size(); i++){
						String value = "";				
						value = HelpDeskRoleUtil.getRoleName((Long)newroleList.get(i));
						value =StrUtil.getHTMLEscaped(value);
						if(values.equals(""))
						{
							values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added_roles")+" </B>";
						}
						else{
							values = values + " , ";
						}
						values = values + rb.getString(value);
					}
					allValues = values;
					values = "";
					ArrayList newouList = (ArrayList)newhashset.get("ou_set");
					for(int i = 0; i < newouList.size(); i++){
						String value = "";
						String dn = (String)newouList.get(i);
						if(!dn.equalsIgnoreCase("All OUs")){

							String defaultNamingContext = dn.substring(dn.indexOf("DC="));
							Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
							String ouPath = prop.getProperty("OU_PATH");
							value = ouPath;	
						}
						else{
							value = dn;
						}					
						value =StrUtil.getHTMLEscaped(value);

						if(values.equals(""))
						{
							values = "<BR/> <B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added_ous")+" </B>";
						}
						else{
							values = values + " , ";
						}
						values = values + rb.getString(value);

					}
					allValues = allValues + values;
					boolean newexclChildOU = (Boolean)newhashset.get("exclChild_set");
					String value = String.valueOf(newexclChildOU);
					values = "<BR/><B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou")+" </B>"+value;
					allValues = allValues + values;
					if(!allValues.equals("")){
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", domainName);
						detailsHash.put("VALUE", allValues);
						list.add(detailsHash);
					}
				}
			}
		}
		if(list.size() > 0){
			detailsList.put(subCategoryId, list);
		}
	}

	/**
	 * The modify path for flat per-domain role or OU lists. For each configured domain it lists
	 * the values added since the stored list and the values removed from it. A domain with no
	 * stored values has all its new values listed as added. Role ids become role names and
	 * distinguished names become OU paths before they are escaped and passed through rb.getString.
	 */
	private static void compareOldVsNewValues(ArrayList <String> configuredDomainsList, Long subCategoryId,Hashtable oldDomainVsValueList, Hashtable domainVsValueList, Hashtable detailsList, AdventNetResourceBundle rb){
		ArrayList list = new ArrayList();
		for(String domainName: configuredDomainsList){
			String values = "";
			String removedValues = "";
			if(oldDomainVsValueList.get(domainName) != null && ((ArrayList)oldDomainVsValueList.get(domainName)).size() > 0 ){
				ArrayList oldValues = (ArrayList)oldDomainVsValueList.get(domainName);
				// domainVsValueList must hold a list for each configured domain that had stored
				// values, since equals is called on that list without a null test.
				ArrayList newValues = (ArrayList)domainVsValueList.get(domainName);
				// The lists are compared with ArrayList.equals, which depends on order. The lines
				// written below come only from true additions and removals, so a reorder alone
				// gives an empty value and no entry.
				if(!newValues.equals(oldValues)){
					for(int i = 0; i < newValues.size(); i++){
						String value = "";	
						if(!oldValues.contains(newValues.get(i))){

							if(subCategoryId.equals(DelegationUtil.HELP_DESK_TECHNICIAN_ROLE_ID)){
								value = HelpDeskRoleUtil.getRoleName((Long)newValues.get(i));
							}else{
								String dn = (String)newValues.get(i);
								String defaultNamingContext = dn.substring(dn.indexOf("DC="));
								Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
								String ouPath = prop.getProperty("OU_PATH");
								value = ouPath;						
							}
							value = StrUtil.getHTMLEscaped(value);
							if(values.equals(""))
							{
								values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added")+" </B>";
							}
							else{
								values = values + " , ";
							}
							values = values + rb.getString(value);	
						}

					}
					// A line break separates the added list from the removed list, but only when
					// something was added.
					if(!values.equals("")){
						values = values +"<BR/>";
					}
					for(int i = 0; i < oldValues.size(); i++){
						String value = "";	
						if(!newValues.contains(oldValues.get(i))){

							if(subCategoryId.equals(DelegationUtil.HELP_DESK_TECHNICIAN_ROLE_ID)){
								value = HelpDeskRoleUtil.getRoleName((Long)oldValues.get(i));
							}else{
								String dn = (String)oldValues.get(i);
								String defaultNamingContext = dn.substring(dn.indexOf("DC="));
								Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
								String ouPath = prop.getProperty("OU_PATH");
								value = ouPath;						
							}
							value =StrUtil.getHTMLEscaped(value);
							if(removedValues.equals(""))
							{
								removedValues = removedValues + "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed")+" </B>";
							}
							else{
								removedValues = removedValues + " , ";
							}
							removedValues = removedValues + rb.getString(value);	
						}

					}
					// For example, stored roles A and B and new roles B and C give the added label
					// with C, a line break, and the removed label with A.
					values = values + removedValues;
				}
			}
			else if(domainVsValueList.get(domainName) != null && ((ArrayList)domainVsValueList.get(domainName)).size() > 0 ){
				ArrayList newValues = (ArrayList)domainVsValueList.get(domainName);
				for(int i = 0; i < newValues.size(); i++){
					String value = "";	

					if(subCategoryId.equals(DelegationUtil.HELP_DESK_TECHNICIAN_ROLE_ID)){
						value = HelpDeskRoleUtil.getRoleName((Long)newValues.get(i));
					}else{
						String dn = (String)newValues.get(i);
						String defaultNamingContext = dn.substring(dn.indexOf("DC="));
						Properties prop  = OUUtil.getOULocationProp(domainName, dn, defaultNamingContext);
						String ouPath = prop.getProperty("OU_PATH");
						value = ouPath;						
					}
					value =StrUtil.getHTMLEscaped(value);
					if(values.equals(""))
					{
						values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added")+" </B>";
					}
					else{
						values = values + " , ";
					}
					values = values + rb.getString(value);

				}
			}
			if(!values.equals("")){
				Hashtable detailsHash = new Hashtable();
				detailsHash.put("DOMAIN_NAME", domainName);
				detailsHash.put("VALUE", values);
				list.add(detailsHash);
			}
		}
		if(list.size() > 0){
			detailsList.put(subCategoryId, list);
		}
	}

	/**
	 * Compares two flat string lists and groups the added and removed values by domain. For
	 * templates, each string is a layout id, and its domain and display name come from
	 * FcLayoutUtil and FcLayoutViewHandler. Other values have no domain and are grouped under "-".
	 * An exception, such as a layout id that does not parse, is printed and adds nothing to
	 * detailsList.
	 */
	private static void compareOldVsNewValues(ArrayList <String> configuredDomainsList, ArrayList<String> oldValues, ArrayList<String> newValues, Long subCategoryId, Hashtable detailsList, AdventNetResourceBundle rb, boolean isTemplate){
		ArrayList list = new ArrayList();
		Hashtable domainVsValue, removedDomainVsValue;
		try{
			domainVsValue = new Hashtable();
			removedDomainVsValue = new Hashtable();
			// The layout-to-domain map is fetched even when isTemplate is false.
			Hashtable<Long, String> layoutIdVsDomainName = FcLayoutUtil.getLayoutIdVsDomainName();
			
			// When oldValues has entries, newValues must not be null, since it is walked without a
			// test.
			if(oldValues != null && oldValues.size() > 0){
				for(String newValue: newValues){
					String domainName = "";
					String value = "";
					if(!oldValues.contains(newValue)){
						if(isTemplate){
							// For templates, each value is a layout id string. It must parse as a
							// long, or the exception ends the whole comparison.
							domainName = layoutIdVsDomainName.get(Long.parseLong(newValue));
							value = FcLayoutViewHandler.getLayoutName(Long.parseLong(newValue), rb);
							if(domainName == null || domainName.equals("")){
								domainName = rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains");
							}
						}else{
							value = newValue;
							// Values that are not templates have no domain and are grouped under
							// "-".
							domainName = "-";
						}
						value = StrUtil.getHTMLEscaped(value);
						// The first value for a domain starts its text with the added label. Later
						// values are appended after " , ".
						if(domainVsValue.get(domainName) == null){
							String values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added")+" </B>"+value;
							domainVsValue.put(domainName, values);
						}else{
							String values = (String)domainVsValue.get(domainName);
							values = values + " , ";
							values = values + value;
							domainVsValue.put(domainName, values);
						}
					}
				}
				// Added templates are kept whatever their domain, but removals are checked against
				// configuredDomainsList below.
				for(String oldValue : oldValues){
					String domainName = "";
					String value = "";
					if(!newValues.contains(oldValue)){
						if(isTemplate){
							domainName = layoutIdVsDomainName.get(Long.parseLong(oldValue));
							value = FcLayoutViewHandler.getLayoutName(Long.parseLong(oldValue), rb);
							value =StrUtil.getHTMLEscaped(value);
							// Removed templates tied to a domain that is not in the current
							// configuration are skipped. Templates with no domain are grouped
							// under the all-domains label.
							if(domainName != null && !domainName.equals("") && !configuredDomainsList.contains(domainName)){
								continue;
							}
							if(domainName == null || domainName.equals("")){
								domainName = rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains");
							}
							if(removedDomainVsValue.get(domainName) == null){
								String values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed")+" </B>"+value;
								removedDomainVsValue.put(domainName, values);
							}else{
								String values = (String)removedDomainVsValue.get(domainName);
								values = values + " , ";
								values = values + value;
								removedDomainVsValue.put(domainName, values);
							}
						}else{
							value = oldValue;
							value =StrUtil.getHTMLEscaped(value);
							domainName = "-";
							if(removedDomainVsValue.get(domainName) == null){
								String values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed")+" </B>"+value;
								removedDomainVsValue.put(domainName, values);
							}else{
								String values = (String)removedDomainVsValue.get(domainName);
								values = values + " , ";
								values = values + value;
								removedDomainVsValue.put(domainName, values);
							}
						}
					}
				}
				// Merges the removed text into the added text for each domain. A line break goes
				// between them unless the added text already holds the removed label.
				Enumeration keys = removedDomainVsValue.keys();
				while(keys.hasMoreElements()){
					String key = (String)keys.nextElement();
					if(domainVsValue.get(key) == null){
						domainVsValue.put(key, removedDomainVsValue.get(key));
					}else{
						String addedValue = (String)domainVsValue.get(key);
						if(!addedValue.contains(rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed"))){
							addedValue = addedValue +"<BR/>";
						}
						String removedValue = (String)removedDomainVsValue.get(key);
						domainVsValue.put(key, addedValue + removedValue);
					}
				}
			}else if(newValues != null && newValues.size() > 0){
				for(String newValue: newValues){
					String domainName = "";
					String value = "";	
					if(isTemplate){
						domainName = layoutIdVsDomainName.get(Long.parseLong(newValue));
						value = FcLayoutViewHandler.getLayoutName(Long.parseLong(newValue), rb);
						if(domainName == null || domainName.equals("")){
							domainName = rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains");
						}
					}else{
						value = newValue;
						domainName = "-";
					}
					value =StrUtil.getHTMLEscaped(value);
					if(domainVsValue.get(domainName) == null){
						String values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added")+" </B>"+value;
						domainVsValue.put(domainName, values);
					}else{
						String values = (String)domainVsValue.get(domainName);
						values = values + " , ";
						values = values + value;
						domainVsValue.put(domainName, values);
					}
				}
			}

			// Keys come out in Hashtable order, not in insertion order, so the order of the domain
			// entries is not fixed.
			Enumeration keys = domainVsValue.keys();
			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				Hashtable detailsHash = new Hashtable();
				detailsHash.put("DOMAIN_NAME", key);
				detailsHash.put("VALUE", domainVsValue.get(key));
				list.add(detailsHash);
			}

			if(list.size() > 0){
				detailsList.put(subCategoryId, list);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Compares a submitted include or exclude map, keyed by "group" and "organizationalUnit", with
	 * the stored delegation map of the same type. Each side becomes a list of NAME strings, and
	 * the list form of compareOldVsNewValues, with isTemplate false, adds an entry under "-" when
	 * something changed. Each of the two keys goes to its own sub-category from
	 * getSubCategoryForIncludeExclude, so both can land in the same table.
	 */
	private static Hashtable fillValuesForIncludeExcludeGroups(Long technicianId,ArrayList <String> configuredDomainsList,HashMap includeGroupsMap, String type, AdventNetResourceBundle rb,String objectType){
		Hashtable detailsList = new Hashtable();
		try{
			if(includeGroupsMap != null){
				// For an objectType other than User or Group, the stored map stays empty, so every
				// submitted name is listed as added.
				HashMap oldDelegatedMap = new HashMap();
				if(objectType.equalsIgnoreCase("User")){
					oldDelegatedMap = ADMPUserHandler.getGroupDelegationMap(technicianId, type ,true);
				}
				else if(objectType.equalsIgnoreCase("Group")){
					oldDelegatedMap = ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationMap(technicianId, type);
				}
				// Groups and OUs are compared separately, by their NAME entries.
				String[] keys = {"group","organizationalUnit"};
				for(String objectClass : keys){
					ArrayList <String> oldDelegatedList = new ArrayList<String>();
					ArrayList <String> delegatedList = new ArrayList<String>();
					if(includeGroupsMap.get(objectClass) != null){
						ArrayList list = (ArrayList)includeGroupsMap.get(objectClass);
						for(int i = 0;i < list.size();i++){
							HashMap hash = (HashMap)list.get(i);
							// Only NAME is compared, so a change in any other key of an entry with
							// the same NAME is not reported.
							String dn  = (String)hash.get("NAME");
							delegatedList.add(dn);
						}
					}
					if(oldDelegatedMap.get(objectClass) != null){
						ArrayList oldList = (ArrayList)oldDelegatedMap.get(objectClass);
						for(int i = 0;i < oldList.size();i++){
							HashMap hash = (HashMap)oldList.get(i);
							String dn  = (String)hash.get("NAME");
							oldDelegatedList.add(dn);
						}
					}
					compareOldVsNewValues(configuredDomainsList, oldDelegatedList,delegatedList, getSubCategoryForIncludeExclude(type,objectClass),detailsList, rb,false);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;	
	}

	/**
	 * Compares the stored account details from HelpdeskUtil.getWAADAccountDetails with the
	 * submitted waadAccountsVsDetails. For the stored accounts it reports revoked accounts, added
	 * or removed domains and, for iamAppId 3, added or removed license services. Each kind is
	 * collected in its own list and stored under its own sub-category key. A change in the
	 * OU-restriction flag adds one entry per submitted account with iamAppId 3.
	 */
	private static Hashtable fillValuesForWaadAccountsDetails(Long technicianId,Hashtable waadAccountsVsDetails,AdventNetResourceBundle rb,String objectClass,boolean isBulkEditTech){
		Hashtable detailsList = new Hashtable();
		try{

			Hashtable prevWaadAccountsVsDetails = null;
			if(waadAccountsVsDetails != null){
				if(objectClass.equalsIgnoreCase("Group")){
					prevWaadAccountsVsDetails = HelpdeskUtil.getWAADAccountDetails(technicianId, "Group", true);
				}else{
					prevWaadAccountsVsDetails = HelpdeskUtil.getWAADAccountDetails(technicianId, "User", true);
				}
				// Only stored accounts are walked in this loop. A submitted account with no stored
				// entry is looked at only in the OU-restriction step at the end.
				Enumeration waadAccounts = prevWaadAccountsVsDetails.keys();
				ArrayList removedO365AccountsList = new ArrayList();
				ArrayList changedO365DomainsList = new ArrayList();
				ArrayList changedO365LicensesList = new ArrayList();

				ArrayList removedGSuiteAccountsList = new ArrayList();
				ArrayList changedGSuiteDomainsList = new ArrayList();

				boolean applyOURestriction = false,prevApplyOURestriction = false;
				while(waadAccounts.hasMoreElements()){
					String waadAccount = (String)waadAccounts.nextElement();
					Hashtable waadAccountDetails = (Hashtable)prevWaadAccountsVsDetails.get(waadAccount);
					// Both values are unboxed, so each stored account must carry iamAppId and
					// isWaadAccountSelected.
					int iamAppId = (Integer)waadAccountDetails.get("iamAppId");
					boolean isWaadAccountSelected = (Boolean)waadAccountDetails.get("isWaadAccountSelected");
					if(isWaadAccountSelected){
						// prevApplyOURestriction becomes true when any selected stored account had
						// ApplyOURestriction. applyOURestriction below becomes true when any
						// stored account that is also submitted has applyOURestriction.
						prevApplyOURestriction = prevApplyOURestriction || (Boolean)waadAccountDetails.get("ApplyOURestriction");
					}
					Hashtable curWaadAccountDetails = (Hashtable)waadAccountsVsDetails.get(waadAccount);
					//for any of the deleted o365 accounts
					if(isWaadAccountSelected && !waadAccountsVsDetails.containsKey(waadAccount) && (!isBulkEditTech)){
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", waadAccount);
						detailsHash.put("IAM_APP_ID", iamAppId);
						if(iamAppId == 3){
							detailsHash.put("VALUE", rb.getString("admp.deleg.hdt_deleg.mod_hdt.text_revoked_o365_account"));
							removedO365AccountsList.add(detailsHash);
						}else if(iamAppId == 2){
							detailsHash.put("VALUE", rb.getString("admp.deleg.hdt_deleg.mod_hdt.text_revoked_gsuite_account"));
							removedGSuiteAccountsList.add(detailsHash);
						}
						// A revoked account is not compared further. An iamAppId other than 2 or 3
						// produces no entry.
						continue;
					}
					// Outside the revoked case, a stored account that was not submitted is
					// skipped. That covers unselected accounts and every missing account during a
					// bulk edit.
					if(curWaadAccountDetails != null){
						ArrayList addedDomainList = new ArrayList();
						ArrayList removedDomainList = new ArrayList();
						applyOURestriction = applyOURestriction || (Boolean)curWaadAccountDetails.get("applyOURestriction");
						if(curWaadAccountDetails.containsKey("waadDomainList")){
							JSONArray curWaadDomains = (JSONArray)curWaadAccountDetails.get("waadDomainList");
							if(isWaadAccountSelected){
								Hashtable selectedDomainsHash = (Hashtable)waadAccountDetails.get("WaadSelectedDomainsHash");
								Enumeration waadDomains = selectedDomainsHash.keys();
								while(waadDomains.hasMoreElements()){
									String waadDomain = (String)waadDomains.nextElement();
									// Domains that were selected but are no longer listed count as
									// removed. Domains that were unselected and are now listed
									// count as added.
									if((Boolean)selectedDomainsHash.get(waadDomain) && !CommonUtil.contains(curWaadDomains, waadDomain)){
										removedDomainList.add(waadDomain);
									}else if( !(Boolean)selectedDomainsHash.get(waadDomain) && CommonUtil.contains(curWaadDomains, waadDomain)){
										addedDomainList.add(waadDomain);
									}
								}
							}else{
								for( int i = 0;i < curWaadDomains.length();i++){
									addedDomainList.add(curWaadDomains.getString(i));
								}
							}
							String values = "";
							if(addedDomainList.size() > 0){
								String domainListString = "";
								for(String waadDomain : (ArrayList<String>) addedDomainList){
									if(domainListString.length() > 0){
										domainListString = domainListString + ", ";
									}
									domainListString = domainListString + waadDomain;
								}	
								values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added")+" </B>"+ domainListString;
							}
							if(removedDomainList.size() > 0){
								String domainListString = "";
								for(String waadDomain : (ArrayList<String>) removedDomainList){
									if(domainListString.length() > 0){
										domainListString = domainListString + ", ";
									}
									domainListString = domainListString + waadDomain;
								}								
								// The added and removed texts are joined with no separator. For
								// example, added example.com and removed example.org give the bold
								// added label with example.com, followed directly by the bold
								// removed label with example.org.
								values = values +"<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed")+" </B>"+ domainListString;

							}
							if(values.length() > 0){ 
								Hashtable detailsHash = new Hashtable();
								detailsHash.put("DOMAIN_NAME", waadAccount);
								detailsHash.put("VALUE", values);
								detailsHash.put("IAM_APP_ID", iamAppId);
								if(iamAppId == 3){
									changedO365DomainsList.add(detailsHash);
								}else if( iamAppId == 2){
									changedGSuiteDomainsList.add(detailsHash);
								}
							}
						}
						// License services are compared only for iamAppId 3, and only when both
						// the stored service table and the submitted licenseDetails exist.
						if (iamAppId == 3 && waadAccountDetails.containsKey("SelectedLicenseServiceHash") && curWaadAccountDetails.containsKey("licenseDetails")) {
							
						    Hashtable skuIdVsServices = (Hashtable)waadAccountDetails.get("SelectedLicenseServiceHash");
						    Hashtable skuIdVsCountDetails = (Hashtable)waadAccountDetails.get("SelectedLicenseServiceCountHash");
						    Hashtable curLicenseDetails = (Hashtable) curWaadAccountDetails.get("licenseDetails");
						    Enumeration skuIds = skuIdVsServices.keys();
						    Hashtable addedSkuIdVsServices = new Hashtable();
						    Hashtable removedSkuIdVsServices = new Hashtable();
						    while (skuIds.hasMoreElements()) {
								
						        String skuId = (String)skuIds.nextElement();
						        // Each SKU in the stored service table needs a count entry,
						        // because NoServicesSelected is unboxed from it.
						        Hashtable countDetails = (Hashtable)skuIdVsCountDetails.get(skuId);
						        Hashtable selectedServicesHash = (Hashtable)skuIdVsServices.get(skuId);
						        boolean noServicesSelected = (Boolean)countDetails.get("NoServicesSelected");
						        String servicesString = (String) curLicenseDetails.get(skuId);
						        // A missing license entry is treated as "[]", meaning no services.
						        // "All Services" marks the whole license without a service list.
						        if (servicesString == null) {
						            servicesString = "[]";
						        }
						        boolean curAllServices = false;
						        JSONArray curServices = new JSONArray();
						        if (servicesString.equalsIgnoreCase("All Services")) {
						            // Any text other than "All Services" must be a valid JSON
						            // array. Otherwise JSONArray throws and the whole account
						            // comparison ends with no entries, because the lists are
						            // stored only after the loop.
						            curAllServices = true;
						        }else {
						            curServices = new JSONArray(servicesString);
						        }
							
								//license not selected for the accounts and license key has been added
								if(noServicesSelected && (curAllServices || curServices.length() > 0)){
									if(curAllServices){
										// An empty list stands for the whole license, and it is
										// later shown as just the license name.
										addedSkuIdVsServices.put(skuId,new ArrayList());
									}else{
										ArrayList addedServices = new ArrayList();
										for( int i = 0;i < curServices.length();i++){
											addedServices.add(curServices.getString(i));
										}
										addedSkuIdVsServices.put(skuId,addedServices);
									}
								}else if(!curAllServices && curServices.length() <= 0){
									//license not available for this selected account.
									if(!noServicesSelected){
										removedSkuIdVsServices.put(skuId, new ArrayList());
									}
								}else{
									// Otherwise the license is held on both sides and each service
									// is compared. A selected service that is no longer listed
									// counts as removed. An unselected service that is now listed,
									// or is covered by All Services, counts as added.
									Enumeration services = selectedServicesHash.keys();
									ArrayList removedServices = new ArrayList();
									ArrayList addedServices = new ArrayList();
									while(services.hasMoreElements()){
										String service = (String)services.nextElement();
										if( (Boolean)selectedServicesHash.get(service) && !curAllServices && !CommonUtil.contains(curServices, service)){
											removedServices.add(service);
										}else if( !(Boolean)selectedServicesHash.get(service) && (curAllServices || CommonUtil.contains(curServices, service))){
											addedServices.add(service);
										}
									}
									if(removedServices.size() > 0){
										removedSkuIdVsServices.put(skuId, removedServices);
									}
									if(addedServices.size() > 0){
										addedSkuIdVsServices.put(skuId, addedServices);
									}
								}
							}
						    skuIds = addedSkuIdVsServices.keys();
						    Hashtable accountSkuIdVsServices = addedSkuIdVsServices;
						    StringBuilder valuesSB = new StringBuilder();
						    String added = "admp.deleg.hdt_deleg.hdd_reports.added";
						    // The first pass writes the added licenses and the second writes the
						    // removed ones. Each pass that has entries writes its heading once and
						    // ends with a line break.
						    for (int i = 0; i < 2; i++) {
						        if (i == 1) {
						            skuIds = removedSkuIdVsServices.keys();
						            accountSkuIdVsServices = removedSkuIdVsServices;
						            added = "admp.deleg.hdt_deleg.hdd_reports.removed";
						        }
						        if (skuIds.hasMoreElements()) {
						            
						            valuesSB.append( "<B> " + rb.getString(added) + " </B>");
						            while (skuIds.hasMoreElements()) {
									    
						                String skuId = (String)skuIds.nextElement();
						                StringBuilder skuIdSB = new StringBuilder();
						                ArrayList services = (ArrayList)accountSkuIdVsServices.get(skuId);
						                if (services.size() == 0) {
						                	if(skuIdSB.length() > 0){
						                		skuIdSB.append(", ");
						    				}
						                    skuIdSB.append( "<B>" + rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId)) + "</B>. ");
						                }else{
						                	Iterator iter = services.iterator();
	    									while(iter.hasNext()){
	    										String service = (String)iter.next();
	    										if(skuIdSB.length() > 0){
	    					                		skuIdSB.append(", ");
	    					    				}
	    										skuIdSB.append(rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(service)));
	    									}
	    									// For example, removed services S1 and S2 of license L
	    									// give "S1, S2", then the services label, then L in
	    									// bold and a full stop. The display names come from
	    									// O365MgmtHandler and rb.getString.
	    									skuIdSB.append( " " + rb.getString("admp.deleg.hdt_deleg.mod_hdt.text_services") + " <B>" + rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(skuId)) + "</B>. ");
						                }   
						                valuesSB.append(skuIdSB.toString());
						            }
						            valuesSB.append("<BR/>");
						        }
						    }
						    if (valuesSB.length() > 0) {
						        Hashtable detailsHash2 = new Hashtable();
						        detailsHash2.put("DOMAIN_NAME", waadAccount);
						        detailsHash2.put("VALUE", valuesSB.toString());
						        // IAM_APP_ID is fixed at 3, which matches the only case that
						        // reaches this code.
						        detailsHash2.put("IAM_APP_ID", 3);
						        changedO365LicensesList.add(detailsHash2);
						    }
						}

					}
				}
				// Each kind has its own sub-category key, so fillHDDAuditObjs writes them as
				// separate objects.
				if(removedO365AccountsList.size() > 0){
					detailsList.put(DelegationUtil.HELP_DESK_USER_O365_ACCOUNT_ACTION, removedO365AccountsList);
				}
				if(removedGSuiteAccountsList.size() > 0){
					detailsList.put(DelegationUtil.HELP_DESK_USER_GSUITE_ACCOUNT_ACTION, removedGSuiteAccountsList);
				}
				if(changedO365DomainsList.size() > 0){
					detailsList.put(DelegationUtil.HELP_DESK_USER_O365_DOMAIN, changedO365DomainsList);
				}
				if(changedGSuiteDomainsList.size() > 0){
					detailsList.put(DelegationUtil.HELP_DESK_USER_GSUITE_DOMAIN, changedGSuiteDomainsList);
				}
				if(changedO365LicensesList.size() > 0){
					detailsList.put(DelegationUtil.HELP_DESK_USER_O365_LICENSES, changedO365LicensesList);
				}
				// The previous flag counts only accounts that were selected. If the overall OU
				// restriction changed, every current account with iamAppId 3 gets an enabled or
				// disabled entry.
				if(applyOURestriction != prevApplyOURestriction){
					//if apply ou restriction has been changed, then add all O365 accounts to the modify list
					ArrayList ouRestrictionList = new ArrayList();
					// This walks the submitted accounts, not the stored ones, so accounts added in
					// this change are included.
					waadAccounts = waadAccountsVsDetails.keys();
					while(waadAccounts.hasMoreElements()){
						String waadAccount = (String)waadAccounts.nextElement();
						Hashtable waadAccountDetails = (Hashtable)waadAccountsVsDetails.get(waadAccount);
						int iamAppId = (Integer)waadAccountDetails.get("iamAppId");
						if(iamAppId != 3){
							continue;
						}
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", waadAccount);
						detailsHash.put("VALUE", rb.getString(applyOURestriction ? "admp.ad_explorer.view_props.user.common.statmsg.enabled" : "admp.ad_explorer.view_props.user.common.statmsg.disabled" ));
						detailsHash.put("IAM_APP_ID", iamAppId);
						ouRestrictionList.add(detailsHash);

					}
					detailsList.put(DelegationUtil.HELP_DESK_USER_APPLY_OU_RESTRICTION, ouRestrictionList);
				}

			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * Compares the submitted file server selection with the stored one from
	 * HelpdeskUtil.getFileServersList, using the group or user table names. It gives at most one
	 * entry, under "-" and DelegationUtil.HELP_DESK_USER_FILE_SERVER_LIST. Added and removed
	 * server names are shown as escaped list text.
	 */
	private static Hashtable fillValuesForFileServerDetails(Long technicianId, Hashtable fileServerListHash, AdventNetResourceBundle rb,String objectClass){
		Hashtable detailsList = new Hashtable();
		ArrayList list = new ArrayList();
		Hashtable detailsHash = new Hashtable();
		String values = "";
		try{			
			if(fileServerListHash != null){
				Hashtable actualFileServerListHash = null;
				if(objectClass.equalsIgnoreCase("Group")){
					actualFileServerListHash = HelpdeskUtil.getFileServersList(technicianId, "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap", "GROUP_ID","Group", true);
				}else{
					actualFileServerListHash = HelpdeskUtil.getFileServersList(technicianId, "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "LOGIN_ID","User", true);
				}
				// Both flags are unboxed, so both tables must carry isAllSelected.
				Boolean isAllSelected = (Boolean)fileServerListHash.get("isAllSelected");
				Boolean actualAllSelection = (Boolean)actualFileServerListHash.get("isAllSelected");
				ArrayList <Properties> fileServerList = (ArrayList)fileServerListHash.get("fileServerList");
				ArrayList <Properties> dfsServerList = new ArrayList<Properties>();
				// DFS servers are optional in the submission and default to none.
				if(fileServerListHash.containsKey("dfsServerList")){
					dfsServerList = (ArrayList)fileServerListHash.get("dfsServerList");
				}

				ArrayList <Properties> actualFileServerList = (ArrayList)actualFileServerListHash.get("fileServerList");
				// A change from a partial selection to all file servers is logged as added "all".
				// All before and after logs nothing.
				if(isAllSelected && !actualAllSelection){
					// Added "all" is logged for a change from a partial selection to all file
					// servers.
					values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added")+" </B>"+rb.getString("admp.common.text.all");
				}else if(isAllSelected == true){
					//No need to do anything
				}else{
					ArrayList<String> addedList = new ArrayList<String>();
					ArrayList<String> removedList = new ArrayList<String>();
					// Without the all-selected flag, an empty list of file servers and DFS servers
					// is logged as all removed.
					if(fileServerList.size() == 0 && dfsServerList.size() == 0){
						values = "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed")+" </B>"+rb.getString("admp.common.text.all");
					}else{
						// A submitted file server counts as added when no stored non-DFS entry has
						// the same OBJECT_GUID.
						for(Properties fsProp : fileServerList){
							boolean isAlreadySelected = false;
							String fsObjectGuid =  (String)fsProp.get("OBJECT_GUID");
							for(Properties fsActualValueProp : actualFileServerList){
								// File servers and DFS servers are matched by OBJECT_GUID, each
								// only against stored entries of the same isdfs kind.
								if((Boolean)fsActualValueProp.get("isdfs")){
									continue;
								}
								String fsActualObjectGuId = (String)fsActualValueProp.get("OBJECT_GUID");
								if(fsActualObjectGuId.equals(fsObjectGuid)){
									isAlreadySelected = true;
									break;
								}
							}
							if(!isAlreadySelected){
								String fsName = (String)fsProp.get("NAME");
								addedList.add(fsName);
							}
						}

						for(Properties fsProp : dfsServerList){
							boolean isAlreadySelected = false;
							String fsObjectGuid =  (String)fsProp.get("OBJECT_GUID");
							for(Properties fsActualValueProp : actualFileServerList){
								if(!(Boolean)fsActualValueProp.get("isdfs")){
									continue;
								}
								String fsActualObjectGuId = (String)fsActualValueProp.get("OBJECT_GUID");
								if(fsActualObjectGuId.equals(fsObjectGuid)){
									isAlreadySelected = true;
									break;
								}
							}
							if(!isAlreadySelected){
								String fsName = (String)fsProp.get("NAME");
								addedList.add(fsName);
							}
						}

						// Each stored entry is checked against the submitted list of its own kind,
						// and one with no match counts as removed. For example, stored A and B
						// with submitted B and C give added [C] and removed [A].
						for(Properties aFsProp : actualFileServerList){
							if(!(Boolean)aFsProp.get("isdfs")){
								boolean isNotSelected = true;
								String afsObjectGuid =  (String)aFsProp.get("OBJECT_GUID");
								for(Properties fsValueProp : fileServerList){
									String fsObjectGuId = (String)fsValueProp.get("OBJECT_GUID");
									if(fsObjectGuId.equals(afsObjectGuid)){
										isNotSelected = false;
										break;
									}
								}
								if(isNotSelected){
									String fsName = (String)aFsProp.get("NAME");
									removedList.add(fsName);
								}
							}else{
								boolean isNotSelected = true;
								String afsObjectGuid =  (String)aFsProp.get("OBJECT_GUID");
								for(Properties fsValueProp : dfsServerList){
									String fsObjectGuId = (String)fsValueProp.get("OBJECT_GUID");
									if(fsObjectGuId.equals(afsObjectGuid)){
										isNotSelected = false;
										break;
									}
								}
								if(isNotSelected){
									String fsName = (String)aFsProp.get("NAME");
									removedList.add(fsName);
								}
							}
						}
						if(!addedList.isEmpty()){
							// ArrayList.toString gives text such as "[C, D]", which is escaped as
							// a whole. The removed text follows the added text with no separator.
							values = values + "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.added")+" </B>"+StrUtil.getHTMLEscaped(addedList.toString());
						}
						if(!removedList.isEmpty()){
							values = values + "<B> "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed")+" </B>"+StrUtil.getHTMLEscaped(removedList.toString());
						}						
					}
				}
				if(!values.equals("")){
					detailsHash.put("DOMAIN_NAME", "-");
					detailsHash.put("VALUE", values);
					list.add(detailsHash);
					detailsList.put(DelegationUtil.HELP_DESK_USER_FILE_SERVER_LIST, list);
				}				
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;	
	}

	/**
	 * Maps INCLUDE or EXCLUDE and the object class to a sub-category. Any other type gives 0.
	 */
	private static Long getSubCategoryForIncludeExclude(String type, String objectClass) {
		if(type.equalsIgnoreCase("INCLUDE")){
			// Any class other than "group", such as organizationalUnit, maps to the OU ids.
			if(objectClass.equalsIgnoreCase("group")){
				return DelegationUtil.HELP_DESK_USER_INCLUDE_GROUP_ID;
			}else{
				return DelegationUtil.HELP_DESK_USER_INCLUDE_OU_ID;
			}
		}else if(type.equalsIgnoreCase("EXCLUDE")){
			if(objectClass.equalsIgnoreCase("group")){
				return DelegationUtil.HELP_DESK_USER_EXCLUDE_GROUP_ID;
			}else{
				return DelegationUtil.HELP_DESK_USER_EXCLUDE_OU_ID;
			}
		}
		return 0L;
	}

	/**
	 * Reports the append-groups setting as yes or no in one entry under "-". On a modify, the
	 * changed-to label goes in front.
	 */
	private static Hashtable fillValuesForAppendIncludeExcludeGroupOU(
			Long technicianId, String newValue, String actionName,
			AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		ArrayList list = new ArrayList();
		try{
			Properties hdtConfigProps = new Properties();
			if(objectClass.equalsIgnoreCase("Group")){
				hdtConfigProps = ADMPGroupDelegationUtil.getAdmpGroupConfigProps(technicianId);
			}else{
				hdtConfigProps = HelpdeskUtil.getUserConfigProps(technicianId,true);
			}
			String oldValue = (String)hdtConfigProps.get("APPEND_GROUPS");
			// When modifying, a value is logged only if it differs from the stored APPEND_GROUPS.
			// Any other action logs it whenever one is given.
			if(newValue != null && (!actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.modified") || !oldValue.equalsIgnoreCase(newValue))){
				// Any value other than "true", ignoring case, is shown as no.
				if(newValue.equalsIgnoreCase("true")){
					newValue = rb.getString("admp.deleg.hdt_deleg.hdt_export.yes");
				}else{
					newValue = rb.getString("admp.deleg.hdt_deleg.hdt_export.no");
				}
				if(actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.modified")){
					newValue =  "<B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.changed_to")+"</B> "+newValue;
				}
				Hashtable detailsHash = new Hashtable();
				detailsHash.put("DOMAIN_NAME", "-");
				detailsHash.put("VALUE", newValue);
				list.add(detailsHash);
				detailsList.put(DelegationUtil.HELP_DESK_USER_APPEND_GROUPS_ID, list);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * Adds one entry per configured domain whose submitted setting is new or has changed, shown as
	 * yes or no. On a modify, the changed-to label goes in front.
	 */
	private static Hashtable fillValuesForAdminCredential(Long technicianId, Hashtable adminCredential, String[] configuredDomains, String actionName, AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		ArrayList list = new ArrayList();
		try{			
			Hashtable credential = new Hashtable();
			if(objectClass.equalsIgnoreCase("User")){
				credential = HelpdeskUtil.getDomainVsCredential(technicianId,true);
			}else if(objectClass.equalsIgnoreCase("Group")){
				credential = ADMPGroupDelegationUtil.getCredentialForGroup(technicianId);
			}
			for(String domainName : configuredDomains){
				// Domains with no submitted credential setting are skipped. When modifying, a
				// domain is logged only if its stored value is missing or different.
				if(adminCredential.get(domainName) == null){

				}else if(!actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.modified") || credential.get(domainName) == null || !((String)credential.get(domainName)).equalsIgnoreCase((String)adminCredential.get(domainName))){
					String str = "";
					// Any value other than "true", ignoring case, shows no.
					if(adminCredential.get(domainName).toString().equalsIgnoreCase("true")){
						str = rb.getString("admp.deleg.hdt_deleg.hdt_export.yes");
					}else{
						str = rb.getString("admp.deleg.hdt_deleg.hdt_export.no");
					}
					if(actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.modified")){
						str =  "<B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.changed_to")+"</B> "+str;
					}
					Hashtable detailsHash = new Hashtable();
					detailsHash.put("DOMAIN_NAME", domainName);
					detailsHash.put("VALUE", str);
					list.add(detailsHash);
					// The same list object is put again for each logged domain, so the table ends
					// with all of them under one key.
					detailsList.put(DelegationUtil.HELP_DESK_USER_ADMIN_CREDENTIAL_ID, list);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * Only users are checked, so a group's mail is never logged. The stored value is a
	 * comma-separated string. A missing one is treated as a single empty address, so an empty mail
	 * with no stored address logs nothing.
	 */
	private static Hashtable fillValuesForEmailAddress(Long technicianId, String mail, AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		ArrayList list = new ArrayList();
		try{
			String adminMail = "";
			if(objectClass.equalsIgnoreCase("User")){
				ArrayList<Long> loginId = new ArrayList<Long>();
				loginId.add(technicianId);
				Hashtable loginIdVsMailId = HelpdeskUtil.getEmailIdsOfTechniciansFromAaaUser(loginId);
				if(loginIdVsMailId != null){
					String[] adminid = loginIdVsMailId.get(technicianId) != null ? ((String)loginIdVsMailId.get(technicianId)).split(",") : new String[]{""};
					// The mail is logged only when it is not one of the comma-separated addresses
					// stored for this technician. An empty mail is logged as removed.
					if(mail != null && adminMail != null && !Arrays.asList(adminid).contains(mail)){
						mail = StrUtil.getHTMLEscaped(mail);
						mail = "<B>"+ (mail.length() == 0 ? rb.getString("admp.deleg.hdt_deleg.bulk_edit_tech.removed")+"</B>" : rb.getString("admp.deleg.hdt_deleg.hdd_reports.changed_to")+"</B> "+mail);
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", "-");
						detailsHash.put("VALUE", mail);
						list.add(detailsHash);
						detailsList.put(DelegationUtil.HELP_DESK_USER_EMAIL_ADDRESS_ID, list);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * The stored description passes through rb.getString before it is compared exactly with the
	 * submitted text.
	 */
	private static Hashtable fillValuesForDescription(Long technicianId, String description, AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		ArrayList list = new ArrayList();
		try{
			String adminDesc = "";
			if(objectClass.equalsIgnoreCase("User")){
				// For an objectClass other than User or Group, the stored text stays empty, so any
				// non-empty description is logged.
				adminDesc = rb.getString(HelpdeskUtil.getUserDescription(technicianId));
			}else if(objectClass.equalsIgnoreCase("Group")){
				adminDesc = rb.getString(ADMPGroupDelegationUtil.getADMPGroupDescription(technicianId));
			}
			// An empty new description is logged as removed. Any other change is logged as
			// "changed to" with the text HTML-escaped.
			if(description != null && !adminDesc.equals(description)){ 
				description = StrUtil.getHTMLEscaped(description);	
				description = "<B>"+ (description.length() == 0 ? rb.getString("admp.deleg.hdt_deleg.bulk_edit_tech.removed")+"</B>" : rb.getString("admp.deleg.hdt_deleg.hdd_reports.changed_to")+"</B> "+description);
				Hashtable detailsHash = new Hashtable();
				detailsHash.put("DOMAIN_NAME", "-");
				detailsHash.put("VALUE", description);
				list.add(detailsHash);
				detailsList.put(DelegationUtil.HELP_DESK_USER_DESCRIPTION_ID, list);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * For each template category in modulesLayoutDetailsJsonObj, compares the submitted layout
	 * selection and default layouts with the ones currently authorised, which are read through
	 * FcLayoutViewHandler. Results are stored under the help desk sub-category mapped by
	 * templateVsCategoryId. Each submitted category must be in that map, since a Hashtable key
	 * cannot be null. Any exception loses the categories that were not finished.
	 */
	private static Hashtable fillValuesForTemplates(Long technicianId, ArrayList<String> configuredDomainsList, HashMap modulesLayoutDetailsJsonObj, AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		try{
			Hashtable< Long, String> layoutIdVsDomainName = FcLayoutUtil.getLayoutIdVsDomainName();
			if(modulesLayoutDetailsJsonObj != null){
				Long moduleTemplateCategoryId;
				JSONObject templates, jsonObject;
				String newDefaultTemplates, oldDefaultLayoutIds;
				JSONArray layoutList, templateList;

				//Storing the helpdesk category ID instead of fc category ID
				Hashtable templateVsCategoryId = new Hashtable();
				templateVsCategoryId.put(FcExecuteActionConstants.userCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_USER_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.userModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_USER_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.contactCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_CONTACT_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.contactModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_CONTACT_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.computerCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_COMPUTER_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.computerModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_COMPUTER_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.groupCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_GROUP_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.groupModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_GROUP_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.ouCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_OU_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.ouModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_OU_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_DL_GROUP_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_RM_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_RM_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_EQ_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_EQ_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_SH_CREATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_SH_MODIFICATION_TEMPLATE_ID);
				templateVsCategoryId.put(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, DelegationUtil.HELP_DESK_USER_LK_CREATION_TEMPLATE_ID);

				for(Object key : modulesLayoutDetailsJsonObj.keySet()){
					// Keys are cast to Long, so the submitted map must use Long keys.
					moduleTemplateCategoryId = (Long)key; 

					templates = ((JSONObject)modulesLayoutDetailsJsonObj.get(moduleTemplateCategoryId));
					// defaultLayoutId is bracketed list text and is parsed further below.
					newDefaultTemplates = (String)templates.get("defaultLayoutId");

					Object isAllTempSelected = templates.get("isAllSelected");
					Boolean isAllTemplateSelected = true; 
					// The all-selected flag may arrive as a Boolean or as the text "true" or
					// "false".
					if(isAllTempSelected instanceof String){
						isAllTemplateSelected = Boolean.valueOf((String) isAllTempSelected);
					}else {
						isAllTemplateSelected = (Boolean) isAllTempSelected;
					}

					// For "Group", the authorised layouts are read for the configured domains. For
					// "User", they are read by the technician id alone.
					jsonObject = new JSONObject();
					if(objectClass.equalsIgnoreCase("User")){
						jsonObject = FcLayoutViewHandler.getAuthorizedLayouts(technicianId, moduleTemplateCategoryId, rb, false,true);
					}else if(objectClass.equalsIgnoreCase("Group")){
						jsonObject = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(technicianId, moduleTemplateCategoryId, rb, false,StrUtil.getStringArray(configuredDomainsList));
					}
					oldDefaultLayoutIds = (String)jsonObject.get("defaultLayoutId");

					Boolean isAllSelected = (Boolean)jsonObject.get("isAllSelected");
					// A change from some templates to all templates is recorded as all selected.
					// All templates both before and after records nothing.
					if(isAllTemplateSelected && !isAllSelected){
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains"));
						detailsHash.put("VALUE", rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_selected"));
						ArrayList list = new ArrayList();
						list.add(detailsHash);
						detailsList.put((Long) templateVsCategoryId.get(moduleTemplateCategoryId), list);
					}else if(isAllTemplateSelected && isAllSelected){
					}else {
						// Reached when the submission is a partial selection. The submitted and
						// authorised lists are then compared as layout id strings.
						layoutList = (JSONArray)jsonObject.get("layoutList");
						templateList = (JSONArray)templates.get("layoutList");

						// If no templates are chosen now but some were authorised before, the
						// change is recorded as all removed.
						if(templateList.length() < 1 && layoutList.length() >= 1){
							Hashtable detailsHash = new Hashtable();
							detailsHash.put("DOMAIN_NAME", rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains"));
							detailsHash.put("VALUE", rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_removed"));
							ArrayList list = new ArrayList();
							list.add(detailsHash);
							detailsList.put((Long) templateVsCategoryId.get(moduleTemplateCategoryId), list);
						}else{

							ArrayList<String> newLayoutList = new ArrayList<String>();
							ArrayList<String> oldLayoutList = new ArrayList<String>();
							Object layoutID;
							JSONObject jsonObj;
							for(int i = 0; i < templateList.length(); i++){
								jsonObj = (JSONObject)templateList.get(i);
								layoutID = jsonObj.get("layoutId");
								// Both sides use toString, so numeric and string ids compare in
								// the same form.
								newLayoutList.add(layoutID.toString());
							}
							for(int i = 0; i < layoutList.length(); i++){
								jsonObj = (JSONObject)layoutList.get(i);
								oldLayoutList.add(jsonObj.get("layoutId").toString());
							}

							compareOldVsNewValues(configuredDomainsList, oldLayoutList, newLayoutList, (Long)templateVsCategoryId.get(moduleTemplateCategoryId),detailsList, rb, true);
						}						
					}
					// defaultDomainList collects the domains that got a new default in this
					// category. null is used as a marker, as described below.
					ArrayList <String> defaultDomainList;
					ArrayList newDefaultTemplatesList = new ArrayList();
					defaultDomainList = new ArrayList();
					String[] newDefaultTemplatesArray;
					// Default layout ids arrive as bracketed list text, for example "[12, 15]",
					// which becomes the list "12" and "15". "[]" or an empty string means none.
					if(!newDefaultTemplates.equals("[]") && !newDefaultTemplates.equals("")){
						newDefaultTemplatesArray = newDefaultTemplates.substring(1, newDefaultTemplates.length()-1).replaceAll("\\s","").split(",");
						newDefaultTemplatesList = new ArrayList<String>(Arrays.asList(newDefaultTemplatesArray));
					}
					// Text from the old default ids is parsed the same way. "[]" would give the
					// single element "", so it is replaced by an empty list.
					String[] oldDefaultLayoutIdsArray = oldDefaultLayoutIds.substring(1, oldDefaultLayoutIds.length()-1).replaceAll("\\s","").split(",");
					ArrayList oldDefaultLayoutIdsList = new ArrayList<String>(Arrays.asList(oldDefaultLayoutIdsArray));
					if(oldDefaultLayoutIds.equals("[]")){
						oldDefaultLayoutIdsList = new ArrayList();
					}

					for(int k = 0; k < newDefaultTemplatesList.size(); k++){
						String defaultLayoutName = "";
						String defaultDomainName = "";
						// Only new defaults that were not defaults before are reported.
						if(!oldDefaultLayoutIdsList.contains(newDefaultTemplatesList.get(k))){
							String defaultTemplate = (String) newDefaultTemplatesList.get(k);
							// The layout name is HTML-encoded with ADMPEncoder, and the line ends
							// with a break, so it can go in front of other text for the same
							// domain.
							defaultLayoutName = "<B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.default_template")+" "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.changed_to")+" </B>"+ (ADMPEncoder.encodeHTML(FcLayoutViewHandler.getLayoutName(Long.valueOf(Long.parseLong(defaultTemplate)), rb)))+"<BR/>";
							defaultDomainName = layoutIdVsDomainName.get(Long.parseLong(defaultTemplate.toString()));
							if(defaultDomainName == null){
								// A new default with no domain clears defaultDomainList. That
								// stops the removal pass below from running for this category.
								defaultDomainList = null;
								defaultDomainName = rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains");
							}else {
								if(defaultDomainList != null){
									defaultDomainList.add(defaultDomainName);
								}
							}
						}
						if(!defaultLayoutName.equals("")){
							if(detailsList.get((Long) templateVsCategoryId.get(moduleTemplateCategoryId)) != null){									
								ArrayList list = (ArrayList)detailsList.get((Long) templateVsCategoryId.get(moduleTemplateCategoryId));
								boolean isDefaultTemplateChange = false;
								// Puts the default-template line in front of the entry for the
								// same domain. When no entry for that domain exists, a new one is
								// appended.
								for(int i=0 ; i<list.size() ; i++){
									Hashtable detailsHash = (Hashtable) list.get(i);
									if(((String)detailsHash.get("DOMAIN_NAME")).equals(defaultDomainName)){
										String value = (String) detailsHash.get("VALUE");
										value = defaultLayoutName + value;
										detailsHash.put("VALUE", value);
										isDefaultTemplateChange = false;
										break;
									}
									isDefaultTemplateChange = true;
								}
								if(isDefaultTemplateChange){
									Hashtable detailsHash = new Hashtable();
									detailsHash.put("DOMAIN_NAME", defaultDomainName);
									detailsHash.put("VALUE", defaultLayoutName);
									list.add(detailsHash);
									detailsList.put((Long) templateVsCategoryId.get(moduleTemplateCategoryId), list);
								}
							}else{
								Hashtable detailsHash = new Hashtable();
								detailsHash.put("DOMAIN_NAME", defaultDomainName);
								detailsHash.put("VALUE", defaultLayoutName);
								ArrayList list = new ArrayList();
								list.add(detailsHash);
								detailsList.put((Long) templateVsCategoryId.get(moduleTemplateCategoryId), list);
							}
						} 
					}
					// This pass is skipped entirely when some new default had no domain.
					if(defaultDomainList != null){
						for(int j = 0; j < oldDefaultLayoutIdsList.size(); j++){
							String defaultLayoutName = "";
							String defaultDomainName = "";
							// Only old defaults that are no longer among the new ones are
							// considered for removal.
							if(!newDefaultTemplatesList.contains(oldDefaultLayoutIdsList.get(j))){	
								String defaultLayoutId = oldDefaultLayoutIdsList.get(j).toString();

								String domainNameForLayout = layoutIdVsDomainName.get(Long.parseLong(defaultLayoutId));
								// An old default is reported as removed only when it has no
								// domain, or when its domain got no new default in this change.
								if(domainNameForLayout == null || domainNameForLayout.equals("") || !defaultDomainList.contains(domainNameForLayout)){
									defaultLayoutName = "<B>"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.default_template")+" "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.removed")+" </B>"+ (ADMPEncoder.encodeHTML(FcLayoutViewHandler.getLayoutName(Long.valueOf(Long.parseLong(defaultLayoutId)), rb)))+"<BR/>";
									if(domainNameForLayout != null){
										defaultDomainName = domainNameForLayout;
									}else {
										defaultDomainName = rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains");
									}
								}
								if(!defaultLayoutName.equals("")){
									if(detailsList.get((Long) templateVsCategoryId.get(moduleTemplateCategoryId)) != null){									
										ArrayList list = (ArrayList)detailsList.get((Long) templateVsCategoryId.get(moduleTemplateCategoryId));
										boolean isDefaultTemplateChange = false;
										for(int i=0 ; i<list.size() ; i++){
											Hashtable detailsHash = (Hashtable) list.get(i);
											if(((String)detailsHash.get("DOMAIN_NAME")).equals(defaultDomainName)){
												String value = (String) detailsHash.get("VALUE");
												value = defaultLayoutName + value;
												detailsHash.put("VALUE", value);
												isDefaultTemplateChange = false;
												break;
											}
											isDefaultTemplateChange = true;
										}
										if(isDefaultTemplateChange){
											Hashtable detailsHash = new Hashtable();
											detailsHash.put("DOMAIN_NAME", defaultDomainName);
											detailsHash.put("VALUE", defaultLayoutName);
											list.add(detailsHash);
											detailsList.put((Long) templateVsCategoryId.get(moduleTemplateCategoryId), list);
										}
									}else{
										Hashtable detailsHash = new Hashtable();
										detailsHash.put("DOMAIN_NAME", defaultDomainName);
										detailsHash.put("VALUE", defaultLayoutName);
										ArrayList list = new ArrayList();
										list.add(detailsHash);
										detailsList.put((Long) templateVsCategoryId.get(moduleTemplateCategoryId), list);
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * For any action other than modified, every submitted OU is listed per domain. A modify
	 * compares them with the stored OU lists of the user or group.
	 */
	private static Hashtable fillValuesForOUs(Long technicianId, ArrayList<String> configuredDomainsList, Hashtable domainVsOUList, String actionName, AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		try{
			if(!actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.modified")){
				fillValuesForCreation(configuredDomainsList, DelegationUtil.HELP_DESK_TECHNICIAN_OU_ID, domainVsOUList, detailsList, rb);
			}else{
				Enumeration keys = domainVsOUList.keys();
				Hashtable newDomainVsOUList = new Hashtable();
				while(keys.hasMoreElements()){
					String key = (String)keys.nextElement();
					// New OU keys are normalised through DomainUtil.getDomainName, so they match
					// the domain names used by the stored lists.
					String domain = DomainUtil.getDomainName(key);
					newDomainVsOUList.put(domain, domainVsOUList.get(key));
				}
				Hashtable oldDomainVsOUList = new Hashtable();
				if(objectClass.equalsIgnoreCase("User")){
					oldDomainVsOUList = HelpdeskUtil.getOUList(technicianId,true);
				}else if(objectClass.equalsIgnoreCase("Group")){
					ArrayList groupIdList = new ArrayList();
					groupIdList.add(technicianId);
					// Group OUs are read through a one-element id list.
					oldDomainVsOUList = ADMPGroupDelegationUtil.getOUFromDelegatedGroups(groupIdList);
				}
				compareOldVsNewValues(configuredDomainsList, DelegationUtil.HELP_DESK_TECHNICIAN_OU_ID, oldDomainVsOUList, newDomainVsOUList, detailsList, rb);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * For any action other than modified, every submitted role is listed per domain. A modify
	 * first reports dropped domains and then compares roles domain by domain.
	 */
	private static Hashtable fillValuesForRoles(Long technicianId, ArrayList<String> configuredDomainsList, ArrayList<String> oldDomainList, Hashtable domainVsRoleId, String actionName, AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		try{
			if(!actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.modified")){
				fillValuesForCreation(configuredDomainsList, DelegationUtil.HELP_DESK_TECHNICIAN_ROLE_ID, domainVsRoleId, detailsList, rb);
			}else{
				ArrayList list = new ArrayList();
				// Domains the object had before but that are no longer configured are logged as
				// denied access, before the roles are compared.
				for(String oldDomain : oldDomainList){
					if(!configuredDomainsList.contains(oldDomain)){
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", oldDomain);
						detailsHash.put("VALUE", "admp.deleg.hdt_deleg.hdd_reports.deny_domain_access");
						list.add(detailsHash);
					}
				}
				if(list.size() > 0){
					detailsList.put(DelegationUtil.HELP_DESK_TECHNICIAN_DOMAIN_ACTION, list);
				}
				Hashtable oldDomainVsRoleId = new Hashtable();
				// Stored roles are read only for domains the object had before. A newly configured
				// domain has no stored entry, so all its roles are listed as added.
				for(String domain : oldDomainList){
					ArrayList roleList = new ArrayList();
					if(objectClass.equalsIgnoreCase("User")){
						// For users, the returned roles are copied into a new list. For groups,
						// the returned list is used directly.
						roleList.addAll(HelpdeskUtil.getRoleList(domain, technicianId,true));
					}else if(objectClass.equalsIgnoreCase("Group")){
						roleList = ADMPGroupDelegationUtil.getRolesListForADMPGroup(technicianId, domain);
					}
					oldDomainVsRoleId.put(domain, roleList);
				}
				compareOldVsNewValues(configuredDomainsList, DelegationUtil.HELP_DESK_TECHNICIAN_ROLE_ID, oldDomainVsRoleId, domainVsRoleId, detailsList, rb);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}
	/**
	 * The OU-based counterpart of fillValuesForRoles. The roles, OU lists and exclude-child flags
	 * of each domain are combined into rows by getOURoleSet and then compared row by row, or
	 * listed in full on a create.
	 */
	private static Hashtable fillValuesForOuVsRolesVsExclChild(Long technicianId, ArrayList<String> configuredDomainsList, ArrayList<String> oldDomainList, Hashtable domainVsRoleId, Hashtable domainVsOUList,Hashtable domainVsExclChild, String actionName, AdventNetResourceBundle rb,String objectClass) {
		Hashtable detailsList = new Hashtable();
		try{
			if(!actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.hdd_reports.modified")){
				Hashtable domainVsValues = getOURoleSet(configuredDomainsList, domainVsRoleId,domainVsOUList, domainVsExclChild);
				fillOURoleValuesForCreation(configuredDomainsList, DelegationUtil.HELP_DESK_OU_BASED_DELEGATION_ID, domainVsValues, detailsList, rb);
			}else{
				ArrayList list = new ArrayList();
				for(String oldDomain : oldDomainList){
					if(!configuredDomainsList.contains(oldDomain)){
						Hashtable detailsHash = new Hashtable();
						detailsHash.put("DOMAIN_NAME", oldDomain);
						detailsHash.put("VALUE", "admp.deleg.hdt_deleg.hdd_reports.deny_domain_access");
						list.add(detailsHash);
					}
				}
				if(list.size() > 0){
					detailsList.put(DelegationUtil.HELP_DESK_TECHNICIAN_DOMAIN_ACTION, list);
				}
				Hashtable oldDomainVsRoleId = new Hashtable();
				for(String domain : oldDomainList){
					ArrayList roleList = new ArrayList();
					if(objectClass.equalsIgnoreCase("User")){
						roleList = HelpdeskUtil.getOURoleList(domain, technicianId,true);
					}else if(objectClass.equalsIgnoreCase("Group")){
						roleList = ADMPGroupDelegationUtil.getRolesListSetforADMPGroup(technicianId, domain);
					}					
					oldDomainVsRoleId.put(domain, roleList);
				}
				Enumeration keys = domainVsOUList.keys();
				Hashtable newDomainVsOUList = new Hashtable();
				while(keys.hasMoreElements()){
					String key = (String)keys.nextElement();
					// OU keys are normalised through DomainUtil.getDomainName so they match the
					// stored domain names.
					String domain = DomainUtil.getDomainName(key);
					newDomainVsOUList.put(domain, domainVsOUList.get(key));
				}
				Hashtable oldDomainVsOUList = new Hashtable();
				if(objectClass.equalsIgnoreCase("User")){
					oldDomainVsOUList = HelpdeskUtil.getOUListSet(technicianId,true);

				}else if(objectClass.equalsIgnoreCase("Group")){
					oldDomainVsOUList = ADMPGroupDelegationUtil.getOUSetFromDelegatedGroups(technicianId);
				}
				keys = domainVsExclChild.keys();
				Hashtable newDomainVsExclChild = new Hashtable();
				while(keys.hasMoreElements()){
					String key = (String)keys.nextElement();
					newDomainVsExclChild.put(key, domainVsExclChild.get(key));
				}

				Hashtable oldDomainVsExclChild = new Hashtable();
				if(objectClass.equalsIgnoreCase("User")){
					oldDomainVsExclChild = HelpdeskUtil.getdomainVsExcludeChildOU(technicianId,true);

				}else if(objectClass.equalsIgnoreCase("Group")){
					ArrayList groupIdList = new ArrayList();
					groupIdList.add(technicianId);
					oldDomainVsExclChild = ADMPGroupDelegationUtil.getExclChildFromDelegatedGroups(groupIdList);
				}

				// Old and new assignments are turned into the same row structure so
				// compareAllOldVsNewValues can compare them row by row.
				Hashtable oldDomainVsValueList =  getOURoleSet(oldDomainList, oldDomainVsRoleId,oldDomainVsOUList,oldDomainVsExclChild );
				Hashtable newDomainVsValueList = getOURoleSet(configuredDomainsList, domainVsRoleId,newDomainVsOUList,domainVsExclChild );
				// Dropped domains were already reported above, so this comparison walks only the
				// configured domains.
				compareAllOldVsNewValues(configuredDomainsList, DelegationUtil.HELP_DESK_OU_BASED_DELEGATION_ID, oldDomainVsValueList, newDomainVsValueList, detailsList, rb);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return detailsList;
	}

	/**
	 * Turns the per-domain role, OU and exclude-child lists into one list of row tables per
	 * domain, each with role_set, ou_set and exclChild_set. A domain whose lists are missing ends
	 * the whole build at that domain, because the catch is outside the loop. Domains finished
	 * before it stay in the result.
	 */
	public static Hashtable getOURoleSet(ArrayList<String> domainList , Hashtable domainVsRoleId, Hashtable domainVsOUList, Hashtable domainVsExclChild){
		Hashtable domainVsValues = new Hashtable();
		try{
			for(String domain : domainList){
				ArrayList rowRoleList = (ArrayList)domainVsRoleId.get(domain);
				ArrayList rowOUList = (ArrayList)domainVsOUList.get(domain);
				ArrayList rowExclChildList = (ArrayList)domainVsExclChild.get(domain);

				ArrayList newRowList = new ArrayList();
				// Each index builds one row. For example, two roles and one OU list give row 0
				// with that OU list and row 1 with "All OUs".
				for(int i = 0; i < rowRoleList.size(); i++){
					Hashtable rowSet = new Hashtable();
					// If a row has no OU list, or its list is empty, it is recorded as "All OUs".
					// The empty list passed in is changed in place.
					if(rowOUList == null || rowOUList.size() <= i){
						ArrayList list = new ArrayList();
						list.add("All OUs");
						rowSet.put("ou_set", list);
					} else{
						ArrayList list = (ArrayList)rowOUList.get(i);
						if(list.size() == 0){
							list.add("All OUs");
						}
						rowSet.put("ou_set", list);
						}
					ArrayList<Long> roleList = new ArrayList<Long>();

					// Roles come in two shapes. Either a list that holds one inner list with one
					// role per row, as built by fillOUBasedHDTAuditDetails, or a flat list with
					// one role per row. The row count is always rowRoleList.size().
					if(rowRoleList.get(0) instanceof ArrayList)
					{
						ArrayList rowArray = (ArrayList)rowRoleList.get(0);
						roleList.add((Long)rowArray.get(i));	
					}
					else
					{
						roleList.add((Long)rowRoleList.get(i));

					}
					rowSet.put("role_set", roleList);
					// Rows with no matching exclude-child entry default to false. rowExclChildList
					// must not be null for any domain in domainList.
					if(rowExclChildList.isEmpty() || rowExclChildList.size() <= i){
						rowSet.put("exclChild_set", false);						
					}else{
						rowSet.put("exclChild_set", rowExclChildList.get(i));
					}
					newRowList.add(rowSet);					
				}
				// A domain with an empty role list gets an empty row list.
				domainVsValues.put(domain, newRowList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return domainVsValues;
	}

	/**
	 * objectClass defaults to "User".
	 */
	public static void fillHDRolesAuditDetails(Long sessionLoginId, Long categoryId, String roleName, String actionName, AdventNetResourceBundle rb) {
		fillHDRolesAuditDetails(sessionLoginId, categoryId, roleName, actionName, rb, "User");
	}
	/**
	 * Unlike the other fillHD methods, this one saves its own DataObject. A role audit has only
	 * the header, with roleName as the object name.
	 */
	public static void fillHDRolesAuditDetails(Long sessionLoginId, Long categoryId, String roleName, String actionName, AdventNetResourceBundle rb,String objectClass) {
		ArrayList detailsList = new ArrayList();
		try{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			String technicianName = rb.getString(WorkFlowUtil.getFullName(sessionLoginId));
			// Role audits write only the header row. There is no object login id.
			HDTAuditUtil.fillHDDAuditDetails(dataObj, technicianName, categoryId, roleName, actionName, objectClass,sessionLoginId, null);
			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds one ADSMHDDAuditDetails row to dataObj and returns its generated AUDIT_ID, or 0 if
	 * anything fails. Nothing is saved here.
	 */
	public static Long fillHDDAuditDetails(DataObject dataObj, String technicianName, Long categoryId, String objectName, String actionName,String objectClass, Long technicianLoginId, Long objectLoginId){
		Long auditId = 0L;
		try{
			Row row = new Row("ADSMHDDAuditDetails");
			row.set("AUDIT_TIME", System.currentTimeMillis());
			row.set("TECHNICIAN_NAME", technicianName);
			// Group audits always use category 3, whatever category is passed.
			if(objectClass != null && objectClass.equalsIgnoreCase("Group")){
				row.set("CATEGORY_ID", 3);
			}else{
				row.set("CATEGORY_ID", categoryId);	
			}
			row.set("OBJECT_NAME", objectName);
			row.set("ACTION_NAME", actionName);		
			row.set("TECHNICIAN_LOGIN_ID",technicianLoginId);
			row.set("OBJECT_LOGIN_ID",objectLoginId);
			dataObj.addRow(row);
			// AUDIT_ID can be read only after the generated values are filled, and
			// fillHDDAuditObjs needs it for the object rows.
			DataAccess.fillGeneratedValues(dataObj);
			auditId = (Long)row.get("AUDIT_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return auditId;
	}
	/**
	 * Writes one ADSMHDDAuditObjs row per sub-category in detailsList, then one row in the
	 * category's own table for each detail hash under it. Rows are only added to dataObj, and the
	 * caller saves them.
	 */
	public static void fillHDDAuditObjs(DataObject dataObj, Hashtable detailsList, Long auditId, Long categoryId){
		Long objectId = 0L;

		//Finds the table name according to categoryID
		String tableName = getTableForCategory(categoryId);
		//Sorting the keys to avoid random insertion into DB
		ArrayList<Long> list = Collections.list(detailsList.keys());
		// Sorting needs every key to be a Long. For example, sub-category 3 is written before 12.
		Collections.sort(list);
		try{			
			// A failure at any sub-category stops the rest, but rows added before it stay in
			// dataObj.
			for(Long subCategoryId : list){
				//Table ADSMHDDAuditObjs
				Row r = new Row("ADSMHDDAuditObjs");
				r.set("AUDIT_ID", auditId);
				r.set("SUB_CATEGORY_ID", subCategoryId);
				dataObj.addRow(r);
				// Generated values must be filled before OBJECT_ID is read. Each child row in the
				// category table points back to this id.
				DataAccess.fillGeneratedValues(dataObj);
				objectId = (Long)r.get("OBJECT_ID");
				//Rows of the category's own detail table
				ArrayList details = (ArrayList)detailsList.get(subCategoryId);
				for(int i = 0; i < details.size(); i++){
					Hashtable detailsHash = (Hashtable)details.get(i);
					// Every key in a details hash becomes a column of the category table, such as
					// DOMAIN_NAME, VALUE or IAM_APP_ID. Any key added upstream must exist as a
					// column there.
					Enumeration keys = detailsHash.keys();
					Row r1 = new Row(tableName);
					r1.set("OBJECT_ID", objectId);
					while(keys.hasMoreElements()){
						String key = (String)keys.nextElement();
						r1.set(key, detailsHash.get(key));
					}
					dataObj.addRow(r1);
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads TABLE_NAME from the ADSMHDDCategory row for categoryId. An unknown category, or a
	 * failed read, gives an empty string.
	 */
	public static String getTableForCategory(Long categoryId){
		String tableName = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMHDDCategory","CATEGORY_ID") , categoryId ,0 );
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMHDDCategory", crit);
			if(!dataObj.isEmpty()){
				Row row = (Row)dataObj.getFirstRow("ADSMHDDCategory");
				tableName = (String)row.get("TABLE_NAME");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tableName;
	}

	/**
	 * Runs a direct query that joins ADSMAuditDetails to ADSMAuditObjs on AUDIT_ID and keeps five
	 * header columns. AUDIT_ID and REPORT_ID are read as int, and LOGIN_ID and REQUEST_ID as long.
	 * With no matching object, the Properties stay empty.
	 */
	public static Properties getAuditDetailsFromObjectId(Long objectId){
		Properties auditDetails = new Properties();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table
					.getTable("ADSMAuditDetails"));
			Join join = new Join(Table.getTable("ADSMAuditDetails"), Table
					.getTable("ADSMAuditObjs"), new String[] { "AUDIT_ID" },
					new String[] { "AUDIT_ID" }, 2);
			Criteria cri = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, 0);
			sq.setCriteria(cri);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("ADSMAuditDetails", "*"));
			sq.addSelectColumn(Column.getColumn("ADSMAuditObjs", "*"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			// The connection comes straight from RelationalAPI, so the finally block below closes
			// it together with the data set.
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			// If more than one row matched, the last row's values win.
			while (dataSet.next()) {
				auditDetails.put("AUDIT_ID", dataSet.getInt("AUDIT_ID"));
				auditDetails.put("TECHNICIAN_NAME", dataSet.getString("TECHNICIAN_NAME"));
				auditDetails.put("REPORT_ID",dataSet.getInt("REPORT_ID"));
				auditDetails.put("LOGIN_ID",dataSet.getLong("LOGIN_ID"));
				auditDetails.put("REQUEST_ID",dataSet.getLong("REQUEST_ID"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The data set and connection are always closed, even when the query fails.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return auditDetails;

	}

	/**
	 * Reads OBJECT_NAME from a stored ADSMAuditObjs row, or returns an empty string when the read
	 * fails. Names stored for the "fsm" audit type come back with the :BACKSLASH: marker, because
	 * nothing here reverses it.
	 */
	public static String getObjectName(Long objId)
	{
		String objectName = "";
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditObjs", crit);
			Row r = (Row)dataObj.getFirstRow("ADSMAuditObjs");
			objectName = (String)r.get("OBJECT_NAME");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objectName;
	}
	/**
	 * Reads one stored object together with its header and returns only the header's columns, each
	 * as its toString text.
	 */
	public static HashMap getAuditDetails(Long objectId){
		HashMap auditDetails = new HashMap();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditObjs"));
			// Joins the audit details so their columns can be read, and leaves out null, empty and
			// "-" values.
			sq.addSelectColumn(Column.getColumn(null,"*"));
			sq.addJoin(new Join("ADSMAuditObjs","ADSMAuditDetails",new String[] { "AUDIT_ID" },new String[] { "AUDIT_ID" }, 1));
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, 0);
			sq.setCriteria(crit);
			DataObject datobject = CommonUtil.getPersistence().get(sq);
			Row r = (Row)datobject.getFirstRow("ADSMAuditDetails");
			List columnNames = r.getColumns();
			for(int count=0;count<columnNames.size();count++){
				String colName = (String)columnNames.get(count);
				Object colValue = r.get(colName);
				if(colValue!=null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())){
					auditDetails.put(colName,colValue.toString());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return auditDetails;
	}
	/**
	 * Filters the same way as the overload above, but on a DataObject the caller already holds,
	 * and it merges in the columns of the first ADSMAuditObjs row. Object columns are put after
	 * header columns, so a shared column other than AUDIT_ID, such as AUDIT_TIME, takes the
	 * object's value.
	 */
	public static HashMap getAuditDetails(DataObject datobject){
		HashMap auditDetails = new HashMap();
		try{
			Row r = datobject.getFirstRow("ADSMAuditDetails");
			Row r2 = datobject.getFirstRow("ADSMAuditObjs");
			List columnNames = r.getColumns();
			for(int count=0;count<columnNames.size();count++){
				String colName = (String)columnNames.get(count);
				Object colValue = r.get(colName);
				if(colValue!=null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())){
					auditDetails.put(colName,colValue.toString());
				}
			}
			columnNames = r2.getColumns();
			for(int count=0;count<columnNames.size();count++){
				String colName = (String)columnNames.get(count);
				// AUDIT_ID from the objects row is skipped, so the value from the details row is
				// kept.
				if(!colName.equals("AUDIT_ID")){
					Object colValue = r2.get(colName);
					if(colValue!=null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())){
						auditDetails.put(colName,colValue.toString());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return auditDetails;
	}
	/**
	 * Returns the object's columns as strings, plus REPORT_ID from the joined header kept in its
	 * original type. A failure returns whatever was collected so far, with nothing printed.
	 */
	public static HashMap getAuditObjDetails(Long objectId){
		HashMap auditDetails = new HashMap();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("ADSMAuditObjs"));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, 0);
			sq.setCriteria(crit);
			sq.addJoin(new Join("ADSMAuditObjs","ADSMAuditDetails",new String[] { "AUDIT_ID" },new String[] { "AUDIT_ID" }, 1));
			DataObject datobject = CommonUtil.getPersistence().get(sq);
			Row r = (Row)datobject.getFirstRow("ADSMAuditObjs");
			List columnNames = r.getColumns();
			for(int count=0;count<columnNames.size();count++){
				String colName = (String)columnNames.get(count);
				Object colValue = r.get(colName);
				if(colValue!=null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())){
					auditDetails.put(colName,colValue.toString());
				}
			}
			r = datobject.getFirstRow("ADSMAuditDetails");
			Object reportId = r.get("REPORT_ID");
			// REPORT_ID is put even when it is null or "-", unlike the filtered columns above.
			auditDetails.put("REPORT_ID", reportId);
		}catch(Exception e){

		}
		return auditDetails;
	}
	/**
	 * Lists the ARCHIVE_TIME of each row in the mounted archive DataObject from MetaTableHandler,
	 * as the text of the long value. No mounted archive gives an empty list, and a failure gives
	 * the times read so far.
	 */
	public static ArrayList<String> getAuditArchiveTimeDetails(){
		ArrayList<String> archiveTimeList = new ArrayList<String>();
		try{
			DataObject dataObject = MetaTableHandler.getMountedArchiveDO();
			if(dataObject != null && !dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMAuditArchive");
				while(it.hasNext()){
					Row row = (Row) it.next();
					Long archiveTime = (Long) row.get("ARCHIVE_TIME");
					archiveTimeList.add(archiveTime.toString());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return archiveTimeList;
	}
}
