package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {
	public static JSONArray getMailBoxStoreDetails(String domainName, AdventNetResourceBundle rb) {
		JSONArray mailStoresjsonArr = new JSONArray();
		try {
			ArrayList all_mailbox_servers = ExchangeHandler.getExchangeServers(domainName, null);
			ArrayList nameList = null;
            ArrayList dnList = null;
            // Server lookups return parallel lists, names at index 0 and DNs at index 1. A result
            // with fewer than two lists is treated as no servers.
            if (all_mailbox_servers != null && all_mailbox_servers.size() > 1) {
                nameList = (ArrayList) all_mailbox_servers.get(0);
                dnList = (ArrayList) all_mailbox_servers.get(1);
            }
            
            // The first entry is always a placeholder server "0" whose only store prompts the user
            // to choose one. An automatic-selection server follows only when the domain's auto
            // mail server DN is set.
            if(dnList != null && dnList.size() > 0){
                JSONObject defaultMailSerJsonObj = new JSONObject();
                defaultMailSerJsonObj.put("mailBoxServer","0");
                JSONArray defaultMailBoxStoresArray = new JSONArray();
                JSONObject defaultMailStoreObj = new JSONObject();
                defaultMailStoreObj.put("value","");
                defaultMailStoreObj.put("label",rb.getString("usermanagement.CreateMailBox.chooseAMailBoxStore"));
                defaultMailBoxStoresArray.put(defaultMailStoreObj);
                defaultMailSerJsonObj.put("mailBoxStores",defaultMailBoxStoresArray);
                mailStoresjsonArr.put(defaultMailSerJsonObj);

                Hashtable autoMailServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(domainName);
                if ((String) autoMailServerDet.get("SERVER_DN") != null) {
                    JSONObject autoMailServerJsonObj = new JSONObject();
                    autoMailServerJsonObj.put("mailBoxServer",(String) autoMailServerDet.get("SERVER_DN"));
                    JSONArray autoMailBoxStoreArray = new JSONArray();
                    JSONObject autoMailStoreObj = new JSONObject();
                    autoMailStoreObj.put("value","0");
                    autoMailStoreObj.put("label",rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox") );
                    autoMailBoxStoreArray.put(autoMailStoreObj);
                    autoMailServerJsonObj.put("mailBoxStores", autoMailBoxStoreArray);
                    mailStoresjsonArr.put(autoMailServerJsonObj);
                }
                
                // Each real server lists its own stores. Servers reporting version 2010 or later
                // get an automatic-selection store with value "0" placed before their real stores.
                for (int i=0; dnList != null && i < dnList.size(); i++) {
                    JSONObject mailSerJsonObj = new JSONObject();
                    mailSerJsonObj.put("mailBoxServer",dnList.get(i));
                    JSONArray mailBoxStoresArray = new JSONArray();
                    ArrayList tmpStoreVals = ExchangeHandler.getMailBoxStores(domainName, (String) dnList.get(i));
                    Integer mailServerVersion = ExchangeUtil.getExchangeServerType((String) dnList.get(i));
                    // Store lookups return a pair of parallel lists, labels at index 0 and DNs at
                    // index 1; fewer than two entries means no stores, which yields a single
                    // empty-valued prompt entry.
                    if (tmpStoreVals != null && tmpStoreVals.size() > 1) {
                        ArrayList tmpStoreLabelList = (ArrayList) tmpStoreVals.get(0);
                        ArrayList tmpStoreValueList = (ArrayList) tmpStoreVals.get(1);
                        // Unboxing the version throws if the server type is unknown; the outer
                        // catch then stops the loop and returns whatever entries were already
                        // built.
                        if(mailServerVersion >= 2010) {
                            JSONObject autoMailStore = new JSONObject();
                            autoMailStore.put("value", "0");
                            autoMailStore.put("label", rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
                            mailBoxStoresArray.put(autoMailStore);
                        }
                        for (int j = 0; tmpStoreValueList != null && j < tmpStoreValueList.size(); j++) {
                            JSONObject mailStoreObj = new JSONObject();
                            mailStoreObj.put("value",tmpStoreValueList.get(j));
                            mailStoreObj.put("label",tmpStoreLabelList.get(j));
                            mailBoxStoresArray.put(mailStoreObj);
                        }
                    }
                    else{
                        JSONObject mailStoreObj = new JSONObject();
                        mailStoreObj.put("value","");
                        mailStoreObj.put("label",rb.getString("usermanagement.CreateMailBox.chooseAMailBoxStore"));
                        mailBoxStoresArray.put(mailStoreObj);
                    }
					mailSerJsonObj.put("mailBoxStores", mailBoxStoresArray);
					mailStoresjsonArr.put(mailSerJsonObj);
                }
                // DAG entries are keyed as "dag__" followed by the DAG DN so they can be told
                // apart from server DNs in the same array. A DAG with no stores gets an empty
                // store array rather than a prompt entry.
                ArrayList dagList = ExchangeHandler.getDagDetails(domainName);
                ArrayList nameList1 = null;
                ArrayList dnList1 = null;
                if(dagList != null && dagList.size() > 1) {
                    nameList1 = (ArrayList) dagList.get(0);
                    dnList1 = (ArrayList) dagList.get(1);
                }
                for (int i=0;  dnList1 != null && i < dnList1.size(); i++) {
                    JSONObject mailSerJsonObj = new JSONObject();
                    mailSerJsonObj.put("mailBoxServer","dag__" + dnList1.get(i));
                    JSONArray mailBoxStoresArray = new JSONArray();
                    ArrayList tmpStoreVals = ExchangeHandler.getMailBoxStoresFromDag(domainName, (String) dnList1.get(i));
                    if (tmpStoreVals != null && tmpStoreVals.size() > 1) {
                        ArrayList tmpStoreLabelList = (ArrayList) tmpStoreVals.get(0);
                        ArrayList tmpStoreValueList = (ArrayList) tmpStoreVals.get(1);
                        for (int j = 0; tmpStoreValueList != null && j < tmpStoreValueList.size(); j++) {
                            JSONObject mailStoreObj = new JSONObject();
                            mailStoreObj.put("value",tmpStoreValueList.get(j));
                            mailStoreObj.put("label",tmpStoreLabelList.get(j));
                            mailBoxStoresArray.put(mailStoreObj);
                        }
                    }
					mailSerJsonObj.put("mailBoxStores", mailBoxStoresArray);
					mailStoresjsonArr.put(mailSerJsonObj);
                }
            }
            else{
                JSONObject defaultMailSerJsonObj = new JSONObject();
                defaultMailSerJsonObj.put("mailBoxServer","0");
                JSONArray defaultMailBoxStoresArray = new JSONArray();
                JSONObject defaultMailStoreObj = new JSONObject();
                defaultMailStoreObj.put("value","");
                defaultMailStoreObj.put("label",rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mailbox_stores"));
                defaultMailBoxStoresArray.put(defaultMailStoreObj);
                defaultMailSerJsonObj.put("mailBoxStores",defaultMailBoxStoresArray);
                mailStoresjsonArr.put(defaultMailSerJsonObj);
            }
        }catch(Exception e){
			// Errors are printed and the partially built array is returned, never null.
			e.printStackTrace();
		}
		return mailStoresjsonArr;
	}
	
	//check whether the given mailbox store is present in the existing Mail Servers-Stores JSONArray
	public static  boolean isMailBoxStoreAvailable(JSONArray mailStoresjsonArr, String domainName, AdventNetResourceBundle rb, String serverDN, String storeDN){
		try{
			// Returns true only when a server entry matches serverDN ignoring case and one of its
			// stores has a "value" equal to storeDN ignoring case. Any JSON error is printed and
			// treated as not found.
			for(int i=0;i<mailStoresjsonArr.length();i++){
				JSONObject mailServerObj = mailStoresjsonArr.getJSONObject(i);
				String mailServerDN = mailServerObj.getString("mailBoxServer");
				if(mailServerDN.equalsIgnoreCase(serverDN)){
					JSONArray mailStoresArr = mailServerObj.getJSONArray("mailBoxStores");
					for(int j=0;j<mailStoresArr.length();j++){
						JSONObject mailStoreObj = mailStoresArr.getJSONObject(j);
						String mailStoreDN = mailStoreObj.getString("value");
						if(storeDN.equalsIgnoreCase(mailStoreDN)){
							return true;
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public static ArrayList<FcOption> getRemoteDomainDetails(String domainName, AdventNetResourceBundle rb) {
		ArrayList remote_domains = ExchangeHandler.getRemoteDomains(domainName);
        ArrayList nameList = null;
        ArrayList dnList = null;
        ArrayList<FcOption> fcRemoteDomainsList = new ArrayList<>();
        
        if (remote_domains != null && remote_domains.size() > 1) {
            nameList = (ArrayList) remote_domains.get(0);
            dnList = (ArrayList) remote_domains.get(1);
        }
         
        // The first option has value "0" and prompts for a choice; remote domain DNs and names
        // come from parallel lists at indexes 1 and 0. With no remote domains, a single "0" option
        // carries the "no remote domains" label.
        if(dnList != null && dnList.size() > 0){
            FcOption fcOpt = new FcOption();
            fcOpt.setValue("0");
            fcOpt.setLabel(rb.getString("usermanagement.CreateMailBox.chooseARemoteDomain"));
            fcRemoteDomainsList.add(fcOpt);
            for (int i=0; dnList != null && i < dnList.size(); i++) {
                FcOption fcOption = new FcOption();
                fcOption.setValue((String) dnList.get(i));
                fcOption.setLabel((String) nameList.get(i));
                fcRemoteDomainsList.add(fcOption);
            }
        }
        else{
            FcOption fcOption = new FcOption();
            fcOption.setValue("0");
            fcOption.setLabel(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_remote_domains"));
            fcRemoteDomainsList.add(fcOption);
        }
        
        return fcRemoteDomainsList;
	}
	
	//add Mailbox Store to the stores of the matching Exchange server in the JSONArray
	public static  void addMailBoxStore(JSONArray mailStoresjsonArr, String domainName, AdventNetResourceBundle rb, String serverDN, String storeDN, String storeDisplayName){
		try{
			// Every server entry whose DN matches ignoring case receives the store, so duplicate
			// server DNs each get a copy. No check is made for an existing store with the same DN;
			// callers check with isMailBoxStoreAvailable first if duplicates matter.
			for(int i=0;i<mailStoresjsonArr.length();i++){
				JSONObject mailServerObj = mailStoresjsonArr.getJSONObject(i);
				String mailServerDN = mailServerObj.getString("mailBoxServer");
				if(mailServerDN.equalsIgnoreCase(serverDN)){
					JSONArray mailStoresJsonArr = mailServerObj.getJSONArray("mailBoxStores");
					JSONObject mailStoreObj = new JSONObject();
	                mailStoreObj.put("value",storeDN);
	                mailStoreObj.put("label",storeDisplayName);
	                mailStoresJsonArr.put(mailStoreObj);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static ArrayList<FcOption> getLyncPolicyByType(String policyType, String domainName, AdventNetResourceBundle rb) {
		// Returns null when policyType is not one of the configured Lync policy types.
		return getLyncPolicyByTypes(domainName, rb).get(policyType);
	}
	
	/**
	 * Maps each configured policy type to its option list. Every list starts with an empty-valued
	 * "automatic policy" option, so a type with no stored policies still has one entry.
	 */
	public static Hashtable<String,ArrayList<FcOption>> getLyncPolicyByTypes(String domainName, AdventNetResourceBundle rb ) {	
		Hashtable<String,ArrayList<FcOption>> policyTypeMap = new Hashtable<String,ArrayList<FcOption>>();
		ArrayList<String> policyTypes = FcLayoutUtil.getLyncPolicyTypes();
	   	DataObject dataObject=null;
	   	try {
	   		dataObject = CommonUtil.getCachedPersistence().get("LyncPolicysDetails", (Criteria) null);
	   		boolean isDoEmpty =  dataObject.isEmpty(); 
	   		for(int ind1=0;ind1<policyTypes.size();ind1++) {
	   			String policyType = policyTypes.get(ind1);
	   			ArrayList<FcOption> policyList  = policyTypeMap.get(policyType);
	   			Iterator it1 =null;
	   			if(policyList==null) {
	   				policyList = new ArrayList<FcOption>();
					FcOption optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_template.value_automatic_policy"));
					policyList.add(optionObj);
					policyTypeMap.put(policyType, policyList);
	   			}
	   			// Only policies of this type that belong to the domain's forest are added. The
	   			// forest is looked up again for every type.
	   			if(!isDoEmpty) {
			    	Properties forestProp = ForestHandler.getForestDetails(domainName);
					Long forestId = (Long)forestProp.get("FOREST_ID");
					Criteria currentTypeSelectCrit = new Criteria(Column.getColumn("LyncPolicysDetails", "POLICY_TYPE"), policyType, 0);
					currentTypeSelectCrit=currentTypeSelectCrit.and(new Criteria(Column.getColumn("LyncPolicysDetails", "FOREST_ID"), forestId, 0));
					it1= dataObject.getRows("LyncPolicysDetails",currentTypeSelectCrit);
		    	
		    	
		    	while (it1.hasNext()) {
				      Row r = (Row) it1.next();
				      String value = (String) r.get(("POLICY_NAME"));
				      String label ="";
				      // A "tag:" prefix, matched ignoring case, is dropped from the label, but the
				      // option value keeps it and is lower-cased. For example "Tag:Sales" gives
				      // value "tag:sales" and label "Sales". A null policy name makes toLowerCase
				      // throw, which ends the whole map build early.
				      if (value != null && value.toLowerCase().startsWith("tag:")){
				    	  label = value.substring(4);
				      }
				      else{
				    	  label = value;
				      }
				      FcOption optionObject = new FcOption(value.toLowerCase(), label, false);
				      policyList.add(optionObject);
				    }
	   			}
	   		}
			}
	   	catch (Exception ex) {
	      ex.printStackTrace();
	    }
			
	   	return policyTypeMap;
	}
	/**
	 * Returns the policy types in row order from the cached table. The list is empty when there
	 * are no rows or the read fails.
	 */
	public static ArrayList<String> getLyncPolicyTypes() {
		DataObject dataObject=null;
		Iterator it =null;
		ArrayList<String> policyTypeList = new ArrayList<String>();
	  	try {
	  		dataObject = CommonUtil.getCachedPersistence().get("ADSMLyncPolicyTypes", (Criteria) null);
	    	if (!dataObject.isEmpty()) {
			      it= dataObject.getRows("ADSMLyncPolicyTypes");
			      while (it.hasNext()) {
			        Row r = (Row) it.next();
			        String policyType = (String) r.get(("POLICY_TYPE"));
			        policyTypeList.add(policyType);
			      }
			    }
			  }	  	
	  	catch (Exception ex) {
	      ex.printStackTrace();
	    }
	  	return policyTypeList;
	}

	public static ArrayList<FcOption> getLyncTelephonyOptions(AdventNetResourceBundle rb) {
		DataObject dataObject = null;
		Iterator it = null;
		ArrayList<FcOption> telephonyOptions = new ArrayList<FcOption>();
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMLyncTelephonyOptions", (Criteria) null);
			if (!dataObject.isEmpty()) {
			      it = dataObject.getRows("ADSMLyncTelephonyOptions");
			      while (it.hasNext()) {
			        Row r = (Row) it.next();
			        String telephonyValue = (String) r.get("TELEPHONY_VALUE");
			        // The stored display name is a resource key, resolved through the bundle here.
			        // A null IS_DEFAULT is read as false.
			        String telephonyDisplayName = rb.getString((String) r.get("TELEPHONY_DISPLAY_NAME"));
			        boolean isDefault = (r.get("IS_DEFAULT") != null) ? (Boolean) r.get("IS_DEFAULT") : false; 
			        FcOption optionObject = new FcOption(telephonyValue, telephonyDisplayName, isDefault);
				    telephonyOptions.add(optionObject);
			    }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return telephonyOptions;
	  
	}
	
	public static ArrayList<FcOption> getLyncServers(String domainName, AdventNetResourceBundle rb) {
		ArrayList<FcOption> lyncServerList = new ArrayList<FcOption>();
		try{
			// The handler result is assumed to hold names at index 0 and DNs at index 1. With no
			// DNs, a single empty-valued "no Lync servers" option is returned; otherwise an
			// empty-valued prompt comes before the servers.
			ArrayList lyncDetailsList = LyncServerHandler.getLyncServers(domainName);
			ArrayList lyncServerNameList = (ArrayList) lyncDetailsList.get(0);
			ArrayList lyncServerDNList = (ArrayList) lyncDetailsList.get(1);
			if(lyncServerDNList.size() == 0){
				FcOption optionObj = new FcOption();
				optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_template.text.no_lync_servers_available"));
				lyncServerList.add(optionObj);
			}
			else{
				lyncServerList.add(new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_lync_server")));
				int lyncServerDNCount = lyncServerDNList.size();
				for(int index = 0; index < lyncServerDNCount; index++){
					FcOption optionObject = new FcOption((String)lyncServerDNList.get(index),(String)lyncServerNameList.get(index),false);
					lyncServerList.add(optionObject);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return lyncServerList;
	}

	/**
	 * Takes Properties with "policyType" and "policyName" keys and returns one Properties per type
	 * found in ADSMLyncPolicyTypes, adding that type's SET_CMDLET. Unknown types are skipped
	 * silently, so the result can be shorter than the input.
	 */
	public static ArrayList getPoliciesForAD(ArrayList policyList) {
		ArrayList returnList = new ArrayList();
		DataObject dataObject = null;
		Row r = null;
		try {
		for(int index = 0; index < policyList.size(); index++){
			Properties prop = (Properties)policyList.get(index);
			String policyType = (String)prop.get("policyType");
			String policyName = (String)prop.get("policyName");
			Criteria criteria = new Criteria(Column.getColumn("ADSMLyncPolicyTypes", "POLICY_TYPE"), policyType, 0);
			dataObject = CommonUtil.getPersistence().get("ADSMLyncPolicyTypes", criteria);
			if (!dataObject.isEmpty()) {
				r = dataObject.getFirstRow("ADSMLyncPolicyTypes");
				String SetCmdLet = (String) r.get(("SET_CMDLET"));
				Properties propForAD = new Properties();
				propForAD.put("POLICY_TYPE", policyType);
				propForAD.put("POLICY_NAME", policyName);
				propForAD.put("SET_CMDLET", SetCmdLet);
				returnList.add(propForAD);
			}
		}
		}
		catch (Exception ex) {
	      ex.printStackTrace();
	    }
		return returnList;
	}
	
	public static ArrayList<FcOption> getLcsServers(String domainName, AdventNetResourceBundle rb){
		ArrayList<FcOption> lcsServerList = new ArrayList<FcOption>();
		// The handler call and list extraction sit outside the try, so a null or short result
		// throws to the caller instead of being caught.
		ArrayList lcsServerFromHandler = LCSServerHandler.getLCSServers(domainName);
		ArrayList lcsServerNameList = (ArrayList)lcsServerFromHandler.get(0);
		ArrayList lcsServerDNList = (ArrayList)lcsServerFromHandler.get(1);
		try{
			if(lcsServerDNList.size() > 0){
				FcOption optionObj = new FcOption();
				optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_lcs_server"));
				lcsServerList.add(optionObj);
				for(int index = 0; index < lcsServerDNList.size(); index++){
					FcOption optionObject = new FcOption((String)lcsServerDNList.get(index),(String)lcsServerNameList.get(index),false);
					lcsServerList.add(optionObject);
				}
			}
			else{
				FcOption optionObj = new FcOption();
				optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_template.text.no_live_communication_servers_available"));
				lcsServerList.add(optionObj);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return lcsServerList;
	}
	
	/**
	 * Builds a map from each distinct non-empty policy table name to the options returned by the
	 * three-argument getMailBoxPolicies overload.
	 */
	public static Hashtable<String, ArrayList<FcOption>> getMailBoxPolicies(String domainName, AdventNetResourceBundle rb ) {
		Hashtable<String, ArrayList<FcOption>> mailboxTableToPolicies = new Hashtable<String, ArrayList<FcOption>>();
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList<String>policyTableList = new ArrayList<String>();
		
		try {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("FcExchMailBoxPolicyVals"));
		query.addSelectColumn(Column.getColumn("FcExchMailBoxPolicyVals", "POLICY_TABLE_NAME").distinct());
		
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()) {
				String mailboxPolicyTable = (String)dataSet.getValue(1);
				if(mailboxPolicyTable!=null && !mailboxPolicyTable.equals("")) policyTableList.add(mailboxPolicyTable);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			// The data set and connection are closed even if the query fails; the tables collected
			// before the failure are still processed.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		for(String policyTable : policyTableList)
			mailboxTableToPolicies.put(policyTable, getMailBoxPolicies(policyTable, domainName, rb));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		return mailboxTableToPolicies;
	}
}
