// Stand-in for the maker's update agent: what is known of one available patch.
package com.zoho.delta.agent;

public class PatchInfo {

    private final String name;
    private final String version;
    private final String description;
    private final boolean selfSigned;
    private final boolean hotswappable;

    public PatchInfo(String name, String version, String description, boolean selfSigned, boolean hotswappable) {
        this.name = name;
        this.version = version;
        this.description = description;
        this.selfSigned = selfSigned;
        this.hotswappable = hotswappable;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
