package com.calvodex.rmp.respository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.respository.cloud.s3.S3StorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the backup repositories (table RMPStorageRepository), checks that they can be reached and
 * how much room is left, and keeps the repository config file that the storage layer reads in step
 * with the table.
 */
public class RepositoryUtil {

	private static final String TABLE = "RMPStorageRepository";

	/** The repository config file read by the storage layer. */
	public static final String REPOSITORY_CONFIG_XML = RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "RepositoryConfig.xml";

	private static final long GB = 1024L * 1024L * 1024L;

	/**
	 * Every column of the repository's row; an empty object when there is none.
	 */
	public static JSONObject getRepositoryDetails(Long repositoryId) {
		JSONObject details = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn(TABLE, "REPOSITORY_ID"), repositoryId, 0);
			DataObject dobj = CommonUtil.getPersistence().get(TABLE, criteria);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow(TABLE);
				List<?> columns = row.getColumns();
				for (Object column : columns) {
					// Null columns are left out, so callers read with opt or has.
					Object value = row.get((String) column);
					if (value != null) {
						details.put((String) column, value);
					}
				}
			}
		} catch (Exception e) {
			// On an error the result can be empty, which looks the same as an unknown repository.
			LogWriter.general.severe("Exception in RepositoryUtil.getRepositoryDetails : " + LogWriter.getStackTrace(e));
		}
		return details;
	}

	/**
	 * The stored index of the repository's type in RepositoryConstants.RepositoryTypes; -1 when the
	 * repository is unknown.
	 */
	public static int getRepositoryType(Long repositoryId) {
		// -1 also when the type column is empty or the lookup failed.
		return getRepositoryDetails(repositoryId).optInt("REPOSITORY_TYPE", -1);
	}

	/**
	 * The repository's details with its free space: REPOSITORY_FREE_SPACE (formatted, e.g.
	 * "12.50 GB") and FREE_SPACE in bytes. Only folder repositories have a measurable free space;
	 * for the others it is "0 B".
	 */
	public static JSONObject getStorageRepositoryDetails(Long repositoryId) {
		JSONObject details = getRepositoryDetails(repositoryId);
		long freeSpace = getFreeSpace(details);
		details.put("FREE_SPACE", freeSpace);
		details.put("REPOSITORY_FREE_SPACE", GeneralUtil.formatSize(freeSpace));
		// BACKUP_SIZE defaults to 0, so callers can read it without checking.
		if (!details.has("BACKUP_SIZE")) {
			details.put("BACKUP_SIZE", 0L);
		}
		return details;
	}

	/**
	 * Only these types are folders; the cloud types and unknown types are not.
	 */
	private static boolean isFolderRepository(int repositoryType) {
		return repositoryType == RepositoryConstants.RepositoryTypes.LOCAL.repositoryType
				|| repositoryType == RepositoryConstants.RepositoryTypes.SHARED.repositoryType
				|| repositoryType == RepositoryConstants.RepositoryTypes.ONPREMISES.repositoryType;
	}

	private static long getFreeSpace(JSONObject details) {
		if (!isFolderRepository(details.optInt("REPOSITORY_TYPE", -1)) || !details.has("REPOSITORY_PATH")) {
			return 0L;
		}
		File path = new File(details.getString("REPOSITORY_PATH"));
		// A missing folder gives 0, the same as a full disk, so it fails the watermark check.
		return path.exists() ? path.getUsableSpace() : 0L;
	}

	/**
	 * Measures the repository's free space and compares it with the low watermark (in GB).
	 * Cloud repositories have no such limit. When update is true the measured free space is also
	 * logged.
	 */
	public static JSONObject updateRepositoryUsage(Long repositoryId, boolean update) {
		JSONObject status = new JSONObject();
		JSONObject details = getRepositoryDetails(repositoryId);
		int repositoryType = details.optInt("REPOSITORY_TYPE", -1);
		status.put("REPOSITORY_ID", repositoryId);
		// Non-folder and unknown types are reported available, without any free space keys.
		if (!isFolderRepository(repositoryType)) {
			status.put("FREE_SPACE_AVAILABLE", true);
			return status;
		}
		long freeSpace = getFreeSpace(details);
		status.put("FREE_SPACE", freeSpace);
		status.put("REPOSITORY_FREE_SPACE", GeneralUtil.formatSize(freeSpace));
		// For example a low watermark of 5 needs at least 5,368,709,120 usable bytes.
		status.put("FREE_SPACE_AVAILABLE", freeSpace >= ESConstants.esWatermarkLow * GB);
		// update only controls logging; nothing is stored.
		if (update) {
			LogWriter.general.info("Repository " + repositoryId + " free space : " + status.getString("REPOSITORY_FREE_SPACE"));
		}
		return status;
	}

	/**
	 * The id of the first repository on the product server itself (type LOCAL) that is not deleted;
	 * -1 when there is none.
	 */
	public static Long getLocalRepositoryId() {
		try {
			Criteria criteria = new Criteria(Column.getColumn(TABLE, "REPOSITORY_TYPE"), RepositoryConstants.RepositoryTypes.LOCAL.repositoryType, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "IS_DELETED"), false, 0));
			DataObject dobj = CommonUtil.getPersistence().get(TABLE, criteria);
			Long localId = -1L;
			Iterator<?> rows = dobj.getRows(TABLE);
			while (rows.hasNext()) {
				Long id = (Long) ((Row) rows.next()).get("REPOSITORY_ID");
				// The smallest id wins whatever the row order.
				if (localId == -1L || id < localId) {
					localId = id;
				}
			}
			return localId;
		} catch (Exception e) {
			LogWriter.general.severe("Exception in RepositoryUtil.getLocalRepositoryId : " + LogWriter.getStackTrace(e));
			// -1 on an error as well as when there is no such repository.
			return -1L;
		}
	}

	/**
	 * The number of repositories of each type that are not deleted, keyed by type name, and TOTAL.
	 */
	public static JSONObject getRepositoryCountInfo() {
		JSONObject counts = new JSONObject();
		// Every type name starts at 0, so each is present even without repositories.
		for (RepositoryConstants.RepositoryTypes type : RepositoryConstants.RepositoryTypes.repositoryTypes) {
			counts.put(type.name(), 0);
		}
		int total = 0;
		try {
			Criteria criteria = new Criteria(Column.getColumn(TABLE, "IS_DELETED"), false, 0);
			Iterator<?> rows = CommonUtil.getPersistence().get(TABLE, criteria).getRows(TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String type = RepositoryConstants.RepositoryTypes.getRepositoryType(((Number) row.get("REPOSITORY_TYPE")).intValue());
				// A row with an unknown type index is counted in no type but still in TOTAL, so
				// TOTAL can exceed the sum of the types.
				if (type != null) {
					counts.put(type, counts.getInt(type) + 1);
				}
				total++;
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in RepositoryUtil.getRepositoryCountInfo : " + LogWriter.getStackTrace(e));
		}
		counts.put("TOTAL", total);
		return counts;
	}

	/**
	 * Checks that the repository can be reached: a folder repository's folder (or, for a path id
	 * other than ALL, that data path) must exist and be writable; S3-type storages are validated
	 * with their keys. Returns status, and message on failure.
	 */
	public static JSONObject connectToStorage(Long repositoryId, int repositoryType, Long pathId) {
		JSONObject response = new JSONObject();
		response.put("status", false);
		try {
			if (repositoryType == RepositoryConstants.RepositoryTypes.AWS_S3.repositoryType
					|| repositoryType == RepositoryConstants.RepositoryTypes.WASABI.repositoryType) {
				// S3 and Wasabi repositories are checked by S3StorageUtil and its result is
				// returned as it is; the path id is not used.
				return S3StorageUtil.connectToStorage(repositoryId);
			}
			// The Azure types fall here and always report failure.
			if (!isFolderRepository(repositoryType)) {
				response.put("message", "rmp.exchange.es.connect_repository_failed");
				return response;
			}
			JSONObject details = getRepositoryDetails(repositoryId);
			String path = details.optString("REPOSITORY_PATH", null);
			if (path != null && pathId != null && !pathId.equals(RepositoryConstants.DefaultPathIds.ALL.pathId)
					&& !pathId.equals(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId)) {
				// A data path is a sub-folder named by its id, e.g. path id 12 of C:\repo is
				// C:\repo\12.
				path = path + File.separator + pathId;
			}
			// A repository without REPOSITORY_PATH fails the check.
			File folder = path == null ? null : new File(path);
			if (folder != null && folder.isDirectory() && folder.canWrite()) {
				response.put("status", true);
			} else {
				response.put("message", "rmp.exchange.es.connect_repository_failed");
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in RepositoryUtil.connectToStorage : " + LogWriter.getStackTrace(e));
			// On an exception the message is the exception's text rather than a message key.
			response.put("message", e.getMessage());
		}
		return response;
	}

	/**
	 * Sets the LOCATION of a repository (attribute ID) or of one of its data paths (ID and PATH_ID)
	 * in the repository config file, adding the element when it is not there yet.
	 */
	public static synchronized void updateConfigXML(JSONObject xmlAttributes) throws Exception {
		File configFile = new File(REPOSITORY_CONFIG_XML);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document;
		if (configFile.exists()) {
			document = factory.newDocumentBuilder().parse(configFile);
		} else {
			// With no file yet, a new document with an empty Repositories root is started.
			document = factory.newDocumentBuilder().newDocument();
			document.appendChild(document.createElement("Repositories"));
		}
		// The ID is compared as text, so 7 and "7" find the same element.
		String repositoryId = String.valueOf(xmlAttributes.get("ID"));
		Element repository = findChild(document.getDocumentElement(), "Repository", "ID", repositoryId);
		if (repository == null) {
			repository = document.createElement("Repository");
			repository.setAttribute("ID", repositoryId);
			document.getDocumentElement().appendChild(repository);
		}
		Element target = repository;
		// With a PATH_ID the DataPath is set; without one the repository's own LOCATION is set.
		if (xmlAttributes.has("PATH_ID")) {
			String pathId = String.valueOf(xmlAttributes.get("PATH_ID"));
			target = findChild(repository, "DataPath", "PATH_ID", pathId);
			if (target == null) {
				target = document.createElement("DataPath");
				target.setAttribute("PATH_ID", pathId);
				repository.appendChild(target);
			}
		}
		// A missing LOCATION (or ID above) throws before anything is written, so the file stays
		// unchanged.
		target.setAttribute("LOCATION", xmlAttributes.getString("LOCATION"));

		configFile.getParentFile().mkdirs();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// The whole file is rewritten from the document.
		transformer.transform(new DOMSource(document), new StreamResult(configFile));
	}

	private static Element findChild(Element parent, String tagName, String attribute, String value) {
		NodeList children = parent.getElementsByTagName(tagName);
		for (int i = 0; i < children.getLength(); i++) {
			Element child = (Element) children.item(i);
			// getElementsByTagName searches all descendants, so the parent check keeps the match
			// to direct children.
			if (child.getParentNode() == parent && value.equals(child.getAttribute(attribute))) {
				return child;
			}
		}
		return null;
	}
}
