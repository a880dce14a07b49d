/*
 * Manages the Restricted Groups folder of a GPO's security settings. It parses the "[Group
 * Membership]" lines held in definedSecuritySettings into per-group JSON entries, renders them as
 * table rows, and sorts and filters those rows. It also applies adds, edits and deletes both to
 * that JSON and to the GPT file. setCurrentStateInBean must run first, because it fills the popup
 * templates in compDetails and builds the group entries that getRHS, getComponentDetails,
 * updateValues and deleteObjects read. getRHS then rebuilds the lookup maps and the cached rows,
 * which getSortedResultView reads and which updateValues and deleteObjects keep in step. Each
 * group is keyed by a numeric id, held as a string in the JSON and as a Long in the maps.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each entry of restrictedGroupDetails holds groupName, groupInAD, settingOrObjectId, a groupSID
 * when groupInAD is true, and compDetails. compDetails has members and memberOf, each holding
 * adList, nonADList and popupDetails.
 */
public class RestrictedGroups extends SecuritySettings {
  /**
   * Popup templates keyed "members" and "memberOf", filled by setCurrentStateInBean. They are
   * copied as the blank starting point of each parsed group and of the add-group modal.
   */
  HashMap compDetails = new HashMap();
  /**
   * Column definitions, set only by getRHS and null before it has run.
   */
  private JSONArray colDetails = null;
  /**
   * Group display name to group id, kept sorted by name for the GroupName column; a name put twice
   * maps to the id put last.
   */
  private TreeMap<String, Long> groupNameVsGroupId = null;
  /**
   * Comma-joined members display text to the ids of groups with exactly that text; groups with
   * equal text share one TreeSet.
   */
  private TreeMap<String, TreeSet> membersVsGroupId = null;
  /**
   * Comma-joined memberOf display text to the ids of groups with exactly that text, built the same
   * way as the members map.
   */
  private TreeMap<String, TreeSet> memberOfVsGroupId = null;
  /**
   * Group id to its table row; these are the same row objects held in rowDetails, so an edit made
   * through this map also shows in rowDetails.
   */
  private HashMap<Long, JSONObject> groupIdVsRowDetails = null;
  
