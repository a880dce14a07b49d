/*
 * Manages the settings, database rows and certificate files that set up iOS device management push
 * for this server. A single ADSMPMProperties row holds the CSR password (CSR_UNIQUE_ID), the
 * wizard step, the server DNS name, port and protocol, the organization token and the
 * configuration type, while ADSMPMAPNsDetails holds the subject and dates of the uploaded push
 * certificate. Certificates move through the MDM certs directory: createCSR writes identity.csr
 * and identity.key, createApns turns the uploaded certificate and key into PushCert.p12 and then
 * calls template, which embeds PushCert.p12 and the certnew.cer written by writeCACertificate into
 * Enroll.mobileconfig, so both files must exist first. The registration methods call remote
 * CreatorAPI forms and store the server's answer through addOrgDetails, and updateCertsInCluster
 * sends every file in the certs directory to other cluster nodes. Many methods catch their own
 * exceptions and report failure as false, null or an error key.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPI;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.IOSOperations;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMConstants;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.jgroups.Address;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.x509.X500Name;

/**
 * Holds only static methods; all shared state lives in the two properties tables and in the files
 * of MDM_CERTS_DIR, so methods must be called in the order that creates those rows and files
 * first.
 */
public class IOSProfileConfigHandler {
    
    static{		
		// Registers the Bouncy Castle provider once, when the class loads, so the
		// setProvider("BC") lookups in signMobileConfig can find it; without the registration
		// those builders fail to find a provider named BC.
		Security.addProvider(new BouncyCastleProvider());
	}
    private static Logger out = Logger.getLogger(IOSProfileConfigHandler.class.getName());
    
    
    
    /**
     * Method to check whether SSL is enabled or not.
     * @param root
     * @param tagName
     * @return 
     */
    public static boolean checkSSL(Element root ,String tagName){
        
        // getElementsByTagName searches every descendant of root, not just its direct children, so
        // a matching element nested at any depth is checked.
        NodeList nodelist = root.getElementsByTagName(tagName);       
        
        for(int i=0;i<nodelist.getLength();i++)
        {
            Node node = nodelist.item(i);
            // The list holds only elements of the given tag name, so this check passes for every
            // item and the cast below cannot fail.
            if(node.getNodeType() == Node.ELEMENT_NODE)
            { 	
                Element	element = (Element)nodelist.item(i);            
                if(element.hasAttribute("SSLEnabled"))
                {
                    String sslVal = element.getAttribute("SSLEnabled");
                    // The comparison is exact and case sensitive, so "TRUE" or " true" count as
                    // disabled; the loop returns on the first match, and a document with no
                    // matching element gives false.
                    if(sslVal.equals("true"))
                        return true;
                }
            }
        }
        
        return false;
    }     
    
    /**
     * Method to verify whether SSL is enabled or not
     * @return true if SSL is enabled in server.xml
     */
    public static boolean verifyServerXML(){
        boolean result = false;
        try{
            // The path is relative to the process working directory and uses backslash separators
            // as on Windows.
            File serverXML = new File("..\\conf\\server.xml");
            Document doc = IOSOperations.parseXmlFile(new FileInputStream(serverXML));
            Element root = doc.getDocumentElement();

            result = checkSSL(root,"Connector");
            
            out.log(Level.INFO, "verifyServerXML SSL result - " +result);
            
            return result;
        }
        catch(Exception e){
            // A missing or unparsable file is logged here and falls through to false, so a false
            // result cannot tell disabled SSL from an unreadable file.
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            
        }
        
        return result;
    }         
    
      /**
       * Updates the given properties in the MPM properties row
       */
    public static void setMPMProperties(JSONObject mpmProperties) throws Exception{
            try {
                // A null Criteria fetches every row of the table; only the first row is changed
                // below.
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
                // When the table has no row nothing is written and no row is created, so the
                // properties are silently dropped.
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ADSMPMProperties");

                    // Each JSON key is used as a column name and each value is cast to String; a
                    // non-string value or an unknown column throws, and the exception is printed
                    // and rethrown to the caller.
                    Iterator it = mpmProperties.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        String val = (String) mpmProperties.get(key);
                        row.set(key, val);
                    }

                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
   }
     
    /**
     * Method to check whether the uniqueID has been created or not. 
     * Uniqueid is similar to password, which we used for CSR creation.
     * @return
     * @throws Exception 
     */
    public static Boolean checkDBForUniqueID() throws Exception{
        try{
                        
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            // checking whether the UNIQUE_ID is already filled in the db
            Iterator<?> it = dObj.getRows("ADSMPMProperties",(Criteria)null);
            if(it.hasNext()){   
                Row r = (Row)it.next();
                // Only the first row is checked; a non-null value counts as present even if it is
                // an empty string.
                return r.get("CSR_UNIQUE_ID") != null;                                        
            }
            return false;
        }
        catch(Exception e){
            // Errors are swallowed despite the throws clause, so a database failure reads as no
            // id, which makes createCSR try to create one.
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            
        }
        
        return false;
    }  
    
        /**
         * Ensures the single properties row carries a CSR password: it creates the row when none
         * exists, fills CSR_UNIQUE_ID when it is missing and leaves an existing value unchanged,
         * so repeated calls keep the same password; createCSR tests the returned "Success" or
         * "error" string.
         */
        public static String addUniqueIDtoDB() throws Exception{
        try{                        
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            Iterator<?> it = dObj.getRows("ADSMPMProperties",(Criteria)null);
            if(!it.hasNext()){         

                // A random UUID string, 36 characters long, serves as the password that later
                // protects PushCert.p12.
                String uuid = UUID.randomUUID().toString();
                // no row exists yet, so creating one with a new UNIQUE_ID
                Row r = new Row("ADSMPMProperties");
                r.set("CSR_UNIQUE_ID", uuid);

                dObj.addRow(r);                         
                CommonUtil.getPersistence().update(dObj);                                        
            }
            else{
                Row r = dObj.getFirstRow("ADSMPMProperties");
                if(r.get("CSR_UNIQUE_ID") == null){
                    r.set("CSR_UNIQUE_ID", UUID.randomUUID().toString());
                    dObj.updateRow(r);
                    CommonUtil.getPersistence().update(dObj);
                }
            }
            return "Success";
        }
        catch(Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            
        }
        return "error";
    }  
    
