package com.calvodex.ads.fw.onpremise.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common file utility
 *
 * Dynamic file name patterns support date formats enclosed with '${' & '}' and
 * keywords enclosed with '${{' & '}}'. The "NUMBER_n" keyword is replaced with a running number of n digits.
 */

public class FileUtil {

	private static Pattern dynamicDateFilePatternRegex = Pattern.compile("\\$\\{([^\\{]*)\\}");
	private static Pattern dynamicKeywordFilePatternRegex = Pattern.compile("\\$\\{\\{([^\\{]*)\\}\\}");

	private static Logger out = Logger.getLogger("ADSLogger");
	private static String tempDir = System.getProperty("server.home") + File.separator + "temp"+ File.separator+ "image";

	/**
	 * @description this method used to detect and initialize the encoding type from file
	 * @param inputStream
	 * @return BufferedReader
	 */
	public static BufferedReader getBufferedReaderWithCharset(InputStream inputStream) {
		// The stream is wrapped so the first bytes can be inspected and pushed back.
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		Charset charset = Charset.forName("UTF8");
		try {
			byte[] buffer = new byte[32];
			// Mark and reset let the byte order mark check read ahead without losing those bytes
			// for the reader.
			bufferedInputStream.mark(32);
			bufferedInputStream.read(buffer);
			bufferedInputStream.reset();
			// Only the two UTF-16 byte order marks are recognised, little and big endian; anything
			// else, including a UTF-8 mark, is read as UTF-8.
			boolean isUTF16 = (buffer[0] == (byte) 0xff && buffer[1] == (byte) 0xfe) || (buffer[0] == (byte) 0xfe && buffer[1] == (byte) 0xff);
			if (isUTF16) {
				charset = Charset.forName("UTF-16");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BufferedReader(new InputStreamReader(bufferedInputStream, charset));
	}

	/**
	 * @description this method creates a fileName based on the pattern
	 * enclosed with '${{' & '}}' indicates that it is a keyword
	 * enclosed with '${' & '}' indicates that it is a dynamic date
	 * @param dynamicPattern pattern of the fileName to be created.
	 * @param oldName last generated file name
	 * @return String name of the file to be generated based on the pattern
	 * @throws Exception throw error
	 */
	public static String generateNewFileName(String dynamicPattern, String oldName) throws Exception {
		if(dynamicPattern == null || dynamicPattern.length() == 0){
			return oldName;
		}
		try {
			/*date file pattern replacement starts*/
			Matcher dateMatcher = dynamicDateFilePatternRegex.matcher(dynamicPattern);
			int count = 0;

			// Each pass replaces every occurrence of one date key and then rescans the whole
			// string; the cap of 100 passes stops patterns that never shrink from looping forever.
			while (dateMatcher.find() && count < 100) {
				String key = dateMatcher.group(1);
				// The text between "${" and "}" is used as a SimpleDateFormat pattern, e.g.
				// "${yyyyMMdd}" becomes "20240131" style digits for the current date.
				SimpleDateFormat formatter = new SimpleDateFormat(key);
				String param = formatter.format(new Date());
				// The key is put into a regex unescaped, so keys holding regex metacharacters may
				// fail to match and leave the matcher finding the same text until the cap is
				// reached.
				dynamicPattern = dynamicPattern.replaceAll("\\$\\{" + key + "\\}", param);

				// Reset is required because dynamicPattern is a new string after replaceAll; the
				// old matcher still points at the previous text.
				dateMatcher = dateMatcher.reset(dynamicPattern);
				count++;
			}
			if(count >= 100){
				throw new Exception("Invalid Dynamic Pattern");
			}
			/*date file pattern replacement ends*/

			Matcher keywordMatcher = dynamicKeywordFilePatternRegex.matcher(dynamicPattern);
			// Worked out after the date parts are replaced, so the pattern and the old name line
			// up up to the running number.
			int nextNumber = getNextNumber(dynamicPattern, oldName);
			count = 0;

			// The keyword regex only matches "${{...}}"; the date loop above cannot consume these
			// because its group rejects "{".
			while (keywordMatcher.find() && count < 100) {
				String key = keywordMatcher.group(1).toUpperCase();
				if(key.startsWith("NUMBER_")) {
					// A non-numeric width falls back to 0, which gives the format "%00d" and ends
					// in the catch below as "Invalid Dynamic Pattern".
					int numberOfDigits = NumberUtils.toInt(key.substring(7), 0);
					// Pads with zeros to the requested width, e.g. NUMBER_3 with nextNumber 7
					// gives "007"; a wider number is not truncated, so 1234 stays "1234".
					dynamicPattern = dynamicPattern.replaceAll("\\$\\{\\{" + key + "\\}\\}", String.format("%0"+numberOfDigits+"d", nextNumber));
				}
				keywordMatcher = keywordMatcher.reset(dynamicPattern);
				count++;
			}
			if(count >= 100){
				throw new Exception("Invalid Dynamic Pattern");
			}
		} catch (Exception e) {
			throw new Exception("Invalid Dynamic Pattern");
		}
		return dynamicPattern;
	}

	/**
	 * Finds the running number in the old name at the first position where it differs from the
	 * pattern, then returns it plus one.
	 */
	private static int getNextNumber(String dynamicPattern, String oldName) {
		int diffIndex, nextNumber= 0;
		// Only used when the first difference on the pattern side starts with "$", i.e. where the
		// "${{NUMBER_n}}" keyword stands.
		if(oldName!=null && StringUtils.difference(oldName, dynamicPattern).startsWith("$")) {
			diffIndex = StringUtils.indexOfDifference(dynamicPattern, oldName);
			StringBuilder numberStringBuilder = new StringBuilder();
			// Collects the run of digits in the old name at that position; e.g. pattern
			// "log_${{NUMBER_3}}" and old name "log_004" read "004".
			for(int i = diffIndex; i < oldName.length() && StringUtils.isNumeric(String.valueOf(oldName.charAt(i))); i++) {
				numberStringBuilder.append(oldName.charAt(i));
			}
			// No digits there gives 1, so the next number becomes 2; with no usable old name the
			// result is 1.
			nextNumber = NumberUtils.toInt(numberStringBuilder.toString(), 1);
		}
		return nextNumber + 1;
	}

	/**
	 * Compares position by position; '*' in the pattern matches any character.
	 */
	public static boolean matchPattern(String starPattern, String fileName){
		boolean status = true;
		for(int i=0; i<starPattern.toCharArray().length && status; i++){
			if(starPattern.charAt(i) != '*'){
				// The file name must be at least as long as the pattern or charAt throws; extra
				// characters after the pattern are ignored.
				status = starPattern.charAt(i) == fileName.charAt(i);
			}
		}
		return status;
	}

	/*
	 * Return '*' instead of keyword
	 */
	public static String generateStartPattern(String dynamicPattern) throws Exception {
		if(dynamicPattern == null || dynamicPattern.length() == 0){
			return null;
		}
		try {
			/*date file pattern replacement starts*/
			Matcher dateMatcher = dynamicDateFilePatternRegex.matcher(dynamicPattern);
			int count = 0;

			while (dateMatcher.find() && count < 100) {
				String key = dateMatcher.group(1);
				SimpleDateFormat formatter = new SimpleDateFormat(key);
				// Uses the length of today's formatted date, so the star count matches names
				// produced on the same format, e.g. "yyyyMMdd" gives 8 stars.
				int param = formatter.format(new Date()).length();

				StringBuilder stringBuilder = new StringBuilder();
				for(int i=0; i<param; i++) {
					stringBuilder.append("*");
				}
				dynamicPattern = dynamicPattern.replaceAll("\\$\\{" + key + "\\}", stringBuilder.toString());
				dateMatcher = dateMatcher.reset(dynamicPattern);
				count++;
			}
			if(count >= 100){
				throw new Exception("Invalid Dynamic Pattern");
			}
			/*date file pattern replacement ends*/

			Matcher keywordMatcher = dynamicKeywordFilePatternRegex.matcher(dynamicPattern);
			count = 0;
			while (keywordMatcher.find() && count < 100) {
				String key = keywordMatcher.group(1).toUpperCase();
				if(key.startsWith("NUMBER_")) {
					int numberOfDigits = NumberUtils.toInt(key.substring(7), 0);
					StringBuilder stringBuilder = new StringBuilder();
					// A NUMBER_n keyword becomes n stars, the minimum width the running number
					// takes.
					for(int i=0; i<numberOfDigits; i++) {
						stringBuilder.append("*");
					}
					dynamicPattern = dynamicPattern.replaceAll("\\$\\{\\{" + key + "\\}\\}", stringBuilder.toString());
				}
				keywordMatcher = keywordMatcher.reset(dynamicPattern);
				count++;
			}
			if(count >= 100){
				throw new Exception("Invalid Dynamic Pattern");
			}
		} catch (Exception e) {
			throw new Exception("Invalid Dynamic Pattern");
		}
		return dynamicPattern;
	}

	/**
	 * @description returns the file content after reading the file
	 * @param fileLoc file location
	 * @param delimiter delimiter, only the lines from the one containing the delimiter up to the one containing '/' + delimiter are extracted
	 * @return String returns the file content
	 * @throws Exception	throw error
	 */
	public static String getFileContent(String fileLoc, String delimiter) throws Exception {
		BufferedReader bufRead = null;
		String ret = null;
		String filePath = null;
		// Only paths under the server.home directory are read; others raise status code 7434.
		if (SecurityFileUtil.isFilePathMatched(fileLoc, System.getProperty("server.home"))) {
			filePath = fileLoc;
			try {
				StringBuffer outBuf = new StringBuffer();
				File file = new File(filePath);
				// Opening and closing a FileReader first makes a missing or unreadable file fail
				// before the UTF-8 reader is built.
				new FileReader(file).close();
				InputStreamReader is = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
				bufRead = new BufferedReader(is);
				String line = bufRead.readLine();
				boolean startWrite = false;
				while (line != null) {
					// With a delimiter, only lines from the one containing it through the one
					// containing "/" plus it are kept; both boundary lines are included.
					if (delimiter != null && !delimiter.equals("")) {
						if (line.contains(delimiter)) {
							startWrite = true;
						}
						if (startWrite) {
							outBuf.append(line);
						}
						if (line.contains("/" + delimiter)) {
							startWrite = false;
						}
					} else {
						// Line breaks are not kept, so the result is all lines joined with nothing
						// between them.
						outBuf.append(line);
					}
					line = bufRead.readLine();
				}

				ret = outBuf.toString();
			} catch (Exception e) {
				out.log(Level.INFO, "", e);
			} finally {
				try {
					if (bufRead != null) {
						bufRead.close();
					}

				} catch (Exception e) {
					out.log(Level.INFO, "Error : " + e);
				}
			}
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}
		return ret;
	}

	/**
	 * args[0] is the file name and args[1] the target folder; an empty folder falls back to the
	 * temp image directory.
	 */
	public static String storeFile(final File formFile, final String... args)  throws Exception{
		try {
			String imageLocation = FileUtil.tempDir + File.separator;
			if(!"".equals(args[1])) {
				imageLocation = args[1];
			}
			File saveDir = new File(imageLocation);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			out.log(Level.INFO, "Stored location :: " + imageLocation + " :: " + args[0]);
			// The folder and name are joined without a separator, so args[1] must end with one.
			File writeFile = SecurityFileUtil.getFile( imageLocation + args[0], imageLocation);
			formFile.renameTo(writeFile);
			// The returned path uses args[1] as given, so with the default folder it is just the
			// file name.
			return args[1] + args[0];
		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 *
	 * @param folderPath Folder Path
	 * @return Folder Size
	 */
	public static Long getFolderSize(String folderPath){
		try {
			Path folder = new File(folderPath).toPath();
			AtomicLong size = new AtomicLong(0);

			Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

					// Only regular file sizes are added; folders themselves contribute nothing.
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

			});
			return size.longValue();
		} catch (NoSuchFileException e) {
			out.log(Level.INFO,"Folder not found :: "+folderPath);
			// Returns null, not zero, for a missing folder or any other failure.
			return null;
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
			return null;
		}
	}

	/**
	 * Move the File from Source Path to Destination Path
	 * @param srcPath Source Path
	 * @param destPath Destination Path
	 */
	public static void moveFile(String srcPath, String destPath){
		try{
			if(Files.exists(Paths.get(srcPath))){
				// Files.move throws when the target exists because no replace option is passed;
				// the exception is caught below.
				if(Files.move(Paths.get(srcPath), Paths.get(destPath)) == null){
					out.log(Level.INFO, "File move operation failed for " + srcPath);
				}
			}
			else{
				out.log(Level.INFO, "Source file missing - " + srcPath);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the File if it exists & returns boolean status
	 * @param filename filepath of file to delete
	 * @return boolean
	 */
	public static Boolean deleteFile(String filename){
		try{
			Files.deleteIfExists(Paths.get(filename));
		}
		catch(Exception e){
			out.log(Level.INFO, "File delete operation failed for " + filename);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static boolean deleteFiles(List<String> filesToBeDeleted) {
		boolean deleteFiles = true;
		for(String filePath : filesToBeDeleted) {
			File fileToDelete = new File(filePath);
			// Anything that is not a regular file, including a missing path, goes to deleteDir,
			// which treats missing as success.
			if(fileToDelete.isFile()) {
				// The file delete runs first so every entry is tried even after an earlier
				// failure.
				deleteFiles = deleteFile(fileToDelete) && deleteFiles;
			} else {
				deleteFiles = deleteDir(fileToDelete) && deleteFiles;
			}
		}
		return deleteFiles;
	}

	public static boolean deleteFile(File fileToBeDeleted) {
		// A missing file counts as deleted.
		if (!fileToBeDeleted.exists()) {
			out.log(Level.FINE, "File :: [{0}], Type :: File, Exists? :: false", fileToBeDeleted);
			return true;
		} else {
			out.log(Level.FINE, "Attempting to Delete File :: [{0}]", fileToBeDeleted);
			if (fileToBeDeleted.isFile()) {
				boolean deleted = fileToBeDeleted.delete();
				if (!deleted) {
					out.log(Level.SEVERE, "Error occurred while deleting the file :: {0}", fileToBeDeleted.getName());
				} else {
					out.log(Level.FINE, "Cleaning up the File :: [{0}]", fileToBeDeleted.getAbsolutePath());
				}
				return deleted;
			} else {
				out.log(Level.WARNING, "File :: [{0}], Type :: Directory", fileToBeDeleted.getAbsolutePath());
				// A directory is not removed here and reports false.
				return false;
			}
		}
	}

	public static boolean deleteDir(File fileToDelete) {
		if (!fileToDelete.exists()) {
			out.log(Level.INFO, "File :: [{0}], Type :: Directory, Exists? :: false", fileToDelete);
			return true;
		} else {
			out.log(Level.INFO, "Attempting to Delete Directory :: [{0}]", fileToDelete);
			if (fileToDelete.isDirectory()) {
				boolean deleteDir = true;
				boolean deleteSubEntry = false;
				// listFiles can return null on an I/O error; the directory delete below then fails
				// if it still has contents.
				File[] filesInDir = fileToDelete.listFiles();
				if(filesInDir != null && filesInDir.length != 0) {
					for (File file : filesInDir) {
						deleteSubEntry = false;
						if(file.isFile()) {
							deleteSubEntry = deleteFile(file);
							deleteDir = deleteDir && deleteSubEntry;
						} else {
							deleteSubEntry = deleteDir(file);
							deleteDir = deleteDir && deleteSubEntry;
						}
						if (!deleteSubEntry) {
							out.log(Level.SEVERE, "Error occurred while deleting the file :: {0}", file.getName());
						} else {
							out.log(Level.FINE, "Cleaning up the File :: [{0}]", file.getAbsolutePath());
						}
					}
				}
				// Contents go first because File.delete only removes empty directories.
				boolean deleteCurrentEntry = fileToDelete.delete();
				deleteDir = deleteDir && deleteCurrentEntry;
				if (!deleteCurrentEntry) {
					out.log(Level.SEVERE, "Error occurred while deleting the file :: {0}", fileToDelete.getName());
				} else {
					out.log(Level.FINE, "Cleaning up the File :: [{0}]", fileToDelete.getAbsolutePath());
				}
				return deleteDir;
			} else {
				out.log(Level.WARNING, "File :: [{0}], Type :: File", fileToDelete.getAbsolutePath());
				return false;
			}
		}
	}

	/**
	 * @param zipFile
	 * @param outputFolder
	 * @description This method unzip the zip file, .7z files are extracted with the 7za binary.
	 */
	public static void unZip(String zipFile, String outputFolder) {
		try {
			final String	homeDir		= System.getProperty("server.home");

			// Archives ending in ".7z" go to the external 7za binary and skip the entry checks
			// done below for zip files.
			if(zipFile.endsWith(".7z")) {
				String _7zaFilePath = get7zaPath();

				extract_7zip(homeDir, _7zaFilePath, zipFile, outputFolder);
				return;
			}
			ZipInputStreamWrapper zis = null;

			//add zip extension
			if(!zipFile.endsWith(".zip")) {
				zipFile = zipFile.concat(".zip");
			}

			//checks if the zip file exist
			File dir = new File(zipFile);
			if(!dir.exists()){
				String msg = "The provided zip file \"" + zipFile + "\" doesn't exist.";
			}
			// if folder does not exist
			File folder = new File(outputFolder);
			if(!folder.exists()){
				// Only one level is created; a missing parent makes the later file writes fail
				// inside the per-entry catch.
				folder.mkdir();
			}
			// Taken once, after the folder is created, so every entry is compared against the same
			// canonical root.
			final String outputDirPath = folder.getCanonicalPath();

			InputStream is = null;
			try {
				is = new FileInputStream(zipFile);
				zis = new ZipInputStreamWrapper(is);
				ZSecZipEntry ze;

				byte[] buffer = new byte[1024];
				while ((ze = zis.getNextEntry()) != null) {
					String fileName = ze.getName();

					// Built from the raw outputFolder, not the canonical one, so the later check
					// compares canonical forms of both sides.
					final String newFile = outputFolder + File.separator + fileName;
					out.log(Level.INFO,"file unzip : {0}", new String[]{newFile});

					// The canonical form is taken after joining, so "sub/../../x" becomes its real
					// location before the prefix check.
					final String entryPath = new File(newFile).getCanonicalPath();
					// Resolves the entry against the canonical output folder so names with ".." or
					// absolute paths cannot write outside it; an entry resolving to the folder
					// itself is still allowed.
					if (!entryPath.equals(outputDirPath) && !entryPath.startsWith(outputDirPath + File.separator)) {
						out.log(Level.INFO,"Skipping zip entry outside the output folder : {0}", new String[]{fileName});
						continue;
					}

					if (ze.isDirectory()) {
						new File(newFile).mkdirs();
					} else {
						out.log(Level.INFO,"file unzip : {0}", new String[]{newFile});
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(newFile);
							int len;
							// Reads the current entry only; a read of 0 or -1 ends it and the loop
							// moves to the next entry.
							while ((len = zis.read(buffer, 0, buffer.length)) > 0) {
								fos.write(buffer, 0, len);
							}
							out.log(Level.INFO,"file unzip : {0}", new String[]{newFile});
						} catch (Exception e) {
							// A failed entry is logged and extraction continues with the remaining
							// entries.
							e.printStackTrace();
						} finally {
							if(fos!=null) {
								fos.close();
							}
						}
					}

				}
			} finally {
				if(zis != null) {
					zis.close();
				}
				if(is != null) {
					is.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @description this method used to get the path of 7za binary
	 * @return string
	 */
	public static String get7zaPath() throws IOException {

		final String osName		= System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		// Read but not used in choosing the path.
		final boolean osIsBit64	= System.getProperty("sun.arch.data.model").equals("64");
		String expected7zaPath		= null;

		if(osName.contains("windows")) {
			// Only Windows gets a binary path; elsewhere expected7zaPath stays null and the joined
			// paths end in "null".
			expected7zaPath = System.getProperty("tools.7zip.win.path", File.separator+"tools"+File.separator+"archiver"+File.separator+"7za.exe");
		}

		final String homeDir = System.getProperty("server.home");
		final String backUpDir = homeDir + File.separator + "Patch" + File.separator + "Roboupdate" + File.separator + "temp";

		// Priority is given to the binary in the update temp location
		String _7zaFilePath = backUpDir + File.separator + expected7zaPath;
		File _7zaFile = new File(_7zaFilePath);
		out.log(Level.INFO, "_7zaFilePath : "+_7zaFilePath+" : "+expected7zaPath+". Is file exists : "+_7zaFile.exists());

		if(!_7zaFile.exists()){
			_7zaFilePath = homeDir + File.separator + expected7zaPath;
		}
		return _7zaFilePath;
	}

	public static void extract_7zip(String homeDir, String binaryFilePath, String zipFilePath, String destDirPath) throws IOException, InterruptedException, Exception{

		final File _7zaFile = new File(binaryFilePath);
		final File zipFile = new File(zipFilePath);
		final File destDir = new File(destDirPath);

		out.log(Level.INFO, "7za binary file path :: "+_7zaFile.getCanonicalPath());
		out.log(Level.INFO, "7z file path :: "+zipFile.getCanonicalPath());
		out.log(Level.INFO, "To be extracted at :: "+destDir.getCanonicalPath());

		if(!_7zaFile.exists()){
			throw new FileNotFoundException("7za binary file not exists.");
		}

		if(!zipFile.exists()){
			throw new FileNotFoundException("jre.7z file not exists.");
		}

		List<String> commands = new ArrayList<>();
		commands.add(_7zaFile.getCanonicalPath());
		commands.add("x");

		commands.add(zipFile.getCanonicalPath());
		commands.add("-o"+destDir.getCanonicalPath());

		final ProcessBuilder builder = new ProcessBuilder(commands);
		final Process p = builder.start();

		try {
			// Blocks until 7za exits; its output streams are never read, and the exit code is not
			// checked.
			p.waitFor();
		}catch(Exception e){
			out.log(Level.INFO, " ", e);
		}finally {
			// Destroy also runs after a normal exit, where it has no effect.
			p.destroy();
		}
	}

	/**
	 *
	 * @description this method used to compare two files by its content's CRC32 checksum.
	 * @param f1 File that to be compare
	 * @param f2 File that to be compared
	 * @return true if the checksums differ
	 */
	public static boolean checkFilesDiffer(File f1, File f2) {
		long crc1 = determineCRC(f1);
		long crc2 = determineCRC(f2);
		return crc1 != crc2;
	}


	private static long determineCRC(File file) {
		FileInputStream fis = null;
		// -1 marks a missing or unreadable file, so two such files compare as equal.
		long crc = -1L;
		if (file != null && file.exists()) {
			try {
				fis = new FileInputStream(file);
				crc = determineCRC(fis);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (Exception e) {
					out.log(Level.INFO,"Exception has occured while closing the streams :" + e);
				}
			}
		}
		return crc;
	}


	/**
	 * @description this method used to get the checksum value of the content
	 * @param in
	 * @return long CRC32 value of the content
	 * @throws IOException
	 */
	private static long determineCRC(InputStream in) throws IOException {
		CRC32 crc32 = new CRC32();
		byte[] newBytes = new byte[2048];
		int read;
		while ((read = in.read(newBytes)) != -1) {
			crc32.update(newBytes, 0, read);
		}
		long crc = crc32.getValue();
		return crc;
	}

	public static  String getPgSQLPid(String postmasterFile) {
		String pId = null;
		BufferedReader bufRead = null;

		try {
			String line = null;
			File file = new File(postmasterFile);
			new FileReader(file).close();
			InputStreamReader is = new InputStreamReader(new FileInputStream(postmasterFile), "UTF-8");
			bufRead = new BufferedReader(is);
			line = bufRead.readLine();
			// Only the first line of the postmaster file is returned; an empty file gives null.
			if (line != null) {
				pId = line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufRead != null) {
					bufRead.close();
				}

			} catch (Exception e) {
				out.log(Level.INFO, "Error : " + e);
			}
		}
		return pId;
	}
	/**
	 *
	 * @param fileLocation file location
	 * @return the Json file of the file location
	 * @throws Exception
	 */
	public static JSONObject getJSONFileContent(String fileLocation) throws Exception{
		String content = getFileContent(fileLocation, null);
		JSONObject json = null;

		try {
			// Invalid or null content is logged and null is returned.
			json = new JSONObject(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}


	/**
	 * @description this method used to read the property file based on its file
	 * @param propertyFile property file for reading
	 * @return Properties file
	 * @throws IOException
	 */
	public static Properties readPropertyFile(File propertyFile) throws IOException{
		out.log(Level.INFO, "readPropertyFile :: {0}", propertyFile);
		InputStream is = null;
		Properties indexProps = new Properties();
		try {
			is = new FileInputStream(propertyFile);
			indexProps.load(is);
			out.log(Level.FINE, "readPropertyFile :: returning props :: {0}", indexProps);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return indexProps;
	}

	public static FileLock getLockForFile(FileChannel channel, String fileName) {
		// Default is an exclusive lock, waiting up to 60000 ms.
		return getLockForFile(channel, fileName, false, true, 60000L);
	}

	public static FileLock getLockForFile(FileChannel channel, String fileName, boolean onlyRead) {
		return getLockForFile(channel, fileName, onlyRead, true, 60000L);
	}

	/**
	 * Get the lock for the file.
	 * @param channel - channel used to get the lock
	 * @param fileName - name of the file for which lock has to be aquired
	 * @param onlyRead - false if exclusive lock is needed else shared lock will be got
	 * @param waitIflocked - whether the thread has to wait till it gets the file if it is locked right now.
	 * @param fileLockTimeout - max time for which thread can wait for aquiring file lock
	 */

	public static FileLock getLockForFile(FileChannel channel, String fileName, boolean onlyRead, boolean waitIflocked, long fileLockTimeout) {
		FileLock fileLock = null;
		out.fine("tryLock for  " + fileName);
		long startTime = System.currentTimeMillis();
		try {
			do {
				// Locks the whole file from offset 0; onlyRead chooses a shared lock.
				fileLock = channel.tryLock(0, Long.MAX_VALUE, onlyRead);
				if (fileLock == null) {
					try {
						// Polls every 2 seconds, so a lock can arrive up to 2 seconds after it
						// frees up.
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						out.log(Level.INFO, e.getMessage(), e);
					}
				}
			} while (fileLock == null && (System.currentTimeMillis() - startTime < fileLockTimeout) && waitIflocked);
		} catch (FileNotFoundException e) {
			out.severe("FileNotFoundException for  " + fileName + " " + e);
		} catch (IOException e) {
			out.severe("IOException for  " + fileName + " " + e);
		} catch (OverlappingFileLockException e) {
			out.severe("OverlappingFileLockException for  " + fileName + " " + e);
		}
		if (fileLock != null) {
			out.fine("Got the lock for  " + fileName);
		}
		return fileLock;
	}

	/**
	 * The lock is released before the channel is closed; either may be null.
	 */
	public static void releaseLock(FileLock lock, FileChannel channel, String filename) {
		if (lock != null) {
			try {
				lock.release();
				out.fine("Lock Released for  " + filename);
			} catch (IOException e) {
				out.severe("Failed to release lock for " + filename + " " + e);
			}
		}

		if (channel != null) {
			try {
				channel.close();
				out.fine("Channel Released for  " + filename);
			} catch (IOException e) {
				out.severe("Failed to close channel " + filename + " " + e);
			}
		}

	}

	public static JSONObject getFileFromRequest(HttpServletRequest httpServletRequest, String paramName ) {
		return com.calvodex.ads.fw.common.util.FileUtil.getFileFromRequest(httpServletRequest, paramName);
	}


	public static JSONArray getFilesFromMultipartRequest(List multiparts, String params ) {
		JSONArray files = new JSONArray();
		try {
			for (Iterator iterator = multiparts.iterator(); iterator.hasNext();) {
				FileItem item = (FileItem) iterator.next();
				if (!item.isFormField()) {
					if(item.getFieldName().equals(params)) {
						if ((item.getName() != null) && !item.getName().isEmpty()) {
							JSONObject file = new JSONObject();
							// Only the last path component of the client file name is kept.
							String fileName = FilenameUtils.getName(item.getName());
							String tempFileName = CommonUtil.getTempFileName();
							File storeFile = new File(CommonUtil.getTempDir() + File.separator + tempFileName);
							// The stored copy is removed when the JVM exits unless deleted
							// earlier.
							storeFile.deleteOnExit();
							item.write(storeFile);
							file.put("FILE", storeFile);
							file.put("FILE_NAME", fileName);
							file.put("FILE_SIZE", storeFile.length());
							files.put(file);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;

	}


	public static JSONObject getFileFromMultipartRequest(List multiparts, String params ) {
		return com.calvodex.ads.fw.common.util.FileUtil.getFileFromMultipartRequest(multiparts, params);
	}




	public static JSONArray getFilesFromRequest(HttpServletRequest request, String paramName) {
		JSONArray files = new JSONArray();
		try {
			// The security wrapper has parsed the multipart already; otherwise the request is
			// parsed here.
			if (ServletRequestHandler.isInstanceOfSecurityWrapper(request)) {
				SecurityRequestWrapper secrequest = (SecurityRequestWrapper) request;

				List<UploadedFileItem> item = secrequest.getMultipartParameters(paramName);
				for (int i = 0; i < item.size(); i++) {
					UploadedFileItem uploadedFile = item.get(i);
					if(uploadedFile != null) {
						JSONObject file = new JSONObject();
						file.put("FILE", uploadedFile.getUploadedFile());
						file.put("FILE_NAME", uploadedFile.getFileName());
						file.put("FILE_SIZE", uploadedFile.getFileSize());
						files.put(file);
					}
				}
			} else {
				List<FileItem> multiparts;
				multiparts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
				files = getFilesFromMultipartRequest(multiparts, paramName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}
	/**
	 * Writes the file content. If target folders not available, it will be autocreated
	 * @param fullPath
	 * @param fileContent
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void writeToFile(String fullPath, byte[] fileContent) throws IOException, FileNotFoundException{
		File file = new File(fullPath);
		writeToFile(file, fileContent);
	}

	/**
	 * Writes the file content. If target folders not available, it will be autocreated
	 * @param file
	 * @param fileContent
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void writeToFile(File file, byte[] fileContent) throws IOException, FileNotFoundException{
		// getParentFile is null for a bare name, which throws here.
		file.getParentFile().mkdirs();
		file.createNewFile();

		try(FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(fileContent);
		} catch (Exception e) {
			out.log(Level.INFO,"",e);
		}
	}



	/**
	 * Writes the lines of a Collection to the file, each followed by the line separator.
	 * The {@code append} parameter may be used to force the append
	 * or truncate behavior.
	 *
	 * @param file  the file to write to
	 * @param encoding  the encoding to use, null means platform default
	 * @param lines  the lines to write, null entries produce blank lines
	 * @param lineEnding  the line separator to use, null system default
	 * @param append  if {@code true}, then the lines will be added to the
	 *             end of the file rather than overwriting
	 * @throws IOException in case of an I/O error
	 */
	public static void writeLines(final File file, final Charset encoding,
								  final Collection<?> lines, final String lineEnding, final boolean append)
			throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			writeLines(lines, lineEnding, out, encoding);
		} finally {
			CommonUtil.closeSilently(out);
		}
	}

	public static void writeLines(final Collection<?> lines, String lineEnding,
								  final OutputStream output, final Charset encoding) throws IOException {
		if (encoding == null) {
			writeLines(lines, lineEnding, output);
		} else {
			if (lines == null) {
				return;
			}
			if (lineEnding == null) {
				lineEnding = System.lineSeparator();
			}
			for (final Object line : lines) {
				if (line != null) {
					output.write(line.toString().getBytes(encoding));
				}
				// The line ending is written even for null entries, giving blank lines.
				output.write(lineEnding.getBytes(encoding));
			}
		}
	}

	public static void writeLines(final Collection<?> lines, String lineEnding,
								  final OutputStream output) throws IOException {
		if (lines == null) {
			return;
		}
		if (lineEnding == null) {
			lineEnding = System.lineSeparator();
		}
		for (final Object line : lines) {
			if (line != null) {
				// Uses the platform default charset.
				output.write(line.toString().getBytes());
			}
			output.write(lineEnding.getBytes());
		}
	}

	/**
	 * This method removes then given lines from the File object.
	 *
	 * @param file  the file to remove the lines from
	 * @param linesToRemove  the lines to remove, compared with the trimmed file lines
	 * @throws Exception in case of an I/O error
	 *
	 */
	public static void removeLinesFromFile(File file, ArrayList<String> linesToRemove) throws Exception {
		List<String> lines = readLines(file, Charset.defaultCharset());
		List<String> updatesLines = new ArrayList<String>();
		for(String line : lines) {
			// Matching is on trimmed lines but kept lines are written unchanged.
			if (!linesToRemove.contains(line.trim())) {
				updatesLines.add(line);
			}
		}
		writeLines(file, Charset.defaultCharset(), updatesLines, null, false);
	}

	/**
	 * Reads the contents of a file line by line to a List of Strings.
	 * The file is always closed.
	 *
	 * @param file the file to read, must not be {@code null}
	 * @param encoding the encoding to use, {@code null} means platform default
	 * @return the list of Strings representing each line in the file, never {@code null}
	 * @throws NullPointerException if the file is null
	 * @throws IOException in case of an I/O error
	 */
	public static List<String> readLines(final File file, final Charset encoding) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readLines(in, encoding);
		} finally {
			CommonUtil.closeSilently(in);
		}
	}

	public static List<String> readLines(final InputStream input, final Charset encoding)
			throws IOException {
		if (encoding == null) {
			return readLines(input);
		}
		final InputStreamReader reader = new InputStreamReader(input, encoding);
		return readLines(reader);
	}

	public static List<String> readLines(final InputStream input) throws IOException {
		final InputStreamReader reader = new InputStreamReader(input);
		return readLines(reader);
	}

	public static List<String> readLines(final Reader input) throws IOException {
		final BufferedReader reader = toBufferedReader(input);
		final List<String> list = new ArrayList<>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			list.add(line);
		}
		return list;
	}

	public static BufferedReader toBufferedReader(final Reader reader) {
		return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
	}

	/**
	 * @description this method used to delete the uploaded temp files from the temp folder
	 * @param tempFiles temp file names
	 */
	public static void deleteTempFiles(List<String> tempFiles) {
		try {
			out.log(Level.INFO,"going to clean temp folder");
			File fileUploadDir = new File(CommonUtil.getTempDir());
			if (fileUploadDir.exists() && tempFiles != null) {
				out.log(Level.INFO,"Deleting  files : " + "\t" + Arrays.toString(tempFiles.toArray()));
				for (String fileName : tempFiles) {
					try {
						// Only names with the upload prefix are deleted, and only inside the temp
						// folder.
						if(fileName.startsWith("meonefw_upload_")) {
							new File(CommonUtil.getTempDir() + File.separator + FilenameUtils.getName(fileName)).delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     *
     * @description temp file name has been added to request , will be used to delete the file after
     * @param request
     * @param tempFileName
     */
    public static void setTempFileNameInRequest(HttpServletRequest request, String tempFileName) {
        try {
            // Reuses the list already on the request so names from earlier calls are kept.
            ArrayList<String> tempFiles = request.getAttribute("TEMP_FILES") != null ? (ArrayList<String>) request.getAttribute("TEMP_FILES") : new ArrayList<>();
            tempFiles.add(tempFileName);
            request.setAttribute("TEMP_FILES",tempFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the file to the destination location suffixed with the current timestamp.
     */
    public static void backUpFile(String scrFileLocation, String destFileLocation){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        java.sql.Timestamp limit = new Timestamp(System.currentTimeMillis());
        destFileLocation = destFileLocation+"_"+sdf.format(limit);
        try {
            FileUtils.copyFile(new File(scrFileLocation), new File(destFileLocation));
            out.log(Level.INFO,"Backup file is store succesfully as "+destFileLocation);
        } catch (Exception e) {
            out.log(Level.INFO,"Exception while storing backup file ",e);
        }
    }

    /**
     *
     * @param fileName of the file
     * @return size of the file
     */
    public static long getFileSizeInBytes(String fileName) throws Exception{
        long fileSize = 0L;
        try {
            File inputFile = new File(fileName);
            if(inputFile.exists()){
                fileSize = inputFile.length();
            }
        }catch (Exception e) {
            out.log(Level.INFO,"Exception in getFileSizeInBytes()",e);
        }
        return fileSize;
    }

    /**
     *
     * @param fileName of the file
     * @return JSONObject with the size of the file in different formats bytes, KB, MB, GB
     */
    public static JSONObject getFormattedFileSize(String fileName) throws Exception{
        JSONObject fileSize = new JSONObject();
        try {
            long fileSizeInBytes = getFileSizeInBytes(fileName);
            fileSize.put("SIZE_IN_BYTES",fileSizeInBytes);
            if(fileSizeInBytes >= 1024){
                // Integer division rounds down, e.g. 1536 bytes gives 1 KB; each larger unit
                // appears only when the smaller is at least 1024.
                long sizeInKb = fileSizeInBytes/1024;
                fileSize.put("SIZE_IN_KB",sizeInKb);
                if(sizeInKb >= 1024){
                    long sizeInMb = sizeInKb/1024;
                    fileSize.put("SIZE_IN_MB",sizeInMb);
                    if(sizeInMb >= 1024){
                        long sizeInGB = sizeInMb/1024;
                        fileSize.put("SIZE_IN_GB",sizeInGB);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Exception in getFormattedFileSize()",e);
        }
        return fileSize;
    }

	public static JSONArray getFolderFilesArrayWithChecksum(String baseDir) throws Exception {
		File baseDirFile = new File(baseDir);
		// The canonical base path is needed so the substring above lines up with canonical file
		// paths.
		return getFolderFilesArrayWithChecksum(baseDirFile.getCanonicalPath(), baseDirFile);
	}

	private static JSONArray getFolderFilesArrayWithChecksum(String baseDir, File startDir) throws Exception {
		JSONArray fileArray = new JSONArray();
		if(StringUtil.isNullOrEmpty(baseDir) || !startDir.exists()) {
			return fileArray;
		}
		File[] files = startDir.listFiles();
		if(files != null) {
			for(File file : files) {
				if(file.isDirectory()) {
					fileArray.putAll(getFolderFilesArrayWithChecksum(baseDir, file));
				} else {
					JSONObject fileData = new JSONObject();
					// Strips the base path and its separator, so "base/sub/a.txt" becomes
					// "sub/a.txt".
					fileData.put("file", file.getCanonicalPath().substring(baseDir.length() + 1));
					fileData.put("checksum", getFileChecksum(file));
					fileArray.put(fileData);
				}
			}
		}
		return fileArray;
	}

	public static String getFileChecksum(File file) throws Exception {
		try(FileInputStream fis = new FileInputStream(file)) {
			return DigestUtils.sha256Hex(fis);
		}
	}
}
