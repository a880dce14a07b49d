package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows the Mapping entries of a GPO migration table stored as XML under the server's temp folder.
 * The file is renamed from .migtable to .xml for reading and back afterwards. Sources listed in
 * the request's SelectedList are first removed from the file and it is rewritten. The remaining
 * mappings are then parsed into SOURCE_NAME, DESTINATION_NAME and SOURCE_TYPE rows, filtered by
 * the search text and paged. checkInsideFolder guards each file name built from request values
 * before it is used.
 */
public class GPOMigrationTableDataSource implements FillDataModel{

	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	public void init(PopupReqParams reqParams) {
		this.popupReqParams = reqParams;
		pdmId = reqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(reqParams.getPopupId(), reqParams.getLoginId()).getPDM(pdmId);
	}
	/**
	 * Makes sure the table sits under the newExtension name. An existing newExtension file is
	 * returned as is. Otherwise an existing extension file is renamed and the new path returned.
	 * If neither exists, the old-extension path is returned.
	 */
	private File changeFileExtension(String extension,String newExtension,String migTable,String tempLocation) {
		//Change the extension of the file
		String basePath = System.getProperty("server.home") + File.separator + "temp" + File.separator + tempLocation +File.separator;
		// Both names are checked before any File is built, so a name that escapes the folder stops
		// here with an exception.
		checkInsideFolder(basePath, migTable+extension);
		checkInsideFolder(basePath, migTable+newExtension);
		File file = new File(basePath+migTable+newExtension);
		if(!file.exists()) {
			file = new File(basePath+migTable+extension);
			if(file.exists()) {
				file.renameTo(new File(basePath+migTable+newExtension));
				return new File(basePath+migTable+newExtension);
			}
		}
		return file;

	}
	/**
	 * Throws unless fileName resolves directly inside basePath. With base
	 * <home>/temp/gpoMigration, MigrationTable_5.xml passes, while ../MigrationTable_5.xml
	 * resolves to a parent of <home>/temp and is rejected.
	 */
	private static void checkInsideFolder(String basePath, String fileName) {
		Path baseDir = Paths.get(basePath).toAbsolutePath().normalize();
		Path target = baseDir.resolve(fileName).normalize();
		if (!baseDir.equals(target.getParent())) {
			throw new IllegalArgumentException("Invalid migration table name: " + fileName);
		}
	}
	@Override
	public void fillTableDataModel(PopupReqParams reqParams,
			DataModel iDataModel) {
	//Toggle the extension from .migtable to .xml to read it.
		try {
		init(reqParams);
		PopupTableDataModel popupTableDataModel = (PopupTableDataModel) iDataModel;
		// Custom params are parsed as JSON and carry actionId, uniqueId or migrationId, and an
		// optional SelectedList.
		JSONObject actionItem = new JSONObject(reqParams.getCustomParams());
		String migTableName = "";
		String tempLocation="gpoMigration";
		// An actionId of 2500 selects a name built from uniqueId in the copyGPO folder. Any other
		// case builds it from migrationId in gpoMigration.
		if(actionItem.has("actionId")&& (actionItem.getLong("actionId")==2500)) {
			migTableName = "CopyGPOMigrationTable_"+actionItem.get("uniqueId").toString();
			tempLocation="copyGPO";
		}
		else {
			migTableName = "MigrationTable_"+actionItem.get("migrationId").toString();
		}
		
		File file = changeFileExtension(".migtable",".xml",migTableName,tempLocation);
		// Delete the selected records from the migration table
		JSONObject deletedList = actionItem.optJSONObject("SelectedList");
		Set<String> selectedSets = new HashSet<String>();
			// Only the key names of SelectedList are used, and they are matched against each
			// mapping's first Source text.
			if (deletedList != null && !deletedList.isEmpty())
			  {
				selectedSets = deletedList.keySet();
				if( selectedSets.size()>0) {
			DocumentBuilderFactory  documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// These parser features turn off external general entities, external parameter
			// entities and external DTD loading when the file is parsed.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document= documentBuilder.parse(file);
			Element rootElement = document.getDocumentElement();
			NodeList nlist = rootElement.getElementsByTagName("Mapping");
			Node node;
			ArrayList<Node> deleteNodes = new ArrayList<Node>();
			// Matches are collected first and removed afterwards, because the NodeList from
			// getElementsByTagName is live; removing inside this loop would shift indices and skip
			// entries.
			for (int i = 0; i < nlist.getLength(); i++) {
				node = nlist.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE){
					Element eElement = (Element) node;
						if(selectedSets.contains(eElement.getElementsByTagName("Source").item(0).getTextContent())){
						deleteNodes.add(node);
					}
				}
			}
			for(Node nodeItem : deleteNodes) {
				nodeItem.getParentNode().removeChild(nodeItem);
			}
			String basePath = System.getProperty("server.home") + File.separator + "temp" + File.separator + tempLocation +File.separator;
			// The write target is validated again, since the output path is built afresh here.
			checkInsideFolder(basePath, migTableName+".xml");
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// The rewrite uses UTF-16 with no XML declaration and lands on the same .xml file,
			// which the read below parses again so the deletions show up.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
			t.transform(new DOMSource(document), new StreamResult(new File(basePath+migTableName+".xml")));
		    }
		  }
		
		// The column view is taken with the admin login id, and its unique value and display
		// columns are passed to the model. Both flags are unboxed directly.
		Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
		popupTableDataModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
		ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
		for(int k =0 ;k< totalColumn.size();k++){
			HashMap map = (HashMap) totalColumn.get(k);
			Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
			if( isUniqueColumn )
			{	
				popupTableDataModel.setUniqueColumnMap(map);
			}
			
			Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN"); 
			if( isUniqueDisplayColumn ) 
			{
				popupTableDataModel.setUniqueDisplayColumnMap(map);
			}
		}
		String searchTxt = popupReqParams.getSearchTxt();
		Integer startIndex = popupReqParams.getStartingIndex();
		Integer toIndex = popupReqParams.getToIndex();
		List tableData= new ArrayList();
	 
		DocumentBuilderFactory  documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document= documentBuilder.parse(file);
		Element rootElement = document.getDocumentElement();
		NodeList nlist = rootElement.getElementsByTagName("Mapping");
		Node node;
		for (int i = 0; i < nlist.getLength(); i++) {
			node = nlist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE){
				Element eElement = (Element) node;
				Hashtable hash = new Hashtable();
					// A mapping becomes a row when the search check passes: its first Source text,
					// lowercased, contains the lowercased search text.
					if( searchTxt=="" || eElement.getElementsByTagName("Source").item(0).getTextContent().toString().toLowerCase().contains(searchTxt.toLowerCase())){
					hash.put("SOURCE_NAME", eElement.getElementsByTagName("Source").item(0).getTextContent());
					// DESTINATION_NAME takes the Destination text if present, else "<Same As
					// Source>" when DestinationSameAsSource exists, else the key is left out.
					if(eElement.getElementsByTagName("Destination").item(0)!=null) {
					hash.put("DESTINATION_NAME", eElement.getElementsByTagName("Destination").item(0).getTextContent());
					}
					else if(eElement.getElementsByTagName("DestinationSameAsSource").item(0)!=null) {
						hash.put("DESTINATION_NAME","<Same As Source>");
					}
					hash.put("SOURCE_TYPE", eElement.getElementsByTagName("Type").item(0).getTextContent());
					tableData.add(hash);
				}
			}
		}
		// The total counts all filtered rows before paging. The page uses a 1-based start, and the
		// end is capped at the row count: 7 rows with start 1 and to 10 give subList(0, 7).
		popupTableDataModel.setTotalResultCount(tableData.size());
		popupTableDataModel.setTableData(tableData.subList(startIndex - 1, Math.min(toIndex, tableData.size())));
		popupTableDataModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		// The file is renamed back to .migtable only on success. If an exception occurs earlier it
		// stays .xml, and the next call still finds it because changeFileExtension returns an
		// existing .xml as is.
		changeFileExtension(".xml",".migtable",migTableName,tempLocation);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel searchDataModel) {
		
	}

}
