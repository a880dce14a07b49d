package com.calvodex.wsmfw.apf.module.saml;

/**
 * Names of the SAML properties of an app configuration.
 */
public class APFSAMLConstants {

	/** Properties of a configuration that are kept in APFSamlConfigProps rather than as config params. */
	public static final String[] SAML_CONFIG_PROPS = {"CONFIG_IDENTIFIER", "SAML_URL", "RELAY_STATE", "CERTIFICATE", "PRIVATE_KEY",
			"NAMEID_FORMAT", "SAML_RESPONSE_SESSION_NOTONORAFTER"};

	/** Properties of APFSamlConfigProps that the configuration page shows and lets the admin change. */
	public static final String[] SAML_EDITABLE_CONFIG_PROPS = {"SAML_URL", "RELAY_STATE", "NAMEID_FORMAT", "SAML_RESPONSE_SESSION_NOTONORAFTER"};

	/** Default SAML parameters that the values sent for a configuration may replace. */
	public static final String[] SAML_DEFAULT_REPLACEABLE_PROPS = {"SHA_METHOD", "SIGNED_SAML_RESPONSE", "IS_IDP_INITIATED_FLOW"};
}
