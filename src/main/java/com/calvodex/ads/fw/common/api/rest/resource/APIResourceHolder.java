/*
 * Keeps a process-wide registry mapping each resource name to the JSON file that describes it, and
 * each non-empty resource path to its name. Registration only records where the file is. Every
 * lookup by name or path reads and parses the file again and returns a new APIResource, so changes
 * to the file are seen on the next lookup.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResourceHolder {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile APIResourceHolder instance;

    private final Map<String, String> nameToResourceFilePathMap = new HashMap<>();
    private final Map<String, String> pathToNameMap = new HashMap<>();

    public static APIResourceHolder getInstance() {
        if (instance == null) {
            synchronized (APIResourceHolder.class) {
                if (instance == null) {
                    instance = new APIResourceHolder();
                }
            }
        }
        return instance;
    }

    private APIResourceHolder() { }

    public void registerResource(APIResource resource, String filePath) {
        if (resource == null || resource.getName() == null) {
            throw new ADSException("Resource or resource name cannot be null");
        }
        String resourceName = resource.getName();

        // Names must be unique, so a second registration under the same name fails, while a
        // repeated path simply replaces the earlier path entry.
        if (this.nameToResourceFilePathMap.containsKey(resourceName)) {
            throw new ADSException("Resource with name " + resourceName + " is already registered");
        }

        File resourceFile = new File(filePath);
        // The file must already exist as a regular file at registration, even though it is read
        // only later, in getResourceByName.
        if (!resourceFile.exists() || !resourceFile.isFile()) {
            throw new ADSException("Resource file does not exist: " + filePath);
        }

        this.nameToResourceFilePathMap.put(resourceName, filePath);
        // A resource without a path can be reached by name only.
        if (resource.getPath() != null && !resource.getPath().isEmpty()) {
            this.pathToNameMap.put(resource.getPath(), resourceName);
        }
    }

    public APIResource getResourceByName(String resourceName) {
        if (resourceName == null) {
            throw new ADSException("Resource name cannot be null");
        }

        String filePath = nameToResourceFilePathMap.get(resourceName);
        if (filePath == null) {
            throw new ADSException("Resource with name " + resourceName + " is not registered");
        }

        File resourceFile = new File(filePath);
        try {
            JSONObject resourceJson = JSONUtil.loadJSONObjectFromFile(resourceFile);
            // A null or empty JSON object is refused rather than being turned into an empty
            // APIResource.
            if(Objects.isNull(resourceJson) || resourceJson.isEmpty()) {
                throw new ADSException("Resource file is empty: " + filePath);
            }

            return new APIResource(resourceJson);
        } catch (IOException | JSONException e) {
            // Read and parse failures are wrapped with the file path, so the caller can see which
            // resource failed.
            throw new ADSException("Failed to load resource from file: " + filePath, e);
        }
    }

    public APIResource getResourceByPath(String path) {
        if (path == null) {
            throw new ADSException("Resource path cannot be null");
        }
        String resourceName = pathToNameMap.get(path);
        if (resourceName == null) {
            throw new ADSException("Resource with path " + path + " is not registered");
        }
        // A path lookup resolves to the name and then reuses the name lookup, which reloads the
        // file.
        return getResourceByName(resourceName);
    }
}
