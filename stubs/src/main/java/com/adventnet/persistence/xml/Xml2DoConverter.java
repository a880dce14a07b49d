// Stand-in for the host's persistence layer: reads a data-object XML file into a DataObject of new
// rows. Each element under the root is a row: the element name is the table, the attributes are the
// column values (for a table the product defined, only its defined columns). Attributes of an
// element or of the root that steer the reading:
//   row-transformer="class"        an XmlRowTransformer makes the row first;
//   dynamic-value-handler="class"  a DynamicValueHandler works out each column value.
// A value "Table:COLUMN:label" is a unique-value pattern: on the row of that table it is the
// row's generated key, elsewhere a reference to it. Known patterns (getPatternVsValue) give their
// stored values; new ones become keys the store generates on add. When the conf file is tracked,
// the DataObject also carries its ConfFile row (URL) and a UVHValues row for each pattern the file
// defines (FILEID, PATTERN, TABLE_NAME, COLUMN_NAME, GENVALUES), so the values can be found again.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

public final class Xml2DoConverter {

    private static final Pattern UVH = Pattern.compile("(\\w+):(\\w+):(.+)");
    private static final String ROW_TRANSFORMER = "row-transformer";
    private static final String VALUE_HANDLER = "dynamic-value-handler";

    private Xml2DoConverter() {
    }

    public static DataObject transform(String filePath) throws DataAccessException {
        try {
            return transform(new File(filePath).toURI().toURL(), false);
        } catch (java.net.MalformedURLException e) {
            throw new DataAccessException("Bad file path " + filePath, e);
        }
    }

    public static DataObject transform(URL url) throws DataAccessException {
        return transform(url, false);
    }

    /** With trackConfFile, the ConfFile and UVHValues rows of the file come with it. */
    public static DataObject transform(URL url, boolean trackConfFile) throws DataAccessException {
        if (url == null) {
            throw new DataAccessException("No data-object XML file given (the URL is null)");
        }
        Map<?, ?> known = trackConfFile ? knownPatterns(url) : null;
        try (InputStream in = url.openStream()) {
            InputSource source = new InputSource(in);
            source.setSystemId(url.toString());
            return transform(source, url, trackConfFile, known);
        } catch (java.io.IOException e) {
            throw new DataAccessException("Cannot read " + url + ": " + e.getMessage(), e);
        }
    }

    private static Map<?, ?> knownPatterns(URL url) throws DataAccessException {
        Row conf = confFileRow(url);
        return conf == null ? null : getPatternVsValue(((Number) conf.get("FILEID")).longValue());
    }

    private static Row confFileRow(URL url) throws DataAccessException {
        DataObject d = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), url.toString(),
                QueryConstants.EQUAL));
        return d.isEmpty() ? null : d.getFirstRow("ConfFile");
    }

    /** The stored values of the unique-value patterns of a conf file (UVHValues rows of its FILEID). */
    public static Map<String, Object> getPatternVsValue(Long confFileId) throws DataAccessException {
        Map<String, Object> out = new LinkedHashMap<>();
        DataObject d = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), confFileId,
                QueryConstants.EQUAL));
        Iterator<?> it = d.getRows("UVHValues");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            out.put(String.valueOf(r.get("PATTERN")), r.get("GENVALUES"));
        }
        return out;
    }

    public static DataObject transform(InputSource source, URL confURL, boolean trackConfFile, Map patternValues)
            throws DataAccessException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new DataAccessException("Cannot read the data-object XML " + confURL + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        WritableDataObject dataObject = new WritableDataObject();
        Map<String, Object> patterns = new HashMap<>();
        Map<String, String[]> defined = new LinkedHashMap<>();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                dataObject.addRow(row((Element) n, root, patternValues, patterns, defined));
            }
        }
        if (trackConfFile && confURL != null) {
            Row conf = confFileRow(confURL);
            Object fileId;
            if (conf == null) {
                // FILEID is the ConfFile table's generated key
                com.adventnet.persistence.RowStore.getInstance().setGeneratedColumn("ConfFile", "FILEID");
                conf = new Row("ConfFile");
                conf.set("URL", confURL.toString());
                dataObject.addRow(conf);
                fileId = conf.get("FILEID");
            } else {
                fileId = conf.get("FILEID");
            }
            for (Map.Entry<String, String[]> e : defined.entrySet()) {
                Row uvh = new Row("UVHValues");
                uvh.set("FILEID", fileId);
                uvh.set("PATTERN", e.getKey());
                uvh.set("TABLE_NAME", e.getValue()[0]);
                uvh.set("COLUMN_NAME", e.getValue()[1]);
                uvh.set("GENVALUES", patterns.get(e.getKey()));
                dataObject.addRow(uvh);
            }
        }
        return dataObject;
    }

    private static Row row(Element e, Element root, Map<?, ?> patternValues, Map<String, Object> patterns,
            Map<String, String[]> defined) throws DataAccessException {
        String table = e.getTagName();
        AttributesImpl attributes = new AttributesImpl();
        Properties properties = new Properties();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            attributes.addAttribute("", a.getNodeName(), a.getNodeName(), "CDATA", a.getNodeValue());
            properties.setProperty(a.getNodeName(), a.getNodeValue());
        }
        XmlRowTransformer transformer = (XmlRowTransformer) instance(e, root, ROW_TRANSFORMER);
        DynamicValueHandler handler = (DynamicValueHandler) instance(e, root, VALUE_HANDLER);
        Row row = transformer != null ? transformer.createRow(table, attributes) : new Row(table);
        if (row == null) {
            throw new DataAccessException("The row transformer of " + table + " made no row");
        }
        TableDefinition td = MetaDataUtil.getDefinedTable(table);
        for (int i = 0; i < attrs.getLength(); i++) {
            String column = attrs.item(i).getNodeName();
            String text = attrs.item(i).getNodeValue();
            if (column.equals(ROW_TRANSFORMER) || column.equals(VALUE_HANDLER) || row.findColumn(column) != -1
                    || td != null && td.getColumnDefinitionByName(column) == null) {
                continue;
            }
            Object value = text;
            Matcher m = UVH.matcher(text);
            if (m.matches()) {
                value = patternValue(text, m.group(1), m.group(2), patternValues, patterns);
                if (m.group(1).equalsIgnoreCase(table) && m.group(2).equalsIgnoreCase(column)) {
                    defined.put(text, new String[] {m.group(1), m.group(2)});
                }
            } else if (handler != null) {
                try {
                    value = handler.getColumnValue(table, column, properties, text);
                } catch (DynamicValueHandlingException ex) {
                    throw new DataAccessException("Value of " + table + "." + column + ": " + ex.getMessage(), ex);
                }
            }
            row.set(column, value);
        }
        return row;
    }

    private static Object patternValue(String pattern, String table, String column, Map<?, ?> patternValues,
            Map<String, Object> patterns) {
        Object v = patterns.get(pattern);
        if (v == null) {
            v = patternValues != null ? patternValues.get(pattern) : null;
            if (v == null) {
                v = new UniqueValueHolder(table, column);
            }
            patterns.put(pattern, v);
        }
        return v;
    }

    private static Object instance(Element e, Element root, String attribute) throws DataAccessException {
        String cls = e.hasAttribute(attribute) ? e.getAttribute(attribute)
                : root.hasAttribute(attribute) ? root.getAttribute(attribute) : null;
        if (cls == null || cls.trim().isEmpty()) {
            return null;
        }
        try {
            return Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new DataAccessException("Cannot make " + attribute + " " + cls + ": " + ex, ex);
        }
    }
}
