/*
 * Reads every MgmtFwSubProcessSequence element from the parsed process XML, groups the entries by
 * PROCESS_ID and keeps the resulting map in CacheHandler under one fixed key.
 * getSubProcessSequences is the entry point: it returns the cached map when present, and otherwise
 * builds it with loadSubProcessSequences and stores it, so the XML is parsed only on a cache miss.
 * getPrimarySubProcess reads through that same cached map.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwFlatXmlTableName;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MgmtFwSubProcessSequenceLoader implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Built from enum names and the delimiter, so every caller shares one cache entry for the
     * whole map.
     */
    private static final String CACHE_KEY = MgmtFwEnums.MgmtFwConstants.CACHE_KEY_PREFIX.name() +
            MgmtFwEnums.MgmtFwConstants.CACHE_KEY_DELIMITER.getValue() + MgmtFwEnums.MgmtFwConstants.SUB_PROCESS_SEQUENCE.name();

    public static Map<String, List<MgmtFwSubProcessSequence>> getSubProcessSequences() {
        Map<String, List<MgmtFwSubProcessSequence>> subProcessSequnecesMap = null;
        if (CacheHandler.containsKey(CACHE_KEY, true)) {
            subProcessSequnecesMap = (Map<String, List<MgmtFwSubProcessSequence>>) CacheHandler.get(CACHE_KEY, true);
        } else {
            subProcessSequnecesMap = loadSubProcessSequences();
            CacheHandler.put(CACHE_KEY, subProcessSequnecesMap, true);
        }
        return subProcessSequnecesMap;
    }

    private static MgmtFwSubProcessSequence getPrimarySubProcess(String processId) {
        List<MgmtFwSubProcessSequence> subProcesses = getSubProcessSequences().get(processId);
        // Picks the first entry in list order whose order equals 1, and returns null if there is
        // none; the map lookup above gives null for an unknown processId, so the id must be
        // present before the stream call.
        return subProcesses.stream()
                .filter(subProcess -> subProcess.getOrder() == 1)
                .findFirst()
                .orElse(null);
    }

    private static Map<String, List<MgmtFwSubProcessSequence>> loadSubProcessSequences() {
        Map<String, List<MgmtFwSubProcessSequence>> subProcessMap = new HashMap();
        Document doc = MgmtFwXMLUtils.getParsedDocument(MgmtFwFlatXmlTableName.PROCESS_FILE_NAME);
        NodeList nodeList = doc.getElementsByTagName("MgmtFwSubProcessSequence");

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String processId = element.getAttribute("PROCESS_ID");
                MgmtFwSubProcessSequence subProcessSeq = new MgmtFwSubProcessSequence(element);
                // A new list is created only for the first element of a process id, and entries
                // keep document order; for example, two elements with PROCESS_ID P1 end up in one
                // list of size 2.
                List<MgmtFwSubProcessSequence> subProcessList = subProcessMap.getOrDefault(processId, new ArrayList());
                subProcessList.add(subProcessSeq);
                subProcessMap.put(processId, subProcessList);
            }
        }
        return subProcessMap;
    }
}
