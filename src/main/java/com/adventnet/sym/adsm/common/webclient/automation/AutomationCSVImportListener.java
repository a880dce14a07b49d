package com.adventnet.sym.adsm.common.webclient.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

public class AutomationCSVImportListener extends ModifyUserListener{
	String baseTableName ="";
	String tempTableKey="";
	String defaultNamingContext ="";
	String keyLdapName ="sAMAccountName";
	String keyLdapDisplayName ="SAM_ACCOUNT_NAME";
	Integer subCategoryId = null;
	Long loginId = CommonUtil.ADMIN_LOGIN_ID;
	private boolean connectToOffice365 = false;
	private String waadTenantId;
	private String pwd;
	private HashMap immutableIdProps;
	private boolean isDirSync ;
	private boolean processLogicalJoin;
	private ArrayList attributePropsList = new ArrayList();
	@Override
	public void init(AutoRequestInterface robo,Long loginId, Integer subCategoryId, String domainName)
	{	
		this.keyLdapName="sAMAccountName";//default
		this.keyLdapDisplayName="SAM_ACCOUNT_NAME"; //default
		this.subCategoryId= subCategoryId;
		this.baseTableName= WorkFlowUtil.getDetailsTableName(subCategoryId);
		this.reportId = getReportIdForSubcategory(subCategoryId);
		setDomainName(domainName);
		this.defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
		this.loginId = loginId;
		ADMPAuthObject authObj = new ADMPAuthObject(loginId);
		boolean isDelegated = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		if(isDelegated)
		{
			authObject = authObj;
			ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
		}
		if(robo != null)
		{
			fillOuAndExcludeMap(robo);	
		}
		this.authorizedDomainOUHash = authObj.getDomainOUsMap();
		this.rb = ResourceBundleMgr.getInstance().getBundle(loginId);
	}
	
