/*
 * Holds the state of a bulk execute form: template category, bulk action id, domain and authorized
 * domain list, default layout, management listener, data-provider values, IAM apps, CSV import
 * data and paging indices. Each full initBean overload sets the template category first, because
 * the action details, default layout, listener and data-provider values are all looked up by that
 * id; the domain and workflow flag must also be in place before the layout and data-provider
 * lookups. All other state is filled through plain setters by callers. Whether the OU picker is
 * shown depends on four flags, and setCommonContainerName reads them when it runs.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.LayoutDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class FcBulkExecuteFormBean {
	
	private Long templateCategoryId = null;
	private String domainName = null;
	private Long objectCreationId = null;
	private Long defaultLayoutId  = null;
	private boolean isOUNameAvailable = false;
	private boolean isTemplateNameAvailable = false;
	private boolean canEditOU = true;
	private String commonContainerName = "";
	private String containerName = "";
	private Long actionId = null;
	/**
	 * Starts as an empty JSONObject rather than null, so getColumnsList returns a usable object
	 * until a caller sets something else.
	 */
	private JSONObject columnsList = new JSONObject();
	/**
	 * These three stay null until their setters are called, so callers of the getters must handle
	 * null.
	 */
	private ArrayList sortedColumnsList = null;
	private ArrayList searchCritLdapNames = null;
	private Vector headerVector = null;
	private ArrayList csvLdapNames = new ArrayList();
	private ArrayList<Vector> objectsVectorList = null;
	private boolean isMgmtModification = false;
	private boolean csvImportAndValidate = false;
	private ArrayList searchStringList = new ArrayList();
	private ArrayList importedObjectsPropsList =new ArrayList();
	private List<String> keyLdapNameList = new ArrayList();
	
	private boolean isModification = false;
	
	/**
	 * Null until an initBean overload runs setDPValues or a caller uses setDpValues.
	 */
	private Hashtable dpValues = null;
	
	private ArrayList<String> domainList = null;
	
	public ArrayList<String> getDomainList(){
		return this.domainList;
	}
	public void setDomainList(ArrayList<String> domainList){
		this.domainList = domainList;
	}
	
	FcIamApps fcIamApps = null;

	/**
	 * Paging defaults show rows 1 to 25, one window of range 25. The setters change each value on
	 * its own, so a caller moving to the next page must set startIndex 26 and endIndex 50 itself.
	 */
	private int range = 25;
	private int startIndex = 1;
	private int endIndex = 25;
	private int totalCount = 0;
	private boolean isWorkFlowMode = false;
	
	private boolean isWorkflowPage = false;
	
	private IMgmtListener iMgmtListener = null;
	
	/**
	 * Package-private and starts as an empty object, so it is never null unless replaced through
	 * the setter.
	 */
	JSONObject currentCSVStatusObj = new JSONObject(); 

	
	public JSONObject getCurrentCSVStatusObj()
	{
		return currentCSVStatusObj;
	}
	
	public int getRange(){
		return this.range;
	}
	public int getStartIndex(){
		return this.startIndex;
	}
	public int getEndIndex(){
		return this.endIndex;
	}
	public int getTotalCount(){
		return this.totalCount;
	}
	public boolean getIsWorkFlowMode(){
		return this.isWorkFlowMode;
	}
	public void setCurrentCSVStatusObj(JSONObject currentCSVStatusObj)
	{
		this.currentCSVStatusObj = currentCSVStatusObj;
	}
	
	public void setTotalCount(int totalCount){
		this.totalCount = totalCount;
	}
	public void setStartIndex(int startIndex){
		this.startIndex = startIndex;
	}
	public void setEndIndex(int endIndex){
		this.endIndex = endIndex;
	}
	public void setRange(int range){
		this.range = range;
	}
	public void setIsWorkFlowMode(boolean isWorkFlowMode){
		this.isWorkFlowMode = isWorkFlowMode;
	}
	
	public boolean getIsOUNameAvailable() {
		return this.isOUNameAvailable;
	}
	
	public String getCommonContainerName() {
		return this.commonContainerName;
	}
	public String getContainerName() {
		return this.containerName;
	}
	
	public Long getActionId(){
		return this.actionId;
	}
	
	public boolean isTemplateNameAvailable() {
		return isTemplateNameAvailable;
	}
	
	public void setTemplateNameAvailable(boolean isTemplateNameAvailable) {
		this.isTemplateNameAvailable = isTemplateNameAvailable;
	}
	
	public String getDomainName(){
		return this.domainName;
	} 
	
	public JSONObject getColumnsList(){
		return this.columnsList;
	}
	
	public void setColumnsList(JSONObject colList){
		this.columnsList = colList;
	}
	
	public ArrayList getSortedColumnsList(){
		return this.sortedColumnsList;
	}
	
	public void setSortedColumnsList(ArrayList sortedColsList){
		this.sortedColumnsList = sortedColsList;
	}
	
	public ArrayList getCsvLdapNames(){
		return this.csvLdapNames;
	}
	
	public void setCsvLdapNames(ArrayList list){
		this.csvLdapNames = list;
	}
	
	public Vector getHeaderVector(){
		return this.headerVector;
	}
	
	public void setHeaderVector(Vector vector){
		this.headerVector = vector;
	}
	
	public ArrayList getObjectsVectorList(){
		return this.objectsVectorList;
	}
	
	public void setObjectsVectorList(ArrayList<Vector> vectorList){
		this.objectsVectorList = vectorList;
	}
	
	public ArrayList getSearchCritLdapNames(){
		return this.searchCritLdapNames;
	}
	
	public void setSearchCritLdapNames(ArrayList ldapNames){
		this.searchCritLdapNames = ldapNames;
	}
	
	public void setDomainName(String domainName){
		this.domainName = domainName;
	} 
	
	public void setIsOUNameAvailable(boolean isOUNameAvailable) {
		this.isOUNameAvailable = isOUNameAvailable;
	}
	
	public void setCanEditOU(FcLayoutField selectContainerField){
    	// Editable only when the field is authorized, not read-only and not hidden; an authorized
    	// but hidden field gives false. Call this before setCommonContainerName, which reads the
    	// result.
    	if(selectContainerField.getIsAuthorized() && !selectContainerField.getIsReadOnly() && !selectContainerField.getIsHidden()){
    		canEditOU = true;
    	}
    	else{
    		canEditOU = false;
    	}
    }
    
    public boolean getCanEditOU(){
    	return this.canEditOU;
    }
    
    public boolean isOUSelectionVisible() {
		
		// All four conditions must hold. With the field defaults (not a workflow page, no template
		// name, no OU name, canEditOU true) the picker is visible.
		if(!isWorkflowPage && !isTemplateNameAvailable() && !getIsOUNameAvailable() && canEditOU){
			return true;
		}
		return false;
		
	}
	
	public void setCommonContainerName(String commonContainerName) {
		
		// The given name is kept only while the OU picker is visible; otherwise it is blanked. The
		// flags are read at call time, so changing them afterwards does not clear a name already
		// stored.
		if(isOUSelectionVisible()){
			this.commonContainerName = commonContainerName;
		}else {
			this.commonContainerName = "";
		}
	}
	
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	
	public Long getObjectCreationId() {
		return this.objectCreationId;
	}
	
	public Long getTemplateCategoryId() {
		return this.templateCategoryId;
	}
	
	public Long getDefaultLayoutId() {
		return this.defaultLayoutId;
	}
	
	public void setObjectCreationId(Long objectCreationId) {
		this.objectCreationId = objectCreationId;
	}
	
	public void setActionId(Long actionId){
		this.actionId = actionId;
	}
	
	public void setTemplateCategoryId(Object templateCategoryId) {
		// Any object is parsed through toString, so "12" and Long 12 both give 12; a non-numeric
		// value throws NumberFormatException. Null falls back to the user-creation template
		// category.
		if(templateCategoryId != null){
			this.templateCategoryId = new Long(templateCategoryId.toString());
		}
		else{
			this.templateCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
		}
	}
	
	public void setDefaultLayoutId(Long defaultLayoutId) {
		this.defaultLayoutId = defaultLayoutId;
	}
	
	public IMgmtListener getIMgmtListener(){
		return iMgmtListener;
	}
	
	public void setIMgmtListener(IMgmtListener iMgmtListener){
		this.iMgmtListener = iMgmtListener;
	}
	
	public void setIamApps(FcIamApps fcIamApps) {
		this.fcIamApps = fcIamApps;
	}
	
	public FcIamApps getIamApps(){
		return this.fcIamApps;
	}
	
	/**
	 * Initializing listener object
	 */
	public void initIMgmtListener(){
		// Reads the template category details, loads the class named by BULK_LISTENER_CLASS_NAME
		// and builds it through its no-argument constructor. IS_MODIFICATION is unboxed before the
		// instance is built, so either both the listener and the modification flag are set or, on
		// any exception, neither is and the previous values remain; the exception is only printed.
		try {
			IMgmtListener iMgmtListener = null;
			Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
			Class listenerClass = Class.forName((String)prop.get("BULK_LISTENER_CLASS_NAME"));
			boolean isModificationTemplate = (Boolean) prop.get("IS_MODIFICATION") ;
			iMgmtListener = (IMgmtListener) listenerClass.newInstance();
			this.setIMgmtListener(iMgmtListener);		
			this.setIsModification(isModificationTemplate);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Initialize the bean with required values
	 */
	public void initBean(HttpServletRequest request){
		// A missing templateCategoryId parameter arrives as null and falls back to the default
		// template category.
		initBean(request,request.getParameter("templateCategoryId"));
	}
	
	public void initBean(HttpServletRequest request,Object templateCategoryId){
		// A null domain lets the full overload choose between the domainName request parameter and
		// the provider default.
		initBean(request,templateCategoryId, null);
	}
	
	
	public void initBean(HttpServletRequest request,Object templateCategoryId, String domainName){
		// Set first because the action details, default layout, listener and data-provider lookups
		// below are all keyed by this id.
		setTemplateCategoryId(templateCategoryId);
		setObjectCreationId(FcExecuteFormFlow.getNewObjectCreationId());		
		// Only a "workflow" mode, in any letter case, switches workflow mode on; nothing here
		// switches it off. It must be set before the provider, layout and data-provider calls,
		// which all take the flag.
		if(request.getParameter("mode") != null && request.getParameter("mode").equalsIgnoreCase("workflow")){
			setIsWorkFlowMode(true);
		}
		
		HttpSession session=request.getSession();
		// The login id comes from the session, falling back to a request attribute when the
		// session has none.
		Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		if(loginId==null){
			loginId=(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(this.templateCategoryId);
		Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
		setActionId(actionId);
		String defaultDomain = null;
		LayoutDataProvider layoutDataProvider = FcExecuteFormFlow.getLayoutDataProviderInstance(isWorkFlowMode);
		
		// The provider's defaultDomainName is read right after the authorized domain list for this
		// action is fetched.
		if (defaultDomain == null) {
			setDomainList(layoutDataProvider.getAuthorizedDomainList(request, actionId));
			defaultDomain = layoutDataProvider.defaultDomainName;
		}
		// Precedence for the domain: explicit argument, then the domainName request parameter,
		// then the provider default. With a null argument and a parameter of "x", the domain is
		// "x".
		if(domainName != null){
			defaultDomain = domainName;
		}else if(request.getParameter("domainName") != null){
			defaultDomain = request.getParameter("domainName");
		}
		setDomainName(defaultDomain);
		// The default layout depends on login, template, domain and workflow mode; the same id is
		// passed to FcIamApps below.
		Long defaultLayoutId_HDT=FcExecuteFormFlow.getDefaultLayoutId(loginId,this.templateCategoryId,defaultDomain,getIsWorkFlowMode());
		setDefaultLayoutId(defaultLayoutId_HDT);
		initIMgmtListener();
		//for getting IamAppsforUser for bulk
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		// This path uses the three-argument form, so IAM apps delegation is off.
		setDPValues(loginId, defaultDomain,rb); 
		setIamApps(new FcIamApps(this.templateCategoryId,defaultLayoutId_HDT,rb));
		
	}	
	/**
	 * Initialize the bean with required values
	 */
	public void initBean(Long loginId, String domainName,ADMPAuthObject authObj, 
			Long templateCategoryId, 
			AdventNetResourceBundle rb) {
		// Without a request there is no mode check; the current isWorkFlowMode is used, false for
		// a new bean, and the provider is always fetched for non-workflow mode and cast to
		// FcADMgmtDataProvider.
		setTemplateCategoryId(templateCategoryId);
		setObjectCreationId(FcExecuteFormFlow.getNewObjectCreationId());		
		
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(this.templateCategoryId);
		Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
		setActionId(actionId);
		String defaultDomain = null;
		
		FcADMgmtDataProvider layoutDataProvider = (FcADMgmtDataProvider)FcExecuteFormFlow.getLayoutDataProviderInstance(false);
		
		// The domain list is filled only when an auth object is given; otherwise it keeps its
		// previous value. The domainName argument is used as it stands, with no fallback.
		if (authObj != null && defaultDomain == null) {
			setDomainList(layoutDataProvider.getAuthorizedDomainList(authObj, actionId));
		}
		defaultDomain = domainName;
		setDomainName(defaultDomain);
		Long defaultLayoutId_HDT=FcExecuteFormFlow.getDefaultLayoutId(loginId,this.templateCategoryId,defaultDomain,getIsWorkFlowMode());
		setDefaultLayoutId(defaultLayoutId_HDT);
		initIMgmtListener();
		setDPValues(loginId, defaultDomain,rb); 
		setIamApps(new FcIamApps(this.templateCategoryId,defaultLayoutId_HDT,rb));
		
}
	
	/**
	 * Initialize the bean with required values
	 */
	public void initBean(HttpServletRequest request, String templateCategoryId, Long objectCreationId, Long layoutId, String domainName){
		initBean(request,templateCategoryId,objectCreationId,layoutId,domainName,false);
	}
	
	/**
	 * Initialize the bean with required values
	 */
	public void initBean(HttpServletRequest request, String templateCategoryId, Long objectCreationId, Long layoutId, String domainName, boolean isResendReq){
		initBean(request,templateCategoryId,objectCreationId,layoutId,domainName,isResendReq,false);
	}
	
	/**
	 * Overload that can enable the delegation check for Iam Apps
	 */
	@SuppressWarnings("rawtypes")
	public void initBean(HttpServletRequest request, String templateCategoryId, Long objectCreationId, Long layoutId, String domainName, boolean isResendReq, boolean applyIamAppsDelegation){
		// The caller supplies the object creation id and layout id instead of having them
		// generated or looked up, and workflow mode is always turned on.
		setTemplateCategoryId(templateCategoryId);
		setObjectCreationId(objectCreationId);		
		setIsWorkFlowMode(true);
		
		HttpSession session=request.getSession();
		// Here the login id comes only from the session, with no request-attribute fallback.
		Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(this.templateCategoryId);
		Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
		setActionId(actionId);

		// The domain list is rebuilt only for resend requests. If the provider returns an empty
		// list, the given domain is added to it, so an empty result becomes a list holding just
		// domainName.
		if(isResendReq){
			LayoutDataProvider layoutDataProvider = FcExecuteFormFlow.getLayoutDataProviderInstance(isWorkFlowMode);
			ArrayList<String> domainList = layoutDataProvider.getAuthorizedDomainList(request, actionId);
			if (domainList.isEmpty()) {
				domainList.add(domainName);
			}
			setDomainList(domainList);
		}

		setDomainName(domainName);
		setDefaultLayoutId(layoutId);
		initIMgmtListener();
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		// The delegation flag is passed through to the data-provider lookup.
		setDPValues(loginId, domainName, rb,applyIamAppsDelegation); 
		setIamApps(new FcIamApps(this.templateCategoryId,layoutId,rb));
	}
	
	private void setDPValues(Long loginId, String domainName, AdventNetResourceBundle rb2){
		setDPValues(loginId,domainName,rb2,false);
	}
	
	private void setDPValues(Long loginId, String domainName, AdventNetResourceBundle rb2, boolean applyIamAppsDelegation) {
		// Replaces dpValues with the values for the current template, login, domain, bundle,
		// workflow mode and delegation flag, so templateCategoryId and isWorkFlowMode must already
		// be set.
		dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, domainName, rb2, getIsWorkFlowMode(),applyIamAppsDelegation);
	}
	
	public Hashtable getDPValues(){
		return this.dpValues;
	}
	
	public boolean isWorkflowPage(){
		return this.isWorkflowPage;
	}
	
	public void setWorkflowPage(boolean isWorkflowPage){
		this.isWorkflowPage = isWorkflowPage;
	}
	
	/**
	 * Sets the values directly, skipping the FcLayoutUtil lookup.
	 */
	public void setDpValues(Hashtable dpValues){
		this.dpValues = dpValues;
	}
	
	public void setIsModification(boolean value){
		this.isModification = value;
	}
	
	public boolean getIsModification() {
		return this.isModification;
	}
	
	public void setIsMgmtModification(boolean value){
		this.isMgmtModification = value;
	}
	
	public boolean getIsMgmtModification() {
		return this.isMgmtModification;
	}
	
	public void setCsvValidationOption(boolean value){
		this.csvImportAndValidate = value;
	}
	
	public boolean IsImportAndValidate() {
		return this.csvImportAndValidate;
	}
	
	public void setSearchStringList(ArrayList value){
		this.searchStringList= value;
	}
	
	public ArrayList getSearchStringList() {
		return this.searchStringList;
	}
	
	public void setImportedObjectsPropsList(ArrayList value){
		this.importedObjectsPropsList =value;
	}
	
	public ArrayList getImportedObjectsPropsList() {
		return this.importedObjectsPropsList;
	}
	
	public void setKeyLdapNameList(List<String> keyLdapNameList) {
		this.keyLdapNameList = keyLdapNameList;
	}
	public List<String> getKeyLdapNameList() {
		return this.keyLdapNameList;
	}
	
}
