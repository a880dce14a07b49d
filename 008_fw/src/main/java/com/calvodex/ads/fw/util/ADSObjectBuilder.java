/*
 * Keeps one shared instance of each pluggable implementation, keyed by the param name that selects
 * its class. Each getter asks the cache for its key. On a miss, the cache's get calls
 * createObject, which takes the class name from that key's product param, falls back to the
 * built-in default mapping, instantiates the class through its no-argument constructor and stores
 * it under the key. The getter then casts the cached object to its return type. Creation failures
 * are swallowed by the cache and surface as null, while a class of the wrong type surfaces as a
 * ClassCastException from the getter.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.anomalydetection.AnomalyDetectionInterface;
import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.authorization.ModuleAuthProvider;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenInterface;
import com.calvodex.ads.fw.common.delegation.TechnicianInterface;
import com.calvodex.ads.fw.db.changedb.ChangeDBImpl;
import com.calvodex.ads.fw.db.restore.RestoreProcessor;
import com.calvodex.ads.fw.mail.MailInterface;
import com.calvodex.ads.fw.onpremise.audit.AuditInterface;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionActionInterface;
import com.calvodex.ads.fw.onpremise.loadbalancing.LoadBalancerPreCheck;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.membrane.ADSCustomDispatchStrategy;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterMessageListener;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface;
import com.calvodex.ads.fw.security.SecurityCipher;
import com.calvodex.ads.fw.sms.SMSInterface;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.calvodex.ads.fw.common.util.CommonUtil;

/*********************************************************************************************************
 * ADSObjectBuilder creates and caches the implementation objects, taking the class name from the
 * product params or else from the default mapping, so that the implementations can be customized.
 *******************************************************************************************************/
public class ADSObjectBuilder {

	/**
	 * Set once by getInstance; it owns the cache, so every caller of getInstance shares the same
	 * objects.
	 */
	private static ADSObjectBuilder instance;

	/**
	 * Maps each param key to a class name; it is consulted only when the product param for that
	 * key gives no class.
	 */
	private JSONObject defaultImplMapping;
	//objects are cached with their product param name as key
	//a missing object is created on first access; null is returned if that fails
	private JSONObject objCache = new JSONObject (){
		// Synchronized so a miss builds the object once: createObject's put runs inside this lock
		// on the same thread, and a second caller waiting for the lock then finds the key present.
		// Any exception from createObject, such as a missing class or no usable no-argument
		// constructor, returns null, and since nothing was stored, the next call tries again.
		public synchronized Object get(String key) throws JSONException {
			if(this.has(key)){
				return super.get(key);
			}else{
				try{
					// getInstance hands back the builder that owns this private cache, so the new
					// object lands in this same map.
					ADSObjectBuilder.getInstance().createObject(key);
					return super.get(key);
				}catch(Exception e){
					return null;
				}
			}
		};
	};

	// default implementation class name for the given param, or null
	private String getDefaultImpl(String paramString) {
		String defImpl = defaultImplMapping.optString(paramString, null);	
		return defImpl;
	}

