/*
 * Counts feature usage per web request in memory and writes the counts back in batches. One shared
 * instance loads four tables into a single DataObject when first created: URLs, their features,
 * feature parameter values and per-feature counts. updateClicks maps a request path to a URL row
 * by exact match or prefix, and updateFeatureSpecificCount decides which features of that URL
 * apply to the request and who made it. updateCounts then bumps the admin or technician count and
 * persists the whole DataObject after every 50 counted clicks. getMgmtCriterias and
 * getReportCriterias build URL_FEATURE_ID filters by form name, and getUrlFeatureCounts uses those
 * filters to collect counts into Properties.
 */
package com.adventnet.sym.adsm.common.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;

public class UrlFeatureCountsHandler
{
	private static UrlFeatureCountsHandler handler = null;
	/**
	 * Holds the loaded URL, feature, parameter and count rows; all counting reads and mutates this
	 * one object, and update() persists it as a whole.
	 */
	private DataObject dataObj = null;
	/**
	 * Counted clicks since the last persist; only changed inside the synchronized updateCounts and
	 * reset to 0 after each flush.
	 */
	private int noOfClicks = 0;
	private static Logger logger = Logger.getLogger(UrlFeatureCountsHandler.class.getName());
	/**
	 * Private so the only instance comes from getInstance; the tables are loaded once here and
	 * never reloaded afterwards.
	 */
	private UrlFeatureCountsHandler()
	{
		getURLs();
	}

	/**
	 * The first caller builds the instance under the class lock, so the four tables are loaded at
	 * most once. Later callers skip the lock and share the same in-memory counts.
	 */
	public static UrlFeatureCountsHandler getInstance()
	{
		if(handler == null)
		{
			synchronized(UrlFeatureCountsHandler.class)
			{
				if(handler == null)
				{
					handler = new UrlFeatureCountsHandler();
				}
			}
		}
		return handler;
	}
    
