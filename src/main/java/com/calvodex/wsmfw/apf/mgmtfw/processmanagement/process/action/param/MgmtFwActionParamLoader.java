/*
 * Resolves action parameter elements to shared MgmtFwActionParam instances. getActionParams builds
 * a map from PARAM_ID to parameter by parsing the action params XML file on first use, stores it
 * in CacheHandler, and on later calls looks up each requested PARAM_ID in that cached map.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.param;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwFlatXmlTableName;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the action params from the flat XML file, caches them by "PARAM_ID" and resolves them for the given param elements.
 **/
public class MgmtFwActionParamLoader {

	/**
	 * The cache key joins the constant prefix name, the delimiter value and the ACTION_PARAMS
	 * name.
	 */
	private static final String CACHE_KEY = MgmtFwEnums.MgmtFwConstants.CACHE_KEY_PREFIX.name() + MgmtFwEnums.MgmtFwConstants.CACHE_KEY_DELIMITER.getValue() + MgmtFwEnums.MgmtFwConstants.ACTION_PARAMS.name();

	public static HashSet<MgmtFwActionParam> getActionParams(NodeList paramsElements) {
		HashSet<MgmtFwActionParam> actionParamsSet = new HashSet<>();
		Map<String, MgmtFwActionParam> actionMap;
		// The XML file is parsed only when the cache lacks the key; otherwise the cached map is
		// reused.
		if (CacheHandler.containsKey(CACHE_KEY, true)) {
			actionMap = (Map<String, MgmtFwActionParam>) CacheHandler.get(CACHE_KEY, true);
		} else {
			actionMap = loadActionParams();
			CacheHandler.put(CACHE_KEY, actionMap, true);
		}
		// A null or empty NodeList returns an empty set. PARAM_IDs missing from the file are
		// skipped without error, and a repeated PARAM_ID adds the same cached instance, so the set
		// keeps one.
		if (paramsElements != null && paramsElements.getLength() > 0) {
			for (int i = 0; i < paramsElements.getLength(); i++) {
				Element paramsElement = (Element) paramsElements.item(i);
				String paramId = paramsElement.getAttribute("PARAM_ID");
				if (actionMap.containsKey(paramId)) {
					actionParamsSet.add(actionMap.get(paramId));
				}
			}
		}
		return actionParamsSet;
	}

	private static Map<String, MgmtFwActionParam> loadActionParams() {
		Map<String, MgmtFwActionParam> actionMap = new HashMap<>();
		Document doc = MgmtFwXMLUtils.getParsedDocument(MgmtFwFlatXmlTableName.ACTION_PARAMS_FILE_NAME);
		// Parameter definitions are read from the MgmtFwActionSequence elements of the file, and
		// only element nodes are turned into parameters.
		NodeList nodeList = doc.getElementsByTagName("MgmtFwActionSequence");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String paramId = element.getAttribute("PARAM_ID");
				// If a PARAM_ID appears twice in the file, the later element overwrites the
				// earlier one in the map.
				actionMap.put(paramId, new MgmtFwActionParam(element));
			}
		}
		return actionMap;
	}

}
