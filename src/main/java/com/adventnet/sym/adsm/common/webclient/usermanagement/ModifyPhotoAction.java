/*
 * Serves user photo management: it pages through directory users, pulls their current photos from
 * the directory or Exchange into per-domain folders, streams cached images back, and matches
 * imported image files to users by a file-name format before a bulk update. Many features have a
 * Struts dispatch method that writes the response itself and returns null, plus a void twin that
 * reads a JSON "params" parameter and replies through ClientUtil.writeJSONResponse. A unique
 * operation id keys the rows of ADSMPhotoMgmtDetails, ADSMPhotoMgmtImportedPhotos and
 * ADSMPhotoMgmtTempTable and the entry in ModifyPhotoListener.operationStatusHash. Data flows
 * through cache uploads, import and match, page matches, update, poll or stop, export, then delete
 * cache.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.DWRUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyPhotoAction extends DispatchAction {
	/**
	 * Shared logger; in this code only exportResult writes to it, when a report fill fails.
	 */
	protected static Logger logger = Logger.getLogger("ADMangLogger");
	/**
	 * Holds the lazily built shared instance; volatile makes the double-checked test in
	 * getInstance see a fully constructed object written by another thread.
	 */
	private static volatile ModifyPhotoAction instance = null;

	/**
	 * Returns the shared instance, creating it on first call; the second null check inside the
	 * lock stops two threads that both saw null from each building one.
	 */
	public static ModifyPhotoAction getInstance() {
		// double-checked locking
		if (instance == null) {
			synchronized (ModifyPhotoAction.class) {
				if (instance == null) {
					instance = new ModifyPhotoAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Prepares the photo page: reads the report's ACTION_ID, gets the domains this login may use
	 * for that action, flags each for bulk use, and forwards to the "modifyPhoto" view together
	 * with the login's saved file-name format.
	 */
	public ActionForward modifyPhotoAttrib(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
		// Stays -1 when ADSMReports has no row for reportId, and that -1 is passed on to the
		// domain lookup.
		Long actionId = -1L;
		// Action to check if user is allowed to do bulk management without reports
        long bulkDenyActionId = 1102L;
		Criteria criteria = new Criteria(new Column("ADSMReports", "REPORT_ID"), reportId, 0);
		DataObject dataobj = CommonUtil.getPersistence().get("ADSMReports", criteria);
		if (!dataobj.isEmpty()) {
			Row r = dataobj.getFirstRow("ADSMReports");
			actionId = (Long) r.get("ACTION_ID");
		}
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        // Map of Domain name to action ids set
        Hashtable domainVsActions = authObject.getDomainActionMap(); 
		ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);
        // Each returned domain is expected to have a set in the auth object's domain-action map,
        // as contains is called on it directly. ALLOW_BULK is the negation of the deny action: a
        // domain whose set holds 1102 gets false, any other gets true.
        for (Properties domainProp : (ArrayList<Properties>) domainList) {
            String domainName = (String)domainProp.get("DOMAIN_NAME");
            HashSet<Long> allowedActions = (HashSet<Long>)domainVsActions.get(domainName);
            domainProp.put("ALLOW_BULK",!allowedActions.contains(bulkDenyActionId));
        }
        // The saved default naming format for this login is split into its type and pattern and
        // handed to the view as request attributes.
        Properties formatProp = ModifyPhotoListener.getDefaultFormatForHDT(loginId);
        request.setAttribute("defaultFormatType", formatProp.getProperty("defaultFormatType"));
        request.setAttribute("defaultFormat", formatProp.getProperty("defaultFormat"));
        request.setAttribute("domainList", domainList);
		return mapping.findForward("modifyPhoto");
	}

	/**
	 * Removes the chosen photo attribute from one user through ModifyPhotoListener and writes its
	 * JSON reply. Any exception is only printed; if it happens before the writer is fetched the
	 * client gets an empty body, and the null return tells Struts not to forward.
	 */
	public ActionForward removeUserPhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;

		try {
			String sidString = request.getParameter("sidString");
			String objectGuid = request.getParameter("objectGuid");
			String samAccountName = request.getParameter("samAccountName");
			String domainName = request.getParameter("domainName");
			String photoAttribute = request.getParameter("photoAttribute");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ModifyPhotoListener mgmtListener = new ModifyPhotoListener();
			JSONObject jsonObject = mgmtListener.removeUserPhoto(domainName, loginId, reportId, request, sidString, objectGuid, samAccountName, photoAttribute, rb);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return null;
	}

	/**
	 * Returns one page of users for the photo grid as JSON with userDetails, totalUsersCount,
	 * startIndex, range and endIndex. The finally block always writes this object, so a failure
	 * still yields a reply holding the defaults of page 1, 25 rows and no users.
	 */
	public ActionForward getUsersForPhotoMgmt(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		JSONArray userDetailsForUI = new JSONArray();
		int totalUsersCount = 0;
		int startIndex = 1;
		int range = 25;
		int endIndex = 25;
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String photoMgmtInputJsonStr = request.getParameter("userSelectionDetJson");
			String photoAttribute = request.getParameter("photoAttributeLdapName");
			// userSelectionDetJson must contain domainName, selectedOUs, unSelectedOUs,
			// excludeChildOU and searchCrit; a missing key throws and the reply falls back to the
			// defaults.
			JSONObject photoMgmtInput = new JSONObject(photoMgmtInputJsonStr);
			String domainName = photoMgmtInput.getString("domainName");
			JSONArray selectedOUListJsonArr = (JSONArray) photoMgmtInput.get("selectedOUs");
			JSONArray unSelectedOUListJsonArr = (JSONArray) photoMgmtInput.get("unSelectedOUs");
			Boolean excludeChildOU = (Boolean) photoMgmtInput.getBoolean("excludeChildOU");
			JSONObject searchCrit = (JSONObject) photoMgmtInput.get("searchCrit");
            String quickSearchStr = request.getParameter("quickSearchStr");
			ArrayList<Properties> userDetails = new ArrayList<>();
			String searchString = "(&(objectClass=user)(objectCategory=person))";
			ArrayList<String> attribListToUI = new ArrayList<String>();
			attribListToUI.add("OBJECT_GUID");
			attribListToUI.add("SID_STRING");
			attribListToUI.add("DISPLAY_NAME");
			attribListToUI.add("SAM_ACCOUNT_NAME");
			String startIndexStr = request.getParameter("startIndex");
			String rangeStr = request.getParameter("range");
			// Paging is 1-based; range is parsed only when startIndex is present, so a request
			// carrying startIndex without range throws in parseInt after startIndex is set,
			// leaving range at 25 in the reply.
			if (startIndexStr != null && startIndexStr.length() > 0) {
				startIndex = Integer.parseInt(startIndexStr);
				range = Integer.parseInt(rangeStr);
			}

			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// ModifyPhotoListener.getUsers applies the OU selection, child-OU exclusion, search
			// criteria and quick search, returning the page under userDetails and the full count
			// under totalUsersCount; without userDetails the reply keeps the empty array and zero
			// count.
			JSONObject result = ModifyPhotoListener.getUsers(request, domainName, loginId, authObject, startIndex, range, attribListToUI, photoAttribute, selectedOUListJsonArr, unSelectedOUListJsonArr, excludeChildOU, searchCrit, false, quickSearchStr);
			if(result.has("userDetails"))
			{
				userDetailsForUI = (JSONArray) result.get("userDetails");
				totalUsersCount = result.getInt("totalUsersCount");
			}
			// endIndex is the 1-based position of the last row shown: startIndex 26 with 25 rows
			// gives 50, and an empty page gives startIndex - 1.
			endIndex = startIndex + userDetailsForUI.length() - 1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userDetails", userDetailsForUI);
			jsonObject.put("totalUsersCount", totalUsersCount);
			jsonObject.put("startIndex", startIndex);
			jsonObject.put("range", range);
			jsonObject.put("endIndex", endIndex);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
			writer.close();
		}
		return null;
	}


	/**
	 * Refreshes the cached photo files for the listed users so later getUserPhoto calls can serve
	 * them. userInfoList holds sAMAccountNames and userObjectGuidList the matching GUIDs at the
	 * same indices; the reply carries only errorMessage, which the finally block writes even after
	 * a failure.
	 */
	public ActionForward getUserPhotosFromAD(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		String errMsg = "";

		try {
			String jsonArrTxt = request.getParameter("userInfoList");
			String jsonObjIdArrTxt = request.getParameter("userObjectGuidList");
			String domainName = request.getParameter("domainName");
			String photoAttribute = request.getParameter("photoAttribute");
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONArray userInfoArr = new JSONArray(jsonArrTxt);
			// userObjectGuidList is optional; without it the Exchange branch has no users to
			// process.
			JSONArray userObjectIdArr = (jsonObjIdArrTxt != null ? new JSONArray(jsonObjIdArrTxt) : new JSONArray());

			// Directory attributes are fetched in batches of five names: 12 users give batches
			// 0-4, 5-9 and 10-11. errMsg is overwritten per batch, so only the last batch's
			// message reaches the reply.
			if (!photoAttribute.equalsIgnoreCase("exchangePhoto")) {
				int userCount = userInfoArr.length();
				for (int indx = 0; indx < userCount; indx += 5) {

					ArrayList<String> samAccountNameList = new ArrayList<String>();
					for (int indx1 = indx; indx1 < (indx + 5) && indx1 < userCount; indx1++) {
						samAccountNameList.add(userInfoArr.getString(indx1));
					}
					if (samAccountNameList.size() > 0) {
						errMsg = ModifyPhotoListener.getPhotoFromAD(request, domainName, loginId, photoAttribute, samAccountNameList);
					}
				}

			} else {
				// For Exchange, users are split by mailbox: mailbox users get their Exchange photo
				// written into the Exchange photo folder, and any user without a mailbox, or whose
				// Exchange fetch returns a non-empty status, falls back to the directory
				// thumbnail.
				Properties mailboxEnabledUserProps = ExchangeHandler.getMailboxEnabledUsers(domainName);
				ArrayList samAccountNameList = new ArrayList<>();
				ArrayList<String> objectIdList = new ArrayList<String>();

				// The Exchange photo folder is resolved once for all mailbox users.
				String photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribute);
				for (int indx = 0; indx < userObjectIdArr.length(); indx++) {
					String objectGuid = userObjectIdArr.getString(indx);
					if (mailboxEnabledUserProps.containsKey(objectGuid)) {
						String mailServer = (String) mailboxEnabledUserProps.get(objectGuid);
						// Removing the GUID from the mailbox map means a GUID listed twice is
						// tried against Exchange only once; the repeat takes the fallback path.
						mailboxEnabledUserProps.remove(objectGuid);

						Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
						String status = ADHandler.getExchangePhoto(domainName, loginId, objectGuid, photoFolder, exchangeServerDetails);
						if (status.length() > 0) {
							samAccountNameList.add(userInfoArr.get(indx));
							objectIdList.add(objectGuid);
						}
					} else {
						samAccountNameList.add(userInfoArr.get(indx));
						objectIdList.add(objectGuid);
					}
				}
				// All fallback users are fetched as thumbnailPhoto in one call, and its returned
				// message is not kept.
				if (samAccountNameList.size() > 0) {
					ModifyPhotoListener.getPhotoFromAD(request, domainName, loginId, "thumbnailPhoto", samAccountNameList);
				}

				// Each fallback user's thumbnail file, named by GUID in the thumbnail folder, is
				// copied into the Exchange folder under the same name. Folder paths are joined to
				// the GUID with no separator added, so getPhotoFolder's result is expected to end
				// with one. When no thumbnail file exists, writePhotoToFile is called for that
				// GUID in the Exchange folder instead.
				for (String objectGuid : objectIdList) {
					String source = ModifyPhotoListener.getPhotoFolder(request, domainName, "thumbnailPhoto");
					source += objectGuid;
					File src = new File(source);
					String destination = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribute);
					File dest = new File(destination);
					if (!dest.exists()) {
						dest.mkdirs();
					}
					if (!src.exists()) {
						UserPhotoMgmtUtil.writePhotoToFile(photoFolder, "", objectGuid);
					} else {
						FileUtils.copyFileToDirectory(src, dest, false);
					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("errorMessage", errMsg);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
			writer.close();
		}
		return null;
	}

	/**
	 * Copies the photos cached for one operation into the folder of type 1 for another operation
	 * id. The source is the type 0 folder of uniqueOperationId, or its type 1 folder when type 0
	 * is absent; the destination is always created, nothing is copied when neither source exists,
	 * and no response body is written.
	 */
	public ActionForward cachePhotosForLayoutExecution(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String uniqueOperationId = request.getParameter("uniqueOperationId");
			String newUniqueOperationId = request.getParameter("newUniqueOperationId");
			if (uniqueOperationId != null) {
				String srcFolderPath = UserPhotoMgmtUtil.getPhotoFolderPath(0, uniqueOperationId);
				String destFolderPath = UserPhotoMgmtUtil.getPhotoFolderPath(1, newUniqueOperationId);
				File srcFolder = new File(srcFolderPath);
				if (!srcFolder.exists()) {
					srcFolderPath = UserPhotoMgmtUtil.getPhotoFolderPath(1, uniqueOperationId);
					srcFolder = new File(srcFolderPath);
				}
				File destFolder = new File(destFolderPath);
				destFolder.mkdirs();
				if (srcFolder.exists()) {
					FileUtils.copyDirectory(srcFolder, destFolder, false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Redirects the browser to the cached layout photo of an operation, read from folder type 1
	 * when isForLayoutExecution is true and type 0 otherwise. The first regular file listed is
	 * used; cachePhotoForLayout clears the folder before storing its one upload. With no operation
	 * id, no folder or no file, it redirects to images/avatar.png.
	 */
	public ActionForward getUserPhotoForLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String uniqueOperationId = request.getParameter("vUniqueOperationId");
			String isForLayoutExec = request.getParameter("isForLayoutExecution");
			Boolean isForLayoutExecution = (isForLayoutExec != null ? Boolean.parseBoolean(isForLayoutExec) : false);
			String filePath = "";
			if (uniqueOperationId != null) {
				String photoFolder = UserPhotoMgmtUtil.getPhotoFolderPath(0, uniqueOperationId);
				File photoFileFolder = new File(photoFolder);
				if (isForLayoutExecution) {
					photoFolder = UserPhotoMgmtUtil.getPhotoFolderPath(1, uniqueOperationId);
					photoFileFolder = new File(photoFolder);
				}
				if (photoFileFolder.exists()) {
					File[] photoFileList = photoFileFolder.listFiles();
					for (File file : photoFileList) {
						if (file.isDirectory() == false) {
							filePath = ModifyPhotoListener.getRelativeFilePath(request, file);
							break;
						}
					}
				}
			}
			if (filePath.length() > 0) {
				response.sendRedirect(filePath);
			} else {
				response.sendRedirect("images/avatar.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Streams one user's cached photo as raw bytes or redirects to a placeholder. Non-empty hex is
	 * decoded and written with a content type derived from it; null redirects to images/avatar.png
	 * for automation, images/photoError.jpg when isADError is "true", else
	 * images/loading-icon.gif; an empty value redirects to images/avatar.png unless canShowError
	 * was sent, in which case nothing is written.
	 */
	public ActionForward getUserPhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String objectGUID = request.getParameter("vObjectGUID");
			String hexValOfImage = "";
			String photoAttribute = request.getParameter("vPhotoAttribute");
			String domainName = request.getParameter("vDomainName");
			String samAccName = request.getParameter("vSamAccountName");
			String reqId = request.getParameter("requestId");
			Long requestId = new Long(0);
			if (reqId != null) {
				requestId = Long.parseLong(reqId);
			}
			String canShowError = request.getParameter("canShowError");
			String isADError = request.getParameter("isADError");
			boolean isForAutomation = false;
			// canShowError "fetchFromAD" marks an automation request: photos are then read from
			// the automation result folder for requestId, and canShowError is cleared so an empty
			// result still falls to the avatar redirect.
			if (canShowError != null && canShowError.equalsIgnoreCase("fetchFromAD")) {
				isForAutomation = true;
				canShowError = null;
			}
			if (objectGUID != null) {
				String photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribute);
				if (isForAutomation) {
					// The automation path is the result folder, a backslash, the requestId and a
					// trailing backslash; with no requestId parameter the id is 0.
					photoFolder = UserPhotoMgmtUtil.getAutomationResultFolder() + "\\" + requestId + "\\";
				}
				hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, objectGUID);

				// Exchange lookups fall back to the thumbnailPhoto cache when the Exchange file
				// gives nothing, mirroring the copy done in getUserPhotosFromAD.
				if (photoAttribute.equalsIgnoreCase("exchangePhoto") && (hexValOfImage == null || hexValOfImage.equals(""))) {
					photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, "thumbnailPhoto");
					hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, objectGUID);
				}

				if (hexValOfImage != null && !hexValOfImage.equals("")) {
					byte[] byteArrOfImg = UserPhotoMgmtUtil.convertHexToByteArray(hexValOfImage);
					// getContentType is given only the hex text, so the response type follows the
					// image data rather than any file name.
					String contentType = ModifyPhotoListener.getContentType(hexValOfImage);
					response.setContentType(contentType);
					response.getOutputStream().write(byteArrOfImg);
				}
			}
			// A missing objectGUID leaves hexValOfImage empty, so that case also ends at the
			// avatar unless canShowError is set.
			if (hexValOfImage == null) {
				if (isForAutomation) {
					response.sendRedirect("images/avatar.png");
				} else {
					if (isADError != null && isADError.equalsIgnoreCase("true")) {
						response.sendRedirect("images/photoError.jpg");
					} else {
						response.sendRedirect("images/loading-icon.gif");
					}
				}
			} else if (hexValOfImage.equals("") && canShowError == null) {
				response.sendRedirect("images/avatar.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Streams the photo that importPhotoForBulkMgmt or cacheSinglePhoto stored in
	 * ADSMPhotoMgmtTempTable for a user and operation. "-" marks a value not stored: PHOTO_HEX
	 * holds the image as hex for most attributes, and when it is "-" the bytes are read from
	 * PHOTO_FILE_PATH and sent as image/jpeg. With neither, the browser is redirected to
	 * images/avatar.png; with no objectGUID nothing is written.
	 */
	public ActionForward getImportedPhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String objectGUID = request.getParameter("vObjectGUID");
			String uniqueOperationId = request.getParameter("vUniqueOperationId");
			String hexValOfImage = "-";
			String photoFilePath = "-";
			if (objectGUID != null) {

				// Both the GUID and the operation id must match, so photos staged by different
				// operations for the same user are kept apart.
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"), objectGUID, 0);
				crit = crit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0));
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMPhotoMgmtTempTable", crit);
				if (!dataObj.isEmpty()) {
					Row row = dataObj.getRow("ADSMPhotoMgmtTempTable");
					hexValOfImage = (String) row.get("PHOTO_HEX");
					photoFilePath = (String) row.get("PHOTO_FILE_PATH");
				}
				if (!hexValOfImage.equals("-")) {

					// Each pair of hex digits becomes one byte, the first digit shifted left four
					// bits: "4A" gives 4 << 4 = 64 plus 10, so 74. The string length is expected
					// to be even, because the second digit of each pair is read at indx1 + 1.
					int hexStrLen = hexValOfImage.length();
					byte[] byteArrOfImg = new byte[hexStrLen / 2];
					for (int indx1 = 0; indx1 < hexStrLen; indx1 += 2) {
						byteArrOfImg[indx1 / 2] = (byte) ((Character.digit(hexValOfImage.charAt(indx1), 16) << 4) + Character.digit(hexValOfImage.charAt(indx1 + 1), 16));
					}

					String contentType = ModifyPhotoListener.getContentType(hexValOfImage);
					response.setContentType(contentType);
					response.getOutputStream().write(byteArrOfImg);
				} else {
					if (!photoFilePath.equals("-")) {
						response.setContentType("image/jpeg");
						File file = new File(photoFilePath);
						FileInputStream fileInputStream = new FileInputStream(file);
						byte[] byteArrOfImg = new byte[(int) file.length()];
						fileInputStream.read(byteArrOfImg);
						fileInputStream.close();
						response.getOutputStream().write(byteArrOfImg);
					} else {
						response.sendRedirect("images/avatar.png");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	

	/**
	 * Matches image files to users for a bulk update and stores the matches in
	 * ADSMPhotoMgmtTempTable under uniqueOperationId. Files come from ADSMPhotoMgmtImportedPhotos
	 * rows cached by cachePhotosBeforeImport when isFilesAsInput is true, else from the share
	 * folder; each user's value of the file-name format is compared with each file name. Parsing
	 * and path validation run before the try block, so their exceptions leave the method with no
	 * JSON reply; later failures are reported in errorMsg.
	 */
	public ActionForward importPhotoForBulkMgmt(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String shareFolderPath = request.getParameter("photoShareFolder");
		String photoFileNameFormat = request.getParameter("photoFileNameFormat");
		String photoFileFormatType = request.getParameter("photoFileFormatType");
		String uniqueOperationId = request.getParameter("uniqueOperationId");
		String userSelectionDetJson = request.getParameter("userSelectionDetJson");
		String photoAttributeLdapName = request.getParameter("photoAttributeLdapName");

		String inputType = request.getParameter("isFilesAsInput");
		boolean isFilesAsInput = false;
		if (inputType != null && inputType.equalsIgnoreCase("true")) {
			isFilesAsInput = true;
		}

		JSONObject photoMgmtInput = new JSONObject(userSelectionDetJson);
		String domainName = photoMgmtInput.getString("domainName");
		JSONArray selectedOUListJsonArr = (JSONArray) photoMgmtInput.get("selectedOUs");
		JSONArray unSelectedOUListJsonArr = (JSONArray) photoMgmtInput.get("unSelectedOUs");
		Boolean excludeChildOU = (Boolean) photoMgmtInput.getBoolean("excludeChildOU");
		JSONObject searchCrit = (JSONObject) photoMgmtInput.get("searchCrit");

		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// The share folder check runs for both input modes here, unlike the JSON variant, which
		// skips it for uploaded files.
		if (!CommonUtil.isValidStoragePath(shareFolderPath)) {
			throw new Exception(rb.getString("admp.reports.special_char_validation"));
		}
		ArrayList attribListToUI = new ArrayList<>();

		// A non-null format type saves the submitted pattern as this login's default, which
		// modifyPhotoAttrib later reads back.
		if (photoFileFormatType != null) {
			ModifyPhotoListener.setDefaultFormatForHDT(loginId, photoFileFormatType, photoFileNameFormat);
		}
		// A quoted percent sign is swapped for the placeholder :PER: so the token scan below does
		// not treat it as a delimiter, and it is restored once the tokens are collected. userName
		// and LogonName tokens, in any case, are rewritten to sAMAccountName first.
		photoFileNameFormat = photoFileNameFormat.replaceAll("\"%\"", ":PER:");
		photoFileNameFormat = photoFileNameFormat.replaceAll("(?i)%userName%", "%sAMAccountName%");
		photoFileNameFormat = photoFileNameFormat.replaceAll("(?i)%LogonName%", "%sAMAccountName%");

		// Collects the names between each pair of percent signs, in lower case. For
		// "%givenName%_%sn%" the first pair spans 0 to 10 and yields givenname, the scan resumes
		// at the percent sign at 12, and the pair 12 to 15 yields sn; a lone trailing percent sign
		// is ignored because no closing one is found.
		int initialIndx = photoFileNameFormat.indexOf("%");
		ArrayList<String> formatAttribList = new ArrayList<String>();
		while (initialIndx != -1 && initialIndx < (photoFileNameFormat.length() - 1) && photoFileNameFormat.indexOf("%", initialIndx + 1) != -1) {
			int nextIndex = photoFileNameFormat.indexOf("%", initialIndx + 1);
			String attribName = photoFileNameFormat.substring((initialIndx + 1), nextIndex);
			if (!formatAttribList.contains(attribName)) {
				formatAttribList.add(attribName.toLowerCase());
			}
			initialIndx = photoFileNameFormat.indexOf("%", nextIndex + 1);
			// Stops once the closing percent sign is the last character, since nothing is left to
			// scan.
			if (nextIndex + 1 >= photoFileNameFormat.length()) {
				break;
			}
		}
		photoFileNameFormat = photoFileNameFormat.replaceAll(":PER:", "\"%\"");

		// Always fetch objectGUID so matched files can be mapped to users
		if (!formatAttribList.contains("objectguid")) {
			formatAttribList.add("objectguid");
		}
		for (int indx2 = 0; indx2 < formatAttribList.size(); indx2++) {
			String ldapName = formatAttribList.get(indx2);
			attribListToUI.add(ldapName);
		}
		// The collected LDAP names are converted through ModifyPhotoListener.getAttributeInfo
		// before the user query.
		attribListToUI = ModifyPhotoListener.getAttributeInfo(attribListToUI);

		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		// All users in scope are fetched at once, passing -1 for start and range, with the
		// collected attributes so each user's format value can be computed.
		JSONObject result = ModifyPhotoListener.getUsers(request, domainName, loginId, authObject, -1, -1, attribListToUI,null, selectedOUListJsonArr, unSelectedOUListJsonArr, excludeChildOU, searchCrit, true, null);
		ArrayList<Properties> userDetailsForUI = (ArrayList<Properties>) result.get("userDetails");
		// Maps each trimmed, lower-cased format value to the GUIDs of every user that produces it,
		// so one file can match several users. Users whose value is empty or "-" are left out and
		// can never match.
		Hashtable<String, ArrayList<String>> formatValVsObjectId = new Hashtable<String, ArrayList<String>>();
		int userCount = userDetailsForUI.size();
		for (int indx1 = 0; indx1 < userCount; indx1++) {
			Properties userDetailObj = userDetailsForUI.get(indx1);
			String formatValue = FcExecuteNamingFormat.getFormatValue(photoFileNameFormat, null, userDetailObj);
			String objectGUID = (String) userDetailObj.get("objectGUID");
			formatValue = formatValue.trim().toLowerCase();
			if (formatValue != null && formatValue.length() > 0 && !formatValue.equals("-")) {
				ArrayList<String> matchingGuidList = formatValVsObjectId.get(formatValue);
				if (matchingGuidList == null) {
					matchingGuidList = new ArrayList<String>();
					formatValVsObjectId.put(formatValue, matchingGuidList);
				}
				matchingGuidList.add(objectGUID);
			}
		}
		JSONArray matchedUserObjectIdList = new JSONArray();
		JSONArray unMatchedPhotosList = new JSONArray();
		JSONArray unMatchedPhotosListWithError = new JSONArray();
		JSONArray matchedUserDetails = new JSONArray();
		boolean isSuccess = false;
		boolean isExchangePhoto = true;
		boolean isFileSizeExceed = false;
		int indx;
		String errorMsg = "";
		PrintWriter writer = null;

		try {
			ArrayList<Object> importedFilesList = new ArrayList<Object>();
			// Uploaded files are listed from their cached rows in UNIQUE_ID order without their
			// hex data, which is fetched only for files that match.
			if (isFilesAsInput) {
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
				SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtImportedPhotos"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "FILE_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "FILE_LENGTH"));
				SortColumn sortColumn = new SortColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID", true);
				query.addSortColumn(sortColumn);
				query.setCriteria(crit);
				DataObject importedFilesDO = CommonUtil.getPersistence().get(query);
				if (!importedFilesDO.isEmpty()) {
					Iterator it = importedFilesDO.getRows("ADSMPhotoMgmtImportedPhotos");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long uniqueId = (Long) r.get("UNIQUE_ID");
						String fileName = (String) r.get("FILE_NAME");
						Long fileLength = (Long) r.get("FILE_LENGTH");
						JSONObject fileObj = new JSONObject();
						fileObj.put("UNIQUE_ID", uniqueId);
						fileObj.put("FILE_NAME", fileName);
						fileObj.put("FILE_LENGTH", fileLength);
						importedFilesList.add(fileObj);
					}

				}
			} else {
				// Folder input needs an existing, readable directory with at least one entry;
				// otherwise the localized error ends the import and becomes errorMsg.
				File sharedDirectory = new File(shareFolderPath);
				if (!sharedDirectory.exists() || !sharedDirectory.canRead()) {
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_folder_not_readable"));
				}
				File[] photoList = sharedDirectory.listFiles();
				if (photoList == null || photoList.length == 0) {
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_no_files_found"));
				}
				importedFilesList.addAll(Arrays.asList(photoList));
			}

			DataObject tempPhotoDataObj = null;
			// A details row is created for the operation if absent, so deleteCachedData can later
			// find and clear it.
			Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
			DataObject mgmtDetailsDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtDetails", crit);
			if (mgmtDetailsDO.isEmpty()) {
				tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("ADSMPhotoMgmtDetails");
				row.set("MGMT_UNIQUE_ID", uniqueOperationId);
				row.set("OPERATION_TIME", new Long(new Date().getTime()));
				tempPhotoDataObj.addRow(row);
				CommonUtil.getPersistence().add(tempPhotoDataObj);
			}
			// Matches from any earlier run with this operation id are deleted first, so
			// re-importing replaces them rather than adding to them.
			Criteria tempDelCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
			CommonUtil.getPersistence().delete(tempDelCrit);
			// nameCheck keeps only the first file per base name in list order: with jdoe.jpg
			// before jdoe.png, jdoe.png is skipped and not reported at all. Names with no period,
			// or whose only period is the first character, all share an empty base name, so only
			// the first of them is examined.
			Hashtable nameCheck = new Hashtable();

			for (indx = 0; indx < importedFilesList.size(); indx++) {
				String fileErrorMsg = "";
				String fileName = "";
				Long fileLength = (long) 0;
				if (isFilesAsInput) {
					JSONObject fileInfo = (JSONObject) importedFilesList.get(indx);
					fileName = fileInfo.getString("FILE_NAME");
					fileLength = (Long) fileInfo.get("FILE_LENGTH");
				} else {
					File file = (File) importedFilesList.get(indx);
					if (file.isDirectory()) {
						continue;
					}
					fileName = file.getName();
					fileLength = file.length();
				}
				int lastPeriodIndx = -1;
				ArrayList<String> supportedFormats = new ArrayList<>();
				lastPeriodIndx = fileName.lastIndexOf(".");
				String fileNameWithoutExtn = "";
				String fileExtn = "";
				if (lastPeriodIndx > 0) {
					fileNameWithoutExtn = fileName.substring(0, lastPeriodIndx);
					fileExtn = fileName.substring(lastPeriodIndx + 1);
				}
				if (nameCheck.get(fileNameWithoutExtn) != null) {
					continue;
				}
				nameCheck.put(fileNameWithoutExtn, true);
				String supportedFormatsErrorKey = "admp.mgmt.user_mgmt.photo_mgmt.alert_invalid_photo_format";
				// Adding jpeg,jpg,png,gif,bmp to the list of supported formats and adding ico if file is not exchange photo
				supportedFormats.add("jpg");
				supportedFormats.add("png");
				supportedFormats.add("jpeg");
				supportedFormats.add("gif");
				supportedFormats.add("bmp");
				// Exchange photos accept the same formats except ico and use a separate error
				// text. isExchangePhoto starts true and turns false once a file is processed for
				// another attribute; since the attribute is fixed per request, it records whether
				// the target is exchangePhoto.
				if (!photoAttributeLdapName.equalsIgnoreCase("exchangePhoto")) {
					supportedFormats.add("ico");
					isExchangePhoto = false;
				} else {
					supportedFormatsErrorKey = "admp.mgmt.user_mgmt.photo_mgmt.alert_invalid_exchange_photo_format";
				}
				// An extension is required and must be non-empty: "a.png" passes, while "a." and
				// "a" get the no-extension error.
				if (lastPeriodIndx > 0 && lastPeriodIndx != (fileName.length() - 1)) {
					if (!supportedFormats.contains(fileExtn.toLowerCase())) {
						fileErrorMsg = rb.getString(supportedFormatsErrorKey);
					}
				} else {
					fileErrorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_no_extn_for_file");
				}
				// A file matches when its name with or without the extension equals a format
				// value, ignoring case: a user whose value is "jdoe" matches JDoe.png, and so does
				// one whose value is "jdoe.png"; both GUID lists are merged.
				ArrayList<String> matchedObjectIDList = formatValVsObjectId.get(fileNameWithoutExtn.toLowerCase());
				ArrayList<String> withExtnMatchingObjectIdList = formatValVsObjectId.get(fileName.toLowerCase());
				if (withExtnMatchingObjectIdList != null && withExtnMatchingObjectIdList.size() > 0) {
					if (matchedObjectIDList == null) {
						matchedObjectIDList = new ArrayList<String>();
					}
					matchedObjectIDList.addAll(withExtnMatchingObjectIdList);
				}
				// A file is stored only when it has no format error and at least one matching
				// user; otherwise it goes to one of the unmatched lists.
				if (fileErrorMsg.length() == 0 && matchedObjectIDList != null && matchedObjectIDList.size() > 0) {
					String hexValOfImage = "-";
					String photoFilePath = "";
					if (isFilesAsInput) {
						JSONObject fileInfo = (JSONObject) importedFilesList.get(indx);
						String uniqueId = fileInfo.get("UNIQUE_ID").toString();
						Criteria photoCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"), uniqueId, 0);
						DataObject photoDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtImportedPhotos", photoCrit);
						if (!photoDO.isEmpty()) {
							Row r = photoDO.getRow("ADSMPhotoMgmtImportedPhotos");
							hexValOfImage = (String) r.get("PHOTO_HEX");
							photoFilePath = (String) r.get("FILE_PATH");
						}
					} else {
						File file = (File) importedFilesList.get(indx);
						fileLength = file.length();
						// For share-folder input, a file above
						// UserPhotoMgmtUtil.file_MaxSize_security aborts the whole import through
						// the catch block rather than skipping that file. Larger files are shrunk
						// by calculateAndResizeFile: thumbnailPhoto above 102400 bytes,
						// thumbnailLogo above 32767 bytes, jpegPhoto or photo above 10485760
						// bytes; other attributes keep the original.
						if (fileLength > UserPhotoMgmtUtil.file_MaxSize_security) {
							throw new IOException("Error : The uploaded image file is too large(>50mb)");
						}
						if (photoAttributeLdapName.equalsIgnoreCase("thumbnailPhoto") && fileLength > 100 * 1024) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 100 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
						} else if (photoAttributeLdapName.equalsIgnoreCase("thumbnailLogo") && fileLength > (Short.MAX_VALUE)) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, Short.MAX_VALUE, UserPhotoMgmtUtil.getNewUniqueOperationId());
						} else if ((photoAttributeLdapName.equalsIgnoreCase("jpegPhoto") || photoAttributeLdapName.equalsIgnoreCase("photo")) && fileLength > 10 * 1024 * 1024) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 10 * 1024 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
						}
						// A null from the resize step ends processing of this file.
						if (file == null) {
							JSONObject unMatchedPhotoObj = new JSONObject();
							unMatchedPhotoObj.put("FILE_NAME", fileName);
							unMatchedPhotoObj.put("ERROR", rb.getString("admp.mgmt.user_mgmt.photo_mgmt.file_cannot_accessed"));
							if (fileErrorMsg.length() > 0) {
								unMatchedPhotosListWithError.put(unMatchedPhotoObj);
							}
							continue;
						}
						photoFilePath = file.getCanonicalPath();
						fileLength = file.length();
						// Non-Exchange targets get the file's bytes as hex in PHOTO_HEX; for
						// Exchange the hex stays "-" and only PHOTO_FILE_PATH is used, which is
						// how getImportedPhoto later finds the bytes.
						if (!isExchangePhoto) {
							byte[] bFile = new byte[fileLength.intValue()];
							FileInputStream fileInputStream = null;
							fileInputStream = new FileInputStream(file);
							fileInputStream.read(bFile);
							fileInputStream.close();
							hexValOfImage = StrUtil.byteArrayToHexString(bFile);
						}
					}
					// One temp row is added per matched user, each in its own add call, and every
					// GUID is appended to the matched list returned to the client.
					for (int indx1 = 0; indx1 < matchedObjectIDList.size(); indx1++) {

						String matchedObjectID = matchedObjectIDList.get(indx1);
						Row row = new Row("ADSMPhotoMgmtTempTable");
						row.set("MGMT_UNIQUE_ID", uniqueOperationId);
						row.set("OBJECT_GUID", matchedObjectID);
						row.set("PHOTO_HEX", hexValOfImage);
						row.set("PHOTO_FILE_PATH", photoFilePath);
						tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
						tempPhotoDataObj.addRow(row);
						CommonUtil.getPersistence().add(tempPhotoDataObj);
						matchedUserObjectIdList.put(matchedObjectID);
					}
				} else {
					JSONObject unMatchedPhotoObj = new JSONObject();
					unMatchedPhotoObj.put("FILE_NAME", fileName);
					unMatchedPhotoObj.put("ERROR", fileErrorMsg);
					if (fileErrorMsg.length() > 0) {
						unMatchedPhotosListWithError.put(unMatchedPhotoObj);
					} else {
						unMatchedPhotosList.put(unMatchedPhotoObj);
					}
				}
			}
			// Append unmatched photos without errors after those with errors
			int unMatLen = unMatchedPhotosList.length();
			for (int mIndx = 0; mIndx < unMatLen; mIndx++) {
				unMatchedPhotosListWithError.put(unMatchedPhotosList.get(mIndx));
			}

			// The first page of matched users, start 1 and range 25 by default, is loaded with an
			// OBJECT_GUID_LIST criterion so the reply already holds it.
			String startIndexStr = request.getParameter("startIndex");
			String rangeStr = request.getParameter("range");
			int startIndex = 1;
			int range = 25;
			if (startIndexStr != null && startIndexStr.length() > 0) {
				startIndex = Integer.parseInt(startIndexStr);
				range = Integer.parseInt(rangeStr);
			}
			attribListToUI.clear();
			attribListToUI.add("OBJECT_GUID");
			attribListToUI.add("SID_STRING");
			attribListToUI.add("DISPLAY_NAME");
			attribListToUI.add("SAM_ACCOUNT_NAME");
			JSONObject matchedSearchCrit = new JSONObject();
			matchedSearchCrit.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
			result = ModifyPhotoListener.getUsers(request, domainName, startIndex, range, attribListToUI, null, matchedSearchCrit, null);
			matchedUserDetails = (JSONArray) result.get("userDetails");
			// No match is a failure with a warning that differs for folder and uploaded input. On
			// success the ImportedPhotos rows for the operation are deleted, since their data now
			// sits in the temp rows.
			if (matchedUserObjectIdList.length() == 0) {
				if(!isFilesAsInput)
                {
				errorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.no_user_matched_warning");
                }
                else if(!isFileSizeExceed){
                errorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.no_user_matched_warning_files");
                }
				isSuccess = false;
			} else {
				isSuccess = true;
				errorMsg = "";
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "MGMT_UNIQUE_ID"), uniqueOperationId, 0));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			errorMsg = ex.getMessage();
		} finally {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("isSuccess", isSuccess);
			jsonObject.put("errorMsg", errorMsg);
			jsonObject.put("matchedObjectGUIDList", matchedUserObjectIdList);
			jsonObject.put("unMatchedPhotosList", unMatchedPhotosListWithError);
			jsonObject.put("matchedUserDetails", matchedUserDetails);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
			writer.close();
		}
		return null;
	}

	/**
	 * Clears a bulk operation's cached data: for each details row, the recorded PHOTO_FOLDER is
	 * emptied with FileUtils.cleanDirectory and then removed, because File.delete only removes an
	 * empty directory. The details rows are deleted afterwards, and no response body is written.
	 */
	public ActionForward deleteCachedData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String uniqueOperationId = request.getParameter("uniqueOperationId");
			Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
			// Only PHOTO_FOLDER and UNIQUE_ID are selected, as the folder is all the disk cleanup
			// needs.
			SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMPhotoMgmtDetails",  "PHOTO_FOLDER"));
			sq.addSelectColumn(Column.getColumn("ADSMPhotoMgmtDetails",  "UNIQUE_ID"));
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if (!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMPhotoMgmtDetails");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					String photoFolder = (String) r.get("PHOTO_FOLDER");
					if (photoFolder != null) {
						File photoFolderObj = new File(photoFolder);
						if (photoFolderObj.exists()) {
							FileUtils.cleanDirectory(photoFolderObj);
							photoFolderObj.delete();
						}
					}
				}
			}
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Pages the users that the import matched, optionally narrowed by quickSearchStr. The GUID
	 * list from matchedUsersGuidList is passed to getUsers as an OBJECT_GUID_LIST criterion. With
	 * getMatchedList "true" and a non-empty page, a second query collects the GUIDs of the users
	 * that pass the same criteria into matchedGUIDList.
	 */
	public ActionForward getMatchedPhotos(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String uniqueOperationId = request.getParameter("uniqueOperationId");
		String userSelectionDetJson = request.getParameter("userSelectionDetJson");
		String matchedUserObjectListStr = request.getParameter("matchedUsersGuidList");
		// This JSON parsing runs before the try block, so malformed input propagates out of the
		// method instead of producing a reply.
		JSONObject photoMgmtInput = new JSONObject(userSelectionDetJson);
		String domainName = photoMgmtInput.getString("domainName");
		JSONObject searchCrit = (JSONObject) photoMgmtInput.get("searchCrit");
        String quickSearchStr = request.getParameter("quickSearchStr");
        String getMatchedList = request.getParameter("getMatchedList");
        JSONArray matchedUserObjectIdList = new JSONArray(matchedUserObjectListStr);
		PrintWriter writer = null;

		try {
			String startIndexStr = request.getParameter("startIndex");
			String rangeStr = request.getParameter("range");
			int startIndex = 1;
			int range = 25;
			if (startIndexStr != null && startIndexStr.length() > 0) {
				startIndex = Integer.parseInt(startIndexStr);
				range = Integer.parseInt(rangeStr);
			}
			ArrayList<String> attribListToUI = new ArrayList<String>();
			attribListToUI.add("OBJECT_GUID");
			attribListToUI.add("SID_STRING");
			attribListToUI.add("DISPLAY_NAME");
			attribListToUI.add("SAM_ACCOUNT_NAME");
			JSONObject matchedSearchCrit = new JSONObject();
			matchedSearchCrit.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
			JSONObject result = ModifyPhotoListener.getUsers(request, domainName, startIndex, range, attribListToUI, null, matchedSearchCrit, quickSearchStr);
            JSONArray matchedUserDetails = new JSONArray();
			if(result.has("userDetails"))
            {
                matchedUserDetails = (JSONArray) result.get("userDetails");
            }
            JSONArray matchedGUIDList = null;
			if(getMatchedList != null && getMatchedList.equalsIgnoreCase("true"))
			{
				matchedGUIDList = new JSONArray();
				if(matchedUserDetails.length() > 0)
				{
					// Passes -1 as the start, as the import does for its unpaged user query, and
					// keeps only each user's OBJECT_GUID.
					JSONObject matchedResult = ModifyPhotoListener.getUsers(request, domainName, -1, range, attribListToUI, null, matchedSearchCrit, quickSearchStr);
					JSONArray matchedResultUserList = (JSONArray) matchedResult.get("userDetails");
				    for(int indx = 0;indx < matchedResultUserList.length();indx++)
				    {
				    	JSONObject userInfoProp = (JSONObject)matchedResultUserList.get(indx);
				    	String objectGUID = userInfoProp.getString("OBJECT_GUID");
				    	matchedGUIDList.put(objectGUID);
				    }
				}
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userDetails", matchedUserDetails);
			jsonObject.put("startIndex", startIndex);
			// endIndex follows the same rule as getUsersForPhotoMgmt: startIndex plus the rows
			// shown, minus one.
			jsonObject.put("endIndex", (startIndex + matchedUserDetails.length() - 1));
			// totalUsersCount is sent only when a quickSearchStr parameter was supplied.
			if(quickSearchStr != null)
			{
				jsonObject.put("totalUsersCount", result.get("totalUsersCount"));
			}
			if(matchedGUIDList != null)
			{
				jsonObject.put("matchedGUIDList", matchedGUIDList);
			}
			jsonObject.put("range", range);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return null;
	}

	public ActionForward updateUserWithPhotos(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String uniqueOperationId = request.getParameter("uniqueOperationId");
		String selectedUsersGuidList = request.getParameter("selectedUsersGuidList");
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
		String domainName = request.getParameter("domainName");
		String photoAttributeLdapName = request.getParameter("photoAttributeLdapName");
        String photoAttribColumnName = request.getParameter("photoAttribColumnName");

		PrintWriter writer = null;
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ModifyPhotoListener mgmtListener = new ModifyPhotoListener();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("message", "done!");
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return null;
	}

	
	/**
	 * Reports per-user progress of a bulk update from ADSMPhotoMgmtTempTable rows joined to
	 * ADSMUserGeneralDetails on OBJECT_GUID. The operation counts as completed when
	 * operationStatusHash has no entry for the id. A blank or missing id yields an empty list with
	 * isCompleted false and isAllSuccess true.
	 */
	public ActionForward getOperationStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		try {
			String uniqueOperationId = request.getParameter("uniqueOperationId");
			boolean isCompleted = false;
			JSONArray resultList = new JSONArray();
			boolean isAllSuccess = true;
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String successMessage = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully");
			if (uniqueOperationId != null && !uniqueOperationId.trim().equals("")) {
				SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtTempTable"));
				Join join = new Join("ADSMPhotoMgmtTempTable", "ADSMUserGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
				query.addJoin(join);
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
				// A completed operation adds a RESULT criterion to the query; while running, rows
				// are sorted by RESULT descending, and in both cases then by display name.
				if (ModifyPhotoListener.operationStatusHash.get(uniqueOperationId) == null) {
					isCompleted = true;
					crit = crit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "RESULT"), null, 1));
				}
				else
				{
					query.addSortColumn(new SortColumn("ADSMPhotoMgmtTempTable", "RESULT", false));
				}
				query.addSortColumn(new SortColumn("ADSMUserGeneralDetails", "DISPLAY_NAME", true));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "UNIQUE_ID"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "RESULT"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISPLAY_NAME"));
				query.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if (dataObj != null && !dataObj.isEmpty()) {
					Iterator it = dataObj.getRows("ADSMUserGeneralDetails");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						JSONObject resultData = new JSONObject();
						resultData.put("SAM_ACCOUNT_NAME", (String) row.get("SAM_ACCOUNT_NAME"));
						resultData.put("DISPLAY_NAME", (String) row.get("DISPLAY_NAME"));

						// Each user row is paired with its temp row by GUID. RESULT "SUCCESS" is
						// replaced with the localized success text; any other value, null
						// included, clears isAllSuccess. Results SUCCESS, null and an error text
						// give the success text, an empty string and the error text, with
						// isAllSuccess false.
						String guidStr = (String) row.get("OBJECT_GUID");
						Row pRow = dataObj.getRow("ADSMPhotoMgmtTempTable", new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"), guidStr, 0));
						String result = (String) pRow.get("RESULT");
						if (result != null && result.equals("SUCCESS")) {
							result = successMessage;
						} else {
							isAllSuccess = false;
						}
						resultData.put("RESULT", (result != null ? result : ""));
						resultList.put(resultData);
					}
				}
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("resultDetails", resultList);
			jsonObject.put("isCompleted", isCompleted);
			jsonObject.put("isAllSuccess", isAllSuccess);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return null;
	}

	/**
	 * Asks a running bulk update to stop by setting its operationStatusHash entry to "STOP". Only
	 * an existing entry is changed, because adding one for a finished or unknown id would make
	 * getOperationStatus treat that operation as still running.
	 */
	public ActionForward stopBulkPhotoMgmt(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String uniqueOperationId = request.getParameter("uniqueOperationId");
			String opStatus = ModifyPhotoListener.operationStatusHash.get(uniqueOperationId);
			if (opStatus != null) {
				ModifyPhotoListener.operationStatusHash.put(uniqueOperationId, "STOP");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Applies one user's cached photo with the crop rectangle x, y, w, h through
	 * ModifyPhotoListener.updateSinglePhoto. All four are required integers; a missing or
	 * non-numeric one throws in parseInt before the writer is fetched, leaving an empty reply.
	 */
	public ActionForward updateSinglePhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;

		try {
			String sidString = request.getParameter("sidString");
			String objectGuid = request.getParameter("objectGuid");
			String samAccountName = request.getParameter("samAccountName");
			String domainName = request.getParameter("domainName");
			String photoAttribute = request.getParameter("photoAttribute");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			String uniqueOperationId = request.getParameter("uniqueOperationId");
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String fileExtn = request.getParameter("fileExtn");
			int x, y, w, h;
			x = Integer.parseInt(request.getParameter("x"));
			y = Integer.parseInt(request.getParameter("y"));
			w = Integer.parseInt(request.getParameter("w"));
			h = Integer.parseInt(request.getParameter("h"));
			ModifyPhotoListener mgmtListener = new ModifyPhotoListener();
			JSONObject jsonObject = mgmtListener.updateSinglePhoto(domainName, loginId, reportId, uniqueOperationId, request, sidString, objectGuid, samAccountName, photoAttribute, fileExtn, x, y, w, h, rb);
			writer = response.getWriter();
			response.setContentType("application/json");
			writer.print(jsonObject);
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return null;
	}
	
	/**
	 * Checks the name's suffix, ignoring case, against the dotted image extensions: "Photo.JPG"
	 * passes, "jpg" alone does not.
	 */
	private boolean isImageFile(String fileName) {
		String[] imageExtn = new String[] { ".jpg", ".jpeg", ".bmp", ".png", ".gif", ".ico" };
		fileName = fileName.toLowerCase();
		for (String extn : imageExtn) {
			if (fileName.endsWith(extn)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Strips any directory part at whichever separator comes last: "C:\pics\a.png" and "x/y\a.png"
	 * both give "a.png", and a name with no separator is returned whole because lastIndexOf gives
	 * -1.
	 */
	private String getBaseFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		int sepIndx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(sepIndx + 1);
	}
	/**
	 * Extension check without the dot, using endsWith, so "JPEG" passes and so does any longer
	 * string ending in an image extension. The argument must be non-null.
	 */
	private boolean isImageFileExtn(String fileExtn) {
		String[] imageExtn = new String[] { "jpg", "jpeg", "bmp", "png", "gif", "ico" };
		fileExtn = fileExtn.toLowerCase();
		for (String extn : imageExtn) {
			if (fileExtn.endsWith(extn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Caches one uploaded photo for the single-user editor and replies with plain text, "success"
	 * or an error message. The photo goes to ADSMPhotoMgmtTempTable under sm_operationId; Exchange
	 * photos are written to the cached Exchange folder and referenced by path, other attributes
	 * are stored as hex. Requests without the multipart attribute return at once with no body.
	 */
	public ActionForward cacheSinglePhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		String returnMsg = null;
		try {
			FileInputStream fileInputStream=null;
			UploadedFileItem uploadedFileItem = null;
			// Only the first uploaded file is used.
			if (request.getAttribute("MULTIPART_FORM_REQUEST") == null) {
				return null;
			} else {
				String uniqueOperationId = request.getParameter("sm_operationId");
				String objectGuid = request.getParameter("sm_objectGuid");
				String photoAttribute = request.getParameter("sm_photoAttribute");
				String domainName = request.getParameter("sm_domainName");
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
				uploadedFileItem = filesList.get(0);
				File file = uploadedFileItem.getUploadedFile();
				String fileName = getBaseFileName(uploadedFileItem.getFileName());
				// Invalid image name or content and invalid path parts only set returnMsg; the
				// size check and resize still run, and only the storing step below is skipped.
				if (!isImageFile(fileName) || !ClientUtil.isProperImageContent(file, fileName)) {
					Locale locale = request.getLocale();
					returnMsg = DWRUtil.getMessageString("admp.mgmt.user_mgmt.photo_mgmt.alert_please_select_valid_image", "", locale);
				}
				FileOutputStream fos = null;
				if ((!ClientUtil.isValidFileName(uniqueOperationId) || !ClientUtil.isValidFileName(domainName))) {
					Locale locale = request.getLocale();
					returnMsg = DWRUtil.getMessageString("admp.deleg.hdt_deleg.hdt_reports.please_enter_valid_path", "", locale);
				}
				Long fileLength = file.length();
				// A file above file_MaxSize_security throws, and the catch turns the exception
				// message into the reply text.
				if (fileLength > UserPhotoMgmtUtil.file_MaxSize_security) {
					throw new IOException("Error : The uploaded image file is too large(>50mb)");
				}
				// The cached Exchange folder for this domain and operation is resolved for every
				// attribute but only written to for exchangePhoto.
				String exchangePhotoFolder = ModifyPhotoListener.getCachedExchPhotoFolder(request, domainName, uniqueOperationId);
				// Resizing uses the same per-attribute limits as importPhotoForBulkMgmt.
				if (photoAttribute.equalsIgnoreCase("thumbnailPhoto") && fileLength > 100 * 1024) {
					file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 100 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
				} else if (photoAttribute.equalsIgnoreCase("thumbnailLogo") && fileLength > (Short.MAX_VALUE)) {
					file = UserPhotoMgmtUtil.calculateAndResizeFile(file, Short.MAX_VALUE, UserPhotoMgmtUtil.getNewUniqueOperationId());
				} else if ((photoAttribute.equalsIgnoreCase("jpegPhoto") || photoAttribute.equalsIgnoreCase("photo")) && fileLength > 10 * 1024 * 1024) {
					file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 10 * 1024 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
				}

				fileLength = file.length();
				if (returnMsg == null) {
					byte[] bFile = null;
					if (photoAttribute.equalsIgnoreCase("exchangePhoto")) {
						File exchPhoto = new File(exchangePhotoFolder + "\\" + fileName);
						// mkdirs on the full file path creates the parent folders plus a directory
						// with the file's own name; deleting that empty leaf leaves the parents in
						// place for the FileOutputStream.
						exchPhoto.mkdirs();
						if (exchPhoto.exists()) {
							exchPhoto.delete();
						}
						fileInputStream = new FileInputStream(file);
						bFile = new byte[(int) file.length()];
						fileInputStream.read(bFile);
						fileInputStream.close();
						fos = new FileOutputStream(exchPhoto);
						fos.write(bFile);
						fos.close();
					} else {
						// Non-Exchange uploads are copied to a temp path under the web app,
						// prefixed with the operation id, read back into memory, and the copy
						// deleted; the same mkdirs-then-delete step prepares its parent folders.
						File reNFile = new File("..\\\\webapps\\\\adsm\\\\temp\\\\" + uniqueOperationId + fileName);
						reNFile.mkdirs();
						if (reNFile.exists()) {
							reNFile.delete();
						}
						FileUtils.copyFile(file, reNFile);
						fileInputStream = new FileInputStream(reNFile);
						bFile = new byte[(int) reNFile.length()];
						fileInputStream.read(bFile);
						fileInputStream.close();
						if (reNFile.exists()) {
							reNFile.delete();
						}
					}

					// Existing details rows for the operation are deleted, then one details row
					// and one temp row are added in a single DataObject, so the details row is
					// recreated with the current time on every upload.
					Criteria cri = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
					CommonUtil.getPersistence().delete(cri);
					DataObject tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
					Row detRow = new Row("ADSMPhotoMgmtDetails");
					detRow.set("MGMT_UNIQUE_ID", uniqueOperationId);
					detRow.set("OPERATION_TIME", new Long(new Date().getTime()));
					Row row = new Row("ADSMPhotoMgmtTempTable");
					row.set("MGMT_UNIQUE_ID", uniqueOperationId);
					row.set("OBJECT_GUID", objectGuid);
					if (photoAttribute.equalsIgnoreCase("exchangePhoto")) {
						// Only the Exchange path records PHOTO_FOLDER, which deleteCachedData
						// later empties and removes.
						detRow.set("PHOTO_FOLDER", exchangePhotoFolder);
						row.set("PHOTO_HEX", "-");
						row.set("PHOTO_FILE_PATH", (exchangePhotoFolder + "\\" + fileName));
					} else {
						// Other attributes store the uploaded bytes as hex, which getImportedPhoto
						// decodes.
						row.set("PHOTO_HEX", StrUtil.byteArrayToHexString(bFile));
					}
					tempPhotoDataObj.addRow(detRow);
					tempPhotoDataObj.addRow(row);
					CommonUtil.getPersistence().add(tempPhotoDataObj);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			returnMsg = (ex.getMessage() != null ? ex.getMessage() : ex.toString());
		} finally {
			if (returnMsg == null) {
				returnMsg = "success";
			}
			writer = response.getWriter();
			response.setContentType("text/html");
			writer.print(returnMsg);
			writer.flush();
			writer.close();
			
		}
		return null;
	}
	
	/**
	 * Caches the files uploaded for a bulk import and replies with a JSON array of UNIQUE_ID,
	 * FILE_NAME and FILE_LENGTH for each accepted file. A caller without the bulk photo action
	 * gets no body because null is returned before writing; an invalid domain or operation id
	 * throws into the catch, also before writing. Files failing the name or content check are left
	 * out silently.
	 */
	public ActionForward cachePhotosBeforeImport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		FileInputStream fileInputStream = null;
		FileOutputStream fos = null;
		try 
            {
			if(!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.BULK_PHOTO_MGMT_ACTION_ID)))
			{  
				return null;
			}
			UploadedFileItem uploadedFileItem = null;
			JSONArray filesListArr = new JSONArray();
			if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				String uniqueOperationId = request.getParameter("bm_operationId");
				String photoAttribLdapName = request.getParameter("photoAttribLdapName");
				String domainName = request.getParameter("domainName");
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
                    if (!ClientUtil.isValidFileName(domainName) || !ClientUtil.isValidFileName(uniqueOperationId)){
                        throw new Exception("Invalid Path Name");
                    }
				String photoFolder = ModifyPhotoListener.getCachedExchPhotoFolder(request, domainName, uniqueOperationId);
                    
				
				// The operation's details row is created once, on the first request with files;
				// for Exchange it records the folder so deleteCachedData can remove the written
				// files.
				if (filesList.size() > 0) {
					Criteria photoCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
					DataObject dataObj = CommonUtil.getPersistence().get("ADSMPhotoMgmtDetails", photoCrit);
					if (dataObj.isEmpty()) {
						dataObj = CommonUtil.getPersistence().constructDataObject();
						Row row = new Row("ADSMPhotoMgmtDetails");
						row.set("MGMT_UNIQUE_ID", uniqueOperationId);
						row.set("OPERATION_TIME", new Long(new Date().getTime()));
						if(photoAttribLdapName.equalsIgnoreCase("exchangephoto"))
						{
							row.set("PHOTO_FOLDER",photoFolder);
						}
						dataObj.addRow(row);
						CommonUtil.getPersistence().add(dataObj);
					}
				}
				DataObject tempAddDO = null;
				for (int indx = 0; indx < filesList.size(); indx++) {
					uploadedFileItem = filesList.get(indx);
					String fileName = getBaseFileName(uploadedFileItem.getFileName());
					String filePath = "-";
					File file = uploadedFileItem.getUploadedFile();
					// This content check is given only the file, unlike the two-argument check
					// used for single uploads.
					if (isImageFile(fileName) && ClientUtil.isProperImageContent(file)) {
                        long fileSizeInBytes = file.length();  //Filesize in bytes
						// An oversized file throws before the writer is obtained, so the request
						// ends with no array, while files already stored in this call keep their
						// rows.
						if (fileSizeInBytes > UserPhotoMgmtUtil.file_MaxSize_security) {
							throw new IOException("Error : The uploaded image file is too large(>50mb)");
						}
                        if (photoAttribLdapName.equalsIgnoreCase("thumbnailPhoto") && fileSizeInBytes > 100 * 1024) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 100 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
						} else if (photoAttribLdapName.equalsIgnoreCase("thumbnailLogo") && fileSizeInBytes > (Short.MAX_VALUE)) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, Short.MAX_VALUE, UserPhotoMgmtUtil.getNewUniqueOperationId());
						} else if ((photoAttribLdapName.equalsIgnoreCase("jpegPhoto") || photoAttribLdapName.equalsIgnoreCase("photo")) && fileSizeInBytes > 10 * 1024 * 1024) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 10 * 1024 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
						}
                        fileSizeInBytes = file.length();
						tempAddDO = CommonUtil.getPersistence().constructDataObject();
						Row row = new Row("ADSMPhotoMgmtImportedPhotos");
						row.set("MGMT_UNIQUE_ID", uniqueOperationId);
						byte[] bFile = new byte[(int) file.length()];
						fileInputStream = new FileInputStream(file);
						fileInputStream.read(bFile);
						// Non-Exchange photos are kept as hex in PHOTO_HEX with FILE_PATH "-";
						// Exchange photos are written to the cached folder, with PHOTO_HEX "-" and
						// FILE_PATH pointing at the file, which deleteCachedPhoto removes.
						if (!photoAttribLdapName.equalsIgnoreCase("exchangephoto")) {
							row.set("PHOTO_HEX", StrUtil.byteArrayToHexString(bFile));
						} else {
							filePath = photoFolder + "\\" + fileName;
							File photoFile = new File(filePath);
							photoFile.mkdirs();
							if (photoFile.exists()) {
								photoFile.delete();
							}
							fos = new FileOutputStream(filePath);
							fos.write(bFile);
							row.set("PHOTO_HEX", "-");
						}
						
						row.set("FILE_PATH", filePath);
						row.set("FILE_NAME", fileName.trim());
						row.set("FILE_LENGTH", fileSizeInBytes);
						tempAddDO.addRow(row);
						CommonUtil.getPersistence().add(tempAddDO);
						JSONObject fileObj = new JSONObject();
						// UNIQUE_ID is read back from the row after it is added, and the file name
						// is HTML-encoded before it is echoed. FILE_LENGTH is the size after any
						// resize.
						fileObj.put("UNIQUE_ID", (Long) row.get("UNIQUE_ID"));
						fileObj.put("FILE_NAME", ADMPEncoder.encodeHTML(fileName.trim()));
						fileObj.put("FILE_LENGTH", file.length());
						filesListArr.put(fileObj);
					}
				}
			}
			writer = response.getWriter();
			response.setContentType("text/html");
			writer.print(filesListArr);
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(fileInputStream != null)
			{
				try {fileInputStream.close();
				}catch(Exception ex){};
			}
			if(fos != null)
			{
				try{fos.close();}catch(Exception ex){};
			}
	}
		return null;
	}
	
	
	/**
	 * Stores the single photo uploaded for a layout in the operation's folder, type 1 when
	 * isForLayoutExecution is true and type 0 otherwise, under its own base name. The reply is
	 * HTML-encoded JSON text with fileName and filePath, both empty when the caller lacks
	 * photo-upload rights, the upload attribute is absent or bm_operationId is not a valid file
	 * name.
	 */
	public ActionForward cachePhotoForLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		FileInputStream fileInputStream = null;
		FileOutputStream fos = null;
		Boolean isAuthorized = Boolean.FALSE;
		try {
			UploadedFileItem uploadedFileItem = null;
			JSONObject jsonobj = new JSONObject();
			String fileName = "";
			String filePath = "";
			isAuthorized = ClientAuthorizationUtil.isAuthorizedForPhotoUpload(request);
			if (isAuthorized && request.getAttribute("MULTIPART_FORM_REQUEST") != null && ClientUtil.isValidFileName(request.getParameter("bm_operationId"))) {
				String photoAttribute = request.getParameter("sm_photoAttribute");
				String uniqueOperationId = request.getParameter("bm_operationId");
				String isForLayoutExec = request.getParameter("isForLayoutExecution");
				Boolean isForLayoutExecution = (isForLayoutExec != null ? Boolean.parseBoolean(isForLayoutExec) : false);
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
				
					String photoFolder = UserPhotoMgmtUtil.getPhotoFolderPath(0, uniqueOperationId);
					if (isForLayoutExecution) {
						photoFolder = UserPhotoMgmtUtil.getPhotoFolderPath(1, uniqueOperationId);
					}
					photoFolder = photoFolder + "\\";
					File destFile = new File(photoFolder);
					// Existing regular files are deleted so the folder holds only the new photo,
					// which getUserPhotoForLayout relies on when it takes the first file. This
					// clearing happens before the image check, so a rejected upload still empties
					// the folder.
					if (destFile.exists() == false) {
						destFile.mkdirs();
					} else {
						File[] fileList = destFile.listFiles();
						for (File file : fileList) {
							if (file.isDirectory() == false) {
								file.delete();
							}
						}
					}
						uploadedFileItem = filesList.get(0);
						fileName = getBaseFileName(uploadedFileItem.getFileName());
					photoFolder = photoFolder + fileName;
						File file = uploadedFileItem.getUploadedFile();
						if (isImageFile(fileName) && ClientUtil.isProperImageContent(file, fileName)) {
							// The upload is copied under its temporary name and then renamed;
							// every regular file is renamed to the target, and after the clearing
							// above the copy is the only one. When the image check fails, filePath
							// stays empty while fileName is still returned.
							FileUtils.copyFileToDirectory(file, destFile, false);
							File[] fileList = destFile.listFiles();
							File toBeRenamed = new File(photoFolder);
							for (File f : fileList) {
								if (f.isDirectory() == false) {
									f.renameTo(toBeRenamed);
								}
							}
							filePath = photoFolder;

						}
				}

					jsonobj.put("fileName", fileName);
					jsonobj.put("filePath", filePath);
				 writer = response.getWriter();
				response.setContentType("text/html");
				writer.print(ADMPEncoder.encodeHTML(jsonobj.toString()));

				writer.flush();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception ex) {
				};
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				};
			}
		}
		return null;
	}


	/**
	 * Removes one cached upload by its UNIQUE_ID: the file on disk when FILE_PATH is a path rather
	 * than "-", then the row. The id is echoed HTML-encoded; a non-numeric id fails in the Long
	 * constructor and nothing is written.
	 */
	public ActionForward deleteCachedPhoto(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		try {
			String photoUniqueId = request.getParameter("photoUniqueId");
			if (photoUniqueId != null) {
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"), new Long(photoUniqueId), 0);
				DataObject photoDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtImportedPhotos", crit);
				if (!photoDO.isEmpty()) {
					Row r = photoDO.getRow("ADSMPhotoMgmtImportedPhotos");
					String filePath = (String) r.get("FILE_PATH");
					if (filePath != null && !filePath.equals("-")) {
						File file = new File(filePath);
						file.delete();
					}
					CommonUtil.getPersistence().delete(crit);
				}
			}
			writer = response.getWriter();
			response.setContentType("text/html");
			writer.print(ADMPEncoder.encodeHTML(photoUniqueId));
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return null;
	}
	/**
	 * Reloads the domain's user data through DomainHandler.updateDomainDatas and makes sure the
	 * photo folder for the attribute exists, then answers "Success!!"; on failure no text is
	 * written.
	 */
	public ActionForward refreshUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer = null;
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = request.getParameter("domainName");
			String photoAttribName = request.getParameter("photoAttribName");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "User" });
			String photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribName);
			File photoFolderObj = new File(photoFolder);
			photoFolderObj.mkdirs();
			writer = response.getWriter();
			response.setContentType("text/html");
			writer.print("Success!!");
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return null;
	}

	/**
	 * Exports bulk update results with JasperReports from the ModifyUser.xml design in the web
	 * app's jasperreports/jrxml folder. Columns are the report's modified columns plus a STATUS
	 * column; rows come from ModifyPhotoListener.getUserInfoForExport for the operation.
	 * ReportExportUtil writes the file, and an audit entry is recorded when PrivacyHandler has
	 * export auditing on.
	 */
	public ActionForward exportResult(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = request.getParameter("domainName");
			String uniqueOperationId = request.getParameter("uniqueOperationId");
			String exportType = request.getParameter("exportType");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));

			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String jasperXmlFile = "ModifyUser.xml";
			String reportName = rb.getString("admp.mgmt.user_mgmt.export.modify_photo_attribute");
			Map inputParams = new HashMap();
			inputParams.put("domain", domainName);
			inputParams.put("loginId", loginId);
			inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));
			inputParams.put("actionTxt", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
			inputParams.put("modifyType", reportName);
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			// The STATUS column appended below puts each user's update result into the export next
			// to the report's own columns.
			ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
			ArrayList list = ModifyPhotoListener.getUserInfoForExport(uniqueOperationId, attributeList, rb);
			Properties props = new Properties();
			props.put("ATTRIB_COLUMN_NAME", "STATUS");
			props.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
			props.put("ATTRIB_LDAP_NAME", "status");
			props.put("ATTRIB_ID", 100000);
			props.put("RELATIONAL_TYPE", 0);
			attributeList.add(props);
			Hashtable multipleValuesSids = new Hashtable();

			ReportJRDataSource dataSource = new ReportJRDataSource(list, multipleValuesSids, exportType);
			jasperXmlFile = request.getSession().getServletContext().getRealPath("/") + "jasperreports" + File.separator + "jrxml" + File.separator + jasperXmlFile;

			JasperDesign jasperDesign = JRXmlLoader.load(jasperXmlFile);
			request.setAttribute("jasperXmlFile", jasperXmlFile);

			String exportFileName = "ModifyPhotoResult";
			// Spreadsheet and CSV output removes the title, page header and page footer contents,
			// sets their heights to zero and disables pagination so rows run on. The tests use
			// indexOf, so "xlsx" also takes this branch; types matching neither branch leave
			// IS_IGNORE_PAGINATION unset.
			if (exportType.toLowerCase().indexOf("xls") != -1 || exportType.toLowerCase().indexOf("csv") != -1) {
				// Remove redundant space by setting the bands to 0
				JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
				JRElement elements[] = titleBand.getElements();
				for (int i = 0; i < elements.length; i++) {
					titleBand.removeElement((JRDesignElement) elements[i]);
				}
				titleBand.setHeight(0);

				JRDesignBand pageHeaderBand = (JRDesignBand) jasperDesign.getPageHeader();
				JRElement elements1[] = pageHeaderBand.getElements();
				for (int i = 0; i < elements1.length; i++) {
					pageHeaderBand.removeElement((JRDesignElement) elements1[i]);
				}
				pageHeaderBand.setHeight(0);

				JRDesignBand pageFooterBand = (JRDesignBand) jasperDesign.getPageFooter();

				JRElement elements2[] = pageFooterBand.getElements();
				for (int i = 0; i < elements2.length; i++) {
					pageFooterBand.removeElement((JRDesignElement) elements2[i]);
				}
				pageFooterBand.setHeight(0);
				inputParams.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			} else if (exportType.toLowerCase().indexOf("html") != -1 || exportType.toLowerCase().indexOf("pdf") != -1) {
				inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
			}
			JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
			// Column widths are computed from the data before fillBand lays out the header and
			// detail bands, so the design is complete before compileReport.
			JRDesignUtil.calculateWidth(attributeList, list, multipleValuesSids, exportType, request, rb);
			JRDesignUtil.fillBand(jasperDesign, headerBand, detailBand, attributeList, exportType, rb, loginId, locale);

			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			DateTimeUtil.getFormatPatternsMap(loginId);
			JasperPrint print = null;
			// A fill failure logs the parameters and returns without writing any export.
			try {
				print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
				print.setName(exportFileName);
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO, "Input Params After Filling " + inputParams);
				return null;
			}

			ReportExportUtil.exportReport(exportType, request, response, print, exportFileName, loginId);
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(),
						"admp.deleg.hdt_deleg.cre_role.text.ad_management", "admp.mgmt.user_mgmt.export.modify_photo_attribute", reportId, "-", Boolean.FALSE, (exportFileName + exportType), exportType.toLowerCase(), "-", list.size()); // No I18N
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
    
    /**
     * JSON version of the page setup for the fixed report 1038: it answers isAuthourized false
     * when the caller lacks the bulk photo action, and otherwise returns the domain list with
     * ALLOW_BULK flags, the saved default format and the search options. On an exception the
     * object built so far is still written.
     */
    public void modifyPhotoAttrib(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            if(!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.BULK_PHOTO_MGMT_ACTION_ID)))
            {   
                 responseObj.put("isAuthourized",false);
                 response.setContentType("application/json");
                 ClientUtil.writeJSONResponse(response, responseObj);
                 return;
            }
        
            Integer reportId = 1038;
            Long actionId = -1L;
            // Action to check if user is allowed to do bulk management without reports
            long bulkDenyActionId = 1102L;
            Criteria criteria = new Criteria(new Column("ADSMReports", "REPORT_ID"), reportId, 0);
            DataObject dataobj = CommonUtil.getPersistence().get("ADSMReports", criteria);
            if (!dataobj.isEmpty()) {
                Row r = dataobj.getFirstRow("ADSMReports");
                actionId = (Long) r.get("ACTION_ID");
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // Map of Domain name to action ids set
            Hashtable domainVsActions = authObject.getDomainActionMap(); 
            ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);
            for (Properties domainProp : (ArrayList<Properties>) domainList) {
                String domainName = (String)domainProp.get("DOMAIN_NAME");
                HashSet<Long> allowedActions = (HashSet<Long>)domainVsActions.get(domainName);
                domainProp.put("ALLOW_BULK",!allowedActions.contains(bulkDenyActionId));
            }
            Properties formatProp = ModifyPhotoListener.getDefaultFormatForHDT(loginId);
            responseObj.put("defaultFormatType", formatProp.getProperty("defaultFormatType"));
            responseObj.put("defaultFormat", formatProp.getProperty("defaultFormat"));
            // The Properties list is converted with FcJSONUtility.listToJSONArray so it can go
            // into the JSON reply.
            responseObj.put("domainList", FcJSONUtility.listToJSONArray(domainList));
            responseObj.put("searchOptions", UserPhotoMgmtUtil.searchOptions(rb));
        }catch(Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    /**
     * JSON version of user paging. params carries pageNavigation, quickSearchStr, searchCrit,
     * photoAttributeLdapName, searchOperationId and selectedDomain; searchOperationId is echoed
     * back unchanged in the reply.
     */
    public void getUsersForPhotoMgmt(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            JSONObject pageNavigation = requestParams.getJSONObject("pageNavigation");
            String quickSearchStr = requestParams.getString("quickSearchStr");
            JSONObject searchCrit = requestParams.getJSONObject("searchCrit");
            String photoAttribute = requestParams.getString("photoAttributeLdapName");
            int searchOperationId = requestParams.getInt("searchOperationId");
            int startIndex = pageNavigation.getInt("startIndex");
            // A startIndex of 0 is treated as 1, the first row.
            if(startIndex == 0) {
                startIndex = 1;
            }
            JSONObject selectedDomaindetails = requestParams.getJSONObject("selectedDomain");
            String domainName = selectedDomaindetails.getString("domainName");
            String domainDN = DomainHandler.getDomainDNName(domainName);
            // OU include and exclude lists and the child-OU flag are looked up by the domain's DN;
            // when that key is absent, null lists and false are passed to getUsers.
            JSONArray domainVsOUList = selectedDomaindetails.getJSONObject("domainVsOUList").optJSONArray(domainDN);
            JSONArray domainVsExcludeOUList = selectedDomaindetails.getJSONObject("domainVsExcludeOUList").optJSONArray(domainDN);
            Boolean domainVsExcludeChildOU = selectedDomaindetails.getJSONObject("domainVsExcludeChildOU").optBoolean(domainDN,false);
            ArrayList<String> attribListToUI = new ArrayList<String>();
			attribListToUI.add("OBJECT_GUID");
			attribListToUI.add("SID_STRING");
			attribListToUI.add("DISPLAY_NAME");
			attribListToUI.add("SAM_ACCOUNT_NAME");
			String photoFolder = "";
            if(photoAttribute != null)
            {
				photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribute);
            }
            responseObj = ModifyPhotoListener.getUsers(loginId, domainName, photoFolder, authObject, startIndex, pageNavigation.getInt("range"), attribListToUI, photoAttribute, domainVsOUList, domainVsExcludeOUList, domainVsExcludeChildOU, searchCrit, false, quickSearchStr);
            responseObj.put("searchOperationId",searchOperationId);
        }catch(Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    	/**
    	 * JSON version of getUserPhotosFromAD. After refreshing the cache it reports, per GUID,
    	 * HAS_PHOTO_FILE when getPhotoFileAsHex returns non-null, HAS_PHOTO when that value is
    	 * non-empty, and IS_AD_ERROR when it is null and the last directory batch returned an
    	 * error. userInfoList and userObjectGuidList must line up by index and have equal length.
    	 */
    	public void getUserPhotosFromAD(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		String errMsg = "";
        try {
            HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
			String domainName = requestParams.getString("domainName");
			String photoAttribute = requestParams.getString("photoAttribute");
            JSONArray userInfoList = requestParams.getJSONArray("userInfoList");
			JSONArray userObjectGuidList = requestParams.getJSONArray("userObjectGuidList");
            // The folder for the requested attribute is resolved once and used both to fetch
            // photos and to read them back below.
            String photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribute);
            
            if (!photoAttribute.equalsIgnoreCase("exchangePhoto")) {
				int userCount = userInfoList.length();
				for (int indx = 0; indx < userCount; indx += 5) {

					ArrayList<String> samAccountNameList = new ArrayList<String>();
					for (int indx1 = indx; indx1 < (indx + 5) && indx1 < userCount; indx1++) {
						samAccountNameList.add(userInfoList.getString(indx1));
					}
					if (samAccountNameList.size() > 0) {
						errMsg = ModifyPhotoListener.getPhotoFromAD(request, domainName, loginId, photoAttribute, samAccountNameList);
					}
				}

			} else {
				Properties mailboxEnabledUserProps = ExchangeHandler.getMailboxEnabledUsers(domainName);
				ArrayList samAccountNameList = new ArrayList<>();
				ArrayList<String> objectIdList = new ArrayList<String>();
				for (int indx = 0; indx < userObjectGuidList.length(); indx++) {
					String objectGuid = userObjectGuidList.getString(indx);
					if (mailboxEnabledUserProps.containsKey(objectGuid)) {
						String mailServer = (String) mailboxEnabledUserProps.get(objectGuid);
						mailboxEnabledUserProps.remove(objectGuid);

						Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
						String status = ADHandler.getExchangePhoto(domainName, loginId, objectGuid, photoFolder, exchangeServerDetails);
						if (status.length() > 0) {
							samAccountNameList.add(userInfoList.get(indx));
							objectIdList.add(objectGuid);
						}
					} else {
						samAccountNameList.add(userInfoList.get(indx));
						objectIdList.add(objectGuid);
					}
				}
				if (samAccountNameList.size() > 0) {
					ModifyPhotoListener.getPhotoFromAD(request, domainName, loginId, "thumbnailPhoto", samAccountNameList);
				}
				for (String objectGuid : objectIdList) {
					String source = ModifyPhotoListener.getPhotoFolder(request, domainName, "thumbnailPhoto");
					source += objectGuid;
					File src = new File(source);
					String destination = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribute);
					File dest = new File(destination);
					if (!dest.exists()) {
						dest.mkdirs();
					}
					if (!src.exists()) {
						UserPhotoMgmtUtil.writePhotoToFile(photoFolder, "", objectGuid);
					} else {
						FileUtils.copyFileToDirectory(src, dest, false);
					}
				}

			}
            // Entries are keyed by GUID. For Exchange, a null or empty result is retried in the
            // thumbnail folder, as getUserPhoto does.
            JSONObject userList = new JSONObject();
			for (int i = 0; i < userObjectGuidList.length(); i++) {
				JSONObject user = new JSONObject();
				String objectGUID = userObjectGuidList.getString(i);
                String hexValOfImage = "";
                String samAccountName = userInfoList.getString(i);
                Long requestId = new Long(0);
                Boolean isADError = (errMsg.length() > 0);
                hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, objectGUID);
                if (photoAttribute.equalsIgnoreCase("exchangePhoto") && (hexValOfImage == null || hexValOfImage.equals(""))) {
					photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, "thumbnailPhoto");
					hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, objectGUID);
				}
                user.put("SAM_ACCOUNT_NAME", samAccountName);
                user.put("OBJECT_GUID", objectGUID);
                user.put("HAS_PHOTO_FILE", false);
                user.put("HAS_PHOTO", false);
                if(hexValOfImage!=null){
                    user.put("HAS_PHOTO_FILE", true);
                    if(!hexValOfImage.equalsIgnoreCase("")){
                        user.put("HAS_PHOTO", true);
				}
				}
				else{
					if(isADError){
						user.put("IS_AD_ERROR", true);
			}
		}
				userList.put(objectGUID, user);
			}
		responseObj.put("userList", userList);
            // A non-empty errMsg is parsed as a JSON object; if it is not JSON text the parse
            // throws, and the reply keeps userList but has no errorMessage.
            if(!errMsg.equalsIgnoreCase("")){
            	responseObj.put("errorMessage", new JSONObject(errMsg));
            }
            else{
				responseObj.put("errorMessage", new JSONObject());
            }
        }catch(Exception ex) {
			ex.printStackTrace();
		}
		
        ClientUtil.writeJSONResponse(response, responseObj);
	}
	
    /**
     * Accepts only a valid domain name and one of thumbnailPhoto, thumbnailLogo, jpegPhoto,
     * exchangePhoto or photo, compared case-sensitively, before reloading users and creating the
     * photo folder. Success and rejection both reply with an empty JSON object; a rejection shows
     * only in the printed stack trace.
     */
    public void refreshUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
			String domainName = requestParams.getString("domainName");
			String photoAttribute = requestParams.getString("photoAttribute");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if (DomainUtil.isValidDomainName(domainName) && (photoAttribute.equals("thumbnailPhoto") || photoAttribute.equals("thumbnailLogo") 
				|| photoAttribute.equals("jpegPhoto")  || photoAttribute.equals("exchangePhoto") || photoAttribute.equals("photo")))
            {
				DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "User" });
				String photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttribute);
				File photoFolderObj = new File(photoFolder);
				photoFolderObj.mkdirs();
            }

            else{
                throw new Exception("Invalid Attributes");
            }
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}
	
	/**
	 * JSON version of importPhotoForBulkMgmt with the same matching, storage and reply lists, the
	 * text under "message". The share path is checked only for folder input, OU scope comes from
	 * the per-DN selectedDomain maps with no searchCrit, users come back as a JSONArray, and every
	 * failure, parsing included, is reported with isSuccess false and the exception message.
	 */
	public void importPhotoForBulkMgmt(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		boolean isSuccess = false;
		FileInputStream fileInputStream = null;
		try
		{
			String shareFolderPath = null;
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            boolean isFilesAsInput = requestParams.getBoolean("isFilesAsInput");
            shareFolderPath = requestParams.getString("photoShareFolder");
			if (!isFilesAsInput && !CommonUtil.isValidStoragePath(shareFolderPath)) {
				throw new Exception(rb.getString("admp.reports.special_char_validation"));
			}
			String photoFileNameFormat = requestParams.getString("photoFileNameFormat");
			String photoFileFormatType = requestParams.optString("photoFileFormatType");
            String uniqueOperationId = requestParams.get("uniqueOperationId").toString();
            JSONObject selectedDomaindetails = requestParams.getJSONObject("selectedDomain");
            String domainName = selectedDomaindetails.getString("domainName");
            String domainDN = DomainHandler.getDomainDNName(domainName);
            String photoAttributeLdapName = requestParams.getString("photoAttributeLdapName");
            JSONArray domainVsOUList = selectedDomaindetails.getJSONObject("domainVsOUList").optJSONArray(domainDN);
            JSONArray domainVsExcludeOUList = selectedDomaindetails.getJSONObject("domainVsExcludeOUList").optJSONArray(domainDN);
            Boolean domainVsExcludeChildOU = selectedDomaindetails.getJSONObject("domainVsExcludeChildOU").optBoolean(domainDN,false);
            JSONObject searchCrit = requestParams.getJSONObject("searchCrit");

			String photoFolder = "";
			if(photoAttributeLdapName != null)
			{
				photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, photoAttributeLdapName);
			}
			ArrayList attribListToUI = new ArrayList<>();

			if (photoFileFormatType != null) {
				ModifyPhotoListener.setDefaultFormatForHDT(loginId, photoFileFormatType, photoFileNameFormat);
			}
			photoFileNameFormat = photoFileNameFormat.replaceAll("\"%\"", ":PER:");
			photoFileNameFormat = photoFileNameFormat.replaceAll("(?i)%userName%", "%sAMAccountName%");
			photoFileNameFormat = photoFileNameFormat.replaceAll("(?i)%LogonName%", "%sAMAccountName%");

			int initialIndx = photoFileNameFormat.indexOf("%");
			ArrayList<String> formatAttribList = new ArrayList<String>();
			while (initialIndx != -1 && initialIndx < (photoFileNameFormat.length() - 1) && photoFileNameFormat.indexOf("%", initialIndx + 1) != -1) {
				int nextIndex = photoFileNameFormat.indexOf("%", initialIndx + 1);
				String attribName = photoFileNameFormat.substring((initialIndx + 1), nextIndex);
				if (!formatAttribList.contains(attribName)) {
					formatAttribList.add(attribName.toLowerCase());
				}
				initialIndx = photoFileNameFormat.indexOf("%", nextIndex + 1);
				if (nextIndex + 1 >= photoFileNameFormat.length()) {
					break;
				}
			}
			photoFileNameFormat = photoFileNameFormat.replaceAll(":PER:", "\"%\"");
			// Always fetch objectGUID so matched files can be mapped to users
			if (!formatAttribList.contains("objectguid")) {
				formatAttribList.add("objectguid");
			}
			for (int indx2 = 0; indx2 < formatAttribList.size(); indx2++) {
				String ldapName = formatAttribList.get(indx2);
				attribListToUI.add(ldapName);
			}
			attribListToUI = ModifyPhotoListener.getAttributeInfo(attribListToUI);
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// Unlike the Struts version, the photo folder and target attribute are passed to
			// getUsers.
			JSONObject result = ModifyPhotoListener.getUsers(loginId, domainName, photoFolder, authObject, -1, -1, attribListToUI,photoAttributeLdapName, domainVsOUList, domainVsExcludeOUList, domainVsExcludeChildOU, null, true, null);
			JSONArray userDetailsForUI = result.getJSONArray("userDetails");
			Hashtable<String, ArrayList<String>> formatValVsObjectId = new Hashtable<String, ArrayList<String>>();
			int userCount = userDetailsForUI.length();
			for (int indx1 = 0; indx1 < userCount; indx1++) {
				JSONObject userDetailObj = userDetailsForUI.getJSONObject(indx1);
				// Each user's JSON object is turned into Properties so FcExecuteNamingFormat can
				// read the attributes named in the format.
				String formatValue = FcExecuteNamingFormat.getFormatValue(photoFileNameFormat, null, FcJSONUtility.getPropertyFromJson(userDetailObj));
				String objectGUID = userDetailObj.getString("objectGUID");
				formatValue = formatValue.trim().toLowerCase();
				if (formatValue != null && formatValue.length() > 0 && !formatValue.equals("-")) {
					ArrayList<String> matchingGuidList = formatValVsObjectId.get(formatValue);
					if (matchingGuidList == null) {
						matchingGuidList = new ArrayList<String>();
						formatValVsObjectId.put(formatValue, matchingGuidList);
					}
					matchingGuidList.add(objectGUID);
				}
			}
			JSONArray matchedUserObjectIdList = new JSONArray();
			JSONArray unMatchedPhotosList = new JSONArray();
			JSONArray unMatchedPhotosListWithError = new JSONArray();
			JSONArray matchedUserDetails = new JSONArray();
			boolean isExchangePhoto = true;
			boolean isFileSizeExceed = false;
			int indx;
			String errorMsg = "";
			ArrayList<Object> importedFilesList = new ArrayList<Object>();
			if (isFilesAsInput) {
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
				SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtImportedPhotos"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "FILE_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "FILE_LENGTH"));
				SortColumn sortColumn = new SortColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID", true);
				query.addSortColumn(sortColumn);
				query.setCriteria(crit);
				DataObject importedFilesDO = CommonUtil.getPersistence().get(query);
				if (!importedFilesDO.isEmpty()) {
					Iterator it = importedFilesDO.getRows("ADSMPhotoMgmtImportedPhotos");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long uniqueId = (Long) r.get("UNIQUE_ID");
						String fileName = (String) r.get("FILE_NAME");
						Long fileLength = (Long) r.get("FILE_LENGTH");
						JSONObject fileObj = new JSONObject();
						fileObj.put("UNIQUE_ID", uniqueId);
						fileObj.put("FILE_NAME", fileName);
						fileObj.put("FILE_LENGTH", fileLength);
						importedFilesList.add(fileObj);
					}

				}
			} else {
				File sharedDirectory = new File(shareFolderPath);
				if (!sharedDirectory.exists() || !sharedDirectory.canRead()) {
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_folder_not_readable"));
				}
				File[] photoList = sharedDirectory.listFiles();
				if (photoList == null || photoList.length == 0) {
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.photo_mgmt.status_no_files_found"));
				}
				importedFilesList.addAll(Arrays.asList(photoList));
			}

			DataObject tempPhotoDataObj = null;
			Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
			DataObject mgmtDetailsDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtDetails", crit);
			if (mgmtDetailsDO.isEmpty()) {
				tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("ADSMPhotoMgmtDetails");
				row.set("MGMT_UNIQUE_ID", uniqueOperationId);
				row.set("OPERATION_TIME", new Long(new Date().getTime()));
				tempPhotoDataObj.addRow(row);
				CommonUtil.getPersistence().add(tempPhotoDataObj);
			}
			Criteria tempDelCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
			CommonUtil.getPersistence().delete(tempDelCrit);
			Hashtable nameCheck = new Hashtable();

			for (indx = 0; indx < importedFilesList.size(); indx++) {
				String fileErrorMsg = "";
				String fileName = "";
				Long fileLength = (long) 0;
				if (isFilesAsInput) {
					JSONObject fileInfo = (JSONObject) importedFilesList.get(indx);
					fileName = fileInfo.getString("FILE_NAME");
					fileLength = (Long) fileInfo.get("FILE_LENGTH");
				} else {
					File file = (File) importedFilesList.get(indx);
					if (file.isDirectory()) {
						continue;
					}
					fileName = file.getName();
					fileLength = file.length();
				}
				int lastPeriodIndx = -1;
				ArrayList<String> supportedFormats = new ArrayList<>();
				lastPeriodIndx = fileName.lastIndexOf(".");
				String fileNameWithoutExtn = "";
				String fileExtn = "";
				if (lastPeriodIndx > 0) {
					fileNameWithoutExtn = fileName.substring(0, lastPeriodIndx);
					fileExtn = fileName.substring(lastPeriodIndx + 1);
				}
				if (nameCheck.get(fileNameWithoutExtn) != null) {
					continue;
				}
				nameCheck.put(fileNameWithoutExtn, true);
				String supportedFormatsErrorKey = "admp.mgmt.user_mgmt.photo_mgmt.alert_invalid_photo_format";
				// Adding jpeg,jpg,png,gif,bmp to the list of supported formats and adding ico if file is not exchange photo
				supportedFormats.add("jpg");
				supportedFormats.add("png");
				supportedFormats.add("jpeg");
				supportedFormats.add("gif");
				supportedFormats.add("bmp");
				if (!photoAttributeLdapName.equalsIgnoreCase("exchangePhoto")) {
					supportedFormats.add("ico");
					isExchangePhoto = false;
				} else {
					supportedFormatsErrorKey = "admp.mgmt.user_mgmt.photo_mgmt.alert_invalid_exchange_photo_format";
				}
				if (lastPeriodIndx > 0 && lastPeriodIndx != (fileName.length() - 1)) {
					if (!supportedFormats.contains(fileExtn.toLowerCase())) {
						fileErrorMsg = rb.getString(supportedFormatsErrorKey);
					}
				} else {
					fileErrorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.alert_no_extn_for_file");
				}
				ArrayList<String> matchedObjectIDList = formatValVsObjectId.get(fileNameWithoutExtn.toLowerCase());
				ArrayList<String> withExtnMatchingObjectIdList = formatValVsObjectId.get(fileName.toLowerCase());
				if (withExtnMatchingObjectIdList != null && withExtnMatchingObjectIdList.size() > 0) {
					if (matchedObjectIDList == null) {
						matchedObjectIDList = new ArrayList<String>();
					}
					matchedObjectIDList.addAll(withExtnMatchingObjectIdList);
				}
				if (fileErrorMsg.length() == 0 && matchedObjectIDList != null && matchedObjectIDList.size() > 0) {
					String hexValOfImage = "-";
					String photoFilePath = "";
					if (isFilesAsInput) {
						JSONObject fileInfo = (JSONObject) importedFilesList.get(indx);
						String uniqueId = fileInfo.get("UNIQUE_ID").toString();
						Criteria photoCrit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"), uniqueId, 0);
						DataObject photoDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtImportedPhotos", photoCrit);
						if (!photoDO.isEmpty()) {
							Row r = photoDO.getRow("ADSMPhotoMgmtImportedPhotos");
							hexValOfImage = (String) r.get("PHOTO_HEX");
							photoFilePath = (String) r.get("FILE_PATH");
						}
					} else {
						File file = (File) importedFilesList.get(indx);
						fileLength = file.length();
						if (fileLength > UserPhotoMgmtUtil.file_MaxSize_security) {
							throw new IOException("Error : The uploaded image file is too large(>50mb)");
						}
						if (photoAttributeLdapName.equalsIgnoreCase("thumbnailPhoto") && fileLength > 100 * 1024) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 100 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
						} else if (photoAttributeLdapName.equalsIgnoreCase("thumbnailLogo") && fileLength > (Short.MAX_VALUE)) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, Short.MAX_VALUE, UserPhotoMgmtUtil.getNewUniqueOperationId());
						} else if ((photoAttributeLdapName.equalsIgnoreCase("jpegPhoto") || photoAttributeLdapName.equalsIgnoreCase("photo")) && fileLength > 10 * 1024 * 1024) {
							file = UserPhotoMgmtUtil.calculateAndResizeFile(file, 10 * 1024 * 1024, UserPhotoMgmtUtil.getNewUniqueOperationId());
						}
						if (file == null) {
							JSONObject unMatchedPhotoObj = new JSONObject();
							unMatchedPhotoObj.put("FILE_NAME", fileName);
							unMatchedPhotoObj.put("ERROR", rb.getString("admp.mgmt.user_mgmt.photo_mgmt.file_cannot_accessed"));
							if (fileErrorMsg.length() > 0) {
								unMatchedPhotosListWithError.put(unMatchedPhotoObj);
							}
							continue;
						}
						photoFilePath = file.getCanonicalPath();
						fileLength = file.length();
						if (!isExchangePhoto) {
							byte[] bFile = new byte[fileLength.intValue()];
							fileInputStream = new FileInputStream(file);
							fileInputStream.read(bFile);
							fileInputStream.close();
							hexValOfImage = StrUtil.byteArrayToHexString(bFile);
						}
					}
					for (int indx1 = 0; indx1 < matchedObjectIDList.size(); indx1++) {

						String matchedObjectID = matchedObjectIDList.get(indx1);
						Row row = new Row("ADSMPhotoMgmtTempTable");
						row.set("MGMT_UNIQUE_ID", uniqueOperationId);
						row.set("OBJECT_GUID", matchedObjectID);
						row.set("PHOTO_HEX", hexValOfImage);
						row.set("PHOTO_FILE_PATH", photoFilePath);
						tempPhotoDataObj = CommonUtil.getPersistence().constructDataObject();
						tempPhotoDataObj.addRow(row);
						CommonUtil.getPersistence().add(tempPhotoDataObj);
						matchedUserObjectIdList.put(matchedObjectID);
					}
				} else {
					JSONObject unMatchedPhotoObj = new JSONObject();
					unMatchedPhotoObj.put("FILE_NAME", fileName);
					unMatchedPhotoObj.put("ERROR", fileErrorMsg);
					if (fileErrorMsg.length() > 0) {
						unMatchedPhotosListWithError.put(unMatchedPhotoObj);
					} else {
						unMatchedPhotosList.put(unMatchedPhotoObj);
					}
				}
			}
			// Append unmatched photos without errors after those with errors
			int unMatLen = unMatchedPhotosList.length();
			for (int mIndx = 0; mIndx < unMatLen; mIndx++) {
				unMatchedPhotosListWithError.put(unMatchedPhotosList.get(mIndx));
			}

			// Paging still comes from plain request parameters, not from params, so it stays at
			// start 1 and range 25 unless those parameters are sent alongside.
			String startIndexStr = request.getParameter("startIndex");
			String rangeStr = request.getParameter("range");
			int startIndex = 1;
			int range = 25;
			if (startIndexStr != null && startIndexStr.length() > 0) {
				startIndex = Integer.parseInt(startIndexStr);
				range = Integer.parseInt(rangeStr);
			}
			attribListToUI.clear();
			attribListToUI.add("OBJECT_GUID");
			attribListToUI.add("SID_STRING");
			attribListToUI.add("DISPLAY_NAME");
			attribListToUI.add("SAM_ACCOUNT_NAME");
			JSONObject matchedSearchCrit = new JSONObject();
			matchedSearchCrit.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
			result = ModifyPhotoListener.getUsers(request, domainName, startIndex, range, attribListToUI, null, matchedSearchCrit, null);
			matchedUserDetails = (JSONArray) result.get("userDetails");
			if (matchedUserObjectIdList.length() == 0) {
                if(!isFilesAsInput)
                {
				    errorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.no_user_matched_warning");
                }
                else if(!isFileSizeExceed){
                    errorMsg = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.no_user_matched_warning_files");
                }
				isSuccess = false;
			} else {
				isSuccess = true;
				errorMsg = "";
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "MGMT_UNIQUE_ID"), uniqueOperationId, 0));
			}
            responseObj.put("isSuccess", isSuccess);
            responseObj.put("message", errorMsg);
            responseObj.put("matchedObjectGUIDList", matchedUserObjectIdList);
            responseObj.put("unMatchedPhotosList", unMatchedPhotosListWithError);
            responseObj.put("matchedUserDetails", matchedUserDetails);
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
                responseObj.put("isSuccess", isSuccess);
                responseObj.put("message", ex.getMessage());
		}finally 
            {
			if(fileInputStream != null)
			{
				fileInputStream.close();
			}
	}
        ClientUtil.writeJSONResponse(response, responseObj);
	}
	
	/**
	 * Starts the bulk photo update for the selected GUIDs through ModifyPhotoListener.doBulkMgmt,
	 * using the fixed report 1038 and the matches stored by the import. isSuccess true is sent
	 * only when doBulkMgmt returns without an exception; failures reply with an empty object.
	 * getOperationStatus reads the results for the same operation id, and stopBulkPhotoMgmt flags
	 * it to stop.
	 */
	public void updateUserWithPhotos(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String uniqueOperationId = requestParams.get("uniqueOperationId").toString();
			JSONArray selectedUsersGuidList = requestParams.getJSONArray("selectedUsersGuidList");
			Integer reportId = 1038;
			String domainName = requestParams.getString("domainName");
			String photoAttributeLdapName = requestParams.getString("photoAttributeLdapName");
            String photoAttribColumnName = requestParams.getString("photoAttribColumnName");
             // The GUID JSON array is copied into a plain String array, the form doBulkMgmt takes.
             String selectedUsers[] = new String[selectedUsersGuidList.length()];
                            for(int i = 0; i<selectedUsersGuidList.length(); i++)
                            {
                                selectedUsers[i] = selectedUsersGuidList.getString(i);
                            }
			ModifyPhotoListener mgmtListener = new ModifyPhotoListener();
             mgmtListener.doBulkMgmt(reportId, selectedUsers, uniqueOperationId, photoAttributeLdapName, photoAttribColumnName, request, domainName, loginId, rb);
			responseObj.put("isSuccess", true);
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);		
   	}	
	
	/**
	 * JSON version of matched-user paging, with start and range defaulting to 1 and 25 when absent
	 * from pageNavigation. quickSearchStr is read with getString, which throws when the key is
	 * missing, so once this point is reached the reply always includes totalUsersCount.
	 */
	public void getMatchedPhotos(HttpServletRequest request, HttpServletResponse response) throws Exception {	
       JSONObject responseObj = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String uniqueOperationId = requestParams.get("uniqueOperationId").toString();	
		    JSONArray matchedUserObjectIdList = requestParams.getJSONArray("matchedUsersGuidList");
		    String domainName = requestParams.getString("domainName");
            String quickSearchStr = requestParams.getString("quickSearchStr");
			JSONObject pageNavigation = requestParams.getJSONObject("pageNavigation");
			int startIndex = pageNavigation.optInt("startIndex", 1);
            int range = pageNavigation.optInt("range", 25);
            ArrayList<String> attribListToUI = new ArrayList<String>();
			attribListToUI.add("OBJECT_GUID");
			attribListToUI.add("SID_STRING");
			attribListToUI.add("DISPLAY_NAME");
			attribListToUI.add("SAM_ACCOUNT_NAME");
			JSONObject matchedSearchCrit = new JSONObject();
			matchedSearchCrit.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
			JSONObject result = ModifyPhotoListener.getUsers(request, domainName, startIndex, range, attribListToUI, null, matchedSearchCrit, quickSearchStr);
            JSONArray matchedUserDetails = new JSONArray();
			if(result.has("userDetails"))
            {
                matchedUserDetails = (JSONArray) result.get("userDetails");
            }
           JSONArray matchedGUIDList = null;
			responseObj.put("userDetails", matchedUserDetails);
			if(quickSearchStr != null)
			{
				responseObj.put("totalUsersCount", result.get("totalUsersCount"));
			}
			if(matchedGUIDList != null)
			{
				responseObj.put("matchedGUIDList", matchedGUIDList);
			}
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);        
	}

    	/**
    	 * JSON single-photo update with the fixed report 1038. fileExtn is optional; when given it
    	 * must pass isImageFileExtn, otherwise the reply is isSuccess false with the localized
    	 * message in resultStr. Missing crop values default to 0.
    	 */
    	public void updateSinglePhoto(HttpServletRequest request, HttpServletResponse response) throws Exception {	
        JSONObject responseObj = new JSONObject();
        try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String sidString = requestParams.getString("sidString");
            String objectGuid = requestParams.getString("objectGuid");
            String samAccountName = requestParams.getString("samAccountName");
            String domainName = requestParams.getString("domainName");
            String photoAttribute = requestParams.getString("photoAttribute");
            Integer reportId = 1038;
            String uniqueOperationId = requestParams.get("uniqueOperationId").toString();
            String fileExtn = null;
            if(requestParams.has("fileExtn"))
            {
                fileExtn = requestParams.optString("fileExtn");
            }
            String returnMsg = null;
            if (fileExtn != null && !isImageFileExtn(fileExtn)) {
				Locale locale = request.getLocale();
				returnMsg = DWRUtil.getMessageString("admp.mgmt.user_mgmt.photo_mgmt.alert_please_select_valid_image", "", locale);
			}	
            if(returnMsg == null)
        {
            	int x, y, w, h;
			x = requestParams.optInt("x",0);
			y = requestParams.optInt("y",0);
			w = requestParams.optInt("w",0);
			h = requestParams.optInt("h",0);
            	ModifyPhotoListener mgmtListener = new ModifyPhotoListener();
            	responseObj = mgmtListener.updateSinglePhoto(domainName, loginId, reportId, uniqueOperationId, request, sidString, objectGuid, samAccountName, photoAttribute, fileExtn, x, y, w, h, rb);	
            }
            else
        {
                responseObj.put("isSuccess", false);
                responseObj.put("resultStr",returnMsg);
            }	
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);        
	}
	
	    /**
	     * Removes one user's photo attribute through ModifyPhotoListener with the fixed report
	     * 1038, replying with the listener's JSON or an empty object on failure.
	     */
	    public void removeUserPhoto(HttpServletRequest request, HttpServletResponse response) throws Exception {	
        JSONObject responseObj = new JSONObject();
        try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
          	String sidString = requestParams.getString("sidString");
            String objectGuid = requestParams.getString("objectGuid");
            String samAccountName = requestParams.getString("samAccountName");
            String domainName = requestParams.getString("domainName");
            String photoAttribute = requestParams.getString("photoAttribute");
            Integer reportId = 1038;
            ModifyPhotoListener mgmtListener = new ModifyPhotoListener();
			responseObj = mgmtListener.removeUserPhoto(domainName, loginId, reportId, request, sidString, objectGuid, samAccountName, photoAttribute, rb);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
         ClientUtil.writeJSONResponse(response, responseObj);            
	}
	
	/**
	 * JSON version of getOperationStatus with the same completion rule, sorting and result
	 * mapping; it also selects the user table's UNIQUE_ID.
	 */
	public void getOperationStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String uniqueOperationId = requestParams.get("uniqueOperationId").toString();
			boolean isCompleted = false;
			JSONArray resultList = new JSONArray();
			boolean isAllSuccess = true;
			String successMessage = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.user_photo_updated_successfully");
			if (uniqueOperationId != null && !uniqueOperationId.trim().equals("")) {
				SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtTempTable"));
				Join join = new Join("ADSMPhotoMgmtTempTable", "ADSMUserGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
				query.addJoin(join);
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "MGMT_UNIQUE_ID"), uniqueOperationId, 0);
				if (ModifyPhotoListener.operationStatusHash.get(uniqueOperationId) == null) {
					isCompleted = true;
					crit = crit.and(new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "RESULT"), null, 1));
				}
				else
				{
					query.addSortColumn(new SortColumn("ADSMPhotoMgmtTempTable", "RESULT", false));
				}
				query.addSortColumn(new SortColumn("ADSMUserGeneralDetails", "DISPLAY_NAME", true));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "UNIQUE_ID"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "RESULT"));
				query.addSelectColumn(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISPLAY_NAME"));
				query.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if (dataObj != null && !dataObj.isEmpty()) {
					Iterator it = dataObj.getRows("ADSMUserGeneralDetails");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						JSONObject resultData = new JSONObject();
						resultData.put("SAM_ACCOUNT_NAME", (String) row.get("SAM_ACCOUNT_NAME"));
						resultData.put("DISPLAY_NAME", (String) row.get("DISPLAY_NAME"));

						String guidStr = (String) row.get("OBJECT_GUID");
						Row pRow = dataObj.getRow("ADSMPhotoMgmtTempTable", new Criteria(Column.getColumn("ADSMPhotoMgmtTempTable", "OBJECT_GUID"), guidStr, 0));
						String result = (String) pRow.get("RESULT");
						if (result != null && result.equals("SUCCESS")) {
							result = successMessage;
						} else {
							isAllSuccess = false;
						}
						resultData.put("RESULT", (result != null ? result : ""));
						resultList.put(resultData);
					}
				}
			}
			responseObj.put("resultDetails", resultList);
			responseObj.put("isCompleted", isCompleted);
			responseObj.put("isAllSuccess", isAllSuccess);
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);		
   	}	

	/**
	 * JSON version of deleteCachedPhoto. getLong throws when photoUniqueId is missing or not
	 * numeric, so the null check always passes once reached; on success the reply carries
	 * isSuccess true and the id.
	 */
	public void deleteCachedPhoto(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long photoUniqueId = requestParams.getLong("photoUniqueId");
			if (photoUniqueId != null) {
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtImportedPhotos", "UNIQUE_ID"), photoUniqueId, 0);
				DataObject photoDO = CommonUtil.getPersistence().get("ADSMPhotoMgmtImportedPhotos", crit);
				if (!photoDO.isEmpty()) {
					Row r = photoDO.getRow("ADSMPhotoMgmtImportedPhotos");
					String filePath = (String) r.get("FILE_PATH");
					if (filePath != null && !filePath.equals("-")) {
						File file = new File(filePath);
						file.delete();
					}
					CommonUtil.getPersistence().delete(crit);
				}
			}
			responseObj.put("isSuccess",true);
			responseObj.put("photoUniqueId",photoUniqueId);
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);		
	}
	
	/**
	 * JSON version of stopBulkPhotoMgmt; it changes only an existing operationStatusHash entry and
	 * always replies with an empty object.
	 */
	public void stopBulkPhotoMgmt(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try
		{
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			String uniqueOperationId = requestParams.get("uniqueOperationId").toString();
			String opStatus = ModifyPhotoListener.operationStatusHash.get(uniqueOperationId);
			if (opStatus != null) {
				ModifyPhotoListener.operationStatusHash.put(uniqueOperationId, "STOP");
			}
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);	
	}
	
	/**
	 * Exports bulk update results through ADMPExportFactory instead of JasperReports. Rows,
	 * columns and the extra STATUS column are built as in the Struts version, and the generation
	 * time is formatted with this login's date format. No JSON reply is written here; when the
	 * factory returns no exporter for exportType nothing is exported, though the audit entry is
	 * still recorded when enabled.
	 */
	public void exportResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Locale locale = request.getLocale();
			String uniqueOperationId = requestParams.get("uniqueOperationId").toString();
			String domainName = requestParams.getString("domainName");
			String exportType = requestParams.getString("exportType");
            Integer reportId = 1038;
			String reportName = rb.getString("admp.mgmt.user_mgmt.export.modify_photo_attribute");
			Map inputParams = new HashMap();
			inputParams.put("domain", domainName);
			inputParams.put("loginId", loginId);
			inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));
			inputParams.put("actionTxt", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
			inputParams.put("modifyType", reportName);
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            String genTime = DateTimeUtil.getDateFormat(loginId).format(new Long(System.currentTimeMillis()));
			inputParams.put("date", genTime);
			String exportFileName = "ModifyPhotoResult";
			inputParams.put("fileName", exportFileName);
			ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
			ArrayList list = ModifyPhotoListener.getUserInfoForExport(uniqueOperationId, attributeList, rb);
			Properties props = new Properties();
			props.put("ATTRIB_COLUMN_NAME", "STATUS");
			props.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
			props.put("ATTRIB_LDAP_NAME", "status");
			props.put("ATTRIB_ID", 100000);
			props.put("RELATIONAL_TYPE", 0);
			attributeList.add(props);
			Hashtable multipleValuesSids = new Hashtable();

			inputParams.put("reportName", reportName);
			// Column widths are computed first, using the serial-number setting from ExportUtil,
			// and handed to the export data source.
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList, list, multipleValuesSids, exportType, request, ExportUtil.getShowSerialNo(), rb);

			// Setting Export Data source
			ExportDataSource exportDS = new ExportDataSource(inputParams, attributeList, list, multipleValuesSids, columnWidths, null); // No I18N
			exportDS.handleRequestAndResponseParameters(request, response, exportType); // No I18N
			ADMPExportFactory aef = new ADMPExportFactory(); // Creating a new Export factory
			ADMPExport exportObj = aef.createExportInstance(exportType);
			if (exportObj != null) {
				exportObj.startCustomExport(exportDS);
			}
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(),
						"admp.deleg.hdt_deleg.cre_role.text.ad_management", "admp.mgmt.user_mgmt.export.modify_photo_attribute", reportId, "-", Boolean.FALSE, (exportFileName + "." + exportType), exportType.toLowerCase(), "-", list.size()); // No I18N
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
}
