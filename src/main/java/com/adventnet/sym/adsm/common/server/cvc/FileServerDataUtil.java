/*
 * Moves file-server compliance selections between JSON and the rows of a DataObject, and back
 * again. The fill methods write folder-level, folder-selection, permission and access-mask rows.
 * The get methods read those rows back into JSON arrays and Properties lists. Each access-mask row
 * points to its permission row by storing that row's INPUT_ID in PERM_DATA_ID, and every reader
 * joins on that link. getUnAuthorizedPermissionsDO splits the permission rows against an
 * ADMPAuthObject: it deletes rows from the given DataObject and records each removal in a separate
 * result DataObject. Most methods catch exceptions, print the stack trace, and return whatever
 * they have built so far.
 */
package com.adventnet.sym.adsm.common.server.cvc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileServerDataUtil {

	/**
	 * Reads only the first key of jsonObj, whatever its name, and adds at most one
	 * CVCFolderLevelData row; an empty object adds nothing. The value must be an Integer, which is
	 * widened to long, so {"folderLevel": 2} stores 2L. A value of any other type fails the cast,
	 * which is caught, and no row is added.
	 */
	public static void fillFolderScanLevelData(DataObject dataObj, Object cvcDataId,JSONObject jsonObj) {
		try {
			Iterator it = jsonObj.keys();
			if(it.hasNext()) {
				String fieldName = (String)it.next();
				Row folderLevel = new Row("CVCFolderLevelData");
				folderLevel.set("CVC_DATA_ID",cvcDataId);
				folderLevel.set("FOLDER_LEVEL",(long)(Integer)jsonObj.get(fieldName));
				dataObj.addRow(folderLevel);
			}
		}catch(Exception e) {e.printStackTrace();}

	}

	/**
	 * Each top-level key is a folder type. The keys "dfs" and "ntfs" become type "folder", and the
	 * original key is kept in NTFS_OR_DFS. Each value maps path to folder name, either directly or
	 * nested one level deeper under object ids. Every path yields one CVCFolderSelectionData row.
	 */
	public static void fillFolderSelectionData(DataObject dataObj, Object cvcDataId,JSONObject jsonObj) {
		try {
			Iterator it = jsonObj.keys();
			while(it.hasNext()) {
				String folderType = (String)it.next();
				String NTFSorDFS="";
				JSONObject valuesJSON = (JSONObject)jsonObj.get(folderType);
				if(folderType.equals("dfs") || folderType.equals("ntfs")) {
					NTFSorDFS = folderType;
					folderType = "folder";
				}
				Iterator it1 = valuesJSON.keys();
				// If either "81" or "280" is present, every key of valuesJSON is treated as an
				// object id. Id "81" yields "ntfs" and every other id yields "dfs". For example,
				// {"folder":{"81":{"C:\\a":"a"},"280":{"\\\\d\\b":"b"}}} gives one ntfs row and
				// one dfs row.
				if(valuesJSON.has("81") || valuesJSON.has("280")) {
					// paths grouped by object id: 81 for ntfs, otherwise dfs
					while(it1.hasNext()) {
						// The value is reset for each object id, so an earlier "ntfs" does not
						// carry over to the next id.
						NTFSorDFS = "dfs";
						String objId = (String) it1.next();
						if(objId.equals("81")) {
							NTFSorDFS = "ntfs";
						}
						JSONObject valuesJSONObj = (JSONObject)valuesJSON.get(objId);
						Iterator it2 = valuesJSONObj.keys();
						while(it2.hasNext()) {
							String path = (String) it2.next();
							Row folderSelectionRow = new Row("CVCFolderSelectionData");
							folderSelectionRow.set("CVC_DATA_ID",cvcDataId);
							folderSelectionRow.set("FOLDER_TYPE",folderType.toLowerCase());
							folderSelectionRow.set("FOLDER_PATH",path);
							folderSelectionRow.set("FOLDER_NAME",valuesJSONObj.get(path));
							folderSelectionRow.set("NTFS_OR_DFS",NTFSorDFS);
							dataObj.addRow(folderSelectionRow);
						}
					}
				}else {
					// Flat form: NTFS_OR_DFS is "dfs" or "ntfs" only when the top-level key was
					// one of those; for any other type it is the empty string.
					while(it1.hasNext()) {
						String path = (String) it1.next();
						Row folderSelectionRow = new Row("CVCFolderSelectionData");
						folderSelectionRow.set("CVC_DATA_ID",cvcDataId);
						folderSelectionRow.set("FOLDER_TYPE",folderType.toLowerCase());
						folderSelectionRow.set("FOLDER_PATH",path);
						folderSelectionRow.set("FOLDER_NAME",valuesJSON.get(path));
						folderSelectionRow.set("NTFS_OR_DFS",NTFSorDFS);
						dataObj.addRow(folderSelectionRow);
					}
				}
			}
		}catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Each array element needs "account" (type to guid to name), "accessMask" (an object whose
	 * keys are numeric strings), an Integer "permissionType", and an "inheritFlag" key. With
	 * org.json, get throws when a key is missing, so a missing key stops all remaining elements.
	 * Each account guid gets one CVCPermissionData row plus one CVCAccessMaskData row per
	 * simplified mask.
	 */
	public static void fillPermissionData(DataObject dataObj, Object cvcDataId,JSONArray jsonArray) {
		try {
			for(int i=0;i<jsonArray.length();i++) {
				JSONObject object = (JSONObject)jsonArray.get(i);
				JSONObject accountJSON = (JSONObject)object.get("account");
				Iterator it = accountJSON.keys();
				while(it.hasNext()) {
					String accountType = (String)it.next();
					JSONObject valuesJSON = (JSONObject)accountJSON.get(accountType);
					Iterator it1 = valuesJSON.keys();
					while(it1.hasNext()) {
						Row columnRow;
						Row permRow;
						String guid = (String)it1.next();
						// The access-mask object is read again for each guid, so every account
						// gets a fresh key iterator over the same masks.
						JSONObject accessMaskJSON = (JSONObject)object.get("accessMask");
						Iterator masks = accessMaskJSON.keys();
						columnRow = new Row("CVCPermissionData");
						columnRow.set("CVC_DATA_ID", cvcDataId);
						columnRow.set("ACCOUNT_GUID",guid);
						columnRow.set("ACCOUNT_NAME",valuesJSON.get(guid));
						columnRow.set("ACCOUNT_TYPE",accountType);
						String permObjectType = "folder";
						// The object type comes from the first folder-selection row already in
						// dataObj. If fillFolderSelectionData has not run first, the type stays
						// "folder".
						Row folderRow = (dataObj.containsTable("CVCFolderSelectionData"))?dataObj.getFirstRow("CVCFolderSelectionData"):null;
						if(folderRow != null) {
							permObjectType = (String)folderRow.get("FOLDER_TYPE");
						}

						Long appliesToVal = null;
						// An inheritFlag of "undefined" leaves INHERIT_TYPE_FLAG unset and
						// appliesToVal null. The null then takes part in the duplicate criteria
						// below and is passed to updatePermissionVals.
						if(object.get("inheritFlag") != null && !object.get("inheritFlag").toString().equalsIgnoreCase("undefined")){
							appliesToVal = (long)(Integer)object.get("inheritFlag");
							columnRow.set("INHERIT_TYPE_FLAG",appliesToVal);
						}

						Long aceType = (long)(Integer)object.get("permissionType");
						columnRow.set("ACE_TYPE",aceType);
						String domainName = null;	
						if(object.has("domainName")) {
							domainName = (String)object.get("domainName");
							columnRow.set("DOMAIN_NAME",domainName);
						}
						// Matches on all six identifying columns. When an equal row already
						// exists, that row is reused, so masks from several array elements for the
						// same account and flags attach to a single permission row instead of
						// creating a duplicate.
						Criteria duplicateRowCri= new Criteria(Column.getColumn("CVCPermissionData", "CVC_DATA_ID"), cvcDataId, 0);
						duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "ACCOUNT_GUID"), guid, 0));
						duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "ACCOUNT_TYPE"), accountType, 0));
						duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "INHERIT_TYPE_FLAG"), appliesToVal, 0));
						duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "ACE_TYPE"), aceType, 0));
						duplicateRowCri = duplicateRowCri.and(new Criteria(Column.getColumn("CVCPermissionData", "DOMAIN_NAME"), domainName, 0));

						if(dataObj.getRow("CVCPermissionData", duplicateRowCri) != null){
							columnRow = dataObj.getRow("CVCPermissionData", duplicateRowCri);
						} else {
							dataObj.addRow(columnRow);
						}

						// Mask keys are parsed with Long.valueOf. A non-numeric key throws
						// NumberFormatException, which the outer catch handles, ending the whole
						// fill.
						ArrayList<Long> selectedAccessMasks = new ArrayList<Long>();
						while(masks.hasNext()) {
							selectedAccessMasks.add(Long.valueOf((String)masks.next()));
						}
						ArrayList<Long> simplifiedPermVals = null;
						// A lone -1 mask is stored unchanged and skips simplification. For
						// example, {"-1":...} yields exactly one mask row with value -1.
						if(selectedAccessMasks.size() == 1 && selectedAccessMasks.contains(-1L)) {
							simplifiedPermVals = new ArrayList<Long>();
							simplifiedPermVals.add(-1L);
						} else {
							simplifiedPermVals = FileServerMgmtUtil.updatePermissionVals(selectedAccessMasks, appliesToVal, permObjectType);
						}

						for(Long mask : simplifiedPermVals) {
							permRow = new Row("CVCAccessMaskData");
							permRow.set("ACCESS_MASK",mask);
							// The link is the INPUT_ID of the new or reused permission row.
							// getPermissionSelectionData and getUnAuthorizedPermissionsDO both
							// find masks through this value.
							permRow.set("PERM_DATA_ID",columnRow.get("INPUT_ID"));
							dataObj.addRow(permRow);
						}

					}
				}
			}
		}catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Returns 0 when the DataObject has no folder-level row, because the JSON built by
	 * getFolderScanLevelData is then empty.
	 */
	public static int getFolderLevel(DataObject cvcDataDO) {
		int folderLevel = 0 ;
		try {
			JSONObject folderLevelData = getFolderScanLevelData(cvcDataDO);
			Iterator it1 = folderLevelData.keys();
			if(it1.hasNext()){
				folderLevel = folderLevelData.getInt("folderLevel");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return folderLevel;
	}

	public static ArrayList<Properties> getFolderPropList(DataObject cvcDataDO) {
		return 	getFolderPropList(cvcDataDO,null);
	}

	/**
	 * Converts each folder JSON entry into a Properties object with string values. A null criteria
	 * reads every folder row. A JSONException on one entry skips only that entry.
	 */
	public static ArrayList<Properties> getFolderPropList(DataObject cvcDataDO,Criteria c) {
		ArrayList<Properties> folderPropList = new ArrayList<Properties>();
		JSONArray folderPathArray= getFolderSelectionData(cvcDataDO,c);
		for(int i=0;i< folderPathArray.length();i++)
		{
			try {
				JSONObject folderJSON = (JSONObject)folderPathArray.get(i);
				Properties folderProp = new Properties();
				Iterator it = folderJSON.keys();
				while(it.hasNext()) {
					String key = (String)it.next();
					folderProp.put(key, folderJSON.getString(key));
				}
				folderPropList.add(folderProp);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		return folderPropList;
	}

	/**
	 * Only the first CVCFolderLevelData row is read, matching fillFolderScanLevelData, which
	 * writes at most one.
	 */
	public static JSONObject getFolderScanLevelData(DataObject dataObj) {
		JSONObject folderLevelData = new JSONObject();
		try {
			Iterator it= dataObj.getRows("CVCFolderLevelData");
			if(it.hasNext()) {
				Row r = (Row) it.next();
				folderLevelData.put("folderLevel",(Object)r.get("FOLDER_LEVEL"));
			}
		}catch(Exception e) {e.printStackTrace();}
		return folderLevelData;
	}

	public static JSONArray getFolderSelectionData(DataObject dataObj) {
		return getFolderSelectionData(dataObj,null);
	}

	public static JSONArray getFolderSelectionData(DataObject dataObj,Criteria c) {
		JSONArray folderSelectionArray = new JSONArray();
		try {
			// A null criteria selects every folder row; otherwise only the matching rows are
			// returned.
			Iterator it = (c != null) ? dataObj.getRows("CVCFolderSelectionData", c) : dataObj.getRows("CVCFolderSelectionData");
			while(it.hasNext()) {
				Row r = (Row) it.next();
				JSONObject folderSelectionData = new JSONObject();
				folderSelectionData.put("FOLDER_NAME",(String)r.get("FOLDER_NAME"));
				folderSelectionData.put("FOLDER_PATH",(String)r.get("FOLDER_PATH"));
				folderSelectionData.put("FOLDER_TYPE",(String)r.get("FOLDER_TYPE"));
				// INPUT_ID is converted to a string as CVC_FOLDER_ID, so a missing id becomes the
				// text "null" rather than being dropped.
				folderSelectionData.put("CVC_FOLDER_ID",(String.valueOf((Object)r.get("INPUT_ID"))));
				folderSelectionData.put("NTFS_OR_DFS",(String)r.get("NTFS_OR_DFS"));
				folderSelectionArray.put(folderSelectionData);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return folderSelectionArray;
	}

	/**
	 * Copies the checkbox JSON from CVCDataUtil into Properties key by key. A JSONException stops
	 * the copy and returns the keys copied so far.
	 */
	public static Properties getInputProp(DataObject cvcDataDO) {
		Properties inputProp = new Properties();
		try {
			JSONObject checkBoxData = CVCDataUtil.getCheckBoxData(cvcDataDO);
			Iterator it1 = checkBoxData.keys();
			while(it1.hasNext()){
				String key = (String) it1.next();
				inputProp.put(key,checkBoxData.get(key));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return inputProp;
	}

	public static ArrayList getPermissionDetails(DataObject cvcDataDO,String action){
		return getPermissionDetails( cvcDataDO, null,action);
	}

	/**
	 * Groups the flat ACE entries from getPermissionSelectionData by trustee. The trustee is the
	 * first guid under the first account type, and an entry without one is skipped. The result has
	 * one Properties per trustee, holding TRUSTEE and a PERMISSION list. The order of trustees
	 * follows the Properties enumeration, not the input order.
	 */
	public static ArrayList getPermissionDetails(DataObject cvcDataDO,Criteria c,String action){
		ArrayList aceList  = new ArrayList();
		Properties trusteeAceMap = new Properties();
		try {
			JSONArray aceListJSON = getPermissionSelectionData(cvcDataDO,c);
			for(int i=0;i < aceListJSON.length() ;i++) {
				String trustee = "";
				JSONObject aceJSON = (JSONObject)aceListJSON.get(i);
				JSONObject accountJSON = (JSONObject)aceJSON.get("account");
				Iterator it = accountJSON.keys();
				if(it.hasNext()){
					JSONObject valueJSON  = accountJSON.getJSONObject((String)it.next());
					Iterator it1 = valueJSON.keys();
					if(it1.hasNext()) {
						trustee = (String) it1.next();
					}
				}
				if(!trustee.equals("")) {
					ArrayList permissionlist = null;
					if(trusteeAceMap.get(trustee) !=null){
						permissionlist = (ArrayList) trusteeAceMap.get(trustee);
					}else{
						permissionlist= new ArrayList();
					}
					Properties aceprop = new Properties();
					// ACE_ID is the entry's index in the flat JSON array, so it is unique only
					// within one call.
					aceprop.put("ACE_ID", i);
					if( action!=null && action.equalsIgnoreCase("remove")){
						aceprop.put("operation", "delete");
					}else{
						aceprop.put("operation", "add");
					}
					// The casts rely on getPermissionSelectionData copying the Long column values
					// directly into the JSON.
					aceprop.put("ACCESS_MASK", (Long)aceJSON.get("accessMask"));
					aceprop.put("ACE_TYPE", (Long)aceJSON.get("permissionType"));
					aceprop.put("CVC_PERMISSION_ID", String.valueOf(aceJSON.get("cvcPermId")));
					// In org.json, putting a null value removes the key, so a row with no
					// INHERIT_TYPE_FLAG lacks "inheritFlag" here. It then defaults to -1 for a
					// "remove" action and to 0 for any other action, including a null action.
					if(aceJSON.has("inheritFlag")){
						aceprop.put("INHERIT_TYPE_FLAG", (Long)aceJSON.get("inheritFlag"));
					}else{
						if( action!=null && action.equalsIgnoreCase("remove")){
							aceprop.put("INHERIT_TYPE_FLAG",  Long.valueOf("-1"));
						}else{
							aceprop.put("INHERIT_TYPE_FLAG",  Long.valueOf("0"));
						}
					}
					permissionlist.add(aceprop);
					trusteeAceMap.put(trustee, permissionlist);
				}
			}
			// trusteeAceMap is a Properties used as a map from trustee string to list.
			// propertyNames works because every key put into it is a String.
			Enumeration keys = trusteeAceMap.propertyNames();
			while(keys.hasMoreElements()){
				Properties prop = new Properties();
				String trustee = (String) keys.nextElement();
				prop.put("TRUSTEE", trustee);

				prop.put("PERMISSION", trusteeAceMap.get(trustee));
				aceList.add(prop);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return aceList;
	}

	public static JSONArray getPermissionSelectionData(DataObject dataObj) {
		return getPermissionSelectionData(dataObj,null);
	}

	/**
	 * Emits one JSON entry per access-mask row. Each entry repeats the account, inheritFlag and
	 * permissionType of its parent permission row. A permission row with no mask rows contributes
	 * nothing, and cvcPermId is the mask row's UNIQUE_ID.
	 */
	public static JSONArray getPermissionSelectionData(DataObject dataObj,Criteria c) {
		JSONArray permArray = new JSONArray();
		try {
			Iterator it = (c != null) ? dataObj.getRows("CVCPermissionData", c) : dataObj.getRows("CVCPermissionData");
			while(it.hasNext()) {
				Row r = (Row) it.next();
				JSONObject valueJSON = new JSONObject();
				valueJSON.put((String)r.get("ACCOUNT_GUID"),(String)r.get("ACCOUNT_NAME"));
				JSONObject accountJSON = new JSONObject();
				accountJSON.put((String)r.get("ACCOUNT_TYPE"),valueJSON);
				Long inputId = (Long) r.get("INPUT_ID");
				Criteria cri = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), inputId, 0);
				Iterator masks = dataObj.getRows("CVCAccessMaskData",cri);
				while(masks.hasNext()) {
					JSONObject permObj = new JSONObject();
					Row maskRow = (Row) masks.next();
					permObj.put("account",accountJSON);
					permObj.put("accessMask",(Object)maskRow.get("ACCESS_MASK"));
					permObj.put("cvcPermId",(Object)maskRow.get("UNIQUE_ID"));
					permObj.put("inheritFlag",(Object)r.get("INHERIT_TYPE_FLAG"));
					permObj.put("permissionType",(Object)r.get("ACE_TYPE"));
					permArray.put(permObj);
				}
			}
		}catch(Exception e) {e.printStackTrace();}
		return permArray;
	}

	/**
	 * Works in two passes over the permission rows and records each removed mask in a row of the
	 * generation's result table. The first pass uses ERROR_CODE -10 and the second uses -20. Each
	 * removed row is also deleted from cvcData. The returned DataObject holds only these result
	 * rows. Any exception returns whatever was added before it.
	 */
	public static DataObject getUnAuthorizedPermissionsDO(DataObject cvcData, ADMPAuthObject authObject, Long generationID, Integer reportId) {
		DataObject unAuthPermDO = new WritableDataObject();
		try {
			// The loops read from this clone while deleting rows from cvcData, so deletions do not
			// disturb the iterators in use.
			DataObject cvcData1 = (DataObject)cvcData.clone();
			Hashtable<String, ArrayList<Properties>> permProps = new Hashtable<String, ArrayList<Properties>>();
			ArrayList<String> sidList = new ArrayList<String>();

			Iterator it = cvcData.getRows("CVCPermissionData");
			while(it.hasNext()) {
				Row r = (Row)it.next();

				String sid = (String)r.get("ACCOUNT_GUID");
				if(!sidList.contains(sid)) {
					sidList.add(sid);
				}

				Properties permProp = new Properties();
				// Entries are grouped by sid. One account can have several permission rows with
				// different flags, and each row becomes its own Properties holding its mask list.
				ArrayList<Properties> permProperties = (permProps.get(sid) != null) ? permProps.get(sid) : new ArrayList<Properties>();

				Long inputId = (Long)r.get("INPUT_ID");
				Criteria c = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), inputId, 0);
				Iterator masks = cvcData.getRows("CVCAccessMaskData",c);
				ArrayList<Long> permissionVals = new ArrayList<Long>();
				while(masks.hasNext()) {
					Row maskRow = (Row) masks.next();
					permissionVals.add((Long)maskRow.get("ACCESS_MASK"));
				}

				permProp.put("sid", sid);
				permProp.put("inputId", inputId);
				if(r.get("INHERIT_TYPE_FLAG") != null) {
					permProp.put("appliesToVal", r.get("INHERIT_TYPE_FLAG"));
				}
				permProp.put("permissionVals",permissionVals);
				permProperties.add(permProp);
				permProps.put(sid, permProperties);
			}

			Hashtable<String, ArrayList<String>> authOuHash = authObject.getDomainOUsMap();
			// Domain details are looked up for the collected sids. The call also receives whether
			// the auth object's action list contains 1914 and the action id mapped from reportId.
			Hashtable<String,Properties> sidVsDomainDetails = UserMgmtUtil.getObjectPropsFromSIDList(authObject, sidList, authOuHash, authObject.getActionList().contains(1914L),getActionIdFromReportId(reportId));
			if(!sidList.isEmpty()) {
				Iterator folders = cvcData1.getRows("CVCFolderSelectionData");
				while(folders.hasNext()) {
					Row folderRow = (Row)folders.next();
					Long folderInputId = (Long)folderRow.get("INPUT_ID");
					String folderPath = (String)folderRow.get("FOLDER_PATH");
					String folderName = (String)folderRow.get("FOLDER_NAME");
					for(String sid : sidList) {
						Criteria cPermData = new Criteria(Column.getColumn("CVCPermissionData", "ACCOUNT_GUID"), sid, 0);
						Iterator acctData = cvcData1.getRows("CVCPermissionData",cPermData);
						while(acctData.hasNext()) {
							Row rPermData = (Row)acctData.next();
							Long inputId = (Long)rPermData.get("INPUT_ID");
							Criteria cAccessMask = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), inputId, 0);
							Iterator masks = cvcData1.getRows("CVCAccessMaskData",cAccessMask);
							while(masks.hasNext()) {
								Row maskRow = (Row)masks.next();
								Long accessMaskId = (Long)maskRow.get("UNIQUE_ID");
								Row unAuthUserRow = new Row(FileServerMgmtHandler.getModifyFolderResultTableName(generationID));
								unAuthUserRow.set("REPORT_GENERATION_ID",generationID);
								unAuthUserRow.set("FOLDER_PATH",folderPath);
								unAuthUserRow.set("FOLDER_NAME",folderName);
								unAuthUserRow.set("CVC_FOLDER_ID",folderInputId);
								unAuthUserRow.set("CVC_PERMISSION_ID",accessMaskId);
								unAuthUserRow.set("ERROR_CODE", -10L);
								unAuthPermDO.addRow(unAuthUserRow);
								cvcData.deleteRow(maskRow);
							}
							cvcData.deleteRow(rPermData);
						}
						// The sid is dropped from permProps, so the second pass does not look at
						// the permission rows just removed for it.
						permProps.remove(sid);
					}

				}
			}
			
			// Every sid left in permProps must have an entry in sidVsDomainDetails. Otherwise
			// reading DOMAIN_NAME throws and the method returns only the rows recorded so far.
			ArrayList<Properties> permProperties = new ArrayList<Properties>();
			for(String sid : permProps.keySet()) {
				Properties domainProp = sidVsDomainDetails.get(sid);
				String domainName = (String) domainProp.get("DOMAIN_NAME");
				for(Properties permProp : permProps.get(sid)) {
					permProp.put("domainName", domainName);
					permProperties.add(permProp);
				}
			}

			// The clone is taken again so the second pass reads the state left after the first
			// pass's deletions.
			cvcData1 = (DataObject)cvcData.clone();
			// The folder type comes from the first folder row, and no such row makes this throw.
			// The comparison below uses each permissionVals list in permProperties as it stands
			// after this call.
			FileServerMgmtUtil.removeUnauthorizedMasks(authObject, permProperties,(String)cvcData1.getFirstRow("CVCFolderSelectionData").get("FOLDER_TYPE"));

			Iterator folders = cvcData1.getRows("CVCFolderSelectionData");
			while(folders.hasNext()) {
				Row folderRow = (Row)folders.next();
				Long folderInputId = (Long)folderRow.get("INPUT_ID");
				String folderPath = (String)folderRow.get("FOLDER_PATH");
				String folderName = (String)folderRow.get("FOLDER_NAME");
				for(Properties permProp : permProperties) {
					String sid = (String)permProp.get("sid");
					Long appliesToVal = (Long)permProp.get("appliesToVal");
					ArrayList<Long> permissionVals = (ArrayList<Long>)permProp.get("permissionVals");

					Criteria cPermData = new Criteria(Column.getColumn("CVCPermissionData", "ACCOUNT_GUID"), sid, 0);
					cPermData = cPermData.and(new Criteria(Column.getColumn("CVCPermissionData", "INHERIT_TYPE_FLAG"), appliesToVal, 0));
					cPermData = cPermData.and(new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permProp.get("inputId"), 0));
					// The lookup matches on sid, INHERIT_TYPE_FLAG and the entry's INPUT_ID; when permProp has no
					// appliesToVal the criteria compares against null, and if no row matches,
					// rPermData is null and the next line throws, ending the whole method inside
					// the catch.
					Row rPermData = cvcData1.getRow("CVCPermissionData",cPermData);

					Long inputId = (Long)rPermData.get("INPUT_ID");
					Criteria cAccessMask = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), inputId, 0);
					Iterator masks = cvcData1.getRows("CVCAccessMaskData",cAccessMask);
					while(masks.hasNext()) {
						Row maskRow = (Row)masks.next();
						Long maskVal = (Long)maskRow.get("ACCESS_MASK");
						Long accessMaskId = (Long)maskRow.get("UNIQUE_ID");

						// A mask value missing from the entry's permissionVals is recorded with
						// ERROR_CODE -20 and deleted from cvcData. For example, masks {1,2}
						// against permissionVals [1] remove only 2.
						if(!permissionVals.contains(maskVal)) {
							Row unAuthPermRow = new Row(FileServerMgmtHandler.getModifyFolderResultTableName(generationID));
							unAuthPermRow.set("REPORT_GENERATION_ID",generationID);
							unAuthPermRow.set("FOLDER_PATH",folderPath);
							unAuthPermRow.set("FOLDER_NAME",folderName);
							unAuthPermRow.set("CVC_FOLDER_ID",folderInputId);
							unAuthPermRow.set("CVC_PERMISSION_ID",accessMaskId);
							unAuthPermRow.set("ERROR_CODE", -20L);
							unAuthPermDO.addRow(unAuthPermRow);
							cvcData.deleteRow(maskRow);
						}
					}
					masks = cvcData1.getRows("CVCAccessMaskData",cAccessMask);
					if(!masks.hasNext()) {
						cvcData.deleteRow(rPermData);
					}
				}
			}

		}catch(Exception e) {e.printStackTrace();}
		return unAuthPermDO;
	}
	
	/**
	 * Unboxes reportId for the switch, so a null reportId throws NullPointerException. For
	 * example, 8003 maps to 1911L, and any id not listed maps to 0L.
	 */
	public static  Long  getActionIdFromReportId(Integer reportId) {
		switch(reportId) {
		case 8001: return 1909L;
		case 8002: return 1910L;
		case 8003: return 1911L;
		case 8004: return 1912L;
		case 8006: return 1932L;
		default : return 0L;
		}
	}

  /**
   * Falls back to "folder" only if loading the configuration or reading its first
   * CVCPermissionConfig row throws. A row whose PERM_OBJECT_TYPE is null makes the method return
   * null.
   */
  public static String getPermissionObjectType(Long cvcId){
    String permObjectType = "folder";
    try {
      DataObject dataObj = CVCUtil.getCVConfiguration(cvcId);
      Row permissionConfig = dataObj.getFirstRow("CVCPermissionConfig");
      permObjectType = (String)permissionConfig.get("PERM_OBJECT_TYPE");
    } catch(Exception e) {
      e.printStackTrace();
    }
    return permObjectType;
  }
}
