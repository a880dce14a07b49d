package com.calvodex.rmp.respository;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The connection of one backup or restore run to a repository, or to one data path of it.
 */
public class RepositoryManager {

	/**
	 * Bytes per GB; the watermark is given in GB.
	 */
	private static final long GB = 1024L * 1024L * 1024L;

	private final Long repositoryId;
	private final int repositoryType;
	private final Long pathId;
	private boolean connected;

	public RepositoryManager(Long repositoryId, int repositoryType) {
		// The default path id ALL checks the repository's main folder.
		this(repositoryId, repositoryType, RepositoryConstants.DefaultPathIds.ALL.pathId);
	}

	public RepositoryManager(Long repositoryId, int repositoryType, Long pathId) {
		this.repositoryId = repositoryId;
		this.repositoryType = repositoryType;
		this.pathId = pathId;
	}

	/** Checks the repository (or data path) can be used; status, and message on failure. */
	public JSONObject connectToStorage() {
		JSONObject status = RepositoryUtil.connectToStorage(repositoryId, repositoryType, pathId);
		// Only an explicit true status marks the run connected; a missing "status" counts as not
		// connected.
		connected = status.optBoolean("status", false);
		return status;
	}

	/**
	 * Ends the use of the repository by this run. Folder and S3 repositories keep no session open, so
	 * only the connection state is dropped.
	 */
	public void disconnectStorage() {
		// Calling this before connecting, or twice, only clears the flag.
		if (connected) {
			LogWriter.general.info("Disconnected from repository " + repositoryId + " (path id " + pathId + ")");
		}
		connected = false;
	}

	/**
	 * Locations of the repository's data paths (from the repository config file) that can no longer
	 * take data: missing, not writable or with less free space than the low watermark.
	 */
	public ArrayList<String> getInactiveDataPaths() {
		ArrayList<String> inactivePaths = new ArrayList<>();
		File configFile = new File(RepositoryUtil.REPOSITORY_CONFIG_XML);
		// With no config file no path is reported inactive.
		if (!configFile.exists()) {
			return inactivePaths;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE is refused, so the file cannot pull in external entities.
			// The failure is logged and the list collected so far is returned.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(configFile);
			NodeList repositories = document.getElementsByTagName("Repository");
			for (int i = 0; i < repositories.getLength(); i++) {
				Element repository = (Element) repositories.item(i);
				// IDs are compared as text: repository 7 matches ID="7", not ID="07".
				if (!String.valueOf(repositoryId).equals(repository.getAttribute("ID"))) {
					continue;
				}
				NodeList dataPaths = repository.getElementsByTagName("DataPath");
				for (int j = 0; j < dataPaths.getLength(); j++) {
					String location = ((Element) dataPaths.item(j)).getAttribute("LOCATION");
					File path = new File(location);
					// For example a low watermark of 10 marks a path with less than 10,737,418,240
					// usable bytes. A missing folder is inactive too.
					if (!path.isDirectory() || !path.canWrite() || path.getUsableSpace() < ESConstants.esWatermarkLow * GB) {
						inactivePaths.add(location);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in RepositoryManager.getInactiveDataPaths : " + LogWriter.getStackTrace(e));
		}
		return inactivePaths;
	}
}
