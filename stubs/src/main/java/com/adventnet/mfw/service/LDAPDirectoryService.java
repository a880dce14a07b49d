// Stand-in for the domain controller (Active Directory) that the product reaches over LDAP: UnboundID's
// in-memory directory server, started by the host when the start command sets -Dldap.standin=<LDIF
// file> (a path from the product home). The directory holds the entries of that file; its base DN is
// the first entry's DN. It listens on ldap.standin.host (default 127.0.0.1) at ldap.standin.port
// (default 389, the port the product's LDAP classes use). Schema checks are off, as the entries carry
// Active Directory's own classes. As a domain controller does, it takes a simple bind by the account's
// userPrincipalName (user@domain) or down-level name (DOMAIN\\name) as well as by its DN (an unknown name
// is refused as invalid credentials), and its root DSE names the domain's naming contexts
// (defaultNamingContext, schemaNamingContext, ...).
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.logging.Logger;

public class LDAPDirectoryService implements Service {

    public static final String LDIF_PROPERTY = "ldap.standin";

    private static final Logger LOGGER = Logger.getLogger(LDAPDirectoryService.class.getName());

    private InMemoryDirectoryServer server;

    @Override
    public void create(DataObject dataObject) throws Exception {
        String ldif = System.getProperty(LDIF_PROPERTY);
        if (ldif == null || ldif.trim().isEmpty()) {
            LOGGER.info("No directory stand-in: -D" + LDIF_PROPERTY + " is not set");
            return;
        }
        File file = new File(ldif.trim());
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("server.home", "."), ldif.trim());
        }
        String host = System.getProperty("ldap.standin.host", "127.0.0.1");
        int port = Integer.getInteger("ldap.standin.port", 389);
        server = start(file, host, port);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void destroy() {
        if (server != null) {
            server.shutDown(true);
            server = null;
        }
    }

    /** Starts a directory holding the entries of the LDIF file, listening on host:port. */
    public static InMemoryDirectoryServer start(File ldif, String host, int port) throws Exception {
        String baseDN;
        try (LDIFReader reader = new LDIFReader(ldif)) {
            baseDN = reader.readEntry().getDN();
        }
        String domain = baseDN.replaceAll("(?i)\\s*dc=", ".").replaceAll(",", "").substring(1);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN, "CN=Configuration," + baseDN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName(host), port, null));
        config.setCustomRootDSEAttributes(Arrays.asList(
                new Attribute("defaultNamingContext", baseDN),
                new Attribute("rootDomainNamingContext", baseDN),
                new Attribute("configurationNamingContext", "CN=Configuration," + baseDN),
                new Attribute("schemaNamingContext", "CN=Schema,CN=Configuration," + baseDN),
                new Attribute("dnsHostName", host),
                new Attribute("ldapServiceName", domain + ":" + host)));
        InMemoryDirectoryServer[] holder = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                String name = bind.getBindDN();
                Filter filter = null;
                if (name.contains("@")) {
                    filter = Filter.createEqualityFilter("userPrincipalName", name);
                } else if (name.contains("\\")) {
                    filter = Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1));
                }
                if (filter != null) {
                    SearchResultEntry account = holder[0].searchForEntry(baseDN, SearchScope.SUB, filter);
                    if (account == null) {
                        throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No account " + name);
                    }
                    request.setRequest(new SimpleBindRequest(account.getDN(), bind.getPassword().getValue(), bind.getControls()));
                }
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        holder[0] = server;
        int entries = server.importFromLDIF(true, ldif);
        server.startListening();
        LOGGER.info("Directory stand-in for " + domain + " (" + baseDN + ", " + entries + " entries from " + ldif + ") listening on " + host + ":" + server.getListenPort());
        return server;
    }
}
