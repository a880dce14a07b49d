package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the staged rows for a bulk user modification from CSV data. Each CSV row is identified by
 * its values for the chosen search-criteria LDAP names, and the rows are written to the database
 * in batches.
 */
public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {
    private static Logger logg = Logger.getLogger("FcLogger");
    public static String[] mgmtSearchCritLdapNames = new String[]{"sAMAccountName", "name", "employeeID", "userPrincipalName","distinguishedName", "objectGUID", "mail", "cn", "displayName"};
    public static ArrayList<String> checkboxAttributesList = new ArrayList<String>(Arrays.asList(FcBulkExecuteFormFlow.checkboxAttributesArray));

	static boolean debug = false;

	/**
	 * Works in two passes over the CSV rows. The first pass builds the LDAP search filters and
	 * checks authorization for each unique row. The second pass builds and stores the
	 * FcBulkObjectIndexDetails rows and their data. Returns false with errorDetailsObj filled on
	 * any blocking error, and true otherwise.
	 */
	public static boolean addObjectDetailsForModification(Long objectCreationId,HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName,boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues) {
		try {
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcFormDataContainer defaultContainer = new FcFormDataContainer();

			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
			FcLayout defaultLayout = new FcLayout(defaultLayoutId,rb,domainName);
			defaultContainer.init(defaultLayout);

			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,defaultContainer, domainName, rb, loginId, templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(defaultContainer);
			// The default layout is serialized once here. The second pass rebuilds a fresh
			// FcLayout from this JSON for every row, so no row starts from state left by another.
			JSONObject serializedJSONObject = defaultLayout.serializeToJsonObject(); //To generate a serialize JSON object for default layout
			FcLayout defaultFcLayout = new FcLayout(selectedLayoutId,rb,domainName);

			Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
			Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");

			JSONArray errorMsgArray = new JSONArray();

			HttpSession session = request.getSession();
			int objectCount = 0;
			FcBulkExecuteFormBean fcBulkExecuteFormBean=ClientUtil.getBulkExecuteFormBean(request);
			fcBulkExecuteFormBean.setHeaderVector(headerVector);
			fcBulkExecuteFormBean.setObjectsVectorList(list);
			fcBulkExecuteFormBean.setIsMgmtModification(true);

			// Search criteria are chosen only once per bean and then reused. objectGUID wins
			// whenever it is a CSV header. Otherwise only the first name in
			// mgmtSearchCritLdapNames order that appears in the headers is used, compared without
			// case.
			if(fcBulkExecuteFormBean.getSearchCritLdapNames()==null)
			{
				ArrayList searchCritLdapNames=new ArrayList();
				int objectGuidHeaderIndex=FcExecuteFormFlow.getLdapNameIndex(headerVector, "objectGUID");
				if(objectGuidHeaderIndex==-1)
				{
					int vectorSize=headerVector.size();
					for(int i=0;i<mgmtSearchCritLdapNames.length;i++)
					{
						for(int k=0;k<vectorSize;k++)
						{
							if(headerVector.get(k).toString().equalsIgnoreCase(mgmtSearchCritLdapNames[i]))
							{
								searchCritLdapNames.add(mgmtSearchCritLdapNames[i]);
								break;
							}
						}
						// Stop at the first match, so the key is built from a single attribute.
						// For example, headers "mail, name" give "name", because name comes
						// earlier in the priority list.
						if(!searchCritLdapNames.isEmpty())
							break;
					}
				}
				else
				{
					searchCritLdapNames.add("objectGUID");
				}
				// Without any key attribute no row can be matched to an AD object, so the whole
				// import is rejected.
				if(searchCritLdapNames.isEmpty())
				{
					JSONObject errorMsgObject = new JSONObject();
					errorMsgObject.put("error", "Key Ldap not found");
					errorMsgObject.put("errorMsg", rb.getString("admp.ad_mgmt.modify_user.key_ldap_name_missing"));
					errorMsgArray.put(errorMsgObject);
					errorDetailsObj.put("errorMsg",errorMsgArray);
					return false;
				}
				fcBulkExecuteFormBean.setSearchCritLdapNames(searchCritLdapNames);
			}

			ArrayList ouList=null;
			HashMap ouAndExcludeMap = null;
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// With OU-based delegation, the OUs come from the delegation map for the bulk-modify
			// action. Otherwise they come from the session's domain-to-OU map. A missing entry
			// becomes an empty list rather than null.
			if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
				ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,FcExecuteActionConstants.BULK_MODIFY_USING_TEMPLATE_ACTION_ID, authObject);
				if (ouAndExcludeMap != null) {
					ouList = new ArrayList(ouAndExcludeMap.keySet());
				}

			} else {
				Hashtable authorizedDomainOUHash =authObject.getDomainOUsMap();
				ouList= (ArrayList)authorizedDomainOUHash.get(domainName);
			}
			if(ouList==null)
			{
				ouList=new ArrayList();
			}
			logg.log(Level.INFO,"CSV Import data processing Initiated. Object count: " + list.size());
			Hashtable layoutCache = new Hashtable();
			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
			prop.put("loginId", loginId);
			// Workflow mode is the inverse of checkAuthorization.
			prop.put("isWorkFlowMode", !checkAuthorization);
			IMgmtListener iMgmtListener= new FcUserModificationListener();
			int m=0;
			int chunkValue=100;
			ArrayList searchStringList=new ArrayList();

			ArrayList importedObjectsPropsList=new ArrayList();

			// Each filter has the form (&(objectClass=user)(objectCategory=user)(|(&...)(&...))).
			// Every unique row adds one (&...) clause, and the closing "))" ends the OR group and
			// then the outer AND.
			String searchString="(&(objectClass=user)(objectCategory=user)(|";
			ArrayList searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();
			ArrayList searchCritLdapNamesIndexes = new ArrayList();
			for(int j=0;j<searchCritLdapNames.size();j++)
			{
				String ldapName=(String)searchCritLdapNames.get(j);
				int headerIndex=FcExecuteFormFlow.getLdapNameIndex(headerVector, ldapName);
				if(headerIndex!=-1)
				{
					searchCritLdapNamesIndexes.add(headerIndex);
				}
			}
			ArrayList keysList = new ArrayList();
			for(Vector vector : list){
				String key = "";
				// The row clause is appended to a copy of the filter built so far. It is kept in
				// searchString only when the row's key is new, so a duplicate row adds nothing to
				// the filter.
				String queryString = String.valueOf(searchString);
				queryString+="(&";
				for(int j=0;j<searchCritLdapNamesIndexes.size();j++)
				{
					int headerIndex = (Integer)searchCritLdapNamesIndexes.get(j);
					String ldapName = (String)headerVector.get(headerIndex);
					String ldapValue=((String) vector.get(headerIndex)).trim();
					//Normalize boolean values
					if(checkboxAttributesList.contains(ldapName.toLowerCase()))
					{
						if(ldapValue.equals("true")||ldapValue.equals("1")){ ldapValue = "TRUE"; }
						if(ldapValue.equals("false")||ldapValue.equals("0")){ ldapValue = "FALSE"; }
					}
					// An empty CSV cell matches objects where the attribute is absent, not objects
					// with an empty value.
					if(ldapValue.isEmpty()) {
						queryString+="(!("+ldapName+"=*))";
					}else{
						// objectGUID is matched on its hex form. Other values are escaped so that
						// filter special characters in the CSV are taken literally.
						if(ldapName.equalsIgnoreCase("objectguid")) {
							queryString+="("+ldapName+"="+StrUtil.getHexCodeForGuid(ldapValue)+")";
						} else {
							queryString+="("+ldapName+"="+CommonUtil.escapeSpecialCharacters(ldapValue)+")";
						}
					}
					if(j>0){
						key+="_";
					}
					// The key is the lowercased values joined with "_". For example, "JDoe" and
					// "jdoe" produce the same key "jdoe", so the second row counts as a duplicate.
					key+=ldapValue.toLowerCase();
				}

				if(!keysList.contains(key)){
					m++;
					keysList.add(key);
					searchString=queryString;
					searchString+=")";

					Long layoutId=selectedLayoutId;
					// A template name in the row can override the selected layout. An empty or
					// unknown name keeps selectedLayoutId.
					if(isTemplateNameHeaderAvailable){
						Object layoutIdObj = vector.get(templateNameHeaderIndex);
						if(layoutIdObj!=null && !layoutIdObj.toString().equals("")){
							Long tempLayoutId=FcLayoutViewHandler.getLayoutId(layoutIdObj.toString(),templateCategoryId);
							if(tempLayoutId!=null){
								layoutId=tempLayoutId;
							}
						}
					}

					FcLayout fcLayout = null;
					if(selectedLayoutId.compareTo(layoutId)==0)
					{
						fcLayout=defaultFcLayout.clone();
					}
					else
					{
						fcLayout = new FcLayout(layoutId,rb);
					}
					FcFormDataContainer resultDataContainer = new FcFormDataContainer();
					FcFormDataContainer resultContainerForAuth = new FcFormDataContainer();
					resultDataContainer.init(fcLayout);
					setAdventNetResourceBundle(resultDataContainer, rb);

					resultContainerForAuth.init(fcLayout, true);
					if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
					{
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,resultDataContainer, domainName, rb, loginId, templateCategoryId);
					}

					iMgmtHandler.updateFieldsAttributes(resultDataContainer);
					FcExecuteFormFlow.fillAuthorizedFields(request,resultDataContainer,templateCategoryId,domainName,actionId,layoutCache); // To check the fields authorized for this action.

					//Check authorization
					List<String> keyLdapNameList=new ArrayList<String>();
					fillAuthorizationData(request, resultContainerForAuth, keyLdapNameList, templateCategoryId, domainName, headerVector,checkAuthorization, rb, errorMsgArray);
					fcBulkExecuteFormBean.setKeyLdapNameList(keyLdapNameList);
					// The first authorization error in any row aborts the whole import, before any
					// row is stored.
					if (errorMsgArray.length()>0) {
						errorDetailsObj.put("errorMsg",errorMsgArray);
						return false;
					}

					// Filters are split every 100 unique rows. For example, 250 unique rows give
					// three filters with 100, 100 and 50 clauses.
					if(m%chunkValue==0)
					{
						searchString+="))";
						searchStringList.add(searchString);
						searchString="(&(objectClass=user)(objectCategory=user)(|";
					}
				}
			}

			// Closes the last partial chunk. When the count is an exact multiple of 100, the last
			// filter was already closed inside the loop.
			if(m%chunkValue!=0)
			{
				searchString+="))";
				searchStringList.add(searchString);
			}
			ArrayList fieldLdapNamesArray=new ArrayList();
			Hashtable adDataHash=new Hashtable();
			if(fcBulkExecuteFormBean.IsImportAndValidate())
			{
				adDataHash=searchAndGetObjectsProperties(domainName,loginId,searchCritLdapNames,searchStringList);
				fieldLdapNamesArray.addAll(iMgmtListener.getMandatoryFields());
				fieldLdapNamesArray.addAll(fcBulkExecuteFormBean.getCsvLdapNames());
				// Group membership changes also need primaryGroupID, and removeMemberOf needs the
				// current memberOf too.
				if(fieldLdapNamesArray.contains("memberOf")){
					fieldLdapNamesArray.add("primaryGroupID");
				}
				if(fieldLdapNamesArray.contains("removeMemberOf")){
					fieldLdapNamesArray.add("primaryGroupID");
					fieldLdapNamesArray.add("memberOf");
				}
				if(fieldLdapNamesArray.contains("deliverAndRedirect")){
					fieldLdapNamesArray.add("altRecipient");
				}
				fieldLdapNamesArray.add("manager");
				fieldLdapNamesArray.add("OUName");
				fieldLdapNamesArray.add("description");
				fieldLdapNamesArray.add("displayName");
				fieldLdapNamesArray.add("msExchPoliciesExcluded");

				// The fields used by rules, macros, naming formats and mandatory checks are added
				// only for the selected layout. With a per-row template header they are not
				// collected here.
				if (!isTemplateNameHeaderAvailable) { // To add fields only if selectedLayer is fetched
					//Add LdapName
					FcFormDataContainer resultDataContainer = new FcFormDataContainer();
					resultDataContainer.init(defaultFcLayout);

					iMgmtHandler.updateFieldsAttributes(resultDataContainer);

					//Add the LdapNames of Result Data from MgmtRule
					ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId, true);
					ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId, false, resultDataContainer, fieldLdapNamesArray);
					fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
					fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
					fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer));

					FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer, fieldLdapNamesArray);
					FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer, fieldLdapNamesArray);
					fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer,FcExecuteFormFlow.multiValueComponentsList));
				}
			}
			ArrayList objectKeysList=new ArrayList();
			for(Vector vector : list){
				// Each row gets its own copy of the attribute list, so changes made for one row do
				// not reach the next.
				ArrayList toBeFetchedAttribList=(ArrayList)fieldLdapNamesArray.clone();
				String ldapValue="";
				String ldapName="";
				String guid="";
				String key="";
				// Probes the session. getAttribute throws IllegalStateException once the session
				// has been invalidated, and the import then stops with an empty error list.
				try{
					session.getAttribute("ADMP_AUTH_OBJECT");
				} catch(IllegalStateException ex){
					logg.log(Level.INFO,"CSV Import has been aborted. Session has expired");
					errorDetailsObj.put("errorMsg",new JSONArray());
					return false;
				}
				for(int j=0;j<searchCritLdapNamesIndexes.size();j++)
				{
					int headerIndex = (Integer)searchCritLdapNamesIndexes.get(j);
					ldapValue=((String) vector.get(headerIndex)).trim();
					ldapName=(String)headerVector.get(headerIndex);
					if(ldapName.equalsIgnoreCase("manager")||ldapName.equalsIgnoreCase("manager")||ldapName.equalsIgnoreCase("altRecipient")) {
						ldapValue = StrUtil.getNameFromDN(ldapValue);
					}
					// In this pass, checkbox values become 1/0 instead of TRUE/FALSE. The key
					// built here is the one used to look the object up in adDataHash.
					if(checkboxAttributesList.contains(ldapName.toLowerCase()))
					{
						if(ldapValue.equalsIgnoreCase("true")) { ldapValue = "1"; }
						if(ldapValue.equalsIgnoreCase("false")) { ldapValue = "0"; }
					}
					if(j>0){
						key+="_";
					}
					key+=ldapValue.toLowerCase();
				}

				// A repeated key is skipped and only reported. Unlike an authorization error, it
				// does not stop the import.
				if(!objectKeysList.contains(key)){
					objectKeysList.add(key);
					defaultLayout = new FcLayout();
					defaultLayout.init(serializedJSONObject); //Get the Layout from serialized representation
					Long layoutId=selectedLayoutId;
					if(isTemplateNameHeaderAvailable)
					{
						Object layoutIdObj=vector.get(templateNameHeaderIndex);
						if(layoutIdObj!=null && !layoutIdObj.toString().equals("")){
							Long tempLayoutId=FcLayoutViewHandler.getLayoutId(layoutIdObj.toString(),templateCategoryId);
							if(tempLayoutId!=null)
							{
								layoutId=tempLayoutId;
							}
						}
					}

					//Layout handling for input data container
					FcLayout fcLayout = null;
					if(selectedLayoutId.compareTo(layoutId)==0)
					{
						fcLayout=defaultFcLayout.clone();
					}
					else
					{
						fcLayout = new FcLayout(layoutId,rb);
					}
					FcFormDataContainer resultDataContainer = new FcFormDataContainer();
					resultDataContainer.init(fcLayout);
					setAdventNetResourceBundle(resultDataContainer, rb);
					//Set the domain specific values
					if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
					{
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,resultDataContainer, domainName, rb, loginId, templateCategoryId);
					}
					FcFormDataContainer userDataContainer = new FcFormDataContainer();
					FcFormDataContainer defaultLayoutFormContainer = defaultContainer.clone();
					iMgmtHandler.updateFieldsAttributes(defaultLayoutFormContainer);
					prop.put("isModification",true);
					prop.put("authObject",authObject);
					fillUserDataFromCSV(headerVector,vector, defaultLayoutFormContainer, userDataContainer,templateCategoryId,rb,prop);
					StringBuilder searchModifyErrorMsg = new StringBuilder();

					iMgmtHandler.updateFieldsAttributes(userDataContainer);
					iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
					//validation
					boolean processErrorMsg = true; //Validation messages are skipped when the object is not found

					// One index row per unique CSV row. Its OBJECT_INDEX_ID links the user, result
					// and AD data rows filled below.
					Row objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
					objectIndexIdRow.set("OBJECT_CREATION_ID", objectCreationId);
					objectIndexIdRow.set("LAYOUT_ID", layoutId);
					FcFormDataContainer adData=new FcFormDataContainer();//Container for AdData
					Properties valuesList=new Properties();
					iMgmtHandler.updateFieldsAttributes(resultDataContainer);
					FcExecuteFormFlow.fillAuthorizedFields(request,resultDataContainer,templateCategoryId,domainName,actionId); // To check the fields authorized for this action.
					if(fcBulkExecuteFormBean.IsImportAndValidate())
					{
						Properties props=new Properties();
						props.put("loginId",loginId);
						props.put("layoutId",layoutId);
						props.put("isTemplateNameHeaderAvailable",isTemplateNameHeaderAvailable);
						Properties adProps = fillADDataForModification(fcBulkExecuteFormBean,authObject,adDataHash,key,userDataContainer,resultDataContainer, adData, searchModifyErrorMsg,props,ouList,toBeFetchedAttribList,rb,ouAndExcludeMap);
						if(adProps.get("guid")!=null){
							guid = (String)adProps.get("guid");
						}
						if(adProps.get("valuesList")!=null){
							valuesList = (Properties)adProps.get("valuesList");
						}
						if(valuesList.containsKey("o365ObjectID")){
							prop.put("o365ObjectID",valuesList.get("o365ObjectID"));
						}
						// An empty guid means no AD object matched the key. The search error is
						// stored as the status, and the later validation messages are skipped.
						if(!guid.isEmpty())
						{
							objectIndexIdRow.set("OBJECT_GUID", guid);
						}
						else{
							objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE", searchModifyErrorMsg.toString());//To display CSV error msg if object details is not found in obj modification.
							processErrorMsg=false;
						}
					}
					dataObj.addRow(objectIndexIdRow);
					// Generated values are filled now so that OBJECT_INDEX_ID is available to the
					// child rows added after it.
					DataAccess.fillGeneratedValues(dataObj);
					Long objectIndexId = (Long) objectIndexIdRow.get("OBJECT_INDEX_ID");
					// In import-only mode nothing is searched yet. The filters and the
					// key-to-index mapping are kept in the bean for a later lookup.
					if(!fcBulkExecuteFormBean.IsImportAndValidate())
					{
						fcBulkExecuteFormBean.setSearchStringList(searchStringList);
						Properties objectProps=new Properties();
						objectProps.put("searchKey", key);
						objectProps.put("objectIndexId", objectIndexId);
						importedObjectsPropsList.add(objectProps);
					}

					JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(userDataContainer, prop);
					fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userDataContainer, templateCategoryId);//To fill the user data
					prop.put("importAndValidate", fcBulkExecuteFormBean.IsImportAndValidate());
					if(!isExchSubTabDecidingFieldsPresent(resultDataContainer)){
						setExchSelectedSubtabBasedOnADData(prop,valuesList);
					}

					//Result data set
					if(fcBulkExecuteFormBean.IsImportAndValidate()&&(!guid.isEmpty()))
					{
						fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, null,
								fcLayout.getSelectedIamAppsJsonArray(), rb, layoutId, null, false, true, true); //To fill result data
					}
					else{
						fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, fcLayout,
								fcLayout.getSelectedIamAppsJsonArray(), rb, layoutId, null, false, true, false); //To fill result data
					}

					//AD data set
					if(fcBulkExecuteFormBean.IsImportAndValidate()&&(!guid.isEmpty()))
					{
						// Container for DB(AD Data) to populate
						iMgmtHandler.updateFieldsAttributes(adData);
						iMgmtHandler.updateFieldValuesToAttributes(adData);
						JSONObject adSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(adData, prop);
						//Set Specific Subtabs
						iMgmtHandler.removeUnSelectedSubTabFields(adData, adSelectedSubTabDetails);
						fillDataObject(dataObj,objectIndexId,FcExecuteActionConstants.adDataId, adData, templateCategoryId); //To fill the adData

						//DB data fill point to fill mandatory values for databse data.
						fillMandatoryValues(dataObj,objectIndexId,valuesList);
					}
					fillExchMandatoryColumnsIfEmpty(prop,valuesList,dataObj,objectIndexId);
					fillEmptyResultDataObjectIfEmpty(dataObj); //To fill empty values in empty results data obj

					if(processErrorMsg)
					{
						//Check the application have been selected or not for validating mandatory lic
						String o365LicenseErrorMsg="";
						//Check license is added or not
						FcIamApps fcIamApps = new FcIamApps(templateCategoryId, fcLayout.getLayoutId(), rb);
						ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(fcLayout.getSelectedIamAppsJsonArray(),fcIamApps);
						int licenseHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"waadLicenseInfo");
						int groupMemHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"GroupMemberObjectId");

						// License and group checks apply only when the column exists and the
						// Office 365 app is selected in the layout. A group error is appended
						// after any license error, so both can appear in one message.
						if(licenseHeaderIndex !=-1 ||groupMemHeaderIndex !=-1) {
							boolean isO365AppSelected = false;
							JSONArray selectedIamAppsJsonArray = fcLayout.getSelectedIamAppsJsonArray();
							if (selectedIamAppsJsonArray != null) {
								for (int i = 0; i < selectedIamAppsJsonArray.length(); i++) {
									if (selectedIamAppsJsonArray.getInt(i) == FcLayoutConstants.OFFICE_365_APPID) {
										isO365AppSelected = true;
										break;
									}
								}
							}
							if(licenseHeaderIndex !=-1){
								if(isO365AppSelected) {
									JSONObject licenseDetails = FcLayoutAuth.isValidLicenseDetails(licenseHeaderIndex, vector, domainName, session, loginId, rb);
									// A missing isValidLicense counts as invalid, while a missing
									// isAuthorizedLicense counts as authorized.
									boolean isValidLicense = (licenseDetails.has("isValidLicense")) ? licenseDetails.getBoolean("isValidLicense") : false;
									boolean isAuthorizedLicense = (licenseDetails.has("isAuthorizedLicense")) ? licenseDetails.getBoolean("isAuthorizedLicense") : true;
									if (!isValidLicense) {
										if (licenseDetails.has("isEmptySkuList")) {
											o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.no_o365_accounts_mapped");
										} else if (licenseDetails.has("licenseVal")) {
											String licenseVal = licenseDetails.getString("licenseVal");
											o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid"), licenseVal);
										} else {
											o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid_error");
										}
									} else if (!isAuthorizedLicense) {
										if (licenseDetails.has("licenseVal")) {
											String licenseVal = licenseDetails.getString("licenseVal");
											o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"), licenseVal);
										} else {
											o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized");
										}
									}
								}
							}
							if(groupMemHeaderIndex !=-1) {
								if(isO365AppSelected) {
									boolean isAuthorizedGroups = FcLayoutAuth.isAuthorizedGroups(groupMemHeaderIndex, vector, domainName, session, loginId, rb);
									if (!isAuthorizedGroups) {
										o365LicenseErrorMsg = o365LicenseErrorMsg + rb.getString("admp.mgmt.fc_layout_error.group_membership_not_authroized");
									}
								}
							}

						}

						if(o365LicenseErrorMsg.length()>0){
							JSONObject errorMsgObject = new JSONObject();
							errorMsgObject.put("error", "o365LicError");
							errorMsgObject.put("values", "");
							errorMsgObject.put("errorMsg", o365LicenseErrorMsg);
							errorMsgArray.put(errorMsgObject);
						}
						// errorMsgArray is shared by all rows, so any error here stops the import.
						// Rows already flushed stay in the database until the cleanup in the catch
						// blocks.
						if (errorMsgArray.length()>0) {
							errorDetailsObj.put("errorMsg",errorMsgArray);
							return false;
						} else { //Fill the validation message
							if(fcBulkExecuteFormBean.IsImportAndValidate()){
								String errorMsg= FcValidation.getValidationStatusMsg(templateCategoryId,resultDataContainer, rb, mandatoryList, fcIamApps);
								objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",errorMsg);
							}
						}
					}
					objectCount++;
					// Every 500 unique rows, the pending rows are written and a new DataObject is
					// started, so memory stays bounded for large files.
					if(objectCount%500==0)
					{
						logg.log(Level.INFO,"CSV Import reaches 500 objects. Inserting the values into DB of total size "+objectCount);
						CommonUtil.getPersistence().add(dataObj);
						dataObj=CommonUtil.getPersistence().constructDataObject();
					}
				}
				else
				{
					// Only the message for the last duplicate is kept, and processing goes on.
					errorDetailsObj.put("duplicateRowErrorMsg",MessageFormat.format(rb.getString("admp.ad_mgmt.modify_user.duplicate_row_for_search_criteria"),searchCritLdapNames));
					logg.log(Level.INFO,"Duplicate row found in csv-- " + key+" for searchCriteriaLdapNames--"+searchCritLdapNames);
				}
			}
			if(!fcBulkExecuteFormBean.IsImportAndValidate())
			{
				fcBulkExecuteFormBean.setImportedObjectsPropsList(importedObjectsPropsList);
			}
			// Writes the remaining rows that did not fill a full batch of 500.
			if(!dataObj.isEmpty()){
				CommonUtil.getPersistence().add(dataObj);
			}

			debug = false; //Reset the flag
			return true;
		} catch(DataAccessException dAE) {
			dAE.printStackTrace();
			try{
				errorDetailsObj.put("errorMsg",new JSONArray().put(rb.getString("client.groups.CSVGroupAction.db_error_occured_please_check_the_LDAP_attribute_names_their_values_in_the_CSV_file")));
				// Earlier batches may already be stored only when there were at least 500 rows, so
				// only then are the rows for this objectCreationId deleted. Failures during this
				// cleanup are ignored.
				if(list.size()>=500) {
					logg.log(Level.INFO,"Deleting the values into DB");
					Criteria sCriteria =new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"),objectCreationId,0);
					DataAccess.delete("FcBulkObjectIndexDetails",sCriteria);
				}
			}catch(Exception e) {

			}

			return false;
		} catch(Exception ex){
			ex.printStackTrace();
			try {
				JSONObject errorMsgObject = new JSONObject();
				errorMsgObject.put("error", "common");
				errorMsgObject.put("values", "");
				errorMsgObject.put("errorMsg", rb.getString("admp.workflow.robo_requester.history.excep_in_updating_data"));
				errorDetailsObj.put("errorMsg",new JSONArray().put(errorMsgObject));
			// Same cleanup as for database errors. Any exception ends the import with a generic
			// message.
			if(list.size()>=500) {
					logg.log(Level.INFO,"Deleting the values into DB");
					Criteria sCriteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"),objectCreationId,0);
					DataAccess.delete("FcBulkObjectIndexDetails", sCriteria);
				}
			} catch(Exception e) {

			}
			return false;
		}
	}

}
