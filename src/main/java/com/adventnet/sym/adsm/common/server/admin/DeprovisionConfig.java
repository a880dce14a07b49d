/*
 * Builds deprovisioning policy data for one domain and policy id from the
 * ADSMDeprovisionPolicyInputs table. Each row is labelled with a task name from a task id to name
 * map, which every constructor fills from ADSMDeprovisionTasks. initPolicy turns the rows into
 * JSON objects and appends them to policyArray, which getPolicyJsonArray returns. getPolicyMap
 * returns a fresh name to value map, with the password task's value passed through
 * CommonUtil.decrypt. When no rows match, both fall back to one entry per known task with the
 * value "-1", and database errors are printed, leaving whatever was built so far.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeprovisionConfig {

    String domainName;

    Integer policyId;

    /**
     * Filled once per instance by loadTasksMap. If that load fails the map stays empty, so the
     * default branches below yield no entries and task name lookups return null.
     */
    HashMap<Long, String> taskIdVsName = new HashMap<Long, String>();

    JSONObject policyObj;
    /**
     * Only initPolicy appends here and nothing clears it, so calling initPolicy twice on one
     * instance leaves both result sets in the array.
     */
    JSONArray policyArray = new JSONArray();

    /**
     * Task id whose VALUE is handled apart from the other tasks in initPolicy and getPolicyMap.
     */
    public static Long PASSWORD_TASK_ID = 25L;

    public DeprovisionConfig() {
        this.loadTasksMap();
    }

    /**
     * Stores the given JSON, domain and policy id but loads no policy rows, so initPolicy must
     * still be called before getPolicyJsonArray returns anything.
     */
    public DeprovisionConfig(JSONObject jsonObj, String domainName, int policyId) throws JSONException {
        policyObj = jsonObj;
        this.domainName = domainName;
        this.policyId = policyId;
        loadTasksMap();
    }

    private void loadTasksMap() {
        try {
            if (taskIdVsName.isEmpty()) {
                // A not-equal-to-null criterion on TASK_ID selects every task row that has an id.
                Criteria crit = new Criteria(Column.getColumn("ADSMDeprovisionTasks", "TASK_ID"), null, QueryConstants.NOT_EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMDeprovisionTasks", crit);
                if (!dataObj.isEmpty()) {
                    Iterator it = dataObj.getRows("ADSMDeprovisionTasks");
                    Row row = null;
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        taskIdVsName.put((Long) row.get("TASK_ID"), (String) row.get("TASK_NAME"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initPolicy(String domainName, Integer policyId) {
        try {
            Column col = Column.getColumn("ADSMDeprovisionPolicyInputs", "DOMAIN_NAME");
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMDeprovisionPolicyInputs", "POLICY_ID"), policyId, QueryConstants.EQUAL));

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMDeprovisionPolicyInputs", criteria);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMDeprovisionPolicyInputs");
                Row row = null;
                while (it.hasNext()) {
                    row = (Row) it.next();
                    JSONObject policyJson = new JSONObject();
                    Long taskId = (Long) row.get("TASK_ID");
                    policyJson.put("task_id", taskId);
                    // A task id missing from the map gives null here, and org.json drops a key put
                    // with a null value, so that object then has no task_name.
                    policyJson.put("task_name", taskIdVsName.get(taskId));
                    if (taskId.equals(PASSWORD_TASK_ID)) {
                        String value = (String) row.get("VALUE");
                        // For the password task the stored value is never sent out: an empty value
                        // is echoed with the flag false, and a non-empty value is replaced by an
                        // empty string with the flag true.
                        if (value.equals("")) {
                            policyJson.put("value", value);
                            policyJson.put("isResetPasswordAvailable", "false");
                        } else {
                            policyJson.put("value", "");
                            policyJson.put("isResetPasswordAvailable", "true");
                        }
                    } else {
                        policyJson.put("value", (Object) row.get("VALUE"));
                    }
                    policyArray.put(policyJson);
                }
            } else {
                //Default settings
                for (Map.Entry<Long, String> entry : taskIdVsName.entrySet()) {
                    JSONObject policyJson = new JSONObject();
                    // In the default branch task_id is the key rendered as a string, whereas the
                    // stored-row branch puts the Long itself.
                    policyJson.put("task_id", "" + entry.getKey());
                    policyJson.put("task_name", entry.getValue());
                    policyJson.put("value", "-1");
                    policyArray.put(policyJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashMap getPolicyMap(String domainName, Integer policyId) {
        HashMap<String, String> policyMap = new HashMap<String, String>();
        try {
            Column col = Column.getColumn("ADSMDeprovisionPolicyInputs", "DOMAIN_NAME");
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMDeprovisionPolicyInputs", "POLICY_ID"), policyId, QueryConstants.EQUAL));

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMDeprovisionPolicyInputs", criteria);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMDeprovisionPolicyInputs");
                Row row = null;
                while (it.hasNext()) {
                    row = (Row) it.next();
                    Long taskId = (Long) row.get("TASK_ID");
                    if (taskId.equals(PASSWORD_TASK_ID)) {
                        String value = (String) row.get("VALUE");
                        if (value.equals("")) {
                            policyMap.put(taskIdVsName.get(taskId), value);
                        } else {
                            // Only a non-empty password value is decrypted; an empty one is stored
                            // as it is.
                            policyMap.put(taskIdVsName.get(taskId), CommonUtil.decrypt(value));
                        }
                    } else {
                        policyMap.put(taskIdVsName.get(taskId), (String) row.get("VALUE"));
                    }
                }
            } else {
                //Default settings
                for (Map.Entry<Long, String> entry : taskIdVsName.entrySet()) {
                    policyMap.put(entry.getValue(), "-1");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policyMap;
    }

    public JSONArray getPolicyJsonArray() {
        return policyArray;
    }

    public JSONObject getPolicyJson() {
        return policyObj;
    }

    public String getDomainName() {
        return domainName;
    }

    public Integer getPolicyId() {
        return policyId;
    }
}
