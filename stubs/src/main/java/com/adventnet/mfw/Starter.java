// Stand-in for the host framework's server starter (com.adventnet.mfw.Starter). main() with no
// argument (or "start") starts the server: it loads conf/system_properties.conf into the system
// properties, puts the jars of <server.home>/lib on the class path of the services, claims the
// shutdown port of conf/server.xml (<Server port shutdown>), opens the persistence layer, creates
// and starts each <service> of conf/services.xml in order (the task engine and the web server are
// services too), publishes "startupNotification", and then waits on the shutdown port. The
// ModuleStartStopProcessors of conf/Persistence/module-startstop-processors.xml are called
// before (initialize, preStartProcess) and after (postStartProcess) the services start. main("stop")
// (or "shutdown") sends the shutdown command to that port; the server then publishes
// "SERVER_SHUTDOWN_NOTIFICATION", calls stopProcess of the processors, stops and destroys the
// services in reverse order, closes the persistence layer and exits.
package com.adventnet.mfw;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    /** Free space, in MB, under which the disk space monitor warns. */
    private static final long LOW_DISK_SPACE_MB = 1024;

    private static final List<String> STARTED = new ArrayList<>();
    private static final List<ModuleStartStopProcessor> PROCESSORS = new ArrayList<>();
    private static final AtomicBoolean STOPPED = new AtomicBoolean();
    private static ServerSocket shutdownSocket;
    private static ScheduledExecutorService diskSpaceMonitor;
    private static ClassLoader serverLoader;

    public static void main(String[] args) throws Exception {
        List<String> words = new ArrayList<>();
        if (args != null) {
            for (String arg : args) {
                if (arg != null) {
                    Collections.addAll(words, arg.trim().split("\\s+"));
                }
            }
        }
        for (String word : words) {
            String action = word.startsWith("-") ? word.substring(1) : word;
            if (action.equalsIgnoreCase("stop") || action.equalsIgnoreCase("shutdown")) {
                initialize();
                shutDownServer();
                return;
            }
        }
        initialize();
        loadSystemProperties();
        LoadJars();
        if (!startServer()) {
            System.exit(1);
        }
        awaitShutdown();
        stopServer();
        System.exit(0);
    }

    /** Sets server.home (and product.home, server.dir, server.conf) when the command line did not. */
    public static void initialize() {
        String home = new File(ServerConf.getServerHome()).getAbsolutePath();
        setIfAbsent("server.home", home);
        setIfAbsent("product.home", home);
        setIfAbsent("server.dir", home);
        setIfAbsent("server.conf", home + File.separator + "conf");
    }

    /** Loads conf/system_properties.conf; properties given on the command line win. */
    public static void loadSystemProperties() throws Exception {
        File file = ServerConf.getConfFile("system_properties.conf");
        if (!file.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            setIfAbsent(name, properties.getProperty(name).trim());
        }
    }

    /** Puts the jars of <server.home>/lib under a class loader that services and tasks load from. */
    public static void LoadJars() throws Exception {
        List<URL> jars = new ArrayList<>();
        File[] files = new File(ServerConf.getServerHome(), "lib").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".jar")) {
                    jars.add(file.toURI().toURL());
                }
            }
        }
        ClassLoader parent = Starter.class.getClassLoader();
        serverLoader = jars.isEmpty() ? parent : new URLClassLoader(jars.toArray(new URL[0]), parent);
        Thread.currentThread().setContextClassLoader(serverLoader);
    }

    /** True when nothing listens on the shutdown port, i.e. no server of this home is running. */
    public static boolean checkShutdownListenerPort() {
        int port = ServerConf.getShutdownPort();
        return port <= 0 || isPortFree(port);
    }

    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A server object of this home for the command-line tools (restore and the like). */
    public static ServerInterface getNewServerClassInstance() {
        return new Server();
    }

    /** Warns, every minute, while the disk holding server.home has less than 1 GB free. */
    public static synchronized void initializeDiskSpaceMonitor() {
        if (diskSpaceMonitor != null) {
            return;
        }
        diskSpaceMonitor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DiskSpaceMonitor");
            thread.setDaemon(true);
            return thread;
        });
        diskSpaceMonitor.scheduleWithFixedDelay(() -> {
            long freeMb = new File(ServerConf.getServerHome()).getUsableSpace() / (1024 * 1024);
            if (freeMb < LOW_DISK_SPACE_MB) {
                LOGGER.log(Level.WARNING, "Only " + freeMb + " MB free on the disk of " + ServerConf.getServerHome());
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    public static synchronized void shutDownDiskSpaceMonitor() {
        if (diskSpaceMonitor != null) {
            diskSpaceMonitor.shutdownNow();
            diskSpaceMonitor = null;
        }
    }

    private static boolean startServer() {
        long begin = System.currentTimeMillis();
        int port = ServerConf.getShutdownPort();
        try {
            if (port > 0) {
                shutdownSocket = new ServerSocket();
                shutdownSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            }
        } catch (Exception e) {
            ConsoleOut.println("The server seems to be running already: shutdown port " + port + " is in use.");
            return false;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::stopServer, "ServerShutdownHook"));
        try {
            ConsoleOut.println("Starting the server from " + ServerConf.getServerHome() + " ...");
            // Persistence stand-in: opened from conf/ the way the command-line tools open it.
            PersistenceInitializer.initializeDB(System.getProperty("server.conf"));
            PersistenceInitializer.initializeMickey(true);
            initializeDiskSpaceMonitor();
            for (ServerConf.Entry entry : ServerConf.getModuleProcessors()) {
                Class<?> processorClass = Class.forName(entry.get("CLASSNAME"), true, serverLoader);
                // Entries of other kinds (the HA and failover hooks) are read by the persistence layer.
                if (ModuleStartStopProcessor.class.isAssignableFrom(processorClass)) {
                    ModuleStartStopProcessor moduleProcessor =
                            (ModuleStartStopProcessor) processorClass.getDeclaredConstructor().newInstance();
                    moduleProcessor.initialize();
                    moduleProcessor.preStartProcess();
                    synchronized (PROCESSORS) {
                        PROCESSORS.add(moduleProcessor);
                    }
                }
            }
            for (ServerConf.Entry entry : ServerConf.getServices()) {
                String name = entry.get("name");
                String className = entry.get("class");
                if (className == null) {
                    throw new IllegalStateException("Service " + name + " has no class in conf/services.xml");
                }
                name = name == null ? className.substring(className.lastIndexOf('.') + 1) : name;
                Service service = (Service) Class.forName(className, true, serverLoader).getDeclaredConstructor().newInstance();
                ConsoleOut.println("Starting service " + name + " ...");
                service.create(null);
                ServiceUtil.register(name, service);
                synchronized (STARTED) {
                    STARTED.add(name);
                }
                service.start();
            }
            List<ModuleStartStopProcessor> processors;
            synchronized (PROCESSORS) {
                processors = new ArrayList<>(PROCESSORS);
            }
            for (ModuleStartStopProcessor processor : processors) {
                processor.postStartProcess();
            }
            Messenger.publish("startupNotification", null);
            ConsoleOut.println("Server started in " + (System.currentTimeMillis() - begin) + " ms.");
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Server start failed", e);
            ConsoleOut.println("Server start failed: " + e);
            stopServer();
            return false;
        }
    }

    /** Blocks until the shutdown command arrives on the shutdown port (or, without one, forever). */
    private static void awaitShutdown() {
        String command = ServerConf.getShutdownCommand();
        while (shutdownSocket != null && !shutdownSocket.isClosed()) {
            try (Socket socket = shutdownSocket.accept()) {
                socket.setSoTimeout(10000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = reader.readLine();
                if (command.equals(line == null ? null : line.trim())) {
                    return;
                }
                LOGGER.log(Level.WARNING, "Ignored an invalid command on the shutdown port");
            } catch (SocketTimeoutException e) {
                LOGGER.log(Level.WARNING, "Shutdown port connection timed out");
            } catch (Exception e) {
                if (shutdownSocket == null || shutdownSocket.isClosed()) {
                    return;
                }
                LOGGER.log(Level.WARNING, "Shutdown port error", e);
            }
        }
        if (shutdownSocket == null) {
            try {
                Thread.currentThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops the services in reverse order, closes persistence and frees the shutdown port; runs once. */
    private static void stopServer() {
        if (!STOPPED.compareAndSet(false, true)) {
            return;
        }
        ConsoleOut.println("Stopping the server ...");
        try {
            Messenger.publish("SERVER_SHUTDOWN_NOTIFICATION", null);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Shutdown notification failed", e);
        }
        List<ModuleStartStopProcessor> processors;
        synchronized (PROCESSORS) {
            processors = new ArrayList<>(PROCESSORS);
            PROCESSORS.clear();
        }
        Collections.reverse(processors);
        for (ModuleStartStopProcessor processor : processors) {
            try {
                processor.stopProcess();
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Stop hook " + processor.getClass().getName() + " failed", e);
            }
        }
        List<String> names;
        synchronized (STARTED) {
            names = new ArrayList<>(STARTED);
            STARTED.clear();
        }
        Collections.reverse(names);
        for (String name : names) {
            try {
                Service service = ServiceUtil.lookup(name);
                service.stop();
                service.destroy();
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Service " + name + " did not stop cleanly", e);
            } finally {
                ServiceUtil.unregister(name);
            }
        }
        shutDownDiskSpaceMonitor();
        try {
            PersistenceInitializer.stopDB();
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Persistence did not close cleanly", e);
        }
        try {
            if (shutdownSocket != null) {
                shutdownSocket.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Closing the shutdown port", e);
        }
        ConsoleOut.println("Server stopped.");
    }

    /** Sends the shutdown command to a running server and waits (up to 2 minutes) until it is down. */
    private static void shutDownServer() throws Exception {
        int port = ServerConf.getShutdownPort();
        if (port <= 0 || checkShutdownListenerPort()) {
            ConsoleOut.println("The server is not running.");
            return;
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            out.write((ServerConf.getShutdownCommand() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        ConsoleOut.println("Shutdown command sent, waiting for the server to stop ...");
        long deadline = System.currentTimeMillis() + 120000L;
        while (!checkShutdownListenerPort() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        ConsoleOut.println(checkShutdownListenerPort() ? "Server stopped." : "The server is still stopping.");
    }

    private static void setIfAbsent(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }
}
