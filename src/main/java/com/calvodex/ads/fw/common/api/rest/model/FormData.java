package com.calvodex.ads.fw.common.api.rest.model;

import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Groups uploaded files by form field name, keeping text parameters as given. Several files under
 * one field name are kept in upload order.
 */
public class FormData {
    private final Map<String, String[]> formTextData;
    private final Map<String, List<UploadedFileItem>> formFileData = new HashMap<>();

    public FormData(List<UploadedFileItem> uploadedFileItemsList, Map<String, String[]> parameterMap) {
        uploadedFileItemsList.forEach(item -> {
            String key = item.getFieldName();
            addFormFileData(key, item);
        });
        // The parameter map is held as is, not copied, so later changes to it show through
        // getText.
        this.formTextData = parameterMap;
    }

    /**
     * Creates the list on the first file for a key and appends on later ones, so every stored list
     * has at least one item.
     */
    private void addFormFileData(String key, UploadedFileItem value) {
        if (formFileData.containsKey(key)) {
            formFileData.get(key).add(value);
        } else {
            List<UploadedFileItem> formFileDataEntries = new ArrayList<>();
            formFileDataEntries.add(value);
            // Delegates to the list overload, which puts this fresh list in the map under the key.
            addFormFileData(key, formFileDataEntries);
        }
    }

    private void addFormFileData(String key, List<UploadedFileItem> value) {
        if (formFileData.containsKey(key)) {
            formFileData.get(key).addAll(value);
        } else {
            // Stores the caller's list itself, so later adds for the key change that list.
            formFileData.put(key, value);
        }
    }

    /**
     * Get the file for the given key. Returns null if the key does not exist in the form data.
     * If there are multiple files for the key, only the first file is returned.
     * @param key - Key of the file in form data.
     * @return File
     */
    public File getFile(String key) {
        if (formFileData.containsKey(key)) {
            return formFileData.get(key).get(0).getUploadedFile();
        }
        return null;
    }

    /**
     * Get the file name for the given key. Returns null if the key does not exist in the form data.
     * If there are multiple files for the key, only the first file's name is returned.
     * @param key - Key of the file in form data.
     * @return String
     */
    public String getFileName(String key) {
        if (formFileData.containsKey(key)) {
            return formFileData.get(key).get(0).getFileName();
        }
        return null;
    }

    /**
     * Get the file size for the given key. Returns null if the key does not exist in the form data.
     * If there are multiple files for the key, only the first file's size is returned.
     * @param key - Key of the file in form data.
     * @return Long
     */
    public Long getFileSize(String key) {
        if (formFileData.containsKey(key)) {
            return formFileData.get(key).get(0).getFileSize();
        }
        return null;
    }

    /**
     * Get the list of files for the given key. Returns null if the key does not exist in the form data.
     * @param key - Key of the file in form data.
     * @return List of File
     */
    public List<File> getFileList(String key) {
        if (formFileData.containsKey(key)) {
            return formFileData.get(key).stream().map(UploadedFileItem::getUploadedFile).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Get the list of UploadedFileItem for the given key. Returns null if the key does not exist in the form data.
     * @param key - Key of the file in form data.
     * @return List of UploadedFileItem
     */
    public List<UploadedFileItem> getUploadedFileItemList(String key) {
        if (formFileData.containsKey(key)) {
            // Returns the stored list itself; changes made by the caller alter this form data.
            return formFileData.get(key);
        }
        return null;
    }

    /**
     * Get the text data for the given key. Please note the text data key may not exist in the form data.
     * @param key - Key of the text data in form data.
     * @return String
     */
    public String getText(String key) {
        if (formTextData.containsKey(key)) {
            // Only the first value is returned when a parameter repeats; a key mapped to an empty
            // array throws here.
            return formTextData.get(key)[0];
        }
        return null;
    }
}
