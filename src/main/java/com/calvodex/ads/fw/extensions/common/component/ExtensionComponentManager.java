/*
 * Abstract base that each component kind's manager extends; ExtensionComponent.getManager creates
 * these instances by reflection. Install, update and uninstall are abstract, and each is paired
 * with an abstract revert method that takes the same parameter list. The pre and post hooks and
 * both getExtensionModuleItems overloads have empty bodies, so a subclass overrides only the ones
 * it needs. The remaining abstract methods deal with module metadata and files located through
 * ExtensionPath, plus a review notification.
 */
package com.calvodex.ads.fw.extensions.common.component;

import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ExtensionComponentManager {
	public abstract void install(ExtensionComponentObject componentObj, JSONObject selectedModuleItems);
	/**
	 * Shares install's parameters, so a caller can pass the same component object and selected
	 * items to both.
	 */
	public abstract void revertInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems);
	
	/**
	 * Update-style methods take the new component object and items first, then the old ones.
	 */
	public abstract void update(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems);
	public abstract void revertUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems);
	
	public abstract void unInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems);
	public abstract void revertUninstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems);

	/**
	 * Does nothing by default; each pre and post hook below is likewise an optional override.
	 */
	public void preInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {

	}
	
	public void postInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
		
	}
	
	public void preUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
		
	}
	
	public void postUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
		
	}
	
	public void preUnInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
		
	}
	
	public void postUnInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
		
	}
	
	/**
	 * Fills nothing unless overridden. The second overload also takes an old component object,
	 * matching update's parameters.
	 */
	public void getExtensionModuleItems(ExtensionComponentObject componentObj, JSONObject moduleItems, JSONObject selectedUuids) {
		
	}
	
	public void getExtensionModuleItems(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject moduleItems, JSONObject selectedUuids) {
		
	}
	
	/**
	 * The metadata methods return maps keyed by String and locate their input through an
	 * ExtensionPath.
	 */
	public abstract Map<String, ExtensionModuleMeta> getModuleMetaForProfile(ExtensionPath extensionPath);
	public abstract Map<String, ExtensionModuleMeta> getExtensionModuleMeta(ExtensionPath componentObject);
	public abstract JSONArray copyModuleFilesToExtensionPath(ExtensionPath sourceComponentObject, ExtensionPath destComponentObject);
	public abstract void writeComponentManifest(Map<String, ExtensionModuleMeta> moduleMeta, JSONArray manifestArray, ExtensionPath extensionPath);
	
	/**
	 * Identifies the extension and component by plain strings rather than by a component object.
	 */
	public abstract void reviewCallback(String extensionId, String componentName, boolean startReview);
}
