package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the ADMX/ADML files copied to logs/tempGpo/<domain> and stores their categories and
 * policies in GPOSettingFolderDetails, GPORegSetting and GPORegSettingKey, with the display
 * names of every available language in the per-language child tables.
 */
public class GPODbData {

	private static Logger logger = Logger.getLogger(GPODbData.class.getName());

	private static final String COMP_CONFIG_KEY = "admp.mgmt.gpo_mgmt.folder_name_comp_config";
	private static final String USER_CONFIG_KEY = "admp.mgmt.gpo_mgmt.folder_name_user_config";
	// ADMX folders are plain setting folders, none of the typed folders of GPOConstants.
	private static final Integer ADMX_FOLDER_TYPE = 0;
	// Per-domain setting folders take ids above 20000.
	private static final long MIN_FOLDER_ID = 20001L;

	public static Properties populate(String domainName, String productHome, Properties domainStatus, AdventNetResourceBundle rb) {
		Properties details = new Properties();
		try {
			File sourceDir = new File(productHome + File.separator + "logs" + File.separator + "tempGpo" + File.separator + domainName);
			File[] admxFiles = sourceDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".admx"));
			if (admxFiles == null || admxFiles.length == 0) {
				details.setProperty("status", "error");
				details.setProperty("msg", rb.getString("admp.mgmt.gpo_mgmt_no_admx_files_found"));
				return details;
			}

