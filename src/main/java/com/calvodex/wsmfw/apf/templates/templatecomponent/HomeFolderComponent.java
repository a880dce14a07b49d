/*
 * Represents a home-folder choice as a JSON object in one of two modes: a local path
 * (IS_HOME_FOLDER true with LOCAL_PATH) or a connected share (CONNECT_DROPDOWN, CONNECT and
 * CREATE_NEW_SHARE). getUIComponentValues builds that object from the UI, and
 * fillUIComponentValues writes it back to the UI. fillComponentNativeValues decides whether native
 * data may replace the current value. isModified compares two such objects using only the keys of
 * the selected mode, and getUIDisplayValue turns the value into labelled rows.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFolderComponent extends TemplateComponent 
{
    protected Object getUIComponentValues(ArrayList<TemplateUIComponent> layoutList) 
    {
    	JSONObject homeFolder = new JSONObject();
    	
    	// The mode defaults to local path, so a layout with no homeFolder selection, or with an
    	// unknown choice, yields IS_HOME_FOLDER true.
    	boolean isHomeFolderSelected = true;
    	for(TemplateUIComponent templateUIComponent:layoutList)
    	{
    		String paramName = templateUIComponent.paramName;
    		if(paramName == null)
    			continue;
    		String value = templateUIComponent.value;
    		// Blank UI values are skipped, so their keys are left out of the object rather than
    		// stored as empty strings.
    		if(StringUtils.isBlank(value))
    			continue;
    		// Keys from both modes are collected whatever the selection, so a connect field filled
    		// while LocalPath is chosen still lands in the object.
    		if(paramName.equals("homeFolder"))
    		{
    			if(value.equals("LocalPath"))
    			{
    				isHomeFolderSelected = true;
    			} 
    			else if(value.equals("Connect"))
    			{
    				isHomeFolderSelected = false;
    			}
    		}
    		else if(paramName.equals("localPath"))
    		{
    			homeFolder.put("LOCAL_PATH", value);
    		}
    		else if(paramName.equals("connectDropDown"))
    		{
    			homeFolder.put("CONNECT_DROPDOWN", value);
    		}
    		else if(paramName.equals("Connect"))
    		{
    			homeFolder.put("CONNECT", value);
    		}
    		else if(paramName.equals("createNewShare"))
    		{
    			// CREATE_NEW_SHARE is stored as the UI text. Readers use optBoolean, which also
    			// accepts the strings "true" and "false".
    			homeFolder.put("CREATE_NEW_SHARE", value);
    		}
    	}
		homeFolder.put("IS_HOME_FOLDER", isHomeFolderSelected);
    	return homeFolder;
    } 
    
    @Override
    public void fillUIComponentValues(Object value)
    {
    	ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
    	// value is cast and dereferenced without a null check, so callers must pass a non-null
    	// JSONObject.
    	JSONObject homeFolder = (JSONObject) value;
    	this.value = value;
    	this.toClientValue = value;
    	
    	// Here a missing IS_HOME_FOLDER means connect mode, unlike getUIComponentValues and
    	// getUIDisplayValue, which default to local path.
    	boolean is_home_folder = homeFolder.optBoolean("IS_HOME_FOLDER", false);
    	String localPathValue = homeFolder.optString("LOCAL_PATH", null);
    	String connectDropDown = homeFolder.optString("CONNECT_DROPDOWN", null);
    	String connectValue = homeFolder.optString("CONNECT", null);
    	boolean createNewShare = homeFolder.optBoolean("CREATE_NEW_SHARE", false);
    	
    	for(TemplateUIComponent templateUIComponent:allLayoutList)
    	{
    		String paramName = templateUIComponent.paramName;
    		if(paramName == null)
    			continue;
    		// Only the fields of the selected mode are written, so fields of the other mode keep
    		// whatever the UI already held.
    		if(is_home_folder)
        	{
            	if(paramName.equals("homeFolder"))
            	{
            		templateUIComponent.setValue("LocalPath");
            	}
            	else if(paramName.equals("localPath"))
            	{
            		templateUIComponent.setValue(localPathValue);
            	}
        	}
        	else
        	{
        		if(paramName.equals("homeFolder"))
            	{
            		templateUIComponent.setValue("Connect");
            	}
        		else if(paramName.equals("connectDropDown"))
            	{
            		templateUIComponent.setValue(connectDropDown);
            	}
        		else if(paramName.equals("Connect"))
            	{
            		templateUIComponent.setValue(connectValue);
            	}
        		else if(paramName.equals("createNewShare"))
            	{
            		// The boolean is written to the UI as "true" or "false".
            		templateUIComponent.setValue(String.valueOf(createNewShare));
            	}
        	}
    	}
    }
    
    @Override
	public void fillComponentNativeValues(Object value) throws DataAccessException
	{
		// nativeValue is recorded on every call. Native data replaces the current value only when
		// there is none yet, or when it is in local-path mode with an empty LOCAL_PATH. A filled
		// path, or any connect-mode value, is kept.
		nativeValue = value;
		if(this.value == null)
		{
			fillUIComponentValues(value);
			this.toClientValue = value;
			this.templateValue = value;
		}
		else
		{
			JSONObject homeFolder = (JSONObject) this.value;
			String localPathValue = homeFolder.optString("LOCAL_PATH", "");
			if(homeFolder.optBoolean("IS_HOME_FOLDER", false) && localPathValue.equals(""))
			{
				fillUIComponentValues(value);
				this.toClientValue = value;
				this.templateValue = value;
			}
		}
	}
    
    @Override
	public boolean isModified(Object attributeValue, Object nativeValue)
	{
    	JSONObject homeFolder = (JSONObject) attributeValue;
    	Boolean is_home_folder = false;
    	String localPathValue = "";
    	String connectDropDown = "";
    	String connectValue = "";
    	Boolean createNewShare = false;
    	
    	if(homeFolder != null)
    	{
    		is_home_folder = homeFolder.optBoolean("IS_HOME_FOLDER", false);
        	localPathValue = homeFolder.optString("LOCAL_PATH", "");
        	connectDropDown = homeFolder.optString("CONNECT_DROPDOWN", "");
        	connectValue = homeFolder.optString("CONNECT", "");
        	createNewShare = homeFolder.optBoolean("CREATE_NEW_SHARE", false);
    	}
    	
    	JSONObject nativeHomeFolder = (JSONObject) nativeValue;
    	Boolean native_is_home_folder = false;
    	String native_localPathValue = "";
    	String native_connectDropDown = "";
    	String native_connectValue = "";
    	Boolean native_createNewShare = false;
    	
    	if(nativeHomeFolder != null)
    	{
    		native_is_home_folder = nativeHomeFolder.optBoolean("IS_HOME_FOLDER", false);
        	native_localPathValue = nativeHomeFolder.optString("LOCAL_PATH", "");
        	native_connectDropDown = nativeHomeFolder.optString("CONNECT_DROPDOWN", "");
        	native_connectValue = nativeHomeFolder.optString("CONNECT", "");
        	native_createNewShare = nativeHomeFolder.optBoolean("CREATE_NEW_SHARE", false);
    	}
    	
    	// Example: both sides in local mode with LOCAL_PATH "/home/a" give false. Switching mode
    	// in either direction gives true. In connect mode all three connect keys must match for
    	// false. A null object on either side reads as connect mode with empty fields, so two
    	// nulls count as unmodified.
    	if(is_home_folder)
        {
        	if(native_is_home_folder)
        	{
        		if(localPathValue.equals(native_localPathValue))
        			return false;
        		else
        			return true;
        	}
        	else
        		return true;
    	}
    	else
    	{
    		if(native_is_home_folder)
        		return true;
    		else
    		{
    			if(connectDropDown.equals(native_connectDropDown) && connectValue.equals(native_connectValue) && createNewShare.equals(native_createNewShare))
        			return false;
        		else
        			return true;
        	}
    	}
    }
	
	/**
	 * A null value gives an empty object. Local mode yields one Directory row holding LOCAL_PATH.
	 * Connect mode yields Directory from CONNECT, Drive from CONNECT_DROPDOWN, and Create New
	 * Share as a boolean. Missing keys are shown as empty or false.
	 */
	public JSONObject getUIDisplayValue()
	{
		JSONObject displayValue = new JSONObject();
		JSONObject homeFolder = (JSONObject) value;
		if(homeFolder != null)
		{
			displayValue.put("LABEL", label);
			displayValue.put("TYPE", "MULTI_ATTRIBUTE");
		
			JSONArray values = new JSONArray();
			if(homeFolder.optBoolean("IS_HOME_FOLDER", true))
			{
				JSONObject value = new JSONObject();
				value.put("VALUE", homeFolder.optString("LOCAL_PATH", ""));
				value.put("LABEL", "Directory");
				values.put(value);
			}
			else
			{
				JSONObject value = new JSONObject();
				value.put("LABEL", "Directory");
				value.put("VALUE", homeFolder.optString("CONNECT", ""));
				values.put(value);
				
				value = new JSONObject();
				value.put("LABEL", "Drive");
				value.put("VALUE", homeFolder.optString("CONNECT_DROPDOWN", ""));
				values.put(value);
				
				value = new JSONObject();
				value.put("LABEL", "Create New Share");
				value.put("VALUE", homeFolder.optBoolean("CREATE_NEW_SHARE", false)); 
				values.put(value);
			}
			// The values array is put into displayValue along with LABEL and TYPE.
			displayValue.put("VALUE", values);
		}
		return displayValue;
	}
}
