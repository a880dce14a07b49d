/*
 * Turns XML responses from an external HR endpoint into per-employee maps of values by streaming
 * them with StAX and matching each element against a depth-indexed table of expected path steps.
 * initLayerVsNodesMap builds that table and the separator and data-path descriptors from the
 * configured xPaths, so it must run before parseXML. parseXML and the static helpers share one
 * matching routine, compareNode, which uses a stack of matched paths per depth and a per-depth
 * occurrence counter for index predicates. getResponseAndParse drives either one request or a
 * paged loop, in which updateAuthJSON advances the request between pages. getUpdatedMessageBody
 * reuses the matcher to rewrite one numeric value in a request body.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields used below but not declared here, such as currentEmployee, constraintsCheckObj,
 * sIMFLogger, rb and macroParser, come from the base parser; currentEmployee collects one
 * employee's values keyed by matched xPath until the separator element closes.
 */
public class ADMPExternalHCMXMLParser extends ADMPExternalHCMParser {

	private static final String RESPONSE_FILE_PATH = "D:\\xml\\sample_response.xml";
	private static final boolean GET_RESPONSE_FROM_FILE = false ;
	/**
	 * Layers are 1-based element depths, and each path fills every layer from 1 to its length, so
	 * the map's size is also the deepest layer parseXML will compare.
	 */
	private HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap = new HashMap<>(); // maps layer number with
																					// list of NodeDetail at that layer
	private HashMap<Integer, HashMap<String, Integer>> layerVsIndexingMap = new HashMap<>(); // maps the layer number
																								// with current index for
																								// each xPath without index expression
	private String userseparatorPath = "";
	private boolean matchFound = false;
	/**
	 * Holds the custom-search ID most recently seen as a text value; together with
	 * currentMatchValue it fills the search column when a matched element closes.
	 */
	private String currentMatchingID = "";
	/**
	 * Text last read at one of the newPaths, waiting to be stored under the custom-search column.
	 */
	private String currentMatchValue = "";
	/**
	 * Maps a search ID to three strings: the search path, the path with the predicate removed, and
	 * the configured path. parseXML uses the third as the key it fills.
	 */
	private HashMap<String, List<String>> customSearch = new HashMap<>();
	/**
	 * Configured paths with their search predicate removed; text found at one of these becomes
	 * currentMatchValue.
	 */
	private ArrayList<String> newPaths = new ArrayList<>();
	/**
	 * The parent path of each entry in newPaths; when an element with that exact path closes, the
	 * pending custom-search state is cleared.
	 */
	private ArrayList<String> endNodes = new ArrayList<>();
	/**
	 * Despite its name, this list holds the literal search IDs, which are compared against text
	 * values.
	 */
	private ArrayList<String> searchPaths = new ArrayList<>();
	/**
	 * Holds xPath, ancestor and layer for the USER_SEPARATOR_PATH row; getResponseAndParse refuses
	 * to run while it is empty.
	 */
	private JSONObject userseparatorPathObj = new JSONObject();
	/**
	 * When non-empty, only the text found at this path is parsed, in place of the whole response.
	 */
	private String dataToBeProcessedPath = "";
	private JSONObject dataToBeProcessedPathObj = new JSONObject();

	public ADMPExternalHCMXMLParser() {
	
	}

	/**
	 * Hands the requester to the base parser, which supplies the shared state used by the methods
	 * below.
	 */
	public ADMPExternalHCMXMLParser(ADMPExternalHCMInputDataSource requester) throws Exception {
		super(requester);
	
	}

	/**
	 * Returns true when the run stopped early: after an exception, or after a false status was
	 * recorded in constraintsCheckObj. It returns false when pages ran until a condition or
	 * request failed. The configured columns must include a USER_SEPARATOR_PATH row, or nothing is
	 * parsed.
	 */
	@Override
	public boolean getResponseAndParse(Long webhookId, JSONObject authJSON, boolean checkRepeatCall,
			JSONObject columnsObj,String matchPath) {

		boolean processInterrupted = false;

		try {
			// This must run first because it fills userseparatorPathObj. Its boolean result is
			// ignored, so a failure only shows up through the empty-object check that follows.
			initLayerVsNodesMap(columnsObj);
			if (userseparatorPathObj.isEmpty()) {
				throw new Exception(
						"USER_SEPARATOR_PATH object is not initialized. please check if any other config csv row is having same xPath as USER_SEPARATOR_PATH and try using index expression.");
			}
			this.matchingKeyPath = matchPath;

			// The string round trip gives an independent copy, so macro replacement and page
			// updates never touch the caller's authJSON.
			JSONObject configDetailsObj = new JSONObject(authJSON.toString());

			// Paging applies only when the caller asks for it and the webhook has repeat calls
			// enabled; otherwise one request is made.
			Boolean isRepeatCall = checkRepeatCall ? ADMPExternalHCMUtil.checkIsRepeatCallEnabled(webhookId) : false;
			// This is the 1-based page number. It goes to processCondition (attribId 3 compares
			// it) and is raised only after a page has been parsed.
			int index = 1;

			if (isRepeatCall) {
				
				Boolean notInterrupted = true;
				JSONObject resObj;

				while ( notInterrupted  && !processInterrupted) {
					// Macros are resolved again on every pass because updateAuthJSON changes the
					// request between pages.
					configDetailsObj = ADMPExternalHCMUtil.replaceMacroForwebhook(new JSONObject(), configDetailsObj,
							configDetailsObj, rb, macroParser);
					resObj = ADMPExternalHCMUtil.getResponseForCustomConfig(configDetailsObj, false, macroParser);

					// A page counts only if MESSAGE is SUCCESS and the status is 200 to 299; for
					// example 204 passes and 304 ends the loop as a failure.
					if (resObj.getString("MESSAGE")
							.equals("SUCCESS") && resObj.getInt("STATUS_CODE")>=200 && resObj.getInt("STATUS_CODE")<=299) {
						String response = resObj.getString("RESPONSE_MSG");
						Boolean critSatisfied = processCondition(response, webhookId, configDetailsObj, resObj, index);

						// A condition check may record a false status; that ends the run at once
						// and is reported as true.
						if (constraintsCheckObj.has("status")
								&& !(Boolean) constraintsCheckObj.get("status")) {
							return true;
						} else if (critSatisfied) {
							// With a data path configured, the text at that path is parsed instead
							// of the full body. If that path is missing the lookup yields null,
							// trim throws, and the catch below marks the run interrupted.
							if (!dataToBeProcessedPath.isEmpty()) {
								response = getResponseToBeParsed(response,authJSON,dataToBeProcessedPathObj.getString("xPath"));
								
							}
							processInterrupted = parseXML(response, webhookId);
							JSONObject obj = updateAuthJSON(configDetailsObj, webhookId, resObj);
							// updateAuthJSON records a false status when it cannot advance the
							// request, so the run stops here rather than repeating the same page.
							if (constraintsCheckObj.has("status")
									&& !(Boolean) constraintsCheckObj.get("status")) {
								return true;
							}
							configDetailsObj = new JSONObject(obj.toString());
							// Index predicates count from zero again on each page, so the
							// occurrence counters from the previous page are dropped.
							layerVsIndexingMap.clear();
							index ++;
						} else {
							// An unmet continuation condition is the normal end of paging and
							// leaves processInterrupted unchanged.
							notInterrupted = false;
						}
					} else {
						sIMFLogger.log(Level.FINE, "failed to get a successful response. RESPONSE_MSG:\n"
								+ resObj.getString("RESPONSE_MSG") + "\n\n\n");
						notInterrupted = false;
						constraintsCheckObj.put("message", "Failure");
						constraintsCheckObj.put("status", false);
					}

				}
				
				return processInterrupted;
			} else {
				// The single-request branch checks only MESSAGE, not the HTTP status code.
				configDetailsObj = ADMPExternalHCMUtil.replaceMacroForwebhook(new JSONObject(), configDetailsObj,
						configDetailsObj, rb, macroParser);
				JSONObject resObj = ADMPExternalHCMUtil.getResponseForCustomConfig(configDetailsObj, false, macroParser);
				if (resObj.getString("MESSAGE")
						.equals("SUCCESS")) {
					String response = resObj.getString("RESPONSE_MSG");
					if (!dataToBeProcessedPath.isEmpty()) {
						response = getResponseToBeParsed(response,authJSON,dataToBeProcessedPathObj.getString("xPath"));
					}
					 processInterrupted = parseXML(response, webhookId);
					 return processInterrupted;
				} else {
					constraintsCheckObj.put("message", "Failure");
					constraintsCheckObj.put("status", false);
					return processInterrupted;
				}

			}

		} catch (Exception e) {
			processInterrupted = true;
			sIMFLogger.log(Level.SEVERE,
					"Exception occurred while getting response pages and parsing XML. Error message: "
							+ e.getMessage());
			e.printStackTrace();
		}

		return processInterrupted;
	}
	
