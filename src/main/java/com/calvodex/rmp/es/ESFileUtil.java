package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Settings of the search engine's configuration file (elasticsearch.yml).
 */
public class ESFileUtil
{
	/**
	 * The value of the setting as it is written in the file (text after "key:", trimmed, escapes
	 * kept); null when the file has no such setting or cannot be read.
	 */
	public static String readConfFile(String filePath, String key)
	{
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath), StandardCharsets.UTF_8))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				String trimmed = line.trim();
				// The text after the key must start with a colon, so key "path" does not match the
				// line "path.data: x". Lines that start with "#" never match.
				if (trimmed.startsWith(key) && trimmed.substring(key.length()).trim().startsWith(":"))
				{
					// Only the first match counts. The value keeps any further colons and quotes,
					// since only the first colon after the key splits it.
					return trimmed.substring(trimmed.indexOf(':', key.length()) + 1).trim();
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.elasticsearch.severe("Exception in ESFileUtil.readConfFile : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
