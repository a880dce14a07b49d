package com.calvodex.rmp.es.security;

import com.calvodex.ads.fw.onpremise.elasticsearch.security.GenerateCertificates;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.Properties;

/**
 * The certificates (root CA, client and node) the product's Elasticsearch nodes talk over.
 */
public class CertificateGenerator {

	private static final String[] CERTIFICATE_KEYS = { "ROOT_CA_CERT_PATH", "ROOT_CA_KEY_PATH", "CLIENT_CERT_PATH", "CLIENT_KEY_PATH", "NODE_CERT_PATH", "NODE_KEY_PATH" };

	/**
	 * Generates the root CA, client and node certificates into the configuration folder of the
	 * product's Elasticsearch (paths as its searchguard settings name them) with the framework's
	 * generator; with overwrite false, certificates that are all present are kept.
	 */
	public static boolean generateAllCertificates(NodeConfiguration node, boolean overwrite) {
		Properties certificatePaths = com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityUtil.getCertificatePaths();
		// All six files must exist to be kept. If any one is missing, every certificate is
		// generated again.
		if (!overwrite && certificatesExist(certificatePaths)) {
			LogWriter.elasticsearch.info("The Elasticsearch certificates are present");
			return true;
		}
		LogWriter.elasticsearch.info("Generating the Elasticsearch certificates");
		Boolean generated = GenerateCertificates.generateAllCertificates(RmpPaths.ES_BIN, certificatePaths);
		// A null answer from the generator counts as failure.
		return generated != null && generated;
	}

	private static boolean certificatesExist(Properties certificatePaths) {
		for (String key : CERTIFICATE_KEYS) {
			// Each path is resolved relative to the Elasticsearch configuration folder.
			if (!new File(RmpPaths.ES_CONF_PATH, certificatePaths.getProperty(key)).exists()) {
				return false;
			}
		}
		return true;
	}
}