     /*
     * Method to add the server settings - server name and port for Enroll.mobileconfig into database
     */
    /*
     * Method to add the server name and port for Enroll.mobileconfig into database, keeping the stored protocol
     */
     public static Boolean addServerSettings(String dnsName,String port) throws Exception{
        Boolean status =false;
        try{
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            // No row means nothing is inserted and the method returns false.
            if(!dObj.isEmpty()){
                Row r = dObj.getFirstRow("ADSMPMProperties");
                r.set("DNS_NAME", dnsName);
                r.set("PORT", port);
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
                status=true;
            }
            return status;
        }
        catch(Exception e){
            // Unlike the reading methods, failures are rethrown after logging.
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

     /**
      * Same as the two-argument form but also overwrites PROTOCOL; returns false when the table
      * has no row, since no row is created here.
      */
     public static Boolean addServerSettings(String dnsName,String port,String protocol) throws Exception{
        Boolean status =false;
        try{                                 
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            Iterator<?> it = dObj.getRows("ADSMPMProperties",(Criteria)null);
            if(it.hasNext()){       
                out.log(Level.INFO,"UNIQUEID table was already populated");
                Row r = dObj.getFirstRow("ADSMPMProperties");                        
                r.set("DNS_NAME", dnsName);
                r.set("PORT", port);
                r.set("PROTOCOL", protocol);
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
                status=true;
            }                                
            // This second update runs whether or not a row was found; status stays false when
            // there was none.
            CommonUtil.getPersistence().update(dObj);                                                                    
          
            return status;
        }
        catch(Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            throw e;
            
        }        
    }       
    
    /**
     * This method will return the unique id of the MPM server
     * @return
     * @throws Exception 
     */
    public static String getUniqueID() throws Exception{
        try{                                                 
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            Iterator<?> it = dObj.getRows("ADSMPMProperties",(Criteria)null);
            if(!it.hasNext()){            
                return null;
            }            
            Row r = (Row)it.next();
            // A null CSR_UNIQUE_ID makes toString throw, which is caught below, so null is
            // returned for no row, no id or a database error alike.
            String id = r.get("CSR_UNIQUE_ID").toString();            
            return id;                                                    
        }
        catch(Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return null;
    }    
    
    public static Boolean putSteptoDB(String step) throws Exception{
        try{                                 
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            Iterator<?> it = dObj.getRows("ADSMPMProperties",(Criteria)null);
            // With an empty table the new row gets only STEP and no CSR_UNIQUE_ID, unlike the
            // branch below, which also fills a missing password.
            if(!it.hasNext()){       
                Row r = new Row("ADSMPMProperties");                        

                r.set("STEP", step);
                dObj.addRow(r);                         
                CommonUtil.getPersistence().update(dObj);                        
            }
            else{
                Row r = dObj.getFirstRow("ADSMPMProperties");                        

                r.set("STEP", step);
                
                // Fills the password lazily so that a row passing through the wizard steps ends up
                // with one.
                if(r.get("CSR_UNIQUE_ID") == null){
                    String uuid = UUID.randomUUID().toString();
                    r.set("CSR_UNIQUE_ID", uuid);
                }

               dObj.updateRow(r);                         
               CommonUtil.getPersistence().update(dObj);   
            }
            
            return true;
        }
        catch(Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return false;
    }            
    
     /**
     * This method will return the current step of the wizard
     * @return
     * @throws Exception 
     */
    public static String getStepfromDB() throws Exception{
        try{                        
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);            
            Iterator<?> it = dObj.getRows("ADSMPMProperties",(Criteria)null);
            if(!it.hasNext()){  
                return null;
            }
            Row r = (Row)it.next();
            // A null STEP makes toString throw, and unlike getUniqueID the exception reaches the
            // caller through the rethrow below.
            String step = r.get("STEP").toString();                                        
            return step;                                                    
        }
        catch(Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            throw e;
        }            
    }            
    
    public static String getServerName() throws Exception{ // returns the servername of the machine
        String hostname="";
        try{
            InetAddress inetAddress = InetAddress.getLocalHost();
            // Resolves the local machine's name through InetAddress, which can differ from the
            // DNS_NAME stored in the properties row; a lookup failure is logged and rethrown.
            hostname = inetAddress.getHostName();
            return hostname;
        }
        catch(Exception e){
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            throw e;
        }    
    }
    
    /*
     Generates a CSR and its private key in the MDM certs directory
    */
     public static JSONObject createCSR(JSONObject sslSettings) throws Exception{
        
        JSONObject jStatus = new JSONObject();
        
        // Makes sure the CSR password exists before any key material is written, since createApns
        // later uses it as the PKCS#12 password.
        if(!checkDBForUniqueID()){
            String op="";
            op = addUniqueIDtoDB();
            if(op.equals("error")){
                // On a database error the error key is added but generation goes on, so the
                // returned object can hold both an error and a success key.
                jStatus.put("error","ads.configuration.mdm.pushmanager_settings.csr_generation.error_in_DB");
            }
            else{
                out.log(Level.INFO,"New password for MPM has been created");
            }
        }
        
        // Builds the subject from the CN, OU, O, L, ST and C fields of sslSettings; a missing CN
        // is passed as null and each other missing field as an empty string, then the name is
        // converted to an X500Principal for the request builder.
        X500Name x500Name = new X500Name(sslSettings.optString("CN",null),sslSettings.optString("OU",""),sslSettings.optString("O",""),sslSettings.optString("L",""),sslSettings.optString("ST",""),sslSettings.optString("C",""));
        X500Principal subject = new X500Principal(x500Name.getName());
        
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // Every call makes a new 2048-bit RSA key pair, so a CSR signed earlier no longer matches
        // the identity.key written below.
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair();

        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // The request is self-signed with the new private key using SHA1withRSA, which binds the
        // public key in the CSR to that private key.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA1withRSA").build(privateKey);
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);

        PKCS10CertificationRequest csr = builder.build(contentSigner);
        // Writes the request as PEM text into identity.csr, replacing any earlier file.
        JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter(new File(MDMConstants.MDM_CERTS_DIR,"identity.csr")));
        pemWriter.writeObject(csr);
        pemWriter.close();
        
        /*Encoding the private key using pkcs8EncodedKeySpec()*/
        encodePrivateKey(privateKey, MDMConstants.MDM_CERTS_DIR+"identity.key");
        jStatus.put("success","ads.configuration.mdm.pushmanager_settings.csr_generation.success");
        
        return jStatus;
    }     
        
        
    public static void encodePrivateKey(PrivateKey privateKey, String destPath) throws Exception{
        
        out.log(Level.INFO, "Encoding private key - identity.key");
        
        // For an RSA private key getEncoded already yields PKCS#8 DER bytes, so the file holds raw
        // binary DER, not PEM text.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
				FileOutputStream fos = null;
				try {
						fos = new FileOutputStream(new File(destPath));
						fos.write(pkcs8EncodedKeySpec.getEncoded());
						// The stream is closed here and again in the finally block; the second
						// close on an already closed FileOutputStream has no effect.
						fos.close();
				} catch (FileNotFoundException ex) {
					 throw ex;
				 } catch (IOException ex) {
					 throw ex;
				 } finally {
					 try {
						 if (fos != null){
							 fos.close();
						 }
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }       
    }    
    
    /**
     * Builds the APNs certificate from the stored private key and the uploaded "MDM_ Example Org_Certificate.pem";
     * no Apple ID is recorded.
     */
    public static JSONObject createApns() throws Exception{
        // The empty string becomes the APPLE_EMAIL value stored by addAPNsInfo.
        return createApns("", MDMConstants.MDM_CERTS_DIR + MDMConstants.PRIVATE_KEY_FILE, MDMConstants.MDM_CERTS_DIR + "MDM_ Example Org_Certificate.pem");
    }

    public static JSONObject createApns(String appleEmailID, String privateKeyPath, String pemFilePath) throws Exception{
        JSONObject jstatus = new JSONObject();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
                // With no properties row nothing is built and an empty result object is returned,
                // with neither a success nor an error key.
                if (!dataObject.isEmpty()) {
                        Row row = dataObject.getFirstRow("ADSMPMProperties");
                        // The CSR password protects PushCert.p12; template later places the same
                        // value as CERT_PASS so the enrolling device can open the embedded file.
                        String password = (String) row.get("CSR_UNIQUE_ID");
                        PrivateKey privateKey = CertificateUtil.readPrivateKey(new File(privateKeyPath));
                        X509Certificate x509Cert = CertificateUtil.readX509Certificate(new File(pemFilePath));
                        ArrayList<X509Certificate> certList=new ArrayList<X509Certificate>();
                        certList.add(x509Cert);
                        
                        // Compares the certificate's notAfter time in milliseconds with the
                        // current time; an already expired upload is rejected and the generated
                        // files are removed.
                        Long expiryTime = x509Cert.getNotAfter().getTime();
                        if(System.currentTimeMillis() > expiryTime){
                            out.log(Level.INFO,"Uploaded expired APNs certificate");
                            jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.apns_certificate.expired");
                            FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem");
                            FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12");
                            return jstatus;                        
                        }
                        // The previous PushCert.p12 is removed before the new one is written from
                        // the uploaded certificate and the stored private key.
                        FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12");
                        // The file is written through MDM_CERTS_DIR_REL_PATH while template reads
                        // it through MDM_CERTS_DIR, so both constants must name the same
                        // directory.
                        CertificateUtil.createPKCS12File(x509Cert, certList, privateKey, password, MDMConstants.MDM_CERTS_DIR_REL_PATH + "PushCert.p12");
                        Hashtable apnsInfo = readAPNsCertInfo(x509Cert);  
                        String userID = (String)apnsInfo.get("UserID");
                        String commonName = (String)apnsInfo.get("CN");
                                               
                        // Both the UID and the CN of the subject must be non-empty; the UID is
                        // passed on to template as the push topic.
                        if(userID != null && commonName != null && !userID.equals("") && !commonName.equals("")) {
                            // Passing a null request keeps the stored dates as raw millisecond
                            // values.
                            JSONObject apnsDetails = getAPNSInfo(null);	
                            
                            // When the stored details are marked as a renewal, the new
                            // certificate's UID must equal the stored CERTIFICATE_UID, otherwise
                            // the upload is rejected as a mismatch; an unset IS_RENEWAL makes this
                            // read throw, and the outer catch reports the generic upload error.
                            if(apnsDetails != null && apnsDetails.length() != 0){
                                boolean isAPNsRenewal = (Boolean) apnsDetails.get("IS_RENEWAL");
                                if(isAPNsRenewal){
                                    String certificateUID = (String) apnsDetails.get("CERTIFICATE_UID");
                                    if(!userID.equals(certificateUID)) {
                                        jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message.certificate.mismatch");
                                        FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem");
                                        FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12");
                                        return jstatus;   
                                    }
                                } 	
                            }

                            apnsInfo.put("AppleEmail", appleEmailID);
                            // The && short-circuits, so template runs only after the certificate
                            // details were saved; either step failing gives the no_template error.
                            if(addAPNsInfo(apnsInfo) && template(userID).equals("success")) {
                                jstatus.put("success", "ads.configuration.mdm.pushmanager_settings.file_upload.success_message_final");                           
                            } else {
                                jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message.no_template");                          
                            }                            
                        } else {   
                           jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message.file_subj_error");                              
	}
            }
            // Copies the new files to the other cluster nodes only when the upload succeeded.
            if(jstatus.has("success")){ // push the generated certificates to the cluster
                updateCertsInCluster(null);
            }
            
	} catch (Exception e) {
            // Any exception, including a failed read of the key or certificate, turns into the
            // generic upload error and removes the generated files.
            out.log(Level.WARNING," Expection while Creating APNs Certificate :: ",e);
            jstatus.put("error", "ads.configuration.mdm.pushmanager_settings.file_upload.error_message");                  
            FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "MDM_ Sample Vendor_Certificate.pem");
            FileUtil.deleteFile(MDMConstants.MDM_CERTS_DIR + "PushCert.p12");
	}
        
        return jstatus;
    } 
    