	/**
	 * Gives the trimmed text at the path. A missing path returns null, so trim throws a
	 * NullPointerException that the caller's handler catches.
	 */
	private static String getResponseToBeParsed(String response,JSONObject authJSON, String path) {
		return parseAndGetValueForXPath(response, path,false).trim();
	}

	@Override
	protected void parseForDependents(HashMap<String,String> currentEmployee, Long webhookId,
			JSONArray dependentWebhooks, JSONObject baseColumnObj) {

	}

	/**
	 * Streams the response once and fills currentEmployee, handing it off each time the separator
	 * element closes. Any parse or close exception makes it return true. Element depths are
	 * tracked with two counters, so no DOM is built.
	 */
	public boolean parseXML(String response, Long webhookId) {

		boolean processInterrupted = false;
		XMLStreamReader reader = null;
		// layer_counter is the current element depth; process_layer is the deepest depth still
		// eligible for matching. After an element fails to match, process_layer stays at its
		// parent's depth, so the whole subtree is skipped until that element closes.
		int layer_counter = 0; // init layer_counter
		int process_layer = 0; // process_layer keeps track of the layer number that needs to be used for DFA

		int max_depth = layerVsNodesMap.size();
		// Each entry is the set of path strings matched at one depth. The bottom entry "/" lets
		// layer-1 nodes, whose ancestor is "/", match the root element.
		Stack<HashSet<String>> layer_tracker = new Stack<>();
		layer_tracker.push(new HashSet<>(Arrays.asList("/")));
		// Keys that should receive the next text value of the element just matched.
		List<String> cn_matchedColNames = new ArrayList<>();

		try {
			InputStream stream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			// DTD processing and external entities are turned off before the reader is created, so
			// response content cannot pull in outside resources.
			xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
			xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities",false);
			reader = xmlInputFactory.createXMLStreamReader(stream);

			// Each branch advances the reader itself, because the CHARACTERS branch may consume
			// several events at once.
			while (reader.hasNext()) {

				int event = reader.getEventType();

				switch (event) {
				case XMLStreamConstants.END_ELEMENT:
					// Only matched elements pushed a set, and only they still have layer_counter
					// equal to process_layer when they close, so popping here keeps the stack
					// aligned with depth. An element deeper than max_depth fails the second test
					// and pops nothing.
					if (layer_counter == process_layer && layer_counter <= max_depth) {
						HashSet<String> endingNodeMatches = layer_tracker.pop();

						// For one matched path this is exactly that path; several matches are
						// joined with ", " and so match no endNodes entry.
						String endNode = endingNodeMatches.toString().replace("[", "").replace("]", "");
						// When a search ID and a value are both pending, the value is stored under
						// the configured path of that search. putIfAbsent keeps the first value
						// stored.
						if(!currentMatchValue.equals("") && !currentMatchingID.equals("")) {
							List<String> searchResult=customSearch.get(currentMatchingID);
							if(searchResult!=null) {
								String colName=searchResult.get(2);
								currentEmployee.putIfAbsent(colName, currentMatchValue);
							}
						}
						if(endNodes.contains(endNode)) {
							currentMatchingID="";
							currentMatchValue="";
						}

						// After the pop, the top of the stack holds the parent's matches, which
						// the separator's ancestor must appear in.
						HashSet<String> prevNodeMatches = layer_tracker.peek();

						// The separator element has closed, so the collected employee is handed on
						// and a fresh map is started. Counters for depths below the separator are
						// removed so index predicates restart per employee; for example, a
						// separator at layer 2 clears layers 3 up to max_depth.
						if (checkForUserseparatorPath(userseparatorPathObj, endingNodeMatches, prevNodeMatches,
								layer_counter)) {

							checkAndAddCurrentEmployee(currentEmployee, webhookId, new JSONObject(),
									new JSONObject(), 0);
							currentEmployee = new HashMap<>();
							modifyLayerVsIndexingMapForNextEmployee(layerVsIndexingMap,
									userseparatorPathObj.getInt("layer") + 1, max_depth);
						}

					}

					// Text that follows a closing tag must not be stored under the closed
					// element's columns.
					cn_matchedColNames = new ArrayList<>();
					// When the closing element was eligible, eligibility moves up to its parent;
					// otherwise the skip depth set higher up stays in place.
					process_layer = layer_counter == process_layer ? layer_counter - 1 : process_layer;
					layer_counter--;
					reader.next();
					break;

				case XMLStreamConstants.START_ELEMENT:
					// A child becomes eligible only when its parent is the deepest eligible
					// element.
					process_layer = layer_counter == process_layer ? layer_counter + 1 : process_layer;
					++layer_counter;

					if (layer_counter == process_layer && layer_counter <= max_depth) {
						// Attributes are keyed by local name, so two attributes that differ only
						// in prefix overwrite each other here.
						String cn_nodeName = reader.getLocalName();
						HashMap<String, String> cn_attributesMap = new HashMap<>();

						int attributes_count = reader.getAttributeCount();
						for (int i = 0; i < attributes_count; i++) {
							cn_attributesMap.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
						}
						// isPathAsKey is true, so attribute values land in currentEmployee under
						// their full indexed path, and text columns are queued in
						// cn_matchedColNames under the same kind of key.
						boolean nodeLookupNeeded = compareNode(layerVsNodesMap, layerVsIndexingMap, currentEmployee,
								cn_nodeName, cn_attributesMap, layer_tracker, layer_counter, cn_matchedColNames, true);
						// On a miss, process_layer drops to the parent's depth, which makes the
						// element's whole subtree skip matching.
						process_layer = nodeLookupNeeded ? layer_counter : layer_counter - 1;
					}
					reader.next();
					break;

				case XMLStreamConstants.CHARACTERS:
					// Text is taken only right after a matched element that wants its text.
					// Consecutive text events are joined because the parser may split one value.
					if (layer_counter == process_layer && layer_counter <= max_depth && !cn_matchedColNames.isEmpty()) {
						String cn_nodeValue = reader.getText();
						reader.next();
						event = reader.getEventType();
						while (event == XMLStreamConstants.CHARACTERS) {
							cn_nodeValue = cn_nodeValue.concat(reader.getText());
							reader.next();
							event = reader.getEventType();
						}
						// Text made only of whitespace, such as indentation before a child
						// element, is stored as an empty string.
						if (cn_nodeValue.trim().isEmpty()) // this checks if nodevalue is blank
							cn_nodeValue = "";

						for (String colName : cn_matchedColNames) {
							// A text value equal to a registered search ID opens a custom-search
							// match for the values that follow.
							if(searchPaths.contains(cn_nodeValue)) {
								currentMatchingID=cn_nodeValue;
							}
							if(newPaths.contains(colName)) {
								currentMatchValue = cn_nodeValue;
								}
							
								// The first value seen for a key is kept; later elements with the
								// same indexed path do not overwrite it.
								currentEmployee.putIfAbsent(colName, cn_nodeValue);
								
							
						}
						cn_matchedColNames = new ArrayList<>();
					} else
						reader.next();

					break;

				default:
					reader.next();
					break;
				}

			}

		} catch (Exception e) {
			processInterrupted = true;
			e.printStackTrace();
			sIMFLogger.log(Level.SEVERE,
					"Exception occurred while parsing response stream with stax parser. Error message: "
							+ e.getMessage());
			sIMFLogger.log(Level.FINE, "Response received: \n" + response);
		} finally {
			try {
				// If the reader was never created, close throws a NullPointerException, which is
				// caught here and marks the parse as interrupted.
				reader.close();
			} catch (Exception e) {
				processInterrupted = true;
				e.printStackTrace();
				sIMFLogger.log(Level.SEVERE,
						"Exception occurred while closing the reader. Error message: " + e.getMessage());

			}
		}
		return processInterrupted;
	}

	/**
	 * Describes one step of a configured path at one depth: element name, optional attribute tests
	 * or wanted attribute, optional 0-based index, the textual path of the preceding steps, and
	 * the column when the element's own text is wanted.
	 */
	private static class NodeDetail {

		private String nodeName; // nodeName is the substring of nodeStr that does not contain index expression
									// or attribute predicate
		private String nodeStr; // nodeStr is nodeName + attribute predicate (if present )
		private String ancestor; // Note. for the root node the ancestor is "/"
		private List<AttributeDetail> attributes; // attributes is the list of attributes available on the node
		private int index = -1; // index expression for the node, will be -1 if not present in the xPath
		private String columnName = "";

		/**
		 * @return the nodeStr
		 */
		public String getNodeStr() {
			return nodeStr;
		}

