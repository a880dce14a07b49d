// Stand-in for the host framework's web server service (com.adventnet.mfw.service.WebService):
// the Service, listed in conf/services.xml, that runs the web application in an embedded Tomcat.
// From conf/server.xml it takes the connector named "WebServer" (port, address; default 8080 on
// localhost), the Host appBase (default "webapps") and the Context path and docBase (default ""
// and "ads"); Tomcat then loads <docBase>/WEB-INF/web.xml, which maps the product's servlets,
// filters and the Struts ActionServlet with its struts-config.xml. A conf/web.xml, if present, is
// the server-wide web.xml merged into it (the product edits its security constraint). With a
// conf/jaas.conf, the form login of web.xml runs as a JAAS login (JAASFormAuthenticator). When the
// product has turned HTTPS on, server.xml also holds a connector named "SSL" with its keystore;
// that connector is added too and the HTTP connector redirects confidential pages to it.
package com.adventnet.mfw.service;

import com.adventnet.authentication.web.JAASFormAuthenticator;
import com.adventnet.mfw.ServerConf;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class WebService implements Service {

    private static final Logger LOGGER = Logger.getLogger(WebService.class.getName());

    private Tomcat tomcat;

    @Override
    public void create(DataObject serviceConfig) throws Exception {
    }

    @Override
    public synchronized void start() throws Exception {
        if (tomcat != null) {
            return;
        }
        File home = new File(ServerConf.getServerHome()).getAbsoluteFile();
        ServerConf.Entry connectorConf = ServerConf.getConnector("WebServer");
        int port = 8080;
        String address = "localhost";
        if (connectorConf != null) {
            port = connectorConf.get("port") == null ? port : Integer.parseInt(connectorConf.get("port"));
            address = connectorConf.get("address") == null ? address : connectorConf.get("address");
        }
        String appBase = ServerConf.getHost().get("appBase") == null ? "webapps" : ServerConf.getHost().get("appBase");
        ServerConf.Entry contextConf = ServerConf.getContext();
        String path = contextConf == null || contextConf.get("path") == null ? "" : contextConf.get("path");
        String docBase = contextConf == null || contextConf.get("docBase") == null ? "ads" : contextConf.get("docBase");
        if ("/".equals(path)) {
            path = "";
        }
        File appBaseDir = resolve(home, appBase);
        File docBaseDir = resolve(appBaseDir, docBase);
        if (!new File(docBaseDir, "WEB-INF" + File.separator + "web.xml").isFile()) {
            throw new IllegalStateException("No WEB-INF/web.xml under " + docBaseDir);
        }

        Tomcat server = new Tomcat();
        server.setBaseDir(new File(home, "work" + File.separator + "tomcat").getAbsolutePath());
        server.setHostname("localhost");
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        connector.setProperty("address", address);
        server.getService().addConnector(connector);
        server.setConnector(connector);
        ServerConf.Entry sslConf = ServerConf.getConnector("SSL");
        if (sslConf != null && "true".equalsIgnoreCase(expand(sslConf.get("SSLEnabled")))) {
            Connector https = httpsConnector(home, sslConf, address);
            server.getService().addConnector(https);
            connector.setRedirectPort(https.getPort());
        } else if (connectorConf != null && connectorConf.get("redirectPort") != null) {
            connector.setRedirectPort(Integer.parseInt(expand(connectorConf.get("redirectPort"))));
        }
        Host host = server.getHost();
        host.setAppBase(appBaseDir.getAbsolutePath());

        File globalWebXml = ServerConf.getConfFile("web.xml");
        boolean jasper = isPresent("org.apache.jasper.servlet.JspServlet");
        server.setAddDefaultWebXmlToWebapp(jasper && !globalWebXml.isFile());
        ContextConfig config = new ContextConfig();
        Context context = server.addWebapp(host, path, docBaseDir.getAbsolutePath(), config);
        if (globalWebXml.isFile()) {
            // conf/web.xml, when there is one, is the server-wide web.xml merged into the application's;
            // it holds the product's settings only, so the static defaults are added too.
            config.setDefaultWebXml(globalWebXml.getAbsolutePath());
            context.addLifecycleListener(new StaticDefaults());
        } else if (!jasper) {
            // Without the JSP engine only Tomcat's default servlet (static files) is added.
            config.setDefaultWebXml(org.apache.catalina.startup.Constants.NoDefaultWebXml);
            context.addLifecycleListener(new StaticDefaults());
        }
        File loginConf = ServerConf.getConfFile("jaas.conf");
        if (loginConf.isFile()) {
            // The form login of web.xml's login-config runs as a JAAS login from conf/jaas.conf.
            JAASFormAuthenticator formLogin = new JAASFormAuthenticator();
            formLogin.setLandingPage("/");
            context.getPipeline().addValve(formLogin);
            context.setRealm(new JAASFormAuthenticator.LoginRealm(loginConf));
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        context.setParentClassLoader(loader != null ? loader : WebService.class.getClassLoader());
        // The product's classes come from the server class path and are named in web.xml, so
        // the class path is not scanned for annotations or fragments.
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);

        server.start();
        if (!context.getState().isAvailable()) {
            server.stop();
            server.destroy();
            throw new IllegalStateException("The web application " + docBaseDir + " did not start");
        }
        tomcat = server;
        for (Connector listening : server.getService().findConnectors()) {
            Object bound = listening.getProperty("address");
            LOGGER.log(Level.INFO, "Web server listening on " + listening.getScheme() + "://"
                    + (bound instanceof InetAddress ? ((InetAddress) bound).getHostAddress() : bound)
                    + ":" + listening.getPort() + path + "/");
        }
    }

    @Override
    public synchronized void stop() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
            tomcat = null;
        }
    }

    @Override
    public void destroy() throws Exception {
        stop();
    }

    /**
     * The HTTPS connector that the product writes into server.xml (name "SSL") when the
     * administrator turns HTTPS on: its port, keystore (relative to the server home), keystore
     * password and type, TLS protocol and client certificate setting ("want": asked for, "true":
     * required). It listens on the address of the HTTP connector unless it names its own.
     */
    private static Connector httpsConnector(File home, ServerConf.Entry conf, String defaultAddress) {
        Connector https = new Connector("HTTP/1.1");
        https.setPort(Integer.parseInt(expand(conf.get("port"))));
        https.setProperty("address", conf.get("address") == null ? defaultAddress : expand(conf.get("address")));
        https.setScheme("https");
        https.setSecure(true);
        https.setProperty("SSLEnabled", "true");
        for (String name : new String[] {"maxThreads", "acceptCount", "connectionTimeout", "enableLookups", "disableUploadTimeout"}) {
            if (conf.get(name) != null) {
                https.setProperty(name, expand(conf.get(name)));
            }
        }
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        if (conf.get("sslProtocol") != null) {
            sslHostConfig.setSslProtocol(expand(conf.get("sslProtocol")));
        }
        String clientAuth = conf.get("clientAuth") == null ? "false" : expand(conf.get("clientAuth"));
        sslHostConfig.setCertificateVerification("want".equalsIgnoreCase(clientAuth) ? "optional"
                : "true".equalsIgnoreCase(clientAuth) ? "required" : "none");
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        String keystoreFile = conf.get("keystoreFile") == null ? "conf" + File.separator + "server.keystore" : expand(conf.get("keystoreFile"));
        certificate.setCertificateKeystoreFile(resolve(home, keystoreFile).getAbsolutePath());
        if (conf.get("keystorePass") != null) {
            certificate.setCertificateKeystorePassword(expand(conf.get("keystorePass")));
        }
        if (conf.get("keystoreType") != null) {
            certificate.setCertificateKeystoreType(expand(conf.get("keystoreType")));
        }
        sslHostConfig.addCertificate(certificate);
        https.addSslHostConfig(sslHostConfig);
        return https;
    }

    /** Replaces ${name} in a server.xml value by the system property of that name, as Tomcat does. */
    private static String expand(String value) {
        if (value == null || !value.contains("${")) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        int from = 0;
        for (int start; (start = value.indexOf("${", from)) >= 0;) {
            int end = value.indexOf('}', start);
            if (end < 0) {
                break;
            }
            String property = System.getProperty(value.substring(start + 2, end));
            result.append(value, from, start).append(property == null ? value.substring(start, end + 1) : property);
            from = end + 1;
        }
        return result.append(value.substring(from)).toString();
    }

    private static File resolve(File base, String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(base, name);
    }

    private static boolean isPresent(String className) {
        try {
            Class.forName(className, false, WebService.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Default servlet, MIME types and welcome files that a web application expects. */
    private static final class StaticDefaults implements LifecycleListener {
        @Override
        public void lifecycleEvent(org.apache.catalina.LifecycleEvent event) {
            if (!Lifecycle.BEFORE_START_EVENT.equals(event.getType())) {
                return;
            }
            Context context = (Context) event.getLifecycle();
            Wrapper defaultServlet = context.createWrapper();
            defaultServlet.setName("default");
            defaultServlet.setServletClass("org.apache.catalina.servlets.DefaultServlet");
            defaultServlet.addInitParameter("listings", "false");
            defaultServlet.setLoadOnStartup(1);
            defaultServlet.setOverridable(true);
            context.addChild(defaultServlet);
            context.addServletMappingDecoded("/", "default");
            Tomcat.addDefaultMimeTypeMappings(context);
            context.addWelcomeFile("index.html");
            context.addWelcomeFile("index.htm");
        }
    }
}
