/*
 * Wraps a java.security.KeyStore bound to a file under SSLConstants.SERVER_HOME, loading it on
 * construction and writing an empty store to disk when the file does not yet exist. Key entries
 * are written through addEntry, which first copies any current entry for the alias into a
 * timestamped backup keystore, then reloads from disk, sets the entry and stores the file back.
 * Per-alias key passwords live in the ADSKeystoreEntry table, written by setKeystoreMapping and
 * read by getKeyEntryPassword, which falls back to a built-in default. The applyCertificate
 * overloads use the certificate's CN as the alias and also write the same key entry into a
 * separate keystore file, and the first one checks key usage and the key pair and hands its
 * results to SSLAPI. Every load replaces the keystore field, so a reference from getKeystore taken
 * earlier does not see later loads.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper class for KeyStore
 *
 */
public class SSLKeystore {

    /**
     * Replaced by a new instance on every load, so any change not saved before the next
     * loadKeystore call is discarded.
     */
    private KeyStore keystore;
    
    /**
     * Every load and save goes through this file; initKeystore creates it when it is missing.
     */
    private File keystoreFile = null;
    
    private String keystorePassword = null;
    
    /**
     * keystore type private variable involved to the selection of bouncycastle
     * keystore type or sun keystore type...
     */
    private String keystoreType = SSLConstants.isFIPSModeEnabled ? "BCFKS" : KeyStore.getDefaultType();
    
    private static Logger out = Logger.getLogger("ADSLogger");
    
