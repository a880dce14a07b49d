// Stand-in for the maker's versioning library: a versioned component of the installation (the
// product, as seen by the update agent).
package com.zoho.versioning;

public interface Component {

    String name();

    String version();

    PatchType getPatchType(String version);

    int compare(String version, String otherVersion);

    default String description() {
        return name();
    }

    default String[] componentType() {
        return new String[0];
    }

    /** Pairs of component name and minimum version this component needs. */
    default String[][] dependencies() {
        return new String[0][];
    }
}
