/*
 * Static helpers behind the Group Policy management screens. They load a domain's ADMX and ADML
 * policy definition files on a background thread, which reports progress through the shared
 * domainStatus map. They also read and maintain the GPO, GPO-link and WMI filter tables through
 * the persistence layer, and read and write GPO permissions (delegation, security filtering,
 * denied objects) with checks against the user's delegated OUs. Further helpers manage link state
 * and inheritance, and copy GPOs between domains by running Copy-GPO in a remote PowerShell
 * session. Scope and delegation edits expect the JSON built by getScopeAndDelegation, including
 * its encrypted permission maps, to come back so old and new state can be compared. Most methods
 * catch exceptions, print the stack trace and return an empty, null or partly filled result rather
 * than throwing.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import com.adventnet.ds.query.Range;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import java.util.Hashtable;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import java.nio.file.Files;
import java.util.Set;
import org.json.JSONArray;
import java.util.HashSet;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.Arrays;
import java.util.List;
import org.json.Property;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import java.lang.reflect.Method;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import java.util.Map;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.persistence.DataAccess;

public class GPOMgmtHandler {

	/**
	 * Class-wide logger for progress text such as the ADMX source path, the copy-GPO commands and
	 * their output, and link operations that may have failed; most failures here are printed with
	 * printStackTrace instead.
	 */
	protected static Logger logger = Logger.getLogger(GPOMgmtHandler.class.getName());


	/**
	 * Lock held only by updateWMIFilters while it deletes a domain's cached WMI filter rows; the
	 * directory read before the delete and the insert after it run outside this lock.
	 */
	private static Object syncObj = new Object();

	/**
	 * Process-wide status board for ADMX population, keyed by the domain name followed by a
	 * suffix: _msg holds progress text, _isPopulating a Boolean, _error and _errorMsg a failure.
	 * The background worker writes it and getSettingsPopulationStatus reads and clears it, so a
	 * domain's entries stay until the UI has polled once after the run ends. Being a Properties
	 * object, each single get, put or remove is synchronized on its own.
	 */
	static Properties domainStatus = new Properties();

	/**
	 * Returns the shared Properties object itself, not a copy, so a caller sees and can change the
	 * same entries the population worker writes and the status poll clears.
	 */
	public static Properties getDomainStatus(){
		return domainStatus;
	}

	/**
	 * Reports ADMX population progress for one domain from domainStatus, and removes a domain's
	 * entries once a finished or failed state has been handed out. The reply carries
	 * isPopulatating, msg and isError. On an unexpected exception the stack trace is printed and
	 * whatever was already put into the reply is returned.
	 */
	public static JSONObject getSettingsPopulationStatus(String domainName, AdventNetResourceBundle rb){
		JSONObject details = new JSONObject();
		try{
			// An error is handed out once: the message is read, all four keys of the domain are
			// removed, and the reply has isError true. A second poll then finds no keys and
			// reports the initializing text as if no run had started.
			if(domainStatus.get(domainName + "_error") != null){
				String errorMsg = (String) domainStatus.get(domainName + "_errorMsg");
				domainStatus.remove(domainName + "_isPopulating");
				domainStatus.remove(domainName + "_errorMsg");
				domainStatus.remove(domainName + "_error");
				domainStatus.remove(domainName + "_msg");

				details.put("isPopulatating", false);
				details.put("isError", true);
				details.put("msg", errorMsg);
				return details;
			}
			// Until the worker posts its first message, the bundle's initializing text is shown
			// instead of a null.
			String msg =  domainStatus.get(domainName + "_msg")!=null?(String) domainStatus.get(domainName + "_msg"):rb.getString("admp.common.text.initializing");

			// org.json removes a key whose value is null, so while _isPopulating has not been set
			// the reply has no isPopulatating field at all rather than a false value.
			details.put("isPopulatating", domainStatus.get(domainName + "_isPopulating"));
			details.put("msg", msg);

			// When the worker has finished and stored false, this poll returns the final message
			// with isPopulatating false and then removes both keys, so later polls fall back to
			// the initializing text with no flag. A true or absent flag leaves the keys in place
			// for the next poll.
			if(domainStatus.get(domainName + "_isPopulating")!=null && !(boolean) domainStatus.get(domainName + "_isPopulating")){
				domainStatus.remove(domainName + "_isPopulating");
				domainStatus.remove(domainName + "_msg");
			}
			details.put("isError", false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return details;
	}

	/**
	 * Overload that keeps an already cached table map for the domain; see the four-argument form
	 * for how the map is built.
	 */
	public static void setGpoSessionDetails(GPOMgmtBean gpoMgmtBean, Locale locale, String domainName) throws Exception{
		setGpoSessionDetails(gpoMgmtBean, locale, domainName, false);
	}

	/**
	 * Chooses the language-specific GPO setting tables and the ADMX resource bundle for a domain
	 * and caches both per domain on the session bean. The stored LANGUAGES list of the domain's
	 * GPOADMXFileDetails row is matched against the user's locale, and without a match the first
	 * stored language is used. reInit true rebuilds the cache even when one exists. Query and
	 * lookup failures are thrown to the caller.
	 */
	public static void setGpoSessionDetails(GPOMgmtBean gpoMgmtBean, Locale locale, String domainName, boolean reInit) throws Exception{

		HashMap tableDetails = gpoMgmtBean.getGpoTableDetails(domainName);

		// Unlocked fast path: an existing map is reused and no lock is taken, unless reInit asks
		// for a rebuild.
		if(tableDetails == null || reInit){

			// Locking the bean and checking again means two requests racing for the same session
			// and domain build the map once; with reInit both rebuild it, one after the other.
			synchronized(gpoMgmtBean){

				tableDetails = gpoMgmtBean.getGpoTableDetails(domainName);

				if(tableDetails == null || reInit){

					///////////////////////////////////////////////////
					// If the GPO details are populated, then take
					// the tables based on locale
					///////////////////////////////////////////////////
					SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOADMXFileDetails"));
					sq.addSelectColumn(Column.getColumn("GPOADMXFileDetails", "*"));
					sq.setCriteria(new Criteria(Column.getColumn("GPOADMXFileDetails", "DOMAIN_NAME"), domainName, 0));

					// The code expects a GPOADMXFileDetails row for the domain with LANGUAGES
					// filled in; the population worker writes that value on success, so this must
					// run after population has completed for the domain.
					DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(sq);

					Row r = dataObj.getFirstRow("GPOADMXFileDetails");
					String languages  = (String) r.get("LANGUAGES");
					// LANGUAGES is a space-separated list stored by the worker with hyphens turned
					// into underscores, for example "en_US de_DE"; langs[0] is the fallback used
					// for every table name below.
					String langs[]    = languages.split(" ");

					String gpoFolderNamesTable = "GPOSettingFolderDetails_"+langs[0];
					String gpoSettingNamesTable = "GPORegSetting_"+langs[0];
					String gpoSettingsStateConfigTable = "GPOSettingsStateConfig_"+langs[0];

					String language = locale.getLanguage();
					String country = locale.getCountry();

					// The locale key has the form language_country, such as de_DE, and is compared
					// case-insensitively with each stored entry. A locale with no country gives
					// "de_", which matches nothing, so the first stored language is kept.
					String strLocale = language +"_" + country;

					String curLang = langs[0];
					for(int l=0;l<langs.length;l++){
						String curLang2 = langs[l];
						if(strLocale.equalsIgnoreCase(curLang2)){
							gpoFolderNamesTable = "GPOSettingFolderDetails_"+curLang2;
							gpoSettingNamesTable = "GPORegSetting_"+curLang2;
							gpoSettingsStateConfigTable = "GPOSettingsStateConfig_"+curLang2;
							curLang = curLang2;
							break;
						}
					}

					// The bundle locale is cut from the chosen tag as characters 0 to 2 and 3 to
					// 5, so the tag must be at least five characters long in xx_YY form: "de_DE"
					// gives language de and country DE, while a shorter tag makes substring throw
					// out of this method.
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(new java.util.Locale(curLang.substring(0, 2), curLang.substring(3, 5)));

					//Checking and creating GPOSettingsStateConfig table here
					GPOMgmtUtil.chkAndCreateGpoTables(rb,"GPOSettingsStateConfig",gpoSettingsStateConfigTable);

					// Each base table name maps to its language-specific copy, for example
					// GPORegSetting to GPORegSetting_de_DE; the map and the matching bundle are
					// stored per domain on the bean and read back by later requests of the
					// session.
					tableDetails = new HashMap();
					tableDetails.put("GPOSettingFolderDetails", gpoFolderNamesTable);
					tableDetails.put("GPORegSetting", gpoSettingNamesTable);
					tableDetails.put("GPOSettingsStateConfig", gpoSettingsStateConfigTable);

					gpoMgmtBean.setGpoTableDetails(domainName, tableDetails);
					gpoMgmtBean.setAdmxRb(domainName, rb);
				}
			}
		}
	}

	/**
	 * Starts loading the domain's ADMX and ADML files into the database and returns without
	 * waiting. Progress, errors and the end of the run are published only through domainStatus,
	 * polled with getSettingsPopulationStatus, and through the domain's GPOADMXFileDetails row. A
	 * failure while inserting the initial row is thrown and then no thread is started.
	 */
	public static void populateGPOSettings(AdventNetResourceBundle rb, GPOMgmtBean gpoMgmtBean, String domainName) throws Exception{


		///////////////////////////////////////////////////////////////
		// Populate the status here so that the UI can get the status
		///////////////////////////////////////////////////////////////
		Row r = new Row("GPOADMXFileDetails");
		r.set("DOMAIN_NAME", domainName);
		r.set("STATUS", 0);

		DataObject statusDataObj = CommonUtil.getPersistence().constructDataObject();
		statusDataObj.addRow(r);
		CommonUtil.getPersistence().add(statusDataObj);

		// A new thread is created per call, but every worker takes the same class lock inside run,
		// so requests for two domains populate one after the other.
		GPODbDataPopulation populate = new GPODbDataPopulation(domainName, gpoMgmtBean, rb);
		Thread dataPopulation 	 = new Thread(populate, "GPODBDataPopulationThread");
		dataPopulation.start();


	}


	/**
	 * Background job for one domain: it finds where the ADMX files live, copies them into a local
	 * working folder, hands them to GPODbData.populate and records the outcome in domainStatus and
	 * GPOADMXFileDetails. It keeps no state beyond the three values captured by the constructor.
	 */
	private static class GPODbDataPopulation implements Runnable{

		/**
		 * Domain being populated; also the prefix of every domainStatus key this job writes.
		 */
		String domainName 	= null;
		GPOMgmtBean gpoMgmtBean = null;
		/**
		 * Bundle for the status and error texts posted to domainStatus, so they appear in the
		 * language of the user who started the run.
		 */
		AdventNetResourceBundle rb = null;

		GPODbDataPopulation(String domainName, GPOMgmtBean gpoMgmtBean, AdventNetResourceBundle rb){
			this.domainName 	= domainName;
			this.gpoMgmtBean 	= gpoMgmtBean;
			this.rb 			= rb;
		}

		@Override
		public void run() {

			// Only one population runs at a time in the process, because all of them work under
			// the same logs/tempGpo folder and write to the same static status map.
			synchronized(GPODbDataPopulation.class){

				try{

					// The local working folder is placed under the product.home system property,
					// or server.home when product.home is not set.
					String productHome =  System.getProperty("product.home");
					if(productHome==null){
						productHome =  System.getProperty("server.home");
					}

					String sourceLocation = productHome+File.separator+"logs"+File.separator+"tempGpo";

					// The working folder becomes logs/tempGpo/<domain>. An existing one is emptied
					// so files from an earlier run cannot mix with this one, and a missing one is
					// created; File.mkdir makes a single level, so when tempGpo itself is missing
					// it is created before the domain folder.
					File file = new File(sourceLocation);

					if(file.exists()) {
						sourceLocation = sourceLocation+File.separator+domainName;
						file = new File(sourceLocation);
						if(file.exists()) {
							FileUtils.cleanDirectory(file); //To remove existing Files
						}
						else {
							file.mkdir();
						}
					}
					else {
						file.mkdir();
						sourceLocation = sourceLocation+File.separator+domainName;
						file = new File(sourceLocation);
						file.mkdir();
					}

					// DC rows of the domain that match a null OPERATING_SYSTEM criterion trigger
					// DomainHandler.updateDCOsInfo, so operating system values are refreshed
					// before they are used below to decide which DCs may hold policy definitions.
					SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
					selSq.addSelectColumn(Column.getColumn("ADSMDCConfiguration","DOMAIN_CONTROLLER_ID"));
					Criteria cr=new Criteria(Column.getColumn("ADSMDCConfiguration","OPERATING_SYSTEM"),null,0);
					cr=cr.and(new Criteria(Column.getColumn("ADSMDCConfiguration","DOMAIN_NAME"),domainName,0));
					selSq.setCriteria(cr);
					DataObject dataOb=CommonUtil.getPersistence().get(selSq);
					if(!dataOb.isEmpty()){
						com.adventnet.sym.adsm.common.server.DomainHandler.updateDCOsInfo(domainName, null);
					}
					
					// Progress text shown by the UI while the central store is being probed.
					GPOMgmtHandler.domainStatus.put(domainName + "_msg", rb.getString("admp.mgmt.gpo_mgmt.checking_central_store"));


					SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
					sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_ID"));
					sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"));
					sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "OPERATING_SYSTEM"));
					Criteria c2 = new Criteria(Column.getColumn("ADSMDCConfiguration","DOMAIN_NAME"), domainName, 0);
					sq.setCriteria(c2);

					//Retrieving DC-Info, where ordering by OPERATING_SYSTEM 
					sq.addSortColumn(new SortColumn(Column.getColumn("ADSMDCConfiguration", "OPERATING_SYSTEM"), false));
					// Rows come back sorted on OPERATING_SYSTEM with the ascending flag false. The
					// first row supplies the DC used for the central store path, so the domain
					// needs at least one DC row; without one the run fails and takes the generic
					// error path below.
					DataObject domainControllersDataObj = CommonUtil.getPersistence().get(sq);

					String dcName = null, operatingSystem = null, location = null;
					Row r = domainControllersDataObj.getFirstRow("ADSMDCConfiguration");
					dcName 			= (String) r.get("DOMAIN_CONTROLLER_NAME");
					operatingSystem = (String) r.get("OPERATING_SYSTEM");

					// The central store path is a UNC path built from the DC and domain, for
					// example DC name DC1 and domain D give
					// \\DC1\SYSVOL\D\Policies\PolicyDefinitions.
					location = "\\\\"+dcName+"\\SYSVOL\\"+domainName+"\\Policies\\PolicyDefinitions";

					// minOs is compared with each DC's operating system as plain text, ignoring
					// case: "Windows Server 2012" sorts after it because '1' is greater than '0'
					// at the first differing character, while "Windows Server 2003" sorts before
					// it and is skipped.
					String minOs = "Windows Server 2008";
					boolean foundAdmx = false;

					//Checking with the AD Central Store
					if(!ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, location)){
						
						// The central store is tried first; only when that folder is missing are
						// the local PolicyDefinitions folders of individual DCs probed, in the
						// sort order above.
						GPOMgmtHandler.domainStatus.put(domainName + "_msg", rb.getString("admp.mgmt.gpo_mgmt.store_not_found_checking_dcs"));
						
						//Not found here. Checking through the DCs here
						Iterator iter = domainControllersDataObj.getRows("ADSMDCConfiguration");
						while(iter.hasNext()){
							Row curRow = (Row) iter.next();
							String curOS = (String) curRow.get("OPERATING_SYSTEM");

							//Only newer version has admx files 
							if(curOS.compareToIgnoreCase(minOs)>=0){
								dcName 			= (String) curRow.get("DOMAIN_CONTROLLER_NAME");
								operatingSystem = (String) curRow.get("OPERATING_SYSTEM");
								// A DC's own store is read through its C$ administrative share,
								// for example \\DC1\C$\Windows\PolicyDefinitions.
								location = "\\\\"+dcName+"\\C$\\Windows\\PolicyDefinitions";

								// The first qualifying DC whose folder exists wins, and its name,
								// operating system and path are kept for the database row. When
								// none exists, the variables hold the last DC tried but foundAdmx
								// stays false, so those values are never stored.
								if(ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, location)){
									GPOMgmtHandler.domainStatus.put(domainName + "_msg", MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.getting_files_from"),dcName));
									foundAdmx = true;
									break;
								}
							}
						}
					}
					else{
						//Found with the AD Central Store
						GPOMgmtHandler.domainStatus.put(domainName + "_msg", rb.getString("admp.mgmt.gpo_mgmt.found_store_getting_files"));
						foundAdmx = true;
					}

					// With no source found, the domain's partial GPO data is cleared and the error
					// is published. _isPopulating is set false here because the return below skips
					// the assignment at the end of run.
					if(!foundAdmx){

						GPOMgmtUtil.clearGPOInfo(domainName);

						String errorMsg = rb.getString("admp.mgmt.gpo_mgmt_no_admx_files_found");
						GPOMgmtHandler.domainStatus.put(domainName + "_errorMsg", errorMsg);
						GPOMgmtHandler.domainStatus.put(domainName + "_error", true);
						GPOMgmtHandler.domainStatus.put(domainName + "_isPopulating", false);
						return;
					}
					else{

						logger.log(Level.INFO, "Getting admx files from location "+ location);

						// Folder names probed under the source for language-specific ADML files;
						// names are tried exactly as listed, so both DE and de-DE are probed.
						String supportedLanguages[] = {"EN","en-US","DE","de-DE","ES","es-ES","FR","fr-FR","IT","it-IT","JA","ja-JP","NL","nl-nl","ZH","zh-cn","TR","tr-TR","zh-TW"};

						String remoteLocation = location;
						String productTempLocation = sourceLocation;

						String availableADMLFolders = "";

						// Each language folder present on the remote side is handed to
						// ADHandlerForMgmt.moveFolder with a local target of the same name under
						// the working folder; the collected names only feed the log message.
						for(int i=0; i<supportedLanguages.length; i++) {

							remoteLocation = location+"\\"+supportedLanguages[i];
							if(ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, remoteLocation)) {

								productTempLocation = sourceLocation + File.separator + supportedLanguages[i];
								file = new File(sourceLocation);
								file.mkdir();
								ADHandlerForMgmt.moveFolder(domainName, CommonUtil.ADMIN_LOGIN_ID, remoteLocation, productTempLocation);
								availableADMLFolders += supportedLanguages[i]+",";
							}
						}

						// After the language subfolders, the top-level ADMX files of the source
						// are brought into the working folder with ADHandlerForMgmt.moveFilesOnly,
						// so GPODbData.populate sees both kinds of file.
						logger.log(Level.INFO, "Supported and available languages :: "+availableADMLFolders);

						//Get All admx file to Temporary Folder
						ADHandlerForMgmt.moveFilesOnly(domainName, CommonUtil.ADMIN_LOGIN_ID, location, sourceLocation);

						// GPODbData.populate receives domainStatus so it can post its own progress
						// text, and returns Properties with status, msg and langs; a status of
						// error is handled just below, and any other value counts as success.
						Properties details = GPODbData.populate(domainName, productHome, domainStatus, rb);

						// A failure reported by the parser clears the domain's GPO data and
						// publishes the parser's message, or a generic one when it gave none; like
						// the no-source case it sets _isPopulating false itself before returning.
						if(details.getProperty("status") != null && details.getProperty("status").equalsIgnoreCase("error")){
							GPOMgmtUtil.clearGPOInfo(domainName);
							String errorMsg = details.getProperty("msg");

							if(errorMsg==null){
								errorMsg = rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
							}

							GPOMgmtHandler.domainStatus.put(domainName + "_errorMsg", errorMsg);
							GPOMgmtHandler.domainStatus.put(domainName + "_error", true);
							GPOMgmtHandler.domainStatus.put(domainName + "_isPopulating", false);

							System.out.println("Error details: "+errorMsg);
							return;
						}

						r = new Row("GPOADMXFileDetails");
						r.set("DOMAIN_NAME", domainName);
						r.set("STATUS", 1);
						r.set("DC_NAME", dcName);
						r.set("PATH", location);
						r.set("OPERATING_SYSTEM", operatingSystem);

						// langs is an ArrayList whose toString looks like "[en-US, de-DE]"; the
						// brackets are cut off and the rest split on commas. An empty list gives
						// "[]", then "", then one empty entry, so LANGUAGES is stored as an empty
						// string.
						ArrayList<String> languagesAvailable = (ArrayList)details.get("langs");
						String langStr = languagesAvailable.toString();
						langStr = langStr.substring(1, langStr.length()-1);
						String langs[] = langStr.split(",");

						// Entries are trimmed and joined with single spaces, with no trailing
						// space after the last one, and then hyphens become underscores, so
						// [en-US, de-DE] is stored as "en_US de_DE", the form setGpoSessionDetails
						// splits.
						StringBuilder finalLangs = new StringBuilder();
						int i=0;
						for(i=0;i<langs.length-1;i++){
							finalLangs.append(langs[i].trim()+" ");
						}
						if(langs.length >= 1){
							finalLangs.append(langs[i].trim());
						}


						r.set("LANGUAGES", finalLangs.toString().replace("-", "_"));

						// The domain's STATUS 0 row is read back and overwritten with the new
						// values and written with update, so the domain keeps a single ADMX row,
						// now with STATUS 1.
						sq = new SelectQueryImpl(Table.getTable("GPOADMXFileDetails"));
						sq.addSelectColumn(Column.getColumn("GPOADMXFileDetails", "*"));
						sq.setCriteria(new Criteria(Column.getColumn("GPOADMXFileDetails", "DOMAIN_NAME"), domainName, 0));
						DataObject dataObj = CommonUtil.getPersistence().get(sq);
						dataObj.updateRow(r);

						CommonUtil.getPersistence().update(dataObj);
					}
				}
				catch(LocalizedException le){
					// A localized failure anywhere above publishes a generic prefix plus the
					// exception's message in the run's language and clears the partial GPO data; a
					// failure of the clear itself is only printed.
					le.printStackTrace();
					domainStatus.put(domainName + "_errorMsg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ")+" : "+le.getMessage(rb));
					domainStatus.put(domainName + "_error", true);

					try {
						GPOMgmtUtil.clearGPOInfo(domainName);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				catch(Exception e){
					// Any other failure is handled the same way, using the exception's raw
					// message.
					e.printStackTrace();

					domainStatus.put(domainName + "_errorMsg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ")+" : "+e.getMessage());
					domainStatus.put(domainName + "_error", true);

					try {
						GPOMgmtUtil.clearGPOInfo(domainName);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

				// Reached after success and after either catch block, so each of those paths ends
				// with _isPopulating false and the UI can stop polling; the two early returns set
				// the flag themselves.
				domainStatus.put(domainName + "_isPopulating", false);
			}
		}

	}



	/**
	 * Lists the GPOs recorded for one report generation. GUIDs are read from ADSMGPOReportResult
	 * for genId, then the domain's ADSMGPODetails rows with those GUIDs and IS_DELETED 1,
	 * optionally narrowed by display-name search text, are turned into Properties by
	 * GPOMgmtUtil.getGPOList. Returns an empty list when the generation has no GUIDs and null when
	 * any step throws.
	 */
	public static ArrayList<Properties>  getAllGPODetails(String domainName, Long genId, String searchText, AdventNetResourceBundle rb){

		ArrayList allgpodetails = null;
		try{
			Table adsmgporeportresult = Table.getTable("ADSMGPOReportResult");
			SelectQuery selGuids = new SelectQueryImpl(adsmgporeportresult);

			selGuids.addSelectColumn(Column.getColumn("ADSMGPOReportResult", "*"));

			Criteria crGenId = new Criteria(Column.getColumn("ADSMGPOReportResult", "REPORT_GENERATION_ID"), genId, 0);
			selGuids.setCriteria(crGenId);

			DataObject guidsDataObj = CommonUtil.getPersistence().get(selGuids);

			ArrayList<String> gpoguids = new ArrayList<String>();

			Iterator it = guidsDataObj.getRows("ADSMGPOReportResult");
			while(it.hasNext()){
				Row r = (Row)it.next();
				// Rows without an OBJECT_GUID are skipped, so no null reaches the value list of
				// the next query.
				if(r.get("OBJECT_GUID")!=null){
					gpoguids.add((String)r.get("OBJECT_GUID"));
				}
			}

			String[] gpoguidsarr = gpoguids.toArray(new String[gpoguids.size()]);

			// An empty GUID list returns an empty result directly instead of running a query with
			// an empty value list.
			if(gpoguidsarr.length>0){

				Table adsmgpodetails = Table.getTable("ADSMGPODetails");
				SelectQuery selAllGpos = new SelectQueryImpl(adsmgpodetails);
				selAllGpos.addSelectColumn(Column.getColumn("ADSMGPODetails", "*"));

				Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0, false);
				crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), gpoguidsarr, 8, false));
				crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));

				if (searchText != null && searchText.length() > 0) {
					// Backslashes in the search text are doubled before it goes into the
					// criterion, so a\b becomes a\\b.
					searchText = searchText.replace("\\", "\\\\");
					crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails","DISPLAY_NAME"), searchText,12,false));
				}

				selAllGpos.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(selAllGpos);

				allgpodetails = GPOMgmtUtil.getGPOList(dataObj, rb);
			}
			else{
				allgpodetails = new ArrayList<Properties>();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return allgpodetails;
	}


    /**
     * Returns one page of the domain's live GPOs that the user may see, under key allgpodetails,
     * and totalCount for the same filter without paging. Visibility comes from the user's OUs:
     * their GUIDs select GPOtoLinkedObjects rows, whose GPO GUIDs restrict ADSMGPODetails.
     * doRefresh first rebuilds GPOtoLinkedObjects from the directory. navigJson gives startIndex
     * and range, searchJson adds column filters, and rows are sorted on DISPLAY_NAME. On failure
     * the Properties hold whatever was set before the exception.
     */
    public static Properties getAllGPODetails(String domainName,JSONObject navigJson, JSONObject searchJson, Long loginId, AdventNetResourceBundle rb,HttpServletRequest request , Boolean doRefresh)
    {
        Properties prop = new Properties();
        ArrayList allgpodetails = new ArrayList();
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        try
        {
            ArrayList<String> ouList = null;
            HashMap delegatedOUMap = null;
            // isPrivileged starts true and, under OU-based delegation, is ANDed with the negation
            // of each value in the delegated map, so it stays true only if every value is false;
            // for example {OU=A: false, OU=B: true} makes it false. Without OU-based delegation it
            // stays true.
            Boolean isPrivileged = true;
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, GPOConstants.MANAGE_GPOS_ACTIONID, authObject);
                ouList = new ArrayList<>();
                if(delegatedOUMap!=null) {
                    for(Object dn : delegatedOUMap.keySet()){
                        isPrivileged = isPrivileged & !((Boolean)delegatedOUMap.get(dn));
                        ouList.add((String)dn);
                    }
                }
            }
            else
            {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
            // Only when isPrivileged holds is the OU list reduced by
            // DirectoryObjectUtil.getParentOUs; otherwise the delegated DNs are used as they are.
            if(isPrivileged)
            {
                ouList = DirectoryObjectUtil.getParentOUs(ouList);
            }
            // A list holding just the domain root is emptied, so the OU filter below is skipped
            // and every GPO of the domain is visible.
            if(ouList!=null && ouList.size()==1 && ouList.contains(DomainUtil.getDefaultNamingContext(domainName))){
                ouList.remove(0);
            }
            SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
            ArrayList<String> ouGUID = new ArrayList<>();
            ArrayList<String> gpoGUID = new ArrayList<>();
            // With a null or empty OU list no GUID restriction is added and every live GPO of the
            // domain matches.
            if(ouList!=null && ouList.size() > 0)
            {
                ouGUID = OUUtil.getOUGUIDListFromDN(ouList, domainName, delegatedOUMap, false, true);
                // The refresh rebuilds link rows for every live GPO of the domain before they are
                // used to filter, so links made outside this product are taken into account.
                if(doRefresh)
                {
                    ArrayList<String> gpcGuids = new ArrayList<>();
                    ArrayList<String> gpoDnList = new ArrayList<>();
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
                    Criteria cri = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
                    sq.setCriteria(cri);
                    DataObject dobj = CommonUtil.getPersistence().get(sq);
                    if(!dobj.isEmpty())
                    {
                        // GUIDs and DNs are collected into two lists, each without duplicates, and
                        // paired by index below; the pairing holds while every GPO row has its own
                        // GUID and DN.
                        Iterator it = dobj.getRows("ADSMGPODetails");
                        while (it.hasNext())
                        {
                            Row row = (Row) it.next();
                            String gpcGuid = (String) row.get("OBJECT_GUID");
                            if(!gpcGuids.contains(gpcGuid))
                            {
                                gpcGuids.add(gpcGuid);
                            }
                            String gpoDn = (String) row.get("GPO_DN");
                            if(!gpoDnList.contains(gpoDn))
                            {
                                gpoDnList.add(gpoDn);
                            }
                        }
                    }
                    // The forest's domain list is read once and shared by every GPO in the loop.
                    ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
                    ArrayList<String> delegatedDomainNameList = authObject.getDomainNameList();
                    for(int j=0; j<gpcGuids.size(); j++)
                    {
                        // A fresh list is passed for each GPO because populateGPOToLinkedObjects
                        // appends the delegated domains and a site marker to the list it receives.
                        ArrayList<String> delegatedDomInForest = new ArrayList<>();
                        populateGPOToLinkedObjects(allDomInForest, delegatedDomainNameList,
                                delegatedDomInForest, domainName, loginId, gpoDnList.get(j),
                                gpcGuids.get(j));
                    }
                }
                // Link rows whose linked object is one of the user's OUs give the GPO GUIDs that
                // may be shown; duplicates are dropped while collecting.
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "LINK_ID"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"));
                subquery.setCriteria(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), ouGUID.toArray(new String[ouGUID.size()]), 8));
                DataObject dataObject = CommonUtil.getPersistence().get(subquery);
                if(!dataObject.isEmpty())
                {
                    Iterator it = dataObject.get("GPOtoLinkedObjects", "OBJECT_GUID");
                    while(it.hasNext())
                    {
                        String row = (String) it.next();
                        if(!gpoGUID.contains(row))
                        {
                            gpoGUID.add(row);
                        }
                    }
                }
                // The GPO GUIDs found become a value list on OBJECT_GUID, so GPOs linked only to
                // locations outside the user's OUs are left out.
                crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), gpoGUID.toArray(new String[gpoGUID.size()]), 8));
            }
            // Paging: startIndex and range apply to the select only, and when isNewRange is set
            // the range is saved as the default page size of the AllGPOs view for this login.
            if(navigJson!=null)
            {
                int startIndex = navigJson.getInt("startIndex");
                int numOfObjects = navigJson.getInt("range");
                selSq.setRange(new Range(startIndex, numOfObjects));
                if(navigJson.getBoolean("isNewRange"))
                {
                    NavigateRangeUtil.setDefaultRange("AllGPOs", numOfObjects, loginId);
                }
            }
            if(searchJson!=null)
            {
                // Each search key is used directly as an ADSMGPODetails column name and its value,
                // with backslashes doubled, as the text to match; a non-string value fails the
                // cast and ends the method with the partial result.
                Iterator keyIter = searchJson.keys();
                while(keyIter.hasNext())
                {
                    String key = (String)keyIter.next();
                    String value = (String)searchJson.get(key);
                    value = value.replace("\\", "\\\\");
                    crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", key), value, 12));
                }
            }
            // The same criteria without the range feed the count query below, so totalCount is the
            // size of the whole filtered set rather than of the page.
            selSq.setCriteria(crit);
            selSq.addSortColumn(new SortColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(selSq);
            allgpodetails = GPOMgmtUtil.getGPOList(dataObj, rb);
            prop.put("allgpodetails", allgpodetails);
            selSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID").count());
            selSq.setCriteria(crit);
            prop.put("totalCount", DBUtil.getCount(selSq));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Returns ADSMGPODetails rows (OBJECT_GUID plus the columns in colList) for the domain's live
     * GPOs that are linked to an OU the user may act on for actionId. The OU set comes from
     * delegatedDomainOUMap when given, otherwise from the delegation helper or the user's OU list.
     * updateGpotoLinkedObjs rebuilds link rows first, limited to updateGpotoLinkedObjsGpoList when
     * that is non-null. Returns the empty list when anything throws.
     */
    public static ArrayList getDelegatedGPOs(String domainName, Long loginId, Long actionId, ArrayList colList, boolean updateGpotoLinkedObjs, ArrayList<String> updateGpotoLinkedObjsGpoList, boolean syncGpos, ADMPAuthObject authObject,Hashtable delegatedDomainOUMap)
    {
        ArrayList delegatedGPOs = new ArrayList();
        try
        {
            // syncGpos re-reads the domain's Group Policy containers from the directory before any
            // query runs.
            if(syncGpos)
            {
                DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"GroupPolicyContainer"});
            }
            SelectQuery countQ = new SelectQueryImpl(Table.getTable("GPOToLinkedObjects"));
            countQ.addSelectColumn(Column.getColumn("GPOToLinkedObjects", "LINK_ID").count());
            countQ.setCriteria(new Criteria(Column.getColumn("GPOToLinkedObjects", "DOMAIN_NAME"), domainName, 0));
            // An empty link table for the domain forces the rebuild, because the OU-to-GPO filter
            // below would otherwise match nothing.
            if(DBUtil.getCount(countQ).intValue()==0)
            {
                updateGpotoLinkedObjs = true;
            }
            HashMap delegatedOUMap = null;
            ArrayList<String> ouList;
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                // Without a prebuilt map the delegated OUs are fetched for actionId; with one, the
                // entry for this domain is used, and a map lacking the domain makes keySet throw,
                // so the method returns the empty list.
                if(delegatedDomainOUMap==null)
                {
                delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                ouList = new ArrayList<>(delegatedOUMap.keySet());
                }
                else
                {
                    delegatedOUMap = (HashMap) delegatedDomainOUMap.get(domainName);
                    ouList = new ArrayList<>(delegatedOUMap.keySet());
                }
            }
            else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }

            SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            // OBJECT_GUID is selected first and skipped when it also appears in colList, so it is
            // not added twice.
            for(int i=0;i<colList.size();i++)
            {
                String colName = (String)colList.get(i);
                if(!colName.equals("OBJECT_GUID"))
                {selSq.addSelectColumn(Column.getColumn("ADSMGPODetails", colName));}
            }
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
            if(ouList!=null && ouList.size() > 0)
            {
                ArrayList<String> ouGUID = OUUtil.getOUGUIDListFromDN(ouList, domainName,delegatedOUMap, false);
                ArrayList<String> gpoGUID = new ArrayList<>();
                if(updateGpotoLinkedObjs)
                {
                    ArrayList<String> gpcGuids = new ArrayList<>();
                    ArrayList<String> gpoDnList = new ArrayList<>();
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
                    sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
                    Criteria cri = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));
                    // A non-null updateGpotoLinkedObjsGpoList limits the rebuild to those GPO
                    // GUIDs instead of every live GPO of the domain.
                    if(updateGpotoLinkedObjsGpoList!=null)
                    {
                        cri = cri.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), updateGpotoLinkedObjsGpoList.toArray(new String[updateGpotoLinkedObjsGpoList.size()]), 8));
                    }
                    sq.setCriteria(cri);
                    DataObject dobj = CommonUtil.getPersistence().get(sq);
                    if(!dobj.isEmpty())
                    {
                        Iterator it = dobj.getRows("ADSMGPODetails");
                        while (it.hasNext())
                        {
                            Row row = (Row) it.next();
                            String gpcGuid = (String) row.get("OBJECT_GUID");
                            if(!gpcGuids.contains(gpcGuid))
                            {
                                gpcGuids.add(gpcGuid);
                            }
                            String gpoDn = (String) row.get("GPO_DN");
                            if(!gpoDnList.contains(gpoDn))
                            {
                                gpoDnList.add(gpoDn);
                            }
                        }
                    }
                    ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
                    // With a null authObject the delegated domains are taken from the keys of
                    // delegatedDomainOUMap, so callers must pass at least one of the two.
                    ArrayList delegatedDomainNameList = null;
                    if(authObject!=null)
                    {
                        delegatedDomainNameList = authObject.getDomainNameList();
                    }
                    else
                    {
                        delegatedDomainNameList =  new ArrayList<>(delegatedDomainOUMap.keySet());
                    }
                    for(int j=0;j<gpcGuids.size();j++)
                    {
                        ArrayList<String> delegatedDomInForest = new ArrayList<>();
                        // Each GPO gets its own fresh domain list, because the rebuild appends the
                        // delegated domains and a site marker to it.
                        populateGPOToLinkedObjects(allDomInForest,delegatedDomainNameList,delegatedDomInForest,domainName,loginId,gpoDnList.get(j),gpcGuids.get(j));
                    }
                }
                SelectQuery subquery = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects","LINK_ID"));
                subquery.addSelectColumn(Column.getColumn("GPOtoLinkedObjects","OBJECT_GUID"));
                subquery.setCriteria(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), ouGUID.toArray(new String[ouGUID.size()]), 8));

                DataObject dataObject = CommonUtil.getPersistence().get(subquery);
                if(!dataObject.isEmpty())
                {
                    Iterator it = dataObject.get("GPOtoLinkedObjects","OBJECT_GUID");
                    while(it.hasNext())
                    {
                        String row = (String) it.next();
                        if(!gpoGUID.contains(row))
                        {
                            gpoGUID.add(row);
                        }
                    }
                }
                crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), gpoGUID.toArray(new String[gpoGUID.size()]), 8));
            }
            selSq.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(selSq);
            // Each selected row becomes one Properties object keyed by column name.
            return CommonUtil.getList(dataObj,"ADSMGPODetails");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return delegatedGPOs;
    }

    /**
     * Overload that always refreshes the GPO's link rows before checking; see the seven-argument
     * form.
     */
    public static boolean checkGPODelegated(String domainName,Long loginId,String gpcGuid,String gpoDn,ADMPAuthObject authObject,Long actionId){
      return checkGPODelegated(domainName,loginId,gpcGuid,gpoDn,authObject,actionId,true);
    }

    /**
     * Decides whether the user may act on one GPO. Without OU-based delegation, or with an empty
     * delegated map, the answer is true, and a null map gives false. Otherwise, after an optional
     * refresh of the OU table and of this GPO's links, it is true as soon as one OU linked to the
     * GPO lies in the delegated scope, and false when none does, when the GPO has no OU links, or
     * when anything throws.
     */
    public static boolean checkGPODelegated(String domainName,Long loginId,String gpcGuid,String gpoDn,ADMPAuthObject authObject,Long actionId,boolean sync)
    {
        boolean isDelegated = false;
        try
        {
            if(!Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                return true;
            }
            HashMap delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
            if(delegatedOUMap!=null && delegatedOUMap.size()==0)
            {
                return true;
            }
            if(delegatedOUMap==null)
            {
                return false;
            }
            if(sync)
            {
                DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"OU"});
                // Link rows store GUIDs in braces, so a bare GUID such as 1A2B becomes {1A2B}
                // before it is used as a key.
                if(gpcGuid.charAt(0)!='{')
                {
                    gpcGuid ="{"+gpcGuid+"}";
                }
                ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
                ArrayList<String> delegatedDomainNameList = authObject.getDomainNameList();
                // The link rows of this GPO are rebuilt from the directory so the check below sees
                // links made outside this product.
                populateGPOToLinkedObjects(allDomInForest,delegatedDomainNameList,new ArrayList<String>(),domainName,loginId,gpoDn,gpcGuid);
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
            sq.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"));
            sq.setCriteria(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), gpcGuid, 0));
            // The subquery yields the linked-object GUIDs of this GPO, and the outer query keeps
            // the ADSMOUDetails rows whose OBJECT_GUID is among them, giving each linked OU's DN.
            DerivedColumn column = new DerivedColumn("GPOtoLinkedObjects", sq);
            SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            selSq.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            selSq.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
            selSq.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            selSq.setCriteria(new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), column, 8));
            DataObject dataObj = CommonUtil.getPersistence().get(selSq);
            Iterator it = dataObj.getRows("ADSMOUDetails");
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                // Authorization is tested on the OU's own DN, and the first authorized OU ends the
                // search with true.
                if(HelpdeskUtil.isAuthorizedObject((String)r.get("DISTINGUISHED_NAME"),delegatedOUMap,true)){
                    return true;
                }
            }         
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return isDelegated;
    }

    /**
     * Rebuilds the GPOtoLinkedObjects rows of one GPO. The forest domains the user is delegated
     * for, followed by a marker entry for sites, are each read from the directory with
     * ADHandlerGPO.getGPODetails; for each entry the old rows are deleted first and the links
     * found are inserted. delegatedDomInForest is filled by this method, so it should be empty on
     * entry. Failures are printed and leave the rows as far as the loop got.
     */
    public static void populateGPOToLinkedObjects(ArrayList<Properties> allDomInForest,ArrayList<String> delegatedDomainNameList,ArrayList<String> delegatedDomInForest,String domainName,Long loginId,String gpoDn,String gpcGuid)
    {
        try
        {
            for(Properties prop1 : allDomInForest)
            {
                if(delegatedDomainNameList.contains(prop1.getProperty("DOMAIN_NAME")))
                {
                    delegatedDomInForest.add(prop1.getProperty("DOMAIN_NAME"));
                }
            }
            // The resource key string is appended as the marker for the site pass; it is not a
            // domain name, and it makes the last pass read the site links of the GPO's own domain.
            delegatedDomInForest.add("admp.mgmt.gpo_mgmt.all_sites");
            for(String curdom : delegatedDomInForest)
            {
                boolean isSite = false;
                if(curdom.equalsIgnoreCase("admp.mgmt.gpo_mgmt.all_sites")){
                    isSite = true;
                }
                Properties gpodetails = null;
                if(isSite){
                    // The site pass reads with flag 1 and the GPO's own domain; each domain pass
                    // reads with flag 0 and passes that domain as the last argument.
                    gpodetails = ADHandlerGPO.getGPODetails(domainName, loginId, gpoDn,1,domainName);
                }
                else{
                    gpodetails = ADHandlerGPO.getGPODetails(domainName, loginId, gpoDn,0, curdom);
                }
                // Old rows are deleted even when the directory returns no details, so a GPO with
                // no links in a domain ends with no rows there. Site rows are kept under the GPO's
                // own domain name, matching the insert below.
                if(isSite)
                {
                    delfromGpoToLinkedObjs(gpcGuid,domainName,isSite);
                }
                else
                {
                    delfromGpoToLinkedObjs(gpcGuid,curdom,isSite);
                }
                // Rows are inserted only when the reply holds a non-empty gpodetails list.
                if(gpodetails!=null && gpodetails.get("gpodetails")!=null)
                {
                    ArrayList gpolinkdetails = (ArrayList)gpodetails.get("gpodetails");
                    if(gpolinkdetails.size()>0)
                    {
                        if(isSite){
                            fillGpoToLinkedObjs(gpolinkdetails,domainName,gpcGuid);
                        }
                        else {
                            fillGpoToLinkedObjs(gpolinkdetails,curdom,gpcGuid);
                        }   
                        }
                    }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds and runs a query of the domain's live GPOs (DISPLAY_NAME, OBJECT_GUID, GPO_DN,
     * USER_CONFIG, COMP_CONFIG), optionally ANDed with crit, sorted and paged, and narrowed to
     * GPOs directly linked to chosen locations. filterData and filtOUs must not be null, since
     * both are tested with isEmpty. Returns null when the query fails.
     */
    public static DataObject getGPOListDO(String domainName, int start, int limit, Criteria crit, String sortColumn, boolean sortColOrder, JSONObject filterData, ArrayList filtOUs) {

    	String[] columnNames = {
            "DISPLAY_NAME", "OBJECT_GUID", "GPO_DN", "USER_CONFIG", "COMP_CONFIG"
        };
    		String searchColumn = "DISPLAY_NAME";
    		// A null or empty sortColumn falls back to DISPLAY_NAME.
    		String sortCol = (sortColumn == null || sortColumn.isEmpty()) ? "DISPLAY_NAME" : sortColumn;
    		DataObject dataObj = null;
    		try {
    			String tableName = "ADSMGPODetails";
    			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
         	Criteria domCrit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object) domainName, 0);
         	domCrit = domCrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) Integer.valueOf(1), 0));
         	if (crit != null) {
         		domCrit = domCrit.and(crit);
            }
         	
          // When filterData has keys they replace filtOUs, and if filtOUs was non-empty only the
          // keys also in it survive. For example keys {A, B, C} with filtOUs [B, D] leave [B];
          // with filtOUs empty, all of A, B and C are used.
          if(!filterData.isEmpty())
          {
              ArrayList temp = new ArrayList<String>(filterData.keySet());
              if(!filtOUs.isEmpty())
              {
                // keep only the filter keys that are also among the given OUs
                ArrayList selectedOUs = filtOUs;
                temp.removeIf(k -> !selectedOUs.contains(k));
              }
              filtOUs = temp;
          }            
         	
          // With any location filter, GPOs are joined to LinkedObjectToGPOs on GPO_DN and kept
          // only where the linked object is one of the locations and the link row has
          // IS_INHERITED_LINK false and IS_DELETED 1.
          if (!filterData.isEmpty() || !filtOUs.isEmpty()) {
              Criteria itpcrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), 0, false);
              itpcrit = itpcrit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) filtOUs.toArray(), 8, false));
              query.addJoin(new Join("ADSMGPODetails", "LinkedObjectToGPOs", itpcrit, 2));
              domCrit = domCrit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), (Object) false, 0));                    
              domCrit = domCrit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), (Object) 1, 0));
          }
          query.setCriteria(domCrit);
          query.addSortColumn(new SortColumn(tableName, sortCol, sortColOrder));
          
          for (int i = 0; i < columnNames.length; ++i) {
              query.addSelectColumn(Column.getColumn(tableName, columnNames[i]));
          }
          // DISTINCT keeps a GPO linked to several chosen locations from appearing once per link.
          query.setDistinct(true);
          // A start of -1 means no range, so the whole result comes back.
          if (start != -1) {
              query.setRange(new Range(start, limit));
          }

          dataObj = CommonUtil.getPersistence().get(query);
    		} catch (Exception e) {
          e.printStackTrace();
    		}
    		return dataObj;
    }

    /**
     * Returns OBJECT_GUID, DISPLAY_NAME and GPO_DN of live GPOs with the given DNs, matched in any
     * domain; null when the query fails.
     */
    public static ArrayList<Properties> getGpoNamesOf(String[] gpoDns) {
        ArrayList gponames = null;
        try {
            SelectQuery gponamesqry = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            gponamesqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            gponamesqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"));
            gponamesqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDns, 8, false);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            gponamesqry.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(gponamesqry);
            gponames = CommonUtil.getList(dataObj, "ADSMGPODetails");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gponames;
    }

    /**
     * Deletes the ADSMGPODetails rows whose GPO_DN is in the array, in any domain and whatever
     * their IS_DELETED value; errors are only printed.
     */
    public static void deleteInvalidGPOs(String[] gpoDns) {
        try {
            Criteria gpoDNCrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDns, 8, false);
            CommonUtil.getPersistence().delete(gpoDNCrit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the link rows of one GPO in one domain. onlySite only switches the comparator used
     * against the value site on OBJECT_CLASS; populateGPOToLinkedObjects passes true on its site
     * pass and false on each domain pass, so each pass clears the rows it is about to rewrite.
     */
    public static void delfromGpoToLinkedObjs(String gpocGuid, String domainName, boolean onlySite) {
        try {
            Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) gpocGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "DOMAIN_NAME"), (Object) domainName, 0, false));
            if (onlySite) {
                crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_CLASS"), (Object) "site", 0));
            } else {
                crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_CLASS"), (Object) "site", 1));
            }
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
        e.printStackTrace();
        }
    }

    /**
     * Inserts one GPOtoLinkedObjects row per link entry, reading linkedTo, locGuid, canNameofLoc,
     * linkStatus, enforceStatus and objectClass, all under the given GPO GUID and domain. The rows
     * are added in one call, so a failure before that call adds none of them.
     */
    public static void fillGpoToLinkedObjs(ArrayList<Properties> gpoLinkedObjects, String domainName, String objGuid) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for (Properties p : gpoLinkedObjects) {
                Row row = new Row("GPOtoLinkedObjects");
                row.set("OBJECT_GUID", (Object) objGuid);
                row.set("GPO_LINK_OBJECT_NAME", (Object) p.getProperty("linkedTo"));
                row.set("GPO_LINK_OBJECT_GUID", (Object) p.getProperty("locGuid"));
                row.set("GPO_LINK_OBJ_CANONICAL_NAME", (Object) p.getProperty("canNameofLoc"));                
                row.set("LINK_STATUS", (Object) p.getProperty("linkStatus"));
                row.set("ENFORCE_STATUS", (Object) p.getProperty("enforceStatus"));
                row.set("DOMAIN_NAME", (Object) domainName);
                row.set("OBJECT_CLASS", (Object) p.getProperty("objectClass"));
                dataObj.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns LINK_ID, linked object name and canonical name of the given GPO's link rows for the
     * listed locations. The GPO's GUID is looked up from its DN first; a DN with no live row makes
     * get(0) throw, and the empty list is returned.
     */
    public static ArrayList<Properties> getGpoLinkedLocNamesOf(String gpoDn, ArrayList<String> locGuids) {
    	ArrayList locNames = new ArrayList();
    	try {
    		SelectQuery gpoqry = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
    		gpoqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
    		Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
    		gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
    		gpoqry.setCriteria(gpodncrit);
    		DataObject gpoDnDataObj = CommonUtil.getPersistence().get(gpoqry);
    		String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
    		String[] locGuidsarr = (String[]) locGuids.toArray((Object[]) new String[locGuids.size()]);
    		SelectQuery locnamesqry = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
    		locnamesqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "LINK_ID"));
    		locnamesqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_NAME"));
    		locnamesqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJ_CANONICAL_NAME"));
    		Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
    		crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuidsarr, 8, false));
    		locnamesqry.setCriteria(crit);
    		DataObject dataObj = CommonUtil.getPersistence().get(locnamesqry);
    		locNames = CommonUtil.getList(dataObj, "GPOtoLinkedObjects");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return locNames;
    }

    /**
     * Deletes the given GPO's link rows for the listed location GUIDs, after resolving the GPO
     * GUID from its DN; an unknown DN ends the method with nothing deleted.
     */
    public static void delfromGpoToLinkedObj(String gpoDn, ArrayList<String> locGuids) {
        try {
            SelectQuery getGpcGuid = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            getGpcGuid.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
            gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            getGpcGuid.setCriteria(gpodncrit);
            DataObject gpoDnDataObj = CommonUtil.getPersistence().get(getGpcGuid);
            String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
            String[] locGuidsarr = (String[]) locGuids.toArray((Object[]) new String[locGuids.size()]);
            Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuidsarr, 8, false));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets column colName to colData on the given GPO's link rows for the listed locations by
     * reading the rows, changing each and writing them back in one update; colName must be a
     * GPOtoLinkedObjects column.
     */
    public static void updateGpoToLinkedObjDet(String gpoDn, ArrayList<String> locGuids, String colName, String colData) {
        try {
            SelectQuery getGpcGuid = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            getGpcGuid.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
            gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            getGpcGuid.setCriteria(gpodncrit);
            DataObject gpoDnDataObj = CommonUtil.getPersistence().get(getGpcGuid);
            String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
            String[] locGuidsarr = (String[]) locGuids.toArray((Object[]) new String[locGuids.size()]);
            Criteria update = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
            update = update.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuidsarr, 8, false));
            DataObject updateDO = CommonUtil.getPersistence().get("GPOtoLinkedObjects", update);
            Iterator it = updateDO.getRows("GPOtoLinkedObjects");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                row.set(colName, (Object) colData);
                updateDO.updateRow(row);
            }
            CommonUtil.getPersistence().update(updateDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all columns of the given GPO's link rows for the listed location GUIDs; the empty
     * list when the GPO DN has no live row or the query fails.
     */
    public static ArrayList<Properties> getSelectedGpoToLinkedObjDet(String gpoDn, String[] locGuids) {
        ArrayList locDetails = new ArrayList();
        try {
            SelectQuery gpoqry = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            gpoqry.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            Criteria gpodncrit = new Criteria(Column.getColumn("ADSMGPODetails", "GPO_DN"), (Object) gpoDn, 0, false);
            gpodncrit = gpodncrit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), (Object) 1, 0));
            gpoqry.setCriteria(gpodncrit);
            DataObject gpoDnDataObj = CommonUtil.getPersistence().get(gpoqry);
            String curGpcGuid = ((Properties) CommonUtil.getList(gpoDnDataObj, "ADSMGPODetails").get(0)).getProperty("OBJECT_GUID");
            SelectQuery locdetailsqry = new SelectQueryImpl(Table.getTable("GPOtoLinkedObjects"));
            locdetailsqry.addSelectColumn(Column.getColumn("GPOtoLinkedObjects", "*"));
            Criteria crit = new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), (Object) curGpcGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "GPO_LINK_OBJECT_GUID"), (Object) locGuids, 8, false));
            locdetailsqry.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(locdetailsqry);
            locDetails = CommonUtil.getList(dataObj, "GPOtoLinkedObjects");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locDetails;
    }

    /**
     * Deletes every LinkedObjectToGPOs row of one linked object, inherited links included.
     */
    public static void delfromLinkedObjToGpos(String locGuid) {
        try {
            Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets IS_DELETED to 0 on direct, non-inherited link rows, per location: each map key is a
     * linked object GUID and its value an ArrayList of GPO DNs. Each key gives its own AND clause
     * and the clauses are ORed, so {L1: [G1], L2: [G2, G3]} updates L1 with G1 or L2 with G2 or
     * G3, all in one update statement.
     */
    public static void updateDeleledLinks(Properties propDeletedAssociatedGPOs){
    	Criteria updateCrit=null;
    	  try {
    		  String tableName = "LinkedObjectToGPOs";
    		  Criteria c = new Criteria(Column.getColumn(tableName, "IS_INHERITED_LINK"), (Object) false, 0);
    		  // An empty map leaves updateCrit null, and then no update is run.
    		  for(Enumeration e = propDeletedAssociatedGPOs.keys();e.hasMoreElements();){
    			  String locObjGuid = (String)e.nextElement();
    			  ArrayList aldeletedToggleGPOs = (ArrayList) propDeletedAssociatedGPOs.get(locObjGuid);
    			  Criteria crit = new Criteria(Column.getColumn(tableName, "LINKED_OBJECT_GUID"), locObjGuid, 0,false);
                  crit = crit.and(new Criteria(Column.getColumn(tableName, "GPO_DN"), (Object) aldeletedToggleGPOs.toArray(new String[aldeletedToggleGPOs.size()]), 8, false));
                  crit=crit.and(c);
                  updateCrit=(updateCrit==null)?crit:updateCrit.or(crit);
    		  }
    		  if(updateCrit==null){
    			  return;
    		  }
    		  UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
    		  updateQuery.setCriteria(updateCrit);
    		  updateQuery.setUpdateColumn("IS_DELETED", 0);
    		  CommonUtil.getPersistence().update(updateQuery);
    	  } catch (Exception exp) {
              exp.printStackTrace();
          }
    }

    /**
     * Deletes the link rows of every listed object; with deleteInheritedLinks false only rows
     * whose IS_INHERITED_LINK is false are removed.
     */
    public static void delfromLinkedObjToGpos(ArrayList<String> objGuids,boolean deleteInheritedLinks){
    	try {
    		Criteria crit=new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) objGuids.toArray(), 8, false);
    		if(!deleteInheritedLinks){
    			crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), (Object) false, 0));
    		}
    		CommonUtil.getPersistence().delete(crit);
    		} catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Deletes one linked object's rows for the listed GPO DNs, inherited or not.
     */
    public static void delfromLinkedObjToGpos(String locGuid, ArrayList<String> gpoDns) {
        try {
            String[] gpoDnsarr = (String[]) gpoDns.toArray((Object[]) new String[gpoDns.size()]);
            Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), (Object) gpoDnsarr, 8, false));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns LINK_ID, GPO name and linked object name, DN and canonical name for one location and
     * the listed GPO DNs, with no filter on inheritance or IS_DELETED; manageLink uses it to
     * describe links it removed or failed to remove.
     */
    public static ArrayList<Properties> getLinkedObjToGpoNamesOf(String locGuid, ArrayList<String> gpoDns) {
        ArrayList gponames = new ArrayList();
        try {
            String[] gpoDnsarr = (String[]) gpoDns.toArray((Object[]) new String[gpoDns.size()]);
            SelectQuery gponamesqry = new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINK_ID"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "GPO_NAME"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_NAME"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_DN"));
            gponamesqry.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_CN"));
            Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), (Object) gpoDnsarr, 8, false));
            gponamesqry.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(gponamesqry);
            gponames = CommonUtil.getList(dataObj, "LinkedObjectToGPOs");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gponames;
    }

    /**
     * Sets colName to colData on one location's rows for the listed GPO DNs by reading, changing
     * and writing back the rows; manageLink passes LINK_STATUS, ENFORCE_STATUS or
     * GPO_INHERITANCE_STATUS with a bundle key as the value.
     */
    public static void updateLinkedObjToGpos(String locGuid, ArrayList<String> gpoDns, String colName, String colData) {
        try {
            String[] gpoDnsarr = (String[]) gpoDns.toArray((Object[]) new String[gpoDns.size()]);
            Criteria update = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), (Object) locGuid, 0, false);
            update = update.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DN"), (Object) gpoDnsarr, 8, false));
            DataObject updateDO = CommonUtil.getPersistence().get("LinkedObjectToGPOs", update);
            Iterator it = updateDO.getRows("LinkedObjectToGPOs");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                row.set(colName, (Object) colData);
                updateDO.updateRow(row);
            }
            CommonUtil.getPersistence().update(updateDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Sets col to colData on every row of the listed linked objects, inherited links included, in
	 * a single update statement.
	 */
	public static void updateBlockInheritanceInfo(ArrayList<String> locGuids, String col,String colData){
		try{
			String[] locGuidsarr=locGuids.toArray(new String[locGuids.size()]);
			Criteria update = new Criteria(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_GUID"),locGuidsarr, 8,false);
			UpdateQuery uq = new UpdateQueryImpl("LinkedObjectToGPOs");
			uq.setUpdateColumn(col, colData);
			uq.setCriteria(update);
			CommonUtil.getPersistence().update(uq);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Overload with no COMBINED_GUID condition.
	 */
	public static Properties getLinkedObjProps(String locGuid){
		return getLinkedObjProps(locGuid,null);
	}

	/**
	 * Returns name, canonical name, DN and GPO DN from the first direct, IS_DELETED 1 link row of
	 * a location, optionally restricted to one COMBINED_GUID, or an empty Properties when none
	 * matches. A null column value makes Properties.put throw, leaving only the keys set before
	 * it.
	 */
	public static Properties getLinkedObjProps(String locGuid,String combinedGuid){
		Properties linkedObjProps= new Properties();
		try{
			String locName="";
			SelectQuery sq = new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINK_ID"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_NAME"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_CN"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_DN"));
			sq.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","GPO_DN"));
			Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), false, 0);
			crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), locGuid, 0));
			crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), 1, 0));
			if(combinedGuid!=null){
				crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "COMBINED_GUID"), combinedGuid, 0));
			}
			sq.setCriteria(crit);
			DataObject dataObj=CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getFirstRow("LinkedObjectToGPOs");
				locName = (String)r.get("LINKED_OBJECT_NAME");
				linkedObjProps.put("objectName", locName);
				linkedObjProps.put("objectCN", r.get("LINKED_OBJECT_CN"));
				linkedObjProps.put("objectDN", r.get("LINKED_OBJECT_DN"));
				linkedObjProps.put("gpoDn", r.get("GPO_DN"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return linkedObjProps;
	}

	public static void fillLinkedObjToGpos(String objGuid,ArrayList algpodetails ,String blkInher,String objClass,String objName,String canName,String objDN){
		try{
			int linkOrder=0;
        	DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
        	if(objClass.equalsIgnoreCase("site")){
        		blkInher="-";
        	}
		    for (Properties p : (ArrayList<Properties>)algpodetails) {
		    	Row row = new Row("LinkedObjectToGPOs");
		    	row.set("LINKED_OBJECT_GUID", objGuid);
		    	if(p.getProperty("gpoLdapPath").startsWith("LDAP://")){
		    	row.set("GPO_DN", p.getProperty("gpoLdapPath").substring(7));
		    	row.set("GPO_NAME", p.getProperty("gpoName"));
		    	row.set("LINK_STATUS", p.getProperty("linkStatus"));
		    	row.set("ENFORCE_STATUS", p.getProperty("enforceStatus"));
		    	linkOrder++;
		    	row.set("LINK_PRIORITY", linkOrder);
		    	row.set("GPO_STATUS", p.getProperty("gpoEnableStatus"));
		    	row.set("GPO_DOMAIN_NAME", p.getProperty("gpoDomName"));
		    	row.set("LINKED_OBJECT_NAME", objName);
		    	row.set("LINKED_OBJECT_CN", canName);
		    	row.set("LINKED_OBJECT_DN", objDN);
		    	row.set("LINKED_OBJECT_CLASS", objClass);
		    	row.set("GPO_INHERITANCE_STATUS", blkInher);
		    	dataObj.addRow(row);
		    	}
		    }
		    CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the highest LINK_PRIORITY stored for a location, read as the single aggregate value
	 * through DBUtil.getCount; 0 when there are no rows, the value is null or the query fails.
	 */
	public static int getMaxLinkPriority(String objGuid){
		int priority=0;
		try{
		Criteria crit = new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"), objGuid, 0,false);
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
		Column col=Column.getColumn("LinkedObjectToGPOs", "LINK_PRIORITY").maximum();		            
		sq.addSelectColumn(col);
		sq.setCriteria(crit);
		Integer i=DBUtil.getCount(sq);            
		if(i!=null){
			priority=i.intValue();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return priority;
	}

	/**
	 * Returns full rows of one location's direct, IS_DELETED 1 links to the listed GPO DNs.
	 */
	public static ArrayList<Properties> getSelectedLinkedObjToGpoDet(String locGuid,ArrayList<String> gpoDns){
		ArrayList linkedGpoDet=new ArrayList();
		try{
			String[] gpoDnsarr=gpoDns.toArray(new String[gpoDns.size()]);
			SelectQuery selGpoDet =new SelectQueryImpl(Table.getTable("LinkedObjectToGPOs"));
        	selGpoDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","*")); 
        	Criteria crit=new Criteria(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_GUID"), locGuid, 0,false);
        	crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs","GPO_DN"), gpoDnsarr, 8,false));
        	crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), false, 0));
        	crit=crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), 1, 0));
        	selGpoDet.setCriteria(crit);
        	DataObject dataObj=CommonUtil.getPersistence().get(selGpoDet);
        	linkedGpoDet=CommonUtil.getList(dataObj, "LinkedObjectToGPOs");
		}catch(Exception e){
			e.printStackTrace();
		}
		return linkedGpoDet;
	}

	/**
	 * Returns all link rows of the listed locations, optionally narrowed by GPO name search text,
	 * sorted by linked object name with the ascending flag true and then by LINK_PRIORITY with it
	 * false; null when the query fails.
	 */
	public static ArrayList getLinkedObjToGpos(String[] objGuids,String searchText){
		ArrayList algpodetails=null;
		try{
			Table linkedobjtogpo =Table.getTable("LinkedObjectToGPOs");
		    SelectQuery selAllGpoLinkDet =new SelectQueryImpl(linkedobjtogpo);
		    selAllGpoLinkDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","*"));
		    Criteria crObjGuid =new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"),objGuids, 8,false);
		    if(searchText!=null && searchText.length()>0){
			    crObjGuid=crObjGuid.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_NAME"),searchText, 12,false));
		    }
		    selAllGpoLinkDet.setCriteria(crObjGuid);
		    selAllGpoLinkDet.addSortColumn(new SortColumn(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_NAME"),true));
		    selAllGpoLinkDet.addSortColumn(new SortColumn(Column.getColumn("LinkedObjectToGPOs", "LINK_PRIORITY"),false));
            DataObject dataObj=CommonUtil.getPersistence().get(selAllGpoLinkDet);
            algpodetails=CommonUtil.getList(dataObj, "LinkedObjectToGPOs");
		}catch(Exception e){
	        e.printStackTrace();
		}
		return algpodetails;
	}

	/**
	 * Tells whether the first GUID in the array has any link row; the other GUIDs are not checked,
	 * and an empty array gives false without a query.
	 */
	public static Boolean isLinkedObjToGposAvailable(String[] objGuids){
		Boolean isLinkedObjToGposAvailable=Boolean.FALSE;
		try {
			if(objGuids.length>0){
				Table linkedobjtogpo =Table.getTable("LinkedObjectToGPOs");
				SelectQuery selAllGpoLinkDet =new SelectQueryImpl(linkedobjtogpo);
				selAllGpoLinkDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINK_ID"));
				selAllGpoLinkDet.addSelectColumn(Column.getColumn("LinkedObjectToGPOs","LINKED_OBJECT_GUID"));
				Criteria crObjGuid =new Criteria(Column.getColumn("LinkedObjectToGPOs", "LINKED_OBJECT_GUID"),objGuids[0], 0);
				selAllGpoLinkDet.setCriteria(crObjGuid);		
				DataObject dataObj = CommonUtil.getPersistence().get(selAllGpoLinkDet);
				Iterator it =dataObj.getRows("LinkedObjectToGPOs");
				if(it.hasNext()){
					isLinkedObjToGposAvailable=Boolean.TRUE;
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return isLinkedObjToGposAvailable;
   
	}

	/**
	 * Gets the linked g PO s to object count.
	 *
	 * @param locGuid the loc guid
	 * @param fetchInheritedLinks the fetch inherited links
	 * @return the linked g PO s to object count
	 */
	public static int getLinkedGPOsToObjectCount(String locGuid, boolean fetchInheritedLinks){
		// Counts the GPO_NAME values of the location's rows whose IS_INHERITED_LINK equals
		// fetchInheritedLinks; 0 when the query fails.
		int totalCount = 0;
		try {
			String tableName = "LinkedObjectToGPOs";
			SelectQuery countQuery = new SelectQueryImpl(Table.getTable(tableName));
			countQuery.addSelectColumn(Column.getColumn(tableName, "GPO_NAME").count());
			Criteria crit=null;
			crit = new Criteria(Column.getColumn(tableName, "LINKED_OBJECT_GUID"), locGuid, 2,false);
			crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_INHERITED_LINK"), fetchInheritedLinks, 0));
			countQuery.setCriteria(crit);
			totalCount=DBUtil.getCount(countQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalCount;
	}

	/**
	 * Encodes link state as an integer: enforced and enabled give 2, enforced and disabled give 3,
	 * not enforced and disabled give 1, and not enforced but enabled keeps 0, the same values
	 * getLinkDetailsFromSourceGPO produces.
	 */
	public static int getgPLinkFlag(boolean enforced, boolean linkEnabled ){
		int flag = 0;
		if(enforced && linkEnabled){
			flag = 2;
		}
		else if (enforced && !linkEnabled){
			flag = 3;
		}
		else if (!enforced && !linkEnabled){
			flag = 1;
		}
		return flag;
	}

	/**
	 * Writes the same USER_CONFIG, COMP_CONFIG and GPO_FLAGS values to every ADSMGPODetails row of
	 * the domain whose OBJECT_GUID is in the list, in one update.
	 */
	public static void updateGpoStatus(ArrayList<String> updateGpcGuids ,String userConfig ,String computerConfig ,String gpoFlags,String domainName ){
		try{
			String[] gpcGuids=updateGpcGuids.toArray(new String[updateGpcGuids.size()]);
			Criteria updateStatus = new Criteria(Column.getColumn("ADSMGPODetails","OBJECT_GUID"),gpcGuids, 8);
			updateStatus = updateStatus.and(new Criteria(Column.getColumn("ADSMGPODetails","DOMAIN_NAME"),domainName, 0,false)) ;
			DataObject updateDO  = CommonUtil.getPersistence().get("ADSMGPODetails",updateStatus); 
			Iterator it = updateDO.getRows("ADSMGPODetails");
			while(it.hasNext()){
				Row row = (Row)it.next();
				row.set("USER_CONFIG", userConfig);
				row.set("COMP_CONFIG", computerConfig);
				row.set("GPO_FLAGS", gpoFlags);
				updateDO.updateRow(row);
			}
			CommonUtil.getPersistence().update(updateDO);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Re-reads the GPO links of each location from the directory and rewrites its
	 * LinkedObjectToGPOs rows. Each entry of locGuids must hold a GUID in braces; the list is
	 * changed in place to bare GUIDs, so the caller sees {1A2B} become 1A2B. An entry without both
	 * braces makes substring throw, and that and every other failure propagate to the caller.
	 */
	public static void refreshGPOLinks(ArrayList<String> locGuids,
			String domainName, Long loginId) throws Exception {
		String guidOfCurLoc = null;
		int count = locGuids.size();
		for (int i = 0; i < count; i++) {
			String guid = locGuids.get(i);
			String guidStr = guid.substring(guid.indexOf("{") + 1,
					guid.indexOf("}"));
			locGuids.set(i, guidStr);
		}
		ArrayList<Properties> allDomInForest = getAllDomInForest(domainName);
		// Configuration of every forest domain, keyed by its default naming context, is handed to
		// the directory reader so links to GPOs of other domains can be resolved.
		Properties domDetails = new Properties();
		for (Properties prop : allDomInForest) {
			Properties curDomDetails = HDTDomainHandler.getConfiguredValues((String) prop.get("DOMAIN_NAME"), loginId);
			domDetails.put(curDomDetails.get("DEFAULT_NAMING_CONTEXT"),curDomDetails);
		}
		for (int i = 0; i < locGuids.size(); i++) {
			guidOfCurLoc = locGuids.get(i);
			Properties gpodetails = ADHandlerGPO.getLinkedGPODetails(domainName, loginId, guidOfCurLoc, domDetails);
			// Old rows are deleted before the read result is checked, so a location that now has
			// no links ends with no rows.
			delfromLinkedObjToGpos("{" + guidOfCurLoc + "}");
			if (gpodetails != null && gpodetails.get("Results") != null) {
				ArrayList algpodetails = (ArrayList) gpodetails.get("Results");
				if (algpodetails.size() > 0) {
					String objClass = "";
					String objName = "";
					String objDN = "";
					String canName = "";
					// Missing object details default to empty strings before the insert.
					if (gpodetails.getProperty("objClass") != null) {
						objClass = gpodetails.getProperty("objClass");
					}
					if (gpodetails.getProperty("objName") != null) {
						objName = gpodetails.getProperty("objName");
					}
					if (gpodetails.getProperty("objDN") != null) {
						objDN = gpodetails.getProperty("objDN");
					}
					if (gpodetails.getProperty("canName") != null) {
						canName = gpodetails.getProperty("canName");
					}
					fillLinkedObjToGpos("{" + guidOfCurLoc + "}",algpodetails, gpodetails.getProperty("blkInher"),
								objClass, objName, canName, objDN);
				}
			}
		}
	}

	/**
	 * Gets the all dom in forest.
	 *
	 * @param domainName the domain name
	 * @return the all dom in forest
	 * @throws Exception the exception
	 */
	public static ArrayList<Properties> getAllDomInForest (String domainName) throws Exception{
		// Builds one Properties per forest domain holding DOMAIN_NAME and DEFAULT_NAMING_CONTEXT,
		// in the order DomainUtil.getForestDomains returns them. A domain whose properties lack a
		// naming context makes Properties.put throw, and the exception reaches the caller.
		ArrayList<Properties> allDomInForest = new ArrayList<Properties>();
		ArrayList forestDomainList = DomainUtil.getForestDomains(domainName);
		for(int k=0;k<forestDomainList.size();k++){
			Properties p=new Properties();
			p.put("DOMAIN_NAME", (String)forestDomainList.get(k));
			Properties domProp = DomainUtil.getDomainProperties((String)forestDomainList.get(k));
			p.put("DEFAULT_NAMING_CONTEXT", domProp.get("DEFAULT_NAMING_CONTEXT"));
			allDomInForest.add(p);
		}
		return allDomInForest;
	}

	/**
	 * Runs the report whose ADSMReports row has id 503 over the domain's containers as login 1 and
	 * returns its generation id, or 0 when setup or execution fails. The report class is named in
	 * that row, loaded by reflection, initialized with the row and executed with the parent OUs of
	 * the domain's container list.
	 */
	public static Long runGpoDetailsReport(String curDomainName){
		Long loginId = 1L;
		Integer reportId = 503;
		String domain = curDomainName;
		Long generationId = 0L;
		try{
			ReportTask listener = null;
			String defaultNamingContext  = DomainUtil.getDefaultNamingContext(domain);
	    	Hashtable domains = new Hashtable();
	    	domains.put(defaultNamingContext, domain);
	    	Hashtable containerHashTable = ReportHandler.getContainerList(domains, loginId);
			ArrayList containerList =  (ArrayList) containerHashTable.get(defaultNamingContext);
			// The container list is reduced to parent OUs before the report runs over it.
			containerList = DirectoryObjectUtil.getParentOUs(containerList);
	    	DataObject obj = ReportHandler.getReportDetails(reportId);
	    	Row r = obj.getFirstRow("ADSMReports");	    	
	    	String className = (String) r.get("CLASS_NAME");
	    	// The report class must have a public no-argument constructor and implement
	    	// ReportTask, or the cast and instantiation fail and 0 is returned.
	    	Class classToInvoke = Class.forName(className.trim());
			listener = (ReportTask) classToInvoke.newInstance();
			listener.init(r);
			Hashtable domainsAndOUs =  HDTDomainHandler.getDomainsAndOUs(loginId);
			Hashtable dnDomainNameMap =(Hashtable)domainsAndOUs.get("dnDomainNameMap");
			try
			{
				String domainName = (String) domains.get(defaultNamingContext);
				// Failures inside the report run are caught here, so shutDownQueue below still
				// runs after a failed execution.
				listener.executeTask(containerList, dnDomainNameMap, new ReportFilterConfig());
				listener.getResultCount();
				String reportName = (String) r.get("REPORT_NAME");
				generationId = listener.getGenerationId();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// The report's queue is shut down once per run, after the execution attempt.
			listener.shutDownQueue();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("GPO List Generation Id "+ generationId+" for domain name "+curDomainName);
		return generationId;
	}

	/**
	 * Frees what one HTTP session used for GPO settings: rows of GPOSettingsState and
	 * GPOSettingState for the session id, the result files named in the session bean's id-to-path
	 * map under temp/result_data, and the session-specific folders under logs/gpoPolicies and
	 * temp. Each file or folder is handled in its own try, so one failure does not stop the rest.
	 */
	public static void cleanUp(HttpSession session) {
		try {
			String sessionId = session.getId();
			//GPOSettingsState table
			CommonUtil.getPersistence() .delete(new Criteria(Column.getColumn("GPOSettingsState", "SESSION_ID") ,sessionId  , 0));
			
			// Without a GPOMgmtBean on the session only the table rows are deleted.
			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean) session.getAttribute("GPOMgmtBean");
			if (gpoMgmtBean != null) {
				Properties genIdVsFilePath = gpoMgmtBean.getIdVsFilePath();
				Set<Object> keys = genIdVsFilePath.keySet();
				Iterator iter = keys.iterator();
				String productHome = System.getProperty("product.home");
				if(productHome == null){
					productHome = System.getProperty("server.home");
				}
				// A directory is emptied and then deleted, since File.delete removes only empty
				// directories; a plain file is removed with Files.deleteIfExists.
				while (iter.hasNext()) {
					try{
						String id = (String) iter.next();
						String filePath = productHome + File.separator
								+ "temp" + File.separator + "result_data"
								+ File.separator + id;
						File file = new File(filePath);
						if (file.isDirectory()) {
							FileUtils.cleanDirectory(file);
							file.delete();
						} else {
							Files.deleteIfExists(file.toPath());
						}
					}
					catch(Exception e1){
						e1.printStackTrace();
					}
				}
				// The session folder name is stored in the same map under
				// sessionSpecificFolderName; when present, both of its folders are emptied and
				// removed.
				String sessionSpecificFolderName = (String)genIdVsFilePath.get("sessionSpecificFolderName");
				if(sessionSpecificFolderName != null){
					String[] localFolders = new String[] {(productHome + File.separator + "logs"+ File.separator + "gpoPolicies"+ File.separator + sessionSpecificFolderName),(productHome + File.separator + "temp"+ File.separator + sessionSpecificFolderName)};
					for(String localGPOPath : localFolders) {
						try {
							File file = new File(localGPOPath);
							if(file.exists()) {
								FileUtils.cleanDirectory(file);
								file.delete();
							} 
						}
						catch(Exception e2){
							e2.printStackTrace();
						}
					}
				}
			}
			//GPOSettingState table
			CommonUtil.getPersistence() .delete(new Criteria(Column.getColumn("GPOSettingState", "SESSION_ID") ,sessionId  , 0));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds the scope and delegation view of one GPO. The permissions read by
     * getObjectPermissions give the delegation entries, security filters and denied objects, whose
     * SIDs are resolved to account names. The reply carries filters, the delegation and
     * security-filtering descriptors, WMI filter choices, resolvedSids, and the delegated and
     * denied permission maps in encrypted form for updateScope and updateDelegation to send back.
     * Sections for which authorizationDetails is false are left out.
     */
    public static JSONObject getScopeAndDelegation(String gpoDN, JSONObject authorizationDetails, ADMPAuthObject authObject, String domainName, Long loginId, AdventNetResourceBundle rb){
        JSONObject result = new JSONObject();
        ArrayList linksAppliedOUs = new ArrayList();
        boolean isDelegationAuthorized = authorizationDetails.getBoolean("isDelegationAuthorized");
        boolean isSecurityFilteringAuthorized = authorizationDetails.getBoolean("isSecurityFilteringAuthorized");
        boolean isWMIFilteringAuthorized = authorizationDetails.getBoolean("isWMIFilteringAuthorized");
        try{
                
            // The GPO's permissions are read only when delegation or security filtering may be
            // shown; WMI filtering alone skips that read.
            if(isDelegationAuthorized || isSecurityFilteringAuthorized){
                Properties domainDetails = ADHandler.getDomainDetails(domainName,loginId);
                ArrayList<String> onlyDelegSamList = new ArrayList<>();
                ArrayList<String> securityFilters = new ArrayList<>();
                ArrayList<String> sidsToBeResolved = new ArrayList<>();
                ArrayList<String> deniedObjects = new ArrayList<>();
                HashMap delegatedDeniedPermMap = new HashMap();
                ArrayList resolvedSids = new ArrayList();
                JSONObject delegatedPermissions = getObjectPermissions(gpoDN, domainName, loginId,domainDetails, securityFilters,sidsToBeResolved, deniedObjects,delegatedDeniedPermMap,resolvedSids);
                JSONObject delegatedDeniedPermissions = new JSONObject(delegatedDeniedPermMap);
                JSONObject prop;
                HashMap<String,String> sidVsSam = new HashMap<>();
                // Names are resolved with the object type prepended, so sidString looks like
                // 2_S-1-5-32-544; substring(2) drops the two-character type prefix to key the map
                // by the bare SID.
                JSONArray objectDetailsList = getObjectDetailsFromSam(sidsToBeResolved, domainDetails, true); //Resolving all objects to sam using AD
                for(Object obj : objectDetailsList){
                    prop = (JSONObject) obj;
                    sidVsSam.put(prop.getString("sidString").substring(2), prop.getString("samAccountName"));
                }
                JSONArray samList = new JSONArray();
                for(String sf : securityFilters){
                    // Security filter entries that are SIDs are shown by account name when
                    // resolution found one.
                    sf=isSID(sf)?sidVsSam.get(sf):sf;
                    samList.put(sf );
                }
               
                result.put("filters",samList);
                Set<String> keys = delegatedPermissions.keySet();
                JSONObject samVsPerm = new JSONObject();
                for(String key:keys){
                    String permission = (String) delegatedPermissions.get(key);
                    // Delegation entries keyed by a SID are re-keyed by account name when
                    // resolution found one, so the UI and onlyDelegSamList use names where
                    // possible.
                    key=isSID(key)&&sidVsSam.containsKey(key)?sidVsSam.get(key):key;
                    samVsPerm.put(key, permission);
                    onlyDelegSamList.add(key);
                }
                // The permission maps travel to the client encrypted and come back unchanged in
                // updateScope and updateDelegation, which decrypt them to know the state before
                // the edit.
                result.put("delegatedDeniedPermissions", CommonUtil.encrypt(delegatedDeniedPermissions.toString()));
                result.put("resolvedSids",resolvedSids);
                result.put("permissions",CommonUtil.encrypt(samVsPerm.toString()));
                if(isDelegationAuthorized){
                    JSONObject delegationDetails = getDelegationDetails(delegatedPermissions, onlyDelegSamList, domainName, authObject, loginId,rb);
                    result.put("delegation", delegationDetails);
                }
                if(isSecurityFilteringAuthorized){
                    // Security filters and denied objects are both picked from the same resolved
                    // list, each keeping only the entries of its own trustee list.
                    JSONObject securityFilterDetails = getSecurityFilterDetails(securityFilters, domainName, authObject, loginId, objectDetailsList);
                    JSONObject deniedObjectDetails = getSecurityFilterDetails(deniedObjects, domainName, authObject, loginId, objectDetailsList);
                    result.put("securityFiltering", securityFilterDetails);
                    result.put("deniedObjects", deniedObjectDetails);
                }
            }
            // WMI filter choices are added independently of the permission sections.
            if(isWMIFilteringAuthorized){
                JSONObject availableWMIFilters = getAppliedWMIFilter(gpoDN, domainName, loginId,rb);
                result.put("wmiFiltering", availableWMIFilters);
            }
                
            result.put("msgType", "success");
            result.put("msg", "success");
        }
        catch(LocalizedException e){
            // A localized failure puts its message and msgType error into the reply; any other
            // failure leaves the reply without msgType.
            result.put("msg", e.getMessage(rb));
            result.put("msgType", "error");
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

     /**
      * Treats any text starting with "S-" as a SID, case-sensitive, so an account name that begins
      * with "S-" is also taken for one.
      */
     public static boolean isSID(String str){
        return str.startsWith("S-");
    }

    /**
     * Sorts the GPO's access entries into delegated permissions (returned, trustee to
     * GpoEditDeleteModifySecurity, GpoEdit or GPORead), security filters (read plus apply), denied
     * objects (deny entries with the apply bit) and per-trustee denied masks. Every trustee,
     * stripped of its domain prefix, is added to sidsToBeResolved, and trustees that are not SIDs
     * also go to resolvedSids in full.
     */
    public static JSONObject getObjectPermissions(String gpoDN, String domainName, Long loginId, Properties domainDetails
    ,ArrayList<String> securityFilters,ArrayList<String> sidsToBeResolved, ArrayList<String>deniedObjects, HashMap delegatedDeniedPermMap, ArrayList resolvedSids)throws Exception{
        // Each mask is tested by ANDing with the constant and comparing for equality with it, so
        // all its bits must be present: a mask of 0xD0023 matches GpoEditAndModify, while 0x23
        // fails that test because 0x23 & 0xD0023 is 0x23, and then matches GpoEdit.
        Long GpoRead = 0x20014L; //131092
        Long GpoEdit = 0x23L; //35
        Long GpoEditAndModify = 0xD0023L; //852003
        Long GpoApply = 0x100L; //256
        String permission;
        HashSet<String> trusteesWithGpoApply = new HashSet<String>();
        HashSet<String> trusteesWithGpoRead = new HashSet<String>();
        JSONObject delegatedPermissions = new JSONObject();

        ArrayList permissions = ADHandler.getObjectPermissions(gpoDN,domainName,loginId,domainDetails);
        for(Object obj : permissions){
            Properties prop = (Properties) obj;
            Long accessMask = Long.valueOf(prop.getProperty("AccessMask"));
            String trustee = prop.getProperty("Trustee");
            // Trustees that are not SIDs are recorded before their domain prefix is stripped, so
            // resolvedSids holds text such as D\Alice.
            if(!isSID(trustee)){
                resolvedSids.add(trustee);
            }
            // The apply bit is tested on the raw mask; a mask of 0x100 or any mask with that bit
            // set counts as apply.
            boolean isGpoApply = ((Long.valueOf(accessMask&GpoApply)).equals(GpoApply));
            //Strip the domain prefix from the trustee
            trustee = trustee.substring(trustee.indexOf("\\")+1);
            // The part after the first backslash is kept, so D\Alice becomes Alice, and a trustee
            // without a backslash stays unchanged because indexOf gives -1 and the cut starts at
            // 0.
            sidsToBeResolved.add(trustee);//Resolved later using AD
            // Creator owner and creator group entries, by name or SID, are still queued for
            // resolution but take no part in the sorting.
            if(trustee.equalsIgnoreCase("CREATOR OWNER") || trustee.equalsIgnoreCase("S-1-3-0") || trustee.equalsIgnoreCase("CREATOR GROUP") || trustee.equalsIgnoreCase("S-1-3-1")){
                // creator owner / creator group entries are skipped
            }
            else if("Allow".equalsIgnoreCase(prop.getProperty("AceType"))){
                // An Allow entry with the apply bit only marks the trustee as applying; whether it
                // is a security filter is decided after the loop.
                if(isGpoApply){
                    trusteesWithGpoApply.add(trustee); 
                }else{
                    permission = null;
                    // The checks run from the widest permission down, so a mask holding both edit
                    // and read bits is recorded as the edit level.
                    if((Long.valueOf(accessMask & GpoEditAndModify)).equals(GpoEditAndModify)){
                        permission = "GpoEditDeleteModifySecurity";
                        trusteesWithGpoRead.add(trustee);
                    }else if((Long.valueOf(accessMask & GpoEdit)).equals(GpoEdit)){
                        permission = "GpoEdit";
                        trusteesWithGpoRead.add(trustee);
                    }
                    else if((Long.valueOf(accessMask&GpoRead)).equals(GpoRead)){
                        // A read-only Allow entry is only remembered; continue skips the put below
                        // so the trustee gets GPORead after the loop, when it is not a security
                        // filter.
                        trusteesWithGpoRead.add(trustee);
                        continue;
                    }
                    // When no mask matched, permission is still null, and org.json removes the key
                    // on a null value, so such an entry adds nothing and drops an earlier value
                    // stored for the same trustee.
                    delegatedPermissions.put(trustee, permission);
                }
            }
            else{
                // Every non-Allow entry adds its mask to the trustee's list, newest first: a first
                // deny of 256 gives [256], and a later deny of 32 gives [32, 256] because the
                // previous list is appended after the new mask.
                ArrayList newPermList=new ArrayList();
                newPermList.add(accessMask);
                ArrayList oldPermList = (ArrayList) delegatedDeniedPermMap.put(trustee,newPermList); 
                if(oldPermList!=null){
                  newPermList.addAll(oldPermList);    
                }

                // A deny entry with the apply bit also marks the trustee as a denied object.
                if(isGpoApply){
                    deniedObjects.add(trustee);
                }
            }
        }
        // After all entries: a trustee with both read and apply becomes a security filter, and one
        // with read but no delegated permission gets GPORead. A trustee with apply but no read
        // bits appears in neither list.
        Iterator<String> itr = trusteesWithGpoRead.iterator();
        String trustee;
        
        while(itr.hasNext()){
            trustee=itr.next();
            if(trusteesWithGpoApply.contains(trustee)){
                securityFilters.add(trustee);
            }else{
                if(!delegatedPermissions.has(trustee)){
                    delegatedPermissions.put(trustee            , "GPORead");
                }
            }
        }
        return delegatedPermissions;
    }

    /**
     * Builds the delegation editor descriptor for the UI: popup settings, the three basic
     * permissions with ids 1 to 3, and one row per trustee in delegatedTrustees whose container is
     * within the user's scope or whose DN is explicitly included. Trustees outside the scope are
     * hidden, but if any of them holds GpoEditDeleteModifySecurity the descriptor says so.
     * Failures are printed and the descriptor holds what was built so far.
     */
    public static JSONObject getDelegationDetails(JSONObject delegatedTrustees, ArrayList onlySamList, String domainName, ADMPAuthObject authObject, Long loginId, AdventNetResourceBundle rb){
        JSONObject securityDescriptor = new JSONObject();
        JSONObject trusteePopupDetails = new JSONObject();
        JSONObject sdDetails = new JSONObject();
        JSONArray trusteeRows = new JSONArray();
        JSONObject basicPermissions = new JSONObject();
        
        JSONArray filterValues = new JSONArray();
        JSONObject filterValue = new JSONObject();
        JSONObject popupDetails = new JSONObject();
        boolean doesExcludedTrusteesHasModifySecurityPermission = false;
        try{
            // Popup filter choices: all objects, users, groups and computers, each with a bundle
            // key as label.
            filterValue.put("label", "admp.common.text.all");
            filterValue.put("value", "");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.users");
            filterValue.put("value", "users");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.groups");
            filterValue.put("value", "groups");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.computers");
            filterValue.put("value", "computers");
            filterValues.put(filterValue);
            
            popupDetails.put("returnAs", "trusteesList");
            popupDetails.put("popupId", 316);
            popupDetails.put("popupObjectId", PopupSelectionConstants.MULTIPLE_AD_OBJECTS);
            popupDetails.put("TITLE", "jsp.search_main_page.choose_the_user_group_or_computer");
            popupDetails.put("filterValues", filterValues);
            
            trusteePopupDetails.put("defaultSelObjsTxt", "jsp.search_main_page.any_security_principal");
            trusteePopupDetails.put("popupDetails", popupDetails);
            trusteePopupDetails.put("domainName", domainName);
            
            sdDetails.put("hasAdvanced", false);
            sdDetails.put("hasAppliesToColumn", false);
            sdDetails.put("hasAceTypes", false);
            sdDetails.put("noCheckboxDropDown", true);
            
            JSONObject permission = new JSONObject();
            // Ids are handed out in order, GPORead 1, GpoEdit 2, GpoEditDeleteModifySecurity 3,
            // and accessStringVsPerm maps each access string to its id and display text for the
            // rows below.
            Integer basicPermId = 1;
            HashMap<String,Properties> accessStringVsPerm = new HashMap<>();
            Properties tempProp;
            
            permission.put("accessString", "GPORead");
            permission.put("isDefault", true);
            String permString= rb.getString("admp.native.reports.security_reports.permissions.accessperm_read");
            permission.put("text", permString);
            tempProp = new Properties();
            tempProp.put("permissionId", basicPermId.toString());
            tempProp.put("permissionName", permString);
            accessStringVsPerm.put("GPORead",tempProp);

            basicPermissions.put((basicPermId++).toString(),permission );
            
            permission = new JSONObject();
            permission.put("accessString", "GpoEdit");
            permission.put("isDefault", false);
            permString=  rb.getString("admp.mgmt.gpo_mgmt.edit_settings");
            permission.put("text", permString);
            tempProp = new Properties();
            tempProp.put("permissionId", basicPermId.toString());
            tempProp.put("permissionName", permString);
            accessStringVsPerm.put("GpoEdit",tempProp);
            basicPermissions.put((basicPermId++).toString(), permission);
            
            permission = new JSONObject();
            permission.put("accessString", "GpoEditDeleteModifySecurity");
            permission.put("isDefault", false);
            permString= rb.getString("admp.mgmt.gpo_mgmt.edit_settings_modify");
            permission.put("text",permString);
            tempProp = new Properties();
            tempProp.put("permissionId", basicPermId.toString());
            tempProp.put("permissionName", permString);
            accessStringVsPerm.put("GpoEditDeleteModifySecurity",tempProp);
            basicPermissions.put((basicPermId++).toString(), permission);
            
            
            if(delegatedTrustees.length()>0){
                Properties domainDetails = ADHandler.getDomainDetails(domainName,CommonUtil.ADMIN_LOGIN_ID);
                JSONObject trusteeRow;
                JSONObject selectedList;
                JSONObject objectProps;
                // Names are resolved without the type prefix, so sidString here is the bare SID
                // that delegation keys may also use.
                JSONArray objectDetailsList = getObjectDetailsFromSam(onlySamList, domainDetails, false);
                Iterator itr;
                String permissionString;
                String sidString;
                String samAccountName;
                String dn;
                String ouName;
                boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                // Explicit exclude and include lists of this login override the OU scope: an
                // excluded DN is never shown and an included DN is always shown.
                ArrayList excludedArr = ADHandler.getObjectList("EXCLUDE",loginId);
                ArrayList includedArr = ADHandler.getObjectList("INCLUDE",loginId);
                
                
                // The OU scope for OU-based delegation is the delegated map for action id 1821.
                HashMap delegatedOUsForGPODeleg = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1821L, authObject);
                itr = objectDetailsList.iterator();
                while(itr.hasNext()){
                    trusteeRow = new JSONObject();
                    selectedList = new JSONObject();
                    objectProps = (JSONObject) itr.next();
                    sidString = objectProps.getString("sidString");
                    samAccountName = objectProps.getString("samAccountName");
                    dn = objectProps.getString("distinguishedName");
                    // Scope is judged on the container of the trustee, taken from its DN.
                    ouName = StrUtil.getContainerDNFromDN(dn);
                    
                    // An excluded trustee is skipped without a row and without counting toward the
                    // hidden-permission flag.
                    if(excludedArr.contains(dn)){
                    }
                    else if(isOUBasedDelegation){
                        // Under OU-based delegation a row is built when the container is in the
                        // delegated scope or the DN is included; otherwise the trustee is hidden
                        // and only checked for the top permission.
                        if(HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForGPODeleg, true)||includedArr.contains(dn)){
                            selectedList.put(sidString, samAccountName);
                            trusteeRow.put("selectedList", selectedList);
                            trusteeRow.put("trusteeId", sidString);
                            trusteeRow.put("name", samAccountName);
                            // The permission is looked up by account name first and then by SID. A
                            // trustee found under neither key makes getString throw, and a
                            // permission outside the three known ones leaves tempProp null; either
                            // failure ends the descriptor where it stood.
                            if(delegatedTrustees.has(samAccountName)){
                                trusteeRow.put("permission", delegatedTrustees.getString(samAccountName));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(samAccountName));
                            }
                            else{
                                trusteeRow.put("permission", delegatedTrustees.getString(sidString));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(sidString));
                            }
                            trusteeRow.put("permString", tempProp.getProperty("permissionName"));
                            trusteeRow.put("basicPermissionId", tempProp.get("permissionId"));
                            trusteeRows.put(trusteeRow);
                        }
                        else{
                            permissionString = "";
                            if(delegatedTrustees.has(samAccountName)){
                                permissionString=delegatedTrustees.getString(samAccountName);
                            }
                            else if(delegatedTrustees.has(sidString)){
                                permissionString=delegatedTrustees.getString(sidString);
                            }
                            // A hidden trustee with the widest permission sets the flag sent to
                            // the UI under doesExcludedTrusteesHasModifySecurityPermission.
                            if(permissionString.equalsIgnoreCase("GpoEditDeleteModifySecurity"))
                                doesExcludedTrusteesHasModifySecurityPermission=true;
                        }
                    }
                    else if(HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName)||includedArr.contains(dn)){
                        selectedList.put(sidString, samAccountName);
                        trusteeRow.put("selectedList", selectedList);
                        trusteeRow.put("trusteeId", sidString);
                        trusteeRow.put("name", samAccountName);
                        if(delegatedTrustees.has(samAccountName)){
                                trusteeRow.put("permission", delegatedTrustees.getString(samAccountName));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(samAccountName));
                            }
                            else{
                                trusteeRow.put("permission", delegatedTrustees.getString(sidString));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(sidString));
                            }
                            trusteeRow.put("permString", tempProp.getProperty("permissionName"));
                            trusteeRow.put("basicPermissionId", tempProp.get("permissionId"));
                            trusteeRows.put(trusteeRow);
                    }
                    else{
                        // Same hidden-trustee check as in the OU-based branch, for the user's
                        // OU-list scope.
                        permissionString = "";
                        if(delegatedTrustees.has(samAccountName)){
                            permissionString=delegatedTrustees.getString(samAccountName);
                        }
                        else if(delegatedTrustees.has(sidString)){
                            permissionString=delegatedTrustees.getString(sidString);
                        }
                        if(permissionString.equalsIgnoreCase("GpoEditDeleteModifySecurity"))
                            doesExcludedTrusteesHasModifySecurityPermission=true;
                    }
                }
                // The last row gets isLast true.
                itr = trusteeRows.iterator();
                while(itr.hasNext()){
                    trusteeRow = (JSONObject) itr.next();
                    if(!itr.hasNext()){
                        trusteeRow.put("isLast", true);
                    }
                }
            }
        securityDescriptor.put("trusteePopupDetails", trusteePopupDetails);
        securityDescriptor.put("sdDetails", sdDetails);
        securityDescriptor.put("trusteeRows", trusteeRows);
        // The same row array goes out as both trusteeRows and oldTrusteeRows; updateDelegation
        // compares the edited rows with the returned old ones to find additions, changes and
        // removals.
        securityDescriptor.put("oldTrusteeRows", trusteeRows);
        securityDescriptor.put("appliesTo", new JSONObject());
        securityDescriptor.put("aceTypes", new JSONObject());
        securityDescriptor.put("basicPermissions", basicPermissions);
        securityDescriptor.put("doesExcludedTrusteesHasModifySecurityPermission", doesExcludedTrusteesHasModifySecurityPermission);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return securityDescriptor;
    }

    /**
     * Lists the domain's cached WMI filters with the one applied to the GPO marked isSelected,
     * followed by a {none} entry, and reports the applied id as originalSelected ({none} when no
     * filter is applied). The cache is refreshed from the directory when it is empty or lacks the
     * applied filter. A localized failure is rethrown; any other is printed and the partial
     * details returned.
     */
    public static JSONObject getAppliedWMIFilter(String gpoDN, String domainName, Long loginId, AdventNetResourceBundle rb) throws LocalizedException{
        JSONObject wmiFilterDetails = new JSONObject();
        JSONArray availableWMIFilters = new JSONArray();
        String appliedWMIFilterID = null;
        try{
            DataObject availableFiltersDobj = CommonUtil.getPersistence().get("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0));
            Properties appliedFilterProps = ADHandlerGPO.getAppliedWMIFilter(gpoDN, loginId, domainName); 
            
            // The refresh runs when the cache has no rows for the domain, or when a filter is
            // applied but its GUID is not among the cached rows.
            if(availableFiltersDobj.isEmpty() || ((!appliedFilterProps.isEmpty()) && availableFiltersDobj.getRow("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "OBJECT_GUID"), appliedFilterProps.getProperty("filterId"), 0)) == null)){
                
                updateWMIFilters(domainName, loginId);
                availableFiltersDobj = CommonUtil.getPersistence().get("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0));
            }
            // A missing filterId means no filter is applied, which the {none} entry below
            // reflects.
            if(appliedFilterProps.containsKey("filterId")){
                appliedWMIFilterID = appliedFilterProps.getProperty("filterId");
            }
            if(!availableFiltersDobj.isEmpty()){
                Iterator itr = availableFiltersDobj.getRows("ADSMWMIFilters");
                while(itr.hasNext()){
                    Row r = (Row) itr.next();
                    JSONObject availableWMIFilter = new JSONObject();
                    String availableWMIID = r.get("OBJECT_GUID").toString();
                    String availableWMIName = r.get("WMI_NAME").toString();
                    availableWMIFilter.put("filterId", availableWMIID);
                    availableWMIFilter.put("name", availableWMIName);
                    if(appliedWMIFilterID != null && availableWMIID.equalsIgnoreCase(appliedWMIFilterID)){
                        availableWMIFilter.put("isSelected", true);
                    }
                    availableWMIFilters.put(availableWMIFilter);
                }
            }
            JSONObject noneFilter = new JSONObject();
            // {none} is the id applyWMIFilter recognises as removing the filter; its label is the
            // localized none text in angle brackets.
            noneFilter.put("filterId", "{none}");
            noneFilter.put("name", "<"+rb.getString("admp.mgmt.fc_layout_common.text_none")+">");
            if(appliedWMIFilterID == null){
                noneFilter.put("isSelected", true);
                appliedWMIFilterID="{none}";
            }
            availableWMIFilters.put(noneFilter);
            wmiFilterDetails.put("originalSelected", appliedWMIFilterID);
            wmiFilterDetails.put("availableFilters", availableWMIFilters);
        }
        catch(LocalizedException le){
            // Localized failures are passed on so the caller can show their message.
            throw le;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return wmiFilterDetails;
    }

	/**
	 * Replaces the cached WMI filter rows of a domain with those read from the directory. The
	 * filters are read first, the old rows are deleted under syncObj, and the new rows are built;
	 * they are added only if a fresh read finds no rows for the domain, so rows inserted by
	 * another call in the meantime are not added twice. An empty directory reply leaves the domain
	 * with no rows.
	 */
	public static void updateWMIFilters(String domainName, Long loginId){
		try{
			DataObject newDobj = null;
			// The directory is read before anything is deleted, so a failed read leaves the old
			// rows in place.
			ArrayList wmiFilters = ADHandlerGPO.getWMIFilters(loginId, domainName);
			synchronized(syncObj){
				Criteria criteria =new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0);
				CommonUtil.getPersistence().delete(criteria);
			}
			for (Object obj : wmiFilters) {
				Properties wmiFilterProps = (Properties)obj;
				String wmiID = wmiFilterProps.getProperty("wmiID");
				Row r = new Row("ADSMWMIFilters");
				
				r.set("OBJECT_GUID", wmiID);
				r.set("WMI_NAME",wmiFilterProps.getProperty("wmiName"));
				r.set("DISTINGUISHED_NAME", wmiFilterProps.getProperty("distinguishedName"));
				
				r.set("DOMAIN_NAME", domainName);
				if(newDobj == null)
				{
					newDobj = CommonUtil.getPersistence().constructDataObject();
				}	
				newDobj.addRow(r);
			}
			// This read decides whether to insert: any rows already present for the domain mean
			// the new rows are discarded.
			DataObject existingDO = CommonUtil.getPersistence().get("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0));
			
			if(existingDO.isEmpty())
			{
				if(newDobj!=null){
					CommonUtil.getPersistence().add(newDobj);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the WMI filter cache of each listed domain in turn; a failure inside one domain is
	 * caught by updateWMIFilters and the loop goes on.
	 */
	public static void updateWmiFilters(ArrayList<String> domainList, Long loginId){
		try {
			for(int i=0; i<domainList.size(); i++){
				String domainName = domainList.get(i);
				updateWMIFilters(domainName, loginId);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Counts live GPOs of the listed domains whose WMI_ID meets comparator 9 against the set of
	 * cached filter GUIDs, and refreshes the cache of every listed domain when that count is
	 * non-zero.
	 */
	public static void getResolvedWmiFilters(ArrayList domainList, long loginId){
		try{
			SelectQuery subSq = new SelectQueryImpl(Table.getTable("ADSMWMIFilters"));
			subSq.addSelectColumn(Column.getColumn("ADSMWMIFilters", "OBJECT_GUID"));
			DerivedColumn derivedColumn = new DerivedColumn("OBJECT_GUID",subSq);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "WMI_ID").count());
			Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "WMI_ID"),derivedColumn,9);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"),domainList.toArray(),8));
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"),Integer.valueOf(1),0));
			sq.setCriteria(crit);
			Integer count = DBUtil.getCount(sq);
			// A null count fails the unboxing in this comparison, and the refresh is then skipped.
			if(count != 0){
				updateWmiFilters(domainList, loginId);
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the security-filtering descriptor: the resolved entries of objectDetailsList that
	 * appear in objectsList and pass the scope checks, plus popup settings whose selectedList maps
	 * each SID with type prefix to its account name. objectDetailsList is expected with
	 * type-prefixed SIDs, as getScopeAndDelegation resolves them. With an empty objectsList only
	 * the popup settings are filled.
	 */
	public static JSONObject getSecurityFilterDetails(ArrayList objectsList, String domainName, ADMPAuthObject authObject, Long loginId, JSONArray objectDetailsList){
		JSONObject securityFilterDetails = new JSONObject();
		try{
			JSONArray resultObjects = new JSONArray();
			// toList turns each JSONObject into a Map, and the HashSet drops entries that are
			// equal in every field.
			HashSet uniqueSet = new HashSet(objectDetailsList.toList());
			JSONObject sidVsSam = new JSONObject();
			JSONObject popupDetails = new JSONObject();
			if(objectsList.size()>0){
				
				ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
				
				Iterator itr = uniqueSet.iterator();
				HashMap props = null;
				HashMap delegatedOUsForSF = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1822L, authObject);			
				String dn = null;
				String sidString = null;
				String samAccountName = null;
				ArrayList excludedArr = ADHandler.getObjectList("EXCLUDE",loginId);
				ArrayList includedArr = ADHandler.getObjectList("INCLUDE",loginId);
				boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
				while(itr.hasNext()){
					props = (HashMap) itr.next();
					samAccountName = (String)props.get("samAccountName");
					sidString = (String)props.get("sidString");
					
					// An entry matches by account name or by its SID with the two-character type
					// prefix removed.
					if(objectsList.contains(samAccountName) || objectsList.contains(sidString.substring(2))){
						dn = (String)props.get("distinguishedName");
						String ouName = StrUtil.getContainerDNFromDN(dn);
						// Java binds && tighter than ||, so an entry is skipped when its DN is
						// excluded, or when it fails a scope test and is not explicitly included.
						// The scope test fails when, under OU-based delegation, the container is
						// outside the delegated map for action 1822, or when the container is not
						// an authorized OU; the second test applies in both modes.
						if(excludedArr.contains(dn) || (isOUDelegation && !HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForSF, true) || !HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName)) && !(!includedArr.isEmpty() && includedArr.contains(dn))){ 
							continue;
						}
						sidVsSam.put(sidString, samAccountName);
						resultObjects.put(props);
					}
				}
				
			}
			JSONArray filterValues = new JSONArray();
			JSONObject filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.all");
			filterValue.put("value", "");
			filterValues.put(filterValue);
			
			filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.users");
			filterValue.put("value", "users");
			filterValues.put(filterValue);
			
			filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.groups");
			filterValue.put("value", "groups");
			filterValues.put(filterValue);
			
			filterValue = new JSONObject();
			filterValue.put("label", "admp.common.text.computers");
			filterValue.put("value", "computers");
			filterValues.put(filterValue);

			
			// Popup and object type ids are fixed values passed to the UI as they are.
			popupDetails.put("popupId", 315);
			popupDetails.put("objectType", 270);
			popupDetails.put("filterValues", filterValues);
			popupDetails.put("domainName", domainName);
			popupDetails.put("selectedList", sidVsSam);
			securityFilterDetails.put("objectsList", resultObjects);
			securityFilterDetails.put("popupDetails", popupDetails);
		}catch(Exception e){
			e.printStackTrace();
		}
		return securityFilterDetails;
	}

	/**
	 * Maps each resolved bare SID to its account name; a later entry with the same SID replaces an
	 * earlier one.
	 */
	public static HashMap getSamFromSid(ArrayList sids, Properties domainDetails){
		HashMap<String,String> sidVsSam = new HashMap<String,String>();
		JSONArray jsonArray = getObjectDetailsFromSam(sids, domainDetails, false);
		for (Object obj : jsonArray) {
			JSONObject prop = (JSONObject)obj;
			sidVsSam.put(prop.getString("sidString"), prop.getString("samAccountName"));
		}
		return sidVsSam;
	}

	/**
	 * Resolves names or SIDs to directory details: account name, DN, object type, icon class and
	 * sidString, the last prefixed with 1_, 2_ or 3_ for user, group or computer when
	 * appendObjectType is true. Well-known principals are answered from the two lists below
	 * without a directory search; everything else is searched in batches of up to ten under the
	 * domain's default naming context. Entries the directory does not return are left out of the
	 * result.
	 */
	public static JSONArray getObjectDetailsFromSam(ArrayList samList, Properties domainDetails, boolean appendObjectType) {
		ArrayList list = new ArrayList();
		JSONArray objectPropsList = new JSONArray();
		/**
		 *  Fetch Object SIDs from AD
		 *  List of SAM and corresponding object SIDs + other details
		 */
		List wellKnownPrincipals = Arrays
				.asList(new String[] { "enterprise domain controllers",
						"authenticated users", "system", "everyone",
						"creator owner", "creator group", "network", "batch",
						"interactive", "service", "anonymous logon", "dialup",
						"proxy", "restricted", "terminal server user",
						"local service", "network service", "this organization",
						"remote interactive logon", "console logon",
						"owner rights", "iusr", "schannel authentication",
						"digest authentication", "ntlm authentication",
						"other organization",
						"key property attestation",
						"authentication authority asserted identity",
						"fresh public key identity", "key trust identity",
						"key property multi-factor authentication", "self",
						"service asserted identity" });

		// This list is paired with the name list by position, so the name at index i and the SID
		// at index i describe the same principal, for example "everyone" and S-1-1-0 at index 3.
		List wellKnownPrincipalsSID = Arrays
				.asList(new String[] { "S-1-5-9", "S-1-5-11", "S-1-5-18",
						"S-1-1-0", "S-1-3-0", "S-1-3-1", "S-1-5-2", "S-1-5-3",
						"S-1-5-4", "S-1-5-6", "S-1-5-7", "S-1-5-1", "S-1-5-8",
						"S-1-5-12", "S-1-5-13", "S-1-5-19", "S-1-5-20",
						"S-1-5-15", "S-1-5-14", "S-1-2-1", "S-1-3-4",
						"S-1-5-17", "S-1-5-64-14", "S-1-5-64-21",
						"S-1-5-64-10", "S-1-5-1000", "S-1-18-6", "S-1-18-1",
						"S-1-18-3", "S-1-18-4", "S-1-18-5", "S-1-5-10",
						"S-1-18-2" });

		ArrayList attributeList = new ArrayList(4);
		attributeList.add("objectClass");
		attributeList.add("objectCategory");
		attributeList.add("objectSid");
		attributeList.add("samAccountName");
		attributeList.add("distinguishedName");
		String searchString = "";
		Iterator itr = samList.iterator();
		String samOrSid;
		int count = 0;
		while (itr.hasNext()) {
			samOrSid = (String) itr.next();
			// Names are matched in lower case against the name list, SIDs exactly against the SID
			// list.
			if (wellKnownPrincipals.contains(samOrSid.toLowerCase())
					|| wellKnownPrincipalsSID.contains(samOrSid)) {
				String sidString = null;
				String samAccountName = null;
				JSONObject objectProps = new JSONObject();
				if (wellKnownPrincipals.contains(samOrSid.toLowerCase())) {
					sidString = (String) wellKnownPrincipalsSID
							.get(wellKnownPrincipals.indexOf(samOrSid
									.toLowerCase()));
					samAccountName = samOrSid;
				}
				else {
					samAccountName = (String) wellKnownPrincipals
							.get(wellKnownPrincipalsSID.indexOf(samOrSid));
					sidString = samOrSid;
				}
				objectProps.put("samAccountName", samAccountName);
				// Well-known principals are typed as groups, so the prefix is 2_.
				if (appendObjectType)
					objectProps.put("sidString", "2_" + sidString);
				else
					objectProps.put("sidString", sidString);
				objectProps.put("objectType", "group");
				objectProps.put("iconClass", "icn-gpo-group");
				// The DN is built rather than searched: CN=<name>,CN=WellKnown Security
				// Principals,CN=Configuration, followed by the domain's default naming context.
				objectProps.put("distinguishedName",
						"CN=" + samAccountName
								+ ",CN=WellKnown Security Principals,CN=Configuration,"
								+ domainDetails
										.getProperty("DEFAULT_NAMING_CONTEXT"));
				objectPropsList.put(objectProps);
			}
			else {
				// Each value is escaped and tried both as sAMAccountName and as objectSid inside
				// the same filter.
				String filterValue = escapeLDAPFilterValue(samOrSid);
				searchString += "(samAccountName=" + filterValue + ")(objectSid="
						+ filterValue + ")";
				++count;
				// A batch is sent when ten values have been collected or the iterator is
				// exhausted; 23 names give batches of 10, 10 and 3, each wrapped in (|...).
				if ((count == 10) || !itr.hasNext()) {
					searchString = "(|" + searchString + ")";
					list.addAll(ADHandler.getObjectsWithOutListener(
							domainDetails, domainDetails
									.getProperty("DEFAULT_NAMING_CONTEXT"),
							attributeList, searchString));
					searchString = "";
					count = 0;
				}
			}
		}
		// When the last input was a well-known principal, the final batch was not sent inside the
		// loop, so it is sent here.
		if (!searchString.isEmpty()) {
			searchString = "(|" + searchString + ")";
			list.addAll(ADHandler.getObjectsWithOutListener(domainDetails,
					domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),
					attributeList, searchString));
		}
		/**
		 * Processing search result
		 */
		int size = list.size();
		// Each search result becomes one JSON entry, whatever its type.
		for (int i = 0; i < size; i++) {
			JSONObject objectProps = new JSONObject();
			Properties p = (Properties) list.get(i);
			String objectClass = StrUtil.getString(p, "objectClass");
			String objectCategory = StrUtil.getString(p, "objectCategory");
			String objectSID = StrUtil.getString(p, "objectSid");
			String samAccountName = StrUtil.getString(p, "samAccountName");
			objectProps.put("samAccountName", samAccountName);
			objectProps.put("distinguishedName",
					StrUtil.getString(p, "distinguishedName"));
			String objectTypeAppended = null;
			// A user needs both an objectClass containing user and an objectCategory containing
			// person; otherwise the category decides between group and computer.
			if (objectClass.toLowerCase().contains("user")
					&& objectCategory.toLowerCase().contains("person")) {
				objectProps.put("objectType", "user");
				objectTypeAppended = "1_" + objectSID;
				objectProps.put("iconClass", "icn-user");
			}
			else if (objectCategory.toLowerCase().contains("group")) {
				objectProps.put("objectType", "group");
				objectTypeAppended = "2_" + objectSID;
				objectProps.put("iconClass", "icn-gpo-group");
			}
			else if (objectCategory.toLowerCase().contains("computer")) {
				objectProps.put("objectType", "computer");
				objectTypeAppended = "3_" + objectSID;
				objectProps.put("iconClass", "icn-mon-comm");
			}
			else {
				// An entry that is none of the three kinds is logged and still added, with no
				// objectType and, when appendObjectType is true, no sidString, since org.json
				// drops keys with null values.
				logger.log(Level.INFO,
						"Object details fetched from AD for samAccountName :: "
								+ samAccountName
								+ " is not a user, group or computer. Properties :: "
								+ p);
			}
			if (appendObjectType) {
				objectProps.put("sidString", objectTypeAppended);
			}
			else {
				objectProps.put("sidString", objectSID);
			}
			objectPropsList.put(objectProps);
		}
		return objectPropsList;
	} 

	/**
	 * Escapes the characters that are special in LDAP search filter values as a backslash and two
	 * hex digits, so a*b becomes a\2ab and (x) becomes \28x\29; all other characters are copied.
	 */
	private static String escapeLDAPFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Applies the given access entries to the GPO named by params.gpoDN and returns the native
	 * result. An empty list returns null without a call. A localized failure becomes Properties
	 * with NativeErrorMsg and msgType Error, using the detailed message when it has one; other
	 * failures are thrown.
	 */
	public static Properties setObjectPermissions(ArrayList trusteesList, JSONObject params, Long loginId, String domainName, AdventNetResourceBundle rb) throws Exception {
		Properties nativeDOResult = null;
		if(trusteesList.size()>0){
			try {
				nativeDOResult = ADHandlerGPO.setObjectPermissions(params.getString("gpoDN"),trusteesList,domainName, loginId);
			} catch (LocalizedException ex) {
				ex.printStackTrace();
				nativeDOResult = new Properties();
				// The detailed message is preferred and the general message used when the details
				// give an empty string.
				if(ex.getErrorMsgList() != null)
				{
					String err = ex.getMsgFromDetails(rb).isEmpty() ? ex.getMessage(rb) : ex.getMsgFromDetails(rb);

					nativeDOResult.put("NativeErrorMsg", err);
					nativeDOResult.put("msgType", "Error");
				}
				else
				{
					nativeDOResult.put("NativeErrorMsg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
					nativeDOResult.put("msgType", "Error");
				}
			}
		}
		return nativeDOResult;
	}

	/**
	 * Splits scope entries into those the user may change and those refused, returned under
	 * authorizedList and unAuthorizedObjects; refused entries carry a RESULT text. Entries whose
	 * name equals their SID are renamed to the resolved account name, and samVsSid, addedList and
	 * newList are updated to match. With isDeny the SID comes from TARGET_SID; otherwise it is
	 * looked up in samVsSid by name and its type prefix removed.
	 */
	public static Hashtable getAuthorizedResults(ArrayList objectsList , HashMap samVsSid,  JSONObject sidVsActualSam, ArrayList addedList, JSONObject newList, DataObject sidDO, String sidTableName, JSONObject sidVsDN, AdventNetResourceBundle rb, String domainName, ADMPAuthObject authObject, Long loginId, Boolean isDeny, ArrayList<String> resolvedSids) throws Exception{
		Hashtable authorizedResult = new Hashtable();
		boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		HashMap delegatedOUsForSF = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1822L, authObject);
		ArrayList unAuthorizedObjects = new ArrayList();
		ArrayList authorizedList = new ArrayList();
		Iterator itr = objectsList.iterator();
		while(itr.hasNext()){
			Properties tempProps = (Properties)itr.next();
			String sam = tempProps.getProperty("TARGET_NAME");
			String sidWithObjectType = null;
			String actualSid = null;
			// In deny mode a resolved name of the form D\Alice whose part after the backslash
			// equals the entry's name replaces TARGET_NAME and marks the entry resolved; the sam
			// variable keeps the short form for the checks below.
			if (isDeny) {
				sidWithObjectType = tempProps.getProperty("TARGET_SID");
				actualSid = sidWithObjectType;
				for (int i=0; i<resolvedSids.size(); i++) {
					String resSid  = resolvedSids.get(i);
					if(resSid.substring(resSid.indexOf("\\")+1).equalsIgnoreCase(sam)){
						tempProps.put("TARGET_NAME", resSid);
						tempProps.put("IS_RESOLVED", "true");
						break;
					}
				}
			}
			else {
				// Outside deny mode samVsSid must hold the name, with a SID such as 1_S-1-5-21-9,
				// whose first two characters are dropped.
				sidWithObjectType = (String)samVsSid.get(sam);
				actualSid = sidWithObjectType.substring(2);
			}
			// Needed only in case of unresolved SIDs
			if(sam.equalsIgnoreCase(actualSid)){
				// An unresolved entry, whose name is its SID, takes the account name found by the
				// directory search; samVsSid is re-keyed from the SID to that name. A SID the
				// search did not return makes the JSON lookup throw out of this method.
				sam = (String)sidVsActualSam.get(actualSid);
				tempProps.put("TARGET_NAME", sam);
				samVsSid.remove(actualSid);
				samVsSid.put(sam, sidWithObjectType);
				addedList.add(tempProps);
				newList.put(sidWithObjectType, sam);
			}

			// Authorization check
			Row row = sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName,"SID_STRING"),actualSid,0));
			// The DN comes from the domain's SID table, then from the directory search, and an
			// entry found in neither is refused as not found.
			String dn = null;
			if (row != null) {
				dn = (String)row.get("DN_STRING");
			} else {
				// fallback to AD resolved SIDs for unresolved
				if(sidVsDN.has(actualSid)) {
					dn = sidVsDN.getString(actualSid);
				} else {
					tempProps.put("RESULT", rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
					unAuthorizedObjects.add(tempProps);
					continue;
				}
			}

			String ouName = StrUtil.getContainerDNFromDN(dn);
			boolean isAuthorized = true;
			// The container of the DN is checked against the delegated map for action 1822 under
			// OU-based delegation, and against the user's authorized OUs otherwise.
			if(isOUBasedDelegation){
				if(!HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForSF, true)){
					isAuthorized = false;
				}
			} else {
				if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName)){
					isAuthorized = false;
				}
			}
			if(isAuthorized) {
				authorizedList.add(tempProps);
			} else {
				tempProps.put("RESULT", rb.getString("client.reports.ReportMgmtHandler.access_denied"));
				unAuthorizedObjects.add(tempProps);
			}
		}
		authorizedResult.put("authorizedList", authorizedList);
		authorizedResult.put("unAuthorizedObjects", unAuthorizedObjects);
		return authorizedResult;
	}

	/**
	 * Updates the WMI filter, security filters and denied objects of a GPO and
	 * builds the result message for the UI.
	 */
	public static JSONObject updateScope(JSONObject params,JSONObject authorizationDetails,Long loginId,String memberHostName,ADMPAuthObject authObject, AdventNetResourceBundle rb) {
		// Applies the WMI filter, security filter and denied object edits of one GPO and builds
		// the UI reply: message and msgType, the reconciled filter and denied-object lists, the
		// updated encrypted denied-permission map and the WMI filter state. Old and new maps from
		// the client are compared so only differences are sent to the directory, after resolving
		// SIDs and checking scope. All changes are audited before the reply is built. A localized
		// failure becomes an error message; other failures leave the partial reply.
		JSONObject returnResult = new JSONObject();
		JSONObject wmiResult = null;
		// The encrypted map produced by getScopeAndDelegation comes back here: bare SID to the
		// list of denied masks.
		JSONObject delegatedDeniedPerms=new JSONObject(CommonUtil.decrypt(params.getString("delegatedDeniedPermissions")));
		ArrayList resolvedSids = new ArrayList(params.getJSONArray("resolvedSids").toList());
		JSONObject sfResult = new JSONObject();
		JSONObject doResult = new JSONObject();
		Properties nativeSFResult = null, nativeDOResult = null;
		DataObject sidDO = null;
		JSONObject newDeniedObjects=null,oldDeniedObjects=null;
		JSONObject newSecurityFilters=null,oldSecurityFilters=null;
		ArrayList newSFList = new ArrayList();
		ArrayList newDOList = new ArrayList();
		ArrayList addedList = new ArrayList();
		ArrayList removedList = new ArrayList();
		HashMap<String, String> samVsSid = new HashMap<>();
		HashMap<String, String> sidVsSam = new HashMap<>(); 
		ArrayList sidsToBeResolved = new ArrayList();
		JSONObject sidVsActualSam = new JSONObject(); 
		JSONObject sidVsDN = new JSONObject();
		boolean securityFilterError = false, isSFModified = false;
		ArrayList allSidsList = new ArrayList();
		ArrayList addedDOList=new ArrayList();
		ArrayList removedDOList=new ArrayList();
		ArrayList addedDOResult=new ArrayList();
		ArrayList removedDOResult=new ArrayList();
		ArrayList commonSidList = new ArrayList();
		
		try {
			String gpoName = params.getString("gpoName");
			String domainName = params.getString("domainName");
			String sidTableName = CommonUtil.getSIDTableName(domainName);
			
			// The WMI change is applied independently of the permission edits and only when the
			// user is authorized for it.
			if(authorizationDetails.getBoolean("isWMIFilteringAuthorized")) {
				wmiResult = applyWMIFilter(params.getString("gpoDN"), params.getJSONObject("wmiFilter"), loginId, domainName, rb);
			}
			if(authorizationDetails.getBoolean("isSecurityFilteringAuthorized")) {
				
				// Each of the four maps takes a type-prefixed SID such as 2_S-1-5-11 as key and an
				// account name, or the bare SID when unresolved, as value.
				newDeniedObjects=params.getJSONObject("deniedObjects").getJSONObject("newDeniedObjects");
				oldDeniedObjects=params.getJSONObject("deniedObjects").getJSONObject("oldDeniedObjects");
				newSecurityFilters=params.getJSONObject("securityFilters").getJSONObject("newSecurityFilters");
				oldSecurityFilters=params.getJSONObject("securityFilters").getJSONObject("oldSecurityFilters");
				
				if(oldSecurityFilters.has("2_S-1-5-11")){  // remove the s-1-5-11 denyList object if removed from security filter
					if(!newSecurityFilters.has("2_S-1-5-11")) {
						oldDeniedObjects.put("2_S-1-5-11",oldSecurityFilters.get("2_S-1-5-11") );
					}
				}
				//denied objects kept unchanged need no update, unless they were security filters
				 Iterator<String> doKeys = newDeniedObjects.keys();
				 // Denied objects present before and after the edit need no change and are removed
				 // from the old map, so the old map ends up holding only removals; an entry that
				 // was also an old security filter is treated as a new denial.
				 String doSid;
				  while(doKeys.hasNext()) {
					   doSid = doKeys.next();
					   if(oldDeniedObjects.has(doSid) && !oldSecurityFilters.has(doSid)) {
						   oldDeniedObjects.remove(doSid);

					   }
					   else{
	
						 // Creator owner and creator group keys are never turned into access
						 // entries.
						 if(!doSid.equalsIgnoreCase("2_S-1-3-0") && !doSid.equalsIgnoreCase("2_S-1-3-1")){	 
						   Properties doValueProps = new Properties();
						   String doSam = newDeniedObjects.getString(doSid);
						   doValueProps.put("TARGET_NAME", doSam);
						   doValueProps.put("TARGET_SID", doSid.substring(2));
						   doValueProps.put("TARGET_TYPE", "apply");
						   // The access mask 256 equals the GpoApply constant 0x100 of
						   // getObjectPermissions, so the entry denies applying the GPO to this
						   // trustee.
						   doValueProps.put("ACCESS_MASK", 256L);
						   doValueProps.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
						   doValueProps.put("INHERIT_TYPE_FLAG",2L);
						   doValueProps.put("ACE_TYPE",6L);
						   doValueProps.put("ACE_TYPE_FLAG", 1L);
						   doValueProps.put("IS_RESOLVED", "false");
						   allSidsList.add(doSid.substring(2));
						   newDOList.add(doValueProps);
						   sidVsSam.put(doSid, doSam);
						   // An unresolved entry, whose name equals its SID, is queued for a
						   // directory search; only named entries go straight into the audited
						   // list.
						   if (doSam.equals(doSid.substring(2))) {
							   sidsToBeResolved.add(doSam);
						   }else {
							   addedDOList.add(doValueProps);
						   }
						 }
					   }
				  }	 //denied objects extracted from ui
				 
				 //denied objects which need to be removed
				Iterator<String> doKeysToRemoved = oldDeniedObjects.keys();
				   while(doKeysToRemoved.hasNext()) {
					   String sid = doKeysToRemoved.next();
					  // A denial removed because the trustee became a security filter is noted in
					  // commonSidList, so a failed removal of the denial is later treated as done.
					  if(newSecurityFilters.has(sid)){
						commonSidList.add(sid.substring(2));   
					  }
					  if (!sid.equalsIgnoreCase("2_S-1-3-0") && !sid.equalsIgnoreCase("2_S-1-3-1")){
						  Properties doValueProps = new Properties();
					   
					   doValueProps.put("TARGET_SID", sid.substring(2));
					   doValueProps.put("TARGET_NAME", oldDeniedObjects.getString(sid));
					   doValueProps.put("TARGET_TYPE", "deny");
					   doValueProps.put("ACCESS_MASK", 256L);
					   doValueProps.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
					   doValueProps.put("INHERIT_TYPE_FLAG",2L);
					   doValueProps.put("ACE_TYPE",6L);
					   doValueProps.put("ACE_TYPE_FLAG", 1L);
					   // A removed denial whose trustee was an old security filter is sent with
					   // ACE_TYPE 5 instead of 6.
					   if(oldSecurityFilters.has(sid)){
						   doValueProps.put("ACE_TYPE",5L);
					   }
					   doValueProps.put("IS_RESOLVED", "false");
					   
					   allSidsList.add(sid.substring(2));
					   removedDOList.add(doValueProps);
					   newDOList.add(doValueProps);
					   sidVsSam.put(sid, oldDeniedObjects.getString(sid));
					   
					   }
				   }
				   
				// Filters present before and after are removed from the old map; new ones become
				// GpoApply entries, and the type comes from the key's first character, 1 user, 2
				// group, 3 computer.
				Iterator<String> keys = newSecurityFilters.keys();
				   while(keys.hasNext()) {
					   String sid = keys.next();
					   if(oldSecurityFilters.has(sid)){
						   oldSecurityFilters.remove(sid);
					   }
					   else{
							if(!sid.equalsIgnoreCase("2_S-1-3-0") && !sid.equalsIgnoreCase("2_S-1-3-1")){	 
								   Properties valueProps = new Properties();
								   String sam = newSecurityFilters.getString(sid);
								   // Unresolved names are queued for a search and kept out of
								   // addedList until getAuthorizedResults renames them.
								   if (sam.equals(sid.substring(2))) {
									   sidsToBeResolved.add(sam);
								   }
								   valueProps.put("TARGET_NAME", sam);
								   valueProps.put("PERMISSION_LEVEL", "GpoApply");
								   if(sid.charAt(0) == '1') {
									   valueProps.put("TARGET_TYPE", "user");
								   }else if(sid.charAt(0) == '2') {
									   valueProps.put("TARGET_TYPE", "group");	  						   			
								   }else if(sid.charAt(0) == '3') {
									   valueProps.put("TARGET_TYPE", "computer");
								   }
								   newSFList.add(valueProps);
								   samVsSid.put(sam, sid);
								   if (!sam.equals(sid.substring(2))) {
									   addedList.add(valueProps);
								   }
						   }
				  }					   
				}
				   // Filters left in the old map are removals, sent with PERMISSION_LEVEL NONE;
				   // 2_S-1-5-11 and the creator keys are skipped here, and the first has its
				   // removal handled through the denied objects.
				   keys = oldSecurityFilters.keys();
				   while(keys.hasNext()) {  // all to be removed securityFilters
					   String sid = keys.next();
					   // Every old filter is entered in samVsSid, including skipped ones, so later
					   // lookups by name find a SID.
					   samVsSid.put(oldSecurityFilters.getString(sid), sid);
					   if (!sid.equalsIgnoreCase("2_S-1-5-11") && !sid.equalsIgnoreCase("2_S-1-3-0") && !sid.equalsIgnoreCase("2_S-1-3-1")){
						   Properties valueProps = new Properties();
						   valueProps.put("TARGET_NAME", oldSecurityFilters.getString(sid));
						   valueProps.put("PERMISSION_LEVEL", "NONE");
						   if(sid.charAt(0) == '1') {
							   valueProps.put("TARGET_TYPE", "user");
						   }else if(sid.charAt(0) == '2') {
							   valueProps.put("TARGET_TYPE", "group");	  						   			
						   }else if(sid.charAt(0) == '3') {
							   valueProps.put("TARGET_TYPE", "computer");
						   } 
						   newSFList.add(valueProps);
						   allSidsList.add(sid.substring(2));
						   removedList.add(valueProps);
					   }
				   }
				  // Directory work starts only when at least one filter or denied-object entry
				  // changed.
				  if(newSFList.size() > 0 || newDOList.size() > 0 ) {
					   
					   isSFModified = true;
					   ADHandler.getObjectList("INCLUDE", loginId);
                       Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
					   HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1822L, authObject);
						 // New filter SIDs are added to the lookup list so the SID table can give
						 // DNs for every entry involved.
						 Iterator<String> allSidVsSam = newSecurityFilters.keys();
					      while(allSidVsSam.hasNext()) {
					    	  allSidsList.add(allSidVsSam.next().substring(2));
					      }
					   Criteria sidCrit = new Criteria(Column.getColumn(sidTableName, "SID_STRING"), allSidsList.toArray(), 8);
					    sidDO =	CommonUtil.getPersistence().get(sidTableName, sidCrit);
						// When the SID table does not return one row per listed SID (for example,
						// because a SID is listed twice or is missing from the table), all of them
						// are resolved through the directory; removeAll before addAll avoids
						// double entries.
						if (sidDO.isEmpty() || sidDO.size(sidTableName) != allSidsList.size()) {
							sidsToBeResolved.removeAll(allSidsList);
							sidsToBeResolved.addAll(allSidsList);
						}
						if (!sidsToBeResolved.isEmpty()) {
							Properties domainDetails = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
							JSONArray jsonArr = getObjectDetailsFromSam(sidsToBeResolved, domainDetails, false);
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject tempJson = jsonArr.getJSONObject(i);
								String sid = tempJson.getString("sidString");
								sidVsActualSam.put(sid, tempJson.getString("samAccountName"));
								sidVsDN.put(sid, tempJson.getString("distinguishedName"));
							}
						}
						// Filters are authorized by name through samVsSid, denied objects in deny
						// mode by TARGET_SID.
						Hashtable authorizedSFResult=getAuthorizedResults(newSFList, samVsSid, sidVsActualSam, addedList, newSecurityFilters, sidDO, sidTableName, sidVsDN, rb, domainName, authObject, loginId,false,resolvedSids);
						Hashtable authorizedDOResult=getAuthorizedResults(newDOList, samVsSid, sidVsActualSam,addedDOList, newDeniedObjects, sidDO, sidTableName, sidVsDN, rb, domainName, authObject, loginId,true,resolvedSids);
				       JSONObject delegatedPerms=new JSONObject(CommonUtil.decrypt(params.getString("permissions")));
				       // Removed filters may need their delegated permission or denied masks
				       // written back; see getAdditionalPermsForSF.
				       Hashtable additionalPerm=getAdditionalPermsForSF((ArrayList)authorizedSFResult.get("authorizedList"),(ArrayList)authorizedDOResult.get("authorizedList"),delegatedPerms,delegatedDeniedPerms,samVsSid);
				       nativeSFResult = ADHandlerGPO.saveGPOPermissions(gpoName, (ArrayList)authorizedSFResult.get("authorizedList"), (ArrayList)additionalPerm.get("additionalList"), domainName, loginId);
				       // Denied-object changes are written separately from the filter changes and
				       // may fail on their own.
				       nativeDOResult = setObjectPermissions((ArrayList) authorizedDOResult.get("authorizedList"),params,loginId,domainName,rb);
					      ArrayList nativeDOAddedList;
					      if (oldSecurityFilters.has("2_S-1-5-11")) { // move the removal result of Authenticated Users from the denied objects result
					    	  nativeDOAddedList =(ArrayList) nativeDOResult.get("Removed"); // to the security filter result
					          for(Object obj : nativeDOAddedList ){
					        	 Properties p = (Properties) obj;
					        	 if(p.getProperty("TARGET_SID").equalsIgnoreCase("S-1-5-11")){
					        		   String result = p.getProperty("RESULT");
					        		  Properties sfprop = new Properties();
					        		  sfprop.put("TARGET_NAME",  sidVsSam.get("2_S-1-5-11"));
					        		  sfprop.put("TARGET_TYPE", "group");
					        		  sfprop.put("PERMISSION_LEVEL", "NONE");
									    sfprop.put("RESULT", result);
										ArrayList nativeSFRemovedList = (ArrayList)nativeSFResult.get("Removed");
										nativeSFRemovedList.add(sfprop);
									    nativeDOAddedList.remove(p);
										break;
								   }
							 }
						  }
					     // Refused entries are appended to the native Added lists so they are
					     // audited and reported with their RESULT text like any failed entry.
					     if(nativeDOResult != null && !nativeDOResult.containsKey("NativeErrorMsg")){
					      ArrayList addedDeniedProp =(ArrayList) nativeDOResult.get("Added");
                          addedDeniedProp.addAll((ArrayList) authorizedDOResult.get("unAuthorizedObjects"));
                       }
					      if(!nativeSFResult.containsKey("NativeErrorMsg")){
					       ArrayList addedProps =(ArrayList) nativeSFResult.get("Added");
                           addedProps.addAll((ArrayList) authorizedSFResult.get("unAuthorizedObjects"));
                       }
				   }
			}
			JSONObject resultSidsVsProps = null;
			// Auditing runs when any of the three operations was attempted; its return maps each
			// filter SID to the applied entry and its result.
			if(nativeSFResult != null || wmiResult!= null || nativeDOResult != null) {
				resultSidsVsProps = auditScopeDetails(gpoName, domainName, loginId, memberHostName, wmiResult, nativeSFResult, nativeDOResult, addedList, removedList,addedDOList, removedDOList,samVsSid, sidVsDN, sidDO, rb, commonSidList);
			}
			// The filter map is reconciled with the results: a failed removal puts the filter
			// back, a failed addition takes it out, and any failure marks the security-filter
			// error.
			if(newSecurityFilters != null && resultSidsVsProps != null) {
				Iterator<String> newKeys = resultSidsVsProps.keys();
				String sid;
				Properties p;
				JSONArray newSamList=new JSONArray();
			     while(newKeys.hasNext()) {
					sid = newKeys.next();
					p = Property.toProperties((JSONObject) resultSidsVsProps.get(sid));
					if( p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")){
						newSecurityFilters.put(sid, p.getProperty("TARGET_NAME"));
					}
					else if(newSecurityFilters.has(sid) && !p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")){
						newSecurityFilters.remove(sid);
					}
					if(!p.getProperty("RESULT").equalsIgnoreCase("Success")) {
						securityFilterError = true;
							}
						 }
						 // The list sent to the UI is rebuilt from the reconciled map, with icon
						 // and object type taken from the key's type prefix.
						 newKeys = newSecurityFilters.keys();
						 JSONArray newObjectDetailsList=new JSONArray();
						 JSONObject objectJSON = null;
							while(newKeys.hasNext()) {
								sid = newKeys.next();
								     objectJSON = new JSONObject();
									String iconClass = null, objectType = null;
									// A key with an unknown prefix gets the user icon and no
									// objectType, since the null value is dropped by org.json.
									switch(sid.charAt(0)){
										case '1' : {
											iconClass = "icn-user";
											objectType = "user";
											break;
										}
										case '2' : {
											iconClass = "icn-gpo-group";
											objectType = "group";
											break;
										}
										case '3' : {
											iconClass = "icn-mon-comm";
											objectType = "computer";
											break;
										}
										default : {
											iconClass = "icn-user";
											break;
										}
									}
									objectJSON.put("iconClass", iconClass);
									objectJSON.put("sidString", sid);
									objectJSON.put("samAccountName", newSecurityFilters.getString(sid));
									objectJSON.put("objectType", objectType);
									newObjectDetailsList.put(objectJSON);
									newSamList.put(newSecurityFilters.getString(sid));
								}
							 sfResult.put("filters", newSamList);
							 sfResult.put("objectDetailsList", newObjectDetailsList);
							 sfResult.put("selectedList", newSecurityFilters);
					       returnResult.put("sFilterResult", sfResult);
			}
					     boolean deniedObjectsError=false;
							ArrayList permList = new ArrayList();
							// Successful denials stay in the map and add 256 to the trustee's
							// denied masks; failed ones are taken out and flag the denied-objects
							// error. The type prefix comes from the SID table, with user, group
							// and computer mapped to 1_, 2_ and 3_.
							if(newDeniedObjects!=null && nativeDOResult != null && nativeDOResult.containsKey("Added")) {
								ArrayList nativeAddedList = (ArrayList)nativeDOResult.get("Added");
								for(Object obj : nativeAddedList) {
									Properties p = (Properties) obj;
								String sid = p.getProperty("TARGET_SID");
								String sam=null;
								String objectType=null;
								Row row  =  sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));			
								if(row != null) {
									objectType = (String)row.get("TYPE_STRING");
									if(objectType.equalsIgnoreCase("user")) {
										sid = "1_"+sid;
									}	
									else if(objectType.equalsIgnoreCase("group")){
										sid = "2_"+sid;
									}
									else if(objectType.equalsIgnoreCase("computer")){
										sid = "3_"+sid;
									} 
								}
									if(p.getProperty("RESULT").equalsIgnoreCase("success")) {
										sam = sidVsSam.get(sid);
										newDeniedObjects.put(sid, sam);
										// toMap turns the stored JSON array into a List, to which
										// the mask is appended before the list is stored back.
										permList = (ArrayList)delegatedDeniedPerms.toMap().getOrDefault(sid.substring(2), new ArrayList());
										permList.add(256);
										delegatedDeniedPerms.put(sid.substring(2),permList);
										
									}else {
										newDeniedObjects.remove(sid);
										deniedObjectsError = true;
									}
									 
								}
							 
							}
							// A removal counts as done when it succeeded or when the trustee is
							// now a security filter; then 256 is taken out of its masks. A failed
							// removal restores the entry and flags the error. Here
							// foreignSecurityPrincipal rows are typed as groups.
							if(newDeniedObjects!=null && nativeDOResult != null && nativeDOResult.containsKey("Removed")) {
								ArrayList nativeRemovedList = (ArrayList)nativeDOResult.get("Removed");
								for(Object obj : nativeRemovedList) {
									Properties p = (Properties) obj;
									String sam=null;
								String sid = p.getProperty("TARGET_SID");
								String objectType=null;
								Row row  =  sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));			
								if(row != null) {
									objectType = (String)row.get("TYPE_STRING");
									if(objectType.equalsIgnoreCase("user")) {
										sid = "1_"+sid;
									}	
									else if(objectType.equalsIgnoreCase("group") || objectType.equalsIgnoreCase("foreignSecurityPrincipal")){
										sid = "2_"+sid;
									}
									else if(objectType.equalsIgnoreCase("computer")){
										sid = "3_"+sid;
									} 
								}
								sam=sidVsSam.get(sid);
								if(p.getProperty("RESULT").equalsIgnoreCase("success") || (commonSidList.contains(sid.substring(2)) && newSecurityFilters.has(sid))) {
									newDeniedObjects.remove(sid);	

									permList = (ArrayList)delegatedDeniedPerms.toMap().getOrDefault(sid.substring(2), new ArrayList());
									permList.remove(Integer.valueOf(256));
									delegatedDeniedPerms.put(sid.substring(2),permList);
								}else if(!p.getProperty("RESULT").equalsIgnoreCase("success")){
									newDeniedObjects.put(sid, sam);
		        					deniedObjectsError = true;
								}
							}
						}
							// The reconciled denied-object map is sent back as the UI's new
							// selection.
							doResult.put("selectedList", newDeniedObjects);
							returnResult.put("doResult", doResult);
					
					
			// Message rules: WMI success with a successful scope edit gives the combined success
			// text, and all three failing give the combined error text; otherwise per-part texts
			// are joined, and a failure alongside a successful part lowers the type to warning.
			String msgType = "success";
			StringBuilder message = new StringBuilder();
			// A native failure of the filter save counts as a filter error even when every entry
			// looked successful.
			if(!securityFilterError && nativeSFResult != null && nativeSFResult.containsKey("NativeErrorMsg")) {
				securityFilterError = true;
			}
			  if(!deniedObjectsError && nativeDOResult != null && nativeDOResult.containsKey("NativeErrorMsg") && commonSidList.size() < 0) {
				securityFilterError = true;
			}
			if(wmiResult != null && !wmiResult.getString("msgType").equalsIgnoreCase("error") && (isSFModified && !securityFilterError && !deniedObjectsError)) {
				message.append(rb.getString("admp.mgmt.gpo_mgmt.success_gpo_scope"));
			}else if(wmiResult != null && wmiResult.getString("msgType").equalsIgnoreCase("error") && isSFModified && securityFilterError && deniedObjectsError)  {
				msgType = "error";
				message.append(rb.getString("admp.mgmt.gpo_mgmt.error_gpo_scope"));
			}else {
				
				if(isSFModified) {
					if(securityFilterError || deniedObjectsError) {						
						message.append(rb.getString("admp.mgmt.gpo_mgmt.error_gpo_sf"));
						 msgType = "error";
						if(wmiResult != null) {
							 msgType = "warning";
						}
					} else {
						message.append(rb.getString("admp.mgmt.gpo_mgmt.success_gpo_sf"));
					}
				}
				if(wmiResult != null) {
					if(!wmiResult.getString("msgType").equalsIgnoreCase("error")) {						
					message.append(rb.getString("admp.mgmt.gpo_mgmt.success_gpo_wf"));
					} else {
						message.append(rb.getString("admp.mgmt.gpo_mgmt.error_gpo_wf"));
						msgType = "error";
						if(isSFModified) {
							msgType = "warning";
						}
					}
				}
				// With no WMI change and no scope edit, the no-changes text is shown.
				if(wmiResult == null && !isSFModified && addedDOResult.size() == 0 && removedDOResult.size() == 0) {
					message.append(rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
				}
			}
	    
			returnResult.put("msgType", msgType);
			returnResult.put("message", message.toString());
			// The updated denied-mask map goes back encrypted so the next edit starts from the
			// state just written.
			returnResult.put("delegatedDeniedPermissions", CommonUtil.encrypt(delegatedDeniedPerms.toString()));
			if(wmiResult != null) {
				returnResult.put("wmiFilterResult", wmiResult.getJSONObject("wmiFilter"));
			}
			
		}catch(LocalizedException le) {
			// A localized failure replaces the message with its text and marks the reply as an
			// error.
			returnResult.put("message", le.getMessage(rb));
			returnResult.put("msgType", "error");
			le.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}

    /**
     * Collects the additional permissions to apply for security filtering entries whose permission level is NONE.
     *
     * @param sfList              Security filtering entries
     * @param diffListSddl        Deny ACE list; new deny ACEs are inserted at its start
     * @param delPermissions      Delegated permission level per trustee
     * @param deniedPermWithoutSF Denied access masks per SID
     * @param samVsSid            Mapping of Sam Name and corresponding SID
     * @return Hashtable holding "additionalList" and "additionalDeniedList"
     */
    private static Hashtable getAdditionalPermsForSF(ArrayList sfList, ArrayList diffListSddl, JSONObject delPermissions, JSONObject deniedPermWithoutSF, HashMap samVsSid) {
    	
        // For each authorized filter entry SHOULD_REPLACE is set false. A removed filter (NONE)
        // whose trustee holds a delegated permission other than GPORead gets a copy carrying that
        // permission in additionalList, so removing the filter keeps the delegation. Otherwise a
        // removed filter with denied masks gets one deny entry per mask inserted at the front of
        // diffListSddl, which is also returned as additionalDeniedList.
        ArrayList additionalSFListNative = new ArrayList();
        Hashtable additionalPerm=new Hashtable();
        try {
            JSONObject denyPermWithoutSF = deniedPermWithoutSF; //Denied permissions per SID
            JSONObject delegatedPermList = delPermissions;//Delegated permissions per trustee
            Iterator itr = sfList.iterator();
            while (itr.hasNext()) {
                Properties sfProp = (Properties) itr.next();

                String trustee = sfProp.getProperty("TARGET_NAME");
                String sfPerm = sfProp.getProperty("PERMISSION_LEVEL");
                sfProp.setProperty("SHOULD_REPLACE", String.valueOf(false));
                // samVsSid must hold every filter name, and the two-character type prefix is
                // dropped to reach the bare SID used by the denied-mask map.
                String sid = ((String) samVsSid.get(trustee)).substring(2);
                if (sfPerm.equalsIgnoreCase("NONE") && delegatedPermList.has(trustee) && !delegatedPermList.getString(trustee).equalsIgnoreCase("GPORead")) { //If SF None then check whether trustee has any GPO delegated permissions
                    Properties newProp = (Properties) sfProp.clone();
                    newProp.setProperty("PERMISSION_LEVEL", delegatedPermList.getString(trustee)); //GPO delegated permissions
                    additionalSFListNative.add(newProp);
                } else if (sfPerm.equalsIgnoreCase("NONE") && denyPermWithoutSF.has(sid)) {//If denied permissions exist for the trustee, add them again as deny ACEs
                    // Denied masks are stored as a JSON array of integers, for example [32, 256],
                    // giving two deny entries with ACCESS_MASK 32 and 256.
                    JSONArray permList = (JSONArray) denyPermWithoutSF.get(sid);
                    Properties doValueProps = new Properties(); //Properties for Deny Apply
                    doValueProps.put("TARGET_NAME", trustee);
                    doValueProps.put("TARGET_SID", sid);
                    doValueProps.put("INHERIT_TYPE_FLAG", 2l);
                    doValueProps.put("ACE_TYPE", 6l);
                    doValueProps.put("ACE_TYPE_FLAG", 1l);
                    doValueProps.put("SHOULD_REPLACE", "false");
                    doValueProps.put("TARGET_TYPE", "apply");
                    doValueProps.put("IS_RESOLVED", "false");
                    if (sfPerm.equalsIgnoreCase("GPOApply")) {
                        doValueProps.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
                    }
                    for (int i = 0; i < permList.length(); i++) { //Create ACES for Deny permission list
                        Properties newProp = (Properties) doValueProps.clone();
                        newProp.put("ACCESS_MASK", ((int) permList.get(i)) + 0L);
                        // Insertion at index 0 puts each new deny entry ahead of the existing
                        // ones, in reverse order of the mask list.
                        diffListSddl.add(0, newProp);
                    }
                }
            }
            additionalPerm.put("additionalList",additionalSFListNative);
            additionalPerm.put("additionalDeniedList",diffListSddl);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return additionalPerm;
    }

    /**
     * Adds users, groups, computer into the JSONObjects for auditing
     * @param addedOrRemoved JSONObject to hold additional or removed trustees DN
     * @param addedList Trustees list
     * @param domainName Domain whose SID table is looked up
     * @param sidDO SID information
     * @param sidVsDN Mapping of SID and corresponding DN
     * @param samVsSid Mapping of Sam Name and corresponding SID
     * @return Message describing the result
     */
    public static String addAuditDetails(JSONObject addedOrRemoved, final ArrayList addedList, final String domainName, final DataObject sidDO,final JSONObject sidVsDN,HashMap samVsSid, JSONObject commonFailedProps, Properties resultProp, AdventNetResourceBundle rb, ArrayList additionalCommFailProps) {
        // Passing null for the applied-entry map selects deny mode, where entries are read by
        // TARGET_SID and typed from the SID table.
        return addAuditDetails(addedOrRemoved,addedList,domainName,sidDO,sidVsDN,samVsSid,commonFailedProps,resultProp,rb,additionalCommFailProps, null);
    }

    /**
     * Adds users, groups, computer into the JSONObjects for auditing
     * @param addedOrRemoved JSONObject to hold additional or removed trustees DN
     * @param addedList Trustees list
     * @param domainName Domain whose SID table is looked up
     * @param sidDO SID information
     * @param sidVsDN Mapping of SID and corresponding DN
     * @param samVsSid Mapping of Sam Name and corresponding SID
     * @param sidVsAppliedProps if not null, the sids are updated to this json object from the addedList
     * @return Message describing the result
     */
    public static String addAuditDetails(JSONObject addedOrRemoved, final ArrayList addedList, final String domainName, final DataObject sidDO,final JSONObject sidVsDN,HashMap samVsSid, JSONObject commonFailedProps, Properties resultProp, AdventNetResourceBundle rb, ArrayList additionalCommFailProps, JSONObject sidVsAppliedProps) {
        // Sorts one result list into users, groups and computers by DN for the audit record and
        // collects failures by DN in commonFailedProps. The returned text starts as the success
        // message, is replaced by the native error when resultProp holds one, and becomes the
        // some-inputs-failed text after any failed entry.
        JSONArray users = new JSONArray();
        JSONArray groups = new JSONArray();
        JSONArray computers = new JSONArray();
        final String sidTableName = CommonUtil.getSIDTableName(domainName);
        Iterator it = addedList.iterator();
        String errorMessage = rb.getString("admp.mgmt.common.text.successfully_modified");
        // Without an applied-entry map the entries are denied objects keyed by SID; with one, they
        // are filters keyed by name, looked up in samVsSid, and each is stored in the map under
        // its type-prefixed SID.
        Boolean isDeny = sidVsAppliedProps == null;
        final String nameKey = isDeny ? "TARGET_SID" : "TARGET_NAME";
        if(resultProp != null && resultProp.containsKey("NativeErrorMsg")){
            errorMessage = resultProp.getProperty("NativeErrorMsg");
        }
        try {
            while (it.hasNext()) {
                Properties p = (Properties) it.next();
                String sid = p.getProperty(nameKey);
                String dn = null;
                if(!isDeny) {
                    sid = (String) samVsSid.get(p.getProperty(nameKey));
                    sidVsAppliedProps.put(sid, p);
                    sid = sid.substring(2);
                }
                // The DN comes from the SID table, then the directory search, and falls back to
                // the name or SID itself.
                Row row = sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));
                if (row != null) {
                    dn = (String) row.get("DN_STRING");
                } else {
                    if (sidVsDN.has(sid)) {
                        dn = sidVsDN.getString(sid);
                    } else {
                        dn = p.getProperty(nameKey);
                    }
                }
                // An entry counts as applied when its RESULT is success, when its SID is listed in
                // additionalCommFailProps, or when the whole operation reported a native error.
                if ((p.containsKey("RESULT") && p.getProperty("RESULT").equalsIgnoreCase("success")) || (additionalCommFailProps.size() > 0 && additionalCommFailProps.contains(sid)) || (resultProp != null && resultProp.containsKey("NativeErrorMsg"))) {
                    String type;
                    // In deny mode the type comes from the SID table row, so an entry without a
                    // row fails here and the loop ends.
                    if(isDeny) {
                        type = (String) row.get("TYPE_STRING");
                    } else {
                        type = p.getProperty("TARGET_TYPE");
                    }
                    if (type.equalsIgnoreCase("user")) {
                        users.put(dn);
                    } else if (type.equalsIgnoreCase("group") || type.equalsIgnoreCase("foreignSecurityPrincipal")) {
                        groups.put(dn);
                    } else if (type.equalsIgnoreCase("computer")) {
                        computers.put(dn);
                    }
                    // An entry whose name is listed in additionalCommFailProps resets the message
                    // to success.
                    if (additionalCommFailProps.size() > 0 && additionalCommFailProps.contains(p.getProperty("TARGET_NAME"))) {
                        errorMessage = rb.getString("admp.mgmt.common.text.successfully_modified");
                    }
                } else {
                    // A failure is recorded under the DN with its error code and result text.
                    errorMessage = rb.getString("admp.mgmt.gpo_mgmt.error_occurred_some_inputs");
                    commonFailedProps.put(dn, rb.getString("jsp.error_message.error_code") + ":" + p.getProperty("ERROR_CODE") + ";" + p.getProperty("RESULT"));
                }
                // The three arrays are stored once any of them has an entry, and stored again
                // after each later entry.
                if (users.length() > 0 || groups.length() != 0 || computers.length() != 0) {
                    addedOrRemoved.put("users", users);
                    addedOrRemoved.put("groups", groups);
                    addedOrRemoved.put("computers", computers);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Auditing the scope details
     * @param gpoName Name of the GPO to fill the audit details
     * @param domainName Domain name to fill the audit details
     * @param loginId Login id to fill the audit details
     * @param hostId Host name of the server
     * @param wmiResult Wmi filtering success JSONObject
     * @param securityFilterResult Security filtering result
     * @param nativeDOResult Denied permission results
     * @param newlyAddedPerms User added list
     * @param removedPerms User removed list
     * @param deniedList User denied list(Added only)
     * @param removedDeniedList User denied list(Removed only)
     * @param samVsSid Mapping of SID and SAM account name
     * @param sidVsDN Mapping of SID vs DN
     * @param sidDO Domain SID details
     * @param rb AdventNetResourceBundle instance
     * @param additionalCommFailProps SIDs or names treated as successfully modified
     * @return Mapping of SID and applied properties, or null
     */
    public static JSONObject auditScopeDetails(String gpoName,String domainName,Long loginId,String hostId,JSONObject wmiResult, Properties securityFilterResult, Properties nativeDOResult, ArrayList newlyAddedPerms, ArrayList removedPerms, ArrayList deniedList, ArrayList removedDeniedList, HashMap<String, String> samVsSid, JSONObject sidVsDN,DataObject sidDO, AdventNetResourceBundle rb, ArrayList additionalCommFailProps) {
        // Writes audit records for one scope update: WMI filtering first, then denied objects,
        // then allowed objects (security filters), all collected in one data object and saved by a
        // single update at the end. The returned map links each filter SID to its applied entry
        // and result; it is null when the filter save reported a native error or when no
        // permission results were given.
        JSONObject resultSidVsProps = null;
        try{
            Hashtable audit_info = new Hashtable();
            ArrayList modifiedAttrList = new ArrayList();
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Properties auditprop = new Properties();
            // A WMI change is audited with the bundle text named by the result's msg key and the
            // chosen filter name.
            if(wmiResult != null) {
                String errorMessage = rb.getString(wmiResult.getString("msg"));
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11007), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                audit_info.put("object_id", object_id);
                auditprop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.gpo_mgmt.applied_wmi_filter"));
                auditprop.put("ATTRIB_VALUE", wmiResult.getJSONObject("wmiFilter").getString("wmiName"));
                modifiedAttrList.add(auditprop);
                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_wmi_filtering"), gpoName, domainName, modifiedAttrList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                audit_info.put("error_msg", errorMessage);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            }
            JSONObject result=new JSONObject();
            if(securityFilterResult != null || nativeDOResult != null) {
                //auditing deny objects
                ArrayList addedList = newlyAddedPerms;
                ArrayList removedList = removedPerms;
                ArrayList addedDeniedList = deniedList;
                ArrayList removedDeniedList1 = removedDeniedList;
                resultSidVsProps = new JSONObject();
                String errorMessage = null;
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11006), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                JSONObject added=new JSONObject();
                JSONObject removed=new JSONObject();
                JSONObject commonFailedProps = new JSONObject();
                // Native denied-object results replace the lists passed in, so the audit shows
                // what the directory reported.
                if(nativeDOResult != null && !nativeDOResult.containsKey("NativeErrorMsg")){
                    addedDeniedList = (ArrayList) nativeDOResult.get("Added");
                    removedDeniedList1 = (ArrayList) nativeDOResult.get("Removed");
                } else if(nativeDOResult != null && additionalCommFailProps.size() < 0 || securityFilterResult != null && securityFilterResult.containsKey("NativeErrorMsg")){
                    // A failed filter save marks the record with ConnectionError.
                    result.put("ConnectionError",true);
                }
                // When both added and removed lists exist, the message from the removed pass is
                // the one kept.
                if (addedDeniedList != null && addedDeniedList.size() > 0) {
                    errorMessage = addAuditDetails(added, addedDeniedList, domainName, sidDO, sidVsDN, samVsSid, commonFailedProps, nativeDOResult, rb, additionalCommFailProps);
                }

                if (removedDeniedList1 != null && removedDeniedList1.size() > 0) {
                    errorMessage = addAuditDetails(removed, removedDeniedList1, domainName, sidDO, sidVsDN, samVsSid, commonFailedProps, nativeDOResult, rb, additionalCommFailProps);
                }


                result.put("Added",added);
                result.put("Removed",removed);
                result.put("Error",commonFailedProps);

                // The denied-object record is written only when there was something to report.
                if((addedDeniedList != null && addedDeniedList.size() > 0) || (removedDeniedList1 != null && removedDeniedList1.size()>0)) {
                    audit_info.put("object_id", object_id);
                    auditprop.put("ATTRIB_LDAP_NAME", "admp.common.title_denied_objects");
                    auditprop.put("ATTRIB_VALUE", result.toString());
                    modifiedAttrList.add(auditprop);
                    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_wmi_filtering"), gpoName, domainName, modifiedAttrList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                    audit_info.put("error_msg", errorMessage);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                // Fresh containers keep denied-object entries out of the allowed-objects record.
                added=new JSONObject();
                removed=new JSONObject();
                commonFailedProps = new JSONObject();
                //Common failed props for security filtering

                if(securityFilterResult != null && !securityFilterResult.containsKey("NativeErrorMsg")){
                    // Native filter results replace the lists passed in; after a native error the
                    // passed lists are kept and the record is marked with ConnectionError.
                    addedList = (ArrayList) securityFilterResult.get("Added");
                    removedList = (ArrayList) securityFilterResult.get("Removed");
                } else if(securityFilterResult != null){
                    result.put("ConnectionError",true);
                }

                if (addedList.size() > 0) {
                    errorMessage = addAuditDetails(added,addedList,domainName,sidDO,sidVsDN,samVsSid,commonFailedProps,securityFilterResult,rb,additionalCommFailProps, resultSidVsProps);
                }

                if (removedList.size() > 0) {
                    errorMessage = addAuditDetails(removed,removedList,domainName,sidDO,sidVsDN,samVsSid,commonFailedProps,securityFilterResult,rb,additionalCommFailProps, resultSidVsProps);
                }


                result.put("Added",added);
                result.put("Removed",removed);
                result.put("Error",commonFailedProps);

                // The allowed-objects record is written only when at least one filter was added or
                // removed.
                if((addedList.size() > 0 || removedList.size() > 0)) {
                    //auditing  allow objects
                    audit_info.put("object_id", object_id);
                    auditprop.put("ATTRIB_LDAP_NAME", "admp.common.title_allowed_objects");
                    auditprop.put("ATTRIB_VALUE", result.toString());
                    modifiedAttrList.add(auditprop);
                    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_security_filtering"), gpoName, domainName, modifiedAttrList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                    audit_info.put("error_msg", errorMessage);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                // After a native error the caller gets null, which makes updateScope skip
                // reconciling the filter list.
                if(securityFilterResult != null && securityFilterResult.containsKey("NativeErrorMsg")){
                    resultSidVsProps = null;
                }
            }
            // One update saves every audit row collected above.
            CommonUtil.getPersistence().update(auditDataObj);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return resultSidVsProps;
    }

    public static JSONObject updateDelegation(JSONObject params, String hostId, Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb) {
        // Applies delegation edits to one GPO. New rows are compared with the old ones by
        // trusteeId: new trustees and changed permissions are saved, and rows missing from the new
        // list are saved with NONE. Unresolved SIDs are looked up, entries are checked against the
        // user's scope for action 1821, then saved; denied masks of saved trustees are written
        // back, the change is audited and the rows are rebuilt from the results. An empty new list
        // is refused, and no differences return a no-changes message.
        JSONObject delegationResult = new JSONObject();
        try {
            String gpoName = params.getString("gpoName");
            // Denied masks per SID from the encrypted map sent by getScopeAndDelegation; they are
            // written back after a save that may have replaced them.
            JSONObject delegatedDeniedPerms = new JSONObject(CommonUtil.decrypt(params.getString("delegatedDeniedPermissions")));
            String domainName = params.getString("domainName");
            JSONArray newTrusteeRows = params.getJSONArray("newTrusteeRows");
            JSONArray oldTrusteeRows = params.getJSONArray("oldTrusteeRows");
            JSONObject oldTrusteeJSON = new JSONObject();
            HashMap samVsSid = new HashMap();
            HashMap<String, String> removed = new HashMap<String, String>();
            HashMap<String, String> newlyAdded = new HashMap<String, String>();
            HashMap<String, String> modified = new HashMap<String, String>();
            HashMap<String, Properties> tobeUpdatedDelegation = new HashMap<String, Properties>();
            JSONObject newSamVsProps = new JSONObject();
            JSONObject oldSamVsProps = new JSONObject();
            ArrayList sidsToBeResolved = new ArrayList();
            JSONObject sidVsDetails = new JSONObject();
            // Removing every trustee is refused with an error and nothing is sent.
            if (newTrusteeRows.length() == 0) {
                delegationResult.put("msg", rb.getString("admp.mgmt.gpo_mgmt.gpo_delegation.alert_cant_remove"));
                delegationResult.put("msgType", "error");
                return delegationResult;
            }
            // Old rows are indexed by trustee id, to find changes and removals, and by name, to
            // restore rows whose update fails.
            for (int i = 0; i < oldTrusteeRows.length(); i++) {
                JSONObject tempJSON = oldTrusteeRows.getJSONObject(i);
                oldTrusteeJSON.put(tempJSON.getString("trusteeId"), tempJSON);
                oldSamVsProps.put(tempJSON.getString("name"), tempJSON);
            }
            for (int i = 0; i < newTrusteeRows.length(); i++) {
                JSONObject newTrustee = newTrusteeRows.getJSONObject(i);
                String sid = newTrustee.getString("trusteeId");
                String permission = newTrustee.getString("permission");
                // 1 marks a new trustee, 0 an unchanged one and 2 a changed permission; only 1 and
                // 2 are sent.
                int addOrModify = 1;
                if (oldTrusteeJSON.has(sid)) {
                    addOrModify = 0; //Trustee already exists
                    JSONObject trusteeJSON = oldTrusteeJSON.getJSONObject(sid);
                    if (!trusteeJSON.getString("permission").equalsIgnoreCase(permission)) {
                        addOrModify = 2; //Permission has been modified
                    }
                    // Matched rows leave oldTrusteeJSON, so whatever remains after the loop was
                    // removed by the user.
                    oldTrusteeJSON.remove(sid);
                }
                String sam = newTrustee.getString("name");
                if (addOrModify != 0) {
                    Properties valueProps = new Properties();
                    valueProps.put("TARGET_NAME", sam);
                    valueProps.put("PERMISSION_LEVEL", newTrustee.getString("permission"));
                    samVsSid.put(sam, sid);
                    tobeUpdatedDelegation.put(sid, valueProps);
                    if (addOrModify == 1) {
                        newlyAdded.put(sam, newTrustee.getString("permString"));
                    } else if (addOrModify == 2) {
                        modified.put(sam, newTrustee.getString("permString"));
                    }
                    // A trustee whose name is its SID has not been resolved and is queued for a
                    // directory search.
                    if (sam.equals(sid)) {
                        sidsToBeResolved.add(sid);
                    }
                }
                newSamVsProps.put(sam, newTrustee);
            }
            //Remaining oldTrusteeJSON holds values that are deleted
            Iterator<String> keys = oldTrusteeJSON.keys();
            while (keys.hasNext()) {
                String sid = keys.next();
                JSONObject tempJSON = oldTrusteeJSON.getJSONObject(sid);
                Properties valueProps = new Properties();
                valueProps.put("TARGET_NAME", tempJSON.getString("name"));
                valueProps.put("PERMISSION_LEVEL", "NONE");
                tobeUpdatedDelegation.put(sid, valueProps);
                samVsSid.put(tempJSON.getString("name"), sid);
                removed.put(tempJSON.getString("name"), tempJSON.getString("permString"));
            }
            // OU-based delegation and the map for action 1821 decide which trustees the user may
            // change.
            boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            HashMap delegatedOUsForGPODeleg = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1821L, authObject);
            if (tobeUpdatedDelegation.size() > 0) {
                ArrayList includedArr = ADHandler.getObjectList("INCLUDE", loginId);
                ArrayList newDelList = new ArrayList();
                ArrayList unAuthorizedObjects = new ArrayList();
                String sidTableName = CommonUtil.getSIDTableName(domainName);
                // Existing SID table rows give the type and DN of each trustee to be changed.
                Criteria sidCrit = new Criteria(Column.getColumn(sidTableName, "SID_STRING"), tobeUpdatedDelegation.keySet().toArray(), 8);
                DataObject sidDO = CommonUtil.getPersistence().get(sidTableName, sidCrit);
                // When the SID table lacks any of the trustees (or returns nothing), all of them
                // are resolved through the directory.
                if (sidDO.isEmpty() || sidDO.size(sidTableName) != tobeUpdatedDelegation.size()) {
                    sidsToBeResolved.removeAll(tobeUpdatedDelegation.keySet());
                    sidsToBeResolved.addAll(tobeUpdatedDelegation.keySet());
                }
                if (!sidsToBeResolved.isEmpty()) {
                    Properties domainDetails = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
                    JSONArray jsonArr = getObjectDetailsFromSam(sidsToBeResolved, domainDetails, false);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject tempJson = jsonArr.getJSONObject(i);
                        String sid = tempJson.getString("sidString");
                        sidVsDetails.put(sid, tempJson);
                    }
                }
                Iterator iterator = tobeUpdatedDelegation.keySet().iterator();
                while (iterator.hasNext()) {
                    String sid = (String) iterator.next();
                    Row row = sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));
                    Properties valueProps = tobeUpdatedDelegation.get(sid);
                    String dn = null;
                    if (row != null) {
                        String tempTypeString = (String) row.get("TYPE_STRING");
                        // A foreignSecurityPrincipal row is sent as a group.
                        if (!tempTypeString.equalsIgnoreCase("foreignSecurityPrincipal")) {
                            valueProps.put("TARGET_TYPE", tempTypeString);
                        } else {
                            valueProps.put("TARGET_TYPE", "group");
                        }
                        dn = (String) row.get("DN_STRING");
                    } else {
                        // A trustee found neither in the SID table nor in the directory is refused
                        // as not found.
                        if (!sidVsDetails.has(sid)) {
                            valueProps.put("RESULT", rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
                            unAuthorizedObjects.add(valueProps);
                            continue;
                        } else {
                            JSONObject temp = sidVsDetails.getJSONObject(sid);
                            valueProps.put("TARGET_TYPE", temp.getString("objectType"));
                            dn = temp.getString("distinguishedName");
                        }
                    }
                    // An unresolved trustee takes its resolved account name, and newlyAdded and
                    // newSamVsProps are re-keyed from the SID to that name.
                    if (valueProps.getProperty("TARGET_NAME").equals(sid)) {
                        String resolvedSam = sidVsDetails.getJSONObject(sid).getString("samAccountName");
                        valueProps.put("TARGET_NAME", resolvedSam);
                        String permString = newlyAdded.get(sid);
                        newlyAdded.put(resolvedSam, permString);
                        newlyAdded.remove(sid);
                        JSONObject newTrustee = newSamVsProps.getJSONObject(sid);
                        newTrustee.put("name", resolvedSam);
                        newSamVsProps.put(resolvedSam, newTrustee);
                        newSamVsProps.remove(sid);
                    }
                    String ouName = StrUtil.getContainerDNFromDN(dn);
                    boolean isAuthorized = true;
                    // An explicitly included DN skips the scope check.
                    if (!includedArr.contains(dn)) {
                        if (isOUBasedDelegation) {
                            isAuthorized = HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForGPODeleg, true);
                        } else {
                            isAuthorized = HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName);
                        }
                    }
                    if (isAuthorized) {
                        newDelList.add(valueProps);
                    } else {
                        valueProps.put("RESULT", rb.getString("client.reports.ReportMgmtHandler.access_denied"));
                        unAuthorizedObjects.add(valueProps);
                    }
                }
                ArrayList addDeniedList = new ArrayList();
                ArrayList securityFilters = FcJSONUtility.getJsonArrayAsList(params.getJSONArray("filters"));
                // Trustees that are also security filters get an extra GpoApply entry; see
                // getAdditionalPermsForDelegation.
                ArrayList additionalPermissions = getAdditionalPermsForDelegation(newDelList, securityFilters);
                // The save is addressed to the domain's DNS name taken from DomainInfoCache.
                Properties delegationRes = ADHandlerGPO.saveGPOPermissions(gpoName, newDelList, additionalPermissions, DomainInfoCache.getInstance().getDomainNameVsDomainDNSName().get(domainName), loginId);
                ArrayList nativeDelegationResultList = (ArrayList) delegationRes.getOrDefault("Added", new ArrayList());
                nativeDelegationResultList.addAll((ArrayList) delegationRes.getOrDefault("Removed", new ArrayList()));
                // A successful save may have replaced the trustee's access entries, so its denied
                // masks are written again as deny entries, the one with mask 256 carrying the
                // apply permission GUID.
                for (Object obj : nativeDelegationResultList) {
                    Properties p = (Properties) obj;
                    String result = p.getProperty("RESULT");
                    String sid = (String) samVsSid.get(p.getProperty("TARGET_NAME"));
                    if (result.equalsIgnoreCase("success") && delegatedDeniedPerms.has(sid)) {
                        JSONArray permList = (JSONArray) delegatedDeniedPerms.get(sid);
                        Properties doValueProps = new Properties();
                        doValueProps.put("TARGET_NAME", p.getProperty("TARGET_NAME"));
                        doValueProps.put("TARGET_SID", sid);
                        doValueProps.put("INHERIT_TYPE_FLAG", 2L);
                        doValueProps.put("ACE_TYPE", 6L);
                        doValueProps.put("ACE_TYPE_FLAG", 1L);
                        doValueProps.put("SHOULD_REPLACE", String.valueOf(false));
                        doValueProps.put("TARGET_TYPE", "apply");
                        doValueProps.put("IS_RESOLVED", "false");
                        for (int i = 0; i < permList.length(); i++) {
                            Properties newProp = (Properties) doValueProps.clone();
                            newProp.put("ACCESS_MASK", ((Integer) permList.get(i)).longValue());
                            if (permList.get(i).equals(256)) {
                                newProp.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
                            }
                            // Each deny entry is inserted at the front of the list before it is
                            // written.
                            addDeniedList.add(0, newProp);
                        }
                    }
                }
                setObjectPermissions(addDeniedList, params, loginId, domainName, rb);
                // Refused trustees are added to the Added results so they are audited and reported
                // with their RESULT text.
                if (!delegationRes.containsKey("NativeErrorMsg")) {
                    ArrayList addedList = (ArrayList) delegationRes.get("Added");
                    addedList.addAll(unAuthorizedObjects);
                }
                // The audit returns the native result of each trustee keyed by name, with
                // isModified set for changed permissions.
                JSONObject appliedSamVsResultProps = auditDelegationDetails(gpoName, domainName, loginId, hostId, newlyAdded, modified, removed, delegationRes, rb);
                JSONArray appliedJSON = new JSONArray();
                boolean err = false;
                if (!delegationRes.containsKey("NativeErrorMsg")) {
                    Iterator<String> finalKeys = appliedSamVsResultProps.keys();
                    JSONObject newSamVsPerm = new JSONObject();
                    while (finalKeys.hasNext()) {

                        String sam = finalKeys.next();
                        Properties p = org.json.Property.toProperties((JSONObject) appliedSamVsResultProps.get(sam));
                        //For added and modified trustees
                        if (!p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                            // A failed addition is dropped from the rows, and a failed permission
                            // change restores the trustee's old row.
                            newSamVsProps.remove(sam);
                            if (p.containsKey("isModified") && Boolean.valueOf(p.getProperty("isModified"))) {
                                newSamVsProps.put(sam, oldSamVsProps.getJSONObject(sam));
                            }
                            err = true;
                        } //For removed trustees
                        else if (p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                            // A failed removal restores the trustee's old row.
                            newSamVsProps.put(sam, oldSamVsProps.getJSONObject(sam));
                            err = true;
                        } else if (!p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                            // Only successful non-NONE results enter the new permission map sent
                            // back encrypted.
                            newSamVsPerm.put(sam, p.getProperty("PERMISSION_LEVEL"));
                        }
                    }
                    delegationResult.put("permissions", CommonUtil.encrypt(newSamVsPerm.toString()));
                    delegationResult.put("delegatedDeniedPermissions", CommonUtil.encrypt(delegatedDeniedPerms.toString()));
                    // Rows are rebuilt from the reconciled map, with isLast moved to the final
                    // row.
                    finalKeys = newSamVsProps.keys();
                    while (finalKeys.hasNext()) {
                        JSONObject tmp = newSamVsProps.getJSONObject(finalKeys.next());
                        tmp.remove("isLast");
                        if(!finalKeys.hasNext())
                            tmp.put("isLast",true);
                        appliedJSON.put(tmp);
                    }
                } else {
                    // After a native failure the old rows are returned unchanged.
                    appliedJSON = oldTrusteeRows;
                }
                if (err) {
                    delegationResult.put("msgType", "error");
                    delegationResult.put("msg", rb.getString("admp.mgmt.gpo_mgmt.err_gpo_delegation"));
                } else if (delegationRes.containsKey("NativeErrorMsg")) {
                    delegationResult.put("msgType", "error");
                    // The native error text is used as a bundle key for the message.
                    delegationResult.put("msg", rb.getString(delegationRes.getProperty("NativeErrorMsg")));
                } else {
                    delegationResult.put("msgType", "success");
                    delegationResult.put("msg", rb.getString("admp.mgmt.gpo_mgmt.success_gpo_delegation"));
                }
                delegationResult.put("trusteeRows", appliedJSON);
                // The same rows go out as trusteeRows and oldTrusteeRows, so the next edit
                // compares against the state just applied.
                delegationResult.put("oldTrusteeRows", appliedJSON);
            } else {
                delegationResult.put("msgType", "success");
                delegationResult.put("msg", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delegationResult;
    }

    /**
     * Sets SHOULD_REPLACE true on every delegation entry, changing the objects of the list passed
     * in. A trustee whose permission is not GpoRead, compared ignoring case, and whose name is in
     * securityFilters gets an extra copy with GpoApply and SHOULD_REPLACE false. For example Alice
     * with GpoEdit in filters [Alice] yields one extra entry, while Bob with GpoRead yields none.
     */
    public static ArrayList getAdditionalPermsForDelegation(ArrayList delegationList, ArrayList securityFilters){
        ArrayList additionDelegPermisssions = new ArrayList();
        try{
            Iterator itr = delegationList.iterator();
            while(itr.hasNext()){
                Properties delegProps = (Properties) itr.next();
                delegProps.setProperty("SHOULD_REPLACE", String.valueOf(true));
                String trustee = delegProps.getProperty("TARGET_NAME");
                String perm = delegProps.getProperty("PERMISSION_LEVEL");
                if(!perm.equalsIgnoreCase("GpoRead") && securityFilters.contains(trustee)){
                    Properties newDelegProps = (Properties)delegProps.clone();
                    newDelegProps.setProperty("PERMISSION_LEVEL", "GpoApply");
                    newDelegProps.setProperty("SHOULD_REPLACE", String.valueOf(false));
                    additionDelegPermisssions.add(newDelegProps);
                }
            }
        }catch(Exception e){
                e.printStackTrace();
        }
        return additionDelegPermisssions;
    }

    /**
     * Applies the WMI filter the client selected when it differs from originalSelected, and
     * returns the outcome with the updated selection state; returns null when nothing changed.
     * Choosing {none} sends null filter properties. A localized failure restores the original
     * selection and reports an error; any other failure is printed and leaves the result without
     * msgType.
     */
    public static JSONObject applyWMIFilter(String gpoDN, JSONObject wmiFilter, Long loginId, String domainName, AdventNetResourceBundle rb) throws LocalizedException {

        JSONObject result = null;
        JSONArray availableWMIFilters = wmiFilter.getJSONArray("availableFilters");
        String originalSelected = wmiFilter.getString("originalSelected");
        String appliedWMIFilter = null;
        String wmiName = null;
        for (int i = 0; i < availableWMIFilters.length(); i++) {
            JSONObject tempJSON = availableWMIFilters.getJSONObject(i);
            // The first selected entry whose id differs from the original is taken as the new
            // choice; any later selected entries are ignored.
            if (tempJSON.has("isSelected") && tempJSON.getBoolean("isSelected") && !tempJSON.getString("filterId").equalsIgnoreCase(originalSelected)) {
                appliedWMIFilter = tempJSON.getString("filterId");
                wmiName = tempJSON.getString("name");
                break;
            }
        }
        if (appliedWMIFilter != null) {
            JSONObject wmiFilterDetails = new JSONObject();
            Properties wmiFilterProps = null;
            result = new JSONObject();
            // A real filter is sent as domain, filterId and flag 0; {none} keeps the properties
            // null.
            if (!appliedWMIFilter.equalsIgnoreCase("{none}")) {
                wmiFilterProps = new Properties();
                wmiFilterProps.put("domain", domainName);
                wmiFilterProps.put("filterId", appliedWMIFilter);
                wmiFilterProps.put("flag", "0");
            }
            try {
                // After success the new filter becomes the single selected entry and the new
                // original.
                ADHandlerGPO.setWMIFilter(gpoDN, wmiFilterProps, loginId, domainName);
                for (int i = 0; i < availableWMIFilters.length(); i++) {
                    JSONObject tempJSON = availableWMIFilters.getJSONObject(i);
                    if (tempJSON.getString("filterId").equalsIgnoreCase(appliedWMIFilter)) {
                        tempJSON.put("isSelected", true);
                    } else {
                        tempJSON.remove("isSelected");
                    }
                }
                originalSelected = appliedWMIFilter;
                result.put("msgType", "Success");
                result.put("msg", "admp.mgmt.common.text.successfully_modified");
            } catch (LocalizedException le) {
                // After a failure the original filter is marked selected again, so the UI shows
                // what is still applied.
                le.printStackTrace();
                for (int i = 0; i < availableWMIFilters.length(); i++) {
                    JSONObject tempJSON = availableWMIFilters.getJSONObject(i);
                    if (tempJSON.getString("filterId").equalsIgnoreCase(originalSelected)) {
                        tempJSON.put("isSelected", true);
                    } else {
                        tempJSON.remove("isSelected");
                    }
                }
                // The detailed message is used when present, the general one when the details are
                // empty, and a generic text when the exception has no message list.
                if (le.getErrorMsgList() != null) {
                    String err = le.getMsgFromDetails(rb).isEmpty() ? le.getMessage(rb) : le.getMsgFromDetails(rb);
                    result.put("msg", err);
                    result.put("msgType", "error");
                } else {
                    result.put("msg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
                    result.put("msgType", "error");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // wmiName is the selected filter's display name, used by auditScopeDetails.
            wmiFilterDetails.put("originalSelected", originalSelected);
            wmiFilterDetails.put("availableFilters", availableWMIFilters);
            wmiFilterDetails.put("wmiName", wmiName);
            result.put("wmiFilter", wmiFilterDetails);
        }
        return result;
    }

    /**
     * Writes one delegation audit record and returns each trustee's native result keyed by account
     * name. After success the record lists added, modified and removed trustees with their
     * permission texts, the failures and each trustee's type; after a native error it lists what
     * was requested and marks ConnectionError. Failures are printed and whatever was collected is
     * returned.
     */
    public static JSONObject auditDelegationDetails(String gpoName, String domainName, Long loginId, String hostId, HashMap<String, String> added, HashMap<String, String> modified, HashMap<String, String> removed, Properties nativeResult, AdventNetResourceBundle rb) {
        JSONObject returnResult = new JSONObject();
        try {
            Hashtable audit_info = new Hashtable();
            ArrayList modifiedAttributeList = new ArrayList();
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Properties auditprop = new Properties();

            JSONObject finalResult = new JSONObject();

            // Success path: every Added and Removed result is examined one by one.
            if (!nativeResult.containsKey("NativeErrorMsg")) {
                //Success
                String errorMessage = rb.getString("admp.mgmt.common.text.successfully_modified");
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11005), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                audit_info.put("object_id", object_id);

                // Changed permissions appear in the native Added list, so modified decides whether
                // an entry counts as added or modified.
                ArrayList addedList = (ArrayList) nativeResult.get("Added");
                ArrayList removedList = (ArrayList) nativeResult.get("Removed");

                JSONObject addedJSON = new JSONObject();
                JSONObject removedJSON = new JSONObject();
                JSONObject modifiedJSON = new JSONObject();
                JSONObject erroredInputs = new JSONObject();
                JSONObject nameVsObjectType = new JSONObject();

                for (Object obj : addedList) {
                    Properties p = (Properties) obj;
                    String sam = p.getProperty("TARGET_NAME");
                    nameVsObjectType.put(sam, p.getProperty("TARGET_TYPE"));
                    // isModified tells updateDelegation to restore the old row when this change
                    // fails.
                    if (modified.containsKey(sam)) {
                        p.put("isModified", "true");
                    }
                    if (p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                        if (modified.containsKey(sam)) {
                            modifiedJSON.put(sam, modified.get(sam));

                        } else {
                            addedJSON.put(sam, added.get(sam));
                        }
                    } else {
                        errorMessage = rb.getString("admp.mgmt.gpo_mgmt.error_occurred_some_inputs");
                        erroredInputs.put(sam, p.getProperty("RESULT"));
                    }
                    returnResult.put(sam, p);
                }

                // Removed results are recorded with the permission text the trustee had before.
                for (Object obj : removedList) {
                    Properties p = (Properties) obj;
                    String sam = p.getProperty("TARGET_NAME");
                    nameVsObjectType.put(sam, p.getProperty("TARGET_TYPE"));
                    returnResult.put(sam, p);
                    if (p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                        removedJSON.put(sam, removed.get(sam));
                    } else {
                        errorMessage = rb.getString("admp.mgmt.gpo_mgmt.error_occurred_some_inputs");
                        erroredInputs.put(sam, p.getProperty("RESULT"));
                    }
                }

                finalResult.put("Added", addedJSON);
                finalResult.put("Removed", removedJSON);
                finalResult.put("Modified", modifiedJSON);
                finalResult.put("Error", erroredInputs);
                finalResult.put("nameVsObjectType", nameVsObjectType);
                auditprop.put("ATTRIB_LDAP_NAME", "admp.mgmt.gpo_mgmt.gpo_delegation.permisions");
                auditprop.put("ATTRIB_VALUE", finalResult.toString());
                modifiedAttributeList.add(auditprop);

                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_delegation"), gpoName, domainName, modifiedAttributeList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                audit_info.put("error_msg", errorMessage);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            } else {
                //Failed
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11005), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                audit_info.put("object_id", object_id);

                // The failure record shows what the user asked for, since no per-trustee result
                // exists.
                finalResult.put("Added", new JSONObject(added));
                finalResult.put("Removed", new JSONObject(removed));
                finalResult.put("Modified", new JSONObject(modified));
                finalResult.put("ConnectionError", true);
                auditprop.put("ATTRIB_LDAP_NAME", "admp.mgmt.gpo_mgmt.gpo_delegation.permisions");
                auditprop.put("ATTRIB_VALUE", finalResult.toString());
                modifiedAttributeList.add(auditprop);

                // The native error text is looked up as a bundle key.
                String errorMessage = rb.getString(nativeResult.getProperty("NativeErrorMsg"));
                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_delegation"), gpoName, domainName, modifiedAttributeList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);

                audit_info.put("error_msg", errorMessage);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            }
            // One update saves the audit rows for either path.
            CommonUtil.getPersistence().update(auditDataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    public static void getLinks(HttpServletRequest request, JSONObject response, boolean ouAndDomainDelegated, boolean siteDelegated) {
        // Fills response with the locations (OUs, domain roots, sites) that have GPO links and
        // that the user may see: locNames for display, guidsStr and currentlyViewingGuids with
        // their GUIDs, and GUIDs added to the OU or site arrays of locClassDetails. Links come
        // from LinkedObjectToGPOs when rows exist and fromNative is not true, otherwise from the
        // directory. OUs and domains need ouAndDomainDelegated and a scope match; sites need
        // siteDelegated.
        try {
            String selDomain = response.getString("domainName");
            String objGuids = "";
            boolean locNamesPopulated = false;
            HashMap delegatedOUMap = null;

            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList ouList;
            ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
            // Under OU-based delegation the scope is the delegated map for managing GPO links;
            // otherwise it is the user's OU list, matched by DN suffix.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(selDomain, GPOConstants.MANAGE_GPO_LINKS_ACTIONID, authObject);
                ouList = new ArrayList(delegatedOUMap.keySet());
            } else {
                ouList = HelpdeskUtil.getOUList(selDomain, loginId);
            }

            // showCanonicalName adds a grey canonical path after each name.
            boolean showCanonicalName = ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true");
            JSONArray locNames = new JSONArray();

            JSONObject locClassDetails = response.getJSONObject("locClassDetails");
            JSONArray ouObjDetails = locClassDetails.getJSONArray("ouObjDetails");
            JSONArray siteObjDetails = locClassDetails.getJSONArray("siteObjDetails");

            ArrayList<Properties> gpoEnabledObjects = null;

            // Links are selected by the domain of the linked GPO, GPO_DOMAIN_NAME.
            DataObject linkedObjectsDO = CommonUtil.getPersistence().get("LinkedObjectToGPOs", new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DOMAIN_NAME"), selDomain, 0));

            // Use the stored links unless a fresh read from the directory is requested
            if (!Boolean.parseBoolean(request.getParameter("fromNative")) && !linkedObjectsDO.isEmpty()) {
                gpoEnabledObjects = getLinksFromTable(linkedObjectsDO);
            } else {
                gpoEnabledObjects = ADHandlerGPO.getAllGPOEnabledObjects(selDomain, loginId);
            }

            ArrayList<String> gpoObjGuids = new ArrayList<>();

            if (gpoEnabledObjects != null) {
                for (int i = 0; i < gpoEnabledObjects.size(); i++) {
                    Properties objProps = gpoEnabledObjects.get(i);
                    String objClass = (String) objProps.get("objectClass");
                    String ouDN = (String) objProps.get("dn");

                    // OUs and domain roots are subject to the delegation checks; sites only need
                    // siteDelegated, and any other class is listed without a check.
                    if (objClass.equalsIgnoreCase("organizationalUnit") || objClass.equalsIgnoreCase("domainDNS")) {
                        if (ouAndDomainDelegated == false) {
                            continue;
                        }
                        // An empty or null OU list places no restriction.
                        if (ouList == null || ouList.isEmpty()) {
                            //do nothing
                        } else {
                            boolean isFound = false;
                            if (delegatedOUMap == null) {
                                for (int j = 0; j < ouList.size(); j++) {
                                    // A DN is in scope when it ends with a delegated DN;
                                    // OU=B,OU=A,DC=x matches OU=A,DC=x.
                                    if (ouDN.endsWith(ouList.get(j).toString())) {
                                        isFound = true;
                                        break;
                                    }
                                }

                            } else {
                                isFound = HelpdeskUtil.isAuthorizedObject(ouDN, delegatedOUMap, true);
                            }
                            if (!isFound) {
                                continue;
                            }
                        }
                    } else if (objClass.equalsIgnoreCase("site")) {
                        if (siteDelegated == false) {
                            continue;
                        }
                    }

                    // Table rows come one per link, so each location GUID is listed only once.
                    if (!gpoObjGuids.contains(objProps.get("objGuid"))) {
                        gpoObjGuids.add((String) objProps.get("objGuid"));
                        if (!objGuids.equals("")) {
                            objGuids = objGuids + ",";
                        }
                        objGuids = objGuids + objProps.get("objGuid");

                        JSONObject curLocDetail = new JSONObject();

                        curLocDetail.put("objectDispName", objProps.get("name"));
                        curLocDetail.put("objectName", objProps.get("name"));

                        if (showCanonicalName) {
                            curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) objProps.get("dn")));
                        }

                        curLocDetail.put("objClass", objClass);
                        curLocDetail.put("inputId", objProps.get("objGuid"));

                        locNames.put(curLocDetail);
                        locNamesPopulated = true;

                        // GUIDs are stored upper-case in the site or OU array by the location's
                        // class.
                        if (objClass.equalsIgnoreCase("site")) {
                            siteObjDetails.put(objProps.getProperty("objGuid").toUpperCase());
                        } else {
                            ouObjDetails.put(objProps.getProperty("objGuid").toUpperCase());
                        }
                    }
                }
                response.put("guidsStr", objGuids);
                response.put("locNames", locNames);
            }

            // An empty guid string splits into one empty element, so currentlyViewingGuids then
            // holds a single empty string.
            String[] arr = objGuids.split(",");
            JSONArray currentlyViewingGuids = FcJSONUtility.getJsonArray(arr);
            response.put("currentlyViewingGuids", currentlyViewingGuids);

            if (!locNamesPopulated && !objGuids.isEmpty()) {
                syncOUs(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void syncOUs(JSONObject response) {
        // Fills display details for the GUIDs in guidsStr by looking them up in the OU table, then
        // the domain table and then the forest sites, adding each hit to locNames and to the OU or
        // site array of locClassDetails. The later lookups run only while locNames has fewer
        // entries than there are GUIDs.
        try {
            String guidsStr = response.getString("guidsStr");
            String selDomain = response.getString("domainName");
            JSONArray locNames = response.getJSONArray("locNames");
            JSONObject locClassDetails = response.getJSONObject("locClassDetails");
            JSONArray ouObjDetails = locClassDetails.getJSONArray("ouObjDetails");
            JSONArray siteObjDetails = locClassDetails.getJSONArray("siteObjDetails");
            String[] arr = guidsStr.split(",");
            boolean showCanonicalName = ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true");

            // The OU table is refreshed from the directory first so recently created OUs can be
            // found.
            DomainHandler.updateDomainDatas(selDomain, CommonUtil.ADMIN_LOGIN_ID, new String[]{"OU"});
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), arr, 8);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), selDomain, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMOUDetails", crit);

            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMOUDetails");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject curLocDetail = new JSONObject();

                    curLocDetail.put("objectDispName", r.get("NAME"));
                    curLocDetail.put("objectName", r.get("NAME"));

                    if (showCanonicalName) {
                        curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) r.get("DISTINGUISHED_NAME")));
                    }

                    curLocDetail.put("objClass", "organizationalUnit");
                    curLocDetail.put("inputId", r.get("OBJECT_GUID"));

                    locNames.put(curLocDetail);
                    ouObjDetails.put(((String) r.get("OBJECT_GUID")).toUpperCase());
                }
            }

            // GUIDs not found among the OUs may belong to domains or sites
            if (locNames.length() < arr.length) {
                // Domain GUIDs are refreshed before the domain table is searched.
                DomainUtil.updateDomainGuids();
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
                sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
                sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));
                sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DEFAULT_NAMING_CONTEXT"));
                sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"), arr, 8));

                dataObj = CommonUtil.getPersistence().get(sq);

                if (!dataObj.isEmpty()) {
                    // Only the first matching domain row is used.
                    Row r = dataObj.getRow("ADSMDomainConfiguration");

                    JSONObject curLocDetail = new JSONObject();

                    curLocDetail.put("objectDispName", r.get("DOMAIN_NAME"));
                    curLocDetail.put("objectName", r.get("DOMAIN_NAME"));

                    if (showCanonicalName) {
                        curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) r.get("DEFAULT_NAMING_CONTEXT")));
                    }

                    curLocDetail.put("objClass", "domainDNS");
                    curLocDetail.put("inputId", r.get("DOMAIN_GUID"));

                    locNames.put(curLocDetail);
                    ouObjDetails.put(((String) r.get("DOMAIN_GUID")).toUpperCase());
                }

                // Sites are searched only when GUIDs are still unmatched after the domain step.
                if (locNames.length() < arr.length) {
                    sq = new SelectQueryImpl(Table.getTable("ADSMForestSites"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "FOREST_ID"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "OBJECT_GUID"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "SITE_NAME"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "SITE_DN"));
                    sq.setCriteria(new Criteria(Column.getColumn("ADSMForestSites", "OBJECT_GUID"), arr, 8));

                    dataObj = CommonUtil.getPersistence().get(sq);

                    if (!dataObj.isEmpty()) {
                        Iterator it = dataObj.getRows("ADSMForestSites");

                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            JSONObject curLocDetail = new JSONObject();

                            curLocDetail.put("objectDispName", r.get("SITE_NAME"));
                            curLocDetail.put("objectName", r.get("SITE_NAME"));

                            if (showCanonicalName) {
                                curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) r.get("SITE_DN")));
                            }

                            curLocDetail.put("objClass", "site");
                            curLocDetail.put("inputId", r.get("OBJECT_GUID"));

                            locNames.put(curLocDetail);
                            siteObjDetails.put(((String) r.get("OBJECT_GUID")).toUpperCase());
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Properties> getLinksFromTable(DataObject linkedObjectDO) {
        // Turns LinkedObjectToGPOs rows into the shape getLinks expects: objGuid, objectClass,
        // name and dn. Returns null when there are no rows; a null column makes Properties.put
        // throw, and the rows converted so far are returned.
        ArrayList<Properties> linkedObjectProps = null;

        try {
            Properties prop;
            System.out.println("Getting links from DB");
            Iterator itr = linkedObjectDO.getRows("LinkedObjectToGPOs");

            while (itr.hasNext()) {
                // The list is created on the first row, so an empty table gives null rather than
                // an empty list.
                if (linkedObjectProps == null) {
                    linkedObjectProps = new ArrayList<>();
                }

                Row row = (Row) itr.next();
                prop = new Properties();

                prop.put("objGuid", row.get("LINKED_OBJECT_GUID"));
                prop.put("objectClass", row.get("LINKED_OBJECT_CLASS"));
                prop.put("name", row.get("LINKED_OBJECT_NAME"));
                prop.put("dn", row.get("LINKED_OBJECT_DN"));

                linkedObjectProps.add(prop);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return linkedObjectProps;
    }

	/**
	 * Daily sync of the Group Policy Containers of a domain and their link details,
	 * rebuilding the GPOtoLinkedObjects rows from LinkedObjectToGPOs.
	 */
	public static void syncGPODetails(String domainName, Long loginId){
		// Order matters: the containers are synchronized first, then
		// GPOMgmtAction.populateLinkedObjectToGPOs is called through reflection with the domain,
		// the login, an empty list and the flags false, true, false, true. Direct links of live
		// GPOs are then copied into new GPOtoLinkedObjects rows, the old rows of those GPOs are
		// deleted, and the new rows are added. Failures are printed, so a failure after the delete
		// leaves those GPOs without rows.
		try {
			System.out.println("Daily GPO Sync started");
			ADSyncHandler.synchronizeData(HDTDomainHandler.getConfiguredValues(domainName, loginId), new String[] { "GroupPolicyContainer" },true,false);
			// The class is found by name at run time and its static method invoked with a null
			// target; a changed name or signature fails here and ends the sync.
			Class gpoMgmtActionClass = Class.forName("com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOMgmtAction");
			Method populateLinkedObjectToGPOsMethod = gpoMgmtActionClass.getMethod("populateLinkedObjectToGPOs",new Class[]{String.class,Long.class,ArrayList.class,boolean.class,boolean.class,boolean.class,boolean.class});
			populateLinkedObjectToGPOsMethod.invoke(null, domainName,loginId,new ArrayList(),false,true,false,true);
			String[] LinkedObjectToGPOsColumns = new String[]{"LINKED_OBJECT_NAME","LINKED_OBJECT_GUID","LINKED_OBJECT_CN","LINK_STATUS","ENFORCE_STATUS","GPO_DOMAIN_NAME","LINKED_OBJECT_CLASS","LINK_ID","GPO_DN"};
			String[] ADSMGPODetailsColumns = new String[]{"OBJECT_GUID","GPO_DN"};
			ArrayList<String> gpcGuids = new ArrayList<String>();
			DataObject gpoLinksDataObject = CommonUtil.getPersistence().constructDataObject();
			HashMap dnVsGuid = new HashMap();
			Table baseTable = Table.getTable("LinkedObjectToGPOs");
			Table joinTable = Table.getTable("ADSMGPODetails");
			SelectQuery query = new SelectQueryImpl(baseTable);
			// Each link row is joined to its GPO's details on GPO_DN.
			Join join = new Join(baseTable, joinTable, new String[] { "GPO_DN" }, new String[] { "GPO_DN" }, 2);
			query.addJoin(join);
			for(String col : LinkedObjectToGPOsColumns){
				query.addSelectColumn(Column.getColumn("LinkedObjectToGPOs", col));
			}
			for(String col : ADSMGPODetailsColumns){
				query.addSelectColumn(Column.getColumn("ADSMGPODetails", col));
			}
			// Only live GPOs of the domain and their live, direct links take part.
			Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), Integer.valueOf(1), 0));
			crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_INHERITED_LINK"), Boolean.valueOf(false), 0));
			crit = crit.and(new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"), Integer.valueOf(1), 0));
			query.setCriteria(crit);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				// GPO DN maps to GUID; the GUID list gets one entry per joined row and may repeat.
				Iterator it = dobj.getRows("ADSMGPODetails");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String gpcGuid = (String) row.get("OBJECT_GUID");
					gpcGuids.add(gpcGuid);
					dnVsGuid.put((String) row.get("GPO_DN"), gpcGuid);
				}
			}
			if (!dobj.isEmpty()) {
				Iterator it = dobj.getRows("LinkedObjectToGPOs");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					// Each link row becomes one GPOtoLinkedObjects row under its GPO's GUID,
					// keeping the domain of the linked GPO.
					if (dnVsGuid.get((String) row.get("GPO_DN")) != null) {
						Row rowToBeUpdated = new Row("GPOtoLinkedObjects");
						rowToBeUpdated.set("OBJECT_GUID", dnVsGuid.get((String) row.get("GPO_DN")));
						rowToBeUpdated.set("GPO_LINK_OBJECT_NAME", row.get("LINKED_OBJECT_NAME"));
						rowToBeUpdated.set("GPO_LINK_OBJECT_GUID", row.get("LINKED_OBJECT_GUID"));
						rowToBeUpdated.set("GPO_LINK_OBJ_CANONICAL_NAME", row.get("LINKED_OBJECT_CN"));
						rowToBeUpdated.set("LINK_STATUS", row.get("LINK_STATUS"));
						rowToBeUpdated.set("ENFORCE_STATUS", row.get("ENFORCE_STATUS"));
						rowToBeUpdated.set("DOMAIN_NAME", row.get("GPO_DOMAIN_NAME"));
						rowToBeUpdated.set("OBJECT_CLASS", row.get("LINKED_OBJECT_CLASS"));
						gpoLinksDataObject.addRow(rowToBeUpdated);
					}
				}
			}
			// old links are deleted in chunks of GUIDs before the fresh rows are added
			int CHUNK_SIZE = 200;
			Criteria deleteCriteria = new Criteria(Column.getColumn("GPOtoLinkedObjects", "DOMAIN_NAME"), domainName, 0,false);
			// With 450 GUIDs the deletes cover 200, 200 and 50 of them, keeping each statement's
			// value list at most 200 long.
			for (int i = 0, gpcGuidsSize = gpcGuids.size(); i < gpcGuidsSize; i += CHUNK_SIZE) {
				int end = Math.min(gpcGuidsSize, i + CHUNK_SIZE);
				ArrayList<String> chunkedList = new ArrayList<String>(gpcGuids.subList(i, end));
				CommonUtil.getPersistence().delete(deleteCriteria.and(new Criteria(Column.getColumn("GPOtoLinkedObjects", "OBJECT_GUID"), chunkedList.toArray(new String[chunkedList.size()]), 8,false)));
			}
			// The fresh rows are added after all deletes, in one call.
			CommonUtil.getPersistence().add(gpoLinksDataObject);
			System.out.println("Daily GPO Sync completed");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the overall status message and column details for a bulk GPO operation.
	 */
	public static void fillReturnMsgObj(JSONObject returnMsg,String operation,int anyError,AdventNetResourceBundle rb) {
		// Error path: only overAllMsgType error and the operation's error text. Success path: sets
		// the details columns, an empty statusList, and col, colData and oprtn for manageLink,
		// which writes colData into col of the affected link rows. bulkRemoveLink on success gets
		// no message here and empty column values, because its rows are deleted rather than
		// updated.
		if (anyError == 1) {
			returnMsg.put("overAllMsgType", "error");
			if (operation.equals("bulkDisableLink")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_errors_disabling_links"));
			} 
			else if (operation.equals("bulkEnableLink")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_errors_in_enabling_links"));
			}
			else if (operation.equals("bulkEnforce")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_enforcing_links"));
			}
			else if (operation.equals("bulkRemoveEnforce")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_rem_enforce_of_links"));
			}
			else if (operation.equals("blockInheritance")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_block_inherit"));
			} 
			else if (operation.equals("unblockInheritance")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_there_are_err_in_unblock_inherit"));
			}
			else if (operation.equals("bulkRemoveLink")) {
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_unable_to_rem_some_gpo_links"));
			}
		} 
		else {
			returnMsg.put("isMoreLink", rb.getString("admp.deleg.hdt_deleg.hdt_reports.filters.more_details"));
			returnMsg.put("linkHeader", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
			// org.json accepts the single-quoted JSON text used here.
			returnMsg.put("linkCols", new JSONArray("[{'COL_NAME':'objName','COL_WIDTH':'60%'},{'COL_NAME':'msg','COL_WIDTH':'40%'}]"));
			
			JSONArray detailsArr = new JSONArray();
			returnMsg.put("statusList", detailsArr);
			
			returnMsg.put("overAllMsgType", "success");
			
			// Empty defaults remain for an operation with no branch below.
			String colData = "";
			String col = "";
			String oprtn = "";
			
			if (operation.equals("bulkDisableLink")) {
				colData = "admp.mgmt.common.text.disabled";
				col = "LINK_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_gpo_links_disabled_successfully"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.disable_links");
			} else if (operation.equals("bulkEnableLink")) {
				colData = "admp.mgmt.common.text.enabled";
				col = "LINK_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_gpo_links_are_enabled_success"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.enable_links");
			}
			else if (operation.equals("bulkEnforce")) {
				colData = "admp.mgmt.gpo_mgmt_enforced";
				col = "ENFORCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_gpo_links_are_enforced_success"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.enforce");
			}
			else if (operation.equals("bulkRemoveEnforce")) {
				colData = "admp.mgmt.gpo_mgmt_not_enforced";
				col = "ENFORCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt_suc_now_gpolinks_not_enforced"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.remove_enforce");
			}
			else if (operation.equals("blockInheritance")) {
				colData = "admp.mgmt.gpo_mgmt_blocked";
				col = "GPO_INHERITANCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt.blocked_gpo_inher_successfully"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.block_inheritance");
			} 
			else if (operation.equals("unblockInheritance")) {
				colData = "admp.mgmt.gpo_mgmt_not_blocked";
				col = "GPO_INHERITANCE_STATUS";
				returnMsg.put("overAllMsg", rb.getString("admp.mgmt.gpo_mgmt.unblocked_gpo_inher_successfully"));
				oprtn = rb.getString("admp.mgmt.gpo_mgmt.unblock_inheritance");
			}
			
			returnMsg.put("colData", colData);
			returnMsg.put("col", col);
			returnMsg.put("oprtn", oprtn);
		}
	}

    /**
     * This method takes care about Manage linked GPOs
     * @param operation, Name of the operation
     * @param gpoDetails, Details of GPO
     * @param returnMsg, Status message
     * @param domainName, Domain Name
     * @param loginId, login ID to perform the action.
     * @param audit_info, Audit info of the action.
     * @param auditDataObj, AuditDataObject
     * @param locGuids, Locations guids of the parent location
     * @param rb, Resource bundle
     * @return status of the operation
     * */
    public static int manageLink(String operation,Hashtable gpoDetails,JSONObject returnMsg,
            String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj,ArrayList locGuids,AdventNetResourceBundle rb){

        // Flag value which will say error even for one
        int anyError = 0;

        // Expects returnMsg to be prepared by the success branch of fillReturnMsgObj, because
        // statusList, colData, col and oprtn are read from it; without them the reads throw and 0
        // is returned. Link operations get one detail line and one audit entry per link found, and
        // the return value is 1 when anything failed.
        try{
            ArrayList<Properties> results = null;

            String curLocGuid = (String)gpoDetails.get("locGuid");
            String curLocNativeGuid = (String)gpoDetails.get("curLocNativeGuid");
            String gpoDn = (String)gpoDetails.get("gpoDn");
            String locName = (String)gpoDetails.get("objectName");
            String objectCN = (String)gpoDetails.get("objectCN");
            String canonicalForm = (String)gpoDetails.get("canonicalForm");

            ArrayList<String> gpoLdaps = new ArrayList<String>();
            gpoLdaps.add("LDAP://"+gpoDn);

            JSONArray detailsArr = returnMsg.getJSONArray("statusList");

            String colData = (String)returnMsg.get("colData");
            String col = (String)returnMsg.get("col");
            String oprtn = (String)returnMsg.get("oprtn");

            ArrayList modifyAttributeList = new ArrayList();
            String errmsg = null;

            if(!operation.equals("blockInheritance") && !operation.equals("unblockInheritance")){ // Specifies a single operatioin not a block or unblock inheritance
                try{
                    if(operation.equals("bulkRemoveLink")){
                        results = ADHandlerGPO.gpoLinkRemove(domainName,loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkDisableLink")){
                        results = ADHandlerGPO.gpoLinkDisable(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkEnableLink")){
                        results = ADHandlerGPO.gpoLinkEnable(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkEnforce")){
                        results = ADHandlerGPO.gpoLinkEnforce(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkRemoveEnforce")){
                        results = ADHandlerGPO.gpoLinkRemoveEnforce(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                }catch(LocalizedException le){
                    // A localized failure is turned into one error result per LDAP path, so the
                    // handling below stays the same.
                    le.printStackTrace();
                    results = new ArrayList<Properties>();
                    for(String curLdap : gpoLdaps){
                        Properties curProp = new Properties();
                        curProp.put("gpoldap", curLdap);
                        curProp.put("msgtype", "error");
                        curProp.put("msg", le.getMessage(rb));
                        results.add(curProp);
                    }
                }

                if(results != null && results.size() > 0){
                    
                    int resSize = results.size();

                    ArrayList<String> gpoDns = new ArrayList<String>();
                    ArrayList<String> failedGpoDns = new ArrayList<String>();

                    for(int i = 0; i < resSize; i++){ // Check any error exists
                        String msgtype = results.get(i).getProperty("msgtype");
                        if(msgtype != null && msgtype.equalsIgnoreCase("success")){
                            gpoDns.add(results.get(i).getProperty("gpoldap").substring(7));
                        }
                        else{
                            failedGpoDns.add(results.get(i).getProperty("gpoldap").substring(7));
                            anyError = 1;
                        }
                    }

                    if(gpoDns.size() > 0){
                        if(operation.equals("bulkRemoveLink")){ // Success of remove link
                            returnMsg.put("overAllMsg",rb.getString("admp.mgmt.gpo_mgmt_links_removed_successfully"));
                            // Link names are read before the caller deletes the rows, so the
                            // details can still name them.
                            ArrayList<Properties> removedLinks = getLinkedObjToGpoNamesOf(curLocGuid, gpoDns);
                            // The removed GPO DNs are appended to locGuids for the caller.
                            locGuids.addAll(gpoDns);
                            for(Properties p: removedLinks){

                                String objectCanonicalForm = StrUtil.getCanonicalFormDN(p.getProperty("LINKED_OBJECT_DN"));

                                JSONObject curDetail = new JSONObject();
                                curDetail.put("msg",rb.getString("admp.mgmt.gpo_mgmt_rem_link_suc"));
                                curDetail.put("msgtype","success");
                                curDetail.put("objName",objectCanonicalForm);
                                detailsArr.put(curDetail);

                                Properties prop = new Properties();
                                prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                                prop.put("ATTRIB_VALUE",rb.getString("admp.mgmt.gpo_mgmt.remove_links"));
                                modifyAttributeList.add(prop);

                                prop = new Properties();
                                prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                                prop.put("ATTRIB_VALUE",p.getProperty("LINKED_OBJECT_CN"));
                                modifyAttributeList.add(prop);

                                prop = new Properties();
                                prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.gpo_name"));
                                prop.put("ATTRIB_VALUE",p.get("GPO_NAME"));
                                modifyAttributeList.add(prop);

                                errmsg = rb.getString("admp.mgmt.gpo_mgmt_rem_link_suc");
                            }
                        }
                        else{ //Success of other operations
                            // Other operations store the new state in the link rows, col and
                            // colData coming from fillReturnMsgObj.
                            updateLinkedObjToGpos(curLocGuid, gpoDns, col, colData);
                        }
                    }

                    // Adding all unremoved links to details
                    if(failedGpoDns.size() != 0 && operation.equals("bulkRemoveLink")){
                        // Any failed removal turns the overall message into an error, with one
                        // line per unremoved link.
                        returnMsg.put("overAllMsgType","error");
                        returnMsg.put("overAllMsg",rb.getString("admp.mgmt.gpo_mgmt_unable_to_rem_some_gpo_links"));
                        ArrayList<Properties> unremovedLinks = getLinkedObjToGpoNamesOf(curLocGuid, failedGpoDns);

                        for(Properties p: unremovedLinks){

                            String objectCanonicalForm = StrUtil.getCanonicalFormDN(p.getProperty("LINKED_OBJECT_DN"));

                            JSONObject curDetail = new JSONObject();
                            curDetail.put("msg",rb.getString("admp.mgmt.gpo_mgmt_prob_in_rem_gpo_link"));
                            curDetail.put("msgtype","error");
                            curDetail.put("objName",objectCanonicalForm);
                            detailsArr.put(curDetail);
                            
                            Properties prop = new Properties();
                            prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                            prop.put("ATTRIB_VALUE",rb.getString("admp.mgmt.gpo_mgmt.remove_links"));
                            modifyAttributeList.add(prop);

                            prop = new Properties();
                            prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                            prop.put("ATTRIB_VALUE",p.getProperty("LINKED_OBJECT_CN"));
                            modifyAttributeList.add(prop);

                            prop = new Properties();
                            prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.gpo_name"));
                            prop.put("ATTRIB_VALUE",p.get("GPO_NAME"));
                            modifyAttributeList.add(prop);

                            errmsg = rb.getString("admp.mgmt.gpo_mgmt_prob_in_rem_gpo_link");
                        }

                    }

                }
                else{ // Error exists
                    
                    // No result at all counts as a failure of the whole request.
                    anyError = 1;
                    logger.log(Level.INFO,"Operation "+operation+" on obj "+curLocGuid+" might be failed: "+gpoLdaps);
                    errmsg = rb.getString("admp.mgmt.gpo_mgmt_unable_to_do_the_req_operation");

                    JSONObject curDetail = new JSONObject();
                    curDetail.put("msg",rb.getString("admp.mgmt.gpo_mgmt_unable_to_do_the_req_operation"));
                    curDetail.put("msgtype","error");
                    curDetail.put("objName",canonicalForm);
                    detailsArr.put(curDetail);
                }

                if(!operation.equals("bulkRemoveLink")){
                    // The table stores DNs without the prefix, so it is cut before the lookup.
                    gpoLdaps.set(0, gpoLdaps.get(0).substring(7));
                    ArrayList<Properties> showResults = getSelectedLinkedObjToGpoDet(curLocGuid, gpoLdaps);

                    for(Properties pr : showResults){

                        String curGpoDn = pr.getProperty("GPO_DN");
                        String objectCanonicalForm = StrUtil.getCanonicalFormDN(pr.getProperty("LINKED_OBJECT_DN"));

                        // Defaults shown when a link has no matching result.
                        String msg = "admp.mgmt.common.text.error";
                        String msgtype = "error";

                        if(results != null){
                            int resSize = results.size();
                            for(int i = 0; i < resSize ; i++){
                                String thisGpoDn = results.get(i).getProperty("gpoldap").substring(7);
                                if(thisGpoDn.equalsIgnoreCase(curGpoDn)){
                                    msgtype = results.get(i).getProperty("msgtype");
                                    msg = results.get(i).getProperty("msg");
                                    // A matched result is removed so it cannot be matched again.
                                    results.remove(i);
                                    break;
                                }
                            }
                        }

                        if(msgtype.equals("error")){
                            anyError = 1;
                        }

                        JSONObject curDetail = new JSONObject();
                        // The result's msg is a bundle key resolved here.
                        curDetail.put("msg",rb.getString(msg));
                        curDetail.put("msgtype",msgtype);
                        curDetail.put("objName",objectCanonicalForm);
                        detailsArr.put(curDetail);

                        Properties p = new Properties();
                        p.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                        p.put("ATTRIB_VALUE",oprtn);
                        modifyAttributeList.add(p);

                        p = new Properties();
                        p.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                        p.put("ATTRIB_VALUE",pr.getProperty("LINKED_OBJECT_CN"));
                        modifyAttributeList.add(p);

                        p = new Properties();
                        p.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.gpo_name"));
                        p.put("ATTRIB_VALUE",pr.get("GPO_NAME"));
                        modifyAttributeList.add(p);

                        errmsg = rb.getString(msg);
                    }

                }

                // One audit entry per call, with every attribute collected above and the last
                // message as status.
                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"),
                rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos") ,
                locName,domainName,modifyAttributeList,
                new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),
                errmsg,
                (Long) audit_info.get("object_id"),auditDataObj,rb);
                                
                audit_info.put("error_msg",errmsg);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

            }
            else{ // Specifies a block/ Unblock inheritanc

                Properties resProp = null;
                try{
                    // Inheritance is switched with 0 for unblock and 1 for block.
                    if(operation.equals("unblockInheritance")){
                        resProp = ADHandlerGPO.gpoInheritance(domainName, loginId, curLocNativeGuid, 0);
                    }
                    else{
                        resProp = ADHandlerGPO.gpoInheritance(domainName, loginId, curLocNativeGuid, 1);
                    }
                }catch(LocalizedException le){
                    le.printStackTrace();
                    resProp = new Properties();
                    resProp.put("msgtype", "error");
                    resProp.put("msg", le.getMessage(rb));
                }
                // A result without msgtype counts as a failure and is only logged.
                if(resProp != null && resProp.get("msgtype") != null){
                    if(resProp.getProperty("msgtype").equals("success")){
                        // The location GUID is reported back to the caller on success.
                        locGuids.add(curLocGuid);
                    }

                    JSONObject curDetail = new JSONObject();
                    curDetail.put("msg",rb.getString(resProp.getProperty("msg")));
                    curDetail.put("msgtype",resProp.getProperty("msgtype"));
                    curDetail.put("objName",canonicalForm);
                    detailsArr.put(curDetail);

                    Properties prop = new Properties();
                    prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                    prop.put("ATTRIB_VALUE",oprtn);
                    modifyAttributeList.add(prop);

                    prop = new Properties();
                    prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                    prop.put("ATTRIB_VALUE",objectCN);
                    modifyAttributeList.add(prop);

                    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"),
                    rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos") ,
                    locName,domainName,modifyAttributeList,
                    new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),
                    rb.getString(resProp.getProperty("msg")),
                    (Long) audit_info.get("object_id"),auditDataObj,rb);

                    audit_info.put("error_msg",rb.getString(resProp.getProperty("msg")));
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

                }
                else{
                    anyError = 1;
                    logger.log(Level.INFO,"Block / Unblock GPO inheritance Failed for obj: "+curLocNativeGuid);
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return anyError;

    }

    /**
     * This method generate a new uniqueId when a copyGPO table for uniqueID exists already.
     * @param uniqueId, the current unique id
     * @return returns the newly generated unique
     */
    public static Long generateNewUniqueIdOnDuplicate(Long uniqueId) {
        // Keeps uniqueId when no ADSMGPOCopyDetails row uses it; otherwise a new id from the
        // current time in milliseconds is returned. In that case the migration table file
        // CopyGPOMigrationTable_<old>.migtable under server.home/temp/copyGPO is renamed to the
        // new id, unless a file for the new id already exists. Returns the id reached when an
        // exception occurs.
        Long newUniqueId = uniqueId;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMGPOCopyDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMGPOCopyDetails", "UNIQUE_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMGPOCopyDetails", "UNIQUE_ID"), uniqueId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject.isEmpty())  // Same UniqueId not Already Used
            {
            	return newUniqueId;
            }
            newUniqueId = System.currentTimeMillis();
            
            String oldMigTable = "CopyGPOMigrationTable_" + uniqueId +".migtable";
            String newMigTable = "CopyGPOMigrationTable_" + newUniqueId +".migtable";
            
            String basePath = System.getProperty("server.home") + File.separator + "temp" + File.separator + "copyGPO" + File.separator;
            
            // UniqueId already exists in ADSMGPOCopyDetails, so move the old migration table to the new id
            File file = new File(basePath+newMigTable);
            // An existing file for the new id is left as it is and the old one is not renamed.
            if(file.exists()){
            	return newUniqueId;
            }
            file = new File(basePath+oldMigTable);
            if(file.exists()){
            	file.renameTo(new File(basePath+newMigTable));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return newUniqueId;
    }

    /**
     * This method finds the unique GPO name on the domain for the given GPO Name
     * @param domain, Name of the domain
     * @param loginID, User id to perform the action
     * @param gpoName, Name of the GPO which needs to be checked
     * @param suffix, suffix value
     * @return GPO name
     */
public static String getUniqueGPOName(String domain,Long loginID,String gpoName, int suffix){
		// Returns gpoName if no GPO with that display name exists in the domain, otherwise the
		// first free numbered name "gpoName n". suffix -2 skips the check, -1 tries gpoName,
		// gpoName 1, gpoName 2 and so on, and k tries gpoName, then gpoName k, gpoName k+1. A
		// failed search counts as free, so the current candidate is returned.
		String finalGPOName = gpoName;
		try{
			if(suffix == -2) return finalGPOName; // -2 denotes Rename Operation is not need for name check
		
    		java.lang.String[] attributeArray = {"objectGUID", "name","distinguishedName"};
    		ArrayList attributeList = new ArrayList(Arrays.asList(attributeArray));
    		String searchQuery = "";
    		
    		// suffix is decreased by one, or set to 0 for -1, because the loop raises it before
    		// building each numbered candidate.
    		String name = gpoName;
    		if(suffix == -1)
    			suffix = 0;
    		else
    			suffix--; // Decrement as it will be incremented below starting from 0
    		do{   // Generate a unique name

    		    finalGPOName = name;

    		    // The display name is escaped for the LDAP filter before the existence search.
    		    searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(displayName="+EscapeUtil.escapeLdapSearchStr(name)+"))";

    		    suffix++;
    		    name = gpoName +" "+suffix;

    		}while(isAlreadyPresentInAD(domain,loginID,searchQuery,attributeList));
    		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return finalGPOName;
		
	}

	/**
	 * True when the search finds at least one GPO; false when it finds none or fails.
	 */
	private static boolean isAlreadyPresentInAD(String domain,Long loginID,String searchQuery,ArrayList attributeList){
	
		try{
			
			ArrayList emptyGPOs = ADHandlerGPO.getGPOsWithoutListener(domain, loginID, searchQuery, attributeList);
			
			return (emptyGPOs !=null && emptyGPOs.size() > 0);  // GPO Present
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false; // Assume not exists
	}

	/**
	 * Appends the keys of selectedLinkDNHash to linkGuidList. A key whose value equals
	 * destinationDomain is replaced by the destination domain's GUID, looked up through its
	 * default naming context.
	 */
	public static void getLinkGUIDList(JSONObject selectedLinkDNHash, ArrayList<String> linkGuidList, String destinationDomain){
		try {
			ArrayList<String> linkObjList = new ArrayList<>();
			
			Iterator itr = selectedLinkDNHash.keys();
			
			while(itr.hasNext()) {
				String guid= itr.next().toString();
				
				if(selectedLinkDNHash.getString(guid).equalsIgnoreCase(destinationDomain)) {
					String defaultNamingContext = DomainUtil.getDefaultNamingContext(destinationDomain);
					guid = OUUtil.getDomainGuid(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");
				}
					
				linkObjList.add(guid);
			}
			linkGuidList.addAll(linkObjList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the location GUIDs of the source GPO's links, read with forSite, skipping GUIDs
	 * already in the list.
	 */
	public static void getLinkGUIDFromSourceGPO(String sourceGPODN, ArrayList<String> linkGuidList, String sourceDomain, Long loginID, int forSite) {
		try {
			Properties gpoProps = ADHandlerGPO.getGPODetails(sourceDomain, loginID, sourceGPODN, forSite, sourceDomain);
			if (gpoProps != null && gpoProps.get("gpodetails") != null) {
				ArrayList<Properties> gpolinkdetails = (ArrayList<Properties>) gpoProps.get("gpodetails");
				String guid = null;
				if (gpolinkdetails.size() > 0) {
					for (Properties p : gpolinkdetails) {
						guid = p.getProperty("locGuid");
						if (!linkGuidList.contains(guid)) {
							linkGuidList.add(guid);
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Groups the canonical names of link locations by their result key from linkGuidVsResult:
	 * sites as returned by DirectoryObjectUtil, OUs as domain/path, and the domain root as
	 * domain/. GUIDs with no result share the null key.
	 */
	public static HashMap getLinkDetails(final ArrayList<String> linkGUIDs, HashMap<String, String> linkGuidVsResult, final String domainName) {

		HashMap<String, ArrayList> resultVsLinkCN = new HashMap<String, ArrayList>();

		try {
			if (!linkGUIDs.isEmpty()) {
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMForestSites"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "FOREST_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "OBJECT_GUID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "SITE_DN"));
				Criteria criteria = new Criteria(Column.getColumn("ADSMForestSites", "OBJECT_GUID"), linkGUIDs.toArray(), 8);
				selectQuery.setCriteria(criteria);
				
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
	
				if (!dataObject.isEmpty()) {
					Iterator iterator = dataObject.getRows("ADSMForestSites");
					while (iterator.hasNext()) {
						Row r = (Row) iterator.next();
						String guid = (String) r.get("OBJECT_GUID");
						String dn = (String) r.get("SITE_DN");
						String canonicalName = DirectoryObjectUtil.getCanonicalNameFromDN(dn, domainName);
						if (resultVsLinkCN.get(linkGuidVsResult.get(guid)) == null) {
							ArrayList<String> list=new ArrayList<String>();
							list.add(canonicalName);
							resultVsLinkCN.put(linkGuidVsResult.get(guid), list);
						}
						else {
							ArrayList<String> list=resultVsLinkCN.get(linkGuidVsResult.get(guid));
							list.add(canonicalName);
						}
					}
				}
				// OUs are looked up by GUID, independently of the site query.
				selectQuery = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
				Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), linkGUIDs.toArray(), 8);
				selectQuery.setCriteria(crit);
				dataObject = CommonUtil.getPersistence().get(selectQuery);
				Iterator<Row> iterator = dataObject.getRows("ADSMOUDetails");
				while (iterator.hasNext()) {
					Row r = iterator.next();

					String guid = (String) r.get("OBJECT_GUID");
					String dn = (String) r.get("DISTINGUISHED_NAME");
					String canonicalName = DirectoryObjectUtil.getCanonicalNameFromDN(dn, domainName);
					// An OU's canonical name is prefixed with the domain, for example D plus Sales
					// gives D/Sales.
					canonicalName = domainName + "/" + canonicalName;
					if (resultVsLinkCN.get(linkGuidVsResult.get(guid)) == null) {
						ArrayList<String> list=new ArrayList<String>();
						list.add(canonicalName);
						resultVsLinkCN.put(linkGuidVsResult.get(guid), list);
					}
					else {
						ArrayList<String> list=resultVsLinkCN.get(linkGuidVsResult.get(guid));
						list.add(canonicalName);
					}
				}

				String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				String domainGuid = OUUtil.getDomainGuid(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");
				String domainCanonicalName = domainName + "/";
				// The domain root is listed when its GUID is among the link GUIDs.
				if (linkGUIDs.contains(domainGuid)) {
					if (resultVsLinkCN.get(linkGuidVsResult.get(domainGuid)) == null) {
						ArrayList<String> list=new ArrayList<String>();
						list.add(domainCanonicalName);
						resultVsLinkCN.put(linkGuidVsResult.get(domainGuid), list);
					}
					else {
						ArrayList<String> list=resultVsLinkCN.get(linkGuidVsResult.get(domainGuid));
						list.add(domainCanonicalName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultVsLinkCN;
	}

	public static JSONObject copyGPO(JSONObject params, ADMPAuthObject authObject, AdventNetResourceBundle rb) {
		// Copies one GPO to another domain and returns the result text, the result rows, the
		// display columns and the id. A duplicate id is replaced, and the target name is made
		// unique according to conflictType. Link targets are chosen (source links or picked OUs),
		// delegated OUs and sites filter them, and the copy runs through PowerShell. The outcome
		// is then stored, audited and read back as rows.
		JSONObject responseObj = new JSONObject();
		try {
			String hostId = params.getString("hostId");
			Long loginId = params.getLong("loginId");
			String sourceDomain = params.getString("sourceDomain");
			String destinationDomain = params.getString("destinationDomain");
			JSONObject sourceGPODNVsName = params.getJSONObject("sourceGPODNVsName");
			String destinationGPOName = params.getString("destinationGPOName");
			boolean shouldCopyACLDetails = params.getBoolean("shouldCopyACLDetails");
			int migTableSelectType = params.getInt("migTableSelectType");
			// An empty conflictType gives 1, so the first numbered name is tried after the plain
			// name.
			int conflictType = String.valueOf(params.get("conflictType")).isEmpty() ? 1 : params.getInt("conflictType");
			int linkSelectType = params.getInt("linkSelectType"); // 1:Source GPO's, 2:Selected OU's
			Long uniqueId = params.getLong("uniqueId");
			String serverName = CommonUtil.getServername(params.getString("serverName"));
			uniqueId = generateNewUniqueIdOnDuplicate(uniqueId);
			
			JSONObject selectedLinkGUIDvsDomainMap = params.getJSONObject("selectedOUGUIDvsDomain");
			
			destinationGPOName = getUniqueGPOName(destinationDomain, loginId, destinationGPOName, conflictType);
			// Names longer than 255 characters are rejected before anything is copied.
			if (destinationGPOName.length() > 255) {
				responseObj.put("result", rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_name_size_error"));
				return responseObj;
			}
			// Only the first source entry is used.
			String sourceGPODN = sourceGPODNVsName.keys().next();
			String sourceGPOName = (String) sourceGPODNVsName.get(sourceGPODN);
			JSONObject resultJson = new JSONObject(); // for logging
			
			ArrayList<String> linkGuidList = new ArrayList<String>();
			HashMap<String, String> linkGuidVsResult = new HashMap<String, String>();
			
			// Link type 2 uses the picked locations and 1 the source GPO's own links, both domain
			// and site; any other value links nothing.
			if (linkSelectType == 2) {
				getLinkGUIDList(selectedLinkGUIDvsDomainMap,linkGuidList,destinationDomain);
			} else if (linkSelectType == 1) {
				getLinkGUIDFromSourceGPO(sourceGPODN,linkGuidList,sourceDomain,loginId,0);
				getLinkGUIDFromSourceGPO(sourceGPODN,linkGuidList,sourceDomain,loginId,1);
			}

			// Non-empty delegation keeps only delegated OU GUIDs; the sites are then added back,
			// so sites are not limited by OU delegation.
			ArrayList<String> delegatedOUGuidList = HelpdeskUtil.getDelegatedOUGuidListForAction(destinationDomain, loginId, 2500L, authObject);
			ArrayList<String> selectedSiteGuidList = CommonUtil.getSiteGuidList(linkGuidList);
			if(!delegatedOUGuidList.isEmpty()) {
				linkGuidList.retainAll(delegatedOUGuidList);
			}
			for(String guid: selectedSiteGuidList){
				if(!linkGuidList.contains(guid))
					linkGuidList.add(guid);
			}
			
			String result = copyGPOUsingPowerShell(loginId, sourceDomain, destinationDomain, sourceGPOName, destinationGPOName, shouldCopyACLDetails, resultJson, migTableSelectType, linkGuidList, linkGuidVsResult, rb, uniqueId, serverName, selectedSiteGuidList, linkSelectType);

			logger.log(Level.INFO, "Copy GPO Remote CMD Result - " + result);
			
			// The link results are appended to the message and the location names stored in
			// resultJson.
			result = prepareAndSetResultMessage(linkGuidList, linkGuidVsResult, destinationDomain, result, resultJson, rb);
			
			resultJson.put("loginId", loginId);
			resultJson.put("acl", shouldCopyACLDetails);
			resultJson.put("linkType", linkSelectType);
			resultJson.put("migSelType", migTableSelectType);
			resultJson.put("uniqueId", uniqueId);
			setGPOResultDetails(sourceGPOName,sourceDomain,destinationGPOName,destinationDomain,resultJson);
			addNewDataInDB(resultJson);
			updateAuditData(loginId, hostId, resultJson, rb, result);
			setResultDisplayColumns(loginId,responseObj); 
			responseObj.put("resultRows", getResultRows(loginId, uniqueId, false, rb));
			// The message is HTML-escaped in the same way as for audit reports before it reaches
			// the page.
			responseObj.put("result", CommonUtil.htmlEscapeForAuditReport(result));
			responseObj.put("uniqueId", uniqueId);

		}catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}

	private static String prepareAndSetResultMessage(ArrayList<String> linkGuidList, HashMap<String, String> linkGuidVsResult, String domainName, String result, JSONObject resultJson, AdventNetResourceBundle rb) {
		// Appends link results to result and stores the location list under ouList in resultJson.
		// With links and results, each result key is translated and followed by its locations, for
		// example "Linked - [D/Sales; D/HR]", separated by commas. Without them only ouList is
		// set. A failure sets ouList to "-".
		String commaSeparatedLinksWithResult = "";
		String linksResult="";
		try {
			HashMap<String, ArrayList> resultVsLinkCN = getLinkDetails(linkGuidList, linkGuidVsResult, domainName);
			if (!linkGuidList.isEmpty() && !linkGuidVsResult.isEmpty()) {
				if (!resultVsLinkCN.isEmpty()) {
					Iterator<Map.Entry<String, ArrayList>> rs = resultVsLinkCN.entrySet().iterator();
					while (rs.hasNext()) {
						Map.Entry<String, ArrayList> entry = rs.next();
						String key = rb.getString(entry.getKey());
						ArrayList<String> valueList = entry.getValue();
						commaSeparatedLinksWithResult += key + " - [" + String.join("; ",valueList) + "], ";
						linksResult += String.join("; ",valueList) + ";";
					}
					// The trailing ", " separator is removed, then any trailing comma of the
					// result.
					commaSeparatedLinksWithResult = CommonUtil.removeTrailingDelimiter(commaSeparatedLinksWithResult, ", ");
					result += ", " + commaSeparatedLinksWithResult;
					result = CommonUtil.removeTrailingDelimiter(result, ",");
				}

			} else {
				Iterator<Map.Entry<String, ArrayList>> rs = resultVsLinkCN.entrySet().iterator();
				while (rs.hasNext()) {
					Map.Entry<String, ArrayList> entry = rs.next();
					ArrayList<String> valueList = entry.getValue();
					linksResult += String.join("; ",valueList) + ";";
				}
			}
			// Location names are separated by ";" with no trailing separator.
			linksResult = CommonUtil.removeTrailingDelimiter(linksResult, ";");
		} catch (Exception e) {
			e.printStackTrace();
			linksResult = "-";
		}
		resultJson.put("result", result);
		resultJson.put("ouList", linksResult);
		return result;
	}

	private static String copyGPOUsingPowerShell(Long loginId,String sourceDomain,String destinationDomain,String sourceGPOName,String destinationGPOName,boolean shouldCopyACLDetails,JSONObject resultJson, int migTableSelectType, ArrayList<String> linkGuidList, HashMap<String, String> linkGuidVsResult, AdventNetResourceBundle rb, Long uniqueId, String serverName, ArrayList<String> selectedSiteGuidList, int linkSelectType) {
		// Builds and runs Copy-GPO in a remote session on the destination domain and returns a
		// message. With a migration table, the local copyGPO temp folder is shared for the run and
		// unshared afterwards; on a path or access-denied error the table is copied to the remote
		// C: drive and the command retried. Success is text containing Microsoft.GroupPolicy.Gpo
		// or empty output, and then the requested links are made; other output is mapped by
		// getErrorMessage.
		String result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong");
		try {
			String migTableName = "CopyGPOMigrationTable_" + uniqueId + ".migtable";
			String shareName = "copyGPO";

			String localMigTablePath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + shareName + File.separator + migTableName;
			String tempFolderPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "copyGPO";
			File file = new File(tempFolderPath);
			// The command reads the table through a share on this server, \\server\copyGPO\file.
			String sharePath = File.separator + File.separator + serverName + File.separator + shareName + File.separator + migTableName;

			// Names and domains are added as escaped parameters; CopyAcl is a switch with no
			// value.
			PowerShellCommand powerShellCommand = new PowerShellCommand("Copy-GPO");
			powerShellCommand.addEscapedParameter("SourceName", sourceGPOName);
			powerShellCommand.addEscapedParameter("SourceDomain", sourceDomain);
			powerShellCommand.addEscapedParameter("TargetName", destinationGPOName);
			powerShellCommand.addEscapedParameter("TargetDomain", destinationDomain);
			if(shouldCopyACLDetails) {
				powerShellCommand.addParameter("CopyAcl");
			}

			// A migration table type of 0 means no table and no share.
			if(migTableSelectType != 0) {
				resultJson.put("migDir",localMigTablePath);

				String res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(),ADHandler.getDomainDetails(destinationDomain,loginId,null).getProperty("USER_NAME"), true);
				// If the domain account name cannot be translated to an identity on this host, the
				// folder is shared to the account named with its domain; if that fails too, the
				// folder stays unshared.
				if (res.contains("Some or all identity references could not be translated")) {
					res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(), destinationDomain + "\\" + ADHandler.getDomainDetails(destinationDomain,loginId,null).getProperty("USER_NAME"), true);
				}
				logger.log(Level.INFO, "Temp folder copyGPO share result - " + res);

				powerShellCommand.addEscapedParameter("MigrationTable", sharePath);
			}

			// Remote Execution
			String remotePowershellWrapper = "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; ";
			// The command runs inside nested Invoke-Command blocks that refer to $session and
			// $creds, which this text does not define, with English UI culture set before the
			// GroupPolicy module is used.
			remotePowershellWrapper += powerShellCommand.toString();
			remotePowershellWrapper += "}};";

			logger.log(Level.INFO, "Copy GPO Remote CMD Execution Started - "+ remotePowershellWrapper);
			result = ADHandlerGPO.executeRemotePowerShellCommands(destinationDomain, loginId, remotePowershellWrapper);
			// A null reply is replaced by the generic error text, which then goes through
			// getErrorMessage.
			if(result == null) {
				result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong");
			}
			logger.log(Level.INFO, "Copy GPO Remote CMD Result - " + result);

			// A retry happens only with a table in use and output mentioning a path or access
			// denied.
			if((result.contains("path") || result.contains("Access is denied")) && migTableSelectType != 0) {
				/*
				 * Second try without the share:
				 * copy the local migration table to the remote C: drive through the session,
				 * run Copy-GPO with that C: path, then remove the copied file.
				 * */
				String remoteTempPathForMigTable = "C:" + File.separator + migTableName;
			
				remotePowershellWrapper = "Copy-Item -Path '" + localMigTablePath + "' -Destination '" + remoteTempPathForMigTable + "' -ToSession $session;";
				remotePowershellWrapper += "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; ";
				// The retry reuses the same command with the share path replaced by the C: path,
				// and removes the copied table afterwards.
				remotePowershellWrapper += powerShellCommand.toString().replace(sharePath, remoteTempPathForMigTable);	// execution with fetched migTable
				remotePowershellWrapper += "Remove-Item -Path '" + remoteTempPathForMigTable + "' -Force -ErrorAction SilentlyContinue;";
				remotePowershellWrapper += "}};";
				
				logger.log(Level.INFO, "Copy GPO Remote CMD Execution Started (Second try) - "+ remotePowershellWrapper);
				result = ADHandlerGPO.executeRemotePowerShellCommands(destinationDomain, loginId, remotePowershellWrapper);
				if(result == null) {
					result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong");
				}
				logger.log(Level.INFO, "Copy GPO Remote CMD Result  (Second try) - " + result);
			}
			// Unsharing runs after both attempts, whatever their result, so the temp folder share
			// opened for the migration table does not stay open. Like sharing, it retries with the
			// account named with its domain when the user name cannot be resolved to an identity.
			if(migTableSelectType != 0) {
				String res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(), ADHandler.getDomainDetails(destinationDomain,loginId,null).getProperty("USER_NAME"), false);
				if (res.contains("Some or all identity references could not be translated")) {
					res = CommonUtil.addOrRemoveFolderShareWithPermissions(destinationDomain, loginId, shareName, file.getAbsolutePath(), destinationDomain + "\\" + ADHandler.getDomainDetails(destinationDomain,loginId,null).getProperty("USER_NAME"), false);
				}
				logger.log(Level.INFO, "Temp folder copyGPO un-share result - " + res);
			}

			// Output that is non-empty and lacks the GPO object type counts as failure.
			if (!result.isEmpty() && !result.contains("Microsoft.GroupPolicy.Gpo")) {
				result = getErrorMessage(result, rb, sourceGPOName, destinationGPOName, sourceDomain, destinationDomain, localMigTablePath, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.something_went_wrong"));
				
			} else {
				// The new GPO's container is read in before linking, so its DN can be found by
				// name.
				DomainHandler.updateDomainDatas(destinationDomain, loginId, new String[] { "GroupPolicyContainer" });
				if (!linkGuidList.isEmpty()) {
					HashMap<String,String> logGuidVsSettingsBit=new HashMap<String,String>();
					// For source links, each link's enabled and enforced state is copied, site
					// links only when sites were chosen.
					if (linkSelectType == 1) {
						getLinkDetailsFromSourceGPO(sourceGPOName,sourceDomain,loginId,0,logGuidVsSettingsBit);
						if (!selectedSiteGuidList.isEmpty()) {
							getLinkDetailsFromSourceGPO(sourceGPOName,sourceDomain,loginId,1,logGuidVsSettingsBit);
						}
					}
					setNewGPOLinks(destinationGPOName,linkGuidList,destinationDomain,loginId,linkGuidVsResult,rb,logGuidVsSettingsBit);
				}

				// The success text is returned even when some links failed; link results are kept
				// in linkGuidVsResult.
				result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_success");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static void setNewGPOLinks(String gpo, ArrayList<String> linkGuidList, String domainName, Long loginID, HashMap<String, String> linkGuidVsResult, AdventNetResourceBundle rb, HashMap<String, String> logGuidVsSettingsBit) {
		// Links the copied GPO to each location GUID and records a result key per GUID in
		// linkGuidVsResult. The link state comes from logGuidVsSettingsBit, defaulting to "0". The
		// two known link messages become copy-specific keys; other messages are stored as they
		// are.
		try{
			ArrayList<String> gpoDistinguishedNames = new ArrayList<String>();
			
			gpoDistinguishedNames.add(GPOMgmtUtil.getGPODNFromName(gpo, domainName));
				
			if (!gpoDistinguishedNames.isEmpty())
			{		 
				for (String ouGUID : linkGuidList)
				{
					// GUID without the surrounding braces
					String guid = ouGUID.substring(ouGUID.indexOf("{")+1, ouGUID.indexOf("}"));
				
					// Braces are cut from each GUID, so {1A2B} is sent as 1A2B; an entry without
					// braces makes substring throw and ends the loop.
					Properties linkGPOsEnforcedState = null;
				
					try
					{
						linkGPOsEnforcedState = ADHandlerGPO.linkGPOs(domainName, loginID, guid, gpoDistinguishedNames, logGuidVsSettingsBit.get(ouGUID)!=null ? logGuidVsSettingsBit.get(ouGUID) : "0");
					}
					catch(LocalizedException le)
					{
						if (linkGPOsEnforcedState == null) {
							linkGPOsEnforcedState = new Properties();
						}
						linkGPOsEnforcedState.put("msgtype", "error");
						linkGPOsEnforcedState.put("msg", le.getMessage(rb));

						le.printStackTrace();
					}   
					// A result without msg leaves that location without an entry.
					if (linkGPOsEnforcedState != null && linkGPOsEnforcedState.get("msg") != null )
					{
						String linkResult = (String) linkGPOsEnforcedState.get("msg");
						if(linkResult.equalsIgnoreCase("admp.mgmt.gpo_mgmt_prob_in_link_gpos")) {
							linkResult = "admp.mgmt.gpo_mgmt.copy_gpo.failed_to_link";
						}
						else if(linkResult.equalsIgnoreCase("admp.mgmt.gpo_mgmt_gpos_linked_success")) {
							linkResult = "admp.mgmt.gpo_mgmt.copy_gpo.successfully_linked";
						}
						linkGuidVsResult.put(ouGUID,linkResult);
					}
				}
			}         
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public static String getErrorMessage(String msg, AdventNetResourceBundle rb, String srcPath, String destPath, String srcDomain, String destDomain,String path, String generalMsg) {
		
		// Maps PowerShell output to a localized message by the first matching text, so the order
		// matters: "Access to the path" is tested before the plain "Access is denied". Unmatched
		// output is returned after generalMsg.
		if(msg.contains("already exists in the")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.duplicate_error"), destPath, destDomain);
		}
		else if(msg.contains("'Copy-GPO' is not recognized")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_cmd_not_recognized"), "Copy-GPO");
		}
		else if(msg.contains("'New-GPLink' is not recognized")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_cmd_not_recognized"), "New-GPLink");
		}
		else if(msg.contains("Cannot find path")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table_location_error"), path);
		}
		else if(msg.contains("Access to the path")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table_access_denied"), path, destDomain);
		}
		else if(msg.contains("Could not connect to session")) {
			msg = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.remote_session_error");
		}
		else if(msg.contains("0x8007000D")) {
			msg = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table_invalid_error");
		}
		else if(msg.contains("Access is denied")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_insufficient_permission"), destDomain);
		}
		else if(msg.contains("GPO was not found")) {
			msg = MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.source_gpo_not_found_error"), srcPath, srcDomain);
		}
		else if(msg.contains("admp.reports.gpo.error.unable_to_contact_DC")) {
			msg = rb.getString("admp.reports.gpo.error.unable_to_contact_DC");
		}
		else if(msg.contains("maximum acceptable length")) {
			msg =  rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_name_size_error");
		}
		else if(msg.contains("8007054B") || msg.contains("could not be contacted")) {
			msg =  rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.domain_error");
		}
		else {
			// No match keeps the raw output, prefixed with the general text.
			msg = generalMsg + " " + msg;
		}
		
		return msg;
	}

	public static JSONObject generateMigrationTableFromDomain(JSONObject copyParams, AdventNetResourceBundle rb) {
		// Ensures a migration table file exists for uniqueId under server.dir/temp/copyGPO,
		// creating it with createGPOMigrationTable when missing. On the first request
		// (isMigGeneratedOnce false) an existing file is deleted and made again. Returns the
		// result text and the id, or "Failed" when the parameters are missing.
		JSONObject gpoInfo = new JSONObject();
		
		try {
			Long loginId = copyParams.getLong("loginId");
			String srcDomain = copyParams.getString("sourceDomain");
			String destDomain = copyParams.getString("destinationDomain");
			Boolean isMigGeneratedOnce = copyParams.getBoolean("isMigGeneratedOnce");
			Long uniqueId = copyParams.getLong("uniqueId");
			JSONObject sourceName = copyParams.getJSONObject("sourceGPODNVsName");
			String srcGPODN = sourceName.keys().next();
			
			String msg = "Success";
			
			String host = CommonUtil.getServername(copyParams.getString("serverName"));
			String tableName = "CopyGPOMigrationTable_" + uniqueId + ".migtable";
			
			String tempPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "copyGPO" + File.separator + tableName;
			
			File file = new File(tempPath);
			
			// Only the first request removes a leftover file, so later requests reuse the table
			// made earlier.
			if(!isMigGeneratedOnce && file.exists()) {
				file.delete();
			}
			
			if(!file.exists()) {
				msg = createGPOMigrationTable(loginId, srcDomain, destDomain, uniqueId, host, srcGPODN, rb);
			}
			
			gpoInfo.put("result", msg);
			gpoInfo.put("uniqueId", uniqueId);
			
		}
		catch(Exception ex) {
			gpoInfo.put("result", "Failed");
			ex.printStackTrace();
		}
		return gpoInfo;
	}

	private static String createGPOMigrationTable(Long loginId, String srcDomain, String destDomain, Long uniqueId, String host, String srcGPODN, AdventNetResourceBundle rb) {
		// Creates a migration table for the source GPO by running GPMC COM calls in a remote
		// session on the source domain, saving to \\host\copyGPO\file. When the first run produces
		// output, a second run saves on the remote C: drive and copies the file back over the
		// session. The folder is shared for the run and unshared afterwards. Empty final output
		// gives "Success"; other output goes through getErrorMessage.
		String result = "";
		try {
			String tableName = "CopyGPOMigrationTable_" + uniqueId + ".migtable";
			String folderToShare = "copyGPO";
			String tempPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + folderToShare;
			String destPath = File.separator + File.separator + host + File.separator + folderToShare + File.separator + tableName;
			
			// Escaped for use inside PowerShell quoted strings
			String escapedGPODN = String.valueOf(srcGPODN).replace("`", "``").replace("$", "`$").replace("\"", "`\"");
			// Single quotes in the destination path are doubled, so it fits inside the
			// single-quoted PowerShell string.
			String escapedDestPath = destPath.replace("'", "''");
			
			File file = new File(tempPath);
			
			// The local folder is created when missing, so it can be shared.
			if(!file.exists()) {
				file.mkdir();
			}
			
			String shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), ADHandler.getDomainDetails(srcDomain, loginId, null).getProperty("USER_NAME"), true);
			// If the domain user name from the domain details cannot be resolved on this host, the
			// share is granted to the account named with its domain instead.
			if(shareResult.contains("Some or all identity references could not be translated")) {
				shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), srcDomain + "\\" + ADHandler.getDomainDetails(srcDomain, loginId, null).getProperty("USER_NAME"),true);
			}
			logger.log(Level.INFO, "Temp folder copyGPO share result - " + shareResult);
			String stringCommand = "";
			stringCommand += "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { ";
			// The source DN is escaped for a double-quoted string by prefixing backtick, dollar
			// and quote with a backtick; for example CN=$x becomes CN=`$x.
			stringCommand += "Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; try { $sourceGPODN = \"" + escapedGPODN + "\";";
			stringCommand += "$domain = [System.DirectoryServices.ActiveDirectory.Domain]::GetCurrentDomain().name;";
			stringCommand += "$gpm = new-object -ComObject gpmGMT.gpm;";
			stringCommand += "$constants=$gpm.getConstants();";
			stringCommand += "$gpmDomain=$gpm.GetDomain($domain,$null,$constants.useanydc);";
			stringCommand += "$gpmSearchCriteria=$gpm.CreateSearchCriteria();";
			stringCommand += "$gpoList=$gpmDomain.SearchGpos($gpmSearchCriteria);";
			stringCommand += "$migtable=$gpm.createMigrationTable();";
			stringCommand += "foreach($gpo in $gpoList){try{";
			// The GPO whose path equals the source DN is written to output and added to the table
			// with security processing.
			stringCommand += "if($gpo.Path -eq $sourceGPODN){$gpo;";
			stringCommand += "$Right=$constants.ProcessSecurity;$migTable.Add($Right,$gpo);}}catch{}}";
			// The finally block releases every COM object whatever the outcome.
			stringCommand += "$strpath='" + escapedDestPath + "';$migTable.save($strPath); } finally { Remove-Variable strPath; [System.Runtime.InteropServices.Marshal]::ReleaseComobject($migtable); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpoList); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmSearchCriteria); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmDomain); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($constants); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpm); } }};";
			
			logger.log(Level.INFO, "Create Migration Table for Copy GPO Started - " + stringCommand);
			
			result = ADHandlerGPO.executeRemotePowerShellCommands(srcDomain, loginId, stringCommand);
			
			if(result==null) {
				result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.migtable.something_went_wrong");
			}
			
			logger.log(Level.INFO,"Create Migration Table for Copy GPO Result - "+result);
			
			if(!result.isEmpty()) {
				// Save on the remote machine first, then copy the file back over the session
				String tempDestPath = "C:" + File.separator + tableName;
				stringCommand = "";
				stringCommand += "Invoke-Command -Session $session { Invoke-Command -ComputerName localhost -Credential $using:creds -ScriptBlock { ";
				stringCommand += "Import-Module GroupPolicy; [Threading.Thread]::CurrentThread.CurrentUICulture = 'en-US'; try { $sourceGPODN = \"" + escapedGPODN + "\";";
				stringCommand += "$domain = [System.DirectoryServices.ActiveDirectory.Domain]::GetCurrentDomain().name;";
				stringCommand += "$gpm = new-object -ComObject gpmGMT.gpm;";
				stringCommand += "$constants=$gpm.getConstants();";
				stringCommand += "$gpmDomain=$gpm.GetDomain($domain,$null,$constants.useanydc);";
				stringCommand += "$gpmSearchCriteria=$gpm.CreateSearchCriteria();";
				stringCommand += "$gpoList=$gpmDomain.SearchGpos($gpmSearchCriteria);";
				stringCommand += "$migtable=$gpm.createMigrationTable();";
				stringCommand += "foreach($gpo in $gpoList){try{";
				stringCommand += "if($gpo.Path -eq $sourceGPODN){$gpo;";
				stringCommand += "$Right=$constants.ProcessSecurity;$migTable.Add($Right,$gpo);}}catch{}}";
				stringCommand += "$strpath='" + tempDestPath + "';$migTable.save($strPath); } finally { Remove-Variable strPath; [System.Runtime.InteropServices.Marshal]::ReleaseComobject($migtable); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpoList); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmSearchCriteria); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpmDomain); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($constants); [System.Runtime.InteropServices.Marshal]::ReleaseComobject($gpm); } };};";
				stringCommand += "Copy-Item -FromSession $session -Path '" + tempDestPath + "' -Destination '" + tempPath + "'; ";
				stringCommand += "Invoke-Command -Session $session -ScriptBlock { Remove-Item -Path '" + tempDestPath + "' -Force -ErrorAction SilentlyContinue };";
				
				logger.log(Level.INFO, "Create Migration Table for Copy GPO Started (Second try) - " + stringCommand);
				
				result = ADHandlerGPO.executeRemotePowerShellCommands(srcDomain, loginId, stringCommand);
				
				if(result==null) {
					result = rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.migtable.something_went_wrong");
				}
				logger.log(Level.INFO,"Create Migration Table for Copy GPO Result (Second try) - "+result);
			}
			
			// The share is removed after either attempt, with the same name fallback as when
			// sharing.
			shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), ADHandler.getDomainDetails(srcDomain, loginId, null).getProperty("USER_NAME"), false);
			if(shareResult.contains("Some or all identity references could not be translated")) {
				shareResult = CommonUtil.addOrRemoveFolderShareWithPermissions(srcDomain, loginId, folderToShare, file.getAbsolutePath(), srcDomain + "\\" + ADHandler.getDomainDetails(srcDomain, loginId, null).getProperty("USER_NAME"),false);
			}
			logger.log(Level.INFO, "Temp folder copyGPO un-share result - " + shareResult);
			
			if(result.isEmpty()) {
				result = "Success";
			}
			else {
				result = getErrorMessage(result, rb, "", "", srcDomain, destDomain, tempPath, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.migtable.something_went_wrong"));
			}
			
		}
		catch(Exception ex) {
			// An exception's message becomes the result.
			result = ex.getMessage();
			ex.printStackTrace();
		}
		return result;
	}

	public static void setGPOResultDetails(String srcName, String srcDomain, String destName, String destDomain, JSONObject gpoInfo) {
		// Fills resultJson with GUID, name and DN of the source and destination GPOs from
		// ADSMGPODetails. Rows are picked by display name within the union of both names and both
		// domains, so a name found in either domain matches. Missing destination details fall back
		// to the requested name and domain.
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
			sq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
			
			// One query fetches both GPOs, filtering on both names and both domains.
			Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), new String[] {srcName, destName}, 8);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), new String[] {srcDomain, destDomain}, 8));
			sq.setCriteria(crit);
			
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			
			Row row = dataObj.getRow("ADSMGPODetails", new Criteria(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), srcName, 0));
			
			if (row != null) {
				gpoInfo.put("srcGUID", (String)row.get("OBJECT_GUID"));
				gpoInfo.put("srcName", (String)row.get("DISPLAY_NAME"));
				gpoInfo.put("srcDN", (String) row.get("GPO_DN"));
				gpoInfo.put("srcDomain", srcDomain);
			}
			
			row = dataObj.getRow("ADSMGPODetails", new Criteria(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"), destName, 0));
			
			if (row != null) {
				gpoInfo.put("destGUID", (String)row.get("OBJECT_GUID"));
				gpoInfo.put("destName", (String)row.get("DISPLAY_NAME"));
				gpoInfo.put("destDN", (String) row.get("GPO_DN"));
				gpoInfo.put("destDomain", destDomain);
			}
			
			if(!gpoInfo.has("destDomain")) {
				gpoInfo.put("destDomain", destDomain);
			}
			
			if(!gpoInfo.has("destName")) {
				gpoInfo.put("destName", destName);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void addNewDataInDB(JSONObject gpoInfo) {
		
		// Records one copy attempt in ADSMGPOCopyDetails from resultJson, with "-" for missing
		// destination values and null for a missing migration table path.
		try {
			String tabName = "ADSMGPOCopyDetails";
			DataObject dataObj = DataAccess.constructDataObject();
			
			Row row = new Row(tabName);
			
			row.set("UNIQUE_ID", gpoInfo.get("uniqueId"));
			row.set("LOGIN_ID",gpoInfo.get("loginId"));
			row.set("SOURCE_OBJECT_GUID",gpoInfo.get("srcGUID"));
			row.set("DEST_OBJECT_GUID",gpoInfo.has("destGUID") ? gpoInfo.get("destGUID") : "-");
			row.set("SOURCE_DISP_NAME",gpoInfo.get("srcName"));
			row.set("DEST_DISP_NAME",gpoInfo.has("destName") ? gpoInfo.get("destName") : "-");
			row.set("SOURCE_DISTINGUISHED_NAME",gpoInfo.get("srcDN"));
			row.set("DEST_DISTINGUISHED_NAME",gpoInfo.has("destDN") ? gpoInfo.get("destDN") : "-");
			row.set("SOURCE_DOMAIN_NAME",gpoInfo.get("srcDomain"));
			row.set("DEST_DOMAIN_NAME",gpoInfo.has("destDomain") ? gpoInfo.get("destDomain") : "-");
			row.set("ACL_SELECT_TYPE",gpoInfo.get("acl"));
			row.set("DEST_LINK_TYPE",gpoInfo.get("linkType"));
			row.set("LINKED_OU_LIST",gpoInfo.get("ouList"));
			row.set("MIG_TABLE_SELECT_TYPE",gpoInfo.get("migSelType"));
			row.set("MIG_TABLE_LOCATION",gpoInfo.has("migDir") ? gpoInfo.get("migDir") : null);
			row.set("MESSAGE",gpoInfo.get("result"));
			
			dataObj.addRow(row);
			// The new row is written with update on a freshly built data object.
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

    public static JSONArray getResultRows(Long loginId, Long uniqueId, Boolean isForExport, AdventNetResourceBundle rb) {
    	// Reads the copy result row for the login and id and returns it as one JSON entry keyed by
    	// the numeric column ids used by getCopyGPOResultColumns. For the page the names, message
    	// and locations are HTML-escaped and the none text translated; for export they stay raw
    	// and the none text remains a key.
    	JSONArray resultRows = new JSONArray();
    	try {
    		Criteria crit = new Criteria(Column.getColumn("ADSMGPOCopyDetails","LOGIN_ID"),loginId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMGPOCopyDetails","UNIQUE_ID"),uniqueId,0));
			DataObject dataObject=CommonUtil.getPersistence().get("ADSMGPOCopyDetails",crit);
			if(!dataObject.isEmpty()) {
				Row r=dataObject.getFirstRow("ADSMGPOCopyDetails");
				JSONObject result = new JSONObject();
				if(r!=null) {
					result.put("7517",r.get("SOURCE_OBJECT_GUID")); //No I18N
					result.put("7518",r.get("DEST_OBJECT_GUID")); //No I18N
					result.put("7521",(String)r.get("SOURCE_DISTINGUISHED_NAME")); //No I18N
					result.put("7522",(String)r.get("DEST_DISTINGUISHED_NAME")); //No I18N
					result.put("7523",r.get("SOURCE_DOMAIN_NAME")); //No I18N
					result.put("7524",r.get("DEST_DOMAIN_NAME")); //No I18N
					result.put("7525",(boolean)r.get("ACL_SELECT_TYPE") ? "admp.mgmt.gpo_mgmt.copy_gpo.copy_acl_details" : "admp.mgmt.fc_layout_common.text_none"); //No I18N
					int linkType=(int)r.get("DEST_LINK_TYPE"); //No I18N
					String linkedOUList=null;
					String linkText = "admp.mgmt.fc_layout_common.text_none";
					result.put("7530", (String)r.get("MESSAGE")); //No I18N
					if(isForExport) {
						result.put("7519",(String)r.get("SOURCE_DISP_NAME")); //No I18N
						result.put("7520",(String)r.get("DEST_DISP_NAME")); //No I18N
						result.put("7530", (String)r.get("MESSAGE"));
						linkedOUList=(String)r.get("LINKED_OU_LIST"); //No I18N
					} else {
						result.put("7519",CommonUtil.htmlEscapeForAuditReport((String)r.get("SOURCE_DISP_NAME"))); //No I18N
						result.put("7520",CommonUtil.htmlEscapeForAuditReport((String)r.get("DEST_DISP_NAME"))); //No I18N
						result.put("7530", CommonUtil.htmlEscapeForAuditReport((String)r.get("MESSAGE"))); //No I18N
						linkedOUList=CommonUtil.htmlEscapeForAuditReport((String)r.get("LINKED_OU_LIST")); //No I18N
						linkText = rb.getString(linkText);
					}
					// Link types 1 and 2 show the stored locations, or "-" when none; other types
					// show the none text.
					result.put("7526",(linkType == 2 || linkType == 1) ? (linkedOUList != null ? linkedOUList : "-") : linkText); //No I18N
					result.put("7528",r.get("MIG_TABLE_SELECT_TYPE")); //No I18N
					result.put("7529",r.get("MIG_TABLE_LOCATION")); //No I18N
					resultRows.put(result);
				}
			}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return resultRows;
    }

    public static ArrayList getResultRowsForExport(Long loginId, Long uniqueId, AdventNetResourceBundle rb) {
    	// Builds export rows: each result row becomes a table keyed by the column ids in
    	// display-column order.
    	ArrayList<Hashtable> list = new ArrayList<Hashtable>();
    	try {
    		JSONArray resultDisplayColumns = getCopyGPOResultColumns(false);
			JSONArray resultRows = getResultRows(loginId, uniqueId, true, rb);
			if(resultRows.length() > 0) {
				for(int i = 0; i < resultRows.length(); i++) {
					Hashtable<Integer, String> prop = new Hashtable<Integer, String>();
					JSONObject result = resultRows.getJSONObject(i);
					for(int j = 0; j < resultDisplayColumns.length(); j++) {
						JSONObject row = resultDisplayColumns.getJSONObject(j);
						Integer columnId = (Integer)row.get("columnName");
						prop.put(columnId, (String)result.get(String.valueOf(columnId)));
					}
					list.add(prop);
				}
			}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return list;
    }

	public static void updateAuditData(Long loginId, String hostId, JSONObject resultJson, AdventNetResourceBundle rb, String action_status) {
		// Writes the copy GPO audit record: source and destination, ACL choice, links and
		// migration table, with the action status escaped. The record is saved, then also passed
		// to TechAuditAPI.
		try {
			logger.log(Level.FINE, "Copy GPO Audit Update Started"); //No I18N
			int linkSelectType = resultJson.getInt("linkType");
			int migTableSelectType = resultJson.getInt("migSelType"); //No I18N
			String dstName = resultJson.has("destName") ? resultJson.getString("destName") : "-"; //No I18N
			String dstDomain = resultJson.has("destDomain") ? resultJson.getString("destDomain") : "-"; //No I18N

			ArrayList<Hashtable> propList = new ArrayList<Hashtable>();

			setProperty(propList, rb.getString("admp.deleg.hdt_deleg.sourcedomain"), resultJson.getString("srcDomain"));
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.source_gpo_name"), resultJson.getString("srcName"));
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_domain"), dstDomain);
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_gpo_name"), dstName);
			setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.copy_acl_details"), resultJson.getBoolean("acl")?"True":"admp.mgmt.fc_layout_common.text_none");
			if(linkSelectType == 2 || linkSelectType == 1) {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_gpo_links"), resultJson.getString("ouList"));
			} else {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.dest_gpo_links"), rb.getString("admp.mgmt.fc_layout_common.text_none"));
			}
			// Migration table type 2 shows the stored path, 1 the generate text, and other values
			// none.
			if(migTableSelectType == 2) {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table"), resultJson.has("migDir") ? resultJson.getString("migDir") : "-"); //No I18N
			} else if (migTableSelectType == 1) {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table"), rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.generate_mig_table"));
			} else {
				setProperty(propList, rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.mig_table"), rb.getString("admp.mgmt.fc_layout_common.text_none"));
			}
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, GPOConstants.COPY_GPO_REPORT_ID, auditDataObj, rb, "admp.deleg.hdt_deleg.cre_role.text.ad_management", Long.valueOf(0),
					"admp.mgmt.gpo_mgmt.copy_gpo", "admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos");
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, dstName, dstDomain, auditDataObj);
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id", object_id);
			audit_info.put("error_msg", CommonUtil.htmlEscapeForAuditReport(action_status));
			HDTAuditUtil.fillAuditObjectProperties(object_id, propList, auditDataObj);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
			TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.mgmt.gpo_mgmt.copy_gpo"), resultJson.getString("srcName"), resultJson.getString("srcDomain"), propList, new ArrayList(), new ArrayList(), new ArrayList(),
					new ArrayList(), action_status, (Long) audit_info.get("object_id"), auditDataObj, rb);
			logger.log(Level.FINE, "Copy GPO Audit Update Completed"); //No I18N
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same text is used as attribute name and display name.
	 */
	private static void setProperty(ArrayList<Hashtable> propList, String dispName, String attrVal) {
		Properties prop = new Properties();
		prop.put("ATTRIB_LDAP_NAME",dispName);
		prop.put("ATTRIB_DISP_NAME",dispName);
		prop.put("ATTRIB_VALUE",attrVal);
		propList.add(prop);
	}

	/**
	 * Adds display columns and a single-page navigation block, since a copy produces one result
	 * row.
	 */
	public static void setResultDisplayColumns(Long loginId, JSONObject responseObj) {
    	try {
    		JSONArray resultDisplayColumns = getCopyGPOResultColumns(false);
    		responseObj.put("resultDisplayColumns", resultDisplayColumns);
    		
			JSONArray pgNavList = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			JSONArray rangeList = new JSONArray();
			rangeList.put(1);
			jsonObject.put("startIndex",1);
			jsonObject.put("toIndex",1);
			jsonObject.put("range",1);
			jsonObject.put("totalCount",1);
			jsonObject.put("rangeList",rangeList);
			pgNavList.put(0,jsonObject);
			responseObj.put("pageNavigation",pgNavList);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Column definitions for the copy result table, in display order. isForJasper switches the key
	 * names to ATTRIB_ID and ATTRIB_DISP_NAME.
	 */
	public static JSONArray getCopyGPOResultColumns(boolean isForJasper) {
    	JSONArray viewList = new JSONArray();
    	String columnName = "columnName"; //No I18N
    	String columnDispName = "columnDispName"; //No I18N
    	if(isForJasper){
    		columnName = "ATTRIB_ID";
    		columnDispName = "ATTRIB_DISP_NAME";
    	}
    	
		JSONObject attributeColumn = new JSONObject();

		attributeColumn.put(columnName,Integer.valueOf("7520")); //No I18N
		attributeColumn.put(columnDispName,"admp.mgmt.gpo_mgmt.gpo_name"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.mgmt.gpo_mgmt.gpo_name");  //No I18N
		attributeColumn.put("colWidth","15%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		
		attributeColumn = new JSONObject();
		attributeColumn.put(columnName,Integer.valueOf("7526")); //No I18N
		attributeColumn.put(columnDispName,"admp.reports.gpo_reports.link_location"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.reports.gpo_reports.link_location");  //No I18N
		attributeColumn.put("colWidth","35%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		
		attributeColumn = new JSONObject();
		attributeColumn.put(columnName,Integer.valueOf("7519")); //No I18N
		attributeColumn.put(columnDispName,"admp.reports.gpo_reports.source_gpo"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.reports.gpo_reports.source_gpo");  //No I18N
		attributeColumn.put("colWidth","15%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		
		attributeColumn = new JSONObject();
		attributeColumn.put(columnName,Integer.valueOf("7530")); //No I18N
		attributeColumn.put(columnDispName,"admp.common.attrib_disp_name.message"); //No I18N
		attributeColumn.put("ATTRIB_COLUMN_NAME","admp.common.attrib_disp_name.message");  //No I18N
		attributeColumn.put("colWidth","35%"); //No I18N
		attributeColumn.put("EXCLUDE_ESCAPE_HANDLE", true);
		viewList.put(attributeColumn);
		return viewList;
    }

    /**
     * Reads the source GPO's links (site links when forSite is 1) and stores each location GUID's
     * state string in logGuidVsSettingsBit, for setNewGPOLinks to reuse.
     */
    private static void getLinkDetailsFromSourceGPO(String sourceGPOName, String sourceDomain, Long loginId, int forSite, HashMap<String, String> logGuidVsSettingsBit) {
    	try {
    		Properties gpoLinkDetails = ADHandlerGPO.getGPODetails(sourceDomain, loginId, GPOMgmtUtil.getGPODNFromName(sourceGPOName, sourceDomain), forSite, sourceDomain);
	    	if(gpoLinkDetails != null && !gpoLinkDetails.isEmpty() && gpoLinkDetails.get("gpodetails") != null) {
	    		ArrayList<Properties> gpoLinks = (ArrayList<Properties>)gpoLinkDetails.get("gpodetails"); //No I18N
	    		for(Properties p : gpoLinks) {
	    			String linkGuid= p.getProperty("locGuid"); //No I18N
	    			String linkStatus= p.getProperty("linkStatus"); //No I18N
	    			String enforceStatus= p.getProperty("enforceStatus"); //No I18N
	    			// 0 - Link enabled , not enforced |  1 - Disabled, not enforced |  2 - Enabled , enforced |  3 -Disabled, enforced
	    			if(enforceStatus.equalsIgnoreCase("admp.mgmt.gpo_mgmt_not_enforced") //No I18N
	    					&& linkStatus.equalsIgnoreCase("admp.mgmt.common.text.disabled")) { //No I18N
	    				logGuidVsSettingsBit.put(linkGuid, "1"); //No I18N
	    			} else if(enforceStatus.equalsIgnoreCase("admp.mgmt.gpo_mgmt_not_enforced") //No I18N
	    					&& linkStatus.equalsIgnoreCase("admp.mgmt.common.text.enabled")) { //No I18N
	    				logGuidVsSettingsBit.put(linkGuid, "0"); //No I18N
	    			} else if(enforceStatus.equalsIgnoreCase("admp.mgmt.gpo_mgmt_enforced") //No I18N
	    					&& linkStatus.equalsIgnoreCase("admp.mgmt.common.text.disabled")) { //No I18N
	    				logGuidVsSettingsBit.put(linkGuid, "3"); //No I18N
	    			} else {
	    				// Every other combination, enforced and enabled or unknown texts, gets
	    				// "2"; a missing status makes equalsIgnoreCase throw, ending the loop.
	    				logGuidVsSettingsBit.put(linkGuid, "2"); //No I18N
	    			}
	    		}
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }    
}
