/*
 * Parses a REST filter expression of the form attribute, operator, value into an APFFilter for one
 * app entity. The text is split at its first two spaces. The attribute is resolved through
 * APFAttributeHandler and must be marked filterable. The operator code must exist and must be
 * allowed for the column's database type. The value must be either a double-quoted string using
 * only backslash and quote escapes, or a non-string JSON literal. The value is converted to its
 * database form through the attribute's data object and added as a criterion, and the attribute's
 * table is queued for joining. parse caches the resulting filter or its error, so later calls
 * don't parse again.
 */
package com.calvodex.wsmfw.apf.applications.entity.user;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.exception.ADSErrorInterface;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFRestAttributeList;
import com.calvodex.wsmfw.apf.applications.attributes.dataTypes.APFAttributeDataObject;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFRestAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class APFRestFilterParser {

    private final String filterText;
    private final Long appEntityId;
    /**
     * Set on the first parse call. After that, parse returns the cached filter or rethrows the
     * stored error.
     */
    private boolean isParsed=false;
    /**
     * Holds the error object of a failed parse, which later parse calls rethrow.
     */
    private ADSErrorInterface error ;
    private final APFFilter filter;

    public APFRestFilterParser(String filterText,Long appEntityId) {
        this.filterText = filterText.trim();
        this.appEntityId = appEntityId;
        this.filter=new APFFilter();
    }
    public APFFilter parse() {
        // Empty text means there is no filter: null is returned and nothing is parsed.
        if (Objects.isNull(filterText) || filterText.trim().isEmpty()) {
            isParsed = true;
            return null;
        }else if(isParsed){
            if (Objects.nonNull(error)) {
                throw new ADSException(error);
            }
            return filter;
        }else{
            // Marked as parsed before parsing, so a failure is not retried; the catch below keeps
            // the error for later calls.
            isParsed = true;
        }
        try{
            parseFilterQuery();
        }catch (ADSException e){
            error = e.getErrorObj();
            throw e;
        }
        return filter;
    }

    private void parseFilterQuery() {
        String operator = null;
        // The limit of 3 keeps spaces inside the value. For example, name eq "a b" splits into
        // name, eq and "a b". Fewer than three parts is rejected.
        String[] words = filterText.split(" ", 3);
        if(words.length<3){
            throw new ADSException(APFError.INVALID_FILTER, I18NUtil.getMessage("apf.error_msg.filter.invalid_filter_error_msg"));
        }
        String attributeName = words[0];
        APFRestAttribute apfRestAttribute;
        try {
            // Any ADSException from this lookup is reported as an invalid attribute name.
            APFRestAttributeList apfRestAttributes = APFAttributeHandler.getRestAttributes(appEntityId, new String[]{attributeName}, false);
            apfRestAttribute = apfRestAttributes.get(attributeName);
        }catch(ADSException e){
            throw new ADSException(APFError.INVALID_FILTER, I18NUtil.getMessage("apf.error_msg.filter.invalid_attribute_name_error_msg",attributeName));
        }
        // Filterability comes from APFTempRestAttributesProps, keyed by the same attribute name.
        if(!APFTempRestAttributesProps.get(attributeName).isFilterable()){
            throw new ADSException(APFError.INVALID_FILTER, I18NUtil.getMessage("apf.error_msg.filter.currently_not_supported_error_msg",attributeName));
        }
        operator = words[1];
        // has is checked first, so an unknown code gets a filter error that names the operator
        // instead of the generic error from get.
        if(!APFRestFilterAttributeOperator.has(operator)){
            throw new ADSException(APFError.INVALID_FILTER, I18NUtil.getMessage("apf.error_msg.filter.invalid_filter_operator_error_msg",operator));
        }
        APFRestFilterAttributeOperator filterOperator=APFRestFilterAttributeOperator.get(operator);
        checkIfSupportedOperator(apfRestAttribute, filterOperator);
        String valueString = words[2];
        // The value's syntax is checked first, and only then does the attribute's data object
        // convert it.
        Object readValue=isValidValue(valueString);
        Object value = convertValue(apfRestAttribute, readValue);
        filter.addCriteria(getCriteria(apfRestAttribute,filterOperator,value));
        // Only records the attribute's table; the join itself is left to whoever reads
        // getTablesToBeJoined.
        filter.addTablesToBeJoined(apfRestAttribute.getAttributeTableName());
    }

    /**
     * Finds the column's database type and rejects the operator unless its bit is in that type's
     * mask.
     */
    private void checkIfSupportedOperator(APFRestAttribute apfRestAttribute, APFRestFilterAttributeOperator operator) {
        Column column = Column.getColumn(apfRestAttribute.getAttributeTableName(), apfRestAttribute.getAttributeColumnName());
        String dataType = column.getDataType();
        int dataTypeBitMask;
        try{
            // When the Column carries no type, the table definition is searched for a column with
            // the same name.
            if(Objects.isNull(dataType)){
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(apfRestAttribute.getAttributeTableName());
                List<ColumnDefinition> columns = tableDef.getColumnList();
                for (ColumnDefinition columnDef : columns) {
                    if (columnDef.getColumnName().equals(apfRestAttribute.getAttributeColumnName())) {
                        dataType = columnDef.getDataType();
                        break;
                    }
                }
            }
            switch (dataType) {
                // Numeric types allow eq, ne, gt, ge, lt and le. BOOLEAN allows only eq and ne.
                // CHAR and NCHAR allow eq, ne, co, sw and ew. Any other type raises an error.
                case "BIGINT", "INTEGER", "DOUBLE", "FLOAT", "DECIMAL", "TINYINT" -> dataTypeBitMask = (0x0001 | 0x0002 | 0x0020 | 0x0040 | 0x0080 | 0x0100);
                case "BOOLEAN" -> dataTypeBitMask = (0x0001 | 0x0002);
                case "CHAR","NCHAR" -> dataTypeBitMask = (0x0001 | 0x0002 | 0x0004 | 0x0008 | 0x0010);
                default -> throw new ADSException("Unhandled data type");
            }
            // For a BOOLEAN column with gt, 0x0003 & 0x0020 is 0, so the filter is rejected. With
            // eq, 0x0003 & 0x0001 is 1, so it passes.
            if ((dataTypeBitMask & operator.getOperatorBitValue()) == 0) {
                throw new ADSException(APFError.INVALID_FILTER, I18NUtil.getMessage("apf.error_msg.filter.attribute_does_not_support_operator_error_msg",apfRestAttribute.getRestAttributeDisplayName(), operator.getOperatorCode()));
            }
            return;
        }catch (MetaDataException e){
            throw new ADSException("Error while getting column data type",e);
        }
    }

    /**
     * Passes the parsed value to a fresh data object of the attribute through setRestValue and
     * returns that object's getDBValue.
     */
    private Object convertValue(APFRestAttribute apfRestAttribute, Object value) {
        APFAttributeDataObject apfAttributeDataObject = apfRestAttribute.getNewDataObject();
        try {
            apfAttributeDataObject.setRestValue(value);
        }catch (ADSException e){
            // Only invalid-value errors are reworded as filter errors that name the attribute,
            // with the detail message added as a localized reason when one is present. Other
            // errors pass through unchanged.
            if(e.getErrorObj().equals(APFError.INVALID_ATTRIBUTE_VALUE)){
                String message=I18NUtil.getMessage("apf.error_msg.attribute.invalid_attribute_value_error_msg",apfRestAttribute.getRestAttributeDisplayName());
                String errorMessage = e.getDetailMessage();
                if(errorMessage!=null){
                    message = I18NUtil.getMessage("apf.error_msg.attribute.invalid_attribute_value_error_msg_with_reason", apfRestAttribute.getRestAttributeDisplayName(), I18NUtil.getMessage(errorMessage));
                }
                throw new ADSException(APFError.INVALID_FILTER_ATTRIBUTE_VALUE,message);
            }
            throw e;
        }
        return apfAttributeDataObject.getDBValue();
    }

    /**
     * Returns the unescaped string for quoted input, or otherwise the literal that
     * JSONObject.stringToValue reads.
     */
    private Object isValidValue(String valueString) {
        if (valueString.startsWith("\"")){
            // A lone quote has nothing to close it. It would also pass the start-and-end quote
            // test in getValidString, where stripping two characters from a one-character string
            // would fail.
            if(valueString.length()==1){
                throw new ADSException(APFError.INVALID_FILTER,"apf.error_msg.filter.end_of_input_after_quote_error_msg");
            }
            return getValidString(valueString);
        }else{
            // stringToValue yields a Boolean for true or false, a number for numeric text,
            // JSONObject.NULL for null, and the text itself otherwise. An unquoted word such as
            // abc therefore comes back as a String and is rejected.
            Object valueRead = JSONObject.stringToValue(valueString);
            if(valueRead instanceof String){
                throw new ADSException(APFError.INVALID_FILTER,"apf.error_msg.filter.string_value_must_be_enclosed_in_double_quotes_error_msg");
            }
            if(valueRead.equals(JSONObject.NULL)){
                throw new ADSException(APFError.INVALID_FILTER,"apf.error_msg.filter.null_value_not_allowed_error_msg");
            }
            return valueRead;
        }
    }

    /**
     * Strips the outer quotes, then copies characters, turning an escaped backslash into a
     * backslash and an escaped quote into a quote. For example, "a\"b" becomes a"b. Any other
     * escape, a trailing backslash or a bare quote inside is an error.
     */
    private String getValidString(String value) {
        StringBuilder sb = new StringBuilder();
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
            for(int i=0;i<value.length();i++) {
                char c=value.charAt(i);
                if(c=='\\') {
                    if (i+1 >=value.length()) {
                        throw new ADSException("Unexpected end of input after escape character");
                    }
                    // Advances past the escaped character so the loop does not read it again.
                    char escapeChar = value.charAt(++i);
                    switch(escapeChar) {
                        case '\\':
                        case '\"':
                            sb.append(escapeChar);
                            break;
                        default:
                            throw new ADSException(APFError.INVALID_FILTER,"apf.error_msg.filter.invalid_escape_sequence_error_msg");
                    }
                }else {
                    if(c=='"') {
                        throw new ADSException(APFError.INVALID_FILTER,"apf.error_msg.filter.unescaped_quote_character_error_msg");
                    }
                    sb.append(c);
                }
            }
            return sb.toString();
        }else{
            throw new ADSException(APFError.INVALID_FILTER,"apf.error_msg.filter.string_value_must_be_enclosed_in_double_quotes_error_msg");
        }
    }

    /**
     * Builds the criterion on the attribute's table and column, using the operator's query
     * comparator.
     */
    private Criteria getCriteria(APFRestAttribute apfRestAttribute, APFRestFilterAttributeOperator operator, Object value) {
        if (Objects.isNull(apfRestAttribute)) {
            throw new ADSException("Attribute is null");
        }
        if (Objects.isNull(operator)) {
            throw new ADSException("Comparator is null");
        }
        Column column = Column.getColumn(apfRestAttribute.getAttributeTableName(), apfRestAttribute.getAttributeColumnName());
        // String values go through StringUtil.formatCriteriaValue together with the comparator;
        // other values are used unchanged.
        if (value instanceof String) {
            try{
                value = StringUtil.formatCriteriaValue((String) value, operator.getOperatorQueryValue());
            }catch(Exception e){
                throw new ADSException("Error while formatting criteria value",e);
            }
        }
        return (new Criteria(column, value, operator.getOperatorQueryValue()));
    }

}