	private void initO365Connection() {
		try
		{
			Criteria waadCrit	= new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), this.domainName, 0);
			waadCrit			= waadCrit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), FcLayoutConstants.OFFICE_365_APPID, 0));

			DataObject waadIdDo = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails", waadCrit);
			for (Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails"); it.hasNext();) 	
			{		
				Row r = (Row) it.next();				
				long accId =  (Long) r.get("WAAD_DOMAIN_ID");

				DataObject waadDO = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), accId, 0));
				Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
				Row r2 = (Row) it2.next();	
				this.waadTenantId 	= (String) r2.get("O365_TENANT"); //No I18N
				this.pwd          	=	(String) r2.get("WAAD_TENANT_PASSWD"); //No I18N
				this.immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(accId, "user"); 
				this.isDirSync 		= (Boolean) r2.get("IS_DIR_SYNC_ENABLED");
				this.processLogicalJoin = false;
				ArrayList tableNames =  ReportAttributeHandler.getInstance().getTableNames(Integer.valueOf(46), "o365user");
				for(int i=0;i<tableNames.size();i++)
				{
					ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), Integer.valueOf(46));
					for(int j=0;j<l.size();j++)
					{
						Properties p = (Properties)l.get(j);
						if (!this.attributePropsList.contains(p.get("ATTRIB_LDAP_NAME"))) {
							this.attributePropsList.add(p.get("ATTRIB_LDAP_NAME"));
						}
					}
				}
				if(!this.isDirSync) {
					this.attributePropsList.remove("ImmutableId");
					this.attributePropsList.remove("DecodedImmutableId");
					if(((String)this.immutableIdProps.get("WAAD_ATTRIB_NAME")) != null) {
						this.processLogicalJoin = true;
					}
				}
				if(!this.connectToOffice365) 
				{
					String connectionMsg = ADHandler.connectPowershellService( this.waadTenantId, this.pwd);
					if((connectionMsg != null) && (connectionMsg.trim().length() > 0)) 
					{
						this.isCompleted=true; 
						System.out.println("O365 connectionMsg --" + connectionMsg);
					}
					this.connectToOffice365 = true;
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/***
	 * Returns the report ID to run for the given subcategory
	 * */
	private Integer getReportIdForSubcategory(Integer subCategoryId) {
		Integer reportId = 31;
		
		if(subCategoryId.compareTo(new Integer(1))==0||subCategoryId.compareTo(new Integer(11))==0)
		{
			reportId = 31;
		}
		if(subCategoryId.compareTo(new Integer(2))==0||subCategoryId.compareTo(new Integer(12))==0)
		{
			reportId = 106;
		}
		if(subCategoryId.compareTo(new Integer(3))==0||subCategoryId.compareTo(new Integer(13))==0)
		{
			reportId = 206;
		}
		if(subCategoryId.compareTo(new Integer(4))==0||subCategoryId.compareTo(new Integer(14))==0)
		{
			reportId = 901;
		}
		
		return reportId;
	}
	
	public String initSearchString(Integer subcategoryId)
	{
		String searchString="";
		if(subcategoryId.compareTo(new Integer(1))==0||subcategoryId.compareTo(new Integer(11))==0){   //User
			searchString = "(&(objectClass=user)(objectCategory=user)"; //No I18N
		}
		else if(subcategoryId.compareTo(new Integer(2))==0||subcategoryId.compareTo(new Integer(12))==0){ //Groups	
			searchString = "(&(objectClass=group)(objectCategory=group)"; //No I18N
		}
		else if(subcategoryId.compareTo(new Integer(3))==0||subcategoryId.compareTo(new Integer(13))==0){ //Computers
			searchString = "(&(objectClass=computer)(objectCategory=computer)"; //No I18N
		}
		else if(subcategoryId.compareTo(new Integer(4))==0||subcategoryId.compareTo(new Integer(14))==0){ //Contacts
			searchString = "(&(objectClass=contact)(objectCategory=contact)"; //No I18N
		}
		searchString = searchString + "(|";
		return searchString;
	}
	/*
	 * Runs the report synchronously for the current domain.
	 */
	public void runReportSync() {
		ArrayList domainList = new ArrayList();
		domainList.add(this.domainName);
		super.baseTableName = "ADSMUserGeneralDetails";
		this.resultTableName = "ADSMWorkFlowResult";
		
		this.useTempTable = ReportHandler.useTableName(this.resultTableName);
		
		if(generationId == null)
		{
			Random randomGenerator = new Random();
			generationId = Long.valueOf(randomGenerator.nextInt(1000000000));
		}
		isBulkModification = true;
		ArrayList attrib = getReportAttributeList();
		super.initiateSync(domainList, attrib, attrib, false);
		super.syncCompleted();
	}
	
	
	@Override
	public ArrayList getGUIDListFromCsv(ArrayList<Hashtable> attributeList,ArrayList<Hashtable> userDetailsList,boolean isADGuid, String csvADColumn, String csvO365Column,ScheduledRequest robo, Hashtable errorInfo)
	{
		ArrayList guidList =null;
		this.keyLdapName ="sAMAccountName";
		this.keyLdapDisplayName ="SAM_ACCOUNT_NAME";
		String searchString = initSearchString(subCategoryId);

		boolean isM365Group = false;
		try
		{
			guidList=new ArrayList();
			ArrayList O365UserDetailsList = new ArrayList();
			Criteria waadCrit 		= new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), this.domainName, 0);
			waadCrit			= waadCrit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), FcLayoutConstants.OFFICE_365_APPID, 0));
			DataObject waadIdDo = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails", waadCrit);
			Long o365AccountId = null;
			for (Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails"); it.hasNext();) 	
			{		
				Row r = (Row) it.next();
				Long waadDomainId =  (Long) r.get("WAAD_DOMAIN_ID");	
				o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);	
				this.immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(waadDomainId, "user"); 
			}
			int count=0;
			boolean isContactObject = false;
			boolean isComputerObject = false;

			boolean needMultiSearch =false;
			ArrayList adGuidList = new ArrayList();
			Map<String, String> realTimeUniqueAttribs = new LinkedHashMap<String, String>();
			int searchProfileObjectId = getSearchProfileObjectID();
			ArrayList keyColumnNames = SearchProfileHandler.getColumnsList("ADSMSPSearchColumns", SearchProfileConstants.AUTOMATION_CSV_KEY_ATTRIBUTES_SEARCH_PROFILE_ID, searchProfileObjectId);
			ArrayList keyLdapNames   = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns", SearchProfileConstants.AUTOMATION_CSV_KEY_ATTRIBUTES_SEARCH_PROFILE_ID, searchProfileObjectId);
			for(int i=0; i<keyColumnNames.size(); i++)
			{
				String colValue = (String)keyColumnNames.get(i);
				String ldapValue = (String)keyLdapNames.get(i);
				realTimeUniqueAttribs.put(colValue, ldapValue);
			}


			if(subCategoryId.compareTo(new Integer(4))==0||subCategoryId.compareTo(new Integer(14))==0){   //Contact
				isContactObject = true;
			}
			if(subCategoryId.compareTo(new Integer(3))==0||subCategoryId.compareTo(new Integer(13))==0)   //Computer
			{
				isComputerObject = true;
			}
			ArrayList attib = getReportAttributeList();
			super.baseTableName = this.baseTableName;
			super.resultTableName = "ADSMWorkFlowResult";

			super.useTempTable = ReportHandler.useTableName(super.resultTableName);

			ArrayList domainList = new ArrayList();
			domainList.add(this.domainName);

			if(super.generationId == null)
			{
				Random randomGenerator = new Random();
				super.generationId = Long.valueOf(randomGenerator.nextInt(1000000000));
			}
			super.isBulkModification = true;
			if(this.reportId == 31) {
				if(this.immutableIdProps != null) {
					if((this.immutableIdProps.get("COLUMN_NAME")).equals("MS_DS_CONSISTENCYGUID")) {
						attib.add("mS-DS-ConsistencyGuid");
					}
				}
			}
			attib = super.initiateSync(domainList, attib, false);
			int chunkCounter = 0;
			int chunkMaxSize = 1500;
			ArrayList<HashMap> chunkArray = new ArrayList<>();
			boolean isRealTimeAttrPresent = false;
			boolean runO365ReportOnce = true;
			for (Hashtable singleUserDetails : userDetailsList) {
				count++;
				chunkCounter++;

				this.keyLdapName="sAMAccountName";
				isM365Group = false;
				String keyLdapValue = (String)singleUserDetails.get(this.keyLdapDisplayName);
	
				if(isComputerObject && keyLdapValue!=null && !keyLdapValue.endsWith("$")) {
					keyLdapValue = keyLdapValue.concat("$");
				}
				if(keyLdapValue == null || keyLdapValue.equals(""))
				{
					keyLdapValue = (String)singleUserDetails.get("DISTINGUISHED_NAME");
					keyLdapName ="distinguishedName";
				}
				if(keyLdapValue == null || keyLdapValue.equals(""))
				{
					keyLdapValue = (String)singleUserDetails.get("OBJECT_GUID");
					keyLdapName ="objectGUID";
				}
				if(keyLdapValue == null || keyLdapValue.equals(""))
				{
					needMultiSearch = true;
					for (Map.Entry<String, String> entry : realTimeUniqueAttribs.entrySet()) { 
						keyLdapValue =  (String)singleUserDetails.get(entry.getKey());
						if(keyLdapValue != null && !keyLdapValue.equals("")) {
							keyLdapName = entry.getValue();
							isM365Group = entry.getKey().equals("GROUP_ID") && !isADGuid;
							isRealTimeAttrPresent = true;
							break;
						}
					} 
				}
				if(robo != null &&( keyLdapValue == null || keyLdapValue.equals("")))
				{
					HashMap errDetailsMap = new HashMap();
					errDetailsMap.put("ldapKey",keyLdapName);
					robo.setErrorCodeValues(AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID,errDetailsMap);
				}
				if(keyLdapValue != null && !keyLdapValue.equals(""))
				{
					if((!keyLdapName.equalsIgnoreCase("ObjectId") && (isADGuid || !keyLdapName.equalsIgnoreCase("UserPrincipalName"))) || isM365Group) //No I18N
					{
						if(isM365Group){

							O365ReportRefreshListener refreshm365Groups = new O365ReportRefreshListener(o365AccountId,"ALL_GROUPS",rb);
							refreshm365Groups.refreshO365Reports();
							Properties props = new Properties();
							DataObject  m365GroupObject = this.retrieveM365GroupObject(keyLdapValue, o365AccountId);
							if(m365GroupObject != null && (!m365GroupObject.isEmpty())) {
								Row group = m365GroupObject.getRow("O365Groups");
								objectId = (String) group.get("GROUP_ID");
							}
							if(objectId == null) {
								logger.log(Level.INFO," object "+keyLdapValue+ "  not found ");   //No I18N
								continue;
							}

							if (guidList.contains(objectId) == false && isADGuid==false) {
								guidList.add(objectId);
							}
						}
						else
						{	
							if(keyLdapName.equalsIgnoreCase("objectGUID")) {
								keyLdapValue = StrUtil.getHexCodeForGuid(keyLdapValue);
							}
							HashMap ldapVsValueMap = new HashMap();
							if(isContactObject && needMultiSearch){
								searchString =  searchString + getMultiSearchString(realTimeUniqueAttribs,singleUserDetails,ldapVsValueMap); 
							}
							else{
								searchString =  searchString + getKeyPairString(keyLdapName,keyLdapValue);

								ldapVsValueMap.put("keyLdapName",keyLdapName);
								ldapVsValueMap.put("keyLdapValue",keyLdapValue);
								if(singleUserDetails.containsKey("UNIQUE_ID")) {
									isRealTimeAttrPresent = true;
									ldapVsValueMap.put("UNIQUE_ID", (Long)singleUserDetails.get("UNIQUE_ID"));
									ADMPExternalDSHistoryReportUtil.updateIndividualUserStatus((Long)singleUserDetails.get("UNIQUE_ID"),3);
								}
							}
							chunkArray.add(ldapVsValueMap);

							if (attib.contains(keyLdapName) == false) {
								attib.add(keyLdapName);
							}

							if(!isADGuid) {
								String m365MappingKey = (String) this.immutableIdProps.get("ATTRIB_LDAP_NAME");
								if (attib.contains(m365MappingKey) == false) {
									attib.add(m365MappingKey);
								}
							}
							try{
								if(attib.contains("sAMAccountName") == false)
								{
									attib.add("sAMAccountName");
								}
								if(attib.contains("userPrincipalName") == false)
								{
									attib.add("userPrincipalName");
								}
								// Query AD once the chunk is full or the last entry is reached
								if(chunkCounter >= chunkMaxSize || count == userDetailsList.size()) {
									searchString =  searchString + "))";
									addGuidsOfChunk(getAttributeValuesList(this.domainName,defaultNamingContext,this.loginId,attib,searchString,chunkArray,isRealTimeAttrPresent,errorInfo), searchString, guidList, adGuidList, csvADColumn, isADGuid);
									searchString = initSearchString(subCategoryId);
									chunkCounter = 0;
									chunkArray = new ArrayList<>();
									isRealTimeAttrPresent = false;
								}
							}
							catch(Exception e)
							{
								logger.log(Level.SEVERE," error in getting guid:  "+e.toString());
								searchString = initSearchString(subCategoryId);
								chunkCounter = 0;
								chunkArray = new ArrayList<>();
								isRealTimeAttrPresent = false;
								continue;							
							}
						}
					}
					else {
						try {
							if(this.immutableIdProps != null) {
								if(runO365ReportOnce) {
									O365ReportRefreshListener refreshM365Users = new O365ReportRefreshListener(o365AccountId,"O365_ALL_USERS_PROXY_REPORT",rb);
									refreshM365Users.refreshO365Reports();
									runO365ReportOnce = false;	
								}
								Properties props = new Properties();
								DataObject  dObj = this.retrieveM365UserObject(keyLdapValue, o365AccountId);
								if(dObj != null && (!dObj.isEmpty())) {
									Row user = dObj.getRow("O365Users");
									objectId = (String) user.get("OBJECT_ID");
									String immutableId = (String) user.get("IMMUTABLE_ID");
									if(immutableId != null) {
										props.put("ImmutableId",immutableId	);
									}
								}
								if(objectId == null) {
									logger.log(Level.INFO," object "+keyLdapValue+ "  not found ");   //No I18N
									continue;
								}
								if (guidList.contains(objectId) == false) {
									if(csvO365Column != null){
										String value  = (String)props.get(csvO365Column);
										if(value != null) {
											guidList.add(value);
										}
									}
									else {
										if (isADGuid == false) {
											guidList.add(objectId);
										}
										else {
											String key = (String) this.immutableIdProps.get("COLUMN_NAME");
											Hashtable o365UserDetails = new Hashtable();
											String immutableId = (String) props.get("ImmutableId");
											if (immutableId != null) {
												o365UserDetails.put(key,immutableId);
												O365UserDetailsList.add(o365UserDetails);
											}
											if(count == userDetailsList.size()) {
												guidList = this.getGUIDListFromCsv(new ArrayList(), O365UserDetailsList, isADGuid, null, null, null,errorInfo);
											}
										}
									}
								}
							}
						}
						catch(Exception e) {
							logger.log(Level.SEVERE," error in getting guid:  "+e.toString());
							continue;	
						}
					}
				}
				else {
					if(singleUserDetails.get("UNIQUE_ID") != null){
						ADMPExternalDSHistoryReportUtil.updateIndividualUserStatus((Long)singleUserDetails.get("UNIQUE_ID"), 3);
					}
				}
			}
			if(!chunkArray.isEmpty()) {
				searchString =  searchString + "))";
				addGuidsOfChunk(getAttributeValuesList(this.domainName,defaultNamingContext,this.loginId,attib,searchString,chunkArray,isRealTimeAttrPresent,errorInfo), searchString, guidList, adGuidList, csvADColumn, isADGuid);
			}
			if(!isADGuid && !adGuidList.isEmpty()) {
				for(Object o365Guid : getO365GuidList(adGuidList)) {
					if(!guidList.contains(o365Guid)) {
						guidList.add(o365Guid);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return guidList;
	}

	/**
	 * Adds the GUIDs of the objects that one directory search of a chunk returned: the CSV column's value,
	 * the AD GUID, or the value that maps an AD object to its Microsoft 365 object, collected to be turned
	 * into Microsoft 365 GUIDs once all chunks are read.
	 */
	private void addGuidsOfChunk(ArrayList values, String searchString, ArrayList guidList, ArrayList adGuidList, String csvADColumn, boolean isADGuid)
	{
		for(Object value : values) {
			Properties prop = (Properties)value;
			logger.log(Level.FINE," Search String :"+searchString  + "\n Got attributes from AD "+prop); 

			String guid = getGuid(prop);
			if(guid == null) {
				logger.log(Level.INFO," searchString "+searchString+" object matches found ");   //No I18N
				if(prop.get("UNIQUE_ID") != null){
					ADMPExternalDSHistoryReportUtil.updateIndividualUserStatus((Long)prop.get("UNIQUE_ID"), 3);
				}
				continue;
			}
			if(guidList.contains(guid) == false) {
				String ldapName = (subCategoryId.intValue()==2 || subCategoryId.intValue()==12)? "sAMAccountName":"userPrincipalName";
				if(prop.get("UNIQUE_ID") != null){
					String ldapValue = "-";
					if(prop.get(ldapName) != null) {
						ldapValue = (String)((ArrayList)prop.get(ldapName)).get(0);
					}
					ADMPExternalDSHistoryReportUtil.updateLogonName((Long)prop.get("UNIQUE_ID"),ldapValue);
				}
				if(csvADColumn != null){
					ArrayList valueList  = (ArrayList)prop.get(csvADColumn);
					if(valueList != null) {
						String csvValue = (String)valueList.get(0);
						guidList.add(csvValue);
					}
				}
				else {
					if(isADGuid) {
						guidList.add(guid);		
					}
					else {
						String ldapKey = (String) this.immutableIdProps.get("ATTRIB_LDAP_NAME");
						ArrayList list  = (ArrayList)prop.get(ldapKey);
						if(list != null) {
							adGuidList.add((String)list.get(0));
						}
					}
				}
			}
		}
	}

	public  DataObject retrieveM365UserObject(String keyLdapValue,Long o365AccountId){
		DataObject dObj = null;
		try {
			String tableName = "O365Users";
			SelectQuery squery = new SelectQueryImpl(Table.getTable(tableName));
			squery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
			squery.addSelectColumn(Column.getColumn(tableName, "IMMUTABLE_ID"));
			Criteria criteria = new Criteria(Column.getColumn(tableName,"IS_DELETED"),true,1);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"),o365AccountId,0));
			if(this.keyLdapName.equals("ObjectId")) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_ID"),keyLdapValue,0));
			}
			else {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName,"USER_PRINCIPAL_NAME"),keyLdapValue,0));
			}
			squery.setCriteria(criteria);
			dObj = CommonUtil.getPersistence().get(squery);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return dObj;		
	}
	public  DataObject retrieveM365GroupObject(String keyLdapValue,Long o365AccounId){
		DataObject m365GroupsDO = null;
		try {
			String tableName = "O365Groups";
			SelectQuery squery = new SelectQueryImpl(Table.getTable(tableName));
			squery.addSelectColumn(Column.getColumn(tableName, "GROUP_ID"));
			Criteria criteria = new Criteria(Column.getColumn(tableName,"IS_DELETED"),true,1);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"),o365AccounId,0));
			if(this.keyLdapName.equalsIgnoreCase("objectId")) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName,"GROUP_ID"),keyLdapValue,0));
			}
			squery.setCriteria(criteria);
			m365GroupsDO = CommonUtil.getPersistence().get(squery);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return m365GroupsDO;		
	}


	private String getMultiSearchString(Map<String, String> realTimeUniqueAttribs,Hashtable singleUserDetails, HashMap ldapVsValueMap) {
		String searchString = "";
		String value = "";
		for (Map.Entry<String, String> entry : realTimeUniqueAttribs.entrySet()) {
			value = (String)singleUserDetails.get(entry.getKey());

			if(value != null && !value.equals("")) {
				searchString = searchString+"("+entry.getValue()+"="+escapeFilterValue(value)+")";
				ldapVsValueMap.put("keyLdapName",entry.getValue());
				ldapVsValueMap.put("keyLdapValue",value);
				break;
			}
		}
		return searchString;
	}
	
	private ArrayList getO365GuidList(ArrayList adGuidList){
		ArrayList o365GuidList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Users"));
			sq.addSelectColumn(Column.getColumn("O365Users","OBJECT_ID"));
			sq.setCriteria(new Criteria(Column.getColumn("O365Users","IMMUTABLE_ID"),adGuidList.toArray(),8));
			DataObject dao = CommonUtil.getPersistence().get(sq);
			if(!dao.isEmpty()){
				for (Iterator it = dao.getRows("O365Users"); it.hasNext();) 	
				{		
					Row row = (Row) it.next();		
					o365GuidList.add((String)row.get("OBJECT_ID"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return o365GuidList;
	}
	
	@Override
	public ArrayList getGUIDListFromModifyUserCsv(ArrayList<Hashtable> attributeList,ArrayList<Hashtable> userDetailsList,ArrayList<String> validSelectedValues, Hashtable errorInfo)
	{
		ArrayList guidList=null;
		String searchString = "";

		try
		{
			guidList=new ArrayList();
			ArrayList attib = getReportAttributeList();
			super.baseTableName = this.baseTableName;
			super.resultTableName = "ADSMWorkFlowResult";

			super.useTempTable = ReportHandler.useTableName(super.resultTableName);

			ArrayList domainList = new ArrayList();
			domainList.add(this.domainName);

			if(super.generationId == null)
			{
				Random randomGenerator = new Random();
				super.generationId = Long.valueOf(randomGenerator.nextInt(1000000000));
			}
			super.isBulkModification = true;
			attib = super.initiateSync(domainList, attib, false);

			for (Hashtable singleUserDetails : userDetailsList) {				
				String keyLdapName = RequestExecutionFlow.getKeyLdapName(attributeList);
				String keyLdapValue = "";
				searchString = "(&(objectClass=user)(objectCategory=user)"; //No I18N

				if(validSelectedValues != null){
					for(int i=0;i<attributeList.size();i++)
					{
						Hashtable prop = attributeList.get(i);
						for(int k=0;k<validSelectedValues.size();k++){
							String attributeName = (String)prop.get("ATTRIB_LDAP_NAME");
							String index = validSelectedValues.get(k);
							{	
								if(attributeName.equals(index))
								{
									Object attributeObjVal = singleUserDetails.get((String)prop.get("ATTRIB_COLUMN_NAME"));
									int relationalType = ((Integer)prop.get("RELATIONAL_TYPE")).intValue();
									String attributeValue = "";
									if(relationalType != 1)
									{
										attributeValue = (String)attributeObjVal;
										if(attributeName.equalsIgnoreCase("objectGUID")) { //No I18N
											attributeValue = CSVUserListener.convertGuidToHexDecimal(attributeValue);
										}
										else {
											attributeValue = CommonUtil.escapeSpecialCharacters(attributeValue);
										}
										searchString =  searchString + "("+attributeName+"="+attributeValue+")";
									}
								}
							}
						}
					}
				}
				else
				{
					for(int i=0;i<attributeList.size();i++)
					{
						Hashtable prop = attributeList.get(i);
						String attributeName = (String)prop.get("ATTRIB_LDAP_NAME");
						if(attributeName.equals(keyLdapName))
						{
							keyLdapValue = (String)singleUserDetails.get((String)prop.get("ATTRIB_COLUMN_NAME"));
							keyLdapValue = CommonUtil.escapeSpecialCharacters(keyLdapValue);
						}	
					}
					searchString =  searchString + "("+keyLdapName+"="+keyLdapValue+")"; //No I18N
				}

				searchString =  searchString + ")"; //No I18N

				try
				{
					Properties prop=null;

					if(attib.contains("sAMAccountName") == false)
					{
						attib.add("sAMAccountName");
					}
					if(attib.contains("userPrincipalName") == false)
					{
						attib.add("userPrincipalName");
					}
					prop = getAttributeValues(this.domainName,defaultNamingContext,this.loginId,attib,searchString);
					logger.log(Level.FINE," Search String :"+searchString  + "\n Got attributes from AD "+prop);   //No I18N
					String guid = getGuid(prop);
					if(guid == null)
					{
						if(singleUserDetails.containsKey("UNIQUE_ID")){
							ADMPExternalDSHistoryReportUtil.updateIndividualUserStatus((Long)singleUserDetails.get("UNIQUE_ID"), 3);
						}
						logger.log(Level.INFO," searchString "+searchString+" object matches found ");   //No I18N
						continue;
					}
					if(singleUserDetails.containsKey("UNIQUE_ID")){
						ADMPExternalDSHistoryReportUtil.updateLogonName((Long)singleUserDetails.get("UNIQUE_ID"),prop.get("userPrincipalName") != null ? (String) ((ArrayList)prop.get("userPrincipalName")).get(0) : "-");
					}
					if(guidList.contains(guid) == false)
					{
						guidList.add(guid);
					}

				}
				catch(Exception e)
				{
					if(singleUserDetails.containsKey("UNIQUE_ID")){
						ADMPExternalDSHistoryReportUtil.updateIndividualUserStatus((Long)singleUserDetails.get("UNIQUE_ID"), 3);
					}
					e.printStackTrace();
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return guidList;
	}

	public String getCSVQuery(String keyLdapName,String keyLdapValue,Integer subcategoryId)
	{
		String searchString="";
		keyLdapValue = escapeFilterValue(keyLdapValue);

		if(subcategoryId.compareTo(new Integer(1))==0||subcategoryId.compareTo(new Integer(11))==0){   //User
			searchString = "(&(objectClass=user)(objectCategory=user)("+keyLdapName+"="+keyLdapValue+"))"; //No I18N
		}
		else if(subcategoryId.compareTo(new Integer(2))==0||subcategoryId.compareTo(new Integer(12))==0){ //Group 
			searchString = "(&(objectClass=group)(objectCategory=group)("+keyLdapName+"="+keyLdapValue+"))"; //No I18N

		}
		else if(subcategoryId.compareTo(new Integer(3)) == 0 || subcategoryId.compareTo(new Integer(13)) == 0){ //Computers
			searchString = "(&(objectClass=computer)(objectCategory=computer)("+keyLdapName+"="+keyLdapValue+"$))"; //No I18N

		}
		else if(subcategoryId.compareTo(new Integer(4)) == 0 || subcategoryId.compareTo(new Integer(14)) == 0){ //Contacts
			searchString = "(&(objectClass=contact)(objectCategory=contact)("+keyLdapName+"="+keyLdapValue+"))"; //No I18N

		}
		return searchString;
	}

	public String getKeyPairString(String keyLdapName,String keyLdapValue)
	{
		String keyPairString="";

		keyLdapValue = escapeFilterValue(keyLdapValue);
		keyPairString = "("+keyLdapName+"="+keyLdapValue+")"; //No I18N

		return keyPairString;
	}

	private static String escapeFilterValue(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public int getSearchProfileObjectID()
	{
		int objectId = 0;
		if(subCategoryId.compareTo(new Integer(1))==0||subCategoryId.compareTo(new Integer(11))==0){   //User
			objectId = 1;
		}
		else if(subCategoryId.compareTo(new Integer(2))==0||subCategoryId.compareTo(new Integer(12))==0){ //Groups
			objectId = 2;
		}
		else if(subCategoryId.compareTo(new Integer(3)) == 0 || subCategoryId.compareTo(new Integer(13)) == 0){ //Computer
			objectId = 3;
		}
		else if(subCategoryId.compareTo(new Integer(4)) == 0 || subCategoryId.compareTo(new Integer(14)) == 0){ //Contacts
			objectId = 4;
		}
		return objectId;
	}

	public void fillOuAndExcludeMap(AutoRequestInterface robo){
		try {
			String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
			Hashtable domains = new Hashtable();
			domains.put(dn, robo.getDomainName());
			Hashtable containerList = new Hashtable();
			containerList.put(dn, robo.getContainerList());


			Hashtable excludedOUListHash = new Hashtable();
			excludedOUListHash.put(robo.getDomainName(),robo.getExcludedContainerList());

			Hashtable domainVsExcludeChildOU = new Hashtable();
			domainVsExcludeChildOU.put(robo.getDomainName(),robo.getExcludeChildContainer());


			ArrayList containers = (ArrayList) containerList.get(dn);
			Boolean excludeChildOU = (Boolean) domainVsExcludeChildOU.get(this.domainName);
			String UnSelectedOUDNKey;
			ArrayList UnSelectedOUDNList;
			ArrayList<String> excludedOUList = new ArrayList();
			Set<String> keys = excludedOUListHash.keySet();
			Iterator<String> itr = keys.iterator();
			while(itr.hasNext())
			{
				UnSelectedOUDNKey = itr.next();
				UnSelectedOUDNList = (ArrayList) excludedOUListHash.get(UnSelectedOUDNKey);
				excludedOUList.addAll(UnSelectedOUDNList);
			}	
			ArrayList selectedOUs = new ArrayList();
			if(excludeChildOU != null && excludeChildOU.booleanValue()){
				selectedOUs.addAll(containers);


			}	
			else if( excludedOUList != null && !excludedOUList.isEmpty()){
				selectedOUs.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(containers,excludedOUList));

			}
			else{
				selectedOUs.addAll(DirectoryObjectUtil.getParentOUs(containers));
			}

			this.ouAndExcludeMap = HelpdeskUtil.constructExcludeContainerHash(selectedOUs, domainVsExcludeChildOU, excludedOUListHash,ouAndExcludeMap);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
