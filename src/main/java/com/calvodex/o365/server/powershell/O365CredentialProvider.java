/*
 * Pools credentials per account id in a static concurrent map, and for each credential tracks
 * session slots for the Exchange, MSOL, Azure AD, Skype and Teams modules.
 * getO365CredentialOrCreate reuses a pooled credential whose Azure environment matches and
 * otherwise builds one, reading REST API details to decide whether Exchange uses an application
 * certificate. Each slot is an AtomicBoolean, with true meaning free: getFreeSession claims a slot
 * and returns the id offset + index, and releaseSession maps that id back by modulo and frees the
 * slot. Deleting a credential marks it, removes it from the map and tears down the runspace caches
 * of the slots it can claim.
 */
package com.calvodex.o365.server.powershell;

import com.google.common.base.Preconditions;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class O365CredentialProvider {
    /**
     * Within this class only getO365CredentialOrCreate adds entries, and credentials from
     * getO365TempCredential are never stored here.
     */
    private static final ConcurrentHashMap<Long, O365Credential> ACCOUNT_ID_VS_CREDS = new ConcurrentHashMap<>();

    /** The pooled credentials by account id. */
    public static ConcurrentHashMap<Long, O365Credential> getAccountIdVsCreds() {
        return ACCOUNT_ID_VS_CREDS;
    }
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Builds a new unpooled credential on every call with isTemp true, so its offset comes from
     * the creation time instead of the shared constant.
     */
    public static synchronized O365Credential getO365TempCredential(String o365UserName, String o365Password, String azureEnvironment, Long accountId) {
        O365Credential credential = new O365Credential(o365UserName, o365Password, azureEnvironment, accountId, true);
        return credential;
    }

    /**
     * Synchronized on the class, so two concurrent calls here for one account cannot both create
     * and store a credential. An existing entry is returned only when its Azure environment
     * matches ignoring case, and in that case the username and password passed in are ignored. On
     * a mismatch the old entry is only removed from the map, without destroying its sessions, and
     * a new one replaces it.
     */
    public static synchronized O365Credential getO365CredentialOrCreate(String o365UserName, String o365Password, String azureEnvironment, Long accountID) {
        if (ACCOUNT_ID_VS_CREDS.containsKey(accountID)) {
            O365Credential credential = ACCOUNT_ID_VS_CREDS.get(accountID);
            if(credential.getAzureEnvironment().equalsIgnoreCase(azureEnvironment)) {
                return credential;
            }else{
                ACCOUNT_ID_VS_CREDS.remove(accountID);
            }
        }
        O365Credential credential = new O365Credential(o365UserName, o365Password, azureEnvironment, accountID, false);
        ACCOUNT_ID_VS_CREDS.put(accountID, credential);
        return credential;
    }

    /**
     * Only empties the map. Unlike deleteAllCredentials, it neither marks the credentials deleted
     * nor tears down their sessions.
     */
    public static void resetCredentials() {
        ACCOUNT_ID_VS_CREDS.clear();
    }

    public static O365Credential getCredentialForAccountID(Long accountId) {
        if (ACCOUNT_ID_VS_CREDS.containsKey(accountId)) {
            return ACCOUNT_ID_VS_CREDS.get(accountId);
        }
        return null;
    }

    public static void clearCredentialForAccountID(Long accountId) {
        ACCOUNT_ID_VS_CREDS.remove(accountId);
    }

    /**
     * Locks the map object itself, not the class lock that the synchronized methods use. It
     * iterates over a snapshot array because deleteCredentialCache removes each entry during the
     * loop. It waits one second after each credential, so n credentials take at least n seconds.
     * An interrupt is logged and the loop goes on with the next credential.
     */
    public static void deleteAllCredentials() {
        synchronized (ACCOUNT_ID_VS_CREDS) {
            for (O365Credential credential : ACCOUNT_ID_VS_CREDS.values().toArray(new O365Credential[0])) {
                deleteCredentialCache(credential);
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Marks the credential deleted before removing it. destroyAllSessions then sets the same flag
     * again and tears down only the slots that are free at that moment.
     */
    static void deleteCredentialCache(O365Credential credential) {
        credential.isDeleted = true;
        ACCOUNT_ID_VS_CREDS.remove(credential.getAccountId());
        credential.destroyAllSessions();
    }

    /**
     * Holds one account's login properties and extra properties, plus, for each module, a list of
     * slot flags and the set of session ids that have succeeded. A session id is offset + slot
     * index, with offset = accountId * multiplier, which is why releaseSession can recover the
     * index as id % multiplier.
     */
    public static class O365Credential {
        private Properties creds;
        private Long accountId;
        private final Long offset;
        private HashMap<String, Object> props = new HashMap<>();
        /**
         * getFreeSession checks this set when isAllowedToCreate is false: it then hands out only
         * slots whose id appears here.
         */
        private final Set<Long> successExSessions = new HashSet<>();
        private final Set<Long> successMsolSessions = new HashSet<>();
        private final Set<Long> successAzureADSessions = new HashSet<>();
        private final Set<Long> successSkypeSessions = new HashSet<>();
        private final Set<Long> successTeamsSessions = new HashSet<>();
        private boolean isDeleted = false;
        private boolean isSecond = false;
        /**
         * Not final because setMaxSessions can change it. The other module limits are fixed
         * constants.
         */
        public int maxExchangeSessions = 3;
        public static final int MAX_MSOL_SESSIONS = 3;
        public static final int MAX_AZURE_SESSIONS = 3;
        public static final int MAX_SKYPE_SESSIONS = 3;
        public static final int MAX_TEAMS_SESSIONS = 3;
        /**
         * Declared after maxExchangeSessions, so this initializer reads 3 and creates three free
         * slots. If it were declared above, it would read the default 0 and start empty. It is not
         * final because setMaxSessions swaps in a resized list.
         */
        private List<AtomicBoolean> exchangeSession = O365CredentialProvider.getEmptyList(maxExchangeSessions, true);
        private final List<AtomicBoolean> msolSession = O365CredentialProvider.getEmptyList(MAX_MSOL_SESSIONS, true);
        private final List<AtomicBoolean> azureSession = O365CredentialProvider.getEmptyList(MAX_AZURE_SESSIONS, true);
        private final List<AtomicBoolean> skypeSession = O365CredentialProvider.getEmptyList(MAX_SKYPE_SESSIONS, true);
        private final List<AtomicBoolean> teamsSession = O365CredentialProvider.getEmptyList(MAX_TEAMS_SESSIONS, true);
        /**
         * Used both to build offset and to turn a session id back into a slot index.
         */
        private Long multiplier;

        /**
         * Always throws, so instances can only be built through the argument constructor.
         */
        private O365Credential() throws Exception {
            throw new IllegalAccessException("No default constructor for this class");
        }

        @Override
        public String toString() {
            return "O365Credential{" +
                    "accountId=" + accountId +
                    ", successExSessions=" + successExSessions +
                    ", successMsolSessions=" + successMsolSessions +
                    ", successAzureADSessions=" + successAzureADSessions +
                    ", successSkypeSessions=" + successSkypeSessions +
                    ", exchangeSession=" + exchangeSession +
                    ", msolSession=" + msolSession +
                    ", azureSession=" + azureSession +
                    ", skypeSession=" + skypeSession +
                    ", teamsSession=" + teamsSession +
                    '}';
        }

        public O365Credential(String o365UserName, String o365Password, String azureEnvironment, Long accountId, boolean isTemp) {
            // Properties, like any Hashtable, throws NullPointerException for a null value, so a
            // null azureEnvironment fails at the AZURE_ENVIRONMENT put. Username and password are
            // stored only as a pair: if either is null, both become empty strings, which later
            // limits destroyAllSessions to Exchange.
            this.creds = new Properties();
            if (o365UserName != null && o365Password != null) {
                creds.put("USER_NAME", o365UserName);
                creds.put("PASSWORD", o365Password);
            } else {
                creds.put("USER_NAME", "");
                creds.put("PASSWORD", "");
            }
            creds.put("AZURE_ENVIRONMENT", azureEnvironment);
            // With a null accountId the REST lookup is skipped, but the offset line at the end
            // unboxes accountId, so construction throws NullPointerException.
            if (accountId != null) {
                JSONObject restApiDetails = null;
                try {
                    // A failure here is logged and leaves restApiDetails null. The credential is
                    // then still built, with USE_APP_FOR_EXCHANGE_MODULE "false" and no TENANT.
                    restApiDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while fetching REST API details", e);
                }
                // optString with a null default returns null for a missing field, and Properties
                // rejects null. So a certificate entry without APPLICATION_ID or
                // APPLICATION_CERTIFICATE_PWD throws NullPointerException here.
                if (restApiDetails != null && restApiDetails.has("APPLICATION_CERTIFICATE")) {
                    creds.put("APPLICATION_ID", restApiDetails.optString("APPLICATION_ID", null));
                    creds.put("CERTIFICATE_BASE64", restApiDetails.optString("APPLICATION_CERTIFICATE", null));
                    creds.put("CERTIFICATE_KEY", restApiDetails.optString("APPLICATION_CERTIFICATE_PWD", null));
                    // Becomes true in any of three cases, tested in order: the permission check
                    // below passes, the details have no USER_NAME, or ACCOUNT_STATUS holds a
                    // non-empty ERRORS.ACCOUNT_ERRORS array.
                    boolean useCertificate = false;

                    // get throws JSONException, which is unchecked in org.json, if
                    // APPLICATION_PROPERTIES is absent, and nothing here catches it. The role name
                    // and id arrays are passed to checkAppAccountPermissions exactly as written.
                    boolean checkExchangeAdminStatus = MSRestAPIHandler.checkAppAccountPermissions(String.valueOf(restApiDetails.get("APPLICATION_PROPERTIES")), new String[]{"Exchange Administrator"}, new String[]{"dc50a0fb-09a3-484d-be87-e023b12c6440"});
                    if(checkExchangeAdminStatus){
                        useCertificate = true;
                    }else if(!restApiDetails.has("USER_NAME")) {
                        useCertificate = true;
                    }else if(restApiDetails.has("USER_NAME") &&  restApiDetails.has("ACCOUNT_STATUS")){
                        // ACCOUNT_STATUS is held as JSON text and parsed here. Unparsable text or
                        // a wrong type is logged at FINE and leaves useCertificate false. Example:
                        // {"ERRORS":{"ACCOUNT_ERRORS":["x"]}} sets it true, while an empty array
                        // does not.
                        try {
                            JSONObject accountStatus = new JSONObject(restApiDetails.getString("ACCOUNT_STATUS"));
                            if(accountStatus.has("ERRORS") && accountStatus.getJSONObject("ERRORS").has("ACCOUNT_ERRORS") && !accountStatus.getJSONObject("ERRORS").getJSONArray("ACCOUNT_ERRORS").isEmpty()) {
                                useCertificate = true;
                            }
                        }catch(JSONException je) {
                            logger.log(Level.FINE, "O365CredentialProvider:: JSONException!",je);
                        }
                    }
                    // Stored as the text "true" or "false", since getProperty returns only String
                    // values.
                    creds.put("USE_APP_FOR_EXCHANGE_MODULE", String.valueOf(useCertificate));
                } else {
                    creds.put("USE_APP_FOR_EXCHANGE_MODULE", "false");
                }
                if (restApiDetails != null) {
                    creds.put("TENANT", restApiDetails.optString("O365_ACCOUNT", null));
                }
            }
            this.accountId = accountId;
            // Pooled credentials share the constant, so their ids depend only on the account id.
            // Example with multiplier M: account 7 gets offset 7M, and its slot 2 has id 7M + 2.
            multiplier = isTemp ? System.currentTimeMillis() : O365SessionHandler.CONST_MULTIPLIER;
            offset = (accountId * multiplier);
        }

        /**
         * Set by deleteCredentialCache and destroyAllSessions and never cleared in this class.
         */
        public boolean isDeleted() {
            return isDeleted;
        }

        public String getUsername() {
            return creds.getProperty("USER_NAME");
        }

        public String getPassword() {
            return creds.getProperty("PASSWORD");
        }

        public String getAzureEnvironment() {
            return creds.getProperty("AZURE_ENVIRONMENT");
        }

        public void setPassword(String password) {
            creds.setProperty("PASSWORD", password);
        }

        public Properties getCreds() {
            return creds;
        }

        public Long getAccountId() {
            return accountId;
        }

        public Object setProperty(String property, Object value) {
            return props.put(property, value);
        }

        public Object getProperty(String property) {
            return props.get(property);
        }

        public void removeProperty(String property) {
            if (props.containsKey(property)) {
                props.remove(property);
            }
        }

        /**
         * A repeated id leaves the set unchanged. There is no default branch, so any other session
         * type is ignored.
         */
        void addSuccessSessions(O365SessionHandler.SessionType sessionType, Long sessionId) {
            switch (sessionType) {
                case EXCHANGE:
                    this.successExSessions.add(sessionId);
                    break;
                case MSOL:
                    this.successMsolSessions.add(sessionId);
                    break;
                case AZURE:
                    this.successAzureADSessions.add(sessionId);
                    break;
                case SKYPE:
                    this.successSkypeSessions.add(sessionId);
                    break;
                case TEAMS:
                    this.successTeamsSessions.add(sessionId);
            }
        }

        /**
         * Only removes the id from the module's success set. No failure is stored, so a failed id
         * looks the same as one that was never recorded.
         */
        void addFailureSession(O365SessionHandler.SessionType sessionType, Long sessionId) {
            switch (sessionType) {
                case EXCHANGE:
                    this.successExSessions.remove(sessionId);
                    break;
                case MSOL:
                    this.successMsolSessions.remove(sessionId);
                    break;
                case AZURE:
                    this.successAzureADSessions.remove(sessionId);
                    break;
                case SKYPE:
                    this.successSkypeSessions.remove(sessionId);
                    break;
                case TEAMS:
                    this.successTeamsSessions.remove(sessionId);
            }
        }

        boolean hasSuccessfulSessions(O365SessionHandler.SessionType sessionType) {
            switch (sessionType) {
                case EXCHANGE:
                    return !this.successExSessions.isEmpty();
                case MSOL:
                    return !this.successMsolSessions.isEmpty();
                case AZURE:
                    return !this.successAzureADSessions.isEmpty();
                case SKYPE:
                    return !this.successSkypeSessions.isEmpty();
                case TEAMS:
                    return !this.successTeamsSessions.isEmpty();
            }
            return false;
        }

        /**
         * The index is sessionId % multiplier, so id 7M + 2 maps to slot 2. checkArgument throws
         * IllegalArgumentException if the slot was already free, so a second release of the same
         * id fails. An index past the end of the list throws IndexOutOfBoundsException. Every call
         * that does not throw returns false.
         */
        boolean releaseSession(O365SessionHandler.SessionType sessionType, Long sessionId) {
            int sessionIndex = (int) (sessionId % multiplier);
            switch (sessionType) {
                case EXCHANGE:
                    Preconditions.checkArgument(exchangeSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                case MSOL:
                    Preconditions.checkArgument(msolSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                case AZURE:
                    Preconditions.checkArgument(azureSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                case SKYPE:
                    Preconditions.checkArgument(skypeSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                case TEAMS:
                    Preconditions.checkArgument(teamsSession.get(sessionIndex).compareAndSet(false, true));
                    break;
            }
            return false;
        }

        /**
         * Scans from slot 0 and claims the first free slot with compareAndSet(true, false), so two
         * threads cannot claim the same slot. Returns offset + i, or -1 when no slot qualifies.
         * The slot stays claimed until releaseSession is called with that id.
         */
        public long getFreeSession(O365SessionHandler.SessionType sessionType, boolean isAllowedToCreate) {
            switch (sessionType) {
                case EXCHANGE:
                    for (int i = 0; i < maxExchangeSessions; i++) {
                        if (isAllowedToCreate || successExSessions.contains(i + offset)) {
                            if (exchangeSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                case MSOL:
                    for (int i = 0; i < MAX_MSOL_SESSIONS; i++) {
                        if (isAllowedToCreate || successMsolSessions.contains(i + offset)) {
                            if (msolSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                case AZURE:
                    for (int i = 0; i < MAX_AZURE_SESSIONS; i++) {
                        if (isAllowedToCreate || successAzureADSessions.contains(i + offset)) {
                            if (azureSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                case SKYPE:
                    for (int i = 0; i < MAX_SKYPE_SESSIONS; i++) {
                        if (isAllowedToCreate || successSkypeSessions.contains(i + offset)) {
                            if (skypeSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                case TEAMS:
                    for (int i = 0; i < MAX_TEAMS_SESSIONS; i++) {
                        if (isAllowedToCreate || successTeamsSessions.contains(i + offset)) {
                            if (teamsSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
            }
            return -1;
        }


        /**
         * Counts only up to the module's current limit, so slots above a lowered Exchange limit
         * are not counted. The flags are read without locking, so the count can change right after
         * it is returned.
         */
        public int getFreeSessionCount(O365SessionHandler.SessionType sessionType) {
            int count = 0;
            switch (sessionType) {
                case EXCHANGE:
                    for (int i = 0; i < maxExchangeSessions; i++) {
                        if (exchangeSession.get(i).get()) {
                            count++;
                        }
                    }
                    break;
                case MSOL:
                    for (int i = 0; i < MAX_MSOL_SESSIONS; i++) {
                        if (msolSession.get(i).get()) {
                            count++;
                        }
                    }
                    break;
                case AZURE:
                    for (int i = 0; i < MAX_AZURE_SESSIONS; i++) {
                        if (azureSession.get(i).get()) {
                            count++;
                        }
                    }
                    break;
                case SKYPE:
                    for (int i = 0; i < MAX_SKYPE_SESSIONS; i++) {
                        if (skypeSession.get(i).get()) {
                            count++;
                        }
                    }
                    break;
                case TEAMS:
                    for (int i = 0; i < MAX_TEAMS_SESSIONS; i++) {
                        if (teamsSession.get(i).get()) {
                            count++;
                        }
                    }
                    break;
            }
            return count;
        }

        public int getMaxSessionCount(O365SessionHandler.SessionType sessionType) {
            switch (sessionType) {
                case EXCHANGE:
                    return maxExchangeSessions;
                case MSOL:
                    return MAX_MSOL_SESSIONS;
                case AZURE:
                    return MAX_AZURE_SESSIONS;
                case SKYPE:
                    return MAX_SKYPE_SESSIONS;
                case TEAMS:
                    return MAX_TEAMS_SESSIONS;
            }
            return 0;
        }

        /**
         * Equality and hash depend only on accountId, so a temporary credential equals the pooled
         * one for the same account, even though their offsets are derived differently.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (this == obj)
                return true;
            if (obj instanceof O365Credential)
                return ((O365Credential) obj).accountId.equals(this.accountId);
            return false;
        }

        /**
         * intValue truncates the long id, so distinct accounts can share a hash. Equal ids always
         * give equal hashes.
         */
        @Override
        public int hashCode() {
            return this.accountId.intValue();
        }

        /**
         * Exchange slots are always processed, and the other modules only when USER_NAME is
         * non-empty. Slots already held by a caller are skipped. Each slot claimed here is left
         * false, so getFreeSession does not hand it out again unless it is released.
         */
        public void destroyAllSessions() {
            this.isDeleted = true;
            for (O365SessionHandler.SessionType sessionType : O365SessionHandler.SessionType.values()) {
                if(sessionType == O365SessionHandler.SessionType.EXCHANGE || !this.getCreds().get("USER_NAME").toString().isEmpty()) {
                    switch (sessionType) {
                        case EXCHANGE:
                            for (int i = 0; i < maxExchangeSessions; i++) {
                                // Claim the session only if no process is using it
                                if (exchangeSession.get(i).compareAndSet(true, false)) {
                                    PSNativeHandler.removeExchangeRunSpaceCache(this, offset + i, new NativeException());
                                }
                            }
                            break;
                        case MSOL:
                            for (int i = 0; i < MAX_MSOL_SESSIONS; i++) {
                                // Claim the session only if no process is using it
                                if (msolSession.get(i).compareAndSet(true, false)) {
                                    PSNativeHandler.removeMSOnlineRunSpaceCache(this, offset + i, new NativeException());
                                }
                            }
                            break;
                        case AZURE:
                            for (int i = 0; i < MAX_AZURE_SESSIONS; i++) {
                                // Claim the session only if no process is using it
                                if (azureSession.get(i).compareAndSet(true, false)) {
                                    PSNativeHandler.removeAzureADRunSpaceCache(this, offset + i, new NativeException());
                                }
                            }
                            break;
                        case SKYPE:
                            for (int i = 0; i < MAX_SKYPE_SESSIONS; i++) {
                                // Claim the session only if no process is using it
                                if (skypeSession.get(i).compareAndSet(true, false)) {
                                    PSNativeHandler.removeSkypeRunSpaceCache(this, offset + i, new NativeException());
                                }
                            }
                            break;
                        case TEAMS:
                            for (int i = 0; i < MAX_TEAMS_SESSIONS; i++) {
                                // Claim the session only if no process is using it
                                if (teamsSession.get(i).compareAndSet(true, false)) {
                                    PSNativeHandler.removeTeamsRunSpaceCache(this, offset + i, new NativeException());
                                }
                            }
                            break;
                    }
                }
            }
        }

        /**
         * Only the Exchange limit can change. Existing slots keep their state and added slots start
         * free; slots above a lowered limit are kept so that they can still be released.
         */
        public void setMaxSessions(O365SessionHandler.SessionType module, int limit) {
            if (module == O365SessionHandler.SessionType.EXCHANGE) {
                // The copied list holds the same AtomicBoolean objects, so a slot in use is still
                // the same flag when it is released. Example: raising the limit from 3 to 5
                // appends two free slots. Lowering it from 5 to 2 keeps all five slots, but
                // getFreeSession and getFreeSessionCount then look only at indexes 0 and 1.
                List<AtomicBoolean> resized = new ArrayList<>(this.exchangeSession);
                while (resized.size() < limit) {
                    resized.add(new AtomicBoolean(true));
                }
                this.exchangeSession = resized;
                this.maxExchangeSessions = limit;
            }
        }

        /**
         * Queue entries read this flag to look up the session limit stored under the module name
         * with "2" appended.
         */
        public boolean isSecond() {
            return isSecond;
        }

        public void setSecond(boolean second) {
            isSecond = second;
        }
    }

    /**
     * Every call in this class passes true, so all slots start free.
     */
    private static List<AtomicBoolean> getEmptyList(int size, boolean defaultValue) {
        List<AtomicBoolean> session = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            session.add(new AtomicBoolean(defaultValue));
        }
        return session;
    }

    private static long lastPrint = System.currentTimeMillis();

    /**
     * Prints when isNotFrequent is true or when fewer than 15 minutes have passed since lastPrint,
     * and each print moves lastPrint to now. Example: a call 10 minutes after the last print logs
     * every pooled credential. After a gap longer than 15 minutes, only a call with isNotFrequent
     * true prints again.
     */
    public static void logSessionInfo(boolean isNotFrequent) {
        if (isNotFrequent || TimeUnit.MINUTES.toMillis(15) > System.currentTimeMillis() - lastPrint) {
            lastPrint = System.currentTimeMillis();
            Logger logger = Logger.getLogger("O365Logger");
            for (O365CredentialProvider.O365Credential credential : O365CredentialProvider.ACCOUNT_ID_VS_CREDS.values()) {
                logger.info("Session Info :" + credential.toString());
            }
        }
    }
}
