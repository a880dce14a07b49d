/*
 * Builds a share-permissions report. For each selected server input, ADHandler.getAllShares
 * enumerates the shares and hands each record back through addRow(Properties), which resolves the
 * trustee SID, indexes one Elasticsearch document and pushes early rows to the live view. start
 * (web request) and executeTask (schedule) both create the index and indexer, then launch an
 * UpdateAction and an Action thread; Action walks the inputs, waits for parked records to drain
 * and calls completedAction. Records whose SID is not cached yet wait in permissionsPropList until
 * addPermissions replays them. The static genIdTableKeyMap links base rows to permission-detail
 * rows per generation and guid, and the export methods route finished generations to
 * ReportExportUtil.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.SIDCacheManager;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the state of one run: generation id, index name, counters, current input and
 * parked records. Both the Action thread and the native callbacks touch that state, which is why
 * addRow and addPermissions are synchronized on the instance.
 */
public class SharesListener extends AbstractNTFSReportsListener
{
    /**
     * Set by the interactive export from whether an export-file password exists for the login.
     * Because the field is static, the value from the most recent export on any instance is the
     * one held.
     */
    private static boolean isPasswordPresent;
    /**
     * Holds the generation's input values as loaded by ListenerUtil.getInputValues during an
     * export; its "trusteesList" entry supplies the input list handed to the export writers.
     */
    private HashMap inputHash = null;

    /**
     * Holds copies of native records that arrived before their trustee SID was in the cache.
     * addRow fills it, addPermissions drains it, and Action.run polls its size under the instance
     * lock until it reaches zero.
     */
    protected ArrayList permissionsPropList = new ArrayList();
    /**
     * A new updater is created and started next to each Action thread, and Action.run shuts it
     * down after the last input, so each run has its own.
     */
    UpdateAction updateAction;

    /**
     * INPUT_ID of the input that Action.run is handling right now. indexRecord copies it into
     * every document, so a record is tagged with whichever input set it last.
     */
    protected Long inputId;
    /**
     * Per-run document counter. start and executeTask reset it to 0 and indexRecord increments it
     * before building each document id.
     */
    private int uniqueDocId = 0;
    
    /*
     * EDIT REFINE RESULT CUSTOMIZATION
     */
    private String EVERYONE_WITH_FULCONTROL_FILTER = "11";
    /**
     * These ids, together with the one above, are forwarded unchanged by the private
     * getRefineResultFilterProps to the inherited overload along with the domain and login.
     */
    private String PERMOF_SELECTED_ACCONTS_FILTER = "13";
    private String PERMOF_SELECTED_GROUPS_MEMBERS_FILTER = "17";


    /**
     * Sets the keys used when writing rows. SHARE_ID is the base-table key that genIdTableKeyMap
     * tracks, LOCATION is the temp-table key that createRows stamps with the guid on child rows,
     * and attrKey is set to "Location".
     */
    public SharesListener()
    {
        tableKey =  "SHARE_ID";
        tempTableKey = "LOCATION";
        attrKey = "Location";

    }
    public Long getCategoryId()
    {
        // Always -1.
        Long categoryId = new Long(-1);
        return categoryId;
    }

    public boolean isResultViewOutputFilterAvailable()
    {
        return true;
    }

    public boolean isPermissionColumnIncluded()
    {
        return true;
    }

    /**
     * Returns a resource-bundle key rather than display text, so the caller is expected to
     * translate it.
     */
    public String getOutputFilterLabelText()
    {
        return "admp.reports.server_report.text.showing_servers_of";
    }

   /**
    * Copies the report definition from the row into the listener fields. A bundle is loaded only
    * if none was set, so a locale-specific bundle loaded earlier is kept. The Elasticsearch index
    * pattern is derived last, after reportId and the table names are in place.
    */
   public void init(Row r)
    {
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        if(rb == null)
            rb = ResourceBundleMgr.getInstance().getBundle();
        title = (String)r.get("REPORT_NAME");
        setESIndexPattern();
    }

    /**
     * Unlike init(Row), this always replaces rb with the bundle for the request locale. It also
     * sets the generation id from the request before the index pattern is derived, so that pattern
     * sees the current generation.
     */
    public void init(HttpServletRequest request, Row r)
    {
        // Called only for its side effect of creating a session when none exists; the returned
        // session is discarded.
        request.getSession();
        Locale locale=request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
         title = (String)r.get("REPORT_NAME");
         setGenerationId(request);
         setESIndexPattern();
    }

    /**
     * Left empty, so start accepts the attribute list exactly as given.
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
    }


    /**
     * A fresh table is built on each call and generationId is read at call time, so this should be
     * called only after the run's generation has been set.
     */
    public Hashtable getQueueProps()
    {
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName",baseTableName);
        tableProps.put("resultTableName",resultTableName);
        tableProps.put("generationId",generationId);
        tableProps.put("resultHandling","updateMultiValues");
        // Queue results are keyed by LOCATION and merged as multi-valued updates.
        tableProps.put("tableKey","LOCATION");
        return tableProps;
    }

    /**
     * No-op. Share data is collected by the Action thread through ADHandler.getAllShares, not by
     * per-object actions.
     */
    protected void doAction(String domainName, Long loginId, String dn, ArrayList attributeList, NativeListener listener) throws Exception
    {

    }

