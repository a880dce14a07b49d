/*
 * Supports orchestration templates (chains of action blocks run by the workflow engine) across
 * their lifecycle, using static helpers over the shared persistence layer. The executeTemplate
 * overloads gather object details, macro parser, audit data and configured inputs into one input
 * map per block, start the workflow and return its execution id. The audit overload also appends
 * an orchestration audit row to the caller's DataObject, which the caller must persist. Other
 * helpers turn execution and audit rows into UI JSON or report data sources, find where a template
 * is used, schedule delayed execution and validate custom script paths. Most methods catch
 * exceptions, print the stack trace and return an empty or default value, so callers cannot tell a
 * failure from an empty result.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.internal.TimeMap;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ads.fw.incident.imworkflow.IMDBlock;
import com.calvodex.ads.fw.incident.imworkflow.IMDLink;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import com.calvodex.ads.fw.incident.imworkflow.IMExecutionHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.data.JRMapArrayDataSource;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrchestrationUtil {
	/**
	 * Written only by updateUnfinishedOrchestrationStatus, once before its bulk update and once
	 * after it.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	/**
	 * Shared static table from execution status code to resource key, filled once by the static
	 * block below. Keys are Integer, so a lookup must pass an Integer or an autoboxed int; a Long
	 * such as 2L finds nothing and yields null. getTemplateExecutionAudit, getExecutionHistory,
	 * getExecutionHistoryStatus and the String overload of getTemplateStatus read it, while
	 * getIMExecutionAudit uses the table held by IMUtil.
	 */
	public static Hashtable execStatusVsReadableForm = new Hashtable();
	
	static{
		// Codes 1 and 6 are the pair that updateUnfinishedOrchestrationStatus rewrites. Code 3 is
		// the status getExecutionHistory gives to entries whose id is not numeric.
		execStatusVsReadableForm.put(0, "ads.incident_workflow.exec_status.unknown");
		execStatusVsReadableForm.put(1, "ads.incident_workflow.exec_status.executing");
		execStatusVsReadableForm.put(2, "ads.incident_workflow.success");
		execStatusVsReadableForm.put(3, "ads.incident_workflow.failed");
		execStatusVsReadableForm.put(4, "ads.incident_workflow.exec_status.completed_unknown");
		execStatusVsReadableForm.put(5, "ads.incident_workflow.exec_status.completed_errors_occured");
		execStatusVsReadableForm.put(6, "ads.incident_workflow.exec_status.interrupted");
		execStatusVsReadableForm.put(7, "ads.incident_workflow.exec_status.scheduled");
	}

	
	/**
	 * Get DB column and value mapping for given object class
	 * 
	 * @param objectClass
	 * @param columnName
	 * @param columnValue
	 * @param domainName
	 * @return
	 */
	public static HashMap getObjectDetails(ObjectClass objectClass, String columnName, String columnValue, String domainName) {
		// Returns a flat map of column name to string value, merged across the object's base table
		// and its joined child tables. The map is empty when nothing matches, and it may be only
		// partly filled when an exception is swallowed midway.
		HashMap props = new HashMap();
		try {
			// baseTable
			String tableName = objectClass.getBaseTable();
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(null, "*"));

			// get all tables referenced with foreign key
			ArrayList additionalTableList = new ArrayList();
			// With the O365Users base table, no child or multi-value tables are collected. The
			// domain filter further down is also skipped for it, so such objects are matched on
			// the given column value alone.
			if (!tableName.equals("O365Users")) {
				additionalTableList.addAll(objectClass.getChildTables());
				additionalTableList.addAll(objectClass.getMultiValueTables());
			}

			// construct join criteria
			for (int i = 0; i < additionalTableList.size(); i++) {
				// Only collected table names that start with "ADSM" are joined, on UNIQUE_ID. Any
				// other child table the object class lists is gathered but never joined.
				if (((String) additionalTableList.get(i)).startsWith("ADSM")) { // Only derived table added bcoz delegated o365 user table has only parent table
					sq.addJoin(new Join(tableName, (String) additionalTableList.get(i), new String[] { "UNIQUE_ID" },
							new String[] { "UNIQUE_ID" }, 1));
				}
			}
			// add object criteria
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), columnValue, 0,false);
			if(!tableName.equals("O365Users")){
				crit = crit.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0));
			}
			sq.setCriteria(crit);
			DataObject datobject = CommonUtil.getPersistence().get(sq);		
			List tableNames = datobject.getTableNames();		
			// Tables are visited in getTableNames order, and HashMap.put replaces existing keys. A
			// column name present in two tables therefore keeps the value from whichever table
			// comes later.
			for (int i = 0; i < tableNames.size(); i++) {
				String table = (String) tableNames.get(i);
				// The member-of tables can hold many rows per object, so all MEMBER_OF values are
				// joined with ";" under the single key "memberOf". For example, two groups A and B
				// give "A;B". The continue skips the per-column copy for these tables.
				if (table.equals("ADSMUserMemberOf") 
							|| table.equals("ADSMComputerMemberOf") 
							|| table.equals("ADSMContactMemberOf") 
							|| table.equals("ADSMGroupMemberOf") ) {
					String colValue = com.adventnet.sym.adsm.common.server.util.CommonUtil.getValues(datobject, table, "MEMBER_OF", ";");
					
					//add to ldap collection
					if (colValue != null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())) {
						props.put("memberOf", colValue.toString());
					}
					continue;
				}
				
				// For every other table only the first row is read; any further rows for the same
				// object are ignored.
				Row r = datobject.getFirstRow(table);
				List columnNames = r.getColumns();

				for (int count = 0; count < columnNames.size(); count++) {
					String colName = (String) columnNames.get(count);
					Object colValue = r.get(colName);
					
					//add to ldap collection
					if (colValue != null && !"".equals(colValue.toString()) && !"-".equals(colValue.toString())) {
						props.put(colName, colValue.toString());
					}		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Get M365 properties for given object class
	 * 
	 * @param objectClass
	 * @param domainName
	 * @param objectGuid
	 * @param loginId
	 * @return
	 */
	public static HashMap getM365Props(ObjectClass objectClass, String domainName, String objectGuid,Long loginId) {
		HashMap props=new HashMap();
		try {
			//get ObjectId from M365
			String o365ObjectId = O365CommandExecutor.getObjectId(domainName, objectGuid, loginId);
			if (o365ObjectId != null) {
				//get property
				String columnName = "OBJECT_ID"; // column in backend table
				props = OrchestrationUtil.getObjectDetails(objectClass, columnName, o365ObjectId, domainName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}

	public static Boolean isTemplateAuthorised(HttpServletRequest request) throws Exception{
		// Decides whether the session's login has a template mapping row for the requested
		// template or templates. The "params" request parameter is parsed outside any try, so
		// malformed JSON reaches the caller as an exception.
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		com.adventnet.sym.adsm.common.server.util.CommonUtil.getUserId(loginId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("FcHDTtoTemplateMapping"));
		// If params holds neither key, the result is false.
		Criteria criteria = new Criteria();
		JSONObject params = new JSONObject(request.getParameter("params"));
		// "templateId" is checked first, so when both keys are present the "selectedTemplates"
		// array is ignored.
		if (params.has("templateId")) {
		Long templateId = params.getLong("templateId");
		criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, 0));
		}else if(params.has("selectedTemplates")){
			// The JSON array is copied into a Long[] for one multi-value criterion; for example,
			// [5,9] becomes {5L, 9L}. The answer then depends only on whether the query returns
			// any row.
			JSONArray templateIdsArray = params.getJSONArray("selectedTemplates");
			Long[] templateIds = new Long[templateIdsArray.length()] ;
			for(int i=0;i<templateIdsArray.length();i++){
				templateIds[i] = templateIdsArray.getLong(i);
			}
			criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateIds, 8);
			criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, 0));
		}else{
			return false;
		}
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject obj = null;
		try {
			obj = CommonUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		// Only emptiness matters here; the contents of the mapping rows are never read.
		if(obj.isEmpty()){
		return false;
		}
		return true;
	}

	public static String getTemplateName(Long executionId){
		// Resolves the name in two lookups: execution id to template id, then template id to name.
		// It returns "" when the execution row is missing (templateId stays 0 and the second query
		// is skipped), when the template row is missing, or when an error occurs.
		String templateName = "";
		try{
			Long templateId = 0L;
			DataObject dob = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(new Column("ADSIMExecution", "EXECUTION_ID"), executionId, 0));
			if(!dob.isEmpty()){
				Row row = dob.getFirstRow("ADSIMExecution");
				templateId = (Long) row.get("TEMPLATE_ID");
			}
			if(templateId != 0){
				dob = CommonUtil.getPersistence().get("ADSIMDataTemplate", new Criteria(new Column("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
				if(!dob.isEmpty()){
					Row row = dob.getFirstRow("ADSIMDataTemplate");
					templateName = (String) row.get("TEMPLATE_NAME");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return templateName;
	}

	public static  ArrayList getIMExecutionAudit(Long objectId, Long archiveTime, Long loginId) {
		// Builds one Hashtable per template reached from the object's orchestration audit rows.
		// Each holds the template's id, its localized name, a BLOCK_DATA list of block audits with
		// their properties and, in some cases, a STATUS.
		ArrayList auditData = new ArrayList();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String archiveSuffix = "";
		// A null or zero archiveTime reads the live tables. Any other value, for example 42, reads
		// the suffixed copies such as "ADSIMExecution_42". The template table is never suffixed;
		// see getImExecutionAuditQuery.
		if(archiveTime != null && archiveTime != 0L) {
			archiveSuffix = "_" + archiveTime;
		}
		try {
			// construct the query
			SelectQuery query = getImExecutionAuditQuery(archiveSuffix);

			// add object criteria
			Criteria crit = new Criteria(Column.getColumn("ADSMOrchestrationExecutionAudit" + archiveSuffix, "OBJECT_ID"), objectId, 0);
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			// For each template
			Iterator templateIterator = dataObj.getRows("ADSIMDataTemplate");
			while (templateIterator.hasNext()) {
				Hashtable templateAudit = new Hashtable();
				Row templateRow = (Row) templateIterator.next();
				Long templateId = (Long) templateRow.get("TEMPLATE_ID");
				String templateName = (String) templateRow.get("TEMPLATE_NAME");
				templateAudit.put("TEMPLATE_ID", templateId);
				templateAudit.put("TEMPLATE_NAME",rb.getString(templateName));

				ArrayList blockAuditList = new ArrayList();
				// For each block
				Iterator blockIterator = dataObj.getRows("ADSIMExecutionAudit" + archiveSuffix,
						new Criteria(Column.getColumn("ADSIMExecution" + archiveSuffix, "TEMPLATE_ID"), templateId, 0));
				while (blockIterator.hasNext()) {
					Hashtable blockAudit = new Hashtable();
					Row blockRow = (Row) blockIterator.next();
					Long auditId = (Long) blockRow.get("AUDIT_ID");
					String blockName = (String) blockRow.get("BLOCK_NAME");
					Integer blockStatusCode = (Integer) blockRow.get("STATUS");
					String blockStatusMessage = (String) blockRow.get("STATUS_MSG");

					// Block names, status messages, property names and property values are all
					// passed through rb.getString, so stored resource keys appear localized in the
					// result.
					blockAudit.put("BLOCK_NAME", rb.getString(blockName));
					blockAudit.put("BLOCK_STATUS", blockStatusCode);
					blockAudit.put("BLOCK_STATUS_MSG",rb.getString(blockStatusMessage));

					//add each block's props to hashtable
					Hashtable blockAuditProps = new Hashtable();
					Iterator blockAuditPropIterator = dataObj.getRows("ADSIMExecutionAuditProps" + archiveSuffix, 
							new Criteria(Column.getColumn("ADSIMExecutionAudit" + archiveSuffix, "AUDIT_ID"), auditId, 0));
					while (blockAuditPropIterator.hasNext()) {
						Row blockAuditPropRow = (Row) blockAuditPropIterator.next();
						String propName = (String) blockAuditPropRow.get("PROP_NAME");
						String propValue = (String) blockAuditPropRow.get("PROP_VALUE");
						// Password properties are replaced with the mask value only when the
						// hide-password setting is on. Start and end times are stored as
						// epoch-millisecond strings and formatted for the login. A time value that
						// does not parse ends the whole loop, and the catch returns the entries
						// built so far.
						if((propName.equalsIgnoreCase("password") || propName.equals("admp.mgmt.user_mgmt.reset_pwd.input.pwd")) && PasswordUtil.getHidePasswordValue()){
							propValue = com.adventnet.sym.adsm.common.server.util.CommonUtil.getMaskValue();
						}
						else if(propName.equalsIgnoreCase("admp.orchestration.block.prop.end_time") || propName.equalsIgnoreCase("admp.orchestration.block.prop.start_time")){
							propValue = DateTimeUtil.formatDate(Long.valueOf(propValue), loginId);
						}
						blockAuditProps.put(rb.getString(propName), rb.getString(propValue));
					}
					
					// add the props hashtable as value to block audit
					blockAudit.put("BLOCK_AUDIT_PROPS", blockAuditProps);
					
					blockAuditList.add(blockAudit);
				}
				templateAudit.put("BLOCK_DATA", blockAuditList);
				// The status comes from the first orchestration audit row and the first execution
				// row of the whole DataObject, not from rows tied to this template. Every template
				// entry therefore gets the same STATUS. It is set only when PROFILE_ID is null, so
				// entries from profile runs carry no STATUS key.
				Row orchestrationExecutionAuditRow = dataObj.getFirstRow("ADSMOrchestrationExecutionAudit" + archiveSuffix);
				Long profileId = (Long) orchestrationExecutionAuditRow.get("PROFILE_ID");
				if(profileId == null){
					Row executionRow = dataObj.getFirstRow("ADSIMExecution" + archiveSuffix);
					templateAudit.put("STATUS",rb.getString((String) IMUtil.execStatusVsReadableForm.get((Integer) executionRow.get("STATUS"))));
				}
				auditData.add(templateAudit);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return auditData;
	}
	
	/**
	 * Executes the template
	 * 
	 * @return execution id
	 */
	public static Long executeTemplate(Long profileId, String actionId, IMDataTemplate orchestrationTemplate, Long templateId, 
					String objectGUID, Long loginId, Integer objectType, String domainName, AdventNetResourceBundle rb, ADMPMacroParser macroParser,HashMap userProperties, DataObject auditDataObj,Long auditObjId) {
		// The caller supplies the template object, macro parser and user properties. This method
		// builds a block-id-to-input map and starts the workflow, returning the execution id from
		// IMUtil. Unlike the audit overload, it adds no destinationBlockId and records no
		// orchestration audit row.
		HashMap blockVsInputMap = new HashMap();

		//iterate all blocks
		ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();
		Iterator blockIterator = imDataBlockList.iterator(); 
		while (blockIterator.hasNext()) {
			IMDBlock imdBlock = (IMDBlock)blockIterator.next();	

			// Skip decision blocks
			if (IMCacheManager.getInstance().getBlock(imdBlock.getBlockId()).optBoolean("IS_DECISION", false))
				continue;

			//input is configured in json format and decoded while building the object - passed to the block as map
			JSONObject blockInputs = imdBlock.getInputDetails();
			//prepare Key-value of block inputs
			HashMap blockSpecificInputs = new HashMap();
			Iterator itr = blockInputs.keys();
			while (itr.hasNext()) {
				String attribName = (String)itr.next();
				blockSpecificInputs.put(attribName, blockInputs.get(attribName));
			}
			
			//other data
			blockSpecificInputs.put("loginId", loginId);
			blockSpecificInputs.put("objectType", objectType);
			blockSpecificInputs.put("domainName", domainName);
			blockSpecificInputs.put("objectGuid", objectGUID);
			blockSpecificInputs.put("rb", rb);
			blockSpecificInputs.put("macroParser", macroParser);
			blockSpecificInputs.put("userProps",userProperties);
			blockSpecificInputs.put("orchestrationTemplateName",orchestrationTemplate.getTemplateName());
			// set execution by
			blockSpecificInputs.put("executedBy",com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID);

			// Each block gets its own clone, taken before trimming. Rows are deleted relative to
			// the audit object id held by the macro parser, not the auditObjId argument. If the
			// delete fails, the error is printed and the clone is handed on untrimmed.
			DataObject trimmedAuditDataObj = (DataObject) auditDataObj.clone();
			Long auditObjectId  = macroParser.getAuditObjId();
			try {/*Keep only the current audit object and its props*/
				trimmedAuditDataObj.deleteRows("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"),auditObjectId,1));
				trimmedAuditDataObj.deleteRows("ADSMAuditObjProps", new Criteria(Column.getColumn("ADSMAuditObjProps","OBJECT_ID"),auditObjectId,1));
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			blockSpecificInputs.put("auditDataObj",trimmedAuditDataObj);
			
			//added all inputs to map
			blockVsInputMap.put(imdBlock.getDBlockId().toString(), blockSpecificInputs);
		}//end of block iteration
		
		//execute template
		Long executionId = IMUtil.executeWorkflow(templateId, rb.getString((String)HDTAuditUtil.getActionDetails(actionId).get("ACTION_NAME")), blockVsInputMap);
		
		return executionId;
	}
	
	/**
	 * 
	 * Executes the template for Audit Details
	 * */
	public static Long executeTemplate(Hashtable nameVsDetails,String actionId,Long templateId, String objectGUID, Long loginId, Integer objectType, String domainName, String DN, AdventNetResourceBundle rb, DataObject auditDataObj, Long auditObjId)
	{
		// This overload builds everything from ids. It loads the template, creates and initialises
		// a macro parser over the audit data, and resolves user properties once; all blocks then
		// share that map.
		IMDataTemplate orchestrationTemplate = new IMDataTemplate(templateId);
		ADMPMacroParser macroParser = new ADMPMacroParser(auditDataObj, auditObjId, objectGUID, objectType,nameVsDetails,loginId,domainName, orchestrationTemplate.getTemplateName(),"admp.common.text.orchestration",rb);
		// init runs before the parser is handed to any block and before getAuditObjId is read
		// inside the loop below.
		macroParser.init();
		HashMap userProperties = getUserProperties(orchestrationTemplate,objectGUID, domainName, loginId);
		HashMap blockVsInputMap = new HashMap();

		//iterate all blocks
		ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();
		ArrayList<IMDLink> imDataLinkList = orchestrationTemplate.getDLinkList();
		Iterator blockIterator = imDataBlockList.iterator(); 
		while (blockIterator.hasNext()) {
			IMDBlock imdBlock = (IMDBlock)blockIterator.next();	

			// Skip decision blocks, except IMDecisionWithPreviousResultHandler and IMCriteriaDecisionHandler
			if (IMCacheManager.getInstance().getBlock(imdBlock.getBlockId()).optBoolean("IS_DECISION", false)
					&& !IMCacheManager.getInstance().getBlock(imdBlock.getBlockId()).getString("BLOCK_HANDLER_CLASS").equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDecisionWithPreviousResultHandler")
					&& !IMCacheManager.getInstance().getBlock(imdBlock.getBlockId()).getString("BLOCK_HANDLER_CLASS").equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMCriteriaDecisionHandler"))
				continue;

			//input is configured in json format and decoded while building the object - passed to the block as map
			JSONObject blockInputs = imdBlock.getInputDetails();
			//prepare Key-value of block inputs
			HashMap blockSpecificInputs = new HashMap();
			Iterator itr = blockInputs.keys();
			while (itr.hasNext()) {
				String attribName = (String)itr.next();
				blockSpecificInputs.put(attribName, blockInputs.get(attribName));
			}
			
			//other data
			blockSpecificInputs.put("loginId", loginId);
			blockSpecificInputs.put("objectType", objectType);
			blockSpecificInputs.put("domainName", domainName);
			blockSpecificInputs.put("objectGuid", objectGUID);
			blockSpecificInputs.put("rb", rb);
			blockSpecificInputs.put("macroParser", macroParser);
			blockSpecificInputs.put("userProps",userProperties);
			blockSpecificInputs.put("orchestrationTemplateName",orchestrationTemplate.getTemplateName());
			// set execution by
			blockSpecificInputs.put("executedBy",com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID);
			DataObject trimmedAuditDataObj = (DataObject) auditDataObj.clone();
			Long auditObjectId  = macroParser.getAuditObjId();
			try {/*Keep only the current audit object and its props*/
				trimmedAuditDataObj.deleteRows("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"),auditObjectId,1));
				trimmedAuditDataObj.deleteRows("ADSMAuditObjProps", new Criteria(Column.getColumn("ADSMAuditObjProps","OBJECT_ID"),auditObjectId,1));
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			blockSpecificInputs.put("auditDataObj",trimmedAuditDataObj);

			//Passing destination block id
			Long destinationBlockId = getDestinationBlockId(imdBlock.getDBlockId(),imDataLinkList);
			blockSpecificInputs.put("destinationBlockId", destinationBlockId);

			//added all inputs to map
			blockVsInputMap.put(imdBlock.getDBlockId().toString(), blockSpecificInputs);
		}//end of block iteration
		
		//execute template
		Long executionId = IMUtil.executeWorkflow(templateId, rb.getString((String)HDTAuditUtil.getActionDetails(actionId).get("ACTION_NAME")), blockVsInputMap);
		// Pairs executionId with auditObjId and a null PROFILE_ID. The row is only added to
		// auditDataObj in memory; the caller has to persist it.
		addOrchestrationAudit(auditObjId,executionId,null,auditDataObj);
		return executionId;
	}

	public static Boolean getTemplateStatus(Long templateId, int status) {
		// Returns true when a template row matches both the id and the status criteria. Returns
		// false when no row matches or the query fails.
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), status, 0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			return !dataObj.isEmpty();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static String getDNFromSamAccountName(String samAccountName, String domainName) {
		// Queries through RelationalAPI on a raw connection and reads only the first row. When no
		// row exists or the DN is null, the exception is printed and "" is returned.
		String dn = "";
		try {
			String tableName = "ADSMUserGeneralDetails";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), samAccountName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			// Besides name and domain, the IS_DELETED column is compared with 1.
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
			query.setCriteria(criteria);
			Connection connection = null;
			DataSet dataSet = null;
			try {

				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query,connection);
				dataSet.next();
				dn = dataSet.getValue("DISTINGUISHED_NAME").toString();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// Closing in finally releases the data set and connection on every path, including
				// when next() or getValue throws.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dn;
	}

	private static void addOrchestrationAudit(Long auditObjId, Long executionId, Long profileId, DataObject auditDataObj) {
		// Builds one ADSMOrchestrationExecutionAudit row and adds it to the given DataObject
		// without persisting it. Errors are printed and the row is skipped.
		try {
			Row row = new Row("ADSMOrchestrationExecutionAudit");
			row.set("OBJECT_ID", auditObjId);
			row.set("EXECUTION_ID", executionId);
			row.set("PROFILE_ID", profileId);
			auditDataObj.addRow(row);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static JSONObject getTemplateExecutionAudit(Long executionId, HttpSession session,AdventNetResourceBundle rb) {
		// Returns JSON with tableData (one entry per block audit row of the execution),
		// executionId and isExecuting. Times are formatted with the session's login id, so a
		// session without ADMP_SESSION_LOGIN_ID fails inside the try and returns JSON with none of
		// these keys.
		JSONObject executionJson = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecutionAudit"));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSIMExecutionAudit", "AUDIT_ID"), false));
			Criteria crit = new Criteria(Column.getColumn("ADSIMExecutionAudit", "EXECUTION_ID"), executionId,0);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSIMExecutionAudit");
			JSONArray executionArr = new JSONArray();
			while(it.hasNext()){
				Row r = (Row)it.next();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("time", DateTimeUtil.formatDate((Long)r.get("MODIFIED_TIME"), Long.parseLong(session.getAttribute("ADMP_SESSION_LOGIN_ID").toString())));
				jsonObj.put("blockName", r.get("BLOCK_NAME"));
				jsonObj.put("statusReadable",rb.getString((String) execStatusVsReadableForm.get((Integer) r.get("STATUS"))));
				jsonObj.put("status",r.get("STATUS"));
				String statusMessage = (String) r.get("STATUS_MSG");
				// A 1200-character message gives isTruncate true, the first 30 characters in
				// statusMessage and all 1200 in fullMessage. A message of exactly 1000 characters
				// is sent whole. A null STATUS_MSG throws here, and the catch leaves the JSON
				// without tableData.
				if(statusMessage.length() > 1000){ //long messages show only the first 30 characters
					jsonObj.put("isTruncate", true);
					jsonObj.put("fullMessage", statusMessage);
					jsonObj.put("statusMessage", statusMessage.substring(0, 30));

				}else{
					jsonObj.put("statusMessage", statusMessage);	
					jsonObj.put("isTruncate", false);
				}
				executionArr.put(jsonObj);
			}
			executionJson.put("tableData", executionArr);
			executionJson.put("executionId", executionId);
			// isExecuting comes from the execution handler's live state, not from the STATUS
			// column, so the two can differ while a run is active.
			executionJson.put("isExecuting",IMExecutionHandler.getInstance().checkTemplateExecuting(executionId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return executionJson;
	}

	private static HashMap getUserProperties(IMDataTemplate orchestrationTemplate,String objectGUID, String domainName, Long loginId) {
		// Returns an empty map for a null GUID without scanning blocks. Otherwise it collects the
		// option names every block handler needs and resolves them in one getUserProps call.
		Set<String> optionList=new HashSet<String>();
		HashMap userProperties = new HashMap();
		if(objectGUID != null) {
			// A braced GUID is unwrapped; for example, "{ab-12}" becomes "ab-12".
			if(objectGUID.startsWith("{")) {
				objectGUID = objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.indexOf("}"));
			}
			ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();
			for(IMDBlock imDBlock :  imDataBlockList) {
				JSONObject imBlockObject = IMCacheManager.getInstance().getBlock(imDBlock.getBlockId());
				String blockHandler = (String) imBlockObject.get("BLOCK_HANDLER_CLASS");
				// The set unions the options of all blocks. For example, a mailbox delete block
				// plus an M365 block gives {ExchangeServer, General, Account, M365}.
				optionList.addAll(getOptionList(blockHandler));
			}
			userProperties = getUserProps(optionList,objectGUID, domainName, loginId);
		}
		return userProperties;
	}

	public static JSONArray getExecutionHistory(Long templateId, ADSResourceBundle rb, JSONArray execution) {
		// Rewrites entries of the passed array in place and returns that same array, except for
		// the early-exit case below.
		JSONObject id = new JSONObject();
		String executionId = null;
		for(int i=0; i < execution.length();i++) {
			id = new JSONObject(execution.get(i).toString());

			// Two entry shapes are accepted: one carrying the id under MESSAGE, the other under
			// the numeric key checked in the next branch.
			if(id.has("MESSAGE")) {
				executionId= id.getString("MESSAGE");
				if(!NumberUtils.isNumber(executionId)) {
					id.put("status",3);
					id.put("statusReadable", rb.getString(executionId));
					execution.put(i, id);
					continue;
				}
			}else if(id.has("1101454")){
				executionId = id.getString("1101454");
				// The four other numeric keys are removed only when all four are present; if any
				// one is missing, all are kept.
				if(id.has("1001") && id.has("1005") && id.has("1006") && id.has("1009")){
					id.remove("1001");
					id.remove("1005");
					id.remove("1006");
					id.remove("1009");
				}
				// A non-numeric id is treated as a message key. The entry gets status 3 and the
				// localized text, and no database query runs for it.
				if(!NumberUtils.isNumber(executionId)) {
					id.put("status",3);
					id.put("statusReadable", rb.getString(executionId));
					execution.put(i, id);
					continue;
				}
			}else {
				// An entry with neither key aborts the whole call. A fresh empty array is
				// returned, discarding every entry, including ones already updated.
				return new JSONArray();
			}


			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
				Criteria crit = new Criteria(Column.getColumn("ADSIMExecution","TEMPLATE_ID"),templateId,0);
				crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution","EXECUTION_ID"),executionId,0));
				query.setCriteria(crit);
				query.addSelectColumn(Column.getColumn(null, "*"));
				// The count is taken before the fetch, but it is written to the entry only when
				// the fetch finds no execution row.
				Long totalCount = com.calvodex.ads.fw.db.util.DBUtil.getCount(query);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if (!dataObj.isEmpty()) {
					Row row = dataObj.getRow("ADSIMExecution");
					if(row != null) {
						id.put("executionId", row.get("EXECUTION_ID"));
						// The STATUS value is unboxed to int, stored as status and used again as
						// the lookup key for the readable text.
						int status = (int) row.get("STATUS");
						id.put("status", status);
						id.put("statusReadable", rb.getString((String) execStatusVsReadableForm.get((int) row.get("STATUS"))));
						execution.put(i, id);
					}
				}else {//No matching execution row
					id.put("totalCount", totalCount);
					execution.put(i, id);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return execution;
	}

	public static String getExecutionHistoryStatus(String executionId, AdventNetResourceBundle rb) {
		// Returns the localized status of the execution, the template-deleted text when no
		// execution row exists, or "" on error.
		String statusReadable = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSIMExecution","EXECUTION_ID"),executionId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSIMExecution", crit);
			if ( !dataObj.isEmpty()) {
				Row row = dataObj.getRow("ADSIMExecution");
				if(row != null) {
					statusReadable = rb.getString((String) execStatusVsReadableForm.get((int) row.get("STATUS")));
				}
			} 
			else {
				statusReadable = rb.getString("admp.auto.mgmt_profile.orchestration_template_deleted");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return statusReadable;
	}

	public static String getTemplateStatus(String templateId, AdventNetResourceBundle rb) {
		// Works like getExecutionHistoryStatus but takes a template id. It returns the status text
		// of whichever row getRow yields first, or the template-deleted text when nothing is
		// found.
		String statusReadable = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate","TEMPLATE_ID"),templateId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSIMExecution", crit);
			if ( !dataObj.isEmpty()) {
				Row row = dataObj.getRow("ADSIMExecution");
				if(row != null) {
					statusReadable = rb.getString((String) execStatusVsReadableForm.get((int) row.get("STATUS")));
				}
			} 
			else {
				statusReadable = rb.getString("admp.auto.mgmt_profile.orchestration_template_deleted");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return statusReadable;
	}

	private static SelectQuery getImExecutionAuditQuery(String archiveSuffix) {
		// Joins orchestration audit to execution, execution to template and block audit, and block
		// audit to its properties, sorted on AUDIT_ID. The suffix applies to every table except
		// ADSIMDataTemplate. Callers add the OBJECT_ID criteria.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOrchestrationExecutionAudit" + archiveSuffix));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join(Table.getTable("ADSMOrchestrationExecutionAudit" + archiveSuffix), Table.getTable("ADSIMExecution" + archiveSuffix),
				new String[] { "EXECUTION_ID" }, new String[] { "EXECUTION_ID" }, 1));
		query.addJoin(new Join(Table.getTable("ADSIMExecution" + archiveSuffix),Table.getTable("ADSIMDataTemplate"),new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
		query.addJoin(new Join(Table.getTable("ADSIMExecution" + archiveSuffix), Table.getTable("ADSIMExecutionAudit" + archiveSuffix),
				new String[] { "EXECUTION_ID" }, new String[] { "EXECUTION_ID" }, 1));
		query.addJoin(new Join(Table.getTable("ADSIMExecutionAudit" + archiveSuffix), Table.getTable("ADSIMExecutionAuditProps" + archiveSuffix),
				new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, 1));
		query.addSortColumn(new SortColumn("ADSIMExecutionAudit" + archiveSuffix, "AUDIT_ID", false));
		return query;
	}

	public static void addResponseToAudit(Long auditObjId,  HashMap<String, String> webhookStatusMap,AdventNetResourceBundle rb) {
		// Stores one audit property row per webhook response against auditObjId, using a fresh
		// DataObject persisted in one add.
		try {
			JSONObject responseJSON = new JSONObject();
			String attribValue = "";
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for (Map.Entry<String, String> entry : webhookStatusMap.entrySet()) {
				String webhookName = entry.getKey();
				// For a webhook named Notify, the property name becomes the localized status label
				// followed by " for Notify".
				String attribName = rb.getString("admp.webhook.audit.webhook_status")+" for "+webhookName;
				String response = webhookStatusMap.get(webhookName);
				// Each response must be JSON. An invalid one throws before the final add, so no
				// rows from this call are persisted. A response without RESPONSE_MSG stores the
				// localized unable-to-process text.
				responseJSON = new JSONObject(response);
				if(responseJSON.has("RESPONSE_MSG")) {
					attribValue = responseJSON.getString("RESPONSE_MSG");
					attribValue = EscapeUtil.escapeNewLineChars(attribValue);
				} else {
					attribValue = rb.getString("admp.webhook.audit.unable_to_process");
				}
				Row row = new Row("ADSMAuditObjProps");
				row.set("OBJECT_ID",auditObjId);
				row.set("PROP_LDAP_NAME",attribName);
				row.set("PROP_VALUE",attribValue); 
				dataObj.addRow(row);
			}
			// A single add after the loop persists the rows for all webhooks together.
			CommonUtil.getPersistence().add(dataObj);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static DataObject getLdapAttributesObj(ArrayList customLdapNameList,String tableName, ObjectClass objectClass) {
		// Loads attribute metadata rows for the requested names, limited to tables relevant to the
		// object class. Returns null when objectClass is null or the query fails.
		String[] customLdapNameArray = (String[]) customLdapNameList.toArray(new String[customLdapNameList.size()]);
		DataObject dataObj = null;
		try {
			if (objectClass != null) {		
				SelectQuery sq = new SelectQueryImpl(new Table("ADSMAttributeDetails"));
				sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_ID"));
				sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
				sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
				sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
				sq.addSelectColumn(new Column("ADSMAttributeDetails", "WAAD_ATTRIB_NAME"));
				sq.addSelectColumn(new Column("ADSMAttributeDetails", "TABLE_NAME"));
				sq.addSelectColumn(new Column("ADSMAttributeDetails","DATA_HANDLER_TYPE"));

				Criteria crit = null;
				// Each name is matched against the LDAP name, the directory attribute name and the
				// column name, so callers may mix all three kinds of name in one list.
				Criteria ldapCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"),customLdapNameArray, 8);
				ldapCrit = ldapCrit.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "WAAD_ATTRIB_NAME"), customLdapNameArray, 8));
				ldapCrit = ldapCrit.or(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), customLdapNameArray, 8));
				ArrayList additionalTableList = new ArrayList();
				additionalTableList.add(tableName);
				// A group base table widens the tables to its child and multi-value tables plus
				// user details and group member-of. A user base table adds member-of, account and
				// custom details. Any other class searches only the given tableName.
				if(objectClass != null && objectClass.getBaseTable().equalsIgnoreCase("ADSMGroupGeneralDetails")) {
					additionalTableList.addAll(objectClass.getChildTables());
					additionalTableList.addAll(objectClass.getMultiValueTables());
					additionalTableList.add("ADSMUserGeneralDetails");
					additionalTableList.add("ADSMGroupMemberOf");
				} else if (objectClass.getBaseTable().equalsIgnoreCase("ADSMUserGeneralDetails")) {
					additionalTableList.add("ADSMUserMemberOf");
					additionalTableList.add("ADSMUserAccountDetails");
					additionalTableList.add("ADSMUserCustomDetails");
				}
				String[] tableNameArray = (String[]) additionalTableList.toArray(new String[additionalTableList.size()]);
				Criteria tableCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"),tableNameArray, 8);
				crit = ldapCrit.and(tableCrit);
				sq.setCriteria(crit);
				dataObj = CommonUtil.getPersistence().get(sq);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataObj;
	}

	public static Properties getAttributeDetails(DataObject attribPropObj,String ldapName,Integer objectId) {
		// Looks up one attribute's metadata in an already loaded DataObject, without querying the
		// database. Returns empty Properties when objectId is null, attribPropObj is null or no
		// row matches.
		if(objectId == null) {
			return new Properties();
		}
		Properties prop = new Properties();
		try {
			Criteria ldapCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, 0);
			HashMap ldapVsColumn = new HashMap();
			ldapVsColumn.put("distinguishedName", "DISTINGUISHED_NAME");
			ldapVsColumn.put("groupType", "GROUP_TYPE");
			ldapVsColumn.put("mailNickname", "MAIL_ALIAS");
			// objectId 1 maps userAccountControl to ACCOUNT_STATUS; any other id maps it to
			// COMPUTER_STATUS.
			ldapVsColumn.put("userAccountControl", objectId.equals(Integer.valueOf(1)) ? "ACCOUNT_STATUS" : "COMPUTER_STATUS");

			// For the four names in this map, the match is narrowed to the row with the listed
			// column; for example, distinguishedName must also have DISTINGUISHED_NAME. Other
			// names match on the LDAP name alone and take whichever row getRow returns.
			if(ldapVsColumn.containsKey(ldapName)) {
				ldapCrit = ldapCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"),(String) ldapVsColumn.get(ldapName),0));
			}

			if(attribPropObj!=null){
				Row row = attribPropObj.getRow("ADSMAttributeDetails", ldapCrit);
				if(row != null) {
					// Properties is a Hashtable and rejects null values, so a null column here
					// throws. The catch then returns only the keys set before it.
					prop.put("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
					prop.put("ATTRIB_DISP_NAME", (String) row.get("ATTRIB_DISP_NAME"));
					prop.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
					prop.put("DATA_HANDLER_TYPE", (Long) row.get("DATA_HANDLER_TYPE")); 
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return prop;
	}

	public static Hashtable getPlainTypeEnvVarDetails() {
		// Loads VAR_NAME to VAR_VALUE pairs of the variables whose VAR_TYPE passes the criterion
		// against 2. Returns whatever was loaded before any error.
		Hashtable envVarDetails = new Hashtable();
		try {
			Criteria plainVarTypeCrit = new Criteria(Column.getColumn("ADSMEnvironmentalVariables", "VAR_TYPE"), Integer.valueOf(2), 1);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMEnvironmentalVariables", plainVarTypeCrit);
			Iterator iterator = dataObj.getRows("ADSMEnvironmentalVariables");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String varName = (String) row.get("VAR_NAME");
				String varValue = (String) row.get("VAR_VALUE");
				envVarDetails.put(varName, varValue);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return envVarDetails;
	}

	public static JSONObject getWebhookDetails(Long webhookId) {
		// Returns an empty JSON object when the webhook does not exist. org.json removes a key
		// when put receives null, so null columns such as DESCRIPTION are simply absent from the
		// result.
		JSONObject webhookDetails = new JSONObject();
		try{
			Criteria crit = new Criteria(new Column("ADSMWebHooks","WEBHOOK_ID"),webhookId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebHooks", crit);
			if ( !dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSMWebHooks");
				webhookDetails.put("WEBHOOK_ID",webhookId);
				webhookDetails.put("WEBHOOK_NAME",row.get("WEBHOOK_NAME"));
				webhookDetails.put("DESCRIPTION",row.get("DESCRIPTION"));
				webhookDetails.put("URL",row.get("URL"));
				webhookDetails.put("Method",row.get("Method"));
				webhookDetails.put("MESSAGE_TYPE",row.get("MESSAGE_TYPE"));
				webhookDetails.put("MESSAGE",row.get("MESSAGE"));
				// Headers and parameters come from their own tables through the two helpers below.
				// Each helper returns an empty array on error instead of failing this method.
				JSONArray headerDetails = getHeaderDetails(webhookId);
				JSONArray paramsDetails = getParamsDetails(webhookId);
				webhookDetails.put("HEADERS",headerDetails);
				webhookDetails.put("PARAMETERS",paramsDetails);
				if(row.get("APP_ID") != null){
					webhookDetails.put("APPID",row.get("APP_ID"));
				}
			} 
		}catch(Exception e) {
			e.printStackTrace();
		}

		return webhookDetails;
	}

	public static JSONArray getHeaderDetails(Long webhookId) {
		JSONArray headerDetails = new JSONArray();
		try {
			Criteria crit = new Criteria(new Column("ADSMWebHookHeaderDetails","WEBHOOK_ID"),webhookId,0); 
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebHookHeaderDetails", crit);
			Iterator iterator = dataObj.getRows("ADSMWebHookHeaderDetails");
			while (iterator.hasNext()) {
				JSONObject header = new JSONObject();
				Row row = (Row) iterator.next();
				String headerKey = (String) row.get("HEADER_KEY");
				String headerValue = (String) row.get("HEADER_VALUE");
				// A row with a null key or value still adds an empty object, so the array length
				// always equals the number of header rows.
				if (headerKey != null && headerValue != null) {
					header.put("NAME", headerKey);
					header.put("VALUE", headerValue);
				}
				headerDetails.put(header);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return headerDetails;
	}

	public static JSONArray getParamsDetails(Long webhookId) {
		JSONArray paramsDetails = new JSONArray();
		try {
			Criteria crit = new Criteria(new Column("ADSMWebhookParamDetails","WEBHOOK_ID"),webhookId,0); 
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", crit);
			Iterator iterator = dataObj.getRows("ADSMWebhookParamDetails");
			while (iterator.hasNext()) {
				JSONObject param = new JSONObject();
				Row row = (Row) iterator.next();
				String paramKey = (String) row.get("PARAM_NAME");
				String paramValue = (String) row.get("PARAM_VALUE");
				// As with headers, a row with a null name or value adds an empty object rather
				// than being skipped.
				if (paramKey != null && paramValue != null) {
					param.put("NAME", paramKey);
					param.put("VALUE", paramValue);
				}
				paramsDetails.put(param);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return paramsDetails;
	}

	public static Set<String> getOptionList(String blockHandler) {
		// Maps a block handler class name to the option names that getUserProps resolves. Unknown
		// handlers give an empty set. A null name throws NullPointerException from the String
		// switch.
		Set<String> optionList = new HashSet<>();
		switch (blockHandler) {
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteTSHomeFolderHandler" : case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserTSProfileHandler"	:
				optionList.add("TerminalService");
				break;
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteDisableLyncUserHandler"		:
				optionList.add("Profile");
				optionList.add("LcsServer");
				break;
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteMoveHomeFolderHandler"	: case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserProfileHandler"	:
				optionList.add("Profile");
				break;
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserMailBoxHandler"	:	case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableUserMailboxHandler"		:
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMHideFromExchAddrListHandler" :
				optionList.add("ExchangeServer");
			// The three mailbox handlers above have no break, so they fall through and also
			// collect General and Account; ExchangeServer is added twice, which the set absorbs.
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMExportUserMailBoxHandler" : case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMSetMailBoxRightsHandler"	:
				optionList.add("General");
				optionList.add("Account");
				optionList.add("ExchangeServer");
				break;
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMBlockM365UserHandler"	: case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMConvertM365MailboxToSharedMailboxHandler"	:
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteM365AccountHandler" :	case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMEnableDisableLitigationHoldHandler"	:
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMHideUnHideExchAddrListInM365Handler"	:	case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveFromAllMSTeamsHandler"	:
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveUserFromAllM365GroupsHandler" : case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRevokeM365LicenseHandler"	:
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRevokeM365SessionHandler"	: case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMResetPasswordInM365Handler"	:
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMM365BlockAction" : // (O365 block handler)
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveInboxRulesInM365Handler" : case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMM365AutoReply" :
				optionList.add("M365");
				break;
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteGsuiteUserHandler" :	case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableGsuiteUserHandler"	:
			case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMResetPasswordInGSuiteHandler" : //(Gsuite block handler)
				optionList.add("GSuite");
				break;
			default:
				break;
		}
		return optionList;
	}

	public static HashMap getUserProps(Set<String> optionList,String objectGUID, String domainName, Long loginId) {
		// Resolves user properties for the option names. On failure it stores resource-key error
		// entries (GSuite_ERR, M365_ERR) instead of throwing, so block handlers must check for
		// those keys.
		HashMap userProperties = new HashMap();
		if(optionList.contains("GSuite")) {
			String googleObjectID = GAppsUtil.getObjectId(objectGUID);
			if(googleObjectID != null) {
				userProperties.put("googleObjectID",googleObjectID);
			} else{
				userProperties.put("GSuite_ERR","admp.admin.gsuite.sync.error.no_account");
			}
			// GSuite and M365 are removed from the caller's set once handled, leaving only the
			// options that the directory lookup at the end understands. The caller's set is
			// changed.
			optionList.remove("GSuite");
		}

		if(optionList.contains("M365")) {
			Properties o365ConfigProp =  O365MgmtHandler.getO365ConfigData(domainName,loginId);
			if(o365ConfigProp == null ) {
				userProperties.put("M365_ERR","admp.admin.custom_settgs.del_policy.o365_dirsync_error");
			} else {
				String tenantId = o365ConfigProp.getProperty("username");
				String tenantPass = o365ConfigProp.getProperty("password");
				String moduleName = o365ConfigProp.getProperty("moduleName");

				HashMap sourceAnchorValueMap=new HashMap();
				try {
					sourceAnchorValueMap = O365Util.getSourceAnchorValue(objectGUID, tenantId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A missing tenant configuration, a null anchor map and a null or empty cloud
				// object id each set the same M365_ERR key.
				if(sourceAnchorValueMap==null){
					userProperties.put("M365_ERR","admp.admin.custom_settgs.del_policy.o365_dirsync_error");

				}else{
					String sourceAnchorValue=(String) sourceAnchorValueMap.get("sourceAnchorValue");
					Boolean isGUIDValue=(Boolean) sourceAnchorValueMap.get("isGUIDValue");
					// An empty source anchor sets neither an error nor an object id, so the map
					// then holds no M365 keys at all.
					if (sourceAnchorValue != null && !sourceAnchorValue.equals("")) {
						String o365UserObjectId = O365RestAPIExecutor.getO365IDFromImmutableId(tenantId, sourceAnchorValue, isGUIDValue);
						if(o365UserObjectId == null || o365UserObjectId.isEmpty()){
							userProperties.put("M365_ERR","admp.admin.custom_settgs.del_policy.o365_dirsync_error");
						} else {
							userProperties.put("o365UserObjectId", o365UserObjectId);
							userProperties.put("tenantId", tenantId);
							userProperties.put("tenantPass", tenantPass);
							userProperties.put("moduleName", moduleName);
							userProperties.put("sourceAnchorValueMap", sourceAnchorValueMap);
						}
					}
				}
			}
			optionList.remove("M365");
		}
		
		// The directory properties are added last with putAll, so any key they share with the
		// GSuite or M365 entries replaces those entries.
		userProperties.putAll(ADHandler.getUserObjectProperties(domainName, loginId, objectGUID,new ArrayList<>(optionList)));

		return userProperties;
	}

	public static  HashMap getOrchestrationPropsForReport(ArrayList objectIds, boolean fetchArchiveData, Long archiveTime, Long loginId) {
		// Returns object id to an Object[] of template Hashtables, each wrapping its blocks and
		// properties in JRMapArrayDataSource objects for the report engine. An object with no
		// executions maps to an empty array.
		Object[] objectIdsArray = objectIds.toArray(new Object[0]);
		StringBuffer userGuidList = new StringBuffer();
		HashMap mapForReport = new HashMap();
		int objArraySize = 0;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		boolean hidePassword = PasswordUtil.getHidePasswordValue();
		String archiveSuffix = "";
		// Unlike getIMExecutionAudit, the suffix is chosen by the flag alone, so archiveTime 42
		// with the flag set reads tables such as "ADSIMExecution_42".
		if(fetchArchiveData) {
			archiveSuffix = "_" + archiveTime;
		}
		try {
			int chunkSize = 2000;
			Object[] subObjArray = null;
			if(objectIdsArray != null) {
				objArraySize = objectIdsArray.length;
				// Ids are queried in chunks of 2000. For example, 4500 ids give the ranges 0–1999,
				// 2000–3999 and 4000–4499, each with its own query. The array copy and the list
				// copy cover the same range.
				for(int index = 0; index < objArraySize; index += chunkSize) {
					subObjArray = Arrays.copyOfRange(objectIdsArray, index, Math.min(index + chunkSize, objArraySize));
					ArrayList objectIdsSubList = new ArrayList(objectIds.subList(index, Math.min(index + chunkSize, objArraySize)));
					// construct the query
					SelectQuery query = getImExecutionAuditQuery(archiveSuffix);
					// add object criteria
					Criteria crit = new Criteria(Column.getColumn("ADSMOrchestrationExecutionAudit" + archiveSuffix, "OBJECT_ID"), subObjArray, 8);
					query.setCriteria(crit);
					DataObject dataObj = CommonUtil.getPersistence().get(query);

					for (Object objectId : objectIdsSubList){
						ArrayList auditData = new ArrayList();
						// For each template
						Iterator adsImExecutionIterator = dataObj.getRows("ADSIMExecution" + archiveSuffix,
								new Criteria(Column.getColumn("ADSMOrchestrationExecutionAudit" + archiveSuffix, "OBJECT_ID"), objectId, 0));

						while (adsImExecutionIterator.hasNext()) {
							Row adsImExecutionRow = (Row) adsImExecutionIterator.next();
							Hashtable templateAudit = new Hashtable();
							Long templateId = (Long) adsImExecutionRow.get("TEMPLATE_ID");
							Long executionId = (Long) adsImExecutionRow.get("EXECUTION_ID");
							Row adsImDataTemplateRow = dataObj.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate","TEMPLATE_ID"),templateId,0));
							String templateName = (String) adsImDataTemplateRow.get("TEMPLATE_NAME");
							templateAudit.put("TEMPLATE_ID", templateId);
							templateAudit.put("TEMPLATE_NAME",rb.getString(templateName));
							ArrayList blockAuditList = new ArrayList();

							// For each block
							Iterator blockIterator = dataObj.getRows("ADSIMExecutionAudit" + archiveSuffix,
									new Criteria(Column.getColumn("ADSIMExecution" + archiveSuffix, "EXECUTION_ID"), executionId, 0));
							while (blockIterator.hasNext()) {
								Hashtable blockAudit = new Hashtable();
								Row blockRow = (Row) blockIterator.next();
								Long auditId = (Long) blockRow.get("AUDIT_ID");
								String blockName = (String) blockRow.get("BLOCK_NAME");
								Integer blockStatusCode = (Integer) blockRow.get("STATUS");
								String blockStatusMessage = "";
								// Block status codes map to report text: 1 is started, 2 is
								// success, 5 is partial, and every other code, including 3, is
								// failed.
								if (blockStatusCode == 1) {
									blockStatusMessage = "admp.delayedtask.common.status.started";
								} else if (blockStatusCode == 2) {
									blockStatusMessage = "admp.delayedtask.common.status.success";
								} else if (blockStatusCode == 5) {
									blockStatusMessage = "admp.delayedtask.common.status.partial";
								} else {
									blockStatusMessage = "admp.delayedtask.common.status.failed";
								}

								blockAudit.put("BLOCK_NAME", rb.getString(blockName));
								blockAudit.put("BLOCK_STATUS", blockStatusCode);
								blockAudit.put("BLOCK_STATUS_MSG", rb.getString(blockStatusMessage));

								//add each block's props to ArrayList
								ArrayList blockAuditProps = new ArrayList();

								Iterator blockAuditPropIterator = dataObj.getRows("ADSIMExecutionAuditProps" + archiveSuffix,
										new Criteria(Column.getColumn("ADSIMExecutionAudit" + archiveSuffix, "AUDIT_ID"), auditId, 0));
								while (blockAuditPropIterator.hasNext()) {
									Hashtable auditProp = new Hashtable();
									Row blockAuditPropRow = (Row) blockAuditPropIterator.next();
									String propName = (String) blockAuditPropRow.get("PROP_NAME");
									String propValue = (String) blockAuditPropRow.get("PROP_VALUE");
									auditProp.put("PROP_NAME", rb.getString(propName));
									// Property values go through formatPropsForExportReport, which
									// handles webhook details, masking and time formatting; names
									// are only localized.
									auditProp.put("PROP_VALUE", formatPropsForExportReport(propName, propValue, hidePassword,rb, loginId));
									blockAuditProps.add(auditProp);
								}

								// add the props ArrayList as value to block audit
								blockAudit.put("BLOCK_AUDIT_PROPS_DS", new JRMapArrayDataSource(blockAuditProps.toArray()));
								blockAuditList.add(blockAudit);
							}
							templateAudit.put("BLOCK_DATA_DS", new JRMapArrayDataSource(blockAuditList.toArray()));
							auditData.add(templateAudit);
						}
						mapForReport.put(objectId, auditData.toArray());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapForReport;
	}

	private static String formatPropsForExportReport(String name, String value, boolean hidePassword,AdventNetResourceBundle rb,Long loginId) {
		// Produces the display text for one audit property in an exported report. It uses the same
		// password and time rules as the on-screen audit, plus an expansion of webhook execution
		// details.
		StringBuffer details = new StringBuffer();
		if(name.equalsIgnoreCase("admp.webhook.audit.webhook_execution_details")){
			JSONArray detailsArr = new JSONArray(value);
			// Each webhook becomes a numbered multi-line block. For two webhooks the lines start
			// "1. " and "2. ", each followed by tab-indented URL, method, headers, parameters and
			// response.
			for(int count = 0; count < detailsArr.length(); count++){
				JSONObject detail = detailsArr.getJSONObject(count);
				details.append(count+1+". "+rb.getString("admp.mgmt.bulk_creation.common.text.name")+" : "+rb.getString(detail.getString("WEBHOOK_NAME")));
				details.append("\n\t"+rb.getString("admp.admin.customaction.url")+" : "+detail.getString("URL"));
				details.append("\n\t"+rb.getString("admp.admin.customaction.method")+" : "+detail.getString("Method"));
				details.append("\n\t"+rb.getString("admp.admin.customaction.headers")+" : ");
				JSONArray headers = new JSONArray(String.valueOf(detail.get("HEADERS")));
				for(int i=0;i<headers.length();i++){
					JSONObject header = headers.getJSONObject(i);
					details.append("\n\t "+header.getString("NAME")+" = "+rb.getString(header.getString("VALUE")));
				}
				details.append("\n\t"+rb.getString("admp.admin.customaction.params")+" : ");
				JSONArray params = new JSONArray(String.valueOf(detail.get("PARAMETERS")));
				for(int i=0;i<params.length();i++){
					JSONObject param = params.getJSONObject(i);
					details.append("\n\t "+param.getString("NAME")+" = "+param.getString("VALUE"));
				}
				details.append("\n\t"+rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.response_message")+" : ");
				// RESPONSE is listed key by key when it parses as a JSON object; otherwise its raw
				// text is appended.
				try{
					JSONObject response = new JSONObject(String.valueOf(detail.get("RESPONSE")));
					for (Iterator<String> keys= response.keys(); keys.hasNext();) {
						String key = keys.next();
						details.append("\n\t "+key+" = "+rb.getString(String.valueOf(response.get(key))));
					}
				}catch(Exception e){
					details.append("\n\t\t"+String.valueOf(detail.get("RESPONSE")));
				}
				details.append("\n");
			}
			// HTML character entities are decoded once, over the whole assembled text.
			return EscapeUtil.decodeHTMLChars(details.toString());
		}else if(name.equalsIgnoreCase("password") || name.equals("admp.mgmt.user_mgmt.reset_pwd.input.pwd")){
			// When hidden, the password shows as a fixed eight asterisks here, while
			// getIMExecutionAudit uses the configured mask value.
			return hidePassword?"********":rb.getString(value);
		}else if(name.equalsIgnoreCase("admp.orchestration.block.prop.end_time") || name.equalsIgnoreCase("admp.orchestration.block.prop.start_time")){
			return DateTimeUtil.formatDate(Long.valueOf(value), loginId);
		}
		return rb.getString(value);
	}

	public static boolean isTemplateInUse(String templateId, String attribName) throws Exception{
		// Reports whether any block input for the attribute lists the template id, over templates
		// whose STATUS passes the criterion against 3. Query errors propagate to the caller.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeInput"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join(Table.getTable("ADSIMBlockTypeInput"), Table.getTable("ADSIMDBlockInput"),
				new String[] { "BLOCK_TYPE_INPUT_ID" }, new String[] { "BLOCK_TYPE_INPUT_ID" }, 1));
		query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table.getTable("ADSIMDataBlock"),
				new String[] { "DATA_BLOCK_ID" }, new String[] { "DATA_BLOCK_ID" }, 1));
		query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMDataTemplate"),
				new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
		Criteria crit = new Criteria(Column.getColumn("ADSIMBlockTypeInput", "ATTRIBUTE_NAME"),attribName,0);
		crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"),Integer.valueOf(3),1));
		query.setCriteria(crit);
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		Iterator iterator = dataObj.getRows("ADSIMDBlockInput");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String ids = (String) row.get("VALUE");
			// The stored value is treated as a JSON-style list. ["12","34"] becomes "12,34", then
			// ["12","34"], so templateId "34" matches. The comparison is on exact strings, so any
			// spaces around entries are kept.
			ArrayList idsList = new ArrayList(Arrays.asList(ids.replace("[", "").replace("]", "").replace("\"", "").split(",")));
			if(idsList.contains(templateId)){
				return true;	
			}
		}
		return false;
	}

	public static ArrayList getAttributeList(Integer reportId) {
		// Collects the distinct LDAP names of the report's attributes, table by table in order.
		// objectSID and objectGUID are appended at the end only when absent, so
		// ["cn","objectGUID"] becomes ["cn","objectGUID","objectSID"].
		ArrayList attributeList = new ArrayList();
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
		for (int i = 0; i < tableNames.size(); i++) {
			ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportId);
			for (int j = 0; j < l.size(); j++) {
				Properties p = (Properties) l.get(j);
				if (!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
					attributeList.add(p.get("ATTRIB_LDAP_NAME"));
				}
			}
		}
		//always include objectSID and objectGUID
		if (!attributeList.contains("objectSID")) {
			attributeList.add("objectSID");
		}
		if (!attributeList.contains("objectGUID")) {
			attributeList.add("objectGUID");
		}
		return attributeList;
	}

	public static boolean isOrchestrationLicensed(){
		return LicenseMgr.getInstance().isModuleLicensed("Orchestration");
	}

	public static DataObject getAutomationVsOrchestrationTemplateDO(Long templateId) {
		// Finds the automations whose orchestration input names the template. Passing 0 drops the
		// template filter and returns every automation that uses any template;
		// getAutomationTemplateIds relies on this. Returns null on error.
		DataObject dataObject = null;
		try {
			String variableName = "orchestration";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
			selectQuery.addJoin(new Join("ADSMAutomation", "ADSMAutomationRequestActions", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMAutomationRequestActions", "AutoReqActionInputDetails", new String[]{"AUTO_REQACTION_DETAILS_ID"}, new String[]{"AUTO_REQACTION_DETAILS_ID"}, 1));
			selectQuery.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[]{"ACTION_SINGLE_INPUT_ID"}, new String[]{"ACTION_SINGLE_INPUT_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("AutoReqActionInputDetails", "VARIABLE_NAME"), variableName, 0);
			if(templateId != 0){
				criteria = criteria.and(new Criteria(Column.getColumn("AutoReqActionMultiInputDetails", "CLIENT_VALUE"), templateId, 0));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	public static DataObject getAutomationPolicyVsOrchestrationTemplateDO(Long templateId) {
		// The same lookup as above over automation policies and their task inputs, with
		// SERVER_VALUE compared to the template id. 0 again means every template.
		DataObject dataObject = null;
		try {
			String variableName = "orchestration";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMAutomationPolicy"));
			selectQuery.addJoin(new Join("ADSMAutomationPolicy", "ADSMTaskSet", new String[]{"AUTO_POLICY_ID"}, new String[]{"AUTO_POLICY_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMTaskSet", "ADSMTaskSetDetails", new String[]{"ADTASK_SET_ID"}, new String[]{"ADTASK_SET_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMTaskSetDetails", "ADSMTaskInputDetails", new String[]{"ADTASK_DETAILS_ID"}, new String[]{"ADTASK_DETAILS_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMTaskInputDetails", "ADSMTaskMultipleInputDetails", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMTaskInputDetails", "VARIABLE_NAME"), variableName, 0);
			if(templateId != 0){
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMTaskMultipleInputDetails", "SERVER_VALUE"), templateId, 0));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	public static DataObject getOrchestrationProfileVsOrchestrationTemplateDO(Long templateId) {
		// Joins orchestration profiles to their templates. With 0 there is no criteria at all, so
		// every profile with a template link is returned.
		DataObject dataObject = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OrchestrationProfile"));
			selectQuery.addJoin(new Join("OrchestrationProfile", "OrchestrationProfileVsTemplate", new String[]{"ORCHESTRATION_PROFILE_ID"}, new String[]{"ORCHESTRATION_PROFILE_ID"}, 1));
			if(templateId != 0){
				Criteria criteria = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "TEMPLATE_ID"), templateId, 0);
				selectQuery.setCriteria(criteria);
			}
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	public static DataObject getWFReqVsOrchestrationTemplateDO(Long templateId) {
		// Walks from workflow request details through the monitor task inputs down to the
		// orchestration value. It also compares request STATUS against the closed and cancelled
		// constants. 0 drops the template filter.
		DataObject dataObject = null;
		try {
			String variableName = "orchestration";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMRequestDetails"));
			selectQuery.addJoin(new Join("ADSMRequestDetails", "ADSMRequests", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 1));
			selectQuery.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"), new int[]{WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED,WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED}, 9);
			criteria = criteria.and(Column.getColumn("ReqMonitorTaskInputDetails", "VARIABLE_NAME"), variableName, 0);
			if(templateId != 0){
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "SERVER_VALUE"), templateId, 0));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	public static HashSet<Long> getDelegatedTemplateIds(Long loginId){
		// Unions template ids mapped to the login (matched together with login id 1 in one
		// criterion) with every group template mapping. The group query has no criteria, so all
		// group-delegated templates are included whatever the login.
		HashSet<Long> templateIds = new HashSet<Long>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FcHDTtoTemplateMapping"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), new Long[]{1L,loginId}, 9);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("FcHDTtoTemplateMapping");
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					Long templateId = (Long) r.get("TEMPLATE_ID");
					if(!templateIds.contains(templateId)){
						templateIds.add(templateId);
					}
				}
			}
			SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("FcHDTtoGroupTemplateMapping"));
			selectQuery1.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject1 = CommonUtil.getPersistence().get(selectQuery1);
			if(!dataObject1.isEmpty()) {
				Iterator itr = dataObject1.getRows("FcHDTtoGroupTemplateMapping");
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					Long templateId = (Long) r.get("TEMPLATE_ID");
					if(!templateIds.contains(templateId)){
						templateIds.add(templateId);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return templateIds;
	}

	public static HashSet<Long> getAutomationTemplateIds(){
		// CLIENT_VALUE is stored as text and parsed. One non-numeric value ends the loop, and the
		// ids gathered so far are returned.
		HashSet<Long> templateIds = new HashSet<Long>();
		try {
			DataObject dataObject = OrchestrationUtil.getAutomationVsOrchestrationTemplateDO(0L);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("AutoReqActionMultiInputDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long templateId = Long.parseLong((String) row.get("CLIENT_VALUE"));
					templateIds.add(templateId);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return templateIds;
	}

	public static HashSet<Long> getAutomationPolicyTemplateIds(){
		HashSet<Long> templateIds = new HashSet<Long>();
		try {
			DataObject dataObject = OrchestrationUtil.getAutomationPolicyVsOrchestrationTemplateDO(0L);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("ADSMTaskMultipleInputDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long templateId = Long.parseLong((String) row.get("SERVER_VALUE"));
					templateIds.add(templateId);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return templateIds;
	}

	public static HashSet<Long> getOrchestrationProfileTemplateIds(){
		// TEMPLATE_ID is already a Long here, so unlike the sibling methods no parsing is needed.
		HashSet<Long> templateIds = new HashSet<Long>();
		try {
			DataObject dataObject = OrchestrationUtil.getOrchestrationProfileVsOrchestrationTemplateDO(0L);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("OrchestrationProfileVsTemplate");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long templateId = (Long) row.get("TEMPLATE_ID");
					templateIds.add(templateId);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return templateIds;
	}

	public static HashSet<Long> getWFReqTemplateIds(){
		HashSet<Long> templateIds = new HashSet<Long>();
		try {
			DataObject dataObject = OrchestrationUtil.getWFReqVsOrchestrationTemplateDO(0L);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("ReqMonitorTaskMultiInput");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long templateId = Long.parseLong((String) row.get("SERVER_VALUE"));
					templateIds.add(templateId);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return templateIds;
	}

	public static String getAutomationList(Long templateId){
		// Joins the names of automations using the template with ", " between them; for example, A
		// and B give "A, B", and no users give "". The policy, profile and request list methods
		// below follow the same pattern.
		String automationList = "";
		try{
			StringBuilder stringBuilder = new StringBuilder();
			DataObject dataObject = getAutomationVsOrchestrationTemplateDO(templateId);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("ADSMAutomation");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					stringBuilder.append((String) row.get("AUTOMATION_NAME"));
					if(iterator.hasNext()){
						stringBuilder.append(", ");
					}
				}
			}
			automationList = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return automationList;
	}

	public static String getAutomationPolicyList(Long templateId){
		String automationPolicyList = "";
		try{
			StringBuilder stringBuilder = new StringBuilder();
			DataObject dataObject = getAutomationPolicyVsOrchestrationTemplateDO(templateId);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("ADSMAutomationPolicy");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					stringBuilder.append((String) row.get("AUTO_POLICY_NAME"));
					if(iterator.hasNext()){
						stringBuilder.append(", ");
					}
				}
			}
			automationPolicyList = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return automationPolicyList;
	}

	public static String getOrchestrationProfileList(Long templateId,AdventNetResourceBundle rb){
		String orchestrationProfileList = "";
		try{
			StringBuilder stringBuilder = new StringBuilder();
			DataObject dataObject = getOrchestrationProfileVsOrchestrationTemplateDO(templateId);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("OrchestrationProfile");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					stringBuilder.append(rb.getString((String) row.get("ORCHESTRATION_PROFILE_NAME")));
					if(iterator.hasNext()){
						stringBuilder.append(", ");
					}
				}
			}
			orchestrationProfileList = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return orchestrationProfileList;
	}

	public static String getUserDelegationList(Long templateId){
		// Lists the login names mapped to the template, excluding login id 1 through the second
		// criterion.
		String orchestrationDelegationList = "";
		try{
			StringBuilder stringBuilder = new StringBuilder();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FcHDTtoTemplateMapping"));
			selectQuery.addJoin(new Join("FcHDTtoTemplateMapping", "AAALogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("AAALogin", "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AAALogin", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), 1L, 1));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("AAALogin");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					stringBuilder.append((String) row.get("NAME"));
					if(iterator.hasNext()){
						stringBuilder.append(", ");
					}
				}
			}
			orchestrationDelegationList = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return orchestrationDelegationList;
	}

	public static String getGroupDelegationList(Long templateId){
		// Each group GUID is resolved to GROUP_NAME with a separate query per group. Groups
		// missing from the group details table contribute no name.
		String orchestrationDelegationList = "";
		try{
			StringBuilder stringBuilder = new StringBuilder();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FcHDTtoGroupTemplateMapping"));
			selectQuery.addJoin(new Join("FcHDTtoGroupTemplateMapping", "ADMPGroupBasedHDT", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("FcHDTtoGroupTemplateMapping", "TEMPLATE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("FcHDTtoGroupTemplateMapping", "UNIQUE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "TEMPLATE_ID"), templateId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("ADMPGroupBasedHDT");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String guid = (String) row.get("OBJECT_GUID");
					Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), guid, 0);
					DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);
					if (!dataObj.isEmpty()) {
						Row r2 = dataObj.getRow("ADSMGroupGeneralDetails");
						String groupName = (String)r2.getString("GROUP_NAME");
						stringBuilder.append(groupName);
						if(iterator.hasNext()){
							stringBuilder.append(", ");
						}
					}
				}
			}
			orchestrationDelegationList = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return orchestrationDelegationList;
	}

	public static String getWFReqList(Long templateId){
		String wfReqList = "";
		try{
			StringBuilder stringBuilder = new StringBuilder();
			DataObject dataObject = getWFReqVsOrchestrationTemplateDO(templateId);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("ADSMRequestDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					stringBuilder.append((String) row.get("SUBJECT"));
					if(iterator.hasNext()){
						stringBuilder.append(", ");
					}
				}
			}
			wfReqList = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return wfReqList;
	}

	public static void updateUnfinishedOrchestrationStatus() {
		// Rewrites every execution whose STATUS is 1 (executing) to 6 (interrupted), with the
		// interrupted message key and the current time as MODIFIED_TIME. Errors are printed and
		// the second log line is still written.
		sIMFLogger.log(Level.INFO,"Updating Interrupted orchestration's status started...");
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSIMEXECUTION");
			updateQuery.setUpdateColumn("STATUS", 6);
			updateQuery.setUpdateColumn("STATUS_MSG", "ads.incident_workflow.exec_status.interrupted");
			updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
			updateQuery.setCriteria(new Criteria(Column.getColumn("ADSIMEXECUTION", "STATUS"), Integer.valueOf(1), 0));
			DataAccess.update(updateQuery);
		}catch(Exception e) {
			e.printStackTrace();
		}
		sIMFLogger.log(Level.INFO,"Updating Interrupted orchestration's status finished...");
	}

	public static ArrayList getOrchestrationTemplateLayoutIds(){
		// Returns the values of modification_template_name block inputs, parsed as longs, over
		// templates whose STATUS passes the criterion against 3. Empty values are skipped. A
		// non-numeric value ends the loop, leaving the ids gathered so far.
		ArrayList layoutIds = new ArrayList();
		try{
			String attributeName = "modification_template_name";
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeInput"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSIMBlockTypeInput"), Table.getTable("ADSIMDBlockInput"),
					new String[] { "BLOCK_TYPE_INPUT_ID" }, new String[] { "BLOCK_TYPE_INPUT_ID" }, 1));
			query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table.getTable("ADSIMDataBlock"),
					new String[] { "DATA_BLOCK_ID" }, new String[] { "DATA_BLOCK_ID" }, 1));
			query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMDataTemplate"),
					new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSIMBlockTypeInput", "ATTRIBUTE_NAME"), attributeName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"),Integer.valueOf(3),1));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObj.getRows("ADSIMDBlockInput");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String value = (String) row.get("VALUE");
				if(value != null && !value.equals("")){
					layoutIds.add(Long.parseLong(value));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layoutIds;
	}

	public static Boolean isMgmtTempInUse(Long layoutId) {
		DataObject obj = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldsInRuleMultipleInputs"));
		// The pattern is built from the layout id; for example, 7 gives {"0":"7* to match against
		// SERVER_VALUE.
		Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleMultipleInputs", "SERVER_VALUE"), "{\"0\":\"" + layoutId + "*", 2);
		query.addJoin(new Join("FcFieldsInRuleMultipleInputs", "FcFieldsInRuleInputDetails", new String[] { "RULE_FIELD_SINGLE_INPUT_ID" }, new String[] { "RULE_FIELD_SINGLE_INPUT_ID" }, 2));
		query.addJoin(new Join("FcFieldsInRuleInputDetails", "FcFieldsInRuleDetails", new String[] { "RULE_FIELD_SINGLE_INPUT_ID" }, new String[] { "RULE_FIELD_ID" }, 2));
		query.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs", "RULE_FIELD_MULTIPLE_INPUT_ID"));
		query.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs", "SERVER_VALUE"));
	
		query.setCriteria(crit);
		obj = null;
		try {
			obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
			// Unlike most methods here, a DataAccessException is rethrown wrapped in
			// RuntimeException rather than swallowed.
			if (obj.isEmpty()) {
				return false;
			}
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	public static String getObjectType(int objectTypeId){
		// Maps 1 to "user" and 2 to "group"; any other id returns null.
		String objectType = null;
		switch(objectTypeId){
			case 1:
				objectType = "user";
				break;
			case 2:
				objectType = "group";
				break;
		}
		return objectType;
	}

	public static void assignOrchestrationTemplatesToAdmin(Long loginId) {
		// Hands every template created by the given login's user over to the admin's user id, in
		// one bulk update.
		try {
			Long userId = com.adventnet.sym.adsm.common.server.util.CommonUtil.getUserId(loginId);
			Long adminUserId = com.adventnet.sym.adsm.common.server.util.CommonUtil.getUserId(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID);
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSIMDataTemplate");
			updateQuery.setCriteria(new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userId, 0));
			updateQuery.setUpdateColumn("CREATED_BY", adminUserId);
			DataAccess.update(updateQuery);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static String validateScriptPath(String scriptPath,AdventNetResourceBundle rb) {
		// Returns "success" or a resource key for the first failed check. The order is: ".."
		// anywhere, a canonical path outside the safe folder, an extension other than bat, ps1 or
		// vbs, then a missing file. The safe folder setting, when non-empty, replaces the default
		// Scripts folder under server.dir.
		String message = "success";
		String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
		File safeFolder = new File(System.getProperty("server.dir") + File.separator + "Scripts");
		if(safeFolderValue != null && !safeFolderValue.equals("")){
			safeFolder = new File(safeFolderValue);
		}
		try {
			Path safeFolderPath = safeFolder.getCanonicalFile().toPath();
			// The extension is the text after the last dot and is compared case-sensitively.
			// "run.PS1" is rejected, and a path with no dot yields the whole path as its
			// extension.
			String extension = scriptPath.substring(scriptPath.lastIndexOf(".") + 1);
			String[] allowedExtensions = { "bat", "ps1", "vbs" };
			if (scriptPath.contains("..")) {
				// Only this check returns formatted text rather than a bare key, with ".." filled
				// into the message.
				return MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script.restricted_string"), new Object[] { ".." });
			} else if (!new File(scriptPath).getCanonicalFile().toPath().startsWith(safeFolderPath)) {
				return "admp.mgmt.user_mgmt.cre_single_user.statmsg.custom_script.invalid_file_location";
			} else if (!new ArrayList<>(Arrays.asList(allowedExtensions)).contains(extension)) {
				return "admp.orchestration.cscript.invalid_extension";
			} else if (!new File(scriptPath).exists()) {
				return "ads.incident_workflow.file_not_found";
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = "admp.orchestration.cscript.invalid_file_path";
		}
		return message;
	}

	public static DataObject getAuditDataObject(ArrayList<Long> auditIdList) {
		// Same as the two-argument form without an object id filter.
		return getAuditDataObject(auditIdList, null);
	}

	public static DataObject getAuditDataObject(ArrayList<Long> auditIdList,ArrayList<Long> auditObjIdList) {
		// Runs the query twice. The first run reads USER_INDEX and TEMPLATE_CATEGORY_ID from the
		// first audit object row, which decides the extra join; the second run returns the final
		// data. Returns null on error.
		DataObject auditDataObject = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
			selectQuery.addJoin(new Join("ADSMAuditDetails","ADSMAuditObjs",new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},2));
			Criteria criteria =  new Criteria(Column.getColumn("ADSMAuditDetails","AUDIT_ID"),auditIdList.toArray(new Long[auditIdList.size()]),8);
			if(auditObjIdList != null && !auditObjIdList.isEmpty()){
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"),auditObjIdList.toArray(new Long[auditObjIdList.size()]),8));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null,"*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Long userIndex = null;
			Long templateCategoryId = null;
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("ADSMAuditObjs");
				userIndex = (Long) row.get("USER_INDEX");
				templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
			}

			// With a user index, bulk single values are joined when a template category is
			// present, otherwise naming attributes are joined. Without a user index, audit object
			// properties are joined. The first row decides this for all objects in the result.
			if(userIndex != null){
				if(templateCategoryId != null) {
					selectQuery.addJoin(new Join("ADSMAuditObjs", "FcBulkUserSingleVals", new String[] { "USER_INDEX" }, new String[] { "OBJECT_INDEX_ID" }, 1));
				} else {
					selectQuery.addJoin(new Join("ADSMAuditObjs", "ADSMAUNamingAttributes", new String[] { "USER_INDEX" }, new String[] { "USER_INDEX" }, 1));
				}
			}else{
				selectQuery.addJoin(new Join("ADSMAuditObjs","ADSMAuditObjProps",new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},1));
			}

			auditDataObject = CommonUtil.getPersistence().get(selectQuery);
		}catch(Exception exception){
			exception.printStackTrace();
		}
		return auditDataObject;
	}
	
	/**
	 * Get destination block id of given source block
	 * 
	 * @param currentBlockId
	 * @param imDataLinkList
	 * @return destinationBlockId
	 */
	public static Long getDestinationBlockId(Long currentBlockId,ArrayList<IMDLink> imDataLinkList)
	{
		// Scans the links in order and returns the destination of the first link whose source
		// matches. For links 4→5 and 4→6, block 4 gives 5. Returns -1 when no link matches.
		Long destinationBlockId = -1L;
		try {
			Iterator iterator = imDataLinkList.iterator();
			while(iterator.hasNext()) {
				IMDLink imDLink = (IMDLink) iterator.next();
				Long sourceBlockId = imDLink.getSourceBlockId();
				if (sourceBlockId.equals(currentBlockId)) {
					destinationBlockId = imDLink.getDestinationBlockId();
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return destinationBlockId;
	}

	public static void addOrchestrationScheduledTask(Long scheduleId,Long executionId,Long blockId){
		// Persists one row linking the schedule to the execution and the block waiting on it.
		try{
			DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().constructDataObject();

			Row orchestrationScheduledTaskRow = new Row("OrchestrationScheduledTask");
			orchestrationScheduledTaskRow.set("SCHEDULE_ID",scheduleId);
			orchestrationScheduledTaskRow.set("EXECUTION_ID",executionId);
			orchestrationScheduledTaskRow.set("BLOCK_ID",blockId);
			dataObject.addRow(orchestrationScheduledTaskRow);
			CommonUtil.getPersistence().add(dataObject);
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}

	public static Long createScheduler(String scheduleName,String timeDelayValue,String timeDelayUnit) {
		// Creates a one-time schedule for the orchestration task and returns its SCHEDULE_ID, or 0
		// on any error, including a non-numeric delay.
		Long scheduleId = 0L;
		try{
			String taskName = "OrchestrationScheduledTask";

			Long taskId = SchedulerUtil.getTaskID(taskName);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

			Row scheduleRow = new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME", scheduleName);
			dataObject.addRow(scheduleRow);

			Row scheduledTaskRow = new Row("Scheduled_Task");
			scheduledTaskRow.set("ADMIN_STATUS",Integer.valueOf(3));
			scheduledTaskRow.set("AUDIT_FLAG",true);
			scheduledTaskRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduledTaskRow.set("TASK_ID", taskId);
			scheduledTaskRow.set("TRANSACTION_TIME",-1);
			dataObject.addRow(scheduledTaskRow);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int duration = Integer.parseInt(timeDelayValue);
			// The unit is lowercased first, so "Minutes" works. An unknown unit adds no delay and
			// the task is due now.
			switch(timeDelayUnit.toLowerCase()){
				case "seconds":
					calendar.add(Calendar.SECOND,duration);
					break;
				case "minutes":
					calendar.add(Calendar.MINUTE,duration);
					break;
				case "hours":
					calendar.add(Calendar.HOUR,duration);
					break;
				case "days":
					calendar.add(Calendar.DATE,duration);
					break;
			}

			long currentTime = System.currentTimeMillis();
			long addedTime = calendar.getTimeInMillis();
			//schedules due within ten minutes are also added to the time map directly
			boolean isScheduledWithinTenMinutes = (addedTime - currentTime) < 10*60*1000L;
			CalendarRowConfig calendarRowConfig = new CalendarRowConfig();
			calendarRowConfig.setScheduleType("None");
			calendarRowConfig.setStartDate(calendar.get(Calendar.DATE),calendar.get(Calendar.MONTH),calendar.get(Calendar.YEAR));
			calendarRowConfig.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));

			Row calendarRow = calendarRowConfig.toCalendarRow();
			calendarRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			dataObject.addRow(calendarRow);

			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			taskInputRow.set("TASK_ID", taskId);
			taskInputRow.set("ADMIN_STATUS", Integer.valueOf(3));
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("orchestrationThreadPool"));

			// The next run time is computed from the calendar row already added to this
			// DataObject, so the calendar row must be added before this call.
			Long time = ScheduleUtil.calculateNextScheduleTime(dataObject, new Long(-1), false);

			taskInputRow.set("SCHEDULE_TIME", new java.sql.Timestamp(time));
			dataObject.addRow(taskInputRow);
			CommonUtil.getPersistence().add(dataObject);

			if (isScheduledWithinTenMinutes) {
				// The instance id is read back from the DataObject after add, since the stored
				// Task_Input row carries its generated INSTANCE_ID.
				Row tiRow = dataObject.getFirstRow("Task_Input");
				Long instanceId = (Long) tiRow.get("INSTANCE_ID");
				Long scheduleTime = ((Timestamp) tiRow.get("SCHEDULE_TIME")).getTime();
				Long poolId = (Long) tiRow.get("POOL_ID");
				String poolName = PersistenceUtil.getPoolName(poolId);
				if (scheduleTime != -1) {
					TimeMap timeMap = TimeMap.getInstance(poolName);
					timeMap.addToTimeMap(instanceId, scheduleTime);
				}
			}
			scheduleId = (Long)scheduleRow.get("SCHEDULE_ID");
		}catch(Exception exception){
			exception.printStackTrace();
		}
		return scheduleId;
	}
	public static ArrayList getMacroList(JSONObject blockInputs,String blockHandler)
	{
		ArrayList macroList = new ArrayList();
		try {
			switch (blockHandler) {
				case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMWebhookHandler": {
					// webhookIds is a JSON array string of string ids, such as ["3","8"]; the
					// macro names of each webhook are appended in order.
					JSONArray selectedWebhookIds = new JSONArray((String) blockInputs.get("webhookIds"));
					for (Object webhookIdStr : selectedWebhookIds) {
						Long webhookTemplateId = Long.valueOf((String) webhookIdStr);
						Webhook webhook = new Webhook(webhookTemplateId);
						ArrayList macros = webhook.getAllMacroNames();
						macroList.addAll(macros);
					}
					break;
				}
				case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMNotificationHandler": {
					JSONArray selectedNotificationTemplateIds = new JSONArray((String) blockInputs.get("notificationTemplateIds"));
					ArrayList notificationTemplateIds = new ArrayList();
					for (Object notificationIdStr : selectedNotificationTemplateIds) {
						Long notificationTemplateId = Long.valueOf((String) notificationIdStr);
						if (!notificationTemplateIds.contains(notificationTemplateId)) {
							notificationTemplateIds.add(notificationTemplateId);
						}
						// This call runs inside the loop with the growing id list, so macros of
						// earlier templates are added again on each pass.
						macroList.addAll(NotificationTemplateHandler.getMacrosListForSync(notificationTemplateIds));
					}
					break;
				}
				case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMModifyUserHandler": {
					// Only the "modify_by_csv" mode (case-insensitive) contributes macros: the
					// trimmed search attribute names from the attribute config.
					if (((String) blockInputs.get("modifyByType")).equalsIgnoreCase("modify_by_csv")) {
						JSONObject attributeConfig = new JSONObject((String) blockInputs.get("selectAttributeToModify"));
						JSONArray searchAttrNames = (JSONArray) (attributeConfig.has("searchAttrNames") ? (JSONArray) attributeConfig.get("searchAttrNames") : null);
						if (searchAttrNames != null) {
							for (int i = 0; i < searchAttrNames.length(); i++) {
								macroList.add(((String) searchAttrNames.get(i)).trim());
							}
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return macroList;
	}
	
}
