/*
 * Resolves the "%manager%" assignee macro for group objects. The task's multi-input rows are
 * joined to group details by SID and filtered to one domain. They are then copied into mapping
 * rows held in the shared macroConfDataObj, and each group's managed-by DN is collected alongside.
 * populate must run first, because getRejectedObjects, getGuidsForIdList and
 * getObjectsForTechnician only read that in-memory object. Rejected rows are grouped by technician
 * login, deleted from the parent table and audited, while getManagerVsGuid reruns the same query
 * to group GUIDs by manager DN.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class GroupManagerMacro extends WFAbstractMacro {

    public GroupManagerMacro(Long requestId, Long reqMonitorTaskId) {
        super(requestId, reqMonitorTaskId, "%manager%", "ReqMonitorTaskMultiInputManagerMapping" , "ReqMonitorTaskMultiInput");
    }
    // Populate all the objects and the macro available technician
    @Override
	public ArrayList populate() {
    	// Only the first call copies object rows and manager details; later calls call
    	// clearStatusColumn on the data already loaded instead of rebuilding it.
    	if(isDataPopulated()){
            clearStatusColumn();
        }else{
        	// copyObjectDetails fills macroConfDataObj and returns GUID to manager DN pairs for
        	// fillManagerDetails. The flag is set even if the copy failed part way, since
        	// exceptions are swallowed there.
        	Hashtable objectVsManagerDN = copyObjectDetails();
        	fillManagerDetails(objectVsManagerDN);
        	setIsDataPopulated(Boolean.TRUE);
        }
        ArrayList yetToValidateTechnicians = getYetToValidateTechnicians();
        // An empty technician list is replaced by the admin login, so the returned list is never
        // empty.
        if (yetToValidateTechnicians.size() == 0) {
            yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
        }
        return yetToValidateTechnicians;
    }

    @Override
	public String getObjectColumn() {
        return "OBJECT_GUID";
    }
    
    /**
     * Adds one mapping row per query result (task id, multi-input UNIQUE_ID, group GUID, SID
     * server value) to a fresh macroConfDataObj and persists all of them in one update. Any
     * exception is only printed, so the returned map may be partial and the update may not have
     * run.
     */
    public Hashtable<Object, String> copyObjectDetails() {
		Hashtable guidVsManagerDN = new Hashtable();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = getSelectQueryForCopyObjectDetails();
			// Replaces any mapping data this instance held before; later lookups read only this
			// object.
			macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,
					connection);
			while (dataSet.next()) {
				Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
				String guid = (String) dataSet.getValue("OBJECT_GUID");
				String managerDN = (String) dataSet.getValue("MANAGED_BY_DN");
				String serverValue = (String) dataSet
						.getValue("SERVER_VALUE");

				Row row = new Row(getTableName());
				row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				row.set("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID", uniqueId);
				row.set("OBJECT_GUID", guid);
				row.set("SERVER_VALUE", serverValue);
				macroConfDataObj.addRow(row);
				// Groups without a manager DN are left out, because Hashtable rejects null values.
				if (managerDN != null) {
					guidVsManagerDN.put(guid, managerDN);
				}
			}
			CommonUtil.getPersistence().update(macroConfDataObj);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return guidVsManagerDN;
	}
    

    @Override
	public Hashtable<Long, ArrayList> getRejectedObjects() {
        Hashtable<Long, ArrayList> rejectedHash = new Hashtable<Long, ArrayList>();
        try {
            Criteria crit = new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), false, QueryConstants.EQUAL);
            Iterator it = macroConfDataObj.getRows(getTableName(), crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long taskMultipleInputID = (Long) row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID");
                Long loginId = (Long) row.get("LOGIN_ID");
                ArrayList idList = rejectedHash.get(loginId);
                if (idList == null) {
                    idList = new ArrayList<Long>();
                    rejectedHash.put(loginId, idList);
                }
                idList.add(taskMultipleInputID);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return rejectedHash;
    }
    @Override
	public Boolean removeRejectedObjects() {
        try {
            Hashtable rejectedHash = getRejectedObjects();
            Set<Long> keys = rejectedHash.keySet();
            Iterator<Long> itr = keys.iterator();
            String comments = "admp.workflow.assignee_macro.reject_comment";
            BusinessWorkflowRule businessWorkflowRule = getBusinessWorkflowRule();
            // Computed once before the loop, so every audit entry is logged against the workflow
            // element before the current status.
            Integer wfStatus = businessWorkflowRule.getPrevWFElementId(getWfStatus());
            while (itr.hasNext()) {
                Long loginId = itr.next();
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
                ArrayList idList = (ArrayList) rejectedHash.get(loginId);
                Criteria criteria = new Criteria(Column.getColumn(getParentTableName(), "UNIQUE_ID"), idList.toArray(), QueryConstants.IN);
                CommonUtil.getPersistence().delete(criteria);
                // The GUIDs are looked up in macroConfDataObj, not in the database rows just
                // deleted.
                WFTaskAuditActivities.updateManagerAuditActivities(loginId, getReqMonitorTaskId(), wfStatus, getGuidsForIdList(idList), rb.getString(comments), Boolean.TRUE);
            }
        } catch (Exception e) {
        	e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
     /**
      * Maps multi-input IDs back to object GUIDs using the mapping rows loaded by
      * copyObjectDetails. Returns an empty or partial list if the lookup throws.
      */
     public ArrayList getGuidsForIdList(ArrayList idList) {
         ArrayList guidList = new ArrayList();
         try {
         Criteria crit = new Criteria(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"), idList.toArray(), QueryConstants.IN);
         Iterator it = macroConfDataObj.getRows(getTableName(), crit);
             while(it.hasNext()){
                 Row row = (Row)it.next();
                 String objectGuid = (String) row.get("OBJECT_GUID");
                 guidList.add(objectGuid);
             }
         } catch(Exception e) {
            e.printStackTrace();
        }
     return guidList;
     }

    @Override
	public Criteria getCriteriaForTechnician(Long loginId) {
        return null;
    }
    /**
     * Reads the OBJECT_GUID from the task's ReqMonitorTaskResultDetails row, then reads
     * DOMAIN_NAME for that GUID from the request's details table. Returns the empty string if any
     * step throws.
     */
    public String getDomainName() {
    	String domainName = "";
    	try{
    		String detailsTableName = WorkFlowUtil.getDetailsTableName(WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(getReqMonitorTaskId()));
    		 Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", crit);
            Row row = dataObj.getRow("ReqMonitorTaskResultDetails");
            String objectGuid = (String) row.get("OBJECT_GUID");
            crit = new Criteria(Column.getColumn(detailsTableName, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
              dataObj = CommonUtil.getPersistence().get(detailsTableName,crit);
           row = dataObj.getRow(detailsTableName);
           domainName = (String)row.get("DOMAIN_NAME");
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    	
    	return domainName;
    }
    @Override
	public Hashtable getObjectsForTechnician(Long loginId) {
        Hashtable serverValueVsCount = new Hashtable();
        Hashtable validatedCountHash = getValidatedCountHash();
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
            return validatedCountHash;
        }
        try {
        	ArrayList<Object> guidList = null;
            Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, QueryConstants.NOT_EQUAL));
           
            Iterator it = macroConfDataObj.getRows(getTableName(), crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String objectGuid = (String) row.get("OBJECT_GUID");
                String serverValue = (String) row.get("SERVER_VALUE");
                serverValueVsCount.put(serverValue, (Integer) validatedCountHash.get(objectGuid));
            }
            // Only when no validated rows exist are pending rows used, and then only those whose
            // GUID is still among the yet-to-validate objects.
            if(serverValueVsCount.size() == 0) {
                guidList = getYetToValidateObjects();
                crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, QueryConstants.EQUAL));
                it = macroConfDataObj.getRows(getTableName(), crit);
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    String objectGuid = (String) row.get("OBJECT_GUID");
                    String serverValue = (String)row.get("SERVER_VALUE");
                    if(guidList.contains(objectGuid)){
                   serverValueVsCount.put(serverValue, (Integer) validatedCountHash.get(objectGuid));
                    }
                  }
            }            
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return serverValueVsCount;
    }

    @Override
	public Boolean isObjectStatusAvailable() {
        return Boolean.FALSE;
    }

    @Override
	public Boolean isInputStatusAvailable() {
        return Boolean.TRUE;
    }

    public Criteria getRevokeObjCriteria(Long loginId) {
    	 return null;
   }
    public Hashtable<String, Integer> getInduvidualACCStatus(Long loginId) {
    	 return null;
   }
    public void updateCertificationStatus(Long loginId, Integer certificationStatus, ArrayList<String> guids) {
   }
    
    /**
     * Reruns the copy query and groups GUIDs by manager DN, skipping null, empty and "-" values.
     * For example, rows (g1, A), (g2, A), (g3, "-") give {A=[g1, g2]}. It neither reads nor
     * changes macroConfDataObj and returns whatever was grouped before an exception.
     */
    public Hashtable<String, ArrayList<String>> getManagerVsGuid(){
		ArrayList<String> list = new ArrayList<String>();
		Hashtable<String, ArrayList<String>> managerDnVsGuid = new Hashtable<String, ArrayList<String>>();
    	try{
    		ArrayList<String> idList = new ArrayList<String>();
    		String tableName = getTableName();
    		String parentTableName = getParentTableName();
    		Long reqMonitorTaskId = getReqMonitorTaskId();
    		Connection connection = null;
    		DataSet dataSet = null;
    		try{
    			RelationalAPI relationalAPI = RelationalAPI.getInstance();
        		connection = relationalAPI.getConnection();
    	    SelectQuery query = getSelectQueryForCopyObjectDetails();
    	   dataSet = relationalAPI.executeQuery(query, connection);
    	   while (dataSet.next()) {
    		    String guid = (String) dataSet.getValue("OBJECT_GUID");
				String managerDN = (String) dataSet.getValue("MANAGED_BY_DN");
			    if(managerDN!=null && !managerDN.equals("") && !managerDN.equals("-")){
					// A new DN starts with a fresh list, while a known DN reuses its stored list,
					// so the put below re-stores that same list.
					idList = new ArrayList<String>();
    	        	if(managerDnVsGuid.containsKey(managerDN)){
    	        		idList =  managerDnVsGuid.get(managerDN);
    	        	}
    	         idList.add(guid);
    	         managerDnVsGuid.put(managerDN, idList);
			    }
    	       }
    		}catch (Exception e) {
				e.printStackTrace();
			}finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    	return managerDnVsGuid;
    }
    /**
     * Selects all parent and task-input columns for this task, plus SID, domain, GUID and
     * managed-by DN of the matching group. Returns null, or a query without criteria, if
     * construction throws.
     */
    public SelectQuery getSelectQueryForCopyObjectDetails() {
		SelectQuery query = null;
		try {
			query = new SelectQueryImpl(
					Table.getTable(getParentTableName()));
			query.addSelectColumn(Column.getColumn(getParentTableName(), "*"));
			query.addSelectColumn(Column.getColumn("ReqMonitorTaskInputDetails",
					"*"));
			query
					.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",
							"SID_STRING"));
			query
			.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",
					"DOMAIN_NAME"));
			query
			.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",
					"OBJECT_GUID"));
			query
			.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",
					"MANAGED_BY_DN"));

			query.addJoin(new Join(Table.getTable(getParentTableName()),
					Table.getTable("ReqMonitorTaskInputDetails"),
					new String[] { "TASK_SINGLE_INPUT_ID" },
					new String[] { "TASK_SINGLE_INPUT_ID" }, 1));
			// Each input row finds its group by matching its SERVER_VALUE to the group's
			// SID_STRING.
			query.addJoin(new Join(Table.getTable(getParentTableName()),
					Table.getTable("ADSMGroupGeneralDetails"),
					new String[] { "SERVER_VALUE" },
					new String[] { "SID_STRING" }, 1));
			Criteria crit = new Criteria(Column.getColumn(
					"ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),
					getReqMonitorTaskId(), QueryConstants.EQUAL);
			// Rows whose client value is REVERT_GROUP_MEMBERSHIP_DURATION are excluded from the
			// result and so never become mapping rows.
			crit = crit.and(new Criteria(Column.getColumn(getParentTableName(),
					"CLIENT_VALUE"), "REVERT_GROUP_MEMBERSHIP_DURATION",
					QueryConstants.NOT_EQUAL));
			// Every build calls getDomainName, adding two persistence reads. Only groups in the
			// domain of the task's result object are kept.
			String domainName = getDomainName();
			crit = crit.and(new Criteria(Column.getColumn(
					"ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName,
					QueryConstants.EQUAL));
			query.setCriteria(crit);
			// The SQL is rendered only to print it; the query object is returned as built.
			String selectQuery = RelationalAPI.getInstance().getSelectSQL(query);
			System.out.println("selectQuery :"+selectQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}

}
