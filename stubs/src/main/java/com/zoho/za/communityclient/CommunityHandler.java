// Stand-in for the maker's community client: the community settings of the installation, read
// from <server.home>/conf/community.json: {"properties": {key: value}, "support_links": [rows],
// "customization": {page: [rows]}}, row keys in lower case. Missing parts read as empty.
package com.zoho.za.communityclient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CommunityHandler {

    private CommunityHandler() {
    }

    public static String getCommunityPropertyByKey(String key) {
        JSONObject props = load().optJSONObject("properties");
        return props == null ? null : props.optString(key, null);
    }

    public static JSONArray getSupportLinksData() {
        JSONArray rows = load().optJSONArray("support_links");
        return rows == null ? new JSONArray() : rows;
    }

    public static JSONArray getCustomizationData(String page) {
        JSONObject pages = load().optJSONObject("customization");
        JSONArray rows = pages == null ? null : pages.optJSONArray(page);
        return rows == null ? new JSONArray() : rows;
    }

    private static JSONObject load() {
        File file = new File(new File(System.getProperty("server.home", "."), "conf"), "community.json");
        if (!file.isFile()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
