/*
 * Acts as the single progress and status hub for the pluggable processes of a manual update. The
 * first getInstance, and every getNewInstance, reads ADSPPMProcess.xml from the folder set by
 * setXMLLocation or else from the backup conf folder. It stores one JSON entry per process, plus a
 * status flag of false, in the product stats table. getProcessObject instantiates the class named
 * in an entry, processes report through updateProgressBar, and setStatus flips their flags.
 * setXMLLocation only takes effect if it is called before the instance is built.
 */
package com.calvodex.ads.fw.roboupdate.manual.process;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ADSPPMProcessHandler {

    /**
     * Table obtained from the update manager: parseXML adds process entries here, and setStatus
     * and getStatus write and read flags here.
     */
    public static Hashtable ppmHash = UpdateManager.getProductStats();
    /**
     * Built on the first getInstance call and replaced by each getNewInstance.
     */
    private static ADSPPMProcessHandler instance = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static String xmlLocation = null;

    private ADSPPMProcessHandler() {
        parseXML();
    }

    public static ADSPPMProcessHandler getInstance() {
        if (instance == null) {
            instance = new ADSPPMProcessHandler();
        }
        return instance;
    }

    /**
     * Rereads the XML every time. Existing table entries stay, and entries for the same process
     * names are overwritten by put.
     */
    public static ADSPPMProcessHandler getNewInstance() {
        instance = new ADSPPMProcessHandler();
        return instance;
    }

    public static void setXMLLocation(String xml) {
        xmlLocation = xml;
    }

    public void setStatus(String processName) {
        ppmHash.put(processName, "true");
    }

    /**
     * For status keys this returns "true" or "false". For an absent key, get returns null and
     * toString throws a NullPointerException.
     */
    public String getStatus(String processName) {
        return ppmHash.get(processName).toString();
    }

    /**
     * The processes pass their header as the third argument. GUI mode routes it to the install
     * window, otherwise to console progress.
     */
    public void updateProgressBar(int progress, String message, String status) {
        if (UpdateManager.isGUI()) {
            UpdateManagerUtil.updateInstallUIProgress(progress, message, status);
        } else {
            UpdateManagerUtil.updateProgress(progress, message, status);
        }
    }

    /**
     * Returns null when the name is not in the table, when the entry has no CLASS_NAME, or when
     * the class cannot be loaded, instantiated with a no-argument constructor, or cast to the
     * interface.
     */
    public ADSPPMProcessInterface getProcessObject(String processName) {
        String loadClass = null;
        try {
            if (ppmHash != null && ppmHash.containsKey(processName)) {
                loadClass = new JSONObject(ppmHash.get(processName).toString()).optString("CLASS_NAME", null);
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, "Problem while retrieving CLASS_NAME");
            e.printStackTrace();
        }
        if (loadClass != null) {
            try {
                Class cls = Class.forName(loadClass);
                ADSPPMProcessInterface obj = (ADSPPMProcessInterface) cls.newInstance();
                return obj;
            } catch (Exception e) {
                logger.log(Level.INFO, "Problem while loading class" + loadClass);
                e.printStackTrace();
            }
        }
        return null;
    }

    private static void parseXML() {
        try {
            String fileHome = null;
            // An empty string counts as unset, so the backup conf folder is used.
            if (xmlLocation != null && !"".equals(xmlLocation)) {
                fileHome = xmlLocation;
            } else {
                fileHome = com.adventnet.persistence.UpdateManagerUtil.getServerDir() + File.separator + com.adventnet.persistence.UpdateManagerUtil.getBackUpDir() + File.separator + "conf";
            }
            logger.log(Level.INFO, "XML File location : " + fileHome);
            File inputFile = new File(fileHome + File.separator + "ADSPPMProcess.xml");

            // A missing file is not an error: nothing is added and the table is only logged.
            if (inputFile.exists()) {
                DocumentBuilderFactory dbFactory
                        = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(inputFile);
                doc.getDocumentElement().normalize();

                NodeList nList = doc.getElementsByTagName("ADSPPMProcess");

                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);

                    // Each element needs all four attributes. If one is missing, getNamedItem
                    // returns null and the resulting NullPointerException exits the loop into the
                    // outer catch. Later elements are then skipped, but earlier ones stay stored.
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        JSONObject jObj = new JSONObject();
                        Element eElement = (Element) nNode;
                        String processName = eElement.getAttributes().getNamedItem("PROCESS_NAME").getNodeValue();
                        jObj.put("CLASS_NAME", eElement.getAttributes().getNamedItem("PROCESS_IMPL_CLASS").getNodeValue());
                        jObj.put("PRIORITY_ID", eElement.getAttributes().getNamedItem("PRIORITY_ID").getNodeValue());
                        jObj.put("TIME_DELAY", eElement.getAttributes().getNamedItem("TIME_DELAY").getNodeValue());
                        // Example: PROCESS_NAME POSTPROCESS yields key POSTPROCESS, holding
                        // CLASS_NAME, PRIORITY_ID and TIME_DELAY as a JSON string, and key
                        // POSTPROCESSSTATUS set to "false".
                        ppmHash.put(processName, jObj.toString());
                        ppmHash.put(processName + "STATUS", "false");
                    }
                }
            }
            logger.log(Level.INFO, "Available Processors : " + ppmHash);
        } catch (Exception e) {
            logger.log(Level.INFO, "Problem while Parsing XMLFile");
            e.printStackTrace();
        }
    }
}
