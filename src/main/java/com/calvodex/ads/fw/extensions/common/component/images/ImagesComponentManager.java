/*
 * Drives the images part of an extension's lifecycle and packaging, and hands all storage work to
 * one adapter resolved when the class loads. Install and update copy the images listed in the
 * extension manifest. Update and uninstall are made reversible by first renaming the image folder
 * with a backup or delete suffix; the post step removes that folder and the revert step renames it
 * back. For packaging, the images named in a profile's image manifest are copied into the
 * extension, hashed into a single module item, and recorded in a new image manifest. Failures in
 * the lifecycle steps are rethrown as an ExtensionException tagged as an I/O error.
 */
package com.calvodex.ads.fw.extensions.common.component.images;

import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentManager;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentObject;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagesComponentManager extends ExtensionComponentManager
{
	private static final Logger LOGGER = Logger.getLogger(ImagesComponentManager.class.getName());
	
	/**
	 * Key under which ObjectFactory looks up the adapter implementation; ImagesComponentUtil uses
	 * the same key.
	 */
	private static final String IMAGES_IMPL_CLASS = "EXTENSION_IMAGES_IMPL";

	private static final ImagesComponentAdapter IMAGES_COMPONENT_ADAPTER;

	/**
	 * Resolves the adapter once for all instances. ExtensionException is thrown here without a
	 * throws clause, so it is unchecked, and a failed lookup makes class initialization fail, so
	 * every use of this class then errors.
	 */
	static 
	{
		try {
			IMAGES_COMPONENT_ADAPTER = (ImagesComponentAdapter) ObjectFactory.getInstance().getImpl(IMAGES_IMPL_CLASS,new boolean[0]);
		} catch(Exception exp) {
			throw new ExtensionException("Unable to get Images Component adapter");
		}
	}

	/**
	 * Copies the images listed under the images key of the extension's top-level manifest. A
	 * missing or empty manifest means nothing is copied. A manifest without that key makes
	 * getJSONArray throw, which surfaces as an I/O ExtensionException.
	 */
	@Override
	public void install(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
	{
		try
		{
			ExtensionPath extensionPath = componentObj.getExtensionPath();
			JSONObject data = extensionPath.readAsJSONObject(ExtensionConstants.MANIFEST_FILE_NAME);

			if(data == null || data.isEmpty())
			{
				return ;
			}
			
			JSONArray componentMeta = data.getJSONArray(ExtensionComponent.IMAGES.getName());
			IMAGES_COMPONENT_ADAPTER.copyImages(extensionPath, componentObj.getExtensionId(), componentMeta);
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Undoes install by having the adapter remove the extension's whole images folder.
	 */
	@Override
	public void revertInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
	{
		try
		{
			IMAGES_COMPONENT_ADAPTER.removeImages(componentObj.getExtensionId(), ExtensionComponent.IMAGES.getFolderName());
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Must run before update. It moves the old extension's images folder aside to the folder name
	 * plus _backup, so update can write a fresh folder and revertUpdate can restore the old one.
	 */
	@Override
	public void preUpdate(ExtensionComponentObject newComponentObj,  ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
	{
		try
		{
			IMAGES_COMPONENT_ADAPTER.renameImagesPath(oldComponentObj.getExtensionId(), ExtensionComponent.IMAGES.getFolderName(), ExtensionComponent.IMAGES.getFolderName()+ImagesComponentUtil.BACKUP);
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Same copy as install, but from the new package. A missing or empty manifest copies nothing,
	 * so the old images then exist only in the backup folder.
	 */
	@Override
	public void update(ExtensionComponentObject newComponentObj,  ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
	{
		try
		{
			ExtensionPath extensionPath = newComponentObj.getExtensionPath();
			JSONObject data = extensionPath.readAsJSONObject(ExtensionConstants.MANIFEST_FILE_NAME);

			if(data == null || data.isEmpty())
			{
				return;
			}

			JSONArray componentMeta = data.getJSONArray(ExtensionComponent.IMAGES.getName());
			IMAGES_COMPONENT_ADAPTER.copyImages(extensionPath, newComponentObj.getExtensionId(), componentMeta);
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Deletes the backup made by preUpdate once the update is final. The folder is looked up by
	 * the new object's extension id, while preUpdate renamed it under the old object's id.
	 */
	@Override
	public void postUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
	{
		try
		{
			IMAGES_COMPONENT_ADAPTER.removeImages(newComponentObj.getExtensionId(), ExtensionComponent.IMAGES.getFolderName() + ImagesComponentUtil.BACKUP);
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Renames the backup back to the images folder, which can only work while postUpdate has not
	 * yet removed it.
	 */
	@Override
	public void revertUpdate(ExtensionComponentObject newComponentObj,  ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems)
	{
		try
		{
			IMAGES_COMPONENT_ADAPTER.renameImagesPath(oldComponentObj.getExtensionId(), ExtensionComponent.IMAGES.getFolderName() + ImagesComponentUtil.BACKUP, ExtensionComponent.IMAGES.getFolderName());
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Marks the images for deletion by renaming the folder with the _delete suffix rather than
	 * deleting it, so revertUninstall can still restore them.
	 */
	@Override
	public void unInstall(ExtensionComponentObject oldComponentObj,  JSONObject selectedModuleItems)
	{
		try
		{
			IMAGES_COMPONENT_ADAPTER.renameImagesPath(oldComponentObj.getExtensionId(), ExtensionComponent.IMAGES.getFolderName(), ExtensionComponent.IMAGES.getFolderName() + ImagesComponentUtil.DELETE);
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Deletes the folder renamed by unInstall; after this the uninstall can no longer be reverted.
	 */
	@Override
	public void postUnInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems)
	{
		try
		{
			IMAGES_COMPONENT_ADAPTER.removeImages(componentObj.getExtensionId(), ExtensionComponent.IMAGES.getFolderName() + ImagesComponentUtil.DELETE);
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Restores the folder renamed by unInstall to its normal name.
	 */
	@Override
	public void revertUninstall(ExtensionComponentObject oldComponentObj, JSONObject selectedModuleItems)
	{
		try
		{
			IMAGES_COMPONENT_ADAPTER.renameImagesPath(oldComponentObj.getExtensionId(), ExtensionComponent.IMAGES.getFolderName() + ImagesComponentUtil.DELETE, ExtensionComponent.IMAGES.getFolderName());
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Images need no action when a review result arrives.
	 */
	@Override
	public void reviewCallback(String extensionId, String version, boolean isMarketPlacePublish)
	{
	}

	/**
	 * Reads the meta array of image file names from the manifest inside the images folder under
	 * the given root. A missing key makes getJSONArray throw, and both callers wrap that as an I/O
	 * ExtensionException.
	 */
	private JSONArray getComponentMeta(ExtensionPath profilePath) {
		final String componentManifestDFSPath = ExtensionComponent.IMAGES.getFolderName() + ExtensionPath.FILE_PATH_SEPARATOR + ExtensionConstants.MANIFEST_FILE_NAME;
		JSONObject componentManifest = profilePath.readAsJSONObject(componentManifestDFSPath);
		JSONArray componentMeta = componentManifest.getJSONArray("meta");

		return componentMeta;
	}

	/**
	 * Builds the relative path of one listed image inside the images folder and rejects names that
	 * would leave it. Names are resolved against the folder and normalized: "../a.png" ends
	 * outside and is rejected, while "" or "." resolves to the folder itself and is rejected too.
	 * Absolute names are rejected outright. An accepted name is returned as given, not normalized,
	 * so "logo.png" becomes the folder name, the separator and "logo.png".
	 */
	private static String getImageFilePath(String imageFileName) {
		final String folderName = ExtensionComponent.IMAGES.getFolderName();
		Path base = Paths.get(folderName).normalize();
		Path resolved = base.resolve(imageFileName).normalize();
		if (Paths.get(imageFileName).isAbsolute() || !resolved.startsWith(base) || resolved.equals(base)) {
			throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, "Invalid image file name");
		}
		return folderName + ExtensionPath.FILE_PATH_SEPARATOR + imageFileName;
	}

	/**
	 * Produces one module item whose version is a SHA-256 over every listed image, so a change to
	 * any image changes the version.
	 */
	@Override
	public Map<String, ExtensionModuleMeta> getModuleMetaForProfile(ExtensionPath profileRoot)
	{
		try {
			JSONArray componentMeta = getComponentMeta(profileRoot);

			List<byte[]> byteArrayList = new ArrayList<>();

			for (int i = 0; i < componentMeta.length(); i++) {
				String imageFileName = componentMeta.getString(i);
				String filePath = getImageFilePath(imageFileName);
				// Each image is decoded and re-encoded, so the hash follows the re-encoded bytes
				// rather than the stored file bytes.
				byte[] imageBytes = ImagesComponentUtil.convertImageToByteArray(profileRoot.getInputStream(filePath));
				byteArrayList.add(imageBytes);
			}
			// The buffer is sized to the exact total, so the puts below fill it with no unused
			// tail, and an empty meta list gives a zero-length buffer. The order of the meta array
			// fixes the concatenation order, so listing the same images in another order changes
			// the hash.
			int totalLength = byteArrayList.stream().mapToInt(arr -> arr.length).sum();
			ByteBuffer buffer = ByteBuffer.allocate(totalLength);
			// hash over the concatenated bytes of all images
			byteArrayList.forEach(buffer::put);
			String moduleName = ExtensionComponent.IMAGES.getName();
			ExtensionModuleMeta moduleMeta = new ExtensionModuleMeta();
			String hashValue = ExtensionUtil.generateSHA256(buffer.array());
			// The fixed uuid "resource-uuid" makes this the module's single item, with the hash
			// passed in the slot where addModuleItems passes an item version.
			moduleMeta.addItem("resource-uuid", hashValue, "Images");
			return Collections.singletonMap(moduleName, moduleMeta);
		}
		catch (Exception e)
		{
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Reads module items from the images manifest already written into an extension. Unlike the
	 * lifecycle methods it has no try block, so a missing manifest or contents key surfaces as the
	 * raw exception.
	 */
	@Override
	public Map<String, ExtensionModuleMeta> getExtensionModuleMeta(ExtensionPath extensionPath)
	{
		Map<String, ExtensionModuleMeta> moduleMeta = new HashMap<>();

		ExtensionModuleMeta extensionModuleMeta = new ExtensionModuleMeta();

		String componentManifestDFSPath = ExtensionComponent.IMAGES.getFolderName() + ExtensionPath.FILE_PATH_SEPARATOR + ExtensionConstants.MANIFEST_FILE_NAME;
		JSONObject componentManifest = extensionPath.readAsJSONObject(componentManifestDFSPath);

		addModuleItems(extensionModuleMeta, componentManifest);

		moduleMeta.put(ExtensionComponent.IMAGES.getName(), extensionModuleMeta);

		return moduleMeta;
	}
	/**
	 * Adds one item per entry of the manifest's contents array, in array order. Each entry needs
	 * uuid, version and name strings, or getString throws.
	 */
	public static void addModuleItems(ExtensionModuleMeta extensionModuleMeta, JSONObject componentManifest)
	{
		JSONArray moduleItems = componentManifest.getJSONArray("contents");
		for (int j = 0; j < moduleItems.length(); j++)
		{
			JSONObject moduleItem = moduleItems.getJSONObject(j);
			extensionModuleMeta.addItem(moduleItem.getString("uuid"), moduleItem.getString("version"), moduleItem.getString("name"));
		}
	}

	/**
	 * Copies each listed image from the profile to the same relative path in the extension,
	 * validating every name first. The returned meta array is what writeComponentManifest then
	 * takes as profileMeta.
	 */
	@Override
	public JSONArray copyModuleFilesToExtensionPath(ExtensionPath profilePath, ExtensionPath extensionPath) {
		try{
			JSONArray componentMeta = getComponentMeta(profilePath);
			
			for (int i = 0; i < componentMeta.length(); i++) {
				String imagesFileName = componentMeta.getString(i);
				String imagesFilePath = getImageFilePath(imagesFileName);
				InputStream image  = profilePath.getInputStream(imagesFilePath);
				String relativePath = imagesFilePath;
				extensionPath.write(image, relativePath);
				}
				return componentMeta;
		}
	catch (Exception e)
		{
		throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	/**
	 * Writes the images manifest into the extension. The profile's file-name list goes under the
	 * images key, and the generated items go under contents, the key addModuleItems reads back.
	 * generatedModuleMeta must hold an entry under the images name, as getModuleMetaForProfile
	 * produces; a missing entry leaves moduleItems null.
	 */
	@Override
	public void writeComponentManifest(Map<String, ExtensionModuleMeta> generatedModuleMeta, JSONArray profileMeta, ExtensionPath extensionPath)
	{
		ExtensionModuleMeta moduleItems = generatedModuleMeta.get(ExtensionComponent.IMAGES.getName());
		JSONObject imagesManifest = new JSONObject();
		imagesManifest.put(ExtensionComponent.IMAGES.getName(),profileMeta);
		imagesManifest.put("contents",moduleItems.getItems());
		String manifestRelativePath = ExtensionComponent.IMAGES.getFolderName() + ExtensionPath.FILE_PATH_SEPARATOR + ExtensionConstants.MANIFEST_FILE_NAME;

		extensionPath.write(imagesManifest.toString(), manifestRelativePath);
	}
}
