// Stand-in for the host framework's patch installer: what a patch's inf.xml says about it (product
// version, display name, the classes to run before and after install, the files per context).
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class XmlData {

    String productVersion;
    String displayName;
    final List<String> preInstallClasses = new ArrayList<>();
    final List<String> postInstallClasses = new ArrayList<>();
    final Hashtable<String, UpdateData> contextTable = new Hashtable<>();

    public String getProductVersion() {
        return productVersion;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Entries of the pre-install steps, four per step: class name, then three settings. */
    public Object[] getPreInstallClasses() {
        return preInstallClasses.toArray();
    }

    /** Entries of the post-install steps, four per step: class name, then three settings. */
    public Object[] getPostInstallClasses() {
        return postInstallClasses.toArray();
    }

    /** Context name to its UpdateData. */
    public Hashtable getContextTable() {
        return contextTable;
    }
}
