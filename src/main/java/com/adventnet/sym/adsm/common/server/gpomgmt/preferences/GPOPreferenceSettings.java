/*
 * Manages one type of Group Policy preference XML file for a GPO: it reads the file into JSON and
 * applies add, edit, delete, reorder and enable/disable changes. init must run first. It loads
 * this preference type's GPOPreferenceDetails row by folder type and fills the shared fields that
 * every other method reads: tag names, local and remote file paths, and session identity. Changes
 * are made on a local copy under product.home, serialized with domToXml and pushed to the remote
 * path through ADHandler. The GPO version and extension attributes are then updated while holding
 * a lock tied to the GPO id. Every change path backs up the local file first, audits the outcome,
 * and reverts the file when a LocalizedException occurs.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.preferences;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class GPOPreferenceSettings implements GPOPreferenceMgmt {

	/**
	 * Row of GPOPreferenceDetails for this folder type, as JSON; it supplies folder_name,
	 * file_name, the tag names and clsids, and the cse_guid and tool_guid passed to
	 * updateExtensionAttributes.
	 */
	protected JSONObject preferenceDetailsJson = null;
	protected AdventNetResourceBundle rb = null;
	/**
	 * Name of the file's root element; moveUp and moveDown use its first occurrence as the parent
	 * when reordering.
	 */
	protected String outerTagName = null;
	/**
	 * Name of each setting element; settings are addressed by their zero-based position among
	 * elements with this name, in document order.
	 */
	protected String innerTagName = null;
	/**
	 * Either "Machine" or "User"; it is both a path segment and the switch for the computer or
	 * user label in audits.
	 */
	protected String machineOrUserFolder = null;
	/**
	 * Local working copy: localGpoLocation/<Machine|User>/Preferences/<folder_name>/<file_name>.
	 */
	protected String xmlLocalFilePath = null;
	/**
	 * Same relative path under remoteGpoLocation; it is overwritten with the local file after each
	 * save.
	 */
	protected String xmlRemoteFilePath = null;
	protected String localGpoLocation = null;
	protected String remoteGpoLocation = null;
	protected String domainName = null;
	protected String gpoDN = null;
	protected String gpcId = null;
	protected String gpoDisplayName = null;
	protected String serverName = null;
	protected Long loginId;

	/**
	 * Fills every shared field from the session JSON and the database row, so it must run before
	 * any other method here, all of which read these fields.
	 */
	@Override
	public void init(JSONObject sessionDetails) throws Exception {
		// The cast needs folderType stored as an Integer; a Long or String value would throw
		// ClassCastException.
		int folderType = (int)sessionDetails.get("folderType");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOPreferenceDetails"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.setCriteria(new Criteria(Column.getColumn( "GPOPreferenceDetails", "FOLDER_TYPE"), folderType, QueryConstants.EQUAL));
		DataObject preferenceDetails = CommonUtil.getPersistence().get(sq);
		// Only the first row matching the folder type is used.
		preferenceDetailsJson = preferenceDetails.getRow("GPOPreferenceDetails").getAsJSON();
		outerTagName = preferenceDetailsJson.getString("outer_tag_name");
		innerTagName = preferenceDetailsJson.getString("inner_tag_name");
		String folderName = preferenceDetailsJson.getString("folder_name");
		String fileName = preferenceDetailsJson.getString("file_name");
		rb = (AdventNetResourceBundle)sessionDetails.get("rb");
		serverName = sessionDetails.getString("serverName");
		loginId = sessionDetails.getLong("loginId");
		gpoDN = sessionDetails.getString("gpoDN");
		gpcId = sessionDetails.getString("uniqId");
		gpoDisplayName = sessionDetails.getString("gpoDisplayName");
		domainName = sessionDetails.getString("domainName");
		// Requires a Boolean value under isMachineFolder.
		machineOrUserFolder = (boolean)sessionDetails.get("isMachineFolder") ? "Machine" : "User";
		// Example: session folder s1, domain d and gpcId g give
		// <product.home>/logs/gpoPolicies/s1/d/g.
		localGpoLocation = System.getProperty("product.home") + File.separator + "logs" + File.separator + "gpoPolicies" + File.separator +
				sessionDetails.getString("sessionSpecificFolderName") + File.separator + domainName + File.separator + gpcId;
		xmlLocalFilePath = localGpoLocation + File.separator + machineOrUserFolder + File.separator + "Preferences" + File.separator 
				+ folderName + File.separator + fileName;
		remoteGpoLocation = sessionDetails.getString("gpoLocation");
		xmlRemoteFilePath = remoteGpoLocation + File.separator + machineOrUserFolder + File.separator + "Preferences" + File.separator 
				+ folderName + File.separator + fileName;
	}

	/**
	 * Returns the parsed file as {rootTag: {"attributes": {...}, "subnodes": [...]}}, or an empty
	 * JSONObject when the local file does not exist.
	 */
	protected JSONObject getPreferenceSettings() throws Exception {
		JSONArray preferenceXmlToJsonArray = new JSONArray();
		File inputFile = new File(xmlLocalFilePath);
		if(inputFile.exists()){
			DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
			Document document = documentBuilder.parse(inputFile);
			document.getDocumentElement().normalize();
			if(document.hasChildNodes()){
				// The document's child list holds a single element, the root, so the array gets
				// one entry and index 0 below is that root.
				parsePreferenceXml(document.getChildNodes(), preferenceXmlToJsonArray);
			}
		}else{
			preferenceXmlToJsonArray.put(new JSONObject());	
		}
		return (JSONObject)preferenceXmlToJsonArray.get(0);
	}

	/**
	 * Recursive. For each element node it appends {name: {"attributes": {}, "subnodes": []}} to
	 * the given array, then recurses into the node's children with that subnodes array as the
	 * target. Text, whitespace and comment nodes are skipped, so element text content is not kept.
	 */
	private void parsePreferenceXml(NodeList nodeList, JSONArray resultNodeJsonArray) throws Exception {
		for (int iter = 0; iter < nodeList.getLength(); iter++) {
			Node root = nodeList.item(iter);
			if (root.getNodeType() == Node.ELEMENT_NODE) {
				JSONObject attributesAndSubnodesJson = new JSONObject();
				// The wrapper is added before it is filled; org.json keeps the same object
				// reference, so the attributes and subnodes put afterwards still appear in the
				// result.
				resultNodeJsonArray.put(new JSONObject().put(root.getNodeName(), attributesAndSubnodesJson));
				JSONObject attributesJson = new JSONObject();
				JSONArray subnodesJsonArray = new JSONArray();
				if(root.hasAttributes()){
					NamedNodeMap nodeMap = root.getAttributes();
					int attributeCount = nodeMap.getLength();
					for(int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++){
						Node attribute = nodeMap.item(attributeIndex);
						attributesJson.put(attribute.getNodeName(), attribute.getNodeValue());
					}
				}
				attributesAndSubnodesJson.put("attributes", attributesJson);
				attributesAndSubnodesJson.put("subnodes", subnodesJsonArray);
				if (root.hasChildNodes()){
					parsePreferenceXml(root.getChildNodes(), subnodesJsonArray);
				}
			}
		}
	}

	/**
	 * Writes one setting into the local file and uploads it. A targetIndex above -1 replaces the
	 * setting at that position; any other value appends a new setting. On return, resultJson holds
	 * "indexInXml" and "individualPreferenceJson", the latter re-read from the saved DOM.
	 */
	protected void updateLocalAndRemoteXml(JSONObject settingDetails, int targetIndex, JSONObject resultJson) throws ParserConfigurationException, LocalizedException, Exception{
		int indexInXml = -1;
		String folderName = preferenceDetailsJson.getString("folder_name");
		String preferenceLocation = localGpoLocation + File.separator + machineOrUserFolder + File.separator + "Preferences";
		String preferenceFolderLocation = preferenceLocation + File.separator + folderName;
		// When the local Preferences folder or its type subfolder is missing, it creates any
		// missing remote Preferences folders. It then calls moveFolder with the remote and local
		// GPO roots.
		if(!new File(preferenceLocation).exists() || !new File(preferenceFolderLocation).exists()){
			String remoteGpoFolder = remoteGpoLocation;
			String temp = remoteGpoFolder;
			remoteGpoFolder = remoteGpoFolder + File.separator + machineOrUserFolder + File.separator +"Preferences";
			if(!ADHandler.isFolderExists(domainName, loginId, xmlRemoteFilePath)){
				if(!ADHandler.isFolderExists(domainName, loginId, remoteGpoFolder)){
					ADHandler.createFolder(domainName, loginId, remoteGpoFolder);
				}
				remoteGpoFolder = remoteGpoFolder + File.separator +folderName;
				if(!ADHandler.isFolderExists(domainName, loginId, remoteGpoFolder)){
					ADHandler.createFolder(domainName, loginId, remoteGpoFolder);
				}
				ADHandlerForMgmt.moveFolder(domainName, loginId, remoteGpoLocation, localGpoLocation);
			}
		}
		File inputFile = new File(xmlLocalFilePath);
		// With no local file yet, a skeleton is saved first: a root element named outerTagName
		// whose clsid is outer_tag_clsid wrapped in braces, so X becomes "{X}".
		if(!inputFile.exists()){
			new File(xmlLocalFilePath).createNewFile();
			String outerTagClsid = "{"+preferenceDetailsJson.getString("outer_tag_clsid")+"}";
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(outerTagName);
			root.setAttribute("clsid", outerTagClsid);
			document.appendChild(root);
			domToXml(document, inputFile);
		}
		// Always true here, because the block above creates the file when it is missing.
		if(inputFile.exists()){
			Document document = SecurityUtil.getDocumentBuilder().parse(inputFile);
			document.getDocumentElement().normalize();
			// getElementsByTagName returns a live list in document order, so it also reflects the
			// element appended below.
			NodeList nodeList = document.getElementsByTagName(innerTagName);
			Element root = document.getDocumentElement();
			if(targetIndex > -1){
				Node newOrEditedElement = jsonSettingToXmlTag(settingDetails, null ,document);
				// The target must exist in the list and be a direct child of the root element for
				// replaceChild to succeed.
				root.replaceChild(newOrEditedElement, nodeList.item(targetIndex));	
				indexInXml = targetIndex;
			}else{
				jsonSettingToXmlTag(settingDetails, root, document);
				// The appended element is the root's last child and so the last in the live list;
				// with three settings already present, the new one gets index 3.
				indexInXml = nodeList.getLength()-1;
			}
			domToXml(document, inputFile);
			// The setting is re-read from the DOM so the caller sees exactly what was written,
			// including the generated uid and changed attributes.
			resultJson.put("individualPreferenceJson", getSinglePreferenceSetting(nodeList, indexInXml));
		}
		// The remote file is replaced by the local file only after the DOM has been saved locally.
		ADHandler.writeToFile(domainName, loginId, xmlLocalFilePath, xmlRemoteFilePath);
		resultJson.put("indexInXml", indexInXml);
	}

	/**
	 * Builds an element from {tagName: {"attributes": {...}, "subnodes": [...]}}, the shape
	 * parsePreferenceXml produces. It appends the element to parent when parent is not null, and
	 * recurses into subnodes with the new element as their parent.
	 */
	protected Element jsonSettingToXmlTag(JSONObject settingJson, Element parent, Document document) throws Exception{		
		// Only the first key is read, so each JSON object must hold exactly one tag name.
		String node = settingJson.keys().next();
		Element element = document.createElement(node);
		if(parent != null){
			parent.appendChild(element);
		}
		JSONObject attributes = settingJson.getJSONObject(node).getJSONObject("attributes");
		Iterator<String> keys = attributes.keys();
		while(keys.hasNext()){ 
			String key = keys.next();
			// Values of any JSON type are stringified, so the number 1 becomes "1".
			element.setAttribute(key, attributes.get(key)+"");
		}
		JSONArray subnodes = settingJson.getJSONObject(node).getJSONArray("subnodes");
		for(int index = 0, len = subnodes.length(); index < len; index++){
			JSONObject subJson = subnodes.getJSONObject(index);
			jsonSettingToXmlTag(subJson, element, document);
		}
		return element;
	}

	/**
	 * Copies the setting at the given position, with its subtree, into a fresh Document and
	 * converts it with parsePreferenceXml. The result is one {tag: {...}} object; the index must
	 * be within the list.
	 */
	private JSONObject getSinglePreferenceSetting(NodeList nodeList, int indexOfSettingInXml) throws Exception{
		Document newDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(); 
		newDocument.appendChild( newDocument.importNode(nodeList.item(indexOfSettingInXml), true));
		JSONArray preferenceXmlToJsonArray = new JSONArray();
		parsePreferenceXml(newDocument.getChildNodes(), preferenceXmlToJsonArray);
		return (JSONObject)preferenceXmlToJsonArray.get(0);
	}

	/**
	 * Serializes the whole DOM over the given file with a default Transformer.
	 */
	protected void domToXml(Document document, File inputFile)throws Exception{
		document.setXmlStandalone(true);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// An empty value permits no protocol, so serialization cannot fetch external DTDs or
		// stylesheets.
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource domSource = new DOMSource(document);
		StreamResult streamResult = new StreamResult(inputFile);
		transformer.transform(domSource, streamResult);
	}

	/**
	 * Applies one action to one setting. details.index is the setting's position.
	 * details.linkDetail is its uid for moveUp, moveDown and delete, and the enabled flag for
	 * enableDisable. "edit" changes nothing and only returns the setting's JSON. The result holds
	 * msgType "success", or error details after a LocalizedException.
	 */
	@Override
	public JSONObject deleteReorderAndEnableDisablePreference(JSONObject details, String action, String hostId) {
		JSONObject resultDetails = new JSONObject();
		JSONObject individualPreferenceDetailsForAudit = null;
		boolean isWriteToSysvolSuccess = false;
		try{
			// A copy with the _backup suffix is taken before any change; it is deleted only on the
			// success path.
			GPOMgmtUtil.duplicateLocalFile(xmlLocalFilePath, null, "_backup");
			File inputFile = new File(xmlLocalFilePath);
			DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
			Document document = documentBuilder.parse(inputFile);
			document.getDocumentElement().normalize();
			NodeList nodeList = document.getElementsByTagName(innerTagName);
			// Captured before the DOM changes, so the audit describes the setting as it was, even
			// when it is being deleted.
			individualPreferenceDetailsForAudit = getSinglePreferenceSetting(nodeList, details.getInt("index"));
			if (action.equals("moveUp")) {
				moveUp(document, details.getString("linkDetail"));
			}else if (action.equals("moveDown")) {
				moveDown(document, details.getString("linkDetail"));
			}else if (action.equals("delete")) {
				removeNode(document, details.getString("linkDetail"));
			}else if (action.equals("enableDisable")) {
				Element elemNode = (Element) nodeList.item(details.getInt("index")); 
				// linkDetail "0" gives disabled="1"; any other value gives disabled="0".
				elemNode.setAttribute("disabled", details.getString("linkDetail").equals("0") ? "1":"0");
			}else if (action.equals("edit")) {
				resultDetails.put("individualPreferenceJson", individualPreferenceDetailsForAudit);
			}
			if(!action.equals("edit")){
				// All writes for one GPO are serialized on the object returned for gpcId, the same
				// lock updatePreference uses.
				synchronized (GPOMgmtBean.getSyncObject(gpcId)) {
					// Deleting the last setting removes the file locally and remotely instead of
					// saving an empty root, and passes true to updateExtensionAttributes; every
					// other action saves and uploads the file.
					if(action.equals("delete") && document.getElementsByTagName(innerTagName).getLength() == 0){
						FileManager.deleteFile(xmlLocalFilePath);
						ADHandler.removeFile(domainName, loginId, xmlRemoteFilePath);
						isWriteToSysvolSuccess = true;
						GPOMgmtUtil.updateExtensionAttributes(machineOrUserFolder, preferenceDetailsJson.getString("cse_guid"), preferenceDetailsJson.getString("tool_guid"), "preference", domainName, loginId, gpoDN, true);
					}else{
						domToXml(document, inputFile);
						ADHandler.writeToFile(domainName, loginId, xmlLocalFilePath, xmlRemoteFilePath);
						isWriteToSysvolSuccess = true;
					}
					// The version is bumped by 2 on both branches.
					GPOMgmtUtil.updateGpoVersion(localGpoLocation, remoteGpoLocation, domainName, loginId, gpoDN, 2, machineOrUserFolder);
				}
			}
			resultDetails.put("msgType", "success");
			FileManager.deleteFile(GPOMgmtUtil.appendTextAndreturnLocation(xmlLocalFilePath, "_backup"));
			if(!action.equals("edit")){
				// An edit only reads, so it is not audited.
				auditPreference(hostId, individualPreferenceDetailsForAudit, action, details, rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
			}
		}catch (LocalizedException le) {
			le.printStackTrace();
			try{
				GPOMgmtUtil.updateErrorDetailsToJson(resultDetails, le.getMessage(rb));
				// isWriteToSysvolSuccess tells the revert whether the remote file had already been
				// replaced or removed.
				GPOMgmtUtil.revertFileToPreviousVersion(domainName, loginId, xmlLocalFilePath, xmlRemoteFilePath, isWriteToSysvolSuccess);
				auditPreference(hostId, individualPreferenceDetailsForAudit, action, details, resultDetails.getString("msg"));
			}catch (JSONException j) {
				j.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultDetails;
	}

	/**
	 * Moves the first setting whose uid matches ahead of its previous element sibling, skipping
	 * whitespace text between elements. The first setting has no such sibling and stays put. The
	 * first outerTagName element is used as the parent, so settings must be its direct children.
	 */
	private void moveUp(Document document, String targetUid) throws Exception{
		Node outerTag = document.getElementsByTagName(outerTagName).item(0);
		NodeList nodeList = document.getElementsByTagName(innerTagName);
		for (int count = 0; count < nodeList.getLength(); count++) {
			Element elemNode = (Element) nodeList.item(count); 
			if(targetUid.equals(elemNode.getAttribute("uid"))){
				Node refNode = getPreviousSiblingElement(nodeList.item(count));
				if(refNode != null){
					outerTag.insertBefore(nodeList.item(count), refNode);
				}
				break;
			}
		}
	}

	/**
	 * Inserts the next element sibling before the matched setting, which moves the setting one
	 * step down; the last setting does not move.
	 */
	private void moveDown(Document document, String targetUid) throws Exception{
		Node outerTag =	document.getElementsByTagName(outerTagName).item(0);
		NodeList nodeList = document.getElementsByTagName(innerTagName);
		for (int count = 0; count < nodeList.getLength(); count++) {
			Element elemNode = (Element) nodeList.item(count); 
			if(targetUid.equals(elemNode.getAttribute("uid"))){
				Node refNode = getNextSiblingElement(nodeList.item(count));
				if(refNode != null){
					outerTag.insertBefore(refNode, nodeList.item(count));
				}
				break;
			}
		}
	}

	/**
	 * Walks back over non-element siblings; returns null when no element precedes the node.
	 */
	private Node getPreviousSiblingElement(Node node) throws Exception{
		Node prevSib = node.getPreviousSibling();
		if(prevSib != null){
			do{
				if(prevSib.getNodeType() == Node.ELEMENT_NODE){
					return prevSib;
				}
				prevSib = prevSib.getPreviousSibling();
			}while(prevSib != null);
		}
		return prevSib;
	}

	/**
	 * Walks forward over non-element siblings; returns null when no element follows the node.
	 */
	private Node getNextSiblingElement(Node node) throws Exception{
		Node nextSib = node.getNextSibling();
		if(nextSib != null){
			do{
				if(nextSib.getNodeType() == Node.ELEMENT_NODE){
					return nextSib;
				}
				nextSib = nextSib.getNextSibling();
			}while(nextSib != null);
		}
		return nextSib;
	}

	/**
	 * Removes the first setting whose uid equals targetUid; with no match the document is left
	 * unchanged.
	 */
	private void removeNode(Document document, String targetUid) throws Exception{
		NodeList nodeList = document.getElementsByTagName(innerTagName);
		for (int count = 0; count < nodeList.getLength(); count++) {
			Element elemNode = (Element) nodeList.item(count); 
			if(targetUid.equals(elemNode.getAttribute("uid"))){
				elemNode.getParentNode().removeChild(elemNode);
				break;
			}
		}
	}

	/**
	 * Stores a GUID from ADHandler.getNewGuid under keyName in addGuidHere. On null it writes the
	 * localized error into resultJson and returns false, so the caller returns before writing
	 * anything.
	 */
	private boolean generateGuidAndUpdateAttributes(JSONObject resultJson, String errorMessage, JSONObject addGuidHere, String keyName) throws Exception{
		boolean isSuccess = true;
		String newGuid = ADHandler.getNewGuid(domainName, loginId);
		if(newGuid == null){
			GPOMgmtUtil.updateErrorDetailsToJson(resultJson, rb.getString(errorMessage));
			isSuccess = false;
		}else{
			addGuidHere.put(keyName, newGuid);
		}
		return isSuccess;
	}

	/**
	 * Adds or replaces a setting from details.preferenceJson: indexInXml -1 adds a new setting,
	 * and a value of 0 or more replaces that setting. Before writing, it stamps the clsid on new
	 * settings, sets changed to the server's date-time and assigns a new uid. It also assigns an
	 * id to each FilterRunOnce that lacks one. It then writes both copies and bumps the version
	 * under the GPO lock.
	 */
	@Override
	public JSONObject updatePreference(JSONObject details, String hostId) {
		JSONObject resultJson = new JSONObject();
		JSONObject settingDetails = null;
		boolean isWriteToSysvolSuccess = false;
		// -2 means the index was never read; the audit then reports an edit, since only -1 counts
		// as an add.
		int targetIndex = -2;
		try{
			GPOMgmtUtil.duplicateLocalFile(xmlLocalFilePath, null, "_backup");
			settingDetails = details.getJSONObject("preferenceJson");
			JSONObject attributes;
			targetIndex = details.getJSONObject("params").getInt("indexInXml");
			attributes = settingDetails.getJSONObject(innerTagName).getJSONObject("attributes");
			// Only new settings get the inner_tag_clsid in braces; edits keep the clsid they
			// arrived with.
			if(targetIndex == -1){
				attributes.put("clsid", "{"+preferenceDetailsJson.getString("inner_tag_clsid")+"}");
			}
			JSONArray subnodes = settingDetails.getJSONObject(innerTagName).getJSONArray("subnodes");
			for (int index = 0, length = subnodes.length(); index < length; index++) {
				// Only the first subnode that holds Filters is processed, because of the break
				// after it.
				if(subnodes.getJSONObject(index).has("Filters")){
					JSONArray filterSubnodes = subnodes.getJSONObject(index).getJSONObject("Filters").getJSONArray("subnodes");
					for (int indexA = 0, lengthA = filterSubnodes.length(); indexA < lengthA; indexA++) {
						if(filterSubnodes.getJSONObject(indexA).has("FilterRunOnce")){
							JSONObject filterRunOnce = filterSubnodes.getJSONObject(indexA).getJSONObject("FilterRunOnce").getJSONObject("attributes");
							// Existing ids are kept; each FilterRunOnce without one gets its own
							// GUID.
							if(!filterRunOnce.has("id")){
								if(!generateGuidAndUpdateAttributes(resultJson, "admp.mgmt.gpoedit.preference.error.run_once_gen_guid", filterRunOnce, "id")){
									return resultJson;
								}
							}
						}
					}
					break;
				}
			}	
			String remoteDateTimeString = ADHandler.getRemoteComputerDateTime(domainName, loginId, serverName);
			if(remoteDateTimeString == null){
				GPOMgmtUtil.updateErrorDetailsToJson(resultJson, rb.getString("admp.gpo_mgmt.preference.error.remote_date_time_failed"));
				return resultJson;
			}else{
				// changed is taken from the server's clock, not the local one, for adds and edits
				// alike.
				attributes.put("changed", remoteDateTimeString);
			}
			// A new uid is generated on every save, edits included, so an edited setting's uid
			// changes.
			if(!generateGuidAndUpdateAttributes(resultJson, "admp.mgmt.gpoedit.preference.error.gen_guid", attributes, "uid")){
				return resultJson;
			}
			synchronized (GPOMgmtBean.getSyncObject(gpcId)) {
				updateLocalAndRemoteXml(settingDetails, targetIndex, resultJson);
				// Set only once the upload has returned, so the revert knows the remote file was
				// replaced.
				isWriteToSysvolSuccess = true;
				int  countToIncrementBy = 2; 
				GPOMgmtUtil.updateGpoVersion(localGpoLocation, remoteGpoLocation, domainName, loginId, gpoDN, countToIncrementBy, machineOrUserFolder);
				// Passes false here, where a delete that empties the file passes true.
				GPOMgmtUtil.updateExtensionAttributes(machineOrUserFolder, preferenceDetailsJson.getString("cse_guid"), preferenceDetailsJson.getString("tool_guid"), "preference", domainName, loginId, gpoDN, false);
			}
			resultJson.put("msgType", "success");
			FileManager.deleteFile(GPOMgmtUtil.appendTextAndreturnLocation(xmlLocalFilePath, "_backup"));
			auditPreference(hostId, settingDetails, "addOrEdit", new JSONObject().put("index", targetIndex), rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
		}catch (LocalizedException le) {
			le.printStackTrace();
			try {
				GPOMgmtUtil.updateErrorDetailsToJson(resultJson, le.getMessage(rb));
				GPOMgmtUtil.revertFileToPreviousVersion(domainName, loginId, xmlLocalFilePath, xmlRemoteFilePath, isWriteToSysvolSuccess);
				// Audits the setting as saved when updateLocalAndRemoteXml got far enough to store
				// it, otherwise as submitted.
				JSONObject settingDetailsForAudit = resultJson.has("individualPreferenceJson") ? resultJson.getJSONObject("individualPreferenceJson") : settingDetails;
				auditPreference(hostId, settingDetailsForAudit, "addOrEdit", new JSONObject().put("index", targetIndex), resultJson.getString("msg"));
			} catch(JSONException j){
				j.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}catch (ParserConfigurationException p) {
			p.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultJson;
	}

	/**
	 * Each audit row is a Properties pair of ATTRIB_LDAP_NAME and ATTRIB_VALUE.
	 */
	private void addPropertyToAuditList(String name, String value, ArrayList<Properties> auditDetailsList) throws Exception {
		Properties auditprop = new Properties();
		auditprop.put("ATTRIB_LDAP_NAME", name);
		auditprop.put("ATTRIB_VALUE", value);
		auditDetailsList.add(auditprop);
	}

	/**
	 * Builds an audit record for this GPO and persists it with auditMessage as the status. The
	 * per-setting rows and the TechAuditAPI call are added only when preferenceJson is not null.
	 */
	private void auditPreference(String hostId, JSONObject preferenceJson, String action, JSONObject otherDetails, String auditMessage) throws Exception{
		DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
		Long audit_id =  HDTAuditUtil.fillAuditDetails(loginId, hostId, 11002, auditDataObj, rb);
		Long object_id =  HDTAuditUtil.fillAuditObjDetails(audit_id, gpoDisplayName, domainName, auditDataObj);
		Hashtable audit_info = new Hashtable<>();
		audit_info.put("object_id", object_id);
		if(preferenceJson != null){
			ArrayList<Properties> auditDetailsList = new ArrayList<>();
			// The module label key is built from outerTagName in lower case.
			addPropertyToAuditList(rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.module_name"), rb.getString("admp.gpo_mgmt.preference.general_name." + outerTagName.toLowerCase()) + " " + rb.getString("admp.gpo_mgmt.preference.general_name.preference"), auditDetailsList);
			// Requires a name attribute on the setting's inner tag.
			addPropertyToAuditList(rb.getString("admp.reports.gpo_reports.setting_name"), preferenceJson.getJSONObject(innerTagName).getJSONObject("attributes").getString("name"), auditDetailsList);
			addPropertyToAuditList(rb.getString("admp.gpo_mgmt.preference.audit.comp_or_user_conf"), machineOrUserFolder.equals("Machine") ? rb.getString("admp.mgmt.gpo_mgmt.computer") : rb.getString("admp.mgmt.gpo_mgmt.user"), auditDetailsList);
			String actionPerformed = null;
			if(action.equals("moveUp")){
				// Positions are reported one-based: a setting at zero-based index 3 is reported as
				// moving to 3 on moveUp and to 5 (3+2) on moveDown.
				actionPerformed = MessageFormat.format(rb.getString("admp.gpo_mgmt.preference.audit.move_up"), otherDetails.getInt("index"));
			}else if(action.equals("moveDown")){
				actionPerformed = MessageFormat.format(rb.getString("admp.gpo_mgmt.preference.audit.move_down"), otherDetails.getInt("index")+2);
			}else if(action.equals("delete")){
				actionPerformed = rb.getString("admp.gpo_mgmt.preference.audit.delete");
			}else if(action.equals("enableDisable")){
				// linkDetail "1" is the case where the setting was set to disabled="0", so it is
				// audited as enabled.
				actionPerformed = otherDetails.getString("linkDetail").equals("1") ? rb.getString("admp.gpo_mgmt.preference.audit.enable") : rb.getString("admp.gpo_mgmt.preference.audit.disable");
			}else if(action.equals("addOrEdit")){
				actionPerformed = otherDetails.getInt("index") == -1 ? rb.getString("admp.gpo_mgmt.preference.audit.add_new") : rb.getString("admp.gpo_mgmt.preference.audit.edit");
			}
			addPropertyToAuditList(rb.getString("admp.gpo_mgmt.preference.audit.action_performed"), actionPerformed, auditDetailsList);
			if(action.equals("addOrEdit")){
				JSONArray subnodes = preferenceJson.getJSONObject(innerTagName).getJSONArray("subnodes");
				JSONObject propertiesJson = new JSONObject();
				JSONObject filterJson = new JSONObject();
				for (int index = 0, length = subnodes.length(); index < length; index++) {
					// If several subnodes hold Properties or Filters, the last one wins; a missing
					// one is audited as {}.
					if(subnodes.getJSONObject(index).has("Properties")){
						propertiesJson = subnodes.getJSONObject(index).getJSONObject("Properties").getJSONObject("attributes");
					}
					if(subnodes.getJSONObject(index).has("Filters")){
						filterJson = subnodes.getJSONObject(index).getJSONObject("Filters");
					}
				}
				JSONObject commonJson = preferenceJson.getJSONObject(innerTagName).getJSONObject("attributes");
				addPropertyToAuditList(rb.getString("admp.gpo_mgmt.preference.audit.properties_json"), propertiesJson.toString(), auditDetailsList);
				addPropertyToAuditList(rb.getString("admp.gpo_mgmt.preference.audit.common_json"), commonJson.toString(), auditDetailsList);
				addPropertyToAuditList(rb.getString("admp.gpo_mgmt.preference.audit.filters_json"), filterJson.toString(), auditDetailsList);
			}
			TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos") , gpoDisplayName, domainName, auditDetailsList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), auditMessage, (Long)audit_info.get("object_id"), auditDataObj, rb);
		}
		audit_info.put("error_msg", auditMessage);
		// Status and message are recorded on both branches before the data object is persisted.
		HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
		CommonUtil.getPersistence().update(auditDataObj);
	}
}
