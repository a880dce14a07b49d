/*
 * Implements the on-premise compliance adapter. Several methods hand off directly to schedule,
 * jump-to, product-component and common utility classes. getComponentAvailability and
 * getCategoryCriteria sort the products of a tab or report by integration, running state, child
 * components and version support, then write deviceNotAvailable and componentNotAvailable objects
 * that tell the page what to show in place of data. trackExportStatus polls each product's export
 * through getComplianceData, saves and unpacks the returned zips, and finishes through
 * zipExportResult. trackExportStatus sets relativeExportPath and exportBaseLocation, which
 * zipExportResult and postExportProcess later read, so it must run first on the same instance.
 * Passing version checks are cached in the static supportedProducts set, which every instance
 * shares.
 */
package com.calvodex.ads.fw.onpremise.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.compliance.adapter.ComplianceAdapter;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.compliance.ComplianceExportData;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.onpremise.compliance.schedule.ComplianceScheduleHandler;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;
import com.calvodex.ads.fw.util.ProductComponentUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnPremComplianceImpl implements ComplianceAdapter {
	/**
	 * Cache of product ids whose version check passed. Only positive results are added, so an
	 * unsupported product is probed again on every call. The set is private and static, so it is
	 * shared by all instances, and nothing in this class removes from it.
	 */
	private static  HashSet<Long> supportedProducts = new HashSet<Long>();
	private static Logger logger = Logger.getLogger(OnPremComplianceImpl.class.getName());
	/**
	 * Per-user export root: server.home, the ads.files.path property and the user id, ending with
	 * a separator. trackExportStatus assigns it and postExportProcess reads it, so it holds
	 * whatever the last tracked export on this instance set.
	 */
	private String relativeExportPath;
	/**
	 * relativeExportPath plus the export.output_dir property and a separator. Per-product zips and
	 * extracted files go into a folder named after the export file under it. The final archive
	 * sits directly in it.
	 */
	private String exportBaseLocation;
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour. trackExportStatus marks an export STOPPED when the
	 * completed count has not changed for this long. When the export is same-product or nothing
	 * has completed yet, half of it (30 minutes since the last reset) applies.
	 */
	private long waitInterval = 60 * 60 * 1000;
	/**
	 * Pause in milliseconds (5 seconds) between full polling passes over the remaining products in
	 * trackExportStatus.
	 */
	private long sleepInterval = 5000;
	/**
	 * Passed to the RestAPI constructor for each export status poll, so the status requests get
	 * their own read timeout.
	 */
	private int connectionReadTimeout = 50000;
	
	
	@Override
	public boolean isProductActivated(Long productId) {
		return JumpToHandler.isProductActivated(productId);
	}
	
	/**
	 * The schedule operations here pass straight to ComplianceScheduleHandler. Only
	 * enableDisableSchedule checks export permissions first.
	 */
	@Override
	public void addOrUpdateSchedule(Long userId, JSONObject reqJSONObject,Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {
		ComplianceScheduleHandler.addOrUpdateSchedule(userId, reqJSONObject, locale ,responseBuilder);

	}
	
	@Override
	public void deleteSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
		ComplianceScheduleHandler.deleteSchedule(userId, reqJSONObject, responseBuilder);
	}
	
	@Override
	public void deleteScheduleOnComplianceDelete(Long policyID) {
		ComplianceScheduleHandler.deleteScheduleOnComplianceDelete(policyID);
	}
	
	@Override
	public void getScheduleInfo(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
		ComplianceScheduleHandler.getScheduleInfo(userId, reqJSONObject, responseBuilder);
	}
	
	@Override
	public void enableDisableSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode,JSONException {
		// getJSONObject and getJSONArray throw JSONException if SCHEDULE_REQUEST_PARAMS or its
		// EXPORT_IDS array is missing, so that failure comes before any permission check.
		JSONArray exportidArray= reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS").getJSONArray("EXPORT_IDS");
		// ExportScheduleUtil decides whether this user may act on the listed export ids. On
		// refusal, status code 7426 is thrown and the schedule handler is never reached.
		if(ExportScheduleUtil.isActionAllowed(exportidArray, userId)) {
			ComplianceScheduleHandler.enableDisableSchedule(userId,reqJSONObject, responseBuilder);
		}else {
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		
	}

	@Override
	public boolean getComponentAvailability(HashSet<Long> productIdsInTab, ArrayList<Long> runningProductList,
			JSONObject responseJSON, Locale locale) throws JSONException {
		// A tab holding only this application's own product takes a shortcut: a
		// device-not-available message is set and true is returned without any per-product checks.
		if (productIdsInTab.size() == 1 && CommonUtil.isSameProduct(productIdsInTab.iterator().next())) {
			ComplianceUtils.setDeviceNotAvailableMessage(responseJSON);
			return true;
		}

		// Stays true unless every product of the tab lands in notIntegratedProductsInTab. See the
		// size comparison before the return.
		boolean showReportGroupList = true;
		ArrayList<Long> notIntegratedProductsInTab = new ArrayList<Long>();
		for (Long productId : productIdsInTab) {
			try {
				// A product is usable if it is this application itself, or if it is both
				// integrated and activated. Every other product is collected for the
				// component-not-available block.
				if (com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)
						|| (ComplianceUtils.isProductIntegrated(productId)
								&& ComplianceHandler.isProductActivated(productId))) {
					String overwriteCriteria = null;
					try {
						// For products with child components, the product's report criteria may
						// carry OVERWRITE_CRITERIA. Its CRITERIA_NAME then replaces the criteria
						// name from responseJSON in the displayText key. Failures here are only
						// logged, so the availability checks still run.
						if (hasChildComponents(productId)) {
							JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId,
									new JSONObject().put("GET_CRITERIA", true), true);
							if (reportCriteria.has("OVERWRITE_CRITERIA")) {
								overwriteCriteria = String.valueOf(reportCriteria.get("CRITERIA_NAME"));
							}

						}
					} catch (Exception ex) {
						logger.warning("Exception getting overwrite criteria from product. Exception : " + ex.getMessage());
					}
					JSONObject deviceNotAvailable = new JSONObject();
					// Both flags are computed before the check chain, even when an earlier check
					// decides the text. On a cache miss, isProductVersionSupported makes a REST
					// call.
					boolean isSupportedVersion = isProductVersionSupported(productId);
					boolean isValidComponent = ProductComponentUtil.isValidProduct(productId);
					// availability is false on every path. The first failing check, in the order
					// not running, no user, invalid component, unsupported version, picks
					// displayText. When all checks pass, a url and a criteria-based i18n key are
					// set instead.
					deviceNotAvailable.put("availability", false);
					if (!ComplianceUtils.isProductRunning(productId)) {
						deviceNotAvailable.put("displayText", com.calvodex.ads.fw.common.util.CommonUtil
								.getProductDisplayName(productId) + " "+ ComplianceUtils.getMessage(locale,
										"ads.compliance.manage.product_should_be_running"));
					}else if (!ComplianceUtils.isUserAvailableInProduct(productId)) {
					    deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(
						    locale, "ads.restapi.error.reports.no_user_found_description"));
					}else if (!isValidComponent) {
					    deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(
					        locale, "ads.admin.integration_settings.message.invalid_product_details"));
					} else if (!isSupportedVersion) {
						deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale , "ads.compliance.product_version_unsupported", 
								com.calvodex.ads.fw.common.util.CommonUtil.getProductDisplayName(productId)));
						
					}else {
						// Other products link to the URL from the util CommonUtil, and this
						// application's own product uses ComplianceHandler's URL. Both build the
						// same key: criteria name X gives ads.compliance.source_not_available.X.
						if (!com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)) {
							deviceNotAvailable.put("url",
									com.calvodex.ads.fw.util.CommonUtil.getProductURL(productId));
							deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + (overwriteCriteria == null ? ComplianceUtils.getCriteriaName(responseJSON):overwriteCriteria));
						} else {
							deviceNotAvailable.put("url",
									ComplianceHandler.getProductURL(productId));
							String criteriaName = overwriteCriteria == null ? ComplianceUtils.getCriteriaName(responseJSON):overwriteCriteria;
							deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + criteriaName);
						}
						
					}
					// Every usable product writes the same deviceNotAvailable key. With several
					// usable products, only the last one iterated remains, and HashSet iteration
					// order is unspecified.
					responseJSON.put("deviceNotAvailable", deviceNotAvailable);
				} else {
					notIntegratedProductsInTab.add(productId);
				}
			} catch (Exception e) {
				// A failure for one product is printed and the loop moves on. That product is then
				// in neither outcome, which keeps it out of notIntegratedProductsInTab.
				e.printStackTrace();
			}
		}

		// Not-integrated products take one of two shapes. A single activated product gets download
		// and integrate links under single. A single unactivated product, or any list of two or
		// more, goes into the products array under multiple.
		if (!notIntegratedProductsInTab.isEmpty()) {
			JSONObject componentNotAvailableJSON = new JSONObject();
			componentNotAvailableJSON.put("componentNotAvailable", true);

			if (notIntegratedProductsInTab.size() == 1) {
				Long productId = notIntegratedProductsInTab.get(0);
				try {
					if (ComplianceHandler.isProductActivated(productId)) {
						componentNotAvailableJSON.put("singleComponent", true);
						JSONObject singleComponentJSON = new JSONObject();
						String productName = com.calvodex.ads.fw.util.CommonUtil
								.getProductName(productId.toString());
						singleComponentJSON.put("componentName", productName);
						singleComponentJSON.put("neededText","");
						// The download link is a resource-bundle value looked up by the product's
						// download key. The integrate link is #/admin?productName= followed by the
						// product's DISPLAY_NAME. A failure here is printed and leaves
						// singleComponentJSON partly filled.
						try {
							ADSResourceBundle rb = I18N.getInstance().getBundle();
							singleComponentJSON.put("DOWNLOAD_URL", rb.getString(
									com.calvodex.ads.fw.common.util.CommonUtil.getDownloadUrl(
											com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId))));

							JSONObject integrationSettingsObject = com.calvodex.ads.fw.common.util.CommonUtil
									.getADSProductDetails("PRODUCT_NAME", productName);
							singleComponentJSON.put("INTEGRATE_URL", "#/admin?productName="
									+ integrationSettingsObject.optString("DISPLAY_NAME", null));
							singleComponentJSON.put("PRODUCT_NAME",
									integrationSettingsObject.optString("DISPLAY_NAME", null));
						} catch (Exception e) {
							e.printStackTrace();
						}
						componentNotAvailableJSON.put("single", singleComponentJSON);
					}else {
						// If not activated we will display try now component
						componentNotAvailableJSON.put("multipleComponent", true);
						JSONObject multipleComponentJSON = new JSONObject();
						JSONArray productsArray = new JSONArray();
						JSONObject productJSON = new JSONObject();
						String tagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId);
						String displayName = com.calvodex.ads.fw.common.util.CommonUtil
								.getProductDisplayName(productId);
						productJSON.put("TRY_NOW", true);
						productJSON.put("TAG_NAME", tagName);
						productJSON.put("DISPLAY_NAME", displayName);
						productJSON.put("IS_INTEGRATED", false);
						productJSON.put("TRY_NOW_URL", "/Promotion.do?pName=" + displayName);
						productsArray.put(productJSON);
						multipleComponentJSON.put("products", productsArray);
						componentNotAvailableJSON.put("multiple", multipleComponentJSON);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				componentNotAvailableJSON.put("multipleComponent", true);
				JSONObject multipleComponentJSON = new JSONObject();
				JSONArray productsArray = new JSONArray();
				// Each entry gets its tag, display name and IS_INTEGRATED false. Activated
				// products add a DOWNLOAD_URL, and the others get TRY_NOW plus a promotion URL
				// carrying the display name.
				for (int i = 0; i < notIntegratedProductsInTab.size(); i++) {
					Long productId = notIntegratedProductsInTab.get(i);
					JSONObject productJSON = new JSONObject();
					String tagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId);
					String displayName = com.calvodex.ads.fw.common.util.CommonUtil.getProductDisplayName(productId);
					productJSON.put("TAG_NAME", tagName);
					productJSON.put("DISPLAY_NAME", displayName);
					productJSON.put("IS_INTEGRATED", false);
					try {
						if (JumpToHandler.isProductActivated(productId)) {
							try {
								ADSResourceBundle rb = I18N.getInstance().getBundle();
								productJSON.put("DOWNLOAD_URL", rb.getString(
										com.calvodex.ads.fw.common.util.CommonUtil.getDownloadUrl(tagName)));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							productJSON.put("TRY_NOW_URL", "/Promotion.do?pName=" + displayName);
							productJSON.put("TRY_NOW", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					productsArray.put(productJSON);
				}
				multipleComponentJSON.put("products", productsArray);
				componentNotAvailableJSON.put("multiple", multipleComponentJSON);
			}
			responseJSON.put("componentNotAvailable", componentNotAvailableJSON);
		}

		// Report groups are hidden only when every product was classed as not integrated. Example:
		// 3 products with 3 not integrated returns false. If one product threw, the sizes differ
		// and the list stays shown.
		if (productIdsInTab.size() == notIntegratedProductsInTab.size()) {
			showReportGroupList = false;
		}
		return showReportGroupList;
	}
	
	@Override
	public boolean isProductRunning(Long productId) {
		try {
			// Looks up the product's status by product name. The product counts as running only
			// when the reply has ERROR_CODE exactly equal to the string below. A null reply, a
			// missing or different code, or any exception returns false.
			JSONObject responseJSONObject = JumpToHandler.getProductStatus(com.calvodex.ads.fw.util.CommonUtil.getProductName(productId.toString()));
			if (responseJSONObject != null && responseJSONObject.has("ERROR_CODE")) {
				String errorCode = responseJSONObject.optString("ERROR_CODE", null);
				if ("00000000".equals(errorCode)) {
					return true;
				}
			}
		} catch (Exception je) {
			je.printStackTrace();
		}
		return false;
	}
	
	@Override
	public JSONObject getCategoryCriteria(Long userId, JSONObject reqJSON, Locale locale) throws Exception {
		JSONObject criteriaJSON = null;

		// A missing PRODUCT_ID or a value of 0 takes the multi-product path, which finds products
		// from TAB_ID or REPORT_ID. Any other value takes the single-product path.
		Long productID = reqJSON.optLong("PRODUCT_ID", 0);
		ArrayList<Long> notIntegratedProductList = new ArrayList<Long>();
		ArrayList<Long> notRunningProductList = new ArrayList<Long>();
		ArrayList<Long> unSupportedProductList = new ArrayList<Long>();
		ArrayList<Long> notRunningChildProductComponentList = new ArrayList<Long>();
		ArrayList<Long> productIdList = new ArrayList<Long>();;
		// Cleared once any product passes every check in the multi-product path, then written as
		// componentNotAvailable. It therefore stays true when no product contributed criteria, and
		// always on the single-product path.
		boolean isComponentNotAvailable = true;
		if (productID == 0) {
			Criteria criteria = null;

			// TAB_ID wins when both keys are present. With neither key, criteria stays null and is
			// passed that way to ComplianceUtils.getProductId.
			if (reqJSON.has("TAB_ID")) {
				Long tabId = reqJSON.optLong("TAB_ID", 0);
				criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
			} else if (reqJSON.has("REPORT_ID")) {
				Long reportId = reqJSON.optLong("REPORT_ID", 0);
				criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0);
			}

			productIdList = ComplianceUtils.getProductId(criteria, true);
			// Element ids already in the merged criteria. They decide whether a later product's
			// element is appended as new or only updates ADDITIONAL_CRITERIA on the existing
			// entry.
			ArrayList availableElementIdList = new ArrayList();
			for (Long productId : productIdList) {
				// productID is overwritten on each pass, so after the loop it holds the last
				// listed id. The later hasChildComponents, getProductTagName, getReportCriteria
				// and isSameProduct calls use that value.
				productID = productId;
				if (productId != 0) {
					boolean isProductIntegrated = com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productID) || (ComplianceUtils.isProductIntegrated(productId) && ComplianceHandler.isProductActivated(productId));
					boolean isProductRunning = (ComplianceUtils.isProductRunning(productId));
					boolean hasChildProdComp = (ProductComponentUtil.getChildProductsCount(productId) > 0);
					boolean isChildProdCompRunning = false;
					// The child-component check runs only for running products that have children.
					// SELECTED_COMPONENT defaults to -1 when absent.
					if (hasChildProdComp && isProductRunning) {
						isChildProdCompRunning = isChildProdCompRunning(productId, reqJSON, reqJSON.optLong("SELECTED_COMPONENT", -1));
					}
					/*
					 * Each product is sorted into not integrated, not running, child component
					 * not running or unsupported version; the criteria of the remaining
					 * products are merged into one.
					 */
					if (!isProductIntegrated) {
						notIntegratedProductList.add(productId);
					} else if (!isProductRunning) {
						notRunningProductList.add(productId);
					}else if (hasChildProdComp && !isChildProdCompRunning) {
						notRunningChildProductComponentList.add(productId);
					} else if (!isProductVersionSupported(productId)) {
						unSupportedProductList.add(productId);
					} else {
						isComponentNotAvailable = false;
						JSONObject criteriaJSONForEachProduct = ComplianceUtils.getCategoryCriteriaForOverviewPage(productId, reqJSON);

						// Later products merge only the ELEMENTS of their first GROUP_DATA entry
						// into criteriaJSON's first group. A known id copies its
						// ADDITIONAL_CRITERIA, if any, onto the existing element with that id
						// (matched ignoring case). An unknown id is appended. Example: existing
						// A,B plus incoming B,C gives A, B with the incoming extra criteria, and
						// C.
						if (criteriaJSON != null && criteriaJSON.length() > 0) {
							if(criteriaJSONForEachProduct.has("GROUP_DATA")){	
								try {
									JSONArray groupArray = criteriaJSONForEachProduct.getJSONArray("GROUP_DATA");
									if (groupArray.length() > 0) {
										JSONObject groupObject = groupArray.getJSONObject(0);
										JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
										for (int j = 0; j < elementsArray.length(); j++) {
											JSONObject elementObject = elementsArray.getJSONObject(j);
											String elementId = elementObject.optString("ELEMENT_ID", null);
											if (availableElementIdList.contains(elementId)) {
												if (elementObject.has("ADDITIONAL_CRITERIA")) {
													JSONArray existingGroupArray = criteriaJSON.getJSONArray("GROUP_DATA");
													if (existingGroupArray.length() > 0) {
														JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
														JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
														for (int k = 0; k < existingElementsArray.length(); k++) {
															JSONObject existingElementObject = existingElementsArray.getJSONObject(k);
															String existingElementId = existingElementObject.optString("ELEMENT_ID", null);
															if (existingElementId.equalsIgnoreCase(elementId)) {
																existingElementObject.put("ADDITIONAL_CRITERIA", elementObject.get("ADDITIONAL_CRITERIA"));
																break;
															}															
														}
													}
												}
											}else {
												JSONArray existingGroupArray = criteriaJSON.getJSONArray("GROUP_DATA");
												if (existingGroupArray.length() > 0) {
													JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
													JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
													existingElementsArray.put(elementObject);
												}
												availableElementIdList.add(elementId);
											}
										}
									}
								} catch (JSONException ex) {
									ex.printStackTrace();
								}
							}
						} else if (criteriaJSONForEachProduct != null && criteriaJSONForEachProduct.length() > 0) {
							// The first non-empty product criteria is adopted by reference, so
							// later merges change that object. Its element ids seed
							// availableElementIdList.
							criteriaJSON = criteriaJSONForEachProduct;
							try {
								JSONArray groupArray = criteriaJSON.getJSONArray("GROUP_DATA");
								if (groupArray.length() > 0) {
									JSONObject groupObject = groupArray.getJSONObject(0);
									JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
									for (int j = 0; j < elementsArray.length(); j++) {
										JSONObject elementObject = elementsArray.getJSONObject(j);
										String elementId = elementObject.optString("ELEMENT_ID", null);
										if (!availableElementIdList.contains(elementId)) {
											availableElementIdList.add(elementId);
										}
									}
								}
							} catch (JSONException ex) {
								ex.printStackTrace();
							}

						}
					}
				}
			}
		} else {
			// The single requested product is the only product in the request.
			productIdList.add(productID);
			// Only integration is checked here. The running, child-component and version lists
			// stay empty, so only the not-integrated and data-presence branches can apply later.
			boolean isProductIntegrated = ComplianceUtils.isProductIntegrated(productID);
			if (!isProductIntegrated) {
				notIntegratedProductList.add(productID);
			} else {
				criteriaJSON = ComplianceUtils.getCategoryCriteriaForOverviewPage(productID, reqJSON);
			}
		}
		try {
			ADSResourceBundle rb = null;
			rb = I18N.getInstance().getBundle();

			JSONObject componentNotAvailableJSON = new JSONObject();
			
			// Ensures there is an object to attach status keys to. It is also what the method
			// returns when no product supplied criteria.
			if (criteriaJSON == null) {
				criteriaJSON = new JSONObject();
			}
						
			// Order of precedence: a non-running child component wins, then all products
			// unsupported, then the not-integrated and data checks. The custom URL and anchor
			// point to the first product whose child component was not running.
			if(!notRunningChildProductComponentList.isEmpty()) {
				JSONObject deviceNotAvailable = new JSONObject();
				deviceNotAvailable.put("availability", false);
				deviceNotAvailable.put("customUrl", getProductURL(notRunningChildProductComponentList.get(0)));
				deviceNotAvailable.put("customAnchor", "ads.compliance.managed_server_settings");
				deviceNotAvailable.put("displayText", "ads.compliance.source_not_available.ms_down");
				
				criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
				
			}else if(!unSupportedProductList.isEmpty() && (unSupportedProductList.size() == productIdList.size())){
				JSONObject deviceNotAvailable = new JSONObject();
				StringBuffer productDisplayNames = new StringBuffer();
				for (int i = 0; i < unSupportedProductList.size(); i++) {
					Long productId = unSupportedProductList.get(i);
					productDisplayNames.append(com.calvodex.ads.fw.common.util.CommonUtil.getProductDisplayName(productId));

					if (unSupportedProductList.size() == 0 || i + 1 == unSupportedProductList.size()) {

					} else if (i + 2 == unSupportedProductList.size()) {
						productDisplayNames.append(" & ");
					} else {
						productDisplayNames.append(" , ");
					}
				}
				deviceNotAvailable.put("availability", false);
				deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale,ProductComponentUtil.isValidProduct(unSupportedProductList.get(0))? 
						"ads.compliance.product_version_unsupported" :"ads.admin.integration_settings.message.invalid_product_details",  productDisplayNames.toString()));
				criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
				
			} else {

				if (!notIntegratedProductList.isEmpty()) {
					// The flag stored here is isComponentNotAvailable, so it is false when another
					// product did supply criteria. Unlike getComponentAvailability, a failed
					// bundle lookup here is not caught per product. It falls to the outer catch
					// and skips the rest, including the REPORT_CRITERIA store.
					componentNotAvailableJSON.put("componentNotAvailable", isComponentNotAvailable);
					if (notIntegratedProductList.size() == 1) {
						Long productId = notIntegratedProductList.get(0);
						if (com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productID)
								|| ComplianceHandler.isProductActivated(productId)) {
							componentNotAvailableJSON.put("singleComponent", true);
							JSONObject singleComponentJSON = new JSONObject();
							String tagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId);
							String productName = com.calvodex.ads.fw.util.CommonUtil.getProductName(productId.toString());
							singleComponentJSON.put("componentName", productName);
							singleComponentJSON.put("neededText","");
							singleComponentJSON.put("DOWNLOAD_URL", rb.getString(
									com.calvodex.ads.fw.common.util.CommonUtil.getDownloadUrl(tagName)));

							JSONObject integrationSettingsObject = com.calvodex.ads.fw.common.util.CommonUtil
									.getADSProductDetails("PRODUCT_NAME", productName);
							singleComponentJSON.put("INTEGRATE_URL",
									"#/admin?productName=" + integrationSettingsObject.optString("DISPLAY_NAME", null));
							componentNotAvailableJSON.put("single", singleComponentJSON);
						} else {
							componentNotAvailableJSON.put("multipleComponent", true);
							JSONObject multipleComponentJSON = new JSONObject();
							JSONArray productsArray = new JSONArray();
							JSONObject productJSON = new JSONObject();
							String tagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId);
							String displayName = com.calvodex.ads.fw.common.util.CommonUtil
									.getProductDisplayName(productId);
							productJSON.put("TRY_NOW", true);
							productJSON.put("TAG_NAME", tagName);
							productJSON.put("DISPLAY_NAME", displayName);
							productJSON.put("IS_INTEGRATED", false);
							productJSON.put("TRY_NOW_URL", "/Promotion.do?pName=" + displayName);
							productsArray.put(productJSON);
							multipleComponentJSON.put("products", productsArray);
							componentNotAvailableJSON.put("multiple", multipleComponentJSON);

						}

					} else {
						componentNotAvailableJSON.put("multipleComponent", true);
						JSONObject multipleComponentJSON = new JSONObject();
						JSONArray productsArray = new JSONArray();
						for (int i = 0; i < notIntegratedProductList.size(); i++) {
							Long productId = notIntegratedProductList.get(i);
							JSONObject productJSON = new JSONObject();
							String tagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId);
							String displayName = com.calvodex.ads.fw.common.util.CommonUtil
									.getProductDisplayName(productId);
							productJSON.put("TAG_NAME", tagName);
							productJSON.put("DISPLAY_NAME", displayName);
							productJSON.put("IS_INTEGRATED", false);
							if (com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productID)
									|| ComplianceHandler.isProductActivated(productId)) {
								productJSON.put("DOWNLOAD_URL", rb.getString(
										com.calvodex.ads.fw.common.util.CommonUtil.getDownloadUrl(
												com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId))));
							} else {
								productJSON.put("TRY_NOW_URL", "/Promotion.do?pName=" + displayName);
								productJSON.put("TRY_NOW", true);
							}
							productsArray.put(productJSON);
						}
						multipleComponentJSON.put("products", productsArray);
						componentNotAvailableJSON.put("multiple", multipleComponentJSON);
					}
				}
				
				// Runs when at least one product is integrated. An empty or missing GROUP_DATA
				// means no source data. A product with children whose stored SELECTED_ELEMENTS do
				// not mention the selected component gets the ms_not_available key. Otherwise
				// availability is true.
				if (notIntegratedProductList.size() < productIdList.size()) {
					JSONArray groupArrayFromDB = criteriaJSON.optJSONArray("GROUP_DATA");
					ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
					JSONObject reportCriteriaFromDB =  criteriaHandler.getReportCriteria(reqJSON);
					boolean hasChildNode =  false;
							try {
								// A failed child-component check is logged and treated as no
								// children.
								hasChildNode = hasChildComponents(productID);
							}catch(Exception e) {
								logger.warning("Exception while checking product is distributed or not " + e.getMessage());
							}
							if((groupArrayFromDB != null && groupArrayFromDB.length() == 0) || groupArrayFromDB== null) {
								String tagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productID);
								JSONObject deviceNotAvailable = new JSONObject();
								 
								// Order of precedence for the name: an OVERWRITE_CRITERIA
								// CRITERIA_NAME from a product with children, then the request's
								// criteria name, and the product tag name only when that is null.
								String criteriaName = ComplianceUtils.getCriteriaName(reqJSON);
								if(hasChildNode) {
									JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productID,new JSONObject().put("GET_CRITERIA",true), true);
									if(reportCriteria.has("OVERWRITE_CRITERIA")) {
										criteriaName = String.valueOf(reportCriteria.get("CRITERIA_NAME"));
									}
								}
								deviceNotAvailable.put("availability", false);
								if (criteriaName != null) {
									deviceNotAvailable.put("displayText",
											"ads.compliance.source_not_available." + criteriaName);
								} else {
									deviceNotAvailable.put("displayText",
											"ads.compliance.source_not_available." + tagName);
								}
								
								if(reqJSON.has("LAYOUT_ID")) {
									// The url flag is set only when LAYOUT_ID is present and the
									// user may access that layout. LAYOUT_ID must parse as a long,
									// or the outer catch ends the status building.
									if(ComplianceUtils.isUserAccessAllowed(userId,(Long.parseLong(reqJSON.get("LAYOUT_ID").toString())))){  
										deviceNotAvailable.put("url", "true");
									}
								}
								criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
							}else if(hasChildNode 
							    && reportCriteriaFromDB.has("SELECTED_ELEMENTS")
							    && !reportCriteriaFromDB.getJSONArray("SELECTED_ELEMENTS").toString().contains(reqJSON.get("SELECTED_COMPONENT").toString())) {
								JSONObject deviceNotAvailable = new JSONObject();
								deviceNotAvailable.put("availability", false);
								deviceNotAvailable.put("url", "true");
								deviceNotAvailable.put("displayText", "ads.compliance.source_not_available.ms_not_available");
								criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);  
							}
							else {
								JSONObject deviceNotAvailable = new JSONObject();
								deviceNotAvailable.put("availability", true);
								criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
							}
								
					// When every product is integrated but not running, this replaces any
					// deviceNotAvailable set earlier. Names are joined only with " & ", e.g. "A &
					// B", followed by the running-required message.
					if (!notRunningProductList.isEmpty() && (notRunningProductList.size() == productIdList.size())) {
						JSONObject deviceNotAvailable = new JSONObject();
						StringBuilder productNames = new StringBuilder();
						for (Long productId : notRunningProductList) {
							if (productNames.length() != 0) {
								productNames.append(" & ");
							}
							productNames.append(com.calvodex.ads.fw.common.util.CommonUtil.getProductDisplayName(productId));
						}
						deviceNotAvailable.put("displayText",productNames+" "+ ComplianceUtils.getMessage(locale,
								"ads.compliance.report.product_should_be_running"));
						criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
					}
				}
			}


			// Always set, and left empty when every product is integrated. The same criteria
			// object is stored back into reqJSON under REPORT_CRITERIA for the caller.
			criteriaJSON.put("componentNotAvailable", componentNotAvailableJSON);

			reqJSON.put("REPORT_CRITERIA", criteriaJSON);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Errors inside the status block are printed, not thrown, and the partly built criteria is
		// still returned. Errors before that block propagate through the throws clause.
		return criteriaJSON;
	}
	
	@Override
	public boolean isProductVersionSupported(Long productId) {
		boolean isSupported = false;
		// This application's own product is always supported. Other products are checked against
		// the cache first, then probed with a GET_COMPLIANCE_DATA call.
		if (com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)) {
			return true;
		}
		if (supportedProducts.contains(productId)) {
			isSupported = true;
		} else {
			try {
				// The probe runs as the login named admin. Its DOMAINNAME comes from AaaLogin, and
				// it stays empty when no row exists. isProductUser is true only when that domain
				// equals the application's domain name.
				String loginName = "admin";
				String domainName = "";
				Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0);
				DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("AaaLogin", criteria);
				if (dataObject != null && dataObject.containsTable("AaaLogin")) {
					Row loginRow = dataObject.getRow("AaaLogin");
					domainName = (String) loginRow.get("DOMAINNAME");
				}
				
				Properties restApiProperties = new Properties();
				restApiProperties.put("userName", loginName);
				restApiProperties.put("domainName", domainName);
				restApiProperties.put("isProductUser",
						domainName.equals(com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName()) ? "true"
								: "false");
				RestAPI restAPI = new RestAPI();
				restAPI.execute(productId, "GET_COMPLIANCE_DATA", restApiProperties);
				String responseText = restAPI.getResponseText();
				// Supported when there is response text without the substring below and a response
				// JSON exists. An exception also counts as supported unless its message contains
				// that substring.
				if (responseText != null && !responseText.contains("00000006")) {
					if (restAPI.getResponseJSON() != null) {
						isSupported = true;
					}
				}
			} catch (Exception e) {
				if (!e.getMessage().contains("00000006")) {
					isSupported = true;
				}
			}
			// Only positive results are cached, so a negative answer is re-checked on the next
			// call.
			if (isSupported) {
				supportedProducts.add(productId);
			}
		}
		return isSupported;
	}
	
	@Override
	public void trackExportStatus(ComplianceExportData complianceExportData,ExportAdapter exportAdapter) throws Exception {

		long exportID = complianceExportData.getExportId();
		// Paths are rebuilt on each call, e.g. <server.home>/<ads.files.path>/<userId>/ and then
		// <export.output_dir>/ for exportBaseLocation. zipExportResult and postExportProcess reuse
		// these fields later.
		relativeExportPath = System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("ads.files.path", null) + File.separator + complianceExportData.getUserId() + File.separator;

		exportBaseLocation = relativeExportPath + ObjectFactory.getServiceProperty("export.output_dir", "") + File.separator;

		ArrayList<File> filesToBeZipped = new ArrayList<File>();
		JSONObject exportData = complianceExportData.getExportData();
		String exportedReportspath = null;
		// The keys of exportData are the product ids to poll. An id leaves productIdsList when it
		// completes, fails or throws. The outer loop ends when the list is empty or when a stall,
		// timeout or completion check returns or breaks.
		Iterator<String> productIdsIterator = exportData.keys();
		List<String> productIdsList = new ArrayList<String>();
		int exportedEntriesCount = 0, currentExportedEntriesCount = 0;
		while (productIdsIterator.hasNext()) {
			productIdsList.add(productIdsIterator.next());
		}
		// completedCount and startTime detect stalls: whenever the adapter's completed count
		// changes, the stored count and timer reset.
		long completedCount = exportAdapter.getCompletedCount(exportID);
		long startTime = System.currentTimeMillis();
		while (productIdsList.size() > 0) {
			int i = 0;
			while (i < productIdsList.size()) {
				String productIdString = productIdsList.get(i);
				// Null and "0" keys are never polled and never removed, so such a key keeps the
				// outer loop going until a stall or timeout check ends it.
				if ((productIdString != null) && !("0".equals(productIdString))) {
					JSONObject requestJSON = new JSONObject();
					Long productId = Long.parseLong(productIdString);
					RestAPI restAPI = new RestAPI(connectionReadTimeout);
					Properties params = new Properties();
					String status = "failure";
					byte[] returnresponse = null;
					try {

						// Each poll asks for GET_STATUS with the export id and scheduled flag,
						// plus the product's SELECTED_COMPONENT when its export data has one.
						requestJSON.put("EXPORT_OPERATION", "GET_STATUS");
						requestJSON.put("EXPORT_ID", exportID);
						requestJSON.put("IS_SCHEDULED", complianceExportData.isScheduled());
						if(exportData.getJSONObject(productIdString).has("SELECTED_COMPONENT")) {
							requestJSON.put("SELECTED_COMPONENT", exportData.getJSONObject(productIdString).getLong("SELECTED_COMPONENT"));
						}
						// The request JSON travels URL-encoded in the request parameter.
						// includeHeaders is set because for remote products the status is read
						// from the returned header object.
						params.put("request", URLEncoder.encode(requestJSON.toString()));
						params.put("includeHeaders", "true");
						JSONObject repsonseData = ComplianceHandler.getComplianceData(
								productId, "COMPLIANCE_EXPORT", requestJSON, params,complianceExportData.getOutputStream());
						if (CommonUtil.isSameProduct(productId)) {
							// For this application's own product, status and EXPORTED_COUNT come
							// from the returned JSON, and only the increase since the last poll is
							// reported. Counts of 10 then 25 report 10, then 15. The key is
							// "EXPORT_STATUS".toLowerCase(), i.e. export_status.
							status = repsonseData.optString("EXPORT_STATUS".toLowerCase(), "FAILED");
							currentExportedEntriesCount = repsonseData.optInt("EXPORTED_COUNT",
									currentExportedEntriesCount);
							if (currentExportedEntriesCount > exportedEntriesCount) {
								complianceExportData
										.updateExportedEntries(currentExportedEntriesCount - exportedEntriesCount);
								exportedEntriesCount = currentExportedEntriesCount;
							}
						} else {
							// For remote products, a folder named after the export file is created
							// under exportBaseLocation. The body is raw zip bytes, and the status
							// comes from the header's export_status, defaulting to failed.
							File file = new File(exportBaseLocation + complianceExportData.getExportFileName());
							if (!file.exists()) {
								file.mkdirs();
							}
							returnresponse = (byte[])repsonseData.get("response");
							JSONObject returnJSON = repsonseData.getJSONObject("header");
							status = returnJSON != null ? returnJSON.optString("EXPORT_STATUS".toLowerCase(), "failed") : "failed";
						}
						if (status.equalsIgnoreCase("completed")) {
							if (!CommonUtil.isSameProduct(productId)) {
								productIdsList.remove(productIdString);
								String filePath =
										complianceExportData.getExportFileName();
								// A completed remote product's zip is written as
								// <exportFile>_<productName>.zip inside that folder and then
								// handled by its kind.
								Path path =
										Paths.get(exportBaseLocation + filePath + File.separator + complianceExportData.getExportFileName() + "_"
										    	    + CommonUtil.getProductName(productId) + ".zip");
								Files.write(path, returnresponse, StandardOpenOption.CREATE);
								File file = path.toFile();
								ZipFile zipFileEncryption = new ZipFile(file.getAbsolutePath());
								// A valid unencrypted zip is unpacked into the same folder. An
								// encrypted one is kept whole for the final archive. An invalid
								// one marks the export FAILED. Each case counts one exported
								// entry.
								if (file.exists() && zipFileEncryption.isValidZipFile() && !zipFileEncryption.isEncrypted()) {
									String fileName = null;
									try {
										java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(file);
										try {
											Enumeration<? extends ZipEntry> entries = zipFile.entries();
											while (entries.hasMoreElements()) {

												ZipEntry entry = entries.nextElement();
												fileName = entry.getName();
												String exractedfile = exportBaseLocation + filePath + File.separator + fileName;
												// Entries whose normalized path lands outside the
												// export folder, or on the folder itself, are logged
												// and skipped. A name like ../x.csv resolves above
												// the folder.
												if (!isInsideFolder(exportBaseLocation + filePath, exractedfile)) {
													logger.warning("Skipping zip entry outside the export folder : " + fileName);
													continue;
												}
												
												// The downloaded zip is opened as a zip file system
												// once per entry to copy that entry out, and closed
												// by try-with-resources.
												try (FileSystem zipfs = FileSystems.newFileSystem(path, (ClassLoader) null)) {
													Path externalFile = Paths.get(exractedfile);
													int count = 0;
													String actualName = null, extension = null;
													// Name clashes get a counter: if report.csv exists,
													// report(0).csv is tried, then report(1).csv, until
													// a name is free.
													while (externalFile.toFile().exists()) {
														if (actualName == null && extension == null) {
															actualName = FilenameUtils.getBaseName(fileName);
															extension = FilenameUtils.getExtension(fileName);
														}
														exractedfile = exportBaseLocation + filePath + File.separator + actualName + "(" + count + ")" + "." + extension;
														externalFile = Paths.get(exractedfile);
														count++;
													}
													Path pathInZipfile = zipfs.getPath(fileName);
													Files.copy(pathInZipfile, externalFile, StandardCopyOption.REPLACE_EXISTING);
													// Extracted files are collected for zipExportResult,
													// which adds them to the final archive and deletes
													// them.
													filesToBeZipped.add(new File(exractedfile));
												}
											}
										}finally {
											zipFile.close();
										}
									} catch (ZipException ex) {
										ex.printStackTrace();
									}
									complianceExportData.updateExportedEntries(1);

								} else if (zipFileEncryption.isValidZipFile() && zipFileEncryption.isEncrypted()) {
									filesToBeZipped.add(file);
									complianceExportData.updateExportedEntries(1);
								} else if (!zipFileEncryption.isValidZipFile()) {
									complianceExportData.updateExportedEntries(1);
									exportAdapter.updateExportStatus(exportID, "FAILED");
								}
								// the entry was removed, so the same index now holds the next one
								continue;
							}else {
								// Own product: the output stream is replaced with the one returned
								// under ZIP_OUTPUT_STREAM and tracking ends here. zipExportResult
								// is not called.
								complianceExportData.setOutputStream(null);
								complianceExportData.setOutputStream((OutputStream)repsonseData.get("ZIP_OUTPUT_STREAM"));
								return;
							}
							
						} else if (status.equalsIgnoreCase("failed")) {
							// A failed product is dropped, counted, and marks the whole export
							// FAILED. A same-product export rethrows this as an exception.
							// Otherwise polling continues with the remaining products.
							productIdsList.remove(productIdString);
							complianceExportData.updateExportedEntries(1);
							exportAdapter.updateExportStatus(exportID, "FAILED");
							if(complianceExportData.isSameproduct()) {
								throw new Exception("FAILED");
							}
							continue;
						} 
					} catch (Exception e) {
						// Any error while polling one product is handled like a failed status,
						// including the rethrow for same-product exports.
						e.printStackTrace();
						productIdsList.remove(productIdString);
						complianceExportData.updateExportedEntries(1);
						exportAdapter.updateExportStatus(exportID, "FAILED");
						if(complianceExportData.isSameproduct()) {
							throw new Exception("FAILED");
						}

					}
				}
				// Reached for products still in progress and for skipped keys. Removed entries use
				// continue instead, so no product is passed over.
				i++;
			}

			// Multi-product export with progress: if the count has not changed for waitInterval,
			// the export is STOPPED. A change resets the timer, unless the stored count already
			// equals total entries minus one, in which case polling breaks off to zipping.
			// Example: with 4 total entries, a move after a stored 3 breaks.
			if (!complianceExportData.isSameproduct() && (exportAdapter.getCompletedCount(exportID) != 0)) {
				if (completedCount == exportAdapter.getCompletedCount(exportID)) {
					if (startTime + waitInterval < System.currentTimeMillis()) {
						exportAdapter.updateExportStatus(exportID, "STOPPED");
						return;
					}
				} else if (!(completedCount == exportAdapter.getTotalEntries(exportID) - 1)) {
					completedCount = exportAdapter.getCompletedCount(exportID);
					startTime = System.currentTimeMillis();
				} else {
					break;
				}
			} else {
				// Same-product exports and exports with nothing completed have half the interval,
				// measured from the start or the last reset.
				if (startTime + waitInterval / 2 < System.currentTimeMillis()) {
					exportAdapter.updateExportStatus(exportID, "STOPPED");
					return;
				}
			}
			try {
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		// Zipping needs the stored count to equal total entries minus one: with 4 total entries it
		// must be 3. Otherwise the method returns without building an archive.
		if (!(completedCount == exportAdapter.getTotalEntries(exportID) - 1)) {
			return;
		}
		
		if(!complianceExportData.isSameproduct()) {
			zipExportResult(complianceExportData, filesToBeZipped,exportAdapter);
		}
	}


	/**
	 * Wrapup the SendMail or UpdateTable Actions
	 */
	@Override
	public void saveHistoryandSendMail(ComplianceExportData complianceExportData) {
		// A history row with the output file and start/end times is inserted before any mail. A
		// failure anywhere, including the insert, is logged at FINE and no mail goes out.
		JSONObject scheduleExportData = complianceExportData.getScheduleExportData();

		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(complianceExportData.getLocale());
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row historyTableRow = new Row("ExportScheduleHistory");
			historyTableRow.set("DOWNLOAD_PATH", complianceExportData.getOutFileName());
			historyTableRow.set("EXPORT_ID", scheduleExportData.get("EXPORT_ID"));
			historyTableRow.set("EXPORT_START_TIME", complianceExportData.getStartedTime());
			historyTableRow.set("EXPORT_END_TIME", System.currentTimeMillis());
			dataObject.addRow(historyTableRow);
			CommonUtil.getPersistence().add(dataObject);

			// Mail is sent only when EMAIL_ADDRESS is non-empty. Subject and message fall back to
			// localized defaults from the export locale's bundle. The attachment is
			// <exportFile>.zip, resolved under the user's directory from the output file name.
			String toEmailAddress = scheduleExportData.optString("EMAIL_ADDRESS");
			if (toEmailAddress != null && toEmailAddress.length() > 0) {
				String emailSubject = scheduleExportData.optString("EMAIL_SUBJECT", resourceBundle.getString("ads.compliance.export.default_subject"));
				String emailMessage = scheduleExportData.optString("EMAIL_MESSAGE", resourceBundle.getString("ads.compliance.export.default_message"));

				JSONObject mailProperties = new JSONObject();

				mailProperties.put("TO_ADDRESSES", toEmailAddress);
				mailProperties.put("SUBJECT", emailSubject);
				mailProperties.put("MESSAGE", emailMessage);
				mailProperties.put("FILE_NAME", complianceExportData.getExportFileName() + ".zip");
				mailProperties.put("ATTACHMENT_NAME", complianceExportData.getExportFileName());
				mailProperties.put("DIRECTORY_PATH", 
						OnPremFileImpl.buildFilePath(complianceExportData.getUserId(),complianceExportData.getOutFileName()));
				mailProperties.put("ATTACHMENT_TYPE", "ZIP");
				MailAction.sendMail(mailProperties);
			}
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception occured during compliance Export send mail action ", ex);
		}

	}

	@Override
	public void postExportProcess(ComplianceExportData complianceExportData) {
		try {
			// Depends on the paths set by trackExportStatus. Copies the output file into the root
			// of <exportFile>.zip, which must already exist because the file system is opened
			// without a create option. Then points the output name at the zip and deletes the
			// standalone file.
			Path path = Paths.get(exportBaseLocation + complianceExportData.getExportFileName() + ".zip");
			FileSystem zipfs = FileSystems.newFileSystem(path, (ClassLoader) null);
			File overviewFile = new File(relativeExportPath + File.separator
					+ complianceExportData.getOutFileName());
			Path externalFile = Paths.get(overviewFile.getAbsolutePath());
			Path pathInZipfile = zipfs.getPath(overviewFile.getName());
			Files.copy(externalFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
			zipfs.close();

			Path parent = externalFile.getParent();
			complianceExportData.setOutFileName(ObjectFactory.getServiceProperty("export.output_dir", "")
					+ File.separator + complianceExportData.getExportFileName() + ".zip");
			Files.deleteIfExists(externalFile);
		} catch (Exception e) {
			logger.log(Level.FINE, "Exception occured while completing module Export", e);
		}
	}
	
	@Override
	public JSONObject getComplianceData(Long productId, String apiName,JSONObject requestJSON, Properties params, OutputStream outputStream) {
		// Remote products are called over REST, and the encoded request is put into the caller's
		// params. COMPLIANCE_EXPORT returns raw bytes under response and headers under header.
		// Other APIs return the parsed response JSON. Any failure returns null.
		if (!com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)) {
			RestAPI restAPI = new RestAPI();
			params.put("request", URLEncoder.encode(requestJSON.toString()));
			try {
				if (!apiName.equals("COMPLIANCE_EXPORT")) {
					restAPI.execute(productId, apiName, params);
					return restAPI.getResponseJSON();
				} else {
					JSONObject responseJson = new JSONObject();
					responseJson.put("response", restAPI.getConnectionData(productId, apiName, params));
					responseJson.put("header", restAPI.getResponseHeaders());
					return responseJson;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// This application's own product goes to the handler registered as
			// COMPLIANCE_DATA_HANDLER_IMPL. Exports stream into outputStream. Other calls get the
			// current user's id added to requestJSON when USER_ID is absent.
			ComplianceDataHandler complianceDatahandler = null;
			try {
				complianceDatahandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");

				if (complianceDatahandler == null) {
					return null;
				} else if (apiName.equals("COMPLIANCE_EXPORT")) {
					return complianceDatahandler.getExportData(requestJSON, outputStream);
				} else if(requestJSON.has("USER_ID")) {
					return complianceDatahandler.getComplianceData(requestJSON);
				} else {
					requestJSON.put("USER_ID", UserHandler.getUserId());
					return complianceDatahandler.getComplianceData(requestJSON);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;

	}

    /**
     * Updates the local schedule history only when IS_SAME_PRODUCT_STORAGE is true or missing,
     * then forwards the call. An own-product id goes to every other product registered for apiName
     * in ADSProductAPIs, and any other id goes to that product alone. Always returns null.
     */
    public JSONObject updateComplianceScheduleHistory(Long productId, String apiName, JSONObject requestJSON, Properties params) {
        com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler complianceDatahandler = null;
        try {
            List<Long> productIdList = new ArrayList<Long>();
            boolean isSameProductStorage = requestJSON.optBoolean("IS_SAME_PRODUCT_STORAGE", true);
            complianceDatahandler = (com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
            if (complianceDatahandler != null && isSameProductStorage) {
                complianceDatahandler.updateComplianceScheduleHistory(requestJSON);
            }
            if (CommonUtil.isSameProduct(productId)) {
                Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
                Iterator iterator = dataObject.getRows("ADSProductAPIs");
                while (iterator.hasNext()) {
                    Long productIdFromDB = (Long) ((Row) iterator.next()).get("PRODUCT_ID");
                    if (!CommonUtil.isSameProduct(productIdFromDB)) {
                        productIdList.add(productIdFromDB);
                    }
                }
            } else {
                productIdList.add(productId);
            }
            // One encoded request and one RestAPI instance serve every target. Only integrated
            // products are called, and their replies are read and discarded. An exception ends the
            // loop and is logged as SEVERE.
            RestAPI restAPI = new RestAPI();
            params.put("request", URLEncoder.encode(requestJSON.toString()));
            for (Long productID : productIdList) {
                if(CommonUtil.isProductIntegrated(productID)) {
                    restAPI.execute(productID, apiName, params);
                    restAPI.getResponseJSON();
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in OnPremComplianceImpl.updateComplianceScheduleHistory method ", e);
        }
        return null;
    }

	@Override
	public String getProductURL(Long productId) {
		// Used by getCategoryCriteria for the custom URL when a child component is not running.
		return com.calvodex.ads.fw.util.CommonUtil.getProductURL(productId);
	}

	@Override
	public boolean isProductIntegrated(Long productID) {
		return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productID);
	}

	@Override
	public boolean isChildProdCompRunning(Long productId, JSONObject requestJson, long selectedComponent) {
		return ProductComponentUtil.isChildProdCompRunning(productId,requestJson,selectedComponent);
	}

	@Override
	public boolean hasChildComponents(Long productId) {
		return ProductComponentUtil.hasChildComponents(productId);
	}
	
	private boolean zipExportResult(ComplianceExportData complianceExportData, ArrayList<File> filesToBeZipped,ExportAdapter exportAdapter)  throws Exception{
		// Sets the output name to <export.output_dir>/<exportFile>.zip before any work, so the
		// name is set even when zipping fails. zip4j and copy errors mark the export FAILED and
		// return false. A failure to create the empty archive returns false without a status
		// change.
		String fileName = exportBaseLocation + complianceExportData.getExportFileName() + ".zip";
		complianceExportData.setOutFileName(ObjectFactory.getServiceProperty("export.output_dir", "") + File.separator
				+ complianceExportData.getExportFileName() + ".zip");

		Path destinationPath = Paths.get(fileName);
		File destinationFile = destinationPath.toFile();

		if (!destinationFile.exists()) {
		    // A single encrypted zip is renamed into place unchanged as the final archive, and the
		    // method returns true at once.
		    if (filesToBeZipped != null && filesToBeZipped.size() == 1) {
		    	File file = filesToBeZipped.get(0);
		    	try {
		    		if("zip".equalsIgnoreCase(FilenameUtils.getExtension(file.getAbsolutePath()))) {
		    			ZipFile zipFileEncryption = new ZipFile(file.getAbsolutePath());
		    			if(zipFileEncryption.isEncrypted()) {
		    				file.renameTo(destinationFile);
		    				return true;
		    			}
		    		}
				} catch (net.lingala.zip4j.exception.ZipException e) {
					exportAdapter.updateExportStatus(complianceExportData.getExportId(), "FAILED");
					e.printStackTrace();
					return false;
				}
		    }
			try {
				// Otherwise a new archive is written holding one empty-named entry, which gives a
				// valid zip that the file system opened next can add files to.
				Files.createFile(destinationPath);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destinationFile));
				out.putNextEntry(new ZipEntry(""));
				out.closeEntry();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}

		// Each collected file is copied into the archive root by its bare name and then deleted,
		// so files with equal names overwrite each other. Then the first file's folder is emptied
		// of its direct entries and removed, which also clears the downloaded per-product zips
		// stored there.
		if (filesToBeZipped != null) {
			try {
				FileSystem zipfs = FileSystems.newFileSystem(destinationPath, (ClassLoader) null);
				try {
					String parentDirectory = null;
					for (File file : filesToBeZipped) {
						if (parentDirectory == null) {
							parentDirectory = file.getParent();
						}
						Path externalFile = Paths.get(file.getAbsolutePath());
						Path pathInZipfile = zipfs.getPath(file.getName());
						Files.copy(externalFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
						Files.deleteIfExists(externalFile);
					}
					if (parentDirectory != null) {
						File parentFile = new File(parentDirectory);
						if (parentFile.isDirectory()) {
							File[] reportFiles = parentFile.listFiles();
							for (File slcFile : reportFiles) {
								slcFile.delete();
							}
						} else {
							parentFile.delete();
						}
						Files.deleteIfExists(Paths.get(parentDirectory));
					}
				}finally {
					zipfs.close();
				}
			} catch (IOException e) {
				exportAdapter.updateExportStatus(complianceExportData.getExportId(), "FAILED");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public String getTimeZone(String timeZone, Long userId, Locale locale) {
		return timeZone;
	}

	private static boolean isInsideFolder(String folder, String filePath) {
		// Both paths are made absolute and normalized, so . and .. segments are resolved before
		// comparing. startsWith compares whole path components, so /exp/a2 is not inside /exp/a,
		// and the folder itself does not count as inside.
		Path base = Paths.get(folder).toAbsolutePath().normalize();
		Path target = Paths.get(filePath).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
}
