/*
 * Builds and caches one shared instance of each configurable service, keyed by a string such as
 * MAIL_HANDLER_IMPL. Each typed getter asks the cache for its key. On a miss, the cache calls
 * createObject, which takes the class name from that key's product parameter, or else from the
 * built-in default mapping, then instantiates and stores it. Later lookups return the same object,
 * and a failed creation is tried again on the next lookup. The builder itself is a lazily created
 * singleton.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.authorization.ModuleAuthProvider;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenInterface;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.delegation.TechnicianInterface;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.changedb.ChangeDBImpl;
import com.calvodex.ads.fw.db.restore.RestoreProcessor;
import com.calvodex.ads.fw.mail.MailInterface;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionActionInterface;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface;
import com.calvodex.ads.fw.security.SecurityCipher;
import com.calvodex.ads.fw.sms.SMSInterface;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterMessageListener;
import com.calvodex.ads.fw.onpremise.loadbalancing.LoadBalancerPreCheck;

public class ADSObjectBuilder {


    // -------------------------------- OBJ CACHE METHODS -----------------------------------------

    private static ADSObjectBuilder instance;
    /**
     * Fallback class names by key, consulted only when the product parameter for a key is null.
     */
    private JSONObject defaultImplMapping;
    /**
     * The overridden get is synchronized on the cache and fills a missing key by calling
     * createObject on the singleton, then reads the value just stored. Any failure, such as a key
     * with neither a product parameter nor a default (Class.forName then gets null), a missing
     * class or no usable constructor, yields null rather than an exception.
     */
    private JSONObject objCache = new JSONObject() {
        @Override
        public synchronized Object get(String key) throws JSONException {
            if(has(key)) {
                return super.get(key);
            }else {
                try {
                    ADSObjectBuilder.getInstance().createObject(key);
                    return super.get(key);
                }catch (Exception e) {
                    return null;
                }
            }
        }
    };
    /**
     * Returns null for keys absent from the default mapping.
     */
    private String getDefaultImpl(String name) {
        return defaultImplMapping.optString(name, null);
    }
    /**
     * Parses the default mapping once; a malformed literal would make the constructor, and so
     * getInstance, throw.
     */
    private ADSObjectBuilder() throws Exception{
        defaultImplMapping = new JSONObject(new JSONTokener("{\"SSL_HANDLER_IMPL\":\"com.calvodex.ads.fw.ssl.SSLImpl\",\"TECHNICIAN_HANDLER_IMPL\":\"com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler\",\"APPSPANE_PROVIDER_IMPL\":\"com.calvodex.ads.fw.appspane.AppsPaneProvider\",\"ADSF_DATA_PROVIDER\":\"com.calvodex.ads.fw.util.ProductDataProvider\",\"ADS_AUTHTOKEN_IMPL\":\"com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenInterfaceImpl\",\"ADSF_MODULE_LISTENER_IMPL\":\"com.calvodex.ads.fw.util.module.ModuleChangeListenerImpl\",\"MODULE_AUTH_PROVIDER\":\"com.calvodex.ads.fw.authorization.DefaultModuleAuthProvider\",\"MAIL_HANDLER_IMPL\":\"com.calvodex.ads.fw.mail.impl.MailInterfaceImpl\",\"API_MAIL_HANDLER_IMPL\":\"com.calvodex.ads.fw.mail.impl.APIMailInterfaceImpl\",\"SMS_HANDLER_IMPL\":\"com.calvodex.ads.fw.sms.SMSHandler\",\"TFA_AUTHENTICATOR_IMPL\":\"com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorImpl\",\"ENCRYPTION_PROVIDER_CLASS\":\"com.calvodex.ads.fw.security.AES256BlockCipher\",\"SECURITY_HARDENING_IMPL\":\"com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningImpl\",\"INCIDENT_MANAGEMENT_LISTENER_IMPL\":\"com.calvodex.ads.fw.common.incident.IncidentManagementListenerImpl\",\"DB_RESTORE_PROCESSOR_IMPL\":\"com.calvodex.ads.fw.db.restore.DefaultRestoreProcessorImpl\",\"ANOMALY_DETECTION_INTERFACE_IMPL\":\"com.calvodex.ads.fw.anomalydetection.AnomalyDetectionImpl\",\"ADS_DBMIGRATION_IMPL_CLASS\":\"com.calvodex.ads.fw.db.changedb.ChangeDBImpl\",\"AUDIT_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.audit.AuditImpl\",\"FILE_TAMPER_DETECTION_TAMPERED_ACTION_IMPL\":\"com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionActionImpl\"}"));
    }
    /**
     * Synchronized on the class, so concurrent first calls still create only one builder.
     */
    public static synchronized ADSObjectBuilder getInstance() throws Exception{
        if(instance == null) {
            instance = new ADSObjectBuilder();
        }
        return instance;
    }

    /**
     * A product parameter overrides the default class. newInstance needs an accessible no-argument
     * constructor. The cast to its own class is only a runtime check, so the real type check
     * happens in each getter.
     */
    private void createObject(String key) throws Exception {
        String className;
        if((className = CommonUtil.getProductParamValue(key)) == null) {
            className = getDefaultImpl(key);
        }
        Class classToInvoke = Class.forName(className);
        objCache.put(key, classToInvoke.cast(classToInvoke.newInstance()));
    }

