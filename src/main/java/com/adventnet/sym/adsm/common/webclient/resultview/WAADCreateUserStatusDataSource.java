/*
 * Builds the data behind a result table of user-creation outcomes, in one of two modes chosen by
 * the request's custom parameters. In the normal mode, initDataSource reads one page of rows for a
 * report generation, joined to general user details. It renders single-valued cells at once and
 * stores one Hashtable per created user in multipleValueSids. getMultipleValues then fills those
 * Hashtables from related tables and replaces each list with rendered text. In the CSV mode,
 * initDataSourceForCSVView reads naming-attribute rows for a creation batch and places the rows,
 * the column order and the display flags in details, leaving tableData empty.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry state across calls: the init methods fill the fields, and the getters hand the
 * same collections back to the caller. An instance is therefore meant to be initialised once per
 * request.
 */
public class WAADCreateUserStatusDataSource implements DataSource, TableDataSource
{

    //The List of rows shown in the User Creation Result Table
    private List tableData = new ArrayList();

    //The Arraylist for containing the the properties of all the columns dispalyed
    private ArrayList totalColumnList = new ArrayList();

    //The long value for storing the total result count of the query
    private Long totalResultCount = 0l;

    //HashTable of Hashtables for Key - Unique Column Name Values   Value - Hashtable of column_id to ArrayList of column values for Multiple Valued Columns
    private Hashtable multipleValueSids = new Hashtable();
    
    //Hashtable for containing the display settings of the result view
    private Hashtable details = new Hashtable();

    //Map of the unique column identity keys
    private HashMap uniqueColumnIdentityMap = new HashMap();
    
    /**
     * Holds the filter id of the request. Both init paths set it before doing any other work.
     */
    private int uniqueId;

    /*
     * -- Implementatiions of the methods in DataSource interface
     */

    public List getTableData()
    {
        return this.tableData;
    }

    public Long getTotalResultCount()
    {
        return this.totalResultCount;
    }

    public Hashtable getMulitpleValuesSids()
    {
        return this.multipleValueSids;
    }

    public ArrayList getColumnList()
    {
        return this.totalColumnList;
    }

    public int getUniqueId()
    {
        return this.uniqueId;
    }

    public HashMap getUniqueColIdentityMap()
    {
        // The same two pairs are put again on every call, so repeated calls leave the map
        // unchanged. The map tells the view to read each column's id from COLUMN_ID and its name
        // from DISPLAY_NAME.
        this.uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        this.uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return this.uniqueColumnIdentityMap;
    }

