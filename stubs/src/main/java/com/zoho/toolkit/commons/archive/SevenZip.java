// Stand-in for the maker's toolkit commons archiver: asks a 7-Zip command-line binary (7za, 7zz, 7z)
// about the entries of an archive and pulls single entries out of it. BackupZipUtil loads it by name
// and calls its methods by reflection on the object that archiverBinary gives back.
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import com.zoho.framework.utils.archive.SevenZipUtils;

public final class SevenZip {

	private final Path binary;

	private SevenZip(Path binary) {
		this.binary = binary;
	}

	/** An archiver that runs the given 7-Zip binary. */
	public static SevenZip archiverBinary(Path binary) throws IOException {
		if (!Files.isRegularFile(binary)) {
			throw new IOException("7-Zip binary not found: " + binary);
		}
		return new SevenZip(binary.toAbsolutePath());
	}

	/** True when the archive holds the entry (matched by its path inside the archive). */
	public boolean isEntryExists(Path archive, String entryName, char[] password) throws IOException, InterruptedException {
		String wanted = normalize(entryName);
		for (String name : list(archive, password).keySet()) {
			String n = normalize(name);
			if (n.equals(wanted) || n.endsWith("/" + wanted)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any of the named entries is encrypted; with no names, when any entry of the archive
	 * is encrypted.
	 */
	public boolean isEncrypted(Path archive, List<String> entryNames) throws IOException, InterruptedException {
		Map<String, Boolean> entries = list(archive, new char[0]);
		List<String> wanted = new ArrayList<>();
		if (entryNames != null) {
			for (String name : entryNames) {
				wanted.add(normalize(name));
			}
		}
		for (Map.Entry<String, Boolean> entry : entries.entrySet()) {
			String n = normalize(entry.getKey());
			boolean named = wanted.isEmpty();
			for (String w : wanted) {
				named |= n.equals(w) || n.endsWith("/" + w);
			}
			if (named && entry.getValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Extracts one entry into a temporary folder, hands its path to reader and gives back what the
	 * reader made of it. The temporary folder is removed afterwards.
	 */
	public <T> T readEntry(Path archive, String entryName, char[] password, Function<Path, T> reader)
			throws IOException, InterruptedException {
		Path temp = Files.createTempDirectory("7zentry");
		try {
			List<String> cmd = new ArrayList<>();
			cmd.add(binary.toString());
			cmd.add("x");
			cmd.add(archive.toString());
			cmd.add("-y");
			cmd.add("-o" + temp);
			cmd.add(passwordArg(password));
			cmd.add(entryName);
			int exit = SevenZipUtils.run(cmd, null);
			if (exit != 0) {
				throw new IOException("7-Zip could not extract " + entryName + " from " + archive + " (exit " + exit + ")");
			}
			String fileName = Path.of(normalize(entryName)).getFileName().toString();
			Path found;
			try (Stream<Path> files = Files.walk(temp)) {
				found = files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().equals(fileName))
						.findFirst().orElseThrow(() -> new IOException(entryName + " not found in " + archive));
			}
			return reader.apply(found);
		} finally {
			try (Stream<Path> files = Files.walk(temp)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** Entry paths of the archive with their "Encrypted" flag, from 7-Zip's technical listing. */
	private Map<String, Boolean> list(Path archive, char[] password) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(binary.toString());
		cmd.add("l");
		cmd.add("-slt");
		cmd.add(passwordArg(password));
		cmd.add(archive.toString());
		Map<String, Boolean> entries = new LinkedHashMap<>();
		String[] current = new String[1];
		boolean[] inEntries = new boolean[1];
		int exit = SevenZipUtils.run(cmd, line -> {
			// Entries follow the "----------" line; before it, "Path = " names the archive itself.
			if (line.startsWith("----------")) {
				inEntries[0] = true;
			} else if (inEntries[0] && line.startsWith("Path = ")) {
				current[0] = line.substring(7);
				entries.put(current[0], Boolean.FALSE);
			} else if (inEntries[0] && current[0] != null && line.startsWith("Encrypted = ")) {
				entries.put(current[0], "+".equals(line.substring(12).trim()));
			}
		});
		if (exit != 0) {
			throw new IOException("7-Zip could not list " + archive + " (exit " + exit + ")");
		}
		return entries;
	}

	// An empty password still stops 7-Zip from prompting for one.
	private static String passwordArg(char[] password) {
		return "-p" + (password == null ? "" : new String(password));
	}

	private static String normalize(String entryName) {
		String n = entryName.replace('\\', '/');
		return n.startsWith("/") ? n.substring(1) : n;
	}
}
