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

public class GPOMgmtHandler {

	protected static Logger logger = Logger.getLogger(GPOMgmtHandler.class.getName());


	private static Object syncObj = new Object();

	static Properties domainStatus = new Properties();

	/**
	 * Shared, unsynchronized per-domain status keyed by "<domain>_msg", "_isPopulating", "_error"
	 * and "_errorMsg"; the population thread writes it and UI polls read it.
	 */
	public static Properties getDomainStatus(){
		return domainStatus;
	}

	/**
	 * Reports population progress for one domain; an error, or a finished (false) _isPopulating,
	 * is reported once and then removed so the next poll starts fresh.
	 */
	public static JSONObject getSettingsPopulationStatus(String domainName, AdventNetResourceBundle rb){
		JSONObject details = new JSONObject();
		try{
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
			// Until the population thread posts its first message, an "initializing" text is
			// shown.
			String msg =  domainStatus.get(domainName + "_msg")!=null?(String) domainStatus.get(domainName + "_msg"):rb.getString("admp.common.text.initializing");

			details.put("isPopulatating", domainStatus.get(domainName + "_isPopulating"));
			details.put("msg", msg);

			// A null _isPopulating means no run has started yet, so the keys are kept.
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

	public static void setGpoSessionDetails(GPOMgmtBean gpoMgmtBean, Locale locale, String domainName) throws Exception{
		setGpoSessionDetails(gpoMgmtBean, locale, domainName, false);
	}

	public static void setGpoSessionDetails(GPOMgmtBean gpoMgmtBean, Locale locale, String domainName, boolean reInit) throws Exception{

		HashMap tableDetails = gpoMgmtBean.getGpoTableDetails(domainName);

		// Double-checked on the bean so concurrent sessions of one domain build the table map
		// once; reInit forces a rebuild even when a map exists.
		if(tableDetails == null || reInit){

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

					DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(sq);

					// Expects a GPOADMXFileDetails row for the domain with LANGUAGES filled in;
					// before population has stored it, languages is null and split fails.
					Row r = dataObj.getFirstRow("GPOADMXFileDetails");
					String languages  = (String) r.get("LANGUAGES");
					String langs[]    = languages.split(" ");

					String gpoFolderNamesTable = "GPOSettingFolderDetails_"+langs[0];
					String gpoSettingNamesTable = "GPORegSetting_"+langs[0];
					String gpoSettingsStateConfigTable = "GPOSettingsStateConfig_"+langs[0];

					String language = locale.getLanguage();
					String country = locale.getCountry();

					String strLocale = language +"_" + country;

					// Falls back to the first stored language when the session locale matches none
					// of them; the match is case-insensitive on "language_country", so "en_US"
					// matches "EN_us".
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

					// Assumes each stored language looks like "ll_CC"; a shorter entry such as
					// "EN" makes substring(3, 5) throw.
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(new java.util.Locale(curLang.substring(0, 2), curLang.substring(3, 5)));

					//Checking and creating GPOSettingsStateConfig table here
					GPOMgmtUtil.chkAndCreateGpoTables(rb,"GPOSettingsStateConfig",gpoSettingsStateConfigTable);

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
	 * Inserts a STATUS 0 row first so the UI shows the domain as in progress, then populates on a
	 * separate thread and returns at once; the insert fails if a row for the domain already
	 * exists.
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

		GPODbDataPopulation populate = new GPODbDataPopulation(domainName, gpoMgmtBean, rb);
		Thread dataPopulation 	 = new Thread(populate, "GPODBDataPopulationThread");
		dataPopulation.start();


	}


	private static class GPODbDataPopulation implements Runnable{

		String domainName 	= null;
		GPOMgmtBean gpoMgmtBean = null;
		AdventNetResourceBundle rb = null;

		GPODbDataPopulation(String domainName, GPOMgmtBean gpoMgmtBean, AdventNetResourceBundle rb){
			this.domainName 	= domainName;
			this.gpoMgmtBean 	= gpoMgmtBean;
			this.rb 			= rb;
		}

		@Override
		public void run() {

			// Locking on the class lets only one population run at a time across all domains,
			// since they share the temp folder under logs.
			synchronized(GPODbDataPopulation.class){

				try{

					String productHome =  System.getProperty("product.home");
					if(productHome==null){
						productHome =  System.getProperty("server.home");
					}

					String sourceLocation = productHome+File.separator+"logs"+File.separator+"tempGpo";

					File file = new File(sourceLocation);

					// Gives each domain its own empty folder under logs/tempGpo so files from an
					// earlier run are not parsed again.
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

					SelectQuery selSq = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
					selSq.addSelectColumn(Column.getColumn("ADSMDCConfiguration","DOMAIN_CONTROLLER_ID"));
					// Any DC of this domain still lacking OPERATING_SYSTEM triggers a refresh,
					// because the central-store fallback below compares OS names.
					Criteria cr=new Criteria(Column.getColumn("ADSMDCConfiguration","OPERATING_SYSTEM"),null,0);
					cr=cr.and(new Criteria(Column.getColumn("ADSMDCConfiguration","DOMAIN_NAME"),domainName,0));
					selSq.setCriteria(cr);
					DataObject dataOb=CommonUtil.getPersistence().get(selSq);
					if(!dataOb.isEmpty()){
						com.adventnet.sym.adsm.common.server.DomainHandler.updateDCOsInfo(domainName, null);
					}
					
					GPOMgmtHandler.domainStatus.put(domainName + "_msg", rb.getString("admp.mgmt.gpo_mgmt.checking_central_store"));


					SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration"));
					sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_ID"));
					sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"));
					sq.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "OPERATING_SYSTEM"));
					Criteria c2 = new Criteria(Column.getColumn("ADSMDCConfiguration","DOMAIN_NAME"), domainName, 0);
					sq.setCriteria(c2);

					//Retrieving DC-Info, where ordering by OPERATING_SYSTEM 
					sq.addSortColumn(new SortColumn(Column.getColumn("ADSMDCConfiguration", "OPERATING_SYSTEM"), false));
					DataObject domainControllersDataObj = CommonUtil.getPersistence().get(sq);

					String dcName = null, operatingSystem = null, location = null;
					// Assumes the domain has at least one DC row; with none, r is null and the
					// catch block records the error.
					Row r = domainControllersDataObj.getFirstRow("ADSMDCConfiguration");
					dcName 			= (String) r.get("DOMAIN_CONTROLLER_NAME");
					operatingSystem = (String) r.get("OPERATING_SYSTEM");

					location = "\\\\"+dcName+"\\SYSVOL\\"+domainName+"\\Policies\\PolicyDefinitions";

					String minOs = "Windows Server 2008";
					boolean foundAdmx = false;

					//Checking with the AD Central Store
					if(!ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, location)){
						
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
								location = "\\\\"+dcName+"\\C$\\Windows\\PolicyDefinitions";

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

						String supportedLanguages[] = {"EN","en-US","DE","de-DE","ES","es-ES","FR","fr-FR","IT","it-IT","JA","ja-JP","NL","nl-nl","ZH","zh-cn","TR","tr-TR","zh-TW"};

						String remoteLocation = location;
						String productTempLocation = sourceLocation;

						String availableADMLFolders = "";

						// Copies every language subfolder that exists on the remote side; the list
						// mixes short and culture-specific names and is matched as written.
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

						logger.log(Level.INFO, "Supported and available languages :: "+availableADMLFolders);

						//Get All admx file to Temporary Folder
						ADHandlerForMgmt.moveFilesOnly(domainName, CommonUtil.ADMIN_LOGIN_ID, location, sourceLocation);

						// The population fills domainStatus with progress messages and returns
						// "status", "msg" and a "langs" list in its result.
						Properties details = GPODbData.populate(domainName, productHome, domainStatus, rb);

						// On failure the partial GPO data is cleared and the error flags are set
						// before returning, so the UI sees the error on its next poll.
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

						// Overwrites the status row inserted with STATUS 0 in populateGPOSettings,
						// marking the domain as populated together with the source DC and path.
						r = new Row("GPOADMXFileDetails");
						r.set("DOMAIN_NAME", domainName);
						r.set("STATUS", 1);
						r.set("DC_NAME", dcName);
						r.set("PATH", location);
						r.set("OPERATING_SYSTEM", operatingSystem);

						ArrayList<String> languagesAvailable = (ArrayList)details.get("langs");
						String langStr = languagesAvailable.toString();
						// Strips the surrounding brackets from the list's toString form, so
						// "[en-US, de-DE]" becomes "en-US, de-DE" before it is split on commas.
						langStr = langStr.substring(1, langStr.length()-1);
						String langs[] = langStr.split(",");

						StringBuilder finalLangs = new StringBuilder();
						int i=0;
						for(i=0;i<langs.length-1;i++){
							finalLangs.append(langs[i].trim()+" ");
						}
						// Once the loop ends, i is langs.length-1, so this appends the last entry
						// without a trailing space.
						if(langs.length >= 1){
							finalLangs.append(langs[i].trim());
						}


						// Languages are stored space separated with underscores, for example
						// "en_US de_DE"; setGpoSessionDetails splits on the space and appends each
						// entry to table names, so the two formats must stay in step.
						r.set("LANGUAGES", finalLangs.toString().replace("-", "_"));

						sq = new SelectQueryImpl(Table.getTable("GPOADMXFileDetails"));
						sq.addSelectColumn(Column.getColumn("GPOADMXFileDetails", "*"));
						sq.setCriteria(new Criteria(Column.getColumn("GPOADMXFileDetails", "DOMAIN_NAME"), domainName, 0));
						DataObject dataObj = CommonUtil.getPersistence().get(sq);
						dataObj.updateRow(r);

						CommonUtil.getPersistence().update(dataObj);
					}
				}
				catch(LocalizedException le){
					le.printStackTrace();
					// The message is built from the resource bundle of the request that started
					// the population.
					domainStatus.put(domainName + "_errorMsg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ")+" : "+le.getMessage(rb));
					domainStatus.put(domainName + "_error", true);

					try {
						GPOMgmtUtil.clearGPOInfo(domainName);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				catch(Exception e){
					e.printStackTrace();

					domainStatus.put(domainName + "_errorMsg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ")+" : "+e.getMessage());
					domainStatus.put(domainName + "_error", true);

					try {
						GPOMgmtUtil.clearGPOInfo(domainName);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

				// Also runs after the error catches, so polling stops; the early returns set it
				// themselves.
				domainStatus.put(domainName + "_isPopulating", false);
			}
		}

	}



	/**
	 * Returns null if any query fails; an empty list when the report generation holds no GPO
	 * GUIDs, which also avoids an IN clause with no values.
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
				if(r.get("OBJECT_GUID")!=null){
					gpoguids.add((String)r.get("OBJECT_GUID"));
				}
			}

			String[] gpoguidsarr = (String[]) gpoguids.toArray(new String[gpoguids.size()]);

			if(gpoguidsarr.length>0){

				Table adsmgpodetails = Table.getTable("ADSMGPODetails");
				SelectQuery selAllGpos = new SelectQueryImpl(adsmgpodetails);
				selAllGpos.addSelectColumn(Column.getColumn("ADSMGPODetails", "*"));

				Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0, false);
				crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"), gpoguidsarr, 8, false));
				crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));

				if (searchText != null && searchText.length() > 0) {
					// Backslashes are doubled so the search text is matched literally by the
					// pattern criteria.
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

}
