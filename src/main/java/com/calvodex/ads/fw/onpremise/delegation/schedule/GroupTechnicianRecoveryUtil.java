/*
 * Replays failed technician updates by reading FWTechnicianFailureStatus rows with each
 * technician's user and login rows and turning the JSON in STATUS back into
 * CentralisedTechnicianHandler calls. The Long overload wraps the Criteria overload in a
 * background task, so callers return at once and never see its outcome. Each handler call runs
 * under a credential rebuilt for the creating user stored in that JSON, and the caller's
 * credential is restored afterwards.
 */
package com.calvodex.ads.fw.onpremise.delegation.schedule;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupTechnicianRecoveryUtil {
	
	private static final Logger LOGGER = Logger.getLogger(GroupTechnicianRecoveryUtil.class.getName());

	/**
	 * Failures are isolated per login row: an exception for one technician is logged with its user
	 * name and the loop continues. A null criteria reads every failure-status row, and an empty
	 * productIds keeps every stored delegation and action.
	 */
	public static void initiateTechnicianRecoverySync(Criteria criteria, List<Long> productIds) {

		// Saved so the finally block can restore the calling thread's credential, which the loop
		// overwrites before each handler call.
		Credential previousCredential = AuthUtil.getUserCredential();
		try {
			SelectQuery technicianFailureStatusSelectQuery = new SelectQueryImpl(
					Table.getTable("FWTechnicianFailureStatus"));
			technicianFailureStatusSelectQuery
					.addJoin(new Join("FWTechnicianFailureStatus", "AaaUser", new String[] { "USER_ID" },
							new String[] { "USER_ID" }, 1));
			technicianFailureStatusSelectQuery
					.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			technicianFailureStatusSelectQuery
					.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[] { "USER_ID" },
							new String[] { "USER_ID" }, 1));

			technicianFailureStatusSelectQuery
					.addSelectColumn(Column.getColumn("FWTechnicianFailureStatus", "*"));
			technicianFailureStatusSelectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			technicianFailureStatusSelectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));


			if (criteria != null) {
				technicianFailureStatusSelectQuery.setCriteria(criteria);
			}
			DataObject dataObject = CommonUtil.getPersistence().get(technicianFailureStatusSelectQuery);

			// All three selected tables come back in one DataObject; each login row reaches its
			// user row and failure-status row through getRow.
			Iterator loginIterator = dataObject.getRows("AaaLogin");
			while (loginIterator.hasNext()) {
				Row loginRow = (Row) loginIterator.next();
				String userName = (String) loginRow.get("NAME");
				String domainName = (String) loginRow.get("DOMAINNAME");
				Long userId = (Long) loginRow.get("USER_ID");

				try {
					Row userRow = dataObject.getRow("AaaUser", loginRow);
					Row failureStatusRow = dataObject.getRow("FWTechnicianFailureStatus", userRow);
					// Missing productDelegations or productActions arrays default to empty, so a
					// record holding only one kind still replays.
					JSONObject statusFromDB = new JSONObject((String) failureStatusRow.get("STATUS"));
					JSONArray productDelegationsFromDB = statusFromDB.optJSONArray("productDelegations",
							new JSONArray());
					JSONArray actionObjectFromDB = statusFromDB.optJSONArray("productActions", new JSONArray());
					
					// USER_ID in the JSON is the user the calls run as, separate from the
					// technician's own userId from the login row. It must unbox as an int, or the
					// cast throws and this technician is logged and skipped.
					Long createdUserId = (long)(int)statusFromDB.get("USER_ID");
					ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(userId);

					// keep only the delegations and actions of the requested products
					if(!productIds.isEmpty()) {
						// Walks backwards so removing entry i never shifts an unchecked entry.
						// With productIds [101], entries with PRODUCT_ID "101" and "202" leave
						// only "101".
						for (int i = productDelegationsFromDB.length() - 1; i >= 0; i--) {
							JSONObject newObj = productDelegationsFromDB.getJSONObject(i);
							String productId =  newObj.getString("PRODUCT_ID");
							if(!productIds.contains(Long.valueOf(productId))) {
								productDelegationsFromDB.remove(i);
							}
						}
						
						// Each action object has one key, the product id, mapped to an action
						// name; {"202":"disable"} is dropped when 202 is not requested.
						for (int i = actionObjectFromDB.length() - 1; i >= 0; i--) {
							JSONObject newObj = actionObjectFromDB.getJSONObject(i);
							String key =  newObj.keySet().iterator().next();
							if(!productIds.contains(Long.valueOf(key))) {
								actionObjectFromDB.remove(i);
							}						}
					}
					
					Properties userProperties = com.calvodex.ads.fw.common.util.CommonUtil.getLoginProperties(createdUserId,
							"USER_ID");

					// A technician whose delegations were all filtered out gets no update call,
					// though its actions below still run.
					if (!productDelegationsFromDB.isEmpty()) {
						TechnicianProperties technicianProperties = new TechnicianProperties(userId, userName,
								domainName);
						technicianProperties.setComponentDelegationDetails(productDelegationsFromDB);
						technicianProperties.setRoles(new HashSet<>());
						technicianProperties.setDelegationDetails(new HashSet<>());
						// The credential is set to the creating user before each handler call.
						// The previous credential is put back when the run ends, so it is not left set
						// on the pool thread.
						AuthUtil.setUserCredential(new Credential(createdUserId, null, null, null, null,
								userProperties.getProperty("NAME"), "System", null, null, null, null,
								userProperties.getProperty("DOMAINNAME")));
						CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
					}

					for (Object actionObj : actionObjectFromDB) {
						JSONObject actionJSON = (JSONObject) actionObj;
						String productId = actionJSON.keySet().iterator().next();
						String action = actionJSON.getString(productId);
						JSONObject params = new JSONObject();
						JSONArray techIds = new JSONArray();
						techIds.put(userId);
						// Any action other than "enable" disables, and each call targets only this
						// technician for one product.
						params.put("IS_ENABLED", action.equals("enable"));
						params.put("TECHNICIAN_IDS", techIds);
						params.put("PRODUCT_ID", productId);
						AuthUtil.setUserCredential(new Credential(createdUserId, null, null, null, null,
								userProperties.getProperty("NAME"), "System", null, null, null, null,
								userProperties.getProperty("DOMAINNAME")));
						CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(params, resourceBundle);

					}

				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception at CTM recovery for user : {0}", new Object[] { userName });
					LOGGER.log(Level.SEVERE, "Exception : ", e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at CTM recovery : ", e);
		} finally {
			// Runs even when the query or loop fails, so the creating user's credential does not
			// outlive this call on the thread.
			AuthUtil.setUserCredential(previousCredential);
		}
	}

	/**
	 * Returns at once: runAsync runs the task on the common ForkJoinPool and the future is
	 * discarded. A null userId leaves the criteria null, so every failure-status row is replayed.
	 */
	public static void initiateTechnicianRecoverySync(Long userId, List<Long> productIds) {

		Runnable task = new Runnable() {
			@Override
			public void run() {
				Criteria criteria = null;
				if (userId != null) {
					criteria = DBUtil
							.andCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
				}

				GroupTechnicianRecoveryUtil.initiateTechnicianRecoverySync(criteria,  productIds);
			}
		};
		CompletableFuture.runAsync(task);
	}
}