		/**
		 * @param nodeStr the nodeStr to set
		 */
		public void setNodeStr(String nodeStr) {
			this.nodeStr = nodeStr;
		}

		/**
		 * @return the nodeName
		 */
		public String getNodeName() {
			return nodeName;
		}

		/**
		 * @param nodeName the nodeName to set
		 */
		public void setNodeName(String nodeName) {
			this.nodeName = nodeName;
		}

		/**
		 * @return the ancestor
		 */
		public String getAncestor() {
			return ancestor;
		}

		/**
		 * @param ancestor the ancestor to set
		 */
		public void setAncestor(String ancestor) {
			this.ancestor = ancestor;
		}

		/**
		 * @return the attributes
		 */
		public List<AttributeDetail> getAttributes() {
			return attributes;
		}

		/**
		 * @param attributes the attributes to set
		 */
		public void setAttributes(List<AttributeDetail> attributes) {
			this.attributes = attributes;
		}

		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @param index the index to set
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * @return the columnName
		 */
		public String getColumnName() {
			return columnName;
		}

		/**
		 * @param columnName the columnName to set
		 */
		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		/**
		 * @param nodeStr    the nodeStr to set
		 * @param ancestor   the ancestor to set
		 * @param columnName the columnName to set
		 */
		public void setNodeDetails(String nodeStr, String ancestor, String columnName) {
			// Accepts a step such as "name", "name[2]", "name[@a=x and @b]" or "name[@a=x][2]",
			// optionally followed by "/@attr" to collect that attribute. Example:
			// "emp[@type=full][1]/@id" gives nodeName "emp", an attribute test type=full, index 1,
			// nodeStr "emp[@type=full]", and an attribute id carrying the column, while the node's
			// own column stays empty.
			String[] DS_nodeStr = nodeStr.split("/");
			// nodeStr starts as the whole step; later branches strip an index expression from it,
			// so the index is never part of the stored step text.
			setNodeStr(DS_nodeStr[0]);
			if (DS_nodeStr[0].indexOf("[") == -1) {
				setNodeName(DS_nodeStr[0]);
				if (DS_nodeStr.length == 2) {
					List<AttributeDetail> attributeDetails = new ArrayList<>();
					AttributeDetail attributeDetail = new AttributeDetail();
					// substring(1) drops the leading "@" of the "/@attr" part.
					attributeDetail.setAttrName(DS_nodeStr[1].substring(1));
					attributeDetail.setColumnName(columnName);
					attributeDetails.add(attributeDetail);
					setAttributes(attributeDetails);
				}
			} else {
				String nodeName = DS_nodeStr[0].substring(0, DS_nodeStr[0].indexOf("["));
				setNodeName(nodeName);
				List<AttributeDetail> attributeDetails = null;
				// Only the text between the first "[" and the first "]" is read here; a second
				// bracket is handled further down.
				String expression = DS_nodeStr[0].substring(DS_nodeStr[0].indexOf("[") + 1, DS_nodeStr[0].indexOf("]"));
				if (expression.startsWith("@") == false) { // expression has an index
					// A non-numeric bracket that doesn't start with "@" makes Integer.valueOf
					// throw a NumberFormatException.
					setIndex(Integer.valueOf(expression));
					setNodeStr(DS_nodeStr[0].substring(0, DS_nodeStr[0].indexOf("[")));
				} else {
					attributeDetails = new ArrayList<>();
					String[] DS_attrPredicates = expression.split(" and ");

					for (int i = 0; i < DS_attrPredicates.length; i++) {
						// The value is everything after "=" exactly as written, quotes included,
						// and it is compared literally with the attribute value read from the XML.
						String[] attrPredicate = DS_attrPredicates[i].split("=");
						AttributeDetail attributeDetail = new AttributeDetail();
						String attrName = attrPredicate[0].substring(1); // attrName is the string after @
						attributeDetail.setAttrName(attrName);
						// A test without "=" leaves attrValue null, which compareNode treats as
						// "attribute must be present".
						if (attrPredicate.length > 1) {
							attributeDetail.setAttrValue(attrPredicate[1]);
						}
						attributeDetails.add(attributeDetail);
					}
					// checks if the path contains index and is written after attribute predicate
					if (DS_nodeStr[0].indexOf("]") < DS_nodeStr[0].length() - 1
							&& DS_nodeStr[0].charAt(DS_nodeStr[0].indexOf("]") + 1) == '[') {
						expression = DS_nodeStr[0].substring((DS_nodeStr[0].indexOf("]") + 2),
								(DS_nodeStr[0].length() - 1));
						setIndex(Integer.valueOf(expression));
						setNodeStr(DS_nodeStr[0].substring(0, DS_nodeStr[0].indexOf("]") + 1));
					}
				}
				// If the wanted attribute is already one of the tests, the test itself carries the
				// column; otherwise a presence-only entry for it is added.
				if (DS_nodeStr.length == 2) {
					attributeDetails = attributeDetails != null ? attributeDetails : new ArrayList<>();
					boolean isMatched = false;
					for (AttributeDetail attributeDetail : attributeDetails) {
						if (DS_nodeStr[1].substring(1).equals(attributeDetail.attrName)) {
							attributeDetail.setColumnName(columnName);
							isMatched = true;
						}
					}
					if (isMatched == false) {
						AttributeDetail attrDataToBeFetched = new AttributeDetail();
						attrDataToBeFetched.setAttrName(DS_nodeStr[1].substring(1));
						attrDataToBeFetched.setColumnName(columnName);
						attributeDetails.add(attrDataToBeFetched);
					}
				}
				setAttributes(attributeDetails);
			}
			setAncestor(ancestor);
			// The column sits on the node only when no "/@attr" followed, meaning the element's
			// text is what gets collected.
			if (DS_nodeStr.length == 1) {
				setColumnName(columnName);
			}
		}

		/**
		 * Two steps are equal only when name, step text, column, ancestor, index and attribute map
		 * all agree. Because the column is included, the same step leading to different columns is
		 * kept twice.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o == null || o.getClass() != this.getClass())
				return false;
			NodeDetail node = (NodeDetail) o;
			return (this.nodeName.equals(node.nodeName) && this.nodeStr.equals(node.nodeStr)
					&& this.columnName.equals(node.columnName) && this.ancestor.equals(node.ancestor)
					&& this.compareAttrList(node) && this.index == node.index);
		}

		/**
		 * Mixes the same fields with multiplier 31, adding each attribute's name, value and column
		 * in list order.
		 */
		@Override
		public int hashCode() {
			int pn = 31;
			int res = 1;
			res = pn * res + (this.nodeName == null ? 0 : this.nodeName.hashCode());
			res = pn * res + (this.nodeStr == null ? 0 : this.nodeStr.hashCode());
			res = pn * res + (this.columnName == null ? 0 : this.columnName.hashCode());
			res = pn * res + (this.ancestor == null ? 0 : this.ancestor.hashCode());
			res = pn * res + this.index;
			if (this.attributes != null) {
				for (AttributeDetail attrDetail : this.attributes) {
					String attrName = attrDetail.attrName;
					res = pn * res + (attrName == null ? 0 : attrName.hashCode());
					String attrVal = attrDetail.attrValue;
					res = pn * res + (attrVal == null ? 0 : attrVal.hashCode());
					String colName = attrDetail.columnName;
					res = pn * res + (colName == null ? 0 : colName.hashCode());
				}

			}
			return res;
		}

		/**
		 * Attribute lists match when both are null, or when they have the same size and the same
		 * serialized map.
		 */
		public boolean compareAttrList(NodeDetail node) {
			return (this.attributes == null && node.attributes == null)
					|| (this.attributes != null && node.attributes != null
							&& this.attributes.size() == node.attributes.size()
							&& this.getSerializedAttrMap().equals(node.getSerializedAttrMap()));

		}

		/**
		 * Maps each attribute name to its value, or to null for a presence test. When several
		 * attributes carry a column, "__COLUMN_NAME__" ends up holding the last one in list order.
		 */
		public HashMap<String, String> getSerializedAttrMap() {
			HashMap<String, String> attrMap = new HashMap<>();

			if (this.attributes != null) {
				for (int i = 0; i < this.attributes.size(); i++) {
					AttributeDetail attribute = this.attributes.get(i);
					attrMap.put(attribute.attrName, attribute.attrValue);
					if (!(attribute.columnName.equals(""))) {
						attrMap.put("__COLUMN_NAME__", attribute.columnName);
					}
				}

			}
			return attrMap;
		}

	}

	/**
	 * attrValue null means only presence is checked; a non-empty columnName means the attribute's
	 * value is collected.
	 */
	private static class AttributeDetail {

		private String attrName;
		private String attrValue;
		private String columnName = "";

