/*
 * Resolves a configuration key to a shared implementation object, loading the class by name
 * through reflection and caching it in a lazily filled JSON map. The class name comes first from
 * classloader.properties, then from the ADSClassLoader table row whose MODULE_NAME matches the
 * key, and last from a built-in defaults map; a key with none of these yields null. The singleton
 * constructor must run before the static lookups, because it sets the defaults map and loads the
 * database, service and class-loader property files from the server's conf folder. Typed getters
 * cast the cached object for a fixed key, while getInstance, getImpl and getClassImpl create fresh
 * objects or return the Class without caching.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.agent.AgentAdapter;
import com.calvodex.ads.fw.common.api.RestAPIAdapter;
import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.cache.CacheAdapter;
import com.calvodex.ads.fw.common.db.DBAdapter;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.delegation.role.RoleListener;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.license.LicenseAdapter;
import com.calvodex.ads.fw.common.notifications.NotificationAdapter;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.proxy.ProxyAdapter;
import com.calvodex.ads.fw.common.response.ResponseBuilderInterface;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.common.security.ADSAsymmetricEnDecrypt;
import com.calvodex.ads.fw.common.servlet.ServletForwardInterface;
import com.calvodex.ads.fw.common.table.ClientTableDBMetaInterface;
import com.calvodex.ads.fw.common.table.request.handler.data.RequestDataAdapter;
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

public class ObjectFactory
{
    private static final Logger LOGGER = Logger.getLogger(ObjectFactory.class.getName());
    /**
     * Stays null when commondb.properties is absent at construction; getDBAdapter then falls back
     * to the default DB class.
     */
    private static Properties dbProperties = null;
    /**
     * Starts as an empty Properties in the constructor and is replaced only when
     * service.properties exists or by reloadServiceProperties.
     */
    private static Properties serviceProperties = null;
    /**
     * Overrides checked first by getImplClass; empty when classloader.properties is absent, so
     * lookups then go to the database.
     */
    private static Properties classLoaderProperties = null;

    /**
     * Read once at class load and used to build the three conf paths below, so changing the
     * server.home property later has no effect.
     */
    private static final String SERVER_HOME = System.getProperty( "server.home" );
    /**
     * Also read once at class load and returned unchanged by getServiceName.
     */
    private static String serviceName = System.getProperty("service.name");
    private static final String DB_CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "commondb.properties";
    private static final String SERVICE_CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "service.properties";
    private static final String CLASSLOADER_PROPS_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "classloader.properties";
    
    /**
     * Created on the first getInstance call and kept for the life of the JVM.
     */
    private static ObjectFactory instance;

    /**
     * Last-resort key-to-class-name map; it is static but assigned in the constructor, so it is
     * null until getInstance has run once.
     */
    private static JSONObject defaultImplMapping;

    // Creates and caches the implementation for a key on first lookup
    private static JSONObject objCache = new JSONObject()
    {
        // A cache hit returns the stored object; on a miss createObject resolves and stores it,
        // then opt returns it, or null when no class name was found. Any failure while creating,
        // such as an unknown class or a throwing constructor, is logged and yields null instead of
        // propagating, so getters built on this can return null.
        @Override
        public Object get(String key) throws JSONException
        {
            if(this.has(key))
            {
                return super.get(key);
            }
            try
            {
                getInstance().createObject(key);
                return super.opt(key);
            }
            catch(Exception e)
            {
            	// Only the message is logged at INFO; the stack trace is kept for FINE level.
            	LOGGER.log(Level.INFO, "Error occurred while creating object for key: " + key + " | Error: " + e.getMessage());
                LOGGER.log(Level.FINE, "", e);
            }
            return null;
        }
    };

    /**
     * Missing files leave dbProperties null and the other two empty; an unreadable file is logged
     * by getProperties and yields empty properties.
     */
    protected ObjectFactory() throws Exception
    {
        // Each entry maps a lookup key to a fully qualified class name, used when neither
        // classloader.properties nor the database names a class for that key.
        defaultImplMapping = new JSONObject("{\"DB_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.db.OnPremDBImpl\",\"ROLE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.user.OnPremRoleAdapterImpl\",\"NOTIFICATION_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.notifications.OnPremNotificationImpl\",\"USER_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.user.OnPremUserImpl\",\"FILE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.file.OnPremFileImpl\",\"DBUTIL_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.db.OnPremDBUtilImpl\",\"PRODUCT_ADAPTER\":\"com.calvodex.ads.fw.onpremise.product.OnpremProductImpl\",\"CACHE_IMPL\":\"com.calvodex.ads.fw.onpremise.cache.OnPremCacheImpl\",\"EXPORT_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.export.OnPremExportImpl\",\"EXPORT_PASSWORD_IMPL_CLASS\":\"com.calvodex.ads.fw.common.export.DefaultExportPasswordImpl\",\"EXPORT_DATA_SOURCE_IMPL_CLASS\":\"com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource\",\"SERVLET_FORWARD_IMPL\":\"com.calvodex.ads.fw.common.servlet.ServletForwardHandler\",\"COMPLIANCE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.compliance.OnPremComplianceImpl\",\"LAYOUT_CUSTOMIZATION_ADAPTER\":\"com.calvodex.ads.fw.common.layout.customization.LayoutCustomizationAdapter\",\"CENTRALISED_TECHNICIAN_IMPL\":\"com.calvodex.ads.fw.onpremise.delegation.DefaultCentralisedTechnicianImpl\",\"CENTRALISED_TECHNICIAN_TABLE_ADAPTER_IMPL\":\"com.calvodex.ads.fw.onpremise.delegation.table.DefaultCentralisedTechnicianTableAdapterImpl\",\"LAYOUT_ADAPTER_IMPL_CLASS\":\"com.calvodex.ads.fw.common.layout.DefaultLayoutAdapterImpl\",\"ASYMMETRIC_ALGORITHM_IMPL_CLASS\":\"com.calvodex.ads.fw.common.security.RSAEnDecryptImpl\",\"FEATURE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.feature.OnPremFeatureAdapter\",\"ROLE_LISTENER_IMPL\":\"com.calvodex.ads.fw.common.delegation.role.RoleListenerImpl\",\"SCHEDULER_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.scheduler.OnPremSchedulerImpl\",\"UI_TABLE_VIEW_ADAPTER_IMPL_CLASS\":\"com.calvodex.ads.fw.common.table.filter.ADSUITableViewAdapterImpl\",\"CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS\":\"com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter\",\"CLIENT_TABLE_DB_ADAPTER\":\"com.calvodex.ads.fw.common.table.ClientTableDBMetaHandler\",\"PASSWORD_RESET_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.resetpassword.DefaultPasswordResetImpl\",\"PROXY_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.proxy.OnPremProxyImpl\",\"PERFCOUNTER_PRODUCT_HANDLER_IMPL\":\"com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.PerfCounterProductHandlerImpl\",\"IPRESTRICTION_IMPL_CLASS\":\"com.calvodex.ads.fw.iprestriction.IPRestrictionImpl\",\"SEARCH_TOP_LEAST_DATA_HANDLER_IMPL\":\"com.calvodex.ads.fw.common.logsourceconfig.ADSSearchTopLeastDataHandlerImpl\",\"COMPLIANCE_GPO_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.compliance.gpo.ComplianceGPOImpl\",\"ADSYNC_HANDLER\":\"com.calvodex.ads.fw.onpremise.adsync.OnPremADSyncHandler\",\"ADSYNC_DBHANDLER\":\"com.calvodex.ads.fw.onpremise.adsync.handler.OnPremADSyncDBHandler\",\"AUDIT_OBJECT_CLASS\":\"com.calvodex.ads.fw.common.audit.CommonAuditImpl\",\"MULTIDC_HANDLER\":\"com.calvodex.ads.fw.onpremise.adsync.dbhandler.MultiDCHandler\",\"REQUEST_DATA_IMPL\":\"com.calvodex.ads.fw.onpremise.requestdata.OnPremRequestDataImpl\",\"REST_API_IMPL_CLASS\":\"com.calvodex.ads.fw.common.api.DefaultRestAPIAdapterImpl\",\"PASSWORD_POLICY_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.passwordpolicy.DefaultPasswordPolicyImpl\",\"HEALTH_MONITOR_DATA_PROVIDER\":\"com.calvodex.ads.fw.onpremise.healthmonitor.adapter.HealthDataProviderImpl\",\"COMPLIANCE_ANALYSIS_SCHEDULE_EXECUTOR_IMPL\":\"com.calvodex.ads.fw.onpremise.compliance.analyzer.ComplianceAnalysisScheduleExecutorImpl\",\"RESPONSE_BUILDER_IMPL\":\"com.calvodex.ads.fw.common.response.ResponseBuilder\",\"PPE_DICTIONARY_IMPL_CLASS\":\"com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary.OnPremPasswordPolicyDictImpl\",\"PPE_IMPL_CLASS\":\"com.calvodex.ads.fw.ids.selfservice.passwordpolicy.PasswordPolicyImpl\",\"EXTENSION_MANAGER\":\"com.calvodex.ads.fw.extensions.common.ExtensionManager\",\"EXTENSION_PROFILE_MANAGER\":\"com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileManager\",\"BOUNCY_CASTLE_IMPL_CLASS\":\"com.calvodex.ads.fw.security.ADSDefaultBouncyCastleImpl\",\"BOUNCY_CASTLE_FIPS_IMPL_CLASS\":\"com.calvodex.ads.fw.security.fips.ADSBouncyCastleFipsImpl\",\"CLUSTER_ADAPTER\":\"com.calvodex.ads.fw.clustering.adapters.ClusterAdapterImpl\",\"SAML_IMPL_CLASS\":\"com.calvodex.ads.fw.sso.ADSSAMLImpl\",\"CALENDAR_IMPL_CLASS\":\"com.calvodex.ads.fw.common.calendar.DefaultTimePeriodOperationHandlerImpl\",\"EXCEL_EXPORT_IMPL_CLASS\":\"com.calvodex.ads.fw.common.export.excel.design.DefaultExcelExportDesign\",\"HTML_EXPORT_IMPL_CLASS\":\"com.calvodex.ads.fw.common.export.html.design.DefaultHTMLExportDesign\",\"HTML_STRUCTURE_EXPORT_IMPL_CLASS\":\"com.calvodex.ads.fw.common.export.html.structure.HTMLStructure\",\"WEB_TAB_ADAPTER_IMPL\":\"com.calvodex.ads.fw.common.layout.webTab.DefaultWebTabAdapterImpl\",\"CENTRALISED_TECHNICIAN_COMPONENTS_API_ADAPTER\":\"com.calvodex.ads.fw.onpremise.delegation.util.CentralisedTechnicianComponentsAPIAdapterImpl\",\"TECHNICIAN_GROUP_DELEGATION_IMPL\":\"com.calvodex.ads.fw.onpremise.delegation.DefaultTechnicianGroupDelegationImpl\"}");

        if (new File(DB_CONF_PATH).exists())
        {
            dbProperties = getProperties(DB_CONF_PATH);
        }

        serviceProperties = new Properties();

        if(new File(SERVICE_CONF_PATH).exists())
        {
            serviceProperties = getProperties(SERVICE_CONF_PATH);
        }

        classLoaderProperties = new Properties();

        if(new File(CLASSLOADER_PROPS_PATH).exists())
        {
            classLoaderProperties = getProperties(CLASSLOADER_PROPS_PATH);
        }
    }

    /**
     * Lazy singleton: the first call runs the constructor, which reads the conf files; later calls
     * return the same object.
     */
    public static ObjectFactory getInstance() throws Exception
    {
        if (instance == null)
        {
            instance = new ObjectFactory();
        }
        return instance;
    }
    
    /**
     * On success the new object is stored in objCache under the key; when no class name is found
     * nothing is stored and the caller's opt returns null.
     */
    private void createObject(String key) throws Exception {

        String className = getImplClass(key);
        
        // An empty string marks "no override"; a null from a database row without IMPL_CLASS skips
        // the defaults and caches nothing.
        if ("".equals(className))
        {
            className = getDefaultImpl(key);
        }
        if (className != null)
        {
            Object intance = null;
            try
            {
                // Prefers a public static no-argument getInstance method, so a class that keeps
                // its own single instance is shared rather than duplicated.
                intance = Class.forName(className).getMethod("getInstance").invoke(null);
            }
            catch (Exception exp)
            {
                // Any reflection failure above, including a missing getInstance method, falls back
                // to the public no-argument constructor; an error here propagates to the objCache
                // lookup, which logs it.
                intance = Class.forName(className).newInstance();
            }
            // Stored under the requested key, so the next lookup for that key returns this object
            // without any resolution.
            objCache.put(key, intance);
        }

    }

    private static String getDefaultImpl(String name)
    {
        // Returns null, not an empty string, for a key absent from the defaults; callers test for
        // that to skip instantiation.
        return defaultImplMapping.optString(name, null);
    }

    public static Properties getProperties(String filePath)
    {
        return getProperties(filePath, null);
    }

    /**
     * With a whiteListedPath the file is read only if its canonical path lies inside that folder's
     * canonical path; on refusal or any IOException the result is empty, or holds whatever loaded
     * before the failure.
     */
    public static Properties getProperties(String filePath, String whiteListedPath)
    {

        Properties properties = new Properties();

        File file = new File(filePath);

        try
        {
            if(whiteListedPath != null)
            {
                String canonicalPath = file.getCanonicalPath();
                // Path.startsWith compares whole name elements: with whitelist /srv/conf,
                // /srv/conf/a.properties passes, while /srv/conf2/a.properties and
                // /srv/conf/../x.properties (canonicalised to /srv/x.properties) are refused.
                if(!new File(canonicalPath).toPath().startsWith(new File(whiteListedPath).getCanonicalFile().toPath()))
                {
                    LOGGER.log(Level.SEVERE,"Restricted file path access: " + filePath);
                    return properties;
                }
            }

            // try-with-resources closes the stream even when load fails.
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            }

        }
        catch (IOException e)
        {
            // A missing file arrives here as FileNotFoundException, so callers get empty
            // Properties rather than an error.
            LOGGER.log(Level.SEVERE, "Exception occurred while loading properties", e);
        }

        return properties;
    }

    /**
     * Precondition: commondb.properties existed when the singleton was built, since dbProperties
     * is otherwise null here.
     */
    public String getDBProperty(String key)
    {
        return dbProperties.getProperty(key);
    }

    /**
     * Resolved apart from the objCache miss path: getImplClass queries the database through this
     * adapter, so the DB class comes only from commondb.properties or the defaults and is created
     * directly, keeping the lookup from depending on itself.
     */
    public DBAdapter getDBAdapter() throws Exception
    {
        String key = "DB_IMPL_CLASS";
        if (!objCache.has(key))
        {
            String className = null;
            if (dbProperties != null)
            {
                className = dbProperties.getProperty(key);
            }
            if (className == null)
            {
                className = getDefaultImpl(key);
            }
            // Uses the no-argument constructor without trying a static getInstance as createObject
            // does.
            objCache.put(key, Class.forName(className).newInstance());
        }
        // The key is now present, so the overridden get returns it straight from the cache.
        return (DBAdapter) objCache.get(key);
    }

    public ProxyAdapter getProxyAdapter() throws Exception
    {
        return (ProxyAdapter) objCache.get("PROXY_IMPL_CLASS");
    }

    public RoleAdapter getRoleAdapter() throws Exception
    {
        return (RoleAdapter) objCache.get("ROLE_IMPL_CLASS");
    }

    public FeatureAdapter getFeatureAdapter() throws Exception
    {
        return (FeatureAdapter) objCache.get("FEATURE_IMPL_CLASS");
    }
    
    /**
     * LICENSE_EXPIRY_IMPL_CLASS has no entry in the defaults map, so this is null unless
     * classloader.properties or the database names a class.
     */
    public LicenseAdapter getLicenseAdapter() throws Exception
    {
        return (LicenseAdapter) objCache.get("LICENSE_EXPIRY_IMPL_CLASS");
    }

    public UserAdapter getUserAdapter() throws Exception
    {
        return (UserAdapter) objCache.get("USER_IMPL_CLASS");
    }

    public NotificationAdapter getNotificationAdapter() throws Exception
    {
        return (NotificationAdapter) objCache.get("NOTIFICATION_IMPL_CLASS");
    }

    public CacheAdapter getCacheAdapter() throws Exception
    {
        return (CacheAdapter) objCache.get("CACHE_IMPL");
    }

    public ExportAdapter getExportAdapter() throws Exception
    {
        return (ExportAdapter) objCache.get("EXPORT_IMPL_CLASS");
    }

    public FileAdapter getFileAdapter() throws Exception
    {
        return (FileAdapter) objCache.get("FILE_IMPL_CLASS");
    }

    public SchedulerAdapter getScheduler() throws Exception
    {
        return (SchedulerAdapter) objCache.get("SCHEDULER_IMPL_CLASS");
    }

    public ProductAdapter getProductAdapter() throws Exception
    {
        return (ProductAdapter) objCache.get("PRODUCT_ADAPTER");
    }

    public RoleListener getRoleListener() throws Exception
    {
        return (RoleListener) objCache.get("ROLE_LISTENER_IMPL");
    }

    public ServletForwardInterface getServletAdapter() throws Exception
    {
        return (ServletForwardInterface) objCache.get("SERVLET_FORWARD_IMPL");
    }

    public ADSAsymmetricEnDecrypt getAsymmetricAlgorithmAdapter() throws Exception
    {
        return (ADSAsymmetricEnDecrypt) objCache.get("ASYMMETRIC_ALGORITHM_IMPL_CLASS");
    }
    /**
     * ENDPOINT_PROVIDER_IMPL_CLASS has no default entry, so the result is null unless configured;
     * a failure, including a ClassCastException from a wrongly typed object, is rethrown
     * unchecked.
     */
    public static EndpointInterface getEndpoint()
    {
        try
        {
            return (EndpointInterface) objCache.get("ENDPOINT_PROVIDER_IMPL_CLASS");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Its key also has no default entry; unlike getEndpoint, exceptions are declared rather than
     * wrapped.
     */
    public static EndpointInterface getAPFEndpoint() throws Exception
    {
        return (EndpointInterface) objCache.get("APF_ENDPOINT_PROVIDER_IMPL_CLASS");
    }

    public ClientTableDBMetaInterface getClientDBMetaAdapter() throws Exception
    {
        return (ClientTableDBMetaInterface) objCache.get("CLIENT_TABLE_DB_ADAPTER");
    }

    public ResponseBuilderInterface getResponseBuilderImpl() throws Exception{
        return (ResponseBuilderInterface) objCache.get("RESPONSE_BUILDER_IMPL");
    }
    
    /**
     * Returned untyped; its key has no default entry, so it is null unless configured.
     */
    public Object getMFAProductInterfaceImpl() throws Exception{
        return objCache.get("MFA_PRODUCT_INTERFACE_IMPL");
    }

    public RestAPIAdapter getRestAPIAdapterImpl() throws Exception {
        return (RestAPIAdapter) objCache.get("REST_API_IMPL_CLASS");
    }

    /**
     * The FIPS and non-FIPS objects are cached under separate keys, and the flag is reread on
     * every call to pick between them.
     */
    public BouncyCastleAdapter getBouncyCastleAdapter() throws Exception{
        // Boolean.parseBoolean is true only for the text true in any case; a missing (null) or
        // other value selects the non-FIPS implementation.
        if(Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("fips.file.changes.configured"))){
            return (BouncyCastleAdapter) objCache.get("BOUNCY_CASTLE_FIPS_IMPL_CLASS");
        }
        else{
            return (BouncyCastleAdapter) objCache.get("BOUNCY_CASTLE_IMPL_CLASS");
        }
    }

    public static String getServiceName(){
        return serviceName;
    }

    /**
     * Calls getInstance first so service.properties is loaded even when nothing has used the
     * factory yet; a construction failure is only logged.
     */
    public static String getServiceProperty(String key, String defaultValue)
    {
        try
        {
            getInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting ObjectFactory instance", e);
        }
        // After a successful construction this is never null; the null branch returns null, not
        // defaultValue.
        if(serviceProperties != null)
        {
            return serviceProperties.getProperty(key, defaultValue);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the held object itself, so changes made by callers are seen by later lookups; a new
     * empty one is returned only while the field is null.
     */
    public static Properties getServiceProperties()
    {
        return serviceProperties != null ? serviceProperties : new Properties();
    }

    /**
     * Rereads service.properties into a new object; a missing or unreadable file leaves the
     * service properties empty rather than unchanged.
     */
    public static void reloadServiceProperties()
    {
        serviceProperties = getProperties(SERVER_HOME + File.separator + "conf" + File.separator + "service.properties");
    }

    public static String getServiceProperty(String key)
    {
        return getServiceProperty(key, null);
    }

    /**
     * classLoaderProperties is null until the singleton is built, so getInstance must have run
     * first.
     */
    protected static String getProperty(String key)
    {
        return classLoaderProperties.getProperty(key);
    }

    /**
     * Returns the classloader.properties value if non-empty, else IMPL_CLASS of the first
     * ADSClassLoader row whose MODULE_NAME matches the key, else an empty string; database errors
     * are logged and leave the empty string, which callers take as the cue to use the defaults
     * map.
     */
    public static String getImplClass(String key)
    {
        String implClass ="";
        try
        {
            implClass = classLoaderProperties.getProperty(key,"");
            LOGGER.log(Level.INFO, "Key :: {0} - ClassName :: {1}", new Object[]{key, implClass});
            if(!"".equals(implClass))
            {
                return implClass;
            }
            // Criteria on the MODULE_NAME column against the requested key, with comparison code 0
            // passed to the library.
            Criteria criteria = new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"), key, 0);
            // Goes through getInstance, so a static call before construction builds the singleton;
            // getDBAdapter does not call this method, so there is no recursion.
            DataObject dataObj = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSClassLoader", criteria);
            if(!dataObj.isEmpty())
            {
                // If several rows share the module name, only the first is used.
                Row row = dataObj.getFirstRow("ADSClassLoader");
                implClass = (String) row.get("IMPL_CLASS");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting impl class", e);
        }
        return implClass;
    }

    /**
     * Creates a new, uncached object on each call, choosing the constructor by the exact runtime
     * classes of args: an ArrayList argument does not match a constructor declared with List. A
     * null argument, missing class or constructor, or throwing constructor is logged and returns
     * null.
     */
    public Object getInstance(String key, Object... args) {
        try {
            String className = getImplClass(key);
            if ("".equals(className))
            {
                className = getDefaultImpl(key);
            }
            Class<?>[] paramTypes = new Class[args.length];
            int i = 0;
            for (Object arg : args) {
                paramTypes[i++] = arg.getClass();
            }
            return Class.forName(className).getDeclaredConstructor(paramTypes).newInstance(args);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting impl for key :" + key, exp);
            return null;
        }
    }

    /**
     * Same resolution and error handling as the varargs overload, but the caller supplies
     * paramTypes, so interface, superclass or primitive parameters can match; paramTypes and args
     * must align in count and order.
     */
    public Object getInstance(String key, Class<?>[] paramTypes, Object... args) {
        try {
            String className = getImplClass(key);
            if ("".equals(className))
            {
                className = getDefaultImpl(key);
            }
            return Class.forName(className).getDeclaredConstructor(paramTypes).newInstance(args);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting impl for key :" + key, exp);
            return null;
        }
    }


    /**
     * Passing true returns a new object from the no-argument constructor on every call, skipping
     * the cache and any static getInstance; passing nothing or false returns the shared cached
     * object. Failures are logged and give null.
     */
    public Object getImpl(String key, boolean... needNewInstance)
    {
        try{
        	
            if(needNewInstance.length > 0 && needNewInstance[0]){
                String className = getImplClass(key);
                if ("".equals(className))
                {
                    LOGGER.log(Level.INFO, "Key :: {0} - ClassName :: {1}", new Object[]{key, className});
                    className = getDefaultImpl(key);
                }
                // Returns null quietly when the key has neither a configured nor a default class.
                if(className == null){
                    return null;
                }
                return Class.forName(className).newInstance();
            }
            else{
                return objCache.get(key);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting impl", e);
        }
        return null;
    }

    /**
     * Static access to the shared cache; the overridden get already logs creation failures and
     * returns null, so this catch sees only errors raised by the JSON lookup itself.
     */
    public static Object getImplClassObj(String key)
    {
        try
        {
            return objCache.get(key);
        }
        catch (JSONException e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting impl class obj", e);
        }
        return null;
    }

    /**
     * Resolves the name the same way as createObject but only loads the class, creating no
     * instance; null when no name is found or the class cannot be loaded.
     */
    public static Class getClassImpl(String key)
    {
        String className = getImplClass(key);
        if ("".equals(className))
        {
            className = getDefaultImpl(key);
            if (className == null)
            {
                return null;
            }
        }

        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            LOGGER.log(Level.WARNING, "Exception while getting class for key {0} and Implementation Class {1}", new Object[]{key, className});
        }
        return null;
    }
    
    public CommonAuditInterface getAuditObjImpl() throws Exception {
        return (CommonAuditInterface) objCache.get("AUDIT_OBJECT_CLASS");
    }
    /**
     * Reads only the built-in defaults map, so classloader.properties or database entries for
     * ADSYNC_HANDLER are not consulted; getInstance must have run so the map is set.
     */
    public static String getADSyncHandler()
    {
        return defaultImplMapping.get("ADSYNC_HANDLER").toString();
    }

    public RequestDataAdapter getRequestDataAdapter() throws Exception
    {
        return (RequestDataAdapter) objCache.get("REQUEST_DATA_IMPL");
    }

    /**
     * Returns null with a warning when the cluster object cannot be obtained or is of another
     * type, since the ClassCastException is caught here too.
     */
    public static ClusterAdapter getClusterAdapter()
    {
        try
        {
            return (ClusterAdapter) objCache.get("CLUSTER_ADAPTER");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "No Cluster Adapter", e);
            return null;
        }
    }

    /**
     * AGENT_HANDLER has no default entry, so this is null unless configured; unlike
     * getClusterAdapter, a wrongly typed object throws ClassCastException to the caller.
     */
    public static AgentAdapter getAgentHandler() {
        return (AgentAdapter) objCache.get("AGENT_HANDLER");
    }
}
