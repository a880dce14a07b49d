/*
 * Decides whether directory objects count as inactive, meaning their last logon is older than a
 * cutoff a given number of days before now. Each of the three methods reads "days" from
 * inputParams and subtracts that many days in milliseconds from the current time. Each then
 * compares logon times against the result. One method checks an attribute table of lastLogon and
 * lastLogonTimestamp values, one checks a single dataset row, and one checks a list of user GUIDs
 * in batches against stored user details.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class InactiveFilterImpl implements FilterImpl {

	@Override
	public boolean matchFilter(HashMap inputParams, Hashtable attributeValues) {
		try {
			// A missing or non-numeric "days" makes parseLong throw, so the default of 7 days is
			// kept.
			String daysStr=(String)inputParams.get("days");
			long days=7;
			try {
				days = Long.parseLong(daysStr);
			} catch (Exception e) {
				e.printStackTrace();
				days = 7L;
			}
			// Cutoff in milliseconds; for days=30 it is now minus 2,592,000,000.
			Long time=System.currentTimeMillis()-(days * 86400000L);
			// An object with neither logon attribute is not treated as inactive.
			if(attributeValues.get("lastLogon")==null && attributeValues.get("lastLogonTimestamp")==null){
				return false;
			}
			// Only the first element of each attribute list is read; a lastLogon newer than the
			// cutoff rules the object out before lastLogonTimestamp is consulted.
			ArrayList values=(ArrayList)attributeValues.get("lastLogon");
			if(values != null){
				Long llVal=DateTimeUtil.getSystemTime((Long)values.get(0));
				if(llVal>time){
					return false;
				}
			}
			values=(ArrayList)attributeValues.get("lastLogonTimestamp");
			// If lastLogon is absent or old, a missing lastLogonTimestamp is enough to report the
			// object as inactive.
			if(values == null){
				return true;
			}
			Long lltVal=DateTimeUtil.getSystemTime((Long)values.get(0));
			if(lltVal<=time){
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	@Override
	public boolean filter(HashMap inputParams, DataSet dataSet) {
		String daysStr = (String) inputParams.get("days");
		long days = 7L;
		try {
			days = Long.parseLong(daysStr);
		}
		catch (Exception e) {
			e.printStackTrace();
			days = 7L;
		}
		Long time = System.currentTimeMillis() - (days * 86400000L);
		try {
			// A null or wrongly typed LAST_LOGON_TIME lands in the catch, and the row is excluded.
			Long llt = DateTimeUtil.getSystemTime((Long)dataSet.getValue("LAST_LOGON_TIME"));
			if (llt >= time) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public ArrayList<String> filter(HashMap inputParams, ArrayList<String> guids, Integer objectId) {
		String daysStr=(String)inputParams.get("days");
		ArrayList<String> resultantGuids = new ArrayList<String>();
		long days=7;
		try {
			// Unlike the other methods, an unparsable "days" here skips straight to the catch, and
			// an empty list is returned.
			days = Long.parseLong(daysStr);
			Long time=System.currentTimeMillis()-(days * 86400000L);
			// Only the user class is filtered; any other objectId yields an empty list.
			if(objectId.equals(ADSyncConstants.USER_CLASS_ID)){
				int index = 0;
				int totalCount = guids.size();
				// Query the GUIDs in batches of 5000
				while(index<totalCount){
					ArrayList<String> subGuidList = null;
					// For 12000 GUIDs the batches hold 5000, 5000 and 2000.
					if((totalCount-index)>5000){
						subGuidList = new ArrayList<String>(guids.subList(index, index+5000));
						index = index+5000;
					}
					else{
						subGuidList = new ArrayList<String>(guids.subList(index, totalCount));
						index = totalCount;
					}
					String tableName = "ADSMUserGeneralDetails";
					// 8 is the IN comparator
					Criteria c = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), subGuidList.toArray(), 8);
					DataObject dataObj = CommonUtil.getPersistence().get(tableName, c);
					if(!dataObj.isEmpty()){
						Iterator it = dataObj.getRows(tableName);
						while(it.hasNext()) {
							Row r = (Row)it.next();	
							Long llt = DateTimeUtil.getSystemTime((Long)r.get("LAST_LOGON_TIME"));
							// The time must be strictly older than the cutoff; a GUID with no
							// stored row never appears in the result.
							if(llt < time){
								resultantGuids.add((String)r.get("OBJECT_GUID"));
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			// A failure part way through returns the GUIDs gathered from earlier batches.
			e.printStackTrace();
		}
		return resultantGuids;
	}
}
