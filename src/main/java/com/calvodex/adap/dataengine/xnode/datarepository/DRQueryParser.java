package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Lucene query parser that knows the fields of the given repositories: a field may be named by
 * its alias, and numeric fields get point term and range queries instead of text queries.
 * Leading wildcards are allowed.
 */
public class DRQueryParser extends QueryParser {

    private final List<DataRepository> dataRepositories;

    public DRQueryParser(String defaultField, Analyzer analyzer, List<DataRepository> dataRepositories) {
        super(defaultField, analyzer);
        this.dataRepositories = dataRepositories;
        // Without this the classic parser rejects terms such as *abc with a ParseException instead
        // of passing them to getWildcardQuery.
        setAllowLeadingWildcard(true);
    }

    @Override
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
        // The alias is resolved first because the type lookup and the final query both use the
        // field's own name.
        String fieldName = actualFieldName(field);
        DRFieldDataType fieldType = fieldType(fieldName);
        if (fieldType != null && fieldType.isNumeric()) {
            try {
                // Numeric fields get their query from the field type instead of an analyzed text
                // query.
                return fieldType.termQuery(fieldName, queryText);
            } catch (NumberFormatException e) {
                // The message names the field as typed, which may be the alias rather than the
                // resolved name.
                throw new ParseException("Value '" + queryText + "' is not valid for " + fieldType + " field '" + field + "'");
            }
        }
        // Unknown and non-numeric fields fall back to the ordinary parser on the resolved name.
        return super.getFieldQuery(fieldName, queryText, quoted);
    }

    @Override
    protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) throws ParseException {
        String fieldName = actualFieldName(field);
        DRFieldDataType fieldType = fieldType(fieldName);
        if (fieldType != null && fieldType.isNumeric()) {
            try {
                // Both bounds are parsed by the field type; a bad bound on either side fails the
                // whole range.
                return fieldType.rangeQuery(fieldName, part1, part2, startInclusive, endInclusive);
            } catch (NumberFormatException e) {
                throw new ParseException("Range [" + part1 + " TO " + part2 + "] is not valid for " + fieldType + " field '" + field + "'");
            }
        }
        return super.getRangeQuery(fieldName, part1, part2, startInclusive, endInclusive);
    }

    @Override
    protected Query getWildcardQuery(String field, String termStr) throws ParseException {
        return super.getWildcardQuery(actualFieldName(field), termStr);
    }

    @Override
    protected Query getPrefixQuery(String field, String termStr) throws ParseException {
        return super.getPrefixQuery(actualFieldName(field), termStr);
    }

    @Override
    protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
        return super.getFuzzyQuery(actualFieldName(field), termStr, minSimilarity);
    }

    @Override
    protected Query getRegexpQuery(String field, String termStr) throws ParseException {
        return super.getRegexpQuery(actualFieldName(field), termStr);
    }

    /**
     * The field's own name when a repository has a field of that name, else the name of the field
     * that has it as alias, else the name as given.
     */
    private String actualFieldName(String field) {
        if (field == null || dataRepositories == null) {
            return field;
        }
        // A real field name in any repository wins over an alias of the same name in another one.
        for (DataRepository dataRepository : dataRepositories) {
            if (dataRepository.hasIndexField(field)) {
                return field;
            }
        }
        // Aliases are tried only after no repository has the name as a field; the first repository
        // in list order with a match decides.
        for (DataRepository dataRepository : dataRepositories) {
            DRIndexField indexField = dataRepository.getIndexFieldByAliasName(field);
            if (indexField != null) {
                return indexField.getFieldName();
            }
        }
        return field;
    }

    private DRFieldDataType fieldType(String fieldName) {
        // Without repositories every field is treated as text.
        if (fieldName == null || dataRepositories == null) {
            return null;
        }
        return DataRepositoryManager.getFieldType(fieldName, dataRepositories);
    }
}
