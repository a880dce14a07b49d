package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.Property;

public class GPOMgmtHandler {
	
	/**
	 * Updates the WMI filter, security filters and denied objects of a GPO and
	 * builds the result message for the UI.
	 */
	public static JSONObject updateScope(JSONObject params,JSONObject authorizationDetails,Long loginId,String memberHostName,ADMPAuthObject authObject, AdventNetResourceBundle rb) {
		JSONObject returnResult = new JSONObject();
		JSONObject wmiResult = null;
		JSONObject delegatedDeniedPerms=new JSONObject(CommonUtil.decrypt(params.getString("delegatedDeniedPermissions")));
		ArrayList resolvedSids = new ArrayList(params.getJSONArray("resolvedSids").toList());
		JSONObject sfResult = new JSONObject();
		JSONObject doResult = new JSONObject();
		Properties nativeSFResult = null, nativeDOResult = null;
		DataObject sidDO = null;
		JSONObject newDeniedObjects=null,oldDeniedObjects=null;
		JSONObject newSecurityFilters=null,oldSecurityFilters=null;
		ArrayList newSFList = new ArrayList();
		ArrayList newDOList = new ArrayList();
		ArrayList addedList = new ArrayList();
		ArrayList removedList = new ArrayList();
		HashMap<String, String> samVsSid = new HashMap<>();
		HashMap<String, String> sidVsSam = new HashMap<>(); 
		ArrayList sidsToBeResolved = new ArrayList();
		JSONObject sidVsActualSam = new JSONObject(); 
		JSONObject sidVsDN = new JSONObject();
		boolean securityFilterError = false, isSFModified = false;
		ArrayList allSidsList = new ArrayList();
		ArrayList addedDOList=new ArrayList();
		ArrayList removedDOList=new ArrayList();
		ArrayList addedDOResult=new ArrayList();
		ArrayList removedDOResult=new ArrayList();
		ArrayList commonSidList = new ArrayList();
		
		try {
			String gpoName = params.getString("gpoName");
			String domainName = params.getString("domainName");
			String sidTableName = CommonUtil.getSIDTableName(domainName);
			
			if(authorizationDetails.getBoolean("isWMIFilteringAuthorized")) {
				wmiResult = applyWMIFilter(params.getString("gpoDN"), params.getJSONObject("wmiFilter"), loginId, domainName, rb);
			}
			if(authorizationDetails.getBoolean("isSecurityFilteringAuthorized")) {
				
				newDeniedObjects=params.getJSONObject("deniedObjects").getJSONObject("newDeniedObjects");
				oldDeniedObjects=params.getJSONObject("deniedObjects").getJSONObject("oldDeniedObjects");
				newSecurityFilters=params.getJSONObject("securityFilters").getJSONObject("newSecurityFilters");
				oldSecurityFilters=params.getJSONObject("securityFilters").getJSONObject("oldSecurityFilters");
				
				// Authenticated Users leaving the security filter is also queued as a denied
				// object to remove, so its apply entry is cleared through the permission path
				// rather than the filter path.
				if(oldSecurityFilters.has("2_S-1-5-11")){  // remove the s-1-5-11 denyList object if removed from security filter
					if(!newSecurityFilters.has("2_S-1-5-11")) {
						oldDeniedObjects.put("2_S-1-5-11",oldSecurityFilters.get("2_S-1-5-11") );
					}
				}
				//denied objects kept unchanged need no update, unless they were security filters
				 Iterator<String> doKeys = newDeniedObjects.keys();
				 String doSid;
				  while(doKeys.hasNext()) {
					   doSid = doKeys.next();
					   // A new denied object that was already denied needs no change and is
					   // dropped from the removal set; if it was also a security filter it is
					   // re-applied, since dropping the filter also affects its deny entry.
					   if(oldDeniedObjects.has(doSid) && !oldSecurityFilters.has(doSid)) {
						   oldDeniedObjects.remove(doSid);

					   }
					   else{
	
						 // The 2_S-1-3-0 and 2_S-1-3-1 keys are skipped in every list, so they are
						 // never written as permissions.
						 if(!doSid.equalsIgnoreCase("2_S-1-3-0") && !doSid.equalsIgnoreCase("2_S-1-3-1")){	 
						   Properties doValueProps = new Properties();
						   String doSam = (String) newDeniedObjects.getString(doSid);
						   doValueProps.put("TARGET_NAME", doSam);
						   // Keys carry a one-character type prefix and an underscore ("1_" user,
						   // "2_" group, "3_" computer), so substring(2) yields the raw SID, e.g.
						   // "2_S-1-5-11" gives "S-1-5-11".
						   doValueProps.put("TARGET_SID", doSid.substring(2));
						   doValueProps.put("TARGET_TYPE", "apply");
						   doValueProps.put("ACCESS_MASK", 256L);
						   doValueProps.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
						   doValueProps.put("INHERIT_TYPE_FLAG",2L);
						   doValueProps.put("ACE_TYPE",6L);
						   doValueProps.put("ACE_TYPE_FLAG", 1L);
						   doValueProps.put("IS_RESOLVED", "false");
						   allSidsList.add((String) doSid.substring(2));
						   newDOList.add(doValueProps);
						   sidVsSam.put(doSid, doSam);
						   // A name equal to the bare SID means the UI had no account name for it,
						   // so the SID is queued for lookup and not yet counted as an added
						   // object.
						   if (doSam.equals(doSid.substring(2))) {
							   sidsToBeResolved.add(doSam);
						   }else {
							   addedDOList.add(doValueProps);
						   }
						 }
					   }
				  }	 //denied objects extracted from ui
				 
				 //denied objects which need to be removed
				Iterator<String> doKeysToRemoved = oldDeniedObjects.keys();
				   while(doKeysToRemoved.hasNext()) {
					   String sid = doKeysToRemoved.next();
					  if(newSecurityFilters.has(sid)){
						commonSidList.add((String) sid.substring(2));   
					  }
					  if (!sid.equalsIgnoreCase("2_S-1-3-0") && !sid.equalsIgnoreCase("2_S-1-3-1")){
						  Properties doValueProps = new Properties();
					   
					   doValueProps.put("TARGET_SID", (String)sid.substring(2));
					   doValueProps.put("TARGET_NAME", (String)oldDeniedObjects.getString(sid));
					   doValueProps.put("TARGET_TYPE", "deny");
					   doValueProps.put("ACCESS_MASK", 256L);
					   doValueProps.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
					   doValueProps.put("INHERIT_TYPE_FLAG",2L);
					   doValueProps.put("ACE_TYPE",6L);
					   doValueProps.put("ACE_TYPE_FLAG", 1L);
					   // A removed denied object that was a security filter is written with ACE
					   // type 5 instead of 6.
					   if(oldSecurityFilters.has(sid)){
						   doValueProps.put("ACE_TYPE",5L);
					   }
					   doValueProps.put("IS_RESOLVED", "false");
					   
					   allSidsList.add((String)sid.substring(2));
					   removedDOList.add(doValueProps);
					   newDOList.add(doValueProps);
					   sidVsSam.put(sid, oldDeniedObjects.getString(sid));
					   
					   }
				   }
				   
				Iterator<String> keys = newSecurityFilters.keys();
				   while(keys.hasNext()) {
					   String sid = keys.next();
					   // Filters present both before and after are unchanged; removing them here
					   // leaves oldSecurityFilters holding only the filters to remove.
					   if(oldSecurityFilters.has(sid)){
						   oldSecurityFilters.remove(sid);
					   }
					   else{
							if(!sid.equalsIgnoreCase("2_S-1-3-0") && !sid.equalsIgnoreCase("2_S-1-3-1")){	 
								   Properties valueProps = new Properties();
								   String sam = (String) newSecurityFilters.getString(sid);
								   if (sam.equals(sid.substring(2))) {
									   sidsToBeResolved.add(sam);
								   }
								   valueProps.put("TARGET_NAME", sam);
								   valueProps.put("PERMISSION_LEVEL", "GpoApply");
								   if(sid.charAt(0) == '1') {
									   valueProps.put("TARGET_TYPE", "user");
								   }else if(sid.charAt(0) == '2') {
									   valueProps.put("TARGET_TYPE", "group");	  						   			
								   }else if(sid.charAt(0) == '3') {
									   valueProps.put("TARGET_TYPE", "computer");
								   }
								   newSFList.add(valueProps);
								   samVsSid.put(sam, sid);
								   if (!sam.equals(sid.substring(2))) {
									   addedList.add(valueProps);
								   }
						   }
				  }					   
				}
				   keys = oldSecurityFilters.keys();
				   while(keys.hasNext()) {  // all to be removed securityFilters
					   String sid = keys.next();
					   samVsSid.put(oldSecurityFilters.getString(sid), sid);
					   // Authenticated Users is never sent as a filter removal here; its removal
					   // travels through the denied-object list and is moved back into the filter
					   // result after saving.
					   if (!sid.equalsIgnoreCase("2_S-1-5-11") && !sid.equalsIgnoreCase("2_S-1-3-0") && !sid.equalsIgnoreCase("2_S-1-3-1")){
						   Properties valueProps = new Properties();
						   valueProps.put("TARGET_NAME", (String) oldSecurityFilters.getString(sid));
						   valueProps.put("PERMISSION_LEVEL", "NONE");
						   if(sid.charAt(0) == '1') {
							   valueProps.put("TARGET_TYPE", "user");
						   }else if(sid.charAt(0) == '2') {
							   valueProps.put("TARGET_TYPE", "group");	  						   			
						   }else if(sid.charAt(0) == '3') {
							   valueProps.put("TARGET_TYPE", "computer");
						   } 
						   newSFList.add(valueProps);
						   allSidsList.add(sid.substring(2));
						   removedList.add(valueProps);
					   }
				   }
				  // Directory and permission calls run only when at least one filter or denied
				  // object changed; isSFModified records that for the final message.
				  if(newSFList.size() > 0 || newDOList.size() > 0 ) {
					   
					   isSFModified = true;
					   ADHandler.getObjectList("INCLUDE", loginId);
                       Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
					   HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1822L, authObject);
						 Iterator<String> allSidVsSam = newSecurityFilters.keys();
					      while(allSidVsSam.hasNext()) {
					    	  allSidsList.add(allSidVsSam.next().substring(2));
					      }
					   Criteria sidCrit = new Criteria(Column.getColumn(sidTableName, "SID_STRING"), allSidsList.toArray(), 8);
					    sidDO =	CommonUtil.getPersistence().get(sidTableName, sidCrit);
						// If any SID is missing from the SID table, every SID is resolved against
						// the directory; removeAll before addAll keeps each SID in the list once.
						if (sidDO.isEmpty() || sidDO.size(sidTableName) != allSidsList.size()) {
							sidsToBeResolved.removeAll(allSidsList);
							sidsToBeResolved.addAll(allSidsList);
						}
						if (!sidsToBeResolved.isEmpty()) {
							Properties domainDetails = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
							JSONArray jsonArr = getObjectDetailsFromSam(sidsToBeResolved, domainDetails, false);
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject tempJson = jsonArr.getJSONObject(i);
								String sid = tempJson.getString("sidString");
								sidVsActualSam.put(sid, tempJson.getString("samAccountName"));
								sidVsDN.put(sid, tempJson.getString("distinguishedName"));
							}
						}
						// Both calls share samVsSid, sidVsActualSam and sidDO; the final flag
						// tells the helper whether it is checking denied objects (true) or
						// security filters (false).
						Hashtable authorizedSFResult=getAuthorizedResults(newSFList, samVsSid, sidVsActualSam, addedList, newSecurityFilters, sidDO, sidTableName, sidVsDN, rb, domainName, authObject, loginId,false,resolvedSids);
						Hashtable authorizedDOResult=getAuthorizedResults(newDOList, samVsSid, sidVsActualSam,addedDOList, newDeniedObjects, sidDO, sidTableName, sidVsDN, rb, domainName, authObject, loginId,true,resolvedSids);
				       JSONObject delegatedPerms=new JSONObject(CommonUtil.decrypt(params.getString("permissions")));
				       Hashtable additionalPerm=getAdditionalPermsForSF((ArrayList)authorizedSFResult.get("authorizedList"),(ArrayList)authorizedDOResult.get("authorizedList"),delegatedPerms,delegatedDeniedPerms,samVsSid);
				       nativeSFResult = ADHandlerGPO.saveGPOPermissions(gpoName, (ArrayList)authorizedSFResult.get("authorizedList"), (ArrayList)additionalPerm.get("additionalList"), domainName, loginId);
				       nativeDOResult = setObjectPermissions((ArrayList) authorizedDOResult.get("authorizedList"),params,loginId,domainName,rb);
					      ArrayList nativeDOAddedList;
					      // The denied-object "Removed" result for S-1-5-11 is moved into the
					      // security filter "Removed" list so the UI reports it as a filter
					      // change; the loop breaks right after removing, which keeps the
					      // iteration valid.
					      if (oldSecurityFilters.has("2_S-1-5-11")) { // move the removal result of Authenticated Users from the denied objects result
					    	  nativeDOAddedList =(ArrayList) nativeDOResult.get("Removed"); // to the security filter result
					          for(Object obj : nativeDOAddedList ){
					        	 Properties p = (Properties) obj;
					        	 if(p.getProperty("TARGET_SID").equalsIgnoreCase("S-1-5-11")){
					        		   String result = p.getProperty("RESULT");
					        		  Properties sfprop = new Properties();
					        		  sfprop.put("TARGET_NAME",  sidVsSam.get("2_S-1-5-11"));
					        		  sfprop.put("TARGET_TYPE", "group");
					        		  sfprop.put("PERMISSION_LEVEL", "NONE");
									    sfprop.put("RESULT", result);
										ArrayList nativeSFRemovedList = (ArrayList)nativeSFResult.get("Removed");
										nativeSFRemovedList.add(sfprop);
									    nativeDOAddedList.remove(p);
										break;
								   }
							 }
						  }
					     // Objects the user may not change are appended to the "Added" lists only
					     // when the native call reported no error, so they show as failed entries
					     // beside the real results.
					     if(nativeDOResult != null && !nativeDOResult.containsKey("NativeErrorMsg")){
					      ArrayList addedDeniedProp =(ArrayList) nativeDOResult.get("Added");
                          addedDeniedProp.addAll((ArrayList) authorizedDOResult.get("unAuthorizedObjects"));
                       }
					      if(!nativeSFResult.containsKey("NativeErrorMsg")){
					       ArrayList addedProps =(ArrayList) nativeSFResult.get("Added");
                           addedProps.addAll((ArrayList) authorizedSFResult.get("unAuthorizedObjects"));
                       }
				   }
			}
			JSONObject resultSidsVsProps = null;
			// Auditing runs when any of the WMI, filter or denied-object steps produced a result.
			if(nativeSFResult != null || wmiResult!= null || nativeDOResult != null) {
				resultSidsVsProps = auditScopeDetails(gpoName, domainName, loginId, memberHostName, wmiResult, nativeSFResult, nativeDOResult, addedList, removedList,addedDOList, removedDOList,samVsSid, sidVsDN, sidDO, rb, commonSidList);
			}
			if(newSecurityFilters != null && resultSidsVsProps != null) {
				Iterator<String> newKeys = resultSidsVsProps.keys();
				String sid;
				Properties p;
				JSONArray newSamList=new JSONArray();
			     while(newKeys.hasNext()) {
					sid = newKeys.next();
					p = Property.toProperties((JSONObject) resultSidsVsProps.get(sid));
					// A filter whose removal failed is put back into the selection, and a filter
					// whose addition failed is taken out, so the returned selection matches the
					// GPO.
					if( p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")){
						newSecurityFilters.put(sid, p.getProperty("TARGET_NAME"));
					}
					else if(newSecurityFilters.has(sid) && !p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")){
						newSecurityFilters.remove(sid);
					}
					if(!p.getProperty("RESULT").equalsIgnoreCase("Success")) {
						securityFilterError = true;
							}
						 }
						 newKeys = newSecurityFilters.keys();
						 JSONArray newObjectDetailsList=new JSONArray();
						 JSONObject objectJSON = null;
							while(newKeys.hasNext()) {
								sid = newKeys.next();
								     objectJSON = new JSONObject();
									String iconClass = null, objectType = null;
									// The key prefix decides the icon and type; an unknown prefix
									// falls back to the user icon and leaves objectType null.
									switch(sid.charAt(0)){
										case '1' : {
											iconClass = "icn-user";
											objectType = "user";
											break;
										}
										case '2' : {
											iconClass = "icn-gpo-group";
											objectType = "group";
											break;
										}
										case '3' : {
											iconClass = "icn-mon-comm";
											objectType = "computer";
											break;
										}
										default : {
											iconClass = "icn-user";
											break;
										}
									}
									objectJSON.put("iconClass", iconClass);
									objectJSON.put("sidString", sid);
									objectJSON.put("samAccountName", newSecurityFilters.getString(sid));
									objectJSON.put("objectType", objectType);
									newObjectDetailsList.put(objectJSON);
									newSamList.put(newSecurityFilters.getString(sid));
								}
							 sfResult.put("filters", newSamList);
							 sfResult.put("objectDetailsList", newObjectDetailsList);
							 sfResult.put("selectedList", newSecurityFilters);
					       returnResult.put("sFilterResult", sfResult);
			}
					     boolean deniedObjectsError=false;
							ArrayList permList = new ArrayList();
							if(newDeniedObjects!=null && nativeDOResult != null && nativeDOResult.containsKey("Added")) {
								ArrayList nativeAddedList = (ArrayList)nativeDOResult.get("Added");
								for(Object obj : nativeAddedList) {
									Properties p = (Properties) obj;
								String sid = p.getProperty("TARGET_SID");
								String sam=null;
								String objectType=null;
								// Native results carry bare SIDs; the type in the SID table is
								// used to rebuild the prefixed key used in newDeniedObjects and
								// sidVsSam. Without a matching row the bare SID is used as the
								// key.
								Row row  =  sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));			
								if(row != null) {
									objectType = (String)row.get("TYPE_STRING");
									if(objectType.equalsIgnoreCase("user")) {
										sid = "1_"+sid;
									}	
									else if(objectType.equalsIgnoreCase("group")){
										sid = "2_"+sid;
									}
									else if(objectType.equalsIgnoreCase("computer")){
										sid = "3_"+sid;
									} 
								}
									if(p.getProperty("RESULT").equalsIgnoreCase("success")) {
										sam = sidVsSam.get(sid);
										newDeniedObjects.put(sid, sam);
										// Access mask 256 is recorded in the delegated denied
										// permissions for each SID whose deny entry was added, and
										// taken out again when it is removed.
										permList = (ArrayList)delegatedDeniedPerms.toMap().getOrDefault(sid.substring(2), new ArrayList());
										permList.add(256);
										delegatedDeniedPerms.put(sid.substring(2),permList);
										
									}else {
										newDeniedObjects.remove(sid);
										deniedObjectsError = true;
									}
									 
								}
							 
							}
							if(newDeniedObjects!=null && nativeDOResult != null && nativeDOResult.containsKey("Removed")) {
								ArrayList nativeRemovedList = (ArrayList)nativeDOResult.get("Removed");
								for(Object obj : nativeRemovedList) {
									Properties p = (Properties) obj;
									String sam=null;
								String sid = p.getProperty("TARGET_SID");
								String objectType=null;
								Row row  =  sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));			
								if(row != null) {
									objectType = (String)row.get("TYPE_STRING");
									if(objectType.equalsIgnoreCase("user")) {
										sid = "1_"+sid;
									}	
									else if(objectType.equalsIgnoreCase("group") || objectType.equalsIgnoreCase("foreignSecurityPrincipal")){
										sid = "2_"+sid;
									}
									else if(objectType.equalsIgnoreCase("computer")){
										sid = "3_"+sid;
									} 
								}
								sam=sidVsSam.get(sid);
								// A removal also counts as done when the SID moved from denied
								// objects into the security filter, even if the native result was
								// not a success.
								if(p.getProperty("RESULT").equalsIgnoreCase("success") || (commonSidList.contains(sid.substring(2)) && newSecurityFilters.has(sid))) {
									newDeniedObjects.remove(sid);	

									permList = (ArrayList)delegatedDeniedPerms.toMap().getOrDefault(sid.substring(2), new ArrayList());
									permList.remove(Integer.valueOf(256));
									delegatedDeniedPerms.put(sid.substring(2),permList);
								}else if(!p.getProperty("RESULT").equalsIgnoreCase("success")){
									newDeniedObjects.put(sid, sam);
		        					deniedObjectsError = true;
								}
							}
						}
							doResult.put("selectedList", newDeniedObjects);
							returnResult.put("doResult", doResult);
					
					
			String msgType = "success";
			StringBuilder message = new StringBuilder();
			if(!securityFilterError && nativeSFResult != null && nativeSFResult.containsKey("NativeErrorMsg")) {
				securityFilterError = true;
			}
			  if(!deniedObjectsError && nativeDOResult != null && nativeDOResult.containsKey("NativeErrorMsg") && commonSidList.size() < 0) {
				securityFilterError = true;
			}
			// Full success needs a successful WMI result and changed filters with no filter or
			// deny error; full error needs all three to fail. Mixed outcomes fall through to the
			// per-part messages below.
			if(wmiResult != null && !wmiResult.getString("msgType").equalsIgnoreCase("error") && (isSFModified && !securityFilterError && !deniedObjectsError)) {
				message.append(rb.getString("admp.mgmt.gpo_mgmt.success_gpo_scope"));
			}else if(wmiResult != null && wmiResult.getString("msgType").equalsIgnoreCase("error") && isSFModified && securityFilterError && deniedObjectsError)  {
				msgType = "error";
				message.append(rb.getString("admp.mgmt.gpo_mgmt.error_gpo_scope"));
			}else {
				
				if(isSFModified) {
					if(securityFilterError || deniedObjectsError) {						
						message.append(rb.getString("admp.mgmt.gpo_mgmt.error_gpo_sf"));
						 // A failure in one part while the other part has a result is reported as
						 // a warning, not an error.
						 msgType = "error";
						if(wmiResult != null) {
							 msgType = "warning";
						}
					} else {
						message.append(rb.getString("admp.mgmt.gpo_mgmt.success_gpo_sf"));
					}
				}
				if(wmiResult != null) {
					if(!wmiResult.getString("msgType").equalsIgnoreCase("error")) {						
					message.append(rb.getString("admp.mgmt.gpo_mgmt.success_gpo_wf"));
					} else {
						message.append(rb.getString("admp.mgmt.gpo_mgmt.error_gpo_wf"));
						msgType = "error";
						if(isSFModified) {
							msgType = "warning";
						}
					}
				}
				if(wmiResult == null && !isSFModified && addedDOResult.size() == 0 && removedDOResult.size() == 0) {
					message.append(rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
				}
			}
	    
			returnResult.put("msgType", msgType);
			returnResult.put("message", message.toString());
			// The updated denied permissions are returned encrypted, in the same form they were
			// read from the request.
			returnResult.put("delegatedDeniedPermissions", CommonUtil.encrypt(delegatedDeniedPerms.toString()));
			if(wmiResult != null) {
				returnResult.put("wmiFilterResult", wmiResult.getJSONObject("wmiFilter"));
			}
			
		}catch(LocalizedException le) {
			returnResult.put("message", le.getMessage(rb));
			returnResult.put("msgType", "error");
			le.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}
	
	
}
