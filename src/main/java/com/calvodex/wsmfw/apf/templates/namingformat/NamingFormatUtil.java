/*
 * Manages stored naming-format expressions and umlaut replacement rules in the APFNamingFormat and
 * APFUmlautConfiguration tables, through JSON request handlers that list, add, update and delete
 * them. Before a new or changed expression is stored, ParseExpression tests it against sample
 * values from SampleAttributes, and its result becomes the stored preview. To evaluate a format,
 * ParseExpression.evaluate runs first, then the format's stored restrictions are applied in a
 * fixed order: character removal, umlaut replacement, then truncation.
 * APFFormatComponentAttributeMap links template components to expression parameters, and the class
 * uses it to find which components a layout's formats depend on and to gather parameter values
 * from them. The only shared state is the lazily created singleton and the enum's lazily built
 * lookup map.
 */
package com.calvodex.wsmfw.apf.templates.namingformat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.ADSTemplateUIComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.ParseExpression;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almost every member is static. getExpressionResult and getFormatResults are the only instance
 * methods, so they need an object such as the one getInstance returns, and they write their JSON
 * straight to the servlet response.
 */
public class NamingFormatUtil {
    /**
     * Set once by getInstance and never reset afterwards.
     */
    private static NamingFormatUtil instance= null;

    /**
     * Creation is synchronized on the class, so only one instance is made even when the first
     * calls happen concurrently.
     */
    public static NamingFormatUtil getInstance(){
        // Every call takes the class lock, even after the instance already exists.
        synchronized (NamingFormatUtil.class){
            if (instance==null){
                instance = new NamingFormatUtil();
            }
        }
        return instance;
    }

