/*
 * Sends this server's connection details to each product row found for the current product id, and
 * reads and trims the TLS protocol and cipher settings kept in server.xml and the database.
 * notifyConnectionSettings builds a Properties bundle (protocol, host, port, context, sync index,
 * sequence number, handshake key) and posts it through RestAPI once per product row. getSettings
 * combines server.xml values with the version rows from getSSLProtocols and the cipher rows from
 * getAvailableCiphers. removeCipherSuitesFromXML uses getAvailableCiphers to rewrite the cipher
 * list in server.xml. Most methods log failures and return null or a partial result instead of
 * throwing.
 */
package com.calvodex.ads.fw.productsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.ServerHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");

	public static void notifyConnectionSettings() throws Exception {
		Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
		DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSProductDetails", "ADSProducts"}), c);

		// The check is on ADSProductDetails, but iteration is over ADSProducts rows, one REST call
		// per row.
		if (obj.containsTable("ADSProductDetails")) {
			Iterator it = obj.getRows("ADSProducts");

			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long productId = (Long) r.get("PRODUCT_ID");
				Properties params = new Properties();
				boolean bindAddressPresent = true;

				// With no configured bind address, the local host name is used and flagged, so it
				// is later verified and expanded into HOST_NAMES.
				String host = ServerHandler.getWebServerAddress(null);
				if (host == null || host.isEmpty()) {
					host = InetAddress.getLocalHost().getHostName();
					bindAddressPresent = false;
				}

				params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
				params.put("PROTOCOL", SSLHandler.isSSLEnabled() ? "HTTPS" : "HTTP");
				params.put("HOST", host);

				JSONObject connectionDetails = SSLHandler.getConnectionDetails();
				// The port follows the protocol chosen above; getInt throws if the key is absent,
				// and that escapes the method because it is outside the try.
				params.put("PORT", SSLHandler.isSSLEnabled() ? connectionDetails.getInt("HTTPS_PORT") : connectionDetails.getInt("HTTP_PORT"));

				String context = HAHandler.getContextPathValue(null);
				// An empty context is left out, so getProperty("CONTEXT", null) below passes null
				// rather than "".
				if (context != null && !context.equals("")) {
					params.put("CONTEXT", context);
				}

				params.put("UPDATE_TYPE", "UPDATE");
				params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
				params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());

				if (!bindAddressPresent) {
					params.put("HOST", HostVerifier.getValidHostName((String) params.get("PROTOCOL"), (String) params.get("HOST"), (Integer) params.get("PORT"), params.getProperty("CONTEXT", null)));
					// This is a JVM-wide system property and stays set after this call.
					System.setProperty("java.net.preferIPv4Stack", "true");

					JSONArray hostNames = new JSONArray();

					// Each resolved address adds three entries (host name, canonical name, textual
					// IP), so one address yields three strings; duplicates are kept.
					for (InetAddress hostAddress : InetAddress.getAllByName((String) params.get("HOST"))) {
						hostNames.put(hostAddress.getHostName());
						hostNames.put(hostAddress.getCanonicalHostName());
						hostNames.put(hostAddress.getHostAddress());
					}
					params.put("HOST_NAMES", hostNames);
				}

				// Applied last, so under HA the virtual host name replaces any bind address or
				// verified name, while HOST_NAMES keeps the names resolved from the local host.
				if (HAHandler.isHAEnabled(CommonUtil.getProductName())) {
					params.put("HOST", HAHandler.getVirtualHostName(CommonUtil.getProductName()));
				}

				// getKey is read only after getInstance has been called.
				RestAPIKey.getInstance();
				params.put("HANDSHAKE_KEY", RestAPIKey.getKey());

				// The try wraps each product separately, so one failing call does not stop the
				// loop; a response other than "success" (any case) is only logged.
				try {
					RestAPI api = new RestAPI();
					api.execute(productId, "UPDATE_PRODUCT_DETAILS", params);
					String responseText = api.getResponseText();

					if (!responseText.equalsIgnoreCase("success")) {
						logger.log(Level.INFO, "Error while updating connector settings to child components");
					}

				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while updating child product details " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns null when any step fails, for example when a server.xml value is missing or not of
	 * the cast type.
	 */
	public static JSONObject getSettings() {
		JSONObject connectionSettings = new JSONObject();
		try {
			JSONObject advSettings = new XMLHandler("server.xml").getAdvancedConnectionSettings();
			boolean SSL_ENABLED = (boolean) advSettings.get("SSL_ENABLED");
			boolean IS_CIPHERS_ENABLED = (boolean) advSettings.get("IS_CIPHERS_ENABLED");

			String sslEnabledProtocols = (String) advSettings.get("SSL_ENABLED_PROTOCOLS_LIST");
			// split always gives at least one element, so the inner loop below runs at least once
			// for every protocol.
			String[] sslEnabledProtocolsArray = sslEnabledProtocols.split(",");

			JSONArray sslProtocols = getSSLProtocols();
			JSONArray protocolList = new JSONArray();

			for(int k=0; k<sslProtocols.length(); k++) {
				boolean isEnabled = false;
				JSONObject protocolObject = (JSONObject) sslProtocols.get(k);
				String versionName = (String) protocolObject.get("VERSION_NAME");
				Long versionID = (Long) protocolObject.get("VERSION_ID");

				for(int j=0; j<sslEnabledProtocolsArray.length; j++) {
					// When SSL is off, every known version is reported as enabled; otherwise a
					// version is enabled only if its name appears in the list, case-insensitively,
					// e.g. "TLSv1.2,TLSv1.3" enables a row named tlsv1.2.
					if(versionName.equalsIgnoreCase(sslEnabledProtocolsArray[j]) || !SSL_ENABLED) {
						isEnabled = true;
						break;
					}
				}

				JSONObject protocolDetails = new JSONObject();
				protocolDetails.put("DISPLAY_NAME", versionName);
				// The ID is sent as a string, the same form used for supportedVersions in
				// getAvailableCiphers.
				protocolDetails.put("ID", String.valueOf(versionID));
				protocolDetails.put("IS_ENABLED", isEnabled);
				protocolList.put(protocolDetails);
			}

			JSONArray availableCiphers = getAvailableCiphers();
			JSONArray cipherArray = new JSONArray();
			String ciphers = (String) advSettings.get("CIPHERS_LIST");
			String [] ciphersList = ciphers.split(",");

			// "".split(",") gives one empty element, so this check keeps an empty setting from
			// producing a blank cipher entry.
			if(!ciphers.isEmpty()) {
				for(int k=0; k<ciphersList.length; k++) {
					JSONObject json = new JSONObject();
					String cipherName = ciphersList[k];
					for(int i=0; i<availableCiphers.length(); i++) {
						JSONObject jobj = (JSONObject) availableCiphers.get(i);
						if(cipherName.equalsIgnoreCase((String) jobj.get("CIPHER_NAME"))) {
							json.put("CIPHER_ID", jobj.get("CIPHER_ID"));
							json.put("supportedVersions", jobj.get("supportedVersions"));
							break;
						}
					}
					// A configured cipher missing from the database is still listed, but with only
					// its name and no CIPHER_ID or supportedVersions.
					json.put("CIPHER_NAME", cipherName);
					cipherArray.put(json);
				}
			}

			connectionSettings.put("SSL_ENABLED_PROTOCOLS_LIST", protocolList);
			connectionSettings.put("IS_CIPHERS_ENABLED", IS_CIPHERS_ENABLED);
			connectionSettings.put("CIPHERS_LIST", cipherArray);
			connectionSettings.put("AVAILABLE_CIPHERS", availableCiphers);

			return connectionSettings;
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Finds the connection-security row named "TLS", then lists its version rows; on any exception
	 * the array built so far, possibly empty, is returned.
	 */
	public static JSONArray getSSLProtocols() {
		JSONArray sslProtocols = new JSONArray();
		try {
			DataObject dataObject = DBHandler.getPersistenceObject().get(TableNameConstants.ADSConnectionSecurity.TABLE
						, new Criteria(Column.getColumn(TableNameConstants.ADSConnectionSecurity.TABLE,
								TableNameConstants.ADSConnectionSecurity.NAME),"TLS", 0));

			Row r = dataObject.getFirstRow(TableNameConstants.ADSConnectionSecurity.TABLE);
			Long protocolId = (Long) r.get(TableNameConstants.ADSConnectionSecurity.CONNECTION_SECURITY_ID);

			dataObject = DBHandler.getPersistenceObject().get(TableNameConstants.ADSConnectionSecurityVersions.TABLE
						, new Criteria(Column.getColumn(TableNameConstants.ADSConnectionSecurityVersions.TABLE,
								TableNameConstants.ADSConnectionSecurityVersions.CONNECTION_SECURITY_ID),protocolId, 0));

			Iterator itr = dataObject.getRows(TableNameConstants.ADSConnectionSecurityVersions.TABLE);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jobj = new JSONObject();
				String version_name = (String) row.get(TableNameConstants.ADSConnectionSecurityVersions.VERSION_NAME);
				Long version_id = (Long) row.get(TableNameConstants.ADSConnectionSecurityVersions.VERSION_ID);
				jobj.put("VERSION_NAME", version_name);
				jobj.put("VERSION_ID", version_id);
				sslProtocols.put(jobj);
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return sslProtocols;
	}

	/**
	 * Names (VERSION_NAME) of the TLS versions the product offers; empty when none is known.
	 */
	public static List<String> getProductProtocolNames() {
		List<String> protocolNames = new ArrayList<String>();
		JSONArray sslProtocols = getSSLProtocols();
		for (int i = 0; i < sslProtocols.length(); i++) {
			protocolNames.add(sslProtocols.getJSONObject(i).getString("VERSION_NAME"));
		}
		return protocolNames;
	}

	/**
	 * Loads both tables whole in one DataObject and filters the version mapping in memory per
	 * cipher; returns null on failure, unlike getSSLProtocols.
	 */
	public static JSONArray getAvailableCiphers() {
		JSONArray result = new JSONArray();
		try {
			Persistence persistence = DBHandler.getPersistenceObject();
			List<String> tables = new ArrayList<>();
			tables.add(TableNameConstants.ADSCipherSuites.TABLE);
			tables.add(TableNameConstants.ADSConnectionSecurityVersionVsCipher.TABLE);

			DataObject dataObject = persistence.get(tables, (Criteria) null);
			Iterator<?> itr = dataObject.getRows(TableNameConstants.ADSCipherSuites.TABLE);

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long cipherId = (Long) row.get(TableNameConstants.ADSCipherSuites.CIPHER_ID);

				Criteria crit = new Criteria(Column.getColumn(TableNameConstants.ADSConnectionSecurityVersionVsCipher.TABLE
						, TableNameConstants.ADSConnectionSecurityVersionVsCipher.CIPHER_ID), cipherId, 0);
				// A cipher with id 5 mapped to versions 2 and 3 gets supportedVersions ["2","3"];
				// with no mapping rows it gets an empty array.
				Iterator it = dataObject.getRows(TableNameConstants.ADSConnectionSecurityVersionVsCipher.TABLE, crit);
				JSONArray supportedVersion = new JSONArray();
				while(it.hasNext()) {
					Row r = (Row) it.next();
					Long version_id = (Long) r.get(TableNameConstants.ADSConnectionSecurityVersionVsCipher.VERSION_ID);
					supportedVersion.put(String.valueOf(version_id));
				}

				String cipherName = (String) row.get(TableNameConstants.ADSCipherSuites.CIPHER_NAME);

				JSONObject json = new JSONObject();
				json.put("CIPHER_ID", cipherId);
				json.put("CIPHER_NAME", cipherName);
				json.put("supportedVersions", supportedVersion);
				result.put(json);
			}

			return result;
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;

	}

	/**
	 * Keeps in the SSL connector's cipher list only names found in the database, in their original
	 * order and spelling, e.g. "A,B,C" with B unknown becomes "A,C".
	 */
	public static void removeCipherSuitesFromXML() {
		try {
			JSONArray availableCiphers = getAvailableCiphers();
			XMLHandler xmlHandler = new XMLHandler("server.xml");
			String sslEnabledProtocols = xmlHandler.getConnectionSettings("name", "SSL", "sslEnabledProtocols");
			// Nothing is changed unless the connector has both sslEnabledProtocols and ciphers
			// set.
			if(sslEnabledProtocols != null) {

				String ciphers = xmlHandler.getConnectionSettings("name", "SSL", "ciphers");

				if(ciphers != null) {

					String newCipherString = "";
					String [] ciphersList = ciphers.split(",");
					for(int k=0; k<ciphersList.length; k++) {

						String cipherName = ciphersList[k];
						for(int i=0; i<availableCiphers.length(); i++) {
							JSONObject jobj = (JSONObject) availableCiphers.get(i);
							if(cipherName.equalsIgnoreCase((String) jobj.get("CIPHER_NAME"))) {
								if(newCipherString.equalsIgnoreCase("")) {
									newCipherString = cipherName;
								} else {
									newCipherString += "," + cipherName;
								}
								break;
							}
						}
					}
					// If no configured cipher is known, an empty string is written.
					xmlHandler.updateConnectionSettings("name","SSL","ciphers", newCipherString);

				}
			}
		} catch (Exception e) {
			// A null result from getAvailableCiphers fails at length() above and ends here without
			// writing anything.
			e.printStackTrace();
		}
	}

}