    static {
        // Outside FIPS mode the BouncyCastle provider is registered once, when the class loads; a
        // failure there is rethrown unchecked, so the class cannot be initialized at all.
        if (!SSLConstants.isFIPSModeEnabled) {
            try {
                Security.addProvider(CommonUtil.getBouncyCastleProvider(false));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Opens the default keystore file in SERVER_HOME/conf with the built-in password and the
     * field's default type: BCFKS in FIPS mode, otherwise the platform default.
     */
    SSLKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        keystoreFile = new File(SSLConstants.SERVER_HOME+File.separator+"conf"+File.separator+SSLConstants.DEFAULT_KEYSTORE_FILE);
        setKeystorePassword("adventnet");
        initKeystore();
    }
    
    /**
     * path is relative to SERVER_HOME; for path "conf" and file "a.keystore" the candidate is
     * SERVER_HOME/conf/a.keystore, passed to SecurityFileUtil.getFile together with that folder. A
     * null or empty type keeps the field's default.
     */
    public SSLKeystore(String path, String keystoreFile, String keystorePassword, String keystoreType) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, BaseStatusCode 
    {
        String scriptFolder = SSLConstants.SERVER_HOME + File.separator + path + File.separator;
        this.keystoreFile = SecurityFileUtil.getFile(scriptFolder + keystoreFile, scriptFolder);
        setKeystorePassword(keystorePassword);
        setKeystoreType(((keystoreType!=null) && (!(keystoreType.equals("")))) ? keystoreType : this.keystoreType);
        initKeystore();
    }
    
    /**
     * Same as the public constructor with the folder fixed to "conf".
     */
    SSLKeystore (String keystoreFile, String keystorePassword, String keystoreType) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, Exception {
        this("conf", keystoreFile, keystorePassword, keystoreType);
    }
    
    /**
     * Loading comes first, so a missing file yields an empty in-memory store, which is then
     * written out under the keystore password to create the file.
     */
    private void initKeystore()throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        loadKeystore(keystoreFile, keystorePassword, keystoreType);
        if (!keystoreFile.exists()) {
            saveKeystore(keystoreFile, keystorePassword);
        }
    }

    public void saveKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException{
        saveKeystore(keystoreFile, keystorePassword);
    }
    
    /**
     * Save the keystore file to existing file
     */
    private void saveKeystore(File keystoreFile, String keystorePassword) throws IOException,CertificateException,NoSuchAlgorithmException,KeyStoreException {
        FileOutputStream fos = null;
        try {
            // store writes the whole keystore, replacing the file's previous contents; a null
            // password is passed through as null.
            keystore.store((fos = new FileOutputStream(keystoreFile)), getCharArray(keystorePassword));
        } 
        finally {
            // A failure while closing is only printed, but any exception from store itself still
            // reaches the caller.
            if (fos != null) {
                try {
                    fos.close();
                } 
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void loadKeystore()throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        loadKeystore(keystoreFile, keystorePassword, keystoreType);
    }

    private void loadKeystore(File keystoreFile, String keystorePassword, String keystoreType) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // A null type argument falls back to the field, so the public loadKeystore() always uses
        // the configured type.
        keystore = KeyStore.getInstance(keystoreType != null ? keystoreType : this.keystoreType);

        FileInputStream fis = null;
        try {
            if (keystoreFile.exists()) {
                try {
                    keystore.load((fis = new FileInputStream(keystoreFile)), getCharArray(keystorePassword));
                }
                catch (IOException ioException) {
                    // Only an IOException caused by NoSuchAlgorithmException leads to a retry; any
                    // other cause, such as a wrong password, is rethrown unchanged.
                    Throwable cause = ioException.getCause();
                    if (!(cause instanceof NoSuchAlgorithmException)) {
                        throw ioException;
                    }
                    // Retry with the BouncyCastle provider when the default one lacks the algorithm
                    try {
                        // The retry asks for the "BC" provider explicitly and, with a null type,
                        // falls back to the platform default type rather than the field. If the
                        // retry fails too, its exception is only logged and the original
                        // IOException is thrown.
                        keystore = KeyStore.getInstance(keystoreType != null ? keystoreType : KeyStore.getDefaultType(),"BC");
                        keystore.load((fis = new FileInputStream(keystoreFile)), getCharArray(keystorePassword));
                    } catch (Exception e) {
                        out.log(Level.INFO, "Exception when using BonucyCastle provider also", e);
                        throw ioException;
                    }
                }
            } else {
                // A null stream initializes an empty keystore in memory; nothing reaches disk
                // until a save.
                keystore.load(null, getCharArray(keystorePassword));
            }
        } 
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Answers from the in-memory keystore as of the last load, not from the file.
     */
    boolean containsAlias(String alias) throws KeyStoreException,CertificateException,NoSuchAlgorithmException,IOException {
        return keystore.containsAlias(alias);
    }

    /**
     * Removes the entry in memory, deletes its password row, then rewrites the file. A
     * KeyStoreException from the removal or the save is logged rather than thrown; if the removal
     * itself fails, the row and the file are left as they were.
     */
    void deleteEntry(String alias) throws CertificateException, NoSuchAlgorithmException, IOException {
        try {
            keystore.deleteEntry(alias);
            deleteKeyMappingEntry(alias);
            saveKeystore();
        } catch (KeyStoreException e) {
            out.log(Level.INFO," Alias not found in the specified keystore : "+keystoreFile+" alias : "+alias);
        }
    }

    /**
     * Copies the current private-key entry into its own keystore in conf, opened with the entry
     * password taken from the database or the default. The name replaces "*" in the alias with "_"
     * and appends day, month, two-digit year, hour and minute joined by underscores plus ".jks",
     * so two backups within one minute share a file and the later one overwrites that entry. Every
     * exception is logged, so a failed backup never stops addEntry.
     */
    private void backupEntry(String alias) {
        try {
            if (keystore.containsAlias(alias)) {
                String keyEntryPassword = getKeyEntryPassword(alias);
                KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(getCharArray(keyEntryPassword));
                KeyStore.PrivateKeyEntry pkEntry =(KeyStore.PrivateKeyEntry)keystore.getEntry(alias, protectionParam);

                PrivateKey privateKey = pkEntry.getPrivateKey();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yy_HH_mm");
                X509Certificate[] certArr = (X509Certificate[])pkEntry.getCertificateChain();

                String backupFile = alias.replace("*", "_") + "_" + dateFormat.format(new Date()) + ".jks";
                // The constructor already loads or creates the file; the following loadKeystore
                // reads it again before the entry is set.
                SSLKeystore backupKeystore = new SSLKeystore("conf", backupFile, keyEntryPassword,null);
                backupKeystore.loadKeystore();
                backupKeystore.getKeystore().setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, certArr), protectionParam);
                backupKeystore.saveKeystore();
            }
            else {
                out.log(Level.INFO, "KeyEntry not found for alias : "+alias+" . Hence no backup is done");
            }
        }
        catch (Exception e) {
            out.log(Level.INFO," ",e);
        }
    }

    /**
     * Inserts the alias row if none exists, otherwise updates KEY_PASS on the first matching row,
     * then persists the data object. Errors are only logged, so a failed write leaves the previous
     * password in place and later lookups use it.
     */
    static void setKeystoreMapping(String alias, String keyEntryPassword){
        try {
            Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, 0);
            DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSKeystoreEntry", c);
            Row r = dO.getRow("ADSKeystoreEntry");
            if (r == null) {
                r = new Row("ADSKeystoreEntry");
                r.set("ALIAS", alias);
                r.set("KEY_PASS", keyEntryPassword);
                dO.addRow(r);
            }
            else {
                r.set("KEY_PASS", keyEntryPassword);
                dO.updateRow(r);
            }
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e) {
            out.log(Level.INFO," ",e);
        }
    }

