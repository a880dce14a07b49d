package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class GPOMgmtHandler {
	protected static Logger logger = Logger.getLogger(GPOMgmtHandler.class.getName());
	
	/**
	 * Groups the canonical names of linked sites, OUs and the domain root by the per-GUID result
	 * key. A GUID with no entry in linkGuidVsResult is grouped under a null key. Any exception is
	 * only printed, and the groups built so far are returned.
	 */
	public static HashMap getLinkDetails(final ArrayList<String> linkGUIDs, HashMap<String, String> linkGuidVsResult, final String domainName) {

		HashMap<String, ArrayList> resultVsLinkCN = new HashMap<String, ArrayList>();

		try {
			if (!linkGUIDs.isEmpty()) {
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMForestSites"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "FOREST_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "OBJECT_GUID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "SITE_DN"));
				// Operator 8 matches OBJECT_GUID against every GUID in the list with a single
				// query.
				Criteria criteria = new Criteria(Column.getColumn("ADSMForestSites", "OBJECT_GUID"), linkGUIDs.toArray(), 8);
				selectQuery.setCriteria(criteria);
				
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
	
				if (!dataObject.isEmpty()) {
					Iterator iterator = dataObject.getRows("ADSMForestSites");
					while (iterator.hasNext()) {
						Row r = (Row) iterator.next();
						String guid = (String) r.get("OBJECT_GUID");
						String dn = (String) r.get("SITE_DN");
						String canonicalName = DirectoryObjectUtil.getCanonicalNameFromDN(dn, domainName);
						if (resultVsLinkCN.get(linkGuidVsResult.get(guid)) == null) {
							ArrayList<String> list=new ArrayList<String>();
							list.add(canonicalName);
							resultVsLinkCN.put(linkGuidVsResult.get(guid), list);
						}
						else {
							ArrayList<String> list=resultVsLinkCN.get(linkGuidVsResult.get(guid));
							list.add(canonicalName);
						}
					}
				}
				selectQuery = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
				Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), linkGUIDs.toArray(), 8);
				selectQuery.setCriteria(crit);
				dataObject = CommonUtil.getPersistence().get(selectQuery);
				Iterator<Row> iterator = dataObject.getRows("ADSMOUDetails");
				while (iterator.hasNext()) {
					Row r = (Row) iterator.next();

					String guid = (String) r.get("OBJECT_GUID");
					String dn = (String) r.get("DISTINGUISHED_NAME");
					String canonicalName = DirectoryObjectUtil.getCanonicalNameFromDN(dn, domainName);
					// OU canonical names get the domain prefix, unlike site names, so that OUs
					// with the same path in different domains can be told apart.
					canonicalName = domainName + "/" + canonicalName;
					if (resultVsLinkCN.get(linkGuidVsResult.get(guid)) == null) {
						ArrayList<String> list=new ArrayList<String>();
						list.add(canonicalName);
						resultVsLinkCN.put(linkGuidVsResult.get(guid), list);
					}
					else {
						ArrayList<String> list=resultVsLinkCN.get(linkGuidVsResult.get(guid));
						list.add(canonicalName);
					}
				}

				// The domain root is not held in the site or OU tables, so its GUID is looked up
				// separately. It is shown as "domain/".
				String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				String domainGuid = OUUtil.getDomainGuid(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");
				String domainCanonicalName = domainName + "/";
				if (linkGUIDs.contains(domainGuid)) {
					if (resultVsLinkCN.get(linkGuidVsResult.get(domainGuid)) == null) {
						ArrayList<String> list=new ArrayList<String>();
						list.add(domainCanonicalName);
						resultVsLinkCN.put(linkGuidVsResult.get(domainGuid), list);
					}
					else {
						ArrayList<String> list=resultVsLinkCN.get(linkGuidVsResult.get(domainGuid));
						list.add(domainCanonicalName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultVsLinkCN;
	}
	
	public static JSONObject copyGPO(JSONObject params, ADMPAuthObject authObject, AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		try {
			String hostId = params.getString("hostId");
			Long loginId = params.getLong("loginId");
			String sourceDomain = params.getString("sourceDomain");
			String destinationDomain = params.getString("destinationDomain");
			JSONObject sourceGPODNVsName = params.getJSONObject("sourceGPODNVsName");
			String destinationGPOName = params.getString("destinationGPOName");
			boolean shouldCopyACLDetails = params.getBoolean("shouldCopyACLDetails");
			int migTableSelectType = params.getInt("migTableSelectType");
			// A missing or empty conflictType falls back to 1. String.valueOf turns a JSON null
			// into the text "null", which is not empty, so getInt would throw on it.
			int conflictType = String.valueOf(params.get("conflictType")).isEmpty() ? 1 : params.getInt("conflictType");
			int linkSelectType = params.getInt("linkSelectType"); // 1:Source GPO's, 2:Selected OU's
			Long uniqueId = params.getLong("uniqueId");
			String serverName = CommonUtil.getServername(params.getString("serverName"));
			// Called before uniqueId is used anywhere else, because the id names both the
			// migration table file and the stored result rows.
			uniqueId = generateNewUniqueIdOnDuplicate(uniqueId);
			
			JSONObject selectedLinkGUIDvsDomainMap = params.getJSONObject("selectedOUGUIDvsDomain");
			
			destinationGPOName = getUniqueGPOName(destinationDomain, loginId, destinationGPOName, conflictType);
			// The length check runs on the name after conflict handling, because getUniqueGPOName
			// can lengthen it.
			if (destinationGPOName.length() > 255) {
				responseObj.put("result", rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_name_size_error"));
				return responseObj;
			}
			// Only the first key is used. With more than one source GPO in the map, the others are
			// ignored.
			String sourceGPODN = (String) sourceGPODNVsName.keys().next();
			String sourceGPOName = (String) sourceGPODNVsName.get(sourceGPODN);
			JSONObject resultJson = new JSONObject(); // for logging
			
			ArrayList<String> linkGuidList = new ArrayList<String>();
			HashMap<String, String> linkGuidVsResult = new HashMap<String, String>();
			
			if (linkSelectType == 2) {
				getLinkGUIDList(selectedLinkGUIDvsDomainMap,linkGuidList,destinationDomain);
			} else if (linkSelectType == 1) {
				getLinkGUIDFromSourceGPO(sourceGPODN,linkGuidList,sourceDomain,loginId,0);
				getLinkGUIDFromSourceGPO(sourceGPODN,linkGuidList,sourceDomain,loginId,1);
			}

			// A non-empty delegated OU list restricts the links to OUs the operator may act on. An
			// empty list leaves every link in place.
			ArrayList<String> delegatedOUGuidList = HelpdeskUtil.getDelegatedOUGuidListForAction(destinationDomain, loginId, 2500L, authObject);
			ArrayList<String> selectedSiteGuidList = CommonUtil.getSiteGuidList(linkGuidList);
			if(!delegatedOUGuidList.isEmpty()) {
				linkGuidList.retainAll(delegatedOUGuidList);
			}
			// Sites are added back after the retainAll, so site links are never removed by OU
			// delegation. The contains check stops duplicates.
			for(String guid: selectedSiteGuidList){
				if(!linkGuidList.contains(guid))
					linkGuidList.add(guid);
			}
			
			String result = copyGPOUsingPowerShell(loginId, sourceDomain, destinationDomain, sourceGPOName, destinationGPOName, shouldCopyACLDetails, resultJson, migTableSelectType, linkGuidList, linkGuidVsResult, rb, uniqueId, serverName, selectedSiteGuidList, linkSelectType);

			// linkGuidVsResult is filled while copyGPOUsingPowerShell creates the links, so the
			// result message must be built after that call.
			logger.log(Level.INFO, "Copy GPO Remote CMD Result - " + result);
			
			result = prepareAndSetResultMessage(linkGuidList, linkGuidVsResult, destinationDomain, result, resultJson, rb);
			
			resultJson.put("loginId", loginId);
			resultJson.put("acl", shouldCopyACLDetails);
			resultJson.put("linkType", linkSelectType);
			resultJson.put("migSelType", migTableSelectType);
			resultJson.put("uniqueId", uniqueId);
			setGPOResultDetails(sourceGPOName,sourceDomain,destinationGPOName,destinationDomain,resultJson);
			addNewDataInDB(resultJson);
			updateAuditData(loginId, hostId, resultJson, rb, result);
			setResultDisplayColumns(loginId,responseObj); 
			responseObj.put("resultRows", getResultRows(loginId, uniqueId, false, rb));
			responseObj.put("result", CommonUtil.htmlEscapeForAuditReport(result));
			responseObj.put("uniqueId", uniqueId);

		}catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}
	
	/**
	 * Builds "resultKey - [cn1; cn2], ..." and appends it to the result text only when links were
	 * attempted and results were recorded. The plain "cn1;cn2" list goes to ouList in every case,
	 * or "-" if lookup fails.
	 */
	private static String prepareAndSetResultMessage(ArrayList<String> linkGuidList, HashMap<String, String> linkGuidVsResult, String domainName, String result, JSONObject resultJson, AdventNetResourceBundle rb) {
		String commaSeparatedLinksWithResult = "";
		String linksResult="";
		try {
			HashMap<String, ArrayList> resultVsLinkCN = getLinkDetails(linkGuidList, linkGuidVsResult, domainName);
			if (!linkGuidList.isEmpty() && !linkGuidVsResult.isEmpty()) {
				if (!resultVsLinkCN.isEmpty()) {
					Iterator<Map.Entry<String, ArrayList>> rs = resultVsLinkCN.entrySet().iterator();
					while (rs.hasNext()) {
						Map.Entry<String, ArrayList> entry = rs.next();
						// Map keys are resource bundle keys, so each one is translated for display
						// here.
						String key = rb.getString(entry.getKey());
						ArrayList<String> valueList = entry.getValue();
						commaSeparatedLinksWithResult += key + " - [" + String.join("; ",valueList) + "], ";
						linksResult += String.join("; ",valueList) + ";";
					}
					commaSeparatedLinksWithResult = CommonUtil.removeTrailingDelimiter(commaSeparatedLinksWithResult, ", ");
					result += ", " + commaSeparatedLinksWithResult;
					result = CommonUtil.removeTrailingDelimiter(result, ",");
				}

			} else {
				Iterator<Map.Entry<String, ArrayList>> rs = resultVsLinkCN.entrySet().iterator();
				while (rs.hasNext()) {
					Map.Entry<String, ArrayList> entry = rs.next();
					ArrayList<String> valueList = entry.getValue();
					linksResult += String.join("; ",valueList) + ";";
				}
			}
			linksResult = CommonUtil.removeTrailingDelimiter(linksResult, ";");
		} catch (Exception e) {
			e.printStackTrace();
			linksResult = "-";
		}
		resultJson.put("result", result);
		resultJson.put("ouList", linksResult);
		return result;
	}
	
	private static String copyGPOUsingPowerShell(Long loginId,String sourceDomain,String destinationDomain,String sourceGPOName,String destinationGPOName,boolean shouldCopyACLDetails,JSONObject resultJson, int migTableSelectType, ArrayList<String> linkGuidList, HashMap<String, String> linkGuidVsResult, AdventNetResourceBundle rb, Long uniqueId, String serverName, ArrayList<String> selectedSiteGuidList, int linkSelectType) {
		String result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong");
		try {
			// The file name carries uniqueId, so concurrent copies do not overwrite each other's
			// tables. The same name is used for the local path, the UNC share path and the remote
			// C: path.
			String migTableName = "CopyGPOMigrationTable_" + uniqueId + ".migtable";
			String shareName = "copyGPO";

			String localMigTablePath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + shareName + File.separator + migTableName;
			String tempFolderPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "copyGPO";
			File file = new File(tempFolderPath);
			String sharePath = File.separator + File.separator + serverName + File.separator + shareName + File.separator + migTableName;

			PowerShellCommand powerShellCommand = new PowerShellCommand("Copy-GPO");
			powerShellCommand.addEscapedParameter("SourceName", sourceGPOName);
			powerShellCommand.addEscapedParameter("SourceDomain", sourceDomain);
			powerShellCommand.addEscapedParameter("TargetName", destinationGPOName);
			powerShellCommand.addEscapedParameter("TargetDomain", destinationDomain);
			if(shouldCopyACLDetails) {
				powerShellCommand.addParameter("CopyAcl");
			}

			if(migTableSelectType != 0) {
				resultJson.put("migDir",localMigTablePath);

				String res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(),ADHandler.getDomainDetails(destinationDomain,loginId,null).getProperty("USER_NAME"), true);
				// If the domain account name cannot be translated to an identity on this host, the
				// folder is shared to "Everyone" so the remote Copy-GPO can still read the
				// migration table.
				if (res.contains("Some or all identity references could not be translated")) {
					res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(), "Everyone", true);
				}
				logger.log(Level.INFO, "Temp folder copyGPO share result - " + res);

				powerShellCommand.addEscapedParameter("MigrationTable", sharePath);
			}

			// Remote Execution
			String remotePowershellWrapper = "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; ";
			remotePowershellWrapper += powerShellCommand.toString();
			remotePowershellWrapper += "}};";

			logger.log(Level.INFO, "Copy GPO Remote CMD Execution Started - "+ remotePowershellWrapper);
			result = ADHandlerGPO.executeRemotePowerShellCommands(destinationDomain, loginId, remotePowershellWrapper);
			if(result == null) {
				result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong");
			}
			logger.log(Level.INFO, "Copy GPO Remote CMD Result - " + result);

			// The second attempt runs only when a migration table was requested and the first
			// output mentions "path" or "Access is denied". Then the table is pushed through the
			// session to the remote C: drive instead of being read from the share.
			if((result.contains("path") || result.contains("Access is denied")) && migTableSelectType != 0) {
				/*
				 * Second try without the share:
				 * copy the local migration table to the remote C: drive through the session,
				 * run Copy-GPO with that C: path, then remove the copied file.
				 * */
				String remoteTempPathForMigTable = "C:" + File.separator + migTableName;
			
				remotePowershellWrapper = "Copy-Item -Path '" + localMigTablePath + "' -Destination '" + remoteTempPathForMigTable + "' -ToSession $session;";
				remotePowershellWrapper += "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; ";
				// The share path was already written into the command text, so plain text
				// replacement swaps it for the remote C: path. Each parameter is escaped, so this
				// works only while the escaped form still contains the share path unchanged.
				remotePowershellWrapper += powerShellCommand.toString().replace(sharePath, remoteTempPathForMigTable);	// execution with fetched migTable
				remotePowershellWrapper += "Remove-Item -Path '" + remoteTempPathForMigTable + "' -Force -ErrorAction SilentlyContinue;";
				remotePowershellWrapper += "}};";
				
				logger.log(Level.INFO, "Copy GPO Remote CMD Execution Started (Second try) - "+ remotePowershellWrapper);
				result = ADHandlerGPO.executeRemotePowerShellCommands(destinationDomain, loginId, remotePowershellWrapper);
				if(result == null) {
					result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong");
				}
				logger.log(Level.INFO, "Copy GPO Remote CMD Result  (Second try) - " + result);
			}
			// Unsharing runs after both attempts, whatever their result, so the temp folder share
			// opened for the migration table does not stay open. Like sharing, it retries with
			// "Everyone" when the domain user name cannot be resolved to an identity.
			if(migTableSelectType != 0) {
				String res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(), ADHandler.getDomainDetails(destinationDomain,loginId,null).getProperty("USER_NAME"), false);
				if (res.contains("Some or all identity references could not be translated")) {
					res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(), "Everyone", false);
				}
				logger.log(Level.INFO, "Temp folder copyGPO un-share result - " + res);
			}

			// Copy-GPO output that names a Microsoft.GroupPolicy.Gpo object counts as success. Any
			// other non-empty output, including the fallback "something went wrong" text, goes to
			// error mapping. Links are created only on the success path.
			if (!result.isEmpty() && !result.contains("Microsoft.GroupPolicy.Gpo")) {
				result = getErrorMessage(result, rb, sourceGPOName, destinationGPOName, sourceDomain, destinationDomain, localMigTablePath, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong"));
				
			} else {
				DomainHandler.updateDomainDatas(destinationDomain, loginId, new String[] { "GroupPolicyContainer" });
				if (!linkGuidList.isEmpty()) {
					HashMap<String,String> logGuidVsSettingsBit=new HashMap<String,String>();
					if (linkSelectType == 1) {
						// Settings bits are read from the source GPO's links only when copying the
						// source's own links. With selected OUs the map stays empty. Case 1 is
						// read only when site GUIDs were selected.
						getLinkDetailsFromSourceGPO(sourceGPOName,sourceDomain,loginId,0,logGuidVsSettingsBit);
						if (!selectedSiteGuidList.isEmpty()) {
							getLinkDetailsFromSourceGPO(sourceGPOName,sourceDomain,loginId,1,logGuidVsSettingsBit);
						}
					}
					setNewGPOLinks(destinationGPOName,linkGuidList,destinationDomain,loginId,linkGuidVsResult,rb,logGuidVsSettingsBit);
				}

				result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_success");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
}
