/*
 * Builds persistence queries and PowerShell command text for adding a user to Teams teams and
 * channels, and resolves team and channel ids to display names. Selections arrive as strings that
 * are either a team id or "teamId\channelId", and several methods split them at the first
 * backslash. getAddTeamScript calls getChannelDisplayName for each channel, and
 * getDisplayNameForAudit calls getTeamDisplayName for each combined entry. Most methods print any
 * exception and return whatever result was built so far; getTeamsChannelValidIds instead lets
 * exceptions propagate to its caller.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class O365TeamsMgmtUtil {

	/**
	 * Chooses channel mode when teamSelected is non-empty and teams mode otherwise, so the initial
	 * "SERVER" and "TEAMS" values are always overwritten. authOUList stays an empty list in
	 * channel mode.
	 */
	public static Properties getTeamsProp(String teamSelected, PopupReqParams reqParams) {
		Properties prop = new Properties();
		String resultType = "SERVER";
		String resultTableName = "O365Teams";
		String imageColumn = "TEAMS";
		String cvModule = "O365TEAMS";
		ArrayList authOUList = new ArrayList();

		if (teamSelected != null && !teamSelected.isEmpty()) {
			resultType = "CHANNELS";
		} else {
			resultType = "TEAMS";
		}

		prop.put("resultType", resultType);

		if (resultType.equalsIgnoreCase("TEAMS")) {
			resultTableName = "O365Teams";
			imageColumn = "OBJECT_CLASS";
			cvModule = "O365TEAMS";
			// reqParams is dereferenced only in teams mode, so a null reqParams fails only when no
			// team is selected.
			authOUList = reqParams.getAuthOUList();
		} else if (resultType.equalsIgnoreCase("CHANNELS")) {
			resultTableName = "O365TeamChannels";
			imageColumn = "OBJECT_CLASS";
			cvModule = "O365TEAMCHANNELS";
		}

		prop.put("resultTableName", resultTableName);
		prop.put("imageColumn", imageColumn);
		prop.put("cvModule", cvModule);
		prop.put("authOUList", authOUList);

		return prop;
	}

	/**
	 * Queries channels inner-joined to their team and filters by the team's account and by the
	 * selected team. Any failure, including a null Boolean flag during unboxing, is caught and the
	 * method returns null.
	 */
	public static DataObject getChannelsListDO(Long o365AccountId, String teamSelected, Criteria crit,
			Integer startIndex, Integer numOfObjects, Boolean isCountQuery, Boolean isPrivateOnly) {

		String[] searchColumns = { "OBJECT_ID", "DISPLAY_NAME", "DESCRIPTION" };
		DataObject dataObj = null;
		Criteria criteria = null;
		String channelTable = "O365TeamChannels";
		String teamsTable = "O365Teams";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(channelTable));
			query.addSelectColumn(Column.getColumn(teamsTable, "OBJECT_ID"));
			Join join = new Join(channelTable, teamsTable, new String[] { "TEAM_ID" }, new String[] { "OBJECT_ID" },
					Join.INNER_JOIN);

			criteria = new Criteria(Column.getColumn(teamsTable, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(channelTable, "TEAM_ID"), teamSelected, QueryConstants.EQUAL));
			// Drops channels whose membership type is exactly "Standard", so every other
			// membership type remains.
			if (isPrivateOnly) {
				criteria = criteria.and(
						new Criteria(Column.getColumn(channelTable, "MEMBERSHIP_TYPE"), "Standard", QueryConstants.NOT_EQUAL));
			}
			criteria = crit != null ? criteria.and(crit) : criteria;
			query.setCriteria(criteria);
			query.addJoin(join);
			// Count queries skip sorting and paging because only the number of rows matters.
			if (!isCountQuery) {
				query.addSortColumn(new SortColumn(channelTable, "DISPLAY_NAME", true));
			}
			// A startIndex of -1 requests all rows; for example, startIndex 20 and numOfObjects 10
			// are passed unchanged as Range(20, 10). startIndex is not read for count queries, so
			// it may be null there.
			if (!isCountQuery && startIndex.intValue() != -1) {
				query.setRange(new Range(startIndex, numOfObjects));
			}

			for (int i = 0; i < searchColumns.length; i++) {
				query.addSelectColumn(Column.getColumn(channelTable, searchColumns[i]));
			}
			dataObj = CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Only the "addTeamsAndChannels" action adds an entry; any other action returns an empty list.
	 * A null cmdAction is caught and also yields an empty list.
	 */
	public static ArrayList getNativeCommandList(String cmdAction, ArrayList teamsAndChannelList,
			String userPrincipalName) {
		ArrayList nativeCommandList = new ArrayList();
		Properties commandProps = null;
		String cmdScript = null;
		try {

			if (cmdAction.equalsIgnoreCase("addTeamsAndChannels")) {
				commandProps = new Properties();

				cmdScript = getAddTeamScript(teamsAndChannelList, userPrincipalName);

				commandProps.put("COMMANDNAME", "TEAMS");
				commandProps.put("CMDLET", cmdScript);

				nativeCommandList.add(commandProps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nativeCommandList;
	}

	/**
	 * Groups the selections by team and emits one Add-TeamUser per distinct team, in the order
	 * each team first appears, followed by that team's channel additions. For example, ["T1",
	 * "T1\C1", "T2\C2"] gives teams [T1, T2] and channels T1->[C1], T2->[C2].
	 */
	public static String getAddTeamScript(ArrayList teamsAndChannelList, String userPrincipalName) {
		String teamScript = "";
		String selected = "";
		String teamId = null;
		String channelId = null;
		ArrayList teamsList = new ArrayList();
		ArrayList<String> privateChannels;
		Hashtable teamsVsPrivateChannelsHash = new Hashtable();
		try {
			for (int i = 0; i < teamsAndChannelList.size(); i++) {
				selected = (String) teamsAndChannelList.get(i);
				teamId = null;
				channelId = null;
				// Only the first backslash splits the entry, so any further backslashes remain
				// part of the channel id.
				if (selected.contains("\\")) {
					teamId = selected.substring(0, selected.indexOf("\\"));
					channelId = selected.substring(selected.indexOf("\\") + 1, selected.length());
				} else {
					teamId = selected;
				}

				if (teamId != null) {
					// A list lookup keeps the first-seen order and drops duplicate team ids.
					if (!teamsList.contains(teamId)) {
						teamsList.add(teamId);
					}
				}

				// Channels are collected per team in input order, and a repeated channel id is
				// added again.
				if (channelId != null) {
					ArrayList checkList = (ArrayList) teamsVsPrivateChannelsHash.get(teamId);
					if (checkList != null && checkList.size() > 0) {
						ArrayList oldList = checkList;
						oldList.add(channelId);
						teamsVsPrivateChannelsHash.put(teamId, oldList);
					} else if (checkList == null) {
						ArrayList newList = new ArrayList();
						newList.add(channelId);
						teamsVsPrivateChannelsHash.put(teamId, newList);
					}
				}
			}

			// Every value passes through getPowerShellEscapedValue before being placed in the
			// script, and the user name is also wrapped in double quotes.
			for (int i = 0; i < teamsList.size(); i++) {
				teamScript += "Add-TeamUser -GroupId " + CommonUtil.getPowerShellEscapedValue(String.valueOf(teamsList.get(i))) + " -User \"" + CommonUtil.getPowerShellEscapedValue(userPrincipalName) + "\";";

				ArrayList channelList = (ArrayList) teamsVsPrivateChannelsHash.get(teamsList.get(i));
				if (channelList != null && channelList.size() > 0) {
					// Retry the channel membership additions up to three times, pausing between attempts
					teamScript += "$count=0;  while($count -le 3){ try {$count++; if($count>3) {break;}";
					privateChannels = (ArrayList) teamsVsPrivateChannelsHash.get(teamsList.get(i));
					// Each attempt reruns every channel addition for the team, so a failure on a
					// later channel repeats the earlier additions on the next attempt.
					for (int j = 0; j < privateChannels.size(); j++) {

						// The cmdlet takes a display name rather than the channel id, so each
						// channel costs one database lookup; an unknown id yields an empty name.
						teamScript += "Add-TeamChannelUser -GroupId " + CommonUtil.getPowerShellEscapedValue(String.valueOf(teamsList.get(i))) + " -DisplayName \""
								+ CommonUtil.getPowerShellEscapedValue(getChannelDisplayName(privateChannels.get(j))) + "\" -User \"" + CommonUtil.getPowerShellEscapedValue(userPrincipalName) + "\";";
					}
					teamScript += "break; } catch{ Start-Sleep -Seconds 5}};";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return teamScript;
	}

	/**
	 * Returns the DISPLAY_NAME of the first matching details row, or an empty string when no row
	 * matches or the lookup fails.
	 */
	public static String getChannelDisplayName(String channelId) {
		String ChannelDisplayName = "";
		Row row=null;
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("O365TeamChannelsGeneralDetails", new Criteria(Column.getColumn("O365TeamChannelsGeneralDetails", "CHANNEL_ID"), channelId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				row = dataObject.getFirstRow("O365TeamChannelsGeneralDetails");
				ChannelDisplayName = (String) row.get("DISPLAY_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ChannelDisplayName;
	}

	/**
	 * Returns the team's name, followed by "(ChannelName)" when the id has the form
	 * "teamId\channelId". If the team is not found but the channel is, the result is only
	 * "(ChannelName)".
	 */
	public static String getTeamDisplayName(String teamId, String domainName) {
		String teamDisplayName = "";
		DataObject dataObject=null;
		Row row =null;
		String channelId = null;
		String tableName = "O365Teams";
		Criteria crit=null;
		Long o365AccountId=0L;
		try {
			// With a null domain the id stays 0 before conversion. An unknown domain makes the
			// property lookup throw, and the method then returns an empty string.
			if (domainName != null) {
				o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
			}
			o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(o365AccountId);

			// The channel part is cut out before teamId is shortened, because both substrings are
			// computed from the original combined value.
			if (teamId.contains("\\")) {
				channelId = teamId.substring(teamId.indexOf("\\") + 1, teamId.length());
				teamId = teamId.substring(0, teamId.indexOf("\\"));
			}

			crit=new Criteria(Column.getColumn("O365Teams", "OBJECT_ID"), teamId, QueryConstants.EQUAL);
			// The team lookup is limited by account only when the converted id is not -1. The
			// channel lookup below uses the same sentinel.
			if(o365AccountId.longValue() != -1L) {
			crit=crit.and(new Criteria(Column.getColumn("O365Teams", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));}
			
			dataObject = CommonUtil.getPersistence().get(tableName, crit);
			if (!dataObject.isEmpty()) {
				row = dataObject.getFirstRow("O365Teams");
				teamDisplayName = (String) row.get("DISPLAY_NAME");
			}
			if (channelId != null) {
				tableName = "O365TeamChannels";
				
				crit=new Criteria(Column.getColumn("O365TeamChannels", "OBJECT_ID"), channelId, QueryConstants.EQUAL);
				if(o365AccountId.longValue() != -1L) {
				crit =crit.and(new Criteria(Column.getColumn("O365TeamChannels", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
				}
				dataObject = CommonUtil.getPersistence().get(tableName, crit);
				if (!dataObject.isEmpty()) {
					row = dataObject.getFirstRow("O365TeamChannels");
					teamDisplayName += "(" +(String) row.get("DISPLAY_NAME")+ ")";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return teamDisplayName;
	}

	/**
	 * Team names from the batch IN query are appended in the order the rows are returned, not in
	 * input order. Combined entries are then resolved one by one with a null domain and appended
	 * after all team names.
	 */
	public static ArrayList getDisplayNameForAudit(ArrayList teamsAndChannel) {
		ArrayList auditList = new ArrayList();
		Row row=null;
		Iterator iterator;
		String displayName="";
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("O365Teams", new Criteria(Column.getColumn("O365Teams", "OBJECT_ID"), teamsAndChannel.toArray(new String[teamsAndChannel.size()]), QueryConstants.IN));
			if (!dataObject.isEmpty()) {
				iterator = dataObject.getRows("O365Teams");
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					displayName = (String) row.get("DISPLAY_NAME");
					auditList.add(displayName);
				}
			}
			for (int i = 0; i < teamsAndChannel.size(); i++) {
				if (((String) teamsAndChannel.get(i)).contains("\\")) {
					auditList.add(getTeamDisplayName((String) teamsAndChannel.get(i), null));
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return auditList;
	}

	/**
	 * Returns the package names stored for the domain. When none are stored, it returns a fixed
	 * built-in list of 13 package names instead. On an error it returns an empty or partial list.
	 */
	public static ArrayList getPolicyPackageList(Long waadDomainId) {
		ArrayList packageList = new ArrayList();
		try {
			Iterator iterator;
			DataObject dataObject = CommonUtil.getPersistence().get("O365TeamsPolicyPackages", new Criteria(Column.getColumn("O365TeamsPolicyPackages", "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				iterator = dataObject.getRows("O365TeamsPolicyPackages");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					packageList.add((String) row.get("PACKAGE_NAME"));
				}
			} else {
				packageList.add("Education_HigherEducationStudent");
				packageList.add("Education_PrimaryStudent");
				packageList.add("Education_PrimaryStudent_RemoteLearning");
				packageList.add("Education_SecondaryStudent");
				packageList.add("Education_Teacher");
				packageList.add("Healthcare_ClinicalWorker");
				packageList.add("Healthcare_InformationWorker");
				packageList.add("Healthcare_Patient_Room");
				packageList.add("Frontline_Manager");
				packageList.add("Frontline_Worker");
				packageList.add("PublicSafety_Officer");
				packageList.add("SmallMediumBusiness_BusinessVoice");
				packageList.add("SmallMediumBusiness_NoBusinessVoice");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return packageList;
	}

	/**
	 * This API is used to get the list of valid object ids from the given list of teams and channels.
	 *
	 * @param objectIds - The list of object ids to check validity.
	 *
	 * @return ArrayList - The list of valid object ids.
	 */
	public static ArrayList<String> getTeamsChannelValidIds(final String[] objectIds) throws Exception {
		// Fetches every matching id in one query, then checks each requested id against the
		// fetched rows. The HashSet drops duplicate ids and does not keep their order. Exceptions
		// are thrown to the caller rather than printed.
		final HashSet<String> objectIdList = new HashSet<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("o365teamsgeneraldetails"));
		query.addSelectColumn(Column.getColumn("o365teamsgeneraldetails", "OBJECT_ID"));
		Criteria criteria = new Criteria(Column.getColumn("o365teamsgeneraldetails", "OBJECT_ID"), objectIds, QueryConstants.IN);
		query.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		if (!dataObject.isEmpty()) {
			for (int i = 0; i < objectIds.length; i++) {
				String id = objectIds[i];
				final Criteria searchCriteria = new Criteria(Column.getColumn("o365teamsgeneraldetails", "OBJECT_ID"), id, QueryConstants.EQUAL);
				// getRow filters the already-fetched DataObject, so this loop issues no further
				// queries.
				final Row row = dataObject.getRow("o365teamsgeneraldetails", searchCriteria);
				if (row != null) {
					objectIdList.add(id);
				}
			}
		}
		return new ArrayList<>(objectIdList);
	}

	/**
	 * This API is used to get the properties containing the lists of selected Teams and Channels.
	 *
	 * @param teamsAndChannelList - The list containing both Teams and Channels selected by user.
	 * @param isRemove - The flag representing whether to add or remove Teams and Channels.
	 *
	 * @return Properties - The properties containing list of Teams and Channels.
	 */
	public static Properties getSelectedTeamsAndChannels(final ArrayList<?> teamsAndChannelList, final boolean isRemove) {
		// When removing, an entry of the form "teamId\channelId" only records its channel, and
		// only plain team entries reach teamsList. For example, ["T1\C1", "T2"] gives teamsList
		// [T2] when removing and [T1, T2] when adding; in both cases teamVsChannels is {T1:[C1]}.
		final Properties valueProps = new Properties();

		try {
			final ArrayList<String> msTeamsList = new ArrayList<>();
			final Hashtable<String, ArrayList<String>> teamsVsPrivateChannelsHash = new Hashtable<>();
			String teamId = null;
			String channelId = null;
			for (final Object obj : teamsAndChannelList) {
				teamId = null;
				channelId = null;
				final String selected = (String) obj;

				if (selected.contains("\\")) {
					teamId = selected.substring(0, selected.indexOf("\\"));
					channelId = selected.substring(selected.indexOf("\\") + 1);

					if (!isRemove && !msTeamsList.contains(teamId)) {
						msTeamsList.add(teamId);
					}
				} else {
					teamId = selected;
					if (!msTeamsList.contains(teamId)) {
						msTeamsList.add(teamId);
					}
				}

				if (channelId != null) {
					final ArrayList<String> checkList = teamsVsPrivateChannelsHash.get(teamId);
					if (checkList != null && !checkList.isEmpty()) {
						checkList.add(channelId);
						teamsVsPrivateChannelsHash.put(teamId, checkList);
					} else if (checkList == null) {
						final ArrayList<String> newList = new ArrayList<>();
						newList.add(channelId);
						teamsVsPrivateChannelsHash.put(teamId, newList);
					}
				}
			}

			// Callers read the results under the keys "teamsList" and "teamVsChannels". If an
			// element is not a String, the cast throws and the Properties object is returned
			// empty.
			valueProps.put("teamsList", msTeamsList);
			valueProps.put("teamVsChannels", teamsVsPrivateChannelsHash);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	return valueProps;
}
}
