/*
 * Handles certificate-based (smart card) login. It stores CA certificates and their mapping rules
 * in the ADSSmartCardDetails and ADSSmartCardVsDomain tables, keeps a copy of each CA file in a
 * backup folder, and imports it into the trust store. At login it matches the client certificate
 * chain from the servlet request against every enabled configuration. A login succeeds when a
 * certificate attribute finds a user in a linked domain through an LDAP search, that user's stored
 * userCertificate values hold the same certificate, and, when an OCSP responder is set, PKIX
 * validation with revocation passes. Enabling the feature changes the SSL client-auth value and
 * can set a process-wide restart flag that blocks smart card logins, while a parent product
 * forwards add, update, delete and enable requests to integrated products over RestAPI and
 * collects their status and usage counts.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import java.security.cert.X509Certificate;
import java.util.Collections;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.ssl.asn1.ASN1InputStream;
import org.apache.commons.ssl.asn1.DEREncodable;
import org.apache.commons.ssl.asn1.DERSequence;
import org.apache.commons.ssl.asn1.DERTaggedObject;
import org.apache.commons.ssl.asn1.DERUTF8String;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.commons.codec.binary.Base64;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import org.json.JSONException;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import java.text.SimpleDateFormat;
import org.apache.commons.lang3.StringUtils;
import java.util.TimeZone;
import org.apache.commons.io.FilenameUtils;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;

/**
 * Handles the smart card log in of the users 
 *
 */
public class SmartCardHandler implements SmartCardConstants {
	
	private static Logger logger =  Logger.getLogger("ADSLogger");
    // Folder, under the server directory, that keeps the certificates used for SmartCard Authentication.
    private static String certificateBackupLocation = CommonUtil.getProductParamValue("SMARTCARD_CERTIFICATE_BACKUP_LOCATION") != null
            ? CommonUtil.getProductParamValue("SMARTCARD_CERTIFICATE_BACKUP_LOCATION") : "Backup";
	
	/**
	 * Process-wide flag that updateClientAuth sets when the SSL client-auth value really changes.
	 * While it is TRUE, authorizeUsingCertificates rejects every smart card login with the restart
	 * message, and addNewSmartCard reports restart-needed instead of plain success. Besides its
	 * initial value, it is only assigned through setIsRestartRequired.
	 */
	private static Boolean isRestartRequired = Boolean.FALSE;
	
	public static Boolean getIsRestartRequired() {
	    return isRestartRequired;
	}
	
	public static void setIsRestartRequired(Boolean isRestartRequired) {
	    SmartCardHandler.isRestartRequired = isRestartRequired;
	}
	
