/*
 * Manages orchestration profiles stored in APFOrchestrationProfile and its two mapping tables, one
 * for per-app actions and one for notification templates. Listing, loading, saving, enabling and
 * deleting each run their own queries through CommonUtil.getPersistence() and return status JSON
 * built from APFOrchestrationStatusCodeConstants with the caller's resource bundle. Loading a
 * profile chains getEntityActionDetails, getAppInstanceAndTemplateList and
 * getProfileVsActionDetails to build the selectable app configs and then mark the saved choices.
 * Saving validates the input, stores the criteria through the criteria service, rebuilds every
 * mapping row and writes all of it with one persistence update. Template data for actions is kept
 * in separate storage keyed by container id, so saving and deleting also remove stored entries the
 * profile no longer references.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.orchestration.APFOrchestrationConstants.APFOrchestrationStatusCodeConstants;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.templates.APFTemplateAppConfigDetails;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.calvodex.wsmfw.apf.templates.datamanager.StorageType;
import com.calvodex.wsmfw.apf.templates.datamanager.TemplateClientDataManager;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.ObjectIdCollectionDO;
import com.calvodex.wsmfw.apf.templates.datamanager.utils.DataHandlerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no instance state, so calls need no setup and can be made in any
 * order; the logger below is the only field.
 */
public class APFOrchestrationProfileHandler
{
	/**
	 * Looked up by name, so every class that asks for the logger named APFLogger writes to the
	 * same logger and its handlers.
	 */
	private static final Logger LOGGER = Logger.getLogger("APFLogger");
	
	/**
	 * 
	 * Method to return list of orchestration profiles
	 * @param searchData Data to be filtered
	 * @param sortData Column to be sorted
	 * @param startIndex Start index of the list
	 * @param range Fetch range
	 * @return {@link JSONObject}- list of profiles
	 */ 
	public static JSONObject getProfileList(JSONArray searchData, JSONObject sortData, int startIndex, int range) 
	{
		JSONObject responseObject = new JSONObject();
		JSONArray profileList 	  = new JSONArray();
		// Assigned by the count query or set to zero in the catch block, so it always has a value
		// before the response is built.
		int count;
		try 
		{
			SelectQuery profileQuery = new SelectQueryImpl(Table.getTable("APFOrchestrationProfile"));
			JSONObject searchObject;
			// Only these columns are fetched; CRITERIA_ID feeds the validity check and the two
			// LAST_MODIFIED_BY columns feed the display-name refresh further down.
			List<Column> colList = new ArrayList<Column>();
			colList.add(Column.getColumn("APFOrchestrationProfile", "PROFILE_ID"));
			colList.add(Column.getColumn("APFOrchestrationProfile", "PROFILE_NAME"));
			colList.add(Column.getColumn("APFOrchestrationProfile", "DESCRIPTION"));
			colList.add(Column.getColumn("APFOrchestrationProfile", "LAST_MODIFIED_BY_ID"));
			colList.add(Column.getColumn("APFOrchestrationProfile", "LAST_MODIFIED_BY_NAME"));
			colList.add(Column.getColumn("APFOrchestrationProfile", "LAST_MODIFIED_TIME"));
			colList.add(Column.getColumn("APFOrchestrationProfile", "IS_PROFILE_ENABLED"));
			colList.add(Column.getColumn("APFOrchestrationProfile", "CRITERIA_ID"));
			profileQuery.addSelectColumns(colList); 
			
			// Stays null until a search entry with a non-empty ID and VALUE is seen; each further
			// usable entry is ANDed on. For example, entries for PROFILE_NAME and DESCRIPTION
			// match only profiles satisfying both.
			Criteria searchCriteria = null;
			if(searchData.length() > 0)
			{
				for(int i =0; i< searchData.length(); i++) 
				{
					searchObject =  searchData.getJSONObject(i);
					String searchColumnName = searchObject.get("ID").toString();
					// Entries with an empty column id or an empty value are skipped rather than
					// matching everything; if all are skipped, setCriteria receives null and every
					// profile is listed.
					if(!searchColumnName.isEmpty() && !searchObject.get("VALUE").toString().isEmpty())
					{
						 // The ID field is used directly as a column name of
						 // APFOrchestrationProfile, and the value is matched with CONTAINS after
						 // passing through StringUtil.formatCriteriaValue.
						 Criteria profileCriteria = new Criteria(Column.getColumn("APFOrchestrationProfile", searchColumnName), StringUtil.formatCriteriaValue(searchObject.optString("VALUE", "").toString(), 12).toString(), QueryConstants.CONTAINS, false);
						 searchCriteria = searchCriteria == null ? profileCriteria  : searchCriteria.and(profileCriteria);
					}
				}
				profileQuery.setCriteria(searchCriteria);
			}
			// Counted before the range is applied, so count is the total number of matching
			// profiles, not the page size: with 37 matches and range 10 the response holds at most
			// 10 rows and count 37.
			count = DBUtil.getUnmodifiedQueryCount(profileQuery);
			
			// startIndex and range select the page; the sort added next decides which rows fall
			// into that page.
			profileQuery.setRange(new Range(startIndex,range));
			// sortData.ID names the sort column and IS_ASC goes through Boolean.parseBoolean, so
			// any text other than true in any case sorts descending; an empty sortData falls back
			// to PROFILE_NAME ascending.
			if(sortData.length() > 0) 
			{
				profileQuery.addSortColumn(new SortColumn(Column.getColumn("APFOrchestrationProfile", sortData.getString("ID")), Boolean.parseBoolean(sortData.get("IS_ASC").toString())));
			}
			else
			{
				profileQuery.addSortColumn(new SortColumn(Column.getColumn("APFOrchestrationProfile", "PROFILE_NAME"),true));
			}
			// The rows of this DataObject are edited in place inside the loop and then written
			// back with a single update.
			DataObject profileListDO = CommonUtil.getPersistence().get(profileQuery);
			if(!profileListDO.isEmpty()) 
			{
				Iterator<Row> profileRows = profileListDO.getRows("APFOrchestrationProfile");
				while(profileRows.hasNext()) 
				{
					Row profileRow = profileRows.next();
					JSONObject profileObject = new JSONObject();
					profileObject.put("PROFILE_ID",profileRow.get("PROFILE_ID"));
					profileObject.put("PROFILE_NAME",profileRow.get("PROFILE_NAME"));
					profileObject.put("DESCRIPTION",profileRow.get("DESCRIPTION"));
					// The stored epoch milliseconds are converted for display by
					// PersonalizeUtil.convertDateToTimeZone.
					profileObject.put("LAST_MODIFIED_TIME", PersonalizeUtil.convertDateToTimeZone((Long)profileRow.get("LAST_MODIFIED_TIME")));
					Long aaaUserId = (Long) profileRow.get("LAST_MODIFIED_BY_ID");					
					// Looked up once per profile row, so a page of n profiles issues n extra user
					// queries.
					DataObject aaaUserDO = CommonUtil.getPersistence().get("AaaUser",new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserId, QueryConstants.EQUAL));
					String aaaUserDisplayName = "";
					// When the user row still exists, its current DISPLAY_NAME is shown and copied
					// into the profile row if it differs, so a renamed user is corrected in
					// storage on the next listing.
					if(aaaUserId != null && !aaaUserDO.isEmpty()) 
					{
						Row aaaUserRow = aaaUserDO.getFirstRow("AaaUser");
						aaaUserDisplayName = aaaUserRow.get("DISPLAY_NAME").toString();
						if(!aaaUserDisplayName.equals(profileRow.get("LAST_MODIFIED_BY_NAME").toString())) 
						{
							profileRow.set("LAST_MODIFIED_BY_NAME", aaaUserDisplayName);
						}
					}
					else
					{
						// When the user is gone, the user reference is cleared and the name
						// recorded at save time is shown instead.
						profileRow.set("LAST_MODIFIED_BY_ID", null);
						aaaUserDisplayName = profileRow.get("LAST_MODIFIED_BY_NAME").toString();
					}
					profileObject.put("LAST_MODIFIED_BY_NAME", aaaUserDisplayName);
					profileObject.put("isProfileEnabled",profileRow.get("IS_PROFILE_ENABLED"));
					// The criteria service reports whether the saved criteria is still valid, so
					// the list can flag profiles whose criteria it rejects.
					profileObject.put("isValidCriteria", APFOrchestrationUtil.getCriteriaService().isValidCriteria(profileRow.getLong("CRITERIA_ID")));
					profileList.put(profileObject);
					// Marks the row as changed so the update after the loop stores any name or
					// user-id change made above.
					profileListDO.updateRow(profileRow);
				}
				// Runs for every non-empty page, even when no row was modified.
				CommonUtil.getPersistence().update(profileListDO);
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while getting the list of profiles :: "+e.getMessage(),e);
			// Any failure, including one in the write-back, discards the partial results so the
			// caller gets an empty list with count 0.
			profileList = new JSONArray();
			count=0;
		}
		responseObject.put("profileList", profileList);
		responseObject.put("count", count);
		return responseObject;
	}
	
