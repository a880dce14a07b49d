/*
 * Defines how a task reports progress. There are status codes, TASKCODE progress steps, overloads
 * of init and updateStatus, and accessors that render the state as JSON through a resource bundle.
 * The interface also carries error lists, completion and stop flags, display attributes and the
 * state of a pending directory sync.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface StatusUpdater {
    
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int FETCHING_OBJECTS = 6;
    public static final int MGMT_OPERATION_PROCESSING = 7;
    
	/**
	 * Each progress step carries a fixed int code from 1 to 25, read through getValue.
	 */
	public enum TASKCODE {
	    FETCHING_GROUP_MEMBERS(1), FETCHING_DL_MEMBERS(2), FETCHING_MEMBERS_FROM_ALL_DCS(3), PROCESS_INTERRUPTED(4), EMPTY_RESULT_STATUS_MESSAGE(5),
	    MODIFY_PERM(6), TASK_SCHEDULED(7), TASK_COMPLETED(8), TASK_REJECTED(9), FETCHING_WAAD_GROUPS(10), FETCHING_WAAD_USERS(11), FETCHING_DETAILS_FROM_DCS(12), FETCHING_DUPLICATE_ATTRIUTE(13),
	    FETCHING_USERS_MEMBEROF(14), FETCHING_OS_DETAILS(15), FETCTING_MANAGER_USERS(16), FETCHING_OBJECTS_AND_PERMISSION_FOR_USERS(17), FETCHING_GAPPS_USERS(18),GETTING_GPO_DETAILS(19),PARSING_GPO_DETAILS(20),GETTING_SETTING_DETAILS_OF_GPO(21),CHECKING_GPO(22),GETTING_DISABLED_GPOS(23), GETTING_RSOP_GPO_DETAILS(24),PARSING_RSOP_GPO_DETAILS(25);
		
		private final int value;
		
		private TASKCODE(int newValue) {
			value = newValue;
		}

		public int getValue() { return value; }
	}

    void init(DataObject dObj, Long taskDbId);

    void init(Hashtable ht);    
    
    void init(DataObject detailsDO);

    void updateStatus(Properties result, String message, String extraInfo);
    /**
     * The same as the three-argument form plus an explicit status int.
     */
    void updateStatus(Properties result, String message, String extraInfo, int successStatus);
    
    void updateStatus(JSONArray progressJSON,String message);

    void updateErrorStatus(Hashtable errorHash);

    void setIsCompleted(boolean b);

    boolean isCompleted();

    JSONObject getJSONObject(JSONObject progressJSON, AdventNetResourceBundle rb);
    
    JSONObject getJSONObject(AdventNetResourceBundle rb);

    ArrayList getCriterias();

    Hashtable getTaskErrors(AdventNetResourceBundle rb);

    String getDefaultStatusMessage(AdventNetResourceBundle rb);

    /**
     * Task codes are exchanged as plain ints, so a TASKCODE constant is passed through getValue().
     */
    int getCurrentTaskCode();

    ArrayList<Hashtable> getErrorList();

    void setProgressTask(int taskCode);

    void setTaskObject(Object taskObj);

    void setTaskError(Object taskErrorObj);

    JSONObject getMultiDCDetails();

    void setDisplayAttributes(JSONArray displayAttr);

    JSONArray getDisplayAttributes();

    /**
     * The setters that follow take part in the directory-sync wait. setWaitingForSync takes no
     * argument, so it only ever sets the flag. getWaitingForSync returns a boxed Boolean.
     */
    void setIsStopped(boolean isStopped);
    public void setSyncStatusObject(ADSyncStatusObject statusObject);
    public Boolean getWaitingForSync();
    public void setWaitingForSync();
    public ADSyncStatusObject getSyncStatusObject();
}
