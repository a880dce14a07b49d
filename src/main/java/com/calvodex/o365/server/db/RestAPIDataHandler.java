/*
 * Converts raw JSON attribute values from REST API responses into database column values for one
 * account, choosing the conversion from the column's data type. Most license-related cases look up
 * skuIds in the license-details object returned by the inherited getLicenseDetails; when that
 * object is missing or lacks the id, they log at FINE and leave the value null. Password expiry
 * dates use a per-domain validity period map that is built lazily on first use from this account's
 * verified, managed domain rows. A domain whose own period is null inherits one from an ancestor
 * domain. Any exception during conversion is logged and yields null, and unhandled types are
 * passed to the superclass.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.JSONUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIDataHandler extends DataHandler
{
	/**
	 * Maps a lower-cased domain name to its password validity period in days. It stays null until
	 * the first getPwdExpiresIn call, is then filled once, and is not refreshed for the life of
	 * this handler.
	 */
	private Map<String, Integer> domainNameVsPwdPolicy = null;
	
	public RestAPIDataHandler(Long accountId, Boolean isElasticSearch)
	{
		super(accountId, isElasticSearch);
	}

	/**
	 * Returns null for an absent or JSON-null attribute, with one exception: the O365_ACCOUNT_ID
	 * type always enters the switch, which has no case for it, so it goes to the superclass. An
	 * empty string also yields null for most cases.
	 */
	@Override
	public Object getDBCustomizedValues(
		String attrib,
		ColumnDataType columnDataType,
		JSONObject dataObject,
		JSONObject cacheMap

	)
	{
		final Object dataValue = dataObject.opt(attrib);
		Object data = null;
		try {
			// The && binds tighter than ||, so the account-id type bypasses the null check
			// entirely.
			if (dataValue != null && !dataValue.equals(JSONObject.NULL) || (ColumnDataType.O365_ACCOUNT_ID == columnDataType))
			{
				switch (columnDataType) {
				case DATETIME_MFA_REMEMBER_DEVICE:
					if (dataValue != null && dataValue != JSONObject.NULL && !((String) dataValue).isEmpty())
					{
						String dateString = (String) dataValue;
						Long timeLong;
						long mssqlThreshHoldMillis = 253401958860998L;
						// StringUtils.isNumeric rejects a leading minus sign, so the two negative
						// literals are listed explicitly in order to be parsed as epoch
						// milliseconds instead of going to the date parser.
						if (StringUtils.isNumeric(dateString) || dateString.equalsIgnoreCase("-62135596800000") || dateString.equalsIgnoreCase("-62135568000000"))
						{
							timeLong = Long.parseLong(dateString);
						}
						else
						{
							// DateFormat.parse(String) stops after the pattern is matched, so any
							// trailing characters after the seconds, such as a zone suffix, are
							// ignored; the UTC zone fixes how the text is read.
							DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
							format.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date date = format.parse(dateString);
							timeLong = date.getTime();
						}

						// Values outside the open range (0, threshold) are stored as Timestamp(0)
						// rather than null; for example, either negative literal parses to a
						// negative long and becomes epoch zero.
						data = new Timestamp((timeLong > 0 && timeLong < mssqlThreshHoldMillis) ? timeLong : 0);
					}
					break;
				case PWD_EXPIRY_DATE:
					String upn = dataObject.optString("userPrincipalName", null);
					String domain = upn.substring(upn.indexOf("@") + 1);
					domain = domain.toLowerCase();
					if (dataValue != null && dataValue != JSONObject.NULL && !((String) dataValue).isEmpty())
					{	
						Integer pwdExpiresIn = getPwdExpiresIn(domain);
						// A null period, meaning the domain has no resolved policy, or a period of
						// 2500000 days or more leaves the result null.
						if(pwdExpiresIn != null && pwdExpiresIn < 2500000)
						{
							String dateString = (String) dataValue;
							// The value is read as epoch milliseconds and the period is added in
							// days; e.g. "0" with a 90-day period gives 90 * 86400000 = 7776000000
							// ms. Non-numeric text throws here and is caught, giving null.
							Long timeLong = Long.valueOf(dateString) + TimeUnit.DAYS.toMillis(pwdExpiresIn);
							if (timeLong > 0)
							{
								data = new Timestamp(timeLong);
							}
						}
					}
					break;
				case LICENSE_DETAILS:
				case LICENSE_DETAILS_1:
				case LICENSE_DETAILS_2:
					// Produces a JSON object keyed by upper-cased SKU name. Each value is that
					// SKU's SUBSCRIPTIONS map, with the entries for the object's disabled plans
					// overwritten by "Disabled".
					JSONArray licenses = new JSONArray(
						dataValue.toString()
					);
					if (licenses.length() > 0)
					{
						JSONObject modifiedLicenses = null;
						/*
						 * [{
						 * 	"skuId":"58b3ded0-88f9-44dc-b9af-1341d5a815f5",
						 * 	"disabledPlans":[]
						 * }]
						 */
						JSONObject licenseDetails = getLicenseDetails();
						if (licenseDetails == null)
						{
							LOGGER.log(
								Level.FINE,
								"License details report needed to be run atleaset once in this build version inorder to get license information for directory objects."
							);
						}
						else
						{
							for (int i = 0; i < licenses.length(); i++) {
								final JSONObject license = licenses.getJSONObject(i);
								final String skuId = license.optString("skuId", null);
								// SkuIds unknown to the license details are skipped; if none are
								// known, modifiedLicenses stays null and the column is stored as
								// null.
								if (!licenseDetails.has(skuId))
								{
									LOGGER.log(
										Level.FINE,
										"Data type : LICENSE_DETAILS_2. The respective object " +
										dataObject.opt("id") +
										" in unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed."
									);
									continue;
								}
								if (modifiedLicenses == null)
								{
									modifiedLicenses = new JSONObject();
								}
								final JSONObject licenseDetail = licenseDetails.getJSONObject(skuId);
								// first get disabled plans [{"skuId":"58b3ded0-88f9-44dc-b9af-1341d5a815f5","disabledPlans":[]}]
								JSONArray disabledPlans = license.getJSONArray("disabledPlans");
								// add all avaialble plans
								JSONObject modifiedDisabledPlans = new JSONObject(licenseDetail.getJSONObject("SUBSCRIPTIONS").toString());
								for (int j = 0; j < disabledPlans.length(); j++)
								{
									/*
									licenseDetail
										SERVICES: {"POWER_BI_STANDARD":"POWER BI (FREE)"}"
										SUBSCRIPTIONS: {"POWER_BI_STANDARD":"Enabled"}"
										SKU_ID:"f8a1db68-be16-40ed-86d5-cb42ce701560"

									 1. getting the serviceplanname from disabledPlans
									 2. getting the serviceAccount from serviveplanname
									 3. replacing the serviceAccount with Disabled in modifiedDisabledPlans
									 */
									final String serviceAccountSKU = licenseDetail
										.getJSONObject("SERVICES")
										.optString(
											disabledPlans.optString(j, null),
											null
										);
									// A disabled plan with no entry in SERVICES is skipped, so its
									// subscription keeps the status copied from SUBSCRIPTIONS.
									if(serviceAccountSKU==null)
									{
										LOGGER.fine("serviceAccountSKU is null : for license Details :  " + license.toString()+" disabledPlans : " + disabledPlans.toString());
										continue;
									}
									modifiedDisabledPlans.put(
										serviceAccountSKU,
										"Disabled"
									);
								}
								// Only the part after the last colon is kept, upper-cased, e.g.
								// "tenant:power_bi_standard" becomes "POWER_BI_STANDARD". Two SKUs
								// with the same suffix would share one key, and the later one
								// replaces the earlier.
								String licenseSKU = licenseDetail.optString("ACCOUNT_SKU", null);
								// tenant:POWER_BI_STANDARD to POWER_BI_STANDARD
								modifiedLicenses.put(
									licenseSKU.substring(licenseSKU.lastIndexOf(":") + 1).toUpperCase(),
									modifiedDisabledPlans
								);
							}
							data = (modifiedLicenses == null) ? null : modifiedLicenses.toString();
						}
					}
					break;
				// Only the first license entry decides the result. The value is false when the
				// array is empty, when the details are missing, or when that first skuId is
				// unknown.
				case IS_LICENSED:
					licenses = new JSONArray(
						dataValue.toString()
					);
					data = false;
					if (licenses.length() > 0)
					{
						// Note : always license details report should be run before any other reports
						final JSONObject licenseDetails = getLicenseDetails();
						if (licenseDetails == null)
						{
							LOGGER.log(
								Level.FINE,
								"License details report needed to be run atleaset once in this build version inorder to get license information for directory objects."
							);
						}
						else
						{
							JSONObject license = licenses.getJSONObject(0);
							final String skuId = license.optString("skuId", null);
							if (!licenseDetails.has(skuId))
							{
								LOGGER.log(
									Level.FINE,
									"Data type : IS_LICENSED. The respective object " +
									dataObject.opt("id") +
									" is unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed"
								);
							}
							else
							{
								data = true;
							}
						}
					}
					break;
				// Here the attribute value is a single skuId, and the stored value is the
				// ACCOUNT_SKU string recorded for it in the license details.
				case ACCOUNT_SKU_1:
					JSONObject licenseDetails = getLicenseDetails();
					if (licenseDetails == null)
					{
						LOGGER.log(
							Level.FINE,
							"Need to run license details report to update license information"
						);
					}
					else
					{
						final String skuId = dataValue.toString();
						if (!licenseDetails.has(skuId))
						{
							LOGGER.log(
								Level.FINE,
								"Data type : ACCOUNT_SKU_1. The respective object " +
								dataObject.opt("id") +
								" in unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed"
							);
						}
						else
						{
							data = licenseDetails.getJSONObject(skuId).optString("ACCOUNT_SKU", null);
						}
					}
					break;
				// Stores the NEXT_LIFECYCLE_DATE text exactly as the license details hold it; no
				// date parsing happens in this case.
				case NEXT_LIFECYCLE_DATE:
					{
						// license details report should be run before this report
						final JSONObject deviceDetail = getLicenseDetails();
						if (deviceDetail == null)
						{
							LOGGER.log(
								Level.FINE,
								"Need to run license details report to update license information"
							);
						}
						else
						{
							final String skuId = dataValue.toString();
							if (!deviceDetail.has(skuId))
							{
								LOGGER.log(
									Level.FINE,
									"Data type : NEXT_LIFECYCLE_DATE. The respective skuId " +
									skuId +
									" is not available in license details report."
								);
							}
							else
							{
								data = deviceDetail.getJSONObject(skuId).optString("NEXT_LIFECYCLE_DATE", null);
							}
						}
					}
					break;
				case NEXT_LIFECYCLE_DATETIME:
					// Unlike DATETIME_MFA_REMEMBER_DEVICE, there is no numeric fallback here, and
					// an out-of-range time gives null rather than Timestamp(0). A non-string value
					// fails the cast and is caught.
					if (!((String) dataValue).isEmpty())
					{
						String dateString = (String) dataValue;
						long threshHoldMillis = 253401958860998L;
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date date = format.parse(dateString);
						final long timeLong = date.getTime();
						data = (timeLong > 0 && timeLong < threshHoldMillis) ? new Timestamp(timeLong) : null;
					}
					break;
				// Builds "<tenant prefix>:<value>". For example, an INITIAL_DOMAIN_NAME of
				// "Tenant1.onmicrosoft.com" and a value of "ENTERPRISEPACK" give
				// "tenant1:ENTERPRISEPACK". String.replace is case-sensitive, so the suffix is
				// stripped only when it appears in lower case.
				case ACCOUNT_SKU:
					// ACCOUNT_SKU is present in refresh tenant report
					if (!cacheMap.has("INITIAL_DOMAIN_NAME"))
					{
						LOGGER.log(
							Level.FINE,
							"Need to update domains by refreshing tenant to update is_initial column"
						);
					}
					else
					{
						// ex:tenant:ENTERPRISEPREMIUM
						final String initialDomainName = cacheMap
							.optString(
								"INITIAL_DOMAIN_NAME",
								null
							)
							.replace(
								".onmicrosoft.com",
								""
							);
						data = initialDomainName.toLowerCase() + ":" + dataValue.toString();
					}
					break;
				// In this case attrib names a subscription key. The skuId comes from the same
				// dataObject, and the attrib value in dataObject is read as the list of disabled
				// plans.
				case LICENSE_SERVICE_STATUS:
					{
						final JSONObject serviceLicenseDetails = getLicenseDetails();
						if (serviceLicenseDetails == null)
						{
							LOGGER.log(
								Level.FINE,
								"License details report needed to be run atleaset once in this build version inorder to get license information for directory objects."
							);
						}
						else
						{
							final String skuId = dataObject.optString("skuId", null);
							if (!serviceLicenseDetails.has(skuId))
							{
								LOGGER.log(
									Level.FINE,
									"Data type : LICENSE_SERVICE_STATUS. The respective object " +
									dataObject.opt("id") +
									" in unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed"
								);
							}
							else
							{
								final JSONObject licenseDetail = serviceLicenseDetails.getJSONObject(skuId);
								final JSONObject subscriptions = licenseDetail.getJSONObject("SUBSCRIPTIONS");
								final JSONObject services = licenseDetail.getJSONObject("SERVICES");
								// The value starts as the subscription status from SUBSCRIPTIONS.
								// It is replaced by "Disabled" when the key that JSONUtil.getKey
								// finds in SERVICES for attrib appears in the disabled list. If
								// attrib is not a subscription key, the value stays null.
								if (subscriptions.has(attrib))
								{
									data = subscriptions.get(attrib);
									// the plan is disabled when its service key is listed in the disabled plans
									JSONArray disabledPlanList = dataObject.getJSONArray(attrib);
									Object serviceKey = JSONUtil.getKey(services, attrib);
									if (com.calvodex.ads.fw.common.util.JSONUtil.hasObject(disabledPlanList, serviceKey))
									{
										data = "Disabled";
									}
								}
							}
						}
					}
					break;
				// Joins the upper-cased SKU names with commas, dropping any tenant prefix before
				// the last colon; e.g. "tenant:enterprisepack" and "standardpack" give
				// "ENTERPRISEPACK,STANDARDPACK".
				case ACCOUNT_SKU_2:
					licenses = new JSONArray(
						dataValue.toString()
					);
					if (licenses.length() > 0)
					{
						String licenseStr = "";
						final JSONObject licenseDetails2 = getLicenseDetails();
						if (licenseDetails2 == null)
						{
							LOGGER.log(
								Level.FINE,
								"License details report needed to be run atleaset once in this build version inorder to get license information for directory objects."
							);
						}
						else
						{
							for (int i = 0; i < licenses.length(); i++) {
								final JSONObject license = licenses.getJSONObject(i);
								final String skuId = license.optString("skuId", null);
								if (!licenseDetails2.has(skuId))
								{
									LOGGER.log(
										Level.FINE,
										"Data type : ACCOUNT_SKU_2." +
										"The respective object " +
										dataObject.opt("id") +
										" is unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed"
									);
									break;
								}
								final JSONObject licenseDetail = licenseDetails2.getJSONObject(skuId);
								final String accountSKU = licenseDetail.optString("ACCOUNT_SKU", null);
								licenseStr += accountSKU.contains(":") ? accountSKU.substring(accountSKU.lastIndexOf(":") + 1).toUpperCase() : accountSKU.toUpperCase(); // multi_org (ex: tenant:ENTERPRISEPACK to ENTERPRISEPACK)
								if (i < licenses.length() - 1)
								{
									licenseStr += ",";
								}
							}
							// An empty string is stored as null rather than as an empty column
							// value.
							data = (licenseStr.length() > 0) ? licenseStr : null;
						}
					}
					break;
				case SERVICE_DETAILS:   // data_type: SERVICE_DETAILS: remove EXCHANGE_S_FOUNDATION from service details column
					JSONObject subscriptions1 = new JSONObject(
						dataValue.toString()
					);
					subscriptions1.remove("EXCHANGE_S_FOUNDATION");
					data = subscriptions1.toString();
					break;
				case SERVICE_DETAILS_1: // data_type: SERVICE_DETAILS_1 remove EXCHANGE_S_FOUNDATION key from license and service column values
					JSONObject subscriptions2 = new JSONObject(
						dataValue.toString()
					);
					subscriptions2.remove(
						JSONUtil.getKey(subscriptions2, "EXCHANGE_S_FOUNDATION").toString()
					);
					data = subscriptions2.toString();
					break;
				// The available plans are a copy of SERVICES with every disabled key removed, and
				// their values are joined with commas. For example, SERVICES {"A":"Plan
				// A","B":"Plan B"} with disabled ["B"] gives "Plan A". The order follows the
				// JSONObject's key iteration order.
				case SERVICE_NAMES: // data_type: SERVICE_NAMES: fetch disabled plans list from dataObject.get(attrib)and return remaining plans from services column
					JSONArray disabledPlans = new JSONArray(
						dataValue.toString()
					);
					StringBuilder sb = new StringBuilder();
					final JSONObject licenseDetails2 = getLicenseDetails();
					if (licenseDetails2 == null)
					{
						LOGGER.log(
							Level.FINE,
							"License details report needed to be run atleaset once in this build version inorder to get license information for directory objects."
						);
						// This break leaves the switch, so the column is stored as null.
						break;
					}
					else
					{
						final String skuId = dataObject.optString("skuId", null);
						if (!licenseDetails2.has(skuId))
						{
							LOGGER.log(
								Level.FINE,
								"Data type : SERVICE_NAMES." +
								"The respective object " +
								dataObject.opt("id") +
								" is unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed"
							);
							break;
						}
						final JSONObject licenseDetail = licenseDetails2.getJSONObject(skuId);
						final JSONObject availablePlans = new JSONObject(
							licenseDetail.getJSONObject("SERVICES").toString()
						);
						// Removing a key that SERVICES does not have does nothing, so unknown
						// disabled plans are ignored.
						for (int j = 0; j < disabledPlans.length(); j++)
						{
							availablePlans.remove(disabledPlans.getString(j));
						}
						Iterator<String> keys = availablePlans.keys();
						while (keys.hasNext())
						{
							String key = keys.next();
							sb.append(availablePlans.getString(key)).append(",");
						}
						int l = sb.length();
						// Trims the trailing comma. If every plan is disabled, the builder stays
						// empty and the value remains null.
						if (l > 0)
						{
							sb.replace(l - 1, l, "");
							data = sb.toString();
						}
					}
					break;
				// Maps the skuId to the STATUS text recorded for it in the license details.
				case LICENSE_STATUS:
					{
						// update the license status based on the skuId
						// license details report should be run before this report
						final JSONObject deviceDetail = getLicenseDetails();
						if (deviceDetail == null)
						{
							LOGGER.log(
								Level.FINE,
								"Need to run license details report to update license information"
							);
						}
						else
						{
							final String skuId = dataValue.toString();
							if (!deviceDetail.has(skuId))
							{
								LOGGER.log(
									Level.FINE,
									"Data type : LICENSE_STATUS. The respective skuId " +
									skuId +
									" is not available in license details report."
								);
							}
							else
							{
								data = deviceDetail.getJSONObject(skuId).optString("STATUS", null);
							}
						}
					}
					break;
				// Looks up assigned plans by servicePlanId in the SERVICE_PLAN_DETAILS section. It
				// builds a JSON array of objects with assignedDateTime, Service, CapabilityStatus,
				// LicenseName and ServicePlanName, keeping only plans whose SKU_ID is in the
				// object's skuIds array.
				case LICENSE_SERVICE_DETAILS:
					{
						final JSONObject licenseDetails1 = getLicenseDetails();
						if (licenseDetails1 == null)
						{
							LOGGER.log(
								Level.FINE,
								"License details report needed to be run atleaset once in this build version inorder to get license information for directory objects."
							);
							break;
						}
						else
						{
							// licenseDetails is the variable declared in the ACCOUNT_SKU_1 case.
							// Switch-level scope lets this case assign it, even though that case's
							// initializer did not run.
							licenseDetails = licenseDetails1.getJSONObject("SERVICE_PLAN_DETAILS");
						}
						final JSONArray assignedPlans = new JSONArray(
							dataValue.toString()
						);
						StringBuilder arrayString = new StringBuilder("["); // contains only the service plans of the object's assigned skus
						for (int i = 0; i < assignedPlans.length(); i++)
						{
							final JSONObject assignedPlan = assignedPlans.getJSONObject(i);
							// JSONObject.remove both returns the id and deletes it from the
							// assigned-plan object.
							final String servicePlanId = (String) assignedPlan.remove("servicePlanId");
							if (!licenseDetails.has(servicePlanId))
							{
								LOGGER.log(
									Level.FINE,
									"Data type : LICENSE_SERVICE_DETAILS." +
									"The respective object " +
									dataObject.opt("id") +
									" is unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed"
								);
								continue;
							}
							StringBuilder objectString = new StringBuilder("{");
							objectString.append("\"assignedDateTime\":").append("\"").append(assignedPlan.getString("assignedDateTime")).append("\"").append(",");
							objectString.append("\"Service\":").append("\"").append(assignedPlan.getString("service")).append("\"").append(",");
							objectString.append("\"CapabilityStatus\":").append("\"").append(assignedPlan.getString("capabilityStatus")).append("\"").append(",");
							final JSONObject licenseDetail = licenseDetails.getJSONObject(servicePlanId);
							String initialDomainName = cacheMap
								.optString("INITIAL_DOMAIN_NAME", null)
								.replace(".onmicrosoft.com", "");
							String accountSku = licenseDetail.optString("ACCOUNT_SKU", null);
							// Strips the tenant prefix, e.g. "tenant1:enterprisepack" becomes
							// "enterprisepack", which is then upper-cased to "ENTERPRISEPACK".
							accountSku = accountSku.replace(initialDomainName.toLowerCase() + ":", "");
							objectString.append("\"LicenseName\":").append("\"").append(accountSku.toUpperCase()).append("\"").append(",");
							objectString.append("\"ServicePlanName\":").append("\"").append(licenseDetail.optString("SERVICE_PLAN_NAME", null)).append("\"");
							if (com.calvodex.ads.fw.common.util.JSONUtil.hasObject(dataObject.getJSONArray("skuIds"), licenseDetail.get("SKU_ID")))
							{
								arrayString.append(objectString).append("},");
							}
						}
						// When no plan passes the filters, the builder holds just "[" and the
						// result is "[]".
						if (arrayString.charAt(arrayString.length() - 1) == ',')
						{
							arrayString.deleteCharAt(arrayString.length() - 1); // to delete the last comma
						}
						arrayString.append("]");
						data = arrayString.toString();
						break;
					}
				case WHOLE_NUMBER:
					// Non-positive values are stored as 0, and positive values pass through
					// unchanged.
					data = (((Long) dataValue) > 0) ? dataValue : 0;
					break;
				default:
					data = super.getDBCustomizedValues(
						attrib,
						columnDataType,
						dataObject,
						cacheMap
					);
				}
			}
		} catch (Exception e) {
			// Any exception thrown by a case ends up here, so that attribute is stored as null
			// while the caller continues.
			LOGGER.log(Level.INFO,"RestAPIDatHandler : Exception while customizing data. ", e);
		}
		return data;
	}

	/**
	 * 
	 * @param domainName
	 * @return returns the days for domainuser password expiry.
	 */
	private Integer getPwdExpiresIn(String domainName)
	{
		if(domainNameVsPwdPolicy==null)
		{
			initializePwdPolicy();
		}
		return domainNameVsPwdPolicy.get(domainName);
	}
	
	/**
     * Initializes the pwd policy for all domains. 
     * Note: If the domain does not have password policy, its parent domain's password policy is taken.
     */
    private void initializePwdPolicy()
    {
    	// The map is assigned before the query runs, so if the query fails, the map stays empty
    	// and is not rebuilt on later calls.
    	domainNameVsPwdPolicy = new ConcurrentHashMap<String, Integer>();

		final String O365_DOMAINS = "O365Domains";
        try
        {	
        	// Only rows that are Verified, Managed and owned by this handler's account are loaded.
        	// Parent lookups below search only among these loaded rows.
        	Criteria crit = new Criteria(Column.getColumn(O365_DOMAINS, "STATUS"), "Verified",0);
    		crit = crit.and(new Criteria(Column.getColumn(O365_DOMAINS, "AUTHENTICATION"), "Managed",0));
    		crit = crit.and(new Criteria(Column.getColumn(O365_DOMAINS, "O365_ACCOUNT_ID"), this.getAccountId(),0));
    		DataObject obj = CommonUtil.getPersistence().get(O365_DOMAINS,crit);
    		if(!obj.isEmpty())
    		{
    			Iterator iterator = obj.getRows(O365_DOMAINS);
                while (iterator.hasNext())
                {
                	Row row = (Row)iterator.next();
                	// Rows without a PWD_POLICY get no entry at all, not even one inherited from a
                	// parent domain.
                	if(row.get("PWD_POLICY") != null)
                	{
                		JSONObject jsonObject = new JSONObject((String)row.get("PWD_POLICY"));
                    	String domainName = ((String)row.get("DOMAIN_NAME")).toLowerCase();
                		Object validityPeriod = jsonObject.get("validityPeriod");
                		if(JSONObject.NULL.equals(validityPeriod))
                		{
                			// Walks up the domain by dropping one leading label at a time, e.g.
                			// "a.b.example.com" to "b.example.com" to "example.com" to "com". The
                			// first ancestor with a non-null validityPeriod wins, and its period
                			// is stored under the original domain name.
                			while(domainName.indexOf(".") > -1)
                			{
                				domainName = domainName.substring(domainName.indexOf(".")+1);
                				Row r1 = obj.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName,0));
                				if(r1!= null && r1.get("PWD_POLICY") != null)
                            	{
                    				jsonObject = new JSONObject((String)r1.get("PWD_POLICY"));
                            		if(!JSONObject.NULL.equals(jsonObject.get("validityPeriod")))
                            		{
                            			domainNameVsPwdPolicy.put(((String)row.get("DOMAIN_NAME")).toLowerCase(), jsonObject.getInt("validityPeriod"));
				                		break;
				                	}
                            	}
                			}
                		}
                		else
                		{		
                			// The value is not JSON null, so it is stored directly as the domain's
                			// own period in days.
                			domainNameVsPwdPolicy.put(domainName, (Integer)validityPeriod);
                		}
                	}
                }
    		}  	 
        }
        catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"updateDomainVsPwdPolicy() -> Exception", e);
		}
    }

	/**
	 * Names SKU_ID as the license-detail key that this handler reports to DataHandler.
	 */
	@Override
	String getLicenseDetailKey() {
		return "SKU_ID";
	}
}
