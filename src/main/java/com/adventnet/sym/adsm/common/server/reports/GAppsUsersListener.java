/*
 * Builds a Google user report by paging through the Directory API user list and passing each user
 * to the listener's addRow as a map from attribute name to a one-element value list. Both start
 * (report mode, driven by a CVC data object) and executeTask (explorer mode, one domain) set the
 * shared statusController, continueAction and isCompleted fields before launching a GAppsAction
 * thread. run works out the delegated domains, loads credentials, calls getGAppsData and then
 * flushes queued rows with dumpQueueData. Results are persisted only in report mode when no fetch
 * failure occurred, and completedAction runs at the end of every run through its finally block.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.google.api.client.util.ArrayMap;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class GAppsUsersListener extends AdvReportsListener {

	protected String waadTenantId = null;
	protected ArrayList<String> delegatedLinkedDomainNames = null;
	protected String objectClassName = null;
	/**
	 * Page size sent with every Directory list request; getGAppsData keeps requesting pages of
	 * this size until no next-page token is returned.
	 */
	private int MAX_API_RESULT = 50;
	/**
	 * Stays empty, meaning no filter, unless the constructor picks a suspension filter from the
	 * report id; it is passed to setQuery on the list request.
	 */
	private String searchQuery = "";
	/**
	 * Set only by executeTask; it sends run down the explorer branch, which skips writing to the
	 * result table and the report generation details.
	 */
	private boolean isFromADExplorer = false;
	
	public GAppsUsersListener(Integer reportId, Long loginId, AdventNetResourceBundle rb) {
		super(reportId, loginId, rb );
		objectClassName = "gappsuser";
		// Report 56 limits the query to users whose isSuspended is false and report 57 to
		// suspended users; every other id uses the unfiltered query.
		if(reportId == 56){
			searchQuery = "isSuspended=false";
		}else if(reportId == 57){
			searchQuery = "isSuspended=true";
		}
	}
	
	/**
	 * Initialize values and spawn a new thread to fetch the user details and
	 * populate the result .
	 * 
	 */

	public void start(DataObject cvcDO, StatusUpdater status) {

		try {
			// While isCompleted is false a run is in progress, so a second start call does
			// nothing; the flag is cleared just below, before the thread is created.
			if (!isCompleted) {
				return;
			}
			statusController = status;
			continueAction = true;
			isCompleted = false;
			this.cvcDO = cvcDO;
			// initialize runs on the caller's thread so that setup is finished before the worker
			// thread starts reading shared fields.
			initialize();
			statusController.setIsCompleted(false);
			Action googleAppThread = new GAppsAction(loginId, cvcDO, statusController, this, this);
			googleAppThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void executeTask(String domainName, Long loginId)  {
		try {
			String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.GAppsUsersStatusUpdater";
			// The status updater is created reflectively through a no-argument constructor; any
			// loading failure ends in the catch block, and no thread is started.
			statusController=(StatusUpdater)Class.forName(dynamicHandlerClassName).newInstance();
			isFromADExplorer = true;
			continueAction = true;
			isCompleted = false;
			showOnlyFilters = new Hashtable();
			// In explorer mode the single given domain becomes the whole delegated-domain list
			// that is later passed to the credential lookup.
			delegatedLinkedDomainNames = new ArrayList<String>();
			delegatedLinkedDomainNames.add(domainName);
			statusController.setIsCompleted(false);
			// cvcDO is null here, which is acceptable only because isFromADExplorer routes run to
			// the branch that never reads cvcDO.
			Action googleAppThread = new GAppsAction(loginId, null, statusController, this, this);
			googleAppThread.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class GAppsAction extends AdvReportsListener.Action {

		public GAppsAction(Long loginId, DataObject cvcDO, StatusUpdater statusController, NativeListener listener, AbstractMultiDCTask task) {
			super(loginId, cvcDO, statusController, listener, task, false);
		}

		/**
		 * Populate the user details into the result table and update the query
		 * table indicating the result .
		 */

		public void run() {
			try {
				String message = null;
				String resultTableName = null;
				String reportName = "";
				boolean fetchFailed = false;
				if(isFromADExplorer){
					// attributeProps must be filled before registerForUpdate, because
					// getTableColumnHash reads attributeProps.get(objectIds.get(0)).
					try {
						ArrayList objectList = new ArrayList();
						objectList.add(objectClassName);
						initializeQueues(objectList);
						attributeProps = new Hashtable();
						ArrayList attributeIds = ReportAttributeHandler.getInstance().getTotalAttributesList(reportId, objectClassName);
						DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
						Iterator it = attributeDO.getRows("ADSMAttributeDetails");
						ArrayList list = new ArrayList();
						while (it.hasNext()) {
							list.add(MultiDCUtil.getProps((Row) it.next()));
						}
						attributeProps.put(objectIds.get(0), list);
						queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumnHash());
						statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GAPPS_USERS.getValue());
						Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(StrUtil.getStringArray(delegatedLinkedDomainNames), loginId);
						ArrayList attributeList = getAttributeList();
						// WAAD_DOMAIN_ID from the credential properties fills each row's
						// waadDomainId. In this branch a returned message is not raised as an
						// error, and only exceptions reach setTaskError.
						message = getGAppsData(gAppsConfigProp, attributeList, gAppsConfigProp != null ? (Long) gAppsConfigProp.get("WAAD_DOMAIN_ID") : null);
					}catch (Exception e) {
						statusController.setTaskError(e);
						e.printStackTrace();
					}
				}else{
					DataObject reportDO = ReportHandler.getReportDetails(reportId);
					Row reportRow = reportDO.getFirstRow("ADSMReports");
					resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
					reportName = (String) reportRow.get("REPORT_NAME");
					ArrayList objectsList = InputsUtil.getObjectsList(cvcDO);
					initializeQueues(objectsList);
					queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumnHash());
					statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GAPPS_USERS.getValue());
					ArrayList attributeList = getAttributeList();
					Iterator it = cvcDO.getRows("CVCGAPPSAccountSelectData");
					// Only the first selected account row is read, and its GAPPS_ACCOUNT_ID is
					// used as the WAAD_DOMAIN_ID key for the configuration lookup.
					Row r = (Row) it.next();
					long accId = (long) r.get("GAPPS_ACCOUNT_ID");
					DataObject waadDO = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), accId, 0));
					Row r2 = waadDO.getRow("ADSMWAADDomainConfiguration");
					waadTenantId = (String) r2.get("WAAD_TENANT_ID");
					Long waadDomainId = (Long) r2.get("WAAD_DOMAIN_ID");
					ArrayList<String> gappsLinkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(waadTenantId, FcLayoutConstants.GOOGLE_APPS_APPID);
					ArrayList<String> hdtDelegatedDomains = HDTDomainHandler.getDomainNamesList(loginId);
					delegatedLinkedDomainNames = new ArrayList<String>();
					// Keeps the linked domains that are also in the login's helpdesk domain list,
					// in linked-domain order; for example, linked [a.com, b.com] and delegated
					// [b.com] give [b.com].
					for(int i=0;i<gappsLinkedDomainNames.size();i++){
						String linkedDomainName = gappsLinkedDomainNames.get(i);
						if(hdtDelegatedDomains.contains(linkedDomainName)){
							delegatedLinkedDomainNames.add(linkedDomainName);
						}
					}
					try {
						statusController.setTaskObject(waadTenantId);
						Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(StrUtil.getStringArray(delegatedLinkedDomainNames), loginId); // will return null if invalid creds
						message = getGAppsData(gAppsConfigProp, attributeList, waadDomainId);
						// Any non-empty message, either the credentials error or no matching data,
						// becomes a LocalizedException. Because it is caught without setting
						// fetchFailed, rows that were already added are still persisted below.
						if(message != null && message.length() > 0){
							NativeError errHdlr = new NativeError();
							errHdlr.setErrorList(waadTenantId, "SEVERE","",rb.getString(message),null);
							ArrayList errorListVsObject = new ArrayList();
							errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
							throw new LocalizedException(errorListVsObject);
						}
					}catch(LocalizedException e){
						statusController.setTaskError(e);
						e.printStackTrace();
					}catch (Exception e) {
						// Only unexpected exceptions set fetchFailed, which skips updateResult and
						// the report generation update.
						fetchFailed = true;
						statusController.setTaskError(e);
						e.printStackTrace();
					}
				}
				// Runs in both modes and after caught errors, so rows queued before a failure are
				// still flushed.
				dumpQueueData();
				if(!isFromADExplorer && !fetchFailed){
					updateResult();
					String defaultDescription = getGappsDefaultDescription(waadTenantId, rb.getString(reportName));
					ReportHandler.updateReportGenerationDetails(generationId, 1, defaultDescription,  resultTableName, loginId);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Placing completedAction in finally means it runs even when setup or persistence
				// throws.
				completedAction();
			}
		}
		private String getGappsDefaultDescription(String waadTenantId,String reportName) {
			// The localized template receives the tenant id as argument 0 and the localized report
			// name as argument 1.
			return MessageFormat.format(rb.getString("admp.reports.gapps.text.default_description"),waadTenantId,reportName);
		}

		public String getGAppsData(Properties gAppsConfigProp, ArrayList attributeList, Long waadDomainId) throws Exception{
			String message = null;
			if (gAppsConfigProp != null) {
				Directory directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);
				List<User> users = new ArrayList<User>();
				// In the Directory API, "my_customer" refers to the account of the authenticated
				// administrator.
				Directory.Users.List userList = directory.users().list().setCustomer("my_customer").setMaxResults(MAX_API_RESULT).setQuery(searchQuery);
				boolean isUserAvailable = false;
				// report 68 lists deleted users
				if(reportId.equals(68)) {
					// Report 68 is the only one that requests deleted users and also collects rows
					// for removeFromMappingtable.
					userList.setShowDeleted("true");
				}

				ArrayList<Properties> deletedUsers = new ArrayList<Properties>();
				do{
					Users curPage = userList.execute();
					// users is rebuilt on every page, so only the current page is processed; a
					// page whose user list is null counts as empty.
					users = new ArrayList<User>();
					List currentPageUsers = curPage.getUsers();
					if (currentPageUsers != null && !currentPageUsers.isEmpty()) {
						users.addAll(currentPageUsers);
					}

					Properties prop = null;
					ArrayList list = null;
					for (User user : users) {
						isUserAvailable = true;
						prop = new Properties();
						// Organizations are read once per user. Title and Department use only the
						// first organization entry and fall back to "-" when it or the key is
						// missing.
						Object orgAttributeMap = user.getOrganizations();
						// Names are matched without regard to case. A name with no branch keeps a
						// null value, and every value is wrapped in a one-element list, the
						// multi-valued shape the queue rows use.
						for (int index = 0; index < attributeList.size(); index++) {
							final String attribLdapName = (String) attributeList.get(index);
							Object attribValue = null;
							list = new ArrayList();
							if (attribLdapName.equalsIgnoreCase("givenName")) {
								attribValue = user.getName().getGivenName();
							}else if (attribLdapName.equalsIgnoreCase("Full Name")) {
								attribValue = user.getName().getFullName();
							} else if (attribLdapName.equalsIgnoreCase("sn")) {
								attribValue = user.getName().getFamilyName();
							} else if (attribLdapName.equalsIgnoreCase("mail")) {
								attribValue = user.getPrimaryEmail();
							} else if (attribLdapName.equalsIgnoreCase("gappsOrgUnitPath")) {
								attribValue = user.getOrgUnitPath();
							} else if (attribLdapName.equalsIgnoreCase("CreationTime")) {
								attribValue = user.getCreationTime();
							} else if (attribLdapName.equalsIgnoreCase("isSuspended")) {
								attribValue = user.getSuspended();
							} else if (attribLdapName.equalsIgnoreCase("Title")) {
								ArrayList orgAttributeArrayList = (ArrayList) orgAttributeMap;
								attribValue = "-";
								if (orgAttributeArrayList != null && !orgAttributeArrayList.isEmpty()) {
									ArrayMap orgAttributeArrayMap=(ArrayMap) orgAttributeArrayList.get(0);
									Object title = orgAttributeArrayMap.get("title");
									if (title != null) {
										attribValue = title.toString();
									}
								}
							}else if(attribLdapName.equalsIgnoreCase("Department")) {
								ArrayList orgAttributeArrayList = (ArrayList) orgAttributeMap;
								attribValue = "-";
								if (orgAttributeArrayList != null && !orgAttributeArrayList.isEmpty() ) {
									ArrayMap orgAttributeArrayMap=(ArrayMap) orgAttributeArrayList.get(0);
									Object department = orgAttributeArrayMap.get("department");
									if (department != null) {
										attribValue = department.toString();
									}
								}
							} else if(attribLdapName.equalsIgnoreCase("changePasswordAtNextLogin")) {
								attribValue = user.getChangePasswordAtNextLogin();
							}else if(attribLdapName.equalsIgnoreCase("ObjectId")) {
								attribValue = user.getId();
							}else if(attribLdapName.equalsIgnoreCase("LastLogonTime")) {
								attribValue = user.getLastLoginTime();
							}else if(attribLdapName.equalsIgnoreCase("DeletionTime")) {
								attribValue = user.getDeletionTime();
							}else if(attribLdapName.equalsIgnoreCase("isDeleted")) {
								// Deletion state is derived from the deletion time: "1" when a
								// time is present and "0" otherwise.
								if(user.getDeletionTime() != null){
									attribValue = "1";
								}else{
									attribValue = "0";
								}
							}else if(attribLdapName.equalsIgnoreCase("employeeID")) {
								attribValue =  "-";
								ArrayList<ArrayMap> userExternalIds = (ArrayList) user.getExternalIds();
								if(userExternalIds != null) {
									// Takes the value of the first external id whose type is
									// "organization", ignoring case; "-" remains if none matches.
									for(ArrayMap userExternalId: userExternalIds) {
										if(userExternalId.get("type").toString().equalsIgnoreCase("organization")){
											attribValue = userExternalId.get("value");
											break;
										}
									}
								}
							}
							
							list.add(attribValue);
							prop.put(attribLdapName, list);
						}
						// Every row also gets a fixed object class, an empty criteria list, a
						// passing CVC filter marker and the domain id, each in the same list form
						// except the filter marker.
						list = new ArrayList();
						list.add("gappsuser");
						prop.put("objectClass", list);
						prop.put("CRITERIAS", new ArrayList());
						prop.put("MEETS_CVC_FILTER", "TRUE");
						list = new ArrayList();
						list.add(waadDomainId);
						prop.put("waadDomainId", list);
						listener.addRow(prop);
						if(reportId.equals(68)) {
							// deletedUsers is declared outside the page loop, so it grows across
							// pages. Each page's removeFromMappingtable call covers all users
							// collected so far; with three pages, users from the first page are
							// included in three delete calls.
							deletedUsers.add(prop);
						}
					}
					userList.setPageToken(curPage.getNextPageToken());

					if(reportId.equals(68)) {
						removeFromMappingtable(deletedUsers);
					}

				} while (userList.getPageToken() != null && userList.getPageToken().length() > 0 && continueAction);

				// isUserAvailable is set by any user on any page, so the no-data message appears
				// only when every page was empty.
				if(!isUserAvailable){
					message = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
				}
			}else{
				message = rb.getString("admp.mgmt.gapps.error_when_fetching_credentials");
			}
			return message;
		}


		public Hashtable getTableColumnHash() {
			Hashtable hash = new Hashtable();
			// Groups attribute column names by table name; for example, attributes (T, c1) and (T,
			// c2) give {T: [c1, c2]}.
			ArrayList attributeList = (ArrayList) attributeProps.get(objectIds.get(0));
			for (int j = 0; j < attributeList.size(); j++) {
				Properties p = (Properties) attributeList.get(j);
				String tableName = p.getProperty("TABLE_NAME");
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				ArrayList columns = (ArrayList) hash.get(tableName);
				if (columns == null) {
					columns = new ArrayList();
					hash.put(tableName, columns);
				}
				columns.add(columnName);
			}
			return hash;
		}
		
		/**
		 * Builds a single OR of GAPPS_OBJECT_ID equality criteria, one per property map, and runs
		 * one delete. An empty list deletes nothing, and exceptions are only printed.
		 */
		public void removeFromMappingtable(ArrayList<Properties> deletedUsersProps){
			try {
				Criteria crit = null;
				for(Properties prop : deletedUsersProps){
					if(crit == null){
						crit = new Criteria(Column.getColumn("IAMObjectIds", "GAPPS_OBJECT_ID"), ((ArrayList) prop.get("objectId")).get(0), 0);
					}else{
						crit = crit.or(new Criteria(Column.getColumn("IAMObjectIds", "GAPPS_OBJECT_ID"), ((ArrayList) prop.get("objectId")).get(0), 0));
					}
				}
				if(crit!=null) {
					CommonUtil.getPersistence().delete(crit);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Collects LDAP attribute names across all of the report's tables, skipping duplicates and
		 * keeping first-seen order; getGAppsData uses this order to fill each row.
		 */
		public ArrayList getAttributeList(){
			ArrayList attributeList = new ArrayList();
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, objectClassName);
			for (int i = 0; i < tableNames.size(); i++) {
				ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportId);
				for (int j = 0; j < l.size(); j++) {
					Properties p = (Properties) l.get(j);
					if (!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
						attributeList.add(p.get("ATTRIB_LDAP_NAME"));
					}
				}
			}
			return attributeList;
		}
	}

	/**
	 * Load all the attributes per user object configured for a report into
	 * attributeProps hashtable
	 */

	protected void loadAttributeDetails() {

		try {
			// Report-mode counterpart of the attribute setup in run, keyed by the first object id
			// from the CVC data. On an exception attributeProps can be left empty or partly
			// filled.
			attributeProps = new Hashtable();
			ArrayList objectIds = CVCDataUtil.getObjectIds(cvcDO);
			ArrayList attributeIds = ReportAttributeHandler.getInstance().getTotalAttributesList(reportId, objectClassName);
			DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails",
					new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
			Iterator it = attributeDO.getRows("ADSMAttributeDetails");
			ArrayList list = new ArrayList();
			while (it.hasNext()) {
				list.add(MultiDCUtil.getProps((Row) it.next()));
			}
			attributeProps.put(objectIds.get(0), list);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void updateResult() {
		// The processor must be registered before updateData, and post must precede deRegister;
		// each result guid is written with only its CRITERIA_FLAG as an extra input.
		Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("GAppsUserReportResult");
		Enumeration e = resultData.keys();
		while (e.hasMoreElements()) {
			String guid = (String) e.nextElement();
			Hashtable resultProps = (Hashtable) resultData.get(guid);
			Hashtable addlResultIps = new Hashtable();
			addlResultIps.put("CRITERIA_FLAG", resultProps.get("CRITERIA_FLAG"));
			ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString("GAppsUserReportResult", generationId, guid, addlResultIps));
		}
		ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, true);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
	}
}
