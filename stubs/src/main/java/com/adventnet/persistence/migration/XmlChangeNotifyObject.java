// Stand-in for the host's persistence layer: what a patch changes in the rows of one data-object
// XML file: the rows the file held before, the rows it holds now, and the difference to write
// (which a DefaultDOXMLChangeListener may change before it is written).
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

public class XmlChangeNotifyObject {

    private final DataObject existingXMLDO;
    private final DataObject newXMLDO;
    private DataObject xmlDiffDO;

    public XmlChangeNotifyObject(DataObject existingXMLDO, DataObject newXMLDO, DataObject xmlDiffDO) {
        this.existingXMLDO = existingXMLDO;
        this.newXMLDO = newXMLDO;
        this.xmlDiffDO = xmlDiffDO;
    }

    public DataObject getExistingXMLDO() {
        return existingXMLDO;
    }

    public DataObject getXMLDiffDO() {
        return xmlDiffDO;
    }

    public void setXMLDiffDO(DataObject xmlDiffDO) {
        this.xmlDiffDO = xmlDiffDO;
    }
}
