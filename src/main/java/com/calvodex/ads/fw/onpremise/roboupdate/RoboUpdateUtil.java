/*
 * Static helpers for the update download path. They fetch the first line of a response to a POST
 * request, through the proxy from ProxyHandler if one is configured. They read admin e-mail ids
 * from mail settings or from a license XML file, depending on the license code. They grant access
 * to the Patch folder with icacls, or cacls as a fallback, and create folders under server.home.
 * RoboUpdateDownloader uses createFolder, setPatchFolderPermission and PATCH_LOCATION;
 * PatchUpdateTask uses processCreatorURL.
 */
package com.calvodex.ads.fw.onpremise.roboupdate;

import com.adventnet.tools.prevalent.LUtil;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RoboUpdateUtil
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * A path relative to server.home, with a leading separator as createFolder needs.
	 */
	public static final String PATCH_LOCATION = "/Patch/Roboupdate";

	/**
	 * Returns only the first line of the response, or null when any step throws, because
	 * exceptions are logged and not rethrown.
	 */
	public static String processCreatorURL(String creatorURL)
	{
		URLConnection connection = null;
		BufferedReader br = null;
		String patchString = null;
		try
		{
			URL url = new URL(creatorURL);
			String protocolType = url.getProtocol();
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			if (proxySettings != null && proxySettings.length() > 0)
			{
				// PORT is cast to String here, so a numeric JSON port makes the cast throw and the
				// method returns null.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) proxySettings.get("SERVER_NAME"), Integer.parseInt((String) proxySettings.get("PORT"))));
				
				if (protocolType.equals("https"))
				{
					connection = (HttpsURLConnection) url.openConnection(proxy);
				}
				else
				{
					connection = (HttpURLConnection) url.openConnection(proxy);
				}
				
				if (proxySettings.has("USER_NAME"))
				{
					String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
					connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
				}
			}
			else
			{
				if (protocolType.equals("https"))
				{
					connection = (HttpsURLConnection) url.openConnection();
				}
				else
				{
					connection = (HttpURLConnection) url.openConnection();
				}
			}
			// The method must be set before getInputStream, which opens the connection; no request
			// body is written.
			if (protocolType.equals("https"))
			{
				((HttpsURLConnection) connection).setRequestMethod("POST");
			}
			else
			{
				((HttpURLConnection) connection).setRequestMethod("POST");
			}
			// The response is decoded with the platform default charset.
			br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			patchString = br.readLine();
			br.close();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in parsing the URL :" + e.getMessage());//No I18n
		}
		finally
		{
			try
			{
				if (br != null) br.close();
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, " ", e);
			}
		}

		return patchString;
	}

	/**
	 * Returns {"unknown"} when no ids are found or any step throws.
	 */
	public static String[] getEmail()
	{
		String[] emailIds = { "unknown" };
		try
		{
			String licenseType = LicenseManager.getLicenseCode();
			// For license codes F and T, ids come from ADMIN_MAIL_ID split on commas; a blank
			// value keeps {"unknown"}, and one comma gives two entries that are not trimmed.
			if (licenseType.equalsIgnoreCase("F") || licenseType.equalsIgnoreCase("T"))
			{
				JSONObject mailSettings = MailHandler.getMailSettings();
				if (mailSettings != null)
				{
					if (mailSettings.has("ADMIN_MAIL_ID"))
					{
						String temp =  new String(mailSettings.optString("ADMIN_MAIL_ID",null)).trim();
						if(temp != null && !temp.equalsIgnoreCase("")){
							String[] temp1 = mailSettings.optString("ADMIN_MAIL_ID").split(",");
							emailIds = temp1;
						}
					}
				}
			}
			else
			{
				System.getProperty("server.home");

				// For other license codes, ids come from the license XML file in the LUtil license
				// directory.
				File file = new File(LUtil.getDir() +File.separator+ LUtil.getLicenseDir()+File.separator+"AdventNetLicense.xml");		

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// Do not resolve external entities or DTDs from the license file
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(file);
				doc.getDocumentElement().normalize();
				// Takes the first Users element, its first UserInfo child and that element's
				// EmailID attribute split on commas; a missing element raises an exception that
				// the catch turns into {"unknown"}.
				NodeList userList = doc.getElementsByTagName("Users"); // No I18n
				Element userElem = (Element) userList.item(0);
				NodeList userInfoList = userElem.getElementsByTagName("UserInfo"); // No I18n
				Element userInfoElement = (Element) userInfoList.item(0);
				emailIds = userInfoElement.getAttribute("EmailID").split(","); // No I18n
			}// end of else
		}// end of try block
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO,"Error while retrieving the email id from the AdventNetLicense.xml");
		}
		logger.log(Level.INFO, "Emaild id is " + emailIds.toString()); // No I18N
		return emailIds;
	}
	
	/**
	 * Makes sure the Patch folder exists, then grants access on it through icacls if present, else
	 * cacls. Any exception from the commands is rethrown to the caller, which in the downloader
	 * ends the retry.
	 */
	public static void setPatchFolderPermission() throws Exception
	{
		String command = null;
		String params = null;
		File patch = new File(com.calvodex.ads.fw.roboupdate.RoboUpdateUtil.createFolder("\\Patch"));
		String patchFolder = patch.getAbsolutePath();
		try {
			if(!patch.exists())
			{
				command = "cmd";
				params = "/c mkdir '"+patchFolder+"'";
				ProcessUtil.execute(true, command , params);
			}
			
			// Both tools are looked up under the WINDIR environment variable's system32 folder;
			// icacls is preferred when both exist.
			String	icacls = System.getenv("WINDIR") + File.separator +"system32\\icacls.exe";
			File icaclsExe =new File(icacls);
			String cacls = System.getenv("WINDIR") + File.separator + "system32\\cacls.exe"; // No I18N

			File caclsExe = new File(cacls);
			if (icaclsExe.exists()){
				// Three icacls runs: a grant with no propagation and read/execute rights, then a
				// recursive (/T) grant:r that replaces explicit rights with inherited full
				// control, then a recursive grant that continues past errors (/C).
				params = "'"+patchFolder+"' /grant *S-1-5-11:(NP)(RX)";
				ProcessUtil.execute(true, icacls , params);
				params = "'"+patchFolder+"' /T /grant:r *S-1-5-11:(OI)(CI)F";
				ProcessUtil.execute(true, icacls , params);
				params = "'"+patchFolder+"' /T /C /grant *S-1-5-11:(OI)(CI)(F)";
				ProcessUtil.execute(true, icacls , params);
			}
			else if(caclsExe.exists())
			{
				File convertSID = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "ConvertSIDTOAccountName.exe");

				command = convertSID.getAbsolutePath();
				
				// The helper program's output is used as the account name; a null result skips the
				// cacls calls.
				String accountName = ProcessUtil.execute(command);
				if(accountName != null)
				{	
					// /E edits the existing list instead of replacing it; read access on the
					// folder is granted first, then full control recursively with /T and /C.
					params = "'"+patchFolder+"' /E /G "+accountName+":R";
					ProcessUtil.execute(true, cacls , params);
					params = "'"+patchFolder+"' /E /T /C /G "+accountName+":F";
					ProcessUtil.execute(true, cacls , params);
				}
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Concatenates server.home and folderName with no separator, so folderName must start with
	 * one; an unset server.home yields a path starting with "null". The path is returned even if
	 * mkdirs fails.
	 */
	public static String createFolder(String folderName)
	{
		String homeDir = System.getProperty("server.home");
		String folder = homeDir + folderName ;
		File file = new File(folder);
		if(!file.exists())
		{
			file.mkdirs();
		}
		return folder;
	}
	
}
