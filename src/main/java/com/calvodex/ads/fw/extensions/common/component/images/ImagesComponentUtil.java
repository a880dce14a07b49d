/*
 * Helpers for the images component. It holds the suffixes the manager appends to the images folder
 * name for backup and pending-delete copies. It decodes and re-encodes an image stream into bytes
 * for hashing, and it fetches an extension image as Base64 through an adapter found with the same
 * key the manager uses.
 */
package com.calvodex.ads.fw.extensions.common.component.images;

import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImagesComponentUtil {
    /**
     * Same lookup key as ImagesComponentManager. This class resolves its own adapter in the static
     * block below, and a failed lookup makes its class initialization fail.
     */
    private static final String IMAGES_IMPL_CLASS = "EXTENSION_IMAGES_IMPL";

    private static final ImagesComponentAdapter IMAGES_COMPONENT_ADAPTER;
    static {
        try {
            IMAGES_COMPONENT_ADAPTER = (ImagesComponentAdapter) ObjectFactory.getInstance().getImpl(IMAGES_IMPL_CLASS, new boolean[0]);
        } catch (Exception exp) {
            throw new ExtensionException("Unable to get Images Component adapter");
        }
    }
    /**
     * Appended to the images folder name: preUpdate renames to the _backup name and unInstall to
     * the _delete name, and the matching post and revert steps use the same names.
     */
    public static final String BACKUP = "_backup";
    public static final String DELETE = "_delete";

    /**
     * Decodes only the first image (index 0) with the first matching reader, ignoring metadata,
     * and writes it back in that reader's format. No matching reader, or an IOException, becomes
     * an ExtensionException. If ImageIO.write finds no writer for the format it returns false, and
     * the result is an empty array.
     */
    public static byte[] convertImageToByteArray(InputStream inputStream) throws ExtensionException {
        byte[] imageBytes = null;

        try (ImageInputStream iis = ImageIO.createImageInputStream(inputStream)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(iis, false, true);
                    BufferedImage image = reader.read(0);
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        ImageIO.write(image, reader.getFormatName(), baos);
                        imageBytes = baos.toByteArray();
                    }
                } finally {
                    reader.dispose();
                }
            }
            else {
                throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, "Exception while converting image");
            }

        }
        catch(IOException ioException) {
            throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, "Exception while converting image");
        }
        return imageBytes;
    }

    /**
     * Takes the extension id and image name from a slash-separated path: for
     * "a/extension/ext1/img/logo.png" the segment after "extension" gives ext1 and the last
     * segment gives logo.png. An "extension" segment is preferred over "extensions", and a path
     * containing neither word returns null.
     */
    public static String getImageInBase64(String iconPath) {
        String base64Icon = null;
        if (iconPath.contains("extension") || iconPath.contains("extensions")) {
            // the segment after "extension(s)" is the extension id, the last segment is the image name
            List<String> params = Arrays.asList(iconPath.split("/"));
            int index = params.contains("extension") ? params.indexOf("extension") : params.indexOf("extensions");
            String extensionId = params.get(index + 1);
            String imageName = params.get(params.size() - 1);
            base64Icon = IMAGES_COMPONENT_ADAPTER.getImageInBase64(extensionId, imageName);
        }
        return base64Icon;
    }

    /**
     * Delegates straight to the adapter when the id and name are already known.
     */
    public static String getImageInBase64(String extensionId, String imageName) {
        String image = IMAGES_COMPONENT_ADAPTER.getImageInBase64(extensionId, imageName);
        return image;
    }
}
