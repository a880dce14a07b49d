/*
 * Converts XML policy reports into JSON trees for a web client, then flattens and searches those
 * trees. parseGpoReport reads a document rooted at /GPO. For its Computer and User parts it sends
 * each known ExtensionData block to the registry-policy walk, the security walk
 * (getSecuritySettings, parseSecuritySettings, getSecurityOptions, insertData) or the preference
 * walk (parsePreferenceSettings and its helpers). With reportId 517 everything lands in one nested
 * accordionView array whose levels come from SPLITTER-separated paths through
 * putInAccordionViewArray. parseRSOPGPOReport turns a document rooted at /Rsop into generic
 * attributes/subnodes/content JSON via parseXml and adds security settings and formatted times.
 * getReportResult parses, flattens with getTableData and optionally filters with
 * getaccordionSearchData or getTableSearchData, while the last three methods build regular
 * expressions that find one ACE in an SDDL string.
 */
package com.adventnet.sym.adsm.common.webclient.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.GPOReportResultUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class GPOParser {
    /**
     * SPLITTER separates levels of an accordion path. putInAccordionViewArray splits on it, as a
     * regular expression that this marker matches literally, and creates one nested node per
     * piece. PATH_SPLITTER is plain text inside a single heading and the separator of the flat
     * table Paths. So "Windows Settings/Security Settings" stays one heading, while A + SPLITTER +
     * B becomes a node B under node A.
     */
    private static final String  SPLITTER= "-:bReAK:-";
    private static final String PATH_SPLITTER = "/";
    /**
     * "Filters" is the local tag name, prefixed with the extension namespace, whose children hold
     * item-level targeting. "Common" is used in three roles: a pseudo extension name in the
     * helper-data and visibility switches, the tab name of the second preference panel, and an
     * i18n lookup tag.
     */
    private static final String FILTERS_STRING = "Filters";
    private static final String COMMON_STRING = "Common";

    /**
     * Separators for composed text: getSettingPath joins grouping pairs as "label: value"
     * separated by ", ", and fillSettingDataForPreferenceTableView uses the same pieces for flat
     * strings such as "Path: P, Section: S".
     */
    private static final String COMMA_SPACE_STRING = ", ";
    private static final String COLON_SPACE_STRING = ": ";

    /**
     * Extension names exactly as they appear in the Name child of ExtensionData. They are spliced
     * into XPath predicates and are also case labels in canAttributeBeDisplayed and
     * fillHelperDataForPreferenceParsing, so a change of spelling has to hold in all three places
     * or the extension is silently skipped.
     */
    private static final String ENVIRONMENT_VARIABLES_EXTENSION_DATA_NAME = "Environment Variables";
    private static final String FOLDERS_EXTENSION_DATA_NAME = "Folders";
    private static final String FILES_EXTENSION_DATA_NAME = "Files";
    private static final String INI_FILES_EXTENSION_DATA_NAME = "Ini Files";
    
    /**
     * Keys of the helperData object filled by fillHelperDataForPreferenceParsing: the outer and
     * inner tag names, the String[] of attributes that form the grouping part of a setting path,
     * and the ordered content groups, each holding a type, an optional subHeading and a String[]
     * attributesList.
     */
    private static final String OUTER_TAG_NAME_KEY = "outerTagName";
    private static final String INNER_TAG_NAME_KEY = "innerTagName";
    private static final String GROUPING_ATTRIBUTES_KEY = "groupingAttributes";
    private static final String CONTENT_CLASSIFICATION_KEY = "contentClassification";
    /**
     * The "type" key appears both in content groups and in preference setting entries.
     * fillTableData and the search methods compare it with PREFERENCE_TYPE to tell preference
     * entries apart from registry and security rows, which carry no type.
     */
    public static final String TYPE_KEY = "type";
    private static final String ATTRIBUTES_LIST_KEY = "attributesList";
    private static final String SUBHEADING_KEY = "subHeading";

    /**
     * Keys of an accordion node: heading, settingsArr for leaf settings and, from
     * checkAndAddPathAndReturnSettingJson, subnodes. Inside a preference entry, uiDetails lists
     * its display groups, and each group's valuesArr holds String[] label/value pairs.
     */
    private static final String HEADING_KEY = "heading";
    private static final String SETTINGS_ARRAY_KEY = "settingsArr";
    private static final String VALUES_ARRAY_KEY = "valuesArr";
    private static final String UI_DETAILS_KEY = "uiDetails";
    
    /**
     * Column keys of a flat table row built by fillTableData; getTableSearchData reads the same
     * two keys from the request's searchData object to get its filter texts.
     */
    public static final String PATH_KEY = "Path"; //No I18N
    public static final String DATA_KEY = "Data"; //No I18N
    
    /**
     * Layout names attached to preference groups. fillPreferenceAccordionContent copies the
     * subheading only for the "with box and subheading" type.
     * parseItemLevelTargetingForGpoSettingsReport starts each targeting element with the table
     * type and switches it to the recursive variant when the element has children.
     */
    public static final String PREFERENCE_TYPE = "preference";
    private static final String PREFERENCE_WITHOUT_BOX_TYPE = "preferenceWithoutBox";
    private static final String PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE = "preferenceWithBoxAndSubHeading";
    private static final String PREFERENCE_WITH_BOX_TABLE_HEADING_AND_SUBHEADING_TYPE = "preferenceWithBoxTableHeadingAndSubHeading";
    private static final String PREFERENCE_WITH_RECURSIVE_BOX_TABLE_HEADING_AND_SUBHEADING_TYPE = "preferenceWithRecursiveBoxTableHeadingAndSubHeading";
    
    /**
     * Lower-case principal names matched by position with sddlTrusteeAbbre. Both lists hold 37
     * entries, and getSDDLTrustee maps the name at index i to the abbreviation at index i; for
     * example "everyone" at index 17 maps to "WD". Inserting a name without inserting its
     * abbreviation at the same index shifts every later mapping.
     */
    public static List<String> wellKnownPrincipals = Arrays.asList("account operators", "anonymous logon", "authenticated users",
        "administrators", "guests", "backup operators", "users", "certificate server administrators", "creator group",
        "creator owner", "domain administrators", "domain computers", "domain controllers", "domain guests", "domain users",
        "enterprise administrators", "enterprise domain controllers", "everyone", "group policy administrators", 
        "interactively logged-on user", "local administrator", "local guest", "local service account", "system",
        "network logon user", "network configuration operators", "network service account", "printer operators", "personal self",
        "power users", "ras servers group", "terminal server users", "replicator", "restricted code",
        "schema administrators", "server operators", "service logon user");

    /**
     * Kept index-aligned with wellKnownPrincipals; getSDDLTrustee reads both lists with the same
     * index.
     */
    public static List<String> sddlTrusteeAbbre = Arrays.asList("AO", "AN", "AU", "BA", "BG", "BO", "BU", "CA", "CG", 
        "CO", "DA", "DC", "DD", "DG", "DU", "EA", "ED", "WD", "PA", "IU", "LA", "LG", "LS", "SY", "NU", "NO", "NS", "PO", 
        "PS", "PU", "RS", "RD", "RE", "RC", "SA", "SO", "SU");

    /**
     * One abbreviation for each access-mask bit that getSDDLAccessMask inspects, in ascending bit
     * order: bits 0 to 8, 16 to 19 and 28 to 31, which accounts for the 17 entries. Bits 9 to 15
     * and 20 to 27 have no entry and become wildcards in the pattern.
     */
    public static List<String> sddlAccessMaskAbbre = Arrays.asList("CC", "DC", "LC", "SW", "RP", "WP", "DT", "LO", "CR", "SD", 
        "RC", "WD", "WO", "GA", "GX", "GW", "GR");

    /**
     * Returns the generic JSON of the root element, such as {"Rsop": {attributes, subnodes,
     * content}}, enriched with accordionViewSecSettingsArray, timeGen, userTime and computerTime.
     * A missing file gives an empty object. Any exception is printed and whatever has been built
     * so far is returned. loginId picks the time zone for the formatted times, and domainName is
     * handed to the security walk for service-name lookups.
     */
    public static JSONObject parseRSOPGPOReport(String filePath, AdventNetResourceBundle rb,Long loginId,String domainName){
        JSONObject rsopSettings = new JSONObject();
        JSONArray xmlToJsonArray = new JSONArray();
        JSONArray accordionViewSecSettingsArray = new JSONArray();
        JSONObject securitySettings = new JSONObject();
        // Maps each GPO's Identifier text to its Name so that security rows can name the GPO that
        // supplied them. Entries whose name equals the id, ignoring case, are not stored, so
        // lookups for those ids leave the id unchanged.
        HashMap gpoIdVsName = new HashMap();

        try {
            File inputFile = new File(filePath);
            if(inputFile.exists()){

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(documentBuilderFactory);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = null;
            try{//on parse failure, retry after dropping the first line of the file
                document = documentBuilder.parse(inputFile);
            }catch(SAXParseException se){
                try{
                    String folderPath = inputFile.getParent();
                    String origName = inputFile.getName();
                    // The original is renamed to temp_<name>. Every line except the first, which
                    // the initial readLine consumes, is copied into a new file under the original
                    // name, joined with the platform line separator and with no trailing newline.
                    // That file is parsed and the temporary copy deleted. A failure here is only
                    // printed, so document stays null and its first use below throws into the
                    // outer catch.
                    File tempFile = new File(folderPath+File.separator+"temp_"+origName);
                    inputFile.renameTo(tempFile);
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile),"UTF-8"));
                    String str = in.readLine(); String totStr="";
                    while((str = in.readLine()) != null) { totStr +=str; totStr +="\n"; }
                    File newFile = new File(folderPath+File.separator+origName);
                    newFile.createNewFile();
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile),"UTF-8"));
                    String buf[] = totStr.split("\n");
                    for(int it=0;it<buf.length;it++){ bw.write(buf[it]); if(it!=buf.length-1){bw.newLine();} }
                    bw.flush(); bw.close(); document = documentBuilder.parse(newFile);
                    in.close(); tempFile.delete();
                }catch(Exception ei){ei.printStackTrace(); }
            }

            XPath xpath = XPathFactory.newInstance().newXPath();

            // Only ComputerResults GPO entries feed the id-to-name map. Security data below is
            // also read only from the computer side.
            String tagPath = "/Rsop/ComputerResults/GPO";
            XPathExpression expr = xpath.compile(tagPath);

            NodeList GPOData = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
            int count = GPOData.getLength();
            for(int i=0;i<count;i++){
                Element gpoElement = (Element)GPOData.item(i);
                // getElementsByTagName searches all descendants, so the first Name and Identifier
                // in document order inside this GPO element are taken. An entry lacking either
                // element makes item(0) null and the call throws.
                String gpoName = gpoElement.getElementsByTagName("Name").item(0).getTextContent();
                String gpoId = gpoElement.getElementsByTagName("Identifier").item(0).getTextContent();
                if(!gpoName.equalsIgnoreCase(gpoId)){
                    gpoIdVsName.put(gpoId,gpoName);
                }
            }

            // The XPath returns the first computer-side ExtensionData whose Name child equals
            // Security, or null when there is none; in that case securitySettings stays empty.
            tagPath = "/Rsop/ComputerResults/ExtensionData[Name='Security']"; //No I18N
            expr = xpath.compile(tagPath);
            Element securityExtnData = (Element)expr.evaluate(document, XPathConstants.NODE);

            if(securityExtnData != null) {
                Element extension = (Element) securityExtnData.getElementsByTagName("Extension").item(0);
                if(extension.hasChildNodes()){
                    String xsi = extension.getAttribute("xsi:type"); //No I18N
                    // The prefix is everything in xsi:type before "SecuritySettings", colon
                    // included. For example, "q1:SecuritySettings" gives "q1:", which
                    // parseSecuritySettings puts in front of every tag name it looks up. A type
                    // without that text makes indexOf return -1, substring throws, and the method
                    // ends in its outer catch.
                    String prefix = xsi.substring(0, xsi.indexOf("SecuritySettings")); //No I18N

                    // rsop true makes parseSecuritySettings and getSecurityOptions read each
                    // setting's GPO Identifier and translate it through gpoIdVsName. Here the
                    // whole ExtensionData element is passed, while parseGpoReport passes the
                    // Extension element; both work because every lookup searches descendants.
                    securitySettings = getSecuritySettings(securityExtnData,domainName,rb,prefix,true,gpoIdVsName);
                }
            }
            //Getting the document object and normalizing its structure
            document.getDocumentElement().normalize();

            // parseXml appends one wrapper for each element node at document level, and an XML
            // document has exactly one root element, so index 0 below is the root's wrapper. The
            // empty placeholder keeps get(0) valid for a document with no children.
            if(document.hasChildNodes()){
                parseXml(document.getChildNodes(), xmlToJsonArray);
            }        
            if(!document.hasChildNodes()){
                xmlToJsonArray.put(new JSONObject());
            }

            rsopSettings=(JSONObject)xmlToJsonArray.get(0);
            // Category nodes are collected in categoryNames order, which parseSecuritySettings
            // fills from a sorted set. The whole list becomes the subnodes of a single node whose
            // heading joins the two folder names with PATH_SPLITTER, so it stays one level.
            // Because rsop is true, that node gets panel-type-18.
            if(securitySettings != null && !securitySettings.isEmpty()){
                if(securitySettings.getJSONArray("categoryNames").length() > 0){
                    JSONArray securitySettingsArray = new JSONArray();
                    for(Object categoryName : securitySettings.getJSONArray("categoryNames")) {
                        securitySettingsArray.put(securitySettings.getJSONObject((String)categoryName));
                    }
                    putInAccordionViewArray(accordionViewSecSettingsArray, rb.getString("admp.gpo_mgmt.win_folder_name_windows_settings") + PATH_SPLITTER + rb.getString("admp.gpo_mgmt.win_folder_name_security_settings"), securitySettingsArray, "subnodes", false, true);
                    rsopSettings.put("accordionViewSecSettingsArray",accordionViewSecSettingsArray);
                }
            }
            }

            // Only reached when the root element is named Rsop. The code assumes that the Rsop
            // element's first child element is ReadTime. Its content is an XML Schema dateTime
            // read by DatatypeConverter and printed as MM/dd/yyyy hh:mm:ss with AM/PM, in the time
            // zone stored for the login.
            if(rsopSettings.has("Rsop")){
                JSONObject rsopJson = rsopSettings.getJSONObject("Rsop");
                String readTime = rsopJson.getJSONArray("subnodes").getJSONObject(0).getJSONObject("ReadTime").getString("content");
                Calendar cal = javax.xml.bind.DatatypeConverter.parseDateTime(readTime);
                long timeVal=cal.getTimeInMillis();
                Date dateGen = new Date(timeVal);
                Hashtable props=DateTimeUtil.getDateTimeFormats(loginId);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa"); //No i18N
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String)props.get("timeZone")));
                rsopJson.put("timeGen",simpleDateFormat.format(dateGen));

                // The two arrays are parallel: UserResults feeds userTime and ComputerResults
                // feeds computerTime. A missing results element is skipped. A present one
                // contributes the end time of its infrastructure extension status.
                String[] resultsArr = {"UserResults","ComputerResults"};
                String[] keys = {"userTime","computerTime"};
                for(int i=0;i<2;i++){
                    JSONObject resultsObj = (JSONObject) getValueOfJsonFromArray(rsopJson.getJSONArray("subnodes"),resultsArr[i]);
                    if(resultsObj != null){
                        String endTime = getGPOInfraTime(resultsObj.getJSONArray("subnodes"));
                        // A timestamp without a zone suffix gets "Z" so that it is read as UTC
                        // before being converted to the login's zone. If getGPOInfraTime found
                        // nothing it returns null and endsWith throws; the loop then ends in the
                        // outer catch, and keys set earlier stay in the result.
                        if(!endTime.endsWith("Z")){
                            endTime+="Z";
                        }
                        cal = DatatypeConverter.parseDateTime(endTime);
                        timeVal=cal.getTimeInMillis();
                        dateGen = new Date(timeVal);
                        simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa"); //No i18N
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String)props.get("timeZone")));
                        rsopJson.put(keys[i],simpleDateFormat.format(dateGen));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return rsopSettings;
    }

    //Report files are parsed without resolving external entities
    private static void disableExternalEntities(DocumentBuilderFactory factory) throws Exception {
        // setFeature throws for a feature the parser does not support. Both callers make this call
        // inside their try block, so no report is parsed in that case and each caller returns its
        // initial object.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //No I18N
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //No I18N
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //No I18N
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
    }

    /**
     * Scans entries shaped by parseXml, each a one-key object {tagName: node}, and returns the
     * node of the first entry containing the key, or null. Only the first match is returned. That
     * is why getGPOInfraTime iterates the array itself to reach every ExtensionStatus entry.
     */
    static Object getValueOfJsonFromArray(JSONArray array,String key){
        Object value = null;
        for(int i=0;i<array.length();i++){
            JSONObject item = array.getJSONObject(i);
            if(item.keySet().contains(key)){
                value = item.get(key);
                break;
            }
        }
        return value;
    }

    /**
     * Returns the EndTime content of the first ExtensionStatus whose Name content equals "Group
     * Policy Infrastructure" exactly, or null when none matches. A matching status without EndTime
     * gives a null lookup, and the following get call throws.
     */
    static String getGPOInfraTime(JSONArray array){
        for(int i=0;i<array.length();i++){
            JSONObject item = array.getJSONObject(i);
            if(item.keySet().contains("ExtensionStatus")){
                JSONObject extnName = (JSONObject) getValueOfJsonFromArray(item.getJSONObject("ExtensionStatus").getJSONArray("subnodes"),"Name");
                if(extnName != null && extnName.getString("content").equals("Group Policy Infrastructure")){
                    return (String) ((JSONObject) getValueOfJsonFromArray(item.getJSONObject("ExtensionStatus").getJSONArray("subnodes"),"EndTime")).get("content");
                }
            }
        }
        return null;
    }

    /**
     * Recursively converts element nodes into {name: {attributes: {}, subnodes: [], content: ""}}
     * and appends them to resultNodeJsonArray in document order. Other node types are skipped at
     * their own level; text nodes only contribute to their parent's content.
     */
    private static void parseXml(NodeList nodeList, JSONArray resultNodeJsonArray) throws Exception {
        
        //Iterating through present level tree node structure
        for (int iter = 0; iter < nodeList.getLength(); iter++) {
            Node root = nodeList.item(iter);
            if (root.getNodeType() == Node.ELEMENT_NODE) {
                //Preparing JSON object for the Root Node contains sub-nodes and attributes objects for storing attributes and sub-nodes
                JSONObject attributesAndSubnodesJson = new JSONObject();
                // The wrapper is appended before it is filled. JSONObject.put keeps the reference,
                // so the attributes, subnodes and content added below still appear in the result
                // array.
                resultNodeJsonArray.put(new JSONObject().put(root.getNodeName(), attributesAndSubnodesJson));

                //Preparing JSON object for the root node attributes to place it over sub-nodes object
                JSONObject attributesJson = new JSONObject(); //attributes object
                JSONArray subnodesJsonArray = new JSONArray(); //subnode object

                if (root.hasAttributes()) {
                    NamedNodeMap nodeMap = root.getAttributes();

                    //Iterating through each attribute object and storing its key value pairs to attributesJson object
                    int attributeCount = nodeMap.getLength();
                    for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++) {
                        Node attribute = nodeMap.item(attributeIndex);
                        attributesJson.put(attribute.getNodeName(), attribute.getNodeValue());
                    }
                }

                attributesAndSubnodesJson.put("attributes", attributesJson); //Storing the attributes object to the root node attributes and sub-nodes object with key "attributes"
                attributesAndSubnodesJson.put("subnodes", subnodesJsonArray); //Storing the sub-node object to the root node attributes and sub-nodes object with key "subnodes"

                if (root.hasChildNodes()) {
                    parseXml(root.getChildNodes(), subnodesJsonArray);
                }

                // content joins the trimmed direct text children only; whitespace between child
                // elements trims to nothing, and text inside child elements goes to their own
                // content. Inner line breaks become _newline_, so "a\nb" becomes "a_newline_b".
                String curNodeContent = "";
                NodeList curNodeChildList = root.getChildNodes();
                for(int childIter = 0; childIter < curNodeChildList.getLength(); childIter++) {
                      Node curChild = curNodeChildList.item(childIter);
                      if(curChild.getNodeType() == Node.TEXT_NODE) {
                          curNodeContent += curChild.getTextContent().trim().replaceAll("\\n","_newline_");
                      }
                }
                attributesAndSubnodesJson.put("content", curNodeContent);
            }
        }
    }

    /**
     * Shared logger for messages about unexpected extension counts, unknown tags, missing database
     * rows and unhandled trustees.
     */
    private static Logger logger = Logger.getLogger(com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser.class.getName());

    /**
     * @param rb - ResourceBundle from which I18N'ed values are to be got
     * @return JSONArray containing data regarding extension names and their corresponding class (computer/user/both) and 
     * their corresponding path to display in the setting path
     * @throws Exception
     */
    private static JSONArray constructExtnDataNameDetails(AdventNetResourceBundle rb) throws Exception {
        // Each row is built as "name,class,path" and split on commas, so element 2 holds the path
        // only up to the first comma inside a translated folder name. Class "computer" restricts
        // Security to the Computer part, and "both" lets an extension be read under Computer and
        // under User.
        JSONArray extnDataNameDetails = new JSONArray();
        
        String policiesI18n = rb.getString("admp.mgmt.gpo_mgmt.folder_name_policies");
        String preferencesI18n = rb.getString("admp.mgmt.gpo_mgmt.folder_name_preferences");
        String adminTemplatesI18n = rb.getString("admp.mgmt.gpo_mgmt.folder_name_administrative_templates");
        
        String winSettingsI18n = rb.getString("admp.gpo_mgmt.win_folder_name_windows_settings");
        String secSettingsI18n = rb.getString("admp.gpo_mgmt.win_folder_name_security_settings");
        
        // With English translations, the Security row's path is "Policies" + SPLITTER + "Windows
        // Settings/Security Settings". putInAccordionViewArray turns it into a node "Policies"
        // with one child headed "Windows Settings/Security Settings".
        String[] extnDataNameVsClassVsPathMapping = {
                new StringBuilder("Security").append(",").append("computer").append(",").append(policiesI18n).append(SPLITTER).append(winSettingsI18n).append(PATH_SPLITTER).append(secSettingsI18n).toString(),
                new StringBuilder("Registry").append(",").append("both").append(",").append(policiesI18n).append(SPLITTER).append(adminTemplatesI18n).toString(),
                new StringBuilder(ENVIRONMENT_VARIABLES_EXTENSION_DATA_NAME).append(",").append("both").append(",").append(preferencesI18n).append(SPLITTER).append(winSettingsI18n).toString(),
                new StringBuilder(FILES_EXTENSION_DATA_NAME).append(",").append("both").append(",").append(preferencesI18n).append(SPLITTER).append(winSettingsI18n).toString(),
                new StringBuilder(FOLDERS_EXTENSION_DATA_NAME).append(",").append("both").append(",").append(preferencesI18n).append(SPLITTER).append(winSettingsI18n).toString(),
                new StringBuilder(INI_FILES_EXTENSION_DATA_NAME).append(",").append("both").append(",").append(preferencesI18n).append(SPLITTER).append(winSettingsI18n).toString(),
        };
        
        for(String nameVsClassVsPath : extnDataNameVsClassVsPathMapping){
            String[] nameClassSplitArray = nameVsClassVsPath.split(",");
            
            JSONObject individualData = new JSONObject();
            individualData.put("name", nameClassSplitArray[0]); //No I18N
            individualData.put("class", nameClassSplitArray[1]); //No I18N
            individualData.put("path", nameClassSplitArray[2]); //No I18N
            
            extnDataNameDetails.put(individualData);
        }

        return extnDataNameDetails;
    }

    /**
     * @param accordionViewArray - master/root JSON array to be populated
     * @param settingPath - path where the setting is to be placed (and which is to be checked for)
     * @param extnDataArray - JSON array containing the setting whose value is to be added
     * @param keyToPopulate - the key in the last json object of accordionViewArray (settingPath) which is to be populated with extnDataArray
     * @throws Exception
     */
    private static void putInAccordionViewArray(JSONArray accordionViewArray, String settingPath, Object extnDataArray, String keyToPopulate, boolean isInputAJsonObject, boolean rsop) throws Exception {
        
        // Walks down one level per SPLITTER-separated piece, finding or appending a node at each
        // depth, so calls that share a prefix reuse the same parents. At the last node it either
        // appends one object to the existing array under keyToPopulate, which must already be an
        // array such as subnodes or settingsArr, or replaces that key with the given array and
        // drops whatever it held.
        JSONArray settingsArray = accordionViewArray;
        
        JSONObject settingsJson = new JSONObject();
        // An empty path still splits into one piece, "", so the walk then finds or creates a node
        // with an empty heading.
        String[] pathStrings = settingPath.split(SPLITTER);
        int pathDepth = pathStrings.length;
        
        for(int index = 0; index < pathDepth; index++){
            settingsJson = checkAndAddPathAndReturnSettingJson(pathStrings[index], index, settingsArray, rsop);
            settingsArray = settingsJson.getJSONArray("subnodes"); //No I18N
        }
        if(isInputAJsonObject){
            settingsJson.getJSONArray(keyToPopulate).put((JSONObject)extnDataArray);
        }else{
            settingsJson.put(keyToPopulate,(JSONArray)extnDataArray);
        }
    }

    /**
     * @param heading - heading to be checked for
     * @param index - zero-indexed depth of the path to be checked for
     * @param settingsArray - array to check the heading for
     * @return JSON object if the setting json object matching the passed heading is found else a newly inserted json object for the heading
     * @throws Exception
     */
    private static JSONObject checkAndAddPathAndReturnSettingJson(String heading, int index, JSONArray settingsArray, boolean rsop) throws Exception {

        //Iterating through settings to check if heading exists
        for(Object individualSetting : settingsArray){
            // Headings are compared exactly, case included, and the first match is returned. Two
            // calls with the same piece at the same depth therefore always end in the same node.
            if(((JSONObject)individualSetting).has(HEADING_KEY) && ((JSONObject)individualSetting).getString(HEADING_KEY).equals(heading)){
                return (JSONObject)individualSetting;
            }
        }
        //If heading is not found
        JSONObject individualSetting = new JSONObject();
        individualSetting.put(HEADING_KEY, heading);
        // Outside RSoP the panel class follows depth: depth 0 gives panel-type-15, depth 1
        // panel-type-16, depth 2 panel-type-17 and so on. RSoP nodes always get panel-type-18.
        if(rsop){
            individualSetting.put("panelTypeClass","panel-type-18");
        }else{
            individualSetting.put("panelTypeClass","panel-type-"+(index+15));
        }
        individualSetting.put(SETTINGS_ARRAY_KEY, new JSONArray());
        individualSetting.put("subnodes", new JSONArray());

        settingsArray.put(individualSetting);
        return individualSetting;
    }


    /**
     * Only reportId 517 builds the accordion tree. Any other id fills the Computer and User
     * objects and the configTypesStatus list instead, and 525 also labels the admx settings with a
     * folder name. Unlike the RSoP path, no existence check is made. A missing file throws from
     * parse as an I/O error rather than a SAX error, so the outer catch returns the object with
     * only its initial keys.
     */
    public static JSONObject parseGpoReport(String filePath, String domainName, AdventNetResourceBundle rb, int reportId){
        JSONObject polSettings = new JSONObject();
        try{
            XPath xpath = XPathFactory.newInstance().newXPath();

            if(reportId == 517){
            polSettings.put("accordionView", new JSONArray());
            }else{
            polSettings.put("Computer", new JSONObject()); //No I18N
            polSettings.put("User", new JSONObject()); //No I18N
            polSettings.put("configTypes", new JSONArray().put("Computer").put("User"));//No I18N
            polSettings.put("configTypesStatus", new JSONArray());
            }

            File curFile = new File(filePath);//No I18N
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = null;
            
            try{    //on parse failure, retry after dropping the first line of the file
                doc = db.parse(curFile);
            }catch(SAXParseException se){
                try{
                    String folderPath = curFile.getParent();
                    String origName = curFile.getName();
                    // Same recovery as in parseRSOPGPOReport: the file is renamed to temp_<name>,
                    // rewritten without its first line under the original name and parsed again.
                    // If this also fails, doc stays null and the first use below ends the method
                    // in the outer catch.
                    File tempFile = new File(folderPath+File.separator+"temp_"+origName);
                    curFile.renameTo(tempFile);
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile),"UTF-8"));
                    String str = in.readLine(); String totStr="";
                    while((str = in.readLine()) != null) { totStr +=str; totStr +="\n"; }
                    File newFile = new File(folderPath+File.separator+origName);
                    newFile.createNewFile();
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile),"UTF-8"));
                    String buf[] = totStr.split("\n");
                    for(int it=0;it<buf.length;it++){ bw.write(buf[it]); if(it!=buf.length-1){bw.newLine();} }
                    bw.flush(); bw.close(); doc = db.parse(newFile);
                    in.close(); tempFile.delete();
                }catch(Exception ei){ei.printStackTrace(); }
            }

            // The first Name element anywhere in the document, in document order, is taken as the
            // GPO name. It is returned as gpoName and labels the log lines below.
            String gpoName = doc.getElementsByTagName("Name").item(0).getTextContent();
            polSettings.put("gpoName",gpoName); //no I18N
            logger.log(Level.INFO,"Getting settings from xml report for GPO :: "+gpoName); //no I18N

            // Maps the Enabled text "true" or "false" to translated labels. Any other text,
            // including the empty string from a missing element, maps to null, which shows up as
            // "(null)" in a 517 heading.
            Properties i18nStatus = new Properties();
            i18nStatus.put("true", rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled")); //No I18N
            i18nStatus.put("false", rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled")); //No I18N

            String type[] = {"Computer","User"}; //No I18N
            int len = type.length;
            for(int i=0;i<len;i++){
                // Evaluated as a string, the XPath gives the text of the first matching Enabled
                // element, or "" when there is none.
                XPathExpression expr = xpath.compile("/GPO/" + type[i] + "/Enabled"); //No I18N
                String curConfigStatus = expr.evaluate(doc);
                if(reportId == 517){
                    // For example, "Computer Configuration (Enabled)" becomes a top-level node.
                    // fillTableData and fillAccordionSearchData later cut such headings before "
                    // (" to recover the plain name. The empty array replaces the new node's
                    // subnodes, which were empty anyway.
                    String parentPath = (i==0 ? rb.getString("admp.mgmt.gpo_mgmt.folder_name_comp_config") : rb.getString("admp.mgmt.gpo_mgmt.folder_name_user_config")) + " (" + i18nStatus.getProperty(curConfigStatus) + ")"; //No I18N
                    putInAccordionViewArray(polSettings.getJSONArray("accordionView"),parentPath,new JSONArray(),"subnodes",false,false);
                }else{
                polSettings.getJSONArray("configTypesStatus").put(i18nStatus.getProperty(curConfigStatus));
                }

                expr = xpath.compile("/GPO/" + type[i] + "/ExtensionData");
                NodeList nodes = (NodeList)expr.evaluate(doc,XPathConstants.NODESET);
                
                // The six extension definitions are rebuilt for each part that has at least one
                // ExtensionData. A part without any only writes a log line and adds no settings.
                if(nodes.getLength() > 0){
                    JSONArray extnDataNameDetails = constructExtnDataNameDetails(rb);

                    for(int index = 0, extnDataNameDetailslength = extnDataNameDetails.length(); index < extnDataNameDetailslength; index++){
                        String extnDataName = extnDataNameDetails.getJSONObject(index).getString("name");
                        String extnDataClass = extnDataNameDetails.getJSONObject(index).getString("class");
                        StringBuilder extnDataPath = new StringBuilder(extnDataNameDetails.getJSONObject(index).getString("path"));
                        if(reportId == 517){
                            String compOrUserConfig = i==0 ? rb.getString("admp.mgmt.gpo_mgmt.folder_name_comp_config") : rb.getString("admp.mgmt.gpo_mgmt.folder_name_user_config");
                            // In 517 mode each extension path starts with the part heading. For
                            // example, "Computer Configuration (Enabled)" + SPLITTER + "Policies"
                            // + SPLITTER + "Administrative Templates" gives each part its own
                            // subtree.
                            extnDataPath = new StringBuilder(compOrUserConfig).append(" (").append(i18nStatus.getProperty(curConfigStatus)).append(")").append(SPLITTER).append(extnDataPath);
                        }

                        if(extnDataClass.equalsIgnoreCase(type[i]) || extnDataClass.equalsIgnoreCase("both")){
                            // Selects the first ExtensionData of this part whose Name child equals
                            // the extension name. A null result means the report has no such
                            // extension, and it is skipped.
                            String extnDataNameXpath = "/GPO/" + type[i] + "/ExtensionData[Name='" + extnDataName + "']";
                            expr = xpath.compile(extnDataNameXpath);
                            Element extensionData = (Element)expr.evaluate(doc,XPathConstants.NODE);

                            if(extensionData != null){
                                NodeList extnList = extensionData.getElementsByTagName("Extension");
                                
                                // Exactly one Extension element is required. Zero or several are
                                // only logged, and the extension is skipped.
                                if(extnList.getLength() == 1){
                                    Element extnElem = (Element)extnList.item(0);
                                    String xsi = extnElem.getAttribute("xsi:type"); //No I18N
                                    // The namespace prefix is the part of xsi:type before the
                                    // first colon; for example, "q1:RegistrySettings" gives "q1".
                                    // getElementsByTagName matches qualified names, so every tag
                                    // below is looked up with exactly this prefix. A type without
                                    // a colon yields the whole string as prefix.
                                    String extnNamespace = xsi.split(":")[0]; //No I18N
                                    
                                    if(extnDataName.equals("Registry")){
                                        // admxSettings maps each category heading to its node and
                                        // lists the headings in categoryNames in order of first
                                        // appearance. 517 and 525 read that order later.
                                        JSONObject admxSettings = new JSONObject();
                                        admxSettings.put("categoryNames",new JSONArray());
                                        if(reportId == 525){
                                        admxSettings.put("folderI18N",rb.getString("admp.mgmt.gpo_mgmt.folder_name_administrative_templates"));
                                        }
                                        
                                        String polTagName = extnNamespace + ":Policy"; //No I18N
                                        NodeList regPolicies = extnElem.getElementsByTagName(polTagName);
                                        boolean admxSettingsPresent = false;
                                        
                                        for(int policyTagIndex = 0, policyTagsCount = regPolicies.getLength(); policyTagIndex < policyTagsCount; policyTagIndex++){
                                            admxSettingsPresent = true;
                                            Element curRegPol = (Element)regPolicies.item(policyTagIndex);
                                            
                                            // The category is the text of the first Category
                                            // descendant, and policies with equal category text
                                            // share one node. A policy without a Category element
                                            // makes item(0) null and the call throws.
                                            String category = ((Element)((Element)curRegPol.getElementsByTagName(extnNamespace + ":Category").item(0))).getTextContent(); //No I18N
                                            if(!admxSettings.has(category)){
                                                JSONObject curCategory = new JSONObject();
                                                curCategory.put(HEADING_KEY,category);
                                                JSONArray settingsArr = new JSONArray();
                                                curCategory.put(SETTINGS_ARRAY_KEY,settingsArr);
                                                if(reportId==517){
                                                curCategory.put("panelTypeClass","panel-type-21");
                                                curCategory.put("tableType","type1");
                                                curCategory.put("subnodes",new JSONArray());
                                                }
                                                admxSettings.put(category,curCategory);

                                                JSONArray categoryNames = admxSettings.getJSONArray("categoryNames");
                                                categoryNames.put(category);
                                            }
                                            JSONObject curCategory = admxSettings.getJSONObject(category);
                                            
                                            JSONObject curSetting = new JSONObject();
                                            JSONArray settingsArr = curCategory.getJSONArray(SETTINGS_ARRAY_KEY);
                                            settingsArr.put(curSetting);
                                            
                                            JSONArray curSettingUiDetails = new JSONArray();
                                            curSetting.put(UI_DETAILS_KEY,curSettingUiDetails);
                                            
                                            // Walks the policy's direct children only. The policy
                                            // needs at least one child, because getFirstChild on
                                            // an empty Policy returns null and getNodeType then
                                            // throws. Each element sets name, state or comment, or
                                            // adds at most one uiDetails entry.
                                            Node curNode = curRegPol.getFirstChild();
                                            Element curElem;
                                            while(true){
                                                if(curNode.getNodeType()==Node.ELEMENT_NODE){
                                                    curElem = (Element)curNode;
                                                    
                                                    String curTagName = curElem.getTagName();
                                                    if (curTagName.endsWith(":Name")) {        //checking curTagName.endsWith() because all tags carry a namespace prefix which may vary, but the tag name remains same
                                                        curSetting.put("name",curElem.getTextContent()); //No I18N
                                                    } else if (curTagName.endsWith(":State")) {
                                                        curSetting.put("state",curElem.getTextContent());
                                                    } else if (curTagName.endsWith(":Comment")) {
                                                        curSetting.put("comment",curElem.getTextContent());
                                                    } else if (curTagName.endsWith(":Text")) {
                                                        JSONObject curUi = new JSONObject();
                                                        curUi.put("type","text"); //No I18N
                                                        curUi.put("val",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":Name").item(0))).getTextContent()); //No I18N
                                                        curSettingUiDetails.put(curUi);
                                                    } else if (curTagName.endsWith(":EditText")) {
                                                        JSONObject curUi = new JSONObject();
                                                        curUi.put("type","edittext"); //No I18N
                                                        // replace("\\n","") removes the two-character text
                                                        // backslash-n, not line breaks; trim handles
                                                        // surrounding whitespace. The label is the first
                                                        // Name descendant of the edit element.
                                                        curUi.put("name",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":Name").item(0))).getTextContent().trim().replace("\\n","")); //No I18N
                                                    // Value is optional for edit text, and a missing one
                                                    // gives "". The numeric and checkbox branches below
                                                    // have no such check and need a Value or State
                                                    // element.
                                                    if (((Element)curElem.getElementsByTagName(extnNamespace + ":Value").item(0)) != null) {
                                                        curUi.put("val",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":Value").item(0))).getTextContent()); //No I18N
                                                        } else {
                                                            curUi.put("val", "");
                                                        }
                                                        curSettingUiDetails.put(curUi);
                                                    } else if (curTagName.endsWith(":MultiText")) {
                                                        JSONObject curUi = new JSONObject();
                                                        curUi.put("type","multitext"); //No I18N
                                                        curUi.put("name",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":Name").item(0))).getTextContent().trim().replace("\\n","")); //No I18N
                                                        JSONArray vals = new JSONArray();
                                                        curUi.put("vals",vals); //No I18N
                                                        NodeList strList = curElem.getElementsByTagName(extnNamespace + ":string");
                                                        for(int mt =0; mt<strList.getLength();mt++){
                                                            Element curString = (Element)strList.item(mt);
                                                            vals.put(curString.getTextContent().trim());
                                                        }
                                                        curSettingUiDetails.put(curUi);
                                                    } else if (curTagName.endsWith(":Numeric")) {
                                                        JSONObject curUi = new JSONObject();
                                                        curUi.put("type","numeric"); //No I18N
                                                        curUi.put("name",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":Name").item(0))).getTextContent().trim().replace("\\n","")); //No I18N
                                                        // The numeric value is the raw text of the first
                                                        // Value descendant, kept as a string.
                                                        curUi.put("val",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":Value").item(0))).getTextContent()); //No I18N
                                                        curSettingUiDetails.put(curUi);
                                                    } else if (curTagName.endsWith(":CheckBox")) {
                                                        JSONObject curUi = new JSONObject();
                                                        curUi.put("type","checkbox"); //No I18N
                                                        curUi.put("name",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":Name").item(0))).getTextContent().trim().replace("\\n","")); //No I18N
                                                        curUi.put("val",((Element)((Element)curElem.getElementsByTagName(extnNamespace + ":State").item(0))).getTextContent()); //No I18N
                                                        curSettingUiDetails.put(curUi);
                                                    } else if (curTagName.endsWith(":ListBox")) {
                                                        // A ListBox always has its own Name. More than one
                                                        // Name descendant means its entries carry names as
                                                        // well, so the box becomes a two-column table (Name,
                                                        // Data) of type listboxwithvalname; otherwise it has
                                                        // the single column Data. For example, the box name
                                                        // plus two named entries give 3 Names and two
                                                        // columns.
                                                        int cols = 1;
                                                        JSONArray colData = new JSONArray();
                                                        
                                                        JSONObject curUi = new JSONObject();
                                                        NodeList nameNodes = curElem.getElementsByTagName(extnNamespace + ":Name");//No I18N
                                                        if(nameNodes.getLength()>1){
                                                        cols=2;
                                                        curUi.put("type","listboxwithvalname"); //No I18N
                                                        colData.put("Name");
                                                    } else {
                                                        curUi.put("type","listbox"); //No I18N
                                                        }
                                                        colData.put("Data");
                                                        for(int j=0;j<nameNodes.getLength();j++){
                                                            Element curNameNode = (Element)nameNodes.item(j);
                                                            // The box label is the Name whose parent is the
                                                            // ListBox itself, not an entry's Name. The loop
                                                            // stops at the first such Name.
                                                            if(curNameNode.getParentNode().getNodeName().equalsIgnoreCase(extnNamespace + ":ListBox")){
                                                                curUi.put("name",  curNameNode.getTextContent().trim().replace("\\n", ""));
                                                                break;
                                                            }
                                                        }
                                                        curSettingUiDetails.put(curUi);
                                                        JSONObject tableDetails = new JSONObject();
                                                        JSONArray rowData = new JSONArray();
                                                        tableDetails.put("rows",rowData); //No I18N
                                                        tableDetails.put("cols",colData); //No I18N
                                                        curUi.put("val",tableDetails); //No I18N

                                                        // Each element child of the first Value element
                                                        // gives one row: Data from its first Data
                                                        // descendant, and Name as well in two-column mode.
                                                        // Value must have at least one child, since
                                                        // getFirstChild on an empty Value returns null.
                                                        Element valElem = ((Element)(((Element)(curElem.getElementsByTagName(extnNamespace + ":Value")).item(0))));//No I18N
                                                        Node curElemNode = valElem.getFirstChild();
                                                        while(true){
                                                            if(curElemNode.getNodeType()==Node.ELEMENT_NODE){
                                                                Element curElement = (Element)curElemNode;
                                                                JSONObject curRow = new JSONObject();
                                                                curRow.put("Data",((Element)curElement.getElementsByTagName(extnNamespace + ":Data").item(0)).getTextContent());    //No I18N
                                                        if (cols == 2) {
                                                                    curRow.put("Name",((Element)curElement.getElementsByTagName(extnNamespace + ":Name").item(0)).getTextContent());   //No I18N
                                                        }
                                                                rowData.put(curRow);
                                                            }
                                                            if(curElemNode.getNextSibling() == null){
                                                                break;
                                                            }else{
                                                                curElemNode = curElemNode.getNextSibling();
                                                            }
                                                        }
                                                    }
                                                    // Tested with a plain if after the chain. A tag
                                                    // ending in ":DropDownList" matches none of the
                                                    // suffixes above, so an element still yields at most
                                                    // one entry.
                                                    if (curTagName.endsWith(":DropDownList")) {
                                                        JSONObject curUi = new JSONObject();
                                                        curUi.put("type","dropdownlist"); //No I18N
                                                        
                                                        NodeList nameNodes = curElem.getElementsByTagName(extnNamespace + ":Name"); //No I18N
                                                        // The label is the Name directly under the
                                                        // DropDownList, and the selected item is a Name
                                                        // directly under its Value element. If several Names
                                                        // match either rule, the last one wins.
                                                        for(int j=0;j<nameNodes.getLength();j++){
                                                            Element curNameNode = (Element)nameNodes.item(j);
                                                            if(curNameNode.getParentNode().getNodeName().equalsIgnoreCase(extnNamespace + ":DropDownList")){
                                                                curUi.put("name",  curNameNode.getTextContent().trim().replace("\\n", ""));
                                                            }
                                                            if(curNameNode.getParentNode().getNodeName().equalsIgnoreCase(extnNamespace + ":Value")){
                                                                curUi.put("val",curNameNode.getTextContent()); //No I18N
                                                            }
                                                        }
                                                        
                                                        curSettingUiDetails.put(curUi);
                                                    }
                                                }
                                                if(curNode.getNextSibling() == null){
                                                    break;
                                                }else{
                                                    curNode = curNode.getNextSibling();
                                                }
                                            }
                                        }
                                        // Each RegistrySetting whose Value has a Name becomes
                                        // {name, state}, where name is KeyPath plus a backslash
                                        // plus the value name. For example, KeyPath "Software\A",
                                        // Name "B" and Number "1" give name "Software\A\B" and
                                        // state "1". Settings without Value, or with a Value
                                        // lacking Name, are dropped.
                                        polTagName = extnNamespace + ":RegistrySetting";//No I18N
                                        regPolicies = extnElem.getElementsByTagName(polTagName);
                                        JSONArray extrRegSettings = new JSONArray();
                                        
                                        for(int extnPolicyTagIndex = 0, extnPolicyTagsCount = regPolicies.getLength(); extnPolicyTagIndex < extnPolicyTagsCount; extnPolicyTagIndex++){
                                            Element curRegPol = (Element)regPolicies.item(extnPolicyTagIndex);
                                            JSONObject curSetting = new JSONObject();
                                            String name = curRegPol.getElementsByTagName(extnNamespace  + ":KeyPath").item(0).getTextContent();
                                            String value = "";
                                            
                                            Element valElement = (Element)curRegPol.getElementsByTagName(extnNamespace + ":Value").item(0);
                                            if(valElement != null){

                                                Element nameElement = (Element)valElement.getElementsByTagName(extnNamespace   + ":Name").item(0);
                                                if(nameElement != null){
                                                    name += "\\";
                                                    if(nameElement.hasChildNodes()){
                                                        name += nameElement.getTextContent();
                                                    }

                                                    Element numElement = (Element)valElement.getElementsByTagName(extnNamespace   + ":Number").item(0);
                                                    Element strElement = (Element)valElement.getElementsByTagName(extnNamespace   + ":String").item(0);
                                                    
                                                    // A Number with text wins over String. An empty
                                                    // String, or a Number without text and no String,
                                                    // leaves the value "".
                                                    if(numElement != null && numElement.hasChildNodes()){
                                                        value = numElement.getTextContent();
                                                    }else if(strElement != null){
                                                        if(strElement.hasChildNodes()){
                                                            value = strElement.getTextContent();
                                                        }
                                                    }else{
                                                        logger.log(Level.INFO,"New Value Tag found for extra registry settings for GPO :: "+gpoName); //No I18N
                                                    }
                                                    curSetting.put("name",name);
                                                    curSetting.put("state",value);
                                                    extrRegSettings.put(curSetting);
                                                }else{
                                                    logger.log(Level.INFO,"Name element not found for extra registry settings");
                                                }
                                            }
                                        }
                                        // The extra settings form one more category. It is added
                                        // only when at least one exists and no Policy category
                                        // already uses the translated heading, and it then counts
                                        // as admx data even when no Policy was found.
                                        String category = rb.getString("admp.reports.gpo_reports.extra_registry_settings");
                                        if(!extrRegSettings.isEmpty() && !admxSettings.has(category)){
                                            admxSettingsPresent = true;

                                            JSONObject curCategory = new JSONObject();
                                            curCategory.put(HEADING_KEY,category);
                                            curCategory.put(SETTINGS_ARRAY_KEY,extrRegSettings);
                                            if(reportId==517){
                                            curCategory.put("panelTypeClass","panel-type-21");
                                            curCategory.put("tableType", "type2");//No I18N
                                            curCategory.put("subnodes",new JSONArray());
                                            }
                                            admxSettings.put(category,curCategory);
                                            
                                            JSONArray categoryNames = admxSettings.getJSONArray("categoryNames");
                                            categoryNames.put(category);
                                        }
                                        // In 517 mode the category nodes, in categoryNames order,
                                        // replace the subnodes of the Administrative Templates
                                        // path node. Otherwise the whole map, with its
                                        // categoryNames, is stored under the part's object as
                                        // admxSettings.
                                        if(admxSettingsPresent){
                                            if(reportId == 517){
                                            JSONArray adminTemplateSettings = new JSONArray();
                                            for(Object categoryName : admxSettings.getJSONArray("categoryNames")) {
                                                    adminTemplateSettings.put(admxSettings.getJSONObject((String)categoryName));
                                                }
                                            putInAccordionViewArray(polSettings.getJSONArray("accordionView"),extnDataPath.toString(),adminTemplateSettings,"subnodes",false,false);
                                            }else{
                                            polSettings.getJSONObject(type[i]).put("admxSettings",admxSettings);
                                        }
                                        }
                                    }//if "Registry"
                                    // This test is separate from the Registry branch above, so
                                    // Registry also reaches the else branch.
                                    // fillHelperDataForPreferenceParsing has no case for Registry,
                                    // so parsePreferenceSettings then adds nothing.
                                    if(extnDataName.equalsIgnoreCase("Security")){
                                        // Here the Extension element itself is passed, and the
                                        // prefix gets its colon, for example "q1:". The id-to-name
                                        // map is null because rsop is false and no GPO identifiers
                                        // are read.
                                        JSONObject securitySettings = getSecuritySettings(extnElem,domainName,rb,extnNamespace+":",false,null);
                                        if(securitySettings != null && !securitySettings.isEmpty()){
                                            if(securitySettings.getJSONArray("categoryNames").length() > 0){
                                                if(reportId == 517){
                                                JSONArray securitySettingsArray = new JSONArray();
                                                for(Object categoryName : securitySettings.getJSONArray("categoryNames")) {
                                                        securitySettingsArray.put(securitySettings.getJSONObject((String)categoryName));
                                                    }
                                                putInAccordionViewArray(polSettings.getJSONArray("accordionView"),extnDataPath.toString(),securitySettingsArray,"subnodes",false,false);
                                                }else{
                                                polSettings.getJSONObject(type[i]).put("securitySettings",securitySettings);
                                                    // folderI18N is added after the object has been
                                                    // stored. put keeps the reference, so the stored
                                                    // object carries the key too.
                                                    securitySettings.put("folderI18N",rb.getString("admp.gpo_mgmt.win_folder_name_windows_settings") + PATH_SPLITTER + rb.getString("admp.gpo_mgmt.win_folder_name_security_settings"));
                                            }
                                        }
                                        }
                                    }else{ //all other preferences extensions
                                        // Preference extensions are parsed only for the accordion
                                        // layout; other report ids leave them out entirely.
                                        if(reportId == 517){
                                            parsePreferenceSettings(extnElem,polSettings.getJSONArray("accordionView"),extnDataName,extnDataPath.toString(),extnNamespace+":",type[i].equals("Computer"),rb);
                                        }
                                    }
                                }else{
                                    logger.log(Level.INFO,"Unexpected Extension count in " + type[i] + " part: " + extnList.getLength());//No I18N
                                }
                            }
                        }
                    }
                }else{
                    logger.log(Level.INFO,"no settings defined in " + type[i] + " part");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return polSettings;
    }
 
    /**
     * @param extensionTag - extension tag in which the preferences reside which are to be parsed and added in the JSONArray
     * @param accordionViewArray - JSONArray in which the parsed preferences are to be placed
     * @param extnNamespace - namespace prefix of the extension tag (with a colon appended at the end)
     * @param extnDataName - name of the extension tag (which is parsed)
     * @param extnDataPath - path where the extension should be placed under accordion view
     * @param rb - resource bundle from which i18ned strings are to be got
     * @throws Exception
     */
    private static void parsePreferenceSettings(Element extensionTag, JSONArray accordionViewArray, String extnDataName, String extnDataPath, String extnNamespace, boolean isMachineFolder, AdventNetResourceBundle rb) throws Exception {
        // Builds two sets of helper data: one for the extension's General tab and one for the
        // Common tab that every preference item has. The i18n table is loaded once per call and
        // reused for every lookup. Each item element not marked disabled="1" produces two
        // accordion nodes under its setting path, one per tab.
        JSONObject helperData = new JSONObject();
        boolean isExtensionHandled = fillHelperDataForPreferenceParsing(helperData, extnDataName, rb);
        
        if(isExtensionHandled){
            DataObject i18nDO = getI18nDataObject();
            JSONObject helperDataForCommonTab = new JSONObject();
            fillHelperDataForPreferenceParsing(helperDataForCommonTab, COMMON_STRING, rb);
            
            String innerTagName = helperData.getString(INNER_TAG_NAME_KEY);
            // Item elements are found at any depth by qualified name, such as
            // "q1:EnvironmentVariable"; extnNamespace already ends with the colon.
            NodeList preferenceNodes = extensionTag.getElementsByTagName(extnNamespace + innerTagName);
            
            for(int tagIndex = 0, nodeLength = preferenceNodes.getLength(); tagIndex < nodeLength; tagIndex++){
                Element settingElement = (Element)preferenceNodes.item(tagIndex);
                
                if(!settingElement.getAttribute("disabled").equals("1")){ //Checking disabled attribute value
                    // The setting path depends on the item's grouping values, name and order.
                    // Items that differ in any of these get separate nodes.
                    StringBuilder settingPath = getSettingPath(extnDataPath, settingElement, helperData.getString(OUTER_TAG_NAME_KEY), innerTagName, (String[])helperData.get(GROUPING_ATTRIBUTES_KEY), extnNamespace, i18nDO, rb);
                    
                    Element propertiesTag = (Element) settingElement.getElementsByTagName(extnNamespace + "Properties").item(0);
                    // General reads attributes from the item's Properties child, while Common
                    // reads them from the item element itself. Common passes null as the inner
                    // tag, so its label and value lookups match rows without a tag name from the
                    // start.
                    fillPreferenceAccordionContent(accordionViewArray, propertiesTag, extnNamespace, extnDataName, settingPath, "General", innerTagName, i18nDO, helperData.getJSONArray(CONTENT_CLASSIFICATION_KEY), isMachineFolder, rb);
                    fillPreferenceAccordionContent(accordionViewArray, settingElement, extnNamespace, COMMON_STRING, settingPath, COMMON_STRING, null, i18nDO, helperDataForCommonTab.getJSONArray(CONTENT_CLASSIFICATION_KEY), isMachineFolder, rb);
                }
            }
        }
    }

    /**
     * @param accordionViewArray - JSONArray in which the parsed preferences are to be placed
     * @param settingElement - Element containing the parsing is to be done
     * @param extnNamespace - namespace prefix of the extension tag (with a colon appended at the end)
     * @param extnDataName - name of the extension tag (which is parsed)
     * @param settingPath - path where the setting is to be placed under accordion view
     * @param tabName - tabName of the preference
     * @param innerTagName -inner tag name of the preference (null can also be passed if Common tag is to be parsed)
     * @param isMachineFolder - boolean telling whether the parent folder is Computer Configuration or not (used for finding if userContext tag is to be shown)
     * @param contentClassification - content details based on how they are to be shown
     * @param rb - resource bundle from which i18ned strings are to be got
     * @throws Exception
     */
    private static void fillPreferenceAccordionContent(JSONArray accordionViewArray, Element settingElement, String extnNamespace, String extnDataName, StringBuilder settingPath, String tabName, String innerTagName, DataObject i18nDO, JSONArray contentClassification, boolean isMachineFolder, AdventNetResourceBundle rb) throws Exception{
        // Builds one settings entry of type preference. Its uiDetails hold one object per content
        // group that produced at least one pair. The entry is stored under settingPath + SPLITTER
        // + translated tab name with replace semantics, so the tab node keeps only this entry, and
        // a second item with the same path replaces the first one's entry.
        JSONArray uiContents = new JSONArray();
        JSONObject settingDetail = new JSONObject();
        settingDetail.put(TYPE_KEY, "preference"); //No I18N
        settingDetail.put(UI_DETAILS_KEY, uiContents);
        
        JSONArray valuesArr = null;
        JSONObject uiContent = null;
        
        for(int index = 0, size = contentClassification.length(); index < size; index++){
            valuesArr = new JSONArray();
            uiContent = new JSONObject();
            JSONObject contentTypeAndDetails = contentClassification.getJSONObject(index);
            
            //Looping through attributes to get their value
            for(String attributeName : (String[])contentTypeAndDetails.get(ATTRIBUTES_LIST_KEY)){
                // Each visible attribute becomes a pair [label, value], both translated through
                // getI18nKeysValue with the common-key retry allowed. An attribute absent from the
                // tag reads as "" and is looked up as that value.
                if(canAttributeBeDisplayed(attributeName, settingElement, extnDataName, extnNamespace, isMachineFolder)){
                    String attributeValue = settingElement.getAttribute(attributeName);
                    
                    if(attributeName.equals("desc")){ //description is shown as it is, without an i18ned attribute name
                        valuesArr.put(new String[]{attributeValue});
                    }else{
                        // FilterRunOnce is not an attribute. Its value is the count of
                        // FilterRunOnce elements under the item, for example "1" when one is
                        // present and "0" otherwise, and it is then translated like other values.
                        if(attributeName.equals("FilterRunOnce")) { attributeValue = settingElement.getElementsByTagName(extnNamespace + attributeName).getLength() + ""; } //No I18N
                        valuesArr.put(new String[]{getI18nKeysValue(i18nDO, innerTagName, attributeName, null, rb, true), getI18nKeysValue(i18nDO, innerTagName, attributeName, attributeValue, rb, true)});
                    }
                }
            }
            
            // A group with no visible attributes is left out of uiDetails altogether, so it does
            // not appear as an empty box.
            if(!valuesArr.isEmpty()){
                String type = contentTypeAndDetails.getString(TYPE_KEY);
                if(type.equals(PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE)){
                    uiContent.put("subHeading", contentTypeAndDetails.getString(SUBHEADING_KEY)); //No I18N
                }
                uiContent.put(TYPE_KEY, type);
                uiContent.put(VALUES_ARRAY_KEY, valuesArr);
                uiContents.put(uiContent);
            }
        }
        
        // Only the Common tab shows item-level targeting. It expects a Filters element under the
        // item: without one, item(0) is null, getChildNodes throws, and the exception leaves
        // through the caller's catch.
        if(tabName.equals("Common")){ //No I18N
            Node filtersTag = settingElement.getElementsByTagName(extnNamespace + FILTERS_STRING).item(0);
            
            //Item Level targeting (ilt)
            parseItemLevelTargetingForGpoSettingsReport(filtersTag.getChildNodes(), settingDetail.getJSONArray(UI_DETAILS_KEY), i18nDO, rb);
        }
        
        // The tab name is looked up as a tag with neither attribute nor value. Without a mapping,
        // the tab name itself goes to rb.getString.
        String tabNameI18n = getI18nKeysValue(i18nDO, tabName, null, null, rb, false);//No I18N
        String currentSettingPath = new StringBuilder(settingPath).append(SPLITTER).append(tabNameI18n).toString();
        
        putInAccordionViewArray(accordionViewArray, currentSettingPath, new JSONArray().put(settingDetail), SETTINGS_ARRAY_KEY, false, false);
    }

    /**
     * Turns each targeting element into a box. Its subheading is the targeting label plus the
     * translated local tag name, and its valuesArr lists raw [attribute, value] pairs that are not
     * translated. Nesting is kept in subnodes. Element names must carry a namespace prefix,
     * because split(":")[1] is taken.
     */
    private static void parseItemLevelTargetingForGpoSettingsReport(NodeList nodeList, JSONArray resultNodeJsonArray, DataObject i18nDO, AdventNetResourceBundle rb) throws Exception {
        
        for (int iter = 0; iter < nodeList.getLength(); iter++) {
            Node root = nodeList.item(iter);
            if (root.getNodeType() == Node.ELEMENT_NODE && !root.getNodeName().split(":")[1].equals("FilterRunOnce")) { //No I18N
                //FilterRunOnce is already shown among the Common options, so it is skipped here
                
                JSONArray attributesArray = new JSONArray();
                JSONArray subnodesArray = new JSONArray();

                if (root.hasAttributes()) {
                    NamedNodeMap nodeMap = root.getAttributes();
                    
                    int attributeCount = nodeMap.getLength();
                    for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++) {
                        Node attribute = nodeMap.item(attributeIndex);
                        attributesArray.put(new String[]{attribute.getNodeName(), attribute.getNodeValue()});
                    }
                }
                
                JSONObject attributesAndSubnodesJson = new JSONObject();
                
                // For example, a prefixed element whose local name is FilterComputer gets the
                // subheading <targeting label> + ": " + translation of FilterComputer. Without a
                // mapping, the local name itself goes through rb.getString.
                attributesAndSubnodesJson.put(SUBHEADING_KEY, rb.getString("admp.gpo_mgmt.preference.common.ilt_text") + COLON_SPACE_STRING + getI18nKeysValue(i18nDO, root.getNodeName().split(":")[1], null, null, rb, false)); //No I18N
                attributesAndSubnodesJson.put(TYPE_KEY, PREFERENCE_WITH_BOX_TABLE_HEADING_AND_SUBHEADING_TYPE); //No I18N
                attributesAndSubnodesJson.put(VALUES_ARRAY_KEY, attributesArray);
                attributesAndSubnodesJson.put("subnodes", subnodesArray);
                resultNodeJsonArray.put(attributesAndSubnodesJson);
                
                // hasChildNodes is also true for whitespace-only text. Such an element switches to
                // the recursive type and ends up with an empty subnodes array.
                if (root.hasChildNodes()) {
                    attributesAndSubnodesJson.put(TYPE_KEY, PREFERENCE_WITH_RECURSIVE_BOX_TABLE_HEADING_AND_SUBHEADING_TYPE); //No I18N
                    parseItemLevelTargetingForGpoSettingsReport(root.getChildNodes(), subnodesArray, i18nDO, rb);
                }
            }
        }
    }

    /**
     * @param attributeName - name of the attribute
     * @param xmlTag - tag that is to be checked for the attribute
     * @param extnDataName - name of the extension to which the xmlTag belongs to (this might be Common if the attribute that is being checked belongs to Common tag)
     * @param extnNamespace - namespace of the Properties tag of the xmlTag (this value will not exist for "Common" extnDataName)
     * @param isMachineFolder - boolean telling whether the parent folder is Computer Configuration or not (used for finding if userContext tag is to be shown)
     * @return boolean telling whether the attribute of the tag can be displayed in accordion view or not
     * @throws Exception
     */
    private static boolean canAttributeBeDisplayed(String attributeName, Element xmlTag, String extnDataName, String extnNamespace, boolean isMachineFolder) throws Exception {
        // Starts from visible and lists, per extension, the conditions that hide an attribute.
        // Extensions without a case, and attributes a case does not name, stay visible. Example:
        // an Environment Variables item with action D and partial 0 hides value, and partial is
        // shown only for the variable named PATH.
        boolean canDisplayAttribute = true;
        
        String action = xmlTag.getAttribute("action"); //No I18N
        switch(extnDataName){
        case ENVIRONMENT_VARIABLES_EXTENSION_DATA_NAME:
            if(attributeName.equals("value") && action.equals("D") && xmlTag.getAttribute("partial").equals("0")){ //No I18N
                canDisplayAttribute = false;
            }else if(attributeName.equals("partial") && !xmlTag.getAttribute("name").equals("PATH")){ //No I18N
                canDisplayAttribute = false;
            }
            break;
        case FOLDERS_EXTENSION_DATA_NAME:
            // Folders hide any attribute the Properties tag lacks, so unset delete flags do not
            // appear. They also hide readOnly, hidden and archive when the action is D.
            if(!xmlTag.hasAttribute(attributeName)){
                canDisplayAttribute = false;
            }else if((attributeName.equals("readOnly") || attributeName.equals("hidden") || attributeName.equals("archive")) && action.equals("D")){ //No I18N
                canDisplayAttribute = false;
            }
            break;
        case FILES_EXTENSION_DATA_NAME:
            if(attributeName.equals("fromPath") && action.equals("D")){ //No I18N
                canDisplayAttribute = false;
            }else if(attributeName.equals("suppress") && action.equals("C")){ //No I18N
                canDisplayAttribute = false;
            }
            break;
        case INI_FILES_EXTENSION_DATA_NAME:
            // For Ini Files only action D hides anything: an empty section or property, and value
            // in every case.
            if(action.equals("D")){
                if((attributeName.equals("section") || attributeName.equals("property")) && xmlTag.getAttribute(attributeName).equals("")){ //No I18N
                    canDisplayAttribute = false;
                }else if(attributeName.equals("value")){ //No I18N
                    canDisplayAttribute = false;
                }
            }
            break;
        case COMMON_STRING:
            // Common rules: userContext is hidden under Computer Configuration, removePolicy when
            // the item's Properties action is D, FilterRunOnce when removePolicy is 1, and desc
            // when the item has no desc attribute. The removePolicy rule expects a Properties
            // child under the item.
            if(attributeName.equals("userContext") && isMachineFolder){ //No I18N
                canDisplayAttribute = false;
            }else if(attributeName.equals("removePolicy") && ((Element)xmlTag.getElementsByTagName(extnNamespace + "Properties").item(0)).getAttribute("action").equals("D")){ //No I18N
                canDisplayAttribute = false;
            }else if(attributeName.equals("FilterRunOnce") && xmlTag.getAttribute("removePolicy").equals("1")){ //No I18N
                canDisplayAttribute = false;
            }else if(attributeName.equals("desc") && !xmlTag.hasAttribute(attributeName)) { //No I18N
                canDisplayAttribute = false;
            }
            break;
        }
        
        return canDisplayAttribute;
    }

    /**
     * @param helperData - JSONObject in which the helper data is to be filled in
     * @param extnDataName - name of the extension for which the helper data is to be filled in (may also be Common value)
     * @param rb - resource bundle from which i18ned strings are to be got from
     * @return - boolean telling whether the extension can be handled by this method or not
     * @throws Exception
     */
    private static boolean fillHelperDataForPreferenceParsing(JSONObject helperData, String extnDataName, AdventNetResourceBundle rb) throws Exception {
        // Returns true for the four preference extensions and for Common, and false otherwise, in
        // which case helperData stays empty. Every extension except Common starts with a box-less
        // group showing only action. For Ini Files that first object is not replaced, so its
        // attribute list is overwritten later. The Ini classification thus holds a single box-less
        // group with action, path, section, property and value.
        boolean isExtensionHandled = false;
        JSONArray contentClassification = new JSONArray();
        JSONObject contentTypeAndDetails = new JSONObject();
        
        if(!extnDataName.equals("Common")){
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITHOUT_BOX_TYPE);
            
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"action"}); //No I18N
            contentClassification.put(contentTypeAndDetails);
            
            if(!extnDataName.equals("Ini Files")){
                contentTypeAndDetails = new JSONObject();
            }
        }
        
        switch(extnDataName){
        case ENVIRONMENT_VARIABLES_EXTENSION_DATA_NAME:
            isExtensionHandled = true;
            helperData.put(OUTER_TAG_NAME_KEY, "EnvironmentVariables"); //No I18N
            helperData.put(INNER_TAG_NAME_KEY, "EnvironmentVariable"); //No I18N
            // Grouping attributes form the bracketed part of the setting path, for example
            // "Environment Variable (Name: TEMP)" when the translations equal the tag and
            // attribute names.
            helperData.put(GROUPING_ATTRIBUTES_KEY, new String[]{"name"}); //No I18N
            
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE);
            contentTypeAndDetails.put(SUBHEADING_KEY, rb.getString("admp.deleg.hdt_deleg.cre_role.text_properties")); //No I18N
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"user", "name", "value", "partial"}); //No I18N
            contentClassification.put(contentTypeAndDetails);
            helperData.put(CONTENT_CLASSIFICATION_KEY, contentClassification);
            break;
        case FOLDERS_EXTENSION_DATA_NAME:
            isExtensionHandled = true;
            helperData.put(OUTER_TAG_NAME_KEY, "Folders"); //No I18N
            helperData.put(INNER_TAG_NAME_KEY, "Folder"); //No I18N
            helperData.put(GROUPING_ATTRIBUTES_KEY, new String[]{"path"}); //No I18N
            
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE);
            contentTypeAndDetails.put(SUBHEADING_KEY, rb.getString("admp.deleg.hdt_deleg.hdt_reports.attributes")); //No I18N
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"path", "readOnly", "hidden", "archive"}); //No I18N
            contentClassification.put(contentTypeAndDetails);

            contentTypeAndDetails = new JSONObject();
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITHOUT_BOX_TYPE);
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"deleteFolder", "deleteSubFolders", "deleteFiles", "deleteReadOnly", "deleteIgnoreErrors"}); //No I18N
            contentClassification.put(contentTypeAndDetails);
            helperData.put(CONTENT_CLASSIFICATION_KEY, contentClassification);
            break;
        case FILES_EXTENSION_DATA_NAME:
            isExtensionHandled = true;
            helperData.put(OUTER_TAG_NAME_KEY, "FilesSettings"); //No I18N
            helperData.put(INNER_TAG_NAME_KEY, "File"); //No I18N
            helperData.put(GROUPING_ATTRIBUTES_KEY, new String[]{"targetPath"}); //No I18N
            
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE);
            contentTypeAndDetails.put(SUBHEADING_KEY, rb.getString("admp.deleg.hdt_deleg.cre_role.text_properties")); //No I18N
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"fromPath", "targetPath", "suppress"}); //No I18N
            contentClassification.put(contentTypeAndDetails);

            contentTypeAndDetails = new JSONObject();
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE);
            contentTypeAndDetails.put(SUBHEADING_KEY, rb.getString("admp.deleg.hdt_deleg.hdt_reports.attributes")); //No I18N
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"readOnly", "hidden", "archive"}); //No I18N
            contentClassification.put(contentTypeAndDetails);
            helperData.put(CONTENT_CLASSIFICATION_KEY, contentClassification);
            break;
        case INI_FILES_EXTENSION_DATA_NAME:
            isExtensionHandled = true;
            helperData.put(OUTER_TAG_NAME_KEY, "IniFiles");
            helperData.put(INNER_TAG_NAME_KEY, "Ini");
            helperData.put(GROUPING_ATTRIBUTES_KEY, new String[]{"path", "section", "property"});
            
            // Only the attribute list changes here. The object is the box-less action group that
            // is already in contentClassification, so no further group is added.
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"action", "path", "section", "property", "value"});
            helperData.put(CONTENT_CLASSIFICATION_KEY, contentClassification);
            break;
        case "Common":
            isExtensionHandled = true;
            // Common has no action group. It has an Options box, then a Description box, and desc
            // pairs carry only the value, without a translated label.
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE);
            contentTypeAndDetails.put(SUBHEADING_KEY, rb.getString("jsp.home_body.options"));
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"bypassErrors", "userContext", "removePolicy", "FilterRunOnce"});
            contentClassification.put(contentTypeAndDetails);

            contentTypeAndDetails = new JSONObject();
            contentTypeAndDetails.put(TYPE_KEY, PREFERENCE_WITH_BOX_AND_SUBHEADING_TYPE);
            contentTypeAndDetails.put(SUBHEADING_KEY, rb.getString("admp.gpo_mgmt.security.i18n.description"));
            contentTypeAndDetails.put(ATTRIBUTES_LIST_KEY, new String[]{"desc"});
            contentClassification.put(contentTypeAndDetails);
            helperData.put(CONTENT_CLASSIFICATION_KEY, contentClassification);
            break;
        default:
            break;
        }
        
        return isExtensionHandled;
    }

    /**
     * @param extnDataPath - extension's setting path
     * @param settingElement - element containing the data about the setting for which the settingPath is to be constructed
     * @param outerTagName - outer tag name of the setting
     * @param innerTagName - inner tag name of the setting
     * @param groupingAttributes - attributes in the inner tag by which the setting is grouped
     * @param extnNamespace - namespace prefix of the extension tag (with a colon appended at the end)
     * @param i18nDO - i18n data object
     * @param rb - resource bundle from which i18ned strings are to be got from
     * @return - settingPath constructed using the i18ned outerTagName, innerTagName and group by attribute keys and values with the extension path passed as a parameter
     * @throws Exception
     */
    private static StringBuilder getSettingPath(String extnDataPath, Element settingElement, String outerTagName, String innerTagName, String[] groupingAttributes, String extnNamespace, DataObject i18nDO, AdventNetResourceBundle rb) throws Exception {
        // Joins extnDataPath, the translated outer tag, "translated inner tag (label: value, ...)"
        // and "name (order label: order)" with SPLITTER. For Ini Files with path P, section S,
        // property K, name N and order 2, and translations equal to the names, the tail reads
        // IniFiles + SPLITTER + "Ini (path: P, section: S, property: K)" + SPLITTER + "N (Order:
        // 2)".
        StringBuilder settingPath = new StringBuilder(extnDataPath);
        String i18nValue = getI18nKeysValue(i18nDO, outerTagName, null, null, rb, false);
        settingPath.append(SPLITTER).append(i18nValue);
        
        i18nValue = getI18nKeysValue(i18nDO, innerTagName, null, null, rb, false);
        settingPath.append(SPLITTER).append(i18nValue).append(" (");
        
        // Grouping values are read from the Properties child, while the heading name and
        // GPOSettingOrder come from the item element. A missing GPOSettingOrder makes item(0) null
        // and the cast call throws.
        Element propertiesTag = (Element) settingElement.getElementsByTagName(extnNamespace + "Properties").item(0);
        for(int index = 0; index < groupingAttributes.length; index++){
            if(index != 0){
                settingPath.append(COMMA_SPACE_STRING);
            }
            
            String groupingAttributeName = groupingAttributes[index];
            i18nValue = getI18nKeysValue(i18nDO, innerTagName, groupingAttributeName, null, rb, false);
            settingPath.append(i18nValue).append(COLON_SPACE_STRING);
            
            String groupingAttributeValue = propertiesTag.getAttribute(groupingAttributeName);
            i18nValue = getI18nKeysValue(i18nDO, innerTagName, groupingAttributeName, groupingAttributeValue, rb, false);
            settingPath.append(i18nValue);
        }
        
        settingPath.append(")").append(SPLITTER); //No I18N
        
        // An item without a name attribute gets "", so its heading starts directly with the order
        // part.
        String preferenceHeading = settingElement.getAttribute("name");
        String order = ((Element)settingElement.getElementsByTagName(extnNamespace + "GPOSettingOrder").item(0)).getTextContent();
        settingPath.append(preferenceHeading).append(" (").append(rb.getString("admp.mgmt.gpoedit.preference.order")).append(COLON_SPACE_STRING).append(order).append(")"); //No I18N
        
        return settingPath;
    }

    /**
     * @param i18nDO - i18n data object
     * @param tagName - name of the tag for which the i18ned key is to be got
     * @param attributeName - name of the attribute name
     * @param value - value of the attribute
     * @param rb - resource bundle from which i18ned strings are to be got
     * @param checkForCommonKeys - boolean telling whether keys that are common to all tags should be retrieved, if the key for the particular tagName is not found
     * @return - i18ed value based on the i18n mappings found in GPOI18nKeys table (If the corresponding i18n mapping is not defined then the best suitable value passed among tagName, attributeName and value is returned
     * @throws Exception
     */
    private static String getI18nKeysValue(DataObject i18nDO, String tagName, String attributeName, String value, AdventNetResourceBundle rb, boolean checkForCommonKeys) throws Exception {
        // Looks the key up in the preloaded DataObject by tag, attribute and value together. If
        // nothing matches and common keys are allowed, it retries with a null tag. Without a
        // mapping, the most specific input becomes the key: value, else attribute name, else tag
        // name. For example, tag Folder, attribute hidden and value 1 with no row give "1". The
        // result always goes through rb.getString.
        Criteria attributeCriteria = new Criteria(Column.getColumn("GPOI18nKeysMapping", "ATTRIBUTE_NAME"), attributeName, 0); //No I18N
        attributeCriteria = attributeCriteria.and(new Criteria(Column.getColumn("GPOI18nKeysMapping", "VALUE"), value, 0)); //No I18N
        
        Criteria tagCriteria = new Criteria(Column.getColumn("GPOI18nKeysMapping", "TAG_NAME"), tagName, 0); //No I18N
        String i18nKey = (String)i18nDO.getValue("GPOI18nKeys", "I18N_KEY", tagCriteria.and(attributeCriteria)); //No I18N
        
        if(i18nKey == null && checkForCommonKeys && tagName != null){ //this check won't take place for tagNames which are null as it is tag condition which is being checked for and not attribute criteria for common keys //No I18N
            tagCriteria = new Criteria(Column.getColumn("GPOI18nKeysMapping", "TAG_NAME"), null, 0); //to check for common keys irrespective of the tag name (in order to get common i18n keys) //No I18N
            i18nKey = (String)i18nDO.getValue("GPOI18nKeys", "I18N_KEY", tagCriteria.and(attributeCriteria)); //No I18N
        }
        
        // The fallback ignores whether a later argument is null only in order; with all three null
        // the key itself is null and rb.getString receives null.
        i18nKey = i18nKey !=null ? i18nKey : (value != null ? value : (attributeName != null ? attributeName : tagName));
        return rb.getString(i18nKey);
    }

    /**
     * @return DataObject for the following query:
     * select * from GPOI18nKeysMapping join GPOI18nKeys on ( GPOI18nKeys.KEY_ID = GPOI18nKeysMapping.I18N_KEY_ID_FOR_GPO_SETTINGS_REPORT );
     * @throws Exception
     */
    private static DataObject getI18nDataObject() throws Exception {
        // Loads every mapping row together with its joined key row in one query. getI18nKeysValue
        // then filters this object in memory, so one query serves all lookups made during a
        // preference extension.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOI18nKeysMapping")); //No I18N
        sq.addSelectColumn(Column.getColumn("GPOI18nKeysMapping", "*")); //No I18N
        sq.addSelectColumn(Column.getColumn("GPOI18nKeys", "*")); //No I18N
        sq.addJoin(new Join("GPOI18nKeysMapping","GPOI18nKeys", new String[]{"I18N_KEY_ID_FOR_GPO_SETTINGS_REPORT"},new String[]{"KEY_ID"},2));
        
        return CommonUtil.getPersistence().get(sq);
    }

    /**
     * Returns an object with categoryNames plus one node per category heading. It loads the
     * GPOSetting name table once, builds the display path and lets parseSecuritySettings fill
     * everything. Then it sorts the user rights category by setting name. Exceptions are printed
     * and the object built so far is returned.
     */
    private static JSONObject getSecuritySettings(Element extension,String domainName,AdventNetResourceBundle rb,String extnNamespace,boolean rsop, HashMap gpoIdVsName){
        JSONObject securitySettings=null;
        JSONArray categoryNames=null;

            try {
                securitySettings = new JSONObject();
                categoryNames=new JSONArray();
                securitySettings.put("categoryNames",categoryNames);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSetting")); //No I18N
                sq.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_ID")); //No I18N
                sq.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_I18N_KEY")); //No I18N
                sq.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_KEY_IN_FILE")); //No I18N
                sq.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_HEADER_IN_FILE")); //No I18N

                DataObject dataObject = CommonUtil.getPersistence().get(sq);

                String computer= rb.getString("admp.mgmt.gpo_mgmt.folder_name_comp_config");
                String policies = rb.getString("admp.mgmt.gpo_mgmt.folder_name_policies");
                String windowsSettings= rb.getString("admp.gpo_mgmt.win_folder_name_windows_settings");
                String securitySettingsStr = rb.getString("admp.gpo_mgmt.win_folder_name_security_settings");

                // The parts are joined by " / ", for example "Computer Configuration / Policies /
                // Windows Settings / Security Settings" with English strings. It is stored as the
                // path of each category node.
                String path = computer+" / "+policies+" / "+windowsSettings+" / "+securitySettingsStr;
                parseSecuritySettings(extnNamespace,path,extension,domainName,securitySettings,categoryNames,dataObject,rb,rsop,gpoIdVsName);

                    // The literal key matches only when the translated local policies and user
                    // rights names produce exactly this text. Sorting converts the settings to
                    // maps, orders them by name and writes back a new array; a null name makes the
                    // comparator throw into the catch.
                    if(securitySettings.has("Local Policies/User Rights Assignment")){
                        JSONArray URASettingsArray = securitySettings.getJSONObject("Local Policies/User Rights Assignment").getJSONArray(SETTINGS_ARRAY_KEY);
                        List<HashMap> settingsToBeSorted = new ArrayList(URASettingsArray.toList());
                        settingsToBeSorted.sort(Comparator.comparing(obj -> (String) obj.get("name")));
                        securitySettings.getJSONObject("Local Policies/User Rights Assignment").put(SETTINGS_ARRAY_KEY,FcJSONUtility.listToJSONArray(settingsToBeSorted));
                    }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return securitySettings;

    }

    private static void parseSecuritySettings(String prefix,String folPath,Element extension,String domainName,JSONObject securitySettings,JSONArray categoryNames,DataObject dataObject,AdventNetResourceBundle rb, boolean rsop, HashMap gpoIdVsName) throws Exception {
        // For each supported folder, every element named prefix + folder, found at any depth,
        // becomes one setting row passed to insertData. SecurityOptions go through
        // getSecurityOptions instead. Category headings are collected in a TreeSet, so
        // categoryNames ends in natural string order rather than document order.
        String supportedFolders[]={"Account","Audit","UserRightsAssignment","SecurityOptions","EventLog","RestrictedGroups","SystemServices","File","Registry"};

        JSONObject parentFolVsI18N = new JSONObject();
        parentFolVsI18N.put("Account",rb.getString("admp.gpo_mgmt.win_folder_name_account_policies"));
        parentFolVsI18N.put("Audit",rb.getString("admp.gpo_mgmt.win_folder_name_audit_policy"));
        parentFolVsI18N.put("UserRightsAssignment",rb.getString("admp.gpo_mgmt.win_folder_name_user_rights_assignment"));
        parentFolVsI18N.put("SecurityOptions",rb.getString("admp.gpo_mgmt.win_folder_name_security_options"));
        parentFolVsI18N.put("EventLog",rb.getString("admp.gpo_mgmt.win_folder_name_event_log"));
        parentFolVsI18N.put("RestrictedGroups",rb.getString("admp.gpo_mgmt.win_folder_name_restricted_groups"));
        parentFolVsI18N.put("SystemServices",rb.getString("admp.gpo_mgmt.win_folder_name_system_services"));
        parentFolVsI18N.put("Registry",rb.getString("admp.gpo_mgmt.win_folder_name_registry"));
        parentFolVsI18N.put("File",rb.getString("admp.gpo_mgmt.win_folder_name_file_system"));

        // A TreeSet of strings orders case-sensitively and keeps each heading once, however many
        // settings share it.
        Set categories = new TreeSet<>();

        for(int index=0;index<supportedFolders.length;index++){
            String folder = supportedFolders[index];
            NodeList settings = extension.getElementsByTagName(prefix + folder);
            int count = settings.getLength();

                    if(count>0){
                String path = folPath;
                String categoryName=parentFolVsI18N.getString(folder);
                DataObject serviceDO=null;
                String header=null;

                // These three folders belong under a Local Policies heading, which gives category
                // names such as "Local Policies/Audit Policy".
                if(folder.equals("Audit") || folder.equals("UserRightsAssignment") || folder.equals("SecurityOptions")){
                    categoryName = rb.getString("admp.gpo_mgmt.win_folder_name_local_policies")+"/"+categoryName;
                }

                if(folder.equals("SecurityOptions")){
                    // getSecurityOptions looks up the same elements again and returns true when
                    // any exist, which always holds here because count is above zero.
                    if(getSecurityOptions(extension,folPath,folder,prefix,domainName,securitySettings,dataObject,rb,rsop,gpoIdVsName)){
                                categories.add(categoryName);
                    }
                    continue;
                }
                // For services, the domain's service table may be refreshed first; a failure to
                // get server details is only logged. The mapping rows for the domain are then
                // loaded once per folder so that service names can be replaced by display names.
                if(folder.equals("SystemServices")){
                    Properties serverDetails = com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil.getServerDetailsFromDomain(domainName,rb);
                    if(serverDetails.getProperty("status") != null && serverDetails.getProperty("status").equalsIgnoreCase("error")){
                        logger.log(Level.INFO,"Error in getting serverDetails :: "+serverDetails.getProperty("msg"));
                    }else{
                        com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil.checkAndPopulateServiceTable(serverDetails,domainName,rb);
                    }
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainNameServiceMapping")); //No I18N
                    sq.addSelectColumn(Column.getColumn("DomainNameServiceMapping", "*")); //No I18N
                    sq.setCriteria(new Criteria(Column.getColumn("DomainNameServiceMapping", "DOMAIN_NAME"), domainName, 0)); //No I18N

                    serviceDO = CommonUtil.getPersistence().get(sq);
                    header=rb.getString("admp.gpo_mgmt.security.i18n.service_name");
                }else if(folder.equals("File") || folder.equals("Registry")){
                    header=rb.getString("admp.gpo_mgmt.security.i18n.object_name");
                }
                // The per-setting variables below are reset for every element, while categoryName
                // and header are shared by all elements of the folder.
                for(int i=0;i<count;i++){
                    Element policySetting = (Element)settings.item(i);
                    Node node = policySetting.getFirstChild();
                    String settingName=null;
                    String gpoName=null;
                    String settingValue="";
                    Criteria criteria = null;
                    String memberOf="";
                    JSONObject securityDescriptor = new JSONObject();

                    // Child tags are matched by suffix, and the first branch that fits wins, so
                    // order matters: GroupName is tested before Name. The special meanings for
                    // AuditLogRetentionPeriod require the Name element to come before
                    // SettingNumber among the children.
                    while(node!=null){
                        if(node.getNodeType()==Node.ELEMENT_NODE){
                            Element element = (Element)node;
                            String settingProp = element.getTagName();

                            if(settingProp.endsWith("GroupName")){
                                if(element.getElementsByTagName("Name").getLength()>0){
                                    settingName = element.getElementsByTagName("Name").item(0).getTextContent();
                                }else{
                                    settingName = element.getElementsByTagName("SID").item(0).getTextContent();
                                }
                            }else if(settingProp.endsWith("Name") || settingProp.endsWith("Path")){
                                settingName = element.getTextContent();
                            }else if(rsop && settingProp.endsWith("GPO")){
                                gpoName = element.getElementsByTagName("Identifier").item(0).getTextContent();
                                if(gpoIdVsName != null && gpoIdVsName.containsKey(gpoName)){
                                    gpoName = (String) gpoIdVsName.get(gpoName);
                                }
                            }else if(settingProp.endsWith("SettingNumber")){
                                settingValue = element.getTextContent();
                                if(settingValue.equalsIgnoreCase("4294967295")){//converting UINT_MAX as zero
                                    settingValue = "0";
                                }
                                // A retention period of 0, 1 or 2 becomes one of three labels; any
                                // other number stays as digits, and non-numeric text makes
                                // parseInt throw.
                                if(settingName != null && settingName.equals("AuditLogRetentionPeriod")){
                                    switch(Integer.parseInt(settingValue)){
                                        case 0:settingValue=rb.getString("admp.gpo_mgmt.security.i18n.overwrite_as_needed"); break;
                                        case 1:settingValue=rb.getString("admp.gpo_mgmt.security.i18n.overwrite_by_days");break;
                                        case 2:settingValue=rb.getString("admp.gpo_mgmt.security.i18n.donot_overwrite");break;
                                        default: break;
                                    }
                                }
                            }else if(settingProp.endsWith("SettingBoolean")){
                                settingValue=Boolean.parseBoolean(element.getTextContent()) ? rb.getString("admp.mgmt.gpo_state_enabled") : rb.getString("admp.mgmt.gpo_state_disabled");
                            }else if(settingProp.endsWith("Type")){
                                String type=element.getTextContent();
                                // categoryName is rebuilt from the folder name alone plus a
                                // sub-policy heading, for example "Account Policies/Password
                                // Policy". Because the variable is shared, a later element without
                                // a Type tag keeps the last such heading.
                                categoryName=parentFolVsI18N.getString(folder);
                                if(type.equals("Password")){
                                    categoryName=categoryName+"/"+rb.getString("admp.gpo_mgmt.win_folder_name_password_policy");
                                }else if(type.equals("Account Lockout")){
                                    categoryName=categoryName+"/"+rb.getString("admp.gpo_mgmt.win_folder_name_account_lockout_policy");
                                }else if(type.equals("Kerberos")){
                                    categoryName=categoryName+"/"+rb.getString("admp.gpo_mgmt.win_folder_name_kerberos_policy");
                                }
                            }else if(settingProp.endsWith("Log")){
                                String logType=element.getTextContent();
                                logType="*"+logType+"*";
                                // The log name wrapped in asterisks becomes a pattern on
                                // SETTING_HEADER_IN_FILE. insertData adds it to the GPOSetting
                                // lookup, which narrows the match when the same setting key exists
                                // under several logs.
                                criteria=new Criteria(Column.getColumn("GPOSetting", "SETTING_HEADER_IN_FILE"), logType, 2);
                            }else if(settingProp.endsWith("Member")){
                                // Members and member-of entries become ", "-joined names. An entry
                                // without Name contributes its SID instead.
                                if(!settingValue.isEmpty()){
                                    settingValue+=", ";
                                }
                                if(element.getElementsByTagName("Name").getLength()>0){
                                    settingValue+=element.getElementsByTagName("Name").item(0).getTextContent();
                                }else{
                                    settingValue+=element.getElementsByTagName("SID").item(0).getTextContent();
                                }
                            }else if(settingProp.endsWith("Memberof")){
                                if(!memberOf.isEmpty()){
                                    memberOf+=", ";
                                }
                                if(element.getElementsByTagName("Name").getLength()>0){
                                    memberOf+=element.getElementsByTagName("Name").item(0).getTextContent();
                                }else{
                                    memberOf+=element.getElementsByTagName("SID").item(0).getTextContent();
                                }
                            }else if(settingProp.endsWith("SuccessAttempts")){
                                // Success is put in front and Failure at the end, so both true
                                // give "Success,Failure" regardless of tag order. Neither true
                                // leaves "", which Audit rows replace with the no-auditing label
                                // below.
                                String success = rb.getString("admp.gpo_mgmt.security.i18n.success");
                                if(Boolean.parseBoolean(element.getTextContent())){
                                    settingValue=settingValue.isEmpty()?success:success+","+settingValue;
                                }
                            }else if(settingProp.endsWith("FailureAttempts")){
                                String failure = rb.getString("admp.gpo_mgmt.security.i18n.failure");
                                if(Boolean.parseBoolean(element.getTextContent())){
                                    settingValue=settingValue.isEmpty()?failure:settingValue+","+failure;
                                }
                            }else if(settingProp.endsWith("StartupMode") || settingProp.endsWith("Mode")){
                                settingValue=element.getTextContent();
                            }
                            else if (settingProp.endsWith("SecurityDescriptor")) {
                                // The ACLs are read only when the Present flags are true.
                                // Otherwise empty arrays are stored and the inheritance flags are
                                // not set, so fillUIDetails reads them as false.
                                JSONArray permissionAcl = new JSONArray();
                                JSONArray auditAcl = new JSONArray();

                                if (Boolean.parseBoolean(element.getElementsByTagName("PermissionsPresent").item(0).getTextContent())) {
                                    permissionAcl = getSecurityDescriptor(element, false);
                                    Element permissionElement = (Element) element.getElementsByTagName("Permissions").item(0);
                                    boolean permissionInheritanceType = Boolean.parseBoolean(permissionElement.getElementsByTagName("InheritsFromParent").item(0).getTextContent());
                                    securityDescriptor.put("permissionInheritanceType", permissionInheritanceType);
                                }
                                securityDescriptor.put("permissionAcl", permissionAcl);

                                if (Boolean.parseBoolean(element.getElementsByTagName("AuditingPresent").item(0).getTextContent())) {
                                    auditAcl = getSecurityDescriptor(element, true);
                                    Element auditingElement = (Element) element.getElementsByTagName("Auditing").item(0);
                                    boolean auditInheritanceType = Boolean.parseBoolean(auditingElement.getElementsByTagName("InheritsFromParent").item(0).getTextContent());
                                    securityDescriptor.put("auditInheritanceType", auditInheritanceType);
                                }
                                securityDescriptor.put("auditAcl", auditAcl);
                            } else{
                                logger.log(Level.FINE,"New tag :: "+settingProp+" found in folder :: "+folder+" for settingName :: "+settingName);
                            }
                        }
                        node=node.getNextSibling();
                    }
                    // Audit rows always show something: an empty value becomes the translated
                    // no-auditing label.
                    if(folder.equals("Audit") && settingValue.isEmpty()){
                        settingValue=rb.getString("admp.gpo_mgmt.security.i18n.no_auditing");
                    }
                    JSONObject settingDetails = new JSONObject();
                    // The restricted-group value becomes two lines, for example "Members:a, b" and
                    // "Member of:c" with English labels. The header becomes the group-name label.
                    if(folder.equals("RestrictedGroups")){
                        settingValue=rb.getString("admp.gpo_mgmt.security.i18n.members")+":"+settingValue;
                        settingValue +="\n"+rb.getString("admp.gpo_mgmt.security.i18n.memberOf")+":"+memberOf;
                        header=rb.getString("admp.gpo_mgmt.security.i18n.group_name");
                    }
                    if(folder.equals("SystemServices")){
                        // A service missing from the mapping keeps its raw name, and the miss is
                        // logged.
                        Row r = serviceDO.getRow("DomainNameServiceMapping", new Criteria(Column.getColumn("DomainNameServiceMapping", "SERVICE_NAME"), settingName, 0));
                        if(r!=null){
                            settingName = (String)r.get("SERVICE_DISPLAY_NAME");
                        }else{
                            logger.log(Level.INFO,"System Service :: "+settingName+" not available in DB");
                        }
                    }
                    // JSONObject.put with a null value removes the key, so a null header or
                    // gpoName is simply absent. insertData then falls back to the action-settings
                    // label and to "".
                    settingDetails.put("header",header);
                    settingDetails.put("categoryName",categoryName);
                    settingDetails.put("folPath",path);
                    settingDetails.put("settingValue",settingValue);
                    settingDetails.put("settingName",settingName);
                    settingDetails.put("folder",folder);
                    settingDetails.put("gpoName",gpoName);
                    settingDetails.put("securityDescriptor",securityDescriptor);

                    // For these folders the name is already display text, so insertData skips the
                    // GPOSetting name lookup.
                    if(folder.equals("RestrictedGroups")||folder.equals("SystemServices")||folder.equals("Registry")||folder.equals("File")){
                        settingDetails.put("getSettingNameFromDB",false);
                    }
                    insertData(settingDetails,securitySettings,criteria,dataObject,rb,rsop);

                    categories.add(categoryName);
                }
            } //if count>0
        }//for loop
        Iterator itr = categories.iterator();
        while(itr.hasNext()){
            categoryNames.put(itr.next());
        }
    }

    /**
     * Finds or creates the category node for the row, then appends one setting {name, value,
     * gpoName, optional uiDetails}. The node's path, header and tableType (type4 for restricted
     * groups, type3 otherwise) come from the row that creates it. When the lookup is on, a
     * matching GPOSetting row replaces the raw key with its translation; a miss is logged and the
     * key shown. settingName must be present, since getString fails on a missing key.
     */
    private static void insertData(JSONObject settingDetails,JSONObject categoryDetails,Criteria criteria,DataObject dataObject,AdventNetResourceBundle rb, boolean rsop) throws Exception {
        JSONArray settings = null;
        String categoryName=settingDetails.getString("categoryName");
        String folPath = settingDetails.getString("folPath");
        String settingName = settingDetails.getString("settingName");
        String gpoName = settingDetails.optString("gpoName","");
        String settingValue = settingDetails.getString("settingValue");
        String header = settingDetails.optString("header",rb.getString("admp.deleg.hdt_deleg.hdd_reports.action_settings"));
        boolean getSettingNameFromDB = settingDetails.optBoolean("getSettingNameFromDB",true);

        if(categoryDetails.has(categoryName)){
            JSONObject folderDetails = categoryDetails.getJSONObject(categoryName);
            settings=folderDetails.getJSONArray("settingsArr");
        }else{
            JSONObject folderDetails = new JSONObject();
            settings=new JSONArray();
            folderDetails.put(SETTINGS_ARRAY_KEY,settings);
            folderDetails.put("subnodes",new JSONArray());
            folderDetails.put(HEADING_KEY,categoryName);
            folderDetails.put("panelTypeClass","panel-type-21");
            if(settingDetails.getString("folder").equalsIgnoreCase("RestrictedGroups")){
                folderDetails.put("tableType","type4");
            }else{
                folderDetails.put("tableType","type3");
            }
            folderDetails.put("path",folPath);
            folderDetails.put("header",header);
            categoryDetails.put(categoryName,folderDetails);
        }

        if(getSettingNameFromDB){
            Criteria crit = new Criteria(Column.getColumn("GPOSetting", "SETTING_KEY_IN_FILE"), settingName, 0);
            if(criteria!=null){ crit=crit.and(criteria); }
            Row r = dataObject.getRow("GPOSetting",crit);
            if(r!=null){
                settingName = rb.getString((String)r.get("SETTING_I18N_KEY"));
            }else{
                logger.log(Level.INFO,"Setting :: "+settingName+" under path :: "+categoryName+" not found in DB");
            }
        }

        JSONObject settingJSON = new JSONObject();
        settingJSON.put("name",settingName);
        settingJSON.put("value",settingValue);
        settingJSON.put("gpoName",gpoName);

        JSONObject securityDescriptor = settingDetails.optJSONObject("securityDescriptor");
        // Permission details are built for every row that carries a descriptor. Audit details
        // follow only for File and SystemServices rows whose value is not "prevent". uiDetails is
        // set only when the combined list is non-empty.
        if (securityDescriptor != null) {
            //Insert permission row
            ArrayList permissionUiDetailsArray = fillUIDetails(settingDetails, securityDescriptor, false, rb);
            //Insert audit row - Files and SystemServices
            if (!settingValue.equalsIgnoreCase("prevent") && (settingDetails.optString("folder").equalsIgnoreCase("File") || settingDetails.optString("folder").equalsIgnoreCase("SystemServices"))) {
                ArrayList auditUiDetailsArray = fillUIDetails(settingDetails, securityDescriptor, true, rb);
                permissionUiDetailsArray.addAll(auditUiDetailsArray);
            }
            if (permissionUiDetailsArray.size() > 0){
                settingJSON.put("uiDetails",new JSONArray(permissionUiDetailsArray));
            }
        }
        settings.put(settingJSON);
    }

    /**
     * Returns an empty list when the descriptor has no keys. Otherwise it returns one entry: a
     * text entry for "prevent", an ACL table when the list has entries, or a status text when the
     * list is empty. The inheritance map is filled only for File rows, so Registry status entries
     * get the key with an empty map.
     */
    private static ArrayList fillUIDetails(JSONObject settingDetails,JSONObject securityDescriptor,boolean isAudit,AdventNetResourceBundle rb ){
                ArrayList uiDetailsArray = new ArrayList();
                JSONArray permissionAcl = null;
                boolean inheritType = false;
                String inheritTypeValue = null;
                String inheritTypeKey = rb.getString("admp.gpo_reports.security.acl.permission.inherit.status");
                String heading = null;
                String settingValue = settingDetails.getString("settingValue");
                String statusMsg = null;
                if (isAudit) {
                    permissionAcl = securityDescriptor.optJSONArray("auditAcl");
                    inheritType = securityDescriptor.optBoolean("auditInheritanceType");
                    heading = rb.getString("admp.gpo_reports.security.acl.heading.auditing");
                    statusMsg = rb.getString("admp.gpo_reports.security.acl.audit.status");
                } else {
                    permissionAcl = securityDescriptor.optJSONArray("permissionAcl");
                    inheritType = securityDescriptor.optBoolean("permissionInheritanceType");
                    heading = rb.getString("admp.gpo_reports.security.acl.heading.permissions");
                    statusMsg = rb.getString("admp.gpo_reports.security.acl.permission.status");
                }

                // A flag missing from the descriptor reads as false, which shows the disabled
                // label.
                if (inheritType) {
                    inheritTypeValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
                }else {
                    inheritTypeValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
                }
                HashMap uiInheritDetails = new HashMap();
                // The inheritance pair uses the translated status label as inheritTypeKey;
                // fillTableData prints it as "label - value" after the ACL text.
                if (securityDescriptor.length() > 0 && settingDetails.optString("folder").equalsIgnoreCase("File")){
                        uiInheritDetails.put("inheritTypeKey", inheritTypeKey);
                        uiInheritDetails.put("val", inheritTypeValue);

                }
                if (securityDescriptor.length() > 0) {
                    HashMap uiDetails = new HashMap();
                    uiDetails.put("heading", heading);
                    if (settingValue.equalsIgnoreCase("prevent")) {
                        uiDetails.put("type", "text");
                        uiDetails.put("val", rb.getString("admp.gpo_reports.security.acl.permission"));
                        uiDetailsArray.add(uiDetails);
                    } else {
                        if (permissionAcl != null && permissionAcl.length() > 0) {
                            uiDetails.put("type", "securityDescriptor");
                            uiDetails.put("acl", permissionAcl);
                            if (settingDetails.optString("folder").equalsIgnoreCase("File")) {
                                uiDetails.put("inheritType", uiInheritDetails);
                            }
                            uiDetailsArray.add(uiDetails);
                        } else {
                            uiDetails.put("type", "text");
                            uiDetails.put("val", statusMsg);
                            if (settingDetails.optString("folder").equalsIgnoreCase("File") || settingDetails.optString("folder").equalsIgnoreCase("Registry")){
                                uiDetails.put("inheritType", uiInheritDetails);
                            }
                            uiDetailsArray.add(uiDetails);
                        }
                    }
                }
                return uiDetailsArray;
            }

        /**
         * Reads one ACE per TrusteePermissions or TrusteeAuditing element under the first
         * Permissions or Auditing element. The trustee is its Name, or its SID when there is no
         * Name. Permission text joins the element children of all Standard and then all Custom
         * elements with ", "; for example, Standard with Read and Write plus Custom with Delete
         * gives "Read, Write, Delete".
         */
        private static JSONArray getSecurityDescriptor(Element securityDescriptor,boolean auditPresent){

            JSONArray trusteePermissions=new JSONArray();
                String elementName = null;//Permissions or Auditing
                String permissionsNodes = null;
                String permissionType = null;
                if(auditPresent){
                    elementName = "Auditing";
                    permissionsNodes = "TrusteeAuditing";
                    permissionType = "AuditType";
                }else{
                    elementName = "Permissions";
                    permissionsNodes = "TrusteePermissions";
                    permissionType = "PermissionType";
                }

                    Element permissions = (Element) securityDescriptor.getElementsByTagName(elementName).item(0);
                    NodeList trusteePermissionNodes = permissions.getElementsByTagName(permissionsNodes);
                    for(int i=0;i<trusteePermissionNodes.getLength();i++){
                        String trusteeName=null;
                        String permission="";
                        String acetype=null;
                        JSONObject json = new JSONObject();

                        Element trusteePermission = (Element)trusteePermissionNodes.item(i);
                        Element trustee = ((Element)trusteePermission.getElementsByTagName("Trustee").item(0));
                        if(trustee.getElementsByTagName("Name").item(0)!=null){
                            trusteeName = trustee.getElementsByTagName("Name").item(0).getTextContent();
                        }else{
                            trusteeName = trustee.getElementsByTagName("SID").item(0).getTextContent();
                        }
                        // The ACE type is the text of the PermissionType or AuditType element
                        // inside the first Type element of this trustee entry.
                        acetype = ((Element)trusteePermission.getElementsByTagName("Type").item(0)).getElementsByTagName(permissionType).item(0).getTextContent();
                        String permissionTypes[] = {"Standard","Custom"};
                        for(int index=0;index<2;index++){
                            NodeList permissionsList = trusteePermission.getElementsByTagName(permissionTypes[index]);
                            if(permissionsList.getLength()>0){
                                for(int j=0;j<permissionsList.getLength();j++){
                                    Element perm = (Element) permissionsList.item(j);
                                    Node node = perm.getFirstChild();
                                    while(node!=null){
                                        if(node.getNodeType()==Node.ELEMENT_NODE){
                                            Element element = (Element)node;
                                            if(!permission.isEmpty()){
                                                permission+=", ";
                                            }
                                            permission+=element.getTextContent();
                                        }
                                        node=node.getNextSibling();
                                    }
                                }
                            }
                        }
                        json.put("trusteeName",trusteeName);
                        json.put("permission",permission);
                        json.put("aceType",acetype);
                        trusteePermissions.put(json);
                    }
                return trusteePermissions;
            }


    /**
     * Returns true when any SecurityOptions element exists, and each becomes one row in the
     * Security Options category. A Display child supplies name and value directly and turns the
     * name lookup off. Without one, the name comes from SystemAccessPolicyName and the value from
     * SettingNumber or SettingString. A setting still without a name falls back to KeyName with
     * the lookup on.
     */
    private static boolean getSecurityOptions(Element extension, String folPath, String folder, String prefix, String domainName, JSONObject securitySettings, DataObject dataObject, AdventNetResourceBundle rb, boolean rsop, HashMap gpoIdVsName) throws Exception {

    boolean isSettingAvailable = false;
                NodeList securityOptionNodes = extension.getElementsByTagName(prefix + "SecurityOptions");
                if(securityOptionNodes.getLength()>0){
                    isSettingAvailable=true;
                    String gpoName=null;
                    String categoryName = rb.getString("admp.gpo_mgmt.win_folder_name_local_policies")+"/"+rb.getString("admp.gpo_mgmt.win_folder_name_security_options");
                    for(int i=0;i<securityOptionNodes.getLength();i++){
                        String settingName =null;
                        String settingValue="";
                        String key = null;
                        Element securityOption = (Element)securityOptionNodes.item(i);

                        // In RSoP mode the first Identifier inside the option is the GPO id,
                        // mapped to its name when known. Outside RSoP gpoName stays null and is
                        // dropped by put.
                        if(rsop){
                            gpoName = securityOption.getElementsByTagName("Identifier").item(0).getTextContent();
                            if(gpoIdVsName != null && gpoIdVsName.containsKey(gpoName)){
                                gpoName = (String) gpoIdVsName.get(gpoName);
                            }
                        }
                        Element displayElement= (Element)securityOption.getElementsByTagName(prefix + "Display").item(0);
                        NodeList tempList = securityOption.getElementsByTagName(prefix + "KeyName");
                        JSONObject settingDetails = new JSONObject();

                        if(tempList.getLength()>0){
                            key = tempList.item(0).getTextContent();
                        }
                        if(displayElement!=null){
                            Node node = displayElement.getFirstChild();
                            settingDetails.put("getSettingNameFromDB",false);//settingName is taken from the xml (and not from DB) since Display tag exists

                            while(node!=null){
                                if(node.getNodeType()==Node.ELEMENT_NODE){
                                    Element element = (Element)node;
                                    String tagName = element.getTagName();

                                    if(tagName.endsWith("Name")){//checking tagName.endsWith() because all tags carry a namespace prefix which may vary, but the tag name remains same
                                        settingName = element.getTextContent();
                                    }else if(tagName.endsWith("Units") && !element.getTextContent().trim().isEmpty()){//some units tags are empty , we ignore those tags
                                        // Units are appended after a space and the number is put
                                        // in front, so Units "days" followed by DisplayNumber "30"
                                        // gives " days" and then "30 days". The trim removes the
                                        // space the units left at the front.
                                        settingValue+=" "+element.getTextContent();
                                    }else if(tagName.endsWith("DisplayNumber")){
                                        settingValue=element.getTextContent()+" "+settingValue.trim();
                                    }else if(tagName.endsWith("DisplayString")){
                                        settingValue=element.getTextContent();
                                    }else if(tagName.endsWith("DisplayBoolean")){
                                        settingValue=Boolean.parseBoolean(element.getTextContent()) ? rb.getString("admp.mgmt.gpo_state_enabled") : rb.getString("admp.mgmt.gpo_state_disabled");
                                    }else if(tagName.endsWith("DisplayFields")){
                                        // Fields whose Value is true contribute their names,
                                        // joined by commas without spaces; false fields are left
                                        // out.
                                        NodeList fieldsList = element.getElementsByTagName(prefix + "Field");
                                        for(int j=0;j<fieldsList.getLength();j++){
                                            Element field = (Element)fieldsList.item(j);
                                            if(Boolean.parseBoolean(field.getElementsByTagName(prefix + "Value").item(0).getTextContent())){
                                                if(!settingValue.isEmpty()){ settingValue+=","; }
                                                settingValue+=field.getElementsByTagName(prefix + "Name").item(0).getTextContent();
                                            }
                                        }
                                    }else if(tagName.endsWith("DisplayStrings")){
                                        // Every Value of a DisplayStrings element is added, one
                                        // per line, after anything already in settingValue.
                                        NodeList valuesList = element.getElementsByTagName(prefix + "Value");
                                        for(int j=0;j<valuesList.getLength();j++){
                                            Element value = (Element)valuesList.item(j);
                                            if(!settingValue.isEmpty()){ settingValue+="\n"; }//some DisplayStrings tags contain multiple Values which needs to be displayed in different lines
                                            settingValue+=value.getTextContent();
                                        }
                                    }else{
                                        logger.log(Level.FINE,"New tag :: "+tagName+" found in security options for settingName :: "+settingName);
                                    }
                                }
                                node=node.getNextSibling();
                            }
                        }else{
                            Node node = securityOption.getFirstChild();
                            while(node!=null){
                                if(node.getNodeType()==Node.ELEMENT_NODE){
                                    Element valueElement = (Element)node;
                                    String valueElementName = valueElement.getTagName();
                                    if(valueElementName.endsWith("SystemAccessPolicyName")){
                                        settingName=valueElement.getTextContent();
                                    }else if(valueElementName.endsWith("SettingNumber")){
                                        // SettingNumber 1 means enabled and any other integer
                                        // means disabled. Non-numeric text makes parseInt throw.
                                        int value = Integer.parseInt(valueElement.getTextContent());
                                        settingValue=(value==1)? rb.getString("admp.mgmt.gpo_state_enabled") : rb.getString("admp.mgmt.gpo_state_disabled");
                                    }else if(valueElementName.endsWith("SettingString")){
                                        settingValue=valueElement.getTextContent();
                                    }else{
                                        logger.log(Level.FINE,"New tag :: "+valueElementName+" found in security options for settingName -> "+settingName);
                                    }
                                }
                                node=node.getNextSibling();
                            }
                        }
                        if(settingName==null){//when no name is found in the xml, the key is used as settingName and its name is taken from DB
                            settingName=key;
                            settingDetails.put("getSettingNameFromDB",true);
                        }
                        settingDetails.put("categoryName",categoryName);
                        settingDetails.put("folPath",folPath);
                        settingDetails.put("folder",folder);
                        settingDetails.put("settingValue",settingValue);
                        settingDetails.put("gpoName",gpoName);
                        settingDetails.put("settingName",settingName);
                        settingDetails.put("showPermission",true);
                        settingDetails.put("showAuditing",true);
                        settingDetails.put("permissionInheritType",true);
                        settingDetails.put("AuditInheritType",true);

                        // For these two registry keys the value is an SDDL string, which is parsed
                        // into ACL rows and stored as permissionAcl. Each key maps to its own
                        // component id for the SDDL helper. An empty parse result leaves the
                        // descriptor without keys, which fillUIDetails turns into no details.
                        if(key!= null && (key.equalsIgnoreCase("MACHINE\\Software\\Policies\\Microsoft\\Windows NT\\DCOM\\MachineAccessRestriction") || key.equalsIgnoreCase("MACHINE\\Software\\Policies\\Microsoft\\Windows NT\\DCOM\\MachineLaunchRestriction"))){
                            Long uniqCompId = 0L;
                            if(key.equalsIgnoreCase("MACHINE\\Software\\Policies\\Microsoft\\Windows NT\\DCOM\\MachineAccessRestriction")){
                                uniqCompId = 89L;
                            }else{
                                uniqCompId = 93L;
                            }
                            JSONObject securityDescriptor = new JSONObject();
                            JSONArray permissionAcl = getSecurityDescriptorFromSDDL(uniqCompId,GPOConstants.SECURITY_OPTIONS_FOLDER,settingValue,domainName,rb);
                            if(!permissionAcl.isEmpty()){
                                securityDescriptor.put("permissionAcl",permissionAcl);
                            }
                            settingDetails.put("securityDescriptor",securityDescriptor);
                        }
                        // Security options pass no extra criteria, so the name lookup matches on
                        // SETTING_KEY_IN_FILE alone.
                        insertData(settingDetails,securitySettings,null,dataObject,rb,rsop);
                    }
                }
    return isSettingAvailable;
}

        /**
         * Hands the SDDL to GPOMgmtUtil.getSecurityDescriptorDetails with a folder-specific prefix
         * and reads back the first uiOrder entry. Each trustee row becomes {trusteeName,
         * permission, aceType}. An empty SDDL is flagged as having no permission defined, and an
         * empty uiOrder gives an empty array. A folder id not listed below leaves the prefix "".
         */
        public static JSONArray getSecurityDescriptorFromSDDL(long uniqCompId,long folderId,String sddl,String domainName,AdventNetResourceBundle rb){
            JSONArray uiOrder = new JSONArray();
            JSONArray sdForUI = new JSONArray();
            String sddlPrefix = "";
            if(folderId == GPOConstants.SYSTEM_SERVICES_FOLDER){
                sddlPrefix = "D:AR";
            }else if(folderId == GPOConstants.FILE_SYSTEM_FOLDER || folderId == GPOConstants.REGISTRY_FOLDER){
                sddlPrefix = "D:PAR";
            }else if(folderId == GPOConstants.SECURITY_OPTIONS_FOLDER){
                sddlPrefix = "O:BAG:BAD:";
            }
            String sidTableName = CommonUtil.getSIDTableName(domainName);
            HashMap valueMap = new HashMap();
            if(sddl.isEmpty()){
                valueMap.put("isPermissionDefined",false);
            }else{
                valueMap.put("isPermissionDefined",true);
            }
            // The value is stored under "uniqId_" plus the component id, so id 7 would give
            // "uniqId_7". Double quotes are removed from the SDDL first.
            String valueMacro = "uniqId_"+uniqCompId;
            valueMap.put(valueMacro,sddl.replaceAll("\"",""));

            GPOMgmtUtil.getSecurityDescriptorDetails(uniqCompId, true, uiOrder, valueMap, sddlPrefix, sidTableName, rb, domainName);
            if(!uiOrder.isEmpty()){
                JSONObject sd = uiOrder.getJSONObject(0).getJSONObject("securityDescriptor");
                JSONArray trusteeRows = sd.getJSONArray("trusteeRows");
                JSONObject basicPermissions = sd.getJSONObject("basicPermissions");
                JSONObject advancedPermissions = sd.optJSONObject("advancedPermissions");
                JSONObject aceTypes = sd.getJSONObject("aceTypes");
                for(Object obj : trusteeRows){
                    JSONObject trustee = (JSONObject) obj;
                    JSONObject selectedList = trustee.getJSONObject("selectedList");
                    // The name is the first value yielded by the selectedList's key iterator, or
                    // trusteeId when the list is empty.
                    String trusteeName = selectedList.isEmpty()?trustee.getString("trusteeId"):selectedList.getString(selectedList.keys().next());
                    String aceType = aceTypes.getJSONObject(Long.toString(trustee.getLong("aceTypeId"))).getString("text");

                    // Basic permissions come first, and each one removes the advanced ids listed
                    // in its onSelectPermissions, so only extra advanced permissions follow. For
                    // example, basic "Read" implying advanced ids 5 and 6, with advanced ids 5 and
                    // 7 selected, gives "Read, " plus the text of id 7.
                    JSONArray basicPerms = trustee.getJSONArray("basicPermissionId");
                    ArrayList advancedPerms = (ArrayList) trustee.optJSONArray("advancedPermissionId").toList();
                    String permission = "";
                    for(Object obj2 : basicPerms){
                        if(!permission.isEmpty()){
                            permission+=", ";
                        }
                        permission +=  basicPermissions.getJSONObject(String.valueOf(obj2)).getString("text");
                        JSONArray onSelectPerms = basicPermissions.getJSONObject(String.valueOf(obj2)).getJSONArray("onSelectPermissions");
                        for(Object obj3 : onSelectPerms){
                            advancedPerms.removeIf(item -> item.equals(obj3));
                        }
                    }
                    for(Object obj2 : advancedPerms){
                        if(!permission.isEmpty()){
                            permission+=", ";
                        }
                        permission +=  advancedPermissions.getJSONObject(String.valueOf(obj2)).getString("text");
                    }
                    JSONObject json = new JSONObject();
                    json.put("trusteeName",trusteeName);
                    json.put("permission",permission);
                    json.put("aceType",aceType);
                    sdForUI.put(json);
                }
            }
            return sdForUI;
        }
        

    /**
     * Flattens the 517 accordion tree into Path/Data rows. Without accordionView, as with other
     * report ids, getJSONArray throws, the exception is printed and an empty array is returned.
     */
    public static JSONArray getTableData(JSONObject polSettings, AdventNetResourceBundle rb) {
        JSONArray polSettingsTableData = new JSONArray();
        
        try{
            fillTableData(polSettingsTableData, polSettings.getJSONArray("accordionView"), new StringBuilder(), rb);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return polSettingsTableData;
    }
    /**
     * Works depth-first: a node's own settings are emitted before its subnodes, and paths join
     * headings with "/". A preference entry gives one row whose Data is an array of strings. Any
     * other setting gives a value row plus rows for its comment and for each uiDetails entry
     * except text.
     */
    private static void fillTableData(JSONArray gpoSettingsTableData, JSONArray settingsAccordionArray, StringBuilder settingPath, AdventNetResourceBundle rb) throws Exception{
        for(int index = 0, length = settingsAccordionArray.length(); index < length; index++){
            JSONObject gpoSettings = (JSONObject)settingsAccordionArray.get(index);
            
            StringBuilder path = new StringBuilder(settingPath);
            if(path.length() == 0){
                String heading = gpoSettings.getString(HEADING_KEY);
                // Top-level headings are cut before " ("; for example, "User Configuration
                // (Disabled)" gives "User Configuration". A top-level heading without "(" makes
                // substring throw into getTableData's catch.
                path.append(heading.substring(0, heading.indexOf("(") - 1)); //No I18N
            }else{
                path.append(PATH_SPLITTER).append(gpoSettings.getString(HEADING_KEY));
            }
            
            JSONArray settingsArr = gpoSettings.getJSONArray(SETTINGS_ARRAY_KEY);
            
            for(int settingsArrayIndex = 0, settingsArrayLength = settingsArr.length(); settingsArrayIndex < settingsArrayLength; settingsArrayIndex++){
                JSONObject curSetting = settingsArr.getJSONObject(settingsArrayIndex);
                JSONObject curRow = null;
                
                // A preference row's Path stops at the tab node; the item's own attribute names
                // appear only inside the Data strings.
                if(curSetting.has(TYPE_KEY) && curSetting.getString(TYPE_KEY).equals(PREFERENCE_TYPE)){//preference extension settings
                    JSONArray uiDetails = curSetting.getJSONArray(UI_DETAILS_KEY);
                    JSONArray settingData = new JSONArray();
                    
                    fillSettingDataForPreferenceTableView(settingData, uiDetails, rb, null); //filling setting data in a way to be shown in table view (i.e., concatenating values of different attributes from same tag)
                    
                    curRow = new JSONObject();
                    curRow.put("Path", path.toString()); //path does not contain deeper path inside preference tag
                    
                    curRow.put(DATA_KEY, settingData);
                    curRow.put(TYPE_KEY, PREFERENCE_TYPE);
                    gpoSettingsTableData.put(curRow);
                }else{
                    curRow = new JSONObject();
                    
                    // Registry policies get Path base/name/State with their state as Data.
                    // Security rows have no state, so their Path ends at the name and Data is
                    // their value.
                    StringBuilder basePath = new StringBuilder(path).append(PATH_SPLITTER).append(curSetting.getString("name"));
                    StringBuilder finalPath = new StringBuilder(basePath);
                    if(curSetting.has("state")){
                        finalPath.append(PATH_SPLITTER).append(rb.getString("admp.reports.o365.State"));
                    }
                    curRow.put("Path", finalPath.toString());
                    curRow.put("Data", curSetting.optString("state", curSetting.optString("value")));
                    
                    gpoSettingsTableData.put(curRow);
                    
                    if(curSetting.has("comment")){
                        curRow = new JSONObject();
                        curRow.put("Path", new StringBuilder(basePath).append(PATH_SPLITTER).append(rb.getString("admp.workflow.notification.macros.comments")).toString());
                        curRow.put("Data", curSetting.getString("comment"));
                        
                        gpoSettingsTableData.put(curRow);
                    }
                    
                    if(curSetting.has(UI_DETAILS_KEY)){
                        JSONArray uiDetails = curSetting.getJSONArray(UI_DETAILS_KEY);
                        
                        for(int uiDetailIndex = 0, uiDetailLength = uiDetails.length(); uiDetailIndex < uiDetailLength; uiDetailIndex++){
                            JSONObject curUiDetail = uiDetails.getJSONObject(uiDetailIndex);
                            
                            String type = curUiDetail.getString("type");
                            String heading = curUiDetail.optString(HEADING_KEY,"");
                            
                            // Text entries, such as explanatory labels and descriptor status
                            // texts, produce no row.
                            if(type.equals("text")){
                                continue;
                            }
                            
                            if (type.equals("numeric") || type.equals("dropdownlist") || type.equals("edittext")) {
                                curRow = new JSONObject();
                                curRow.put("Path", new StringBuilder(basePath).append(PATH_SPLITTER).append(curUiDetail.getString("name")).append(PATH_SPLITTER).append(rb.getString("admp.common.attrib_disp_name.attribute_value")).toString());//No I18N
                                curRow.put("Data", curUiDetail.getString("val"));
                                gpoSettingsTableData.put(curRow);
                            }else if(type.equals("multitext")){
                                curRow = new JSONObject();//No I18N
                                curRow.put("Path", new StringBuilder(basePath).append(PATH_SPLITTER).append(curUiDetail.getString("name")).append(PATH_SPLITTER).append(rb.getString("admp.common.attrib_disp_name.attribute_value")).toString());//No I18N
                                StringBuilder finalString = new StringBuilder();//No I18N
                                JSONArray strArr = curUiDetail.getJSONArray("vals");//No I18N
                                for(int sl = 0; sl < strArr.length(); sl ++){
                                    if(sl != 0){
                                        finalString.append(" ").append(strArr.getString(sl));//No I18N
                                    }else {
                                        finalString.append(strArr.getString(sl));//No I18N
                                    }
                                }
                                curRow.put("Data", finalString.toString());//No I18N
                                gpoSettingsTableData.put(curRow);
                            }else if(type.equals("checkbox")){
                                curRow = new JSONObject();
                                curRow.put("Path", new StringBuilder(basePath).append(PATH_SPLITTER).append(curUiDetail.getString("name")).append(PATH_SPLITTER).append(rb.getString("admp.reports.o365.State")).toString());//No I18N
                                curRow.put("Data", curUiDetail.getString("val"));
                                gpoSettingsTableData.put(curRow);
                            }else if(type.equals("listbox")){
                                // Rows of a single-column list all share the Path base/Value and
                                // differ only in Data. Rows of a named list use base/entry
                                // name/Value.
                                JSONObject curInnerRow;
                                JSONObject val = curUiDetail.getJSONObject("val");//No I18N
                                JSONArray rowsArr = val.getJSONArray("rows");//No I18N
                                for(int x = 0;x < rowsArr.length(); x ++){
                                    curInnerRow = rowsArr.getJSONObject(x);
                                    curRow = new JSONObject();
                                
                                    curRow.put("Path", new StringBuilder(basePath).append(PATH_SPLITTER).append(rb.getString("admp.common.attrib_disp_name.attribute_value")).toString());//No I18N

                                    curRow.put("Data", curInnerRow.getString("Data"));//No I18N
                                    gpoSettingsTableData.put(curRow);
                                }
                            }else if(type.equals("listboxwithvalname")){//No I18N
                                JSONObject curInnerRow;
                                JSONObject val = curUiDetail.getJSONObject("val");//No I18N
                                JSONArray rowsArr = val.getJSONArray("rows");//No I18N
                                for(int x = 0;x < rowsArr.length(); x ++){
                                    curRow = new JSONObject();//No I18N
                                    curInnerRow = rowsArr.getJSONObject(x);
                                    curRow.put("Path",new StringBuilder(basePath).append(PATH_SPLITTER).append(curInnerRow.getString("Name")).append(PATH_SPLITTER).append(rb.getString("admp.common.attrib_disp_name.attribute_value")).toString());//No I18N
                                    curRow.put("Data", curInnerRow.getString("Data"));//No I18N
                                    gpoSettingsTableData.put(curRow);
                                }
                            } else if(type.equals("securityDescriptor")){
                                String permPath = null;
                                // The heading decides between a Permission path and an Auditing
                                // path. The Data reads, for example, "[Everyone, Allow,
                                // Read],[Admins, Allow, Full]".
                                if (!heading.equalsIgnoreCase(rb.getString("admp.gpo_reports.security.acl.heading.auditing"))){
                                    permPath = new StringBuilder(basePath).append(PATH_SPLITTER).append(rb.getString("reports.security_acls.permission")).toString();
                                }else{
                                    permPath = new StringBuilder(basePath).append(PATH_SPLITTER).append(rb.getString("admp.gpo_reports.security.acl.heading.auditing")).toString();
                                }

                                StringBuilder value = new StringBuilder();
                                JSONArray securityDescriptor = curUiDetail.getJSONArray("acl");

                                for(int x=0; x < securityDescriptor.length(); x++){
                                    if(value.length()!=0){
                                        value.append(",");
                                    }
                                    value.append("[");
                                    JSONObject ace = (JSONObject) securityDescriptor.get(x);
                                    value.append(ace.getString("trusteeName")).append(", ");
                                    value.append(ace.getString("aceType")).append(", ");
                                    value.append(ace.getString("permission")).append("]");
                                }
                                // The inheritance note follows the ACL list after a semicolon, for
                                // example ";<inherit label> - Enabled".
                                if(curUiDetail.keySet().contains("inheritType")){
                                    value.append(";").append(curUiDetail.getJSONObject("inheritType").get("inheritTypeKey")).append(" - ").append(curUiDetail.getJSONObject("inheritType").get("val"));
                                }

                                curRow = new JSONObject();
                                curRow.put("Path", permPath);
                                curRow.put("Data", value.toString());
                                gpoSettingsTableData.put(curRow);
                            }
                        }
                    }
                }
                
            }
                        
            // Recursing with the extended path emits the subnodes' rows after this node's rows,
            // keeping the accordion's order.
            fillTableData(gpoSettingsTableData, gpoSettings.getJSONArray("subnodes"), path, rb);
        } 
        
    }
    /**
     * Non-targeting groups give one string per pair, "label: value". Targeting groups collapse
     * into one bracketed string per top element, with nested targeting inside; for example,
     * "<ilt>: Computer: [name: PC1, <ilt>: User: [name: U1]]". Nested calls receive the parent's
     * builder as settingDataOG and append to it instead of adding rows.
     */
    private static void fillSettingDataForPreferenceTableView(JSONArray settingData, JSONArray uiDetails, AdventNetResourceBundle rb, StringBuilder settingDataOG) throws Exception {
        for(int uiDetailIndex = 0, uiDetailLength = uiDetails.length(); uiDetailIndex < uiDetailLength; uiDetailIndex++){
            StringBuilder attributeVsValue = new StringBuilder();
            JSONObject curUiDetail = uiDetails.getJSONObject(uiDetailIndex);
            
            JSONArray valuesArray = curUiDetail.getJSONArray(VALUES_ARRAY_KEY);
            
            boolean isIlt = curUiDetail.has(SUBHEADING_KEY) && curUiDetail.getString(SUBHEADING_KEY).startsWith(rb.getString("admp.gpo_mgmt.preference.common.ilt_text")); //No I18N
            
            if(isIlt){
                if(settingDataOG != null && uiDetailIndex != 0){
                    attributeVsValue.append(", "); //No I18N
                }
                attributeVsValue.append(curUiDetail.getString(SUBHEADING_KEY)).append(COLON_SPACE_STRING).append("["); //No I18N
            }
            
            for(int valuesArrayIndex = 0, valuesArrayLength = valuesArray.length(); valuesArrayIndex < valuesArrayLength; valuesArrayIndex++){
                if(!isIlt){
                    attributeVsValue = new StringBuilder();
                }
                
                // Description pairs get the subheading as prefix. Because a desc pair has a single
                // element, the result is "Description: text".
                if(curUiDetail.has(SUBHEADING_KEY) && curUiDetail.getString(SUBHEADING_KEY).equals(rb.getString("admp.gpo_mgmt.security.i18n.description"))){
                    attributeVsValue.append(curUiDetail.getString(SUBHEADING_KEY)).append(COLON_SPACE_STRING);
                }
                
                if(isIlt && valuesArrayIndex != 0){
                    attributeVsValue.append(", "); //No I18N
                }
                
                // The cast needs the in-memory String[] pairs stored by
                // fillPreferenceAccordionContent and parseItemLevelTargetingForGpoSettingsReport.
                // A tree rebuilt from JSON text would hold JSONArrays here.
                String[] values = (String[])valuesArray.get(valuesArrayIndex);
                
                for(int valuesIndex = 0, valuesLength = values.length; valuesIndex < valuesLength; valuesIndex++){
                    if(valuesIndex != 0){
                        attributeVsValue.append(COLON_SPACE_STRING);
                    }
                    attributeVsValue.append(values[valuesIndex]);
                }
                
                if(!isIlt){
                    settingData.put(attributeVsValue.toString());
                }
            }
            
            if(isIlt){
                if(!curUiDetail.getJSONArray("subnodes").isEmpty()){
                    attributeVsValue.append(", "); //No I18N
                    fillSettingDataForPreferenceTableView(settingData, curUiDetail.getJSONArray("subnodes"), rb, attributeVsValue);
                }
                attributeVsValue.append("]");

                if(settingDataOG == null){
                    settingData.put(attributeVsValue.toString());
                }else{
                    settingDataOG.append(attributeVsValue);
                }
            }
        }
    }
    /**
     * Reads generationId, reportId, selectedDomainName and the optional params from the request,
     * and GPOMgmtBean from the session. The XML path comes from the bean or from the stored result
     * folder for the id. A bundle stored for the generation replaces rb. resultAvailable becomes
     * true only when every step succeeds; otherwise error holds the exception message.
     */
    public static JSONObject getReportResult(HttpServletRequest request, AdventNetResourceBundle rb){
        JSONObject reportResult = new JSONObject();

        try{
            reportResult.put("resultAvailable", false); //No I18N
            HttpSession session = request.getSession();
            GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean"); //No I18N
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            String filePath = gpoMgmtBean.getFilePath(request.getParameter("generationId")); //get file path from session object
            if(filePath == null){ //if the generationId doesn't exist in the session bean
                filePath = GPOReportResultUtil.getPathForGPO(String.valueOf(generationId));
                filePath = filePath+File.separator+generationId+".xml";
            }
            String domainName = request.getParameter("selectedDomainName");
            
            AdventNetResourceBundle reportRb = gpoMgmtBean.getGPOReportRb(generationId);
            if(reportRb != null){
                rb = reportRb;
            }

            JSONObject polSettings = parseGpoReport(filePath, domainName, rb, Integer.parseInt(request.getParameter("reportId")));
            JSONArray polSettingsTableData  = getTableData(polSettings,rb);

            JSONObject finalData = new JSONObject();
            finalData.put("accordionView", polSettings);
            finalData.put("tableView", polSettingsTableData);
            finalData.put("domainName", domainName);

            // searchType 1 filters the accordion view, and any other value filters the table rows.
            // Only the filtered view is replaced, and the other one stays complete.
            String params = request.getParameter("params");
            if(params != null){
                JSONObject paramsJson = new JSONObject(params);
                int searchType = paramsJson.getInt("searchType");

                if (searchType == 1){
                    finalData.put("accordionView", getaccordionSearchData(polSettings,paramsJson));
                }else{
                    finalData.put("tableView",getTableSearchData(polSettingsTableData, paramsJson));
                }
            }

            reportResult.put("data", finalData);
            reportResult.put("resultAvailable", true); //No I18N
        }catch(Exception e){
            e.printStackTrace();
            try{
                reportResult.put("error", e.getMessage()); //No I18N
            }catch(Exception e1){}
        }
        
        return reportResult;
    }

    /**
     * Returns {gpoName, accordionView} holding only the branches that contain searchTxt, ignoring
     * case. Nodes whose heading matches are added by reference, so the result shares objects with
     * polSettings. Exceptions are printed and the partial result is returned.
     */
    public static JSONObject getaccordionSearchData(JSONObject polSettings, JSONObject params) {
        JSONObject resPolSettings = new JSONObject();
        
        try{
            JSONArray resAccordionArray = new JSONArray();
            
            resPolSettings.put("gpoName",polSettings.getString("gpoName"));//No I18N
            resPolSettings.put("accordionView", resAccordionArray);
            
            fillAccordionSearchData(resAccordionArray, polSettings.getJSONArray("accordionView"), new StringBuilder(), params.getString("searchTxt")); //No I18N
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return resPolSettings;
    }
    /**
     * Returns true when any group's subheading, any label or value in its pairs, or any nested
     * targeting group contains the text, ignoring case.
     */
    private static boolean searchPreferenceAccordionView(JSONArray preferenceDetails, String searchText) throws Exception{
        for(int uiDetailIndex = 0, uiDetailLength = preferenceDetails.length(); uiDetailIndex < uiDetailLength; uiDetailIndex++){
            JSONObject curUiDetail = preferenceDetails.getJSONObject(uiDetailIndex);
            
            if(curUiDetail.has(SUBHEADING_KEY) && StringUtils.containsIgnoreCase(curUiDetail.getString(SUBHEADING_KEY), searchText)){
                return true;
            }
            
            JSONArray valuesArray = curUiDetail.getJSONArray(VALUES_ARRAY_KEY);
            
            for(Object attributeVsValue : valuesArray){
                for(String value : (String[])attributeVsValue){
                    if(StringUtils.containsIgnoreCase(value, searchText)){
                        return true;
                    }
                }
            }
            
            if(curUiDetail.has("subnodes")){
                if(searchPreferenceAccordionView(curUiDetail.getJSONArray("subnodes"), searchText)){
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Walks the tree while carrying the parent's SPLITTER path. A node whose heading matches is
     * added whole under that path. Otherwise its matching settings go into a shallow copy of the
     * node, and its subnodes are searched. Parents are created by putInAccordionViewArray, so
     * result nodes lie only on paths that lead to a match, and every top-level heading appears.
     */
    private static void fillAccordionSearchData(JSONArray accordionSearchData, JSONArray settingsAccordionArray, StringBuilder settingPath, String searchText) throws Exception {
        for(int index = 0, length = settingsAccordionArray.length(); index < length; index++){
            JSONObject gpoSettings = (JSONObject)settingsAccordionArray.get(index);
            
            StringBuilder path = new StringBuilder(settingPath);
            if(path.length() == 0){//top-level json object
                String heading = gpoSettings.getString(HEADING_KEY);
                // Top-level headings are compared without their status suffix. A match adds the
                // node itself with all its subnodes. A miss creates an empty top-level node with
                // the full heading, so deeper matches have a parent.
                if(StringUtils.containsIgnoreCase(heading.substring(0, heading.indexOf("(") - 1), searchText)){ //No I18N
                    accordionSearchData.put(gpoSettings);
                    continue;
                }
                //else as the heading is not containing the searchText, subsequently some of its children might contain searchText, so simply add it to search data (note that we are not adding individual settings to this heading but only its child path headings which contain searchText)
                putInAccordionViewArray(accordionSearchData, heading, new JSONArray(), "subnodes", false, false);
            }else if(StringUtils.containsIgnoreCase(gpoSettings.getString(HEADING_KEY), searchText)){
                putInAccordionViewArray(accordionSearchData, path.toString(), gpoSettings, "subnodes", true, false);
                continue;
            }
            
            JSONArray resSettingsArr = new JSONArray();
            JSONArray settingsArr = gpoSettings.getJSONArray(SETTINGS_ARRAY_KEY);
            boolean addWholeSetting = false;
            
            for(int settingsArrayIndex = 0, settingsArrayLength = settingsArr.length(); settingsArrayIndex < settingsArrayLength; settingsArrayIndex++){
                JSONObject curSetting = settingsArr.getJSONObject(settingsArrayIndex);
                
                if(curSetting.has(TYPE_KEY) && curSetting.getString(TYPE_KEY).equals(PREFERENCE_TYPE)){//preference extension settings
                    JSONArray curUiDetails = curSetting.optJSONArray(UI_DETAILS_KEY);//No I18N
                    // Overwritten by each preference entry; the loop stops at the first entry that
                    // matches, so all of the node's settings are copied.
                    addWholeSetting = searchPreferenceAccordionView(curUiDetails, searchText);
                }else{
                    // Registry and security rows match on name, or on state, or on value when
                    // there is no state.
                    if(StringUtils.containsIgnoreCase(curSetting.getString("name"), searchText) || StringUtils.containsIgnoreCase(curSetting.optString("state", curSetting.optString("value")), searchText)){
                        resSettingsArr.put(curSetting);
                        continue;
                    }
                    
                    JSONArray curUiDetails = curSetting.optJSONArray(UI_DETAILS_KEY);//No I18N
                    if(curUiDetails != null && curUiDetails.length() > 0){
                        for(int uiDetailIndex = 0, uiDetailLength = curUiDetails.length(); uiDetailIndex < uiDetailLength; uiDetailIndex++){
                            JSONObject curUiDetail = curUiDetails.getJSONObject(uiDetailIndex);
                            
                            String type = curUiDetail.getString("type");
                            
                            // For these types a match on label or value adds the setting. The
                            // continue and break statements make the scan stop at the first
                            // matching entry.
                            if(type.equals("numeric") || type.equals("dropdownlist") || type.equals("edittext") || type.equals("checkbox")){
                                if(StringUtils.containsIgnoreCase(curUiDetail.getString("name"), searchText) || StringUtils.containsIgnoreCase(curUiDetail.getString("val"), searchText)){
                                    resSettingsArr.put(curSetting);
                                    break;
                                }else{
                                    continue;
                                }
                            }else if(type.equals("multitext")){
                                // For multi-text entries, a match on the label or on any of the
                                // strings adds the setting once.
                                boolean shouldBreak = false;
                                if(StringUtils.containsIgnoreCase(curUiDetail.getString("name"), searchText)){
                                    shouldBreak = true;
                                }else{
                                    JSONArray strArr = curUiDetail.getJSONArray("vals");
                                    for(int sl = 0; sl < strArr.length(); sl ++){
                                        if(StringUtils.containsIgnoreCase(strArr.getString(sl), searchText)){
                                            shouldBreak = true;
                                        }
                                    }
                                }
                                if(shouldBreak){
                                    resSettingsArr.put(curSetting);
                                    break;
                                }
                            }else if(type.equals("listbox")){
                                boolean shouldBreak = false;
                                if(StringUtils.containsIgnoreCase(curUiDetail.getString("name"), searchText)){
                                    shouldBreak = true;
                                }else{
                                    JSONArray rowsArr;
                                    JSONObject val = curUiDetail.getJSONObject("val");
                                    rowsArr = val.getJSONArray("rows");
                                    for(int x = 0; x < rowsArr.length(); x ++){
                                        JSONObject curInnerRow = rowsArr.getJSONObject(x);
                                        if(StringUtils.containsIgnoreCase(curInnerRow.getString("Data"), searchText)){
                                            shouldBreak = true;
                                            break;
                                        }
                                    }
                                }
                                if(shouldBreak){
                                    resSettingsArr.put(curSetting);
                                    break;
                                }
                            }else if(type.equals("listboxwithvalname")){//No I18N
                                boolean shouldBreak = false;
                                if(StringUtils.containsIgnoreCase(curUiDetail.getString("name"), searchText)){
                                    shouldBreak = true;
                                }else{
                                    JSONArray rowsArr;
                                    JSONObject val = curUiDetail.getJSONObject("val");//No I18N
                                    rowsArr = val.getJSONArray("rows");//No I18N
                                    for(int x = 0; x < rowsArr.length(); x ++){
                                        JSONObject curInnerRow = rowsArr.getJSONObject(x);
                                        if(StringUtils.containsIgnoreCase(curInnerRow.getString("Name"), searchText) || StringUtils.containsIgnoreCase(curInnerRow.getString("Data"), searchText)){//No I18N
                                            shouldBreak = true;
                                            break;
                                        }
                                    }
                                }
                                if(shouldBreak){
                                    resSettingsArr.put(curSetting);
                                    break;
                                }
                            }else if(type.equals("text")){
                                // A text entry matches on its val; entries without val, such as
                                // ACL tables, are not searched in this branch.
                                if(StringUtils.containsIgnoreCase(curUiDetail.getString("val"), searchText)){
                                    resSettingsArr.put(curSetting);
                                    break;
                                }
                            }
                        }
                    }
                }
                
                if(addWholeSetting){
                    break;
                }
            }

            // A copy of the node is added with all its settings but no subnodes; matching
            // subnodes are added by the recursion below. When only some settings matched, the
            // next step replaces its settingsArr with the matching ones.
            if(addWholeSetting || resSettingsArr.length() > 0){
                // getNames lists the node's keys, and the constructor copies them into a new
                // object whose values, settingsArr included, are shared with the source. The copy
                // goes under the parent path because path does not yet contain this node's
                // heading.
                JSONObject resSettings = new JSONObject(gpoSettings, JSONObject.getNames(gpoSettings));
                resSettings.put("subnodes", new JSONArray());
                putInAccordionViewArray(accordionSearchData, path.toString(), resSettings, "subnodes", true, false);
            }
            
            if(path.length() != 0){
                path.append(SPLITTER);
            }

            // At top level the path starts with the full heading, status suffix included, which
            // matches the node putInAccordionViewArray created above; the lookups below therefore
            // find it.
            path.append(gpoSettings.getString(HEADING_KEY));
            
            if(!addWholeSetting && resSettingsArr.length() > 0){
                // The path now ends with this node's heading, so the copy just added is found by
                // heading and its settingsArr is replaced by the matching settings only.
                putInAccordionViewArray(accordionSearchData, path.toString(), resSettingsArr, SETTINGS_ARRAY_KEY, false, false);
            }
            
            if(gpoSettings.has("subnodes")){
                fillAccordionSearchData(accordionSearchData, gpoSettings.getJSONArray("subnodes"), path, searchText);
            }
        }
    }

    // Report Data fetch for table search
    public static JSONArray getTableSearchData(JSONArray polSettingsTableData, JSONObject params) {
        // Keeps rows whose Path contains the path text and whose Data contains the data text,
        // ignoring case. An empty text turns off its filter, so two empty texts keep every row.
        // Preference rows match when any string of their Data array contains the text.
        JSONArray resPolSettingsTableData = new JSONArray();
        
        try{
            JSONObject searchData = params.getJSONObject("searchData");
            String pathSearchText = searchData.getString("Path");
            String dataSearchText = searchData.getString(DATA_KEY);
            boolean isPathSearch = false;
            
            if(pathSearchText.length()>0){ isPathSearch = true; }
            boolean isDataSearch = false;
            
            if(dataSearchText.length()>0){ isDataSearch = true; }
            for(int i=0;i<polSettingsTableData.length();i++){
                JSONObject curRow = polSettingsTableData.getJSONObject(i);
                boolean canBeAdded = true;
                
                if(isPathSearch){
                    if(!StringUtils.containsIgnoreCase(curRow.getString("Path"), pathSearchText)){ //No I18N
                        canBeAdded = false;
                    }
                }
                
                if(canBeAdded && isDataSearch){
                    // Preference rows carry an array in Data, so they are tested element by
                    // element; other rows carry a single string.
                    if(curRow.has(TYPE_KEY) && curRow.getString(TYPE_KEY).equals(PREFERENCE_TYPE)){
                        boolean dataListContainsSearchText = false;
                        JSONArray data = curRow.getJSONArray(DATA_KEY);
                        
                        for(int dataIndex = 0, dataLength = data.length(); dataIndex < dataLength; dataIndex++){
                            if(StringUtils.containsIgnoreCase(data.getString(dataIndex), dataSearchText)){ //No I18N
                                dataListContainsSearchText = true;
                                break;
                            }
                        }
                        
                        canBeAdded = dataListContainsSearchText;
                    }else if(!StringUtils.containsIgnoreCase(curRow.getString(DATA_KEY), dataSearchText)){ //No I18N
                        canBeAdded = false;
                    }
                }
                
                if(canBeAdded){
                    resPolSettingsTableData.put(curRow);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return resPolSettingsTableData;
    }

    /**
     * For a well-known SID the part after the first backslash is kept and looked up in lower case.
     * For example, "DOMAIN\Everyone" becomes "everyone", then "WD", returned as ";WD". An unknown
     * name is logged and gives ";". Other trustees, such as SID strings, are returned unchanged
     * after the semicolon.
     */
    public static String getSDDLTrustee(Boolean isWellKnownSid, String trustee) {
        if(isWellKnownSid){
            trustee = trustee.substring(trustee.indexOf("\\")+1);
            int i = wellKnownPrincipals.indexOf(trustee.toLowerCase());
            if (i > -1) {
                trustee = sddlTrusteeAbbre.get(i);
            }else{
                logger.log(Level.INFO,"Unhandled Trustee in parseSDDLString :: "+trustee);
                trustee = "";
            }
        }
        return ";"+trustee;
    }

    /**
     * The binary string is reversed so that position i holds bit i, and only bits up to the
     * highest set bit are visited. For example, mask 3 gives ";CCDC;". Mask 65536 gives seven "#"
     * characters and then "SD", which becomes ";[^;()]*SD;". Mask 0 gives ";".
     */
    public static String getSDDLAccessMask(Long accessMask){
        StringBuilder sb = new StringBuilder(Long.toBinaryString(accessMask));
        String binaryString = sb.reverse().toString();
        int i=0,j=0;
        String ret = ";";
        for(Character ch : binaryString.toCharArray()){
            // Positions 9 to 15 and 20 to 27 always become "#", whatever their bit value. They
            // never advance j, which keeps j in step with the 17 abbreviations.
            if((i>8 && i<16) || (i>19 && i<28)){
                    ret+="#"; // '#' ==> 0 or 1
            }else{
                if(ch.charValue()=='1'){ ret+=sddlAccessMaskAbbre.get(j); }
                j++;
            }
            i++;
        }
        
        // A result of length 1 means no position produced text, which only mask 0 gives, so the
        // bare ";" is returned. Otherwise each run of "#" becomes a wildcard that excludes
        // semicolons and parentheses, and a closing ";" is added.
        if(ret.length() > 1){
            ret = ret.replaceAll("[#]+","[^;()]*")+";";
        }
        return ret;
    }

    /**
     * Builds a pattern for one ACE. For example, an allow ACE with well-known "DOMAIN\Everyone"
     * and mask 1 gives \((OA|A);[^()]*;CC;[^()]*;WD\). The rights abbreviations must appear in
     * ascending bit order and adjacent, except where wildcards stand, and the trustee must be the
     * ACE's last field.
     */
    public static Pattern parserSDDLString(Boolean isWellKnownSid, Boolean isAllowAce, String trustee, Long accessMask){
        String anyChar=  "[^()]*";
        String match="";
        if(isAllowAce){
            match+="(OA|A);";
        }else{
            match+="(OD|D);";
        }
        match+=anyChar;
        match+=getSDDLAccessMask(accessMask);
        match+=anyChar;
        trustee = getSDDLTrustee(isWellKnownSid,trustee);
        match+=trustee;
        
        Pattern pattern = Pattern.compile("\\("+match+"\\)");
        return pattern;
    }
}
