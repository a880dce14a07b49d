package com.calvodex.ads.fw.common.security;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Path checks done before handing out file handles, deleting or unzipping. A list that is null
 * means "no rule"; an empty list means "nothing matches". Every rejection that throws uses status
 * code 7434.
 */
public class SecurityFileUtil {

	private static final Logger LOGGER = Logger.getLogger(SecurityFileUtil.class.getName());

	/**
	 * Checking whether the filepath matches with the given whitelist path
	 *
	 * @param file     filepath to be checked
	 * @param pathList list of whiteList paths
	 * @return true if path match the whitelisted path else return false
	 */
	public static boolean isFilePathMatched(File file, ArrayList<String> pathList) {
		String filePath = null;
		try {
			// If the canonical path can't be read, filePath stays null and the overload below
			// returns false, so the failure counts as "not matched".
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error while getting filepath : ", e);
		}
		return isFilePathMatched(filePath, pathList);
	}

	/**
	 * Checking whether the filepath matches with the given whitelist path
	 *
	 * @param filePath  filepath to be checked
	 * @param whiteList whitelist path
	 * @return true if path match the whitelisted path else return false
	 */
	public static boolean isFilePathMatched(String filePath, String... whiteList) {

		// Copied into an ArrayList only because the list overload takes ArrayList. An empty
		// varargs call matches nothing.
		ArrayList<String> pathList = new ArrayList<>(Arrays.asList(whiteList));
		return isFilePathMatched(filePath, pathList);
	}

