// Stand-in for the host's persistence layer: works out a column value of a data-object XML element
// at load time (getColumnValue), and the attribute value to write back for a stored value
// (getAttributeValue).
package com.adventnet.persistence.xml;

import java.util.Properties;

public interface DynamicValueHandler {

    /** The value to store; properties are the element's attributes, defaultValue the attribute's value. */
    Object getColumnValue(String tableName, String columnName, Properties properties, String defaultValue)
            throws DynamicValueHandlingException;

    /** The attribute value to write for a stored value. */
    String getAttributeValue(String tableName, String attributeName, Properties properties, Object value)
            throws DynamicValueHandlingException;
}
