/*
 * Stores, reads and applies the SAML identity-provider settings that let users sign in to and out
 * of the product through an external IdP. The configuration lives in the ADSIAMIDPAuthConfig
 * table, one row per IdP with an AUTH_MODE_BIT mask, and its settings are kept as name/value rows
 * in ADSIAMIDPAuthConfigParams under the same AUTH_CONFIG_ID. Saving rewrites the row and replaces
 * all of its params. The read methods merge them back into flat JSON objects, and the login and
 * logout builders turn those objects into redirect URLs through SAMLAuthnRequestBuilder. Pending
 * SAML request ids, pending logout ids and consumed-assertion fingerprints are kept in their own
 * tables, so separate HTTP requests can check or consume them. Nearly every method catches its own
 * exceptions, logs them and returns an empty or partial result, so callers must handle empty JSON,
 * empty strings and nulls.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.SchedulerUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAML IDP Authentication Handler.
 */
public class SAMLIDPAuthHandler
{
	/**
	 * Written into SAML_STATUS by the logout builder when single logout goes ahead normally.
	 */
	public static final String SAML2_STATUSCODE_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	/**
	 * Shared by every method here. Nearly all errors are logged through it rather than thrown.
	 */
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * This method is used to check whether SAML Force Login is enabled or not.
	 * @return true or false
	 */
	public static boolean isForceSAMLLogin()
	{
		// Defaults to false. It also stays false when FORCE_SAML_LOGIN holds any text other than
		// "true" in any case, because Boolean.valueOf gives true only for that text.
		boolean forceSAMLLogin = false;
		if (CommonUtil.getProductParamValue("FORCE_SAML_LOGIN") != null)
		{
			forceSAMLLogin = Boolean.valueOf(CommonUtil.getProductParamValue("FORCE_SAML_LOGIN")).booleanValue();
		}
		return forceSAMLLogin;
	}

	/**
	 * This method is used to check whether SAML is enabled or not.
	 * @return true or false
	 */
	public static boolean isSAMLEnabled()
	{
		// The enabled flag is the product feature switch that setSAMLStatus writes. It is separate
		// from each config row's IS_ENABLED column.
		boolean isEnabled = FeatureUtil.getProductFeatureStatus("SAML_AUTHENTICATION");
		return isEnabled;
	}
	
	/**
	 * This method is used to check whether relay state is enabled or not.
	 * @return true or false
	 */
	public static boolean isRelayStateEnabled()
	{
		// Reads the product-wide SAML_RELAY_STATE_MAND param. getSPDetails uses it to decide
		// whether to publish a relay state. getAuthFlow instead reads the per-config
		// IS_RELAY_STATE_MAND param.
		return CommonUtil.getProductParamBooleanValue("SAML_RELAY_STATE_MAND");
	}
	
	/**
	 * This sets the status to SAML Authentication Feature.
	 * @param status
	 */
	public static void setSAMLStatus(boolean status)
	{
		// Only flips the feature flag. The stored IdP rows and params are left as they are.
		FeatureUtil.setProductFeatureStatus("SAML_AUTHENTICATION", status);
	}

