/*
 * Records, reads, disables and deletes OAuth access and refresh token rows in persistence tables,
 * and signs and verifies JWTs. Issued tokens are stored with their generation time, so
 * isValidToken can later accept them only while STATUS is true and they fall inside a validity
 * window. Refresh token rows are built by copying user, entity, app and request data from the
 * APFOAuthAuthorizationReqBuffer row of the same authorization. signToken picks an HMAC client
 * secret or an RSA private key from the app's OAuth config; verifyAndParseJWTToken and
 * validateIdToken read the token header's "alg" to choose the matching secret or public key. Most
 * methods catch and log their own errors and return null, false or empty JSON instead of throwing.
 */
package com.calvodex.wsmfw.apf.module.oauth.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthErrorCode;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONObject;

public class APFOAuthTokenHandler
{

	private static final Logger LOGGER = Logger.getLogger(APFOAuthTokenHandler.class.getName());

	/**
	 * Stores one row per issued token, stamped with the current time in TOKEN_GEN_TIME, which is
	 * the value isValidToken later measures the validity window against.
	 */
	public static void addTokenDetails(Long authorizationId, String token, String tokenType, String jti)
	{
		try
		{
			DataObject tokenManagerDO = CommonUtil.getPersistence().constructDataObject();
			Row tokenManagerRow = new Row("APFOAuthTokenManager");
			tokenManagerRow.set("AUTHORIZATION_ID", authorizationId);
			tokenManagerRow.set("TOKEN", token);
			tokenManagerRow.set("TOKEN_TYPE", tokenType);
			tokenManagerRow.set("TOKEN_GEN_TIME", System.currentTimeMillis());
			tokenManagerRow.set("JTI", jti);
			tokenManagerDO.addRow(tokenManagerRow);
			CommonUtil.getPersistence().add(tokenManagerDO);
		}
		catch (Exception e)
		{
			// Failures are only logged, so the caller cannot tell whether the row was stored.
			LOGGER.log(Level.SEVERE, "Error occurred at addToken :: ", e);
		}
	}

