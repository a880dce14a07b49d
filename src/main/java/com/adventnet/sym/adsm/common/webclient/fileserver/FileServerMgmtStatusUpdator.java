/*
 * Collects progress for a file server permission task and renders it as JSON for a status poller.
 * A running task pushes result rows through updateStatus, which keeps only the newest rows plus a
 * running total. It reports failures by first naming the task code and folder with setProgressTask
 * and setTaskObject, then calling setTaskError. getJSONObject reads this shared state to build a
 * summary with error count, completion flag, total and a localized message, plus one block of
 * table rows per requested filter. Several other interface methods are empty or return null.
 */
package com.adventnet.sym.adsm.common.webclient.fileserver;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.webclient.statusupdater.AbstractStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* Returns the status details for file server management tasks.
*/
public class FileServerMgmtStatusUpdator extends AbstractStatusUpdater implements StatusUpdater {

	/**
	 * Counts every row ever passed to updateStatus, including rows later dropped from
	 * currentResultRows; it is reported as count.
	 */
	private Long totalCount = 0l;
	/**
	 * Upper bound on how many rows currentResultRows keeps.
	 */
	private Integer dynamicSize = 25;
	private Boolean isCompleted = false;
	/**
	 * Maps a task code to a table of folder name to error, filled by setTaskError.
	 */
	private Hashtable taskStatus = null;
	private int currentTaskCode ;
	private String currentFolder = null ;
	/**
	 * Newest-first window of result rows, each a Properties keyed by Integer attribute id.
	 */
	private ArrayList currentResultRows = new ArrayList();
		
	public FileServerMgmtStatusUpdator() {
		taskStatus = new Hashtable();
	}

	public void init(DataObject rvcDataObject, Long cvcDataId) {
		
	}

	public void init(DataObject rvcDataObject) {
		
	}

	/**
	 * A null prop is ignored and not counted; objClass and folderPath are not used.
	 */
	public void updateStatus(Properties prop , String objClass,String folderPath) {
	if ( prop != null)
	{
		// Inserting at the front and trimming the tail keeps the newest rows: after 30 rows the
		// list holds the last 25 while totalCount is 30.
		currentResultRows.add(0,prop);
		while(currentResultRows.size()>this.dynamicSize)
		{
			currentResultRows.remove(currentResultRows.size()-1);
		}
		totalCount++;
	}
		
	}

	public void setIsCompleted(boolean flag ) {
		this.isCompleted = flag ;
	}
	
	public void updateStatus(JSONArray jsonArray , String moduleName) {
		
	}
	public void setProgressTask(int taskCode){
		currentTaskCode = taskCode;
	}
	public void setTaskObject(Object obj)
	{
		currentFolder = (String)obj;
	}
	/**
	 * Files the error under the code from setProgressTask and the folder from setTaskObject, so
	 * both must be set first; Hashtable throws NullPointerException for a null folder or error. A
	 * later error for the same folder and code replaces the earlier one.
	 */
	public void setTaskError(Object error){

		 Hashtable objects = (Hashtable)taskStatus.get(currentTaskCode);
		 if(objects == null)
		 {
		 	objects = new Hashtable();
		 	taskStatus.put(currentTaskCode, objects);
		 }
		 
		 objects.put(currentFolder,error);
	}
	public void updateErrorStatus(Hashtable errors) {
		
	}
	/**
	 * Flattens all task codes into one folder-to-error table, so a folder failing under two codes
	 * appears once and the size counts distinct folders. The bundle is not consulted.
	 */
	public Hashtable getTaskErrors(AdventNetResourceBundle rb)
	{
		Enumeration keys = taskStatus.keys();
		Hashtable objectsVsError = new Hashtable();
		while(keys.hasMoreElements())
		{
			Integer taskCode = (Integer)keys.nextElement();
			Hashtable objectNameVsErros = (Hashtable)taskStatus.get(taskCode);
			objectsVsError.putAll(objectNameVsErros);
		}
		return objectsVsError;
	}
	public  ArrayList<Hashtable> getErrorList()
	{
		return null;
	}
	
