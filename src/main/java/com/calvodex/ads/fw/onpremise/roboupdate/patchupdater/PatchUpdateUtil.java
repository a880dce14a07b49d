/*
 * Builds the filtered lookup URL for patches, picks the newest matching patch from the server's
 * JSON reply, and records patches, audit rows and download counts. getPUMParam appends an encoded
 * filter to the stored server URL, using getPatchNumber for the current patch level.
 * parsePUMCreatorList turns the reply into a Properties list that addPatchDetailsToDB,
 * updatePatchAudit and updateDownloadedPatchCount then consume. Each method catches exceptions
 * itself, so callers see a default such as null, false, 0 or an empty list instead of an error.
 */
package com.calvodex.ads.fw.onpremise.roboupdate.patchupdater;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PatchUpdate Utility
 */
public class PatchUpdateUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Returns the patch update URL
	 *
	 * @return Creator URL
	 */
	public static String getPUMParam(String productName) {

		// Stays null if the server row cannot be read; if a later step fails, the bare server URL
		// is returned without any criteria.
		String url = null;

		try {

			// The productName argument only selects the server row; the filter itself uses the
			// product name read from the product details below.
			DataObject dob = DBHandler.getPersistenceObject().get(Arrays.asList("ADSPUMServerDetails", "ADSProducts"), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));

			Row r = dob.getFirstRow("ADSPUMServerDetails");
			url = (String) r.get("SERVER_URL");

			Properties productDetails = CommonUtil.getProductDetails();
			String existingProductName = (String) productDetails.get("product.name");
			String existingBuildNumber = (String) productDetails.get("product.build_number");

			String email[] = RoboUpdateUtil.getEmail();

			JSONObject locationDetails = CountryUtil.getLocationDetails();
			// Null when the location lacks countryName, in which case the country clauses built
			// below are left out.
			String country = locationDetails.has("countryName") ? locationDetails.optString("countryName").toUpperCase() : null;
			String productLocale = I18NUtil.getProductLocale().toString().toUpperCase();

			// Kept as the fallback value when getCustomerId throws, so the customer-id exclusion
			// still has something to test.
			String customerId = "unknown";

			// getPatchNumber gives 0 when no patch is stored, so PATCH_NO>0 then matches every
			// numbered patch.
			Long patchNo = getPatchNumber();

			try {
				customerId = CommonUtil.getCustomerId();
			} catch (Exception e) {
				logger.log(Level.INFO, "PatchUpdateUtil.parseCreatorList:Exception in getting CustomerId ", e.getMessage());
			}

			String productCriteria = "PRODUCT_NAME==\"" + existingProductName + "\"";
			// A patch must target exactly the running build and must not list that build among its
			// excluded builds.
			String buildNumberCriteria = "(BUILD_NO==" + existingBuildNumber + " && !EXCLUDED_BUILDS.contains(\"" + existingBuildNumber + "\"))";
			String patchNumberCriteria = "(PATCH_NO>" + patchNo + ")";

			String subscriberCriteria = "(REGISTERED_USERS==\"ALL\"";
			String excludedEmailCriteria = "(";

			// Example with emails a and b: the subscriber clause becomes REGISTERED_USERS=="ALL"
			// or contains a or contains b, and the exclusion clause requires that neither a nor b
			// is in EXCLUDED_MAIL_IDS.
			for (String email_loop : email) {
				subscriberCriteria += "|| REGISTERED_USERS.contains(\"" + email_loop + "\") ";
				// The first email is added without a leading "&&", which is why the clause is
				// compared against its bare opening parenthesis.
				excludedEmailCriteria = excludedEmailCriteria.equals("(") ? (excludedEmailCriteria + "!EXCLUDED_MAIL_IDS.contains(\"" + email_loop + "\")") : (excludedEmailCriteria + "&& !EXCLUDED_MAIL_IDS.contains(\"" + email_loop + "\")");
			}
			subscriberCriteria += ")";
			excludedEmailCriteria += ")";

			String excludedCustomerIdCriteria = "(!EXCLUDED_CX_IDS.contains(\"" + customerId + "\"))";

			// The entry passes if either the general or the customer download limit is
			// non-negative.
			String downloadCountCriteria = "((DOWNLOAD_LIMIT>=0) ||(CX_DOWNLOAD_LIMIT>=0))";

			String includedCountryCriteria = (country != null) ? " || INCLUDED_COUNTRIES.contains(\"" + country + "\")" : "";
			String excludedCountryCriteria = (country != null) ? " && !EXCLUDED_COUNTRIES.contains(\"" + country + "\")" : "";

			// INCLUDED_COUNTRIES is tested against both the locale and the country; for locale
			// EN_US and country INDIA it accepts "ALL", EN_US or INDIA.
			String localeIncludedCriteria = "(INCLUDED_COUNTRIES==\"ALL\" || INCLUDED_COUNTRIES.contains(\"" + productLocale + "\")" + includedCountryCriteria + ")";

			// Excluded countries must contain neither the locale nor, when known, the country.
			String localeExcludedCriteria = "(!EXCLUDED_COUNTRIES.contains(\"" + productLocale + "\")" + excludedCountryCriteria + ")";

			String localeCriteria = localeIncludedCriteria + " && " + localeExcludedCriteria;

			// Every clause is joined with && inside one outer pair of parentheses.
			String criteria = "(" + productCriteria + " && " + patchNumberCriteria + " && " + buildNumberCriteria + " && " + subscriberCriteria + " && " + excludedEmailCriteria + " && " + excludedCustomerIdCriteria + " && " + downloadCountCriteria + " && " + localeCriteria + ")";

			// Joined with "&", so the criteria follows whatever query the stored URL already
			// carries; UTF-8 encoding keeps quotes and spaces intact.
			url += "&criteria=" + URLEncoder.encode(criteria, "UTF-8");
			logger.log(Level.FINE, "Patchupdate Criteria URL :" + url);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error in building creator URL ");
		}

		return url;
	}

	/**
	 * Instant patching is off when the product parameter APPLY_PATCH_ON_NEXT_STARTUP is true: a
	 * downloaded patch then waits for the next start.
	 */
	public static Boolean isInstantPatchingDisabled() {
		try {
			String applyOnNextStartup = CommonUtil.getProductParamValue("APPLY_PATCH_ON_NEXT_STARTUP");
			if (applyOnNextStartup != null) {
				// Boolean.valueOf is true only for "true" in any letter case; any other stored
				// value means instant patching stays on.
				return Boolean.valueOf(applyOnNextStartup);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
		}
		return Boolean.FALSE;
	}

	/**
	 * Reads the stored patch number for the running build from ADSPUMPatchDetails and returns 0
	 * when no row exists or the lookup fails, including a non-numeric build number.
	 */
	public static Long getPatchNumber() {
		Long patchNo = 0L;
		try {
			Long existingBuildNumber = Long.parseLong(CommonUtil.getBuildNumber());
			Persistence per = DBHandler.getPersistenceObject();
			Criteria criteria = new Criteria(Column.getColumn("ADSPUMPatchDetails", "BUILD_NO"), existingBuildNumber, 0);
			DataObject dataObject = per.get("ADSPUMPatchDetails", criteria);
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getRow("ADSPUMPatchDetails");
				patchNo = (Long) r.get("PATCH_NO");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return patchNo;
	}

	/**
	 * Parses the patch String received from Creator URL
	 *
	 * @param creatorURL
	 *            Creator URL
	 * @param patchString
	 *            Patch Details read from Creator URL
	 * @param formName
	 *            Name of the form
	 * @return Object Converted Properties Object List
	 */

	public static List<Properties> parsePUMCreatorList(String creatorURL, String patchString, String formName) {
		// Holds at most one entry: the highest-numbered patch that matches this product and build.
		List<Properties> creatorPropList = new ArrayList<Properties>();
		try {
			logger.log(Level.INFO, "CreatorURL : " + creatorURL + "\nPatchString : " + patchString);
			Hashtable<String, Properties> hash = new Hashtable<String, Properties>();
			ArrayList list = new ArrayList();
			// The reply arrives URI-encoded and must be decoded before it can be parsed as JSON.
			patchString = StrUtil.decodeURIComponent(patchString);
			JSONObject ppmObject = new JSONObject(patchString);
			// A missing formName key yields an empty array, which triggers the early return below.
			JSONArray ppmArray = new JSONArray(ppmObject.optString(formName, new JSONArray().toString()));
			JSONObject valObj = null;
			String existingBuildNumber = CommonUtil.getBuildNumber();
			String productName = CommonUtil.getProductName();
			String productVersion = CommonUtil.getProductVerion();
			Long buildNo = Long.parseLong(existingBuildNumber);

			if (ppmArray == null || ppmArray.length() == 0) {
				return creatorPropList;
			}

			for (int i = 0; i < ppmArray.length(); i++) {
				// getLong throws when BUILD_NO or PATCH_NO is absent, which aborts the whole loop
				// and leaves the result empty.
				valObj = new JSONObject(ppmArray.optString(i, new JSONObject().toString()));
				String patchURL = valObj.optString("PATCH_URL", null);
				Long patchBuildNumber = valObj.getLong("BUILD_NO");
				Long patchNo = valObj.getLong("PATCH_NO");
				String patchProductName = valObj.optString("PRODUCT_NAME", null);
				// Only entries for this product and the exact running build are kept.
				if (patchProductName.equals(productName) && patchBuildNumber.equals(buildNo)) {
					// The product row supplies PRODUCT_ID, which addPatchDetailsToDB later uses to
					// find the patch row.
					DataObject dob = DBHandler.getPersistenceObject().get(Arrays.asList("ADSPUMServerDetails", "ADSProducts"), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), valObj.optString("PRODUCT_NAME", null), 0));
					Row r = dob.getFirstRow("ADSProducts");
					Properties creatorProp = new Properties();
					creatorProp.put("CREATOR_URL", creatorURL);
					creatorProp.put("PATCH_URL", patchURL);
					creatorProp.put("EXISTING_BUILD_NO", existingBuildNumber);
					creatorProp.put("EXISTING_VERSION", productVersion);
					creatorProp.put("BUILD_NO", patchBuildNumber.toString());
					creatorProp.put("PATCH_NO", patchNo.toString());
					creatorProp.put("PRODUCT_ID", r.get("PRODUCT_ID"));
					creatorProp.put("PRODUCT_NAME", valObj.optString("PRODUCT_NAME", null));
					creatorProp.put("DOWNLOAD_LIMIT", valObj.optString("DOWNLOAD_LIMIT", null));
					creatorProp.put("DOWNLOADED_COUNT", valObj.optString("DOWNLOADED_COUNT", null));
					creatorProp.put("FIXES", valObj.optString("FIXES", null));
					creatorProp.put("CX_DOWNLOAD_LIMIT", valObj.optString("CX_DOWNLOAD_LIMIT", null));
					creatorProp.put("CX_DOWNLOADED_COUNT", valObj.optString("CX_DOWNLOADED_COUNT", null));
					// Keyed by patch number, so a repeated number overwrites the earlier entry and
					// the last one wins.
					hash.put(patchNo.toString(), creatorProp);
					list.add(patchNo);
				}
			}
			// Sorted ascending so the last element is the highest; for patch numbers 3, 7 and 5
			// the entry stored under "7" is returned.
			Collections.sort(list);

			if (list.size() > 0) {
				String patchNo = list.get(list.size() - 1).toString();
				creatorPropList.add(hash.get(patchNo));
			}

		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error in parsing creator URL ");
		}
		return creatorPropList;
	}

	/**
	 * Stores the Patch details to Database
	 *
	 * @param patchDetails
	 *            Patch Details to be added
	 * @return boolean State that denotes whether the data is stored or not
	 */
	public static boolean addPatchDetailsToDB(Properties patchDetails) {
		boolean isAdded = false;

		try {
			// Parsing fails on a missing count, and the catch then returns false.
			long maxCount = Long.parseLong(patchDetails.getProperty("DOWNLOAD_LIMIT"));
			long downloadedCount = Long.parseLong(patchDetails.getProperty("DOWNLOADED_COUNT"));

			// With license code "R" the customer limits apply instead, and IS_LICENSED_USER marks
			// this for updateDownloadedPatchCount.
			if ("R".equals(LicenseManager.getLicenseCode())) {
				maxCount = Long.parseLong(patchDetails.getProperty("CX_DOWNLOAD_LIMIT"));
				downloadedCount = Long.parseLong(patchDetails.getProperty("CX_DOWNLOADED_COUNT"));
				patchDetails.setProperty("IS_LICENSED_USER", "true");
			}

			// A limit of 0 means unlimited; otherwise a limit of 10 with 10 downloads skips
			// storing and returns false.
			if (maxCount == 0 || downloadedCount < maxCount) {
				Persistence per = DBHandler.getPersistenceObject();
				// Patch details hold one row per product id and build number.
				Criteria criteria = new Criteria(new Column("ADSPUMPatchDetails", "PRODUCT_ID"), patchDetails.get("PRODUCT_ID"), 0);
				criteria = criteria.and(new Column("ADSPUMPatchDetails", "BUILD_NO"), patchDetails.getProperty("BUILD_NO"), 0);
				DataObject obj = per.get("ADSPUMPatchDetails", criteria);
				Row r = obj.isEmpty() ? new Row("ADSPUMPatchDetails") : obj.getRow("ADSPUMPatchDetails");
				Long patchNo = Long.parseLong((String) patchDetails.get("PATCH_NO"));
				// A new row starts with STATUS_FLAG 0 and the patch URL stored as PATCH_FILE.
				if (obj.isEmpty()) {
					r.set("PRODUCT_ID", MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_ID")), r.getColumnType("PRODUCT_ID")));
					r.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("BUILD_NO")), r.getColumnType("BUILD_NO")));
					r.set("PATCH_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_NO")), r.getColumnType("PATCH_NO")));
					r.set("FIXES", MetaDataUtil.convert(String.valueOf(patchDetails.get("FIXES")), r.getColumnType("FIXES")));
					r.set("PATCH_FILE", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_URL")), r.getColumnType("PATCH_FILE")));
					r.set("STATUS_FLAG", MetaDataUtil.convert(String.valueOf("0"), r.getColumnType("STATUS_FLAG")));
					obj.addRow(r);
					isAdded = true;
				} else {
					// The stored row is overwritten only for a higher patch number; with stored 5
					// and incoming 5 nothing changes, yet the row is still updated and true is
					// returned.
					Long buildPatchNo = (Long) r.get("PATCH_NO");
					if (patchNo > buildPatchNo) {
						r.set("PATCH_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_NO")), r.getColumnType("PATCH_NO")));
						r.set("FIXES", MetaDataUtil.convert(String.valueOf(patchDetails.get("FIXES")), r.getColumnType("FIXES")));
						r.set("PATCH_FILE", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_URL")), r.getColumnType("PATCH_FILE")));
						r.set("STATUS_FLAG", MetaDataUtil.convert(String.valueOf("0"), r.getColumnType("STATUS_FLAG")));
					}
					obj.updateRow(r);
					isAdded = true;
				}
				// Writes the inserted or updated row to the database in one call.
				if (isAdded) {
					per.update(obj);
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return isAdded;
	}

	/**
	 * Adds ADSPUMAudit Details
	 *
	 * @param patchDetails
	 *            Patch details of the product
	 * @return boolean State of updation denoted as boolean value
	 */
	public static boolean updatePatchAudit(Properties patchDetails) {
		boolean updated = false;
		try {
			Persistence per = DBHandler.getPersistenceObject();
			DataObject dataObject = per.get("ADSPUMAudit", (Criteria) null);
			Row row = null;
			dataObject = per.constructDataObject();

			// Every call adds a new audit row, so repeated calls for one patch leave several rows.
			row = new Row("ADSPUMAudit");
			row.set("PRODUCT_ID", MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_ID")), row.getColumnType("PRODUCT_ID")));
			row.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("BUILD_NO")), row.getColumnType("BUILD_NO")));
			row.set("PATCH_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_NO")), row.getColumnType("PATCH_NO")));
			row.set("FIXES", MetaDataUtil.convert(String.valueOf(patchDetails.get("FIXES")), row.getColumnType("FIXES")));
			row.set("STATUS", MetaDataUtil.convert(String.valueOf("true"), row.getColumnType("STATUS")));
			// The time is stored as epoch milliseconds converted to the column's type.
			row.set("UPDATED_TIME", MetaDataUtil.convert(String.valueOf(new Date().getTime()), row.getColumnType("UPDATED_TIME")));
			dataObject.addRow(row);
			per.add(dataObject);
			updated = true;
		} catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
		}
		return updated;
	}

	/**
	 * Updates the downloaded patch count
	 *
	 * @param patchDetails
	 *            Patch Details
	 */
	public static void updateDownloadedPatchCount(Properties patchDetails) throws Exception {
		try {
			logger.log(Level.INFO, "Updating downloadcount");
			String productName = CommonUtil.getProductName();
			// The build number comes from the patch details, while the product name is read from
			// the running product.
			String buildNumber = (String) patchDetails.get("BUILD_NO");
			Criteria crit = new Criteria(new Column("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject dob = DBHandler.getPersistenceObject().get(Arrays.asList("ADSPUMServerDetails", "ADSProducts"), crit);
			Row r = dob.getFirstRow("ADSPUMServerDetails");
			// The count update goes to UPDATE_URL, a separate address from the SERVER_URL that
			// getPUMParam uses.
			String url = (String) r.get("UPDATE_URL");
			String criteria = "BUILD_NO == " + buildNumber + " and PRODUCT_NAME==\"" + productName + "\"";

			// parseBoolean gives false when addPatchDetailsToDB did not set this flag, so the
			// general count is sent.
			boolean isLicensedUser = Boolean.parseBoolean((String) patchDetails.get("IS_LICENSED_USER"));

			// Licensed users change CX_DOWNLOADED_COUNT and all others change DOWNLOADED_COUNT,
			// matching the limit that addPatchDetailsToDB checked.
			if (isLicensedUser) {
				url += "&criteria=" + URLEncoder.encode(criteria) + "&CX_DOWNLOADED_COUNT=-1";
			} else {
				url += "&criteria=" + URLEncoder.encode(criteria) + "&DOWNLOADED_COUNT=-1";
			}
			// Any failure here is only logged, so despite the throws clause the caller never sees
			// an exception.
			RoboUpdateUtil.processCreatorURL(url);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error in updateDownloadedPatchCount");
		}
	}

}
