/*
 * Holds the state of one template-driven management form page and fills it from the servlet
 * request and session. Each init path reads the template category, picks an action id from the
 * category's action details, resolves a domain, builds an FcLayout plus an FcFormDataContainer
 * bound to it, then sets the flags and field-id lists the page reads through the getters. Steps
 * share fields instead of parameters: templateCategoryId, actionId and domainName must be set
 * before the steps that read them, and initIMgmtListener must run before iMgmtListener is used.
 * Domain-default values are cached in dpValues and fetched again only when the domain name
 * changes.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.LayoutDataProvider;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FcExecuteFormBean {

	/**
	 * True on the execution and bulk-management paths and false on the creation and edit paths;
	 * initForCreation passes it to FcDefaultLayoutHandler.getDefaultLayoutId and initForExecution
	 * passes it to FcExecuteFormFlow.getDefaultLayoutId.
	 */
	private boolean isExecuteFormPage = false;

	/**
	 * Null until setTemplateCategoryId accepts a value; every init path except
	 * initForTemplatesList and initForBulkMgmt calls compareTo on it, so it must be set first,
	 * either from the request or from an earlier use of the bean.
	 */
	private Long templateCategoryId = null;
	
	private ArrayList<Long> templateGroupCategoryIds = null;
	private ArrayList<String> templateGroupCategoryNames = null;
	/**
	 * Filled by initForCreation and initForTemplateEdit; addTemplateGroupCategoryDetails writes
	 * into it, so it must be non-null before that call.
	 */
	private HashMap<Long, String> templateGroupCategoryDetails = null;
	private Long newTemplateGroupCategoryId = null;
	
	/**
	 * Each init path takes this from a different key of the template action details (view, create,
	 * modify, bulk management or execution page). fillAuthorizedFields and setActionIDsForFields
	 * read it later.
	 */
	private Long actionId = null;
	private String domainName = null;  
	/**
	 * Derived from domainName inside setDomainName, so it stays in step only when the domain is
	 * changed through that setter.
	 */
	private String domainDNSName = null;  	

	private FcLayout executeFormLayout = null;
	private MgmtRuleGroup mgmtRuleGroup = null;
	/**
	 * Set only in initForExecution, when the request mode is "workflow" or "true". initForCreation
	 * clears it. It decides which LayoutDataProvider is used and whether IAM-app pruning,
	 * authorization filling and DP lookups apply.
	 */
	private boolean isWorkFlowMode = false;
	private boolean isWFViewRequest = false;
	private boolean isSelfRequest = false;
	/**
	 * When true, IAM-app field pruning in setLayoutSepecificDetails also runs in workflow mode.
	 */
	private boolean applyIamAppsDelegation = false;
	
	private boolean isBulkMgmtAction = false;
	
	/**
	 * Defaults to true; when false, setLayoutSepecificDetails skips filling domain-specific
	 * default values.
	 */
	private boolean isDomainSpecificTemplate = true;
	private boolean isBulkModification = false;
	private boolean isBulkModifyUsingTemplate = false;
	/**
	 * Instantiated by reflection in initIMgmtListener from the category's LISTENER_CLASS_NAME.
	 */
	private IMgmtListener iMgmtListener = null;
	/**
	 * Filled only when the domain comes from a LayoutDataProvider: always in initForBulkEdit, and
	 * in initForExecution only when no domain argument was passed.
	 */
	private ArrayList<String> domainList = null;
	boolean isRuleAvailable = true;
	boolean isRuleLoadingFirst = true;
	boolean isCopyAvailable = false;
	/**
	 * Boxed, but its setter ignores null, so the getter's unboxing reads a value set earlier.
	 */
	Boolean isBulkUpdateTemplate = false;
	boolean isTemplateAvailable = true;
	/**
	 * Cache of domain-default values. Its "domainDetails" entry is a Properties whose DOMAIN_NAME
	 * getDPValues compares against the current domain to decide whether to refetch.
	 */
	private Hashtable dpValues = null;
	
	private Long creationId = null;
	
	/**
	 * These five containers are set only through their setters; none of the init methods in this
	 * class assigns them.
	 */
	private FcFormDataContainer templateData;
	private FcFormDataContainer userData;
	private FcFormDataContainer toClientData;
	private FcFormDataContainer fromClientData;
	private FcFormDataContainer adData;
	
	private String importedRulesData;
	/**
	 * Initial value "Create"; the edit and bulk-edit paths switch it to "Update".
	 */
	private String action = "Create";
	FcIamApps fcIamApps = null;
	
	public boolean getIsRuleAvailable()
	{
		return isRuleAvailable;
	}
	
	public boolean getIsRuleLoadingFirst()
	{
		return isRuleLoadingFirst;
	}
	
	public boolean getIsCopyAvailable()
	{
		return isCopyAvailable;
	}
	
	public boolean getIsTemplateAvailable()
	{
		return isTemplateAvailable;
	}
	
	public String getAction()
	{
		return action;
	}
	
	public void setAction(String action)
	{
		this.action = action;
	}

	public String getDomainName() {
		return this.domainName;
	}
	
	public boolean getIsBulkUpdateFormPage() {
		return isBulkUpdateTemplate;
	}
	
	/**
	 * Null is ignored, so the previous flag stays in place.
	 */
	public void setBulkUpdateTemplate(Boolean isBulkUpdateTemplate) {
		if(isBulkUpdateTemplate!=null) {
			this.isBulkUpdateTemplate = isBulkUpdateTemplate;
		}
	}

	public ArrayList<String> getDomainList() {
		return domainList;
	}
	
	public void setDomainList(ArrayList<String> domains) {
		domainList = domains;
	}
	
	/**
	 * Resolves the DNS name immediately, so getDomainDNSName always reflects the last name passed
	 * here.
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;        
		domainDNSName = DomainHandler.getDomainDNSName(this.domainName);
	}
	
	public String getDomainDNSName() {
		return domainDNSName;
	}
	/**
	 * @return the iMgmtListener
	 */
	public IMgmtListener getIMgmtListener() {
		return iMgmtListener;
	}
	/**
	 * @param mgmtListener the iMgmtListener to set
	 */
	public void setIMgmtListener(IMgmtListener mgmtListener) {
		iMgmtListener = mgmtListener;
	}
	
	public void setApplyIamAppsDelegation(boolean applyDelegation) {
		this.applyIamAppsDelegation = applyDelegation;
	}
	
	public boolean getApplyIamAppsDelegation() {
		return this.applyIamAppsDelegation;
	}
	
	/**
	 * The field-id lists below are filled by setLayoutSepecificDetails. initForBulkMgmt sets only
	 * the two rule lists, and to empty lists, so the others may stay null on that path.
	 */
	private ArrayList<Long> namingFormatFields = null;
	private ArrayList<Long> formatParticipatingFields = null;

	private ArrayList<Long> mgmtRuleResultFields = null;
	private ArrayList<Long> mgmtRuleConditionFields = null;
	private ArrayList<Long> immediateDupliationCheckFields = null;
	private ArrayList<Long> featureFields = null;

	public boolean getIsExecuteFormPage() {
		return isExecuteFormPage;
	}
	
	public Long getCreationId() {
		return creationId;
	}

	public FcLayout getExecuteFormLayout() {
		return executeFormLayout;
	}

	public MgmtRuleGroup getMgmtRuleGroup() {
		return mgmtRuleGroup;
	}
	
	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}
	
	public HashMap<Long, String> getTemplateGroupCategoryDetails() {
		return templateGroupCategoryDetails;
	}

	public ArrayList<Long> getTemplateGroupCategoryIds() {
		return templateGroupCategoryIds;
	}
	
	public ArrayList<String> getTemplateGroupCategoryNames() {
		return templateGroupCategoryNames;
	}

	public void setTemplateGroupCategoryDetails(HashMap<Long, String> temp){
		templateGroupCategoryDetails = temp;
	}
	
	public void setTemplateGroupCategoryIds(ArrayList<Long> ids) {
		templateGroupCategoryIds = ids;
	}
	
	public void setTemplateGroupCategoryNames(ArrayList<String> names) {
		templateGroupCategoryNames = names;
	}
	
	/**
	 * Writes into the existing map; if none has been set yet, the call fails with a
	 * NullPointerException.
	 */
	public void addTemplateGroupCategoryDetails(Long id, String name) {
		templateGroupCategoryDetails.put(id, name);
	}
	
	public Long getNewTemplateGroupCategoryId() {
		return newTemplateGroupCategoryId;
	}

	public void setNewTemplateGroupCategoryId(Long id) {
		newTemplateGroupCategoryId = id;
	}
	
	public FcFormDataContainer getTemplateData() {
		return templateData;
	}

	public FcFormDataContainer getUserData() {
		return userData;
	}

	public FcFormDataContainer getADData() {
		return adData;
	}

	public FcFormDataContainer getToClientData() {
		return toClientData;
	}

	public FcFormDataContainer getFromClientData() {
		return fromClientData;
	}

	public ArrayList<Long> getNamingFormatFields() {
		return namingFormatFields;
	}

	public ArrayList<Long> getMgmtRuleResultFields() {
		return mgmtRuleResultFields;
	}
	
	public ArrayList<Long> getFormatParticipatingFields() {
		return formatParticipatingFields;
	}

	public ArrayList<Long> getMgmtRuleConditionFields() {
		return mgmtRuleConditionFields;
	}
	
	public ArrayList<Long> getfeatureFields() {
		return featureFields;
	}

	public boolean getIsWorkFlowMode() {
		return isWorkFlowMode;
    }
	
	public boolean getIsWFViewRequest() {
		return isWFViewRequest;
	}
	
	public boolean getIsSelfRequest() {
		return isSelfRequest;
	}
	
	public boolean getIsBulkMgmtAction() {
		return isBulkMgmtAction;
   }
	
	public boolean getIsDomainSpecificTemplate() {
		return isDomainSpecificTemplate;
    }
    
    public boolean getIsBulkModification() {
        return isBulkModification;
    }

	public String getImportedRulesData() {
		return this.importedRulesData;
	}

	public void setImportedRulesData(String mgmtRuleGroupStr) {
		this.importedRulesData = mgmtRuleGroupStr;
	}
	
	public void setIsRuleAvailable(boolean isRuleAvailable)
	{
		this.isRuleAvailable = isRuleAvailable;
	}
	
	public void setIsRuleLoadingFirst(boolean isRuleLoadingFirst)
	{
		this.isRuleLoadingFirst = isRuleLoadingFirst;
	}
	
	public void setIsCopyAvailable(boolean isCopyAvailable)
	{
		this.isCopyAvailable = isCopyAvailable;
	}

    public void setIsTemplateAvailable(boolean isTemplateAvailable) {
		this.isTemplateAvailable = isTemplateAvailable;
	}
	
	public void setIsExecuteFormPage(boolean isExecuteFormPage) {
		this.isExecuteFormPage = isExecuteFormPage;
	}
	
	/**
	 * Takes no argument and always stores 1L; the execution and bulk-management paths call it to
	 * mark the bean as initialized for execution.
	 */
	public void setCreationId() {
		creationId = 1L;
	}

	/**
	 * Accepts only FcLayout instances. Null or any other type leaves the current layout unchanged.
	 */
	public void setExecuteFormLayout(Object executeFormLayout) {
		if(executeFormLayout!=null && executeFormLayout instanceof FcLayout) {
			this.executeFormLayout = (FcLayout)executeFormLayout;
		}
	}
	
	public void setMgmtRuleGroup(MgmtRuleGroup mgmtRuleGroup) {
		this.mgmtRuleGroup = mgmtRuleGroup;
	}

	/**
	 * Accepts a numeric String or a Long. For example, "12" becomes 12L, while "0", "" and any
	 * other type leave the field unchanged. A non-numeric string throws NumberFormatException from
	 * the Long constructor.
	 */
	public void setTemplateCategoryId(Object templateCategoryId) {
		if( templateCategoryId!=null && templateCategoryId instanceof String && !("0".equals(templateCategoryId)) && !("".equals(templateCategoryId))){
			this.templateCategoryId = new Long((String)templateCategoryId);
		}
		else if(templateCategoryId!=null && templateCategoryId instanceof Long && !("0".equals(templateCategoryId))){
			this.templateCategoryId = (Long)templateCategoryId;
		}
	}

	public void setTemplateData(FcFormDataContainer dataContainer) {
		this.templateData = dataContainer;
	}

	public void setUserData(FcFormDataContainer dataContainer) {
		this.userData = dataContainer;
	}

	public void setADData(FcFormDataContainer dataContainer) {
		this.adData = dataContainer;
	}

	public void setToClientData(FcFormDataContainer dataContainer) {
		this.toClientData = dataContainer;
	}

	public void setFromClientData(FcFormDataContainer dataContainer) {
		this.fromClientData = dataContainer;
	}

	public void setNamingFormatFields(ArrayList<Long> namingFormatFields) {
		this.namingFormatFields = namingFormatFields;
	}
	
	public void setMgmtRuleResultFields(ArrayList<Long> mgmtRuleResultFields) {
		this.mgmtRuleResultFields = mgmtRuleResultFields;
	}

	public void setFormatParticipatingFields(ArrayList<Long> participationFields) {
		this.formatParticipatingFields = participationFields;
	}

	public void setMgmtRuleConditionFields(ArrayList<Long> mgmtRuleConditionFields) {
		this.mgmtRuleConditionFields = mgmtRuleConditionFields;
	}

	/**
	 * Fills featureFields from ClusterHandler only for the user-creation category outside workflow
	 * mode, and only when the member-of-with-PG field is present and authorized in the container;
	 * otherwise it stores an empty list, so the field is never null afterwards. It reads
	 * this.domainName, so setDomainName must run first.
	 */
	public void initFeatureFields(FcFormDataContainer fcFormDataContainer, Long loginId) {
	    if(FcExecuteActionConstants.userCreationTemplateCategoryId.equals(templateCategoryId) && !isWorkFlowMode 
	            && FcLayoutUtil.isGivenFieldAvailableAndAuthorized(fcFormDataContainer, FcExecuteActionConstants.CREATION_MEMBER_OF_WITH_PG_FIELD_ID)) 
	    {
	        featureFields = new ArrayList<Long>(ClusterHandler.getFeatureFieldIds(this.domainName, loginId));
	    }
	    else {
	        featureFields = new ArrayList<Long>();
	    }
	}
	
	public void setIsWorkFlowMode(boolean isWorkFlowMode) {
		this.isWorkFlowMode = isWorkFlowMode;
	}
	
	public void setIsSelfRequest(boolean isSelfRequest) {
		this.isSelfRequest = isSelfRequest;
	}
	
	public void setIsBulkMgmtAction(boolean isBulkMgmtAction) {
		this.isBulkMgmtAction = isBulkMgmtAction;
	}
	
	public void setIsDomainSpecificTemplate(boolean isDomainSpecific) {
		this.isDomainSpecificTemplate = isDomainSpecific;
	}
    
    public void setIsBulkModification(boolean value) {
        this.isBulkModification = value;
    }
	

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}
	
	public Long getActionId() {
		return this.actionId;
	}

	public void setIamApps(FcIamApps fcIamApps) {
		this.fcIamApps = fcIamApps;		
	}
	
	public FcIamApps getIamApps() {
		return this.fcIamApps;
	}
    
    /**
     * Each IAM-app accessor returns null when no FcIamApps has been set, rather than failing.
     */
    public ArrayList<FcIamApp> getSelectedFcIamApp() {
		if(fcIamApps != null){
			return fcIamApps.getSelectedFcIamApp();
		}
		return null;
	}
	
	public FcIamApp getFcIamApp(Integer iamAppId) {
		if(fcIamApps != null) {
			return fcIamApps .getIamApp(iamAppId);
		}
		return null;
	}
	
	public Integer getIamAppIdForChildFieldId(Long childFieldId) {
		if(getIamApps() != null){
			return getIamApps().getIamAppIdForChildFieldId(childFieldId);
		}
		return null;
	}
	
	/**
	 * Looks up the listener class name in the category details, loads the class and creates it
	 * through its no-argument constructor. Any failure, such as a missing property or class, is
	 * printed and swallowed, so the field keeps whatever it held before.
	 */
	private void initIMgmtListener() {
		try {
			IMgmtListener iMgmtListener = null;
			java.util.Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
			Class listenerClass = Class.forName((String)prop.get("LISTENER_CLASS_NAME"));
			iMgmtListener =(IMgmtListener)listenerClass.newInstance();
			this.setIMgmtListener(iMgmtListener);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void initForTemplatesList(HttpServletRequest request) {
		// Setting templateCategoryId for custom form datas        
        if( request.getParameter("templateCategoryId")!=null ) {
            // The raw parameter goes through the Long constructor, so a non-numeric value throws
            // before the category is set.
            setTemplateCategoryId( new Long( request.getParameter("templateCategoryId") ) );
        }
        
		java.util.Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails( templateCategoryId );
		Long actionId = (Long)templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
		setActionId(actionId);
	}
	
	public void initForCreation(HttpServletRequest request) {
		// Resets both page flags, because the default-layout lookup and the DP lookup below read
		// them.
		setIsExecuteFormPage( false ); 
        setIsWorkFlowMode(false);
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		// Setting templateCategoryId for custom form datas
        String templateCategoryIdString = request.getParameter("templateCategoryId");
        // When the parameter is absent, the category set by an earlier use of the bean stays in
        // place.
        if( templateCategoryIdString!=null ){
            setTemplateCategoryId( templateCategoryIdString);
        }
		
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		// Requires an ADMP_AUTH_OBJECT in the session; the delegated linked domains are used both
		// for the tab list and for pruning IAM-app fields.
		Hashtable delegatedLinkedDomainsHash = authObject.getDelegatedLinkedDomains();
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails( templateCategoryId );
		Long actionId = (Long)templateActionDetails.get("CREATE_TEMPLATE_ACTION_ID");
		setActionId(actionId);
		
		// Setting Domain Name
		String defaultDomain = FcExecuteFormFlow.getPreferredDomianName(request, actionId);
		// getPreferredDomianName receives the create action id, so the action id must be set
		// before this step.
		setDomainName(defaultDomain);

		// Fetching Tab List
		ArrayList tabList = FcLayoutViewHandler.getTabList( getTemplateCategoryId(), rb, defaultDomain, delegatedLinkedDomainsHash);	
		request.setAttribute("LhsTabWithFields", tabList);
			
		// Template group category details
        HashMap<Long, String> templateGroupCategoryDetails = new HashMap<Long, String>();
        templateGroupCategoryDetails = FcLayoutViewHandler.getTemplateGroupCategoryIds(getTemplateCategoryId(), -1L);
        setTemplateGroupCategoryDetails(templateGroupCategoryDetails);
		
		// Fetching Default Layout Id
		Long defaultLayoutId_HDT = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, this.getIsExecuteFormPage());
		
		// Layout
		FcLayout fcRhsLayout = new FcLayout(defaultLayoutId_HDT, rb, defaultDomain);
		// Unconfigured IAM-app fields are removed before empty tabs are dropped, because removing
		// fields can leave a tab empty; reversing the order would keep such tabs.
		fcRhsLayout.removeUnConfiguredIamAppsFieldsList(delegatedLinkedDomainsHash); 
		fcRhsLayout.removeEmptyTab();
	
		//Container
		FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
		// Bound to the already pruned layout, so the container only sees the fields that remain.
		fcFormDataContainer.init( fcRhsLayout );
		// Setting default values
		FcExecuteFormFlow.setDomainSpecificFieldValues(FcLayoutUtil.getDPValues(templateCategoryId,
				loginId,
				getDomainName(),
				rb,
				getIsWorkFlowMode(), 
				false, 
				authObject),
				fcFormDataContainer, 
				getDomainName(), 
				rb, 
				loginId, templateCategoryId);
		
		// Setting RHS Layout
		setExecuteFormLayout( fcRhsLayout );
		
		//Mgmt Rule Group
		MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(defaultLayoutId_HDT, rb);
		setMgmtRuleGroup(mgmtRuleGroup);

		
		setAction("Create");
		
		/// Adding NamingFormat Object into FcFormatClientUtil
		FcFormatClientUtil.setFcNamingFormats(templateCategoryId, rb);
		
		//Initilaizing IMgmtListener
		initIMgmtListener();
		
		//Changing Layout Fields Attributes
		IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
		// The handler adjusts field attributes first. Then, except for the group- and
		// user-modification categories, the listener marks fields that may not be edited.
		iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
		//Restricting Fields to AD Client
		if(!(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)==0) && !(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0)) {
			iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
		}
		
		// Setting DataBean for Fields
		FcLayoutUtil.setActionIDsForFields(fcFormDataContainer,templateCategoryId, actionId);
		
		//Setting Is Rule Available
        java.util.Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
        // These flags are cast straight from the category properties, so the rule and copy keys
        // must hold Booleans. Only IS_BULK_MODIFICATION has a fallback (false) when it is missing.
        setIsRuleAvailable( (Boolean)prop.get("IS_RULE_AVAILABLE") );
		setBulkUpdateTemplate(false);
		setIsRuleLoadingFirst( (Boolean)prop.get("IS_RULE_LOADING_FIRST") );
		setIsCopyAvailable( (Boolean)prop.get("IS_COPY_AVAILABLE") );
		setIsBulkModification( (prop.get("IS_BULK_MODIFICATION")!=null)?(Boolean)prop.get("IS_BULK_MODIFICATION"):false );
		if(getIsCopyAvailable())
		{
			// The copy-object details are stored on the request as a string for the page.
			request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId, rb).toString());
		}
		
		//Setting if it is a modification template
		request.setAttribute("isModificationTemplate",prop.get("IS_MODIFICATION"));
		// Built for the same layout id used above, so IAM-app lookups match the form's fields.
		setIamApps( new FcIamApps( templateCategoryId, defaultLayoutId_HDT, rb ) );
	}
	
	/**
	 * Same shape as initForCreation but for bulk edit. It uses the modify action id, loads the
	 * authorized domain list, prunes no IAM-app fields and drops no empty tabs, builds no rule
	 * group, and marks the page as a bulk-update template with action "Update".
	 */
	public void initForBulkEdit(HttpServletRequest request) {
		
		setIsExecuteFormPage( false ); 
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

		// Setting templateCategoryId for custom form datas
        String templateCategoryIdString = request.getParameter("templateCategoryId");
        if( templateCategoryIdString!=null ){
            setTemplateCategoryId( templateCategoryIdString );
        }

		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails( templateCategoryId );
		Long actionId = (Long)templateActionDetails.get("MODIFY_TEMPLATE_ACTION_ID");
		setActionId(actionId);

		// isWorkFlowMode is not reset in this method, so the provider chosen depends on the bean's
		// earlier state, which starts as false.
		LayoutDataProvider layoutDataProvider = FcExecuteFormFlow.getLayoutDataProviderInstance(this.isWorkFlowMode);
		setDomainList(layoutDataProvider.getAuthorizedDomainList(request, actionId));
		// Setting Domain Name
		String defaultDomain = FcExecuteFormFlow.getPreferredDomianName(request, actionId);
		setDomainName(defaultDomain);
		
		// Fetching Tab List
		ArrayList tabList = FcLayoutViewHandler.getTabList( getTemplateCategoryId(), rb,defaultDomain);	
		request.setAttribute("LhsTabWithFields", tabList);
		
		// Fetching Default Layout Id
		Long defaultLayoutId_HDT = FcDefaultLayoutHandler.getDefaultLayoutId( templateCategoryId, new Integer(2) );
		
		// Container
		FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
		
		// Layout
		FcLayout fcRhsLayout = new FcLayout(defaultLayoutId_HDT, rb, defaultDomain);
		
		fcFormDataContainer.init( fcRhsLayout );
		// Setting default values
		FcExecuteFormFlow.setDomainSpecificFieldValues(FcLayoutUtil.getDPValues(templateCategoryId, 
				loginId, 
				getDomainName(), 
				rb, 
				getIsWorkFlowMode(), 
				false,
				FcExecuteFormFlow.getAuthObject(request)),
				fcFormDataContainer, getDomainName(), rb, loginId, templateCategoryId);
		
		// Setting RHS Layout
		setExecuteFormLayout( fcRhsLayout );
		//Setting Action is Update
		setAction("Update");
		/// Adding NamingFormat Object into FcFormatClientUtil
		FcFormatClientUtil.setFcNamingFormats(templateCategoryId, rb);

		//Initilaizing IMgmtListener
		initIMgmtListener();
		//Changing Layout Fields Attributes
		IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
		iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
		
		//Restricting Fields to AD Client
		if(!(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)==0) && !(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0)) {
			// Listener restrictions are skipped for the group- and user-modification categories,
			// as in the other paths.
			iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
		}
		// Setting DataBean for Fields
		FcLayoutUtil.setActionIDsForFields(fcFormDataContainer,templateCategoryId, actionId);
		
		//Setting Is Rule Available
		Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
		setIsRuleAvailable( (Boolean)prop.get("IS_RULE_AVAILABLE") );
		setIsRuleLoadingFirst( (Boolean)prop.get("IS_RULE_LOADING_FIRST") );
		setIsCopyAvailable( (Boolean)prop.get("IS_COPY_AVAILABLE") );
		setIsBulkModification( (prop.get("IS_BULK_MODIFICATION")!=null)?(Boolean)prop.get("IS_BULK_MODIFICATION"):false );
		// Set after the category flags; this is the only init path that turns the bulk-update flag
		// on.
		setBulkUpdateTemplate(true);
		setIamApps( new FcIamApps( templateCategoryId, defaultLayoutId_HDT, rb ) );
	}
	
	/**
	 * Opens an existing template layout named by the layoutId request parameter. It uses the
	 * templateCategoryId already on the bean and fills defaults only when the layout has no stored
	 * domain.
	 */
	public void initForTemplateEdit(HttpServletRequest request) {
		
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		Hashtable delegatedLinkedDomainsHash = authObject.getDelegatedLinkedDomains();
		
		// Setting layoutId from template
	    String layoutIdString = request.getParameter("layoutId");
        // A missing or non-numeric layoutId makes the Long constructor throw before anything is
        // built.
        Long layoutId = new Long(layoutIdString); // NO I18N
	
        // Reads this.actionId as left by an earlier call; the modify action id is loaded further
        // down. An empty or null preferred domain falls back to DomainUtil.getDefaultDomain().
        String defaultDomain = FcExecuteFormFlow.getPreferredDomianName(request, this.actionId);
		if( defaultDomain==null || defaultDomain.length()==0 ){			
			defaultDomain = DomainUtil.getDefaultDomain();	
		}
		FcLayout fcRhsLayout = new FcLayout(layoutId, rb, defaultDomain);
		fcRhsLayout.removeUnConfiguredIamAppsFieldsList(delegatedLinkedDomainsHash);
		fcRhsLayout.removeEmptyTab();
		// Setting RHS Layout
		setExecuteFormLayout( fcRhsLayout );
		
		// Setting domain name
		setDomainName(fcRhsLayout.getDomainName());
		
		// Template group category details
        HashMap<Long, String> templateGroupCategoryDetails = new HashMap<Long, String>();
        templateGroupCategoryDetails = FcLayoutViewHandler.getTemplateGroupCategoryIds(getTemplateCategoryId(), -1L);
        setTemplateGroupCategoryDetails(templateGroupCategoryDetails);
        
		ArrayList tabList = FcLayoutViewHandler.getTabList( getTemplateCategoryId(), rb, fcRhsLayout.getDomainName(), delegatedLinkedDomainsHash);	
		request.setAttribute("LhsTabWithFields", tabList);
		// Setting Layout values from template
		// Container
		FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
		fcFormDataContainer.init( fcRhsLayout );
		// Layouts saved without a domain get default values through the cached getDPValues;
		// layouts with a domain keep their stored values.
		if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
		{
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		    FcExecuteFormFlow.setDomainSpecificFieldValues(getDPValues(loginId, rb),
		    		fcFormDataContainer, 
		    		getDomainName(), 
		    		rb, 
		    		loginId, 
		    		templateCategoryId);
		}
		
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails( templateCategoryId );
		Long actionId = (Long)templateActionDetails.get("MODIFY_TEMPLATE_ACTION_ID");
		setActionId(actionId);
		
		//Initilaizing IMgmtListener
		initIMgmtListener();
		
		//Changing Layout Fields Attributes
		IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
		// For the categories in mbxModCategoryIdsForAuthCheck, attributes and action ids are
		// applied before fillAuthorizedFields; attributes are applied again afterwards for every
		// category.
		if(FcExecuteFormFlow.mbxModCategoryIdsForAuthCheck.contains(templateCategoryId)) {
			iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
			// Setting DataBean for Fields
			FcLayoutUtil.setActionIDsForFields(fcFormDataContainer,templateCategoryId,actionId);
		}
		
		//Restricting unauthorized fields
		FcExecuteFormFlow.fillAuthorizedFields(request,fcFormDataContainer, getTemplateCategoryId(), getDomainName(),actionId);
		iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
		
		if(!(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)==0) && !(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0)) {
			iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
		}
		
		//Setting Action is Update
        setAction("Update");
		
		//Setting MgmtRuleGroup
		MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup(layoutId, rb);
		setMgmtRuleGroup(mgmtRuleGroup);
		// Cleared only near the end here, so the steps above read whatever value the bean already
		// held.
		setIsExecuteFormPage( false ); 
		/// Adding NamingFormat Object into FcFormatClientUtil
		FcFormatClientUtil.setFcNamingFormats(templateCategoryId, rb);
		
		//Setting Is Rule Available 
		Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
		setIsRuleAvailable( (Boolean)prop.get("IS_RULE_AVAILABLE") );
		setIsRuleLoadingFirst( (Boolean)prop.get("IS_RULE_LOADING_FIRST") );
		setIsCopyAvailable( (Boolean)prop.get("IS_COPY_AVAILABLE") );
		setIsBulkModification( (prop.get("IS_BULK_MODIFICATION")!=null)?(Boolean)prop.get("IS_BULK_MODIFICATION"):false );
		if(getIsCopyAvailable())
		{
			request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId, rb).toString());
		}
		
		//Setting if it is a modification template
		request.setAttribute("isModificationTemplate",prop.get("IS_MODIFICATION"));
		setBulkUpdateTemplate(false);
		// Built from the template's own layoutId rather than a default layout.
		setIamApps( new FcIamApps( templateCategoryId, layoutId, rb ) );
	}
	
	
	/**
	 * Sets up only what bulk management needs: creation id, execute-page flag, category, bulk
	 * action id, empty rule-field lists, IAM apps for the given layout, and the listener. No
	 * layout or data container is built.
	 */
	public void initForBulkMgmt(HttpServletRequest request, String domain, Long layoutId) {
        setCreationId();
        setIsExecuteFormPage(true);
        if(request.getParameter("templateCategoryId")!=null) {
            setTemplateCategoryId( new Long(request.getParameter("templateCategoryId")) );
        }
        
        HttpSession session = request.getSession();        
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");      

        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails( templateCategoryId );
		Long actionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
		setActionId(actionId);
		setMgmtRuleResultFields(new ArrayList<Long>());
		setMgmtRuleConditionFields(new ArrayList<Long>());
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		setIamApps( new FcIamApps( templateCategoryId, layoutId, rb ) );
		initIMgmtListener();
	}
	
	/**
	 * Convenience overloads: layoutId and domain default to null, and isModeAvailable defaults to
	 * true.
	 */
	public void initForExecution(HttpServletRequest request, boolean isBulkMgmt) {
		initForExecution(request, null, null, isBulkMgmt,true);
	}

	public void initForExecution(HttpServletRequest request, boolean isBulkMgmt,boolean isModeAvailable) {
		initForExecution(request, null, null, isBulkMgmt,isModeAvailable);
	}

	public void initForExecution(HttpServletRequest request, Long layoutId, String domain, boolean isBulkMgmt) {
		initForExecution(request, layoutId, domain, isBulkMgmt,true);
	}

	/**
	 * Main execution-page setup. It reads the category and mode flags, loads the category
	 * properties, picks the action id, resolves the domain and layout, then delegates layout and
	 * container work to setLayoutSepecificDetails before creating IAM apps and the listener.
	 */
	public void initForExecution(HttpServletRequest request, Long layoutId, String domain, boolean isBulkMgmt,boolean isModeAvailable){
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	
		setCreationId();   
		setIsExecuteFormPage(true);
		Integer subCategoryId = Integer.valueOf(5);

		// The request parameter wins over the request attribute; the attribute must be a String,
		// because it is cast before parsing.
		if( request.getParameter("templateCategoryId")!=null ) {
			setTemplateCategoryId( new Long( request.getParameter("templateCategoryId") ) );
		}else if( request.getAttribute("templateCategoryId")!=null ) {
            setTemplateCategoryId( new Long( (String)(request.getAttribute("templateCategoryId")) ) );
        }

		// Only categories 1 and 7 publish a subCategoryId attribute (7 and 6 respectively); other
		// categories publish none.
		if(templateCategoryId.compareTo(Long.valueOf(1L)) == 0) {
			request.setAttribute("subCategoryId", new Integer(7));
		}else if(templateCategoryId.compareTo(Long.valueOf(7L)) == 0) {
			request.setAttribute("subCategoryId", new Integer(6));
		}
		
		// When false, the workflow, self-request, bulk-management and view-request flags all keep
		// their earlier values.
		if(isModeAvailable) {
			// The mode value is matched case-insensitively; for example, "WorkFlow" or "TRUE"
			// turns on workflow mode, and the parameter is checked before the attribute.
			if( (request.getParameter("mode") != null) && ((request.getParameter("mode")).equalsIgnoreCase("workflow") || (request.getParameter("mode")).equalsIgnoreCase("true")) ) {
				setIsWorkFlowMode(true);
			}else if( (request.getAttribute("mode") != null) && (((String)(request.getAttribute("mode"))).equalsIgnoreCase("workflow") || ((String)(request.getAttribute("mode"))).equalsIgnoreCase("true")) ) {
				setIsWorkFlowMode(true);
			}else {
				setIsWorkFlowMode(false);
			}

			// Self-request and view-request are only ever raised here, never cleared, and only in
			// workflow mode.
			if(this.isWorkFlowMode && Objects.equals(request.getParameter("isSelfRequest"), "true")) {
				setIsSelfRequest(true);
			}
			
			if( (request.getParameter("mode")!=null) && ((request.getParameter("mode")).equalsIgnoreCase("bulkMgmt")) ){
				setIsBulkMgmtAction(true);
			}
			else if( (request.getAttribute("mode")!=null) && (((String)(request.getAttribute("mode"))).equalsIgnoreCase("bulkMgmt")) ){
				setIsBulkMgmtAction(true);
			}else{
				setIsBulkMgmtAction(false);
			}
			
			
			if(isWorkFlowMode && (request.getParameter("isViewRequest") != null) && (request.getParameter("isViewRequest").equals("true")))
			{
				this.isWFViewRequest = true;
			}
		}
		
		HttpSession session = request.getSession();	
		// Falls back to a request attribute when the session has no login id.
		Long loginId = session.getAttribute("ADMP_SESSION_LOGIN_ID")!=null?(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"):(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails( templateCategoryId );
		Properties templateCategoryProps = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
		
		// Missing keys default to copy false, template true, domain-specific true and bulk
		// modification false.
		setIsCopyAvailable( (templateCategoryProps.get("IS_COPY_AVAILABLE")!=null)?(Boolean)templateCategoryProps.get("IS_COPY_AVAILABLE"):false );
		if(getIsCopyAvailable())
		{
			request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId,rb).toString());
		}
		setIsTemplateAvailable( (templateCategoryProps.get("IS_TEMPLATE_AVAILABLE")!=null)?(Boolean)templateCategoryProps.get("IS_TEMPLATE_AVAILABLE"):true );
		setIsDomainSpecificTemplate( (templateCategoryProps.get("IS_DOMAIN_SPECIFIC")!=null)?(Boolean)templateCategoryProps.get("IS_DOMAIN_SPECIFIC"):true );
		setIsBulkModification( (templateCategoryProps.get("IS_BULK_MODIFICATION") != null)? (Boolean)templateCategoryProps.get("IS_BULK_MODIFICATION") : false );

		if(!getIsTemplateAvailable())
		{
			// The attribute is published only when templates are unavailable.
			request.setAttribute("isTemplateAvailable", getIsTemplateAvailable());
		}

		
		Long actionId = (Long)templateActionDetails.get("EXECUTION_PAGE_ACTION_ID");
		// For bulk management, the bulk action id replaces the execution-page one.
		if(isBulkMgmt){
			actionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
		}
		setActionId(actionId);
		

		// Domain precedence is the domainName request parameter, then the domain argument, then
		// the provider's defaultDomainName. For example, with a null argument and no parameter,
		// the provider default is used and domainList is filled.
		String defaultDomain = domain;
		LayoutDataProvider layoutDataProvider = FcExecuteFormFlow.getLayoutDataProviderInstance(this.isWorkFlowMode);
		if(defaultDomain==null) {
			setDomainList(layoutDataProvider.getAuthorizedDomainList(request, actionId));
			defaultDomain= layoutDataProvider.defaultDomainName;
		}
		if(request.getParameter("domainName")!=null) {
			defaultDomain = request.getParameter("domainName");
		}
        setDomainName(defaultDomain);

		Long defaultLayoutId_HDT = layoutId;
		if(defaultLayoutId_HDT==null) {
        	// The workflow, execute-page and self-request flags are set above, so they reach the
        	// default-layout choice.
        	defaultLayoutId_HDT = FcExecuteFormFlow.getDefaultLayoutId(loginId, templateCategoryId, defaultDomain, getIsExecuteFormPage(), getIsWorkFlowMode(),getIsSelfRequest());
		}
		setLayoutSepecificDetails(request, defaultLayoutId_HDT, defaultDomain);
		setIamApps( new FcIamApps( templateCategoryId, defaultLayoutId_HDT, rb ) );
		if(getIsBulkModification())
		{
			// Naming formats are registered only for bulk-modification categories on this path.
			FcFormatClientUtil.setFcNamingFormats(templateCategoryId, rb);
		}									
		initIMgmtListener();
	}
	
	
	/**
	 * Builds the layout and data container for a given layout and domain, then stores the derived
	 * field-id lists. It reads templateCategoryId, actionId and this.domainName from the bean, so
	 * the caller must set them first; initForExecution passes the same domain it just set.
	 */
	public void setLayoutSepecificDetails(HttpServletRequest request, Long layoutId, String domainName) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		HttpSession session = request.getSession();
		Long loginId = session.getAttribute("ADMP_SESSION_LOGIN_ID")!=null?(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"):(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		// Falls back to a request attribute for the auth object; the pruning below dereferences
		// it.
		if(authObject == null) {
			authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		}
		FcLayout fcLayout = new FcLayout(layoutId, rb, domainName);
		// Pruning runs outside workflow mode, or inside it when IAM-app delegation has been
		// requested.
		if(!getIsWorkFlowMode() || getApplyIamAppsDelegation()) {
			fcLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
		}
		fcLayout.removeEmptyTab();
		
	
		FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
		fcFormDataContainer.init(fcLayout);
		// A missing parameter parses as false, so template-data flags are set only when OU-based
		// delegation is explicitly "true".
		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		boolean isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(isOUDelegation) {
			FcExecuteFormFlow.setTemplateDataFlags(fcFormDataContainer,isModifyObject);
		}
		// Setting default values form dp
		if(FcLayoutViewHandler.isDomainNameEmpty(layoutId) && FcLayoutUtil.getIsADDomain(domainName) && getIsDomainSpecificTemplate())
		{
			FcExecuteFormFlow.setDomainSpecificFieldValues(getDPValues(loginId, rb,authObject),
					fcFormDataContainer,
					domainName, 
					rb,
					loginId,
					getTemplateCategoryId());
		}
		
		// Authorization filling is skipped in workflow mode and uses this.actionId.
		if(!getIsWorkFlowMode())
		{
			FcExecuteFormFlow.fillAuthorizedFields(request,fcFormDataContainer, getTemplateCategoryId(), domainName, actionId);
		}
		
		setExecuteFormLayout(fcLayout);
		
		//Setting Naming format fields
		ArrayList namingFormatFields = FcExecuteFormFlow.getNamingFormatFields(fcFormDataContainer);
		setNamingFormatFields(namingFormatFields);
		
		//Naming Format Participating Fields
		ArrayList formatParticipatingFields = FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, fcFormDataContainer, getNamingFormatFields());
		setFormatParticipatingFields(formatParticipatingFields);
		
		//Getting Rule Fields
		ArrayList mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(fcLayout.getLayoutId(),false);
		setMgmtRuleResultFields(mgmtRuleResultFields);
		
		ArrayList mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(fcLayout.getLayoutId(),true);
		setMgmtRuleConditionFields(mgmtRuleConditionFields);
		
		//Feature Fields
        initFeatureFields(fcFormDataContainer, loginId);
		
		//Immediate duplication check fields
		ArrayList immediateDupliationCheckFields = FcExecuteFormFlow.getImmediateDupliationCheckFields(fcFormDataContainer);
		setImmediateDupliationCheckFields(immediateDupliationCheckFields);
		
		//Initializing Data Container's Data
		FcExecuteFormFlow.initDataContainerData(request, getExecuteFormLayout());
		// Setting DataBean for Fields
		FcLayoutUtil.setActionIDsForFields(fcFormDataContainer,templateCategoryId);
	}
	
	/**
	 * Same as the three-argument form with no auth object.
	 */
	public Hashtable getDPValues(Long loginId, AdventNetResourceBundle rb)
	{
		return getDPValues(loginId, rb, null);
	}
	
	
	/**
	 * Returns the cached DP values and refetches only when there is no cache or the cached
	 * DOMAIN_NAME differs from the current domain, ignoring case. For example, a cache for "ABC"
	 * is reused for "abc" but replaced for "XYZ". The category and workflow flag are not compared.
	 */
	public Hashtable getDPValues(Long loginId, AdventNetResourceBundle rb, ADMPAuthObject authObject)
	{
		java.util.Properties domainDetails = null;
		String name ="";
		if(this.dpValues!=null)
		{
			domainDetails = (Properties)this.dpValues.get("domainDetails");
			name = (String)domainDetails.get("DOMAIN_NAME");
		}
		if((domainDetails != null && !(name.equalsIgnoreCase(getDomainName()))) || (this.dpValues==null))
		{
			this.dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, getDomainName(), rb, getIsWorkFlowMode(), false,authObject);
		}	
		return this.dpValues;
	}
	
	/**
	 * Replaces the cache; getDPValues reuses it while its domainDetails name matches the current
	 * domain.
	 */
	public void setDPValues(Hashtable hash)
	{
		this.dpValues = hash;
	}
	
	@Override
	public String toString() {
		return "";
	}
	
	public ArrayList<Long> getImmediateDupliationCheckFields() {
		return immediateDupliationCheckFields;
	}
	
	public void setImmediateDupliationCheckFields(ArrayList<Long> immediateDupliationCheckFields) {
		this.immediateDupliationCheckFields = immediateDupliationCheckFields;
	}

	/**
	 * Stored only through its setter; none of the init paths change it.
	 */
	public boolean getIsBulkModifyUsingTemplate() {
		return this.isBulkModifyUsingTemplate;
	}

	public void setIsBulkModifyUsingTemplate(boolean value) {
		this.isBulkModifyUsingTemplate = value;
	}
}
