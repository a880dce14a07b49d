/*
 * Holds one extension module's immutable settings, set once in the constructor and read through
 * getters, and renders the client-facing subset as JSON.
 */
package com.calvodex.ads.fw.extensions.common.modules;

import org.json.JSONObject;

/**
 * Represent a single extension module (ex: Report, doorway)
 */
public class ExtensionModule {

    private final String displayName;
    private final String name;
    private final Integer totalCount;
    private final String clientComponent;
    private final String clientSummaryComponent;
    private final String moduleManagerImplClass;
    private final boolean hideInProfile;

    /**
     * All fields are final and assigned only here, so an instance never changes after
     * construction.
     */
    public ExtensionModule(String displayName, String name, Integer totalCount, String clientComponent, String clientSummaryComponent, String moduleManagerImplClass, boolean hideInProfile) {
        this.displayName = displayName;
        this.name = name;
        this.totalCount = totalCount;
        this.clientComponent = clientComponent;
        this.clientSummaryComponent = clientSummaryComponent;
        this.moduleManagerImplClass = moduleManagerImplClass;
        this.hideInProfile = hideInProfile;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getModuleName() {
        return name;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public String getClientComponent() {
        return clientComponent;
    }

    public String getClientSummaryComponent() {
        return clientSummaryComponent;
    }

    /**
     * Only read back through the getter; toJSON does not send it to the client.
     */
    public String getModuleManagerImplClass() {
        return moduleManagerImplClass;
    }

    /**
     * Also left out of toJSON, so this flag stays on the server.
     */
    public boolean isHideInProfile() {
        return hideInProfile;
    }

    /**
     * Generates a JSON object with necessary details for client-side rendering
     */
    public JSONObject toJSON() {
        // Only five fields are written; the manager class and the profile flag are not sent.
        JSONObject moduleJson = new JSONObject();
        moduleJson.put("displayName", displayName);
        moduleJson.put("name", name);
        // totalCount is an Integer, and org.json's put with a null value leaves the key out, so a
        // null count means the client gets no totalCount field.
        moduleJson.put("totalCount", totalCount);
        moduleJson.put("clientComponent", clientComponent);
        moduleJson.put("clientSummaryComponent", clientSummaryComponent);
        return moduleJson;
    }

}
