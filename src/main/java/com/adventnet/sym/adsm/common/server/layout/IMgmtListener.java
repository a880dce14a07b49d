/*
 * Declares the operations of an object that performs management actions. It is set up from a
 * servlet request or through setters such as domain, login, writer, flags and authorisation lists.
 * It then runs bulk, workflow or single actions or creates a request, and callers read outcomes
 * through getters such as getMgmtResult, getIsCompleted, getCreationId and getRusMessage. The many
 * paired setters and getters hold per-action state, so one instance carries the settings of the
 * action it is running.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.behaviour.FlowBehaviour;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface IMgmtListener {
	
	public void init(HttpServletRequest request);
	public void reInit();
	public void setWriter(PrintWriter out);
	
	/**
	 * Three overloads: the base form, one with a workflow-mode Boolean, and one with two Booleans
	 * named for Google Apps account creation and retry.
	 */
	public void doBulkAction(HttpServletRequest request,Object formObject,Object domainObject,Long loginId);
	public void doBulkAction(HttpServletRequest request, Object formObject, Object domainObject, Long loginId, Boolean isWorkFlowModeAtOpCheck);
	public void doBulkAction(HttpServletRequest request, Object formObject, Object domainObject, Long loginId, Boolean createGoogleAppsAccount, Boolean retryGoogleAppsAccount);
	/**
	 * Each later overload adds one trailing parameter: subTaskId, then a list of AdmpInput keys.
	 */
	public void doBulkActionForWorkFlow(AdventNetResourceBundle bundleForAppLocale,String actiName,Long reqId,Long taskId,String domainName,FcIamApps appNames,Long loginId);
	public void doBulkActionForWorkFlow(AdventNetResourceBundle bundleForAppLocale,String actiName,Long reqId,Long taskId,String domainName,FcIamApps appNames,Long loginId,Long subTaskId);
	public void doBulkActionForWorkFlowWithCSV(AdventNetResourceBundle bundleForAppLocale,String actiName,Long reqId,Long taskId,String domainName,FcIamApps appNames,Long loginId,Long subTaskId, ArrayList<AdmpInput> uniqueKeysList);
	public void stop();
	/**
	 * Returns a Long; the second overload takes the servlet request as an extra last argument.
	 */
	public Long createRequest(String actionName, JSONObject selectedSubTabObj,FcFormDataContainer fromClientData,FcFormDataContainer fromCloneObjectData,Long sdpRequestId,Long requesterId,FcLayout fcLayout,Long loginId);
	public Long createRequest(String actionName, JSONObject selectedSubTabObj,FcFormDataContainer fromClientData,FcFormDataContainer fromCloneObjectData,Long sdpRequestId,Long requesterId,FcLayout fcLayout,Long loginId, HttpServletRequest request);
	/**
	 * Returns a boolean and takes the rows as a list of Vectors, with a separate Vector for error
	 * headers and the index of the current row.
	 */
	public boolean importCSVDetailsForAutomation(Long templateId, DataObject supportDO,JSONObject selectedSubTabObj, Vector errorHeaders, ArrayList<Vector> allRows, Long loginId, AdventNetResourceBundle bundleForAutomatedAction, String loginKey, Long requestId, boolean compRoleBulkImport, int currentIndex);

	/**
	 * The next two overloads differ from this one by one extra argument: another container placed
	 * before fcIamApps, or a trailing FcLayout.
	 */
	public void doAction(Long taskId, String domainName, FcLayout fcLayout, FcFormDataContainer fcFormDataContainer,FcFormDataContainer adFormDataContainer, FcFormDataContainer newFcFormDataContainer, FcIamApps fcIamApps, Long loginId);
	public void doAction(Long taskId, String domainName, FcLayout fcLayout, FcFormDataContainer fcFormDataContainer,FcFormDataContainer adFormDataContainer, FcFormDataContainer newFcFormDataContainer, FcFormDataContainer oldFcFormDataContainerBeforeWF, FcIamApps fcIamApps, Long loginId);
	
	public void doAction(Long taskId, String domainName, FcLayout fcLayout, FcFormDataContainer fcFormDataContainer,FcFormDataContainer adFormDataContainer, FcFormDataContainer newFcFormDataContainer, FcIamApps fcIamApps, Long loginId, FcLayout oldLayout);

	public void setFieldValueList(Properties p);
	public void setStatusMsgForResponse(HttpServletRequest request);
	public void setStatusMsgForWorkFlowResponse(HttpServletRequest request, Long wfReqId);
	/**
	 * setIsCreationSuccess takes no argument, unlike the other setters in this interface.
	 */
	public boolean  getIsCreationSuccess();
	public void  setIsCreationSuccess();
	public boolean getIsWorkFlowMode();
	public void  setIsWorkFlowMode(boolean workFlowMode);
	public void setWorkflowExcution(boolean workFlowExcution);
	public void setWorkFlowRequestId(Long wfReqId);
	public boolean getMgmtResult();
	public void setIsCompleted(boolean isCompleted);
	public boolean getIsCompleted();
	public void setGuid(String guid);
	public String getGuid();
	
	public Long getCreationId() ;
	
	public ArrayList getMandatoryFields();
	
	/**
	 * The second overload adds a boolean named for composite-role bulk import or modification.
	 */
	public void fillMandatoryFields(Properties propForADAuthorization);
	public void fillMandatoryFields(Properties propForADAuthorization, boolean isCompRoleBulkImportOrModification);
	
	public void restrictFieldsFromEditing(FcFormDataContainer formContainer);
	public void hideFieldsFromEditing(FcFormDataContainer formDataContainer);
	
	public void setDomainName(String domainName);
	public void setLoginId(Long loginId);
	
	public void setSourceAction(String sourceAction);
	public String getSourceAction();
	
	public void getADValues(Long taskId, FcFormDataContainer fromClientData,FcFormDataContainer fromCloneObjectData,Long loginId);
	public Properties getLyncAttributeValues();
	public ArrayList getAutoReplyDetails();
	
	public Long getLyncServerVersion();
	public void removeLyncAttributes(ArrayList unWantedLyncAttributes);
	
	/**
	 * overWriteRequired is passed explicitly, alongside the getisOverWriteADValue flag that is set
	 * separately.
	 */
	public void fillADValues(FcFormDataContainer fromClientData,FcFormDataContainer fromCloneObjectData,Properties requestAttributes, Long loginId, boolean overWriteRequired);

	/**
	 * Unlike doBulkAction, this returns a JSONObject and takes the layout, several form containers
	 * and the subtab selection directly.
	 */
	public JSONObject doBulkMgmtAction(String actionName, FcLayout fcLayout, FcFormDataContainer fromClientData, FcFormDataContainer fromCloneObjectData, FcFormDataContainer fromHelpdeskData, FcIamApps fcIamApps, Long loginId,  JSONObject selectedSubTabObj, String userName, HttpServletRequest request);

	public void setAuthorizedOUList(ArrayList ouListInPayLoad);
	public void setIncludeGroupOuList(ArrayList includeGroupOulist);
	public void setExcludeGroupOuList(ArrayList excludeGroupOullist);
	public void setUnAuthorizedFields(ArrayList<FcLayoutField> aouthorizedFields);
	
	/**
	 * These three selected-subtab values are ints, whereas the handler interface uses JSON
	 * selections.
	 */
	public int getSelectedSubTab();
	public int getLyncSelectedSubTab();
	public int getO365SelectedSubTab();
	public String getRusMessage();
	public void setRusMessage(String rusStatusMessage);
	public boolean getIsBulkMgmt();
	public void setSingleUserErrorMessage(String errorMessage);
	
	public Properties getNativeStatusProps();
	
	public void setRb(AdventNetResourceBundle rb);
	
	public String getCommonContainerName();
	public void setCommonContainerName(String commonContainerName);
	
	public void setRequestId(Long requestId);
	
	public void setWorkFlowType(Long workFlowType);
	
	public boolean isAuthorizedObject();
	public void setBehaviourObject(FlowBehaviour flowBehaviour);
	public FlowBehaviour getBehaviourObject();
	public ArrayList<String> getSendAsList(String DomainName);
	public HashMap getSAMAccVsGAppsId(String domainName);
	
	public boolean getIsGApps();
	public void setIsGApps(boolean isGApps);
	
	public void setisADSelected(boolean isADSelected);
	public boolean getisADSelected();
	
	public void setisOverWriteADValue(boolean isOverWriteADValue);
	public boolean getisOverWriteADValue();
	
	public void setisCopyObjectApplied(boolean isCopyObjectApplied);
	public boolean getisCopyObjectApplied();
	
	public void setIsO365(boolean isO365);
	public boolean getIsO365();
	
	public void setO365ObjectId(String value);
	public String getO365ObjectId();
	
	public void setModuleUsed(String moduleUsed);
	
	public void setAuthTokenUsed(String authTokenUsed);
	
	public void setActionName(String actionName);
	
	public void setActionIdList(ArrayList<String> selectedActionList);
	
	public void setReportId(Integer reportId);
	
	public void setKeyLdapValue(String keyValue);
	
	public void setActionCategory(String actionCategory);
	
	/**
	 * Receives the login id as a String, while the other methods take a Long.
	 */
	public void applyOURestriction(ADMPAuthObject admpAuthObject, String domainName, String loginId);
	public void setAuthObject(ADMPAuthObject authObject);
	public ADMPAuthObject getAuthObject();
	
	public void setIsAuthorizedDomain(boolean isAuthorizedDomain);
	public boolean getIsAuthorizedDomain();
	
	public void setIsAutoExecution(boolean isAutoExecution);
	
	public void setTemplateSelectedSubTab(int subTab );
	public int getTemplateSelectedSubTab();
	
	public void setReqTaskId(Long reqTaskId);
	   
	/**
	 * Holds a persistence DataObject that is read back through getUnMappedADObjects.
	 */
	public void setUnMappedADObjects(DataObject unMappedADObjects);
	public DataObject getUnMappedADObjects();

}