			// Languages whose ADML folder was copied, in culture form ("en-US")
			ArrayList<String> langs = new ArrayList<String>();
			HashMap<String, File> langDirs = new HashMap<String, File>();
			File[] subDirs = sourceDir.listFiles(File::isDirectory);
			for (String lang : GPOMgmtUtil.SUPPORTED_LANGS) {
				for (int i = 0; subDirs != null && i < subDirs.length; i++) {
					// Folder names match the supported languages in any case. The language keeps
					// its SUPPORTED_LANGS spelling, and only the first matching folder is used.
					if (subDirs[i].getName().equalsIgnoreCase(lang) && !langs.contains(lang)) {
						langs.add(lang);
						langDirs.put(lang, subDirs[i]);
					}
				}
			}
			if (langs.isEmpty()) {
				details.setProperty("status", "error");
				details.setProperty("msg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
				return details;
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			// A file that carries a DOCTYPE declaration fails to parse and is skipped by the
			// per-file catch.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();

			// String tables per language: string id -> text
			HashMap<String, HashMap<String, String>> strings = new HashMap<String, HashMap<String, String>>();
			for (String lang : langs) {
				HashMap<String, String> table = new HashMap<String, String>();
				File[] admlFiles = langDirs.get(lang).listFiles((dir, name) -> name.toLowerCase().endsWith(".adml"));
				for (int i = 0; admlFiles != null && i < admlFiles.length; i++) {
					// A file that cannot be parsed is logged and skipped, and the other files are
					// still read.
					try {
						NodeList list = builder.parse(admlFiles[i]).getElementsByTagName("string");
						for (int j = 0; j < list.getLength(); j++) {
							Element e = (Element) list.item(j);
							table.put(e.getAttribute("id"), e.getTextContent());
						}
					} catch (Exception e) {
						logger.log(Level.WARNING, "Unable to read " + admlFiles[i].getName(), e);
					}
				}
				strings.put(lang, table);
			}

			// Categories: name -> {displayName key, parent name}; policies in file order
			HashMap<String, String[]> categories = new HashMap<String, String[]>();
			ArrayList<Element> policies = new ArrayList<Element>();
			for (int i = 0; i < admxFiles.length; i++) {
				domainStatus.put(domainName + "_msg", admxFiles[i].getName());
				try {
					Document doc = builder.parse(admxFiles[i]);
					NodeList list = doc.getElementsByTagName("category");
					for (int j = 0; j < list.getLength(); j++) {
						Element e = (Element) list.item(j);
						// A category name found in several files keeps the entry from the last
						// file read.
						categories.put(e.getAttribute("name"), new String[] { stringId(e.getAttribute("displayName")), parentRef(e) });
					}
					list = doc.getElementsByTagName("policy");
					for (int j = 0; j < list.getLength(); j++) {
						policies.add((Element) list.item(j));
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Unable to read " + admxFiles[i].getName(), e);
				}
			}

			for (String lang : langs) {
				// "en-US" becomes the table suffix "en_US".
				String suffix = lang.replace("-", "_");
				GPOMgmtUtil.chkAndCreateGpoTables(rb, "GPOSettingFolderDetails", "GPOSettingFolderDetails_" + suffix);
				GPOMgmtUtil.chkAndCreateGpoTables(rb, "GPORegSetting", "GPORegSetting_" + suffix);
			}

			// Ids for this run start at each table's next free id. Folder ids never go below
			// MIN_FOLDER_ID, so an empty folder table starts at 20001. Every id is used once and
			// then incremented, so no two rows of one run share an id.
			long folderId = Math.max(MIN_FOLDER_ID, GPOMgmtUtil.getUniqueIdForTable("GPOSettingFolderDetails", "FOLDER_ID"));
			long settingId = GPOMgmtUtil.getUniqueIdForTable("GPORegSetting", "REG_SETTING_ID");
			long keyId = GPOMgmtUtil.getUniqueIdForTable("GPORegSettingKey", "REG_SETTING_KEY_ID");

			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

			// The computer and user trees each get their own copy of the categories
			for (int tree = 0; tree <= 1; tree++) {
				boolean isMachine = (tree == 0);
				String rootKey = isMachine ? COMP_CONFIG_KEY : USER_CONFIG_KEY;
				long rootId = folderId++;
				// The root has parent -1. With no string tables passed, it takes the resource text
				// of rootKey as its name in every language.
				addFolder(dataObj, rootId, -1L, rootKey, isMachine, domainName, langs, null, rb.getString(rootKey));

				HashMap<String, Long> catIds = new HashMap<String, Long>();
				// All category ids are handed out before any folder row is built. A category whose
				// parent comes later in the map therefore still finds its parent's id.
				for (String name : categories.keySet()) {
					catIds.put(name, folderId++);
				}
				for (String name : categories.keySet()) {
					String[] cat = categories.get(name);
					// A category with no parentCategory, or whose parent is in no ADMX file that
					// was read, hangs under the tree root.
					Long parentId = (cat[1] != null && catIds.containsKey(cat[1])) ? catIds.get(cat[1]) : Long.valueOf(rootId);
					addFolder(dataObj, catIds.get(name), parentId, cat[0], isMachine, domainName, langs, strings, name);
				}

				for (Element policy : policies) {
					String cls = policy.getAttribute("class");
					// A policy of class Both is stored twice, once in each tree, with a new
					// REG_SETTING_ID and key id each time.
					boolean inTree = "Both".equalsIgnoreCase(cls) || (isMachine ? "Machine".equalsIgnoreCase(cls) : "User".equalsIgnoreCase(cls));
					if (!inTree) {
						continue;
					}
					String parentName = parentRef(policy);
					Long parentId = (parentName != null && catIds.containsKey(parentName)) ? catIds.get(parentName) : Long.valueOf(rootId);
					String nameKey = stringId(policy.getAttribute("displayName"));
					String helpKey = stringId(policy.getAttribute("explainText"));

					Row r = new Row("GPORegSetting");
					r.set("REG_SETTING_ID", settingId);
					r.set("PARENT_ID", parentId);
					r.set("REG_SETTING_I18N_KEY", nameKey);
					r.set("SETTING_PATH_I18N_KEY", parentName);
					r.set("HELP_TEXT", helpKey);
					NodeList supported = policy.getElementsByTagName("supportedOn");
					if (supported.getLength() > 0) {
						r.set("SUPPORTED_FROM", ((Element) supported.item(0)).getAttribute("ref"));
					}
					dataObj.addRow(r);

					for (String lang : langs) {
						HashMap<String, String> table = strings.get(lang);
						Row c = new Row("GPORegSetting_" + lang.replace("-", "_"));
						c.set("REG_SETTING_ID", settingId);
						c.set("REG_SETTING", text(table, nameKey, policy.getAttribute("name")));
						c.set("SETTING_PATH", settingPath(parentName, categories, table, isMachine ? rb.getString(COMP_CONFIG_KEY) : rb.getString(USER_CONFIG_KEY)));
						dataObj.addRow(c);
					}

					Row k = new Row("GPORegSettingKey");
					k.set("REG_SETTING_KEY_ID", keyId++);
					k.set("REG_SETTING_ID", settingId);
					k.set("KEY_PATH", policy.getAttribute("key"));
					dataObj.addRow(k);

					settingId++;
				}
			}

			domainStatus.put(domainName + "_msg", rb.getString("admp.mgmt.gpo_mgmt.found_store_getting_files"));
			// All collected rows go to the database in this one call, so a failure before it
			// stores none of them.
			CommonUtil.getPersistence().add(dataObj);

			details.setProperty("status", "success");
			details.put("langs", langs);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to populate GPO settings of " + domainName, e);
			details.setProperty("status", "error");
			// An exception without a message leaves msg unset.
			if (e.getMessage() != null) {
				details.setProperty("msg", e.getMessage());
			}
		}
		return details;
	}

	private static void addFolder(DataObject dataObj, long id, Long parentId, String nameKey, boolean isMachine, String domainName,
			ArrayList<String> langs, HashMap<String, HashMap<String, String>> strings, String fallbackName) throws Exception {
		Row r = new Row("GPOSettingFolderDetails");
		r.set("FOLDER_ID", id);
		r.set("PARENT_ID", parentId);
		r.set("FOLDER_NAME_I18N_KEY", nameKey);
		r.set("FOLDER_TYPE", ADMX_FOLDER_TYPE);
		r.set("IS_MACHINE_FOLDER", isMachine);
		r.set("DOMAIN_NAME", domainName);
		dataObj.addRow(r);
		for (String lang : langs) {
			Row c = new Row("GPOSettingFolderDetails_" + lang.replace("-", "_"));
			c.set("FOLDER_ID", id);
			c.set("FOLDER_NAME", strings == null ? fallbackName : text(strings.get(lang), nameKey, fallbackName));
			dataObj.addRow(c);
		}
	}

	// "$(string.Id)" -> "Id"
	private static String stringId(String ref) {
		if (ref != null && ref.startsWith("$(string.") && ref.endsWith(")")) {
			// "$(string." is 9 characters long, so "$(string.Foo)" gives "Foo". Any other value,
			// null included, is returned as it is.
			return ref.substring(9, ref.length() - 1);
		}
		return ref;
	}

	// Name of the parentCategory of a category or policy, without its namespace prefix
	private static String parentRef(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "parentCategory".equals(((Element) n).getTagName())) {
				String ref = ((Element) n).getAttribute("ref");
				int idx = ref.indexOf(':');
				// A ref of "windows:System" gives "System", and a ref without a colon is kept
				// whole. Only the first parentCategory child counts.
				return idx >= 0 ? ref.substring(idx + 1) : ref;
			}
		}
		return null;
	}

	private static String text(HashMap<String, String> table, String key, String fallback) {
		String value = (key == null) ? null : table.get(key);
		// A null key, or an id missing or empty in this language's table, falls back. Every
		// language row still gets a name even when its ADML lacks the string.
		return (value == null || value.isEmpty()) ? fallback : value;
	}

	private static String settingPath(String category, HashMap<String, String[]> categories, HashMap<String, String> table, String rootName) {
		StringBuilder path = new StringBuilder();
		int depth = 0;
		// The depth limit ends the walk after 50 levels, so a parent chain that loops back on
		// itself cannot run forever.
		while (category != null && categories.containsKey(category) && depth++ < 50) {
			String[] cat = categories.get(category);
			// Each level goes in front of the ones already added, so the path reads from the root
			// down: rootName + "/System/Logon" for a policy in Logon under System.
			path.insert(0, "/" + text(table, cat[0], category));
			category = cat[1];
		}
		return rootName + path;
	}
}
