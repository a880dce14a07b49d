/*
 * Counts report results for one domain controller of one domain by running the query against each
 * OU of that domain in turn and merging the returned GUIDs into a set. call() first checks earlier
 * run errors through DashboardReportUtil, then walks the OU list, and marks the whole DC as failed
 * when enough OUs fail with either of the two error codes held in the constants. Callers read the
 * outcome from the fields of the returned instance: counters, the GUID set and the DC error as a
 * map and a JSON object.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MultiDCThread implements Callable
{
	String domainName = null;
	Long loginId = null;
	HashMap domainVsOUList = null;
	Properties domainDetails = null;
	HashMap<String, HashMap<Long, ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds = null;
	String query = null;
	Integer reportId = null;
	boolean excludeChildOU = false;
	public String dCName = null;
	public static final String ERROR_CODE_CONNECTION = "8007203a";
	public static final String ERROR_CODE_AUTHENTICATION = "8007052e";
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	public Integer dCFailureCount = 0;
	public Integer oUFailureCount = 0;
	public HashMap<String, String> domainErrorData = new HashMap<String, String>();
	HashMap<String, String> dCErrorData = new HashMap<String, String>();
	HashSet dCHashSet = new HashSet();
	public HashMap<String, String> dCError = null;
	public JSONObject dCErrorJSONObject = null;
	private HashMap ouAndExcludeMap = null;
	MultiDCThread(String dCName, String domainName, Long loginId, HashMap domainVsOUList, Properties domainDetails, HashMap<String, HashMap<Long, ArrayList<HashMap<String,String>>>> domainVsFailedLoginIds, String query, boolean excludeChildOU, Integer reportId, HashMap ouAndExcludeMap) {
		this.dCName = dCName;
		this.domainName = domainName;
		this.loginId = loginId;
		this.domainVsOUList = domainVsOUList;
		this.domainDetails = domainDetails;
		this.domainVsFailedLoginIds = domainVsFailedLoginIds;
		this.excludeChildOU = excludeChildOU;
		this.query = query;
		this.reportId = reportId;
		this.ouAndExcludeMap = ouAndExcludeMap;
	}
	@Override
	public MultiDCThread call()
	{
		try
		{
			int errorCount = 0;
			// A false result sets errorCount to 4, so the OU loop is skipped and the DC error
			// branch below runs with whatever dCErrorData holds.
			if(!DashboardReportUtil.checkDomainDCRunError(domainVsFailedLoginIds, domainName, dCName, loginId, dCErrorData))
			{
				errorCount = 4;
			}
			ArrayList ouList = (ArrayList) domainVsOUList.get(domainName);
			// The loop stops after four failures with the two listed codes; with 10 OUs whose
			// first four fail that way, the other six are never queried.
			for (int i = 0; i < ouList.size() && errorCount < 4; i++)
			{
				String ouDNName = (String) ouList.get(i);
				HashMap<String, String> oUErrorData = new HashMap<String, String>();
				boolean excludeOU = false;
				if(ouAndExcludeMap!=null && ouAndExcludeMap.get(ouDNName)!=null)
				{
					excludeOU = (Boolean)ouAndExcludeMap.get(ouDNName);
				}
				// Child OUs are excluded if excludeChildOU is set or this OU maps to true, so a
				// false map entry cannot override a true excludeChildOU.
				excludeOU = excludeChildOU || excludeOU;
				ArrayList guidList =ADHandler.getMultiDCCount(domainDetails, ouDNName,  dCName,  query,  excludeOU, oUErrorData);
				// A null list means the query failed. Every failure raises oUFailureCount, but
				// only the two constant codes raise errorCount, and the last such OU's error data
				// becomes dCErrorData.
				if(guidList==null) 
				{
					reportLogger.log(Level.WARNING, "Could not fetch reportCount for ReportId : "+reportId +" ouDNName : "+ouDNName + " dCName: "+dCName);
					oUFailureCount++;
					String oUErrorCode = oUErrorData.get("ERROR_CODE");
					if(oUErrorCode!=null && (oUErrorCode.equals(ERROR_CODE_AUTHENTICATION) || oUErrorCode.equals(ERROR_CODE_CONNECTION))){
						errorCount++;
						dCErrorData = oUErrorData;
					}
				}
				else
				{
					// A set is used, so a GUID returned by several OUs is kept once.
					dCHashSet.addAll(guidList);
				}
			}
			// Two OUs that both fail with the connection code give errorCount 2, which equals the
			// list size, so the DC is marked failed even though the limit of 4 is not reached.
			if(errorCount>=4 || errorCount==ouList.size()){
				// All OUs, or the error limit of them, failed due to connection or authentication issues.
				domainErrorData = dCErrorData;
				dCFailureCount++;
				dCError = new HashMap<String, String>();
				dCError.put("DC_NAME", dCName);
				dCError.put("DOMAIN_NAME", domainName);
				dCError.put("ERROR_CODE", dCErrorData.get("ERROR_CODE"));
				dCError.put("ERROR_MESSAGE", dCErrorData.get("ERROR_MESSAGE"));
				dCErrorJSONObject = new JSONObject().put("DC_NAME", dCName).put("DOMAIN_NAME", domainName);
				dCErrorJSONObject.put("ERROR_CODE", dCErrorData.get("ERROR_CODE"));
				dCErrorJSONObject.put("ERROR_MESSAGE", dCErrorData.get("ERROR_MESSAGE"));
			}
		} catch (Exception e)
		{
			// The exception is only printed and call still returns this, so fields set before the
			// failure stay as they were.
			e.printStackTrace();
		}
		
		// Returning the instance lets a Future hand back all counters, the GUID set and the error
		// fields together.
		return this;	
	}
}
