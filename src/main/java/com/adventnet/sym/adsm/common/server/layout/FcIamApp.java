/*
 * Carries the settings of one IAM app and turns them into JSON for the client. The settings are
 * filled through setters after construction. Field lists, the tab list and the class names are
 * stored as passed in. The listener class name is resolved reflectively on demand, and child
 * fields can be looked up by id. The constructor only attaches the default resource bundle, so
 * every other field keeps its initializer value until a setter replaces it.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the details of an IAM app and serializes them to JSON.
 */
public class FcIamApp implements FcLayoutRhsConstants, FcLayoutConstants
{
	/**
	 * Initial id and template category; they stay in place unless setIamAppId or
	 * setTemplateCategoryId is called.
	 */
	private Integer iamAppId = 1;  
	private Long templateCategoryId = 5L;
	private String iamAppName = "";
	private String appIconFileName = "";
	private Integer iamCategoryId = null;
	private boolean isSelected = false;

	/**
	 * Hashtable rows that are serialized under the key mandatoryFieldsList, not under their own
	 * name.
	 */
	public ArrayList<Hashtable> fieldsList = null;
	public ArrayList<FcFields> childFieldsList = null;
	/**
	 * Package-private with no getter; outside code reaches it only through setAllFieldsList and
	 * the serialized output.
	 */
	ArrayList<FcFields> allFieldsList = null;
	
	private ArrayList<Hashtable> fcTabList = null;
	
	private String attrDetailFetcherClassName = "";
	private String listenerClassName = "";
	private String bulkListenerClassName = "";
	
	private String mgmtHandlerClassName = "";
	private boolean isModification = false;
	private boolean isRuleAvailable = false;
	private boolean isRuleloadingFirst = false;

	private Long actionId = null;

	/**
	 * Resource bundle set by the constructor; it is not included in the JSON output.
	 */
	private AdventNetResourceBundle rb = null;
	
	public FcIamApp()
	{
		rb = ResourceBundleMgr.getInstance().getBundle();
		this.setRB(rb);
	}
	
	/**
	 * Builds a new JSONObject on every call from the current field values. Lists go through
	 * FcJSONUtility: the Hashtable lists become arrays of objects, and the FcFields lists go
	 * through getJSONString. org.json's put drops a key whose value is null, so an unset
	 * iamCategoryId or actionId is absent from the output rather than present as null. A
	 * JSONException is printed, and the keys added before it are still returned.
	 */
	public JSONObject serializeToJsonObject  ()
	{
		JSONObject jsonObject = new JSONObject();
		try {	
			jsonObject.put("iamAppId", this.iamAppId);
			jsonObject.put("templateCategoryId", this.templateCategoryId);
			
			jsonObject.put("iamAppName", this.iamAppName);
			jsonObject.put("appIconFileName", this.appIconFileName);
			jsonObject.put("iamCategoryId", this.iamCategoryId);
			
			jsonObject.put("mandatoryFieldsList", FcJSONUtility.getJSONArrayOfJSONObject(this.fieldsList));
			jsonObject.put("allFieldsList", FcJSONUtility.getJSONString(this.allFieldsList));
			jsonObject.put("childFieldsList", FcJSONUtility.getJSONString(this.childFieldsList));
			jsonObject.put("isSelected", this.isSelected);
			jsonObject.put("fcTabList", FcJSONUtility.getJSONArrayOfJSONObject(this.fcTabList));
			
			jsonObject.put("attrDetailFetcherClassName", this.attrDetailFetcherClassName);
			jsonObject.put("listenerClassName", this.listenerClassName);
			jsonObject.put("bulkListenerClassName",this.bulkListenerClassName);
			jsonObject.put("mgmtHandlerClassName",this.mgmtHandlerClassName);
			jsonObject.put("isModification",this.isModification);
			jsonObject.put("isRuleAvailable",this.isRuleAvailable);
			jsonObject.put("isRuleloadingFirst",this.isRuleloadingFirst);
			jsonObject.put("actionId",this.actionId);
		} 
		catch (JSONException e) 
		{			
			e.printStackTrace();
		}
		return jsonObject;
		
	}

	/**
	 * Delegates to serializeToJsonObject, so the string carries the same keys and the same
	 * handling of failures.
	 */
	public String serializeToJsonString() 
	{
		JSONObject fcLayoutTabJson = this.serializeToJsonObject();
		return fcLayoutTabJson.toString();
	}
	
