/*
 * Collects per-object results of an auto reply management run and turns them into JSON for a
 * status view. Results arrive in one of two forms: updateCsvStatus stores positional JSONObject
 * rows, and updateStatus(Properties) stores property rows. Both prepend to the same list, drop the
 * oldest rows beyond the cap, and count every accepted call. getJSONObject reads the list back in
 * the format chosen by setCsvMgmt, so that flag must match the update method in use before status
 * is read.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.webclient.statusupdater.AbstractStatusUpdater;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status updater that keeps the latest result rows of auto reply management for the status page
 */
public class AutoReplyMgmtStatusUpdator extends AbstractStatusUpdater implements StatusUpdater
{
    /**
     * Counts every accepted update, not just retained rows: after 30 updates it is 30 while only
     * 25 rows remain.
     */
    private Long totalCount =0L;
    /**
     * Cap on retained rows; older rows are removed from the tail once the list grows past it.
     */
    private Integer dynamicSize=25;
    private Boolean isCompleted=false;
    /**
     * Newest row is at index 0; holds JSONObject rows in CSV mode and Properties rows otherwise,
     * so mixing the two update methods breaks the cast in whichever reader runs.
     */
    private ArrayList currentResultRows;
    private boolean isAllObjectsSucceeded=true;
    private String helpLink="";
    private String commonErrorMessage="";
    /**
     * Selects which row reader getJSONObject uses; defaults to the Properties reader.
     */
    private boolean isCsvMgmt = false;

    public AutoReplyMgmtStatusUpdator()
    {
        currentResultRows = new ArrayList();
    }

    public void init(DataObject rvcDataObject,Long cvcDataId)
    {
    }

    public void setCsvMgmt(boolean val){
		isCsvMgmt=val;
	}
    