	/**
	 * Method to get the profile details if profileId is passed . 
	 * If profileId is not passed then returns an empty profile object for creating a new profile
	 * @param profileId
	 * @param rb {@link ADSResourceBundle} to get language specific response
	 * @return {@link JSONObject} - Orchestration profile
	 */
	public static JSONObject getProfile(Long profileId, ADSResourceBundle rb) 
	{
		// Also returned from the catch block, so a failure part way through yields whatever keys
		// were already put, possibly none.
		JSONObject profileObject = new JSONObject();
		try 
		{
			APFOrchestrationProfile orchestrationProfile = new APFOrchestrationProfile();
			JSONArray notificationList = new JSONArray(); 

			// A null or zero id means a new profile, for which the default-constructed
			// APFOrchestrationProfile and an empty notification list are used.
			if(profileId != null && !profileId.equals(0L))
			{
				LOGGER.log(Level.INFO, "APFOrchestration :: Editing the orchestration profile with profileId: " + profileId);							
				SelectQuery profileQuery = new SelectQueryImpl(Table.getTable("APFOrchestrationProfile"));
				// Left joins keep the profile row even when it has no notification mappings; the
				// second join brings in each mapped template's name and default flag.
				profileQuery.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsNotification", new String[] { "PROFILE_ID" },new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
				profileQuery.addJoin(new Join("APFOrchestrationProfileVsNotification", "ADSNotificationTemplates", new String[] { "NOTIFICATION_TEMPLATE_ID" },new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "PROFILE_ID"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "PROFILE_NAME"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "DESCRIPTION"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "CRITERIA_ID"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "ACTION_ID"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "IS_ACTION_ENABLED"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "IS_NOTIFICATION_ENABLED"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfile", "ACTION_TO_BE_PERFORMED"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfileVsNotification", "PROFILE_ID"));
				profileQuery.addSelectColumn(Column.getColumn("APFOrchestrationProfileVsNotification", "NOTIFICATION_TEMPLATE_ID"));
				profileQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
				profileQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"));
				profileQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"));
				profileQuery.setCriteria(new Criteria(Column.getColumn("APFOrchestrationProfile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
				DataObject profileDO = CommonUtil.getPersistence().get(profileQuery);
				// No row means the id does not exist, and the status object is returned in place
				// of profile details.
				if(profileDO.isEmpty()) 
				{
					return APFOrchestrationStatusCodeConstants.INVALID_PROFILE_ID.getStatusResponseObject(rb);
				}
                Row profileRow = profileDO.getFirstRow("APFOrchestrationProfile");
				String actionToBePerformed = null;
				// ACTION_TO_BE_PERFORMED can be null because saveProfile writes it only when
				// actions are enabled, so it is read only when present.
				if(profileRow.get("ACTION_TO_BE_PERFORMED") != null) 
				{
					actionToBePerformed = profileRow.get("ACTION_TO_BE_PERFORMED").toString(); 
				}
				// Boolean columns go through toString and Boolean.valueOf, so any stored value
				// whose text is not true reads as false.
				orchestrationProfile = new APFOrchestrationProfile(profileId, profileRow.get("PROFILE_NAME").toString(), profileRow.get("DESCRIPTION").toString(), (Long)profileRow.get("CRITERIA_ID"), profileRow.get("ACTION_ID").toString(), actionToBePerformed, Boolean.valueOf(profileRow.get("IS_ACTION_ENABLED").toString()), Boolean.valueOf(profileRow.get("IS_NOTIFICATION_ENABLED").toString())); 
				Iterator<Row> notificationRows = profileDO.getRows("ADSNotificationTemplates");
				while(notificationRows.hasNext())
				{
					JSONObject notificationTemplateObject = new JSONObject();
					Row notificationRow = notificationRows.next();
					// Default templates hold a resource-bundle key as their name, which is
					// localized through rb; non-default templates keep the stored name as is.
					if((Boolean)notificationRow.get("IS_DEFAULT"))
					{
						notificationTemplateObject.put("TEMPLATE_NAME",rb.getString(notificationRow.get("TEMPLATE_NAME").toString()));
					}
					else
					{
						notificationTemplateObject.put("TEMPLATE_NAME",notificationRow.get("TEMPLATE_NAME").toString());						
					}
					notificationTemplateObject.put("TEMPLATE_ID",notificationRow.get("NOTIFICATION_TEMPLATE_ID").toString());
					notificationList.put(notificationTemplateObject);
				}
			}
			else
			{
				LOGGER.log(Level.INFO, "APFOrchestration :: Creating new orchestration profile");
			}

			// Falls back to ORCH_USER_CREATION when no action is stored, as for a new profile, so
			// the action list always has an action type to build from.
			String action = orchestrationProfile.getActionToBePerformed() == null ? "ORCH_USER_CREATION" : orchestrationProfile.getActionToBePerformed();
			profileObject.put("profileDetails", orchestrationProfile.toJSON());
			Long criteriaId = orchestrationProfile.getCriteriaId();	
			Set<Long> appIdList = APFApplicationUtil.getConfiguredAppIds(null);
			// The criteria details are limited to applications from getConfiguredAppIds, expressed
			// as an IN criteria on APFApplications.APP_ID.
			Criteria configuredAppsCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appIdList.toArray(), QueryConstants.IN);		
			profileObject.put("criteriaObject",APFOrchestrationUtil.getCriteriaService().getCriteriaDetails(criteriaId, orchestrationProfile.getCriteriaProfileName(), configuredAppsCriteria));
			// getActionList lists every selectable app config for the action type and, for a saved
			// profile, marks the stored selections.
			profileObject.put("actionList", getActionList(profileId, action));
			profileObject.put("notificationList", notificationList);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while getting the profile details of :: "+profileId+" "+e.getMessage(),e);
		}
		return profileObject;
		}

	
	/**Method to save a profile
	 * 
	 * @param profileDetails Orchestration profile details
	 * @param savedCriteriaObject Criteria details
	 * @param actionList Action details
	 * @param notificationList Notification details
	 * @param rb {@link ADSResourceBundle} to get language specific response
	 * @return {@link JSONObject} - Response object
	 * @throws Exception
	 */
	public static JSONObject saveProfile(JSONObject profileDetails, JSONObject savedCriteriaObject, JSONArray actionList, JSONArray notificationList, ADSResourceBundle rb) throws Exception
	{
		// Holds the status to return when a validation failure is raised as an exception inside
		// the try block.
		JSONObject validation = new JSONObject();
		APFOrchestrationProfile orchestrationProfile = new APFOrchestrationProfile();
		Persistence persistence = CommonUtil.getPersistence();
		// Set once the criteria is saved; the catch block uses it to delete that criteria when a
		// later step fails.
		Long criteriaId = null;
		// Container ids referenced by the profile's action rows before this save, compared at the
		// end with the new ones to remove stored template data that is no longer referenced.
		ArrayList<Long> oldContainerIds = new ArrayList<>();
		try 
		{
			DataObject profileDO = null;
			// profileId is mandatory; 0 means create and any other value means update.
			if(!profileDetails.has("profileId")) 
			{
				return APFOrchestrationStatusCodeConstants.INVALID_PROFILE_ID.getStatusResponseObject(rb);
			}
			Long profileId = Long.parseLong(profileDetails.get("profileId").toString());
			// Returns either a failure status without isValid or an object whose isValid is the
			// string true, which JSONObject.getBoolean accepts as true.
			validation = validateProfileDetails(profileDetails, actionList, notificationList, rb);
			if(!validation.has("isValid") || !validation.getBoolean("isValid"))
			{
				return validation;
			}
			String profileName = profileDetails.get("profileName").toString().trim();
			// getProfileId returns 0 when no profile has this exact trimmed name. A match on
			// another id blocks the save: saving profile 5 with a name held by profile 7 returns
			// PROFILE_NAME_ALREADY_EXISTS, while profile 5 keeping its own name passes.
			Long existingProfileId = getProfileId(profileName);
			if(existingProfileId != 0L && !existingProfileId.equals(profileId)) 
			{
				return APFOrchestrationStatusCodeConstants.PROFILE_NAME_ALREADY_EXISTS.getStatusResponseObject(rb);
			}
			boolean isUpdate;
			Row profileRow;
			
			if(!profileId.equals(0L)) 
			{
				isUpdate = true;
				SelectQuery profileQuery = new SelectQueryImpl(Table.getTable("APFOrchestrationProfile"));
				// Both mapping tables are joined so their existing rows load into profileDO, where
				// they are read and deleted before the new ones are added.
				profileQuery.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsAction", new String[] { "PROFILE_ID" },new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
				profileQuery.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsNotification", new String[] { "PROFILE_ID" },new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
				profileQuery.setCriteria(new Criteria(Column.getColumn("APFOrchestrationProfile", "PROFILE_ID"),profileId, QueryConstants.EQUAL));
				profileQuery.addSelectColumn(Column.getColumn(null, "*"));
				profileDO = persistence.get(profileQuery);
				// An update for an id that no longer exists fails instead of creating a new
				// profile.
				if(profileDO.isEmpty()) 
				{
					LOGGER.log(Level.SEVERE, "APFOrchestration :: Unable to get the profile row object to be updated from DB for profileId: "+profileId);
					return APFOrchestrationStatusCodeConstants.SAVE_PROFILE_FAILURE.getStatusResponseObject(rb);
				}
				profileRow = profileDO.getFirstRow("APFOrchestrationProfile");
			}
			else
			{
				isUpdate = false;
				profileRow = new Row("APFOrchestrationProfile");
			}
			// Name, description and action id are overwritten from the request for both create and
			// update.
			profileRow.set("PROFILE_NAME", profileDetails.get("profileName").toString().trim());
			profileRow.set("DESCRIPTION", profileDetails.get("description").toString().trim());
			profileRow.set("ACTION_ID", profileDetails.get("actionId").toString().trim());
			String actionToBePerformed = profileDetails.get("actionToBePerformed").toString().trim();
			// Written only when actions are enabled; on an update with actions disabled, the
			// previously stored value stays in the row.
			if(Boolean.parseBoolean(profileDetails.get("isActionEnabled").toString())) 
			{
				profileRow.set("ACTION_TO_BE_PERFORMED", actionToBePerformed); 
			}
			// The criteria is saved against the apps configured with the IMPORT_SYNC capability.
			Set<Long> appIdList = APFApplicationUtil.getConfiguredAppIds(null, ApplicationConstants.APFCapability.IMPORT_SYNC);
			Criteria configuredAppsCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appIdList.toArray(), QueryConstants.IN);		
 			// The criteria is stored before the profile row is written and its id is put on the
 			// row; from here on any failure reaches deleteCriteria in the catch block.
 			criteriaId = APFOrchestrationUtil.getCriteriaService().saveCriteria(orchestrationProfile.getCriteriaProfileName(), null, null, configuredAppsCriteria, savedCriteriaObject, new JSONObject(), true);
			profileRow.set("CRITERIA_ID", criteriaId);
			profileRow.set("IS_ACTION_ENABLED", Boolean.valueOf(profileDetails.get("isActionEnabled").toString().trim()));
			profileRow.set("IS_NOTIFICATION_ENABLED", Boolean.valueOf(profileDetails.get("isNotificationEnabled").toString().trim()));											
			// Audit fields use the current user from ADSSaSThreadLocal; if that user has no
			// AaaUser row, the name is recorded as a hyphen.
			Long aaaUserId = ADSSaSThreadLocal.getCurrentUserId();
			profileRow.set("LAST_MODIFIED_BY_ID", aaaUserId);
			Criteria aaaUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID") , aaaUserId, QueryConstants.EQUAL); 
			DataObject aaaUserDO = CommonUtil.getPersistence().get("AaaUser", aaaUserCriteria);
			String displayName = "-";
			if(!aaaUserDO.isEmpty()) 
			{
				Row aaaUserRow = aaaUserDO.getFirstRow("AaaUser");
				displayName = aaaUserRow.get("DISPLAY_NAME").toString();
			}
			profileRow.set("LAST_MODIFIED_BY_NAME", displayName);
			// One timestamp serves LAST_MODIFIED_TIME and, on create, CREATED_TIME, so a new
			// profile shows equal values.
			Long time = System.currentTimeMillis();
			profileRow.set("LAST_MODIFIED_TIME", time);
			if(!isUpdate) 
			{
				profileRow.set("CREATED_BY_ID", aaaUserId);
				profileRow.set("CREATED_BY_NAME", displayName);				
				profileRow.set("CREATED_TIME", time);
				// A fresh DataObject is needed because no query ran for a new profile.
				profileDO = persistence.constructDataObject();
				profileDO.addRow(profileRow);
				// Fills in the generated PROFILE_ID before commit so the mapping rows added below
				// can reference it in the same update.
				DataAccess.generateValues(profileRow);
				profileId = (Long) profileRow.get("PROFILE_ID");
				orchestrationProfile.setProfileId(profileId);
			}
			else
			{
				profileDO.updateRow(profileRow);
				orchestrationProfile.setProfileId(profileId);	
				// Collected before the deletion below, because deleting the rows removes them from
				// profileDO.
				Iterator<Row> profileVsActionRows = profileDO.getRows("APFOrchestrationProfileVsAction", profileRow);
				while(profileVsActionRows.hasNext()) 
				{
					Row profileVsActionRow = profileVsActionRows.next();
					Long containerId = (Long) profileVsActionRow.get("CONTAINER_ID");
					if(containerId != null) 
					{
						oldContainerIds.add(containerId);
					}
				}
				// All existing mappings are dropped and rebuilt from the request, so the request
				// must carry the full set of actions and notifications, not only the changes.
				profileDO.deleteRows("APFOrchestrationProfileVsAction", profileRow);
				profileDO.deleteRows("APFOrchestrationProfileVsNotification", profileRow);
			}
			ArrayList<Long> newContainerIds = new ArrayList<>();
			// Actions are stored only when enabled; with actions disabled on an update, the
			// deletion above leaves the profile without action rows.
			if(Boolean.parseBoolean(profileDetails.get("isActionEnabled").toString()) && actionList.length() > 0)
			{
				Long containerId;
				Long uniqueId;
				// Maps each eligible app config id to a list of allowed template ids or, for
				// ORCH_DELETE_USER, allowed action strings; each action entry is checked against
				// it with contains.
				HashMap<Long, Object> appTemplateActionMap = getTemplateAndActionMap(actionToBePerformed);
			        int actionListLength = actionList.length();
				
				for(int i=0; i < actionListLength; i++)
				{
					Row orchestrationActionRow = new Row("APFOrchestrationProfileVsAction");
					JSONObject action = actionList.getJSONObject(i);
					if(!action.has("appConfigId")) 
					{
						return APFOrchestrationStatusCodeConstants.NO_DIRECTORY_SELECTED_IN_ACTION_BLOCK.getStatusResponseObject(rb);
					}
					Long appConfigId = Long.parseLong(action.get("appConfigId").toString());
					// Defaults the row's ACTION_ID to the profile-wide action type; the delete
					// branch replaces it with the per-app choice.
					String actionId = profileDetails.get("actionToBePerformed").toString().trim();
					// An app config not offered for this action type raises a validation failure,
					// which the catch block turns into this status after deleting the saved
					// criteria.
					if(!appTemplateActionMap.containsKey(appConfigId)) 
					{
						validation = APFOrchestrationStatusCodeConstants.SAVE_PROFILE_INVALID_APP_CONFIG_ID.getStatusResponseObject(rb);
						throw new Exception("Validation Failed");
					}
					orchestrationActionRow.set("APP_CONFIG_ID", appConfigId);
					Long templateId;
					ArrayList templateOrActionList =(ArrayList) appTemplateActionMap.get(appConfigId);
					// Reset for every entry so ids from the previous entry never carry over into
					// this row.
					containerId = null;
					uniqueId = null;
					
					// For deletions each app carries its own action, which must appear in that
					// app's list from the map; that action becomes the row's ACTION_ID and no
					// template columns are set.
					if(actionToBePerformed.equals("ORCH_DELETE_USER")) 
					{
						if(!action.has("action")) 
						{
							return APFOrchestrationStatusCodeConstants.DELETE_DISABLE_NOT_SELECTED.getStatusResponseObject(rb);
						}
						if(!templateOrActionList.contains(action.get("action").toString()))
						{
							validation = APFOrchestrationStatusCodeConstants.SAVE_PROFILE_UNSUPPORTED_ACTION.getStatusResponseObject(rb);
							throw new Exception("Validation Failed");
						}
						actionId = action.get("action").toString();
					}
					else
					{
						if(!action.has("templateId")) 
						{
							return APFOrchestrationStatusCodeConstants.MANAGEMENT_TEMPLATE_NOT_SELECTED.getStatusResponseObject(rb);
						}
						// Other action types need a management template that appears in the app
						// config's allowed list.
						templateId = Long.parseLong(action.get("templateId").toString());
						if(!templateOrActionList.contains(templateId)) 
						{
							validation = APFOrchestrationStatusCodeConstants.SAVE_PROFILE_INVALID_MANAGEMENT_TEMPLATE_SELECTED.getStatusResponseObject(rb);
							throw new Exception("Validation Failed");
						}
						// Template data is handled only when a template type id is sent; without
						// it the row keeps the template id with null container and unique ids.
						if(action.has("templateTypeId")) 
						{
							Long templateTypeId = Long.parseLong(action.get("templateTypeId").toString());
							// The incoming containerId is handed to saveTemplateUserData below,
							// and both incoming ids are what the row keeps if no templateData is
							// sent or saving returns nothing.
							if(action.has("containerId")) 
							{
								containerId = Long.parseLong(action.get("containerId").toString());
							}
							if(action.has("uniqueId")) 
							{
								uniqueId = Long.parseLong(action.get("uniqueId").toString());
							}
							if(action.has("templateData")) 
							{
								JSONArray templateData = new JSONArray(action.get("templateData").toString());
								JSONObject configParams = new JSONObject();
								configParams.put("EXIT_ON_INVALID_DATA", true);
								List<Object> selectedAppConfigs = null;
								// The app configs tied to the template decide which configurations
								// the data is saved for; when none are tied, the current app
								// config alone is used and getApplicationRowMap gets a null
								// template id.
								selectedAppConfigs = APFTemplateAppConfigDetails.getTemplateAppConfigList(templateId);
								ArrayList<HashMap<String, Object>> appConfigList;
								if(selectedAppConfigs.isEmpty()) 
								{
									selectedAppConfigs.add(appConfigId);
									appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs, null, appConfigId);
								}
								else
								{
									appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs, templateId, appConfigId);
								}
								configParams.put("MULTI_DIR_SELECTED_CONFIG_LIST", appConfigList);
								// StorageType 0 is the same storage type used to build keys in the
								// cleanup below and in deleteProfile, so those removals address
								// these entries.
								Optional<ObjectIdCollectionDO> templateOptional = TemplateClientDataManager.saveTemplateUserData(templateId, templateTypeId, containerId, null, StorageType.getStorageType(0), templateData, Optional.ofNullable(configParams));
								// When saving returns ids they replace the incoming ones, and only
								// the first unique object id is kept.
								if(templateOptional.isPresent())
								{
									ObjectIdCollectionDO collectionDO = templateOptional.get();
									containerId = collectionDO.getContainerId();
									uniqueId = collectionDO.getUniqueObjectIdArray().get(0);
									LOGGER.log(Level.INFO, "Container Id: " + containerId + " UniqueId: " + uniqueId + " for profileId: " + profileId + " appConfigId: " + appConfigId);
								}
							}
						}
						orchestrationActionRow.set("TEMPLATE_ID", templateId);
                                                orchestrationActionRow.set("CONTAINER_ID", containerId);
						orchestrationActionRow.set("UNIQUE_ID", uniqueId);					
						// Containers still in use after this save are gathered here so the cleanup
						// below spares them.
						if(containerId != null) 
						{
							newContainerIds.add(containerId);
						}
					}
					orchestrationActionRow.set("ACTION_ID", actionId);
					orchestrationActionRow.set("PROFILE_ID", profileId);
					profileDO.addRow(orchestrationActionRow);
				}
			}
			// Each notification id must belong to a template of the Orchestration module;
			// otherwise a validation failure is thrown and the saved criteria is deleted.
			if(Boolean.parseBoolean(profileDetails.get("isNotificationEnabled").toString()) && notificationList.length() > 0)
			{
				long notificationTemplateId;
				ArrayList<Long> notificationTemplateIds =  getNotificationTemplatesForOrchestration();
				for(int i=0;i<notificationList.length();i++)
				{
					Row orchestrationNotificationRow = new Row("APFOrchestrationProfileVsNotification");
					// getLong accepts numbers or numeric strings and throws for anything else,
					// which ends in SAVE_PROFILE_FAILURE.
					notificationTemplateId =notificationList.getLong(i);
					if(!notificationTemplateIds.contains(notificationTemplateId))
					{
						validation = APFOrchestrationStatusCodeConstants.SAVE_PROFILE_INVALID_NOTIFICATION_TEMPLATE_SELECTED.getStatusResponseObject(rb);
						throw new Exception("Validation Failed");
					}
					orchestrationNotificationRow.set("NOTIFICATION_TEMPLATE_ID",notificationTemplateId);					
					orchestrationNotificationRow.set("PROFILE_ID",profileId);
					profileDO.addRow(orchestrationNotificationRow);
				}
			}
			// Leaves only containers referenced before but not after this save: old [11, 12] and
			// new [12] give [11], whose stored data is removed.
			oldContainerIds.removeAll(newContainerIds);
			for(Long containerId: oldContainerIds) 
			{
				// The key is built with a null unique id, whereas deleteProfile passes each row's
				// unique id.
				String fileName = DataHandlerUtil.generateKey(containerId, null, StorageType.getStorageType(0));
				APFDataStorageUtil.removeData(fileName);
			}
			// One update writes the profile insert or change, the deleted old mappings and all new
			// mapping rows together.
			persistence.update(profileDO);
			return APFOrchestrationStatusCodeConstants.SAVE_PROFILE_SUCCESS.getStatusResponseObject(rb);
		}
		catch(Exception e) 
		{
			// Any failure after the criteria was saved deletes it, so no criteria is left without
			// a profile.
			if(criteriaId != null) 
			{
				APFOrchestrationUtil.getCriteriaService().deleteCriteria(criteriaId);
			}
			// Validation failures are signalled by this exact message with the matching status
			// already stored in validation; anything else is logged and reported as a generic save
			// failure.
			if(e.getMessage().equals("Validation Failed"))
			{
				return validation;
			}
			LOGGER.log(Level.SEVERE,"APFOrchestration :: Exception occurred while saving the profile with profileId: "+profileDetails.get("profileId")+" "+e.getMessage(),e);
			return APFOrchestrationStatusCodeConstants.SAVE_PROFILE_FAILURE.getStatusResponseObject(rb);
		}
	}
	
	/**
	 * Method to validate the profile details
	 * @param profileDetails Orchestration profile details
	 * @param actionList Action details
	 * @param notificationList Notification details
	 * @param rb {@link ADSResourceBundle} to get language specific response
	 * @return {@link JSONObject} Response object
	 */
	private static JSONObject validateProfileDetails(JSONObject profileDetails, JSONArray actionList, JSONArray notificationList, ADSResourceBundle rb)
	{
		// Checks run in a fixed order and the first failure is returned, so a response reports a
		// single problem. JSONObject.get throws when a key is missing, which saveProfile reports
		// as SAVE_PROFILE_FAILURE.
		Object profileName = profileDetails.get("profileName");
		// The name is trimmed before both checks, so a name of only spaces counts as empty and 250
		// characters with surrounding spaces still pass.
		if(profileName == null || profileName.toString().trim().isEmpty()) 
		{
			return APFOrchestrationStatusCodeConstants.PROFILE_NAME_EMPTY.getStatusResponseObject(rb);
		}
		else if(profileName.toString().trim().length() > 250)
		{
			return APFOrchestrationStatusCodeConstants.PROFILE_NAME_EXCEEDS_MAX_LENGTH.getStatusResponseObject(rb);
		}
		// An empty description is allowed; only its trimmed length is bounded.
		Object description = profileDetails.get("description");
		if(description != null && description.toString().trim().length() > 250) 
		{
			return APFOrchestrationStatusCodeConstants.DESCRIPTION_EXCEEDS_MAX_LENGTH.getStatusResponseObject(rb);
		}
		Object actionId = profileDetails.get("actionId");
		// actionId must be one of these three values after trimming; it is a separate field from
		// actionToBePerformed, checked further down.
		String[] validActionIds = {"SYNC_USER_CREATION", "SYNC_USER_UPDATE", "DELETE_USER"};
		if(actionId == null || actionId.equals(JSONObject.NULL) || actionId.toString().trim().isEmpty()) 
		{
			return APFOrchestrationStatusCodeConstants.ACTION_EXECUTED_IN_UD_EMPTY.getStatusResponseObject(rb);
		}
		else if(!Arrays.asList(validActionIds).contains(actionId.toString().trim())) 
		{
			return APFOrchestrationStatusCodeConstants.INVALID_ACTION_EXECUTED_IN_UD.getStatusResponseObject(rb);
		}
		Object actionEnabled = profileDetails.get("isActionEnabled");
		Object notificationEnabled = profileDetails.get("isNotificationEnabled");
		if(actionEnabled == null || notificationEnabled == null) 
		{
			return APFOrchestrationStatusCodeConstants.INVALID_VALUES_FOR_ACTION_AND_NOTIFICATION_BLOCK_IS_ENABLED.getStatusResponseObject(rb);
		}
		// Any text other than true in any case parses to false, so at least one of the two flags
		// must be sent as true.
		boolean isActionEnabled = Boolean.parseBoolean(actionEnabled.toString().trim());
		boolean isNotificationEnabled = Boolean.parseBoolean(notificationEnabled.toString().trim());
		if(!isActionEnabled && !isNotificationEnabled) 
		{
			return APFOrchestrationStatusCodeConstants.ACTION_BLOCK_AND_NOTIFICATION_BLOCK_DISABLED.getStatusResponseObject(rb);
		}
		// The action block needs a known action type and at least one entry in actionList; checks
		// on each entry happen later in saveProfile.
		if(isActionEnabled) 
		{
			Object actionToBePerformed = profileDetails.get("actionToBePerformed");
			String[] validActionToBePerformedIds = {"ORCH_USER_CREATION", "ORCH_USER_UPDATE", "ORCH_DELETE_USER", "BULK_USERS_ACCESS_MANAGEMENT"};
			if(actionToBePerformed == null || actionToBePerformed.equals(JSONObject.NULL) || actionToBePerformed.toString().trim().isEmpty()) 
			{
				return APFOrchestrationStatusCodeConstants.ACTION_TO_BE_PERFORMED_EMPTY.getStatusResponseObject(rb);
			}
			else if(!Arrays.asList(validActionToBePerformedIds).contains(actionToBePerformed.toString().trim()))
			{
				return APFOrchestrationStatusCodeConstants.INVALID_ACTION_TO_BE_PERFORMED.getStatusResponseObject(rb);
			}
			if(actionList.isEmpty()) 
			{
				return APFOrchestrationStatusCodeConstants.NO_DIRECTORY_SELECTED_IN_ACTION_BLOCK.getStatusResponseObject(rb);
			}
		}
		if(isNotificationEnabled) 
		{
			// An enabled notification block needs at least one template id; whether each id is
			// allowed is checked later in saveProfile.
			if(notificationList.isEmpty()) 
			{
				return APFOrchestrationStatusCodeConstants.NOTIFICATION_TEMPLATE_NOT_SELECTED.getStatusResponseObject(rb);
			}
		}
		// isValid is stored as the string true; saveProfile reads it with getBoolean, which
		// accepts that string.
		JSONObject validation = new JSONObject();
		validation.put("isValid", "true");
		return validation;
	} 
	
	/**
	 * Method to get the list of notification templates mapped to "Orchestration"
	 * @return {@link ArrayList} - list of notifications
	 * @throws Exception
	 */
	private static ArrayList<Long> getNotificationTemplatesForOrchestration() throws Exception
	{
		// Collects ids of templates whose module is named Orchestration through an inner join, so
		// templates without a module row are excluded; an empty result makes every notification id
		// fail in saveProfile.
		ArrayList<Long> notificationTemplateIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(new Column("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
		query.addSelectColumn(new Column("ADSNotificationTemplates", "MODULE_ID"));
		query.addSelectColumn(new Column("ADSNotificationTemplatesModules", "MODULE_ID"));
		query.addSelectColumn(new Column("ADSNotificationTemplatesModules", "MODULE_NAME"));
		query.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"),"Orchestration", QueryConstants.EQUAL));
		DataObject notificationDO = CommonUtil.getPersistence().get(query);
		if(!notificationDO.isEmpty())
		{
			Iterator<Row> notificationRows = notificationDO.getRows("ADSNotificationTemplates");
			while(notificationRows.hasNext())
			{
				Row notificationRow = notificationRows.next();
				notificationTemplateIds.add((Long) notificationRow.get("NOTIFICATION_TEMPLATE_ID"));
			}
		}
		return notificationTemplateIds;
	}
	
	/**
	 * 
	 * To enable or disable an orchestration profile
	 * @param profileId
	 * @param enable {@link Boolean} - enable/disable profile
	 * @param rb {@link ADSResourceBundle} to get language specific response
	 * @return {@link JSONObject} - response object
	 */
	public static JSONObject enableDisableProfile(Long profileId, Boolean enable, ADSResourceBundle rb) 
	{
		try 
		{
			// If no profile has this id nothing is written and the failure status for the
			// requested state is returned.
			Criteria profileCriteria = new Criteria(Column.getColumn("APFOrchestrationProfile", "PROFILE_ID"),profileId, QueryConstants.EQUAL);
			DataObject profileDO = CommonUtil.getPersistence().get("APFOrchestrationProfile", profileCriteria);
			if(!profileDO.isEmpty())
			{
				Row profileRow = profileDO.getFirstRow("APFOrchestrationProfile");
				// Toggling also records the last-modified user, name and time, the same way
				// saveProfile does.
				profileRow.set("IS_PROFILE_ENABLED", enable);
				Long aaaUserId = ADSSaSThreadLocal.getCurrentUserId();
				profileRow.set("LAST_MODIFIED_BY_ID", aaaUserId);
				Criteria aaaUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID") , aaaUserId, QueryConstants.EQUAL); 
				DataObject aaaUserDO = CommonUtil.getPersistence().get("AaaUser", aaaUserCriteria);
				String displayName = "-";
				if(!aaaUserDO.isEmpty()) 
				{
					Row aaaUserRow = aaaUserDO.getFirstRow("AaaUser");
					displayName = aaaUserRow.get("DISPLAY_NAME").toString();
				}
				profileRow.set("LAST_MODIFIED_BY_NAME", displayName);
				profileRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
				profileDO.updateRow(profileRow);
				CommonUtil.getPersistence().update(profileDO);
				if(enable)
				{		
					return APFOrchestrationStatusCodeConstants.ENABLE_PROFILE_SUCCESS.getStatusResponseObject(rb);
				}
				else
				{				
					return APFOrchestrationStatusCodeConstants.DISABLE_PROFILE_SUCCESS.getStatusResponseObject(rb);
				}
			}
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE,"APFOrchestration :: Exception when enabling/disabling profile with profileId: "+profileId+" "+e.getMessage(),e);
		}
		// Reached when the profile is missing or any step threw.
		if(enable)
		{
			return APFOrchestrationStatusCodeConstants.ENABLE_PROFILE_FAILURE.getStatusResponseObject(rb);
		}
		return APFOrchestrationStatusCodeConstants.DISABLE_PROFILE_FAILURE.getStatusResponseObject(rb);
	}
	
	/**
	 * Method to delete an orchestration profile
	 * @param profileId
	 * @param rb {@link ADSResourceBundle} to get language specific response
	 * @return {@link JSONObject} - response object
	 */
	public static JSONObject deleteProfile(Long profileId, ADSResourceBundle rb) 
	{
		try 
		{
			// Action rows are joined so their container and unique ids are available for removing
			// stored template data.
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFOrchestrationProfile"));
			query.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsAction", new String[] { "PROFILE_ID" },new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("APFOrchestrationProfile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) 
			{
				Row profileRow = dataObject.getRow("APFOrchestrationProfile");
				Long criteriaId = (Long) profileRow.get("CRITERIA_ID");
				// The criteria is deleted before the profile row, and before the update that
				// removes that row.
				APFOrchestrationUtil.getCriteriaService().deleteCriteria(criteriaId);				
				Iterator<Row> profileVsActionRows = dataObject.getRows("APFOrchestrationProfileVsAction", profileRow);
				while(profileVsActionRows.hasNext()) 
				{
					Row profileVsActionRow = profileVsActionRows.next();
					Long containerId = (Long) profileVsActionRow.get("CONTAINER_ID");
					Long uniqueId = (Long) profileVsActionRow.get("UNIQUE_ID");
					// Only rows with both ids address a stored entry; rows without template data,
					// such as deletion actions, are skipped.
					if(containerId != null && uniqueId != null) 
					{
						String fileName = DataHandlerUtil.generateKey(containerId, uniqueId, StorageType.getStorageType(0));
						APFDataStorageUtil.removeData(fileName);
					}
				}
				// Only the profile row is deleted explicitly; the update then writes the change.
				dataObject.deleteRow(profileRow);
				CommonUtil.getPersistence().update(dataObject);
				
			}
			// Also returned when no profile has this id, so deleting a missing profile reports
			// success.
			return APFOrchestrationStatusCodeConstants.DELETE_PROFILE_SUCCESS.getStatusResponseObject(rb);
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE,"APFOrchestration :: Exception when deleting profile with profileId: "+profileId+" "+e.getMessage(),e);
			return APFOrchestrationStatusCodeConstants.DELETE_PROFILE_FAILURE.getStatusResponseObject(rb);
		}
	}
	
	/**
	 * Method to get the profileId
	 * @param profileName
	 * @return {@link Long}- ProfileID
	 */
	public static Long getProfileId(String profileName)
	{
		// 0 stands both for no matching profile and for a lookup error, and saveProfile treats it
		// as no name conflict.
		Long profileId = 0L;
		try 
		{
			// Whole-value match on PROFILE_NAME; if several rows matched, the first row's id is
			// returned.
			Criteria profileCriteria = new Criteria(Column.getColumn("APFOrchestrationProfile", "PROFILE_NAME"), profileName, QueryConstants.EQUAL);
			DataObject profileDO = CommonUtil.getPersistence().get("APFOrchestrationProfile",profileCriteria);
			if (!profileDO.isEmpty()) 
			{
				Row profileRow = profileDO.getFirstRow("APFOrchestrationProfile");
				profileId = (Long) profileRow.get("PROFILE_ID");
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while getting the profile id :: "+e.getMessage(),e);
		}
		return profileId;
	}
	
	/**
	 * Method to get action list of the profile
	 * @param profileId
	 * @param actionToBePerformed
	 * @return {@link ArrayList} - Response array
	 */
	public static ArrayList<JSONObject> getActionList(Long profileId, String actionToBePerformed) 
	{
		ArrayList<JSONObject> actionList = new ArrayList<>();
		try 
		{
			// Resolves the action type to entity, action name, entity actions and capability; an
			// unknown type leaves the names null, the toString calls below throw, and the empty
			// list is returned.
			HashMap<String, Object> appEntityActionList = getEntityActionDetails(actionToBePerformed);

			// The first call lists every app config eligible for the action type;
			// getProfileVsActionDetails then marks the ones already saved for this profile and
			// returns the same list.
			ArrayList<JSONObject> appInstanceTemplateList =getAppInstanceAndTemplateList(appEntityActionList.get("entityName").toString(), appEntityActionList.get("actionName").toString(), (List) appEntityActionList.get("appEntityActionList"), appEntityActionList.get("capabilityName").toString());
			actionList=getProfileVsActionDetails(profileId, appInstanceTemplateList,  appEntityActionList.get("actionName").toString(), actionToBePerformed);
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while getting the list of actions for profileId: "+profileId+e.getMessage(),e);
		}
		return actionList;
	}
	
	/**
	 * Method to get mapped template and actions
	 * @param actionToBePerformed
	 * @return {@link HashMap} - Template and Action details
	 * @throws Exception
	 */
	private static HashMap<Long, Object> getTemplateAndActionMap(String actionToBePerformed) throws Exception
	{
		// Resolves the action type the same way getActionList does, then asks APFApplicationUtil
		// for a map keyed by app config id, which saveProfile checks each action entry against.
		HashMap<String, Object> appEntityActionList = getEntityActionDetails(actionToBePerformed);
		return APFApplicationUtil.getAppInstanceAndTemplateMap(appEntityActionList.get("entityName").toString(),appEntityActionList.get("actionName").toString(),(List) appEntityActionList.get("appEntityActionList"),appEntityActionList.get("capabilityName").toString());
	}
	
	/**
	 * Method to get the entity name, action name and capability name
	 * @param actionToBePerformed
	 * @return {@link HashMap} - details of entity name,action name and entity action
	 */
	public static HashMap<String,Object> getEntityActionDetails(String actionToBePerformed)
	{
		String entityName = null;
		String actionName = null;
		ArrayList<ApplicationConstants.APFEntityAction> appEntityActionList = new ArrayList<ApplicationConstants.APFEntityAction>();
		String capabilityName = null;
		
		// A null actionToBePerformed throws NullPointerException here; any unlisted value hits
		// default and leaves every field null with an empty entity-action list.
		switch (actionToBePerformed) 
		{
			case "ORCH_USER_CREATION":
				entityName = "user";
				actionName = "CREATION";
				appEntityActionList.add(ApplicationConstants.APFEntityAction.CREATE);
				capabilityName = ApplicationConstants.APFCapability.PROVISIONING.getCapabilityName();
				break;
				
			case "ORCH_USER_UPDATE":
				entityName = "user";
				actionName = "MODIFICATION";
				appEntityActionList.add(ApplicationConstants.APFEntityAction.MODIFY);
				capabilityName = ApplicationConstants.APFCapability.PROVISIONING.getCapabilityName();
				break;
				
			case "ORCH_DELETE_USER":
				entityName = "user";
				actionName = "DELETION";
				// Deletion covers both disable and delete entity actions, so apps supporting
				// either one qualify.
				appEntityActionList.add(ApplicationConstants.APFEntityAction.DISABLE);
				appEntityActionList.add(ApplicationConstants.APFEntityAction.DELETE);
				capabilityName = ApplicationConstants.APFCapability.PROVISIONING.getCapabilityName();				
				break;
				
			// Access management adds no entity actions and uses a different capability;
			// getAppInstanceAndTemplateList skips the entity-action filter for that capability.
			case "BULK_USERS_ACCESS_MANAGEMENT":
				entityName = "user";
				actionName = "ACCESS_MANAGEMENT";
				capabilityName = ApplicationConstants.APFCapability.ACCESS_MANAGEMENT.getCapabilityName();				
				break;

			default:
				break;
		}
		HashMap<String,Object> entityActionDetails=new HashMap<>();
		entityActionDetails.put("entityName", entityName);
		entityActionDetails.put("actionName", actionName);
		entityActionDetails.put("appEntityActionList", appEntityActionList);
		entityActionDetails.put("capabilityName", capabilityName);
		return entityActionDetails;
	}
	
	/**
	 * Method to get profileVsAction details
	 * @param profileId
	 * @param actionList
	 * @param actionName
	 * @param actionToBePerformed
	 * @return {@link ArrayList} - Response array
	 */
	public static ArrayList<JSONObject> getProfileVsActionDetails(Long profileId, ArrayList<JSONObject> actionList, String actionName, String actionToBePerformed)
	{
		try 
		{
			// A new profile with id 0 has nothing saved, so the list is returned unmarked.
			if(!profileId.equals(0L)) 
			{
				// Declared outside the row loop, so values persist across rows; for DELETION
				// templateId stays null and selectedAction is set instead of template fields.
				String actionId = "";
				Long templateId = null;
				SelectQuery profileActionQuery = new SelectQueryImpl(Table.getTable("APFOrchestrationProfileVsAction"));
				profileActionQuery.addSelectColumn(Column.getColumn(null, "*"));
				profileActionQuery.addJoin(new Join("APFOrchestrationProfileVsAction", "ADSUITemplates", new String[] { "TEMPLATE_ID" },new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
				profileActionQuery.addJoin(new Join("APFOrchestrationProfileVsAction", "APFOrchestrationProfile", new String[] { "PROFILE_ID" },new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
				Criteria profileIdCriteria = new Criteria(Column.getColumn("APFOrchestrationProfileVsAction", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
				// Filters on the profile's stored action type, so if the caller asks for a type
				// other than the saved one, no rows match and nothing is marked.
				Criteria profileActionToBePerformedCriteria= new Criteria(Column.getColumn("APFOrchestrationProfile", "ACTION_TO_BE_PERFORMED"), actionToBePerformed, QueryConstants.EQUAL);
				profileActionQuery.setCriteria(profileIdCriteria.and(profileActionToBePerformedCriteria));
				DataObject dataObject = CommonUtil.getPersistence().get(profileActionQuery);
				if(!dataObject.isEmpty())
				{
					Iterator<Row> profileVsActionRows = dataObject.getRows("APFOrchestrationProfileVsAction");
					JSONObject appTemplateMapping;
					int actionListLength = actionList.size();
					while(profileVsActionRows.hasNext())
					{
						Row profileVsActionRow = profileVsActionRows.next();
						Long appConfigId = Long.parseLong(profileVsActionRow.get("APP_CONFIG_ID").toString());
						Object containerId = profileVsActionRow.get("CONTAINER_ID");
						Object uniqueId = profileVsActionRow.get("UNIQUE_ID");
						// Non-deletion rows carry a template id, while deletion rows carry the
						// per-app action in ACTION_ID.
						if(!actionName.equals("DELETION"))
						{
							templateId = Long.parseLong(profileVsActionRow.get("TEMPLATE_ID").toString());
						}
						else
						{
							actionId=profileVsActionRow.get("ACTION_ID").toString();					
						}
						
						for(int j=0; j < actionListLength; j++)
						{
							appTemplateMapping = actionList.get(j);
							// appConfigId is held in the list as a string; getLong parses it for
							// the comparison.
							if(appConfigId.equals(appTemplateMapping.getLong("appConfigId")))
							{
								appTemplateMapping.put("checked", true);
								if(templateId != null)
								{
									appTemplateMapping.put("selectedTemplate", templateId.toString());
									// The left-joined template row supplies the saved template's
									// name and type.
									Row templateRow = dataObject.getRow("ADSUITemplates", profileVsActionRow);
									appTemplateMapping.put("selectedTemplateName", templateRow.get("TEMPLATE_NAME"));									
									appTemplateMapping.put("selectedTemplateTypeId", templateRow.get("TEMPLATE_TYPE_ID").toString());
									// The saved container and unique ids are attached to the
									// template entry whose value equals the saved template id, so
									// the client receives them with that template.
									if(containerId != null && uniqueId != null) 
									{
										JSONArray templateDetails = appTemplateMapping.getJSONArray("templateDetails");
										for(Object templateDetail : templateDetails) 
										{
											JSONObject templateDetailObject = (JSONObject) templateDetail;
											if(templateDetailObject.get("value").equals(templateId.toString()))
											{
												templateDetailObject.put("containerId", containerId.toString());
												templateDetailObject.put("uniqueId", uniqueId.toString());												
											}
										}
									}
								}
								else
								{
									if(!actionId.isEmpty()) 
									{
										appTemplateMapping.put("selectedAction", actionId);
									}
								}
							}
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while getting the profileVsAction details from APFOrchestrationProfileVsAction table for profileId: "+profileId+e.getMessage(),e);
		}
		// The list passed in is changed in place and returned, also when an exception stops the
		// marking part way.
		return actionList;
	}
	
	/**
	 * Method to create scheduler for orchestration trigger job
	 * @param containerName
	 * @param batchId
	 * @throws Exception
	 */
	public static void createOrchestrationTriggerJob(String containerName, String batchId) throws Exception 
	{
		// The one-time job is scheduled with a time object holding 2 in its MINUTES key.
		JSONObject time = new JSONObject();
		time.put("MINUTES", 2);
		HashMap<String, String> jobInputs = new HashMap<>();
		jobInputs.put("ORCHESTRATION_CONTAINER_NAME", containerName);
		jobInputs.put("ORCHESTRATION_BATCH_ID", batchId);
		// Besides the container name and batch id, the inputs carry REGISTER and the current
		// user's zuid from ADSSaSThreadLocal.
		jobInputs.put("REGISTER", "true");
		jobInputs.put("USER_ID", ADSSaSThreadLocal.getCurrentZuid().toString());
		// The job class is named by a string, so renaming APFOrchestrationTriggerJob requires
		// changing this literal as well.
		JSONObject result = APFScheduleManager.scheduleOneTimeJob("Orchestration Trigger", "com.calvodex.wsmfw.apf.orchestration.APFOrchestrationTriggerJob", "Orchestration", time, jobInputs, true);
		LOGGER.log(Level.INFO, "APFOrchestration :: Orchestration job created with jobId: "+result.getLong("ScheduleId")+" jobInputs: "+jobInputs);
	}
	
	/**Method to delete profiles that have neither actions nor notifications
	 * 
	 */
	public static void deleteEmptyOrchestrationProfiles() 
	{
		try 
		{
			DeleteQuery deleteQuery = new DeleteQueryImpl("APFOrchestrationProfile");
			deleteQuery.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsAction", new String[] { "PROFILE_ID" },new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
			deleteQuery.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsNotification", new String[] { "PROFILE_ID" },new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
			// With both left joins, a profile with no rows in either mapping table yields null
			// PROFILE_ID on both sides, which these conditions match; a profile with any action or
			// notification row is kept.
			Criteria criteria = new Criteria(Column.getColumn("APFOrchestrationProfileVsAction", "PROFILE_ID"), null, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("APFOrchestrationProfileVsNotification", "PROFILE_ID"), null, QueryConstants.EQUAL));
			deleteQuery.setCriteria(criteria);
			// Failures are only logged, so callers get no signal that nothing was deleted.
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while deleting the empty orchestration profiles. Exception : "+e.getMessage(),e);
		}
	}
	
	/**Method to get the templates configured for orchestration
	 * 
	 * @param templateIdList
	 * @return {@link HashSet}- List of templates
	 */
	public static HashSet<Long> getMgmtTemplateConfiguredInOrchestrationProfiles(List templateIdList) {
		HashSet<Long> configuredTemplateIds = new HashSet<>();
		// The inner join limits the result to profiles with at least one action row, and the
		// filter keeps action rows whose TEMPLATE_ID is in templateIdList.
		SelectQuery orchestrationProfileQuery = new SelectQueryImpl(Table.getTable("APFOrchestrationProfile"));
        orchestrationProfileQuery.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsAction", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
        orchestrationProfileQuery.setCriteria(new Criteria(Column.getColumn("APFOrchestrationProfileVsAction", "TEMPLATE_ID"), templateIdList.toArray(), QueryConstants.IN));
        orchestrationProfileQuery.addSelectColumn(Column.getColumn(null, "*"));
        Iterator rows = null;
        try {
            DataObject orchestrationProfileDO = CommonUtil.getPersistence().get(orchestrationProfileQuery);
            rows = orchestrationProfileDO.getRows("APFOrchestrationProfileVsAction");
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        // Template ids shared by several profiles collapse into one entry in the HashSet.
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long templateId = (Long) row.get("TEMPLATE_ID");
            if(templateId != null) 
            {
	            configuredTemplateIds.add(templateId);
            }
        }
		return configuredTemplateIds;
	}
	
	/**Method to get the Application instance and action list for the management template
	 * 
	 * @param entityName
	 * @param actionName
	 * @param appEntityActions
	 * @param capabilityName
	 * @return {@link ArrayList} - app configs with their templates or supported actions
	 * @throws Exception
	 */
	public static ArrayList<JSONObject> getAppInstanceAndTemplateList(String entityName, String actionName, List<ApplicationConstants.APFEntityAction> appEntityActions, String capabilityName) throws Exception {
		ArrayList<JSONObject> appConfigAndTemplateList = new ArrayList<JSONObject>();
		Criteria appCriteria = null;
		Criteria templateAppConfigCriteria = null;
		ArrayList<JSONObject> appConfigList = new ArrayList<JSONObject>();
		HashSet<Long> defaultTemplateIds;
		// Selects every enabled app config whose application has the requested capability enabled,
		// excluding the application named by the APFAppType constant, sorted by config name so the
		// returned list follows that order.
		SelectQuery appConfigQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		appConfigQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[] { "APP_ID" }, new String[] { "APP_ID" }, Join.INNER_JOIN));
		appConfigQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[] { "APP_CONFIG_ID" }, new String[] { "APP_CONFIG_ID" }, Join.INNER_JOIN));
		appConfigQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[] { "CAPABILITY_ID" }, new String[] { "CAPABILITY_ID" }, Join.INNER_JOIN));		
		Criteria appConfigCriteria= new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), capabilityName, QueryConstants.EQUAL);
		appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.NOT_EQUAL));
		appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
		appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
		appConfigQuery.setCriteria(appConfigCriteria);
		appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_TYPE"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
		appConfigQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
		appConfigQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"),true));
		DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigQuery);
		// With no eligible app configs the second fetch is skipped and an empty list is returned.
		if(!appConfigDO.isEmpty()) {
			Iterator<Row> appConfigRows = appConfigDO.getRows("APFAppConfig");
			while(appConfigRows.hasNext()) {
				JSONObject appConfigObject = new JSONObject();
				Row appConfigRow = appConfigRows.next();
				// Each config's application row comes from the inner join and supplies the name,
				// logo, display name and type.
				Row applicationRow = appConfigDO.getRow("APFApplications", appConfigRow);
				
				Long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
				Long appId = (Long)appConfigRow.get("APP_ID");
				appConfigObject.put("appConfigId", appConfigId.toString());
				appConfigObject.put("appConfigName", (String)appConfigRow.get("APP_CONFIG_NAME"));
				appConfigObject.put("appName", (String) applicationRow.get("APP_NAME"));
				appConfigObject.put("appLogoClass", (String) applicationRow.get("LOGO_CLASS"));
				appConfigObject.put("appDisplayName", (String) applicationRow.get("DISPLAY_NAME"));
				appConfigObject.put("appId", appId.toString());				
				appConfigObject.put("appType", applicationRow.get("APP_TYPE"));
				// Only non-deletion action types offer templates, so only they get editTemplate.
				if(!actionName.equals("DELETION")) 
				{
					appConfigObject.put("editTemplate", true);
				}
				appConfigList.add(appConfigObject);
				String tableName;
				// The app filter for the second fetch targets template execution types for
				// template actions and app-vs-entity mappings for deletion.
				if(!actionName.equals("DELETION"))
				{
					tableName = "APFTemplateExecutionTypes";
				}
				else 
				{
					tableName = "APFAppVsEntity";
				}
				// Builds OR chains over all app configs seen: configs 11 of app 3 and 12 of app 4
				// give APP_ID = 3 OR APP_ID = 4 and APP_CONFIG_ID = 11 OR APP_CONFIG_ID = 12.
				if(appCriteria == null)
				{
					appCriteria = new Criteria(Column.getColumn(tableName, "APP_ID"), appId, QueryConstants.EQUAL);
					templateAppConfigCriteria = new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
				}
				else
				{
					appCriteria = appCriteria.or(new Criteria(Column.getColumn(tableName, "APP_ID"), appId, QueryConstants.EQUAL));
					templateAppConfigCriteria = templateAppConfigCriteria.or(new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
				}
			}
			// One fetch serves both branches; deletion leaves out all template tables and access
			// management leaves out the entity-action table.
			List<String> tables = new ArrayList<>();
			List<String> optional = new ArrayList<>();
			if(!actionName.equals("DELETION")) 
			{
				tables.add("APFTemplateExecutionTypes");
				tables.add("APFTemplateExecutionDetails");
				tables.add("APFActions");
			}
			tables.add("APFEntity");
			tables.add("APFAppVsEntity");
			tables.add("APFAppConfig");
			tables.add("APFApplications");
			optional.add("APFAppConfig");
			optional.add("APFApplications");
			if(!capabilityName.equals(ApplicationConstants.APFCapability.ACCESS_MANAGEMENT.getCapabilityName())) 
			{
				tables.add("APFAppEntityVsActions");
			}
			if(!actionName.equals("DELETION")) 
			{
				tables.add("ADSUITemplateTypes");
				tables.add("ADSUITemplates");
				tables.add("APFUserDefaultTemplate");
				tables.add("APFAppVsTemplateConfiguration");
				optional.add("APFUserDefaultTemplate");
				optional.add("APFAppVsTemplateConfiguration");
			}
			// The entity name is lowercased before matching.
			Criteria criteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName.toLowerCase(), QueryConstants.EQUAL);
			if(!actionName.equals("DELETION")) 
			{
				criteria = criteria.and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
			}
			// For capabilities other than access management, only entity actions listed for the
			// action type and registered for the orchestration module count.
			if(!capabilityName.equals(ApplicationConstants.APFCapability.ACCESS_MANAGEMENT.getCapabilityName())) {
				ArrayList<Integer> appEntityActionIdList = new ArrayList<Integer>();
				for (ApplicationConstants.APFEntityAction apfEntityAction : appEntityActions) {
					appEntityActionIdList.add(apfEntityAction.getActionId());
				}
				criteria = criteria.and(new Criteria(Column.getColumn("APFAppEntityVsActions", "ACTION"), appEntityActionIdList.toArray(), QueryConstants.IN));
				criteria = criteria.and(new Criteria(Column.getColumn("APFAppEntityVsActions", "MODULE"), ApplicationConstants.APFApplicationModule.ORCHESTRATION.getModuleId(), QueryConstants.EQUAL));
			}
			
			if(!actionName.equals("DELETION")) {
				// Template execution rows with no app config also match, so templates not bound to
				// any config are loaded alongside those bound to the listed configs.
				templateAppConfigCriteria = templateAppConfigCriteria.or(new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), null, QueryConstants.EQUAL));
			}
			else {
				templateAppConfigCriteria = null;
			}
			// Loads everything used below in one call; later lookups filter this DataObject in
			// memory rather than querying again.
			DataObject templateDataObject = CommonUtil.getPersistence().get(tables, optional, criteria.and(templateAppConfigCriteria).and(appCriteria));
			// Default templates found here become the preselected template for an app config.
			defaultTemplateIds = com.calvodex.wsmfw.apf.templates.utils.TemplateUtils.getDefaultTemplateIds(templateDataObject);
			
			for (JSONObject appConfig : appConfigList) {
				if(!actionName.equals("DELETION")) 
				{
					// Reused as an in-memory filter that picks this config's templates out of the
					// loaded data.
					templateAppConfigCriteria = new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), appConfig.getLong("appConfigId"), QueryConstants.EQUAL);	
					Iterator<Row> templateRows = templateDataObject.getRows("ADSUITemplates", templateAppConfigCriteria);
					ArrayList<JSONObject> templateList = new ArrayList<JSONObject>();
					while(templateRows.hasNext()){
							Row templateRow = templateRows.next();
							JSONObject rowData = new JSONObject();
							rowData.put("templateTypeId", templateRow.get("TEMPLATE_TYPE_ID").toString());
							rowData.put("text", templateRow.get("TEMPLATE_NAME"));
							rowData.put("value", templateRow.get("TEMPLATE_ID").toString());
							
							ArrayList<HashMap<String, Object>> templateAppConfigs = new ArrayList<HashMap<String, Object>>();
							Long appConfigId = appConfig.getLong("appConfigId");
							// Each template lists every app config mapped to it in
							// APFAppVsTemplateConfiguration, and the entry for the current config
							// is flagged IS_PRIMARY.
							Criteria templateIdCriteria = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), templateRow.get("TEMPLATE_ID"), QueryConstants.EQUAL);
							Iterator<Row> appTemplateMappingRows = templateDataObject.getRows("APFAppVsTemplateConfiguration", templateIdCriteria);
							while(appTemplateMappingRows.hasNext()) {
								Row appTemplateMappingRow = appTemplateMappingRows.next();
								HashMap<String, Object> appConfigDetails = new HashMap<String, Object>();
								Long templateAppConfigId = (Long) appTemplateMappingRow.get("APP_CONFIG_ID");
								Criteria templateAppConfigIdCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), templateAppConfigId, QueryConstants.EQUAL);
								Row appConfigRow = templateDataObject.getRow("APFAppConfig", templateAppConfigIdCriteria);
								Row appRow = templateDataObject.getRow("APFApplications", appConfigRow);
								appConfigDetails.put("APP_CONFIG_ID", templateAppConfigId.toString());
								appConfigDetails.put("APP_CONFIG_NAME", appConfigRow.get("APP_CONFIG_NAME"));
								appConfigDetails.put("APP_ID", appRow.get("APP_ID").toString());
								appConfigDetails.put("LOGO_CLASS", appRow.get("LOGO_CLASS"));
								appConfigDetails.put("DISPLAY_NAME", appRow.get("DISPLAY_NAME"));
								appConfigDetails.put("APP_NAME", appRow.get("APP_NAME"));
								appConfigDetails.put("IS_MANDATORY_DIRECTORY", appTemplateMappingRow.get("IS_MANDATORY_DIRECTORY"));
								if(appConfigId.equals(templateAppConfigId)) 
								{
									appConfigDetails.put("IS_PRIMARY", true);
								}
								templateAppConfigs.add(appConfigDetails);
							}
							// A template without mappings gets a single entry for the current
							// config marked primary, so multiDirSelectedConfigList is never empty.
							if(templateAppConfigs.isEmpty()) {
								HashMap<String, Object> appConfigDetails = new HashMap<String, Object>();
								appConfigDetails.put("APP_CONFIG_ID", appConfigId.toString());
								appConfigDetails.put("APP_CONFIG_NAME", appConfig.get("appConfigName"));
								appConfigDetails.put("APP_ID", appConfig.get("appId").toString());
								appConfigDetails.put("LOGO_CLASS", appConfig.get("appLogoClass"));
								appConfigDetails.put("DISPLAY_NAME", appConfig.get("appDisplayName"));
								appConfigDetails.put("APP_NAME", appConfig.get("appName"));
								appConfigDetails.put("IS_PRIMARY", true);
								templateAppConfigs.add(appConfigDetails);
							}
							rowData.put("multiDirSelectedConfigList", new JSONArray(templateAppConfigs));
							// If several default templates match, the last one seen wins because
							// each overwrites the selection.
							if(defaultTemplateIds.contains((Long) templateRow.get("TEMPLATE_ID"))) {
								appConfig.put("selectedTemplate", templateRow.get("TEMPLATE_ID").toString());
								appConfig.put("selectedTemplateName", templateRow.get("TEMPLATE_NAME"));
								appConfig.put("selectedTemplateTypeId", templateRow.get("TEMPLATE_TYPE_ID").toString());
							}
							templateList.add(rowData);
					}
					// An app with no template execution type row is dropped entirely: continue
					// skips the add at the end of the loop, even if templates were found above.
					Criteria templateCriteria = new Criteria(new Column("APFTemplateExecutionTypes", "APP_ID"), appConfig.getLong("appId"), QueryConstants.EQUAL);
					Row row = templateDataObject.getRow("APFTemplateExecutionTypes", templateCriteria);
					if(row == null) 
					{
						continue;
					}
					
					// Looks up the system template of that execution type, which is appended last,
					// marked isSystem, with only the current config in its list.
					templateCriteria = new Criteria(new Column("ADSUITemplates", "IS_SYSTEM"), true, QueryConstants.EQUAL);
					templateCriteria = templateCriteria.and(new Criteria(new Column("ADSUITemplates", "TEMPLATE_TYPE_ID"), row.get("TEMPLATE_TYPE_ID"), QueryConstants.EQUAL));
					row = templateDataObject.getRow("ADSUITemplates", templateCriteria);
					JSONObject rowData = new JSONObject();
					rowData.put("templateTypeId", row.get("TEMPLATE_TYPE_ID").toString());
					rowData.put("text", row.get("TEMPLATE_NAME"));
					rowData.put("value", row.get("TEMPLATE_ID").toString());
					rowData.put("isSystem", true);
					ArrayList<HashMap<String, Object>> templateAppConfigs = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> appConfigDetails = new HashMap<String, Object>();
					appConfigDetails.put("APP_CONFIG_ID", appConfig.get("appConfigId").toString());
					appConfigDetails.put("APP_CONFIG_NAME", appConfig.get("appConfigName"));
					appConfigDetails.put("APP_ID", appConfig.get("appId").toString());
					appConfigDetails.put("LOGO_CLASS", appConfig.get("appLogoClass"));
					appConfigDetails.put("DISPLAY_NAME", appConfig.get("appDisplayName"));
					appConfigDetails.put("APP_NAME", appConfig.get("appName"));
					appConfigDetails.put("IS_PRIMARY", true);
					templateAppConfigs.add(appConfigDetails);
					rowData.put("multiDirSelectedConfigList", new JSONArray(templateAppConfigs));
					templateList.add(rowData);
					appConfig.put("templateDetails", templateList);
					// The system template becomes the selection only when no default template was
					// found.
					if(!appConfig.has("selectedTemplate")) {
						appConfig.put("selectedTemplate", row.get("TEMPLATE_ID").toString());
						appConfig.put("selectedTemplateName", row.get("TEMPLATE_NAME"));
						appConfig.put("selectedTemplateTypeId", row.get("TEMPLATE_TYPE_ID").toString());
					}
				}
				else 
				{
					// For deletion, the app needs an entity mapping and at least one supported
					// action; otherwise it is left out.
					Criteria appIdCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appConfig.getLong("appId"), QueryConstants.EQUAL);
					Row appRow = templateDataObject.getRow("APFAppVsEntity", appIdCriteria);
					if(appRow == null)
					{
						continue;
					}
					Iterator<Row> appEntityActionRows = templateDataObject.getRows("APFAppEntityVsActions", appRow);
					ArrayList<String> supportedActions = new ArrayList<String>();
					while(appEntityActionRows.hasNext()) 
					{
						Row appEntityActionRow =  appEntityActionRows.next();
						// Only disable and delete map to option strings and other entity actions
						// are ignored; an app with both rows gets both strings, in row order.
						ApplicationConstants.APFEntityAction entityAction = ApplicationConstants.APFEntityAction.getAction((Integer) appEntityActionRow.get("ACTION"));
						if(entityAction.equals(ApplicationConstants.APFEntityAction.DISABLE))
						{
							supportedActions.add("ORCH_CHANGE_USER_STATUS_DISABLED");
						}
						else if(entityAction.equals(ApplicationConstants.APFEntityAction.DELETE))
						{
							supportedActions.add("ORCH_DELETE_USER");
						}
					}
					if(supportedActions.isEmpty()) 
					{
						continue;
					}
					appConfig.put("supportedActions", supportedActions);
				}
				// Reached only by app configs that passed the checks of their branch.
				appConfigAndTemplateList.add(appConfig);
			}
		}
		return appConfigAndTemplateList;
	}

}