    public Hashtable getDetails()
    {
        return this.details;
    }

    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler)
    {
        DataSet dataSet = null;
        Connection connection = null;
        
        try
        {
            // The custom parameters must hold an isCsvMgmt flag. If the flag is absent, getBoolean
            // throws, the catch below prints the trace, and nothing is loaded.
            JSONObject customParams = new JSONObject(reqParams.getCustomParams());
            boolean isCsvMgmt = customParams.getBoolean("isCsvMgmt");
            if(isCsvMgmt) {
                this.initDataSourceForCSVView(rb, reqParams, dataObject);
                // The CSV path has its own connection handling. The finally block still runs on
                // this return, with dataSet and connection both still null.
                return;
            }
            long generationId = reqParams.getGenerationId();
            this.setUniqueId(reqParams.getFilterId());

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            ArrayList headerColumnList = new ArrayList();

            String moduleName = RVHandler.getCustomViewModuleName(reqParams.getFilterId());
            // The column layout is always looked up under the admin login id, not under the user
            // who made the request.
            Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);

            this.setDetails(dataObject, reqParams);
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            // getMultipleValues reads totalColumnList later, so it must be set before that call.
            // It is the same list object as headerColumnList.
            this.setTotalColumnList(headerColumnList);

            String baseTableName = "WAADCreateUserResult";
            String otherTableName = "ADSMUserGeneralDetails";
            boolean relationalTypePresent = false;
            
            // Looks for any column whose RELATIONAL_TYPE is 1 and stops at the first one found.
            // Only when such a column exists do created users get an entry in multipleValueSids.
            for (Iterator iter = this.totalColumnList.iterator(); iter.hasNext();)
            {
                HashMap columnDetailMap = (HashMap) iter.next();
                Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");
                if (relationalType.equals(1))
                {
                    relationalTypePresent = true;
                    break;
                }
            }
            
            //Forming the basic select query 
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            // Joins on OBJECT_GUID so that SAM_ACCOUNT_NAME can be selected from the details table
            // alongside the result columns.
            Join join = new Join(baseTableName, otherTableName, new String[] {"OBJECT_GUID"},  new String[] {"OBJECT_GUID"}, 1 );
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(baseTableName, "MESSAGE"));
            query.addSelectColumn(Column.getColumn(baseTableName, "PASSWORD"));
            query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_ID"));
            query.addSelectColumn(Column.getColumn(baseTableName, "USER_PRINCIPAL_NAME"));
            query.addSelectColumn(Column.getColumn(baseTableName, "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn(otherTableName, "SAM_ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"));
            // The sort falls back to USER_PRINCIPAL_NAME on the base table. It switches to the
            // joined table only when the requested sort id belongs to the column named
            // SAM_ACCOUNT_NAME. Any other sort id still sorts by principal name.
            Integer sortColumnId = reqParams.getSortAttribId();
            String sortColumnName = "USER_PRINCIPAL_NAME";
            String sortTableName = baseTableName;
            for( Iterator iter = this.totalColumnList.iterator(); iter.hasNext(); )
            {
               HashMap columnDetailMap  = (HashMap) iter.next();
               String columnName = (String) columnDetailMap.get("COLUMN_NAME");
               if( ((Integer) columnDetailMap.get("COLUMN_ID")).equals(sortColumnId) && columnName.equals("SAM_ACCOUNT_NAME") )
               {
                  sortColumnName = columnName;
                  sortTableName = otherTableName;
               }
            }
            // The request's sort-order flag is passed straight through as the direction of the
            // sort.
            query.addSortColumn(new SortColumn(sortTableName, sortColumnName, reqParams.isSortOrder() ));
            
            //Forming the condition to retrieve data only from the specified generation id
            Criteria criteria = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            // Restricts the rows to a single report generation. The count query further down
            // applies the same condition.
            query.setCriteria(criteria);
            
             //Setting the range value to the query
            Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex()-reqParams.getFromIndex()+1);
            query.setRange(range);            
            
            //The DataSet containing the resultset
            dataSet = relationalAPI.executeQuery(query, connection);
                                
            //Looping the resultset
            HashMap rowData = null;
            long countVal=0;
            while( dataSet.next() )
            {
                rowData = new HashMap();
                HashMap inputValues = null;            
                
                //If an User is created
                if( dataSet.getValue("OBJECT_ID") != null && ((String)dataSet.getValue("OBJECT_ID")).length() != 0 )
                {
                    //Putting the Join Column Values in rowData Map
                    rowData.put("OBJECT_ID",dataSet.getValue("OBJECT_ID"));
                  
                    if( relationalTypePresent )
                    {
                        // The key is the OBJECT_ID value, and rowData holds the same value under
                        // "OBJECT_ID". getMultipleValues later queries by these keys and looks
                        // them up again by the row's OBJECT_ID, so both keys must be the same
                        // type.
                        this.multipleValueSids.put(dataSet.getValue("OBJECT_ID"), new Hashtable());
                    }
                   
                    //Looping through the ColumnList for the specified table and putting their values to rowData HashMap
                    for( int index=0; index < headerColumnList.size(); index++)
                    {
                        // Starts empty for each cell. The single-valued transformers get no extra
                        // inputs, unlike the multi-valued pass, which passes OBJECT_ID.
                        inputValues = new HashMap();
                        
                        HashMap details = (HashMap) headerColumnList.get(index);
                        Integer relationalType = (Integer) details.get("RELATIONAL_TYPE");
                        
                        //Single Valued - Column Cell Rendering using Transformer Class
                        if( !relationalType.equals(1) )     // Single Valued
                        {
                            Integer columnId = (Integer) details.get("COLUMN_ID");
                            String columnName = (String) details.get("COLUMN_NAME");
                            String transformerClassName = (String) details.get("TRANSFORMER_CLASS");
                            
                            if (transformerClassName != null && transformerClassName.length() > 0)
                            {
                                // A new transformer instance is created by reflection for every
                                // cell. The class name must name a Transformers implementation
                                // that has a no-argument constructor; if it does not, the
                                // exception aborts the whole load.
                                Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                                HashMap colDetails = new HashMap();
                                colDetails.put("TRIM_SIZE", 2);
                                Object columnValue = uiTransformer.renderCell(rb, columnName, dataSet.getValue(columnName), colDetails, inputValues, false);
                                rowData.put(columnId, columnValue);
                            }
                            else 
                            {
                                // Without a transformer, the raw column value is used as a
                                // resource-bundle key, so it is shown translated. A null value
                                // becomes an empty cell.
                                String value = (String)dataSet.getValue(columnName);
                                if( value != null )
                                {
                                    rowData.put(columnId, rb.getString(value));
                                }
                                else
                                {
                                    rowData.put(columnId, "");
                                }
                            }
                        }
                    }
                    this.tableData.add(rowData);
                    countVal++;
                }
                else
                {
                    // A user that was not created gets a row with the stored MESSAGE, resolved
                    // through the bundle and followed by a help link. The other fixed column ids
                    // are filled with "-" or with the password and account name, which are read
                    // directly from the result set.
                    rowData.put(708 , rb.getString( (String)dataSet.getValue("MESSAGE") )+"<br><a class=\"greenlinktxt\" href=\"/help/misc/troubleshooting_tips.html#Office_365_Management\" target=\"_help\">"+rb.getString("admp.common.text.learn_more")+ "</a>");
                    rowData.put(703,"-");
                    rowData.put(701,"-");
                    rowData.put(704,"-");
                    rowData.put(705,"-");
                    rowData.put(709,dataSet.getValue("PASSWORD"));
                    // OBJECT_GUID stands in as the row key because OBJECT_ID is empty here. No
                    // multipleValueSids entry is made, so failure rows never receive multi-valued
                    // cells.
                    rowData.put("OBJECT_ID", dataSet.getValue("OBJECT_GUID"));
                    rowData.put(302, dataSet.getValue("SAM_ACCOUNT_NAME"));
                    this.tableData.add(rowData);
                    countVal++;
                }
            }
           
            //Setting the totalResultCount
            query =  new SelectQueryImpl(Table.getTable(otherTableName));
            query.addSelectColumn(Column.getColumn(otherTableName, "OBJECT_GUID").count());
            join = new Join(otherTableName, baseTableName, new String[] {"OBJECT_GUID"},  new String[] {"OBJECT_GUID"},  2);
            query.addJoin(join);
            criteria = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            this.setTotalResultCount(Long.valueOf(DBUtil.getCount(query).intValue()));
            // Runs only after the loop, because the related-table query uses the multipleValueSids
            // keys collected while the rows were read.
            this.getMultipleValues(rb, this.totalColumnList , "OBJECT_ID", isForExport, isForScheduler );
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    //Method to get the Multiple Valued Columns of the result View
    private void getMultipleValues(AdventNetResourceBundle rb, ArrayList totalColumnList, String tableKey, boolean isExport,   boolean isForScheduler)
    {
        try
        {
            ArrayList checkList = new ArrayList();

            for (int i = 0; i < totalColumnList.size(); i++)
            {
                //Forming The Criteria
                HashMap columnDetailMap = (HashMap) totalColumnList.get(i);
                Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");

                // Any non-zero relational type takes part in the query pass. Only type 1 columns
                // are rendered in the second pass.
                if (!relationalType.equals(0))
                {
                    String tableName = (String) columnDetailMap.get("TABLE_NAME");
                    // Several columns can share one table. checkList makes sure each table is
                    // fetched only once, and all of that table's columns are filled from that one
                    // fetch.
                    if (!checkList.contains(tableName))
                    {
                        SelectQuery sq = null;
                        sq = new SelectQueryImpl(Table.getTable(tableName));

                        // Copies every collected user key into the array used for the IN
                        // condition, so one query covers all users on the page.
                        Object[] guids = new Object[this.multipleValueSids.size()];
                        Enumeration e = this.multipleValueSids.keys();
                        int j = 0;
                        while (e.hasMoreElements())
                        {
                            guids[j] = e.nextElement();
                            j++;
                        }

                        Criteria crit = null;
                        crit = new Criteria(Column.getColumn(tableName, tableKey), guids, QueryConstants.IN);

                        sq.setCriteria(crit);
                        sq.addSelectColumn(new Column(tableName, "*"));

                        DataObject dataObj = CommonUtil.getPersistence().get(sq);
                        if (!dataObj.isEmpty())
                        {
                            Iterator it = dataObj.getRows(tableName);
                            while (it.hasNext())
                            {
                                Row r = (Row) it.next();
                                Object s = r.get(tableKey);

                                // Gives the properties of the configured columns that belong to
                                // this table. One value per column is appended for each fetched
                                // row, so a user with three matching rows gets lists of three.
                                ArrayList tableValues = ColumnConfiguration.getColumnListProperties( totalColumnList, tableName );
                                Hashtable attributeIds = null;

                                // Looks up the Hashtable made in initDataSource under the row's
                                // key value. The lists created below are stored in it, keyed by
                                // COLUMN_ID.
                                attributeIds = (Hashtable) this.multipleValueSids.get(s);

                                
                                for (int k = 0; k < tableValues.size(); k++)
                                {
                                    Properties props = (Properties) tableValues.get(k);

                                    ArrayList values = (ArrayList) attributeIds.get((Integer) props.get("COLUMN_ID"));
                                    if (values == null)
                                    {
                                        values = new ArrayList();
                                        attributeIds.put((Integer) props.get("COLUMN_ID"), values);
                                    }
                                    values.add(r.get((String) props.get("COLUMN_NAME")));
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }

            HashMap inputValues = null;
            // The transformers receive true for export or scheduler output. For an on-screen view
            // they receive false.
            boolean flag = isExport || isForScheduler;

            for( Enumeration e = this.multipleValueSids.keys(); e.hasMoreElements();  )
            {
                inputValues = new HashMap();
                Object objectId = e.nextElement();
                inputValues.put("OBJECT_ID", objectId);
                Hashtable attributeIds = (Hashtable) this.multipleValueSids.get(objectId);
                if (attributeIds != null)
                {
                    for(int index=0;index < totalColumnList.size();index++)
                    {
                        HashMap attributeProperties = (HashMap) totalColumnList.get(index); 
                        String columnName = (String) attributeProperties.get("COLUMN_NAME");
                        Integer attributeId         = (Integer) attributeProperties.get("COLUMN_ID");
                        Integer relationalType      = (Integer)attributeProperties.get("RELATIONAL_TYPE");
                        String transformerClassName =(String)attributeProperties.get("TRANSFORMER_CLASS");
                        
                        // Replaces each type 1 list with its rendered string, keyed by the same
                        // column id. After this pass the Hashtable holds display text rather than
                        // raw values.
                        if( relationalType.equals(1))     //    Multi Valued
                        {
                            ArrayList mulitpleValueList = (ArrayList) attributeIds.get(attributeId);
                            // Type 1 columns must name a transformer class. Here the name is
                            // trimmed without a null check.
                            Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                            Object columnValue = uiTransformer.renderCell(rb, columnName,mulitpleValueList, attributeProperties, inputValues,flag);
                            attributeIds.put(attributeId, columnValue.toString());
                        }
                    }        
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads one page of created-user rows for a creation batch, limited to the user indexes
     * selected in the request. The results go into details, not into the tableData field.
     */
    public void initDataSourceForCSVView(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject)
    {
        DataSet dataSet = null;
        Connection connection = null;
        
        try
        {
            
            this.setUniqueId(reqParams.getFilterId());
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();            
            
            // The custom parameters must hold userCreationID, headerJsonArray and userIndexes. A
            // missing key throws, and the catch prints the trace.
            JSONObject customParams = new JSONObject(reqParams.getCustomParams());
            Long userCreationID = customParams.getLong("userCreationID");
            JSONArray headerJsonArray = customParams.getJSONArray("headerJsonArray");
            this.details.put("headerJsonArray",headerJsonArray);
            JSONArray selectedUsersList = customParams.getJSONArray("userIndexes");
            String[] userIndexes = StrUtil.getStringArray(selectedUsersList);
            
                      
        
            // The selected user indexes are passed as strings in an IN condition on USER_INDEX.
            Criteria userIndexesCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, QueryConstants.IN);
            ArrayList<Column> selectColumnList = new ArrayList();
            ArrayList columns = new ArrayList();
            Hashtable attributesdetails = null;
                                            
            // The columns list fixes the cell order. It holds USER_INDEX first, then one column
            // per header, then CREATION_MESSAGE. selectColumnList is kept in step with it.
            columns.add("USER_INDEX");
            selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
            
            for(int i=0;i<headerJsonArray.length();i++)
            {
                String currentHeader = headerJsonArray.getString(i);
                attributesdetails = null;
                // Four header names are mapped to attribute properties through fixed attribute
                // ids. Any other header is looked up by its LDAP name. For example, headers
                // ["samAccountName","givenName"] add the fixed-id column first and then the column
                // found for givenName.
                if(currentHeader.equalsIgnoreCase("userPrincipalName"))
                {
                   
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps( new String[]{"1005"}, "ATTRIB_ID", null );
                    attributesdetails = l.get(0);
                }
                else if(currentHeader.equalsIgnoreCase("objectGuid"))
                {
                   
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps( new String[]{"1145"}, "ATTRIB_ID", null );
                    attributesdetails = l.get(0);
                }
                else if(currentHeader.equalsIgnoreCase("samAccountName"))
                {
                  
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps( new String[]{"1006"}, "ATTRIB_ID", null );
                    attributesdetails = l.get(0);
                }
                else if(currentHeader.equalsIgnoreCase("distinguishedName"))
                {
                   
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps( new String[]{"1004"}, "ATTRIB_ID", null );
                    attributesdetails = l.get(0);
                }
                else 
                {
                    attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",currentHeader);
                }

                // Each header must resolve to attribute details that carry ATTRIB_COLUMN_NAME.
                // This value names both the selected column and the rowData key.
                columns.add(attributesdetails.get("ATTRIB_COLUMN_NAME"));
                selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", (String)attributesdetails.get("ATTRIB_COLUMN_NAME")));
            }
            columns.add("CREATION_MESSAGE");
            selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"));
            this.details.put("columnList",columns);
                                
            SelectQuery query =  new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));      
            
            query.addSelectColumns(selectColumnList);
            
            Criteria userCreationCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL);            
            // These two conditions together keep only rows whose CREATION_MESSAGE is neither null
            // nor empty. Users without a creation message are left out of both the page and the
            // count.
            Criteria msgCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"), null, QueryConstants.NOT_EQUAL);
            msgCrit = msgCrit.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"), "", QueryConstants.NOT_EQUAL));
            Criteria crit = userCreationCrit.and(userIndexesCrit);
            crit = crit.and(msgCrit);
           
            query.setCriteria(crit);
            
            Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex()-reqParams.getFromIndex()+1);
            query.setRange(range);            
            // Rows come in ascending USER_INDEX order regardless of the request's sort settings.
            query.addSortColumn(new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", true ));
            
            ArrayList tableData = new ArrayList();            
            
            dataSet = relationalAPI.executeQuery(query, connection);
            
            HashMap rowData = null;
            HashMap pwdMap = null;
            // Passwords come from a per-batch table named with the creation id as a suffix. That
            // table is read only when its definition exists; otherwise pwdMap stays null.
            if(userCreationID != null) {
               String tempTable = "ADSMUserBUMDetails_"+String.valueOf(userCreationID);
               TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
               if(td != null) {
                 pwdMap = AddUserHandler.getInstance().getFromBulkUserLayoutTempTable(tempTable);
               }
               
            }
            
            while( dataSet.next() )
            {
                rowData = new HashMap();
                // The user index is read as a Long. pwdMap is looked up with this value, so its
                // keys must be Longs for a match.
                Long userIdx = (Long)dataSet.getValue("USER_INDEX");
                
                for(int index=0;index < columns.size();index++)
                {
                    String columnName = (String) columns.get(index);
                    // The PASSWORD cell is taken from the batch table when that table was found.
                    // Without it, the value stored in the naming-attributes row is shown.
                    if(columnName.equalsIgnoreCase("PASSWORD") && pwdMap != null) {
                         rowData.put(columnName,(String)pwdMap.get(userIdx));
                    }
                    else {
                         rowData.put(columnName,dataSet.getValue(columnName));
                    }
                }
                
                tableData.add(rowData);
            }
            
            //Setting the totalResultCount   
            query =  new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));      
            query.addSelectColumn(Column.getColumn(null, "*").count());
            
            query.setCriteria(crit);
            
            this.setTotalResultCount(Long.valueOf(DBUtil.getCount(query).intValue()));
            
            // These entries, together with headerJsonArray and columnList placed in details
            // earlier, are what the CSV view reads. The rows themselves go in under tableData.
            this.details.put("isResultPage",true);
            this.details.put("uniqueId", reqParams.getFilterId() );
            this.details.put("tableData", tableData );
            this.details.put("SHOW_IMAGE",false);
            this.details.put("SHOW_SEARCH",false);
            this.details.put("SELECTED_OBJECTS_VIEW", 2);
            
            return;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }
    
    //Setter for TotalResultCount
    public void setTotalResultCount(Long totalResultCount)
    {
        this.totalResultCount = totalResultCount;
    }

    //Setter for TotalColumnList
    public void setTotalColumnList(ArrayList columnList)
    {
        this.totalColumnList = columnList;
    }

    //Setter for UniqueId
    public void setUniqueId(int uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    //Setter for Details
    private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception
    {
        this.details.put("uniqueId", reqParams.getFilterId() );
        this.details.put("JOIN_TABLE_KEY", "OBJECT_ID");
        this.details.put("SHOW_IMAGE",false);
        this.details.put("SHOW_SEARCH",false);
        this.details.put("SELECTABLE",0);
        this.details.put("IS_ACTION_COLUMN",false);
        this.details.put("COLUMN_CUSTOM_ENABLE",false);
        this.details.put("RELATIONALTYPE",false);
        this.details.put("UNIQUE_COLUMN_NAME", "OBJECT_ID");       
    }
    
}