	/**
	 * Builds one row from the list's ATTRIB_VALUE entries in list order, then appends the message
	 * under the next index, e.g. two values give keys "0","1" and message "2". Any exception is
	 * printed and the row is neither stored nor counted.
	 */
	public void updateCsvStatus(ArrayList<Hashtable> valuesList, String message){
		try{
			int i=0;
			JSONObject rowObj = new JSONObject();
			for(Hashtable hashtable1 : valuesList){
				// A missing or empty ATTRIB_VALUE is shown as "-" so every column still gets a key
				// and positions stay aligned.
				String ldapVal ="-";
				if(hashtable1.get("ATTRIB_VALUE")!=null && hashtable1.get("ATTRIB_VALUE").toString().length()>0){
					ldapVal = (String)hashtable1.get("ATTRIB_VALUE");
				}
				rowObj.put(i+"", ldapVal);
				i++;
			}
			// The message key is always the highest one, which getCsvRowDetails relies on to find
			// STATUS_MESSAGE.
			rowObj.put(i+"", message);
			currentResultRows.add(0,rowObj);
			// keep only the latest rows
			while(currentResultRows.size()>dynamicSize){
				currentResultRows.remove(currentResultRows.size()-1);
			}
			totalCount++;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    /**
     * A null Properties is ignored and does not raise totalCount.
     */
    public void updateStatus(Properties prop,String objClass,String guid)
    {
        if(prop!=null)
        {
            currentResultRows.add(0,prop);
            // keep only the latest rows
            while(currentResultRows.size()>dynamicSize)
            {
                currentResultRows.remove(currentResultRows.size()-1);
            }
            totalCount++;
        }
    }

    /**
     * Updates Progress Status.
     * @param flag
     */
    public void setIsCompleted(boolean flag){
        isCompleted = flag;
    }


    public int getCurrentTaskCode(){
        return 0;
    }

    public void setProgressTask(int taskCode){

    }

    public void setTaskObject(Object obj){
    }

    public void setTaskError(Object error){
    }

    public void updateErrorStatus(Hashtable errors){


    }

    /**
     * @return 	an empty Hashtable
     */
    public Hashtable getTaskErrors(AdventNetResourceBundle rb)
    {
        return new Hashtable();
    }

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    public ArrayList<Hashtable> getErrorList(){
        return null;
    }

    public JSONObject getMultiDCDetails(){
        return null;
    }

    public void init(Hashtable reportDomains)
    {

    }

    /**
     * The jsonObject argument is not read; the result holds isCompleted, count and rowData, and on
     * an exception whatever keys were already put are returned.
     */
    public JSONObject getJSONObject(JSONObject jsonObject, AdventNetResourceBundle rb)
    {

        JSONObject statusJson = new JSONObject();
        JSONArray rowDetails = new JSONArray();
        try
        {

            statusJson.put("isCompleted", isCompleted);
            statusJson.put("count",totalCount);
            // CSV rows are JSONObjects and others are Properties, so the wrong reader for the
            // stored rows hits a ClassCastException that the reader catches.
            if(!isCsvMgmt) {
                statusJson.put("rowData", getRowDetails(rb));
            }else{
            	statusJson.put("rowData", getCsvRowDetails(rb));
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return statusJson;
    }

    public void updateStatus(JSONArray jsonArray,String domainName)
    {

    }

	/**
	 * Returns rows newest first; an exception stops the loop, so rows converted before it are
	 * still returned.
	 */
	private JSONArray getCsvRowDetails(AdventNetResourceBundle rb) {
        JSONArray rowDetails =new JSONArray();
        try {
            JSONArray dislayAttributes = getDisplayAttributes();
            for (int index = 0; currentResultRows != null && index < currentResultRows.size(); index++) {
                JSONObject rowJsonObj = new JSONObject();
                JSONObject prop = (JSONObject)currentResultRows.get(index);
                // A row with n cells has n+1 keys, so with 3 display attributes and 3 cells,
                // positions 0-2 get attribute names and position 3 gives STATUS_MESSAGE. With
                // fewer attributes than cells, each extra cell overwrites STATUS_MESSAGE until the
                // message at the last position wins.
                int keyCount = prop.length();
                for(int pos = 0; pos < keyCount; pos++) {
                    if(pos < dislayAttributes.length()) {
                        // Each CSV row holds the cell values under keys "0".."n-1" and the status
                        // message under key "n". Names are matched to keys by their numeric
                        // position, so the values are read in column order. Every value,
                        // including each cell value, is passed through
                        // rb.getString as a resource key.
                        rowJsonObj.put(dislayAttributes.getString(pos), rb.getString(prop.getString(pos + "")));
                    }else{
                        // values beyond the display attributes are the status message
                        rowJsonObj.put("STATUS_MESSAGE", rb.getString(prop.getString(pos + "")));
                    }
                }
                rowDetails.put(rowJsonObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    /**
     * Copies each Properties row into a JSONObject with the same keys, looking up each value as a
     * resource key. Key order inside a row follows stringPropertyNames and is not fixed.
     */
    private JSONArray getRowDetails(AdventNetResourceBundle rb) {
        JSONArray rowDetails =new JSONArray();
        try {
            for (int index = 0; currentResultRows != null && index < currentResultRows.size(); index++) {
                JSONObject rowJsonObj = new JSONObject();
                Properties prop = (Properties)currentResultRows.get(index);
                Set <String> keys =prop.stringPropertyNames();
                for(String key: keys)
                {
                    rowJsonObj.put(key, rb.getString(prop.getProperty(key)));
                }
                rowDetails.put(rowJsonObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    public boolean isCompleted() {
        return this.isCompleted;
    }

    public ArrayList getCriterias()
	{
		return new ArrayList();
	}


    public boolean isStopped() {
        return this.isStopped;
    }

    /**
     * Setting whether all objects are succeeded or not.
     *
     * @param isSucceeded - whether all objects are succeeded or not.
     */
    public void setIsAllObjectsSucceeded(boolean isSucceeded)
    {
        this.isAllObjectsSucceeded=isSucceeded;
    }


    public boolean getIsAllObjectsSucceeded()
    {
        return this.isAllObjectsSucceeded;
    }

    public String getDefaultStatusMessage(AdventNetResourceBundle rb)
    {
        // Resolved on every call from the supplied bundle, so the text follows that bundle's
        // locale.
        return rb.getString("admp.mgmt.fileserver.perm_mgmt.stat_msg.empty_result");
    }
    /**
     * Setting the Help Link URL.
     *
     * @param helpLink.
     *
     */
    public void setHelpLink(String helpLink)
    {
        this.helpLink=helpLink;
    }


    public String getHelpLink()
    {
        return this.helpLink;
    }

    public void setCommonErrorMessage(String commonErrorMessage)
    {
        this.commonErrorMessage=commonErrorMessage;
    }


    public String getCommonErrorMessage()
    {
        return this.commonErrorMessage;
    }

    public void  setWaitingForSync()
    {
    }

    public Boolean getWaitingForSync()
    {
        return null;
    }
    public void init(DataObject rvcDataObject) {

    }

    public void setProperties(String baseTableName,boolean isSyncEnabled,boolean isRowsUpdatedBySync)
    {
    }

    public void setIsRowUpdatedBySync(boolean isRowsUpdatedBySync)
    {
    }

    public void setSyncStatusObject(ADSyncStatusObject syncStatusObject)
    {

    }
    public ADSyncStatusObject getSyncStatusObject()
    {
        return null;
    }
}
