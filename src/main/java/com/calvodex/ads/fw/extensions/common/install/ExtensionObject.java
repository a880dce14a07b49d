/*
 * Holds one extension as its manifest describes it, read once through an ExtensionPath at
 * construction. The constructor parses identity, versions and metadata, records the install start
 * time, and then builds one ExtensionComponentObject for each component the manifest names. The
 * install id is not known at that point: setExtensionInstallId supplies it later and copies it
 * into every component object, and setExtensionType supplies the private flag. toJSON reports the
 * install id, extension id, version and private flag.
 */
package com.calvodex.ads.fw.extensions.common.install;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.Version;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentObject;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionObject 
{
	/**
	 * uid and isPrivateExtension stay null until their setters run. toJSON then leaves those keys
	 * out, since org.json removes a key when put is given null.
	 */
	private Long                                      uid;
	private final Long                                id;
	private final String sigmaExtensionUUID;
	private final String                              name;
	private final Version                             extensionVersion;
	private final Version                             platformVersion;
	private       Boolean                             isPrivateExtension;
	private final String                              description;
	private final String                              author;
	private final String                              category;
	private final Instant                             creationTime;
	private       ArrayList<ExtensionComponent>       components;
	private EnumMap<ExtensionComponent,ExtensionComponentObject> componentObjects;
	private final ExtensionPath                       extensionPath;
	private final Long                                installStartTime;
	private       JSONObject                          additionalParams;
	
	public ExtensionObject( ExtensionPath extensionPath )
	{
		this.extensionPath             = extensionPath;
		JSONObject extensionManifest   = extensionPath.readAsJSONObject(ExtensionConstants.PLUGIN_MANIFEST_NAME);
		
		if (extensionManifest == null) 
		{
			// A missing manifest is reported as not found before any field is read.
			throw new ExtensionException(ExtensionError.EXTENSION_NOT_FOUND);
		}
		
		// getLong, getString, getJSONObject and getJSONArray throw JSONException when a key is
		// missing. That makes id, name, both versions, description, author, creationTime and
		// components required, while sigmaUUID and category are optional.
		this.id                        = extensionManifest.getLong("id");
		this.sigmaExtensionUUID        = extensionManifest.optString("sigmaUUID");
		this.name                      = extensionManifest.getString("name");
		this.extensionVersion          = new Version(extensionManifest.getString("version"));
		this.platformVersion           = new Version(extensionManifest.getString("platformVersion"));
		this.description               = extensionManifest.getString("description");
		this.author                    = extensionManifest.getString("author");
		this.category                  = extensionManifest.optString("category");
		// creationTime is a nested object whose value holds epoch milliseconds; for example,
		// {"value": 1000} gives one second after the epoch.
		this.creationTime              = Instant.ofEpochMilli(extensionManifest.getJSONObject("creationTime").getLong("value"));
		this.installStartTime          = System.currentTimeMillis();
		
		// This call must come last, because setComponents reads the id, version, name and platform
		// version through the getters. Those fields are unset before the lines above run.
		this.setComponents(extensionManifest.getJSONArray("components"));
	}
	
	private void setComponents(JSONArray components)
	{
		this.components              = new ArrayList<ExtensionComponent>();
		this.componentObjects        = new EnumMap<ExtensionComponent,ExtensionComponentObject>(ExtensionComponent.class);
		List<String> componentsList  = JSONUtil.convertJSONArrayToList(components);
		
		// Walking the enum rather than the manifest list keeps components in enum declaration
		// order. It also ignores names the enum does not define and adds a name listed twice only
		// once.
		for(ExtensionComponent component : ExtensionComponent.values())
		{
			String componentName = component.getName();

			if(componentsList.contains(componentName))
			{
				this.components.add(component);
				// Each component object gets the extension's identity plus its own folder under
				// this extension's path. The install id is added later by
				// setExtensionInstallIdForComponents.
				ExtensionComponentObject componentObject = new ExtensionComponentObject( this.getId().toString(), this.getExtensionVersion().toString(), this.getName(), this.getPlatformVersion(), extensionPath.getPath(component.getFolderName()) );
				componentObject.setComponentName(componentName);
				this.componentObjects.put(component, componentObject);
			}
		}
	}

    private void setExtensionInstallIdForComponents( Long uid )
    {
        // componentObjects has an entry for exactly the components in this list, so get never
        // returns null here.
        for( ExtensionComponent component : this.components)
        {
            ExtensionComponentObject componentObject = this.componentObjects.get(component);
            componentObject.setExtensionUId( uid );
        }
    }

    public void setExtensionInstallId( Long uid )
    {
        this.uid = uid;
        this.setExtensionInstallIdForComponents( uid );
    }
    
    public Long getInstallId()
    {
        return this.uid;
    }
	
	public Long getId()
	{
		return this.id;
	}

	public String getSigmaExtensionUUID() {
		return sigmaExtensionUUID;
	}

	public String getName()
	{
		return this.name;
	}
	
	public Version getExtensionVersion()
	{
		return this.extensionVersion;
	}

	public Version getPlatformVersion()
	{
		return this.platformVersion;
	}

	public Boolean isPrivateExtension()
	{
		return this.isPrivateExtension;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public String getAuthor()
	{
		return this.author;
	}
	
	public Instant getCreationTime()
	{
		return this.creationTime;
	}
	
	public List<ExtensionComponent> getAllComponents()
	{
		// Returns a read-only view, so callers cannot change which components the extension has.
		return Collections.unmodifiableList(this.components);
	}
	
	public ExtensionComponentObject getComponentObject(ExtensionComponent component)
	{
		// Returns null for a component the manifest did not list.
		return this.componentObjects.get(component);
	}
	
	public String getCategory()
	{
		return this.category;
	}
	
	public Long getInstallStartTime()
	{
	    return this.installStartTime;
	}
	
	public void setExtensionType(boolean isPrivateExtension)
	{
		this.isPrivateExtension = isPrivateExtension;
	}
	
	public JSONObject toJSON()
	{
		JSONObject extensionData = new JSONObject();
		
		extensionData.put("id", this.uid);
		extensionData.put("extensionId", this.id);
		extensionData.put("version", this.extensionVersion);
		extensionData.put("isPrivate", this.isPrivateExtension);
		
		return extensionData;
	}
	
	public void setAdditionalParams(JSONObject additionalParams)
	{
		this.additionalParams = additionalParams;
	}
	
	public JSONObject getAdditionalParams()
	{
		return this.additionalParams;
	}
}
