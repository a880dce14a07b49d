package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the paged result lists, counts and GUID criteria for modification reports. It serves both
 * servlet requests and JSON callers.
 */
public class ReportResultUtil {

    static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * Reads paging and sort settings from the bean and publishes result, multipleValuesSids,
     * sortImage and recordsCount on the request. The bean must hold RANGE as Integer, FROM_INDEX
     * as Long and a non-null ascending.
     */
    public static void setModifyResult(HttpServletRequest request, ReportBean bean, Integer repId,  Long id, String tableName){
        AbstractListener listener = bean.getListener();
        Criteria crit = getModifiedSidCriteria(tableName);
        ArrayList  tableNames = (ArrayList ) bean.get("searchTableNames");
        Integer count = ReportHandler.getSIDReportCount(id, tableNames, crit, tableName);
        Integer range = (Integer) bean.get("RANGE");
        Long startIndex = (Long)bean.get("FROM_INDEX");
        String modifyResultColumn = (String)bean.get("modifyResultColumn");
        // A null or empty column falls back to MESSAGE. It is written back to the bean so later
        // pages keep the same sort column.
        if(modifyResultColumn == null || modifyResultColumn.equals("")){
            modifyResultColumn =  "MESSAGE";
        }
        bean.set("modifyResultColumn",modifyResultColumn);
        String ascending = (String)bean.get("ascending");
        ArrayList attributelist =   ReportAttributeHandler.getInstance().getModifiedColumns(repId);
        Column sortColumn = ReportClientUtil.getSortColumn(tableName,modifyResultColumn, attributelist);
        Hashtable multipleValuesSids = new Hashtable();
        // Any value of ascending other than "true", ignoring case, sorts descending.
        ArrayList list = getModifyRows(id, listener.baseTableName, tableName, attributelist, sortColumn, new Boolean(ascending).booleanValue(), startIndex.intValue(), range.intValue(), multipleValuesSids, crit);
        // Multiple values are filled in first and customized second. getCustomizedMultipleValues
        // works on the already populated table.
        ReportHandler.getMultipleValues(attributelist,multipleValuesSids);
        getCustomizedMultipleValues(multipleValuesSids) ;
        request.setAttribute("multipleValuesSids",multipleValuesSids);
        request.setAttribute("result",list);
        // Only the exact string "true" selects the down arrow. Any other value shows the up arrow.
        if(ascending.equals("true")){
            request.setAttribute("sortImage","images/sortdown.gif");
        }else{
            request.setAttribute("sortImage","images/sortup.gif");
        }
        request.setAttribute("recordsCount",count);
    }

