/*
 * Supplies the add/remove-column popup for reports. fillAddRemoveDataModel reads the report id,
 * object id and flags from the request's JSON, picks how the visible and available attribute lists
 * are fetched by report kind, and converts both into VALUE/LABEL/RELATIONAL_TYPE maps. It sorts
 * the available list by label and hands both lists, with display settings, to the data model's
 * initModel. The other three fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class CustomizeColumn implements FillDataModel{

	public void fillTableDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
	}
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
	}
	/**
	 * reportId and isAddCustomAttributeLinkAuthorized are required; getInt and getBoolean throw if
	 * either is absent, and the catch then leaves the model uninitialised, as it does when
	 * objectId is missing in any branch other than the last one.
	 */
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams,DataModel idataModel)
	{
		PopupAddRemoveDataModel dataModel = (PopupAddRemoveDataModel)idataModel;
		try{
			Long loginId = popupReqParams.getLoginId();
			AdventNetResourceBundle rb = popupReqParams.getRb();
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			Integer reportId = inputParamsMap.getInt("reportId");
			Boolean isAddCustomAttributeLinkAuthorized = inputParamsMap.getBoolean("isAddCustomAttributeLinkAuthorized");
			boolean excludePermAttrs = Boolean.FALSE;
			boolean includeOnlyTrusteeAttribute = Boolean.FALSE;
			if(inputParamsMap.has("excludePermAttrs")){
				excludePermAttrs = inputParamsMap.getBoolean("excludePermAttrs");
			}
			// For security risk reports other than broken inheritance, the excludePermAttrs value
			// is moved into the trustee-only switch, and permission exclusion is turned off.
			if(!reportId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID) && Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId))
			{
				 //It is to differentiate the trustee report attributes are only taken from Permission and trustee attribute of folder report. 
				includeOnlyTrusteeAttribute = excludePermAttrs;
				 excludePermAttrs = false;
			}
			ArrayList visibleColumnList = new ArrayList();
			ArrayList availableColumnList = new ArrayList();
			// Branches are tried in order: custom or risk report, AD search, the four listed ids,
			// then the default; the first three resolve the object class from objectId.
			if(CustomReportUtil.isCustomReport(reportId) || RiskReportUtil.isRiskReport(reportId)){
				Integer objectId = inputParamsMap.getInt("objectId");
				String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass();
				visibleColumnList = ReportAttributeHandler.getInstance().getViewColumn(reportId,objectClass,loginId);
				availableColumnList = CustomReportUtil.getEditColumn(reportId,objectId,visibleColumnList);
			}else if(CustomReportUtil.isADSearch(reportId)){
				Integer objectId = inputParamsMap.getInt("objectId");
				String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass();
				visibleColumnList = ReportAttributeHandler.getInstance().getViewColumn(reportId,objectClass,loginId);
				availableColumnList = ReportAttributeHandler.getInstance().getEditColumn(reportId,loginId,objectId,visibleColumnList);
			}else if(reportId.equals(957)
					|| reportId.equals(951) 
			        || reportId.equals(801) 
			        || reportId.equals(803)){
				Integer objectId = inputParamsMap.getInt("objectId");
				String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass();
				visibleColumnList = ReportAttributeHandler.getInstance().getViewColumn(reportId,objectClass,loginId);
				availableColumnList = ReportAttributeHandler.getInstance().getEditColumn(reportId,objectId,visibleColumnList);
			}else{
				// Only this default branch drops columns the login is not authorized for.
				visibleColumnList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
				availableColumnList = ReportAttributeHandler.getInstance().getEditColumn(reportId,visibleColumnList);
				availableColumnList = ReportAttributeHandler.getInstance().removeUnauthorizedColumnProps(reportId,loginId,availableColumnList);
			}
				// Both lists go through the same conversion, so the selected list keeps its
				// fetched order while only the available list is re-sorted.
				ArrayList newVisibleColumnList = getDataModelSpcificList(visibleColumnList,rb, excludePermAttrs, includeOnlyTrusteeAttribute);
				ArrayList newAvailableColumnList = getDataModelSpcificList(availableColumnList,rb,excludePermAttrs,includeOnlyTrusteeAttribute);
				// Labels are compared after lowercasing, so the order is alphabetical regardless
				// of case; a null LABEL would throw here.
				Collections.sort(newAvailableColumnList,new Comparator<HashMap>() {
					public int compare(HashMap col1, HashMap col2) {
						return ((String) col1.get("LABEL")).toLowerCase()
							 		.compareTo(((String) col2.get("LABEL")).toLowerCase());
					}
			    });
				Hashtable inputSpecificDetails = new Hashtable();
				inputSpecificDetails.put("uniqueId",reportId);
				inputSpecificDetails.put("showUpDown",true);
				inputSpecificDetails.put("showAddCustomAttributeLink",isAddCustomAttributeLinkAuthorized);
				Properties prop=new Properties();
				prop.put("selectedColumnList",newVisibleColumnList);
				prop.put("availableColumnList",newAvailableColumnList);
				prop.put("inputSpecificDetails",inputSpecificDetails);
				// The column headings are passed as resource keys rather than as resolved text.
				prop.put("availableColumnName","admp.reports.add_rem_column.text.available_attribs");
				prop.put("selectedColumnName","admp.reports.add_rem_column.text.selected_attribs");
				dataModel.initModel(prop);
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
		}
	}
	/**
	 * Each entry must be a Properties with a non-null ATTRIB_LDAP_NAME. isDeleted is always
	 * dropped, PERMISSION and owner are dropped when excludePermAttrs is set, and in trustee-only
	 * mode only ids in TRUSTEE_ATTRIBUTE_IDS are kept.
	 */
	private ArrayList getDataModelSpcificList(ArrayList aList,AdventNetResourceBundle rb,boolean excludePermAttrs,Boolean includeOnlyTrusteeAttribute){
		ArrayList newList = new ArrayList();
		for(int i=0;i<aList.size();i++){
			Properties prop = (Properties)aList.get(i);
			String dispName = (String)prop.get("ATTRIB_DISP_NAME");
			Integer value = (Integer)prop.get("ATTRIB_ID"); 
			String ldapName = (String)prop.get("ATTRIB_LDAP_NAME"); 
			Integer relType = (Integer)prop.get("RELATIONAL_TYPE"); 
			if(ldapName.equalsIgnoreCase("isDeleted")){
				continue;
			}
			if(excludePermAttrs){
				if(ldapName.equalsIgnoreCase("PERMISSION")  || ldapName.equalsIgnoreCase("owner")){
					continue;
				}
			}
			HashMap newMap = new HashMap();
			newMap.put("VALUE", value);
			// The label is the display-name key resolved through the request's resource bundle.
			newMap.put("LABEL", rb.getString(dispName));
			newMap.put("RELATIONAL_TYPE", relType);

			// The trustee check runs after the exclusions, so an entry must pass both to be added.
			if(includeOnlyTrusteeAttribute)
			{
				 //This is to differentiate the trustee report attributes are only taken from Permission and trustee attribute of folder report.
				if(Arrays.asList(RiskAssessmentConstants.TRUSTEE_ATTRIBUTE_IDS).contains(value))
				{
					newList.add(newMap);
				}
			}
			else{
				newList.add(newMap);
			}
		}
		return newList;
	}
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
	}
}