    protected void doAction(String domainName, String directoryPath, String userDn, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception
    {

    }

    /**
     * Adds an INPUT_ID condition on the result table and returns the combined criteria; a null
     * crit starts a new one. For example, with inputObjects ["5","7"] and inputId "7" the
     * condition is INPUT_ID = "7", and with inputId "9" it is INPUT_ID = 0. Any exception is
     * printed and the criteria built so far is returned.
     */
    public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria crit, String inputId)
    {
        try
        {
            String columnName = "INPUT_ID";
            // contains uses equals, so inputId matches only when the list holds equal String
            // values.
            ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
            // If a selection exists and does not include this input, the criteria is set to match
            // INPUT_ID = 0, which yields no rows. An empty selection falls through and filters on
            // the requested input.
            if(!inputObjects.contains(inputId) && inputObjects.size() != 0)
            {
                // the requested input is not part of the selection, so match nothing
                if(crit == null)
                {
                    crit = new Criteria(new Column(resultTableName,columnName),Long.valueOf(0L),0);
                }
                else
                {
                    crit = crit.and(new Criteria(new Column(resultTableName,columnName),Long.valueOf(0L),0));
                }
            }
            else if(crit == null)
            {
                crit = new Criteria(new Column(resultTableName,columnName),inputId,0);
            }
            else
            {
                crit = crit.and(new Criteria(new Column(resultTableName,columnName),inputId,0));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Creates a new Elasticsearch index from indexPattern and stores its name in indexName, where
     * indexRecord reads it. If creation fails, indexName keeps whatever value it already had and
     * the run goes on.
     */
    public void dropAndCreateTable()
    {
        try
        {
            indexName = ESUtil.createIndex(this.indexPattern);
            reportLogger.log(Level.INFO, "IndexName "+indexName+" used for generationId "+generationId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            String message = e.getMessage();
            System.out.println("Exception message :  "+message);
        }
    }

    /**
     * Converts the raw native values of one attribute into column values. It starts from the
     * inherited conversion and then overrides it for the two count columns, LOCAL_PATH, and every
     * column fed by the "permission" attribute. Permission columns yield one entry per permission
     * entry in the same order, so position k lines up across columns in createRows, with the
     * DISTINGUISHED_NAME exception noted below.
     */
    public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop)
    {
        ArrayList ret = super.getDBCustomizedValues(columnName, ldapName, prop);
        // values is null when the record lacks the attribute. Only the LOCAL_PATH branch checks
        // for that.
        ArrayList values = (ArrayList)prop.get(ldapName);
        // Count columns read element 0 and parse it as a Long. A missing or empty value, or text
        // that is not a number, throws here.
        if (columnName.equalsIgnoreCase("MAX_USER_COUNT"))
        {
            ret = new ArrayList();
            ret.add(new Long((String)values.get(0)));
        }
        if (columnName.equalsIgnoreCase("CURRENT_USER_COUNT"))
        {
            ret = new ArrayList();
            ret.add(new Long((String)values.get(0)));
        }
        // A missing or empty local path becomes "-", the same placeholder that createRows and
        // indexRecord use for absent values.
        if (columnName.equalsIgnoreCase("LOCAL_PATH"))
        {
            ret = new ArrayList();
            if ((values != null) && (values.size() != 0))
            {
                ret.add((String)values.get(0));
            }
            else
            {
                ret.add("-");
            }
        }
        // Each element of "permission" is a Properties whose fields are lists, and only element 0
        // of each field is read.
        if (ldapName.equalsIgnoreCase("permission"))
        {
            ret = new ArrayList();
            for (int i = 0; i < values.size(); i++)
            {
                Properties p = (Properties)values.get(i);
                if (columnName.equalsIgnoreCase("ACE_TYPE"))
                {
                    ArrayList val = (ArrayList)p.get("aceType");
                    // This field is stored as a resource-bundle key and translated with rb, so the
                    // stored text follows the listener's locale. ResourceBundle.getString throws
                    // when the key is missing from the bundle.
                    ret.add(rb.getString((String)val.get(0)));
                }
                else if (columnName.equalsIgnoreCase("APPLIES_TO"))
                {
                    ArrayList val = (ArrayList)p.get("appliesTo");
                    ret.add(rb.getString((String)val.get(0)));
                }
                else if (columnName.equalsIgnoreCase("SECURITY_PRINCIPAL"))
                {
                    // Trustee names, like the SIDs further down, are stored untranslated.
                    ArrayList val = (ArrayList)p.get("trustee");
                    ret.add((String)val.get(0));
                }
               else if (columnName.equalsIgnoreCase("DISTINGUISHED_NAME"))
               {
                  // Permission entries with no domain, or an empty domain list, add nothing. For
                  // this column the result can therefore be shorter than the permission list.
                  if(p.get("domain")!=null){
                    ArrayList val = (ArrayList)p.get("domain");
                    if(val.size()>0){
                       ret.add((String)val.get(0));
                   }
               }
               }
                else if (columnName.equalsIgnoreCase("INHERITED_ACE"))
                {
                    ArrayList val = (ArrayList)p.get("inheritedAce");
                    ret.add(rb.getString((String)val.get(0)));
                }
                else if (columnName.equalsIgnoreCase("PERMISSION_TYPE"))
                {
                    ArrayList val = (ArrayList)p.get("permissionType");
                    ret.add(rb.getString((String)val.get(0)));
                }
                else if (columnName.equalsIgnoreCase("TRUSTEE_SID"))
                {
                    ArrayList val = (ArrayList)p.get("sid");
                    ret.add((String)val.get(0));
                }
                else if (columnName.equalsIgnoreCase("PERMISSIONS"))
                {
                    ArrayList val = (ArrayList)p.get("permissionStr");
                    // Only element 0 of permissionStr is used, and its type decides which of the
                    // two branches below handles it.
                    Object object = val.get(0);
                    // Permissions may come as a list of resource keys or as one comma-joined
                    // string. Each key is translated and the results are joined with ", ".
                    if(object instanceof List)
                    {
                        ArrayList permList = (ArrayList)object;
                        StringBuffer permissionsBuffer = new StringBuffer();
                        for (int j = 0; j < permList.size(); j++)
                        {
                            if (j == 0)
                            {
                                permissionsBuffer.append(rb.getString((String)permList.get(j)));
                            }
                            else
                            {
                                permissionsBuffer.append(", ");
                                permissionsBuffer.append(rb.getString((String)permList.get(j)));
                            } 
                        }
                        // An empty translated result is stored as a single space rather than as an
                        // empty string. getSelectQuery filters on that space.
                        if(permissionsBuffer.toString().equals("")){
                            ret.add(" ");
                        } else {
                            ret.add(permissionsBuffer.toString());
                        }

                    } else if(object instanceof String)
                    {
                        String permString = (String)object;
                        // split does not trim, so for "a, b" the second key looked up is " b" with
                        // its leading space.
                        String[] permList = permString.split(",");
                        StringBuffer permissionsBuffer = new StringBuffer();
                        for (int j = 0; j < permList.length; j++)
                        {
                            if (j == 0)
                            {
                                permissionsBuffer.append(rb.getString(permList[j]));
                            }
                            else
                            {
                                permissionsBuffer.append(", ");
                                permissionsBuffer.append(rb.getString(permList[j]));
                            } 
                        }
                        if(permissionsBuffer.toString().equals("")){
                            ret.add(" ");
                        } else {
                            ret.add(permissionsBuffer.toString());
                        }
                    }

                }
            }
        }
        return ret;
    }

    /**
     * Writes one record into the per-table row maps. For each table the report uses, it fetches
     * that table's attributes and then either builds string rows for the permission details table
     * or hands off to createRows. Any exception is printed and the remaining tables are skipped.
     */
    public void addRow(Properties prop,String guid,Hashtable tableRowMap,
            Hashtable relationalTableRowMap, Properties uiValues, Hashtable stringRowMap)
    {
        try
        {
            ArrayList values = null;
            ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
            // The base table is moved to index 0 so its row, and its generated key, exist before
            // dependent tables are written.
            int baseTableIndex = tableNames.indexOf(baseTableName);
            // Index 0 needs no move, and -1 (base table not listed) leaves the order unchanged.
            if(baseTableIndex > 0){
                tableNames.remove(baseTableIndex);
                tableNames.add(0,baseTableName);
            }

            // A null writer-table list sends the permission table through createRows under its
            // plain name, just like the other tables.
            ArrayList writerTableList = ReportAttributeHandler.getInstance().getWriterTables();

            for(int i=0;i<tableNames.size();i++)
            {
                String tableName = (String)tableNames.get(i);
                ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName,reportId);

                // The permission details table is written to a table named per generation. Its key
                // is the one recorded for this guid when the base row was created, so that base
                // row must already exist.
                if(writerTableList != null && tableName.equalsIgnoreCase("ADSMSharePermissionDetails")) {
                    tableName = tableName+"_"+generationId;
                    Hashtable sidVsAclIdMap = (Hashtable) genIdTableKeyMap.get(generationId);
                    Hashtable sidVsAcl = (Hashtable) sidVsAclIdMap.get(guid);

                    // The key passed is the latest SHARE_ID stored for this guid, converted to a
                    // string, so the detail rows point at the base row that createRows registered.
                    DBWriterUtil.createStringRows(tableName,attributeList, stringRowMap, prop, uiValues, this,tableKey, ((Long)(sidVsAcl.get(tableKey))).toString());

                } else {
                    createRows(tableName,attributeList, tableRowMap,relationalTableRowMap, prop, uiValues, tableKey,guid);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Points every attribute of the permission details table at this generation's table; with
     * generation 42, TABLE_NAME becomes ADSMSharePermissionDetails_42. The Properties are changed
     * in place, so the caller's list sees the new names; bean is not read.
     */
    public void updateAttributeList(ReportBean bean, ArrayList attributeList)
    {
        String generatedTableName = "ADSMSharePermissionDetails_"+generationId;

        for(int i=0; i<attributeList.size(); i++){
            Properties prop = (Properties)attributeList.get(i);
            // Every entry must carry TABLE_NAME. An entry without it makes equalsIgnoreCase throw
            // a NullPointerException.
            String tableName = prop.getProperty("TABLE_NAME");
            if(tableName.equalsIgnoreCase("ADSMSharePermissionDetails"))
                prop.put("TABLE_NAME",generatedTableName);
        }

    }

    /**
     * Builds the rows for one table from a record. Single-valued attributes all fill one shared
     * row r, while multi-valued attributes (relational type 1) spread across child rows by value
     * position. The shared row is registered per guid in genIdTableKeyMap the first time it is
     * seen. Rows go to tableRowMap when the last attribute is of type 0, and otherwise to
     * relationalTableRowMap when there are any. View attributes also feed uiValues.
     */
    public void createRows(String tableName,ArrayList attributeList,Hashtable tableRowMap,
            Hashtable relationalTableRowMap, Properties prop,
            Properties uiValues, String tableKey,String guid) throws Exception
    {
        ArrayList rowList = new ArrayList();
        ArrayList values = null;
        ArrayList multipleTableRowList = new ArrayList();
        Integer relationalType = null;
        Row r = null;
        MetaDataUtil.getTableDefinitionByName(tableName);
        for(int j=0;j<attributeList.size();j++)
        {
            Properties p = (Properties)attributeList.get(j);
            String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            Integer attributeId= (Integer)p.get("ATTRIB_ID");
            relationalType=(Integer)p.get("RELATIONAL_TYPE");
            // A null toBeExecutedAttributeList means every attribute is processed; otherwise only
            // the LDAP names it lists are.
            if((toBeExecutedAttributeList == null)||(toBeExecutedAttributeList.contains(ldapName)))
            {
                values = (ArrayList)prop.get(ldapName);
                // The values come from getDBCustomizedValues, so they are already translated and
                // may hold "-" placeholders.
                values = getDBCustomizedValues(columnName,ldapName,prop);
                StringBuffer buf=new StringBuffer();
                // Relational type 1 means a multi-valued attribute: value k goes into child row k,
                // shared across attributes. The UI text joins all values with commas, after a
                // leading "-".
                if((relationalType.equals(new Integer(1))))
                {
                    buf.append("-") ;
                    if(values != null &&  !values.isEmpty())
                    {
                        for (int k = 0; k < values.size(); k++)
                        {
                            // Each value is cast to String, so a multi-valued column has to
                            // convert to strings in getDBCustomizedValues.
                            String value = (String)values.get(k);
                            Row r1 =null;
                            // Row k may already exist from an earlier multi-valued attribute. So
                            // attributes A and B with two values each give two rows, the first
                            // holding A[0] and B[0] and the second A[1] and B[1].
                            if(multipleTableRowList.size() > k)
                            {
                                r1 = (Row)multipleTableRowList.get(k);
                            }
                            else
                            {
                                r1 = new Row(tableName);
                                // A unique id is drawn only when earlier tables have already
                                // produced rows. That holds because addRow moves the base table to
                                // the front, so its row and the guid's entry in genIdTableKeyMap
                                // exist by then.
                                if(tableRowMap.size() > 0)
                                {
                                    this.getUniqueId(generationId,r1, guid);
                                }
                                multipleTableRowList.add(k,r1);
                            }
                            r1.set(columnName,value);
                            r1.set(tempTableKey,guid);
                            buf.append(value);
                            if(k!=(values.size()-1))
                                buf.append(",");
                        }
                    }
                    else
                    {
                        // With no values, the "-" goes into the shared row r instead of into any
                        // child row.
                        if(r==null)
                        {
                            r = new Row(tableName);
                        }
                        r.set(columnName, "-");
                    }
                }
                else
                {
                    // Single-valued attributes keep only their first value, both in the row and in
                    // the UI text.
                    if(values != null &&  !values.isEmpty())
                    {
                        if (r == null)
                        {
                            r = new Row(tableName);
                        }
                        r.set(columnName, values.get(0));
                        buf.append(values.get(0));
                    }
                    else
                    {
                        if(r==null)
                        {
                            r = new Row(tableName);
                        }
                        r.set(columnName, "-");
                        buf.append("-");
                    }
                }
                // Only attributes in the current view feed uiValues. viewAttributeList must
                // already be loaded, which addRow(Properties) does while updatedCount is below 1.
                if (viewAttributeList.contains(attributeId))
                {
                        uiValues.put(attributeId,buf.toString());
                }
            }
            
        }
        if(r != null){
             // If this generation has no map yet, a new one is started. The put below stores it in
             // either case, so the generation is registered after the first shared row.
             Hashtable sidVsAclIdMap = (Hashtable) genIdTableKeyMap.get(generationId);
             if (sidVsAclIdMap == null) {
                  sidVsAclIdMap = new Hashtable();
             }
             // Only the first row seen for a guid gets generated values and is registered. Later
             // calls for the same guid and generation leave the map alone and add no base row.
             if ((sidVsAclIdMap.get(guid)) == null) {
                  Hashtable securityprincipalMap = new Hashtable();
                  // Fills the row's generated columns. The value of tableKey read from the filled
                  // row then becomes the guid's recorded key, which getUniqueId and addRow later
                  // use.
                  DBUtil.fillGeneratedValues(r);
                  sidVsAclIdMap.put(guid, securityprincipalMap);
                  securityprincipalMap.put(tableKey, r.get(tableKey));
                  rowList.add(r);
            }
            genIdTableKeyMap.put(generationId,sidVsAclIdMap);
        }
        // Child rows are added after the base row, so the base row comes first in rowList.
        if(multipleTableRowList.size()>0)
           rowList.addAll(multipleTableRowList);
        // relationalType holds the value from the last attribute in the list. An empty attribute
        // list leaves it null and this line throws.
        if(relationalType.equals(new Integer(0)))
            tableRowMap.put(tableName,rowList);
        else
        {
            if(rowList.size()>0)
            {
                relationalTableRowMap.put(tableName,rowList);
            }
       }
    }
    /**
     * Called by createRows for each new child row. It needs both the generation entry and the guid
     * entry to exist; otherwise the resulting NullPointerException is caught and printed, and the
     * row gets no key.
     */
    public void getUniqueId(Long generationId,Row r, String guid)
    {
        try
        {
            Hashtable sidVsAclIdMap = (Hashtable)genIdTableKeyMap.get(generationId);
            Hashtable aclIdVsSecurityPrincipal = (Hashtable) sidVsAclIdMap.get(guid);
            // Takes the key stored for this guid out of the map, sets it on the row, and lets
            // DBUtil generate values. The new key is then stored back, so each extra child row
            // gets its own id.
            r.set(tableKey, aclIdVsSecurityPrincipal.remove(tableKey));
            DBUtil.fillGeneratedValues(r);
            aclIdVsSecurityPrincipal.put(tableKey,r.get(tableKey));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns the first SID of the first permission entry, so only one trustee per native record
     * is looked up.
     */
    private  String getSid(Properties prop){
        ArrayList values = (ArrayList)prop.get("permission");
        Properties p = (Properties)values.get(0);
        ArrayList sid = (ArrayList)p.get("sid");
        return (String)sid.get(0);
    }

    /**
     * Uses the first Location value of the record as the share path.
     */
    private  String getLookupServer(Properties prop){
        ArrayList values = (ArrayList)prop.get("Location");
        String pathName = (String)values.get(0);
        // The server name is taken between the leading two characters and the next backslash. For
        // example, "\\srv01\data" gives "srv01". A path with no second backslash makes indexOf
        // return -1, and substring then throws.
        String lookupServer = pathName.substring(2,pathName.indexOf("\\",2));
        return lookupServer;
    }

    /**
     * Merges the cached SID properties into the first permission entry, overwriting any keys the
     * two share.
     */
    private void setProps(Properties prop,Properties sidProp){
        ArrayList values = (ArrayList)prop.get("permission");
        Properties p = (Properties)values.get(0);
        p.putAll(sidProp);
    }
    /**
     * Callback for each native share-permission record. In order it reads the SID, fills the
     * access-mask and criteria fields, looks the SID up with the server taken from the location,
     * parks the record if the SID is unresolved, applies the license limit, and then indexes the
     * record and updates the live view. Being synchronized, it runs one call at a time per
     * listener, and addPermissions shares the same lock.
     */
    public synchronized void addRow(Properties prop)
    {
        reportLogger.log(Level.FINE, "RESULT FROM NATIVE : "+prop);
        // getSid and getLookupServer read element 0 of "permission" and "Location" without checks.
        // A record with no permission entry or no location fails here, outside any try block.
        String sid = getSid(prop);
        try {
            fillAccessMaskProps(prop);
            fillCriteriaFlag(prop);
        }catch (Exception e){
          e.printStackTrace();
        }
        // The server name from the share path decides which server the SID lookup below goes to.
        String lookupServer = getLookupServer(prop);
        Properties props = new Properties();

        try {
            // The cache lookup is keyed by domain, login, SID and lookup server. An exception here
            // is printed and the record is then processed without the SID properties.
            Properties sidProp = SIDCacheManager.getInstance().get(domainName,
              loginId, sid, lookupServer);
            // props is a copy taken before setProps changes the first permission entry, so the
            // record indexed below keeps the fields it arrived with. The parked copy keeps them as
            // well.
            props.putAll(prop);
            if(sidProp == null){
                // When the SID cache has no entry for this trustee yet, the record is parked in
                // permissionsPropList and nothing is indexed for it now. addPermissions later
                // feeds it back through addRow.
                permissionsPropList.add(props);
                return;
            }
            setProps(prop, sidProp);
        }catch(Exception e){
            e.printStackTrace();
        }
       
        // Both noOfObjects and reportId must be set. Otherwise the run is stopped as over the
        // limit and this record is not indexed.
        if(noOfObjects != null && reportId != null)
        {
            if(!noOfObjects.equalsIgnoreCase("unlimited"))
            {
                try
                {
                    // A non-numeric noOfObjects throws here; that is caught below, so for this
                    // record the limit check is skipped.
                    int licensedCount = Integer.parseInt(noOfObjects);
                    // The limit applies when the report id is below 100, or when the licensed
                    // count is exactly 100. For example, with noOfObjects "100" and totalCount 100
                    // the run stops; with "250" on report id 150 it never stops here.
                    if(((reportId.intValue()<100) && (totalCount >= licensedCount)) || ((totalCount >= licensedCount)  && (licensedCount == 100)))
                    {
                        continueAction = false;
                        System.out.println("Number Of Objects exceeded beyond the License Limit");
                        return;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                // The guid is read from props. A record with no guid is dropped before it is
                // counted or indexed.
                String guid = getGuid(props);
                if(guid == null)
                {
                    return;
                }
                // totalCount counts the records accepted for indexing and is the value the license
                // check above compares.
                totalCount++;
                // The view list is reloaded on each record until updatedCount becomes positive;
                // after that, later records reuse the last loaded list.
                if(updatedCount < 1)
                    viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId, loginId);
                Properties uiValues = new Properties();
                indexRecord(props,guid,uiValues);
               
               // guidList keeps each guid once, however many permission records a share produces.
               if (!guidList.contains(guid))
                {
                    guidList.add(guid);
                }
                // Builds the row text for the live view in view-attribute order. For example, a
                // first value "x" and a blank second value give ['x','-'].
                StringBuffer b = new StringBuffer();
                b.append("[");
                for (int i = 0; i < viewAttributeList.size(); i++)
                {
                    Integer attributeId = (Integer) viewAttributeList.get(i);
                    b.append("'");
                    String s = (String) uiValues.get(attributeId);
                    // Blank values are shown as "-". Each cell is wrapped in single quotes inside
                    // a bracketed list.
                    if ((s == null) || (s.trim().equalsIgnoreCase("")))
                    {
                        b.append("-");
                    }
                    else
                    {
                        s = ListenerUtil.getDynamicUpdateValues(attributeId,s);
                        b.append(s);
                    }
                    b.append("'");
                    if (i != viewAttributeList.size() - 1)
                    {
                        b.append(",");
                    }
                }
                b.append("]");

                // The permission type is read from the record itself, not from the permission
                // entry. A record without it throws, and the exception is caught below after the
                // record has already been indexed.
                ArrayList permissionType = (ArrayList)prop.get("permissionType");
                // Only folder permissions are pushed to the live view. The first 25 updates send
                // full rows; after that only the count changes.
                if("folder".equalsIgnoreCase((String)permissionType.get(0)))
                {
                    // The live-view row id is the SID and the guid joined by an underscore, so
                    // each trustee of a share gets its own row.
                    if(updatedCount <= 25)
                        updateUI(uiValues,null,sid+"_"+guid, b.toString());
                    else
                        updateUICount(uiValues,null,sid+"_"+guid);
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        } else {
            continueAction = false;
            System.out.println("Number Of Objects exceeded beyond the License Limit");
        }
    }

    /**
     * Builds one Elasticsearch document for a record: the fixed fields GENERATION_ID, INPUT_ID,
     * UNIQUE_ID and PERMISSION_TYPE, then one field per index-field attribute under its
     * FIELD_NAME. It also fills uiValues for view attributes, which addRow then renders. indexName
     * and esIndexer must already be set by start or executeTask. Any exception is printed and the
     * record is not indexed.
     */
    public void indexRecord(Properties prop,String guid,Properties uiValues)
    {
        try
        {

            Map<String,Object> source = new HashMap<String,Object>();
            // The document id is the generation id, an underscore, then a counter reset at each
            // start. For example, generation 42 and the third record give "42_3".
            uniqueDocId++;
            source.put("GENERATION_ID",generationId);
            source.put("INPUT_ID",inputId);
            source.put("UNIQUE_ID",uniqueDocId);

            String permissionType;
            ArrayList permissionTypeArr = (ArrayList)prop.get("permissionType");
            permissionType = (String)permissionTypeArr.get(0);
            source.put("PERMISSION_TYPE",permissionType);

            // The index-field attributes are fetched for every record, based on this listener's
            // index pattern and report.
            ArrayList attributeList = ReportAttributeHandler.getInstance().getIndexFieldAttributes(this.indexPattern,reportId);

            for(int i=0;i<attributeList.size();i++)
            {
                Properties p = (Properties)attributeList.get(i);
                String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
                String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
                Integer relationalType=(Integer)p.get("RELATIONAL_TYPE");
                Integer attributeId= (Integer)p.get("ATTRIB_ID");
                Long fieldId = (Long)p.get("FIELD_ID");
                String fieldName = (String)p.get("FIELD_NAME");

                ArrayList values = (ArrayList)prop.get(ldapName);
                values = getDBCustomizedValues(columnName,ldapName,prop);
                StringBuffer buf=new StringBuffer();
                if(values != null && !values.isEmpty())
                {
                    // Only the first value of each attribute is indexed, and a missing value is
                    // indexed as "-".
                    source.put(fieldName,values.get(0));
                    buf.append(values.get(0));
                } else{
                    source.put(fieldName,"-");
                    buf.append("-");
                }
                if (viewAttributeList.contains(attributeId))
                {
                    uiValues.put(attributeId,buf.toString());
                }
            }
            ESDocument esDocument = new ESDocument(indexName,"_doc",generationId.toString()+"_"+Integer.toString(uniqueDocId));
            esDocument.setDocSource(source);
            this.esIndexer.indexRecord(esDocument);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replays parked records through addRow, and a record whose SID is still missing is parked
     * again. Because this method holds the same lock as addRow, the reentrant calls are allowed
     * and native callbacks cannot interleave with the replay.
     */
    public synchronized void addPermissions()
    {
        for(int i=0; i<permissionsPropList.size(); i++){
            // Removing at index i shifts the rest down before i is incremented, so one pass drains
            // only about every other entry. Entries skipped here are picked up by later calls or
            // by re-queuing in addRow.
            addRow((Properties)permissionsPropList.remove(i));
        }
    }

    /**
     * Shared by all listeners because it is static. It maps generation id to a map from guid to a
     * map holding tableKey and the latest generated key for that guid. deRegisterMap removes a
     * generation's entry.
     */
    static protected Hashtable genIdTableKeyMap=new Hashtable();

    /**
     * Worker thread for one run. It reads the listener's fields (errorList, continueAction, rb,
     * delegatedDomainOUMap) and writes inputId and errorMessage on the listener while walking the
     * input list.
     */
    public class Action extends Thread
    {

        private Map inputParams = null;
        private String domainName = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Long loginId = null;
        private JSONObject includeExcludeFilter = null;
        private Properties showOnlyFilters = null;
        private Properties excludeFilters = null;


        public Action(Long loginId,String domainName, Map inputParams, ArrayList attributeList,NativeListener li)
        {
            this.domainName=domainName;
            this.loginId=loginId;
            this.attributeList = attributeList;
            this.listener = li;
            this.inputParams=inputParams;
            super.setName("SharesListenerActionThread");
        }

        /**
         * start passes the parsed filter, while executeTask passes an empty JSONObject, so
         * scheduled runs apply no refine-result filters.
         */
        public Action(Long loginId,String domainName, Map inputParams, ArrayList attributeList,NativeListener li, JSONObject includeExcludeFilter)
        {
            this.domainName=domainName;
            this.loginId=loginId;
            this.attributeList = attributeList;
            this.listener = li;
            this.inputParams=inputParams;
            this.includeExcludeFilter = includeExcludeFilter;
            super.setName("SharesListenerActionThread");
        }

        /**
         * Handles the inputs in list order. For each authorized input it starts share enumeration
         * with the criteria and refine filters; the records then arrive through the listener's
         * addRow, and the thread waits for parked records to drain before moving on.
         */
        public void run()
        {
            errorMessage = null;
            // errorList is replaced only when it already has entries; an empty one is kept as it
            // is.
            if(!errorList.isEmpty())
            {
                errorList = new Hashtable();
            }
            // Each entry is a Hashtable from which INPUT_ID, INPUT_NAME and INPUT_OBJECT_ID are
            // read.
            ArrayList inputsList = (ArrayList)inputParams.get("trusteesList");
            
            showOnlyFilters = new Properties();
            excludeFilters = new Properties();
            // A filter with no keys skips the refine-result lookup, so both the show-only and
            // exclude filter sets stay empty.
            if(includeExcludeFilter.length() > 0) {
                getRefineResultFilterProps(includeExcludeFilter,showOnlyFilters, excludeFilters);
            }
            for(int i=0; i<inputsList.size(); i++)
            {
                // Once continueAction is false, for example after addRow hits the license limit,
                // the remaining inputs are skipped, but the loop still runs to the end so that
                // shutdown and completion happen.
                if(continueAction){
                    Hashtable inputValues = (Hashtable)inputsList.get(i);

                    try
                    {
                        
                        setDomainName(domainName);
                        // This sets the listener's field, so every record indexed from now on is
                        // tagged with this input.
                        inputId = (Long)inputValues.get("INPUT_ID");

                        // An input that is not authorized gets only an error message. No error
                        // entry is recorded for it in errorList, unlike the exception paths below.
                        boolean isAuthorized = ComputerHandler.isComputerAuthorized((String)inputValues.get("INPUT_OBJECT_ID"), domainName, delegatedDomainOUMap);
                        if(!isAuthorized){

                            setErrorMessage(rb.getString("admp.reports.common.stat_msg.selected_inputs_not_authorized"));

                        }
                        else {
                            listener.setDomainName(domainName);
                            // The listener passed here receives every record. Once this returns,
                            // parked records may remain, and the loop below waits for them.
                            ADHandler.getAllShares(domainName, loginId,listener,(String)inputValues.get("INPUT_NAME"), getCriteriaFilters(),
                                    showOnlyFilters, excludeFilters);
                            int size = 0;
                            // Waits until the parked permission records have drained to zero,
                            // checking every 500 ms. The count is read inside a lock on the
                            // listener because addRow and addPermissions are synchronized on this
                            // same object when the listener is this class.
                            do{
                                try{
                                    synchronized (listener){
                                        size = permissionsPropList.size();
                                    }
                                    Thread.sleep(500);
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }while(size > 0);
                        }
                    }
                    catch(LocalizedException e)
                    {
                        // Localized errors are translated with rb. Both catch blocks record the
                        // message under the input's INPUT_ID in errorList and report it through
                        // updateErrorStatus.
                        e.printStackTrace();
                        errorMessage = e.getMessage(rb);
                        Hashtable errors = new Hashtable();
                        errors.put("INPUT_NAME",(String)inputValues.get("INPUT_NAME"));
                        errors.put("ERROR_MESSAGE",errorMessage);
                        errorList.put(inputValues.get("INPUT_ID").toString(),errors);
                        updateErrorStatus(errors);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                        Hashtable errors = new Hashtable();
                        errors.put("INPUT_NAME",(String)inputValues.get("INPUT_NAME"));
                        errors.put("ERROR_MESSAGE",errorMessage);
                        errorList.put(inputValues.get("INPUT_ID").toString(),errors);
                        updateErrorStatus(errors);
                    }
                }
            }
            // Runs after every input has been handled or skipped. The counters are reset and
            // completion is signalled, which ends the wait loop in executeTask.
            updateAction.shutDown();
            updatedCount=0;
            totalCount=0;
            completedAction();
        }
    }

    /**
     * Removes one generation's entry from the shared key map.
     */
    private void deRegisterMap(Long generationId){
          genIdTableKeyMap.remove(generationId);
    }

   /**
    * Fills the input entry for a scheduled run. It looks up the server's SID and DN by guid, then
    * lets ListenerUtil add values for the report's trusteesList input table. Any error is printed
    * and the entry is left filled only as far as it got.
    */
   private void fillInputValues(String domainName,String inputName,Long genId,String guid,Hashtable inputs)
   {
       try
       {
           inputs.put("INPUT_NAME",inputName);
           Properties objProps = SidTableUtil.getSidFromGuid(domainName, guid);
           String sid = (String)objProps.get("SID_STRING");
           // A missing SID is stored as an empty string, so INPUT_OBJECT_ID is never null.
           if(sid == null) {
              sid = "";
           }
           String dn = (String)objProps.get("DN_STRING");
           inputs.put("DISTINGUISHED_NAME",dn);
           inputs.put("INPUT_OBJECT_ID",sid);
           // REPORT_GENERATION_ID comes from the generationId field, not from the genId parameter.
           inputs.put("REPORT_GENERATION_ID", generationId);

           String[] key = {"trusteesList"};
           Hashtable inputHashTable = ListenerUtil.getInputTable(reportId,key);
           String inputTable = (String) inputHashTable.get("trusteesList");
           ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }

   }

    /**
     * Scheduled entry point without OU exclusions; it passes null for both exclusion arguments.
     */
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig)
    {
        executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }

    /**
     * Runs a scheduled generation and returns only when it is finished. It reads serverName and
     * serverID from the single-valued inputs, creates the generation record, builds one input
     * entry for the server, creates the index and indexer, starts UpdateAction and Action with an
     * empty filter, and then waits.
     */
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)
    {
        try
        {
            uniqueDocId=0;
            loginId = reportFilterConfig.getLoginId();
            isCompleted = false;
            // Missing inputs leave both values empty. serverID is used as the guid for the SID
            // lookup, and serverName as the input name.
            String serverName = "";
            String serverID = "";
            for(AdmpInput admpInput : reportFilterConfig.getInputList())
            {
                if(!admpInput.getIsMultiple())
                {
                    if(admpInput.getName().equalsIgnoreCase("serverName"))
                    {
                        serverName = admpInput.getValue();
                    }
                    else if(admpInput.getName().equalsIgnoreCase("serverID"))
                    {
                        serverID = admpInput.getValue();
                    }
                }
            }
            // The generation record is created before the domain check, so it exists even when the
            // run is skipped.
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId,reportFilterConfig.getGenerationType());
            // The domain is looked up from the first container only. A null domain skips the whole
            // run, leaving the generation record created above in place.
            domainName = (String)dnDomainNameMap.get(containerList.get(0));
            if(domainName !=null){
                getDescription(new Object[]{domainName});
                Hashtable inputs = new Hashtable();
                fillInputValues(domainName,serverName,generationId,serverID,inputs);
                // This local shadows the inputId field. The id is obtained from ListenerUtil for
                // this generation and stored in the input entry, from which Action.run sets the
                // field.
                Long inputId = ListenerUtil.getInputId(reportId, generationId,"trusteesList" );
                inputs.put("INPUT_ID", inputId);
                ArrayList serverList = new ArrayList();
                serverList.add(inputs);
                Map reportInputParams=new HashMap();
                reportInputParams.put("trusteesList",serverList);
                dropAndCreateTable();
                // The indexer is named after the listener and the generation, for example
                // SharesListener42 for generation 42.
                this.esIndexer = ESHandler.getESIndexer("SharesListener"+generationId);
                // Status 0 with the index pattern is recorded before the threads start, and status
                // 1 after the wait below ends.
                ReportHandler.updateReportGenerationDetails(generationId, 0,desc, loginId,this.indexPattern);
                Action action = new Action(loginId,domainName,reportInputParams,getAttributeList(),this,new JSONObject());
                updateAction = new UpdateAction(this);
                updateAction.start();
                action.start();
	            // Blocks the scheduled caller, checking every 200 ms, until completedAction sets
	            // isCompleted. The generation is then marked with status 1.
	            while(!isCompleted)
	            {
	                try
	                {
	                    Thread.sleep(200);
	                }
	                catch(Exception e)
	                {
	                    e.printStackTrace();
	                }
	            }
                ReportHandler.updateReportGenerationDetails(generationId, 1,desc, loginId);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A new array is returned on every call, so callers may change it freely.
     */
    public Integer[] getScheduleShareAttributes()
    {
        Integer[] attrList = null;
        // A fixed set of nine attribute ids used for scheduled share reports.
        attrList = new Integer[9];
        attrList[0] = 72203;
        attrList[1] = 72201;
        attrList[2] = 72209;
        attrList[3] = 72210;
        attrList[4] = 72211;
        attrList[5] = 72212;
        attrList[6] = 72216;
        attrList[7] = 72217;
        attrList[8] = 72218;
        return attrList;
    }

    /**
     * Hands the sub-report export entirely to ReportExportUtil.
     */
    public void exportReport(Row reportDetails,String reportType,ArrayList attributelist,Map inputParams,HttpServletRequest request,HttpServletResponse response,String reportList,AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams)
    {
        ReportExportUtil.exportReportWithSubReport(reportDetails,reportType,attributelist,inputParams,request,response,reportList,listener,trusteesList,reqParams);
    }

    /**
     * Interactive export. It optionally prepares mail settings and response headers, loads the
     * generation's inputs, and then picks a writer: single-sheet XLSX, standard-mode XLSX,
     * group-view PDF, or group-view for every other type. Mail parameters are set last, in both
     * modes. Any exception is printed and the export ends.
     */
    public void exportReport(Row reportDetails, String reportType, Map inputParams, HttpServletRequest request, HttpServletResponse response, AbstractListener listener)
    {
        try
        {
            Boolean isSendMail = false;
            JSONObject reqParamsJSON = new JSONObject();
            if(request.getParameter("sendmail") != null && request.getParameter("sendmail").length() >0){
                // Any non-empty sendmail parameter turns on mail mode. Its value must parse as a
                // JSON object, otherwise the export stops here.
                isSendMail = request.getParameter("sendmail").length() >0;
                reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
            }
            // The password is looked up for the listener's loginId and is passed both to the mail
            // headers and to setMailParams.
            String password = PasswordUtil.getExportFilePassword(loginId);
            isPasswordPresent = password == null || password.isEmpty()? false : true;            
            if(isSendMail)
            {
                String reportName = (String) reportDetails.get("REPORT_NAME");
                inputParams.put("reportName",reportName);
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                inputParams.put("REPORT_ID",reportId);
                inputParams.put("sendMailParamsJSON",reqParamsJSON.toMap());
                inputParams.put("sendmail", isSendMail);
                // The generation's domain names are joined with commas and passed as DOMAIN_NAME;
                // for example, domains a and b give "a,b".
                ArrayList domainList = ListenerUtil.getDomainList(generationId);
                String domainStr = "";
                for(int i=0;i<domainList.size();i++)
                {
                    if(i==0)
                    {
                        domainStr = (String)domainList.get(i);
                    }
                    else
                    {
                        domainStr = domainStr +","+ (String)domainList.get(i);
                    }
                }
                inputParams.put("loginId",loginId);
                inputParams.put("DOMAIN_NAME",domainStr);
                inputParams.put("rb", rb);
                // Response headers are set here only in mail mode, using the password and the
                // fileName input parameter.
                ExportDataSource eds = new ExportDataSource(inputParams, null);
                eds.setResponseHeader(response, password, reportType, (String)inputParams.get("fileName"), inputParams);
             }
            
            // Tab selections from the request are added to inputParams before any writer reads
            // them.
            fillTabSelectionDetails(request,inputParams);
            inputHash = ListenerUtil.getInputValues(generationId,reportId, request);
            ArrayList inputList = (ArrayList)inputHash.get("trusteesList");
            
            // This flag is read on every export, so changing the parameter takes effect on the
            // next export.
            String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");

            HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(1L,reportId, null, Boolean.FALSE, Boolean.FALSE);

            // A single-sheet export setting takes priority over the standard-mode flag. Both apply
            // only when the report type contains "xls".
            if((reportType.toLowerCase().indexOf("xls"))!=-1 && (exportSettings != null) && (exportSettings.get("EXPORT_DATA_VIEW") != null) && (String.valueOf(exportSettings.get("EXPORT_DATA_VIEW")).equalsIgnoreCase("NTFS_XLSX_EXPORT_SINGLE_SHEET")))
            {
               ReportExportUtil.exportXlsxReportInSingleSheet(reportDetails, reportType, inputParams, inputList, request, response, listener);
            }   
            else if((reportType.toLowerCase().indexOf("xls"))!=-1 && (xlsxStdModeEnabled != null) && (xlsxStdModeEnabled.equalsIgnoreCase("true")))
            {
               ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList, request, response, listener);
            }   
            else if(reportType.toLowerCase().indexOf("pdf")!=-1)
            {
                ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
            }
            else
            {
                ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
            }   

            ReportExportUtil.setMailParams(inputParams, isSendMail, password, null);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scheduled export. When count is positive it writes the export files under storagePath, with
     * their paths added to fileList, and it zips them when zip is set, even if count is zero.
     * Writer selection follows the same rules as the interactive export, using the schedule
     * overloads.
     */
    public void exportReport(int reportId,Long loginId,Long generationId,ReportTask listenerRT,boolean zip,Long schedule_id, String storagePath,Integer count, ReportFilterConfig rfConfig, String description,ArrayList fileList)
    {
        try
        {
            if(count.intValue()>0){
                this.loginId=loginId;
                fillDefaultTabSelectionDetails(rfConfig);
                String reportType = SchedulerUtil.getReportType(schedule_id);
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row reportDetails = obj.getFirstRow("ADSMReports");

                Map inputParams = new HashMap();
                Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                // The report date is the generation's CREATION_TIME formatted with the login's
                // date format.
                inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date((Long)row.get("CREATION_TIME"))));
                // A non-empty description passed by the scheduler takes priority over the one
                // stored with the generation.
                if(description != null && description.isEmpty() == false)
                {
                    inputParams.put("desc", description );

                }
                else
                {
                    inputParams.put("desc", (String)row.get("DESCRIPTION"));
                }
                // Schedules with no stored report type export as PDF.
                if(reportType == null)
                    reportType = "pdf";

                inputHash = ListenerUtil.getInputValues(generationId, reportId, null);
                ArrayList inputList = (ArrayList)inputHash.get("trusteesList");
                // listenerRT must be a SharesListener; otherwise the cast throws and the exception
                // is caught below.
                AbstractListener listener = (SharesListener)listenerRT;

                String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");                        

                HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(1L,reportId, null, Boolean.FALSE, Boolean.FALSE);
                
                if((reportType.toLowerCase().indexOf("xls"))!=-1 && (exportSettings != null) && (exportSettings.get("EXPORT_DATA_VIEW") != null) && (String.valueOf(exportSettings.get("EXPORT_DATA_VIEW")).equalsIgnoreCase("NTFS_XLSX_EXPORT_SINGLE_SHEET")))
                {   
                   ReportExportUtil.exportXlsxReportInSingleSheet(reportDetails, reportType, inputParams, inputList,schedule_id, storagePath,listener, loginId, rfConfig,fileList);
                }    
                else if((reportType.toLowerCase().indexOf("xls"))!=-1 && (xlsxStdModeEnabled != null) && (xlsxStdModeEnabled.equalsIgnoreCase("true")))
                {
                   ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, listener, loginId, rfConfig, fileList);
                }   
                else if(reportType.toLowerCase().indexOf("pdf")!=-1)
                {
                    ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, listener, loginId, rfConfig,fileList);
                }
                else
                {
                    ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, listener, loginId, rfConfig,fileList);
                }   
            }
            if(zip)
            {
                String password = PasswordUtil.getExportFilePassword(loginId);
                // Individual files are zipped into one archive and then deleted, and fileList ends
                // up holding only the zip path. Without overwrite, a timestamp is added to the zip
                // name so each run keeps its own file.
                if (SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                    String zipName = "";
                    if (SchedulerUtil.getFilesOverWrite(schedule_id)) {
                        zipName = SchedulerUtil.getSchedulerName(schedule_id) + ".zip";
                    } else {
                        // The timestamp uses dots in the time part rather than colons, so the zip
                        // name stays a valid file name on Windows.
                        zipName = SchedulerUtil.getSchedulerName(schedule_id)+ "_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis()) + ".zip";
                    }
                    ZipUtility.makeZip(storagePath, password, fileList, zipName);
                    fileList.forEach(file ->
                    {
                        // Each deleted path is read as a String, so fileList must hold only String
                        // entries.
                        new File ((String)file).delete();
                    });

                    // Clears the list in place, so the caller's fileList is left holding only the
                    // zip path added next.
                    fileList.removeAll(fileList);
                    fileList.add(storagePath+(storagePath.endsWith(File.separator)?"":File.separator)+zipName);
                } else {
                    // Without that option the zip name is left to ZipUtility, and fileList keeps
                    // the individual file paths.
                    ZipUtility.makeZip(storagePath, password, fileList, (String)null);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
     }

    /**
     * Builds one export row per share: the main attribute values in attribute order, then one
     * entry per sub-report holding a query, its attributes and this generation's permission table,
     * rather than the query's results.
     */
    public ArrayList getExportData(ArrayList sharesList,ArrayList attributeList,ArrayList subReportList)
    {
        ArrayList resultList = new ArrayList();

        for (int k=0; k<sharesList.size(); k++)
        {
            Properties shareProp = (Properties)sharesList.get(k);
            ArrayList data = new ArrayList();

            for (int i=0; i<attributeList.size(); i++)
            {
               Properties attrProp = (Properties)attributeList.get(i);
               String attribName = (String)attrProp.get("ATTRIB_COLUMN_NAME");
               // Values are read by column name and cast to String; a missing column adds null.
               data.add((String)shareProp.get(attribName));
            }

            for (int i=0; i<subReportList.size(); i++)
            {
               Properties attrProp = (Properties)subReportList.get(i);
               ArrayList subAttributeList = (ArrayList)attrProp.get("ATTRIBUTE_LIST");
               String type = (String)attrProp.get("NAME");
               // SHARE_ID must be stored as a String in the share properties, because it is cast
               // before it is used in the query criteria.
               String shareId = (String)shareProp.get("SHARE_ID");
               SelectQuery sq = getSelectQuery(subAttributeList, shareId, type);
               Hashtable ht = new Hashtable();
               ht.put("sq",sq);
               ht.put("attr",subAttributeList);
               ht.put("table","ADSMSharePermissionDetails_"+generationId);
               data.add(ht);
            }

            resultList.add(data);
        }
        return resultList;
    }

    /**
     * Builds a query on this generation's permission table that selects the requested columns plus
     * PERMISSION_ID. For example, shareId "12" with type "folder" matches SHARE_ID = "12",
     * PERMISSION_TYPE = "folder" and PERMISSIONS other than a single space; a null type drops the
     * type condition.
     */
    public SelectQuery getSelectQuery(ArrayList attrList, String shareId,String type)
    {
        String tableName = "ADSMSharePermissionDetails_"+generationId;
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        Criteria c = null;

        for(int i=0; i<attrList.size(); i++){
            Properties p = (java.util.Properties)attrList.get(i);
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");

            if(i==0){
               // Only the first requested column is used as the ascending sort key. An empty
               // attrList gives no sort and selects PERMISSION_ID only.
               SortColumn sc = new SortColumn(tableName,columnName,true);
               sq.addSortColumn(sc);
            }

            sq.addSelectColumn(Column.getColumn(tableName,columnName));
        }
        sq.addSelectColumn(Column.getColumn(tableName,"PERMISSION_ID"));

        // With a null shareId no criteria is set, so the query returns every row in the generation
        // table.
        if(shareId != null){
           c = new Criteria(Column.getColumn(tableName,"SHARE_ID"),shareId,0);
           if(type != null)
              c = c.and(new Criteria(Column.getColumn(tableName,"PERMISSION_TYPE"),type,0));
           // Comparator 1 excludes rows whose PERMISSIONS is a single space. getDBCustomizedValues
           // stores that value when the permission list translates to an empty string.
           c = c.and(new Criteria(Column.getColumn(tableName,"PERMISSIONS"), " ",1));
           sq.setCriteria(c);
        }
        return sq;
    }

    /**
     * Turns the JSON selection under key, which maps object id to display name, into input
     * entries. The list is stored as a request attribute named key. Each entry gets the DN of the
     * id in the selected domain and the current generation id, and then ListenerUtil adds values
     * for inputTable.
     */
    public void fillInputDetails(String inputTable,JSONObject params,String key, HttpServletRequest request)
    {
         try
        {
            Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            String domain = params.getString("selectedDomain");
            JSONObject selectedObjects = params.getJSONObject(key);
            ArrayList valuesList = new ArrayList();
            Iterator<String> idIter = selectedObjects.keys();
            while(idIter.hasNext())
            {
                String id = idIter.next();
                String inputName = selectedObjects.getString(id);
                Hashtable inputs = new Hashtable();
                inputs.put("INPUT_NAME",inputName);
                inputs.put("INPUT_OBJECT_ID",id);
                // The DN lookup uses the domain from params, so every selected id is resolved in
                // that one domain.
                inputs.put("DISTINGUISHED_NAME",ComputerHandler.getDistinguishedName(id, domain));
                inputs.put("REPORT_GENERATION_ID",generationId);

                ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
                valuesList.add(inputs);
            }
            request.setAttribute(key,valuesList );
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Interactive entry point. It parses params and the first include/exclude filter, stores the
     * domain and login on the listener, creates the index and indexer, records status 0, and
     * launches UpdateAction and the Action thread, then returns without waiting. It uses the
     * generationId already set on the listener and takes the inputs from the trusteesList request
     * attribute.
     */
    public void start(ArrayList attributeList, HttpServletRequest request,HttpServletResponse response)
    {
    try
    {
        uniqueDocId= 0;
        checkAttributeList(attributeList);
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject params = new JSONObject(request.getParameter("params"));
        String domainName = params.getString("selectedDomain");
        ArrayList includeExcludeFilterArr = (ArrayList)request.getAttribute("includeExcludeFilter");
        // Expects at least one include/exclude filter entry whose value is a JSON string. If it is
        // missing, the start fails before any thread is launched.
        Hashtable filterHash = (Hashtable)includeExcludeFilterArr.get(0);
        String includeExcludeFilterStr = (String)filterHash.get("INPUT_PROPERTY_VALUE");
        JSONObject includeExcludeFilter = new JSONObject(includeExcludeFilterStr);

        // These fields must be set before the threads start, because Action, addRow and the
        // refine-filter lookup read them.
        this.domainName=domainName;
        this.loginId=loginId;
        // The index and indexer must exist before the Action thread starts indexing records.
        dropAndCreateTable();
        this.esIndexer = ESHandler.getESIndexer("SharesListener"+generationId);
        ReportHandler.updateReportGenerationDetails(generationId, 0,desc, loginId,this.indexPattern);
        Map inputParams=new HashMap();
        inputParams.put("trusteesList",request.getAttribute("trusteesList"));
        getDescription(new Object[]{domainName});
        Action action = new Action(loginId,domainName,inputParams,attributeList,this, includeExcludeFilter);
        updateAction = new UpdateAction(this);
        updateAction.start();
        action.start();
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    }
    /**
     * Reads rvcFilter.trusteeList, an array of objects whose keys are input ids, and limits
     * INPUT_ID to those ids. For example, [{"5":..},{"7":..}] gives the id array ["5","7"]. When
     * one object has several keys, each one overwrites the same array slot, so only one of them is
     * kept.
     */
    @Override
    public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames)
    {
        try
        {
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
            String columnName = "INPUT_ID";
            // An empty array leaves crit unchanged, and missing JSON keys throw JSONException,
            // which is caught so that crit comes back as passed in.
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                for (int index = 0; index < rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        inputFiltervalues[index] = inputId;
                        Hashtable errorValues = (Hashtable) errorList.get(inputId);
                        if (errorValues != null) {
                            if (errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            } else {
                                errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                            }
                        }
                    }
                }
                if (crit == null) {
                    // Comparator 8 is used with an array of ids, so the result is limited to the
                    // selected inputs. Error messages for those inputs are collected into
                    // errorMessage, joined with commas.
                    crit = new Criteria(Column.getColumn(this.resultTableName, columnName), inputFiltervalues, 8);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(this.resultTableName, columnName), inputFiltervalues, 8));
                }
            }
        }
        catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return crit;
    }

    /**
     * Adds INPUT_ID equal to the given id on the result table, starting a new criteria when crit
     * is null.
     */
    @Override
    public Criteria getOutputfilterCriteria(Long inputId, ReportReqParams reqParams, Criteria crit)
    {
        try
        {
           String columnName = "INPUT_ID";
           if(crit == null)
           {
               crit = new Criteria( Column.getColumn(resultTableName,columnName),inputId,0);
           }
           else
           {
               crit = crit.and(new Criteria( Column.getColumn(resultTableName,columnName),inputId,0));
           }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Forwards the three filter ids along with the listener's current domain and login; domainName
     * and loginId must be set before Action.run calls this.
     */
    private void getRefineResultFilterProps(JSONObject filters, Properties showOnlyFilter, Properties excludeFilter){
        getRefineResultFilterProps(filters, showOnlyFilter, excludeFilter, EVERYONE_WITH_FULCONTROL_FILTER, PERMOF_SELECTED_ACCONTS_FILTER, PERMOF_SELECTED_GROUPS_MEMBERS_FILTER,domainName, loginId);
    }
}
