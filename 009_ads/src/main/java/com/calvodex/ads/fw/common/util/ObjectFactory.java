/*
 * Builds implementation objects for string keys and caches one per key, so callers can get them
 * through typed getters. The cache is a JSONObject whose get() creates any missing entry through
 * createObject. createObject finds the class name in classloader.properties first, then in the
 * ADSClassLoader table, then in a built-in default mapping. It builds the object with the class's
 * static getInstance() or, if that fails, its no-argument constructor. The DB adapter is resolved
 * on its own path from commondb.properties, because the table lookup needs the DB adapter.
 * getInstance(key, args) and getImpl(key, true) build fresh objects and never touch the cache.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheAdapter;
import com.calvodex.ads.fw.common.db.DBAdapter;
import com.calvodex.ads.fw.common.delegation.role.RoleListener;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.license.LicenseAdapter;
import com.calvodex.ads.fw.common.notifications.NotificationAdapter;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.common.security.ADSAsymmetricEnDecrypt;
import com.calvodex.ads.fw.common.servlet.ServletForwardInterface;
import com.calvodex.ads.fw.common.table.ClientTableDBMetaInterface;
import com.calvodex.ads.fw.common.user.RoleAdapter;
import com.calvodex.ads.fw.common.user.UserAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectFactory {
	private static Logger logger = Logger.getLogger("ADSLogger");
	private static Properties dbProperties = null;
	private static Properties serviceProperties = null;
	private static Properties classLoaderProperties = null;

	private final static String SERVER_HOME = System.getProperty("server.home");
	
	private static String serviceName = System.getProperty("service.name");
	
	private final static String DB_CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "commondb.properties";
	private final static String SERVICE_CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "service.properties";
	private static final String CLASSLOADER_PROPS_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "classloader.properties";
	
	private static ObjectFactory instance;
	private static JSONObject defaultImplMapping;
	/**
	 * Cache shared by every caller. A missing key is created on first get(). If createObject
	 * stores nothing or throws, super.get fails or is skipped, the error is logged, and null is
	 * returned instead of an exception.
	 */
	private static JSONObject objCache = new JSONObject() {
		
		public Object get(java.lang.String key) throws JSONException {
			if(has(key)) {
				return super.get(key);
			}
			else {
				try {
					// Constructs the factory first if needed, which loads the properties files
					// before any class lookup.
					ObjectFactory.getInstance().createObject(key);
					return super.get(key);
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Error occured while creating object for key" + key , e);
				}
			}
			return null;
		};
	};
	
	/**
	 * Holds the fallback key-to-class mapping that createObject and getInstance use when neither
	 * the properties file nor the table names a class.
	 */
	protected ObjectFactory() throws Exception {
		String defaultMapping = "{\"DB_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.db.OnPremDBImpl\",\"ROLE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.user.OnPremRoleAdapterImpl\",\"NOTIFICATION_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.notifications.OnPremNotificationImpl\",\"USER_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.user.OnPremUserImpl\",\"FILE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.file.OnPremFileImpl\",\"DBUTIL_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.db.OnPremDBUtilImpl\",\"PRODUCT_ADAPTER\":\"com.calvodex.ads.fw.onpremise.product.OnpremProductImpl\",\"CACHE_IMPL\":\"com.calvodex.ads.fw.onpremise.cache.OnPremCacheImpl\",\"EXPORT_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.export.OnPremExportImpl\",\"EXPORT_PASSWORD_IMPL_CLASS\":\"com.calvodex.ads.fw.common.export.DefaultExportPasswordImpl\",\"EXPORT_DATA_SOURCE_IMPL_CLASS\":\"com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource\",\"SERVLET_FORWARD_IMPL\":\"com.calvodex.ads.fw.common.servlet.ServletForwardHandler\",\"COMPLIANCE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl\",\"LAYOUT_CUSTOMIZATION_ADAPTER\":\"com.calvodex.ads.fw.common.layout.customization.LayoutCustomizationAdapter\",\"ASYMMETRIC_ALGORITHM_IMPL_CLASS\":\"com.calvodex.ads.fw.common.security.RSAEnDecryptImpl\",\"FEATURE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.feature.OnPremFeatureAdapter\",\"ROLE_LISTENER_IMPL\":\"com.calvodex.ads.fw.common.delegation.role.RoleListenerImpl\",\"SCHEDULER_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.scheduler.OnPremSchedulerImpl\",\"UI_TABLE_VIEW_ADAPTER_IMPL_CLASS\":\"com.calvodex.ads.fw.common.table.filter.ADSUITableViewAdapterImpl\",\"CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS\":\"com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter\"}";
		
		defaultImplMapping = new JSONObject(defaultMapping);
		// dbProperties stays null when the file is absent, and getDBAdapter then falls back to the
		// default mapping.
		if(new File(DB_CONF_PATH).exists()) {
			dbProperties = getProperties(DB_CONF_PATH);
		}
		
		if(new File(SERVICE_CONF_PATH).exists()) {
			serviceProperties = getProperties(SERVICE_CONF_PATH);
		}

		// classLoaderProperties is non-null even when its file is absent, so the lookups in
		// getImplClass and getProperty just miss.
		classLoaderProperties = new Properties();
		if(new File(CLASSLOADER_PROPS_PATH).exists()) {
			classLoaderProperties = getProperties(CLASSLOADER_PROPS_PATH);
		}
	}
	
	/**
	 * The first call reads all three properties files, and later calls reuse the same factory.
	 */
	public static ObjectFactory getInstance() throws Exception {
		if(instance == null) {
			instance = new ObjectFactory();
		}
		return instance;
	}
	
	/**
	 * Example: "CACHE_IMPL" with no properties entry and no table row gets "" from getImplClass,
	 * so the default mapping supplies the class. A key absent from the mapping leaves className
	 * null and caches nothing.
	 */
	private void createObject(String key) throws Exception {
		String className = getImplClass(key);
		if("".equals(className)) {
			className = getDefaultImpl(key);
		}
		if(className != null) {
			Object intance = null;
			try {
				// The static getInstance() is tried first, so singleton-style classes hand back
				// their own shared instance. Any failure here, including a missing method, falls
				// back to the no-argument constructor. A failure in that fallback propagates to
				// objCache.get.
				intance = Class.forName(className).getMethod("getInstance").invoke(null);
			}
			catch(Exception exp) {
				intance = Class.forName(className).newInstance();
			}
			objCache.put(key, intance);
		}
	}
	
	private static String getDefaultImpl(String name) {
		// Returns null, not "", for keys missing from the mapping; createObject relies on this to
		// skip caching.
		return defaultImplMapping.optString(name, null);
	}

	/**
	 * Never returns null. A missing or unreadable file is logged and yields an empty Properties.
	 */
	public static Properties getProperties(String filePath) {
		Properties properties = new Properties();

		try (InputStream in = new FileInputStream(filePath)) {
			properties.load(in);

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Exception occurred while loading properties", e);

		}
		return properties;
	}
	
	/**
	 * Checks has() and fills the entry itself rather than relying on the lazy get(). Going through
	 * getImplClass would call back into this method for the table lookup.
	 */
	public DBAdapter getDBAdapter() throws Exception {
		String key = "DB_IMPL_CLASS";
		if(!objCache.has(key)) {
			String className = null;
			if(dbProperties != null) {
				className = dbProperties.getProperty(key);
			}
			if(className == null) {
				className = getDefaultImpl(key);
			}
			// A bad class name throws out of this method instead of being logged.
			objCache.put(key, Class.forName(className).newInstance());			
		}

		return (DBAdapter)objCache.get(key);
	}
	
	public RoleAdapter getRoleAdapter() throws Exception {
		// This getter and those below rely on the lazy cache. They return null when creation fails
		// and throw ClassCastException if the configured class is of another type.
		return (RoleAdapter)objCache.get("ROLE_IMPL_CLASS");
	}
	
	public FeatureAdapter getFeatureAdapter() throws Exception {
		return (FeatureAdapter) objCache.get("FEATURE_IMPL_CLASS");
	}

	public LicenseAdapter getLicenseAdapter() throws Exception {
		// This key has no entry in the default mapping, so it resolves only through
		// classloader.properties or the table; otherwise the result is null.
		return (LicenseAdapter) objCache.get("LICENSE_EXPIRY_IMPL_CLASS");
	}

	public UserAdapter getUserAdapter() throws Exception {
		return (UserAdapter)objCache.get("USER_IMPL_CLASS");
	}
	
	public NotificationAdapter getNotificationAdapter() throws Exception {
		return (NotificationAdapter)objCache.get("NOTIFICATION_IMPL_CLASS");
	}
	
	public CacheAdapter getCacheAdapter() throws Exception {
		return (CacheAdapter)objCache.get("CACHE_IMPL");
	}
	
	public ExportAdapter getExportAdapter() throws Exception {
		return (ExportAdapter)objCache.get("EXPORT_IMPL_CLASS");
	}
	
	public FileAdapter getFileAdapter() throws Exception {
		return (FileAdapter)objCache.get("FILE_IMPL_CLASS");
	}
	
	public SchedulerAdapter getScheduler() throws Exception {
		return (SchedulerAdapter)objCache.get("SCHEDULER_IMPL_CLASS");
	}
	public ProductAdapter getProductAdapter() throws Exception {
		return (ProductAdapter)objCache.get("PRODUCT_ADAPTER");
	}
	
	public RoleListener getRoleListener() throws Exception {
		return (RoleListener)objCache.get("ROLE_LISTENER_IMPL");
	}
	
	public ServletForwardInterface getServletAdapter() throws Exception {
		return (ServletForwardInterface)objCache.get("SERVLET_FORWARD_IMPL");
	}
	public ADSAsymmetricEnDecrypt getAsymmetricAlgorithmAdapter() throws Exception {
		return (ADSAsymmetricEnDecrypt)objCache.get("ASYMMETRIC_ALGORITHM_IMPL_CLASS");
	}
	
	public ClientTableDBMetaInterface getClientDBMetaAdapter() throws Exception
	{
		// The has() check stops the lazy get() from trying to create the entry. This returns only
		// an object some other code has already stored under this key.
		if(objCache.has("CLIENT_TABLE_DB_ADAPTER")) {
			return (ClientTableDBMetaInterface)objCache.get("CLIENT_TABLE_DB_ADAPTER");
		}
		else {
			return null;
		}
	}
	
	public static String getServiceName() {
		return serviceName;
	}

	/**
	 * Ensures the factory exists so service.properties is loaded. If that file was not found, the
	 * result is null even when defaultValue is given.
	 */
	public static String getServiceProperty(String key, String defaultValue) {

		try {
			getInstance();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting ObjectFactory instance", e);
		}
		if (serviceProperties != null) {
			return serviceProperties.getProperty(key, defaultValue);
		}

		return null;
		
	}

	public static Properties getServiceProperties() {
		// When the file was absent, a new empty Properties is returned on each call, so changes
		// made to it are not kept.
		return (serviceProperties != null) ? serviceProperties : new Properties();
	}

	public static String getServiceProperty(String key) {
		return getServiceProperty(key, null);
	}

	protected static String getProperty(String key) {
		return classLoaderProperties.getProperty(key);
	}

	/**
	 * Returns a class name from classloader.properties, or the first matching ADSClassLoader row,
	 * or "". Any exception during the table lookup is logged and leaves "". A row whose IMPL_CLASS
	 * is null yields null.
	 */
	public static String getImplClass(String key) {
		String implClass = "";

		try {
			implClass = classLoaderProperties.getProperty(key, "");
			logger.log(Level.INFO, "Key :: " + key + "- ClassName :: " + implClass);
			if (!"".equals(implClass)) {
				return implClass;
			}

			Criteria criteria = new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"), key,
					0);
			DataObject dataObj = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject()
					.get("ADSClassLoader", criteria);
			// Only the first matching row is used when several share the module name.
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSClassLoader");
				implClass = (String) row.get("IMPL_CLASS");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting impl class", e);
		}
		return implClass;

	}
	/**
	 * Builds a new, uncached object on every call. The constructor is matched by the exact runtime
	 * classes of args, so an Integer argument finds (Integer) but not (int) or (Number). A null
	 * argument fails here, and like any failure it returns null.
	 */
	public Object getInstance(String key, Object... args) {
		try {
			String className = getImplClass(key);
			if ("".equals(className)) {
				className = getDefaultImpl(key);
			}
			Class<?>[] paramTypes = new Class[args.length];

			int i = 0;
			for (Object arg : args) {
				paramTypes[i++] = arg.getClass();
			}
			
			return Class.forName(className).getDeclaredConstructor(paramTypes).newInstance(args);
		} catch (Exception exp) {
			logger.log(Level.INFO, "Exception occurred while getting impl for key :" + key , exp );
			return null;
		}
	}
	/**
	 * With needNewInstance true, builds a fresh object using only the no-argument constructor,
	 * skipping any static getInstance(). Otherwise it returns the cached object, created lazily if
	 * needed. Extra flags after the first are ignored.
	 */
	public Object getImpl(String key, boolean... needNewInstance) {
		try {
			if (needNewInstance.length > 0 && needNewInstance[0]) {
				String className = getImplClass(key);
				if ("".equals(className)) {
					logger.log(Level.INFO, "Key :: " + key + "- ClassName :: " + className);
					className = getDefaultImpl(key);
				}

				return Class.forName(className).newInstance();

			}
			return objCache.get(key);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while getting impl", e);
			
		}
		return null;
	}
	
	public static Object getImplClassObj(String key)
	{
		try 
		{
			// Goes through the overridden get(), so this static accessor also triggers lazy
			// creation.
			return objCache.get(key);
		} 
		catch (JSONException e) 
		{
			logger.log(Level.INFO, "Exception occurred while getting impl class obj", e);
		}
		return null;
	
	}
}