	/**
	 * Private, so instances come only from getInstance; parsing the literal here is why
	 * getInstance declares Exception.
	 */
	private ADSObjectBuilder() throws Exception {
		defaultImplMapping = new JSONObject(new JSONTokener("{\"SSL_HANDLER_IMPL\":\"com.calvodex.ads.fw.ssl.SSLImpl\","
				+ "\"TECHNICIAN_HANDLER_IMPL\":\"com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler\","
				+ "\"APPSPANE_PROVIDER_IMPL\":\"com.calvodex.ads.fw.appspane.AppsPaneProvider\","
				+ "\"ADSF_DATA_PROVIDER\":\"com.calvodex.ads.fw.util.ProductDataProvider\","
				+ "\"ADS_AUTHTOKEN_IMPL\":\"com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenInterfaceImpl\","
				+ "\"ADSF_MODULE_LISTENER_IMPL\":\"com.calvodex.ads.fw.util.module.ModuleChangeListenerImpl\","
				+ "\"MODULE_AUTH_PROVIDER\":\"com.calvodex.ads.fw.authorization.DefaultModuleAuthProvider\","
				+ "\"MAIL_HANDLER_IMPL\":\"com.calvodex.ads.fw.mail.impl.MailInterfaceImpl\","
				+ "\"API_MAIL_HANDLER_IMPL\":\"com.calvodex.ads.fw.mail.impl.APIMailInterfaceImpl\","
				+ "\"SMS_HANDLER_IMPL\":\"com.calvodex.ads.fw.sms.SMSHandler\","
				+ "\"TFA_AUTHENTICATOR_IMPL\":\"com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorImpl\","
				+ "\"ENCRYPTION_PROVIDER_CLASS\":\"com.calvodex.ads.fw.security.AES256BlockCipher\","
				+ "\"SECURITY_HARDENING_IMPL\":\"com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningImpl\","
				+ "\"INCIDENT_MANAGEMENT_LISTENER_IMPL\":\"com.calvodex.ads.fw.common.incident.IncidentManagementListenerImpl\","
				+ "\"DB_RESTORE_PROCESSOR_IMPL\":\"com.calvodex.ads.fw.db.restore.DefaultRestoreProcessorImpl\","
				+ "\"ANOMALY_DETECTION_INTERFACE_IMPL\":\"com.calvodex.ads.fw.anomalydetection.AnomalyDetectionImpl\","
				+ "\"ADS_DBMIGRATION_IMPL_CLASS\":\"com.calvodex.ads.fw.db.changedb.ChangeDBImpl\","
				+ "\"AUDIT_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.audit.AuditImpl\","
				+ "\"LB_CUSTOM_DISPATCH_STRATEGY\":\"com.calvodex.ads.fw.onpremise.loadbalancing.balancer.membrane.ADSCustomDispatchStrategy\","
				+ "\"FILE_TAMPER_DETECTION_TAMPERED_ACTION_IMPL\":\"com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionActionImpl\""
				+ "}"));
	}

	//lazily created single instance
	
	public static synchronized ADSObjectBuilder getInstance() throws Exception{
		// Synchronized on the class, so concurrent first calls still construct just one builder.
		if(instance == null){
			instance = new ADSObjectBuilder();
		}
		return instance;
	}

	//creates and caches the object for the given param, using the default class when the param is not set
	private void createObject(String paramString) throws Exception{
		String classname;
		// The product param overrides the default. Keys with no default entry, such as
		// CLUSTER_MESSAGE_LISTENER, LB_PRE_CHECK_IMPL and SKIP_TWO_FACTOR_IMPL_CLASS, leave
		// classname null unless the param is set, and Class.forName then throws, so their getters
		// return null.
		if((classname = CommonUtil.getProductParamValue(paramString)) == null){
			classname = getDefaultImpl(paramString);
		}
		Class classToInvoke = Class.forName(classname);
		// newInstance needs an accessible no-argument constructor. The cast to the object's own
		// class never fails, so the type check against the expected interface happens only later,
		// in the getter's cast.
		objCache.put(paramString, classToInvoke.cast(classToInvoke.newInstance()));
	}

	/**
	 * Every call returns the same cached object; a ClassCastException here leaves the wrongly
	 * typed object in the cache, so later calls fail the same way.
	 */
	public ADSTwoFactorInterface getTFAAuthenticatorImpl() throws Exception{
		return (ADSTwoFactorInterface)objCache.get("TFA_AUTHENTICATOR_IMPL");
	}

	public SMSInterface getSMSHandlerImpl() throws Exception{
		return (SMSInterface) objCache.get("SMS_HANDLER_IMPL");
	}

	public MailInterface getMailImpl() throws Exception{
		return (MailInterface)objCache.get("MAIL_HANDLER_IMPL");
	}

