package com.calvodex.ads.fw.ssl;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

public class SSLCertificationTool {
    
    private static Logger out = Logger.getLogger("ADSLogger");
    
    /**
     * Create cert directory if not exists
     * @throws IOException 
     */
    public static void initCertDirectory() throws IOException {
        FileUtils.forceMkdir(new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR));
    }
    
    /**
     * Extracts the zip file inside {@link SSLHandler#DEFAULT_CERTIFICATE_DIR}, parses the contents
     * and then applies the certificate to the keystore
     * @param zipFile
     * The input ZIP file
     * @param privateKeyPass
     * The password for input file
     * @throws Exception 
     */
    public static void HandleZIPUpload(File zipFile, String privateKeyPass) throws Exception
    {
        HandleZIPUpload(zipFile, privateKeyPass, null, null, SSLHandler.DEFAULT_CERTIFICATE_DIR);
    }
    
    /**
     * Extracts the zip file inside the given certificate directory, parses the contents
     * and then applies the certificate to the keystore
     * @param zipFile
     * The input ZIP file
     * @param privateKeyPass
     * The password for input file
     * @param keyStoreFileName
     * The keystore file name to be applied the certificate. If <code>null</code>, then uses the default keystore
     * @param keystorePass
     * The password for the keystore file
     * @param certificateDirectory
     * The directory inside {@link SSLConstants#SERVER_HOME} to extract the certificates.
     * @throws Exception 
     */
    public static void HandleZIPUpload(File zipFile, String privateKeyPass, String keyStoreFileName, String keystorePass, String certificateDirectory) throws Exception
    {
        // The extract directory is named after the ZIP without its extension, for example
        // "mycert.zip" extracts into "mycert" beside it.
        File extractDir = new File(SSLConstants.SERVER_HOME + File.separator + certificateDirectory + File.separator + FilenameUtils.removeExtension(zipFile.getName()));
        if (!extractDir.exists()) {
            extractDir.mkdir();
        }
        else {
            //If the directory already exists make sure its empty
            FileUtils.deleteDirectory(extractDir); //clean up old files
            extractDir.mkdir();
        }
        try {
            ZipSanitizerRule zipSanityRule = getZipSanitizerRule();
            ZipInputStreamWrapper zipIn = null;
            try{
                // The ZIP is reopened by name from the certificate directory rather than from
                // zipFile itself, so the upload must already sit in
                // SERVER_HOME/certificateDirectory under the same name.
                zipIn = new ZipInputStreamWrapper(new FileInputStream(SSLConstants.SERVER_HOME + File.separator + certificateDirectory + File.separator + zipFile.getName()),zipSanityRule);
            
                ZSecZipEntry entry;
                while((entry = zipIn.getNextEntry())!=null)
                {
                    String entryName = entry.getName();
                    if(!entry.isDirectory()){
                        String filePath = SSLConstants.SERVER_HOME + File.separator + certificateDirectory + File.separator +
                                FilenameUtils.removeExtension(zipFile.getName()) + File.separator + entryName.substring(entryName.lastIndexOf("/") + 1);
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                            byte[] bytesIn = new byte[1024];
                            int read;
                            while ((read = zipIn.read(bytesIn, 0, bytesIn.length)) != -1) {
                                bos.write(bytesIn, 0, read);
                            }
                        }
                    }
                }
            } catch (IAMSecurityException ex) {
                out.log(Level.INFO, "Exception occured while validate the zip file "+ex.getMessage());
                // Any sanitizer rejection is reported as the same code used for an empty or
                // unusable archive, so the caller cannot tell the two apart.
                throw new Exception ("00006020");
            } finally {
                if (zipIn != null) {
                    zipIn.close();
                }
            }
            
            /* Begin scanning the zip directory */
            ArrayList<X509Certificate> certList = new ArrayList<>();
            // listFiles returns null when the path is not a readable directory, which can happen
            // if mkdir above failed.
            if (extractDir.listFiles() == null) {
                throw new IOException("00006005");
            }
            // Only these extensions are scanned; a .der, .pfx or .jks file that passes the
            // sanitizer is still ignored here and only logged.
            DirectoryStream.Filter<Path> filter
                    = (Path fileEntry) -> {
                        /* If you want to filter out more files in the zip folder, then please update here */
                        String extension = FilenameUtils.getExtension(fileEntry.getFileName().toString()).toLowerCase();
                        switch (extension) {
                            case "pem":
                            case "cer":
                            case "crt":
                            case "key":
                            case "pkcs8":
                            case "p7b":
                                return true;
                            default:
                                out.log(Level.INFO, "Invalid file found in ZIP Extract : " + fileEntry.getFileName());
                                return false;
                            }
                    };
            PrivateKey privateKey = null;
            try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(extractDir.getPath()), filter)) {
                // Adding provider
                Security.addProvider(CommonUtil.getBouncyCastleProvider(SSLConstants.isFIPSModeEnabled));
                for (Path path : paths) {
                    try{
                        String extension = FilenameUtils.getExtension(path.getFileName().toString()).toLowerCase();
                        // CRT and CER files are read as X509 here and then also go through the PEM
                        // parser below, so a PEM-encoded CRT can add the same certificate twice.
                        if(extension.equals("crt") || extension.equals("cer"))
                        {
                            certList.addAll(CertificateUtil.readX509Certificates(path.toFile()));
                        }
                    }
                    catch(Exception e){
                        out.log(Level.INFO, " Error occurred while parsing zip content : File name : " + path.getFileName() + "\n" + e);
                        }
                    //checks whether the file contains BOM Encoding
                    if(FileUtil.isBOMEncoded(path)) {
                        out.log(Level.INFO, " File contains BOM Encoding : " + path.getFileName());
                        throw new Exception("00006020");
                    }
                    try(PEMParser pemParser = new PEMParser(Files.newBufferedReader(path, StandardCharsets.UTF_8)))
                    {
                        
                        Object certObject;
                        /* Begin reading from the certificate file */
                        while ((certObject = pemParser.readObject()) != null) {
                            /* Type check certificate */
                            if (certObject instanceof PEMKeyPair) {
                                privateKey = new JcaPEMKeyConverter().getKeyPair(((PEMKeyPair) certObject)).getPrivate();
                            }
                            else if (certObject instanceof PrivateKeyInfo) {
                                privateKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) certObject);
                            }
                            else if (certObject instanceof X509CertificateHolder) {
                                X509Certificate x509Cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certObject);
                                if (!certList.contains(x509Cert)) {
                                    certList.add(x509Cert);
                                }
                            }
                            else if(certObject instanceof ContentInfo){
                                certList.addAll(CertificateUtil.readX509Certificates(path.toFile()));
                            }
                            else if (certObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                                // The password must be strictly longer than
                                // REQUIRED_PASSWORD_LENGTH, otherwise the IllegalArgumentException
                                // below reports a missing or too-short password.
                                if (privateKeyPass.length() > SSLConstants.REQUIRED_PASSWORD_LENGTH) {
                                    InputDecryptorProvider pkcs8Decrypt = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(privateKeyPass.toCharArray());
                                    privateKey = new JcaPEMKeyConverter().getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) certObject)
                                            .decryptPrivateKeyInfo(pkcs8Decrypt));
                                }
                                else {
                                    throw new IllegalArgumentException();
                                }
                            }
                            else if (certObject instanceof PEMEncryptedKeyPair) {
                                if (privateKeyPass.length() > SSLConstants.REQUIRED_PASSWORD_LENGTH) {
                                    PEMDecryptorProvider pemDecrypt = new JcePEMDecryptorProviderBuilder().build(privateKeyPass.toCharArray());
                                    privateKey = new JcaPEMKeyConverter().getKeyPair(((PEMEncryptedKeyPair) certObject).decryptKeyPair(pemDecrypt)).getPrivate();
                                }
                                else {
                                    throw new IllegalArgumentException();
                                }
                            }
                        } // End of processing certObject
                        
                    } catch (IllegalArgumentException e) 
                    {
                        if (SSLConstants.isFIPSModeEnabled) {
                            throw new Exception("00006021");
                        }
                        else
                        {
                            throw new Exception("00006015");
                        }
                    }
                    catch (EncryptionException | PKCSException e) 
                    {
                        throw new Exception("00006003");
                    }
                    catch (Exception e) 
                    {
                        out.log(Level.INFO, " Error occurred while parsing zip content : File name : " + path.getFileName() + "\n" + e);
                    }
                     /* End of certificate reading */
                } // End of processing certificate files in the extracted folder
                paths.close();
            }
            // At least one certificate is required; a key with no certificate is rejected here.
            if (certList.size() == 0) {
                throw new Exception("00006020");
            } // End of certlist size check
            
            X509Certificate primaryCertificate = null;
            // getBasicConstraints returns -1 for a non-CA certificate, so the first end-entity
            // certificate becomes the primary one.
            for (X509Certificate cert : certList) {
                if(cert.getBasicConstraints() == -1) {
                    primaryCertificate = cert;
                    break;
                }
            }
            if (primaryCertificate != null) {
                applyCertificate(primaryCertificate, certList, privateKey, true, null, keyStoreFileName, keystorePass);
            } else {
                throw new Exception("00006016");
            }
        } finally {
            if (extractDir.exists()) {
                FileUtils.deleteDirectory(extractDir);
            }
            if (zipFile.exists()) {
                FileUtils.deleteQuietly(zipFile);
            }
        }
    }
    
    /**
     * Handle processing of pem content given in the form of text
     * @param stringContent
     * @param passphrase
     * @throws Exception 
     */
    static void handleRawCertData(String stringContent, String passphrase) throws Exception {
        BufferedWriter bufferedWriter  = null;
        File pemFile = null;
        // Empty text is rejected before a file is created; a null string throws a
        // NullPointerException here.
        if (stringContent.isEmpty()) {
            throw new Exception("00006017");
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yy_HH_mm");
            // The temporary file is named to the minute, so two submissions in the same minute
            // share and overwrite one file.
            pemFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + dateFormat.format(new Date()) + ".pem");
            pemFile.createNewFile();
            bufferedWriter = new BufferedWriter(new FileWriter(pemFile));
            bufferedWriter.write(stringContent);
            bufferedWriter.close();
            // The writer is closed before parsing so the content is flushed to disk; the second
            // close in finally is then harmless.
            handlePemCertificate(pemFile, passphrase, null, null);
        }
        catch (IOException e) {
            out.log(Level.INFO, " ", e);
            throw new Exception("00006030");
        }
        finally {
            if(bufferedWriter!= null) {
                try {
                    bufferedWriter.close();
                }
                catch (Exception e) {
                    out.log(Level.INFO, " ", e);
                }
            }
            if(pemFile != null && pemFile.exists()) {
                FileUtils.deleteQuietly(pemFile);
            }
        }
    }
    
    /**
     * Handle uploaded certificate files
     * @param cert
     * @param caFiles
     * @param certType
     * @param privateKeyPass
     * @throws Exception 
     */
    public static void handleCertFile(File cert, File[] caFiles, String certType, String privateKeyPass) throws Exception {
        handleCertFile(cert, caFiles, certType, privateKeyPass, null, null, SSLHandler.DEFAULT_CERTIFICATE_DIR);
    }
    
     /**
      * Handle certificate processing. Helper method which re-directs the processing to the appropriate
      * submodules based on the certificate file type
      * @param cert
      * The certificate to be applied
      * @param caFiles
      * The root and intermediate certificates
      * @param certType
      * Selects the processing of the certificate based on it's extension
      * @param privateKeyPass
      * If there is private key password, it is required for certain formats
      * @param keyStoreFileName
      * The keystore file name to be applied the certificate. If <code>null</code>, then uses the default keystore
      * @param keystorePass
      * The password for the keystore file
      * @param certificateDirectory
      * The directory inside {@link SSLConstants#SERVER_HOME} containing the certificates.
      * @throws Exception 
      */
     public static void handleCertFile(File cert, File[] caFiles, String certType, 
                                       String privateKeyPass, String keyStoreFileName, 
                                       String keystorePass, String certificateDirectory) throws Exception {
        
        // The branch depends only on the type string passed in, not on the file content; unknown
        // types are rejected with the unsupported-format code.
        switch (certType) {
            case "pem":
                handlePemCertificate(cert, privateKeyPass, keyStoreFileName, keystorePass);
                break;
            case "cer":
            case "crt":
            case "p7b":
            case "der":
                ArrayList<X509Certificate> certList = CertificateUtil.readX509Certificates(cert);
                // The CA files are appended after the certificate's own entries, so its own
                // certificates are checked first when the primary is chosen.
                certList.addAll(getCAFiles(caFiles));
                handleCERCertificate(certList);
                break;
            case "pfx":
            case "p12":
                handleKeystoreFile(cert, privateKeyPass, SSLConstants.DEFAULT_KEYSTORE_TYPE, keyStoreFileName, keystorePass, certificateDirectory);
                break;
            case "jks":
            case "keystore":
                // A null keystore type lets SSLKeystore determine the type from the file content.
                handleKeystoreFile(cert,privateKeyPass, null, keyStoreFileName, keystorePass, certificateDirectory);
                break;           
            default:
                throw new Exception("00006018");
        }
    }
    
    /**
     * Read the certificates from the provided Root/Intermediate files
     * @param certFiles
     * The list of CA certificate files
     * @return
     * Return the parsed list of certificates
     * @throws Exception 
     */
    private static ArrayList<X509Certificate> getCAFiles(File[] certFiles) throws Exception {
        // An empty array gives an empty list; a null array throws a NullPointerException here.
        if(certFiles.length == 0){
            return new ArrayList<>();
        }
        ArrayList<X509Certificate> caCerts = new ArrayList<>(certFiles.length);
        for (File file : certFiles) {
            caCerts.addAll(CertificateUtil.readX509Certificates(file));
        }
        return caCerts;
    }

    /**
     * Reads the keystore file, extracts the certificate and private key
     * and applies the certificate
     * @param cert
     * The keystore file
     * @param privateKeyPass
     * The password for the keystore
     * @param keystoreType
     * The keystore type, if set to <code>null</code>, will be determined from file content
     * @param keyStoreFileName
     * The keystore file name to be applied the certificate. If <code>null</code>, then uses the default keystore
     * @param keystorePass
     * The password for the keystore file
     * @param certificateDirectory
     * The directory inside {@link SSLConstants#SERVER_HOME} containing the keystore file.
     * @throws Exception 
     */
    private static void handleKeystoreFile(File cert, String privateKeyPass, String keystoreType, String keyStoreFileName, String keystorePass, String certificateDirectory) throws Exception {
        try{
            SSLKeystore pfx = new SSLKeystore(certificateDirectory, cert.getName(), privateKeyPass, keystoreType);
            KeyStore keystore = pfx.getKeystore();
            // "tomcat" is used only when the keystore has no aliases; otherwise the first alias
            // returned is taken, which may not be the key entry.
            String alias = "tomcat";
            //Use the first alias in the keystore, if any
            Enumeration<String> aliases = keystore.aliases();
            if(aliases.hasMoreElements()){
                alias = aliases.nextElement();
            }
            X509Certificate primaryCertificate = null;
            Certificate[] chain = keystore.getCertificateChain(alias);
            ArrayList<X509Certificate> certList = new ArrayList<>();
            // Every non-CA entry replaces the previous one, so the last end-entity certificate in
            // the chain becomes the primary; CA entries go to the additional list.
            for (Certificate c : chain) {
                X509Certificate x509Cert = (X509Certificate) c;
                if (x509Cert.getBasicConstraints() == -1) {
                    primaryCertificate = x509Cert;
                } else {
                    certList.add(x509Cert);
                }
            }
            
            // The same password opens both the keystore file and its private key entry.
            KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(privateKeyPass.toCharArray());
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, protParam);
            applyCertificate(primaryCertificate, certList, pkEntry.getPrivateKey(), false, privateKeyPass, keyStoreFileName, keystorePass);
        }catch (IOException e) {
            out.log(Level.INFO, " ", e);
            Throwable t = e.getCause();
            // A bad-password failure with an empty password is reported as a missing password,
            // otherwise as a wrong password.
            if (t instanceof UnrecoverableKeyException || t instanceof BadPaddingException || e.getMessage().equalsIgnoreCase("BCFKS KeyStore corrupted: MAC calculation failed")) {
                if (privateKeyPass.length() == 0) {
                    throw new Exception("00006015");
                }
                else {
                    throw new Exception("00006003");
                }
            } else  {
               throw new Exception("00006030");
            }
        }catch (CertificateException e){
            out.log(Level.INFO, " ", e);
            throw new Exception("00006006");
        }catch (Exception e) {
            out.log(Level.INFO, " ", e);
            throw e;
        }
    }
    
    /** 
     * Retrieve certificate contents, type check key encryption types and apply
     * the certificate to the keystore
     * @param certFile
     * The certificate file to be applied
     * @param privateKeyPass
     * The password for private key file
     * @param keyStoreFileName
     * The keystore file name to be applied the certificate. If <code>null</code>, then uses the default keystore
     * @param keystorePass
     * The password for the keystore file
     * @throws Exception 
     */
    private static void handlePemCertificate(File certFile, String privateKeyPass, String keyStoreFileName, String keystorePass) throws Exception {
        
        // Adding provider.
        Security.addProvider(CommonUtil.getBouncyCastleProvider(SSLConstants.isFIPSModeEnabled));
        PrivateKey privateKey = null;
        ArrayList<X509Certificate> certList = new ArrayList<>();
        
         //checks whether the file contains BOM Encoding
        if(FileUtil.isBOMEncoded(certFile.toPath())) {
            out.log(Level.INFO, " File contains BOM Encoding : " + certFile.toPath().getFileName());
            throw new Exception("00006006");
        }
        
        try (PEMParser pemParser = new PEMParser(new FileReader(certFile))) {
            Object certObject;
            while ((certObject = pemParser.readObject()) != null) {
                if (certObject instanceof X509CertificateHolder) {
                    certList.add(new JcaX509CertificateConverter().getCertificate(((X509CertificateHolder) certObject)));
                }
                else if (certObject instanceof PEMEncryptedKeyPair) {
                    // An encrypted key needs a non-empty password; unlike the ZIP path no minimum
                    // length is applied here.
                    if (privateKeyPass.length() < 1) {
                        // The parser is closed explicitly before throwing, although
                        // try-with-resources closes it again on exit.
                        pemParser.close();
                        throw new Exception("00006015");
                    } 
                    try {
                        privateKey = new JcaPEMKeyConverter().getKeyPair(((PEMEncryptedKeyPair) certObject).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(privateKeyPass.toCharArray()))).getPrivate();
                    } catch (EncryptionException e) {
                        pemParser.close();
                        throw new Exception("00006003");
                    }
                }
                else if(certObject instanceof ContentInfo){
                      certList.addAll(CertificateUtil.readX509Certificates(certFile));
                }
                else if (certObject instanceof PrivateKeyInfo) {
                    privateKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) certObject);
                }
                else if (certObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                    if (privateKeyPass.length() > 0) {
                        InputDecryptorProvider pkcs8Decrypt = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(privateKeyPass.toCharArray());
                        try {
                            privateKey = new JcaPEMKeyConverter().getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) certObject).decryptPrivateKeyInfo(pkcs8Decrypt));
                        } catch (PKCSException e) {
                            pemParser.close();
                            throw new Exception("00006003");
                        }
                    }else {
                        pemParser.close();
                        throw new Exception("00006015");
                    }
                }
                else {
                    // Any object type not handled above is treated as a plain key pair; anything
                    // else fails the cast and is reported as an unsupported format.
                    try {
                        privateKey = new JcaPEMKeyConverter().getKeyPair(((PEMKeyPair) certObject)).getPrivate();
                    }
                    catch (ClassCastException e) {
                        pemParser.close();
                        throw new Exception("00006018");
                    }
                }
            }
        }
        X509Certificate primaryCertificate = null;
        // A PEM holding only a key is rejected because no certificate can be applied.
        if(certList.size() < 1){
            throw new Exception("00006006");
        }
        for (X509Certificate cert : certList) {
            if(cert.getBasicConstraints() == -1) {
                primaryCertificate = cert;
                break;
            }
        }
        if (primaryCertificate != null) {
            applyCertificate(primaryCertificate, certList, privateKey, true, null, keyStoreFileName, keystorePass);
        } else {
            throw new Exception("00006016");
        }
    }
    
    /** 
     * Handle certificates with CER , CRT , DER and P7B with applying certificate
     * @param x509Certificates
     * The certificate to be applied
     * @throws Exception 
     */
    private static void handleCERCertificate(ArrayList<X509Certificate> x509Certificates) throws Exception{
        X509Certificate primaryCertificate = null;
        for(X509Certificate cert:x509Certificates){
            // The primary certificate is the first whose CN already has a database entry, so a CER
            // upload only works for a host known to SSLKeystore.
            String cn = CertificateUtil.getCNFromCertificate(cert);
            if (SSLKeystore.isDBEntryExists(cn)) {
                primaryCertificate = cert;
                break;
            }
        }
        if (primaryCertificate != null) {
            
            // No private key is passed, so SSLKeystore must pair the certificate with an existing
            // key.
            applyCertificate(primaryCertificate , x509Certificates, null, true, null);
        } else {
            throw new Exception("00006007");
        }
    }
    
    /**
     * Performs trust and date validity checking and applies the certificate to the keystore
     * @param primaryCertificate
     * @param additionalCerts
     * @param privateKey
     * @param needsPathValidation
     * @param privateKeyPass
     * @throws Exception 
     */
    private static void applyCertificate(X509Certificate primaryCertificate, ArrayList<X509Certificate> additionalCerts,
                                         PrivateKey privateKey, boolean needsPathValidation, String privateKeyPass) throws Exception {
        applyCertificate(primaryCertificate, additionalCerts, privateKey, needsPathValidation, privateKeyPass, null, null);
    }
    
    /**
     * Performs trust and date validity checking and applies the certificate to the keystore
     * @param primaryCertificate
     * @param additionalCerts
     * @param privateKey
     * @param needsPathValidation
     * @param privateKeyPass
     * @param keystoreFileName
     * The keystore file name to be applied the certificate. If <code>null</code>, then uses the default keystore
     * @param keystorePassword
     * The password for the keystore file
     * @throws Exception 
     */
    private static void applyCertificate(X509Certificate primaryCertificate, ArrayList<X509Certificate> additionalCerts,
                                         PrivateKey privateKey, boolean needsPathValidation, String privateKeyPass, String keystoreFileName, String keystorePassword) throws Exception {
        try
        {
            // This throws for certificates already expired or not yet valid, which are mapped to
            // their own codes below.
            primaryCertificate.checkValidity();
            // Check certificate expired within the next 15 days
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // For example, a certificate valid today but expiring in 10 days fails this check
                // and is reported with its own code.
                c.add(Calendar.DATE, 15); // Adds 15 days
                primaryCertificate.checkValidity(c.getTime());
            } catch (CertificateExpiredException e) {
                // The marker is carried as the message because the catch below tells it apart from
                // a real expiry only by that text.
                throw new java.security.cert.CertificateException("00006013");
            }
            
            // The primary is removed so it is not also treated as a chain member; the keystore
            // path adds it back at index 0.
            additionalCerts.remove(primaryCertificate);
            if (needsPathValidation) {
                // Path validation runs only for PEM, ZIP and CER input; keystore input relies on
                // the chain already stored in the keystore.
                CertificateUtil.validatePath(primaryCertificate, additionalCerts);
            } else {
                //The primary certificate entry needs to be added at index 0 for proper referencing
                additionalCerts.add(0, primaryCertificate);
            }
            
            // A non-null keystore name selects the named keystore with its own password; otherwise
            // the private key password is passed to the default keystore.
            if (keystoreFileName != null) {
                new SSLKeystore().applyCertificate(primaryCertificate, additionalCerts, privateKey, keystorePassword, keystoreFileName);
            } else {
                //Apply to default keystore
                new SSLKeystore().applyCertificate(primaryCertificate, additionalCerts, privateKey, privateKeyPass);
            }
        }
        catch (IllegalStateException e)  {
           throw new Exception("00006030");
        }
        catch (java.security.cert.CertificateException e) {
            out.log(Level.INFO, " ", e);
            if (e instanceof CertificateNotYetValidException) {
                 throw new Exception("00006012");
            }
            else if (e instanceof CertificateExpiredException) {
                throw new Exception("00006011");
            } else if (e instanceof CertificateParsingException) {
                throw new IOException("00006006");
            } else if ("00006013".equals(e.getMessage())) {
                throw new Exception("00006013");
            }
            throw e;
        }
        catch (Exception e) 
        {
            out.log(Level.INFO, " ",e);
            if (e instanceof KeyStoreException) {
               throw new Exception("00006010");
            } else if (e instanceof CertPathBuilderException) {
               throw new Exception("00006009");
            } else if (e instanceof NoSuchAlgorithmException) {
               throw new Exception("00006008");
            }  else if (e instanceof IOException) {
                if (e.getCause() instanceof UnrecoverableKeyException) {
                    throw new Exception("00006003");
                }
                throw new Exception("00006030");
            } else if (e instanceof NullPointerException) {
               throw new Exception("00006007");
            } else if (e != null && "00006007".equals(e.getMessage())) {
               throw new Exception("00006007");
            } else if (e != null && "00006006".equals(e.getMessage())) {
               throw new Exception("00006006");
            }
            throw new Exception("00006030");
        }
    }
    
    /**
     * Returns a custom sanitizer rule for certificate zip uploads
     * @return
     */
    private static ZipSanitizerRule getZipSanitizerRule() {
        String name = "SSLCertificateRule";
        String action = "error";
        // Limits for the sanitizer: total extraction size 20000, nesting depth 2 and at most 50
        // entries; with action "error" a breach is thrown as IAMSecurityException, caught in
        // HandleZIPUpload.
        long max_extraction_size = 20000L;
        int max_level = 2;
        int max_files_count = 50;
        // This list admits more types than the scan filter accepts; pfx, p12, jks, keystore and
        // der pass the sanitizer but are not read from a ZIP.
        String[] extensions = {"cer", "key", "der", "crt", "pfx", "p12", "pem", "p7b", "jks", "keystore"};
        List<String> allowedExtensions = Arrays.asList(extensions);
        Pattern allowedContentTypes = Pattern.compile(
                "application/octet-stream"
                + "|application/x-pkcs12"
                + "|application/x-pkcs7-certificates"
                + "|application/pkcs7-signature"
                + "|application/x-java-keystore"
                + "|application/x-x509-ca-cert"
                + "|text/plain"
                + "|application/x-x509-cert; format=pem"
                + "|application/x-x509-cert; format=der"
                + "|application/x-x509-key; format=.*"
        );
        return new ZipSanitizerRule(name, action, max_extraction_size, max_level, max_files_count, allowedExtensions, null, allowedContentTypes, null);
    }
}
