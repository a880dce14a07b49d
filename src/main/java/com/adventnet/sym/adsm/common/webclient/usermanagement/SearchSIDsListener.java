/*
 * Runs directory searches for users, groups and computers on a background thread, stores each hit
 * as a row tied to one search id, and serves those rows back for paging, sorting, live status
 * updates and report export. Each of the two search methods builds an LDAP OR-filter from request
 * input, persists the search parameters to obtain searchSidId, then starts the inner Action
 * thread, which walks each selected container and hands this listener to ADHandler.searchSIDs.
 * Result rows received through addRow and fillRows are buffered in list and written in batches by
 * updateDB; completedAction flushes the remainder and marks the search finished. The isCompleted
 * and continueAction flags coordinate search, stop and controlUI across threads, and searchSidId
 * scopes every insert, count and query to the current search.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search Active Directory Objects Listener
 */

public class SearchSIDsListener implements NativeListener{

    /**
     * Result-table columns selected, in this order, by the list-based getRows; the order fixes the
     * 1-based dataset positions read back there.
     */
    private String[] columns = new String[]{"COMMON_NAME",
                                            "OBJECT_CLASS",
                                            "FQDN",
                                            "DOMAIN_NAME",
                                            "OBJECT_GUID"
                                           };

    
    /**
     * Key of the current search's ADSMSearchSIDs row, read from the row after addSearchParams
     * persists it. Every result insert, count, query and status update filters on it, so it must
     * be set before results are queued.
     */
    private Long searchSidId = null;

    /**
     * True while no search is running. Each search method starts only when it is true and clears
     * it; completedAction or a failed start sets it back. stop and controlUI poll it from other
     * threads.
     */
    protected boolean isCompleted = true;
    /**
     * Cleared by stop or by a failed start, and set again when a search starts; controlUI's wait
     * loop and isCompleted() read it.
     */
    protected boolean continueAction = true;
    /**
     * Buffer of ADSMSearchSIDsResult rows not yet persisted; updateDB replaces it with a fresh
     * list on each write.
     */
    private ArrayList list = null;
    /**
     * Poll interval for controlUI: the first wait is 700 ms, later waits are 200 ms. The field is
     * never set back to 700, so only the first wait of this listener's life is the long one.
     */
    private long sleepMillis = 700;
    private int count = 0;
    /**
     * Writer for script snippets sent to the browser. controlUI sets it to null on the way out, so
     * setWriter must be called again before the next controlUI or setClientButtons has any effect.
     */
    protected PrintWriter out = null;
    /**
     * Domain of the container currently being searched. Action.run updates it before each
     * container, so rows built by addRow and fillRows carry that container's domain.
     */
    private String currentDomainName = null;
    /**
     * Per-container flag, set by Action.run through setIsExcludeChildOU before each container
     * search.
     */
    protected boolean isExcludeChildOU = false;
    /**
     * Optional receiver of live updates and completion state; every use is guarded by a null
     * check.
     */
    private StatusUpdater statusUpdater = null;
    /**
     * Search-profile display columns loaded by initDisplayColumns. updateUI sends nothing while
     * this is null, and the JSON getRows reloads it on each call.
     */
    private JSONArray displayColumns = null;
    /**
     * Bundle for the request locale, set at the start of each search call; controlUI's error path
     * and the JSON addSearchParams read it, so they depend on a prior search call.
     */
    AdventNetResourceBundle rb = null;

    public SearchSIDsListener() {
        list = new ArrayList();
    }

    public void setWriter(PrintWriter writer){
        this.out = writer;
    }

    /**
     * Writes a script tag calling the page's setClientButtons with the flag and flushes at once,
     * so the browser gets it while the search is still running. Nothing is written when no writer
     * is set.
     */
    public void setClientButtons(boolean flag){
        if(out != null){
            out.write("<script> setClientButtons("+flag+"); </script>");
            out.flush();
        }
    }

    public boolean isExcludeChildOU()
    {
        
        return isExcludeChildOU;
    }

    /**
     * Returns false for every call; isDuplicateResultRow below likewise reports no hit as a
     * duplicate.
     */
    public boolean isReturnData()
    {
        
        return false;
    }

    public boolean isDuplicateResultRow(Properties prop)
    {
        return false;
    }
    
    /**
     * Unboxes the Boolean, so a null argument throws NullPointerException. Action.run always
     * passes a non-null value, FALSE when the container has no entry.
     */
    public void setIsExcludeChildOU(Boolean isExcludeChildOU)
    {
        
        this.isExcludeChildOU = isExcludeChildOU;
    }
    
    /**
     * Both native error callbacks accept the error details and leave this listener's state
     * unchanged.
     */
    public void setNativeError(String domainName, Hashtable errorHash){}

    public void setNativeError(String domainName, String dCName, Hashtable errorHash){}

    public Long getSearchSidId() {
        return searchSidId;
    }

    public void setSearchSidId(Long searchId) {
        this.searchSidId = searchId;
    }

    /**
     * Sets the domain tag for rows added next; Action.run overwrites it before each container it
     * searches.
     */
    public void setDomainName(String domain) {
        this.currentDomainName = domain;
    }

