/*
 * Builds the criteria for the subnet permissions report: each rvc filter object in the request
 * supplies one value to an IN criteria on INPUT_DN of ADSMSubnetPermissionDetails. The method
 * returns null when there are no filters or when reading them throws.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubnetPermissionsListener extends PermissionOverObjectsListener
{
	
	//overriding PermissionOverObjectsListener
	@Override
	public Criteria getMultiValueCrit(HttpServletRequest request, String resultTableName,  DynaValidatorForm bean, ReportReqParams reqParams)
	{
		Criteria crit = null;
		JSONArray rvcFiltersArray = reqParams.getRvcFilters();
		try{
		String columnName = "INPUT_DN";
		String permissionTableName = "ADSMSubnetPermissionDetails";
		if(rvcFiltersArray!=null && rvcFiltersArray.length()>0)
		{
			String[] inputFiltervalues = new String[rvcFiltersArray.length()];
			for(int index=0; index<rvcFiltersArray.length(); index++){
				JSONObject rvcFilterObject = (JSONObject)rvcFiltersArray.get(index);
				// If an object has several keys, the last key iterated sets the slot for this
				// index. An object with no keys leaves that slot null.
				for(Iterator iterator = rvcFilterObject.keys();iterator.hasNext();)
				{
					String inputId = (String) iterator.next();
					inputFiltervalues[index]= (String) rvcFilterObject.get(inputId);
				}
			}
			// 8 is the IN comparator
			crit = new Criteria(new Column(permissionTableName,columnName),inputFiltervalues,8);
		}
		}catch (Exception e) {
            e.printStackTrace();
        }
		return crit;
	}
	
}
