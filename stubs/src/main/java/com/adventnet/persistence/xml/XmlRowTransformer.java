// Stand-in for the host's persistence layer: makes the row of one element of a data-object XML file
// (Xml2DoConverter). The converter then sets the element's other attributes on the row, leaving
// the columns the transformer set as they are.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.Row;

import java.util.Map;

import org.xml.sax.Attributes;

public interface XmlRowTransformer {

    /** The row for an element of the table, from its attributes. */
    Row createRow(String tableName, Attributes attributes);

    /** Display names of the table's columns, for writing rows back to XML. */
    void setDisplayNames(String tableName, Map columnNameVsValues);

    /** Column names of the table's element names, for reading rows from XML. */
    void setColumnNames(String tableName, Map nodeNameVsValue);
}
