// Stands in for the start program of the Elasticsearch bundle that ships beside the product
// (org.elasticsearch.bootstrap.Elasticsearch under the service wrapper): it runs an Elasticsearch
// 6.5.4 node (the server of Maven Central, with its netty4 transport and HTTP plug-in) in this JVM.
// The settings are those the product writes to <es folder>/config/elasticsearch.yml; relative
// paths (path.data, path.logs, path.repo) are taken from the config folder, as the product reads
// them. The Search Guard plug-in is not in the bundle, so its searchguard.* keys are left out. The
// node binds to the loopback address and to the address of this machine's name (the name the
// product's REST client connects to), never to every interface. The bootstrap checks and the
// security manager of the distribution's start program are not run (a node bound to localhost).
// Once the node answers it prints the line STARTED_LINE, which the wrapper stand-in waits for.
package org.elasticsearch.standin;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public class BundledNodeLauncher
{
    public static final String STARTED_LINE = "Elasticsearch node started";

    /** args[0]: the config folder of the bundle (default ../config, from its bin folder). */
    public static void main(String[] args) throws Exception
    {
        Path config = Paths.get(args.length > 0 ? args[0] : ".." + java.io.File.separator + "config").toAbsolutePath().normalize();
        Node node = start(config);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                node.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            stopped.countDown();
        }, "elasticsearch-stop"));
        System.out.println(STARTED_LINE);
        System.out.flush();
        stopped.await();
    }

    public static Node start(Path config) throws Exception
    {
        Path home = config.getParent();
        Settings written = Settings.builder().loadFromPath(config.resolve("elasticsearch.yml")).build();
        Settings.Builder settings = Settings.builder();
        for (String key : written.keySet())
        {
            if (!key.startsWith("searchguard."))
            {
                settings.copy(key, written);
            }
        }
        settings.put("path.home", home.toString());
        settings.putList("path.data", resolve(config, written.getAsList("path.data", List.of("../data"))));
        settings.put("path.logs", resolve(config, written.getAsList("path.logs", List.of("../logs"))).get(0));
        if (!written.getAsList("path.repo").isEmpty())
        {
            settings.putList("path.repo", resolve(config, written.getAsList("path.repo")));
        }
        String local = InetAddress.getLocalHost().getHostAddress();
        settings.putList("network.bind_host", Arrays.asList("_local_", local));
        settings.put("network.publish_host", local);
        settings.put("node.max_local_storage_nodes", 1);
        settings.put("transport.type", "netty4");
        settings.put("http.type", "netty4");
        // Built here rather than by InternalSettingsPreparer, which would read the yml again, plug-in keys and all.
        Environment environment = new Environment(settings.build(), config);
        // Elasticsearch's own start program reads log4j2.properties from the config folder; here
        // no such file is read and logging goes to the console only.
        LogConfigurator.configureWithoutConfig(environment.settings());
        Files.createDirectories(environment.logsFile());
        List<Class<? extends Plugin>> plugins = List.of(Netty4Plugin.class);
        return new Node(environment, plugins, true) {
            @Override
            protected void registerDerivedNodeNameWithLogger(String nodeName)
            {
                LogConfigurator.setNodeName(nodeName);
            }
        }.start();
    }

    private static List<String> resolve(Path config, List<String> paths)
    {
        return paths.stream().map(p -> config.resolve(p).normalize().toString()).collect(java.util.stream.Collectors.toList());
    }
}
