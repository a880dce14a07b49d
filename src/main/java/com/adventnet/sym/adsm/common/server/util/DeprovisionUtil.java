package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.DeprovisionConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeprovisionUtil {

	/**
	 * These ids select the policy kind passed to DeprovisionConfig and stored in POLICY_ID; stored
	 * rows depend on them staying fixed.
	 */
	public static int DELETE_POLICY_ID = 1;
	public static int DISABLE_POLICY_ID = 2;
	public static int RESET_PASSWORD_POLICY_ID = 3;
	public static int OU_DELETE_POLICY_ID = 4;
	public static String PASSWORD_TASK_ID = "25";

	/**
	 * Used for getting policy config array for every domain.
	 * 
	 * @return JSONObject
	 */

	public static JSONObject getPolicyObject(ArrayList<String> domainList) {
		JSONObject policyJson = new JSONObject();
		JSONArray policyArray = new JSONArray();

		try {
			// Each domain adds its own one-key object to the array, e.g. two domains give
			// [{"d1":{...}},{"d2":{...}}].
			for (String domainName : domainList) {
				JSONObject domainVsPolicyJson = new JSONObject();
				JSONObject policyObj = new JSONObject();

				//Got disable policy config json array
				JSONArray disablePolicyObj = getDisablePolicy(domainName);
				policyObj.put("disable_policy", disablePolicyObj);

				//Got delete policy config json array
				JSONArray deletePolicyObj = getDeletePolicy(domainName);
				policyObj.put("delete_policy", deletePolicyObj);

				domainVsPolicyJson.put(domainName, policyObj);
				policyArray.put(domainVsPolicyJson);
			}
			policyJson.put("policyJson", policyArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return policyJson;
	}

	/**
	 * Used for getting disable policy config array.
	 * 
	 * @param domainName
	 * @return JSONArray
	 */

	public static JSONArray getDisablePolicy(String domainName) {

		DeprovisionConfig deprovConfig = new DeprovisionConfig();
		// initPolicy must run before getPolicyJsonArray so the array reflects this domain's
		// disable policy.
		deprovConfig.initPolicy(domainName, DISABLE_POLICY_ID);

		return deprovConfig.getPolicyJsonArray();
	}

	/**
	 * Used for getting delete policy config array.
	 * 
	 * @param domainName
	 * @return JSONArray
	 */

	public static JSONArray getDeletePolicy(String domainName) {

		DeprovisionConfig deprovConfig = new DeprovisionConfig();
		// initPolicy must run before getPolicyJsonArray so the array reflects this domain's delete
		// policy.
		deprovConfig.initPolicy(domainName, DELETE_POLICY_ID);

		return deprovConfig.getPolicyJsonArray();
	}

	/**
	 * Used for getting disable policy config map.
	 * 
	 * @param domainName
	 * @return PolicyMap
	 */

	public static HashMap getDisablePolicyMap(String domainName) {

		DeprovisionConfig deprovConfig = new DeprovisionConfig();
		return deprovConfig.getPolicyMap(domainName, DISABLE_POLICY_ID);
	}

	/**
	 * Used for getting delete policy config map.
	 * 
	 * @param domainName
	 * @return PolicyMap
	 */

	public static HashMap getDeletePolicyMap(String domainName) {

		DeprovisionConfig deprovConfig = new DeprovisionConfig();
		return deprovConfig.getPolicyMap(domainName, DELETE_POLICY_ID);
	}

	/**
	 * Used for getting reset password policy config map.
	 * 
	 * @param domainName
	 * @return PolicyMap
	 */

	public static HashMap getResetPasswordPolicyMap(String domainName) {

		DeprovisionConfig deprovConfig = new DeprovisionConfig();
		return deprovConfig.getPolicyMap(domainName, RESET_PASSWORD_POLICY_ID);
	}

	/**
	 * Used for getting ou delete policy config map.
	 * 
	 * @param domainName
	 * @return PolicyMap
	 */

	public static HashMap getOUDeletePolicyMap(String domainName) {

		DeprovisionConfig deprovConfig = new DeprovisionConfig();
		return deprovConfig.getPolicyMap(domainName, OU_DELETE_POLICY_ID);
	}

	/**
	 * Used for checking the users to be deleted or not in deprovision policy.
	 * 
	 * @param domainName
	 */

	public static boolean checkDeleteProp(String domainName) {
		boolean deleteProp = false;
		String key = null;
		String value = null;
		HashMap<String, String> policyMap = getDeletePolicyMap(domainName);
		// On an empty map the loop never runs and the result stays false.
		for (Iterator<String> itr = policyMap.keySet().iterator(); itr.hasNext();) {
			key = itr.next();
			value = policyMap.get(key);
			// A value of "-1" marks a task as not configured; any other value, even for a single
			// task, means the delete policy is active. A null value in the map would throw here.
			if (!value.equals("-1")) {
				deleteProp = true;
				break;
			}
		}

		return deleteProp;
	}

	/**
	 * This method is used to add deprovision policy configuration details to database.
	 * 
	 * @param policyList
	 * @param rb
	 */
	public static String addPolicyDetails(ArrayList<DeprovisionConfig> policyList, AdventNetResourceBundle rb) {
		// Holds the localized status text; the caller receives this text, not an exception.
		String message = "";
		try {
			String domainName = "";
			Integer policyId = null;
			Criteria delCriteria = null;
			ArrayList<Criteria> delCriteriaList = new ArrayList<Criteria>();
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (DeprovisionConfig policyConfig : policyList) {
				domainName = policyConfig.getDomainName();
				policyId = policyConfig.getPolicyId();
				JSONObject policyJson = policyConfig.getPolicyJson();

				//delete the existing policy info from ADSMDeprovisionPolicyInputs table.
				Column col = Column.getColumn("ADSMDeprovisionPolicyInputs", "DOMAIN_NAME");
				delCriteria = new Criteria(col, domainName, QueryConstants.EQUAL);
				delCriteria = delCriteria.and(new Criteria(Column.getColumn("ADSMDeprovisionPolicyInputs", "POLICY_ID"),
						policyId, QueryConstants.EQUAL));
				// Deleting the old rows for this domain and policy first lets the single add()
				// below insert fresh rows without key clashes. The deletes are issued one by one
				// only after all new rows are built, in one transaction with that add.
				delCriteriaList.add(delCriteria);

				JSONArray keys = policyJson.names();
				for (int i = 0; i < keys.length(); i++) {
					String key = keys.getString(i);
					//the isResetPasswordAvailable flag is not a task id, so it is not saved.
					if (!key.equalsIgnoreCase("isResetPasswordAvailable")) {
						Row row = new Row("ADSMDeprovisionPolicyInputs");
						row.set("POLICY_ID", policyId);
						row.set("DOMAIN_NAME", domainName);
						// Every remaining JSON key must be a numeric task id; a non-numeric key
						// throws NumberFormatException, so nothing is added and the error message
						// is returned.
						row.set("TASK_ID", Long.parseLong(key));
						row.set("VALUE", policyJson.getString(key));
						dataObject.addRow(row);

					}
				}
			}
			DataAccess.getTransactionManager().begin();
			try {
				for (Criteria criteria : delCriteriaList) {
					CommonUtil.getPersistence().delete(criteria);
				}
				//sufficient to use persistence.add() because we are deleting the existing data prior adding
				CommonUtil.getPersistence().add(dataObject);
				DataAccess.getTransactionManager().commit();
			} catch (Exception e) {
				DataAccess.getTransactionManager().rollback();
				throw e;
			}
			message = rb.getString("admp.admin.custom_settgs.del_policy.statmsg.successfully_saved_policy");
		} catch (Exception e) {
			message = rb.getString("admp.admin.custom_settgs.del_policy.statmsg.error_occured_while_saving_the_policy");
			e.printStackTrace();
		}
		return message;
	}
}
