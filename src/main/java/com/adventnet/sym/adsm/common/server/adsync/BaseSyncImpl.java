package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.RowUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.adsync.ADSyncListener;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseSyncImpl implements SyncImplInterface{
	private static Logger logger = Logger.getLogger("ADSyncLogger");

	private boolean isSidTableDeleted = false;
	public AdventNetResourceBundle rb = null;
	protected String domainName = null;
	protected String domainDN = null;
	protected String sidTableName = null;
	protected String baseTableName = null;
	protected String objectType = null;
	protected Long queueRegID = null;
	protected boolean isFullSync = false;
	protected Hashtable attributeProps = null;
	protected ObjectClass objClass = null;
	protected SidQueue queue = null;
	protected Hashtable listenerHash = null;
	protected ArrayList multiValueTables = null;
	protected ArrayList tableNames = null;
	protected PrintWriter writer = null;
	protected String tempTableName = null;
	DataObject primaryGroupIdDO = null;
	protected Hashtable managerHash = null;
	protected boolean isManagerHashUpdateRequired = Boolean.TRUE;	
	
	protected boolean exceptionOccured = Boolean.FALSE;
	protected long deletedMemberCount = 0;
	protected Boolean isSyncUSNType = false;
	protected String managerUpdationTempTableName = null;
	protected String managerUpdationTempFileName = null;
	protected PrintWriter managerUpdationWriter = null;
	protected Boolean isManagerUpdation = false;
	
	protected ADSyncListener adSyncListener;
	
	public BaseSyncImpl(){
		rb = ResourceBundleMgr.getInstance().getBundle();
		attributeProps = new Hashtable();
		listenerHash = new Hashtable();
		isManagerHashUpdateRequired = WFAssigneeMacroHandler.isManagerHashUpdateRequired();
	}
	
	
	public void addRow(java.util.Properties prop){
		try{
			logger.log(Level.FINE,"Native Prop: " + prop);
			ArrayList objectGUID = (ArrayList)prop.get("objectGUID");
			String guid = "{"+(String)objectGUID.get(0)+"}";			
			guid = guid.toUpperCase();
			ArrayList resultGuid = new ArrayList();
			resultGuid.add(guid);
			prop.put("objectGUID", resultGuid);
			if(baseTableName != null){
				if(prop.get("objectSID") == null){
					
					if(objectType.equalsIgnoreCase("user")){
						DomainHandler.checkForBaseTableRefresh(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"User"},true);	
					}
					else if(objectType.equalsIgnoreCase("computer")){
						DomainHandler.checkForBaseTableRefresh(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"Computer"},true);	
					}
					Criteria c = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), guid, 0);
					DataObject dataObj = CommonUtil.getPersistence().get(baseTableName, c);
					if(!dataObj.isEmpty()){
						Row r = dataObj.getFirstRow(baseTableName);					
						String SID_STRING = (String)r.get("SID_STRING");
						ArrayList resultSid = new ArrayList();						
						resultSid.add(SID_STRING);
						prop.put("objectSID", resultSid);
						
					}
					else{
						logger.log(Level.SEVERE,"SID is not present in base table for "+prop+" of domainName "+domainName);
						ArrayList attributeList = new ArrayList();
						attributeList.add("objectSID");			
						Properties sidProp = ADHandler.getObjectFromGUID(domainName, 1L, (String)objectGUID.get(0), attributeList);
						logger.log(Level.INFO,"Result for sid value : "+sidProp);
						if(sidProp.get("objectSID") != null){							
							prop.put("objectSID", (ArrayList)sidProp.get("objectSID"));
						}
					}					
					ArrayList objectClass = new ArrayList();					
					objectClass.add(objectType);				
					prop.put("objectClass", objectClass);					
				}
				
				if(prop.get("name") != null && prop.get("cn") == null){
					prop.put("cn", (ArrayList)prop.get("name"));
				}
				
				if(prop.get("isDeleted") == null && prop.get("distinguishedName") != null){
					ArrayList distinguishedName = (ArrayList)prop.get("distinguishedName");
					String DN_STRING = (String)distinguishedName.get(0);
					if(DN_STRING.endsWith("CN=Deleted Objects,"+domainDN)){
						ArrayList vlist = new ArrayList();
						vlist.add("1");
						prop.put("isDeleted", vlist);
					}					
				}
				
				Hashtable tableRowMap  = new Hashtable();				
				Properties uiValues = new Properties();
				for(int i=0;i<tableNames.size();i++){
					String tableName = (String)tableNames.get(i);
					ArrayList attributeList = (ArrayList)attributeProps.get(tableName);
					if (multiValueTables.contains(tableName)) {
						createMultiValueRows(tableName, attributeList, tableRowMap, prop, uiValues, guid);
					}
					else {
						createRows(tableName, attributeList, tableRowMap, prop, uiValues, guid);
					}
				}
				if (prop.get("distinguishedName") != null && prop.get("name") != null) {
					updateTempFile(prop);
				}
				QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
				prop.setProperty("baseTableName",baseTableName);
				updateManagerHash(prop);
			}			

			if(isFullSync && !isSidTableDeleted){
				logger.log(Level.INFO,"Deleting all objects of "+objectType+" of domain "+domainName);
				SidTableObject sidTableObject = new SidTableObject(sidTableName);
				sidTableObject.deleteRows(objectType);
				isSidTableDeleted=true;
			}
			prop.setProperty("DOMAIN_NAME",this.domainName);
			logger.log(Level.FINE,"SID Prop: " + prop);
			queue.addToQueue(prop);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in addRow(SID) for object " + prop);
			logger.log(Level.SEVERE,"Exception in addRow : "+e.getMessage());
			if (ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
				e.printStackTrace();
			}
			exceptionOccured = Boolean.TRUE;
		}
	}
	
	public void updateManagerHash(Properties prop){
		if(isManagerHashUpdateRequired){
			if((prop.get("manager") != null || prop.get("managedBy") != null) && managerHash != null){
				String guidString = (String)((ArrayList)prop.get("objectGUID")).get(0);
				String manager = null;
				ArrayList managerList = (ArrayList)prop.get("manager");
				if(managerList == null){
					managerList = (ArrayList)prop.get("managedBy");
				}
				if(managerList.size() > 0){
					manager = (String)managerList.get(0);
				}
				// A manager that is itself a deleted object is treated as removed
				if(manager != null && !manager.endsWith("CN=Deleted Objects,"+domainDN)){
					Hashtable updateHash = (Hashtable)managerHash.get("UPDATE_MANAGER");
					if(updateHash == null){
						updateHash = new Hashtable();
						managerHash.put("UPDATE_MANAGER",updateHash);
					}
					updateHash.put(guidString,manager);
				}
				else{
					ArrayList removeManagerList = (ArrayList)managerHash.get("REMOVE_MANAGER");
					if(removeManagerList == null){
						removeManagerList = new ArrayList();
						managerHash.put("REMOVE_MANAGER",removeManagerList);
					}
					removeManagerList.add(guidString);
				}
			}
		}
	}
	
	public void updateTempFile(Properties prop){
		try{
			String [] columns = new String[] {"objectGUID", "distinguishedName", "name"};
			List columnsList = Arrays.asList(columns);
			QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
			
			if (tempTableName != null) {
				TableDefinition tableDef = PostADSyncHandler.getDNObjDetailsTable();
				List<ColumnDefinition> columns1 = tableDef.getColumnList();
				String uniqueId;
				String rowString = "";
				for (ColumnDefinition colDef : columns1) {
					String columnName = colDef.getColumnName();
					if (colDef.getUniqueValueGeneration() != null) {
						uniqueId = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
						if (uniqueId != null) {
							rowString = EscapeUtil.getEscapedQuotedString(uniqueId);
						}
						break;
					}
				}
				for (int i=0;i < columnsList.size();i++){
					ArrayList value = (ArrayList)prop.get((String)columnsList.get(i));
					String val = (String)value.get(0);
					rowString = rowString+qGen.getFieldDelimiter()+qGen.getEscapedString(val);
					rowString = rowString.replaceAll("\\u000A", " ");
				}
				if (writer != null) {
					writer.println(rowString);
				}
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setProperties(String domainName,String baseTableName,String objectType,Long queueRegID,boolean isFullSync,SidQueue queue)
	{
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, null, null,null,null);
	}
	
	public void setProperties(String domainName,String baseTableName,String objectType,Long queueRegID,boolean isFullSync,SidQueue queue,ArrayList multipleTableNames,Hashtable tableWithAttributes){
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multipleTableNames, tableWithAttributes,null,null);
	}
	
	public void setProperties(String domainName,String baseTableName,String objectType,Long queueRegID,boolean isFullSync,SidQueue queue,ArrayList multipleTableNames,Hashtable tableWithAttributes,PrintWriter writer,String tempTableName){
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multipleTableNames, tableWithAttributes,writer,tempTableName,null);
	}
	
	public void setProperties(String domainName,String baseTableName,String objectType,Long queueRegID,boolean isFullSync,SidQueue queue,ArrayList multipleTableNames,Hashtable tableWithAttributes,PrintWriter writer,String tempTableName,Hashtable managerHash){
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multipleTableNames, tableWithAttributes,writer,tempTableName,managerHash,null);
	}
	public void setProperties(String domainName,String baseTableName,String objectType,Long queueRegID,boolean isFullSync,SidQueue queue,ArrayList multipleTableNames,Hashtable tableWithAttributes,PrintWriter writer,String tempTableName,Hashtable managerHash,Hashtable additionalprop){
		setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multipleTableNames, tableWithAttributes,writer,tempTableName,managerHash,additionalprop,null);
	}
	
	public void setProperties(String domainName,String baseTableName,String objectType,Long queueRegID,boolean isFullSync,SidQueue queue,ArrayList multipleTableNames,Hashtable tableWithAttributes,PrintWriter writer,String tempTableName,Hashtable managerHash,Hashtable additionalprop,ADSyncListener adSyncListener) {
		this.domainName = domainName;		
		this.baseTableName = baseTableName;
		this.objectType = objectType;
		this.queueRegID = queueRegID;
		this.isFullSync = isFullSync;
		this.queue = queue;
		this.multiValueTables = multipleTableNames;
		this.writer = writer;
		this.tempTableName = tempTableName;
		this.managerHash = managerHash;
		this.adSyncListener = adSyncListener;
		this.sidTableName = CommonUtil.getSIDTableName(domainName);
		if(baseTableName != null){
			objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
			ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(baseTableName, objectType);
			attributeProps.put(baseTableName, attributeList);
		}
		if(tableWithAttributes != null){
			attributeProps.putAll(tableWithAttributes);
			attributeProps.remove("ADSMGroupMembers");
			tableNames = new ArrayList(attributeProps.keySet());
		}
		else{
			tableNames = new ArrayList();
			tableNames.add(baseTableName);
		}
		// Base table is always processed first
		int baseTableIndex = tableNames.indexOf(baseTableName);
		if(baseTableIndex > 0){
			tableNames.remove(baseTableIndex);
			tableNames.add(0,baseTableName);
		}

		domainDN = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
		if(domainDN == null){
			DomainInfoCache.getInstance().updateDomainVsDefaultNamingContext(domainName);
			domainDN = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
		}
		
		listenerHash = listenerHash;
		
		if(additionalprop != null && ((String)additionalprop.get("syncType")).equalsIgnoreCase("USN")){
			isSyncUSNType = true;
		}
	}
	
	public void setListener(Hashtable listenerHash){
		this.listenerHash = listenerHash;
	}	
	
	public String getTableName(){
		return null;
	}
	
	public void setTableName(String tableName){
	}	
	
	public void finalizeSync(){
	}
	
	public boolean isSyncSuccess(){
		return !exceptionOccured;
	}
	
	public long getDeletedMemberCount(){
		return deletedMemberCount;
	}
	
	public void updateMemberDetails(){	
	
	}
	
	public void updateCrossDomainMemberDetails(){	
	
	}
	
	public void updateEmptyValuesGuidProp(){

	}
	
	protected void createRows(String tableName, ArrayList attributeList, Hashtable tableRowMap, Properties prop, Hashtable uiValues, String guid) throws Exception {
		createRows(tableName, attributeList, tableRowMap, prop, uiValues, guid, null);
	}
	
	protected void createRows(String tableName, ArrayList attributeList, Hashtable tableRowMap, Properties prop, Hashtable uiValues, String guid, String uniqueId) throws Exception {
		// Row key is uniqueId when given, otherwise the guid
		StringBuilder tableString = new StringBuilder();
		if (uniqueId != null) {
			EscapeUtil.appendEscapedQuotedString(uniqueId, tableString);
		} else {
			EscapeUtil.appendEscapedQuotedString(guid, tableString);
		}
		for(int j=0;j<attributeList.size();j++){
			Properties p = (Properties)attributeList.get(j);
			String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
			String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
			Integer attributeId = (Integer)p.get("ATTRIB_ID");
			if(!columnName.equalsIgnoreCase("OBJECT_GUID")){
				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
				ArrayList values = (ArrayList)prop.get(ldapName);
				values = RowUtil.getDBCustomizedValues(domainName,columnName,ldapName,prop,new Hashtable(),rb);
				String value = null;
				if(values != null && !values.isEmpty()){
					value = values.get(0).toString();
					uiValues.put(attributeId,value);
					value = EscapeUtil.getEscapedQuotedString(value);					
				}
				else{
					value = queryGen.getDBNullValue();
				}
				tableString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + value);
			}
		}
		Hashtable hash = new Hashtable();		
		if (uniqueId != null) {
			hash.put(uniqueId, tableString.toString());
		} else {
			hash.put(guid, tableString.toString());
		}
		tableRowMap.put(tableName,hash);
	}
	
	protected void createMultiValueRows(String tableName, ArrayList attributeList, Hashtable tableRowMap, Properties prop, Hashtable uiValues, String guid) throws Exception {
		// One row per value of the multi-valued attribute
		ArrayList multipleTableRowList = new ArrayList();
		
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		List<ColumnDefinition> columns = tableDef.getColumnList();
		String attribLdapName = (String) (((Hashtable) attributeList.get(0)).get("ATTRIB_LDAP_NAME"));
		ArrayList dbValues = (ArrayList)prop.get(attribLdapName);
		if(dbValues != null){
			for (ColumnDefinition colDef : columns) {
				String uniqueId;
				String columnName = colDef.getColumnName();
				if (dbValues.size() != 0) {
					for (int k = 0; k < dbValues.size(); k++) {
						StringBuilder sb = null;
						if (multipleTableRowList.size() > k) {
							sb = (StringBuilder) multipleTableRowList.get(k);
						} else {
							sb = new StringBuilder();
							multipleTableRowList.add(k, sb);
						}
						if(!"".equals(sb.toString())){
							sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
						}
						if (colDef.getUniqueValueGeneration() != null) {
							uniqueId = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
							if (uniqueId != null) {
								sb.append(EscapeUtil.getEscapedQuotedString(uniqueId));
							}
						} else if (colDef.isChildOf(baseTableName)) {
							sb.append(EscapeUtil.getEscapedQuotedString(guid));
						} else {
							String value = (String)dbValues.get(k);
							sb.append(EscapeUtil.getEscapedQuotedString(value));
						}
					}
				} else {
					Hashtable hash = new Hashtable();
					hash.put(guid, new ArrayList());
					tableRowMap.put(tableName, hash); // Empty row list for this object
				}
			}
			if (multipleTableRowList.size() > 0) {
				for (int i = 0; i < multipleTableRowList.size(); i++) {
					StringBuilder sb = (StringBuilder) multipleTableRowList.remove(i);
					multipleTableRowList.add(i, sb.toString());
				}
				Hashtable hash = new Hashtable();
				hash.put(guid, multipleTableRowList);
				tableRowMap.put(tableName, hash);
			}
		}
	}
	
	public void updateManagerTempFile(String uniqueId, String oldDN){
		try{
			String rowString = "";
			if(managerUpdationWriter != null){
				QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
				rowString = EscapeUtil.getEscapedQuotedString(uniqueId);
				rowString = rowString+qGen.getFieldDelimiter()+qGen.getEscapedString(oldDN);
				rowString = rowString.replaceAll("\\u000A", " ");
				managerUpdationWriter.println(rowString);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
