/*
 * Resumes a paused orchestration execution when its schedule fires. It reads the execution's
 * stored values by schedule id, marks the pending time-delay audit row as done, and then either
 * closes the execution or builds an input map for every block of the template. In the second case
 * it queues the execution with the execution handler, starting at the stored block.
 * getUserProperties reads the object's attributes first, running a blocking attribute sync when
 * certain blocks need fresh values. Each step catches and prints its own exceptions, so no failure
 * reaches the task engine.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ads.fw.incident.imworkflow.IMDBlock;
import com.calvodex.ads.fw.incident.imworkflow.IMDLink;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import com.calvodex.ads.fw.incident.imworkflow.IMExecuteTemplateAction;
import com.calvodex.ads.fw.incident.imworkflow.IMExecutionHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class OrchestrationScheduledTask implements Task{

	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		try {
		    Long scheduleId = taskContext.getScheduleID();
			// Every later value is cast from this flattened column-name map; a column the query
			// did not return comes back as null.
			HashMap orchestrationScheduledTaskProps = getOrchestrationScheduledTaskProps(scheduleId);
			
			Long loginId = (Long) orchestrationScheduledTaskProps.get("LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			String domainName = (String) orchestrationScheduledTaskProps.get("OBJECT_DOMAIN");
			// Fixed at 1, so getUserProperties below always picks USER_REPORTS for the sync.
			Integer objectType = 1;
			String objectGUID = (String) orchestrationScheduledTaskProps.get("OBJECT_GUID");
			Long auditObjectId = (Long) orchestrationScheduledTaskProps.get("OBJECT_ID");
			Long orchestrationTemplateId = (Long) orchestrationScheduledTaskProps.get("TEMPLATE_ID");
			Long executionId = (Long) orchestrationScheduledTaskProps.get("EXECUTION_ID");
			Long resumedBlockId = (Long) orchestrationScheduledTaskProps.get("BLOCK_ID");
			Long auditId = (Long) orchestrationScheduledTaskProps.get("AUDIT_ID");

			// Runs before the -1 check so the waiting audit row is closed even when the execution
			// ends here.
			updateTimeDelayAuditStatus(executionId, rb);

			// No block left to resume: the execution is complete
			if(resumedBlockId == -1) {
				IMUtil.auditExecutionCompleted(executionId, 2, "ads.incident_workflow.exec_status.completed_successfully");
				return;
			}

			// Status 1 with the inputs-received message is recorded before the block inputs are
			// built and the execution is queued.
			IMUtil.auditExecutionCompleted(executionId, 1, "ads.incident_workflow.status.inputs_received");

			// Shared values that are copied into each block's own input map below.
			HashMap inputs = new HashMap();
			inputs.put("rb", rb);
			inputs.put("domainName", domainName);
			inputs.put("objectType", objectType);
			inputs.put("objectGuid", objectGUID);
			inputs.put("executedBy", loginId);
			inputs.put("loginId", loginId);

			IMDataTemplate orchestrationTemplate = new IMDataTemplate(orchestrationTemplateId);
			Long templateId = orchestrationTemplate.getTemplateId();
			ADMPMacroParser macroParser = new ADMPMacroParser(auditObjectId, objectGUID, objectType, new Hashtable(), loginId, domainName, String.valueOf(orchestrationTemplate.getTemplateName()) , "admp.common.text.orchestration", rb);
			// Initialised once; the same parser instance is placed in every block's map, and its
			// audit object id is read for each block's audit data.
			macroParser.init();
			inputs.put("macroParser", macroParser);
			inputs.put("orchestrationTemplateName", orchestrationTemplate.getTemplateName());

			// May block while an attribute sync runs; see getUserProperties.
			HashMap userProperties = getUserProperties(objectGUID, orchestrationTemplate, objectType, domainName, loginId);

			inputs.put("userProps", userProperties);

			HashMap blockVsInputMap = new HashMap();


			ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();
			ArrayList<IMDLink> imDataLinkList = orchestrationTemplate.getDLinkList();

			// Builds one map per block, keyed by the block id as a string, from that block's JSON
			// input details plus the shared inputs.
			for(IMDBlock imdBlock : imDataBlockList) {
				JSONObject blockInputs = imdBlock.getInputDetails();

				HashMap blockSpecificInputs = new HashMap();

				Iterator iterator = blockInputs.keys();

				while(iterator.hasNext()) {
					String attributeName = (String) iterator.next();

					blockSpecificInputs.put(attributeName, blockInputs.get(attributeName));
				}

				// Applied after the block's own inputs, so a block input whose key matches a
				// shared one, such as "rb" or "loginId", is replaced by the shared value.
				blockSpecificInputs.putAll(inputs);

				Long auditObjId = macroParser.getAuditObjId();
				ArrayList<Long> auditObjIdList = new ArrayList();
				auditObjIdList.add(auditObjId);
				ArrayList<Long> auditIDList = new ArrayList();
				auditIDList.add(auditId);
				// Loaded from the stored audit id and the parser's audit object id; both are the
				// same for every block, but the lookup runs once per block.
				DataObject auditDataObject = OrchestrationUtil.getAuditDataObject(auditIDList , auditObjIdList);

				blockSpecificInputs.put("auditDataObj", auditDataObject);

				// The next block is resolved from the template's links and stored with this
				// block's inputs.
				Long destinationBlockId = OrchestrationUtil.getDestinationBlockId(imdBlock.getDBlockId(), imDataLinkList);
				blockSpecificInputs.put("destinationBlockId", destinationBlockId);

				blockVsInputMap.put(imdBlock.getDBlockId().toString() , blockSpecificInputs);
			}

            // Execution restarts at the stored block rather than the template start, while the map
            // still carries inputs for every block.
            IMExecuteTemplateAction task = new IMExecuteTemplateAction(resumedBlockId, templateId, executionId, blockVsInputMap);
			IMExecutionHandler.getInstance().addTask(task, executionId, templateId);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

	/**
	 * Selects this execution's audit rows with status 7 through a join on EXECUTION_ID. It sets
	 * only the first such row to status 2 with the localized time-delay success message. If no row
	 * matches, nothing is written.
	 */
	private static void updateTimeDelayAuditStatus(Long executionId, AdventNetResourceBundle rb) {
		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
			Criteria criteria = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSIMExecutionAudit", "STATUS"), Integer.valueOf(7), 0));
			selectQuery.setCriteria(criteria);
			selectQuery.addJoin(new Join("ADSIMExecution", "ADSIMExecutionAudit", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, 2));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSIMExecutionAudit");
				row.set("STATUS", Integer.valueOf(2));
				row.set("STATUS_MSG", rb.getString("ads.incident_workflow.audit.time_delay_success"));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Joins the scheduled task to its execution, orchestration audit, audit object and audit
	 * detail rows. It flattens the first row of every returned table into one map keyed by bare
	 * column name. On an exception it returns whatever was collected, possibly an empty map.
	 */
	private static HashMap getOrchestrationScheduledTaskProps(Long scheduleId) {
		HashMap props = new HashMap();

		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OrchestrationScheduledTask"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("OrchestrationScheduledTask", "SCHEDULE_ID"), scheduleId, 0));

			selectQuery.addJoin(new Join("OrchestrationScheduledTask", "ADSIMExecution", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, 2));
			selectQuery.addJoin(new Join("ADSIMExecution", "ADSMOrchestrationExecutionAudit", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, 2));

			selectQuery.addJoin(new Join("ADSMOrchestrationExecutionAudit", "ADSMAuditObjs", new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMAuditObjs", "ADSMAuditDetails", new String[] {"AUDIT_ID"}, new String[] {"AUDIT_ID"}, 2));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			List tableNames = dataObject.getTableNames();

			// Tables share one key space, so a column name that appears in several tables keeps
			// the value of whichever table is read last.
			for (Object tableNameObj : tableNames) {
				String tableName = (String) tableNameObj;

				Row row = dataObject.getFirstRow(tableName);
				List columnNames = row.getColumns();

				for(Object columnNameObj : columnNames) {
					String columnName = (String) columnNameObj;

					Object columnValue = row.get(columnName);

					// Null columns are skipped, so an earlier non-null value with the same name is
					// not cleared.
					if(columnValue != null) {
						props.put(columnName, columnValue);
					}
				}
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return props;
	}


	/**
	 * Returns an empty map when the GUID is null. Otherwise it merges the attribute options needed
	 * by every block's handler and reads those properties for the object. Before the read, it
	 * syncs the macro attributes used by webhook, notification or modify-user blocks.
	 */
	private static HashMap getUserProperties(String objectGUID, IMDataTemplate orchestrationTemplate, Integer objectType, String domainName, Long loginId) {
		HashMap userProperties = new HashMap();
		Set<String> optionList = new HashSet();
		ArrayList macroList = new ArrayList();
		Boolean isSyncNeeded = false;

		if (objectGUID != null) {

			// A braced GUID is unwrapped to the text between the first "{" and the first "}", e.g.
			// "{X}" becomes "X".
			if (objectGUID.startsWith("{")) {
				objectGUID = objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.indexOf("}"));
			}

			ArrayList<IMDBlock> imDataBlockList = orchestrationTemplate.getDBlockList();

			for (IMDBlock imDBlock : imDataBlockList) {

				JSONObject imBlockObject = IMCacheManager.getInstance().getBlock(imDBlock.getBlockId());
				String blockHandler = (String) imBlockObject.get("BLOCK_HANDLER_CLASS");

				// Options are gathered from every block, while macros are gathered only for the
				// three handler classes checked next.
				optionList.addAll(OrchestrationUtil.getOptionList(blockHandler));

				if (blockHandler.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMWebhookHandler") || blockHandler.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMNotificationHandler") || blockHandler.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMModifyUserHandler")) {
					isSyncNeeded = true;
					JSONObject blockInputs = imDBlock.getInputDetails();
					macroList.addAll(OrchestrationUtil.getMacroList(blockInputs, blockHandler));
				}
			}

			if (isSyncNeeded) {
				// Passing the list through a HashSet removes duplicate macros but does not keep
				// their order.
				Set<String> set = new HashSet(macroList);
				macroList.clear();
				macroList.addAll(set);

				String reportType = (objectType == 1 ? "USER_REPORTS" : "GROUP_REPORTS");
				// Keeps only attributes valid for the report type; if none remain, no sync is
				// started.
				macroList = ADSyncUtil.getValidAttributeList(reportType, macroList);

				try {
					if (!macroList.isEmpty()) {
						// Waits for the sync to finish so the property read below sees fresh
						// values; a sync failure is printed and the read still runs.
						ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, macroList, Boolean.valueOf(true));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			userProperties = OrchestrationUtil.getUserProps(optionList, objectGUID, domainName, loginId);
		}
		return userProperties;
	}	
}
