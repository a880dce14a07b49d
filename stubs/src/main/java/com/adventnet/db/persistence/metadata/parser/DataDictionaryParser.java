// Stand-in for the host's persistence layer: reads a data-dictionary file. Its form, as this
// stand-in reads it (each property may be written as an attribute or as a child element):
//   <data-dictionary name="module">
//     <table name="T">
//       <column name="C" data-type="BIGINT" max-size="100" precision="2" nullable="false"
//               default-value="0" unique="false" encrypted="false" generated="true"/>
//       <primary-key name="T_PK" columns="C"/>
//       <unique-key name="T_UK" columns="A,B"/>
//       <index name="T_IDX" columns="A"/>
//       <foreign-key name="T_FK" reference-table="R" local-columns="A" reference-columns="B"
//                    on-delete="CASCADE"/>
//     </table>
//   </data-dictionary>
// Tables may also sit in a <tables> element; columns in a <columns> element.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DataDictionaryParser {

    private DataDictionaryParser() {
    }

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        if (url == null) {
            throw new MetaDataException("No data-dictionary file given (the URL is null)");
        }
        Document doc;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the data dictionary " + url + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        String module = prop(root, "name");
        DataDictionary dd = new DataDictionary(module);
        for (Element t : elements(root, "table")) {
            dd.addTableDefinition(table(t, module));
        }
        return dd;
    }

    private static TableDefinition table(Element t, String module) throws MetaDataException {
        String name = required(t, "name", "table");
        TableDefinition td = new TableDefinition();
        td.setTableName(name);
        td.setModuleName(module);
        for (Element c : elements(t, "column")) {
            ColumnDefinition cd = new ColumnDefinition();
            cd.setTableName(name);
            cd.setColumnName(required(c, "name", "column of " + name));
            String type = prop(c, "data-type");
            if (type != null) {
                cd.setDataType(type.toUpperCase(Locale.ROOT));
            }
            String v = prop(c, "max-size");
            if (v != null) {
                cd.setMaxLength(Integer.parseInt(v.trim()));
            }
            v = prop(c, "precision");
            if (v != null) {
                cd.setPrecision(Integer.parseInt(v.trim()));
            }
            v = prop(c, "nullable");
            if (v != null) {
                cd.setNullable(Boolean.parseBoolean(v.trim()));
            }
            v = prop(c, "unique");
            if (v != null) {
                cd.setUnique(Boolean.parseBoolean(v.trim()));
            }
            v = prop(c, "encrypted");
            if (v != null) {
                cd.setEncrypted(Boolean.parseBoolean(v.trim()));
            }
            v = prop(c, "default-value");
            if (v != null) {
                cd.setDefaultValue(v);
            }
            v = prop(c, "description");
            if (v != null) {
                cd.setDescription(v);
            }
            v = prop(c, "generated");
            if (v != null && Boolean.parseBoolean(v.trim())) {
                UniqueValueGeneration g = new UniqueValueGeneration();
                g.setGeneratorName(name + "." + cd.getColumnName());
                cd.setUniqueValueGeneration(g);
                cd.setNullable(false);
            }
            td.addColumnDefinition(cd);
        }
        for (Element k : elements(t, "primary-key")) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(prop(k, "name") != null ? prop(k, "name") : name + "_PK");
            pk.setTableName(name);
            for (String col : columns(k, "columns", name)) {
                pk.addColumnName(col);
                ColumnDefinition cd = td.getColumnDefinitionByName(col);
                if (cd != null) {
                    cd.setKey(true);
                    cd.setNullable(false);
                }
            }
            td.setPrimaryKey(pk);
        }
        for (Element k : elements(t, "unique-key")) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(prop(k, "name"));
            for (String col : columns(k, "columns", name)) {
                uk.addColumn(col);
            }
            td.addUniqueKey(uk);
        }
        for (Element k : elements(t, "index")) {
            IndexDefinition ix = new IndexDefinition();
            ix.setName(prop(k, "name"));
            for (String col : columns(k, "columns", name)) {
                ix.addColumn(col);
            }
            td.addIndex(ix);
        }
        for (Element k : elements(t, "foreign-key")) {
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(prop(k, "name"));
            fk.setSlaveTableName(name);
            String master = required(k, "reference-table", "foreign key of " + name);
            fk.setMasterTableName(master);
            String onDelete = prop(k, "on-delete");
            if (onDelete != null) {
                String d = onDelete.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
                fk.setConstraints(d.contains("CASCADE") ? ForeignKeyDefinition.ON_DELETE_CASCADE
                        : d.contains("NULL") ? ForeignKeyDefinition.ON_DELETE_SET_NULL : ForeignKeyDefinition.ON_DELETE_RESTRICT);
            }
            List<String> local = columns(k, "local-columns", name);
            List<String> ref = columns(k, "reference-columns", name);
            if (local.size() != ref.size()) {
                throw new MetaDataException("Foreign key " + fk.getName() + " of " + name
                        + " has " + local.size() + " local and " + ref.size() + " reference columns");
            }
            for (int i = 0; i < local.size(); i++) {
                ForeignKeyColumnDefinition fc = new ForeignKeyColumnDefinition();
                ColumnDefinition l = td.getColumnDefinitionByName(local.get(i));
                if (l == null) {
                    throw new MetaDataException("Foreign key " + fk.getName() + ": no column " + local.get(i) + " in " + name);
                }
                ColumnDefinition r = new ColumnDefinition();
                r.setTableName(master);
                r.setColumnName(ref.get(i));
                r.setDataType(l.getDataType());
                fc.setLocalColumnDefinition(l);
                fc.setReferencedColumnDefinition(r);
                fk.addForeignKeyColumns(fc);
            }
            td.addForeignKey(fk);
        }
        return td;
    }

    /** Elements of the name under the parent, directly or inside one wrapping element. */
    private static List<Element> elements(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(name);
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            Node p = e.getParentNode();
            if (p == parent || p != null && p.getParentNode() == parent && !isTableOrKey(p)) {
                out.add(e);
            }
        }
        return out;
    }

    private static boolean isTableOrKey(Node n) {
        String name = n.getNodeName();
        return name.equals("table") || name.endsWith("-key") || name.equals("index") || name.equals("column");
    }

    /** A property of an element: its attribute, else the text of its child element of that name. */
    private static String prop(Element e, String name) {
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element && nl.item(i).getNodeName().equals(name)) {
                return nl.item(i).getTextContent().trim();
            }
        }
        return null;
    }

    private static String required(Element e, String name, String what) throws MetaDataException {
        String v = prop(e, name);
        if (v == null || v.trim().isEmpty()) {
            throw new MetaDataException("The " + what + " has no " + name);
        }
        return v.trim();
    }

    private static List<String> columns(Element e, String name, String table) throws MetaDataException {
        List<String> out = new ArrayList<>();
        String v = required(e, name, e.getNodeName() + " of " + table);
        for (String c : v.split(",")) {
            if (!c.trim().isEmpty()) {
                out.add(c.trim());
            }
        }
        return out;
    }
}
