package com.calvodex.ads.fw.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Keystore Class
 * 
 */
public class SSLKeystore {

	private KeyStore keystore;
	private File keystoreFile = null;
	private String keystorePassword = null;
	private String keystoreType = SSLConstants.DEFAULT_KEYSTORE_TYPE;

	private static Logger out = Logger.getLogger("ADSLogger");

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Default Constructor. keystore is instantiated with the reference to
	 * default keystore file
	 * 
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	SSLKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
			IOException {
		/* default-values */
		keystoreFile = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "ssl.jks");
		this.setKeystorePassword("adventnet");
		this.initKeystore();
	}

	/**
	 * Keystore object is instantiated with the reference to the specified
	 * keystore file
	 * 
	 * @param path directory of the keystore-file, relative to the server home
	 * @param keystoreFile keystore-file name
	 * @param keystorePassword keystore-password
	 * @param keystoreType keystore-type
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	SSLKeystore(String path,String keystoreFile, String keystorePassword, String keystoreType) throws CertificateException,
			NoSuchAlgorithmException, KeyStoreException, IOException {
		this.keystoreFile = new File(SSLConstants.SERVER_HOME + File.separator + path + File.separator + keystoreFile);
		this.setKeystorePassword(keystorePassword);
		this.setKeystoreType(keystoreType != null ? keystoreType : SSLConstants.DEFAULT_KEYSTORE_TYPE);
		this.initKeystore(); // Instantiate the keystore
		return;
	}

	SSLKeystore(String keystoreFile, String keystorePassword, String keystoreType) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException{
	    this("conf",keystoreFile, keystorePassword, keystoreType);
	}

	/**
	 * Initializes the keystore object with the reference to the keystore file
	 * either by loading or creating it
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	private void initKeystore() throws CertificateException,
			NoSuchAlgorithmException, KeyStoreException, IOException {
		// Load the keystore
		this.loadKeystore(this.keystoreFile, this.keystorePassword,
				this.keystoreType); 
		// loadKeystore has already filled the in-memory keystore, from the file when it exists or
		// empty when it does not. Saving here creates the file on first use so later loads read it
		// back instead of starting empty.
		if (!this.keystoreFile.exists()) {
			this.saveKeystore(this.keystoreFile, this.keystorePassword);
		}
		return;
	}

	/**
	 * Stores the keystore file saving the changes done to the keystore
	 * 
	 * @throws java.io.IOException 
	 * @throws java.security.cert.CertificateException 
	 * @throws java.security.NoSuchAlgorithmException 
	 * @throws java.security.KeyStoreException 
	 */
	private void saveKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
	    this.saveKeystore(this.keystoreFile, this.keystorePassword);
	}

	    private void saveKeystore(File keystoreFile, String keystorePassword) throws IOException, CertificateException,
		NoSuchAlgorithmException, KeyStoreException {
	    FileOutputStream fos = null;
	    try {
		keystore.store(fos = new FileOutputStream(keystoreFile), this
			.getCharArray(keystorePassword));
	    } finally {
		if (fos != null) {
		    try {
			fos.close();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	}

	/**
	 * Loads the keystore from the keystore-file reference using the keystore
	 * type
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	private void loadKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
	    this.loadKeystore(this.keystoreFile, this.keystorePassword, this.keystoreType);
	}

	/**
	 * Loads the keystore from the keystore-file reference using the specified
	 * keystore-type
	 * 
	 * @param keystoreFile
	 * @param keystorePassword
	 * @param keystoreType
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	private void loadKeystore(File keystoreFile, String keystorePassword,String keystoreType) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
	    // A null type falls back to the JVM default keystore type. The two-argument constructor
	    // always passes a non-null type.
	    this.keystore = KeyStore.getInstance(keystoreType != null ? keystoreType : KeyStore.getDefaultType());
	    FileInputStream fis = null;
	    try {
		if (keystoreFile.exists()) {
		    // An existing file must open with this password. A wrong password surfaces as an
		    // IOException from the constructor.
		    this.keystore.load(fis = new FileInputStream(keystoreFile), this
			    .getCharArray(keystorePassword));
		} else {
		    /* Load an empty object (new-keystore) */
		    this.keystore.load(null, this
			    .getCharArray(keystorePassword));
		}
	    } finally {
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
	 * Method to verify if the keystore specified by the instance contains the
	 * entry specified by the alias
	 * 
	 * @param alias
	 * @return true if the entry exists in the keystore
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	boolean containsAlias(String alias) throws KeyStoreException,
			CertificateException, NoSuchAlgorithmException, IOException {
		return this.keystore.containsAlias(alias);
	}

	/**
	 * Method to delete the entry of the alias specified
	 * 
	 * @param alias
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	void deleteEntry(String alias) throws CertificateException,
			NoSuchAlgorithmException, IOException {
		// The keystore entry and its database mapping are removed before the file is saved. When
		// the keystore rejects the delete, the save is skipped and only an INFO line is logged.
		try {
			keystore.deleteEntry(alias);
			this.deleteKeyMappingEntry(alias);
			this.saveKeystore();
		} catch (KeyStoreException e) {
			out.log(Level.INFO, " Alias not found in the specified keystore : "+this.keystoreFile + " alias : " +alias );
		}
	}

	private void backupEntry(String alias) {
		try {
			
			// The backup goes to a separate file named from the alias plus a minute-resolution
			// timestamp. For example, "*.example.com" at 14:05 on 3 Feb 2024 gives
			// "_.example.com_03_02_24_14_05.jks". A second backup within the same minute loads
			// that same file and overwrites the entry.
			if (this.keystore.containsAlias(alias)) {
				String keyEntryPassword = this.getKeyEntryPassword(alias);
				
				KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(this.getCharArray(keyEntryPassword));
				// This cast assumes the alias holds a private-key entry. A certificate-only entry,
				// or a password mismatch, ends in the catch below, so the backup is skipped
				// without stopping the caller.
				KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) this.keystore.getEntry(alias, protectionParam);
				
				PrivateKey privateKey = pkEntry.getPrivateKey();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yy_HH_mm");
				X509Certificate[] certArr = (X509Certificate[]) (pkEntry.getCertificateChain());
				
				String backupFile = alias.replace("*", "_") + "_" +dateFormat.format(new Date()) + ".jks";
				// The backup keystore uses the entry's own password as its store password.
				SSLKeystore backupKeystore = new SSLKeystore("conf",backupFile, keyEntryPassword, null);
				backupKeystore.loadKeystore();
				backupKeystore.getKeystore().setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey,certArr),protectionParam);
				backupKeystore.saveKeystore();
			} else {
				out.log(Level.INFO, "KeyEntry not found for alias : " +alias+" . Hence no backup is done");
			}
		} catch (Exception e) {
			// Any failure is only logged, so addEntry still replaces the entry even when no backup
			// was written.
			out.log(Level.INFO, " ", e);
		}
	}
	
	static void setKeystoreMapping(String alias, String keyEntryPassword) {
		try {
			// This looks up rows whose ALIAS equals the given alias. The stored KEY_PASS is
			// replaced, or a new row is added, and errors are logged rather than thrown.
			Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry","ALIAS"), alias, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSKeystoreEntry", c);
			Row r = dO.getRow("ADSKeystoreEntry");
			if (r == null) {
				r = new Row("ADSKeystoreEntry");
				r.set("ALIAS", alias);
				r.set("KEY_PASS", keyEntryPassword);
				dO.addRow(r);
			} else {
				r.set("KEY_PASS", keyEntryPassword);
				dO.updateRow(r);
			}
			CommonUtil.getPersistence().update(dO);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}
	
	private void deleteKeyMappingEntry(String alias) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry","ALIAS"), alias, 0);
			CommonUtil.getPersistence().delete(c);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}
	
	private String getKeyEntryPassword(String alias) {
		// Used when no mapping row exists or the lookup fails. It matches the default keystore
		// password set in the no-argument constructor.
		String password = "adventnet";
		try {
			Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry","ALIAS"), alias, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSKeystoreEntry", c);
			if(!dO.isEmpty()) {
				password = (String)dO.getRow("ADSKeystoreEntry").get("KEY_PASS");
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return password;
	}
	
	static boolean isDBEntryExists(String alias) {
		boolean result = false;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry","ALIAS"), alias, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSKeystoreEntry", c);
			if(!dO.isEmpty()) {
				result = true;
			} 
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return result;
	}

	void applyCertificate(X509Certificate primaryCert, ArrayList<X509Certificate> additionalCerts, PrivateKey privateKey,String keyEntryPassword) throws Exception {
		// The certificate CN becomes the keystore alias. Two certificates with the same CN
		// therefore replace each other's entry.
		String alias = CertificateUtil.getCNFromCertificate(primaryCert);
		String tempFile = "temp_server_" + System.currentTimeMillis() + ".p12";

		// Only additionalCerts form the stored chain, and primaryCert is not added to it here. The
		// caller must put the leaf certificate first in this list.
		X509Certificate[] certChain = additionalCerts.toArray(new X509Certificate[additionalCerts.size()]);
		// Without an explicit password, the one already mapped for this alias is reused. The
		// mapping is only written back when a new password was given.
		String password = keyEntryPassword != null ? keyEntryPassword : this.getKeyEntryPassword(alias);
		KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(password.toCharArray());
		
		if(privateKey ==  null){
			// With no new key supplied, the key already stored under this alias is reused. This
			// throws if the alias has no private-key entry.
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) this.keystore.getEntry(alias, protectionParam);
			privateKey = pkEntry.getPrivateKey();
		}
		this.addEntry(alias, privateKey, certChain, password);
		
		if(keyEntryPassword != null) {
			SSLKeystore.setKeystoreMapping(alias, password);
		}
		
		// The chain is also exported to a time-stamped PKCS12 file under the certificates
		// directory, protected by the entry password. Its name and password are published through
		// SSLAction for the current thread of work.
		SSLKeystore pfxKeystore = new SSLKeystore("certificates",tempFile, password, "PKCS12");
		pfxKeystore.loadKeystore();
		pfxKeystore.getKeystore().setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey,certChain),protectionParam);
		pfxKeystore.saveKeystore();
		
		SSLAction.generatedP12FilePassword.set(password);
		SSLAction.generatedP12File.set(tempFile);
		SSLAction.primaryCertCN.set(alias);
		SSLAction.sanNames.set(CertificateUtil.getSubjectAlternativeNames(primaryCert));
	}

        /***
         * Backs up the existing entry of the alias, then stores the given
         * key and certificate chain under it.
         *
         * @param alias
         * @param privateKey
         * @param certChain
         * @param password
         * @throws Exception
         */
        void addEntry(String alias, PrivateKey privateKey, X509Certificate[] certChain, String password) throws Exception {
                this.backupEntry(alias);
                // The keystore is reloaded from disk first, so the save below writes back the
                // file's current contents plus this entry, not stale in-memory state.
                this.loadKeystore();
                // setEntry replaces any existing entry under the alias.
                this.keystore.setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, certChain), new KeyStore.PasswordProtection(password.toCharArray()));
                this.saveKeystore();
        }

	/**
	 * Utility method to return a character array
	 * 
	 * @param password
	 * @return the password's characters, or null for a null password
	 */
	private char[] getCharArray(String password) {
		// A null password loads or stores the keystore without an integrity check.
		return password != null ? password.toCharArray() : null;
	}

	private void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	KeyStore getKeystore() {
		return keystore;
	}

	String getPassword() {
		return this.keystorePassword;
	}

	String getKeyStorePath() {
		return this.keystoreFile.getPath();
	}

    public File getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(File keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    private void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
}
