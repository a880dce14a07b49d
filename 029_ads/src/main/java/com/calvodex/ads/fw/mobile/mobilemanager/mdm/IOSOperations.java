/*
 * Handles iOS MDM traffic: performAction reads the request body through parseRequest, parses it as
 * a plist, and branches on its keys. Check-in messages (Authenticate, CheckOut, TokenUpdate),
 * command rejections, device-name query answers and managed-app lists each update device or app
 * records through DeviceHandler and ApplicationHandler. When the device reports Idle, the next
 * pending task from PushManager picks one of the command builders (pushApp, removeApp,
 * getManagedApps, deviceInfo), and that plist is written back. Every builder sets CommandUUID from
 * the "UDID" field of the JSON passed in. parseXmlFile is a separate DOM parser that does not load
 * external entities or DTDs.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

/****************************************************
 * <p/>
 * This class contains all the Operation for IOS
 * i.e install/uninstall apps,sending pending
 * apps and getting installed app list  in various
 * format
 *
 ****************************************************/
public class IOSOperations extends HttpServlet {

    /**
     * Shared by every static method; failures are logged as a stack-trace array and never
     * rethrown.
     */
    private static Logger out = Logger.getLogger(IOSOperations.class.getName());
    private static final long serialVersionUID = 1L;

    /*****************************************
     * Handles a check-in or command response sent by an iOS device and, when the device
     * reports Idle, replies with the next pending command
     *******************************************/
    public static void performAction(String installationID, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


        try {

            // Lines are concatenated without separators, so the whole body arrives as one string
            // before parsing.
            String xmlData = IOSOperations.parseRequest(request);
            // Only the Idle branch sets this flag, and only then is a command written back.
            Boolean performTask = false;
            // Holds different data per branch: token fields for TokenUpdate, bundle id to status
            // pairs for a managed app list, and the UDID for every message.
            JSONObject deviceData = new JSONObject();
            // A root that is not a dictionary throws ClassCastException, which is caught at the
            // end, leaving the response without a body.
            NSDictionary mainDict = (NSDictionary) PropertyListParser.parse(xmlData.getBytes());
            // Check-in messages carry MessageType, while command results do not, so this else-if
            // chain keeps the two kinds apart.
            if (mainDict.objectForKey("MessageType") != null) {
                if (mainDict.objectForKey("MessageType").toString().equals("Authenticate")) {
                    // Authenticate is acknowledged with 200 and nothing is stored.
                    response.setStatus(200);

                } else if (mainDict.objectForKey("MessageType").toString().equals("CheckOut")) {
                    // deviceData is still empty at this point; the record is removed by
                    // installation ID.
                    DeviceHandler.removeDeviceFromDB(deviceData, installationID);
                    response.setStatus(200);
                } else if (mainDict.objectForKey("MessageType").toString().equals("TokenUpdate")) {
                    deviceData.put("PushMagic", mainDict.objectForKey("PushMagic").toString());
                    // The Token arrives as binary plist data and is stored as its base64 text.
                    deviceData.put("Token", ((NSData) mainDict.objectForKey("Token")).getBase64EncodedData());
                    out.log(Level.INFO,"Token update was called with " +deviceData);
                    DeviceHandler.addDeviceToDb(deviceData, installationID);
                    response.setStatus(200);
                }
            } else if (mainDict.objectForKey("RejectionReason") != null) {
                String rejReason = mainDict.objectForKey("RejectionReason").toString();
                // Only the first entry of ErrorChain is examined.
                NSArray nsArray = (NSArray) mainDict.objectForKey("ErrorChain");
                NSDictionary errorDict = (NSDictionary) nsArray.objectAtIndex(0);
                // For these two error codes, no app status is recorded.
                if (!errorDict.objectForKey("ErrorCode").toString().equals("12023") && !errorDict.objectForKey("ErrorCode").toString().equals("12040")) {
                    String bundleID = errorDict.objectForKey("USEnglishDescription").toString();
                    // The bundle id is cut from the description by fixed offsets, from index 9 up
                    // to two characters before the first "is". For example, if "is" first occurs
                    // at index 30, characters 9 to 27 are taken. A description with no "is" gives
                    // an end index of -3, which throws and is caught.
                    ApplicationHandler.updateAppStatus(new JSONObject().put(bundleID.substring(9, bundleID.indexOf("is") - 2), rejReason), installationID);
                }

            }

            else if (mainDict.objectForKey("QueryResponses") != null) {
                NSDictionary deviceName = (NSDictionary) mainDict.objectForKey("QueryResponses");
                // Only the value under the first key is used as the device name, matching
                // deviceInfo, which queries DeviceName alone.
                DeviceHandler.updateDeviceName(installationID,deviceName.objectForKey(deviceName.allKeys()[0]).toString());
            }

            else if (mainDict.objectForKey("Status") != null && mainDict.objectForKey("Status").toString().equals("Idle")) {
                // Idle means the device is asking for its next command.
                performTask = true;
            }

            else if (mainDict.objectForKey("ManagedApplicationList") != null) {
                NSDictionary appNames = (NSDictionary) mainDict.objectForKey("ManagedApplicationList");
                // allKeys() is called on each pass, and the key found at index parser is used both
                // as the bundle id and for the lookup.
                for (int parser = 0; parser < appNames.allKeys().length; parser++) {
                    String bundleID = appNames.allKeys()[parser];
                    NSDictionary withinManagedDict = (NSDictionary) appNames.objectForKey(appNames.allKeys()[parser]);
                    String status = withinManagedDict.objectForKey("Status").toString();
                    deviceData.put(bundleID, status);
                }
                // All statuses from the list are sent in a single update call.
                ApplicationHandler.updateAppStatus(deviceData, installationID);
            }

            // Runs after every branch. A message without UDID throws here, after the branch's
            // database changes have already been made, so no command is sent.
            deviceData.put("UDID", mainDict.objectForKey("UDID").toString());

            if (performTask) {
                out.log(Level.INFO,"Called Perform Task with "+deviceData.toString());
                String plist_response = null;
                // The returned task is read for TASK, APP_ID, DEVICE_ID, BUNDLE_ID and HASMORE.
                JSONObject appDetails = PushManager.getFirstApp(installationID);
                // The audit entry is written before the command is built.
                DeviceHandler.addTaskAudit(installationID, "iOS",appDetails.getString("TASK"));
                if (appDetails.getString("TASK").equals("install")) {
                    String appID = appDetails.getString("APP_ID");
                    // Install resolves the device id from the installation ID, while uninstall
                    // takes DEVICE_ID from the task record itself.
                    String deviceID = DeviceHandler.getDeviceDetails(installationID).getString("DEVICE_ID");
                    ApplicationHandler.addAppLink(appID, deviceID);
                    // The app's APP_STORE_ID becomes the iTunesStoreID of the InstallApplication
                    // command.
                    plist_response = IOSOperations.pushApp(deviceData, installationID, ApplicationHandler.getAppDetails(appDetails.getString("APP_ID")).getString("APP_STORE_ID"));
                } else if (appDetails.getString("TASK").equals("uninstall")) {
                    String appID = appDetails.getString("APP_ID");
                    String deviceID = appDetails.getString("DEVICE_ID");
                    ApplicationHandler.removeAppLink(appID, deviceID);
                    plist_response = IOSOperations.removeApp(deviceData, installationID, appDetails.getString("BUNDLE_ID"));
                } else if (appDetails.getString("TASK").equals("SYNC")) {
                    plist_response = IOSOperations.getManagedApps(deviceData, installationID);
                } else if (appDetails.getString("TASK").equals("DEVICEINFO")) {
                    plist_response = IOSOperations.deviceInfo(deviceData);
                }
                response.setContentType("application/xml; charset=UTF-8");
                response.setContentLength(plist_response.length());
                response.getWriter().write(plist_response);

                // When more tasks are pending, pushApps is called for this device so the remaining
                // tasks are handled.
                if (appDetails.getBoolean("HASMORE")) {
                    DeviceHandler.pushApps(new String[]{DeviceHandler.getDeviceDetails(installationID).getString("DEVICE_ID")});
                }

            }
        } catch (Exception e) {
            // Any failure ends here, so the device gets whatever status and body were set before
            // the exception.
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }


    /******
     * This method parses a xml file using Document Builder which creates Document representation of XML and
     * dont validate the DTD
     *****************************/
    public static Document parseXmlFile(InputStream fileName) throws Exception {

        Document document = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // No DTD validation is performed, and external general and parameter entities are turned
        // off below.
        dbf.setValidating(false);
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        // Each external reference, such as the plist DOCTYPE's DTD, resolves to empty input, so
        // nothing is fetched while parsing.
        db.setEntityResolver(new org.xml.sax.EntityResolver() {
            public org.xml.sax.InputSource resolveEntity(String publicId, String systemId)
                    throws org.xml.sax.SAXException, IOException {

                return new org.xml.sax.InputSource(new StringReader(""));
            }
        });
        document = db.parse(fileName);
        return document;
    }


    /******
     * This method parses the request and returns the string data of the request
     ****************************/
    public static String parseRequest(HttpServletRequest request) {
        StringBuilder parsedRequest = new StringBuilder();
        try {
            // No charset is given, so the stream is decoded with the platform default.
            BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Every body line is logged at INFO before it is appended.
                out.log(Level.INFO,line);
                parsedRequest.append(line);
            }
            br.close();
        } catch (Exception e) {
            // On a read failure, whatever was read so far is returned.
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return parsedRequest.toString();
    }

    /*****
     * The method performs install app operation for IOS devices
     * in form of Plist data
     *****************************/
    public static String pushApp(JSONObject command, String installationID, String appID) throws Exception {


        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        plistResponse.append("<dict><key>RequestType</key><string>InstallApplication</string><key>iTunesStoreID</key><integer>");
        // appID is placed unescaped inside the integer element.
        plistResponse.append(appID);
        plistResponse.append("</integer><key>ManagementFlags</key><integer>4</integer>");

        // A managed app Configuration dictionary is added only when the MDM properties have
        // MANAGED_APP_CONFIG set to true.
        JSONObject mdmProps = DeviceEnrollHandler.getMPMProperties();
        if (mdmProps != null && mdmProps.has(MDMConstants.MANAGED_APP_CONFIG) && mdmProps.getBoolean(MDMConstants.MANAGED_APP_CONFIG)) {
            // A missing DNS_NAME or PORT becomes an empty string rather than failing.
            String serverName = mdmProps.opt(MDMConstants.DNS_NAME) != null ? mdmProps.getString(MDMConstants.DNS_NAME) : "";
            String port = mdmProps.opt(MDMConstants.PORT) != null ? mdmProps.getString(MDMConstants.PORT) : "";
            String context = CommonUtil.getContextPath();
            if (!context.equals("")) {
                // A non-empty context path is appended to the host; for example, a DNS name of
                // "host" with context "/ctx" gives "host/ctx".
                serverName += context;
            }
            plistResponse.append("<key>Configuration</key>" +
                    "<dict>" +
                    "<key>serverName</key>" +
                    "<string>" + serverName + "</string>" +
                    "<key>serverPort</key>" +
                    "<string>" + port + "</string>" +
                    "<key>serverProtocol</key>" +
                    "<string>https</string>" +
                    "</dict>");
        }

        // This closes the inner Command dictionary after marking the app as Managed.
        plistResponse.append("<key>ChangeManagementState</key><string>Managed</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        // performAction passes deviceData here, which carries the UDID set after its branch chain.
        plistResponse.append("<string>" + command.getString("UDID") + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");
        return plistResponse.toString();

    }

    /********
     * This method make a request to getManagedApps with RequestType as ManagedApplicationList in Plistformat and return
     * the request value
     *****************************/
    public static String getManagedApps(JSONObject command, String installationID) throws Exception {


        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        // The device answers this with a ManagedApplicationList, which performAction turns into
        // app status updates.
        plistResponse.append("<dict><key>RequestType</key><string>ManagedApplicationList</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        plistResponse.append("<string>" + command.getString("UDID") + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");
        return plistResponse.toString();

    }


    /********
     * This method makes a request with RequestType as InstalledApplicationList in Plist format and returns
     * the request value
     *******************************/
    public static String getInstalledApps(JSONObject command, String installationID) throws Exception {


        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        // Same layout as getManagedApps, but it requests InstalledApplicationList.
        plistResponse.append("<dict><key>RequestType</key><string>InstalledApplicationList</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        plistResponse.append("<string>" + command.getString("UDID") + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");
        return plistResponse.toString();

    }


    /********
     * This method makes a DeviceInformation request in Plist format that queries
     * the device name, or returns null on failure
     *******************************/
    public static String deviceInfo(JSONObject queryData) {
        try {

            StringBuilder plistResponse = new StringBuilder();
            {
                plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
                plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
                plistResponse.append("<plist version=\"1.0\">");
                // Only DeviceName is queried; the answer returns under QueryResponses.
                plistResponse.append("<dict><key>Command</key><dict><key>RequestType</key>" +
                        "<string>DeviceInformation</string><key>Queries</key><array><string>DeviceName</string></array></dict><key>CommandUUID</key>");
                plistResponse.append("<string>" + queryData.getString("UDID") + "</string>");
                plistResponse.append("</dict></plist>");
            }
            return plistResponse.toString();
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }


    /********
     * This method makes a RemoveApplication request for appIdentifier in Plist format and returns
     * the request value
     *******************************/
    public static String removeApp(JSONObject command, String installationID, String appIdentifier) throws Exception {


        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        plistResponse.append("<dict><key>RequestType</key><string>RemoveApplication</string><key>Identifier</key><string>");
        // performAction passes the task's BUNDLE_ID as this identifier.
        plistResponse.append(appIdentifier);
        plistResponse.append("</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        plistResponse.append("<string>" + command.getString("UDID") + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");
        return plistResponse.toString();

    }


}
