/*
 * Reads every MgmtFwActionSequence element from the action-sequence XML file and groups the steps
 * by SUB_PROCESS_ID. The map is kept in a cache under one fixed key. The first call parses the
 * file and stores the map, and later calls return the cached map as long as the key is present.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.sequence;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwFlatXmlTableName;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MgmtFwActionSequenceLoader {

	/**
	 * The key is the prefix name, the delimiter value and the ACTION_SEQUENCE name joined
	 * together.
	 */
	private static final String CACHE_KEY = MgmtFwEnums.MgmtFwConstants.CACHE_KEY_PREFIX.name()
			+ MgmtFwEnums.MgmtFwConstants.CACHE_KEY_DELIMITER.getValue()
			+ MgmtFwEnums.MgmtFwConstants.ACTION_SEQUENCE.name();

	/**
	 * The cast is unchecked; it holds because this class stores only this map type under the key.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<MgmtFwActionSequence>> getActionSequences() {
		Map<String, List<MgmtFwActionSequence>> actionSequnecesMap = null;

		if (CacheHandler.containsKey(CACHE_KEY, true)) {

			actionSequnecesMap = (Map<String, List<MgmtFwActionSequence>>) CacheHandler.get(CACHE_KEY, true);
		} else {
			actionSequnecesMap = loadActionSequences();
			CacheHandler.put(CACHE_KEY, actionSequnecesMap, true);
		}

		return actionSequnecesMap;
	}

	private static Map<String, List<MgmtFwActionSequence>> loadActionSequences() {

		Map<String, List<MgmtFwActionSequence>> actionMap = new HashMap<>();

		Document doc = MgmtFwXMLUtils.getParsedDocument(MgmtFwFlatXmlTableName.ACTION_SEQUENCE_FILE_NAME);
		NodeList nodeList = doc.getElementsByTagName("MgmtFwActionSequence");

		for (int i = 0; i < nodeList.getLength(); i++) {

			Node node = nodeList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;

				String subProcessId = element
						.getAttribute("SUB_PROCESS_ID");

				// Only elements with a DECISION_ID attribute get a decision resolved from the same
				// parsed document.
				MgmtFwActionSequence actionSeq = element
						.hasAttribute("DECISION_ID") ? new MgmtFwActionSequence(element, doc)
								: new MgmtFwActionSequence(element);

				// The first step for a sub-process creates its list, and later steps add to that
				// same list. Two elements with SUB_PROCESS_ID S1 therefore yield one list of two
				// steps in file order, not sorted by ORDER.
				List<MgmtFwActionSequence> actionList = actionMap.getOrDefault(subProcessId, new ArrayList<>());
				actionList.add(actionSeq);

				actionMap.put(subProcessId, actionList);
			}
		}
		return actionMap;
	}
}
