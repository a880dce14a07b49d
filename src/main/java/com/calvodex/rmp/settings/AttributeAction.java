/*
 * Serves HTTP requests for custom attribute settings, each reading a JSON "req" parameter carrying
 * a domainId and writing a JSON reply. reloadAttributes reloads the domain's optional attributes;
 * addNewAttribute looks up an attribute by LDAP name and object type, adds its mask to backup
 * settings on success or returns a mapped error; reloadAttributeData returns multi-value details,
 * attribute details and the domain's saved attributes. The stateless singleton is created lazily.
 * Any exception is printed and swallowed, so the reply may have no body.
 */
package com.calvodex.rmp.settings;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.constants.CustomAttributeStatus;
import com.calvodex.rmp.db.dbhelper.GetAttributeData;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AttributeAction
{

	public static volatile AttributeAction instance = null;

	private AttributeAction()
	{
	}

	/**
	 * Double-checked locking; the volatile field makes other threads see a fully built instance.
	 */
	public static AttributeAction getInstance()
	{
		if (instance == null)
		{
			synchronized (AttributeAction.class)
			{
				if (instance == null)
				{
					instance = new AttributeAction();
				}
			}
		}
		return instance;
	}	
	
	public void reloadAttributes(HttpServletRequest request, HttpServletResponse response)  {
		try {
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
			// A missing or malformed "req" throws here, is caught below, and nothing is written.
			JSONObject input = new JSONObject(request.getParameter("req"));
			JSONObject output = new JSONObject();
			Long domainId = input.getLong("domainId");
			JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
			AttributeHandler.loadOptionalAttributes(domainDetails);
			// "completed" is sent only when loadOptionalAttributes returns without throwing.
			output.put("status", "completed");
			out.println(output);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addNewAttribute(HttpServletRequest request, HttpServletResponse response)  {
		try {
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject input = new JSONObject(request.getParameter("req"));
			Long domainId = input.getLong("domainId");
			// The name goes through replaceChar and is then URL-decoded, so the client sends it
			// encoded.
			String ldapName = URLDecoder.decode(GeneralUtil.replaceChar(input, "ldapName"), "utf-8");
			// The client's object type is shifted up by one, e.g. 0 becomes 1, before lookup and
			// storage.
			int objectType = input.getInt("objectType") + 1;
			JSONObject output = new JSONObject();
			JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
			
			JSONObject result = AttributeHandler.getAttributeData(domainDetails, ldapName, objectType);
			// "d" holds a status code: 0 is success, other codes become text via
			// CustomAttributeStatus, and an absent "d" is reported as UnknownError.
			if(result.has("d")){
				if(result.getInt("d") == 0){
					// Wrapped in a one-element list because addAttrToBackupSettings takes a list.
					ArrayList<Integer> attrList = new ArrayList<Integer>();
					attrList.add(result.getInt("attrMask"));
					AttributeHandler.addAttrToBackupSettings(attrList, objectType);
					output.put("attrMask", result.getInt("attrMask"));
					output.put("displayName", result.getString("displayName"));
					output.put("isMultivalued", result.getBoolean("isMultivalued"));
				} else {
					output.put("error", CustomAttributeStatus.getStatus(result.getInt("d")));
				}
			}else{
				output.put("error", CustomAttributeStatus.getStatus(CustomAttributeStatus.UnknownError.statusId));
			}
			out.println(output);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reloadAttributeData(HttpServletRequest request, HttpServletResponse response)  {
		try {
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject output = new JSONObject();
			JSONObject input = new JSONObject(request.getParameter("req"));
			Long domainId = input.getLong("domainId");
			// Only the saved attributes depend on domainId; the other two lookups take no domain.
			output.put("MULTI_VALUE", GetAttributeData.getMultiValueDetails());
			output.put("ATTRIBUTE_DATA", GetAttributeData.getAttributeDetails());
			output.put("SAVED_ATTRIBUTES" ,BackupSettings.getBackupSettings(domainId).attributes);
			out.println(output);
		} catch (Exception e) {
			e.printStackTrace();		
		}
	}
}
