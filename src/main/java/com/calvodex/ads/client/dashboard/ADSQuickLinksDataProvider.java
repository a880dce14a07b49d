/*
 * Builds the quick-link data for one dashboard container. It loads every ADSQuickLinks row whose
 * CONTAINER_ID matches the request's containerId and copies each row's columns into a JSON object.
 * For products that the integration settings mark as integrated, it also adds a URL made from that
 * product's base URL plus a page path chosen by the link's DISPLAY_NAME key. The result maps the
 * container id string to the array of links. The availability flag is set as a side effect, so
 * isDataAvailable is only meaningful after getDataModel has run.
 */
package com.calvodex.ads.client.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.admin.IntegrationHandler;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSQuickLinksDataProvider implements ComponentDataProvider {

	/**
	 * Only ever set to true in this class, so once a call finds links, the flag stays true for
	 * later calls on the same instance.
	 */
	private boolean isDataAvailable = false;
	
	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject dataModel = new JSONObject();
		try {
		  // Settings are keyed by product id as a string, which is matched against each row's
		  // PRODUCT_ID below.
		  JSONObject integrationSettings = IntegrationHandler.getSettings();
		  
		  // A missing or non-numeric containerId throws. The catch below then returns an empty
		  // data model.
		  Long containerId = params.getLong("containerId");
		  JSONArray links = new JSONArray();
		  Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
		  DataObject dO = CommonUtil.getPersistence().get("ADSQuickLinks", c);
		  Row graphRow;
		  Iterator it = dO.getRows("ADSQuickLinks");
		  while (it.hasNext()) {
			  JSONObject linkDetails = new JSONObject();
			  graphRow = (Row)it.next();
			  
			  List<String> columns = graphRow.getColumns();
			  // Copies every column of the row, so the link keeps column names such as PRODUCT_ID
			  // and DISPLAY_NAME as its JSON keys.
			  for(String col : columns) {
				  linkDetails.put(col,graphRow.get(col));
			  }
			  
			  String productId = linkDetails.getString("PRODUCT_ID");
			  
			  // Products with no settings entry, or no IS_INTEGRATED key, still get their link
			  // added, just without a URL.
			  if(integrationSettings.has(productId)){
				  JSONObject settings = integrationSettings.getJSONObject(productId);
				  
				  // Only the presence of the key is tested, not its value.
				  if(settings.has("IS_INTEGRATED")){
					  //product integrated
					  String productURL = CommonUtil.getProductURL(Long.parseLong(productId));
					  
					  String productDN = settings.getString("DISPLAY_NAME");
					  String quickLinkDN = linkDetails.getString("DISPLAY_NAME");
					  
					  // The product is chosen by its display name, ignoring case, and the link by
					  // its exact resource key. If no key matches, the URL stays the bare product
					  // base URL.
					  if(productDN.equalsIgnoreCase("ADManager Plus")){
						  if(quickLinkDN.equals("ads.home.layout.rhs_container.admp_workflow")){
							  //workflow
							  productURL+="/WorkFlowAdmin.do?selectedTab=workflow";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.admp_ad_management")){
							  //ad management
							  productURL+="/UserAdmin.do?selectedTab=admin";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.admp_ad_reports")){
							  //ad reports
							  productURL+="/Report.do?selectedTab=reports&methodToCall=report&init=true";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.admp_helpdesk_deleg")){
							  //helpdesk - delegation
							  productURL+="/ADMPTechnicians.do?methodToCall=viewTechnicians&selectedTab=delegation&selectedTile=technicians&operation=view";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.admp_helpdesk_rst_pwd")){
							  //helpdesk - reset password
							  productURL+="/ModifySingleUser.do?selectedTab=admin&methodToCall=modifySingleUser&action=modifyPassword";
						  }
					  }
					  
					  else if(productDN.equalsIgnoreCase("ADSelfService Plus")){
						  // Two different keys here, self update and password self service, point
						  // to the same policy configuration page.
						  if(quickLinkDN.equals("ads.home.layout.rhs_container.adssp_emp_search")){
							  //employee search
							  productURL+="/ConfigureSearch.do?methodToCall=configureSearch&selectedTab=configuration&selectedTile=EmployeeSearch";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adssp_pwd_notify")){
							  //password expiry notification
							  productURL+="/SoonToExpire.do?methodToCall=view&selectedTab=configuration&selectedTile=SoonToExpire&operation=init";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adssp_self_update")){
							  //self service update
							  productURL+="/PolicyConfiguration.do?methodToCall=view&selectedTab=configuration&selectedTile=PolicyConfiguration";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adssp_pwd_self_service")){
							  //password self service
							  productURL+="/PolicyConfiguration.do?methodToCall=view&selectedTab=configuration&selectedTile=PolicyConfiguration";
						  }
					  }
					  else if(productDN.equalsIgnoreCase("ADAudit Plus")){
						  // For example, the key ending adap_users_audit appends the AuditReports
						  // path with reportId=7 to the base URL.
						  if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_real_time_alert")){
							  //real-time alert
							  productURL+="/AuditAlerts.do?selectedTab=alert&methodToCall=viewAlerts&init=true";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_file_audit")){
							  //file audit
							  productURL+="/FileAuditHome.do?selectedTab=fileAudit";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_server_audit")){
							  //server audit
							  productURL+="/AuditReports.do?selectedTab=serverAudit&methodToCall=report&init=true&reportId=133";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_gpo_audit")){
							  //gpo audit
							  productURL+="/AuditReports.do?selectedTab=reports&methodToCall=report&init=true&reportId=51";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_groups_audit")){
							  //groups audit
							  productURL+="/AuditReports.do?selectedTab=reports&methodToCall=report&init=true&reportId=25";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_computer_audit")){
							  //computer audit
							  productURL+="/AuditReports.do?selectedTab=reports&methodToCall=report&init=true&reportId=37";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.adap_users_audit")){
							  //users audit
							  productURL+="/AuditReports.do?selectedTab=reports&methodToCall=report&init=true&reportId=7";
						  }
					  }
					  else if(productDN.equalsIgnoreCase("Exchange Reporter Plus")){
						  // These paths include an /exchange prefix in front of the page name.
						  if(quickLinkDN.equals("ads.home.layout.rhs_container.erp_outlook_webaccess")){
							  //outlook web access
							  productURL+="/exchange/ReportsIndex.do?selectedTab=reports&reportCategoryID=2&init=true";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.erp_mailbox_content")){
							  //mailbox content
							  productURL+="/exchange/ReportsIndex.do?selectedTab=reports&reportCategoryID=6&init=true";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.erp_mailbox_permission")){
							  //mailbox permission
							  productURL+="/exchange/Reports.do?methodToCall=getReportHeader&selectedTab=reports&reportId=27&init=true";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.erp_mailbox_traffic")){
							  //mailbox traffic
							  productURL+="/exchange/ReportsIndex.do?selectedTab=reports&reportCategoryID=3&init=true";
						  }
						  else if(quickLinkDN.equals("ads.home.layout.rhs_container.erp_mailboxes")){
							  //Mailboxes
							  productURL+="/exchange/ReportsIndex.do?selectedTab=reports&reportCategoryID=1&init=true";
						  }
					  }
					  // Set for every integrated product, whether or not a page path was appended.
					  linkDetails.put("URL", productURL);
				  }
			  }

			  // Every row is added, whether or not it has a URL.
			  links.put(linkDetails);
		  }
		  
		  // The key is the decimal string of the id, for example 12 becomes "12". The links are
		  // put in only after the whole loop ends, so any failure inside the loop leaves the data
		  // model empty.
		  dataModel.put(Long.toString(containerId), links);
		  
		  // An empty array leaves the flag unchanged rather than resetting it.
		  if(links.length() != 0) {
			  isDataAvailable = true;
		  }
		} catch(Exception e) {
			// Any failure is only printed, and the caller gets the data model as it stands at that
			// point.
			e.printStackTrace();
		}
		
		return dataModel;
	}

}
