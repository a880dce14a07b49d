/*
 * Reads process definitions from an XML process file and keeps them per management ID in a shared
 * cache. getProcesses first looks in one cache entry that maps management ID to process set. Only
 * on a miss does it parse the file, filter MgmtFwProcess elements by MANAGEMENT_ID and write the
 * result back into that map. getProcess narrows such a set to one process ID, and each instance
 * holds four attributes copied from one XML element.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwFlatXmlTableName;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MgmtFwProcess implements Serializable {

    private static final long serialVersionUID = 64351690298439672L;
    private final String processId;
    private final String processName;
    private final String managementId;
    private final String appName;

    /**
     * Copies the four attributes as strings; no reference to the element is kept.
     */
    public MgmtFwProcess(Element element) {
        this.processId = element.getAttribute("PROCESS_ID");
        this.processName = element.getAttribute("PROCESS_NAME");
        this.managementId = element.getAttribute("MANAGEMENT_ID");
        this.appName =element.getAttribute("APP_NAME");
    }

    /**
     * Returns the first process with a matching ID, or null if none matches; a management ID with
     * no processes at all makes getProcesses throw instead.
     */
    public static MgmtFwProcess getProcess(String managmenetId, String processId) {
        Set<MgmtFwProcess> processSet = getProcesses(managmenetId);

        return processSet.stream()
                .filter(process -> process.getProcessId().equals(processId))
                .findFirst()
                .orElse(null);
    }

    public static Set<MgmtFwProcess> getProcesses(String managementId) {
        // The key is the same for every management ID; management IDs are told apart inside the
        // cached map.
        String CACHE_KEY = MgmtFwEnums.MgmtFwConstants.CACHE_KEY_PREFIX.name() + MgmtFwEnums.MgmtFwConstants.CACHE_KEY_DELIMITER.getValue()
                + MgmtFwEnums.MgmtFwConstants.MGMT_PROCESS_MAP.name();
        try {

            if (CacheHandler.containsKey(CACHE_KEY)) {
                Map<String, Set<MgmtFwProcess>> mgmtProcessMap = (Map<String, Set<MgmtFwProcess>>) CacheHandler.get(CACHE_KEY);

                Set<MgmtFwProcess> mgmtProcesses = mgmtProcessMap.get(managementId);

                // A missing or empty cached set counts as a miss, so the XML file is parsed again.
                if (!Objects.isNull(mgmtProcesses) && !mgmtProcesses.isEmpty()) {
                    return mgmtProcesses;
                }
            }
            Document document = MgmtFwXMLUtils.getParsedDocument(MgmtFwFlatXmlTableName.PROCESS_FILE_NAME);

            Set<MgmtFwProcess> mgmtProcesses = getProcessesForManagement(managementId, document);

            // This is thrown inside the try, so the catch below wraps it again in the general
            // lookup error.
            if (mgmtProcesses.isEmpty()) {
                throw new MgmtFwException.ProcessError("No processes found for management ID - " + managementId, MgmtFwException.ProcessError.ErrorType.UNKNOWN_ERROR);
            }

            Map<String, Set<MgmtFwProcess>> mgmtProcessMap;

            // The cache is read again so that sets already stored for other management IDs stay in
            // the map; a new map is made only when nothing is cached yet.
            if (!CacheHandler.containsKey(CACHE_KEY)) {
                mgmtProcessMap = new HashMap<>();
            } else {
                mgmtProcessMap = (Map<String, Set<MgmtFwProcess>>) CacheHandler.get(CACHE_KEY);
            }

            mgmtProcessMap.put(managementId, mgmtProcesses);

            CacheHandler.put(CACHE_KEY, mgmtProcessMap);

            return mgmtProcesses;

        } catch (Exception e) {
            throw new MgmtFwException.ProcessError("Error getting processes for management ID - " + managementId, MgmtFwException.ProcessError.ErrorType.UNKNOWN_ERROR, e);
        }
    }

    private static Set<MgmtFwProcess> getProcessesForManagement(String managementId, Document document) {

        Set<MgmtFwProcess> processes = new HashSet<>();

        NodeList Processes = document.getElementsByTagName("MgmtFwProcess");
        for (int i = 0; i < Processes.getLength(); i++) {
            Node processNode = Processes.item(i);

            if (processNode.getNodeType() == Node.ELEMENT_NODE) {
                Element processElement = (Element) processNode;
                // Only element nodes with an exact MANAGEMENT_ID match are kept; the class defines
                // no equals or hashCode, so the set holds one entry per matching element.
                if (processElement.getAttribute("MANAGEMENT_ID").equals(managementId)) {
                    processes.add(new MgmtFwProcess(processElement));
                }
            }
        }
        return processes;
    }

    public String getProcessId() {
        return processId;
    }

    public String getProcessName() {
        return processName;
    }

    public String getManagementId() {
        return managementId;
    }

    public String getAppName() {
        return appName;
    }

}
