/*
 * Reads patch settings from conf/PatchUpdateInfo.xml under the server.home directory once, when
 * the class loads, and then, at startup, places a combined patch jar first on the wrapper's Java
 * classpath. loadStartupPatch is the entry point: it compares the CRCs of the fjar files in the
 * fixes directory with those recorded in PatchVersions.json, and it rebuilds the jar through a
 * reflectively called createPatchToLoad only when no record exists or the record differs. The jar
 * is copied under a timestamped name into the fixes folder and the wrapper's classpath lines are
 * rewritten. When there are no fixes, the fix entry is removed and later entries are renumbered.
 * Either change is followed by WrapperManager.restart(). All methods read the static
 * configProperties and flags filled by initProperties.
 */
package com.calvodex.ads.startup.util;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchHandler {
    /**
     * Name of the JSON file that maps each fjar file name to its CRC. It lives inside the fixes
     * folder, and cleanPatch never deletes it.
     */
    private static final String PATCH_VERSIONS = "PatchVersions.json";
    /**
     * Holds every name/value pair read from the Property elements. It stays empty when the XML is
     * absent, and then isConfigured stays false.
     */
    private static JSONObject configProperties = new JSONObject();
    private static final String WRAPPER_PATH = "WRAPPER_PATH";
    private static final String WRAPPER_EXE = "WRAPPER_EXE";
    private static final String LIB_PATH = "LIB_PATH";
    /**
     * Set only after every Property element has parsed, and checked by loadStartupPatch before it
     * touches any file.
     */
    private static boolean isConfigured = false;
    /**
     * True once WRAPPER_PATH is present. Without it, loadStartupPatch returns at once because
     * there is no wrapper file to edit.
     */
    private static boolean isWrapperConfigEnabled = false;
    /**
     * True once WRAPPER_EXE is present. It switches how modifyWrapperClasspath computes the "../"
     * prefix of the patch path.
     */
    private static boolean isWrapperExeEnabled = false;
    /**
     * Folder under server.home that holds the copied patch jars. The form "/name/" is also the
     * marker that identifies the patch entry among the wrapper classpath lines.
     */
    private static String fixesFolderName = "meonefix";

    static {
        // Runs initProperties at class load, so configProperties and the flags are filled before
        // any call to loadStartupPatch.
        initProperties();
    }

    /**
     * Parses each Property element into configProperties and sets the flags from the keys found.
     * Calling it again adds or overwrites entries, but never clears a flag.
     */
    public static void initProperties() {
        try {
            // The config is optional: if this file does not exist, nothing is loaded and every
            // later step is skipped.
            File config = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "PatchUpdateInfo.xml");
            if (config.exists()) {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(config);
                doc.getDocumentElement().normalize();

                NodeList propertyNodes = doc.getElementsByTagName("Property");

                for (int i = 0; i < propertyNodes.getLength(); i++) {
                    Node baseNode = propertyNodes.item(i);
                    // Each Property needs both name and value attributes. A missing one throws
                    // NullPointerException, which is caught below; entries stored before it are
                    // kept, but isConfigured stays false.
                    String propertyName = baseNode.getAttributes().getNamedItem("name").getNodeValue();
                    String propertyValue = baseNode.getAttributes().getNamedItem("value").getNodeValue();

                    // Normalize path separators (except a leading one) to the platform separator
                    propertyValue = propertyValue.replaceAll("(?<!^)([\\\\/])", Matcher.quoteReplacement(File.separator));

                    // A later duplicate name overwrites an earlier one. After normalization,
                    // "lib/ext" on Windows becomes "lib\ext", while a leading separator is left
                    // unchanged.
                    configProperties.put(propertyName, propertyValue);
                }
                
                if (configProperties.has(WRAPPER_PATH)) {
                    isWrapperConfigEnabled = true;
                }

                if (configProperties.has(WRAPPER_EXE)) {
                    isWrapperExeEnabled = true;
                }

                if (configProperties.has("FIXES_FOLDER_NAME")) {
                    fixesFolderName = configProperties.optString("FIXES_FOLDER_NAME", "meonefix");
                }

                // Reached only when every Property element parsed without an exception.
                isConfigured = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the patch jar must be rebuilt, and it restarts the wrapper process whenever
     * the wrapper config file was rewritten. Every exception is printed and swallowed, so startup
     * continues.
     */
    public static void loadStartupPatch() {
        try {
            // Without a loaded config and WRAPPER_PATH there is no wrapper file to edit, so
            // nothing is done.
            if (!isConfigured || !isWrapperConfigEnabled) {
                return;
            }
            File source = new File(System.getProperty("server.home") + File.separator + "fixes");//fixes dir path
            File mdestn = new File(System.getProperty("server.home") + File.separator + configProperties.optString(LIB_PATH, null) + File.separator + "fix");
            File adsdestn = new File(System.getProperty("server.home") + File.separator + fixesFolderName);
            File versions = new File(System.getProperty("server.home") + File.separator + fixesFolderName + File.separator + PATCH_VERSIONS);
            // patch.jar is the build target. It is deleted below, so its existence after the build
            // shows that this run produced it.
            File patch =  new File(mdestn.getPath() + File.separator + "patch.jar");
            if (!mdestn.exists()) {
                mdestn.mkdir();
            }
            if (!adsdestn.exists()) {
                adsdestn.mkdir();
            }
            if (patch.exists()) {
                patch.delete();
            }
            //Load the patch from fixes dir if exists
            if (source.exists()) {
                File[] srcFiles = source.listFiles();
                if (srcFiles != null && srcFiles.length > 0) {
                    // Removes stale patch jars from the fixes folder before the comparison,
                    // keeping only the jar the current classpath.1 entry points to and the
                    // versions file.
                    cleanPatch();
                    JSONObject currentVersion = new JSONObject();
                    for (File currentFile : srcFiles) {
                        // Only names ending in "fjar" are recorded, and checkForDiff applies the
                        // same filter.
                        if (currentFile.getName().endsWith("fjar")) {
                            currentVersion.put(currentFile.getName(), FileUtil.determineCRC(currentFile));   
                        }
                    }
                    // When a record exists and every CRC and the file count match, the wrapper
                    // config already points to a matching jar, so the method returns without a
                    // rebuild or restart.
                    if (versions.exists() && !checkForDiff(source, versions)) {
                        return; //No changes to fixes.
                    }
                    if (!versions.exists()) {
                        versions.createNewFile();
                    }
                    // The new CRC map replaces the old record before the jar is built.
                    FileWriter fileWriter = new FileWriter(versions);
                    fileWriter.write(currentVersion.toString());
                    fileWriter.flush();
                    fileWriter.close();
                    List<String> contextList = new ArrayList<>();
                    contextList.add("lib_fix");
                    // createPatchToLoad(File sourceDir, File targetJar, List contexts) is looked
                    // up by reflection and invoked as a static method with the single context
                    // "lib_fix". getDeclaredMethod plus setAccessible allows the call even if the
                    // method is not public.
                    Class patchUpdater = Class.forName("com.adventnet.mfw.PatchUpdater");
                    Class[] cArg = new Class[3];
                    cArg[0] = File.class;
                    cArg[1] = File.class;
                    cArg[2] = List.class;
                    Method createPatch = patchUpdater.getDeclaredMethod("createPatchToLoad",cArg);
                    createPatch.setAccessible(true);
                    createPatch.invoke(null,source,patch,contextList);
                    if (patch.exists()) {
                        // The timestamp gives each build a new file name. The new classpath line
                        // therefore differs from the current one, and modifyWrapperClasspath does
                        // not return early through its endsWith check.
                        File newPatch = new File(adsdestn.getPath() + File.separator + "patch_" + System.currentTimeMillis() + ".jar");
                        FileUtils.copyFile(patch, newPatch);
                        // Restarts only when the wrapper file was actually rewritten, so the JVM
                        // starts again with the new classpath.
                        if (modifyWrapperClasspath(newPatch)) {
                            WrapperManager.restart();
                        }
                    } else {
                        // The build produced no jar, so any existing fix entry is taken out of the
                        // classpath instead.
                        if (revertOriginalWrapper()) {
                            WrapperManager.restart();
                        }
                    }
                } else {
                    // The fixes directory exists but is empty or cannot be listed, so the fix
                    // entry is removed. If none was present, the copied jars and their folder are
                    // deleted instead.
                    if (revertOriginalWrapper()) {
                        WrapperManager.restart();
                    } else {
                        File[] adsFiles = adsdestn.listFiles();
                        for (File currentFile : adsFiles) {
                            currentFile.delete();
                        }
                        adsdestn.delete();
                    }
                }
            } else {
                if (revertOriginalWrapper()) {
                    WrapperManager.restart();
                } else {
                    File[] adsFiles = adsdestn.listFiles();
                    for (File currentFile : adsFiles) {
                        currentFile.delete();
                    }
                    adsdestn.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first wrapper.java.classpath.1 line. If it points into the fixes folder, every
     * file in that folder except the referenced jar and PatchVersions.json is deleted; otherwise
     * nothing is deleted.
     */
    private static void cleanPatch() {
        try {
            String fileName = System.getProperty("server.home") + File.separator + configProperties.optString(WRAPPER_PATH, null);
            File file = new File(fileName);
            List<String> lines = FileUtils.readLines(file);
            for (int i=0; i <= lines.size() - 1; i++) {
                String line = lines.get(i).trim();
                if (line.startsWith("wrapper.java.classpath.1")) {
                    if (!line.contains("/" + fixesFolderName + "/")) {
                        break;
                    } else {
                        String[] props = line.split("=");
                        // For "wrapper.java.classpath.1=../meonefix/patch_123.jar", props[1] is
                        // the value, and patch becomes "patch_123.jar".
                        String patch = props[1].substring(props[1].lastIndexOf("/") + 1, props[1].length());
                        File adsdestn = new File(System.getProperty("server.home") + File.separator + fixesFolderName);
                        File[] fileList = adsdestn.listFiles();
                        if (fileList != null) {
                            for (File currentFile : fileList) {
                                if (!patch.equals(currentFile.getName()) && !currentFile.getName().equals(PATCH_VERSIONS)) {
                                    currentFile.delete();
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the given jar classpath entry 1 and shifts the existing entries down by one. It
     * returns true only when the wrapper file was written, which the caller uses to decide on a
     * restart.
     */
    private static boolean modifyWrapperClasspath(File patch) {
        boolean isModified = false;
        try {
            String fileName = System.getProperty("server.home") + File.separator + configProperties.optString(WRAPPER_PATH, null);
            File file = new File(fileName);
            List<String> lines = FileUtils.readLines(file);
            String previousLine = null;
            String patchPath = "";

            // Adds one "../" for each separator in WRAPPER_EXE after its first character.
            // "bin\wrapper.exe" on Windows gives "../", and a leading separator is not counted.
            if (isWrapperExeEnabled) {
                String wrapperExePath = configProperties.optString(WRAPPER_EXE, null);
                int count = 0;
                for (int i=1; i < wrapperExePath.length(); i++) {
                    if (wrapperExePath.charAt(i) == File.separatorChar) {
                        patchPath = patchPath + "../";
                    }
                }
            } else {
                // Without WRAPPER_EXE, the patch path is taken as one level above the wrapper's
                // working directory.
                patchPath = "../";
            }
            
            // For example, with the default folder this gives "../meonefix/patch_123.jar", using
            // forward slashes as the wrapper file does.
            patchPath = patchPath + fixesFolderName + "/" + patch.getName();

            // Next number given to a shifted classpath entry: the patch takes 1, and the old
            // entries become 2, 3 and so on.
            int classPathNum = 2;
            // Trace for [cp.1=x, cp.2=y, other]: at i=0, cp.1 becomes the patch and x is carried;
            // at i=1, the line becomes cp.2=x and y is carried; at i=2, the line becomes cp.3=y
            // and "other" is carried. That line is appended after the loop.
            for (int i=0; i <= lines.size() - 1; i++) {
                String line = lines.get(i).trim();
                if (line.startsWith("wrapper.java.classpath") && !isModified) {
                    // The first classpath line already names this exact jar, so nothing is written
                    // and no restart follows.
                    if (line.endsWith(patchPath)) {
                        return false;
                    } else if (line.contains("/" + fixesFolderName + "/")) {
                        lines.set(i, "wrapper.java.classpath.1=" + patchPath);
                        isModified = true;
                        break;
                    } else {
                        previousLine = line;
                        lines.set(i, "wrapper.java.classpath.1=" + patchPath);
                        isModified = true;
                    }
                } else if (previousLine != null && previousLine.startsWith("wrapper.java.classpath")) {
                    String[] props = previousLine.split("=");
                    // A value that itself contains "=" splits into more than two parts, so the
                    // line is left as the file had it and the carried entry is dropped.
                    if (props.length == 2) {
                        /**
                         * Bk prop name and change the number order
                         * Ex
                         * wrapper.java.classpath.2=path1
                         * wrapper.java.classpath.3=path2
                         */
                        String finalPath = "wrapper.java.classpath." + classPathNum++ + "=" + props[1];
                        lines.set(i, finalPath);
                    }
                    previousLine = line;
                } else if (isModified) {
                    lines.set(i, previousLine);
                    previousLine = line;
                }
            }

            // The last carried line fell off the end of the list, so it is renumbered if it is a
            // classpath entry and appended.
            if (previousLine != null) {
                if (previousLine.startsWith("wrapper.java.classpath")) {
                    String[] props = previousLine.split("=");
                    if (props.length == 2) {
                        //Bk the prop name with the correct number.
                        previousLine = "wrapper.java.classpath." + classPathNum + "=" + props[1];
                    }
                }
                lines.add(previousLine);
            }

            if (isModified) {
                // The backup is made only when none exists, so it keeps the state from before the
                // first patch and later runs never overwrite it.
                String backupFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "wrapper_original.conf";
                File backup = new File(backupFileName);
                if (!backup.exists()) {
                    FileUtils.copyFile(file, backup);
                }
                FileUtils.writeLines(file, lines);
            }
        } catch (Exception e) {
            // Any failure reports no change, so the caller does not restart on a half-done edit.
            isModified = false; 
            e.printStackTrace();
        }
        return isModified;
    }


    /**
     * Drops the classpath entry that points into the fixes folder and lowers the number of each
     * classpath entry after it by one. It returns true when the file was rewritten.
     */
    private static boolean revertOriginalWrapper() {
        boolean isModified = false;
        try {
            String fileName = System.getProperty("server.home") + File.separator + configProperties.optString(WRAPPER_PATH, null);
            File file = new File(fileName);
            List<String> lines = FileUtils.readLines(file);
            boolean doUpdate = false;
            for (int i=0; i <= lines.size() - 1; i++) {
                String line = lines.get(i).trim();
                if (line.startsWith("wrapper.java.classpath")) {
                    if (line.contains("/" + fixesFolderName + "/")) {
                        lines.remove(i); //drop the fix entry
                        line = lines.get(i).trim();
                        isModified = true;
                        doUpdate = true;
                    }

                    if (doUpdate && line.startsWith("wrapper.java.classpath")) {
                        String[] props = line.split("=");
                        // The number comes from every digit in the name.
                        // "wrapper.java.classpath.3" yields 3, and the line becomes
                        // "wrapper.java.classpath.2=...".
                        props[0] = props[0].substring(0, props[0].lastIndexOf(".") + 1) + (Integer.parseInt(props[0].replaceAll("[^0-9]",""))-1);
                        String finalPath = props[0] + "=" + props[1];
                        lines.set(i, finalPath);
                    }
                }
            }
            // The file is written only when an entry was removed, so a config without a fix entry
            // stays untouched.
            if (isModified) {
                FileUtils.writeLines(file, lines);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isModified;
    }

    /**
     * Returns true when any fjar's CRC differs from the recorded one, or when the count of fjar
     * files differs from the number of recorded entries. It returns false when all match, when the
     * directory is empty or cannot be listed, or on any error.
     */
    private static boolean checkForDiff(File fixesDir, File versionJSON) {
        try {
            File[] patchList = fixesDir.listFiles();
            if (patchList != null && patchList.length > 0) {
                int fileCount = 0;
                JSONObject existingVersion = new JSONObject(FileUtil.getFileContent(versionJSON.getPath(), null));
                for (File currentFile : patchList) {
                    long checkSum = FileUtil.determineCRC(currentFile);  
                    if (currentFile.getName().endsWith("fjar")) {  
                        fileCount++;
                        // optLong gives 0 for a name missing from the record, so a new fjar counts
                        // as a mismatch unless its CRC is 0.
                        if (existingVersion.optLong(currentFile.getName()) != checkSum) {//CRC mismatch
                            return true;
                        }
                    }
                }
                // For example, if the record holds a.fjar and b.fjar but only an unchanged a.fjar
                // remains, fileCount is 1 against 2, so this reports a difference.
                if (existingVersion.length() == fileCount) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
