/*
 * Defines the four extension component kinds, each with a priority, a name, a manager class name
 * and a folder name. Every constant uses the three-argument constructor, so each folder name
 * equals its component name. A static map filled when the enum loads indexes the names in lower
 * case, which lets getComponent turn a string into a constant or throw. getManager creates each
 * component's manager on first use and keeps it in a static cache shared by all constants.
 * getDestinationPath builds a relative path that starts at the component's folder.
 */
package com.calvodex.ads.fw.extensions.common.component;

import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public enum ExtensionComponent {
	WIDGETS(1, "widgets", "com.calvodex.ads.fw.extensions.common.component.zapp.widgets.WidgetsComponentManager"),
	IMAGES(2, "images", "com.calvodex.ads.fw.extensions.common.component.images.ImagesComponentManager"),
	TRANSLATIONS(3, "translations", "com.calvodex.ads.fw.extensions.common.component.translations.TranslationsComponentManager"),
	CONFIG(4, "conf", "com.calvodex.ads.fw.extensions.common.component.configuration.ConfigurationComponentManager");

	/**
	 * folderName is only set apart from componentName through the four-argument constructor, which
	 * no constant uses.
	 */
	private final String componentName, className, folderName;
	private final Integer priority;
	
	private static final Map<String, ExtensionComponent> LOOKUP = new HashMap<>();
	/**
	 * Shared across all constants and keyed by componentName rather than by the constant itself.
	 */
	private static final HashMap<String, ExtensionComponentManager> COMPONENT_MANAGER_MAP = new HashMap<>();
	
	static {
		for (ExtensionComponent component : ExtensionComponent.values()) {
			// Keys are lower-cased, so getComponent("CONF") and getComponent("conf") both resolve
			// to CONFIG.
			LOOKUP.put(component.getName().toLowerCase(), component);
		}
	}
	
	ExtensionComponent(Integer priority, String componentName, String className) {
		// Delegates with the component name as the folder name; for example CONFIG gets the folder
		// "conf".
		this(priority, componentName, className, componentName);
	}
	
	ExtensionComponent(Integer priority, String componentName, String className, String folderName) {
		this.priority = priority;
		this.componentName = componentName;
		this.className = className;
		this.folderName = folderName;
	}
	
	public String getName() {
		return this.componentName;
	}
	
	public Integer getPriority() {
		return this.priority;
	}
	
	// Managers are created once through the whitelisted reflection handler and cached by component name
	public ExtensionComponentManager getManager() {
		// On a cache miss the class name is trimmed before loading. Every listed reflection
		// failure becomes an ExtensionException without the cause attached. Nothing is cached on
		// failure, so a later call tries again.
		if (!COMPONENT_MANAGER_MAP.containsKey(this.componentName)) {
			try {
				WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
				whitelistedReflectionHandler.forName(this.className.trim(), ExtensionComponentManager.class.getName(), "");
				COMPONENT_MANAGER_MAP.put(this.componentName,
						(ExtensionComponentManager) whitelistedReflectionHandler.newInstance());
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new ExtensionException(ADSInternalError.INTERNAL_ERROR);
			}
		}
		return COMPONENT_MANAGER_MAP.get(this.componentName);
	}

	public String getFolderName() {
		return this.folderName;
	}
	
	public static ExtensionComponent getComponent(String componentName) {
		// A null name throws NullPointerException at toLowerCase, not ExtensionException.
		ExtensionComponent component = LOOKUP.get(componentName.toLowerCase());
		if (component == null) {
			throw new ExtensionException("Invalid component");
		}
		return component;
	}
	
    /**
     * Joins the folder, each folder name in order, and the file name with FILE_PATH_SEPARATOR
     * (SEP). For example, CONFIG.getDestinationPath("a.xml", "x", "y") gives "conf" SEP "x" SEP
     * "y" SEP "a.xml", and with no folder names it gives "conf" SEP "a.xml".
     */
    public String getDestinationPath(String fileName, String... folderNames) {
		final StringBuilder path = new StringBuilder();
		path.append(this.getFolderName());
		for (String folderName : folderNames) {
			path.append(ExtensionPath.FILE_PATH_SEPARATOR).append(folderName);
		}
		path.append(ExtensionPath.FILE_PATH_SEPARATOR).append(fileName);
		return path.toString();
	}
}
