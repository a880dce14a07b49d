package com.calvodex.ads.fw.extensions.common.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Represent the meta data of a given extension module
 */
public class ExtensionModuleMeta implements Serializable {

    /**
     * Items are kept in insertion order and duplicates are not removed, so the same uuid can
     * appear more than once.
     */
    private final List<Map<String, String>> items = new ArrayList<>();

    /**
     * Item metadata
     * @param uuid - extension module uuid
     * @param content - which needs to used for version calculation
     * @param name - name of the module item
     * @param customItem - Custom values need to be added to the item
     */
    public void hashAndAddItem(String uuid, String content, String name, HashMap<String, String> customItem) {
        // The hash acts as the item version, so any change to the content, even whitespace, gives
        // a new version. getBytes uses the platform default charset, so non-ASCII content can hash
        // differently on machines with different defaults. Null content throws.
        String sha256Hash = DigestUtils.sha256Hex(content.getBytes()); //Get the Version of the given obj
        addItem(uuid, sha256Hash, name, customItem);
    }

    /**
     * Item Metadata
     * @param uuid              extension module uuid
     * @param content           from which version needs to be calculated
     * @param name              name of the module item
     */
    public void hashAndAddItem(String uuid, String content, String name) {
        hashAndAddItem(uuid, content, name, null);
    }

    /**
     * Add the given item to the Metadata
     *
     * @param uuid - UUID of extension module
     * @param sha256Hash - Generate version using has calculation.
     * @param name - name of the module item
     * @param customItem - other details of the module needs to be added
     */
    public void addItem(String uuid, String sha256Hash, String name, HashMap<String, String> customItem) {
        Map<String, String> item = new HashMap<>();
        item.put("uuid", uuid);
        item.put("version", sha256Hash);
        item.put("name", name);
        // Custom entries are written after the fixed keys, so a custom "uuid", "version" or "name"
        // replaces the computed value.
        if (customItem != null && !customItem.isEmpty()) {
            for (String propertyName : customItem.keySet()) {
                item.put(propertyName, customItem.get(propertyName));
            }
        }
        items.add(item);
    }

    /**
     * Add the given item to the Metadata
     *
     * @param uuid - UUID of extension module
     * @param sha256Hash - Generate version using has calculation.
     * @param name - name of the module item
     */
    public void addItem(String uuid, String sha256Hash, String name) {
        addItem(uuid, sha256Hash, name, null);
    }

    /**
     * Get all the items in the Metadata
     */
    public List<Map<String, String>> getItems() {
        // The live list is returned, so callers that change it change this metadata.
        return items;
    }
}
