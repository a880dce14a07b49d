// Stand-in for the host's persistence layer: told of each data-object XML file a patch changes,
// before its difference is written. By default every file is taken and its difference written as
// it is; a product's listener overrides the checks.
package com.adventnet.persistence.migration;

public class DefaultDOXMLChangeListener {

    /** True to leave the file's rows as they are. */
    public boolean skipXML(String xmlFileName) throws Exception {
        return false;
    }

    /** Called with the file's change before it is written; false stops the change. */
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject xmlNotifyObjects) throws Exception {
        return true;
    }

    /** Called after the change is written. */
    public void postInvoke(String xmlFileName, XmlChangeNotifyObject xmlNotifyObjects) throws Exception {
    }
}
