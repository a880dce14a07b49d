/*
 * Stores, serves and removes one password-protected document per compliance act, and serves
 * bundled sample documents. An upload is wrapped in an encrypted zip under the UploadedDocuments
 * folder of the server home and recorded in the FwComplianceDocuments table, and then the owning
 * policy's percentage analysis is rerun. Removal deletes both the zip and the row, then reruns the
 * same analysis. Reads go through getDocumentInputStream, which extracts the zip to a sibling
 * folder and returns a stream that deletes that folder on close; downloadDocument pipes such a
 * stream to the HTTP response through fillResponse. The zip password is loaded into a static field
 * when the class initializes.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; it holds no per-instance fields, so every method works
 * from the static paths and password.
 */
public class DocumentBasedRuleAnalyzer {

	private static final Logger LOGGER = Logger.getLogger(DocumentBasedRuleAnalyzer.class.getName());
	/**
	 * Every folder path below is built from the server.home system property at class load; if the
	 * property is unset, the text "null" becomes the path prefix.
	 */
	private static final String SERVER_HOME = System.getProperty("server.home");
	private static final String TYPE = "DOCUMENT_FILE";
	/**
	 * Evaluated once during class initialization, so the first use of the class may write a new
	 * password into the persistence configuration. Uploads encrypt with this cached value, while
	 * reads call getPassword again.
	 */
	private static final String PASSWORD = getPassword();
	private static final String SAMPLE_FILE_NAME_EXTENSION = "docx";

	private static final String COMPLIANCE_FOLDER_PATH = SERVER_HOME + File.separator + "Compliance";
	private static final String DOCUMENTS_FOLDER_PATH = COMPLIANCE_FOLDER_PATH + File.separator + "UploadedDocuments";
	private static final String SAMPLE_DOCUMENT_FOLDER_PATH = COMPLIANCE_FOLDER_PATH + File.separator + "SampleDocuments";

	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile DocumentBasedRuleAnalyzer instance = null;

	/**
	 * The first check skips locking once the instance exists; the second check, inside the lock,
	 * stops two racing threads from each creating one.
	 */
	public static DocumentBasedRuleAnalyzer getInstance() {

		if (instance == null) {
			synchronized (DocumentBasedRuleAnalyzer.class) {
				if (instance == null) {
					instance = new DocumentBasedRuleAnalyzer();
				}
			}
		}
		return instance;
	}

	/**
	 * A random UUID string of 36 characters with hyphens, used as a fresh zip password when none
	 * is configured.
	 */
	private static String getUniquePassword() {
		return UUID.randomUUID().toString();
	}

	/**
	 * getPassword relies on the decrypted result equalling the input to detect a stored value that
	 * was never encrypted.
	 */
	public static String getPlainText(final String cipherText) {
		return CryptoUtil.decrypt(cipherText);
	}

	/**
	 * Returns the ComplianceDocumentPassword configuration entry as plain text, or creates and
	 * stores a random one when the entry is null or empty. Either branch may rewrite the
	 * configuration file, so a call can have side effects.
	 */
	public static String getPassword() {

		final String cipherText = PersistenceInitializer.getConfigurationValue("ComplianceDocumentPassword");
		if (cipherText == null || cipherText.isEmpty()) {
			final String plainText = getUniquePassword();
			setPassword(plainText);
			return plainText;
		} else {
			final String plainText = getPlainText(cipherText);
			// the stored value was not encrypted, so store it encrypted
			if (plainText.equals(cipherText)) {
				setPassword(plainText);
			}
			return plainText;
		}
	}