    /**
     * Collects the subject UID and CN together with the notBefore and notAfter times in
     * milliseconds; JSONObject.get throws when UID or CN is missing from the subject, so the
     * exception reaches the caller.
     */
    public static Hashtable readAPNsCertInfo(X509Certificate apnsCert) throws Exception {
            Hashtable apnsInfo = new Hashtable();
            JSONObject apnsCN = CertificateUtil.getCertificateSubject(apnsCert);
            apnsInfo.put("UserID",(String)apnsCN.get("UID"));
            apnsInfo.put("CN", (String)apnsCN.get("CN"));
            apnsInfo.put("CreationDate", apnsCert.getNotBefore().getTime());
            apnsInfo.put("ExpiryDate", apnsCert.getNotAfter().getTime());		
            return apnsInfo;
   }
    
    public static boolean addAPNsInfo(Hashtable apnsInfo) {
            boolean status = false;
            try {
                out.log(Level.INFO, "Adding APNs certificate Info into DB");
                String certUID = (String)apnsInfo.get("UserID");
                String commonName = (String)apnsInfo.get("CN");
                Long creationDate = (Long)apnsInfo.get("CreationDate");
                Long expiryDate = (Long)apnsInfo.get("ExpiryDate");
                String appleEmail = (String)apnsInfo.get("AppleEmail");
                // Looks up an existing details row for the same certificate UID, which decides
                // between replacing the table and updating the row.
                Criteria cri = new Criteria(new Column("ADSMPMAPNsDetails", "CERTIFICATE_UID"), certUID, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", cri);
                // For a UID not seen before, every row of the table is deleted and the new row
                // added, so the table holds at most one certificate after this path.
                if(dataObject.isEmpty()) {
                    Row row = new Row("ADSMPMAPNsDetails");
                    row.set("COMMON_NAME", commonName);
                    row.set("CERTIFICATE_UID", certUID);
                    row.set("CREATION_DATE", creationDate);
                    row.set("EXPIRY_DATE", expiryDate);
                    row.set("APPLE_EMAIL", appleEmail);
                    dataObject.addRow(row);
                    DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMAPNsDetails");
                    CommonUtil.getPersistenceLite().delete(deleteQuery);
                    CommonUtil.getPersistence().add(dataObject);
		} else {                    
                    Iterator it = dataObject.getRows("ADSMPMAPNsDetails");
                    Row row = (Row)it.next();
                    // Builds a fresh row keyed by the stored UID; IS_RENEWAL is set only when the
                    // stored flag is already true and is otherwise left out of the update.
                    Row updateRow = new Row("ADSMPMAPNsDetails");
                    updateRow.set("COMMON_NAME", commonName);
                    updateRow.set("CERTIFICATE_UID", row.get("CERTIFICATE_UID"));
                    updateRow.set("CREATION_DATE", creationDate);
                    updateRow.set("EXPIRY_DATE", expiryDate);
                    updateRow.set("APPLE_EMAIL", appleEmail);
                    if(isAPNsRenewal()) { //If it is renewal, marks the IS_RENEWAL as true in the DB
                        updateRow.set("IS_RENEWAL", true);
                    }    
                    dataObject.updateRow(updateRow);
                    CommonUtil.getPersistence().update(dataObject);
		}
		// True only when no step threw; an AppleEmail missing from the table is stored as null.
		status = true;
		} catch(Exception e) {
                    status = false;
                    e.printStackTrace();
		}
		return status;
	}
    
    
    
    public static String template(String topic) throws Exception{  

        out.log(Level.INFO,"Generating Profile file - Enroll.mobileconfig");
        String message="success";        
        BufferedReader br = null;
        BufferedWriter bw = null;        
        String line = null;
        String port=null;
        String serverName=null; 
        
        // Topic = ApplecertificateUID        
        String org1 = "SAMPLEVENDOR"; // Organisation name
        String certpass = null;       
        
        
        // reading the UNIQUE_ID, port and server name from the db
        DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
        Iterator<?> it = dObj.getRows("ADSMPMProperties",(Criteria)null);
        if(it.hasNext()){   
            Row r = (Row)it.next();
            // These reads sit outside the try block, so a missing row leaves the values null and a
            // null column throws to the caller instead of yielding "error".
            certpass = r.get("CSR_UNIQUE_ID").toString();
            port = r.get("PORT").toString();
            serverName = r.get("DNS_NAME").toString();            
        }        
        
        String contextPath = getContextPath();
        String S_URL = "https://"+serverName+":"+port+contextPath+"/MPMFetchTask?USER_NAME"; // No I18N
        String C_URL = "https://"+serverName+":"+port+contextPath+"/MPMcheckin?USER_NAME"; // No I18N

        // The catalog URL leaves out the context path.
        String appCatalog_URL = "https://"+serverName+":"+port+"/m/mAppCatalog?USER_NAME";
        String companyName = "Sample Suite MDM Config";
        
        
        try{
            // The template is read from the classpath; if the resource is missing the stream is
            // null, the reader fails, and the catch returns "error".
            InputStream in = IOSProfileConfigHandler.class.getResourceAsStream("/com/calvodex/ads/fw/mobile/mobilemanager/profile/ios/ProfileTemplate.mobileconfig"); // No I18N
            br = new BufferedReader(new InputStreamReader(in));
            String enrollpath = MDMConstants.MDM_CERTS_DIR+"Enroll.mobileconfig";
            // Four fresh UUIDs per call fill the UUID1 to UUID4 placeholders, so each generated
            // Enroll.mobileconfig carries new identifiers.
            UUID uuid1 = UUID.randomUUID();
            UUID uuid2 = UUID.randomUUID();
            UUID uuid3 = UUID.randomUUID();
            UUID uuid4 = UUID.randomUUID();


            // PushCert.p12, written by createApns, must already exist; its bytes are Base64
            // encoded into the variable csr for the CERT_A placeholder.
            InputStream fis =new FileInputStream(new File(MDMConstants.MDM_CERTS_DIR,"PushCert.p12"));

            byte[] csrBytes;

            csrBytes = new byte[fis.available()];
            fis.read(csrBytes);
            fis.close();
            String csr = Base64.encodeBase64String(csrBytes);

            // For loading the CA certificate
            fis =new FileInputStream(new File(MDMConstants.MDM_CERTS_DIR,"certnew.cer"));
                        
            // certnew.cer, written by writeCACertificate, must exist too; a missing file throws
            // and the method returns "error".
            csrBytes = new byte[fis.available()];
            fis.read(csrBytes);
            fis.close();
            String server_cert = Base64.encodeBase64String(csrBytes);
            
            bw = new BufferedWriter(new FileWriter(enrollpath));
            
            // Each placeholder check runs on the line as already changed by the earlier ones, and
            // String.replace changes every occurrence, so the fixed order matters only if an
            // inserted value contains another placeholder's text.
            while((line=br.readLine())!=null){
                
                if(line.contains("UUID1"))
                    line = line.replace("UUID1", uuid1.toString());
                if(line.contains("UUID2"))
                    line = line.replace("UUID2",uuid2.toString());
                if(line.contains("UUID3"))
                    line = line.replace("UUID3",uuid3.toString());
                if(line.contains("UUID4"))
                    line = line.replace("UUID4",uuid4.toString());

                if(line.contains("SERVER_CHECKIN"))
                    line = line.replace("SERVER_CHECKIN",C_URL);

                if(line.contains("SERVER_SERVER"))
                    line = line.replace("SERVER_SERVER",S_URL);
                
                if(line.contains("APP_URL"))
                    line = line.replace("APP_URL",appCatalog_URL);

                if(line.contains("TOPIC_A"))
                    line = line.replace("TOPIC_A",topic);

                 if(line.contains("ORG_A"))
                    line = line.replace("ORG_A",org1);

                 if(line.contains("CERT_PASS"))
                    line = line.replace("CERT_PASS",certpass);

                if(line.contains("CERT_A"))
                    line = line.replace("CERT_A",csr);
                
                if(line.contains("CERT_SERVER"))
                    line = line.replace("CERT_SERVER",server_cert);

                if(line.contains("NAME_A"))
                    line = line.replace("NAME_A",companyName);

                  // Every output line ends with a single newline whatever the platform line
                  // separator is.
                  bw.write(line+"\n");                                
                }
            
            br.close();
            bw.close();
        
        }
        catch(Exception e){
            // Any failure while reading the template or the certificates gives "error", which
            // createApns reports as the no_template error.
            message = "error";
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));            
        }
        return message;
    }    
    
    public static JSONObject getAPNSInfo(HttpServletRequest request) throws Exception {
		JSONObject apnsDetails = new JSONObject();
		try {
			 DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria) null);
			 // An empty table yields an empty object, which createApns tests by its length.
			 if (!dataObject.isEmpty()) {
				 Row row = dataObject.getFirstRow("ADSMPMAPNsDetails");
				 apnsDetails.put("COMMON_NAME", row.get("COMMON_NAME"));
				 apnsDetails.put("CERTIFICATE_UID", row.get("CERTIFICATE_UID"));
				 apnsDetails.put("APPLE_EMAIL", row.get("APPLE_EMAIL"));
				 // org.json removes a key when put is given a null value, so null columns are
				 // absent from the result rather than present as null.
				 apnsDetails.put("IS_RENEWAL", row.get("IS_RENEWAL"));
				 apnsDetails.put("CREATION_DATE", row.get("CREATION_DATE"));
				 apnsDetails.put("EXPIRY_DATE", row.get("EXPIRY_DATE"));
								 
				 // With a request the two dates are replaced by formatted strings; without one
				 // they stay millisecond Longs.
				 if(request != null) {
					String creationDate =  DeviceHandler.getTimeinCustomFormat((Long) row.get("CREATION_DATE"), request);
					String expireDate = DeviceHandler.getTimeinCustomFormat((Long) row.get("EXPIRY_DATE"), request);
					apnsDetails.put("CREATION_DATE", creationDate);
					apnsDetails.put("EXPIRY_DATE", expireDate);
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return apnsDetails;
    }
    
    public static String escapeSpecialChar(String str) {
		if(str==null) {
			return null;
		}
		// Escapes the double quote, comma and semicolon, the characters that updateOrganization
		// must escape inside its quoted criteria values.
		String[] chars = {"\"",",",";"}; //NOTOBFUSCATE
		String ret = str;
		for(String s:chars) {
			if(ret.contains(s)) {
				// None of the three characters is special in a regex, and the replacement "\\\\"
				// yields one literal backslash, so a"b,c becomes a\"b\,c.
				ret=ret.replaceAll(s, "\\\\"+s);
			}
		}
		return ret;
	}
    
   public static void convertToDer(String inPath , String outPath) throws Exception{
        
        out.log(Level.INFO, "Converting " + inPath + " to DER encoded format");
        
        BufferedReader in = new BufferedReader(new FileReader(inPath));        
        String line = null;
        StringBuilder sb = new StringBuilder();
        while((line =in.readLine()) != null){
            // Drops every line containing BEGIN or END anywhere in it, not only the armor lines;
            // the remaining Base64 lines are joined and decoded, with the line breaks ignored by
            // decodeBase64.
            if(!(line.contains("BEGIN") || line.contains("END"))){
                sb.append(line);
                sb.append("\n");
            }
        }
        byte[] derContent = org.apache.commons.codec.binary.Base64.decodeBase64(sb.toString());
        FileOutputStream fos = null;
            try {
                // The decoded bytes are written as binary DER, replacing any existing file at
                // outPath.
                fos = new FileOutputStream(outPath);
                fos.write(derContent);
                fos.close();
            } catch (FileNotFoundException ex) {
                throw ex;
            } catch (IOException ex) {
                throw ex;
            } finally {
                try {
                        if (fos != null) {
                            fos.close();
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
    }
   

   public static String getToMailID() {
    	try {
    		DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
    		if (dObj.isEmpty()) {
                return null;
    		}
    		// A null TO_MAIL makes toString throw; the catch turns that into null, like the
    		// missing-row case.
    		return dObj.getFirstRow("ADSMPMProperties").get("TO_MAIL").toString();
    	}catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    	return null;
    }

      public static JSONObject getMDMServerConfig() {
		JSONObject mdmConfig= null;
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMProperties");
                                String orgToken=(String)row.get("ORGANIZATION_TOKEN");
                                // Returns null unless an organization token is stored, so a
                                // non-null result means the server was registered.
                                if(orgToken!=null && !orgToken.equals("")){
                                    mdmConfig = new JSONObject();
                                    mdmConfig.put("ORGANIZATION_TOKEN", (String)row.get("ORGANIZATION_TOKEN"));
                                    mdmConfig.put("ADMIN_NAME", (String)row.get("ADMIN_NAME"));
                                    mdmConfig.put("MAIL_DOMAIN", (String)row.get("MAIL_DOMAIN"));
                                    mdmConfig.put("PROTOCOL", (String)row.get("PROTOCOL"));
                                    // DNS_NAME and PORT are exposed under the keys SERVER_NAME and
                                    // PORT_NO.
                                    mdmConfig.put("SERVER_NAME", (String)row.get("DNS_NAME"));
                                    mdmConfig.put("PORT_NO", (String)row.get("PORT"));
                                }					
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return mdmConfig;
	} 
        
    public static boolean addOrgDetails(String orgDetails) {
		boolean result=false;
		try {
			out.log(Level.INFO, "Adding organization details to DB");
			// The input is the MPMServerResponse JSON text from the remote form; a null or
			// malformed string throws and is reported as false.
			JSONObject orgRegistration = new JSONObject(orgDetails);
			String status=orgRegistration.optString("status");
			// Only a status of SUCCESS, in any letter case, is stored; any other status returns
			// false without touching the database.
			if(status!=null && status.equalsIgnoreCase("SUCCESS")) {
				// Each required key is read with get, which throws when the key is absent, so one
				// missing field makes the whole call return false.
				String orgToken = (String)orgRegistration.get("ORGANIZATION_TOKEN");
				String orgName = (String)orgRegistration.get("ADMIN_NAME");
                                String orgMail = (String)orgRegistration.get("ADMIN_MAIL");
                                String protocol = (String)orgRegistration.get("SERVER_PROTOCOL");
                                String port= (String)orgRegistration.get("SERVER_PORT");
                                String serverName= (String)orgRegistration.get("SERVER_NAME");
                                // The counts are converted through toString, so they may arrive as
                                // numbers or as numeric strings; a missing count throws and gives
                                // false.
                                Long maxProfilesCount = Long.parseLong(orgRegistration.opt("MAX_PROFILE_COUNT").toString());
                                Long usedProfilesCount = Long.parseLong(orgRegistration.opt("USED_PROFILE_COUNT").toString());

				DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
				// No properties row means nothing is stored and false is returned; ADMIN_MAIL goes
				// into the MAIL_DOMAIN column and USED_PROFILE_COUNT into PROFILES_INSTALLED.
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("ADSMPMProperties");
                                        row.set("PROTOCOL",protocol);
                                        row.set("PORT",port);
                                        row.set("DNS_NAME",serverName);
					row.set("ORGANIZATION_TOKEN",orgToken);
                                        row.set("ADMIN_NAME",orgName);
                                        row.set("MAIL_DOMAIN",orgMail);
                                        row.set("PROFILES_INSTALLED",usedProfilesCount);
                                        row.set("MAX_PROFILE_COUNT",maxProfilesCount);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					result=true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
        
     public static String getOrganizationToken() {
        String organizationToken=null;
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMProperties");
				// Null when there is no row, no token or a database error.
				organizationToken = (String) row.get("ORGANIZATION_TOKEN");
                                
			}
                    } 
                catch (Exception e) {
                    e.printStackTrace();
		}
        
        return organizationToken;
    }   
        
     
        
    public static JSONObject autoSignCSR(JSONObject csrDetails) {
    	JSONObject jStatus = new JSONObject();
    	// The flag stays true on every path except a written plist, so the finally block adds the
    	// error key for failed statuses and exceptions alike.
    	boolean showDefaultError = true;
    	try {
            out.log(Level.INFO, "Auto signing of CSR is initiated");
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
             CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", null), creatorApiIdentityDetails.optString("OWNER_NAME", null), 
                                     creatorApiIdentityDetails.optString("APP_LINK_NAME", null));
            // The whole CSR details object is sent as the text of a single form field.
            JSONObject creatorParams = new JSONObject().put("MPMServerData", csrDetails.toString());
            JSONObject response = creatorApi.addRecord("ADSMPMAutoCSRSign", creatorParams);
            int responseCode = response.getInt("RESPONSE_CODE");
            if(responseCode == 200) {
                String responseStr = (String)response.get("RESPONSE_STR");
                JSONObject creatorResponse = new JSONObject(responseStr);
                // Expects the add result at formname[1].operation[1] of the response; any other
                // shape throws and ends in the default error.
                JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                String addStatus = addOp.optString("status");
                if((addStatus!=null) && addStatus.equals("Success")) {
                    Long recordId = (Long) addOp.getJSONObject("values").get("ID");
                    // The add call returns only the new record ID, so a second call reads that
                    // record from the report to get the server's answer.
                    response = creatorApi.viewRecords("ADSMPMAutoCSRSign_Report", "ID="+recordId);
                    responseCode = response.getInt("RESPONSE_CODE");
                    if(responseCode == 200) {
                        responseStr = (String)response.get("RESPONSE_STR");
                        creatorResponse = new JSONObject(responseStr);
                        // MPMServerResponse is itself JSON text; a null value makes the
                        // constructor below throw, which ends in the default error.
                        String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMAutoCSRSign").getJSONObject(0).optString("MPMServerResponse", null);
                        JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);
                        String status = (String)mpmServerResponse.opt("status");
                        if((status!=null) && (status.equalsIgnoreCase("success")) && mpmServerResponse.has("PLIST_ENCODED")) {
                            out.log(Level.INFO, "Auto CSR Signing Success...");
                            // The encoded plist is decrypted with AuthUtil.decryptString and
                            // written to VendorSignedCSR.plist, replacing any earlier file.
                            String plistContent = AuthUtil.decryptString((String)mpmServerResponse.get("PLIST_ENCODED"));
                            FileWriter fw = new FileWriter(new File(MDMConstants.MDM_CERTS_DIR, "VendorSignedCSR.plist"));
                            fw.write(plistContent);
                            fw.flush();
                            fw.close();
                            showDefaultError = false;
                            jStatus.put("success","ads.configuration.mdm.pushmanager_settings.auto_csr_sign.success");
                        } else {
                            out.log(Level.WARNING, "Auto CSR Signing failed...");
		}
                    } else {
                        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                    }
                } else {
                    out.log(Level.WARNING, "Creator form addStatus - "+addStatus);
                }
            } else {
                out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
            }
            // Syncs the new plist to other nodes only after success and only when clustering is
            // active.
            if(jStatus.has("success") && ClusterUtil.isClusteringEnabledAndActive()){
                updateCertsInCluster(null);
            }
    	} catch(Exception e) {
            e.printStackTrace();
    	} finally {
            if(showDefaultError) {
                try {
                    out.log(Level.INFO, "Error in Auto Signing of CSR by the MDM server");
                    jStatus.put("error","ads.configuration.mdm.pushmanager_settings.auto_csr_sign.error");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
    	}
    	return jStatus;
    }
    
       public static void setAPNsRenewal(boolean isRenewal){
            try {
        	DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria) null);
        	if (!dataObject.isEmpty()) { 
        		Row row = dataObject.getFirstRow("ADSMPMAPNsDetails");
        		// Changes only the first details row and does nothing when none exists; createApns
        		// enforces a matching certificate UID only while this flag is true.
        		row.set("IS_RENEWAL", isRenewal);
        		dataObject.updateRow(row);
        		CommonUtil.getPersistence().update(dataObject);
        	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
    }
    
    public static boolean isAPNsRenewal(){
        boolean isRenewal = false;
        try {
        	DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria) null);
        	if (!dataObject.isEmpty()) { 
        		Row row = dataObject.getFirstRow("ADSMPMAPNsDetails");
        		// A null IS_RENEWAL fails when unboxed; the catch leaves the result false.
        		isRenewal = (Boolean) row.get("IS_RENEWAL");
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRenewal;
    }
        
         public static JSONObject registerOrganization(JSONObject orgDetails) {
                JSONObject status=new JSONObject();
		boolean showDefaultError = true;
		try {
			JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
                        CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", null), creatorApiIdentityDetails.optString("OWNER_NAME", null), 
                                     creatorApiIdentityDetails.optString("APP_LINK_NAME", null));
                        JSONObject parameters = new JSONObject();
			// All five fields are read with get, so a missing one throws and ends in the default
			// unregistered error.
			parameters.put("MailDomain", (String)orgDetails.get("MAIL_DOMAIN"));
            parameters.put("AdminName", (String)orgDetails.get("ADMIN_NAME"));
            parameters.put("ServerProtocol", (String)orgDetails.get("SERVER_PROTOCOL"));
            parameters.put("ServerName", (String)orgDetails.get("SERVER_NAME"));
            parameters.put("ServerPort", (String)orgDetails.get("SERVER_PORT"));
			JSONObject response = creatorApi.addRecord("ADSMPMOrganizationReg", parameters);
			int responseCode = response.getInt("RESPONSE_CODE");
			if(responseCode == 200) {
                          String responseStr = (String)response.get("RESPONSE_STR");
                            JSONObject creatorResponse = new JSONObject(responseStr);
                            // Reads the add result at the same fixed response path as autoSignCSR.
                            JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                            String addStatus = addOp.optString("status");
                            if((addStatus!=null) && addStatus.equals("Success")) {
				Long recordId = (Long) addOp.getJSONObject("values").get("ID");
                                // Reads the added record back by ID and stores the server's answer
                                // through addOrgDetails, which also writes the server settings and
                                // token into the properties row.
                                response = creatorApi.viewRecords("ADSMPMOrganizationReg_Report", "ID="+recordId);
				responseCode = response.getInt("RESPONSE_CODE");
				if(responseCode == 200) {
                                    responseStr = (String)response.get("RESPONSE_STR");
                                    creatorResponse = new JSONObject(responseStr);
                                    String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMOrganizationReg").getJSONObject(0).optString("MPMServerResponse", null);
                                    if(addOrgDetails(mpmServerResStr)) {
                                        showDefaultError = false;
                                        status.put("success", "ads.configuration.mdm.pushmanager_settings.mdm_server.registered");
                                    }
                                    else {
                                        out.log(Level.INFO, "Error while adding org details");
                                        showDefaultError = true;
                                    }
				} else {
                                    out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");    
                                }						
                        } else if(addStatus.contains("Duplicate values")){ // No I18N
                            out.log(Level.INFO, "Mail domain already configured");    
                            showDefaultError = false;
                            status.put("error", "ads.configuration.mdm.pushmanager_settings.mdm_server.email_registered");
                        } else {
                            out.log(Level.WARNING, "Creator form addStatus - "+addStatus);
			}
                    } else {
                        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                    }
			
		} catch(Exception e) {
                                e.printStackTrace();
                    } finally {
			try {
                            // Adds the default error only when no success or specific error was
                            // set on the way.
                            if(showDefaultError) {
				status.put("error", "ads.configuration.mdm.pushmanager_settings.mdm_server.unregistered");
                            }
			} catch(Exception e) {
                                e.printStackTrace();
                    }
		}
                return status;
            }
         
        public static JSONObject updateOrganization(JSONObject orgDetails) {
        	JSONObject status=new JSONObject();
    		boolean showDefaultError = true;
    		try {
                    JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
                    CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", null), creatorApiIdentityDetails.optString("OWNER_NAME", null), 
                                                    creatorApiIdentityDetails.optString("APP_LINK_NAME", null));
                    JSONObject parameters = new JSONObject();
                    parameters.put("MailDomain", (String)orgDetails.get("MAIL_DOMAIN"));
                    parameters.put("AdminName", (String)orgDetails.get("ADMIN_NAME"));
                    parameters.put("ServerProtocol", (String)orgDetails.get("SERVER_PROTOCOL"));
                    parameters.put("ServerName", (String)orgDetails.get("SERVER_NAME"));
                    parameters.put("ServerPort", (String)orgDetails.get("SERVER_PORT"));
                    parameters.put("OrganizationToken", (String)orgDetails.get("ORGANIZATION_TOKEN"));
                    // Setting isActive to true reactivates a record that removeOrganization had
                    // marked inactive.
                    parameters.put("isActive", "true");

                    // For mail domain a"b.com and token T1 the criteria read
                    // MailDomain=="a\"b.com" && OrganizationToken=="T1".
                    String criteria = "MailDomain==\""+escapeSpecialChar((String)orgDetails.get("MAIL_DOMAIN"))+"\" && ";
                    criteria += "OrganizationToken==\""+escapeSpecialChar((String)orgDetails.get("ORGANIZATION_TOKEN"))+"\"";//No I18N
                    JSONObject response = creatorApi.updateRecord("ADSMPMOrganizationReg", parameters, criteria);
    			int responseCode = response.getInt("RESPONSE_CODE");
    			if(responseCode == 200) {
                            String responseStr = (String)response.get("RESPONSE_STR");
                            JSONObject creatorResponse = new JSONObject(responseStr);
                            JSONObject updateOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                            String updateStatus = updateOp.optString("status");
                            if((updateStatus!=null) && updateStatus.equals("Success")) {
                                // Reuses the criteria string echoed back by the update operation
                                // to read the updated record and takes the first match.
                                criteria = updateOp.optString("criteria");
                                response = creatorApi.viewRecords("ADSMPMOrganizationReg_Report", criteria);
                                responseCode = response.getInt("RESPONSE_CODE");
                                if(responseCode == 200) {
                                    responseStr = (String)response.get("RESPONSE_STR");
                                    creatorResponse = new JSONObject(responseStr);
                                    String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMOrganizationReg").getJSONObject(0).optString("MPMServerResponse", null);
                                    if(addOrgDetails(mpmServerResStr)) {
                                        showDefaultError = false;
                                        status.put("success", "ads.configuration.mdm.pushmanager_settings.mdm_server.update_success");
                                    }
                                    else {
                                        out.log(Level.WARNING, "Error in adding server details - addOrgDetails");
                                        showDefaultError = true;
                                    }
                                    
                                } else {
                                    out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                                }
                            }
                        
                        else {
                            showDefaultError = true;
                            out.log(Level.WARNING, "Creator form updateStatus - "+updateStatus);
                        } } else {
                            out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");}
        		
        	} catch(Exception e) {
                    e.printStackTrace();
        	} finally {
                    try {
                    	if(showDefaultError) {
                            out.log(Level.INFO, "Error while updating org details");
                            status.put("error", "ads.configuration.mdm.pushmanager_settings.mdm_server.update_failure");
                    	}
			} catch(Exception e) {
                            e.printStackTrace();
                    }
        	}
        	return status;
        }   
            
        public static void removeOrganization(String orgToken) { 
        	// Marks the remote record for the token as inactive; the outcome is only logged,
        	// nothing is returned and no local row changes.
        	JSONObject status=new JSONObject();
    		boolean showDefaultError = true;
    		try {                   
                    JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
                    CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", null), creatorApiIdentityDetails.optString("OWNER_NAME", null), 
                                                    creatorApiIdentityDetails.optString("APP_LINK_NAME", null));
                    JSONObject parameters = new JSONObject();
                    parameters.put("isActive", "false");
                    // The token is concatenated as given, so a null token produces the criteria
                    // text OrganizationToken=="null".
                    String criteria = "OrganizationToken==\""+orgToken+"\"";//No I18N
                    JSONObject response = creatorApi.updateRecord("ADSMPMOrganizationReg", parameters, criteria);
    			int responseCode = response.getInt("RESPONSE_CODE");
    			if(responseCode == 200) {
                            String responseStr = (String)response.get("RESPONSE_STR");
                            JSONObject creatorResponse = new JSONObject(responseStr);
                            JSONObject updateOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                            String updateStatus = updateOp.optString("status");
                            if((updateStatus!=null) && updateStatus.equals("Success")) {
                                        out.log(Level.INFO, "Organization removed successfully");
                            }
                            else {
                                out.log(Level.WARNING, "Creator form updateStatus - "+updateStatus);
                            }
                        } else {
                            out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
                        }
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }

        public static void setConfigurationType(MDMConstants.MPM_CONFIGURATION_TYPE configType){
        	try {
                    DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
                    if (!dataObject.isEmpty()) {
                            Row row = dataObject.getFirstRow("ADSMPMProperties");
                            // Stores the enum constant's name; a null configType throws, which is
                            // only printed.
                            row.set("CONFIGURATION_TYPE", configType.toString());	
                            dataObject.updateRow(row);
                            CommonUtil.getPersistence().update(dataObject);
                    }
                } catch(Exception e) {
        		e.printStackTrace();
        	}
    }

    public static MDMConstants.MPM_CONFIGURATION_TYPE getConfigurationType() {
        MDMConstants.MPM_CONFIGURATION_TYPE configType = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                String config = (String)row.get("CONFIGURATION_TYPE");
                if(config!=null && !config.equals("")) {
                    // An unknown stored name makes valueOf throw; the catch leaves the result
                    // null, so the server then reads as not configured.
                    configType = MDMConstants.MPM_CONFIGURATION_TYPE.valueOf(config);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return configType;
    }

    public static void resetApnsConfiguration() {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                // Clearing the type makes isMPMConfigured false afterwards, while the CSR password
                // and server settings in the same row are kept.
                row.set("CONFIGURATION_TYPE", null);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
            // Deletes every row of the APNs details and the three device tables, then stops the
            // schedulers; a failure partway skips the later deletes and the scheduler call.
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMAPNsDetails");
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("ADSMPMNotifiedUsers");
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("ADSMPMEnrolledDevices");
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("ADSMPMDeviceVsApp");
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            DeviceHandler.getMDMDSInstance().disableMDMSchedulers();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }

    public static boolean isMPMConfigured() {
        // Each of these checks reads the database again; any stored type counts as configured.
        return getConfigurationType() != null;
    }

    public static boolean isExternalMDMServerConfigured() {
        return getConfigurationType() == MDMConstants.MPM_CONFIGURATION_TYPE.EXTERNAL_MPM;
    }
    
    public static boolean isInBuiltMDMServer() {
		return getConfigurationType() == MDMConstants.MPM_CONFIGURATION_TYPE.IN_BUILT_MPM;
    }    

    public static String getMDMSuffix(){
    	String suffix = "";
    	// Returns "ExternalMDM" for an external server and the empty string otherwise, including
    	// when nothing is configured.
    	if(isExternalMDMServerConfigured()){
    		suffix = "ExternalMDM";
    	}	
    	return suffix;
    }
    
    public static byte[] readFile(String filePath) {
    	byte[] fileBytes = null;
    	InputStream fis = null;
    	try {
		// Returns null when the file cannot be opened or read.
		fis = new FileInputStream(filePath);
		fileBytes = new byte[fis.available()];
		fis.read(fileBytes);
		fis.close();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return fileBytes;
    }
    
    public static void resetExternalMDMData() {
        
        try {
            // Clears only the device and user tables; the APNs details and properties rows stay,
            // so the token read below is still available.
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMNotifiedUsers");
            CommonUtil.getPersistenceLite().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("ADSMPMEnrolledDevices");
			CommonUtil.getPersistenceLite().delete(deleteQuery);
			deleteQuery = new DeleteQueryImpl("ADSMPMDeviceVsApp");
			CommonUtil.getPersistenceLite().delete(deleteQuery);
            // Deactivates the remote registration for the stored token, whose result is only
            // logged.
            removeOrganization(getOrganizationToken());
		} catch(Exception e) {
                    e.printStackTrace();
        }
    }
    
    public static String getHostName(){
        String hostName = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMPMProperties");
                // Returns the stored DNS_NAME, not the machine name that getServerName resolves.
                hostName= (String)row.get("DNS_NAME");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return hostName;
    }
    
    public static JSONObject writeCACertificate(){
    	JSONObject status = new JSONObject();
    	try {
            out.log(Level.INFO, "Writing CA certificate to certnew.cer");
            File path = new File(MDMConstants.MDM_CERTS_DIR);
            File file = new File(MDMConstants.MDM_CERTS_DIR, "certnew.cer");
            X509Certificate rootCertificate = CertificateUtil.getCACertificate();
            // With no CA certificate the method returns early with eSTATUS set and writes no file.
            if(rootCertificate == null){
            	out.log(Level.INFO,"No Root Certificate");
            	status.put("eSTATUS","No Root Certificate");
            	return status;
            }
            if (!path.isDirectory()){
            	path.mkdirs();
            }
            file.createNewFile(); 
            FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file.getAbsoluteFile());
				// Writes the certificate in binary DER form, which template Base64 encodes into
				// the CERT_SERVER placeholder.
				fos.write(rootCertificate.getEncoded());
				fos.close();
			} catch (FileNotFoundException ex) {
				 throw ex;
			 } catch (IOException ex) {
				 throw ex;
			 } finally {
				 try {
					 if (fos != null){
						 fos.close();
					 }
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			 }
            // Success is reported under sSTATUS, a different key from the eSTATUS failure key.
            status.put("sSTATUS","success");
            if(ClusterUtil.isClusteringEnabledAndActive()){
                updateCertsInCluster(null);    
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return status;
    }
    
    public static boolean isAPNsExpired() {
    	boolean isPushCertExpired = false;
    	try {
                // With an external server configured the result is always false, as it is when no
                // details row exists.
                if(!isExternalMDMServerConfigured()){
                    DataObject dObj = CommonUtil.getPersistence().get("ADSMPMAPNsDetails", (Criteria)null);
                    if(!dObj.isEmpty()){
                            Row r = dObj.getFirstRow("ADSMPMAPNsDetails");
                            // A null EXPIRY_DATE fails when unboxed; the catch leaves the result
                            // false.
                            Long expireTime = (Long) r.get("EXPIRY_DATE");
                            Long currentTime = System.currentTimeMillis();
                            if(currentTime > expireTime){
                                    isPushCertExpired = true;
                            }
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return isPushCertExpired;
    }
    
    public static boolean verifyCertificatePrivatekeyMatch(String privateKeyPath, String certPath) {
        boolean isCertMatchesPrivatekey=false;
		try {
                    PrivateKey privateKey = CertificateUtil.readPrivateKey(new File(privateKeyPath));
                    PublicKey publicKey = CertificateUtil.readX509Certificate(new File(certPath)).getPublicKey();
                    // Any failure reading the key or the certificate leaves the result false, the
                    // same as a mismatched pair.
                    isCertMatchesPrivatekey = CertificateUtil.verifyKeyPair(privateKey, publicKey);
		}
		catch (Exception e) {
                    e.printStackTrace();
		}
		out.log(Level.INFO,"isCertMatchesPrivatekey: "+isCertMatchesPrivatekey); //No I18N
		return isCertMatchesPrivatekey;
    }
    
    public static byte[] signMobileConfig(byte[] mobileConfig) {
    	try {
            // Signs with the server's primary certificate and private key and attaches the
            // certificate chain so a device can check the signer.
            Certificate serverCertificate = CertificateUtil.getPrimaryCertificate();
            List<Certificate> certChain = Arrays.asList(CertificateUtil.getCertificateChain());
            Store certificateChain = new JcaCertStore(certChain);
            PrivateKey inKey = CertificateUtil.getPrivateKey();
            // Looks up the provider named BC, which the static block registered when the class
            // loaded.
            ContentSigner sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(inKey);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            JcaDigestCalculatorProviderBuilder digestProviderBuilder = new JcaDigestCalculatorProviderBuilder().setProvider("BC");
            JcaSignerInfoGeneratorBuilder generatotBuilder = new JcaSignerInfoGeneratorBuilder(digestProviderBuilder.build());
            generator.addSignerInfoGenerator(generatotBuilder.build(sha1Signer, new X509CertificateHolder(serverCertificate.getEncoded())));
            generator.addCertificates(certificateChain);
            CMSProcessableByteArray bytes = new CMSProcessableByteArray(mobileConfig);
            // The true flag encapsulates the profile bytes inside the signed structure, so the
            // output holds the content, the signature and the chain.
            CMSSignedData signedData = generator.generate(bytes, true);
            // The parameter is replaced only after signing succeeds, so on failure the original
            // unsigned bytes are returned.
            mobileConfig = signedData.getEncoded();
            out.log(Level.INFO, "signMobileConfig - Success");
    	} catch(Exception e) {
            e.printStackTrace();
            out.log(Level.INFO, "signMobileConfig - Failed " +" - returning Unsigned Profile");
    	}
    	return mobileConfig;
    }
    
    public static String getContextPath() throws Exception {

		String contextPath = CommonUtil.getContextPath();
        if(contextPath != null && !contextPath.equals("")){
            // Adds a leading slash when it is missing, so "ads" becomes "/ads"; an empty or null
            // path is returned unchanged, and a null would appear as the text null in the template
            // URLs.
            contextPath = contextPath.startsWith("/") ? contextPath : ("/" + contextPath);
        }
		
		return contextPath;
	}


    public static void updateCertsInCluster(List<Address> addresses){
        FileInputStream fis = null;
        try{
            HashMap<String,byte[]> files = new HashMap<String, byte[]>();
            File certDir = new File(MDMConstants.MDM_CERTS_DIR);
            // listFiles returns null when the directory does not exist; the resulting exception is
            // caught and only logged.
            File[] certs = certDir.listFiles(); 
            for(int i=0;i<certs.length;i++){
                if(!certs[i].isDirectory()){
                    fis = new FileInputStream(certs[i]);
                    byte[] bytes = new byte[fis.available()];
                    int len = fis.read(bytes);
                    CommonUtil.closeSilently(fis);
                    // Files whose read returned no bytes, such as empty files, are left out of the
                    // message.
                    if(len > 0){
                        // replaceFirst takes a regex, where ".." matches any first two characters,
                        // so a relative path such as ../mdm/certs/ becomes /mdm/certs/ followed by
                        // the file name.
                        files.put(MDMConstants.MDM_CERTS_DIR_REL_PATH.replaceFirst("..", "")+ certs[i].getName(), bytes);
                    }
                }
            }
            HashMap<String,Object> data = new HashMap<String, Object>();
            data.put("OPERATION","UPDATE_FILES");
            data.put("FILES",files);
            // Every caller in this class passes null for addresses.
            ClusterManager.getInstance().sendMessage(data, addresses, -1L);
        } catch(Exception e) {
           out.log(Level.INFO, "Error in updateCertsInCluster", e.getMessage());
           return;
        } finally {
            CommonUtil.closeSilently(fis);
        }
        
    }

    public static boolean uploadFile(String fileName, HttpServletRequest request, String requestFileName) {
        try{
            JSONObject fileResponse = FileUtil.getFileFromRequest(request, requestFileName);// No I18N
            // The uploaded file comes from the FILE entry of the request helper's result and is
            // saved under fileName in the certs directory; any failure returns false.
            File formFile = (File)fileResponse.get("FILE"); //NO I18N
            File saveDir = new File(MDMConstants.MDM_CERTS_DIR);
            if(!saveDir.exists()){
                saveDir.mkdirs();
            }
            storeFile(fileName,formFile);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static String storeFile(String fileName,File formFile)throws Exception{
    	FileOutputStream fout = null;
		File saveFile = null;
		try {
			InputStream fileInput = new FileInputStream(formFile);
			byte[] file = new byte[fileInput.available()];
			fileInput.read(file);
			File saveDir = new File(MDMConstants.MDM_CERTS_DIR);
			if(!saveDir.exists()) {
                            saveDir.mkdirs();
			}
			// Writes to MDM_CERTS_DIR, a separator and fileName as given, overwriting any existing
			// file, and returns the absolute path of the saved file.
			saveFile = new File(MDMConstants.MDM_CERTS_DIR+File.separator+fileName);
			fout = new FileOutputStream(saveFile);
			fout.write(file);
			fout.close();
			return saveFile.getAbsolutePath();
		} catch (FileNotFoundException ex) {
		 throw ex;
		} catch (IOException ex) {
		 throw ex;
		} finally {
		try {
		if (fout != null) {
                      fout.close();
                      }
		} catch (Exception e) {
                      e.printStackTrace();
                 }
             } 
    }

    public static void setMailProps(JSONObject response) throws Exception{
        JSONObject mailSettings = MailHandler.getMailSettings();
        JSONObject mailProps = new JSONObject();
        // Mail counts as configured when the settings have a SERVER_NAME; a missing ADMIN_MAIL_ID
        // is put as null, which org.json drops from the object.
        if(mailSettings.has("SERVER_NAME")){
            mailProps.put("ADMIN_MAIL_ID", mailSettings.optString("ADMIN_MAIL_ID",null));
            mailProps.put("IS_MAIL_CONFIGURED",true);
        }else{
            mailProps.put("IS_MAIL_CONFIGURED",false);
        }
        
        // Adds MAIL_PROPS to the caller's response object in place rather than returning a new
        // one.
        response.put("MAIL_PROPS",mailProps);
    }
    
}
