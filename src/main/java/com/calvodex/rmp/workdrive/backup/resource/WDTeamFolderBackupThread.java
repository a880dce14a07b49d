/*
 * Backs up every team folder of one team, whose id comes from the parent folder backup thread's
 * TEAM_ID property. runTask checks license headroom and retries files that failed earlier. It then
 * walks the team's folders in full, or replays the change feeds from stored change tokens, feeding
 * pages of resources to WDFirstFullBackup and WDIncrementalBackup objects. New change tokens
 * collect in teamFolderChangeTokens and are copied to the parent thread when the run ends, after
 * which the temporary files directory is removed. Success counts are forwarded to both the parent
 * thread and the collector.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.util.FileNameGenerator;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.backup.WDBackupWorkerThread;
import com.calvodex.rmp.workdrive.backup.WDFolderBackupThread;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDTeamFolderBackupThread extends WDBackupWorkerThread
{
	final WDBackupCollector backupCollector;
	final WDFolderBackupThread folderBackupThread;
	
	private final String teamId;
	/**
	 * Null until a backup path sets it. Maps the team id and each team folder id to the attributes
	 * of its change token, and is copied into the parent thread in runTask's finally block.
	 */
	private JSONObject teamFolderChangeTokens;
	
	final WDFailedFilesHandler failedFilesHandler;
	/**
	 * Temporary directory keyed by repository, backup, backup identifier and team. runTask deletes
	 * it whenever it ends, so names from fileNameGenerator are only usable during a run.
	 */
	final String filesDataBackupPathTemp;
	
	private final FileNameGenerator fileNameGenerator;
	
	public WDTeamFolderBackupThread(WDFolderBackupThread folderbackupThread)
	{
		backupCollector = folderbackupThread.getBackupCollector();
		folderBackupThread=folderbackupThread;

		// The collector and parent thread are assigned first because the team id and the temp path
		// are read through them.
		teamId = folderBackupThread.getFolderProperties().getString("TEAM_ID");
		
		failedFilesHandler = new WDFailedFilesHandler(this);
		filesDataBackupPathTemp = WDFolderBackupThread.getFilesDataBackupPathTemp(backupCollector.getRepositoryId(), backupCollector.getBackupId(), backupCollector.getBackupIdentifier(), teamId);
		fileNameGenerator = new FileNameGenerator(filesDataBackupPathTemp);
		
		doNotSetUserInterruptionErrorMessage();
	}

	@Override
	public void runTask()
	{
		try
		{
			WDUtil.getLogger().logMessage("info",this+" started");
			
			int licensedCount = LicenseUtil.licenseSubscriptionCount(Environment.workdrive);
			int usedCount = LicenseUtil.getLicenseAppliedCount(Environment.workdrive);
			
			// Example: with 10 licensed and 12 applied, availableCount is -2 and the message
			// reports 2 over the limit. An unlimited license (-1) leaves availableCount at 0,
			// which passes.
			int availableCount = 0;
			// -1 stands for an unlimited license
			if(licensedCount != -1)
			{
				availableCount = licensedCount - usedCount;
			}
			if (availableCount < 0)
			{
				JsMessage resourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
				throw new Exception(GeneralUtil.getI18NValueWithParams(resourceBundle.getString("rmp.workdrive.backup.settings.team_folders.license_limit_exceeded_msg"), String.valueOf(availableCount*-1)));
			}
			
			// Earlier failures are retried before any new listing, sharing the same failure
			// counter that the finally block reports.
			failedFilesHandler.retryPreviousFailedFiles();
			
			// A team with no stored token, or an empty one, gets a full backup. An empty object is
			// what getChangeToken returns when it cannot read a token.
			if(folderBackupThread.getPrevChangeTokens().has(teamId))
			{
				if(folderBackupThread.getPrevChangeTokens().getJSONObject(teamId).isEmpty())
				{
					doFirstFullBackup();	
				}
				else
				{
					doIncrementalBackup(folderBackupThread.getPrevChangeTokens().getJSONObject(teamId));
				}
			}
			else
			{
				doFirstFullBackup();
			}
			
			failedFilesHandler.finish();
		}
		catch (Exception ex)
		{
			terminate(ex.getMessage());
		}
		finally
		{
			// The finally block runs even after terminate, so partial failures, tokens and temp
			// cleanup are still handled.
			if(failedFilesHandler.failedFilesCount>0)
			{
				WDUtil.getLogger().logMessage("info",this+" - failed to download "+failedFilesHandler.failedFilesCount+" files");
				updateStatus(2, "rmp.gsuite.backup.failed_to_download_some_files");
			}
			// Copies each entry into the parent one key at a time, so tokens for keys not produced
			// in this run stay as the parent already had them.
			if(teamFolderChangeTokens != null && !teamFolderChangeTokens.isEmpty())
			{
				Set<String> keySet = teamFolderChangeTokens.keySet();
				Iterator<String> keys = keySet.iterator();
				
				while (keys.hasNext())
				{
					String key = keys.next();
					folderBackupThread.setChangeTokens(key, (JSONObject) teamFolderChangeTokens.get(key));
				}
			}
			FileUtil.deleteDir(new File(filesDataBackupPathTemp));
		}
	}
	
	private void doFirstFullBackup()
	{
		// Filled as team folders are listed, so the finally block can keep their tokens even if
		// the walk fails midway.
		JSONObject childChangeTokens = new JSONObject();
		boolean tokensUpdated = false;
		try
		{
			if (isForceTerminated())
			{
				return;
			}
			WDUtil.getLogger().logAPICall(toString());
			// The team token is read before listing, so changes made while the walk runs fall
			// after it and show up in the next incremental run.
			JSONObject changeToken = getChangeToken(teamId);

			String url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/teams/" + teamId + "/teamfolders";

			WDFirstFullBackup backupObject = new WDFirstFullBackup(this);

			Map<String, String> query = new HashMap<>();
			int offset = 0;
			WDUtil.getLogger().logMessage("info", "Getting Team folders list for team:" + teamId);
			while (true)
			{
				// Offset paging in steps of 50. With 120 team folders, the requests use offsets 0,
				// 50 and 100, and the third page returns 20 items, which ends the loop. With
				// exactly 100, a third request returns 0 items and then stops.
				query.put("page[offset]", Integer.toString(offset));
				query.put("page[limit]", Integer.toString(50));

				JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, query, null);
				// A reply without data only logs and leaves the loop. finish is still called on
				// what was gathered.
				if (!response.has("data"))
				{
					WDUtil.getLogger().logSevere("Error :" + response);
					break;
				}
				JSONArray data = response.getJSONArray("data");
				ArrayList<WDResourceProperties> files = new ArrayList<>();

				for (int i = 0; i < data.length(); i++)
				{

					JSONObject resourceDetails = data.getJSONObject(i);
					JSONObject attributes = resourceDetails.getJSONObject("attributes");
					String resourceId = resourceDetails.getString("id");
					int childFolderCount = attributes.getJSONObject("storage_info").getInt("folders_count");
					int childFileCount = attributes.getJSONObject("storage_info").getInt("files_count");
					// status 41 marks a team folder that is skipped
					if (attributes.getLong("status") != 41L)
					{
						// Skipped folders get no change token, so backupSubFolders never replays
						// them.
						WDResourceProperties properties = new WDResourceProperties(resourceDetails);
						// The child's token is taken before its contents are walked, for the same
						// reason as the team token.
						JSONObject childChangeToken = getChangeToken(resourceId);
						if (childFolderCount > 0 || childFileCount > 0)
						{
							addFoldersAndFiles(backupObject, true, resourceId);
						}

						// The team folder itself is recorded as a folder entry.
						properties.setResourceType(true);
						files.add(properties);

						childChangeTokens.put(resourceId, childChangeToken);
					}
				}

				backupObject.addFilesToBeBackedUp(files);
				if (data.length() < 50)
				{
					break;
				}
				offset += 50;
			}

			backupObject.finish();
			
			// Tokens are committed only when the run was not force terminated. The team token is
			// added last.
			if(!isForceTerminated())
			{
				teamFolderChangeTokens = new JSONObject(childChangeTokens.toString());
				teamFolderChangeTokens.put(teamId, changeToken);
				tokensUpdated = true;
			}
		}
		catch (Exception ex)
		{
			terminate(ex);
		}
		finally
		{
			// If nothing was committed, only the child tokens are kept, without the team key. On
			// the next run the team id is then missing, and runTask chooses a full backup again.
			if(!tokensUpdated && !childChangeTokens.isEmpty())
			{
				teamFolderChangeTokens = new JSONObject(childChangeTokens.toString());
			}
		}
	}

	private void doIncrementalBackup(JSONObject changeToken)
	{
		try
		{
			if (isForceTerminated())
			{
				return;
			}
			WDUtil.getLogger().logAPICall(toString());
			// The new team token is read before the old feed is replayed.
			JSONObject newChangeToken = getChangeToken(teamId);

			String url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/changes";

			WDIncrementalBackup backupObject = new WDIncrementalBackup(this);

			WDFirstFullBackup fullBackup = new WDFirstFullBackup(this);

			// Uses the part of the stored token between the first and second '='. For example,
			// "a=b" gives "b".
			String startPageToken = changeToken.getString("token").split("=")[1];

			Map<String, String> query = new HashMap<>();

			JSONObject newTeamFolderTokens = new JSONObject();
			boolean hasNextPage = false;

			do
			{
				query.put("page[next]", startPageToken);
				JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null, backupCollector);

				if (!response.has("data"))
				{
					WDUtil.getLogger().logSevere("Error :" + response);
					break;
				}
				JSONArray data = response.getJSONArray("data");
				// The whole page is handed to the incremental backup. Entries whose action
				// category matches WDConstants.Action.getAction(2) also get a fresh token and a
				// full walk through fullBackup.
				backupObject.addFilesToBeBackedUp(data);
				for (int i = 0; i < data.length(); i++)
				{

					JSONObject changeResourceDetails = data.getJSONObject(i);
					String resourceId = changeResourceDetails.getString("id");
					JSONObject changeAttributes = changeResourceDetails.getJSONObject("attributes");
					if (changeAttributes.getString("action_category").equalsIgnoreCase(WDConstants.Action.getAction(2)))
					{
						newTeamFolderTokens.put(resourceId, getChangeToken(resourceId));
						addFoldersAndFiles(fullBackup, true, resourceId);
					}
				}
				// Without links there is no cursor to follow, so paging stops.
				if (!response.has("links"))
				{
					WDUtil.getLogger().logSevere("Error in getting links");
					break;
				}

				JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
				hasNextPage = cursor.getBoolean("has_next");
				if(hasNextPage) {
					startPageToken = cursor.getString("next").split("=")[1];
				}
			}while(hasNextPage);
			
			fullBackup.finish();
			
			// Replays the stored feed of every previously known team folder into the same
			// incremental backup object.
			JSONObject childChangeTokens = backupSubFolders(folderBackupThread.getPrevChangeTokens(), backupObject);

			backupObject.finish();
			
			if(!isForceTerminated())
			{
				// Merge order matters: child tokens first, then the team token, then tokens of
				// team folders found in this feed. These overwrite any equal keys. If an exception
				// reaches the catch block, this is skipped and the parent keeps its old tokens.
				teamFolderChangeTokens = new JSONObject(childChangeTokens.toString());
				
				teamFolderChangeTokens.put(teamId, newChangeToken);
				Iterator iterator = newTeamFolderTokens.keys();
				while(iterator.hasNext()) {
					String key = iterator.next().toString();
					teamFolderChangeTokens.put(key, newTeamFolderTokens.get(key));
				}
			}
		}
		catch (Exception ex)
		{
			terminate(ex);
		}
	}

	/**
	 * For each stored key other than the team id (compared case-insensitively), records a fresh
	 * token and replays the old token's change feed into backupObject. An empty stored token only
	 * records the fresh one. After an exception, whatever tokens were gathered are still returned.
	 */
	private JSONObject backupSubFolders(JSONObject changeTokens, WDIncrementalBackup backupObject)
	{

		JSONObject childChangeTokens = new JSONObject();
		try
		{
			String url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/changes";

			Set<String> keySet = changeTokens.keySet();
			Iterator<String> keys = keySet.iterator();

			while (keys.hasNext())
			{
				String key = keys.next();
				if (!key.equalsIgnoreCase(teamId))
				{
					childChangeTokens.put(key, getChangeToken(key));
					JSONObject changeToken = (JSONObject) changeTokens.get(key);
					if (!changeToken.isEmpty())
					{
						String startPageToken = changeToken.getString("token").split("=")[1];
						Map<String, String> query = new HashMap<>();
						boolean hasNextPage = false;
						// Ends when the cursor reports no next page, or when data or links are
						// missing from a reply.
						while(true)
						{
							query.put("page[next]", startPageToken);
							JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null, backupCollector);

							if (!response.has("data"))
							{
								WDUtil.getLogger().logSevere("Error :" + response);
								break;
							}
							backupObject.addFilesToBeBackedUp(response.getJSONArray("data"));
							if (!response.has("links"))
							{
								WDUtil.getLogger().logSevere("Error in getting links");
								break;
							}

							JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
							hasNextPage = cursor.getBoolean("has_next");
							if(hasNextPage) {
								startPageToken = cursor.getString("next").split("=")[1];
							}
							if(!hasNextPage) {
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			terminate(ex);
		}

		return childChangeTokens;
	}

	/**
	 * Depth-first walk. Each entry with child folders or files is walked before it joins its
	 * page's list, so deeper resources reach backupObject before their parent's page does.
	 * isTeamFolder picks the team folder listing URL for the first level and the plain folder URL
	 * below it.
	 */
	private void addFoldersAndFiles(WDFirstFullBackup backupObject, boolean isTeamFolder, String parentFolderId)
	{
		try
		{
			if (isForceTerminated())
			{
				return;
			}
			WDUtil.getLogger().logAPICall(toString() + " for resourceId : " + parentFolderId);

			String url;

			if (isTeamFolder)
			{
				url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/teamfolders/" + parentFolderId + "/files";
			}
			else
			{
				url = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/files/" + parentFolderId + "/files";
			}

			Map<String, String> query = new HashMap<>();
			boolean hasNextPage=false;
			// Cursor paging starts from "0", and later values come from the "next" link after its
			// first '='.
			String startPageToken="0";
			do
			{
				query.put("page[next]", startPageToken);
				JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null);

				if (!response.has("data"))
				{
					WDUtil.getLogger().logSevere("Error :" + response);
					break;
				}
				JSONArray data = response.getJSONArray("data");
				ArrayList<WDResourceProperties> files = new ArrayList<>();
				for (int i = 0; i < data.length(); i++)
				{

					JSONObject resourceDetails = data.getJSONObject(i);
					JSONObject attributes = resourceDetails.getJSONObject("attributes");
					String resourceId = resourceDetails.getString("id");
					int childFolderCount = attributes.getJSONObject("storage_info").getInt("folders_count");
					int childFileCount = attributes.getJSONObject("storage_info").getInt("files_count");
					WDResourceProperties properties = new WDResourceProperties(resourceDetails);

					if (childFolderCount > 0 || childFileCount > 0)
					{
						addFoldersAndFiles(backupObject, false, resourceId);
					}
					if (attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.folder.name()))
					{
						properties.setResourceType(true);
						files.add(properties);
					}
					else
					{
						// Files for which retentionCheck returns true are left out entirely, and
						// no version lookup is made for them.
						if(!retentionCheck(attributes.getLong("modified_time_in_millisecond"))) {
							// Defaults to 1 when the versions reply has no data or an empty list.
							// Otherwise the first listed entry's version_number is used.
							double versionNumber = 1;
							String versionUrl = folderBackupThread.getDataCenter().getBaseUrl() + "api/v1/files/" + resourceId + "/versions";
							JSONObject versionResponse = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), versionUrl, "GET", null, null, null, null);
							if (versionResponse.has("data"))
							{
								JSONArray versionData = versionResponse.getJSONArray("data");
								if (!versionData.isEmpty())
								{
									versionNumber = versionData.getJSONObject(0).getJSONObject("attributes").getDouble("version_number");
								}
							}
							properties.setResourceType(false);
							properties.setVersion(versionNumber);
							files.add(properties);
						}

					}
				}

				backupObject.addFilesToBeBackedUp(files);
				if (!response.has("links"))
				{
					WDUtil.getLogger().logSevere("Error in getting links");
					break;
				}

				JSONObject cursor = response.getJSONObject("links").getJSONObject("cursor");
				hasNextPage = cursor.getBoolean("has_next");
				if(hasNextPage) {
					startPageToken = cursor.getString("next").split("=")[1];
				}
			}while(hasNextPage);
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
			terminate(e);
		}
	}

	/**
	 * Asks for the latest token of one folder or team and returns the attributes object of the
	 * data. On a missing data field or an error it returns an empty object, which callers treat as
	 * having no token.
	 */
	private JSONObject getChangeToken(String folderId)
	{
		try
		{

			String url = new StringBuilder().append(folderBackupThread.getDataCenter().getBaseUrl()).append("api/v1/changes").append("/").append(folderId).toString();

			Map<String, String> query = new HashMap<>();
			query.put("page[token]", "latest");

			JSONObject response = WDRestAPIHandler.processRequest(folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter(), url, "GET", null, null, query, null, backupCollector);

			if (response.has("data"))
			{
				JSONObject data = response.getJSONObject("data");
				return data.getJSONObject("attributes");
			}
		}
		catch (Exception e)
		{
			terminate(e);
		}
		return new JSONObject();
	}

	/**
	 * Returns the data object of the resource, or null when the reply lacks data or the call
	 * throws.
	 */
	private JSONObject getResourceData(String resourceId)
	{
		try
		{
			JSONObject response = WDRestAPIUtil.getResourceData(resourceId, folderBackupThread.getAccount().getAccountId(), folderBackupThread.getDataCenter());
			if (!response.has("data"))
			{
				return null;
			}
			return response.getJSONObject("data");

		}
		catch (Exception e)
		{
			terminate(e);
		}
		return null;
	}

	public String getTeamId()
	{
		return teamId;
	}

	public JSONObject getTeamFolderChangeTokens()
	{
		return teamFolderChangeTokens;
	}

	/**
	 * Each success count is reported to both the parent folder thread and the backup collector.
	 */
	public void setSuccessfulFoldersCount(long count)
	{
		folderBackupThread.setFolderCount(count);
		backupCollector.setFolderCount(count);
	}

	public void setSuccessfulFilesCount(long count)
	{
		folderBackupThread.setFilesCount(count);
		backupCollector.setFilesCount(count);
	}

	public void setSuccessfulFilesSize(long size)
	{
		folderBackupThread.setFilesSize(size);
		backupCollector.setFilesSize(size);
	}

	public FileNameGenerator getFileNameGenerator()
	{
		return fileNameGenerator;
	}
	
	/**
	 * Converts epoch milliseconds to a Date for the collector. A true result makes
	 * addFoldersAndFiles skip the file.
	 */
	boolean retentionCheck(Long modifiedTime) {
		return backupCollector.retentionCheck(new Date(modifiedTime));
	}
}
