/*
 * Accepts a file name when, for at least one dynamic pattern, the name sorts between the
 * configured base name and that pattern's generated upper-bound name and also matches the
 * pattern's star form. The same check serves both local directory listings and SMB share listings.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import com.calvodex.ads.fw.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Set;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class DynamicFileNameFilter implements SmbFilenameFilter, FilenameFilter {
	private final String oldName;
	private final Set<String> dynamicPatterns;
	private final HashMap<String, String> dynamicPatternToNewNameMap;
	/**
	 * Built once in the constructor from each key of the pattern map, so keys added to that map
	 * later would have no entry here.
	 */
	private final HashMap<String, String> dynamicPatternToStarPatternMap = new HashMap<String, String>();

	public DynamicFileNameFilter(String oldName, HashMap<String, String> dynamicPatternsToNewName) throws Exception {
		this.oldName = oldName;
		this.dynamicPatternToNewNameMap = dynamicPatternsToNewName;
		dynamicPatterns = dynamicPatternsToNewName.keySet();
		for (String dynamicPattern : dynamicPatterns) {
			String startPattern = FileUtil.generateStartPattern(dynamicPattern);
			dynamicPatternToStarPatternMap.put(dynamicPattern, startPattern);
		}
	}

	private boolean accept(String fileName) {

		for (String dynamicPattern : dynamicPatterns) {
			String newName = dynamicPatternToNewNameMap.get(dynamicPattern);
			String starPattern = dynamicPatternToStarPatternMap.get(dynamicPattern);

			// Plain String.compareTo, so both bounds are ordinal and case-sensitive; with base
			// "a.log" and bound "c.log", the name "b.log" passes this range test and "d.log" does
			// not.
			if (fileName.compareTo(this.oldName) >= 0 && fileName.compareTo(newName) <= 0
					&& FileUtil.matchPattern(starPattern, fileName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean accept(File dir, String fileName) {
		return accept(fileName);
	}

	@Override
	public boolean accept(SmbFile smbFile, String fileName) throws SmbException {
		return accept(fileName);
	}
}
