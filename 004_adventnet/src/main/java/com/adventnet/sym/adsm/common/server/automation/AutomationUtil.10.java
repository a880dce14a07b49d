package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutomationUtil
{
    static Pattern COMPILEDPATTERN = Pattern.compile(AutomationUtil.pattern);
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Replaces the first "$name$" macro in each header value of the given webhook with the
     * WEBHOOK_ID of the webhook named inside it, looked up in the same DataObject. Only the first
     * match per value is resolved, but every occurrence of that macro text is replaced.
     */
    public static void checkInheader(Long webhookId,Row webrow,DataObject webdata) {
        try{         
            Iterator headerIt = webdata.getRows("ADSMWebHookHeaderDetails", new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL));            
            while(headerIt.hasNext()){
                Row head = (Row) headerIt.next();
                String valueForKey = (String) head.get("HEADER_VALUE");
                Matcher matcherHeaderValue = COMPILEDPATTERN.matcher(valueForKey);
                if(matcherHeaderValue.find()){              
                    String relatedwebhookId = getWebhookId(matcherHeaderValue.group(1), webdata);
                    // getWebhookId returns "-1" when no webhook has that name or the lookup fails;
                    // the macro is then left untouched and no dependency is recorded.
                    if(!(relatedwebhookId.equals("-1"))){
                        String oldMacros = "$"+matcherHeaderValue.group(1) + "$";
                        String newValue = valueForKey.replace(oldMacros, relatedwebhookId);
                        head.set("HEADER_VALUE", newValue);                    
                        webdata.updateRow(head);
                        // The first resolved reference also fills DEPENDING_WEBHOOK_ID on the
                        // webhook row, so later references do not overwrite it.
                        checkForDependingWebID(webrow, webdata, relatedwebhookId);
                    }
                }
            }
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating macros in header. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Same macro resolution as checkInheader, applied to PARAM_VALUE rows of the webhook.
     */
    public static void checkInParameter(Long webhookId, Row webrow, DataObject webdata) {
        try{          
            Iterator parameterIt = webdata.getRows("ADSMWebhookParamDetails", new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL));
            while(parameterIt.hasNext()){
                Row param = (Row) parameterIt.next();
                String valueForKey = (String) param.get("PARAM_VALUE");
                Matcher matcherParameterValue = COMPILEDPATTERN.matcher(valueForKey);
                if(matcherParameterValue.find()){              
                    String relatedwebhookId = getWebhookId(matcherParameterValue.group(1), webdata);
                    if(!(relatedwebhookId.equals("-1"))){
                        String oldMacros = "$" + matcherParameterValue.group(1) + "$";
                        String newValue = valueForKey.replace(oldMacros, relatedwebhookId);
                        param.set("PARAM_VALUE", newValue);
                        webdata.updateRow(param);
                        checkForDependingWebID(webrow, webdata, relatedwebhookId);
                    }
                }
            }
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating macros in parameter. Error message: "+e.getMessage());
            e.printStackTrace();
        }          
    }
    
    /**
     * Sets DEPENDING_WEBHOOK_ID only when it is present and still -1, so an existing dependency is
     * never replaced. A null value is left as is.
     */
    public static void checkForDependingWebID(Row webrow, DataObject webdata, String relatedwebhookId) {
        try{
            if(webrow.get("DEPENDING_WEBHOOK_ID")!= null){
                Long dependingWebhookId = (Long) webrow.get("DEPENDING_WEBHOOK_ID");
                if(dependingWebhookId == -1){
                    // relatedwebhookId comes from getWebhookId as a decimal string, for example
                    // "42" becomes 42L.
                    Long updatedDWId = Long.parseLong(relatedwebhookId);
                    webrow.set("DEPENDING_WEBHOOK_ID", updatedDWId);
                    webdata.updateRow(webrow);
                }
            }
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating depending webhook id. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the WEBHOOK_ID of the first row with this exact name as a string, or "-1" when none
     * exists or the lookup throws. Only rows already in the given DataObject are searched, not the
     * database.
     */
    public static String getWebhookId(String webhookName, DataObject dataObject) {
        String webhookId = "-1";
        try{
            Iterator it = dataObject.getRows("ADSMWebHooks", new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_NAME"), webhookName, QueryConstants.EQUAL));
            if(!it.hasNext())
                return webhookId;
            Row row1 = (Row) it.next();
            Long TwebhookId = (Long) row1.get("WEBHOOK_ID");
            webhookId = String.valueOf(TwebhookId);
            return webhookId;
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting WebhookId for webhookName: "+webhookName+". Error message: "+e.getMessage());  
            e.printStackTrace();
        }
        return webhookId;
    }

    
    /**
     * Turns off enabled external apps of type 1 or 7 whose backing configuration is absent. The
     * integration classes are loaded by reflection, so if any class or method is missing, nothing
     * is disabled.
     */
    public static void disableApps(){
        try{
            Class classNameBambooHr = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.BambooHRUtil");
            Method getBambooHRAccountDetailsMethod = classNameBambooHr.getMethod("getBambooHRAccountDetails");
            
            Class classNameUltipro = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.UltiproUtil");
            Method getUltiproAccountDetailsMethod = classNameUltipro.getMethod("getUltiproAccountDetails");
            
            Class classNameWorkday = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.WorkdayUtil");
            Method getWorkdayAccountDetailsMethod = classNameWorkday.getMethod("getWorkdayAccountDetails");

            Class classNameZoho = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ZPeopleUtil");
            Method getZohoAccountDetailsDetailsMethod = classNameZoho.getMethod("getZohoAccountDetails");

            Boolean isMssqlConfigured = false;
            Boolean isOracleConfigured = false;

            // A database app counts as configured when at least one ThirdPartyDBDetails row has
            // the matching DB_TYPE.
            DataObject dataObj = CommonUtil.getPersistence().get("ThirdPartyDBDetails",new Criteria(new Column("ThirdPartyDBDetails","DB_TYPE"), "oracle",QueryConstants.EQUAL));
            if(!dataObj.isEmpty()){
                isOracleConfigured = true;
            }
            dataObj = CommonUtil.getPersistence().get("ThirdPartyDBDetails",new Criteria(new Column("ThirdPartyDBDetails","DB_TYPE"), "mssql",QueryConstants.EQUAL));
            if(!dataObj.isEmpty()){
                isMssqlConfigured = true;
            }

            // Each method is static, hence the null receiver, and is expected to return a
            // Hashtable.
            Hashtable bambooHRAccountDetails = (Hashtable) getBambooHRAccountDetailsMethod.invoke(null);
            Hashtable ultiproAccountDetails = (Hashtable) getUltiproAccountDetailsMethod.invoke(null);
            Hashtable workdayAccountDetails = (Hashtable) getWorkdayAccountDetailsMethod.invoke(null);
            Hashtable zohoAccountDetails = (Hashtable) getZohoAccountDetailsDetailsMethod.invoke(null);
                

            SelectQuery sq = new SelectQueryImpl(new Table("ADSMExternalApps"));
            Criteria cri =new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), new String[]{"1","7"}, QueryConstants.IN);
            cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "IS_ENABLED"), "true", QueryConstants.EQUAL));
            sq.addSelectColumn(new Column(null, "*"));
            sq.setCriteria(cri);
            DataObject dataObject=CommonUtil.getPersistence().get(sq);
            for(Iterator it=dataObject.getRows("ADSMExternalApps");it.hasNext();){
                 Row row=(Row)it.next();
                 String appName = (String)row.get("APP_NAME");
                 if(appName.equals("MSSQL") && !isMssqlConfigured){
                    row.set("IS_ENABLED", "false");
                 }
                 if(appName.equals("ORACLE") && !isOracleConfigured){
                    row.set("IS_ENABLED", "false");
                 }
                 // The HR checks form an else-if chain, so at most one of them applies per row.
                 // Workday is judged by a null result while the others are judged by an empty
                 // table; a null from one of those would throw and abort the whole update.
                 if(appName.equals("ULTIPRO") && ultiproAccountDetails.isEmpty()){
                    row.set("IS_ENABLED", "false");
                 }
                 else if(appName.equals("WORKDAY") && workdayAccountDetails == null){
                    row.set("IS_ENABLED", "false");
                 }
                 else if(appName.equals("ZPEOPLE") && zohoAccountDetails.isEmpty()){
                    row.set("IS_ENABLED", "false");
                 }
                 else if(appName.equals("BAMBOOHR") && bambooHRAccountDetails.isEmpty()){
                    row.set("IS_ENABLED", "false");
                 }
                 // Every fetched row is marked updated, even when IS_ENABLED is unchanged.
                 dataObject.updateRow(row);
            }
            // Changes are written back in one call only after all rows are processed.
            CommonUtil.getPersistence().update(dataObject);
            


        }catch(Exception e){
            e.printStackTrace();
        }
    }
    

}