    /**
     * JSON variant for standard reports. It returns list, count, multipleValuesSids, sortAttribId
     * and ascending. pageNavigateData must hold Integer range and startIndex.
     */
    public static JSONObject setModifyResult(JSONObject params, AbstractListener listener, Integer repId,  Long id, String tableName, JSONObject pageNavigateData, Boolean isReportRunning){
        try{
            JSONObject ret = new JSONObject();
            Criteria crit = null;
            // While the report is still running no MESSAGE criteria is built, so both the page and
            // the count cover every row of the table.
            if(!isReportRunning){
                crit = getModifiedSidCriteria(tableName);
            }
            Integer range = (Integer) pageNavigateData.get("range");
            Integer startIndex = (Integer) pageNavigateData.get("startIndex");
            Integer sortAttribId = params.getInt("sortAttribId");
            // A missing "sortBy" means ascending order.
            Boolean ascending = params.optBoolean("sortBy",true);
            ArrayList attributelist =   ReportAttributeHandler.getInstance().getModifiedColumns(repId);
            Column sortColumn = ReportClientUtil.getSortColumn(tableName,sortAttribId, attributelist);
            Long loginId = (Long)params.get("loginId");
            JSONObject multipleValuesSids = new JSONObject();
            JSONArray list = getModifyRowsJSON(id, repId, listener.baseTableName, listener.tableKey, tableName, attributelist, sortColumn, ascending, startIndex, range, multipleValuesSids, crit);
            ret.put("list",list);


            //linked attributes value processing starts here

            Properties atttributeProp;
            String table, ldapName;
            ArrayList<JSONObject> attribList;
            Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
            // Picks out the linked-object attributes (member, memberOf, directReports) whose
            // values are replaced below. The LDAP name is compared without regard to case.
            for (int i = 0; i < attributelist.size(); i++) {
                atttributeProp = (Properties) attributelist.get(i);
                table = (String) atttributeProp.get("TABLE_NAME");
                ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
                if ("member".equalsIgnoreCase(ldapName)
                        || "memberOf".equalsIgnoreCase(ldapName)
                        || "directReports".equalsIgnoreCase(ldapName)) {
                    attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        ArrayList attib = getTableAttribute(FcJSONUtility.listToJSONArray(attributelist), table);
                        attribList = new ArrayList<JSONObject>();
                        linkedAttributes.put(ldapName, attib);
                    }
                    attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
                }
            }
            // The whole replacement step is skipped when the report has no linked attributes.
            if (linkedAttributes.size() > 0) {
                JSONObject resultMap = new JSONObject();
                JSONObject multipleValueSidJSON = new JSONObject();
                JSONObject jObj;
                String guid;
                ArrayList<String> uniqueIdList = new ArrayList<String>();
                HashMap<String,String> uvhVsguid = new HashMap<String,String>();
                String uniqueId;

                for (int i = 0; i < list.length(); i++) {
                    jObj = (JSONObject) list.get(i);
                    guid = (String) jObj.get("OBJECT_GUID");
                    // Rows are rekeyed from OBJECT_GUID to the cache's unique id because the
                    // linked value replacement below matches rows by "UNIQUE_ID"; uvhVsguid keeps
                    // the way back, so the caller still gets multiple values keyed by GUID.
                    uniqueId = ObjectUVHCache.getUniqueIdStr(listener.baseTableName,guid);
                    uniqueIdList.add(uniqueId);
                    resultMap.put(uniqueId, jObj);
                    // Only rows that already carry multiple values are handed to the replacement.
                    // Others keep their single values.
                    if(multipleValuesSids != null && multipleValuesSids.has(guid)){
                        multipleValueSidJSON.put(uniqueId, multipleValuesSids.getJSONObject(guid));
                    }
                    uvhVsguid.put(uniqueId,guid);
                }

                replaceLinkedValues(loginId, resultMap, linkedAttributes, multipleValueSidJSON, uniqueIdList, "UNIQUE_ID", "default");
                // Copies the replaced multiple values back under their GUID and overwrites the
                // entries read by getModifyRowsJSON. Rows that had no multiple values are never
                // copied in, so only GUIDs that already had an entry are touched.
                Iterator keyIterator = multipleValueSidJSON.keys();
                while(keyIterator.hasNext()){
                    String key = (String)keyIterator.next();
                    JSONObject value = multipleValueSidJSON.getJSONObject(key);
                    String guid_val = uvhVsguid.get(key);
                    multipleValuesSids.put(guid_val, value);
                }
            }

            //linked attribute value processing ends here


            Integer count = ReportHandler.getSIDReportCount(id, new ArrayList(), crit, tableName);
            ret.put("count", count);
            ret.put("multipleValuesSids",multipleValuesSids);
            ret.put("sortAttribId",sortAttribId);
            ret.put("ascending",ascending);
            return ret;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Custom report variant of the JSON result. It differs only in the listener type and in
     * calling replaceLinkedValues without the trailing "default" argument.
     */
    public static JSONObject setModifyResult(JSONObject params, CustomReportListener listener, Integer repId,  Long id, String tableName, JSONObject pageNavigateData, Boolean isReportRunning){
        try{
            JSONObject ret = new JSONObject();
            Criteria crit = null;
            // As in the standard variant, the MESSAGE criteria is left out while the report is
            // running.
            if(!isReportRunning){
                crit = getModifiedSidCriteria(tableName);
            }
            Integer range = (Integer) pageNavigateData.get("range");
            Integer startIndex = (Integer) pageNavigateData.get("startIndex");
            Integer sortAttribId = params.getInt("sortAttribId");
            Boolean ascending = params.optBoolean("sortBy",true);
            ArrayList attributelist =   ReportAttributeHandler.getInstance().getModifiedColumns(repId);
            Column sortColumn = ReportClientUtil.getSortColumn(tableName,sortAttribId, attributelist);
            Long loginId = (Long)params.get("loginId");
            JSONObject multipleValuesSids = new JSONObject();
            JSONArray list = getModifyRowsJSON(id, repId, listener.baseTableName, new String(), tableName, attributelist, sortColumn, ascending, startIndex, range, multipleValuesSids, crit);
            ret.put("list",list);


            //linked attributes value processing for custom report starts here

            Properties atttributeProp;
            String table, ldapName;
            ArrayList<JSONObject> attribList;
            Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
            for (int i = 0; i < attributelist.size(); i++) {
                atttributeProp = (Properties) attributelist.get(i);
                table = (String) atttributeProp.get("TABLE_NAME");
                ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
                if ("member".equalsIgnoreCase(ldapName)
                        || "memberOf".equalsIgnoreCase(ldapName)
                        || "directReports".equalsIgnoreCase(ldapName)) {
                    attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        ArrayList attib = getTableAttribute(FcJSONUtility.listToJSONArray(attributelist), table);
                        attribList = new ArrayList<JSONObject>();
                        linkedAttributes.put(ldapName, attib);
                    }
                    attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
                }
            }
            if (linkedAttributes.size() > 0) {
                JSONObject resultMap = new JSONObject();
                JSONObject multipleValueSidJSON = new JSONObject();
                JSONObject jObj;
                String guid;
                ArrayList<String> uniqueIdList = new ArrayList<String>();
                HashMap<String,String> uvhVsguid = new HashMap<String,String>();
                String uniqueId;

                for (int i = 0; i < list.length(); i++) {
                    jObj = (JSONObject) list.get(i);
                    guid = (String) jObj.get("OBJECT_GUID");
                    ObjectUVHCache.getInstance();
                    // Same rekeying as the standard report path: replacement works by unique id,
                    // and uvhVsguid maps each id back to its GUID for the copy below.
                    uniqueId = ObjectUVHCache.getUniqueIdStr(listener.baseTableName,guid);
                    uniqueIdList.add(uniqueId);
                    resultMap.put(uniqueId, jObj);
                    if(multipleValuesSids != null && multipleValuesSids.has(guid)){
                        multipleValueSidJSON.put(uniqueId, multipleValuesSids.getJSONObject(guid));
                    }
                    uvhVsguid.put(uniqueId,guid);
                }

                // The custom report call omits the "default" argument used by the standard report
                // path.
                replaceLinkedValues(loginId, resultMap, linkedAttributes, multipleValueSidJSON, uniqueIdList, "UNIQUE_ID");
                Iterator keyIterator = multipleValueSidJSON.keys();
                while(keyIterator.hasNext()){
                    String key = (String)keyIterator.next();
                    JSONObject value = multipleValueSidJSON.getJSONObject(key);
                    String guid_val = uvhVsguid.get(key);
                    // Overwrites the GUID-keyed entries with the replaced values, as in the
                    // standard report path.
                    multipleValuesSids.put(guid_val, value);
                }
            }

            //linked attribute value processing for custom report ends here


            Integer count = ReportHandler.getSIDReportCount(id, new ArrayList(), crit, tableName);
            ret.put("count", count);
            ret.put("multipleValuesSids",multipleValuesSids);
            ret.put("sortAttribId",sortAttribId);
            ret.put("ascending",ascending);
            return ret;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns 0 both when nothing matches and when the count fails, so callers cannot tell the two
     * apart.
     */
    public static Integer getMgmtReportCount(Long id, String tableName, Boolean isReportRunning){
        Integer count = 0;
        try{
            Criteria crit = null;
            // The MESSAGE criteria applies only once the report has finished running.
            if(!isReportRunning){
                crit = getModifiedSidCriteria(tableName);
            }
            count = ReportHandler.getSIDReportCount(id, new ArrayList(), crit, tableName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    public static Criteria getModifiedSidCriteria(String tableName){
        Column column = Column.getColumn(tableName,"MESSAGE");
        Criteria criteria = new Criteria(column,"NULL",1);
        return criteria;
    }

    public static Criteria getModifiedSidFilterCriteria(String tableName){
        Column column = Column.getColumn(tableName,"MESSAGE");
        // The two patterns are joined with and, so a row must satisfy both message conditions at
        // once.
        Criteria criteria = new Criteria(column,"*Error*",3);
        criteria = criteria.and(new Criteria(column,"*Warning*",3));
        return criteria;
    }

    /**
     * Request-driven management result. Unlike the first overload, paging start, sort column and
     * sort direction come from requestProperties instead of the bean. The MESSAGE criteria is
     * always applied here.
     */
    public static void setModifyResult(HttpServletRequest request, ReportBean bean, Integer repId,  Long id, String tableName, Hashtable requestProperties) throws Exception {
        AbstractListener listener = bean.getListener();
        HttpSession session = request.getSession();
        // The login id comes from the session and is passed on to the linked value replacement.
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Criteria crit = null;
        crit = getModifiedSidCriteria(tableName);
        ArrayList tableNames = (ArrayList) bean.get("searchTableNames");
        Integer count = ReportHandler.getSIDReportCount(id, tableNames, crit, tableName);
        Integer range = (Integer) bean.get("RANGE");
        Long startIndex = (Long) requestProperties.get("FROM_INDEX");
        String modifyResultColumn = (String) requestProperties.get("modifyResultColumn");
        if (modifyResultColumn == null || modifyResultColumn.equals("")) {
            modifyResultColumn = "MESSAGE";
        }
        // The resolved column goes to the request, not back to the bean as in the first overload.
        request.setAttribute("modifyResultColumn", modifyResultColumn);
        String ascending = (String) requestProperties.get("ascending");
        ArrayList attributelist = ReportAttributeHandler.getInstance().getModifiedColumns(repId);
        Column sortColumn = ReportClientUtil.getSortColumn(tableName, modifyResultColumn, attributelist);
        Hashtable multipleValuesSids = new Hashtable();
        ArrayList<String> uniqueIdList = new ArrayList<String>();
        ArrayList list = getModifyRows(id, listener.baseTableName, tableName, attributelist, sortColumn, new Boolean(ascending).booleanValue(), startIndex.intValue(), range.intValue(), multipleValuesSids, crit, repId);
        ReportHandler.getMultipleValues(attributelist, multipleValuesSids);

        //linked attribute values for management results
        String table,ldapName;
        Properties atttributeProp;
        ArrayList<JSONObject> attribList;
        Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
        for(int i=0; i< attributelist.size(); i++ ){
            atttributeProp = (Properties) attributelist.get(i);
            table = (String) atttributeProp.get("TABLE_NAME");
            ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
            // Collects the member, memberOf and directReports attributes, grouped by LDAP name.
            // Each group holds every matching attribute in list order.
            if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName) ) {
                attribList = linkedAttributes.get(ldapName);
                if (attribList == null) {
                    attribList = new ArrayList<JSONObject>();
                    linkedAttributes.put(ldapName, attribList);
                }
                attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
            }
        }
        JSONObject resultMap = new JSONObject();
        Hashtable hTable;
        Object guid;
        String uniqueId;
        // Every result row is indexed by its unique id. A GUID that maps to an id already seen
        // replaces the earlier row in resultMap.
        for(int i=0; i< list.size(); i++){

            hTable = (Hashtable)list.get(i);
            guid = hTable.get("OBJECT_GUID");
            uniqueId = ObjectUVHCache.getUniqueIdStr(listener.baseTableName,guid.toString());
            uniqueIdList.add(uniqueId);
            resultMap.put(uniqueId,hTable);
        }
        replaceLinkedValuesForMgmt(loginId, resultMap, linkedAttributes, multipleValuesSids, uniqueIdList, "UNIQUE_ID");
        // Customization runs after the linked values are replaced, so it sees the replaced values.
        getCustomizedMultipleValues(multipleValuesSids);
        request.setAttribute("multipleValuesSids", multipleValuesSids);
        request.setAttribute("result", list);
        request.setAttribute("sortAscending", ascending);
        request.setAttribute("recordsCount", count);
    }

    /**
     * Restricts to the given GUIDs in the listener's result table.
     */
    public static Criteria getSIDCriteria(ReportBean bean, String[] selectedSidArray){
        AbstractListener listener = bean.getListener();
        return getSelectedSidCriteria(listener.getResultTableName(),selectedSidArray);
    }

    /**
     * Applies the bean's selection rules to the listener's result table.
     */
    public static Criteria getSIDCriteria(ReportBean bean){
        AbstractListener listener = bean.getListener();
        return getSIDCriteria(bean,listener.getResultTableName());
    }

    /**
     * The bean must hold "selectAllUsers", which is read directly. When it is not "false",
     * "deSelectedSIDs" must also be present. Returns null when everyone is selected and nobody is
     * deselected, meaning no GUID restriction.
     */
    public static Criteria getSIDCriteria(ReportBean bean,String tableName){
        Criteria crit = null;
        String selectAllUsers=(String)bean.get("selectAllUsers");
        ArrayList deSelectedSIDs =  (ArrayList) bean.get("deSelectedSIDs");
        reportLogger.log(Level.INFO,"SELECT ALL USERS : "+selectAllUsers);
        // Explicit selection: the criteria lists the chosen GUIDs.
        if(selectAllUsers.equals("false")){ //NO I18N
            ArrayList objectIdList =  (ArrayList) bean.get("selectedSIDs");
            String[] objectIds = new String[objectIdList.size()];
            for(int i=0;i<objectIdList.size();i++){
                objectIds[i]=(String)objectIdList.get(i);
            }
            Column col = new Column(tableName,"OBJECT_GUID"); //NO I18N
            crit=new Criteria(col,objectIds,8);
        }else if(deSelectedSIDs.size() > 0){
            String[] objectIds = new String[deSelectedSIDs.size()];
            for(int i=0;i<deSelectedSIDs.size();i++){
                objectIds[i]=(String)deSelectedSIDs.get(i);
            }
            Column col = new Column(tableName,"OBJECT_GUID"); //NO I18N
            crit=new Criteria(col,objectIds,9);
        }
        reportLogger.log(Level.FINE,"CRIT for SELECT ALL USERS : "+crit);
        return crit;
    }

    public static Criteria getSelectedSidCriteria(String tableName,String[] selectedSidArray){
        Column column = Column.getColumn(tableName,"OBJECT_GUID");
        Criteria criteria = new Criteria(column,selectedSidArray,8);
        return criteria;
    }
    /**
     * Convenience overload with a null repId.
     */
    public static ArrayList getModifyRows(Long id, String baseTableName, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit){
        ArrayList resultList = getModifyRows(id, baseTableName, tableName, attributeList, sortColumn, ascending, startIndex, numOfObjects, multipleValuesSids,crit, null);
        return resultList;
    }

    public static ArrayList getModifyRows(Long id, String baseTableName, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, Integer repId){
        ArrayList resultList = getModifyRows(id, baseTableName, tableName, attributeList, sortColumn, ascending, startIndex, numOfObjects, multipleValuesSids,crit, null, null);
        return resultList;
    }

 }
