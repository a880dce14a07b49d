/*
 * Builds the license/service popup for a single Office 365 user. It reads one row, selected by the
 * id column and id value in the request, from either O365Users or the automation license table. It
 * then turns that row's license data into a list of entries, each pairing one license display name
 * with its service plan display names, and hands the list to the add/remove model together with
 * two fixed columns. The table, tree and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365LicenseServicesDataSource implements FillDataModel {

	/**
	 * Expects inputs tableName, objectGuid, idColName and columnName, and a
	 * PopupAddRemoveDataModel as the model. Each result entry maps LICENSES and SERVICES to lists
	 * of display names.
	 */
	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
		PopupAddRemoveDataModel popupDataModel = (PopupAddRemoveDataModel)idataModel;

		try {
			JSONObject  inMap = popupreqparams.getInputParamsMap();

			String tableName = (String)inMap.get("tableName");
			// Only the two known tables are accepted. Any other name throws before a query is
			// built, and the catch below then leaves the model uninitialized.
			if(!"O365Users".equals(tableName) && !"ADSMAutomationO365UserLicenseData".equals(tableName))
			{
				throw new IllegalArgumentException("Unsupported table: " + tableName);
			}
			String objectGuid = (String)inMap.get("objectGuid");
			String idColName = (String)inMap.get("idColName");
			String criteriaColumn = (String)inMap.get("columnName");

			ArrayList<Hashtable<String, String>> columnsList = new ArrayList<>();
			// The two columns shown in the popup. DISPLAY_NAME holds resource keys, not text.
			Hashtable<String, String> colProp = new Hashtable<String, String>();
			colProp.put("COLUMN_NAME", "LICENSES");
			colProp.put("DISPLAY_NAME", "admp.reports.o365.license");
			columnsList.add(colProp);

			colProp = new Hashtable<String, String>();
			colProp.put("COLUMN_NAME", "SERVICES");
			colProp.put("DISPLAY_NAME", "admp.reports.o365.Services");
			columnsList.add(colProp);

			ArrayList<Hashtable<String, ArrayList<String> > > selectedValue = new ArrayList<Hashtable<String, ArrayList<String> > >();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			// For O365Users only the OBJECT_ID and the requested column are read. The automation
			// table is read with all of its columns.
			if(tableName.equals("O365Users"))
			{
				selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
				selectQuery.addSelectColumn(Column.getColumn(tableName, criteriaColumn));
			}
			else
			{
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			}
			// Comparator 0 selects rows whose id column equals objectGuid.
			Criteria uniqueGUIDCrit = new Criteria(Column.getColumn(tableName, idColName), objectGuid, 0);
			selectQuery.setCriteria(uniqueGUIDCrit);
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if(tableName.equals("O365Users"))
			{
				Iterator<?> rItr = dataObj.getRows(tableName);
				while(rItr.hasNext())
				{
					Row row = (Row)rItr.next();
					// LICENSE_SERVICE_DETAILS holds a JSON array of flat objects, each with
					// LicenseName, ServicePlanName and CapabilityStatus. Any other column is
					// parsed as a JSON object keyed by license name in the else branch.
					if(criteriaColumn.equalsIgnoreCase("LICENSE_SERVICE_DETAILS")){
						String licenseDetails = (String)row.get("LICENSE_SERVICE_DETAILS");
						// A user with no license data adds no entries, and the popup gets an empty
						// result list.
						if( licenseDetails == null || licenseDetails.isEmpty())
						{   
							continue;
						}
						JSONObject licenseDetailsJson;
						String licenseName = "";
						String prevLicenseName = "";
						ArrayList<String> servicesList = null,licenseList = null;
						JSONArray assincLicenses = new JSONArray(licenseDetails);
						for(int i=0;i<assincLicenses.length();i++)
						{
							licenseDetailsJson = (JSONObject) assincLicenses.get(i);
							licenseName = (String) licenseDetailsJson.get("LicenseName");
							// Elements with an empty license name are skipped entirely, together
							// with their service.
							if(licenseName == null || licenseName.isEmpty()){
								continue;
							}
							// Grouping works only across consecutive elements. For example,
							// licenses A,A,B,A give three entries: A, B, then a second A.
							// prevLicenseName starts empty and empty names are skipped, so
							// servicesList is always set before it is used.
							if(!prevLicenseName.equals(licenseName))
							{
								servicesList = new ArrayList<String>();
								licenseList = new ArrayList<String>();
								licenseList.add(O365MgmtHandler.getDispNameForWAADAccountSKU(licenseName));											
								Hashtable<String, ArrayList<String> > entry = new Hashtable<String, ArrayList<String> >();
								entry.put("LICENSES", licenseList);
								entry.put("SERVICES", servicesList);
								selectedValue.add(entry);
								prevLicenseName = licenseName;
							}
							String servicePlanName;
							servicePlanName = (String) licenseDetailsJson.get("ServicePlanName");
							String capabilityStatus = (String) licenseDetailsJson.get("CapabilityStatus");
							// Only plans whose status is exactly "Enabled" are listed. A license
							// whose plans are all disabled still gets an entry, with an empty
							// service list.
							if(servicePlanName == null || servicePlanName.isEmpty() || capabilityStatus == null || !(capabilityStatus.equals("Enabled")))
							{
								continue;
							}
							servicesList.add(O365MgmtHandler.getDisplayNameForWAADServicePlan(servicePlanName));											
						}
					}

					else{
						String licenseDetails =	(String)row.get(criteriaColumn);
						if( licenseDetails == null || licenseDetails.isEmpty())
						{   
							continue;
						}
						JSONObject licensesJson = new JSONObject(licenseDetails);
						// Every service key under a license is listed, whatever its value holds.
						Iterator<?> keys = licensesJson.keys();
						while( keys.hasNext() )
						{
							String licenseName = (String)keys.next();
							ArrayList<String> licenseList = new ArrayList<String>();
							licenseList.add(O365MgmtHandler.getDispNameForWAADAccountSKU(licenseName));											
							JSONObject serviceJson = licensesJson.getJSONObject(licenseName);

							Iterator<?> serviceKeys = serviceJson.keys();
							ArrayList<String> servicesList = new ArrayList<String>();
							while(serviceKeys.hasNext())
							{
								String servicePlanName;
								servicePlanName = (String)serviceKeys.next();
								servicesList.add(O365MgmtHandler.getDisplayNameForWAADServicePlan(servicePlanName));											
							}
							Hashtable<String, ArrayList<String> > entry = new Hashtable<String, ArrayList<String> >();
							entry.put("LICENSES", licenseList);
							entry.put("SERVICES", servicesList);
							selectedValue.add(entry);				
						}
					}
				}
			}	
			else
			{
				ArrayList<String> licenseList = new ArrayList<String>();
				// Collects the distinct LICENSES values in the order they first appear, so each
				// license gives one entry.
				Iterator<?> licenseItr = dataObj.get(tableName, "LICENSES");
				while(licenseItr.hasNext()){
					String license = (String)licenseItr.next();
					if(!licenseList.contains(license))
					{
						licenseList.add(license);
					}
				}
				for(String license : licenseList)
				{
					ArrayList<String> servicesList = new ArrayList<String>();
					// Filters the rows already fetched, not the database, to list the services of
					// one license.
					Iterator<?> servicesItr = dataObj.getRows("ADSMAutomationO365UserLicenseData", new Criteria(Column.getColumn("ADSMAutomationO365UserLicenseData", "LICENSES"),license,0));
					while(servicesItr.hasNext()){
						Row r = (Row)servicesItr.next();
						servicesList.add(O365MgmtHandler.getDisplayNameForWAADServicePlan((String)r.get("SERVICES")));
					}
					ArrayList<String> licenses = new ArrayList<String>();
					licenses.add(O365MgmtHandler.getDispNameForWAADAccountSKU(license));
					Hashtable<String, ArrayList<String> > entry = new Hashtable<String, ArrayList<String> >();
					entry.put("LICENSES", licenses);
					entry.put("SERVICES", servicesList);
					selectedValue.add(entry);
				}
			}
			// The model is keyed by objectGuid, and showUpDown is enabled for the list.
			Hashtable<String, Object> inputSpecificDetails = new Hashtable<String, Object>();
			inputSpecificDetails.put("uniqueId",objectGuid);
			inputSpecificDetails.put("showUpDown", true);
			inputSpecificDetails.put("columns", columnsList);
			inputSpecificDetails.put("resultList", selectedValue);
			Properties props = new Properties();
			props.put("inputSpecificDetails", inputSpecificDetails);
			props.put("availableColumnName", "admp.reports.add_rem_column.text.available_attribs");
			props.put("selectedColumnName", "admp.reports.add_rem_column.text.selected_attribs");
			popupDataModel.initModel(props);
		} catch (Exception ex) {ex.printStackTrace();    
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
		}   	
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
		
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

}
