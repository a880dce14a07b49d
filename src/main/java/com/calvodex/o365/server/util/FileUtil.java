package com.calvodex.o365.server.util;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the Microsoft 365 server. Files it is asked to read under a white-list check
 * must lie in the install folder.
 */
public class FileUtil
{
	/** Folders the server may read and write files in. */
	public static final ArrayList<String> whiteListedPaths = new ArrayList<>(Arrays.asList(ProductHandler.INSTALL_LOCATION));

	public static String fileToString(String path) throws IOException
	{
		return fileToString(path, true);
	}

	/** The file's text (UTF-8); without keepLineBreaks its lines are joined with nothing between them. */
	public static String fileToString(String path, boolean keepLineBreaks) throws IOException
	{
		File file = new File(path);
		if (!file.isFile()) {
			return "";
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		return lines.stream().collect(Collectors.joining(keepLineBreaks ? System.lineSeparator() : ""));
	}

	/** As fileToString(path, keepLineBreaks); with checkWhiteList the file must lie in a white-listed folder. */
	public static String fileToString(String path, boolean keepLineBreaks, boolean checkWhiteList) throws IOException
	{
		if (checkWhiteList && !isWhiteListed(new File(path))) {
			throw new IOException("Reading " + path + " is not allowed");
		}
		return fileToString(path, keepLineBreaks);
	}

	private static boolean isWhiteListed(File file) throws IOException
	{
		String canonical = file.getCanonicalPath();
		for (String allowed : whiteListedPaths) {
			String allowedPath = new File(allowed).getCanonicalPath();
			if (canonical.equals(allowedPath) || canonical.startsWith(allowedPath + File.separator)) {
				return true;
			}
		}
		return false;
	}

	/** Writes the text (UTF-8) to the file, replacing it, and creates missing folders. */
	public static void writeToFile(String path, String data) throws IOException
	{
		FileUtils.writeStringToFile(new File(path), data, StandardCharsets.UTF_8);
	}

	public static void checkAndMakeDirectory(String path) throws IOException
	{
		File directory = new File(path);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create the folder " + path);
		}
	}

	/** The file in the folder, created (with the folder) when missing. */
	public static File createFile(String directory, String fileName) throws IOException
	{
		checkAndMakeDirectory(directory);
		File file = new File(directory, fileName);
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Unable to create the file " + file);
		}
		return file;
	}

	/** Deletes the file, or the folder with all it holds; true when nothing is left at the path. */
	public static boolean deleteFile(File file)
	{
		if (file == null || !file.exists()) {
			return true;
		}
		try {
			if (file.isDirectory()) {
				FileUtils.deleteDirectory(file);
			} else {
				Files.delete(file.toPath());
			}
			return true;
		} catch (IOException e) {
			CommonConstants.logger.log(Level.INFO, "FileUtil - unable to delete " + file, e);
			return false;
		}
	}

	public static boolean deleteFile(String path)
	{
		return path != null && deleteFile(new File(path));
	}

	/** Removes the lines of a configuration file that set the given key ("key value" lines). */
	public static void removeEntryFromConfFile(String path, String key) throws IOException
	{
		File file = new File(path);
		if (!file.isFile()) {
			return;
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		List<String> kept = new ArrayList<>();
		for (String line : lines) {
			String trimmed = line.trim();
			if (!(trimmed.equals(key) || trimmed.startsWith(key + " ") || trimmed.startsWith(key + "\t"))) {
				kept.add(line);
			}
		}
		Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
	}
}
