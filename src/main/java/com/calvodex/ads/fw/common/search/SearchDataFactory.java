/*
 * Central access point for search configuration and pluggable search implementations. The static
 * constants are filled during class initialization from a search properties file. That file's path
 * is the server.home system property plus a service property. Reading a constant calls
 * getInstance, whose constructor loads that file if it exists. The static getters resolve
 * implementation classes by fixed keys through a cached ObjectFactory and cast them to the adapter
 * interfaces used by SearchHandler and others.
 */
package com.calvodex.ads.fw.common.search;

import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.logsourceconfig.SearchTopLeastDataHandlerAdapter;
import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchDataRetrievalAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchFormattingAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchInitialDataAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchPreprocessAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.adapters.SaveSearchAdapter;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchDataFactory {

	private static final Logger LOGGER = Logger.getLogger(SearchDataFactory.class.getName());

	// search config properties file
	private static Properties searchConfigProperties = null;
	/**
	 * Static fields initialize in textual order. SERVER_HOME and SEARCH_CONFIG_PATH must therefore
	 * stay above the constants that call getSearchConfigProperty. The searchConfigProperties
	 * declaration, with its null initializer, must stay above them too, or it would wipe the
	 * loaded file.
	 */
	private static final String SERVER_HOME = System.getProperty("server.home");
	private static final String SEARCH_CONFIG_PATH = SERVER_HOME + ObjectFactory.getServiceProperty("ads.search.config_properties.file_path");

	// factory fields
	private static SearchDataFactory instance;
	private static ObjectFactory objectFactory;

	// product search config properties
	public static final List<String> CRITERIABUILDER_EXCLUDED_FIELDS = Arrays.asList(getSearchConfigProperty("ads.search.criteriabuilder.excluded.fields", ",").split(","));
	/**
	 * Each list splits a comma-separated value: "a,b" gives [a, b], while the default "," gives an
	 * empty list because String.split drops trailing empty strings. Arrays.asList lists are
	 * fixed-size.
	 */
	public static final List<String> FIELD_SELECTION_EXCLUDED_FIELDS = Arrays.asList(getSearchConfigProperty("ads.search.field.selection.excluded.fields", ",").split(","));
	/**
	 * Values are parsed as long, and the Integer.MAX_VALUE default leaves saved searches and tags
	 * effectively uncapped. A non-numeric value throws NumberFormatException during class
	 * initialization, which makes the class unusable.
	 */
	public static final long MAX_NUM_SAVED_SEARCH = Long.parseLong(getSearchConfigProperty("ads.search.saved_search.max_limit", String.valueOf(Integer.MAX_VALUE)));
	public static final long MAX_NUM_SEARCH_HISTORY = Long.parseLong(getSearchConfigProperty("ads.search.history.max_limit", "50"));
	public static final long MAX_TAG_LIMIT = Long.parseLong(getSearchConfigProperty("ads.search.tag.max_limit", String.valueOf(Integer.MAX_VALUE)));

	/**
	 * These two read service properties instead of the search file; Optional turns a null result
	 * into ",", which again yields an empty list.
	 */
	public static final List<String> FIELDFORMAT_TIME_FIELDS = Arrays.asList(Optional.ofNullable(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.time.fields", ",")).orElse(",").split(","));
	public static final List<String> FIELDFORMAT_SIZE_FIELDS = Arrays.asList(Optional.ofNullable(ObjectFactory.getServiceProperty("ads.zlogs.fieldformat.size.fields", ",")).orElse(",").split(","));

	/**
	 * Copied into ArrayLists, so unlike the Arrays.asList constants these can be added to or
	 * removed from at runtime.
	 */
	public static final ArrayList<String> CLICK_DISABLED_FIELDS = new ArrayList(Arrays.asList(getSearchConfigProperty("ads.search.click.disabled.fields", ",").split(",")));
	public static final ArrayList<String> KEY_CLICK_DISABLED_FIELDS = new ArrayList(Arrays.asList(getSearchConfigProperty("ads.search.key.click.disabled.fields", ",").split(",")));
	public static final ArrayList<String> EXCLUDE_FIELDS = new ArrayList(Arrays.asList(getSearchConfigProperty("ads.search.exclude.fields", ",").split(",")));
	public static final ArrayList<String> TAG_EXCLUDED_FIELDS = new ArrayList(Arrays.asList(getSearchConfigProperty("ads.search.tag.excluded.fields", ",").split(",")));

	// export excluded fields
	public static final ArrayList<String> EXPORT_EXCLUDED_FIELDS = new ArrayList(Arrays.asList(getSearchConfigProperty("ads.search.export.excluded.fields", ",").split(",")));
	public static final List<String> UNKNOWN_LOGTYPE_FIELDS = Arrays.asList(getSearchConfigProperty("ads.search.logs.unknownlogtypeviewfields", ",").split(","));

	public static final ArrayList<String> SEARCH_DEFAULT_FIELDS = new ArrayList(Arrays.asList(getSearchConfigProperty("ads.search.fields.fieldSelection.defaultFields", ",").split(",")));

	public static final List<String> UNINDEXED_FIELDS = Arrays.asList(getSearchConfigProperty("ads.search.zlogs.unindexed.fields", ",").split(","));
	public static final List<String> BYTE_FIELDS = Arrays.asList(getSearchConfigProperty("ads.search.zlogs.byte.fields", ",").split(","));

	public static final List<String> MESSAGE_HIDDEN_LOGTYPES = Arrays.asList(getSearchConfigProperty("ads.search.message.hidden.logtypes", ",").split(","));
	
	public static final ArrayList<String> SELECT_TYPE_FIELDS = new ArrayList(Arrays.asList(getSearchConfigProperty("ads.search.select.type.fields", ",").split(",")));

	/**
	 * Leaves searchConfigProperties null when the file is missing, which makes every lookup return
	 * its default.
	 */
	protected SearchDataFactory() throws Exception {
		if (new File(SEARCH_CONFIG_PATH).exists()) {
			searchConfigProperties = ObjectFactory.getProperties(SEARCH_CONFIG_PATH);
		}
	}

	/**
	 * Created lazily; during class initialization the first constant that reads a property
	 * triggers this creation.
	 */
	public static SearchDataFactory getInstance() throws Exception {
		if (instance == null) {
			instance = new SearchDataFactory();
		}

		return instance;
	}

	/**
	 * Caches the ObjectFactory singleton so the implementation getters below share one instance.
	 */
	public static ObjectFactory getObjectFactory() throws Exception {
		if (objectFactory == null) {
			objectFactory = ObjectFactory.getInstance();
		}
		return objectFactory;
	}

	/**
	 * Calls getInstance only for its side effect of loading the file; a failure there is logged
	 * and lookup falls back to defaults. Properties.getProperty also returns the default when the
	 * key is absent.
	 */
	public static String getSearchConfigProperty(String key, String defaultValue) {
		try {
			getInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting ObjectFactory instance", e);
		}
		
		if (searchConfigProperties != null) {
			return searchConfigProperties.getProperty(key, defaultValue);
		}
		
		return defaultValue;
	}
	
	/**
	 * Returns null when the key is missing or the file was not loaded.
	 */
	public static String getSearchConfigProperty(String key) {
		return getSearchConfigProperty(key, null);
	}

	public static FeatureAdapter getFeatureAdapter() throws Exception {
		return getObjectFactory().getFeatureAdapter();
	}
	
	public static LogSearchInitialDataAdapter getSearchInitialDataImpl() throws Exception {
		return (LogSearchInitialDataAdapter) getObjectFactory().getImpl("SEARCH_INITIAL_DATA_IMPL");
	}

	/**
	 * The needNewInstance flag is passed through to ObjectFactory.getImpl unchanged, as in the
	 * other Boolean-taking getters.
	 */
	public static FieldAdapter getLogTypeFieldImpl(Boolean needNewInstance) throws Exception {
		return (FieldAdapter) getObjectFactory().getImpl("LOGTYPE_FIELD_IMPL", needNewInstance);
	}
	
	public static LogTypeCacheAdapter getLogTypeCacheImpl() throws Exception {
		return (LogTypeCacheAdapter) getObjectFactory().getImpl("LOGTYPE_CACHE_IMPL");
	}
	
	public static SearchCustomizationAdapter getSearchProductCustomizationImpl(Boolean needNewInstance) throws Exception {
		return (SearchCustomizationAdapter) getObjectFactory().getImpl("SEARCH_PRODUCT_CUSTOMIZATION_IMPL", needNewInstance);
	}

	public static SaveSearchAdapter getSaveSearchImpl() throws Exception {
		return (SaveSearchAdapter) getObjectFactory().getImpl("SAVE_SEARCH_IMPL_CLASS");
	}

	/**
	 * Each getter casts the object registered under its key, so a class configured under the wrong
	 * key fails with ClassCastException here.
	 */
	public static LogSearchPreprocessAdapter getSearchPreProcessImpl() throws Exception {
		return (LogSearchPreprocessAdapter) getObjectFactory().getImpl("SEARCH_PRE_PROCESS_IMPL");
	}
	
	public static LogSearchDataRetrievalAdapter getSearchDataRetrievalImpl() throws Exception {
		return (LogSearchDataRetrievalAdapter) getObjectFactory().getImpl("SEARCH_DATA_RETRIEVAL_IMPL");
	}
	
	public static SearchTopLeastDataHandlerAdapter getTopLeastDataHandlerImpl() throws Exception {
		return (SearchTopLeastDataHandlerAdapter) getObjectFactory().getImpl("SEARCH_TOP_LEAST_DATA_HANDLER_IMPL");
	}

	public static DataSource getSearchExportDataSourceImpl(Boolean needNewInstance) throws Exception {
		return (DataSource) getObjectFactory().getImpl("EXPORT_DATA_SOURCE_IMPL_CLASS", needNewInstance);
	}

	public static LogSearchFormattingAdapter getSearchFormattingImpl(Boolean needNewInstance) throws Exception {
		return (LogSearchFormattingAdapter) getObjectFactory().getImpl("SEARCH_FORMATTING_IMPL", needNewInstance);
	}

	public static QueryExecutor getSearchQueryExecutorImpl(Boolean needNewInstance) throws Exception {
		return (QueryExecutor) getObjectFactory().getImpl("SEARCH_QUERY_EXECUTOR", needNewInstance);
	}

}
