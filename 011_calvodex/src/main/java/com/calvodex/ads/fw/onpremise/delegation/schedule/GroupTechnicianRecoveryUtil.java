/*
 * Replays technician and group operations that failed earlier. It reads the failure-status tables
 * and sends the stored work back through the centralised technician and group handlers. For
 * technicians, each matching login row yields a saved STATUS JSON of failed product delegations
 * and enable/disable actions. These are narrowed to the requested products, merged with what the
 * user's groups currently grant, and resubmitted under a credential built for the user whose
 * change failed. For groups, every matching failed group id is gathered and passed in one delete
 * call. Both synchronized entry points share the class lock, so technician and group recovery
 * never overlap; the asynchronous overloads only build criteria and hand off to them.
 */
package com.calvodex.ads.fw.onpremise.delegation.schedule;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianGroupHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupTechnicianRecoveryUtil {

    private static final Logger LOGGER = Logger.getLogger(GroupTechnicianRecoveryUtil.class.getName());

    /**
     * Runs on the caller's thread and holds the class lock for the whole pass, so a scheduled run
     * and an on-demand run queue behind each other. A null criteria recovers every user with a
     * failure row, and an empty productIds list means no product filtering.
     */
    public static synchronized void initiateTechnicianRecoverySync(Criteria criteria, List<Long> productIds) {

        // The loop swaps the thread's credential for each user, so the caller's credential is
        // captured here and put back in the finally block even when the query or a user fails.
        Credential previousCredential = AuthUtil.getUserCredential();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FWTechnicianFailureStatus"));
            selectQuery.addJoin(
                new Join(
                    "FWTechnicianFailureStatus",
                    "AaaUser",
                    new String[] { "USER_ID" },
                    new String[] { "USER_ID" },
                    Join.LEFT_JOIN
                )
            );
            selectQuery.addJoin(
                new Join(
                    "AaaUser",
                    "AaaLogin",
                    new String[] { "USER_ID" },
                    new String[] { "USER_ID" },
                    Join.LEFT_JOIN
                )
            );
            // ADSTechnicianVsProducts adds no selected columns, so its part is in matching rows
            // against the criteria.
            selectQuery.addJoin(
                new Join(
                    "AaaUser",
                    "ADSTechnicianVsProducts",
                    new String[] { "USER_ID" },
                    new String[] { "USER_ID" },
                    Join.LEFT_JOIN
                )
            );

            selectQuery.addSelectColumn(Column.getColumn("FWTechnicianFailureStatus", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));

            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Iteration is driven by AaaLogin rows, so a failure row whose user has no login row
            // is never recovered. The user and failure rows are reached from each login row
            // through the join links.
            Iterator loginIterator = dataObject.getRows("AaaLogin");
            while (loginIterator.hasNext()) {
                Row loginRow = (Row) loginIterator.next();
                String userName = (String) loginRow.get("NAME");
                String domainName = (String) loginRow.get("DOMAINNAME");
                Long userId = (Long) loginRow.get("USER_ID");
                try {
                    Row userRow = dataObject.getRow("AaaUser", loginRow);
                    Row failureStatusRow = dataObject.getRow("FWTechnicianFailureStatus", userRow);
                    // STATUS holds the saved failure record: productDelegations, productActions
                    // and the USER_ID of the user whose change failed, who is later impersonated.
                    // Missing arrays default to empty.
                    JSONObject statusFromDB = new JSONObject((String) failureStatusRow.get("STATUS"));
                    JSONArray productDelegationsFromDB = statusFromDB.optJSONArray("productDelegations", new JSONArray());
                    JSONArray actionObjectFromDB = statusFromDB.optJSONArray("productActions", new JSONArray());
                    Long createdUserId = ((Integer) statusFromDB.get("USER_ID")).longValue();
                    // Messages are localised for the technician being recovered, not for the
                    // creating user.
                    ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(userId);
					if (!productIds.isEmpty()) {
						// Walking backwards keeps indices valid while removing. With delegations
						// for products 1, 2 and 3 and productIds [2], index 2 and then index 0 are
						// removed, leaving product 2.
						for (int i = productDelegationsFromDB.length() - 1; i >= 0; i--) {
							JSONObject newObj = productDelegationsFromDB.getJSONObject(i);
							String productId = String.valueOf(newObj.get("PRODUCT_ID"));
							if (!productIds.contains(Long.valueOf(productId))) {
								productDelegationsFromDB.remove(i);
							}
						}
						for (int i = actionObjectFromDB.length() - 1; i >= 0; i--) {
							JSONObject newObj = actionObjectFromDB.getJSONObject(i);
							// Each action entry is a one-key object whose only key is the product
							// id and whose value is the action.
							String key = (String) newObj.keySet().iterator().next();
							if (!productIds.contains(Long.valueOf(key)))
								actionObjectFromDB.remove(i);
						}
					}

                    Properties userProperties = com.calvodex.ads.fw.common.util.CommonUtil.getLoginProperties(
                        createdUserId,
                        "USER_ID"
                    );
                    // Delegation replay is skipped when nothing is left after filtering, but the
                    // saved actions below still run.
                    if (!productDelegationsFromDB.isEmpty()) {
                        boolean fetchedFromDisabledGroups = false;
                        ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(
                            userName,
                            domainName
                        );
                        TechnicianProperties technicianProperties;
                        // The user is still in at least one enabled group, so the group-derived
                        // delegations are rebuilt and sent in place of the raw saved list.
                        if (!userAssociatedGroups.isEmpty()) {
                            technicianProperties =
                                CentralizedTechnicianGroupUtil.getTechnicianProperties(
                                    userName,
                                    domainName,
                                    userAssociatedGroups,
                                    false,
                                    false,
                                    false
                                );
                            JSONArray componentDelegation = technicianProperties.getComponentDelegationDetails();
							for (int i = componentDelegation.length() - 1; i >= 0; i--) {
								JSONObject newObj = componentDelegation.getJSONObject(i);
								String productId = String.valueOf(newObj.get("PRODUCT_ID"));
								if (!productIds.isEmpty() && !productIds.contains(Long.valueOf(productId))) {
									componentDelegation.remove(i);
								}
							}
                            // Ids are compared as strings because JSON may hold a product id as
                            // Integer or Long; String.valueOf turns both 7 and 7L into "7".
                            Set<String> existingProductIds = new HashSet<>();
                            for (int i = 0; i < componentDelegation.length(); i++) {
                                existingProductIds.add(
                                    String.valueOf(componentDelegation.getJSONObject(i).get("PRODUCT_ID"))
                                );
                            }

                            // Failed deletions for products no longer delegated through groups are retried as well
                            for (int i = 0; i < productDelegationsFromDB.length(); i++) {
                                JSONObject failedDelegation = productDelegationsFromDB.getJSONObject(i);
                                if ("DELETE".equals(failedDelegation.optString("OPERATION"))) {
                                    String delProductId = String.valueOf(failedDelegation.get("PRODUCT_ID"));
                                    if (!existingProductIds.contains(delProductId)) {
                                        componentDelegation.put(failedDelegation);
                                    }
                                }
                            }
                        } else {
                            // No enabled group covers the user, so this starts from plain per-user
                            // properties.
                            technicianProperties = new TechnicianProperties(userId, userName, domainName); 
                            // A group technician whose groups are all disabled still gets
                            // group-derived delegations, so disabled groups are tried next.
                            if (CentralizedTechnicianGroupUtil.isGroupTechnician(userId)) {
                                userAssociatedGroups =
                                    CentralizedTechnicianGroupUtil.getUserAssociatedGroupsIncludingDisabled(
                                        userName,
                                        domainName
                                    );
                                if (!userAssociatedGroups.isEmpty()) {
                                    fetchedFromDisabledGroups = true;
                                    technicianProperties =
                                        CentralizedTechnicianGroupUtil.getTechnicianProperties(
                                            userName,
                                            domainName,
                                            userAssociatedGroups,
                                            false,
                                            false,
                                            false
                                        );
                                    JSONArray componentDelegation = technicianProperties.getComponentDelegationDetails();
									for (int i = componentDelegation.length() - 1; i >= 0; i--) {
										JSONObject newObj = componentDelegation.getJSONObject(i);
										String productId = String.valueOf(newObj.get("PRODUCT_ID"));
										if (!productIds.isEmpty() && !productIds.contains(Long.valueOf(productId))) {
											componentDelegation.remove(i);
										}
									}
                                }
                            }
                            // Reached when the user is not a group technician or no group, enabled
                            // or disabled, was found. The user is then resent as a standalone
                            // technician carrying exactly the saved failed delegations, with roles
                            // and delegation sets cleared.
                            if(!fetchedFromDisabledGroups){
                                for (TechnicianProperties.IndividualTechnicianProperties tech : technicianProperties.getTechnicianDetails()) {
                                    tech.setGroupTechnician(false);
                                }
                                technicianProperties.setAuthType("OTHER_AUTHENTICATION");
                                technicianProperties.setComponentDelegationDetails(productDelegationsFromDB);
                                technicianProperties.setRoles(new HashSet<>());
                                technicianProperties.setDelegationDetails(new HashSet<>());
                            }
                        }
                        // The update runs as the user whose change originally failed, identified
                        // by the saved USER_ID, with name and domain taken from that user's login
                        // properties.
                        AuthUtil.setUserCredential(
                            new Credential(
                                createdUserId,
                                null,
                                null,
                                null,
                                null,
                                userProperties.getProperty("NAME"),
                                "System",
                                null,
                                null,
                                null,
                                null,
                                userProperties.getProperty("DOMAINNAME")
                            )
                        );
                        CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
                    }

                    // Actions replay independently of delegations: one enableDisableTechnicians
                    // call per saved product action, targeting only this user.
                    for (Object actionObj : actionObjectFromDB) {
                        JSONObject actionJSON = (JSONObject) actionObj;
                        String productId = (String) actionJSON.keySet().iterator().next();
                        String action = actionJSON.getString(productId);
                        JSONObject params = new JSONObject();
                        JSONArray techIds = new JSONArray();
                        techIds.put(userId);
                        // Only the exact string "enable" enables. For example {"5":"disable"}
                        // gives IS_ENABLED false, PRODUCT_ID "5" and TECHNICIAN_IDS holding this
                        // user's id.
                        params.put("IS_ENABLED", action.equals("enable"));
                        params.put("TECHNICIAN_IDS", techIds);
                        params.put("PRODUCT_ID", productId);
                        // Set here as well because the delegation branch above may have been
                        // skipped, which would leave the caller's credential in place.
                        AuthUtil.setUserCredential(
                            new Credential(
                                createdUserId,
                                null,
                                null,
                                null,
                                null,
                                userProperties.getProperty("NAME"),
                                "System",
                                null,
                                null,
                                null,
                                null,
                                userProperties.getProperty("DOMAINNAME")
                            )
                        );
                        CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(params, resourceBundle);
                    }
                } catch (Exception e) {
                    // Failures are contained per user, so the remaining users are still processed;
                    // the impersonated credential stays on the thread until the next user or the
                    // finally block.
                    LOGGER.log(Level.SEVERE, "Exception at CTM recovery for user : {0}", new Object[] { userName });
                    LOGGER.log(Level.SEVERE, "Exception : ", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at CTM recovery : ", e);
        } finally {
            AuthUtil.setUserCredential(previousCredential);
        }
    }

    /**
     * Gathers the ids of all matching failed groups and deletes them in a single handler call; a
     * null criteria covers every failure row. Holds the same class lock as technician recovery.
     */
    public static synchronized void initiateGroupRecoverySync(Criteria criteria) {

        try {
            SelectQuery groupRecoverSelectQuery = new SelectQueryImpl(
                Table.getTable("FWTechnicianGroupFailureStatus")
            );
            groupRecoverSelectQuery.addJoin(
                new Join(
                    "FWTechnicianGroupFailureStatus",
                    "FwTechnicianGroupDetails",
                    new String[] { "GROUP_ID" },
                    new String[] { "GROUP_ID" },
                    Join.LEFT_JOIN
                )
            );

            if (criteria != null) {
                groupRecoverSelectQuery.setCriteria(criteria);
            }
            // Only GROUP_ID is needed; the left join to FwTechnicianGroupDetails adds no selected
            // columns.
            groupRecoverSelectQuery.addSelectColumn(Column.getColumn("FWTechnicianGroupFailureStatus", "GROUP_ID"));

            DataObject groupRecoveryDataObject = CommonUtil.getPersistence().get(groupRecoverSelectQuery);
            Iterator groupRecoveryIterator = groupRecoveryDataObject.getRows("FWTechnicianGroupFailureStatus");
            JSONArray groupJsonArray = new JSONArray();
            JSONObject params = new JSONObject();
            while (groupRecoveryIterator.hasNext()) {
                Row groupRow = (Row) groupRecoveryIterator.next();
                Long groupId = (Long) groupRow.get("GROUP_ID");
                groupJsonArray.put(groupId);
            }
            // There is no single user to localise for here, so the default bundle is used.
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            // Group ids go under the TECHNICIAN_IDS key, with an empty array as the second
            // argument. When no rows match, the delete is still called with an empty list.
            params.put("TECHNICIAN_IDS", groupJsonArray);
            CentralisedTechnicianGroupHandler
                .getInstance()
                .deleteTechnicianGroup(params, new JSONArray(), resourceBundle);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at Group failure recovery");
        }
    }

    /**
     * The work runs on CompletableFuture's default async executor and the returned future is
     * dropped, so callers don't wait and never see errors, which are only logged. A null userId
     * recovers all users.
     */
    public static void initiateTechnicianRecoverySync(Long userId, List<Long> productIds) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Criteria criteria = null;
                if (userId != null) {
                    // Filters on AaaUser.USER_ID, which the recovery query joins.
                    criteria = DBUtil.andCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
                }
                initiateTechnicianRecoverySync(criteria, productIds);
            }
        };
        CompletableFuture.runAsync(task);
    }

    /**
     * groupIds must be non-null, and an empty array means every failed group is recovered. Runs
     * asynchronously like the technician overload.
     */
    public static void initiateGroupRecoverySync(Long[] groupIds) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Criteria criteria = null;
                // Uses IN over all given ids; for example {4L, 9L} limits recovery to those two
                // groups' failure rows.
                if (groupIds.length > 0) {
                    criteria =
                        DBUtil.andCriteria(
                            new Criteria(
                                Column.getColumn("FWTechnicianGroupFailureStatus", "GROUP_ID"), 
                                groupIds, 
                                QueryConstants.IN
                            )
                        );
                }
                initiateGroupRecoverySync(criteria);
            }
        };
        CompletableFuture.runAsync(task);
    }
}
