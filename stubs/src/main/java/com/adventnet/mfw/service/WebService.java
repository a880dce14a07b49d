// Stand-in for the host framework's web server service (com.adventnet.mfw.service.WebService):
// the Service, listed in conf/services.xml, that runs the web application in an embedded Tomcat.
// From conf/server.xml it takes the connector named "WebServer" (port, address; default 8080 on
// localhost), the Host appBase (default "webapps") and the Context path and docBase (default ""
// and "ads"); Tomcat then loads <docBase>/WEB-INF/web.xml, which maps the product's servlets,
// filters and the Struts ActionServlet with its struts-config.xml. A conf/web.xml, if present, is
// the server-wide web.xml merged into it (the product edits its security constraint).
package com.adventnet.mfw.service;

import com.adventnet.mfw.ServerConf;
import com.adventnet.persistence.DataObject;

import java.io.File;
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
        Host host = server.getHost();
        host.setAppBase(appBaseDir.getAbsolutePath());

        File globalWebXml = ServerConf.getConfFile("web.xml");
        boolean jasper = isPresent("org.apache.jasper.servlet.JspServlet");
        server.setAddDefaultWebXmlToWebapp(jasper && !globalWebXml.isFile());
        ContextConfig config = new ContextConfig();
        Context context = server.addWebapp(host, path, docBaseDir.getAbsolutePath(), config);
        if (globalWebXml.isFile()) {
            // conf/web.xml, when there is one, is the server-wide web.xml merged into the application's.
            config.setDefaultWebXml(globalWebXml.getAbsolutePath());
        } else if (!jasper) {
            // Without the JSP engine only Tomcat's default servlet (static files) is added.
            config.setDefaultWebXml(org.apache.catalina.startup.Constants.NoDefaultWebXml);
            context.addLifecycleListener(new StaticDefaults());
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
        LOGGER.log(Level.INFO, "Web server listening on http://" + address + ":" + port + path + "/");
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
