/*
 * Handles the messages an iOS device sends to its management server and replies with the next
 * command for it. performAction reads the request body as one string, parses it to a DOM with
 * external entities turned off, converts that to an NSDictionary, and branches on which keys are
 * present. Check-in messages and command results update device and app records through
 * DeviceHandler and ApplicationHandler. An Idle status instead takes the next queued task from
 * PushManager and writes back a plist command built by one of the builder methods. Each builder
 * uses the same plist envelope and takes its CommandUUID from the UDID that performAction stores
 * in the shared JSONObject.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IOSOperations extends HttpServlet {
	
	/**
	 * Shared by every static method; request bodies are logged at INFO and caught stack traces at
	 * WARNING.
	 */
	private static Logger logger = Logger.getLogger(IOSOperations.class.getName());
	private static final long serialVersionUID = 1L;

	
    /**
     * The body must be a plist dictionary with a UDID key. Without UDID, the read below it throws,
     * the catch logs the trace, and no body is written.
     */
    public static void performAction(String installationID, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // parseRequest joins the lines without separators, and getBytes encodes them with the
            // platform default charset.
            String xmlData = parseRequest(request);
            // Only the Idle branch sets this, and only then is a command written to the response.
            Boolean performTask = false;
            // Collects fields for whichever handler the branch calls, then the UDID that the reply
            // builders read.
            JSONObject command = new JSONObject();
            // Parsing to a DOM first lets parseXmlFile apply its entity settings before dd-plist
            // converts the tree. A root that is not a dict fails the cast and ends in the catch.
            NSDictionary mainDict = (NSDictionary) XMLPropertyListParser.parse(parseXmlFile(new ByteArrayInputStream(xmlData.getBytes())));
            // Check-in messages carry MessageType. Any other value falls through, and only the
            // UDID is stored.
            if (mainDict.objectForKey("MessageType") != null) {
                if (mainDict.objectForKey("MessageType").toString().equals("Authenticate")) {
                    response.setStatus(HttpServletResponse.SC_OK);
                } else if (mainDict.objectForKey("MessageType").toString().equals("CheckOut")) {
                    // command is still empty at this point.
                    DeviceHandler.removeDeviceFromDB(command, installationID);
                    response.setStatus(HttpServletResponse.SC_OK);
                } else if (mainDict.objectForKey("MessageType").toString().equals("TokenUpdate")) {
                    // The PushMagic string and the raw Token bytes, as base64, are saved together
                    // with the installation.
                    command.put("PushMagic", mainDict.objectForKey("PushMagic").toString());
                    command.put("Token", ((NSData) (mainDict.objectForKey("Token"))).getBase64EncodedData());
                    logger.log(Level.INFO, "Token update was called with " + command);
                    DeviceHandler.addDeviceToDb(command, installationID);
                    response.setStatus(HttpServletResponse.SC_OK);
                }
            } else if (mainDict.objectForKey("RejectionReason") != null) {
                String rejReason = mainDict.objectForKey("RejectionReason").toString();
                NSArray nsArray = (NSArray) mainDict.objectForKey("ErrorChain");
                NSDictionary errorDict = (NSDictionary) nsArray.objectAtIndex(0);
                if (!errorDict.objectForKey("ErrorCode").toString().equals("12023") && !errorDict.objectForKey("ErrorCode").toString().equals("12040")) {
                    String bundleID = errorDict.objectForKey("USEnglishDescription").toString();
                    // The bundle ID is cut out of the description, from index 9 up to one
                    // character before the first " is". For a text like "The app 'com.ex.a' is
                    // gone", " is" sits at 18, so substring(9, 17) gives com.ex.a. If " is" is
                    // absent, the end becomes -2 and substring throws.
                    ApplicationHandler.updateAppStatus(new JSONObject().put(bundleID.substring(9, bundleID.indexOf(" is", 9) - 1), rejReason), installationID);
                }
            } else if (mainDict.objectForKey("QueryResponses") != null) {
                // response from device name query
                NSDictionary deviceName = (NSDictionary) mainDict.objectForKey("QueryResponses");
                // Reads the value under the first key. deviceInfo asks only for DeviceName, so
                // that reply holds a single entry.
                DeviceHandler.updateDeviceName(installationID, deviceName.objectForKey(deviceName.allKeys()[0]).toString());
            } else if (mainDict.objectForKey("Status") != null && mainDict.objectForKey("Status").toString().equals("Idle")) {
                // Idle means the device is asking for its next command.
                performTask = true;
            } else if (mainDict.objectForKey("ManagedApplicationList") != null) {
                NSDictionary appNames = (NSDictionary) mainDict.objectForKey("ManagedApplicationList");
                // Each managed bundle ID maps to its Status string, and the whole map goes to
                // updateAppStatus in one call.
                for (int i = 0; i < appNames.allKeys().length; i++) {
                    String bundleID = appNames.allKeys()[i];
                    NSDictionary withinManagedDict = (NSDictionary) appNames.objectForKey(appNames.allKeys()[i]);
                    String status = withinManagedDict.objectForKey("Status").toString();
                    command.put(bundleID, status);
                }
                ApplicationHandler.updateAppStatus(command, installationID);
            }

            // This is added after the handler calls, so they see command without UDID. The reply
            // builders then read it back as CommandUUID.
            command.put("UDID", mainDict.objectForKey("UDID").toString());
            if (performTask) {
                logger.log(Level.INFO, "Called Perform Task with " + command.toString());

                String plist_response = null;
                // The task is audited before dispatch, even when its TASK value matches no branch.
                JSONObject appDetails = PushManager.getFirstApp(installationID);
                DeviceHandler.addTaskAudit(installationID, "iOS", appDetails.optString("TASK", null));

                // optString returns "" for a missing TASK, so equals cannot hit null. An unmatched
                // task leaves plist_response null, the length call throws, and the catch logs it.
                if (appDetails.optString("TASK").equals("install")) {
                    String appID = appDetails.optString("APP_ID", null);
                    // For install, the device ID comes from the device record. The uninstall
                    // branch reads it from the task record instead.
                    String deviceID = (DeviceHandler.getDeviceDetails(installationID)).optString("DEVICE_ID", null);
                    ApplicationHandler.addAppLink(appID, deviceID);
                    // The application record's App Store ID becomes the iTunesStoreID of the
                    // command.
                    plist_response = pushApp(command, installationID, ApplicationHandler.getAppDetails(appDetails.optString("APP_ID", null)).optString("APP_STORE_ID", null));
                } else if (appDetails.optString("TASK").equals("uninstall")) {
                    String appID = appDetails.optString("APP_ID", null);
                    String deviceID = (appDetails.optString("DEVICE_ID", null));
                    ApplicationHandler.removeAppLink(appID, deviceID);
                    plist_response = removeApp(command, installationID, appDetails.optString("BUNDLE_ID", null));
                } else if (appDetails.optString("TASK").equals("SYNC")) {
                    plist_response = getManagedApps(command, installationID);
                } else if (appDetails.optString("TASK").equals("DEVICEINFO")) {
                    plist_response = deviceInfo(command);
                }
                response.setContentType("application/xml; charset=UTF-8");
                response.setContentLength(plist_response.length());
                response.getWriter().write(plist_response);
                // If more tasks are pending, asks device to performAction again.
                if (appDetails.getBoolean("HASMORE")) {
                     // This wakes the device, which checks in again as Idle and is served the next
                     // queued task.
                     DeviceHandler.pushApps(new String[]{(DeviceHandler.getDeviceDetails(installationID)).optString("DEVICE_ID", null)});
                }
                
            }
        } catch (Exception e) {
            // Any failure in the steps above lands here, and only the stack trace array is logged.
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }


    /**
     * Validation is off and the DTD is swapped for empty input, so parsing reads only the given
     * stream.
     */
    public static Document parseXmlFile(InputStream fileName) throws Exception {
        Document document = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setNamespaceAware(true);
        // With both external entity kinds disabled, entity references cannot pull outside content
        // into the document.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // DTD references resolve to an empty document instead of being fetched
        db.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                return new InputSource(new StringReader(""));
            }
        });
        document = db.parse(fileName);
        return document;
    }

    /**
     * Each line is logged and appended without its line break, decoded with the platform default
     * charset. On a read error, the text gathered so far is returned, possibly empty, and the
     * plist parse in performAction then fails.
     */
    public static String parseRequest(HttpServletRequest request) {
        StringBuilder parsedRequest = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                logger.log(Level.INFO, line);
                parsedRequest.append(line);
            }
            br.close();
        } catch (Exception e) {
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return parsedRequest.toString();
    }


    /**
     * Builds an InstallApplication command. appID is inserted unescaped inside an integer element,
     * so it must be numeric text.
     */
    public static String pushApp(JSONObject command, String installationID, String appID) throws Exception {
        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        plistResponse.append("<dict><key>RequestType</key><string>InstallApplication</string>");
        plistResponse.append("<key>iTunesStoreID</key><integer>");
        plistResponse.append(appID);
        plistResponse.append("</integer>");
        plistResponse.append("<key>ManagementFlags</key><integer>4</integer>");
        JSONObject mdmProps = DeviceEnrollHandler.getMPMProperties();
        // The managed Configuration dictionary is added only when MANAGED_APP_CONFIG is present
        // and true.
        if (mdmProps != null && mdmProps.has("MANAGED_APP_CONFIG") && mdmProps.getBoolean("MANAGED_APP_CONFIG")) {
            // A missing DNS_NAME or PORT becomes an empty string rather than the text null.
            String serverName = mdmProps.opt("DNS_NAME") != null ? mdmProps.optString("DNS_NAME", null) : "";
            String port = mdmProps.opt("PORT") != null ? mdmProps.optString("PORT", null) : "";
            String context = IOSProfileConfigHandler.getContextPath();

            // The context path is appended to the host; for example, host h and context /ctx give
            // h/ctx as serverName.
            serverName = serverName + context;

            plistResponse.append(
                    "<key>Configuration</key><dict><key>serverName</key><string>" + serverName + "</string>" +
                    "<key>serverPort</key>" +
                    "<string>" + port + "</string>"
                    + "<key>serverProtocol</key>"
                    + "<string>https</string>"
                    + "</dict>");
        }
        // Closes the inner Command dictionary opened with RequestType.
        plistResponse.append("<key>ChangeManagementState</key><string>Managed</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        // The device UDID serves as CommandUUID, so every command sent to one device carries the
        // same identifier.
        plistResponse.append("<string>" + command.optString("UDID", null) + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");
        return (plistResponse.toString());
    }

    /**
     * Builds a ManagedApplicationList request. The device's answer comes back through the
     * ManagedApplicationList branch of performAction.
     */
    public static String getManagedApps(JSONObject command, String installationID) throws Exception {
        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        plistResponse.append("<dict><key>RequestType</key><string>ManagedApplicationList</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        plistResponse.append("<string>" + command.optString("UDID", null) + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");

        return (plistResponse.toString());
    }

    /**
     * Same envelope as getManagedApps, but it requests InstalledApplicationList.
     */
    public static String getInstalledApps(JSONObject command, String installationID) throws Exception {
        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        plistResponse.append("<dict><key>RequestType</key><string>InstalledApplicationList</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        plistResponse.append("<string>" + command.optString("UDID", null) + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");

        return (plistResponse.toString());
    }


    /**
     * Builds a DeviceInformation query for DeviceName only, answered later through the
     * QueryResponses branch. On any exception it logs and returns null.
     */
    public static String deviceInfo(JSONObject command) {
        try {
            StringBuilder plistResponse = new StringBuilder();
            plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
            plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
            plistResponse.append("<plist version=\"1.0\">");
            plistResponse.append("<dict><key>Command</key><dict><key>RequestType</key><string>DeviceInformation</string><key>Queries</key><array><string>DeviceName</string></array></dict><key>CommandUUID</key>");
            plistResponse.append("<string>" + command.optString("UDID", null) + "</string>");
            plistResponse.append("</dict></plist>");

            return (plistResponse.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            return (null);
        }
    }

    /**
     * Builds a RemoveApplication command. A null bundleID is appended by StringBuilder as the text
     * null.
     */
    public static String removeApp(JSONObject command, String installationID, String bundleID) throws Exception {
        StringBuilder plistResponse = new StringBuilder();
        plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
        plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        plistResponse.append("<plist version=\"1.0\">");
        plistResponse.append("<dict>");
        plistResponse.append("<key>Command</key>");
        plistResponse.append("<dict><key>RequestType</key><string>RemoveApplication</string><key>Identifier</key><string>");
        plistResponse.append(bundleID);
        plistResponse.append("</string></dict>");
        plistResponse.append("<key>CommandUUID</key>");
        plistResponse.append("<string>" + command.optString("UDID", null) + "</string>");
        plistResponse.append("</dict>");
        plistResponse.append("</plist>");
        return (plistResponse.toString());
    }
}
