package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import org.json.JSONObject;

/**
 * Static helpers that build policy option lists, template titles and tooltips for the layout screens.
 */
public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {

    // Returns the list of mailbox policies for the specified exchange domain.
    public static ArrayList<FcOption> getMailBoxPolicies(String tableName, String domainName, AdventNetResourceBundle rb) {
        ArrayList<FcOption> policyList = new ArrayList<FcOption>();
        try {
            ArrayList<Properties> policyDetailList = ExchangeHandler.getExchangePolicy(tableName, domainName);
            if(policyDetailList != null && policyDetailList.size()>0)
            {
                // Only these policy tables get a leading empty-valued "no policy" entry in front
                // of the real policies. Any other table lists only the policies it returns.
                if("ADSMExchRetensionPolicy".equalsIgnoreCase(tableName) || "ADSMExchSharingPolicy".equalsIgnoreCase(tableName) || "ADSMExchRBACPolicy".equalsIgnoreCase(tableName) 
                        || "ADSMExchActiveSyncPolicy".equalsIgnoreCase(tableName) || "ADSMExchAddressBookPolicy".equalsIgnoreCase(tableName)
                        || "ADSMExchManagedFolderMbPolicy".equalsIgnoreCase(tableName))
                {
                	FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
                    policyList.add(spObj);
                }
                for(Properties ppty : policyDetailList)
                {
                	// The option value is the policy's distinguishedName and its label is the
                	// serverName property.
                	FcOption spObj = new FcOption((String)ppty.get("distinguishedName"), (String)ppty.get("serverName"));
                    policyList.add(spObj);
                }
            }
            else
            {
            	// When no policies come back, a single empty-valued "no policy" entry is added for
            	// every table, so the caller always gets at least one option unless an exception
            	// is thrown.
            	FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
                policyList.add(spObj);
            }
        } catch (Exception e) {e.printStackTrace();}
        return policyList;
    }
    
    public static Hashtable<String,ArrayList<FcOption>> getExchOnlineMailBoxPolicies(String domainName, AdventNetResourceBundle rb) {
    	// Maps each policy table name from FcExchOnlineMailBoxPolicyVals to its option list. An
    	// exception is printed, not thrown, and whatever was collected before it is returned.
    	Hashtable<String,ArrayList<FcOption>> mailboxTableToPolicies = new Hashtable();
    	
    	Connection conn = null;
    	DataSet ds = null;
    	
    	HashMap<String,String> policyTableMap = new HashMap();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcExchOnlineMailBoxPolicyVals"));
			query.addSelectColumn(Column.getColumn("FcExchOnlineMailBoxPolicyVals", "POLICY_TABLE_NAME").distinct());
			query.addSelectColumn(Column.getColumn("FcExchOnlineMailBoxPolicyVals", "POLICY_COLUMN_NAME"));
			try {
				RelationalAPI relAPI = RelationalAPI.getInstance();
				conn = relAPI.getConnection();
				ds = relAPI.executeQuery(query, conn);
				while (ds.next())
				{
					String policyTableName = (String)ds.getValue(1);
	            	String policyColumnName = (String)ds.getValue(2);
					// POLICY_TABLE_NAME is the map key, so if a table appears with more than one
					// column name only the last row read is kept.
					policyTableMap.put(policyTableName, policyColumnName);
				}
			}
			catch(Exception ex) {ex.printStackTrace();
			}
			finally {
				DBUtil.closeDataSetAndConnection(ds, conn);
			}
			
			// This loop also runs when the query failed, because that exception is caught above;
			// the result is then just an empty table.
			Set<String> keys = policyTableMap.keySet();
		    for (String policyTableName : keys) {
		    	String policyColumnName = policyTableMap.get(policyTableName);
		    	// Each table's list comes from the overload below, so it carries the same leading
		    	// "no policy" entry and the same empty-list behaviour when the domain has no O365
		    	// account.
		    	mailboxTableToPolicies.put(policyTableName, getExchOnlineMailBoxPolicies(policyTableName, policyColumnName, domainName, rb));
		    }
		} catch(Exception e) {e.printStackTrace();}
        return mailboxTableToPolicies;
    }

    // Returns the list of Exchange Online mailbox policies for the specified domain.
    public static ArrayList<FcOption> getExchOnlineMailBoxPolicies(String policyTableName, String policyColumnName, String domainName, AdventNetResourceBundle rb) {
        ArrayList<FcOption> policyList = new ArrayList<FcOption>();
        try {
        	String waadTenantId = DomainInfoCache.getInstance().getO365Account(domainName);
        	// The protocol-selection table gets a fixed "not applicable" / enable / disable choice
        	// that needs no tenant lookup, so it is tested before the tenant id is used.
        	if("O365ProtocolSelection".equalsIgnoreCase(policyTableName)){
        		FcOption spObj = new FcOption("", rb.getString("usermanagement.terminal_environment.NA"));
                policyList.add(spObj);

            	spObj = new FcOption("true", rb.getString("admp.mgmt.fc_layout_common.text_enable"));
            	policyList.add(spObj);
            	spObj = new FcOption("false", rb.getString("admp.mgmt.fc_layout_common.text_disable"));
            	policyList.add(spObj);
        		
        	} else if(!waadTenantId.equalsIgnoreCase("")){
        		Properties o356AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
        		// If the account properties are empty, no lookup is made and the list stays empty.
        		if(o356AccountProps.size()>0){
        			Long waadDomainId = (Long)o356AccountProps.get("WAAD_DOMAIN_ID");
		            ArrayList<Properties> policyDetailList = ExchangeHandler.getExchOnlinePolicy(policyTableName, policyColumnName, waadDomainId);
		            // The "no policy" entry is added whether or not policies were found, so the
		            // list is never empty once this branch is reached.
		            if (policyDetailList != null && policyDetailList.size() > 0) {
		           		 FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
		                    policyList.add(spObj);
		           		for (Properties ppty : policyDetailList) {
		           			spObj = new FcOption((String) ppty.get("distinguishedName"), (String) ppty.get("serverName"));
		           			policyList.add(spObj);
		           		}
		            } else {
		            	FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
		                policyList.add(spObj);
		            }
        		}
            }
        } catch (Exception e) {e.printStackTrace();}
        return policyList;
    }

    // Returns the unified messaging policies for the specified exchange domain.
    public static ArrayList<JSONObject> getExchUMPolicies(String domainName, AdventNetResourceBundle rb) {
        ArrayList<JSONObject> policyList = new ArrayList<JSONObject>();
        try {
            ArrayList<Properties> policyDetailList = ExchangeHandler.getExchangeUMPolicy(domainName);
            JSONObject policy = new JSONObject();
            policy.put("policyName", "");
            // This reads the list size before the null check further down, so a null list throws
            // here. The exception is caught and an empty list is returned with no placeholder.
            if(policyDetailList.size() > 0)
            {
				policy.put("displayName", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_select_a_policy"));
            }
            else
            {
            	policy.put("displayName", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
            }
            // The placeholder uses zero lengths and URI type 1 so that it has the same keys as the
            // real policies, and callers can read any entry the same way.
            policy.put("minPinLength", (long)0);
            policy.put("extensionLength", (long)0);
            policy.put("dialPlanUriType", 1);
            policyList.add(policy);
            if(policyDetailList != null && policyDetailList.size()>0)
            {
                JSONObject umPolicy = null;
                for(Properties ppty : policyDetailList)
                {
                    umPolicy = new JSONObject();
                    umPolicy.put("policyName", (String)ppty.get("policyname"));
                    umPolicy.put("displayName", (String)ppty.get("policyname"));
                    // Both lengths arrive as strings and are parsed here; a non-numeric value
                    // throws. Policies already added are still returned, and the rest are dropped.
                    umPolicy.put("minPinLength", Long.valueOf((String)ppty.get("minPasswordLength")));
                    umPolicy.put("extensionLength", Long.valueOf((String)ppty.get("extensionMinCount")));
                    umPolicy.put("dialPlanUriType", (Integer)ppty.get("dialPlanUriType"));
                    policyList.add(umPolicy);
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        return policyList;
    }

    public static ArrayList<FcOption> getTeamsPolicyPackage(String domainName, AdventNetResourceBundle rb) {
        ArrayList<FcOption> policyPackageList = new ArrayList<FcOption>();
        FcOption spObj;
        try {
        	// Get the associated domain from ADSM and get the O365AccountProperties
        	// for that account. And get the policy list
        	String waadTenantId = DomainInfoCache.getInstance().getO365Account(domainName);
        	if(!waadTenantId.equalsIgnoreCase("")) {
        		Properties o356AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
        		if(o356AccountProps.size()>0) {
        			Long waadDomainId = (Long)o356AccountProps.get("WAAD_DOMAIN_ID");
		            ArrayList<String> policyDetailList  			= O365TeamsMgmtUtil.getPolicyPackageList(waadDomainId);
		            if (policyDetailList != null && policyDetailList.size() > 0) {
		            	 	// The Teams package list follows the same rules as the Exchange Online
		            	 	// lists. An empty tenant id or empty account properties gives an empty
		            	 	// list, and otherwise a "no policy" entry always comes first. Each
		            	 	// package name is used as both the value and the label.
		            	 	spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"), false);
		                    policyPackageList.add(spObj);
		           		for (String ppty : policyDetailList) {
		           			spObj = new FcOption(ppty, ppty, false);
		           			policyPackageList.add(spObj);
		           		}
		            } else {
		            		spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"), false);
		            		policyPackageList.add(spObj);
		            }
        			}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return policyPackageList;
    }

    // Always returns an empty domain name.
    public static String getDomainNameFromDN(String dnname) {
        // The dnname argument is not read.
        String domainName = "";
        return domainName;
    }

    // Checks whether the content of the given sub tab (mailbox/lcs/lync) is going to be empty.
    public static boolean canDisplaySubTabStatusMsg(String domainName, String subTabType, AdventNetResourceBundle rb) {
        try {
            if (subTabType.equals("mailbox") || subTabType.equals("mailEnabled")) {
                ArrayList mailboxServersList = ExchangeHandler.getExchangeServers(domainName, null);
                if (mailboxServersList.size() > 0) return false;
                return true;
            } else if (subTabType.equals("lcs")) {
                ArrayList lcsServerList = LCSServerHandler.getLCSServers(domainName);
                // Only the first element of the returned list is checked, which is itself a list
                // of servers; if the outer list is empty, the exception is caught and true is
                // returned.
                if(((ArrayList)lcsServerList.get(0)).size() > 0) return false;
                return true;
            } else if (subTabType.equals("lync")) {
                ArrayList<FcOption> lyncServerList = getLyncServers(domainName, rb);
                // The Lync list is compared with 1, not 0, which treats a list holding a single
                // entry as having no servers.
                if (lyncServerList.size() > 1) return false;
                else  return true;
            }
        } catch(Exception e){e.printStackTrace();}
        // An unknown sub tab type, or any exception, is reported as empty content so that the
        // status message is shown.
        return true;
    }

    // Returns the template category object name.
    public static String getTemplateCategoryObjectName(Long templateCategoryId, AdventNetResourceBundle rb) {
        String objectName = "";
        // Ids are compared with compareTo, which compares values rather than Long object identity.
        // A null id throws NullPointerException, which is not caught here.
        if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_contact");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_computer");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_user");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_group");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_dl_group");
        }  else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_shared_mailbox");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_linked_mailbox");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_room_mailbox");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_equipment_mailbox");
        }
        
        // An unmatched category, such as OU or computer modification, gives an empty string.
        return objectName;
    }

    // Returns the title and update button text for the template category.
    public static Hashtable getCategoryBasedTitleAndBtnValue(Long templateCategoryId, AdventNetResourceBundle rb) {
        // If the category matches no branch, the table is empty and callers get null for both
        // "title" and "updateBtnText".
        Hashtable retHash = new Hashtable();
        if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_contact"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_contact"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_computer"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_comp"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_user"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_user"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_group"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_group"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_dl_group"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_dl_group"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_ou"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_ou"));
        }  else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_sm"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_sm"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_lm"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_lm"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_rm"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_rm"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_eq"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_eq"));
        }
        return retHash;
    }

    // Returns the tooltip for use existing rules link for the template category.
    public static String getUseRulesLinkTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
        // Only contact modification, group modification, computer creation and user creation or
        // modification have a tooltip; every other category gets an empty string.
        String retStr = "";
        if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_contact_modification_rules");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_group_modification_rules");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_comp_creation_rules");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_user_creation_modification_rules");
        }
        return retStr;
    }
}
