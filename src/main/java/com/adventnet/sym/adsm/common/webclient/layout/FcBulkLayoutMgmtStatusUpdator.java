/*
 * Collects result rows pushed in as Properties and keeps a bounded, newest-first window of them.
 * On request it renders completion state, total row count and per-filter row data as JSON.
 * updateStatus(Properties, ...) and setIsCompleted write the shared fields, and getJSONObject
 * reads them through getRowDetails. Most other interface methods do nothing or return fixed empty
 * or null values.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.webclient.resultview.RVCAction;
import com.adventnet.sym.adsm.common.webclient.statusupdater.AbstractStatusUpdater;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkLayoutMgmtStatusUpdator extends AbstractStatusUpdater implements StatusUpdater {
	/**
	 * Counts every non-null row ever received, including rows that have since dropped out of the
	 * window, and is reported as "count" at top level and in each filter entry.
	 */
	private Long totalCount = 0L;
	/**
	 * Cap on cached rows; with 25, the 26th row received pushes out the oldest.
	 */
	private Integer dynamicSize = 25;
	/**
	 * Changed only through setIsCompleted and reported unchanged as "isCompleted".
	 */
	private Boolean isCompleted = false;
	/**
	 * Holds Properties rows with index 0 the newest; getRowDetails casts each element back to
	 * Properties.
	 */
	private ArrayList currentResultRows = new ArrayList();
	
	@Override
	public void init(DataObject rvcDataObject, Long cvcDataId) {
	}
	
    @Override
    public void init(DataObject rvcDataObject) {
    }
	
	@Override
	public void setIsCompleted(boolean bool) {
		this.isCompleted = bool;
	}
	
	public int getCurrentTaskCode() {
		return 0;
	}
	
	@Override
	public void setProgressTask(int progressTaskCode) {
	}
	
	@Override
	public void setTaskObject(Object taskObject) {
	}
	
	@Override
	public void setTaskError(Object obj) {
	}
	
	@Override
	public Hashtable getTaskErrors(AdventNetResourceBundle resourcebundle) {
		return new Hashtable();
	}
	
	@Override
	public ArrayList<Hashtable> getErrorList() {
		return null;
	}
	
	@Override
	public JSONObject getMultiDCDetails() {
		return null;
	}
	
	@Override
	public boolean isCompleted() {
		return this.isCompleted;
	}
	
	public ArrayList getCriterias() {
		return new ArrayList();
	}

	@Override
	public String getDefaultStatusMessage(
			AdventNetResourceBundle resourcebundle) {
		
		return resourcebundle.getString("admp.mgmt.fileserver.perm_mgmt.stat_msg.empty_result");
	}

	public void updateReportSyncStatus(Properties prop, String baseTableName,
			String columnName) {
		
	}

	public void setIsRowUpdatedBySync(boolean rowsupdatedBySync) {
		
	}

	@Override
	public void setSyncStatusObject(ADSyncStatusObject reportSyncStatusObject) {
		
	}

	@Override
	public Boolean getWaitingForSync() {
		return null;
	}

	@Override
	public void setWaitingForSync() {
		
	}

	@Override
	public ADSyncStatusObject getSyncStatusObject() {
		return null;
	}

	public void setProperties(String actualTableName, boolean isRowsUpdatedBySync, boolean isReportSyncInProgress) {
		
	}

	// Keeps only the latest dynamicSize rows, newest first, while counting every row received
	@Override
	public void updateStatus(Properties prop, String filterFieldName, String attributeValue) {
		// A null row is neither stored nor counted.
		if (prop != null) {
			currentResultRows.add(0, prop);
			// With 25 rows cached, adding one gives 26, so one pass removes index 25 (the oldest),
			// leaving 25.
			while (currentResultRows.size() > this.dynamicSize) {
				currentResultRows.remove(currentResultRows.size() - 1);
			}
			totalCount = totalCount + 1;
		}
		
	}

	public void updateStatus(JSONArray jsonArray, String unParsedJson) {
		
	}

	@Override
	public void updateErrorStatus(Hashtable currentResultRows) {
		
	}

	@Override
	public void init(Hashtable requestTokensToFieldValuesMap) {
		
	}

	@Override
	public JSONObject getJSONObject(JSONObject currentFilterObject, AdventNetResourceBundle resourcebundle) {
		 JSONObject statusJson = new JSONObject();
	        JSONArray filterDetails = new JSONArray();
	        JSONArray jArr = null;
	        try {
	            statusJson.put("isCompleted", isCompleted);
	            statusJson.put("count", totalCount);
	            JSONObject json = null;
	            // rvFilterIdList and filterIdAttributeList are read as parallel arrays, so filter
	            // i uses attribute list i; a missing key makes get throw, and the outer catch then
	            // returns JSON without filterDetails.
	            JSONArray rvFilterIdArray = (JSONArray) currentFilterObject.get("rvFilterIdList");
	            JSONArray filterIdAttributeList = (JSONArray) currentFilterObject.get("filterIdAttributeList");
	            // A failure part-way through the loop keeps the filter entries already built, and
	            // filterDetails is still added below.
	            try {
	                for (int iterator = 0; iterator < rvFilterIdArray.length(); iterator++) {
	                    json = new JSONObject();
	                    // Each filter id must be stored as an Integer, or the cast fails into the
	                    // inner catch.
	                    int filterId = (Integer) rvFilterIdArray.get(iterator);
	                    json.put("filterId", filterId);
	                    json.put("count", totalCount);
	                    JSONArray attribList=(JSONArray) filterIdAttributeList.get(iterator);
	                    
	                    // Every filter receives the same cached rows; only the chosen columns
	                    // differ.
	                    jArr = getRowDetails(attribList , resourcebundle);
	                    
	                    json.put("rowData", jArr);
	                    filterDetails.put(json);
	                }
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
	            statusJson.put("filterDetails", filterDetails);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return statusJson;
	}
	
	// Builds one JSON row per cached result, with values keyed by attribute position; passwords are masked
	private JSONArray getRowDetails(JSONArray attribList, AdventNetResourceBundle resourcebundle) {
		JSONArray rowDetails = new JSONArray();
		try {
			List<Integer> htmlEscapeListIds=Arrays.asList(RVCAction.HTMLESCAPELISTIDS);
            for (int i = 0; currentResultRows != null && i <= currentResultRows.size() - 1; i++) {
                JSONObject rowJsonObj = new JSONObject();
                Properties prop = (Properties)currentResultRows.get(i);
               
                // The object index id must be a Long, or the cast throws and the catch ends row
                // building.
                Long objectIndexId = (Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID);
                rowJsonObj.put("objectIndexId", objectIndexId);
                for (int iterator = 0; iterator < attribList.length(); iterator++) {
                	// "-" stands in for any attribute the row does not contain.
                	String val = "-";
                	Integer attribId =(Integer) attribList.get(iterator);
                    // Row keys are Integer attribute ids, so lookups use the same boxed id taken
                    // from attribList.
                    if (prop.containsKey(attribId )) {
                        // The password column is always masked, whatever is stored, and is never
                        // HTML-encoded.
                        if (attribId == FcExecuteActionConstants.PASSWORD_COLUMN_ID) {
                            val = "********";
                        } else {
                            // A non-String value throws here; the catch below then returns only
                            // the rows completed before it.
                            val = (String) prop.get(attribId);
                            if(htmlEscapeListIds.contains(attribId)){
    							val = ADMPEncoder.encodeHTML(val);
    						}
                        }
                    }
                    // Keys are positions in attribList, not attribute ids: for attribList [7, 3],
                    // "0" holds attribute 7 and "1" holds attribute 3.
                    rowJsonObj.put(Integer.toString(iterator), val);
                }
                rowDetails.put(rowJsonObj);
            }
        } catch (Exception ex) {
        	// Rows finished before the exception are still returned.
        	ex.printStackTrace();
        }
		return rowDetails;
	}

}