  /**
   * Fills the popup templates, then parses the group entries only when the stored
   * restrictedGroupDetails is empty, so a later call keeps entries already edited. The templates
   * must be in compDetails before getRestrictedGroupsDetails runs, since it copies them. If
   * restrictedGroupDetails is missing, length() throws and the catch only prints the trace.
   */
  @Override
  public void setCurrentStateInBean(HashMap details) {
    try {
      compDetails.putAll(this.getPopupComponents());
      Properties titleVsValues = (Properties)definedSecuritySettings.get("titleVsValues");
      JSONObject restrictedGroupDetails = (JSONObject)definedSecuritySettings.get("restrictedGroupDetails");
      if(restrictedGroupDetails.length() == 0) {
        restrictedGroupDetails = this.getRestrictedGroupsDetails(titleVsValues);
        definedSecuritySettings.put("restrictedGroupDetails", restrictedGroupDetails);
      }
    }catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the empty popup templates. The members popup may pick groups or users and records picks
   * per object type in objectTypeVsSelectedList. The memberOf popup picks only groups and records
   * them in a single selectedList. Both start with empty adList and nonADList, and a JSON failure
   * returns the map partly filled.
   */
  HashMap getPopupComponents() {
    HashMap popupComp =  new HashMap();
    try {
      JSONObject popupDetails = new JSONObject();
      JSONObject members = new JSONObject();
      JSONObject memberof = new JSONObject();
      JSONArray membersPopupObjectTypes = new JSONArray();
      membersPopupObjectTypes.put(PopupSelectionConstants.GROUPS_TYPE.toString());
      membersPopupObjectTypes.put(PopupSelectionConstants.USERLIST_TYPE.toString());
      members.put("adList",new JSONArray());
      members.put("nonADList",new JSONArray());
      popupDetails.put("domainName",this.domainName);
      popupDetails.put("popupId", PopupSelectionConstants.USER_GROUP_CUSTOM_ADD_POPUP.toString());
      popupDetails.put("objectTypes",membersPopupObjectTypes);
      popupDetails.put("objectTypeVsSelectedList", new JSONObject());
      members.put("popupDetails", popupDetails);
      // A fresh object is needed here, because members already holds the previous one and reusing
      // it would change the members template too.
      popupDetails = new JSONObject();
      memberof.put("adList",new JSONArray());
      memberof.put("nonADList",new JSONArray());
      popupDetails.put("domainName",this.domainName);
      popupDetails.put("objectType", PopupSelectionConstants.GROUPS_TYPE.toString());
      popupDetails.put("selectedList", new JSONObject());
      popupDetails.put("popupId", PopupSelectionConstants.GROUP_CUSTOM_ADD_POPUP.toString());
      memberof.put("popupDetails", popupDetails);
      popupComp.put("members", members);
      popupComp.put("memberOf", memberof);
    }catch(Exception e) {
      e.printStackTrace();
    }
    return popupComp;
  }
  
  /**
   * Rebuilds the folder's table from restrictedGroupDetails: four column definitions, one row per
   * group, the lookup maps used for sorting, and the modal data for adding a group. Every per-call
   * structure is reset first, so a second call starts from scratch instead of stacking rows. The
   * returned JSON holds colDetailsArray and rowDetailsArray by reference from the start, so rows
   * added before an exception still reach the caller.
   */
  @Override
  public JSONObject getRHS(HashMap details) {

    JSONArray colDetailsArray = new JSONArray();
    JSONArray rowDetailsArray = new JSONArray();
    JSONArray settingOrObjectIds = new JSONArray();
    JSONObject rhsDetails = new JSONObject();
    
    //data-structures for creating columns,storing row details,settingOrObjectIds
    colDetails = null;
    rowDetails = new JSONArray();
    this.settingOrObjectIds = null;
    
//  uses the value of this variable while splitting a value which is in key=value format;
    keyValueSplitter = "=";
    
//  data-structures for sorting and adding objects
    groupNameVsGroupId = new TreeMap<String, Long>();
    membersVsGroupId = new TreeMap<String, TreeSet>();
    memberOfVsGroupId = new TreeMap<String, TreeSet>();
    groupIdVsRowDetails = new HashMap<Long, JSONObject>();
    
    try {
      
      rhsDetails.put("msg", "success");
      rhsDetails.put("msgType","success");
      rhsDetails.put("colDetails",colDetailsArray);
      rhsDetails.put("rowDetails", rowDetailsArray);
      
      Long folderId = (Long)details.get("folderId");
      this.folderId = folderId;
      rhsDetails.put("folderId", folderId);
      rhsDetails.put("folderType", GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE);
      
      AdventNetResourceBundle rb = this.rb;
      JSONObject restrictedGroupDetails = (JSONObject)definedSecuritySettings.get("restrictedGroupDetails");
      JSONObject colDetailsJson = new JSONObject();
      
      //Creating the columns for the main data-table
      colDetailsJson.put("colName", rb.getString("admp.gpo_mgmt.security.i18n.group_name"));
      colDetailsJson.put("width", "28%");
      colDetailsJson.put("columnName", "GroupName");
      colDetailsJson.put("isSortable", true);
      colDetailsJson.put("isSearchable", true);
      colDetailsJson.put("hasSearchIcon", true);
      colDetailsJson.put("iconClassName", "gpo-search-icon");
      colDetailsJson.put("placeHolder", rb.getString("admp.user_mgmt.hdt_reset_pwd.text.search_group"));
      colDetailsArray.put(colDetailsJson);
      
      colDetailsJson = new JSONObject();
      colDetailsJson.put("colName", rb.getString("admp.gpo_mgmt.security.i18n.members"));
      colDetailsJson.put("width", "30%");
      colDetailsJson.put("columnName", "Members");
      colDetailsJson.put("isSortable", true);
      colDetailsArray.put(colDetailsJson);
      
      colDetailsJson = new JSONObject();
      colDetailsJson.put("colName", rb.getString("admp.gpo_mgmt.security.i18n.memberOf"));
      colDetailsJson.put("columnName", "MemberOf");
      colDetailsJson.put("isSortable", true);
      colDetailsJson.put("width", "30%");
      colDetailsArray.put(colDetailsJson);
      
      // The widths 28%, 30%, 30% and 12% add up to 100%; this last untitled column has no
      // columnName and no sort or search flags.
      colDetailsJson = new JSONObject();
      colDetailsJson.put("colName", "");
      colDetailsJson.put("width", "12%");
      colDetailsArray.put(colDetailsJson);
      
      colDetails = colDetailsArray;
      
      //Creating the Data for the main data-table
//    prefix of the row-id of each row
      String rowIdPrefix = "row_id_";
//    object-id used to uniquely identify a restricted group
      String groupId = null;
//    iterating over the object-ids
      for(
        Iterator groupIdsItr = restrictedGroupDetails.keys(); 
        groupIdsItr.hasNext();
      ) {
        String name = "";
        String members = null;
        String memberOf = null;
        // Keys are group ids stored as strings. Each must parse as a long at the map updates
        // below, or the catch ends the loop early.
        groupId = (String)groupIdsItr.next();
        settingOrObjectIds.put(groupId);

        JSONArray dataArray = new JSONArray();
        JSONObject dataJSON = new JSONObject();
        JSONObject rowDetailJSON = new JSONObject();
        JSONObject linkJSON = new JSONObject();
        JSONObject restrictedDetails = (JSONObject)restrictedGroupDetails.get(groupId);
        
  //      getting the group name to be displayed in the table
        String groupName = (String)restrictedDetails.get("groupName");
        dataJSON.put("text", groupName);
        // A name over 32 characters gets a tooltip, since the cell cuts it with an ellipsis; the
        // members and memberOf cells use 41 characters instead.
        if(groupName.length()>32) {
          dataJSON.put("showToolTip",true);
        }
        dataJSON.put("img", "icn-gpo-group");
        dataJSON.put("showEllipsis", true);
        dataArray.put(dataJSON);
        
  //      getting the members and member-of values
        JSONObject compDetails = restrictedDetails.getJSONObject("compDetails");
        // Both passes build one cell each: AD display names come first, then non-AD names, joined
        // by commas. For example, adList [{name:"Ann"}] with nonADList ["bob"] gives "Ann,bob",
        // and two empty lists give "".
        String[] temp = {"members","memberOf"};
        for(
            String tempName: temp
        ) {
          JSONArray objectArray = null;
          String adOrNonAD;
          String valueString = "";
          JSONObject membersOrMemberOf = compDetails.getJSONObject(tempName);
          String[] list = {"adList","nonADList"};
          
          for(
              int i=0;
              i < list.length; 
              i++
          ){
            adOrNonAD = list[i];
            objectArray = membersOrMemberOf.getJSONArray(adOrNonAD);
            
            if((objectArray != null) & (objectArray.length() > 0)) {
              for(
                  int j =0;
                  j < objectArray.length();
                  j++
              ) {
//                getting the display name of the xb-account
                if(adOrNonAD.equals("adList")) {
                  JSONObject adObject = objectArray.getJSONObject(j);
                  name = adObject.getString("name");
                }else {
                  name = objectArray.getString(j);
                }
//                    appending it with other list-names
                if(valueString.isEmpty()) {
                  valueString = name;
                }else {
                  valueString += "," + name;
                }
              }
            }
//            checking whether the values that we've parsed correspond to the members or member of
//            and storing them accordingly, in later use will be used for sorting.
            if(tempName.equals("members")) {
              members = valueString;
            }else {
              memberOf = valueString;
            }
          }
          dataJSON = new JSONObject();
          dataJSON.put("text", valueString);
          dataJSON.put("showEllipsis",true);
          if(valueString.length() > 41) {
            dataJSON.put("showToolTip",true);
          }
          dataArray.put(dataJSON);
        }
        
  //      adding the group details to the rowDetails list
        rowDetailJSON.put("data", dataArray);
        linkJSON.put("id",groupId);
        linkJSON.put("type","restrictedGroups");
        linkJSON.put("folderId",GPOConstants.RESTRICTED_GROUPS_FOLDER);
        linkJSON.put("folderType",GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE);
        rowDetailJSON.put("linkDetails", linkJSON);
        rowDetailJSON.put("rowId", rowIdPrefix + groupId);
        rowDetailsArray.put(rowDetailJSON);
        
        // Registers the row in all four maps. Because the members and memberOf strings are map
        // keys, groups with identical text land in one TreeSet; for example, two groups with no
        // members both sit under "".
        groupIdVsRowDetails.put(Long.valueOf(groupId), rowDetailJSON);
        groupNameVsGroupId.put(groupName, Long.valueOf(groupId));
        TreeSet tempSet = memberOfVsGroupId.containsKey(memberOf)?memberOfVsGroupId.get(memberOf):new TreeSet();
        tempSet.add(Long.valueOf(groupId));
        memberOfVsGroupId.put(memberOf, tempSet);
        
        tempSet = membersVsGroupId.containsKey(members)?membersVsGroupId.get(members):new TreeSet();
        tempSet.add(Long.valueOf(groupId));
        membersVsGroupId.put(members, tempSet);
        
      }
      rowDetails = rowDetailsArray;
      this.settingOrObjectIds = settingOrObjectIds;
//      adding the popup details
      rhsDetails.put("hasButton", true);
      rhsDetails.put("noObjectsText1",rb.getString("admp.gpo_mgmt.security.i18n.no_groups_available_t1"));
      rhsDetails.put("noObjectsText2",rb.getString("admp.gpo_mgmt.security.i18n.no_groups_available_t2"));
      rhsDetails.put("buttonValue",rb.getString("admp.gpo_mgmt.security.i18n.add_group"));  
      rhsDetails.put("removeText", rb.getString("admp.mgmt.gpo_mgmt.security.i18n.remove_group"));
      JSONObject modalDetails = new JSONObject();
      modalDetails.put("popupId", PopupSelectionConstants.GROUP_CUSTOM_ADD_POPUP.toString());
      modalDetails.put("objectType",PopupSelectionConstants.GROUPS_TYPE.toString());
      modalDetails.put("domainName", domainName);
      modalDetails.put("folderType",GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE);
      
      // Id offered to the next new group: 1 when there are no groups, otherwise the largest
      // existing id plus 10, so ids 1, 2 and 3 give 13. groupId stays null only when the loop
      // never ran.
      long newObjectId = 1L;
      if(groupId != null) {
        TreeSet temp = new TreeSet();
        temp.addAll(this.groupIdVsRowDetails.keySet());
        newObjectId = (Long)temp.last() + 10l;
      }
      
//      adding the CompDetails to the modalDetails
      JSONObject restrictedGroupsComp = new JSONObject();
      JSONObject data = new JSONObject();
      data.put("settingOrObjectId", newObjectId);
      data.put("folderType", GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE);
      // Blank popup templates, so the add modal opens with nothing selected.
      data.put("compDetails", new JSONObject(this.compDetails));
      
//      passing the list of built-in objects of the domain to the UI
      ArrayList<String> builtInIDs = new ArrayList<String>();
      
      // Without a built-in object map, builtInIDs stays the empty list; otherwise it is whatever
      // the map holds for domainName.
      if (domainVsBuiltinObjects != null) {
    	  builtInIDs = domainVsBuiltinObjects.get(domainName);
      }
      
      data.put("builtInIds", FcJSONUtility.listToJSONArray(builtInIDs));
      restrictedGroupsComp.put("msg", data);
      restrictedGroupsComp.put("msgType", "success");
//      adding the uiComponents to the modalDetails
      modalDetails.put("uiComponents", restrictedGroupsComp);
//      adding the modalDetails to the result 
      List groupNames = new ArrayList();
      // The names come out in the TreeMap's ascending order.
      groupNames.addAll(groupNameVsGroupId.keySet());
      rhsDetails.put("objectNames", FcJSONUtility.listToJSONArray(groupNames));
      rhsDetails.put("popupType", "objectPopup");
      rhsDetails.put("modalDetails", modalDetails);
      rhsDetails.put("settingIdsOrObjectIds", settingOrObjectIds);
      
    }catch(Exception e) {
      e.printStackTrace();
    }
    
    return rhsDetails;
  }
  
  /**
   * Orders the cached rows by GroupName, Members or MemberOf, walking the matching TreeMap forward
   * or through descendingMap. With an empty searchResult, every row is emitted and its id
   * collected into settingIdsOrObjectIds. With a non-empty one, only rows whose ids are in it are
   * emitted, and the ids list returned is searchResult itself. It reads the maps built by getRHS,
   * so getRHS must have run first.
   */
  @Override
  public JSONObject getSortedResultView(JSONArray searchResult, String colName, boolean isAscending){
    JSONArray rowDetailsArray = new JSONArray();
    JSONObject rhsDetails = new JSONObject();
    JSONArray objectIds = new JSONArray();
    try {
      rhsDetails.put("msg", "success");
      rhsDetails.put("msgType","success");
      rhsDetails.put("rowDetails", rowDetailsArray);
      rhsDetails.put("settingIdsOrObjectIds", objectIds);
      boolean isSortFromSearch = false;
//      Getting the search Result.If the search result are present simply return those,by sorting them
      if(searchResult.length()>0) {
        isSortFromSearch = true;
        rhsDetails.put("settingIdsOrObjectIds", searchResult);
      }
      // Working copy of the searched ids; each matched id is removed from it, so the walk can stop
      // once all of them have been found.
      List searchResultIds = FcJSONUtility.JSONArrayToList(searchResult);
      
      // Any column name other than GroupName, Members or MemberOf falls through to the last branch
      // and sorts by MemberOf descending.
      if(!colName.equalsIgnoreCase("GroupName")) {
        Set<Map.Entry<String, TreeSet>> entries = null;
//        Getting the entries of the map for sorting
        if(isAscending && colName.equalsIgnoreCase("Members")) {
          entries = membersVsGroupId.entrySet();
        }else if(colName.equalsIgnoreCase("Members")){
          entries = membersVsGroupId.descendingMap().entrySet();
        }
        else if(isAscending && colName.equalsIgnoreCase("MemberOf")){
          entries = memberOfVsGroupId.entrySet();
        }else{
          entries = memberOfVsGroupId.descendingMap().entrySet();
        }
        
//        If the search are present,iterating the list until the list of search ids are 0  
        Iterator entriesItr = entries.iterator();
        
        // Groups sharing one members or memberOf string come out in ascending id order even when
        // descending, because only the map keys are reversed, not each TreeSet. For example, "a"
        // to {4,7} and "b" to {2} descending gives 2, 4, 7.
        while(entriesItr.hasNext() && (!isSortFromSearch || (isSortFromSearch && searchResultIds.size() > 0))) {
          Map.Entry<String, TreeSet<Long>> entry = (Map.Entry) entriesItr.next();
          TreeSet settingIdSet = entry.getValue();
          Iterator itr = settingIdSet.iterator();
          while(itr.hasNext()) {
            Long objectId = (Long)itr.next();
            if(isSortFromSearch && searchResultIds.contains(objectId.intValue())) {
//              removing the matched id from the search result list so it is not matched again
              rowDetailsArray.put(this.groupIdVsRowDetails.get(objectId));
              searchResultIds.remove(searchResultIds.indexOf(objectId.intValue()));
              
            }else if(!isSortFromSearch) {
              objectIds.put(objectId);
              rowDetailsArray.put(this.groupIdVsRowDetails.get(objectId));
            }
          }
        }
      }else {
        Set<Map.Entry<String, Long>> entries = null;
//        Getting the entries of the groupNames list for sorting
        if(isAscending) {
          entries = groupNameVsGroupId.entrySet();
        }else {
          entries = groupNameVsGroupId.descendingMap().entrySet();
        }
        
//        If the search are present,iterating the list until the list of search ids are 0  
        Iterator entriesItr = entries.iterator();
        // Each name maps to a single id, so each entry yields at most one row.
        while(entriesItr.hasNext() && (!isSortFromSearch || (isSortFromSearch && searchResultIds.size() > 0))) {
          Map.Entry<String, Long> entry = (Map.Entry) entriesItr.next();
          Long groupId = entry.getValue();
          
          if(isSortFromSearch && searchResultIds.contains(groupId.intValue())) {
//            removing the matched id from the search result list so it is not matched again
            rowDetailsArray.put(this.groupIdVsRowDetails.get(groupId));
            searchResultIds.remove(searchResultIds.indexOf(groupId.intValue()));
          }else if(!isSortFromSearch){
            rowDetailsArray.put(this.groupIdVsRowDetails.get(groupId));
            objectIds.put(groupId);
          }
        }
      }
      
    }catch(Exception e) {
      e.printStackTrace();
    }
    return rhsDetails;
  }
  
  /**
   * Returns the stored entry for objectId as msg, after writing folderType, folderId and
   * state=true into that same stored object, so those fields stay on it afterwards. An unknown id
   * makes getJSONObject throw, and the catch returns an empty object.
   */
  @Override
  public JSONObject getComponentDetails(long objectId, long folderId) {
    JSONObject json = new JSONObject();
    try {
      JSONObject restrictedGroupDetails = (JSONObject)definedSecuritySettings.get("restrictedGroupDetails");
      restrictedGroupDetails = restrictedGroupDetails.getJSONObject(((Long)objectId).toString());
      restrictedGroupDetails.put("folderType", GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE);
      restrictedGroupDetails.put("folderId", GPOConstants.RESTRICTED_GROUPS_FOLDER);
      restrictedGroupDetails.put("state", true);
      json.put("msg", restrictedGroupDetails);
      json.put("msgType", "success");
      json.put("settingOrObjectId", objectId);
    }catch(Exception e) {
      e.printStackTrace();
    }
    return json;
  }
  
  /**
   * Saves a group added or edited in the modal. It builds the Members and Memberof lines and
   * writes them to the GPT file, then audits the change. It stores the member lists and popup
   * selections in restrictedGroupDetails and updates the cached row and lookup maps. The input
   * needs settingOrObjectId and details with groupInAD, groupName, groupSID when in AD, and
   * members and memberOf each holding adList and nonADList. An id not yet in
   * restrictedGroupDetails is treated as new, and a failure returns msgType "error" with the
   * exception message.
   */
  @Override
  public JSONObject updateValues(String setttingOrObjectDetails,long loginId,String hostId) {
    JSONObject details = new JSONObject();
//    this json is used to create the per-group json to be updated in the defined Settings
    JSONObject newRestrictedGroup = new JSONObject();
    try {
      JSONObject objectDetails = new JSONObject(setttingOrObjectDetails);
      Long objectId = objectDetails.getLong("settingOrObjectId");
      JSONObject memberAndMemberOfDetails = objectDetails.getJSONObject("details");
      JSONObject restrictedGroupDetails = (JSONObject) definedSecuritySettings.get("restrictedGroupDetails");
      JSONObject oldCompDetails = null;
      boolean isNew = false;
//      flag to know whether the selected group exists in AD
      boolean isGroupInAD = memberAndMemberOfDetails.getBoolean("groupInAD");
      String groupNameForAudit = memberAndMemberOfDetails.getString("groupName");
      // For an existing group, the stored compDetails object itself is fetched, so the puts
      // further down edit the stored entry in place.
      if(restrictedGroupDetails.has(objectId.toString())) {
        oldCompDetails = restrictedGroupDetails.getJSONObject(objectId.toString()).getJSONObject("compDetails");
      }else {
        // A new group's compDetails is this empty object. It is filled below, and the whole entry
        // is stored in restrictedGroupDetails only after the GPT write and the audit have
        // returned.
        isNew = true;
        oldCompDetails = new JSONObject();
//        adding the new group details to the json before the name of the group gets changed(in-case of xb-account selection)
        newRestrictedGroup.put("groupName", groupNameForAudit);
        newRestrictedGroup.put("groupInAD",isGroupInAD);
        newRestrictedGroup.put("settingOrObjectId", objectId);
        if(isGroupInAD) {
          String temp = memberAndMemberOfDetails.getString("groupSID");
          newRestrictedGroup.put("groupSID",temp);
        }
        newRestrictedGroup.put("compDetails", oldCompDetails);
      }
//      storing name,members string and memberOf string which are used for accessing the data-structures
      String groupName = "";
      String members = null;
      String memberOf = null;
      
//      adding the asterisk in-case the object is present in the AD
      if(isGroupInAD) {
        groupName = "*" + memberAndMemberOfDetails.getString("groupSID");
      }else {
        groupName = groupNameForAudit;
      }
      
      String strForGpt = new String();
      JSONObject forUI = new JSONObject();
      forUI.put("isNew", isNew);
      forUI.put("groupName", groupNameForAudit);
//      iterating twice for the members and member-of manipulation
      String[] temp = {"members","memberOf"};
      for(
          String tempName: temp
      ) {
        JSONArray objectArray = null;
        String adOrNonAD;
        String valueString = "";
        String uiString = "";
        String key = "";
        
        // Keys take the form "<name>__Members = " and "<name>__Memberof = ", which is the form
        // getRestrictedGroupsDetails splits and reads back.
        if(tempName.equals("members")) {
          key = groupName + "__Members = ";
        }else {
          key = groupName + "__Memberof = ";
        }
        
        JSONObject membersOrMemberOf = memberAndMemberOfDetails.getJSONObject(tempName);
        String[] list = {"adList","nonADList"};
        for(
            int i=0;
            i < list.length; 
            i++
        ){
          adOrNonAD = list[i];
          objectArray = membersOrMemberOf.getJSONArray(adOrNonAD);
          
          if((objectArray != null) & (objectArray.length() > 0)) {
            for(
                int j =0;
                j < objectArray.length();
                j++
            ) {
              String name ="";
//            getting the sid of the xb-account
              if(adOrNonAD.equals("adList")) {
                JSONObject adObject = objectArray.getJSONObject(j);
                name = "*" + adObject.getString("sid");
//                getting the group name to be displayed on the UI
                if(uiString.isEmpty()) {
                  uiString += adObject.getString("name");
                }else {
                  uiString += "," + adObject.getString("name");
                }
              }else {
                name = objectArray.getString(j);
                if(uiString.isEmpty()) {
                  uiString += name;
                }else {
                  uiString += "," + name;
                }
              }
//            appending it with other list-names
              if(valueString.isEmpty()) {
                valueString = name;
              }else {
                valueString += "," + name;
              }
            }
          }
        }
        forUI.put(tempName, uiString);
        uiString = "";
//        adding keys and values to the members and member-of
        strForGpt += (key+valueString + "\n");
      }
//      writing to the GPT file
      synchronized(GPOMgmtBean.getSyncObject(gpoUniqId)) {
        this.updateValuesToGPT(groupName+"__","[Group Membership]",strForGpt,true);
        this.writeInRemoteGpt("[Group Membership]",-1);
      }
//      auditing the data(new or old)
      auditData(loginId,hostId,groupNameForAudit,forUI.getString("members"),forUI.getString("memberOf"));
      
      JSONObject newMembers = new JSONObject();
      JSONObject newMemberOf = new JSONObject();
      
//      creating new per group json,when it is being added to the restrictedGroupDetails/definedSettings
      JSONArray membersADArray = null;
      JSONObject membersPopupDetails = null;
      JSONArray membersObjectTypes = null;
      JSONObject objectTypeVsSelectedList = null;
      
      // Rebuilds the members popup state from the submitted adList: one empty selection map per
      // object type, then each entry's sid mapped to its sam under its objectType. Every adList
      // entry must therefore carry objectType, sid and sam.
      membersADArray = memberAndMemberOfDetails.getJSONObject("members").getJSONArray("adList");
      membersPopupDetails = new JSONObject();
      membersObjectTypes = new JSONArray();
      membersObjectTypes.put(PopupSelectionConstants.USERLIST_TYPE.toString());
      membersObjectTypes.put(PopupSelectionConstants.GROUPS_TYPE.toString());
      membersPopupDetails.put("popupId", PopupSelectionConstants.USER_GROUP_CUSTOM_ADD_POPUP.toString());
      membersPopupDetails.put("objectTypes", membersObjectTypes);
      membersPopupDetails.put("domainName",this.domainName);
      objectTypeVsSelectedList = new JSONObject();
      membersPopupDetails.put("objectTypeVsSelectedList",objectTypeVsSelectedList);
      
      for(
          int i=0;
          i < membersObjectTypes.length();
          i++
      ) {
        JSONObject selectedList = new JSONObject();
        objectTypeVsSelectedList.put(membersObjectTypes.getString(i), selectedList);
        
      }
      for(
          int i=0;
          i < membersADArray.length();
          i++
      ) {
        JSONObject adObject = membersADArray.getJSONObject(i);
        JSONObject newSelectedPopupSelcted = objectTypeVsSelectedList.getJSONObject(adObject.getString("objectType"));
        newSelectedPopupSelcted.put(adObject.getString("sid"), adObject.getString("sam"));
      }
      newMembers.put("adList", memberAndMemberOfDetails.getJSONObject("members").getJSONArray("adList"));
      newMembers.put("nonADList", memberAndMemberOfDetails.getJSONObject("members").getJSONArray("nonADList"));
      newMembers.put("popupDetails", membersPopupDetails);
      oldCompDetails.put("members", newMembers);
      
      JSONObject memberOfPopupDetails = null;
      memberOfPopupDetails = new JSONObject();
      memberOfPopupDetails.put("popupId", PopupSelectionConstants.GROUP_CUSTOM_ADD_POPUP.toString());
      memberOfPopupDetails.put("objectType", PopupSelectionConstants.GROUPS_TYPE.toString());
      // memberOf keeps a single sid-to-sam map, since it picks only groups.
      JSONArray memberOfADArray = memberAndMemberOfDetails.getJSONObject("memberOf").getJSONArray("adList");
      
      JSONObject newMemberOfSelectedList = new JSONObject();
      memberOfPopupDetails.put("selectedList", newMemberOfSelectedList);
      memberOfPopupDetails.put("domainName",this.domainName);
      for(
          int i=0;
          i < memberOfADArray.length();
          i++
      ) {
        JSONObject adObject = memberOfADArray.getJSONObject(i);
        newMemberOfSelectedList.put(adObject.getString("sid"), adObject.getString("sam"));
      }
      newMemberOf.put("adList", memberAndMemberOfDetails.getJSONObject("memberOf").getJSONArray("adList"));
      newMemberOf.put("nonADList", memberAndMemberOfDetails.getJSONObject("memberOf").getJSONArray("nonADList"));
      newMemberOf.put("popupDetails", memberOfPopupDetails);
      oldCompDetails.put("memberOf", newMemberOf);
      
//      changing the names of the strings that are used to access the data-structures
//      later forUI will be sent to the Side UI
      groupName = forUI.getString("groupName");
      members = forUI.getString("members");
      memberOf = forUI.getString("memberOf");
      
//      adding the json to the definedSettings if the request is newly added
      if(isNew) {
        restrictedGroupDetails.put(objectId.toString(), newRestrictedGroup);
        JSONObject rowDetailJSON = new JSONObject();
        JSONObject linkJSON = new JSONObject();
        JSONObject dataJSON = new JSONObject();
        JSONArray dataArray = new JSONArray();
        
//        adding the name,members and memberof to the UI
        dataJSON.put("img", "icn-gpo-group");
        dataJSON.put("text", groupName);
        // The cells are built the same way as in getRHS, so a new row shows and sorts like the
        // loaded ones.
        if(groupName.length() > 32) {
          dataJSON.put("showToolTip", true);
        }
        dataJSON.put("showEllipsis", true);
        dataArray.put(dataJSON);
        
        dataJSON = new JSONObject();
        dataJSON.put("text", members);
        if(members.length() > 41) {
          dataJSON.put("showToolTip", true);
        }
        dataJSON.put("showEllipsis", true);
        dataArray.put(dataJSON);
        
        dataJSON = new JSONObject();
        dataJSON.put("text", memberOf);
        if(memberOf.length() > 41) {
          dataJSON.put("showToolTip", true);
        }
        dataJSON.put("showEllipsis", true);
        dataArray.put(dataJSON);
        
        rowDetailJSON.put("data", dataArray);
        linkJSON.put("id",objectId);
        linkJSON.put("type","restrictedGroups");
        linkJSON.put("folderId",GPOConstants.RESTRICTED_GROUPS_FOLDER);
        linkJSON.put("folderType",GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE);
        rowDetailJSON.put("linkDetails", linkJSON);
        rowDetailJSON.put("rowId", "row_id_" + objectId);
        forUI.put("row",rowDetailJSON);
        
        groupIdVsRowDetails.put(objectId, rowDetailJSON);
        groupNameVsGroupId.put(groupName, objectId);
        
        TreeSet tempSet = memberOfVsGroupId.containsKey(memberOf)?memberOfVsGroupId.get(memberOf):new TreeSet();
        tempSet.add(objectId);
        memberOfVsGroupId.put(memberOf, tempSet);
        
        tempSet = membersVsGroupId.containsKey(members)?membersVsGroupId.get(members):new TreeSet();
        tempSet.add(objectId);
        membersVsGroupId.put(members, tempSet);
        
        // objectNames and settingIdsOrObjectIds are rebuilt from the maps, so the client receives
        // complete lists that include the new group.
        List groupNames = new ArrayList();
        groupNames.addAll(groupNameVsGroupId.keySet());
        details.put("objectNames", FcJSONUtility.listToJSONArray(groupNames));
        groupNames = new ArrayList();
        groupNames.addAll(this.groupIdVsRowDetails.keySet());
        this.settingOrObjectIds = FcJSONUtility.listToJSONArray(groupNames);
        details.put("settingIdsOrObjectIds", this.settingOrObjectIds);
        this.rowDetails.put(rowDetailJSON);
        // For a new group, the client gets the ready row instead of the three strings.
        forUI.remove("groupName");
        forUI.remove("members");
        forUI.remove("memberOf");
      }else {
//        managing the members and member-of(side table)
        TreeSet groupIdSet = null;
        // Moves the id: it is dropped from whichever members set holds it and added under the new
        // string, then removeEntryfromMap is applied to the map.
        for(
            Object m : membersVsGroupId.entrySet()
        ) {
          Map.Entry<String,TreeSet<Long>> entry = (Map.Entry) m;
          groupIdSet = entry.getValue();
          if(groupIdSet.contains(objectId)) {
            groupIdSet.remove(objectId);
          }
        }
        groupIdSet = membersVsGroupId.containsKey(members)?membersVsGroupId.get(members):new TreeSet();
        groupIdSet.add(objectId.longValue());
        membersVsGroupId.put(members, groupIdSet);
        this.removeEntryfromMap(membersVsGroupId);
//        managing the UI(main-table)
        JSONObject rowDetails = groupIdVsRowDetails.get(objectId);
        // Index 1 of data is the Members cell and index 2 the MemberOf cell. The row object is
        // shared with rowDetails, so the cached table changes too, while the name cell is left as
        // it was.
        JSONObject dataJSON = rowDetails.getJSONArray("data").getJSONObject(1);
        dataJSON.put("text", members);
        
        for(
            Object m : memberOfVsGroupId.entrySet()
        ) {
          Map.Entry<String,TreeSet<Long>> entry = (Map.Entry) m;
          groupIdSet = entry.getValue();
          if(groupIdSet.contains(objectId.longValue())) {
            groupIdSet.remove(objectId.longValue());
          }
        }
        groupIdSet = memberOfVsGroupId.containsKey(memberOf)?memberOfVsGroupId.get(memberOf):new TreeSet();
        groupIdSet.add(objectId);
        memberOfVsGroupId.put(memberOf, groupIdSet);
        this.removeEntryfromMap(memberOfVsGroupId);
//         managing the UI(main-Table)
        rowDetails = groupIdVsRowDetails.get(objectId);
        dataJSON = rowDetails.getJSONArray("data").getJSONObject(2);
        dataJSON.put("text", memberOf);
      }
      
      details.put("updatedValues",forUI);
      details.put("msgType","success");
      
    }catch(LocalizedException le){
      le.printStackTrace();
      try {
        details.put("msg", le.getMessage(rb));
        details.put("msgType", "error");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }catch(Exception e) {
      try {
        e.printStackTrace();
        details.put("msg", e.getMessage());
        details.put("msgType", "error");
      } catch (Exception Ee) {
        Ee.printStackTrace();
      }
    }
    return details;
  }
  
  /**
   * Parses the "[Group Membership]" lines into entries keyed "1", "2" and so on, in the order
   * their line pairs complete. A key containing "_Members" fills the members side, and any other
   * key fills the memberOf side. An entry is stored once both sides have been seen since the
   * previous entry. The group name comes only from a Members key, resolved through
   * SecuritySettingsUtil.getNames. An absent or empty section returns an empty object.
   */
  public JSONObject getRestrictedGroupsDetails(Properties titleVsValues) {
    JSONObject restrictedGroupDetails = new JSONObject();
    try {
      Integer settingOrObjectId = 1;
      if(titleVsValues.containsKey("[Group Membership]")) {
        ArrayList grouplines = (ArrayList) titleVsValues.get("[Group Membership]");
        if(!grouplines.isEmpty()) {
          boolean isMembersProcessed = false;
          boolean isMemberOfProcessed = false;
          JSONObject rowDetails = new JSONObject();
          // HashMap.clone is shallow, so members and memberOf are re-parsed from text to get
          // copies whose edits do not reach the templates in the compDetails field.
          JSONObject compDetails = new JSONObject((HashMap) this.compDetails.clone());
          JSONObject members = new JSONObject(compDetails.getJSONObject("members").toString());
          JSONObject memberof = new JSONObject(compDetails.getJSONObject("memberOf").toString());
          JSONArray adList = null;
          JSONArray nonADList = null;
          Iterator groupLinesItr = grouplines.iterator();
          String key;
          String value = null;
          String groupName = "";
          String groupSid = "";
          boolean groupInAD = false;
          while(groupLinesItr.hasNext()) {
            String line =  (String) groupLinesItr.next();
            // Only the text between the first and second "=" is kept as the value, and a line with
            // no second part gets an empty value.
            String[] keyVsValues = line.split("=");
            key = keyVsValues[0];
            if(keyVsValues.length > 1) {
              value = keyVsValues[1];
            } else {
              value = "";
            }
            JSONObject popupDetails;
            JSONArray membersPopupObjectTypes;
            JSONObject objectTypeVsSelectedList;
            if(key.contains("_Members")) {
              adList = new JSONArray();
              nonADList = new JSONArray();
              popupDetails = new JSONObject(members.getJSONObject("popupDetails").toString());
              membersPopupObjectTypes = popupDetails.getJSONArray("objectTypes");
              objectTypeVsSelectedList = new JSONObject(popupDetails.getJSONObject("objectTypeVsSelectedList").toString());
//             Forming the name of the group(xb-acc-name if domain-name is present) 
              groupName =  key.substring(0, key.indexOf("__Members"));
              SecuritySettingsUtil.getNames(groupName,nonADList,adList,PopupSelectionConstants.GROUP_CUSTOM_ADD_POPUP.toString(),domainName,new JSONObject(), domainVsBuiltinObjects.get(domainName));
              if(adList.length() > 0) {
                if(adList.getJSONObject(0).getBoolean("isBuiltIn")) {
                  groupName = adList.getJSONObject(0).getString("sam");
                }else {
                  groupName = adList.getJSONObject(0).getString("name");
                }
                groupSid = adList.getJSONObject(0).getString("sid");
                groupInAD = true;
              }else if(nonADList.length() > 0){
                groupName = nonADList.getString(0);
              }
              // One empty selection map per members object type, which the lookup of the value
              // below can fill.
              for(
                  int i=0;
                  i < membersPopupObjectTypes.length();
                  i++
              ) {
                JSONObject selectedList = new JSONObject();
                objectTypeVsSelectedList.put(membersPopupObjectTypes.getString(i), selectedList);
                
              }
              // Fresh arrays, so the group-name lookup above does not leak into the member lists.
              adList = new JSONArray();
              nonADList = new JSONArray();
              if(!value.isEmpty()) {
                SecuritySettingsUtil.getNames(value,nonADList,adList,PopupSelectionConstants.GROUP_CUSTOM_ADD_POPUP.toString(),this.domainName,objectTypeVsSelectedList,domainVsBuiltinObjects.get(domainName));
              }
              isMembersProcessed = true;
              members.put("adList", adList);
              members.put("nonADList", nonADList);
              popupDetails.put("objectTypeVsSelectedList",objectTypeVsSelectedList);
              members.put("popupDetails", popupDetails);
            }else {
              adList = new JSONArray();
              nonADList = new JSONArray();
              popupDetails = new JSONObject(memberof.getJSONObject("popupDetails").toString());
              objectTypeVsSelectedList = new JSONObject(popupDetails.getJSONObject("selectedList").toString());
              JSONObject selectedList = new JSONObject();
              objectTypeVsSelectedList.put(PopupSelectionConstants.GROUPS_TYPE.toString(), selectedList);
              if(!value.isEmpty()) {
                SecuritySettingsUtil.getNames(value,nonADList,adList,PopupSelectionConstants.USER_GROUP_CUSTOM_ADD_POPUP.toString(),this.domainName,objectTypeVsSelectedList,domainVsBuiltinObjects.get(domainName));
              }
              memberof.put("adList", adList);
              memberof.put("nonADList", nonADList);
              popupDetails.put("selectedList",selectedList);
              memberof.put("popupDetails", popupDetails);
              isMemberOfProcessed = true;
            }
            // Once a pair is complete, every per-entry variable is reset. settingOrObjectId counts
            // only completed pairs, so ids start at 1 with no gaps.
            if(isMembersProcessed && isMemberOfProcessed) {
              compDetails.put("members", members);
              compDetails.put("memberOf", memberof);
//              adding the compDetails to rowDetails
              rowDetails.put("settingOrObjectId", settingOrObjectId);
              rowDetails.put("groupName", groupName);
              rowDetails.put("groupInAD", groupInAD);
              if(groupInAD) {
                rowDetails.put("groupSID", groupSid);
              }
              rowDetails.put("compDetails", compDetails);
//              adding the rowDetails To the Defined Settings(common-side) json
              restrictedGroupDetails.put(settingOrObjectId.toString(), rowDetails);
//              resetting the variables to reuse the same variables
              isMemberOfProcessed = false;
              isMembersProcessed = false;
              groupInAD = false;
              groupSid = "";
              rowDetails = new JSONObject();
              compDetails = new JSONObject((HashMap) this.compDetails.clone());
              members = new JSONObject(compDetails.getJSONObject("members").toString());
              memberof = new JSONObject(compDetails.getJSONObject("memberOf").toString());
              settingOrObjectId++; 
            }
          }
        }
      }
    }catch(Exception e ) {
      e.printStackTrace();
    }
    return restrictedGroupDetails;
  }

  /**
   * Removes one group: its lines are deleted from the GPT file, and it is dropped from
   * restrictedGroupDetails, the four lookup maps and the cached rows. The delete is then audited,
   * and the remaining names and ids are returned. The GPT key is rebuilt as in updateValues: "*"
   * plus the SID for AD groups, the plain name otherwise. params needs objectId, loginId and
   * hostId, and an unknown id makes getJSONObject throw before anything changes.
   */
  @Override
  public JSONObject deleteObjects(JSONObject params) {
    JSONObject result = new JSONObject();
    try {
      long objectId  = params.getLong("objectId");
      String key = "";
      JSONObject restrictedGroupDetails = (JSONObject)definedSecuritySettings.get("restrictedGroupDetails");
      JSONObject group = restrictedGroupDetails.getJSONObject(((Long)objectId).toString());
      
      if(group.getBoolean("groupInAD")) {
        key = "*" + group.getString("groupSID");
      }else {
        key = group.getString("groupName");
      }
      
      synchronized(GPOMgmtBean.getSyncObject(gpoUniqId)) {
        // An empty value with false is passed here, where updateValues passes the new lines with
        // true.
        this.updateValuesToGPT(key+"__","[Group Membership]","",false);
        this.writeInRemoteGpt("[Group Membership]",-1);
      }
      
      String groupNameForAudit = null;
      String members = null;
      String memberOf = null;
//      removing the values from the definedSettings
      restrictedGroupDetails.remove(((Long)objectId).toString());
      
//      removing the row-details from all the data-structres
      for(
          Object m : groupNameVsGroupId.entrySet()
      ) {
        Map.Entry<String,Long> entry = (Map.Entry)m;
        Long value = entry.getValue();
        if(((Long)objectId).compareTo(value) == 0) {
          groupNameForAudit = entry.getKey();
          break;
        }
      }
      
      groupNameVsGroupId.remove(groupNameForAudit);
      this.groupIdVsRowDetails.remove((Long)objectId);
      
      TreeSet groupIdSet = null;
      
      // The loop stops at the first set holding the id, after which removeEntryfromMap is applied
      // to the map.
      for(
          Object m : this.membersVsGroupId.entrySet()
      ) {
        Map.Entry<String,TreeSet<Long>> entry = (Map.Entry) m;
        groupIdSet = entry.getValue();
        if(groupIdSet.contains(objectId)) {
          members = entry.getKey();
          groupIdSet.remove(objectId);
          break;
        }
      }
      this.removeEntryfromMap(membersVsGroupId);
      
      for(
          Object m : this.memberOfVsGroupId.entrySet()
      ) {
        Map.Entry<String,TreeSet<Long>> entry = (Map.Entry) m;
        groupIdSet = entry.getValue();
        if(groupIdSet.contains(objectId)) {
          memberOf = entry.getKey();
          groupIdSet.remove(objectId);
          break;
        }
      }
      this.removeEntryfromMap(memberOfVsGroupId);
      
      // The three-argument audit passes null lists, which records a deleted state.
      this.auditData(params.getLong("loginId"),params.getString("hostId"),groupNameForAudit);
      
//      getting the group names after delete operation
      List groupNames = new ArrayList();
      groupNames.addAll(groupNameVsGroupId.keySet());
      result.put("objectNames", FcJSONUtility.listToJSONArray(groupNames));
      
//      getting the settingIds or objectIds after the delete operation
      groupNames = new ArrayList();
      groupNames.addAll(this.groupIdVsRowDetails.keySet());
      this.settingOrObjectIds = FcJSONUtility.listToJSONArray(groupNames);
      result.put("settingIdsOrObjectIds", this.settingOrObjectIds);
      
//      deleting the row-details from the main side-table
      int i = 0;
      for(
          i =0;
          i< this.rowDetails.length();
          i++
      ) {
        JSONObject row = this.rowDetails.getJSONObject(i);
        String rowId = row.getString("rowId");
        if(rowId.equalsIgnoreCase("row_id_" + objectId)) {
//          breaking the loop and resetting the main-table
          break;
        }
      }
      JSONArray tempRowDetails = new JSONArray();
      for(int j = 0;j < this.rowDetails.length(); j++) {
        if(j!=i) {
          tempRowDetails.put(this.rowDetails.getJSONObject(j));
        }
      }
      this.rowDetails = tempRowDetails;
      result.put("msg", "success");
      result.put("msgType", "success");
      // On success the result returns here; a LocalizedException adds the localized error, and any
      // other exception returns the result as filled so far.
      return result;
    }catch(LocalizedException le){
      try {
        result.put("msg", le.getMessage(rb));
        result.put("msgType", "error");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }catch(Exception e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Delete audit: the null members and memberOf select the deleted-state attribute in the full
   * method.
   */
  private void auditData(Long loginId,String hostId,String groupNameForAudit) throws Exception{
    this.auditData(loginId,hostId,groupNameForAudit,null,null);
  }
  
  /**
   * Writes one audit record: the module, the group name, and then either the members and memberOf
   * text or a deleted state. One DataObject is filled, passed to TechAuditAPI, marked with its
   * status, then persisted. Members and memberOf are recorded only when both are non-null, and
   * exceptions propagate to the caller.
   */
  private void auditData(Long loginId,String hostId,String groupNameForAudit,String members,String memberOf) throws Exception{
    DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
    Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11002), auditDataObj, rb);
    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
    
    Hashtable audit_info = new Hashtable();
    audit_info.put("object_id", object_id);
   
    String auditMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
    ArrayList<Properties> modifyAttributeList = new ArrayList<Properties>();
    Properties auditprop;
    auditprop = new Properties();
    auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.module_name"));
    auditprop.put("ATTRIB_VALUE", rb.getString("admp.gpo_mgmt.win_folder_name_restricted_groups"));
    modifyAttributeList.add(auditprop);
    
    auditprop = new Properties();
    auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.ad_explorer.view_props.computer.attrib_disp_name.group_name"));
    auditprop.put("ATTRIB_VALUE", groupNameForAudit);
    modifyAttributeList.add(auditprop);
    
    auditprop = new Properties();
    if(members != null && memberOf != null) {
      auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.ad_explorer.view_props.group.attrib_disp_name.members"));
      auditprop.put("ATTRIB_VALUE", members);
      modifyAttributeList.add(auditprop);
      auditprop = new Properties();
      auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.ad_explorer.view_props.computer.attrib_disp_name.member_of"));
      auditprop.put("ATTRIB_VALUE", memberOf);
    }else {
      auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.reports.o365.State"));
      auditprop.put("ATTRIB_VALUE", rb.getString("admp.gpo_mgmt.security.i18n.deleted"));
    }
    // Adds whichever property the branch above built last: the memberOf attribute or the deleted
    // state.
    modifyAttributeList.add(auditprop);
    
    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos"), this.gpoName, this.domainName, 
                                                                        modifyAttributeList, new ArrayList<Properties>(), new ArrayList(), new ArrayList(),
                                                                        new ArrayList(), auditMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
    
    audit_info.put("error_msg", auditMessage);
    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
    CommonUtil.getPersistence().update(auditDataObj);
  }

  /**
   * A shallow HashMap copy: callers can add or remove keys without touching the cache, but the row
   * JSON objects themselves are shared.
   */
  @Override
  public HashMap getIdVsRowDetails() {
    return (HashMap)(groupIdVsRowDetails.clone());
  }
  
  /**
   * A shallow TreeMap copy in name order; the ids inside are shared with the cache.
   */
  @Override
  public TreeMap getNameVsId() {
    return (TreeMap)(groupNameVsGroupId.clone());
  }

  /**
   * Returns a deep copy by re-parsing the text; colDetails is null until getRHS has run.
   */
  @Override
  public JSONArray getColDetails() throws Exception{
    return new JSONArray(colDetails.toString());
  }
}