	public void updateClicks(String url, HttpServletRequest request)
	{
		// Drops the first character, e.g. "/reports.do" becomes "reports.do", so it can be
		// compared with URL_STRING. An empty url throws here, before the try, so that exception
		// reaches the caller.
		url = url.substring(1);
		try
		{
			Row matchRow = dataObj.getRow("ADSMUrls", new Criteria(Column.getColumn("ADSMUrls","URL_STRING"), url, 0));
			if(matchRow == null )//the url is not exactly matching, so see if any pattern match with the key
			{
				Iterator rows = dataObj.getRows("ADSMUrls");
				int minRemainCount =-1;
				while(rows.hasNext())
				{
					Row r = (Row) rows.next();
					String s = (String) r.get("URL_STRING");
					//The last parameter of request URL will not be considered in the URL
					if (url.startsWith(s))
					{
						// For a prefix match, compareTo returns the length difference, e.g.
						// "a/b/c" against "a/b" gives 2. Because the loop breaks on the first hit,
						// the row order decides which prefix wins, not this value.
						int  remainCount = url.compareTo(s);
						if(minRemainCount == -1 || remainCount <= minRemainCount)//the first matching prefix is taken
						{
							minRemainCount = remainCount;
							matchRow = r;
							break;
						}
					}

				}

			}
			// A url with neither an exact nor a prefix match is silently not counted.
			if(matchRow != null)//a match was found, so update counts
			{
				updateFeatureSpecificCount((Integer) matchRow.get("URL_ID"),request);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Picks the column from the login: only the admin login id goes to the admin count, every
	 * other id goes to the tech count. A null loginId or a null count value throws inside the try
	 * and is only printed, so that click is lost.
	 */
	private synchronized void updateCounts(Long featureId, Long loginId)
	{
		try
		{
			String columnName = METrackerConstantsUtil.TECH_COUNT;
			if(loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID))
			{
				columnName = METrackerConstantsUtil.ADMIN_COUNT;
			}

			Row matchRow = dataObj.getRow("ADSMUrlFeatureCounts", new Criteria(Column.getColumn("ADSMUrlFeatureCounts","URL_FEATURE_ID"), featureId, 0));
			if(matchRow != null)
			{
				Long val = (Long)matchRow.get(columnName);
				// The method lock serialises the read, increment and write of the row and the
				// click counter, so concurrent clicks do not lose an update.
				val++;
				matchRow.set(columnName, val);
				dataObj.updateRow(matchRow);
				noOfClicks++;
			}
			else//adding entry for url features that have no count row yet
			{
				// The first click on a feature with no count row creates one with a count of 1 in
				// the chosen column; the other column is left unset.
				matchRow = new Row("ADSMUrlFeatureCounts");
				matchRow.set("URL_FEATURE_ID", featureId);
				matchRow.set(columnName, Long.valueOf(1));
				dataObj.addRow(matchRow);
				noOfClicks++;
			}
			// Counts below the threshold live only in memory until the next flush. Example: after
			// 49 clicks nothing is stored, and the 50th click persists all changed rows and resets
			// the counter.
			if(noOfClicks>= 50)
			{
				update();//update every 50 clicks
				noOfClicks= 0;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}   
	/*
	 * Updates the counts of the features of the given URL. Features with UPDATE_FEATURE_SPECIFIC_COUNT set
	 * are counted only when their parameter values match.
	 */
	private void updateFeatureSpecificCount(Integer urlId, HttpServletRequest request)
	{
		// Works out who made the request, then visits the features of urlId. Features without the
		// flag are always counted. Flagged features are counted only when their parameter rows
		// match the request.
		try
		{        
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Without a session login, the login is taken from an auth token read through a static
			// method invoked by reflection. Failing that, a "username" parameter of exactly
			// "admin" maps to the admin id. Anything else maps to admin id + 1, which updateCounts
			// treats as a technician.
			if(loginId == null)
			{
				Class apiAuthorization = Class.forName("com.adventnet.sym.adsm.common.webclient.api.ADMPRestAPIAuthorization");
				Method authTokenMethod = apiAuthorization.getMethod("getAuthToken", HttpServletRequest.class);
				String authToken  = (String)(authTokenMethod.invoke(null, request));
				if(authToken!=null)
				{
					loginId = TechnicianHandler.getLoginIdFromAuthToken(authToken);
				}else{
					String loginName = request.getParameter("username");
					if(loginName!=null && loginName.equals("admin"))
					{
						loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
					}
					else
					{
						loginId = ADMPAuthUtil.ADMIN_LOGIN_ID+1;
					}
				}
			}
			// Sorting first fixes the order in which features are visited. This matters because a
			// matched flagged feature can return early and leave the later features of the URL
			// uncounted.
			Iterator it;
			//sort the feature rows by URL_FEATURE_ID
			dataObj.sortRows("ADSMUrlFeatures", new SortColumn[]{new SortColumn("ADSMUrlFeatures", "URL_FEATURE_ID", false)});
			it = dataObj.getRows("ADSMUrlFeatures", new Criteria(Column.getColumn("ADSMUrlFeatures", "URL_ID"), urlId, 0));
			while(it.hasNext())
			{        
				Row r = (Row)it.next();
				Boolean isUpdateFeatureCount =(Boolean) r.get("UPDATE_FEATURE_SPECIFIC_COUNT");
				Long featureId = (Long) r.get("URL_FEATURE_ID");
				// Unboxing the flag throws if the column is null, which ends the whole method
				// through the catch.
				if(isUpdateFeatureCount)//flag is true, so needs special parameter value
				{
					Iterator paramsIterator = dataObj.getRows("ADSMUrlFeatureParamVals", new Criteria(Column.getColumn("ADSMUrlFeatureParamVals", "URL_FEATURE_ID"), featureId, 0));
					boolean isMatches = false;
					while(paramsIterator.hasNext())
					{
						Row paramsRow = (Row)paramsIterator.next();
						String paramType =(String) paramsRow.get("PARAMETER_TYPE");
						String paramName =(String) paramsRow.get("PARAMETER_NAME");
						String DBparamValue =(String) paramsRow.get("PARAMETER_VALUE");//value in DB
						String urlParamValue = null;//value in query string

						if(paramType.equals("request"))//param name and value are to be got from request
						{
							urlParamValue= request.getParameter(paramName);
							// Only feature 4023 has this rule: with action=edit and the parameter
							// value updatePreference, the value is cleared, so it matches only an
							// empty PARAMETER_VALUE.
							if(((featureId.longValue() == 4023L) && "updatePreference".equals(urlParamValue)) && "edit".equals(request.getParameter("action"))){
							    // an edit request carrying updatePreference is not counted for this feature
								urlParamValue = null;
							}
						}
						else//value need to be got from session attribute with paramType as key
						{
							//count only when the request comes from the client type named by paramType
							if(paramType.contains("Mobile") || paramType.contains("serviceDesk")||paramType.contains("servicenow")){								
								// Classifies the client. A missing user-agent gives "-", which
								// matches no paramType. "ADMPAndroid" exactly gives androidMobile,
								// and any user-agent containing "admp" gives iPhoneMobile.
								// Otherwise source=ServiceNow gives servicenow, and anything else
								// gives serviceDesk.
								String mobileType = "";
								String userAgent = request.getHeader("user-agent");
								String source = request.getParameter("source");
								if(userAgent == null){
									mobileType = "-";
								}
								else{
									if(userAgent.equals("ADMPAndroid")){										
										mobileType = "androidMobile";
									}
									else
									{
										if( userAgent.contains("admp")){											
											mobileType = "iPhoneMobile";
										}
										else
										{
											if(source!=null && source.equals("ServiceNow")){
												mobileType = "servicenow";
											}
											else{
												mobileType = "serviceDesk";
											}
										}
									}
								}
								// Client-type rows must all hold, unlike the other rows. A
								// matching value uses continue, which skips the check below and
								// goes on to the next parameter row. A wrong value or a wrong
								// client type breaks with no match. A missing parameter is read as
								// "", so it matches an empty PARAMETER_VALUE.
								if(paramType.equals(mobileType)){//the client type of the request matches paramType
									urlParamValue= request.getParameter(paramName);
									if(urlParamValue == null){
										urlParamValue="";
									}
									if(urlParamValue.equals(DBparamValue))
									{
										isMatches = true;
										continue;
									}
									else
									{
										isMatches = false;
										break;
									}
								}	
								else{
									isMatches = false;
									break;
								}
							}
							else{															
								// Any other paramType names a session attribute holding a form
								// bean, and the parameter value is read from that bean.
								DynaValidatorForm bean = (DynaValidatorForm)session.getAttribute(paramType);
								urlParamValue = (bean.get(paramName)).toString();
							}
						}
						// This reduces to two cases. An empty PARAMETER_VALUE matches any value,
						// even a missing one. Otherwise the value must be present and equal to it.
						// Example: DB "csv" and request "csv" match; DB "csv" and no request value
						// do not.
						if((urlParamValue != null || DBparamValue.equals(""))&&(urlParamValue == null|| urlParamValue.equals(DBparamValue) || DBparamValue.equals("")))//match at least one parameter and value
						{
							isMatches = true;
							break;//match found so no need to check other parameter and values
						}
						else isMatches =false;
					}
					// After a flagged feature is counted, the loop continues only for feature ids
					// 6009, 6018 and 92 to 95. Any other id returns here, so no later feature of
					// the URL is counted for this request.
					if(isMatches) { 
						updateCounts(featureId, loginId);
						if(featureId.longValue() != 6009L && featureId.longValue() != 6018L && featureId.longValue() != 92L && featureId.longValue() != 93L && featureId.longValue() != 94L && featureId.longValue() != 95L){
							// only these features go on to count the remaining features of the URL
							return;
						}	
					}
				}
				else updateCounts(featureId,loginId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the whole shared DataObject through the persistence layer, including count rows that
	 * were added or changed since the last write. Failures are only printed, and the in-memory
	 * counts are kept.
	 */
	public void update()
	{
		try
		{
			CommonUtil.getPersistence().update(dataObj);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Merges all four tables, fully and unfiltered, into one DataObject so later lookups need no
	 * further queries. If a load throws, the error is printed and the later merges are skipped.
	 */
	private void getURLs()
	{
		try
		{
			dataObj = CommonUtil.getPersistence().get("ADSMUrls", (Criteria)null);
			dataObj.merge(CommonUtil.getPersistence().get("ADSMUrlFeatures", (Criteria)null));
			dataObj.merge(CommonUtil.getPersistence().get("ADSMUrlFeatureParamVals", (Criteria)null));
			dataObj.merge(CommonUtil.getPersistence().get("ADSMUrlFeatureCounts", (Criteria)null));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns the handler's own live DataObject rather than a separate one, so changes made by a
	 * caller affect the shared counts.
	 */
	public DataObject getUrlFeaturesDO()
	{
		return dataObj;
	}
	/**
	 * Each branch builds two comparisons on URL_FEATURE_ID joined with and. Some branches OR
	 * further pairs onto it, or add a fixed list of feature ids. A formName that matches no branch
	 * returns null.
	 */
	public Criteria getMgmtCriterias(String formName)
	{
		Criteria crit = null;
		try
		{
			if(formName.equals("user_mgmt_csv_import"))
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),200L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),250L,7));	
				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{51L,71L,72L,91L,94L,95L},8));// For Persons Add URL					
			}
			else if(formName.equals("user_mgmt_search"))
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),100L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),150L,7));		
			}
			else if(formName.equals("user_mgmt_csv_import_apply"))
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),300L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),350L,7));		
			}
			else if(formName.equals("user_mgmt_search_apply"))
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),400L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),450L,7));		
			}			
			else if(formName.equals("computer_mgmt"))
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),250L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),260L,6));	
				crit = csvImportCrit;

				Criteria searchCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),150L,4);
				searchCrit = searchCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),160L,6));		
				crit = crit.or(searchCrit);

				Criteria csvImportApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),350L,4);
				csvImportApplyCrit = csvImportApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),360L,6));	
				crit = crit.or(csvImportApplyCrit);

				Criteria searchApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),450L,4);
				searchApplyCrit = searchApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),460L,6));		
				crit = crit.or(searchApplyCrit);		

				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{53L,55L,77L, 162L},8));//For Manage Computers Add URL
			}
			else if(formName.equals("group_mgmt"))
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),180L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),190L,6));	
				crit = csvImportCrit;

				Criteria searchCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),280L,4);
				searchCrit = searchCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),290L,6));		
				crit = crit.or(searchCrit);

				Criteria csvImportApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),380L,4);
				csvImportApplyCrit = csvImportApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),390L,6));	
				crit = crit.or(csvImportApplyCrit);

				Criteria searchApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),480L,4);
				searchApplyCrit = searchApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),490L,6));		
				crit = crit.or(searchApplyCrit);

				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{52L,73L,80L,89L},8));//For Manage Groups Add URL
			}
			else if(formName.equals("ou_mgmt"))
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),190L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),200L,6));	
				crit = csvImportCrit;

				Criteria searchCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),290L,4);
				searchCrit = searchCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),300L,6));		
				crit = crit.or(searchCrit);

				Criteria csvImportApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),390L,4);
				csvImportApplyCrit = csvImportApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),400L,6));	
				crit = crit.or(csvImportApplyCrit);

				Criteria searchApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),490L,4);
				searchApplyCrit = searchApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),500L,6));		
				crit = crit.or(searchApplyCrit);

				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{59L,61L,78L,79L,90L},8));//For Manage Locations Add URL		
			}
			else if(formName.equals("contact_mgmt"))
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),270L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),280L,7));	
				crit = csvImportCrit;

				Criteria searchCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),170L,4);
				searchCrit = searchCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),180L,7));		
				crit = crit.or(searchCrit);	

				Criteria csvImportApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),370L,4);
				csvImportApplyCrit = csvImportApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),380L,7));	
				crit = crit.or(csvImportApplyCrit);

				Criteria searchApplyCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),470L,4);
				searchApplyCrit = searchApplyCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),480L,7));		
				crit = crit.or(searchApplyCrit);	

				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{54L,56L,58L,74L,75L,76L},8));//For Manage Contacts Add URL		
			}
			else if(formName.equals("user_mgmt_objects_count"))
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),43L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),51L,7));	
				Criteria crit1 = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),60L,4);
				crit1 = crit1.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),67L,7));	
				crit = crit.or(crit1);
				// The listed ids 92 and 93 are among the features that updateFeatureSpecificCount
				// lets fall through to the next feature of the URL.
				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{92L,93L,97L},8));		
			}
			else if(formName.equals("o365_mgmt_objects_count"))
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),550L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),580L,7));	
			}			
			else if(formName.equals("rest_api_user_mgmt"))//For REST API User Management (Authentication, Person, Technician (not delegated technicians))
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),5501L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),5700L,6));	
				crit = csvImportCrit;	
			}	
			
			else if(formName.equals("rest_api_user_mgmt_1"))//For REST API Technician (delegated technicians)
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),5711L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),6000L,6));	
				crit = csvImportCrit;	
			}
			
			else if(formName.equals("rest_api_user_mgmt_2"))//For REST API Country, State, KeySearch
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),6101L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),6144L,6));	
				crit = csvImportCrit;	
			}
			
			else if(formName.equals("rest_api_user_mgmt_3"))//For REST API Event Logs and GetConfigStatus
			{
				Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),6145L,4);
				csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),6165L,6));	
				crit = csvImportCrit;	
			}
			else if (formName.equals("gpo_mgmt")){
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),4000L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),4100L,7));	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Uses the same structure as getMgmtCriterias, keyed by report form names; an unknown name
	 * returns null.
	 */
	public Criteria getReportCriterias(String formName)
	{
		Criteria crit = null;
		try
		{
			if(formName.equals("user_reports_accessed"))	
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),500L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),850L,6));	
				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{1000L,1001L,1002L,1003L,1004L},8));		
			}
			else if(formName.equals("other_reports_accessed"))	
			{

				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),890L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),950L,7));

				Criteria afterTerminalReportsCrit =  new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),1090L,4);
				afterTerminalReportsCrit= afterTerminalReportsCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),1650L,7));
				crit = crit.or( afterTerminalReportsCrit);
			}
			// This starts a new if chain rather than continuing the one above. The names it tests
			// differ from the two above, so a criteria built there is left unchanged.
			if(formName.equals("O365_reports_accessed"))//For O365 Reports
			{
					Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),5451L,4);
					csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),5500L,6));	
					crit = csvImportCrit;	
			}
			else if(formName.equals("user_reports_generated"))	
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),1650L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),2050L,7));	
				crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),new Long[]{2200L,2201L,2202L,2203L,2204L},8));		
			}
			else if(formName.equals("other_reports_generated"))	
			{
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),2050L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),2150L,6));	

				Criteria afterTerminalReportsCrit =  new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),2290L,4);
				afterTerminalReportsCrit= afterTerminalReportsCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),3000L,7));
				crit = crit.or( afterTerminalReportsCrit);
			}
			else if(formName.equals("O365_reports_generated"))//For O365 Reports
			{
					Criteria csvImportCrit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),6001L,4);
					csvImportCrit = csvImportCrit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),6050L,7));	
					crit = csvImportCrit;	
			}
			else if(formName.equals("risk_reports_accessed")){
				crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),7000L,4);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"),7200L,7));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Reads from the DataObject passed in, not the handler's field, which this parameter name
	 * hides. Every count row that matches crit is looked up by its feature name. A count row with
	 * no feature row throws, and the Properties filled so far is returned.
	 */
	public Properties getUrlFeatureCounts(DataObject dataObj, Criteria crit, boolean isSingleProp)
	{
		Properties prop = new Properties();
		try
		{
			logger.log(Level.FINE, "The criteria getUrlFeatureCounts "+ crit);

			Iterator it = dataObj.getRows("ADSMUrlFeatureCounts", crit);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				Long featureId = (Long)r.get("URL_FEATURE_ID");
				Row featuresRow = dataObj.getRow("ADSMUrlFeatures", new Criteria(Column.getColumn("ADSMUrlFeatures", "URL_FEATURE_ID"),featureId,0));
				String featureName = (String)featuresRow.get("FEATURE_NAME");
				String adminCountCol =  featureName + "_admin";
				String techCountCol =  featureName +  "_tech";
				// Split mode keeps two nested Properties under "admin_props" and "tech_props". If
				// two count rows share a feature name, the later row overwrites the earlier one in
				// each.
				if(!isSingleProp)//means for both admin and tech props
				{
					Properties adminProp = (Properties)prop.get("admin_props");
					if(adminProp == null)
					{
						adminProp = new Properties();
						prop.put("admin_props", adminProp);
					}
					Properties techProp = (Properties)prop.get("tech_props");
					if(techProp == null)
					{
						techProp = new Properties();
					}
					adminProp.put(adminCountCol, r.get("ADMIN_COUNT"));
					prop.put("admin_props", adminProp);
					techProp.put(techCountCol, r.get("TECH_COUNT"));
					prop.put("tech_props", techProp);
				}
				else
				{
					// Flat mode sums rows that share a feature name. Example: counts of 3 and 4
					// admin clicks for name X give X_admin = 7, with X_tech summed the same way.
					if(prop.containsKey(adminCountCol) && prop.containsKey(techCountCol))
					{
						Long count = (Long)r.get("ADMIN_COUNT") + (Long)prop.get(adminCountCol);
						prop.put(adminCountCol, count);
						count =  (Long)r.get("TECH_COUNT") +(Long)prop.get(techCountCol);
						prop.put(techCountCol, count);
					}
					else//key is not present in prop, hence counts are 0
					{
						prop.put(adminCountCol, r.get("ADMIN_COUNT"));
						prop.put(techCountCol, r.get("TECH_COUNT"));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}
}
