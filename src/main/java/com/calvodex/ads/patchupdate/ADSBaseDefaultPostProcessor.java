/*
 * Helper routines for a patch-update post-processor, all working under the product home directory
 * taken from the product.home or server.home system property. Settings in conf/product.conf,
 * loaded by getBuildProperties, decide which steps act: the processor architecture controls
 * copying native libraries, and the default locale controls an edit to the web client's
 * index.html. The other steps copy and remove folders under that home. Most failures are logged or
 * printed rather than thrown, so callers carry on after a failed step.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.persistence.DefaultPostProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class ADSBaseDefaultPostProcessor extends DefaultPostProcessor {
    private static Logger out = Logger.getLogger(ADSDefaultPostProcessor.class.getName());

    /**
     * Acts only when product.conf sets product.processor_architecture to exactly "64". In that
     * case each entry of lib/native/system64 is copied one level up into lib/native, replacing
     * files of the same name.
     */
    protected void copyDlls_x64() throws Exception {
        Properties buildProperties = getBuildProperties();
        String processorArchitecture = buildProperties.getProperty("product.processor_architecture");
        if (processorArchitecture != null && processorArchitecture.equals("64")) {
            out.log(Level.INFO, "Copying 64 bit Dlls");
            String productHome = getProductHome();
            String srcPath = productHome + File.separator + "lib" + File.separator + "native" + File.separator + "system64";
            String destPath = productHome + File.separator + "lib" + File.separator + "native";
            File srcFile = new File(srcPath);
            File destFile = new File(destPath);
            if (srcFile.exists()) {
                String[] filesExists = srcFile.list();
                for (int i = 0; i < filesExists.length; i++) {
                    // copyFile reports a failure as false instead of throwing, so one failed entry
                    // is logged and the loop moves on to the rest.
                    boolean copied = copyFile(new File(srcFile, filesExists[i]), new File(destFile, filesExists[i]));
                    if(!copied){
                        out.log(Level.INFO,"File not copied::"+filesExists[i]);
                    }
                }
            } else {
                out.log(Level.INFO, "Directory :" + srcPath + " does not exists..");
            }
        }
    }

    public boolean copyFile(File srcFile, File destFile) {
        boolean result = true;
        try {
            FileUtils.copyFile(srcFile, destFile);
        } catch (Exception ex) {
            out.log(Level.INFO, "File not copied : " + srcFile.getName());
            result = false;
        }
        return result;
    }

    /**
     * Prefers product.home and falls back to server.home. Every path built in this class starts
     * from this value.
     */
    protected String getProductHome() {
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }

    /**
     * Overwrites conf/product.conf with the given properties only when that file already exists;
     * otherwise nothing is written. The file is written with no header comment.
     */
    public void updateBuildProperty(Properties properties) {
        String productHome = getProductHome();
        String fileHome = productHome + File.separator + "conf";
        try {
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                properties.store(new FileOutputStream(installFile), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty Properties when product.conf is missing or cannot be read, so callers get
     * null from getProperty rather than an exception.
     */
    public Properties getBuildProperties() {
        String productHome = getProductHome();
        String fileHome = productHome + File.separator + "conf";
        Properties installProp = new Properties();
        try {
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return installProp;
    }
    
    /**
     * Each entry is a path relative to the product home, for example "resources/x" becomes
     * "<home>/resources/x". forceDelete removes directories recursively.
     */
    public void deleteFiles(JSONArray files) {
		try {
			String productHome = getProductHome();
			String serverDir = productHome + File.separator;
			for (int i = 0; i < files.length(); i++) {
				// The per-entry try lets one failed delete be printed while the remaining entries
				// are still processed.
				try {
					String path = serverDir + files.optString(i, null);
					out.log(Level.INFO, "File/folder path : " + path);
					File file = new File(path);
					if (file.exists()) {
						FileUtils.forceDelete(file);
						out.log(Level.INFO, "File/folder has been deleted : " + file);
					} else {
						out.log(Level.INFO, "File/folder does not exists : " + file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void updateExtendedResourceBundle(String buildType) {
        try {
            // Collapses edition-specific names, for example "IAM_Trial" becomes "IAM" and
            // "Compliance_Std" becomes "Compliance"; any other value is kept unchanged.
            buildType = (buildType.startsWith("IAM_")) ? "IAM" : (buildType.startsWith("Compliance_")) ? "Compliance" : buildType;
            // deleteFiles resolves its paths against the product home, so keep a relative form as well
            String extPropRelDir = "resources" + File.separator + "ad360" + File.separator + "extended" + File.separator + "product" + File.separator;
            String $extendendPropDir = getProductHome() + File.separator + extPropRelDir;
            
            // Merges the matching edition folder's files into the shared product folder,
            // overwriting same-named files. This only happens for the IAM or Compliance build
            // types and only if that folder exists.
            if((buildType.equalsIgnoreCase("IAM") || buildType.equalsIgnoreCase("Compliance")) && new File($extendendPropDir + buildType).exists()){
                FileUtils.copyDirectory(new File($extendendPropDir + buildType), new File($extendendPropDir));
            }
            JSONArray extPropDirs = new JSONArray();
            extPropDirs.put(extPropRelDir + "IAM");
            extPropDirs.put(extPropRelDir + "Compliance");
            // Both edition folders are removed whatever the build type, so after a run only the
            // merged product folder remains.
            deleteFiles(extPropDirs);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void updateJapaneseInitializeText() {
        try {
            Properties buildProperties = getBuildProperties();
            // containsKey guards the equals call, because getProperty would return null for a
            // missing key.
            if(buildProperties.containsKey("product.default_locale") && buildProperties.getProperty("product.default_locale").equals("ja_JP")) {
                out.log(Level.INFO, "Going to add css class jp in index.html");
                Path path = Paths.get(getProductHome() + File.separator + "webapps" + File.separator + "ads" + File.separator + "webclient" + File.separator + "index.html");
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                // replaceAll treats the first argument as a regex. Each call appends another "
                // jp", because the result still contains progress-status.
                content = content.replaceAll("progress-status", "progress-status jp");
                Files.write(path, content.getBytes(charset));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