	/**
	 * This method is used to store the SAML Configuration details.
	 * @param samlConfigDetails
	 * @return boolean
	 * @throws Exception
	 */
	public static synchronized boolean saveSAMLIDPSettings(JSONObject samlConfigDetails) throws Exception
	{
		DataObject dataObject = null;
		Row row = null;
		Criteria c = null;
		boolean isUpdate = false;
		long authConfigId = 0;
		try
		{
			// When the caller is moving an auth mode off another config, those mode bits are first
			// subtracted from that row. The incoming settings then get a fresh URL_CONFIG_ID, so
			// the saved row is reached through a new SP URL.
			if (samlConfigDetails.has("UPDATE_AUTH_CONFIG_ID"))
			{
				updateAuthConfigId(samlConfigDetails.getLong("UPDATE_AUTH_CONFIG_ID"),
						getAuthModeBitVsName(samlConfigDetails.optString("AUTH_MODE_NAME", null)));
				// The new id overwrites any URL_CONFIG_ID the caller sent. It is written to the
				// row further down.
				samlConfigDetails.put("URL_CONFIG_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
			}
			// The IdP certificate is checked before anything is written. A bad certificate aborts
			// the save with an error message code and leaves the tables untouched.
			if (!SAMLIDPUtil.isValidCertificate(samlConfigDetails.optString("PUBLIC_KEY", null)))
			{
				throw new Exception("00000013");
			}
			// The insert path starts from an empty DataObject and a new row. Both are replaced
			// below when a login config already exists.
			dataObject = CommonUtil.getPersistence().constructDataObject();
			row = new Row("ADSIAMIDPAuthConfig");
			// Only configs carrying the LOGIN_AUTH bit are looked up. If one exists, the first key
			// in the returned object picks the row that gets updated, so saving never adds a
			// second login config.
			JSONObject samlConfigurationFromDB = getSAMLLoginConfigurations();
			if (samlConfigurationFromDB.keys().hasNext())
			{
				JSONObject samlConfiguration = samlConfigurationFromDB
						.getJSONObject(samlConfigurationFromDB.keys().next());
				isUpdate = true;
				authConfigId = samlConfiguration.getLong("AUTH_CONFIG_ID");
				// The row is reloaded from the database so that update() works on a persisted
				// DataObject. If the reload finds nothing, the new unsaved row from above is kept,
				// but the update branch still runs on it.
				c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), Long.valueOf(authConfigId),
						0);
				dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", c);
				if (!dataObject.isEmpty())
				{
					row = dataObject.getFirstRow("ADSIAMIDPAuthConfig");
				}
			}
			// A missing URL_CONFIG_ID or IDP_AUTHENTICATOR_ID in the input becomes null or 1 here.
			row.set("URL_CONFIG_ID", samlConfigDetails.optString("URL_CONFIG_ID", null));
			row.set("IDP_AUTHENTICATOR_ID",
					Long.valueOf(samlConfigDetails.optLong("IDP_AUTHENTICATOR_ID", 1)));
			// On insert the mask comes straight from AUTH_MODE_NAME. For example,
			// "LOGIN_AUTH,MFA_AUTH" gives 1 + 2 = 3, and the row is enabled.
			if (!isUpdate)
			{
				row.set("AUTH_MODE_BIT",
						Long.valueOf(getAuthModeBitVsName(samlConfigDetails.optString("AUTH_MODE_NAME", null))));
				row.set("IS_ENABLED", Boolean.valueOf(true));
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				// AUTH_CONFIG_ID is read back from the row after it has been added. The param rows
				// below are keyed by it.
				authConfigId = ((Long) row.get("AUTH_CONFIG_ID")).longValue();
			}
			else
			{
				long existingAuthModeBit = ((Long) row.get("AUTH_MODE_BIT")).longValue();
				row.set("AUTH_MODE_BIT",
						Long.valueOf(getAuthModeBitVsName(samlConfigDetails.optString("AUTH_MODE_NAME", null))));
				// On update the mask is overwritten, not merged, with the bits for the incoming
				// AUTH_MODE_NAME.
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				// All existing params for this config are deleted before the new set is added. A
				// setting left out of the input is therefore removed, not kept.
				c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"),
						Long.valueOf(authConfigId), 0, false);
				CommonUtil.getPersistence().delete(c);
			}
			dataObject = CommonUtil.getPersistence().constructDataObject();
			// Only these keys are stored as params. Any other key in the input, such as
			// AUTH_MODE_NAME or IDP_AUTHENTICATOR, is never written to the params table.
			String[] samlConfigParams = { "ISSUER_URL", "LOGIN_URL", "PUBLIC_KEY", "LOGOUT_URL", 
					"IDP_PROVIDER_NAME", "IDP_PROVIDER_LOGO_NAME",
					"IDP_PROVIDER_LOGO_PATH", "SAML_MFA_CLASS_LOCATION", "SAML_MFA_METHOD_CALL", "IS_RELAY_STATE_MAND",
					"SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED", "SAML_LOGOUT_CLASS_LOCATION",
					"SAML_LOGOUT_METHOD_CALL", "SAML_AUTH_CLASS","IS_ASSERTION_SIGNED_FORCED","SAML_REQUEST_SIGNED", "SAML_RESPONSE_SIGNED", 
					"SAML_ASSERTION_SIGNED", "ASSERTION_SIG_ALG", "SAML_ASSERTION_ENCRYPTED", 
					"ENCRYPTION_CERT_SELECTED","SAML_SLO_ENABLED", "SAML_REQ_BINDING",
					"CA_SIGNED_PUBLIC_KEY", "CA_SIGNED_PRIVATE_KEY", "MAP_PARAM_NAME",
					"MAP_PARAM_DOMAIN_NAME","SAML_AUTHN_CONTEXT",
					"CA_SIGNED_PUBLIC_KEY_FILE_NAME", "CA_SIGNED_PRIVATE_KEY_FILE_NAME",
					"SAML_DESTINATION_VALIDATION", "MAX_ALLOWED_CLOCK_SKEW_TIME", 
					"SAML_AUDIENCE_VALIDATION", "SAML_SUBJECT_CONFIRMATION_VALIDATION"
					};
			for (int i = 0; i < samlConfigParams.length; i++)
			{
				// Keys absent from the input get no row. A key present with a JSON null value is
				// stored through optString's null fallback.
				if (samlConfigDetails.has(samlConfigParams[i]))
				{
					row = new Row("ADSIAMIDPAuthConfigParams");
					row.set("AUTH_CONFIG_ID", Long.valueOf(authConfigId));
					row.set("PARAM_NAME", samlConfigParams[i]);
					row.set("PARAM_VALUE", samlConfigDetails.optString(samlConfigParams[i], null));
					dataObject.addRow(row);
				}
			}
			// All param rows go in with a single add call after the loop.
			CommonUtil.getPersistence().add(dataObject);
			return true;
		}
		catch (Exception e)
		{
			// Only the message survives the rethrow. Callers can match on codes such as the
			// certificate error, but they lose the original exception type and stack trace.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * This method is used to get the given column value of the SAML auth type entry.
	 * @param paramName
	 * @return column value or null
	 */
	public static String getAuthParamValue(String paramName)
	{
		try
		{
			// Reads one column, chosen by paramName, from the single auth-type row for SAML_AUTH.
			// Other methods use it to fetch path fragments such as AUTH_LOGIN_URL and
			// AUTH_LOGOUT_URL, which they join into SP URLs.
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthType", "AUTH_TYPE"),
					"SAML_AUTH", 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthType", crit);
			if (dO.isEmpty())
			{
				return null;
			}
			Row row = dO.getRow("ADSIAMIDPAuthType");
			// The value is cast to String, so it is only meant for text columns. A failed cast is
			// caught below and gives null.
			return (String) row.get(paramName);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This method removes the given auth mode bits from the SAML configuration.
	 * @param authConfigId
	 * @param redAuthModeBit
	 */
	public static void updateAuthConfigId(long authConfigId, long redAuthModeBit)
	{
		try
		{
			// Finds the config row by id. An unknown id changes nothing and raises no error.
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"),
					Long.valueOf(authConfigId), 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
			long currAuthModeBit = 0;
			if (!dO.isEmpty())
			{
				Iterator it = dO.getRows("ADSIAMIDPAuthConfig");
				while (it.hasNext())
				{
					Row row = (Row) it.next();
					currAuthModeBit = ((Long) row.get("AUTH_MODE_BIT")).longValue();
					// Subtraction equals clearing the bits only when every bit in redAuthModeBit
					// is set in the stored mask. For example, 3 − 1 gives 2 (MFA only), but 2 − 1
					// gives 1.
					row.set("AUTH_MODE_BIT", Long.valueOf(currAuthModeBit - redAuthModeBit));
					dO.updateRow(row);
					// The whole DataObject is written back once per row. The id criterion matches
					// at most one row, so this runs once.
					CommonUtil.getPersistence().update(dO);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
	}

	/**
	 * This method depicts the SAML Login SSO configuration.
	 * @return samlLoginConfig
	 */
	public static JSONObject getSAMLLoginConfigurations()
	{
		JSONObject samlLoginConfig = null;
		try
		{
			// Bit 1 in the name table is LOGIN_AUTH, so this lists every config that allows plain
			// SAML login.
			samlLoginConfig = getSAMLConfigurations("LOGIN_AUTH");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return samlLoginConfig;
	}

	/**
	 * This method depicts the SAML Configuration based on the authMode.
	 * @param authMode
	 * @return samlConfigurations
	 */
	public static JSONObject getSAMLConfigurations(String authMode)
	{
		// The result maps each matching AUTH_CONFIG_ID (as a string) to a flat object. That object
		// holds the config columns, the authenticator's ICON_STYLE and IDP_AUTHENTICATOR, and
		// every stored param as a key.
		JSONObject samlConfigurations = new JSONObject();
		JSONObject samlConfiguration = null;
		Criteria crit1 = null;
		Criteria crit2 = null;
		DataObject dO = null;
		Row row1 = null;
		Row row2 = null;
		Long authModeBit = Long.valueOf(0);
		// An unknown or empty mode name makes reqModeBit 0. Then every row passes the mask test
		// below.
		Long reqModeBit = Long.valueOf(getAuthModeBitVsName(authMode));
		try
		{
			// The null criteria loads every config row, and the filtering is done in memory.
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", (Criteria) null);
			if (!dataobject.isEmpty())
			{
				Iterator it1 = dataobject.getRows("ADSIAMIDPAuthConfig");
				while (it1.hasNext())
				{
					samlConfiguration = new JSONObject();
					row1 = (Row) it1.next();
					authModeBit = (Long) row1.get("AUTH_MODE_BIT");
					// A row matches only when it has all the requested bits. With a mask of 3, a
					// request for bit 1 or bit 2 matches, and so does a request for 3.
					if ((reqModeBit.longValue() & authModeBit.longValue()) == reqModeBit.longValue())
					{
						Long authConfigId = (Long) row1.get("AUTH_CONFIG_ID");
						Long authenticatorId = (Long) row1.get("IDP_AUTHENTICATOR_ID");

						samlConfiguration.put("AUTH_CONFIG_ID", authConfigId);
						samlConfiguration.put("IDP_AUTHENTICATOR_ID", row1.get("IDP_AUTHENTICATOR_ID"));

						// The authenticator lookup adds display fields. If several rows came back,
						// the last one's values would win.
						crit1 = new Criteria(Column.getColumn("ADSIAMIDPAuthenticators", "IDP_AUTHENTICATOR_ID"),
								authenticatorId, 0);

						dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthenticators", crit1);
						if (!dO.isEmpty())
						{
							Iterator it2 = dO.getRows("ADSIAMIDPAuthenticators");
							while (it2.hasNext())
							{
								row2 = (Row) it2.next();
								samlConfiguration.put("ICON_STYLE", (String) row2.get("ICON_STYLE"));
								samlConfiguration.put("IDP_AUTHENTICATOR", (String) row2.get("IDP_AUTHENTICATOR"));
							}
						}
						// The params are merged after the fixed keys, so a stored param with the
						// same name replaces AUTH_MODE_BIT or URL_CONFIG_ID in the output.
						samlConfiguration.put("AUTH_MODE_BIT", row1.get("AUTH_MODE_BIT"));
						samlConfiguration.put("URL_CONFIG_ID", row1.get("URL_CONFIG_ID"));

						crit2 = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"),
								authConfigId, 0);

						dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit2);
						if (!dO.isEmpty())
						{
							Iterator it2 = dO.getRows("ADSIAMIDPAuthConfigParams");
							while (it2.hasNext())
							{
								row2 = (Row) it2.next();
								// Param values come back as the stored strings. Booleans such as
								// SAML_SLO_ENABLED arrive as "true" or "false", and
								// SAML_AUTHN_CONTEXT as JSON array text.
								samlConfiguration.put((String) row2.get("PARAM_NAME"),
										(String) row2.get("PARAM_VALUE"));
							}
						}
						// A failure partway through the loop is caught below, so the caller can
						// receive some configs without the rest.
						samlConfigurations.put(authConfigId.toString(), samlConfiguration);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return samlConfigurations;
	}

	/**
	 * This method depicts the SAML Configuration based on authConfigID.
	 * @param authConfigId
	 * @return samlConfigurations
	 */
	public static JSONObject getSAMLConfigurations(Long authConfigId)
	{
		JSONObject samlConfigurations = new JSONObject();
		JSONObject samlConfiguration = null;
		Criteria crit1 = null;
		Criteria crit2 = null;
		DataObject dO = null;
		Row row1 = null;
		Row row2 = null;

		try
		{
			// Same merge as the mode-based overload, but for one known id. Here the param values
			// are put without a String cast.
			Criteria criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", criteria);
			if (!dataobject.isEmpty())
			{
				samlConfiguration = new JSONObject();
				// If the id is unknown, the result is an empty object and not an error.
				row1 = dataobject.getFirstRow("ADSIAMIDPAuthConfig");
				Long authenticatorId = (Long) row1.get("IDP_AUTHENTICATOR_ID");
				
				samlConfiguration.put("AUTH_CONFIG_ID", authConfigId);
				samlConfiguration.put("IDP_AUTHENTICATOR_ID", row1.get("IDP_AUTHENTICATOR_ID"));

				crit1 = new Criteria(Column.getColumn("ADSIAMIDPAuthenticators", "IDP_AUTHENTICATOR_ID"), authenticatorId,
						0);

				dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthenticators", crit1);
				if (!dO.isEmpty())
				{
					Iterator it2 = dO.getRows("ADSIAMIDPAuthenticators");
					while (it2.hasNext())
					{
						row2 = (Row) it2.next();

						samlConfiguration.put("ICON_STYLE", row2.get("ICON_STYLE"));
						samlConfiguration.put("IDP_AUTHENTICATOR", row2.get("IDP_AUTHENTICATOR"));
					}
				}
				samlConfiguration.put("AUTH_MODE_BIT", row1.get("AUTH_MODE_BIT"));
				samlConfiguration.put("URL_CONFIG_ID", row1.get("URL_CONFIG_ID"));

				crit2 = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId,
						0);

				dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit2);
				if (!dO.isEmpty())
				{
					Iterator it2 = dO.getRows("ADSIAMIDPAuthConfigParams");
					while (it2.hasNext())
					{
						row2 = (Row) it2.next();
						// Keys are the stored PARAM_NAME values, so a param can override the fixed
						// keys set above.
						samlConfiguration.put((String) row2.get("PARAM_NAME"), row2.get("PARAM_VALUE"));
					}
				}
				samlConfigurations.put(authConfigId.toString(), samlConfiguration);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return samlConfigurations;
	}

	/**
	 * This method only gets the SAML IDP list.
	 * @return samlIDPAuthList
	 */
	public static JSONObject getSAMLIdpList()
	{
		JSONObject samlIDPAuthList = new JSONObject();
		JSONObject samlIDPAuthenticator = null;
		Row row = null;
		try
		{
			// Loading both tables under a criterion on the auth type limits the authenticators to
			// SAML ones.
			List<String> tables = Arrays.asList("ADSIAMIDPAuthenticators", "ADSIAMIDPAuthType");
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthType", "AUTH_TYPE"),
					"SAML_AUTH", 0);
			DataObject dataobject = CommonUtil.getPersistence().get(tables, crit);
			if (!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows("ADSIAMIDPAuthenticators");
				while (it.hasNext())
				{
					samlIDPAuthenticator = new JSONObject();
					row = (Row) it.next();
					// The id is written twice, as IDP_AUTHENTICATOR_ID and as SERVER_VALUE, and
					// the name as IDP_AUTHENTICATOR and as CLIENT_VALUE. The result feeds code
					// that expects the SERVER_VALUE/CLIENT_VALUE pairs used by other lists here.
					samlIDPAuthenticator.put("IDP_AUTHENTICATOR_ID", row.get("IDP_AUTHENTICATOR_ID").toString());
					samlIDPAuthenticator.put("IDP_AUTHENTICATOR", row.get("IDP_AUTHENTICATOR"));
					samlIDPAuthenticator.put("SERVER_VALUE", row.get("IDP_AUTHENTICATOR_ID").toString());
					samlIDPAuthenticator.put("CLIENT_VALUE", row.get("IDP_AUTHENTICATOR"));
					samlIDPAuthList.put(row.get("IDP_AUTHENTICATOR_ID").toString(), samlIDPAuthenticator);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return samlIDPAuthList;
	}

	/**
	 * This method gets the list of all SAML IDPAuthenticators.
	 * @return samlIDPAuthList
	 */
	public static JSONArray getSAMLIdpAuthenticators()
	{
		JSONArray samlIDPAuthList = new JSONArray();
		JSONObject samlIDPAuthenticator = null;
		Row row = null;
		try
		{
			// A single query brings back the authenticators and their params. The params are then
			// split out per authenticator from the same DataObject, with no further database
			// calls.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIAMIDPAuthenticators"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIAMIDPAuthenticators","IDP_AUTHENTICATOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIAMIDPAuthenticators","IDP_AUTHENTICATOR"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIAMIDPAuthenticatorParams","IDP_AUTHENTICATOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIAMIDPAuthenticatorParams","PARAM_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIAMIDPAuthenticatorParams","PARAM_VALUE"));
			// The join to ADSIAMIDPAuthType is needed so that the SAML_AUTH criterion below can
			// filter on the type table.
			selectQuery.addJoin(new Join(Table.getTable("ADSIAMIDPAuthenticators"),Table.getTable("ADSIAMIDPAuthType"),new String[] {"AUTH_TYPE_ID" },new String[] {"AUTH_TYPE_ID" },2));
			selectQuery.addJoin(new Join(Table.getTable("ADSIAMIDPAuthenticators"),Table.getTable("ADSIAMIDPAuthenticatorParams"),new String[] {"IDP_AUTHENTICATOR_ID" },new String[] {"IDP_AUTHENTICATOR_ID" },1));
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthType", "AUTH_TYPE"),
					"SAML_AUTH", 0);
			selectQuery.setCriteria(crit);
			
			DataObject dataobject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows("ADSIAMIDPAuthenticators");
				while (it.hasNext())
				{
					samlIDPAuthenticator = new JSONObject();
					row = (Row) it.next();
					Long idpAuthenticatorId = (Long) row.get("IDP_AUTHENTICATOR_ID");
					samlIDPAuthenticator.put("SERVER_VALUE", idpAuthenticatorId);
					
					String displayName = (String) row.get("DISPLAY_NAME");
					// CLIENT_VALUE shows DISPLAY_NAME, or the authenticator name when DISPLAY_NAME
					// is null or empty.
					displayName = StrUtil.isEmpty(displayName) ? (String) row.get("IDP_AUTHENTICATOR") : displayName;
					samlIDPAuthenticator.put("CLIENT_VALUE", displayName);					
					samlIDPAuthenticator.put("IDP_AUTHENTICATOR", (String) row.get("IDP_AUTHENTICATOR"));
					
					// This criterion filters rows already in memory by the current authenticator's
					// id. Reusing the row variable is harmless because the outer iterator keeps
					// its own place.
					crit = new Criteria(Column.getColumn("ADSIAMIDPAuthenticatorParams", "IDP_AUTHENTICATOR_ID"), idpAuthenticatorId, 0);
					Iterator idpConfigDO = dataobject.getRows("ADSIAMIDPAuthenticatorParams", crit);
					while(idpConfigDO.hasNext())
					{
						row = (Row) idpConfigDO.next();
						samlIDPAuthenticator.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
					}
					samlIDPAuthList.put(samlIDPAuthenticator);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return samlIDPAuthList;
	}
	/**
	 * this method is used to get the list of SAML Mapping Attributes.
	 * @return mappingAttributeList
	 * @throws Exception
	 */
	public static JSONArray getLoginMappingAttributeList() throws Exception
	{
		JSONArray mappingAttributeList=new JSONArray();
        JSONObject mappingAttributeValueList=null;
        Row row=null;
		try
		{
			// Every mapping attribute is listed, with no filter, as SERVER_VALUE = UNIQUE_ID and
			// CLIENT_VALUE = MAPPING_ATTRIBUTE_NAME. getSAMLMappingAttrDetails matches saved names
			// against CLIENT_VALUE.
			DataObject dataobject=CommonUtil.getPersistence().get("ADSIAMIDPMappingAttributes",(Criteria) null);
			if(!dataobject.isEmpty())
			{
				Iterator it=dataobject.getRows("ADSIAMIDPMappingAttributes");
				while(it.hasNext())
				{
				  mappingAttributeValueList=new JSONObject();
				  row=(Row) it.next();
				  mappingAttributeValueList.put("SERVER_VALUE",row.get("UNIQUE_ID"));
				  mappingAttributeValueList.put("CLIENT_VALUE",(String) row.get("MAPPING_ATTRIBUTE_NAME"));
				  mappingAttributeList.put(mappingAttributeValueList);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return mappingAttributeList;
	}
	
	/**
	 * This method is used to get the custom server url detailed information.
	 * @param request
	 * @return server url details.
	 * @throws Exception
	 */
	public static JSONObject getCustomServerUrl(HttpServletRequest request) throws Exception
	{
		JSONObject customUrlProps = new JSONObject();
		// The scheme always comes from the incoming request, even when a custom host is
		// configured.
		String protocol = request.getScheme();
		String customServerUrl = CommonUtil.getProductParamValue("SAML_CUSTOM_URL");
		String serverURl = null;
		// The SAML_CUSTOM_URL param must be non-null here, or this call throws. getSPDetails
		// checks for null before calling. An empty value means no custom URL, so one is built from
		// the request.
		if (customServerUrl.equalsIgnoreCase(""))
		{
			String serverName = request.getServerName();
			// Loopback and localhost names are swapped for the server's HOST_NAME, so the
			// generated URLs are reachable from the IdP. For example, a request to localhost:8443
			// on a host named "adhost" gives "adhost:8443" plus the context path.
			if ((CommonUtil.isLoopbackAddress(serverName)) || (serverName.equalsIgnoreCase("localhost")))
			{
				JSONObject serverDetails = CommonUtil.getServerDetails();
				serverName = serverDetails.optString("HOST_NAME", null);
			}
			// The port is always included, even a default one, for example "adhost:443/ctx".
			customServerUrl = serverName + ":" + request.getServerPort() + request.getContextPath();
		}
		serverURl = protocol + "://" + customServerUrl;
		customUrlProps.put("protocol", protocol + "://");
		customUrlProps.put("customServerUrl", customServerUrl);
		customUrlProps.put("serverURL", serverURl);
		return customUrlProps;
	}

	/**
	 * This method is used to get the SAML IDP Authentication Login Url.
	 * @param request
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLoginUrl(HttpServletRequest request) throws Exception
	{
		// The SAML implementation class comes from the object factory. It supplies the SP's ACS,
		// issuer and access URLs for this request.
		SAMLInterface samlAuthClass = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
		String accessUrl = samlAuthClass.getACSUrl(request);
		String spIssuerUrl = samlAuthClass.getIssuer(request);
		// After the IdP authenticates, the relay state sends the browser to the product's access
		// URL followed by the SAML login path.
		String relayState = samlAuthClass.getProductAccessUrl(request)+getAuthParamValue("AUTH_LOGIN_URL");

		// Mode 1 means LOGIN_AUTH. The null config id searches all config rows.
		return getIDPLoginUrl(Long.valueOf(1), accessUrl, spIssuerUrl, null, relayState);
	}

	/**
	 * This method is used to get the SAML IDP Authentication Login Url based on authModeBit,acsUrl,spIssuerUrl,authConfigId and relayState.
	 * @param authModeBit
	 * @param acsUrl
	 * @param spIssuerUrl
	 * @param authConfigId
	 * @param relayState
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLoginUrl(Long authModeBit, String acsUrl, String spIssuerUrl, Long authConfigId, String relayState) throws Exception
	{
		JSONObject samlConfiguration = new JSONObject();
		try
		{
			SAMLInterface samlAuthClass = (SAMLInterface) ObjectFactory.getInstance()
						.getImpl("SAML_IMPL_CLASS");
			
			String loginUrl = null;
			String issuerUrl = null;
			String samlRequest = null;
			String samlReqBinding = "GET";
			String samlAuthnReqContext = null;
			Boolean isSamlReqSigned = false;
			Boolean requireAdditionalAuthnProp = true;
			Boolean requestAuthnClass = true;
			String[] authnContext = null;
			

			Criteria crit = null;
			// A null authConfigId leaves crit null, so every config row is read and then filtered
			// by the mode mask below.
			if (authConfigId != null)
			{
				crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);
			}
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
			DataObject dataObject = null;
			String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");

			// If nothing matches, the result stays empty and has no SAML_REDIRECT_URL.
			if (!dO.isEmpty())
			{
				Iterator it1 = dO.getRows("ADSIAMIDPAuthConfig");
				while (it1.hasNext())
				{
					Row row1 = (Row) it1.next();
					// Every matching row is processed, and later rows overwrite the earlier ones'
					// keys. In effect the last matching config decides the redirect.
					if ((authModeBit.longValue() & ((Long) row1.get("AUTH_MODE_BIT")).longValue()) == authModeBit.longValue())
					{
						// The SP endpoints are the base URL, the login path and this config's
						// URL_CONFIG_ID. This is the same shape getSPACSUrl and getSPEntityId
						// build, so the IdP sees consistent values.
						samlConfiguration.put("ACS_URL", acsUrl + samlLoginPath + "/"
								+ (String) row1.get("URL_CONFIG_ID"));
						samlConfiguration.put("URL_CONFIG_ID", (String) row1.get("URL_CONFIG_ID"));
						samlConfiguration.put("SP_ISSUER_URL", spIssuerUrl + samlLoginPath + "/"
								+ (String) row1.get("URL_CONFIG_ID"));

						crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"),
								(Long) row1.get("AUTH_CONFIG_ID"), 0);

						dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit);
						Iterator it2 = dataObject.getRows("ADSIAMIDPAuthConfigParams");
						while (it2.hasNext())
						{
							Row row2 = (Row) it2.next();
							// These defaults apply when a param is missing: binding GET, request
							// not signed, and additional authn props wanted.
							if ("LOGIN_URL".equals((String) row2.get("PARAM_NAME")))
							{
								loginUrl = (String) row2.get("PARAM_VALUE");
							}
							if ("ISSUER_URL".equals((String) row2.get("PARAM_NAME")))
							{
								issuerUrl = (String) row2.get("PARAM_VALUE");
							}
							if ("SAML_REQUEST_SIGNED".equals((String) row2.get("PARAM_NAME")))
							{
								isSamlReqSigned = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
							}
							if ("SAML_REQ_BINDING".equals((String) row2.get("PARAM_NAME")))
							{
								samlReqBinding = (String) row2.get("PARAM_VALUE");
							}
							if ("WANT_ADDITONAL_AUTHN_PROPS".equals((String) row2.get("PARAM_NAME")))
							{
								requireAdditionalAuthnProp = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
							}
							// The context is stored as JSON array text. Removing the brackets and
							// quotes and then splitting on commas turns ["A","B"] into the array
							// {A, B}.
							if ("SAML_AUTHN_CONTEXT".equals(row2.get("PARAM_NAME")))
							{
								authnContext = row2.get("PARAM_VALUE").toString().replaceAll("[\\[\\]\"]", "").split(",");
							}									
						}
						// Base64 of the relay state's default-charset bytes, as the IdP echoes it
						// back in RelayState.
						String encodedRelayState = Base64.encodeBase64String(relayState.getBytes());

						samlConfiguration.put("LOGIN_URL", loginUrl);
						samlConfiguration.put("ISSUER_URL", issuerUrl);
						samlConfiguration.put("RELAY_STATE", encodedRelayState);
						samlConfiguration.put("SAML_REQ_BINDING", samlReqBinding);
						samlConfiguration.put("SAML_REQUEST_SIGNED", isSamlReqSigned);
						samlConfiguration.put("WANT_ADDITONAL_AUTHN_PROPS", requireAdditionalAuthnProp);
						samlConfiguration.put("SAML_AUTHN_CONTEXT", authnContext);
						// The builder works on this same object. The code then reads
						// IDP_SAML_LOGIN_REQUEST, SIGNATURE_VALUE and SIGNATURE_ALG back from it.
						SAMLAuthnRequestBuilder.generateSAMLRequest(samlConfiguration);

						samlRequest = samlConfiguration.optString("IDP_SAML_LOGIN_REQUEST", null);
						loginUrl = loginUrl.contains("?") ? loginUrl + "&SAMLRequest="
								+ samlRequest : loginUrl + "?SAMLRequest=" + samlRequest;
						// An empty relay state leaves the RelayState parameter out, although
						// RELAY_STATE is still set in the JSON.
						if (!"".equals(relayState))
						{
							loginUrl = loginUrl + "&RelayState="+ samlConfiguration.optString("RELAY_STATE");
						}
						// Signature and SigAlg go into the query only for a signed GET binding.
						// Other bindings carry the request without them.
						if ("GET".equals(samlReqBinding) && isSamlReqSigned) 
						{
							loginUrl = loginUrl + "&Signature="
									+ samlConfiguration.optString("SIGNATURE_VALUE");
							loginUrl = loginUrl + "&SigAlg="
									+ samlConfiguration.optString("SIGNATURE_ALG");
						}

						// Callers read the redirect target from this key.
						samlConfiguration.put("SAML_REDIRECT_URL", loginUrl);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On error the partly filled object is returned, so callers should check for
			// SAML_REDIRECT_URL.
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return samlConfiguration;
	}

	/**
	 * This method is used to send SAML Request to IDP.
	 * @param request
	 * @param response
	 */
	public static void sendSAMLRequest(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject idpLoginDetails = getIDPLoginUrl(request);
			// Redirects to whatever URL the login builder produced, with all matching login
			// configs considered.
			String idpLoginUrl = idpLoginDetails.optString("SAML_REDIRECT_URL", null);
			response.sendRedirect(idpLoginUrl);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
	}

	/**
	 * This method is used to check whether InResponseTo is valid or not.
	 * @param inResponseTo
	 * @return true or false
	 */
	public static boolean isInResponseToValid(String inResponseTo)
	{
		try
		{
			// The InResponseTo id is only checked against ADSIAMIDPSAMLReqEntries. The entry is
			// not consumed here; getSAMLReqProps deletes it.
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLReqEntries", "REQUEST_ID"), inResponseTo, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLReqEntries", crit);
			if (dO.isEmpty())
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * This method is used to get the accessUrl
	 * @param urlConfigId
	 * @param request
	 * @return accessUrl
	 * @throws Exception
	 */
	public static String getAccessUrl(String urlConfigId, HttpServletRequest request) throws Exception
	{
		String accessUrl = "";
		try {
			JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);
			// The product access URL is resolved in order: the config's own SAML_AUTH_CLASS, then
			// the SAML_IMPL_CLASS product param, then the product data provider.
			if(samlConfigParams.has("SAML_AUTH_CLASS"))
			{
				SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
				accessUrl = samlAuthClass.getProductAccessUrl(request);
			}
			// An implementation that returns null or an empty URL also falls through to the next
			// source.
			if (StrUtil.isEmpty(accessUrl))
			{
				if (CommonUtil.getProductParamValue("SAML_IMPL_CLASS") != null)
				{
					SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil
							.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
					accessUrl = samlAuthClass.getProductAccessUrl(request);
				}
				else
				{
					// The last fallback needs no request.
					accessUrl = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl();
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return accessUrl;
	}

	/**
	 * This method is used to get the SAML IDP Logout Details.
	 * @param request
	 * @param isSAMLLogoutReq
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLogoutDetails(HttpServletRequest request, Boolean isSAMLLogoutReq) throws Exception
	{
		String accessUrl = null;
		String samlSessionIndex = null;
		String samlSubject = null;
		String samlNameIDFormat = null;
		String reqId = null;
		try
		{
			// The config id and the logout request id come from request attributes, and the IdP
			// session values from session attributes. request.getSession() creates a session when
			// none exists.
			accessUrl = getAccessUrl((String) request.getAttribute("URL_CONFIG_ID"), request);
			samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
			samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
			samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
			reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return getIDPLogoutDetails(accessUrl, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}
	
	/**
	 * This method is used to get the SAML IDP Logout Details.
	 * @param request
	 * @param relayState
	 * @param isSAMLLogoutReq
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLogoutDetails(HttpServletRequest request, String relayState, Boolean isSAMLLogoutReq) throws Exception
	{
		String accessUrl = null;
		String samlSessionIndex = null;
		String samlSubject = null;
		String samlNameIDFormat = null;
		String reqId = null;
		try
		{
			accessUrl = getAccessUrl((String) request.getAttribute("URL_CONFIG_ID"), request);
			samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
			samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
			samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
			reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		// An error while reading these values still reaches the delegate call, with whatever was
		// read before the failure.
		return getIDPLogoutDetails(accessUrl, relayState, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}
	
	/**
	 * This method is used to get the SAML IDP Logout Details based on the given request, access url, relayState and isSAMLLogoutReq
	 * @param request
	 * @param accessUrl
	 * @param relayState
	 * @param isSAMLLogoutReq
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLogoutDetails(HttpServletRequest request, String accessUrl, String relayState, Boolean isSAMLLogoutReq) throws Exception
	{
		String samlSessionIndex = null;
		String samlSubject = null;
		String samlNameIDFormat = null;
		String reqId = null;
		try
		{
			samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
			samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
			samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
			reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		// The caller-supplied access URL is used in place of the URL_CONFIG_ID lookup.
		return getIDPLogoutDetails(accessUrl, relayState, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}

	/**
	 * This method is used to get the SAML IDP Logout Details.
	 * @param accessUrl
	 * @param samlSessionIndex
	 * @param samlSubject
	 * @param samlNameIDFormat
	 * @param isSAMLLogoutReq
	 * @param reqId
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLogoutDetails(String accessUrl, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId) throws Exception
	{
		// With no relay state given, the access URL doubles as the relay state.
		return getIDPLogoutDetails(accessUrl, accessUrl, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
	}

	/**
	 * This method is used to get the SAML IDP Logout Details based on accessUrl, relayState, samlSessionIndex, samlSubject, samlNameIDFormat, reqId and isSAMLLogoutReq.
	 * @param accessUrl
	 * @param relayState
	 * @param samlSessionIndex
	 * @param samlSubject
	 * @param samlNameIDFormat
	 * @param isSAMLLogoutReq
	 * @param reqId
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLogoutDetails(String accessUrl, String relayState, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId) throws Exception
	{
		// Mode 1 is LOGIN_AUTH. The null config id means every config row is considered.
		return getIDPLogoutDetails(Long.valueOf(1), accessUrl, relayState, null, samlSessionIndex, samlSubject, samlNameIDFormat,
				isSAMLLogoutReq, reqId);		
	}
	
	/**
	 * This method is used to get the SAML IDP Logout details based on authModeBit, accessUrl, relayState, authConfigId, samlSessionIndex, samlSubject,
	 * samlNameIDFormat, isSAMLLogoutReq and reqId
	 * @param authModeBit
	 * @param accessUrl
	 * @param relayState
	 * @param authConfigId
	 * @param samlSessionIndex
	 * @param samlSubject
	 * @param samlNameIDFormat
	 * @param isSAMLLogoutReq
	 * @param reqId
	 * @return samlConfiguration
	 * @throws Exception
	 */
	public static JSONObject getIDPLogoutDetails(Long authModeBit, String accessUrl, String relayState, Long authConfigId, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId) throws Exception
	{
		JSONObject samlConfiguration = new JSONObject();
		try
		{
			String logoutUrl = "";
			String samlLogoutRequest = null;
			String samlLogoutResponse = null;
			String samlSignature = null;
			Boolean isSAMLLogoutSigned = false;
			Boolean isSAMLSLOEnabled = true;

			Criteria criteria = null;
			// With no config id, every config row is loaded and filtered by the mode mask, as in
			// getIDPLoginUrl.
			if (authConfigId != null)
			{
				criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, 0);
			}
			DataObject dO1 = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", criteria);
			DataObject dO2 = null;
			
			String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");
			if (!dO1.isEmpty())
			{
				Iterator it1 = dO1.getRows("ADSIAMIDPAuthConfig");
				while (it1.hasNext())
				{
					Row row1 = (Row) it1.next();
					// Each matching row overwrites the earlier keys, so the last matching config's
					// logout settings win.
					if ((authModeBit.longValue() & ((Long) row1.get("AUTH_MODE_BIT")).longValue()) == authModeBit.longValue())
					{
						// The SP issuer uses the login path, not the logout path, so it matches
						// the issuer sent at login.
						samlConfiguration.put("SP_ISSUER_URL", accessUrl + samlLoginPath + "/"
								+ (String) row1.get("URL_CONFIG_ID"));
						samlConfiguration.put("SAML_SESSION_INDEX", samlSessionIndex);
						samlConfiguration.put("SAML_SUBJECT", samlSubject);
						samlConfiguration.put("SAML_NAMEID_FORMAT", samlNameIDFormat);

						criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), (Long) row1.get("AUTH_CONFIG_ID"), 0);

						dO2 = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", criteria);
						Iterator it2 = dO2.getRows("ADSIAMIDPAuthConfigParams");
						while (it2.hasNext())
						{
							Row row2 = (Row) it2.next();
							if ("LOGOUT_URL".equals((String) row2.get("PARAM_NAME")))
							{
								logoutUrl = (String) row2.get("PARAM_VALUE");
							}

							if ("SAML_SLO_ENABLED".equals((String) row2.get("PARAM_NAME")))
							{
								// SLO counts as enabled unless a SAML_SLO_ENABLED param says
								// otherwise. Absence means enabled.
								isSAMLSLOEnabled = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
							}

							// A logout request uses the SAML_LOGOUT_REQ_SIGNED setting and a
							// logout response uses SAML_LOGOUT_RES_SIGNED. Only one of the two is
							// read per call.
							if (isSAMLLogoutReq && "SAML_LOGOUT_REQ_SIGNED".equals((String) row2.get("PARAM_NAME")))
							{
								isSAMLLogoutSigned = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
							}
							else if (!isSAMLLogoutReq && "SAML_LOGOUT_RES_SIGNED".equals((String) row2.get("PARAM_NAME")))
							{
								isSAMLLogoutSigned = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
							}
						}
						// Without SLO enabled and a non-empty IdP logout URL, no logout message is
						// built, and the result holds only the issuer and session fields.
						if (isSAMLSLOEnabled && !"".equals(logoutUrl))
						{
							samlConfiguration.put("SAML_STATUS", SAML2_STATUSCODE_SUCCESS);
							// The status is Success only when both the session index and the
							// subject are known. If either is missing, the status becomes
							// RequestDenied.
							if(samlSessionIndex == null || samlSubject == null)
							{
								samlConfiguration.put("SAML_STATUS", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");						
							}
							samlConfiguration.put("LOGOUT_URL", logoutUrl);
							samlConfiguration.put("IS_SIGNED_SAML_LOGOUT", isSAMLLogoutSigned);
							samlConfiguration.put("SAML_SLO_ENABLED", true);

							// Outgoing logout requests are built as JSON for the caller to send.
							// Replies to an IdP-initiated logout are turned into a ready redirect
							// URL in the else branch.
							if (isSAMLLogoutReq)
							{
								SAMLAuthnRequestBuilder.generateSAMLLogoutRequest(samlConfiguration);
								// Relay state and signature algorithm are added after the builder
								// runs, for the caller to send alongside the request.
								samlConfiguration.put("IDP_SAML_RELAYSTATE", Base64.encodeBase64String(relayState.getBytes()));
								samlConfiguration.put("IDP_SAML_REQUEST_SIGALG",
										"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
							}
							else
							{								
								// The IdP's request id is passed on so the builder can reference
								// it in the response.
								samlConfiguration.put("SAML_LOGOUT_REQUEST_ID",reqId);
								SAMLAuthnRequestBuilder.generateSAMLLogoutResponse(samlConfiguration);
								samlLogoutResponse = samlConfiguration.optString("IDP_SAML_LOGOUT_RESPONSE", null);
								// The response, signature and URL-encoded algorithm are appended
								// as query parameters to the IdP logout URL.
								logoutUrl = logoutUrl + "?SAMLResponse=" + samlLogoutResponse + "&Signature="
										+ samlSignature + "&SigAlg=" + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "UTF-8");
								samlConfiguration.put("SAML_LOGOUT_URL", logoutUrl);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		// This runs even after an exception above. org.json removes a key that is put with a null
		// value, so a null reqId records nothing.
		if(samlConfiguration.has("SAML_LOGOUT_REQUEST_ID"))
		{
			addSAMLLogoutRequestId(samlConfiguration.optString("SAML_LOGOUT_REQUEST_ID", null));
		}
		return samlConfiguration;
	}

	/**
	 * This method is used to set the SAML Request Properties.
	 * @param samlReqProps
	 */
	public static void setSAMLReqProps(JSONObject samlReqProps)
	{
		try
		{
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSIAMIDPSAMLReqEntries");
			row.set("REQUEST_ID", samlReqProps.optString("REQUEST_ID", null));
			row.set("OPERATION", samlReqProps.optString("OPERATION", null));
			// LOGIN_ID and EXPIRY_TIME must be numeric strings. If either is missing,
			// parseLong(null) throws, and the whole entry is skipped and logged.
			row.set("LOGIN_ID", Long.parseLong(samlReqProps.optString("LOGIN_ID", null)));
			row.set("PARAMS", samlReqProps.optString("PARAMS", null));
			// Together with REQUEST_ID, this row lets a later request look up the pending
			// operation by its SAML request id.
			row.set("EXPIRY_TIME", Long.parseLong(samlReqProps.optString("EXPIRY_TIME", null)));
			dO.addRow(row);
			CommonUtil.getPersistence().add(dO);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
	}

	/**
	 * This method is used to return the SAML Request Properties.
	 * @param samlReqProps
	 */
	public static void getSAMLReqProps(JSONObject samlReqProps)
	{
		try
		{
			// Output parameter: the caller passes REQUEST_ID in and receives LOGIN_ID, OPERATION,
			// PARAMS and EXPIRY_TIME in the same object.
			String requestId = StrUtil.queryEscape(samlReqProps.optString("REQUEST_ID", null));
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLReqEntries", "REQUEST_ID"), requestId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLReqEntries", crit);
			if (!dO.isEmpty())
			{
				Iterator it =  dO.getRows("ADSIAMIDPSAMLReqEntries");
				while (it.hasNext())
				{
					Row row = (Row) it.next();
					// With duplicate ids, the last row's values are the ones kept.
					samlReqProps.put("LOGIN_ID", (Long) row.get("LOGIN_ID"));
					samlReqProps.put("OPERATION", (String) row.get("OPERATION"));
					samlReqProps.put("PARAMS", (String) row.get("PARAMS"));
					samlReqProps.put("EXPIRY_TIME", (Long) row.get("EXPIRY_TIME"));
				}
				// The entries are deleted once read, so each request id can be redeemed only once.
				// A second call finds nothing and leaves the object unchanged.
				CommonUtil.getPersistence().delete(crit);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
	}

	/**
	 * This method is used to get the SAML Configuration details.
	 * @param urlConfigId
	 * @return samlConfigDetails
	 */
	public static JSONObject getSAMLConfigDetails(String urlConfigId)
	{
		JSONObject samlConfigDetails = new JSONObject();
		try
		{
			// The id is query-escaped before lookup because it usually comes from the request URL.
			urlConfigId = StrUtil.queryEscape(urlConfigId);
			Criteria c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", c);
			if (!dataObject.isEmpty())
			{
				// Only the first matching row is used. The result holds AUTH_CONFIG_ID,
				// AUTH_MODE_BIT and every param, and it is empty for an unknown id.
				Row r = dataObject.getFirstRow("ADSIAMIDPAuthConfig");
				Long authConfigId = (Long) r.get("AUTH_CONFIG_ID");
				samlConfigDetails.put("AUTH_CONFIG_ID", r.get("AUTH_CONFIG_ID"));
				samlConfigDetails.put("AUTH_MODE_BIT", (Long) r.get("AUTH_MODE_BIT"));

				c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, 0);
				DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", c);
				if (!dO.isEmpty())
				{
					Iterator it = dO.getRows("ADSIAMIDPAuthConfigParams");
					while (it.hasNext())
					{
						Row row = (Row) it.next();
						// The keys are PARAM_NAME values, so callers test for optional settings
						// such as SAML_AUTH_CLASS with has().
						samlConfigDetails.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return samlConfigDetails;
	}

	/**
	 * This method is used to get the SP Entity ID.
	 * @param request
	 * @param urlConfigId
	 * @return spEntityID
	 * @throws Exception
	 */
	public static String getSPEntityId(HttpServletRequest request, String urlConfigId) throws Exception
	{
		SAMLInterface samlAuthClass = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
		// The entity id is the issuer base, the SAML login path and the config id. It must match
		// SP_ISSUER_URL in getIDPLoginUrl and ENTITY_ID in downloadSPMetadata.
		String spIssuerUrl = samlAuthClass.getIssuer(request);
		String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");
		return spIssuerUrl + samlLoginPath + "/" + urlConfigId;

	}
	
	/**
	 * This method is used to get the SP ACS URL.
	 * @param request
	 * @param urlConfigId
	 * @return acsUrl
	 * @throws Exception
	 */
	public static String getSPACSUrl(HttpServletRequest request, String urlConfigId) throws Exception
	{
		SAMLInterface samlAuthClass = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
		String acsUrl = samlAuthClass.getACSUrl(request);
		String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");
		// Same shape as the entity id, but built on the ACS base. For one config both usually
		// share the login path and id.
		return acsUrl + samlLoginPath + "/" + urlConfigId;
	}
	
	/***
	 * This method is used to get the AuthMode Bit vs Name.
	 * @param authModeName
	 * @return authModeBit
	 */
	public static long getAuthModeBitVsName(String authModeName)
	{
		Long authModeBit = Long.valueOf(0);
		try
		{
			// Names map to single bits, so a comma-separated list sums to a mask. For example,
			// "LOGIN_AUTH,TFA_AUTH" gives 1 + 4 = 5.
			JSONObject authModeBitVsName = new JSONObject("{LOGIN_AUTH:1,MFA_AUTH:2,TFA_AUTH:4}");
			String[] authModes = authModeName.split(",");
			for (String authMode : authModes)
			{
				// An unknown name makes parseLong(null) throw. The loop stops there and keeps the
				// sum so far. A null authModeName gives 0. Repeated names are added again, so
				// "LOGIN_AUTH,LOGIN_AUTH" gives 2.
				authModeBit = authModeBit + Long.parseLong(authModeBitVsName.optString(authMode, null));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return authModeBit;
	}

	/**
	 * This method is used to get the AuthModeBit Name.
	 * @param authModeBit
	 * @return authModeName 
	 */
	public static String getAuthModeNameVsBit(Long authModeBit)
	{
		String authModeName = "";
		try
		{
			// This is the inverse of getAuthModeBitVsName and uses the same name table.
			JSONObject authModeBitVsName = new JSONObject("{LOGIN_AUTH:1,MFA_AUTH:2,TFA_AUTH:4}");
			Iterator<String> keysAuthMode = authModeBitVsName.keys();
			while (keysAuthMode.hasNext())
			{
				String authKey = keysAuthMode.next();
				Long authBit = Long.parseLong(authModeBitVsName.optString(authKey, null));
				// Each name whose bit is set is appended with a trailing comma. For example, 3
				// gives LOGIN_AUTH and MFA_AUTH, each followed by ",", in the JSON key iteration
				// order. A mask of 0 gives "".
				if ((authModeBit.longValue() & authBit.longValue()) == authBit.longValue())
				{
					authModeName =  authModeName + authKey + ",";
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return authModeName;
	}

	/**
	 * This method is used to get the Encryption Public Key Information along with the urlConfigId.
	 * @param urlConfigId
	 * @return spPublicKey
	 */
	public static String getEncPublicKeyInfo(String urlConfigId){
		String spPublicKey = null;
		try
		{
			JSONObject samlIdpAuthConfig = getSAMLConfigDetails(urlConfigId);
			// The CA-signed key is used only when ENCRYPTION_CERT_SELECTED is exactly CA_SIGNED.
			// Otherwise the self-signed encryption PEM file is read.
			if (samlIdpAuthConfig.optString("ENCRYPTION_CERT_SELECTED", "SELF_SIGNED").equals("CA_SIGNED")) {
				spPublicKey = samlIdpAuthConfig.getString("CA_SIGNED_PUBLIC_KEY");
			} else {
				spPublicKey = SAMLIDPUtil.getSelfSignedKeyFromFile(SSOSAMLConstants.SP_SAML_ENC_PUB_PEM);			
			}
			// The PEM markers are stripped so only the encoded body remains, ready to embed. A
			// missing CA key makes getString throw, and the result is null.
			spPublicKey = spPublicKey.replace("-----BEGIN CERTIFICATE-----", "");
			spPublicKey = spPublicKey.replace("-----END CERTIFICATE-----", "");
		} catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception :: " + e.getMessage());
		}
		return spPublicKey;
	}

	/**
	 * This method is used to check whether the given urlConfigId is valid or not.
	 * @param urlConfigId
	 * @return true or false
	 * @throws Exception
	 */
	public static boolean isValidUrlConfigId(String urlConfigId) throws Exception
	{
		try
		{
			// Escaped before lookup because the id comes from the request path.
			urlConfigId = StrUtil.queryEscape(urlConfigId);
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
			if (dO.isEmpty())
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * This method is used to check whether the given issuerUrl and urlConfigId is valid or not.
	 * @param issuerUrl
	 * @param urlConfigId
	 * @return true or false
	 * @throws Exception
	 */
	public static boolean isValidIssuerUrl(String issuerUrl, String urlConfigId) throws Exception
	{
		try
		{
			// The id is matched exactly, then the stored ISSUER_URL param for that config is
			// fetched.
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
			if (dO.isEmpty())
			{
				return false;
			}
			Row row = dO.getFirstRow("ADSIAMIDPAuthConfig");
			Long authConfigId = (Long) row.get("AUTH_CONFIG_ID");

			crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId,
					0);
			crit = crit.and(new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "PARAM_NAME"),
					"ISSUER_URL", 0));
			dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit);
			if (dO.isEmpty())
			{
				return false;
			}
			Row r = dO.getFirstRow("ADSIAMIDPAuthConfigParams");
			String idpIssuerUrl = (String) r.get("PARAM_VALUE");
			// Case-sensitive exact match against the IdP's configured issuer. A config without an
			// ISSUER_URL param fails the check.
			if (!idpIssuerUrl.equals(issuerUrl))
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * This method is used to get the Auth flow ie.SAML Login\Factor Authentication - Login\Rest Auth flow.
	 * @param request
	 * @param urlConfigId
	 * @return SAML_LOGIN or FACTOR_AUTHENTICATION or null.
	 * @throws Exception
	 */
	public static String getAuthFlow(HttpServletRequest request, String urlConfigId) throws Exception
	{
		try {
			Boolean isValidUrl = true;
			Boolean isRelayStateMand = Boolean.valueOf(false);
			Boolean isPortValid = Boolean.valueOf(false);
			String relayState = request.getParameter("RelayState");
			String accessUrl = "";
			// A missing relay state is treated as the plain login flow.
			if (relayState == null || "".equals(relayState))
			{
				relayState = "samlLogin";
			}

			JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);
			// The per-config IS_RELAY_STATE_MAND param decides whether even the default relay
			// state must pass the URL check below.
			if(samlConfigParams.has("IS_RELAY_STATE_MAND")) {
				isRelayStateMand = Boolean.parseBoolean(samlConfigParams.optString("IS_RELAY_STATE_MAND", null));
			}
			// The check runs when a real relay state was sent or the config requires one. With the
			// default "samlLogin" and the requirement on, new URI("samlLogin") has no scheme, so
			// the comparison fails and null is returned.
			if ((!relayState.equals("samlLogin") || isRelayStateMand)) 
			{
				if(!relayState.equals("samlLogin")) 
				{
					// Only a supplied relay state is decoded. Its destination is then compared
					// against the product access URL.
					relayState = SAMLIDPUtil.decode(relayState);
				}
				URI actualUri = new URI(relayState);
				// Without SAML_AUTH_CLASS the access URL stays "", its scheme is null, and the
				// comparison throws. The exception is caught and the method returns null.
				if(samlConfigParams.has("SAML_AUTH_CLASS"))
				{
					SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
					accessUrl = samlAuthClass.getProductAccessUrl(request);
				} 
				URI accessUri = new URI(accessUrl);
				String samlrequestProtocol = accessUri.getScheme();
				int samlRequestPort = Integer.valueOf(accessUri.getPort());
				if (actualUri.getPort() == -1) 
				{
					if (samlRequestPort == 80 || samlRequestPort == 443) 
					{
						isPortValid = true;
					}
				}
				// The flow is accepted only when the scheme and host match, and the port matches or
				// passes the default-port rule above.
				isValidUrl = samlrequestProtocol.equalsIgnoreCase(actualUri.getScheme())
						&& accessUri.getHost().equalsIgnoreCase(actualUri.getHost())
						&& (samlRequestPort == actualUri.getPort() || isPortValid);
			}
			// The flow is chosen by substring. "samlLogin" is checked first, so a relay state
			// containing both markers counts as SAML_LOGIN. One with neither marker gives null.
			if (isValidUrl)
			{
				if (relayState.contains("samlLogin"))
				{
					return "SAML_LOGIN";
				}
				else if (relayState.contains("factorAuth"))
				{
					return "FACTOR_AUTHENTICATION";
				}
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
		return null;
	}

	/**
	 *  This method is used to add the SAML Logout Request Id.
	 *  @param requestId
	 *  @throws Exception
	 */
	public static void addSAMLLogoutRequestId(String requestId) throws Exception
	{
		try
		{
			// The id is stored as pending. SAMLIDPLogoutThread later invalidates the session if
			// the entry is still here after a minute.
			DataObject dO = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSIAMIDPSAMLLogoutReqEntries");
			
			row.set("REQUEST_ID", requestId);
			// The IDP_AUTHENTICATOR column always gets this fixed value.
			row.set("IDP_AUTHENTICATOR", "SAML_AUTHENTICATOR");
			dO.addRow(row);
			CommonUtil.getPersistence().add(dO);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to delete the SAML Logout Request Id.
	 * @param requestId
	 * @throws Exception
	 */
	public static void deleteSAMLLogoutRequestId(String requestId) throws Exception
	{
		try
		{
			Criteria crit = null;
			// Only a non-null id builds a criterion. A null id passes a null criterion to delete.
			if (requestId != null)
			{
				crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLLogoutReqEntries", "REQUEST_ID"), requestId, 0);
			}
			CommonUtil.getPersistence().delete(crit);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
	}
		
	/**
	 * This method is used to check whether the SAML Logout Request Exists or not.
	 * @param requestId
	 * @return true or false	 
	 */
	public static boolean isSAMLLogoutRequestExists(String requestId)
	{
		try
		{
			// Exists means still pending. Whatever completes the logout is expected to delete the
			// entry with deleteSAMLLogoutRequestId.
			Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLLogoutReqEntries", "REQUEST_ID"), requestId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLLogoutReqEntries", crit);
			if (dO.isEmpty())
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * This method is used to get SAML Service Provider details.
	 * @param samlConfigurations
	 * @param request
	 * @return spConfigDetails
	 * @throws Exception
	 */
	public static JSONObject getSPDetails(JSONObject samlConfigurations,
			HttpServletRequest request) throws Exception {
		JSONObject spConfigDetails = new JSONObject();
		SAMLInterface samlAuthClass = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
		// The implementation's SLO switch controls whether logout URLs are published to the admin
		// page at all.
		boolean isSloDisabled = samlAuthClass.isSamlSloDisabled();
		String spLoginPath = getAuthParamValue("AUTH_LOGIN_URL");
		String spLogoutPath = getAuthParamValue("AUTH_LOGOUT_URL");
		String urlConfigId = samlConfigurations.optString("URL_CONFIG_ID");
		// The default base comes from getAccessUrl, and the block below may replace it.
		String serverURL = getAccessUrl(urlConfigId,request);
		// When the SAML_CUSTOM_URL param exists, even if empty, the base comes from
		// getCustomServerUrl. An empty value rebuilds the base from the request host.
		if (CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null) 
		{
			JSONObject customUrlProps = getCustomServerUrl(request);
			serverURL = customUrlProps.optString("serverURL", null);
			// Only a real custom URL is Base64-encoded in the props. A request-derived host name
			// is returned as plain text.
			if (!CommonUtil.getProductParamValue("SAML_CUSTOM_URL").equalsIgnoreCase(""))
			{
				String customServerUrl = customUrlProps.optString("customServerUrl", null);
				customUrlProps.put("customServerUrl", Base64.encodeBase64String(customServerUrl.getBytes()));
			}

			// The relative paths let the page rebuild the URLs from the custom host.
			customUrlProps.put("urlConfig", spLoginPath + "/" + urlConfigId);
			if (!isSloDisabled)
			{
				customUrlProps.put("logoutUrlConfig", spLogoutPath + "/" + urlConfigId);
			}
			spConfigDetails.put("CUSTOM_URL_PROPS", customUrlProps);
		}
		String acsURL = serverURL + spLoginPath + "/" + urlConfigId;
		String logoutURL = serverURL + spLogoutPath + "/" + urlConfigId;
		
		spConfigDetails.put("SP_ACS_URL", acsURL);
		if (!isSloDisabled)
		{
			spConfigDetails.put("SP_LOGOUT_URL", logoutURL);
		}		
		spConfigDetails.put("URL_CONFIG_ID_GEN", urlConfigId);
		// Configs with no mode default to LOGIN_AUTH and bit 1.
		spConfigDetails.put("AUTH_MODE_NAME", samlConfigurations.optString("AUTH_MODE_NAME", "LOGIN_AUTH"));
		spConfigDetails.put("AUTH_MODE_BIT", samlConfigurations.optLong("AUTH_MODE_BIT", 1));

		// Relay state is published only when the product requires it. For login configs the suffix
		// "/LoginAuth" is added to the login path before Base64 encoding.
		if (isRelayStateEnabled()) 
		{
			String relayStateAuthName = spLoginPath;
			if (spConfigDetails.optString("AUTH_MODE_NAME").equals
					("LOGIN_AUTH"))
			{
				// Other modes keep the bare login path.
				relayStateAuthName = relayStateAuthName + "/LoginAuth";
			}
			String relayState = serverURL + relayStateAuthName;
			relayState = Base64.encodeBase64String(relayState.getBytes());
			spConfigDetails.put("RELAY_STATE", relayState);
			spConfigDetails.put("RELAY_STATE_AUTH_NAME", relayStateAuthName);
		}
		return spConfigDetails;
	}
	
	/**
	 * This method is used to get the SAML mapping attribute details.
	 * @param samlSSOProps
	 * @param loginId
	 * @return samlMappingAttrDetails
	 * @throws Exception
	 */
	public static JSONObject getSAMLMappingAttrDetails(JSONObject samlSSOProps, Long loginId) throws Exception
	{
		JSONObject samlMappingAttrDetails =  new  JSONObject();
		JSONObject selectedValues =  new  JSONObject();
        // Both lists are loaded up front and returned even when no mapping is saved.
        JSONArray mappingAttributeList=getLoginMappingAttributeList();
        JSONArray domainList = getDomainList(loginId);
        samlMappingAttrDetails.put("MAPPING_ATTR_LIST", mappingAttributeList);
        samlMappingAttrDetails.put("DOMAIN_LIST", domainList);
			// SELECTED_VALUES is added only when a mapping attribute name is saved. Otherwise the
			// result holds just the two lists.
			if (!StrUtil.isEmpty(samlSSOProps.optString("MAP_PARAM_NAME")))
			{
				String currentMappingAttribute = samlSSOProps.getString("MAP_PARAM_NAME");
				for(int i=0; (mappingAttributeList != null) && (i< mappingAttributeList.length());i++)
				{
					JSONObject currMappingAttributeObj = (JSONObject) mappingAttributeList.get(i);
					// The saved name is matched against each attribute's CLIENT_VALUE, and its
					// UNIQUE_ID is taken as the selected id.
					if(currentMappingAttribute.equals(currMappingAttributeObj.getString("CLIENT_VALUE")))
					{
						selectedValues.put("MAP_PARAM_NAME", currentMappingAttribute);
						selectedValues.put("IDP_MAPPING_ATTRIBUTE_ID", currMappingAttributeObj.get("SERVER_VALUE"));
						// The domain id defaults to 0 whenever an attribute matches. A matching
						// domain below replaces it.
						selectedValues.put("IDP_MAPPING_ATTRIBUTE_DOMAIN_ID", 0);
					}
				}
				
				// The domain is resolved only inside the attribute branch, so a saved domain with
				// no saved attribute is ignored.
				if(!StrUtil.isEmpty(samlSSOProps.optString("MAP_PARAM_DOMAIN_NAME")))
				{
					String currentMappingAttributeDomainName = samlSSOProps.optString("MAP_PARAM_DOMAIN_NAME");
					for(int i=0; (domainList != null) && (i< domainList.length());i++)
					{
						JSONObject currMappingAttributeDomainObj = (JSONObject) domainList.get(i);
						if(currentMappingAttributeDomainName.equals(currMappingAttributeDomainObj.getString("CLIENT_VALUE")))
						{
							selectedValues.put("MAP_PARAM_DOMAIN_NAME", currentMappingAttributeDomainName);
							// The domain's SERVER_VALUE is its position in getDomainList, not a
							// database id.
							selectedValues.put("IDP_MAPPING_ATTRIBUTE_DOMAIN_ID", currMappingAttributeDomainObj.get("SERVER_VALUE"));
						}
					}
				}
				
				// Added even when nothing matched, which leaves SELECTED_VALUES empty.
				samlMappingAttrDetails.put("SELECTED_VALUES", selectedValues);
			}
        return samlMappingAttrDetails;
	}
	
	/**
	 * This method is used to get the SAML SSO properties.	
	 * @return samlSSOProps
	 * @throws Exception
	 */
	public static JSONObject getSAMLSSOProperties() throws Exception
	{
		JSONObject samlSSOProps = new JSONObject();
		String urlConfigId = "";
		// Only the first LOGIN_AUTH config, by key iteration order, is shown. Other login configs
		// are ignored.
		JSONObject samlConfiguration = getSAMLConfigurations("LOGIN_AUTH");
		Iterator keys = samlConfiguration.keys();
		// With no config, samlSSOProps stays the empty object created above.
		if(keys.hasNext())
		{
			samlSSOProps = samlConfiguration.optJSONObject(keys.next().toString());
		}
		if(samlSSOProps!=null && samlSSOProps.length()>0)
		{
			urlConfigId = samlSSOProps.optString("URL_CONFIG_ID", "");
			// The stored array text is parsed into a real JSONArray for the client. For example,
			// "[\"PPT\"]" becomes a one-element array.
			if (samlSSOProps.has("SAML_AUTHN_CONTEXT"))
			{

				samlSSOProps.put("SAML_AUTHN_CONTEXT",
						new JSONArray(samlSSOProps.optString("SAML_AUTHN_CONTEXT")));
			}
		}
		// A new install gets a freshly generated URL_CONFIG_ID so the SP URLs can be shown before
		// the first save.
		if(urlConfigId.equals(""))
		{
			urlConfigId = ProductUniqueSeqGenerator.generateUniqueIdentifier();
		}
		samlSSOProps.put("URL_CONFIG_ID", urlConfigId);
		return samlSSOProps;
	}
	
	/**
	 * This method is used to get the domain list.
	 * @param loginId
	 * @return domainNameList
	 * @throws Exception
	 */
	public static JSONArray getDomainList(Long loginId) throws Exception
	{
		JSONArray domainNameList = new JSONArray();
		// Wraps the product's domain list in SERVER_VALUE/CLIENT_VALUE pairs.
		JSONArray domainList = ADSDomainHandler.getAllDomainDetails(loginId);
		JSONObject responseObj = null;
		for (int i = 0; i < domainList.length(); i++) 
		{
			responseObj = new JSONObject();
			JSONObject temp = domainList.getJSONObject(i);
			// SERVER_VALUE is the loop index, 0 for the first domain. It stays meaningful only
			// while getAllDomainDetails returns the domains in the same order.
			responseObj.put("SERVER_VALUE", i);
			responseObj.put("CLIENT_VALUE",temp.get("DOMAIN_NAME"));
			domainNameList.put(responseObj);
		}
		return domainNameList;
	}
	
	/**
	 * This method starts a SAMLIDPLogoutThread for the given logout request.
	 * @param requestId
	 * @param session
	 */
	public void startThread(String requestId, HttpSession session)
	{
		try
		{
			// Starts a plain, unpooled thread per logout request. The thread sleeps for a minute
			// before checking, so this call returns at once.
			SAMLIDPLogoutThread logoutThread = new SAMLIDPLogoutThread(requestId, session);
			Thread t = new Thread(logoutThread);
			t.start();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"EXCEPTION :: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Invalidates the session if the logout request is still pending after a minute.
	 */
	public class SAMLIDPLogoutThread implements Runnable
	{
		/**
		 * Set once by the constructor. The id is checked against the pending-logout table and the
		 * session is invalidated when it is still pending.
		 */
		String requestId;
		HttpSession session;
		
		public SAMLIDPLogoutThread(String requestId, HttpSession session)
		{
			this.requestId = requestId;
			this.session = session;
		}
		
		@Override
		public void run() {
			clockTimer();
		}
		
		public void clockTimer()
		{
			try
			{
				// 60,000 ms is the one-minute grace period for the IdP to complete the logout.
				Thread.sleep(Long.parseLong("60000"));
				// An entry still present after the wait means the logout never completed. The
				// session is ended and the entry removed. If the entry is gone, nothing happens.
				if(SAMLIDPAuthHandler.isSAMLLogoutRequestExists(requestId))
				{
					session.invalidate();
					deleteSAMLLogoutRequestId(requestId);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"EXCEPTION :: "+e.getMessage(),e);
			}
		}
	}
	
	/**
	 * This executes a logout in the product through the configured SAML auth class.
	 * @param urlConfigId
	 * @param request
	 * @param response
	 */
	public static void doLogout(String urlConfigId, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);
			// Without a per-config SAML_AUTH_CLASS, no product logout is performed.
			if(samlConfigParams.has("SAML_AUTH_CLASS"))
			{
				SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
				samlAuthClass.logout(request, response);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: "+e.getMessage(),e);
		}
	}

	/**
	 * This method is used to download SPMetaData.
	 * @param urlConfigId
	 * @param accessUrl
	 * @param response
	 * @throws Exception
	 */
	public static void downloadSPMetadata(String urlConfigId, String accessUrl, HttpServletResponse response) throws Exception {
		// Starts with empty metadata, so the only entries are those this method adds.
		downloadSPMetadata(urlConfigId, accessUrl, response, new JSONObject());
	}
	
	/**
	 * This method is used to download SPMetaData.
	 * @param urlConfigId
	 * @param accessUrl
	 * @param response
	 * @param spMetadata
	 * @throws Exception
	 */
	public static void downloadSPMetadata(String urlConfigId, String accessUrl, HttpServletResponse response, JSONObject spMetadata) throws Exception {
		InputStream in = null;
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try
		{
			// The endpoints are built as base URL, path and config id, matching getSPEntityId and
			// getSPACSUrl.
			String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");
			String samlLogoutPath = getAuthParamValue("AUTH_LOGOUT_URL");

			// The entity id and ACS URL are the same string, and the logout URL uses the logout
			// path.
			spMetadata.put("ENTITY_ID", accessUrl + samlLoginPath + "/" + urlConfigId);
			spMetadata.put("LOGOUT_URL", accessUrl + samlLogoutPath + "/" + urlConfigId);
			spMetadata.put("ACS_URL", accessUrl + samlLoginPath + "/" + urlConfigId);

			// Caller-supplied entries in spMetadata are kept unless they use one of these four
			// keys, which are overwritten.
			spMetadata.put("SUPPORTED_KEYINFO", "true");
			
			// The builder returns the XML as a string, which is sent as the sp_metadata.xml
			// attachment.
			String metaDataStr = SAMLAuthnRequestBuilder.generateSPMetaData(spMetadata);
			response.setContentType("application/octet-stream");
			response.setContentLength(metaDataStr.length());
			response.setHeader("Content-Disposition", "attachment;filename=\"sp_metadata.xml\"");
			in = new ByteArrayInputStream(metaDataStr.getBytes());

			byte[] sendData = new byte[metaDataStr.length()];
			in.read(sendData);
			bos.write(sendData, 0, sendData.length);
	   		bos.flush();
		    response.flushBuffer();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: "+e.getMessage(),e);
		}
		finally
		{
			if(outStream != null)
			{
				outStream.close();
			}
		    if(bos != null)
		    {
		    	bos.close();
		    }
		    if(in != null)
		    {
			    in.close();
		    }
		}
	}
	
	/**
	 * This method is used to download SPX509Cert.
	 * @param shaMethod
	 * @param response
	 * @throws Exception
	 */
	public static void downloadSPX509Cert(String shaMethod, HttpServletResponse response) throws Exception {
		FileInputStream in = null;
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try
		{
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			JSONObject certDetails = dataProvider.getSAMLCertConfigDetails();
			// Certificate files are resolved under the server.home system property.
			String productHome = System.getProperty("server.home");
			String filePath =  productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT;
			// Only the exact text "SHA256" picks the 256-bit certificate file. Any other value,
			// including null, gets the default certificate.
			if("SHA256".equals(shaMethod))
			{
				filePath = productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT256;
			}
			File file = new File(filePath);	
			// A missing certificate is generated on demand. The File object is reused because
			// length() checks the file again on each call.
			if (!file.exists())
			{
				SAMLIDPUtil.generateSAMLCertificates();
			}
			
			response.setContentType("application/octet-stream");
			response.setContentLength((int) file.length());
			// The download name is the certificate's CN, or the product tag name when there is no
			// CN, followed by "cert.pem".
			response.setHeader("Content-Disposition", "attachment;filename=\"" + certDetails.optString("CN", CommonUtil.getProductTagName()) + "cert.pem\"");
			in = new FileInputStream(file);

			byte[] sendData = new byte[(int) file.length()];
			in.read(sendData);
			bos.write(sendData, 0, sendData.length);

		    bos.flush();
		    response.flushBuffer();
		}
		catch(FileNotFoundException e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: "+e.getMessage(),e);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "EXCEPTION :: "+e.getMessage(),e);
		}
		finally
		{
			outStream.close();
			bos.close();
			if(in != null)
			{
				in.close();
			}
		}
	}
	
	/**
	 * This method is used to download the self signed certificate for encryption.
	 * @param response
	 * @throws Exception
	 */
	public static void downloadEncSelfSignedCert(HttpServletResponse response) throws Exception {
		FileInputStream in = null;
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try
		{
			String productHome = System.getProperty("server.home");
			String filePath =  productHome + File.separator + SSOSAMLConstants.SP_SAML_ENC_PUB_PEM;

			File file = new File(filePath);
			// A missing encryption certificate is generated first, and the File is rebuilt only
			// when generation reports success.
			if (!file.exists()) {
				boolean isGenerated = SAMLIDPUtil.generateSPEncCertificate();
				// If generation fails, the code continues with the missing file. The
				// FileInputStream then throws FileNotFoundException, which is caught and logged.
				if (isGenerated) {
					file = new File(filePath);
				}
			}

			response.setContentType("application/octet-stream");
			response.setContentLength((int) file.length());
			response.setHeader("Content-Disposition", "attachment;filename=\"PublicEncryptionCert.pem\"");
			in = new FileInputStream(file);

			byte[] sendData = new byte[(int) file.length()];
			in.read(sendData);
			bos.write(sendData, 0, sendData.length);

			bos.flush();
			response.flushBuffer();
		}
		catch(FileNotFoundException e)
		{
			LOGGER.log(Level.SEVERE, "Error while downloading encryption certificate :: "+e.getMessage(),e);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while downloading encryption certificate :: "+e.getMessage(),e);
		}
		finally
		{
			outStream.close();
			bos.close();
			if(in != null)
			{
				in.close();
			}
		}
	}
	
	/**
	 * This method is used to add me track entry.
	 * @param idpName
	 */
	public static void addMETrackEntry(String idpName)
	{
		JSONObject samlData = new JSONObject();
		try
		{
			// Records the current enabled flag and, when given, the IdP name in the SAML feature
			// audit.
			samlData.put("IS_ENABLED", isSAMLEnabled());
			if(idpName != null)
			{
				samlData.put("IDP_NAME", idpName);
			}
			FeatureUtil.addFeatureAudit("SAML_AUTHENTICATION", samlData);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "unable to fetch add METrack details for saml "+e.getMessage());
		}
	}
	
	/**
	 * This method is used to get the details of metrack.
	 * @return metrackDetails
	 */
	public static JSONObject getMETrackDetails()
	{
		// Returns the audit data that addMETrackEntry stores.
		return FeatureUtil.getFeatureAudit("SAML_AUTHENTICATION");
	}
		
	/**
	 * This method is used to get the parameter value based on the given paramKey.
	 * @param paramKey
	 * @return null or paramValue
	 */
	public static String getAuthConfigParamValue(String paramKey) {
		// Without a config id, the first matching param from any config is returned.
		return getAuthConfigParamValue(paramKey, null);
	}
	
	/**
	 * This method is used to get the parameter value based on the given paramKey.
	 * @param paramKey
	 * @param authConfigID
	 * @return null or paramValue
	 */
	public static String getAuthConfigParamValue(String paramKey, Long authConfigID) {
		try {
			Column col = Column.getColumn("ADSIAMIDPAuthConfigParams", "PARAM_NAME");
			Criteria criteria =  new Criteria(col, paramKey, 0);
			// Adding the config id narrows the lookup to one IdP's value.
			if(authConfigID != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigID, 0));
			}
			// This uses the cached persistence, unlike the other reads here, so recent writes may
			// not be visible yet.
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSIAMIDPAuthConfigParams",criteria);
			if(dataObject == null || dataObject.isEmpty()) {
				return null;
			} else {
				// The first matching row wins. A missing param, or any error, gives null.
				Row r = dataObject.getFirstRow("ADSIAMIDPAuthConfigParams");
				String paramValue = (String) r.get("PARAM_VALUE");
				return paramValue;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING,"Caught exception while retrieving Parameter:"+ paramKey +" from DB.", ex);
			return null;
		}
	}
	
	
	/***
	 * This method is used to parse the SAML IDP Configuration as a json object.
	 * @param jsonObject
	 * @param excludeEmptyParams
	 * @return parsedIDPConfiguration
	 * @throws Exception
	 */	
	public static JSONObject parseSAMLIDPConfiguration(JSONObject jsonObject, boolean excludeEmptyParams) throws Exception {
		// The default whitelist of keys passed to the client. Certificate private keys and MFA
		// class settings are not on it.
		String[] samlIDPParamIncludeList = new String[] { "ISSUER_URL", "LOGIN_URL", "PUBLIC_KEY", "LOGOUT_URL", "IDP_PROVIDER_NAME", "IDP_PROVIDER_LOGO_NAME",
				"IDP_PROVIDER_LOGO_PATH", "AUTH_MODE_NAME", "UPDATE_AUTH_CONFIG_ID", "AUTH_MODE_BIT", "AUTH_CONFIG_ID", 
				"URL_CONFIG_ID", "IDP_AUTHENTICATOR", "IDP_AUTHENTICATOR_ID", "SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED", "SAML_REQUEST_SIGNED",
				"SAML_RESPONSE_SIGNED", "SAML_ASSERTION_SIGNED", "ASSERTION_SIG_ALG", "SAML_ASSERTION_ENCRYPTED",
				"ENCRYPTION_CERT_SELECTED", "SAML_SLO_ENABLED", "SAML_AUTHN_CONTEXT" };
		return parseSAMLIDPConfiguration(jsonObject, excludeEmptyParams, samlIDPParamIncludeList);
	}
	
	/***
	 * This method is used to parse the SAML IDP Configuration as a json object.
	 * @param samlConfiguration
	 * @param excludeEmptyParams
	 * @param samlIDPParamIncludeList
	 * @return parsedIDPConfiguration
	 * @throws Exception
	 */
	public static JSONObject parseSAMLIDPConfiguration(JSONObject samlConfiguration, boolean excludeEmptyParams, String[] samlIDPParamIncludeList) throws Exception {
		// The implementation is needed only to decide whether the SLO defaults are filled in.
		SAMLInterface samlAuthClass = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
		JSONObject parsedIDPConfiguration = new JSONObject();
		
		// Missing keys get defaults, written back into the caller's object. The input is changed
		// in place as well as copied.
		samlConfiguration.put("AUTH_CONFIG_ID", samlConfiguration.optString("AUTH_CONFIG_ID", ""));
		samlConfiguration.put("IDP_AUTHENTICATOR_ID", samlConfiguration.optInt("IDP_AUTHENTICATOR_ID", 0));
		samlConfiguration.put("IDP_AUTHENTICATOR", samlConfiguration.optString("IDP_AUTHENTICATOR", ""));
		samlConfiguration.put("IDP_PROVIDER_NAME", samlConfiguration.optString("IDP_PROVIDER_NAME", ""));
		samlConfiguration.put("ISSUER_URL", samlConfiguration.optString("ISSUER_URL", ""));
		samlConfiguration.put("LOGIN_URL", samlConfiguration.optString("LOGIN_URL", ""));
		samlConfiguration.put("PUBLIC_KEY", samlConfiguration.optString("PUBLIC_KEY", ""));
		samlConfiguration.put("SAML_REQUEST_SIGNED", samlConfiguration.optString("SAML_REQUEST_SIGNED", "false"));
		// A missing authn context defaults to the one-element array holding the PPT constant's
		// name, parsed from "[PPT]".
		samlConfiguration.put("SAML_AUTHN_CONTEXT", new JSONArray(samlConfiguration.optString(
				"SAML_AUTHN_CONTEXT", "[" + SAMLAuthnRequestBuilder.AuthnContextClass.PPT.name() + "]")));
		samlConfiguration.put("SAML_RESPONSE_SIGNED", samlConfiguration.optString("SAML_RESPONSE_SIGNED", "false"));
		samlConfiguration.put("SAML_ASSERTION_SIGNED", samlConfiguration.optString("SAML_ASSERTION_SIGNED", "true"));
		samlConfiguration.put("ASSERTION_SIG_ALG", samlConfiguration.optString("ASSERTION_SIG_ALG", "SHA256"));
		samlConfiguration.put("SAML_ASSERTION_ENCRYPTED", samlConfiguration.optString("SAML_ASSERTION_ENCRYPTED", "false"));
		samlConfiguration.put("ENCRYPTION_CERT_SELECTED", samlConfiguration.optString("ENCRYPTION_CERT_SELECTED", "SELF_SIGNED"));
		// When the implementation disables SLO, the logout keys get no defaults and appear only if
		// the input already had them.
		if (!samlAuthClass.isSamlSloDisabled()) {
			samlConfiguration.put("LOGOUT_URL", samlConfiguration.optString("LOGOUT_URL", ""));
			samlConfiguration.put("SAML_SLO_ENABLED", samlConfiguration.optString("SAML_SLO_ENABLED", "false"));
			samlConfiguration.put("SAML_LOGOUT_REQ_SIGNED", samlConfiguration.optString("SAML_LOGOUT_REQ_SIGNED", "false"));
			samlConfiguration.put("SAML_LOGOUT_RES_SIGNED", samlConfiguration.optString("SAML_LOGOUT_RES_SIGNED", "false"));
		}

		// Only whitelisted keys are copied. Keys not on the list are dropped even when present.
		for (int i = 0; i < samlIDPParamIncludeList.length; i++) {
			if (samlConfiguration.has(samlIDPParamIncludeList[i])) {
				// With excludeEmptyParams set, only values that read as "" are dropped. For
				// example, a defaulted ISSUER_URL of "" is removed, while SAML_REQUEST_SIGNED
				// "false" and IDP_AUTHENTICATOR_ID 0 are kept.
				if (!excludeEmptyParams || !"".equals(samlConfiguration.optString(samlIDPParamIncludeList[i], ""))) {
					parsedIDPConfiguration.put(samlIDPParamIncludeList[i], samlConfiguration.get(samlIDPParamIncludeList[i]));
				}
			}
		}

		return parsedIDPConfiguration;
	}
	
	/**
	 * This method returns the SAML Certificate details.
	 * @param samlSSOProps
	 * @return certDetails
	 */
	public static JSONObject getSAMLCertificateDetails(JSONObject samlSSOProps) {
		// The signing certificate is always the default self-generated one.
		JSONObject signingCertDetails = new JSONObject();
		SAMLIDPUtil.getDefaultCertificateDetails(signingCertDetails, "SIGNING");
		
		JSONObject encryptionCertDetails = new JSONObject();
		// The encryption certificate depends on the saved selection: CA-signed details come from
		// the stored public key, and anything else shows the default encryption certificate.
		if (samlSSOProps.optString("ENCRYPTION_CERT_SELECTED", "")
				.equals("CA_SIGNED")) {
			String caSignedCertificate = samlSSOProps.optString("CA_SIGNED_PUBLIC_KEY");
			SAMLIDPUtil.getCertificateDetails(encryptionCertDetails, caSignedCertificate);
		}
		else {
			SAMLIDPUtil.getDefaultCertificateDetails(encryptionCertDetails, "ENCRYPTION");
		}
		
		JSONObject certDetails = new JSONObject();
		certDetails.put("SIGNING_CERTIFICATE", signingCertDetails);
		certDetails.put("ENCRYPTION_CERTIFICATE", encryptionCertDetails);
		return certDetails;
	}
	
	/**
	 * This method is used to validate the SAML Configuration parameters.
	 * @param samlConfigDetails
	 * @return status
	 * @throws Exception
	 */
	public static String validateSAMLConfigParams(JSONObject samlConfigDetails) throws Exception {
		String status = null;
		
		// Checks run in a fixed order and the first failure's message key is returned. Null means
		// valid.
		if (StrUtil.isEmpty(samlConfigDetails.optString("ISSUER_URL"))) {
			return "ads.iamapps.config.fields.valid_issuer_url";
		}
		
		if (StrUtil.isEmpty(samlConfigDetails.optString("LOGIN_URL"))) {
			return "ads.iamapps.config.fields.empty_login_url";
		}
		
		if (samlConfigDetails.optString("PUBLIC_KEY", "").isEmpty()) {
			return "ads.iamapps.config.fields.empty_certificate_content";
		}
                
		// At least one of the response signature and the assertion signature must be required.
		// optBoolean also accepts the strings "true" and "false".
		if (!samlConfigDetails.optBoolean("SAML_RESPONSE_SIGNED") 
				&& !samlConfigDetails.optBoolean("SAML_ASSERTION_SIGNED")) {
			return "ads.saml.config.alert.mand_assert_resp_signed";			
		}
		
		if(samlConfigDetails.optBoolean("SAML_SLO_ENABLED") && StrUtil.isEmpty(samlConfigDetails.optString("LOGOUT_URL"))) {
			return "ads.saml.config.alert.fill_idp_logout_url";
		}
		
		// A "Custom SAML" authenticator needs a provider name because there is no built-in one to
		// show.
		if(samlConfigDetails.optString("IDP_AUTHENTICATOR").equals("Custom SAML") && StrUtil.isEmpty(samlConfigDetails.optString("IDP_PROVIDER_NAME"))) {
			return "ads.iamapps.config.fields.custom_idp_name";
		}
		
		// Missing CA signed keys are taken from the stored configuration params.
		if(samlConfigDetails.optBoolean("SAML_ASSERTION_ENCRYPTED") && samlConfigDetails.optString("ENCRYPTION_CERT_SELECTED").equalsIgnoreCase("CA_SIGNED")) {
			// AUTH_CONFIG_ID is preferred, with UPDATE_AUTH_CONFIG_ID as the fallback.
			if (samlConfigDetails.has("AUTH_CONFIG_ID") || samlConfigDetails.has("UPDATE_AUTH_CONFIG_ID")) {
				// For example, with only UPDATE_AUTH_CONFIG_ID = 7, the stored keys of config 7
				// are used.
				long authConfigID = samlConfigDetails.optLong("AUTH_CONFIG_ID", samlConfigDetails.optLong("UPDATE_AUTH_CONFIG_ID"));
				
				if (!samlConfigDetails.has("CA_SIGNED_PUBLIC_KEY")) {
					samlConfigDetails.put("CA_SIGNED_PUBLIC_KEY", getAuthConfigParamValue("CA_SIGNED_PUBLIC_KEY", authConfigID));
				}
				if (!samlConfigDetails.has("CA_SIGNED_PRIVATE_KEY")) {
					samlConfigDetails.put("CA_SIGNED_PRIVATE_KEY", getAuthConfigParamValue("CA_SIGNED_PRIVATE_KEY", authConfigID));
				}
			}
			// A key not found in storage is put as null. org.json then drops it, so this emptiness
			// check fails it.
			if(StrUtil.isEmpty(samlConfigDetails.optString("CA_SIGNED_PUBLIC_KEY"))) {
				return "ads.saml.config.alert.mand_ca_pub_key";
			}
			if(StrUtil.isEmpty(samlConfigDetails.optString("CA_SIGNED_PRIVATE_KEY"))) {
				return "ads.saml.config.alert.mand_ca_priv_key";
			}
			JSONObject certDetails = new JSONObject();
			SAMLIDPUtil.getCertificateDetails(certDetails, samlConfigDetails.getString("CA_SIGNED_PUBLIC_KEY"));
			if(certDetails.optBoolean("IS_SP_CERTIFICATE_EXPIRED")) {
				return "ads.saml.config.alert.ca_encryption_cert_expired";
			}
		} 

		// The SP's own default certificates are checked for every save, whatever the encryption
		// choice.
		JSONObject certDetails = new JSONObject();
		SAMLIDPUtil.getDefaultCertificateDetails(certDetails, "SIGNING");
		if(certDetails.optBoolean("IS_SP_CERTIFICATE_EXPIRED")) {
			return "ads.saml.config.alert.signing_cert_expired";
		}
		
		// Reusing certDetails is harmless, because this check is only reached when the signing
		// flag read false.
		SAMLIDPUtil.getDefaultCertificateDetails(certDetails, "ENCRYPTION");
		if(certDetails.optBoolean("IS_SP_CERTIFICATE_EXPIRED")) {
			return "ads.saml.config.alert.encryption_cert_expired";
		}
		
		// The mapping attribute and domain must be values known to the product.
		if (samlConfigDetails.has("MAP_PARAM_NAME") && !StrUtil.isEmpty(samlConfigDetails.optString("MAP_PARAM_NAME")))
		{
			// A null DataObject from this lookup is treated as no such mapping attribute.
			DataObject dataObject = DBUtil.getDataObject("ADSIAMIDPMappingAttributes", "MAPPING_ATTRIBUTE_NAME", samlConfigDetails.optString("MAP_PARAM_NAME"), 0);
			if (dataObject == null)
			{
				return "ads.saml.config.alert.invalid.mapping_attr_value";
			}
		}
		if (samlConfigDetails.has("MAP_PARAM_DOMAIN_NAME")
				&& !StrUtil.isEmpty(samlConfigDetails.optString("MAP_PARAM_DOMAIN_NAME")))
		{
			DataObject dataObject = DBUtil.getDataObject("ADSDomainConfiguration", "DOMAIN_NAME",
					samlConfigDetails.optString("MAP_PARAM_DOMAIN_NAME"), 0);
			if (dataObject == null)
			{
				return "ads.saml.config.alert.invalid.mapping_attr_domain_value";
			}
		}			

		// Null when every check passes. The input may have gained the CA key entries on the way.
		return status;
	}
	
	/**
	 * This method regenerates the SAML SP Certificate.
	 * @param request
	 * @param response
	 */
	public static void regenerateSAMLSPCert(HttpServletRequest request, HttpServletResponse response) {
		JSONObject statusJSON = new JSONObject();
		try {
			// CERT_TYPE is a comma-separated list that defaults to SIGNING. Unknown entries are
			// ignored.
			String certTypes = !StrUtil.isEmpty(request.getParameter("CERT_TYPE")) ? request.getParameter("CERT_TYPE") : "SIGNING";
			String certTypeList[] = certTypes.split(",");
			// Types are handled in the order given. If a later one fails, earlier regenerations
			// stay done and their details stay in the response.
			for (String certType : certTypeList) {
				if ("SIGNING".equalsIgnoreCase(certType)) {
					SAMLIDPUtil.generateNewCertificate();
					JSONObject signingCertDetails = new JSONObject();
					SAMLIDPUtil.getDefaultCertificateDetails(signingCertDetails, "SIGNING");
					statusJSON.put("SIGNING_CERTIFICATE", signingCertDetails);
				} else if ("ENCRYPTION".equalsIgnoreCase(certType)) {
					SAMLIDPUtil.generateNewSPEncCertificate();
					JSONObject encryptionCertDetails = new JSONObject();
					SAMLIDPUtil.getDefaultCertificateDetails(encryptionCertDetails, "ENCRYPTION");
					statusJSON.put("ENCRYPTION_CERTIFICATE", encryptionCertDetails);
				}
			}
			// Set only after every requested type succeeds. A failure sets eSTATUS instead.
			statusJSON.put("sSTATUS", "ads.iamapps.alert.regen_success");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in regenerateSAMLSPCert :: "+e.getMessage(), e);
			// The response is sent after either outcome, so the client always gets a status key.
			statusJSON.put("eSTATUS", "ads.iamapps.alert.regen_failed");
		}
		CommonUtil.setResponseJSON(response, statusJSON.toString());
	}
	
	/**
	 * This method is used to get the CA Public Key.
	 * @param caPublicKey
	 * @return caPublicKeyStr
	 */
	public static String validateCAPublicKey(File caPublicKey) {
		// Returns "" when the file cannot be read as a CA public key, so callers can treat empty
		// as invalid.
		String caPublicKeyStr = "";
		try {
			caPublicKeyStr = SAMLIDPUtil.getCAEncPublicKey(caPublicKey);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in validateCAPublicKey :: "+e.getMessage(), e);
		}
		return caPublicKeyStr;
	}
	
	/**
	 * This method is used to get the CA Private Key.
	 * @param caPrivateKey
	 * @return caPrivateKeyStr
	 */
	public static String validateCAPrivateKey(File caPrivateKey) {
		// Same contract as validateCAPublicKey: "" on failure.
		String caPrivateKeyStr = "";
		try {
			caPrivateKeyStr = SAMLIDPUtil.getCAEncPrivateKey(caPrivateKey);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in validateCAPrivateKey :: "+e.getMessage(), e);			
		}
		return caPrivateKeyStr;
	}
	
	/**
	 * This method checks whether SAML can be disabled or not.
	 * @return true or false
	 */
	public static boolean canDisableSaml() {
		SAMLInterface samlAuthClass = null;
		try {
			// SAML can be disabled only when it is enabled now and the implementation permits it.
			// Any error answers false.
			samlAuthClass = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
			return samlAuthClass.canDisableSaml() && isSAMLEnabled();
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception in canDisableSaml: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * This method is used to store the saml assertion fingerprint.
	 * @param fingerprint
	 * @param flowType
	 * @param expiryTime
	 */
	public static void storeSamlAssertionFingerprint(String fingerprint, String flowType, Long expiryTime)
	{
		try
		{
			// Records an assertion fingerprint so the same assertion can be recognised if it
			// arrives again.
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSIAMIDPSAMLResponseCache");
			row.set("RESPONSE_HASH", fingerprint);
			row.set("AUTH_MODE", flowType);
			row.set("CREATED_TIME", System.currentTimeMillis());
			// The entry is kept 5 minutes past the given expiry. For example, an expiry of
			// 1,000,000 ms is stored as 1,300,000 ms.
			row.set("EXPIRY_TIME", expiryTime+TimeUnit.MINUTES.toMillis(5L));
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while storing SAML assertion fingerprint: " + e.getMessage(), e);
		}
	}

	/**
	 * This method is used to check the consumed saml assertion.
	 * @param fingerprint
	 * @return true or false
	 */
	public static boolean isConsumedSAMLAssertion(String fingerprint)
	{
		try
		{
			long currentTimeMillis = DateTime.now().getMillis();
			// A fingerprint counts as consumed only while its stored EXPIRY_TIME passes the
			// comparison with the current time. Entries on the other side of it are what
			// clearConsumedSAMLAssertion removes.
			Criteria fingerprintCriteria = new Criteria(Column.getColumn("ADSIAMIDPSAMLResponseCache", "RESPONSE_HASH"), fingerprint, 0);
			Criteria expiryCriteria = new Criteria(Column.getColumn("ADSIAMIDPSAMLResponseCache", "EXPIRY_TIME"), currentTimeMillis, 5);
			// Both criteria must hold. Any row found means a replay, and errors answer false.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMIDPSAMLResponseCache", fingerprintCriteria.and(expiryCriteria));
			if (!dataObject.isEmpty())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while checking SAML assertion fingerprint: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * This method is used to clear the consumed saml assertion.
	 */
	public static void clearConsumedSAMLAssertion()
	{
		try
		{
			long currentTimeMillis = DateTime.now().getMillis();
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIAMIDPSAMLResponseCache");
			// Deletes cache rows by comparing EXPIRY_TIME with the current time, the purge
			// counterpart of the check in isConsumedSAMLAssertion.
			Criteria expiryCriteria = new Criteria(Column.getColumn("ADSIAMIDPSAMLResponseCache", "EXPIRY_TIME"), currentTimeMillis, 7);
			deleteQuery.setCriteria(expiryCriteria);
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while clearing expired SAML cache entries: " + e.getMessage(), e);
		}
	}

	/**
	 * This method changes the status of the scheduler
	 * @param status
	 */
	public static void changeSamlRespCacheSchedulerStatus(String status)
	{
		try
		{
			// The schedule id is looked up by name through the imported SchedulerUtil.
			long schedulerId = SchedulerUtil.getScheduleID("SAML_RESPONSE_CACHE_CLEAR_SCHEDULE");
			// Fully qualified because a different class with the same simple name is already
			// imported.
			com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(schedulerId, status);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while enabling SAML Response Cache Schedule: " + e.getMessage(), e);
		}
	}
}