    /**
     * Wraps one page from getNamingFormats in a data/meta envelope. Any failure, such as a missing
     * START_FROM, returns the empty object, with no data and no meta.
     */
    public static JSONObject getAvailableNamingFormats(JSONObject request) {
        JSONObject responseObj=new JSONObject();
        try{
            String searchText = request.optString("SEARCH_TEXT", "");
            // START_FROM and LIMIT must be present as Integers. Otherwise the cast or get throws
            // and an empty object is returned.
            JSONArray formats=getNamingFormats(searchText,(Integer) request.get("START_FROM"),(Integer) request.get("LIMIT"));
            responseObj.put("data",formats);
            JSONObject meta=new JSONObject();
            meta.put("TOTAL_COUNT",formats.length());
            responseObj.put("meta",meta);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Reads the new format from data.attributes. It returns the stored row in the same
     * id/type/attributes shape as getNamingFormat, or an errors object when the name is already
     * taken. Any exception yields an empty object.
     */
    public static JSONObject addNamingFormat(JSONObject request) {
        JSONObject responseObj=new JSONObject();
        long formatId = 0;
        Row namingFormatRow;
        try {
            Persistence persistence = CommonUtil.getPersistence();
            // An empty data object that carries only the one new row into persistence.add.
            DataObject directoryDO = persistence.constructDataObject();
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            // isNameAvailble runs an exact query on FORMAT_DISPLAY_NAME. If FORMAT_NAME is not a
            // String, the cast throws and the request ends in the empty response.
            if(isNameAvailble((String) attributes.get("FORMAT_NAME"))){
                namingFormatRow = new Row("APFNamingFormat");
                namingFormatRow.set("FORMAT_DISPLAY_NAME", attributes.get("FORMAT_NAME"));
                namingFormatRow.set("FORMAT_VALUE", attributes.get("FORMAT_VALUE"));
                // A missing key throws JSONException and a non-Boolean value throws
                // ClassCastException. Either one is caught before the row is added, so nothing is
                // stored.
                namingFormatRow.set("REMOVE_UMLAUTS", (Boolean)attributes.get("REMOVE_UMLAUTS"));
                // RESTRICTED_LENGTH is only written when RESTRICT_LENGTH is true. Otherwise the
                // column keeps its database default, which getNamingFormatJSONObject reads as
                // negative for "no limit".
                if((Boolean)attributes.get("RESTRICT_LENGTH")){
                    namingFormatRow.set("RESTRICTED_LENGTH",attributes.get("RESTRICTED_LENGTH"));
                }
                namingFormatRow.set("REMOVE_CHARACTERS", (Boolean)attributes.get("REMOVE_CHARACTERS"));
                // Stored exactly as sent. applyFormatRestrictions URL-decodes this value each time
                // it is used, so a literal '+' in it later acts as a space and '%' begins an
                // escape.
                namingFormatRow.set("REMOVAL_CHARACTERS",(String)attributes.get("REMOVAL_CHARACTERS"));

                //Example value from sample attributes
                String formatValue = (String)attributes.get("FORMAT_VALUE");
                // Each attribute in the expression is filled with a value from SampleAttributes,
                // so a preview result can be stored as EXAMPLE_VALUE. If the expression has
                // errors, no example is set.
                JSONObject attributesObj = getFormatAttributes(formatValue);

                // Only the Errors array and the RESULT of the returned object are read here.
                JSONObject resultObj = ParseExpression.testExpression(formatValue, attributesObj);
                if (((JSONArray) resultObj.get("Errors")).length()<= 0){
                    namingFormatRow.set("EXAMPLE_VALUE",resultObj.get("RESULT"));
                }

                directoryDO.addRow(namingFormatRow);
                persistence.add(directoryDO);
                // FORMAT_ID is generated during persistence.add. It is only readable from the row
                // after the add.
                formatId = (Long) namingFormatRow.get("FORMAT_ID");

                JSONObject NamingFormat=new JSONObject();
                NamingFormat.put("id",formatId);
                NamingFormat.put("type","naming-format");
                // The attributes are built from the in-memory row after the add, so the response
                // shows the generated FORMAT_ID.
                NamingFormat.put("attributes", getNamingFormatJSONObject(namingFormatRow));

                responseObj.put("data",NamingFormat);
            }
            else{
                JSONArray errorsArray=new JSONArray();
                // The duplicate-name error is returned directly, so responseObj and its data key
                // are skipped.
                errorsArray.put(NamingFormatUtil.getBaseErrorObject("Already a format is configured with the name."));
                JSONObject errorObject=NamingFormatUtil.getErrorObject(errorsArray);
                return errorObject;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Returns true only when no row has exactly this display name. Query failures reach the
     * caller, and in addNamingFormat and updateNamingFormat they end in the empty response.
     */
    public static Boolean isNameAvailble(String formatName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_DISPLAY_NAME"), (Object) formatName, 0);
        DataObject dataobj = CommonUtil.getPersistence().get("APFNamingFormat", criteria);
        if (!dataobj.isEmpty()){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Returns an empty string when the id is unknown or the query fails. In updateNamingFormat
     * that empty string then fails the case-insensitive check, so the rename falls through to
     * isNameAvailble.
     */
    public static String getFormatName(long formatId) {
        String formatName="";
        try {
            Criteria crit = new Criteria(new Column("APFNamingFormat", "FORMAT_ID"), Long.valueOf(formatId), 0);
            DataObject dataObj = CommonUtil.getPersistence().get("APFNamingFormat", crit);
            if (!dataObj.isEmpty()) {
                Row r =dataObj.getRow("APFNamingFormat");
                formatName = (String) r.get("FORMAT_DISPLAY_NAME");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return formatName;
    }

    /**
     * Deletes the format whose id arrives as a string in data.id. SUCCESS is only put once
     * persistence.update has returned without throwing.
     */
    public static JSONObject deleteNamingFormat(JSONObject request) {
        JSONObject responseObj=new JSONObject();
        try {
            JSONObject data = request.getJSONObject("data");
            String formatId = data.getString("id");

            Persistence persistence = CommonUtil.getPersistence();
            // The full table is loaded and the matching rows are removed in memory before the
            // update. A non-numeric id throws before anything is deleted, and the response then
            // has no data.
            DataObject dataObject = persistence.get("APFNamingFormat", (Criteria) null);

            Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), Long.parseLong(formatId), 0);
            // Only rows that match the id are marked deleted in the loaded object.
            // persistence.update then writes those deletions.
            dataObject.deleteRows("APFNamingFormat", criteria);
            persistence.update(dataObject);
            responseObj.put("data","SUCCESS");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Unlike addNamingFormat, this reads its fields from the top level of the request, not from
     * data.attributes. UNIQUE_ID must be held as a Long, because the cast below throws otherwise
     * and the empty response comes back.
     */
    public static JSONObject updateNamingFormat(JSONObject request){
        JSONObject responseObj=new JSONObject();
        JSONArray errorsArray;
        try{
            // A rename is allowed if the new name equals the current one ignoring case, or if no
            // row has exactly the new name. Only the first check ignores case.
            if(getFormatName((Long)request.get("UNIQUE_ID")).equalsIgnoreCase(request.getString("FORMAT_NAME")) || isNameAvailble(request.getString("FORMAT_NAME"))) {
                String formatValue = request.getString("FORMAT_VALUE");
                // Builds the same sample-value preview as addNamingFormat, so the stored
                // EXAMPLE_VALUE is always based on SampleAttributes.
                JSONObject attributesObj = getFormatAttributes(formatValue);
                JSONObject resultObj = ParseExpression.testExpression(formatValue, attributesObj);
                // An invalid expression leaves the stored row untouched and returns the parser
                // errors as a single error detail string.
                if (((JSONArray) resultObj.get("Errors")).length() <= 0) {
                    Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), request.get("UNIQUE_ID"), 0);
                    DataObject dObj = CommonUtil.getPersistenceLite().get("APFNamingFormat", criteria);
                    if (!dObj.isEmpty()) {
                        Row row = dObj.getRow("APFNamingFormat");
                        row.set("FORMAT_DISPLAY_NAME", request.getString("FORMAT_NAME"));
                        row.set("FORMAT_VALUE", formatValue);
                        row.set("REMOVE_UMLAUTS", (Boolean) request.get("REMOVE_UMLAUTS"));
                        if ((Boolean) request.get("RESTRICT_LENGTH")) {
                            row.set("RESTRICTED_LENGTH", request.get("RESTRICTED_LENGTH"));
                        } else {
                            // -1 is written explicitly to mean no limit. getNamingFormatJSONObject
                            // reads it as RESTRICT_LENGTH false, and applyFormatRestrictions skips
                            // truncation.
                            row.set("RESTRICTED_LENGTH", -1);
                        }
                        row.set("REMOVE_CHARACTERS", (Boolean) request.get("REMOVE_CHARACTERS"));
                        row.set("REMOVAL_CHARACTERS", request.getString("REMOVAL_CHARACTERS"));
                        // Unlike addNamingFormat, this always overwrites EXAMPLE_VALUE, because
                        // this branch runs only when there are no parse errors.
                        row.set("EXAMPLE_VALUE", resultObj.get("RESULT"));
                        // The changed row has to be marked on dObj with updateRow before update
                        // writes it back.
                        dObj.updateRow(row);
                        CommonUtil.getPersistenceLite().update(dObj);
                    }
                    // SUCCESS is reported even when no row matches UNIQUE_ID.
                    responseObj.put("data", "SUCCESS");
                }
                else{
                    errorsArray=new JSONArray();
                    // The whole Errors array becomes one JSON text, used as the detail of a single
                    // error entry.
                    errorsArray.put(NamingFormatUtil.getBaseErrorObject(resultObj.get("Errors").toString()));
                    return NamingFormatUtil.getErrorObject(errorsArray);
                }
            }
            else{
                errorsArray=new JSONArray();
                errorsArray.put(NamingFormatUtil.getBaseErrorObject("Already a format is configured with the name."));
                return NamingFormatUtil.getErrorObject(errorsArray);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Returns an empty array both when nothing matches and when the query fails, so callers cannot
     * tell the two apart.
     */
    public static JSONArray getNamingFormats(String searchText, Integer startIndex, Integer objectsCount) {
        String TYPE="naming-format";
        JSONArray formats= new JSONArray();
        try{
            SelectQuery query= new SelectQueryImpl(Table.getTable("APFNamingFormat"));
            // Comparison 5 with 0 keeps only positive FORMAT_IDs. The name filter uses comparison
            // 12, not case sensitive, on the search text formatted by StringUtil.
            Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat","FORMAT_ID"),new Long(0),5);
            criteria=criteria.and(new Criteria(Column.getColumn("APFNamingFormat","FORMAT_DISPLAY_NAME"), StringUtil.formatCriteriaValue(searchText,12).toString(),12,false));
            query.setCriteria(criteria);
            // All columns are selected so that getNamingFormatJSONObject finds every field it
            // reads.
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The range applies after filtering. TOTAL_COUNT in getAvailableNamingFormats is the
            // size of this page, not the number of all matches.
            query.setRange(new Range(startIndex, objectsCount));
            DataObject formatsDO=CommonUtil.getPersistence().get(query);
            if(!formatsDO.isEmpty()){
                // Entries are added in the order the data object returns its rows.
                Iterator itr=formatsDO.getRows("APFNamingFormat");
                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    JSONObject format=getNamingFormatJSONObject(row);
                    JSONObject formatType=new JSONObject();
                    formatType.put("id",(Long) row.get("FORMAT_ID"));
                    formatType.put("type",TYPE);
                    formatType.put("attributes",format);
                    formats.put(formatType);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return formats;
    }

    /**
     * Looks up one format by data.id, which must be a numeric string. A non-numeric or missing id
     * throws, the exception is caught, and an empty object comes back. An unknown id also gives an
     * empty object.
     */
    public static JSONObject getNamingFormat(JSONObject request) {
        JSONObject responseObj=new JSONObject();
        try{
            JSONObject data = request.getJSONObject("data");
            Long formatId=Long.parseLong(data.getString("id"));
            Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat","FORMAT_ID"),(Object) formatId,0);
            DataObject dataObj=CommonUtil.getPersistence().get("APFNamingFormat",criteria);
            if(!dataObj.isEmpty()){
                Row row=dataObj.getRow("APFNamingFormat");
                JSONObject format=getNamingFormatJSONObject(row);
                JSONObject formatType=new JSONObject();
                formatType.put("id",(Long) row.get("FORMAT_ID"));
                formatType.put("type","naming-format");
                formatType.put("attributes",format);
                responseObj.put("data",formatType);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Converts a row into the attribute JSON used in every format response. ADVANCED_SETTINGS
     * lists three display entries in a fixed order (length limit, umlauts, removal characters),
     * each as a NAME and VALUE string.
     */
    public static JSONObject getNamingFormatJSONObject(Row row){
        JSONObject format=new JSONObject();
        JSONArray advSettings=new JSONArray();
        JSONObject advProp= new JSONObject();
        try{
            format.put("UNIQUE_ID",(Long) row.get("FORMAT_ID"));
            format.put("FORMAT_NAME",(String) row.get("FORMAT_DISPLAY_NAME"));
            format.put("FORMAT_VALUE",(String) row.get("FORMAT_VALUE"));
            // The Integer cast assumes the column holds an Integer value. The same column is read
            // with getInt in applyFormatRestrictions.
            Integer restrictedLength=(Integer) row.get("RESTRICTED_LENGTH");
            advProp.put("NAME","Format value length limit");
            // A negative RESTRICTED_LENGTH is treated as "no limit". A null value throws here, and
            // the catch then returns the partly filled object without the advanced settings.
            if(restrictedLength<0){
                format.put("RESTRICT_LENGTH",false);
                advProp.put("VALUE","-");
            }
            else{
                format.put("RESTRICT_LENGTH",true);
                advProp.put("VALUE",restrictedLength.toString());
            }
            format.put("RESTRICTED_LENGTH",restrictedLength);
            advSettings.put(advProp);

            //remove umlauts
            Boolean removeUmlauts =(Boolean) row.get("REMOVE_UMLAUTS");
            advProp = new JSONObject();
            advProp.put("NAME","Remove umlaut accents");
            // A null REMOVE_UMLAUTS throws when unboxed, and everything after this step is
            // skipped.
            advProp.put("VALUE",removeUmlauts?"True":"False");
            format.put("REMOVE_UMLAUTS",removeUmlauts);
            advSettings.put(advProp);

            Boolean removeChars=(Boolean) row.get("REMOVE_CHARACTERS");
            advProp = new JSONObject();
            advProp.put("NAME","Remove Specified Characters");
            advProp.put("VALUE",removeChars?"True":"False");
            format.put("REMOVE_CHARACTERS",removeChars);
            // Returned in its stored, URL-encoded form, not decoded.
            format.put("REMOVAL_CHARACTERS",(String) row.get("REMOVAL_CHARACTERS"));
            advSettings.put(advProp);

            // Because ADVANCED_SETTINGS is put last, any earlier failure leaves it out entirely.
            format.put("ADVANCED_SETTINGS",advSettings);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return format;
    }

    /**
     * Takes expression parameter names and returns the component ids mapped to them.
     */
    public static HashSet<Long> getAttributeComponents(Object[] formatAttrs) {
        HashSet<Long> compIds = new HashSet<>();
        try {
            // Comparison 8 matches any value in the array. The result is the set of component ids
            // whose mapped parameter appears in some format.
            Criteria criteria = new Criteria(Column.getColumn("APFFormatComponentAttributeMap", "PARAM_NAME"), (Object) formatAttrs, 8);
            DataObject dataObj = CommonUtil.getPersistence().get("APFFormatComponentAttributeMap", criteria);
            if (!dataObj.isEmpty()) {
                Iterator rows = dataObj.getRows("APFFormatComponentAttributeMap");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long componentId = (Long) row.get("TEMPLATE_COMPONENT_ID");
                    // The set drops duplicates, so a component mapped to several parameters
                    // appears once.
                    compIds.add(componentId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return compIds;
    }

    /**
     * Uses evaluate with real attribute values, not testExpression with sample values.
     */
    public static String parseNamingFormat(JSONObject attributeValues, Long formatId, String formatValue) {
        // A null result means the expression had errors. Otherwise the evaluated text has the
        // stored restrictions for formatId applied.
        JSONObject resultObj =  ParseExpression.evaluate(formatValue, attributeValues);
        String result=null;
        if (((JSONArray) resultObj.get("Errors")).length()<= 0){
            // evaluateNamingFormat also returns null when the table read fails or the table is
            // empty, so a null result is not proof of a parse error.
            result=evaluateNamingFormat((String) resultObj.get("RESULT"),formatId);}
        return result;
    }

    /**
     * Two steps: load the mapping rows for the container's component ids, then resolve each row to
     * a component's macro value.
     */
    public static HashMap<String, String> getParamValueMap(ADSTemplateComponentContainer componentContainer) throws DataAccessException {
        DataObject dataObj = getAttributeMapDO(componentContainer);
        return getNamingFormatAttributeValueMap(componentContainer, dataObj);
    }

    /**
     * Builds a map from parameter name to text value. When several rows share a PARAM_NAME, the
     * last non-null value read wins.
     */
    public static HashMap<String, String> getNamingFormatAttributeValueMap(ADSTemplateComponentContainer componentContainer, DataObject dataObj) throws DataAccessException {
        HashMap<String, String> paramValueMap = new HashMap<String, String>();
        if (!dataObj.isEmpty()) {
            Iterator rows = dataObj.getRows("APFFormatComponentAttributeMap");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long compID = (Long) row.get("TEMPLATE_COMPONENT_ID");
                String paramName = (String) row.get("PARAM_NAME");
                // ATTRIBUTE_TYPE chooses which macro value the component returns for this
                // parameter.
                String attributeType = (String) row.get("ATTRIBUTE_TYPE");
                TemplateComponent templateComponent = componentContainer.get(compID);
                // Parameters whose component yields no macro value are left out of the map, not
                // mapped to null. compID must exist in the container, or this throws.
                Object value = templateComponent.getMacroValue(attributeType);
                if(value != null) {
                    paramValueMap.put(paramName, value.toString());
                }
            }
        }
        return paramValueMap;

    }

    /**
     * Maps each parameter name to the container's component for that row, without reading any
     * values. The same rows as getNamingFormatAttributeValueMap are expected here, such as the
     * result of getAttributeMapDO.
     */
    public static HashMap<String , TemplateComponent> attributeComponentMap(ADSTemplateComponentContainer componentContainer, DataObject dataObj) throws DataAccessException {
        HashMap<String, TemplateComponent> attributeCompMap = new HashMap<String, TemplateComponent>();
        if(!dataObj.isEmpty()){
            Iterator rows = dataObj.getRows("APFFormatComponentAttributeMap");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long compID = (Long) row.get("TEMPLATE_COMPONENT_ID");
                String paramName = (String) row.get("PARAM_NAME");
                // When several rows share a PARAM_NAME, the last row read wins.
                attributeCompMap.put(paramName, componentContainer.get(compID));
            }
        }
        return attributeCompMap;
    }

    /**
     * Copies the container's keys into an Object array for the array comparison. Only mapping rows
     * for components in this container are loaded.
     */
    public static DataObject getAttributeMapDO(ADSTemplateComponentContainer componentContainer) throws DataAccessException {
        ArrayList<Object> componentIDs = new ArrayList<Object>();
        for(Long componentID : componentContainer.keySet()){
            componentIDs.add(componentID);
        }
        Criteria criteria = new Criteria(Column.getColumn("APFFormatComponentAttributeMap", "TEMPLATE_COMPONENT_ID"), componentIDs.toArray(), 8);
        DataObject dataObj = CommonUtil.getPersistence().get("APFFormatComponentAttributeMap", criteria);
        return dataObj;
    }

    /**
     * The caller's formatIds set is changed in place. Ids found in the layout are added to it
     * before the lookup.
     */
    public static HashSet<Long> getNamingFormatListenerComps(ADSTemplateUIComponentContainer templateLayoutContainer, HashSet<Long> formatIds) throws Exception {
        // Steps: collect the format ids used in the layout, load their expressions, gather every
        // attribute name those expressions use, then find the components mapped to those names.
        HashSet<Long> formatIds1 = getFormatIds(templateLayoutContainer);
        formatIds.addAll(formatIds1);
        // Ids with no row in APFNamingFormat add nothing, because only stored rows return a value.
        ArrayList<String> formatValues = getFormatValues(formatIds.toArray());
        // A set, so an attribute name shared by several formats is looked up once.
        HashSet<String> attributesSet = new HashSet<String>();
        for(String formatValue : formatValues){
            ArrayList<String> attributes = ParseExpression.getAttributes(formatValue);
            for(String attribute : attributes){
                attributesSet.add(attribute);
            }

        }
        HashSet<Long> listenerComponents = getAttributeComponents(attributesSet.toArray());
        return listenerComponents;
    }

    /**
     * Only UI components that implement UIComponentNamingFormatInterface are examined. The others
     * are ignored.
     */
    public static HashSet<Long> getFormatIds(ADSTemplateUIComponentContainer templateLayoutContainer) {
        HashSet<Long> formatIds = new HashSet<Long>();
        for(TemplateUIComponent templateUIComponent : templateLayoutContainer.values()){
            if(templateUIComponent instanceof UIComponentNamingFormatInterface){
                UIComponentNamingFormatInterface namingFormatInterfaceObj= (UIComponentNamingFormatInterface) templateUIComponent;

                Long namingFormatId = namingFormatInterfaceObj.getNamingFormatId();
                // Both null and 0 mean no naming format is selected.
                if(namingFormatId != null && namingFormatId != 0){
                    formatIds.add(namingFormatId);
                }
            }
        }
        return formatIds;
    }

    /**
     * Tests one expression against caller-supplied attribute values. On success, RESULT holds the
     * whole parser result object, not only its RESULT text. Exceptions leave the method without
     * writing a response.
     */
    public void getExpressionResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        // Both parameters are HTML-unescaped before use, so entity-escaped quotes in the posted
        // JSON become real quotes before parsing.
        String formatValue = StringEscapeUtils.unescapeHtml4(request.getParameter("FORMAT_VALUE"));
        JSONObject attributeValues =  new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("ATTRIBUTE_VALUES")));
        JSONObject resultObj = ParseExpression.testExpression(formatValue, attributeValues);
        JSONArray errors = (JSONArray) resultObj.get("Errors");
        String result = "";
        if (errors.length() <= 0){
            responseObj.put("RESULT",resultObj);
        }
        else{
            responseObj.put("ERRORS",errors);
        }
        writeJSONResponse(response,responseObj);
    }

    /**
     * NAMIMG_FORMATS maps format id strings to expressions, and all of them are evaluated against
     * the single FORMAT_ATTRIBUTES object. A non-numeric key throws from parseLong and ends the
     * method without a response.
     */
    public void getFormatResults(HttpServletRequest request, HttpServletResponse response)throws Exception{
        JSONObject responseObj = new JSONObject();
        // The request parameter name is read exactly as spelled. The client must send this same
        // key.
        JSONObject namingFormats = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("NAMIMG_FORMATS")));
        JSONObject formatAttributes = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("FORMAT_ATTRIBUTES")));
        JSONObject formatValues = new JSONObject();
        for(String formatId : namingFormats.keySet()){
            String formatValue = (String) namingFormats.get(formatId);
            // Expressions are evaluated with the posted attribute values. Formats with parse
            // errors are left out of FORMAT_VALUES rather than reported.
            JSONObject resultObj = ParseExpression.evaluate(formatValue, formatAttributes);
            if (((JSONArray) resultObj.get("Errors")).length()<= 0){
               // A null result makes org.json's put drop the key, so that format is also missing
               // from FORMAT_VALUES.
               String formatResult = evaluateNamingFormat((String) resultObj.get("RESULT"),Long.parseLong(formatId));
               formatValues.put(formatId,formatResult);
            }
        }
        responseObj.put("FORMAT_VALUES",formatValues);
        writeJSONResponse(response,responseObj);
    }

    /**
     * Returns null when the table read throws or the table is empty.
     */
    public static String evaluateNamingFormat(String formatValue, Long formatId) {
        String output = null;
        try {
            // The whole APFNamingFormat table is read on every call. Callers that evaluate many
            // ids pay for one full read each.
            DataObject dObj = CommonUtil.getPersistenceLite().get("APFNamingFormat",(Criteria) null);
            output = applyNamingFormatRestrictions(formatValue, formatId, dObj);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Returns null when dObj is empty. A non-empty dObj without a row for formatId reaches the
     * row-based overload with a null row.
     */
    public static String applyNamingFormatRestrictions(String formatValue, Long formatId, DataObject dObj) throws DataAccessException {
        String output= null;
        if (!dObj.isEmpty()){
            Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), formatId, 0);
            // dObj holds every naming format, loaded by the caller. The row for formatId is picked
            // in memory, so one table read can serve many ids.
            Row row = dObj.getRow("APFNamingFormat", criteria);
            output = applyFormatRestrictions(formatValue, row);
        }
        return output;
    }
    /**
     * getInt passes the stored number unchanged, so a stored -1 turns truncation off in the next
     * overload.
     */
    public static String applyFormatRestrictions(String formatValue, Row row) {
     // The Row getters feed straight into the Boolean/Integer overload. A missing FORMAT_ID match
     // gives a null row and a NullPointerException here.
     return  applyFormatRestrictions(formatValue, row.getBoolean("REMOVE_CHARACTERS"), row.getBoolean("REMOVE_UMLAUTS"), row.getInt("RESTRICTED_LENGTH"), row.getString("REMOVAL_CHARACTERS"));
    }

    /**
     * Worked example: for "jö.doe" with REMOVAL_CHARACTERS "%2E", the removal step decodes to "."
     * and gives "jödoe". If ö is configured as "oe", the umlaut step gives "joedoe", and a limit
     * of 4 then gives "joed".
     */
    public static String applyFormatRestrictions(String formatValue, Boolean removeChars, Boolean remUmlauts, Integer restrictedLength, String removalChars){
        try {
            // Unboxing throws if any flag is null. The generic catch then returns formatValue with
            // none of the steps applied, or with only the steps that ran before the failure.
            if (removeChars) {
                // REMOVAL_CHARACTERS is stored URL-encoded and must be decoded before it goes into
                // the regex. A null value with removeChars true throws here. The catch below then
                // returns the value unchanged.
                removalChars = URLDecoder.decode(removalChars, StandardCharsets.UTF_8.toString());
                // The decoded characters are quoted and placed inside a character class, so each
                // listed character is removed wherever it appears. Regex metacharacters in the
                // list lose their special meaning. For example, removal characters ".-" remove
                // every '.' and '-'.
                formatValue = formatValue.replaceAll("["+Pattern.quote(removalChars)+"]","");
            }
            // removeUmlauts queries the umlaut table again on each call.
            if(remUmlauts) {
                formatValue = removeUmlauts(formatValue);
            }
            // -1 means no length limit. Truncation keeps the first restrictedLength chars. For
            // example, a limit of 5 on "john.doe" gives "john.". The limit is applied after
            // character removal and umlaut replacement, so it counts the final characters.
            if(restrictedLength !=null && (restrictedLength != -1 && restrictedLength < formatValue.length())){
                // A limit equal to or larger than the length leaves the value unchanged, because
                // the comparison is strict.
                formatValue = formatValue.substring(0,restrictedLength);
            }
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return formatValue;
    }

    /**
     * Pairs each attribute name in the expression with its SampleAttributes value. Unknown names
     * get null, and org.json's put then drops them, so those attributes are missing from the
     * object passed to testExpression.
     */
    public static JSONObject getFormatAttributes(String formatValue){
        JSONObject attributesObj = new JSONObject();
        try {
            ArrayList formatAttributes = ParseExpression.getAttributes(formatValue);
            if(formatAttributes.size()>0){
                for(int i=0;i<formatAttributes.size();i++){
                    String attributeName = (String)formatAttributes.get(i);
                    attributesObj.put(attributeName, SampleAttributes.getValue(attributeName));
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return attributesObj;
    }

    /**
     * Returns value/text pairs for every stored format, after the placeholder entry. The
     * placeholder's value is the string "-1", while real entries carry FORMAT_ID as a number and
     * also include EXAMPLE_VALUE.
     */
    public static JSONArray getAllFormats(){
        JSONArray formats = new JSONArray();
        try{
            JSONObject obj = new JSONObject();
            // The first entry is always the empty-selection placeholder with value -1, which
            // getFormatValue treats as no format.
            obj.put("value","-1");
            obj.put("text","ads.template.text.select_empty");
            formats.put(obj);
            // The whole table is read without a filter, so every stored format is listed, with no
            // search or paging.
            DataObject dObj = CommonUtil.getPersistenceLite().get("APFNamingFormat",(Criteria) null);
            if(!dObj.isEmpty()){
                Iterator<Row> rows = dObj.getRows("APFNamingFormat");
                while (rows.hasNext()){
                    Row row = rows.next();
                    obj = new JSONObject();
                    obj.put("value",row.get("FORMAT_ID"));
                    obj.put("text",(String) row.get("FORMAT_DISPLAY_NAME"));
                    obj.put("EXAMPLE_VALUE",(String) row.get("EXAMPLE_VALUE"));
                    formats.put(obj);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return formats;
    }

    /**
     * An unknown id and a failed query also give an empty string. Callers cannot tell these cases
     * apart from "no format".
     */
    public static String getFormatValue(Long formatId){
        String formatValue ="";
        // -1 is the "select empty" value offered by getAllFormats. It and null give an empty
        // string without a query.
        if ((formatId!=null) && (!formatId.equals(-1L))) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), (Object) formatId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("APFNamingFormat", criteria);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("APFNamingFormat");
                formatValue = (String) row.get("FORMAT_VALUE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatValue;}
        else{
         return formatValue;
        }
    }

    /**
     * Returns the expressions of the given ids in row order, without ids. Two formats with the
     * same expression give two equal entries.
     */
    public static ArrayList<String> getFormatValues(Object[] formatIds) {
        ArrayList<String> formatValues = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), (Object) formatIds, 8);
            DataObject dataObj = CommonUtil.getPersistence().get("APFNamingFormat", criteria);
            if (!dataObj.isEmpty()) {
                Iterator rows = dataObj.getRows("APFNamingFormat");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String formatValue = (String) row.get("FORMAT_VALUE");
                    formatValues.add(formatValue);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return formatValues;
    }

    /**
     * Same lookup as getFormatValues, but keyed by FORMAT_ID so callers can tell which expression
     * belongs to which id.
     */
    public static HashMap<Long,String> getFormatIDValueMap(Object[] formatIds) {
        HashMap<Long,String> formatValues = new HashMap<Long,String>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), (Object) formatIds, 8);
            DataObject dataObj = CommonUtil.getPersistence().get("APFNamingFormat", criteria);
            if (!dataObj.isEmpty()) {
                getFormatValueMap(formatValues, dataObj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return formatValues;
    }

    /**
     * Fills the caller's map in place. A later row with the same id would overwrite the earlier
     * one.
     */
    private static void getFormatValueMap(HashMap<Long,String> formatValues, DataObject dataObj) throws DataAccessException {
        Iterator rows = dataObj.getRows("APFNamingFormat");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String formatValue = (String) row.get("FORMAT_VALUE");
            Long formatID= (Long) row.get("FORMAT_ID");
            formatValues.put(formatID,formatValue);
        }
    }

    public static String removeUmlauts(String formatValue){
        try{
            // Comparison 1 against the empty string skips rows with an empty UMLAUT. An empty
            // pattern would match between every character.
            Criteria crit = new Criteria(Column.getColumn("APFUmlautConfiguration", "UMLAUT"), "", 1);
            final DataObject dataObject = CommonUtil.getPersistence().get("APFUmlautConfiguration", crit);
            // When rules overlap, later rows act on text already changed by earlier ones, so the
            // row order affects the result.
            Iterator iterator = dataObject.getRows("APFUmlautConfiguration");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                formatValue = formatValue.replaceAll((String)row.get("UMLAUT"),(String)row.get("REPLACE_CHAR"));
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return formatValue;
    }

    public static JSONObject getConfiguredUmlauts(JSONObject request) {
        String TYPE="umlaut";
        JSONObject responseObj=new JSONObject();
        JSONArray umlauts=new JSONArray();
        try{
            SelectQuery query= new SelectQueryImpl(Table.getTable("APFUmlautConfiguration"));
            // This criteria is never attached to the query, so all rows are returned.
            Criteria criteria = new Criteria(Column.getColumn("APFUmlautConfiguration","UMLAUT_ID"),new Long(0),5);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject umlautsDO=CommonUtil.getPersistence().get(query);
            if(!umlautsDO.isEmpty()){
                Iterator itr=umlautsDO.getRows("APFUmlautConfiguration");
                while(itr.hasNext()){
                    JSONObject umlaut=new JSONObject();
                    Row row=(Row) itr.next();
                    umlaut.put("UMLAUT_ID",(Long) row.get("UMLAUT_ID"));
                    String umlautStr = (String)row.get("UMLAUT");
                    String[] umlautStrArray = umlautStr.split("\\\\u");
                    String resUmlautStr = "";
                    for(String tempUmlautStr : umlautStrArray){
                        if(!tempUmlautStr.equals("")){
                            resUmlautStr+=(char) Integer.parseInt(tempUmlautStr, 16);
                        }
                    }
                    umlaut.put("UMLAUT",resUmlautStr);
                    umlaut.put("REPLACE_CHAR",(String) row.get("REPLACE_CHAR"));
                    JSONObject umlautType=new JSONObject();
                    umlautType.put("id",(Long) row.get("UMLAUT_ID"));
                    umlautType.put("type",TYPE);
                    umlautType.put("attributes",umlaut);
                    umlauts.put(umlautType);
                }
            }
            responseObj.put("data",umlauts);
            JSONObject meta=new JSONObject();
            meta.put("TOTAL_COUNT",umlauts.length());
            responseObj.put("meta",meta);
        }catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Same load, delete-in-memory and update sequence as deleteNamingFormat, applied to the umlaut
     * table.
     */
    public static JSONObject deleteConfiguredUmlaut(JSONObject request) {
        JSONObject responseObj=new JSONObject();
        try {
            JSONObject data = request.getJSONObject("data");
            String umlautId = data.getString("id");

            Persistence persistence = CommonUtil.getPersistence();
            DataObject dataObject = persistence.get("APFUmlautConfiguration", (Criteria) null);

            // A non-numeric id throws here, before any row is marked, so nothing is deleted and
            // the response has no data.
            Criteria criteria = new Criteria(Column.getColumn("APFUmlautConfiguration", "UMLAUT_ID"), Long.parseLong(umlautId), 0);
            dataObject.deleteRows("APFUmlautConfiguration", criteria);
            persistence.update(dataObject);
            responseObj.put("data","SUCCESS");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Encodes the input text, rejects an exact duplicate of the encoded form, then inserts a new
     * row and returns it with its generated UMLAUT_ID.
     */
    public static JSONObject configureUmlaut(JSONObject request) {
        JSONObject responseObj=new JSONObject();
        Row umlautRow;
        long umlautId = 0;
        try {
           Persistence persistence = CommonUtil.getPersistence();
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            String umlautInp = (String) attributes.get("UMLAUT");
            String umlaut = "";
            for (int i=0; i<umlautInp.length();i++){
                umlaut += "\\u"+Integer.toHexString(umlautInp.charAt(i) | 0x10000).substring(1);
            }
            // Duplicates are found by exact match on the encoded form. Equal input strings are
            // therefore rejected whatever REPLACE_CHAR they carry.
            Criteria criteria = new Criteria(Column.getColumn("APFUmlautConfiguration", "UMLAUT"), umlaut, 0);
            DataObject dataobj = persistence.get("APFUmlautConfiguration", criteria);
            if(dataobj.isEmpty()){
                umlautRow = new Row("APFUmlautConfiguration");
                umlautRow.set("UMLAUT", umlaut);
                umlautRow.set("REPLACE_CHAR", (String)attributes.get("REPLACE_CHAR"));

                DataObject umlautDO = persistence.constructDataObject();
                umlautDO.addRow(umlautRow);
                persistence.add(umlautDO);
                // UMLAUT_ID is generated during persistence.add, so it can only be read from the
                // row after the add.
                umlautId = (Long) umlautRow.get("UMLAUT_ID");

                JSONObject UMLAUT=new JSONObject();
                UMLAUT.put("UMLAUT_ID",umlautId);
                // The response carries the encoded form, unlike getConfiguredUmlauts, which
                // decodes it.
                UMLAUT.put("UMLAUT",umlaut);
                UMLAUT.put("REPLACE_CHAR",(String) umlautRow.get("REPLACE_CHAR"));
                JSONObject umlautType=new JSONObject();
                umlautType.put("id",umlautId);
                umlautType.put("type","umlaut");
                umlautType.put("attributes",UMLAUT);
                responseObj.put("data",umlautType);
            }
            else{
                JSONArray errorsArray=new JSONArray();
                errorsArray.put(NamingFormatUtil.getBaseErrorObject("Already an UMLAUT is configured with the name."));
                JSONObject errorObject=NamingFormatUtil.getErrorObject(errorsArray);
                return errorObject;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Reads UMLAUT_ID and REPLACE_CHAR from the top level of the request. SUCCESS is reported even
     * when no row matches the id.
     */
    public static JSONObject updateUmlaut(JSONObject request) {
        JSONObject responseObj=new JSONObject();
        try{
            // Only REPLACE_CHAR can change. Changing the UMLAUT text itself means deleting it and
            // configuring it again.
            Criteria criteria = new Criteria(Column.getColumn("APFUmlautConfiguration", "UMLAUT_ID"), request.get("UMLAUT_ID"), 0);
            DataObject dObj = CommonUtil.getPersistenceLite().get("APFUmlautConfiguration", criteria);
            if(!dObj.isEmpty()){
                Row row = dObj.getRow("APFUmlautConfiguration");
                row.set("REPLACE_CHAR",request.getString("REPLACE_CHAR"));
                dObj.updateRow(row);
                CommonUtil.getPersistenceLite().update(dObj);
            }
            responseObj.put("data","SUCCESS");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return responseObj;
    }


    /**
     * Fixed sample values that getFormatAttributes matches to expression attribute names by key,
     * so that previews and EXAMPLE_VALUE can be built without real data.
     */
    public enum SampleAttributes {
        FIRSTNAME("FirstName","John"),
        LASTNAME("LastName", "Doe"),
        INITIAL("Initials", "Jack"),
        LOGONNAME("LogonName", "john-3028");

        private final String key;
        private final String value;
        /**
         * Built once by initMapping from every constant. Until then it is null, and both static
         * lookups check for that.
         */
        private static HashMap<String, String> keyToValueMapping;

        private SampleAttributes(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public static String getValue(String key) {
            // The mapping is built lazily on first use. Unknown keys give null from getValue.
            if (keyToValueMapping == null) {
                initMapping();
            }
            return keyToValueMapping.get(key);
        }

        /**
         * Same lookup as getValue, but returns defaultValue instead of null for unknown keys.
         */
        public static String getOrDefault(String key, String defaultValue) {
            if (keyToValueMapping == null) {
                initMapping();
            }
            String value = keyToValueMapping.get(key);
            if (value != null) {
                return value;
            } else {
                return defaultValue;
            }
        }

        private static void initMapping(){
            keyToValueMapping = new HashMap<String,String>();
            for(SampleAttributes header : SampleAttributes.values()){
                keyToValueMapping.put(header.key,header.value);
            }
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
    /**
     * Sets the content type, prints the object's toString, then closes the writer. Failures are
     * only printed, so the caller is not told that the write failed.
     */
    public static void writeJSONResponse(HttpServletResponse response, Object obj)
    {
        try
        {
            response.setContentType("application/json");
            final PrintWriter writer = response.getWriter();
            // Closing the writer ends the response. Nothing can be written after this call.
            writer.print(obj.toString());
            writer.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one error entry of the form {"detail": message, "source": {"pointer": "data/"}}.
     */
    public static JSONObject getBaseErrorObject(final String errMsg) {
        final JSONObject errObj = new JSONObject();
        try {
            errObj.put("detail", (Object)errMsg);
            // Every error points at "data/", not at a specific attribute.
            errObj.put("source", (Object)new JSONObject().put("pointer", (Object)new StringBuffer().append("data").append('/').toString()));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return errObj;
    }

    /**
     * Wraps the entries as {"errors": [...]}. The handlers return this object in place of their
     * normal data response.
     */
    public static JSONObject getErrorObject(final JSONArray errorArray) throws Exception {
        final JSONObject resObj = new JSONObject();
        resObj.put("errors", (Object)errorArray);
        return resObj;
    }

}
