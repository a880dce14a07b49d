/*
 * Builds a read-only catalogue of entitlement categories from an XML file and answers lookups by
 * id, name, category type and app type. Every public getter first calls lazyLoad, which parses the
 * file on first use under a lock. Only after a load finishes without an exception is the flag set.
 * Each parsed category goes into all four maps, so the maps share the same category objects. A
 * failed load throws RuntimeException to the caller, and a later call tries the load again.
 */
package com.calvodex.ads.fw.grc.registry;

import com.calvodex.ads.fw.grc.constants.EntitlementConstants.EntitlementCategoryConstants;
import com.calvodex.ads.fw.grc.constants.EntitlementConstants.EntitlementCategoryConstants.CategoryType;
import com.calvodex.ads.fw.grc.util.EntitlementUtils;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFAppType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntitlementCategoryRegistry {
	private static final Logger LOGGER = Logger.getLogger(EntitlementCategoryRegistry.class.getName());

	/**
	 * Guards loading together with dataLoaded; the flag is volatile so a thread that sees true
	 * also sees the map entries written before it was set.
	 */
	private static final Object DATA_LOAD_LOCK = new Object();
	private static volatile boolean dataLoaded = false;

	/**
	 * Immutable holder for one category; fields are assigned only in the package-private
	 * constructor, so instances are created only by this registry's parser.
	 */
	public static class EntitlementCategory {
		Long categoryId;
		String categoryName;
		EntitlementCategoryConstants.CategoryType categoryType;
		APFAppType appType;
		String handlerClass;
		boolean isMultiValued;

		EntitlementCategory(Long categoryId, String categoryName, EntitlementCategoryConstants.CategoryType categoryType,
							APFAppType appType, String handlerClass, boolean isMultiValued) {
			this.categoryId = categoryId;
			this.categoryName = categoryName;
			this.categoryType = categoryType;
			this.appType = appType;
			this.handlerClass = handlerClass;
			this.isMultiValued = isMultiValued;
		}

		@Override
		public String toString() {
			// Prints only id and name, leaving out type, app type, handler class and the
			// multi-valued flag.
			return "EntitlementCategory{" + "categoryId=" + categoryId + ", categoryName='" + categoryName + '\'' + '}';
		}

		public Long getCategoryId() {
			return categoryId;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public EntitlementCategoryConstants.CategoryType getCategoryType() {
			return categoryType;
		}

		public APFAppType getAppType() {
			return appType;
		}

		public String getHandlerClass() {
			return handlerClass;
		}

		public boolean isMultiValued() {
			return isMultiValued;
		}
	}

	/**
	 * All four maps are filled only inside loadEntitlementCategories; ConcurrentHashMap rejects
	 * null keys and values.
	 */
	private static final Map<String, EntitlementCategory> CATEGORY_NAME_VS_CATEGORY = new ConcurrentHashMap<>();
	private static final Map<Long, EntitlementCategory> CATEGORY_ID_VS_CATEGORY = new ConcurrentHashMap<>();
	private static final Map<EntitlementCategoryConstants.CategoryType, List<EntitlementCategory>> CATEGORY_TYPE_VS_CATEGORIES = new ConcurrentHashMap<>();
	private static final Map<APFAppType, List<EntitlementCategory>> APP_TYPE_VS_CATEGORIES = new ConcurrentHashMap<>();

	/**
	 * Double-checked locking: the outer check skips the lock once loaded, and the inner check
	 * stops a thread that waited on the lock from parsing the file a second time.
	 */
	private static void lazyLoad() {
		if (dataLoaded) {
			return;
		}
		synchronized (DATA_LOAD_LOCK) {
			if (dataLoaded) {
				return;
			}
			loadEntitlementCategories();
			dataLoaded = true;
		}
	}

	private static void loadEntitlementCategories() {
		try {
			File xmlFile = new File(EntitlementUtils.getEntitlementCategoryFilePath());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With this feature a document that contains any DOCTYPE fails to parse; a parser
			// without these features throws ParserConfigurationException, which the catch below
			// wraps.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
					true); // Disallow DTDs entirely
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbf.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();

			// Each element with this tag is read as one category, even though the tag name is
			// plural.
			NodeList nodeList = doc.getElementsByTagName("EntitlementCategories");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					EntitlementCategory category = getEntitlementCategory(element);

					// A repeated id or name replaces the earlier entry in these two maps, but both
					// copies are still appended to the type and app lists below.
					CATEGORY_ID_VS_CATEGORY.put(category.getCategoryId(), category);
					CATEGORY_NAME_VS_CATEGORY.put(category.getCategoryName(), category);

					// If the type or app lookup yields null, the ConcurrentHashMap call throws
					// NullPointerException and the whole load fails.
					CATEGORY_TYPE_VS_CATEGORIES.computeIfAbsent(category.getCategoryType(), k -> new ArrayList<>());
					CATEGORY_TYPE_VS_CATEGORIES.get(category.getCategoryType()).add(category);

					APP_TYPE_VS_CATEGORIES.computeIfAbsent(category.getAppType(), k -> new ArrayList<>());
					APP_TYPE_VS_CATEGORIES.get(category.getAppType()).add(category);
				}
			}
			// Passing a String keeps the log's message formatting from adding locale grouping, so
			// 1234 is logged as "1234" rather than "1,234".
			LOGGER.log(Level.INFO,
					"Entitlement Category Manager loaded successfully with {0} entries.",
					String.valueOf(CATEGORY_ID_VS_CATEGORY.size()));
		} catch (Exception e) {
			throw new RuntimeException("Failed to load entitlement category configuration", e);
		}
	}

	private static EntitlementCategory getEntitlementCategory(Element element) throws Exception {
		// getAttribute returns an empty string for a missing attribute, so a missing or
		// non-numeric id throws NumberFormatException and fails the load.
		Long categoryId = Long.valueOf(element.getAttribute("CATEGORY_ID"));
		String categoryName = element.getAttribute("CATEGORY_NAME");
		String type = element.getAttribute("CATEGORY_TYPE");
		CategoryType categoryType = CategoryType.getCategoryType(type);
		APFAppType appType = APFAppType.getAppType(element.getAttribute("APP_NAME"));
		String handlerClass = element.getAttribute("ENTITLEMENT_HANDLER_CLASS");
		// True only for "true" in any case; a missing attribute or any other text gives false.
		boolean isMultiValued = Boolean.parseBoolean(element.getAttribute("IS_MULTI_VALUED"));
		return new EntitlementCategory(categoryId, categoryName, categoryType, appType, handlerClass, isMultiValued);
	}

	/**
	 * Returns null for an unknown id; a null id throws NullPointerException because the backing
	 * map rejects null keys.
	 */
	public static EntitlementCategory getEntitlementCategory(Long categoryId) {
		lazyLoad();
		return CATEGORY_ID_VS_CATEGORY.get(categoryId);
	}

	public static EntitlementCategory getEntitlementCategory(String categoryName) {
		lazyLoad();
		return CATEGORY_NAME_VS_CATEGORY.get(categoryName);
	}

	public static Collection<EntitlementCategory> getAllEntitlementCategories() {
		lazyLoad();
		// Returns the map's live values view, not a copy.
		return CATEGORY_ID_VS_CATEGORY.values();
	}

	public static Collection<EntitlementCategory> getEntitlementCategoriesForApp(APFAppType appType) {
		lazyLoad();
		// Checked first because ConcurrentHashMap.get throws on a null key.
		if(appType == null) {
			return Collections.emptyList();
		}
		List<EntitlementCategory> list = APP_TYPE_VS_CATEGORIES.get(appType);
		// Returns the registry's own list when one exists, so callers see the stored list itself.
		return list != null ? list : Collections.emptyList();
	}

	public static Collection<EntitlementCategory> getEntitlementCategoriesForType(CategoryType categoryType) {
		lazyLoad();
		if(categoryType == null) {
			return Collections.emptyList();
		}
		List<EntitlementCategory> list = CATEGORY_TYPE_VS_CATEGORIES.get(categoryType);
		return list != null ? list : Collections.emptyList();
	}
}
