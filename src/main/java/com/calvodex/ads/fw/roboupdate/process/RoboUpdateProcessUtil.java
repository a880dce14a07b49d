/*
 * Static helpers for a patch-update process that work on files under the "server.home" directory.
 * They read the product build number from conf/product.conf, read a JSON array of patch entries
 * and pick the one with the lowest BUILD_NO, and extract conf/RoboUpdaterInfo.xml from a
 * downloaded patch archive. They also keep a JSON key-value store that the static initializer
 * loads once from Patch/RoboUpdateTemp/RoboUpdateTemp.json. Each change to that store rewrites the
 * whole file. Most methods log or print exceptions and return null instead of throwing;
 * getParserFilePath rethrows ZipException.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.tools.update.util.JarFileUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RoboUpdateProcessUtil {

	/**
	 * Relative to server.home; the leading separator lets callers simply concatenate homeDir with
	 * these paths.
	 */
	public static String roboUpdateConfTempDir = File.separator+"Patch"+File.separator+"RoboUpdateTemp";
	public static String tempPropertiesFile = roboUpdateConfTempDir + File.separator +"RoboUpdateTemp.json";
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Shared in-memory copy of the temp JSON file; it stays null until the file is loaded or a
	 * value is first set.
	 */
	private static JSONObject roboUpdateTemp = null;
	public static PrintStream out;
	
	static{
		FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
		// Autoflush is on, so each println is flushed despite the 128-byte buffer.
		out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);
		String homeDir = System.getProperty("server.home");
		try {
			File file = new File(homeDir + tempPropertiesFile);
			if(file.exists()){
				logger.log(Level.INFO, "Going to load props1");
				String propsContent = getFileContent(homeDir + tempPropertiesFile, null);
				// Loaded only once, when the class loads; later edits to the file made outside
				// this class are not seen.
				roboUpdateTemp = new JSONObject(propsContent);
				logger.log(Level.INFO, "loaded RU TempProps : "+roboUpdateTemp);
			}else{
				logger.log(Level.INFO, "File " + homeDir + tempPropertiesFile +" does not exists");
			}
		}catch(Exception e){
			logger.log(Level.INFO, " ", e);
		}
	}
	
	public static void printMessage(String msg){
		out.println(msg);
	}
	
	public static Properties convertStringToProperties(String content) {
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(content));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	public static String convertPropertiesToString(Properties prop) {
		String result = null;
		try {
			StringWriter writer = new StringWriter();
			// Properties.list writes a listing header and cuts values longer than 40 characters,
			// so the result cannot be parsed back by convertStringToProperties without loss.
			prop.list(new PrintWriter(writer));
			result = writer.getBuffer().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static JSONArray getPPMDetailsFromFile(){
		JSONArray arr = null;
		String homeDir = System.getProperty("server.home");
		// With File(parent, child) the leading slash in the child still resolves under homeDir.
		File file = new File(homeDir, "/Patch/RoboUpdatePPMInfo.json");
		try{
			if(file.exists()){
				String jsonString = FileUtils.readFileToString(file, "UTF-8");
				arr = new JSONArray(jsonString);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return arr;
	}
	
	public static JSONObject getPatchForUpdateFromFile(){
		Long productBuildNo = Long.parseLong(getBuildNumber());
		JSONArray arr = getPPMDetailsFromFile();
		logger.log(Level.INFO, "getPatchForUpdateFromFile productBuildNo : "+productBuildNo+" : "+arr);
		JSONObject patchDetails = null;
		try{
			// A missing file gives a null array, so the loop is skipped and null is returned.
			for(int i=0; arr != null && i < arr.length(); i++){
				JSONObject buildJson = arr.optJSONObject(i);
				Long buildNo = buildJson.optLong("BUILD_NO");
				// Replaces the choice only when the new BUILD_NO is strictly lower, so the
				// smallest build wins and ties keep the first; for example, 5100, 5050, 5200
				// selects 5050.
				if((patchDetails == null) || (patchDetails.optLong("buildNo") > buildNo)){

					patchDetails = new JSONObject();
					patchDetails.put("buildNo", buildJson.get("BUILD_NO"));
					patchDetails.put("baseBuild", buildJson.get("BASE_BUILD"));
					patchDetails.put("productId", buildJson.get("PRODUCT_ID"));
					patchDetails.put("patchFile", buildJson.get("PPM_URL"));
					patchDetails.put("version", buildJson.get("PRODUCT_VERSION"));
					patchDetails.put("status", buildJson.get("STATUS"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return patchDetails;
	}
	
	public static String getBuildNumber(){
		FileInputStream productConf = null;
 		Properties productDetails = new Properties();
 		try {
 			String fileHome = System.getProperty("server.home") + File.separator + "conf";
 			File productFile = new File(fileHome + File.separator +  "product.conf");
 			if(productFile.exists()){
 				productConf = new FileInputStream(productFile);
 				productDetails.load(productConf);
 			}
 		} catch (Exception ex) {
 			logger.log(Level.INFO, " ", ex);
 		} finally {
 			if (productConf != null){
 				try{
 					productConf.close();
 				}catch(Exception e){
 					logger.log(Level.INFO, " ", e);
 				}
 			}
 		}
		// Null when the file or the key is absent.
		return productDetails.getProperty("product.build_number");
 	}
	
	public static String getParserFilePath(JSONObject patchDetails, String tempPPMDir) throws ZipException{
		String fileName = null;
		try{
			if(patchDetails != null){
				String ppmPatch = patchDetails.optString("patchFile", null);
				// Keeps the last path segment, so "dir/sub/p.ppm" gives "p.ppm"; a missing
				// patchFile makes substring fail, which the generic catch turns into a null
				// result.
				String ppmFileName = ppmPatch.substring(ppmPatch.lastIndexOf("/") + 1);
				String userHome = System.getProperty("user.dir");
				// The install root is the parent of user.dir, split on a backslash, so
				// "C:\\App\\bin" gives "C:\\App"; with no backslash, substring(0, -1) throws and
				// the method returns null.
				int lastSeparatorIndex = userHome.lastIndexOf("\\");
				String homeDir = userHome.substring(0, lastSeparatorIndex);
				String patchLocation = homeDir + "/Patch/Roboupdate" ;
				File file = new File(patchLocation + File.separator+ppmFileName);
				if(file.exists()){
					ArrayList<String> filesToExtract = new ArrayList<String>();
					filesToExtract.add("conf/RoboUpdaterInfo.xml");
					JarFileUtil.extractJarFile(patchLocation + File.separator+ppmFileName, filesToExtract , new File(tempPPMDir));
					// The path is relative to homeDir, so the existence check below only passes
					// when tempPPMDir is homeDir/Patch/Roboupdate/temp.
					fileName = "/Patch/Roboupdate" + File.separator + "temp"+File.separator+"conf"+File.separator+"RoboUpdaterInfo.xml";
					File tempFile = new File(homeDir+File.separator+fileName);
					logger.log(Level.INFO, "FileName : "+fileName+" : "+tempFile.exists());
					fileName = tempFile.exists() ? fileName : null;
				}
			}
		}
		catch(ZipException ze){
			logger.log(Level.INFO, "Exception while extracting ppm :: Removing corrupted file. Caused by: ", ze);
			throw ze;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
		return fileName;
	}
	
	/**
	 * Updates the shared object and then persists the whole object, so the file always mirrors
	 * memory after a set.
	 */
	public static void setRUTempProp(String key, String value) throws Exception{
		if(roboUpdateTemp == null){
			roboUpdateTemp = new JSONObject();
		}
		roboUpdateTemp.put(key, value);
		writeToFile(roboUpdateTemp.toString(), tempPropertiesFile);
	}
	
	public static String getRUTempProp(String key){
		if(roboUpdateTemp != null && roboUpdateTemp.has(key)){
			// optString turns non-string values into their string form.
			return roboUpdateTemp.optString(key);
		}
		return null;
	}
	
	public static JSONObject getRUTempProp(){
		// Returns the live shared object; changes made through it are not written to disk until
		// another setter runs.
		return roboUpdateTemp;
	}
	
	public static void clearRUTempProp(){
		// When nothing was ever loaded or set, the cache stays null and no file is written.
		if(roboUpdateTemp != null){
			roboUpdateTemp = new JSONObject();
			writeToFile(roboUpdateTemp.toString(), tempPropertiesFile);
		}
	}
	
	public static void removeRUTempProp(String key){
		if(roboUpdateTemp != null && roboUpdateTemp.has(key)){
            roboUpdateTemp.remove(key);
            writeToFile(roboUpdateTemp.toString(), tempPropertiesFile);
        }
	}
	
	public static void writeToFile(String content, String fileLocation){
		String homeDir = System.getProperty("server.home");
		// fileLocation is resolved against server.home.
		File file = new File(homeDir, fileLocation);
		try{
			// Creates the fixed temp directory whatever fileLocation is; the boolean result is
			// ignored, so a failed mkdirs shows up only as a later write exception.
			isValidLocation(homeDir + File.separator + "Patch" + File.separator + "RoboUpdateTemp");
			if(!file.exists()){
				file.createNewFile();
			}
			// FileWriter truncates the file, so the content replaces the previous contents
			// completely.
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
		}catch (Exception e){
			logger.log(Level.INFO, "Exception while writing file(RoboUpdateProcessUtil) ", e);
		}
	}

	public static boolean isValidLocation(String dir){
		File f = new File(dir);
		// True if the directory already exists or was just created, including any missing parents.
		return f.isDirectory() || f.mkdirs();
	}

	/**
	 * Lines are joined without newlines, and the method returns null if reading fails. With a
	 * delimiter it copies only the block from the first line that contains it through the line
	 * that contains "/" plus the delimiter, both inclusive. For example, "item" with lines
	 * "<item>", "a", "</item>" gives "<item>a</item>".
	 */
	public static String getFileContent(String filePath, String delimiter) {
		BufferedReader bufRead = null;
		String ret = null;
		try {
			StringBuffer outBuf = new StringBuffer();
			File file = new File(filePath);
			new FileReader(file);
			InputStreamReader is = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
			bufRead = new BufferedReader(is);
			String line = bufRead.readLine();
			boolean startWrite = false;
			while (line != null) {
				if (delimiter == null || delimiter.equals("")) {
					outBuf.append(line);
				} else {
					if (line.contains(delimiter)) {
						startWrite = true;
					}
					if (startWrite) {
						outBuf.append(line);
					}
					// Checked after the append so that the closing line is kept in the output.
					if (line.contains("/" + delimiter)) {
						startWrite = false;
					}
				}
				line = bufRead.readLine();
			}
			ret = outBuf.toString();
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
		} finally {
			try {
				if (bufRead != null) {
					bufRead.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error : " + e);
			}
		}
		return ret;
	}
	

}
