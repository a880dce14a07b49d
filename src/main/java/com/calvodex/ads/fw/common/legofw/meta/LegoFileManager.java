/*
 * Resolves, once per process, the lists of configuration, column and column-mapping file paths
 * named in LegoFiles.xml under the server's conf/legofw directory. The first getInstance call
 * constructs the instance, and the constructor parses that file three times, once per tag. Each
 * element's path attribute is stored with the conf directory as prefix. The getters hand out these
 * lists afterwards. If parsing fails, the constructor throws, no instance is stored, and the next
 * getInstance call tries again.
 */
package com.calvodex.ads.fw.common.legofw.meta;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSToolkitError;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.TagCriteria;
import com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder.XmlQueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Singleton
public class LegoFileManager {

	/**
	 * volatile lets threads that skip the lock in getInstance see a fully constructed instance.
	 */
	private static volatile LegoFileManager instance;

	private List<String> legoConfigurationFiles;
	private List<String> legoColumnFiles;
	private List<String> legoColumnMappingFiles;

	public static LegoFileManager getInstance() {
		if (instance == null) {
			synchronized (LegoFileManager.class) {
				// Checked again under the lock so that two threads which both saw null build only
				// one instance.
				if (instance == null) {
					instance = new LegoFileManager();
				}
			}
		}
		return instance;
	}

	private LegoFileManager() {
		initialize();
	}

	private void initialize() {
		// If server.home is unset, string concatenation turns the null into the text null at the
		// start of every path.
		String serverHome = System.getProperty("server.home");
		String legoFile = serverHome + File.separator + "conf" + File.separator + "legofw" + File.separator + "LegoFiles.xml";
		try {
			legoConfigurationFiles = new ArrayList<>();
			legoColumnFiles = new ArrayList<>();
			legoColumnMappingFiles = new ArrayList<>();

			TagCriteria configCriteria = new TagCriteria("LegoConfigurationsFile");
			XmlQueryBuilder configBuilder = new XmlQueryBuilder(legoFile, configCriteria);
			List<Map<String, Object>> configElements = configBuilder.getElements();
			for (Map<String, Object> element : configElements) {
				// Elements without a path attribute are skipped. A path is resolved against conf
				// and not against legofw, so a/b.xml becomes server.home/conf/a/b.xml.
				String path = (String) element.get("path");
				if (path != null) {
					legoConfigurationFiles.add(serverHome + File.separator + "conf" + File.separator + path);
				}
			}

			TagCriteria columnsCriteria = new TagCriteria("LegoColumnsFile");
			XmlQueryBuilder columnsBuilder = new XmlQueryBuilder(legoFile, columnsCriteria);
			List<Map<String, Object>> columnsElements = columnsBuilder.getElements();
			for (Map<String, Object> element : columnsElements) {
				String path = (String) element.get("path");
				if (path != null) {
					legoColumnFiles.add(serverHome + File.separator + "conf" + File.separator + path);
				}
			}

			TagCriteria mappingsCriteria = new TagCriteria("LegoColumnMappingsFile");
			XmlQueryBuilder mappingsBuilder = new XmlQueryBuilder(legoFile, mappingsCriteria);
			List<Map<String, Object>> mappingsElements = mappingsBuilder.getElements();
			for (Map<String, Object> element : mappingsElements) {
				String path = (String) element.get("path");
				if (path != null) {
					legoColumnMappingFiles.add(serverHome + File.separator + "conf" + File.separator + path);
				}
			}
		} catch (Exception e) {
			// Any failure while reading any of the three tags is wrapped as
			// ERROR_LOADING_FILE_PATHS, keeping the original exception as the cause.
			throw new ADSException(ADSToolkitError.ERROR_LOADING_FILE_PATHS,"Error loading file paths from LegoFiles.xml", e);
		}
	}

	/**
	 * Returns the stored list itself, so changes one caller makes are seen by every later caller.
	 */
	public List<String> getLegoConfigurationFiles() {
		return legoConfigurationFiles;
	}

	public List<String> getLegoColumnFiles() {
		return legoColumnFiles;
	}

	public List<String> getLegoColumnMappingFiles() {
		return legoColumnMappingFiles;
	}
}
