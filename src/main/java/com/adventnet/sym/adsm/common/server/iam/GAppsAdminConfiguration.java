/*
 * Reads Google Apps service-account settings for linked domains from GoogleAppsAuthConfig joined
 * to ADSMWAADADDomainLinkDetails, always restricted to the Google Apps app id, and returns them as
 * Properties. getDirectoryService turns those properties into an Admin SDK Directory client,
 * loading a P12 key file from under the product home. exceptionToMessage maps exceptions raised
 * along this path into a message entry of a result table. The intended order is: fetch the config,
 * build the service, and on failure convert the exception.
 */
package com.adventnet.sym.adsm.common.server.iam;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class GAppsAdminConfiguration {
	public static final int MAX_API_RESULT = 50;
    public static Properties getGAppsConfigData(String domainName, Long loginId) {
    // A null name becomes a one-element array holding null. That still adds a domain criterion
    // instead of matching every domain.
    return getGAppsConfigData(new String[]{domainName}, loginId);
    }

    public static Properties getGAppsConfigData(String[] domainName, Long loginId) {
        Criteria crit = null;
        // A null or empty array adds no domain filter, so any Google Apps link row can match.
        if (domainName != null && domainName.length > 0) {
            crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), domainName, 8);
        }

        return getGAppsConfigData(crit, loginId);
    }

    public static Properties getGAppsConfigData(Long domainId, Long loginId) {
        Criteria crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"), domainId, 0);
        return getGAppsConfigData(crit, loginId);
    }

    public static Properties getGAppsConfigData(Criteria criteria, Long loginId) {
        Properties prop = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("GoogleAppsAuthConfig"));
            query.addJoin(new Join("GoogleAppsAuthConfig", "ADSMWAADADDomainLinkDetails", new String[]{"ID"}, new String[]{"WAAD_DOMAIN_ID"}, 2));
            query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "ID"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "USER_ID"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "AUTH_TYPE"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "SERVICE_ACCOUNT_EMAIL"));
            query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "SERVICE_ACC_PKCS12_FILE_NAME"));
            // The Google Apps app id restriction is always applied; a caller's criteria can only
            // narrow it further.
            Criteria crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), FcLayoutConstants.GOOGLE_APPS_APPID, 0);
            if (criteria != null) {
                crit = crit.and(criteria);
            }
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                // Only one row of each table is read, so when several domains match just one
                // configuration is returned.
                Row row = dataObj.getRow("GoogleAppsAuthConfig");
                    Row row2 = dataObj.getRow("ADSMWAADADDomainLinkDetails");
                    prop = new Properties();
                    prop.put("WAAD_DOMAIN_ID", (Long)row2.get("WAAD_DOMAIN_ID"));
                    prop.put("USER_ID", (String)row.get("USER_ID"));
                        prop.put("AUTH_TYPE", (Integer)row.get("AUTH_TYPE"));
                        prop.put("SERVICE_ACCOUNT_EMAIL", (String)row.get("SERVICE_ACCOUNT_EMAIL"));
                        prop.put("SERVICE_ACC_PKCS12_FILE_NAME", (String)row.get("SERVICE_ACC_PKCS12_FILE_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when nothing matches or when the query throws.
        return prop;
    }
    
    public static Directory getDirectoryService(Properties gAppsConfigProp, List directoryScopes) throws GeneralSecurityException, IOException, URISyntaxException {
		String SERVICE_ACCOUNT_EMAIL = gAppsConfigProp.getProperty("SERVICE_ACCOUNT_EMAIL");			
		// Falls back to server.home. If neither property is set, the key path begins with the text
		// "null".
		String productHome = System.getProperty("product.home");
		if (productHome == null) {
			productHome = System.getProperty("server.home");// NO I18N
		}
		// Example: home /opt/app with file key.p12 gives /opt/app/bin/Google Apps/key.p12 on Unix
		// separators.
		String SERVICE_ACCOUNT_PKCS12_FILE_PATH = productHome + File.separator + "bin" + File.separator + "Google Apps" + File.separator
				+ gAppsConfigProp.getProperty("SERVICE_ACC_PKCS12_FILE_NAME");
		HttpTransport httpTransport = new NetHttpTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		// The credential acts as the USER_ID account through the service account. Reading the P12
		// file here is where a missing file raises the FileNotFoundException that
		// exceptionToMessage maps.
		GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(jsonFactory)
				.setServiceAccountId(SERVICE_ACCOUNT_EMAIL).setServiceAccountScopes(directoryScopes)
				.setServiceAccountUser(gAppsConfigProp.getProperty("USER_ID"))
				.setServiceAccountPrivateKeyFromP12File(new File(SERVICE_ACCOUNT_PKCS12_FILE_PATH)).build();
		Directory service = new Directory.Builder(httpTransport, jsonFactory, credential).setApplicationName("AnyName")
				.build();

		return service;
	}
    public static Directory getDirectoryService(Properties gAppsConfigProp) throws GeneralSecurityException, IOException, URISyntaxException {
 
    		// Default scopes cover users, organization units and groups.
    		return getDirectoryService(gAppsConfigProp,Arrays.asList("https://www.googleapis.com/auth/admin.directory.user","https://www.googleapis.com/auth/admin.directory.orgunit","https://www.googleapis.com/auth/admin.directory.group"));
        }
  
    /**
     * Stores a message key, or for unmatched Google API error codes the raw API message, under
     * "message" in resultHash. Some exception types leave resultHash untouched. The Google
     * exception classes, UnknownHostException and FileNotFoundException are all IOExceptions, so
     * they must be tested before the IOException branch, which adds nothing.
     */
    public static void exceptionToMessage(Exception e, Hashtable resultHash) {
		e.printStackTrace();
		if (e instanceof GoogleJsonResponseException) {
			GoogleJsonResponseException f = (GoogleJsonResponseException) e;
			GoogleJsonError err = f.getDetails();
			// getDetails is null for responses without a JSON error body; the HTTP status is used
			// instead.
			int errCode = err != null ? err.getCode() : f.getStatusCode();
			String errMessage = err != null ? err.getMessage() : f.getMessage();		
			if(errCode == 404) {	
				resultHash.put("message", "admp.mgmt.gapps.error.invalid_email_address");
			}  
			else if(errCode == 400) {
				// "recovery email" is tested before "email" because the broader check would also
				// match it. Example: "Invalid Recovery Email" lowercases to a match for the first
				// branch.
				if(errMessage.toLowerCase().contains("recovery email")) {
					resultHash.put("message", "admp.mgmt.gapps.error.invalid_recovery_email");
				}
				else if(errMessage.toLowerCase().contains("email")) {
					resultHash.put("message", "admp.mgmt.gapps.error.invalid_email");
				}
				
				else if(errMessage.contains("Password")) {		
					resultHash.put("message", "admp.mgmt.gapps.error.invalid_password");
				}
				else if(errMessage.contains("INVALID_OU_ID")) {		
					resultHash.put("message", "admp.mgmt.gapps.error.ivalid_organization_unit");
				}
				else if(errMessage.toLowerCase().contains("recovery phone")) {
					resultHash.put("message", "admp.mgmt.gapps.error.ivalid_recovery_phone");
				}
				else {													
					resultHash.put("message", "admp.mgmt.gapps.error.invalid_first_last_name");
				}
				
			}
			else if(errCode == 403) {
				resultHash.put("message", "admp.mgmt.gapps.error.check_api_access");
			}
			else if(errCode==412)
			{
				resultHash.put("message", "admp.mgmt.gapps.error.domain_user_limit_reached");
			}
			
			else {
				resultHash.put("message",errMessage);
			}
			
		} 
		else if (e instanceof TokenResponseException) {
			String errCode = "";
			TokenResponseException f = (TokenResponseException) e;
			TokenErrorResponse errDetails = f.getDetails();				
			// Without an error body, the HTTP status message stands in for the OAuth error code.
			if (errDetails == null) {
				errCode = f.getStatusMessage();
			} else {
				errCode = errDetails.getError();
			}

			if ("access_denied".equals(errCode)) {
				resultHash.put("message", "admp.mgmt.gapps.error_clientid_acc_should_be_granted_rights");
			}

			else if ("unauthorized_client".equals(errCode) || errCode.contains("Unauthorized")) {
				resultHash.put("message", "admp.mgmt.gapps.user_creation_failed_not_authorized");
			}
			else if ("invalid_grant".equals(errCode)) {
				resultHash.put("message", "admp.mgmt.gapps.user_creation_failed_check_credentials");
			}
		} 
		else if (e instanceof UnknownHostException) {
			resultHash.put("message", "admp.mgmt.gapps.connection_might_have_been_lost");
		} else if (e instanceof GeneralSecurityException) {
			// no message for security exceptions
		} 
		else if (e instanceof FileNotFoundException) {
			resultHash.put("message", "admp.mgmt.gapps.p12_file_missing_in_bin_directory");		
		}
		else if (e instanceof IOException) {
			// no message for other I/O exceptions
		} 
		else if (e instanceof URISyntaxException) {
			// no message for URI syntax exceptions
		} 
		else if (e instanceof Exception) {
			resultHash.put("message", "admp.mgmt.gapps.general_error");
		}
		
		
	}
}