	/**
	 * Expects rvFilterIdList and filterIdAttributeList as parallel arrays, where entry i of the
	 * second lists the Integer attribute ids shown for the filter id at entry i of the first.
	 * Every filter gets the same total and the same stored rows, projected onto its own
	 * attributes.
	 */
	public   JSONObject getJSONObject(JSONObject jsonObject , AdventNetResourceBundle rb)
	{
		JSONObject statusJson = new JSONObject();
		JSONArray filterDetails = new JSONArray();
		try
		{
			statusJson.put("errorCount", this.getTaskErrors(rb).size());
			statusJson.put("isCompleted", isCompleted);
			statusJson.put("count", totalCount);
			statusJson.put("statusMessage", this.getCurrentStatusMessage(rb));
			
			JSONObject json = null;
			JSONArray rvFilterIdArray = (JSONArray) jsonObject.get("rvFilterIdList");
			JSONArray filterIdAttributeList = (JSONArray) jsonObject.get("filterIdAttributeList");
			// If this loop fails, the summary fields already set are kept and any filter blocks
			// built before the failure are still attached.
			try {
				for(int index=0; index<rvFilterIdArray.length(); index++) {
					json = new JSONObject();
					int filterId = (Integer) rvFilterIdArray.get(index);
					json.put("filterId", filterId);
					json.put("count", totalCount);
					JSONArray attributeList = (JSONArray) filterIdAttributeList.get(index);
					json.put("rowData", getRowDetails(attributeList,rb));
					json.put("uniqueIndex", 1);
					filterDetails.put(json);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			statusJson.put("filterDetails", filterDetails);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return statusJson;
		
	}
	public JSONObject getMultiDCDetails() {
		return null;
	}
	
	/**
	 * Builds one array per stored row, newest first, with one cell per attribute id in attribList
	 * order.
	 */
	private JSONArray getRowDetails(JSONArray attribList , AdventNetResourceBundle rb)
	{
		JSONArray rowDetails = new JSONArray();
		JSONArray row  = null;
		String val = null;
		try
		{
			for(int index = 0 ;currentResultRows != null && index < currentResultRows.size() ; index++ )
			{
				row =  new JSONArray();
				Properties prop  = (Properties)currentResultRows.get(index);
				for(int innerIndex = 0 ; innerIndex <  attribList.length() ; innerIndex++)
				{
					// Missing attributes show as a dash, and present ones are used as bundle keys,
					// translated, then HTML-escaped. For ids 3 and 5 and a row holding only 3, the
					// row becomes the escaped translation followed by a dash.
					val = "-";
					Integer attribId = (Integer)attribList.get(innerIndex);
					if(prop.containsKey(attribId))
					{
						String value = (String)prop.get(attribId);
						val = ClientUtil.htmlEscape(rb.getString(value));
					}
					row.put(val);
				}
				rowDetails.put(row);
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rowDetails;
	}
	public int getCurrentTaskCode()
	{
		return currentTaskCode;
	}
	
	/**
	 * Starts from the generic in-progress text and replaces it only for the task codes below;
	 * MODIFY_PERM with no folder set keeps the generic text.
	 */
	private String getCurrentStatusMessage(AdventNetResourceBundle rb)
	{
		String message = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.modification_in_progress");
		if((currentTaskCode==StatusUpdater.TASKCODE.MODIFY_PERM.getValue()) && (currentFolder!=null)){
			// The folder name is HTML-escaped before it is placed into the localized pattern.
			message = MessageFormat.format(rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.modifying_folder_permission"), EscapeUtil.htmlEscape(currentFolder));
		}
		else if(currentTaskCode==StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue()){
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.modify_folders_interupted");
		}
		else if(currentTaskCode==StatusUpdater.TASKCODE.TASK_SCHEDULED.getValue()){
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.modify_folders_scheduled");
		}
		else if(currentTaskCode==StatusUpdater.TASKCODE.TASK_COMPLETED.getValue()){
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.modify_folders_completing");
		}
		else if(currentTaskCode==StatusUpdater.TASKCODE.TASK_REJECTED.getValue()){
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.unable_to_add_task");
		}
		
		return message;
	}
	
	/**
	 * Reflects only what setIsCompleted last set, and starts as false.
	 */
	public boolean isCompleted()
	{
		return this.isCompleted;	
	}

	public ArrayList getCriterias()
	{
		return new ArrayList();
	}

	@Override
	public void init(Hashtable reportDomains) {
		
	}

	public void setProperties(String baseTableName, boolean isSyncEnabled, boolean isRowsUpdatedBySync) {
		
	}

	public void setIsRowUpdatedBySync(boolean isRowsUpdatedBySync) {
		
	}
	
	@Override
	public void setSyncStatusObject(ADSyncStatusObject syncStatusObject) {

	}
	
	@Override
	public ADSyncStatusObject getSyncStatusObject() {
		return null;
	}
	
	@Override
	public Boolean getWaitingForSync() {
		return null;
	}

	@Override
	public void setWaitingForSync() {
		
	}
	
	@Override
	public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
		return rb.getString("admp.mgmt.fileserver.perm_mgmt.stat_msg.empty_result");
	}
}