		/**
		 * @return the attrName
		 */
		public String getAttrName() {
			return attrName;
		}

		/**
		 * @param attrName the attrName to set
		 */
		public void setAttrName(String attrName) {
			this.attrName = attrName;
		}

		/**
		 * @return the attrValue
		 */
		public String getAttrValue() {
			return attrValue;
		}

		/**
		 * @param attrValue the attrValue to set
		 */
		public void setAttrValue(String attrValue) {
			this.attrValue = attrValue;
		}

		/**
		 * @return the columnName
		 */
		public String getColumnName() {
			return columnName;
		}

		/**
		 * @param columnName the columnName to set
		 */
		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

	}

	/**
	 * Each key of columnsObj is an xPath and its DB_COLUMN names the target. The separator row
	 * only fills userseparatorPathObj and adds no nodes, while the data-path row adds nodes as
	 * well. It returns false after logging if any step fails, leaving the map partly filled.
	 */
	public boolean initLayerVsNodesMap(JSONObject columnsObj) {

		try {
			Iterator<String> columnPaths = columnsObj.keys();
			while (columnPaths.hasNext()) {
				String path = columnPaths.next();
				String columnName = columnsObj.getJSONObject(path).getString("DB_COLUMN");
				if (columnName.equals("USER_SEPARATOR_PATH")) {
					userseparatorPath = path;
					initUserseparatorPathObj(userseparatorPath, userseparatorPathObj);
					continue;
				}
				// There is no continue here, so the data-path row's steps are also added to the
				// node table.
				if (columnName.equals("DATA_TO_BE_PROCESSED_PATH")) {
					dataToBeProcessedPath = path;
					initdataToBeProcessedPathObj(dataToBeProcessedPath, dataToBeProcessedPathObj);
				}
				String oldpath=path;
				// A path with a "?" may carry one search predicate of the form
				// [?(...(...)...)='ID']. Only the first such predicate is extracted.
				if (path.contains("?")) {
					String searchPattern = "\\[\\?\\(([^\\)]*\\([^\\)]*\\)[^\\)]*)\\)='([^']*)'\\]";
					Pattern pattern = Pattern.compile(searchPattern);
					Matcher matcher = pattern.matcher(path);
					
					String searchID=null;
					String searchPath=null;
					String newPath=path;
					if (matcher.find()) {
						String matchedPattern = matcher.group(0);
						String insidePath = matcher.group(1);
						searchID= matcher.group(2);
						// newPath is the configured path with the predicate removed; it becomes
						// the path that is registered below.
						newPath = newPath.replace(matchedPattern, "");
						int index = path.indexOf(matchedPattern);
						String precedingPath = path.substring(0, index);
						searchPath=precedingPath+insidePath;
						path=newPath;
						// The search path is the text before the predicate joined to the
						// predicate's inner text, with "?(", ")" and quotes removed and "/@"
						// turned into "@".
						searchPath=searchPath.replaceAll("\\?\\(", "");
						searchPath=searchPath.replaceAll("/@", "@");
						searchPath=searchPath.replaceAll("\\)", "");
						searchPath=searchPath.replaceAll("'", "");
						addSearchPathToLayerVsNodesMap(searchPath);
						String regex = "/[^/]*$";
						// Dropping the last step gives the parent path whose closing ends the
						// pending custom search.
						String endNode = newPath.replaceFirst(regex, "");
						endNodes.add(endNode);
						newPaths.add(newPath);
						searchPaths.add(searchID);
						customSearch.put(searchID, Arrays.asList(searchPath,newPath,oldpath));
						
					}
				}
				// Splitting a path with a leading "/" leaves an empty first element, which is
				// replaced by "/" so it can seed the ancestor. Example: "/a/b/@c" gives layer 1
				// "a" with ancestor "/", then layer 2 "b/@c" with ancestor "/a" and the column.
				// The attribute shares its element's layer because the layer is taken before i is
				// advanced.
				String[] DS_path = path.split("/");
				int pathSize = DS_path.length;
				DS_path[0] = "/";
				StringBuilder sb = new StringBuilder();
				String ancestor = DS_path[0];
				for (int i = 1; i < pathSize; i++) {

					int layer = i;
					NodeDetail node = new NodeDetail();
					String nodeStr = DS_path[i];
					// sb holds "/" plus each earlier step as written, index included, so ancestors
					// read like "/a[2]/b". This matches the indexed paths that compareNode builds.
					ancestor = ancestor + sb.toString();
					// Only the last step gets the column; intermediate steps exist only for
					// structural matching.
					String colName = i == pathSize - 1 ? columnName : "";
					if (i < pathSize - 1 && DS_path[i + 1].startsWith("@")) {
						i++;
						nodeStr = nodeStr + "/" + DS_path[i];
						colName = columnName;
					}
					node.setNodeDetails(nodeStr, ancestor, colName);
					addToLayerVsNodeIfAbsent(layerVsNodesMap, layer, node); // adds the node details to layerVsNodesMap if not already present
					sb.append("/");
					sb.append(nodeStr);
					ancestor = "";
				}
			}

			sIMFLogger.log(Level.FINE, "Initializing Details: \ncolumnsMap: \n" + columnsObj + "\nLayerVsNodesMap: \n"
					+ serializeLayerVsNodesMapToJSON(layerVsNodesMap));
			sIMFLogger.log(Level.FINE, "UserSeparatorPathObj: \n" + userseparatorPathObj );
			
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,
					"Exception occurred while initializing layerVsNodesMap. Error message: " + e.getMessage());
			e.printStackTrace();
			return false;

		}
		return true;
	}


	/**
	 * Registers the search path's steps like a normal path. The placeholder column only needs to
	 * be non-empty so the value is collected; parseXML keys it by path.
	 */
	public void addSearchPathToLayerVsNodesMap(String path) {
		String columnName="DUMMY_COL";
		String[] DS_path = path.split("/");
		int pathSize = DS_path.length;
		DS_path[0] = "/";
		StringBuilder sb = new StringBuilder();
		String ancestor = DS_path[0];
		for (int i = 1; i < pathSize; i++) {

			int layer = i;
			NodeDetail node = new NodeDetail();
			String nodeStr = DS_path[i];
			ancestor = ancestor + sb.toString();
			String colName = i == pathSize - 1 ? columnName : "";
			if (i < pathSize - 1 && DS_path[i + 1].startsWith("@")) {
				i++;
				nodeStr = nodeStr + "/" + DS_path[i];
				colName = columnName;
			}

			node.setNodeDetails(nodeStr, ancestor, colName);
			addToLayerVsNodeIfAbsent(layerVsNodesMap, layer, node); // adds the node details to layerVsNodesMap if not already present
			sb.append("/");
			sb.append(nodeStr);
			ancestor = "";
		}
	}

	/**
	 * Builds a fresh table for one path, with exactly one node per layer and no deduplication. It
	 * returns null if a step cannot be parsed, for example a non-numeric index.
	 */
	public static HashMap<Integer, ArrayList<NodeDetail>> getLayerVsNodesMapForSinglePath(String path,String columnName) {

		HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap = new HashMap<>();
		try {
			String[] DS_path = path.split("/");
			int pathSize = DS_path.length;
			DS_path[0] = "/";
			StringBuilder sb = new StringBuilder();
			String ancestor = DS_path[0];

			for (int i = 1; i < pathSize; i++) {

				int layer = i;
				NodeDetail node = new NodeDetail();
				String nodeStr = DS_path[i];
				ancestor = ancestor + sb.toString();
				String colName = i == pathSize - 1 ? columnName : "";
				if (i < pathSize - 1 && DS_path[i + 1].startsWith("@")) {
					i++;
					nodeStr = nodeStr + "/" + DS_path[i];
					colName = columnName;
				}
				node.setNodeDetails(nodeStr, ancestor, colName);
				ArrayList<NodeDetail> nodeList = new ArrayList<NodeDetail>();
				nodeList.add(node);
					
				layerVsNodesMap.put(layer, nodeList);
				sb.append("/");
				sb.append(nodeStr);
				ancestor = "";
			}

			sIMFLogger.log(Level.FINE, "Initializing Details for single xpath: \npath: "+path+"\nLayerVsNodesMap: \n"
					+ serializeLayerVsNodesMapToJSON(layerVsNodesMap));
			
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,
					"Exception occurred while initializing layerVsNodesMap for single xpath. Error message: " + e.getMessage());
			e.printStackTrace();
			return null;

		}
		return layerVsNodesMap;
	}

	/**
	 * A linear equals scan keeps shared leading steps, such as a common root, from being stored
	 * once per path.
	 */
	public static void addToLayerVsNodeIfAbsent(HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap, int layer,
			NodeDetail nodeToAdd) {

		ArrayList<NodeDetail> nodeList = layerVsNodesMap.get(layer);
		if (nodeList == null) {
			nodeList = new ArrayList<>();
		} else {
			for (int i = 0; i < nodeList.size(); i++) {
				if (nodeList.get(i).equals(nodeToAdd)) {
					return; // returns if an equal node is already present
				}
			}

		}
		nodeList.add(nodeToAdd);
		layerVsNodesMap.put(layer, nodeList);

		return;
	}

	/**
	 * Example: "/root/emps/emp" splits into four parts, giving layer 3 and ancestor "/root/emps";
	 * "/root" splits into two parts, giving layer 1 and ancestor "/".
	 */
	public static JSONObject initUserseparatorPathObj(String userseparatorPath, JSONObject userseparatorPathObj) {

		String[] DS_userseparatorPath = userseparatorPath.split("/");
		int length = DS_userseparatorPath.length;
		userseparatorPathObj.put("xPath", userseparatorPath);
		if (length == 2)
			userseparatorPathObj.put("ancestor", "/");
		else
			userseparatorPathObj.put("ancestor",
					userseparatorPath.substring(0, userseparatorPath.lastIndexOf("/")));
		userseparatorPathObj.put("layer", length - 1);

		return userseparatorPathObj;
	}

	/**
	 * Records the same xPath, ancestor and layer fields as the separator descriptor.
	 */
	public static JSONObject initdataToBeProcessedPathObj(String dataToBeProcessedPath,
			JSONObject dataToBeProcessedPathObj) {

		String[] DS_dataToBeProcessedPath = dataToBeProcessedPath.split("/");
		int length = DS_dataToBeProcessedPath.length;
		dataToBeProcessedPathObj.put("xPath", dataToBeProcessedPath);
		if (length == 2)
			dataToBeProcessedPathObj.put("ancestor", "/");
		else
			dataToBeProcessedPathObj.put("ancestor",
					dataToBeProcessedPath.substring(0, dataToBeProcessedPath.lastIndexOf("/")));
		dataToBeProcessedPathObj.put("layer", length - 1);

		return dataToBeProcessedPathObj;
	}

	/**
	 * True only when the element closing at the separator's depth matched the separator path and
	 * its parent matched the separator's ancestor.
	 */
	public static boolean checkForUserseparatorPath(JSONObject userseparatorPathObj,
			HashSet<String> endingNodeMatches, HashSet<String> prevNodeMatches, int layer_counter) {

		return layer_counter == userseparatorPathObj.getInt("layer")
				&& endingNodeMatches.contains(userseparatorPathObj.getString("xPath"))
				&& prevNodeMatches.contains(userseparatorPathObj.getString("ancestor"));

	}

	/**
	 * Removes the counters for layers start through end, both included, so the next employee's
	 * repeated elements count from 0.
	 */
	public static void modifyLayerVsIndexingMapForNextEmployee(
			HashMap<Integer, HashMap<String, Integer>> layerVsIndexingMap, int start, int end) {
		for (int i = start; i <= end; i++) {
			if (layerVsIndexingMap.containsKey(i))
				layerVsIndexingMap.remove(i);
		}
	}

	/**
	 * Read-only form: attribute values are collected, not incremented.
	 */
	public static boolean compareNode(HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap,
			HashMap<Integer, HashMap<String, Integer>> layerVsIndexingMap, HashMap<String, String> resultMap,
			String cn_nodeName, HashMap<String, String> cn_attributesMap, Stack<HashSet<String>> layer_tracker,
			int layer_counter, List<String> cn_matchedColNames, boolean isPathAsKey) {
		return compareNode(layerVsNodesMap, layerVsIndexingMap, resultMap, cn_nodeName, cn_attributesMap,
				layer_tracker, layer_counter, cn_matchedColNames, isPathAsKey, false, 0);
	}

	/**
	 * Tests the element against every node at its depth and pushes the set of matched paths when
	 * there is at least one; the return value tells the caller whether to keep matching inside
	 * this element. In modify mode it adds incBy to the collected attributes in cn_attributesMap
	 * instead of storing their values.
	 */
	public static boolean compareNode(HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap,
			HashMap<Integer, HashMap<String, Integer>> layerVsIndexingMap, HashMap<String, String> resultMap,
			String cn_nodeName, HashMap<String, String> cn_attributesMap, Stack<HashSet<String>> layer_tracker,
			int layer_counter, List<String> cn_matchedColNames, boolean isPathAsKey, boolean isModify, int incBy) {

		ArrayList<NodeDetail> cln_details = layerVsNodesMap.get(layer_counter);
		HashSet<String> cn_matchesWithCurrentLayer = new HashSet<>();
		HashSet<String> previousLayerMatches = layer_tracker.peek();
		HashSet<String> indexMarkedNodesSet = new HashSet<>();
		
		for (NodeDetail cln : cln_details) {
			boolean cln_matches = cln.nodeName.equals(cn_nodeName);
			// A step can match only under a parent that itself matched this step's ancestor path.
			cln_matches = cln_matches && previousLayerMatches.contains(cln.ancestor);
			List<AttributeDetail> cln_attributes = cln.attributes;
			if (cln_matches && cln_attributes != null) {
				// Every listed attribute must be present, and one with a value must equal it
				// exactly; the loop stops at the first failure.
				for (int i = 0; i < cln_attributes.size() && cln_matches; i++) {
					AttributeDetail cln_attrDetail = cln_attributes.get(i);
					String cln_attrName = cln_attrDetail.attrName;
					cln_matches = cn_attributesMap.containsKey(cln_attrName);
					if (cln_matches == true) {
						String cln_attrValue = cln_attrDetail.attrValue;
						String cn_attrValue = cn_attributesMap.get(cln_attrName);
						if (cln_attrValue != null) {
							cln_matches = cn_attributesMap.get(cln_attrName).equals(cln_attrValue);
						}
					}
				}
			}
			if (cln_matches) { // cn_nodeName matches with NodeName at this layer
				String xPathWithoutIndexExpr = "";
				String xPathWithIndexExpr = "";
				// An ancestor of "/" is written as empty, so a layer-1 step yields "/name" rather
				// than "//name".
				StringBuilder xPathSb = new StringBuilder(
						cln.ancestor.equals("/") ? "" : cln.ancestor);
				xPathSb.append("/");
				xPathSb.append(cln.nodeStr);
				xPathWithoutIndexExpr = xPathSb.toString();

				if (!layerVsIndexingMap.containsKey(layer_counter)) {
					layerVsIndexingMap.put(layer_counter, new HashMap<>());
				}
				HashMap<String, Integer> indexingMap = layerVsIndexingMap.get(layer_counter);

				// Occurrences are counted per path without its index, once per element even when
				// several nodes share that path. Example: three sibling <emp> elements are counted
				// 0, 1 and 2. Counts keep growing across different parents until the layer is
				// cleared.
				if (!indexMarkedNodesSet.contains(xPathWithoutIndexExpr)) {
					if (!indexingMap.containsKey(xPathWithoutIndexExpr)) {
						indexingMap.put(xPathWithoutIndexExpr, 0);
					} else {
						int index = indexingMap.get(xPathWithoutIndexExpr);
						index++;
						indexingMap.put(xPathWithoutIndexExpr, index);
					}
					layerVsIndexingMap.put(layer_counter, indexingMap);
					indexMarkedNodesSet.add(xPathWithoutIndexExpr);
				}

				// Index predicates are 0-based against that count, so "emp[1]" matches only the
				// second <emp>; other occurrences skip this node.
				if (cln.index != -1) {
					int index = indexingMap.get(xPathWithoutIndexExpr);
					if (cln.index != index)
						continue;
					else {
						xPathSb.append("[");
						xPathSb.append(index);
						xPathSb.append("]");
					}
				}
				xPathWithIndexExpr = xPathSb.toString();
				cn_matchesWithCurrentLayer.add(xPathWithIndexExpr);
				if (cln_attributes != null) {
					for (int i = 0; i < cln_attributes.size(); i++) {
						AttributeDetail cln_attrDetail = cln_attributes.get(i);
						if (cln_attrDetail.columnName.isEmpty() == false) {
							String cln_attrName = cln_attrDetail.attrName;
							String cn_attrValue = cn_attributesMap.get(cln_attrName);
							if(isModify) { //increase attr value
								// In modify mode the attribute value must be an integer; a missing
								// or non-numeric value makes parseInt throw.
								Integer currentValue = Integer.parseInt(cn_attrValue);
								cn_attributesMap.put(cln_attrName, String.valueOf(currentValue+incBy));
							}
							else {
							// The collected attribute is keyed as the element's indexed path plus
							// "/@name", or by its column when paths are not used as keys.
							xPathSb.append("/@");
							xPathSb.append(cln_attrName);
							String xPathWithIndexAndAttrExpr = xPathSb.toString();
							resultMap.put(isPathAsKey ? xPathWithIndexAndAttrExpr
									: cln_attrDetail.columnName, cn_attrValue);
							}
						}
					}
				}

				// The element's own text is wanted, so its key is queued for the next text event.
				if (!cln.columnName.isEmpty()) {
					cn_matchedColNames.add(isPathAsKey ? xPathWithIndexExpr : cln.columnName);
				}
			}
		}
		if (!cn_matchesWithCurrentLayer.isEmpty()) {
			layer_tracker.push(cn_matchesWithCurrentLayer);
			return true;
		} else
			return false;
	}

	/**
	 * True when the separator path does not occur in the response. Because isPathCheck is true, an
	 * empty separator element still counts as present.
	 */
	public boolean parseAndCheckForEmptyResponse(String response) {

		String userSeparatorPathValue = parseAndGetValueForXPath(response, userseparatorPath, true);
		if (userSeparatorPathValue == null) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns the first value found at the path, which is text or an attribute, stopping the scan
	 * as soon as one is stored. It returns null for null or empty input, when the path never
	 * matches, or when parsing fails before a match. With isPathCheck, a matched leaf element
	 * yields "" at once, so its presence is enough.
	 */
	public static String parseAndGetValueForXPath(String xmlString, String path, boolean isPathCheck) {
		
		if (xmlString == null || xmlString.isEmpty() || path == null || path.isEmpty()) {
			return null;
		}
		
        // The leaf is marked with the column "result", which is also the key checked for the early
        // exit.
        HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap = getLayerVsNodesMapForSinglePath(path, "result");
       
		HashMap<Integer, HashMap<String, Integer>> layerVsIndexingMap =new HashMap<>();
		XMLStreamReader reader = null;
		int layer_counter = 0;
		int process_layer = 0;
		int max_depth = layerVsNodesMap.size();
		Stack<HashSet<String>> layer_tracker = new Stack<>();
		layer_tracker.push(new HashSet<>(Arrays.asList("/")));
		List<String> cn_matchedColNames = new ArrayList<>();
		HashMap<String, String> resultMap = new HashMap<>();
		try {
			InputStream stream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
			xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities",false);
			reader = xmlInputFactory.createXMLStreamReader(stream);

			while (reader.hasNext()) {

				int event = reader.getEventType();

				switch (event) {
				case XMLStreamConstants.END_ELEMENT:
					if (layer_counter == process_layer && layer_counter <= max_depth) {
						HashSet<String> endingNodeMatches = layer_tracker.pop();
					}
					cn_matchedColNames = new ArrayList<>();
					process_layer = layer_counter == process_layer ? layer_counter - 1 : process_layer;
					layer_counter--;
					break;

				case XMLStreamConstants.START_ELEMENT:
					process_layer = layer_counter == process_layer ? layer_counter + 1 : process_layer;
					++layer_counter;

					if (layer_counter == process_layer && layer_counter <= max_depth) {
						String cn_nodeName = reader.getLocalName();
						HashMap<String, String> cn_attributesMap = new HashMap<>();

						int attributes_count = reader.getAttributeCount();
						for (int i = 0; i < attributes_count; i++) {
							cn_attributesMap.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
						}
						boolean nodeLookupNeeded = compareNode(layerVsNodesMap, layerVsIndexingMap, resultMap,
								cn_nodeName, cn_attributesMap, layer_tracker, layer_counter, cn_matchedColNames, false);
						process_layer = nodeLookupNeeded ? layer_counter : layer_counter - 1;
						// In check mode, presence is recorded at the start tag, so an element with
						// child elements or no text still returns "".
						if(isPathCheck ) {
							if(layer_counter == process_layer && layer_counter <= max_depth && !cn_matchedColNames.isEmpty()) {
								for (String colName : cn_matchedColNames) {
										resultMap.putIfAbsent(colName,"");
								}
								cn_matchedColNames = new ArrayList<>();
							}
							
						}
					}
					break;

				case XMLStreamConstants.CHARACTERS:
					if (layer_counter == process_layer && layer_counter <= max_depth && !cn_matchedColNames.isEmpty()) {

					
						// Whitespace-only events are skipped. If the element closes first, its
						// stack pop and depth updates are done inline, and an empty string is
						// stored for it.
						String cn_nodeValue = reader.getText();
						// skip blank text until a non-blank value or the end of the element
						while (true) {
							if (cn_nodeValue.isEmpty() || cn_nodeValue.trim().isEmpty()) {
								reader.next();
								if (reader.getEventType() == XMLStreamConstants.CHARACTERS) {
									cn_nodeValue = reader.getText();
								} else if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
									if (layer_counter == process_layer && layer_counter <= max_depth) {
										HashSet<String> endingNodeMatches = layer_tracker.pop();
									}
									process_layer = layer_counter == process_layer ? layer_counter - 1 : process_layer;
									layer_counter--;
									break;
								}
							} else
								break;
						}
						if (cn_nodeValue.trim().isEmpty()) // this checks if nodevalue is blank
							cn_nodeValue = "";
						for (String colName : cn_matchedColNames) {
								resultMap.putIfAbsent(colName,cn_nodeValue);
							
						}
						cn_matchedColNames = new ArrayList<>();
					}
					break;

				default:
					break;
				}
				// Stopping at the first stored value means the first matching element in document
				// order wins.
				if(resultMap.containsKey("result")) {
					break;
				}
				reader.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
			sIMFLogger.log(Level.SEVERE,
					"Exception occurred while parsing xmlString. Error message: " + e.getMessage());
			sIMFLogger.log(Level.FINE, "Response received: \n" + xmlString);

		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				sIMFLogger.log(Level.SEVERE,
						"Exception occurred while closing the reader. Error message: " + e.getMessage());

			}
		}
		return resultMap.get("result");
	}

	
	/**
	 * Maps each non-parameter row's column to a one-element array holding its xPath, skipping rows
	 * whose path was already seen. A later row with the same column but a new path replaces the
	 * earlier entry.
	 */
	public static JSONObject getChildObjFromConfigCSV(JSONArray configCsvJSON) {

		JSONObject childObj = new JSONObject();
		HashSet<String> pathSet = new HashSet<>();
		for (int i = 0; i < configCsvJSON.length(); i++) {
			JSONObject rowDetail = (configCsvJSON.getJSONObject(i));
			int isParameter = rowDetail.getInt("isParameter");
			if (isParameter == 1) {
				continue;
			}
			String path = rowDetail.getString("xPath");
			if (!pathSet.contains(path)) {
				pathSet.add(path);
				String columnName = rowDetail.getString("columnName");
				JSONArray pathArr = new JSONArray();
				pathArr.put(path);
				childObj.put(columnName, pathArr);
			}
		}

		return childObj;
	}
	  /**
	   * Walks the rows in order: a data-path row narrows res for the rows after it, and the first
	   * separator row decides the result. It returns false if the separator is missing or any step
	   * throws, and true when no separator row exists.
	   */
	  public static boolean checkResponse (String res, JSONObject authJSON) {
		   sIMFLogger.log(Level.INFO, "checking if the received response is a valid xml or not." );
		   boolean status=true;
		   try {
			   String userSeparatorPathValue = null;
			   JSONArray configCsvJSON = (JSONArray) authJSON.get("configCsvJSON");
			   for (int i=0; i<configCsvJSON.length() ; i++) {
				   JSONObject rowDetail = configCsvJSON.getJSONObject(i);
				   int isParameter =  rowDetail.getInt("isParameter");
				   String columnName = rowDetail.getString("columnName");
				   String path = rowDetail.getString("xPath");
			       if(isParameter!=1) { 
				   if(columnName.equals("DATA_TO_BE_PROCESSED_PATH")) {
				   // A data-path row with no match yields null, and trim then throws, which turns
				   // the result into false.
				   res=parseAndGetValueForXPath(res, path,false).trim();
				   }
				   if(columnName.equals("USER_SEPARATOR_PATH")) {
					   
					   userSeparatorPathValue = parseAndGetValueForXPath(res, path, true);
						if (userSeparatorPathValue == null) {
						 	throw new Exception("USER_SEPARATOR_PATH not found in response.");
						}
						return status;
				   }
			   }
			   }
			   
	       
		   }
		   catch (Exception e) {
			   status=false;
			   sIMFLogger.log(Level.SEVERE,
						"Exception occurred while checking if the received response is valid xml or not. Error message: "
								+ e.getMessage());
			   e.printStackTrace();  
		   }
		  return status;  
	  }

	/**
	 * Produces a readable form of the node table for logging, keyed by layer number as a string.
	 */
	public static JSONObject serializeLayerVsNodesMapToJSON(HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap) {

		JSONObject layerVsNodesDetail = new JSONObject();
		try {
			Iterator<Integer> layerNum = layerVsNodesMap.keySet().iterator();

			while (layerNum.hasNext()) {
				Integer layer = layerNum.next();
				JSONArray layerDetail = new JSONArray();
				ArrayList<NodeDetail> nodeList = layerVsNodesMap.get(layer);
				for (int i = 0; i < nodeList.size(); i++) {
					JSONObject nodeObj = new JSONObject();
					NodeDetail node = nodeList.get(i);
					nodeObj.put("NodeStr", node.getNodeStr());
					nodeObj.put("NodeName", node.getNodeName());
					nodeObj.put("NodeAncestor", node.getAncestor());
					nodeObj.put("Index", node.getIndex());
					nodeObj.put("ColumnName", node.getColumnName());
					JSONArray attrArr = new JSONArray();
					List<AttributeDetail> attributeDetails = node.getAttributes();
					if (attributeDetails != null) {
						for (int j = 0; j < attributeDetails.size(); j++) {
							JSONObject attrObj = new JSONObject();
							AttributeDetail attributeDetail = attributeDetails.get(j);
							attrObj.put("AttrName", attributeDetail.attrName);
							attrObj.put("AttrValue", attributeDetail.attrValue);
							attrObj.put("ColumnName", attributeDetail.columnName);
							attrArr.put(attrObj);
						}
					}
					nodeObj.put("Attributes", attrArr);
					layerDetail.put(nodeObj);
				}

				layerVsNodesDetail.put(String.valueOf(layer), layerDetail);
			}

		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occurred while serializing layerVsNodesMap to JSON. Error message: "
					+ e.getMessage());
			e.printStackTrace();
		}

		return layerVsNodesDetail;
	}

	
	/**
	 * Reads the whole file as UTF-8 and returns an empty string if it cannot be read.
	 */
	public static String getResponseFromFile(String filePath) {
		
		try {
			byte[] encoded = Files.readAllBytes(Paths.get(filePath));
			return new String(encoded, StandardCharsets.UTF_8);
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,
					"Exception occurred while getting string from file. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * attribId 1 compares the whole response, normalized by checkForEmptyResponse, with the
	 * condition value. attribId 2 holds while the iterator value is at most the value read at the
	 * named column's path, for example 3 and 10 gives true. attribId 3 holds while the page number
	 * is at most the condition, for example page 5 against 4 gives false. Any other id yields
	 * false.
	 */
	@Override
	public  Boolean processSingleCondition(int matchCriteria, int attribId, String conditionValue, JSONObject resObj,
	String iterColName, String iterColValue, int index) throws Exception{
		
		Boolean satisfied = false;
		String response = (String) resObj.get("RESPONSE_MSG"); 
		if(attribId == 1 ) {
			conditionValue=checkForEmptyResponse(conditionValue);
			response = checkForEmptyResponse(response);
			satisfied = InputDataSource.processSingleCondition( matchCriteria,  response,  conditionValue);
			return satisfied;
		}
		
		else if(attribId == 2) {
			String path = ADMPExternalHCMUtil.getPathForDBName(conditionValue);
			String value = parseAndGetValueForXPath(response, path, false);
			if(value == null) {
				// A missing path records a false status with an error code before throwing, which
				// getResponseAndParse treats as a stop.
				sIMFLogger.log(Level.SEVERE, "The path \"" + path +"\" for the columnName: "+conditionValue+" has not been found in the response");
				constraintsCheckObj.put("status",false);
				constraintsCheckObj.put("col", conditionValue);
				constraintsCheckObj.put("message", "");
				constraintsCheckObj.put("errorcode",AutomationConstants.RESPONSE_PARAM_PATH_NOT_FOUND);
				throw new Exception("Path \"" + path +"\" not found in response for the columnName "+ conditionValue + " which is being used in repeat call filter");
				
			}
			//iterColValue and value are compared as integers
			satisfied = Integer.parseInt(iterColValue) <= Integer.parseInt(value);
		}
		else if(attribId==3) {
			//index and conditionValue are compared as integers
			satisfied = index <= Integer.parseInt(conditionValue);
		}
		return satisfied;
		
	}
	
	/**
	 * Text starting with "<" is treated as XML and becomes "empty" when the separator is absent.
	 * Otherwise an empty string, "null" or "nil" in any case becomes "empty"; anything else is
	 * returned unchanged.
	 */
	@Override
	public String checkForEmptyResponse(String response) {
		String status=response;
		if(response.startsWith("<")) {
			if(parseAndCheckForEmptyResponse(response)) {
				status="empty";
			}
		}
		else if(response.isEmpty() || response.equalsIgnoreCase("null") || response.equalsIgnoreCase("nil") || response.equalsIgnoreCase(""))
			status="empty";
		
		return status;
	}
		
		/**
		 * Names without the "MBP__" prefix are looked up by key, case-insensitively, in the
		 * parameter array; the first match wins, and "" is returned when there is none. Prefixed
		 * names are read from the XML message body at their configured path, and a missing path
		 * records a false status and throws.
		 */
		@Override
		public String getIteratorColumnValue(JSONObject authJSON, String iterColName) throws Exception{
			String val ="";
			if(!iterColName.startsWith("MBP__")) {//user params		
				JSONArray parameter = (JSONArray) authJSON.get("parameter");
				for(int i=0; i<parameter.length();i++) {
					JSONObject param = parameter.getJSONObject(i);
					String name = param.getString("key");
					String value = param.getString("value");
					if(name.equalsIgnoreCase(iterColName)) {
						val=value;
						break;
					}
				}
				return val;
		}
		else { //message body params
			
			String messageBody = authJSON.getString("messageBody");
			String path = ADMPExternalHCMUtil.getPathForMsgBodyParam(iterColName,new Long(authJSON.getInt("webhookId")));
			val = parseAndGetValueForXPath(messageBody, path, false);
			if(val == null) {
				sIMFLogger.log(Level.SEVERE, "The path \"" + path +"\" for the columnName: "+iterColName+" has not been found in the message body.");
				constraintsCheckObj.put("status",false);
				constraintsCheckObj.put("col", iterColName);
				constraintsCheckObj.put("message", "");
				constraintsCheckObj.put("errorcode",AutomationConstants.MESSAGEBODY_PARAM_PATH_NOT_FOUND);
				throw new Exception("Path \"" + path +"\" not found in response for the columnName "+ iterColName + " which is being used as repeat call iterator param");
				
			}
		}
		return val;
		}
	 
	/**
	 * Reads the webhook's repeat rule from its first criteria row and returns an updated copy of
	 * the request. REPLACE_WITH copies a value from this response into the endpoint, a parameter
	 * or a header. INCREASE_BY adds INC_BY to a parameter or to a message-body value. On any
	 * exception it records a false status and returns the copy as it stood.
	 */
	@Override
	public JSONObject updateAuthJSON(JSONObject authJSON,Long webhookId, JSONObject resObj){
		JSONObject obj = new JSONObject(authJSON.toString());
		try {
		Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteria", "WEBHOOK_ID"), (Object)webhookId,0);
		DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppEndpointRepeatCriteria", cri);
		if(!dObj.isEmpty()) {
			Row row = dObj.getFirstRow("ADSMExternalAppEndpointRepeatCriteria");
			Integer optionType =(Integer) row.get("OPTION_TYPE");
			Integer fieldType =(Integer) row.get("FIELD_TYPE");
			if(optionType == AutomationConstants.REPLACE_WITH){
				// Under REPLACE_WITH, the INC_BY column holds a column name whose path gives the
				// new value, not a number.
				String replaceWithColName = (String) row.get("INC_BY");
				String response = (String) resObj.get("RESPONSE_MSG");
				String value = parseAndGetValueForXPath(response, ADMPExternalHCMUtil.getPathForDBName(replaceWithColName), false);
				String paramColName=(String) row.get("PARAM_NAME");
				
				if(fieldType == AutomationConstants.ENDPOINT_FIELD) {
					obj.put("endpointUrl", value);
				}
				else if(fieldType == AutomationConstants.PARAMETER_FIELD) {
					JSONArray parameter = (JSONArray) obj.get("parameter");
					for(int i=0;i<parameter.length();i++) {
						JSONObject param = parameter.getJSONObject(i);
						String name = param.getString("key");
						if(name.equalsIgnoreCase(paramColName)) {
							// The matched entry is removed and appended again, so it moves to the
							// end of the array; only the first key match is changed.
							parameter.remove(i);
							param.put("value", value);
							param.put("key", name);
							parameter.put(param);
							break;
						}
					}
					obj.put("parameter",parameter);
				}
				else if(fieldType == AutomationConstants.HEADER_FIELD) {
					JSONArray header = (JSONArray) obj.get("header");
					for(int i=0;i<header.length();i++) {
						JSONObject head = header.getJSONObject(i);
						String name = head.getString("key");
						if(name.equalsIgnoreCase(paramColName)) {
							header.remove(i);
							head.put("value", value);
							head.put("key", name);
							header.put(head);
							break;
						}
					}
					obj.put("header",header);
				}
			}
			else if(optionType == AutomationConstants.INCREASE_BY) {
				String iterColName = (String) row.get("PARAM_NAME");
				// Both INC_BY and the current parameter value must be integers; for example, a
				// value "20" with INC_BY "10" becomes "30".
				Integer incBy = Integer.parseInt((String) row.get("INC_BY"));
				if(!iterColName.startsWith("MBP__")) {//user params		
					JSONArray parameter = (JSONArray) obj.get("parameter");
					for(int i=0; i<parameter.length();i++) {
						JSONObject param = parameter.getJSONObject(i);
						String name = param.getString("key");
						if(name.equalsIgnoreCase(iterColName)) {
							Integer value = Integer.parseInt(param.getString("value"));
							parameter.remove(i);
							value = value + incBy;
							param.put("value",Integer.toString(value));
							parameter.put(param);
							break;
						}
					}
					obj.put("parameter",parameter);
			}
			else {
				String path = ADMPExternalHCMUtil.getPathForMsgBodyParam(iterColName,new Long(authJSON.getInt("webhookId")));
				String messageBody = obj.getString("messageBody");
				obj.put("messageBody", getUpdatedMessageBody(messageBody,path,incBy));
			}
			}
		}
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occurred while updating auth json for repeat call. Error message: " + e.getMessage());
			constraintsCheckObj.put("message", "Failure");
			constraintsCheckObj.put("status", false);
			e.printStackTrace();
		}
		
		return obj;
	}
 
	/**
	 * Copies the XML event by event into a writer, adding incBy to the integer at the path,
	 * whether it is an element's text or an attribute. It returns "" for empty input. On failure
	 * it logs and still returns whatever text the writer had produced.
	 */
	@Override
	public String getUpdatedMessageBody(String messageBody, String path, Integer incBy) {
		if(messageBody.isEmpty()) return "";
		StringWriter out = new StringWriter();
		XMLStreamReader reader = null;
		XMLStreamWriter writer = null;
		// "modify" is a placeholder column that marks the leaf step so compareNode queues or
		// collects it.
		HashMap<Integer, ArrayList<NodeDetail>> layerVsNodesMap = getLayerVsNodesMapForSinglePath(path, "modify");  
		HashMap<Integer, HashMap<String, Integer>> layerVsIndexingMap =new HashMap<>();
		int layer_counter = 0;
		int process_layer = 0;
		int max_depth = layerVsNodesMap.size();
		Stack<HashSet<String>> layer_tracker = new Stack<>();
		layer_tracker.push(new HashSet<>(Arrays.asList("/")));
		List<String> cn_matchedColNames = new ArrayList<>();
		HashMap<String, String> resultMap = new HashMap<>();
		try {
		
			InputStream stream = new ByteArrayInputStream(messageBody.getBytes(StandardCharsets.UTF_8));
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
			xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities",false);
			reader = xmlInputFactory.createXMLStreamReader(stream);
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		
			while (reader.hasNext()) {
		        switch (reader.getEventType()) {
		        
		        case XMLStreamConstants.START_ELEMENT: {
		        
		        	String localName = reader.getLocalName();
	                String namespaceURI = reader.getNamespaceURI();
	                if (namespaceURI != null && namespaceURI.length() > 0) {
	                    String prefix = reader.getPrefix();
	                    if (prefix != null) {
	                        writer.writeStartElement(prefix, localName, namespaceURI);
	                    } else {
	                        writer.writeStartElement(namespaceURI, localName);
	                    }
	                } else {
	                    writer.writeStartElement(localName);
	                }
	    
	                // write namespaces
	                int len = reader.getNamespaceCount();
	                for (int i = 0; i < len; i++) {
	                    writer.writeNamespace(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
	                }
	                
	                // collect attributes so matching ones can be modified before writing
	                int attributes_count = reader.getAttributeCount();
	                HashMap<String, String> cn_attributesMap = new HashMap<>();

	                for (int i = 0; i < attributes_count; i++) {
	                	cn_attributesMap.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
					}
	               
	                
	                
	                // Matching runs after the attributes are collected and before they are
	                // written, so an incremented attribute value is what reaches the output.
	                process_layer = layer_counter == process_layer ? layer_counter + 1 : process_layer;
					++layer_counter;

					if (layer_counter == process_layer && layer_counter <= max_depth) {
						
						boolean nodeLookupNeeded = compareNode(layerVsNodesMap, layerVsIndexingMap, resultMap,
								localName, cn_attributesMap, layer_tracker, layer_counter, cn_matchedColNames, false, true,incBy);
						process_layer = nodeLookupNeeded ? layer_counter : layer_counter - 1;

					}
					
					// write out attributes
					for (int i = 0; i < attributes_count; i++) {
						String attrUri = reader.getAttributeNamespace(i);
					    String attrName = reader.getAttributeLocalName(i);
					    if (attrUri != null) {
					        writer.writeAttribute(attrUri, attrName, cn_attributesMap.get(attrName));
					    } else {
					        writer.writeAttribute(attrName, cn_attributesMap.get(attrName));
					    }
					}
			
					
					break;
		        } 
		        case XMLStreamConstants.END_ELEMENT: {
		        	 if (layer_counter == process_layer && layer_counter <= max_depth) {
		                 HashSet<String> endingNodeMatches = layer_tracker.pop();
		             }
		        	 cn_matchedColNames = new ArrayList<>();
		             process_layer = layer_counter == process_layer ? layer_counter - 1 : process_layer;
		             layer_counter--;
		             
		             writer.writeEndElement();
		             break;
		        }
		        case XMLStreamConstants.PROCESSING_INSTRUCTION: {
		        	writer.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
				    break;
		        }
		        case XMLStreamConstants.CHARACTERS:
		        case XMLStreamConstants.SPACE: {
		        	
		        	 String content = reader.getText();
		        	 // Whitespace-only text is written as an empty string, so the output keeps no
		        	 // indentation between elements.
		        	 if (content.trim().isEmpty()) // this checks if nodevalue is blank
		        		 content = "";

		        	 // Only the first text event after a matched element is changed, and the queue
		        	 // is then cleared. Non-numeric text makes parseInt throw and stops the copy.
		        	 if (layer_counter == process_layer && layer_counter <= max_depth && !cn_matchedColNames.isEmpty()) {
		        		 Integer cn_nodeValue = Integer.parseInt(content.trim());
		        		 content = String.valueOf(cn_nodeValue+incBy);
		        		 cn_matchedColNames = new ArrayList<>();
		        	 }
		        	 writer.writeCharacters(content);
				        break;
		        }
		        case XMLStreamConstants.COMMENT: {
		        	
		        	writer.writeComment(reader.getText());
				    break;
		        }
		        case XMLStreamConstants.START_DOCUMENT: {
		        	String encoding = reader.getCharacterEncodingScheme();
				    String version = reader.getVersion();
	
				    // With no XML declaration in the input, version is typically null and no
				    // declaration is written.
				    if (encoding != null && version != null) {
				    	writer.writeStartDocument(encoding, version);
				    } else if (version != null) {
				    	writer.writeStartDocument(reader.getVersion());
				    }
				    break;
		        }
		        case XMLStreamConstants.ENTITY_REFERENCE: {
		        	writer.writeEntityRef(reader.getLocalName());
				    break;
		        }
		        case XMLStreamConstants.DTD: {
		        	writer.writeDTD(reader.getText());
				    break;
		        }
		        case XMLStreamConstants.CDATA: {
		        	writer.writeCData(reader.getText());
				    break;
		        }
		        }
				
		 			
				reader.next();
			}
			
			 // The loop ends with the reader on END_DOCUMENT, which closes the document in the
			 // writer.
			 if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT) {
				 writer.writeEndDocument();
			 }
			
			 writer.flush();
				

		} catch (Exception e) {
	
			sIMFLogger.log(Level.SEVERE,
					"Exception occurred while updating message body. Error while writting all info from reader. Error message: " + e.getMessage());
			sIMFLogger.log(Level.FINE, "Response received: \n" + messageBody);
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				writer.close();
				
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE,
						"Exception occurred while updating message body. Error occurred while closing reader or writer when updating messageBody. Error message: " + e.getMessage());
				e.printStackTrace();

			}
		}
		return out.toString();
	}
    

}
