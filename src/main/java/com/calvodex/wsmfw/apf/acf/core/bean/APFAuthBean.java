package com.calvodex.wsmfw.apf.acf.core.bean;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.io.Serializable;

/**
 * This bean holds the credentials for the application
 */
public class APFAuthBean implements Serializable {

    /**
     * Bump this when the serialized fields change, since instances implement Serializable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * All IDs are boxed and may be null; null authCredentialId is what selects the app config
     * lookup.
     */
    private Long appId = null;
    private Long appConfigId = null;
    /**
     * Stays null until initCredentials or setCredential runs, so getCredential can return null on
     * a fresh bean.
     */
    private BaseCredential credential = null;
    private Long authCredentialId = null;

    /**
     * Creates new APFAuthBean Object
     */
    public APFAuthBean() {

    }

    /**
     * Creates new APFAuthBean Object with App ID, App Config ID, Auth Credential ID
     * @param appId ID of the entry in APFAppConfigurations table
     * @param appConfigId ID of the entry in APFAppConfigurationDetails table
     * @param authCredentialId ID of the entry in APFAuthCredentialModule table
     */
    public APFAuthBean(Long appId, Long appConfigId ,Long authCredentialId) {
        // Note the parameter order is appId, appConfigId, authCredentialId; the assignments are
        // independent, so their order here does not matter.
        this.appConfigId = appConfigId;
        this.authCredentialId = authCredentialId;
        this.appId = appId;
    }

    /**
     * Intialize the auth credential from APFAuthCredentialModule table if authCredentialId is available in APFAuthBean, else get the credential from DB using the APP Config ID
     * @see APFCredentialUtil#getAuthCredential(Long)
     * @see APFCredentialUtil#getAuthCredentialForAppConfig(Long, Long)
     * @throws Exception if exception occurs while getting credential
     */
    public void initCredentials() throws Exception {
        // An authCredentialId takes precedence, so appConfigId is ignored whenever both are set.
        // Any earlier credential is replaced, including one given through setCredential.
        credential = authCredentialId != null ? APFCredentialUtil.getAuthCredential(authCredentialId)
                : APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId);
    }

    /**
     * Initialize the auth credential from APFAuthCredentialModule table if authCredentialId is available in APFAuthBean, else get the credential by fetching APP Config ID using Endpoint ID if received, else with default configuration.
     * @see APFCredentialUtil#getAuthCredential(Long)
     * @see APFCredentialUtil#getAuthCredentialForAppConfig(Long, Long)
     * @param endPointId ID of the entry in APFEndpoints table
     * @throws Exception If exception occurred while getting credential
     */
    public void initCredentials(Long endPointId) throws Exception {
        // Same precedence as initCredentials(): endPointId is only used when authCredentialId is
        // null and the lookup goes by appConfigId.
        credential = authCredentialId != null ? APFCredentialUtil.getAuthCredential(authCredentialId)
                : APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId, endPointId);
    }

    /**
     * Sets App ID
     * @param appId ID of the entry in APFAppConfigurations table
     */
    public void setAppId(Long appId) {
        this.appId = appId;
    }

    /**
     * Sets App Config ID
     * @param appConfigId ID of the entry in APFAppConfigurationDetails table
     */
    public void setAppConfigId(Long appConfigId) {
        this.appConfigId = appConfigId;
    }

    /**
     * Sets the credential for auth bean
     * @param credential credential that will be set to auth bean
     */
    public void setCredential(BaseCredential credential) {
        this.credential = credential;
    }

    /**
     * Sets the auth credential ID
     * @param authCredentialId ID of the entry in APFAuthCredentialModule table
     */
    public void setAuthCredentialId(Long authCredentialId) { this.authCredentialId = authCredentialId; }

    /**
     * Returns the App ID
     * @return ID of the entry in APFAppConfigurations table
     */
    public Long getAppId() {
        return appId;
    }

    /**
     * Returns the APP Config ID
     * @return ID of the entry in APFAppConfigurationDetails table
     */
    public Long getAppConfigId() {
        return appConfigId;
    }

    /**
     * Returns the credentials
     * @return credentials for auth bean
     */
    public BaseCredential getCredential() {
        return credential;
    }

    /**
     * Return the auth credential ID
     * @return ID of the entry in APFAuthCredentialModule table
     */
    public Long getAuthCredentialId() {
        return authCredentialId;
    }
}
