/*
 * Fills a credential object with data-center properties read from a YAML file named after the
 * application. When the object carries TOP_LEVEL_DOMAIN or DATA_CENTER, getJSONFile loads the
 * file, the matching top-level section is picked, and each key in it is copied into the credential
 * object. Both preProcess forms end in the JSON-only path, which logs failures instead of throwing
 * them.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class APFDCCredentialProcessor extends APFBaseCredentialProcessor
{
	private static final Logger LOGGER = Logger.getLogger(APFDCCredentialProcessor.class.getName());
	private static final String TOP_LEVEL_DOMAIN = "TOP_LEVEL_DOMAIN";
	private static final String DATA_CENTER = "DATA_CENTER";
	private static final String APF_APPLICATIONS = "APF_APPLICATIONS";

	public APFDCCredentialProcessor(Row appAuthCredentialTypeRow)
	{
		super(appAuthCredentialTypeRow);
	}

	@Override
	public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject)
	{
		return preProcess(credentialObject);
	}

	@Override
	public JSONObject preProcess(JSONObject credentialObject)
	{
		credentialObject = super.preProcess(credentialObject);
		try
		{
			// An object with neither key gets only the parent's preprocessing.
			if (credentialObject.has(TOP_LEVEL_DOMAIN) || credentialObject.has(DATA_CENTER))
			{
				JSONObject dataCentersObject = getJSONFile(credentialObject);
				// TOP_LEVEL_DOMAIN wins when present, and DATA_CENTER's value is used only when it
				// is absent. A missing file, APP_ID or section throws here and is caught below, so
				// the object returns as the parent left it.
				JSONObject userDataCenterProps = dataCentersObject.getJSONObject(credentialObject.optString(TOP_LEVEL_DOMAIN, credentialObject.optString(DATA_CENTER)));
				for (String key : userDataCenterProps.keySet())
				{
					// Copied values overwrite any keys of the same name already in the credential
					// object.
					credentialObject.put(key, userDataCenterProps.get(key));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while setting Data Center details :: ", e);
		}
		return credentialObject;
	}

	/**
	 * Requires APP_ID in the object and reads <product
	 * home>/conf/adsf/common/appfw/applications/credentials/DataCenter/<app name>.yaml, whose
	 * top-level map becomes the returned JSON.
	 */
	protected JSONObject getJSONFile(JSONObject credentialObject) throws Exception
	{
		APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl(APF_APPLICATIONS);
		String fileName = APFAppHandler.getAppName(credentialObject.getLong("APP_ID"));
		String dcFilePath = applicationsImpl.getProductHome() + File.separator + "conf" + File.separator + "adsf" + File.separator + "common" + File.separator + "appfw" + File.separator + "applications" + File.separator + "credentials"
				+ File.separator + "DataCenter";
		File dataCenterYAMLFile = new File(dcFilePath + File.separator + fileName + ".yaml");
		JSONObject yamlJSON = new JSONObject();
		try (InputStream inputStream = new FileInputStream(dataCenterYAMLFile))
		{
			Yaml yaml = new Yaml();
			Map<String, Object> yamlData = yaml.load(inputStream);
			yamlJSON = new JSONObject(yamlData);
		}
		return yamlJSON;
	}
}