// -------------------------------- OBJ CACHE METHODS -----------------------------------------
    public ADSTwoFactorInterface getTFAAuthenticatorImpl() throws Exception {
        // The getter's cast runs outside the cache lookup, so a configured class that does not
        // implement this interface throws ClassCastException here. A failed creation returns null.
        return (ADSTwoFactorInterface) objCache.get("TFA_AUTHENTICATOR_IMPL");
    }
    public SMSInterface getSMSHandlerImpl() throws Exception {
        return (SMSInterface) objCache.get("SMS_HANDLER_IMPL");
    }
    public MailInterface getMailImpl() throws Exception {
        return (MailInterface) objCache.get("MAIL_HANDLER_IMPL");
    }
    public MailInterface getAPIMailImpl() throws Exception {
        return (MailInterface) objCache.get("API_MAIL_HANDLER_IMPL");
    }
    public SSLInterface getSSLImpl() throws Exception {
        return (SSLInterface) objCache.get("SSL_HANDLER_IMPL");
    }
    public TechnicianInterface getTechnicianHandlerImpl() throws Exception {
        return (TechnicianInterface) objCache.get("TECHNICIAN_HANDLER_IMPL");
    }
    public AppsPaneProvider getAppsPaneProvider() throws Exception {
        return (AppsPaneProvider) objCache.get("APPSPANE_PROVIDER_IMPL");
    }
    public ProductDataProvider getProductDataProviderImpl() throws Exception {
        return (ProductDataProvider) objCache.get("ADSF_DATA_PROVIDER");
    }
    public ADSAuthTokenInterface getADSAuthTokenInterfaceImpl() throws Exception {
        return (ADSAuthTokenInterface) objCache.get("ADS_AUTHTOKEN_IMPL");
    }
    public ModuleChangeListener getModuleChangeListenerImpl() throws Exception {
        return (ModuleChangeListener) objCache.get("ADSF_MODULE_LISTENER_IMPL");
    }
    public ModuleAuthProvider getModuleAuthProviderImpl() throws Exception {
        return (ModuleAuthProvider) objCache.get("MODULE_AUTH_PROVIDER");
    }
    public SecurityCipher getEncryptionProvider() throws Exception {
        return (SecurityCipher) objCache.get("ENCRYPTION_PROVIDER_CLASS");
    }
    public SecurityHardeningInterface getSecurityHardeningImpl() throws Exception {
        return (SecurityHardeningInterface) objCache.get("SECURITY_HARDENING_IMPL");
    }
    public  ADSSkipTwoFactorConfigInterface getSkipTFAImpl() throws Exception {
        // This key has no default mapping, so it resolves only when a product parameter names a
        // class; otherwise it returns null.
        return (ADSSkipTwoFactorConfigInterface) objCache.get("SKIP_TWO_FACTOR_IMPL_CLASS");
    }
    public RestoreProcessor getDBRestoreProcessorImpl() throws Exception {
        return (RestoreProcessor) objCache.get("DB_RESTORE_PROCESSOR_IMPL");
    }

    public AnomalyDetectionInterface getAnomalyDetectionImpl() throws Exception {
        return (AnomalyDetectionInterface) objCache.get("ANOMALY_DETECTION_INTERFACE_IMPL");
    }
    public ChangeDBImpl getChangeDBImpl() throws Exception {
        return (ChangeDBImpl) objCache.get("ADS_DBMIGRATION_IMPL_CLASS");
    }

    public CommonAuditInterface getAuditImpl() throws Exception {
        return (CommonAuditInterface) objCache.get("AUDIT_IMPL_CLASS");
    }

    public FileTamperDetectionActionInterface getFileTamperDetectionActionImpl() throws Exception {
        return (FileTamperDetectionActionInterface) objCache.get("FILE_TAMPER_DETECTION_TAMPERED_ACTION_IMPL");
    }

    @Deprecated
    public static ClusterAdapter getClusterAdapter() {
        return ObjectFactory.getClusterAdapter();
    }

	public ClusterMessageListener getClusterMessageListenerImpl() throws JSONException {

		// No default mapping exists for this key, so the result is null unless a product parameter
		// supplies a class.
		return (ClusterMessageListener) objCache.get("CLUSTER_MESSAGE_LISTENER");

	}

	public LoadBalancerPreCheck getLBPrecheckInnterface() throws Exception {
		// Like the cluster listener, this key has no default and depends on a product parameter.
		return (LoadBalancerPreCheck)objCache.get("LB_PRE_CHECK_IMPL");
	}
}
