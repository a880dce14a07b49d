package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.AdvReportsListener;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class AbstractListener implements NativeListener, ReportTask, RiskReportInterface
{

	public static AdventNetResourceBundle rb = null;
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");

    protected Integer reportId               = null;
    protected Long generationId              = null;
    protected Long loginId                   = 1L;
    
    protected boolean isCompleted = true;


    protected boolean continueAction = true;

    protected Long queueRegID   = null;
    protected Long resultRegID  = null;

    protected ObjectClass objClass      = null;

    protected String baseTableName      = null;
    protected String resultTableName    = null;

    protected Boolean useTempTable      = Boolean.FALSE;
    protected Boolean hasNonSyncSupportedAttribute   = Boolean.FALSE;
    protected Boolean containsUniqueIdOnly = Boolean.FALSE;
    protected Boolean isBulkModification = Boolean.FALSE;

    public String domainName = null;
    public ArrayList guidList = null;
    protected String desc          = "";
    protected String noOfObjects   = null;
    protected Hashtable addlResultIps   = new Hashtable();

    protected Boolean isScheduler = false;

    protected Boolean useTempPK = Boolean.FALSE;
    protected ArrayList toBeExecutedAttributeList = null;
    protected String title  = "";

    protected String tableKey = "OBJECT_GUID";
    protected String attrKey  = "objectGUID";

    protected  int updatedCount = -1;

    protected int uiUpdateCount = 100;
    protected int totalCount = 0;

    protected Boolean isUIRowpdated = Boolean.FALSE;
    protected boolean isSyncEnabled = false;

    protected boolean multiDC = false;
    protected ArrayList multiDCAttribProps  = null;

    protected ArrayList viewAttributeList =  null;
    protected boolean licenseExceed       = false;

    Hashtable<String, TableDefinition> tableDefHash =  new Hashtable<String, TableDefinition>();

	protected ReportFilterConfig reportFilterConfig;

    protected ArrayList tableNames;

    /**
     * Creates a new report generation entry for the session's login and returns its id.
     */
    public Long getGenerationId(HttpServletRequest request){
        HttpSession session = request.getSession();
		loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, desc, loginId);

        reportLogger.log(Level.INFO,"Newly Generated Id : "+this.generationId);

        return this.generationId;
    }



    @Override
    public String getResultTableName(){
        return this.resultTableName;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSyncEnabled() {
        this.setSyncEnabled(false);
    }

    public void setSyncEnabled(boolean isSyncEnabled) {
        this.isSyncEnabled = isSyncEnabled;
    }

    public boolean isSyncEnabled() {
        return this.isSyncEnabled;
    }

    protected  boolean isOUAuthorised(Properties prop, Integer reportId) {
        return true;
    }

    /**
     * Stores the rows of every report table for the given object in tableRowMap, keyed by table name.
     */
     public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties uiValues)
     {
    	 addRow(prop, guid, tableRowMap, relationalTableRowMap, uiValues,null);
     }
     
     public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties uiValues, Hashtable stringRowMap)
     {
    	 addRow(prop,guid,tableRowMap,uiValues,(String)null);
     }

    public void addRow(Properties prop,String guid,Hashtable tableRowMap,Properties uiValues,String uniqueId)
    {
    	try
    	{
    		
    		ArrayList multiValueTables=objClass.getMultiValueTables();
    		ArrayList tableNames = null;
    		
    		if(this.tableNames != null){
    			tableNames =this.tableNames;
    		}else{
    			tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);			
    		}
    		
    		// The base table is moved to the front so that its row is built before the rows of the
    		// other tables; an index of 0 already satisfies this and -1 means the base table is
    		// not in the list.
    		int basetableindex=tableNames.indexOf(baseTableName);
    		if(basetableindex>0)
    		{
    			tableNames.remove(basetableindex);
    			tableNames.add(0,baseTableName);
    		}
    		// Tables marked by ADSyncUtil as sync tables are skipped only in the non-multi-DC
    		// branch, and only while sync is enabled.
    		for(int i=0;i<tableNames.size();i++)
    		{
    			String tableName = (String)tableNames.get(i);
    			ArrayList attributeList = new ArrayList();

    			if(multiDC){
    				if((isScheduler) && (reportFilterConfig != null)){
    					attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getScheduleAttributes(tableName,reportId,reportFilterConfig));
    				}
    				else{
    					attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getAttributes(tableName,reportId));
    				}
    			}else{

    				if(isSyncEnabled && ADSyncUtil.isSyncTable(tableName)){
    					continue;
    				}

    				// The ADSMGPODetails table always uses the plain report attributes, even for
    				// scheduled runs with a filter config.
    				if((isScheduler) && (reportFilterConfig != null) && !tableName.equalsIgnoreCase("ADSMGPODetails")) {
    					attributeList=ReportAttributeHandler.getInstance().getScheduleAttributes(tableName,reportId,reportFilterConfig,this );
    				}
    				else{
    					attributeList=ReportAttributeHandler.getInstance().getAttributes(tableName,reportId);
    				}

    			}

    			// Multi-valued tables produce one row per value, while every other table produces
    			// exactly one row per object.
    			if(multiValueTables.contains(tableName))
    			{
    				createMultiValueRows(tableName,attributeList,tableRowMap,prop,uiValues,guid,uniqueId);
    			}
    			else
    			{
    				createRows(tableName,attributeList,tableRowMap,prop,uiValues,guid,uniqueId);
    			}


    		}

    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    }

    /**
     * Adds all the rows of the related multi valued table to a list and puts it in tableRowMap.
     */


    private void createMultiValueRows(String tableName, ArrayList attributeList,Hashtable tableRowMap,Properties prop,Properties uiValues,String guid, String uniqueId) throws Exception
    {
        ArrayList dbValues = new ArrayList();
    	try
    	{

    		// Only the first attribute of a multi-valued table is read, so the whole table is
    		// driven by that one LDAP attribute's value list.
    		Properties p = (Properties)attributeList.get(0);
    		String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
    		ArrayList values=(ArrayList)prop.get(ldapName);
    		Integer attribId = (Integer) p.get("ATTRIB_ID");
    		Integer relational_type  = (Integer)p.get("RELATIONAL_TYPE");

    		Boolean isCMA = false;
    		if(objClass.getCustomAttribStartRange() != null) {
    			// A custom attribute is one whose id lies strictly between the custom start and
    			// end range and whose relational type is 1. With a start of 1000 and an end of
    			// 2000, id 1500 qualifies but id 1000 does not.
    			isCMA = attribId > objClass.getCustomAttribStartRange() && attribId < objClass.getEndRange() && relational_type == 1;
    		}
    		// The flag is written back into prop, so later reads of the same Properties see the
    		// result for the last multi-valued table processed.
    		prop.put("isCMA", isCMA);

    		ArrayList multipleTableRowList=new ArrayList();
    		
    		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
    		List<ColumnDefinition> columns = tableDef.getColumnList();
    		StringBuffer buf = new StringBuffer();
    		for(ColumnDefinition colDef : columns){
    			String columnName = colDef.getColumnName();

    			dbValues = this.getDBCustomizedValues(columnName, ldapName, prop);

    			// With no values, the table is still mapped to an empty row list for this key. The
    			// map entry is overwritten once per column, which leaves the same result.
    			if(values==null || values.size()==0){
    				Hashtable hash = new Hashtable();
    				if(uniqueId != null) {
    					hash.put(uniqueId,new ArrayList());
    				} else {
    					hash.put(guid,new ArrayList());
    				}
    				tableRowMap.put(tableName,hash);
    			}
    			else
    			{
    				// Each value index k owns one row builder, and every column appends its field
    				// to the builder for each k. For example, two values and three columns give
    				// two rows of three delimited fields each.
    				for(int k=0;k<values.size();k++){
    					StringBuilder sb = null;
    					if(multipleTableRowList.size()>k){
    						sb =(StringBuilder)multipleTableRowList.get(k);
    					}else {
    						sb = new StringBuilder();
    						multipleTableRowList.add(k,sb);
    					}

    					if(!"".equals(sb.toString()))
    					{
    						sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
    					}


    					// Columns with a unique value generator get a freshly generated value
    					// instead of data. A null result leaves the field empty after its
    					// delimiter.
    					if(colDef.getUniqueValueGeneration() != null){
    						String uniqueId_value = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(),tableDef);
    						if(uniqueId_value != null) {
    							sb.append(EscapeUtil.getEscapedQuotedString(uniqueId_value));
    						}
    						continue;
    					}

    					// Columns that reference the base table, and the OBJECT_GUID and UNIQUE_ID
    					// columns of custom attributes, carry the object key rather than attribute
    					// data. UNIQUE_ID falls back to an empty quoted string when no unique id
    					// is given.
    					if(colDef.isChildOf(baseTableName) || (isCMA && (columnName.equalsIgnoreCase("OBJECT_GUID") || columnName.equalsIgnoreCase("UNIQUE_ID")))){
    						if(columnName.equalsIgnoreCase("UNIQUE_ID")){
    							if(uniqueId == null) {
    								sb.append(EscapeUtil.getEscapedQuotedString(""));
    							}else{
    								sb.append(EscapeUtil.getEscapedQuotedString(uniqueId));
    							}
    						}else{

    							sb.append(EscapeUtil.getEscapedQuotedString(guid));
    						}
    					}
    					else
    					{
    						if(dbValues!=null && !dbValues.isEmpty()){
    							// The value is picked by the same index k as the row, so this
    							// assumes dbValues has at least as many entries as values.
    							String value = (String) dbValues.get(k);
    							sb.append(EscapeUtil.getEscapedQuotedString(value));
    							// buf collects the plain, unescaped values joined by commas, and
    							// is used only for the UI display value.
    							buf.append(value);
    							if(k != dbValues.size()-1){
    								buf.append(",");
    							}
    						} else {                                            
    							sb.append(EscapeUtil.getEscapedQuotedString(""));
    						}
    					}
    				}
    			}

    			for(int i=0;i<attributeList.size();i++){
    				// Index 0 is always read here, so every pass of this loop checks the same
    				// attribute.
    				Properties attribProp = (Properties) attributeList.get(0);
    				Integer attributeId = (Integer) attribProp.get("ATTRIB_ID");
    				if(viewAttributeList.contains(attributeId)) {
    					uiValues.put(attributeId,buf.toString());
    				}
    			}

    		}
    		// Each builder is swapped in place for its string, so the stored row list holds
    		// Strings in value order.
    		if(multipleTableRowList.size()>0){
    			for(int i=0;i<multipleTableRowList.size();i++)
    			{
    				StringBuilder sb=(StringBuilder)multipleTableRowList.remove(i);
    				multipleTableRowList.add(i,sb.toString());
    			}
    			Hashtable hash = new Hashtable();
    			if(uniqueId != null) {
    				hash.put(uniqueId, multipleTableRowList);
    			}else{
    				hash.put(guid, multipleTableRowList);
    			}
    			tableRowMap.put(tableName,hash);
    		}

    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    }

    /**
     * Builds the single row of the related single valued table and puts it in tableRowMap.
     */


    private void createRows(String tableName, ArrayList attributeList,Hashtable tableRowMap,Properties prop,Properties uiValues,String guid, String uniqueId) throws Exception
    {

        // Every single-valued row begins with the object key, using the unique id when present and
        // otherwise the guid, and each attribute then adds a delimiter followed by its quoted
        // value.
        StringBuilder  tableString = new StringBuilder();
        if(uniqueId != null) {
        	EscapeUtil.appendEscapedQuotedString(uniqueId, tableString);
        }else{
        	EscapeUtil.appendEscapedQuotedString(guid, tableString);
        }
        
        TableDefinition tableDef = null;
        
        // Table definitions are cached per listener instance, so each metadata lookup happens only
        // once per table name.
        if(tableDefHash.containsKey(tableName)){
        	tableDef = tableDefHash.get(tableName);
        }
        else{
            tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            tableDefHash.put(tableName, tableDef);
        }
        

        for(int j=0;j<attributeList.size();j++)
        {
            Properties p = (Properties)attributeList.get(j);
            String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");

            Integer attributeId = (Integer) p.get("ATTRIB_ID");

            // An attribute is skipped when a restricting list exists and does not name it. The key
            // column is skipped as well, because the key already leads the row; it is kept only
            // for a bulk modification that is not sync supported.
            if(toBeExecutedAttributeList != null && !toBeExecutedAttributeList.contains(ldapName)){
            	continue;
            }else if(tableKey.equalsIgnoreCase(columnName) && (!isBulkModification || isSyncSupportedReport())){
            	continue;
            }
            
            ArrayList values=this.getDBCustomizedValues(columnName,ldapName,prop);
            
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);

            if(tableName.endsWith("CustomDetails")) {
            	values = getCustomFieldValues(values, colDef, rb);
            } 

            if(colDef.getDataType().equals("BOOLEAN")) {
            	values = getBooleanFieldValues(values,rb);
            }

            String value = null;
            if(values!=null&&!values.isEmpty())
            {
                value = values.get(0).toString();
            }
            else {
            	// A missing value is stored as "-", both in the row and in the UI value.
            	value = "-";
            }



            tableString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);

            EscapeUtil.appendEscapedQuotedString(value, tableString);

            if(viewAttributeList.contains(attributeId)) {
                uiValues.put(attributeId, value);
            }

      }
      Hashtable hash = new Hashtable();

      if(uniqueId != null) {
    	  hash.put(uniqueId,tableString.toString());
      }else{
    	  hash.put(guid,tableString.toString());
      }

      tableRowMap.put(tableName,hash);

    }

    protected String getGuid(Properties prop){
        ArrayList guids=(ArrayList)prop.get(attrKey);

        // The first value of the key attribute, objectGUID by default, is used; an absent or empty
        // list yields null.
        if(guids != null && !guids.isEmpty()) {
	        String guid=(String)guids.get(0);
	        return guid;
       }

        return null;
    }

    /**
 	 * Keeps only the multi-DC attributes plus objectSID and objectGUID from prop.
 	 */
 	protected Properties getMultiDCProps(Properties prop)
 	{
 		ArrayList l = ReportAttributesUtil.getAttributeListFromProps(
 				multiDCAttribProps);
 		// objectSID and objectGUID are always kept so the reduced properties can still identify
 		// the object.
 		l.add("objectSID");
 		l.add("objectGUID");
 		Properties ret = new Properties();
 		for(int i=0;i<l.size();i++)
 		{
 			String ldap = (String)l.get(i);
 			if(prop.get(ldap)!=null)
 			{
 				ret.put(ldap,prop.get(ldap));
 			}
 		}

 		return ret;
 	}

 	/**
 	 * Adds one object to the report unless the licensed object count has been reached.
 	 */
 	@Override
 	public void addRow(Properties prop)
    {
        // Without a license count or a report id, no object is accepted and generation stops.
        if(noOfObjects == null || reportId == null) {
        	continueAction = false;
			System.out.println("Number Of Objects exceeded beyond the License Limit");
			return;
        }

		if(!noOfObjects.equalsIgnoreCase("unlimited")){

			try {
				int licensedCount = Integer.parseInt(noOfObjects);

				// The limit applies to every report with an id below 100, and to higher ids only
				// when the licensed count is exactly 100. For example, with noOfObjects "50",
				// report 20 stops at the 51st object while report 150 does not stop. A count that
				// does not parse is only logged, and the object is still added.
				if(((reportId < 100) && (totalCount >= licensedCount)) || (totalCount >= licensedCount && licensedCount==100)){

					// Outside multi-DC, the data gathered so far is posted before stopping and the
					// license-exceeded flag is set.
					if(!multiDC) {
						this.postNativeData();
						licenseExceed = true;
					}

					continueAction = false;
					System.out.println("Number Of Objects exceeded beyond the License Limit");
					return;
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}



		try
		{
			String guid = getGuid(prop);

			// Objects without a key value are logged and left out of both the count and the
			// report.
			if(guid == null){
				reportLogger.log(Level.INFO,"SID is NULL for the Properties : "+prop);
				return;
			}

			if(!isOUAuthorised(prop, reportId)){
			  return;
			}


			//Count of objects added to the report
			totalCount++;

			//table name to row list
    		Hashtable tableRowMap=new Hashtable();

    		//for dynamic update of UI values
    		Properties uiValues = new Properties();

    		// The view attribute list is loaded only while updatedCount is below 1, and is reused
    		// after that.
    		if(updatedCount<1){
    		  viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId, loginId);
    		}

    		if(useTempTable)
            {

            	//Fetch GUID and UniqueId
            	String uniqueId = ObjectUVHCache.getUniqueIdForGuid(guid, objClass.getId(), domainName);

                // In temp-table mode the result data receives only the unique id, a row keyed by
                // guid with the generation id for bulk modification, or a row keyed by unique id
                // otherwise.
                if(containsUniqueIdOnly)
                {
                    //Only the unique id goes to the result data
                    ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,uniqueId.toString());
                }
                else if(isBulkModification){

 	 				ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,ResultDataUtil.getDBString(resultTableName, generationId, guid, addlResultIps, useTempPK));
                }
                else
                {
                    ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,ResultDataUtil.getDBString(resultTableName,null,uniqueId.toString(), addlResultIps, useTempPK));
                }


                // if hasNonSyncSupportedAttribute true, only then fire update to queue
                if(hasNonSyncSupportedAttribute)
                {
                    this.addRow(prop,guid,tableRowMap,uiValues,uniqueId);
                    QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
                }
                // Ids are collected only while updatedCount is below 100, which bounds the list
                // used for the UI.
                if(updatedCount < 100) {
                    guidList.add(uniqueId);
                }
                // The UI is refreshed from the database for the first updates and again once
                // uiUpdateCount is reached; in between, only the count is updated.
                if(!isUIRowpdated && (updatedCount < 25 || updatedCount >=uiUpdateCount)) {
                	updateUIfromDB();
                }
                else{
                	updateUICount(uiValues,null, guid);
                }
            }
            else
            {
           	 	if(updatedCount<1){
            	   viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId, loginId);
            	  }

            	this.addRow(prop,guid,tableRowMap,uiValues,(String)null);

                QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
                ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,ResultDataUtil.getDBString(resultTableName,generationId,guid, addlResultIps));

                // Duplicate guids are not added to guidList twice.
                if(!guidList.contains(guid)){
                	guidList.add(guid);
                }

                // For the first 25 updates, the visible values are sent as a quoted array, one
                // entry per view attribute in list order. For example, two attributes where only
                // the first has a value give ['x','-']. Non-empty values are mapped, localized and
                // HTML-escaped.
                if(updatedCount <=25){


                	StringBuffer b = new StringBuffer();
			    	b.append("[");
			    	for(int i=0;i<viewAttributeList.size();i++)
			    	{
			    		Integer attributeId = (Integer) viewAttributeList.get(i);
			    		b.append("'");
			    		String s=(String)uiValues.get(attributeId);
			    		if(s != null && !s.trim().equalsIgnoreCase("")) {
			    			s= ListenerUtil.getDynamicUpdateValues (attributeId, s);
			    			b.append(ClientUtil.htmlEscape(rb.getString(s)));
			    		}
			    		else {
			    			b.append("-");
			    		}
			    		b.append("'");
			    		if(i!=viewAttributeList.size()-1) {
			    			b.append(",");
			    		}
			    	}
			    	b.append("]");

            		updateUI(uiValues,null,guid, b.toString());
            	}else {
            		updateUICount(uiValues, null, guid);
            	}
            }


    	}catch(Exception e)
		{
    		e.printStackTrace();
		}

    }

    /**
     * A null list returns an empty string. Otherwise the names are appended to the desc field,
     * separated by ", ", and that field is returned, so repeated calls extend the same text. Empty
     * entries add only the separator.
     */
    protected String getDescription(String []domainlist,Hashtable dnDomainNameMap)
    {
    	String description="";
    	if(domainlist == null){
    		return description;
    	}

    	for(int i=0;i<domainlist.length;i++)
    	{
    		if(i!=0) {
    			desc=desc+", ";
    		}
    		String val=domainlist[i];
    		if(!val.equalsIgnoreCase("")) {
    			desc=desc+dnDomainNameMap.get(val);
    		}
    	}
    	return desc;

    }

    public void start(AdvReportsListener advReportsListener, Long genId, DataObject cvcDO, StatusUpdater statusupdater,Long loginId)
	{
    	try
    	{
			// The status controller and generation id are set, and the listener is marked as not
			// completed, before attribute lookup and generation begin.
			setStatusController(statusupdater);
			this.generationId=genId;
			isCompleted=false;

			ArrayList attributeList=getAttributeList();
			reportLogger.log(Level.INFO,"Manual report generation for the reportID : "+reportId);

			start(advReportsListener, attributeList, cvcDO,loginId);

        } catch(Exception ex) {
            ex.printStackTrace();
        }

	}

    public ArrayList getAttributeList(){
    	return this.getAttributeList(reportId);
    }

}
