/*
 * Merges object rows reported by several domain controllers into one row per GUID and loads the
 * merged rows into a database table named MDC_ plus the registration id. Counters are summed and
 * timestamps take the maximum across controllers. addRow gathers rows in an in-memory map keyed by
 * GUID. When that map reaches 50000 entries, or when updateFinishedCount sees the last controller
 * finish, the batch is written to a delimited file and bulk-loaded; batches after the first are
 * merged through a temp table. setDomainProps must run before addRow, because per-domain
 * MultiDCStatus objects and controller lists are looked up there, and after the final flush
 * waiters on this object are notified and the queue posts the result table.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultProcessor{

    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * Used by updateQueue only when objIdsList is empty; the multi-object constructor sets it to
     * -1.
     */
    private Integer objectId = null;

    private ArrayList attributeList = null;

    private Hashtable domainProps = null;

    /**
     * Total compared against completedDCCount in updateFinishedCount; updateDomainProps adds to
     * it.
     */
    private int totalDCCount = 0;

    private int completedDCCount = 0;

    /**
     * Pending rows, GUID to a Hashtable of LDAP name to string value; replaced with a fresh map at
     * every flush so new rows land in an empty batch.
     */
    private Hashtable guidProp = null;

    /**
     * Batch handed to writeToFile; processData clears it once the file is written.
     */
    private Hashtable guidPropToProcess = null;

    /**
     * Lock for completedDCCount only; syncObj separately guards guidProp lookups and swaps in
     * addRow.
     */
    private Object obj= new Object();

    private Object syncObj= new Object();

    private boolean isCompleted = false;

    private ArrayList objIdsList = null;

    private boolean continueAction = true;

    private Hashtable domVsStatus = null;

    /**
     * Domain to (GUID to remaining controller count); returned by getDCVsGuids only after
     * completion.
     */
    private Hashtable domainVsDCGuids = null;

    private boolean removeGuids = true;

    /**
     * Rows stored since the last threshold flush; dumpToTable runs only when this is positive.
     */
    private long count = 0l;

    private final long threshold = 50000;

    /**
     * The first batch loads straight into MDC_<regID>; later ones go to MDC_<regID>_temp and are
     * merged.
     */
    private boolean first = true;
    
    private long regID=0;
    
    private String fileName = null;
    
    /**
     * Rebuilt for every row by getRowString, so load and merge use the order left by the last row
     * written.
     */
    private ArrayList columnOrder = null;
    
    /**
     * GUIDs currently being merged by some addRow call; a thread must add the GUID here before
     * touching its values.
     */
    private Set processingguids = null;
    
    private boolean isLLTSBasedReports = false;
    

    public void stop(){
	continueAction = false;
    }
	

    public boolean continueAction(){	
	return continueAction;
    }

    public boolean isCompleted(){
	return isCompleted;
    }

    public Hashtable getDCVsGuids(){
	if(!isCompleted){
	    return null;
	}
	return domainVsDCGuids;
    }

    /**
     * Single-object form: objIdsList starts empty, so updateQueue posts for objectId alone. Every
     * batch reuses the file server.home/temp/reports/MDC/Update_<regID>.txt, overwritten each
     * time.
     */
    public ResultProcessor(long regID, ArrayList attributes, Integer objectId){
	reportLogger.log(Level.FINE,"Creating MultiDC ResultProcessor for single object id, with attributes : "+attributes+", objIdsList : "+objectId);
	this.attributeList = attributes;
	this.objectId = objectId;
	this.regID=regID;
	guidProp = new Hashtable();
	objIdsList = new ArrayList();
	domVsStatus = new Hashtable();
	domainVsDCGuids = new Hashtable();
	columnOrder = new ArrayList();
	processingguids = Collections.synchronizedSet(new HashSet());
	String baseDir = System.getProperty("server.home")+File.separator+"temp"+File.separator+"reports"+File.separator+"MDC";
	File dir = new File(baseDir);
	if(!dir.exists())
	{dir.mkdirs();}
	 fileName =baseDir+File.separator+"Update_"+regID+".txt";
	 isLLTSBasedReports = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS"));
    }

    /**
     * Multi-object form: updateQueue posts for the given objIdsList.
     */
    public ResultProcessor(long regID, ArrayList attributes, ArrayList objIdsList, Hashtable domains){
	reportLogger.log(Level.INFO,"Creating MultiDC ResultProcessor with attributes : "+attributes+", objIdsList : "+objIdsList+", domains : "+domains);
	this.attributeList = attributes;
	this.regID=regID;
	this.objectId = -1;
	guidProp = new Hashtable();
	domVsStatus = new Hashtable();
	this.objIdsList = objIdsList;
	domainVsDCGuids = new Hashtable();
	columnOrder = new ArrayList();
	processingguids = Collections.synchronizedSet(new HashSet());
	String baseDir = System.getProperty("server.home")+File.separator+"temp"+File.separator+"reports"+File.separator+"MDC";
	File dir = new File(baseDir);
	if(!dir.exists())
	{dir.mkdirs();}
	 fileName =baseDir+File.separator+"Update_"+regID+".txt";
	 isLLTSBasedReports = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS"));
    }

    /**
     * Adds a status object only for domains not yet present, so a repeat call from
     * updateDomainProps keeps existing per-controller status.
     */
    private void initCount() {
	try {
	    Enumeration dns=domainProps.keys();
	    while(dns.hasMoreElements())
	    {
		String dn=(String)dns.nextElement();
		if(domVsStatus.get(dn)==null){
		    MultiDCStatus statusObj = new MultiDCStatus((ArrayList)domainProps.get(dn));
		    domVsStatus.put(dn, statusObj);
		}
	    }	
	}catch(Exception e) {
	    e.printStackTrace();
	}
    }

    public void setRemoveGuids(boolean flag){
	removeGuids = flag;
    }

    public void setDomainProps(int totalDCCount, Hashtable domainProps){
	this.totalDCCount = totalDCCount;
	this.domainProps = domainProps;
	initCount();
    }

    /**
     * Requires setDomainProps to have run first, since it merges into the existing domainProps
     * map.
     */
    public void updateDomainProps(int totalDCCount, Hashtable domainProps){
	this.totalDCCount += totalDCCount;
	this.domainProps.putAll(domainProps);
	initCount();
    }

    /**
     * Each controller calls this once when done; with totalDCCount 3, only the third call sets
     * last and runs the final flush.
     */
    public void updateFinishedCount(){
	boolean last;
	synchronized(obj){
	    completedDCCount++;
	    last = completedDCCount == totalDCCount;
	}
	// The final flush runs only when every registered domain controller has finished. The check
	// uses the value taken inside the lock, so only the call that reaches the exact total does the
	// work.
	if(last){
	    try {
		// Detaches the pending batch so processData works on a stable map.
		guidPropToProcess = guidProp;
		guidProp = new Hashtable();
		processData();
		// Wakes threads waiting on this instance after the rows are in the table and before the
		// queue is updated.
		synchronized(this){
		    try {
			notifyAll();
		    } catch(Exception e) {
			e.printStackTrace();
		    }
		}
		updateQueue();
	    }catch(Exception e) {
		e.printStackTrace();
	    }
	    if(removeGuids)
	    {
		// Lowers each GUID's remaining-controller count by the domain's error controller count.
		offsetErrorDCs();
	    }
	    isCompleted = true;
	   

	}
    }

    /**
     * Writes the pending rows to a file and loads them into the MDC result table.
     */

    private void processData()
    {
	try 
	{
	    String tableName =  "MDC_"+regID;
	    reportLogger.log(Level.INFO,"Starting processData");
	    writeToFile();
	    guidPropToProcess = null;

	    // For regID 7, the first batch creates and loads MDC_7; later batches load MDC_7_temp,
	    // merge it into MDC_7 and drop it.
	    if(!this.first)
	    { 
		tableName = tableName + "_temp";
	    }

	    //create table .... 
	    QueueUtil.createMDCTempTable(tableName, MultiDCUtil.getMultiDCTableColumns(this.attributeList));

	    if(count>0)
	    {
		dumpToTable(tableName);
	    }

	    deleteFile();

	    if(!this.first)//mergeTables
	    {    
		mergeTables();
		QueueUtil.dropTempTable(tableName);
	    }
	    else
	    {
		this.first=false;
	    }
	}
	catch (Exception e) 
	{
	    e.printStackTrace();
	}
    }

    /**
     *First write the properties of guidPropToProcess to file.
     */

    private void writeToFile()
    {
	try 
	{
	    PrintWriter writer = getWriter();
	    Hashtable attributeProps = MultiDCUtil.getMultiDCTableAttribProps(this.attributeList);
	    Enumeration e = guidPropToProcess.keys();

	    while(e.hasMoreElements())
	    {
		String guid = (String)e.nextElement();

		Hashtable values = (Hashtable)guidPropToProcess.get(guid);
		String rowString = getRowString(guid,values,attributeProps);
		writer.println(rowString);
	    }

	    writer.flush();
	    writer.close();  
	} 
	catch (Exception e) 
	{
	    e.printStackTrace();
	}
    }

    /**
     *Load the written file into the given table.
     */

    private void dumpToTable(String tableName)
    {
       String sql=null;
	if(fileName!=null)
	{
	    try{
		File file = new File(fileName);
		String columns = MultiDCUtil.getColumnOrder(this.columnOrder);
		String filePath = file.getCanonicalPath();
		// The load query gets the canonical path with forward slashes only.
		filePath = filePath.replace('\\', '/');
		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		// Field separator tab, line end CRLF, quote character a double quote.
		sql = queryGen.loadDataQuery(tableName, columns, filePath,"\t", "\r\n", "\"", null);
		DBUtil.executeQuery(sql);
		
	    }
	    catch(Exception exp)
	    {
		reportLogger.log(Level.INFO,"Exception while Dumping the file with sql : "+sql);
		exp.printStackTrace();

	    }
	}
    }

    /**
     *Merge temp table with table to be updated.
     */

    private void mergeTables()
    {

	String targetTableName = "MDC_"+regID;
	String tempTableName = "MDC_"+regID+"_temp";
	String primaryCol = targetTableName+".OBJECT_GUID = "+tempTableName+".OBJECT_GUID";

	QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
	// Existing GUIDs are updated from the temp table first, then GUIDs not yet in the target are
	// inserted, both matched on OBJECT_GUID.
	String updQry = queryGen.getMDCUpdateQuery(targetTableName, tempTableName, this.columnOrder, primaryCol);
	String insQry = queryGen.getInsertQuery(targetTableName, tempTableName, this.columnOrder, primaryCol);

	DBUtil.executeQuery(updQry);
	DBUtil.executeQuery(insQry);
    }

    /**
     *Get the row string to be written to the file.
     */

    private String getRowString(String guid, Hashtable attributeValues, Hashtable attributeProps)
    {
	// The column list restarts with OBJECT_GUID for every row; since attributeProps is the same
	// map for all rows in a batch, every row yields the same order.
	columnOrder.clear();
	columnOrder.add("OBJECT_GUID");
	StringBuilder rowString = new StringBuilder(guid);

	Enumeration e = attributeProps.keys();
	while(e.hasMoreElements())
	{
	    String tableName = (String)e.nextElement();

	    ArrayList attribList = (ArrayList)attributeProps.get(tableName);
	    for(int j=0;j<attribList.size();j++)
	    {
		Properties p = (Properties)attribList.get(j);
		String ldapName = p.getProperty("ATTRIB_LDAP_NAME");
		// objectGUID is skipped because the guid already leads the row, and a column name seen
		// earlier is written once; with columns A and B the row is guid, delimiter, value A,
		// delimiter, value B, and an absent value is appended as the text null.
		if(!ldapName.equalsIgnoreCase("objectGUID"))
		{
		    String values = (String) attributeValues.get(ldapName);
		    if(!columnOrder.contains(p.getProperty("ATTRIB_COLUMN_NAME")))
		    {
			rowString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+values);
			columnOrder.add(p.getProperty("ATTRIB_COLUMN_NAME"));
		    }
		}
	    }
	}

	return rowString.toString();
    }

    /**
     *Call <code>QueueHandler</code> methods to post the MDC result table
     *for the object ids.
     */

    private void updateQueue()
    {
	try {
	    //need to pass on the tableName...
	    //so that we read from the newly created table....
	    String targetTableName = "MDC_"+regID;
	    ArrayList objectIds=null;
	    
	    // A non-empty object id list wins; otherwise the single objectId is posted.
	    if(!objIdsList.isEmpty())
	    {
		objectIds = objIdsList;
	    }
	    else
	    {
		objectIds = new ArrayList();
		objectIds.add(objectId);
	    }

	    // Registers for the result columns, posts MDC_<regID> as native data, then deregisters the
	    // same id.
	    Long queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, MultiDCUtil.getMultiDCTableColumns(this.attributeList));

	    QueueHandler.getInstance().postNativeData(queueRegID, targetTableName);
	    QueueHandler.getInstance().deRegister(queueRegID);
	}catch(Exception exp)
	{
	    System.out.println("Exception while updateing DB from multi dc");
	    exp.printStackTrace();
	}
    }
    

     private PrintWriter getWriter() throws Exception
     {
	// Opened without append, so each batch replaces the previous file's contents.
	FileOutputStream fStream = new FileOutputStream(fileName,false);

	OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream, QueueUtil.getFileEncoding());
	return new PrintWriter(oStreamWriter, false);
     }

    /**
     * Once the file data is loaded to DB delete the file.
     */

    private void deleteFile()
    {
	try {
	    if(fileName!=null)
	    {
		File file = new File(fileName);
		boolean del = file.delete();
		if(!del){
		    reportLogger.log(Level.INFO,"unable to delete file:: "+fileName);
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public void setDCStatus(String domainName, String DCName,Integer statusStr){
	// The status getters and setters assume the domain was registered through setDomainProps; an
	// unknown domain has no status object.
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	status.setDCStatus(DCName,statusStr);
    }

    public void setDCErrorMessage(String domainName, String DCName,String statusStr){
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	status.setDCErrorMessage(DCName,statusStr);
    }

    public void setErrContainer(String domainName, String DCName,String container){
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	status.setErrContainer(DCName,container);	
    }

    private void updateCount(String domainName, long dcIndex){
	ArrayList domDCList = (ArrayList)domainProps.get(domainName);
	// dcIndex selects the controller name from the domain's list, whose count that domain's status
	// object then updates.
	String dcString = (String)domDCList.get((int)dcIndex);
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	status.updateCount(dcString);
    }

    /**
     * Null until the final flush in updateFinishedCount has finished.
     */
    public String getResultTableName(){
	if(isCompleted) {
	    return "MDC_"+regID;
	}
	return null;
    }

    public void dropTempTable()
    {
	// Drops the result table MDC_<regID> itself, not the _temp table.
	QueueUtil.dropTempTable("MDC_"+regID);
    }

    public Hashtable getCount(String domainName){
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	return status.getDCVsCount();
    }

    public Hashtable getStatus(String domainName){
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	return status.getDCVsStatus();
    }

    public Hashtable getDCStatus(String domainName){
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	return status.getDCStatus();
    }

    public Hashtable getUnreachableContainers(String domainName){
	MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domainName);
	return status.getDCVsErrorContainers();
    }

    public void updateCount(String waadTenantId){
	// Credits the controller at index 0 of that key's list.
	updateCount(waadTenantId,0);
    }

    public void addRow(String domainName, int dcIndex,Properties prop) 
    {
	String guid = null;
	boolean holding = false;
	try {
	    guid = MultiDCUtil.getGuid(prop);
	    // A row without a GUID is logged and dropped, and no controller count is updated.
	    if(guid == null){
		reportLogger.log(Level.INFO,"Properties from Native of ResultProcessor : "+prop+", with DC index : "+dcIndex);
		return;
	    }
	    // For a domain with 3 controllers, a GUID's first row stores 2, then 1, then 0; the count
	    // does not go below 0 here.
	    if(removeGuids)
	    {
		String dcName = (String)((ArrayList)domainProps.get(domainName)).get(dcIndex);
		Hashtable guidVsDCcount = (Hashtable)domainVsDCGuids.get(domainName);
		if(guidVsDCcount == null){
		    guidVsDCcount = new Hashtable();
		    domainVsDCGuids.put(domainName,guidVsDCcount);
		}
		Integer guidDCCount = (Integer)guidVsDCcount.get(guid);
		if(guidDCCount == null){
		    guidDCCount = ((ArrayList)domainProps.get(domainName)).size();
		}
		if(guidDCCount.intValue()>=1){
		    guidDCCount--;
		}
		guidVsDCcount.put(guid,guidDCCount);
	    }

	    // Spins until this thread owns the GUID; holding makes sure the catch block releases it if
	    // anything fails.
	    while(!processingguids.add(guid))
	    {
		Thread.sleep(0, 100);
	    }
	    holding = true;

	    Hashtable attributeValues = null;

	    synchronized(syncObj)
	    {
		attributeValues =(Hashtable) guidProp.get(guid);
	    }

	    // A first-seen GUID gets the last objectClass value, with inetOrgPerson stored as user.
	    if(attributeValues == null)
	    {
		attributeValues = new Hashtable();

		ArrayList v = (ArrayList)prop.get("objectClass");
		if(v != null) {
		    String objClass = (String)v.get(v.size()-1);
		    if(objClass.equalsIgnoreCase("inetOrgPerson")){
			objClass = "user";
		    }
		    attributeValues.put("objectClass", objClass);
		}
	    }

	    for(int i=0;i<attributeList.size();i++)
	    {
		Properties p = (Properties)attributeList.get(i);
		String ldapName = p.getProperty("ATTRIB_LDAP_NAME");
		String colName = p.getProperty("ATTRIB_COLUMN_NAME");
		String values= null;

		values =(String) attributeValues.get(ldapName);
		// Missing values are seeded with -1 for the three timestamp attributes and 0 otherwise, so
		// the numeric parsing below always has a number.
		if(values == null)
		{
		    values = (String)getInitialValue(ldapName);
		    attributeValues.put(ldapName, values);
		}
		else {
		    values = (String)attributeValues.get(ldapName);
		}

		// Stays 0 when this controller sent no value for the attribute.
		String value = "0";
		ArrayList nativeValues = (ArrayList)prop.get(ldapName);
		if(ldapName.equalsIgnoreCase("objectSid") && prop.get(ldapName) == null){
		    nativeValues = (ArrayList)prop.get("objectSid");
		}
		if(nativeValues != null && nativeValues.size() > 0)
		{
		    try {
			value = (String)nativeValues.get(0);
		    } catch (Exception e) {
			reportLogger.log(Level.INFO,"Error in getting native properties of ResultProcessor : "+nativeValues);
		    }
		}
		String currentVal = null;
		String dc = null;

		currentVal =(String) attributeValues.get(ldapName);
		// Counts are summed across controllers: stored 3 plus native 5 gives 8. A non-numeric
		// value throws, the catch releases the GUID, and the row is not stored.
		if(ldapName.equalsIgnoreCase("logonCount") || ldapName.equalsIgnoreCase("badPwdCount"))
		{
		    long curVal = Long.parseLong(currentVal);
		    long nativeVal = Long.parseLong(value);
		    curVal+=nativeVal;
		    values = String.valueOf(curVal);
		}
		else if(ldapName.equalsIgnoreCase("lastLogon"))
		{
		    long curVal = Long.parseLong(currentVal);
		    long nativeLLT = Long.parseLong(value);
		    dc = (String)((ArrayList)domainProps.get(domainName)).get(dcIndex);
		    if(isLLTSBasedReports) /*Adding LLTS value also to the nativeLLT to get the maximum Logon time*/
		    {
			// With LLTS reports on, the larger of lastLogon and lastLogonTimestamp is used; a
			// missing timestamp counts as 0.
			long nativeLLTS = prop.get("lastLogonTimestamp") == null ? 0 : Long.parseLong((String)((ArrayList)prop.get("lastLogonTimestamp")).get(0));
			nativeLLT = nativeLLT < nativeLLTS ? nativeLLTS : nativeLLT;
		    }
		    if(curVal < nativeLLT)
		    {
			curVal = nativeLLT;
		    }
		    else
		    {
			dc = (String)attributeValues.get("distinguishedName");
		    }
		    values = String.valueOf(curVal);
		}
		else if(ldapName.equalsIgnoreCase("badPasswordTime")) {
		    long curVal = Long.parseLong(currentVal);
		    long nativeBPT = Long.parseLong(value);
		    if(curVal < nativeBPT)
		    {
			curVal = nativeBPT;
		    }
		    values = String.valueOf(curVal);
		}
		else if(values.equalsIgnoreCase((String)getInitialValue(ldapName)))
		{
		    values=value;	
		}
		if((ldapName.equalsIgnoreCase("lastLogonTimestamp") || ldapName.equalsIgnoreCase("distinguishedName")) && attributeValues.contains(ldapName)) {
		    continue;
		} 
		attributeValues.put(ldapName, values);
		if(ldapName.equalsIgnoreCase("lastLogon"))
		{
		    // The distinguishedName entry is overwritten with the controller chosen above.
		    attributeValues.put("distinguishedName", dc);
		    if(isLLTSBasedReports)
		    {
			attributeValues.put("lastLogonTimestamp", values);
		    }
		}
	    }

	    synchronized(syncObj)
	    {
		guidProp.put(guid,attributeValues);
		processingguids.remove(guid);
		holding = false;

		// Flushes inside syncObj, so other threads adding rows wait at this lock until the batch
		// has been written and loaded.
		if(guidProp.size() >= threshold)
		{
		    this.guidPropToProcess = guidProp;
		    guidProp = new Hashtable();
		    processData();
		    count = 0;

		}else{
		    count++;
		}
	    }
	    // Counts the row against its controller only after the row has been stored.
	    updateCount(domainName,dcIndex);
	}catch(Exception e) {
	    if(holding){
		processingguids.remove(guid);
	    }
	    e.printStackTrace();
	}
    }

    private Object getInitialValue(String ldapName){
		

	// These three timestamps start at -1 so that any real value is larger; all other attributes
	// start at 0.
	if(ldapName.equalsIgnoreCase("lastLogon") || ldapName.equalsIgnoreCase("lastLogonTimestamp") || ldapName.equalsIgnoreCase("badPasswordTime") ){
	    return "-1";
	}else{
	    return "0";
	}
    }

    private void offsetErrorDCs(){
	Enumeration e = domainVsDCGuids.keys();
	while(e.hasMoreElements()){
	    String domain = (String)e.nextElement();
	    Hashtable guidVsDCCount = (Hashtable)domainVsDCGuids.get(domain);

	    MultiDCStatus status = (MultiDCStatus)domVsStatus.get(domain);
	    int errdcs = status.getErrorDCs().size();

	    Enumeration e1 = guidVsDCCount.keys();
	    while(e1.hasMoreElements()){
		String guid = (String)e1.nextElement();
		Integer guidDCCount = (Integer)guidVsDCCount.get(guid);
		// A GUID left at 1 in a domain with one error controller ends at 0; one already at 0
		// becomes -1.
		guidDCCount = guidDCCount - errdcs;
		guidVsDCCount.put(guid,guidDCCount);
	    }
	}
    }
}
