// Stand-in for the host framework's authentication layer: the credential of the current thread,
// password hashing (bcrypt through jBCrypt, else a salted java.security digest), user accounts and
// password changes on the account tables of the persistence stand-in, and reversible encryption of
// short strings (AES-GCM with a key made for this installation and kept under conf/).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.mindrot.jbcrypt.BCrypt;

public class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());

    /** Algorithm of passwords stored without one. */
    public static final String DEFAULT_ALGORITHM = "bcrypt";

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKey encryptionKey;

    // ---- credential of the current thread

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    /** Drops the credential of the current thread (at the end of a request). */
    public static void flushCredentials() {
        CREDENTIAL.remove();
    }

    public static Credential transform(WritableCredential credential) {
        return credential == null ? null : credential.toCredential();
    }

    // ---- lookups

    /** Id of the role of that name; null if there is none. */
    public static Long getRoleId(String roleName) throws DataAccessException {
        return (Long) AuthDBUtil.getObject("AaaRole", "ROLE_ID", "NAME", roleName);
    }

    /** User id of the login of that name in that domain; null if there is none. */
    public static Long getUserId(String loginName, String domainName) throws DataAccessException {
        Object[] login = AuthDBUtil.findLogin(null, loginName, domainName);
        return login == null ? null : (Long) login[1];
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /** A new instance of the named class, through its no-argument constructor. */
    public static Object createInstance(String className) {
        if (className == null) {
            throw new IllegalArgumentException("No class name given");
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, loader != null ? loader : AuthUtil.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + className, e);
        }
    }

    // ---- password hashing

    /**
     * Hash of password with salt. "bcrypt" takes a bcrypt salt ("$2a$..."); any other name is a
     * java.security digest ("SHA-256", "SHA-512", "MD5", ...) over salt and password, in hex.
     */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        String alg = algorithm == null || algorithm.isEmpty() ? DEFAULT_ALGORITHM : algorithm;
        if ("bcrypt".equalsIgnoreCase(alg)) {
            return BCrypt.hashpw(password, salt);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(alg);
            if (salt != null) {
                digest.update(salt.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unknown password algorithm " + alg, e);
        }
    }

    /** Hash with the algorithm the salt was made for: bcrypt for a bcrypt salt, else SHA-512. */
    public static String getEncryptedPassword(String password, String salt) {
        boolean bcrypt = salt != null && salt.startsWith("$2");
        return getEncryptedPassword(password, salt, bcrypt ? "bcrypt" : "SHA-512");
    }

    /** A new salt for the algorithm. */
    static String newSalt(String algorithm) {
        if (algorithm == null || "bcrypt".equalsIgnoreCase(algorithm)) {
            return BCrypt.gensalt();
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    // ---- accounts and passwords

    /**
     * Stores a new user account. accountDO holds AaaUser, AaaLogin and usually AaaAccount and
     * AaaPassword (PASSWORD in clear, ALGORITHM optional) and AaaAuthorizedRole rows; missing status
     * rows, the account of the "System" service and the account-password link are added, the
     * password is hashed with a new salt, and everything is added in one go.
     */
    public static DataObject createUserAccount(DataObject accountDO) throws DataAccessException, PasswordException {
        long now = System.currentTimeMillis();
        Row user = first(accountDO, "AaaUser");
        Row login = first(accountDO, "AaaLogin");
        if (user == null || login == null) {
            throw new DataAccessException("A user account needs AaaUser and AaaLogin rows");
        }
        if (!has(login, "USER_ID")) {
            login.set("USER_ID", user.get("USER_ID"));
        }
        addActiveStatus(accountDO, "AaaUserStatus", user, "USER_ID", now);
        Row account = first(accountDO, "AaaAccount");
        if (account == null) {
            Long serviceId = AuthDBUtil.getServiceId(AuthDBUtil.DEFAULT_SERVICE);
            if (serviceId == null) {
                throw new DataAccessException("No service " + AuthDBUtil.DEFAULT_SERVICE + " in AaaService");
            }
            account = new Row("AaaAccount");
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
            account.set("SERVICE_ID", serviceId);
            account.set("CREATEDTIME", now);
            accountDO.addRow(account);
        } else if (!has(account, "LOGIN_ID")) {
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
        }
        addActiveStatus(accountDO, "AaaAccountStatus", account, "ACCOUNT_ID", now);
        for (Iterator<?> it = accountDO.getRows("AaaAuthorizedRole"); it.hasNext();) {
            Row role = (Row) it.next();
            if (!has(role, "ACCOUNT_ID")) {
                role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            }
        }
        Row password = first(accountDO, "AaaPassword");
        if (password != null) {
            String clear = (String) password.get("PASSWORD");
            if (clear == null) {
                throw new PasswordException("No password given for " + login.get("NAME"));
            }
            if (password.get("SALT") == null) {
                String algorithm = (String) password.get("ALGORITHM");
                if (algorithm == null) {
                    algorithm = DEFAULT_ALGORITHM;
                    password.set("ALGORITHM", algorithm);
                }
                String salt = newSalt(algorithm);
                password.set("SALT", salt);
                password.set("PASSWORD", getEncryptedPassword(clear, salt, algorithm));
            }
            if (password.get("CREATEDTIME") == null) {
                password.set("CREATEDTIME", now);
            }
            if (!accountDO.containsTable("AaaAccPassword")) {
                Row link = new Row("AaaAccPassword");
                link.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
                link.set("PASSWORD_ID", password.get("PASSWORD_ID"));
                accountDO.addRow(link);
            }
            addActiveStatus(accountDO, "AaaPasswordStatus", password, "PASSWORD_ID", now);
        }
        return DataAccess.add(accountDO);
    }

    /** Adds an ACTIVE status row of the table for the owner's id column when the DataObject holds none. */
    private static void addActiveStatus(DataObject accountDO, String table, Row owner, String idColumn, long now)
            throws DataAccessException {
        if (!accountDO.containsTable(table)) {
            Row status = new Row(table);
            status.set(idColumn, owner.get(idColumn));
            status.set("STATUS", "ACTIVE");
            status.set("UPDATEDTIME", now);
            accountDO.addRow(status);
        }
    }

    /** First row of the table; null when the DataObject holds none. */
    static Row first(DataObject dobj, String table) throws DataAccessException {
        return dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
    }

    /** True when the column was given on the row (reading an unset id column would make a new id). */
    private static boolean has(Row row, String column) {
        for (String c : row.getColumns()) {
            if (c.equalsIgnoreCase(column)) {
                return row.get(c) != null;
            }
        }
        return false;
    }

    /** Changes the password of an account after checking the old one. */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword,
            String domainName) throws PasswordException {
        setPassword(loginName, serviceName, oldPassword, newPassword, domainName, true);
    }

    /** Sets the password of an account without asking for the old one (an administrator's reset). */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword,
            String newPassword, String domainName) throws PasswordException {
        setPassword(loginName, serviceName, oldPassword, newPassword, domainName, false);
    }

    private static void setPassword(String loginName, String serviceName, String oldPassword, String newPassword,
            String domainName, boolean checkOld) throws PasswordException {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new PasswordException("new password is empty");
        }
        try {
            DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, serviceName, domainName);
            Row password = first(accountDO, "AaaPassword");
            if (password == null) {
                throw new PasswordException("no account " + loginName + " in " + domainName);
            }
            String stored = (String) password.get("PASSWORD");
            String salt = (String) password.get("SALT");
            String algorithm = (String) password.get("ALGORITHM");
            if (checkOld && (oldPassword == null || !getEncryptedPassword(oldPassword, salt, algorithm).equals(stored))) {
                throw new PasswordException("invalid old password");
            }
            if (getEncryptedPassword(newPassword, salt, algorithm).equals(stored)) {
                throw new PasswordException("new password matches one of old password");
            }
            if (algorithm == null) {
                algorithm = DEFAULT_ALGORITHM;
                password.set("ALGORITHM", algorithm);
            }
            String newSalt = newSalt(algorithm);
            long now = System.currentTimeMillis();
            password.set("SALT", newSalt);
            password.set("PASSWORD", getEncryptedPassword(newPassword, newSalt, algorithm));
            password.set("CREATEDTIME", now);
            accountDO.updateRow(password);
            Row status = first(accountDO, "AaaPasswordStatus");
            if (status != null) {
                status.set("UPDATEDTIME", now);
                accountDO.updateRow(status);
            }
            DataAccess.update(accountDO);
        } catch (DataAccessException e) {
            throw new PasswordException("password of " + loginName + " not changed: " + e.getMessage(), e);
        }
    }

    // ---- reversible encryption of short strings

    /** AES-GCM of the text, as URL-safe Base64 of nonce and cipher text. */
    public static String encryptString(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(CryptoUtil.seal(key(), plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    /** Reverse of encryptString; text that was not made by it is refused. */
    public static String decryptString(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.getUrlDecoder().decode(encrypted);
            if (data.length < 12 + 16) {
                throw new IllegalArgumentException("Not an encrypted string");
            }
            return new String(CryptoUtil.open(key(), data, 0), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("Not an encrypted string of this installation", e);
        }
    }

    /** The key of this installation, made on first use in conf/ under product.home. */
    private static synchronized SecretKey key() throws IOException, GeneralSecurityException {
        if (encryptionKey != null) {
            return encryptionKey;
        }
        String home = System.getProperty("product.home", System.getProperty("user.dir"));
        Path file = Paths.get(home, "conf", "auth-string.key");
        if (Files.isRegularFile(file)) {
            encryptionKey = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(file)), "AES");
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            encryptionKey = generator.generateKey();
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, Base64.getEncoder().encode(encryptionKey.getEncoded()));
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Key not saved to " + file + "; encrypted strings last until restart", e);
            }
        }
        return encryptionKey;
    }
}