	/**
	 * Checking whether the filepath matches with the given whitelist path
	 *
	 * @param filePath filepath to be checked
	 * @param pathList list of whiteList paths
	 * @return true if path match the whitelisted path else return false
	 */
	public static boolean isFilePathMatched(String filePath, ArrayList<String> pathList) {

		boolean isMatched = false;
		try {
			// A null path matches nothing and is not an error. A null list is only touched when
			// the path is non-null.
			if (filePath != null) {
				// The canonical form drops "." and ".." segments, so "/data/app/../etc" is
				// compared as "/etc" and not as a path under "/data/app".
				filePath = Paths.get(filePath).toFile().getCanonicalPath();
				for (String path : pathList) {
					String allowedPath = new File(path).getCanonicalPath();
					// A canonical root such as "/" already ends with the separator. Appending
					// another would give "//", which no child path starts with.
					String allowedPrefix = allowedPath.endsWith(File.separator) ? allowedPath : allowedPath + File.separator;
					// Equal to the allowed path, or below it by whole segments. With "/data/app"
					// allowed, "/data/app" and "/data/app/x" match but "/data/apple" does not,
					// because the prefix is "/data/app/".
					if (filePath.equals(allowedPath) || filePath.startsWith(allowedPrefix)) {
						isMatched = true;
						break;
					}
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error while checking isFilePathMatched : ", e);
		}
		return isMatched;
	}

	/**
	 * Checking whether the filepath matches with the given whitelist path and does
	 * not matches with the given blacklist path
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths list of whiteListPath
	 * @param blackListedPaths list of blackListPath
	 * @return true if the path is permitted
	 * @throws IOException
	 */
	public static Boolean filePathCheck(String filePath, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths) throws IOException {

		File file = new File(filePath);
		return filePathCheck(file, whiteListedPaths, blackListedPaths);
	}

	/**
	 * Checking whether the filepath matches with the given whitelist path and does
	 * not matches with the given blacklist path
	 *
	 * @param file                    filepath to be compared
	 * @param whiteListedPaths list of whiteListPath
	 * @param blackListedPaths list of blackListPath
	 * @return true if the path is permitted
	 * @throws IOException
	 */
	public static Boolean filePathCheck(File file, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths) throws IOException {

		// The blacklist wins over the whitelist. "/data/app/tmp/x" is rejected when "/data/app" is
		// whitelisted and "/data/app/tmp" is blacklisted. With both lists null, every path passes.
		Boolean isFilePathCheck = true;
		if (whiteListedPaths != null) {
			// An empty whitelist rejects every path here, while a null one skips the check.
			isFilePathCheck = isFilePathMatched(file.getCanonicalPath(), whiteListedPaths);
		}
		if (blackListedPaths != null) {
			isFilePathCheck = isFilePathCheck && !isFilePathMatched(file.getCanonicalPath(), blackListedPaths);
		}
		return isFilePathCheck;
	}

	public static boolean isListedDirectory(String dirPath, ArrayList<String> listedDirs) {

		boolean isListed = false;
		try {
			if (dirPath != null) {
				// A separator is appended to both sides, so whole-segment prefixes count.
				// "/data/app" becomes "/data/app/", which starts with "/data/", but "/data2/" does
				// not.
				dirPath = Paths.get(dirPath).toFile().getCanonicalPath() + File.separator;
				for (String listedDir : listedDirs) {
					String canonicalListedDir = Paths.get(listedDir).toFile().getCanonicalPath() + File.separator;
					if (dirPath.equals(canonicalListedDir) || dirPath.startsWith(canonicalListedDir)) {
						isListed = true;
						break;
					}
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error while checking isListedPath : ", e);
		}
		return isListed;
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteList list of whiteList paths
	 * @return instance of File class track
	 * @throws IOException
	 * @throws BaseStatusCode
	 */
	public static File getFile(String filePath, String... whiteList) throws IOException, BaseStatusCode {
		ArrayList<String> pathList = new ArrayList<>(Arrays.asList(whiteList));
		return getFile(filePath, pathList);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @return instance of File class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static File getFile(String filePath, ArrayList<String> whiteListedPaths)
			throws BaseStatusCode, IOException {
		return getFile(filePath, whiteListedPaths, null);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @param blackListedPaths         list of blackListPath
	 * @return instance of File class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static File getFile(String filePath, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths)  throws BaseStatusCode, IOException {
		// The check uses the canonical path, but the returned File keeps the string as given. A
		// relative path is resolved against the working directory when the File is used.
		if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
			File file = new File(filePath);
			return file;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @return instance of FileInputStream class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileInputStream getFileInputStream(String filePath, ArrayList<String> whiteListedPaths)
			throws IOException, BaseStatusCode {
		return getFileInputStream(filePath, whiteListedPaths, null);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @param blackListedPaths         list of blackListPath
	 * @return instance of FileInputStream class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileInputStream getFileInputStream(String filePath, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths) throws IOException, BaseStatusCode {
		// The stream is opened only after the check passes. A missing file then fails with
		// FileNotFoundException, not with status 7434.
		if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
			FileInputStream fileInputStream = new FileInputStream(filePath);
			return fileInputStream;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param file                    filepath to be compared
	 * @param whiteListedPaths list of whiteList paths
	 * @return instance of FileInputStream class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileInputStream getFileInputStream(File file, ArrayList<String> whiteListedPaths)
			throws BaseStatusCode, IOException {
		return getFileInputStream(file, whiteListedPaths, null);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param file                    filepath to be compared
	 * @param whiteListedPaths list of whiteList paths
	 * @param blackListedPaths list of blackListPath
	 * @return instance of FileInputStream class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileInputStream getFileInputStream(File file, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths) throws BaseStatusCode, IOException {
		if (filePathCheck(file, whiteListedPaths, blackListedPaths)) {
			FileInputStream fileInputStream = new FileInputStream(file);
			return fileInputStream;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}

	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @return instance of FileOutputStream class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileOutputStream getFileOutputStream(String filePath, ArrayList<String> whiteListedPaths)
			throws IOException, BaseStatusCode {

		// append is false here, so an existing file is truncated when the stream opens.
		File file = new File(filePath);
		return getFileOutputStream(file, whiteListedPaths, null, false);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param file                    filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @param blackListedPaths         list of blackListPath
	 * @param append                  True if data should be appended to file
	 * @return instance of FileOutputStream class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileOutputStream getFileOutputStream(File file, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths, Boolean append) throws BaseStatusCode, IOException {
		if (filePathCheck(file, whiteListedPaths, blackListedPaths)) {
			// append is unboxed, so passing null throws NullPointerException after the path check.
			FileOutputStream fileOutputStream = new FileOutputStream(file, append);
			return fileOutputStream;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}

	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param file                    filepath to be compared
	 * @param whiteListedPaths list of whiteList paths
	 * @return instance of FileOutputStream class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileOutputStream getFileOutputStream(File file, ArrayList<String> whiteListedPaths)
			throws IOException, BaseStatusCode {

		return getFileOutputStream(file, whiteListedPaths, null, false);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @return instance of FileWriter class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileWriter getFileWriter(String filePath, ArrayList<String> whiteListedPaths)
			throws BaseStatusCode, IOException {
		return getFileWriter(filePath, whiteListedPaths, null, false);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @param blackListedPaths         list of blackListPath
	 * @param append                  True if data should be appended to file
	 * @return instance of FileWriter class track
	 * @throws IOException             during filepathcheck
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static FileWriter getFileWriter(String filePath, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths, Boolean append) throws BaseStatusCode, IOException {
		if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
			// As with the output stream, append is unboxed and false truncates the file.
			FileWriter fileWriter = new FileWriter(filePath, append);
			return fileWriter;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}

	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath filepath to be compared
	 * @return instance of Path class track
	 * @throws IOException
	 * @throws BaseStatusCode
	 */
	public static Path getPath(String filePath) throws IOException, BaseStatusCode {
		// Checked against the default whitelist from SecurityConstants and no blacklist.
		return getPath(filePath, SecurityConstants.WHITELISTEDPATHS);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath filepath to be compared
	 * @param whiteListPath              list of whiteList paths
	 * @return instance of Path class track
	 * @throws IOException
	 * @throws BaseStatusCode
	 */
	public static Path getPath(String filePath, String... whiteListPath) throws IOException, BaseStatusCode {
		ArrayList<String> whiteListedPaths = new ArrayList<>(Arrays.asList(whiteListPath));
		return getPath(filePath, whiteListedPaths);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @return instance of Path class track
	 * @throws IOException
	 * @throws BaseStatusCode
	 */
	public static Path getPath(String filePath, ArrayList<String> whiteListedPaths) throws IOException, BaseStatusCode {

		return getPath(filePath, whiteListedPaths, null);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @param blackListedPaths         list of blackListPath
	 * @return instance of Path class track
	 * @throws IOException
	 * @throws BaseStatusCode
	 */
	public static Path getPath(String filePath, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths)
			throws IOException, BaseStatusCode {
		if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
			// Built from the string as given, not from the canonical form that was checked.
			Path path = Paths.get(filePath);
			return path;
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}
	}

	/**
	 * Function to prevent file path relative vulnerability while file deletion
	 *
	 * @param filePath filepath to be compared
	 * @return true if the file was deleted
	 * @throws IOException
	 */
	public static boolean deleteIfExists(String filePath) throws IOException {
		return deleteIfExists(filePath, SecurityConstants.WHITELISTEDPATHS);
	}

	/**
	 * Function to prevent file path relative vulnerability while file deletion
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @return true if the file was deleted
	 * @throws IOException
	 */
	public static boolean deleteIfExists(String filePath, ArrayList<String> whiteListedPaths) throws IOException {
		return deleteIfExists(filePath, whiteListedPaths, null);
	}

	/**
	 * Function to prevent file path relative vulnerability while file deletion
	 *
	 * @param filePath                filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @param blackListedPaths         list of blackListPath
	 * @return true if the file was deleted
	 * @throws IOException
	 */
	public static boolean deleteIfExists(String filePath, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths) throws IOException {

		Boolean isFileDeleted;
		// A rejected path is logged and gives false instead of throwing. False also means the file
		// did not exist, so callers can't tell the two apart.
		if (filePathCheck(filePath, whiteListedPaths, blackListedPaths)) {
			// Files.deleteIfExists fails with an IOException for a directory that is not empty.
			isFileDeleted = Files.deleteIfExists(Paths.get(filePath));
		} else {
			LOGGER.log(Level.SEVERE, "The given file is not from secured Path");
			isFileDeleted = false;
		}
		return isFileDeleted;
	}

	/**
	 * Function to prevent file path relative vulnerability while file deletion
	 *
	 * @param file filepath to be compared
	 * @return true if the file was deleted
	 * @throws IOException
	 */
	public static boolean deleteFile(File file) throws IOException {
		return deleteFile(file, SecurityConstants.WHITELISTEDPATHS);
	}

	/**
	 * Function to prevent file path relative vulnerability while file deletion
	 *
	 * @param file                    filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @return true if the file was deleted
	 * @throws IOException
	 */
	public static boolean deleteFile(File file, ArrayList<String> whiteListedPaths) throws IOException {
		return deleteFile(file, whiteListedPaths, null);
	}

	/**
	 * Function to prevent file path relative vulnerability while file deletion
	 *
	 * @param file                    filepath to be compared
	 * @param whiteListedPaths         list of whiteList paths
	 * @param blackListedPaths         list of blackListPath
	 * @return true if the file was deleted
	 * @throws IOException
	 */
	public static boolean deleteFile(File file, ArrayList<String> whiteListedPaths, ArrayList<String> blackListedPaths)
			throws IOException {

		boolean isDeleted = false;
		if (filePathCheck(file, whiteListedPaths, blackListedPaths)) {
			// File.delete reports failure only as false, and a directory must be empty to be
			// removed.
			isDeleted = file.delete();
		} else {
			LOGGER.log(Level.SEVERE, "The given file is not from secured Path");
		}
		return isDeleted;
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param file                         filepath to be compared
	 * @param mode                        The access mode passed to RandomAccessFile
	 * @param whiteListedPathList list of whiteList paths
	 * @return instance of RandomAccessFile class track
	 * @throws IOException  if filepathcheck fails
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static RandomAccessFile getRandomAccessFile(File file, String mode,
			ArrayList<String> whiteListedPathList) throws IOException, BaseStatusCode {
		return getRandomAccessFile(file, mode, whiteListedPathList, null);
	}

	/**
	 * Function to prevent file path relative vulnerability
	 *
	 * @param file                         filepath to be compared
	 * @param mode                        The access mode passed to RandomAccessFile
	 * @param whiteListedPathList list of whiteList paths
	 * @param blackListedPathList list of blackListPath
	 * @return instance of RandomAccessFile class track
	 * @throws IOException  if filepathcheck fails
	 * @throws BaseStatusCode if file path is not permited
	 */
	public static RandomAccessFile getRandomAccessFile(File file, String mode, ArrayList<String> whiteListedPathList,
			ArrayList<String> blackListedPathList) throws IOException, BaseStatusCode {
		if (filePathCheck(file, whiteListedPathList, blackListedPathList)) {
			// The mode string is passed through unchanged. An invalid mode fails in
			// RandomAccessFile after the path check has passed.
			return new RandomAccessFile(file, mode);
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}

	}

	/**
	 * unzip the byte array to folder with whitelit and blacklist filepath check
	 *
	 * @param byteArray           zip content as byte array
	 * @param destinationFolder   folder to extract the entries into
	 * @param whiteListedPathList whitelist filepath
	 * @param blackListedPathList blacklist filepaths
	 * @throws IOException         if can't able to create file
	 * @throws BaseStatusCode if file path is not permited
	 */

	public static void unZip(byte[] byteArray, File destinationFolder, ArrayList<String> whiteListedPathList, ArrayList<String> blackListedPathList) throws IOException, BaseStatusCode {

		// The destination folder itself must pass the lists. Each entry is then only checked
		// against the destination, not against the lists.
		if (filePathCheck(destinationFolder, whiteListedPathList, blackListedPathList)) {
			ZipInputStreamWrapper zipInputStream = null;
			try {
				zipInputStream = new ZipInputStreamWrapper(new BufferedInputStream(new ByteArrayInputStream(byteArray)));
				String destinationPath = destinationFolder.getCanonicalPath();
				// Without the trailing separator, "/out" would also admit entries that resolve to
				// "/outside/x".
				if (!destinationPath.endsWith(File.separator)) {
					destinationPath = destinationPath + File.separator;
				}
				ZSecZipEntry zipEntry;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					File certificateFile = new File(destinationFolder.toString(), zipEntry.getName());
					// The entry name is resolved against the destination and then made canonical,
					// so a name like "../x" lands outside and stops the whole extraction. Files
					// written for earlier entries stay on disk.
					if (!certificateFile.getCanonicalPath().startsWith(destinationPath)) {
						throw BaseStatusCode.getBaseStatusCode(7434);
					}
					// createNewFile returns false if the file already exists, so an entry that
					// names an existing file ends the extraction with an IOException rather than
					// overwriting it.
					boolean fileCreated = certificateFile.createNewFile();
					if (fileCreated) {
						LOGGER.log(Level.INFO, "creating file : {0}", zipEntry.getName());
						try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(certificateFile))) {
							byte[] buffer = new byte[2048];
							int len;
							// read returns -1 at the end of the current entry, which ends this
							// loop. getNextEntry then moves on to the next entry.
							while ((len = zipInputStream.read(buffer, 0, buffer.length)) > 0) {
								bufferedOutputStream.write(buffer, 0, len);
							}
						}
					} else {

						throw new IOException("Can't create file");
					}
				}
			} finally {
				// Close errors are ignored so that an exception thrown while extracting is the one
				// that reaches the caller.
				if (zipInputStream != null) {
					try {
						zipInputStream.close();
					} 
					catch (IOException ignored) {
					}
				}
			}
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}

	}

	/**
	 * Function to prevent file/folder path relative vulnerability while folder
	 * deletion
	 *
	 * @param path                filepath to be compared
	 * @return true if the folder was deleted
	 * @throws IOException
	 */
	public static boolean deleteDirectory(String path) throws IOException {
		return deleteDirectory(path, SecurityConstants.WHITELISTEDPATHS);
	}

	/**
	 * Function to prevent file/folder path relative vulnerability while folder
	 * deletion
	 *
	 * @param path                filepath to be compared
	 * @param whiteListedPaths          list of whiteList paths
	 * @return true if the folder was deleted
	 * @throws IOException
	 */
	public static boolean deleteDirectory(String path, ArrayList<String> whiteListedPaths) throws IOException {

		return deleteDirectory(path, whiteListedPaths, null);
	}

	/**
	 * Function to prevent file/folder path relative vulnerability while folder
	 * deletion
	 *
	 * @param path                filepath to be compared
	 * @param whiteListedPaths          list of whiteList paths
	 * @param blackListedPaths          list of blackListPath
	 * @return true if the folder was deleted
	 * @throws IOException
	 */
	public static boolean deleteDirectory(String path, ArrayList<String> whiteListedPaths,
			ArrayList<String> blackListedPaths) throws IOException {
		boolean isDirDeleted;
		// Only the top folder is checked. Everything beneath it is then removed recursively.
		if (filePathCheck(path, whiteListedPaths, blackListedPaths)) {
			// Failures surface as an IOException, and a folder that does not exist is skipped.
			// That is why reaching the next line means true.
			FileUtils.deleteDirectory(new File(path));
			isDirDeleted = true;
		} else {
			// Like deleteIfExists, a rejected folder gives false instead of throwing.
			LOGGER.log(Level.SEVERE, "The given folder is not from secured Path");
			isDirDeleted = false;
		}
		return isDirDeleted;
	}
}
