// Stand-in for the host framework's patch installer, console only. Arguments: -h <home>,
// -option i (install) or r (revert), -ppmPath <patch file>, -u <conf dir>, -c (console). A patch
// is a zip holding inf.xml (layout: see XmlParser) and the files it lists. Install runs the
// pre-install steps, backs up and replaces the listed files under the home directory, then runs the
// post-install steps; revert puts the backed-up files back.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.util.JarFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

public class UpdateManager {

    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());
    private static final Hashtable<String, String> PRODUCT_STATS = new Hashtable<>();
    private static final UpdateState STATE = new UpdateState();

    private final String home;
    private final String option;
    private final String ppmPath;

    public UpdateManager(String[] args) {
        String h = null;
        String o = "i";
        String p = null;
        for (int i = 0; i < args.length; i++) {
            String next = i + 1 < args.length ? args[i + 1] : null;
            if ("-h".equals(args[i])) {
                h = next;
            } else if ("-option".equals(args[i])) {
                o = next;
            } else if ("-ppmPath".equals(args[i])) {
                p = next;
            }
        }
        this.home = h != null ? h : UpdateManagerUtil.getHomeDirectory();
        this.option = o;
        this.ppmPath = p;
    }

    /** Writes the installer's log to logs/updatemanager.log under home. */
    public static void initLog(String home, String confDir) {
        try {
            Path logs = Paths.get(home, "logs");
            Files.createDirectories(logs);
            FileHandler handler = new FileHandler(logs.resolve("updatemanager.log").toString(), true);
            handler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(handler);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Installer log not opened under " + home, e);
        }
    }

    /** The installer has no window: it always runs on the console. */
    public static boolean isGUI() {
        return false;
    }

    public static void setProductStats(String key, String value) {
        PRODUCT_STATS.put(key, value);
    }

    public static Hashtable<String, String> getProductStats() {
        return PRODUCT_STATS;
    }

    public static String getProductStat(String key) {
        return PRODUCT_STATS.get(key);
    }

    public static UpdateState getUpdateState() {
        return STATE;
    }

    /** Runs the install or revert; the result is UpdateManagerUtil.getTaskStatus(). */
    public void init() {
        UpdateManagerUtil.setHomeDirectory(home);
        UpdateManagerUtil.setTaskStatus(false);
        STATE.errorCode = 0;
        try {
            if (ppmPath == null || !new File(ppmPath).isFile()) {
                fail(1, "No patch file " + ppmPath);
                return;
            }
            String name = new File(ppmPath).getName().replaceFirst("\\.[^.]*$", "");
            Path work = Paths.get(home, "Patch", name);
            Path backup = work.resolve("backup");
            JarFileUtil.extractJarFile(ppmPath, Collections.singletonList("inf.xml"), work.toFile());
            XmlData data = new XmlParser(work.resolve("inf.xml").toString()).getXmlData();
            UpdateManagerUtil.setXmlData(data);
            System.setProperty("server.dir", home);
            System.setProperty("backUpDir", Paths.get(home).relativize(backup).toString());
            if ("r".equals(option)) {
                runSteps(data.getPostInstallClasses(), false);
                restore(backup);
                runSteps(data.getPreInstallClasses(), false);
            } else {
                runSteps(data.getPreInstallClasses(), true);
                List<String> files = listedFiles(data);
                backUp(files, backup);
                JarFileUtil.extractJarFile(ppmPath, files, new File(home));
                runSteps(data.getPostInstallClasses(), true);
            }
            UpdateManagerUtil.setTaskStatus(true);
            ConsoleOut.println("Patch " + name + ("r".equals(option) ? " reverted" : " installed"));
        } catch (StepFailure e) {
            fail(e.code, e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Patch " + ppmPath + " failed", e);
            fail(2, e.toString());
        }
    }

    private static void fail(int code, String message) {
        STATE.errorCode = code;
        setProductStats("PRODUCT_ERROR", message);
        LOGGER.severe(message);
        ConsoleOut.println(message);
    }

    private static List<String> listedFiles(XmlData data) {
        List<String> files = new ArrayList<>();
        for (Object ctx : ((Map<?, ?>) data.getContextTable()).values()) {
            for (Object group : ((UpdateData) ctx).getContextVector()) {
                for (Object file : ((com.adventnet.tools.update.FileGroup) group).getFileNameVector()) {
                    files.add(file.toString());
                }
            }
        }
        return files;
    }

    private void backUp(List<String> files, Path backup) throws IOException {
        for (String f : files) {
            Path source = Paths.get(home, f);
            if (Files.isRegularFile(source)) {
                Path target = backup.resolve(f);
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void restore(Path backup) throws IOException {
        if (!Files.isDirectory(backup)) {
            throw new StepFailure(3, "No backup to revert from at " + backup);
        }
        try (Stream<Path> walk = Files.walk(backup)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                Path target = Paths.get(home).resolve(backup.relativize(p));
                Files.createDirectories(target.getParent());
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Steps come four entries each: class name, context, type, order. */
    private void runSteps(Object[] entries, boolean install) throws Exception {
        for (int i = 0; i < entries.length; i += 4) {
            String className = String.valueOf(entries[i]);
            if (className.isEmpty()) {
                continue;
            }
            Properties props = new Properties();
            props.setProperty("home", home);
            if (i + 1 < entries.length) {
                props.setProperty("context", String.valueOf(entries[i + 1]));
            }
            Object step = Class.forName(className).getDeclaredConstructor().newInstance();
            int code;
            if (step instanceof PrePostProcessInterface) {
                PrePostProcessInterface p = (PrePostProcessInterface) step;
                code = install ? p.install(props) : p.revert(props);
                if (code != 0) {
                    throw new StepFailure(code, className + ": " + p.getErrorMsg());
                }
            } else {
                Method m = step.getClass().getMethod(install ? "install" : "revert", Properties.class);
                Object r = m.invoke(step, props);
                code = r instanceof Integer ? (Integer) r : 0;
                if (code != 0) {
                    throw new StepFailure(code, className + " failed with " + code);
                }
            }
        }
    }

    /** State of the last install. */
    public static class UpdateState {
        private int errorCode;

        public int getErrorCode() {
            return errorCode;
        }
    }

    private static final class StepFailure extends IOException {
        private static final long serialVersionUID = 1L;
        private final int code;

        StepFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