	/**
	 * Builds a criteria on TOKEN plus TOKEN_TYPE and delegates to the Criteria overload; the same
	 * token string under another type is a separate row.
	 */
	public static JSONObject getTokenDetails(String token, String tokenType) throws Exception
	{

		try
		{
			Criteria crit = new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));
			return getTokenDetails(crit);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at getTokenDetails :: ", e);
		}
		return null;
	}

	/**
	 * Returns an empty JSONObject, never null, when nothing matches or the read fails, so callers
	 * must check for keys such as AUTHORIZATION_ID rather than for null.
	 */
	public static JSONObject getTokenDetails(Criteria crit)
	{
		JSONObject tokenDetails = new JSONObject();
		try
		{
			DataObject tokenDO = CommonUtil.getPersistence().get("APFOAuthTokenManager", crit);
			if (!tokenDO.isEmpty())
			{
				// Only the first matching row is read; any further rows with the same criteria are
				// ignored.
				Row row = tokenDO.getFirstRow("APFOAuthTokenManager");
				tokenDetails.put("AUTHORIZATION_ID", (Long) row.get("AUTHORIZATION_ID"));
				tokenDetails.put("TOKEN_GEN_TIME", (Long) row.get("TOKEN_GEN_TIME"));
				tokenDetails.put("STATUS", (Boolean) row.get("STATUS"));
				tokenDetails.put("TOKEN", (String) row.get("TOKEN"));
				tokenDetails.put("TOKEN_TYPE", (String) row.get("TOKEN_TYPE"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at getTokenDetails :: ", e);
		}
		return tokenDetails;
	}

	public static Boolean deleteTokenDetails(String token, String tokenType)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));
			// Deletes every row the criteria matches; the result is true even when nothing was
			// deleted.
			CommonUtil.getPersistence().delete(crit);
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at deleteTokenDetails :: ", e);
		}
		return false;
	}
	/**
	 * Soft-disables a token by setting STATUS to false, which makes isValidToken reject it while
	 * leaving the row readable through getTokenDetails.
	 */
	public static Boolean disableTokenDetails(String token, String tokenType)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));
			DataObject tokenDO = CommonUtil.getPersistence().get("APFOAuthTokenManager", crit);
			if (!tokenDO.isEmpty())
			{
				Row row = tokenDO.getFirstRow("APFOAuthTokenManager");
				row.set("STATUS", false);
				tokenDO.updateRow(row);
				CommonUtil.getPersistence().update(tokenDO);
			}
			// True is returned whether or not a matching row existed; only an exception gives
			// false.
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at deleteTokenDetails :: ", e);
		}
		return false;
	}

	/**
	 * Copies USER_ID, ENTITY_ID, APP_CONFIG_ID, the authentication fields and REQUEST_PARAMS from
	 * the authorization buffer row, so that buffer row must still exist when this runs.
	 */
	public static void addRefreshTokenDetails(Long authorizationId, String token)
	{
		try
		{
			DataObject authDO = CommonUtil.getPersistence().get("APFOAuthAuthorizationReqBuffer",
			        new Criteria(Column.getColumn("APFOAuthAuthorizationReqBuffer", "AUTHORIZATION_ID"), authorizationId, 0));
			DataObject refreshTokenDO = new WritableDataObject();
			// If no buffer row matches authorizationId, no refresh token row is written and
			// nothing is reported.
			if (authDO.containsTable("APFOAuthAuthorizationReqBuffer"))
			{
				Row authRow = authDO.getFirstRow("APFOAuthAuthorizationReqBuffer");
				Row refreshTokenRow = new Row("APFOAuthRefreshTokenManager");
				refreshTokenRow.set("TOKEN", token);
				refreshTokenRow.set("TOKEN_GEN_TIME", System.currentTimeMillis());
				refreshTokenRow.set("USER_ID", authRow.get("USER_ID"));
				refreshTokenRow.set("ENTITY_ID", authRow.get("ENTITY_ID"));
				refreshTokenRow.set("APP_CONFIG_ID", authRow.get("APP_CONFIG_ID"));
				refreshTokenRow.set("AUTHENTICATED_TIME", authRow.get("AUTHENTICATED_TIME"));
				refreshTokenRow.set("AUTHENTICATED_TYPE", authRow.get("AUTHENTICATED_TYPE"));
				refreshTokenRow.set("REQUEST_PARAMS", authRow.get("REQUEST_PARAMS"));
				refreshTokenDO.addRow(refreshTokenRow);
				CommonUtil.getPersistence().add(refreshTokenDO);
			}

		}

		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at addToken :: ", e);
		}
	}

	/**
	 * Returns the stored refresh token row as JSON, adding selected fields from its
	 * REQUEST_PARAMS, or an empty JSONObject when the token is unknown or the read fails.
	 */
	public static JSONObject getRefreshTokenDetails(String token)
	{
		try
		{
			DataObject authDO = CommonUtil.getPersistence().get("APFOAuthRefreshTokenManager",
			        new Criteria(Column.getColumn("APFOAuthRefreshTokenManager", "TOKEN"), token, 0));
			DataObject refreshTokenDO = new WritableDataObject();
			if (authDO.containsTable("APFOAuthRefreshTokenManager"))
			{
				Row refreshTokenRow = authDO.getFirstRow("APFOAuthRefreshTokenManager");
				JSONObject requestDetails = JSONUtil.rowToJSON(refreshTokenRow);
				// REQUEST_PARAMS must hold JSON text; if it is absent or unparsable, getString or
				// the constructor throws and the method falls through to the empty result.
				JSONObject requestParams = new JSONObject(requestDetails.getString("REQUEST_PARAMS"));
				if (requestParams.has("scope"))
				{
					requestDetails.put("SCOPE", requestParams.getString("scope"));
				}
				if (requestParams.has("response_type"))
				{
					requestDetails.put("RESPONSE_TYPE", requestParams.getString("response_type"));
				}
				if (requestParams.has("redirect_uri"))
				{
					requestDetails.put("REDIRECT_URI", requestParams.getString("redirect_uri"));
				}
				if (requestParams.has("nonce"))
				{
					// The nonce is copied under the lowercase key "nonce", unlike the upper-case
					// keys above.
					requestDetails.put("nonce", requestParams.getString("nonce"));
				}
				return requestDetails;
			}

		}

		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at addToken :: ", e);
		}
		return new JSONObject();
	}

	/**
	 * A refresh token counts as valid just because a row with that TOKEN exists; neither time nor
	 * status is checked here.
	 */
	public static Boolean isValidRefreshToken(String token)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("APFOAuthRefreshTokenManager", "TOKEN"), token, 0);
			DataObject tokenDO = CommonUtil.getPersistence().get("APFOAuthRefreshTokenManager", crit);
			return (!tokenDO.isEmpty());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at isValidToken :: ", e);
		}
		return false;
	}

	/**
	 * Valid means a row exists with this TOKEN and TOKEN_TYPE and STATUS true, plus the time
	 * condition below when validityTime is given; a null validityTime skips the age check.
	 */
	public static Boolean isValidToken(String token, String tokenType, Long validityTime)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN"), token, 0);
			crit = crit.and(new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN_TYPE"), tokenType, 0));
			crit = crit.and(new Criteria(Column.getColumn("APFOAuthTokenManager", "STATUS"), true, 0));
			if (validityTime != null)
			{
				// only tokens generated within the validity window
				Long tokenLifespan = System.currentTimeMillis() - validityTime;
				// Example: with validityTime 3600000 and the current time 10000000, the cutoff is
				// 6400000, and TOKEN_GEN_TIME is compared against that cutoff.
				crit = crit.and(new Criteria(Column.getColumn("APFOAuthTokenManager", "TOKEN_GEN_TIME"), tokenLifespan, 5));
			}

			DataObject tokenDO = CommonUtil.getPersistence().get("APFOAuthTokenManager", crit);
			return (!tokenDO.isEmpty());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at isValidToken :: ", e);
		}
		return false;
	}

	/**
	 * Serializes payLoad as the JWT body and signs it with a key chosen from the app's OAuth
	 * config; returns null if any step throws.
	 */
	public static String signToken(JSONObject payLoad, Long appConfigId)
	{
		String tokenStr = null;
		try
		{
			JwtBuilder tokenBuilder = Jwts.builder();
			tokenBuilder.setPayload(payLoad.toString());
			JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps(appConfigId);
			String algorithm = oauthConfigProps.getString("ALGORITHM");
			// HS256 uses the configured CLIENT_SECRET directly; any other configured ALGORITHM
			// switches to the app's current key pair, whose own ALGORITHM then decides the
			// signature.
			if (algorithm.equals("HS256"))
			{
				String clientSecret = oauthConfigProps.getString("CLIENT_SECRET");
				tokenBuilder.setHeaderParam("alg", algorithm);
				tokenBuilder.setHeaderParam("type", "JWT");
				// The secret's bytes come from the platform default charset, so verification must
				// produce the same bytes for the HMAC to match.
				byte[] secretByte = clientSecret.getBytes();
				SecretKey secretKey = new SecretKeySpec(secretByte, 0, secretByte.length, SignatureAlgorithm.HS256.getJcaName());
				tokenBuilder.signWith(SignatureAlgorithm.HS256, secretKey);
			}
			else
			{
				JSONObject keyInfo = APFOAuthHandler.getCurrentKeyInfo(appConfigId);
				algorithm = keyInfo.getString("ALGORITHM");
				if (algorithm.startsWith("RS"))
				{
					String privateKeyStr = keyInfo.getString("PRIVATE_KEY");
					// PRIVATE_KEY is expected as standard Base64 of a PKCS#8 encoded RSA key; the
					// "kid" header lets verifiers pick the matching public key.
					byte[] data = Base64.getDecoder().decode(privateKeyStr.getBytes());
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(data));
					tokenBuilder.setHeaderParam("alg", algorithm);
					tokenBuilder.setHeaderParam("kid", keyInfo.getString("KID"));
					tokenBuilder.setHeaderParam("type", "JWT");
					if (algorithm.equals("RS256"))
					{
						tokenBuilder.signWith(SignatureAlgorithm.RS256, privateKey);
					}
					else if (algorithm.equals("RS384"))
					{
						tokenBuilder.signWith(SignatureAlgorithm.RS384, privateKey);
					}
					else if (algorithm.equals("RS512"))
					{
						tokenBuilder.signWith(SignatureAlgorithm.RS512, privateKey);
					}
				}
			}

			// compact() assembles the header, payload and signature into the dot-separated token
			// string.
			tokenStr = tokenBuilder.compact();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at signToken :: ", e);
		}
		return tokenStr;
	}

	/**
	 * Reads the unverified header only to choose a key, then lets the JWT parser verify the
	 * signature and return the claims; errors are logged and rethrown as a plain Exception
	 * carrying just the message.
	 */
	public static Claims verifyAndParseJWTToken(String tokenStr, JSONObject configProps) throws Exception
	{
		Claims claims = null;
		try
		{
			int index = tokenStr.indexOf(".");
			// The header is decoded with the URL-safe Base64 decoder. If the token has no '.',
			// indexOf gives -1 and substring throws.
			JSONObject headerObj = new JSONObject(new String(Base64.getUrlDecoder().decode(tokenStr.substring(0, index))));
			// The header's "alg" string decides which key path runs.
			String algorithm = headerObj.get("alg").toString();
			if (algorithm.startsWith("HS"))
			{
				String clientSecret = configProps.getString("CLIENT_SECRET");
				byte[] secretByte = clientSecret.getBytes();
				// An HS name is accepted only if it is a SignatureAlgorithm constant name, so
				// "HS512" proceeds and "HS999" is rejected with INVALID_HS_KEY_ALGORITHM.
				if (!EnumUtils.isValidEnum(SignatureAlgorithm.class, algorithm))
				{
					throw new Exception(APFOAuthErrorCode.INVALID_HS_KEY_ALGORITHM.getI18nMsg());
				}
				SecretKey secretKey = new SecretKeySpec(secretByte, 0, secretByte.length, SignatureAlgorithm.valueOf(algorithm).getJcaName());
				try
				{
					claims = Jwts.parser().setSigningKey(secretKey).parseClaimsJws(tokenStr).getBody();
				}
				catch (Exception e)
				{
					throw new Exception(APFOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_CSJ.getI18nMsg());
				}
			}
			else if (algorithm.startsWith("RS"))
			{
				// The RSA public key is looked up by the config's CLIENT_ID and must be standard
				// Base64 of an X.509 encoded key.
				JSONObject keyInfo = APFOAuthHandler.getOauthJWKSProps(configProps.getString("CLIENT_ID"));
				String publicKeyStr = keyInfo.getString("PUBLIC_KEY");
				byte[] data = Base64.getDecoder().decode(publicKeyStr.getBytes());
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(data));
				try
				{
					claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(tokenStr).getBody();
				}
				catch (Exception e)
				{
					throw new Exception(APFOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_PKJ.getI18nMsg());
				}
			}
			// If "alg" starts with neither HS nor RS, no parser runs and null is returned.
			return claims;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at verifyAndParseJWTToken :: ", e);
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Verifies an ID token the same way as verifyAndParseJWTToken, but returns a string: either
	 * selected claims or the error message from the failed step.
	 */
	public static String validateIdToken(String oauthId, String idToken)
	{

		try
		{
			// Config is looked up by OAUTH_CONFIG_IDENTIFIER; if this lookup throws, the outer
			// catch makes the method return null.
			JSONObject oauthProps = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthId);
			Claims claims = null;
			String errorMsg = "";
			try
			{
				int index = idToken.indexOf(".");
				JSONObject headerObj = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.substring(0, index))));
				String algorithm = headerObj.get("alg").toString();
				if (algorithm.startsWith("HS"))
				{
					String clientSecret = oauthProps.getString("CLIENT_SECRET");
					byte[] secretByte = clientSecret.getBytes();
					if (!EnumUtils.isValidEnum(SignatureAlgorithm.class, algorithm))
					{
						throw new Exception(APFOAuthErrorCode.INVALID_HS_KEY_ALGORITHM.getI18nMsg());
					}
					SecretKey secretKey = new SecretKeySpec(secretByte, 0, secretByte.length, SignatureAlgorithm.valueOf(algorithm).getJcaName());
					try
					{
						claims = Jwts.parser().setSigningKey(secretKey).parseClaimsJws(idToken).getBody();
					}
					catch (Exception e)
					{
						throw new Exception(APFOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_CSJ.getI18nMsg());
					}
				}
				else if (algorithm.startsWith("RS"))
				{
					// Unlike verifyAndParseJWTToken, the RSA public key comes from the key info of
					// the config's APP_CONFIG_ID.
					JSONObject keyInfo = APFOAuthHandler.getKeyInfo(oauthProps.getLong("APP_CONFIG_ID"), null, null);
					String publicKeyStr = keyInfo.getString("PUBLIC_KEY");
					byte[] data = Base64.getDecoder().decode(publicKeyStr.getBytes());
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(data));
					try
					{
						claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(idToken).getBody();
					}
					catch (Exception e)
					{
						throw new Exception(APFOAuthErrorCode.SIGNATURE_VERIFICATION_FAILED_PKJ.getI18nMsg());
					}
				}
			}
			catch (Exception e)
			{
				// The error's message becomes the result, so a failed verification returns text
				// such as the signature-failure message rather than null.
				errorMsg = e.getMessage();
				LOGGER.log(Level.SEVERE, "Error occurred at validateIdToken :: ", e);
			}

			String result = "";
			if (claims != null)
			{
				JSONObject claim = new JSONObject();
				claim.put("aud", claims.getAudience());
				claim.put("iss", claims.getIssuer());
				claim.put("sub", claims.getSubject());
				claim.put("exp", claims.getExpiration());
				claim.put("isa", claims.getIssuedAt());
				// All double quotes are stripped, so the result looks like
				// {aud:app1,iss:server,sub:user1,...}; org.json omits claims whose value is null.
				result = claim.toString().replaceAll("\"", "");
			}
			else
			{
				result = errorMsg;
			}
			return result;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred at validateIdToken :: ", e);
		}
		// Reached only when the outer block throws.
		return null;
	}
}