	public MailInterface getAPIMailImpl() throws Exception{
		return (MailInterface)objCache.get("API_MAIL_HANDLER_IMPL");
	}

	public SSLInterface getSSLImpl() throws Exception{
		return (SSLInterface)objCache.get("SSL_HANDLER_IMPL");
	}

	public TechnicianInterface getTechnicianHandlerImpl() throws Exception{
		return (TechnicianInterface)objCache.get("TECHNICIAN_HANDLER_IMPL");
	}

	public AppsPaneProvider getAppsPaneProvider() throws Exception{
		return (AppsPaneProvider)objCache.get("APPSPANE_PROVIDER_IMPL");
	}

	public ProductDataProvider getProductDataProviderImpl() throws Exception{
		return (ProductDataProvider)objCache.get("ADSF_DATA_PROVIDER");
	}

	public ADSAuthTokenInterface getADSAuthTokenInterfaceImpl() throws Exception{
		return (ADSAuthTokenInterface) objCache.get("ADS_AUTHTOKEN_IMPL");
	}

	/**
	 * Declares only JSONException, the one checked exception the cache's get can throw, as does
	 * the dispatch strategy getter below.
	 */
	public ClusterMessageListener getClusterMessageListenerImpl() throws JSONException {

		return (ClusterMessageListener) objCache.get("CLUSTER_MESSAGE_LISTENER");

	}
	
	public ADSCustomDispatchStrategy getClusterCustomDispatchStrategyListenerImpl() throws JSONException {

		return (ADSCustomDispatchStrategy) objCache.get("LB_CUSTOM_DISPATCH_STRATEGY");

	}

	public ModuleChangeListener getModuleChangeListenerImpl() throws Exception{
		return (ModuleChangeListener)objCache.get("ADSF_MODULE_LISTENER_IMPL");
	}

	public ModuleAuthProvider getModuleAuthProviderImpl() throws Exception{
		return (ModuleAuthProvider)objCache.get("MODULE_AUTH_PROVIDER");
	}

	public LoadBalancerPreCheck getLBPrecheckInnterface() throws Exception {
		return (LoadBalancerPreCheck)objCache.get("LB_PRE_CHECK_IMPL");
	}

	public SecurityCipher getEncryptionProvider() throws Exception{
		return (SecurityCipher)objCache.get("ENCRYPTION_PROVIDER_CLASS");
	}
	
	public SecurityHardeningInterface getSecurityHardeningImpl() throws Exception{
		return (SecurityHardeningInterface)objCache.get("SECURITY_HARDENING_IMPL");
	}
	
	public ADSSkipTwoFactorConfigInterface getSkipTFAImpl() throws Exception{
		return (ADSSkipTwoFactorConfigInterface)objCache.get("SKIP_TWO_FACTOR_IMPL_CLASS");
	}
	
	public RestoreProcessor getDBRestoreProcessorImpl() throws Exception{
		return (RestoreProcessor)objCache.get("DB_RESTORE_PROCESSOR_IMPL");
	}
	
	public AnomalyDetectionInterface getAnomalyDetectionImpl() throws Exception {
		return (AnomalyDetectionInterface)objCache.get("ANOMALY_DETECTION_INTERFACE_IMPL");
	}
	
	/**
	 * Casts to the concrete ChangeDBImpl class, so a configured class must extend it rather than
	 * merely implement an interface.
	 */
	public ChangeDBImpl getChangeDBImpl() throws Exception {
		return (ChangeDBImpl)objCache.get("ADS_DBMIGRATION_IMPL_CLASS");
	}
	
	public AuditInterface getAuditImpl() throws Exception {
		return (AuditInterface)objCache.get("AUDIT_IMPL_CLASS");
	}
	
	public FileTamperDetectionActionInterface getFileTamperDetectionActionImpl() throws Exception {
		return (FileTamperDetectionActionInterface)objCache.get("FILE_TAMPER_DETECTION_TAMPERED_ACTION_IMPL");
	}
}
