/*
 * Static helpers that write and remove the link rows tying an SoD policy to its app
 * configurations, access templates, criteria, notification and orchestration templates, access
 * certification, users and user report. Each associate method does nothing when its input is null
 * or empty. Otherwise it either builds rows in a fresh WritableDataObject and stores them with one
 * persistence.add call, or hands the work to the SODPolicyAdapter from SODPolicyUtils. Each delete
 * method removes a policy's rows from one link table, or asks the adapter to do so. Errors are
 * logged at SEVERE and rethrown unchanged.
 */
package com.calvodex.ads.fw.grc.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.grc.adapters.SODPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.models.SODPolicyDetails;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SODPolicyAssociationUtils {
    private static final Logger LOGGER = Logger.getLogger(SODPolicyAssociationUtils.class.getName());

    /**
     * Deletes every SoDPolicyVsAppConfiguration row whose SOD_POLICY_ID matches the given id. The
     * three methods below do the same for their own link tables. The associate methods only add
     * rows and never clear the old ones for the policy, so any replacement of links has to go
     * through these deletes.
     */
    public static void deleteSODPolicyToAppConfig(Long sodPolicyId , Persistence persistence) throws DataAccessException {
        Criteria sodPolicyCriteria=new Criteria(Column.getColumn("SoDPolicyVsAppConfiguration","SOD_POLICY_ID"),sodPolicyId,0);
        persistence.delete(sodPolicyCriteria);
    }

    public static void deleteSODPolicyToAccessTemplate(Long sodPolicyId , Persistence persistence) throws DataAccessException {
        Criteria sodPolicyCriteria=new Criteria(Column.getColumn("SoDPolicyVsAccessTemplates","SOD_POLICY_ID"),sodPolicyId,0);
        persistence.delete(sodPolicyCriteria);
    }

    public static void deleteSODPolicyToNotificationTemplate(Long sodPolicyId , Persistence persistence) throws DataAccessException {
        Criteria sodPolicyCriteria=new Criteria(Column.getColumn("SoDPolicyVsNotificationTemplates","SOD_POLICY_ID"),sodPolicyId,0);
        persistence.delete(sodPolicyCriteria);
    }

    public static void deleteSODPolicyToOrchestrationTemplate(Long sodPolicyId , Persistence persistence) throws DataAccessException {
        Criteria sodPolicyCriteria=new Criteria(Column.getColumn("SoDPolicyVsOrchestrationTemplate","SOD_POLICY_ID"),sodPolicyId,0);
        persistence.delete(sodPolicyCriteria);
    }

    /**
     * Removal of the policy's user links is left wholly to the adapter, which gets the caller's
     * Persistence.
     */
    public static void deleteSODPolicyToCustomUserSelection(Long sodPolicyId , Persistence persistence) throws Exception {
        SODPolicyAdapter sodPolicyAdapter=SODPolicyUtils.getSODPolicyAdapter();
        sodPolicyAdapter.deleteSODUsers(sodPolicyId,persistence);
    }
  /**
   * Unlike the other deletes, no Persistence is passed, so the adapter decides how the user report
   * is removed.
   */
  public static void deleteSODPolicyToUserReport(Long sodPolicyId ) throws Exception {
        SODPolicyAdapter sodPolicyAdapter=SODPolicyUtils.getSODPolicyAdapter();
        sodPolicyAdapter.deleteSODUserReport(sodPolicyId);
    }
    /**
     * Adds one SoDPolicyVsAppConfiguration row per id in list order. For example, policy 7 with
     * ids [3, 5] gives rows (7,3) and (7,5).
     */
    public static void associateSODPolicyToAppConfig(Long sodPolicyId, List<Long> appConfigIds,Persistence persistence) throws Exception {
        if(appConfigIds !=null && !appConfigIds.isEmpty()) {
            try {
                DataObject sodPolicyDataObject=new WritableDataObject();
                for(Long appConfigId:appConfigIds){
                    Row sodPolicyAppConfigRow=new Row("SoDPolicyVsAppConfiguration");
                    sodPolicyAppConfigRow.set("SOD_POLICY_ID",sodPolicyId);
                    sodPolicyAppConfigRow.set("APP_CONFIG_ID",appConfigId);
                    sodPolicyDataObject.addRow(sodPolicyAppConfigRow);
                }
                // All rows go to the store in this single add call, so a failure here is reported
                // once for the whole list.
                persistence.add(sodPolicyDataObject);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while associating SOD Policy with App Configurations", e);
                // Rethrowing after logging means the caller still sees the failure and can stop
                // the rest of its work.
                throw e;
            }
        }
    }

    /**
     * Writes one SoDPolicyVsAccessTemplates row per template id and marks each with the side of
     * the conflict it belongs to.
     */
    public static void associateSODPolicyToAccessTemplate(Long sodPolicyId, JSONObject conflictConfigJSON,Persistence persistence) throws Exception {
        if(conflictConfigJSON !=null && !conflictConfigJSON.isEmpty()) {
            try {
                // Both arrays must be present whenever the JSON is non-empty, because org.json's
                // getJSONArray throws on a missing key. An empty array only adds no rows for that
                // side.
                JSONArray baseAccessTemplateIds=conflictConfigJSON.getJSONArray("base_access_template_ids");
                JSONArray comparisonAccessTemplateIds=conflictConfigJSON.getJSONArray("comparison_access_template_ids");
                DataObject sodPolicyDataObject=new WritableDataObject();
                for(int i=0;i<baseAccessTemplateIds.length();i++){
                    Long accessTemplateId=baseAccessTemplateIds.getLong(i);
                    Row sodPolicyAccessTemplateRow=new Row("SoDPolicyVsAccessTemplates");
                    sodPolicyAccessTemplateRow.set("SOD_POLICY_ID",sodPolicyId);
                    sodPolicyAccessTemplateRow.set("ACCESS_TEMPLATE_ID",accessTemplateId);
                    // For example, base ids [11, 12] and comparison ids [20] give three rows: two
                    // tagged BASE and one tagged COMPARISON, all in the same DataObject.
                    sodPolicyAccessTemplateRow.set("CONFLICT_CONDITION_TYPE", SODConstants.ConflictConditionType.BASE.getValue());
                    sodPolicyDataObject.addRow(sodPolicyAccessTemplateRow);
                }
                for(int i=0;i<comparisonAccessTemplateIds.length();i++){
                    Long accessTemplateId=comparisonAccessTemplateIds.getLong(i);
                    Row sodPolicyAccessTemplateRow=new Row("SoDPolicyVsAccessTemplates");
                    sodPolicyAccessTemplateRow.set("SOD_POLICY_ID",sodPolicyId);
                    sodPolicyAccessTemplateRow.set("ACCESS_TEMPLATE_ID",accessTemplateId);
                    sodPolicyAccessTemplateRow.set("CONFLICT_CONDITION_TYPE", SODConstants.ConflictConditionType.COMPARISON.getValue());
                    sodPolicyDataObject.addRow(sodPolicyAccessTemplateRow);
                }
                // Base and comparison rows are stored together in this single add call.
                persistence.add(sodPolicyDataObject);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while associating SOD Policy with Access Templates", e);
                throw e;
            }
        }
    }


  /**
   * Saves the base and comparison criteria through the adapter, each scoped to the given app
   * configurations. When no criteria ids are supplied, it then links both saved ids to the policy
   * in SoDPolicyVsConditions. appConfigIds must be non-null here, because its toArray result
   * builds the scope.
   */
  public static void associateSODPolicyToCriteria(Long sodPolicyId, JSONObject conflictConfigJSON,Persistence persistence,List<Long> appConfigIds,HashMap<Integer,Long>criteriaIdsMap) throws Exception {
// Existing criteria ids are passed on to be saved again; link rows are added only when no criteria ids are given.
        if(conflictConfigJSON !=null && !conflictConfigJSON.isEmpty()) {
            try {
                JSONObject baseCriteriaJSON=conflictConfigJSON.getJSONObject("base_criteria");
                JSONObject comparisonCriteriaJSON=conflictConfigJSON.getJSONObject("comparison_criteria");
                // One Criteria over the APFAppConfig ids is shared by both saveCriteria calls, so
                // both conditions get the same app-configuration scope.
                Criteria appConfigCriteria=new Criteria(Column.getColumn("APFAppConfig","APP_CONFIG_ID"),appConfigIds.toArray(),8);
                SODPolicyAdapter sodPolicyAdapter=SODPolicyUtils.getSODPolicyAdapter();
                // The map is keyed by the conflict condition type value. A non-null map without
                // the BASE or COMPARISON key passes null for that side, just as a null map does.
                Long baseCriteriaId=sodPolicyAdapter.saveCriteria(baseCriteriaJSON,appConfigCriteria,criteriaIdsMap!=null? criteriaIdsMap.get(SODConstants.ConflictConditionType.BASE.getValue()):null);
                Long comparisonCriteriaId=sodPolicyAdapter.saveCriteria(comparisonCriteriaJSON,appConfigCriteria,criteriaIdsMap!=null? criteriaIdsMap.get(SODConstants.ConflictConditionType.COMPARISON.getValue()):null);
                // A null or empty map leads to two new link rows, one per condition type, each
                // holding the id that saveCriteria returned. A non-empty map adds no link rows
                // here.
                if(criteriaIdsMap==null||criteriaIdsMap.isEmpty()) {
                    DataObject sodPolicyDataObject = new WritableDataObject();
                    Row sodPolicyBaseCriteriaRow = new Row("SoDPolicyVsConditions");
                    sodPolicyBaseCriteriaRow.set("SOD_POLICY_ID", sodPolicyId);
                    sodPolicyBaseCriteriaRow.set("CONFLICT_CONDITION_TYPE", SODConstants.ConflictConditionType.BASE.getValue());
                    sodPolicyBaseCriteriaRow.set("CONDITION_ID", baseCriteriaId);
                    sodPolicyDataObject.addRow(sodPolicyBaseCriteriaRow);
                    Row sodPolicyComparisonCriteriaRow = new Row("SoDPolicyVsConditions");
                    sodPolicyComparisonCriteriaRow.set("SOD_POLICY_ID", sodPolicyId);
                    sodPolicyComparisonCriteriaRow.set("CONFLICT_CONDITION_TYPE", SODConstants.ConflictConditionType.COMPARISON.getValue());
                    sodPolicyComparisonCriteriaRow.set("CONDITION_ID", comparisonCriteriaId);
                    sodPolicyDataObject.addRow(sodPolicyComparisonCriteriaRow);
                    persistence.add(sodPolicyDataObject);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while associating SOD Policy with Criteria", e);
                throw e;
            }
        }
    }

    /**
     * Same pattern as the app-configuration method: one SoDPolicyVsNotificationTemplates row per
     * id, stored in one add. The log keeps only the message, not the stack trace.
     */
    public static void associateSODPolicyToNotificationTemplate(Long sodPolicyId, List<Long> notificationTemplateIds,Persistence persistence) throws Exception {
        if(notificationTemplateIds !=null && !notificationTemplateIds.isEmpty()) {
            try {
                DataObject sodPolicyDataObject=new WritableDataObject();
                for(Long notificationTemplateId:notificationTemplateIds){
                    Row sodPolicyNotificationTemplateRow=new Row("SoDPolicyVsNotificationTemplates");
                    sodPolicyNotificationTemplateRow.set("SOD_POLICY_ID",sodPolicyId);
                    sodPolicyNotificationTemplateRow.set("NOTIFICATION_TEMPLATE_ID",notificationTemplateId);
                    sodPolicyDataObject.addRow(sodPolicyNotificationTemplateRow);
                }
                persistence.add(sodPolicyDataObject);
            } catch (Exception e) {
                LOGGER.severe("Exception while associating SOD Policy with Notification Templates: " + e.getMessage());
                throw e;
            }
        }
    }

    /**
     * A policy gets one orchestration template row from this method, no matter how many keys the
     * JSON holds.
     */
    public static void associateSODPolicyToOrchTemplate(Long sodPolicyId, JSONObject orchTemplateJSON,Persistence persistence) throws Exception {
        if(orchTemplateJSON !=null && !orchTemplateJSON.isEmpty()) {
            try {
                DataObject sodPolicyDataObject=new WritableDataObject();
                Row sodPolicyOrchTemplateRow=new Row("SoDPolicyVsOrchestrationTemplate");
                sodPolicyOrchTemplateRow.set("SOD_POLICY_ID",sodPolicyId);
                // A non-empty JSON without "orchestration_template_id" throws at this point, which
                // is caught, logged and rethrown.
                sodPolicyOrchTemplateRow.set("ORCH_TEMPLATE_ID",orchTemplateJSON.getLong("orchestration_template_id"));
                sodPolicyDataObject.addRow(sodPolicyOrchTemplateRow);
                persistence.add(sodPolicyDataObject);
            } catch (Exception e) {
                LOGGER.severe("Exception while associating SOD Policy with Orchestration Template: " + e.getMessage());
                throw e;
            }
        }
    }


    /**
     * Creates the access certification for the policy if it has none yet, otherwise updates the
     * one it has.
     */
    public static void associateSODPolicyToACC(SODPolicyDetails sodPolicyDetails, JSONObject accessCertJSON, Persistence persistence) throws Exception {
        if(accessCertJSON !=null && !accessCertJSON.isEmpty()) {
            try {
                // The lookup is keyed by the policy id, so sodPolicyDetails must already carry the
                // id of a saved policy.
                Long accId=SODPolicyUtils.getAccIdForSODPolicy(sodPolicyDetails.getSodPolicyId());
                SODPolicyAdapter sodPolicyAdapter=SODPolicyUtils.getSODPolicyAdapter();
                // -1 is the value taken to mean no certification exists yet. Only in that case is
                // a new one added and linked through a SoDPolicyVsACC row.
                if(accId.longValue() == -1L ) {
                    DataObject sodPolicyDataObject = new WritableDataObject();
                    accId = sodPolicyAdapter.addAccForSODPolicy(sodPolicyDetails, accessCertJSON, persistence);
                    Row sodPolicyAccessCertRow = new Row("SoDPolicyVsACC");
                    sodPolicyAccessCertRow.set("SOD_POLICY_ID", sodPolicyDetails.getSodPolicyId());
                    sodPolicyAccessCertRow.set("ACC_ID", accId);
                    sodPolicyDataObject.addRow(sodPolicyAccessCertRow);
                    persistence.add(sodPolicyDataObject);
                } else {
                    // The existing link row is kept; only the certification itself is changed
                    // through the adapter.
                    sodPolicyAdapter.updateACCForSODPolicy(accId,sodPolicyDetails, accessCertJSON);
                }
            } catch (Exception e) {
                LOGGER.severe("Exception while associating SOD Policy with Access Certification: " + e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Only the null and empty checks happen here; how user rows are written is up to the adapter.
     */
    public static void associateSODPolicyToUsers(Long sodPolicyId, List<String> userIds , Persistence persistence) throws Exception {
        if(userIds !=null && !userIds.isEmpty()) {
            try {
                SODPolicyAdapter sodPolicyAdapter=SODPolicyUtils.getSODPolicyAdapter();
               sodPolicyAdapter.associateSODPolicyToUsers(sodPolicyId,userIds, persistence);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while associating SOD Policy with Users: " + e.getMessage(),e);
                throw e;
            }
        }
    }

    /**
     * This method is keyed by a scheduler id and domain name rather than by the policy id.
     */
    public static void associateSODPolicyToUserReport(Long schedulerId,String domainName, JSONObject userReportJSON,Persistence persistence) throws Exception {
        if(userReportJSON !=null && !userReportJSON.isEmpty()) {
            try {
                SODPolicyAdapter sodPolicyAdapter =SODPolicyUtils.getSODPolicyAdapter();
                // "user_report" holds JSON text, not a nested object. For example,
                // {"user_report":"{\"a\":1}"} passes the object {"a":1} to the adapter. A missing
                // key or text that doesn't parse as JSON throws, and the exception is logged and
                // rethrown.
                sodPolicyAdapter.associateSODPolicyToUserReport(schedulerId,domainName,new JSONObject(userReportJSON.getString("user_report")), persistence);
            } catch (Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while associating SOD Policy with User Report: " + e.getMessage(),e);
                throw e;
            }
        }
    }
}
