/*
 * Serves a dashboard's quick-backup requests and sets up a domain's first backup. GET or POST on
 * /getQuickBackupData returns per-domain backup settings as JSON. Other POSTs check the
 * subscription and the domain status, may apply a credential update and a schedule, then start a
 * backup through BackupInitiator and return its operation id. enableDomainAdmp and
 * doAdmpQuickBackup run the first-time chain for a domain with no backup configured: seed GPO
 * tables from XML, add Elasticsearch jars to the system class loader, start Elasticsearch on a
 * background thread, create domain tables, save the default schedule and start a backup.
 * enableDomainAdmp raises the public static initialConfigPending flag while that chain runs.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.gpo.policies.PolicySettingUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.es.ESTemplateIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.security.CertificateGenerator;
import com.calvodex.rmp.esarchive.BackupArchive;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.settings.AddDomainServ;
import com.calvodex.rmp.settings.BackupSettings;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.settings.dataobjects.BackupSettingsObject;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickBackupNow extends HttpServlet{
	/**
	 * Set to false on entry to and exit from enableDomainAdmp, and true inside it only when no
	 * backup is configured and the product is not integrated to ADMP, so it stays true while that
	 * setup runs.
	 */
	public static boolean initialConfigPending = false;
	/**
	 * Held inside enableDomainAdmp, which is also static synchronized, so the first-time setup of
	 * one domain cannot overlap another call.
	 */
	private static final Object BACKUP_POINT_LOCK  = new Object();
	/**
	 * Same flow as doPost, but the req parameter is URL-decoded as UTF-8 before it is parsed, and
	 * any exception is caught and printed. In that case the response may have no body.
	 */
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) {
		try {

			// The dashboard-data path is handled here. Any other path is treated as a backup
			// request whose JSON carries the domain id under "d".
			if(request.getPathInfo().equals("/getQuickBackupData")) {
				getQuickBackupData(request, response);
			}
			else {
				JSONObject reqData = new JSONObject(java.net.URLDecoder.decode(request.getParameter("req"),"utf-8"));
				JSONObject respData = new JSONObject();
				Long domainId = reqData.getLong("d");	
				// Status -1 means the subscription lacks InstantBackup. Status 0 means the domain
				// status is 0. Both stop before any settings change or backup.
				if(!SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup) ) {
					respData.put("status", -1);
					response.getWriter().print(respData);
					return;
				}
				if(DomainSettings.getDomainStatus(domainId) == 0) {
					respData.put("status", 0);
					response.getWriter().print(respData);
					return;
				}
				if(reqData.has("credentialUpdate")) {
					JSONObject data = reqData.getJSONObject("credentialUpdate");
					// The password and admin name go through GeneralUtil.replaceChar, then URL
					// decoding, before the domain details are built from them.
					data.put("pwd", URLDecoder.decode(GeneralUtil.replaceChar(data,"pwd"),"utf-8"));
					data.put("admin", URLDecoder.decode(GeneralUtil.replaceChar(data,"admin"),"utf-8"));
					try{
						Properties prop = AddDomainServ.getDomainDetailsInfo(data);
						List dcList = ADSDomainHandler.getDomainConfigurationList((String)prop.get("DOMAIN_NAME"));
						String errormsg = AddDomainServ.editDomain(prop, dcList);
						// The OU list is refreshed right after editDomain, whatever its outcome. A
						// failure here is printed and does not change the response.
						try {
							Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
							Properties DNSDetails = RMPDomainHandler.getDNSDetails(domainId);
							RMPDomainHandler.getInitialOUList(domainId,domainDetails,DNSDetails);		
						}catch(Exception ex) {
							ex.printStackTrace();
						}

						errormsg = AddDomainServ.getErrorMessage(domainId.toString(), errormsg);
						int errorCode = DomainSettingsAction.getErrorCode(errormsg, "credentialUpdate");
						// Any message other than "success" answers status 1 with the code from
						// DomainSettingsAction and starts no backup. An exception in this block is
						// only printed, and the flow goes on to schedule and backup.
						if(!errormsg.equals("success")) {
							respData.put("status",1);
							respData.put("errorId", errorCode);
							response.getWriter().print(respData);
							return;
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				if(reqData.has("schedule")) {
					try {
						// For a domain that already has backup settings, the stored times and
						// weekly mask replace those in the request, so the saved schedule keeps
						// its existing run times.
						if(BackupSettings.isBackupConfigured(domainId)) {
							BackupSettingsObject object = BackupSettings.getBackupSettings(domainId);
							reqData.put("times", object.times);
							reqData.put("weeklyMask", object.weeklyMask);
						}

						// Domain tables are created before the schedule is saved when this is the
						// domain's first backup. The isAdmp branch below repeats this before
						// saving the default schedule instead.
						if(DomainTablesUtil.isInitBackup(domainId)) {
							LogWriter.backup.info("init backup for domain id"+domainId+", creating tables");
							DomainTablesUtil.createDomainTables(domainId);
						}
						ConfigureBackupSettings.saveSchedule(reqData, null,true);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				if(reqData.has("isAdmp")) {
					try {
						if(DomainTablesUtil.isInitBackup(domainId)) {
							LogWriter.backup.info("init backup for domain id"+domainId+", creating tables");
							DomainTablesUtil.createDomainTables(domainId);
						}
						ConfigureBackupSettings.saveDefaultSchedule(domainId);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				long opeId = -1;
				HttpSession session = request.getSession();
				String login = null;
				// Integrated installs take the login from the "username" session attribute and
				// fall back to the request principal. Standalone installs use "LOGIN_NAME".
				if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) {
					login = (String)session.getAttribute("username");
					if(login == null) {
						login = request.getUserPrincipal().getName();
					}
				}
				else {         
					login = (String)session.getAttribute("LOGIN_NAME");
				}

				OperationInfo opInfo = BackupInitiator.doBackup(domainId, login, false);
				// operationId stays -1 when doBackup returns null. tempId is echoed so the caller
				// can match this answer to its request.
				if(opInfo != null)
					opeId = opInfo.operationId;
				respData.put("domainId", domainId.toString());
				respData.put("tempId", reqData.get("tempId"));
				respData.put("operationId", opeId);
				response.getWriter().print(respData);

			}
		} 
		catch (Exception e2) {
			e2.printStackTrace();
		}
	}


	/**
	 * Fills missing DNS zone values for the named domain and its forest. If no
	 * ADSDomainConfiguration row matches DOMAIN_NAME, nothing is changed.
	 */
	public static void updateForestDnsZone(Properties domainDetails) {
		try {
			boolean updateForestDnsZones =false;
			boolean udpateDomainDnsZones=false;
			String domainName =(String) domainDetails.get("DOMAIN_NAME");
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"),domainName,0);
			query.setCriteria(criteria);
			DataObject obj =CommonUtil.getPersistence().get(query);
			if(!obj.isEmpty()) {
				Row domain = obj.getFirstRow("ADSDomainConfiguration");
				Long forestId =(Long) domain.get("FOREST_ID");
				SelectQueryImpl query2 = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
				query2.addSelectColumn(Column.getColumn(null, "*"));
				Criteria criteria2 = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"),forestId,0);
				// The forest is flagged only when its row for this FOREST_ID also has an empty
				// FOREST_DNS_ZONES. That row is the one obj2 later updates.
				criteria2=criteria2.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_DNS_ZONES"),"",0));
				query2.setCriteria(criteria2);
				DataObject obj2 =CommonUtil.getPersistence().get(query2);
				if(!obj2.isEmpty())
					updateForestDnsZones=true;
				if(domain.get("DOMAIN_DNS_ZONES") == null || domain.get("DOMAIN_DNS_ZONES").equals(""))
					udpateDomainDnsZones=true;
				// Domain details are fetched from the directory only when at least one zone value
				// is missing. Reassigning domainDetails changes only the local reference, not the
				// caller's Properties.
				if(updateForestDnsZones || udpateDomainDnsZones) {

					DomainNativeImpl domainImpl =  new DomainNativeImpl();
					domainDetails = domainImpl.getDomainDetails(domainDetails);

					// Each flagged row is written back on its own. An unflagged one keeps its
					// stored value even though fresh details were fetched.
					if(updateForestDnsZones) {
						Row forest = obj2.getFirstRow("ADSForestConfiguration");
						forest.set("FOREST_DNS_ZONES", (String)domainDetails.get("FOREST_DNS_ZONES"));
						obj2.updateRow(forest);
						CommonUtil.getPersistence().update(obj2);

					}
					if(udpateDomainDnsZones) {
						domain.set("DOMAIN_DNS_ZONES", (String)domainDetails.get("DOMAIN_DNS_ZONES"));
						obj.updateRow(domain);
						CommonUtil.getPersistence().update(obj);
					}


				}
			}

		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when populateGpoFiles found the GPO table empty, which marks a first-time
	 * setup. Returns false when backup was already configured. If an exception is printed partway
	 * through, the value set up to that point is returned.
	 */
	public static synchronized boolean enableDomainAdmp(String domainName, String login) {
		boolean firstTime = false;
		initialConfigPending = false;
		try {
			 synchronized(BACKUP_POINT_LOCK) {
				 LogWriter.general.info("API called: QuickBackupNow.enableDomainAdmp() domainName : "+domainName);
				 Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
				 Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));
				 if(!BackupSettings.isBackupConfigured(domainId)) {
					 // Only a first-time run adds certificates, jars and the Elasticsearch start.
					 // Template indexing still runs on every unconfigured domain when not
					 // integrated to ADMP.
					 firstTime = populateGpoFiles();
					 LogWriter.general.info("API called: QuickBackupNow.enableDomainAdmp() firstTime status : "+firstTime);
					 if(!GeneralUtil.isRMPIntegratedToADMP()){
						 initialConfigPending = true;
						 if(firstTime) {
							 if(GeneralUtil.isRMPIntegratedToADAP()){
								 // Under ADAP integration, certificates are generated before
								 // Elasticsearch is started from the same branch.
								 CertificateGenerator.generateAllCertificates(new NodeConfiguration("RMP-NODE1", null, 0L), true);
							 }
							 // Jars are added before the start thread is spawned.
							 // startElasticSearch returns at once, so the steps after it run while
							 // Elasticsearch may still be starting.
							 addClassFiles();
							 startElasticSearch(domainId);
						 }
						 ESTemplateIndexer.checkForUnindexedTemplates();
					 }
					 if(firstTime) {
						 LogWriter.general.info("API called: QuickBackupNow.enableDomainAdmp() Registering Archive snapshot repository..");
						 BackupArchive.checkAndRegisterSnapshotRepository("RMPArchiveRepository",RmpPaths.ES_ARCHIVE_DIR);
					 }
					 // Zones are filled and the OU load is started before the tables and default
					 // schedule are created, and the first backup runs last. loadInitialOus works
					 // on its own thread, so the backup does not wait for it.
					 updateForestDnsZone(domainDetails);
					 loadInitialOus(domainId);
					 LogWriter.backup.info("init backup for domain id"+domainId+", creating tables");
					 DomainTablesUtil.createDomainTables(domainId);
					 ConfigureBackupSettings.saveDefaultSchedule(domainId);
					 BackupInitiator.doBackup(domainId, login, false);
				 }
			 }
			LogWriter.backup.info("domain id is "+domainName);
		}
		catch(Exception e2) {
			e2.printStackTrace();
		}
		initialConfigPending = false;
		return firstTime;
	}

	/**
	 * Starts a thread that loads the domain's initial OU list and returns at once. The try only
	 * covers creating and starting the thread, so errors inside run are not caught here.
	 */
	public static void loadInitialOus(Long domainId) {
		try { 
			Thread thread = new Thread() {
				public void run() {

	                       Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
	                       Properties DNSDetails = RMPDomainHandler.getDNSDetails(domainId);
	                       RMPDomainHandler.getInitialOUList(domainId,domainDetails,DNSDetails);
												
				}
		};
			thread.start();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The same first-time chain without the lock or the flag. Jars are added and Elasticsearch is
	 * started whenever backup is unconfigured, whatever populateGpoFiles returns. Tables are
	 * created only when isInitBackup reports a first backup.
	 */
	public static void doAdmpQuickBackup(String domainName, String login) {
		try {
			 Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
			 Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));
			 if(!BackupSettings.isBackupConfigured(domainId)) {
				 populateGpoFiles();
				 addClassFiles();
				 startElasticSearch(domainId);
				 if(DomainTablesUtil.isInitBackup(domainId)) {
						LogWriter.backup.info("init backup for domain id"+domainId+", creating tables");
						DomainTablesUtil.createDomainTables(domainId);
					}
				 ConfigureBackupSettings.saveDefaultSchedule(domainId);
				 BackupInitiator.doBackup(domainId, login, false);
			 }
			LogWriter.backup.info("domain id is "+domainId);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * Adds the jars under the Elasticsearch lib directory, one REST client jar from the product
	 * lib directory, then the jars in each modules subfolder.
	 */
	public static void addClassFiles() {
		try{
			File[] esJarFiles = PolicySettingUtil.finder(RmpPaths.ES_PATH+File.separator + "lib" + File.separator, "jar");
			loadClasses(esJarFiles);
			File esJarFromLib = new File(RmpPaths.RMP_ROOT_DIR + File.separator + "lib" + File.separator + "elasticsearch-rest-high-level-client-6.5.4.jar");
			loadClasses(new File[] {esJarFromLib});
			File esModuleFolders = new File(RmpPaths.ES_PATH + File.separator + "modules" + File.separator);
			// list() gives null if the modules folder cannot be listed. The loop then throws, and
			// the exception is printed after the lib jars were already added.
			String[] folderList = esModuleFolders.list();
			for(int i = 0; i < folderList.length; i++) {
				File[] esJarFiles2 = PolicySettingUtil.finder(RmpPaths.ES_PATH+File.separator + "modules" + File.separator + folderList[i], "jar");
				loadClasses(esJarFiles2);
			}

		}catch(Exception exception) {

			exception.printStackTrace();
		}		
	}

	// Adds the jars to the system class loader through its protected addURL method
	public static void loadClasses(File[] esJarFiles){
		// One try surrounds the whole loop, so a failure on one jar skips all jars after it.
		try{
			for(int i = 0; i < esJarFiles.length; i++) {
				File esJarFile = esJarFiles[i];
				java.net.URL url = esJarFile.toURL();
				// The cast holds only when the system class loader is a URLClassLoader. Otherwise
				// the exception is printed and nothing is added.
				URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
				Class urlClass = URLClassLoader.class;
				Method method= urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
				method.setAccessible(true);
				method.invoke(urlClassLoader, new Object[]{url});
			}

		}catch(Exception exception) {
			exception.printStackTrace();
		}
	}


	/**
	 * Starts Elasticsearch and records its start time on a new thread, then returns at once.
	 * domainId is not used. Failures are printed inside that thread.
	 */
	public static void startElasticSearch(Long domainId) {
		try {
			new Thread(){
				public void run(){
					try{		

						ESUtil.startElasticsearch();
						ESUtil.setEsStartedTime();

					}catch(Exception exception) {
						exception.printStackTrace();
					}

				}}.start();

		}catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	/**
	 * Imports GPO and related seed data when the RMPGPOSettingDetails table is empty. Returns
	 * whether it was empty at that check, so it still returns true if a later import fails.
	 */
	public static boolean populateGpoFiles() {
		boolean gpoNotPopulated = false;
		try{
			LogWriter.general.info("API called: QuickBackupNow.populateGpoFiles() firstCheck called");
			gpoNotPopulated = RMPCommonUtil.isTableEmpty("RMPGPOSettingDetails", null,new String[] {"UNIQUE_ID"});
			if(gpoNotPopulated){
				String[] files = null;
				// ADAP integration imports four files, skipping the two attribute files. Otherwise
				// six are imported, in this order.
				if(GeneralUtil.isRMPIntegratedToADAP()){
					files = new String[]{"MailerSettings.xml","GPOSettingDetails.xml","RMPGPOSettingsData.xml","RMPGPOSettingDetails.xml"};
				}
				else{
					files = new String[]{"AdAttributesDetails.xml","RMPAttributeDetails.xml","MailerSettings.xml","GPOSettingDetails.xml","RMPGPOSettingsData.xml","RMPGPOSettingDetails.xml"};
				}
				for(int i = 0; i < files.length; i++) {
					
					// The path is joined with backslashes. Each XML file is converted to a
					// DataObject and written with update.
					String rmpDBFiles = RmpPaths.RMP_ROOT_DIR + "\\conf\\rmpdb\\" + files[i];
					File file = new File(rmpDBFiles);
					java.net.URL url = file.toURL();
					DataObject dataObject = Xml2DoConverter.transform(url, false);
					CommonUtil.getPersistence().update(dataObject);
				}
				LogWriter.general.info("API called: QuickBackupNow.populateGpoFiles() firstCheck Completed");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return gpoNotPopulated;
	}
	/**
	 * Writes a two-element JSON array: an empty object, then one array per visible domain. Nothing
	 * is printed until all rows are built, so an exception midway leaves the body empty.
	 */
	public void getQuickBackupData(HttpServletRequest req,HttpServletResponse resp) throws ServletException,IOException {
		try{
			resp.setContentType("application/json;charset=utf-8");
			SelectQuery selectqry = new SelectQueryImpl(Table.getTable("RMPBackupSettings"));                                   
			selectqry.addSelectColumn(Column.getColumn(null, "*")); 
			Join join = new Join("RMPBackupSettings","RMPDomainConfiguration",new Criteria(Column.getColumn("RMPDomainConfiguration","DOMAIN_ID"),Column.getColumn("RMPBackupSettings","DOMAIN_ID"),0),1);                                                                                         selectqry.addJoin(join);
			JSONObject dashboard = new JSONObject(req.getParameter("dashboard"));
			if(dashboard.has("domainId")){
				// With a domainId in the dashboard parameter, only that domain's settings row is
				// read. Without it, every RMPBackupSettings row is read through the cached
				// persistence.
				selectqry.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"),dashboard.getLong("domainId"),0));

			}
			DataObject dataobj = CommonUtil.getCachedPersistence().get(selectqry);
			Iterator backupinfoitable = dataobj.getRows("RMPBackupSettings");         
			JSONArray domainarray = new JSONArray();                  
			while(backupinfoitable.hasNext()){ 
				JSONArray dataarray =new JSONArray();
				Row backupinfo = (Row)backupinfoitable.next();
				Row domaininfo = dataobj.getRow("RMPDomainConfiguration", new Criteria(Column.getColumn("RMPDomainConfiguration","DOMAIN_ID"),backupinfo.get("DOMAIN_ID"),0));
				// A settings row with no matching RMPDomainConfiguration row is skipped.
				if(domaininfo == null) {
					continue;
				}

				int domainId = Integer.parseInt(backupinfo.get("DOMAIN_ID").toString());
				String domainName = domaininfo.get("DOMAIN_NAME").toString();
				Long roleId = RMPTechnicianHandler.getRoleIdByDomainName(domainName, req);
				boolean roleStatus = true;
				// A role id of 0 leaves the domain out of the result. roleStatus is always true
				// for the domains that are included.
				if(roleId.compareTo(0L) != 0) {
						// Each column is read through toString, so a null value throws, and the
						// whole response is left empty.
						String noOfOUs = backupinfo.get("SELECTED_OU_COUNT").toString();	
						int objects = Integer.parseInt(backupinfo.get("OBJECT_TYPES").toString());
						String scheduleTime = backupinfo.get("TIMES").toString();
						String fullBackupTime = backupinfo.get("FULL_TIMES").toString();
						int schedule = Integer.parseInt(backupinfo.get("BACKUP_FREQUENCY").toString());
						int fullFrequncy = Integer.parseInt(backupinfo.get("FULL_BACKUP_FREQUENCY").toString());
						boolean isPaused = Boolean.parseBoolean(backupinfo.get("IS_PAUSED").toString());
						boolean isReplication = Boolean.parseBoolean(backupinfo.get("REPLICATE").toString());
						boolean isTrackDisabled = Boolean.parseBoolean(backupinfo.get("TRACK_DISABLED").toString());
						boolean isExludeChild = Boolean.parseBoolean(backupinfo.get("EXCLUDE_CHILD").toString());
						boolean isPAExecEnabled = Boolean.parseBoolean(backupinfo.get("ENABLE_PAEXEC").toString());
						String weeklyRun = backupinfo.get("WEEKLY_MASK").toString();
						String fullMask = backupinfo.get("FULL_MASK").toString();
						String policy = backupinfo.get("ATTRIBUTES").toString();
						int delObjectRetention = Integer.parseInt(backupinfo.get("DELETED_OBJECT_RETENTION").toString());
						String status = "";
						// Paused maps to "1" and active to "0". For example, IS_PAUSED "true"
						// gives status "1".
						if(isPaused){ 
							status = "1";
						}else{
							status="0";
						}
						// Each domain row holds 18 values at fixed positions. For example, index 5
						// is the status and index 17 is the deleted-object retention, so any
						// reordering changes what each index means.
						dataarray.put(domainId);
						dataarray.put(domainName);
						dataarray.put(noOfOUs);
						dataarray.put(objects);
						dataarray.put(schedule);
						dataarray.put(status);
						dataarray.put(policy);
						dataarray.put(scheduleTime);
						dataarray.put(weeklyRun);
						dataarray.put(isReplication);
						dataarray.put(isTrackDisabled);
						dataarray.put(roleStatus);
						dataarray.put(isExludeChild);
						dataarray.put(fullFrequncy);
						dataarray.put(fullBackupTime);
						dataarray.put(fullMask);
						dataarray.put(isPAExecEnabled);
						dataarray.put(delObjectRetention);

						domainarray.put(dataarray);
				}
			} 
			JSONArray result=new JSONArray();
			JSONObject temp=new JSONObject();
			result.put(temp);         
			result.put(domainarray);
			resp.getWriter().print(result.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}                              
	} 
	/**
	 * GET answers only /getQuickBackupData. Other paths return without a body.
	 */
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		if(request.getPathInfo().equals("/getQuickBackupData")){
			getQuickBackupData(request, response);
		}
	}
	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		try{
			if(!request.getPathInfo().equals("/getQuickBackupData")){
				// req is parsed as it arrives, with no extra URL decoding, unlike processRequest.
				JSONObject reqData = new JSONObject(request.getParameter("req"));
				JSONObject respData = new JSONObject();
				Long domainId = reqData.getLong("d");	
				if(!SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup) ) {
					respData.put("status", -1);
					response.getWriter().print(respData);
					return;
				}
				if(DomainSettings.getDomainStatus(domainId) == 0) {
					respData.put("status", 0);
					response.getWriter().print(respData);
					return;
				}
				if(reqData.has("credentialUpdate")) {
					JSONObject data = reqData.getJSONObject("credentialUpdate");
					data.put("pwd", URLDecoder.decode(GeneralUtil.replaceChar(data,"pwd"),"utf-8"));
					data.put("admin", URLDecoder.decode(GeneralUtil.replaceChar(data,"admin"),"utf-8"));
					try{
						Properties prop = AddDomainServ.getDomainDetailsInfo(data);
						List dcList = ADSDomainHandler.getDomainConfigurationList((String)prop.get("DOMAIN_NAME"));
						String errormsg = AddDomainServ.editDomain(prop, dcList);

						try {
							Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
							Properties DNSDetails = RMPDomainHandler.getDNSDetails(domainId);
							RMPDomainHandler.getInitialOUList(domainId,domainDetails,DNSDetails);		
						}catch(Exception ex) {
							ex.printStackTrace();
						}

						errormsg = AddDomainServ.getErrorMessage(domainId.toString(), errormsg);
						int errorCode = DomainSettingsAction.getErrorCode(errormsg, "credentialUpdate");
						if(!errormsg.equals("success")) {
							respData.put("status",1);
							respData.put("errorId", errorCode);
							response.getWriter().print(respData);
							return;
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				if(reqData.has("schedule")) {
					try {
						if(BackupSettings.isBackupConfigured(domainId)) {
							BackupSettingsObject object = BackupSettings.getBackupSettings(domainId);
							reqData.put("times", object.times);
							reqData.put("weeklyMask", object.weeklyMask);
						}
						if(DomainTablesUtil.isInitBackup(domainId)) {
							LogWriter.backup.info("init backup for domain id"+domainId+", creating tables");
							DomainTablesUtil.createDomainTables(domainId);
						}
						ConfigureBackupSettings.saveSchedule(reqData, null,true);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				if(reqData.has("isAdmp")) {
					try {
						if(DomainTablesUtil.isInitBackup(domainId)) {
							LogWriter.backup.info("init backup for domain id"+domainId+", creating tables");
							DomainTablesUtil.createDomainTables(domainId);
						}
						ConfigureBackupSettings.saveDefaultSchedule(domainId);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				long opeId = -1;
				HttpSession session = request.getSession();
				String login = null;
				if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) {
					login = (String)session.getAttribute("username");	
					if(login == null) {
						login = request.getUserPrincipal().getName();
					}
				}
				else{
					login = (String)session.getAttribute("LOGIN_NAME");
				}
				OperationInfo opInfo = BackupInitiator.doBackup(domainId, login, false);
				if(opInfo != null)
					opeId = opInfo.operationId;
				respData.put("domainId", domainId.toString());
				respData.put("tempId", reqData.get("tempId"));
				respData.put("operationId", opeId);
				response.getWriter().print(respData);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
