package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import org.json.JSONObject;

// Static helpers for creating, looking up, listing and clearing GPO data and
// service mappings for a domain.
public class GPOMgmtUtil {
    
    private static Logger logger = Logger.getLogger(GPOMgmtUtil.class.getName());
    
    /**
     * Builds the JSON result for creating a GPO. overAllMsgType is "success" only when creation
     * reports no "error" key. Exceptions are turned into messages in the JSON and never rethrown,
     * and they leave the type as "error".
     */
    public static JSONObject createGPO(String domainName, Long loginId, String hostId, String gpoName, AdventNetResourceBundle rb) throws Exception{
        JSONObject json = new JSONObject();
        json.put("overAllMsgType", "error");
        String originalgpoName =  gpoName;
        try{
            // The 255-character limit is checked on the raw name, before escaping makes it longer.
            if (gpoName.length() > 255) {
                // User-supplied text is HTML-escaped before it is put into any message.
                json.put("overAllMsg",MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.gpo_name_255_chars_only"),EscapeUtil.htmlEscape(originalgpoName)));
                json.put("overAllStatusMsg",rb.getString("admp.mgmt.gpo_mgmt.gpo_name_255_chars_only"));
                json.put("overAllMsgType", "error");
                return json;
            }
            Properties gpoDetails = new Properties();
            // A trailing backslash is escaped first so that it cannot combine with the quote
            // escaping below into an escaped quote. Every double quote then becomes \" while
            // originalgpoName keeps the unescaped text for messages.
            if (gpoName.endsWith("\\")) {
                gpoName = EscapeUtil.escapeBlackslashAtEnd(gpoName);
            }
            gpoName = gpoName.replaceAll("[\"]", Matcher.quoteReplacement("\\\""));
            ADHandlerGPO.createGPO(domainName, loginId, gpoName, originalgpoName, gpoDetails);
            if(gpoDetails.containsKey("error")){
                json.put("overAllMsg",MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.gpo_already_exists"),EscapeUtil.htmlEscape(originalgpoName)));
                json.put("overAllStatusMsg",rb.getString("admp.mgmt.gpo_mgmt.the_gpo_already_exists"));
                json.put("overAllMsgType", "error");
            }else {
                json.put("overAllMsg",MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.gpo_created_successfully"),EscapeUtil.htmlEscape(originalgpoName)));
                json.put("overAllStatusMsg",rb.getString("admp.mgmt.gpo_mgmt.the_gpo_created_successfully"));
                json.put("overAllMsgType", "success");
                json.putOpt("gpoDetails", gpoDetails);
            }
        }catch(LocalizedException le) {
            le.printStackTrace();
            json.put("overAllMsg",le.getMessage(rb));
            json.put("overAllStatusMsg",le.getMessage(rb));
        }catch (Exception e) {
            e.printStackTrace();
            json.put("overAllMsg",e.getMessage());
            json.put("overAllStatusMsg",e.getMessage());
        }
        return json;
    }
    
    public static Properties getGPODetails(String gpoGuid) {
        return getGPODetails(gpoGuid, "OBJECT_GUID");
    }
    
    /**
     * Returns an empty Properties when no row matches or when the query fails. For OBJECT_GUID the
     * value is wrapped in braces, so "abc" is searched as "{abc}". The query matches only rows
     * whose IS_DELETED is 1.
     */
    public static Properties getGPODetails(String gpoId, String colName) {
        Properties props = new Properties();
        try {
            if (colName.equals("OBJECT_GUID")) {
                gpoId = "{" + gpoId + "}";
            }
            SelectQuery gpoSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", colName), gpoId, QueryConstants.EQUAL));
            gpoSq.setCriteria(crit);
            DataObject gpoDataObj = CommonUtil.getPersistence().get(gpoSq);
            if (!gpoDataObj.isEmpty()) {
                // If several rows match, only the first row is used.
                Row gr = gpoDataObj.getRow("ADSMGPODetails");
                String objectGUID = (String)gr.get("OBJECT_GUID");
                String displayName = (String)gr.get("DISPLAY_NAME");
                String domainName = (String)gr.get("DOMAIN_NAME");
                String gpoDN = (String)gr.get("GPO_DN");
                props.setProperty("objectGUID", objectGUID);
                props.setProperty("displayName", displayName);
                props.setProperty("domainName", domainName);
                props.setProperty("gpoDN", gpoDN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }
    
    /**
     * Turns each ADSMGPODetails row into Properties for the list view. USER_CONFIG and COMP_CONFIG
     * hold resource keys and are replaced with their localized text, and null columns are left
     * out. On an error the rows built so far are returned.
     */
    public static ArrayList getGPOList(DataObject obj, AdventNetResourceBundle rb) {
        ArrayList list = new ArrayList<Properties>();
        try {
            boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("GPO");
            Boolean isDemo = CommonUtil.isDemo();
            String tableName = "ADSMGPODetails";
            for(Iterator it = obj.getRows(tableName); it.hasNext(); ) {
                Row r = (Row)it.next();
                Properties p = new Properties();
                List columnNames =  r.getColumns();
                for(int i=0;i<columnNames.size();i++) {
                    String columnName = (String)columnNames.get(i);
                    if(columnName.equalsIgnoreCase("USER_CONFIG") || columnName.equalsIgnoreCase("COMP_CONFIG")) {
                        if(r.get(columnName) != null)
                        p.put(columnName, rb.getString((String)r.get(columnName)));
                    }
                    else {
                        if(r.get(columnName) != null)
                        p.put(columnName, r.get(columnName));
                    }
                }
                p.put("chkBoxId", r.get("OBJECT_GUID"));
                p.put("uniqueId", r.get("OBJECT_GUID"));
                // A null GPO_FLAGS is treated as "3", which shows the GPO as disabled with both
                // parts unchecked. 0 checks both parts, 1 checks only the computer part and 2
                // checks only the user part. Any other value sets IS_ENABLED true and leaves the
                // *_checked keys absent.
                String gpoFlag = (r.get("GPO_FLAGS") == null)?"3":r.get("GPO_FLAGS").toString();
                if(gpoFlag.equalsIgnoreCase("3")){
                  p.put("IS_ENABLED",false);
                }
                else{
                  p.put("IS_ENABLED",true);
                }
                if(gpoFlag.equals("0")){
                    p.put("USER_CONFIG_checked", true);
                    p.put("COMP_CONFIG_checked", true);
                }else if(gpoFlag.equals("3")){
                    p.put("USER_CONFIG_checked", false);
                    p.put("COMP_CONFIG_checked", false);
                }else if(gpoFlag.equals("1")){
                    p.put("USER_CONFIG_checked", false);
                    p.put("COMP_CONFIG_checked", true);
                }else if(gpoFlag.equals("2")){
                    p.put("USER_CONFIG_checked", true);
                    p.put("COMP_CONFIG_checked", false);
                }
                // The checkboxes can be edited only when the GPO module is licensed and the server
                // is not in demo mode.
                if(isLicensed && !isDemo){
                    p.put("USER_CONFIG_disabled", false);
                    p.put("COMP_CONFIG_disabled", false);
                }else{
                    p.put("USER_CONFIG_disabled", true);
                    p.put("COMP_CONFIG_disabled", true);
                }
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * Clears one domain's GPO data. Folder children are removed while GPOSettingFolderDetails
     * still exists, because clearGPOFolders finds the parent ids from that table before its own
     * rows are deleted.
     */
    public static void clearGPOInfo(String domainName){
        try {
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("GPOADMXFileDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            clearGPOFolders(domainName);
            clearDefaultFoldersAndServices(domainName);
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void clearDefaultFoldersAndServices(String domain){
        try{
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("UserFoldersDomainMapping", "DOMAIN_NAME"), domain, QueryConstants.EQUAL));
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("DomainNameServiceMapping", "DOMAIN_NAME"), domain, QueryConstants.EQUAL));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes GPOFolderDetails children whose parent is a setting folder of type 2 or 5 in this
     * domain. The setting folder rows themselves are kept.
     */
    public static void clearGPOFolders(String domainName) {
        try{
            int[] folderTypesTobeRemoved = {2, 5};
            Criteria windowsFolderCriteria = new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"),folderTypesTobeRemoved,QueryConstants.IN);
            windowsFolderCriteria= windowsFolderCriteria.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("GPOSettingFolderDetails", windowsFolderCriteria);
            Iterator iter = dataObject.getRows("GPOSettingFolderDetails");
            while(iter.hasNext()){
                Row r=(Row)iter.next();
                if(r!=null){
                    long folderId=(Long)r.get("FOLDER_ID");
                    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("GPOFolderDetails", "PARENT_ID"),Long.valueOf(folderId),QueryConstants.EQUAL));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns DC_NAME, DOMAIN_CONTROLLER_LIST and OPERATING_SYSTEM when a usable DC is found.
     * Otherwise it returns msg and status "error". An exception leaves the result empty.
     */
    public static Properties getServerDetailsFromDomain(String domainName, AdventNetResourceBundle rb){
        Properties serverDetails = new Properties();
        try{
            // The configured values are cloned so that the handler's own copy is not changed by
            // later steps.
            Properties domainDetails = (Properties)HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID).clone();        
            String validDCName = ADHandler.getValidDcName(domainDetails);
            
            if(validDCName != null){
                serverDetails.put("DC_NAME", validDCName);
                serverDetails.put("DOMAIN_CONTROLLER_LIST", domainDetails.get("DOMAIN_CONTROLLER_LIST"));//passing the DC list to check whether the serviesTable[Server_Name] contains dc_list member or not
                
                String dcTable = "ADSMDCConfiguration";
                Criteria dcCriteria = new Criteria(Column.getColumn(dcTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                dcCriteria = dcCriteria.and(new Criteria(Column.getColumn(dcTable, "DOMAIN_CONTROLLER_NAME"), validDCName, QueryConstants.EQUAL));
                DataObject dcDataObject = CommonUtil.getPersistence().get(dcTable, dcCriteria);
                // domainDetails is reused here to hold the DC configuration row instead of the
                // domain settings.
                domainDetails = CommonUtil.getProperties(dcDataObject, dcTable);
                serverDetails.put("OPERATING_SYSTEM", domainDetails.getProperty("OPERATING_SYSTEM"));
                
                logger.log(Level.INFO, "Fetching gpo policies from domain :: "+ domainName + " dcDetails :: "+ serverDetails);
               
            }else {
                serverDetails.put("msg",  rb.getString("admp.mgmt.common.statmsg.unable_fetch_check_connectivity_status"));
                serverDetails.put("status", "error");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }
    
    /**
     * Fills DomainNameServiceMapping with the services of the chosen domain controller. It
     * rebuilds only when the domain has no rows, or when no row matches the current DC_NAME and
     * the stored server is no longer in the DC list. A failure shows as "error" with a message
     * only for LocalizedException; any other exception leaves the returned Properties empty, with
     * no status at all.
     */
    public static Properties checkAndPopulateServiceTable(Properties serverDetails, String domainName, AdventNetResourceBundle rb){
        boolean populate = false;
        String tableName = "DomainNameServiceMapping";
        Long serviceId = null;
        Criteria crit = null;
        DataObject serviceDO = null;
        Row serviceRow = null;
        Iterator itr = null;
        ArrayList servicesList = null;
        Properties errorDetails = new Properties();
        
        String serverName = serverDetails.getProperty("DC_NAME");
        try{
            crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
            serviceDO = CommonUtil.getPersistence().get(tableName, crit);
            if(serviceDO.isEmpty()){
                populate = true;//populate the table with services
            }else{
                itr = serviceDO.getRows(tableName, new Criteria(Column.getColumn(tableName, "SERVER_NAME"),serverName, QueryConstants.EQUAL));
                if(!itr.hasNext()){
                    String serverFromTable = (String)serviceDO.getFirstRow(tableName).get("SERVER_NAME");
                    // Expects DOMAIN_CONTROLLER_LIST to be the ArrayList put there by
                    // getServerDetailsFromDomain; if it is missing, the NullPointerException is
                    // swallowed and no status is returned.
                    ArrayList dcList = (ArrayList)serverDetails.get("DOMAIN_CONTROLLER_LIST");
                    if(!dcList.contains(serverFromTable)){
                        // Old rows are deleted before the services are fetched, so a failure in
                        // getServicesInDC leaves the domain with no service rows at all.
                        CommonUtil.getPersistence().delete(crit);
                        populate = true;                        
                    }
                }
            }
            if(populate){
                servicesList = new ArrayList();
                ADHandler.getServicesInDC(serverName, domainName, servicesList, CommonUtil.ADMIN_LOGIN_ID);
                // Ids are handed out in sequence from the next free value, so N services take ids
                // id through id+N-1 in one update call.
                serviceId = GPOMgmtUtil.getUniqueIdForTable(tableName,"SERVICE_ID");
                serviceDO = CommonUtil.getPersistence().constructDataObject();
                for(itr=servicesList.iterator(); itr.hasNext();){
                    Properties serviceProp = (Properties)itr.next();
                    serviceRow = new Row(tableName);
                    serviceRow.set("SERVICE_ID",serviceId++);
                    serviceRow.set("SERVICE_DISPLAY_NAME",serviceProp.getProperty("displayName"));
                    serviceRow.set("SERVICE_NAME",serviceProp.getProperty("serviceName"));
                    serviceRow.set("SERVER_NAME",serverName);
                    serviceRow.set("DOMAIN_NAME",domainName);
                    serviceDO.addRow(serviceRow);
                }
                CommonUtil.getPersistence().update(serviceDO);
            }
            errorDetails.put("status", "success");
        }catch(LocalizedException e){
            errorDetails.put("msg", e.getMessage(rb));
            errorDetails.put("status", "error");
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return errorDetails;
    }
    
    /**
     * Returns one more than the current maximum of the column, or 1 when the table is empty or the
     * maximum is null; for example a maximum SERVICE_ID of 41 yields 42. The maximum is read with
     * no lock, so two callers running at once can receive the same id.
     */
    public static Long getUniqueIdForTable(String tableName, String columnName) throws Exception {
        Long id = 1L;
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName).maximum());

        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            if (dataSet.next() && dataSet.getValue(1) != null) {
                // The maximum is cast straight to Long, so the column must hold a value that comes
                // back as a Long.
                id = ((Long) dataSet.getValue(1)).longValue() + 1;
            }
        } finally {
            // Runs even when the query throws, so the data set and connection are always handed
            // back before any exception propagates.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return id;
    }

}
