/*
 * Runs one search against a single domain controller as a Runnable and also serves as the listener
 * that receives each result row. run walks the container list, sets whether child OUs are excluded
 * for each container, and calls ADHandler.getSearchObjects with either the user list or the search
 * string. Rows come back through addRow, which sends them to the shared ResultProcessor or, for
 * tenant rows, to the advanced reports listener. When the domain properties hold an IAM app id of
 * 3, it also fetches O365 inactive users and reports that tenant's outcome, then records the DC's
 * final status and bumps the processor's finished count.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.AdvReportsListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class MultiDCTask implements Runnable,NativeListener
{
    /**
     * Settings for the domain; run and addRow read DOMAIN_NAME, the advanced reports listener and
     * the O365 keys from it.
     */
    private Properties domainDetails = null;
    private String dcName = null;
    private ArrayList containerList = null;
    private ArrayList attributeList = null;
    /**
     * Stays null until setIsExcludeChildOU runs, and isExcludeChildOU unboxes it, so that getter
     * must not be called before run sets it.
     */
    private Boolean excludeChildOU = null;
    private Hashtable excludeChildOUHash = null;
    private String searchString = null;
    private ResultProcessor resultObject = null;
    /**
     * Sent with every non-tenant row so the result processor knows which DC the row came from.
     */
    private int dcIndex = -1;
    private ArrayList userList = null;
    /**
     * Starts as DOMAIN_NAME from domainDetails and is the key for every status call in run;
     * setDomainName can replace it.
     */
    private String domainName = null;
    private static Logger logger = Logger.getLogger(MultiDCHandler.class.getName());
    public AdventNetResourceBundle rb=null;


    public MultiDCTask(Properties domainInfo,String dc,ArrayList containerList,ArrayList attribList,String searchStr, ArrayList userList,ResultProcessor result,int index,Hashtable excludeChildOUHash)
    {
        domainDetails = domainInfo;
        dcName = dc;
        this.containerList = containerList;
        this.attributeList = attribList;
        this.excludeChildOUHash = excludeChildOUHash;
        this.userList = userList;
        searchString = searchStr;
        resultObject = result;
        dcIndex = index;
        domainName = domainDetails.getProperty("DOMAIN_NAME");
        rb = ResourceBundleMgr.getInstance().getBundle();
    }

    public void setDC(String dcName)
    {

    }

    /**
     * Rows carrying a WaadTenantID are counted per tenant and forwarded to the advanced reports listener;
     * all other rows go to the result processor.
     * @param prop properties representing a row
     */
    public void addRow(Properties prop){
        // Any exception from a row is printed and swallowed here, so it does not reach the search
        // code that called addRow.
        try{
            ArrayList waadTenantId = (ArrayList) prop.get("WaadTenantID");
            if(waadTenantId!=null){
                // Only the first tenant id in the list is counted, and the row is not also passed
                // to resultObject.addRow.
                resultObject.updateCount((String) waadTenantId.get(0));
                
                AdvReportsListener advReportsListener = (AdvReportsListener) domainDetails.get("ADVANCED_REPORTS_LISTENER");
                if(advReportsListener!=null) {
                    prop.put("IS_MULTI_DC",true);
                    advReportsListener.addRow(prop);
                }
            }else {
                resultObject.addRow(domainName, dcIndex, prop);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCompleted() {
        // The search counts as done whenever the result processor says work should no longer
        // continue.
        return !resultObject.continueAction();
    }

    @Override
    public boolean isExcludeChildOU() {
        return excludeChildOU;
    }

    @Override
    public boolean isReturnData() {
        return false;
    }

    @Override
    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    @Override
    public void setIsExcludeChildOU(Boolean excludeChildOU) {
        this.excludeChildOU = excludeChildOU;
    }

    @Override
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public void setNativeError(String domainName, Hashtable errorHash) {

    }

    @Override
    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {

    }

    public void run()
    {
        try
        {
            resultObject.setDCStatus(domainName,dcName, MultiDCStatus.RUNNING);


            // err stays true only while no container search has returned normally; a single
            // success clears it for the whole DC.
            boolean err=true;
            String errStr="";
            String O365error="";
            AdvReportsListener advReportsListener = null;
            for(int i=0; i < containerList.size(); i++)
            {
                String distinguishedName="";
                try
                {
                    distinguishedName = (String)containerList.get(i);
                    Boolean isExcludeChildOU = Boolean.FALSE;
                    // A container missing from the hash, or a null hash, gets FALSE, and the value
                    // is reset for each container, so one container's setting never carries over
                    // to the next.
                    if(excludeChildOUHash != null && excludeChildOUHash.containsKey(distinguishedName))
                    {
                        isExcludeChildOU = (Boolean)excludeChildOUHash.get(distinguishedName);
                    }
                    setIsExcludeChildOU(isExcludeChildOU);
                    // An empty search string means the search is driven by userList instead.
                    if(searchString.equals("")){
                        logger.log(Level.FINE,"userlist for reallastlogon :: "+userList);
                        ADHandler.getSearchObjects(domainDetails, distinguishedName, dcName, userList,attributeList,this);
                    }else {
                        logger.log(Level.FINE,"Search String for multidc reports :: "+searchString);
                        ADHandler.getSearchObjects(domainDetails, distinguishedName, dcName, searchString,attributeList,this);
                    }
                    err=false;
                }
                catch(LocalizedException excep)
                {
                    resultObject.setErrContainer(domainName,dcName,distinguishedName);
                    logger.log(Level.INFO,"Unable to get data from:: "+dcName+" --domain: "+domainName+" -- container:: "+distinguishedName);
                    // Each failing container overwrites errStr, so only the last
                    // LocalizedException message is kept for the DC.
                    errStr=rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+ " " + domainName + ". " + excep.getMessage(rb);
                }
                catch(Exception e)
                {
                    // Other exceptions are only printed: the container is not recorded as failed
                    // and err is left unchanged.
                    e.printStackTrace();
                }
            }
            // The casts below need INACTIVE_DAYS and WAAD_DOMAIN_ID stored as Long and
            // IS_DIR_SYNC_ENABLED as Boolean, or they throw.
            if(domainDetails.get("IAM_APP_ID")!=null && ((Integer) domainDetails.get("IAM_APP_ID")).intValue()==3){
                String tenantId = (String) domainDetails.get("DOMAIN_NAME");
                String pwd = (String) domainDetails.get("WAAD_TENANT_PASSWD");
                long inactiveDays = (long) domainDetails.get("INACTIVE_DAYS");
                long accId = (long) domainDetails.get("WAAD_DOMAIN_ID");
                HashMap immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(accId,"user");
                boolean isDirSync = (boolean) domainDetails.get("IS_DIR_SYNC_ENABLED");
                boolean processLogicalJoin = false;
                // Without directory sync the immutable-id attributes are dropped from the request,
                // and a logical join is requested only when an attribute mapping name is
                // configured.
                if(!isDirSync){
                    attributeList.remove("ImmutableId");
                    attributeList.remove("DecodedImmutableId");
                    if((String) immutableIdProps.get("WAAD_ATTRIB_NAME") != null){
                        processLogicalJoin = true;
                    }
                }
                // attributeList is changed in place, so any holder of the same list object sees
                // these additions; addRow routes any row carrying WaadTenantID to the tenant path.
                attributeList.add("WaadTenantID");
                attributeList.add("ExchangeGuid");
                O365error=ADHandler.getO365InactiveUsers(tenantId,pwd,this,attributeList,inactiveDays,(String)immutableIdProps.get("ATTRIB_LDAP_NAME"),(String)immutableIdProps.get("WAAD_ATTRIB_NAME"), processLogicalJoin,isDirSync);
                advReportsListener = (AdvReportsListener) domainDetails.get("ADVANCED_REPORTS_LISTENER");
                if(advReportsListener!=null) {
                    advReportsListener.updateResult();
                }
                // A non-empty error marks the tenant, keyed by tenantId as both domain and DC
                // name, as ERROR and pushes the message to the reports listener's status
                // controller.
                if(O365error.length()>0){
                    resultObject.setDCStatus(tenantId,tenantId, MultiDCStatus.ERROR);
                    resultObject.setDCErrorMessage(tenantId,tenantId,O365error);
                    if(advReportsListener!=null){
                        advReportsListener.updateMultiDCStatus(tenantId,tenantId,"icn-dc-error",null);
                        StatusUpdater dynamicUpdater=advReportsListener.getStatusController();
                        Hashtable errors=new Hashtable();
                        errors.put("INPUT_NAME",tenantId);
                        errors.put("ERROR_MESSAGE",O365error);
                        dynamicUpdater.updateErrorStatus(errors);
                    }
                }else if(advReportsListener!=null){
                    advReportsListener.updateMultiDCStatus(tenantId,tenantId,"icn-dc-success",null);
                }
            }
            // The DC is marked ERROR only when no container succeeded and the last error text
            // contains this code. For example, an empty container list leaves err true but errStr
            // empty, so the DC is still marked FINISHED, as are DCs whose containers all failed
            // with other errors.
            if(err&&errStr.contains("8007203a"))
            {
                System.out.println("setting err status for dc "+dcName+" errStr "+errStr);
                resultObject.setDCStatus(domainName,dcName, MultiDCStatus.ERROR);
                resultObject.setDCErrorMessage(domainName,dcName,errStr);
            }
            else
                resultObject.setDCStatus(domainName,dcName, MultiDCStatus.FINISHED);
            resultObject.updateFinishedCount();

            // An O365 error also interrupts the whole report through the status controller and
            // stops it, after this DC's own status has been recorded.
            if(O365error.length() > 0 && advReportsListener!=null){
                StatusUpdater status = advReportsListener.getStatusController();
                status.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
                advReportsListener.stopReport();
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
