/*
 * Serves JSON endpoints for backup archive settings, statistics, table data, archive restore and
 * deletion of live backups, for Active Directory and Azure AD. Both handlers read a URL-encoded
 * JSON object from the "req" parameter and dispatch on the exact request URI to static or instance
 * methods of BackupArchive, ADBackupArchive and AzureBackupArchive. A URI matching no branch gets
 * no body. The AD restore and delete branches first narrow the requested domains to those
 * delegated to the logged-in user through filterDelegatedDomain. The Azure branches act on every
 * requested id.
 */
package com.calvodex.rmp.esarchive;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupArchiveServ extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Read-only endpoints; only the AD stats, table and filter calls receive the login id, while
	 * the Azure ones take only the parameters or none.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
			// A missing or non-JSON "req" parameter throws here, so the catch block logs it and
			// the response stays empty.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject jObj;
			response.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();
			Long loginId = GeneralUtil.getLoginIdFromSession(session);
			
			// URIs are compared with equals, so a trailing slash or a context path prefix matches
			// no branch.
			if((request.getRequestURI()).equals("/BackupArchiveServ/getADRetentionSettings")) {
				jObj = BackupArchive.getArchiveRetention(ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal());
				response.getWriter().print(jObj);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/getAzureRetentionSettings")) {
				jObj = BackupArchive.getArchiveRetention(ArchiveConstants.ArchiveModule.AzureAD.ordinal());
				response.getWriter().print(jObj);
			}else if((request.getRequestURI()).equals("/BackupArchiveServ/getADArchiveStats")) {
				jObj = ADBackupArchive.getArchiveStats(params,loginId);
				response.getWriter().print(jObj);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/getAzureArchiveStats")) {
				jObj = AzureBackupArchive.getArchiveStats();
				response.getWriter().print(jObj);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/getADArchiveTableData")) {
				jObj = ADBackupArchive.getArchiveTableData(params,loginId);
				response.getWriter().print(jObj);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/getAzureArchiveTableData")) {
				jObj = AzureBackupArchive.getArchiveTableData(params);
				response.getWriter().print(jObj);
			}  else if((request.getRequestURI()).equals("/BackupArchiveServ/getADArchiveFilteredData")) {
				jObj = ADBackupArchive.getArchiveFilteredData(params,loginId);
				response.getWriter().print(jObj);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/getAzureArchiveFilteredData")) {
				jObj = AzureBackupArchive.getArchiveFilteredData(params);
				response.getWriter().print(jObj);
			}

        } catch (Exception ex) {
            LogWriter.esArchive.severe("Exception in BackupArchiveServ.doGet() " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Mutating endpoints; "domainIds" and "fullbackupIds" are parallel arrays, so the id at index
     * i in one belongs with index i in the other.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json;charset=utf-8");
		JSONObject jObj = new JSONObject();
        try {
			JSONObject reqParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			HttpSession session = request.getSession();
			String loginName = (String) session.getAttribute("LOGIN_NAME");
			Long loginId = GeneralUtil.getLoginIdFromSession(session);
			if((request.getRequestURI()).equals("/BackupArchiveServ/saveADRetentionSettings")) {
				// getInt throws when either retention value is absent or not numeric, and nothing
				// is saved.
				int archiveRetention = reqParams.getInt("archiveRetention");
				int liveRetention = reqParams.getInt("liveRetention");
				BackupArchive backupArchive = new BackupArchive();
				jObj = backupArchive.saveArchiveRetention(liveRetention, archiveRetention, ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal());
				response.getWriter().print(jObj);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/saveAzureRetentionSettings")) {
				int archiveRetention = reqParams.getInt("archiveRetention");
				int liveRetention = reqParams.getInt("liveRetention");
				BackupArchive backupArchive = new BackupArchive();
				jObj = backupArchive.saveArchiveRetention(liveRetention, archiveRetention, ArchiveConstants.ArchiveModule.AzureAD.ordinal());
				response.getWriter().print(jObj);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/adRestoreArchive")) {
				JSONArray domainIds = (JSONArray) reqParams.get("domainIds");
				ArrayList domainIdList=JSONArrayUtil.toArrayList(domainIds);
				// The copy keeps the original order and length, because filterDelegatedDomain
				// removes entries from domainIdList in place and the index must still line up with
				// fullbackupIds.
				ArrayList requestedDomainIdList = new ArrayList(domainIdList);
				JSONArray fullBackupIds = (JSONArray) reqParams.get("fullbackupIds");
				JSONObject restoreResults = new JSONObject();
				
				boolean isAnyDomainDelegated = filterDelegatedDomain(domainIdList,loginId);

				// When no requested domain is delegated the method returns without writing any
				// body.
				if(isAnyDomainDelegated == false){
					BackupArchive.logger.severe("No Domain is delegated for adRestoreArchive");
					return;
				}
				// Example: domainIds [5, 7] and fullbackupIds [11, 12] with only 7 delegated; i =
				// 0 skips 5 and i = 1 restores domain 7 with backup 12.
				for (int i =0 ; i<requestedDomainIdList.size(); i++) {
					if(!domainIdList.contains(requestedDomainIdList.get(i))) continue;
					long domainId = Long.parseLong(requestedDomainIdList.get(i).toString());
					long fullBackupId = fullBackupIds.getLong(i);
					ADBackupArchive adBackupArchive = new ADBackupArchive(domainId);
					int errorCode = adBackupArchive.archiveRestore(loginName,fullBackupId);
					// Each result key is ad_archive_domainId_fullBackupId mapped to the error code
					// from archiveRestore, e.g. ad_archive_7_12.
					restoreResults.put("ad_archive_"+domainId+"_"+fullBackupId, errorCode);
				}
				response.getWriter().print(restoreResults);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/azureRestoreArchive")) {
				JSONArray domainIds = (JSONArray) reqParams.get("domainIds");
				JSONArray fullBackupIds = (JSONArray) reqParams.get("fullbackupIds");
				JSONObject restoreResults = new JSONObject();
				// No delegation filter applies here; each pair is restored, and a fullbackupIds
				// array shorter than domainIds throws at getLong and ends the loop.
				for (int i =0 ; i<domainIds.length(); i++) {
					long domainId = domainIds.getLong(i);
					long fullBackupId = fullBackupIds.getLong(i);
					AzureBackupArchive azureBackupArchive = new AzureBackupArchive(domainId);
					int errorCode = azureBackupArchive.archiveRestore(loginName,fullBackupId);
					restoreResults.put("azure_archive_"+domainId+"_"+fullBackupId, errorCode);
				}
				response.getWriter().print(restoreResults);
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/adDeleteLiveBackup")) {

				//Delegation check
					
					JSONArray domainId = (JSONArray) reqParams.get("domainIds");
					ArrayList domainIdList = JSONArrayUtil.toArrayList(domainId);
					// Copy taken before filtering for the same index alignment as in
					// adRestoreArchive.
					ArrayList requestedDomainIdList = new ArrayList(domainIdList);
					JSONArray fullBackupId = (JSONArray) reqParams.get("fullbackupIds");
					JSONArray successFullResults = new JSONArray();
					JSONArray failedResults = new JSONArray();
					JSONArray underRetention = new JSONArray();
					
					boolean isAnyDomainDelegated = filterDelegatedDomain(domainIdList,loginId);
					
					if(isAnyDomainDelegated){
						for (int i =0 ; i<requestedDomainIdList.size(); i++) {
							if(!domainIdList.contains(requestedDomainIdList.get(i))) continue;
							Long archiveDomainID = Long.parseLong(requestedDomainIdList.get(i).toString());
							// Only a true return from deleteLiveBackup counts as success; each
							// outcome is also recorded through addArchiveAuditDetails with the
							// same archive name.
							if(BackupArchive.deleteLiveBackup(archiveDomainID, fullBackupId.getLong(i),ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal())){
								successFullResults.put("ad_archive_"+archiveDomainID+"_"+fullBackupId.getInt(i));
								JSONObject auditParams = new JSONObject();
								auditParams.put("rmp.archive.Archive_Name","ad_archive_"+archiveDomainID+"_"+fullBackupId.getInt(i));
								BackupArchive.addArchiveAuditDetails(loginName,false,  107,archiveDomainID,"Success",auditParams);
								
							} else {
								failedResults.put("ad_archive_"+archiveDomainID+"_"+fullBackupId.getInt(i));
								JSONObject auditParams = new JSONObject();
								auditParams.put("rmp.archive.Archive_Name","ad_archive_"+archiveDomainID+"_"+fullBackupId.getInt(i));
								BackupArchive.addArchiveAuditDetails(loginName,false,  107,archiveDomainID,"Failed",auditParams);
							}
						}
						// The three arrays are always sent, even when empty, so the client can
						// read every key.
						jObj.put("successFullResults", successFullResults);
						jObj.put("failedResults", failedResults);
						jObj.put("underRetention", underRetention);
						response.getWriter().print(jObj);
					} else {
						// With no delegated domain only a log line is written and the response
						// body is empty.
						BackupArchive.logger.severe("No Domain is delegated for adDeleteLiveBackup");
					}
			} else if((request.getRequestURI()).equals("/BackupArchiveServ/azureDeleteLiveBackup")) {
				JSONArray domainId = (JSONArray) reqParams.get("domainIds");
				JSONArray fullBackupId = (JSONArray) reqParams.get("fullbackupIds");
				JSONArray successFullResults = new JSONArray();
				JSONArray failedResults = new JSONArray();
				JSONArray underRetention = new JSONArray();
				// Unlike the AD branch, every requested tenant is processed; the audit call passes
				// true as its second argument where the AD branch passes false.
				for (int i =0 ; i<domainId.length(); i++) {
					if(BackupArchive.deleteLiveBackup(domainId.getLong(i), fullBackupId.getLong(i),ArchiveConstants.ArchiveModule.AzureAD.ordinal())){
						JSONObject auditParams = new JSONObject();
						auditParams.put("rmp.archive.Archive_Name","azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						BackupArchive.addArchiveAuditDetails(loginName,true,  107,domainId.getInt(i),"Success",auditParams);
						successFullResults.put("azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						
					} else {
						failedResults.put("azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						JSONObject auditParams = new JSONObject();
						auditParams.put("rmp.archive.Archive_Name","azure_archive_"+domainId.getInt(i)+"_"+fullBackupId.getInt(i));
						BackupArchive.addArchiveAuditDetails(loginName,true,  107,domainId.getInt(i),"Failed",auditParams);
					}
				}
				jObj.put("successFullResults", successFullResults);
				jObj.put("failedResults", failedResults);
				jObj.put("underRetention", underRetention);
				response.getWriter().print(jObj);
			}
        } catch (Exception ex) {
			ex.printStackTrace();
            LogWriter.esArchive.severe("Exception in BackupArchiveServ.doPost() " + ex);
        }
	}
	
	/**
	 * Removes, in place, each id whose string form the delegated list for loginId does not
	 * contain, and returns true only if at least one id remains. Callers rely on the mutation. Any
	 * exception returns false, which callers treat the same as no delegated domain.
	 */
	public boolean filterDelegatedDomain(ArrayList domainIdList, Long loginId){
		try{
		try{
			
			ArrayList delgatedDomainList = RMPDomainHandler.getDelegatedDomainID(loginId);
			Iterator itr = domainIdList.iterator();
			while(itr.hasNext()){
				String domainID = itr.next().toString();
				// Ids are compared by toString, so an entry is kept only when the delegated list
				// holds an equal String value.
				if(!delgatedDomainList.contains(domainID)){
					itr.remove();
				}
			}
			
			if((domainIdList == null) || (domainIdList.isEmpty())){
				return false;
			}
			else{
				return true;
			}
		}
		catch(Exception e){
			BackupArchive.logger.severe("Exception in  ADBackupArchive.adRestoreArchive Delegation check,  Exception : " + LogWriter.getStackTrace(e));
			return false;
		}
	}
	catch(Exception e){
		e.printStackTrace();
		return false;
	}
	}

}
