/*
 * Carries the details of one extension that a component manager works on. The id, version, name,
 * platform version and path are fixed at construction. The numeric unique id and the component
 * name stay null until their setters are called.
 */
package com.calvodex.ads.fw.extensions.common.component;

import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.Version;

public class ExtensionComponentObject {
    private final ExtensionPath extensionPath;
    private final Version platformVersion;
    private final String extensionId, extensionVersion, extensionName;
	/**
	 * Null until setExtensionUId is called; the constructor does not set it.
	 */
	private Long extensionUId;
	/**
	 * Null until setComponentName is called.
	 */
	private String componentName;

    /**
     * The version argument is stored as extensionVersion, separate from the platform Version.
     */
    public ExtensionComponentObject(String extensionId, String version, String extensionName, Version platformVersion, ExtensionPath extensionPath) {
        this.extensionId = extensionId;
        this.extensionName = extensionName;
        this.platformVersion = platformVersion;
        this.extensionPath = extensionPath;
        this.extensionVersion = version;
    }
    
    public ExtensionPath getExtensionPath() {
    	return this.extensionPath;
    }

    public String getExtensionVersion() {
        return this.extensionVersion;
    }
    
    public Version getPlatformVersion() {
    	return this.platformVersion;
    }
    
    public String getExtensionId() {
    	return this.extensionId;
    }

    public String getExtensionName() {
    	return this.extensionName;
    }
    
	public String getComponentName() {
		return this.componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Long getExtensionUId() {
		return this.extensionUId;
	}
	
	public void setExtensionUId(Long extensionUId) {
		this.extensionUId = extensionUId;
	}
}
