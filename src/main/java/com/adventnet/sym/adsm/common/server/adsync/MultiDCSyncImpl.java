/*
 * Forwards directory objects read from a single domain controller into a multi-DC result, keeping
 * the attributes whose values differ between controllers. setProperties must run first. It reads
 * the queue id, result register id, shared DC status table, DC name and temp-table flag from the
 * supplied hash, and fixes the list of per-DC attributes. Each addRow then wraps the GUID in
 * braces and looks up the object's unique id. It optionally queues a result-table row, copies the
 * per-DC attributes into a new Properties tagged with the DC name, and hands that to the result
 * processor. The timing fields add up the milliseconds spent in each phase across all calls.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.multidc.ADSyncMultiDCResultProcessor;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.RowUtil;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiDCSyncImpl extends BaseSyncImpl
{
    private static Logger logger= Logger.getLogger("ADSyncLogger");
    protected String tableKey = "UNIQUE_ID";
    /**
     * The only entry put into tableNames by setProperties, so it is the single table createRows
     * fills.
     */
    protected String resultTableName = null;
    private Hashtable otherPropertiesHash;

    private Long resultRegisterId = null;
    private Integer queueId = null;
    private ArrayList<String> multiDCAttributes = null;

    /**
     * Shared status table supplied through setProperties; addRow overwrites its COUNT entry with
     * the running object count.
     */
    private Hashtable dcStatusObject =null;
    int count = 0;
    private String dcName = null;
    private ADSyncMultiDCResultProcessor resultProcessor = null;
    protected Boolean needTempTableUpdate = Boolean.FALSE;

    /**
     * Running totals in milliseconds per addRow phase; startTime is reset before each phase and
     * the elapsed time is added here.
     */
    Long objectGuidTime = 0L;
    Long addDBRowValueTime = 0L;
    Long needTempTableUpdateTime = 0L;
    Long newPropTime = 0L;
    Long ResultDataHandlerTime = 0L;
    Long resultProcessorTime = 0L;
    Long startTime =0L;
    
    public MultiDCSyncImpl(String tableName)
    {
        resultTableName = tableName;
    }
    
    @Override
    public void addRow(Properties prop)
    {
        // The count is raised before the GUID check, so objects that are skipped for having no
        // objectGUID are still counted.
        dcStatusObject.put("COUNT",++count);
        try
        {
        	startTime =System.currentTimeMillis();
            ArrayList objectGUID = (ArrayList)prop.get("objectGUID");
            if(objectGUID == null || objectGUID.isEmpty())
            {
                return ;
            }

            // Only the first GUID value is used; for example "ab12" becomes "{ab12}".
            String guid = "{"+ (String)objectGUID.get(0) + "}";

            ArrayList<String> resultGuid = new ArrayList<String>();
            resultGuid.add(guid);  
            // Replaces the list in prop so createRows and the result processor see the braced
            // form.
            prop.put("objectGUID", resultGuid);
            objectGuidTime = objectGuidTime +( System.currentTimeMillis() - startTime);
            
            startTime =System.currentTimeMillis();
            // May yield null; createRows then drops the table row and newProp gets no unique_id.
            String uniqueId = ObjectUVHCache.getUniqueIdForGuid(guid, objClass.getId(), domainName);
            addDBRowValueTime = addDBRowValueTime + ( System.currentTimeMillis() - startTime);
            
            startTime =System.currentTimeMillis();
            if(needTempTableUpdate)
            {

                Hashtable tableRowMap = new Hashtable();
                Hashtable uiValues = new Hashtable();
                // tableNames holds only resultTableName, so this loop runs once.
                for(int i=0; i < tableNames.size(); i++)
                {
                    String tableName =(String) tableNames.get(i);

                    ArrayList attributeList =(ArrayList) attributeProps.get(tableName);
                    createRows(tableName, attributeList, tableRowMap, prop, uiValues, guid, uniqueId);            
                }

                // Sends the built rows under queueRegID to the queue resolved from "MultiDCQueue"
                // in setProperties.
                QueueHandler.getInstance().getQueue(queueId).updateData(queueRegID, tableRowMap);
            }
            needTempTableUpdateTime = needTempTableUpdateTime + ( System.currentTimeMillis() - startTime);
            
            startTime =System.currentTimeMillis();
            Properties newProp = new Properties();

            Iterator itr = multiDCAttributes.iterator();

            while(itr.hasNext())
            {
                String ldapName = (String)itr.next();

                addValueToProp(ldapName, prop, newProp);
            }

            //put the unique id and the DC name
            if(uniqueId != null)
            {
                newProp.put("unique_id",uniqueId);
            }

            // This key carries the controller's name, not the object's distinguished name, so rows
            // from different controllers can be told apart.
            newProp.put("DISTINGUISHED_NAME", dcName);            
            newPropTime = newPropTime + ( System.currentTimeMillis() - startTime);
            
            startTime =System.currentTimeMillis();
            ResultDataHandler.getInstance().getMultiDCSyncProcessor().updateData(resultRegisterId, uniqueId);
            
            ResultDataHandlerTime = ResultDataHandlerTime + ( System.currentTimeMillis() - startTime);
            startTime =System.currentTimeMillis();
            // getResultProcessor may return null in setProperties; in that case the values are
            // built but not passed on.
            if(resultProcessor != null)
            {
                resultProcessor.addRow(newProp,dcName);
            }
            resultProcessorTime = resultProcessorTime + ( System.currentTimeMillis() - startTime);
        }
        catch(Exception e)
        {
            // The exception is not rethrown, so one bad object only sets the inherited flag and
            // the sync goes on to the next row.
            exceptionOccured = Boolean.TRUE;
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception in addRow in MultiDCSyncImpl for object "+prop);
        }
    }



    /**
     * Copies only the first value of the attribute as a string; an attribute that is absent or
     * empty is left out of newProp rather than set to null.
     */
    protected void addValueToProp(String ldapName,Properties prop ,Properties newProp) throws Exception
    {
        ArrayList values = (ArrayList)prop.get(ldapName);

        if(values == null || values.isEmpty())
        {
            return;
        }

            String value =  values.get(0).toString();

            newProp.put(ldapName,value.toString());
    }


    /**
     * Builds one delimited row: the escaped, quoted unique id, then, for each attribute in list
     * order, the delimiter and either the escaped, quoted first value or the database null marker.
     * Column order therefore follows attributeList. For example, two attributes where only the
     * second has a value give the id, then the delimiter and null marker, then the delimiter and
     * the quoted value.
     */
    @Override
    protected void createRows( String tableName,
                            ArrayList attributeList,
                            Hashtable tableRowMap,
                            Properties prop,
                            Hashtable uiValues,
                            String guid,String uniqueId) throws Exception
    {
        StringBuilder tableString = new StringBuilder();
        if(uniqueId!= null)
        {        
            EscapeUtil.appendEscapedQuotedString(uniqueId, tableString);
        }

        for(int j =0; j< attributeList.size();j++)
        {
            Properties p = (Properties)attributeList.get(j);

            String ldapName =(String) p.get("ATTRIB_LDAP_NAME");
            String columnName= (String)p.get("ATTRIB_COLUMN_NAME");
            Integer attributeId = (Integer)p.get("ATTRIB_ID");
          

           QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);

            ArrayList values = (ArrayList)prop.get(ldapName);

            // Values come from RowUtil's per-column customization of prop, and these values are
            // what the row uses.
            values = RowUtil.getDBCustomizedValues(domainName,columnName,ldapName,prop,new Hashtable(),rb);
  

            String value = null;

            if(values != null && !values.isEmpty())
            {
                value =  values.get(0).toString();

                // uiValues is keyed by attribute id and keeps the raw value, before escaping.
                uiValues.put(attributeId, value);

                value = EscapeUtil.getEscapedQuotedString(value);
            }
            else
            {
                value = queryGen.getDBNullValue();
            }
            tableString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER   +  value);
        }

        Hashtable hash = new Hashtable();


        // Without a unique id the row string is discarded and the table maps to an empty hash, so
        // no row reaches the queue.
        if(uniqueId!=null)
        {
            hash.put(uniqueId, tableString.toString());
        }

        // Replaces any earlier entry for the same table in tableRowMap.
        tableRowMap.put(tableName, hash);
    }