        public void setRB (AdventNetResourceBundle rb)
        {
                this.rb = rb;
        }
	public void setTemplateCategoryId (Long templateCategoryId)
	{
		this.templateCategoryId = templateCategoryId;
	}
        public void setActionID (Long actionId)
        {   
                this.actionId = actionId;
        }
        public void setIamAppId (Integer iamAppId)
        {
                this.iamAppId  = iamAppId;
        }
        public void setIamAppName (String iamAppName)
        {
                this.iamAppName  = iamAppName;
        }

        public void setIamCategoryId (Integer iamCategoryId)
        {
                this.iamCategoryId  = iamCategoryId;
        }
        public void setFieldsList (ArrayList<Hashtable> fieldsList)
        {
                this.fieldsList = fieldsList;
        }
        public void setIsSelected (boolean isSelected)
        {
                this.isSelected = isSelected;
        }
	public void setFcTabList(ArrayList<Hashtable> fcTabList) 
	{
		this.fcTabList = fcTabList;
	}
	public void setAttrDetailFetcherClassName(String attrDetailFetcherClassName) 
	{
		this.attrDetailFetcherClassName = attrDetailFetcherClassName;
	}
	public void setListenerClassName(String listenerClassName) 
	{
		this.listenerClassName = listenerClassName;
	}
	public void setBulkListenerClassName(String bulkListenerClassName) 
	{
		this.bulkListenerClassName = bulkListenerClassName;
	}
	public void setMgmtHandlerClassName (String mgmtHandlerClassName)
	{
		this.mgmtHandlerClassName = mgmtHandlerClassName;
	}	
	public void setIsModification (boolean isModification)
        {
                this.isModification = isModification;
        }
	public void setIsRuleAvailable (boolean isRuleAvailable)
        {
                this.isRuleAvailable = isRuleAvailable;
        }
	public void setIsRuleloadingFirst (boolean isRuleloadingFirst)
        {
                this.isRuleloadingFirst = isRuleloadingFirst;
        }

 	public Integer getIamAppId ()
	{
		return this.iamAppId;
	}
	public Long getTemplateCategoryId ()
	{
		return this.templateCategoryId;
	}
	public Long getActionID ()
	{
		return this.actionId;
	}
	public ArrayList<Hashtable> getFcTabList ()
	{
		return this.fcTabList;
	}
	public String getIamAppName()
	{
		return this.iamAppName;
	}
	public Integer getIamCategoryId()
	{
		return this.iamCategoryId;
	}
	public ArrayList<Hashtable> getFieldsList()
	{
		return this.fieldsList;
	}
	public String getAttrDetailFetcherClassName()
	{
		return this.attrDetailFetcherClassName;
	}
	public String getListenerClassName()
	{
		return this.listenerClassName;
	}
	public String getBulkListenerClassName()
	{
		return this.bulkListenerClassName;
	}
	public String getMgmtHandlerClassName()
	{           
		return this.mgmtHandlerClassName;
	}   
	public AdventNetResourceBundle getRb() 
	{
		return this.rb;
	}
	
	public String getAppIconFileName() {
		return this.appIconFileName;
	}

	public boolean getIsSelected() {
		return this.isSelected;
	}
	public void setAppIconFileName(String appIconFileName) {
		this.appIconFileName = appIconFileName;
	}
	public void setChildFieldsList(ArrayList<FcFields> childFieldsList) {
		this.childFieldsList = childFieldsList;
	}

	public void setAllFieldsList(ArrayList<FcFields> allFieldsList) {
		this.allFieldsList = allFieldsList;
	}
	/**
	 * Loads the class named by listenerClassName and creates a new instance on every call, so
	 * callers never share listener state. The class needs an accessible no-argument constructor
	 * and must implement IMgmtListener. If loading, instantiation or the cast fails, the exception
	 * is printed and null is returned.
	 */
	public IMgmtListener getIMgmtListener()
	{				
		IMgmtListener iMgmtListener = null;
		
		try
			{
			Class listenerClass = Class.forName(this.listenerClassName);	
			iMgmtListener = (IMgmtListener)listenerClass.newInstance();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
			
			return iMgmtListener;
	}

	/**
	 * Searches childFieldsList in order and returns the first entry whose id has the same
	 * intValue() as fieldId. A null or empty list returns null without searching.
	 */
	public FcFields getChildFieldObject (Long fieldId)
	{
		FcFields fcFields = null;
		int length = 0;
		if (this.childFieldsList != null && this.childFieldsList.size() > 0)
		{
			length = this.childFieldsList.size();
			for (int i = 0; i < length; i++)
			{
				fcFields = childFieldsList.get(i);
				
				if (fieldId.intValue() == fcFields.getFieldId().intValue())
				{
					return fcFields;
				}
			}
		}	
		// Reached only when no id matched: returns null.
		return null;
	}	
}