	/**
	 * Encrypts the value, writes it into the extended persistence configuration file and reloads
	 * the configurations so the next getPassword sees it. Any failure is rethrown unchecked;
	 * during static initialization that stops the class from loading.
	 */
	public static void setPassword(String plainText) {

		try {

			final String cipherText = CryptoUtil.encrypt(plainText);
			final HashMap<String, String> confNameVsValue = new HashMap<>();

			confNameVsValue.put("ComplianceDocumentPassword", cipherText);
			ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);

			PersistenceInitializer.loadPersistenceConfigurations();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Writes the plain uploaded document with the given DOCUMENT_ID into folderPath under
	 * fileName. Closing the stream in try-with-resources also removes the temporary extraction
	 * folder. Errors are logged and not rethrown, so callers cannot tell whether the copy
	 * happened.
	 */
	public void copyDecryptedDocumentToFolder(Long fileId, final String fileName, final String folderPath) {
		try (InputStream documentStream = getDocumentInputStream(fileId)) {

			// Without copy options Files.copy fails when the target already exists; that
			// IOException is logged below.
			Files.copy(documentStream, SecurityFileUtil.getPath(folderPath + File.separator + fileName, SERVER_HOME));
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "IOException Occured while Copying Document", e);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "DataAccess Exception Occured while Copying Document", e);
		} catch (BaseStatusCode e) {
			LOGGER.log(Level.SEVERE, "Exception Occured while copying document", e);
		}
	}

	/**
	 * Writes a single entry, described by zipParams, holding all bytes of uploadFile into a new
	 * zip at file, with the password passed to zip4j's ZipOutputStream. Any failure, including an
	 * unreadable source, is rethrown as RuntimeException.
	 */
	public static void createZipFile(final File file, final String password, final ZipParameters zipParams, final File uploadFile) {
		try {
			try (final FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
					final ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream, password.toCharArray())) {
				
				zipOutputStream.putNextEntry(zipParams);
				// Reads the whole source into memory at once, so memory use grows with the upload
				// size.
				zipOutputStream.write(Files.readAllBytes(SecurityFileUtil.getPath(uploadFile.getPath(), SERVER_HOME)));
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Handles an upload for ACT_ID. It answers with status 7427 when the act already has a
	 * document row; otherwise it zips the uploaded DOCUMENT_FILE part, inserts a row and returns
	 * FILE_ID and FILE_NAME.
	 */
	public void uploadDocument(final HttpServletRequest request, final HttpServletResponse response) {

		final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		final ResponseBuilder responseBuilder = new ResponseBuilder();

		try {

			// A missing or non-numeric ACT_ID throws here and reaches the generic catch, which
			// sets status 65535.
			final Long actId = Long.parseLong(requestHandler.getRequestParameter("ACT_ID"));
			SelectQuery selectQuery = getDocumentsQuery();
			selectQuery.setCriteria(new Criteria(new Column("CompliancePolicyAct", "ACT_ID"), actId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// One document per act: any FwComplianceDocuments row for the act means an upload
			// already exists.
			if (dataObject.containsTable("FwComplianceDocuments")) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} else {
				Row layoutRow = dataObject.getFirstRow("ADSLayout");
				final String policyName = (String) layoutRow.get("LAYOUT_NAME");
				// The server name combines layout name and act id. For example, layout "X" and act
				// 12 give X_12.zip, so each act maps to one zip name.
				final String serverZipName = policyName + "_" + actId + ".zip";
				// The path is resolved against the documents folder, which is created on the first
				// upload.
				final File zipPathFile = SecurityFileUtil.getFile(DOCUMENTS_FOLDER_PATH + (File.separator + serverZipName), DOCUMENTS_FOLDER_PATH);

				if (!zipPathFile.getParentFile().exists()) {
					Files.createDirectories(zipPathFile.getParentFile().toPath());
				}

				// An empty result means no file part was found. Nothing is stored then, and the
				// response carries only the builder's default status.
				final JSONObject uploadedFileData = FileUtil.getFileFromRequest(request, TYPE);
				if (!uploadedFileData.isEmpty()) {

					final File uploadedFile = (File) uploadedFileData.get("FILE");
					final String uploadedFileName = uploadedFileData.optString("FILE_NAME", null);

					// Extraction later opens the file by uploadedFileName, so the entry these
					// params describe must carry that name.
					final ZipParameters zipParams = ExportManager.getZipParams(uploadedFileName, "");

					if (!zipPathFile.exists()) {
						FileUtil.deleteFile(zipPathFile);
					}

					createZipFile(zipPathFile, PASSWORD, zipParams, uploadedFile);

					Row newDocumentRow = new Row("FwComplianceDocuments");
					newDocumentRow.set("FILE_NAME", serverZipName);
					newDocumentRow.set("UPLOADED_FILE_NAME", uploadedFileName);
					newDocumentRow.set("ACT_ID", actId);

					final DataObject dobj = new WritableDataObject();
					dobj.addRow(newDocumentRow);
					CommonUtil.getPersistence().add(dobj);
					// The new DOCUMENT_ID is read back by ACT_ID, which depends on the
					// one-document-per-act rule checked above. requireNonNull turns a missing row
					// into an exception for the generic catch.
					final Long fileId = (Long) Objects.requireNonNull(DBUtil.getFirstRow("FwComplianceDocuments", new Criteria(Column.getColumn("FwComplianceDocuments", "ACT_ID"), actId, 0))).get("DOCUMENT_ID");
					CommonUtil.getPersistence().update(dataObject);
					responseBuilder.addKeyPair("FILE_ID", fileId);
					responseBuilder.addKeyPair("FILE_NAME", uploadedFileName);
					Row complianceRow = dataObject.getRow("CompliancePolicy");
					long complianceId = (long) complianceRow.get("POLICY_ID");
					// Reruns the owning policy's percentage analysis so its figures include the
					// new document; the second argument is the negation of IS_PREDEFINED.
					ComplianceHandler.percentageAnalysis(complianceId, !(Boolean) complianceRow.get("IS_PREDEFINED"), true);
				}
			}

		} catch (BaseStatusCode bsc) {

			// A BaseStatusCode thrown by any step becomes the response status itself.
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE, "Exception while uploading document", bsc);
		} catch (Exception ex) {

			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE, "Exception while uploading document", ex);
		}
		// Reached on success and after every caught failure, so the client always gets a status
		// message in its locale.
		CommonUtil.setResponseText(response, responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/**
	 * Starts at ADSLayout and joins CompliancePolicy on LAYOUT_ID, CompliancePolicyAct on
	 * POLICY_ID and FwComplianceDocuments on ACT_ID. Callers add the criteria and check
	 * containsTable("FwComplianceDocuments") to see whether a document row matched.
	 */
	private SelectQuery getDocumentsQuery() {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
		selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
		selectQuery.addJoin(new Join("CompliancePolicy", "CompliancePolicyAct", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
		selectQuery.addJoin(new Join("CompliancePolicyAct", "FwComplianceDocuments", new String[]{"ACT_ID"}, new String[]{"ACT_ID"}, 1));
		// Selects all columns so callers can read rows of every joined table from the one
		// DataObject.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return selectQuery;
	}

	/**
	 * Deletes the zip and the FwComplianceDocuments row for FILE_ID, then reruns the policy's
	 * percentage analysis; an unknown id sets status 7427.
	 */
	public void removeDocument(final HttpServletRequest request, final HttpServletResponse response) {
		final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		final ResponseBuilder responseBuilder = new ResponseBuilder();
		try {

			final long fileID = Long.parseLong(requestHandler.getRequestParameter("FILE_ID"));
			SelectQuery selectQuery = getDocumentsQuery();
			selectQuery.setCriteria(new Criteria(Column.getColumn("FwComplianceDocuments", "DOCUMENT_ID"), fileID, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject.containsTable("FwComplianceDocuments")) {
				Row documentRow = dataObject.getFirstRow("FwComplianceDocuments");
				final String zipFileName = (String) documentRow.get("FILE_NAME");
				// The zip is deleted only when it is a regular file, so a missing file does not
				// stop the row from being removed.
				File serverFile = new File(DOCUMENTS_FOLDER_PATH + File.separator + zipFileName);
				if (serverFile.exists() && !serverFile.isDirectory()) {
					FileUtil.deleteFile(serverFile);
				}
				CommonUtil.getPersistence().delete(documentRow);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			// Runs whether or not a document row was found.
			Row complianceRow = dataObject.getRow("CompliancePolicy"); 
			long complianceId = (long) complianceRow.get("POLICY_ID");
			ComplianceHandler.percentageAnalysis(complianceId, !(Boolean) complianceRow.get("IS_PREDEFINED"), true);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception Occured while Removing Document", ex);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
		CommonUtil.setResponseText(response, responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/**
	 * Extracts the whole zip into a folder named after the zip without its extension, so
	 * PCI_12.zip becomes PCI_12. It returns a stream over the entry named uploadedFileName. The
	 * caller must close the stream, because closing it removes the extracted folder.
	 */
	public InputStream getDocumentInputStream(final String zipFileName, final String uploadedFileName) throws IOException, BaseStatusCode {

		File file = new File(DOCUMENTS_FOLDER_PATH + (File.separator + zipFileName));
		final String zipExtractLocation;
		try (final ZipFile zipFile = new ZipFile(file)) {

			if (zipFile.isEncrypted()) {
				// The password is set only when needed, so an unencrypted zip opens without it.
				zipFile.setPassword(getPassword().toCharArray());
			}
			zipExtractLocation = DOCUMENTS_FOLDER_PATH + (File.separator + FilenameUtils.removeExtension(zipFileName));
			zipFile.extractAll(zipExtractLocation);
		}

		// the extracted files are removed once the stream is closed
		return new FileInputStream(SecurityFileUtil.getFile(zipExtractLocation + File.separator + uploadedFileName, DOCUMENTS_FOLDER_PATH)) {
			@Override
			public void close() throws IOException {
				// The file is closed first so that it is no longer held open while its folder is
				// deleted.
				super.close();
				FileUtil.deleteDir(new File(zipExtractLocation));
			}
		};
	}

	/**
	 * Looks up the zip and original names by DOCUMENT_ID and opens the document. An id with no row
	 * throws status 7427 rather than returning null.
	 */
	public InputStream getDocumentInputStream(Long fileId) throws BaseStatusCode, DataAccessException, IOException {

		SelectQuery selectQuery = getDocumentsQuery();
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwComplianceDocuments", "DOCUMENT_ID"), fileId, 0));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (dataObject.containsTable("FwComplianceDocuments")) {
			Row documentRow = dataObject.getFirstRow("FwComplianceDocuments");
			final String zipFileName = (String) documentRow.get("FILE_NAME");
			final String uploadedFileName = (String) documentRow.get("UPLOADED_FILE_NAME");
			return getDocumentInputStream(zipFileName, uploadedFileName);
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}

	/**
	 * Serves either an uploaded document (DOCUMENT_TYPE UPLOADED, by FILE_ID) or an act's sample
	 * (SAMPLE, by ACT_ID) as an attachment. Once a file has been streamed the method returns
	 * without writing status text, because the body already holds the file. Any other
	 * DOCUMENT_TYPE reaches the final status write with the default status.
	 */
	public void downloadDocument(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		final ResponseBuilder responseBuilder = new ResponseBuilder();
		try {

			ADSResourceBundle rb = I18N.getInstance().getBundle(requestHandler.getLocale());
			if (requestHandler.getRequestParameter("DOCUMENT_TYPE").equals("UPLOADED")) {
				final Long fileId = Long.parseLong(requestHandler.getRequestParameter("FILE_ID"));
				SelectQuery selectQuery = getDocumentsQuery();
				selectQuery.setCriteria(new Criteria(Column.getColumn("FwComplianceDocuments", "DOCUMENT_ID"), fileId, 0));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (dataObject.containsTable("FwComplianceDocuments")) {
					Row documentRow = dataObject.getFirstRow("FwComplianceDocuments");
					final String zipFileName = (String) documentRow.get("FILE_NAME");
					final String uploadedFileName = (String) documentRow.get("UPLOADED_FILE_NAME");
					final String format = FilenameUtils.getExtension(uploadedFileName);

					// The content type is "application/" plus the extension, so report.pdf gives
					// application/pdf. fillResponse closes the extraction stream, which removes
					// the temporary folder.
					fillResponse("application/" + format, uploadedFileName, response, getDocumentInputStream(zipFileName, uploadedFileName));
					return;
				} else {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				}
			} else if (requestHandler.getRequestParameter("DOCUMENT_TYPE").equals("SAMPLE")) {
				final long actID = Long.parseLong(requestHandler.getRequestParameter("ACT_ID"));
				SelectQuery documentQuery = getDocumentsQuery();
				documentQuery.setCriteria(new Criteria(Column.getColumn("CompliancePolicyAct", "ACT_ID"), actID, 0));
				Row actRow = CommonUtil.getPersistence().get(documentQuery).getFirstRow("CompliancePolicyAct");

				if (actRow != null) {

					final String complianceName = (String) actRow.get("ACT_NAME");

					final String contentType = "application/docx";
					// On disk the sample is ACT_NAME plus .docx in SampleDocuments; for example,
					// act "X" reads X.docx. The client sees the ACT_NAME key translated through
					// the locale's bundle, plus .docx.
					fillResponse(contentType, rb.getString(complianceName) + "." + SAMPLE_FILE_NAME_EXTENSION, response, Files.newInputStream(Paths.get(SAMPLE_DOCUMENT_FOLDER_PATH + File.separator + complianceName + "." + SAMPLE_FILE_NAME_EXTENSION)));
				} else {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
				}
				return;
			}
		} catch (IOException ioEx) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
		CommonUtil.setResponseText(response, responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/**
	 * Sets the content type and download headers, then copies the stream into the response body.
	 */
	public void fillResponse(final String contentType, final String downloadFileName, final HttpServletResponse response, final InputStream inputStream) throws IOException {

		response.setContentType(contentType);
		// The filename* form with percent-encoded UTF-8 keeps non-ASCII names intact. URLEncoder
		// encodes spaces as +, so those are turned into %20; the unencoded name is also sent in
		// DOWNLOADED_FILE_NAME.
		response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(downloadFileName, "UTF-8").replace("+", "%20"));
		response.addHeader("DOWNLOADED_FILE_NAME", downloadFileName);
		try (BufferedInputStream bin = new BufferedInputStream(inputStream); BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream())) {
			// The copy runs in 32 KB chunks until read reports end of stream.
			byte[] buff = new byte[32768];
			int len;
			while ((len = bin.read(buff)) > 0) {
				bout.write(buff, 0, len);
			}
		} 
		// The try block has already closed this stream through bin. For the extraction stream,
		// each close call runs the folder deletion again.
		inputStream.close();
	}

}
