/*
 * Runs NTFS folder and share permission reports. start() resets the per-run state, creates the
 * Elasticsearch index for the generation, records the generation details, and launches the Action
 * scan thread and an UpdateAction. Action walks each input path and its shares, once per trustee
 * when trustees are given, and hands this object to the native scan as its NativeListener; addRow
 * and isDuplicateResultRow take the rows that come back. addRow resolves the trustee SID through
 * SIDCacheManager, parks unresolved rows for addPermissions, enforces the license limit and
 * duplicate checks, indexes one document per ACE and pushes UI rows. folderPathHash, locationId,
 * uniqueDocId and the counters are shared by these calls, so start() must run before any row
 * arrives; the other methods build filter criteria, select queries, export data and input counts
 * for a finished report.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.SIDCacheManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report listener for NTFS folder and share permission reports. It walks each input path, collects
 * ACE rows from native callbacks, indexes them into an Elasticsearch index per generation and
 * writes folder and share ACL rows keyed by location.
 */
public class NTFSReportsListener extends AbstractNTFSReportsListener {

    /**
     * Holds the locations whose folder and share ACLs the per-row addRow has already fetched. It
     * is a set, so adding a location twice keeps one entry. It lives across all paths and trustees
     * of a run until updatetables clears it, so a location seen again after that is fetched a
     * second time.
     */
    HashSet<String> locationList = new HashSet<String>();
    String session1;
    /**
     * Written only by the group-view exportReport, from whether PasswordUtil returns a non-empty
     * export password for the login.
     */
    private static boolean isPasswordPresent = false;
    /**
     * Access-mask bits that can be picked as advanced permissions. Action.run ORs each selected
     * bit into a base of 1048576, so the order here only sets the order of
     * selectedPermissionsMask.
     */
    Integer advancedPermissionValues[] = {0x0020,0x0001,0x0080,0x0008,0x0002,0x0004,0x0100,0x0010,0x0040,0x10000,0x20000,0x40000,0x80000};
    /**
     * Refilled on every path in Action.run from the advanced permissions in the request, then
     * passed to FileServerMgmtUtil.updatePermissionVals to build the description text.
     */
    ArrayList<Long>selectedPermissionsMask = new ArrayList<Long>();
    /**
     * Set in start() to the joined, length-limited description of all input paths from
     * getPathDescription. Action.run formats it into the trustee-run description text, so that
     * text names every input path, not the one being scanned.
     */
    String directoryPath;
    /**
     * Keeps the UpdateAction started in start() right after the Action thread. The two run at the
     * same time.
     */
    UpdateAction updateAction;
    /**
     * Upper bound, in characters, that getPathDescription uses before it shortens the path list.
     * It is static, so changing it affects every instance.
     */
    protected static int descLength = 300;
    /**
     * Passed as the first filter argument to the inherited getRefineResultFilterProps when the
     * include/exclude filter JSON is parsed.
     */
    private String EVERYONE_WITH_FULCONTROL_FILTER = "20";

    /**
     * True in the plain path-only run and false when trustees are given. When true, addRow keeps
     * duplicate ACLs, and the per-row addRow skips fetching folder and share ACLs.
     */
    boolean isNonInheritableFolders = false;