    /**
     * Clears continueAction, then blocks the calling thread in 100 ms steps until isCompleted
     * turns true. That happens in completedAction at the end of Action.run or in a failed start,
     * so this returns only after the running search reaches one of those points.
     */
    public void stop(HttpServletRequest request){
        System.out.println("Receiving Stop Action");
        continueAction=false;
        

        while(!isCompleted){
            try{
                Thread.sleep(100);
            }catch(Exception e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Reports the stop state, not the isCompleted field: true once continueAction has been cleared
     * by stop or by a failed start.
     */
    public boolean isCompleted(){
        return !continueAction;
    }

    /**
     * Blocks the caller while a search runs: returns at once when none is running, otherwise sends
     * setClientButtons(true) once and sleeps until the search completes or is stopped. It then
     * sends setClientButtons(false) only when the writer exists, has no recorded error and the
     * search actually completed, and finally drops the writer.
     */
    @SuppressWarnings("deprecation")
    public void controlUI(){
        // No search in progress: return before the writer is cleared, so it stays usable for the
        // next call.
        if(isCompleted)    return ;
        boolean actionSet=false;
        while(!isCompleted && continueAction){
            try{
                // actionSet makes the enable-buttons script go out once rather than on every poll.
                if(continueAction && !actionSet){
                    setClientButtons(true);
                    actionSet=true;
                }
                Thread.sleep(sleepMillis);
                if(sleepMillis == 700){
                    sleepMillis = 200;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                // The error text is localized with the bundle loaded by the most recent search
                // call.
                out.write(MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.statmsg.error_occurred_message"),e.getMessage()));
            }
        }

        boolean check = true;
        // check stays true only when the writer exists, checkError reports no earlier write
        // failure, and the loop ended by completion rather than by stop; a stopped search
        // therefore gets no disable-buttons script.
        try{
            if(out != null && !out.checkError() && isCompleted){
                }
            else{
                    check=false;
            }
        }
        catch(Exception e){
            check=false;
            e.printStackTrace();
        }

        if(check){
            try{
                setClientButtons(false);
                if(out!=null){
                    out.flush();
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }

        // Cleared on every path past the early return, so later setClientButtons calls write
        // nothing until setWriter is called again.
        out=null;

    }

    /**
     * Copies every buffered row into one DataObject and persists them with a single add. The
     * buffer is swapped for an empty list before the add, so if the add fails those rows are not
     * retried; only the stack trace is printed.
     */
    public void updateDB(){
        try{
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

            for(int i=0;i< list.size();i++){
                dataObj.addRow((Row)list.get(i));
            }
            // A new list, not clear(), so the rows just handed to dataObj are left untouched.
            list = new ArrayList();
            CommonUtil.getPersistence().add(dataObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this listener, so calls from several threads are serialized while the shared
     * buffer and its batch flush are changed.
     */
    public synchronized void addRow(Properties prop){
        try{
            // A hit without objectGUID is logged and dropped: no row is queued and no live update
            // is sent.
            if(prop.get("objectGUID")==null) {
                 System.out.println("Error Datas FROM NATIVE " + prop);
                return;
            }

            // parameters and params are parallel: the hit attribute at index i is stored in column
            // params[i], e.g. distinguishedName goes to FQDN and objectSID to SID_STRING, so both
            // arrays must keep the same length and order.
            String[] parameters = new String[] {"cn",
                                                "objectClass",
                                                "distinguishedName",
                                                "objectSID",
                                                "objectGUID"
                                            };

            String[] params = new String[] {"COMMON_NAME",
                                            "OBJECT_CLASS",
                                            "FQDN",
                                            "SID_STRING",
                                            "OBJECT_GUID"
                                            };

            StringBuffer str = new StringBuffer();


            // Inserting values to data set
            Row r = new Row("ADSMSearchSIDsResult");
            
            str.append("[");
            for(int i=0;i< parameters.length;i++){
                Object obj = prop.get(parameters[i]);
                String s = null;
                // Only for the first attribute: a hit without cn falls back to its name attribute.
                if(obj == null && i==0){
                    obj = prop.get("name");
                }
                //converting collection of String to String
                if(obj != null){
                    // Multi-valued attributes keep their last element and an empty list counts as
                    // missing. Example: objectClass [top, person, user] has size 3, so get(2)
                    // stores user.
                    if(obj instanceof ArrayList){

                        ArrayList values = (ArrayList)obj;
                        if( values.size() != 0){
                            s = (String)values.get(values.size()-1);
                        }
                    }
                    else{
                        // Any other non-null value is cast to String; a value of another type
                        // throws ClassCastException and the outer catch drops the whole hit.
                        s = (String)obj;
                    }
                }

                if(i>0){
                    str.append(",");
                }

                // Missing values are stored as a dash, so every one of the five columns receives a
                // value.
                if(s!=null){
                    str.append("'"+s+"'");
                    r.set(params[i],s);
                }
                else{
                    str.append("'"+"-"+"'");
                    r.set(params[i],"-");
                }

            }
            str.append(",'"+currentDomainName+"'");
            str.append("]");
            // SEARCH_SID_ID ties the row to the current search; it holds the id read back in
            // addSearchParams.
            r.set("SEARCH_SID_ID",searchSidId);
            r.set("DOMAIN_NAME",currentDomainName);

            // A row equal, by Row.equals, to one still in the buffer is not queued again; rows
            // already flushed by updateDB are not compared.
            if(!list.contains(r))
                list.add(r);

            //flush the collected rows to the database in batches
            if(list.size() > 50)
                updateDB();

            // The live update runs after queuing, also for a hit whose row was skipped as equal to
            // a buffered one.
            updateUI(prop);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * construct hash table of containers with their Parent OU Status
     * @param containerList container List
     * @param domainVsExcludeChildOU Hash of domain Vs excludeChild conainer status
     * @param excludedOUHash Hash of domain Vs excluded OU list
     * @return  Hash table of containers with their Parent OU Status
     */
    public Hashtable constructExcludeContainerHash(ArrayList containerList, Hashtable domainVsExcludeChildOU, Hashtable excludedOUHash){
        // Maps each container DN to TRUE or FALSE. When the container's domain excludes child OUs,
        // TRUE is stored; otherwise the value is TRUE only if some excluded OU DN of that domain
        // ends with the container DN. Example: excluded OU=Temp,OU=Sales,DC=corp,DC=local with
        // container OU=Sales,DC=corp,DC=local gives TRUE.
        Hashtable excludeContainerHash = new Hashtable();
        for (int i = 0; i < containerList.size(); i++) {
            String dn = (String) containerList.get(i);
            // The domain name is derived from the DN text and keys both lookups below; a null name
            // takes the FALSE path.
            String domainName=DomainUtil.getDomainNamefromDN(dn);

            Boolean isExcludeChildOU = Boolean.FALSE;
            if(domainVsExcludeChildOU != null && domainName != null && domainVsExcludeChildOU.containsKey(domainName)){
                isExcludeChildOU = (Boolean)domainVsExcludeChildOU.get(domainName);
            }
            if(!isExcludeChildOU){

                //check whether the selected container is the parent of excluded OU list

                Boolean isParentOfExcludedOU = Boolean.FALSE;

                // An empty list when the domain has no entry, so the loop finds nothing and the
                // container maps to FALSE.
                ArrayList excludedOUList = new ArrayList();
                if( excludedOUHash != null && excludedOUHash.containsKey(domainName)){
                    excludedOUList = (ArrayList)excludedOUHash.get(domainName);
                }

                for(int counter=0;counter<excludedOUList.size();counter++){
                    String excludedOUDN = (String)excludedOUList.get(counter);
                    // Plain case-sensitive suffix test on DN strings, so an excluded OU equal to
                    // the container itself also counts as a match.
                    if(excludedOUDN.endsWith(dn)){
                        isParentOfExcludedOU = Boolean.TRUE;
                        break;
                    }

                }
                excludeContainerHash.put(dn, isParentOfExcludedOU);
            }else{
                excludeContainerHash.put(dn, isExcludeChildOU);
            }
        }
        return excludeContainerHash;
    }

    /**
     * Last step of every Action run: flushes rows still buffered, sets the search row's STATUS to
     * 1, then raises isCompleted and notifies the status updater. The flush comes first, so any
     * thread released by isCompleted finds every row already in the table.
     */
    public void completedAction(){
        updateDB();

        updateSearchStatus(searchSidId,1);

        isCompleted=true;
        if(statusUpdater != null){
            statusUpdater.setIsCompleted(true);
        }
    }

    /**
     * Thread which runs the search over each selected container
     */
    private class Action extends Thread{

        /**
         * Container DNs searched in list order by run.
         */
        private ArrayList containerList = null;
        private NativeListener listener = null;
        private String searchString = null;
        /**
         * Maps container DN to domain name; run reads it once per container.
         */
        private Hashtable dnDomainNameMap = null;
        /**
         * Keyed by container DN: callers pass the output of constructExcludeContainerHash or the
         * excludeContainerHash from fillDomainDetails.
         */
        private Hashtable excludeChildOUHash = null;
        private Long loginId = null;

        public Action(Long loginId, ArrayList list, String searchStr, NativeListener listener, Hashtable dnDomainNameMap, Hashtable domainVsExcludeChildOU){
            this.loginId = loginId;
            containerList = list;
            this.listener = listener;
            searchString = searchStr;
            this.dnDomainNameMap = dnDomainNameMap;
            this.excludeChildOUHash = domainVsExcludeChildOU;
            this.setName("SearchADObjectsThread");
        }

        /**
         * Searches the containers one after another on this thread; a failure in one container is
         * printed and the loop moves on to the next. completedAction runs only after the last
         * container, so isCompleted turns true only when all containers are done.
         */
        public void run(){
            String dn = null;
            String domainName = null;

            for(int i=0;i<containerList.size();i++){
                try{
                    dn = (String)containerList.get(i);
                    // currentDomainName is the outer listener's field, so rows from this container
                    // are tagged with the domain looked up here.
                    domainName = (String)dnDomainNameMap.get(dn);
                    currentDomainName = domainName;

                    // A container missing from the hash is searched with the flag FALSE.
                    Boolean isExcludeChildOU = Boolean.FALSE;
                    if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)){
                        isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
                    }
                    listener.setIsExcludeChildOU(isExcludeChildOU);
                    System.out.println("Searching the SIDs for the String " + searchString + " from the domain " + dn);
                    // The container DN is escaped with CommonUtil.escapeDN before use as the
                    // search base, and the outer listener from search is passed as the receiver of
                    // results.
                    ADHandler.searchSIDs(domainName, loginId, CommonUtil.escapeDN(dn), searchString , listener);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            count=0;
            completedAction();
        }
    }

    /**
     * Form-based search: checks parameterName against a fixed list, builds display text for the
     * report header, persists the search, builds an LDAP filter per selected category and starts
     * Action without waiting for it.
     */
    public void search(HttpServletRequest request, Hashtable dnDomainNameMap, DynaValidatorForm bean)
    {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance() .getBundle(locale);

        try{
            // Only one search per listener at a time; a call made while one is running returns
            // without doing anything.
            if(isCompleted){

                isCompleted=false;
                continueAction=true;

                String searchString = request.getParameter("searchString");
                String searchType = request.getParameter("searchType");
                String parameterName = request.getParameter("parameterName");
                String dispParam = "";
                String dispSearchType = "";

                // parametersList and parameterDisplay are parallel: index i of one is labelled by
                // index i of the other, so both must change together.
                String[] parametersList = {"All", "cn", "description", "mailNickName", "displayName", "name", "physicalDeliveryOfficeName", "displayNamePrintable", "operatingSystem", "operatingSystemVersion", "l", "sAMAccountName", "company", "mail","initials", "sn", "homeDrive", "userWorkstations", "userPrincipalName", "st", "streetAddress", "employeeID"};
                String[] parameterDisplay = {rb.getString("admp.common.text.all"),  rb.getString("admp.common.attrib_disp_name.common_name"), rb.getString("admp.common.attrib_disp_name.desc"), rb.getString("admp.common.attrib_disp_name.mail_alias"), rb.getString("admp.common.attrib_disp_name.display_name"), rb.getString("admp.common.attrib_disp_name.name"), rb.getString("admp.common.attrib_disp_name.office"), rb.getString("admp.common.attrib_disp_name.simple_display_name"),rb.getString("admp.common.attrib_disp_name.os"),rb.getString("admp.common.attrib_disp_name.os_version"), rb.getString("admp.common.attrib_disp_name.city"),rb.getString("admp.common.attrib_disp_name.sam_name"), rb.getString("admp.common.attrib_disp_name.company"), rb.getString("admp.common.attrib_disp_name.e_mail_address"),rb.getString("admp.common.attrib_disp_name.initial"), rb.getString("admp.common.attrib_disp_name.last_name"),rb.getString("admp.common.attrib_disp_name.home_drive"),rb.getString("admp.common.attrib_disp_name.logon_to"),rb.getString("admp.common.attrib_disp_name.logon_name"), rb.getString("admp.common.attrib_disp_name.state_province"), rb.getString("admp.common.attrib_disp_name.street_address"),rb.getString("admp.common.attrib_disp_name.emp_id")};
                String[] searchTypes = (String[])bean.get("searchTypes");
                String[] searchDisplay = (String[])bean.get("searchTypesDisplay");

                for(int i=0; i<parametersList.length; i++) {
                    if(parameterName.equalsIgnoreCase(parametersList[i])) {
                        dispParam = parameterDisplay[i];
                        break;
                    }
                }

               // An unknown parameter name resets both flags and returns before anything is
               // persisted or any thread is started, so the next search can still begin.
               boolean isKnownParameter = false;
                for(int i=0; i<parametersList.length; i++) {
                    if(parameterName.equalsIgnoreCase(parametersList[i])) {
                        isKnownParameter = true;
                        break;
                    }
                }
                if(!isKnownParameter) {
                    isCompleted=true;
                    continueAction=false;
                    return;
                }

               // The form's searchTypes and searchTypesDisplay arrays are read as parallel; with
               // no match the display type stays empty.
               for(int i=0; i<searchTypes.length; i++) {
                    if(searchType.equalsIgnoreCase(searchTypes[i])) {
                            dispSearchType = searchDisplay[i];
                            break;
                    }
                }

                // Display criteria for the report header. Example: labels Name and Starts with,
                // and text abc, give " Name Starts with abc.".
                String criteria = " " + dispParam + " " + dispSearchType +  " " + searchString + ".";

                // Persists the parameters before the bean and the thread use searchSidId; if
                // persisting fails, searchSidId keeps its previous value.
                addSearchParams(parameterName,searchType,searchString);
                bean.set("searchSIDID", searchSidId);

                ArrayList containerList = ListenerUtil.getContainerList(request, bean);
                Hashtable domainVsExcludeChildOU= (Hashtable)bean.get("domainVsExcludeChildOU");
                Hashtable excludedOUList = (Hashtable)bean.get("excludedOUList");

                String[] ous = (String[])bean.get("ous");
                String domains[] = (String[])bean.get("domains");
                String domainName ="";
                // Strips a trailing disable marker from each non-empty domain value, writes the
                // cleaned value back into the array, and joins the mapped domain names with ", ".
                // Example: DC=corp,DC=localdisable becomes DC=corp,DC=local before the lookup.
                for(int i=0;domains != null && i<domains.length;i++){
                    String val  = domains[i];
                    if(!val.equalsIgnoreCase("")){
                        if(val.endsWith("disable")){
                          val = val.substring(0,val.lastIndexOf("disable"));
                        }
                        domains[i] = val;
                        domainName = domainName + (String)dnDomainNameMap.get(val);
                        if(i != domains.length - 1 )
                            domainName = domainName + ", ";
                    }
                }
                bean.set("domains",domains);

                if(searchString != null){
                    // The typed text is escaped with EscapeUtil.escapeLdapSearchStr before it is
                    // placed into any filter; the later contains("*") checks run on the escaped
                    // text.
                    searchString = EscapeUtil.escapeLdapSearchStr(searchString);
                }

                // For All the text is used as is; otherwise it becomes one attribute filter. With
                // cn and ab: startsWith gives (cn=ab*), endsWith (cn=*ab), equals (cn=ab),
                // notEquals (!(cn=ab)), any other type (cn=*ab*). Text already holding * is kept
                // as typed for startsWith and endsWith, e.g. (cn=a*b).
                if(!parameterName.equals("All")){

                    if(searchType.equals("startsWith")){
                        if(searchString.contains("*")){
                            searchString = "(" + parameterName + "="+searchString+")";
                        }
                        else{
                            searchString = "(" + parameterName + "="+searchString+"*)";
                        }
                    }
                    else if(searchType.equals("endsWith")){
                        if(searchString.contains("*")){
                            searchString = "(" + parameterName +"="+searchString+")";
                        }
                        else{
                            searchString = "(" + parameterName +"=*"+searchString+")";
                        }
                    }
                    else if(searchType.equals("equals")){
                        searchString = "("+ parameterName +"="+searchString+")";
                    }
                    else if(searchType.equals("notEquals")){
                        if(searchString != null && !searchString.equals("")){
                            searchString = "(!("+ parameterName +"="+searchString+"))";
                        }else{
                            searchString = "(!("+ parameterName +"= * ))";
                        }
                    }else{
                        // Empty or lone * text in the default branch matches any value of the
                        // attribute.
                        if(searchString.equals("") || searchString.equals("*")){
                            searchString = "("+ parameterName + "=*)";
                        }
                        else{
                            searchString = "("+ parameterName +"=*"+searchString+"*)";
                        }
                    }
                }

                // Outer OR with one clause per category: the object class's LDAP criteria with
                // every "(cn=" substring removed, then the attribute filter, then a closing
                // parenthesis.
                StringBuffer str = new StringBuffer();
                str.append("(|");

                String[] categories = request.getParameterValues("categories");
                String categoryList = "";

                for(int i=0;categories != null && i<categories.length;i++){
                    if(categories[i].equals("Users")){
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
                        str.append(objectClass.getLdapCriteia().replace("(cn=",""));
                        categoryList = categoryList + rb.getString("admp.mgmt.security_mgmt.search_ad_objs.objectclass.users") + ", ";
                    }
                    else if(categories[i].equals("Groups")){
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
                        str.append(objectClass.getLdapCriteia().replace("(cn=",""));
                        categoryList = categoryList + rb.getString("admp.mgmt.security_mgmt.search_ad_objs.objectclass.groups") + ", ";
                    }
                    else if(categories[i].equals("Computers")){
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("computer");
                        str.append(objectClass.getLdapCriteia().replace("(cn=",""));
                        categoryList = categoryList + rb.getString("admp.mgmt.security_mgmt.search_ad_objs.objectclass.computers") + ", ";
                    }
                    str.append(searchString);
                    str.append(")");
                }
                str.append(")");

                Map inputParams = new HashMap();

                // Drops the trailing ", " left by the loop; e.g. "Users, Groups, " becomes "Users,
                // Groups".
                if(categoryList != null && !categoryList.equals("")){
                    categoryList=categoryList.substring(0,categoryList.length()-2);
                }

                // Joins each container's name from its DN with ", " and trims the last separator
                // the same way.
                String domainContainer = "";
                for (int i = 0; i < containerList.size(); i++) {
                    String dn = (String) containerList.get(i);
                    domainContainer = domainContainer + StrUtil.getNameFromDN(dn) + ", ";
                }
                if(domainContainer != null && !domainContainer.equals("")){
                    domainContainer=domainContainer.substring(0,domainContainer.length()-2);
                }

                // Report header values, column keys and localized column headings are collected
                // here and kept on the form bean as inputParams.
                inputParams.put("domainList",domainName);
                inputParams.put("categoryList",categoryList);
                inputParams.put("criteria",criteria);
                inputParams.put("domainContainer",domainContainer);

                //column names
                inputParams.put("COMMON_NAME", "COMMON_NAME");
                inputParams.put("OBJECT_CLASS", "OBJECT_CLASS");
                inputParams.put("FQDN", "FQDN");
                inputParams.put("DOMAIN_NAME", "DOMAIN_NAME");

                //column display names
                inputParams.put("domains",rb.getString("admp.mgmt.common.text.domains"));
                inputParams.put("categories", rb.getString("admp.mgmt.security_mgmt.search_ad_objs.text.search_for_catogeries"));
                inputParams.put("forCriteria", rb.getString("admp.mgmt.security_mgmt.search_ad_objs.text.for_the_criteria"));
                inputParams.put("domainsOU", rb.getString("admp.mgmt.security_mgmt.search_ad_objs.text.domain_ous"));

                //column names
                inputParams.put("name", rb.getString("admp.common.attrib_disp_name.name"));
                inputParams.put("objectClass", rb.getString("admp.common.attrib_disp_name.object_class"));
                inputParams.put("fqdnValue", rb.getString("admp.common.attrib_disp_name.fqdn"));
                inputParams.put("domainName", rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
                bean.set("inputParams",inputParams);

                System.out.println("The categoryList : " + categoryList + " criteria : " + criteria);

                // Per-container exclude flags are computed from the form's per-domain settings;
                // the thread is then started and search returns immediately.
                Hashtable excludeContainerHash = constructExcludeContainerHash(containerList,domainVsExcludeChildOU, excludedOUList);
                Action action = new Action(loginId, containerList, str.toString(), this, dnDomainNameMap, excludeContainerHash);
                action.start();
            }

        }
        catch(Exception e){
            // Any failure before the thread starts resets both flags so a new search can begin;
            // failures inside the thread are handled in Action.run.
            e.printStackTrace();
            isCompleted=true;
            continueAction=false;
        }
    }

    /**
     * Inserts one ADSMSearchSIDs row with STATUS 0 and the current time, then reads SEARCH_SID_ID
     * from the row after the add; completedAction later sets STATUS to 1. On failure only the
     * trace is printed and searchSidId keeps its previous value.
     */
    public void addSearchParams(String parameterName, String searchType, String searchString){
        try{
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

            Row r = new Row("ADSMSearchSIDs");
            r.set("PARAMETER_NAME",parameterName);
            r.set("SEARCH_TYPE",searchType);
            r.set("SEARCH_STRING",searchString);
            r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", new Integer(0));

            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            searchSidId = (Long)r.get("SEARCH_SID_ID");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prepares one page of results as request attributes: total count, paging indexes, sort column
     * and order, sort icon and the rows themselves. A count of null or zero sets errorMsg and
     * returns before anything else.
     */
    public void setSearchResult(HttpServletRequest request, Integer range){

            Integer count =getSearchResultCount();
            // recordsCount shows the value returned by LicenseMgr for the raw row count, not the
            // raw count itself.
            count=LicenseMgr.getInstance().getLicenseRestrictionCount(count);
            if(count == null || count.intValue() == 0){
                request.setAttribute("errorMsg","No Result");
                return;
            }
            long startIndex = 1;
            long endIndex = range.intValue();
            // FROM_INDEX and TO_INDEX are parsed together when FROM_INDEX is present; a missing or
            // non-numeric TO_INDEX throws NumberFormatException out of this method.
            if(request.getParameter("FROM_INDEX")!=null){
                startIndex= new Long(request.getParameter("FROM_INDEX")).longValue();
                endIndex=new Long(request.getParameter("TO_INDEX")).longValue();
            }

            String columnName = request.getParameter("columnName");
            if( columnName == null){
                columnName = "COMMON_NAME";
            }
            String ascending = "true";
            if(request.getParameter("ascending")!=null){
                ascending = request.getParameter("ascending");
            }

            request.setAttribute("range",range);
            request.setAttribute("FROM_INDEX",String.valueOf(startIndex));
            request.setAttribute("TO_INDEX",String.valueOf(endIndex));
            request.setAttribute("columnName",columnName);
            request.setAttribute("ascending",ascending);

            // Rows are fetched from startIndex with range as the page size; endIndex is only
            // echoed back. Boolean parsing makes any value other than true, ignoring case, sort
            // descending.
            ArrayList list= getRows(columnName,(new Boolean(ascending)).booleanValue(),(new Long(startIndex)).intValue(),(range.intValue()));
            if(ascending.equals("true")){
                request.setAttribute("sortImage","images/sortdown.gif");
            }
            else{
                request.setAttribute("sortImage","images/sortup.gif");
            }

            request.setAttribute("recordsCount",count);
            request.setAttribute("result",list);


    }

    /**
     * Loads the ADSMSearchSIDs row for the current searchSidId field, sets its STATUS and saves
     * it; failures are printed and otherwise ignored.
     */
    public void updateSearchStatus(Long generationId,int status){
        try{
            Column col = new Column("ADSMSearchSIDs","SEARCH_SID_ID");
            Criteria criteria = new Criteria(col,searchSidId,0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSearchSIDs",criteria);
            Row r = dataObj.getRow("ADSMSearchSIDs");
            r.set("STATUS",new Integer(status));
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Overloads fill in defaults: an empty mapping keeps column names as keys, and the OU criteria
     * passed on is null.
     */
    public ArrayList getRows(String columnName,boolean ascending, int startIndex, int numOfObjects){
        return getRows(columnName, ascending, startIndex, numOfObjects, new HashMap());
    }

    public ArrayList getRows(String columnName,boolean ascending, int startIndex, int numOfObjects, HashMap attribIdMapping){
        return getRows(columnName, ascending, startIndex, numOfObjects, attribIdMapping, null);
    }

    /**
     * Pages the current search's rows: selects the columns array, filters on SEARCH_SID_ID ANDed
     * with ouCriteria, applies Range(startIndex, numOfObjects), sorts on columnName and turns each
     * record into a Hashtable.
     */
    public ArrayList getRows(String columnName,boolean ascending, int startIndex, int numOfObjects, HashMap attribIdMapping, Criteria ouCriteria){

        Connection connection = null;
        ArrayList resultList = null;
        DataSet dataSet = null;
        try {
            ArrayList selectColumnList = new ArrayList();
            Table baseTable = new Table("ADSMSearchSIDsResult");
            SelectQuery query = new SelectQueryImpl(baseTable);

            for (int i = 0; i < columns.length; i++)
            {
                selectColumnList.add(new Column("ADSMSearchSIDsResult", columns[i]));
            }



            query.addSelectColumns(selectColumnList);

            Criteria generationCriteria = new Criteria(Column.getColumn("ADSMSearchSIDsResult", "SEARCH_SID_ID"), searchSidId, 0);
            generationCriteria=generationCriteria.and(ouCriteria);
            query.setCriteria(generationCriteria);

            // A startIndex of -1 skips the range, returning every row of the search.
            if (startIndex != -1)
            {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            Column column = new Column("ADSMSearchSIDsResult",columnName);
            SortColumn sortcolumn = new SortColumn(column, ascending);
            query.addSortColumn(sortcolumn);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            relationalAPI.getSelectSQL(query);

            dataSet = relationalAPI.executeQuery(query, connection);
            resultList = new ArrayList();
            while (dataSet.next())
            {
                Hashtable resultTable = new Hashtable();
                // Values are read by 1-based position in selectColumnList order. With a mapping
                // the key is the Integer attribute id, e.g. COMMON_NAME to 9001 in exportReport,
                // otherwise the column name; null values are left out, as a Hashtable can't hold
                // them.
                for (int i = 0; i < selectColumnList.size(); i++)
                {
                    Column column1 = (Column)selectColumnList.get(i);
                    String colName = column1.getColumnName();

                    Object mappedAttribId = attribIdMapping.get(colName);
                    if(dataSet.getValue(i+1)!=null){
                        if(mappedAttribId!=null){
                            Integer attrId = ((Integer)mappedAttribId);
                            resultTable.put(attrId,dataSet.getValue(i + 1));

                        } else {
                            resultTable.put(colName, dataSet.getValue(i + 1));

                        }
                    }
                }
                resultList.add(resultTable);
            }
            dataSet.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Dataset and connection are closed on every path; after an error the method returns
            // null, or a partly filled list if reading failed midway.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }


    public Integer getSearchResultCount(){
        return getSearchResultCount(null);
    }


    /**
     * Counts the current search's result rows, with an optional criteria ANDed to the
     * SEARCH_SID_ID filter; returns null when the count query fails.
     */
    public Integer getSearchResultCount(Criteria criteria){
        Integer ret = null;
        try{

                Column countColumn = new Column(null,"*");
                Criteria crit = new Criteria(new Column("ADSMSearchSIDsResult","SEARCH_SID_ID"),searchSidId,0);

                SelectQuery sq = new SelectQueryImpl(new Table("ADSMSearchSIDsResult"));
                sq.addSelectColumn(countColumn.count());
                if (criteria != null) {
                    crit = crit.and(criteria);
                }
                sq.setCriteria(crit);
                ret = DBUtil.getCount(sq);

        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Exports every result row of the current search: loads the SearchSIDs design from the web
     * app, sizes columns from the first chunk, compiles the report, writes each chunk to temporary
     * print files and hands them to ReportExportUtil for the response. The temporary files are
     * deleted on every exit path.
     */
    public void exportReport(String reportFileName,String reportType,Map inputParams,HttpServletRequest request,HttpServletResponse response){
        String columnName = request.getParameter("columnName");
        ArrayList list = new ArrayList();
        if(columnName==null || columnName.equals("")){
            columnName = "COMMON_NAME";
        }
        String ascending = "true";
        if(request.getParameter("ascending")!=null){
            ascending = request.getParameter("ascending");
        }

        JRArrayList tempJRReportList = new JRArrayList();
        // The design always loads SearchSIDs.xml; the exported file is named SearchResult further
        // down.
        reportFileName = "SearchSIDs";

        Long loginId = null;
        HttpSession session = request.getSession();
        Locale locale = I18NUtil.getDefaultLocale(request);
        try{
            boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
            String basepath = request.getSession().getServletContext().getRealPath("/");
            String reportFilePath = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName+".xml";
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            // product.home takes priority; server.home is the fallback root for the temporary
            // folder.
            String productHome=System.getProperty("product.home");
            if(productHome == null){
                productHome=System.getProperty("server.home");
            }
            // All temporary print files of one export share the prefix ExportReport_n_, with n
            // random from 0 to 999.
            String tmpJRReportFilePrefix=productHome+File.separator+"temp"+File.separator+"jaspertemp"+File.separator+"ExportReport_"+new Random().nextInt(1000)+"_";

            //Create the temp/jaspertemp folder
            File file = new File(productHome+File.separator+"temp"+File.separator+"jaspertemp");
            // mkdirs creates any missing parent folders and only returns false when the folder
            // already exists or can't be made.
            file.mkdirs();

            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JasperDesign jasperDesign = JRXmlLoader.load(reportFilePath);

            jasperDesign.setName(EscapeUtil.escSplCharsAsHTML(reportFileName));

            JRFieldDesignUtil.alignBands(reportType,jasperDesign,inputParams);
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);

            JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader();
            // A copy of the untouched column header is kept, because CSV and single-sheet XLS
            // output swap it back in place of the header filled by fillBand.
            JRDesignBand defaultHeaderBand = (JRDesignBand)headerBand.clone();
            JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
            int pageColumnWidth = jasperDesign.getColumnWidth();

            //Preparing the attribute list for calculating the width and performing design operations.
            ArrayList attributelist = new ArrayList();

            // Four report columns; their ATTRIB_ID values must match columnAttribIdMapping below,
            // since getRows keys each fetched value by that id.
            Properties attributeProp1 = new Properties();
            attributeProp1.put("ATTRIB_ID", 9001);
            attributeProp1.put("ATTRIB_LDAP_NAME","cn");
            attributeProp1.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.name"));
            attributeProp1.put("TABLE_NAME","EMPTY");
            attributeProp1.put("ATTRIB_COLUMN_NAME","COMMON_NAME");
            attributelist.add(attributeProp1);

            Properties attributeProp2 = new Properties();
            attributeProp2.put("ATTRIB_ID", 9002);
            attributeProp2.put("ATTRIB_LDAP_NAME", "objectClass");
            attributeProp2.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.obj_class"));
            attributeProp2.put("TABLE_NAME","EMPTY");
            attributeProp2.put("ATTRIB_COLUMN_NAME","OBJECT_CLASS");
            attributelist.add(attributeProp2);

            Properties attributeProp3 = new Properties();
            attributeProp3.put("ATTRIB_ID", 9003);
            attributeProp3.put("ATTRIB_LDAP_NAME","fqdn");
            attributeProp3.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.dist_name"));
            attributeProp3.put("TABLE_NAME","EMPTY");
            attributeProp3.put("ATTRIB_COLUMN_NAME","FQDN");
            attributelist.add(attributeProp3);

            Properties attributeProp4 = new Properties();
            attributeProp4.put("ATTRIB_ID", 9004);
            attributeProp4.put("ATTRIB_LDAP_NAME","domainName");
            attributeProp4.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
            attributeProp4.put("TABLE_NAME","EMPTY");
            attributeProp4.put("ATTRIB_COLUMN_NAME","DOMAIN_NAME");
            attributelist.add(attributeProp4);

            HashMap columnAttribIdMapping = new HashMap();
            columnAttribIdMapping.put("COMMON_NAME", 9001);
            columnAttribIdMapping.put("OBJECT_CLASS", 9002);
            columnAttribIdMapping.put("FQDN", 9003);
            columnAttribIdMapping.put("DOMAIN_NAME", 9004);

            Hashtable columnWidths = new Hashtable();
            Hashtable exportParams=JRFieldDesignUtil.exportSettings();

            int startIndex = 1;

            // EXPORT_PER_ROW_COUNT sets the chunk size; when missing, 0 or -1, chunks are 20000
            // rows for XLS types and 5000 otherwise. Example: setting absent and type xlsx gives
            // 20000. A value of -1 also makes XLS output single-sheet below.
            int exportPerRowCount = exportParams.get("EXPORT_PER_ROW_COUNT")!=null? Integer.parseInt((String)exportParams.get("EXPORT_PER_ROW_COUNT")):0;

            int noOfObjToFetch = ((exportPerRowCount!=0) && (exportPerRowCount!=-1)) ?exportPerRowCount :( reportType.toLowerCase().indexOf("xls")!=-1? 20000:5000 );

            // The first chunk starts at index 1 and drives the initial column widths.
            list=getRows(columnName, (new Boolean(ascending)).booleanValue(), startIndex, noOfObjToFetch, columnAttribIdMapping);
            columnWidths = JRDesignUtil.calculateWidth(attributelist,list,new Hashtable(),reportType,request,columnWidths,pageColumnWidth,true,showSerialNo,rb);

            // Removing maxColumnWidth leaves only per-column widths. Page column width becomes
            // that total plus 2 units per column including serial number, page width 60 more.
            // Example: total 500 with 4 columns gives 500 + 5*2 = 510 and a page width of 570.
            Integer widthValue = (Integer)(columnWidths.remove("maxColumnWidth")); //We need to get the sum of all columns excluding the serial no col.
            if(widthValue != null){
                pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1)*2); //The plus 1 is the Serial No. column. incrademted by 2 units for each column (ie, for padding)
                jasperDesign.setColumnWidth(pageColumnWidth);
                jasperDesign.setPageWidth(pageColumnWidth + 60);
            }

            JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributelist,reportType,null,0,rb,loginId,JRFieldDesignUtil.getShowSerialNo(),locale);

            // jasperReport keeps the filled header; jasperReportBasedOnType is compiled after the
            // CSV or single-sheet changes, and both go to each chunk write.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

            boolean isCSVExport = reportType.toLowerCase().indexOf("csv")!=-1;
            JasperReport jasperReportBasedOnType = null;

            boolean isSingleSheet = false;
            if((reportType.toLowerCase().indexOf("xls")!=-1) && (exportPerRowCount==-1)){
                isSingleSheet = true;
            }

            // CSV reverts to the plain header; other types get a zero-height title band, and
            // single-sheet XLS also reverts the header.
            if(isCSVExport) {
                jasperDesign.setColumnHeader(defaultHeaderBand);
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            } else{
                JRDesignBand titleBand = new JRDesignBand();
                titleBand.setHeight(0);
                jasperDesign.setTitle(titleBand);
                if(isSingleSheet){
                    jasperDesign.setColumnHeader(defaultHeaderBand);
                }
                jasperReportBasedOnType = JasperCompileManager.compileReport(jasperDesign);
            }

            ReportJRDataSource dataSource = new ReportJRDataSource(list,new Hashtable(),true,ReportExportUtil.STARTING_SERIAL_NUMBER,reportType);
            int AddToPgNumber = 0;
            // Writes the current chunk, advances startIndex by the chunk size and fetches the
            // next; the loop ends when a fetch returns no rows. The page number returned by each
            // write is fed into the next so numbering continues across chunks.
            while(!list.isEmpty()){
               AddToPgNumber =  ReportExportUtil.writeDataToJasperPrintFile(tempJRReportList,tmpJRReportFilePrefix,inputParams,list,new Hashtable(),AddToPgNumber,jasperReportBasedOnType,jasperReport,dataSource,defaultHeaderBand,reportType,locale,isSingleSheet,JRFieldDesignUtil.getShowSerialNo(),startIndex,noOfObjToFetch,loginId);
               startIndex+=noOfObjToFetch;
               list=getRows(columnName, (new Boolean(ascending)).booleanValue(), startIndex, noOfObjToFetch, columnAttribIdMapping);

               if(!list.isEmpty()){
                    // Later chunks get a data source starting at their startIndex so serial
                    // numbers keep counting, and column widths are rechecked against the new rows.
                    dataSource = new ReportJRDataSource(list,new Hashtable(),true,startIndex,reportType);
                    //reset column widths if we have to check for width for every record.
                    columnWidths = JRDesignUtil.calculateWidth(attributelist,list,new Hashtable(),reportType,request,columnWidths,pageColumnWidth,false,rb);
               }
            }
        }catch(Exception e){
            // Any failure while loading, compiling or filling deletes the temporary files and
            // returns without writing a response here.
            e.printStackTrace();
            tempJRReportList.deleteJRFiles();
            return;
        }
        reportFileName = "SearchResult";
        try{
            // Writes the collected print files to the response under the SearchResult name.
            ReportExportUtil.exportReport(reportType,request,response,tempJRReportList,reportFileName,loginId,locale);
            // The audit entry is written only when export auditing is enabled and the export call
            // returned without throwing; it records the current stored row count.
            if(PrivacyHandler.getInstance().isExportAuditEnabled()){
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId,HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(),"jspf.create_admp_role.search","usermanagement.search_sids_mainpage.search_users_groups_computers",1801,"-", Boolean.FALSE, (reportFileName+"."+reportType), reportType.toLowerCase(), "-",getSearchResultCount());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            tempJRReportList.deleteJRFiles();
        }
    }
    
    /**
     * Search Active Directory Objects
     */



    public void search(HttpServletRequest request){
        // JSON-based search: reads the params request parameter, checks the attribute name,
        // persists the search, builds one filter per selected object type and starts Action. Like
        // the form version it does nothing while a search runs, and any failure before the thread
        // starts resets the flags and the status updater.
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance() .getBundle(locale);


        try{

            if(isCompleted){

                isCompleted=false;
                continueAction=true;

                // Marked not completed before any parsing; the catch below marks it completed
                // again if the start fails.
                if(statusUpdater != null){
                    statusUpdater.setIsCompleted(false);
                }

                JSONObject params = new JSONObject(request.getParameter("params"));
                // The typed text is escaped once here and reused in every attribute clause below.
                String searchString = EscapeUtil.escapeLdapSearchStr(params.getString("searchString"));
                JSONArray objects = params.getJSONArray("objects");
                String attributeSelected = params.getString("attribute");
                // __all__ selects every profile attribute; any other name must be non-empty and
                // consist only of letters, digits, dots, semicolons and hyphens, otherwise the
                // exception ends the start through the catch.
                if(!attributeSelected.equals("__all__") && !attributeSelected.matches("[A-Za-z0-9.;-]+")){
                    throw new IllegalArgumentException("Invalid attribute name");
                }
                String searchType = params.getString("matchCriteria");

                JSONArray selectedDomains = params.getJSONArray("selectedDomains");
                JSONObject domainVsOUList = params.getJSONObject("domainVsOUList");

                // The actionId attribute is set before ListenerUtil.fillDomainDetails runs; its
                // containerDetails result supplies the container list, DN-to-domain map and
                // per-container exclude flags read below.
                request.setAttribute("actionId", 1801L);
                ListenerUtil.fillDomainDetails(null, request);
                HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
                ArrayList containerList = (ArrayList) containerDetails.get("containerList");
                Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
                Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");

                // For __all__ the stored parameter name is the localized all label instead of the
                // marker.
                addSearchParams((attributeSelected.equals("__all__") ? rb.getString("admp.search.search_attribute.all"): attributeSelected), searchType, searchString, selectedDomains, domainVsOUList, objects);

                // Display columns are loaded before the thread starts, so live updates from addRow
                // have them from the first hit.
                initDisplayColumns();
                
                // Get the attributes to search for the selected Objects. 
                Hashtable objVsAttributes = attributeSelected.equals("__all__") ? null : new Hashtable();
                // With one attribute, each object id maps to a one-item list holding it; with
                // __all__ the map comes from the search profile instead.
                int[] objectIds = new int[objects.length()];
                for(int i = 0; i < objects.length(); i++){
                    objectIds[i] = objects.getInt(i);
                    if (!attributeSelected.equals("__all__")){
                        ArrayList attributeList = new ArrayList();
                        attributeList.add(attributeSelected);
                        objVsAttributes.put(objectIds[i], attributeList);
                    }
                }

                if(objVsAttributes == null){
                    objVsAttributes = SearchProfileHandler.getSearchAttributes(SearchProfileConstants.AD_SEARCH_PROFILE_ID.intValue(), objectIds);
                }

                String searchStringVal = "";
                Hashtable objVsSearchString = new Hashtable();
                // For each object id, one clause per attribute with the same match rules as the
                // form search, ORed when there is more than one. Example: cn and mail with text ab
                // under contains give (|(cn=*ab*)(mail=*ab*)); cn alone gives (cn=*ab*).
                for(int j = 0; j < objects.length(); j++){
                    int objectId = objects.getInt(j);
                    searchStringVal = "";
                    ArrayList attributes = ((ArrayList)objVsAttributes.get(objectId));
                    for(int i = 0; i < attributes.size(); i++){

                        attributeSelected = (String)attributes.get(i);

                        if(searchType.equalsIgnoreCase("startsWith")){
                            if(searchString.contains("*")){
                                searchStringVal = searchStringVal + "(" + attributeSelected + "="+searchString+")";
                            }
                            else{
                                searchStringVal = searchStringVal + "(" + attributeSelected + "="+searchString+"*)";
                            }
                        }
                        else if(searchType.equalsIgnoreCase("endsWith")){
                            if(searchString.contains("*")){
                                searchStringVal = searchStringVal + "(" + attributeSelected +"="+searchString+")";
                            }
                            else{
                                searchStringVal = searchStringVal + "(" + attributeSelected +"=*"+searchString+")";
                            }
                        }
                        else if(searchType.equalsIgnoreCase("equals")){
                            searchStringVal = searchStringVal + "("+ attributeSelected +"="+searchString+")";
                        }
                        else if(searchType.equalsIgnoreCase("notEquals")){
                            if(searchString != null && !searchString.equals("")){
                                searchStringVal = searchStringVal + "(!("+ attributeSelected +"="+searchString+"))";
                            }else{
                                searchStringVal = searchStringVal + "(!("+ attributeSelected +"= * ))";
                            }
                        }else{
                            if(searchString.equals("") || searchString.equals("*")){
                                searchStringVal = searchStringVal + "("+ attributeSelected + "=*)";
                            }
                            else{
                                searchStringVal = searchStringVal + "("+ attributeSelected +"=*"+searchString+"*)";
                            }
                        }
                    }

                    if(attributes.size() > 1){
                        searchStringVal = "(|"+ searchStringVal + ")";
                    }
                    objVsSearchString.put(objectId, searchStringVal);
                }

                // Outer OR with one clause per object: ids 1, 2 and 3 take the user, group and
                // computer class criteria, with "(cn=" removed, as prefix, then that object's
                // attribute filter and a closing parenthesis.
                StringBuffer str = new StringBuffer();
                str.append("(|");

                request.getParameterValues("categories");

                String categoryList = "";

                for(int i=0;objects != null && i<objects.length();i++){
                    int objectId = objects.getInt(i);
                    if(objectId == 1){
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
                        str.append(objectClass.getLdapCriteia().replace("(cn=",""));
                        categoryList = categoryList + rb.getString("admp.mgmt.security_mgmt.search_ad_objs.objectclass.users") + ", ";
                    }
                    else if(objectId == 2){
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
                        str.append(objectClass.getLdapCriteia().replace("(cn=",""));
                        categoryList = categoryList + rb.getString("admp.mgmt.security_mgmt.search_ad_objs.objectclass.groups") + ", ";
                    }
                    else if(objectId == 3){
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("computer");
                        str.append(objectClass.getLdapCriteia().replace("(cn=",""));
                        categoryList = categoryList + rb.getString("admp.mgmt.security_mgmt.search_ad_objs.objectclass.computers") + ", ";
                    }
                    str.append((String)objVsSearchString.get(objectId));
                    str.append(")");
                }
                str.append(")");

                // The exclude flags here come from fillDomainDetails rather than
                // constructExcludeContainerHash.
                Action action = new Action(loginId, containerList, str.toString(), this, dnDomainNameMap, excludeContainerHash);
                action.start();
            }

        }
        catch(Exception e){
            e.printStackTrace();
            isCompleted=true;
            continueAction=false;
            if(statusUpdater != null){
                statusUpdater.setIsCompleted(true);
            }
        }
    }

    public void setStatusController(StatusUpdater statusUpdater) {
        this.statusUpdater = statusUpdater;
    }

    /**
     * Forwards values, class and GUID to the status updater when one is set.
     */
    public void updateUI(Properties uiValues, String objectClass, String guid,String str){
        if(statusUpdater != null){
            statusUpdater.updateStatus(uiValues, objectClass, guid);
        }
    }

    /**
     * Reloads the display columns from the search profile on each call; the result drives both
     * live updates and the JSON getRows column list.
     */
    private void initDisplayColumns(){
        displayColumns = SearchProfileHandler.getSearchProfileDisplayColumns(SearchProfileConstants.AD_SEARCH_PROFILE_ID, 1);

    }

    /**
     * Null until a JSON search or the JSON getRows has loaded the columns.
     */
    public JSONArray getDisplayColumns(){
        return displayColumns;
    }

    /**
     * Builds the live update for one hit: each display column's LDAP attribute is read from the
     * hit, reduced to its last value when multi-valued, and stored under the column's ATTRIB_ID,
     * with a dash for missing values. Nothing is sent before initDisplayColumns has run or when no
     * status updater is set.
     */
    private void updateUI(Properties prop){
        if(displayColumns == null || statusUpdater == null)    return;
        Object guidObj = prop.get("objectGUID");
        // The GUID takes the first element of a list, while column values take the last; addRow
        // has already dropped hits without a GUID.
        String guid = (guidObj instanceof ArrayList)? (String)((ArrayList)guidObj).get(0):(String)guidObj;

        Properties uiProp = new Properties();

        for(int i = 0; i < displayColumns.length(); i++){
            // A failing column entry is skipped alone; the remaining columns still go into the
            // update.
            try{
                JSONObject column = displayColumns.getJSONObject(i);
                String attribName = column.getString("ATTRIB_LDAP_NAME");
                Integer attribId = column.getInt("ATTRIB_ID");

                Object obj = prop.get(attribName);
                String s = null;

                if(obj != null){
                    if(obj instanceof ArrayList){
                        ArrayList values = (ArrayList)obj;
                        if( values.size() != 0){
                            s = (String)values.get(values.size()-1);
                        }
                    }
                    else{
                        s = (String)obj;
                    }
                }
                uiProp.put(attribId, (s != null)? s:"-");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        statusUpdater.updateStatus(uiProp,null,guid);
    }

    public StatusUpdater getStatusController(){
        return statusUpdater;
    }

    /**
     * Get Search Result Count.
     *
     * @return Integer Search Record Count.
     */
    public Integer getResultCount() {
        // Same count as getSearchResultCount() but with no catch here, so runtime failures while
        // building or running the query reach the caller.
        Table baseTable = Table.getTable("ADSMSearchSIDsResult");
        SelectQuery query = new SelectQueryImpl(baseTable);
        Criteria generationCriteria = new Criteria(Column.getColumn("ADSMSearchSIDsResult", "SEARCH_SID_ID"), searchSidId, 0);
        query.setCriteria(generationCriteria);
        query.addSelectColumn(Column.getColumn(null, "*").count());
        return DBUtil.getCount(query);
    }
    /**
     * Get Search Result Information.
     *
     * @return JSONArray Specified range of searchresult.
     */

    public JSONArray getRows(JSONObject params){
        // Returns one page of the current search as JSON: reads start index, range, sort column
        // and order from params, selects the profile's display columns plus OBJECT_GUID, and keys
        // each value by its ATTRIB_ID. Each record also carries ONCLICK_PARAMS with the GUID,
        // class and domain for opening the object.
        Connection connection = null;
        JSONArray resultList = null;
        DataSet dataSet = null;
        try {
            JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
            int startIndex = pageNavigateData.getInt("startIndex");
            int numOfObjects = pageNavigateData.getInt("range");
            String sortAttribColumn = params.getString("sortAttribColumn");
            Boolean sortingOrder = params.getBoolean("sortingOrder");

            ArrayList selectColumnList = new ArrayList();
            Table baseTable = Table.getTable("ADSMSearchSIDsResult");
            SelectQuery query = new SelectQueryImpl(baseTable);

            initDisplayColumns();


            for (int i = 0; i < displayColumns.length(); i++){
                String column = displayColumns.getJSONObject(i).getString("ATTRIB_COLUMN_NAME");
                selectColumnList.add(Column.getColumn("ADSMSearchSIDsResult", column));

                // An empty sortAttribColumn takes the first display column, and params is updated
                // so the caller sees the column actually used.
                if(sortAttribColumn.equals("")){
                    sortAttribColumn = column;
                    params.put("sortAttribColumn",sortAttribColumn);
                }
            }

            // OBJECT_GUID is appended after the display columns, so it sits one past the last
            // display position and is not copied into the attribute values.
            selectColumnList.add(Column.getColumn("ADSMSearchSIDsResult", "OBJECT_GUID"));

            query.addSelectColumns(selectColumnList);

            Criteria generationCriteria = new Criteria(Column.getColumn("ADSMSearchSIDsResult", "SEARCH_SID_ID"), searchSidId, 0);
            query.setCriteria(generationCriteria);

            if (startIndex != -1)
            {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            Column column = Column.getColumn("ADSMSearchSIDsResult",sortAttribColumn);
            SortColumn sortcolumn = new SortColumn(column, sortingOrder.booleanValue());
            query.addSortColumn(sortcolumn);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            dataSet = relationalAPI.executeQuery(query, connection);
            resultList = new JSONArray();
            while (dataSet.next())
            {
                JSONObject resultTable = new JSONObject();
                for (int i = 0; i < displayColumns.length(); i++)
                {
                    displayColumns.getJSONObject(i).getString("ATTRIB_COLUMN_NAME");
                    Integer attribId = displayColumns.getJSONObject(i).getInt("ATTRIB_ID");

                    // Values are read by position 1 to n in display column order; nulls are left
                    // out of the JSON object.
                    if(dataSet.getValue(i+1)!=null){
                        resultTable.put(attribId.toString(),dataSet.getValue(i + 1));

                    }
                }
                JSONObject onClickParams = new JSONObject();
                onClickParams.put("ACTION", "openProperties");
                // The click parameters are read by column name rather than by position.
                onClickParams.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                onClickParams.put("OBJECT_CLASS", dataSet.getValue("OBJECT_CLASS"));
                onClickParams.put("DOMAIN_NAME", dataSet.getValue("DOMAIN_NAME"));

                resultTable.put("ONCLICK_PARAMS", onClickParams);

               resultList.put(resultTable);
            }
            dataSet.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing failures are ignored; after a query error the method returns null or a
            // partly filled array.
            try {
                if(connection!=null){
                    connection.close();
                }
                if(dataSet!=null){
                    dataSet.close();
                }
            } catch (SQLException e) {
            }

        }
        return  resultList;
    }

    /**
     * Add Search Criteria to the database.
     */

    public void addSearchParams(String parameterName, String searchType, String searchString,JSONArray selectedDomains,JSONObject domainVsOUList, JSONArray objects){
        // Extended variant that also records the chosen domains, OUs and object types as
        // comma-separated display strings; failures are printed and searchSidId keeps its previous
        // value.
        try{
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

            Row r = new Row("ADSMSearchSIDs");
            r.set("PARAMETER_NAME",parameterName);
            r.set("SEARCH_TYPE",searchType);
            r.set("SEARCH_STRING",searchString);
            r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", new Integer(0));

            // Joins the selected domains with ", ", e.g. [a.com, b.com] gives "a.com, b.com".
            String domains="";
            for(int i=0;i<selectedDomains.length();i++){
                if(!domains.equals("")){
                    domains= domains +", ";

                }
                domains=domains+selectedDomains.getString(i);
            }

            String ousSelected="";
            // Each domain DN key is turned into a domain name and used only when that name is
            // among the selected domains, ignoring case. A matching domain with OUs adds their
            // ouName values; one with an empty list adds its name followed by the localized all
            // label in parentheses.
            Iterator it=domainVsOUList.keys();
            while(it.hasNext()){
                String domainDN = (String)it.next();
                String domainName = DomainUtil.getDomainNamefromDN(domainDN);


                JSONArray ouList = domainVsOUList.getJSONArray(domainDN);

                Boolean appendValue=false;
                for(int j=0;j<selectedDomains.length();j++){
                    if(domainName.equalsIgnoreCase(selectedDomains.getString(j))){
                        appendValue=true;
                        break;
                    }
                }

                if(appendValue){
                    if(ouList.length()>0){
                        for(int i=0;i<ouList.length();i++){
                            JSONObject ouVals = ouList.getJSONObject(i);

                            if(!ousSelected.equals("")){
                                ousSelected=ousSelected+", ";
                            }
                            ousSelected=ousSelected+ouVals.getString("ouName");

                        }
                    }else{
                        if(!ousSelected.equals("")){
                            ousSelected=ousSelected+", ";
                        }
                        ousSelected=ousSelected+domainName+"("+rb.getString("admp.search.search_attribute.all")+")";
                    }
                }
            }

            // When no domain matched, the localized all label is stored instead of an empty
            // string.
            if(ousSelected.equals("")){
                ousSelected = rb.getString("admp.search.search_attribute.all");
            }

            String selectedObjects = "";
            // Object ids 1, 2 and 3 become the localized users, groups and computers labels; any
            // other id adds only the separator.
            for(int i=0;i<objects.length();i++){
                int objectId = objects.getInt(i);
                if(!selectedObjects.equals("")){
                    selectedObjects = selectedObjects + ", ";
                }

                if(objectId == 1){
                    selectedObjects = selectedObjects + rb.getString("admp.common.text.users");
                }
                else if(objectId == 2){
                    selectedObjects = selectedObjects + rb.getString("admp.common.text.groups");
                }
                else if(objectId == 3){
                    selectedObjects = selectedObjects + rb.getString("admp.common.text.computers");
                }

            }

            r.set("SELECTED_DOMAINS",domains);
            r.set("SELECTED_OUS",ousSelected);
            r.set("SELECTED_OBJECTS",selectedObjects);
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            searchSidId = (Long)r.get("SEARCH_SID_ID");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues a result row for an OU: name taken from the DN, FQDN the DN itself, SID a dash, class
     * organizationalUnit, tagged with the current domain and search id. Unlike addRow it neither
     * flushes at 50 rows nor sends a live update; the row is written by the next updateDB, at the
     * latest in completedAction.
     */
    public void fillRows(String ouDn, String ObjectGuid){
        try{
            //queue the OU row for the result table
            Row r = new Row("ADSMSearchSIDsResult");

            String[] params = new String[] {"COMMON_NAME",
                                            "OBJECT_CLASS",
                                            "FQDN",
                                            "SID_STRING",
                                            "OBJECT_GUID"
                                            };

            // searchSidId and currentDomainName are read at call time, so this must run after
            // addSearchParams and within the container being searched.
            r.set("SEARCH_SID_ID",searchSidId);
            r.set("COMMON_NAME", StrUtil.getNameFromDN(ouDn));
            r.set("FQDN", ouDn);
            r.set("SID_STRING", "-");
            r.set("OBJECT_CLASS","organizationalUnit");
            r.set("DOMAIN_NAME", currentDomainName);
            r.set("OBJECT_GUID", ObjectGuid);

            if(!list.contains(r))
                list.add(r);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a filter limiting results to delegated OUs: keys are OU DNs, a TRUE value adds an
     * FQDN clause with comparator code 0 and FALSE one with code 11, each group ORed. The result
     * keeps rows whose OBJECT_CLASS compares to ORGANIZATIONALUNIT with code 1, or rows matching
     * that class with code 0 that also match any OU clause. A null or empty map returns null.
     */
    public Criteria getOUCriteria(HashMap delegatedOUMap){
        Criteria ouCriteria = null;
        try{
            if(delegatedOUMap!=null){
                Criteria excludeChildOuCri = null;
                Criteria includeChildOuCri = null;
                for(Object key:delegatedOUMap.keySet()){
                    // Each value is unboxed, so a null value throws and the catch leaves the
                    // result null.
                    if((Boolean)delegatedOUMap.get(key.toString())){
                        if(excludeChildOuCri==null){
                            excludeChildOuCri = new Criteria(Column.getColumn("ADSMSearchSIDsResult","FQDN"), key.toString(), 0);
                        }else{
                            excludeChildOuCri= excludeChildOuCri.or(new Criteria(Column.getColumn("ADSMSearchSIDsResult","FQDN"),key.toString(),0));
                        }
                    }else{
                        if(includeChildOuCri==null){
                            includeChildOuCri = new Criteria(Column.getColumn("ADSMSearchSIDsResult","FQDN"),key.toString(),11);
                        }else{
                            includeChildOuCri = includeChildOuCri.or(new Criteria(Column.getColumn("ADSMSearchSIDsResult","FQDN"),key.toString(),11));
                        }
                    }
                }

                if(excludeChildOuCri!=null || includeChildOuCri!=null){

                    ouCriteria=new Criteria(Column.getColumn("ADSMSearchSIDsResult","OBJECT_CLASS"),"ORGANIZATIONALUNIT",1);
                    Criteria excludeCriteria = new Criteria(Column.getColumn("ADSMSearchSIDsResult","OBJECT_CLASS"),"ORGANIZATIONALUNIT",0);
                    Criteria ouCri=null;
                    if(excludeChildOuCri!=null){
                        ouCri=excludeChildOuCri;
                    }
                    if(includeChildOuCri!=null){
                        if(ouCri!=null){
                            ouCri=ouCri.or(includeChildOuCri);
                        }else{
                            ouCri=includeChildOuCri;
                        }
                    }

                    excludeCriteria=excludeCriteria.and(ouCri);
                    ouCriteria = ouCriteria.or(excludeCriteria);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return ouCriteria;
    }



}
