package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutFieldGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
	private static Logger logg = Logger.getLogger("FcLogger");

	private static Logger mgmtLog = Logger.getLogger("ADMangLogger");
	public static ArrayList<Long> mbxModCategoryIdsForAuthCheck = new ArrayList<Long>(Arrays.asList(11L,13L,15L));

	/**
	 * Returns the fields the user may not edit, after setting each field's isAuthorized flag and,
	 * when authorized, its action id. A field with an empty attribute list is never checked and
	 * never returned. Any exception is logged and whatever was collected so far is returned, so a
	 * failure can yield a partial list.
	 */
	public static ArrayList<FcLayoutField> fillAuthorizedFields(ADMPAuthObject authObject,FcFormDataContainer fcFormDataContainer,Long templateCategoryId,String domainName,Long parentactionId,Hashtable layoutCache,String ouDN,boolean isUnAuthButReadOnly,Boolean valueAuthCheck)
	{
		ArrayList<FcLayoutField> unAuthFieldsList = new ArrayList<FcLayoutField>();

		try
		{
			IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);

			boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

			boolean isADDomain = FcLayoutUtil.getIsADDomain(domainName);

			ArrayList<String> domainList=new ArrayList<String>();

			Long loginId = authObject.getLoginId();
			boolean appendGroups = HelpdeskUtil.appendGroups(loginId);
			ArrayList includeGroupOUList = null;
			ArrayList tempIncludeGroupOUList = null;
			ArrayList excludeGroupOUList = null;
			ArrayList tempExcludeGroupOUList = null;
			Criteria groupTypeCriteria = null;

			if(!isADDomain)
			{
				domainList = DomainUtil.getConfiguredDomainNamesList();
			}

			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

			if (templateCategoryId.equals(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID)) {
				mgmtLog.log(Level.FINE,"Getting Delegated Include GroupOU list");
				includeGroupOUList = HelpdeskUtil.getDelegatedIncludeGroupOUList(domainName, loginId);
				mgmtLog.log(Level.FINE,"Getting Delegated Exclude GroupOU list");
				excludeGroupOUList = HelpdeskUtil.getDelegatedExcludeGroupOUList(domainName, loginId);
				mgmtLog.log(Level.FINE,"Getting Group Type Criteria Starts");
				groupTypeCriteria = HelpdeskUtil.getGroupTypeCriteria(domainName, loginId,isOUDelegation);
				mgmtLog.log(Level.FINE,"Getting Group Type Criteria ends");
			}

			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();

				ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();

				if(fcAttributesList != null && fcAttributesList.size() >0 )
				{
					Long actionId = null;
					boolean isAuthorized = false;
					for(FcAttributes fcAttributes : fcAttributesList)
					{

						// With OU based delegation the field's own action id, when set and not 0,
						// wins over the per-attribute ids. Because actionId stays non-null here,
						// every attribute pass checks that same id.
						if(isOUDelegation && fcField.getActionId() !=null && !fcField.getActionId().equals(0L)){
							actionId = (Long)fcField.getActionId();
						}

						// actionId is reset to null after each failed attribute, so each attribute
						// gets its own candidate id unless the delegation branch above set it
						// again.
						if(actionId==null){
							if(isModifyObjectCategory )
							{

							    if(fcAttributes.getModifyId() !=null)
								{
							        actionId = (Long)fcAttributes.getModifyId();
								}
								else if(mbxModCategoryIdsForAuthCheck.contains(templateCategoryId)){

									if(fcField.getActionId()!=null && !fcField.getActionId().equals(0L)){
										actionId = (Long)fcField.getActionId();
									}
								}
							}
							else
							{
								actionId = (Long)fcAttributes.getActionId();
							}
						}


						/* Field 44001 is always checked against action 51028 */
						if(fcField.getFieldId().equals(44001L))
						{
							actionId = 51028L;
						}

						// Read-only mode marks every field unauthorized without calling any check,
						// but the field still goes through the value check and the unauthorized
						// list below.
						if(isUnAuthButReadOnly)
						{
							isAuthorized = false;
						}
						else
						{
							if(isADDomain)
							{
								if(actionId !=null)
								{
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);
								}
								else
								{
									// No action id resolved means the check falls back to the
									// parent action of the form.
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, parentactionId);
								}
							}
							else
							{
								if(actionId != null)
								{
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, actionId);
								}
								else
								{
									isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, parentactionId);
								}
							}


							// The OU check runs after the domain check and replaces its result, so
							// a user with the action in the domain is still denied when the target
							// OU is outside the delegated scope. A null or empty ouDN skips it,
							// leaving the domain result.
							if(ouDN !=null && !ouDN.equals("") && actionId!=null && isOUDelegation){
								HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
								if (ouAndExcludeMapForAction != null) {
									if (templateCategoryId.equals(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID)) {
										mgmtLog.log(Level.FINE,"Getting Include Exclude Group OUMap Starts");
										// Copies are passed so the group OU lists fetched once
										// before the loop stay unchanged across fields and
										// attributes.
										tempIncludeGroupOUList = new ArrayList();
										tempIncludeGroupOUList.addAll(includeGroupOUList);

										tempExcludeGroupOUList = new ArrayList();
										tempExcludeGroupOUList.addAll(excludeGroupOUList);
										Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, actionId, isOUDelegation, authObject, tempIncludeGroupOUList, tempExcludeGroupOUList, appendGroups, groupTypeCriteria);

										mgmtLog.log(Level.FINE,"Getting Include Exclude Group OUMap Ends");
										ArrayList groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
										ArrayList groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");

										isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList,groupExcludeList,ouAndExcludeMapForAction,loginId,ouDN);
									} else {
										isAuthorized = HelpdeskUtil.isAuthorizedObject(ouDN, ouAndExcludeMapForAction, true);
									}
								} else {
									// A null delegation map for this action means it is not
									// delegated for any OU, so access is denied.
									isAuthorized = false;
								}
							}
						}

						// The first authorized attribute decides the field: its action id is
						// stored on the field and the remaining attributes are not tried.
						if(isAuthorized)
						{
							fcField.setActionId(actionId);
							break;
						}
						else
						{
							/*Resetting to null so that it can be set during next iteration*/
							actionId = null;
						}
					}

					fcField.setIsAuthorized(isAuthorized);

					// Per-attribute results are collected under each attribute's column name and
					// handed to the field's component, so it can restrict individual values. This
					// runs even when the field itself was not authorized.
					if(valueAuthCheck)
					{
						JSONObject authorizationDetails = new JSONObject();
						authorizationDetails.put("authObject", authObject);
						authorizationDetails.put("domainName", domainName);
						authorizationDetails.put("templateCategoryId", templateCategoryId);
						if(ouDN !=null)
						{
							authorizationDetails.put("ouDN", ouDN);
						}

						for(FcAttributes fcAttr : fcAttributesList)
						{
							boolean isAttributeAuthorized = false;

							if(isModifyObjectCategory)
							{

							    if(fcAttr.getModifyId() !=null)
								{
							        actionId = (Long)fcAttr.getModifyId();
								}
								else if(mbxModCategoryIdsForAuthCheck.contains(templateCategoryId)){
									// Unlike the first pass, there is no 0 check here, so a field
									// action id of 0 is checked as given.
									actionId = (Long)fcField.getActionId();
								}
							}
							else
							{
								actionId = (Long)fcAttr.getActionId();
							}

							if(isUnAuthButReadOnly)
							{
								authorizationDetails.put(fcAttr.getAttribColumnName(), false);
							}
							else
							{
								// An attribute with no resolved action id gets no entry in
								// authorizationDetails and counts as not authorized.
								if(actionId != null)
								{
									if(isADDomain)
									{


										if(isOUDelegation && ouDN!=null){

											HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
											isAttributeAuthorized = HelpdeskUtil.isAuthorizedObject(ouDN,ouAndExcludeMapForAction,true);
											authorizationDetails.put(fcAttr.getAttribColumnName(), isAttributeAuthorized);
										}
										else{
											isAttributeAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);
											// Without OU delegation, a denied enable/disable
											// modify id is granted when the login holds action
											// 1208.
											if(!isOUDelegation && !isAttributeAuthorized && fcAttr.getModifyId() !=null && fcAttr.getModifyId().equals(MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID)) {
												isAttributeAuthorized = HelpdeskUtil.isAuthorizedAction(authObject.getLoginId(), 1208L);
											}

											authorizationDetails.put(fcAttr.getAttribColumnName(), isAttributeAuthorized);
										}
									}
									else
									{
										isAttributeAuthorized = ClientUtil.checkAuthorization(authObject, domainList, actionId);
										authorizationDetails.put(fcAttr.getAttribColumnName(), isAttributeAuthorized);
									}
								}

							}


							// For component-level authorized fields, one authorized attribute is
							// enough to make the whole field authorized, even if the first pass
							// denied it.
							if(isAttributeAuthorized && fcField.getIsComponentLevelAuthorized())
							{
								fcField.setIsAuthorized(true);
							}

						}
						// With a cache, the component fills the per-field Hashtable, which is
						// stored back under the field id so later calls can reuse it.
						if(layoutCache!=null){
							Hashtable fieldCache = new Hashtable();
							if(layoutCache.containsKey(fcField.getFieldId())){
								fieldCache = (Hashtable)layoutCache.get(fcField.getFieldId());
							}
							mgmtLog.log(Level.FINE,"Setting Authorization Details strats");
							fcField.getIComponent().setAuthorizationDetails(fcField, authorizationDetails, fieldCache);
							mgmtLog.log(Level.FINE,"Setting Authorization Details ends");

							layoutCache.put(fcField.getFieldId(), fieldCache);

						}else{
							mgmtLog.log(Level.FINE,"Setting Authorization Details strats");
							fcField.getIComponent().setAuthorizationDetails(fcField, authorizationDetails);
							mgmtLog.log(Level.FINE,"Setting Authorization Details ends");
						}
					}

					// Template data fields are never reported as unauthorized.
					if(!fcField.getIsAuthorized() && !fcField.getIsTemplateData())
					{
						unAuthFieldsList.add(fcField);
					}
				}
			}
		}
		catch(Exception e)
		{
			logg.log(Level.INFO,"Error occurred while setting Authorized fields");
			e.printStackTrace();
		}

		return unAuthFieldsList;
	}


	/**
	 * Returns the dn of the first field with component 7 or 67, or null. Only the first such field
	 * is read, even if it has no dn.
	 */
	public static String getOUNameFromContainer(FcFormDataContainer fcFormDataContainer){
		String ouDN = null;
		try
		{
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();
				if(fcField.getComponentId()==7 || fcField.getComponentId()==67)
				{

					JSONObject compValsJson =   fcField.getIComponent().serializeToJSONObject();
					if(compValsJson.has("dn"))
					{
						ouDN = compValsJson.getString("dn");
					}
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouDN;
	}


	/**
	 * Like the single-argument form, but when the dn lies outside the OUs delegated for the
	 * field's action, the first delegated OU is returned instead. With no delegation map the dn is
	 * returned as is.
	 */
	public static String getOUNameFromContainer(FcFormDataContainer fcFormDataContainer,String domainName,ADMPAuthObject authObject){
		String ouDN = null;
		try
		{
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();
				if(fcField.getComponentId()==7 || fcField.getComponentId()==67)
				{

					JSONObject compValsJson =   fcField.getIComponent().serializeToJSONObject();
					if(compValsJson.has("dn"))
					{
						ouDN = compValsJson.getString("dn");
						ArrayList ouList=new ArrayList();
						boolean isAuthorized = false;
						HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, fcField.getActionId(), authObject);
						if(ouAndExcludeMap!=null && !ouAndExcludeMap.isEmpty()){
							ouList = new ArrayList(ouAndExcludeMap.keySet());
							isAuthorized = HelpdeskUtil.isAuthorizedObject(ouDN,ouAndExcludeMap,true);
						}
						if(!isAuthorized && !ouList.isEmpty()){
							// The fallback depends on key order of the map, so which OU is picked
							// is not fixed by this code.
							ouDN = ouList.get(0).toString();
						}

					}
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouDN;
	}



	/**
	 * Recomputes isAuthorized for every field in the layout from its stored action id alone, with
	 * no OU check, falling back to the parent action when the id is null. Null tab and sub-tab
	 * group lists are skipped; the nested lists below must not be null.
	 */
	public static void resetFieldAuthorization(FcLayout fcExecuteFormLayout,ADMPAuthObject authObject,Long parentactionId)
	{
		ArrayList<FcLayoutTab> fcLayoutTabList = fcExecuteFormLayout.getFcLayoutTabList();
		int tabCount = fcLayoutTabList.size();

		for(int ind1=0;ind1<tabCount;ind1++ )
		{
			FcLayoutTab fcLayoutTab = fcLayoutTabList.get(ind1);
			ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();

			if(fcLayoutSubTabGroupList != null )
			{
				int subTabGroupCount = fcLayoutSubTabGroupList.size();

				for(int ind2=0;ind2<subTabGroupCount;ind2++ )
				{
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(ind2);

					boolean isOptionTab = fcLayoutSubTabGroup.getIsOptionTab();
					ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();

					int subTabCount = fcLayoutSubTabList.size();

					for(int ind3=0;ind3<subTabCount;ind3++ )
					{
						FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(ind3);

						boolean isDefaultSelectedSubTab = fcLayoutSubTab.getIsDefaultSelectedSubTab();

						ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();

						int fieldGroupCount = fcLayoutFieldGroupList.size();

						for(int ind4=0;ind4<fieldGroupCount;ind4++ )
						{
							FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(ind4);
							ArrayList<FcLayoutField> fcLayoutFieldList = fcLayoutFieldGroup.getFcLayoutFieldsList();

							int fieldCount = fcLayoutFieldList.size();

							for(int ind5=0;ind5<fieldCount;ind5++ )
							{
								FcLayoutField fcLayoutField = fcLayoutFieldList.get(ind5);

								String domainName = fcExecuteFormLayout.getDomainName();
								boolean isADDomain = FcLayoutUtil.getIsADDomain(fcExecuteFormLayout.getDomainName());

								ArrayList<String> domainList = new ArrayList<String>();

								if(!isADDomain)
								{
									domainList = DomainUtil.getConfiguredDomainNamesList();
								}


								Long actionId = fcLayoutField.getActionId();

								boolean isAuthorized;

								if(isADDomain)
								{
									if(actionId !=null)
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);
									}
									else
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, parentactionId);
									}
								}
								else
								{
									if(actionId != null)
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, actionId);
									}
									else
									{
										isAuthorized = ClientUtil.checkAuthorization(authObject, domainList, parentactionId);
									}
								}


								fcLayoutField.setIsAuthorized(isAuthorized);


							}
						}
					}
				}
			}
		}

	}

	/**
	 * Only fields with component 69 get authorization details, flagged as workflow mode; all other
	 * fields are left untouched. Errors are printed and swallowed.
	 */
	public static void fillAuthorizedFieldsForWF(HttpServletRequest request,FcFormDataContainer fcFormDataContainer,Long templateCategoryId,String domainName)
	{
		try
		{
			ADMPAuthObject authObject = ClientUtil.getAuthObject(request);

			Long[] componentIdArr = {69L};
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

			List<Long> componentIdList = Arrays.asList(componentIdArr);

			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			JSONObject authorizationDetails = new JSONObject();
			authorizationDetails.put("authObject", authObject);
			authorizationDetails.put("domainName", domainName);
			authorizationDetails.put("templateCategoryId", templateCategoryId);
			authorizationDetails.put("isWorkflowMode", true);


			while(e.hasMoreElements())
			{
				FcLayoutField fcField = e.nextElement();
				if(componentIdList.contains(fcField.getComponentId()))
				{
					fcField.getIComponent().setAuthorizationDetails(fcField, authorizationDetails);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	public static Long createWorkFlowRequest(Long objectCreationId,Long templateCategoryId,Long loginId,String domainName,JSONObject wfCreateRequestJson,AdventNetResourceBundle rb)
	{
		// Defaults to bulk mode with no input list.
		return createWorkFlowRequest(objectCreationId,templateCategoryId,loginId,domainName,wfCreateRequestJson,rb,true);
	}
		
		
	public static Long createWorkFlowRequest(Long objectCreationId,Long templateCategoryId,Long loginId,String domainName,JSONObject wfCreateRequestJson,AdventNetResourceBundle rb,boolean isBulk)
	{
		return createWorkFlowRequest(objectCreationId,templateCategoryId,loginId,domainName,wfCreateRequestJson,rb,isBulk,null);
	}
	
	
	/**
	 * Dispatches on the template category; createWorkFlowRequest returns -1 for a category with no
	 * workflow request type. Only the user creation and the user and group modification paths
	 * receive inputList, and only user creation receives isBulk. A null templateCategoryId throws.
	 */
	public static Long createWorkFlowRequest(Long objectCreationId,Long templateCategoryId,Long loginId,String domainName,JSONObject wfCreateRequestJson,AdventNetResourceBundle rb,boolean isBulk,ArrayList<Hashtable> inputList)
	{
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
		{
			return createUserCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb,isBulk,inputList);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0)
		{
			return createGroupCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0)
		{
			return createContactCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
		{
			return createUserModificationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb,inputList);
		}
		else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0)
		{
			return createComputerCreationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
		}else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
		{
			return createGroupModificationRequest(objectCreationId, templateCategoryId, loginId, domainName, wfCreateRequestJson, rb,inputList);
					
		}		
		else
		{
			return -1L;
		}
	}

}
