/*
 * Answers queries on backup archives: whether an entry exists, whether the archive is encrypted,
 * and reading a properties entry. The static initializer tries, by reflection, to build a
 * binary-backed archiver from the path that SevenZipUtils reports. If any step fails, the shared
 * field stays null and every method falls back to static SevenZipUtils calls. The fallback ignores
 * the password for the existence check and the entry list for the encryption check. Reflective
 * methods are looked up by exact name and parameter types on each call, so a signature change
 * surfaces as NoSuchMethodException there.
 */
package com.calvodex.ads.fw.db.backup;

import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupZipUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Set once by the static block; null selects the fallback path in every method.
	 */
	private static Object sevenZipArchiverObj = null;

	static {
		try {
			Class sevenZipArchiverClass = Class.forName("com.zoho.toolkit.commons.archive.SevenZip");
			Class sevenZipUtilsClass = Class.forName("com.zoho.framework.utils.archive.SevenZipUtils");
			// get7zPath and archiverBinary are static, hence the null invocation target.
			String archiver7zPath = (String) sevenZipUtilsClass.getMethod("get7zPath").invoke(null);
			sevenZipArchiverObj = sevenZipArchiverClass.getMethod("archiverBinary", Path.class).invoke(null,
					Paths.get(archiver7zPath));
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while initialize sevenZip utils : " + e.getMessage());
		}
	}

	static boolean isFileExistsInZip(String zipNameWithFullPath, String entryNameWithPackage, String archivePassword)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, IOException,
			InterruptedException {
		if (sevenZipArchiverObj != null) {
			Class<?> sevenZipArchiver = sevenZipArchiverObj.getClass();
			// new char[0].getClass() supplies the char[] parameter type. A null password throws
			// NullPointerException only on this path.
			Method method = sevenZipArchiver.getDeclaredMethod("isEntryExists",
					new Class[] { Path.class, String.class, new char[0].getClass() });
			return (Boolean) method.invoke(sevenZipArchiverObj, Paths.get(zipNameWithFullPath), entryNameWithPackage,
					archivePassword.toCharArray());
		} else {
			return SevenZipUtils.isFileExistsInZip(zipNameWithFullPath, entryNameWithPackage);
		}
	}

	public static boolean isZipFileEncrypted(String zipNameWithFullPath)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, IOException,
			InterruptedException {
		// Passes an empty list rather than naming any entry.
		return isZipFileEncrypted(zipNameWithFullPath, Collections.emptyList());
	}

	static boolean isZipFileEncrypted(String zipNameWithFullPath, String entriesNameWithPackage)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, IOException,
			InterruptedException {
		// Wraps a single entry name in a one-element list.
		return isZipFileEncrypted(zipNameWithFullPath, Arrays.asList(entriesNameWithPackage));
	}

	static boolean isZipFileEncrypted(String zipNameWithFullPath, List<String> entriesNameWithPackage)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, IOException,
			InterruptedException {
		if (sevenZipArchiverObj != null) {
			Class<?> sevenZipArchiver = sevenZipArchiverObj.getClass();
			Method method = sevenZipArchiver.getDeclaredMethod("isEncrypted", new Class[] { Path.class, List.class });
			return (Boolean) method.invoke(sevenZipArchiverObj, Paths.get(zipNameWithFullPath),
					entriesNameWithPackage);
		} else {
			return SevenZipUtils.isZipFileEncrypted(zipNameWithFullPath);
		}
	}

	static Properties readProperty(String zipNameWithFullPath, String entryNameWithPackage, String archivePassword)
			throws Exception {
		Properties readEntry = null;
		if (sevenZipArchiverObj != null) {
			try {
				// Turns the extracted entry's path into Properties; IOException is wrapped because
				// Function cannot throw checked exceptions.
				Function<Path, Properties> function = path -> {
					try {
						return FileUtils.readPropertyFile(path.toFile());
					} catch (IOException e1) {
						throw new RuntimeException("Problem while reading file", e1);
					}
				};
				Class<?> sevenZipArchiver = sevenZipArchiverObj.getClass();
				Method method = sevenZipArchiver.getDeclaredMethod("readEntry",
						new Class[] { Path.class, String.class, new char[0].getClass(), Function.class });
				// Unlike the other methods, the zip path is made absolute before the call.
				readEntry = (Properties) method.invoke(sevenZipArchiverObj, Paths.get(zipNameWithFullPath).toAbsolutePath(),
						entryNameWithPackage, archivePassword.toCharArray(), function);
			} catch (Exception e) {
				// Any failure, including a wrapped read error, is rethrown with this message and
				// the cause attached.
				throw new Exception("Problem while checking existance of file in zip.", e);
			}
		} else {
			readEntry = SevenZipUtils.readProperty(zipNameWithFullPath, entryNameWithPackage, archivePassword);
		}
		return readEntry;
	}
}
