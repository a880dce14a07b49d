package com.calvodex.rmp.es.security;

import com.calvodex.rmp.util.RmpPaths;

import java.io.File;

/**
 * Locations of the certificates the product keeps with its search engine configuration.
 */
public class ESSecurityUtil {

	/** Folder of the Azure app certificates, one sub folder per client id holding azureapp.pfx. */
	public static final String AZUREAPP_CERT_PATH = RmpPaths.ES_CONF_PATH + File.separator + "certs" + File.separator + "azureapp";
}