    /**
     * Deletes every ADSKeystoreEntry row matching the alias; errors are only logged.
     */
    private void deleteKeyMappingEntry(String alias){
        try {
            Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, 0);
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(c);
        }
        catch (Exception e) {
            out.log(Level.INFO," ",e);
        }
    }

    /**
     * Returns the built-in default when no row matches or the lookup throws, so callers always get
     * a non-null password unless the stored KEY_PASS is null.
     */
    private String getKeyEntryPassword(String alias) {
        String password = "adventnet";
        try {
            Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, 0);
            DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSKeystoreEntry", c);
            if (!dO.isEmpty()) {
                password = (String)dO.getRow("ADSKeystoreEntry").get("KEY_PASS");
            }
        }
        catch (Exception e) {
            out.log(Level.INFO," ",e);
        }
        return password;
    }
    
    /**
     * A lookup error is logged and reported as false, the same as a missing row.
     */
    static boolean isDBEntryExists(String alias) {
        boolean result = false;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, 0);
            DataObject dO =  com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSKeystoreEntry", c);
            if (!dO.isEmpty()) {
                result = true;
            }
        }
        catch (Exception e) {
            out.log(Level.INFO," ",e);
        }
        return result;
    }
    
    /**
     * The stored chain is additionalCerts exactly as given and in that order; primaryCert supplies
     * only the alias, the key-usage and key-pair checks and the SAN names, so the caller must put
     * the leaf certificate first in additionalCerts.
     */
    void applyCertificate(X509Certificate primaryCert, ArrayList<X509Certificate> additionalCerts,
            PrivateKey privateKey, String keyEntryPassword) throws Exception {
        String alias = CertificateUtil.getCNFromCertificate(primaryCert);

        // The millisecond timestamp gives calls made in different milliseconds distinct temporary
        // files.
        String tempFile = "temp_server_" + System.currentTimeMillis() + SSLConstants.DEFAULT_STORE_FILE_EXT;

        X509Certificate[] certChain = additionalCerts.toArray(new X509Certificate[additionalCerts.size()]);

        // A caller-supplied password wins; otherwise the stored mapping or the default is used, so
        // the existing entry must open with that password.
        String password = keyEntryPassword != null ? keyEntryPassword : getKeyEntryPassword(alias);

        KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(password.toCharArray());

        // Without a new key, the private key of the entry already stored under the CN is reused;
        // the entry must exist and open with the chosen password.
        if (privateKey == null) {
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)keystore.getEntry(alias, protectionParam);
            privateKey = pkEntry.getPrivateKey();
        }

        PublicKey publicKey = primaryCert.getPublicKey();
        // A null list means the certificate has no extended key usage extension, which passes the
        // check below.
        List<String> extendedKeyUsageList = primaryCert.getExtendedKeyUsage();

        // The certificate must allow TLS server authentication
        if (extendedKeyUsageList != null && !(extendedKeyUsageList.contains("1.3.6.1.5.5.7.3.1")))    {
        	out.log(Level.INFO, " INVALID_CERTIFICATE_FILE "+"extendedKeyUsageList = "+extendedKeyUsageList);
            throw new Exception("00006006");
        }

        boolean isKeyPairMatched = false;
        try {
        	String[] algorithms;
        	// Signature algorithms are tried in order until verifyKeyPair succeeds. In FIPS mode
        	// only SHA256withRSA is tried, so an EC key fails with "00006007"; an exception from
        	// verification is logged and also counts as a mismatch.
        	if (SSLConstants.isFIPSModeEnabled) {
				algorithms = new String[]{"SHA256withRSA"};
			} else {
				algorithms = new String[]{"SHA256withRSA", "SHA1withECDSA"};
			}
			for (int i = 0; i < algorithms.length; i++) {	
				isKeyPairMatched = CertificateUtil.verifyKeyPair(privateKey, publicKey, algorithms[i]);
				if (isKeyPairMatched) {
					break;
				}
			}

		} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
        
        if (!isKeyPairMatched) {
            out.log(Level.INFO,"KeyPair Mismatched");
            throw new Exception("00006007");
        }      

        // Validation is complete before this point, so the main keystore file is changed only for
        // a certificate that passed both checks.
        addEntry(alias, privateKey, certChain, password);
        
        // Only a caller-supplied password is written back; otherwise it already came from the
        // table or is the default.
        if (keyEntryPassword != null) {
            setKeystoreMapping(alias, password);
        }

        // The extra copy goes into DEFAULT_CERTIFICATE_DIR with DEFAULT_KEYSTORE_TYPE, and its
        // store password equals the entry password.
        SSLKeystore pfxKeystore = new SSLKeystore(SSLHandler.DEFAULT_CERTIFICATE_DIR, tempFile, password, SSLConstants.DEFAULT_KEYSTORE_TYPE);
        pfxKeystore.loadKeystore();   
        pfxKeystore.getKeystore().setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, certChain), protectionParam);
        pfxKeystore.saveKeystore();
        // The file name, its password, the CN and the SAN names are handed on through SSLAPI
        // holders for later steps.
        SSLAPI.generatedP12FilePassword.set(password);
        SSLAPI.generatedP12File.set(tempFile);
        SSLAPI.primaryCertCN.set(alias);
        SSLAPI.sanNames.set(CertificateUtil.getSubjectAlternativeNames(primaryCert));
    }
    
    /**
     * Same flow as the previous overload minus the key-usage and key-pair checks and the SSLAPI
     * hand-off; the copy goes to the named file and folder under SERVER_HOME, and an existing file
     * there is loaded so other entries in it remain.
     */
    void applyCertificate(X509Certificate primaryCert, ArrayList<X509Certificate> additionalCerts,
            PrivateKey privateKey, String keyEntryPassword, String keyStoreFileName, String keyStoreDirectory) throws Exception {
        String alias = CertificateUtil.getCNFromCertificate(primaryCert);

        X509Certificate[] certChain = additionalCerts.toArray(new X509Certificate[additionalCerts.size()]);

        String password = keyEntryPassword != null ? keyEntryPassword : getKeyEntryPassword(alias);

        KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(password.toCharArray());

        if (privateKey == null) 
        {
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)keystore.getEntry(alias, protectionParam);
            privateKey = pkEntry.getPrivateKey();
        }

        addEntry(alias, privateKey, certChain, password);

        if (keyEntryPassword != null) 
        {
            setKeystoreMapping(alias, password);
        }
        
        SSLKeystore pfxKeystore = new SSLKeystore(keyStoreDirectory, keyStoreFileName, password, SSLConstants.DEFAULT_KEYSTORE_TYPE);
        pfxKeystore.loadKeystore();   
        pfxKeystore.getKeystore().setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, certChain), protectionParam);
        pfxKeystore.saveKeystore();
    }
    
    /**
     * Writes only the copy in conf: this instance's keystore, its backups and the password table
     * stay untouched, and a null password becomes the built-in default without a table lookup.
     */
    void applyCertificate(X509Certificate primaryCert, ArrayList<X509Certificate> additionalCerts,
            PrivateKey privateKey, String keyEntryPassword, String keyStoreFileName) throws Exception {
        String alias = CertificateUtil.getCNFromCertificate(primaryCert);

        X509Certificate[] certChain = additionalCerts.toArray(new X509Certificate[additionalCerts.size()]);

        String password = keyEntryPassword != null ? keyEntryPassword : "adventnet";

        KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(password.toCharArray());
        
        SSLKeystore pfxKeystore = new SSLKeystore("conf", keyStoreFileName, password, SSLConstants.DEFAULT_KEYSTORE_TYPE);
        pfxKeystore.loadKeystore();   
        pfxKeystore.getKeystore().setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, certChain), protectionParam);
        pfxKeystore.saveKeystore();
    }
    
    /**
     * The backup reads the in-memory entry before the reload; the reload then discards unsaved
     * in-memory changes, so the file ends up holding the disk state plus this one entry. An empty
     * certChain or a null key makes PrivateKeyEntry throw before anything is saved.
     */
    void addEntry(String alias, PrivateKey privateKey, X509Certificate[] certChain, String password) throws Exception {
        backupEntry(alias);
        loadKeystore();
        keystore.setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, certChain), new KeyStore.PasswordProtection(password.toCharArray()));
        saveKeystore();
    }

    /**
     * Returns password as a character array. If the string password equals
     * <code>null</code>, then the return value also equals <code>null</code>
     */
    private char[] getCharArray(String password) {
        // A null password stays null, so KeyStore load and store calls receive null instead of an
        // empty array.
        return (password != null ? password.toCharArray() : null);
    }
    
    /**
     * @param keystoreType the keystoreType to set
     */
    private void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    /**
     * @return the keystore
     */
    public KeyStore getKeystore() {
        // Returns the live instance, which the next load replaces.
        return keystore;
    }

    String getPassword(){
        return this.keystorePassword;
    }

    String getKeyStorePath() {
        return this.keystoreFile.getPath();
    }

    public File getKeystoreFile() {
        return this.keystoreFile;
    }

    public void setKeystoreFile(File keystoreFile) {
        // Takes effect only at the next load or save; the in-memory keystore is not reloaded.
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword() {
        return this.keystorePassword;
    }

    private void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
}
