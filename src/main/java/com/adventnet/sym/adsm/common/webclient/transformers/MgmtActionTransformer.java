/*
 * Builds the HTML shown in action and status cells of scheduler, automation and delayed-task
 * grids. The single renderCell method picks a markup by testing the column name, then the
 * moduleName entry, then the cvId entry of the row map, in a fixed order, so earlier tests win.
 * For example, an ACTION cell in a scheduler module never reaches the automation-policy test. Each
 * branch reads its row fields from inputValues, localizes labels through the resource bundle, and
 * emits anchors or icons whose href or onclick calls named client-side script handlers. The row's
 * own id arrives as value and is also embedded in element ids such as AccStatImg_<id>.
 */
package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.HashMap;

/**
 * Holds no fields, so one instance can render any number of cells.
 */
public class MgmtActionTransformer implements Transformers
{
	/**
	 * Returns a String from the scheduler-action, automation-policy and fallback branches, and a
	 * StringBuilder from the RUN_NOW, STATUS_DISPLAY and delayed-task branches, so the result's
	 * runtime type varies by branch.
	 */
	@Override
	public Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties, HashMap inputValues, boolean isExport)
	{
		Object resultValue	= value;
		Long cvId = (Long)inputValues.get("cvId");
		// This cast runs on every call, so value must be a Long or null whatever the column. Any
		// other type throws ClassCastException before a branch is chosen.
		Long schedulerIdVal = (Long) resultValue;
		String moduleName=(String)inputValues.get("moduleName");
		// Handles only the ACTION column of the two scheduler modules; a null moduleName skips
		// this branch.
		if(columnName.equalsIgnoreCase("ACTION") && moduleName != null && (moduleName.equalsIgnoreCase("VIEWADVSCHEDULER") || moduleName.equalsIgnoreCase("VIEWSCHEDULER")))
		{
			StringBuilder sb = new StringBuilder();
			String status  = (String)inputValues.get("Status");
			String schedulerName = (String)inputValues.get("SchedulerName");
			String modifyScheduler = (String)inputValues.get("modifyScheduler");
			Long schedulerOwner = (Long)inputValues.get("schedulerOwner");
			// The scheduler name lands inside a quoted script argument within an HTML attribute.
			// It therefore goes through the script escaper first and the HTML escaper second, and
			// only the escaped form is printed.
			String escapedName = ClientUtil.htmlEscape(ClientUtil.scriptEscape(schedulerName));
			Long createdBy = (Long)inputValues.get("CREATED_BY");
			// The tooltip names the action a click will perform. An active scheduler shows the
			// enabled image with the "disable" text, and a DEACTIVATED one (any case) shows the
			// disabled image with the "enable" text. Status must be non-null.
			String Image = "/images/enabled.gif";
			String toolTip = rb.getString("admp.reports.schedule_reports.scheduler.disable_the_scheduler");   
			if(status.equalsIgnoreCase("DEACTIVATED")){
				Image = "/images/disabled.gif";
				toolTip = rb.getString("admp.reports.schedule_reports.scheduler.enable_the_scheduler");
			}else{
				Image = "/images/enabled.gif";
				toolTip = rb.getString("admp.reports.schedule_reports.scheduler.disable_the_scheduler");
			}
			String style = "";
			// Anything other than "true" in any case, including "false", adds a not-allowed cursor
			// style, but the links are still emitted. The same modifyScheduler text is also passed
			// unquoted into each script call, where it reads as a bare script value.
			if(!modifyScheduler.equalsIgnoreCase("true")){
				style =  "style=\"cursor:not-allowed\"";
			}
			if(moduleName.equalsIgnoreCase("VIEWADVSCHEDULER")){
				// Casting the map entry to int requires an Integer under rvId; an absent entry
				// throws NullPointerException. The advanced editor receives rvId, while the plain
				// editor in the else branch receives the escaped name and the id instead.
				int rvId = (int)inputValues.get("rvId");
				sb.append("<span style=\"width:160px;word-wrap: break-word; float: left;\" >");
				sb.append("<a href=\"javascript:AdvancedScheduler.enableDisable('"+value+"',"+modifyScheduler+")\"  class=\"f-left\" alt=\""+toolTip+"\" title=\""+toolTip+"\" "+style+" >");
				sb.append("<img id=AccStatImg_"+value+" status='"+status+"' border=\"0\" src=\""+Image+"\">");
				sb.append("</a>&nbsp;&nbsp;");
				sb.append("<a href=\"javascript:AdvancedScheduler.deleteSchedule('"+value+"', '"+escapedName+"',"+modifyScheduler+")\"  title=\""+rb.getString("admp.reports.schedule_reports.scheduler.delete")+"\"  class=\"f-left admp-m0-5\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.delete")+"\""+style+" >");
				sb.append("<img border=\"0\" src=\"/images/deleterole.gif\">");
				sb.append("</a>&nbsp;&nbsp;");
				sb.append("<a href=\"javascript:AdvancedScheduler.editSchedule('"+value+"','"+rvId+"',"+modifyScheduler+")\" class=\"f-left admp-m0-5\" title=\""+rb.getString("admp.reports.schedule_reports.scheduler.edit")+"\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.edit")+"\""+style+" >");
				sb.append("<img  border=\"0\" src=\"/images/modify_role.gif\"></a>");
				// Starts hidden with display:none and carries the id share_<id>, so it can be
				// located by that id.
				sb.append("<a id=\"share_"+schedulerIdVal+"\" style=\"display:none;"+style+"\" class=\"share-icon f-left admp-m0-5\" onclick=\"javascript:ShareScheduler.openShareScheduler('"+schedulerIdVal+"', '"+escapedName+"','"+createdBy+"', "+modifyScheduler+" ,false)\"  title=\""+rb.getString("admp.reports.schedule_reports.scheduler.share_scheduler.share")+"\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.share_scheduler.share")+"\">");
				sb.append("</a>&nbsp;&nbsp;");
			}
			else {
				sb.append("<span style=\"width:160px;word-wrap: break-word; float: left;\" >");
				sb.append("<a href=\"javascript:RVScheduler.enableDisable('"+value+"',"+modifyScheduler+")\" class=\"f-left\" alt=\""+toolTip+"\" title=\""+toolTip+"\""+style+" >");
				sb.append("<img  id=AccStatImg_"+value+" status='"+status+"' border=\"0\" src=\""+Image+"\">");
				sb.append("</a>&nbsp;&nbsp;");
				sb.append("<a href=\"javascript:RVScheduler.deleteSchedule('"+value+"', '"+escapedName+"',"+modifyScheduler+")\" class=\"f-left admp-m0-5\" title=\""+rb.getString("admp.reports.schedule_reports.scheduler.delete")+"\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.delete")+"\" "+style+">");
				sb.append("<img border=\"0\" src=\"/images/deleterole.gif\">");
				sb.append("</a>&nbsp;&nbsp;");
				sb.append("<a href=\"javascript:RVScheduler.editSchedule('"+escapedName+"', '"+value+"',"+modifyScheduler+")\" class=\"f-left admp-m0-5\" alt=\""+rb.getString("admp.common.text.Edit")+"\" title=\""+rb.getString("admp.common.text.Edit")+"\" "+style+">");
				sb.append("<img border=\"0\" src=\"/images/modify_role.gif\"></a>&nbsp;&nbsp;");
				// The copy and share links are left out when the raw, unescaped name equals any of
				// three resource keys, compared case-insensitively.
				if(!schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler") && !(schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler")) && !(schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports")))
				{

					// The link's own id, copy_<value>, is also passed as the third argument to
					// copySchedule, followed by a localized label.
					sb.append("<a href=\"javascript:RVScheduler.copySchedule('"+value+"', '"+escapedName+"', 'copy_"+value+"','"+rb.getString("admp.reports.schedule_reports.scheduler.copy.schedule")+"')\"  class=\"f-left admp-m0-5\" style=\"display:none;"+style+"\" title=\""+rb.getString("admp.reports.schedule_reports.scheduler.copy")+"\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.copy")+"\" id=copy_"+value+"  >");
					sb.append("<img  border=\"0\" src=\"/images/copy-user-attributes.gif\"></a>");
					sb.append("<a id=\"share_"+schedulerIdVal+"\" style=\"display:none;"+style+"\" class=\"share-icon f-left admp-m0-5\" onclick=\"javascript:ShareScheduler.openShareScheduler('"+schedulerIdVal+"', '"+escapedName+"','"+createdBy+"', "+modifyScheduler+" ,false)\"  title=\""+rb.getString("admp.reports.schedule_reports.scheduler.share_scheduler.share")+"\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.share_scheduler.share")+"\">");
					sb.append("</a>&nbsp;&nbsp;");
				}
			}
			return sb.toString();
		}
		else if(columnName.equalsIgnoreCase("ACTION") && cvId == RVCConstants.RVC_VIEW_AUTOMATION_POLICY_CV_ID){   
			// Reached only for ACTION cells outside the two scheduler modules, and only when cvId
			// matches the automation-policy view id.
			StringBuilder sb = new StringBuilder();
			int rvId = (int)inputValues.get("rvId");
			// Defaults to -1 when the row has no automationId, so the attribute always holds a
			// number.
			Long  automationId  = -1L;
			if(inputValues.get("automationId") != null)
			{
				automationId= (Long)inputValues.get("automationId");
			}
			// The delete handler receives the anchor itself, and the ids travel as its
			// automationId and autoPolicyId attributes rather than as call arguments.
			sb.append("<a onclick=\"javascript:AutomationPolicyHandler.deletePolicy(this)\" href=\"javascript:void(0)\"  "+" automationId=\""+automationId+"\" autoPolicyId=\""+resultValue+"\" title=\""+rb.getString("admp.reports.schedule_reports.scheduler.delete")+"\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.delete")+"\">");
			sb.append("<img border=\"0\" src=\"/images/deleterole.gif\">");
			sb.append("</a>&nbsp;&nbsp;");
			sb.append("<a href=\"javascript:AutomationPolicyHandler.editPolicy('"+resultValue+"','"+rvId+"')\" alt=\""+rb.getString("admp.common.text.Edit")+"\" title=\""+rb.getString("admp.common.text.Edit")+"\" >");
			sb.append("<img  border=\"0\" src=\"/images/modify_role.gif\"></a>");
			return sb.toString();
		}

		else if (columnName.equalsIgnoreCase("RUN_NOW")) {

			// RUN_NOW renders only placeholders: a hidden loader div and an empty span, both keyed
			// by schedulerId. String.valueOf turns an absent schedulerId into the text "null"
			// inside those ids.
			StringBuilder sb = new StringBuilder();
			String schedulerName= (String)inputValues.get("SchedulerName");
			String escapedName  = ClientUtil.htmlEscape(ClientUtil.scriptEscape(schedulerName));
			Long automationId = -1L;
			int startIndex = 1;
			int count =0;
			boolean isNewRange=false;
			if(inputValues.get("automationId") != null)
			{
				automationId= (Long)inputValues.get("automationId");
			}

			sb.append("&nbsp;");
			sb.append("<div class=\"flRight\" style=\"width: 30px;display:none\" id=\"loadingDiv_"+String.valueOf(inputValues.get("schedulerId"))+"\"> <img src=\"/emberapp/assets/images/loader-16.gif\"></div>");
			sb.append("<span id='detailsSpan_"+String.valueOf(inputValues.get("schedulerId"))+"'></span>");
			return sb;


		}
		else if (columnName.equalsIgnoreCase("STATUS_DISPLAY")) {
			StringBuilder sb = new StringBuilder();
			// The row's Status text is itself used as the resource key for the displayed label.
			String status = rb.getString((String) inputValues.get("Status"));
			int intStatus = (int) inputValues.get("intStatus");
			// Only intStatus 3 or 4 adds the history icon, and never during export, where the cell
			// holds just the label. intStatus must be a non-null Integer.
			if ((intStatus == 3 || intStatus == 4) && !isExport) {
				sb.append(status + "&nbsp;&nbsp;<i id=\"viewTaskHistory" + String.valueOf(inputValues.get("schedulerId")).trim() + "\" onclick=\"javascript:viewTaskHistory('" + String.valueOf(inputValues.get("schedulerId")).trim() + "')\" class=\"admp-icon icn-history\" style=\"font-style:normal;\" data-toggle=\"tooltip\" title=\"" + rb.getString("admp.delayedtask.common.title.view_exec_history") + "\"></i>");
			} else {
				sb.append(status);
			}
			return sb;
		}
		
		else if (cvId.equals(RVCConstants.RVC_VIEW_DELAYED_TASK_FAILED_CV_ID)) {
			// Applies to any remaining column when cvId equals the failed-delayed-task view id.
			// From here on, cvId must be non-null because equals is called on it.
			StringBuilder sb = new StringBuilder();
			sb.append("<i id=\"retryDelayedTaskIcon" +  String.valueOf(inputValues.get("schedulerId")).trim() + "\" onclick=\"javascript:DelayedTasks.retryFailedTask('" + String.valueOf(inputValues.get("schedulerId")).trim() + "')\" class=\"admp-icon icn-retry\" title=\"" + rb.getString("admp.delayedtask.common.title.retry_failed_task") + "\" style=\"margin-left: 40%\"></i>");
			return sb;
		}
		
		else if (cvId.equals(RVCConstants.RVC_VIEW_DELAYED_TASK_CV_ID)) {
			StringBuilder sb = new StringBuilder();
			// PROCESSING (any case) shows the loading image and hides the run icon. Otherwise the
			// image is hidden by its class and the run icon shows. Both states produce the same
			// pair of schedulerId-suffixed ids, and runNowStatus must be non-null.
			String runNowStatus = (String)inputValues.get("runNowStatus");
			if (runNowStatus.equalsIgnoreCase("PROCESSING")) {
				sb.append("<img id=\"taskRunnnigIcon" +  String.valueOf(inputValues.get("schedulerId")).trim() + "\" src=\"images/grn-loading.gif\" style=\"display:block;\" class=\"mt-5 pull-left mr-15\">");
				sb.append("<i id=\"runDelayedTaskIcon" +  String.valueOf(inputValues.get("schedulerId")).trim() + "\" onclick=\"javascript:DelayedTasks.runTaskNow('" + String.valueOf(inputValues.get("schedulerId")).trim() + "')\" style=\"display:none;\" class=\"admp-icon icn-tab-right-green\" title=\"" + rb.getString("admp.reports.schedule_reports.scheduler.run_now") + "\"></i>");
			}else {
				sb.append("<img id=\"taskRunnnigIcon" +  String.valueOf(inputValues.get("schedulerId")).trim() + "\" src=\"images/grn-loading.gif\" class=\"mt-5 display-none pull-left mr-15\">");
				sb.append("<i id=\"runDelayedTaskIcon" +  String.valueOf(inputValues.get("schedulerId")).trim() + "\" onclick=\"javascript:DelayedTasks.runTaskNow('" + String.valueOf(inputValues.get("schedulerId")).trim() + "')\" class=\"admp-icon icn-tab-right-green\" title=\"" + rb.getString("admp.reports.schedule_reports.scheduler.run_now") + "\"></i>");
			}
			// The cancel icon is appended in both run states.
			sb.append("&nbsp;&nbsp;<i id=\"cancelDelayedTaskIcon" +  String.valueOf(inputValues.get("schedulerId")).trim() + "\" onclick=\"javascript:DelayedTasks.cancelTask('" + String.valueOf(inputValues.get("schedulerId")).trim() + "')\" <i class=\"admp-icon icn-close\" title=\"" + rb.getString("admp.delayedtask.common.title.cancel_task") + "\"></i>");
			return sb;
		}

		else{   
			// Fallback for every other case, rendering automation actions. Enable/disable and
			// delete use the row value, while edit and copy use automationId. Here automationId
			// has no -1 default, so it prints as "null" when absent.
			StringBuilder sb = new StringBuilder();
			String status  = (String)inputValues.get("Status");
			String schedulerName = (String)inputValues.get("SchedulerName");
			String modifyScheduler = (String)inputValues.get("modifyScheduler");
			Long schedulerOwner = (Long)inputValues.get("schedulerOwner");
			String Image = "/images/enabled.gif";
			String toolTip = rb.getString("admp.auto.automation.text.disable_automation");
			if(status.equalsIgnoreCase("DEACTIVATED")){
				Image = "/images/disabled.gif";
				toolTip = rb.getString("admp.auto.automation.text.enable_automation");
			}
			String style = "";
			if(!modifyScheduler.equalsIgnoreCase("true")){
				style =  "style=\"cursor:not-allowed\"";
			}

			int rvId = (int)inputValues.get("rvId");
			Long  automationId = (Long)inputValues.get("automationId");           
			String scripedString  = ClientUtil.htmlEscape(ClientUtil.scriptEscape(schedulerName));
			Long createdBy = (Long)inputValues.get("CREATED_BY");

			sb.append("<span style=\"width:160px;word-wrap: break-word; float: left;\" >");
			sb.append("<a href=\"javascript:MgmtAutomation.enableDisable('"+value+"', "+modifyScheduler+")\" alt=\""+toolTip+"\" class=\"f-left admp-m2-5\" title=\""+toolTip+"\" "+style+">");
			sb.append("<img  id=AccStatImg_"+value+" status='"+status+"' border=\"0\" src=\""+Image+"\">");
			sb.append("</a>&nbsp;&nbsp;");
			sb.append("<a href=\"javascript:MgmtAutomation.deleteSchedule('"+value+"', "+modifyScheduler+")\"  class=\"f-left admp-m0-5\" title=\""+rb.getString("admp.auto.automation.text.delete_automation")+"\" alt=\""+rb.getString("admp.auto.automation.text.delete_automation")+"\""+style+" >");
			sb.append("<img border=\"0\" src=\"/images/deleterole.gif\">");
			sb.append("</a>&nbsp;&nbsp;");  
			sb.append("<a href=\"javascript:MgmtAutomation.editAutomation('"+automationId+"', "+modifyScheduler+")\" class=\"f-left admp-m2-5\" title=\""+rb.getString("admp.auto.automation.text.edit_automation")+"\" alt=\""+rb.getString("admp.auto.automation.text.edit_automation")+"\""+style+" >");
			sb.append("<img border=\"0\" src=\"/images/modify_role.gif\"></a>");   
			sb.append("</a>&nbsp;&nbsp;");
			// The copy anchor's id is copy_<automationId>, and the anchor itself is passed as the
			// first handler argument, followed by the id and the escaped name.
			sb.append("<a id=\"copy_"+automationId+"\"style=\"display:none;"+style+"\" class=\"copy-schedule-icon f-left\" onclick=\"MgmtAutomation.openCopyAutomationDiv(this,"+automationId+",'"+scripedString+"')\"  title=\""+rb.getString("admp.auto.automation.copy_auto.text.copy_automation")+"\" alt=\""+rb.getString("admp.auto.automation.copy_auto.text.copy_automation")+"\">");
			sb.append("</a>&nbsp;&nbsp;");
			// Uses the same share_<id> scheme and argument order as the scheduler branches, with
			// createdBy passed as a quoted string.
			sb.append("<a id=\"share_"+schedulerIdVal+"\" style=\"display:none;"+style+"\" class=\"share-icon f-left\" onclick=\"javascript:ShareScheduler.openShareScheduler('"+schedulerIdVal+"', '"+scripedString+"','"+createdBy+"', "+modifyScheduler+" ,false)\"  title=\""+rb.getString("admp.reports.schedule_reports.scheduler.share_scheduler.share")+"\" alt=\""+rb.getString("admp.reports.schedule_reports.scheduler.share_scheduler.share")+"\">");
			sb.append("</a>&nbsp;&nbsp;");
			sb.append("</span>");
			return sb.toString();
		}
	}
}