	/**
	 * This method checks whether smart card authentication is enabled for atleast one configuration.
	 * @return true or false
	 */
	public static boolean isSmartCardEnabled() {
	    boolean result = Boolean.FALSE;
		try {
		    // Both checks must pass: the SMART_CARD_STATUS product parameter must read "true" in
		    // any letter case, and at least one enabled configuration with a linked domain must
		    // exist. A missing parameter or any exception gives false.
		    String smartCardStatus = CommonUtil.getProductParamValue("SMART_CARD_STATUS");
		    if(smartCardStatus != null && smartCardStatus.equalsIgnoreCase("true")) {
		        result = Boolean.TRUE;
		    }
		    // The database lookup runs only when the flag is on, so a switched-off feature costs
		    // no query.
		    if(result) {
		        result = isAnySmartCardConfigEnabled();
		    }
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return result;
	}
	
	/**
	 * this method checks whether any smart card configurations have been enabled
	 * @return true or false
	 */
	public static boolean isAnySmartCardConfigEnabled() {
	    boolean result = Boolean.FALSE;
	    try {
	        // Relies on getEnabledSmartCardList, which drops configurations without a linked
	        // domain, so an enabled row whose domains were all unlinked does not count here.
	        ArrayList<Hashtable> enabledSmartCardList = SmartCardHandler.getEnabledSmartCardList();
	        if(enabledSmartCardList.size() > 0) {
	            result = Boolean.TRUE;
	        }
	    }
	    catch(Exception e) {
	        logger.log(Level.INFO,"",e);
	    }
	    return result;
	}
	
	/**
	 * Enables/Disables the smart card authentication
	 * @param isEnabled
	 * @return true on success, false otherwise
	 */
	public static boolean enableDisableSmarCard(Boolean isEnabled) {
		boolean result = Boolean.TRUE;
		try {
			Long productId= CommonUtil.getProductId();
			
			// A null isEnabled throws while the string is being built, so nothing is written and
			// false is returned. If storing the flag fails, client auth is left as it was.
			CommonUtil.setProductParamValue(productId.toString(), "SMART_CARD_STATUS", Boolean.toString(isEnabled));
			// Passes "want" or "false" to updateClientAuth, which changes the SSL setting and sets
			// the restart flag only when the stored value differs.
			if(isEnabled) {
			    updateClientAuth("want");
			}
			else {
			    updateClientAuth("false");
			}
		}
		catch(Exception e) {
		    logger.log(Level.INFO,"",e);
			result = Boolean.FALSE;
		}
		
		return result;
	}
	
	/**
	 * This method enables/disables a particular smart card configuration
	 * @param smartCardId
	 * @param isEnabled
	 */
	public static boolean enableDisableSmartCardConfig(Long smartCardId, Boolean isEnabled) {
	    boolean result = Boolean.TRUE;
	    try {
	        // Changes IS_ENABLED on the one matching details row only; link rows are not touched,
	        // and an unknown id leaves the table unchanged while still returning true.
	        Criteria configCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", configCri);
            if(!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSSmartCardDetails");
                row.set("IS_ENABLED", isEnabled);
                dataObj.updateRow(row);
                CommonUtil.getPersistence().update(dataObj);
            }
	    }
	    catch(Exception e) {
	        logger.log(Level.INFO,"",e);
            result = Boolean.FALSE;
	    }
	    return result;
	}
	
	/**
	* This method updates the client auth value 
	* of the SSL configuration
	*/
	public static void updateClientAuth(String newClientAuthVal) {
	    try {
	        // The comparison ignores case, so a stored "WANT" and a requested "want" count as no
	        // change and the restart flag stays as it was. A null current value throws here, is
	        // logged, and also leaves the flag unchanged.
	        String clientAuthValue = SSLHandler.getClientAuthValue();
	        if(!clientAuthValue.equalsIgnoreCase(newClientAuthVal)) {
	            SSLHandler.setClientAuthValue(newClientAuthVal);
	            setIsRestartRequired(Boolean.TRUE);
	        }
	    }
	    catch(Exception e) {
	        logger.log(Level.INFO," ",e);
	    }
	}
	
	/**
	 * Fetches all the added smart card deatils
	 * @return list of smart card details
	 */
	public static ArrayList<Hashtable> getSmartCardList() {
		
		// Each entry is a Properties, which is a Hashtable, so callers read values by column name.
		// EXPIRES_ON becomes a Date and LINKED_DOMAINS a JSONArray of DNS names. On an error, the
		// entries built so far are returned.
		ArrayList<Hashtable> smartCardList = new ArrayList<Hashtable>();
		
		try {
		    ArrayList<String> tableList = new ArrayList<>();
		    tableList.add("ADSSmartCardDetails");
		    tableList.add("ADSSmartCardVsDomain");
            // A null Criteria loads every row of both tables into one DataObject, so
            // getLinkedDomain can filter link rows in memory instead of querying once per card.
            DataObject dataObj = CommonUtil.getPersistence().get(tableList,(Criteria)null);
            
            Iterator iterator = (Iterator)(dataObj.getRows("ADSSmartCardDetails"));
			while(iterator.hasNext()) {
			    Row r = (Row) iterator.next();
			    Properties prop = new Properties();
			    Long smartCardId = (Long) r.get("SMARTCARD_ID");
			    JSONArray linkedDomains = getLinkedDomain(smartCardId, dataObj);
			    // Configurations without a linked domain are left out, so every returned entry
			    // names at least one domain.
			    if(linkedDomains.length() == 0) {
                   continue;
                }
			    prop.put("SMARTCARD_ID", smartCardId);
			    prop.put("CERTIFICATE_NAME",(String) r.get("CERTIFICATE_NAME"));
			    prop.put("CA_DN",(String) r.get("CA_DN"));
			    // EXPIRES_ON is stored as epoch milliseconds by addSmartCardDetails and is turned
			    // back into a Date here.
			    prop.put("EXPIRES_ON",(new Date((long)r.get("EXPIRES_ON"))));
			    prop.put("CRETIFICATE_MAPPING_ATTRIBUTE",(String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
			    prop.put("AD_MAPPING_ATTRIBUTE",(String) r.get("AD_MAPPING_ATTRIBUTE"));
			    // OCSP keys are added only when both name and port are stored. Otherwise
			    // authorizeUsingCertificates reads null for both and skips the revocation check.
			    if(r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {
			        prop.put("OCSP_SERVER_NAME",(String) r.get("OCSP_SERVER_NAME"));
	                prop.put("OCSP_SERVER_PORT",(int) r.get("OCSP_SERVER_PORT"));
			    }
                prop.put("IS_ENABLED",(Boolean) r.get("IS_ENABLED"));
			    prop.put("LINKED_DOMAINS",linkedDomains);
			    
			    smartCardList.add(prop);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO," ",e);
		}
		return smartCardList;
	}
	/**
	 * get enabled Smart cards list
	 * @return list of enabled smart card details
	 */
	public static ArrayList<Hashtable> getEnabledSmartCardList() {
	    
	    ArrayList<Hashtable> smartCardList = new ArrayList<Hashtable>();
	    
	    try {
            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            
            // This filter on IS_ENABLED is the only difference from getSmartCardList. The result
            // drives both the feature check and the login loop, in the order the DataObject
            // returns the rows.
            Criteria enabledCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "IS_ENABLED"), Boolean.TRUE, 0);
            
            DataObject dataObj = CommonUtil.getPersistence().get(tableList,enabledCriteria);
            
            Iterator iterator = (Iterator)(dataObj.getRows("ADSSmartCardDetails"));
            while(iterator.hasNext()) {
                Row r = (Row) iterator.next();
                Properties prop = new Properties();
                Long smartCardId = (Long) r.get("SMARTCARD_ID");
                JSONArray linkedDomains = getLinkedDomain(smartCardId, dataObj);
                if(linkedDomains.length() == 0) {
                   continue;
                }
                prop.put("SMARTCARD_ID", smartCardId);
                prop.put("CERTIFICATE_NAME",(String) r.get("CERTIFICATE_NAME"));
                prop.put("CA_DN",(String) r.get("CA_DN"));
                prop.put("EXPIRES_ON",(new Date((long)r.get("EXPIRES_ON"))));
                prop.put("CRETIFICATE_MAPPING_ATTRIBUTE",(String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                prop.put("AD_MAPPING_ATTRIBUTE",(String) r.get("AD_MAPPING_ATTRIBUTE"));
                if(r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {
                    prop.put("OCSP_SERVER_NAME",(String) r.get("OCSP_SERVER_NAME"));
                    prop.put("OCSP_SERVER_PORT",(int) r.get("OCSP_SERVER_PORT"));
                }
                
                prop.put("IS_ENABLED",(Boolean) r.get("IS_ENABLED"));
                prop.put("LINKED_DOMAINS",linkedDomains);
                
                smartCardList.add(prop);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return smartCardList;
	}
	
	/**
	 * get smart card deatils for all the list
	 * @return smartCardDetails
	 */
	public static JSONArray getSmartCardDetails(JSONObject queryParams) {
	    JSONArray smartCardList = new JSONArray();
        try {
            Table smartCardTable = Table.getTable("ADSSmartCardDetails");
            SelectQuery smartCardQuery = new SelectQueryImpl(smartCardTable);
            smartCardQuery.addSelectColumn(Column.getColumn("ADSSmartCardDetails", "*"));
            smartCardQuery.addSortColumn(new SortColumn(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), true));
            
            // Pages start at 1. ROW_COUNT 5 and PAGE 2 give startCount 6, so rows 6 to 10 are
            // asked for. PAGE 0 gives -4, which is clamped to 0. Absent values default to 5 rows
            // and page 1.
            int recPerPage = queryParams.has("ROW_COUNT") ? queryParams.getInt("ROW_COUNT") : 5;
            int pageNav = queryParams.has("PAGE") ? queryParams.getInt("PAGE") : 1;
            int startCount = ((pageNav*recPerPage)-recPerPage) + 1;
            startCount = startCount < 0 ? 0 : startCount;
            
            // The range is applied before unlinked cards are skipped below, so a page can hold
            // fewer than ROW_COUNT entries.
            smartCardQuery.setRange(new Range(startCount, recPerPage));
            DataObject smartCardDObj = CommonUtil.getPersistence().get(smartCardQuery);
            
            // Link rows come from a second, unrestricted query because the paged query reads only
            // the details table.
            SelectQuery domainLinkQuery = new SelectQueryImpl(Table.getTable("ADSSmartCardVsDomain"));
            domainLinkQuery.addSelectColumn(Column.getColumn("ADSSmartCardVsDomain", "*"));
            DataObject domainLinkDObj = CommonUtil.getPersistence().get(domainLinkQuery);
            
            Iterator iterator = (Iterator)(smartCardDObj.getRows("ADSSmartCardDetails"));
            while(iterator.hasNext()) {
                Row r = (Row) iterator.next();
                JSONObject smartCardDetails = new JSONObject();
                Long smartCardId = (Long) r.get("SMARTCARD_ID");
                JSONArray linkedDomains = getLinkedDomain(smartCardId, domainLinkDObj);
                if(linkedDomains.length() == 0) {
                    continue;
                }
                smartCardDetails.put("SMARTCARD_ID", smartCardId);
                smartCardDetails.put("CERTIFICATE_NAME",(String) r.get("CERTIFICATE_NAME"));
                smartCardDetails.put("CERTIFICATE_FILE_NAME", (String) r.get("CERTIFICATE_FILE_NAME"));
                smartCardDetails.put("CA_DN",(String) r.get("CA_DN"));
                smartCardDetails.put("EXPIRES_ON",(new Date((long)r.get("EXPIRES_ON"))));
                // EXPIRES_ON_TIME keeps the raw milliseconds so formatSmartCardList can later
                // re-render EXPIRES_ON in a caller's pattern and time zone.
                smartCardDetails.put("EXPIRES_ON_TIME", (Long) r.get("EXPIRES_ON"));
                smartCardDetails.put("CRETIFICATE_MAPPING_ATTRIBUTE",(String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                smartCardDetails.put("AD_MAPPING_ATTRIBUTE",(String) r.get("AD_MAPPING_ATTRIBUTE"));
                if(r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {
                    smartCardDetails.put("OCSP_SERVER_NAME",(String) r.get("OCSP_SERVER_NAME"));
                    smartCardDetails.put("OCSP_SERVER_PORT",(int) r.get("OCSP_SERVER_PORT"));
                }
              
                smartCardDetails.put("IS_ENABLED",(Boolean) r.get("IS_ENABLED"));
                smartCardDetails.put("LINKED_DOMAINS", linkedDomains);
                
                smartCardList.put(smartCardDetails);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return smartCardList;
	}
	/**
	 * get smart card details for the given smart card id
	 * @param smartCardId
	 * @return smartCardDetails
	 */
	public static JSONObject getSmartCardDetails(Long smartCardId) {
	    JSONObject smartCardDetails = new JSONObject();
        try {
            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            
            // An unknown or unlinked id returns an empty object. Unlike the paged list, this
            // result leaves out CA_DN and CERTIFICATE_FILE_NAME.
            Criteria smartCardCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            
            DataObject dataObj = CommonUtil.getPersistence().get(tableList,smartCardCri);
            
            Iterator iterator = (Iterator)(dataObj.getRows("ADSSmartCardDetails"));
            while(iterator.hasNext()) {
                Row r = (Row) iterator.next();
                Long scId = (Long) r.get("SMARTCARD_ID");
                JSONArray linkedDomains = getLinkedDomain(scId, dataObj);
                if(linkedDomains.length() == 0) {
                   continue;
                }
                smartCardDetails.put("SMARTCARD_ID", scId);
                smartCardDetails.put("CERTIFICATE_NAME",(String) r.get("CERTIFICATE_NAME"));
                smartCardDetails.put("EXPIRES_ON",(new Date((long)r.get("EXPIRES_ON"))));
                smartCardDetails.put("CRETIFICATE_MAPPING_ATTRIBUTE",(String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                smartCardDetails.put("AD_MAPPING_ATTRIBUTE",(String) r.get("AD_MAPPING_ATTRIBUTE"));
                if(r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {
                    smartCardDetails.put("OCSP_SERVER_NAME",(String) r.get("OCSP_SERVER_NAME"));
                    smartCardDetails.put("OCSP_SERVER_PORT",(int) r.get("OCSP_SERVER_PORT"));
                }
              
                smartCardDetails.put("IS_ENABLED",(Boolean) r.get("IS_ENABLED"));
                smartCardDetails.put("LINKED_DOMAINS",linkedDomains);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return smartCardDetails;
	}
	
	/**
	 * get the DNS names of the domains linked to the given smart card id
	 * @param smartCardId
	 * @param dataObj
	 * @return domainsList
	 */
	private static JSONArray getLinkedDomain(Long smartCardId, DataObject dataObj) {
	    
	    // Filters the link rows already held in dataObj instead of querying, so the caller must
	    // have loaded ADSSmartCardVsDomain into it. Each DOMAIN_ID becomes its DNS name. An
	    // exception ends the loop and returns the names gathered so far; if none were gathered,
	    // callers that skip empty results treat the card as unlinked.
	    JSONArray domainsList = new JSONArray();
	    
	    try {
	        Criteria crit = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0);
            Iterator iterator = (Iterator)(dataObj.getRows("ADSSmartCardVsDomain", crit));
            
            while(iterator.hasNext()) {
                Row r = (Row) iterator.next();
                Long domainId = (Long) r.get("DOMAIN_ID");
                String domainDnsName = ADSDomainHandler.getDomainDetailsFromID(domainId).getString("DOMAIN_DNS_NAME");
                domainsList.put(domainDnsName);
            }
	    }
	    catch(Exception e) {
	        logger.log(Level.INFO,  "Exception in getLinkedDomain : "+e.getMessage());
	    }
	    return domainsList;
	}
	
	/**
	 * tests whether atleast one certificate has been added for smart card authentication configuration
	 * @return isEmpty
	 */
	public static boolean isSmartCardDetailsEmpty() {
	    // Counts all configurations, enabled or not. If the lookup fails, false is returned, which
	    // reads as not empty.
	    boolean isEmpty = Boolean.FALSE;
	    try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardDetails",(Criteria)null);
            if(dataObj.isEmpty()) {
                isEmpty = Boolean.TRUE;
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,  "Exception in isSmartCardDetailsEmpty : "+e.getMessage());
        }
        return isEmpty;
	}
	
	/**
	 * deletes smart card configuration for the given smart card id
	 * @param smartCardId
	 */
	public static void deleteSmartCardDetails(Long smartCardId) {
	    
	    try {
            Criteria criteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId,0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", criteria);
            if(!dObj.isEmpty()) {
                // A configuration that reuses an already stored certificate shares its alias (see
                // addNewSmartCard). The trust store entry is therefore removed only when this row
                // is the last one holding the alias: with two rows on one alias, deleting the
                // first keeps the entry.
                Row row = dObj.getFirstRow("ADSSmartCardDetails");
                String aliasName  = (String)row.get("ALIAS_NAME");
                Criteria aliasCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "ALIAS_NAME"), aliasName, 0);
                Long noOfSameAlias = DBUtil.getCount("ADSSmartCardDetails", aliasCri);
                if(noOfSameAlias==1) {
                    TrustStoreUtil.removeCertificateFromTrustedStore(aliasName);
                }
            }
            // The delete runs even when no row matched. This method itself issues no delete for
            // ADSSmartCardVsDomain.
            CommonUtil.getPersistence().delete(criteria);
        }
        catch(Exception e) {
            logger.log(Level.INFO,  "Exception in deleteSmartCardDetails : "+e.getMessage());
        }
	}
	
	/**
	 * add new smart card configuration 
	 * @param x509Cert
	 * @param jsonObj
	 * @param certFileName
	 * @param randomAliasName
	 * @throws Exception
	 */
	public static void addSmartCardDetails(X509Certificate x509Cert,
	        JSONObject jsonObj,
	        String certFileName,
	        Long randomAliasName) throws Exception {
	    
	    try {
	        // The CA certificate's subject DN becomes CA_DN. At login it is compared as a string
	        // with each client certificate's issuer DN, and both sides come from
	        // Principal.getName().
	        String caName = x509Cert.getSubjectDN().getName();
	        LdapName ldapName = new LdapName(caName);
	        // LdapName numbers RDNs from the right, so index size-1 is the leftmost one: for
	        // "CN=Root CA,O=Org" the stored name is "Root CA". An empty DN gives size 0, and
	        // getRdn(-1) throws, which is logged and rethrown.
	        String cretName = ldapName.getRdn(ldapName.size()-1).getValue().toString();
	        Date expiredOn = x509Cert.getNotAfter();
	        String cretMappingAttr = jsonObj.getString("CRETIFICATE_MAPPING_ATTRIBUTE");
	        String adMappingAttr = jsonObj.getString("AD_MAPPING_ATTRIBUTE");
	        String ocspServerName = jsonObj.has("OCSP_SERVER_NAME") ? jsonObj.getString("OCSP_SERVER_NAME") : null;
	        Integer ocspServerPort = jsonObj.has("OCSP_SERVER_PORT") ? jsonObj.getInt("OCSP_SERVER_PORT") : null;
	        JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");
	        
	        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSSmartCardDetails");
            row.set("CERTIFICATE_NAME", cretName);
            row.set("CA_DN", caName);
            row.set("CERTIFICATE_FILE_NAME", certFileName);
            row.set("ALIAS_NAME", randomAliasName.toString());
            // Stored as epoch milliseconds; readers rebuild a Date or format it from this value.
            row.set("EXPIRES_ON", expiredOn.getTime());
            row.set("CRETIFICATE_MAPPING_ATTRIBUTE", cretMappingAttr);
            row.set("AD_MAPPING_ATTRIBUTE", adMappingAttr);
            row.set("OCSP_SERVER_NAME", ocspServerName);
            row.set("OCSP_SERVER_PORT", ocspServerPort);
            // IS_ENABLED is set only when the request carries it; otherwise the row is added
            // without a value for that column.
            if(jsonObj.has("IS_ENABLED")) {
                row.set("IS_ENABLED", jsonObj.getBoolean("IS_ENABLED"));
            }
            dataObj.addRow(row);
            
            Iterator itr = linkedDomains.keys();
            while(itr.hasNext()) {
                Row linkedDomainRow = new Row("ADSSmartCardVsDomain");
               
                // Keys of LINKED_DOMAINS are domain names resolved to ids; the values are ignored.
                Long domainId = ADSDomainHandler.getDomainId((String)itr.next());
                linkedDomainRow.set("DOMAIN_ID", domainId);

                linkedDomainRow.set("SMARTCARD_ID", row.get("SMARTCARD_ID"));
                dataObj.addRow(linkedDomainRow);
            }
            CommonUtil.getPersistence().add(dataObj);
	    }
	    catch(Exception e) {
            logger.log(Level.INFO,  "Exception in addSmartCardDetails : "+e.getMessage());
            // Rethrown so the caller's catch reports the failure instead of a success.
            throw e;
        }
	}
	
	/**
	 * This method checks the existence of the certificates in the backup folder so that always one 
	 * copy of the certificates resides in the backup folder.
	 * @param licenseFileContents
	 * @return existing certificate file, null
	 */
	public static File getExistingCertificateFile(InputStream licenseFileContents) {
	    
	    try {
            // This overload re-reads the backup folder parameter on every call, while the later
            // methods use the value cached in the static field when the class was loaded.
            String certificateBackupLocation = CommonUtil.getProductParamValue("SMARTCARD_CERTIFICATE_BACKUP_LOCATION");
            certificateBackupLocation = certificateBackupLocation != null ? certificateBackupLocation : "Backup";
            
            String certificateDirectory = System.getProperty("server.dir")+File.separator+certificateBackupLocation;
            if(new File(certificateDirectory).exists()) {
                // Compares by MD5 content digest, so an identical certificate uploaded under
                // another name is still found.
                String licenseFileMD5Sum=CipherUtil.getMD5Sum(licenseFileContents);
                Iterator it = FileUtils.iterateFiles(new File(certificateDirectory),null,false);
                while(it.hasNext()) {
                    File file = (File) it.next();
                    String fileMD5 = CipherUtil.getMD5Sum(file);
                    if (fileMD5.equalsIgnoreCase(licenseFileMD5Sum)) {
                        String fileName = file.getName();
                        Criteria criteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), fileName, 0);
                        Long numberOfmatches = DBUtil.getCount("ADSSmartCardDetails", criteria);
                        // A matching file is returned only if some configuration names it. A copy
                        // with the same content that no row names is renamed aside, for example
                        // "root.cer" to "root_<millis>.cer", and the search continues. Null is
                        // returned when no referenced copy is found.
                        if(numberOfmatches > 0) {
                            return file;
                        }
                        else {
                            String[] split = fileName.split(".cer");
                            String newFileName = split[0].concat("_"+System.currentTimeMillis()+".cer");
                            File newFile = new File(file.getParent()+File.separator+newFileName);
                            file.renameTo(newFile);
                        }
                    }
                }
                return null;
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"",e);
        }
        return null;
	}
	
	/**
	 * Adds the certificate to the trusted store
	 * @param response
	 * @param certFile
	 * @param licenseFileContents
	 * @return alias name, null
	 * @throws Exception
	 */
	public static String addCertificateToTrustedStore(HttpServletResponse response ,FormFile certFile, InputStream licenseFileContents, Long randomAliasName) throws Exception {
		
		String certFileName = "";
        try {
            certFileName = certFile.getFileName();
            if(licenseFileContents!=null) {
                // available() serves only as a size estimate: more than 16777216 bytes (16 MiB)
                // returns null before anything is written.
                byte[] b = new byte[licenseFileContents.available()];
                if(b.length > 16777216) {
                    return null;
                }
            }
            // The stream must be a ByteArrayInputStream; any other type throws ClassCastException,
            // which is passed on to the caller.
            ByteArrayInputStream certBAIS = (ByteArrayInputStream) licenseFileContents;
            String home = System.getProperty("server.dir");
            String filename = certFileName;
            
            String certificateBackupLocation = CommonUtil.getProductParamValue("SMARTCARD_CERTIFICATE_BACKUP_LOCATION");
            certificateBackupLocation = certificateBackupLocation != null ? certificateBackupLocation : "Backup";
            
            String certificateDirectory = home+File.separator+certificateBackupLocation;
            if(!new File(certificateDirectory).exists()) {
                new File(certificateDirectory).mkdirs();
            }
            // The target path is resolved canonically and must lie inside the backup folder. A
            // name such as "../x.cer" resolves outside it, and null is returned before any file is
            // created.
            File tmpCertFile = new File(certificateDirectory+File.separator+filename);
            String canonicalCertDir = new File(certificateDirectory).getCanonicalPath();
            if(!tmpCertFile.getCanonicalPath().startsWith(canonicalCertDir + File.separator)) {
                return null;
            }
            FileOutputStream certFos= new FileOutputStream(tmpCertFile);
        
            try {
            	int data = 0;
            	// Copies one byte at a time. The cast to char and back keeps each value from 0 to
            	// 255 intact, because write(int) keeps only the low eight bits.
            	while((data=certBAIS.read())!=-1) {
            		char c = (char)data;
            		certFos.write(c);
            	}
            	certFos.flush();
            	certFos.close();
            }
            catch(Exception e) {
               logger.log(Level.INFO,"",e);
            }
            finally {
                // Closing again here covers the path where the copy throws before the close above;
                // a second close of the same stream has no further effect.
                certFos.close();
            }
            
            // The alias is the caller's millisecond number as text, and the trust store helper's
            // result string is returned unchanged.
            return TrustStoreUtil.addCertificateToTrustedStore(tmpCertFile,String.valueOf(randomAliasName));
        }
        catch(Exception e) {
            throw e;      
        }
	}
	
	/**
	 * updates the configuration details for the given smart card id 
	 * @param smartCardId
	 * @param cretMappingAttr
	 * @param adMappingAttr
	 * @param ocspServerName
	 * @param ocspServerPort
	 * @param isEnabled
	 * @param linkedDomains
	 * @return true on success, false otherwise
	 */
	public static boolean updateSmartCardDetails(String smartCardId, 
	        String cretMappingAttr, 
	        String adMappingAttr, 
	        String ocspServerName, 
	        Integer ocspServerPort,
	        Boolean isEnabled,
	        JSONObject linkedDomains) {
		DataObject dataObj = null;
		try{
		    logger.log(Level.INFO, "Update Smart Card Details is called "+smartCardId);
		    Criteria crit = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
		    
		    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSSmartCardDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            // The join pulls the card's link rows into the same DataObject, so they can be
            // reconciled and written back in the single update at the end.
            Join join = new Join("ADSSmartCardDetails", "ADSSmartCardVsDomain", new String[] { "SMARTCARD_ID" }, new String[] { "SMARTCARD_ID" }, 2);
            query.addJoin(join);
            
            dataObj = CommonUtil.getPersistence().get(query);
            // All four mapping and OCSP columns are overwritten, so passing null for the OCSP name
            // or port clears them. IS_ENABLED changes only when a value is given.
            Row row = dataObj.getRow("ADSSmartCardDetails", (Criteria) null);
			if (row != null) {
			    row.set("CRETIFICATE_MAPPING_ATTRIBUTE", cretMappingAttr);
                row.set("AD_MAPPING_ATTRIBUTE", adMappingAttr);
                row.set("OCSP_SERVER_NAME", ocspServerName);
                row.set("OCSP_SERVER_PORT", ocspServerPort);
			    if (isEnabled != null) {
			        row.set("IS_ENABLED", isEnabled);
			    }
				dataObj.updateRow(row);
			}
			
			// Reconciles links against the requested domain names. Existing rows whose domain is
			// still requested stay and are struck from the list, the others are deleted, and what
			// remains is added. With stored {A, B} and requested {B, C}, A is deleted, B kept and
			// C added.
			ArrayList<Long> domainList = new ArrayList<>();
			// Linked Domains
			crit = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0);
			Iterator itr = linkedDomains.keys();
            while(itr.hasNext()) {
               Long domainId = ADSDomainHandler.getDomainId((String)itr.next());
               domainList.add(domainId);
            }
            Iterator it = dataObj.getRows("ADSSmartCardVsDomain", crit);
            while(it.hasNext()) {
                Row r1 = (Row) it.next();
                Long domainId = (Long) r1.get("DOMAIN_ID");
                if(domainList.contains(domainId)) {
                    // remove gets a Long, so the entry is removed by value, not treated as an
                    // index.
                    domainList.remove(domainId);
                }
                else {
                    dataObj.deleteRow(r1);
                }
            }
            for(Long domainId : domainList) {
                Row linkedDomainRow = new Row("ADSSmartCardVsDomain");
                linkedDomainRow.set("DOMAIN_ID", domainId);
                linkedDomainRow.set("SMARTCARD_ID", smartCardId);
                dataObj.addRow(linkedDomainRow);
            }
            
			// Details and links are written in this one call; an exception before it leaves the
			// stored data untouched and returns false.
			CommonUtil.getPersistence().update(dataObj);
			return Boolean.TRUE;
		}
		catch(Exception exe){
		    logger.log(Level.INFO, "",exe);
		}
		return false;
	}

	/**
	 *  Authorizes the users
	 * @param request
	 * @return hash
	 */
	public static Hashtable<String, Object> authorizeUsingCertificates(HttpServletRequest request) {
	    
	    Hashtable<String,Object> hash = new Hashtable<>();
	    try {
	        // Configurations are tried in the order returned. The first one that authorizes the
	        // user ends the search; otherwise the error key from the last failing step is
	        // reported.
	        ArrayList<Hashtable> smartCardHashList = getEnabledSmartCardList();
	        String errorMessage = new String();
	        // While a client-auth change waits for a restart, every attempt fails with the restart
	        // message and no certificate is examined.
	        if(getIsRestartRequired()) {
	            errorMessage = "ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect";
	        }
	        else {
	            for (Hashtable smartCardHash : smartCardHashList) {
                    String certAttribute = (String) smartCardHash.get("CRETIFICATE_MAPPING_ATTRIBUTE");
                    String caName = (String) smartCardHash.get("CA_DN");
                    String adAttribute = (String) smartCardHash.get("AD_MAPPING_ATTRIBUTE");
                    String ocspServerName = (String) smartCardHash.get("OCSP_SERVER_NAME");
                    Integer ocspServerPort = (Integer) smartCardHash.get("OCSP_SERVER_PORT");
                    
                    JSONArray linkedDomains = (JSONArray) smartCardHash.get("LINKED_DOMAINS");
                    Boolean isCAMatched = Boolean.FALSE;
                    
                    String attValue = null;
                    java.security.cert.X509Certificate inputCertificate = null;
                    
                    // The servlet container exposes the client chain under this standard
                    // attribute; the attribute is null when no certificate was sent.
                    java.security.cert.X509Certificate[] certArray = (java.security.cert.X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
                    if (certArray != null && certArray.length > 0) {
                        for (int i = 0; i < certArray.length; i++) {
                            inputCertificate = (java.security.cert.X509Certificate) certArray[i];
                            // Once a chain entry is found to be issued by the configured CA,
                            // isCAMatched stays true, and the following entries of that chain are
                            // examined as well. Reaching an entry with another issuer before any
                            // match records the issuer error, but only if no error is set yet, and
                            // moves on to the next configuration.
                            if(caName.equals(inputCertificate.getIssuerDN().getName()) || isCAMatched) {
                                isCAMatched = Boolean.TRUE;
                                try {
                                    // The mapping attribute decides where the value is read. SAN.*
                                    // names use the subject alternative names; CommonName or
                                    // Subject use the CN; email names use the E component; DN, or
                                    // any name containing "distinguished", uses the whole subject;
                                    // anything else is looked up by name in the subject text.
                                    if (certAttribute.startsWith("SAN")) {
                                        attValue = (getSANValue(inputCertificate.getSubjectAlternativeNames(),certAttribute));
                                    } 
                                    else if (certAttribute.equalsIgnoreCase("CommonName") || certAttribute.equalsIgnoreCase("Subject")) {
                                        attValue = (getCertCN(inputCertificate.getSubjectX500Principal().getName()));
                                    }
                                    else if (certAttribute.equalsIgnoreCase("emailaddress") || certAttribute.indexOf("email") > 0) {
                                        String cert = inputCertificate.getSubjectX500Principal().getName(X500Principal.RFC2253, Collections.singletonMap("1.2.840.113549.1.9.1", "E"));
                                        int index = cert.indexOf("E=");
                                        cert = cert.substring(index);
                                        index = cert.indexOf(",");
                                        attValue = cert.substring(2,index);
                                    } 
                                    else if (certAttribute.equals("DN") || certAttribute.toLowerCase().indexOf("distinguished") != -1) {
                                        attValue = inputCertificate.getSubjectX500Principal().getName();
                                    } 
                                    else {
                                        // For the subject text "CN=user, SERIALNUMBER=42, O=Org"
                                        // and attribute SERIALNUMBER, the text from the match is
                                        // cut at the next comma to "SERIALNUMBER=42". The part
                                        // after "=", trimmed, gives "42".
                                        String subject = inputCertificate.getSubjectX500Principal().toString();
                                        int index = -1;
                                        if (subject != null)
                                            index = subject.indexOf(certAttribute);
                                        if (index > 0) {
                                            subject = subject.substring(index);
                                            index = subject.indexOf(",");
                                            subject = subject.substring(0,index);
                                            String[] sNumber = subject.split("=");
                                            attValue=sNumber[1].trim();
                                        }
                                    }
                                    // The unable-to-fetch message is set only when the last chain
                                    // entry still gives no value, so a miss on an earlier entry
                                    // can be made up by a later one.
                                    if(attValue == null && i==certArray.length-1) {
                                        errorMessage = "ads.login.smartcard_authentication_error.unable_to_fetch_user_details_from_certificate_please_contact_adminstrator";
                                    }
                                }
                                catch(Exception e) {
                                    errorMessage = "ads.login.smartcard_authentication_error.unable_to_fetch_user_details_from_certificate_please_contact_adminstrator";
                                    logger.log(Level.INFO,"",e);
                                }
                                if(attValue!=null) {
                                    for(int domainCounter=0; domainCounter<linkedDomains.length(); domainCounter++) {
                                        // Each linked domain is searched in turn with the
                                        // extracted value. A missing distinguishedName means no
                                        // user matched, and "-" is the placeholder
                                        // getUserDetailsAndCertificate stores when the attribute
                                        // is empty.
                                        Properties userProps = getUserDetailsAndCertificate(adAttribute, attValue, (String) linkedDomains.get(domainCounter));
                                        String userDN = (String)userProps.get("distinguishedName");
                                        if(userDN != null && !userDN.equalsIgnoreCase("-")) {
                                            Hashtable userHash = SmartCardHandler.smartCardADAuthentication(userProps, inputCertificate, (String) linkedDomains.get(domainCounter));
                                            if(userHash.containsKey("IS_AUTHORIZED") && ((Boolean)userHash.get("IS_AUTHORIZED"))) {
                                                // No OCSP check is made when the responder name is
                                                // "-" or the port is null or 0. Otherwise the
                                                // certificate must pass ocspValidate, and any
                                                // message other than "SUCCESS" is reported as
                                                // revocation.
                                                if("-".equals(ocspServerName) || ocspServerPort == null || ocspServerPort == 0) {
                                                    hash.put("IS_AUTHORIZED", Boolean.TRUE);
                                                    hash.put("LOGIN_NAME", (String)userHash.get("LOGIN_NAME"));
                                                    hash.put("DOMAIN_NAME", (String)userHash.get("DOMAIN_NAME"));
                                                    hash.put("DOMAIN_FLAT_NAME", (String)userHash.get("DOMAIN_FLAT_NAME"));
                                                    return hash;
                                                }
                                                // An exception here, as opposed to a non-SUCCESS
                                                // message, is reported as a failure to reach the
                                                // OCSP server.
                                                try {
                                                    String ocspMessage = ocspValidate(inputCertificate, ocspServerName, ocspServerPort);
                                                    if(ocspMessage.equals("SUCCESS")) {
                                                        hash.put("IS_AUTHORIZED", Boolean.TRUE);
                                                        hash.put("LOGIN_NAME", (String)userHash.get("LOGIN_NAME"));
                                                        hash.put("DOMAIN_NAME", (String)userHash.get("DOMAIN_NAME"));
                                                        hash.put("DOMAIN_FLAT_NAME", (String)userHash.get("DOMAIN_FLAT_NAME"));
                                                        return hash;
                                                    }
                                                    else {
                                                        errorMessage = "ads.login.smartcard_authentication_error.certificate_is_in_revocation_list";
                                                    }
                                                }
                                                catch(Exception e) {
                                                    errorMessage = "ads.login.smartcard_authentication_error.unable_to_bind_with_ocsp_server";
                                                    logger.log(Level.INFO,"",e);
                                                }
                                            }
                                            else {
                                                if(!userHash.containsKey("IS_AUTHORIZED")) {
                                                    errorMessage = (String)userHash.get("ErrorMessage");
                                                }
                                                else {
                                                    errorMessage = "ads.login.smartcard_authentication_error.unable_to_authorize_using_smart_card_certificates";
                                                }
                                            }
                                        }
                                        else {
                                            errorMessage = "ads.login.smartcard_authentication_error.unable_to_find_tech_using_the_ad_mapping";
                                        }
                                    }
                                }
                            }
                            else {
                                if(errorMessage.equalsIgnoreCase("")) {
                                    errorMessage = "ads.login.smartcard_authentication_error.certificate_issuer_is_not_authorized";
                                }
                                break;
                            }
                        }
                    }
                    else {
                        errorMessage = "ads.login.smartcard_authentication_error.unable_to_fetch_user_certificate";
                    }
                }
	        }
	        // Reached only when no configuration authorized the user: IS_AUTHORIZED is false, and
	        // the last recorded error key is returned with it. If an exception escapes earlier, an
	        // empty hash is returned instead.
	        hash.put("IS_AUTHORIZED",Boolean.FALSE);
	        hash.put("ErrorMessage", errorMessage);
	    }
	    catch(Exception e) {
	        logger.log(Level.INFO, "", e);
	    }
		return hash;
	}
	
	/**
	 * Authorizes the user based on the user details and certificate
	 * @param userProp
	 * @param inputCertificate
	 * @param domainName
	 * @return hash
	 */
	public static Hashtable<String, Object> smartCardADAuthentication(Properties userProp, 
	        java.security.cert.X509Certificate inputCertificate, 
	        String domainName){
	    
        Hashtable<String, Object> hash = new Hashtable<>();
        try {
            Boolean userHasCertificate = Boolean.FALSE;
            // The user's userCertificate values arrive as hex text; each is decoded with
            // hexStringToByteArray and parsed as X.509 before the comparison.
            String loginName = (String)userProp.get("sAMAccountName");
            ArrayList certsList = (ArrayList)userProp.get("userCertificate");
            for(int counter=0;counter<certsList.size();counter++) {
                String certs = (String)certsList.get(counter);
                userHasCertificate = Boolean.TRUE;
                try {
                    java.security.cert.X509Certificate userADCert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(hexStringToByteArray(certs)));
                    // X509Certificate.equals compares the encoded forms, so only the very same
                    // certificate matches, not merely one with the same subject. The first match
                    // returns at once with the login name and the domain names.
                    if(inputCertificate.equals(userADCert)) {
                        JSONObject domainJSON = ADSDomainHandler.getDomainDetails(domainName);
                        hash.put("IS_AUTHORIZED", Boolean.TRUE);
                        hash.put("LOGIN_NAME", loginName);
                        hash.put("DOMAIN_NAME", domainJSON.get("DOMAIN_NAME"));
                        hash.put("DOMAIN_FLAT_NAME", domainJSON.get("DOMAIN_FLAT_NAME"));
                        return hash;
                    } 
                    else {
                        // A non-matching or unparsable entry records a failure, but the loop goes
                        // on, so a later entry can still match. The message left at the end comes
                        // from the last entry checked.
                        hash.put("IS_AUTHORIZED", Boolean.FALSE);
                        hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.user_certificate_does_not_matches");
                    }
                }
                catch(Exception e) {
                    logger.log(Level.INFO,"",e);
                    hash.put("IS_AUTHORIZED", Boolean.FALSE);
                    hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.unable_to_find_user_provided_user_certificate_in_AD");
                }
            }
            // An empty certificate list, which getUserDetailsAndCertificate stores when the
            // attribute has no values, gives the not-found message.
            if(!userHasCertificate) {
                hash.put("IS_AUTHORIZED", Boolean.FALSE);
                hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.unable_to_find_provided_user_certificate_in_AD");
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"",e);
        }
		return hash;
	}
	/**
	 * get the subject alternative name value
	 * @param col
	 * @param certAttribute
	 * @return sanValue
	 */
    public static String getSANValue(Collection col, String certAttribute) {
        // Each collection entry is a two-element List: the numeric name type and its value. The
        // code pairs types 0, 1, 2, 4 and 6 with SAN.OtherName, SAN.RFC822Name, SAN.DNSName,
        // SAN.DirName and SAN.URI, and the first entry whose type fits the requested name wins. A
        // null or empty collection, or no fit, returns null.
        String sanValue = null;
        try {
            if (col != null && !col.isEmpty()) {
                Iterator itr = col.iterator();
                List list;
                Integer val;
                while (itr.hasNext()) {
                    list = (List) itr.next();
                    val=(Integer) list.get(0);
                    if(val == 0 && certAttribute.equals("SAN.OtherName")) {
                        // For an other-name entry the value is raw DER: a sequence whose second
                        // element is a tagged object wrapping another tagged object that holds a
                        // UTF8String, and that string's text is returned. Any other layout fails a
                        // cast, is logged, and leaves null.
                        byte[] aVal = (byte[]) list.get(1);
                        ASN1InputStream decoder = new ASN1InputStream(aVal);
                        DEREncodable encoded = ((DERSequence)decoder.readObject()).getObjectAt(1);
                        sanValue = ((DERUTF8String)((DERTaggedObject)((DERTaggedObject)encoded).getObject()).getObject()).getString();
                        break;
                    }
                    if(val == 1 && certAttribute.equals("SAN.RFC822Name")) {
                        sanValue = (String) list.get(1);
                        break;
                    }
                    if(val == 2 && certAttribute.equals("SAN.DNSName")) {
                        sanValue = (String) list.get(1);
                        break;
                    }
                    if(val == 4 && certAttribute.equals("SAN.DirName")) {
                        sanValue = (String) list.get(1);
                        break;
                    }
                    if(val == 6 && certAttribute.equals("SAN.URI")) {
                        sanValue = (String) list.get(1);
                        break;
                    }
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "" , e);
        }
        return sanValue;
    }
    
    /**
     * get common name of the certificate
     * @param subject
     * @return cn
     */
    public static String getCertCN(String subject) {
        String cn = null;
        try {
            // For "CN=host,O=Org", the text from "CN=" has its first comma at 7, and characters 3
            // to 7 give "host". When CN is the last component there is no comma, and the rest of
            // the text is returned. Without "CN=", substring(-1) throws, which is logged, and null
            // is returned.
            int index = subject.indexOf("CN=");
            subject = subject.substring(index);
            index = subject.indexOf(",");
            if(index < 0){
                cn = subject.substring(3);
            }
            else{
                cn = subject.substring(3,index);
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "" , e);
        }
        return cn;
    }

    /**
     * convert hex string to byte array
     * @param s
     * @return byte array
     */
    public static byte[] hexStringToByteArray(String s) {
		byte[] b = null;
		try{
			// Two hex digits make one byte, so "0aff" gives {10, -1}. An odd trailing digit is
			// dropped by the integer division. A bad digit throws, which is logged, and the array
			// is returned as filled up to that point.
			b = new byte[s.length() / 2];
			String file_string=new String();
			for (int i = 0; i < b.length; i++) {
				int index = i * 2;  
				int v=Integer.parseInt(s.substring(index, index + 2), 16);
				b[i] = (byte) v;
				file_string+=b[i];
			}	
		}
		catch(Exception e){
			logger.log(Level.INFO, "" , e);
		}
		return b;
	}
    
    /**
     * This method validates the certificate using OCSP method
     * @param certificate
     * @param ocspServerName
     * @param ocspServerPort
     * @return "SUCCESS" or the validation error message
     */
    public static String ocspValidate(java.security.cert.X509Certificate certificate, 
            String ocspServerName, 
            Integer ocspServerPort) {
        try {
            Security.setProperty("ocsp.enable", "true");
            Security.setProperty("ocsp.responderURL", "http://" + ocspServerName + ":" + ocspServerPort);
            CertPath cp = null;
            
            // The path holds only the user certificate, so validation relies on its CA being
            // present as a trust anchor in the key store loaded below.
            Vector certs = new Vector();
            certs.add(certificate);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cp = cf.generateCertPath(certs);
            
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = "changeit";
            String home = System.getProperty("server.dir");
            // Anchors come from the cacerts file under server.dir, not from the product trust
            // store. If loading fails, the error is logged and PKIXParameters rejects the unloaded
            // key store, so the method returns that exception's message.
            String trustStoreFile=home+File.separator+"jre/lib/security/cacerts";
            FileInputStream fis = null;
            try {
                fis=new FileInputStream(trustStoreFile);
                keyStore.load(fis, password.toCharArray());
            }
            catch(Exception e){
                logger.log(Level.INFO,"",e);
            }
            finally{
                if(fis!=null){
                    try{
                        fis.close();
                    }
                    catch(Exception e){
                        logger.log(Level.INFO,"",e);
                    }
                }
            }
           
            PKIXParameters params = new PKIXParameters(keyStore);
            // With revocation on and ocsp.enable set, the PKIX validator consults the responder.
            // Only the absence of an exception matters; the result object is not read.
            params.setRevocationEnabled(true);

            CertPathValidator pathValidator = CertPathValidator.getInstance("PKIX");
            PKIXCertPathValidatorResult cpv_result = (PKIXCertPathValidatorResult) pathValidator.validate(cp, params);
            return "SUCCESS";
        }
        catch (CertPathValidatorException e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // Validation failures and all other failures return the exception message instead of
            // throwing, so callers must compare the result with "SUCCESS".
            return e.getMessage();
        } 
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return e.getMessage();
        }
    }
    
    /**
     * escapes the characters that have a special meaning in an LDAP search filter value
     * @param value
     * @return escaped value
     */
    private static String escapeLdapFilterValue(String value) {
        // Escapes the five characters that RFC 4515 reserves in filter values as a backslash plus
        // two hex digits, so "a*b(c)" becomes "a\2ab\28c\29" and such characters are matched
        // literally. A null value passes through unchanged.
        if(value == null) {
            return value;
        }
        StringBuilder escaped = new StringBuilder();
        for(char c : value.toCharArray()) {
            switch(c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * get the user details and certificate from the domain 
     * @param adAttribute
     * @param mappingValue
     * @param domainName
     * @return user properties
     */
    public static Properties getUserDetailsAndCertificate(String adAttribute, String mappingValue, String domainName) {
        Properties ret = new Properties();
        try {
            String [] props = {"distinguishedName", "userCertificate", "sAMAccountName"};
            ArrayList attributeList = new ArrayList();
            for (int i=0; i < props.length; i++) {
                attributeList.add(props[i]);
            }
            // With adAttribute mail and the value a@b, the filter reads
            // (&(objectClass=user)(objectCategory=person)(mail=a@b)).
            String searchString = "(&(objectClass=user)(objectCategory=person)("+adAttribute+"="+escapeLdapFilterValue(mappingValue)+"))";
            Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
            // Searches from the domain's default naming context with the credentials stored for
            // that domain, and asks only for the three attributes listed above.
            ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String)domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
            if (list.size() > 0) {
                // Only the first result is used, even if several users match. userCertificate
                // keeps its whole value list, or an empty list; the other two keep their first
                // value, or "-" when empty. No result leaves the Properties empty.
                Properties p = (Properties)list.get(0);
                for (int i=0; i < props.length; i++) {
                        ArrayList values = (ArrayList)p.get(props[i]);
                        String key = props[i];
                        if(key.equals("userCertificate")) {
                            if(values != null && values.size() > 0) {
                                ret.put(key, values);
                            }
                            else{
                                ret.put(key, new ArrayList());
                            }
                        }
                        else {
                            if(values != null && values.size()>0){
                                ret.put(key, values.get(0));
                            }
                            else {
                                ret.put(key, "-");
                            }
                        }
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"",e);
        } 
        return ret;
    }
    
    /**
     * gets the alias name from certificate file name
     * @param fileName
     * @return aliasName
     */
    public static Long getAliasName(String fileName) {
        Long aliasName = null;
        try {
            Criteria fileNameCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), fileName, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", fileNameCriteria);
            if(!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ADSSmartCardDetails");
                // ALIAS_NAME is stored as the text of a millisecond number and converted back. The
                // first row naming the file supplies it, and null means no configuration uses that
                // file name.
                aliasName  = Long.valueOf((String)row.get("ALIAS_NAME"));
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"",e);
        }
        logger.log(Level.INFO, "getAliasName : "+aliasName);
        return aliasName;
    }

    /**
     * get the available certificate mapping attributes both default and user defined
     * @return certificate mapping attributes
     */
    public static JSONArray getCertificateMappingAttributes() {
        JSONArray certificateAttributes = new JSONArray();
        try {
            List<String> newCertAttributes = new ArrayList<>();
            // Defaults come from the MAPPING_ATTIBIUTES_IN_CERTIFICATE constant. Stored values
            // that are not among them are listed first, ahead of the defaults.
            List<String> certAttributes = new ArrayList<>(Arrays.asList(MAPPING_ATTIBIUTES_IN_CERTIFICATE)); 
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria)null);
            if(!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ADSSmartCardDetails");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    String certificateMapping = (String) row.get("CRETIFICATE_MAPPING_ATTRIBUTE");
                    if(!certAttributes.contains(certificateMapping)){
                        newCertAttributes.add(certificateMapping);
                    }
                }
            }
            if(newCertAttributes.size() > 0) {
                newCertAttributes.addAll(certAttributes);
                certificateAttributes = new JSONArray(newCertAttributes);
            }
            else {
                certificateAttributes = new JSONArray(certAttributes);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"",e);
        }
        return certificateAttributes;
    }
    
    /**
     * get the available AD Mapping attributes both default and user defined
     * @return AD mapping attributes
     */
    public static JSONArray getADMappingAttributes() {
        JSONArray adAttributes = new JSONArray();
        try {
            List<String> newAttributes = new ArrayList<>();
            // Same merge as for certificate attributes, with MAPPING_ATTIBIUTES_IN_AD as the
            // defaults and AD_MAPPING_ATTRIBUTE as the stored column.
            List<String> attributes = new ArrayList<>(Arrays.asList(MAPPING_ATTIBIUTES_IN_AD));
            
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria)null);
            if(!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ADSSmartCardDetails");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    String adMapping = (String) row.get("AD_MAPPING_ATTRIBUTE");
                    if(!attributes.contains(adMapping)) {
                        newAttributes.add(adMapping);
                    }
                }
            }
            if(newAttributes.size() > 0) {
                newAttributes.addAll(attributes);
                adAttributes = new JSONArray(newAttributes);
            }
            else {
                adAttributes = new JSONArray(attributes);
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"",e);
        }
        return adAttributes;
    }

    /**
     * Counts actions per product inside the current product's SMARTCARD_AUTHENTICATION audit
     * record. The productId and type select a counter that starts at 1 and is raised by one, so
     * {"7":{"ADD":2}} with product 7 and ADD becomes {"7":{"ADD":3}}. The whole record is written
     * back, and failures are only logged.
     */
    public static void addMETrackEntry(Long productId, String type) {

        try {

            JSONObject auditData = FeatureUtil.getFeatureAudit(CommonUtil.getProductId(), "SMARTCARD_AUTHENTICATION");
            Long count = null;
            if (auditData.has(String.valueOf(productId))) {
                JSONObject auditValue = auditData.getJSONObject(String.valueOf(productId));
                if (auditValue.has(type)) {
                    count = auditValue.getLong(type);
                    auditValue.put(type, ++count);
                } else {
                    auditValue.put(type, 1L);
                }
                auditData.put(String.valueOf(productId), auditValue);
            } else {

                JSONObject auditCount = new JSONObject();
                auditCount.put(type, 1L);
                auditData.put(String.valueOf(productId), auditCount);

            }
            FeatureUtil.addFeatureAudit(CommonUtil.getProductId(), "SMARTCARD_AUTHENTICATION", auditData);

        } catch (Exception e) {

            logger.log(Level.SEVERE, "error in addMeTrack " + e.getMessage());
        }
    }

    /**
     * Adds one CA certificate configuration to the current product and to each listed integrated
     * product, keyed in the result by product display name. The current product goes first, and if
     * it fails with an import or expiry error the list is cleared, so no other product is
     * contacted. productList is changed in place.
     */
    public static JSONObject applyCertificates(ArrayList<String> productList, byte[] licenseFileContents, String licenseFileSHA2Sum, String certFileName, JSONObject smartcardConfig) {

        JSONObject statusMessage = new JSONObject();
        JSONObject status = new JSONObject();
        Properties params = new Properties();
        try { 
            String currentProduct = String.valueOf(CommonUtil.getProductId());
            // The current product is handled locally and taken out of the list, so the loop below
            // contacts only the others.
            if (productList.contains(currentProduct)) {

                productList.remove(currentProduct);
                 // A copy is passed because addNewSmartCard rewrites LINKED_DOMAINS to the known
                 // domains, while the other products must receive the configuration as given.
                 JSONObject config = new JSONObject(smartcardConfig.toString());

                status = addNewSmartCard(licenseFileContents, licenseFileSHA2Sum, certFileName, config);
                setSmartCardErrorStatus(CommonUtil.getProductId(), status, statusMessage);
                if (getSmartCardErrorStatus(status)) {

                    if (!productList.isEmpty()) {

                        productList.clear();
                    }
                } else if (status.has("sSTATUS")) {

                    addMETrackEntry(CommonUtil.getProductId(), "ADD");
                }
            }

            // The other products receive the certificate bytes as URL-safe Base64, along with the
            // original configuration text and file name.
            params.put("CERTIFICATE_FILE", Base64.encodeBase64URLSafeString(licenseFileContents));
            params.put("SMARTCARD_CONFIG", smartcardConfig.toString());
            params.put("CERTIFICATE_NAME", certFileName);

            for (String prodId : productList) {

                RestAPI api = new RestAPI();
                try {

                    api.execute(Long.parseLong(prodId), "ADD_SMARTCARD_CONFIG", params);
                    status = api.getResponseJSON();
                    // An import or expiry error from any remote product stops the loop and returns
                    // at once. Other outcomes, such as duplicates, are recorded, and the next
                    // product is tried.
                    if (getSmartCardErrorStatus(status)) {
                        setSmartCardErrorStatus(Long.parseLong(prodId), status, statusMessage);
                        return statusMessage;
                    } else if (status.has("sSTATUS")) {

                        addMETrackEntry(Long.valueOf(prodId), "ADD");
                    }
                } catch (Exception e) {

                    status.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                }
                setSmartCardErrorStatus(Long.parseLong(prodId), status, statusMessage);
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, "error Occurred in applycertificate" + e.getMessage());
        }
        return statusMessage;
    }

    /**
     * Asks one integrated product to delete a configuration through its DELETE_SMARTCARD API and
     * returns that product's JSON reply. A failed call yields an object holding only a generic
     * eSTATUS.
     */
    public static JSONObject deleteIntegratedProductSmartcard(Long prodId, Long smartCardId) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {
                param.put("SMARTCARD_ID", smartCardId);
                api.execute(prodId, "DELETE_SMARTCARD", param);
                result = api.getResponseJSON();

            } catch (Exception e) {

                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On Updating SmartCard On " + CommonUtil.getProductDisplayName(prodId));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

    /**
     * Turns the feature off, which also sets client auth to "false". Only when that succeeded are
     * the configuration rows marked disabled, in one update.
     */
    public static void disableSmartCard() {

        try {
            if (enableDisableSmarCard(Boolean.FALSE)) {
                enableDisableSmartCardConfig(Boolean.FALSE);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
    }

    /**
     * Sends SMARTCARD_ID and IS_ENABLED to one product's ENABLE_DISABLE_SMARTCARD API, switching a
     * single remote configuration. A failed call returns an object with only a generic eSTATUS.
     */
    public static JSONObject enableDisableIntegratedProductSmartCard(Long prodId, Long smartCardId, Boolean isEnabled) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {
                param.put("SMARTCARD_ID", smartCardId);
                param.put("IS_ENABLED", isEnabled);
                api.execute(prodId, "ENABLE_DISABLE_SMARTCARD", param);
                result = api.getResponseJSON();

            } catch (Exception e) {

                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On Updating SmartCard On " + CommonUtil.getProductName(String.valueOf(prodId)));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

    /**
     * Sends IS_ENABLED as text, or null when absent, to the product's
     * ENABLE_DISABLE_SMARTCARD_CONFIG API. Any failure is swallowed, and an empty object is
     * returned.
     */
    public static JSONObject enableIntegratedProductSmartCard(Long prodId, JSONObject data) {

        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {

            param.put("IS_ENABLED", data.optString("IS_ENABLED", null));

            RestAPI api = new RestAPI();
            try {

                api.execute(prodId, "ENABLE_DISABLE_SMARTCARD_CONFIG", param);
                result = api.getResponseJSON();
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }
        return result;

    }

    /**
     * Rewrites each entry's EXPIRES_ON in place from its EXPIRES_ON_TIME milliseconds. It uses the
     * TIME_FORMAT pattern and TIME_ZONE_STRING zone when given, and SimpleDateFormat's default
     * pattern and zone otherwise. An unknown zone ID makes TimeZone fall back to GMT. An entry
     * without EXPIRES_ON_TIME throws, which ends formatting there and leaves later entries
     * unchanged.
     */
    public static JSONArray formatSmartCardList(JSONArray smartCardList, JSONObject dateTimeFormat) {
        SimpleDateFormat formatter = null;
        String timeZone = null;
        String time = null;
        String formattedTime = null;
        String timeFormat = null;
        TimeZone tz = null;
        boolean isTimeZone = false;
        String timeZoneName = null;
        try {
            if (dateTimeFormat.has("TIME_FORMAT")) {
                timeFormat = dateTimeFormat.optString("TIME_FORMAT", null);
                isTimeZone = timeFormat.indexOf('z') > 0;
                formatter = new SimpleDateFormat(timeFormat);

            } else {
                formatter = new SimpleDateFormat();
            }
            if (dateTimeFormat.has("TIME_ZONE_STRING")) {
                timeZone = dateTimeFormat.optString("TIME_ZONE_STRING", null);
                tz = TimeZone.getTimeZone(timeZone);
                formatter.setTimeZone(tz);

            }
            for (int i = 0; i < smartCardList.length(); i++) {

                time = smartCardList.getJSONObject(i).optString("EXPIRES_ON_TIME", null);
                formattedTime = formatter.format(new Date(Long.parseLong(time)));

                smartCardList.getJSONObject(i).put("EXPIRES_ON", formattedTime);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Error Occured" + e.getMessage());

        }
        return smartCardList;
    }

    /**
     * Fills smartCardDetails in place. SMARTCARD_PRODUCTS lists the current product and, for a
     * parent product, each integrated product with its SSL and running state, while
     * INTEGRATED_PRODUCT_DETAILS holds each reachable product's reply. Expiry dates in every
     * SMARTCARD_LIST are then rendered with dateFormat. The input must already hold
     * SMARTCARD_LIST, or a JSONException is thrown.
     */
    public static void getIntegratedProductsSmartCardConfig(JSONObject smartCardDetails, JSONObject dateFormat) throws JSONException {

        JSONObject result = new JSONObject();
        JSONArray productDetails = new JSONArray();
        JSONArray smartCardProducts = new JSONArray();
        JSONObject detail = new JSONObject();
        detail.put("IS_ENABLED", false);
        detail.put("ID", CommonUtil.getProductTagName());
        detail.put("PRODUCT_ID", CommonUtil.getProductId());
        detail.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());
        detail.put("IS_SSL_ENABLED", SSLHandler.isSSLEnabled());
        // The current product answers this call itself, so it is listed as running without any
        // remote check.
        detail.put("IS_RUNNING", true);
        smartCardProducts.put(detail);
        if (CommonUtil.isParentProduct()) {

            ArrayList<Long> productList = getSmartCardProducts();
            if (productList.contains(CommonUtil.getProductId())) {

                // remove gets a Long, so the current product's id is removed by value, not treated
                // as an index.
                productList.remove(CommonUtil.getProductId());
            }
            RestAPI api = new RestAPI();
            Properties params = new Properties();
            for (Long prodId : productList) {

                JSONObject details = new JSONObject();
                details.put("IS_ENABLED", false);
                details.put("ID", CommonUtil.getProductTagName(prodId));
                details.put("PRODUCT_ID", prodId);
                details.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(prodId));
                try {

                    api.execute(prodId, "GET_SMARTCARD_CONFIG", params);
                    result = api.getResponseJSON();

                    // A null or empty reply and an authorization failure both throw, so the catch
                    // below marks the product as not running, with a description key telling which
                    // case occurred.
                    if (result == null || !(result.length() != 0)) {

                        throw new Exception("result from product" + CommonUtil.getProductDisplayName(prodId) + "is null");
                    }
                    if (RestAPIUtil.isAuthorizationFailed(result)) {

                        throw new Exception("USER_NOT_AUTHORIZED");

                    }
                    productDetails.put(result);
                    // The SSL state comes from the product's reply and defaults to false when the
                    // key is missing.
                    details.put("IS_SSL_ENABLED", result.has("IS_SSL_ENABLED") ? result.getBoolean("IS_SSL_ENABLED") : false);
                    details.put("IS_RUNNING", true);
                    smartCardProducts.put(details);
                } catch (Exception e) {

                    details.put("IS_SSL_ENABLED", false);
                    details.put("IS_RUNNING", false);
                    details.put("DESCRIPTION", "ads.admin.integration_settings.server_down");
                    if (e.getMessage().equals("USER_NOT_AUTHORIZED")) {

                        details.put("DESCRIPTION", "ads.restapi.error.user_not_authorized");
                    }

                    smartCardProducts.put(details);
                    logger.log(Level.SEVERE, "Error Occured On fetching Data From " + CommonUtil.getProductTagName(prodId));
                }
            }
        }
        JSONArray smartCardList = formatSmartCardList(smartCardDetails.getJSONArray("SMARTCARD_LIST"), dateFormat);
        smartCardDetails.put("SMARTCARD_LIST", smartCardList);

        for (int j = 0; j < productDetails.length(); j++) {

            // A reply without SMARTCARD_LIST gets an empty list, so every detail entry ends up
            // holding the key.
            smartCardList = (productDetails.getJSONObject(j).has("SMARTCARD_LIST")) ? productDetails.getJSONObject(j).getJSONArray("SMARTCARD_LIST") : new JSONArray();
            smartCardList = formatSmartCardList(smartCardList, dateFormat);
            productDetails.getJSONObject(j).put("SMARTCARD_LIST", smartCardList);

        }
        smartCardDetails.put("SMARTCARD_PRODUCTS", smartCardProducts);
        smartCardDetails.put("INTEGRATED_PRODUCT_DETAILS", productDetails);

    }

    /**
     * Reads the SMARTCARD_AUTHENTICATION audit of all products and returns the current product's
     * record, with product-id keys replaced by product tag names and the live IS_ENABLED value
     * added for the current product. "NA" means no audit data exists at all; an error returns an
     * empty string.
     */
    public static String getSmartCardAuditData() {
        String response = "";
        try {

            JSONObject smartCardAudit = FeatureUtil.getAllFeatureAudit("SMARTCARD_AUTHENTICATION");
            JSONObject featureAudit = new JSONObject();
            if (smartCardAudit.has(CommonUtil.getProductTagName())) {
                // The record is read as text and parsed again, which works whether it is held as a
                // JSON object or as its string form.
                JSONObject audit = new JSONObject(smartCardAudit.optString(CommonUtil.getProductTagName(), (new JSONObject()).toString()));
                Iterator keys = audit.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Only keys that are product ids with a known tag name and an object value are
                    // kept. Key "7" is re-keyed to the tag name of product 7.
                    if (audit.get(key) instanceof JSONObject && CommonUtil.getProductTagName(Long.valueOf(Long.parseLong(key))) != null) {
                        if (key.equals(String.valueOf(CommonUtil.getProductId()))) {
                            audit.getJSONObject(key).put("IS_ENABLED", SmartCardHandler.isSmartCardEnabled());
                        }
                        featureAudit.put(CommonUtil.getProductTagName(Long.valueOf(Long.parseLong(key))), audit.getJSONObject(key));
                    }
                }
                // Whenever the record exists, the current product ends with an entry; it holds
                // only IS_ENABLED if the product had no counters.
                if (featureAudit.has(CommonUtil.getProductTagName())) {

                    featureAudit.getJSONObject(CommonUtil.getProductTagName()).put("IS_ENABLED", SmartCardHandler.isSmartCardEnabled());

                } else {
                    JSONObject auditValue = new JSONObject();
                    auditValue.put("IS_ENABLED", SmartCardHandler.isSmartCardEnabled());
                    featureAudit.put(CommonUtil.getProductTagName(), auditValue);
                }
            }
            if (smartCardAudit.length() > 0) {
                response = featureAudit.toString();
            } else {
                response = "NA";
            }
            logger.log(Level.SEVERE, "SMARTCARD CONFIG AUDIT: " + featureAudit.toString());
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e.getMessage());
        }
        return response;
    }

    /**
     * Forwards the page number, defaulting to 1, and the two search strings when they are
     * non-empty to the product's GET_SMARTCARD_TABLE_CONFIG API. A null or empty reply counts as
     * failure and is marked IS_RUNNING false with a generic eSTATUS.
     */
    public static JSONObject getSmartCardTableData(Long prodId, JSONObject requestParames) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {

                param.put("PAGE", (requestParames.has("PAGE") ? requestParames.getInt("PAGE") : 1));
                if (requestParames.has("SEARCH_CERTIFICATE") && !requestParames.optString("SEARCH_CERTIFICATE").isEmpty()) {
                    param.put("SEARCH_CERTIFICATE", requestParames.optString("SEARCH_CERTIFICATE", null));
                }

                if (requestParames.has("SEARCH_LINKED_DOMAINS") && !requestParames.optString("SEARCH_LINKED_DOMAINS").isEmpty()) {
                    param.put("SEARCH_LINKED_DOMAINS", requestParames.optString("SEARCH_LINKED_DOMAINS", null));
                }
                api.execute(prodId, "GET_SMARTCARD_TABLE_CONFIG", param);
                result = api.getResponseJSON();
                if (result == null || !(result.length() != 0)) {

                    throw new Exception("result from product" + CommonUtil.getProductDisplayName(prodId) + "is null");
                }

            } catch (Exception e) {

                result.put("IS_RUNNING", false);
                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On getting Table config  " + CommonUtil.getProductTagName(prodId));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

/**
 * Checks a configuration whose certificate is already stored. The file named by
 * CERTIFICATE_FILE_NAME in the backup folder supplies the SHA-2 digest, and the certificate name
 * and CA DN come from the configuration, not from parsing the file. A hit gives eSTATUS such as
 * "a.local,b.local".
 */
public static JSONObject isConfigAlreadyPresent(JSONObject smartCardConfig) {
        JSONObject returnStatus = new JSONObject();
        try {
            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            String fileName = smartCardConfig.getString("CERTIFICATE_FILE_NAME");
            File file = FileUtils.getFile(certificateDirectory, fileName);
            String fileSHA2 = CipherUtil.getSHA2Sum(file);
            String certName = smartCardConfig.getString("CERTIFICATE_NAME");
            String caName = smartCardConfig.getString("CA_DN");
            List<String> duplicateDomains = isConfigAlreadyPresent(certName, caName, fileSHA2, fileName, smartCardConfig);
            if (!duplicateDomains.isEmpty()) {
                returnStatus.put("eSTATUS", StringUtils.join(duplicateDomains, ','));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error checkIfDuplicateEntry: " + e.getMessage());
        }
        return returnStatus;
    }

    /**
     * Derives the names from the certificate the same way addSmartCardDetails stores them, so they
     * line up with the stored CERTIFICATE_NAME and CA_DN. Returns eSTATUS with the comma-joined
     * duplicate domain names, or an empty object.
     */
    public static JSONObject isConfigAlreadyPresent(X509Certificate x509Cert,String licenseFileSHA2Sum, String fileName,JSONObject smartCardConfig) {
        JSONObject returnStatus = new JSONObject();
        try {
            String caName = x509Cert.getSubjectDN().getName();
            LdapName ldapName = new LdapName(caName);
            String certName = ldapName.getRdn(ldapName.size() - 1).getValue().toString();
            List<String> duplicateDomains = isConfigAlreadyPresent(certName, caName, licenseFileSHA2Sum, fileName, smartCardConfig);
            if (!duplicateDomains.isEmpty()) {
                returnStatus.put("eSTATUS", StringUtils.join(duplicateDomains, ','));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error checkIfDuplicateEntry: " + e.getMessage());
        }
        return returnStatus;
    }

    /**
     * Returns the requested domains that already have a configuration equal in mapping attributes,
     * file name, certificate name, CA DN and any OCSP values given. Nothing is checked unless a
     * backup file has the given SHA-2 digest, and the checks run once for each such file.
     */
    public static ArrayList isConfigAlreadyPresent(String certName, String caName, String licenseFileSHA2sum, String fileName, JSONObject smartCardConfig) throws Exception {
        String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
        ArrayList<String> duplicateDomains = new ArrayList<>();
        if (new File(certificateDirectory).exists()) {
            Iterator it = FileUtils.iterateFiles(new File(certificateDirectory), null, false);
            while (it.hasNext()) {
                File file = (File) it.next();
                String fileSHA2 = CipherUtil.getSHA2Sum(file);
                if (fileSHA2.equalsIgnoreCase(licenseFileSHA2sum)) {
                    JSONObject linkedDomains = (JSONObject) smartCardConfig.get("LINKED_DOMAINS");
                    String ocspServerName = smartCardConfig.has("OCSP_SERVER_NAME") ? smartCardConfig.getString("OCSP_SERVER_NAME")
                            : null;
                    Integer ocspServerPort = smartCardConfig.has("OCSP_SERVER_PORT")
                            ? smartCardConfig.getInt("OCSP_SERVER_PORT")
                            : null;

                    Criteria criteria = new Criteria(
                            Column.getColumn("ADSSmartCardDetails", "CRETIFICATE_MAPPING_ATTRIBUTE"),
                            smartCardConfig.getString("CRETIFICATE_MAPPING_ATTRIBUTE"), 0);
                    criteria = criteria
                            .and(new Criteria(Column.getColumn("ADSSmartCardDetails", "AD_MAPPING_ATTRIBUTE"),
                                    smartCardConfig.getString("AD_MAPPING_ATTRIBUTE"), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"),
                            fileName, 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_NAME"),
                            certName, 0));
                    criteria = criteria.and(
                            new Criteria(Column.getColumn("ADSSmartCardDetails", "CA_DN"), caName, 0));

                    // When a smartcard ID is given, the config itself is not treated as a duplicate.
                    if (smartCardConfig.has("SMARTCARD_ID")) {
                        criteria = criteria.and(
                                new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"),
                                        Long.valueOf(smartCardConfig.optLong("SMARTCARD_ID")), 1));
                    }

                    if (ocspServerName != null) {
                        criteria = criteria.and(
                                new Criteria(Column.getColumn("ADSSmartCardDetails", "OCSP_SERVER_NAME"), ocspServerName, 0));
                    }
                    // OCSP columns join the conditions only when the request carries them, so a
                    // request without OCSP values matches stored rows whatever their OCSP
                    // settings.
                    if (ocspServerPort != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSSmartCardDetails", "OCSP_SERVER_PORT"),
                                ocspServerPort, 0));
                    }
                    // Each requested domain gets its own query over both tables, with its
                    // DOMAIN_ID added to the shared conditions. The domain is reported when rows
                    // come back from both tables.
                    Iterator itr = linkedDomains.keys();
                    while (itr.hasNext()) {
                        List<String> domainName = new ArrayList<>();
                        domainName.add((String) itr.next());
                        Criteria currentCriteria = criteria;
                        currentCriteria = currentCriteria.and(new Criteria(Column.getColumn("ADSSmartCardVsDomain", "DOMAIN_ID"),
                                new Long[]{ADSDomainHandler.getDomainId(domainName.get(0))}, 8));
                        ArrayList<String> tableList = new ArrayList<>();
                        tableList.add("ADSSmartCardDetails");
                        tableList.add("ADSSmartCardVsDomain");
                        DataObject dobj = CommonUtil.getPersistence().get(tableList, currentCriteria);
                        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSSmartCardDetails")
                                && dobj.containsTable("ADSSmartCardVsDomain")) {
                            duplicateDomains.add(domainName.get(0));
                        }
                    }
                }
            }
        }
        return duplicateDomains;
    }

    /**
     * Sends the whole configuration object under the UDPATE_SMARTCARD_CONFIG parameter to the
     * product's UPDATE_SMARTCARD API and returns its reply. A failed call returns an object with
     * only eSTATUS.
     */
    public static JSONObject updateIntegratedProductSmartcard(Long prodId, JSONObject smartCardConfig) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {
                param.put("UDPATE_SMARTCARD_CONFIG", smartCardConfig);
                api.execute(prodId, "UPDATE_SMARTCARD", param);
                result = api.getResponseJSON();

            } catch (Exception e) {

                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On Updating SmartCard On " + CommonUtil.getProductName(String.valueOf(prodId)));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

    /**
     * Adds a CA certificate configuration to this product and returns sSTATUS on success, or
     * eSTATUS with a message key. SSL must be enabled, at least one linked domain must be known,
     * and the certificate must parse and not have expired. smartCardConfig is changed in place by
     * checkLinkeddomain.
     */
    public static JSONObject addNewSmartCard(byte[] licenseFileContents, String licenseFileSHA2Sum, String certFileName, JSONObject smartCardConfig) throws Exception {

        X509Certificate x509Cert = null;
        JSONObject result = new JSONObject();
        if (!SSLHandler.isSSLEnabled()) {
            result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_enable_ssl_port");
            return result;
        }
        InputStream fileContent = new ByteArrayInputStream(licenseFileContents);
        JSONArray checkDomain = checkLinkeddomain(smartCardConfig);
        // Unknown domains are listed under PARAMS. When known domains remain, the add goes on with
        // them, and this eSTATUS stays in the result next to any later sSTATUS unless a later
        // error replaces it.
        if (checkDomain.length() >0) {
            result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.some_domains_are_not_linked");
            result.put("PARAMS", checkDomain);
            if(JSONUtil.getJSONLength(smartCardConfig.getJSONObject("LINKED_DOMAINS")) == 0 ){
                return result;
            }
        }
        
         

        try {
           
            try {
                x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(licenseFileContents));
            } catch (Exception e) {
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
                // Rethrown so the outer catch logs it; that catch keeps an existing eSTATUS, so
                // the caller sees the import-failed key.
                throw e;
            }
            Date expiredOn = x509Cert.getNotAfter();
            Date currentDate = new Date();

            // A certificate whose notAfter date has already passed is refused with the expired
            // key.
            if (currentDate.before(expiredOn)) {

                if (smartCardConfig.has("CRETIFICATE_MAPPING_ATTRIBUTE") && smartCardConfig.has("AD_MAPPING_ATTRIBUTE")) {

                    // The current millisecond time becomes the trust store alias for a newly
                    // written file. It is replaced when the chosen file already has a stored
                    // alias.
                    Long randomAliasName = System.currentTimeMillis();

                    String certificateResult = null;
                    // An identical certificate that is already stored and used by a configuration
                    // is reused: its file and alias are kept, and nothing is imported again.
                    // Otherwise a unique file name is chosen, and the certificate is written and
                    // imported.
                    File existingCertificateFile = getExistingCertificateFile(licenseFileSHA2Sum);
                    if (existingCertificateFile == null) {
                        certFileName = getUnqiueSmartCardCerFileName(certFileName);
                        certificateResult = addCertificateToTrustedStore(certFileName, fileContent, randomAliasName);
                        logger.log(Level.SEVERE, "Certificate To Trusted Store is result" + certificateResult);
                    }

                    // Failure is reported only for a newly written file whose import result does
                    // not start with "success".
                    if (!(existingCertificateFile != null) && !certificateResult.startsWith("success")) {
                        result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");

                    } else {

                        String fileName = (existingCertificateFile != null) ? existingCertificateFile.getName() : certFileName;
                        Long aliasName = getAliasName(fileName);
                        aliasName = (aliasName != null) ? aliasName : randomAliasName;
                        JSONObject returnStatus;
                        returnStatus = SmartCardHandler.isConfigAlreadyPresent(x509Cert, licenseFileSHA2Sum, certFileName, smartCardConfig);

                        // Duplicates are judged per linked domain. Any hit refuses the whole add
                        // and returns the domain names under duplicateDomains.
                        if (returnStatus.has("eSTATUS")) {
                            result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.duplicate_entry");
                            result.put("duplicateDomains", (returnStatus.optString("eSTATUS", null)));
                        } else {

                            addSmartCardDetails(x509Cert, smartCardConfig, fileName, aliasName);

                            // Adding a usable configuration while the feature is off turns it on.
                            // That can change client auth and set the restart flag checked just
                            // below.
                            if (!SmartCardHandler.isSmartCardEnabled()) {

                                enableDisableSmarCard(Boolean.TRUE);
                            }

                            if (isRestartRequired) {
                                result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.restart_product_for_smartcard_changes_to_reflect");
                            } else {
                                result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard");
                            }
                        }
                    }
                }
            } else {

                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
            // An earlier, more specific eSTATUS is kept; only a failure without one gets the
            // generic failed-to-add key.
            if (!result.has("eSTATUS")) {
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
            }
        }
        return result;
    }

    /**
     * Only the import-failed and expired keys count as hard errors for applyCertificates.
     * Duplicate, unlinked-domain and other eSTATUS values return false.
     */
    public static boolean getSmartCardErrorStatus(JSONObject status) {
        boolean flag = false;
        try {
            if (status.has("eSTATUS")) {
                ArrayList<String> errorMsgs = new ArrayList<String>();
                errorMsgs.add("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
                errorMsgs.add("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
                flag = errorMsgs.contains(status.optString("eSTATUS", null));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getSmartCardErrorStatus" + e.getMessage());
        }
        return flag;
    }

    /**
     * Stores the status under the product's display name. A JSON failure is printed and otherwise
     * ignored.
     */
    public static void setSmartCardErrorStatus(Long prodId, JSONObject status, JSONObject statusMessage) {
        try {
            statusMessage.put(CommonUtil.getProductDisplayName(prodId), status);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists product ids, sorted by PRIORITY_ID, that have the CENTRALIZED_SCA feature enabled and
     * expose an UPDATE_SMARTCARD API. An empty list is returned when ADSProductDetails is absent
     * from the result or on any error.
     */
    public static ArrayList<Long> getSmartCardProducts() {

        ArrayList<Long> supportedProducts = new ArrayList<>();
        try {
            JSONObject prodDetails = new JSONObject();
            Long currentProductId = CommonUtil.getProductId();
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), currentProductId, 1);
            DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSProductDetails", "ADSProducts"}), c);
            obj.sortRows("ADSProducts", new SortColumn[]{new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)});
            if (obj.containsTable("ADSProductDetails")) {
                JSONObject featuredProducts = FeatureUtil.getFeatures("CENTRALIZED_SCA");
                Iterator it = obj.getRows("ADSProducts");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long productId = (Long) r.get("PRODUCT_ID");
                    if (featuredProducts.has(String.valueOf(productId)) && featuredProducts.getJSONObject(String.valueOf(productId)).optBoolean("IS_ENABLED")) {

                        if (RestAPIUtil.checkApiExists(productId, "UPDATE_SMARTCARD")) {

                            supportedProducts.add(productId);

                        }
                    }
                }
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, " exception in getSmartCardProducts", e);
        }
        return supportedProducts;
    }

    /**
     * Splits the LINKED_DOMAINS keys into known and unknown domains, replaces LINKED_DOMAINS in
     * the given configuration with only the known ones, and returns the unknown names. With {a, b}
     * where only a exists, the configuration keeps {a: a} and the result is [b].
     */
    public static JSONArray checkLinkeddomain(JSONObject smartCardConfig) {
        JSONArray domains = new JSONArray();
        JSONObject linked = new JSONObject();
        boolean flag = true;
        try {
            JSONObject linkedDomains = (JSONObject) smartCardConfig.get("LINKED_DOMAINS");
            Iterator itr = linkedDomains.keys();
            while (itr.hasNext()) {
                String domainName = (String) itr.next();
                if (!ADSDomainHandler.checkDomainExists(domainName)) {
                    domains.put(domainName);

                } else {
                    linked.put(domainName, domainName);
                }

            }
            smartCardConfig.put("LINKED_DOMAINS", linked);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in checkLinked Domains" + e.getMessage());

        }
        return domains;

    }

    /**
     * Creates the backup folder if needed. When the name is already taken, it appends an
     * underscore and the current milliseconds before the extension, so "root.cer" becomes
     * "root_<millis>.cer". The new name is not checked again.
     */
    public static String getUnqiueSmartCardCerFileName(String filename) {
        try {
            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            if (!new File(certificateDirectory).exists()) {

                new File(certificateDirectory).mkdirs();
            }
            String tempCertFileName = certificateDirectory + File.separator + filename;
            if (new File(tempCertFileName).exists()) {

                String base = FilenameUtils.removeExtension(filename);
                String extension = FilenameUtils.getExtension(filename);
                filename = base + "_" + System.currentTimeMillis() + "." + extension;
            }


        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);

        }
        return filename;
    }

    /**
     * Overload that takes its name from the uploaded form file.
     */
    public static String addCertificateToTrustedStore(FormFile certFile, FileInputStream licenseFileContents, Long randomAliasName) throws Exception {

        return addCertificateToTrustedStore(certFile.getFileName(), licenseFileContents, randomAliasName);
    }

    /**
     * Writes the stream into the backup folder under certFileName and imports it into the trust
     * store under the given alias. Returns null when the stream reports more than 16 MiB
     * available, and "success" once the import call returns; an import failure throws to the
     * caller.
     */
    public static String addCertificateToTrustedStore(String certFileName, InputStream licenseFileContents, Long randomAliasName) throws Exception {
        try {

            if (licenseFileContents != null) {

                byte[] b = new byte[licenseFileContents.available()];
                if (b.length > 16 * 1024 * 1024) { //16mb

                    return null;
                }
            }
            InputStream certBAIS = null;
            String home = System.getProperty("server.dir");
            String filename = certFileName;
            String certificateDirectory = home + File.separator + certificateBackupLocation;
            String FilePath = certificateDirectory + File.separator + filename;

            if (!new File(certificateDirectory).exists()) {

                new File(certificateDirectory).mkdirs();
            }
            File tmpCertFile = SecurityFileUtil.getFile(FilePath, certificateDirectory + File.separator);
            FileOutputStream certFos = new FileOutputStream(tmpCertFile);
            try {

                certBAIS = licenseFileContents;
                int data = 0;
                while ((data = certBAIS.read()) != -1) {

                    char c = (char) data;
                    certFos.write(c);
                }
                certFos.flush();
                certFos.close();
            } catch (Exception e) {

                logger.log(Level.SEVERE, "", e);
            } finally {

                // Both streams are closed here, including the caller's input stream, which cannot
                // be read again afterwards.
                certBAIS.close();
                certFos.close();

            }

            // The trust store helper's result string is not checked; reaching the next line counts
            // as success.
            TrustStoreUtil.addCertificateToTrustedStore(tmpCertFile,String.valueOf(randomAliasName));
            return "success";
        } catch (Exception e) {

            throw e;
        }
    }

    /**
     * SHA-2 counterpart of the MD5 overload. Returns the first backup file with the same digest
     * that some configuration names, renaming unreferenced copies with a millisecond suffix as it
     * goes, and null when none is found or the folder does not exist.
     */
    public static File getExistingCertificateFile(String licenseFileSHA2Sum) {

        try {

            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            if (new File(certificateDirectory).exists()) {

                Iterator it = FileUtils.iterateFiles(new File(certificateDirectory), null, false);

                while (it.hasNext()) {

                    File file = (File) it.next();
                    String fileSHA2 = CipherUtil.getSHA2Sum(file);
                    if (fileSHA2.equalsIgnoreCase(licenseFileSHA2Sum)) {

                        String fileName = file.getName();
                        Criteria criteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), fileName, 0);
                        Long numberOfmatches = DBUtil.getCount("ADSSmartCardDetails", criteria);

                        if (numberOfmatches > 0) {
                            return file;
                        } else {
                            String base = FilenameUtils.removeExtension(fileName);
                            String extension = FilenameUtils.getExtension(fileName);
                            String newFileName = base + "_" + System.currentTimeMillis() + "." + extension;
                            File newFile = new File(file.getParent() + File.separator + newFileName);
                            file.renameTo(newFile);
                        }
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
        return null;
    }

//    Enables or Disables SmartCard Configuration
    public static boolean enableDisableSmartCardConfig(Boolean isEnabled) {

        // Applies the value through the DataObject loaded for the whole details table and writes
        // it back in one update. The result is false only when an exception occurs, and
        // linked-domain rows are untouched.
        boolean result = Boolean.TRUE;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            dataObject.set("ADSSmartCardDetails", "IS_ENABLED", isEnabled);
            CommonUtil.getPersistence().update(dataObject);

        } catch (Exception e) {

            logger.log(Level.SEVERE, "Error in disableAll SmartCard", e);
            result = Boolean.FALSE;
        }
        return result;
    }
}
