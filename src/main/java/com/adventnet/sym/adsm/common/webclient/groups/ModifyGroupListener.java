package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.layout.FcADBulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.DynamicController;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyGroupListener extends ModifyUserListener implements DynamicController {
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	public ModifyGroupListener(){
		super();
		tableName = new String("ADSMModifyGroupResult");
		mgmtIds[0] = 2003;
		mgmtIds[1] = 2023;
		mgmtIds[2] = 2021;
		mgmtIds[3] = 2043;
		mgmtIds[4] = 2022;
		
		dnAttribId = 2003;
		if(!LicenseMgr.getInstance().isModuleLicensed("Group Management")){
			isLicenseExceeded = true;
		}
		searchAttributes = SearchProfileHandler.getSearchAttributes(3,2); 
	}
	public String getObjectName(Hashtable h){
		return getValue(h, new Integer(2047));
	}	
	public Long getCategoryId(){
		Long categoryId = 1016L;
		return categoryId;
	}
	public ArrayList getMgmtActions(ArrayList actions){
		ArrayList resultMgmtActions = new ArrayList();
		Hashtable mgmtActionItems = new Hashtable();
		for(int i=0;i<actions.size();i++){
			Hashtable hash = (Hashtable) actions.get(i);
			ArrayList actionItems = (ArrayList) hash.get("ACTION_ITEMS");
			String categoryName = (String) hash.get("CATEGORY_NAME");
			Long subCategoryId = (Long) hash.get("SUB_CATEGORY_ID");
			if (actionItems == null || subCategoryId.longValue() == 1017L || subCategoryId.longValue() == 1019L 
					|| subCategoryId.longValue() == 1036L || subCategoryId.longValue() == 1038L) {
				continue;
			}
			mgmtActionItems = new Hashtable();
			mgmtActionItems.put("CATEGORY_NAME", categoryName);
			mgmtActionItems.put("ACTION_ITEMS", actionItems);
			resultMgmtActions.add(mgmtActionItems);
		}
		return resultMgmtActions;
	}
	public void search(HttpServletRequest request,ReportBean bean){
		boolean flagCleared = false;
		try{
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                if(!isCompleted){
                        //the search is already in progress
                        return;
                }
                isCompleted = false;
                flagCleared = true;
                continueAction = true;
                licenseExceed = false;
                generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId);
                logger.log(Level.INFO,"Generation ID : "+generationId);
                ArrayList attributeList = getReportAttributeList();
                String searchString = request.getParameter("searchString");
                Hashtable domainVsExcludeChildOU = (Hashtable) bean.get("domainVsExcludeChildOU");
                Hashtable excludedOUList = (Hashtable) bean.get("excludedOUList");
                String[] domains = (String[]) (String[]) bean.get("domains");
                domainName = DomainUtil.getDomainNamefromDN(domains[0]);
                ArrayList domainList = new ArrayList();
                domainList.add(domainName);
                Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
                ArrayList containerList = ListenerUtil.getContainerList(request,domainList,domainOUList,domainVsExcludeChildOU,excludedOUList,ouSelectedDomains);
                if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
                        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                        ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,ClientUtil.getActionId((Integer)bean.get("reportId")),authObject);
                }
                Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, ouAndExcludeMap);
                logger.log(Level.INFO,"The container list is : "+containerList);
                StringBuffer str=new StringBuffer();
                str.append("(&(objectCategory=group)(objectClass=group)");
                if(searchString!=null && !searchString.equals("")){
                        getSearchString(searchString, str);
                }
                str.append(")");
                logger.log(Level.INFO,"Searching the SIDs for the String "+searchString);
                useTempTable = ReportHandler.useTableName(resultTableName);
                isBulkModification = Boolean.TRUE;
                attributeList = initiateSync(domainList,attributeList,Boolean.FALSE);
                logger.log(Level.INFO,"Form to Action : ");
                Action action = new Action(loginId,containerList,attributeList,str.toString(),this,excludeContainerHash,"BGMSearchActionThread");
                action.start();
		} catch(Exception e){
			e.printStackTrace();
			if(flagCleared){
				isCompleted = true;
			}
		}
	}
	public Long searchGroup(HttpServletRequest request,String domainNamee, String searchString,Long loginId){
		try{
			if(!isCompleted){
				//the search is already in progress
				return -1L;
			}
			isCompleted = false;
			continueAction = true;
			licenseExceed = false;
			generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId);
			logger.log(Level.INFO,"Generation ID : "+generationId);
			ArrayList attributeList = getReportAttributeList();
		
			domainName = domainNamee;
				ArrayList domainList = new ArrayList();
				domainList .add(domainName);
				ArrayList containerList = ListenerUtil.getContainerList(request,domainList,new Hashtable(),new Hashtable(),new Hashtable(),ouSelectedDomains);
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
					ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
					ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,ClientUtil.getActionId(reportId),authObject);
				}
				Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, new Hashtable(), new Hashtable(), ouAndExcludeMap);
				logger.log(Level.INFO,"The container list is : "+containerList);
				StringBuffer str=new StringBuffer();
		str.append("(&(objectCategory=group)(objectClass=group)");
		if(searchString!=null && !searchString.equals("")){
			getSearchString(searchString, str);
		}
		str.append(")");
			logger.log(Level.INFO,"Searching the SIDs for the String "+searchString);
			useTempTable = ReportHandler.useTableName(resultTableName);
			isBulkModification = Boolean.TRUE;
			attributeList = initiateSync(domainList,attributeList,Boolean.FALSE);
			logger.log(Level.INFO,"Form to Action : ");
			Action action = new Action(loginId,containerList,attributeList,str.toString(),this,excludeContainerHash,"BGMSearchActionThread1");
			action.start();
			while(!isCompleted){
				Thread.sleep(100);
			}
					return generationId;
		}catch(Exception e){
			
			e.printStackTrace();
		}
	
		return generationId;
	}
	public void modifyUser(HttpServletRequest request,ReportBean bean){
		
		try{
                        HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String hostId = request.getRemoteHost();
			Object object = null;
			if(isLayoutBulkMgmt)
				object = session.getAttribute("FcExecuteFormBean");
                        authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                        domainVsIds = authObject.getDomainActionMap();
			authorizedDomainOUHash = authObject.getDomainOUsMap();
			if(!isCompleted){
				//return with the message saying the modify action is in progress
				return;
			}
			isCompleted = false;
			continueAction = true;
			
			ArrayList list = null;
			JSONObject jsonObject = new JSONObject(request.getParameter("selectedSid").toString().trim());
			JSONArray selectedSidArray = jsonObject.getJSONArray("selectedSid");
			String sidArray[] = new String[selectedSidArray.length()];
			for(int j=0;j<selectedSidArray.length();j++){
				sidArray[j]=selectedSidArray.getString(j);
			}
			Criteria resultTableCriteria = getSIDCriteria(bean,sidArray);
			Criteria columnSearchCriteria = null;
			Properties p = new Properties();
			p.put("TABLE_NAME",resultTableName);
			p.put("ATTRIB_COLUMN_NAME","OBJECT_GUID");
			ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
			Properties sidProps = new Properties();
            sidProps.put("ATTRIB_ID", new Integer(2023));
            sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
            sidProps.put("ATTRIB_LDAP_NAME", "objectSID");
            sidProps.put("TABLE_NAME", baseTableName);
            sidProps.put("RELATIONAL_TYPE",new Integer(0));
            attributeList.add(sidProps);

			Properties managerDnProps = new Properties();
			managerDnProps.put("ATTRIB_ID", new Integer(2065));
			managerDnProps.put("ATTRIB_COLUMN_NAME", "MANAGED_BY_DN");
			managerDnProps.put("TABLE_NAME",baseTableName);
			managerDnProps.put("RELATIONAL_TYPE",new Integer(0));
			attributeList.add(managerDnProps);

			Hashtable multipleValuesSids = new Hashtable();
			list = getRows(attributeList,p,true,-1,-1,multipleValuesSids,resultTableCriteria,columnSearchCriteria,new ArrayList());
			Integer dCount = ReportHandler.getSIDReportCount(getGenerationId(),resultTableName,resultTableCriteria);
			request.setAttribute("recordsCount", dCount);
			request.setAttribute("multipleValuesSids", multipleValuesSids);
			request.setAttribute("result", list);
	              	ModifyAction action = new ModifyAction(loginId,hostId,bean,object,isLayoutBulkMgmt,list,getReportAttributeList(),Integer.valueOf(2),"ModifyGroupThread");
		        action.start();
	
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	public void manageGroup(Long loginId,String hostId,ADMPAuthObject authObj,String[] objectGuids,String[] domainNamingContext,FcExecuteFormBean object,String moduleName,String authTokenUsed){
		try{
			authObject = authObj;
                        domainVsIds = authObject.getDomainActionMap();
			authorizedDomainOUHash = authObject.getDomainOUsMap();
			if(!isCompleted){
				//return with the message saying the modify action is in progress
				return;
			}
			isCompleted = false;
			continueAction = true;
			
			ArrayList list = null;
			Criteria resultTableCriteria = ReportResultUtil.getSelectedSidCriteria(getResultTableName(),objectGuids);
			Criteria columnSearchCriteria = null;
			Properties p = new Properties();
			p.put("TABLE_NAME",resultTableName);
			p.put("ATTRIB_COLUMN_NAME","OBJECT_GUID");
			ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);

			Properties sidProps = new Properties();
            sidProps.put("ATTRIB_ID", new Integer(2023));
            sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
            sidProps.put("ATTRIB_LDAP_NAME", "objectSID");
            sidProps.put("TABLE_NAME", baseTableName);
            sidProps.put("RELATIONAL_TYPE",new Integer(0));
            attributeList.add(sidProps);

			Properties managerDnProps = new Properties();
			managerDnProps.put("ATTRIB_ID", new Integer(2065));
			managerDnProps.put("ATTRIB_COLUMN_NAME", "MANAGED_BY_DN");
			managerDnProps.put("TABLE_NAME",baseTableName);
			managerDnProps.put("RELATIONAL_TYPE",new Integer(0));
			attributeList.add(managerDnProps);

			Hashtable multipleValuesSids = new Hashtable();
			list = getRows(attributeList,p,true,-1,-1,multipleValuesSids,resultTableCriteria,columnSearchCriteria,new ArrayList());
			  ModifyAction action = new ModifyAction(this,domainNamingContext,reportId,loginId,hostId,object,isLayoutBulkMgmt,list,getReportAttributeList(),Integer.valueOf(2),null,moduleName,authTokenUsed,"ModifyGroupThread1");
			  action.start();
			  while(!isCompleted){
			  Thread.sleep(100);
			  }
		}catch(Exception e){
			
			e.printStackTrace();
		}
	}
	
		public void modifyCSVUser(HttpServletRequest request,ReportBean bean){
                HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String hostId = request.getRemoteHost();
		Object object = null;
		if(isLayoutBulkMgmt)
			object = session.getAttribute("FcExecuteFormBean");
		authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		domainVsIds = authObject.getDomainActionMap();
		authorizedDomainOUHash = authObject.getDomainOUsMap();
		try{
			if(!isCompleted){
				//return with the message saying the modify action is in progress.
				return;
			}
			isCompleted = false;
			continueAction = true;

			ArrayList list = null;
			JSONObject jsonObject = new JSONObject(request.getParameter("selectedSid").toString().trim());
			JSONArray selectedSidArray = jsonObject.getJSONArray("selectedSid");
			String sidArray[] = new String[selectedSidArray.length()];
			for(int j=0;j<selectedSidArray.length();j++){
				sidArray[j]=selectedSidArray.getString(j);
			}
			//get the user Indexes for the selected SIDs
			Criteria crit = getSelectedUserIndexCriteria(sidArray);
			ArrayList<Hashtable> attributeList = (ArrayList) bean.get("attributeList");
			list = AddUserHandler.getInstance().getUserDetailsList(generationId,attributeList, -1,0,null,crit,reportId);
			AddUserHandler.getInstance().getCount(generationId,crit);
			com.adventnet.sym.adsm.common.webclient.groups.ModifyGroupListener.ModifyCSVAction action = new com.adventnet.sym.adsm.common.webclient.groups.ModifyGroupListener.ModifyCSVAction(loginId, hostId, bean, object, list,2);
			action.start();

		}catch(Exception e){
			
			e.printStackTrace();
		}
	}

	public String modifyCSVUser(String searchString,ReportBean bean,Properties layoutProps,String defaultNamingContext,Long loginId,Hashtable audit_info,DataObject auditDataObj,ArrayList attriibuteList){
		String message = null;
        try{
			Properties prop = getAttributeValues(domainName,defaultNamingContext,loginId,attriibuteList,searchString);
			String guid = getGuid(prop);
			if(guid == null){
			reportLogger.log(Level.INFO,"SID is NULL for the Properties : "+prop);
				return rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present");
			}
			
			ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
			Properties sidProps = new Properties();
            sidProps.put("ATTRIB_ID", new Integer(2023));
            sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
            sidProps.put("TABLE_NAME", baseTableName);
            sidProps.put("RELATIONAL_TYPE",new Integer(0));
            attributeList.add(sidProps);
			Criteria crit = new Criteria(new Column(baseTableName, tableKey), guid, 0);
	
			ArrayList list = DBObjectUtil.getObjects(baseTableName,"UNIQUE_ID",attributeList,crit);
			Hashtable result = (Hashtable)list.get(0);
	
			ArrayList attrib = (ArrayList)bean.get("attributeList");
			ArrayList atrributes = new ArrayList();
			for(int i=0;i<attrib.size();i++)
			{
				Hashtable ha = (Hashtable) attrib.get(i);
				String ldapName = (String) ha.get("ATTRIB_LDAP_NAME");
				atrributes.add(ldapName);
			}
			System.out.println("Modify CSV User atrributes:"+atrributes);

			/********************* Audit Starts here ****************************/
			int attribId = 2003;
                        if(baseTableName.equals("ADSMGroupGeneralDetails"))
                                attribId = 2003;
                        else
                                attribId = 1004;

			audit_info.put("distinguishedName", getValue(result,attribId));

			if(layoutProps == null){
				message = modifyUser(result,atrributes,bean,domainName,loginId,audit_info,auditDataObj);
			} else {
				message = modifyUser(result,atrributes,bean,layoutProps,domainName,loginId,audit_info,auditDataObj);
			}
			//modification ends here
			

			return message;
		} catch(Exception e){
			e.printStackTrace();
			String errMsg = e.getMessage();
			auditFailure(audit_info,auditDataObj,errMsg);
			return errMsg;
		}
	}
	public void auditFailure(Hashtable audit_info,DataObject auditDataObj,String errMsg){
                try {
			Long obj_id = (Long) audit_info.get("object_id");
			Row auditRow = auditDataObj.getRow("ADSMAuditDetails");
			Row objRow = auditDataObj.getRow("ADSMAuditObjs",new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"),obj_id,0));
			TechAuditAPI.getInstance().auditGroupModification(loginId,(String) auditRow.get("ACTION_NAME"),(String) objRow.get("OBJECT_NAME"),(String) objRow.get("OBJECT_DOMAIN"),new ArrayList(),new ArrayList(),new ArrayList(),errMsg,obj_id,auditDataObj,rb);
                } catch(Exception ex){
                        ex.printStackTrace();
                }
        }

	// Escapes the LDAP filter special characters of a value (RFC 4515)
	private static String escapeLdapFilterValue(String value){
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			switch(c){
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

	protected class ModifyCSVAction extends Thread{
			private ArrayList list = null;
			ReportBean bean=null;
			FcExecuteFormBean executeFormBeanObject = null;
			private ArrayList messageList = null;
			private int modifyCount =0;
			private Long loginId=null;
			private String hostId ="";
			private Integer objectId = 0;
			public ModifyCSVAction(Long loginId,String hostId,ReportBean b,Object object,ArrayList list,Integer objectId){
				bean = b;
				executeFormBeanObject = (FcExecuteFormBean) object;
				this.list = list;
				messageList = new ArrayList();
				modifyCount = 0;
				this.loginId = loginId;
				this.hostId = hostId;
				this.objectId = objectId;
			}
			private void updatePreviousList(){
				if(messageList.size() > 0){
					for(int i=0;i<messageList.size();i++){
						out.write((String)messageList.get(i));
						out.flush();
					}
					messageList.clear();
				}
			}
			private void updateMessage(Long userIndex,String message){
			modifyCount++;
			String s ="<script>if(this.load) updateMessage('"+userIndex.toString()+"','"+ADMPEncoder.encodeForJavaScript(message)+"')</script>";
			String s1 ="<script>if(this.load) updateCount('"+modifyCount+"')</script>";
			if(out != null){
				updatePreviousList();
				out.write(s);
				out.flush();
				out.write(s1);
				out.flush();
			} else {
				messageList.add(s);
				messageList.add(s1);
			}
			Properties prop = new Properties();
			prop.setProperty("CREATION_STATUS","WARNING");
			prop.setProperty("CREATION_MESSAGE",message);
			prop.put("USER_INDEX",userIndex);
			AddUserHandler.getInstance().updateCreationStatus(rb,prop);
		}
		public void run(){
			String[] domains = (String[]) (String[]) bean.get("domains");
			String defaultNamingContext = domains[0];
			domainName=DomainUtil.getDomainNamefromDN(defaultNamingContext);
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
                ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,ClientUtil.getActionId((Integer)bean.get("reportId")),authObject);
        }
			populateIncludedAndExcludedGroup(domainName,loginId);
			HashMap inputParams = new HashMap();
			inputParams.put("domain",domainName);
			bean.set("inputParams",inputParams);
			Hashtable<String,Hashtable> resultList = new Hashtable();
			ArrayList<String> objectOUList = new ArrayList<String>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			boolean isLicenseExceeded = LicenseMgr.getInstance().isLicenseExceeded("Group Management");
			String keyLdapName = (String) bean.get("keyLdapName");
			setTableProps(domainName, new Long(-1));
			setTaskCommonValues(bean);
			registerQueue();
			updateResult = false;
			try{
				//Audit begins
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,reportId,auditDataObj,rb);
				//Audit ends

				Properties layoutProps = null;
				if(executeFormBeanObject != null){
					// Transforms Layout
					FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
					fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
					IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(executeFormBeanObject.getTemplateCategoryId());
					iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
					iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
					FcADBulkMgmtListener mgmtListener = (FcADBulkMgmtListener) executeFormBeanObject.getIMgmtListener();
					mgmtListener.setRb(rb);
					layoutProps = mgmtListener.getLayoutProperties(fcFormDataContainer);
				}

				ArrayList attib = getReportAttributeList();
				useTempTable = ReportHandler.useTableName(resultTableName);
				ArrayList domainList = new ArrayList();
				domainList.add(domainName);
				isBulkModification = Boolean.TRUE;
				ArrayList attriibuteList = initiateSync(domainList,attib,Boolean.FALSE);
				syncCompleted();
				LinkedHashMap<String,String> guidOUNameMap = new LinkedHashMap<String,String>();
				for(int i=0;continueAction && i<list.size();i++){
					Hashtable hashtable = (Hashtable)list.get(i);
					Long userIndex = (Long)hashtable.get("USER_INDEX");
					String keyLdapValue =null;
					String message = "";
					Hashtable audit_info = new Hashtable();
					ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable.get("USER_VALUES");
					Properties groupProps = new Properties();
					for(Hashtable hashtable1: valuesList){
						String ldapName = (String) hashtable1.get("ATTRIB_LDAP_NAME");
						if(ldapName.equals(keyLdapName)){
							keyLdapValue= hashtable1.get("ATTRIB_VALUE").toString();
							groupProps.put(keyLdapName,keyLdapValue);
							break;
						}
					}   
					Long startTime = System.currentTimeMillis();
					String groupGuid = GroupHandler.getGroupGUID(groupProps,domainName,true);
					logger.log(Level.INFO,"Time taken to fetch object details ::: "+(System.currentTimeMillis()-startTime));
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,keyLdapValue,groupGuid,domainName,auditDataObj,objClass.getObjectClass());
					//Audit Starts here
					audit_info.put("object_id",object_id);
					if(isLicenseExceeded == false){
						String searchString = "(&(objectClass=group)(objectCategory=group)("+keyLdapName+"="+escapeLdapFilterValue(keyLdapValue)+"))";
						message = modifyCSVUser(searchString, bean, layoutProps, defaultNamingContext, loginId, audit_info,auditDataObj,attriibuteList);
						updateMessage(userIndex, message);
					} else {
						message = MessageFormat.format(rb.getString("admp.mgmt.grp_mgmt.mod_grps_csv.alert.could_not_update_license_level_exceeded"),LicenseMgr.getInstance().getLicenseProperty("ADMgmt","NumberOfUsers"));
						updateMessage(userIndex,message);
					}
					

					String managerVal= "";
		            Hashtable<String,String> managerAndPwd = new Hashtable();
					if(hashtable.get("manager")!= null)
						managerVal = (String)hashtable.get("manager");
					if(managerVal != null && !managerVal.equals(""))
					{

						managerAndPwd.put("manager",managerVal);
					}

		            resultList.put(keyLdapValue,managerAndPwd);
		            auditObjectIdList.add((Long) audit_info.get("object_id"));
		            String dnValue = (String) audit_info.get("distinguishedName");
		            String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
		            guidOUNameMap.put(groupGuid,ouName);
		            if(!objectOUList.contains(ouName)) {
		            	objectOUList.add(ouName);
		            }
		            audit_info.put("error_msg",message);
		            HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
				}
				updateQueue();
				isCompleted = true;
				totalCount = 0;
				endQueue();
				updateResult = true;
				messageList.clear();
				CommonUtil.getPersistence().update(auditDataObj);
				
				if(auditObjectIdList.size() > 0) {
					sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+reportId+" :: 1024");
					OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUNameMap,objectId,resultList,loginId,reportId,actionIdList,domainName,rb);
					orchestrationTrigger.start();
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					if(!actionIdList.isEmpty()){
						notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportId, actionIdList, domainName, rb, null, null, objectOUList,notifExchProps);
					} else {
						notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportId, domainName, rb, null, objectOUList);
					}
					CustomActionTrigger customActionTrigger = new CustomActionTrigger(auditObjectIdList,objectId,null,loginId,reportId,domainName,rb,objectOUList);
		                        customActionTrigger.start();
				}
			} catch(Exception ex){
				ex.printStackTrace();
				isCompleted = true;
				if(!updateResult){
					endQueue();
				}
			}
		}
	}
	
	public void populateIncludedAndExcludedGroup(String domainName,Long loginId){
		Hashtable includeExcludeGroupOUMap;
	    Boolean isOUDelegation=Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if(isOUDelegation)
        {
				includeExcludeGroupOUMap =HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId ,domainName,ClientUtil.getActionId(reportId),true,authObject);
				
        }
        else
        {
        		includeExcludeGroupOUMap =HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId ,domainName);
        }
		groupIncludeList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		groupExcludeList  = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
	}
	
	public Properties getManagerDnProps(){
		Properties managerDnProps = new Properties();
		managerDnProps.put("ATTRIB_ID", new Integer(2065));
		managerDnProps.put("ATTRIB_COLUMN_NAME", "MANAGED_BY_DN");
		managerDnProps.put("TABLE_NAME",baseTableName);
		managerDnProps.put("RELATIONAL_TYPE",new Integer(0));
		return managerDnProps;
	}
	
	
}
