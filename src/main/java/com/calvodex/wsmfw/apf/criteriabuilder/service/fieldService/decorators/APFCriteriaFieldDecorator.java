/*
 * Provides shared helpers for the application-aware field decorators. One adds the APFAppVsEntity
 * to APFApplications join to a query. The others read the joined application row back out of a
 * DataObject for a given attribute row. The read helpers depend on that join having been part of
 * the fetched query.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.service.fieldService.decorators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.decorators.CriteriaFieldDecorator;

import org.json.JSONObject;

public abstract class APFCriteriaFieldDecorator extends CriteriaFieldDecorator {

	public APFCriteriaFieldDecorator(CriteriaFieldService criteriaFieldService) {
		super(criteriaFieldService);
	}

	
	protected void addEntityVsAppQuery(SelectQuery selectQuery) {
		//Conditionally add the Query
		boolean addQuery = selectQuery.getJoins().stream().noneMatch(join -> join.getReferencedTable().equals("APFApplications") && join.getBaseTable().equals("APFAppVsEntity"));
		if(addQuery) {
			selectQuery.addJoin(new Join("APFAppVsEntity", "APFApplications", new String[] { "APP_ID" }, new String[] { "APP_ID" }, 1));
			selectQuery.addSelectColumn(new Column("APFApplications", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(new Column("APFApplications", "LOGO_PATH"));
			selectQuery.addSelectColumn(new Column("APFApplications", "APP_ID"));
			selectQuery.addSelectColumn(new Column("APFApplications", "APP_NAME"));
			selectQuery.addSelectColumn(new Column("APFAppVsEntity", "APP_ID"));
			selectQuery.addSelectColumn(new Column("APFAppVsEntity", "APP_ENTITY_ID"));
		}
	}
	
	/**
	 * The lookup goes attribute row, then APFAppVsEntity, then APFApplications. The four keys are
	 * the ones the profile service uses, and iconId is the grouping key there.
	 */
	protected JSONObject setAppDetailsForUI(DataObject dataObject, Row row, JSONObject fieldObj) throws Exception {
		Row appVsEntityRow = dataObject.getRow("APFAppVsEntity", row);
		Row applicationRow = dataObject.getRow("APFApplications", appVsEntityRow);
		
		fieldObj.put("logoPath", applicationRow.get("LOGO_PATH"));
		fieldObj.put("iconId", applicationRow.get("APP_ID"));
		fieldObj.put("iconDisplayName", applicationRow.get("DISPLAY_NAME"));
		fieldObj.put("app_name", applicationRow.get("APP_NAME"));
		return fieldObj;
	}

	protected String getPrefixForFieldName(DataObject dataObject, Row fieldValueRow) throws Exception {
		Row appEntityRow = dataObject.getRow("APFAppVsEntity", fieldValueRow);
		Row appRow = dataObject.getRow("APFApplications", appEntityRow);
		// This builds the prefix from APP_NAME plus an underscore, so "crm" gives "crm_".
		return appRow.get("APP_NAME") + "_";
	}

	/**
	 * This builds a CSS class string, so "x" gives "idmp-inline-icon apf-app-x-icon18".
	 */
	protected String modifyLogoClass(String logoClass) {
		logoClass = "idmp-inline-icon apf-app-" + logoClass + "-icon18";
		return logoClass;
	}

}
