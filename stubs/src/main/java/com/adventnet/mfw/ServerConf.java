// Stand-in for the host framework's configuration reader: the plain files under
// <server.home>/conf that com.adventnet.mfw.Starter works from.
//   conf/services.xml  - <service name class/> in start order, <bean name class/> looked up through
//                        BeanUtil, <task name class delay period|time>(<input name value/>)*</task>
//                        run by TaskEngineService.
//   conf/server.xml    - <Server port shutdown>, <Connector name="WebServer" port address>,
//                        <Host appBase>, <Context path docBase> (the file the product reads too).
//   conf/Persistence/module-startstop-processors.xml - <ModuleStartStopProcessor PROCESSOR_NAME
//                        CLASSNAME/> (optional), the product's start/stop hooks.
package com.adventnet.mfw;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerConf {

    /** One &lt;service&gt;, &lt;bean&gt; or &lt;task&gt; element: its attributes and, for a task, its inputs. */
    public static class Entry {
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final Map<String, String> inputs = new LinkedHashMap<>();

        public String get(String name) {
            String value = attributes.get(name);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        }
    }

    public static String getServerHome() {
        String home = System.getProperty("server.home");
        if (home == null) {
            home = System.getProperty("product.home");
        }
        if (home == null) {
            home = new File(System.getProperty("user.dir")).getParent();
        }
        return home;
    }

    public static File getConfFile(String name) {
        return new File(getServerHome(), "conf" + File.separator + name);
    }

    public static List<Entry> getServices() {
        return read("services.xml", "service");
    }

    public static List<Entry> getBeans() {
        return read("services.xml", "bean");
    }

    public static List<Entry> getTasks() {
        return read("services.xml", "task");
    }

    public static List<Entry> getModuleProcessors() {
        return read("Persistence" + File.separator + "module-startstop-processors.xml", "ModuleStartStopProcessor");
    }

    public static Entry getServerElement() {
        List<Entry> servers = read("server.xml", "Server");
        return servers.isEmpty() ? new Entry() : servers.get(0);
    }

    public static Entry getConnector(String connectorName) {
        for (Entry connector : read("server.xml", "Connector")) {
            if (connectorName.equalsIgnoreCase(connector.get("name"))) {
                return connector;
            }
        }
        return null;
    }

    public static Entry getHost() {
        List<Entry> hosts = read("server.xml", "Host");
        return hosts.isEmpty() ? new Entry() : hosts.get(0);
    }

    public static Entry getContext() {
        List<Entry> contexts = read("server.xml", "Context");
        return contexts.isEmpty() ? null : contexts.get(0);
    }

    /** Shutdown port of the server, -1 when server.xml names none. */
    public static int getShutdownPort() {
        String port = getServerElement().get("port");
        return port == null ? -1 : Integer.parseInt(port);
    }

    public static String getShutdownCommand() {
        String command = getServerElement().get("shutdown");
        return command == null ? "SHUTDOWN" : command;
    }

    private static List<Entry> read(String fileName, String tagName) {
        File file = getConfFile(fileName);
        List<Entry> entries = new ArrayList<>();
        if (!file.isFile()) {
            return entries;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(file);
            NodeList nodes = document.getElementsByTagName(tagName);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                Entry entry = new Entry();
                for (int a = 0; a < element.getAttributes().getLength(); a++) {
                    entry.attributes.put(element.getAttributes().item(a).getNodeName(),
                            element.getAttributes().item(a).getNodeValue());
                }
                NodeList inputs = element.getElementsByTagName("input");
                for (int j = 0; j < inputs.getLength(); j++) {
                    Element input = (Element) inputs.item(j);
                    entry.inputs.put(input.getAttribute("name"), input.getAttribute("value"));
                }
                entries.add(entry);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        return entries;
    }
}
