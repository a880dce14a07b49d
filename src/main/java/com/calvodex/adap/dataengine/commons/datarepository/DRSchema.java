/*
 * Abstract base for a repository schema. It holds the schema name, a range field, the unique
 * fields, a default analyzer and an insertion-ordered map of index fields keyed by field name. The
 * abstract methods leave JSON loading and the Elasticsearch mapping, settings and alias output to
 * subclasses. indexFieldMap stays null until setIndexFieldMap is called, and every lookup method
 * dereferences it, so those methods throw NullPointerException before then. The analyzer methods
 * build a Lucene per-field wrapper that only records fields whose analyzer differs from
 * KEYWORD_LOWERCASE.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

import com.calvodex.adap.dataengine.commons.lucene.LuceneAnalyzer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DRSchema Class with ADAP model
 *
 */
public abstract class DRSchema {

    private String schemaName;
    private String rangeField;
    private ArrayList<DRIndexField> uniqueFields;
    private LuceneAnalyzer defaultAnalyzer;
    /**
     * LinkedHashMap keeps insertion order, so getIndexFields, getIndexFieldNames and
     * getIndexFieldAliasNames all list fields in the order they were added.
     */
    private LinkedHashMap<String, DRIndexField> indexFieldMap = null;

    /**
     * JSONException is declared but never thrown here; subclasses may throw it.
     */
    public DRSchema(String schemaName) throws JSONException
    {
        this.schemaName = schemaName;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    protected void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public String getRangeField()
    {
        return rangeField;
    }

    protected void setRangeField(String timeField)
    {
        this.rangeField = timeField;
    }

    public ArrayList<DRIndexField> getUniqueFields()
    {
        return uniqueFields;
    }

    protected void setUniqueFields(ArrayList<DRIndexField> uniqueFields)
    {
        this.uniqueFields = uniqueFields;
    }

    public LuceneAnalyzer getDefaultAnalyzer()
    {
        return defaultAnalyzer;
    }

    protected void setDefaultAnalyzer(LuceneAnalyzer defaultAnalyzer)
    {
        this.defaultAnalyzer = defaultAnalyzer;
    }

    public Analyzer getAnalyzerWrapper() throws IOException
    {
        // Any field without an entry in the map, including names unknown to the schema, falls back
        // to KEYWORD_LOWERCASE.
        return new PerFieldAnalyzerWrapper(LuceneAnalyzer.KEYWORD_LOWERCASE.analyzer(),
                getFieldVsAnalyzer());
    }

    public Map<String, Analyzer> getFieldVsAnalyzer() throws IOException
    {
        Map<String, Analyzer> fieldVsAnalyzer = new HashMap<>();

        for(DRIndexField field : this.indexFieldMap.values())
        {
            // Fields already using KEYWORD_LOWERCASE are skipped, since the wrapper's default
            // covers them.
            if(field.getAnalyzer() != LuceneAnalyzer.KEYWORD_LOWERCASE)
                fieldVsAnalyzer.put(field.getFieldName(), field.getAnalyzer().analyzer());
        }

        return fieldVsAnalyzer;
    }

    public boolean hasIndexField(String fieldName)
    {
        return indexFieldMap.containsKey(fieldName);
    }

    public DRIndexField getIndexField(String fieldName)
    {
        DRIndexField retDRIndexField = indexFieldMap.get(fieldName);

        // The exact key is tried first; only on a miss, and never for "*", does the code scan
        // aliases case-insensitively, and the first match in map order wins. For example, a field
        // keyed "SRC_IP" with alias "Source IP" is found by "source ip" through the alias scan.
        if(!"*".equals(fieldName) && retDRIndexField == null)
        {
            for(DRIndexField drIndexField: indexFieldMap.values())
            {
                if(drIndexField.getFieldAliasName() != null && fieldName.equalsIgnoreCase(drIndexField.getFieldAliasName()))
                {
                    retDRIndexField = drIndexField;
                    break;
                }
            }
        }

        return retDRIndexField;
    }

    public DRIndexField getIndexFieldByAliasName(String fieldAliasName)
    {
        // Unlike getIndexField, this matches aliases only and never the map key.
        for(DRIndexField indexField: indexFieldMap.values())
        {
            if(indexField.getFieldAliasName() != null && fieldAliasName.equalsIgnoreCase(indexField.getFieldAliasName()))
                return indexField;
        }
        return null;
    }

    public ArrayList<DRIndexField> getIndexFields()
    {
        // A new list is returned, so callers can change it without touching the schema's map.
        return new ArrayList<>(indexFieldMap.values());
    }

    public ArrayList<String> getIndexFieldNames()
    {
        ArrayList<String> indexNames = new ArrayList<>();
        for(DRIndexField indexField: indexFieldMap.values()){
            indexNames.add(indexField.getFieldName());
        }
        return indexNames;
    }


    public ArrayList<String> getIndexFieldAliasNames()
    {
        // Each field yields exactly one entry, its alias if set and otherwise its name, so this
        // list lines up by position with getIndexFieldNames.
        ArrayList<String> indexNames = new ArrayList<>();
        for(DRIndexField indexField: indexFieldMap.values()){
            if(indexField.getFieldAliasName() != null)
            {
                indexNames.add(indexField.getFieldAliasName());
            }
            else
            {
                indexNames.add(indexField.getFieldName());
            }
        }
        return indexNames;
    }

    protected void setIndexFieldMap(LinkedHashMap<String, DRIndexField> indexFieldMap)
    {
        this.indexFieldMap = indexFieldMap;
    }

    public abstract void loadSchema(JSONObject paramsObj) throws JSONException;

    public abstract JSONObject getElasticFieldMappingObj();

    public abstract JSONObject getElasticIndexSettingsObj();

    public abstract JSONObject getElasticAliasesObj();

    public abstract String getElasticIndexAlias();

}
