package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Enumeration;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class FcExecuteFormAction extends DispatchAction {
    private Logger log = Logger.getLogger("FcLogger");
	/**
	 * This acts as bulk execution default page.
	 * Checks if the selected domain is switched while the template category stays the same.
	 * In that case it retrieves the data which user entered from the layout which is cached,
	 * and retains the entered fields data.
	 */
	public ActionForward bulkMgmtPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		log.log(Level.INFO," Bulk Mgmt page started");
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			FcExecuteFormBean fcExecuteFormBean = null;
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			
			// With no templateCategoryId parameter the id is 0, which takes the non-bulk branch
			// unless 0 is in bumTemplateCategoryIdList. A non-numeric value throws
			// NumberFormatException.
			Long templateCategoryId = new Long(0l);
			if(request.getParameter("templateCategoryId") != null) {
				templateCategoryId = new Long(request.getParameter("templateCategoryId"));
			}
			if(FcExecuteActionConstants.bumTemplateCategoryIdList.contains(templateCategoryId)){
				// The layout is re-initialised by default; it is kept only when the request
				// explicitly passes reInitLayout=false.
				boolean reInitLayout = true;
				if(request.getParameter("reInitLayout") != null) {
					reInitLayout = Boolean.valueOf(request.getParameter("reInitLayout"));
				}
				// This is read before any replacement so the previous domain and category can be
				// compared with the new ones.
				FcExecuteFormBean oldFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
				if(reInitLayout){
					fcExecuteFormBean = new FcExecuteFormBean();
					// The new bean goes into the session before initialisation, so the session
					// never holds the old bean from here on, even if initForExecution throws.
					session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
					fcExecuteFormBean.initForExecution(request,false,true);
					if(oldFormBean != null){
						String oldDomainName = oldFormBean.getDomainName();
						String newDomainName = fcExecuteFormBean.getDomainName();
						// Values are carried over only when the domain changed but the template
						// category is the same as the previous form's. If newDomainName is null
						// this line throws, and the outer catch still forwards to the page.
						if( (!newDomainName.equalsIgnoreCase(oldDomainName)) && (templateCategoryId.compareTo(oldFormBean.getTemplateCategoryId()) == 0) ){
							//	Retain the values of old layout
							FcFormDataContainer fromClientData = new FcFormDataContainer();
				        	// The previous layout is read back as the client's data so that
				        	// updateUserData can merge what the user typed into the old bean's
				        	// user data.
				        	fromClientData.init(oldFormBean.getExecuteFormLayout());
				        	FcFormDataContainer userData = oldFormBean.getUserData();
				        	FcExecuteFormFlow.updateUserData(templateCategoryId,fromClientData, oldFormBean.getToClientData(), userData);
				        	
				        	// After the merge, domain-specific fields are reset from the new
				        	// domain's values. This keeps entries tied to the old domain from
				        	// carrying over into the new one.
				        	FcExecuteFormFlow.setDomainSpecificFieldValues(fcExecuteFormBean.getDPValues(loginId,rb),userData,fcExecuteFormBean.getDomainName(),rb,loginId,fcExecuteFormBean.getTemplateCategoryId());
				        	//	Apply the default template
				        	FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
				        	fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
				        	// The merged user data is applied onto a fresh container built from
				        	// the new bean's layout. This is how the entered values reach the
				        	// newly initialised form.
				        	FcExecuteFormFlow.applyTemplate(fcFormDataContainer, userData);
						}
					}
				}else{
					// When reInitLayout is false, the bean already in the session is reused, so
					// this is the same object as oldFormBean. The domain check below can only
					// differ if the bean's domain has changed since it was stored. A missing bean
					// throws here and is swallowed by the catch.
					fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
					IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
					FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
					fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
					if(oldFormBean != null){
						String oldDomainName = oldFormBean.getDomainName();
						String newDomainName = fcExecuteFormBean.getDomainName();
						if( (!newDomainName.equalsIgnoreCase(oldDomainName)) && (templateCategoryId.compareTo(oldFormBean.getTemplateCategoryId()) == 0) ){
							 FcExecuteFormFlow.setDomainSpecificFieldValues(fcExecuteFormBean.getDPValues(loginId,rb),fcFormDataContainer,fcExecuteFormBean.getDomainName(),rb,loginId,fcExecuteFormBean.getTemplateCategoryId());
						}
					}
					iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
				}
			}else{
				fcExecuteFormBean = new FcExecuteFormBean();
				session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
				fcExecuteFormBean.initForExecution(request,false,true);
			}
			// This runs on every branch, so the selected IAM apps are always pushed into the
			// layout before the client data container is built from it.
			fcExecuteFormBean.getExecuteFormLayout().setSelectedIamApps(fcExecuteFormBean.getIamApps(), null);
			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
			fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
			Properties prop = new Properties();
			prop.put("domainName",fcExecuteFormBean.getDomainName());
			Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer,prop);
			// Naming-format fields are filled from the LDAP-attribute values gathered from the
			// current container and the domain name.
			FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,fcExecuteFormBean.getNamingFormatFields(),fcFormDataContainer,new FcFormDataContainer());
			// This container becomes the reference "to client" data that later requests compare
			// the submitted layout against.
			fcExecuteFormBean.setToClientData(fcFormDataContainer);
			
			Long defaultLayoutId = FcExecuteFormFlow.getDefaultLayoutId(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getIsWorkFlowMode(), fcExecuteFormBean.getIsSelfRequest());
			// Passing -1 and an empty filter asks for the template names without further
			// restriction. templateListSize lets the page decide how to present the template
			// chooser.
			ArrayList<Properties> list = FcLayoutViewHandler.getTemplateNames(loginId ,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),-1, "");
			String selectedLayoutName = FcLayoutUtil.getLayoutName(list,defaultLayoutId);
			request.setAttribute("selectedDomainName", fcExecuteFormBean.getDomainName());
			request.setAttribute("selectedTemplateId", defaultLayoutId.toString());
			request.setAttribute("selectedTemplateName", selectedLayoutName);
			request.setAttribute("templateListSize", list.size());			
			log.log(Level.INFO," Bulk Mgmt page finished");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("bulkMgmtPage");
	}
	
	/**
	* This method checks whether the logged in user had modified any of the hidden or read-only fields.
	* Discards those changes by applying the values of the default template to such fields.
	*/
	public ActionForward setLayoutDataForBulkMgmt(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
			
			// Unlike bulkMgmtPage, this parameter is required here; a missing or non-numeric value
			// throws and the method does nothing.
			Long templateCategoryId = new Long(request.getParameter("templateCategoryId"));
			String jsonString = request.getParameter("FcExecuteLayout");
	        JSONObject fcLayoutJsonObj = new JSONObject(jsonString);
	        FcLayout executeLayout= new FcLayout();
	        executeLayout.init(fcLayoutJsonObj);
	        // The category id is applied only to a newly created bean. An existing session bean
	        // keeps its own category even if the request names a different one.
	        if(fcExecuteFormBean == null){
	    		fcExecuteFormBean = new FcExecuteFormBean();
	    		session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
	    		fcExecuteFormBean.setTemplateCategoryId(templateCategoryId);
	        }
	        
	        // The submitted layout replaces the bean's layout before the fields are compared. The
	        // fields corrected below are objects of this layout, so the fixes land in the session
	        // bean.
	        fcExecuteFormBean.setExecuteFormLayout(executeLayout);
	        Long templateLayoutId = FcExecuteFormFlow.getDefaultLayoutId(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), Boolean.FALSE);        
	        FcLayout templateExecuteLayout = new FcLayout(templateLayoutId, rb, fcExecuteFormBean.getDomainName());
	        
	        FcFormDataContainer templateFormContainer = new FcFormDataContainer();
	        templateFormContainer.init(templateExecuteLayout);
	        
	        FcFormDataContainer fromClientDataContainer = new FcFormDataContainer();
	        fromClientDataContainer.init(executeLayout);
	
	        Enumeration<FcLayoutField> e = templateFormContainer.elements();
	        while(e.hasMoreElements()){
	    		FcLayoutField templateField = e.nextElement();
	    		// Fields are matched by field id. Fields present only in the template are skipped.
	    		FcLayoutField fromClientField = (FcLayoutField)fromClientDataContainer.get(templateField.getFieldId());
	    		// Only hidden or read-only template fields are forced back to template values;
	    		// editable fields keep what the client sent.
	    		if((fromClientField != null) && (templateField.getIsHidden() || templateField.getIsReadOnly())) {
	    			fromClientField.applyTemplate(templateField);
	    		}
	        }
        } catch (Exception e) {
	    	e.printStackTrace();
	    }
		// Returning null means Struts sends no forward, so the response is left as the handler
		// wrote it, which here is empty.
		return null;
	}
	
	/**
	 * It gets the modified field list in order to display in Summary View layout	*/
	public ActionForward getSummaryViewPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		try{
			String jsonString = request.getParameter("FcExecuteLayout");
	        JSONObject fcLayoutJsonObj = new JSONObject(jsonString);
	        HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        // Unlike the other handlers, this bean is resolved through ClientUtil rather than read
	        // directly from the session attribute.
	        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
	        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
	        Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

	        FcLayout fcLayout = new FcLayout();
	        fcLayout.init(fcLayoutJsonObj);
	        
	        FcFormDataContainer fromClientDataContainer = new FcFormDataContainer();
	        fromClientDataContainer.init(fcLayout,true);
	        FcFormDataContainer userData = fcExecuteFormBean.getUserData();
	        // The user data is merged before the modified-field list is built, so the summary
	        // reflects the latest submission.
	        FcExecuteFormFlow.updateUserData(templateCategoryId,fromClientDataContainer, fcExecuteFormBean.getToClientData(), userData);
	        
	        boolean isOverWriteADValue = Boolean.parseBoolean(request.getParameter("isOverWriteADValue"));
	        boolean isCopyObjectApplied = Boolean.parseBoolean(request.getParameter("isCopyObjectApplied"));
			JSONArray resultFieldsJsonArray = FcExecuteFormFlow.getModifiedFieldsList(templateCategoryId,fromClientDataContainer, fcExecuteFormBean.getADData(), rb, true, fcExecuteFormBean, loginId,isOverWriteADValue,isCopyObjectApplied);
			
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			iMgmtHandler.updateFieldsAttributes(fromClientDataContainer);
			
        	fcExecuteFormBean.setToClientData(fromClientDataContainer);
        	IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
        	String subTabConversion = "";
        	// Sub-tab handling applies only to the group and user modification categories; for all
        	// others subTabConversion stays empty.
        	if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)) == 0 ||  (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)) == 0) {
        		JSONObject templateSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcLayout, false);
		   		// The checks are ordered noMail, then mailEnabled, then mailbox. Sub-tab 0 means
		   		// no mail. For mailEnabled, group uses 1 and user uses 2. If none match, the
		   		// listener keeps its previous template sub-tab.
		   		if(templateSelectedSubTabDetails.has("noMail") && templateSelectedSubTabDetails.getBoolean("noMail")) {
		   			iMgmtListener.setTemplateSelectedSubTab(0);
		   		}
		   		else if(templateSelectedSubTabDetails.has("mailEnabled") && templateSelectedSubTabDetails.getBoolean("mailEnabled")) {
		   			if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)) == 0 ) {
		   				iMgmtListener.setTemplateSelectedSubTab(1);
		   			}
		   			else {
		   				iMgmtListener.setTemplateSelectedSubTab(2);
		   			}
		   		}
		   		else if(templateSelectedSubTabDetails.has("mailbox") && (templateSelectedSubTabDetails.getBoolean("mailbox"))) {
		   			iMgmtListener.setTemplateSelectedSubTab(1);
		   		}
	   			// A conversion is reported only when the AD object's current sub-tab is a mail one
	   			// and the template selects no mail. For user modification, AD sub-tab 1 is mailbox
	   			// and 2 is mail-enabled, matching the values set above.
	   			int adSelectedSubTab = iMgmtListener.getSelectedSubTab();
	   			int templateSelectedSubTab = iMgmtListener.getTemplateSelectedSubTab();
	   			if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)) == 0 ) { // Group Execution specific handling
	   				if( (adSelectedSubTab == 1 ) && (templateSelectedSubTab == 0) ) {
	   					subTabConversion = "mailToNoMail";
	   				}
	   			} // User modification specific handling
	   			else{
		   			if((adSelectedSubTab == 1) && (templateSelectedSubTab == 0)) {
		   				subTabConversion = "mailBoxToNoMail";
		   			}
		   			else if((adSelectedSubTab == 2) && (templateSelectedSubTab == 0)) {
		   				subTabConversion = "mailToNoMail";
		   			}
	   			}
        	}

        	request.setAttribute("subTabConversion", subTabConversion);
        	request.setAttribute("templateCategoryId", templateCategoryId);
        	request.setAttribute("fieldsSummaryArray", resultFieldsJsonArray);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("summaryPage");
	}
	
	/**
	 * Gets the object property of the list of selected object to display in layout	*/
	public ActionForward getObjectProperties(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		try{
			String jsonString = request.getParameter("FcExecuteLayout");
	        // The empty object is replaced on the next line; a null or malformed parameter throws
	        // there and the page is forwarded without attributes.
	        JSONObject fcLayoutJsonObj = new JSONObject();
	        fcLayoutJsonObj = new JSONObject(jsonString);
	        HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
	        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
	        Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

	        FcLayout fcLayout = new FcLayout();
	        fcLayout.init(fcLayoutJsonObj);
			JSONArray objectPropertiesArray = fcLayout.getObjectProperties(rb);
	        
        	request.setAttribute("templateCategoryId", templateCategoryId);
        	request.setAttribute("objectPropertiesArray", objectPropertiesArray);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("viewObjectProp");
	}
	
	
}