    /**
     * Returns a new Long of -1 on every call; no category lookup takes place.
     */
    @Override
    public Long getCategoryId () {
        Long categoryId = new Long(-1);
        return categoryId;
    }
    /**
     * Always true, whatever the report or its inputs.
     */
    @Override
    public boolean isResultViewOutputFilterAvailable () {
        return true;
    }
    /**
     * Returns true on the first view column named NTFS_PERMISSION and false when the view list is
     * empty or has no such column. The result depends on the current loginId field as well as the
     * fixed view id.
     */
    @Override
    public boolean isPermissionColumnIncluded() {
        // 803 is passed as is; the loop only looks for a view column whose column name is
        // NTFS_PERMISSION, compared case-insensitively.
        ArrayList viewList= ReportAttributeHandler.getInstance().getViewColumn(803,null, loginId,(ArrayList) null);
        for (int i=0;i<viewList.size();i++) {
            Properties curProp=(Properties) viewList.get(i);
            // A view entry with no ATTRIB_COLUMN_NAME throws a NullPointerException here instead
            // of being skipped.
            if (curProp.getProperty("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NTFS_PERMISSION")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the resource key itself, not localized text.
     */
    @Override
    public String getOutputFilterLabelText() {
        return "admp.reports.folder_report.text.showing_folder_of";
    }
    /**
     * Accepts any attribute list without change. start() calls it before any other setup step, so
     * nothing is removed or checked here.
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList) {
        return ;
    }
    @Override
    protected void doAction(String domainName,Long loginId,String dn,ArrayList attributeList,NativeListener listener) throws Exception {
        ;
    }
    protected void doAction(String domainName,String directoryPath,String userDn,Long loginId,ArrayList attributeList,NativeListener listener) throws Exception {
        ;
    }
    /**
     * Entry used when trustees are given. A directory path whose folder type is SHARE is flagged
     * so the native scan treats it as a share root.
     */
    protected void doAction(String domainName,String directoryPath,String userDn,ArrayList trusteeMemberOfList,Long loginId,ArrayList attributeList,String permValue,int folderLevel,Properties excludeFilters,NativeListener listener) throws Exception {
        // Only SHARE, compared case-insensitively, marks the path as a share root. Any other
        // folder type leaves the flag false.
        boolean isShareFolderPath = false;
        if(FileServerMgmtUtil.getFolderType(directoryPath).equalsIgnoreCase("SHARE")) {
            isShareFolderPath=true;
        }
        // When the scan comes from Action.run, listener is the object that start() passed in,
        // which is this listener. The scan's rows therefore land in this instance's
        // folderPathHash, queue and index. permValue is the finalPermission string built in
        // Action.run, and folderLevel is -1 when no depth was given.
        ADHandler.getFilesOverAnyControl(domainName,directoryPath,userDn,trusteeMemberOfList,loginId,attributeList,permValue,folderLevel, isShareFolderPath, excludeFilters, listener);
    }

    /**
     * Narrows the result table to the INPUT_ID values from the request, or else to the ones stored
     * on the form. It also gathers the error messages of the chosen inputs into errorMessage
     * without repeating one already there.
     */
    public Criteria getReportResultFilterCriteria(HttpServletRequest request,DynaValidatorForm bean,Criteria crit) {
        try {
            // Every filter in this class matches on the INPUT_ID column of the result table, so a
            // criterion built here combines with the others by AND.
            String columnName = "INPUT_ID";
            ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
            String inputFiltervalues[] = request.getParameterValues("inputs");
            // Request parameters win over the form: the form list is replaced so later calls reuse
            // the same selection.
            if (inputFiltervalues != null) {
                inputObjects = new ArrayList();
                // A null incoming criterion is replaced by the IN criterion. Otherwise the IN
                // criterion is ANDed on, so earlier conditions still apply.
                if (crit == null) {
                    crit = new Criteria(new Column(resultTableName,columnName),inputFiltervalues,QueryConstants.IN);
                }
                else {
                    crit = crit.and(new Criteria(new Column(resultTableName,columnName),inputFiltervalues,QueryConstants.IN));
                }
                for (int i = 0; i < inputFiltervalues.length ; i++) {
                    inputObjects.add(inputFiltervalues[i]);
                    // errorList is looked up with the raw input value as key, and inputs with no
                    // entry add nothing to errorMessage.
                    Hashtable errorValues=(Hashtable)errorList.get(inputFiltervalues[i]);
                    if (errorValues!=null)
                    {
                        // The duplicate test is a substring check on the whole message so far. For
                        // example, with errorMessage "A,B" an input whose message is "B" adds
                        // nothing, and a message "A" after "AB" is also skipped because "AB"
                        // contains it.
                        if (errorMessage==null)
                            errorMessage=(String)errorValues.get("ERROR_MESSAGE");
                        else if (!(errorMessage.contains((String)errorValues.get("ERROR_MESSAGE"))))
                            errorMessage=errorMessage+","+(String)errorValues.get("ERROR_MESSAGE");
                    }
                }
                bean.set("inputObjects",inputObjects);
            }
            else if (!inputObjects.isEmpty()){
                String inputValues[] = new String[inputObjects.size()];
                for (int i = 0; i < inputObjects.size() ; i++) {
                    inputValues[i] =(String)inputObjects.get(i);
                }
                if (crit == null){
                    crit = new Criteria(new Column(resultTableName,columnName),inputValues,QueryConstants.IN);
                }
                else{
                    crit = crit.and(new Criteria(new Column(resultTableName,columnName),inputValues,QueryConstants.IN));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * With a non-empty saved selection that lacks inputId, the criterion becomes INPUT_ID equal to
     * the Long 0 instead of the requested id. For example, saved ["5","7"] and inputId "9" gives
     * INPUT_ID = 0, while saved ["5","7"] and inputId "5", or an empty saved list, gives INPUT_ID
     * = "5".
     */
    @Override
    public Criteria getReportResultFilterCriteria(HttpServletRequest request,DynaValidatorForm bean,Criteria crit,String inputId) {
        try {
            String columnName = "INPUT_ID";
            ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
            if (!inputObjects.contains(inputId) && inputObjects.size()!=0) {
                if (crit == null){
                    crit = new Criteria(Column.getColumn(resultTableName,columnName),Long.valueOf(0),QueryConstants.EQUAL);
                }
                else{
                    crit = crit.and(new Criteria(Column.getColumn(resultTableName,columnName),Long.valueOf(0),QueryConstants.EQUAL));
                }
            }
            else if (crit == null){
                crit = new Criteria(Column.getColumn(resultTableName,columnName),inputId,QueryConstants.EQUAL);
            }
            else{
                crit = crit.and(new Criteria(Column.getColumn(resultTableName,columnName),inputId,QueryConstants.EQUAL));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return crit;
    }


    /**
     * The share id is the table key, and the location names the row in the temp table and in the
     * native properties.
     */
    public NTFSReportsListener(){
        tableKey = "SHARE_ID";
        tempTableKey="LOCATION";
        attrKey="Location";
    }
    /**
     * Unlike the request-based init, this one does not set the generation id. It calls
     * setESIndexPattern only after every report field has been copied from the row.
     */
    @Override
    public void init(Row r) {
        baseTableName=(String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId=(Integer)r.get("REPORT_ID");
        onClickText=(String)r.get("ONCLICK_TEXT");
        // The bundle is loaded only once here. The request-based init below always reloads it for
        // the request locale.
        if (rb == null) {
            rb = ResourceBundleMgr.getInstance().getBundle();
        }
        title =(String)r.get("REPORT_NAME");
        setESIndexPattern();
    }
    /**
     * The bundle is always reloaded for the request locale. The generation id is taken from the
     * request before the index pattern is set.
     */
    @Override
    public void init(HttpServletRequest request,Row r) {
        HttpSession session=request.getSession();
        Locale locale =request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        baseTableName=(String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId=(Integer)r.get("REPORT_ID");
        onClickText=(String)r.get("ONCLICK_TEXT");
        title =(String)r.get("REPORT_NAME");
        setGenerationId(request);
        setESIndexPattern();
    }
    /**
     * Gives every new folder path the next location id and queues one base-table row for it. For
     * example, paths A, B, A in that order get ids 1, 2 and 1. The calls return false, false and
     * true, unless an UnSelectedPermissions exclude filter is present, in which case all three
     * return false.
     */
    @Override
    public boolean isDuplicateResultRow(Properties folderProp) {
        // This map is used only for a path seen for the first time. For a known path it is
        // dropped, and the stored map is read back further down.
        HashMap	pathAcls	=	new	HashMap();
        boolean isFolderAclsUpdated	= false;
        String folderPath = getGuid(folderProp);
        // folderPathHash is created in start(); calling this before start() throws a
        // NullPointerException.
        if (folderPathHash.get(folderPath)	!=	null)
            isFolderAclsUpdated	= true;
        else	{
            Long locationId = this.locationId;
            // The counter is incremented before it is stored, so the first folder gets id 1 and
            // not 0. The local copy is not used.
            this.locationId++;
            pathAcls.put("locationId", this.locationId);
            folderPathHash.put(folderPath, pathAcls);
        }
        // With an UnSelectedPermissions exclude filter, a seen path is never reported as a
        // duplicate, because duplicates are then caught per ACL by isDuplicateAcl.
        if(excludeFilters.containsKey("UnSelectedPermissions")){
            isFolderAclsUpdated	= false;
        }
        // Read back for both branches, so the queued row always carries the id stored for the path
        // and never a newly incremented one.
        pathAcls	=	(HashMap) (folderPathHash.get(folderPath));
        Hashtable resultRowProp	=	new	Hashtable();
        resultRowProp.put("SHARE_ID",(Long) pathAcls.get("locationId"));
        resultRowProp.put("PATH",	folderPath);
        // A row is queued on every call, even for a path already seen, and it carries the id first
        // given to that path.
        queue.add(generationId, folderPath, resultRowProp, baseTableName);
        return isFolderAclsUpdated;
    }
    
    /**
     * Server name that Action.run takes from each input path before scanning it. addRow hands it
     * to the SID cache, so SID lookups go to the server of the path being scanned at that moment.
     */
    protected String lookupServer;
    /**
     * this variable is to have the list of SIDs which are yet to be got their names resolved
     */
    protected ArrayList permissionsPropList = new ArrayList();
    /**
     * Reset to 0 in start() and incremented by indexRecord before each use, so it counts the
     * documents written in the current run.
     */
    private int uniqueDocId = 0;
    /**
     * Set by Action.run to the input id of the current trustee, or of the path in the path-only
     * run, before each scan starts. indexRecord copies it into every document, so rows must arrive
     * while that input is current.
     */
    protected Long inputId;
    
    /**
     * Maps folder path to a map that holds "locationId" and, per SID, the list of access masks
     * already reported. It is rebuilt in start() for each run.
     */
    private HashMap folderPathHash = null;
    /**
     * Reset to 0 in start(). isDuplicateResultRow increments it once for every new folder path.
     */
    protected Long locationId = 0L;
    /**
     * Filled from the stored include/exclude filter JSON at the start of Action.run. Only the
     * UnSelectedPermissions key is checked in this class, and it changes both duplicate checks.
     * Entries from an earlier run stay unless that run's filter replaces them.
     */
    protected Properties excludeFilters = new Properties();

    /**
     * Retries the parked rows through addRow. Removing at index i while i grows skips every other
     * element, so the skipped ones are left for a later call. A row that still misses the SID
     * cache is added to the list again.
     */
    @Override
    public synchronized void  addPermissions (){
        for (int i=0 ; i< permissionsPropList.size() ; i++) {
            // This method and addRow share this object's lock, and Action.run reads the list size
            // while holding the same object. For example, with [a, b, c] all resolvable: i=0
            // removes a, leaving [b, c]; i=1 removes c; the loop ends with b still parked.
            addRow((Properties)permissionsPropList.remove(i));
        }
    }

    /**
     * Merges the resolved SID details into the first permission entry only; the native result is
     * expected to hold a single permission per row.
     */
    private void setProps(Properties prop,Properties sidProp){
        ArrayList values=(ArrayList)prop.get("permission");
        Properties p=(Properties)values.get(0);
        p.putAll(sidProp);
    }
    /**
     * Assumes the shape permission[0].sid[0]. An empty list throws IndexOutOfBoundsException.
     */
    private String getSid(Properties prop){
        ArrayList values=(ArrayList)prop.get("permission");
        Properties p=(Properties)values.get(0);
        ArrayList sid=(ArrayList)p.get("sid");
        return (String)sid.get(0);
    }

    /**
     * Applies only with an UnSelectedPermissions filter. For each location and SID it keeps the
     * access masks already seen and reports a repeat mask as a duplicate.
     */
    private boolean isDuplicateAcl(Properties prop) {
        boolean isDuplicateAcl	=	false;
        if(excludeFilters.containsKey("UnSelectedPermissions")){
            String location	=	getGuid(prop);
            String sid		=	getSid(prop);
            // Only the first access mask value is used, and it is compared as a string. So for the
            // same location and SID, masks are matched only on exact text.
            ArrayList val	=	(ArrayList) prop.get("accessMaskVal");
            String	accessMask	=	(String) val.get(0);
            // Relies on isDuplicateResultRow having registered this location first; if it did not,
            // pathAcls is null and the call throws.
            HashMap	pathAcls	=	(HashMap) (folderPathHash.get(location));
            // The per-SID mask lists share the map that also holds the "locationId" entry for the
            // folder path. A SID stored under the literal key "locationId" would therefore clash
            // with that entry.
            if (pathAcls.get(sid)	!=	null)	{
                ArrayList	aclAccessMask	=	(ArrayList) (pathAcls.get(sid));
                if	(aclAccessMask.contains(accessMask))
                    isDuplicateAcl	=	true;
                else	{
                    // The list is changed in place, so putting it back stores the same object
                    // again. The mask is recorded the first time it is seen, and a second row with
                    // the same mask is then reported as a duplicate.
                    aclAccessMask.add(accessMask);
                    pathAcls.put(sid,	aclAccessMask);
                }
            }
            else	{
                ArrayList	aclAccessMask	=	new ArrayList();
                aclAccessMask.add(accessMask);
                pathAcls.put(sid,	aclAccessMask);
            }
        }
        return isDuplicateAcl;
    }

    
    @Override
    public synchronized void addRow(Properties	prop)	{
        reportLogger.log(Level.FINE,"RESULT FROM NATIVE : " + prop);
        // The SID is read outside any try, so a row without a permission entry or SID throws
        // straight to the caller before anything else is done.
        String sid = getSid(prop);
        try {
            // A failure here is only printed and the row goes on, so later steps may see it
            // without the access mask fields this call fills.
            fillAccessMaskProps(prop);
        }
        catch(Exception e)	{
            e.printStackTrace();
        }
        Properties props = new Properties();
        try	{
            // The lookup is keyed by domain, login, SID and the server of the current path. A null
            // result means not yet resolved, not an error.
            Properties sidProp = SIDCacheManager.getInstance().get(domainName, loginId, sid, lookupServer);
            // The copy is taken before setProps, so it holds the same nested Properties objects as
            // prop and any change inside those objects is seen by both.
            props.putAll(prop);
            // setProps changes prop, but props was copied just before, so the merged SID details
            // reach the copy only through shared nested Properties objects.
            if	(sidProp	!=	null)
                setProps(prop, sidProp);
            else	{
                // When the SID cannot be resolved yet, the row is parked and handled later through
                // addPermissions.
                permissionsPropList.add(props);
                return;
            }
        }
        catch(Exception e)	{
            // If the lookup itself throws, the row is neither parked nor merged, and props stays
            // empty because putAll never ran. The row then continues with whatever getGuid finds
            // in that empty copy.
            e.printStackTrace();
        }
        String	guid;

        // A missing license count or report id stops the whole scan through continueAction.
        if (noOfObjects == null || reportId == null) {
            continueAction = false;
            System.out.println("Number Of Objects exceeded beyond the License Limit");
        }
        else	{
            // "unlimited" in any case skips the license check altogether.
            if(!noOfObjects.equalsIgnoreCase("unlimited")) {
                try	{
                    // A license value that is not a number is only printed, and the row is
                    // processed as if there were no limit.
                    int licensedCount = Integer.parseInt(noOfObjects);
                    // With reportId below 100, or with a license of exactly 100, the scan stops
                    // once totalCount reaches the license. For example, with a license of 100, the
                    // 101st unique row stops the scan after waiting for the queue.
                    if	((reportId < 100 && totalCount >= licensedCount) || (totalCount >= licensedCount	&&  licensedCount	==	100))	{
                        // Waits for the queue to finish this generation before the scan is
                        // stopped, so rows already queued are written.
                        updateQueue();
                        continueAction = false;
                        System.out.println("Number Of Objects exceeded beyond the License Limit");
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try	{
                // Duplicate ACLs are dropped only in the trustee run; the path-only run keeps
                // every row.
                if	(isDuplicateAcl(prop)	&&	!isNonInheritableFolders){
                    reportLogger.log(Level.FINE,"isDuplicateAcl ::: "+	prop);
                    return;
                }

                // The key is read from the copy props, which was taken before setProps changed
                // prop, while the duplicate check above reads prop itself.
                guid	=	getGuid(props);
                reportLogger.log(Level.FINE,"NTFSReportsListener addRow properties : "+props);
                if(guid	==	null) {
                    return;
                }
                // Counts only rows that pass the duplicate check and have a key. Parked rows are
                // counted when they are replayed, not when they first arrive.
                totalCount++;
                // The view attributes are loaded only before the first update, and indexRecord
                // reads them.
                if(updatedCount<1){
                    viewAttributeList	=	ReportAttributeHandler.getInstance().getViewAttributesList(reportId,	loginId);
                }
                Properties uiValues=new Properties();
                // indexRecord fills uiValues with the view attributes, so it must run before the
                // UI string below is built.
                indexRecord(props, guid, uiValues);
                // guidList keeps each key once, however many ACE rows the folder has.
                if (!guidList.contains(guid)) {
                    guidList.add(guid);
                }
                // Builds a JS-style array literal of the view values in view order, with "-" for
                // empty ones. For example, ['a','-','c'].
                StringBuffer b=new StringBuffer();
                b.append("[");
                for (int i=0; i< viewAttributeList.size() ; i++) {
                    Integer attributeId=(Integer)viewAttributeList.get(i);
                    b.append("'");
                    String s = (String)uiValues.get(attributeId);
                    if (s!=null && !s.trim().equalsIgnoreCase("")){
                        // Each non-blank value passes through ListenerUtil.getDynamicUpdateValues
                        // with its attribute id before it goes into the array, so the UI text may
                        // differ from the indexed text.
                        s = ListenerUtil.getDynamicUpdateValues(attributeId,s);
                        b.append(s);
                    }
                    else{
                        b.append("-");
                    }
                    b.append("'");
                    if (i!=(viewAttributeList.size()-1)) {
                        b.append(",");
                    }
                }
                b.append("]");
                // Read from the original row. Only its first value decides whether the UI is
                // updated.
                ArrayList permissionType=(ArrayList)prop.get("permissionType");
                // Only folder-type rows reach the UI. Up to updatedCount 25 the full row is sent;
                // after that only the count is updated.
                if("folder".equalsIgnoreCase((String)permissionType.get(0))){
                    if (updatedCount <= 25) {
                        // The UI key joins the SID and the location, so the same folder shown for
                        // two trustees gives two separate UI entries.
                        updateUI(uiValues,null , (String) sid + "_" +guid ,b.toString());
                    }
                    else {
                        updateUICount(uiValues, null, (String) sid + "_" + guid);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes one Elasticsearch document per ACE, with id generationId_n where n counts up from 1
     * in each run.
     */
    public void indexRecord(Properties	prop,String	guid,	Properties	uiValues){
        try	{
            Map<String,	Object>	source	=	new	HashMap<String,	Object>();
            // Incremented before use, so the document id and UNIQUE_ID always match within one
            // record.
            uniqueDocId++;
            source.put("GENERATION_ID",	generationId);
            source.put("INPUT_ID",	inputId);
            source.put("UNIQUE_ID",	uniqueDocId);
            ArrayList permissionTypeArr	=	(ArrayList) prop.get("permissionType");
            String	permissionType	=	(String) permissionTypeArr.get(0);
            source.put("PERMISSION_TYPE",	permissionType);
            // Fetched again for every record from the index pattern and report id. Each entry
            // pairs a native property name with the index field that takes its value.
            ArrayList attributeList	=	ReportAttributeHandler.getInstance().getIndexFieldAttributes(indexPattern,	reportId);
            for(int	i=0;	i	<	attributeList.size();	i++)	{
                Properties	p	=	(Properties)	attributeList.get(i);
                String	ldapName	=	(String) p.get("ATTRIB_LDAP_NAME");
                String	columnName	=	(String)	p.get("ATTRIB_COLUMN_NAME");
                Integer	relationalType	=	(Integer) p.get("RELATIONAL_TYPE");
                Integer	attributeId	=	(Integer) p.get("ATTRIB_ID");
                Long	fieldId	=	(Long) p.get("FIELD_ID");
                String	fieldName	=	(String)	p.get("FIELD_NAME");
                // This value is overwritten at once by getDBCustomizedValues, which reads prop
                // again itself.
                ArrayList	values	=	(ArrayList)	prop.get(ldapName);
                // For the "permission" property, the override below in this class builds one
                // localized value for each permission entry, depending on the column.
                values	=	getDBCustomizedValues(columnName,	ldapName,	prop);
                StringBuffer	buf	=	new	StringBuffer();
                // Only the first value of a multi-valued attribute is stored, and "-" stands for a
                // missing value.
                if (values	!=	null	&&	!values.isEmpty()) {
                    // The first value is stored as it is, so the index field may hold a non-string
                    // object, while the UI copy is its string form.
                    source.put(fieldName,	values.get(0));
                    buf.append(values.get(0));
                }
                else {
                    source.put(fieldName,	"-");
                    buf.append("-");
                }
                // uiValues is keyed by the Integer attribute id, which is the key addRow uses when
                // it reads the values back in view order.
                if(viewAttributeList.contains(attributeId))	{
                    uiValues.put(attributeId,	buf.toString());
                }
            }
            reportLogger.log(Level.FINE,"NTFSReportsListener Index Record Source : "+ source.toString());
            // The id joins the generation and the run's counter. For example, generation 42 and
            // the third document give "42_3".
            ESDocument esDocument	=	new	ESDocument(indexName,	"_doc", generationId.toString()+"_"+Integer.toString(uniqueDocId));
            esDocument.setDocSource(source);
            esIndexer.indexRecord(esDocument);
        }
        catch	(Exception	e)	{
            e.printStackTrace();
        }
    }
    @Override
    public ArrayList getDBCustomizedValues(String columnName,String ldapName,Properties prop) {

        ArrayList ret = super.getDBCustomizedValues(columnName,ldapName,prop);
        ArrayList values = (ArrayList)prop.get(ldapName);
        if (ldapName.equalsIgnoreCase("permission")) {
            ret = new ArrayList();
            for (int i = 0; i < values.size() ; i++) {
                Properties p = (Properties)values.get(i);
                if(columnName.equalsIgnoreCase("ACE_TYPE")) {
                    ArrayList val = (ArrayList)p.get("aceType");
                    ret.add(rb.getString((String)val.get(0)));
                }
                else if (columnName.equalsIgnoreCase("APPLIES_TO")) {
                    ArrayList val = (ArrayList)p.get("appliesTo");
                    ret.add(rb.getString((String)val.get(0))) ;
                }
                else if (columnName.equalsIgnoreCase("SECURITY_PRINCIPAL")) {
                    ArrayList val = (ArrayList)p.get("trustee");
                    ret.add((String)val.get(0)) ;
                }
                else if (columnName.equalsIgnoreCase("DISTINGUISHED_NAME") && p.get("domain")!=null) {
                    ArrayList val = (ArrayList)p.get("domain");
                    if(val.size()>0){
                        ret.add((String)val.get(0)) ;
                    }
                }
                else if (columnName.equalsIgnoreCase("INHERITED_ACE")) {
                    ArrayList val = (ArrayList)p.get("isInherited");
                    ret.add(rb.getString((String)val.get(0))) ;
                }
                else if (columnName.equalsIgnoreCase("PERMISSION_TYPE")) {
                    ArrayList val = (ArrayList)p.get("permissionType");
                    ret.add(rb.getString((String)val.get(0))) ;
                }
                else if (columnName.equalsIgnoreCase("TRUSTEE_SID")) {
                    ArrayList val = (ArrayList)p.get("sid");
                    ret.add((String)val.get(0)) ;
                }
                else if(columnName.equalsIgnoreCase("PERMISSIONS")) {
                    ArrayList val = (ArrayList) p.get("permissionStr");
                    Object object = (Object) val.get(0);
                    // permissionStr comes either as a list of resource keys or as one comma-joined
                    // string of keys. Both are localized and joined with ", ".
                    if (object instanceof List) {
                        ArrayList permList = (ArrayList) object;
                        StringBuffer permissionsBuffer = new StringBuffer();
                        for(int j=0; j<permList.size(); j++){
                            if(j == 0) {
                                permissionsBuffer.append(rb.getString((String)permList.get(j)));
                            }
                            else {
                                permissionsBuffer.append(", ");
                                permissionsBuffer.append(rb.getString((String)permList.get(j)));
                            }
                        }
                        // An empty permission set is stored as a single space. getSelectQuery
                        // filters those rows out with PERMISSIONS != " " when a type is given.
                        if(permissionsBuffer.toString().equals("")) {
                            ret.add(" ");
                        }
                        else {
                            ret.add(permissionsBuffer.toString());
                        }
                    }
                    else if (object instanceof String) {
                        String permString = (String) object;
                        // The string is split on bare commas without trimming, so "K1, K2" looks
                        // up the second key with its leading space.
                        String[] permList = permString.split(",");
                        StringBuffer permissionsBuffer = new StringBuffer();
                        for(int j=0; j<permList.length; j++) {
                            if(j == 0){
                                permissionsBuffer.append(rb.getString(permList[j]));
                            }
                            else {
                                permissionsBuffer.append(", ");
                                permissionsBuffer.append(rb.getString(permList[j]));
                            }
                        }
                        if(permissionsBuffer.toString().equals("")){
                            ret.add(" ");
                        }
                        else {
                            ret.add(permissionsBuffer.toString());
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void addRow(Properties prop, String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties uiValues,Hashtable stringRowMap){
        try {
            ArrayList values = null;
            ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
            // The base table is moved to the front so its rows are built first. At index 0, or
            // when absent (-1), the order is left as it is.
            int baseTableIndex = tableNames.indexOf(baseTableName);
            if (baseTableIndex > 0) {
                tableNames.remove(baseTableIndex);
                tableNames.add(0,baseTableName);
            }
            ArrayList	locationList	=	new	ArrayList();

            // Only the first Location value is used. A row without Location throws here, and the
            // exception is printed by the catch below.
            ArrayList	pList	=	(ArrayList)	prop.get("Location");
            String	Loc	=	(String)	pList.get(0);
            String[] keyProps = {"FOLDER_LOCATION", "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "SESSION_ID", "INHERITED_ACE", "TRUSTEE_SID"};

            for (int i = 0 ; i < tableNames.size() ; i++) {
                String tableName = (String)tableNames.get(i);
                ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName,reportId);
                // The ADSMFolderDetails name in the attribute table stands for the generated
                // per-server base table.
                if (tableName.equalsIgnoreCase("ADSMFolderDetails")) {
                    tableName = baseTableName;
                }
                ArrayList writerTableList = ReportAttributeHandler.getInstance().getWriterTables();
                // Writer tables get delimited string rows in stringRowMap. All other tables get
                // row objects in tableRowMap and relationalTableRowMap.
                if (writerTableList!=null && writerTableList.contains(tableName)) {
                    DBWriterUtil.createStringRows(tableName,attributeList,stringRowMap,prop,uiValues,this,tableKey,guid);
                }else {
                    createRows(tableName,attributeList,tableRowMap,relationalTableRowMap,prop,uiValues,tableKey,guid);
                }
                
                ArrayList	folderAclsList	=	new	ArrayList();
                ArrayList	shareAclsList	=	new	ArrayList();
                // The instance locationList, not the local list of the same name, remembers
                // locations that are done. updatetables clears it.
                if(!(this.locationList.contains(Loc))) {
                    if(!this.isNonInheritableFolders) {
                        this.locationList.add(Loc);
                        // Both lists are fetched with the current domain and login for this one
                        // location, and are turned into string rows right away.
                        folderAclsList	=	ADHandler.getFolderPermissions(domainName, loginId, Loc);
                        shareAclsList	=	ADHandler.getSharePermissions(domainName,	loginId, Loc);
                        updateStringRowMaps(folderAclsList,shareAclsList,stringRowMap, Loc);
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Turns fetched folder and share ACE properties into delimited rows whose fields follow
     * keyProps. For example, one ACE gives generation, location, localized ACE type, trustee, SID,
     * permissions, localized applies-to and localized inherited flag, joined by
     * QueueUtil.COPY_FILE_TO_DB_DELIMITER. An empty list leaves that table's entry in stringRowMap
     * as it was.
     */
    public void updateStringRowMaps(ArrayList folderAclsList, ArrayList shareAclsList,Hashtable stringRowMap,String loc) {

        String keyProps ="SESSION_ID,FOLDER_LOCATION,ACE_TYPE,SECURITY_PRINCIPAL,TRUSTEE_SID,PERMISSIONS,APPLIES_TO,INHERITED_ACE";

        Properties props1;
        Properties props2;
        StringBuffer singleRowBuff = null;
        ArrayList multipleTableRowList = new ArrayList();

        if(!folderAclsList.isEmpty()){
            for(int i=0; i<folderAclsList.size(); i++) {
                props1 = (Properties) folderAclsList.get(i);
                singleRowBuff = new StringBuffer();
                // SESSION_ID is filled with the generation id, which is the value getSelectQuery
                // later matches on SESSION_ID.
                singleRowBuff.append(this.generationId);
                singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff.append(loc);
                singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff.append(rb.getString((String)props1.get("aceType")));
                singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                // Appended as objects, so a missing trustee or SID becomes the text "null" rather
                // than failing.
                singleRowBuff.append(props1.get("trustee"));
                singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff.append(props1.get("sid"));
                singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                Object object = (Object) props1.get("permission");
                // All fields are joined with QueueUtil.COPY_FILE_TO_DB_DELIMITER. A value that
                // contains that delimiter would shift the columns.
                singleRowBuff.append(ReportResultUtil.splitPermissions(object,rb));
                singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff.append(rb.getString((String)props1.get("appliesTo")));
                singleRowBuff.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff.append((rb.getString((String)props1.get("inheritedAce"))));
                multipleTableRowList.add(singleRowBuff.toString());
            }
            Hashtable colVsRowsMap = new Hashtable();
            colVsRowsMap.put("ColumnOrder",keyProps);
            colVsRowsMap.put("Rows",multipleTableRowList);
            // Replaces any ADSMFolderACLs entry already in stringRowMap, so only the last
            // location's folder ACLs stay in this map.
            stringRowMap.put("ADSMFolderACLs",colVsRowsMap);
        }

        ArrayList multipleTableRowList2 = new ArrayList();
        Hashtable colVsRowsMap2 = null;
        StringBuffer singleRowBuff2 = null;
        if(!shareAclsList.isEmpty()){
            for(int i=0; i<shareAclsList.size(); i++) {
                props2 = (Properties) shareAclsList.get(i);
                singleRowBuff2 = new StringBuffer();
                singleRowBuff2.append(this.generationId);
                singleRowBuff2.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff2.append(loc);
                singleRowBuff2.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff2.append(rb.getString((String)(props2.get("aceType"))));
                singleRowBuff2.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff2.append(props2.get("trustee"));
                singleRowBuff2.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff2.append(props2.get("sid"));
                singleRowBuff2.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                Object object = (Object) props2.get("permission");
                singleRowBuff2.append(ReportResultUtil.splitPermissions(object,rb));
                singleRowBuff2.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff2.append(rb.getString((String)props2.get("appliesTo")));
                singleRowBuff2.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
                singleRowBuff2.append((rb.getString((String)props2.get("inheritedAce"))));
                multipleTableRowList2.add(singleRowBuff2.toString());
            }
            colVsRowsMap2 = new Hashtable();
            colVsRowsMap2.put("ColumnOrder",keyProps);
            colVsRowsMap2.put("Rows",multipleTableRowList2);
            // Share rows replace any earlier ADSMShareACLs entry in the same way as folder rows
            // do.
            stringRowMap.put("ADSMShareACLs",colVsRowsMap2);
        }
    }
    @Override
    public Hashtable getQueueProps(){
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName",baseTableName);
        tableProps.put("resultTableName",resultTableName);
        tableProps.put("generationId",generationId);
        tableProps.put("resultHandling","updateNTFSMultiReportResult");
        tableProps.put("tableKey","LOCATION");
        tableProps.put("isResultTableUpdation",true);
        return tableProps;
    }

    /**
     * Background worker that scans each input path, for each trustee or for the path alone. It
     * waits for the parked rows and the queue to drain, then records errors and marks the run
     * complete.
     */
    public class Action extends Thread {
        private String domainName = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Map inputParams = null;
        private Long loginId = null;
        private String serverSid = null;

        public Action(Long loginId,String domainName,Map inputParams, ArrayList attributeList,String serverSid,NativeListener li) {
            this.domainName = domainName;
            this.loginId = loginId;
            this.attributeList = attributeList;
            this.listener = li;
            this.serverSid = serverSid;
            this.inputParams = inputParams;
        }

        @Override
        public void run() {
            // Errors are reset so that messages from an earlier run do not carry over.
            errorMessage = null;
            // A new table replaces the old one rather than clearing it, so any caller still
            // holding the earlier table keeps its contents.
            if (!errorList.isEmpty()) {
                errorList = new Hashtable();
            }
            ArrayList searchPath = (ArrayList)inputParams.get("path");

            // A filter that cannot be read is only printed, and excludeFilters keeps whatever the
            // parse had filled before the failure.
            if (inputParams.containsKey("includeExcludeFilter")) {
                JSONObject includeExcludeFilter = null;
                try {
                    ArrayList includeExcludeFilterArr = (ArrayList) inputParams.get("includeExcludeFilter");
                    Hashtable filterHash = (Hashtable) includeExcludeFilterArr.get(0);
                    String includeExcludeFilterStr = (String) filterHash.get("INPUT_PROPERTY_VALUE");
                    includeExcludeFilter = new JSONObject(includeExcludeFilterStr);
                    getRefineResultFilterProps(includeExcludeFilter,new Properties(), excludeFilters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // -1 means no folder depth was given. A value that is not a number throws
            // NumberFormatException and ends the thread.
            int folderLevel = -1;
            if (inputParams.containsKey("folderLevel")){
                ArrayList folderLevelList = (ArrayList)inputParams.get("folderLevel");
                Hashtable folderLevelValues  = (Hashtable) folderLevelList.get(0);
                String  folderLevelStr = (String) folderLevelValues.get("INPUT_PROPERTY_VALUE");
                folderLevel =Integer.parseInt(folderLevelStr);
            }

            // Maps an input path to the shares found for it. A path with no entry is scanned as
            // the single path given.
            HashMap serverVsShares = ComputerHandler.getSharesListForServers(searchPath, loginId, domainName);

            // Holds the trustee SIDs in input order and is used only for the membership lookup.
            ArrayList sidList = new ArrayList();
            Properties trusteeVsMemeberOfSids = new Properties();

            if(inputParams.containsKey("trusteesList")) {
                ArrayList trusteeList = (ArrayList) inputParams.get("trusteesList");
                for(int i=0;i<trusteeList.size();i++) {
                    Hashtable inputValues = (Hashtable)trusteeList.get(i);
                    sidList.add(inputValues.get("INPUT_SID")) ;
                }
                if (sidList.size()>0) {
                    try {
                        // Memberships are looked up in batches of 25 SIDs. For example, 60 SIDs
                        // make the calls 0-24, 25-49 and 50-59.
                        int partitionSize = 25;
                        int listSize = sidList.size();
                        if (listSize > partitionSize) {
                            for (int i = 0; i < listSize; i += partitionSize) {
                                // The list holds SID strings despite its Long element type;
                                // generic erasure lets this pass at runtime.
                                ArrayList<Long> sidsSubList = new ArrayList<Long>(sidList.subList(i, Math.min(i + partitionSize, listSize)));
                                trusteeVsMemeberOfSids.putAll(ADHandler.getMemberOfForTrustee(domainName,loginId,sidsSubList));
                            }
                        } else {
                            // With 25 SIDs or fewer, the lookup result replaces the empty
                            // Properties object rather than being merged into it.
                            trusteeVsMemeberOfSids = ADHandler.getMemberOfForTrustee(domainName,loginId,sidList);
                        }
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            // Each input path is handled in turn, and lookupServer, inputId and the description
            // are all reset for it before any scan starts.
            for(int index=0 ; index< searchPath.size() ; index++) {

                Hashtable searchPathValues = (Hashtable)searchPath.get(index);
                String pathName = (String) searchPathValues.get("INPUT_NAME");
                // Server name for SID lookups: the text after the leading "\\" up to the next
                // backslash. For example, \\srv\share gives srv, and \\srv gives srv.
                if (pathName.indexOf("\\",2) != -1) {
                    lookupServer = pathName.substring(2,pathName.indexOf("\\",2));
                }
                else {
                    lookupServer = pathName.substring(2);
                }
                ArrayList sharesList = new ArrayList();
                if (serverVsShares.containsKey(pathName)) {
                    sharesList.addAll((ArrayList) serverVsShares.get(pathName));
                }
                else {
                    sharesList.add(pathName);
                }
                // Every registration for this path shares this one table, so the inputId and
                // domainName put in for one trustee stay until the next trustee overwrites them.
                Hashtable tableProps = getQueueProps();

                if(inputParams.containsKey("trusteesList")){
                    isNonInheritableFolders = false;
                    ArrayList inputsList = (ArrayList) inputParams.get("trusteesList");
                    ArrayList permValue = (ArrayList) inputParams.get("permValue");
                    Hashtable permValueList  = (Hashtable) permValue.get(0);
                    // Stays "0" if the permission JSON cannot be parsed, so the scan then runs
                    // with no permission bits selected.
                    String finalPermission = "0";
                    try {
                        JSONArray json = new JSONArray((String)permValueList.get("INPUT_PROPERTY_VALUE"));
                        JSONObject json1 = (JSONObject) json.get(0);
                        JSONObject json2 = (JSONObject) json1.get("accessMask");
                        // 1048576 is the base that the selected bits are ORed onto. If no bit is
                        // chosen, the value stays at the base and is sent as "0".
                        Integer advancedPermVal = 1048576;
                        selectedPermissionsMask.clear();
                        // Selection keys are decimal strings of the mask values. For example, keys
                        // "32" and "1" give 1048576 | 32 | 1 = 1048609, so finalPermission is
                        // "1048609" and selectedPermissionsMask becomes [32, 1].
                        for(Integer permissionValue : advancedPermissionValues) {
                            if(json2.has(permissionValue.toString())) {
                                advancedPermVal = advancedPermVal | permissionValue;
                                selectedPermissionsMask.add(new Long((long)permissionValue));
                            }
                        }
                        finalPermission = advancedPermVal.toString();
                        if(advancedPermVal.toString().equals("1048576")){
                            finalPermission = "0";
                        }
                        // A "0" key in the selection forces "0" whatever bits were chosen.
                        if(json2.has("0"))
                            finalPermission = "0";
                        if(permValue != null){
                            String permissionlist = "";
                            ArrayList<Long> returnedPermissionsMask = new ArrayList<Long>();
                            // The masks it returns are mapped to localized folder permission names
                            // and joined with ", " for the description.
                            returnedPermissionsMask  = FileServerMgmtUtil.updatePermissionVals(selectedPermissionsMask, Long.parseLong("3"), "Folder");

                            for(int i=0; i< returnedPermissionsMask.size(); i++){
                                Long val = returnedPermissionsMask.get(i);
                                permissionlist=permissionlist+rb.getString(FileServerMgmtUtil.getPermissionString(val, "folder"));
                                if(i< returnedPermissionsMask.size()-1){
                                    permissionlist=permissionlist+", ";
                                }
                            }
                            // The description names directoryPath, the joined description of all
                            // input paths set in start(), and it is rebuilt for every path.
                            desc = MessageFormat.format(rb.getString("admp.reports.ntfs_reports.full_control.reportdesc_report_generated_for_server_with_perm"), directoryPath, permissionlist);
                            // This compares with == and not equals. It is true only when
                            // finalPermission still holds the same "0" literal set above.
                            if(finalPermission=="0"){
                                desc = MessageFormat.format(rb.getString("admp.reports.ntfs_reports.full_control.reportdesc_report_generated_for_server_with_perm"), directoryPath,"Any" );
                            }
                        }
                        else {
                            desc = MessageFormat.format(rb.getString("admp.reports.ntfs_reports.full_control.reportdesc_report_generated_for_server"), directoryPath);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Authorization is checked for each share. An unauthorized share only sets the
                    // error message, and no trustee is scanned on it.
                    for (int i=0; i<sharesList.size(); i++) {
                        boolean isAuthorized = ComputerHandler.isSharePathAuthorized((String)sharesList.get(i), domainName, delegatedDomainOUMap);
                        if (isAuthorized ==  false){
                            setErrorMessage(rb.getString("admp.reports.common.stat_msg.selected_inputs_not_authorized"));
                        }
                        else{
                            for(int j=0; j<inputsList.size(); j++) {
                                Hashtable inputValues = (Hashtable)inputsList.get(j);
                                try {
                                    HashMap delegatedOUMap = null;
                                    // Without a delegation map the per-domain map stays null, and
                                    // that null is what HelpdeskUtil checks the trustee against.
                                    if (delegatedDomainOUMap != null) {
                                        delegatedOUMap = (HashMap)delegatedDomainOUMap.get(domainName);
                                    }
                                    if (HelpdeskUtil.isAuthorizedObject((String)inputValues.get("DISTINGUISHED_NAME"),delegatedOUMap)){
                                        setDomainName(domainName);
                                        tableProps.put("domainName", domainName);
                                        tableProps.put("inputId", (Long) inputValues.get("INPUT_ID"));
                                        // The field is set before the scan so indexRecord stamps
                                        // each document of this trustee with the trustee's input
                                        // id.
                                        inputId = (Long) inputValues.get("INPUT_ID");
                                        String inputSID = (String)inputValues.get("INPUT_SID");
                                        // Takes the membership list from the lookup and adds the
                                        // trustee's own SID to it. A trustee missing from the
                                        // lookup gives null here and throws.
                                        ArrayList trusteeMemberOfList = (ArrayList)trusteeVsMemeberOfSids.get(inputSID);
                                        trusteeMemberOfList.add(inputSID);
                                        // Registration comes before the scan, so rows queued by
                                        // isDuplicateResultRow during doAction are handled with
                                        // this table's properties.
                                        queue.registerForUpdation(baseTableName,generationId,tableProps);
                                        doAction(domainName,(String)sharesList.get(i),(String)inputValues.get("DISTINGUISHED_NAME"),trusteeMemberOfList,loginId,attributeList,finalPermission,folderLevel,excludeFilters,listener);
                                        int size=0;
                                        // Waits in 500 ms steps until addPermissions has drained
                                        // every parked row, so the queue is flushed only after all
                                        // rows of this share are in.
                                        do {
                                            try {
                                                synchronized (listener) {
                                                    size=permissionsPropList.size();
                                                }
                                                Thread.sleep(500);
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        while(size>0);
                                        updateQueue();
                                    }
                                    else {
                                        setErrorMessage(rb.getString("admp.reports.common.stat_msg.selected_inputs_not_authorized"));
                                    }
                                }
                                catch (LocalizedException e) {
                                    // Every error entry is recorded under its ALTERNATE_KEY, or
                                    // under the share path when the key is empty. errorMessage
                                    // ends up holding the message of the last entry, and a missing
                                    // ERROR_MESSAGE leaves the exception's own message in place.
                                    e.printStackTrace();
                                    errorMessage = e.getMessage();
                                    ArrayList<Hashtable> errors = e.getErrorMsgList();
                                    for (Hashtable error : errors) {
                                        String path = "";
                                        if (error.get("ALTERNATE_KEY") != null && !(error.get("ALTERNATE_KEY").equals(""))) {
                                            path = (String)error.get("ALTERNATE_KEY");
                                        }
                                        if (error.get("ERROR_MESSAGE") != null) {
                                            errorMessage = rb.getString((String)error.get("ERROR_MESSAGE"));
                                        }
                                        if (path.equals("")) {
                                            path = sharesList.get(i).toString();
                                        }
                                        Hashtable errorPath= new Hashtable();
                                        errorPath.put("INPUT_NAME", path);
                                        errorPath.put("ERROR_MESSAGE", errorMessage);
                                        errorList.put(path , errorPath);
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    // The exception message is used as a resource key. A message
                                    // that is not a key is recorded as it is.
                                    try {
                                        errorMessage = rb.getString(e.getMessage());
                                    }
                                    catch (Exception ex) {
                                        errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
                                    }
                                    Hashtable errors= new Hashtable();
                                    errors.put("INPUT_NAME", sharesList.get(i).toString());
                                    errors.put("ERROR_MESSAGE", errorMessage);
                                    errorList.put(sharesList.get(i).toString(), errors);
                                }
                            }
                        }
                    }
                }
                else {
                    for(int i=0; i<sharesList.size(); i++){
                        try {
                            // The path's own input id is used for every share under it, so all
                            // documents of one path share an input id.
                            inputId=(Long)searchPathValues.get("INPUT_ID");
                            // The path-only run keeps duplicates and skips the per-location ACL
                            // fetch in addRow.
                            isNonInheritableFolders = true;
                            setDomainName(domainName);
                            queue.registerForUpdation(baseTableName,generationId,tableProps);
                            // desc is rewritten for each path, so after the loop it describes the
                            // last path handled.
                            desc=MessageFormat.format(rb.getString("admp.reports.ntfs_reports.full_control.reportdesc_report_generated_for_server"), (String)searchPathValues.get("INPUT_NAME"));

                            boolean isAuthorized = ComputerHandler.isSharePathAuthorized((String)sharesList.get(i),domainName,delegatedDomainOUMap);
                            if (isAuthorized ==  false){
                                setErrorMessage(rb.getString("admp.reports.common.stat_msg.selected_inputs_not_authorized"));
                            }
                            else{
                                doAction(domainName,(String)sharesList.get(i),null,loginId,attributeList,listener);
                                int size=0;
                                do {
                                    try {
                                        synchronized (listener) {
                                            size=permissionsPropList.size();
                                        }
                                        Thread.sleep(500);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                while(size>0);
                                updateQueue();
                            }
                        }
                        catch (LocalizedException e) {
                            e.printStackTrace();
                            errorMessage = e.getMessage(rb);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = e.getMessage();
                        }
                    }
                }
            }
            // Each recorded error is written once, after every path is done and the queue has been
            // flushed.
            Set<String> folderPaths = errorList.keySet();
            for (String folderPath: folderPaths) {
                updateErrorStatus((Hashtable)errorList.get(folderPath));
            }
            // The counters are reset before completion so the next run of this listener starts its
            // license count from zero.
            updatedCount = 0;
            totalCount = 0;
            // Called after the counters are reset, so no row counted after this point belongs to
            // the finished run.
            completedAction();
        }
    }
    @Override
    public void updatetables(){
        try{
            String[] keyProps ={"FOLDER_LOCATION", "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSIONS", "APPLIES_TO", "SESSION_ID", "INHERITED_ACE", "TRUSTEE_SID"};
            ArrayList multipleTableRowList = new ArrayList();
            if(!locationList.isEmpty()){
                locationList.clear();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void updateQueue() {
        try {
            while (!queue.isCompleted(generationId)) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public SelectQuery getSelectQuery(ArrayList attrList,String location,String type){
        String tableName = "ADSMFolderACLs";
        ArrayList sortColList = new ArrayList();
        if(type!=null && !type.equalsIgnoreCase("ntfs")){
            tableName = "ADSMShareACLs";
        }
        else{
            tableName = "ADSMFolderACLs";
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        Criteria c = null;
        ArrayList<String> columnNames = new ArrayList();
        for (int i=0;i<attrList.size();i++) {
            Properties p = (Properties)attrList.get(i);
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            // The first requested attribute sets the ascending sort.
            if(i == 0){
                SortColumn sc = new SortColumn(tableName,columnName,true);
                sq.addSortColumn(sc);
            }
            columnNames.add(columnName);
            sq.addSelectColumn(Column.getColumn(tableName, columnName));
        }
        // These columns are always selected because the export and grouping code needs them even
        // when they are not shown.
        if(!columnNames.contains("FOLDER_LOCATION")) {
            sq.addSelectColumn(Column.getColumn(tableName, "FOLDER_LOCATION"));
        }
        if(!columnNames.contains("ACE_TYPE")) {
            sq.addSelectColumn(Column.getColumn(tableName, "ACE_TYPE"));
        }
        if(!columnNames.contains("ACLS_ID")) {
            sq.addSelectColumn(Column.getColumn(tableName, "ACLS_ID"));
        }
        if(!columnNames.contains("SESSION_ID")) {
            sq.addSelectColumn(Column.getColumn(tableName, "SESSION_ID"));
        }
        if(!columnNames.contains("TRUSTEE_SID")) {
            sq.addSelectColumn(Column.getColumn(tableName, "TRUSTEE_SID"));
        }
        if(!columnNames.contains("INHERITED_ACE")) {
            sq.addSelectColumn(Column.getColumn(tableName, "INHERITED_ACE"));
        }
        if(location != null){
            c = new Criteria(Column.getColumn(tableName, "FOLDER_LOCATION"),location,QueryConstants.EQUAL);
            // SESSION_ID is compared with the current generationId field, so only ACL rows written
            // by this listener's generation match.
            c = c.and(new Criteria(Column.getColumn(tableName, "SESSION_ID"),this.generationId,QueryConstants.EQUAL));
            if(type!=null)
                c = c.and(new Criteria(Column.getColumn(tableName, "PERMISSIONS"),new String(" "),QueryConstants.NOT_EQUAL));
            sq.setCriteria(c);
        }
        return sq;
    }
    // returns ArrayList of string and Hashtable object.
    @Override
    public ArrayList getExportData(ArrayList sharesList,ArrayList attributeList,ArrayList subReportList) {
        // Returns one list per share: first its plain attribute values in attribute order, then
        // one table per sub-report that holds the query, the sub-report attributes and the table
        // name.
        ArrayList resultList = new ArrayList();
        for (int k = 0; k < sharesList.size() ; k++) {
            Hashtable shareProp = (Hashtable) sharesList.get(k);
            ArrayList data = new ArrayList();
            for (int i = 0 ; i < attributeList.size() ; i++) {
                Properties attrProp = (Properties)attributeList.get(i);
                Integer attribId = (Integer)attrProp.get("ATTRIB_ID");
                // Attributes 9054, 9056 and 9057 are converted from file time into a date string
                // for this login. Every other attribute is copied as it is.
                if(attribId != 9054 && attribId != 9056 && attribId != 9057) {
                    data.add((String) shareProp.get(attribId));
                }
                else {
                    // Expects a numeric file-time string. A missing or non-numeric value throws
                    // and ends the export.
                    String time = DateTimeUtil.getDateFromFileTime(Long.parseLong((String) shareProp.get(attribId)), loginId);
                    data.add(time);
                }
            }
            for( int i = 0 ; i < subReportList.size() ; i++ ){
                Properties attrProp = (Properties)subReportList.get(i);
                ArrayList subAttributeList = (ArrayList)attrProp.get("ATTRIBUTE_LIST");
                String type = (String)attrProp.get("NAME");
                // The share's value for attribute 9051 is used as the location when its ACL rows
                // are filtered.
                String location = (String)shareProp.get(9051);
                SelectQuery sq = getSelectQuery(subAttributeList, location, type);
                Hashtable ht = new Hashtable();
                ht.put("sq",sq);
                ht.put("attr",subAttributeList);
                // A type equal to "ntfs" in any case gives the folder table, as in getSelectQuery.
                // A null sub-report name throws here.
                if(type.equalsIgnoreCase("ntfs")){
                    ht.put("table","ADSMFolderACLs");
                }
                else{
                    ht.put("table","ADSMShareACLs");
                }
                data.add(ht);
            }
            resultList.add(data);
        }
        return resultList;
    }
    @Override
    public void exportReport(Row reportDetails,String reportType,ArrayList attributelist,Map inputParams,HttpServletRequest request,HttpServletResponse response,String reportList,AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams) {
        // When the NTFS_PERMISSION column is chosen, it is taken out of the column list and the
        // export goes through the sub-report path. Otherwise the large-data export is used.
        Boolean permPresent = false;
        for (int i=0;i<attributelist.size();i++) {
            Properties attributeProp = (Properties) attributelist.get(i);
            String columnName=attributeProp.getProperty("ATTRIB_COLUMN_NAME");
            if (columnName.equalsIgnoreCase("NTFS_PERMISSION")) {
                permPresent = true;
                // The column is removed from the caller's list itself, and the loop stops at the
                // first match, so only one NTFS_PERMISSION entry is taken out.
                attributelist.remove(i);
                break;
            }
        }
        if(permPresent) {
            ReportExportUtil.exportReportWithSubReport1(reportDetails, reportType, attributelist, inputParams, request, response, reportList, listener, trusteesList, reqParams);
        }
        else{
            ReportExportUtil.exportReportForHugeData(reportDetails, reportType, attributelist, inputParams, request, response, reportList, listener, trusteesList, reqParams);
        }
    }
    @Override
    public HashMap updateAttributeList(Long generationId,Integer reportId,HttpServletRequest request,JSONArray attributeList) {
        HashMap modifiedData = new HashMap();
        try {
            HashMap selectedInputs = ListenerUtil.getInputValues(generationId,reportId,request);
            ArrayList pathList = (ArrayList)selectedInputs.get("path");
            if (pathList!=null && !pathList.isEmpty()) {
                HashMap containerDetails = (HashMap) selectedInputs.get("containerDetails");
                ArrayList domains = (ArrayList)containerDetails.get("selectedDomains");
                Hashtable hash = (Hashtable)pathList.get(0);
                String generatedTableName = ComputerHandler.getName((String)hash.get("SERVER_SID"), (String)hash.get("INPUT_NAME"), (String)domains.get(0));
                for (int  i=0;i<attributeList.length();i++) {
                    JSONObject prop = (JSONObject)attributeList.get(i);
                    String tableName = prop.getString("TABLE_NAME");
                    if (tableName.equalsIgnoreCase("ADSMFolderDetails")) {
                        prop.put("TABLE_NAME",generatedTableName);
                    }
                }
                modifiedData.put("baseTableName",generatedTableName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return modifiedData;
    }
    @Override
    public void fillInputDetails(String inputTable,JSONObject params,String key,HttpServletRequest request) {
        ArrayList valuesList = new ArrayList();
        try {
            // Trustee inputs arrive as {type: {sid: ...}}. Names and DNs are resolved against the
            // first domain only.
            if (inputTable.equalsIgnoreCase("ADSMReportSIDInputDetails")) {
                JSONObject selectedTypes = params.getJSONObject(key);
                Iterator<String> typeIter = selectedTypes.keys();
                while(typeIter.hasNext()) {
                    String type = (String)typeIter.next();
                    JSONObject selectedObjects = (JSONObject)selectedTypes.getJSONObject(type);
                    Iterator<String> idIter = selectedObjects.keys();
                    while(idIter.hasNext()) {
                        String id = (String)idIter.next();
                        Hashtable inputs = new Hashtable();
                        HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
                        ArrayList domains = (ArrayList)containerDetails.get("domains");
                        // The name and the distinguished name are both resolved from the SID
                        // against the first domain only, whatever the trustee's own domain is.
                        String inputName = CommonUtil.getNameFromID (id,(String) domains.get(0),true);
                        inputs.put("INPUT_NAME", inputName);
                        String dn = CommonUtil.getDistinguishedName((String)domains.get(0),id);
                        inputs.put("DISTINGUISHED_NAME",dn);
                        // INPUT_OBJECT_ID joins the type and the SID with ":". For example, type T
                        // and SID S give "T:S".
                        inputs.put("INPUT_OBJECT_ID",type+":"+id);
                        inputs.put("REPORT_GENERATION_ID",generationId);
                        inputs.put("INPUT_SID",id);
                        ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
                        valuesList.add(inputs);
                    }
                }
            }
            else if (inputTable.equalsIgnoreCase("ADSMReportShareInputDetails")) {
                JSONObject pathList = params.getJSONObject(key);
                Iterator<String> idIter = pathList.keys();
                while (idIter.hasNext()) {
                    Hashtable inputs = new Hashtable();
                    // The server SID is read again from the request for each path, so every path
                    // of one request gets the same value.
                    String sid = request.getParameter("serverSid");
                    // A missing serverSid is stored as an empty string.
                    if (sid == null){
                        sid = "";
                    }
                    inputs.put("SERVER_SID",sid); 
                    inputs.put("INPUT_NAME", (String)idIter.next());
                    inputs.put("REPORT_GENERATION_ID",generationId);
                    ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
                    valuesList.add(inputs);
                }
            }
            else if(key.equalsIgnoreCase("folderLevel")){
                Hashtable inputs = new Hashtable();
                String  folderLevel = params.getString(key);
                inputs.put("INPUT_PROPERTY_NAME",key);
                inputs.put("INPUT_PROPERTY_VALUE",folderLevel);
                inputs.put("REPORT_GENERATION_ID",generationId);
                ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
                // For CustomLevel, the stored value becomes the search path. fillValues has
                // already been called with "CustomLevel", and only the list entry holds the search
                // path.
                if(folderLevel.equalsIgnoreCase("CustomLevel")){
                    String searchPath = params.getString("searchPath");
                    folderLevel = searchPath;
                    inputs.put("INPUT_PROPERTY_VALUE",folderLevel);
                }
                valuesList.add(inputs);
            }
            else if(key.equalsIgnoreCase("includeExcludeFilter")){
                Hashtable inputs = new Hashtable();
                String  value = params.getString(key);
                inputs.put("INPUT_PROPERTY_NAME",key);
                inputs.put("INPUT_PROPERTY_VALUE",value);
                inputs.put("REPORT_GENERATION_ID",generationId);
                ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
                valuesList.add(inputs);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The list is always stored under the key, and it is empty when nothing matched or the
        // first step failed. start() reads the path, folderLevel, permValue, trusteesList and
        // includeExcludeFilter attributes by these same names.
        request.setAttribute(key,valuesList);
    }
    public void dropAndCreateTable(){
        // Creates the Elasticsearch index for this generation from the pattern; every document of
        // the run goes there.
        indexName = ESUtil.createIndex(indexPattern);
        reportLogger.log(Level.INFO,"IndexName "+indexName+" used for generationId "+generationId);
    }
    /**
     * Joins the input paths with ", ". If the result reaches descLength (300), it keeps whole
     * leading paths that fit and adds "...(N more)", where N also counts the last path, which is
     * never listed.
     */
    private String getPathDescription(ArrayList pathList) {
        String path = "";
        String pathDesc = "";
        try {
            for (int i=0; i < pathList.size(); i++) {
                Hashtable inputValues = (Hashtable)pathList.get(i);
                String pathName = (String) inputValues.get("INPUT_NAME");
                path += (path.equals("") ? pathName : (", "+pathName));
            }
            // For example, with descLength 300 and four paths of 100 characters each, the full
            // join is 306 characters. The loop adds p1 (length 102) and p2 (204), then stops
            // because 204 + 100 reaches 300, giving "p1, p2, ...(2 more)". A null list is caught
            // and gives "".
            if (path.length() >= descLength) {
                int level = 0;
                for (int i = 0; i < pathList.size()-1; i++) {
                    Hashtable inputValues = (Hashtable)pathList.get(i);
                    String pathName = (String)inputValues.get("INPUT_NAME");
                    if ((pathDesc.length()+pathName.length()) >= descLength) {
                        break;
                    }
                    pathDesc += pathName;
                    pathDesc += (", ");
                    level++;
                }
                pathDesc += ("...("+(pathList.size()-level)+" "+rb.getString("admp.common.text.more_text")+")");
                return pathDesc;
            }
            else {
                pathDesc = path;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return pathDesc;
    }
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
        try {
            // The per-run counters and folderPathHash are reset before anything else, because rows
            // from the new scan use them at once.
            uniqueDocId = 0;
            locationId = 0L;
            folderPathHash = new HashMap();
            checkAttributeList(attributeList);
            HttpSession session=request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // If params is missing or is not JSON, the exception is caught below and neither
            // thread is started.
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = params.getString("selectedDomain");
            directoryPath = getPathDescription((ArrayList) request.getAttribute("path"));
            // Taken as an optional value, so a missing serverSid gives an empty string and not an
            // error.
            String sid = params.optString("serverSid");
            Map inputParams = new HashMap();
            inputParams.put("path",request.getAttribute("path"));
            if (request.getAttribute("folderLevel") != null) {
                inputParams.put("folderLevel",request.getAttribute("folderLevel"));
            }
            // The trustee inputs are passed only when permValue is present. Without them, Action
            // runs the path-only scan.
            if(params.has("permValue")) {
                ArrayList permValue = (ArrayList) request.getAttribute("permValue");
                Hashtable permValueList = (Hashtable) permValue.get(0);
                // Here the raw permission property value is used as a resource key. Action.run
                // later rewrites desc from the parsed permission selection.
                desc = MessageFormat.format(rb.getString("admp.reports.ntfs_reports.full_control.reportdesc_report_generated_for_server_with_perm"), directoryPath, rb.getString((String)permValueList.get("INPUT_PROPERTY_VALUE")));
                inputParams.put("permValue",permValue);
                inputParams.put("trusteesList",request.getAttribute("trusteesList"));
                inputParams.put("includeExcludeFilter",request.getAttribute("includeExcludeFilter"));
            }
            else {
                desc=MessageFormat.format(rb.getString("admp.reports.ntfs_reports.full_control.reportdesc_report_generated_for_server"), directoryPath);
            }

            // The index must exist before the indexer and the Action thread start writing
            // documents.
            dropAndCreateTable();
            // The indexer is looked up under a name tied to this generation, and indexRecord uses
            // it for every document.
            esIndexer = ESHandler.getESIndexer("NTFSReportsListener" + generationId);
            ReportHandler.updateReportGenerationDetails(generationId,0,desc,loginId,indexPattern);
            // This object is passed as the listener, so the scan, addRow and addPermissions all
            // lock and report through it.
            Action action=new Action(loginId,domainName,inputParams,attributeList,sid,this);
            action.start();
            // Started after the Action thread, so the two threads run at the same time.
            updateAction=new UpdateAction(this);
            updateAction.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Criteria getReportResultFilterCriteria(Criteria crit,JSONObject reqParams,ArrayList tableNames) {
        try {
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
            String columnName = "INPUT_ID";
            if((rvcFiltersArray!= null) && (rvcFiltersArray.length() > 0)) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                for(int index = 0; index<rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject)rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while(iterator.hasNext()) {
                        String inputId = (String)iterator.next();
                        inputFiltervalues[index] = inputId;
                        Hashtable errorValues = (Hashtable) errorList.get(inputId);
                        if(errorValues != null) {
                            if(errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            }
                            else {
                                errorMessage = errorMessage + "," +(String)errorValues.get("ERROR_MESSAGE");
                            }
                        }
                    }
                }
                if(crit == null) {
                    crit = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, QueryConstants.IN);
                }
                else {
                    crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, QueryConstants.IN));
                }
            }
        }
        catch(JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return crit;
    }

    @Override
    public Criteria getOutputfilterCriteria(Long inputId,ReportReqParams reqParams,Criteria crit) {
        try {
            String columnName = "INPUT_ID";
            if (crit == null){
                crit = new Criteria(Column.getColumn(resultTableName,columnName),inputId,QueryConstants.EQUAL);
            }
            else{
                crit = crit.and(new Criteria(Column.getColumn(resultTableName,columnName),inputId,QueryConstants.EQUAL));
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return crit;
    }

    private void getRefineResultFilterProps(JSONObject filters,
            Properties showOnlyFilter, Properties excludeFilter) {
        // Passes the "20" filter value, two fixed "0" values, and the current domain and login on
        // to the inherited parser.
        getRefineResultFilterProps(filters, showOnlyFilter, excludeFilter,EVERYONE_WITH_FULCONTROL_FILTER, "0", "0",domainName,loginId );

    }

    @Override
    public void exportReport(Row reportDetails,String reportType,Map inputParams,HttpServletRequest request,HttpServletResponse response,AbstractListener listener) {
        try {
            Boolean isSendMail = false;
            JSONObject reqParamsJSON= new JSONObject();
            // A non-empty sendmail parameter must hold JSON; it switches the export to mail and
            // sets its headers.
            if(request.getParameter("sendmail")!=null && request.getParameter("sendmail").length()>0) {
                isSendMail = (request.getParameter("sendmail").length() > 0);
                reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
            }

            String password = PasswordUtil.getExportFilePassword(loginId);
            // Stored in a static field, so it is shared by every listener instance.
            isPasswordPresent = ((password != null) && !password.isEmpty());
            if(isSendMail){
                String reportName = (String)reportDetails.get("REPORT_NAME");
                inputParams.put("reportName",reportName);
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                inputParams.put("REPORT_ID",reportId);
                inputParams.put("sendMailParamsJSON", reqParamsJSON.toMap());
                inputParams.put("sendmail",isSendMail);
                ArrayList domainList = ListenerUtil.getDomainList(generationId);
                String domainStr = "";
                // The domains are joined with bare commas. For example, ["d1", "d2"] gives
                // "d1,d2".
                for(int i=0; i< domainList.size(); i++){
                    if(i==0){
                        domainStr = (String)domainList.get(i);
                    }
                    else {
                        domainStr = domainStr +","+ (String)domainList.get(i);
                    }
                }
                inputParams.put("loginId",loginId);
                inputParams.put("DOMAIN_NAME",domainStr);
                inputParams.put("rb", rb);
                ExportDataSource eds = new ExportDataSource(inputParams, null);
                // Response headers are set here only in mail mode, using the export password,
                // which may be null.
                eds.setResponseHeader(response, password, reportType, (String) inputParams.get("fileName"), inputParams);
            }

            fillTabSelectionDetails(request,inputParams);
            HashMap inputHash = ListenerUtil.getInputValues(generationId,reportId,request);
            ArrayList paths = (ArrayList) inputHash.get("path");
            // Only the trustee inputs are passed on. The paths list read just above is not used by
            // either export call.
            ArrayList trusteesList = (ArrayList) inputHash.get("trusteesList");
            // A report type containing "pdf" in any case uses the PDF group view export.
            if(reportType.toLowerCase().indexOf("pdf")!=-1)
                ReportExportUtil.exportGroupViewPdfReport(reportDetails,reportType,inputParams,trusteesList,request,response,listener);
            else
                ReportExportUtil.exportGroupViewReport(reportDetails,reportType,inputParams,trusteesList,request,response,listener);
            ReportExportUtil.setMailParams(inputParams,isSendMail,password,null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void updateInputObjectCount(ArrayList inputList,ArrayList<Properties> subReportDetails) {
        try {
            for (int i=0;i<inputList.size();i++) {
                Hashtable inputTable = (Hashtable)inputList.get(i);
                Long inputId = (Long) inputTable.get("INPUT_ID");
                String inputIdStr = String.valueOf(inputTable.get("INPUT_ID"));
                // This list builds up across all sub-reports of an input, so the count includes
                // paths from every tab.
                ArrayList<String> primaryColumnList = new ArrayList<String>();
                Hashtable primaryColValues = new Hashtable();
                for(Properties subReportProp: subReportDetails) {
                    String subReportId = (String)subReportProp.get("SUBREPORT_ID");
                    String detailsTable = (String) subReportProp.get("DETAILS_TABLE");
                    Integer tabId = (Integer) subReportProp.get("OBJECT_ID");
                    String name = (String) subReportProp.get("NAME");
                    Properties tabProp = (Properties) tabSelectionDetails.get(tabId.toString());
                    Boolean applyOutputFilter = tabProp.containsKey("outputFiltersList");
                    JSONObject outputFiltersList = (applyOutputFilter) ? (JSONObject) tabProp.get("outputFiltersList") : new JSONObject();
                    // A tab with an output filter list that lacks this input id is skipped, so its
                    // paths are not counted.
                    if (applyOutputFilter && !outputFiltersList.has(inputIdStr)) {
                        continue;
                    }
                    ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(tabId);
                    // Overwrites the listener's baseTableName with the tab's table as a side
                    // effect.
                    baseTableName = objectClass.getBaseTable();
                    String permissionType = objectClass.getObjectClass();
                    // "ntfs" is changed to "folder" so the lookup matches the permission type
                    // value that addRow tests for folder rows.
                    if(permissionType.equalsIgnoreCase("ntfs")){
                        permissionType = "folder";
                    }
                    Long viewId = Long.parseLong((String)tabProp.get("viewId"));
                    JSONObject primaryColumn = new JSONObject();
                    JSONObject primValueCol = new JSONObject();
                    // PATH is both the unique column and the value column, so the retriever gives
                    // distinct folder paths.
                    primValueCol.put("FIELD_NAME", "PATH");
                    primaryColumn.put("primaryUniqueColumn",primValueCol);
                    primaryColumn.put("primaryValueColumn",primValueCol);

                    ArrayList attributeList = getSubReportAttributes(subReportId);
                    Boolean primaryColumnSortOrder = (Boolean) tabProp.get("primaryColumnSortOrder");
                    JSONObject reqParams = new JSONObject();
                    reqParams.put("searchText",tabProp.get("searchText"));
                    reqParams.put("searchCriteriaType",tabProp.get("searchCriteriaType"));
                    reqParams.put("matchingCriteria",tabProp.get("matchingCriteria"));
                    Hashtable primColVsACEsCount = new Hashtable();
                    ESQueryBuilder queryBuilder = ReportESUtil.getColumnSearchQueryBuilders(attributeList,reqParams);
                    ESSearchRetriever esSearchRetriever = ReportESUtil.getPrimaryColumRetriever(reportId,indexPattern,generationId,permissionType,inputId,queryBuilder,primaryColumn,primaryColumnSortOrder);
                    ReportESUtil.getPrimaryColumValues(esSearchRetriever,primaryColumn,primaryColumnList,primaryColValues,primColVsACEsCount);
                    // If the column search finds nothing, the query runs again with no search, so
                    // the count falls back to every path.
                    if(primaryColumnList.isEmpty() && queryBuilder != null) {
                        esSearchRetriever = ReportESUtil.getPrimaryColumRetriever(reportId,indexPattern,generationId,permissionType,inputId,(ESQueryBuilder) null, primaryColumn, primaryColumnSortOrder);
                        ReportESUtil.getPrimaryColumValues(esSearchRetriever,primaryColumn,primaryColumnList,primaryColValues,primColVsACEsCount);
                    }
                }
                // The count is the number of paths gathered over all tabs for this input, taken
                // after the fallback query when that ran.
                inputTable.put("count", primaryColumnList.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
