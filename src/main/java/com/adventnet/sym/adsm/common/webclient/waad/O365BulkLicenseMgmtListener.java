/*
 * Loads every service plan name from the ADSMWAADServicePlanDetails table once, when the listener
 * is built. It uses those names to turn a JSON error result into a readable message. Its
 * management entry points return empty values, so getResultString is the only method here that
 * does real work: it pulls the friendly error text out of a result and, when asked, swaps raw plan
 * names inside that text for their localized display names.
 */
package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.waad.IWAADBulkMgmtListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class O365BulkLicenseMgmtListener extends O365AbstractListener implements IWAADBulkMgmtListener{
	/**
	 * Filled only by the constructor. If the query fails, the failure is printed and swallowed,
	 * the list stays empty, and no plan names are replaced later.
	 */
	ArrayList<String> servicePlanNames = new ArrayList<String>();
	boolean isCsvImport = false;

	public O365BulkLicenseMgmtListener(){
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMWAADServicePlanDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMWAADServicePlanDetails", "SERVICE_NAME"));
			DataObject dataObj =  CommonUtil.getPersistence().get(sq);
			if(dataObj != null)
			{
				Iterator it = dataObj.getRows("ADSMWAADServicePlanDetails");
				while(it.hasNext()){
					Row r = (Row) it.next();
					servicePlanNames.add((String)r.get("SERVICE_NAME"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public JSONObject performMgmtAction(String tenantId,
			Integer reportId,
			Object selectedUsers,
			Object inputJsonObject,
			HttpServletRequest request,
			Long loginId,
			AdventNetResourceBundle rb){
		return new JSONObject();
	}
	public String modifyUser(String uniqueValue, String uniqueValueNativeParamName,
			Hashtable audit_info, DataObject auditDataObj, Object licenseDetails)
	{
		return "";
	}


	/**
	 * Text that is not JSON, and JSON arrays, come back unchanged. A JSONObject with
	 * friendlyErrorMsg yields that message. A JSONObject without it yields an empty string only
	 * when isCsvImport is set, and is otherwise returned as is.
	 */
	public String getResultString(String result){

		try
		{
			Object obj=new JSONTokener(result).nextValue();
			if (obj instanceof JSONObject)
			{
				JSONObject json = new JSONObject(result);
				if(json.has("friendlyErrorMsg")){
					result = json.getString("friendlyErrorMsg");
					// getBoolean throws when scanErrorMsg is missing; the catch below then returns
					// the friendly message already stored in result, with no replacements.
					if(json.getBoolean("scanErrorMsg")){
						for(int i=0; i<servicePlanNames.size(); i++){
							String curServicePlan = servicePlanNames.get(i);
							// replaceAll reads each plan name as a regular expression, and every
							// match is replaced with the bundle text found under that plan's
							// display-name key.
							result = result.replaceAll(curServicePlan, rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(curServicePlan)));
						}
					}
				}
				else if( isCsvImport ){
					result = "";
				}
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return result;
	}

	public Properties updateStatus(Properties userProp, String statusMessage)
	{
		return new Properties();
	}
	public boolean isReturnData() {
		return false;
	}
	public void setDomainName(String domainName){

	}
}
