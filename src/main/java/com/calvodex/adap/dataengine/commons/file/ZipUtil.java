package com.calvodex.adap.dataengine.commons.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder into one archive and unzips an archive into a folder; entry names are relative to
 * the zipped folder.
 */
public class ZipUtil {

	private ZipUtil() {
	}

	public static void zip(String sourceDir, String zipFile) throws IOException {
		// The absolute source path is the base that every entry name is made relative to.
		Path sourcePath = Paths.get(sourceDir).toAbsolutePath();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addToZip(zos, sourcePath, sourcePath.toFile());
		}
	}

	private static void addToZip(ZipOutputStream zos, Path sourcePath, File file) throws IOException {
		File[] children = file.listFiles();
		// listFiles returns null for a path that is not a readable directory. Such a path then
		// adds no entries.
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Platform separators become '/', the separator zip entry names use. For example,
			// sub\a.txt on Windows is stored as sub/a.txt.
			String entryName = sourcePath.relativize(child.toPath().toAbsolutePath()).toString().replace(File.separatorChar, '/');
			if (child.isDirectory()) {
				// A trailing '/' marks a directory entry, so empty folders are kept in the
				// archive.
				zos.putNextEntry(new ZipEntry(entryName + "/"));
				zos.closeEntry();
				addToZip(zos, sourcePath, child);
			} else {
				zos.putNextEntry(new ZipEntry(entryName));
				try (InputStream in = new FileInputStream(child)) {
					copy(in, zos);
				}
				zos.closeEntry();
			}
		}
	}

	public static void unZip(String zipFile, String destDir) throws IOException {
		Path destPath = Paths.get(destDir).toAbsolutePath().normalize();
		Files.createDirectories(destPath);
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				Path target = destPath.resolve(entry.getName()).normalize();
				// The name is normalized before the prefix check, so a name such as ../x that
				// resolves outside destDir is rejected before anything is written.
				if (!target.startsWith(destPath)) {
					throw new IOException("Zip entry '" + entry.getName() + "' is outside of the target folder " + destPath);
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parent folders are created here as well, because an archive may list a file
					// before its directory entry or have no directory entry at all.
					Files.createDirectories(target.getParent());
					try (OutputStream out = new FileOutputStream(target.toFile())) {
						copy(zis, out);
					}
				}
				zis.closeEntry();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until the end of the stream. Neither stream is closed here.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
