package com.adventnet.sym.adsm.common.server.gpomgmt;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil {
	private static Logger logger = Logger.getLogger(GPOMgmtUtil.class.getName());

	
	/**
	 * Method to update Extension Attribute Names with extension ID and Tool GUID Values from ADSM Server.
	 * @param machineOrUserFolder
	 * @param cseGuid
	 * @param toolGuid
	 * @param callingSource
	 * @param domainName
	 * @param loginId
	 * @param isDeleteAction
	 * @param gpoDN
	 */
	public static void updateExtensionAttributes (String machineOrUserFolder, String cseGuid, String toolGuid, String callingSource, String domainName, Long loginId, String gpoDN, boolean isDeleteAction) throws com.adventnet.sym.adsm.common.server.LocalizedException, Exception {
		String extensionAttributeName = null;
		boolean shouldAlter = false;
		String coreExtensionId = "{00000000-0000-0000-0000-000000000000}";
		ArrayList attrList = new ArrayList(1);
		
		// Any value other than "Machine" or "User" leaves the attribute name null, and that null
		// is still passed to the lookup.
		if (machineOrUserFolder.equalsIgnoreCase("Machine")) {
			extensionAttributeName = "gPCMachineExtensionNames";
		} else if (machineOrUserFolder.equalsIgnoreCase("User")) {
			extensionAttributeName = "gPCUserExtensionNames";
		}
		attrList.add(extensionAttributeName);
		
		String extensionIds = "";
		Properties extensionAttrDetails = ADHandler.getObjectProperties(domainName, loginId, gpoDN, attrList);
		ArrayList valueList = (ArrayList) extensionAttrDetails.get(extensionAttributeName);
		if(valueList != null) {
			extensionIds = (String) valueList.get(0);
		}
		String extensionNameGuidPairToAdd = "[{"+cseGuid+"}{"+toolGuid+"}]";
		
		// Only adds when the exact [{cse}{tool}] pair is absent, so repeated calls for the same
		// tool do not write the attribute again. On delete this block is skipped entirely.
		if(!isDeleteAction && !extensionIds.contains(extensionNameGuidPairToAdd)){
			TreeSet<String> extensionIdSet = new TreeSet<String>();
			TreeSet<String> toolSideExtensionSet = new TreeSet<String>();
			
		if (!extensionIds.equals("") && !extensionIds.equals(" ")) {
			// Splitting on "}]" strips the closing pair; it is re-appended to each piece, so
			// "[{a}{b}][{c}{d}]" becomes the set entries "[{a}{b}]" and "[{c}{d}]". The TreeSet
			// drops duplicates and keeps the entries in string order.
			String[] guidArray = extensionIds.split("}]");
			for (String id : guidArray) {
				extensionIdSet.add(id + "}]");
			}
			
			if(callingSource.equalsIgnoreCase("preference")) {
				// Because the set is sorted, the entry holding the all-zero core id sorts first
				// when present, so only the first entry is checked for it.
				String firstGuidCombination = extensionIdSet.first();
				if( firstGuidCombination.contains(coreExtensionId)){
					extensionIdSet.pollFirst();
					// Strips the outer brackets and splits on "}", so "[{0...0}{t1}{t2}]" yields
					// "{0...0}", "{t1}", "{t2}" once "}" is re-added; these are merged back with
					// the new tool GUID below.
					String[] toolSideArray = firstGuidCombination.substring(1, firstGuidCombination.length()-1).split("}");						
					for (String id : toolSideArray) {
						toolSideExtensionSet.add(id + "}");
					}
				}
			}
		}
		// For the "preference" source a combined entry of the core id plus every tool GUID is
		// rebuilt; without this the core entry polled above would be lost.
		if (callingSource.equalsIgnoreCase("preference")){
			toolSideExtensionSet.add(coreExtensionId);
			toolSideExtensionSet.add("{" + toolGuid + '}');
			// TreeSet.toString gives "[{a}, {b}]"; removing ", " turns it into the bracketed form
			// "[{a}{b}]".
			extensionIdSet.add(toolSideExtensionSet.toString().replace(", ", ""));
		}
		extensionIdSet.add(extensionNameGuidPairToAdd);
		extensionIds = extensionIdSet.toString();
		// Drops the outer brackets of the set's toString and the ", " separators, joining the
		// sorted entries back into one attribute string.
		extensionIds = extensionIds.substring(1, extensionIds.length()-1).replace(", ", "");
					
			shouldAlter = true;
		}
	
		// Runs on delete even when the pair is absent, so the attribute is still rewritten with
		// its current value.
		if (isDeleteAction && !extensionIds.equals("") && !extensionIds.equals(" ")) {
			extensionIds = extensionIds.contains(extensionNameGuidPairToAdd) ? extensionIds.replace(extensionNameGuidPairToAdd,"") : extensionIds;
			
			// Takes the first bracketed entry, re-adding the "}]" that the split removed, to check
			// whether it is the core entry that lists this tool.
			String firstGuidCombination = extensionIds.split("}]",2)[0] + '}' + ']';

			if(firstGuidCombination.contains(toolGuid) && firstGuidCombination.contains(coreExtensionId)){
				firstGuidCombination = firstGuidCombination.replace("{" + toolGuid + '}', "");
				// If removing the tool leaves only the core id, the whole core entry is dropped.
				firstGuidCombination = firstGuidCombination.equals('[' + coreExtensionId + ']') ? "" : firstGuidCombination;
				// The part after the first "}]" is kept unchanged. This assumes the value still
				// holds at least one "}]" after the removal above; with none, index 1 does not
				// exist and an exception is thrown.
				extensionIds = firstGuidCombination + extensionIds.split("}]", 2)[1];
			}
			// An emptied value is written as a single space rather than "", and both "" and " "
			// are treated as empty when the value is read back.
			extensionIds = extensionIds.equals("") ? " " : extensionIds;	
			shouldAlter = true;
		}
		
		if(shouldAlter){
			Properties props = new Properties();
			props.put("ATTRIB_LDAP_NAME", extensionAttributeName);
			props.put("ATTRIB_VALUE", extensionIds);

			ADHandlerGPO.setGPOProperties(domainName, loginId, gpoDN, props);
			}	
		
	}
	
	/**
	 * Converts a GUID from shuffled format to proper braced format.
	 * String GUID Length should be 32 characters/ 16 bytes. 
	 * Shorter input is not prefixed with 0's here.
	 * @param shuffledGuid
	 * @return proper guid string
	 */
	public static String formatGuid(String shuffledGuid) {
		StringBuffer resultGuid = new StringBuffer("{");
		// Expects at least 32 characters; anything past 32 is dropped by the trailing ".*".
		// Shorter input does not match, so it is not split into five groups.
		String[] splitGuid = shuffledGuid.replaceAll("^(.{8})(.{4})(.{4})(.{4})(.{12}).*", "$1-$2-$3-$4-$5").split("-");
		int length = splitGuid.length;
		for (int index= 0; index < length ; index ++) {
			StringBuffer formattedSplitGuid;
			// The first three groups are reversed character by character, e.g. "12345678" becomes
			// "87654321". The last two groups swap the characters within each two-character pair,
			// e.g. "1234" becomes "2143".
			if(index < 3){
				formattedSplitGuid = new StringBuffer(splitGuid[index]).reverse();
			}else {
				formattedSplitGuid = new StringBuffer();
				String[] twoCharsArray = splitGuid[index].split("(?<=\\G.{2})");
				for (String twoChars:twoCharsArray){
					formattedSplitGuid.append(new StringBuffer(twoChars).reverse());
				}
			}
			// Five groups give four dashes and a closing brace, e.g.
			// "{87654321-8765-8765-2143-214365872143}".
			resultGuid.append(formattedSplitGuid).append(index<4? "-":"}");
		}
		return resultGuid.toString();	
	}
	
	/**
	 * Makes a copy of the file from the given `fileLocation`.
	 * If Destination `copyFileLocation` is not given, text `nameToAppend` is appended to the file
	 * given in `fileLocation`.
	 * @param fileLocation
	 * @param copyFileLocation
	 * @param nameToAppend
	 */
	public static void duplicateLocalFile(String fileLocation, String copyFileLocation, String nameToAppend) {
		try {
			// If destination not given, append text, return if text is null..
			if (copyFileLocation == null) {
				if (nameToAppend == null) {
					return;
				}
				copyFileLocation = GPOMgmtUtil.appendTextAndreturnLocation(fileLocation, nameToAppend);
			}
			File originalFile = new File(fileLocation);
			File copyFile = new File(copyFileLocation);
			FileManager.copyFile(originalFile, copyFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Restores the xml file from its backup copy (file name with "_backup" appended) and deletes the backup.
	 * And pushes the old file to domain SYSVOL if writing was successful 
	 * @param domainName
	 * @param loginId
	 * @param xmlLocalFilePath
	 * @param xmlRemoteFilePath
	 * @param isWriteToSysvolSuccess
	 */
	public static void revertFileToPreviousVersion(String domainName, Long loginId, String xmlLocalFilePath, String xmlRemoteFilePath, boolean isWriteToSysvolSuccess) {
		try {
			// The backup name must match the one made with the "_backup" suffix, since the local
			// file is restored from it.
			String copyFileLocation = GPOMgmtUtil.appendTextAndreturnLocation(xmlLocalFilePath, "_backup");
			GPOMgmtUtil.duplicateLocalFile(copyFileLocation, xmlLocalFilePath, null);
			// delete copy file
			FileManager.deleteFile(copyFileLocation);
		 // copy old file to sysvol as well
		 if(isWriteToSysvolSuccess){
			 ADHandler.writeToFile(domainName, loginId, xmlLocalFilePath, xmlRemoteFilePath);
		 }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Appends text at the end of file name. Used for making backups.
	 * Example: fileLocation = C:\xxx\yyy\data.txt
	 * This fileLocation gets returned as: C:\xxx\yyy\data_backup.txt, 
	 * if nameToAppend is appended with fileLocation
	 * @param fileLocation
	 * @param nameToAppend
	 * @return modified fileLocation
	 */
	public static String appendTextAndreturnLocation(String fileLocation, String nameToAppend) {
		String modifiedFileLocation = null;
		try {
			// Uses the last "." in the whole path. With no dot the index is -1, substring throws,
			// and null is returned.
			int fileSeperatorIndex = fileLocation.lastIndexOf(".");
			modifiedFileLocation = fileLocation.substring(0, fileSeperatorIndex) + nameToAppend + fileLocation.substring(fileSeperatorIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return modifiedFileLocation;
	}
	
	/**
	 * Returns JSONObject with subNode Details of the file, Registry Key or msi node specified by nodeClicked
	 * @param nodeClicked
	 * @param rb
	 * @param moduleSpecifics
	 * @return subNodeDetails
	 */
	public static JSONObject getSubNodeDetails(String nodeClicked, AdventNetResourceBundle rb, JSONObject moduleSpecifics) {
		JSONObject json =  new JSONObject();
		try	{
			//Initial Root prepareJsTree
			JSONObject selectedNodeProps = null;
			if (nodeClicked.equalsIgnoreCase("initialRoot")) {
				selectedNodeProps = new JSONObject();
				selectedNodeProps.put("id","initialRoot");
			} 
			else{
				// Any value other than "initialRoot" must be a JSON object string describing the
				// clicked node.
				selectedNodeProps = new JSONObject(nodeClicked);
			}
			

		if (moduleSpecifics.getString("fileOrRegistry").equalsIgnoreCase("file")) {

				json.put("subNodeDetails", getFileSystemNodeDetails(selectedNodeProps, moduleSpecifics, rb));
		
			} else if (moduleSpecifics.getString("fileOrRegistry").equalsIgnoreCase("registry")) {
	
				json.put("subNodeDetails", getRegistryNodeDetails(selectedNodeProps, moduleSpecifics));
	
			} else if (moduleSpecifics.getString("fileOrRegistry").equalsIgnoreCase("msi")) {
				json.put("subNodeDetails", getMsiNodeDetails(selectedNodeProps, moduleSpecifics));
			}
		json.put("msg", "success");
		json.put("msgType", "success");
	}
	catch (LocalizedException le) {
			le.printStackTrace();
			try {
				// Prefers the detailed message list, falls back to the exception message, and uses
				// a generic localized message when there is no list.
				if(le.getErrorMsgList() !=null){
					updateErrorDetailsToJson(json, le.getMsgFromDetails(rb).isEmpty()? le.getMessage(rb):le.getMsgFromDetails(rb));
				} else {
					updateErrorDetailsToJson(json, rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
				}
				
				le.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
	}
		return json;
}

	/**
	 * Returns JsonObject with msi products (initial root) or the components of the clicked msi product
	 * @param nodeClicked
	 * @param moduleSpecifics
	 * @return
	 * @throws LocalizedException
	 * @throws Exception
	 */
	private static JSONObject getMsiNodeDetails(JSONObject nodeClicked, JSONObject moduleSpecifics)
			throws LocalizedException, Exception {
		JSONObject json = new JSONObject();
		
		json.put("isRootAuthorized", true);
		json.put("openNodes", new JSONArray());
		JSONObject rootNode = new JSONObject();
		json.put("rootNode", rootNode);
		// The initial root lists products from the SYSTEM SID ("S-1-5-18") and, when it can be
		// resolved, from the domain's configured user SID.
		if(nodeClicked.getString("id").equalsIgnoreCase("initialRoot")){
			json.put("showRootNode", false);
			JSONArray children = new JSONArray();
			JSONObject state = new JSONObject();
			rootNode.put("children", children);
			rootNode.put("id", nodeClicked.getString("id"));
			rootNode.put("text", "");
			rootNode.put("type", "");
			state.put("opened", true);
			rootNode.put("state", state);
			
			String domainName = moduleSpecifics.getString("domainName");
			ArrayList msiProductList = new ArrayList();
			ArrayList<Properties> inputKeyList = new ArrayList<Properties>();
			Properties prop = new Properties();
			prop.put("keyName", "HKEY_LOCAL_MACHINE");
			prop.put("path",
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products");
			prop.put("sid","S-1-5-18");
			inputKeyList.add(prop);
			
			//getting domain user name and sid to open all msi paths which are under current user
			String tableName = "ADSMDomainConfiguration";
			Criteria criteria = new Criteria(
					Column.getColumn(tableName, "DOMAIN_NAME"), domainName,
					0);
			DataObject domainDO = CommonUtil.getPersistence().get(
					tableName, criteria);
			// The domain user SID is looked up from stored configuration; if it is missing, only
			// the SYSTEM products are listed.
			if(domainDO.get(tableName, "USER_NAME").next() != null){
				String userName  = domainDO.get(tableName, "USER_NAME").next().toString();
				tableName = "ADSMUserGeneralDetails";
				criteria = new Criteria(
						Column.getColumn(tableName, "DOMAIN_NAME"), domainName,
						0);
				criteria = criteria.and(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), userName, 0);
				domainDO = CommonUtil.getPersistence().get(
						tableName, criteria);
				if(domainDO.get(tableName, "SID_STRING").hasNext() && domainDO.get(tableName, "SID_STRING").next() != null){
					String userSid  = domainDO.get(tableName, "SID_STRING").next().toString();
					prop = new Properties();
					prop.put("keyName", "HKEY_LOCAL_MACHINE");
					prop.put("path", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\"+userSid+"\\Products");
					prop.put("sid",userSid);
					inputKeyList.add(prop);
				}
				
			}
			// One entry means only the SYSTEM path is queried, so the user-specific lookup failed.
			if(inputKeyList.size() == 1){
				logger.log(Level.INFO, "Username is null in Domain Settings or sid is not populated in user table for domain :: "+domainName );
			}
			ADHandler.getSubKeysAndValueDetails(inputKeyList,msiProductList, "msiProducts", "\\\\"+moduleSpecifics.getString("serverName"),domainName, moduleSpecifics.getLong("loginId"));
			Iterator msiProductsIterator = msiProductList.iterator();
			while(msiProductsIterator.hasNext()){
				Properties msiProp  = (Properties) msiProductsIterator.next();
				JSONObject child = new JSONObject();
				String formattedGuid = formatGuid(msiProp.getProperty("keyName"));
				// Products are expandable only in the "component" variant.
				child.put("children", moduleSpecifics.getString("variant").equalsIgnoreCase("component"));
				child.put("text", msiProp.getProperty("displayName"));
				child.put("id", formattedGuid);
				child.put("guid", msiProp.getProperty("keyName"));
				// The SID is stored on the node so that expanding it later reads that SID's
				// Components key.
				child.put("contextSid", msiProp.getProperty("sid"));
				child.put("type", "msiProduct");
				children.put(child);
			}
		} else {
			JSONArray children = new JSONArray();
			JSONObject state = new JSONObject();
			rootNode.put("showRootNode", true);
			rootNode.put("children", children);
			rootNode.put("id", nodeClicked.getString("id"));
			rootNode.put("text",nodeClicked.getString("text") );
			rootNode.put("type", "msiProduct");
			state.put("opened", true);
			rootNode.put("state", state);
			
			ArrayList msiProductList = new ArrayList();
			ArrayList<Properties> inputKeyList = new ArrayList<Properties>();
			Properties prop = new Properties();
			prop.put("keyName", "HKEY_LOCAL_MACHINE");
			// Uses the product's contextSid and guid, which were placed on the node when the
			// product list was built.
			prop.put("path", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\"+nodeClicked.getString("contextSid")+"\\Components");
			prop.put("parentId", nodeClicked.getString("guid"));
			inputKeyList.add(prop);
			ADHandler.getSubKeysAndValueDetails(inputKeyList,msiProductList, "msiComponents", "\\\\"+moduleSpecifics.getString("serverName"),moduleSpecifics.getString("domainName"), moduleSpecifics.getLong("loginId"));
			Iterator msiProductsIterator = msiProductList.iterator();
			while(msiProductsIterator.hasNext()){
				Properties msiProp  = (Properties) msiProductsIterator.next();
				JSONObject child = new JSONObject();
				child.put("children", false);
				child.put("text", msiProp.getProperty("displayName"));
				child.put("id", formatGuid(msiProp.getProperty("keyName")));
				child.put("guid", msiProp.getProperty("keyName"));
				child.put("type", "msiComponent");
				children.put(child);
			}
		}
		return json;
	}
	
	/**
	 * Returns JsonObject with file system folder's subNode Details
	 * @param nodeClicked
	 * @param moduleSpecifics
	 * @param rb
	 * @return
	 * @throws LocalizedException
	 * @throws Exception
	 */
	private static JSONObject getFileSystemNodeDetails(JSONObject nodeClicked, JSONObject moduleSpecifics, AdventNetResourceBundle rb)
			throws LocalizedException, Exception {
		JSONObject json = new JSONObject();
		
		json.put("isRootAuthorized", true);
		json.put("openNodes", new JSONArray());
		JSONObject rootNode = new JSONObject();
		json.put("rootNode", rootNode);
		if(nodeClicked.getString("id").equalsIgnoreCase("initialRoot")){
			JSONArray nonExistingFolders = new JSONArray();
			JSONObject environmentVar = new JSONObject();
			json.put("nonExistingFolders", nonExistingFolders);
			json.put("environmentVariables", environmentVar);
			onAddFileClicked(rootNode, nonExistingFolders, environmentVar, moduleSpecifics);
		} else {
			getFilesAndDirectories(nodeClicked, rootNode, moduleSpecifics, rb);
		}
		return json;
	}

	/**
	 *
	 * Returns JsonObject with registry key folder's subNode Details
	 * @param parentNodeDetails
	 * @param moduleSpecifics
	 * @return
	 * @throws LocalizedException
	 * @throws Exception
	 */
	private static JSONObject getRegistryNodeDetails(JSONObject parentNodeDetails, JSONObject moduleSpecifics) throws Exception, LocalizedException {
		JSONObject json = new JSONObject();
        json.put("isRootAuthorized", true);
        json.put("openNodes", new JSONArray());
        JSONObject rootNode = new JSONObject();
        json.put("rootNode", rootNode);
        if (parentNodeDetails.getString("id").equalsIgnoreCase("initialRoot")) {
            json.put("showRootNode", false);
            JSONArray children = new JSONArray();
            JSONObject state = new JSONObject();
            JSONObject li_attr = new JSONObject();
            li_attr.put("rootKey", "initialRoot");
            rootNode.put("li_attr", li_attr);
            rootNode.put("children", children);
            rootNode.put("id", parentNodeDetails.getString("id"));
            rootNode.put("text", "");
            rootNode.put("type", "");
            state.put("opened", true);
            rootNode.put("state", state);


        	ArrayList<Properties> rootKeysInputList = new ArrayList<Properties>();
			ArrayList rootKeysList = new ArrayList();
			
			String[] rootKeys = new String[] {"CLASSES_ROOT", "MACHINE", "USERS"};
			if(moduleSpecifics.getString("moduleName").equalsIgnoreCase("preferenceIlt")) {
				// This module lists the full hive names, including HKEY_CURRENT_CONFIG, which is
				// mapped below to a path under HKEY_LOCAL_MACHINE.
				rootKeys = new String[] {"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", "HKEY_CURRENT_CONFIG"};
			}
			for(String key : rootKeys) {
		    	Properties prop = new Properties();
		    	String rootKey = key;
		    	String path = "";
		    	if(key.equalsIgnoreCase("HKEY_CURRENT_CONFIG")) {
		    		rootKey = "HKEY_LOCAL_MACHINE";
		    		path = "SYSTEM\\CurrentControlSet\\Hardware Profiles\\Current";
		    	}
		    	prop.put("displayName", key);
		    	prop.put("keyName", rootKey);
		    	prop.put("path", path);
		    	rootKeysInputList.add(prop);
		    }
        	
        	boolean isKeyAndValue = moduleSpecifics.getString("variant").equalsIgnoreCase("keyAndValue");
			if(isKeyAndValue) {
		    	ADHandler.getSubKeysAndValueDetails(rootKeysInputList,rootKeysList, "rootKeyValues", "\\\\"+moduleSpecifics.getString("serverName"),moduleSpecifics.getString("domainName"), moduleSpecifics.getLong("loginId"));
			} else {
				// Without the key-and-value variant no remote call is made, and the input list is
				// used directly as the display list.
				rootKeysList = rootKeysInputList;	
			}
		    Iterator rootKeysIterator = rootKeysList.iterator();
			while(rootKeysIterator.hasNext()) {
		    	Properties rootKeyProp  = (Properties) rootKeysIterator.next();
		    	JSONObject child = new JSONObject();
				li_attr = new JSONObject();
		    	child.put("children", true);
		    	String key = rootKeyProp.getProperty("displayName");
		    	child.put("text", key);
		    	if(key.equalsIgnoreCase("HKEY_CURRENT_CONFIG")) {
		    		// The id for HKEY_CURRENT_CONFIG encodes its real location so that later
		    		// browsing opens the mapped path.
		    		key = "HKEY_LOCAL_MACHINE_CC\\SYSTEM\\CurrentControlSet\\Hardware Profiles\\Current";
		    	}
		    	child.put("id", key);
		    	child.put("type", "registry");
		    	if(isKeyAndValue) {
		    		addDefaultValueAndFormatDataForRegistryKeys(rootKeyProp);
		    	}
		    	child.put("values", (ArrayList)rootKeyProp.get("values"));
		    	li_attr.put("rootKey", key);
		    	child.put("li_attr", li_attr);
		    	JSONObject nodeState = new JSONObject();
		    	// Marks the classes root as preselected in the tree, whichever name form the
		    	// module uses.
		    	if(key.equals("CLASSES_ROOT") || key.equals("HKEY_CLASSES_ROOT")){
		    		nodeState.put("selected", true);
		    	}
		    	nodeState.put("opened", false);
		    	child.put("state", nodeState);
		    	children.put(child);
		    }
			
			
			
		} else {
			getRegistryKeysForBrowsing(parentNodeDetails, rootNode, moduleSpecifics);
		}
		
		return json;
	}

}
