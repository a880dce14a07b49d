/*
 * Persists archive locations in an INI file whose path comes from the environment, with one
 * section per location holding path, blocks_count, size and state keys. The static load methods
 * open the file and create it and its folders if absent. They either keep its contents or replace
 * them with entries from JSON or with the default archive directory. Every mutating method stores
 * the file right after changing sections. Reading the current location also repairs the states:
 * with none current it promotes the last location that exists on disk, and with several it keeps
 * the last existing one.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Profile.Section;
import org.ini4j.Wini;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveLocationsConfFile {
	private static final File CONF_FILE = Environment.XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.value().toFile();
	private static final String KEY_PREFIX = "ARCHIVE_LOCATION_";

	public static final String CURRENT_STATE = "current";
	public static final String OBSOLETE_STATE = "obsolete";
	public static final String UNDEFINED_STATE = "undefined";

	private Wini confFileHandle;

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	/**
	 * Creating the folders and an empty file lets the first run load without error. Binding the
	 * handle with setFile makes later store calls write back to this file.
	 */
	private ArchiveLocationsConfFile(File confFile) throws Exception {
		confFile.getParentFile().mkdirs();
		confFile.createNewFile();

		this.confFileHandle = new Wini();
		// Multi-option mode keeps repeated keys within a section instead of overwriting them.
		this.confFileHandle.getConfig().setMultiOption(true);
		this.confFileHandle.load(confFile);
		this.confFileHandle.setFile(confFile);
	}

	public static ArchiveLocationsConfFile load() throws Exception {
		CONF_FILE.getParentFile().mkdirs();
		CONF_FILE.createNewFile();

		ArchiveLocationsConfFile archiveLocationsConfFile = new ArchiveLocationsConfFile(CONF_FILE);
		return archiveLocationsConfFile;
	}

	/**
	 * Replaces all sections with the array's locations, in array order. Because each add stores
	 * the file, a bad entry part way through leaves only the entries added before it.
	 */
	public static ArchiveLocationsConfFile load(JSONArray json) throws Exception {
		ArchiveLocationsConfFile archiveLocationsConfFile = new ArchiveLocationsConfFile(CONF_FILE);
		archiveLocationsConfFile.confFileHandle.clear();
		archiveLocationsConfFile.confFileHandle.store();

		int arrLen = json.length();
		for (int i = 0; i < arrLen; i++) {
			archiveLocationsConfFile.add(ArchiveLocation.load(json.getJSONObject(i)));
		}
		archiveLocationsConfFile.confFileHandle.store();

		return archiveLocationsConfFile;
	}

	/**
	 * Replaces the file contents with a single current section for the default archive directory,
	 * with zero blocks and zero size.
	 */
	public static ArchiveLocationsConfFile loadDefaultLocation() throws Exception {
		ArchiveLocationsConfFile archiveLocationsConfFile = new ArchiveLocationsConfFile(CONF_FILE);
		archiveLocationsConfFile.confFileHandle.clear();
		archiveLocationsConfFile.confFileHandle.store();

		archiveLocationsConfFile.add(ArchiveLocation.loadDefault());
		archiveLocationsConfFile.confFileHandle.store();

		return archiveLocationsConfFile;
	}	
	
	public void add(ArchiveLocation archiveLocationBean) throws Exception {
		// The key is based on the section count, e.g. with 2 sections the new key is
		// ARCHIVE_LOCATION_3; the number is raised until it matches no existing name.
		int keyNumber = this.confFileHandle.size() + 1;
		while (this.confFileHandle.containsKey(KEY_PREFIX + keyNumber)) {
			keyNumber++;
		}
		String newKey = KEY_PREFIX + keyNumber;
		archiveLocationBean.fillSection(this.confFileHandle.add(newKey));
		this.confFileHandle.store();
	}

	/**
	 * Paths are compared after normalisation, using the platform's rule on letter case. The
	 * matching section becomes current and all others obsolete. If no section matches, the
	 * location is appended with its own state, which is current when it comes from load(String) or
	 * loadDefault.
	 */
	public void changeCurrentArchiveLocationTo(ArchiveLocation archiveLocation) throws Exception {
		boolean foundPath = false;
		for (Section section : this.confFileHandle.values()) {
			if (FilenameUtils.equalsNormalizedOnSystem(section.get("path"), archiveLocation.path())) {
				section.put("state", CURRENT_STATE);
				foundPath = true;
			} else {
				section.put("state", OBSOLETE_STATE);
			}
		}
		this.confFileHandle.store();
		if (!foundPath) {
			this.add(archiveLocation);
		}
	}

	/**
	 * Only the first matching section is removed; the break also stops iteration over the
	 * collection just modified. An unknown path changes nothing.
	 */
	public void remove(String archiveLocation) throws Exception {
		for (Section section : this.confFileHandle.values()) {
			if (FilenameUtils.equalsNormalizedOnSystem(section.get("path"), archiveLocation)) {
				this.confFileHandle.remove(section);
				this.confFileHandle.store();
				break;
			}
		}
	}

	/**
	 * Returns paths in section order as stored, without normalising them again.
	 */
	public ArrayList<String> getArchiveLocations() {
		ArrayList<String> archiveLocationList = new ArrayList<String>();
		for (Section section : this.confFileHandle.values()) {
			archiveLocationList.add(section.get("path"));
		}
		return archiveLocationList;
	}

	/**
	 * Returns null when no section is current and none can be made current.
	 */
	public String getCurrentArchiveLocation() throws IOException {
		Section currentArchivePathSection = getCurrentArchiveLocationSection();
		return currentArchivePathSection == null ? null : currentArchivePathSection.get("path");
	}

	/**
	 * Adds the delta to the stored count, for example a stored 5 plus 3 writes 8. Nothing happens
	 * when there is no current location.
	 */
	public void updateCurrentArchiveLocationBlockCount(int blockCount) throws IOException {
		Section currentArchivePathSection = getCurrentArchiveLocationSection();

		if (currentArchivePathSection != null) {
			currentArchivePathSection.put("blocks_count",
					currentArchivePathSection.get("blocks_count", Integer.valueOf(0), int.class) + blockCount);
			this.confFileHandle.store();
		}
	}

	private Section getCurrentArchiveLocationSection() throws IOException {
		Section currentArchivePathSection = null;
		ArrayList<Section> archiveLocationList = (ArrayList<Section>) this.confFileHandle.values();
		ArrayList<Integer> curArchLocations = new ArrayList<Integer>();
		// Records the index of each current section; with exactly one current section, that one is
		// returned.
		for (int i = 0; i < archiveLocationList.size(); i++) {
			if ((archiveLocationList.get(i).get("state")).equalsIgnoreCase(CURRENT_STATE)) {
				curArchLocations.add(Integer.valueOf(i));
				currentArchivePathSection = archiveLocationList.get(i);
			}
		}
		if (curArchLocations.size() == 0) {
			// if no current path, make the last existing one current
			for (int i = archiveLocationList.size() - 1; i >= 0; i--) {
				// Existence is checked on disk, so a location whose directory is gone is skipped.
				// If none exist, nothing changes and null is returned.
				if (new File(archiveLocationList.get(i).get("path")).exists()) {
					archiveLocationList.get(i).put("state", "current");
					this.confFileHandle.store();
					currentArchivePathSection = archiveLocationList.get(i);
					break;
				}
			}
		} else if (curArchLocations.size() > 1) {
			// more than 1 current path, make the last existing one current and the
			// ones before it obsolete
			boolean foundCurrent = false;
			// Example: current at indexes 1, 3 and 4, with 4 missing on disk. Index 4 is skipped
			// and keeps its current state, 3 is returned, and 1 becomes obsolete. If none exist,
			// the last current section from the first loop is returned.
			for (int i = curArchLocations.size() - 1; i >= 0; i--) {
				if (foundCurrent) {
					archiveLocationList.get(curArchLocations.get(i)).put("state", "obsolete");
				} else if (new File(archiveLocationList.get(curArchLocations.get(i)).get("path"))
						.exists()) {
					currentArchivePathSection = archiveLocationList.get(curArchLocations.get(i));
					foundCurrent = true;
				}
			}
			this.confFileHandle.store();
		}
		return currentArchivePathSection;
	}

	/**
	 * Each section goes through ArchiveLocation.load, so the exported paths are absolute and have
	 * no trailing separator.
	 */
	public JSONArray toJSON() throws Exception {
		JSONArray json = new JSONArray();
		for (Section section : this.confFileHandle.values()) {
			json.put(ArchiveLocation.load(section).toJSON());
		}
		return json;
	}

	public void logArchiveLocationsInfo() throws Exception {
		for (Section section : this.confFileHandle.values()) {
			ArchiveLocation.load(section).logArchiveLocationInfo();
		}
	}

	/**
	 * In-memory form of one section. Paths set through the setter or the loaders are made absolute
	 * and lose any trailing separator.
	 */
	public static class ArchiveLocation {
		private String path;
		private Integer blocks_count;
		private Long size;
		private String state;

		private ArchiveLocation() {
		}

		public String path() {
			return this.path;
		}

		public void path(String path) {
			// For example, a relative path with a trailing separator is resolved against the
			// working directory and stored without the separator.
			this.path = Paths.get(FilenameUtils.normalizeNoEndSeparator(path)).toAbsolutePath().toString();
		}

		public Integer blocksCount() {
			return this.blocks_count;
		}

		public void blocksCount(Integer blockCount) {
			this.blocks_count = blockCount;
		}

		public Long size() {
			return this.size;
		}

		public void size(Long size) {
			this.size = size;
		}

		public String state() {
			return this.state;
		}

		public void state(String state) {
			this.state = state;
		}


		public static ArchiveLocation loadDefault() throws Exception {
			ArchiveLocation dataRepository = new ArchiveLocation();
			dataRepository.path = FilenameUtils.normalizeNoEndSeparator(Environment.XNODE_DATA_ARCHIVE_DIR.value().toAbsolutePath().toString());
			dataRepository.blocks_count = 0;
			dataRepository.size = 0L;
			dataRepository.state = CURRENT_STATE;
			return dataRepository;
		}


		/**
		 * A new location starts current with zero blocks and zero size; only the path comes from
		 * the argument.
		 */
		public static ArchiveLocation load(String path) throws Exception {
			ArchiveLocation dataRepository = new ArchiveLocation();
			dataRepository.path = FilenameUtils.normalizeNoEndSeparator(Paths.get(path).toAbsolutePath().toString());
			dataRepository.blocks_count = 0;
			dataRepository.size = 0L;
			dataRepository.state = CURRENT_STATE;
			return dataRepository;
		}

		public static ArchiveLocation load(Section section) {
			ArchiveLocation dataRepository = new ArchiveLocation();

			dataRepository.path = Paths.get(FilenameUtils.normalizeNoEndSeparator(section.get("path")))
					.toAbsolutePath().toString();
			dataRepository.blocks_count = section.get("blocks_count", Integer.valueOf(0), int.class);
			dataRepository.size = section.get("size", Integer.valueOf(0), long.class);
			dataRepository.state = section.get("state", UNDEFINED_STATE);

			return dataRepository;
		}

		/**
		 * Only path is required, and getString throws when it is absent. blocks_count, size and
		 * state fall back to 0, 0 and undefined.
		 */
		public static ArchiveLocation load(JSONObject json) throws Exception {
			ArchiveLocation dataRepository = new ArchiveLocation();

			dataRepository.path = Paths.get(FilenameUtils.normalizeNoEndSeparator(json.getString("path")))
					.toAbsolutePath().toString();
			dataRepository.blocks_count = Integer.valueOf(json.optInt("blocks_count", 0));
			dataRepository.size = Long.valueOf(json.optLong("size", 0L));
			dataRepository.state = json.optString("state", UNDEFINED_STATE);

			return dataRepository;
		}
		
		
		/**
		 * Copies every field except the path, so the receiver keeps the location it names.
		 */
		public void update(ArchiveLocation repositoryBean) throws Exception {
			this.blocks_count = repositoryBean.blocksCount();
			this.size = repositoryBean.size();
			this.state = repositoryBean.state();
		}

		/**
		 * Writes the fields under the same key names the loaders read, and returns the section.
		 */
		public Section fillSection(Section section) throws JSONException {
			section.put("path", path);
			section.put("blocks_count", blocks_count);
			section.put("size", size);
			section.put("state", state);
			return section;
		}

		/**
		 * A null field leaves its key out of the object, so load(JSONObject) later falls back to
		 * that key's default.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();

			json.put("path", this.path);
			json.put("blocks_count", this.blocks_count);
			json.put("size", this.size);
			json.put("state", this.state);

			return json;
		}

		public void logArchiveLocationInfo() {
			ArchiveLocationsConfFile.LOGGER.info("------------------------------------------------");
			ArchiveLocationsConfFile.LOGGER.info(" ACHIVE LOCATION - " + path);
			ArchiveLocationsConfFile.LOGGER.info("------------------------------------------------");
			ArchiveLocationsConfFile.LOGGER.info(" # blocks_count :: " + blocks_count);
			ArchiveLocationsConfFile.LOGGER.info(" # size :: " + size);
			ArchiveLocationsConfFile.LOGGER.info(" # state :: " + state);
			ArchiveLocationsConfFile.LOGGER.info("------------------------------------------------");
		}
	}
}
