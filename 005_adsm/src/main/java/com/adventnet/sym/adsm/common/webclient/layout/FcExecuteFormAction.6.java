package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.GroupModificationUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action that rebuilds the execute form when the user picks another template,
 * merging what the client already entered with the stored template and, for modify categories,
 * with the object's current values.
 */
public class FcExecuteFormAction extends DispatchAction
{
	private Logger log = Logger.getLogger("FcLogger");
	
    /**
     * Applies the selected template to the form and prepares the layout data for the client.
     * @param mapping The ActionMapping used to select this instance.
     * @param form The optional ActionForm bean for this request (if any).
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating.
     */
    public ActionForward applyTemplate( ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
    {
    	log.log(Level.INFO,"Apply Template Started ");
		String message = "";
		String forwardString = "renderLayout";
		Long templateCategoryId = 1L;
		String reqGuid = "";
    	// Extract attributes we will need
		
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    	HttpSession session = request.getSession();
    	FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
    	request.setAttribute("uid",request.getParameter("uid"));
		// OU based delegation check
		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
    	try
		{
    		// A missing or non-numeric templateId throws NumberFormatException here; the generic
    		// catch below swallows it and the request still forwards to "renderLayout".
    		Long templateId = new Long(request.getParameter("templateId"));
			
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();

			boolean isWorkFlowMode = fcExecuteFormBean.getIsWorkFlowMode();
			boolean isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			
			// Check if the user has the authorization to edit this layout
			boolean isAuthorizedLayout = FcTemplateAuthorization.isLayoutAuthorized(loginId,
																					templateCategoryId,
																					isWorkFlowMode,
																					fcExecuteFormBean.getIsSelfRequest(),
																					templateId);
			
			// Check if the defaultGenerate is set and we need to generate the default layout
			Long systemdefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,true);
			// Access is denied only when both checks fail: the system default layout for the
			// category stays reachable even when the user is not authorized for it, so the default
			// form can always be shown.
			if(!isAuthorizedLayout && !templateId.equals(systemdefaultLayoutId))
			{
				// User has no permission to edit the layout. Redirect to 404Error.jsp
				return new ActionForward("/404Error.do");
			}
    		String jsonString = request.getParameter("FcExecuteLayout");
    		
    		JSONObject fcLayoutJsonObj  =new JSONObject();
    		fcLayoutJsonObj = new JSONObject(jsonString);

    		// Initialize the layout with JSONobject.
    		FcLayout executeLayout = new FcLayout();
    		executeLayout.init(fcLayoutJsonObj);

			// Initialize logical container from layout sent by the client
    		FcFormDataContainer fromClientData = new FcFormDataContainer();
    		fromClientData.init(executeLayout);
    		
			// Logical container to hold the user related data
    		FcFormDataContainer userData = fcExecuteFormBean.getUserData();
    		// Runs before the new template is loaded so the values typed by the user, taken from
    		// the client layout and compared against the data last sent to the client, are kept in
    		// userData and survive the template switch.
    		FcExecuteFormFlow.updateUserData(templateCategoryId,
												fromClientData,
												fcExecuteFormBean.getToClientData(),
												userData);
    		
			// Get the layout for the selected templateId, from DB
			FcLayout toClientExecuteLayout = new FcLayout(templateId,rb,fcExecuteFormBean.getDomainName());
			
			
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// The auth object is looked up in the session first and falls back to the request
			// attribute; if both are absent, the call below throws and the generic catch handles
			// it.
			if(authObject == null )
			{
				authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			}
			
			// Unconfigured IAM app fields are removed outside workflow mode, and inside workflow
			// mode only when the bean asks for delegation to apply.
			if(!isWorkFlowMode || fcExecuteFormBean.getApplyIamAppsDelegation())
			{
				toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
			}
			// Runs after the field removal above, so tabs emptied by that step are dropped as
			// well.
			toClientExecuteLayout.removeEmptyTab();
			
			//Create the logical container from the template retrieved from DB
    		FcFormDataContainer newToClientData = new FcFormDataContainer();
    		newToClientData.init(toClientExecuteLayout);
			
			boolean restrictFieldsForEdit = true;
			//
			// Do OU based delegation, if property is set to TRUE
			//
			if(isOUDelegation)
    		{
				FcExecuteFormFlow.setTemplateDataFlags(newToClientData,isModifyObject);
			}
    		// Domain-specific default values are filled only for templates with no domain name.
    		if(FcLayoutViewHandler.isDomainNameEmpty(templateId))
    		{
    			Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId,
    											loginId, fcExecuteFormBean.getDomainName(),
    											rb,
    											fcExecuteFormBean.getIsWorkFlowMode());
    			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,
														   newToClientData,
														   fcExecuteFormBean.getDomainName(),
														   rb,loginId,templateCategoryId);
    		}
    		// Collect lists of fields required in plural servlets
    		fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(newToClientData));
    		fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId,
																										  newToClientData,
																										  fcExecuteFormBean.getNamingFormatFields()));
			fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId,false));
    		fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId,true));
    		fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(newToClientData));

			fcExecuteFormBean.initFeatureFields(newToClientData,loginId);

			if(!fcExecuteFormBean.getIsWorkFlowMode())
			{
	    		FcExecuteFormFlow.fillAuthorizedFields(request,
	    												newToClientData,
	    												templateCategoryId,
	    												fcExecuteFormBean.getDomainName(),
	    												fcExecuteFormBean.getActionId());

			}
			fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);
			// Needs the layout set on the line above; setTemplateData works from the bean, so
			// swapping these two calls would read the previous template.
			FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);
																			
			// Modify categories load the existing object's values; the AD data container starts
			// empty on every template switch.
			if(isModifyObject)
			{
				// The ADData and UserData variables are kept here because for the first time, there
				// will be no data in the session
				FcFormDataContainer adData = new FcFormDataContainer();
				fcExecuteFormBean.setADData(adData);
				//
				// Retrieve the user/group management specific struts form object
				// from the struts form, which shouldn't already be populated
				//
				IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
				// Sub tab indexes follow the checks below in order: noMail gives 0, mailEnabled
				// gives 1 for groups and 2 for users, mailbox gives 1, and anything else gives -1.
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 ||
		      			templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
				{
					IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
				JSONObject templateSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcExecuteFormBean.getExecuteFormLayout(), false);
	        	if(templateSelectedSubTabDetails.has("noMail") && templateSelectedSubTabDetails.getBoolean("noMail"))
	        	{
					iMgmtListener.setTemplateSelectedSubTab(0);
	        	}
	        	else if(templateSelectedSubTabDetails.has("mailEnabled") && templateSelectedSubTabDetails.getBoolean("mailEnabled"))
	        	{
	        		if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
	        		{
		        		iMgmtListener.setTemplateSelectedSubTab(1);//Exchange Group
	        		}
	        		else
	        		{
		        		iMgmtListener.setTemplateSelectedSubTab(2);//Exchange User
	        		}
	        	}
	        	else if(templateSelectedSubTabDetails.has("mailbox") && templateSelectedSubTabDetails.getBoolean("mailbox"))
	        	{
	        		iMgmtListener.setTemplateSelectedSubTab(1);
	        	}
	        	else
	        		iMgmtListener.setTemplateSelectedSubTab(-1);
				}
				reqGuid = iMgmtListener.getGuid();
				ArrayList authorizedOUList = ClientAuthorizationUtil.getAuthorizedOUList(request,fcExecuteFormBean.getDomainName());
				iMgmtListener.setAuthorizedOUList(authorizedOUList);
				HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getActionId(),FcExecuteFormFlow.getAuthObject(request));
				// With OU delegation the OU list from the delegation map replaces the one set just
				// above; without it, or when the map is null, the client authorization list stays.
				if(isOUDelegation && ouMap != null)
				{
				iMgmtListener.setAuthorizedOUList(new ArrayList<String>(ouMap.keySet()));
				}
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
				{
					Hashtable includeExcludeGroupOUMap;
					if(isOUDelegation)
					{
						includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getActionId(),isOUDelegation,FcExecuteFormFlow.getAuthObject(request));
					}
					else
					{
						includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName());
					}
					// Assumes both keys are present; a missing key passes null to the listener.
					iMgmtListener.setIncludeGroupOuList((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
					iMgmtListener.setExcludeGroupOuList((ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
				}
				// Initialize the list with mandatory field LDAP names
				ArrayList fieldLdapNamesArray = iMgmtListener.getMandatoryFields();
				// Add the mgmt rule result/condition field LDAP names to the list
				FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean,fieldLdapNamesArray);
				// Add the naming format fields to the list
				FcExecuteFormFlow.addNamingFormatFieldsLdapNames(newToClientData,fieldLdapNamesArray);
				// Add then the remaining field LDAP names to the list from the layout
				FcExecuteFormFlow.addTemplateMandatoryLdapNames(newToClientData,fieldLdapNamesArray);
				FcExecuteFormFlow.addFirstDisplyTabLdapNames(toClientExecuteLayout, fieldLdapNamesArray,true,templateCategoryId);

				// Get the field values from the dataobjects table combining
				// with the field values from the AD
				Properties basicFieldsvaluesList = new Properties();
				// Lync attributes are taken out before the directory lookup and merged back from
				// the listener afterwards, so they are not fetched twice.
				iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
				// An empty list skips the lookup and leaves the properties empty, so
				// fillMandatoryFields still runs with no values.
				if(!fieldLdapNamesArray.isEmpty())
				{
				basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(),
																			  toClientExecuteLayout.getDomainName(),
																			  loginId,fieldLdapNamesArray,newToClientData);
				}
				if (fieldLdapNamesArray.contains("AutoReply"))
				{
				basicFieldsvaluesList.put("AutoReply", iMgmtListener.getAutoReplyDetails());
				}
				iMgmtListener.fillMandatoryFields(basicFieldsvaluesList);
				Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
				if(lyncAttribValuesList != null)
					basicFieldsvaluesList.putAll(lyncAttribValuesList);
				iMgmtListener.fillADValues(newToClientData,
															 fcExecuteFormBean.getADData(),
															 basicFieldsvaluesList,
															 loginId,true);
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
				{
					// The cast assumes the listener of the group modification category is an
					// FcADMgmtListener.
					Integer groupScopeInt = ((FcADMgmtListener)iMgmtListener).groupScope;
					HashMap<String,String> groupScopeAndType = GroupModificationUtil.getGroupScopeAndType(groupScopeInt.toString());
					request.setAttribute("groupScope", groupScopeAndType.get("groupScope"));
				}
				// userData is reset after the AD values are filled, so for modify categories the
				// user entries carried over at the start are dropped and the form shows the
				// object's current state.
				userData = new FcFormDataContainer();
				fcExecuteFormBean.setUserData(userData);
				
				// Groups, and users on sub tab 0, keep all fields editable; every other case,
				// including non-modify categories, restricts fields below.
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0
		    			|| (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 && iMgmtListener.getSelectedSubTab() == 0)){
					restrictFieldsForEdit = false;
				}
				
				
			}

			// Must run after the AD values are loaded and before the naming format and rules
			// below, which read the merged container.
			FcExecuteFormFlow.applyTemplate(newToClientData, userData);
			
			// The OU used for the delegated field check comes from the listener for OU and group
			// modification, and otherwise from the OU field the client sent, falling back to the
			// OU field in the new template.
			if(!fcExecuteFormBean.getIsWorkFlowMode() && isModifyObject &&  isOUDelegation)
			{
				String ouDN;
				if(FcLayoutConstants.OU_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId))
				{
					FcOuModificationListener ouListener=(FcOuModificationListener)fcExecuteFormBean.getIMgmtListener();
					ouDN = ouListener.distinguishedName;
				}
				else if(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId))
				{
					FcGroupModificationListener groupListener=(FcGroupModificationListener)fcExecuteFormBean.getIMgmtListener();
					ouDN = groupListener.distinguishedName;
				}
				else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId))
				{
					ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData, fcExecuteFormBean.getDomainName(), FcExecuteFormFlow.getAuthObject(request));  
					if(ouDN == null)
					{
						ouDN = FcExecuteFormFlow.getOUNameFromContainer(newToClientData, fcExecuteFormBean.getDomainName(), FcExecuteFormFlow.getAuthObject(request));
					}
				}
				else
				{
					ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData);  
					if(ouDN == null)
					{
						ouDN = FcExecuteFormFlow.getOUNameFromContainer(newToClientData);
					}
				}
				FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), newToClientData, templateCategoryId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), null, ouDN);
			}
			
			//Change Attributes to fields Name for CustomField
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			// Maps custom field names onto attribute names so that the LDAP-to-value lookup below
			// finds them.
			iMgmtHandler.updateFieldValuesToAttributes(newToClientData);
			String isDirectCopyObject = request.getParameter("isDirectCopyObject");
			if("true".equalsIgnoreCase(isDirectCopyObject))
			{
				request.setAttribute("isDirectCopyObject", "true");
			}
			//
			// Interprete the naming format with the information available
			//

			Properties prop = new Properties();
			prop.put("domainName", fcExecuteFormBean.getDomainName());
			prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
			Properties ldapVsValueProps =iMgmtHandler.getLdapVsValues(newToClientData, prop);
			FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,
												fcExecuteFormBean.getNamingFormatFields(),
												newToClientData,
												userData);
			
			// Rules are applied after the naming format, so rule results see the generated names.
			MgmtRuleFlow.applyMgmtRulesInLayout(toClientExecuteLayout.getLayoutId(),
													newToClientData, 
													rb,
													fcExecuteFormBean.getTemplateData(),
													userData,
													fcExecuteFormBean.getADData());
			// Custom fields added from userData are appended to the container before it is stored
			// in the bean.
			ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(toClientExecuteLayout, userData);
	    	newToClientData.put(addedCustomFields);
			
			//Set the Form Data container and the Layout in the Client

			fcExecuteFormBean.setToClientData(newToClientData);
			// Restriction runs on the container already stored in the bean, so the bean holds the
			// restricted state.
			if(restrictFieldsForEdit) {
				fcExecuteFormBean.getIMgmtListener().restrictFieldsFromEditing(newToClientData);
			}
			//Set template details for Workflow
			ArrayList<Properties> list;
			if(isWorkFlowMode)
			{
				list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,
																   fcExecuteFormBean.getTemplateCategoryId(),
																   toClientExecuteLayout.getDomainName(),
																   fcExecuteFormBean.getIsSelfRequest());
			}
	    	else
			{
				// -1 and "" are passed as the last two arguments for the non-workflow template
				// list.
				list = FcLayoutViewHandler.getTemplateNames(loginId,fcExecuteFormBean.getTemplateCategoryId(),toClientExecuteLayout.getDomainName(),-1,"");	    		
			}
	    	if(fcExecuteFormBean.getIsCopyAvailable()){request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId,rb).toString());}
			String selectedLayoutName = FcLayoutUtil.getLayoutName(list,templateId);
    		request.setAttribute("selectedTemplateName",selectedLayoutName);
			request.setAttribute("templateListSize", list.size());
			request.setAttribute("selectedTemplateId", templateId.toString());
			request.setAttribute("selectedDomainName",toClientExecuteLayout.getDomainName());
	    	log.log(Level.INFO,"Apply Template finished ");
	    	
	    	// Modify categories forward to "modifyObject" with the object's GUID; every other
	    	// category renders the layout.
	    	if(FcLayoutUtil.isModifyObjectCategory(fcExecuteFormBean.getTemplateCategoryId()))
	    	{
		    	request.setAttribute("guid",reqGuid);
		    	forwardString = "modifyObject";
	    	}
		}
		catch(LocalizedException le)
		{
			// A localized error message is wrapped in a category-specific message with a hint
			// about checking whether the object exists in Active Directory.
			message = le.getMessage(rb);
    		if(message != null)
    		{
    			String errorMsgKey = "";
	    		if(templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0)
	        	{
	    			errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_contact";
	    			request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_contact_exists_in_active_directory"));
	    		}
	    		else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
	    		{
	    			errorMsgKey = "admp.mgmt.user_mgmt.mod_sing_user.statmsg_error_in_modifying_user";
	    			request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_user_exists_in_active_directory"));
	    		}
	    		else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
	    		{
	    			errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_group";
	    			request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_group_exists_in_active_directory"));
	    		}
		    		
	    		// For categories other than contact, user and group modification, the key stays ""
	    		// and getString is called with an empty key.
	    		message = MessageFormat.format(rb.getString(errorMsgKey),message);    		
    		}	
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs on success and on failure, so copyObjectDetails is set again after the same call in
		// the try block.
		if(fcExecuteFormBean.getIsCopyAvailable()){request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId,rb).toString());}
    	// Errors do not change the forward, so an exception anywhere after the authorization check
    	// still leads to "renderLayout" unless the modify forward was already chosen.
    	return mapping.findForward(forwardString);
    }
    
}