/**
 * Must be called before addRow. It fills every field that addRow reads, including dcStatusObject,
 * queueId and multiDCAttributes.
 */
@Override
   public void setProperties (String domainName,
                               String baseTableName,
                               String objectType,
                               Long queueRegID,
                               boolean isFullSync,
                               SidQueue queue,
                               ArrayList multiValueTables,
                               Hashtable tableColumns,
                               PrintWriter writer,String tempTableName, Hashtable managerHash, Hashtable otherPropertiesHash)
   {
        this.domainName = domainName;
        this.baseTableName = baseTableName;
        this.objectType = objectType;
        this.queueRegID = queueRegID;
        tableNames = new ArrayList();
        tableNames.add(resultTableName);
        this.attributeProps = tableColumns;
        this.otherPropertiesHash = otherPropertiesHash;
       queueId = QueueHandler.getInstance().getObjectIdFromQueueName("MultiDCQueue").intValue();
       resultRegisterId = (Long) otherPropertiesHash.get("RESULT_REGISTER_ID");
      
       dcStatusObject = (Hashtable)otherPropertiesHash.get("DC_STATUS_OBJECT");
       dcName = (String) otherPropertiesHash.get("DC_NAME");
       needTempTableUpdate =  (Boolean) otherPropertiesHash.get("needTempTableUpdate");
       objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);

        // User objects carry badPasswordTime as their third per-DC attribute; every other base
        // table gets pwdLastSet instead.
        if(baseTableName.equals("ADSMUserGeneralDetails")) {
            multiDCAttributes = new ArrayList<String>();
            multiDCAttributes.add("lastLogon");
            multiDCAttributes.add("lastLogonTimestamp");
            multiDCAttributes.add("badPasswordTime");
        } else {
            multiDCAttributes = new ArrayList<String>();
            multiDCAttributes.add("lastLogon");
            multiDCAttributes.add("lastLogonTimestamp");
            multiDCAttributes.add("pwdLastSet");
        }

        resultProcessor = ResultDataHandler.getInstance().getMultiDCSyncProcessor().getResultProcessor(resultRegisterId);
   }


}
