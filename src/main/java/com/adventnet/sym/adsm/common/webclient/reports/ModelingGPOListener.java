/*
 * Builds a group policy modeling (resultant set of policy planning) report for one domain and
 * hands the parsed result to the report status updater. The servlet-facing start method resolves
 * the session, the request parameters and the domain authorization on the request thread, then
 * starts an inner Action thread that does the slow work. The thread validates the chosen computer
 * and user against stored directory details, checks delegation for each object and location,
 * builds a planning flag word and a list of the supplied parameter names, and asks ADHandlerGPO to
 * write an XML result file. On success that file is parsed by GPOParser and its path is recorded
 * in the session's GPOMgmtBean under the generation id.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;
import com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ModelingGPOListener extends AbstractListener {

	public ModelingGPOListener() {
		// Marks this listener as producing a data report for the base class.
		setIsDataReport(true);
	}

	@Override
	public void start(final ArrayList attributeList, final HttpServletRequest request, final HttpServletResponse response) {
		try {
			final HttpSession session=request.getSession();
			final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			final JSONObject params=new JSONObject(request.getParameter("params"));
			
			final HashMap htDomainDetails=(HashMap)request.getAttribute("containerDetails");
			final ArrayList alDomainDetails=(ArrayList)htDomainDetails.get("domains");
			final String strDomains = getReportDomains(alDomainDetails);
			final Object[] args = {strDomains};
			
			getDescription(args);
			
			// Creates the per-session GPOMgmtBean once, so later requests in the same session
			// reuse the bean that stores result file paths.
			if(session.getAttribute("GPOMgmtBean")==null){
				final GPOMgmtBean gpoMgmtBean = new GPOMgmtBean();
				session.setAttribute("GPOMgmtBean", gpoMgmtBean);
			}
			// The selected domain is stored on the listener because the authorization check and
			// the worker thread both read this field.
			this.domainName = params.getString("selectedDomain");
			final boolean isDomainAuthorized = ClientAuthorizationUtil.isAuthorized(request, this.domainName, this.reportId);
			final ADMPAuthObject authObj = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			ClientUtil.getActionId(this.reportId);
			// An unauthorized domain ends the request silently; nothing is reported to the status
			// updater.
			if(!isDomainAuthorized){
				return;
			}
			
			// Read back from the session rather than using the local created above, so an existing
			// bean is used when one was already present.
			final GPOMgmtBean gpoMgmtBean=(GPOMgmtBean) session.getAttribute("GPOMgmtBean");
			final Action action = new Action(loginId, params,gpoMgmtBean,this,authObj);
			action.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void checkAttributeList(final ArrayList attributeList) {
	}

	@Override
	protected void doAction(final String domainName, final Long loginId, final String distinguishedName, final ArrayList attributeList, final NativeListener listener) throws Exception {
	}
	
	/**
	 * Runs one modeling request off the request thread, reading the outer listener's domain,
	 * report id, generation id, resource bundle and status controller.
	 */
	public class Action extends Thread {
		private Long loginId = null;
		private JSONObject params = null;
		private NativeListener listener = null;
		private GPOMgmtBean gpoMgmtBean = null;
		private ADMPAuthObject authObject=null;
		
		/**
		 * Captures the login, the parsed request parameters, the session bean, the listener passed
		 * on to the AD call and the auth object used for delegation lookups.
		 */
		public Action(final Long loginId,final JSONObject params,final GPOMgmtBean gpoMgmtBean,final NativeListener listener, final ADMPAuthObject authObject) {
			this.loginId = loginId;
			this.params = params;
			this.listener=listener;
			this.gpoMgmtBean=gpoMgmtBean;
			this.authObject = authObject;
		}
		
		/**
		 * Chooses the delegation rule: with OU-based delegation the location must fall under the
		 * delegated OU map for this action, otherwise the per-login OU authorization for the
		 * listener's domain decides.
		 */
		private boolean isAuthorizedLocation(final String location, final boolean isOUBasedDelegation, final HashMap delegatedOUs) throws Exception {
			if(isOUBasedDelegation){
				return HelpdeskUtil.isAuthorizedObject(location, delegatedOUs, true);
			}
			return HelpdeskUtil.isAuthorizedOU(domainName, loginId, location);
		}
		
		@Override
		public void run() {
			try {
				if (statusController != null){
					statusController.setProgressTask(StatusUpdater.TASKCODE.GETTING_RSOP_GPO_DETAILS.getValue());
				}
				String productHome = System.getProperty("product.home");
				if(productHome == null){
					productHome = System.getProperty("server.home");
				}
			
				// The result file is named after the generation id inside that id's GPO folder;
				// for id 42 it is 42.xml in the folder returned for "42".
				String filePath =GPOReportResultUtil.getPathForGPO(String.valueOf(generationId));
				filePath +=File.separator+generationId+".xml"; //File path
				
				final Properties gpoModelingProps=new Properties();

				String selectedComputer="";
				String selectedComputerLocation="";
				final boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
				boolean isComputerAuthorized=true,isUserAuthorized=true;
				// A selection counts only when its JSON object has at least one key; the first key
				// and its value carry the chosen object.
				final boolean isComputerSelected = (params.has("selectedComputer") && params.getJSONObject("selectedComputer").length()>0)?true:false;
				final boolean isUserSelected = (params.has("selectedUser") && params.getJSONObject("selectedUser").length()>0)?true:false;
				final Long actionId = ClientUtil.getActionId(reportId);
				final HashMap delegatedOUs = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, this.authObject);
				final JSONObject domDetails = DomainHandler.getDomainDetails(params.getString("selectedDomain"));
				ArrayList paramList = new ArrayList();
				if(isComputerSelected){
					// For the computer, the key is a SID string and the value is the display name;
					// both are replaced below from the stored computer row.
					selectedComputer=params.getJSONObject("selectedComputer").getString(params.getJSONObject("selectedComputer").names().getString(0));
					selectedComputerLocation=params.getJSONObject("selectedComputer").names().getString(0);
					DataObject dataObj=null;
					dataObj=CommonUtil.getPersistence().get("ADSMComputerGeneralDetails", new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "SID_STRING"), selectedComputerLocation, QueryConstants.EQUAL));
					// An SID with no stored computer row aborts the run with a localized message,
					// handled by the LocalizedException catch.
					if(dataObj.isEmpty()){
						throw new LocalizedException(rb.getString("admp.reports.gpo_modeling_sel_valid_computer"));
					}
					// The location becomes the container of the computer's distinguished name, and
					// the account is rebuilt as the domain flat name, a backslash and the SAM
					// account name.
					selectedComputerLocation = StrUtil.getContainerDNFromDN((String)(dataObj.getFirstRow("ADSMComputerGeneralDetails").get("DISTINGUISHED_NAME")));
					selectedComputer=domDetails.getString("DOMAIN_FLAT_NAME")+"\\"+(String)(dataObj.getFirstRow("ADSMComputerGeneralDetails").get("SAM_ACCOUNT_NAME"));
					paramList.add("selectedComputer");
				}
				

				String selectedUser="";
				String selectedUserLocation="";
				if(isUserSelected){
					selectedUser=params.getJSONObject("selectedUser").getString(params.getJSONObject("selectedUser").names().getString(0));
					// For the user, the key is the distinguished name itself, so its container is
					// taken directly and the row is looked up by that DN.
					selectedUserLocation=StrUtil.getContainerDNFromDN(params.getJSONObject("selectedUser").names().getString(0));
					DataObject dataObj=null;
					dataObj=CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), params.getJSONObject("selectedUser").names().getString(0), QueryConstants.EQUAL));
					if(dataObj.isEmpty()){
						throw new LocalizedException(rb.getString("admp.reports.gpo_modeling_sel_valid_user"));
					}
					selectedUser=domDetails.getString("DOMAIN_FLAT_NAME")+"\\"+(String)(dataObj.getFirstRow("ADSMUserGeneralDetails").get("SAM_ACCOUNT_NAME"));
					paramList.add("selectedUser");
				}
				// Every login except id 1 must be delegated both the selected computer's and the
				// selected user's containers; an object not selected counts as authorized.
				if(loginId.compareTo(new Long(1)) != 0){
					if(isOUBasedDelegation){
						if(isComputerSelected){
							if(!HelpdeskUtil.isAuthorizedObject(selectedComputerLocation, delegatedOUs, true)){
								isComputerAuthorized=false;
							}
						}
						if(isUserSelected){
							if(!HelpdeskUtil.isAuthorizedObject(selectedUserLocation, delegatedOUs, true)){
								isUserAuthorized=false;
							}
						}
					}else{
						if(isComputerSelected){
							if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, selectedComputerLocation)){
								isComputerAuthorized=false;
							}
						}
						if(isUserSelected){
							if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, selectedUserLocation)){
								isUserAuthorized=false;
							}
						}
					}
					if(!isComputerAuthorized || !isUserAuthorized){
						final Hashtable errors = new Hashtable();
						errors.put("ERROR_MESSAGE", rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action"));
						updateErrorStatus(errors);
						completedAction();
						return;
					}
				}
				// Explicit locations from the modeling input override the containers derived
				// above, and an empty location object keeps the derived value.
				JSONObject gpoModelingParams=params.getJSONObject("gpoModelingInputDetails");
				if(gpoModelingParams.getJSONObject("selectedComputerLocation").length()>0){
					selectedComputerLocation = gpoModelingParams.getJSONObject("selectedComputerLocation").names().getString(0);
				}
				// A location is added to the parameter list whenever it is non-empty, whether it
				// came from a selected object or was chosen directly.
				if(selectedComputerLocation.length()>0){
					paramList.add("selectedComputerLocation");
				}
				if(gpoModelingParams.getJSONObject("selectedUserLocation").length()>0){
					selectedUserLocation = gpoModelingParams.getJSONObject("selectedUserLocation").names().getString(0);
				}
				if(selectedUserLocation.length()>0){
					paramList.add("selectedUserLocation");
				}
				// A second delegation check covers only explicitly chosen locations, because
				// derived containers were already checked above.
				if(loginId.compareTo(new Long(1)) != 0){
					final boolean isComputerLocationAuthorized = gpoModelingParams.getJSONObject("selectedComputerLocation").length()==0 || isAuthorizedLocation(selectedComputerLocation, isOUBasedDelegation, delegatedOUs);
					final boolean isUserLocationAuthorized = gpoModelingParams.getJSONObject("selectedUserLocation").length()==0 || isAuthorizedLocation(selectedUserLocation, isOUBasedDelegation, delegatedOUs);
					if(!isComputerLocationAuthorized || !isUserLocationAuthorized){
						final Hashtable errors = new Hashtable();
						errors.put("ERROR_MESSAGE", rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action"));
						updateErrorStatus(errors);
						completedAction();
						return;
					}
				}
				String selectedSite="";
				if(gpoModelingParams.has("selectedSite") && gpoModelingParams.getJSONObject("selectedSite").length()>0){
					selectedSite = gpoModelingParams.getJSONObject("selectedSite").getString(gpoModelingParams.getJSONObject("selectedSite").names().getString(0));
					paramList.add("selectedSite");
				}
				ArrayList selectedComputerSecGroups = null;
				// The value "sel" means groups were chosen: the list is then created and named in
				// the parameter list even when it stays empty; any other value leaves it null.
				if(gpoModelingParams.getString("compSecGrp").equals("sel")){
					selectedComputerSecGroups = new ArrayList();
					if(gpoModelingParams.getJSONObject("selectedComputerSecGroups").length()>0){
						JSONObject selectedCompSecGrps=gpoModelingParams.getJSONObject("selectedComputerSecGroups");
						Iterator iter=selectedCompSecGrps.keys();
						String key=null;
						while(iter.hasNext()){
							key=(String)iter.next();
							selectedComputerSecGroups.add(selectedCompSecGrps.getString(key));
						}
					}
					paramList.add("selectedComputerSecGroups");
				}
				ArrayList selectedUserSecGroups = null;
				if(gpoModelingParams.getString("userSecGrp").equals("sel")){
					selectedUserSecGroups = new ArrayList();
					if(gpoModelingParams.getJSONObject("selectedUserSecGroups").length()>0){
						JSONObject selectedUserSecGrps=gpoModelingParams.getJSONObject("selectedUserSecGroups");
						Iterator iter=selectedUserSecGrps.keys();
						String key=null;
						while(iter.hasNext()){
							key=(String)iter.next();
							selectedUserSecGroups.add(selectedUserSecGrps.getString(key));
						}
					}
					paramList.add("selectedUserSecGroups");
				}      
				ArrayList selectedWmiUserFilterData= null,selectedWmiComputerFilterData=null;
				// Loopback mode is recorded only when loopback is on, while the slow network
				// setting is always recorded and always named in the parameter list.
				final boolean isLoopBack = gpoModelingParams.getBoolean("isLoopBack");
				if(isLoopBack){
					gpoModelingProps.put("loopBackMode", gpoModelingParams.getString("loopBackMode"));
					paramList.add("loopBackMode");
				}
				final boolean isSlowNetwork = gpoModelingParams.getBoolean("isSlowNetwork");
				gpoModelingProps.put("isSlowNetwork", gpoModelingParams.getBoolean("isSlowNetwork"));
				paramList.add("isSlowNetwork");
				
				// Bit values combined into the planning flag word passed to the modeling call.
				int RSOP_NO_COMPUTER= 0x00010000;
				int RSOP_NO_USER= 0x00020000;
				int RSOP_PLANNING_ASSUME_SLOW_LINK=0x00000001;
				int RSOP_PLANNING_ASSUME_LOOPBACK_MERGE=0x00000002;
				int RSOP_PLANNING_ASSUME_LOOPBACK_REPLACE=0x00000004;
				int RSOP_PLANNING_ASSUME_USER_WQLFILTER_TRUE=0x00000008;
				int RSOP_PLANNING_ASSUME_COMP_WQLFILTER_TRUE=0x00000010;
				int flagVal=0;
				// With no user and no user location only the no-user bit is set; the no-computer
				// bit is set only when a user side exists but the computer side is empty, so the
				// two bits are never set together.
				if (selectedUser.equals("") && selectedUserLocation.equals("")){
					flagVal =(flagVal | RSOP_NO_USER);
				}
				else{
					if (selectedComputer.equals("") && selectedComputerLocation.equals("")){
						flagVal =(flagVal | RSOP_NO_COMPUTER);
					}
				}
				// Loopback bits apply only when a computer or computer location is present; any
				// mode other than "merge" selects replace.
				if (isLoopBack){
					if(!selectedComputer.equals("") || !selectedComputerLocation.equals("")){
						if(gpoModelingParams.getString("loopBackMode").equals("merge")){
							flagVal = (flagVal | RSOP_PLANNING_ASSUME_LOOPBACK_MERGE);
						}
						else{
							flagVal = (flagVal | RSOP_PLANNING_ASSUME_LOOPBACK_REPLACE);
						}
					}
				}
				if (isSlowNetwork){
					flagVal = (flagVal | RSOP_PLANNING_ASSUME_SLOW_LINK);
				}
				// Example: a user only, on a slow network, yields 0x00010000 | 0x00000001 |
				// 0x00000008 = 0x00010009.
				if(!selectedComputer.equals("") || !selectedComputerLocation.equals("")){
						flagVal=(flagVal | RSOP_PLANNING_ASSUME_COMP_WQLFILTER_TRUE);
				}
				if(!selectedUser.equals("") || !selectedUserLocation.equals("")){
	                 	flagVal=(flagVal | RSOP_PLANNING_ASSUME_USER_WQLFILTER_TRUE);
				}
				
				final String message =ADHandlerGPO.getModelingGPOReport(params.getString("selectedDomain"),loginId, filePath, paramList, gpoModelingProps,selectedUser , selectedUserLocation, selectedComputer, selectedComputerLocation ,selectedSite,flagVal, selectedComputerSecGroups, selectedUserSecGroups,selectedWmiComputerFilterData,selectedWmiUserFilterData,listener);
				// An empty message means the XML file was written; any other message is a resource
				// key for the error text.
				if(message.equals("")){
					if (statusController != null){
						statusController.setProgressTask(StatusUpdater.TASKCODE.PARSING_RSOP_GPO_DETAILS.getValue());
					}
					// Resets the outer domain field to the selected domain before parsing, since
					// the parser and later reads use it.
					ModelingGPOListener.this.domainName = params.getString("selectedDomain");
					final JSONObject rsopSettings = GPOParser.parseRSOPGPOReport(filePath, rb, loginId, ModelingGPOListener.this.domainName);
					
					final JSONObject finalData = new JSONObject();
					finalData.put("accordionView",rsopSettings);
					((ReportStatusUpdater)statusController).setData(finalData);
					
									
					// Recording the path under the generation id lets later requests in this
					// session find the result file.
					gpoMgmtBean.putFilePath(String.valueOf(generationId), filePath);
				}
				else{
					final Hashtable errors = new Hashtable();
					errors.put("ERROR_MESSAGE", rb.getString(message));
					updateErrorStatus(errors);
					// The partial or missing result file is removed so no stale output stays for
					// this generation id.
					FileUtils.deleteQuietly(new File(filePath));
				}
			}
			catch(LocalizedException le){
				le.printStackTrace();
				final Hashtable errors = new Hashtable();
				// Localized errors are reported in the user's language through the listener's
				// resource bundle.
				errors.put("ERROR_MESSAGE", le.getMessage(rb));
				updateErrorStatus(errors);
			}
			catch (Exception e) {
				e.printStackTrace();
				final Hashtable errors = new Hashtable();
				// Other exceptions report their own message, or a generic GPO error text when the
				// message is null.
				if(e.getMessage() != null){
					errors.put("ERROR_MESSAGE", e.getMessage());
				}else{
					errors.put("ERROR_MESSAGE", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
				}				
				updateErrorStatus(errors);
			}
			completedAction();
		}		
	}
}
