/*
 * Handles the check-in and command-response traffic of iOS devices. performAction reads the
 * request body with parseRequest, parses it as an Apple property list with the plist DTD answered
 * locally, and branches on which top-level keys the device sent. Check-in messages add or remove
 * the device record, and command results update app status or the device name. An Idle status asks
 * PushManager for the device's next queued task, and one builder (pushApp, removeApp,
 * getManagedApps or deviceInfo) turns that task into a plist command written back as the response
 * body. Each builder reads the UDID from the shared command JSON as its CommandUUID, so that key
 * must be set before a builder runs.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.iam.security.SecurityUtil;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.io.BufferedInputStream;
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

public class IOSOperations extends HttpServlet 
{
	private static Logger logger=Logger.getLogger(IOSOperations.class.getName());
	private static final long serialVersionUID = 1L;

	/**
	 * Only one branch of the if/else chain runs per request, tried in this order: MessageType,
	 * RejectionReason, QueryResponses, an Idle Status, then ManagedApplicationList. Any exception,
	 * such as a non-dictionary root, a missing key or a failed handler call, is only logged, so
	 * the response keeps whatever was set before the failure.
	 */
	public static void performAction(String installationID, HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
	{
		try
		{
			String xmlData = parseRequest(request);
			// Becomes true only on an Idle status; the task is then handled after the UDID has
			// been recorded.
			Boolean performTask=false;
			// Serves both as the payload for the DeviceHandler and ApplicationHandler calls and as
			// the carrier of the UDID for the builders. In the ManagedApplicationList branch it
			// also collects bundle ID to status pairs.
			JSONObject command=new JSONObject();

			InputStream inputStream = new ByteArrayInputStream(xmlData.getBytes()); 

			if (!inputStream.markSupported()) 
			{ 
				inputStream = new BufferedInputStream(inputStream); 
			} 

			// The resolver answers the plist DOCTYPE with empty content, and XMLPropertyListParser
			// then turns the DOM into NSObject values; the cast fails if the root is not a
			// dictionary.
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder(); 
			builder.setEntityResolver(new PlistDtdResolver()); 
			NSDictionary mainDict = (NSDictionary)XMLPropertyListParser.parse(builder.parse(inputStream)); 

		// MessageType values other than the three below take no action here beyond the UDID being
		// recorded.
		if(mainDict.objectForKey("MessageType")!=null)
		  {
			if(mainDict.objectForKey("MessageType").toString().equals("Authenticate")){
				response.setStatus(200);
			}
			
			else if(mainDict.objectForKey("MessageType").toString().equals("CheckOut"))
			{
				// CheckOut passes the still-empty command object.
				DeviceHandler.removeDeviceFromDB(command, installationID);
				response.setStatus(200);
			}

			else if(mainDict.objectForKey("MessageType").toString().equals("TokenUpdate")){
				command.put("PushMagic",mainDict.objectForKey("PushMagic").toString());
				// The token arrives as plist data and is stored as Base64 text.
				command.put("Token", ((NSData)mainDict.objectForKey("Token")).getBase64EncodedData());
				logger.log(Level.INFO,"Token update was called");
				DeviceHandler.addDeviceToDb(command,installationID);
				response.setStatus(200);
			}
		  }
			else if(mainDict.objectForKey("RejectionReason")!=null){
				String rejReason=mainDict.objectForKey("RejectionReason").toString();
				// Only the first entry of ErrorChain is read.
				NSArray nsArray=(NSArray)mainDict.objectForKey("ErrorChain");
				NSDictionary errorDict=(NSDictionary)nsArray.objectAtIndex(0);
				// Error codes 12023 and 12040 skip the update; any other code records the
				// rejection reason under the bundle ID.
				if(!(errorDict.objectForKey("ErrorCode").toString()).equals("12023") && !(errorDict.objectForKey("ErrorCode").toString()).equals("12040")){
					// The ID is taken from index 9 up to one character before the first " is"
					// found from index 9. For example, a 9-character prefix, then com.a.b, one
					// closing character and " is ..." puts " is" at 17, so substring(9, 16) yields
					// com.a.b. If " is" is absent, the end index becomes -2 and the exception is
					// caught below.
					String bundleID=errorDict.objectForKey("USEnglishDescription").toString();
					// the bundle ID is cut out of the English error description
					ApplicationHandler.updateAppStatus(new JSONObject().put(bundleID.substring(9, bundleID.indexOf(" is", 9)-1),rejReason), installationID);
				}
			}
			else if(mainDict.objectForKey("QueryResponses")!=null)
			{
				NSDictionary queryResponses=(NSDictionary)mainDict.objectForKey("QueryResponses");            
				// The value under the first key is taken as the device name. deviceInfo queries
				// only DeviceName, so a single key is expected.
				DeviceHandler.updateDeviceName(installationID,queryResponses.objectForKey(queryResponses.allKeys()[0]).toString());
			}
			
			else if(mainDict.objectForKey("Status")!=null && mainDict.objectForKey("Status").toString().equals("Idle"))
			{
				performTask=true;
			}

			else if(mainDict.objectForKey("ManagedApplicationList")!=null)
			{
				String status;
				NSDictionary appNames=(NSDictionary)mainDict.objectForKey("ManagedApplicationList");

				// Each bundle ID in the list is mapped to its reported Status and sent in one
				// updateAppStatus call.
				for(int i=0;i<appNames.allKeys().length;i++)
				{
					String bundleID=appNames.allKeys()[i];
					NSDictionary withinManagedDict=(NSDictionary)appNames.objectForKey(appNames.allKeys()[i]);
					status=withinManagedDict.objectForKey("Status").toString();
					command.put(bundleID, status);
				}
				ApplicationHandler.updateAppStatus(command, installationID);
			}
			
			// This runs after every branch. A missing UDID throws here, so an Idle check-in
			// without a UDID gets no command.
			command.put("UDID", mainDict.objectForKey("UDID").toString());
			if(performTask)
			{
				String plistResponse=null;
				logger.log(Level.INFO,"Called Perform Task with "+command.toString());
				// The task record supplies TASK, APP_ID, DEVICE_ID, BUNDLE_ID and HASMORE.
				JSONObject appDetails=PushManager.getFirstApp(installationID);
				// The audit entry is written before the command is built.
				DeviceHandler.addTaskAudit(installationID,"iOS",appDetails.optString("TASK",null));
				if(appDetails.optString("TASK").equals("install"))
				{
					String appID=appDetails.optString("APP_ID",null);
					// Install looks up the device ID from the installation, while uninstall uses
					// DEVICE_ID from the task record.
					String deviceID=DeviceHandler.getDeviceDetails(installationID).optString("DEVICE_ID",null);
					
					ApplicationHandler.addAppLink(appID, deviceID);
					// The app's App Store ID becomes the iTunesStoreID of the install command.
					plistResponse=pushApp(command, installationID, ApplicationHandler.getAppDetails(appDetails.optString("APP_ID",null)).optString("APP_STORE_ID",null));
				}
				else if(appDetails.optString("TASK").equals("uninstall"))
				{
					String appID=appDetails.optString("APP_ID",null);
					String deviceID=appDetails.optString("DEVICE_ID",null);
					
					ApplicationHandler.removeAppLink(appID, deviceID);
					plistResponse=removeApp(command, installationID,appDetails.optString("BUNDLE_ID",null));
				}
				else if(appDetails.optString("TASK").equals("SYNC"))
				{
					plistResponse=getManagedApps(command, installationID);
				}
				else if(appDetails.optString("TASK").equals("DEVICEINFO"))
				{
					plistResponse=deviceInfo(command);
				}

					response.setContentType("application/xml; charset=UTF-8");
					response.setContentLength(plistResponse.length());	
					response.getWriter().write(plistResponse);

					// This runs after the body has been written; when the task record reports more
					// pending, pushApps is called with this device's ID.
					if(appDetails.getBoolean("HASMORE"))
					{
						DeviceHandler.pushApps(new String[]{DeviceHandler.getDeviceDetails(installationID).optString("DEVICE_ID",null)});
					}

			}
		} 
		catch(Exception e)
		{
			logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
		}

	}
	
	/**
	 * Parses without validation or external entities; every external entity, whatever its
	 * system ID, resolves to empty content and is never fetched.
	 */
	public static Document parseXmlFile(InputStream inputStream) throws Exception 
	{ 
		Document document = null; 
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance(); 
		documentBuilderFactory.setValidating(false); 
		documentBuilderFactory.setNamespaceAware(true); 
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); 
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); 
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder(); 
		documentBuilder.setEntityResolver(new EntityResolver() { 
			@Override 
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException { 
				return new InputSource(new StringReader("")); 
			} 
		}); 
		// The stream is not closed here; the caller keeps ownership of it.
		document = documentBuilder.parse(inputStream); 
		return document; 
	}

	// Method to parse the request
	public static String parseRequest(HttpServletRequest request)
	{
		// readLine strips line terminators and the lines are appended without separators, so a
		// multi-line body is joined into one line. The bytes are decoded with the platform default
		// charset. On failure, whatever was read so far is returned, possibly an empty string,
		// which then fails to parse in performAction.
		StringBuilder parsedRequest=new StringBuilder();
		String line=null;
		try 
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream()));
			while((line=br.readLine())!=null)
			{
				parsedRequest.append(line);
			}
			br.close();
		} 
		catch(Exception e)
		{
			logger.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
		}
		return parsedRequest.toString();
	}

	/**
	 * Builds an InstallApplication command whose iTunesStoreID is the given App Store ID and which
	 * asks for the app to become managed.
	 */
	public static String pushApp(JSONObject command,String installationID,String appID) throws Exception
	{
		StringBuilder plistResponse =new StringBuilder();
		plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
		plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		plistResponse.append("<plist version=\"1.0\">");
		plistResponse.append("<dict>");
		plistResponse.append("<key>Command</key>");
		plistResponse.append("<dict><key>RequestType</key><string>InstallApplication</string><key>iTunesStoreID</key><integer>");
		plistResponse.append(appID);
		plistResponse.append("</integer><key>ManagementFlags</key><integer>4</integer>");

		//managed app configuration
		JSONObject mdmProps = DeviceEnrollHandler.getMPMProperties();
		// The Configuration dictionary is added only when the MANAGED_APP_CONFIG property exists
		// and is true.
		if(mdmProps!= null && mdmProps.has(MDMConstants.MANAGED_APP_CONFIG) && mdmProps.getBoolean(MDMConstants.MANAGED_APP_CONFIG))
		{
			// JSONObject.get throws if DNS_NAME or PORT is absent, and that exception leaves
			// pushApp.
			String serverName = mdmProps.get(MDMConstants.DNS_NAME) != null ? mdmProps.optString(MDMConstants.DNS_NAME, null) : "";
			String port = mdmProps.get(MDMConstants.PORT) != null ? mdmProps.optString(MDMConstants.PORT, null) : "";
			String context = IOSProfileConfigHandler.getContextPath();
			// The context path is appended directly to the DNS name with no separator added.
			serverName = serverName + context;
			plistResponse.append("<key>Configuration</key>"+
					"<dict><key>serverName</key>"+
					"<string>"+serverName+"</string>"+
					"<key>serverPort</key>"+
					"<string>"+port+"</string>"+ 
					"<key>serverProtocol</key>"+
					"<string>https</string>"+
					"</dict>");
		} //end of configuration


		// This entry also closes the inner Command dictionary.
		plistResponse.append("<key>ChangeManagementState</key><string>Managed</string></dict>");
		plistResponse.append("<key>CommandUUID</key>");
		plistResponse.append("<string>"+command.optString("UDID",null)+"</string>");
		plistResponse.append("</dict>");

		plistResponse.append("</plist>");
		return plistResponse.toString();
	}
	

	/**
	 * The device answers this ManagedApplicationList request with the list handled by
	 * performAction's ManagedApplicationList branch.
	 */
	public static String getManagedApps(JSONObject command,String installationID) throws Exception
	{
		StringBuilder plistResponse =new StringBuilder();
		plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
		plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		plistResponse.append("<plist version=\"1.0\">");
		plistResponse.append("<dict>");
		plistResponse.append("<key>Command</key>");
		plistResponse.append("<dict><key>RequestType</key><string>ManagedApplicationList</string></dict>");
		plistResponse.append("<key>CommandUUID</key>");
		plistResponse.append("<string>"+command.optString("UDID",null)+"</string>");
		plistResponse.append("</dict>");

		plistResponse.append("</plist>");
		return plistResponse.toString();
	}

	/**
	 * Uses the same envelope as getManagedApps but requests InstalledApplicationList.
	 */
	public static String getInstalledApps(JSONObject command,String installationID) throws Exception
	{
		StringBuilder plistResponse =new StringBuilder();
		plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
		plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		plistResponse.append("<plist version=\"1.0\">");
		plistResponse.append("<dict>");
		plistResponse.append("<key>Command</key>");
		plistResponse.append("<dict><key>RequestType</key><string>InstalledApplicationList</string></dict>");
		plistResponse.append("<key>CommandUUID</key>");
		plistResponse.append("<string>"+command.optString("UDID",null)+"</string>");
		plistResponse.append("</dict>");

		plistResponse.append("</plist>");
		return plistResponse.toString();
	}
	
	/**
	 * Queries only DeviceName, and the reply reaches performAction's QueryResponses branch.
	 * Returns null if building the string throws.
	 */
	public static String deviceInfo(JSONObject command)
	{
		try
		{
			StringBuilder plistResponse =new StringBuilder();
			plistResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			plistResponse.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"");
			plistResponse.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
			plistResponse.append("<plist version=\"1.0\">");
			plistResponse.append("<dict><key>Command</key><dict><key>RequestType</key><string>DeviceInformation</string><key>Queries</key><array><string>DeviceName</string></array></dict><key>CommandUUID</key>");
			plistResponse.append("<string>"+command.optString("UDID",null)+"</string>");
			plistResponse.append("</dict></plist>");

			return plistResponse.toString();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,java.util.Arrays.toString(e.getStackTrace()));
		}
		return null;
		
	}
	

	/**
	 * The Identifier carries the bundle ID of the app to remove.
	 */
	public static String removeApp(JSONObject command,String installationID,String bundleID) throws Exception
	{
		StringBuilder plistResponse =new StringBuilder();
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
		plistResponse.append("<string>"+command.optString("UDID",null)+"</string>");
		plistResponse.append("</dict>");
		plistResponse.append("</plist>");
		return plistResponse.toString();
	}

	// Resolves the Apple plist DTD to an empty document instead of fetching it
	private static class PlistDtdResolver implements EntityResolver 
	{ 
		/**
		 * Both the older and the current Apple plist public IDs are matched.
		 */
		private static final String PLIST_PUBLIC_ID_1 = "-//Apple Computer//DTD PLIST 1.0//EN"; 
		private static final String PLIST_PUBLIC_ID_2 = "-//Apple//DTD PLIST 1.0//EN"; 

		PlistDtdResolver() {}

		@Override 
		public InputSource resolveEntity(String publicId, String systemId) { 
			if (PLIST_PUBLIC_ID_1.equals(publicId) || PLIST_PUBLIC_ID_2.equals(publicId)) { 
				return new InputSource(new ByteArrayInputStream(new byte[]{})); 
			} 
			// Returning null leaves any other entity to the parser's default resolution.
			return null; 
		} 
	} 
	
}
