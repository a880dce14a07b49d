/*
 * Declares the storage operations the images component relies on: copying an extension's listed
 * images into place, renaming or deleting a per-extension image folder, and returning one stored
 * image as Base64 text.
 */
package com.calvodex.ads.fw.extensions.common.component.images;

import com.calvodex.ads.fw.extensions.common.ExtensionPath;

import org.json.JSONArray;

public abstract class ImagesComponentAdapter
{
	public abstract void copyImages(ExtensionPath extensionPath, String extensionId, JSONArray componentMeta) throws Exception;

	public abstract void renameImagesPath(String extensionId, String oldPath,String newName) throws Exception ;

	public abstract void removeImages(String extensionId, String customElementId) throws Exception;

	public abstract String getImageInBase64(String extensionId, String imageName);
}
